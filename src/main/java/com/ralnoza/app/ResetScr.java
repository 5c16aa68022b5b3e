/*
 * Builds the full-reset page: a warning card listing what will be erased, a backup button, a
 * confirmation word field and an erase button. The erase handler calls main.performFullReset only
 * after two checks pass in order. First, a backup must have been written during this page's
 * lifetime; second, the typed word must match exactly after trimming. The backup flag lives in a
 * one-element array shared by both click handlers, so it starts false each time the page is
 * created.
 */
package com.ralnoza.app;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.OutputStream;

/** Full data reset page. Backup-first gate, then exact-word confirm. */
class ResetScr {

    public static View create(final MainActivity main) {
        main.setHelpKey("reset");
        LinearLayout page = Ui.page(main);
        page.addView(Ui.pageTitle(main, Str.t("ui.full.reset.2")));

        LinearLayout warn = Ui.compactCard(main);
        warn.addView(Ui.text(main, Str.t("ui.firm") + Firms
                .label(main), 16.0f, Ui.RED, true));
        // The extra line naming the current firm is only shown when more than one firm exists.
        if (Firms.firmIds(main).size() > 1) {
            warn.addView(Ui.small(main, Str.t("dialog.this.reset.will.erase.the")
                    + Firms.label(main)
                    + Str.t("dialog.only.the.other.firm.s")));
        }
        warn.addView(Ui.label(main, Str.t("dialog.this.action.will.permanently.erase")));
        warn.addView(Ui.small(main, Str.t("dialog.parties.ledgers.all.customers.and")));
        warn.addView(Ui.small(main, Str.t("dialog.all.bills.receipts.and.payments")));
        warn.addView(Ui.small(main, Str.t("dialog.all.purchases.and.supplier.orders")));
        warn.addView(Ui.small(main, Str.t("dialog.production.formulations.and.batches")));
        warn.addView(Ui.small(main, Str.t("dialog.stock.and.raw.materials")));
        warn.addView(Ui.small(main, Str.t("dialog.labour.accounts.attendance.and.payments")));
        warn.addView(Ui.small(main, Str.t("dialog.expenses.other.income.bank.accounts")));
        warn.addView(Ui.small(main, Str.t("dialog.journal.accounting.fiscal.years.and")));
        warn.addView(Ui.label(main, Str.t("dialog.afterwards.the.app.will.be")));
        page.addView(warn);

        // STEP 1 — mandatory final backup. Reset refuses to run until this has
        // succeeded.
        final boolean[] backupDone = { false };
        final Button bak = Ui.bigButton(main,
                Str.t("ui.step.1.create.backup"), Ui.BLUE);
        bak.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.safe(main, new Runnable() { public void run() {
                    // Export before opening the picker. A failed export must not
                    // leave a blank user-selected file behind.
                    final String json;
                    try {
                        json = Backup.exportJson(main.db, Firms.id(main));
                    } catch (Exception e) {
                        Ui.toast(main, Str.t("toast.could.not.create.the.backup") + Ui.userError(e));
                        return;
                    }
                    // The file name combines the firm id, a before-reset marker and today's date
                    // from SkyDb.today, so backups of different firms or days get distinct
                    // suggested names.
                    main.createDocument("sky-trader-backup-" + Firms.id(main)
                            + "-before-reset-"
                            + SkyDb.today() + ".json",
                            new MainActivity.DocCb() {
                        @Override public void onUri(Uri uri) {
                            OutputStream os = null;
                            try {
                                // The JSON was built before the picker opened; this callback only
                                // writes those bytes as UTF-8 to the chosen document.
                                os = main
                                        .getContentResolver()
                                        .openOutputStream(uri);
                                os.write(json.getBytes(
                                        "UTF-8"));
                                os.flush();
                                os.close();
                                // The flag is set only after write, flush and close all succeed;
                                // any exception jumps to the catch and leaves it false, which
                                // keeps the erase button blocked.
                                backupDone[0] = true;
                                bak.setText(Str.t("ui.final.backup.created"));
                                Ui.paintButton(bak,
                                        Ui.GREEN);
                                Ui.toast(main, Str.t("toast.final.backup.created.now.type"));
                            } catch (Exception e) {
                                // The stream is closed quietly here so that a failure in close
                                // does not replace the original error shown in the toast.
                                if (os != null) {
                                    try { os.close(); } catch (Exception ignored) { }
                                }
                                Ui.toast(main, Str.t("toast.error.writing.the.file") + Ui.userError(e));
                            }
                        }
                    });
                } });
            }
        });
        page.addView(bak);

        page.addView(Ui.label(main, Str.t("ui.step.2.to.confirm.type")));
        // The fixed word passed here is the same one the erase handler compares against below, so
        // both must change together.
        final EditText word = Ui.input(main, "ختم", false);
        page.addView(word);

        final Button wipe = Ui.bigButton(main, Str.t("ui.yes.erase.everything"),
                Ui.RED);
        wipe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.safe(main, new Runnable() { public void run() {
                    // The backup is checked before the word, so a correctly typed word still gets
                    // the backup-first message until a backup has been written.
                    if (!backupDone[0]) {
                        Ui.toast(main, Str.t("toast.first.create.the.final.backup"));
                        return;
                    }
                    // Surrounding spaces are tolerated by trim, but any other difference from the
                    // word refuses the reset.
                    if (!"ختم".equals(word.getText().toString().trim())) {
                        Ui.toast(main,
                                Str.t("toast.type.the.word.exactly.as"));
                        return;
                    }
                    main.performFullReset();
                } });
            }
        });
        page.addView(wipe);

        Button back = Ui.bigButton(main, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.back(); }
        });
        page.addView(back);

        return Ui.scroll(main, page);
    }
}
