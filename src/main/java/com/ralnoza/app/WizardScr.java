/*
 * Runs first-run setup as three screens pushed onto MainActivity. step1 returns a MainActivity.SF
 * whose create builds the profile form. step2 changes the language at once when one is picked.
 * Currency, date order and decimals are saved to Profile and copied into Ui's static fields only
 * when Next is pressed. step3 links to other screens, and only its Finish and Later buttons call
 * Profile.markDone and then return to tab 0. Skipping step 2 leaves the currency, date and decimal
 * inputs unsaved.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * First-run wizard. Step 1 is the profile form, step 2 collects language, currency, date
 * format and decimal places, and step 3 offers optional shortcuts plus "finish", which marks
 * setup done (markDone). Steps 2 and 3 can be skipped.
 */
public class WizardScr {
    /** STEP 1 — profile form. */
    public static MainActivity.SF step1() {
        return new MainActivity.SF() {
            @Override
            public View create(MainActivity a) {
                return ProfileScr.create(a, true, true);
            }
        };
    }

    /** STEP 2 — language, currency, date format and decimals, pre-filled from Profile. */
    public static View step2(final MainActivity a) {
        a.setHelpKey("wizard");
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("v3111.wiz.step2")));
        // Language first: picking one sets the locale immediately.
        final String[] LANG_CODES = {"ur", "en", "hi", "ar", "es", "fr", "zh"};
        final String[] LANG_NAMES = {"اردو (Urdu)", "English", "हिन्दी (Hindi)", "العربية (Arabic)", "Español (Spanish)", "Français (French)", "中文 (Chinese)"};
        // The label falls back to the first name when the stored code is not in the list. For
        // example, a stored "en" matches index 1 and shows "English".
        String cur = LANG_NAMES[0];
        for (int i = 0; i < LANG_CODES.length; i++) if (LANG_CODES[i].equals(Profile.language(a))) cur = LANG_NAMES[i];
        final Button langBtn = Ui.bigButton(a, Str.t("v3111.wiz.language") + ": " + cur, Ui.GREY);
        langBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(a).setTitle(Str.t("v3111.wiz.language"))
                        .setItems(LANG_NAMES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int i) {
                                // The code is saved and the locale is switched before the button
                                // text is rebuilt. This lets Str.t return the label in the newly
                                // chosen language.
                                Profile.setLanguage(a, LANG_CODES[i]);
                                Str.setLocale(LANG_CODES[i]);
                                langBtn.setText(Str.t("v3111.wiz.language") + ": " + LANG_NAMES[i]);
                            }
                        }).show();
            }
        });
        c.addView(langBtn);
        final EditText curEt = Ui.input(a, Str.t("v3111.wiz.currency"), false);
        curEt.setText(Profile.currency(a));
        c.addView(Ui.label(a, Str.t("v3111.wiz.currency")));
        c.addView(curEt);
        // This is a one-element array because the anonymous listeners cannot reassign a local
        // variable, but they can change an array slot.
        final boolean[] curDmy = {Profile.dateDmy(a)};
        final Button[] fmtPills = Ui.pillPair(a, Str.t("v3111.wiz.date.dmy"), Str.t("v3111.wiz.date.mdy"));
        // Highlight index 0 means day-month-year and index 1 means month-day-year, matching the
        // pill order.
        Ui.paintPills(fmtPills, curDmy[0] ? 0 : 1);
        fmtPills[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curDmy[0] = true;
                Ui.paintPills(fmtPills, 0);
            }
        });
        fmtPills[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curDmy[0] = false;
                Ui.paintPills(fmtPills, 1);
            }
        });
        c.addView(Ui.label(a, Str.t("v3111.wiz.datefmt")));
        c.addView(Ui.pillRow(a, fmtPills));
        final EditText decEt = Ui.input(a, Str.t("v3111.wiz.decimals"), true);
        decEt.setText(String.valueOf(Profile.decimals(a)));
        c.addView(Ui.label(a, Str.t("v3111.wiz.decimals")));
        c.addView(decEt);
        Button next = Ui.bigButton(a, Str.t("v3111.wiz.next"), Ui.BLUE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cv = curEt.getText().toString().trim();
                // A blank currency field keeps the stored currency and leaves Ui.CUR as it was.
                if (!cv.isEmpty()) {
                    Profile.setCurrency(a, cv);
                    Ui.CUR = cv;
                }
                Profile.setDateDmy(a, curDmy[0]);
                Ui.DATE_DMY = curDmy[0];
                // Unparseable text falls back to the current stored decimals, and the result is
                // clamped to 0 through 4. For example, "7" becomes 4 and "-2" becomes 0.
                int d = (int) Ui.parse(decEt.getText().toString(), Profile.decimals(a));
                if (d < 0) d = 0;
                if (d > 4) d = 4;
                Profile.setDecimals(a, d);
                Ui.DECIMALS = d;
                // Step 3 is pushed on top rather than replacing this screen.
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return step3(aa);
                    }
                });
            }
        });
        c.addView(next);
        Button skip = Ui.bigButton(a, Str.t("ui.later.continue"), Ui.GREY);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing on this page is saved here. Only the language was already stored when it
                // was picked.
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return step3(aa);
                    }
                });
            }
        });
        c.addView(skip);
        return Ui.scroll(a, c);
    }

    /** STEP 3 — optional shortcuts + "finish" (marks setup done). */
    public static View step3(final MainActivity a) {
        a.setHelpKey("wizard");
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("v3111.wiz.step3")));
        Button passcode = Ui.bigButton(a, Str.t("v3111.wiz.passcode"), Ui.ORANGE);
        passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the shortcuts below, this pushes another screen and does not mark setup
                // done. Returning from it comes back to step 3.
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return SettingsScr.create(aa);
                    }
                });
            }
        });
        c.addView(passcode);
        Button firstParty = Ui.bigButton(a, Str.t("v3111.wiz.first.party"), Ui.GREEN);
        firstParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return PartyFormScr.create(aa, true, 0L);
                    }
                });
            }
        });
        c.addView(firstParty);
        Button firstItem = Ui.bigButton(a, Str.t("v3111.wiz.first.item"), Ui.GREEN);
        firstItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return ProductFormScr.create(aa, 0L);
                    }
                });
            }
        });
        c.addView(firstItem);
        Button restore = Ui.bigButton(a, Str.t("v3111.wiz.restore"), Ui.ORANGE);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity aa) {
                        return BackupScr.create(aa);
                    }
                });
            }
        });
        c.addView(restore);
        Button finish = Ui.bigButton(a, Str.t("v3111.wiz.finish"), Ui.BLUE);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // markDone runs before the tab switch, so setup is recorded before the wizard is
                // left.
                Profile.markDone(a);
                a.showTab(0);
            }
        });
        c.addView(finish);
        Button later = Ui.bigButton(a, Str.t("ui.later.continue"), Ui.GREY);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does exactly what Finish does. Both end the wizard and mark setup done.
                Profile.markDone(a);
                a.showTab(0);
            }
        });
        c.addView(later);
        return Ui.scroll(a, c);
    }
}
