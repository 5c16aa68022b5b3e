/*
 * Builds the budgets screen and the form that adds a budget. create shows one card per live
 * budget, with a title, an amount and a progress bar taken from the record and from
 * core.budgetCheck. It shows the add button only when core.canWrite() is true. editor opens a form
 * whose entity picker calls rebuildCats, which puts in a new category picker for that entity and
 * resets the shared selection holders that the save callback reads later.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Budgets with categories + spent-to-date progress bars. */
public class MmBudgetsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-budgets");
        final MmCore core = MmUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, MmUi.S("mm.budgets")));
        MmUi.readonlyBanner(activity, p, core);
        // Without write access no add button is added, so the screen only lists budgets.
        if (core.canWrite()) {
            Button add = Ui.bigButton(activity, MmUi.S("mm.budget.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { editor(activity); }
            });
            p.addView(add);
        }
        List<Map<String, Object>> list = core.live("budgets");
        // An empty list still gets the page, header and scroll wrapper; only the label is added,
        // and the loop below runs zero times.
        if (list.isEmpty()) p.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        for (final Map<String, Object> b : list) {
            MmCore.BudgetCheck bc = core.budgetCheck(b);
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout top = Ui.row(activity);
            // The title joins the entity name and the period key, and adds the category name only
            // when categoryId is non-empty; a budget for the whole entity shows just entity •
            // periodKey.
            TextView t = Ui.text(activity,
                    MmUi.entityName(MmUi.str(b.get("entity"))) + " • " + MmUi.str(b.get("periodKey"))
                            + (MmUi.str(b.get("categoryId")).isEmpty() ? "" : " • " + MmUi.catName(core, MmUi.str(b.get("categoryId")))),
                    16, Ui.INK, true);
            t.setLayoutParams(Ui.lpW(1f)); top.addView(t);
            TextView amt = Ui.text(activity, MmUi.money(MmUi.lng(b.get("amountPaisa"))), 16, Ui.BLUE, true);
            amt.setGravity(Gravity.END); top.addView(amt);
            card.addView(top);
            // bc.over drives both the bar's flag and the extra red label below, and bc.pct feeds
            // both the bar and the spent line.
            card.addView(MmUi.progBar(activity, bc.pct, bc.over));
            card.addView(Ui.small(activity, MmUi.S("mm.budget.spent") + ": " + MmUi.money(bc.spentPaisa)
                    + " ("+ MmCore.numStr(bc.pct) + "%)" + (bc.over ? " — " + MmUi.S("mm.budget.over") : "")));
            if (bc.over) card.addView(Ui.text(activity, MmUi.S("mm.budget.over"), 14, Ui.RED, true));
            p.addView(card);
        }
        return Ui.scroll(activity, p);
    }

    static void editor(final MainActivity activity) {
        final MmCore core = MmUi.core(activity);
        // These one-element arrays are mutable holders shared by the form builder, the pick
        // callback and the save runnable; eSel 0 means mosque and 1 means madrasa.
        final String[] ents = { MmUi.S("mm.mosque"), MmUi.S("mm.madrasa") };
        final int[] eSel = { 0 };
        final String[] periods = { "monthly", "annual" };
        final String[] perLabels = { MmUi.S("mm.budget.monthly"), MmUi.S("mm.budget.annual") };
        final int[] pSel = { 0 };
        // catRows holds the category rows now offered for the chosen entity, and rebuildCats
        // replaces it, so the save step maps the picked index against the list actually shown.
        final List<Map<String, Object>>[] catRows = new List[] { null };
        final int[] cSel = { 0 };
        final EditText[] keyIn = new EditText[1], amtIn = new EditText[1];
        MmUi.FormBody body;
        MmUi.form(activity, MmUi.S("mm.budget.add"), body = new MmUi.FormBody() {
            public void build(final LinearLayout box) {
                MmUi.picker(activity, box, MmUi.S("mm.entity"), ents, eSel, new MmUi.PickCb() {
                    // Picking an entity rebuilds the category picker from scratch for that entity.
                    public void onPick(int idx) { rebuildCats(activity, core, box, eSel[0], catRows, cSel); }
                });
                // The first build uses entity index 0, which matches eSel's starting value.
                rebuildCats(activity, core, box, 0, catRows, cSel);
                MmUi.picker(activity, box, MmUi.S("mm.budget.period"), perLabels, pSel, null);
                keyIn[0] = MmUi.field(activity, box, MmUi.S("mm.budget.periodkey"), MmUi.thisYM(), false);
                amtIn[0] = MmUi.field(activity, box, MmUi.S("mm.amount") + " (Rs)", "", true);
            }
        }, new Runnable() { public void run() {
            List<Map<String, Object>> ch = catRows[0];
            // Category index 0 is the total/none entry, so catId stays null; any other index is
            // shifted down by one, e.g. cSel 2 picks ch.get(1).
            String catId = (ch != null && cSel[0] > 0) ? MmUi.str(ch.get(cSel[0] - 1).get("id")) : null;
            MmCore.Result r = core.addBudget(MmCore.draft(
                    "entity", eSel[0] == 0 ? "MOSQUE" : "MADRASA",
                    "categoryId", catId, "period", periods[pSel[0]],
                    "periodKey", keyIn[0].getText().toString().trim(),
                    "amountPaisa", MmUi.rupeesToPaisa(amtIn[0])), MmUi.user(core));
            // Only a successful result closes the form, shows the toast and refreshes the
            // activity; when okOrToast returns false the form stays open with its input.
            if (MmUi.okOrToast(activity, r)) { MmUi.dismissForm(); Ui.toast(activity, MmUi.S("mm.saved")); activity.refresh(); }
        }});
    }

    /**
     * Recreates the category picker inside the form box for one entity. It removes the earlier
     * tagged host, keeps the rows from core.categories() that match the entity, and builds labels
     * with a leading total/none entry.
     */
    static void rebuildCats(MainActivity activity, MmCore core, LinearLayout box, int eIdx,
                            List<Map<String, Object>>[] catRows, int[] cSel) {
        // The category picker container is found by its tag in this box, so each rebuild
        // replaces the one before it.
        View oldHost = box.findViewWithTag("mmCatHost");
        // findViewWithTag also searches nested views, so the old host is removed only when it is a
        // direct child of this box.
        if (oldHost != null && oldHost.getParent() == box) box.removeView(oldHost);
        LinearLayout host = Ui.col(activity);
        host.setTag("mmCatHost");
        String entity = eIdx == 0 ? "MOSQUE" : "MADRASA";
        List<Map<String, Object>> ch = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : core.categories()) if (entity.equals(MmUi.str(c.get("entity")))) ch.add(c);
        // The selection is reset to 0 on each rebuild because the old index belongs to the
        // previous entity's list and could point at a wrong or missing row.
        catRows[0] = ch; cSel[0] = 0;
        String[] catLabels = new String[ch.size() + 1];
        catLabels[0] = MmUi.S("mm.total") + " (" + MmUi.S("mm.none") + ")";
        // Labels use nameEn or nameUr by Str.isEn(), and label i+1 matches row i.
        for (int i = 0; i < ch.size(); i++) catLabels[i + 1] = MmUi.str(ch.get(i).get(Str.isEn() ? "nameEn" : "nameUr"));
        MmUi.picker(activity, host, MmUi.S("mm.category"), catLabels, cSel, null);
        // The host goes in at child index 1 instead of being appended, so each rebuild puts it in
        // the same early place rather than after the later fields.
        box.addView(host, 1);
    }
}
