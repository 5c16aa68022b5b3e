/*
 * Builds the general settings page as one scrolling column: a read-only summary of the business
 * profile with an edit button, cards of preference controls, then rows that open other settings
 * screens and a set of module switches. Every control reads its starting value from Profile when
 * the page is built, and its handler writes back to Profile. Several handlers also update a static
 * cache such as Ui.DATE_DMY, Ui.DECIMALS, Ui.QDECIMALS, Ui.CUR or Str's document preference.
 * Button captions are computed only here, so handlers that change a caption call a.refresh() after
 * saving.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

class SettingsGeneralScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-general");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);

        // Band 1 — Business profile
        page.addView(Ui.sectionBand(a, Str.t("v3121.set.application")));
        // The heading gets left and top padding only, so it lines up with the card below it.
        TextView bh = Ui.text(a, Str.t("ui.business.profile.2"), 19, Ui.BLUE, true);
        bh.setPadding(Ui.dp(a, 10), Ui.dp(a, 6), 0, 0);
        page.addView(bh);
        LinearLayout pc = Ui.compactCard(a);
        String company = Profile.company(a);
        // An empty company name is replaced by a placeholder text, so the card always has a title
        // line.
        pc.addView(Ui.text(a, company.isEmpty() ? Str.t("ui.profile.is.empty") : company, 17, Ui.INK, true));
        // With both an owner and a phone, they share one row split by a bullet. With only one of
        // them, it gets a line of its own, and with neither nothing is added. The phone is always
        // wrapped in Ui.ltr.
        boolean hasOwner = !Profile.owner(a).isEmpty(), hasPhone = !Profile.phone(a).isEmpty();
        if (hasOwner && hasPhone) {
            LinearLayout r3 = Ui.row(a);
            r3.addView(Ui.small(a, Str.t("ui.owner") + Profile.owner(a) + " • "));
            r3.addView(Ui.ltr(Ui.small(a, Profile.phone(a))));
            pc.addView(r3);
        } else if (hasOwner) pc.addView(Ui.small(a, Str.t("ui.owner") + Profile.owner(a)));
        else if (hasPhone) pc.addView(Ui.ltr(Ui.small(a, Profile.phone(a))));
        if (!Profile.address(a).isEmpty()) pc.addView(Ui.small(a, Profile.address(a)));
        pc.addView(Ui.small(a, Str.t("ui.these.details.appear.at.the")));
        Button pe = Ui.smallButton(a, Str.t("ui.edit.profile"), Ui.BLUE);
        // The profile screen is pushed as a new screen built by ProfileScr.create with false,
        // rather than being drawn into this page.
        pe.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ProfileScr.create(aa, false); } }); } });
        pc.addView(pe);
        page.addView(pc);

        // Band 2 — General settings
        TextView gh = Ui.text(a, Str.t("ui.general.settings"), 19, Ui.BLUE, true);
        gh.setPadding(Ui.dp(a, 10), Ui.dp(a, 12), 0, 0); page.addView(gh);
        LinearLayout dc = Ui.compactCard(a);
        // These arrays come from SettingsScr, so the caption lookup below and the dialog item
        // names use the same language lists as the app language setting.
        final String[] LANG_CODES = SettingsScr.LANG_CODES, LANG_NAMES = SettingsScr.LANG_NAMES;
        // 1. Language
        dc.addView(SettingsScr.languageButton(a));
        // 2. Appearance row
        dc.addView(SettingsScr.appearanceRow(a));
        // 3. Document language
        String dlc = Profile.docLanguage(a); String dln = Str.t("ui.document.language.app"); if (!"app".equals(dlc)) for (int i = 0; i < LANG_CODES.length; i++) if (LANG_CODES[i].equals(dlc)) dln = LANG_NAMES[i];
        // The caption starts as the follow-the-app label. It switches to a language name only when
        // the stored code is not "app" and matches an entry of LANG_CODES at the same index. For
        // example, a code equal to LANG_CODES[2] shows LANG_NAMES[2], and an unmatched code keeps
        // the follow-the-app label.
        Button dl = Ui.bigButton(a, Str.t("ui.document.language") + ": " + dln, Ui.GREY);
        dl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The index w of the chosen row picks both its label in items and its code in codes.
            // Row 0 is "app", and rows 1 to 7 pair LANG_NAMES[0..6] with codes[1..7]. For example,
            // picking row 2 stores "en" under the label LANG_NAMES[1].
            final String[] codes = {"app", "ur", "en", "hi", "ar", "es", "fr", "zh"};
            final String[] items = {Str.t("ui.document.language.app"), LANG_NAMES[0], LANG_NAMES[1], LANG_NAMES[2], LANG_NAMES[3], LANG_NAMES[4], LANG_NAMES[5], LANG_NAMES[6]};
            // The code is saved to Profile and also passed to Str.setDocPref, so Str picks up the
            // new document language as well as the stored setting.
            new AlertDialog.Builder(a).setTitle(Str.t("ui.document.language")).setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Profile.setDocLanguage(a, codes[w]); Str.setDocPref(codes[w]); Ui.toast(a, Str.t("toast.saved")); a.refresh(); } }).show();
        } });
        dc.addView(dl);
        // 3. Date format
        Button df = Ui.bigButton(a, Str.t("ui.date.format.2") + (Profile.dateDmy(a) ? "31/10/2026 (dd/MM/yyyy)" : Str.t("ui.31.october.2026.urdu.month")), Ui.GREY);
        // Row 0 is the month-name form and row 1 is dd/MM/yyyy. Only w == 1 sets the day-month
        // flag, which is stored in Profile and copied into the static Ui.DATE_DMY.
        df.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String[] items = {Str.t("ui.31.october.2026.urdu.month.2"), "31/10/2026 (dd/MM/yyyy)"};
            new AlertDialog.Builder(a).setTitle(Str.t("ui.date.format")).setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Profile.setDateDmy(a, w == 1); Ui.DATE_DMY = w == 1; a.refresh(); } }).show();
        } });
        dc.addView(df);
        // 3b. Decimal places
        Button dp = Ui.bigButton(a, Str.t("ui.decimal.places.money") + Profile.decimals(a) + Str.t("ui.qty") + Profile.qtyDecimals(a), Ui.GREY);
        // The caption shows the money decimals followed by the quantity decimals, both read from
        // Profile.
        dp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String[] o = {Str.t("ui.amount.0.decimals"), Str.t("ui.amount.2.decimals"), Str.t("ui.quantity.0.decimals"), Str.t("ui.quantity.2.decimals"), Str.t("ui.quantity.3.decimals")};
            // Rows 0 and 1 set money decimals to 0 or 2. Rows 2, 3 and 4 set quantity decimals to
            // 0, 2 or 3, with row 4 reached through the final else. For example, w = 3 stores 2
            // quantity decimals and sets Ui.QDECIMALS = 2, leaving money decimals unchanged.
            new AlertDialog.Builder(a).setTitle(Str.t("ui.decimal.places")).setItems(o, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { if (w == 0) { Profile.setDecimals(a, 0); Ui.DECIMALS = 0; } else if (w == 1) { Profile.setDecimals(a, 2); Ui.DECIMALS = 2; } else if (w == 2) { Profile.setQtyDecimals(a, 0); Ui.QDECIMALS = 0; } else if (w == 3) { Profile.setQtyDecimals(a, 2); Ui.QDECIMALS = 2; } else { Profile.setQtyDecimals(a, 3); Ui.QDECIMALS = 3; } a.refresh(); } }).show();
        } });
        dc.addView(dp);
        // 4. Default share format
        Button sd = Ui.bigButton(a, Str.t("ui.default.share.format") + Str.t("jpg".equals(Profile.shareDefault(a)) ? "ui.image.jpg" : "text".equals(Profile.shareDefault(a)) ? "ui.plain.text" : "ui.format.pdf.plain"), Ui.GREY);
        // The caption maps "jpg" to the image label and "text" to the plain-text label. Any other
        // stored value falls to the PDF label.
        sd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String[] o = {Str.t("ui.format.pdf"), Str.t("ui.image.jpg.2"), Str.t("ui.plain.text.2")};
            // The row index maps to a stored value: 0 is "pdf", 1 is "jpg" and anything else is
            // "text".
            new AlertDialog.Builder(a).setTitle(Str.t("dialog.in.which.format.should.the")).setItems(o, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Profile.setShareDefault(a, w == 0 ? "pdf" : w == 1 ? "jpg" : "text"); a.refresh(); } }).show();
        } });
        dc.addView(sd);
        // 5. Freight / delivery label
        dc.addView(Ui.label(a, Str.t("ui.freight.delivery.label.printed.on")));
        final EditText frInp = Ui.input(a, Str.t("ui.delivery.3"), false);
        frInp.setText(Profile.freightLabel(a));
        dc.addView(frInp);
        Button frSave = Ui.smallButton(a, Str.t("ui.save.label"), Ui.BLUE);
        // The label is trimmed before saving. There is no refresh here because this control shows
        // its own text and has no caption to rebuild.
        frSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Profile.setFreightLabel(a, frInp.getText().toString().trim()); Ui.toast(a, Str.t("toast.saved.3")); } });
        dc.addView(frSave);
        // 6. Print shipping address
        dc.addView(SettingsScr.toggleRow(a, "printShipAddress", true, Str.t("ui.print.shipping.address.on.invoice")));
        page.addView(dc);
        // 7. App currency + Manufacturing module
        TextView ah = Ui.text(a, Str.t("ui.app.settings"), 19, Ui.BLUE, true);
        ah.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), 0, 0); page.addView(ah);
        LinearLayout ac = Ui.compactCard(a);
        ac.addView(Ui.label(a, Str.t("ui.currency.symbol.name")));
        final EditText curInp = Ui.input(a, Str.t("ui.e.g.rs.or.or"), false);
        // The currency field starts with the stored value, so saving without edits writes back the
        // same text.
        curInp.setText(Profile.currency(a)); ac.addView(curInp);
        Button curSave = Ui.smallButton(a, Str.t("ui.save.currency"), Ui.BLUE);
        curSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The text is saved untrimmed. Ui.CUR is then read back through Profile.currency
            // rather than taken from the field, so the cache holds whatever Profile returns for
            // the new value.
            Profile.setCurrency(a, curInp.getText().toString()); Ui.CUR = Profile.currency(a);
            Ui.toast(a, Str.t("toast.currency.changed") + Ui.CUR); a.refresh();
        } });
        ac.addView(curSave);
        // This Profile flag can also be switched from the item settings screen. Here each change
        // is saved at once with a toast, without a refresh.
        android.widget.CheckBox mfCheck = new android.widget.CheckBox(a);
        mfCheck.setText(Str.t("ui.show.the.manufacturing.production.section")); mfCheck.setTextSize(16);
        mfCheck.setChecked(Profile.manufacturingEnabled(a));
        mfCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
            Profile.setManufacturingEnabled(a, checked);
            Ui.toast(a, Str.t(checked ? "toast.manufacturing.is.on" : "toast.manufacturing.off.production.buttons.will"));
        } });
        ac.addView(mfCheck);
        ac.addView(Ui.small(a, Str.t("ui.a.business.that.only.buys")));
        page.addView(ac);
        page.addView(Ui.small(a, Str.t("ui.note.changing.prices.does.not")));

        // Payment reminder template + default due days
        TextView tmh = Ui.text(a, Str.t("v311.reminders"), 19, Ui.BLUE, true);
        tmh.setPadding(Ui.dp(a, 10), Ui.dp(a, 12), 0, 0); page.addView(tmh);
        LinearLayout tmc = Ui.compactCard(a);
        tmc.addView(Ui.small(a, Str.t("v311.reminder.template.hint")));
        final EditText tmTpl = Ui.input(a, Str.t("v311.reminder.template"), false);
        tmTpl.setText(Profile.reminderTemplate(a));
        tmc.addView(tmTpl);
        tmc.addView(Ui.label(a, Str.t("v311.reminder.days")));
        // The days field starts from Profile.reminderDueDays, converted to text.
        final EditText tmDays = Ui.input(a, "0", true);
        tmDays.setText(String.valueOf(Profile.reminderDueDays(a)));
        tmc.addView(tmDays);
        Button tmSave = Ui.smallButton(a, Str.t("ui.save.2"), Ui.BLUE);
        tmSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The template is trimmed and saved along with the days. Both are written only
                // when this button is pressed, not when a field changes.
                Profile.setReminderTemplate(a, tmTpl.getText().toString().trim());
                // Ui.parse gets 0 as its fallback, and its result is narrowed to int before being
                // stored.
                Profile.setReminderDueDays(a, (int) Ui.parse(tmDays.getText().toString(), 0));
                Ui.toast(a, Str.t("toast.saved.3"));
            }
        });
        tmc.addView(tmSave);
        page.addView(tmc);
        // Security
        page.addView(Ui.sectionBand(a, Str.t("ui.security")));
        // Both passcode rows open the same SettingsSecurityScr screen.
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.app.passcode"), new MainActivity.SF() { public View create(MainActivity aa) { return SettingsSecurityScr.create(aa); } }));
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.edit.delete.passcode"), new MainActivity.SF() { public View create(MainActivity aa) { return SettingsSecurityScr.create(aa); } }));

        // Firm
        page.addView(Ui.sectionBand(a, Str.t("v3121.set.multifirm")));
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.firm.2"), new MainActivity.SF() { public View create(MainActivity aa) { return SettingsFirmScr.create(aa); } }));

        // Stock transfer
        page.addView(Ui.sectionBand(a, Str.t("v3121.set.stock.transfer")));
        // The stock transfer row opens the locations screen.
        page.addView(SettingsScr.bandChevron(a, Str.t("v3121.set.stock.transfer"), new MainActivity.SF() { public View create(MainActivity aa) { return LocationsScr.create(aa); } }));

        page.addView(Ui.sectionBand(a, Str.t("ui.backup")));
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.backup"), new MainActivity.SF() { public View create(MainActivity aa) { return BackupScr.create(aa); } }));

        // 'More Transactions' module toggles
        page.addView(Ui.sectionBand(a, Str.t("v3121.set.more.transactions")));
        // Each row wraps a module switch from SettingsScr.bareModuleToggle, keyed by the string
        // given here.
        page.addView(Ui.settingRow(a, Str.t("ui.estimate.quotation.2"), SettingsScr.bareModuleToggle(a, "estimates")));
        page.addView(Ui.settingRow(a, Str.t("ui.other.income.2"), SettingsScr.bareModuleToggle(a, "otherIncome")));
        page.addView(Ui.settingRow(a, Str.t("ui.order.book.2"), SettingsScr.bareModuleToggle(a, "orders")));
        page.addView(Ui.settingRow(a, Str.t("ui.delivery.notes.from.bills.2"), SettingsScr.bareModuleToggle(a, "deliveryNote")));
        page.addView(Ui.settingRow(a, Str.t("ui.returns.2"), SettingsScr.bareModuleToggle(a, "returns")));
        page.addView(Ui.settingRow(a, Str.t("v3121.fa.title"), SettingsScr.bareModuleToggle(a, "fixedAssets")));

        // The whole column is returned wrapped by Ui.scroll, so the page can be taller than the
        // screen.
        return Ui.scroll(a, page);
    }
}
