/*
 * Adds user-level helpers to AppTest for the mosque/madrasa and school UI tests: reading screen
 * text, tapping buttons by label, opening pickers, choosing entries in list dialogs, and switching
 * modules on. Every failed lookup throws an AssertionError that includes the full screen dump.
 * choose and chooseIndex require the picker button to be a later sibling of its label in the same
 * parent. pickItem and pickIndex act on the most recently shown AlertDialog that has a list.
 * partsOn restarts the activity and finishes on the special-systems entry, where a hub can then be
 * tapped.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Mosque/madrasa and school tests: reaching the hubs the way a user does, and picker/list taps. */
public abstract class MmScTestBase extends AppTest {

    protected void sees(String words) {
        String s = screen();
        if (!s.contains(words)) throw new AssertionError("not on screen: " + words + "\n---\n" + s);
    }

    protected void notSees(String words) {
        String s = screen();
        if (s.contains(words)) throw new AssertionError("on screen: " + words + "\n---\n" + s);
    }

    /** The n-th (0-based) button whose text is the words or begins with them and a line break. */
    protected void tapButton(String words, int n) {
        int i = 0;
        for (View v : views(top())) {
            // Switch is a subclass of Button, so it is skipped here to keep toggles from ever
            // matching a label.
            if (!(v instanceof Button) || v instanceof Switch) continue;
            String s = ((Button) v).getText().toString();
            // Matches either the exact text or the words followed by a second line. i counts only
            // matching buttons, so n = 1 taps the second match in view order.
            if (s.equals(words) || s.startsWith(words + "\n")) { if (i++ == n) { tap(v); return; } }
        }
        throw new AssertionError("no button " + words + " #" + n + "\n---\n" + screen());
    }

    protected void tapButton(String words) { tapButton(words, 0); }

    /** Taps the picker drawn under the label, then the list entry holding the words. */
    protected void choose(String label, String item) {
        TextView lbl = exact(label, false);
        if (lbl == null) throw new AssertionError("no picker " + label + "\n---\n" + screen());
        ViewGroup parent = (ViewGroup) lbl.getParent();
        // Taps the first Button after the label. If there is none, nothing is tapped and the pick
        // step fails unless a list dialog is already showing.
        for (int i = parent.indexOfChild(lbl) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof Button) { tap(parent.getChildAt(i)); break; }
        pickItem(item);
    }

    protected void chooseIndex(String label, int idx) {
        TextView lbl = exact(label, false);
        if (lbl == null) throw new AssertionError("no picker " + label + "\n---\n" + screen());
        ViewGroup parent = (ViewGroup) lbl.getParent();
        for (int i = parent.indexOfChild(lbl) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof Button) { tap(parent.getChildAt(i)); break; }
        pickIndex(idx);
    }

    protected void back() { a.back(); idle(); }

    /** Clicks the entry holding the words in the list dialog on top. */
    protected void pickItem(String item) {
        ListView lv = topList();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The first entry whose text contains the words wins, so a short or shared word can
            // select an earlier entry.
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(item)) {
                // The entry view is freshly built from the adapter, and i is passed both as the
                // position and as the id.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + item + " in list");
    }

    protected void pickIndex(int i) {
        ListView lv = topList();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    private ListView topList() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards and skips those already dismissed, so a
        // picker opened over another dialog is the one used.
        for (int i = ds.size() - 1; i >= 0; i--) {
            Dialog d = ds.get(i);
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                return ((AlertDialog) d).getListView();
        }
        throw new AssertionError("no list dialog showing");
    }

    protected void menuTab() {
        TextView tab = exact(t("ui.section.menu"), true);
        if (tab == null) throw new AssertionError("no Menu tab\n---\n" + screen());
        tap(tab);
    }

    /** Menu → Settings → Modules: the parts switched on, then Menu → Special systems. */
    protected void partsOn(String... ids) {
        // Restarts the activity so that every call begins from the main screen.
        start();
        menuTab();
        tapExact(t("ui.settings.3"));
        tapExact(t("parts.title"));
        // Only the first id is used to decide whether the module list is collapsed. If its label
        // is missing, the row ending with the "more" text is tapped once to expand the list. An
        // empty ids array throws at ids[0].
        if (exact(t("parts." + ids[0]), false) == null) {
            for (View v : views(top()))
                if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(t("parts.more"))) { tap(v); break; }
        }
        for (String id : ids) {
            TextView lbl = exact(t("parts." + id), false);
            if (lbl == null) throw new AssertionError("no part " + id + "\n---\n" + screen());
            ViewGroup row = (ViewGroup) lbl.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Switch) {
                    Switch sw = (Switch) row.getChildAt(i);
                    // Only unchecked switches are clicked, so a module that is already on is never
                    // toggled off.
                    if (!sw.isChecked()) { sw.performClick(); idle(); }
                }
            }
            // Checks the saved state through Parts.on rather than the switch, so a click the app
            // does not store still fails the test.
            if (!Parts.on(a, id)) throw new AssertionError("part still off: " + id);
        }
        menuTab();
        tapExact(t("vf.special.systems"));
    }
}
