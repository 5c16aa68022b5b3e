package com.ralnoza.app;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

/** Agents and tiles tests: the themed toast's words, views found by their spoken description, parts switched on. */
public abstract class AgentsTestBase extends MmScTestBase {

    /** Words of the latest toast (Ui.toast shows them in its own text view). */
    protected String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t.getView() instanceof TextView) return ((TextView) t.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view whose content description is the words. */
    protected void tapDesc(String words) {
        for (View v : views(top())) {
            if (v.getContentDescription() != null && words.equals(v.getContentDescription().toString())) { tap(v); return; }
        }
        throw new AssertionError("no view described " + words + "\n---\n" + screen());
    }

    /** Start, then Menu → Settings → Modules: the parts switched on; ends on the Menu tab. */
    protected void agentsOn(String... ids) {
        start();
        menuTab();
        tapExact(t("ui.settings.3"));
        tapExact(t("parts.title"));
        for (View v : views(top()))
            if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(t("parts.more"))) { tap(v); break; }
        for (String id : ids) {
            TextView lbl = exact(t("parts." + id), false);
            if (lbl == null) throw new AssertionError("no part " + id + "\n---\n" + screen());
            android.view.ViewGroup row = (android.view.ViewGroup) lbl.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof android.widget.Switch) {
                    android.widget.Switch sw = (android.widget.Switch) row.getChildAt(i);
                    if (!sw.isChecked()) { sw.performClick(); idle(); }
                }
            }
            if (!Parts.on(a, id)) throw new AssertionError("part still off: " + id);
        }
        menuTab();
    }
}
