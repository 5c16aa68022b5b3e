/*
 * Builds the detail screen for one supplier: a header card with name, balance and contact details,
 * action buttons, then lists of purchases and payments, debit notes when the Returns module is on,
 * and a bottom action bar. All data is read from the database once while create runs. Actions that
 * change data either push another screen or write rows and then call m.refresh() so the screen is
 * rebuilt from the store. Edit and delete paths go through m.guardEdit, and delete options are
 * offered only when Roles.mayDelete allows them. The payment and receipt dialogs share one
 * insert-plus-allocation transaction on supplierPayments and differ in the sign of the stored
 * amount.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Supplier ledger screen. */
class SupplierDetailScr {
    /**
     * Returns the whole screen view for supplier sid. The help key and route are set first, so
     * they apply even when the supplier row is missing and only the not-found label is shown.
     */
    public static View create(final MainActivity m, final long sid) {
        m.setHelpKey("partydetail");
        m.setRoute("partyS", sid);
        final SkyDb db = m.db;
        // Single-row lookup; a null result means no supplier has this id, and the early return
        // below then shows only a label inside the scroll view.
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(sid));
        LinearLayout col = Ui.page(m);
        if (s == null) { col.addView(Ui.label(m, Str.t("ui.supplier.not.found"))); return Ui.scroll(m, col); }
        // Sign convention used throughout this screen: zero or positive is shown as payable to the
        // supplier, and negative as overpaid.
        double balance = db.supplierBalance(sid);
        LinearLayout card = Ui.compactCard(m);
        card.setPadding(Ui.dp(m, 14), Ui.dp(m, 10), Ui.dp(m, 14), Ui.dp(m, 10));

        Runnable editPartyAct = new Runnable() {
            public void run() {
                m.guardEdit(new Runnable() {
                    public void run() {
                        m.push(new MainActivity.SF() {
                            public View create(MainActivity mm) {
                                return PartyFormScr.create(mm, false, sid);
                            }
                        });
                    }
                });
            }
        };
        // Deletion runs only after guardEdit and a confirmation dialog. Afterwards the screen is
        // popped with m.back() rather than refreshed, because the supplier it shows no longer
        // exists.
        Runnable deletePartyAct = new Runnable() {
            public void run() {
                m.guardEdit(new Runnable() {
                    public void run() {
                        Ui.confirm(m, Str.t("ui.delete.account"), Str.t("dialog.all.of.this.supplier.s"), new Ui.ConfirmCb() {
                            public void onYes() {
                                PartiesScr.deleteSupplierCore(db, sid);
                                Ui.toast(m, Str.t("toast.deleted")); m.back();
                            }
                        });
                    }
                });
            }
        };

        LinearLayout top = Ui.row(m); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = Ui.text(m, s.s("name"), 21, Ui.BLUE, true);
        nm.setLayoutParams(Ui.lpW(1)); top.addView(nm);
        top.addView(Ui.bareIconButtonSized(m, 25, Ui.GREY, Str.t("ui.edit"), 32, 20, new View.OnClickListener() {
            public void onClick(View v) { editPartyAct.run(); }
        }));
        // The overflow menu is built on each click. opts and acts are parallel lists, so the index
        // w chosen in the dialog runs the Runnable at the same position; any new entry must be
        // added to both lists together.
        top.addView(Ui.bareIconButtonSized(m, 29, Ui.GREY, Str.t("ui.filters"), 32, 20, new View.OnClickListener() {
            public void onClick(View v) {
                final java.util.List<String> opts = new java.util.ArrayList<String>();
                final java.util.List<Runnable> acts = new java.util.ArrayList<Runnable>();
                // The physical thermal ledger is open to everyone.
                opts.add(Str.t("ui.print.ledger.thermal")); acts.add(new Runnable() { public void run() { EscPosDocs.printStatement(m, false, sid); } });
                // The delete entry is added only for roles allowed to delete, so the menu can hold
                // a single print option.
                if (Roles.mayDelete(m)) { opts.add(Str.t("ui.delete.this.account")); acts.add(deletePartyAct); }
                new AlertDialog.Builder(m).setItems(opts.toArray(new String[0]),
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { acts.get(w).run(); } }).show();
            } }));
        card.addView(top);
        // Example: a balance of 1500 shows the payable text with 1500 in red, and -200 shows the
        // overpaid text with 200 in green. A balance of exactly 0 gets the payable wording but
        // green colour, because the text tests >= 0 and the colour tests > 0.
        card.addView(Ui.text(m, balance >= 0 ? (Str.t("ui.outstanding.payable") + Ui.CUR + " " + Ui.money(balance)) : (Str.t("ui.overpaid.4") + Ui.CUR + " " + Ui.money(-balance)),
                18, balance > 0 ? Ui.RED : Ui.GREEN, true));
        // Contact line: phone + ship address
        LinearLayout metaRow = Ui.row(m); metaRow.setGravity(Gravity.CENTER_VERTICAL);
        // Each contact piece is added only when its column is non-empty, so a supplier with
        // neither phone nor address leaves an empty row in the card.
        if (!s.s("phone").isEmpty()) {
            Ico p = new Ico(m, 55); p.color = Ui.BLUE;
            metaRow.addView(p, new LinearLayout.LayoutParams(Ui.dp(m, 16), Ui.dp(m, 16)));
            TextView pt = Ui.small(m, s.s("phone")); pt.setPadding(Ui.dp(m, 4), 0, 0, 0);
            metaRow.addView(Ui.ltr(pt));
        }
        if (!s.s("shipAddress").isEmpty()) {
            TextView sa = Ui.small(m, Str.t("ui.address") + s.s("shipAddress"));
            sa.setPadding(Ui.dp(m, 10), 0, 0, 0); metaRow.addView(sa);
        }
        card.addView(metaRow);
        col.addView(card);
        // Opens payment reconciliation in the "out" direction for this supplier and passes its
        // name along.
        Button reconSup = Ui.smallButton(m, "ادائیگی ملان", Ui.BLUE);
        reconSup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { m.push(new MainActivity.SF() {
                public View create(MainActivity mm) { return PayReconScr.create(mm, "out", sid, s.s("name")); } }); }
        });
        col.addView(reconSup);

        ExtraFields.renderInto(m, col, "party", "supplier", sid);
        // The opening-balance card is optional; a null return adds nothing.
        LinearLayout sopen = PartiesScr.openingCard(m, false, sid);
        if (sopen != null) col.addView(sopen);

        col.addView(RateCardUi.card(m, db, "supplier", sid));
        col.addView(ShareUi.bar(m, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.partyStatementDoc(m, false, sid); } },
            new Runnable() { public void run() { Docs.shareStatementTextWhatsApp(m, false, sid); } }));

        // A reminder is built only when the balance is below -0.005, meaning the supplier owes
        // money back. The margin keeps rounding residue such as -0.001 from producing one.
        // Otherwise an empty string goes to the contact row.
        String sReminder = balance < -0.005 ? PartiesScr.reminderText(m, s.s("name"), -balance, true) : "";
        col.addView(PartiesScr.contactRow(m, s.s("phone"), sReminder));

        // Payment to the supplier. It is accepted when either the amount or the discount is
        // positive, so a discount-only entry (amt 0, disc 50) is still recorded.
        final Runnable payOutDialog = new Runnable() {
            public void run() {
                PartiesScr.amountDialog2(m, Str.t("document.payment.2") + s.s("name"), "",
                    PartiesScr.balanceBlock(m, db, false, sid, null, true),
                    new PartiesScr.AllocSpec("out", sid, true), new PartiesScr.AmountCb3() { public void onAmount(double amt, double disc, long accountId, String note, String paymentDate, List<Allocations.Alloc> allocs) {
                    if (amt <= 0 && disc <= 0) { Ui.toast(m, Str.t("toast.enter.an.amount")); return; }
                    final ContentValues cv = new ContentValues();
                    cv.put("supplierId", sid); cv.put("amountPkr", amt); cv.put("discountPkr", disc);
                    // accountId is left unset when it is not positive. The payment list below
                    // reads a null accountId as 0 when it looks up the account name.
                    if (accountId > 0) cv.put("accountId", accountId);
                    cv.put("paymentDate", paymentDate); cv.put("note", note); cv.put("createdAt", SkyDb.nowIso());
                    // The payment row and its allocations are written in one transaction, keyed by
                    // the new row id pid, so allocations are never stored without their payment
                    // row.
                    db.runInTxn(new Runnable() { public void run() { long pid = db.insert("supplierPayments", cv); Allocations.write(db, "out", pid, allocs, Approvals.roleKey(m.role)); } });
                    Ui.toast(m, Str.t("toast.payment.recorded")); m.refresh();
                } });
            }
        };
        // Receipt or return from the supplier, stored in the same table with a negated amount:
        // entering 300 stores -300, and the discount is forced to 0. The AllocSpec flag is false
        // here and true for payments.
        Runnable payInAct = new Runnable() {
            public void run() {
                PartiesScr.amountDialog2(m, Str.t("ui.receipt.return") + s.s("name"), "",
                    PartiesScr.balanceBlock(m, db, false, sid, null, true),
                    new PartiesScr.AllocSpec("out", sid, false), new PartiesScr.AmountCb3() { public void onAmount(double amt, double disc, long accountId, String note, String paymentDate, List<Allocations.Alloc> allocs) {
                    if (amt <= 0) { Ui.toast(m, Str.t("toast.enter.an.amount")); return; }
                    final ContentValues cv = new ContentValues();
                    cv.put("supplierId", sid); cv.put("amountPkr", -amt); cv.put("discountPkr", 0);
                    if (accountId > 0) cv.put("accountId", accountId);
                    // An empty note is replaced by a fixed default label.
                    cv.put("paymentDate", paymentDate); cv.put("note", note.isEmpty() ? "وصولی/واپسی" : note); cv.put("createdAt", SkyDb.nowIso());
                    db.runInTxn(new Runnable() { public void run() { long pid = db.insert("supplierPayments", cv); Allocations.write(db, "out", pid, allocs, Approvals.roleKey(m.role)); } });
                    Ui.toast(m, Str.t("toast.receipt.recorded")); m.refresh();
                } });
            }
        };

        col.addView(Ui.sectionTitle(m, Str.t("ui.purchases")));
        String today = SkyDb.today();
        // Purchases are listed newest first by id.
        for (final SkyDb.Row o : db.query("SELECT * FROM supplierOrders WHERE supplierId=? ORDER BY id DESC", String.valueOf(sid))) {
            double done = db.orderSettled(o.id); double due = db.orderDue(o);
            // An order counts as overdue only with money still due, a non-empty due date, and that
            // date before today. The string compareTo relies on dueDate and SkyDb.today() sharing
            // a format that sorts lexically.
            boolean overdue = due > 0 && o.s("dueDate") != null && !o.s("dueDate").isEmpty() && o.s("dueDate").compareTo(today) < 0;
            LinearLayout box = Ui.compactCard(m);
            PartiesScr.leftEdge(m, box, Ui.ORANGE);
            box.addView(Ui.text(m, Str.t("document.purchase.no.2") + o.id + " — " + Ui.fmtDate(o.s("orderDate")) + (overdue ? Str.t("ui.overdue.3") : ""), 16, overdue ? Ui.RED : Ui.INK, true));
            box.addView(Ui.small(m, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(o.d("totalPkr")) + Str.t("ui.paid") + Ui.CUR + " " + Ui.money(done) + Str.t("ui.balance") + Ui.CUR + " " + Ui.money(due) + (o.s("dueDate") != null && !o.s("dueDate").isEmpty() ? Str.t("ui.due.date") + Ui.fmtDate(o.s("dueDate")) : "")));
            // entryActions gets an edit Runnable and a delete Runnable, or null for the delete
            // Runnable when the role may not delete.
            box.addView(Ui.entryActions(m, new Runnable() { public void run() {
                        m.guardEdit(new Runnable() { public void run() { m.push(new MainActivity.SF() { public View create(MainActivity mm) { return PurchaseFormScr.create(mm, o.id); } }); } });
                    } },
                    Roles.mayDelete(m) ? new Runnable() { public void run() {
                        m.guardEdit(new Runnable() { public void run() {
                        Ui.confirm(m, Str.t("dialog.delete.this.purchase"), Str.t("dialog.the.purchase.its.items.and"), new Ui.ConfirmCb() { public void onYes() {
                            // The period-lock check runs after confirmation against the order
                            // date. When it refuses, the method returns before anything is
                            // deleted.
                            if (PeriodLock.refuseIfLocked(m, db, o.s("orderDate"), "purchase")) return;
                            PurchasesScr.deletePurchase(db, o.id); Ui.toast(m, Str.t("toast.purchase.deleted")); m.refresh(); } });
                        } });
                    } } : null));
            box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { m.push(new MainActivity.SF() { public View create(MainActivity mm) { return PurchaseDetailScr.create(mm, o.id); } }); } });
            col.addView(box);
        }
        // Alias of the payment dialog, handed to both the transaction sheet and the bottom bar.
        final Runnable payOutAct = payOutDialog;

        col.addView(Ui.sectionTitle(m, Str.t("ui.payments")));
        // Payments are listed newest first and include the negative receipt rows written by the
        // receipt dialog.
        for (final SkyDb.Row p : db.query("SELECT * FROM supplierPayments WHERE supplierId=? ORDER BY id DESC", String.valueOf(sid))) {
            LinearLayout box = Ui.compactCard(m);
            PartiesScr.leftEdge(m, box, Ui.GREEN);
            LinearLayout r = Ui.row(m);
            LinearLayout info = Ui.col(m);
            // The discount suffix appears only when discountPkr is positive.
            info.addView(Ui.text(m, "" + Ui.CUR + " " + Ui.money(p.d("amountPkr")) + (p.d("discountPkr") > 0 ? (Str.t("ui.discount.2") + Ui.CUR + " " + Ui.money(p.d("discountPkr")) + ")") : ""), 16, Ui.GREEN, true));
            // A null accountId maps to 0 for the account-name lookup. The purchase reference is
            // appended only when orderId is set, and the note only when it is non-empty.
            info.addView(Ui.small(m, Ui.fmtDate(p.s("paymentDate")) + " • " + BankScr.accountName(m, p.isNull("accountId") ? 0 : p.l("accountId")) + (p.isNull("orderId") ? "" : (Str.t("ui.purchase.no") + p.l("orderId"))) + (p.s("note").isEmpty() ? "" : " • " + p.s("note"))));
            PartiesScr.allocChip(m, info, db, "out", p.id);
            r.addView(info, Ui.lpW(1));
            r.addView(ShareUi.iconButton(m, new DocRender.Maker() {
                public DocRender.Doc make() { return Docs.paymentDoc(m, false, p, s.s("name")); } },
                new Runnable() { public void run() { DocRender.shareText(m, Str.td("document.payment"), Docs.paymentText(m, false, p, s.s("name"))); } }));
            box.addView(r);
            // One reload Runnable is shared by the edit, delete and tap dialogs, so any change
            // made from them rebuilds the screen.
            final Runnable reload = new Runnable() { public void run() { m.refresh(); } };
            box.addView(Ui.entryActions(m, new Runnable() { public void run() { m.guardEdit(new Runnable() { public void run() { PartiesScr.paymentEditDialog(m, "supplierPayments", p, reload); } }); } },
                Roles.mayDelete(m) ? new Runnable() { public void run() {
                    m.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(m, Str.t("dialog.delete.this.payment"), Str.t("dialog.this.payment.will.be.deleted"), new Ui.ConfirmCb() { public void onYes() { PartiesScr.deletePaymentRow(m, false, p, reload); } });
                    } });
                } } : null));
            box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PartiesScr.paymentActionsDialog(m, false, p, s.s("name"), reload); } });
            col.addView(box);
        }

        // Supplier debit notes — only if the Returns module is enabled.
        if (Profile.moduleOn(m, "returns")) {
            // Debit notes are returns of kind 'purchase' for this party, newest first. The header
            // and its help button appear only when at least one exists.
            java.util.List<SkyDb.Row> drets = db.query(
                    "SELECT * FROM returns WHERE kind='purchase' AND partyId=? ORDER BY id DESC", String.valueOf(sid));
            if (!drets.isEmpty()) {
                LinearLayout sh = Ui.row(m);
                TextView sst = Ui.sectionTitle(m, Str.t("ui.returns.debit.notes")); sst.setLayoutParams(Ui.lpW(1)); sh.addView(sst);
                sh.addView(Ui.helpBtn(m, "partyledger"));
                col.addView(sh);
                for (final SkyDb.Row ret : drets) {
                    LinearLayout rrow = Ui.compactCard(m);
                    PartiesScr.leftEdge(m, rrow, Ui.RED);
                    // The displayed number comes from Profile.docNo with the "debit" type rather
                    // than the raw row id.
                    rrow.addView(Ui.text(m, Str.t("toast.debit.note") + Profile.docNo(m, "debit", "", ret.id) + " — " + Ui.fmtDate(ret.s("returnDate")), 16, Ui.INK, true));
                    rrow.addView(Ui.small(m, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(ret.d("totalPkr"))));
                    rrow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        m.push(new MainActivity.SF() { public View create(MainActivity mm) { return ReturnDetailScr.create(mm, ret.id); } }); } });
                    col.addView(rrow);
                }
            }
        }

        // sPayIn is null when TxnSheet.anyVisible is false. Otherwise it opens the party's
        // transaction sheet with the receipt and payment actions.
        Runnable sPayIn = TxnSheet.anyVisible(m) ? new Runnable() { public void run() { TxnSheet.showForParty(m, false, sid, payInAct, payOutAct); } } : null;
        // The add-purchase action opens PurchaseFormScr with 0 in the slot where the purchase list
        // passes an order id, and this supplier id as a third argument.
        Runnable sBuy = new Runnable() { public void run() { m.push(new MainActivity.SF() {
            public View create(MainActivity mm) { return PurchaseFormScr.create(mm, 0, sid); } }); } };
        // The bottom bar carries the pay-supplier action, the add-purchase action and the optional
        // transaction-sheet action.
        return Ui.withBar(m, col, PartiesScr.detailBar(m, Str.t("txn.pay.supplier"), Ui.BLUE, payOutAct,
                Str.t("txn.add.purchase"), Ui.CTA, sBuy, sPayIn));
    }
}
