/*
 * Builds the settings hub screen and supplies shared settings widgets used by other settings
 * screens. create stacks a version label, a language button, an appearance row and navigation
 * rows; each row hands main.push a MainActivity.SF factory, so a target screen is only built when
 * its row is tapped. The toggle helpers bind a CheckBox to a Profile flag or module flag: they
 * read the flag once and write it on every change. pinManageDialog serves both the app passcode
 * and the edit/delete passcode, picked by its boolean, and calls main.refresh after any change.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Settings hub, appearance and language pickers, settings rows and passcode dialogs. */
class SettingsScr {

    // ---- App Language (7 languages, Urdu first) ----
    public static final String[] LANG_CODES = {"ur", "en", "hi", "ar", "es", "fr", "zh"};
    /**
     * LANG_CODES, LANG_NAMES and LANG_TOASTS are parallel arrays: index i in each describes the
     * same language, so the position tapped in the picker selects both the code to store and the
     * toast to show. Adding a language means adding an entry at the same position in all three.
     */
    public static final String[] LANG_NAMES = {
        "اردو (Urdu)", "English", "हिन्दी (Hindi)", "العربية (Arabic)",
        "Español (Spanish)", "Français (French)", "中文 (Chinese)"
    };
    /**
     * Shown once by languageButton after a pick, chosen by the same index as the stored code;
     * these texts are literal and do not go through Str.
     */
    public static final String[] LANG_TOASTS = {
        "زبان اردو مقرر ہو گئی", "Language set to English — screens refresh as you navigate",
        "\u092d\u093e\u0937\u093e \u0939\u093f\u0928\u094d\u0926\u0940 \u0938\u0947\u091f \u0915\u0930 \u0926\u0940 \u0917\u0908 \u0939\u0948 \u2014 \u0938\u094d\u0915\u094d\u0930\u0940\u0928 \u0906\u0917\u0947 \u092c\u0922\u093c\u0924\u0947 \u0939\u0940 \u092c\u0926\u0932 \u091c\u093e\u090f\u0901\u0917\u0940",
        "تم تعيين اللغة العربية — ستتحدّث الشاشات أثناء التنقّل",
        "Idioma establecido en español — las pantallas se actualizarán al navegar",
        "Langue définie : français — les écrans se mettront à jour au fil de la navigation",
        "语言已设置为中文 — 浏览时界面将随之刷新"
    };

    // === HUB ===
    public static View create(final MainActivity main) {
        // Registers "settings" as the help key for the screen being built.
        main.setHelpKey("settings");
        final SkyDb db = main.db;
        LinearLayout c = Ui.page(main);
        // The header joins the fixed app name with whatever label DocRender.verLabel returns.
        TextView ver = Ui.text(main, "AI Munshi " + DocRender.verLabel(main), 16, Ui.INK, true);
        ver.setPadding(Ui.dp(main, 10), Ui.dp(main, 8), 0, Ui.dp(main, 4));
        c.addView(ver);

        // App Language : selectable language list
        c.addView(languageButton(main));
        // Appearance row — visual theme picker

        c.addView(appearanceRow(main));
        TextView st = Ui.text(main, Str.t("unit.settings"), 19, Ui.BLUE, true);
        st.setPadding(Ui.dp(main, 10), Ui.dp(main, 6), 0, 0);
        c.addView(st);
        // Row 1: Unit Settings
        Button btnUnit = Ui.bigButton(main, Str.t("unit.settings"), Ui.BLUE);
        btnUnit.setOnClickListener(new View.OnClickListener() {
            // The anonymous SF defers building the unit settings screen until the tap; main.push
            // receives the factory, not a ready view.
            public void onClick(View v) { main.push(new MainActivity.SF() {
                public View create(MainActivity a) { return UnitUi.UnitSettingsScr.create(a); } }); }
        });
        c.addView(btnUnit);
        // Each setRow pairs a title key and subtitle key with a screen factory. Several rows share
        // a target: the taxes row opens SettingsTxnScr like the transactions row, the reminders
        // row opens SettingsGeneralScr, and the team profiles row opens SettingsSecurityScr.
        c.addView(Ui.setRow(main, Str.t("v311.set.general"), Str.t("v311.set.general.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsGeneralScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.transactions"), Str.t("v311.set.transactions.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsTxnScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.print"), Str.t("v311.set.print.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsPrintScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v3121.rep.group.taxes"), Str.t("v3111.tax.title"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsTxnScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("ui.team.profiles.roles"), Str.t("v311.set.security.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsSecurityScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.reminders"), Str.t("v311.reminder.template.hint"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsGeneralScr.create(a); } }));
        // Row 2: Party Settings
        c.addView(Ui.setRow(main, Str.t("v3121.set.party.settings"), Str.t("v311.set.partyitems.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsPartyScr.create(a); } }));
        // Row 3: Item Settings
        c.addView(Ui.setRow(main, Str.t("v3121.set.item.settings"), Str.t("v311.set.partyitems.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsItemScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.partyitems"), Str.t("v311.set.partyitems.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsPartyItemsScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.security"), Str.t("v311.set.security.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsSecurityScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.firm"), Str.t("v311.set.firm.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsFirmScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v314.store.title"), Str.t("v314.store.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return OnlineStoreScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("parts.title"), Str.t("v311.set.modules.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return SettingsModulesScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("v311.set.danger"), Str.t("v311.set.danger.sub"),
                new MainActivity.SF() { public View create(MainActivity a) { return ResetScr.create(a); } }));
        // Returns the column wrapped by Ui.scroll rather than the bare column.
        return Ui.scroll(main, c);
    }

    /** App Language button : shows current language, opens a one-tap list. */
    static Button languageButton(final MainActivity main) {
        // Falls back to the first name when the stored code matches no entry. The loop keeps
        // scanning after a match and calls Profile.language on every pass. Example: a stored "es"
        // matches index 4, so the label ends with LANG_NAMES[4].
        String current = LANG_NAMES[0];
        for (int i = 0; i < LANG_CODES.length; i++)
            if (LANG_CODES[i].equals(Profile.language(main))) current = LANG_NAMES[i];
        // The label is fixed when the button is built, so it shows a new choice only after the
        // screen is rebuilt.
        Button b = Ui.bigButton(main, "App Language / زبان: " + current, Ui.GREY);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(main)
                    .setTitle("App Language / زبان منتخب کریں")
                    .setItems(LANG_NAMES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Stores the code before switching the Str locale, so the tab that
                            // showTab(3) displays afterwards is built with the new strings.
                            Profile.setLanguage(main, LANG_CODES[which]);
                            Str.setLocale(LANG_CODES[which]);
                            Ui.toast(main, LANG_TOASTS[which]);
                            main.showTab(3);
                        }
                    }).show();
            }
        });
        return b;
    }

    // ---- Appearance : visual tap-to-pick theme picker ----
    static String themeName(int id) {
        // Only the locale "ur" gets the Urdu names; every other locale, including Hindi and
        // Arabic, gets the English ones.
        boolean ur = "ur".equals(Str.locale());
        String[] u = {"فلوئنٹ لائٹ", "فلوئنٹ ڈارک", "سافٹ بلو", "گریفائٹ"};
        String[] e = {"Fluent Light", "Fluent Dark", "Soft Blue", "Graphite"};
        // The id goes through Ui.clampThemeId before indexing either four-entry array.
        return (ur ? u : e)[Ui.clampThemeId(id)];
    }

    static LinearLayout appearanceRow(final MainActivity main) {
        // tappable summary row showing the current theme name; tap -> bottom-sheet picker
        TextView value = Ui.text(main, themeName(Profile.appThemeId(main)), 14, Ui.GREY, false);
        // The summary row shows the current theme name. Each tap builds a fresh option list and a
        // new bottom sheet.
        LinearLayout row = Ui.settingRow(main, Str.t("ui.appearance"), value);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout b = Ui.col(main);
                // A one-element holder lets the option listeners, created inside the loop, reach
                // the sheet, which Ui.bottomSheet only returns after the loop has finished.
                final Dialog[] dRef = new Dialog[1];
                for (int tid = 0; tid < Ui.THEME_SWATCH.length; tid++) {
                    final Ui.PressLayout opt = new Ui.PressLayout(main);   // press feedback
                    opt.setOrientation(LinearLayout.HORIZONTAL); opt.setGravity(Gravity.CENTER_VERTICAL);
                    // Swatch slots as used here: 0 fills the outer square; 1 is the option
                    // background, the press colour and the inner fill; 2 colours the dot and the
                    // check mark; 3 colours the name text.
                    int[] sw = Ui.THEME_SWATCH[tid];
                    opt.setBackground(MainActivity.roundedBg(sw[1], Ui.BORDER, 12, main));
                    opt.setPressColors(sw[1]);
                    opt.setPadding(Ui.dp(main, 12), Ui.dp(main, 10), Ui.dp(main, 12), Ui.dp(main, 10));
                    LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    olp.setMargins(Ui.dp(main, 4), Ui.dp(main, 4), Ui.dp(main, 4), Ui.dp(main, 4)); opt.setLayoutParams(olp);
                    LinearLayout sq = Ui.col(main);
                    sq.setBackground(MainActivity.roundedBg(sw[0], Ui.BORDER, 8, main));
                    sq.setPadding(Ui.dp(main, 6), Ui.dp(main, 6), Ui.dp(main, 6), Ui.dp(main, 6));
                    LinearLayout inner = Ui.col(main);
                    inner.setBackground(MainActivity.roundedBg(sw[1], sw[1], 4, main));
                    inner.setPadding(Ui.dp(main, 8), Ui.dp(main, 5), Ui.dp(main, 8), Ui.dp(main, 5));
                    inner.addView(Ui.text(main, "●", 12, sw[2], true));
                    sq.addView(inner); opt.addView(sq);
                    TextView nm = Ui.text(main, themeName(tid), 15, sw[3], true);
                    LinearLayout.LayoutParams nlp = Ui.lpW(1); nlp.setMargins(Ui.dp(main, 10), 0, 0, 0); nm.setLayoutParams(nlp);
                    opt.addView(nm);
                    // Compares the raw stored id, not the clamped one, with the loop index when
                    // deciding where the check mark goes.
                    if (tid == Profile.appThemeId(main)) opt.addView(Ui.text(main, "✓", 17, sw[2], true));
                    // A final copy of the loop counter, because the anonymous listener can only
                    // capture a final or effectively final variable.
                    final int tid2 = tid;
                    opt.setClickable(true);
                    opt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View z) {
                            // Saves the id and applies it to Ui, then dismisses the sheet if the
                            // holder is set and recreates the activity so views are rebuilt with
                            // the new theme. recreate runs even when dRef[0] is still null.
                            Profile.setAppThemeId(main, tid2); Ui.applyThemeId(tid2);
                            Ui.toast(main, Str.t("toast.theme.colour.changed"));
                            if (dRef[0] != null) dRef[0].dismiss(); main.recreate();
                        }
                    });
                    b.addView(opt);
                }
                dRef[0] = Ui.bottomSheet(main, Str.t("ui.appearance"), b, null, null, null, null);
            }
        });
        return row;
    }

    /** Standard Settings checkbox — reads & writes the Profile flag immediately. */
    static CheckBox toggleRow(final MainActivity main, final String key,
                              boolean def, String label) {
        CheckBox cb = new CheckBox(main);
        cb.setText(label); cb.setTextSize(16);
        // Sets the starting state from Profile.bool with def before the listener is attached, so
        // loading the value does not write it back.
        cb.setChecked(Profile.bool(main, key, def));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                // Each change is written at once; there is no separate save step.
                Profile.setBool(main, key, on);
            }
        });
        return cb;
    }

    // ---- grouped-list cells (settings bands) ----
    /** Toggle: a CheckBox stripped of its text label. */
    static CheckBox bareToggle(final MainActivity main, final String key, boolean def) {
        CheckBox cb = new CheckBox(main);
        // Same binding as toggleRow but with empty text, so the label can sit elsewhere in a row,
        // as bandToggle arranges through Ui.settingRow.
        cb.setText("");
        cb.setChecked(Profile.bool(main, key, def));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                Profile.setBool(main, key, on);
            }
        });
        return cb;
    }

    /** Row: label left, CheckBox toggle right. */
    static LinearLayout bandToggle(MainActivity main, String label, String key, boolean def) {
        return Ui.settingRow(main, label, bareToggle(main, key, def));
    }

    /** Row: label left, "‹" disclosure, tap pushes the given screen. */
    static LinearLayout bandChevron(final MainActivity main, String label,
                                    final MainActivity.SF screen) {
        // The glyph is fixed text. The same factory object is handed to main.push on every tap.
        LinearLayout row = Ui.settingRow(main, label, Ui.text(main, "‹", 22, Ui.BLUE, true));
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { main.push(screen); }
        });
        return row;
    }

    /** Toggle for a module flag. */
    static CheckBox bareModuleToggle(final MainActivity main, final String key) {
        CheckBox cb = new CheckBox(main);
        cb.setText("");
        // Module toggles go through Profile.moduleOn and Profile.setModule instead of the bool
        // store, and take no default value.
        cb.setChecked(Profile.moduleOn(main, key));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                Profile.setModule(main, key, on);
            }
        });
        return cb;
    }

    /** A module checkbox — reads & writes the Profile module flag. */
    static CheckBox moduleRow(final MainActivity main, final String key, String label) {
        // A labelled variant of bareModuleToggle with identical read and write behaviour.
        CheckBox cb = new CheckBox(main);
        cb.setText(label); cb.setTextSize(16);
        cb.setChecked(Profile.moduleOn(main, key));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                Profile.setModule(main, key, on);
            }
        });
        return cb;
    }

    /**
     * Manage the app- or edit/delete-passcode.
     * off -> [Set passcode]. on -> [Change passcode] + [Disable passcode].
     */
    static void pinManageDialog(final MainActivity main, final boolean editPin) {
        // The current lock state decides the menu: when enabled it has two entries (change,
        // disable); when disabled it has one (set).
        boolean on = editPin ? Profile.editLockEnabled(main) : Profile.appLockEnabled(main);
        final String[] opts = on
                ? new String[]{ Str.t("ui.change.passcode"), Str.t("ui.disable.passcode") }
                : new String[]{ Str.t("ui.set.passcode") };
        new AlertDialog.Builder(main)
            .setTitle(Str.t(editPin ? "ui.edit.delete.passcode" : "ui.app.passcode"))
            .setItems(opts, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Index 1 exists only when the passcode is on, so this branch is the disable
                    // entry. Index 0 in either state falls through to PIN entry, which serves both
                    // set and change.
                    if (on && which == 1) {       // Disable passcode
                        if (editPin) Profile.disableEditLock(main);
                        else         Profile.disableAppLock(main);
                        Ui.toast(main, Str.t("ui.passcode.disabled"));
                        // Refreshing lets screens such as SettingsSecurityScr rebuild labels that
                        // were chosen from the old lock state.
                        main.refresh();
                        return;
                    }
                    // Set or Change -> ask for the new 4-digit PIN
                    final EditText et = new EditText(main);
                    et.setHint(Str.t("ui.4.digits"));
                    // A number keyboard with masked input.
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et.setTextSize(22);
                    new AlertDialog.Builder(main)
                        .setTitle(Str.t("ui.new.passcode.4.digits"))
                        .setView(et)
                        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface z, int w) {
                                Ui.safe(main, new Runnable() { public void run() {
                                    // Trims the input, then requires exactly four characters. "
                                    // 1234 " becomes "1234" and is saved; "123" shows the length
                                    // toast and returns with nothing stored. The positive button
                                    // closes the prompt in both cases, so a retry starts from the
                                    // menu again.
                                    String pin = et.getText().toString().trim();
                                    if (pin.length() != 4) { Ui.toast(
                                            main, Str.t("ui.passcode.must.be.exactly.4")); return; }
                                    // The same editPin flag that chose the dialog title decides
                                    // which PIN is written.
                                    if (editPin) Profile.setEditPin(main, pin);
                                    else         Profile.setAppPin(main, pin);
                                    Ui.toast(main, Str.t("ui.passcode.set.keep.it.written"));
                                    main.refresh();
                                } });
                            }
                        })
                        .setNegativeButton(Str.t("ui.cancel"), null).show();
                }
            }).show();
    }

}
