/*
 * Lists every recorded stock transfer, newest first, as a card showing item name, quantity,
 * source, destination, date and any note. Each card's edit action and the floating button open
 * TransferFormScr, with the row id or with 0 for a new transfer. The delete action is offered only
 * when Roles.mayDelete allows it; it asks for confirmation, removes the row and refreshes the
 * screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

// ---------------------------------------------------------------------------
// Stock transfers list. A transfer moves goods from one location to another.
// ---------------------------------------------------------------------------
class TransfersScr {
    public static View create(final MainActivity activity) {
        activity.setHelpKey("transfers");
        final SkyDb db = activity.db;
        LinearLayout body = Ui.page(activity);
        body.addView(Ui.pageTitle(activity, Str.t("ui.stock.transfers")));
        body.addView(Ui.small(activity, Str.t("ui.goods.sent.from.one.location")));

        // Sorting by date and then id descending puts later entries first among transfers on the
        // same day.
        List<SkyDb.Row> list = db.query("SELECT * FROM locationTransfers ORDER BY transferDate DESC, id DESC");
        if (list.isEmpty()) body.addView(Ui.label(activity, Str.t("ui.no.transfer.recorded.yet")));
        for (int i = 0; i < list.size(); i++) {
            final SkyDb.Row t = list.get(i);
            boolean isMat = "mat".equals(t.s("itemKind"));
            String itemName;
            if (isMat) {
                SkyDb.Row m = db.one("SELECT name FROM rawMaterials WHERE id=?", String.valueOf(t.l("itemId")));
                // When the referenced item row is gone, a kind label plus the raw id is shown so
                // the card still identifies it.
                itemName = m != null ? m.s("name") : Str.t("ui.raw.material.3") + t.l("itemId");
            } else {
                SkyDb.Row p = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(t.l("itemId")));
                itemName = p != null ? p.s("nameUr") : Str.t("ui.product.2") + t.l("itemId");
            }
            LinearLayout row = Ui.compactCard(activity);
            row.addView(Ui.text(activity, itemName + " — " + Ui.num(t.d("qty")) + (isMat ? Str.t("ui.kg") : ""), 16, Ui.INK, true));
            // The note part, with its separator, is added only when the note is not empty.
            row.addView(Ui.small(activity, db.locationName(t.l("fromLocId")) + Str.t("ui.from") + db.locationName(t.l("toLocId")) + Str.t("ui.to.2") + Ui.fmtDate(t.s("transferDate")) + (t.s("note").isEmpty()? "" : " • " + t.s("note"))));
            row.addView(Ui.entryActions(activity,
                new Runnable(){ public void run(){ activity.push(new MainActivity.SF(){ public View create(MainActivity a){ return TransferFormScr.create(a, t.id); }}); }},
                !Roles.mayDelete(activity) ? null :
            new Runnable(){ public void run(){
                // After the row is removed, refresh rebuilds the screen so the deleted card
                // disappears.
                Ui.confirm(activity, Str.t("dialog.delete.this.transfer"), Str.t("dialog.both.locations.shares.will.return"), new Ui.ConfirmCb(){ public void onYes(){ db.delete("locationTransfers", t.id); Ui.toast(activity, Str.t("toast.transfer.deleted")); activity.refresh(); }});
            }}));
            body.addView(row);
        }
        Button fab = Ui.fab(activity, Str.t("ui.new.transfer"), Ui.ORANGE);
        fab.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ activity.push(new MainActivity.SF(){ public View create(MainActivity a){ return TransferFormScr.create(a, 0); }}); }});
        return Ui.withFab(activity, Ui.scroll(activity, body), fab);
    }
}
