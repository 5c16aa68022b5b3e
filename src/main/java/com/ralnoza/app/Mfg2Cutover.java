package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Cutover from the legacy manufacturing surface to Manufacturing V2.
 *
 * <p>Manufacturing V2 is switched on automatically if the database already
 * contains legacy manufacturing data ({@link #hasLegacyActivity}) and cutover
 * has not happened yet. Once the migration ({@link Mfg2Migrate}) is done, the
 * cutover flag is set and the legacy surface is marked read-only
 * ({@link #legacyReadOnly}); switching V2 off makes it writable again.
 *
 * <p>{@link #noticeView} and {@link #noticeToast} tell the user that the
 * legacy surface is read-only and point to the V2 hub.
 */
public final class Mfg2Cutover {
    private Mfg2Cutover() {}

    private static final String KEY = "mfg2_cutover";
    private static final String RO = "mfg2_legacy_readonly";

    public static boolean isCutOver(SkyDb db) {
        // Only the exact value "1" counts as cut over; a missing setting or a failed read counts
        // as not cut over.
        try { return "1".equals(db.getSetting(KEY, "")); } catch (Exception w) { return false; }
    }

    /** Whether the legacy manufacturing surface is currently read-only. */
    public static boolean legacyReadOnly(SkyDb db) {
        try { return "1".equals(db.getSetting(RO, "")); } catch (Exception w) { return false; }
    }

    /** Does the database already contain any legacy manufacturing data? */
    public static boolean hasLegacyActivity(SkyDb db) {
        try {
            // The checks stop at the first non-empty table. If any query fails, the result is no
            // legacy data, so auto-enable does not fire.
            return db.sum("SELECT COUNT(*) FROM productionBatches") > 0
                || db.sum("SELECT COUNT(*) FROM bomMaterials") > 0
                || db.sum("SELECT COUNT(*) FROM bomCosts") > 0
                || db.sum("SELECT COUNT(*) FROM formulationVersions") > 0
                || db.sum("SELECT COUNT(*) FROM jobWorks") > 0;
        } catch (Exception w) { return false; }
    }

    /**
     * Idempotent. Auto-enables V2 when legacy data exists and cutover has not
     * happened, runs the migration while V2 is on, sets the cutover flag once
     * the migration is done, and updates the legacy read-only flag.
     */
    public static void ensure(MainActivity a) {
        // Any failure is swallowed, so the flags keep whatever values were last written and the
        // caller is never interrupted.
        try {
            SkyDb db = a.db;
            if (db == null) return;
            // 1) auto-enable V2 if it is off, not cut over yet and legacy data exists
            boolean v2 = Parts.on(a, "manufacturing_v2");
            // Auto-enable fires only before cutover. After cutover, a user who switches V2 off
            // keeps it off.
            if (!v2 && !isCutOver(db) && hasLegacyActivity(db)) {
                v2 = true;
                Parts.set(a, "manufacturing_v2", true);
                db.setSetting("mfg2_cutover_auto", "1");
            }
            // The read-only flag below is recomputed on every call. Switching V2 off writes "0"
            // even after cutover.
            if (v2) {
                // 2) make sure the migration has run
                Mfg2Migrate.ensure(db);
                // 3) complete cutover once migration is done
                if (!isCutOver(db) && Mfg2Migrate.done(db)) {
                    db.setSetting(KEY, "1");
                    db.setSetting("mfg2_cutover_at", SkyDb.nowIso());
                    Mfg2.audit(db, "کٹ اوور", 0L,
                        "مینوفیکچرنگ V2 اس فرم کے لیے فعال ہو گیا — پرانا نظام اب صرف مطالعے کے لیے ہے (v3.85.0)");
                }
            }
            // legacy is read-only only when V2 is on AND (cut over or migration
            // done); it reverts if V2 is switched off
            db.setSetting(RO, (v2 && (isCutOver(db) || Mfg2Migrate.done(db))) ? "1" : "0");
        } catch (Exception ignored) {}
    }

    /** Notice shown in place of a legacy manufacturing screen, with a one-tap
     *  button to jump to the V2 hub. */
    public static View noticeView(final MainActivity a) {
        LinearLayout lay = Ui.page(a);
        lay.addView(Ui.pageTitle(a, Str.t("mfg2.title")));
        LinearLayout n = Ui.compactCard(a);
        n.addView(Ui.text(a, Str.t("mfg2.cutover.notice"), 16f, Ui.INK, false));
        lay.addView(n);
        Button go = Ui.bigButton(a, Str.t("mfg2.cutover.openv2"), Ui.BLUE);
        go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The V2 hub is built with the activity handed to the factory, not the captured one.
            a.push(new MainActivity.SF() { @Override public View create(MainActivity b) { return Mfg2Scr.create(b); } }, Str.t("mfg2.title"));
        }});
        lay.addView(go);
        AccountingScr.back(a, lay);
        return Ui.scroll(a, lay);
    }

    /** Toast-style cutover notice. */
    public static void noticeToast(MainActivity a) {
        Ui.toast(a, Str.t("mfg2.cutover.notice"));
    }
}
