/*
 * Runs the purchase side through the UI and the Grns helpers: a purchase order, a goods received
 * note against it, the bill made from that note under a price tolerance with approvals on, a bill
 * carrying a batch lot, a supplier payment and a debit note. One test calls Grns.worstVariancePct
 * on rows put straight into the tables. Resin costs 5000 for a pack of 50, a rate of 100.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Purchases side: raw material, purchase order, GRN against it, the bill from the GRN, the 3-way match. */
public class SalesPurchaseTest extends SalesTestBase {



    @Test public void purchaseOrderGrnBillAndThreeWayMatch() {
        start();
        resinAndSupplier();
        menu("ui.purchase.5", "ui.purchase.order.2");
        tapButton(t("v310.po.new"));
        resinLineFromKarim("100");
        tapButton(t("ui.save.5"));
        later();
        SkyDb.Row po = a.db.one("SELECT * FROM purchaseOrders");
        assertEquals(1, a.db.query("SELECT * FROM purchaseOrderItems").size());
        menu("ui.purchase.5", "grn.menu");
        tapButton(t("grn.new"));
        tapButton(t("ui.select.supplier"));
        pickItem("Karim Mills");
        tapButton(t("grn.no.po"));
        pickItem("PO No. 1");
        // 90 received plus 5 rejected and 5 damaged account for the 100 ordered.
        type(t("grn.received.qty"), "90");
        type(t("grn.rejected.qty"), "5");
        type(t("grn.damaged.qty"), "5");
        tapButton(t("grn.save"));
        later();
        tapExact("Karim Mills");
        tapButton(t("grn.post"));
        // Posting adds just the received 90 to the material; the rejected and damaged pieces stay
        // out.
        assertEquals(90.0, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials").id), 1e-9);
        // With a tolerance of 5 and approvals on, a bill rate 10% over the note's rate needs
        // approval, while 4% over does not.
        a.db.setSetting(Grns.KEY_TOLERANCE, "5");
        Approvals.setEnabled(a.db, true);
        tapButton(t("grn.convert"));
        type(t("ui.rate.per.unit"), "110");               // 10% over the GRN rate: needs approval
        tapButton(t("ui.save.purchase"));
        assertTrue(screen().contains(t("approval.capture.title")));
        // The approval dialog holds the save back, so no supplier order exists yet.
        assertEquals(0, a.db.query("SELECT * FROM supplierOrders").size());
        closeDialogs();
        later();
        // 104 is 4% over 100, inside the tolerance, so this save goes through.
        type(t("ui.rate.per.unit"), "104");
        tapButton(t("ui.save.purchase"));
        later();
        assertEquals(1, a.db.query("SELECT * FROM supplierOrders").size());
        Grns.MatchLine m = Grns.matchForPo(a.db, po.id).get(0);
        assertEquals(90.0, m.billedQty, 1e-9);
        assertEquals(4.0, m.priceVariancePct, 1e-9);
        assertEquals(Grns.M_MATCHED, m.status);
        // the damaged pieces reach the damaged register
        stockTab();
        tapButton(t("p7.damaged.btn"));
        assertTrue(screen(), screen().contains("Resin"));
    }

    @Test public void purchaseBillWithBatchLot() {
        start();
        newParty(false, "Karim Mills", null);
        stockTab();
        tapButton(t("ui.add.first.raw.material"));
        type(t("ui.raw.material.name.e.g"), "Resin");
        type(t("ui.pack.price.rupees"), "5000");
        type(t("ui.pack.weight"), "50");
        tapExact(t("v3121.more.options"));
        // Switches on batch tracking, which makes the purchase form ask for a lot number.
        tap(find(t("ui.batch.lot.tracking.batch.no.2")));
        tapButton(t("ui.save.5"));
        later();
        menu("ui.purchase.5", "ui.purchase.bills.2");
        tapButton(t("ui.new.purchase.2"));
        tapButton(t("ui.add.item"));
        tapExact("Resin");
        type(t("document.quantity"), "50");
        tapButton(t("ui.txn.save"));
        type(t("ui.batch.lot.number.optional"), "L-7");
        tapButton(t("ui.save.purchase"));
        later();
        // The save without a supplier is refused and stores nothing.
        assertEquals(t("toast.select.a.supplier.first"), toast());
        assertEquals(0, a.db.query("SELECT * FROM supplierOrders").size());
        tap(find(t("ui.type.the.supplier.s.name")));
        tapExact("Karim Mills");
        tapButton(t("ui.save.purchase"));
        later();
        long mat = a.db.one("SELECT id FROM rawMaterials").id;
        assertEquals(50.0, a.db.materialRemainingKg(mat), 1e-9);
        // 50 at 100 is 5000 owed; Math.abs leaves the sign of the supplier balance unchecked.
        assertEquals(5000.0, Math.abs(a.db.supplierBalance(a.db.one("SELECT id FROM suppliers").id)), 1e-6);
        menu(null, "ui.stock.by.batch.lot");
        assertTrue(screen(), screen().contains("L-7"));
    }

    @Test public void supplierPaidAndGoodsReturned() {
        start();
        resinAndSupplier();
        menu("ui.purchase.5", "ui.purchase.bills.2");
        tapButton(t("ui.new.purchase.2"));
        tap(find(t("ui.type.the.supplier.s.name")));
        tapExact("Karim Mills");
        tapButton(t("ui.add.item"));
        tapExact("Resin");
        type(t("document.quantity"), "100");
        tapButton(t("ui.txn.save"));
        tapButton(t("ui.save.purchase"));
        later();
        long sup = a.db.one("SELECT id FROM suppliers").id;
        long mat = a.db.one("SELECT id FROM rawMaterials").id;
        menuTab(); tap(exact(t("ui.parties.2"), true));
        tapExact(t("ui.supplier"));
        tapExact("Karim Mills");
        // 100 at 100 shows as 10,000.00 on the supplier's account.
        assertTrue(screen().contains("10,000.00"));
        tapExact(t("txn.pay.supplier"));
        type(t("ui.amount.4"), "2000");
        tapButton(t("ui.save.3"));
        assertEquals(t("toast.payment.recorded"), toast());
        // 10000 less the 2000 paid.
        assertEquals(8000.0, Math.abs(a.db.supplierBalance(sup)), 1e-6);
        // a debit note sends one 50 kg bag back, at the pack price
        menu("ui.purchase.5", "ui.purchase.return.debit.note");
        tapButton(t("ui.purchase.return.2"));
        tapButton(t("ui.select.supplier"));
        pickItem("Karim Mills");
        tapButton(t("ui.add.item"));
        pickItem("Resin");
        type(t("document.quantity"), "1");
        tapButton(t("ui.save.return"));
        later();
        // One pack back takes 50 off the 100 in stock and 5000 off the 8000 owed.
        assertEquals(50.0, a.db.materialRemainingKg(mat), 1e-9);
        assertEquals(3000.0, Math.abs(a.db.supplierBalance(sup)), 1e-6);
    }

    @Test public void worstVarianceComparesPerKgAcrossUnits() {
        start();
        android.content.ContentValues m = new android.content.ContentValues();
        // The material is inserted straight into the table without its form; insert returns the
        // new row id, which is positive on success.
        m.put("name", "Resin"); m.put("packPricePkr", 5000); m.put("packWeightValue", 50); m.put("packWeightUnit", "\u06a9\u0644\u0648"); m.put("isActive", 1);
        long mat = a.db.insert("rawMaterials", m);
        assertTrue(mat > 0);
        android.content.ContentValues gi = new android.content.ContentValues();
        gi.put("grnId", 1); gi.put("materialId", mat); gi.put("qtyUnit", "\u0679\u0646"); gi.put("pricePkr", 200000);
        long ton = a.db.insert("grnItems", gi);
        // gi is reused, so this second row keeps grnId and materialId and changes only its unit
        // and its zero price.
        gi.put("qtyUnit", "\u06a9\u0644\u0648"); gi.put("pricePkr", 0);
        long unpriced = a.db.insert("grnItems", gi);
        // Each line pairs a grnItems id with a billed rate, and units holds that line's billed
        // unit at the same index.
        java.util.List<double[]> lines = new java.util.ArrayList<>();
        java.util.List<String> units = new java.util.ArrayList<>();
        lines.add(new double[]{ton, 230}); units.add("\u06a9\u0644\u0648");     // 230 a kg against 200 a kg
        lines.add(new double[]{ton, 190000}); units.add("\u0679\u0646");          // 5% under, same unit
        // The result is the worst line: the first line's 15 outweighs the second line's 5 under.
        assertEquals(15.0, Grns.worstVariancePct(a.db, lines, units), 1e-9);
        // 260000 against the note's 200000 is 30% over, now the worst line.
        lines.set(1, new double[]{ton, 260000});
        assertEquals(30.0, Grns.worstVariancePct(a.db, lines, units), 1e-9);
        // a GRN line with no rate and no PO line cannot be judged
        assertTrue(Double.isNaN(Grns.worstVariancePct(a.db,
                java.util.Collections.singletonList(new double[]{unpriced, 120}),
                java.util.Collections.singletonList("\u06a9\u0644\u0648"))));
    }
}
