package com.ralnoza.app;

import java.util.ArrayList;
import java.util.List;

/**
 * FBR Digital Invoicing core: the sale-type, province and UOM lists, the
 * entitlement gate, HS-code normalisation, discount allocation and the JSON
 * shape of an invoice document.  Submission lives in {@link FbrSubmitter}.
 */
public final class FbrCore {
    private FbrCore() {}

    // ── Constants ──────────────────────────────────────────────────────────
    /** Sale type strings offered for a line. */
    public static final String[] SALE_TYPES = {
        "Goods at standard rate (default)", "Goods at Reduced Rate", "Goods at zero rate",
        "Exempt goods", "Goods at standard rate (3rd Schedule)", "Cotton ginners",
        "Retail price goods", "Goods specified in SRO 297(I)/2023", "Petroleum Products",
        "Electric Vehicle", "Electric Supply", "Gas Supply", "Steel Melting and re-rolling",
        "Ship breaking", "Others", "Steel scrap", "Services", "Services (FED in ST Mode)",
        "Telecommunication services", "Toll manufacturing", "Petroleum lease service",
        "Wholesale / Distribution", "Commercial import", "Non-adjustable supplies"
    };
    public static final String DEFAULT_SALE_TYPE = "Goods at standard rate (default)";

    /** Province names. */
    public static final String[] PROVINCES = {
        "PUNJAB", "SINDH", "KHYBER PAKHTUNKHWA", "BALOCHISTAN",
        "GILGIT BALTISTAN", "AZAD JAMMU AND KASHMIR", "ISLAMABAD CAPITAL TERRITORY"
    };

    /** Suggested units of measure (free text is allowed). */
    public static final String[] UOM_SUGGESTIONS = {
        "Numbers, pieces, units", "Square Metre", "Square Feet", "Kilogram", "Metre",
        "Litre", "Pair", "Dozen", "Gram", "Cubic Metre", "Square Yard", "Bag", "Sheet"
    };
    public static final String DEFAULT_UOM = "Numbers, pieces, units";

    // ── Gates ──────────────────────────────────────────────────────────────
    /** Entitled when the entitlement carries the fbr_di module or the pro plan. */
    public static boolean entitled(Entitlement e) {
        // A null entitlement is never entitled.
        if (e == null) return false;
        // The fbr_di module grants access on its own, whatever the plan is.
        if (e.modules != null && e.modules.contains("fbr_di")) return true;
        // The plan is compared ignoring case, so "PRO" and "Pro" also count.
        return e.plan != null && e.plan.equalsIgnoreCase("pro");
    }

    /** Entitlement read from the cached license token; false on any failure. */
    public static boolean entitled(android.content.Context ctx) {
        try {
            // Any exception while reading or verifying the cached token counts as not entitled, so
            // a bad token turns the module off instead of crashing the caller.
            return entitled(Entitlement.parseVerified(LicenseManager.cachedToken(ctx)));
        } catch (Exception ex) { return false; }
    }

    /** True only when the module is entitled AND the tenant toggled it on in Settings. */
    public static boolean modeOn(android.content.Context ctx) {
        // Entitlement is checked first, so the Settings toggle alone never turns the mode on.
        return entitled(ctx) && Profile.fbrEnabled(ctx);
    }

    // ── Data plumbing ──────────────────────────────────────────────────────
    /** Normalise an 8-digit HS code to the form {@code 1234.5678}.  Returns
     *  {@code null} when it isn't a clean 8-digit code. */
    public static String normalizeHs(String code) {
        if (code == null) return null;
        // Only whitespace and dots are stripped. "1234 56.78" becomes "12345678", but a dash or
        // any other separator makes the match below fail.
        String d = code.replaceAll("[\\s.]", "");
        // Exactly eight digits are required, so "123456789" and "1234567" both return null.
        if (!d.matches("\\d{8}")) return null;
        return d.substring(0, 4) + "." + d.substring(4);
    }

    /** Per-line money figures (gross per line = lineTotal). */
    public static class Fig { public double alloc; public double net; public double ratePct; public double tax; }
    public static class Figures {
        public final List<Fig> lines = new ArrayList<>();
        public double taxTotal;   // sum of per-line tax, rounded to 2 places
        public double netTotal;   // sum of per-line net, rounded to 2 places
    }

    /** Allocate an invoice-level discount across lines proportionally by gross
     *  (lineTotal), then compute each line's net and tax:
     *
     *   • alloc_i ∝ gross_i, the LAST line absorbs the rounding remainder.
     *   • net_i   = round2(gross_i − alloc_i)
     *   • tax_i   = net_i × ratePct_i / 100, rounded to cents
     *
     *  @param gross      per-line gross value (lineTotal)
     *  @param ratePcts   per-line GST % (same order)
     *  @param discount   invoice-level discount to allocate (clamped 0 ≤ d ≤ Σgross)
     */
    public static Figures lineFigures(double[] gross, double[] ratePcts, double discount) {
        Figures f = new Figures();
        int n = gross == null ? 0 : gross.length;
        double tg = 0;
        // The total is built from cent-rounded grosses, so the proportional shares and the
        // last-line remainder work on the same cent values.
        for (int i = 0; i < n; i++) tg += round2(gross[i]);
        // A negative discount becomes 0, and a discount above the gross total is capped at that
        // total. With no lines, tg is 0 and the discount is 0.
        double d = Math.min(Math.max(0, discount), tg);
        double cum = 0;
        for (int i = 0; i < n; i++) {
            Fig fg = new Fig();
            double g = round2(gross[i]);
            if (i == n - 1) fg.alloc = round2(d - cum);                 // last absorbs remainder
            else            fg.alloc = (tg > 0) ? round2(d * g / tg) : 0;
            cum += fg.alloc;
            fg.net = round2(g - fg.alloc);
            // A missing rate, or a rate array shorter than gross, means 0% and no tax for that
            // line.
            fg.ratePct = (ratePcts != null && i < ratePcts.length) ? ratePcts[i] : 0;
            // Multiplying before dividing rounds to cents in one step. For net 97.50 at 17%,
            // 1657.5 rounds to 1658, giving 16.58.
            fg.tax = Math.round(fg.net * fg.ratePct) / 100.0;           // rounded to cents
            f.lines.add(fg);
            f.taxTotal = f.taxTotal + fg.tax;
            f.netTotal = f.netTotal + fg.net;
        }
        // The totals are rounded again after summing to clear floating-point drift from adding
        // many two-place values.
        f.taxTotal = round2(f.taxTotal);
        f.netTotal = round2(f.netTotal);
        return f;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 0.125 becomes 0.13 and −0.125 becomes
     * −0.12.
     */
    public static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** Build the invoice document JSON: header, seller, buyer (registered when an
     *  NTN is given) and lines. */
    public static org.json.JSONObject buildDocJson(String docRef, String docNo, String date, String invoiceType,
            String scenarioId, String refInvoiceNo,
            String sellerNtn, String sellerName, String sellerProvince, String sellerAddress,
            String buyerNtn, String buyerName, String buyerProvince, String buyerAddress,
            org.json.JSONArray lines) {
        org.json.JSONObject doc = new org.json.JSONObject();
        // A failing put is swallowed, and the document is returned with whatever keys were set
        // before the failure.
        try {
            doc.put("docRef", docRef);
            doc.put("docNo", docNo == null ? "" : docNo);
            doc.put("date", date == null ? "" : date);
            // A null invoice type defaults to "Sale Invoice".
            doc.put("invoiceType", invoiceType == null ? "Sale Invoice" : invoiceType);
            // An empty or null scenarioId or refInvoiceNo is left out entirely, not sent as a
            // blank string.
            if (scenarioId != null && !scenarioId.isEmpty()) doc.put("scenarioId", scenarioId);
            if (refInvoiceNo != null && !refInvoiceNo.isEmpty()) doc.put("refInvoiceNo", refInvoiceNo);

            org.json.JSONObject seller = new org.json.JSONObject();
            seller.put("ntn", sellerNtn == null ? "" : sellerNtn);
            seller.put("businessName", sellerName == null ? "" : sellerName);
            seller.put("province", sellerProvince == null ? "" : sellerProvince);
            seller.put("address", sellerAddress == null ? "" : sellerAddress);
            doc.put("seller", seller);

            org.json.JSONObject buyer = new org.json.JSONObject();
            // The NTN is trimmed, so a whitespace-only NTN marks the buyer Unregistered. This
            // matches the trimming in scenarioFor.
            String bn = buyerNtn == null ? "" : buyerNtn.trim();
            buyer.put("ntn", bn);
            buyer.put("registrationType", bn.isEmpty() ? "Unregistered" : "Registered");
            buyer.put("businessName", buyerName == null ? "" : buyerName);
            buyer.put("province", buyerProvince == null ? "" : buyerProvince);
            buyer.put("address", buyerAddress == null ? "" : buyerAddress);
            doc.put("buyer", buyer);

            doc.put("lines", lines == null ? new org.json.JSONArray() : lines);
        } catch (Exception ignored) {}
        return doc;
    }

    /** One invoice line; unitPriceExcl is the price per unit, not the line total. */
    public static org.json.JSONObject lineJson(String hs, String desc, double rate, String uom,
            double qty, double unitPriceExcl, double discount) {
        org.json.JSONObject l = new org.json.JSONObject();
        try {
            l.put("hsCode", hs == null ? "" : hs);
            l.put("description", desc == null ? "" : desc);
            // A NaN or infinite rate makes put throw. The exception is swallowed, and the keys
            // after this one are then missing from the line.
            l.put("ratePct", rate);
            // A null or empty unit of measure falls back to DEFAULT_UOM.
            l.put("uom", uom == null || uom.isEmpty() ? DEFAULT_UOM : uom);
            l.put("quantity", qty);
            l.put("unitPriceExcl", unitPriceExcl);
            l.put("discount", discount);
        } catch (Exception ignored) {}
        return l;
    }

    /** The buyer scenario to use for a sale: "" for a registered buyer (has an NTN),
     *  otherwise the profile's scenario for unregistered buyers. */
    public static String scenarioFor(android.content.Context ctx, String buyerNtn) {
        // A whitespace-only NTN counts as unregistered, the same rule buildDocJson uses for
        // registrationType.
        if (buyerNtn != null && !buyerNtn.trim().isEmpty()) return "";          // registered
        return Profile.fbrScenarioUnreg(ctx);
    }

    /** Map a submission status to its label key. */
    public static String statusKey(String status) {
        // A null status has no label key.
        if (status == null)                  return null;
        if (status.equals("sent"))           return "fbr.st.sent";
        if (status.equals("queued"))         return "fbr.st.queued";
        if (status.equals("failed"))         return "fbr.st.failed";
        if (status.equals("duplicate"))      return "fbr.st.duplicate";
        if (status.equals("token_error"))    return "fbr.st.token";
        if (status.equals("no_token"))       return "fbr.st.notoken";
        if (status.equals("held"))           return "fbr.st.held";
        // Any unrecognised status, including "pending", maps to the pending label.
        return "fbr.st.pending";
    }
}
