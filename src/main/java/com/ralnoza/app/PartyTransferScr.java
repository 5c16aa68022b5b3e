/*
 * Lists every saved party transfer as a card, latest transfer date first and, on equal dates, the
 * higher id first, each card with share and delete buttons. Rows are read once when the screen is
 * built; after a delete the activity refresh rebuilds the screen, which reads the table again. The
 * floating button opens the transfer form with no prefilled party.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** The party-transfers list screen: each transfer with share and delete
 *  actions, plus a button to record a new one. */
class PartyTransferScr {

    public static View create(final MainActivity a) {
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.text(a, Str.t("v314.pt.title"), 20, Ui.BLUE, true));
        page.addView(Ui.small(a, Str.t("v314.pt.sub")));

        List<SkyDb.Row> rows = db.query(
                "SELECT * FROM partyTransfers ORDER BY transferDate DESC, id DESC");
        if (rows.isEmpty()) page.addView(Ui.small(a, Str.t("v314.pt.empty")));
        for (final SkyDb.Row tr : rows) {
            LinearLayout c = Ui.card(a);
            // Both party names are looked up from the stored kind and id each time the screen is
            // built.
            String from = PartyPick.name(db, tr.s("fromKind"), tr.l("fromId"));
            String to = PartyPick.name(db, tr.s("toKind"), tr.l("toId"));
            c.addView(Ui.text(a, from + " → " + to, 16, Ui.INK, true));
            // The note segment is appended only when the stored note is non-empty.
            c.addView(Ui.small(a, Ui.fmtDate(tr.s("transferDate")) + " · "
                    + Ui.CUR + " " + Ui.money(tr.d("amountPkr"))
                    + (tr.s("note").isEmpty() ? "" : " · " + tr.s("note"))));
            LinearLayout acts = Ui.row(a);
            Button bShare = Ui.smallButton(a, Str.t("ui.share.2"), Ui.BLUE);
            bShare.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ShareUi.choose(a, new DocRender.Maker() { public DocRender.Doc make() {
                    // Both share paths build their document or text from the row id at the moment
                    // the user picks one.
                    return Docs.transferDoc(a, tr.id);
                }}, new Runnable() { public void run() {
                    Docs.shareTextWhatsApp(a, Docs.transferText(a, tr.id));
                }});
            }});
            acts.addView(bShare);
            Button bDel = Ui.smallButton(a, Str.t("ui.delete"), Ui.RED);
            bDel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, Str.t("v314.pt.title"), Str.t("ui.delete") + "?", new Ui.ConfirmCb() { public void onYes() {
                    Ui.safe(a, new Runnable() { public void run() {
                        db.runInTxn(new Runnable() { public void run() {
                            // The delete runs inside a transaction, keyed by this card's row id.
                            db.delete("partyTransfers", tr.id);
                        }});
                        Ui.toast(a, Str.t("v314.pt.deleted"));
                        // Rebuilds the screen so the deleted card disappears.
                        a.refresh();
                    }});
                }});
            }});
            acts.addView(bDel);
            c.addView(acts);
            page.addView(c);
        }

        Button fab = Ui.fab(a, "+ " + Str.t("v314.pt.new"), Ui.CTA);
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity act) {
                // The one-argument create passes an empty kind and a zero id, so no party is
                // prefilled.
                return PartyTransferFormScr.create(act);
            }});
        }});
        return Ui.withFab(a, Ui.scroll(a, page), fab);
    }
}
