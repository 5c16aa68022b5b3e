/*
 * Builds the sales-bill screen for new and edited bills and writes the bill when it is saved.
 * create builds every field and wires them all to one runnable, updateTotal, which each watcher,
 * pill and checkbox calls so the totals, tax, freight, loyalty and balance lines follow the form.
 * An edit loads the stored bill, items and charges into the same fields, and a new bill may be
 * prefilled from a pending delivery challan. Saving runs stock checks on the button, then
 * proceedSave's period-lock, credit and preview steps, then doSaveInner inside a database
 * transaction.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * New / edit bill form: customer, items (qty x rate with live arithmetic), item discount, free quantity,
 * extra charges, freight, tax, loyalty redeem, payment lines and attachments.
 */
class BillFormScr {

    /**
     * Size in dp of the glyph that cIconBox draws inside its 40dp touch box.
     */
    static final int ICON_GLYPH_DP = 20;
    /**
     * Read only when a new bill is created: create copies it into challanId and then resets it to
     * 0, so the prefill happens once. Opening an edit leaves it untouched.
     */
    public static long pendingChallanId = 0; // set before opening the bill form to prefill from a challan
    /** Tax percent and payable total from the last live recalculation (used by preview and credit gate). */
    static double lastTaxPct = 0, lastBillTotal = 0;

    /** FBR: builds line figures from the drafts (per-line rate, falling back to the bill rate). */
    static FbrCore.Figures fbrFigures(List<Draft> drafts, double taxRate, double perSaleDisc) {
        // Collects figures only from drafts whose quantity is above zero, so the i-th entry lines
        // up with the i-th non-empty draft. doSaveInner relies on that order when it reads
        // figures.lines by lineIdx. Each entry holds the net amount (qty × rate) and the line's
        // own rate.
        List<Double> net = new ArrayList<>();
        List<Double> rates = new ArrayList<>();
        for (Draft dr : drafts) {
            double bags = Ui.parse(dr.bagsEt.getText().toString(), 0);
            // Empty or zero-quantity lines are left out here, just as doSaveInner leaves them out
            // of its lines list, which keeps both lists in the same order.
            if (bags <= 0) continue;
            net.add(bags * Ui.parse(dr.rateEt.getText().toString(), 0));
            double r = dr.fbrRateEt != null ? Ui.parse(dr.fbrRateEt.getText().toString(), 0) : 0;
            rates.add(r > 0 ? r : taxRate);
        }
        // The lists are copied into primitive arrays because FbrCore.lineFigures takes double
        // arrays. Both arrays always have the same length, since every kept line adds to both.
        double[] n = new double[net.size()], rt = new double[rates.size()];
        for (int i = 0; i < net.size(); i++) { n[i] = net.get(i); rt[i] = rates.get(i); }
        // perSaleDisc is the combined item and bill discount in money. Callers pass discPkr +
        // billDisc so lineFigures can share it across the lines.
        return FbrCore.lineFigures(n, rt, perSaleDisc);
    }

    public static View create(final MainActivity activity, final long editBillId) {
        // Opens the form with no preset customer. A preset id of 0 leaves the customer field empty
        // for the user to pick.
        return create(activity, editBillId, 0);
    }

    public static View create(final MainActivity activity, final long editBillId, final long presetCustomerId) {
        // Sets the help topic for this screen before anything else, including the early return of
        // the licence gate.
        activity.setHelpKey("billform");
        final SkyDb db = activity.db;
        // Made once per form instance. Every save attempt from this form sends the same id to
        // idemLookup, so a repeated save of a new bill reuses the row it already inserted instead
        // of adding another.
        final String clientOpId = "bill-" + UUID.randomUUID().toString();
        // One-element arrays act as mutable boxes that the anonymous listeners and runnables below
        // can change. wantNew chooses between Save & New and plain Save, and the other two carry
        // the result of doSaveInner out of the transaction.
        final boolean[] wantNew = {false};
        final long[] savedIdHolder = {0};
        final boolean[] savedOkHolder = {false};
        // The challan prefill applies only to new bills. It is copied before the static field is
        // cleared, so it survives for the prefill step further down.
        final long challanId = (editBillId == 0 ? pendingChallanId : 0);
        if (editBillId == 0) pendingChallanId = 0;

        // licence gate: new bill = invoice, edit = write
        if (editBillId == 0) { if (!LicenseGuard.checkInvoice(activity)) return LicenseGuard.restrictedView(activity, Str.t("ui.new.bill")); }
        else { if (!LicenseGuard.checkWrite(activity)) return LicenseGuard.restrictedView(activity, Str.t("ui.edit.bill.2")); }
        // These profile switches are read once when the form is built. A change in settings shows
        // only after the form is opened again.
        final boolean itemDiscOn = Profile.itemWiseDiscount(activity);
        final boolean freeOn = Profile.freeQtyEnabled(activity);
        final boolean shipUi = Profile.printShipAddress(activity);

        LinearLayout page = Ui.page(activity);
        page.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 4),
                Ui.dp(activity, 14), Ui.dp(activity, 6));

        // ============ Header: title + cash/credit pills + settings icon ============
        LinearLayout header = Ui.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.text(activity, editBillId == 0 ? Str.t("vf.sale") : Str.t("ui.edit.bill") + Profile.docNo(activity, "bill", "", editBillId),
                20, Ui.INK, false));
        header.addView(cIconBox(activity, 6, Str.t("ui.settings.2"),
                new View.OnClickListener() { public void onClick(View v) { activity.push(new MainActivity.SF() {
                    public View create(MainActivity act) { return SettingsScr.create(act); } }); } }));
        page.addView(header);

        // ============ Customer ============
        final long[] custId = {presetCustomerId};
        // Only a new bill takes the cash-sale default. An edit starts as credit and then takes
        // isCash from the stored row.
        final boolean[] isCash = {editBillId == 0 && Profile.cashSaleDefault(activity)};
        // Re-entry flag for the cash-sync step at the end of updateTotal. Setting the first
        // payment amount fires onChange, which runs updateTotal again.
        final boolean[] cashSync = {false};
        final LinearLayout partyGroup = Ui.col(activity);
        // Customer field is pick-only (tap opens the customer picker).
        final EditText custSearchEt = Ui.input(activity, Str.t("ui.type.the.customer.s.name"), false);
        // The field cannot take focus, so it never opens a keyboard. A tap goes to the click
        // listener instead, which opens the picker dialog.
        custSearchEt.setFocusable(false);
        cInput(activity, custSearchEt);
        final LinearLayout custResults = Ui.col(activity);
        // Built the first time the picker opens and reused after that, so the search field and
        // result list keep a single parent view.
        final AlertDialog[] custPickDlg = {null};
        final EditText custPickSearch = Ui.input(activity, Str.t("ui.type.the.customer.s.name"), false);
        final TextView partyErr = Ui.text(activity, "", 13, Ui.RED, false);
        partyErr.setVisibility(View.GONE); partyErr.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4), Ui.dp(activity, 2));
        final boolean[] custPicking = {false};
        final EditText billingNameEt = Ui.input(activity, Str.t("ui.billing.name.optional"), false);
        cInput(activity, billingNameEt);
        final EditText billingPhoneEt = Ui.input(activity, Str.t("ui.phone.number"), false);
        cInput(activity, billingPhoneEt);
        final EditText billingShipEt = Ui.input(activity, Str.t("ui.delivery.address.optional"), false);
        cInput(activity, billingShipEt);
        // Starts at today; an edit replaces it with the stored bill date.
        final Ui.DateField dateF = new Ui.DateField(activity, SkyDb.today());

        // Drafts stay in the same order as the cards in itemsBox. addItemRow appends to both and
        // the remove button takes from both, so the item numbers shown by updateTotal match the
        // screen.
        final List<Draft> drafts = new ArrayList<>();
        final LinearLayout itemsBox = Ui.col(activity);

        // Placeholder text shown until the first updateTotal run replaces it.
        String TOTAL = Str.t("ui.total.amount.2") + Ui.CUR + " 0";
        // ============ Totals ============
        final TextView totalTv = Ui.text(activity, TOTAL, 15, Ui.BLUE, false);
        cAmt(totalTv, 15);
        final TextView countTv = Ui.text(activity, Str.t("ui.total.count.0"), 14, Ui.INK, false);
        final TextView gpTv = Ui.text(activity, "", 13, Ui.GREEN, false); // live estimated profit
        // Text and colour are set on every recalculation, so the red colour given here only shows
        // until the first run.
        final TextView paidTv = Ui.text(activity, "", 20, Ui.RED, false);
        cAmt(paidTv, 20);
        final TextView dueDateTv = Ui.text(activity, "", 14, Ui.INK, false);
        dueDateTv.setBackgroundColor(Color.WHITE);
        { int p10 = Ui.dp(activity, 10);
            dueDateTv.setPadding(p10, Ui.dp(activity, 8), p10, Ui.dp(activity, 8));
            dueDateTv.setMinHeight(Ui.dp(activity, 40));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
            dlp.setMargins(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2)); dueDateTv.setLayoutParams(dlp);
            cAmt(dueDateTv, 14); }
        final TextView ctxTv = Ui.text(activity, "", 13, Ui.RED, false);
        ctxTv.setGravity(Gravity.END);
        // Delivery cost paid by the shop: rate per bag × total quantity. It appears in the summary
        // and lowers the estimated profit, but it is never added to the bill total.
        final CheckBox deliveryByUs = new CheckBox(activity);
        deliveryByUs.setText(Profile.freightLabel(activity) + Str.t("ui.on.us.2"));
        deliveryByUs.setTextSize(14); deliveryByUs.setTypeface(Fonts.primary(activity, false));
        deliveryByUs.setChecked(true); // ON by default
        final Ui.MoneyField deliveryRateF = Ui.moneyInput(activity, Str.t("ui.rate.per.bag.2"));
        final EditText deliveryRateEt = deliveryRateF.et;
        cMoney(activity, deliveryRateF);
        // saved delivery default rate (changeable per bill)
        deliveryRateEt.setText(Ui.num(db.costHeadRate("delivery")));
        // freight mode: "none", "in_bill" or "shop_pays"
        final String[] frMode = {"none"};
        // The freight amount is read only while the mode is in_bill or shop_pays. In mode none it
        // counts as 0 even if the field still holds text.
        final EditText frAmtEt = Ui.input(activity, Str.t("tl.freight.amount"), true);
        cInput(activity, frAmtEt);
        // Used on save: together with the mode and amount it decides whether a new bill also
        // creates an expense row.
        final CheckBox frExpChk = new CheckBox(activity);
        frExpChk.setText(Str.t("tl.freight.expense"));
        frExpChk.setTextSize(14); frExpChk.setTypeface(Fonts.primary(activity, false));
        final TextView frStateTv = Ui.text(activity, "", 14, Ui.GREY, false);
        // ============ Bill-wise discount ============
        final Ui.MoneyField billDiscF = Ui.moneyInput(activity, Str.t("ui.bill.wise.discount.amount"));
        final EditText billDiscEt = billDiscF.et;
        cMoney(activity, billDiscF);

        // ============ Tax ============
        final boolean taxOn = Profile.taxEnabled(activity);
        final EditText taxPctEt = Ui.input(activity, Str.t("v3111.tax.pct"), true);
        cInput(activity, taxPctEt);
        // Only a new bill gets the default tax percent, and only when tax is on and the default is
        // positive. An edit shows the stored percent or leaves the field blank.
        if (editBillId == 0 && taxOn && Profile.defaultTaxPct(activity) > 0) taxPctEt.setText(Ui.num(Profile.defaultTaxPct(activity)));

        // ============ Note ============
        final EditText noteEt = Ui.input(activity, Str.t("ui.note.optional"), false);
        cInput(activity, noteEt);
        // ============ Loyalty ============
        final boolean loyaltyOn = Profile.loyaltyOn(activity);
        final EditText loyaltyRedeemEt = Ui.input(activity, Str.t("v3121.loyalty.redeem.points"), true);
        cInput(activity, loyaltyRedeemEt);
        final TextView loyaltyTv = Ui.text(activity, "", 13, Ui.BLUE, false);

        // ============ Terms + charges ============
        final long[] termId = {0};
        final int[] termDays = {0};
        // empty = due date follows bill date + term days
        final String[] dueOverride = {""};
        final TextView itemsSumTv = Ui.text(activity, "", 13, Ui.GREY, false);
        final TextView remainingTv = Ui.text(activity, "", 14, Ui.INK, false);
        cAmt(remainingTv, 14);
        final TextView awardedTv = Ui.text(activity, "", 13, Ui.ORANGE, false);
        final Button termBtn = Ui.bigButton(activity, Str.t("ui.payment.terms.2"), Ui.GREY);
        cButton(termBtn, 13);
        { LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
            tlp.setMargins(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2)); termBtn.setLayoutParams(tlp); }
        // The default term is applied up front, but the next check clears it again when payment
        // terms are turned off.
        final SkyDb.Row defTerm = db.defaultTerm();
        if (defTerm != null) { termId[0] = defTerm.id; termDays[0] = (int) defTerm.l("days");
            termBtn.setText(Str.t("ui.terms") + defTerm.s("name")); }
        final boolean paymentTerms = Profile.paymentTerms(activity);
        if (!paymentTerms) { termId[0] = 0; termDays[0] = 0; } // terms off: never applied nor saved

        // Filled in later, when the fold rows are built. Until then the null checks skip the
        // refresh calls made by updateTotal and the term picker.
        final FieldFoldUi[] ffDateH = new FieldFoldUi[1], ffTermsH = new FieldFoldUi[1], ffDueH = new FieldFoldUi[1];
        // Lists the active terms in their sort order. Choosing one sets the id, day count and
        // button text, and recomputes the due date unless the user has set a manual due date.
        final View.OnClickListener termPickClick = new View.OnClickListener() {
            public void onClick(View v) {
                final List<SkyDb.Row> terms = db.query("SELECT * FROM paymentTerms WHERE isActive=1 ORDER BY sortOrder");
                // With no active terms the picker shows a message instead of an empty dialog, and
                // the current term stays as it is.
                if (terms.isEmpty()) { Ui.toast(activity, Str.t("toast.no.terms.exist.add.them")); return; }
                String[] names = new String[terms.size()];
                for (int i = 0; i < terms.size(); i++) names[i] = terms.get(i).s("name") + " (" + terms.get(i).l("days") + Str.t("ui.days.2");
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.payment.terms.2")).setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        termId[0] = terms.get(which).id; termDays[0] = (int) terms.get(which).l("days");
                        termBtn.setText(Str.t("ui.terms") + terms.get(which).s("name"));
                        // The due date is bill date plus the new term's days, but a manual
                        // override wins. It is refreshed here right away because a term change
                        // does not call updateTotal.
                        dueDateTv.setText(Ui.fmtDate(dueOverride[0].isEmpty() ? SkyDb.addDays(dateF.getIso(), termDays[0]) : dueOverride[0]));
                        if (ffTermsH[0] != null) ffTermsH[0].refresh();
                        if (ffDueH[0] != null) ffDueH[0].refresh();
                    }
                }).show();
            }
        };
        termBtn.setOnClickListener(termPickClick);
        // Extra-charge rows are added to the total as they are. Each row's name and amount fields
        // are watched by onChange.
        final List<Charge> charges = new ArrayList<>();
        final LinearLayout chargesBox = Ui.col(activity);

        // ============ Payment ============
        final List<PayLine> payLines = new ArrayList<>();
        final LinearLayout payRowsBox = Ui.col(activity);
        // A new bill can have at most two payment lines. The click handler refuses a third and
        // hides this button after the second is added.
        final Button addPayTypeBtn = Ui.smallButton(activity, Str.t("ui.add.payment.type"), Ui.GREEN);
        cButton(addPayTypeBtn, 13);
        { LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
            alp.setMargins(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 2)); addPayTypeBtn.setLayoutParams(alp); }

        // Recomputes every total, summary and context line from the current form state.
        final Runnable updateTotal = new Runnable() {

            // Recalculates in a fixed order: item subtotal and item discounts, then bill discount,
            // extra charges, tax, round-off, freight and loyalty redeem, and last the balances.
            // Changing this order changes the amounts saved and shown. It also refreshes every
            // card header and the summary lines, and keeps the cash payment line equal to the
            // total.
            public void run() {
                int idx = 0; double sub = 0, discPkr = 0, bagsSum = 0, qtySum = 0, grossProfit = 0; boolean costUnknown = false;
                for (Draft dr : drafts) {
                    idx++;
                    double bags = Ui.parse(dr.bagsEt.getText().toString(), 0);
                    double rate = Ui.parse(dr.rateEt.getText().toString(), 0);
                    // The discount and free fields exist only when those features are on. A null
                    // field counts as 0.
                    double disc = dr.discEt == null ? 0 : Ui.parse(dr.discEt.getText().toString(), 0);
                    double free = dr.freeEt == null ? 0 : Ui.parse(dr.freeEt.getText().toString(), 0);

                    // Worked example: 5 × 120 = 600, and a 10% discount gives 60. The subtotal
                    // gains 600 and the discount total gains 60.
                    double itm = bags * rate, itmDisc = itm * disc / 100;
                    sub += itm; discPkr += itmDisc; bagsSum += bags;
                    // Count is a separate tally from the per-item count field. It is shown in the
                    // summary and does not change any amount.
                    qtySum += (dr.countEt == null ? 0 : Ui.parse(dr.countEt.getText().toString(), 0));

                    // Item header update
                    dr.titleTv.setText("#" + idx + " " + dr.displayName);
                    dr.totalTv.setText(Ui.CUR + " " + Ui.money(itm));

                    // Live qty x rate arithmetic line
                    dr.arithTv.setText(Str.t("vf.item.subtotal") + " — " + Ui.num(bags) + " " + dr.unit + " × "
                            + Ui.CUR + " " + Ui.money(rate) + " = " + Ui.CUR + " " + Ui.money(itm)
                            + (free > 0 ? "  •  + " + Ui.num(free) + Str.t("ui.free.2") : ""));

                    // Discount line -> Always visible now
                    dr.discTv.setVisibility(View.VISIBLE);
                    dr.discTv.setText(Str.t("vf.discount") + " (%): " + Ui.num(disc) + " — "
                            + Ui.CUR + " " + Ui.money(itmDisc));
                    // per-item profit vs cost basis (negative cost basis = unknown)
                    if (bags > 0) { double cb = db.costBasis(dr.productId);
                        if (cb < 0) costUnknown = true; else grossProfit += (rate * (1 - disc / 100) - cb) * bags; }
                }
                // Extra charges are summed whether or not the row has a name, so an unnamed charge
                // still changes the total shown here.
                double extras = 0;
                for (Charge ch : charges) extras += Ui.parse(ch.amtEt.getText().toString(), 0);
                double billDisc = Ui.parse(billDiscEt.getText().toString(), 0);
                // Example: subtotal 600, item discount 60 and bill discount 40 give afterDisc 500.
                // Extras are added on top before tax.
                double afterDisc = sub - discPkr - billDisc, detailTax = 0;
                double total = afterDisc + extras;
                // In FBR mode tax comes from the per-line figures, with the combined discount
                // shared across lines, and the extra charges are not taxed. The average percent
                // kept in lastTaxPct is what the preview uses.
                if (FbrCore.modeOn(activity)) {
                    // FBR: tax from per-line figures; the average percent is kept for preview
                    FbrCore.Figures fig = fbrFigures(drafts, taxOn ? Ui.parse(taxPctEt.getText().toString(), 0) : 0,
                            discPkr + billDisc);
                    detailTax = fig.taxTotal;
                    // The average rate is rounded to two decimals. Example: tax 85 on 500 gives
                    // round(85 / 500 × 10000) / 100 = 17.0. When afterDisc is zero or less it is
                    // set to 0 to avoid dividing by it.
                    lastTaxPct = afterDisc > 0 ? Math.round(detailTax / afterDisc * 10000) / 100.0 : 0;
                    total = total + detailTax;
                } else {
                    if (taxOn) {
                        lastTaxPct = Ui.parse(taxPctEt.getText().toString(), 0);
                        // Outside FBR mode tax is charged on the total including extras, rounded
                        // to paisa. Example: 520 at 17% gives round(520 × 0.17 × 100) / 100 =
                        // 88.4.
                        detailTax = Math.round(total * lastTaxPct / 100 * 100) / 100.0;
                        total = total + detailTax;
                    }
                }
                // Round-off is applied before freight and loyalty, so those amounts are added or
                // taken off a total that is already whole.
                if (Profile.roundOff(activity)) total = Math.round(total);
                double freightRupees = ("in_bill".equals(frMode[0]) || "shop_pays".equals(frMode[0])) ? Ui.parse(frAmtEt.getText().toString(), 0) : 0;
                // How the freight amount combines with the total depends on the mode passed to
                // FreightCore.grandTotal. The same call is made on save so the shown and stored
                // totals agree.
                total = FreightCore.grandTotal(total, frMode[0], freightRupees);
                double loyRedeemed = 0;
                // Redeem is worked out only when loyalty is on and a customer is chosen. With no
                // customer the loyalty line is cleared and nothing is taken off.
                if (loyaltyOn && custId[0] > 0) {
                    // redeem is clamped to the wallet balance and the bill total
                    double[] rr = Loyalty.clampRedeem(db, custId[0], editBillId, Ui.parse(loyaltyRedeemEt.getText().toString(), 0),
                            Profile.loyaltyRedeemRs(activity));
                    // rr[0] is the points used and rr[1] their money value. The money is capped
                    // again at the total so the amount payable cannot go below zero.
                    loyRedeemed = Math.min(rr[1], total);
                    loyaltyTv.setText(Str.t("v3121.loyalty.redeemable") + ": " + Ui.num(Loyalty.balanceExcl(db, custId[0], editBillId)) + " ★"
                            + (rr[0] > 0 ? " • " + Str.t("v3121.loyalty.redeemed") + ": −" + Ui.CUR + " " + Ui.money(loyRedeemed) : "")
                            + " • " + Str.t("v3121.loyalty.point.awarded") + " ★ " + Ui.num(Loyalty.awardFor(total, Profile.loyaltyEarnPer1000(activity))));
                } else loyaltyTv.setText("");
                double afterLoy = total - loyRedeemed;
                // Kept for proceedSave, which passes it to the credit gate. It is floored at 0 so
                // an over-redeem never reaches the gate as a negative bill.
                lastBillTotal = Math.max(0, afterLoy);
                // Example: rate 10 per bag × 50 bags = 500. It shows only as a cost the shop
                // bears, and the profit line subtracts it.
                double dCost = deliveryByUs.isChecked() ? Ui.parse(deliveryRateEt.getText().toString(), 0) * bagsSum : 0;
                StringBuilder sb = new StringBuilder();
                sb.append(Str.t("ui.total.amount.receivable.from.customer")).append(Ui.CUR).append(" ").append(Ui.money(total));
                // optional breakdown
                if (discPkr > 0 || billDisc > 0 || extras > 0) {
                    sb.append(Str.t("ui.subtotal")).append(Ui.money(sub));
                    if (discPkr > 0) sb.append(Str.t("ui.item.discount")).append(Ui.money(discPkr));
                    if (billDisc > 0) sb.append(Str.t("ui.bill.discount")).append(Ui.money(billDisc));
                    if (extras > 0) sb.append(Str.t("ui.extra.charges")).append(Ui.money(extras));
                    sb.append(")");
                }
                if (detailTax > 0) sb.append(" • ").append(Str.t("v3111.tax.amount")).append(Ui.CUR).append(" ").append(Ui.money(detailTax));
                // Whether the freight line shows depends on the mode and the amount in paisa. The
                // separate mark depends on the mode alone.
                if (FreightCore.showLine(frMode[0], FreightCore.paisaOf(freightRupees)))
                    sb.append(" • ").append(Str.t("tl.freight")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(freightRupees));
                if (FreightCore.showMark(frMode[0])) sb.append(" • ").append(Str.t("tl.freight.mark"));
                if (dCost > 0) sb.append(Str.t("ui.on.us")).append(Profile.freightLabel(activity)).append(Str.t("ui.cost")).append(Ui.CUR).append(" ").append(Ui.money(dCost)).append(Str.t("ui.not.included.in.the.bill.2"));
                totalTv.setText(sb.toString());
                countTv.setText(Str.t("ui.total.count") + Ui.num(bagsSum));
                itemsSumTv.setText(Str.t("vf.total.disc") + ": " + Ui.money(discPkr + billDisc)
                        + "  |  " + Str.t("vf.total.tax") + ": " + Ui.money(detailTax) + "\n"
                        + Str.t("vf.total.qty") + ": " + Ui.num(bagsSum) + "  |  " + Str.t("vf.subtotal") + ": " + Ui.money(sub) + "\n"
                        + Str.t("ui.total.count") + Ui.num(qtySum));
                if (Profile.showProfitInBill(activity)) {
                    if (costUnknown) gpTv.setText(Str.t("ui.estimated.profit.cost.unknown.some"));
                    else gpTv.setText(Str.t("ui.estimated.profit.on.cost.basis") + Ui.CUR + " " + Ui.money(grossProfit - dCost));
                }
                // Uses the same rule as the term picker: an empty override means bill date plus
                // term days. A change of bill date therefore moves the shown due date on the next
                // run.
                String eDueS = (dueOverride[0].isEmpty() ? SkyDb.addDays(dateF.getIso(), termDays[0]) : dueOverride[0]);
                dueDateTv.setText(Ui.fmtDate(eDueS));
                if (ffDateH[0] != null) ffDateH[0].refresh();
                if (ffTermsH[0] != null) ffTermsH[0].refresh();
                if (ffDueH[0] != null) ffDueH[0].refresh();
                // An edit takes the received amount from the database, because payment lines are
                // only built for new bills. A new bill sums the ticked payment lines.
                double paidAmt = editBillId > 0 ? db.billSettled(editBillId) : paySum(payLines);
                // Both the paid amount and the loyalty redeem reduce the balance shown. A negative
                // result shows as zero.
                double remaining = total - paidAmt - loyRedeemed;
                paidTv.setText(Str.t("ui.balance.outstanding") + Ui.CUR + " " + Ui.money(Math.max(0, remaining)));
                paidTv.setTextColor(Ui.GREEN);
                remainingTv.setText(Str.t("vf.remaining") + Ui.CUR + " " + Ui.money(Math.max(0, afterLoy)));
                awardedTv.setText(loyaltyOn ? Str.t("vf.point.awarded") + " ★ "
                        + Ui.num(Loyalty.awardFor(total, Profile.loyaltyEarnPer1000(activity))) : "");

                long accId = custId[0];
                if (accId > 0) {
                    // The party balance is read from the database each run, so it does not yet
                    // include unsaved changes on this form.
                    double bal = db.customerBalance(accId);
                    // customer context: balance + overdue days of this bill
                    String ctxS = Str.t("ui.party.balance") + Ui.CUR + " " + Ui.money(bal)
                            + (bal > 0 ? Str.t("ui.receivable") : bal < 0 ? Str.t("ui.over.received") : "");
                    if (editBillId > 0) {
                        SkyDb.Row cur = db.one("SELECT dueDate FROM bills WHERE id=?", String.valueOf(editBillId));
                        // Overdue is shown only on an edit, when the stored due date is before
                        // today and money is still owed. The dates are compared as strings, which
                        // relies on both being in the zero-padded year-month-day layout that the
                        // due-date picker writes.
                        if (cur != null && !cur.s("dueDate").isEmpty() && cur.s("dueDate").compareTo(SkyDb.today()) < 0 && remaining > 0) {
                            // Whole days between the two dates, in milliseconds divided by 86 400
                            // 000. Example: a due date 3 days before today gives 3.
                            long days = (SkyDb.parseDate(SkyDb.today()).getTimeInMillis() - SkyDb.parseDate(cur.s("dueDate")).getTimeInMillis()) / 86400000L;
                            ctxS += Str.t("ui.overdue") + days + Str.t("ui.days");
                        }
                    }
                    ctxTv.setText(ctxS);
                } else ctxTv.setText("");

                // cash sale: keep the first payment line in sync with the total (guarded against re-entry)
                if (isCash[0] && editBillId == 0 && !payLines.isEmpty()) {
                    // Only a new cash bill with a payment line is synced. The flag stops the
                    // setText below from starting an endless loop through onChange.
                    if (!cashSync[0]) {
                        cashSync[0] = true;
                        PayLine first = payLines.get(0);
                        // The first line is ticked and enabled so that paySum counts the synced
                        // amount.
                        if (!first.chk.isChecked()) { first.chk.setChecked(true); first.amtEt.setEnabled(true); }
                        String amt = Ui.num(Math.max(0, total));
                        // The text is set only when it differs, which avoids a change event and a
                        // second recalculation for every keystroke.
                        if (!first.amtEt.getText().toString().equals(amt)) first.amtEt.setText(amt);
                        cashSync[0] = false;
                    }
                }
            }
        };
        // Every watched field marks the form dirty and recalculates after each change. It is
        // attached to quantity, rate, discount, charge, tax, loyalty, freight, note and payment
        // fields.
        final TextWatcher onChange = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { activity.setFormDirty(true); updateTotal.run(); }
        };
        // set once the user edits the phone, so picking a customer doesn't overwrite it
        final boolean[] custTouched = {false};
        final Runnable fillCust = new Runnable() { public void run() {
            // Does nothing until a customer is chosen or the customer row cannot be found.
            if (custId[0] <= 0) return;
            SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(custId[0]));
            if (cu == null) return;
            // A billing name the user typed is kept. Only an empty field takes the customer's
            // name.
            if (billingNameEt.getText().toString().trim().isEmpty()) billingNameEt.setText(cu.s("name"));
            // Phone and delivery address are copied only while custTouched is false. Setting the
            // phone here fires the phone watcher, which sets custTouched again, so the pick
            // handlers clear it just before calling this.
            if (!custTouched[0]) { billingPhoneEt.setText(cu.s("phone")); if (shipUi) billingShipEt.setText(cu.s("shipAddress")); }
        } };
        final Runnable setCustLabel = new Runnable() { public void run() {
            // Clears the red missing-party state that the save button sets once a customer is
            // chosen, then shows the name in the pick-only field.
            if (custId[0] > 0) { partyErr.setVisibility(View.GONE); custSearchEt.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.BORDER, 8, activity));
                SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(custId[0]));
                if (cu != null && !custSearchEt.getText().toString().equals(cu.s("name"))) {
                    // custPicking is raised only while the field text is set from here.
                    custPicking[0] = true; custSearchEt.setText(cu.s("name")); custPicking[0] = false; } }
            // A customer change affects loyalty, party balance and overdue lines, so totals are
            // recalculated every time.
            updateTotal.run();
        } };
        final Runnable fillCustResults = new Runnable() { public void run() {
            // Rebuilds the whole result list on each search change: a header, the add-new entry,
            // then up to ten matching customers.
            custResults.removeAllViews();
            TextView srhTag = Ui.small(activity, Str.t("vf.showing.parties")); srhTag.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 2)); custResults.addView(srhTag);
            String t = custPickSearch.getText().toString().trim();
            // "+ Add New Party" without leaving the bill
            LinearLayout addBtn = Ui.col(activity);
            addBtn.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8));
            TextView addT = Ui.text(activity, Str.t("ui.add.new.party"), 16, Ui.BLUE, true); addBtn.addView(addT);
            addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // A new customer made from the picker is selected at once. The dialog closes and
                // the billing fields fill from the new row, just as for a tapped result.
                quickAddCustomer(activity, new MainActivity.ContactCb() { public void onContact(String cid, String x) {
                    custId[0] = Long.parseLong(cid); custTouched[0] = false;
                    if (custPickDlg[0] != null) custPickDlg[0].dismiss();
                    fillCust.run(); setCustLabel.run();
                } });
            } });
            custResults.addView(addBtn);
            int shown = 0;
            for (SkyDb.Row c : db.query("SELECT * FROM customers ORDER BY name")) {
                // The name filter is a plain case-sensitive contains check. The customer already
                // selected always passes it, so it stays visible while searching.
                if (!t.isEmpty() && custId[0] != c.id && !c.s("name").contains(t)) continue;
                // Because shown is incremented in the test, at most ten rows are added. When the
                // eleventh match arrives shown is already 10 and the loop stops.
                if (shown++ >= 10) break;
                final SkyDb.Row cu = c; final double bal = db.customerBalance(c.id);
                LinearLayout row = Ui.col(activity); row.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                row.addView(Ui.text(activity, c.s("name"), 16, Ui.INK, true));
                // A positive balance is money receivable (up arrow, red), a negative one is
                // payable and shown as its absolute value (down arrow, green), and zero shows as
                // settled.
                String line = bal > 0 ? "↑ " + Ui.CUR + " " + Ui.money(bal) + Str.t("ui.receivable.2") : (bal < 0 ? "↓ " + Ui.CUR + " " + Ui.money(-bal) + Str.t("ui.payable.2") : Str.t("ui.account.settled"));
                int lc = bal > 0 ? Ui.RED : bal < 0 ? Ui.GREEN : Ui.GREY;
                if (c.s("phone").isEmpty()) row.addView(Ui.text(activity, line, 13, lc, false));
                else { LinearLayout r2 = Ui.row(activity); r2.addView(Ui.ltr(Ui.text(activity, c.s("phone") + "  •  ", 13, lc, false))); r2.addView(Ui.text(activity, line, 13, lc, false)); row.addView(r2); }
                row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    custId[0] = cu.id; custTouched[0] = false; if (custPickDlg[0] != null) custPickDlg[0].dismiss(); fillCust.run(); setCustLabel.run(); } });
                custResults.addView(row);
            }
            if (shown == 0) custResults.addView(Ui.small(activity, Str.t("ui.no.customer.found.with.this")));
        } };
        final Runnable showCustPicker = new Runnable() { public void run() {
            // The search watcher is attached inside this null check, so it is added once even
            // though the dialog opens many times.
            if (custPickDlg[0] == null) {
                LinearLayout pc = Ui.col(activity); pc.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), Ui.dp(activity, 8));
                pc.addView(custPickSearch);
                ScrollView sv = new ScrollView(activity); sv.addView(custResults); sv.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 300)));
                pc.addView(sv);
                custPickSearch.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){ fillCustResults.run(); } });
                custPickDlg[0] = new AlertDialog.Builder(activity).setTitle(Str.t("ui.select.customer")).setView(pc).setNegativeButton(Str.t("ui.cancel"), null).create();
            }
            // Each opening clears the previous search and rebuilds the full list before showing.
            custPickSearch.setText(""); fillCustResults.run(); custPickDlg[0].show();
            // Resize mode keeps the search field and list in view above the keyboard.
            if (custPickDlg[0].getWindow()!=null) custPickDlg[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } };
        custSearchEt.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ showCustPicker.run(); } });

        // Any edit of the phone, by the user or by fillCust, marks the customer fields as touched,
        // so a later automatic fill will not overwrite the phone.
        TextWatcher phoneTouch = new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){ custTouched[0]=true; } };
        billingPhoneEt.addTextChangedListener(phoneTouch);

        // ============ Cash/Credit pills ============
        final Button[] ccPills = Ui.pillPair(activity, Str.t("ui.credit.3"), Str.t("ui.cash.2"));
        // Pill index 0 is credit and 1 is cash. The listeners write through this alias to the same
        // isCash array that updateTotal and save read.
        final boolean[] cashRef = isCash;
        Ui.paintPills(ccPills, isCash[0] ? 1 : 0);
        for (Button b : ccPills) { b.setTextSize(13); b.setTypeface(Fonts.primary(activity,false));
            b.setMinHeight(Ui.dp(activity, 31)); b.setMinimumHeight(Ui.dp(activity, 31));
            b.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 2), Ui.dp(activity, 10), Ui.dp(activity, 2)); }
        // Switching to cash does not fill a payment line by itself. The updateTotal run that
        // follows does the cash sync.
        ccPills[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v){ cashRef[0]=false; Ui.paintPills(ccPills,0); updateTotal.run(); } });
        ccPills[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v){ cashRef[0]=true;  Ui.paintPills(ccPills,1); updateTotal.run(); } });
        header.addView(Ui.pillRow(activity, ccPills), Ui.lpW(1));
        // The pills are stored as the group's tag so the edit-load code can repaint them after it
        // reads isCash from the stored bill.
        partyGroup.setTag(ccPills);
        // ============ Date ============
        dateF.view.setTextSize(14); dateF.view.setTypeface(Fonts.primary(activity, false));
        dateF.view.setMinHeight(Ui.dp(activity, 40));
        dateF.view.setMinimumHeight(Ui.dp(activity, 40));
        dateF.view.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
        dateF.view.setSingleLine(true); dateF.view.setMaxLines(1);
        dateF.view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Auto-size text needs API 26. On older versions the field keeps the fixed 14sp size,
        // single line and ellipsis set above.
        if (android.os.Build.VERSION.SDK_INT >= 26) { try { dateF.view.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP); } catch (Exception ignored) {} }
        LinearLayout.LayoutParams dftlp = (LinearLayout.LayoutParams) dateF.view.getLayoutParams();
        dftlp.topMargin = Ui.dp(activity, 2); dftlp.bottomMargin = Ui.dp(activity, 2);
        // The closed fold shows the formatted bill date. updateTotal refreshes it through ffDateH
        // after each change.
        final FieldFoldUi dateFold = FieldFoldUi.field(activity, Str.t("ui.date.2"), false, new FieldFoldUi.Summary() { public String get(){ return Ui.fmtDate(dateF.getIso()); } });
        ffDateH[0] = dateFold;
        LinearLayout dateBody = Ui.col(activity); dateBody.addView(dateF.view); dateFold.body.addView(dateBody);
        page.addView(dateFold.row); page.addView(dateFold.body);
        // Shows the current clock time only as a label. Nothing here stores it with the bill.
        if (Profile.addTimeOnTxn(activity)) page.addView(Ui.small(activity, Str.t("v310.time") + new SimpleDateFormat(" hh:mm a", Locale.US).format(new Date())));
        // firm identity line; tap opens the firm picker
        LinearLayout firmRow = Ui.row(activity); firmRow.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
        firmRow.addView(Ui.text(activity, Str.t("vf.firm.name"), 14, Ui.GREY, false), Ui.lpW(1));
        firmRow.addView(Ui.text(activity, Profile.company(activity) + "  ▾", 14, Ui.INK, false));
        // Opens the firm picker on top of this form. The firm name shown here is read only when
        // the form is built.
        firmRow.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ activity.push(new MainActivity.SF() {
            public View create(MainActivity act) { return FirmPickScr.create(act); } }); } });
        page.addView(firmRow);

        // ============ Payment terms + due date ============
        if (paymentTerms) {
            // The terms and due-date folds exist only when payment terms are on. Otherwise their
            // holders stay null and the refresh calls skip them.
            final long[] termRef = termId;
            FieldFoldUi termsF = FieldFoldUi.field(activity, Str.t("ui.payment.terms.2"), false, new FieldFoldUi.Summary() {
                // The terms summary stays blank until a term is chosen, and after that shows the
                // button text.
                public String get(){ return termRef[0] > 0 ? termBtn.getText().toString() : ""; } });
            ffTermsH[0] = termsF;
            termsF.body.addView(termBtn); page.addView(termsF.row); page.addView(termsF.body);
            FieldFoldUi dueF = FieldFoldUi.field(activity, Str.t("ui.due.date.2"), false, new FieldFoldUi.Summary() {
                public String get(){ return dueDateTv.getText().toString(); } });
            ffDueH[0] = dueF;
            dueF.body.addView(dueDateTv); page.addView(dueF.row); page.addView(dueF.body);
        }
        dueDateTv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // The picker opens on the current due date: the manual override if set, or else bill
            // date plus term days.
            Calendar cal = SkyDb.parseDate(dueOverride[0].isEmpty() ? SkyDb.addDays(dateF.getIso(), termDays[0]) : dueOverride[0]);
            new android.app.DatePickerDialog(activity, new android.app.DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker p, int y, int m, int day) {
                    // DatePicker months count from zero, hence m + 1. Example: year 2024, m 0, day
                    // 5 becomes 2024-01-05. Any set date becomes a manual override that a later
                    // term change will not replace.
                    dueOverride[0] = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day);
                    activity.setFormDirty(true); updateTotal.run();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        } });

        page.addView(ctxTv);

        TextView party = Ui.text(activity, Str.t("ui.customer"), 13, Ui.BLUE, false);
        party.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 1));
        page.addView(party);
        page.addView(custSearchEt); page.addView(partyErr);
        // All five groups start closed. An edit opens the ones that hold saved values near the end
        // of create.
        FoldUi fpDetails = FoldUi.group(activity, Str.t("fold.party.details"), false);
        FoldUi fpCharges = FoldUi.group(activity, Str.t("fold.charges"), false);
        FoldUi fpFreight = FoldUi.group(activity, Str.t("parts.freight"), false);
        FoldUi fpPayments = FoldUi.group(activity, Str.t("fold.pay.extra"), false);
        FoldUi fpDocs = FoldUi.group(activity, Str.t("fold.note.docs"), false);
        fpDetails.body.addView(cLabel(activity, Str.t("ui.billing.name.optional"))); fpDetails.body.addView(billingNameEt);
        fpDetails.body.addView(cLabel(activity, Str.t("ui.phone.number"))); fpDetails.body.addView(billingPhoneEt);
        Button addItemBtn = Ui.bigButton(activity, Str.t("ui.add.item"), Ui.BLUE);
        addItemBtn.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, activity));
        addItemBtn.setTextColor(Ui.BLUE);
        cButton(addItemBtn, 15);
        addItemBtn.setMinHeight(Ui.dp(activity, 45)); addItemBtn.setMinimumHeight(Ui.dp(activity, 45));
        LinearLayout.LayoutParams addlp = new LinearLayout.LayoutParams(-1, -2);
        addlp.setMargins(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4)); addItemBtn.setLayoutParams(addlp);
        page.addView(addItemBtn);
        // Items header bar (info only)
        LinearLayout listHdr = Ui.row(activity);
        listHdr.setBackgroundColor(Color.rgb(219, 234, 254));
        listHdr.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.setMargins(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2)); listHdr.setLayoutParams(hlp);
        listHdr.addView(Ui.text(activity, "✓ " + Str.t("vf.billed.items"), 14, Ui.BLUE, false));
        page.addView(listHdr);
        page.addView(itemsBox);
        itemsSumTv.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4));
        fpPayments.body.addView(itemsSumTv);
        page.addView(fpDetails.row); page.addView(fpDetails.body);
        page.addView(fpCharges.row); page.addView(fpCharges.body);
        // The freight fold is added only when the freight part is on. The same check guards the
        // freight card and the transport fields below.
        if (Parts.on(activity, "freight")) { page.addView(fpFreight.row); page.addView(fpFreight.body); }

        // ============ Extra charges ============
        LinearLayout chargesCard = Ui.col(activity); Ui.cardSurface(activity, chargesCard); cCard(activity, chargesCard);
        LinearLayout chargesHead = Ui.row(activity);
        chargesHead.setGravity(Gravity.CENTER_VERTICAL);
        chargesHead.addView(Ui.text(activity, Str.t("ui.extra.charges.included.in.total"), 14, Ui.BLUE, false), Ui.lpW(1));
        final Button addChargeBtn = Ui.smallButton(activity, Str.t("ui.add.charge"), Ui.GREEN);
        cButton(addChargeBtn, 13);
        addChargeBtn.setLayoutParams(Ui.wrapBtnLp(activity));
        chargesHead.addView(addChargeBtn);
        chargesCard.addView(chargesHead);
        chargesCard.addView(chargesBox);
        addChargeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // The new row is added empty, so the immediate recalculation leaves the total
            // unchanged until an amount is typed.
            addChargeRow(activity, chargesBox, charges, onChange, "", 0); updateTotal.run();
        } });
        fpCharges.body.addView(chargesCard);

        // ============ Delivery by us ============
        LinearLayout delivCard = Ui.col(activity); Ui.cardSurface(activity, delivCard); cCard(activity, delivCard);
        delivCard.addView(deliveryByUs);
        delivCard.addView(cLabel(activity, Profile.freightLabel(activity) + Str.t("ui.rate.per.bag")));
        delivCard.addView(deliveryRateF.view);
        delivCard.addView(Ui.small(activity, Str.t("ui.this.cost.is.not.included")));

        // ============ Freight ============
        LinearLayout freightCard = Ui.col(activity); Ui.cardSurface(activity, freightCard); cCard(activity, freightCard);
        freightCard.addView(Ui.text(activity, Str.t("tl.freight"), 14, Ui.BLUE, false));
        LinearLayout freightMode = Ui.row(activity);
        final Button frInBill = Ui.bigButton(activity, Str.t("tl.freight.in.bill"), Ui.GREY);
        final Button frShopPays = Ui.bigButton(activity, Str.t("tl.freight.shop.pays"), Ui.GREY);
        cButton(frInBill, 13);
        cButton(frShopPays, 13);
        final Runnable[] paintFr = new Runnable[1];
        // Highlights the active freight mode and writes its label. It runs once now, and again
        // after each mode button press.
        paintFr[0] = new Runnable() { public void run() {
            frInBill.setBackground(MainActivity.roundedBg("in_bill".equals(frMode[0]) ? Ui.BLUE : Ui.CARD, Ui.BORDER, 10, activity));
            frShopPays.setBackground(MainActivity.roundedBg("shop_pays".equals(frMode[0]) ? Ui.BLUE : Ui.CARD, Ui.BORDER, 10, activity));
            frStateTv.setText(Str.t("in_bill".equals(frMode[0]) ? "tl.freight.in.bill" : "shop_pays".equals(frMode[0]) ? "tl.freight.mark" : "tl.none"));
        } };
        // each mode button toggles between itself and "none"
        frInBill.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // Pressing the active mode button turns freight off. Pressing the other button
            // switches straight to that mode.
            if ("in_bill".equals(frMode[0])) { frMode[0] = "none"; }
            else {
                frMode[0] = "in_bill";
            }
            paintFr[0].run(); updateTotal.run();
        } });
        frShopPays.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v){
            frMode[0] = "shop_pays".equals(frMode[0]) ? "none" : "shop_pays"; paintFr[0].run(); updateTotal.run();
        } });
        freightMode.addView(frInBill, Ui.chipLp(activity, true));
        freightMode.addView(frShopPays, Ui.chipLp(activity, false));
        freightCard.addView(freightMode);
        freightCard.addView(frStateTv);
        freightCard.addView(cLabel(activity, Str.t("tl.freight.amount")));
        freightCard.addView(frAmtEt);
        freightCard.addView(frExpChk);
        // The first paint shows mode none. When an edit loads a stored mode further down, the
        // buttons are not repainted.
        paintFr[0].run();
        freightCard.addView(Ui.divider(activity));

        // delivery block is nested flat inside the freight card
        delivCard.setBackgroundColor(Color.TRANSPARENT);
        // The delivery block drops its card look so it sits flat inside the freight card.
        delivCard.setElevation(0); delivCard.setPadding(0, Ui.dp(activity, 4), 0, 0);
        delivCard.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        freightCard.addView(delivCard);
        if (Parts.on(activity, "freight")) fpFreight.body.addView(freightCard);
        // Transport fields are always built, but only shown when the freight part is on. Their
        // texts are still checked when deciding whether to open the fold on an edit.
        final DocFields.Holder transportF = DocFields.transportSection(activity, editBillId);
        if (transportF.view != null && Parts.on(activity,"freight")) fpFreight.body.addView(transportF.view);
        // Custom bill fields are built for both new and edited bills and are saved by
        // customF3.save after the bill row is written.
        final DocFields.Holder customF3 = DocFields.customSection(activity, "bill", editBillId);

        // ============ Totals card ============
        LinearLayout totalCard = Ui.card(activity); cCard(activity, totalCard);
        totalCard.addView(Ui.text(activity, Str.t("ui.calculation.total.balance"), 14, Ui.BLUE, false));
        page.addView(totalCard);
        totalCard.addView(totalTv);
        fpPayments.body.addView(cLabel(activity, Str.t("ui.bill.wise.discount.amount.optional"))); fpPayments.body.addView(billDiscF.view);
        // The tax field and its watcher exist only when tax is on. With tax off, updateTotal never
        // reads it and no tax is charged outside FBR mode.
        if (taxOn) { totalCard.addView(cLabel(activity, Str.t("v3111.tax.pct"))); totalCard.addView(taxPctEt); taxPctEt.addTextChangedListener(onChange); }
        if (Profile.showProfitInBill(activity)) { fpPayments.body.addView(gpTv); }
        // loyalty: wallet view + points redeem
        if (loyaltyOn) { totalCard.addView(loyaltyTv);
            totalCard.addView(cLabel(activity, Str.t("v3121.loyalty.redeem.points"))); totalCard.addView(loyaltyRedeemEt);
            loyaltyRedeemEt.addTextChangedListener(onChange); }
        totalCard.addView(remainingTv);
        // Only new bills take payments on this form. An edit shows what has been received, because
        // those receipts are managed from the bill itself.
        if (editBillId == 0) {
            // new bill: one payment line, a second can be added once
            totalCard.addView(Ui.text(activity, Str.t("ui.receipt.with.payment.type"), 14, Ui.BLUE, false));
            totalCard.addView(payRowsBox);
            fpPayments.body.addView(addPayTypeBtn);
            // The first payment line is added now so the cash sync in updateTotal always has a
            // line at index 0.
            addPayLine(activity, payRowsBox, payLines, onChange, updateTotal, true);
            addPayTypeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Caps the lines at two even if the click arrives again before the button hides.
                if (payLines.size() >= 2) return;
                addPayLine(activity, payRowsBox, payLines, onChange, updateTotal, false);
                addPayTypeBtn.setVisibility(View.GONE);
                updateTotal.run();
            } });
        } else {
            // edit: receipts are managed from the bill; only show what was received so far
            double got = db.billSettled(editBillId);
            // The received amount is shown only when it is positive.
            if (got > 0) totalCard.addView(cLabel(activity, Str.t("ui.received.so.far") + Ui.CUR + " " + Ui.money(got) + Str.t("ui.change.receipts.from.the.bill")));
        }
        totalCard.addView(paidTv);
        totalCard.addView(awardedTv);
        // The freight amount is watched here, after the freight card is built, so typing it
        // recalculates the total.
        frAmtEt.addTextChangedListener(onChange);
        page.addView(fpPayments.row); page.addView(fpPayments.body);
        page.addView(fpDocs.row); page.addView(fpDocs.body);

        // ============ Note + attachment ============
        LinearLayout noteRow = Ui.row(activity);
        LinearLayout noteCol = Ui.col(activity);
        noteCol.addView(cLabel(activity, Str.t("ui.note"))); noteCol.addView(noteEt);
        noteRow.addView(noteCol, Ui.lpW(1));
        fpDocs.body.addView(noteRow);
        noteEt.addTextChangedListener(onChange);
        final String[] attachPath = new String[1];
        // Only an edit reads the stored attachment. attachSaved remembers it so save can delete
        // the old image file once it has been replaced or removed.
        String savedAttach = editBillId > 0 ? DocFields.attachValue(db, "bill", editBillId) : "";
        attachPath[0] = savedAttach;
        final String[] attachSaved = {savedAttach};
        final ImageView attachImg = new ImageView(activity);
        attachImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(activity, 64), Ui.dp(activity, 64));
        ilp.setMargins(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
        attachImg.setLayoutParams(ilp);
        LinearLayout attachBtnRow = Ui.row(activity);
        final Button attachBtn = Ui.smallButton(activity, Str.t("ui.add.image"), Ui.BLUE);
        cButton(attachBtn, 13);
        attachBtn.setLayoutParams(PartiesScr.halfLp(activity));
        final Button attachDel = Ui.smallButton(activity, Str.t("ui.remove.image"), Ui.RED);
        cButton(attachDel, 13);
        attachDel.setLayoutParams(PartiesScr.halfLp(activity));
        final Runnable[] paintAttach = new Runnable[1];
        paintAttach[0] = new Runnable() { public void run() {
            // An image counts as present only when a path is set and ItemImages still finds the
            // file, so a missing file shows the add state.
            boolean has = !attachPath[0].isEmpty() && ItemImages.has(activity, attachPath[0]);
            ItemImages.show(attachImg, has ? attachPath[0] : "", 720);
            attachImg.setVisibility(has ? View.VISIBLE : View.GONE);
            attachBtn.setText(Str.t(has ? "ui.change.image" : "ui.add.image"));
            attachDel.setVisibility(has ? View.VISIBLE : View.GONE);
        } };
        attachBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            activity.pickImage(new MainActivity.ImageCb() { public void onImage(Uri uri) {
                // The picked image is copied first. If the copy fails, the old attachment stays
                // and a message is shown.
                String path = ItemImages.copyPicked(activity, uri);
                if (path == null) { Ui.toast(activity, Str.t("toast.could.not.load.the.image")); return; }
                attachPath[0] = path;
                paintAttach[0].run();
                // The message tells the user that the image is not stored until the bill is saved.
                // Only doSaveInner writes the attachment path.
                Ui.toast(activity, Str.t("toast.image.attached.still.needs.to"));
            } });
        } });
        attachDel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Removing clears only the path on the form. The file itself is deleted on save, and
            // only when it was the previously saved attachment.
            attachPath[0] = ""; paintAttach[0].run();
        } });
        attachBtnRow.addView(attachBtn);
        attachBtnRow.addView(attachDel);
        LinearLayout attachCol = Ui.col(activity);
        attachCol.setPadding(Ui.dp(activity, 8), 0, 0, 0);
        attachCol.addView(attachImg);
        attachCol.addView(attachBtnRow);
        noteRow.addView(attachCol);
        LinearLayout docCard = Ui.col(activity); Ui.cardSurface(activity, docCard); cCard(activity, docCard);
        docCard.addView(cLabel(activity, Str.t("vf.add.document")));
        docCard.addView(Ui.small(activity, Str.t("v3121.attach.local")));
        // Tapping the document card does the same as the add-image button.
        docCard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { attachBtn.performClick(); } });
        fpDocs.body.addView(docCard);
        paintAttach[0].run();

        // shipping address + saved-address picker
        if (shipUi && Parts.on(activity,"deliveryNote")) { fpDocs.body.addView(cLabel(activity, Str.t("ui.delivery.address"))); LinearLayout shipRow = Ui.row(activity); shipRow.addView(billingShipEt, Ui.lpW(1));
            Button savedShip = Ui.smallButton(activity, Str.t("ui.saved.addresses"), Ui.GREY); cButton(savedShip, 13);
            LinearLayout.LayoutParams sslp = Ui.wrapBtnLp(activity); sslp.leftMargin = Ui.dp(activity, 6); savedShip.setLayoutParams(sslp);
            final EditText shipInputRef = billingShipEt; final long[] custArr = custId; final SkyDb dbAddr = db;
            savedShip.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
                // The first option always clears the field. The current text comes next, marked
                // with a prefix, then the customer's addresses with the default first, then all
                // saved addresses, newest first.
                final List<String> opts = new ArrayList<>(); opts.add(Str.t("ui.none.2")); final String CURP=Str.t("ui.current.4");
                String cur = shipInputRef.getText().toString().trim(); if(!cur.isEmpty()) opts.add(CURP+cur);
                if(custArr[0]>0) for(SkyDb.Row adr : dbAddr.query("SELECT * FROM partyAddresses WHERE partyKind='customer' AND partyId=? ORDER BY isDefault DESC, id", String.valueOf(custArr[0]))) opts.add(adr.s("address"));
                for(SkyDb.Row adr : dbAddr.query("SELECT * FROM shipAddresses ORDER BY id DESC")) opts.add(adr.s("address"));
                // The prefix is stripped when the current entry is chosen, so the field gets back
                // its plain text.
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.saved.delivery.addresses")).setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int which){ if(which==0) shipInputRef.setText(""); else { String pick=opts.get(which); shipInputRef.setText(pick.startsWith(CURP)?pick.substring(CURP.length()):pick); } } }).show();
            } }); shipRow.addView(savedShip); fpDocs.body.addView(shipRow); fpDocs.body.addView(Ui.small(activity, Str.t("ui.the.address.you.write.on"))); }

        if (customF3.view != null) fpDocs.body.addView(customF3.view);
        // These watchers are attached only now, after the default delivery rate was set, so that
        // setText did not mark the new form dirty.
        billDiscEt.addTextChangedListener(onChange);
        deliveryRateEt.addTextChangedListener(onChange);
        deliveryByUs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { activity.setFormDirty(true); updateTotal.run(); } });

        // ============ Add item ============
        addItemBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // With no active product, the user is offered the product form instead of the item
            // picker, and no row is added.
            if (db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder").isEmpty()) {
                Ui.confirm(activity, Str.t("dialog.add.a.product.first"), Str.t("dialog.no.product.exists.yet.first"),
                        new Ui.ConfirmCb() { public void onYes(){ activity.push(new MainActivity.SF() {
                            public View create(MainActivity act) { return ProductFormScr.create(act, 0); } }); } });
                return;
            }
            // The item dialog reports the chosen product. addItemRow builds its card, and the
            // dialog's last description, count and unit choice are applied to the newest draft.
            TxnItemDialog.showSaleScreen(activity, custId[0], new TxnItemDialog.Done() { public void onItem(long pid,String pname,String unitId,double bags,double rate,double disc,double free){
                SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid)); if (p == null) return;
                addItemRow(activity, itemsBox, drafts, updateTotal, onChange, itemDiscOn, freeOn,
                        p.id, p.s("name"), p.s("nameUr"), unitId, bags, rate, disc, free,
                        p.d("pricePkr"), p.d("wholesalePricePkr"), custId);
                if (!drafts.isEmpty()) { Draft nd = drafts.get(drafts.size() - 1);
                    if (nd.descEt != null) nd.descEt.setText(TxnItemDialog.lastDesc);
                    if (nd.countEt != null) nd.countEt.setText(TxnItemDialog.lastCount); }
                // When a named unit was chosen, quantity and rate switch to that unit. Example:
                // factor 12, base rate 50, entered qty 2 gives a qty field of 2 and a rate field
                // of 600.
                if (TxnItemDialog.lastFactor > 0 && !drafts.isEmpty()) { Draft nd = drafts.get(drafts.size() - 1);
                    nd.unitId = TxnItemDialog.lastUnitId; nd.unitFactor = TxnItemDialog.lastFactor;
                    nd.bagsEt.setText(Ui.num(TxnItemDialog.lastEnteredQty));
                    nd.rateEt.setText(Ui.num(TxnItemDialog.lastFactor * rate)); // base rate → chosen unit
                    // Free quantity arrives in base units and is divided by the factor. Example: 6
                    // free base units with factor 12 show as 0.5.
                    if (nd.freeEt != null && TxnItemDialog.lastFactor > 0) nd.freeEt.setText(Ui.num(free / TxnItemDialog.lastFactor)); // free base → chosen unit
                    updateTotal.run(); }
            } });
        } });

        // ============ Edit: load the saved bill ============
        if (editBillId > 0) {
            // A missing bill row leaves the form empty. A present one fills every field before the
            // first full recalculation.
            SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(editBillId));
            if (b != null) {
                custId[0] = b.l("customerId");
                isCash[0] = b.l("isCash") == 1;
                // The pills are repainted from the stored cash flag through the tag set when they
                // were built.
                if (partyGroup.getTag() instanceof Button[]) Ui.paintPills((Button[]) partyGroup.getTag(), isCash[0] ? 1 : 0);
                dateF.setIso(b.s("billDate"));
                deliveryByUs.setChecked(b.l("deliveryByUs") == 1);
                deliveryRateEt.setText(Ui.num(b.d("deliveryRatePkr")));
                // The stored freight mode is normalised. The amount is filled only when non-zero,
                // converting paisa back to rupees.
                frMode[0] = FreightCore.norm(b.s("freightMode"));
                if (b.l("freightPaisa") != 0) frAmtEt.setText(Ui.num(FreightCore.rupeesOf(b.l("freightPaisa"))));
                frExpChk.setChecked(b.l("freightExpense") == 1);
                noteEt.setText(b.s("note"));
                if (b.d("discountPkr") > 0) billDiscEt.setText(Ui.num(b.d("discountPkr")));
                if (taxOn) taxPctEt.setText(b.d("taxPct") > 0 ? Ui.num(b.d("taxPct")) : "");
                // A stored term is loaded only when terms are on and the term still exists.
                // Otherwise the default term set earlier stays.
                if (paymentTerms && !b.isNull("termId") && b.l("termId") > 0) {
                    SkyDb.Row tr = db.one("SELECT * FROM paymentTerms WHERE id=?", String.valueOf(b.l("termId")));
                    if (tr != null) { termId[0] = tr.id; termDays[0] = (int) tr.l("days"); termBtn.setText(Str.t("ui.terms") + tr.s("name")); }
                }
                // a due date that differs from bill date + term days was set manually
                if (!b.s("dueDate").isEmpty() && !b.s("dueDate").equals(SkyDb.addDays(b.s("billDate"), termDays[0])))
                    dueOverride[0] = b.s("dueDate");
                // open the folds that hold non-default values
                if (ffTermsH[0] != null && termId[0] > 0 && (defTerm == null || termId[0] != defTerm.id)) ffTermsH[0].setOpen(true);
                // The due-date fold opens whenever a manual due date was detected, so the user
                // sees it was set by hand.
                if (ffDueH[0] != null && !dueOverride[0].isEmpty()) ffDueH[0].setOpen(true);
                for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(editBillId))) {
                    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
                    // A null or zero factor means the row was stored in base units, so no
                    // conversion is done.
                    double itFactor = it.isNull("unitFactor") ? 0 : it.d("unitFactor");
                    // Stored rows are in base units and are turned back into the chosen unit.
                    // Example: bags 24, price 50, factor 12 load as qty 2 at 600. Free quantity is
                    // divided the same way.
                    double uBags = it.d("bags"); if (itFactor > 0) uBags = uBags / itFactor;
                    double uRate = it.d("pricePkr"); if (itFactor > 0) uRate = uRate * itFactor;
                    double uFree = it.d("freeBags"); if (itFactor > 0) uFree = uFree / itFactor;
                    addItemRow(activity, itemsBox, drafts, updateTotal, onChange, itemDiscOn, freeOn,
                            it.l("productId"), it.s("productName"),
                            p != null ? p.s("nameUr") : it.s("productName"),
                            itFactor > 0 ? it.s("unitId") : (p != null && !p.s("packSize").isEmpty() ? p.s("packSize") : "عدد"),
                            uBags, uRate, it.d("discountPct"),
                            uFree,
                            p != null ? p.d("pricePkr") : it.d("pricePkr"),
                            p != null ? p.d("wholesalePricePkr") : 0, custId);
                    // Seed factor so later qty re-entry converts correctly (and row keeps its original unit).
                    if (itFactor > 0 && !drafts.isEmpty()) { Draft ld = drafts.get(drafts.size() - 1);
                        ld.unitId = it.s("unitId"); ld.unitFactor = itFactor; }
                    // The picked lot is restored so save can check it against stock and deduct it
                    // again.
                    if (!drafts.isEmpty() && !it.s("lotId").isEmpty()) drafts.get(drafts.size() - 1).lotId = it.s("lotId");
                    // preserve the original challan link on edit so the remaining-qty cap keeps
                    // accounting for this invoice's own qty
                    if (!drafts.isEmpty() && it.l("challanItemId") > 0)
                        drafts.get(drafts.size() - 1).challanItemId = it.l("challanItemId");
                    // Description and count live in DocFields keyed by the old item id. They are
                    // copied into the new draft here, because save deletes the old rows and writes
                    // new ones.
                    if (!drafts.isEmpty()) { Draft id2 = drafts.get(drafts.size() - 1);
                        if (id2.descEt != null) id2.descEt.setText(DocFields.get(db, "billItem", it.id, "desc"));
                        if (id2.countEt != null) id2.countEt.setText(DocFields.get(db, "billItem", it.id, "count"));
                        // Errors while reading the FBR columns are swallowed, so the item still
                        // loads without them.
                        if (id2.fbrRateEt != null) { try { id2.fbrSaleType = it.s("fbrSaleType"); } catch (Exception ignored) {}
                            try { if (it.d("fbrRatePct") > 0) id2.fbrRateEt.setText(Ui.num(it.d("fbrRatePct"))); } catch (Exception ignored) {} } }
                }
                // Stored charges are rebuilt as editable rows. Save deletes and rewrites them.
                for (SkyDb.Row c : db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(editBillId)))
                    addChargeRow(activity, chargesBox, charges, onChange, c.s("name"), c.d("amountPkr"));
                // Only the points spent on this bill are restored into the redeem field. The clamp
                // in updateTotal then checks them again.
                if (loyaltyOn) { double red = Loyalty.redeemedForBill(db, editBillId)[0];
                    if (red > 0) loyaltyRedeemEt.setText(Ui.num(red)); }
                // prefill from the saved bill; otherwise fall back to the customer's own details
                SkyDb.Row cu = custId[0] > 0 ? db.one("SELECT * FROM customers WHERE id=?", String.valueOf(custId[0])) : null;
                // Billing name and phone come from the bill when stored, and otherwise from the
                // customer row.
                String nm = !b.s("billingName").isEmpty() ? b.s("billingName") : (cu != null ? cu.s("name") : "");
                billingNameEt.setText(nm);
                billingPhoneEt.setText(!b.s("billingPhone").isEmpty() ? b.s("billingPhone") : (cu != null ? cu.s("phone") : ""));
                // Marked as touched so a later customer pick does not overwrite the loaded phone.
                custTouched[0] = true;
                if (shipUi) billingShipEt.setText(!b.s("shipAddress").isEmpty() ? b.s("shipAddress") : (cu != null ? cu.s("shipAddress") : ""));
                setCustLabel.run(); updateTotal.run();
            }
        } else {
            // A new bill with a preset customer fills the billing fields and label now. Without
            // one, both runnables return early and leave the fields empty.
            fillCust.run(); setCustLabel.run();
        }

        // Convert-to-invoice prefill: load the challan's still-uninvoiced lines
        if (challanId > 0) {
            SkyDb.Row ch = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
            // Only a challan that is dispatched or part-invoiced can be converted. Any other
            // status leaves the form empty.
            if (ch != null && ("dispatched".equals(ch.s("status")) || "part-invoiced".equals(ch.s("status")))) {
                custId[0] = ch.l("customerId");
                for (SkyDb.Row ci : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(challanId))) {
                    // Lines that are already fully invoiced, with remaining 1e-6 or less, are
                    // skipped.
                    double rem = Challans.remaining(db, ci); // only the uninvoiced remainder can flow into the bill
                    if (rem <= 1e-6) continue;
                    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(ci.l("productId")));
                    double cFactor = ci.isNull("unitFactor") ? 0 : ci.d("unitFactor");
                    // The remaining quantity is in base units. It becomes the chosen unit and the
                    // rate goes the other way. Example: 24 remaining with factor 12 gives qty 2,
                    // and base price 50 gives rate 600.
                    double cBags = rem; if (cFactor > 0) cBags = cBags / cFactor; // base qty → chosen unit
                    double cRate = cFactor > 0 ? ci.d("pricePkr") * cFactor : ci.d("pricePkr");
                    addItemRow(activity, itemsBox, drafts, updateTotal, onChange, itemDiscOn, freeOn,
                            ci.l("productId"), ci.s("productName"),
                            p != null ? p.s("nameUr") : ci.s("productName"),
                            cFactor > 0 ? ci.s("unitId") : (p != null && !p.s("packSize").isEmpty() ? p.s("packSize") : "عدد"),
                            cBags, cRate, 0, 0, p != null ? p.d("pricePkr") : ci.d("pricePkr"),
                            p != null ? p.d("wholesalePricePkr") : 0, custId);
                    if (!drafts.isEmpty()) { Draft nd = drafts.get(drafts.size() - 1);
                        // The link lets save cap the challan-backed quantity and re-sync the
                        // challan line after the item is written.
                        nd.challanItemId = ci.id; // back-link to the challan line
                        // carry the unit factor so a later qty change stays in the chosen unit
                        if (cFactor > 0) { nd.unitId = ci.s("unitId"); nd.unitFactor = cFactor; } }
                }
                // The note records which challan the bill came from. It uses the same document
                // number format as elsewhere, with the DC- prefix.
                noteEt.setText(Str.t("challan.convert.note") + Profile.docNo(activity, "challan", "DC-", challanId));
                setCustLabel.run(); updateTotal.run();
            }
        }

        // edit: open the folds that contain saved values
        if (editBillId > 0) {
            // An edit opens each fold whose fields hold saved data, so no saved value stays
            // hidden.
            if (!billingNameEt.getText().toString().trim().isEmpty() || !billingPhoneEt.getText().toString().trim().isEmpty()) fpDetails.setOpen(true);
            if (!charges.isEmpty()) fpCharges.setOpen(true);
            // Freight counts as filled when a mode is set, an amount or the expense tick is
            // present, or the delivery rate differs from the saved default.
            boolean frFilled = !"none".equals(frMode[0]) || !frAmtEt.getText().toString().trim().isEmpty() || frExpChk.isChecked()
                    || !deliveryRateEt.getText().toString().trim().equals(Ui.num(db.costHeadRate("delivery")));
            if (!frFilled) for (EditText t : transportF.texts) if (t!=null && !t.getText().toString().trim().isEmpty()) { frFilled = true; break; }
            if (frFilled) fpFreight.setOpen(true);

            // The payments fold also opens when there is more than one payment line, but an edit
            // never builds payment lines.
            if (!billDiscEt.getText().toString().trim().isEmpty() || payLines.size() > 1) fpPayments.setOpen(true);
            // Note, attachment, ship address or any custom field text opens the documents fold.
            boolean dFilled = !noteEt.getText().toString().trim().isEmpty() || !attachPath[0].isEmpty()
                    || (shipUi && !billingShipEt.getText().toString().trim().isEmpty());
            if (!dFilled) for (EditText t : customF3.texts) if (t!=null && !t.getText().toString().trim().isEmpty()) { dFilled = true; break; }
            if (dFilled) fpDocs.setOpen(true);
        }

        final long[] savedIdBox = savedIdHolder;
        final boolean[] savedOk = savedOkHolder;
        // Writes the bill, its items, payments, charges and side records; runs inside a DB transaction.
        final Runnable doSaveInner = new Runnable() { public void run() {
            // Recomputes the totals from the fields the same way updateTotal does, but only over
            // lines with qty above zero. Early returns here leave savedOk false, so doSave does
            // not navigate.
            List<Draft> lines = new ArrayList<>();
            double sub = 0, discPkr = 0, bagsSum = 0;
            for (Draft dr : drafts) {
                double bags = Ui.parse(dr.bagsEt.getText().toString(), 0);
                if (bags > 0) {
                    lines.add(dr);
                    double rate = Ui.parse(dr.rateEt.getText().toString(), 0);
                    double disc = dr.discEt == null ? 0 : Ui.parse(dr.discEt.getText().toString(), 0);
                    double itm = rate * bags;
                    sub += itm; discPkr += itm * disc / 100; bagsSum += bags;
                }
            }
            double extras = 0;
            for (Charge ch : charges) extras += Ui.parse(ch.amtEt.getText().toString(), 0);
            double billDisc = Ui.parse(billDiscEt.getText().toString(), 0);
            double afterDisc = sub - discPkr - billDisc;
            // From here on it repeats the updateTotal steps: tax, round-off, freight and loyalty.
            // The stored totalPkr then matches what the form showed.
            double total = extras + afterDisc;
            double taxPct, detailTax;
            FbrCore.Figures figures;
            if (FbrCore.modeOn(activity)) {
                double rate = taxOn && taxPctEt != null ? Ui.parse(taxPctEt.getText().toString(), 0) : 0;
                // Only the non-empty lines are passed, so figures.lines matches the loop that
                // writes billItems below.
                figures = fbrFigures(lines, rate, discPkr + billDisc);
                detailTax = figures.taxTotal;
                taxPct = afterDisc > 0 ? Math.round(detailTax / afterDisc * 10000) / 100.0 : 0;
                total += detailTax;
            } else if (taxOn) {
                taxPct = Ui.parse(taxPctEt.getText().toString(), 0);
                detailTax = Math.round(total * taxPct / 100 * 100) / 100.0;
                total += detailTax;
                figures = null;
            } else {
                figures = null;
                detailTax = 0;
                taxPct = 0;
            }
            if (Profile.roundOff(activity)) total = Math.round(total);
            double freightRupees = ("in_bill".equals(frMode[0]) || "shop_pays".equals(frMode[0])) ? Ui.parse(frAmtEt.getText().toString(), 0) : 0;
            long freightPaisa = FreightCore.paisaOf(freightRupees);
            // Passes 0 when both the paisa and rupee amounts are zero, otherwise the rupee amount.
            double grandTotal = FreightCore.grandTotal(total, frMode[0], freightPaisa == 0 && freightRupees == 0 ? 0 : freightRupees);
            // lot validation: a picked lot must cover the qty; batch-controlled items may require a lot
            TileCore core = TlUi.core(activity);
            // Each line with a lot must pass validateLotSale for its base quantity. A
            // batch-controlled product without a lot is refused when the requireLotOnSale setting
            // is on.
            if (lines.size() > 0) {
                String negPolicy = db.getSetting("unit.negativeStock", "");
                for (Draft dr : lines) {
                    Map<String, Object> prod = core.productWithSpec(TileCore.draft(new Object[]{"id", String.valueOf(dr.productId), "name", dr.productName}));
                    // Lot checks use base units. Example: qty 2 with factor 12 checks 24.
                    double baseQty = Ui.parse(dr.bagsEt.getText().toString(), 0) * (dr.unitFactor > 0 ? dr.unitFactor : 1);
                    if (dr.lotId != null && !dr.lotId.isEmpty()) {
                        TileCore.Result res = core.validateLotSale(prod, dr.lotId, baseQty, negPolicy);
                        if (!res.ok) { TlUi.errToast(activity, res); return; }
                    } else if (TlUi.tru(core.settings().get("requireLotOnSale")) && core.isBatchControlled(prod)) {
                        Ui.toast(activity, Str.t("tl.err.lot.required"));
                        return;
                    }
                }
            }
            double payable, redeemPts;
            // Redeem is clamped again at save time. The stored total is the grand total less the
            // capped redeem, floored at 0.
            if (loyaltyOn && custId[0] > 0) {
                double[] rr = Loyalty.clampRedeem(db, custId[0], editBillId, Ui.parse(loyaltyRedeemEt.getText().toString(), 0),
                        Profile.loyaltyRedeemRs(activity));
                redeemPts = rr[0];
                payable = Math.max(0, grandTotal - Math.min(rr[1], grandTotal));
            } else {
                payable = grandTotal;
                redeemPts = 0;
            }
            // A discount above 100% on any line stops the save before anything is written.
            for (Draft dr : lines) {
                double disc = dr.discEt == null ? 0 : Ui.parse(dr.discEt.getText().toString(), 0);
                if (disc > 100) { Ui.toast(activity, Str.t("toast.discount.exceeds.total")); return; }
            }
            if (payable < 0) { Ui.toast(activity, Str.t("toast.discount.exceeds.total")); return; }
            int byUs = deliveryByUs.isChecked() ? 1 : 0;
            double delRate = Ui.parse(deliveryRateEt.getText().toString(), 0);
            // Delivery cost is stored on the bill for reports and is not part of totalPkr.
            double delCost = byUs != 0 ? delRate * bagsSum : 0;
            String iso = dateF.getIso();
            ContentValues cv = new ContentValues();
            cv.put("customerId", custId[0]);
            cv.put("billDate", iso);
            cv.put("totalPkr", payable);
            cv.put("discountPkr", billDisc);
            cv.put("taxPct", taxPct);
            cv.put("taxPkr", detailTax);
            // termId is stored only when a term is chosen. A due date is stored when a term or a
            // manual override exists, and the override wins.
            if (termId[0] > 0) cv.put("termId", termId[0]);
            if (termId[0] > 0 || !dueOverride[0].isEmpty())
                cv.put("dueDate", dueOverride[0].isEmpty() ? SkyDb.addDays(iso, termDays[0]) : dueOverride[0]);
            cv.put("freightMode", FreightCore.norm(frMode[0]));
            cv.put("freightPaisa", freightPaisa);
            cv.put("freightExpense", frExpChk.isChecked() ? 1 : 0);
            cv.put("deliveryByUs", byUs);
            cv.put("deliveryRatePkr", delRate);
            cv.put("deliveryCostPkr", delCost);
            cv.put("note", noteEt.getText().toString().trim());
            cv.put("billingName", billingNameEt.getText().toString().trim());
            cv.put("billingPhone", billingPhoneEt.getText().toString().trim());
            cv.put("isCash", isCash[0] ? 1 : 0);
            if (shipUi) cv.put("shipAddress", billingShipEt.getText().toString().trim());
            long billId = editBillId;
            boolean duplicate;
            // A new bill checks the idempotency record first. An edit always updates its own row.
            if (billId == 0) {
                // idempotency: a repeated save of the same form reuses the already inserted bill
                Long prior = db.idemLookup(clientOpId);
                // A repeat save of the same form reuses the earlier bill id and skips writing
                // items, charges and side records. It still reports success and navigates.
                if (prior != null) {
                    billId = prior;
                    duplicate = true;
                } else {
                    cv.put("createdAt", SkyDb.nowIso());
                    billId = db.insert("bills", cv);
                    // The operation id is recorded right after the insert, inside the same
                    // transaction, so a repeated tap finds this bill.
                    db.idemRecord(clientOpId, billId);
                    int n = 0;
                    for (PayLine pl : payLines) {
                        // n counts every payment line, ticked or not, so the second line gets the
                        // second note text even when the first is unticked.
                        n++;
                        if (pl.chk.isChecked()) {
                            double amt = Ui.parse(pl.amtEt.getText().toString(), 0);
                            // Non-positive amounts make no payment row. Written as a negation, the
                            // test also skips an amount that is not a number.
                            if (!(amt <= 0)) {
                                ContentValues pv = new ContentValues();
                                pv.put("customerId", custId[0]);
                                // The payment is linked to the bill only when the profile links
                                // payments. Otherwise it is recorded against the customer alone.
                                if (Profile.linkPayments(activity)) pv.put("billId", billId);
                                pv.put("amountPkr", amt);
                                if (pl.acct[0] > 0) pv.put("accountId", pl.acct[0]);
                                pv.put("paymentDate", iso);
                                // The first payment line and later ones get two different fixed
                                // note texts.
                                pv.put("note", n == 1
                                        ? "\u0628\u0644 \u06a9\u06d2 \u0633\u0627\u062a\u06be \u0648\u0635\u0648\u0644\u06cc"
                                        : "\u0628\u0644 \u06a9\u06d2 \u0633\u0627\u062a\u06be \u0648\u0635\u0648\u0644\u06cc (\u062f\u0648\u0633\u0631\u06cc)");
                                pv.put("createdAt", SkyDb.nowIso());
                                db.insert("payments", pv);
                            }
                        }
                    }
                    duplicate = false;
                }
            } else {
                db.update("bills", cv, billId);
                ContentValues pv = new ContentValues();
                pv.put("customerId", custId[0]);
                // On edit, payments linked to this bill move to the customer now on the bill, so a
                // customer change carries them along.
                db.getWritableDatabase().update("payments", pv, "billId=?", new String[]{String.valueOf(billId)});
                // old items are replaced; re-sync the challan lines they were linked to
                LinkedHashSet<Long> oldChallanItems = new LinkedHashSet<>();
                // The linked challan lines are collected before the old items are deleted. After
                // the delete, syncInvoiced recounts them without this bill's old quantity, and the
                // new items add it back below.
                for (SkyDb.Row r : db.query("SELECT DISTINCT challanItemId FROM billItems WHERE billId=? AND COALESCE(challanItemId,0)>0",
                        String.valueOf(billId))) {
                    oldChallanItems.add(r.l("challanItemId"));
                }
                db.deleteWhere("billItems", "billId=?", String.valueOf(billId));
                for (Long ci : oldChallanItems) Challans.syncInvoiced(db, ci);
                db.deleteWhere("billCharges", "billId=?", String.valueOf(billId));
                duplicate = false;
            }
            // Items, stock, charges and side records are written only when this save did not reuse
            // an earlier bill.
            if (!duplicate) {
                int lineIdx = 0;
                for (Draft dr : lines) {
                    double bags = Ui.parse(dr.bagsEt.getText().toString(), 0);
                    double rate = Ui.parse(dr.rateEt.getText().toString(), 0);
                    double disc = dr.discEt == null ? 0 : Ui.parse(dr.discEt.getText().toString(), 0);
                    double free = dr.freeEt == null ? 0 : Ui.parse(dr.freeEt.getText().toString(), 0);
                    // Quantities and rates are stored in base units. Example: qty 2 at 600 with
                    // factor 12 stores bags 24 and price 50, while lineTotal stays 1200.
                    double factor = dr.unitFactor > 0 ? dr.unitFactor : 1;
                    // stored in base units
                    double baseBags = bags * factor;
                    double baseRate = rate / factor;
                    double baseFree = free * factor;
                    ContentValues iv = new ContentValues();
                    iv.put("billId", billId);
                    iv.put("productId", dr.productId);
                    iv.put("productName", dr.productName);
                    iv.put("pricePkr", baseRate);
                    iv.put("bags", baseBags);
                    double lineTotal = bags * rate;
                    iv.put("lineTotal", lineTotal);
                    iv.put("discountPct", disc);
                    // Each line's discount money is its percent of its own gross. Example: 1200 at
                    // 5% stores 60.
                    iv.put("discountPkr", lineTotal * disc / 100);
                    iv.put("freeBags", baseFree);
                    // Unit columns are written only for a named unit. A base-unit line leaves them
                    // empty, and edit load reads that as factor 0.
                    if (dr.unitFactor > 0) {
                        iv.put("unitId", dr.unitId);
                        iv.put("unitFactor", dr.unitFactor);
                        iv.put("baseQty", baseBags);
                    }
                    if (dr.lotId != null && !dr.lotId.isEmpty()) iv.put("lotId", dr.lotId);
                    // challan-backed qty: only while the challan is still open for this customer
                    double challanQty = 0;
                    long challanItemId = 0;
                    // Challan-backed quantity counts only while the challan is still open and
                    // belongs to the customer on the bill. It is capped at the line's base
                    // quantity and at the challan's remaining amount.
                    if (dr.challanItemId > 0) {
                        SkyDb.Row ci = db.one("SELECT * FROM deliveryChallanItems WHERE id=?", String.valueOf(dr.challanItemId));
                        if (ci != null) {
                            SkyDb.Row chDoc = db.one("SELECT status, customerId FROM deliveryChallans WHERE id=?",
                                    String.valueOf(ci.l("challanId")));
                            if (chDoc != null && chDoc.l("customerId") == custId[0]
                                    && ("dispatched".equals(chDoc.s("status")) || "part-invoiced".equals(chDoc.s("status")))) {
                                double q = Math.min(baseBags, Challans.remaining(db, ci));
                                if (q > 1e-6) {
                                    challanQty = q;
                                    challanItemId = dr.challanItemId;
                                    ci.l("challanId");
                                }
                            }
                        }
                    }
                    if (challanItemId > 0) {
                        iv.put("challanItemId", challanItemId);
                        iv.put("challanQty", challanQty);
                    }
                    double totalQty = baseBags + baseFree;
                    // Cost is relieved from the pool only for the quantity not covered by the
                    // challan, free quantity included. The challan part is costed at the challan
                    // line's unit cost. Example: total 30, challan 10 relieves 20 from the pool.
                    long costPaisa = CostPool.relievePaisa(db, dr.productId, Math.max(0, totalQty - challanQty));
                    if (challanItemId > 0 && challanQty > 0) {
                        costPaisa += Math.round(challanQty * CostPool.challanLineUnitPaisa(db.one("SELECT costPaisa, baseQty FROM deliveryChallanItems WHERE id=?",
                                String.valueOf(challanItemId))));
                    }
                    iv.put("costPaisa", costPaisa);
                    if (figures != null) {
                        // Outside FBR mode figures is null and no FBR columns are written. Without
                        // a line sale type, a fixed default text is stored.
                        iv.put("fbrSaleType", dr.fbrSaleType != null && !dr.fbrSaleType.isEmpty() ? dr.fbrSaleType
                                : "Goods at standard rate (default)");
                        iv.put("fbrRatePct", figures.lines.get(lineIdx).ratePct);
                    }
                    long itemId = db.insert("billItems", iv);
                    // Re-syncs the challan line after the insert, so it counts this item.
                    if (challanItemId > 0) Challans.syncInvoiced(db, challanItemId);
                    if (dr.descEt != null) DocFields.put(db, "billItem", itemId, "desc", Str.t("vf.item.desc"), dr.descEt.getText().toString().trim());
                    if (dr.countEt != null) DocFields.put(db, "billItem", itemId, "count", Str.t("vf.count"), dr.countEt.getText().toString().trim());
                    if (dr.lotId != null && !dr.lotId.isEmpty()) {
                        TileCore.Result res = TlUi.core(activity).deductLot(dr.lotId, baseBags, String.valueOf(billId),
                                db.getSetting("unit.negativeStock", ""));
                        // A failed lot deduction throws instead of returning. The exception leaves
                        // runInTxn and reaches the error dialog in doSave.
                        if (!res.ok) throw new RuntimeException("lot-deduct:" + res.error);
                    }
                    // With the update option on, each line's base rate becomes the product's sale
                    // price. The last line wins if a product appears twice.
                    if (Profile.updateSalePriceFromTxn(activity) && baseRate > 0) {
                        ContentValues prv = new ContentValues();
                        prv.put("pricePkr", baseRate);
                        db.update("products", prv, dr.productId);
                    }
                    lineIdx++;
                }
                // negative stock allowed: record an audit note for products that went below zero
                if (!SkyDb.STOCK_OFF && "allow".equals(UnitModel.negativeStock(db))) {
                    // Product names are gathered once per product, in first-seen order. Stock is
                    // read after the new items are written, so it includes this bill.
                    LinkedHashMap<Long, String> names = new LinkedHashMap<>();
                    for (Draft dr : lines) if (!names.containsKey(dr.productId)) names.put(dr.productId, dr.productName);
                    StringBuilder neg = new StringBuilder();
                    for (Map.Entry<Long, String> e : names.entrySet()) {
                        double stock = db.productStock(e.getKey());
                        if (stock < 0) {
                            if (neg.length() > 0) neg.append(", ");
                            neg.append(e.getValue()).append(" → ").append(Ui.num(stock));
                        }
                    }
                    if (neg.length() > 0) {
                        // One audit entry per save lists every product now below zero with its
                        // stock.
                        SkyDb.audit(db.getWritableDatabase(), "stock", "negative-stock-warning", billId,
                                "\u0628\u0644 \u0646\u0645\u0628\u0631 " + billId + " \u2014 " + neg.toString(), "");
                    }
                }
                // Credit-limit auditing runs on every non-duplicate save, with the customer and
                // bill id.
                CreditLimit.auditAfterSave(db, custId[0], billId);
                for (Charge ch : charges) {
                    String nm = ch.nameEt.getText().toString().trim();
                    double amt = Ui.parse(ch.amtEt.getText().toString(), 0);
                    // Charges with an empty name or zero amount are not stored.
                    if (!nm.isEmpty() && amt != 0) {
                        ContentValues chv = new ContentValues();
                        chv.put("billId", billId);
                        chv.put("name", nm);
                        chv.put("amountPkr", amt);
                        db.insert("billCharges", chv);
                    }
                }
                // A freight expense is created only when saving a new bill. Editing freight later
                // does not add a second one.
                if (editBillId == 0 && FreightCore.shouldCreateExpense(frMode[0], freightPaisa, frExpChk.isChecked())) {
                    ContentValues ev = new ContentValues();
                    ev.put("name", "\u06a9\u0631\u0627\u06cc\u06c1 (\u0688\u06cc\u0644\u06cc\u0648\u0631\u06cc) \u2014 \u0628\u0644 \u0646\u0645\u0628\u0631 " + billId);
                    ev.put("amountPkr", FreightCore.rupeesOf(freightPaisa));
                    ev.put("expenseDate", iso);
                    ev.put("category", "\u0688\u06cc\u0644\u06cc\u0648\u0631\u06cc");
                    // The note tags the expense with the bill id, so it can be traced back to this
                    // bill.
                    ev.put("note", "freightForDoc:" + billId);
                    ev.put("createdAt", SkyDb.nowIso());
                    db.insert("expenses", ev);
                }
                transportF.save(db, "bill", billId);
                customF3.save(db, "bill", billId);
                // The received-by field is set to the profile owner on every save.
                DocFields.put(db, "bill", billId, "recvBy", Str.t("ip.received.by"), Profile.owner(activity));
                // Loyalty is re-synced with the grand total before redeem. With loyalty off, an
                // edit syncs with zero figures.
                if (loyaltyOn) {
                    Loyalty.syncBill(db, billId, custId[0], iso, grandTotal, redeemPts, Profile.loyaltyEarnPer1000(activity),
                            Profile.loyaltyRedeemRs(activity));
                } else if (editBillId > 0) {
                    Loyalty.syncBill(db, billId, custId[0], iso, 0, 0, 0, 0);
                }
                DocFields.saveAttach(db, "bill", billId, Str.t("v3121.add.document"), attachPath[0]);
                // The old image file is deleted only after the new path is saved, and only when
                // the path changed. A new bill has no saved attachment, so nothing is deleted.
                if (!attachSaved[0].isEmpty() && !attachSaved[0].equals(attachPath[0])) ItemImages.delete(activity, attachSaved[0]);
                if (shipUi) {
                    String addr = billingShipEt.getText().toString().trim();
                    // A delivery address is added to the saved list only when no exact match
                    // already exists.
                    if (!addr.isEmpty() && db.one("SELECT id FROM shipAddresses WHERE address=?", addr) == null) {
                        ContentValues av = new ContentValues();
                        av.put("address", addr);
                        av.put("createdAt", SkyDb.nowIso());
                        db.insert("shipAddresses", av);
                    }
                }
            }
            activity.setFormDirty(false);
            Ui.toast(activity, Str.t("toast.bill.saved.no") + Profile.docNo(activity, "bill", "", billId));
            // These writes tell doSave that the transaction body finished. Every early return
            // above leaves savedOk false.
            savedIdBox[0] = billId;
            savedOk[0] = true;
        } };
        final Runnable doSave = new Runnable() { public void run() {
            try {
            // doSaveInner runs inside db.runInTxn. Anything it throws reaches the catch below.
            db.runInTxn(doSaveInner);
            if (savedOk[0]) {
                final long savedId = savedIdBox[0];
                // FBR submission starts only after a save that finished, duplicates included, and
                // runs without waiting.
                FbrSubmitter.submitAsync(activity, savedId);
                // Save & New reopens a blank form; plain Save opens the preview
                if (editBillId == 0 && wantNew[0]) { activity.replaceTopParkable(new MainActivity.SF() {
                    public View create(MainActivity act) { return BillFormScr.create(act, 0); } }, null); }
                else { activity.replaceTop(new MainActivity.SF() {
                    public View create(MainActivity act) { return PreviewScr.create(act, savedId); } }); }
            }
            } catch (Exception ex) {
                // The error is shown both as a toast and as a dialog, and the form stays open with
                // its data.
                Ui.toast(activity, Ui.userError(ex));
                new AlertDialog.Builder(activity).setTitle(Str.t("dialog.technical_error")).setMessage(Ui.userError(ex)).setPositiveButton(Str.t("ui.ok"), null).show();
            }
        } };

        // One run at build time sets every summary line and lastBillTotal before the user touches
        // anything.
        updateTotal.run();

        // ============ Bottom bar: Save & New, Save, Share ============
        LinearLayout bar = Ui.bottomBar(activity);
        bar.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
        // A holder is used because Save & New and Share both press the save button, which is
        // created after them.
        final Button[] saveBtnH = new Button[1];
        final Button addNewBtn = Ui.barButton(activity, Str.t("ui.txn.save.new"), Ui.GREY);
        cButton(addNewBtn, 14); addNewBtn.setMinHeight(Ui.dp(activity, 45)); addNewBtn.setMinimumHeight(Ui.dp(activity, 45));
        // Save & New only sets the flag and presses Save, so it goes through the same checks.
        addNewBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { wantNew[0] = true; if (saveBtnH[0] != null) saveBtnH[0].performClick(); }});
        bar.addView(addNewBtn, Ui.barBtnLp(activity));

        Button saveBtn = Ui.barButton(activity, Str.t("ui.save.bill"), Ui.BLUE);
        cButton(saveBtn, 14); saveBtn.setMinHeight(Ui.dp(activity, 45)); saveBtn.setMinimumHeight(Ui.dp(activity, 45)); saveBtnH[0] = saveBtn;
        saveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (!SaveGuard.begin(v)) return; // double-tap guard
            // A missing customer marks the field red with an inline error. setCustLabel hides it
            // once a customer is chosen.
            if (custId[0] == 0) { partyErr.setText(Str.t("toast.select.a.customer.first")); partyErr.setVisibility(View.VISIBLE);
                custSearchEt.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.RED, 8, activity));
                Ui.toast(activity, Str.t("toast.select.a.customer.first")); return; }
            // At least one line must have a quantity above zero, or nothing is saved.
            boolean any = false; for (Draft dr : drafts) if (Ui.parse(dr.bagsEt.getText().toString(), 0) > 0) { any = true; break; }
            if (!any) { Ui.toast(activity, Str.t("toast.enter.a.quantity.in.at")); return; }
            // With stock tracking on, the block policy refuses the save outright, and any shortage
            // is then listed for the warn policy.
            if (!SkyDb.STOCK_OFF) {
                // "block" policy: refuse when a line would take stock below what the policy allows
                if ("block".equals(UnitModel.negativeStock(db))) {
                    for (Draft _dr : drafts) { double _eb = Ui.parse(_dr.bagsEt.getText().toString(), 0);
                        double _ef = _dr.freeEt == null ? 0 : Ui.parse(_dr.freeEt.getText().toString(), 0); // free qty also moves stock
                        if (_eb <= 0) continue; double _f = _dr.unitFactor > 0 ? _dr.unitFactor : 1;
                        double _avail = db.productStock(_dr.productId); // base units
                        // On edit, this bill's stored quantity for the product, less its
                        // challan-backed part, is added back to available stock, since the save
                        // will replace it.
                        if (editBillId > 0) { SkyDb.Row _orig = db.one("SELECT COALESCE(SUM(bags + COALESCE(freeBags,0) - COALESCE(challanQty,0)),0) AS q FROM billItems WHERE billId=? AND productId=?", String.valueOf(editBillId), String.valueOf(_dr.productId));
                            if (_orig != null) _avail += _orig.d("q"); } // this bill's own qty is available again on edit
                        // Quantity and free quantity both leave stock, converted to base units.
                        // Example: 5 plus 1 free with factor 1 needs 6.
                        double _baseQ = (_ef + _eb) * _f;
                        // challan-backed qty already left stock with the challan
                        if (_dr.challanItemId > 0) { SkyDb.Row _ci = db.one("SELECT * FROM deliveryChallanItems WHERE id=?", String.valueOf(_dr.challanItemId));
                            if (_ci != null) { double _rem = Challans.remaining(db, _ci);
                                if (editBillId > 0) { SkyDb.Row _prev = db.one("SELECT COALESCE(SUM(challanQty),0) AS q FROM billItems WHERE billId=? AND challanItemId=?", String.valueOf(editBillId), String.valueOf(_dr.challanItemId));
                                    if (_prev != null) _rem += _prev.d("q"); }
                                // The challan-backed part already left stock with the challan, so
                                // it is subtracted, capped at the line quantity. Example: need 6,
                                // challan remaining 3 gives 3.
                                _baseQ -= Math.min(_f * _eb, _rem); } }
                        // UnitModel.stockPolicy decides if the remaining stock after this line is
                        // allowed. The first line that fails stops the save.
                        if (!UnitModel.stockPolicy(db, _avail, _baseQ).ok) {
                            Ui.toast(activity, Str.t("unit.neg.blocked.msg")); return; } }
                }
                // Builds a shortage line for every product whose available stock would go below
                // zero, using the same sums as the block check.
                List<String> warnLines = new ArrayList<>();
                for (Draft _dr : drafts) { double _eb = Ui.parse(_dr.bagsEt.getText().toString(), 0);
                    double _ef = _dr.freeEt == null ? 0 : Ui.parse(_dr.freeEt.getText().toString(), 0);
                    if (_eb <= 0) continue;
                    double _avail = db.productStock(_dr.productId); // base units
                    if (editBillId > 0) { SkyDb.Row _orig = db.one("SELECT COALESCE(SUM(bags + COALESCE(freeBags,0) - COALESCE(challanQty,0)),0) AS q FROM billItems WHERE billId=? AND productId=?", String.valueOf(editBillId), String.valueOf(_dr.productId));
                        if (_orig != null) _avail += _orig.d("q"); }
                    double _f = _dr.unitFactor > 0 ? _dr.unitFactor : 1;
                    double _baseQ = (_ef + _eb) * _f;
                    if (_dr.challanItemId > 0) { SkyDb.Row _ci = db.one("SELECT * FROM deliveryChallanItems WHERE id=?", String.valueOf(_dr.challanItemId));
                        if (_ci != null) { double _rem = Challans.remaining(db, _ci);
                            if (editBillId > 0) { SkyDb.Row _prev = db.one("SELECT COALESCE(SUM(challanQty),0) AS q FROM billItems WHERE billId=? AND challanItemId=?", String.valueOf(editBillId), String.valueOf(_dr.challanItemId));
                                if (_prev != null) _rem += _prev.d("q"); }
                            _baseQ -= Math.min(_eb * _f, _rem); } }
                    if (_avail - _baseQ < 0) warnLines.add("⚠ " + _dr.displayName + Str.t("ui.current.stock") + Ui.num(_avail) + Str.t("ui.required") + Ui.num(_baseQ));
                }
                if (!warnLines.isEmpty()) {
                    // The don't-show-again choice is stored in a setting. Once set, the warning is
                    // skipped for all later bills.
                    boolean skipWarn = "1".equals(db.getSetting("ui.lowStockWarnSkip", ""));
                    // "warn" policy: confirm, with a "don't show again" option
                    if ("warn".equals(UnitModel.negativeStock(db)) && !skipWarn) {
                        StringBuilder _msg = new StringBuilder(Str.t("dialog.these.items.stock.will.go"));
                        for (String _l : warnLines) _msg.append("\n").append(_l);
                        _msg.append(Str.t("dialog.save.anyway"));
                        LinearLayout cb = Ui.col(activity); cb.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), 0);
                        cb.addView(Ui.text(activity, _msg.toString(), 15, Ui.INK, false));
                        final CheckBox dontShow = new CheckBox(activity); dontShow.setText(Str.t("vf.dont.show.again")); cb.addView(dontShow);
                        new AlertDialog.Builder(activity).setTitle(Str.t("dialog.low.stock.warning")).setView(cb)
                                .setPositiveButton(Str.t("ui.yes.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                    if (dontShow.isChecked()) db.setSetting("ui.lowStockWarnSkip", "1");
                                    // Confirming runs the same proceedSave call as the normal
                                    // path, wrapped in Ui.safe.
                                    Ui.safe(activity, new Runnable() { public void run() { proceedSave(activity, editBillId, custId, billingNameEt, billingPhoneEt, dateF, termDays, drafts, charges, billDiscEt, deliveryByUs, deliveryRateEt, payLines, noteEt, doSave); } });
                                } }).setNegativeButton(Str.t("ui.no.go.back"), null).show();
                        // Returns here so the dialog decides: Yes continues, No leaves the form
                        // unchanged.
                        return;
                    }
                }
            }
            proceedSave(activity, editBillId, custId, billingNameEt, billingPhoneEt, dateF, termDays, drafts, charges, billDiscEt, deliveryByUs, deliveryRateEt, payLines, noteEt, doSave);
        }});
        // Save gets twice the width of the Save & New button.
        LinearLayout.LayoutParams sblp = Ui.barBtnLp(activity); sblp.weight = 2; bar.addView(saveBtn, sblp);
        // share: new bill = plain save (opens preview); edit = open preview directly
        LinearLayout shareBtn = Ui.col(activity); shareBtn.setGravity(Gravity.CENTER);
        ShareArrowIcon shIco = new ShareArrowIcon(activity); shIco.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(activity, 20), Ui.dp(activity, 20)));
        shareBtn.addView(shIco);
        shareBtn.setContentDescription(Str.t("ui.share"));
        shareBtn.setClickable(true);
        shareBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // For a new bill, Share is plain Save, which opens the preview. An edit opens the
            // preview of the stored bill without saving changes.
            if (editBillId == 0) { wantNew[0] = false;
                if (saveBtnH[0] != null) saveBtnH[0].performClick(); }
            else activity.push(new MainActivity.SF() {
                public View create(MainActivity act) { return PreviewScr.create(act, editBillId); } });
        } });
        LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44));
        shlp.setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
        bar.addView(shareBtn, shlp);
        return Ui.withBar(activity, page, bar);
    }

    /** Period-lock and credit-limit checks, then optional invoice preview, then the actual save. */
    static void proceedSave(final MainActivity a, final long editId, final long[] customerId, final EditText billingNameEt,
            final EditText phoneEt, final Ui.DateField dateF, final int[] termDays, final List<Draft> drafts,
            final List<Charge> charges, final EditText billDiscEt, final CheckBox delivChk, final EditText delivRate,
            final List<PayLine> payLines, final EditText noteEt, final Runnable doSave) {
        // An edit is refused when its old bill date is in a locked period, and then again when the
        // new date is.
        if (editId > 0) {
            SkyDb.Row row = a.db.one("SELECT billDate FROM bills WHERE id=?", String.valueOf(editId));
            if (row != null && PeriodLock.refuseIfLocked(a, a.db, row.s("billDate"), "bill")) return;
        }
        if (PeriodLock.refuseIfLocked(a, a.db, dateF.getIso(), "bill")) return;
        // The preview step runs after the credit gate. With preview on, saving waits for
        // confirmation in the dialog; otherwise it saves at once.
        Runnable afterCredit = new Runnable() { public void run() {
            if (Profile.invoicePreview(a)) {
                // The preview's due date is always bill date plus term days.
                String text = previewText(a, customerId[0], billingNameEt.getText().toString().trim(),
                        phoneEt.getText().toString().trim(), dateF.getIso(),
                        SkyDb.addDays(dateF.getIso(), termDays[0]), drafts, charges,
                        Ui.parse(billDiscEt.getText().toString(), 0), delivChk.isChecked(),
                        Ui.parse(delivRate.getText().toString(), 0),
                        editId == 0 ? paySum(payLines) : a.db.billPaid(editId),
                        noteEt.getText().toString().trim());
                new AlertDialog.Builder(a).setTitle(Str.t("dialog.invoice.preview.before.saving")).setMessage(text)
                        .setPositiveButton(Str.t("ui.save.4"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                Ui.safe(a, new Runnable() { public void run() { doSave.run(); } });
                            } }).setNegativeButton(Str.t("ui.go.back"), null).show();
            } else {
                doSave.run();
            }
        } };
        // the gate returns true when it has taken over (it runs the continuation itself if allowed)
        if (CreditLimit.gate(a, a.db, customerId[0], lastBillTotal, editId == 0 ? paySum(payLines) : 0, editId, afterCredit)) return;
        // Reached only when the credit gate did not take over.
        afterCredit.run();
    }

    /**
     * Only ticked lines count. An unticked line adds nothing even if its amount field holds text.
     */
    static double paySum(List<PayLine> lines) {
        double s = 0;
        for (PayLine p : lines) if (p.chk.isChecked()) s += Ui.parse(p.amtEt.getText().toString(), 0);
        return s;
    }

    /** One payment line: received checkbox, amount and account picker. */
    private static void addPayLine(final MainActivity act, final LinearLayout holder, final List<PayLine> lines,
                                   final TextWatcher tw, final Runnable upd, final boolean first) {
        // The amount field stays disabled until the checkbox is ticked. Ticking also marks the
        // form dirty and recalculates.
        final PayLine pl = new PayLine();
        LinearLayout c = Ui.compactCard(act); cCard(act, c);
        pl.chk = new CheckBox(act);
        pl.chk.setText(first ? Str.t("ui.received.4") : Str.t("ui.second.receipt.second.payment.type"));
        pl.chk.setTextSize(14); pl.chk.setTypeface(Fonts.primary(act, false));
        pl.chk.setChecked(false);
        c.addView(pl.chk);
        final Ui.MoneyField amtF = Ui.moneyInput(act, Str.t("ui.amount.received"));
        // The shared watcher is attached so that typing an amount updates the balance through
        // updateTotal.
        pl.amtEt = amtF.et; cMoney(act, amtF); pl.amtEt.setEnabled(false); pl.amtEt.addTextChangedListener(tw);
        c.addView(cLabel(act, Str.t("ui.amount.4"))); c.addView(amtF.view);
        c.addView(cLabel(act, Str.t("ui.payment.type.source")));
        // The picker writes the chosen account into pl.acct, which save stores as accountId when
        // it is positive.
        Button src = BankScr.accountPicker(act, pl.acct);
        cButton(src, 13);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(-1, -2); spl.setMargins(0, Ui.dp(act, 2), 0, Ui.dp(act, 2));
        src.setLayoutParams(spl); c.addView(src);
        pl.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton b, boolean on) { pl.amtEt.setEnabled(on); act.setFormDirty(true); upd.run(); }});
        lines.add(pl); holder.addView(c);
    }

    /** Invoice preview text, built from the current form values. */
    private static String previewText(MainActivity act, long accId, String accN, String accP, String date, String due,
            List<Draft> drafts, List<Charge> charges, double billDisc, boolean byUs, double delRate, double paid, String note) {
        // Uses the tax percent from the latest recalculation instead of reading the tax field
        // again.
        return previewTextTax(act, accId, accN, accP, date, due, drafts, charges, billDisc, byUs, delRate, paid, note, lastTaxPct);
    }
    private static String previewTextTax(MainActivity act, long accId, String accN, String accP, String date, String due,
            List<Draft> drafts, List<Charge> charges, double billDisc, boolean byUs, double delRate, double paid, String note, double taxPct) {
        SkyDb db = act.db;
        SkyDb.Row acc = accId > 0 ? db.one("SELECT * FROM customers WHERE id=?", String.valueOf(accId)) : null;
        StringBuilder sb = new StringBuilder();
        String co = Profile.company(act);
        if (!co.isEmpty()) sb.append(co).append("\n");
        sb.append(Str.t("document.date.2")).append(Ui.fmtDate(date)).append(Str.t("document.payment.due")).append(Ui.fmtDate(due)).append("\n");
        if (acc != null) sb.append(Str.t("ui.customer.3")).append(acc.s("name")).append("\n");
        if (!accN.isEmpty()) sb.append(Str.t("document.billing.name.2")).append(accN).append("\n");
        if (!accP.isEmpty()) sb.append(Str.t("document.phone.3")).append(accP).append("\n");
        sb.append("———————\n");
        // Rebuilds the totals from the drafts, skipping zero-quantity lines as the save does. The
        // total here matches updateTotal only when freight and loyalty are not used, since neither
        // is added.
        double sub = 0, discPkr = 0, bags = 0;
        for (Draft d : drafts) {
            double b = Ui.parse(d.bagsEt.getText().toString(), 0);
            if (b <= 0) continue;
            double rt = Ui.parse(d.rateEt.getText().toString(), 0);
            double ds = d.discEt == null ? 0 : Ui.parse(d.discEt.getText().toString(), 0);
            double fr = d.freeEt == null ? 0 : Ui.parse(d.freeEt.getText().toString(), 0);
            double itm = b * rt;
            sub += itm; discPkr += itm * ds / 100; bags += b;
            sb.append(d.productName).append(" — ").append(Ui.num(b));
            if (fr > 0) sb.append(" + ").append(Ui.num(fr)).append(Str.t("ui.free.2"));
            sb.append(" × ").append(Ui.money(rt)).append(" = ").append(Ui.money(itm));
            if (ds > 0) sb.append(Str.t("document.discount.2")).append(Ui.num(ds)).append("%)");
            sb.append("\n");
        }
        double extras = 0;
        // Only charges with a name and a non-zero amount are listed and added here.
        for (Charge ch : charges) { double amt = Ui.parse(ch.amtEt.getText().toString(), 0); if (amt != 0 && !ch.nameEt.getText().toString().trim().isEmpty()) {
            sb.append(ch.nameEt.getText().toString().trim()).append(": +").append(Ui.money(amt)).append("\n"); extras += amt; } }
        double total = sub - discPkr - billDisc + extras;
        double previewTax = 0;
        // In FBR mode the stored average percent goes back in as the bill rate. Lines with their
        // own FBR rate still use that rate.
        if (FbrCore.modeOn(act)) { previewTax = fbrFigures(drafts, taxPct, discPkr + billDisc).taxTotal; total = total + previewTax; }
        else if (Profile.taxEnabled(act) && taxPct > 0) { previewTax = Math.round(total * taxPct / 100 * 100) / 100.0; total = total + previewTax; }
        if (Profile.roundOff(act)) total = Math.round(total);
        if (previewTax > 0) sb.append(Str.t("v3111.tax.amount")).append(Ui.CUR).append(" ").append(Ui.money(previewTax)).append("\n");
        if (discPkr > 0) sb.append(Str.t("document.item.discount.3")).append(Ui.money(discPkr)).append("\n");
        if (billDisc > 0) sb.append(Str.t("document.bill.discount.3")).append(Ui.money(billDisc)).append("\n");
        // The delivery cost is shown as outside the total. Example: rate 10 × 50 bags shows 500.
        if (byUs) sb.append(Profile.freightLabel(act)).append(Str.t("document.on.us.outside.the.total")).append(Ui.money(delRate * bags)).append("\n");
        sb.append(Str.t("ui.total.amount.2") + Ui.CUR + " ").append(Ui.money(total));
        // The balance line appears only when something has been received. It is floored at zero.
        if (paid > 0) sb.append(Str.t("document.received") + Ui.CUR + " ").append(Ui.money(paid)).append(Str.t("document.balance.outstanding") + Ui.CUR + " ").append(Ui.money(Math.max(0, total - paid)));
        if (!note.isEmpty()) sb.append(Str.t("document.note")).append(note);
        return sb.toString();
    }

    /** One extra-charge row: name + amount + remove button. */
    private static void addChargeRow(final MainActivity act, final LinearLayout holder, final List<Charge> charges,
                                     final TextWatcher tw, String nm, double amt) {
        // Each row adds itself to the charges list and the holder. The remove button takes it out
        // of both.
        final Charge ch = new Charge();
        final LinearLayout row = Ui.row(act);
        ch.nameEt = Ui.input(act, Str.t("ui.charge.name.e.g.loading"), false); cInput(act, ch.nameEt);
        // Empty names and zero amounts leave the fields blank, so new rows start empty.
        if (!nm.isEmpty()) ch.nameEt.setText(nm);
        final Ui.MoneyField amtF = Ui.moneyInput(act, Str.t("ui.amount.4"));
        ch.amtEt = amtF.et; cMoney(act, amtF); if (amt != 0) ch.amtEt.setText(Ui.num(amt));
        ch.nameEt.addTextChangedListener(tw); ch.amtEt.addTextChangedListener(tw);
        Button del = Ui.smallButton(act, "✕", Ui.RED); cButton(del, 13); del.setLayoutParams(Ui.wrapBtnLp(act));
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { charges.remove(ch); holder.removeView(row); } });
        LinearLayout nameCol = Ui.col(act); nameCol.addView(cLabel(act, Str.t("ui.category.2"))); nameCol.addView(ch.nameEt);
        LinearLayout amtCol = Ui.col(act); amtCol.addView(cLabel(act, Str.t("ui.amount.4"))); amtCol.addView(amtF.view);
        row.addView(nameCol, Ui.lpW(1)); row.addView(amtCol, Ui.lpW(1)); row.addView(del);
        charges.add(ch); holder.addView(row);
    }

    /** Adds one item card (title, total, price-level and remove buttons, optional lot picker) and its draft. */
    static void addItemRow(final MainActivity a, final LinearLayout itemsBox, final List<Draft> drafts, final Runnable updateTotal,
            final TextWatcher tw, final boolean itemDiscOn, final boolean freeOn, long productId, String productName,
            String displayName, String unit, double qty, double rate, double discPct, double freeQty,
            double salePrice, double wholesalePrice, final long[] customerId) {
        // Builds the draft's input fields, then its card, and appends both to the list and the
        // box. Optional fields stay null when their feature is off, and every reader checks for
        // that.
        final SkyDb db = a.db;
        final Draft d = new Draft();
        d.productId = productId;
        d.productName = productName;
        d.displayName = displayName;
        d.unit = unit;
        d.salePrice = salePrice;
        d.wholesalePrice = wholesalePrice;
        d.bagsEt = Ui.input(a, Str.t("ui.quantity.2"), true);
        // A quantity of zero or less leaves the field blank. The rate is always written, even when
        // it is 0.
        if (qty > 0) d.bagsEt.setText(Ui.num(qty));
        d.rateEt = Ui.moneyInput(a, Str.t("ui.rate.4")).et;
        d.rateEt.setText(Ui.num(rate));
        d.bagsEt.addTextChangedListener(tw);
        d.rateEt.addTextChangedListener(tw);
        if (itemDiscOn) {
            d.discEt = Ui.input(a, Str.t("ui.discount.4"), true);
            if (discPct > 0) d.discEt.setText(Ui.num(discPct));
            d.discEt.addTextChangedListener(tw);
        }
        if (freeOn) {
            d.freeEt = Ui.input(a, Str.t("ui.free.quantity"), true);
            if (freeQty > 0) d.freeEt.setText(Ui.num(freeQty));
            d.freeEt.addTextChangedListener(tw);
        }
        d.descEt = Ui.input(a, Str.t("vf.item.desc"), false);
        d.countEt = Ui.input(a, Str.t("vf.count"), true);
        d.countEt.addTextChangedListener(tw);
        // The FBR rate field exists only in FBR mode. The line sale type starts from the product
        // and can be replaced by the stored value when a bill is edited.
        if (FbrCore.modeOn(a)) {
            d.fbrRateEt = Ui.input(a, Str.t("fbr.rate"), true);
            d.fbrRateEt.addTextChangedListener(tw);
            if (productId > 0) {
                SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
                if (p != null) {
                    try { d.fbrSaleType = p.s("fbrSaleType"); } catch (Exception ignored) {}
                }
            }
        }
        final LinearLayout cardRef = Ui.compactCard(a);
        cCard(a, cardRef);
        LinearLayout head = Ui.row(a);
        d.titleTv = Ui.text(a, displayName, 15, Ui.INK, false);
        head.addView(d.titleTv, Ui.lpW(1));
        // The first total is qty × rate before discount. updateTotal replaces it right away at the
        // end of this method.
        d.totalTv = Ui.text(a, Ui.CUR + " " + Ui.money(qty * rate), 16, Ui.INK, false);
        cAmt(d.totalTv, 16);
        head.addView(d.totalTv);
        // price level: regular, wholesale or this party's last rate
        Button priceBtn = Ui.smallButton(a, Str.t("ui.price.2"), Ui.GREY);
        cButton(priceBtn, 13);
        priceBtn.setLayoutParams(Ui.wrapBtnLp(a));
        // Offers three price levels. Wholesale and last-rate are used only when known: a wholesale
        // price above zero, or a last rate of zero or more for the chosen customer.
        priceBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String[] opts = new String[3];
            opts[0] = Str.t("ui.regular.price") + Ui.CUR + " " + Ui.money(d.salePrice);
            opts[1] = Str.t("ui.wholesale.price.3")
                    + (d.wholesalePrice > 0 ? Ui.CUR + " " + Ui.money(d.wholesalePrice) : Str.t("ui.not.recorded"));
            opts[2] = Str.t("ui.party.s.last.rate")
                    + (customerId[0] > 0 && db.customerLastRate(customerId[0], d.productId) >= 0
                    ? " — " + Ui.CUR + " " + Ui.money(db.customerLastRate(customerId[0], d.productId))
                    : Str.t("ui.not.available"));
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.price.level")).setItems(opts, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    if (which == 0) {
                        d.rateEt.setText(Ui.num(d.salePrice));
                    } else if (which == 1) {
                        if (d.wholesalePrice > 0) d.rateEt.setText(Ui.num(d.wholesalePrice));
                        else Ui.toast(a, Str.t("toast.this.item.s.wholesale.price"));
                    } else {
                        // Without a customer the last rate counts as unknown (-1) and a message is
                        // shown instead.
                        double lastRate = customerId[0] > 0 ? db.customerLastRate(customerId[0], d.productId) : -1;
                        if (lastRate >= 0) d.rateEt.setText(Ui.num(lastRate));
                        else Ui.toast(a, Str.t("toast.this.party.s.previous.rate"));
                    }
                }
            }).show();
        } });
        head.addView(priceBtn);
        Button delBtn = Ui.smallButton(a, "✕", Ui.RED);
        cButton(delBtn, 13);
        delBtn.setLayoutParams(Ui.wrapBtnLp(a));
        delBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Removes the draft and its card together, then recalculates so the numbers and totals
            // move up.
            drafts.remove(d); itemsBox.removeView(cardRef); updateTotal.run();
        } });
        head.addView(delBtn);
        cardRef.addView(head);
        // lot picker, only when the product has live lots
        try {
            // A lot picker is added only when the product has live lots. Any failure while loading
            // them just leaves the picker out.
            final List<?> prodLots = TlUi.core(a).liveLots(String.valueOf(productId));
            if (!prodLots.isEmpty()) {
                final Button lotBtn = Ui.smallButton(a, Str.t("tl.lot.pick"), Ui.BLUE);
                cButton(lotBtn, 13);
                lotBtn.setLayoutParams(Ui.wrapBtnLp(a));
                lotBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    String[] opts = new String[prodLots.size() + 1];
                    opts[0] = Str.t("tl.none");
                    for (int i = 0; i < prodLots.size(); i++) {
                        Map<?, ?> lot = (Map<?, ?>) prodLots.get(i);
                        opts[i + 1] = TlUi.str(lot.get("shade")) + " • " + TlUi.str(lot.get("batch")) + " • "
                                + TlUi.fmtQty(TlUi.dbl(lot.get("qtyBase")));
                    }
                    new AlertDialog.Builder(a).setTitle(Str.t("tl.lot.pick")).setItems(opts, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            // The first option clears the lot. Otherwise the lot id is stored on
                            // the draft and its shade is shown on the button.
                            d.lotId = which == 0 ? "" : TlUi.str(((Map<?, ?>) prodLots.get(which - 1)).get("id"));
                            lotBtn.setText(Str.t("tl.lot.pick")
                                    + (!d.lotId.isEmpty() ? ": " + TlUi.str(((Map<?, ?>) prodLots.get(which - 1)).get("shade")) : ""));
                        }
                    }).show();
                } });
                cardRef.addView(lotBtn);
            }
        } catch (Exception ignored) {}
        d.arithTv = Ui.text(a, "", 13, Ui.GREY, false);
        cardRef.addView(d.arithTv);
        d.discTv = Ui.text(a, "", 13, Ui.ORANGE, false);
        cardRef.addView(d.discTv);
        // "add another" from inside the item editor
        final Runnable openNew = new Runnable() { public void run() {
            // Lets the item editor add another item. It does the same unit conversion as the main
            // add-item button.
            TxnItemDialog.showSaleScreen(a, customerId[0], new TxnItemDialog.Done() {
                public void onItem(long pid, String pname, String unitId, double bags, double itemRate, double disc, double free) {
                    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
                    if (p == null) return;
                    addItemRow(a, itemsBox, drafts, updateTotal, tw, itemDiscOn, freeOn, p.id,
                            p.s("name"), p.s("nameUr"), unitId, bags, itemRate, disc, free, p.d("pricePkr"),
                            p.d("wholesalePricePkr"), customerId);
                    if (!drafts.isEmpty()) {
                        Draft nd = drafts.get(drafts.size() - 1);
                        if (nd.descEt != null) nd.descEt.setText(TxnItemDialog.lastDesc);
                        if (nd.countEt != null) nd.countEt.setText(TxnItemDialog.lastCount);
                        if (TxnItemDialog.lastFactor > 0) {
                            nd.unitId = TxnItemDialog.lastUnitId;
                            nd.unitFactor = TxnItemDialog.lastFactor;
                            nd.bagsEt.setText(Ui.num(TxnItemDialog.lastEnteredQty));
                            nd.rateEt.setText(Ui.num(TxnItemDialog.lastFactor * itemRate));
                            if (nd.freeEt != null) nd.freeEt.setText(Ui.num(free / TxnItemDialog.lastFactor));
                            updateTotal.run();
                        }
                    }
                }
            });
        } };
        cardRef.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Tapping the card opens the full item editor for this draft, with openNew for adding
            // the next item.
            ItemEntryScr.editDraft(a, d, updateTotal, itemDiscOn, freeOn, openNew);
        } });
        drafts.add(d);
        itemsBox.addView(cardRef);
        // Each added row triggers a full recalculation, so loading an edit runs updateTotal once
        // per item.
        updateTotal.run();
    }

    /** Quick "new customer" dialog (name, phone, optional contact pick and opening balance). */
    static void quickAddCustomer(final MainActivity a, final MainActivity.ContactCb done) {
        LinearLayout form = Ui.col(a);
        form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText nm = Ui.input(a, Str.t("ui.name"), false);
        final EditText ph = Ui.input(a, Str.t("ui.phone.number"), false);
        form.addView(Ui.label(a, Str.t("ui.customer.name")));
        form.addView(nm);
        form.addView(Ui.label(a, Str.t("ui.phone.number")));
        form.addView(ph);
        Button pickBtn = Ui.smallButton(a, Str.t("ui.pick.from.phone.book"), Ui.ORANGE);
        pickBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A contact pick fills only the values it returns. Empty ones keep what was typed.
            a.pickContact(new MainActivity.ContactCb() { public void onContact(String name, String phone) {
                if (!name.isEmpty()) nm.setText(name);
                if (!phone.isEmpty()) ph.setText(phone);
            } });
        } });
        form.addView(pickBtn);
        final PartiesScr.OpeningFields openingF = new PartiesScr.OpeningFields();
        // Opening-balance fields are added to the same form and applied after the customer row
        // exists.
        openingF.build(a, form, null);
        new AlertDialog.Builder(a).setTitle(Str.t("ui.new.customer")).setView(Ui.cappedScroll(a, form))
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        String name = nm.getText().toString().trim();
                        // An empty name shows a message and inserts nothing.
                        if (name.isEmpty()) { Ui.toast(a, Str.t("toast.a.name.is.required")); return; }
                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        cv.put("phone", ph.getText().toString().trim());
                        cv.put("customerType", "\u062f\u06a9\u0627\u0646\u062f\u0627\u0631");
                        cv.put("city", "");
                        cv.put("note", "");
                        cv.put("createdAt", SkyDb.nowIso());
                        final long id = a.db.insert("customers", cv);
                        // The opening balance is applied under Ui.safe, and the callback then gets
                        // the new id as a string and an empty second value.
                        Ui.safe(a, new Runnable() { public void run() { openingF.apply(a.db, "customer", id); } });
                        done.onContact(String.valueOf(id), "");
                    }
                }).setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    // ===== compact form styling helpers =====
    static TextView cLabel(MainActivity activity, String text) {
        // Small grey label with the same side padding as the compact inputs.
        TextView tv = Ui.text(activity, text, 13, Ui.GREY, false);
        tv.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), 0);
        return tv;
    }

    /**
     * Sets the compact text and padding. Margins are changed only when the field already has
     * linear-layout params.
     */
    static void cInput(MainActivity activity, EditText et) {
        et.setTextSize(16);
        et.setTypeface(Fonts.primary(activity, false));
        et.setMinHeight(Ui.dp(activity, 44));
        et.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 9), Ui.dp(activity, 10), Ui.dp(activity, 9));
        if (et.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) et.getLayoutParams();
            lp.topMargin = Ui.dp(activity, 2);
            lp.bottomMargin = Ui.dp(activity, 4);
        }
    }

    static void cMoney(MainActivity activity, Ui.MoneyField field) {
        // Styles the edit text first, then the first child as a prefix, when that child is a text
        // view.
        cInput(activity, field.et);
        // the currency prefix label, when present, is the first child
        if (field.view.getChildCount() > 0 && field.view.getChildAt(0) instanceof TextView) {
            TextView prefix = (TextView) field.view.getChildAt(0);
            prefix.setTextSize(13);
            prefix.setTypeface(Fonts.primary(activity, false));
            prefix.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
            if (prefix.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) prefix.getLayoutParams();
                lp.topMargin = Ui.dp(activity, 2);
                lp.bottomMargin = Ui.dp(activity, 4);
            }
        }
    }

    /**
     * Single-line buttons ellipsise. On API 26 and up, text larger than 12sp also shrinks down to
     * 12sp to fit.
     */
    static void cButton(Button button, float size) {
        Context ctx = button.getContext();
        button.setTextSize(size);
        button.setTypeface(Fonts.primary(ctx, false));
        button.setMinHeight(Ui.dp(ctx, 40));
        button.setMinimumHeight(Ui.dp(ctx, 40));
        button.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), Ui.dp(ctx, 4));
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26 && size > 12) {
            int max = (int) size;
            try { button.setAutoSizeTextTypeUniformWithConfiguration(12, max, 1, TypedValue.COMPLEX_UNIT_SP); } catch (Exception ignored) {}
        }
    }

    /**
     * Full width, wrapped height, with 2dp vertical margins.
     */
    static void cCard(MainActivity activity, LinearLayout card) {
        card.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2));
        card.setLayoutParams(lp);
    }

    /**
     * An equal-weight column. Every column but the first gets a 6dp left gap.
     */
    static LinearLayout.LayoutParams cColLp(MainActivity activity, boolean first) {
        LinearLayout.LayoutParams lp = Ui.lpW(1);
        if (!first) lp.leftMargin = Ui.dp(activity, 6);
        return lp;
    }

    /**
     * Same single-line and auto-size rule as cButton, for amount text.
     */
    static void cAmt(TextView tv, int maxSp) {
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26 && maxSp > 12) {
            try { tv.setAutoSizeTextTypeUniformWithConfiguration(12, maxSp, 1, TypedValue.COMPLEX_UNIT_SP); } catch (Exception ignored) {}
        }
    }

    static int fluentIconColor() {
        // The icon colour is chosen for contrast with the current theme.
        return Ui.DARK ? Ui.FLUENT_NEUTRAL_LIGHT : Ui.FLUENT_NEUTRAL_DARK;
    }

    /**
     * Puts one glyph in a fixed 40dp box. The label is the accessibility description, since no
     * text is shown.
     */
    static View cIconBox(MainActivity activity, int icon, String label, View.OnClickListener listener) {
        LinearLayout box = Ui.col(activity);
        box.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40));
        lp.setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
        box.setLayoutParams(lp);
        box.addView(Ico.of(activity, icon, ICON_GLYPH_DP, fluentIconColor()));
        box.setContentDescription(label);
        box.setClickable(true);
        box.setOnClickListener(listener);
        return box;
    }

    /** Item draft backing one item card. */
    static class Draft {
        /**
         * Backs one item card. Amounts come from the card's fields and are in the chosen unit. The
         * fields below record the unit, lot and challan state that save needs for base-unit
         * conversion and stock links.
         */
        long productId; String productName, displayName, unit = "عدد"; double salePrice, wholesalePrice;
        String unitId = "", fbrSaleType = "";
        double unitFactor = 0; // 0 = base unit (no named unit)
        String lotId = "";     // "" = no lot picked
        long challanItemId = 0; // linked delivery challan line, 0 = none
        TextView titleTv, totalTv, arithTv; // arithTv = live qty x rate line; totalTv = per-item total; titleTv = "#idx name"
        EditText descEt, countEt, bagsEt, rateEt, discEt, freeEt;
        EditText fbrRateEt; // FBR per-line rate (blank = bill rate)
        TextView discTv; // live discount % → money line
    }

    /** Share glyph drawn on a 24-unit grid. */
    static class ShareArrowIcon extends View {
        /**
         * Draws the share glyph itself instead of loading an image.
         */
        ShareArrowIcon(MainActivity activity) {
            super(activity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // One unit is a 24th of the smaller side. A 20dp box gives a unit of 20/24 dp.
            float u = Math.min(getWidth(), getHeight()) / 24.0F;
            // Before layout, the size is zero and nothing is drawn.
            if (u <= 0) return;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Ui.DARK ? Ui.SHARE_ICON_WHITE : Ui.SHARE_ICON_BLACK);
            paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            // A filled arrow: tip at the right, shaft at x 12.2, and two curves for the tail.
            path.moveTo(21.0F * u, 11.6F * u);
            float x = u * 12.2F;
            path.lineTo(x, 3.4F * u);
            path.lineTo(x, 7.2F * u);
            path.cubicTo(u * 6.8F, u * 7.6F, u * 3.6F, u * 11.2F, u * 3.0F, u * 18.6F);
            path.cubicTo(u * 5.2F, u * 14.6F, u * 7.8F, u * 13.0F, x, u * 12.7F);
            path.lineTo(x, u * 16.4F);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * One payment line. acct holds the picked account id, with 0 for none, in an array so the
     * picker can write to it.
     */
    static class PayLine {
        CheckBox chk; EditText amtEt; long[] acct = {0};
    }
    /**
     * Name and amount fields of one extra-charge row.
     */
    static class Charge { EditText nameEt; EditText amtEt; }
}
