/*
 * Carries sale orders and estimates from their forms into bills, checking status, bill link and
 * stock after each step. Saving an order or an estimate leaves stock as it was; stock falls when
 * the bill made from it is created or when its delivery note is dispatched. A cancelled order no
 * longer offers its deliver action.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Sale orders, order detail, estimates: entered through their forms and turned into bills. */
public class SalesOrdersTest extends SalesTestBase {

    /**
     * 4 × 750 + 5 × 120 = 3600, and saving the order leaves Paint's stock at its opening 10.
     */
    @Test public void saleOrderDeliveredAsBill() {
        start();
        newProduct("Paint 1L", "PN-100", "750", "10", null, null, null);
        newProduct("Brush", null, "120", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "ui.sale.order.order.book");
        tapButton(t("ui.write.new.order"));
        paintAndBrushFor("Bilal Store", "4", "5");
        tapButton(t("ui.save.order"));
        later();
        SkyDb.Row o = a.db.one("SELECT * FROM orders");
        assertEquals(3600.0, o.d("totalPkr"), 1e-6);
        assertEquals(10.0, a.db.productStock(a.db.one("SELECT id FROM products WHERE nameUr='Paint 1L'").id), 1e-9);
        tapExact("Bilal Store");
        // The detail line formats amounts with two decimals and a thousands separator.
        assertTrue(screen().contains("Paint 1L — 4 × Rs 750.00 = Rs 3,000.00"));
        tapButton(t("ui.deliver.create.bill"));
        tapButton(t("ui.yes"));
        o = a.db.one("SELECT * FROM orders");
        assertEquals("delivered", o.s("status"));
        // The order row keeps the id of the bill it became, which is how the bill is found.
        SkyDb.Row bill = a.db.one("SELECT * FROM bills WHERE id=?", String.valueOf(o.l("billId")));
        assertEquals(3600.0, bill.d("totalPkr"), 1e-6);
        // Delivery takes the 4 ordered off the opening 10.
        assertEquals(6.0, a.db.productStock(a.db.one("SELECT id FROM products WHERE nameUr='Paint 1L'").id), 1e-9);
        assertTrue(screen().contains("Bilal Store"));
    }

    @Test public void cancelledOrderCannotBeDelivered() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "ui.sale.order.order.book");
        tapButton(t("ui.write.new.order"));
        // Saving the empty form is refused with the customer message.
        tapButton(t("ui.save.order"));
        assertEquals(t("toast.select.a.customer.first"), toast());
        tapButton(t("ui.select.customer"));
        pickItem("Bilal Store");
        tapButton(t("ui.add.item"));
        pickItem("Paint 1L");
        // Index 0 is the quantity field of the form's only line.
        type(t("ui.quantity.2"), 0, "2");
        tapButton(t("ui.save.order"));
        tapExact("Bilal Store");
        tapButton(t("ui.cancel.order"));
        tapButton(t("ui.yes"));
        assertEquals("cancelled", a.db.one("SELECT status FROM orders").s("status"));
        // exact with false returns null instead of failing, so the deliver button's absence can be
        // asserted.
        assertTrue(exact(t("ui.deliver.create.bill"), false) == null);
        assertEquals(0, a.db.query("SELECT * FROM bills").size());
    }

    @Test public void estimateConvertedToBill() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        newProduct("Brush", null, "120", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "ui.estimate.quotation.2");
        tapButton(t("ui.new.estimate"));
        paintAndBrushFor("Bilal Store", "2", "3");
        tapButton(t("ui.save.estimate"));
        later();
        // 2 × 750 + 3 × 120 = 1860, and an estimate alone makes no bill.
        assertEquals(1860.0, a.db.one("SELECT totalPkr FROM estimates").d("totalPkr"), 1e-6);
        assertEquals(0, a.db.query("SELECT * FROM bills").size());
        tapExact("Bilal Store");
        tapButton(t("ui.create.bill"));
        tapButton(t("ui.yes"));
        SkyDb.Row e = a.db.one("SELECT * FROM estimates");
        assertEquals("converted", e.s("status"));
        // The converted estimate keeps its bill id; that bill carries both lines, and Paint's
        // stock drops by the 2 estimated.
        assertEquals(2, a.db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(e.l("billId"))).size());
        assertEquals(8.0, a.db.productStock(a.db.one("SELECT id FROM products WHERE nameUr='Paint 1L'").id), 1e-9);
    }

    @Test public void orderDeliveredThroughItsChallan() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "ui.sale.order.order.book");
        tapButton(t("ui.write.new.order"));
        tapButton(t("ui.select.customer"));
        pickItem("Bilal Store");
        tapButton(t("ui.add.item"));
        pickItem("Paint 1L");
        type(t("ui.quantity.2"), 0, "3");
        tapButton(t("ui.save.order"));
        tapExact("Bilal Store");
        tapButton(t("ui.create.delivery.note"));
        tapButton(t("challan.save"));
        later();
        SkyDb.Row ch = a.db.one("SELECT * FROM deliveryChallans");
        // The challan made from the order detail is linked to that order by its id.
        assertEquals(a.db.one("SELECT id FROM orders").id, ch.l("orderId"));
        menu("ui.sale.2", "challan.menu");
        tapExact("Bilal Store");
        tapButton(t("challan.dispatch"));
        // Dispatching the challan takes the 3 ordered off 10 and marks the order delivered.
        assertEquals(7.0, a.db.productStock(p.id), 1e-9);
        assertEquals("delivered", a.db.one("SELECT status FROM orders").s("status"));
    }
}
