package com.ralnoza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the program the way its host does (MainActivity launched, main looper run)
 * and reads and taps the screen by the words shown on it. Language is English unless a test sets
 * another before start().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity a;

    protected Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** A set-up install: business profile saved, English, team-profile prompt already answered. */
    protected MainActivity start() {
        Profile.setLanguage(ctx(), "en");
        Profile.save(ctx(), "Owner", "Test Traders", "03001234567", "Main Bazar", "");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { d.dismiss(); idle(); }
        return a;
    }

    /** A first start, as on a new install. */
    protected MainActivity startFresh() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    protected void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for background threads that post back to the main looper. */
    protected void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        idle();
    }

    /** The window on top: the latest dialog still showing (forms stay open under their pickers), else the activity. */
    protected View top() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--)
            if (ds.get(i).isShowing()) return ds.get(i).getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    /** The words a key shows in the current language. */
    protected static String t(String key) { return Str.t(key); }

    /** The latest toast's words (Ui.toast shows them in its own text view), or "" when none. */
    protected String toast() {
        android.widget.Toast tt = ShadowToast.getLatestToast();
        if (tt == null) return "";
        if (tt.getView() instanceof TextView) return ((TextView) tt.getView()).getText().toString();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The text view whose whole text is the words; the last such when last is set. */
    protected TextView exact(String words, boolean last) {
        TextView hit = null;
        for (View v : views(top())) {
            if (v instanceof TextView && words.equals(((TextView) v).getText().toString().trim())) {
                hit = (TextView) v;
                if (!last) break;
            }
        }
        return hit;
    }

    protected void tapExact(String words) {
        TextView v = exact(words, false);
        if (v == null) throw new AssertionError("not on screen: " + words + "\n---\n" + screen());
        tap(v);
    }

    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    private static void walk(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
        }
    }

    /** All words on the top window, one text view a line. */
    protected String screen() {
        StringBuilder sb = new StringBuilder();
        for (View v : views(top())) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                CharSequence h = ((TextView) v).getHint();
                if (t != null && t.length() > 0) sb.append(t).append('\n');
                else if (h != null && h.length() > 0) sb.append(h).append('\n');
            }
        }
        return sb.toString();
    }

    /** The first view whose text or hint contains the words, or null. */
    protected TextView find(String words) {
        for (View v : views(top())) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            if (contains(t.getText(), words) || contains(t.getHint(), words)) return t;
        }
        return null;
    }

    private static boolean contains(CharSequence s, String w) { return s != null && s.toString().contains(w); }

    /** Taps the view showing the words (or its nearest clickable parent), then runs the looper. */
    protected void tap(String words) {
        TextView t = find(words);
        if (t == null) throw new AssertionError("not on screen: " + words + "\n---\n" + screen());
        tap(t);
    }

    protected void tap(View v) {
        View c = v;
        while (c != null && !c.isClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        if (c == null) throw new AssertionError("nothing clickable around: " + v);
        c.performClick();
        idle();
    }

    /** Types into the n-th (0-based) visible text field of the top window. */
    protected void type(int n, String value) {
        int i = 0;
        for (View v : views(top())) {
            if (v instanceof EditText && i++ == n) { ((EditText) v).setText(value); idle(); return; }
        }
        throw new AssertionError("no field " + n + "\n---\n" + screen());
    }

    /** Types into the n-th (0-based) visible field whose hint holds the words. */
    protected void type(String hintWords, int n, String value) {
        int i = 0;
        for (View v : views(top()))
            if (v instanceof EditText && contains(((EditText) v).getHint(), hintWords) && i++ == n) {
                ((EditText) v).setText(value); idle(); return;
            }
        throw new AssertionError("no field " + hintWords + " #" + n + "\n---\n" + screen());
    }

    /** Types into the text field whose hint holds the words. */
    protected void type(String hintWords, String value) {
        for (View v : views(top())) {
            if (v instanceof EditText && contains(((EditText) v).getHint(), hintWords)) {
                ((EditText) v).setText(value); idle(); return;
            }
        }
        throw new AssertionError("no field with hint " + hintWords + "\n---\n" + screen());
    }

    /** Pushes a screen as the program's own buttons do. */
    protected void open(MainActivity.SF sf) { a.push(sf); idle(); }
}
