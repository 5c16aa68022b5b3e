/*
 * Builds and shows the dialog that adds one line item to a sale or purchase, then passes the
 * entered item to a Done callback. show assembles the views and wires text watchers so quantity,
 * rate and the two discount fields keep the totals and the derived count current. It runs a
 * two-step flow: first the item picker list, then the entry fields once an item is picked from the
 * list, by barcode scan or by inline creation. pickSaleItem fills the entry fields for a chosen
 * product and sets the static unit pair and factor that the unit switch reads later. On save,
 * submit validates the input, converts quantity and rate to the item's primary unit, records the
 * static last* values and calls Done.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TxnItemDialog {

    /**
     * Written by submit just before done.onItem runs, so code reading these during or after the
     * callback sees the unit and factor of the item being saved. After a save with no unit
     * conversion, lastUnitId is empty and both numbers are 0.
     */
    public static String lastUnitId = "";
    public static double lastFactor = 0;
    public static double lastEnteredQty = 0;
    /**
     * Also set in submit before onItem; for purchases both are always the empty string.
     */
    public static String lastDesc = "";
    public static String lastCount = "";

    /**
     * One-shot flag. showSaleScreen sets it, and show clears it at once, so only the very next
     * dialog opens full screen.
     */
    static boolean fullScreenOnce = false;
    /**
     * Unit pair and factor of the last sale product picked, set by pickSaleItem and changed by the
     * unit switch. As statics they are shared by every open dialog and keep their values after it
     * closes.
     */
    static UnitModel.Pair curPair = null;
    static double curFactor = 1.0;

    /**
     * Opens the sale dialog as a normal pop-up with the given customer id.
     */
    public static void showSale(MainActivity activity, long partyId, Done done) {
        show(activity, true, partyId, done);
    }

    /**
     * Opens the sale dialog full screen. The flag must be set before show because show reads and
     * resets it.
     */
    public static void showSaleScreen(MainActivity activity, long partyId, Done done) {
        fullScreenOnce = true;
        show(activity, true, partyId, done);
    }

    /**
     * Purchase without a party. A partyId of 0 is passed through to the supplier price-list
     * lookup.
     */
    public static void showPurchase(MainActivity activity, Done done) {
        show(activity, false, 0, done);
    }

    public static void showPurchase(MainActivity activity, long partyId, Done done) {
        show(activity, false, partyId, done);
    }

    /**
     * Builds the whole dialog in one pass. Mutable state lives in one-element arrays because the
     * listeners and lambdas below may only capture effectively final locals. The order matters:
     * fields and watchers first, then the layout and entryList, then the buttons, and applyStep
     * last, since it needs the finished entryList.
     */
    private static void show(MainActivity activity, boolean sale, long partyId, Done done) {
        // Full screen applies only to sales; a leftover flag on a purchase call is still cleared,
        // so it cannot reach a later sale.
        boolean fullScreen = fullScreenOnce && sale;
        fullScreenOnce = false;
        SkyDb db = activity.db;

        LinearLayout layout = Ui.col(activity);
        layout.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10), Ui.dp(activity, 16), Ui.dp(activity, 10));

        TextView stockTv = Ui.small(activity, "");

        EditText nameEt = Ui.input(activity, Str.t(sale ? "ui.write.the.item.name.or" : "ui.write.the.raw.material.item"), false);
        LinearLayout drop = Ui.col(activity);
        ScrollView dropScroll = new ScrollView(activity);
        dropScroll.addView(drop);
        dropScroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 288)));
        dropScroll.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, activity));
        // selId 0 and selItem null mean no item is picked. The name watcher, the picker rows and
        // the save-and-new reset all write this pair.
        long[] selId = new long[]{0};
        SkyDb.Row[] selItem = new SkyDb.Row[]{null};
        boolean[] freeName = new boolean[]{!sale};

        // unit is the unit the quantity is currently entered in; primUnit is the item's base unit,
        // which is kept even when the user switches units.
        String[] unit = new String[]{""};
        String[] primUnit = new String[]{""};
        double[] conv = new double[]{0};

        EditText qtyEt = Ui.input(activity, Str.t("document.quantity"), true);
        Button unitBtn = Ui.smallButton(activity, Str.t("document.unit"), Ui.GREY);
        Ui.MoneyField rateF = Ui.moneyInput(activity, Str.t("ui.rate.per.unit"));
        EditText discPctEt = Ui.input(activity, Str.t("ui.discount.4"), true);
        Ui.MoneyField discRsF = Ui.moneyInput(activity, Str.t("ui.discount.amount"));
        EditText freeQtyEt = Ui.input(activity, Str.t("ui.free.quantity"), true);

        EditText countEt = Ui.input(activity, Str.t("vf.count"), true);
        EditText descEt = Ui.input(activity, Str.t("vf.item.desc"), false);
        TextView countCalcTv = Ui.small(activity, "");
        countCalcTv.setVisibility(View.GONE);
        // countManual stops automatic derivation once the user types a count. countSetting is
        // raised while code writes the field, so the count watcher does not take that write as a
        // manual edit.
        boolean[] countManual = new boolean[]{false};
        boolean[] countSetting = new boolean[]{false};
        // countItem and countUnit remember the item and unit the cached countIn was built for. A
        // change in either resets the derivation.
        long[] countItem = new long[]{0};
        String[] countUnit = new String[]{""};
        CountDerive.In[] countIn = new CountDerive.In[]{null};

        // Raised while recalc writes one discount field from the other. The general watcher skips
        // those writes, so setText cannot recurse into recalc.
        final boolean[] syncing = new boolean[]{false};
        // True when the amount field was the discount field the user edited last.
        final boolean[] amtEdited = new boolean[]{false};

        LinearLayout totals = Ui.col(activity);
        totals.setBackgroundColor(Ui.SURFACE2);
        totals.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        TextView tvSub = Ui.text(activity, "", 15, Ui.INK, false);
        TextView tvDisc = Ui.text(activity, "", 15, Ui.RED, false);
        TextView tvGrand = Ui.text(activity, "", 18, Ui.INK, false);
        totals.addView(Ui.text(activity, Str.t("ui.txn.totals.taxes"), 14, Ui.BLUE, false));
        totals.addView(tvSub);
        totals.addView(tvDisc);
        totals.addView(tvGrand);

        stockTv.setTextSize(13);
        wInput(activity, nameEt);
        wInput(activity, qtyEt);
        wInput(activity, discPctEt);
        wInput(activity, freeQtyEt);
        wInput(activity, countEt);
        wInput(activity, descEt);
        descEt.setMinHeight(Ui.dp(activity, 56));
        descEt.setGravity(Gravity.TOP | Gravity.START);
        wMoney(activity, rateF);
        wMoney(activity, discRsF);
        wAmt(tvGrand, 18);
        unitBtn.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.BORDER, 8, activity));
        unitBtn.setTextColor(Ui.INK);
        unitBtn.setTextSize(16);
        unitBtn.setTypeface(Fonts.primary(activity, false));
        unitBtn.setMinHeight(Ui.dp(activity, 44));
        unitBtn.setMinimumHeight(Ui.dp(activity, 44));
        unitBtn.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 9), Ui.dp(activity, 10), Ui.dp(activity, 9));
        unitBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        unitBtn.setSingleLine(true);
        unitBtn.setMaxLines(1);
        unitBtn.setEllipsize(TextUtils.TruncateAt.END);

        // false: the item picker list is shown; true: the entry fields are shown
        final boolean[] entryStep = new boolean[]{false};
        // Filled in near the end of show, once entryList is complete. Every caller null-checks it,
        // so a call that comes before that point does nothing.
        final Runnable[] applyStep = new Runnable[]{null};
        // Switches from the picker to the entry fields. Row clicks, scans and inline creation all
        // finish through here.
        final Runnable toEntry = () -> {
            entryStep[0] = true;
            if (applyStep[0] != null) applyStep[0].run();
        };

        // Every view that belongs to the entry step. applyStep shows these and hides the picker
        // scroll, or the reverse; the name field and scan button stay visible in both steps.
        final List<View> entryList = new ArrayList<>();

        // Sales only: fills the count field from the quantity and unit through CountDerive, unless
        // the user has typed a count for this item and unit.
        final Runnable deriveCount = () -> {
            if (!sale) return;
            // A new item drops the manual flag and the cached inputs, so a count typed for the
            // previous item does not block derivation.
            if (countItem[0] != selId[0]) {
                countItem[0] = selId[0];
                countManual[0] = false;
                countIn[0] = null;
                countUnit[0] = unit[0];
            }
            // A unit change also re-enables derivation, but keeps the cached inputs because the
            // item is the same.
            if (!countUnit[0].equals(unit[0])) {
                countUnit[0] = unit[0];
                countManual[0] = false;
            }
            if (selItem[0] == null || countManual[0]) {
                countCalcTv.setText("");
                countCalcTv.setVisibility(View.GONE);
                return;
            }
            // Inputs are built once per item and reused; only qty and unit are overwritten on each
            // run.
            if (countIn[0] == null) countIn[0] = CountDerive.inputsFor(TlUi.core(activity), TlUi.library(activity), selItem[0]);
            CountDerive.In ci = countIn[0];
            ci.qty = Ui.parse(qtyEt.getText().toString(), 0);
            ci.unit = unit[0];
            CountDerive.Out out = CountDerive.derive(ci);
            // When no count can be derived, the hint is hidden and the field keeps whatever it
            // held.
            if (!out.derived) {
                countCalcTv.setText("");
                countCalcTv.setVisibility(View.GONE);
                return;
            }
            countSetting[0] = true;
            countEt.setText(Ui.num(out.count));
            countSetting[0] = false;
            String line = CountDerive.line(out, ci);
            // The hint shows only when CountDerive.line returns text, prefixed with a translated
            // label.
            countCalcTv.setText(line.isEmpty() ? "" : (Str.t("vf.count.calc") + ": " + line));
            countCalcTv.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
        };

        // Recomputes the totals. The discount field the user edited last rewrites the other one,
        // and clearing it clears the other. For example, qty 10 at rate 50 gives gross 500.
        // With 10% the discount is 50 and the total is 450. With the percent empty and the amount
        // at 25, the percent becomes 5.
        final Runnable recalcRun = () -> {
            // An empty or unparsable quantity counts as 0, so the totals show 0 instead of
            // failing.
            double qty = Ui.parse(qtyEt.getText().toString(), 0);
            double rate = rateF.value();
            double gross = qty * rate;
            double pct = Ui.parse(discPctEt.getText().toString(), 0);
            double pkr = discRsF.value();

            if (!syncing[0]) {
                syncing[0] = true;
                // amtEdited selects the direction of the sync. When the percent was edited last, a
                // positive percent rewrites the amount, and an empty or zero percent clears the
                // amount.
                if (!amtEdited[0]) {
                    if (pct > 0) discRsF.et.setText(Ui.num(gross * pct / 100.0));
                    else if (pkr > 0) discRsF.et.setText("");
                } else if (pkr > 0 && gross > 0) {
                    discPctEt.setText(Ui.num(pkr / gross * 100.0));
                } else if (pkr <= 0 && pct > 0) {
                    discPctEt.setText("");
                }
                syncing[0] = false;
                // The percent is read again because the sync above may have rewritten or cleared
                // it.
                pct = Ui.parse(discPctEt.getText().toString(), 0);
            }
            // The cap applies only to the totals shown, not to the field. For example, 150% on
            // gross 500 gives a discount of 500 and a total of 0, never a negative total.
            if (pct > 100) pct = 100;
            double disc = gross * pct / 100.0;
            tvSub.setText(Str.t("ui.txn.subtotal") + Ui.CUR + " " + Ui.money(gross));
            tvDisc.setText(Str.t("ui.discount") + Ui.CUR + " " + Ui.money(disc));
            tvDisc.setVisibility(disc > 0 ? View.VISIBLE : View.GONE);
            tvGrand.setText(Str.t("ui.txn.total.amount") + Ui.CUR + " " + Ui.money(gross - disc));
            // Runs after every recalculation, so a quantity change also refreshes the derived
            // count.
            deriveCount.run();
        };
        final Runnable recalc2 = recalcRun;
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Uses the Editable's identity to tell which field changed: the amount field sets
            // amtEdited, the percent field clears it, and quantity or rate leave it as it is.
            public void afterTextChanged(Editable s) {
                if (!syncing[0]) {
                    if (s == discRsF.et.getText()) amtEdited[0] = true;
                    else if (s == discPctEt.getText()) amtEdited[0] = false;
                    recalc2.run();
                }
            }
        };
        qtyEt.addTextChangedListener(w);
        rateF.et.addTextChangedListener(w);
        discPctEt.addTextChangedListener(w);
        discRsF.et.addTextChangedListener(w);
        TextWatcher cw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Purchases have no count field in the layout, and writes made by deriveCount are
                // not user edits.
                if (countSetting[0] || !sale) return;
                countManual[0] = true;
                countCalcTv.setText("");
                countCalcTv.setVisibility(View.GONE);
            }
        };
        countEt.addTextChangedListener(cw);

        // Rebuilds the picker list on each call from a fresh database query, filtered in Java by
        // the text in the name field.
        final Runnable fillDrop = new Runnable() {
            public void run() {
                drop.removeAllViews();
                TextView sh = Ui.text(activity, Str.t("vf.showing.items"), 13, Ui.GREY, false);
                sh.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 2));
                drop.addView(sh);
                // The filter is a plain substring match on the trimmed name, so an empty field
                // shows the first rows in sortOrder.
                String q = nameEt.getText().toString().trim();
                if (sale) {
                    List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
                    LinearLayout addNew = Ui.col(activity);
                    addNew.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                    addNew.addView(Ui.text(activity, "+ " + Str.t("ha.add.new"), 15, Ui.BLUE, false));
                    addNew.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            InlineAdd.createProductInline(activity, new ContractorScr.PickCb() {
                                public void onPick(long id, String nameUr) {
                                    // The new product is loaded again by id. If the lookup fails,
                                    // the dialog still moves to the entry step with nothing
                                    // picked, and submit then rejects the save.
                                    SkyDb.Row added = db.one("SELECT * FROM products WHERE id=?", String.valueOf(id));
                                    if (added != null) {
                                        pickSaleItem(activity, added, partyId, selId, selItem, unit, primUnit, conv, nameEt, stockTv, qtyEt, rateF, discPctEt, discRsF, unitBtn, recalc2);
                                    }
                                    // pickSaleItem sets the name text, which fires the name
                                    // watcher and refills this list, so the list is cleared again
                                    // afterwards.
                                    drop.removeAllViews();
                                    toEntry.run();
                                }
                            });
                        }
                    });
                    drop.addView(addNew);
                    int shown = 0;
                    for (final SkyDb.Row p : prods) {
                        // The product already picked always passes the filter, even when the name
                        // text no longer matches it.
                        if (!q.isEmpty() && selId[0] != p.id && !p.s("nameUr").contains(q)) continue;
                        // At most 8 rows are shown. The ninth match stops the loop, so shown is 0
                        // only when nothing matched.
                        if (shown++ >= 8) break;

                        double st = db.productStock(p.id);

                        LinearLayout row = Ui.col(activity);
                        row.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                        // Products with a bill of materials get a symbol prefix and, on the next
                        // line, their manufacturing cost per unit.
                        row.addView(Ui.text(activity, (db.hasBom(p.id) ? "\uD83D\uDCE6 " : "") + p.s("nameUr"), 16, Ui.INK, false));
                        // The stock line turns red when stock is below zero.
                        row.addView(Ui.text(activity, Str.t("ui.txn.in.stock") + Ui.num(st) + (db.hasBom(p.id) ? (Str.t("ui.txn.mfg.cost") + Ui.CUR + " " + Ui.money(db.bomCostPerUnit(p.id))) : ""), 13, st < 0 ? Ui.RED : Ui.GREY, false));
                        row.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pickSaleItem(activity, p, partyId, selId, selItem, unit, primUnit, conv, nameEt, stockTv, qtyEt, rateF, discPctEt, discRsF, unitBtn, recalc2);
                                // Same order as above: clear the list that the name change
                                // refilled, then switch to the entry step.
                                drop.removeAllViews();
                                toEntry.run();
                            }
                        });
                        drop.addView(row);
                    }
                    if (shown == 0) drop.addView(Ui.text(activity, Str.t("toast.no.item.found"), 13, Ui.GREY, false));
                } else {
                    int n = 0;
                    for (final SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
                        // Same filter and 8-row cap as for sales, on the name column. This branch
                        // shows no not-found message.
                        if (!q.isEmpty() && selId[0] != m.id && !m.s("name").contains(q)) continue;
                        if (n++ >= 8) break;
                        LinearLayout row = Ui.col(activity);
                        row.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                        row.addView(Ui.text(activity, m.s("name"), 16, Ui.INK, false));
                        row.addView(Ui.text(activity, Str.t("ui.txn.purchase.price") + Ui.CUR + " " + Ui.money(m.d("packPricePkr")) + " " + "/ " + Ui.num(m.d("packWeightValue")) + " " + m.s("packWeightUnit") + Str.t("ui.balance") + Ui.num(db.materialRemainingKg(m.id)) + Str.t("ui.kg"), 13, Ui.GREY, false));
                        row.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // selItem is set before nameEt.setText, so the name watcher sees
                                // the new name equal to the picked one and keeps the selection.
                                selId[0] = m.id;
                                selItem[0] = m;
                                freeName[0] = false;
                                nameEt.setText(m.s("name"));
                                // The material's usage unit is used as it is here. Unlike the
                                // inline-add path, there is no kg fallback when it is empty.
                                unit[0] = m.s("usageUnit");
                                primUnit[0] = unit[0];
                                conv[0] = 0;
                                unitBtn.setText(Str.t("ui.unit.3") + unit[0]);
                                // The default rate is the latest supplier order price when it is
                                // positive, otherwise pack price divided by pack weight. For
                                // example, 1200 for a pack of 25 gives 48. If neither applies the
                                // default is 0.
                                SkyDb.Row last = db.one("SELECT pricePerUnit FROM supplierOrderItems WHERE materialId=? ORDER BY id DESC LIMIT 1", String.valueOf(m.id));
                                double price = (last != null && last.d("pricePerUnit") > 0)
                                        ? last.d("pricePerUnit")
                                        : ((m.d("packPricePkr") > 0 && m.d("packWeightValue") > 0)
                                        ? m.d("packPricePkr") / m.d("packWeightValue") : 0);
                                // The supplier's purchase price list overrides the default (the rate
                                // card holds products only). Any lookup failure keeps the default.
                                try {
                                    Double pp = PriceLists.listPrice(db, "supplier", partyId, m.id);
                                    if (pp != null) price = pp;
                                } catch (Exception ignored) {}
                                // A price of 0 leaves the current rate text unchanged.
                                if (price > 0) rateF.et.setText(Ui.num(price));
                                stockTv.setText(Str.t("ui.remaining.stock") + Ui.num(db.materialRemainingKg(m.id)) + Str.t("ui.kg"));
                                drop.removeAllViews();
                                recalc2.run();
                                toEntry.run();
                            }
                        });
                        drop.addView(row);
                    }
                    LinearLayout addNew = Ui.col(activity);
                    addNew.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                    addNew.addView(Ui.text(activity, "+ " + Str.t("ha.add.new"), 15, Ui.BLUE, false));
                    addNew.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            InlineAdd.createMaterialInline(activity, new ContractorScr.PickCb() {
                                public void onPick(long id, String nameUr) {
                                    SkyDb.Row m2 = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
                                    if (m2 != null) {
                                        selId[0] = m2.id;
                                        selItem[0] = m2;
                                        freeName[0] = false;
                                        nameEt.setText(m2.s("name"));
                                        // A newly created material with no usage unit defaults to
                                        // kg.
                                        unit[0] = m2.s("usageUnit").isEmpty() ? "kg" : m2.s("usageUnit");
                                        primUnit[0] = unit[0];
                                        conv[0] = 0;
                                        unitBtn.setText(Str.t("ui.unit.3") + unit[0]);
                                    }
                                    drop.removeAllViews();
                                    recalc2.run();
                                    toEntry.run();
                                }
                            });
                        }
                    });
                    drop.addView(addNew);
                    LinearLayout other = Ui.col(activity);
                    other.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
                    other.addView(Ui.text(activity, Str.t("ui.other.item.write.the.name"), 15, Ui.BLUE, false));
                    // Free-text purchase line: clears any pick and assumes kg. The typed name
                    // becomes the item name when the line is saved.
                    other.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            selId[0] = 0;
                            selItem[0] = null;
                            freeName[0] = true;
                            unit[0] = "kg";
                            primUnit[0] = "kg";
                            conv[0] = 0;
                            unitBtn.setText(Str.t("ui.unit.kg"));
                            stockTv.setText(Str.t("ui.write.the.name.and.enter"));
                            drop.removeAllViews();
                            toEntry.run();
                        }
                    });
                    drop.addView(other);
                }
            }
        };
        nameEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Any edit that makes the text differ from the picked item's name drops the pick.
                // Purchases then fall back to a free-text name.
                if (selItem[0] != null) {
                    String picked = selItem[0].s(sale ? "nameUr" : "name");
                    if (!s.toString().equals(picked)) {
                        selId[0] = 0;
                        selItem[0] = null;
                        if (!sale) freeName[0] = true;
                    }
                }
                // In a sale, losing the pick while the entry fields are visible sends the dialog
                // back to the picker step.
                if (sale && entryStep[0] && selItem[0] == null) {
                    entryStep[0] = false;
                    if (applyStep[0] != null) applyStep[0].run();
                }
                fillDrop.run();
            }
        });
        // Tapping the name field always reopens the picker list, even when an item is already
        // picked.
        nameEt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                entryStep[0] = false;
                if (applyStep[0] != null) applyStep[0].run();
                fillDrop.run();
            }
        });

        unitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the generic unit picker for purchases, when no product is picked, or when
                // the product has no second unit. That path only relabels the unit; it does not
                // convert the quantity or the rate.
                if (!sale || selItem[0] == null || curPair == null || !curPair.hasSecondary()) {
                    UnitUi.pickUnit(activity, Str.t("unit.change.title"), true, unit[0], new UnitUi.PickCb() {
                        public void onPick(String id) {
                            unit[0] = id;
                            unitBtn.setText(Str.t("ui.unit.3") + Units.shortOf(id));
                            deriveCount.run();
                        }
                    });
                    return;
                }
                // Offers only the units of the picked product's pair, each labelled from the
                // database.
                final List<String> ids = curPair.units();
                String[] labels = new String[ids.size()];
                for (int i = 0; i < ids.size(); i++) labels[i] = UnitUi.rowLabel(db, ids.get(i));
                new AlertDialog.Builder(activity)
                        .setTitle(Str.t("unit.change.title"))
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int idx) {
                                String newId = ids.get(idx);
                                // Going by submit, quantity times this factor gives the quantity
                                // in the primary unit. A unit with no factor is ignored.
                                Double f = UnitModel.factorToPrimary(curPair, newId);
                                if (f == null) return;
                                double q = Ui.parse(qtyEt.getText().toString(), 0);
                                double r = rateF.value();
                                // Converts the typed values from the old unit to the new one. With
                                // 12 pieces per box, the piece factor is 1/12. Switching 2 boxes
                                // at 120 to pieces gives quantity 2*1/(1/12) = 24 and rate
                                // 120*(1/12)/1 = 10.
                                if (q > 0 && curFactor > 0) qtyEt.setText(Ui.num(q * curFactor / f));
                                if (r > 0 && curFactor > 0) rateF.et.setText(Ui.num(r * f / curFactor));
                                // With no quantity yet, the rate comes from the item's list price
                                // for the new unit, when UnitModel provides one.
                                if (q <= 0) {
                                    Double lp = UnitModel.priceFor(curPair, selItem[0].d("pricePkr"), newId);
                                    if (lp != null) rateF.et.setText(Ui.num(lp));
                                }
                                try {
                                    Double pp = RateCardUi.partyPrice(db, "customer", partyId, selItem[0].id);
                                    if (pp == null) pp = PriceLists.listPrice(db, "customer", partyId, selItem[0].id);
                                    // A customer rate-card or price-list price is per primary
                                    // unit, so it is scaled by the new factor and overrides the
                                    // converted rate. For example, 120 at factor 1/12 gives 10.
                                    if (pp != null) rateF.et.setText(Ui.num(pp * f));
                                } catch (Exception ignored) {}
                                unit[0] = newId;
                                // curFactor must follow the new unit, or the next switch would
                                // convert from the wrong base.
                                curFactor = f;
                                unitBtn.setText(Str.t("ui.unit.3") + Units.shortOf(newId));
                                recalc2.run();
                            }
                        })
                        .show();
            }
        });

        layout.addView(wLabel(activity, Str.t(sale ? "ui.item.name" : "ui.item.raw.material.name")));

        // Held in an array so the close paths and the dismiss listener can stop the camera that
        // the scan button started.
        final ScanEngine[] scanEng = new ScanEngine[]{null};
        final LinearLayout scanBox = Ui.col(activity);
        scanBox.setVisibility(View.GONE);
        if (sale) {
            Button scanItem = Ui.bigButton(activity, Str.t("ui.scan.barcode"), Ui.ORANGE);
            scanItem.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 10, activity));
            scanItem.setTextColor(Ui.BLUE);
            wButton(scanItem, 15);
            scanItem.setMinHeight(Ui.dp(activity, 45));
            scanItem.setMinimumHeight(Ui.dp(activity, 45));
            // Margins are changed only when the button already has LinearLayout params.
            if (scanItem.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scanItem.getLayoutParams();
                lp.leftMargin = 0; lp.rightMargin = 0;
                lp.topMargin = Ui.dp(activity, 4); lp.bottomMargin = Ui.dp(activity, 4);
            }
            scanItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without camera permission, the tap only asks for it; the user has to tap
                    // again once it is granted.
                    if (!ScanEngine.hasCameraPermission(activity)) {
                        ScanEngine.requestCameraPermission(activity);
                        Ui.toast(activity, Str.t("toast.camera.permission.is.required.grant"));
                        return;
                    }
                    // A second tap while the scanner is visible stops the camera and hides the
                    // scanner box.
                    if (scanBox.getVisibility() == View.VISIBLE) {
                        if (scanEng[0] != null) { scanEng[0].stop(); scanEng[0] = null; }
                        scanBox.removeAllViews();
                        scanBox.setVisibility(View.GONE);
                        return;
                    }
                    scanBox.removeAllViews();
                    scanBox.addView(Ui.text(activity, Str.t("ui.hold.the.barcode.in.front"), 13, Ui.GREY, false));
                    scanEng[0] = new ScanEngine(activity, new ScanEngine.Hit() {
                        public void onCode(String value, String formatName) {
                            // First matches the scanned value against the product code. Failing
                            // that, it tries the value as a numeric product id; a value that is
                            // not a number leaves the item unfound.
                            SkyDb.Row hit = db.one("SELECT * FROM products WHERE isActive=1 AND code=? ORDER BY id LIMIT 1", value);
                            if (hit == null) {
                                try {
                                    hit = db.one("SELECT * FROM products WHERE isActive=1 AND id=?", String.valueOf(Long.parseLong(value.trim())));
                                } catch (Exception ignored) {}
                            }
                            // The camera is stopped after the first result, whether or not a
                            // product was found.
                            if (scanEng[0] != null) { scanEng[0].stop(); scanEng[0] = null; }
                            scanBox.removeAllViews();
                            scanBox.setVisibility(View.GONE);
                            if (hit == null) {
                                Ui.toast(activity, Str.t("toast.no.item.found.for.this") + value);
                                return;
                            }
                            // Unlike a row tap, this path does not clear the picker list; toEntry
                            // hides the list's scroll view instead.
                            pickSaleItem(activity, hit, partyId, selId, selItem, unit, primUnit, conv, nameEt, stockTv, qtyEt, rateF, discPctEt, discRsF, unitBtn, recalc2);
                            toEntry.run();
                            Ui.toast(activity, Str.t("toast.selected") + hit.s("nameUr"));
                        }
                    });
                    View cam = scanEng[0].view();
                    cam.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 220)));
                    scanBox.addView(cam);
                    scanBox.setVisibility(View.VISIBLE);
                }
            });
            layout.addView(scanItem);
            layout.addView(scanBox);
        }
        layout.addView(nameEt);
        layout.addView(stockTv);
        layout.addView(dropScroll);

        LinearLayout mRow = Ui.row(activity);
        LinearLayout colQ = Ui.col(activity);
        colQ.addView(wLabel(activity, Str.t("ui.quantity.3")));
        colQ.addView(qtyEt);
        LinearLayout colU = Ui.col(activity);
        colU.addView(wLabel(activity, Str.t("ui.unit")));
        colU.addView(unitBtn);
        mRow.addView(colQ, wColLp(activity, true));
        mRow.addView(colU, wColLp(activity, false));
        layout.addView(mRow);
        // The stock line and the quantity and unit row belong to the entry step.
        entryList.add(stockTv);
        entryList.add(mRow);
        layout.addView(wLabel(activity, Str.t("ui.rate.price.unit")));
        layout.addView(rateF.view);
        // The second-to-last child is the rate label added just above.
        entryList.add(layout.getChildAt(layout.getChildCount() - 2));
        entryList.add(rateF.view);
        if (sale) {
            layout.addView(wLabel(activity, Str.t("vf.count")));
            layout.addView(countEt);
            layout.addView(countCalcTv);
            layout.addView(wLabel(activity, Str.t("vf.item.desc")));
            layout.addView(descEt);
            // After the five views added here, the count label is fifth from the end and the
            // description label is second from the end.
            entryList.add(layout.getChildAt(layout.getChildCount() - 5));
            entryList.add(countEt);
            entryList.add(countCalcTv);
            entryList.add(layout.getChildAt(layout.getChildCount() - 2));
            entryList.add(descEt);
        }
        TextView sec = Ui.text(activity, Str.t("vf.totals.taxes"), 14, Ui.BLUE, false);
        layout.addView(sec);
        entryList.add(sec);
        if (sale) {
            LinearLayout drow = Ui.row(activity);
            LinearLayout colP = Ui.col(activity);
            colP.addView(wLabel(activity, Str.t("ui.discount.4")));
            colP.addView(discPctEt);
            LinearLayout colA = Ui.col(activity);
            colA.addView(wLabel(activity, Str.t("ui.discount.amount")));
            colA.addView(discRsF.view);
            drow.addView(colP, wColLp(activity, true));
            drow.addView(colA, wColLp(activity, false));
            layout.addView(drow);
            entryList.add(drow);
            // The free quantity field appears only when the profile enables it; otherwise
            // freeQtyEt is never shown and submit reads it as 0.
            if (Profile.freeQtyEnabled(activity)) {
                layout.addView(wLabel(activity, Str.t("ui.free.qty")));
                layout.addView(freeQtyEt);
                // Second-to-last child is the free quantity label.
                entryList.add(layout.getChildAt(layout.getChildCount() - 2));
                entryList.add(freeQtyEt);
            }
        }
        layout.addView(totals);
        entryList.add(totals);

        // Set when the dialog is created, which happens later for full screen. closeIt null-checks
        // it before dismissing.
        final AlertDialog[] dlgRef = new AlertDialog[1];
        final Runnable closeIt = new Runnable() {
            public void run() {
                if (scanEng[0] != null) { scanEng[0].stop(); scanEng[0] = null; }
                if (dlgRef[0] != null) dlgRef[0].dismiss();
            }
        };
        // Tells the button handlers whether the last submit call passed validation and reached
        // done.onItem.
        final boolean[] submitted = new boolean[]{false};
        final Runnable submit = new Runnable() {
            public void run() {
                // Reset first, so any early return leaves the flag false.
                submitted[0] = false;
                // Checks run in this order: sale name, then quantity, then the sale pick, then the
                // purchase name. Only the first failing check shows a toast. The rate is not
                // checked, so 0 is accepted.
                if (sale && nameEt.getText().toString().trim().isEmpty()) {
                    Ui.toast(activity, Str.t("vf.item.name.empty"));
                    return;
                }
                double qty = Ui.parse(qtyEt.getText().toString(), 0);
                double rate = rateF.value();
                if (qty <= 0) {
                    Ui.toast(activity, Str.t("toast.write.the.quantity"));
                    return;
                }
                if (sale && selId[0] == 0) {
                    Ui.toast(activity, Str.t("toast.select.an.item.from.the"));
                    return;
                }
                if (!sale && selItem[0] == null && nameEt.getText().toString().trim().isEmpty()) {
                    Ui.toast(activity, Str.t("toast.select.an.item.or.write"));
                    return;
                }
                double freeQty = sale ? Ui.parse(freeQtyEt.getText().toString(), 0) : 0;

                // convert the entered quantity and rate to the item's primary unit
                UnitModel.Pair pr = (sale && selItem[0] != null) ? UnitModel.pairOf(selItem[0]) : null;
                // Only a sale with a picked item is converted. Purchases keep the quantity and
                // unit as entered.
                Double f = (pr != null) ? UnitModel.factorToPrimary(pr, unit[0]) : null;
                // Converts to the primary unit. For example, 24 pieces at 10 with a factor of 1/12
                // become 2 at 120, and free quantity is scaled the same way. A factor of exactly 1
                // skips conversion and clears the last* values.
                if (f != null && f != 1.0) {
                    qty = qty * f;
                    rate = rate / f;
                    freeQty = freeQty * f;
                    lastUnitId = unit[0];
                    lastFactor = f;
                    lastEnteredQty = Ui.parse(qtyEt.getText().toString(), 0);
                } else {
                    lastUnitId = "";
                    lastFactor = 0;
                    lastEnteredQty = 0;
                }

                // Sales pass the product's name column, not the nameUr text shown in the field;
                // purchases pass the typed name.
                String baseName = sale ? selItem[0].s("name") : nameEt.getText().toString().trim();
                // For a sale the label is the pack size, else the primary unit's short name, else
                // a translated pieces label. For a purchase it is the chosen unit, or kg when that
                // is empty.
                String unitDisp = sale
                        ? (!selItem[0].s("packSize").isEmpty()
                        ? selItem[0].s("packSize")
                        : (!primUnit[0].isEmpty() ? Units.shortOf(primUnit[0]) : Str.t("document.pcs")))
                        : (unit[0].isEmpty() ? "kg" : unit[0]);
                lastDesc = sale ? descEt.getText().toString().trim() : "";
                lastCount = sale ? countEt.getText().toString().trim() : "";
                // Passes the percent as typed, not capped at 100 as in the totals. Purchases
                // always pass 0.
                double dpct = sale ? Ui.parse(discPctEt.getText().toString(), 0) : 0;
                // When a conversion took place, the label is the unit the user entered in, while
                // qty and rate passed below are in the primary unit.
                String provUnit = (sale && lastFactor > 0)
                        ? Units.shortOf(lastUnitId)
                        : unitDisp;
                done.onItem(selId[0], baseName, provUnit, qty, rate, dpct, freeQty);
                submitted[0] = true;
            }
        };

        LinearLayout brow = Ui.row(activity);
        Button saveNew = Ui.smallButton(activity, Str.t("ui.txn.save.new"), Ui.GREEN);
        Button save = Ui.smallButton(activity, Str.t("ui.txn.save"), Ui.RED);
        Button cancel = Ui.smallButton(activity, Str.t("ui.cancel"), Ui.GREY);
        saveNew.setLayoutParams(PartiesScr.halfLp(activity));
        save.setLayoutParams(PartiesScr.halfLp(activity));
        cancel.setLayoutParams(PartiesScr.halfLp(activity));
        // Full screen shows only save-and-new and save; the back arrow in the header does the work
        // of cancel.
        if (fullScreen) {
            saveNew.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.CARD, 0, activity));
            saveNew.setTextColor(Ui.GREY);
            save.setBackground(MainActivity.roundedBg(Ui.RED, Ui.RED, 0, activity));
            saveNew.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1));
            save.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1));
            saveNew.setMinHeight(Ui.dp(activity, 48));
            saveNew.setMinimumHeight(Ui.dp(activity, 48));
            save.setMinHeight(Ui.dp(activity, 48));
            save.setMinimumHeight(Ui.dp(activity, 48));
            wButton(saveNew, 16);
            wButton(save, 16);
            brow.addView(saveNew);
            brow.addView(save);
        } else {
            saveNew.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 10, activity));
            saveNew.setTextColor(Ui.INK);
            saveNew.setMinHeight(Ui.dp(activity, 45));
            saveNew.setMinimumHeight(Ui.dp(activity, 45));
            save.setMinHeight(Ui.dp(activity, 45));
            save.setMinimumHeight(Ui.dp(activity, 45));
            cancel.setMinHeight(Ui.dp(activity, 45));
            cancel.setMinimumHeight(Ui.dp(activity, 45));
            wButton(saveNew, 15);
            wButton(save, 15);
            wButton(cancel, 15);
            brow.addView(saveNew);
            brow.addView(save);
            brow.addView(cancel);
        }

        LinearLayout top = Ui.col(activity);
        // In full screen the form takes the remaining height through weight 1, so the buttons stay
        // fixed below the divider.
        if (fullScreen) {
            ScrollView entryScroll = Ui.scroll(activity, layout);
            entryScroll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            top.addView(entryScroll);
            View divider = Ui.divider(activity);
            ((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(0, 0, 0, 0);
            top.addView(divider);
            brow.setPadding(0, 0, 0, 0);
        } else {
            top.addView(Ui.cappedScroll(activity, layout));
            LinearLayout.LayoutParams browLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            browLp.setMargins(Ui.dp(activity, 16), Ui.dp(activity, 6), Ui.dp(activity, 16), Ui.dp(activity, 10));
            brow.setLayoutParams(browLp);
        }
        top.addView(brow);

        AlertDialog dlg = null;

        // The normal dialog is created here. The full-screen one is created at the end, once the
        // header wraps top.
        if (!fullScreen) {
            dlg = new AlertDialog.Builder(activity)
                    .setTitle(Str.t(sale ? "ui.add.item.sale" : "ui.add.item.purchase"))
                    .setView(top)
                    .create();
            dlgRef[0] = dlg;
        }

        // The dialog closes only when submit reached done.onItem; on a failed check it stays open
        // with the toast.
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit.run();
                if (submitted[0]) closeIt.run();
            }
        });
        // After a successful save, clears the fields and returns to the picker for the next item,
        // keeping the dialog open. The unit, the unit pair and the factor keep their values until
        // the next pick.
        saveNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit.run();
                if (!submitted[0]) return;
                // The pick is cleared before the name text, so the name watcher treats the cleared
                // text as no selection.
                selId[0] = 0;
                selItem[0] = null;
                nameEt.setText("");
                qtyEt.setText("");
                rateF.et.setText("");
                discPctEt.setText("");
                discRsF.et.setText("");
                freeQtyEt.setText("");
                countEt.setText("");
                descEt.setText("");
                stockTv.setText("");
                entryStep[0] = false;
                if (applyStep[0] != null) applyStep[0].run();
                fillDrop.run();
                recalc2.run();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { closeIt.run(); }
        });

        // Hides or shows the entry views and the picker scroll as opposites, then focuses the
        // quantity field when entering the entry step.
        applyStep[0] = new Runnable() {
            public void run() {
                int gone = View.GONE, show = View.VISIBLE;
                for (View v : entryList) v.setVisibility(entryStep[0] ? show : gone);
                dropScroll.setVisibility(entryStep[0] ? gone : show);
                if (entryStep[0]) qtyEt.requestFocus();
            }
        };
        // Starts in the picker step with the list filled and the totals at zero.
        applyStep[0].run();
        fillDrop.run();
        recalc2.run();

        if (fullScreen) {
            LinearLayout host = Ui.col(activity);
            host.setBackgroundColor(Ui.BG);
            LinearLayout head = Ui.row(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 2));
            TextView back = Ui.text(activity, "←", 20, Ui.INK, false);
            back.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 14), Ui.dp(activity, 8));
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { closeIt.run(); }
            });
            head.addView(back);
            head.addView(Ui.text(activity, Str.t("vf.add.items.sale"), 20, Ui.INK, false), Ui.lpW(1));
            // Settings icon: closes this dialog first, then opens the settings screen.
            head.addView(wIconBox(activity, 6, Str.t("ui.settings.2"),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            closeIt.run();
                            activity.push(new MainActivity.SF() {
                                public View create(MainActivity a) {
                                    return SettingsScr.create(a);
                                }
                            });
                        }
                    }));
            host.addView(head);
            host.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // dlg and dlgRef are set together, so closeIt can dismiss the full-screen dialog as
            // well.
            dlg = dlgRef[0] = new AlertDialog.Builder(activity).setView(host).create();
        }

        // Stops the camera on every kind of dismissal, including back and outside taps that skip
        // closeIt.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (scanEng[0] != null) { scanEng[0].stop(); scanEng[0] = null; }
            }
        });
        dlg.show();
        // The window size is set after show, when the window exists. The height is full only in
        // full-screen mode.
        if (dlg.getWindow() != null)
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        Ui.kbdWindow(dlg);
    }

    /**
     * Fills the entry fields for a sale product. The rate is the list price, replaced by the
     * customer's last rate when that is non-negative, then by a rate-card or price-list price. It
     * sets the unit pair with a factor of 1 and prefills the discount. selItem is set before the
     * name text, so the name watcher keeps the pick, and the closing recalc refreshes the totals.
     */
    static void pickSaleItem(MainActivity activity, SkyDb.Row p, long partyId,
                                     long[] selId, SkyDb.Row[] selItem,
                                     String[] unit, String[] primUnit, double[] conv,
                                     EditText nameEt, TextView stockTv, EditText qtyEt,
                                     Ui.MoneyField rateF, EditText discPctEt, Ui.MoneyField discRsF,
                                     Button unitBtn, Runnable recalc) {
        SkyDb db = activity.db;
        selId[0] = p.id;
        selItem[0] = p;
        nameEt.setText(p.s("nameUr"));

        double price = p.d("pricePkr");
        if (partyId > 0) {
            double last = db.customerLastRate(partyId, p.id);
            // A last rate below 0 means none was found, so the list price stays.
            if (last >= 0) price = last;
        }
        rateF.et.setText(Ui.num(price));
        primUnit[0] = p.s("unit");
        conv[0] = p.d("convRate");
        unit[0] = p.s("unit");
        unitBtn.setText(Str.t("ui.unit.3") + (p.s("unit").isEmpty()
                ? (p.s("packSize").isEmpty() ? Str.t("document.pcs") : p.s("packSize"))
                : Units.shortOf(p.s("unit"))));
        double st = db.productStock(p.id);
        stockTv.setText(Str.t("ui.txn.in.stock") + Ui.num(st)
                + (!p.s("unit2").isEmpty() && p.d("convRate") > 0
                ? (Str.t("ui.txn.conv.one") + Units.shortOf(p.s("unit")) + " = " + Ui.num(p.d("convRate")) + " " + Units.shortOf(p.s("unit2")))
                : ""));
        stockTv.setTextColor(st < 0 ? Ui.RED : Ui.GREY);

        // Every pick resets the factor to 1, because the fields start in the primary unit.
        curPair = UnitModel.pairOf(p);
        curFactor = 1.0;
        // Products with a unit use the pair's primary unit; otherwise the pack-size or pieces
        // label set above stays.
        if (!p.s("unit").isEmpty()) {
            primUnit[0] = curPair.primary;
            unit[0] = curPair.primary;
            unitBtn.setText(Str.t("ui.unit.3") + Units.shortOf(curPair.primary));
        }
        try {
            Double pp = RateCardUi.partyPrice(db, "customer", partyId, p.id);
            if (pp == null) pp = PriceLists.listPrice(db, "customer", partyId, p.id);
            // curFactor is 1 here, so this sets the party price unchanged.
            if (pp != null) rateF.et.setText(Ui.num(pp * curFactor));
        } catch (Exception ignored) {}

        // A discType of 1 treats discValue as an amount and turns it into a percent of quantity
        // times price. For example, 50 on 10 at 50 gives 10%. With no quantity yet, gross is 0 and
        // nothing is set. A discType of 0 uses discValue as the percent.
        if (p.l("discType") == 1 && p.d("discValue") > 0) {
            double q = Ui.parse(qtyEt.getText().toString(), 0);
            double gross = q * price;
            if (gross > 0) discPctEt.setText(Ui.num(p.d("discValue") / gross * 100.0));
        } else if (p.l("discType") == 0 && p.d("discValue") > 0) {
            discPctEt.setText(Ui.num(p.d("discValue")));
        }
        recalc.run();
    }

    /**
     * Gets one saved line. For a converted sale, qty, rate and freeQty are in the primary unit
     * while unit names the unit entered in. discPct is the uncapped percent for sales and 0 for
     * purchases.
     */
    public static interface Done {
        void onItem(long itemId, String itemName, String unit, double qty, double rate, double discPct, double freeQty);
    }

    static TextView wLabel(MainActivity a, String s) {
        TextView t = Ui.text(a, s, 13, Ui.GREY, false);
        t.setPadding(Ui.dp(a, 2), Ui.dp(a, 3), Ui.dp(a, 2), Ui.dp(a, 1));
        return t;
    }

    static void wInput(MainActivity a, EditText et) {
        et.setTextSize(16);
        et.setTypeface(Fonts.primary(a, false));
        et.setMinHeight(Ui.dp(a, 44));
        et.setPadding(Ui.dp(a, 10), Ui.dp(a, 9), Ui.dp(a, 10), Ui.dp(a, 9));
        // Margins are set only when the field already has LinearLayout params; otherwise only
        // size, font and padding change.
        if (et.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) et.getLayoutParams();
            lp.topMargin = Ui.dp(a, 2);
            lp.bottomMargin = Ui.dp(a, 4);
        }
    }

    static void wMoney(MainActivity a, Ui.MoneyField mf) {
        wInput(a, mf.et);
        // Styles the money field's first child as its label only when that child is a TextView.
        if (mf.view.getChildCount() > 0 && mf.view.getChildAt(0) instanceof TextView) {
            TextView label = (TextView) mf.view.getChildAt(0);
            label.setTextSize(13);
            label.setTypeface(Fonts.primary(a, false));
            label.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
            if (label.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) label.getLayoutParams();
                lp.topMargin = Ui.dp(a, 2);
                lp.bottomMargin = Ui.dp(a, 4);
            }
        }
    }

    static void wButton(Button b, float textSp) {
        Context ctx = b.getContext();
        b.setTextSize(textSp);
        b.setTypeface(Fonts.primary(ctx, false));
        b.setSingleLine(true);
        b.setMaxLines(1);
        b.setEllipsize(TextUtils.TruncateAt.END);
        // Autosizing runs from 12 sp up to the given size on API 26 and above. Sizes of 12 or less
        // skip it, since the minimum would not be below the maximum, and any failure keeps the
        // fixed size.
        if (Build.VERSION.SDK_INT >= 26 && textSp > 12) {
            try {
                b.setAutoSizeTextTypeUniformWithConfiguration(12, (int) textSp, 1, TypedValue.COMPLEX_UNIT_SP);
            } catch (Exception ignored) {}
        }
    }

    static void wAmt(TextView t, int maxSp) {
        t.setSingleLine(true);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Same rule as wButton: shrink from maxSp down to 12 sp so long totals fit on one line.
        if (Build.VERSION.SDK_INT >= 26 && maxSp > 12) {
            try {
                t.setAutoSizeTextTypeUniformWithConfiguration(12, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Picks the light icon tint in dark mode and the dark tint otherwise.
     */
    static int fluentIconColor() {
        return Ui.DARK ? Ui.FLUENT_NEUTRAL_LIGHT : Ui.FLUENT_NEUTRAL_DARK;
    }

    /**
     * Wraps an icon at size 20 in a 40 dp tappable box, with desc as its accessibility
     * description.
     */
    static View wIconBox(MainActivity a, int resId, String desc, View.OnClickListener click) {
        LinearLayout box = Ui.col(a);
        box.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.dp(a, 40), Ui.dp(a, 40));
        lp.setMargins(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
        box.setLayoutParams(lp);
        box.addView(Ico.of(a, resId, 20, fluentIconColor()));
        box.setContentDescription(desc);
        box.setClickable(true);
        box.setOnClickListener(click);
        return box;
    }

    /**
     * Both columns share the row width equally through weight 1, and the second gets a 12 dp gap
     * on its left.
     */
    static LinearLayout.LayoutParams wColLp(MainActivity a, boolean first) {
        LinearLayout.LayoutParams lp = Ui.lpW(1);
        if (!first) lp.leftMargin = Ui.dp(a, 12);
        return lp;
    }
}
