package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;

/**
 * "Choose preset" wizard.
 *
 * Three steps, all in this one file:
 *   1. Business preset list plus a row leading to the special systems.
 *   2. Special system picker.
 *   3. Review table for one preset (toggles can be fine-tuned before Apply).
 */
class PartsPresetScr {

    /** Human-readable preset display labels. */
    static String presetLabel(String k) {
        // Null or empty means "show all" or nothing picked yet, and shows no label.
        if (k == null || k.isEmpty()) return "";
        // Every special preset shares one label; the chosen system id is not shown.
        if (k.startsWith("special:")) return Str.t("parts.preset.special");
        return Str.t("parts.preset." + k);
    }

    /** Business preset list + Specials row. */
    public static View step1(final MainActivity a) {
        a.setHelpKey("partspreset");
        LinearLayout root = Ui.page(a);
        root.addView(Ui.pageTitle(a, Str.t("parts.preset.title")));
        // Business preset rows:
        for (final String p : Parts.PRESETS) {
            // Each PRESETS id needs "parts.preset.<id>" and "parts.preset.<id>.sub" strings.
            root.addView(Ui.menuRow(a,
                Str.t("parts.preset." + p),
                Str.t("parts.preset." + p + ".sub"),
                new MainActivity.SF() {
                    public View create(MainActivity x) {
                        // depth 2 = pop this review screen and step1.
                        return PartsPresetScr.step3(x, p, 2);
                    }
                }));
        }
        // Special group:
        root.addView(Ui.menuRow(a,
            Str.t("parts.preset.special"),
            Str.t("parts.preset.special.sub"),
            new MainActivity.SF() {
                public View create(MainActivity x) {
                    return PartsPresetScr.step2(x);
                }
            }));
        root.addView(Ui.small(a, Str.t("parts.preset.note")));
        return Ui.scroll(a, root);
    }

    /** Special preset picker. */
    public static View step2(final MainActivity a) {
        a.setHelpKey("partspreset");
        LinearLayout root = Ui.page(a);
        root.addView(Ui.pageTitle(a, Str.t("parts.preset.pickSystem")));
        for (final Parts.Part p : Parts.ALL) {
            if (p.group != Parts.G_SPECIAL) continue;
            root.addView(Ui.menuRow(a,
                Str.t(p.labelKey), "",
                new MainActivity.SF() {
                    public View create(MainActivity x) {
                        // The "special:" prefix is stripped again in step3(). depth 3 also pops
                        // step2.
                        return PartsPresetScr.step3(x, "special:" + p.id, 3);
                    }
                }));
        }
        return Ui.scroll(a, root);
    }

    /**
     * Review table for one preset. For business presets
     * depth=2 means we back out via a.back() twice. For special
     * presets depth=3 (one more push on the back stack).
     */
    public static View step3(final MainActivity a,
            final String presetKey, final int depth) {
        a.setHelpKey("partspreset");
        // Build the table now so we can pre-fill the switches. This same
        // table is what applyTable() will receive.
        final Map<String, Boolean> table;
        // The same table object is pre-filled into the switches, edited by them, and passed to
        // applyTable().
        if (presetKey.startsWith("special:")) {
            String specialId = presetKey.substring("special:".length());
            table = Parts.presetTableSpecial(specialId);
        } else {
            table = Parts.presetTable(presetKey);
        }

        final LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);

        // Header + the review cards
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a,
            presetLabel(presetKey) + " \u2014 " + Str.t("parts.preset.review")));

        // Group the table by tier for the review cards.
        page.addView(reviewCard(a, Str.t("parts.group.business"), Parts.G_BUSINESS, table));
        page.addView(reviewCard(a, Str.t("parts.group.special"),  Parts.G_SPECIAL, table));
        page.addView(reviewCard(a, Str.t("parts.group.agents"),   Parts.G_AGENTS, table));

        page.addView(Ui.small(a, Str.t("parts.note")));
        // Zero height with weight 1 lets the scroll view take only the leftover space, keeping the
        // buttons on screen.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        final View sv = Ui.scroll(a, page);
        sv.setLayoutParams(lp);
        root.addView(sv);

        // Button row at the bottom, a sibling of the scroll view,
        // so it always stays visible.
        LinearLayout btnRow = Ui.row(a);
        Button cancel = Ui.bigButton(a, Str.t("parts.preset.back"), Ui.GREY);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(a, 44), 1));
        cancel.setOnClickListener(new View.OnClickListener() {
            // Pops only this review screen. Switch edits live only in the table and are discarded.
            public void onClick(View v) { a.back(); }
        });
        btnRow.addView(cancel);
        Button apply = Ui.bigButton(a, Str.t("parts.preset.apply"), Ui.BLUE);
        apply.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(a, 44), 1));
        final Map<String, Boolean> t = table;
        apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Data-loss check: list every part that is on now, that the
                // preset turns off, and that has records behind it.
                StringBuilder affected = new StringBuilder();
                // Walks the table after the user's switch edits, not the preset's defaults.
                for (Map.Entry<String, Boolean> e : t.entrySet()) {
                    if (e.getValue()) continue;                       // preset keeps it ON
                    if (!Parts.on(a, e.getKey())) continue;            // already OFF
                    long n = Parts.dataCount(a.db, e.getKey());
                    // Skips -1 (no data table or DB error) as well as 0.
                    if (n <= 0) continue;
                    if (affected.length() > 0) affected.append("\u060c ");
                    // The lookup is non-null because every key turned off comes from Parts.ALL. An
                    // added special id is always true and skipped above.
                    affected.append(Str.t(Parts.part(e.getKey()).labelKey));
                }
                if (affected.length() > 0) {
                    Ui.confirm(a, Str.t("parts.preset.apply"),
                        Str.t("parts.preset.warnMulti") + "\n" + affected,
                        new Ui.ConfirmCb() {
                            // Nothing is written unless the user confirms. Declining leaves the
                            // review screen open.
                            public void onYes() { finishApply(a, t, presetKey, depth); }
                        });
                    return;
                }
                finishApply(a, t, presetKey, depth);
            }
        });
        btnRow.addView(apply);
        root.addView(btnRow);

        return root;
    }

    /** Write the preset, toast, pop the back-stack, refresh. */
    static void finishApply(MainActivity a, Map<String, Boolean> t,
                            String presetKey, int depth) {
        Parts.applyTable(a, t, presetKey);
        Ui.toast(a, Str.t("parts.preset.applied"));
        // Pop the wizard screens off the back-stack.
        for (int i = 0; i < depth; i++) a.back();
        // Refresh after popping so the screen now on top reflects the new flags.
        a.refresh();
    }

    /** One review card for one tier. Each row is a switch.
     * Toggling a row updates the table in place so the user can
     * fine-tune before hitting Apply. */
    static LinearLayout reviewCard(final MainActivity a,
            String title, int group, final Map<String, Boolean> t) {
        LinearLayout card = Ui.compactCard(a);
        TextView h = Ui.text(a, title, 16, Ui.INK, true);
        h.setPadding(Ui.dp(a,12), Ui.dp(a,10), Ui.dp(a,12), Ui.dp(a,2));
        card.addView(h);
        for (final Parts.Part p : Parts.ALL) {
            if (p.group != group) continue;
            LinearLayout line = Ui.row(a);
            line.setGravity(Gravity.CENTER_VERTICAL);
            // extra vertical padding so a Switch fits at 48dp tap height
            line.setPadding(Ui.dp(a,12), Ui.dp(a,4), Ui.dp(a,12), Ui.dp(a,4));
            line.setMinimumHeight(Ui.dp(a,48));
            TextView lbl = Ui.text(a, Str.t(p.labelKey), 15, Ui.INK, false);
            lbl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(lbl);
            Switch sw = new Switch(a);
            // Unboxing is safe: every id in Parts.ALL has an entry in the table.
            sw.setChecked(t.get(p.id));
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton bv, boolean checked) {
                    // Edits the table shared with Apply. Nothing is saved until Apply.
                    t.put(p.id, checked);
                }
            });
            line.addView(sw);
            card.addView(line);
        }
        return card;
    }
}
