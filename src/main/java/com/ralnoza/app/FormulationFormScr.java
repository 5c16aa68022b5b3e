/*
 * Builds the form that records a new recipe version for one product, with an effective date,
 * optional note, and per-material quantity, unit and grade. Quantities are pre-filled from the
 * latest version's lines, or from the product's bill of materials when no version exists yet. Each
 * active raw material gets one card, whether or not it was pre-filled. Saving inserts the version
 * row first, then one line per material with a positive quantity under that version's id, then
 * writes an audit entry.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FormulationFormScr {
    /**
     * One editable row per raw material; unit holds the chosen unit string, which the unit
     * button's dialog overwrites.
     */
    static class Line { long materialId; String name, usageUnit, unit; EditText qtyEt, gradeEt; Button unitBtn; }

    public static View create(final MainActivity a, final long productId) {
        a.setHelpKey("formulation");
        final SkyDb db = a.db;
        /* After the manufacturing cutover, legacy recipes are read-only. */
        if (Mfg2Cutover.legacyReadOnly(db)) return Mfg2Cutover.noticeView(a);
        LinearLayout root = Ui.page(a);
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        root.addView(Ui.pageTitle(a, Str.t("ui.new.recipe.version") + (prod != null ? prod.s("nameUr") : "")));

        SkyDb.Row prev = FormulationScr.currentVersion(db, productId);
        // Version numbers follow the highest existing one: if the current version is 3, the new
        // one is 4; with none it is 1.
        int nextNo = prev == null ? 1 : (int) prev.d("versionNo") + 1;
        root.addView(Ui.small(a, Str.t("ui.this.will.become.version.no") + nextNo + Str.t("ui.the.previous.version.will.stay")));

        final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());
        root.addView(Ui.label(a, Str.t("ui.effective.date"))); root.addView(dateF.view);
        final EditText noteEt = Ui.input(a, Str.t("ui.note.optional"), false);
        root.addView(Ui.label(a, Str.t("ui.note"))); root.addView(noteEt);

        /* pre-fill from previous version OR current BOM */
        final Map<Long, double[]> prefill = new HashMap<Long, double[]>(); // mat -> {qty, unitKg0gram1}
        final Map<Long, String> grades = new HashMap<Long, String>();
        if (prev != null) {
            for (SkyDb.Row pl : db.query("SELECT * FROM formulationVersionLines WHERE versionId=?", String.valueOf(prev.id))) {
                prefill.put(pl.l("materialId"), new double[]{pl.d("qtyPerUnit"),
                        "گرام".equals(pl.s("unit")) ? 1 : 0});
                grades.put(pl.l("materialId"), pl.s("grade"));
            }
        } else {
            for (SkyDb.Row b : db.bomMaterials(productId)) {
                // Only material references with a non-zero id can be pre-filled; other BOM entries
                // are skipped.
                if (!"mat".equals(b.s("refKind")) || b.l("refId") == 0) continue;
                double kg = Units.toKg(b.d("qty"), b.s("qtyUnit"));
                SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(b.l("refId")));
                if (m == null) continue;
                boolean gram = "گرام".equals(m.s("usageUnit"));
                // The BOM quantity is held in kg and scaled to the material's usage unit: 0.25 kg
                // of a gram-measured material pre-fills as 250 gram.
                prefill.put(b.l("refId"), new double[]{ gram ? kg * 1000 : kg, gram ? 1 : 0 });
            }
        }

        final List<Line> lines = new ArrayList<Line>();
        // Materials that are pre-filled but no longer active get no card, so they drop out of the
        // new version.
        for (final SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
            final Line ln = new Line(); ln.materialId = m.id; ln.name = m.s("name"); ln.usageUnit = m.s("usageUnit");
            double[] pf = prefill.get(m.id);
            // A pre-filled unit flag wins; otherwise the material's own usage unit decides between
            // gram and kilo.
            ln.unit = (pf != null ? pf[1] == 1 : "گرام".equals(ln.usageUnit)) ? "گرام" : "کلو";

            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, ln.name, 16, Ui.INK, true));
            LinearLayout qr = Ui.row(a);
            ln.qtyEt = Ui.input(a, Str.t("ui.quantity.per.unit"), true);
            // Zero quantities stay blank so only real amounts appear.
            if (pf != null && pf[0] > 0) ln.qtyEt.setText(Ui.num(pf[0]));
            qr.addView(ln.qtyEt, Ui.lpW(1));
            ln.unitBtn = Ui.smallButton(a, ln.unit, Ui.ORANGE);
            ln.unitBtn.setLayoutParams(Ui.wrapBtnLp(a));
            ln.unitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String[] opts = {"کلو", "گرام"};
                    new AlertDialog.Builder(a).setTitle(Str.t("document.unit"))
                            .setItems(opts, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) { ln.unit = opts[w]; ln.unitBtn.setText(opts[w]); }
                            }).show();
                }
            });
            qr.addView(ln.unitBtn); card.addView(qr);
            ln.gradeEt = Ui.input(a, Str.t("ui.grade.optional.e.g.a"), false);
            if (grades.get(m.id) != null) ln.gradeEt.setText(grades.get(m.id));
            card.addView(ln.gradeEt);
            lines.add(ln); root.addView(card);
        }

        final int theNo = nextNo;
        final SkyDb dbF = db;
        Button save = Ui.bigButton(a, Str.t("ui.save.version") + theNo + Str.t("ui.save"), Ui.CTA);
        save.setOnClickListener(new View.OnClickListener() {
            // The tap is ignored when SaveGuard.begin refuses it; the work then runs through
            // Ui.safe.
            public void onClick(final View v) { if (!SaveGuard.begin(v)) return; Ui.safe(a, new Runnable() { public void run() {
                // The labelled block lets the empty-form case exit before anything is written.
                any:
                {
                    boolean any = false;
                    // Ui.parse falls back to 0, so blank or unparsable text counts as no quantity.
                    for (Line ln : lines) if (Ui.parse(ln.qtyEt.getText().toString(), 0) > 0) { any = true; break; }
                    if (!any) { Ui.toast(a, Str.t("toast.write.the.quantity.of.at")); break any; }
                    ContentValues vv = new ContentValues();
                    vv.put("productId", productId); vv.put("versionNo", theNo);
                    vv.put("effectiveFrom", dateF.getIso()); vv.put("note", noteEt.getText().toString().trim());
                    vv.put("createdAt", SkyDb.nowIso());
                    // insertOrThrow makes a failed version insert throw before any line is
                    // written; the returned row id links the lines.
                    long vid = dbF.getWritableDatabase().insertOrThrow("formulationVersions", null, vv);
                    for (Line ln : lines) {
                        double q = Ui.parse(ln.qtyEt.getText().toString(), 0);
                        // Lines with zero, negative or unparsable quantities are left out of the
                        // version.
                        if (q <= 0) continue;
                        ContentValues lv = new ContentValues();
                        lv.put("versionId", vid); lv.put("materialId", ln.materialId); lv.put("materialName", ln.name);
                        lv.put("qtyPerUnit", q); lv.put("unit", ln.unit); lv.put("grade", ln.gradeEt.getText().toString().trim());
                        dbF.getWritableDatabase().insert("formulationVersionLines", null, lv);
                    }
                    SkyDb.audit(dbF.getWritableDatabase(), "ترکیب", "نئی صورت", vid, "پروڈکٹ نمبر " + productId + " کی ترکیب صورت " + theNo + " بنائی گئی", "دستی");
                    Ui.toast(a, Str.t("toast.recipe.version") + theNo + Str.t("toast.saved"));
                    a.back();
                }
            }
 }); }
        });
        root.addView(save);
        AccountingScr.back(a, root);
        return Ui.scroll(a, root);
    }
}
