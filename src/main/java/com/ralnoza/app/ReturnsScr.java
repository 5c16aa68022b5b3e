/*
 * Lists all returns, newest first, as cards, with buttons to start a new sale or purchase return
 * and per-card actions to edit, delete or open the detail screen. deleteReturn is shared with
 * ReturnDetailScr. Inside one db.runInTxn call it captures the return to the trash, releases
 * allocations, and removes the items, document fields and the return row. Deleting from a card
 * refreshes this list, while edits and details push new screens on main.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** Returns register — sale returns and purchase returns. Each return is viewable, editable
 *  (re-opens the form pre-filled) and deletable. */
public class ReturnsScr {

    /** Deletes one return, its items and document fields in one transaction,
     *  after capturing it to the trash. */
    static void deleteReturn(final SkyDb db, final long returnId) {
        // Order matters: the trash capture runs first, while the return and its items still exist,
        // and the return row itself is deleted last, after everything keyed by its id.
        db.runInTxn(new Runnable() { public void run() {
            // Deleted returns are restorable from the trash.
            Trash.captureReturn(db, returnId);
            // Release allocations that applied the return.
            Allocations.onDocDeleted(db, "returns", returnId);
            db.deleteWhere("returnItems", "returnId=?", String.valueOf(returnId));
            DocFields.deleteFor(db, "return", returnId);
            db.delete("returns", returnId);
        } });
    }

    public static View create(final MainActivity main) {
        main.setHelpKey("returns");
        SkyDb db = main.db;
        LinearLayout page = Ui.page(main);
        page.addView(Ui.pageTitle(main, Str.t("ui.returns.2")));

        // Two fixed buttons start new returns; only their kind string differs, with blue for sale
        // and orange for purchase.
        Button[] bs = new Button[2];
        bs[0] = Ui.smallButton(main, Str.t("ui.sale.return"), Ui.BLUE);
        bs[0].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.push(new MainActivity.SF() { public View create(MainActivity m) {
                    // Zero party, bill, order and return ids open the form of the chosen kind with
                    // no party, references or existing return.
                    return ReturnFormScr.create(m, "sale", 0, 0, 0);
                } });
            }
        });
        bs[1] = Ui.smallButton(main, Str.t("ui.purchase.return.2"), Ui.ORANGE);
        bs[1].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.push(new MainActivity.SF() { public View create(MainActivity m) {
                    return ReturnFormScr.create(m, "purchase", 0, 0, 0);
                } });
            }
        });
        page.addView(Ui.buttonRow(main, bs));

        // ORDER BY id DESC lists the most recently inserted return first; an empty result shows a
        // single label and no cards.
        List<SkyDb.Row> rts = db.query("SELECT * FROM returns ORDER BY id DESC");
        if (rts.isEmpty()) page.addView(Ui.label(main, Str.t("ui.no.returns.yet")));
        for (final SkyDb.Row r : rts) {
            boolean isSale = "sale".equals(r.s("kind"));
            // Each card runs its own name lookup in customers or suppliers depending on kind, and
            // a missing party falls back to a placeholder string.
            SkyDb.Row party = db.one(isSale
                    ? "SELECT name FROM customers WHERE id=?"
                    : "SELECT name FROM suppliers WHERE id=?",
                    String.valueOf(r.l("partyId")));
            LinearLayout card = Ui.compactCard(main);
            card.addView(Ui.text(main,
                    (isSale ? Str.t("toast.credit.note")
                            + Profile.docNo(main, "credit", "", r.id) : Str.t("toast.debit.note")
                            + Profile.docNo(main, "debit", "", r.id))
                            + " — " + (party != null ? party.s("name") : Str.t("ui.s54160")),
                    17.0f, Ui.INK, true));
            card.addView(Ui.small(main,
                    Ui.fmtDate(r.s("returnDate")) + " • "
                            + Str.t(isSale ? "document.sale.return" : "document.purchase.return")
                            + Str.t("ui.total.2") + Ui.CUR
                            + " " + Ui.money(r.d("totalPkr"))));
            card.addView(Ui.entryActions(main,
                    new Runnable() { public void run() {
                        // Null references are mapped to 0 before reaching the form, the same
                        // mapping the detail screen uses.
                        main.push(new MainActivity.SF() { public View create(MainActivity m) {
                            return ReturnFormScr.create(m, r.s("kind"),
                                    r.l("partyId"),
                                    r.isNull("refBillId") ? 0 : r.l("refBillId"),
                                    r.isNull("refOrderId") ? 0 : r.l("refOrderId"),
                                    r.id);
                        } });
                    } },
                    new Runnable() { public void run() {
                        main.guardEdit(new Runnable() { public void run() {
                            Ui.confirm(main, Str.t("dialog.delete.this.return"),
                                    Str.t("dialog.deleting.the.return.will.restore"),
                                    new Ui.ConfirmCb() { @Override public void onYes() {
                                        // A locked period aborts after confirmation; otherwise the
                                        // return is deleted and main.refresh rebuilds the list
                                        // without it.
                                        if (PeriodLock.refuseIfLocked(main, db,
                                                r.s("returnDate"), "return")) return;
                                        deleteReturn(db, r.id);
                                        Ui.toast(main, Str.t("toast.return.deleted"));
                                        main.refresh();
                                    } });
                        } });
                    } }));
            // Tapping the card opens the return document detail (Edit / Delete live
            // there).
            card.setOnClickListener(new View.OnClickListener() {
                // The row is captured per card, so each tap opens that card's own return.
                @Override public void onClick(View v) {
                    main.push(new MainActivity.SF() { public View create(MainActivity m) {
                        return ReturnDetailScr.create(m, r.id);
                    } });
                }
            });
            page.addView(card);
        }
        return Ui.scroll(main, page);
    }
}
