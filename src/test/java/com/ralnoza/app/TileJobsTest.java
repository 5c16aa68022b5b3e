/*
 * Robolectric tests that drive the tile hub through its real screens: adopting library and
 * manufacturer items, receiving lots in shades, carton profiles, the area calculator, hub
 * settings, and the lot check on a bill and on the quick POS bill. Each UI test first opens the
 * hub, with hub() or through the special-systems menu, then chains the tab helpers below. Results
 * are checked on screen, in the last toast, or straight in the products and bills tables. Screen
 * state lives in static TlScr fields, so resetScreens clears it before every test. lotSaleRules
 * alone skips the UI and calls TileCore on an in-memory store.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

/** Tile and stone hub jobs, from MainActivity: Menu → Settings → Modules (tile on) → Special systems → Tiles. */
public class TileJobsTest extends AgentsTestBase {

    /**
     * Static fields outlive a single test in the same JVM, so without this reset a tab, search
     * query, calculator part or picked manufacturer left by one test would change what the next
     * test sees.
     */
    @Before public void resetScreens() {
        TlScr.tab = 0; TlScr.libTab = 0; TlScr.calcMode = "simple"; TlScr.calcVals.clear(); TlScr.calcParts.clear();
        TlScr.calcProductId = ""; TlScr.calcResult = null; TlScr.libQuery = ""; TlScr.libTrade = null; TlScr.skuQuery = "";
        TlScr.mfrId = null; TlScr.mfrBrand = null; TlScr.mfrSeries = null; TlScr.arith = null;
        // The library cache is cleared as well, so a search runs fresh in each test rather than
        // reusing results from an earlier test.
        TlUi.resetLibraryCacheForTest();
        SettingsModulesScr.moreOpen = false;
    }

    /** The words TlUi.errToast shows for an error code. */
    private static String errText(String code) {
        // Dashes in the code become dots, so "price-required" looks up "tl.err.price.required"; a
        // lookup that returns the key unchanged is taken as no text, and the generic message plus
        // the raw code is expected instead.
        String key = "tl.err." + code.replace('-', '.');
        return t(key).equals(key) ? t("tl.err.generic") + ": " + code : t(key);
    }

    /**
     * The helpers below tap hub tabs, so every UI test calls this first;
     * posWarnsWhenATileItemNeedsALot reaches the same screen through the special-systems menu
     * instead.
     */
    private void hub() { partsOn("tile"); tapExact(t("tl.title")); }

    /** Library tab → search "floor" → add the 60x60 floor tile to my items. */
    private SkyDb.Row adoptFloorTile() {
        // The search starts from the library tab, so this helper works from anywhere in the hub.
        tapButton(t("tl.tabLibrary"));
        type(t("tl.searchLibrary"), "floor");
        tapButton(t("tl.search"));
        tapButton("+ " + t("tl.adopt"));
        tapButton(t("ui.yes"));
        // The row is found by its library id rather than by name, so a product with a similar name
        // cannot match.
        return a.db.one("SELECT * FROM products WHERE libraryId=?", "lib_floor_tile_60x60");
    }

    private void receiveLot(String shade, String qty) {
        tapButton(t("tl.tabLots"));
        tapButton("+ " + t("tl.receiveLot"));
        type(t("tl.shade"), shade);
        type(t("tl.lotQty"), qty);
        // The lot form is saved with whatever shade and quantity were typed; a refused save leaves
        // the form open, as lotsOfTwoShadesRaiseShadeAlert checks.
        tapButton(t("ui.save.5"));
    }

    @Test public void libraryItemAdoptedAsProductWithItsTileSize() {
        hub();
        SkyDb.Row p = adoptFloorTile();
        assertNotNull(p);
        assertEquals("BOX", p.s("unit"));
        assertEquals(4.0, p.d("convRate"), 0);
        Map<String, Object> spec = TlUi.core(a).specFor(String.valueOf(p.id));
        // The tile size is read back from the stored tileSpec map, not from the products row.
        assertEquals(60.0, TlUi.dbl(TlUi.map(spec.get("tileSpec")).get("sizeL")), 0);
        // a deprecated item stays out of the library
        type(t("tl.searchLibrary"), "old border");
        tapButton(t("tl.search"));
        assertTrue(screen().contains(t("tl.noMatch")));
    }

    @Test public void manufacturerSkuBecomesDraftThenActiveWithPrice() {
        hub();
        tapButton(t("tl.tabLibrary"));
        tapButton(t("tl.libMakers"));
        tapButton("Alpha Ceramics");
        tapButton("Alpha");
        tapButton("Stone");
        assertTrue(screen().contains("AS-6001"));
        // Index 0 taps the first of the "+ adopt" buttons listed for the series.
        tapButton("+ " + t("tl.adopt"), 0);
        assertTrue(screen().contains(t("tl.alreadyAdded")));
        tapButton(t("tl.libDrafts"));
        tapButton(t("tl.activate"));
        // The first save has no sale price, so it must be refused with the price-required toast.
        tapButton(t("ui.save.5"));
        assertEquals(errText("price-required"), lastToast());
        type(t("tl.salePrice"), "950");
        type(t("tl.ppc"), "6");
        tapButton(t("ui.save.5"));
        SkyDb.Row p = a.db.one("SELECT * FROM products WHERE libraryId=?", "sku_alpha_stone_6060");
        assertEquals(1, p.l("isActive"));
        assertEquals(950.0, p.d("pricePkr"), 0);
        assertEquals(6.0, p.d("convRate"), 0);
        // Activation must also clear the draft flag in the tile spec, not only set isActive on the
        // products row.
        assertFalse(TlUi.core(a).isDraftSpec(String.valueOf(p.id)));
        assertTrue(screen().contains(t("tl.noDrafts")));
    }

    @Test public void lotsOfTwoShadesRaiseShadeAlert() {
        hub();
        SkyDb.Row p = adoptFloorTile();
        receiveLot("A1", "20");
        receiveLot("B2", "12");
        String s = screen();
        // Two shades of one product count as a single alert; the balance total is 20 + 12 = 32.
        assertTrue(s, s.contains(t("tl.shadeAlerts") + ": 1"));
        assertTrue(s.contains(t("tl.alertMultiShade")));
        assertEquals(32.0, TlUi.dbl(TlUi.core(a).lotBalances(String.valueOf(p.id)).get("total")), 1e-9);
        // a lot without quantity is refused and the form stays open
        tapButton("+ " + t("tl.receiveLot"));
        tapButton(t("ui.save.5"));
        // The count stays at 2, which shows the empty third lot was not stored.
        assertEquals(2, TlUi.core(a).liveLots(String.valueOf(p.id)).size());
        assertNotNull(find(t("tl.lotQty")));
    }

    @Test public void productProfileSetsCartonAndCountsCartonsForArea() {
        hub();
        SkyDb.Row p = adoptFloorTile();
        tapButton(t("tl.tabProfile"));
        assertTrue(screen().contains(t("tl.noProfile")));
        tapExact(p.s("name"));
        type(t("tl.ppc"), "4");
        tapButton(t("ui.save.5"));
        // A 60x60 cm piece is 0.36 m², so 4 pieces make 1.44 m², and 1.44 × 10.7639 ≈ 15.5 ft².
        assertTrue(screen(), screen().contains("1 carton = 4 pcs = 1.44 m² = 15.5 ft²"));
        type(t("tl.areaSqft"), "100");
        tapButton(t("tl.calculate"));
        // 100 ft² ÷ about 3.875 ft² per piece ≈ 25.8, rounded up to 26 pieces, and 26 ÷ 4 = 6.5,
        // rounded up to 7 cartons. These numbers show that the profile's area count adds no
        // wastage.
        assertTrue(screen().contains("26 pcs = 7 " + t("tl.cartons")));
    }

    @Test public void calculatorSimpleKitchenAndTwoParts() {
        hub();
        tapButton(t("tl.tabCalc"));
        // Calculating with every field empty must give the positive.required error, not a result.
        tapButton(t("tl.calculate"));
        assertTrue(screen().contains(t("tl.calcErr.positive.required")));
        type(t("tl.length"), "10");
        type(t("tl.width"), "10");
        type(t("tl.tileLcm"), "60");
        type(t("tl.tileWcm"), "60");
        type(t("tl.ppc"), "4");
        tapButton(t("tl.calculate"));
        // 100 ft² + 10% wastage = 110 ft²; 110 / 3.875008 → 29 pieces → 8 cartons
        String s = screen();
        assertTrue(s, s.contains("110.0 ft² • 29 pcs • 8 " + t("tl.cartons")));
        assertTrue(s.contains(t("tl.bondBags") + ": 3"));

        tapButton(t("tl.mode.kitchen"));
        type(t("tl.counterLength"), "10");
        tapButton(t("tl.calculate"));
        // 10 × 2 counter + 10 × 1.5 splash = 35 ft², default 10% wastage → 38.5
        assertTrue(screen().contains("38.5 ft²"));

        tapButton(t("tl.mode.multi"));
        // The length and width fields are reused for each part: 10 × 8 = 80 ft² and 5 × 4 = 20
        // ft², so the two parts make 100 ft², and 10% wastage brings it to the 110.0 ft² checked
        // below.
        type(t("tl.length"), "10"); type(t("tl.width"), "8");
        tapButton("+ " + t("tl.addPart"));
        type(t("tl.length"), "5"); type(t("tl.width"), "4");
        tapButton("+ " + t("tl.addPart"));
        tapButton(t("tl.calculate"));
        s = screen();
        assertTrue(s, s.contains(t("tl.part") + " 2"));
        assertTrue(s.contains("110.0 ft²"));
    }

    @Test public void arithmeticCalculatorClosesOnBack() {
        hub();
        tapButton(t("tl.tabCalc"));
        tapButton(t("tl.calcArith"));
        tapButton("7"); tapButton("+"); tapButton("5"); tapButton("=");
        assertTrue(screen().contains("= 12"));
        // idle() lets the back press run before the screen is read.
        a.onBackPressed(); idle();
        assertTrue(screen().contains(t("tl.calculate")));
        // Once the panel has closed, consumeCalcBack is expected to return false.
        assertFalse(TlScr.consumeCalcBack());
    }

    @Test public void settingsSavedAndModuleSwitchedOn() {
        hub();
        // The enabled toggle is tapped on the hub before the settings tab, and the test expects it
        // to be saved with the other settings.
        tapExact(t("tl.enabled"));
        tapButton(t("tl.tabSettings"));
        tapButton(t("tl.shop.tile"));
        tapExact(t("tl.requireLot"));
        type(t("tl.wastagePct"), "12");
        tapButton(t("ui.save.5"));
        // A fresh TileCore over the same database reads the settings back, which proves they were
        // written to the database and not only held on the screen.
        Map<String, Object> st = new TileCore(new TlDbStore(a.db)).settings();
        assertEquals(true, st.get("enabled"));
        assertEquals("tile", st.get("shopType"));
        assertEquals(true, st.get("requireLotOnSale"));
        assertEquals(12.0, TlUi.dbl(st.get("defaultWastagePct")), 0);
        assertTrue(screen().contains(t("tl.shopType") + ": " + t("tl.shop.tile")));
    }

    /** Rules the tile jobs rest on. */
    @Test public void lotSaleRules() {
        TileCore c = new TileCore(new TileCore.MemoryStore());
        // draft takes key and value pairs; this receives a lot of 10 for product 7 in shade A and
        // keeps the new lot's id.
        String lot = TlUi.str(c.receiveLot(TileCore.draft("productId", "7", "shade", "A", "qtyBase", 10.0)).record.get("id"));
        // Selling 12 from a lot of 10 is an oversell: the "block" mode refuses it and the "allow"
        // mode passes it.
        assertEquals("oversell", c.validateLotSale(TileCore.draft("id", "7"), lot, 12, "block").error);
        assertTrue(c.validateLotSale(TileCore.draft("id", "7"), lot, 12, "allow").ok);
        // Product 8 against product 7's lot is expected to give the "wrong-shade" code.
        assertEquals("wrong-shade", c.validateLotSale(TileCore.draft("id", "8"), lot, 1, "block").error);
        c.saveSettings(TileCore.draft("requireLotOnSale", true));
        // Only after requireLotOnSale is saved does an empty lot id give lot-required.
        assertEquals("lot-required", c.validateLotSale(TileCore.draft("id", "7"), "", 1, "block").error);
        // Deducting 6 from the lot of 10 under the id "b1" leaves 4, which is reported in
        // extra.remaining.
        assertEquals(4.0, TlUi.dbl(c.deductLot(lot, 6, "b1", "block").extra.get("remaining")), 1e-9);
    }

    @Test public void billAsksForTileLotThenDeductsThePickedLot() {
        hub();
        tapButton(t("tl.tabLibrary"));
        tapButton(t("tl.libMakers"));
        tapButton("Alpha Ceramics"); tapButton("Alpha"); tapButton("Stone");
        tapButton("+ " + t("tl.adopt"), 0);
        tapButton(t("tl.libDrafts"));
        tapButton(t("tl.activate"));
        type(t("tl.salePrice"), "950"); type(t("tl.ppc"), "4"); type(t("tl.openingStock"), "20");
        tapButton(t("ui.save.5"));
        receiveLot("A1", "20");
        tapButton(t("tl.tabSettings"));
        tapExact(t("tl.requireLot"));
        tapButton(t("ui.save.5"));
        SkyDb.Row p = a.db.one("SELECT * FROM products WHERE libraryId=?", "sku_alpha_stone_6060");
        // The customer is written straight into the customers table, so the bill's customer search
        // can find "Ali" without going through the customer screens.
        android.content.ContentValues c = new android.content.ContentValues();
        c.put("name", "Ali"); c.put("phone", ""); c.put("createdAt", SkyDb.nowIso());
        a.db.insert("customers", c);

        menuTab();
        tapExact(t("ui.sale.2"));
        tapExact(t("ui.sale.invoice.2"));
        tapExact(t("ui.new.bill.3"));
        tap(find(t("ui.type.the.customer.s.name")));
        tapExact("Ali");
        tapButton(t("ui.add.item"));
        tapExact(p.s("nameUr"));
        type(t("document.quantity"), "1");
        tapButton(t("ui.txn.save"));
        tapButton(t("ui.save.bill"));
        // requireLot was switched on above, so saving a bill with no lot picked must be refused.
        assertEquals(t("tl.err.lot.required"), lastToast());
        tapButton(t("tl.lot.pick"));
        pickItem("A1");
        // the save button's double-tap guard lets a new save through after 1.5 s
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        tapButton(t("ui.save.bill"));
        // Exactly one bill exists, so the refused first save wrote nothing.
        assertEquals(1.0, a.db.sum("SELECT COUNT(*) FROM bills"), 0);
        // one box sold from the lot of 20 boxes
        assertEquals(19.0, TlUi.dbl(TlUi.core(a).lotBalances(String.valueOf(p.id)).get("total")), 1e-9);
    }

    @Test public void posWarnsWhenATileItemNeedsALot() {
        // The pos module is switched on as well, so the quick POS bill entry appears in the menu.
        agentsOn("tile", "pos");
        tapExact(t("vf.special.systems"));
        tapExact(t("tl.title"));
        SkyDb.Row p = adoptFloorTile();
        receiveLot("A1", "10");
        tapButton(t("tl.tabSettings"));
        tapExact(t("tl.requireLot"));
        tapButton(t("ui.save.5"));
        menuTab();
        tapExact(t("ui.quick.bill.pos.2"));
        tapExact(p.s("nameUr"));
        pickIndex(0);   // the unit: box or piece
        // The lot warning comes as soon as the unit is picked, before any save is tried.
        assertEquals(t("tl.err.lot.required"), lastToast());
    }
}
