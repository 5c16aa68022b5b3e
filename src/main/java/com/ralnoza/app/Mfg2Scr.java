/*
 * Builds the manufacturing home screen and holds helpers that other manufacturing screens share:
 * quantity and money formatting, a single-choice picker dialog, and the mapping between role keys
 * and their labels. create calls Mfg2Migrate.ensure, then checks permission 27, shows two summary
 * counts, and adds navigation buttons according to the module on/off flag and permissions 30, 33
 * and 35. Each button pushes a MainActivity.SF factory, so the target screen's view is built only
 * when the push asks the factory for it.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

/** Manufacturing module home. */
public class Mfg2Scr {

    /**
     * Same order as roleLabels(), so an index picked from the labels is also the index of its key
     * here.
     */
    public static final String[] ROLE_KEYS = { "raw", "finished", "semi" };

    /**
     * Formats a quantity with the configured decimal places, then trims a zero fraction; with
     * precision 2, 3.5 gives "3.50" then "3.5", and 4 gives "4.00", "4." and then "4".
     */
    public static String qty(SkyDb db, double v) {
        int p = Mfg2.precision(db);
        // Locale.US fixes the decimal separator as a dot, which the trimming below searches for.
        String s = String.format(Locale.US, "%." + p + "f", v);
        // Trailing zeros are stripped only when a dot is present, so with precision 0 a value like
        // 100 stays "100".
        if (s.contains(".")) while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String money(double v) { return Ui.CUR + " " + Ui.money(v); }

    public interface PickCb { void onPick(int which); }

    /**
     * The int passed to the callback is the index of the tapped entry in options; the callback
     * runs inside Ui.safe.
     */
    public static void pickOne(final MainActivity a, String title, String[] options, final PickCb cb) {
        new android.app.AlertDialog.Builder(a).setTitle(title)
            .setItems(options, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, final int w) {
                    Ui.safe(a, new Runnable() { public void run() { cb.onPick(w); } });
                }
            }).show();
    }

    /**
     * Any key other than "raw" or "semi", including null, gets the finished label.
     */
    public static String roleLabel(String key) {
        if ("raw".equals(key))  return Str.t("mfg2.role.raw");
        if ("semi".equals(key)) return Str.t("mfg2.role.semi");
        return Str.t("mfg2.role.finished");
    }

    public static String[] roleLabels() {
        return new String[] { Str.t("mfg2.role.raw"), Str.t("mfg2.role.finished"), Str.t("mfg2.role.semi") };
    }

    public static View create(final MainActivity a) {
        a.setHelpKey("mfg2");
        final SkyDb db = a.db;
        // Runs before the count queries below, which read the mfg2Productions and mfg2JobWorks
        // tables.
        Mfg2Migrate.ensure(db);
        LinearLayout lay = Ui.page(a);
        lay.addView(Ui.pageTitle(a, Str.t("mfg2.title")));
        lay.addView(Ui.small(a, Str.t("mfg2.subtitle")));

        // Without permission 27 the page returns early with only the title, subtitle and a
        // no-access message.
        if (!Roles.can(a, 27)) {
            lay.addView(Ui.label(a, Str.t("mfg2.no.access")));
            return Ui.scroll(a, lay);
        }
        // When the module is off, the summary still shows and the settings button still depends
        // only on permission 35, so the module can be switched back on from here.
        boolean on = Mfg2.moduleOn(db);
        if (!on) lay.addView(Ui.label(a, Str.t("mfg2.module.off")));

        // summary
        long posted = (long) db.sum("SELECT COUNT(*) FROM mfg2Productions WHERE kind='production' AND status='posted'");
        // Job works in any of these four statuses are counted as in progress; closed or other
        // statuses are left out.
        long openJobs = (long) db.sum("SELECT COUNT(*) FROM mfg2JobWorks WHERE status IN ('open','partial','pending_close','disputed')");
        LinearLayout sc = Ui.card(a);
        sc.addView(Ui.small(a, Str.t("mfg2.productions") + ": " + posted
                + "   •   " + Str.t("mfg2.jobwork") + " (جاری): " + openJobs));
        lay.addView(sc);

        if (on && Roles.can(a, 30)) {
            Button np = Ui.bigButton(a, Str.t("mfg2.new.production"), Ui.GREEN);
            np.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity act) {
                    return Mfg2ProductionScr.create(act, 0L); }}, Str.t("mfg2.new.production"));
            }});
            lay.addView(np);
        }
        if (on) {
            Button pl = Ui.bigButton(a, Str.t("mfg2.productions"), Ui.BLUE);
            pl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity act) {
                    return Mfg2ProductionScr.list(act); }}, Str.t("mfg2.productions"));
            }});
            lay.addView(pl);

            Button bm = Ui.bigButton(a, Str.t("mfg2.boms"), Ui.BLUE);
            bm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity act) {
                    return Mfg2BomScr.create(act, 0L); }}, Str.t("mfg2.boms"));
            }});
            lay.addView(bm);
        }

        if (on && Roles.can(a, 33)) {
            Button jw = Ui.bigButton(a, Str.t("mfg2.jobwork"), Ui.BLUE);
            jw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity act) {
                    return Mfg2JobScr.list(act); }}, Str.t("mfg2.jobwork"));
            }});
            lay.addView(jw);
        }
        // Not tied to the module flag, unlike the buttons above.
        if (Roles.can(a, 35)) {
            Button st = Ui.bigButton(a, Str.t("mfg2.settings"), Ui.GREY);
            st.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity act) {
                    return Mfg2SettingsScr.create(act); }}, Str.t("mfg2.settings"));
            }});
            lay.addView(st);
        }
        return Ui.scroll(a, lay);
    }
}
