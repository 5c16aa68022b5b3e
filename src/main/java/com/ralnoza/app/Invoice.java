/*
 * Turns a stored bill or estimate into a shareable document and hands it to Android's share
 * chooser. The PDF and JPG paths get a rendered document from Docs and pass it to DocRender. The
 * text paths build a plain-text body from database rows (bill, customer, items, charges, payments)
 * and profile settings, then attach it to an ACTION_SEND intent. The tile-coverage helpers add
 * size, shade and area text to the bill text only when two tile settings are on, and they return
 * an empty string on any error. shareDefault chooses one of the three bill formats from a profile
 * setting.
 */
package com.ralnoza.app;

import android.content.Intent;

import java.util.List;
import java.util.Map;

/**
 * Shares bills, estimates and delivery notes as PDF, JPG or plain text.
 */
public class Invoice {

    // ===== share as PDF =====
    public static void sharePdf(MainActivity me, long billId) {
        // Passing false asks for the regular bill layout. A null result is skipped silently, so
        // nothing is shared and no message is shown.
        DocRender.Doc d = Docs.billDoc(me, billId, false);
        if (d != null) DocRender.sharePdf(me, d);
    }

    // ===== share as JPG =====
    public static void shareJpg(MainActivity me, long billId) {
        DocRender.Doc d = Docs.billDoc(me, billId, false);
        if (d != null) DocRender.shareJpg(me, d);
    }

    /**
     * Any exception from building the text or starting the chooser is caught and shown as a toast.
     * If the bill is missing, buildText returns "" and an empty body is still shared.
     */
    public static void shareText(MainActivity me, long billId) {
        try {
            String txt = buildText(me, billId);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            // The subject uses the raw database id, while the body uses the formatted number from
            // Profile.docNo.
            it.putExtra(Intent.EXTRA_SUBJECT, Str.td("document.bill.no.2") + billId);
            it.putExtra(Intent.EXTRA_TEXT, txt);
            me.startActivity(Intent.createChooser(it, Str.t("ui.send.bill.plain.text")));
        } catch (Exception e) {
            Ui.toast(me, Str.t("toast.text.could.not.be.built") + Ui.userError(e));
        }
    }

    /**
     * Returns "" when no bill row exists. The sections are appended in this order: company header,
     * number and dates, customer block, item lines, breakdown, freight, tile area, totals, payment
     * split, balance, extra fields, note and thank-you. The branding suffix is added last.
     */
    public static String buildText(MainActivity me, long billId) {
        SkyDb db = me.db;
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        if (b == null) return "";
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?",
                String.valueOf(b.l("customerId")));
        List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=?",
                String.valueOf(billId));
        // The received amount comes from db.billSettled, and the total is the stored totalPkr.
        // Neither is recomputed from the items below.
        double paid = db.billSettled(billId);
        double total = b.d("totalPkr");

        StringBuilder sb = new StringBuilder();
        String co = Profile.company(me);
        if (!co.isEmpty()) sb.append("🏢 ").append(co).append("\n");
        if (!Profile.tagline(me).isEmpty()) sb.append(Profile.tagline(me)).append("\n");
        if (!Profile.owner(me).isEmpty()) sb.append(Profile.owner(me)).append("\n");
        if (!Profile.phone(me).isEmpty()) sb.append("📞 ").append(Profile.phone(me)).append("\n");
        if (!Profile.address(me).isEmpty()) sb.append("📍 ").append(Profile.address(me)).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.bill.no.5")).append(Profile.docNo(me, "bill", "", billId)).append("\n");
        sb.append(Str.td("document.date.3")).append(Fmt.fmtDateD(b.s("billDate"))).append("\n");
        // The due-date line appears only when the column is neither null nor empty.
        if (b.s("dueDate") != null && !b.s("dueDate").isEmpty())
            sb.append(Str.td("document.payment.due.date")).append(Fmt.fmtDateD(b.s("dueDate"))).append("\n");
        // If customerId points to no row, the whole customer block, including the delivery
        // address, is left out.
        if (c != null) {
            sb.append(Str.td("ui.customer.4")).append(c.s("name"));
            // A non-empty phone stored on the bill takes precedence over the customer's own phone.
            String ph = !b.s("billingPhone").isEmpty()
                    ? b.s("billingPhone") : c.s("phone");
            if (!ph.isEmpty()) sb.append(" (").append(ph).append(")");
            sb.append("\n");
            // The billing name is printed only when it differs from the customer name, so the same
            // name is not shown twice.
            if (!b.s("billingName").isEmpty()
                    && !b.s("billingName").equals(c.s("name"))) {
                sb.append(Str.td("document.billing.name.2")).append(b.s("billingName")).append("\n");
            }
            String ship = !b.s("shipAddress").isEmpty()
                    ? b.s("shipAddress") : c.s("shipAddress");
            // The bill's own address is preferred over the customer's. Either one is printed only
            // when the profile option is on.
            if (Profile.printShipAddress(me) && !ship.isEmpty())
                sb.append(Str.td("ui.delivery.address.2")).append(ship).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        // These sums are used only for the breakdown block. For example, lines with lineTotal 1000
        // and 500 and one discountPkr of 50 give gross 1500 and itemDisc 50.
        double gross = 0;
        double itemDisc = 0;
        for (SkyDb.Row it : items) {
            gross += it.d("lineTotal");
            itemDisc += it.d("discountPkr");
            sb.append("• ").append(it.s("productName"))
                    .append(" — ").append(Fmt.numD(it.d("bags")));
            // Free bags are added to the line only when the count is positive.
            if (it.d("freeBags") > 0) sb.append(" + ").append(Fmt.numD(it.d("freeBags")))
                    .append(Str.td("ui.free.2"));
            sb.append(" × " + Ui.CUR + " ").append(Fmt.moneyD(it.d("pricePkr"))).append(" = " + Ui.CUR + " ")
                    .append(Fmt.moneyD(it.d("lineTotal")));
            // The discount shows both the stored percentage and the amount, in one bracketed
            // suffix.
            if (it.d("discountPkr") > 0)
                sb.append(Str.td("document.discount.2") + Fmt.numD(it.d("discountPct"))
                        + "%: −" + Fmt.moneyD(it.d("discountPkr")) + ")");
            sb.append("\n");
            // tileLineText returns "" when tile printing is off or the product has no area data,
            // so most lines add nothing here.
            String tlLine = tileLineText(me, it);
            if (!tlLine.isEmpty()) sb.append(tlLine);
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        double chgTotal = 0;
        List<SkyDb.Row> chgs = db.query("SELECT * FROM billCharges WHERE billId=?",
                String.valueOf(billId));
        for (SkyDb.Row ch : chgs) chgTotal += ch.d("amountPkr");
        // The subtotal breakdown appears only if there is some item discount, bill discount or
        // extra charge. Otherwise the text goes straight to the totals.
        if (itemDisc > 0 || b.d("discountPkr") > 0 || chgTotal > 0) {
            sb.append(Str.td("ui.subtotal.3") + Ui.CUR + " ").append(Fmt.moneyD(gross)).append("\n");
            if (itemDisc > 0) sb.append(Str.td("document.item.discount.3") + Ui.CUR + " ").append(Fmt.moneyD(itemDisc)).append("\n");
            if (b.d("discountPkr") > 0) sb.append(Str.td("document.bill.discount.3") + Ui.CUR + " ")
                    .append(Fmt.moneyD(b.d("discountPkr"))).append("\n");
            for (SkyDb.Row ch : chgs)
                sb.append(ch.s("name")).append(": +" + Ui.CUR + " ")
                    .append(Fmt.moneyD(ch.d("amountPkr"))).append("\n");
        }
        // Delivery cost appears only when deliveryByUs is exactly 1 and the cost is positive, and
        // it is labelled as borne by the business. The next line starts right after it, with no
        // explicit newline appended here.
        if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0)
            sb.append("🚚 ").append(Profile.freightLabel(me)).append(Str.td("document.on.us") + Ui.CUR + " ")
                .append(Fmt.moneyD(b.d("deliveryCostPkr"))).append(Str.td("document.not.included.in.the.total"));
        // freight line and mark follow the freight mode stored on the bill
        if (FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa")))
            sb.append(Str.t("tl.freight")).append(": " + Ui.CUR + " ")
                .append(Fmt.moneyD(FreightCore.rupeesOf(b.l("freightPaisa")))).append("\n");
        // The freight mark depends only on the mode, not on the amount.
        if (FreightCore.showMark(b.s("freightMode")))
            sb.append(Str.t("tl.freight.mark")).append("\n");
        sb.append(tileDetailText(me, db, billId));
        // The stored total is printed, not gross minus discounts plus charges.
        sb.append(Str.td("ui.total.amount.2") + Ui.CUR + " ").append(Fmt.moneyD(total)).append("\n");
        sb.append(Str.td("ui.received.5") + Ui.CUR + " ").append(Fmt.moneyD(paid)).append("\n");
        // per-account paid lines when there is more than one payment
        List<SkyDb.Row> allPays = db.query(
                "SELECT * FROM payments WHERE billId=? ORDER BY id", String.valueOf(billId));
        // The per-account split appears only with two or more payments, listed in id order. A null
        // accountId is passed to accountName as 0.
        if (allPays.size() > 1) {
            for (SkyDb.Row p : allPays)
                sb.append(BankScr.accountName(me,
                        p.isNull("accountId") ? 0 : p.l("accountId")))
                    .append(": " + Ui.CUR + " ").append(Fmt.moneyD(p.d("amountPkr"))).append("\n");
        }
        // Balance is total minus paid. For example, 2500 − 1000 gives 1500, and the result goes
        // negative when more was received than billed.
        sb.append(Str.td("ui.balance.outstanding") + Ui.CUR + " ").append(Fmt.moneyD(total - paid)).append("\n");
        // extra document fields of the bill
        for (String line : DocFields.textLines(db, "bill", billId))
            sb.append(line).append("\n");
        if (!b.s("note").isEmpty())
            sb.append(Str.td("ui.note.2")).append(b.s("note")).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n").append(Str.td("document.thank.you.for.your.business.2"));
        return BrandingRuntime.appendPowered(me, sb.toString());
    }

    /* =======================================================
       TILE-COVERAGE: size/shade/area per invoice line + total
       area summary (share-text path). Gated by the "enabled"
       and "printTileDetail" settings.
       ======================================================= */

    static boolean tilePrintOn(MainActivity me) {
        // Both settings must count as true under TlUi.tru. Any exception, such as the tile core
        // failing to load, is treated as off.
        try {
            TileCore tc = TlUi.core(me);
            return TlUi.tru(tc.settings().get("enabled"))
                && TlUi.tru(tc.settings().get("printTileDetail"));
        } catch (Exception e) { return false; }
    }

    /** " 24x24cm • shade A • 12.50 ft²" under one tile line ("" off). */
    static String tileLineText(MainActivity me, SkyDb.Row it) {
        // This check comes first so the product lookup is skipped entirely when tile printing is
        // off.
        if (!tilePrintOn(me)) return "";
        try {
            TileCore tc = TlUi.core(me);
            Map<String, Object> p = tc.productWithSpec(
                TileCore.draft("id", String.valueOf(it.l("productId")),
                               "name", it.s("productName")));
            // Products without a tile spec add no line.
            if (p.get("tileSpec") == null) return "";
            Map<String, Object> pk = TileCore.packageProfile(p);
            // Without a per-piece area, no square footage can be worked out, so nothing is
            // printed.
            if (pk.get("areaPerPieceSqft") == null) return "";
            // baseQty is used when positive, and bags otherwise. Free bags are not counted. For
            // example, baseQty 0, bags 10 and 1.25 ft² per piece give 12.50 ft².
            double baseQty = it.d("baseQty") > 0
                ? it.d("baseQty") : it.d("bags");
            double sq = baseQty * TlUi.dbl(pk.get("areaPerPieceSqft"));
            StringBuilder sb = new StringBuilder();
            Map<String, Object> sp = TlUi.map(p.get("tileSpec"));
            // The three leading spaces indent the detail under the item line it belongs to.
            sb.append("   ").append(TlUi.fmt2(TlUi.dbl(sp.get("sizeL"))))
              .append("x").append(TlUi.fmt2(TlUi.dbl(sp.get("sizeW"))))
              .append(" ").append(TlUi.str(sp.get("sizeUnit")));
            // The shade is found by scanning the live lots for a matching id. A lot that is no
            // longer live prints no shade, and every matching lot is appended.
            if (!it.s("lotId").isEmpty()) {
                for (Map<String, Object> l : tc.liveLots(null))
                    if (it.s("lotId").equals(TlUi.str(l.get("id"))))
                        sb.append(" • ").append(Str.t("tl.shade")).append(": ")
                            .append(TlUi.str(l.get("shade")));
            }
            // The trailing newline matters because buildText appends this string directly, with no
            // separator of its own.
            sb.append(" • ").append(TlUi.fmt2(sq)).append(" ft²\n");
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Bill-level "Total area" summary ("" off / no tile lines). */
    static String tileDetailText(MainActivity me, SkyDb db, long billId) {
        // The summary is gated by the same settings check as the per-line text.
        if (!tilePrintOn(me)) return "";
        try {
            TileCore tc = TlUi.core(me);
            double total = 0; boolean any = false;
            for (SkyDb.Row it : db.query(
                    "SELECT * FROM billItems WHERE billId=?", String.valueOf(billId))) {
                // Unlike tileLineText, there is no tileSpec check here. Only the per-piece area
                // decides whether a line counts.
                Map<String, Object> pk = TileCore.packageProfile(
                    tc.productWithSpec(TileCore.draft(
                        "id", String.valueOf(it.l("productId")),
                        "name", it.s("productName"))));
                if (pk.get("areaPerPieceSqft") == null) continue;
                // The quantity fallback matches tileLineText, so the total equals the sum of the
                // per-line areas, apart from rounding.
                double baseQty = it.d("baseQty") > 0
                    ? it.d("baseQty") : it.d("bags");
                total += baseQty * TlUi.dbl(pk.get("areaPerPieceSqft"));
                // any makes sure a bill with no tile products prints nothing rather than a 0.00
                // ft² total. An exception on any line drops the whole summary.
                any = true;
            }
            return any ? Str.t("tl.area.summary") + ": "
                + TlUi.fmt2(total) + " ft²\n" : "";
        } catch (Exception e) { return ""; }
    }

    // ===== Estimate / Quotation =====
    public static String buildEstimateText(MainActivity me, long estId) {
        // This is a shorter format than the bill text: no tagline or owner, only the customer
        // name, and no charges, payments or balance. It returns "" when the estimate row is
        // missing.
        SkyDb db = me.db;
        SkyDb.Row e = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(estId));
        if (e == null) return "";
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?",
                String.valueOf(e.l("customerId")));
        StringBuilder sb = new StringBuilder();
        String co = Profile.company(me);
        if (!co.isEmpty()) sb.append("🏢 ").append(co).append("\n");
        if (!Profile.phone(me).isEmpty()) sb.append("📞 ").append(Profile.phone(me)).append("\n");
        if (!Profile.address(me).isEmpty()) sb.append("📍 ").append(Profile.address(me)).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.estimate.quotation.no")).append(Profile.docNo(me, "estimate", "", estId)).append("\n");
        sb.append(Str.td("document.date.3")).append(Fmt.fmtDateD(e.s("estDate"))).append("\n");
        if (c != null) sb.append(Str.td("ui.customer.4")).append(c.s("name")).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        List<SkyDb.Row> items = db.query(
                "SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(estId));
        for (SkyDb.Row it : items) {
            sb.append("• ").append(it.s("productName"))
                .append(" — ").append(Fmt.numD(it.d("bags")));
            if (it.d("freeBags") > 0) sb.append(" + ").append(Fmt.numD(it.d("freeBags")))
                    .append(Str.td("ui.free.2"));
            sb.append(" × " + Ui.CUR + " ").append(Fmt.moneyD(it.d("pricePkr"))).append(" = " + Ui.CUR + " ")
                .append(Fmt.moneyD(it.d("lineTotal")));
            // Estimate discounts show only the amount, with no percentage.
            if (it.d("discountPkr") > 0)
                sb.append(Str.td("document.discount.3")).append(Fmt.moneyD(it.d("discountPkr"))).append(")");
            sb.append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        // The printed total is the stored totalPkr of the estimate.
        sb.append(Str.td("document.total.estimate.amount") + Ui.CUR + " ").append(Fmt.moneyD(e.d("totalPkr"))).append("\n");
        // extra document fields of the estimate
        for (String line : DocFields.textLines(db, "estimate", estId))
            sb.append(line).append("\n");
        if (!e.s("note").isEmpty())
            sb.append(Str.td("ui.note.2")).append(e.s("note")).append("\n");
        // The estimate disclaimer comes directly before the thank-you line.
        sb.append(Str.td("document.this.is.only.an.estimate"))
                .append(Str.td("document.thank.you.for.your.business.2"));
        return BrandingRuntime.appendPowered(me, sb.toString());
    }

    /**
     * There is no try/catch here, so exceptions from building the text or starting the chooser
     * reach the caller. No subject is set, and a missing estimate shares empty text.
     */
    public static void shareEstimateText(MainActivity me, long estId) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, buildEstimateText(me, estId));
        me.startActivity(Intent.createChooser(it, Str.t("ui.send.estimate")));
    }

    public static void shareEstimatePdf(MainActivity me, long estId) {
        // A null document means there is nothing to render, so the share is skipped.
        DocRender.Doc d = Docs.estimateDoc(me, estId);
        if (d != null) DocRender.sharePdf(me, d);
    }

    public static void shareEstimateJpg(MainActivity me, long estId) {
        DocRender.Doc d = Docs.estimateDoc(me, estId);
        if (d != null) DocRender.shareJpg(me, d);
    }

    // ===== default share format from the profile settings =====
    public static void shareDefault(MainActivity me, long billId) {
        // Only the exact values "jpg" and "text" choose those formats. Any other value, including
        // null, falls back to PDF.
        String fmt = Profile.shareDefault(me);
        if ("jpg".equals(fmt)) shareJpg(me, billId);
        else if ("text".equals(fmt)) shareText(me, billId);
        else sharePdf(me, billId);
    }

    // ===== Delivery note (delivery variant of the bill doc) =====
    public static void shareDeliveryPdf(MainActivity me, long billId) {
        // Passing true asks Docs for the delivery-note layout of the same bill.
        DocRender.Doc d = Docs.billDoc(me, billId, true);   // delivery variant
        if (d != null) DocRender.sharePdf(me, d);
    }

    public static void shareDeliveryJpg(MainActivity me, long billId) {
        DocRender.Doc d = Docs.billDoc(me, billId, true);
        if (d != null) DocRender.shareJpg(me, d);
    }

    /**
     * Lists quantities only, with no prices or totals. If the bill is missing, it returns without
     * opening a chooser or showing a message.
     */
    public static void shareDeliveryText(MainActivity me, long billId) {
        try {
            SkyDb db = me.db;
            SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
            if (b == null) return;
            SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?",
                    String.valueOf(b.l("customerId")));
            StringBuilder sb = new StringBuilder();
            String co = Profile.company(me);
            if (!co.isEmpty()) sb.append("🏢 ").append(co).append("\n");
            // The "delivery" kind gives a delivery-note number, while the id is still the bill id.
            sb.append(Str.td("document.delivery.note.no")).append(Profile.docNo(me, "delivery", "", billId)).append("\n");
            sb.append(Str.td("document.date.3")).append(Fmt.fmtDateD(b.s("billDate"))).append("\n");
            if (c != null) {
                sb.append(Str.td("ui.customer.4")).append(c.s("name")).append("\n");
                String ship = !b.s("shipAddress").isEmpty()
                        ? b.s("shipAddress") : c.s("shipAddress");
                // Unlike buildText, the delivery address is printed whatever the printShipAddress
                // setting, as long as either source has one.
                if (!ship.isEmpty()) sb.append(Str.td("ui.delivery.address.2")).append(ship).append("\n");
            }
            sb.append("━━━━━━━━━━━━━━━\n");
            double qty = 0;
            for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?",
                    String.valueOf(billId))) {
                // The delivered quantity includes free bags. For example, 10 bags plus 2 free
                // gives 12.
                double q = it.d("bags") + it.d("freeBags");
                qty += q;
                sb.append("• ").append(it.s("productName"))
                        .append(" — ").append(Fmt.numD(q)).append("\n");
            }
            // The total quantity is the sum of the per-line amounts, free bags included.
            sb.append(Str.td("document.total.quantity")).append(Fmt.numD(qty)).append("\n");
            for (String line : DocFields.textLines(me.db, "bill", billId))
                sb.append(line).append("\n");   // extra document fields
            // The signature line ends the body, and the branding suffix is added when the intent
            // is filled.
            sb.append(Str.td("document.receiver.s.signature"));
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, BrandingRuntime.appendPowered(me, sb.toString()));
            me.startActivity(Intent.createChooser(it, Str.t("ui.send.delivery.note")));
        } catch (Exception e) {
            Ui.toast(me, Str.t("toast.text.could.not.be.built") + Ui.userError(e));
        }
    }
}
