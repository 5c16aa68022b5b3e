/*
 * Builds a scrolling screen that reads the migration exceptions from the database and shows each
 * row's label and reason in its own card, or a single "none" label when the list is empty,
 * followed by a share button and a back button.
 */
package com.ralnoza.app;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Exception report for the Manufacturing V2 legacy migration.
 * Lists the migration exceptions, plus a button to share the migration
 * report text.
 */
public class Mfg2MigrateScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("mfg2");
        final SkyDb db = a.db;
        LinearLayout lay = Ui.page(a);
        lay.addView(Ui.pageTitle(a, Str.t("mfg2mig.exceptions")));

        List<SkyDb.Row> exceptions = Mfg2Migrate.exceptions(db);
        if (exceptions.isEmpty()) {
            lay.addView(Ui.label(a, Str.t("mfg2mig.exceptions.none")));
        } else {
            for (SkyDb.Row r : exceptions) {
                LinearLayout c = Ui.card(a);
                c.addView(Ui.label(a, r.s("label")));
                c.addView(Ui.small(a, r.s("reason")));
                lay.addView(c);
            }
        }

        Button share = Ui.bigButton(a, Str.t("mfg2mig.share"), Ui.BLUE);
        share.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Any failure while building or launching the share intent is caught and shown to the
            // user as a toast.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The report text is read when the button is tapped, not when the screen is built,
                // so it reflects the database at sharing time.
                i.putExtra(Intent.EXTRA_TEXT, Mfg2Migrate.reportText(db));
                i.putExtra(Intent.EXTRA_SUBJECT, Str.t("mfg2mig.title"));
                a.startActivity(Intent.createChooser(i, Str.t("mfg2mig.share")));
            } catch (Exception w) { Ui.toast(a, Ui.userError(w)); }
        }});
        lay.addView(share);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { a.back(); }});
        lay.addView(back);
        return Ui.scroll(a, lay);
    }
}
