/*
 * Creates the form for a new party-to-party transfer and, on save, inserts one partyTransfers row
 * inside a transaction. Picker callbacks write the chosen kind and id into one-slot arrays that
 * the save handler reads later, and each pick relabels its button from PartyPick.name. A random
 * operation key is made once per form and is checked and recorded inside the same transaction as
 * the insert, so repeated saves from this form write at most one row. Save checks, in order, that
 * both parties are chosen, that they differ, and that the amount is positive.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The party transfer form: pick a "from" party and a "to" party (a transfer
 * to the same party is refused), enter amount, date and note. Pure accounting
 * record, no stock movement.
 */
class PartyTransferFormScr {

    public static View create(final MainActivity a) {
        // An empty kind and a zero id skip the prefill branch, so both parties start unselected.
        return create(a, "", 0L);
    }

    public static View create(final MainActivity a, String prefillKind, long prefillId) {
        final SkyDb db = a.db;
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("v314.pt.title"));
        // Idempotency key so a repeated save records the transfer only once
        final String clientOpId = "pt-" + java.util.UUID.randomUUID().toString();

        LinearLayout page = Ui.page(a);
        page.addView(Ui.text(a, Str.t("v314.pt.new"), 20, Ui.BLUE, true));

        // One-element arrays let the anonymous listeners update the selection that the save
        // handler reads.
        final String[] fromKind = {""}; final long[] fromId = {0};
        final String[] toKind = {""}; final long[] toId = {0};
        final Button btFrom = Ui.bigButton(a, Str.t("v314.pt.from") + ": " + Str.t("v314.pt.select"), Ui.GREY);
        final Button btTo = Ui.bigButton(a, Str.t("v314.pt.to") + ": " + Str.t("v314.pt.select"), Ui.GREY);
        btFrom.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PartyPick.pick(a, Str.t("v314.pt.from"), new PartyPick.Cb() {
                public void onPick(String kind, long id, String name) {
                    fromKind[0] = kind; fromId[0] = id; btFrom.setText(Str.t("v314.pt.from") + ": " + PartyPick.name(db, kind, id));
                }});
        }});
        btTo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PartyPick.pick(a, Str.t("v314.pt.to"), new PartyPick.Cb() {
                public void onPick(String kind, long id, String name) {
                    toKind[0] = kind; toId[0] = id; btTo.setText(Str.t("v314.pt.to") + ": " + PartyPick.name(db, kind, id));
                }});
        }});
        // Only the from side can be prefilled, and only when the id is positive and the kind
        // non-empty.
        if (prefillId > 0 && !prefillKind.isEmpty()) {
            fromKind[0] = prefillKind; fromId[0] = prefillId;
            btFrom.setText(Str.t("v314.pt.from") + ": " + PartyPick.name(db, prefillKind, prefillId));
        }
        page.addView(btFrom);
        page.addView(btTo);

        final EditText etAmt = Ui.input(a, Str.t("document.amount"), true);
        final Ui.DateField dt = new Ui.DateField(a, SkyDb.today());
        final EditText etNote = Ui.input(a, Str.t("ui.note.optional"), false);
        page.addView(Ui.label(a, Str.t("document.amount"))); page.addView(etAmt);
        page.addView(Ui.label(a, Str.t("ui.date.2"))); page.addView(dt.view);
        page.addView(Ui.label(a, Str.t("ui.note"))); page.addView(etNote);

        LinearLayout bar = Ui.bottomBar(a);
        final Button cancel = Ui.barButton(a, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); }});
        bar.addView(cancel, Ui.barBtnLp(a));
        final Button save = Ui.barButton(a, Str.t("ui.save"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                if (fromId[0] == 0 || toId[0] == 0) { Ui.toast(a, Str.t("v314.pt.err.parties")); return; }
                // The same party means both kind and id match; equal ids under different kinds
                // count as different parties.
                if (fromKind[0].equals(toKind[0]) && fromId[0] == toId[0]) {
                    Ui.toast(a, Str.t("v314.pt.err.same")); return;
                }
                // Unparseable text falls back to 0.0, which the next check refuses along with
                // negative amounts.
                final double amt = Ui.parse(etAmt.getText().toString(), 0.0);
                if (amt <= 0) { Ui.toast(a, Str.t("v314.pt.err.amount")); return; }
                db.runInTxn(new Runnable() { public void run() {
                    // If this key was already recorded, the insert is skipped; the toast and back
                    // navigation below still run, so a repeated save looks like a success.
                    if (db.idemLookup(clientOpId) != null) return;
                    ContentValues cv = new ContentValues();
                    cv.put("fromKind", fromKind[0]); cv.put("fromId", fromId[0]);
                    cv.put("toKind", toKind[0]); cv.put("toId", toId[0]);
                    cv.put("amountPkr", amt); cv.put("transferDate", dt.getIso());
                    cv.put("note", etNote.getText().toString().trim());
                    cv.put("createdAt", SkyDb.nowIso());
                    long newId = db.insert("partyTransfers", cv);
                    // Recorded in the same transaction as the insert, tying the key to the new row
                    // id.
                    db.idemRecord(clientOpId, newId);
                }});
                Ui.toast(a, Str.t("v314.pt.saved"));
                a.back();
            }});
        }});
        bar.addView(save, Ui.barBtnLp(a));
        return Ui.withBar(a, page, bar);
    }
}
