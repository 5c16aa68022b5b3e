/*
 * Holds one shared HsCore for the activity's database and formats stored hospital records for
 * display. core() rebuilds that cached core only when MainActivity.db changes to another object,
 * and calls ensure() on every call. The money, string and name helpers read plain record maps and
 * fall back to a dash, the raw value or a generic string when data or translations are missing.
 * Each record kind has two builders: a DocRender.Doc with meta lines, tables, key boxes and
 * totals, and a shorter plain-text version that shows fewer fields. Balances, lab totals and OT
 * estimates always come from HsCore's static calculators and are never recomputed here.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared glue: current hospital core + money/string helpers + document builders (invoice,
 *  receipt, statement, lab report, OT note). */
public final class HsUi {

    /**
     * Cached core shared by every caller; it is replaced whenever the activity's database object
     * differs from coreFor.
     */
    private static HsCore inst;
    /**
     * The database object inst was built for; it is compared by reference, so a new db object
     * forces a new HsDbStore and HsCore.
     */
    private static Object coreFor;

    /**
     * The class has only static members and cannot be instantiated.
     */
    private HsUi() {}

    public static HsCore core(MainActivity a) {
        // A rebuild happens on the first call or after a.db is swapped for another object; an
        // equal but distinct db still triggers one.
        if (inst == null || coreFor != a.db) {
            inst = new HsCore(new HsDbStore(a.db));
            coreFor = a.db;
        }
        // ensure() runs on every call, including when the cached instance is reused.
        inst.ensure();
        return inst;
    }

    /** Active role of the core. */
    public static String user(HsCore core) { return core.role(); }

    public static String S(String key) { return Str.t(key); }
    public static String str(Object o)        { return MmCore.str(o); }
    public static long  lng(Object o)         { return MmCore.lng(o); }
    public static String money(long p)        { return MmCore.fmtFull(p); }
    /**
     * Parses a rupee string and converts it to paisa through MmCore.toPaisa. Null becomes an empty
     * string, which fails to parse, and any parse failure returns 0, so blank, null and
     * non-numeric input all give 0L.
     */
    public static long toPaisa(String s) {
        try { return MmCore.toPaisa(Double.parseDouble(s == null ? "" : s.trim())); }
        catch (Exception e) { return 0L; }
    }
    /**
     * Shows paisa as editable rupee text: 0 gives an empty field, 12500 gives "125" with no
     * decimals, and 12550 gives "125.5" through double division.
     */
    public static String rsInput(long p) {
        if (p == 0) return "";
        return (p % 100 == 0) ? String.valueOf(p / 100) : String.valueOf(p / 100.0);
    }
    /**
     * Without a role, a "forbidden" error falls through to the ordinary hs.err.forbidden lookup
     * instead of the role-aware message.
     */
    public static String errText(HsCore.Result r) { return errText(r, null); }
    public static String errText(HsCore.Result r, String role) {
        // A null result is treated as the error code "error", so it is looked up as hs.err.error.
        String e = r != null ? r.error : "error";
        // A denied action is explained together with the current role.
        if ("forbidden".equals(e) && role != null && !role.isEmpty()) {
            return S("hs.err.forbidden") + " — " + S("hs.currentRole")
                + ": " + roleName(role) + " — " + S("hs.err.forbiddenFix");
        }
        // Other codes map to the key "hs.err." + code; for example "notFound" is looked up as
        // hs.err.notFound. If S returns null or echoes the key back, meaning no translation
        // exists, the generic sc.err.generic text is used.
        String key = "hs.err." + e;
        String v = S(key);
        return (v == null || v.equals(key)) ? S("sc.err.generic") : v;
    }
    /**
     * Returns true for a successful result. For a null or failed result it shows a toast that
     * includes the current role and returns false, so callers can stop early.
     */
    public static boolean okOrToast(MainActivity a, HsCore.Result r) {
        if (r != null && r.ok) return true;
        Ui.toast(a, errText(r, core(a).role()));
        return false;
    }

    public static String roleName(String role) { return S("hs.role." + role); }
    /**
     * Unlike roleName, this falls back to the raw status code when no hs.status translation
     * exists.
     */
    public static String statusName(String s) {
        String v = S("hs.status." + s);
        return (v == null || v.equals("hs.status." + s)) ? s : v;
    }
    /**
     * Resolves the id through findLive, so an unknown or non-live patient shows "—"; otherwise it
     * shows "MRN · name".
     */
    public static String patName(HsCore c, String id) {
        Map<String, Object> p = c.findLive("patients", id);
        return p == null ? "—" : str(p.get("mrn")) + " · " + str(p.get("name"));
    }
    public static String docName(HsCore c, String id) {
        Map<String, Object> d = c.findLive("practitioners", id);
        return d == null ? "—" : str(d.get("name"));
    }
    /**
     * A null or empty method is labelled as cash.
     */
    public static String methodName(String m) { return S("hs.method." + (m == null || m.isEmpty() ? "cash" : m)); }
    /**
     * Uses the hospitalName setting when it is non-empty, otherwise the app's hs.title string.
     */
    public static String hospitalName(HsCore c) {
        String n = str(c.settings().get("hospitalName"));
        return n.isEmpty() ? S("hs.title") : n;
    }

    /** Role banner: shows the active role; a non-owner role gets a warning and a
     *  "Back to Owner" button. */
    public static void roleBanner(final MainActivity a, LinearLayout body) {
        // The banner reads the role once when built; the click handler below reads it again from
        // the same core.
        final HsCore c = core(a);
        String role = c.role();
        LinearLayout card = Ui.card(a);
        card.addView(Ui.text(a, S("hs.currentRole") + ": " + roleName(role), 15, Ui.INK, true));
        // The warning and the button are added only when the role is not "owner"; an owner sees
        // only the role line.
        if (!"owner".equals(role)) {
            card.addView(Ui.text(a, "⚠ " + S("hs.roleWarn"), 13, Ui.ORANGE, true));
            Button back = Ui.bigButton(a, S("hs.backToOwner"), Ui.BTN_BG);
            back.setOnClickListener(new View.OnClickListener() {
                // The switch passes the role active at click time as the second argument. It then
                // redraws through a.refresh() so the banner and the screens react to the new role.
                @Override public void onClick(View v) { c.setRole("owner", user(c), null); a.refresh(); }
            });
            card.addView(back);
        }
        body.addView(card);
    }

    // ── document builders ─────────────────────────────────────────────────────

    public static DocRender.Doc invoiceDoc(HsCore c, Map<String, Object> inv) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        // The invoice number becomes part of the export file name; an invoice without a number
        // gives "hospital-invoice-".
        d.fileBase = "hospital-invoice-" + str(inv.get("invoiceNo"));
        d.meta(S("hs.invoice") + " " + str(inv.get("invoiceNo")));
        d.meta(S("hs.patient") + ": " + patName(c, str(inv.get("patientId"))));
        d.meta(S("hs.doctor") + ": " + docName(c, str(inv.get("practitionerId"))));
        d.meta(S("hs.date") + ": " + str(inv.get("dateISO")));

        // Column widths are relative weights: 3.4 for the description, 0.8 for quantity and 1.6
        // for the amount.
        DocRender.TableB t = new DocRender.TableB(
            new DocRender.Col(S("hs.description"), 3.4f, 0),
            new DocRender.Col(S("hs.qty"), 0.8f, 1),
            new DocRender.Col(S("hs.amount"), 1.6f, 2));
        // Each stored line supplies label, qty and amountPaisa; missing values are converted by
        // str and lng.
        for (Map<String, Object> ln : HsCore.listMaps(inv.get("lines"))) {
            t.add(new DocRender.Row(str(ln.get("label")), String.valueOf(lng(ln.get("qty"))),
                money(lng(ln.get("amountPaisa")))));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(S("hs.gross"), money(lng(inv.get("grossPaisa"))));
        // Discount and refund rows appear only when positive and are shown with a leading minus.
        if (lng(inv.get("discountPaisa")) > 0) tot.add(S("hs.discount"), "− " + money(lng(inv.get("discountPaisa"))));
        tot.add(S("hs.net"), money(lng(inv.get("netPaisa"))));
        tot.add(S("hs.paid"), money(lng(inv.get("paidPaisa"))));
        if (lng(inv.get("refundedPaisa")) > 0) tot.add(S("hs.refund"), "− " + money(lng(inv.get("refundedPaisa"))));
        // The balance row is computed by HsCore.invoiceBalance from the invoice map rather than
        // from the rows shown above, and it is the only emphasised row.
        tot.addP(S("hs.balance"), money(HsCore.invoiceBalance(inv)), DocRender.DARK);
        d.add(tot);
        return d;
    }

    /**
     * Plain-text form of the invoice. It omits the date and the refund row, and prints the
     * discount without a minus sign.
     */
    public static String invoiceText(HsCore c, Map<String, Object> inv) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.invoice")).append(' ').append(str(inv.get("invoiceNo"))).append('\n');
        sb.append(S("hs.patient")).append(": ").append(patName(c, str(inv.get("patientId")))).append('\n');
        sb.append(S("hs.doctor")).append(": ").append(docName(c, str(inv.get("practitionerId")))).append('\n');
        for (Map<String, Object> ln : HsCore.listMaps(inv.get("lines"))) {
            sb.append("• ").append(str(ln.get("label"))).append(" × ")
                .append(lng(ln.get("qty"))).append(" — ").append(money(lng(ln.get("amountPaisa")))).append('\n');
        }
        sb.append(S("hs.gross")).append(": ").append(money(lng(inv.get("grossPaisa")))).append('\n');
        // As in the rendered invoice, the discount line appears only when the discount is above
        // zero.
        if (lng(inv.get("discountPaisa")) > 0) sb.append(S("hs.discount")).append(": ").append(money(lng(inv.get("discountPaisa")))).append('\n');
        sb.append(S("hs.net")).append(": ").append(money(lng(inv.get("netPaisa")))).append('\n');
        sb.append(S("hs.paid")).append(": ").append(money(lng(inv.get("paidPaisa")))).append('\n');
        sb.append(S("hs.balance")).append(": ").append(money(HsCore.invoiceBalance(inv)));
        return sb.toString();
    }

    /**
     * Receipt document with one key box for patient, amount, payment method and translated status;
     * the receipt number appears in the heading and the file name.
     */
    public static DocRender.Doc receiptDoc(HsCore c, Map<String, Object> r) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        d.fileBase = "hospital-receipt-" + str(r.get("receiptNo"));
        d.meta(S("hs.receipt") + " " + str(r.get("receiptNo")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(S("hs.patient"), patName(c, str(r.get("patientId"))));
        kb.add(S("hs.amount"), money(lng(r.get("amountPaisa"))));
        kb.add(S("hs.method"), methodName(str(r.get("method"))));
        kb.add(S("hs.status"), statusName(str(r.get("status"))));
        d.add(kb);
        return d;
    }

    /**
     * The text receipt leaves out the status that the rendered receipt shows.
     */
    public static String receiptText(HsCore c, Map<String, Object> r) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.receipt")).append(' ').append(str(r.get("receiptNo"))).append('\n');
        sb.append(S("hs.patient")).append(": ").append(patName(c, str(r.get("patientId")))).append('\n');
        sb.append(S("hs.amount")).append(": ").append(money(lng(r.get("amountPaisa")))).append('\n');
        sb.append(S("hs.method")).append(": ").append(methodName(str(r.get("method"))));
        return sb.toString();
    }

    /**
     * The doctor's display name is passed in rather than looked up. The file name is the fixed
     * "doctor-statement" for every doctor and period.
     */
    public static DocRender.Doc statementDoc(HsCore c, Map<String, Object> st, String docName) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        d.fileBase = "doctor-statement";
        d.meta(S("hs.statement") + " — " + docName);
        // The period is shown as the raw fromISO and toISO strings joined by an arrow.
        d.meta(str(st.get("fromISO")) + " → " + str(st.get("toISO")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        // Visits and settled counts are printed as plain numbers; every other row is a paisa
        // amount formatted as money.
        kb.add(S("hs.visits"), String.valueOf(lng(st.get("visits"))));
        kb.add(S("hs.settled"), String.valueOf(lng(st.get("settledCount"))));
        kb.add(S("hs.collected"), money(lng(st.get("collectedPaisa"))));
        kb.add(S("hs.doctorShare"), money(lng(st.get("doctorSharePaisa"))));
        kb.add(S("hs.hospitalShare"), money(lng(st.get("hospitalSharePaisa"))));
        kb.add(S("hs.previousBalance"), money(lng(st.get("previousBalancePaisa"))));
        kb.add(S("hs.paidInPeriod"), money(lng(st.get("paidPaisa"))));
        kb.add(S("hs.closingPayable"), money(lng(st.get("closingPayablePaisa"))));
        d.add(kb);
        return d;
    }

    /**
     * The short statement text carries only the collected total, the doctor's share and the
     * closing payable from the full set of figures.
     */
    public static String statementText(HsCore c, Map<String, Object> st, String docName) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.statement")).append(" — ").append(docName).append('\n');
        sb.append(str(st.get("fromISO"))).append(" → ").append(str(st.get("toISO"))).append('\n');
        sb.append(S("hs.collected")).append(": ").append(money(lng(st.get("collectedPaisa")))).append('\n');
        sb.append(S("hs.doctorShare")).append(": ").append(money(lng(st.get("doctorSharePaisa")))).append('\n');
        sb.append(S("hs.closingPayable")).append(": ").append(money(lng(st.get("closingPayablePaisa"))));
        return sb.toString();
    }

    public static DocRender.Doc labDoc(HsCore c, Map<String, Object> order, List<Map<String, Object>> results) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        d.fileBase = "lab-order-" + str(order.get("orderNo"));
        d.meta(S("hs.labOrders") + " " + str(order.get("orderNo")));
        d.meta(S("hs.patient") + ": " + patName(c, str(order.get("patientId"))));
        d.meta(S("hs.doctor") + ": " + docName(c, str(order.get("practitionerId"))));
        DocRender.TableB t = new DocRender.TableB(
            new DocRender.Col(S("hs.labTests"), 3f, 0),
            new DocRender.Col(S("hs.resultText"), 2f, 2),
            new DocRender.Col(S("hs.flag"), 1f, 1));
        // Results are indexed by testId so each order line finds its result in one lookup; if two
        // results share a testId, the later one in the list wins.
        Map<String, Map<String, Object>> byTest = new HashMap<>();
        // A null results list leaves the map empty, so every row gets a blank value and a blank
        // flag.
        if (results != null) for (Map<String, Object> r : results) byTest.put(str(r.get("testId")), r);
        for (Map<String, Object> ln : HsCore.listMaps(order.get("lines"))) {
            Map<String, Object> res = byTest.get(str(ln.get("testId")));
            // The shown value is valueText when it is non-empty. Otherwise valueNum is used
            // through MmCore.dbl, so a stored 5 shows as "5.0". If neither exists, the empty
            // valueText is shown.
            String val = res == null ? "" : (str(res.get("valueText")).isEmpty()
                ? (res.get("valueNum") != null ? String.valueOf(MmCore.dbl(res.get("valueNum"))) : str(res.get("valueText")))
                : str(res.get("valueText")));
            t.add(new DocRender.Row(str(ln.get("name")), val, res == null ? "" : str(res.get("flag"))));
        }
        d.add(t);
        DocRender.Totals tot = new DocRender.Totals();
        // The lab total comes from HsCore.labOrderTotal, not from summing rows here.
        tot.addP(S("hs.net"), money(HsCore.labOrderTotal(order)), DocRender.DARK);
        d.add(tot);
        return d;
    }

    /**
     * The text lab summary lists each test with its price instead of its result value, and adds
     * the flag only when a result exists for that test.
     */
    public static String labText(HsCore c, Map<String, Object> order, List<Map<String, Object>> results) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.labOrders")).append(' ').append(str(order.get("orderNo"))).append('\n');
        sb.append(S("hs.patient")).append(": ").append(patName(c, str(order.get("patientId")))).append('\n');
        Map<String, Map<String, Object>> byTest = new HashMap<>();
        // Uses the same testId index as labDoc, with the same rule that the later duplicate wins.
        if (results != null) for (Map<String, Object> r : results) byTest.put(str(r.get("testId")), r);
        for (Map<String, Object> ln : HsCore.listMaps(order.get("lines"))) {
            Map<String, Object> res = byTest.get(str(ln.get("testId")));
            sb.append("• ").append(str(ln.get("name"))).append(" — ").append(money(lng(ln.get("pricePaisa"))));
            if (res != null) sb.append(" · ").append(str(res.get("flag")));
            sb.append('\n');
        }
        sb.append(S("hs.net")).append(": ").append(money(HsCore.labOrderTotal(order)));
        return sb.toString();
    }

    /**
     * Admission summary; inv may be null, in which case only the status row is shown.
     */
    public static DocRender.Doc admissionDoc(HsCore c, Map<String, Object> adm, Map<String, Object> inv) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        d.fileBase = "admission-" + str(adm.get("admissionNo"));
        d.meta(S("hs.admissions") + " " + str(adm.get("admissionNo")));
        d.meta(S("hs.patient") + ": " + patName(c, str(adm.get("patientId"))));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(S("hs.status"), statusName(str(adm.get("status"))));
        // With an invoice, the box shows its number, the net amount, the deposit applied and the
        // balance computed by HsCore.invoiceBalance.
        if (inv != null) {
            kb.add(S("hs.invoice"), str(inv.get("invoiceNo")));
            kb.add(S("hs.net"), money(lng(inv.get("netPaisa"))));
            kb.add(S("hs.depositApplied"), money(lng(inv.get("depositAppliedPaisa"))));
            kb.add(S("hs.balance"), money(HsCore.invoiceBalance(inv)));
        }
        d.add(kb);
        return d;
    }

    /**
     * The text form has the same null rule for inv, and drops the status and invoice number.
     */
    public static String admissionText(HsCore c, Map<String, Object> adm, Map<String, Object> inv) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.admissions")).append(' ').append(str(adm.get("admissionNo"))).append('\n');
        sb.append(S("hs.patient")).append(": ").append(patName(c, str(adm.get("patientId")))).append('\n');
        if (inv != null) {
            sb.append(S("hs.net")).append(": ").append(money(lng(inv.get("netPaisa")))).append('\n');
            sb.append(S("hs.depositApplied")).append(": ").append(money(lng(inv.get("depositAppliedPaisa")))).append('\n');
            sb.append(S("hs.balance")).append(": ").append(money(HsCore.invoiceBalance(inv)));
        }
        return sb.toString();
    }

    /**
     * OT case document. The net row is HsCore.otEstimate of the case itself, even when an invoice
     * is given; the invoice adds only its number.
     */
    public static DocRender.Doc otDoc(HsCore c, Map<String, Object> otc, Map<String, Object> inv) {
        DocRender.Doc d = new DocRender.Doc();
        d.title = hospitalName(c);
        d.fileBase = "ot-case-" + str(otc.get("caseNo"));
        // The heading joins the case number and the procedure name.
        d.meta(S("hs.otCases") + " " + str(otc.get("caseNo")) + " — " + str(otc.get("procedureName")));
        d.meta(S("hs.patient") + ": " + patName(c, str(otc.get("patientId"))));
        d.meta(S("hs.surgeon") + ": " + docName(c, str(otc.get("surgeonId"))));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(S("hs.packageRs"), money(lng(otc.get("packagePaisa"))));
        kb.add(S("hs.net"), money(HsCore.otEstimate(otc)));
        if (inv != null) kb.add(S("hs.invoice"), str(inv.get("invoiceNo")));
        d.add(kb);
        return d;
    }

    /**
     * The text form ignores inv entirely and prints only the case, patient and estimate.
     */
    public static String otText(HsCore c, Map<String, Object> otc, Map<String, Object> inv) {
        StringBuilder sb = new StringBuilder();
        sb.append(hospitalName(c)).append('\n');
        sb.append(S("hs.otCases")).append(' ').append(str(otc.get("caseNo")))
            .append(" — ").append(str(otc.get("procedureName"))).append('\n');
        sb.append(S("hs.patient")).append(": ").append(patName(c, str(otc.get("patientId")))).append('\n');
        sb.append(S("hs.net")).append(": ").append(money(HsCore.otEstimate(otc)));
        return sb.toString();
    }

    /** Live rows of the given table. */
    public static List<Map<String, Object>> live(HsCore c, String t) { return c.live(t); }
}
