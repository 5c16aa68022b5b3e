/*
 * Draws one or two numeric series as a line chart in a 148dp-high strip and lets a tap pick a
 * point. Both series share a vertical scale from zero up to the largest value in either series.
 * Horizontal slots come from the current series length, so the previous series and the labels line
 * up with it. A tap selects the nearest current point, redraws it highlighted and passes its index
 * to the listener.
 */
package com.ralnoza.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** Line chart of the current period, optionally drawn over the previous period. */
class LineChartView extends View {
    interface OnSelect { void onSelect(int i); }

    final double[] currentValues, previousValues; // previous may be null
    final String[] labels;
    final MainActivity activity;
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint(Paint.ANTI_ALIAS_FLAG),
            txt = new Paint(Paint.ANTI_ALIAS_FLAG), dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so data that is all zero or all negative gives 0, and onDraw then shows the
     * empty message.
     */
    final double maxV;
    OnSelect listener;
    /**
     * -1 means nothing is selected; only the current series draws the highlight.
     */
    int sel = -1;

    LineChartView(MainActivity a, double[] cur, double[] prev, String[] lbl) {
        super(a);
        activity = a;
        currentValues = cur;
        previousValues = prev;
        labels = lbl;
        double m = 0;
        for (double v : cur) m = Math.max(m, v);
        if (prev != null) for (double v : prev) m = Math.max(m, v);
        maxV = m;
        setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 148)));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        grid.setStyle(Paint.Style.STROKE);
        txt.setColor(Ui.GREY);
        txt.setTextSize(Ui.dp(a, 10));
    }

    void setListener(OnSelect l) { listener = l; }

    /**
     * Spreads points evenly from left to right: with 5 points, left 0 and right 400, index 2 lands
     * at 200. A single point is centred.
     */
    float xAt(int i, float left, float right) {
        if (currentValues.length <= 1) return (left + right) / 2;
        return left + (right - left) * i / (currentValues.length - 1);
    }

    /**
     * Scales linearly from bot for zero up to top for maxV: with maxV 100, top 10 and bot 110, the
     * value 50 maps to y 60.
     */
    float yAt(double v, float top, float bot) {
        if (maxV <= 0) return bot;
        return bot - (float) (v / maxV) * (bot - top);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        float left = Ui.dp(activity, 6), right = w - Ui.dp(activity, 6);
        float top = Ui.dp(activity, 10), bot = h - Ui.dp(activity, 20);

        grid.setColor(Ui.DIVIDER);
        grid.setStrokeWidth(1);
        // Four grid lines, at the top, one third, two thirds and the bottom of the plot area.
        for (int i = 0; i <= 3; i++) {
            float y = top + (bot - top) * i / 3f;
            c.drawLine(left, y, right, y, grid);
        }
        if (maxV <= 0) {
            txt.setTextAlign(Paint.Align.CENTER);
            c.drawText(Str.t("erp.empty"), w / 2, (top + bot) / 2, txt);
            txt.setTextAlign(Paint.Align.LEFT);
            drawLabels(c, left, right, bot);
            return;
        }
        // The previous series is drawn first so the current series paints over it.
        if (previousValues != null) drawSeries(c, previousValues, ErpDashScr.GREYLINE, left, right, top, bot, false);
        drawSeries(c, currentValues, ErpDashScr.TEAL, left, right, top, bot, true);
        drawLabels(c, left, right, bot);
    }

    void drawSeries(Canvas c, double[] values, int color, float left, float right,
                    float top, float bot, boolean bright) {
        line.setColor(color);
        line.setStrokeWidth((bright ? 2.2f : 1.6f) * activity.getResources().getDisplayMetrics().density);
        Path p = new Path();
        for (int i = 0; i < values.length; i++) {
            float x = xAt(i, left, right), y = yAt(values[i], top, bot);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        c.drawPath(p, line);
        dot.setStyle(Paint.Style.FILL);
        for (int i = 0; i < values.length; i++) {
            float x = xAt(i, left, right), y = yAt(values[i], top, bot);
            dot.setColor(color);
            c.drawCircle(x, y, (bright && i == sel ? 4.5f : 2.6f) * activity.getResources().getDisplayMetrics().density, dot);
            // The grid paint is borrowed for the selection marker and then reset to the divider
            // colour.
            if (bright && i == sel) {
                grid.setColor(color);
                c.drawLine(x, top, x, bot, grid);
                grid.setColor(Ui.DIVIDER);
            }
        }
    }

    void drawLabels(Canvas c, float left, float right, float bot) {
        txt.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.length; i++)
            c.drawText(labels[i], xAt(i, left, right), bot + Ui.dp(activity, 14), txt);
        txt.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && currentValues.length > 0) {
            float left = Ui.dp(activity, 6), right = getWidth() - Ui.dp(activity, 6);
            int best = 0;
            float bd = Float.MAX_VALUE;
            for (int i = 0; i < currentValues.length; i++) {
                // Uses horizontal distance only; the strict comparison keeps the earlier index on
                // a tie.
                float d = Math.abs(e.getX() - xAt(i, left, right));
                if (d < bd) { bd = d; best = i; }
            }
            sel = best;
            invalidate();
            if (listener != null) listener.onSelect(best);
            return true;
        }
        // Returning true for ACTION_DOWN keeps the gesture routed to this view, so the ACTION_UP
        // branch above is reached.
        return super.onTouchEvent(e) || e.getAction() == MotionEvent.ACTION_DOWN;
    }
}
