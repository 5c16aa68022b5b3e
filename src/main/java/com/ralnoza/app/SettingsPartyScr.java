/*
 * Builds a party settings page of rows that each show a stored value and, when tapped, open a
 * dialog that writes a new value through a.db. Each dialog then updates that row's value text in
 * place. Credit mode and approval overrides use pick lists, while match tolerance and the expense
 * limit use numeric input clamped at zero. create stacks these four rows under a section band,
 * then adds a toggle and chevron bands that lead to other screens.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** ===== settings: credit-limit + approvals + purchase match settings ===== */
class SettingsPartyScr {

    /**
     * The mode strings are compared literal-first, so a null mode is handled. Anything other than
     * "off" or "block", including null or an unknown value, shows the warn label.
     */
    static String creditModeLabel(String mode) {
        if ("off".equals(mode)) return Str.t("credit.mode.off");
        if ("block".equals(mode)) return Str.t("unit.neg.block");
        return Str.t("unit.neg.warn");
    }

    /**
     * The value TextView is final so the dialog listener can rewrite it after a pick, without
     * rebuilding the page.
     */
    static LinearLayout creditModeRow(final MainActivity a) {
        final TextView val = Ui.text(a, creditModeLabel(CreditLimit.mode(a.db)), 14, Ui.GREY, false);
        LinearLayout row = Ui.settingRow(a, Str.t("credit.mode"), val);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // modes and labels are index-aligned, so the dialog's item index w selects both the
            // stored string and its label. For example, tapping the second item stores "warn".
            final String[] modes = new String[]{"off","warn","block"};
            final String[] labels = new String[]{ creditModeLabel(modes[0]), creditModeLabel(modes[1]), creditModeLabel(modes[2]) };
            new AlertDialog.Builder(a).setTitle(Str.t("credit.mode"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        a.db.setSetting("creditLimit.mode", modes[w]);
                        val.setText(creditModeLabel(modes[w]));
                    }
                }).show();
        }});
        return row;
    }

    /** Turns approval overrides on or off. */
    static LinearLayout approvalsRow(final MainActivity a) {
        // The off state reuses the "credit.mode.off" label key, so both rows show the same word
        // for off.
        final TextView val = Ui.text(a, Str.t(Approvals.enabled(a.db) ? "approval.on" : "credit.mode.off"), 14, Ui.GREY, false);
        LinearLayout row = Ui.settingRow(a, Str.t("approval.overrides"), val);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String[] labels = new String[]{ Str.t("credit.mode.off"), Str.t("approval.on") };
            // vals runs parallel to labels: index 0 turns overrides off and index 1 turns them on.
            final boolean[] vals = new boolean[]{ false, true };
            new AlertDialog.Builder(a).setTitle(Str.t("approval.overrides"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Approvals.setEnabled(a.db, vals[w]);
                        val.setText(Str.t(vals[w] ? "approval.on" : "credit.mode.off"));
                    }
                }).show();
        }});
        return row;
    }

    /** The price tolerance percentage used for matching. */
    static LinearLayout matchToleranceRow(final MainActivity a) {
        final TextView val = Ui.text(a, Ui.num(Grns.tolerancePct(a.db)) + " %", 14, Ui.GREY, false);
        LinearLayout row = Ui.settingRow(a, Str.t("match.tolerance"), val);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The input is refilled from the stored tolerance each time the dialog opens, so it
            // shows the last saved value rather than the last typed one.
            final EditText et = Ui.input(a, "0", true); et.setText(Ui.num(Grns.tolerancePct(a.db)));
            LinearLayout col = Ui.col(a); col.setPadding(Ui.dp(a,16), Ui.dp(a,8), Ui.dp(a,16), 0); col.addView(et);
            new AlertDialog.Builder(a).setTitle(Str.t("match.tolerance")).setView(col)
                .setNegativeButton(Str.t("ui.cancel"), null)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Math.max turns any negative entry into 0, so "-5" is saved as "0.0".
                        // String.valueOf on a double always writes a decimal, so "12.5" is stored
                        // as "12.5" and "3" as "3.0".
                        double v = Math.max(0, Ui.parse(et.getText().toString(), 0));
                        a.db.setSetting("match.priceTolerancePct", String.valueOf(v));
                        val.setText(Ui.num(v) + " %");
                    }
                }).show();
        }});
        return row;
    }

    /** The approval limit on expenses (never negative). */
    static LinearLayout expenseLimitRow(final MainActivity a) {
        // The setting is read with a default of 0, and its value is shown with Ui.CUR and money
        // formatting. The input, however, is filled with the plain Ui.num form.
        final TextView val = Ui.text(a, Ui.CUR + " " + Ui.money(a.db.getSettingD("approval.expenseLimit", 0)), 14, Ui.GREY, false);
        LinearLayout row = Ui.settingRow(a, "خرچ منظوری حد", val);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final EditText et = Ui.input(a, "0", true); et.setText(Ui.num(a.db.getSettingD("approval.expenseLimit", 0)));
            LinearLayout col = Ui.col(a); col.setPadding(Ui.dp(a,16), Ui.dp(a,8), Ui.dp(a,16), 0); col.addView(et);
            new AlertDialog.Builder(a).setTitle("خرچ منظوری حد").setView(col)
                .setNegativeButton(Str.t("ui.cancel"), null)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The same clamp as the tolerance row applies, so a negative limit is
                        // stored as 0.
                        double v = Math.max(0, Ui.parse(et.getText().toString(), 0));
                        a.db.setSetting("approval.expenseLimit", String.valueOf(v));
                        val.setText(Ui.CUR + " " + Ui.money(v));
                    }
                }).show();
        }});
        return row;
    }

    /**
     * The order of addView calls here is the order of the rows on screen, and the help key is set
     * before any view is built.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-party");
        LinearLayout c = Ui.page(a);

        c.addView(Ui.sectionBand(a, Str.t("v3121.set.party.settings")));
        c.addView(creditModeRow(a));
        c.addView(approvalsRow(a));
        c.addView(matchToleranceRow(a));
        c.addView(expenseLimitRow(a));

        // Each chevron gets an SF factory rather than a built view, so the target screen is
        // created only when that factory's create is called.
        c.addView(SettingsScr.bandChevron(a, Str.t("v310.group"), new MainActivity.SF() { public View create(MainActivity x){ return PartiesScr.create(x); }}));
        // Passes the setting key "printShipAddress" together with true to the shared toggle
        // builder.
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.print.shipping.address.on.invoice"), "printShipAddress", true));

        c.addView(SettingsScr.bandChevron(a, Str.t("ui.custom.extra.fields"), new MainActivity.SF() { public View create(MainActivity x){ return CustomFieldsSettingsScr.create(x); }}));
        c.addView(SettingsScr.bandChevron(a, Str.t("v3121.fields.title"), new MainActivity.SF() { public View create(MainActivity x){ return AdditionalFieldsScr.create(x); }}));
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.my.products"), new MainActivity.SF() { public View create(MainActivity x){ return ItemsScr.create(x); }}));

        return Ui.scroll(a, c);
    }
}
