/*
 * Shows a form that records goods a customer sent back, after a write-license check that otherwise
 * returns a restricted view. The customer name, the active products and that customer's bills are
 * loaded once, when the screen is built. The product choice and the optional bill choice are kept
 * in one-element arrays that the picker dialogs write and the save handler reads. Save refuses
 * dates in a locked period. It then works inside one transaction: it validates the quantities,
 * works out the rate, caps bill-linked returns and inserts a saleReturns row with its cost
 * reversal. When any bags are saleable, it also inserts a matching stockAdjustments row.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Record SALE returns (customer sent goods back).
 */
class SaleReturnFormScr {
    public static View create(final MainActivity activity, final long customerId) {
        activity.setHelpKey("salereturn");
        final SkyDb db = activity.db;
        if (!LicenseGuard.checkWrite(activity))
            return LicenseGuard.restrictedView(activity, Str.t("document.sale.return"));
        LinearLayout layout = Ui.page(activity);
        layout.addView(Ui.pageTitle(activity, Str.t("ui.record.sale.return")));

        // A missing customer row leaves the name blank rather than failing.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId));
        layout.addView(Ui.label(activity, Str.t("ui.customer.3") + (cust != null ? cust.s("name") : "")));

        final List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        // Defaults to the first active product. 0 stands for no product, which happens only when
        // the list is empty, and it is rejected on save.
        final long[] productId = new long[]{prods.isEmpty() ? 0 : prods.get(0).id};
        final Button prodBtn = Ui.bigButton(activity, prods.isEmpty() ? Str.t("ui.no.product") : Str.t("ui.product.3") + prods.get(0).s("nameUr"), Ui.ORANGE);
        prodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[prods.size()];
                for (int i = 0; i < prods.size(); i++)
                    items[i] = prods.get(i).s("nameUr");
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.choose.product")).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        productId[0] = prods.get(which).id;
                        prodBtn.setText(Str.t("ui.product.3") + items[which]);
                    }
                }).show();
            }
        });
        layout.addView(prodBtn);

        List<SkyDb.Row> bills = db.query("SELECT * FROM bills WHERE customerId=? ORDER BY id DESC", String.valueOf(customerId));
        final long[] billId = new long[]{0};
        final Button billBtn = Ui.bigButton(activity, Str.t("ui.bill.none.optional"), Ui.GREY);
        billBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 0 is the no-bill choice, so list positions are one ahead of bills: picking
                // position 2 selects bills.get(1), and position 0 resets billId to 0.
                String[] items = new String[bills.size() + 1];
                items[0] = Str.t("ui.none");
                for (int i = 0; i < bills.size(); i++)
                    items[i + 1] = Str.t("document.bill.no.2") + bills.get(i).id + " \u2014 " + Ui.fmtDate(bills.get(i).s("billDate")) + " \u2014 " + Ui.CUR + " " + Ui.money(bills.get(i).d("totalPkr"));

                new AlertDialog.Builder(activity).setTitle(Str.t("ui.choose.original.bill")).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        billId[0] = which == 0 ? 0 : bills.get(which - 1).id;
                        billBtn.setText(which == 0 ? Str.t("ui.bill.none.optional") : items[which]);
                    }
                }).show();
            }
        });
        layout.addView(billBtn);

        // The date starts at today, and its ISO value is used both for the period-lock test and as
        // returnDate.
        final Ui.DateField dateF = new Ui.DateField(activity, SkyDb.today());
        layout.addView(Ui.label(activity, Str.t("ui.return.date")));
        layout.addView(dateF.view);

        final EditText bagsEt = Ui.input(activity, Str.t("ui.total.returned.bags"), true);
        final EditText resEt = Ui.input(activity, Str.t("ui.of.these.saleable.good.bags"), true);
        final EditText dmgEt = Ui.input(activity, Str.t("ui.damaged.wasted.bags"), true);
        final EditText rateEt = Ui.input(activity, Str.t("ui.rate.per.bag.if.blank"), true);
        final EditText noteEt = Ui.input(activity, Str.t("ui.note.optional"), false);
        layout.addView(Ui.label(activity, Str.t("ui.total.returned.bags"))); layout.addView(bagsEt);
        layout.addView(Ui.label(activity, Str.t("ui.saleable.bags.will.return.to"))); layout.addView(resEt);
        layout.addView(Ui.label(activity, Str.t("ui.damaged.bags.loss.counted.separately"))); layout.addView(dmgEt);
        layout.addView(Ui.label(activity, Str.t("ui.rate.per.bag.2"))); layout.addView(rateEt);
        layout.addView(Ui.label(activity, Str.t("ui.note"))); layout.addView(noteEt);

        Button save = Ui.bigButton(activity, Str.t("ui.save.return"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.safe(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Checked before the transaction opens, so nothing is written for a locked
                        // date.
                        if (PeriodLock.refuseIfLocked(activity, db, dateF.getIso(), "saleReturn")) return;

                        db.runInTxn(new Runnable() {
                            @Override
                            public void run() {
                                // Each early return below leaves the transaction's runnable
                                // without inserting anything and keeps the form open, since back
                                // is only reached at the end.
                                if (productId[0] == 0) {
                                    Ui.toast(activity, Str.t("ui.choose.product"));

                                    return;
                                }
                                // Each quantity is parsed with 0 as the fallback value.
                                double bags = Ui.parse(bagsEt.getText().toString(), 0);
                                double res = Ui.parse(resEt.getText().toString(), 0), dmg = Ui.parse(dmgEt.getText().toString(), 0);
                                if (bags <= 0) {
                                    Ui.toast(activity, Str.t("toast.enter.the.returned.bags"));

                                    return;
                                }
                                // Saleable plus damaged must equal the total within 0.001. For
                                // example, 10 returned as 7 saleable and 3 damaged passes, but 7
                                // and 2 is refused.
                                if (Math.abs(res + dmg - bags) > 0.001) {
                                    Ui.toast(activity, Str.t("toast.saleable.damaged.must.equal.the"));

                                    return;
                                }
                                // The rate comes from the first positive source, in this order:
                                // the typed value, the price on the chosen bill's line for this
                                // product, then the product's current price. A typed 0 or negative
                                // rate counts as blank. If no source gives a positive value, the
                                // non-positive rate is kept as it is.
                                double rate = Ui.parse(rateEt.getText().toString(), 0);
                                if (rate <= 0 && billId[0] > 0) {
                                    SkyDb.Row bi = db.one("SELECT pricePkr FROM billItems WHERE billId=? AND productId=? LIMIT 1", String.valueOf(billId[0]), String.valueOf(productId[0]));
                                    if (bi != null) rate = bi.d("pricePkr");

                                }
                                if (rate <= 0) {
                                    SkyDb.Row pr = db.one("SELECT pricePkr FROM products WHERE id=?", String.valueOf(productId[0]));
                                    if (pr != null) rate = pr.d("pricePkr");

                                }
                                // A bill-linked return must not exceed the quantity originally sold,
                                // less what was already returned against that bill.
                                if (billId[0] > 0) {
                                    SkyDb.Row orig = db.one("SELECT bags FROM billItems WHERE billId=? AND productId=? LIMIT 1", String.valueOf(billId[0]), String.valueOf(productId[0]));
                                    if (orig != null) {
                                        // The quantity already returned adds two kinds of record:
                                        // lines of sale-kind returns that point at this bill, and
                                        // earlier saleReturns rows for the same bill and product.
                                        double priorReturned = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND r.refBillId=? AND ri.productId=?", String.valueOf(billId[0]), String.valueOf(productId[0]))
                                                + db.sum("SELECT COALESCE(SUM(bags),0) FROM saleReturns WHERE billId=? AND productId=?", String.valueOf(billId[0]), String.valueOf(productId[0]));
                                        // Example: 20 sold and 5 already returned allows up to 15
                                        // more, with 0.0001 of slack for rounding. If the product
                                        // has no line on that bill, orig is null and no cap
                                        // applies.
                                        if (bags > orig.d("bags") - priorReturned + 0.0001) {
                                            SkyDb.Row p = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(productId[0]));
                                            Ui.toast(activity, "\u00ab" + (p != null ? p.s("nameUr") : "") + Str.t("toast.return.exceeds.the.original.quantity"));

                                            return;
                                        }
                                    }
                                }
                                ContentValues cv = new ContentValues();
                                cv.put("customerId", customerId);
                                // billId is set only for a linked return, so an unlinked one
                                // leaves that column out of the insert.
                                if (billId[0] > 0) cv.put("billId", billId[0]);
                                cv.put("productId", productId[0]);
                                cv.put("returnDate", dateF.getIso());
                                cv.put("bags", bags);
                                cv.put("resaleableBags", res);
                                cv.put("damagedBags", dmg);
                                cv.put("ratePkr", rate);
                                // The credit covers every returned bag, damaged ones included: 10
                                // bags at 500 give 5000.
                                double total = bags * rate;
                                cv.put("totalPkr", total);
                                cv.put("note", noteEt.getText().toString().trim());
                                cv.put("origin", "\u062F\u0633\u062A\u06CC");
                                cv.put("createdAt", SkyDb.nowIso());
                                // Reverse COGS at the bill's booked unit cost (fall back to the pool).
                                long perBag = -1;
                                if (billId[0] > 0) {
                                    SkyDb.Row bi = db.one("SELECT costPaisa, bags, freeBags FROM billItems WHERE billId=? AND productId=?",
                                            String.valueOf(billId[0]), String.valueOf(productId[0]));
                                    if (bi != null && !bi.isNull("costPaisa")) {
                                        double qty = bi.d("bags") + bi.d("freeBags");
                                        // The line's total cost is spread over paid and free bags:
                                        // 120000 paisa over 10 paid plus 2 free bags gives 10000
                                        // per bag.
                                        if (qty > 0) perBag = Math.round(bi.d("costPaisa") / qty);
                                    }
                                }
                                // Without a bill, a matching line or a stored cost, the unit cost
                                // comes from CostPool for the product.
                                double unitCost = perBag < 0 ? CostPool.unitPaisa(db, productId[0]) : perBag;
                                // Only saleable bags reverse cost, and damaged bags do not: 7
                                // saleable bags at 10000 paisa give 70000.
                                long costBack = Math.round(res * unitCost);
                                cv.put("costPaisa", costBack);
                                long rid;
                                // If the insert throws, the error is shown, and neither the stock
                                // row nor the success toast follows.
                                try { rid = db.insert("saleReturns", cv); }
                                catch (Exception e) { Ui.toast(activity, Str.t("toast.error") + Ui.userError(e)); return; }

                                // Damaged bags never re-enter stock, and with no saleable bags no
                                // adjustment row is written.
                                if (res > 0) {
                                    // Saleable bags go back into stock at their original cost.
                                    ContentValues adj = new ContentValues();
                                    adj.put("productId", productId[0]);
                                    adj.put("qtyChange", res);
                                    adj.put("adjDate", dateF.getIso());
                                    // Divides paisa by 100 to store a rupee unit price, while
                                    // costPaisa keeps the total in paisa.
                                    adj.put("unitPricePkr", unitCost / 100.0);
                                    adj.put("costPaisa", costBack);
                                    // The note ties the stock row to the new return's id.
                                    adj.put("note", "saleReturn#" + rid);
                                    adj.put("createdAt", SkyDb.nowIso());
                                    db.insert("stockAdjustments", adj);
                                    // DATA_GEN is bumped only when a stock row is added.
                                    SkyDb.DATA_GEN++;
                                }
                                Ui.toast(activity, Str.t("toast.sale.return.recorded.credit") + Ui.CUR + " " + Ui.money(total));

                                activity.back();
                            }
                        });
                    }
                });
            }
        });
        layout.addView(save);

        AccountingScr.back(activity, layout);
        return Ui.scroll(activity, layout);
    }
}
