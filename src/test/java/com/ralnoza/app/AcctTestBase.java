package com.ralnoza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Accounting and manufacturing tests: the menu, pickers and dialogs as a user reaches them. */
public abstract class AcctTestBase extends AppTest {

    /** SaveGuard is static and re-arms on a 1.5 s timer the paused looper never reaches. */
    @org.junit.Before public void saveGuardOff() { SaveGuard.end(null); }

    /** Lets the save guard's timer run. */
    protected void later() { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); }

    /** Taps the last text view whose whole text is the words (menu rows come after their group heads). */
    protected void row(String words) {
        TextView hit = null;
        for (View v : views(top()))
            if (v instanceof TextView && words.equals(((TextView) v).getText().toString().trim())) hit = (TextView) v;
        if (hit == null) throw new AssertionError("not on screen: " + words + "\n---\n" + screen());
        tap(hit);
    }

    /** Menu tab, then the rows in turn. */
    protected void menu(String... rows) {
        row(t("ui.section.menu"));
        for (String r : rows) row(r);
    }

    /** The n-th (0-based) button whose text starts with the words. */
    protected void button(String words, int n) {
        int i = 0;
        for (View v : views(top()))
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(words) && i++ == n) { tap(v); return; }
        throw new AssertionError("no button " + words + " #" + n + "\n---\n" + screen());
    }

    protected AlertDialog dialog() {
        Dialog d = null;
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0 && d == null; i--) if (ds.get(i).isShowing()) d = ds.get(i);
        if (!(d instanceof AlertDialog)) throw new AssertionError("no dialog\n---\n" + screen());
        return (AlertDialog) d;
    }

    /** Picks the item holding the words in the list dialog on top. */
    protected void pick(String words) {
        AlertDialog d = dialog();
        ListAdapter ad = d.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            if (String.valueOf(ad.getItem(i)).contains(words)) { shadowOf(d).clickOnItem(i); idle(); return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) sb.append(ad.getItem(i)).append('\n');
        throw new AssertionError("no item " + words + " in\n" + sb);
    }

    /** Taps the dialog's positive (OK/Save/Yes) button. */
    protected void ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    /** Sets the n-th date button of the top window to the ISO date through its picker. */
    protected void date(int n, String iso) {
        int i = 0;
        for (View v : views(top())) {
            if (v instanceof Button && ((Button) v).getText().toString().contains(t("ui.tap.to.change")) && i++ == n) {
                tap(v);
                DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
                d.updateDate(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1, Integer.parseInt(iso.substring(8, 10)));
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no date field " + n + "\n---\n" + screen());
    }

    protected void assertOn(String words) {
        if (!screen().contains(words)) throw new AssertionError("expected on screen: " + words + "\n---\n" + screen());
    }

    /** Answers the file picker the screen just opened with a file holding the text. */
    protected void answerDoc(String text) {
        try {
            java.io.File f = java.io.File.createTempFile("doc", ".csv");
            java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
            org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
            android.content.Intent req = sa.getNextStartedActivityForResult().intent;
            sa.receiveResult(req, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(f)));
            idle();
        } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /** Taps the last button whose whole text is the words (row actions come after filter pills). */
    protected void lastButton(String words) {
        View hit = null;
        for (View v : views(top())) if (v instanceof Button && ((Button) v).getText().toString().equals(words)) hit = v;
        if (hit == null) throw new AssertionError("no button " + words + "\n---\n" + screen());
        tap(hit);
    }

    protected boolean anyDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog) return true;
        return false;
    }
}
