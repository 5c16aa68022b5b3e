/*
 * Drives the sales app through its screens and calls UnitModel, CountDerive and Units directly to
 * check how units and stock shortfalls are handled. One test changes the negative-stock setting
 * and edits the unit library from Settings, reading a.db after each save so the check covers what
 * was stored and not just what is shown. Another tries to oversell a product, first under "block"
 * and then under "warn". The last two check unit-pair arithmetic and formatting, weight factors
 * and the stock-policy check. Each test calls start() before it touches a.db or the screen.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Unit settings and library from Settings; the unit pair and negative-stock rules. */
public class SalesUnitsTest extends SalesTestBase {

    @Test public void unitSettingsAndLibrary() {
        start();
        assertEquals("block", UnitModel.negativeStock(a.db));        // seeded on a new database
        menuTab();
        tapExact(t("ui.settings.3"));
        tapButton(t("unit.settings"));
        // The button label joins the setting's name and its current value, so this tap only finds
        // the button while the value is still "block".
        tapButton(t("unit.neg.stock") + ": " + t("unit.neg.block"));
        pickItem(t("unit.neg.warn"));
        tapButton(t("unit.save"));
        // Reading the setting back from the database shows that the choice was written to a.db,
        // not only kept on the form.
        assertEquals("warn", UnitModel.negativeStock(a.db));
        tapButton(t("unit.settings"));
        tapButton(t("ui.unit.library"));
        tapButton(t("ui.unit.add"));
        tapButton(t("unit.save"));
        assertEquals(t("unit.err.generic"), toast());                   // nothing typed, nothing saved
        tapButton(t("ui.unit.add"));
        // Fields are filled by position, 0 for the name and 1 for the code. The lowercase "ctn"
        // comes back as "CTN" both in the list label and as the lookup key, so saving upper-cases
        // the code.
        type(0, "Carton");
        type(1, "ctn");
        tapButton(t("unit.save"));
        assertTrue(screen().contains("Carton (CTN)"));
        assertEquals("Carton", UnitModel.nameOf(a.db, "CTN"));
        tapButton(t("unit.delete"));
        tapButton(t("ui.yes"));
        assertFalse(screen().contains("Carton (CTN)"));
        // Once the unit is deleted, nameOf falls back to the code itself instead of returning
        // null, so the check tells deleted from present by the returned name.
        assertEquals("CTN", UnitModel.nameOf(a.db, "CTN"));
    }

    @Test public void oversellRefusedUnderBlockAndAskedUnderWarn() {
        start();
        // The trailing comment on the sale line makes 25 PCS equal 2.5 BOX against a stock of 2,
        // which means 10 PCS make one BOX and stock is kept in BOX.
        SkyDb.Row tile = newProduct("Tile A", null, "1000", "2", "BOX", "PCS", "10");
        homeTab();
        tapButton(t("ui.new.sale"));
        newCustomerInForm("Ali Traders");
        addSaleLine("Tile A", "25", "PCS");                       // 2.5 BOX against 2 in stock
        tapButton(t("ui.save.bill"));
        assertEquals(t("unit.neg.blocked.msg"), toast());
        // Under "block" the refusal happens before anything is written, so no bill row exists.
        assertEquals(0, a.db.query("SELECT * FROM bills").size());
        later();
        // The setting is changed straight in the database while the form stays open, and the next
        // save follows it. The policy is therefore read when the bill is saved, not when the form
        // opens.
        a.db.setSetting("unit.negativeStock", "warn");
        tapButton(t("ui.save.bill"));
        assertTrue(screen().contains(t("dialog.low.stock.warning")));
        tapButton(t("ui.yes.save"));
        later();
        // After the user confirms, stock goes from 2 to 2 − 2.5 = −0.5 BOX, so the sale is
        // deducted in primary units.
        assertEquals(-0.5, a.db.productStock(tile.id), 1e-9);
    }

    @Test public void unitPairFactorsPricesAndText() {
        start();
        // 1 BOX = 8 PCS, with BOX as the primary unit.
        UnitModel.Pair box = UnitModel.pairOf("BOX", "PCS", 8);
        assertEquals(Arrays.asList("BOX", "PCS"), box.units());
        // Unit lookup ignores case: "box" matches BOX.
        assertEquals(1.0, UnitModel.factorToPrimary(box, "box"), 0);
        assertEquals(0.125, UnitModel.factorToPrimary(box, "PCS"), 1e-12);
        // A unit outside the pair gives null, not 0 or 1, so callers can tell it apart from a real
        // factor.
        assertNull(UnitModel.factorToPrimary(box, "KGS"));
        // 6 BOX gives 6 primary units, and 6 / 0.125 gives 48 PCS.
        assertEquals(48.0, UnitModel.fromPrimary(box, UnitModel.toPrimary(box, 6, "BOX"), "PCS"), 1e-9);
        // A price of 800 per BOX times the 0.125 factor gives 100 per PCS.
        assertEquals(100.0, UnitModel.priceFor(box, 800, "PCS"), 1e-9);
        assertNull(UnitModel.priceFor(box, 800, "DOZ"));
        assertEquals("1 BOX = 8 PCS", UnitModel.formulaCaption(box));
        // The one-argument form with null builds a pair with an empty primary unit. It still
        // answers a factor of 1.0 for "" but lists no units.
        UnitModel.Pair single = UnitModel.pairOf(null);
        assertEquals("", single.primary);
        assertEquals(1.0, UnitModel.factorToPrimary(single, ""), 0);
        assertTrue(single.units().isEmpty());
        // When both units are the same, the pair has no secondary unit.
        assertFalse(UnitModel.pairOf("PCS", "PCS", 1).hasSecondary());
        // trim keeps at most the given number of decimals and drops trailing zeros.
        assertEquals("2.5", UnitModel.trim(2.50, 4));
        assertEquals("0.3333", UnitModel.trim(1.0 / 3, 4));
        // 2.5 × 8 = 20, and that PCS count is shown in parentheses after the primary quantity.
        assertEquals("2.5 BOX (20 PCS)", UnitModel.fmtQty(a.db, box, 2.5));
        // a derived count through the pair: 6 BOX → 48 PCS
        CountDerive.In in = new CountDerive.In();
        in.qty = 6; in.unit = "BOX"; in.pair = box;
        CountDerive.Out o = CountDerive.derive(in);
        assertEquals(48.0, o.count, 1e-9);
        assertEquals("6 BOX × 8 = 48 PCS", CountDerive.line(o, in));
    }

    @Test public void weightUnitsAndStockPolicy() {
        start();
        assertEquals(1.0, Units.kgFactor("KGS"), 0);
        assertEquals(1.0, Units.kgFactor("\u06a9\u0644\u0648"), 0);       // کلو
        assertEquals(0.001, Units.kgFactor("\u06af\u0631\u0627\u0645"), 0); // گرام
        assertEquals(1000.0, Units.kgFactor("\u0679\u0646"), 0);          // ٹن
        assertEquals(100.0, Units.kgFactor("QTL"), 0);
        // Count units such as PCS give a negative factor, which marks them as not convertible to
        // weight.
        assertTrue(Units.kgFactor("PCS") < 0);
        assertTrue(Units.kgFactor("\u0639\u062f\u062f") < 0);              // عدد
        // 0.25 × 1000 = 250 kg.
        assertEquals(250.0, Units.toKg(0.25, "TON"), 1e-9);
        assertTrue(Units.toKg(1, "SQFT") <= 0);
        // block refuses only what goes below zero; a rounding residue is not a shortage
        assertTrue(UnitModel.stockPolicy(a.db, 5, 5).ok);
        assertTrue(UnitModel.stockPolicy(a.db, 1, 7 * (1.0 / 7)).ok);
        // With a stock of 5 and a demand of 6, the default "block" policy refuses, and after
        // reports 5 − 6 = −1.
        UnitModel.Policy p = UnitModel.stockPolicy(a.db, 5, 6);
        assertFalse(p.ok);
        assertEquals(-1, p.after, 1e-9);
        // "allow" lets the same shortfall through.
        a.db.setSetting("unit.negativeStock", "allow");
        assertTrue(UnitModel.stockPolicy(a.db, 5, 6).ok);
    }
}
