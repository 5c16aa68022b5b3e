/*
 * Stores several addresses for each customer or supplier in one partyAddresses table, told apart
 * by a kind string and the party id. Rows flagged isDefault=1 mark the default address. After each
 * change made here, mirrorDefault copies that default's text, or an empty string, into the party's
 * own shipAddress column. paint draws the list as cards whose set-default, edit and delete actions
 * write to the database and then call the caller's repaint runnable. editDialog handles both
 * adding and editing, while syncDefaultFromShip goes the other way and pushes an edited ship
 * address into the default row.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/** Party addresses: multiple addresses per party; the default address is
 *  mirrored into customers/suppliers.shipAddress. */
class PartyAddressesUi {

    /**
     * Every query here filters on this string, so customer and supplier addresses with the same
     * numeric party id never mix.
     */
    static String kind(boolean isCustomer) { return isCustomer ? "customer" : "supplier"; }

    /** Mirror the default address (or empty) into customers/suppliers.shipAddress. */
    static void mirrorDefault(final SkyDb db, final boolean isCustomer, final long partyId) {
        // If several rows were flagged default, ORDER BY id LIMIT 1 takes the oldest; if none is,
        // def is null and the party's shipAddress is cleared to "".
        SkyDb.Row def = db.one("SELECT * FROM partyAddresses WHERE partyKind=? AND partyId=? AND isDefault=1 ORDER BY id LIMIT 1",
                kind(isCustomer), String.valueOf(partyId));
        String ship = def == null ? "" : def.s("address");
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("shipAddress", ship);
        // partyId is used as the row id in the customers or suppliers table chosen by isCustomer.
        db.update(isCustomer ? "customers" : "suppliers", cv, partyId);
    }

    /** Single-ship save hook: create/update the default address. */
    static void syncDefaultFromShip(final SkyDb db, final boolean isCustomer, final long partyId, final String ship) {
        // Any exception is swallowed, so a failure here never interrupts the caller's save of the
        // party itself.
        try {
            SkyDb.Row def = db.one("SELECT * FROM partyAddresses WHERE partyKind=? AND partyId=? AND isDefault=1 ORDER BY id LIMIT 1",
                    kind(isCustomer), String.valueOf(partyId));
            // An existing default is overwritten even when ship is empty, but an empty ship with
            // no default inserts nothing, so clearing the field never creates a blank address row.
            if (def != null) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("address", ship);
                db.update("partyAddresses", cv, def.id);
            } else if (!ship.isEmpty()) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("partyKind", kind(isCustomer));
                cv.put("partyId", partyId);
                cv.put("label", "");
                cv.put("address", ship);
                cv.put("isDefault", 1);
                cv.put("createdAt", SkyDb.nowIso());
                db.insert("partyAddresses", cv);
            }
        } catch (Exception ignored) {}
    }

    /** Paint the list of party addresses into a container. */
    static void paint(final MainActivity activity, final SkyDb db,
                      final boolean isCustomer, final long partyId,
                      LinearLayout container, final Runnable repaint) {
        container.removeAllViews();
        // The default sorts first (isDefault 1 before 0), then the rest follow in id order, i.e.
        // insertion order.
        List<SkyDb.Row> addrs = db.query("SELECT * FROM partyAddresses WHERE partyKind=? AND partyId=? ORDER BY isDefault DESC, id",
                kind(isCustomer), String.valueOf(partyId));
        // With no rows a placeholder is shown and no cards are built.
        if (addrs.isEmpty()) {
            container.addView(Ui.small(activity, Str.t("v3111.no.addresses")));
            return;
        }
        for (final SkyDb.Row a : addrs) {
            LinearLayout r = Ui.compactCard(activity);
            // Example: an unlabelled default row gets the generic addresses heading followed by "
            // ✓ " and the default marker; a labelled non-default row shows just its label.
            String head = (a.s("label").isEmpty() ? Str.t("v3111.addresses") : a.s("label"))
                    + (a.l("isDefault") == 1 ? " \u2713 " + Str.t("v3111.default.addr") : "");
            r.addView(Ui.text(activity, head, 15, Ui.INK, true));
            r.addView(Ui.small(activity, a.s("address")));
            LinearLayout crow = Ui.row(activity);
            // Only non-default rows get the set-default button, since the default one already
            // holds the flag.
            if (a.l("isDefault") != 1) {
                Button setDef = Ui.smallButton(activity, Str.t("v3111.set.default"), Ui.BLUE);
                setDef.setLayoutParams(Ui.rowBtnLp(activity));
                setDef.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Ui.safe(activity, new Runnable() { public void run() {
                            // All of the party's flags are cleared before this row is set; in the
                            // reverse order the bulk reset would also wipe the new default and
                            // leave none.
                            db.getWritableDatabase().execSQL(
                                    "UPDATE partyAddresses SET isDefault=0 WHERE partyKind=? AND partyId=?",
                                    new Object[]{kind(isCustomer), partyId});
                            android.content.ContentValues cv = new android.content.ContentValues();
                            cv.put("isDefault", 1);
                            db.update("partyAddresses", cv, a.id);
                            // Mirroring runs after the flag change so shipAddress reflects the
                            // newly chosen row.
                            mirrorDefault(db, isCustomer, partyId);
                            repaint.run();
                        }});
                    }
                });
                crow.addView(setDef);
            }
            Button edit = Ui.smallButton(activity, Str.t("ui.edit"), Ui.GREY);
            edit.setLayoutParams(Ui.rowBtnLp(activity));
            edit.setOnClickListener(new android.view.View.OnClickListener() {
                // Passing the row id makes editDialog load and update this row rather than insert
                // a new one.
                public void onClick(android.view.View v) { editDialog(activity, db, isCustomer, partyId, a.id, repaint); }
            });
            crow.addView(edit);
            Button del = Ui.smallButton(activity, Str.t("ui.delete"), Ui.RED);
            del.setLayoutParams(Ui.rowBtnLp(activity));
            del.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    Ui.confirm(activity, Str.t("v3111.addresses"), a.s("address"),
                            new Ui.ConfirmCb() { public void onYes() {
                                // The row is deleted first; the following lookup then tells
                                // whether the removed row was the default.
                                db.deleteWhere("partyAddresses", "id=?", String.valueOf(a.id));
                                // promote another to default if we deleted the default
                                SkyDb.Row stillDef = db.one("SELECT * FROM partyAddresses WHERE partyKind=? AND partyId=? AND isDefault=1 ORDER BY id LIMIT 1",
                                        kind(isCustomer), String.valueOf(partyId));
                                // When no default remains, the oldest remaining address is
                                // promoted; if the list is now empty nothing is promoted and
                                // mirrorDefault writes "" into shipAddress.
                                if (stillDef == null) {
                                    SkyDb.Row first = db.one("SELECT * FROM partyAddresses WHERE partyKind=? AND partyId=? ORDER BY id LIMIT 1",
                                            kind(isCustomer), String.valueOf(partyId));
                                    if (first != null) {
                                        android.content.ContentValues cv = new android.content.ContentValues();
                                        cv.put("isDefault", 1);
                                        db.update("partyAddresses", cv, first.id);
                                    }
                                }
                                mirrorDefault(db, isCustomer, partyId);
                                repaint.run();
                            }});
                }
            });
            crow.addView(del);
            r.addView(crow);
            container.addView(r);
        }
    }

    /** Add/edit a party address dialog. addrId <= 0 to add. */
    static void editDialog(final MainActivity activity, final SkyDb db,
                           final boolean isCustomer, final long partyId, final long addrId,
                           final Runnable repaint) {
        // An addrId of 0 or less skips the lookup, so both fields start empty and saving inserts a
        // new row.
        SkyDb.Row a = addrId > 0 ? db.one("SELECT * FROM partyAddresses WHERE id=?", String.valueOf(addrId)) : null;
        LinearLayout body = Ui.col(activity);
        body.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
        final EditText labelEt = Ui.input(activity, Str.t("v3111.address.label"), false);
        if (a != null) labelEt.setText(a.s("label"));
        final EditText addrEt = Ui.input(activity, Str.t("v3111.address.text"), false);
        if (a != null) addrEt.setText(a.s("address"));
        body.addView(Ui.label(activity, Str.t("v3111.address.label"))); body.addView(labelEt);
        body.addView(Ui.label(activity, Str.t("v3111.address.text"))); body.addView(addrEt);
        new AlertDialog.Builder(activity)
            .setTitle(Str.t("v3111.addresses"))
            .setView(body)
            .setPositiveButton(Str.t("ui.ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Ui.safe(activity, new Runnable() { public void run() {
                        String text = addrEt.getText().toString().trim();
                        // A blank or whitespace-only address is refused with a toast and nothing
                        // is written; the label alone may be empty.
                        if (text.isEmpty()) { Ui.toast(activity, Str.t("v3111.address.text")); return; }
                        android.content.ContentValues cv = new android.content.ContentValues();
                        cv.put("label", labelEt.getText().toString().trim());
                        cv.put("address", text);
                        if (addrId > 0) {
                            db.update("partyAddresses", cv, addrId);
                        } else {
                            // first address becomes default
                            long count = (long) db.sum("SELECT COUNT(*) FROM partyAddresses WHERE partyKind=? AND partyId=?",
                                    kind(isCustomer), String.valueOf(partyId));
                            // count is taken before the insert, so a party's first address gets
                            // isDefault 1 and, say, a third one gets 0; set-default is needed to
                            // change it.
                            cv.put("partyKind", kind(isCustomer));
                            cv.put("partyId", partyId);
                            cv.put("isDefault", count == 0 ? 1 : 0);
                            cv.put("createdAt", SkyDb.nowIso());
                            db.insert("partyAddresses", cv);
                        }
                        // Mirroring also runs after an edit, because changing the default row's
                        // text must update the party's shipAddress.
                        mirrorDefault(db, isCustomer, partyId);
                        repaint.run();
                    }});
                }
            })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
