/*
 * Shows one return loaded by id. A header card gives the party, credit or debit note number, date,
 * references, total and note, followed by the item lines, document fields, a share bar and Edit,
 * Delete and Back buttons. The row read at build time is captured by the button handlers, which
 * reuse its kind, party and references. Edit and Delete both go through main.guardEdit. Delete
 * also asks for confirmation and runs a period-lock check before calling ReturnsScr.deleteReturn.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Return detail (from the register row) with the return document from Docs.returnDoc:
 *  Edit (re-opens the return form pre-filled) + Delete. */
class ReturnDetailScr {

    public static View create(final MainActivity main, final long returnId) {
        main.setHelpKey("returns");
        final SkyDb db = main.db;
        final SkyDb.Row rt = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(returnId));
        LinearLayout page = Ui.page(main);

        // A missing id yields a page holding only the not-found label, with no title, actions or
        // back button.
        if (rt == null) {
            page.addView(Ui.label(main, Str.t("ui.return.not.found")));
            return Ui.scroll(main, page);
        }

        // Any kind other than "sale" is treated as a purchase return, which selects the suppliers
        // table and debit-note numbering.
        final boolean isSale = "sale".equals(rt.s("kind"));
        SkyDb.Row party = db.one(isSale ? "SELECT * FROM customers WHERE id=?"
                : "SELECT * FROM suppliers WHERE id=?",
                String.valueOf(rt.l("partyId")));

        LinearLayout head = Ui.compactCard(main);
        head.addView(Ui.text(main, party != null ? party.s("name") : Str.t("ui.s54160"),
                20.0f, Ui.BLUE, true));
        head.addView(Ui.small(main, (isSale ? Str.t("toast.credit.note")
                + Profile.docNo(main, "credit", "", rt.id) : Str.t("toast.debit.note")
                + Profile.docNo(main, "debit", "", rt.id))
                + " • " + Ui.fmtDate(rt.s("returnDate")) + " • "
                + Str.t(isSale ? "document.sale.return" : "document.purchase.return")));
        // A reference is shown only when its column is non-null and positive. The bill number is
        // formatted through Profile.docNo, while the purchase order shows its raw id.
        if (!rt.isNull("refBillId") && rt.l("refBillId") > 0) head.addView(Ui.small(main,
                Str.t("ui.original.bill.no") + Profile.docNo(main, "bill", "", rt.l("refBillId"))));
        if (!rt.isNull("refOrderId") && rt.l("refOrderId") > 0) head.addView(Ui.small(main,
                Str.t("ui.original.purchase.no") + rt.l("refOrderId")));
        head.addView(Ui.text(main, Str.t("ui.total.return") + Ui.CUR + " "
                + Ui.money(rt.d("totalPkr")), 18.0f, Ui.INK, true));
        if (!rt.s("note").isEmpty()) head.addView(Ui.small(main, Str.t("ui.note.2") + rt.s("note")));
        page.addView(head);

        LinearLayout items = Ui.compactCard(main);
        items.addView(Ui.text(main, Str.t("ui.items.2"), 17.0f, Ui.BLUE, true));
        for (SkyDb.Row it : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(returnId))) {
            // Each line shows the stored lineTotal as it is, rather than recomputing it from qty
            // and price; the unit text is added only when qtyUnit is non-empty.
            items.addView(Ui.label(main, it.s("productName")
                    + " — " + Ui.num(it.d("qty"))
                    + (it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"))
                    + " × " + Ui.CUR + " "
                    + Ui.money(it.d("pricePkr"))
                    + " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal"))));
        }
        page.addView(items);
        DocFields.renderInto(main, page, "return", returnId);

        // The return document.
        page.addView(ShareUi.bar(main,
                new DocRender.Maker() { public DocRender.Doc make() { return Docs.returnDoc(main, returnId); } },
                new Runnable() { public void run() {
                    DocRender.shareText(main,
                            Str.t("ui.send.return.note"),
                            Docs.returnText(main, returnId));
                } }));

        Button editBtn = Ui.bigButton(main, Str.t("ui.edit.return"), Ui.GREY);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.guardEdit(new Runnable() { public void run() {
                // Null references become 0, so the form receives 0 for a missing bill or order,
                // and passing returnId lets it open this return pre-filled.
                final long billId = rt.isNull("refBillId") ? 0 : rt.l("refBillId");
                final long ordId = rt.isNull("refOrderId") ? 0 : rt.l("refOrderId");
                main.push(new MainActivity.SF() { public View create(MainActivity m) {
                    return ReturnFormScr.create(m, rt.s("kind"),
                            rt.l("partyId"), billId, ordId, returnId);
                } });
            } }); }
        });
        page.addView(editBtn);

        Button delBtn = Ui.bigButton(main, Str.t("ui.delete.return"), Ui.RED);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.guardEdit(new Runnable() { public void run() {
                Ui.confirm(main, Str.t("dialog.delete.this.return"),
                        Str.t("dialog.deleting.the.return.will.restore"),
                        new Ui.ConfirmCb() { @Override public void onYes() {
                            // A return dated inside a locked period is refused here, after the
                            // user has confirmed, and nothing is deleted.
                            if (PeriodLock.refuseIfLocked(main, db, rt.s("returnDate"), "return")) return;
                            ReturnsScr.deleteReturn(db, returnId);
                            Ui.toast(main, Str.t("toast.return.deleted"));
                            // After deleting, the screen pops back because this return no longer
                            // exists.
                            main.back();
                        } });
            } }); }
        });
        page.addView(delBtn);

        Button back = Ui.bigButton(main, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.back(); }
        });
        page.addView(back);
        return Ui.scroll(main, page);
    }
}
