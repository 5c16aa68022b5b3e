/*
 * Lets the user switch app parts on and off, grouped as business parts plus special and agent
 * groups hidden behind a More/Less row. Each part row reads its state from Parts.on, and flipping
 * its switch writes through Parts.set and then calls a.refresh(). Turning a part off first counts
 * its records with Parts.dataCount and asks for confirmation when any exist. The static moreOpen
 * is read in create and flipped by the More row, which then refreshes.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

class SettingsModulesScr {
    // "More"/"Less" shows the special and agents groups; the state is kept for the session
    static boolean moreOpen = false;

    public static View create(final MainActivity a) {
        a.setHelpKey("settings-modules");
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("parts.title")));

        // The last applied industry preset up top
        String curPreset = Parts.presetName(a);
        // The subtitle shows the last preset's label, or a hint text when Parts.presetName returns
        // an empty string.
        page.addView(Ui.menuRow(a, Str.t("parts.chooseType"),
                curPreset.isEmpty() ? Str.t("parts.chooseType.sub")
                    : Str.t("parts.current") + PartsPresetScr.presetLabel(curPreset),
                new MainActivity.SF() { public View create(MainActivity aa) { return PartsPresetScr.step1(aa); } }));

        Button showAll = Ui.bigButton(a, Str.t("parts.showAll"), Ui.BLUE);
        showAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Parts.showAll runs only after the user confirms.
            Ui.confirm(a, Str.t("parts.showAll"), Str.t("parts.showAll.ask"), new Ui.ConfirmCb() {
                public void onYes() {
                    Parts.showAll(a); Ui.toast(a, Str.t("parts.showAll.done")); a.refresh();
                }
            });
        }});
        page.addView(showAll);

        // 1) Business
        page.addView(groupCard(a, Str.t("parts.group.business"), 0));

        // 3) Special + 4) Agents (only with "More")
        LinearLayout moreCard = Ui.compactCard(a);
        // The arrow and the More or Less wording both follow moreOpen, so the row reads "less"
        // while the extra groups are shown.
        final TextView moreTv = Ui.text(a, (moreOpen ? "▾ " : "▸ ") + Str.t(moreOpen ? "parts.less" : "parts.more"),
                15, Ui.BLUE, true);
        moreTv.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10));
        moreCard.addView(moreTv);
        moreCard.setClickable(true);
        // The whole card is clickable, not just its text, and each click flips moreOpen.
        moreCard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            moreOpen = !moreOpen;
            a.refresh();
        }});
        page.addView(moreCard);
        // Group 0 is always built. Groups 1 and 2 are built only while moreOpen is true.
        if (moreOpen) {
            page.addView(groupCard(a, Str.t("parts.group.special"), 1));
            page.addView(groupCard(a, Str.t("parts.group.agents"), 2));
        }
        page.addView(Ui.small(a, Str.t("parts.note")));
        return Ui.scroll(a, page);
    }

    /**
     * Builds one card per group value. It adds a row for each entry in Parts.ALL whose group
     * equals the argument, in list order. A part whose group is not 0, 1 or 2 gets no card on this
     * screen.
     */
    static LinearLayout groupCard(MainActivity a, String heading, int group) {
        LinearLayout c = Ui.compactCard(a);
        TextView hd = Ui.text(a, heading, 16, Ui.INK, true);
        hd.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 2));
        c.addView(hd);
        for (final Parts.Part pt : Parts.ALL) if (pt.group == group) c.addView(partRow(a, pt));
        return c;
    }

    static LinearLayout partRow(final MainActivity a, final Parts.Part pt) {
        LinearLayout r = Ui.row(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 4));
        r.setMinimumHeight(Ui.dp(a, 48));
        TextView lb = Ui.text(a, Str.t(pt.labelKey), 15, Ui.INK, false);
        // With a zero width and weight 1, the label fills the spare width and pushes the switch to
        // the right end of the row.
        lb.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(lb);
        final Switch sw = new Switch(a);
        sw.setChecked(Parts.on(a, pt.id));
        final boolean[] busy = {false};   // guard against the programmatic setChecked re-entering the listener
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (busy[0]) return;
                // Switching a part on needs no check. It is saved and the page is refreshed at
                // once.
                if (isChecked) { Parts.set(a, pt.id, true); a.refresh(); return; }
                // Turning OFF can hide live data — count it first and warn before anything is touched
                final long cnt = Parts.dataCount(a.db, pt.id);
                // With no records, the part is turned off at once. With records, for example 5,
                // the switch is put back on and the dialog names the 5 records. Parts.set(false)
                // runs only when the user confirms.
                if (cnt > 0) {
                    busy[0] = true; sw.setChecked(true); busy[0] = false;    // stays ON until confirmed
                    final String msg = Str.t("parts.warn.body") + " (" + cnt + " " + Str.t("parts.records") + ")";
                    Ui.confirm(a, Str.t("parts.warn.title"), msg, new Ui.ConfirmCb() {
                        public void onYes() {
                            Parts.set(a, pt.id, false); Ui.toast(a, Str.t("parts.off.done")); a.refresh();
                        }
                        // declined → unchanged by construction (it is already visibly ON)
                    });
                } else { Parts.set(a, pt.id, false); a.refresh(); }
            }
        });
        r.addView(sw);
        return r;
    }
}
