/*
 * Draws one line-art icon, picked by an integer type code, on a 24x24 unit grid that is scaled to
 * the smaller side of the view and centered in it. `of` builds an icon with a color and a square
 * size given in dp. On each draw, `onDraw` works out the scale and offsets, sets the stroke width,
 * moves and scales the canvas, and then calls `drawIcon`. `drawIcon` picks the shape with a switch
 * and draws it through small helpers. All of them share one Paint and one Path, so drawing has to
 * stay on a single thread, and every shape resets the Path before it builds on it.
 */
package com.ralnoza.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

/**
 * الأيقونات - رسم بالخطوط على شبكة 24x24 تتوسط مساحة العنصر.
 */
public class Ico extends View {

    /**
     * Type codes run from 1 to 59 with no gaps or repeats, and each is one case in `drawIcon`; any
     * other value falls to the default rounded square.
     */
    public static final int HOME = 1, DASH = 2, BOX = 3, MENU = 4, BELL = 5, GEAR = 6, USER = 7;
    public static final int RECEIPT = 8, CART = 9, SCALE = 10, CHART = 11, CASH = 12;
    public static final int BANK = 13, GET = 14, GIVE = 15, PIN = 16, CHEVD = 17, LIST = 18;
    public static final int DOC = 19, CLOCK = 20, STACK = 21, SHARE = 22, IMG = 23, TXTL = 24;
    public static final int EDIT = 25, TRASH = 26, EYE = 27, PRINT = 28, MOREV = 29, CROWN = 30;
    public static final int STAR = 31, XLS = 32, PDF = 33, FUNNEL = 34, CALCLOCK = 35;
    public static final int WHATSAPP = 36, CHEVR = 37, SEARCH = 38, DOCADD = 39, MONITOR = 40;
    public static final int UNDO = 41, CLIPBOARD = 42, TRUCK = 43, REDO = 44, POCLIP = 45;
    public static final int BOXDOWN = 46, WALLET = 47, SWAP = 48, FACTORY = 49, SLIDERS = 50;
    public static final int NOTEBOOK = 51, BOOK = 52, ADD = 53, DISMISS = 54;
    public static final int PHONE = 55, HELP = 56, CHECKBOX_ON = 57, CHECKBOX_OFF = 58, MIC = 59;

    /**
     * Set once in the constructor and never changed, so an icon keeps its shape for its whole
     * life; only its color can change.
     */
    final int type;
    /**
     * Read again on every draw, so a change shows up only after the view is invalidated.
     */
    int color = Ui.GREY;
    /**
     * Shared by every helper. `onDraw` sets its color and width before each draw, and `dot`
     * switches its style for a moment, so any new helper must put back whatever it changes.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by `poly` and by the hand-built shapes. Each use starts with `reset()`, because
     * otherwise segments from an earlier shape would stay in it and be drawn again.
     */
    final Path path = new Path();

    /**
     * Stroke style with round caps and round joins makes line ends and corners come out rounded at
     * any scale; only `dot` fills.
     */
    public Ico(MainActivity a, int type) {
        super(a);
        this.type = type;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The same dp value is used for both width and height, so the view is square and the scale
     * fits it exactly with no offset. The color is set straight on the field with no invalidate,
     * because the view has not been drawn yet.
     */
    public static Ico of(MainActivity a, int type, int dp, int color) {
        Ico i = new Ico(a, type);
        i.color = color;
        // `LinearLayout.LayoutParams` fit a LinearLayout parent; under another kind of parent
        // these params may be replaced or read differently.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, dp), Ui.dp(a, dp));
        i.setLayoutParams(lp);
        return i;
    }

    /**
     * `invalidate()` schedules a redraw, so the new color shows on the next frame.
     */
    public void setColor(int c) { color = c; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Skipping a zero-sized view keeps s above zero. With s = 0 the stroke width below would
        // be divided by zero, and the scale would squash everything to nothing.
        if (w <= 0 || h <= 0) return;
        // Worked example: a 48x36 px view gives s = 36/24 = 1.5, dx = (48 - 36)/2 = 6 and dy = 0,
        // so the 36 px icon sits centered across the width and fills the height.
        float s = Math.min(w, h) / 24f;
        float dx = (w - 24 * s) / 2f, dy = (h - 24 * s) / 2f;
        p.setColor(color);
        // The stroke width is worked out in pixels and divided by s, since canvas.scale below
        // multiplies it by s again. At s = 1.5 it is 1.55 units, about 2.3 px on screen. The 1.4 px
        // floor applies only when s is below roughly 0.9.
        p.setStrokeWidth(Math.max(1.4f, 1.55f * s) / s);
        // `save`/`restore` keeps the translate and scale confined to this icon; without `restore`,
        // anything drawn later on the same canvas would inherit the transform.
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(s, s);
        // From here on, every coordinate is in grid units from 0 to 24, with y growing downward.
        drawIcon(canvas);
        canvas.restore();
    }

    // ===== أدوات مساعدة بإحداثيات الـ viewBox 24x24 =====
    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, p); }
    /**
     * Draws a stroked ring, not a filled disc, because the paint is in STROKE style.
     */
    private void circle(Canvas c, float cx, float cy, float r) { c.drawCircle(cx, cy, r, p); }
    /**
     * Fills for a moment and then puts back the previous style, so shapes drawn after a dot stay
     * outlines. Drawing while the style is still FILL would fill every closed shape.
     */
    private void dot(Canvas c, float cx, float cy, float r) {
        Paint.Style old = p.getStyle(); p.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy, r, p); p.setStyle(old);
    }
    /**
     * Allocates a new RectF on each call; both corner radii are the same, so corners are circular.
     */
    private void rrect(Canvas c, float l, float t, float r, float b, float rad) {
        c.drawRoundRect(new RectF(l, t, r, b), rad, rad, p);
    }
    /**
     * Arguments are x,y pairs; the first pair starts the line and each later pair draws a line to
     * it. An odd count fails at `pts[i + 1]`, and fewer than two values fail at `pts[1]`. The
     * outline is left open unless the last pair repeats the first, as in STAR, FUNNEL and the
     * SCALE pans.
     */
    private void poly(Canvas c, float... pts) {
        path.reset(); path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
        c.drawPath(path, p);
    }

    /**
     * Each case uses only the shared helpers and the shared path, and ends in `break` so it cannot
     * fall into the next shape.
     */
    private void drawIcon(Canvas c) {
        switch (type) {
            case HOME:
                poly(c, 4f, 11.5f, 12f, 4f, 20f, 11.5f);
                poly(c, 6.2f, 9.8f, 6.2f, 20f, 17.8f, 20f, 17.8f, 9.8f);
                poly(c, 10.3f, 20f, 10.3f, 14.8f, 13.7f, 14.8f, 13.7f, 20f);
                break;
            case DASH:
                rrect(c, 4, 4, 10.2f, 10.2f, 1.6f);
                rrect(c, 13.8f, 4, 20, 10.2f, 1.6f);
                rrect(c, 4, 13.8f, 10.2f, 20, 1.6f);
                rrect(c, 13.8f, 13.8f, 20, 20, 1.6f);
                break;
            case BOX:
                rrect(c, 4, 8.5f, 20, 20, 1.2f);
                poly(c, 4, 8.5f, 12, 4.2f, 20, 8.5f);
                line(c, 12, 8.5f, 12, 13.5f);
                break;
            case MENU:
                for (float y : new float[]{6f, 12f, 18f}) { dot(c, 5f, y, 1.15f); line(c, 9f, y, 20f, y); }
                break;
            case BELL:
                // Four cubic curves and a straight base trace the bell as one outline that ends
                // back at its start (12, 3.6). The ring below it stands for the clapper.
                path.reset();
                path.moveTo(12f, 3.6f);
                path.cubicTo(8.2f, 3.6f, 6.6f, 6.8f, 6.6f, 10f);
                path.cubicTo(6.6f, 13.8f, 5.6f, 15.4f, 4.4f, 16.6f);
                path.lineTo(19.6f, 16.6f);
                path.cubicTo(18.4f, 15.4f, 17.4f, 13.8f, 17.4f, 10f);
                path.cubicTo(17.4f, 6.8f, 15.8f, 3.6f, 12f, 3.6f);
                c.drawPath(path, p);
                circle(c, 12f, 19.6f, 1.5f);
                break;
            case GEAR:
                circle(c, 12, 12, 3.1f);
                // Eight ticks, one every 45 degrees, run from radius 5.1 out to the outer ring at
                // 7.1. For example, i = 0 gives (17.1, 12) to (19.1, 12), and i = 2 (pi/2) gives
                // (12, 17.1) to (12, 19.1), pointing down because y grows downward.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    float cx = 12 + 5.1f * (float) Math.cos(a), cy = 12 + 5.1f * (float) Math.sin(a);
                    float ex = 12 + 7.1f * (float) Math.cos(a), ey = 12 + 7.1f * (float) Math.sin(a);
                    line(c, cx, cy, ex, ey);
                }
                circle(c, 12, 12, 7.1f);
                break;
            case USER:
                circle(c, 12, 8.3f, 3.6f);
                path.reset();
                path.moveTo(5, 20.2f); path.cubicTo(5, 15.6f, 8.4f, 13.6f, 12, 13.6f);
                path.cubicTo(15.6f, 13.6f, 19, 15.6f, 19, 20.2f);
                c.drawPath(path, p);
                break;
            case RECEIPT:
                // The bottom edge zigzags between y = 20 and y = 18.4 in steps of 2.4 units.
                // `close()` then draws the left edge back to (6, 3.5).
                path.reset();
                path.moveTo(6, 3.5f); path.lineTo(18, 3.5f); path.lineTo(18, 20f);
                path.lineTo(15.6f, 18.4f); path.lineTo(13.2f, 20f); path.lineTo(10.8f, 18.4f);
                path.lineTo(8.4f, 20f); path.lineTo(6, 18.4f); path.close();
                c.drawPath(path, p);
                line(c, 9.2f, 8.4f, 14.8f, 8.4f);
                line(c, 9.2f, 12f, 13.8f, 12f);
                break;
            case CART:
                poly(c, 3.0f, 4.0f, 5.6f, 4.0f, 7.6f, 15.0f, 17.0f, 15.0f, 19.4f, 7.4f, 6.8f, 7.4f); // handle + upper basket
                circle(c, 9.2f, 19.0f, 1.4f);   // left wheel
                circle(c, 16.6f, 19.0f, 1.4f);  // right wheel
                break;

            case SCALE:
                line(c, 12, 4, 12, 18.6f); line(c, 7.4f, 20, 16.6f, 20); line(c, 5, 6.4f, 19, 6.4f);
                poly(c, 5, 6.4f, 3.2f, 11, 6.8f, 11, 5, 6.4f); line(c, 2.8f, 12.2f, 7.2f, 12.2f);
                poly(c, 19, 6.4f, 17.2f, 11, 20.8f, 11, 19, 6.4f); line(c, 16.8f, 12.2f, 21.2f, 12.2f);
                dot(c, 12, 6.4f, 1.1f);
                break;
            case CHART:
                poly(c, 4, 4, 4, 20, 20, 20);
                poly(c, 6.5f, 15, 10.5f, 10.5f, 14, 13, 18.5f, 6.5f);
                dot(c, 10.5f, 10.5f, 1.15f); dot(c, 18.5f, 6.5f, 1.15f);
                break;
            case CASH:
                rrect(c, 3, 7, 21, 17, 1.6f);
                circle(c, 12, 12, 2.6f);
                dot(c, 6.4f, 12, 0.8f); dot(c, 17.6f, 12, 0.8f);
                break;
            case BANK:
                poly(c, 4, 10, 12, 4.4f, 20, 10);
                line(c, 5, 11.6f, 19, 11.6f);
                // Four evenly spaced columns stand between the roof line at 11.6 and the base
                // lines.
                for (float x : new float[]{7, 10.3f, 13.6f, 17}) line(c, x, 13.4f, x, 17.4f);
                line(c, 5, 19, 19, 19); line(c, 4, 20.8f, 20, 20.8f);
                break;
            case GET:
                // Arrow pointing down into a tray; GIVE below uses the same tray with the arrow
                // turned upward.
                poly(c, 7.4f, 9.2f, 12, 14, 16.6f, 9.2f); line(c, 12, 3.4f, 12, 13.6f);
                poly(c, 4, 16.8f, 4, 20, 20, 20, 20, 16.8f);
                break;
            case GIVE:
                poly(c, 7.4f, 10.6f, 12, 5.8f, 16.6f, 10.6f); line(c, 12, 16.4f, 12, 6.2f);
                poly(c, 4, 16.8f, 4, 20, 20, 20, 20, 16.8f);
                break;
            case PIN:
                // `arcTo` starts at 180 degrees and sweeps 180 degrees clockwise across the top of
                // an oval centered at (12, 10.1) with radius 6.4. Its start point matches the
                // current point (5.6, 10.1), so the line `arcTo` adds to join them has no length.
                path.reset(); path.moveTo(12, 21);
                path.cubicTo(12, 21, 5.6f, 14.6f, 5.6f, 10.1f);
                path.arcTo(new RectF(5.6f, 3.7f, 18.4f, 16.5f), 180, 180);
                path.cubicTo(18.4f, 14.6f, 12, 21, 12, 21);
                c.drawPath(path, p); circle(c, 12, 10.1f, 2.4f);
                break;
            case CHEVD:
                poly(c, 6, 9.4f, 12, 15.4f, 18, 9.4f);
                break;
            case LIST:
                for (float y : new float[]{6f, 12f, 18f}) { dot(c, 5.2f, y, 1.15f); line(c, 9.2f, y, 19.6f, y); }
                break;
            case DOC:
                path.reset(); path.moveTo(7, 3.5f); path.lineTo(13.8f, 3.5f); path.lineTo(18, 7.7f);
                path.lineTo(18, 20.5f); path.lineTo(7, 20.5f); path.close();
                c.drawPath(path, p);
                poly(c, 13.8f, 3.5f, 13.8f, 7.7f, 18, 7.7f);
                line(c, 9.6f, 12.4f, 15.4f, 12.4f); line(c, 9.6f, 16f, 13.8f, 16f);
                break;
            case CLOCK:
                circle(c, 12, 12, 8.2f);
                poly(c, 12, 7.8f, 12, 12, 15.4f, 14f);
                break;
            case STACK:
                // The first polyline closes the diamond by repeating its first point. The two open
                // chevrons below sit 4.2 to 4.4 units apart, and the lowest one touches y = 22.
                poly(c, 12, 3.6f, 20, 8.2f, 12, 12.8f, 4, 8.2f, 12, 3.6f);
                poly(c, 4.6f, 13.4f, 12, 17.8f, 19.4f, 13.4f);
                poly(c, 4.6f, 17.6f, 12, 22, 19.4f, 17.6f);
                break;
            case SHARE:
                line(c, 8.6f, 13.5f, 15.4f, 17.5f); line(c, 8.6f, 10.5f, 15.4f, 6.5f);
                circle(c, 18, 5, 3); circle(c, 6, 12, 3); circle(c, 18, 19, 3);
                break;
            case IMG:
                rrect(c, 3, 3, 21, 21, 2);
                circle(c, 8.5f, 8.5f, 1.5f);
                line(c, 21, 15, 16, 10); line(c, 16, 10, 5, 21);
                break;
            case TXTL:
                line(c, 4, 6, 20, 6); line(c, 4, 12, 20, 12); line(c, 4, 18, 14, 18);
                break;
            case EDIT:
                // The pencil body is one closed polygon; the short line across it marks where the
                // tip meets the body.
                poly(c, 5, 19, 5.8f, 15.4f, 16.2f, 5, 19, 8.2f, 8.6f, 18.4f, 5, 19);
                line(c, 14.6f, 6.6f, 17.4f, 9.4f);
                break;
            case TRASH:
                line(c, 4.5f, 6.5f, 19.5f, 6.5f);
                // An open three-sided lid handle sits above the lid line, and the body tapers from
                // 11 units wide at the top to 9.2 at the bottom.
                poly(c, 9.5f, 6.5f, 9.5f, 4.3f, 14.5f, 4.3f, 14.5f, 6.5f);
                poly(c, 6.5f, 6.5f, 7.4f, 19.5f, 16.6f, 19.5f, 17.5f, 6.5f);
                line(c, 10.2f, 10.5f, 10.5f, 16.5f); line(c, 13.8f, 10.5f, 13.5f, 16.5f);
                break;
            case EYE:
                path.reset(); path.moveTo(3, 12);
                path.cubicTo(6.8f, 5.8f, 17.2f, 5.8f, 21, 12);
                path.cubicTo(17.2f, 18.2f, 6.8f, 18.2f, 3, 12);
                c.drawPath(path, p);
                circle(c, 12, 12, 3);
                break;
            case PRINT:
                rrect(c, 7, 3.5f, 17, 8.5f, 1); rrect(c, 4.5f, 8.5f, 19.5f, 16, 1.6f);
                rrect(c, 7, 13.5f, 17, 20.5f, 1); dot(c, 17.2f, 11, 0.9f);
                break;
            case MOREV:
                dot(c, 12, 5.5f, 1.35f); dot(c, 12, 12, 1.35f); dot(c, 12, 18.5f, 1.35f);
                break;
            case CROWN:
                poly(c, 4, 17.5f, 4, 8, 8.2f, 11.8f, 12, 5.5f, 15.8f, 11.8f, 20, 8, 20, 17.5f);
                line(c, 4, 20, 20, 20);
                dot(c, 4, 6.8f, 1.1f); dot(c, 12, 4.4f, 1.1f); dot(c, 20, 6.8f, 1.1f);
                break;
            case STAR:
                poly(c, 12.0f, 3.8f, 14.3f, 9.0f, 19.6f, 9.4f, 15.9f, 13.6f, 17.2f, 19.0f, 12.0f, 16.2f, 6.8f, 19.0f, 8.1f, 13.6f, 4.4f, 9.4f, 9.7f, 9.0f, 12.0f, 3.8f); // star points
                break;
            case XLS:
                rrect(c, 5, 3.5f, 19, 20.5f, 1.4f);
                line(c, 5, 9, 19, 9); line(c, 5, 14.8f, 19, 14.8f); line(c, 12, 9, 12, 20.5f);
                break;
            case PDF:
                path.reset(); path.moveTo(7, 3.5f); path.lineTo(13.8f, 3.5f);
                path.lineTo(18, 7.7f); path.lineTo(18, 20.5f); path.lineTo(7, 20.5f); path.close();
                c.drawPath(path, p);
                poly(c, 13.8f, 3.5f, 13.8f, 7.7f, 18, 7.7f);
                line(c, 7, 14.5f, 18, 14.5f); dot(c, 9.8f, 17.5f, 0.9f); dot(c, 12.5f, 17.5f, 0.9f); dot(c, 15.2f, 17.5f, 0.9f);
                break;
            case FUNNEL:
                poly(c, 4, 5, 20, 5, 14.2f, 12.2f, 14.2f, 19.5f, 9.8f, 21.5f, 9.8f, 12.2f, 4, 5);
                break;
            case CALCLOCK:
                rrect(c, 4, 6, 20, 20.5f, 1.6f);
                line(c, 4, 10.5f, 20, 10.5f); line(c, 8, 3.8f, 8, 7.5f); line(c, 16, 3.8f, 16, 7.5f);
                circle(c, 14.8f, 15.4f, 3.1f); poly(c, 14.8f, 13.4f, 14.8f, 15.4f, 16.6f, 16.4f);
                break;
            case WHATSAPP:
                // Angles here are clockwise from the +x axis. The first arc starts at the top (12,
                // 3.8) and runs 265 degrees, ending at 175 degrees on the left. The tail points
                // follow, and the second `arcTo` draws a straight line from (7.6, 17.6) to its
                // start at 155 degrees before sweeping 65 degrees.
                path.reset(); path.moveTo(12, 3.8f); path.arcTo(new RectF(3.8f, 3.8f, 20.2f, 20.2f), -90, 265);
                path.lineTo(5.2f, 21.5f); path.lineTo(7.6f, 17.6f); path.arcTo(new RectF(3.8f, 3.8f, 20.2f, 20.2f), 155, 65);
                c.drawPath(path, p); poly(c, 9.2f, 8.6f, 10.6f, 12.6f, 14.6f, 14.6f);
                dot(c, 9.2f, 8.6f, 1); dot(c, 14.6f, 14.6f, 1);
                break;
            case CHEVR:
                poly(c, 9, 5, 16, 12, 9, 19);
                break;
            case SEARCH:
                circle(c, 10.8f, 10.8f, 6.4f); line(c, 15.6f, 15.6f, 20.4f, 20.4f);
                break;
            case DOCADD:
                poly(c, 8, 3, 8, 21, 18, 21, 18, 7, 14, 3, 8, 3);
                poly(c, 14, 3, 14, 7, 18, 7);
                line(c, 13, 12.2f, 13, 17.8f); line(c, 10.2f, 15, 15.8f, 15);
                break;
            case MONITOR:
                rrect(c, 3.5f, 4, 20.5f, 16, 1.5f);
                line(c, 12, 16, 12, 19.5f); line(c, 8, 20, 16, 20);
                break;
            case UNDO:
                // The arrowhead and the bent shaft are two separate open polylines that meet at
                // (3.5, 11.5); REDO mirrors the same shape around x = 12.
                poly(c, 8, 7, 3.5f, 11.5f, 8, 16); poly(c, 3.5f, 11.5f, 15, 11.5f, 15, 17, 10, 17);
                break;
            case CLIPBOARD:
                rrect(c, 6, 4, 18, 21, 1.5f); rrect(c, 9.5f, 2.5f, 14.5f, 5.5f, 1);
                line(c, 9, 10.5f, 15, 10.5f); line(c, 9, 14.5f, 15, 14.5f);
                break;
            case TRUCK:
                rrect(c, 2.5f, 7, 13.5f, 16, 1); poly(c, 13.5f, 10, 18.5f, 10, 21.5f, 13.5f, 21.5f, 16, 13.5f, 16);
                circle(c, 6.8f, 18, 1.8f); circle(c, 17.3f, 18, 1.8f);
                line(c, 2.5f, 18, 5, 18); line(c, 8.6f, 18, 15.5f, 18); line(c, 19.1f, 18, 21.5f, 18);
                break;
            case REDO:
                poly(c, 16, 7, 20.5f, 11.5f, 16, 16); poly(c, 20.5f, 11.5f, 9, 11.5f, 9, 17, 14, 17);
                break;
            case POCLIP:
                rrect(c, 6, 4, 18, 21, 1.5f); rrect(c, 9.5f, 2.5f, 14.5f, 5.5f, 1);
                line(c, 12, 9, 12, 15.5f); poly(c, 9.3f, 12.8f, 12, 15.8f, 14.7f, 12.8f);
                break;
            case BOXDOWN:
                line(c, 12, 1.8f, 12, 6.8f); poly(c, 9.3f, 4.3f, 12, 7.3f, 14.7f, 4.3f);
                // A two-point `poly` draws just one straight segment, the lid edge, on its own
                // before the box body.
                poly(c, 3, 10, 21, 10); poly(c, 3, 10, 3, 17.5f, 12, 21, 21, 17.5f, 21, 10);
                poly(c, 3, 10, 7.8f, 13.8f); poly(c, 21, 10, 16.2f, 13.8f);
                break;
            case WALLET:
                rrect(c, 3, 6, 21, 18.5f, 2); poly(c, 14.5f, 11, 21, 11, 21, 15.5f, 14.5f, 15.5f, 14.5f, 11);
                dot(c, 16.9f, 13.2f, 1);
                break;
            case SWAP:
                line(c, 4, 8, 19, 8); poly(c, 15.3f, 4.3f, 19.3f, 8, 15.3f, 11.7f);
                line(c, 20, 16, 5, 16); poly(c, 8.7f, 12.3f, 4.7f, 16, 8.7f, 19.7f);
                break;
            case FACTORY:
                line(c, 3, 20.5f, 21, 20.5f);
                // The sawtooth roof climbs twice from y = 14 up to y = 11 before the flat top that
                // reaches x = 20.
                poly(c, 4, 20.5f, 4, 11, 9.5f, 14, 9.5f, 11, 15, 14, 15, 11, 20, 11, 20, 20.5f);
                rrect(c, 10.2f, 16, 13.8f, 20.5f, 0.8f);
                break;
            case SLIDERS:
                line(c, 4, 7, 20, 7); circle(c, 9, 7, 1.9f);
                line(c, 4, 12, 20, 12); circle(c, 15, 12, 1.9f);
                line(c, 4, 17, 20, 17); circle(c, 7, 17, 1.9f);
                break;
            case NOTEBOOK:
                rrect(c, 4.5f, 5, 20, 19, 1.5f);
                line(c, 7.5f, 10, 17, 10); line(c, 7.5f, 13.5f, 13.5f, 13.5f); rrect(c, 13.5f, 15.3f, 18.5f, 18, 0.8f);
                break;
            case BOOK:
                poly(c, 6, 3.5f, 18, 3.5f, 18, 20, 6, 17.3f, 6, 3.5f);
                line(c, 6, 17.3f, 18, 20);
                break;
            case ADD:
                line(c, 12, 5, 12, 19); line(c, 5, 12, 19, 12);
                break;
            case DISMISS:
                line(c, 6, 6, 18, 18); line(c, 18, 6, 6, 18);
                break;
            case PHONE:
                // One closed polyline, with the first point repeated at the end, approximates the
                // handset outline using straight segments only.
                poly(c, 21.98f, 16.92f, 21.98f, 19.9f, 19.90f, 21.98f, 11.30f, 18.80f, 5.25f, 13.70f, 2.15f, 5.30f, 4.10f, 2.05f,
                    7.05f, 2.05f, 8.75f, 3.80f, 9.45f, 6.60f, 8.05f, 8.85f, 9.85f, 10.85f, 14.10f, 15.10f, 15.35f, 13.85f, 17.45f,
                    13.40f, 20.25f, 14.10f, 21.98f, 16.92f);
                break;
            case HELP:
                path.reset(); path.moveTo(9.2f, 9.6f); path.cubicTo(9.2f, 6.4f, 10.8f, 4.6f, 12.6f, 4.6f);
                path.cubicTo(14.6f, 4.6f, 15.9f, 6.1f, 15.9f, 8.0f); path.cubicTo(15.9f, 10.4f, 12.4f, 10.9f, 12.4f, 13.6f);
                c.drawPath(path, p); dot(c, 12.4f, 17.6f, 1.3f);
                break;
            case CHECKBOX_ON:
                // A rounded square built by hand from lines and `quadTo` corners of radius 2.5.
                // CHECKBOX_OFF draws the same outline without the tick, so the two stay the same
                // size.
                path.reset();
                path.moveTo(7, 4.5f); path.lineTo(17, 4.5f); path.quadTo(19.5f, 4.5f, 19.5f, 7);
                path.lineTo(19.5f, 17); path.quadTo(19.5f, 19.5f, 17, 19.5f); path.lineTo(7, 19.5f);
                path.quadTo(4.5f, 19.5f, 4.5f, 17); path.lineTo(4.5f, 7); path.quadTo(4.5f, 4.5f, 7, 4.5f);
                c.drawPath(path, p); line(c, 8.3f, 12.4f, 11, 15.2f); line(c, 11, 15.2f, 15.8f, 9.2f);
                break;
            case CHECKBOX_OFF:
                path.reset();
                path.moveTo(7, 4.5f); path.lineTo(17, 4.5f); path.quadTo(19.5f, 4.5f, 19.5f, 7);
                path.lineTo(19.5f, 17); path.quadTo(19.5f, 19.5f, 17, 19.5f); path.lineTo(7, 19.5f);
                path.quadTo(4.5f, 19.5f, 4.5f, 17); path.lineTo(4.5f, 7); path.quadTo(4.5f, 4.5f, 7, 4.5f);
                c.drawPath(path, p);
                break;
            case MIC:
                // The capsule body is drawn first. The path is then reset for the stand arc so the
                // two outlines are not joined by a stray segment.
                path.reset(); path.moveTo(10, 3.5f); path.lineTo(14, 3.5f); path.quadTo(15.5f, 3.5f, 15.5f, 5);
                path.lineTo(15.5f, 10); path.quadTo(15.5f, 13, 12, 13); path.quadTo(8.5f, 13, 8.5f, 10);
                path.lineTo(8.5f, 5); path.quadTo(8.5f, 3.5f, 10, 3.5f); c.drawPath(path, p);
                path.reset(); path.moveTo(6, 10.5f); path.cubicTo(6, 14.8f, 8.6f, 16.8f, 12, 16.8f);
                path.cubicTo(15.4f, 16.8f, 18, 14.8f, 18, 10.5f); c.drawPath(path, p);
                line(c, 12, 16.8f, 12, 19.8f); line(c, 9, 19.8f, 15, 19.8f);
                break;
            default:
                // Any type code not listed above draws this plain rounded square, so a bad code
                // still shows something visible.
                rrect(c, 5, 5, 19, 19, 2);
        }
    }
}
