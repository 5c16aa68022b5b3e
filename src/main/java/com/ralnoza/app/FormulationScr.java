/*
 * Lists a product's recipe versions newest first, marking the highest-numbered one current, and
 * costs each version per unit from its lines. Each line's quantity is converted to kilograms and
 * multiplied by the material's per-kg rate; lines with an unknown rate add nothing to the total.
 * Each version card also carries a share bar. A button opens the new-version form unless the
 * manufacturing cutover has made legacy recipes read-only.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class FormulationScr {

    /** Latest recipe version for a product — returns null if none. */
    public static SkyDb.Row currentVersion(SkyDb db, long productId) {
        // Current means highest versionNo, not latest effective date.
        return db.one("SELECT * FROM formulationVersions WHERE productId=? ORDER BY versionNo DESC LIMIT 1",
                String.valueOf(productId));
    }

    public static View create(final MainActivity a, final long productId) {
        a.setHelpKey("formulation");
        SkyDb db = a.db;
        LinearLayout root = Ui.page(a);
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        /* Without write access the whole screen is restricted. */
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("ui.recipe.version"));
        root.addView(Ui.pageTitle(a, Str.t("ui.recipe.formulation.2") + (prod != null ? prod.s("nameUr") : "")));
        root.addView(Ui.small(a, Str.t("ui.each.version.is.saved.separately")));

        List<SkyDb.Row> versions = db.query("SELECT * FROM formulationVersions WHERE productId=? ORDER BY versionNo DESC",
                String.valueOf(productId));
        if (versions.isEmpty()) root.addView(Ui.label(a, Str.t("ui.no.recipe.recorded.for.this")));
        for (final SkyDb.Row v : versions) {
            // The list is sorted by versionNo descending, so its first row is the current version.
            boolean isCurrent = (v.id == versions.get(0).id);
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, Str.t("ui.version") + (long) v.d("versionNo") + (isCurrent ? Str.t("ui.current.3") : "") +
                    Str.t("ui.effective.from") + Ui.fmtDate(v.s("effectiveFrom")), 16, Ui.INK, true));
            double cost = 0;
            for (SkyDb.Row line : db.query("SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                    String.valueOf(v.id))) {
                // A negative rate means the material's rate is unknown.
                double rateKg = Journal.materialRatePerKg(db, line.l("materialId"), null);
                boolean gram = "گرام".equals(line.s("unit"));
                // Gram quantities become kilograms: 250 gram is 0.25 kg, which at 400 per kg costs
                // 100.
                double kg = gram ? line.d("qtyPerUnit") / 1000.0 : line.d("qtyPerUnit");
                double lc = rateKg >= 0 ? kg * rateKg : 0;
                cost += lc;
                card.addView(Ui.small(a, "• " + line.s("materialName") + ": " + Ui.num(line.d("qtyPerUnit")) + " " + line.s("unit") + Str.t("ui.per.unit") +
                        (line.s("grade").isEmpty() ? "" : Str.t("ui.grade") + line.s("grade")) +
                        (rateKg >= 0 ? Str.t("ui.cost.2") + Ui.CUR + " " + Ui.money(lc) : Str.t("ui.rate.unknown"))));
            }
            // The total covers only lines whose rate is known.
            card.addView(Ui.label(a, Str.t("ui.material.cost.per.unit") + Ui.CUR + " " + Ui.money(cost)));
            /* Share bar for this version's document. */
            final long versionIdFinal = v.id;
            // The document is built only when the bar asks for it, using the captured version id.
            card.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() { return Docs.formulationDoc(a, versionIdFinal); } },
                    new Runnable() { public void run() { DocRender.shareText(a, Str.t("document.production"), Docs.formulationText(a, versionIdFinal)); } }));
            if (!v.s("note").isEmpty()) card.addView(Ui.small(a, Str.t("ui.note.2") + v.s("note")));
            root.addView(card);
        }

        /* After the manufacturing cutover no new versions can be created;
         * existing versions are still listed. */
        if (!Mfg2Cutover.legacyReadOnly(db)) {
            Button addNew = Ui.bigButton(a, Str.t("ui.create.new.version"), Ui.GREEN);
            addNew.setOnClickListener(new View.OnClickListener() {
                // The form is pushed as a parkable screen that is rebuilt for the same product.
                public void onClick(View v) { a.pushParkable(new MainActivity.SF() { public View create(MainActivity activity) { return FormulationFormScr.create(activity, productId); } }, null); }
            });
            root.addView(addNew);
        } else root.addView(Ui.small(a, Str.t("mfg2.cutover.notice")));
        AccountingScr.back(a, root);
        return Ui.scroll(a, root);
    }
}
