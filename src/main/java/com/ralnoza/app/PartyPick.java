/*
 * Shows one dialog listing active customers and then active suppliers, each ordered by name, and
 * returns the tapped party's kind, id and display label through a callback. A separate helper
 * turns a stored kind and id back into a name for list rows.
 */
package com.ralnoza.app;

/** Unified party picker: one dialog listing customers AND suppliers, each row
 *  tagged "— Customer" / "— Supplier". */
final class PartyPick {
    /**
     * Receives "customer" or "supplier", the row id, and the label text including its kind suffix.
     */
    interface Cb { void onPick(String kind, long partyId, String partyName); }

    static void pick(final MainActivity a, String title, final Cb cb) {
        SkyDb db = a.db;
        // Three parallel lists share one index per row, so the dialog position selects the
        // matching kind, id and label.
        final java.util.List<String> kinds = new java.util.ArrayList<String>();
        final java.util.List<Long> ids = new java.util.ArrayList<Long>();
        final java.util.List<String> names = new java.util.ArrayList<String>();
        for (SkyDb.Row r : db.query("SELECT * FROM customers WHERE isActive=1 ORDER BY name")) {
            kinds.add("customer"); ids.add(r.id); names.add(r.s("name") + " — " + Str.t("ui.customer"));
        }
        for (SkyDb.Row r : db.query("SELECT * FROM suppliers WHERE isActive=1 ORDER BY name")) {
            kinds.add("supplier"); ids.add(r.id); names.add(r.s("name") + " — " + Str.t("ui.supplier"));
        }
        // With no active party of either kind, a toast is shown and no dialog opens.
        if (ids.isEmpty()) { Ui.toast(a, Str.t("v314.pt.err.parties")); return; }
        String[] names1 = names.toArray(new String[0]);
        new android.app.AlertDialog.Builder(a).setTitle(title)
            .setItems(names1, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    cb.onPick(kinds.get(w), ids.get(w), names.get(w));
                }
            }).show();
    }

    /** Name for a (kind, id) reference, for list/summary rows. */
    static String name(SkyDb db, String kind, long id) {
        // Any kind other than "customer" is looked up among suppliers.
        SkyDb.Row r = db.one("customer".equals(kind) ? "SELECT name FROM customers WHERE id=?" : "SELECT name FROM suppliers WHERE id=?", String.valueOf(id));
        // A missing row falls back to "#" and the id, e.g. "#42".
        return r != null ? r.s("name") : "#" + id;
    }
}
