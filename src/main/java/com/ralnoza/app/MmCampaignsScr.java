/*
 * Builds the campaigns screen and its add/edit form. create shows one card per live campaign with
 * its target, the amount raised from core.campaignRaised, a progress bar and its date range. With
 * write access it also offers an add button, and a tap on a card opens the editor on that record.
 * editor fills the fields from the record when one is given. On save it calls addCampaign for a
 * new campaign or updateSimple for an existing one.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Campaigns → live collected total + % of target. */
public class MmCampaignsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-campaigns");
        final MmCore core = MmUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, MmUi.S("mm.campaigns")));
        MmUi.readonlyBanner(activity, p, core);
        if (core.canWrite()) {
            Button add = Ui.bigButton(activity, MmUi.S("mm.campaign.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { editor(activity, null); }
            });
            p.addView(add);
        }
        List<Map<String, Object>> list = core.live("campaigns");
        if (list.isEmpty()) p.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        for (final Map<String, Object> c : list) {
            long raised = core.campaignRaised(MmUi.str(c.get("id")));
            long target = MmUi.lng(c.get("targetPaisa"));
            // This is the percent of the target reached; a zero or negative target gives 0 instead
            // of a division. Example: 7500 paisa raised of a 10000 target gives 75.0, and the
            // value can go above 100.
            double pct = target > 0 ? raised * 100.0 / target : 0;
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout top = Ui.row(activity);
            TextView t = Ui.text(activity, MmUi.str(c.get("title")), 16, Ui.INK, true);
            t.setLayoutParams(Ui.lpW(1f)); top.addView(t);
            TextView tg = Ui.text(activity, MmUi.S("mm.campaign.target") + ": " + MmUi.money(target), 14, Ui.BLUE, true);
            tg.setGravity(Gravity.END); top.addView(tg);
            card.addView(top);
            // The over flag passed here is always false, so a campaign past 100% is not styled as
            // over.
            card.addView(MmUi.progBar(activity, pct, false));
            // The percent is rounded to two decimals before formatting: 33.3333 becomes
            // round(3333.33) = 3333, then 33.33.
            card.addView(Ui.small(activity,
                    MmUi.entityName(MmUi.str(c.get("entity"))) + " • " + MmUi.S("mm.campaign.raised") + ": "
                            + MmUi.money(raised) + " (" + MmCore.numStr(Math.round(pct * 100) / 100.0) + "%)"
                            + " • " + MmUi.str(c.get("startISO")) + " → " + MmUi.str(c.get("endISO"))));
            // Cards open the editor only with write access; otherwise they cannot be tapped.
            if (core.canWrite()) {
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { editor(activity, c); }
                });
            }
            p.addView(card);
        }
        return Ui.scroll(activity, p);
    }

    static void editor(final MainActivity activity, final Map<String, Object> ex) {
        final MmCore core = MmUi.core(activity);
        final String[] ents = { MmUi.S("mm.mosque"), MmUi.S("mm.madrasa") };
        // Madrasa is preselected only when the record being edited has entity MADRASA; new
        // campaigns and any other value start on mosque.
        final int[] eSel = { ex != null && "MADRASA".equals(MmUi.str(ex.get("entity"))) ? 1 : 0 };
        final EditText[] title = new EditText[1], target = new EditText[1], start = new EditText[1],
                end = new EditText[1], note = new EditText[1];
        MmUi.FormBody body;
        MmUi.form(activity, MmUi.S(ex == null ? "mm.campaign.add" : "mm.edit"), body = new MmUi.FormBody() {
            public void build(final LinearLayout box) {
                title[0] = MmUi.field(activity, box, MmUi.S("mm.campaign.title"), ex != null ? MmUi.str(ex.get("title")) : "", false);
                MmUi.picker(activity, box, MmUi.S("mm.entity"), ents, eSel, null);
                // The target is stored in paisa and shown in rupees, e.g. 150000 paisa appears as
                // 1500.0; rupeesToPaisa converts it back on save.
                target[0] = MmUi.field(activity, box, MmUi.S("mm.campaign.target"), ex != null ? String.valueOf(MmUi.lng(ex.get("targetPaisa")) / 100.0) : "", true);
                // A new campaign's start defaults to MmUi.today(), while its end has no default.
                start[0] = MmUi.field(activity, box, MmUi.S("mm.campaign.start") + " (YYYY-MM-DD)", ex != null ? MmUi.str(ex.get("startISO")) : MmUi.today(), false);
                end[0] = MmUi.field(activity, box, MmUi.S("mm.campaign.end") + " (YYYY-MM-DD)", ex != null ? MmUi.str(ex.get("endISO")) : "", false);
                note[0] = MmUi.field(activity, box, MmUi.S("mm.note"), ex != null ? MmUi.str(ex.get("note")) : "", false);
            }
        }, new Runnable() { public void run() {
            MmCore.Result r;
            // A null record means add; otherwise the edit goes through the generic update on the
            // campaigns table, keyed by the record's id.
            if (ex == null) {
                r = core.addCampaign(MmCore.draft(
                        "title", title[0].getText().toString().trim(),
                        "entity", eSel[0] == 0 ? "MOSQUE" : "MADRASA",
                        "targetPaisa", MmUi.rupeesToPaisa(target[0]),
                        "startISO", start[0].getText().toString().trim(),
                        "endISO", end[0].getText().toString().trim(),
                        "note", note[0].getText().toString().trim()), MmUi.user(core));
            } else {
                // The update draft carries the entity the picker shows, so a changed entity is
                // refused by updateSimple rather than silently dropped.
                r = core.updateSimple("campaigns", MmUi.str(ex.get("id")), MmCore.draft(
                        "title", title[0].getText().toString().trim(),
                        "entity", eSel[0] == 0 ? "MOSQUE" : "MADRASA",
                        "targetPaisa", MmUi.rupeesToPaisa(target[0]),
                        "startISO", start[0].getText().toString().trim(),
                        "endISO", end[0].getText().toString().trim(),
                        "note", note[0].getText().toString().trim()), MmUi.user(core));
            }
            // Only a successful result closes the form, shows the toast and refreshes; otherwise
            // the form stays open.
            if (MmUi.okOrToast(activity, r)) { MmUi.dismissForm(); Ui.toast(activity, MmUi.S("mm.saved")); activity.refresh(); }
        }});
    }
}
