package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A collapsible group: a title row with a chevron and a body that is shown
 * only while the group is open. Tapping the row toggles it; the closed and
 * opened states each show their own chevron glyph.
 */
public class FoldUi {
    /**
     * The state is a one-element array so the click listener can flip it through a final field.
     * Callers read open[0].
     */
    public final boolean[] open;
    public final LinearLayout body, row;
    private final Ico chevR, chevD;
    private FoldUi(final MainActivity a, String title, boolean startOpen) {
        body = Ui.col(a); row = Ui.row(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6));
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2);
        rLp.setMargins(0, Ui.dp(a, 2), 0, Ui.dp(a, 2));   /* gap between groups */
        row.setLayoutParams(rLp);
        // The title takes all spare width, pushing both chevrons to the row's end.
        row.addView(Ui.text(a, title, 14, Ui.BLUE, false), Ui.lpW(1));
        /* Chevron tint follows the theme. */
        int chev = Ui.DARK ? Ui.FLUENT_NEUTRAL_LIGHT : Ui.FLUENT_NEUTRAL_DARK;
        chevR = Ico.of(a, 37, 16, chev);   /* closed */
        chevD = Ico.of(a, 17, 16, chev);   /* opened */
        // Both chevrons are added once; paint() only toggles which one is visible.
        row.addView(chevR); row.addView(chevD);
        open = new boolean[]{ startOpen };
        // Painting before any click makes the initial state match startOpen.
        paint();
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open[0] = !open[0]; paint(); }
        });
    }
    public static FoldUi group(MainActivity a, String title, boolean open) {
        return new FoldUi(a, title, open);
    }
    public void setOpen(boolean v) { open[0] = v; paint(); }
    public void paint() {
        // GONE rather than INVISIBLE, so a closed body takes no space.
        body.setVisibility(open[0] ? View.VISIBLE : View.GONE);
        /* Swap which chevron is visible. */
        chevR.setVisibility(open[0] ? View.GONE : View.VISIBLE);
        chevD.setVisibility(open[0] ? View.VISIBLE : View.GONE);
    }
}
