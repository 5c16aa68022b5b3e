/*
 * Builds a scrollable detail screen for one estimate row, with a header card, an item list, custom
 * fields and share controls, followed by action buttons chosen by whether the estimate's status is
 * "converted". For an open estimate, confirming the create-bill action copies its header and items
 * into new bills and billItems rows, copies its custom fields, marks the estimate converted with
 * the new bill id, and opens the bill screen. A converted estimate with a positive bill id instead
 * gets a button that opens that bill. Editing and deleting both run through app.guardEdit, and the
 * delete button is only added when Roles.mayDelete allows it.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The estimate view. Shows the customer, totals and items, shares the
 * estimate as text or as a document, and can turn an open estimate into a
 * real bill.
 */
class EstimateDetailScr {
    public static View create(final MainActivity app, final long estId) {
        app.setHelpKey("estimates");
        final SkyDb db = app.db;
        final SkyDb.Row est = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(estId));
        LinearLayout c = Ui.page(app);
        // When no estimate row matches the id, the screen holds only a not-found label and none of
        // the buttons are built.
        if (est == null) { c.addView(Ui.label(app, Str.t("ui.estimate.not.found"))); return Ui.scroll(app, c); }
        // cust is null when the customer row no longer exists, so the header falls back to a
        // placeholder string instead of a name.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(est.l("customerId")));
        // This flag picks the status text in the header and decides whether the bill date,
        // create-bill and edit controls or the view-bill button are shown.
        final boolean converted = "converted".equals(est.s("status"));

        LinearLayout head = Ui.compactCard(app);
        head.addView(Ui.text(app, cust != null ? cust.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        // The subline joins the estimate number, its date and either the created bill's number or
        // the open label, separated by bullets.
        head.addView(Ui.small(app, "\u0627\u0633\u0679\u06cc\u0645\u06cc\u0679 \u0646\u0645\u0628\u0631 " + Profile.docNo(app, "estimate", "", est.id) + " \u2022 " + Ui.fmtDate(est.s("estDate"))
                + " \u2022 " + (converted ? Str.t("ui.bill.created.no.2") + Profile.docNo(app, "bill", "", est.l("billId")) : Str.t("ui.open.3"))));
        head.addView(Ui.text(app, Str.t("ui.total.estimate") + Ui.CUR + " " + Ui.money(est.d("totalPkr")), 18, Ui.INK, true));
        if (!est.s("note").isEmpty())
            head.addView(Ui.small(app, Str.t("ui.note.2") + est.s("note")));
        c.addView(head);

        LinearLayout items = Ui.compactCard(app);
        items.addView(Ui.text(app, Str.t("ui.items.2"), 17, Ui.BLUE, true));
        for (SkyDb.Row it : db.query("SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(estId))) {
            // Each line shows the net amount, lineTotal minus discountPkr, so lineTotal 1000 with
            // discountPkr 50 displays 950; free bags appear only when above zero.
            String line = it.s("productName") + " \u2014 " + Ui.num(it.d("bags"));
            if (it.d("freeBags") > 0) line += " + " + Ui.num(it.d("freeBags")) + Str.t("ui.free.2");
            line += " \u00d7 " + Ui.CUR + " " + Ui.money(it.d("pricePkr"))
                    + " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal") - it.d("discountPkr"));
            items.addView(Ui.label(app, line));
        }
        c.addView(items);

        // Custom fields (estimate doc) on the detail view
        DocFields.renderInto(app, c, "estimate", estId);

        // The share bar and the send button get the same pair of callbacks, one building the
        // estimate document through the maker and one sharing it as text.
        c.addView(ShareUi.bar(app, new DocRender.Maker() { public DocRender.Doc make() { return Docs.estimateDoc(app, estId); } },
                new Runnable() { public void run() { Invoice.shareEstimateText(app, estId); } }));
        Button text = Ui.bigButton(app, Str.t("ui.send.estimate.2"), Ui.BLUE);
        text.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ShareUi.choose(app, new DocRender.Maker() { public DocRender.Doc make() { return Docs.estimateDoc(app, estId); } },
                    new Runnable() { public void run() { Invoice.shareEstimateText(app, estId); } });
        }});
        c.addView(text);

        if (!converted) {
            // Date for the bill created from this estimate
            c.addView(Ui.label(app, Str.t("ui.date.2")));
            // Defaults to today and is only read when the bill is actually created, so the user
            // can change it before confirming.
            final Ui.DateField convDateF = new Ui.DateField(app, SkyDb.today());
            c.addView(convDateF.view);

            Button conv = Ui.bigButton(app, Str.t("ui.create.bill"), Ui.GREEN);
            conv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(app, Str.t("dialog.create.a.bill.from.this"), Str.t("dialog.the.actual.bill.with.the"), new Ui.ConfirmCb() { public void onYes() {
                    // The items are read again at confirm time, and the licence check runs before
                    // any insert, so a failed check writes nothing.
                    List<SkyDb.Row> rows = db.query("SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(estId));
                    // Licence check before creating the bill
                    if (!LicenseGuard.checkInvoice(app)) return;
                    // The subtotal uses the same net line amounts as the display, then FreightCore
                    // adds freight according to the estimate's freight mode; the stored totalPkr
                    // is not reused.
                    double sub = 0; for (SkyDb.Row it : rows) sub += it.d("lineTotal") - it.d("discountPkr");
                    double grand = FreightCore.grandTotal(sub, est.s("freightMode"), FreightCore.rupeesOf(est.l("freightPaisa")));
                    String date = convDateF.getIso();
                    ContentValues h = new ContentValues();
                    h.put("customerId", est.l("customerId"));
                    h.put("billDate", date); h.put("totalPkr", grand);
                    // The bill-level discount is zero because each line's discount is carried over
                    // on its item row.
                    h.put("discountPkr", 0);
                    // With a default term, the due date is the chosen bill date plus the term's
                    // days, for example 30 days later; without one, neither termId nor dueDate is
                    // set.
                    SkyDb.Row term = db.defaultTerm();
                    if (term != null) { h.put("termId", term.id);
                        h.put("dueDate", SkyDb.addDays(date, (int) term.l("days"))); }
                    h.put("freightMode", FreightCore.norm(est.s("freightMode")));
                    h.put("freightPaisa", est.l("freightPaisa"));
                    h.put("freightExpense", est.l("freightExpense"));
                    h.put("deliveryByUs", 0); h.put("deliveryRatePkr", 0); h.put("deliveryCostPkr", 0);
                    // The note is a fixed text built around the estimate's document number.
                    h.put("note", "\u0627\u0633\u0679\u06cc\u0645\u06cc\u0679 \u0646\u0645\u0628\u0631 " + Profile.docNo(app, "estimate", "", estId) + " \u0633\u06d2 \u0628\u0646\u0627");
                    h.put("createdAt", SkyDb.nowIso());
                    // The new bill id is needed by the item rows, the custom-field copy and the
                    // estimate update, so this insert must come first.
                    final long billId = db.insert("bills", h);
                    for (SkyDb.Row it : rows) {
                        ContentValues r = new ContentValues();
                        r.put("billId", billId); r.put("productId", it.l("productId"));
                        r.put("productName", it.s("productName")); r.put("pricePkr", it.d("pricePkr"));
                        r.put("bags", it.d("bags")); r.put("lineTotal", it.d("lineTotal"));
                        r.put("discountPct", it.d("discountPct")); r.put("discountPkr", it.d("discountPkr"));
                        r.put("freeBags", it.d("freeBags"));
                        // lotId is only written when the estimate item has one; otherwise the
                        // column is left unset.
                        if (!it.s("lotId").isEmpty()) r.put("lotId", it.s("lotId"));
                        db.insert("billItems", r);
                    }
                    // Copy the estimate's custom fields to the bill
                    DocFields.copy(db, "estimate", estId, "bill", billId);
                    // The estimate is marked converted only after the bill and its items are
                    // written, and it stores billId so the screen can later link to the bill.
                    ContentValues u = new ContentValues();
                    u.put("status", "converted"); u.put("billId", billId);
                    db.update("estimates", u, estId);
                    Ui.toast(app, Str.t("toast.bill.created.no") + Profile.docNo(app, "bill", "", billId));
                    app.push(new MainActivity.SF() { public View create(MainActivity a) { return BillDetailScr.create(a, billId); } });
                }});
            }});
            c.addView(conv);

            Button edit = Ui.bigButton(app, Str.t("ui.edit.estimate"), Ui.GREY);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                app.guardEdit(new Runnable() { public void run() {
                    app.push(new MainActivity.SF() { public View create(MainActivity a) { return EstimateFormScr.create(a, estId); } });
                }});
            }});
            c.addView(edit);
        }
        // The view-bill button needs a non-null, positive billId as well as the converted status.
        if (converted && !est.isNull("billId") && est.l("billId") > 0) {
            Button view = Ui.bigButton(app, Str.t("ui.view.created.bill"), Ui.BLUE);
            view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Uses the estimate row read when this screen was built.
                app.push(new MainActivity.SF() { public View create(MainActivity a) { return BillDetailScr.create(a, est.l("billId")); } });
            }});
            c.addView(view);
        }
        // On confirmation the estimate is removed through EstimatesScr.deleteEstimate and the
        // screen goes back.
        Button del = Ui.bigButton(app, Str.t("ui.delete.estimate"), Ui.RED);
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            app.guardEdit(new Runnable() { public void run() {
                Ui.confirm(app, Str.t("dialog.delete.this.estimate"), Str.t("dialog.the.estimate.and.its.items"), new Ui.ConfirmCb() { public void onYes() {
                    EstimatesScr.deleteEstimate(db, estId);
                    Ui.toast(app, Str.t("toast.estimate.deleted"));
                    app.back();
                }});
            }});
        }});
        if (Roles.mayDelete(app)) c.addView(del);
        Button back = Ui.bigButton(app, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { app.back(); } });
        c.addView(back);
        return Ui.scroll(app, c);
    }
}
