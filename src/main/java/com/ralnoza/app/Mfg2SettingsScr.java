/*
 * Settings page for the manufacturing module, shown only with permission 35. Each setting button
 * takes its label from the current stored value. On click it writes the new value through an Mfg2
 * setter along with the user's role, shows a toast and calls a.refresh() so every label is
 * rebuilt. The toggles read the stored value again at click time rather than using the value from
 * when the page was built. The lower section shows the migration status and offers run,
 * exception-list and reset actions.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Manufacturing module settings. */
class Mfg2SettingsScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("mfg2");
        final SkyDb db = a.db;
        LinearLayout lay = Ui.page(a);
        lay.addView(Ui.pageTitle(a, Str.t("mfg2.settings")));
        if (!Roles.can(a, 35)) {
            lay.addView(Ui.label(a, Str.t("mfg2.no.access")));
            return Ui.scroll(a, lay);
        }

        // module on/off
        lay.addView(Ui.label(a, Str.t("mfg2.set.module")));
        Button tgl = Ui.bigButton(a, Str.t(Mfg2.moduleOn(db) ? "mfg2.set.on" : "mfg2.set.off"),
                Ui.BLUE);
        tgl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                // Inverts the value read now, not the one used for the button label.
                Mfg2.setModuleOn(db, a.role, !Mfg2.moduleOn(db));
                Ui.toast(a, Str.t("mfg2.set.saved"));
                a.refresh();
            }});
        }});
        lay.addView(tgl);

        // negative-stock policy; allowing it asks for confirmation
        lay.addView(Ui.label(a, Str.t("mfg2.set.neg")));
        Button neg = Ui.bigButton(a, Str.t(Mfg2.negAllowed(db)
                ? "mfg2.set.neg.allow" : "mfg2.set.neg.block"), Ui.BLUE);
        neg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Switching to allow negative stock goes through a confirmation dialog, while
            // switching back to block is applied at once.
            if (!Mfg2.negAllowed(db)) {
                Ui.confirm(a, Str.t("mfg2.set.neg"), Str.t("mfg2.set.neg.allow"),
                        new Ui.ConfirmCb() { public void onYes() {
                    Mfg2.setNegPolicy(db, a.role, true);
                    Ui.toast(a, Str.t("mfg2.set.saved")); a.refresh(); }});
            } else {
                Ui.safe(a, new Runnable() { public void run() {
                    Mfg2.setNegPolicy(db, a.role, false);
                    Ui.toast(a, Str.t("mfg2.set.saved")); a.refresh(); }});
            }
        }});
        lay.addView(neg);

        // wastage policy
        lay.addView(Ui.label(a, Str.t("mfg2.set.wastage")));
        Button ww = Ui.bigButton(a, Str.t(Mfg2.wastageIncluded(db)
                ? "mfg2.set.wastage.include" : "mfg2.set.wastage.ignore"), Ui.BLUE);
        ww.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                Mfg2.setWastagePolicy(db, a.role, !Mfg2.wastageIncluded(db));
                Ui.toast(a, Str.t("mfg2.set.saved")); a.refresh(); }});
        }});
        lay.addView(ww);

        // display precision
        lay.addView(Ui.label(a, Str.t("mfg2.set.precision")));
        Button prec = Ui.bigButton(a, String.valueOf(Mfg2.precision(db)), Ui.BLUE);
        prec.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The options are "0" to "3" in order, so the picked index is the precision itself;
            // tapping the third entry stores 2.
            Mfg2Scr.pickOne(a, Str.t("mfg2.set.precision"), new String[]{"0","1","2","3"}, new Mfg2Scr.PickCb() { public void onPick(int w) {
                Mfg2.setPrecision(db, a.role, w);
                Ui.toast(a, Str.t("mfg2.set.saved")); a.refresh(); }});
        }});
        lay.addView(prec);

        // migration tool
        lay.addView(Ui.label(a, Str.t("mfg2mig.title")));
        lay.addView(Ui.small(a, Str.t("mfg2mig.section.note")));
        SkyDb.Row last = Mfg2Migrate.lastLog(db);
        // Shows done when the migration is done; otherwise pending, followed by the status field
        // of the last log row when one exists.
        lay.addView(Ui.small(a, Mfg2Migrate.done(db)
                ? Str.t("mfg2mig.status.done")
                : (last == null ? Str.t("mfg2mig.status.pending")
                   : Str.t("mfg2mig.status.pending") + " — " + last.s("status"))));
        Button mig = Ui.bigButton(a, Str.t(Mfg2Migrate.done(db)
                ? "mfg2mig.rerun" : "mfg2mig.run"), Ui.BLUE);
        mig.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                // The toast adds up the four result counts; 2 BOMs, 3 recipes, 5 productions and 0
                // job works show as 10.
                Mfg2Migrate.Result r = Mfg2Migrate.run(db);
                Ui.toast(a, Str.t("mfg2mig.done.toast")
                        + " — " + (r.bom + r.recipe + r.production + r.jobWork));
                a.refresh();
            }});
        }});
        lay.addView(mig);
        Button exps = Ui.bigButton(a, Str.t("mfg2mig.exceptions")
                + " (" + Mfg2Migrate.exceptions(db).size() + ")", Ui.GREY);
        exps.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity act) {
                return Mfg2MigrateScr.create(act); }}, Str.t("mfg2mig.exceptions"));
        }});
        lay.addView(exps);
        // Reset appears only while mappedCount is above zero and still asks for confirmation
        // before calling Mfg2Migrate.reset.
        if (Mfg2Migrate.mappedCount(db) > 0) {
            Button reset = Ui.bigButton(a, Str.t("mfg2mig.reset"), Ui.RED);
            reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, Str.t("mfg2mig.reset"), Str.t("mfg2mig.reset.confirm"),
                        new Ui.ConfirmCb() { public void onYes() {
                    Mfg2Migrate.reset(db, a.role);
                    Ui.toast(a, Str.t("mfg2mig.reset.done")); a.refresh(); }});
            }});
            lay.addView(reset);
        }

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); }});
        lay.addView(back);
        return Ui.scroll(a, lay);
    }
}
