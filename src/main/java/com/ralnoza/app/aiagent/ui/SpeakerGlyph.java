package com.ralnoza.app.aiagent.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnoza.app.MainActivity;
import com.ralnoza.app.Ui;

/**
 * Small speaker icon drawn in the given colour — unmuted (speaker + two arcs) or muted
 * (speaker + ✕) — the "spoken replies ON/OFF" toggle affordance, drawn as stroked
 * vector art on a 24×24 grid.
 */
public class SpeakerGlyph extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean on;
    private int color;

    public SpeakerGlyph(MainActivity a, boolean on, int color) {
        super(a);
        this.on = on;
        this.color = color;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Convenience: an {@code sizeDp}×{@code sizeDp} glyph with LinearLayout.LayoutParams. */
    public static SpeakerGlyph of(MainActivity a, boolean on, int sizeDp, int color) {
        SpeakerGlyph g = new SpeakerGlyph(a, on, color);
        g.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, sizeDp), Ui.dp(a, sizeDp)));
        return g;
    }

    /**
     * Redraw is needed because onDraw reads these fields.
     */
    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setColor(int argb) {
        this.color = argb;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        // Skip drawing until layout has given a size, so the scale factor is never zero.
        if (w <= 0 || h <= 0) return;
        // The drawing uses a 24×24 grid scaled to the shorter side and centred on the longer one.
        // For example, a 48×32 view gives k ≈ 1.33 and an x offset of (48 − 32) / 2 = 8.
        float k = Math.min(w, h) / 24f;     // 24×24 design grid
        p.setColor(color);
        // This width is in grid units, because the canvas is scaled after it is set; on screen it
        // is multiplied by k. The on-screen floor is 1.4.
        p.setStrokeWidth(Math.max(1.4f / k, 1.55f));
        // Pairs with restore() below so the translate and scale do not leak into later drawing.
        c.save();
        c.translate((w - 24 * k) / 2f, (h - 24 * k) / 2f);
        c.scale(k, k);
        // speaker cone: small body → flared horn
        path.reset();
        path.moveTo(3.5f, 9.8f);
        path.lineTo(7.6f, 9.8f);
        path.lineTo(13.6f, 5.2f);
        path.lineTo(13.6f, 18.8f);
        path.lineTo(7.6f, 14.2f);
        path.lineTo(3.5f, 14.2f);
        path.close();
        c.drawPath(path, p);
        if (on) {
            // two concentric sound arcs
            c.drawArc(new RectF(12.6f, 9.0f, 18.6f, 15.0f), -52f, 104f, false, p);
            c.drawArc(new RectF(13.4f, 6.4f, 21.8f, 17.6f), -52f, 104f, false, p);
        } else {
            // cross-out strokes (muted state)
            c.drawLine(16.2f, 9.6f, 20.8f, 14.4f, p);
            c.drawLine(20.8f, 9.6f, 16.2f, 14.4f, p);
        }
        c.restore();
    }
}
