package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Purchases side: raw material, purchase order, GRN against it, the bill from the GRN, the 3-way match. */
public class SalesPurchaseTest extends SalesTestBase {

    void dump(String s) { System.out.println("=== " + s + "\n" + screen().replaceAll("(?m)^(Home|Dashboard|Stock|Menu|Back|Test Traders)\n", "")); }

    private void resinAndSupplier() {
        newParty(false, "Karim Mills", null);
        stockTab();
        tapButton(t("ui.add.first.raw.material"));
        type(t("ui.raw.material.name.e.g"), "Resin");
        type(t("ui.pack.price.rupees"), "5000");
        type(t("ui.pack.weight"), "50");
        tapButton(t("ui.save.5"));
        later();
    }

    @Test public void purchaseOrderGrnBillAndThreeWayMatch() {
        start();
        resinAndSupplier();
        menu("ui.purchase.5", "ui.purchase.order.2");
        tapButton(t("v310.po.new"));
        tapButton(t("ui.select.supplier"));
        pickItem("Karim Mills");
        tapButton(t("ui.add.item"));
        tapExact("Resin");
        type(t("document.quantity"), "100");
        tapButton(t("ui.txn.save"));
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
        type(t("grn.received.qty"), "90");
        type(t("grn.rejected.qty"), "10");
        tapButton(t("grn.save"));
        later();
        tapExact("Karim Mills");
        tapButton(t("grn.post"));
        assertEquals(90.0, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials").id), 1e-9);
        a.db.setSetting(Grns.KEY_TOLERANCE, "5");
        Approvals.setEnabled(a.db, true);
        tapButton(t("grn.convert"));
        type(t("ui.rate.per.unit"), "110");               // 10% over the GRN rate: needs approval
        tapButton(t("ui.save.purchase"));
        assertTrue(screen().contains(t("approval.capture.title")));
        assertEquals(0, a.db.query("SELECT * FROM supplierOrders").size());
        ShadowDialogDismiss();
        later();
        type(t("ui.rate.per.unit"), "104");
        tapButton(t("ui.save.purchase"));
        later();
        assertEquals(1, a.db.query("SELECT * FROM supplierOrders").size());
        Grns.MatchLine m = Grns.matchForPo(a.db, po.id).get(0);
        assertEquals(90.0, m.billedQty, 1e-9);
        assertEquals(4.0, m.priceVariancePct, 1e-9);
        assertEquals(Grns.M_MATCHED, m.status);
    }

    private void ShadowDialogDismiss() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        idle();
    }
}
