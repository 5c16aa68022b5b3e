package com.ralnoza.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fold/unfold FIELD primitive: collapses content into one tappable row so
 * forms stay one clean screen.
 *
 * Anatomy: a single tappable row = {@code label  [summary]  chevR|chevD} that
 * toggles a BODY region of arbitrary content. Usage:
 *
 * <pre>
 *   FieldFoldUi f = FieldFoldUi.field(a, "Type", false,
 *                                     () -> val.equals("fixed") ? "Fixed" : "");
 *   f.body.addView(typeButtonsRow);
 *   screen.addView(f.row);   // the one row the user sees+taps
 *   screen.addView(f.body);  // hidden until opened
 * </pre>
 *
 * Call {@link #refresh()} after the field's value changes to update the inline
 * summary text.
 */
public class FieldFoldUi {

    public final LinearLayout row;     // the single tappable row (label + summary + chevron)
    public final LinearLayout body;    // the unfolding content region
    /**
     * A one-element array lets the anonymous click listener flip the state while callers read the
     * same value.
     */
    public final boolean[] open = {false};

    private final TextView sumTv;
    private final Ico chevR, chevD;
    private final Summary summary;

    /** Supplies the inline summary shown in the row (null shows blank). */
    public interface Summary { String get(); }

    private FieldFoldUi(MainActivity a, String label, boolean startOpen, Summary summary) {
        this.summary = summary;

        body = Ui.col(a);

        row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(0, Ui.dp(a, 2), 0, Ui.dp(a, 2));
        row.setLayoutParams(rlp);

        TextView lbl = Ui.text(a, label, 14, Ui.BLUE, false);
        // The label takes weight 1, which pushes the summary and chevron to the row's right edge.
        row.addView(lbl, Ui.lpW(1));

        sumTv = Ui.text(a, "", 13, Ui.GREY, false);
        sumTv.setSingleLine(true); sumTv.setMaxLines(1);
        sumTv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 6), 0);
        sumTv.setLayoutParams(sp);
        row.addView(sumTv);

        // The chevron colour is picked from the theme once, at construction.
        int chev = Ui.DARK ? Ui.FLUENT_NEUTRAL_LIGHT : Ui.FLUENT_NEUTRAL_DARK;
        chevR = Ico.of(a, 37, 16, chev);
        chevD = Ico.of(a, 17, 16, chev);
        // Both chevrons are added to the row, and paint keeps exactly one of them visible.
        row.addView(chevR);
        row.addView(chevD);

        // The state is set before the first paint, so the initial body and chevron visibility
        // match startOpen.
        open[0] = startOpen;
        paint();

        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                open[0] = !open[0];
                paint();
            }
        });
    }

    /** Build a fold FIELD: a tappable row (label + inline summary + chevron) that
     *  toggles {@code body}, initially open when {@code startOpen}. */
    public static FieldFoldUi field(MainActivity a, String label, boolean startOpen, Summary summary) {
        return new FieldFoldUi(a, label, startOpen, summary);
    }

    public void setOpen(boolean isOpen) {
        open[0] = isOpen;
        paint();
    }

    /** Recompute the row summary after the field's underlying value changes. */
    public void refresh() {
        // Only the summary text is updated. Open or closed visibility is left as it is.
        paintSummary();
    }

    private void paintSummary() {
        // Inline summary directly after the label (blank when no source).
        if (summary == null) {
            sumTv.setText("");
        } else {
            String s = summary.get();
            // A null summary shows blank.
            sumTv.setText(s == null ? "" : s);
        }
    }

    public void paint() {
        // GONE rather than INVISIBLE, so a closed body takes no layout space.
        body.setVisibility(open[0] ? View.VISIBLE : View.GONE);
        // swap the chevron face to reflect open/closed
        chevR.setVisibility(open[0] ? View.GONE : View.VISIBLE);
        chevD.setVisibility(open[0] ? View.VISIBLE : View.GONE);
        // The summary is recomputed on every paint, including each toggle.
        paintSummary();
    }
}
