/*
 * Builds the delivery-challan list screen: a new-challan button, a selection toolbar area and a
 * list split into open challans (draft, dispatched, part-invoiced, all of them, newest first) and
 * the 30 newest closed ones (fully-invoiced, cancelled). One fill runnable rebuilds the toolbar
 * and both sections, and the selection host and SelectUi.register call it again to redraw.
 * Deletion from a card or from bulk selection ends in deleteChallanCore, which allows only draft
 * or cancelled challans outside a locked period and removes the whole challan in one transaction
 * after capturing it to the trash.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Challan list (header). Open (draft/dispatched/part) on top; Closed
 *  (fully-invoiced/cancelled) below. Tap opens the detail page. */
class ChallansScr {

    public static View create(final MainActivity act) {
        act.setHelpKey("challans");
        final SkyDb db = act.db;
        final LinearLayout page = Ui.page(act);
        Button n = Ui.bigButton(act, Str.t("challan.new"), Ui.BLUE);
        n.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { act.push(new MainActivity.SF() {
                   public View create(MainActivity a) {
                       return ChallanFormScr.create(a, 0); }}); }});
        page.addView(n);
        final LinearLayout selBar = Ui.col(act);
        page.addView(selBar);
        final LinearLayout listBox = Ui.col(act);
        page.addView(listBox);
        final SelectUi.Session sel = new SelectUi.Session();
        // A one-slot holder lets the anonymous host below refer to the fill runnable before it
        // exists; it is assigned further down and must be set before refreshSelectionUi can run.
        final Runnable[] fillRef = new Runnable[1];
        final SelectUi.Host host = new SelectUi.Host() {
            // Uses the same status groups, ordering and 30-row cap on closed challans as the fill,
            // so the ids the selection acts on match the cards on screen; change both queries
            // together.
            public List<Long> displayedIds() {
                List<Long> ids = new ArrayList<>();
                for (SkyDb.Row r : db.query("SELECT id FROM deliveryChallans WHERE status " +
                        "IN ('draft','dispatched','part-invoiced') ORDER BY id DESC"))
                    ids.add(r.id);
                for (SkyDb.Row r : db.query("SELECT id FROM deliveryChallans WHERE status " +
                        "IN ('fully-invoiced','cancelled') ORDER BY id DESC LIMIT 30"))
                    ids.add(r.id);
                return ids; }
            public String deleteOne(long id) { return deleteChallanCore(db, id); }
            public String recordName(long id) {
                SkyDb.Row c = db.one("SELECT cu.name AS cname FROM deliveryChallans cc " +
                    "LEFT JOIN customers cu ON cu.id=cc.customerId WHERE cc.id=?",
                    String.valueOf(id));
                // Yields an empty name when the challan row no longer exists; otherwise the
                // document number followed by the customer name from the LEFT JOIN.
                return c == null ? "" : Str.t("document.challan.no") + Profile.docNo(act, "challan", "DC-", id)
                    + " \u2014 " + c.s("cname");
            }
            public boolean deleteGoesToTrash() { return true; }
            public void refreshSelectionUi() { fillRef[0].run(); }
        };
        fillRef[0] = new Runnable() { public void run() {
            // Both containers are emptied first because this runnable reruns on every selection
            // change; without the clear, cards and toolbars would pile up.
            listBox.removeAllViews(); selBar.removeAllViews();
            // No toolbar is added when SelectUi.toolbar returns null.
            View tb = SelectUi.toolbar(act, sel, host, Roles.mayDelete(act), null);
            if (tb != null) selBar.addView(tb);
            SelectUi.register(act, sel, fillRef[0]);
            List<SkyDb.Row> open = db.query("SELECT c.*, cu.name AS cname FROM deliveryChallans c " +
                "LEFT JOIN customers cu ON cu.id=c.customerId WHERE c.status IN " +
                "('draft','dispatched','part-invoiced') ORDER BY c.id DESC");
            // The open section header and its count always show, so an empty open list still gets
            // a heading and the empty label.
            listBox.addView(Ui.sectionTitle(act, Str.t("challan.open.list") + " (" + open.size() + ")"));
            if (open.isEmpty()) listBox.addView(Ui.label(act, Str.t("challan.list.empty")));
            for (SkyDb.Row c : open) listBox.addView(card(act, db, c, sel, host));
            List<SkyDb.Row> closed = db.query("SELECT c.*, cu.name AS cname FROM deliveryChallans c " +
                "LEFT JOIN customers cu ON cu.id=c.customerId WHERE c.status IN " +
                "('fully-invoiced','cancelled') ORDER BY c.id DESC LIMIT 30");
            // The closed section, heading included, is drawn only when at least one closed challan
            // exists.
            if (!closed.isEmpty()) {
                listBox.addView(Ui.sectionTitle(act, Str.t("challan.closed.list")));
                for (SkyDb.Row c : closed) listBox.addView(card(act, db, c, sel, host));
            }
        }};
        fillRef[0].run();
        return Ui.scroll(act, page);
    }

    static LinearLayout card(final MainActivity act, final SkyDb db, final SkyDb.Row c,
                             final SelectUi.Session sel, SelectUi.Host host) {
        LinearLayout card = Ui.compactCard(act);
        LinearLayout head = Ui.row(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The tick and highlight appear only while selection mode is active; otherwise the card
        // starts straight with the customer name.
        if (sel.active) {
            head.addView(SelectUi.tick(act, sel.isSelected(c.id)));
            if (sel.isSelected(c.id)) SelectUi.markSelected(act, card);
        }
        TextView customer = Ui.text(act, c.s("cname"), 17, Ui.INK, true);
        customer.setLayoutParams(Ui.lpW(1)); head.addView(customer);
        card.addView(head);
        card.addView(Ui.small(act, Str.t("document.challan.no") + Profile.docNo(act, "challan", "DC-", c.id) + " \u2022 "
            + Ui.fmtDate(c.s("challanDate")) + " \u2022 "
            + statusText(c.s("status"))));
        card.addView(Ui.text(act, Str.t("ui.total.amount.2") + Ui.CUR + " "
            + Ui.money(c.d("totalPkr")), 16, Ui.GREEN, true));
        String st = c.s("status");
        // The delete action is offered only for draft or cancelled challans and only when the role
        // may delete, the same status rule deleteChallanCore enforces.
        if ((Challans.DRAFT.equals(st) || Challans.CANCELLED.equals(st)) && Roles.mayDelete(act))
            card.addView(Ui.entryActions(act, null, new Runnable() {
                public void run() { deleteChallan(act, db, c.id); }}));
        // The tap handler opening the detail page goes through SelectUi.bind, so in selection mode
        // the tap can be used for selecting instead.
        SelectUi.bind(sel, host, card, c.id, new View.OnClickListener() {
            public void onClick(View v) { act.push(new MainActivity.SF() {
                public View create(MainActivity a) { return ChallanDetailScr.create(a, c.id); }
            }); }});
        return card;
    }

    /**
     * Maps the five status constants to display labels; any other value is returned unchanged.
     */
    static String statusText(String s) {
        if (Challans.DRAFT.equals(s)) return Str.t("challan.st.draft");
        if (Challans.DISPATCHED.equals(s)) return Str.t("challan.st.dispatched");
        if (Challans.PART.equals(s)) return Str.t("challan.st.part");
        if (Challans.FULL.equals(s)) return Str.t("challan.st.full");
        if (Challans.CANCELLED.equals(s)) return Str.t("document.cancelled");
        return s;
    }

    /** Refuse-gates + atomic delete of the challan with its lines and returns,
     *  captured to the trash first. Draft/cancelled only. */
    static String deleteChallanCore(final SkyDb db, final long challanId) {
        // Returns null on success and a message string on refusal, which the bulk selection host
        // uses as its per-record result.
        SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
        // When SelectUi.ur() is true the escaped-literal message is returned instead of the
        // English one; the same holds for the lock message below.
        if (c == null) return SelectUi.ur() ? "\u0631\u06cc\u06a9\u0627\u0631\u0688 \u0646\u06c1\u06cc\u06ba \u0645\u0644\u0627" : "record not found";
        String st = c.s("status");
        if (!Challans.DRAFT.equals(st) && !Challans.CANCELLED.equals(st))
            return Str.t("challan.delete.blocked");
        if (PeriodLock.isLocked(db, c.s("challanDate")))
            return SelectUi.ur() ? "\u06cc\u06c1 \u0645\u062f\u062a \u0628\u0646\u062f (\u0644\u0627\u06a9) \u06c1\u06d2"
                : "period is locked";
        // Trash capture runs first so it can still read the rows; deletes then go children before
        // parents: return items for each return, returns, challan lines, then the header.
        db.runInTxn(new Runnable() { public void run() {
            Trash.captureChallan(db, challanId);
            for (SkyDb.Row r : db.query("SELECT id FROM challanReturns WHERE challanId=?",
                    String.valueOf(challanId)))
                db.deleteWhere("challanReturnItems", "returnId=?", String.valueOf(r.id));
            db.deleteWhere("challanReturns", "challanId=?", String.valueOf(challanId));
            db.deleteWhere("deliveryChallanItems", "challanId=?", String.valueOf(challanId));
            db.deleteWhere("deliveryChallans", "id=?", String.valueOf(challanId));
        }});
        return null;
    }

    /**
     * Runs the same status and period-lock checks up front so the user gets a toast before any
     * confirm dialog; deleteChallanCore checks them again when Yes is tapped.
     */
    static void deleteChallan(final MainActivity act, final SkyDb db, final long challanId) {
        SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
        if (c == null) return;
        String st = c.s("status");
        if (!Challans.DRAFT.equals(st) && !Challans.CANCELLED.equals(st)) {
            Ui.toast(act, Str.t("challan.delete.blocked")); return;
        }
        if (PeriodLock.refuseIfLocked(act, db, c.s("challanDate"), "challan")) return;
        Ui.confirm(act, Str.t("challan.delete"), Str.t("challan.delete.confirm"), new Ui.ConfirmCb() {
            public void onYes() { deleteChallanCore(db, challanId);
                Ui.toast(act, Str.t("challan.deleted")); act.refresh(); }});
    }
}
