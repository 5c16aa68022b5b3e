/*
 * Launches MainActivity under Robolectric, replays the taps listed in the "taps" system property,
 * and paints the final window into a PNG. Each word is looked up by find in the topmost window
 * chosen by top, and the click goes to its nearest clickable ancestor. The main looper is idled
 * after launch and after every click, so posted work and new dialogs exist before the next lookup.
 * The activity is drawn full size by draw, and a showing dialog is measured and painted centred
 * over a dimmed copy of it.
 */
package com.ralnoza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, as its host does it (not one of the tests): Robolectric launches MainActivity,
 * the main looper runs, the taps named in -Dtaps="words,words" are made in turn, and the window (with
 * a dialog over it, if one shows) is drawn into target/screen.png.
 *   mvn -q test -Dtest=Start [-Dtaps="Later,Menu"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String taps = System.getProperty("taps", "");
        // An empty property splits to one empty entry, which is skipped, so no taps are made.
        for (String words : taps.split(",")) {
            if (words.trim().isEmpty()) continue;
            View v = find(top(a), words.trim());
            if (v == null) throw new AssertionError("not on screen: " + words);
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Exact measure specs make the decor view fill the whole bitmap.
        draw(root, c, bmp.getWidth(), bmp.getHeight());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // The dialog gets 90% of the width with integer division, so 1080 gives 972.
            int w = bmp.getWidth() * 9 / 10;
            // The height is capped at the bitmap's height, so the dialog takes only the height its
            // content needs.
            dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            // A translucent black wash dims the activity behind the dialog.
            c.drawARGB(120, 0, 0, 0);
            c.save();
            // This centres the dialog. Across, (1080 − 972) / 2 gives a 54-pixel left offset.
            c.translate((bmp.getWidth() - w) / 2f, (bmp.getHeight() - dv.getMeasuredHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        File out = new File("target/screen.png");
        // Creates target/ if it does not exist, so the file stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    private static void draw(View v, Canvas c, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        v.draw(c);
    }

    private static View top(MainActivity a) {
        // The latest dialog may already be dismissed, so it is used only while it is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    private static View find(View v, String words) {
        // Hidden or gone views are skipped together with all of their children.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches by substring. The first TextView in depth-first child order wins.
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(words)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), words);
                if (f != null) return f;
            }
        }
        return null;
    }
}
