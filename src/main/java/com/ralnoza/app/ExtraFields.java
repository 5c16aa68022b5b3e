/*
 * Lets users define extra fields per scope and stores their values per record. Definitions live in
 * fieldDefs and values in fieldValues, keyed by scope, refKind, refId and defId. captureBox builds
 * an edit card and a Holder that keeps one widget per definition; Holder.save writes those widgets
 * back once the record has a positive id. pairs, shareLines and renderInto read values back for
 * display and sharing, while defDialog and defSection let users add, rename and deactivate
 * definitions.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExtraFields {

    /**
     * Only active definitions are returned, ordered by sortOrder with ties broken by id.
     */
    public static List<SkyDb.Row> defs(SkyDb db, String scope) {
        return db.query("SELECT * FROM fieldDefs WHERE scope=? AND isActive=1 ORDER BY sortOrder, id", scope);
    }

    public static void saveValue(SkyDb db, String scope, String refKind, long refId, long defId, String value) {
        // Deleting before inserting keeps at most one row per scope, refKind, refId and defId for
        // writes that go through here.
        db.deleteWhere("fieldValues", "scope=? AND refKind=? AND refId=? AND defId=?", scope, refKind, String.valueOf(refId), String.valueOf(defId));
        // A null, blank or whitespace-only value only clears the field, so empty values are never
        // stored; other values are trimmed, so "  abc " is stored as "abc".
        if (value == null || value.trim().isEmpty()) return;
        ContentValues cv = new ContentValues();
        cv.put("scope", scope);
        cv.put("refKind", refKind);
        cv.put("refId", refId);
        cv.put("defId", defId);
        cv.put("fvalue", value.trim());
        db.insert("fieldValues", cv);
    }

    public static String value(SkyDb db, String scope, String refKind, long refId, long defId) {
        SkyDb.Row r = db.one("SELECT fvalue FROM fieldValues WHERE scope=? AND refKind=? AND refId=? AND defId=?", scope, refKind, String.valueOf(refId), String.valueOf(defId));
        // A missing row yields "", which callers treat the same as an empty field.
        return r == null ? "" : r.s("fvalue");
    }

    public static List<String[]> pairs(SkyDb db, String scope, String refKind, long refId) {
        List<String[]> out = new ArrayList<>();
        // The join with isActive=1 hides values whose definition has been deactivated, but their
        // rows stay in fieldValues.
        for (SkyDb.Row r : db.query("SELECT d.label AS lbl, v.fvalue AS val, d.isDate AS isd FROM fieldValues v JOIN fieldDefs d ON d.id=v.defId WHERE v.scope=? AND v.refKind=? AND v.refId=? AND d.isActive=1 ORDER BY d.sortOrder, d.id", scope, refKind, String.valueOf(refId))) {
            String v = r.s("val");
            // Values of date definitions are passed through Ui.fmtDate for display; other values
            // are returned as stored.
            if (r.l("isd") == 1) v = Ui.fmtDate(v);
            out.add(new String[]{r.s("lbl"), v});
        }
        return out;
    }

    public static List<String> shareLines(SkyDb db, String scope, String refKind, long refId) {
        List<String> out = new ArrayList<>();
        // Each pair becomes one "label: value" line, in definition order.
        for (String[] p : pairs(db, scope, refKind, refId)) out.add(p[0] + ": " + p[1]);
        return out;
    }

    /**
     * Parallel lists indexed by definition position: for each index, texts holds the widget when
     * isDate is false and dates holds it when isDate is true, and the other list holds null. With
     * no definitions, view stays null and any stays false.
     */
    public static class Holder {
        public String scope; public String refKind;
        public final List<Long> defIds = new ArrayList<>();
        public final List<EditText> texts = new ArrayList<>();
        public final List<Ui.DateField> dates = new ArrayList<>();
        public final List<Boolean> isDate = new ArrayList<>();
        public View view;
        public boolean any = false;

        public void save(SkyDb db, long refId) {
            // Nothing is written for a record without a positive id, so values entered for a new
            // record are kept only if save is called again with its real id.
            if (refId <= 0) return;
            for (int i = 0; i < defIds.size(); i++) {
                // Date fields save their ISO value and text fields save their raw text; trimming
                // and blank handling happen in saveValue.
                String v = isDate.get(i) ? dates.get(i).getIso() : texts.get(i).getText().toString();
                ExtraFields.saveValue(db, scope, refKind, refId, defIds.get(i), v);
            }
        }
    }

    public static Holder captureBox(final MainActivity act, String scope, String refKind, long refId) {
        Holder h = new Holder(); h.scope = scope; h.refKind = refKind;
        List<SkyDb.Row> defs = defs(act.db, scope);
        // With no active definitions the caller gets a Holder with a null view and any=false and
        // can skip the card.
        if (defs.isEmpty()) { h.view = null; return h; }
        LinearLayout box = Ui.compactCard(act);
        box.addView(Ui.text(act, Str.t("v3121.fields.title"), 16, Ui.BLUE, true));
        for (SkyDb.Row d : defs) {
            boolean isd = d.l("isDate") == 1;
            h.defIds.add(d.id); h.isDate.add(isd);
            box.addView(Ui.label(act, d.s("label")));
            // Stored values are not looked up for a record without a positive id, except in the
            // "firm" scope, which always reads with the given refId.
            String cur = (refId <= 0 && !"firm".equals(scope)) ? "" : value(act.db, scope, refKind, refId, d.id);
            if (isd) {
                // An empty date field is prefilled with today, so saving it stores today's date
                // rather than clearing the field.
                String iso = cur.isEmpty() ? SkyDb.today() : cur;
                Ui.DateField df = new Ui.DateField(act, iso);
                // The null entry in the other list keeps every list aligned with defIds.
                h.dates.add(df); h.texts.add(null);
                box.addView(df.view);
            } else {
                EditText et = Ui.input(act, d.s("label"), false);
                if (!cur.isEmpty()) et.setText(cur);
                h.texts.add(et); h.dates.add(null);
                box.addView(et);
            }
        }
        h.view = box; h.any = true;
        return h;
    }

    public static void renderInto(MainActivity act, LinearLayout container, String scope, String refKind, long refId) {
        List<String> lines = shareLines(act.db, scope, refKind, refId);
        // No card is added when the record has no values for active definitions.
        if (lines.isEmpty()) return;
        LinearLayout box = Ui.compactCard(act);
        box.addView(Ui.text(act, Str.t("v3121.fields.title"), 16, Ui.BLUE, true));
        for (String line : lines) box.addView(Ui.label(act, line));
        container.addView(box);
    }

    static void defDialog(final MainActivity act, final String scope, long defId, final Runnable after) {
        final SkyDb db = act.db;
        // A positive defId loads the existing definition to prefill the dialog; 0 opens it empty
        // for a new definition.
        SkyDb.Row ex = defId > 0 ? db.one("SELECT * FROM fieldDefs WHERE id=?", String.valueOf(defId)) : null;
        LinearLayout box = Ui.col(act);
        final EditText name = Ui.input(act, Str.t("v3121.fields.name"), false);
        if (ex != null) name.setText(ex.s("label"));
        box.addView(name);
        final CheckBox cb = new CheckBox(act);
        cb.setText(Str.t("ui.date.field")); cb.setTextSize(15);
        if (ex != null) cb.setChecked(ex.l("isDate") == 1);
        box.addView(cb);
        new AlertDialog.Builder(act)
            .setTitle(Str.t("v3121.fields.title")).setView(box)
            .setPositiveButton(Str.t("ui.save.4"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Ui.safe(act, new Runnable() { public void run() {
                    String s = name.getText().toString().trim();
                    // The positive button closes an AlertDialog by default, so an empty name shows
                    // the toast and the dialog closes without saving.
                    if (s.isEmpty()) { Ui.toast(act, Str.t("toast.a.name.is.required.2")); return; }
                    ContentValues cv = new ContentValues();
                    cv.put("scope", scope); cv.put("label", s);
                    cv.put("isDate", cb.isChecked() ? 1 : 0); cv.put("isActive", 1);
                    // An edit rewrites label and isDate and sets isActive back to 1; a new
                    // definition gets sortOrder 0, so new ones sort among themselves by id.
                    if (defId > 0) db.update("fieldDefs", cv, defId);
                    else { cv.put("sortOrder", 0); cv.put("createdAt", SkyDb.nowIso()); db.insert("fieldDefs", cv); }
                    if (after != null) after.run();
                } }); } })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    static void defSection(final MainActivity act, LinearLayout content, String titleKey, final String scope, int max) {
        final SkyDb db = act.db;
        content.addView(Ui.sectionBand(act, Str.t(titleKey)));
        List<SkyDb.Row> list = defs(db, scope);
        for (final SkyDb.Row d : list) {
            LinearLayout card = Ui.compactCard(act);
            card.addView(Ui.text(act, d.s("label") + (d.l("isDate") == 1 ? " (" + Str.t("ui.date.field") + ")" : ""), 15, Ui.INK, true));
            card.addView(Ui.entryActions(act,
                new Runnable() { public void run() { defDialog(act, scope, d.id, new Runnable() { public void run() { act.refresh(); } }); } },
                (Roles.mayDelete(act) ? new Runnable() { public void run() {
                        Ui.confirm(act, Str.t("dialog.delete.this.entry"), d.s("label"), new Ui.ConfirmCb() { public void onYes() { Ui.safe(act, new Runnable() { public void run() {
                            // Deleting only clears isActive: the definition drops out of defs and
                            // pairs, but its stored values remain.
                            ContentValues cv = new ContentValues(); cv.put("isActive", 0);
                            db.update("fieldDefs", cv, d.id); act.refresh(); } }); } });
                } } : null)));
            content.addView(card);
        }
        // A max of zero or less means no limit; otherwise the add button is hidden once the active
        // count reaches max, e.g. max 3 with 3 definitions shows no button.
        if (max <= 0 || list.size() < max) {
            Button add = Ui.bigButton(act, Str.t("v3121.fields.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { defDialog(act, scope, 0, new Runnable() { public void run() { act.refresh(); } }); } });
            content.addView(add);
        }
    }
}
