/*
 * Builds the share, print and export controls used by document screens. iconButton, bar and the
 * PDF button in exportRow all end in choose. choose builds a dialog of three chips with chip(),
 * and every chip shares a one-element array that later holds that dialog. The JPG and PDF chips
 * call maker.make() fresh on each tap, while the TXT chip runs the caller's runnable. Print
 * buttons come from DocRender.printButton with the same maker.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The shared Share affordance:
 *   • bar(...)   — an action row with a share button, a print button and
 *                   an optional "more" menu.
 *   • choose(...)— the picker dialog offering JPG / PDF / TXT sharing.
 */
public class ShareUi {

    /** Icon-only share button that opens the choose() picker; the TXT
     *  branch is routed through txt. */
    public static LinearLayout iconButton(final MainActivity a,
                                          final DocRender.Maker maker,
                                          final Runnable txt) {
        // A 44dp square with a 20dp share icon in its centre and 4dp margins all round.
        Ui.PressLayout b = new Ui.PressLayout(a);
        b.restElevDp = 0;
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ibp = new LinearLayout.LayoutParams(
            Ui.dp(a, 44), Ui.dp(a, 44));
        ibp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        b.setLayoutParams(ibp);
        View bIc = new BillFormScr.ShareArrowIcon(a);
        bIc.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 20), Ui.dp(a, 20)));
        b.addView(bIc);
        // The button has no text, so this content description is its only accessible label.
        b.setContentDescription(Str.t("ui.share.2"));
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            // Forwards maker and txt unchanged, so a null maker is handled only inside choose.
            @Override public void onClick(View v) { ShareUi.choose(a, maker, txt); }
        });
        return b;
    }

    /** Action row: share + print, plus a "more" menu when menuLabels is
     *  non-empty. txt routes the TXT share branch. */
    public static LinearLayout bar(final MainActivity a,
                                   final DocRender.Maker maker,
                                   final Runnable txt,
                                   final String[] menuLabels,
                                   final Runnable[] menuActions) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Actions block sits on the trailing edge regardless of LTR/RTL ctx.
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // MATCH_PARENT width with WRAP_CONTENT height. The row must fill the width for the END
        // gravity to push the buttons to the trailing side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2));
        row.setLayoutParams(lp);
        row.addView(iconButton(a, maker, txt));
        row.addView(DocRender.printButton(a, maker));
        // With null or empty labels, no menu button is added and menuActions is never read.
        if (menuLabels != null && menuLabels.length > 0) {
            final Ui.PressLayout kebab = new Ui.PressLayout(a);
            kebab.restElevDp = 0;
            kebab.setGravity(Gravity.CENTER);
            TextView dots = Ui.text(a, "\u22EE", 20f, Ui.GREY, true);
            dots.setGravity(Gravity.CENTER);
            kebab.addView(dots);
            LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44));
            klp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
            kebab.setLayoutParams(klp);
            kebab.setContentDescription(Str.t("ui.more"));
            kebab.setClickable(true);
            kebab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new AlertDialog.Builder(a)
                        .setItems(menuLabels, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                // The tapped index is checked against menuActions, so extra labels
                                // do nothing. For example, with three labels and two actions,
                                // tapping the third gives which = 2, which is not below 2, so
                                // nothing runs. A null entry is skipped the same way.
                                if (menuActions != null && which < menuActions.length && menuActions[which] != null)
                                    menuActions[which].run();
                            }
                        }).show();
                }
            });
            row.addView(kebab);
        }
        return row;
    }

    /** The 3-arg form: the same row without a "more" menu. */
    public static LinearLayout bar(MainActivity a, DocRender.Maker maker, Runnable txt) {
        // Passing null labels means the menu branch in the full form is skipped.
        return bar(a, maker, txt, null, null);
    }

    /** One labeled chip of the share picker; a tap dismisses the dialog
     *  and runs the action. */
    private static LinearLayout chip(final MainActivity a, int icon, String label,
                                     final Runnable action, final AlertDialog[] d) {
        // A 78dp-wide tile with a 24dp blue icon above an 11sp bold label.
        Ui.PressLayout chip = new Ui.PressLayout(a);
        chip.restElevDp = 0; chip.setPressColors(Color.WHITE);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(chipBg(a, false));
        chip.setPadding(Ui.dp(a, 6), Ui.dp(a, 10),
                        Ui.dp(a, 6), Ui.dp(a, 8));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            Ui.dp(a, 78), -2);
        cp.setMargins(Ui.dp(a, 5), Ui.dp(a, 2),
                      Ui.dp(a, 5), Ui.dp(a, 2));
        chip.setLayoutParams(cp);
        chip.addView(Ico.of(a, icon, 24, Ui.BLUE));
        TextView tv = new TextView(a);
        tv.setText(label); tv.setTextSize(11f);
        tv.setTypeface(Fonts.primary(a, true));
        tv.setTextColor(Ui.INK); tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.setMargins(0, Ui.dp(a, 4), 0, 0);
        tv.setLayoutParams(tp);
        chip.addView(tv);
        chip.setClickable(true);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // d[0] is read when the chip is tapped, not when it is built. choose fills it only
                // after all three chips exist. The dialog closes first, then the action runs, and
                // a null action just closes it.
                if (d[0] != null) d[0].dismiss();
                if (action != null) action.run();
            }
        });
        return chip;
    }

    /** The chip's shape: white fill when idle, blue when selected. */
    private static GradientDrawable chipBg(MainActivity a, boolean selected) {
        // chip() always passes false, so chips here get a white fill, 10dp rounded corners and a
        // 1dp light grey border.
        GradientDrawable g = new GradientDrawable();
        g.setColor(selected ? Ui.BLUE : Color.WHITE);
        g.setCornerRadius(Ui.dp(a, 10));
        g.setStroke(Ui.dp(a, 1), selected ? Ui.BLUE
                                           : Color.rgb(203, 213, 225));
        return g;
    }

    /** The share picker with three labeled chips (JPG / PDF / TXT).
     *  maker may be null; the JPG/PDF chips then show an error toast. */
    public static void choose(final MainActivity a, final DocRender.Maker maker,
                              final Runnable txt) {
        LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        grid.setGravity(Gravity.CENTER);
        grid.setPadding(Ui.dp(a, 10), Ui.dp(a, 12),
                        Ui.dp(a, 10), Ui.dp(a, 12));
        // A one-element array, because the chip listeners can only capture final variables and the
        // dialog is created after they are.
        final AlertDialog[] d = new AlertDialog[1];
        grid.addView(chip(a, 23, Str.t("ui.format.jpg.plain"),
            new Runnable() { @Override public void run() {
                // A null maker, a thrown exception and a null result all end the same way: the
                // "could not be opened" toast, with no share.
                DocRender.Doc doc; try { doc = maker == null ? null : maker.make(); }
                catch (Exception e) { doc = null; }
                if (doc == null) { Ui.toast(a, Str.t("toast.share.could.not.be.opened")); return; }
                DocRender.shareJpg(a, doc);
            }}, d));
        grid.addView(chip(a, 19, Str.t("ui.format.pdf.plain"),
            new Runnable() { @Override public void run() {
                DocRender.Doc doc; try { doc = maker == null ? null : maker.make(); }
                catch (Exception e) { doc = null; }
                if (doc == null) { Ui.toast(a, Str.t("toast.share.could.not.be.opened")); return; }
                // Same guard as the JPG chip, but DocRender.sharePdf receives the document.
                DocRender.sharePdf(a, doc);
            }}, d));
        // TXT sharing is delegated to the caller's runnable.
        grid.addView(chip(a, 24, Str.t("ui.format.txt.plain"),
            new Runnable() { @Override public void run() {
                // With a null txt, tapping the chip only closes the dialog.
                if (txt != null) txt.run();
            }}, d));
        d[0] = new AlertDialog.Builder(a).setTitle(Str.t("share.title"))
            .setView(grid)
            .setNegativeButton(Str.t("ui.cancel"), null).create();
        d[0].show();
    }

    /** Export row for list/report screens: a PDF/share button, a print
     *  button and, when csv is non-null, a CSV/Excel button. */
    public static LinearLayout exportRow(final MainActivity a,
                                         final DocRender.Maker maker,
                                         final Runnable txt,
                                         final Runnable csv) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);   // trailing edge regardless of ctx
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(a, 6), Ui.dp(a, 2),
                      Ui.dp(a, 6), Ui.dp(a, 2));
        row.setLayoutParams(lp);
        // The button is labelled PDF, but it opens the full choose picker, so JPG and TXT are
        // offered as well.
        row.addView(Ui.iconButton(a, 33, Ui.RED,
            Str.t("ui.format.pdf.plain"), new View.OnClickListener() {
                @Override public void onClick(View v) { ShareUi.choose(a, maker, txt); }
            }));
        row.addView(DocRender.printButton(a, maker));
        // The CSV button exists only when csv is non-null. Its runnable is passed to Ui.safe
        // rather than run directly.
        if (csv != null) row.addView(Ui.iconButton(a, 32,
            Ui.GREEN, Str.t("ui.item.csv.xls"), new View.OnClickListener() {
                @Override public void onClick(View v) { Ui.safe(a, csv); }
            }));
        return row;
    }
}
