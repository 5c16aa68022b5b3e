/*
 * Builds the transaction settings page as one scrolling column, top to bottom: section bands,
 * on/off rows, a stepper for quantity decimal places, rows that open other settings screens, and a
 * tax card. Most settings go through SettingsScr.bandToggle with a label, a key string and a
 * boolean. The stepper writes to Profile as soon as it is tapped. The tax card keeps its edits in
 * its widgets until Save is tapped. The page is built once, so Profile values shown here are read
 * when create runs.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Transaction settings screen: toggles for transactions, the items table,
 * taxes/discount and further features, the quantity decimal-places
 * control, links to related settings screens and the tax settings card.
 */
class SettingsTxnScr {

    /**
     * Sets the help key and returns the finished page wrapped by Ui.scroll. The MainActivity is
     * captured by the click listeners below, so it must outlive the returned view.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-txn");
        SkyDb db = a.db;

        LinearLayout c = Ui.page(a);

        c.addView(Ui.sectionBand(a, Str.t("v3121.set.txn.header")));

        // ─── Transaction ───
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.invoice.preview.before.saving"), "invoicePreview", false));
        // Each bandToggle passes a label, a key string and a boolean. The key is a literal, so
        // renaming it changes which stored setting the row is tied to.
        c.addView(SettingsScr.bandToggle(a, Str.t("v3121.tgl.cash.sale.default"), "cashSaleDefault", false));
        c.addView(SettingsScr.bandToggle(a, Str.t("v3121.tgl.add.time"), "addTimeOnTxn", false));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.warn.when.leaving.an.unsaved"), "unsavedWarning", true));

        // ─── Items Table ───
        c.addView(Ui.sectionBand(a, Str.t("v3121.set.items.table")));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.free.quantity.line.on.bill"), "freeQty", false));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.show.purchase.price.on.item"), "showPurchasePrice", false));

        // ─── Taxes and Discount ───
        c.addView(Ui.sectionBand(a, Str.t("v3121.set.taxes.discount.total")));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.round.off.bill.amounts"), "roundOff", false));

        // Quantity (Upto Decimal places) [−][value][+], clamped to 0–4.
        {
            // Row layout: the label takes the spare width (weight 1), and the value sits between
            // the minus and plus buttons.
            LinearLayout qr = Ui.row(a);
            qr.setGravity(Gravity.CENTER_VERTICAL);
            qr.addView(Ui.text(a,
                L.t("مقدار — اعشاریہ درجے", "Quantity (Upto Decimal places)"), 15f, Ui.INK, false), Ui.lpW(1f));
            // Shows the stored value as it was when the page was built; after that, only the two
            // buttons below refresh this text.
            final TextView qv = Ui.text(a, "" + Profile.qtyDecimals(a), 16f, Ui.INK, true);
            Button minus = Ui.smallButton(a, "−", Ui.GREY);
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored value again rather than parsing the label, then lowers it
                    // and floors it at 0. For example, a stored 0 gives max(0, -1) = 0, so nothing
                    // changes.
                    int q2 = Math.max(0, Profile.qtyDecimals(a) - 1);
                    // Saved immediately on each tap, with no separate Save button for this
                    // setting.
                    Profile.setQtyDecimals(a, q2);
                    qv.setText("" + q2);
                }
            });
            Button plus = Ui.smallButton(a, "+", Ui.GREY);
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Caps the value at 4. A stored 4 gives min(4, 5) = 4. A stored value already
                    // above 4, such as 6, drops to 4 here, while minus would only take it to 5.
                    int q2 = Math.min(4, Profile.qtyDecimals(a) + 1);
                    Profile.setQtyDecimals(a, q2);
                    qv.setText("" + q2);
                }
            });
            qr.addView(minus);
            qr.addView(qv);
            qr.addView(plus);
            c.addView(qr);
        }
        // These two discount toggles pass true as their boolean, unlike most rows above.
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.item.wise.discount"), "itemWiseDiscount", true));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.discount.field.during.payment"), "discountDuringPayment", true));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.update.sale.price.from.bill"), "updateSalePrice", false));

        // ─── More Transaction Features ───
        c.addView(Ui.sectionBand(a, Str.t("v3121.set.more.txn.features")));
        c.addView(SettingsScr.bandToggle(a, Str.t("ui.show.live.estimated.profit.while"), "showProfitInBill", true));
        c.addView(SettingsScr.bandToggle(a, Str.t("v3121.tgl.link.payments"), "linkPayments", true));
        // Links out to the related settings screens.
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.default.share.format"), new MainActivity.SF() { @Override public View create(MainActivity act) { return SettingsGeneralScr.create(act); }}));
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.edit.delete.passcode"),
            new MainActivity.SF() { @Override public View create(MainActivity act) { return SettingsSecurityScr.create(act); } }));
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.payment.terms.3"), new MainActivity.SF() { @Override public View create(MainActivity act) { return TermsScr.create(act); }}));
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.custom.extra.fields"),
            new MainActivity.SF() { @Override public View create(MainActivity act) { return CustomFieldsSettingsScr.create(act); } }));
        // Transportation -> the transporters settings screen.
        c.addView(SettingsScr.bandChevron(a, Str.t("v3121.set.transportation"),
            new MainActivity.SF() { @Override public View create(MainActivity act) { return TransportSettingsScr.create(act); } }));

        // ─── Prefixes ───
        c.addView(Ui.sectionBand(a, Str.t("v3121.set.prefixes")));
        // The prefixes row opens SettingsPrintScr, the same factory style as the rows above.
        c.addView(SettingsScr.bandChevron(a, Str.t("ui.document.number.prefixes"),
            new MainActivity.SF() { @Override public View create(MainActivity act) { return SettingsPrintScr.create(act); } }));

        // ─── Tax Settings ───
        TextView title = Ui.text(a, Str.t("v3111.tax.title"), 19f, Ui.BLUE, true);
        // Only the left and top padding are set, so the title lines up with the cards' content
        // rather than the page edge.
        title.setPadding(Ui.dp(a, 10), Ui.dp(a, 12), 0, 0); c.addView(title);
        LinearLayout card = Ui.compactCard(a);
        // The checkbox starts from Profile.taxEnabled. Toggling it saves nothing until the Save
        // button below runs.
        final CheckBox chk = new CheckBox(a); chk.setText(Str.t("v3111.tax.enable")); chk.setTextSize(16f); chk.setChecked(Profile.taxEnabled(a));
        card.addView(chk);
        final EditText et = Ui.input(a, Str.t("v3111.tax.default.pct"), true);
        // The field is filled only when the stored percentage is above 0. A stored 0 leaves it
        // empty, showing only its hint.
        if (Profile.defaultTaxPct(a) > 0) et.setText(Ui.num(Profile.defaultTaxPct(a)));
        card.addView(Ui.label(a, Str.t("v3111.tax.default.pct"))); card.addView(et);
        Button sv = Ui.bigButton(a, Str.t("v3111.tax.save"), Ui.BLUE);
        sv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Saves both values together. The typed text goes through Ui.parse with 0.0 as its
            // second argument, and Profile.setDefaultTaxPct receives the result.
            Profile.setTaxEnabled(a, chk.isChecked()); Profile.setDefaultTaxPct(a, Ui.parse(et.getText().toString(), 0.0));
            // Shows a toast after both setters have run.
            Ui.toast(a, Str.t("toast.saved.3")); }});
        card.addView(sv); c.addView(card);

        return Ui.scroll(a, c);
    }
}
