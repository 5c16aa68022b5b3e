/*
 * Builds the quick-bill point-of-sale screen and its dialogs. The product grid and the barcode
 * scanner feed a cart of Line objects keyed by product and unit, and totals are recomputed after
 * every change. Saving writes the bill, its items and its payments in one database transaction.
 * Screen state such as the customer, the cash flag, the cart and the split tenders lives in
 * single-element arrays and maps that the lambdas capture, so callbacks wired before a renderer is
 * assigned can still reach it. Held carts are parked as JSON in posHolds; showHolds() stages one
 * in the static pending fields and the next create() restores it. Cash sessions are opened, closed
 * and reported through small dialogs, and each saved bill is tagged with the session open at that
 * moment.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** POS / quick bill screen. */
public class PosScr {
    /**
     * Resume-hold handoff: a held cart chosen in showHolds() is staged here as raw JSON
     * (same shape posHolds.cartJson stores) and applied by the next create(), which
     * resets both values once consumed.
     */
    static String pendingResumeJson = null;
    /**
     * Id of the staged hold row, 0 when none. create() copies it into a local before clearing it,
     * so a later hold or save of the resumed cart can delete the old row. Because both fields are
     * static, they outlive one create() call and are read by the next.
     */
    static long pendingResumeHoldId = 0;

    // ---- Pair-aware POS line ----

    static class Line {
        long productId;
        String name;      // product name
        String display;   // nameUr, shown on the cart card
        double qty;       // count in the chosen unit
        double rate;      // price per chosen unit
        String unit;      // chosen unit label (the pack size when no unit is resolved)
        String unitId = ""; // "" when no unit could be resolved
        /**
         * Multiplier from the chosen unit to the pair's primary unit. A value of 0 means no unit
         * was resolved, and baseQty() and baseFree() then treat the factor as 1.
         */
        double unitFactor = 0;
        double discountPct = 0; // item-wise discount %
        double freeQty = 0;     // free quantity in the chosen unit
        /** "party" | "list" | null — where the initial rate came from. */
        String rateSrc = null;
        /**
         * Product 7 in unit "box" gives "7|box", and with no unit resolved it gives "7|". The same
         * product sold in two units therefore makes two cart lines, while repeated taps on one
         * unit add to a single line.
         */
        String key() { return productId + "|" + unitId; }
        /**
         * Quantity in base units. For example, 3 boxes with factor 12 give 36, and with factor 0
         * the quantity is returned unchanged.
         */
        double baseQty() { return qty * (unitFactor > 0 ? unitFactor : 1); }
        double baseFree() { return freeQty * (unitFactor > 0 ? unitFactor : 1); }
        /**
         * Money amounts use only the charged quantity; free quantity never enters them. For
         * example, qty 2 at rate 150 with 10% discount gives gross 300, discount 30 and net 270.
         */
        double lineGross() { return qty * rate; }
        double lineDiscount() { return lineGross() * discountPct / 100.0; }
        double lineNet() { return lineGross() - lineDiscount(); }
    }

    /**
     * Builds a cart line for a product in the given unit. A null, empty or unknown unit
     * falls back to the pair's primary unit; without a usable pair the line keeps the
     * pack size at the base price. The starting rate is then taken from the party price
     * first, else the price list, each scaled by the unit factor.
     */
    static Line makeLine(MainActivity a, SkyDb.Row p, String unitId, long partyId) {
        SkyDb db = a.db;
        Line l = new Line();
        l.productId = p.id;
        l.name = p.s("name");
        l.display = p.s("nameUr");
        // This label is what the line shows when no unit pair resolves. An empty pack size falls
        // back to the translated pieces label.
        l.unit = p.s("packSize").isEmpty() ? Str.t("document.pcs") : p.s("packSize");
        l.rate = p.d("pricePkr");
        l.qty = 0;
        // Any exception during unit resolution is swallowed. A product whose pair cannot be read
        // still yields a line with the pack-size label and the base price set above.
        try {
            UnitModel.Pair pr = UnitModel.pairOf(p);
            // The null test runs first so isPairUnit never sees null. Any unit that is not part of
            // the pair is replaced by the primary unit, so callers passing null get the primary
            // unit.
            if (unitId == null || !pr.isPairUnit(unitId) || unitId.isEmpty()) unitId = pr.primary;
            Double f = UnitModel.factorToPrimary(pr, unitId);
            // The unit is committed only for a positive factor. Otherwise unitId stays "" and
            // unitFactor stays 0, which the save path reads as a line without unit columns.
            if (f != null && f > 0) {
                l.unitId = unitId;
                l.unitFactor = f;
                l.unit = unitId;
                // A null from priceFor keeps the product's base price as the rate.
                Double per = UnitModel.priceFor(pr, p.d("pricePkr"), unitId);
                if (per != null) l.rate = per;
            }
        } catch (Exception ignored) {}
        // Resolve the initial rate per base unit, then scale by the chosen unit.
        try {
            // The factor falls back to 1 so that party and list prices apply unchanged when no
            // unit was resolved. For example, a party price of 50 per base unit with factor 12
            // gives a rate of 600.
            double factor = l.unitFactor > 0 ? l.unitFactor : 1;
            // The party price takes precedence, and the list price is consulted only when it is
            // null. If both are null, rateSrc stays null and the rate from the unit step stands.
            Double pr2 = RateCardUi.partyPrice(db, "customer", partyId, p.id);
            if (pr2 != null) {
                l.rate = pr2 * factor;
                l.rateSrc = "party";
            } else {
                Double lp = PriceLists.listPrice(db, "customer", partyId, p.id);
                if (lp != null) { l.rate = lp * factor; l.rateSrc = "list"; }
            }
        } catch (Exception ignored) {}
        // The line is returned with qty 0, so each caller adds the first unit itself.
        return l;
    }

    /**
     * Adds one unit of a product to the cart: with the picker on and more than one unit
     * for sale, a unit-choice dialog comes first; otherwise the line is added directly.
     */
    static void addProduct(MainActivity a, Map<String, Line> lines, SkyDb.Row p, boolean withPicker,
                           Runnable render, long partyId) {
        // A throwaway line with a null unit supplies the primary-unit key. Any existing line with
        // that key is reused, otherwise a fresh line is stored, and in either case qty rises by
        // one and the cart re-renders.
        Runnable addOne = () -> {
            Line l = lines.get(makeLine(a, p, null, partyId).key());
            if (l == null) { l = makeLine(a, p, null, partyId); lines.put(l.key(), l); }
            l.qty += 1;
            render.run();
        };
        // Scans pass false here, so they add directly in the primary unit.
        if (!withPicker) { addOne.run(); return; }
        // Any exception while building the unit picker falls back to a direct add, so the tap
        // still reaches the cart.
        try {
            UnitModel.Pair pr = UnitModel.pairOf(p);
            List<String> units = pr.units();
            // A product with zero or one unit skips the dialog.
            if (units.size() <= 1) { addOne.run(); return; }
            // A resolved customer price is treated as a per-base-unit price in the labels. For
            // example, a resolved 40 with factor 6 labels that unit at 240.
            Double lp = PriceLists.resolve(a.db, "customer", partyId, p.id);
            // A resolved customer price, scaled by each unit's factor, replaces the
            // item's own per-unit price in the labels.
            String[] labels = new String[units.size()];
            for (int i = 0; i < units.size(); i++) {
                Double per = UnitModel.priceFor(pr, p.d("pricePkr"), units.get(i));
                if (lp != null) {
                    Double f = UnitModel.factorToPrimary(pr, units.get(i));
                    // When the factor is null, the item's own per-unit price from priceFor remains
                    // in the label.
                    if (f != null) per = lp * f;
                }
                // When no price is known for a unit, its label shows only the unit name.
                labels[i] = units.get(i) + (per != null ? " — " + Ui.CUR + " " + Ui.money(per) : "");
            }
            new AlertDialog.Builder(a).setTitle(Str.t("v310.choose.unit") + " — " + p.s("nameUr"))
                .setItems(labels, (d, i) -> {
                    // The labels were built in the same order as units, so the tapped index
                    // selects the matching unit. The line is then merged by key exactly as in
                    // addOne.
                    Line l = makeLine(a, p, units.get(i), partyId);
                    Line ex = lines.get(l.key());
                    if (ex == null) { ex = l; lines.put(ex.key(), ex); }
                    ex.qty += 1;
                    render.run();
                }).show();
        } catch (Exception ex) { addOne.run(); }
    }

    public static View create(MainActivity a) {
        a.setHelpKey("pos");
        SkyDb db = a.db;
        // A new key is made on every create() call. The save transaction records it, so saving
        // again from this same form reuses the stored bill instead of inserting another, while a
        // rebuilt form gets a new key.
        final String opId = "pos-" + UUID.randomUUID().toString();  // idempotency key for this bill
        // The license check runs before any view is built; when it fails, only the restricted view
        // is returned.
        if (!LicenseGuard.checkInvoice(a)) return LicenseGuard.restrictedView(a, Str.t("ui.quick.bill.pos"));
        LinearLayout root = Ui.page(a);
        root.addView(Ui.pageTitle(a, Str.t("ui.quick.bill.pos.2")));
        root.addView(Ui.small(a, Str.t("ui.tap.an.item.it.will")));

        // Default customer: "عام گاہک" (walk-in), when one exists; it starts as a cash sale.
        final long[] customerId = {0};
        // With % on both sides, LIKE matches any name that contains the text. The lowest matching
        // id wins.
        SkyDb.Row walkIn = db.one("SELECT id FROM customers WHERE name LIKE ? ORDER BY id LIMIT 1", "%عام گاہک%");
        if (walkIn != null) customerId[0] = walkIn.id;
        // A cash sale is the default only when the walk-in customer exists. Otherwise the screen
        // starts as credit with no customer, and Save then demands a customer.
        final boolean[] isCash = {walkIn != null};

        // Customer picker button
        final Button custBtn = Ui.bigButton(a, "", Ui.GREY);
        // Re-reads the customer row on every paint so the current name is shown. An id whose row
        // is gone gets a fallback label, and id 0 paints the button red with the required prompt.
        final Runnable paintCust = () -> {
            if (customerId[0] > 0) {
                SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId[0]));
                custBtn.setText(Str.t("ui.customer.4") + (c == null ? Str.t("ui.s54160") : c.s("name")) + Str.t("ui.tap.to.change.2"));
                Ui.paintButton(custBtn, Ui.BLUE);
            } else {
                custBtn.setText(Str.t("ui.select.customer.required"));
                Ui.paintButton(custBtn, Ui.RED);
            }
        };
        custBtn.setOnClickListener(v -> pickCustomer(a, customerId, paintCust));
        LinearLayout g = Ui.compactCard(a); g.addView(custBtn);
        // Pill 0 is credit and pill 1 is cash, which matches the index passed to paintPills from
        // isCash.
        final Button[] ccPills = Ui.pillPair(a, Str.t("ui.credit.3"), Str.t("ui.cash.2"));
        Ui.paintPills(ccPills, isCash[0] ? 1 : 0);
        ccPills[0].setOnClickListener(v -> { isCash[0] = false; Ui.paintPills(ccPills, 0); });
        ccPills[1].setOnClickListener(v -> { isCash[0] = true; Ui.paintPills(ccPills, 1); });
        g.addView(Ui.pillRow(a, ccPills));
        root.addView(g);
        paintCust.run();

        // POS cash sessions: open float / show state / close with counted cash.
        final LinearLayout sessCard = Ui.compactCard(a);
        // The holder lets the open and close dialogs call back into this same painter to redraw
        // the card after the session changes.
        final Runnable[] paintSessionRef = new Runnable[1];
        paintSessionRef[0] = () -> {
            sessCard.removeAllViews();
            // A null row means no session is open, so the card offers Open; otherwise it shows the
            // session label, the opening float and a Close button.
            SkyDb.Row open = PriceLists.openSessionRow(db);
            LinearLayout h = Ui.row(a);
            if (open != null) {
                h.addView(Ui.text(a, PriceLists.sessionLabel(open.id) + " • "
                    + Str.t("poss.open.label") + " • " + Str.t("poss.opening") + ": "
                    + Ui.CUR + " " + Ui.money(open.l("openingPaisa") / 100.0), 15, Ui.INK, true), Ui.lpW(1));
                Button closeBtn = Ui.smallButton(a, Str.t("poss.close"), Ui.RED);
                closeBtn.setLayoutParams(Ui.wrapBtnLp(a));
                // The close dialog receives the row captured at this paint, so it closes the
                // session that was shown.
                closeBtn.setOnClickListener(v0 -> sessionCloseDialog(a, open, paintSessionRef[0]));
                h.addView(closeBtn);
            } else {
                h.addView(Ui.text(a, Str.t("poss.none"), 15, Ui.GREY, false), Ui.lpW(1));
                Button openBtn = Ui.smallButton(a, Str.t("poss.open"), Ui.GREEN);
                openBtn.setLayoutParams(Ui.wrapBtnLp(a));
                openBtn.setOnClickListener(v0 -> sessionOpenDialog(a, paintSessionRef[0]));
                h.addView(openBtn);
            }
            Button histBtn = Ui.smallButton(a, Str.t("poss.history"), Ui.GREY);
            histBtn.setLayoutParams(Ui.wrapBtnLp(a));
            histBtn.setOnClickListener(v0 -> sessionHistoryDialog(a));
            h.addView(histBtn);
            sessCard.addView(h);
        };
        paintSessionRef[0].run();
        root.addView(sessCard);

        // ---- Cart ----
        final LinkedHashMap<String, Line> cart = new LinkedHashMap<>();
        final LinearLayout cartBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, "", 19, Ui.BLUE, true);
        final EditText discEt = Ui.input(a, Str.t("ui.bill.discount.amount.optional"), true);
        final EditText recvEt = Ui.input(a, Str.t("ui.amount.received.optional"), true);
        final TextView balTv = Ui.text(a, "", 17, Ui.RED, true);
        // The bill date starts at today and is read as ISO text at save time.
        final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());

        // Holder so cart callbacks can re-render before renderCart is assigned.
        final Runnable[] renderCartRef = new Runnable[1];

        // Total is gross minus line discounts minus the bill discount. For example, gross 1000,
        // line discounts 50 and bill discount 25 give 925, and with round-off on 925.4 becomes
        // 925.
        final Runnable updateTotals = new Runnable() { public void run() {
            double gross = 0, iDisc = 0;
            for (Line it : cart.values()) { gross += it.lineGross(); iDisc += it.lineDiscount(); }
            double disc = Ui.parse(discEt.getText().toString(), 0);
            // When lots are required on sale, a batch-controlled item raises a
            // warning before the refresh.
            try {
                TileCore tc = TlUi.core(a);
                // This only warns with a toast; it does not block totals or saving.
                if (TlUi.tru(tc.settings().get("requireLotOnSale"))) {
                    for (Line it : cart.values()) {
                        // The draft product passed to the check carries only the id and the name.
                        if (tc.isBatchControlled(tc.productWithSpec(TileCore.draft(
                            "id", String.valueOf(it.productId), "name", it.name
                        )))) {
                            Ui.toast(a, Str.t("tl.err.lot.required")
                            );
                            // Leaving the loop here still refreshes totalTv and balTv below.
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {}
            double total = gross - iDisc - disc;
            // Math.round returns a long, which is widened back to double here.
            if (Profile.roundOff(a)) total = Math.round(total);
            double recv = Ui.parse(recvEt.getText().toString(), 0);
            totalTv.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(total)
                + ((disc > 0 || iDisc > 0) ? Str.t("ui.subtotal.2") + Ui.money(gross) + Str.t("ui.discount.3") + Ui.money(disc + iDisc) + ")" : ""));
            // The balance appears only when something was received, and it is floored at 0. For
            // example, receiving 1000 on a total of 925 shows 0.
            balTv.setText(recv > 0 ? Str.t("ui.balance.3") + Ui.CUR + " " + Ui.money(Math.max(0, total - recv)) : "");
        }};
        // Rebuilds every cart card from scratch. LinkedHashMap keeps insertion order, so lines
        // stay in the order they were first added, and totals are refreshed at the end.
        renderCartRef[0] = new Runnable() { public void run() {
            cartBox.removeAllViews();
            if (cart.isEmpty()) cartBox.addView(Ui.small(a, Str.t("ui.no.item.added.yet.tap")));
            for (Line l0 : cart.values()) {
                // A final copy of the loop variable, so each button's lambda edits its own line.
                final Line l = l0;
                LinearLayout cardWrap = Ui.compactCard(a);
                // Name + running line total.
                LinearLayout h = Ui.row(a);
                h.addView(Ui.text(a, l.display, 16, Ui.INK, true), Ui.lpW(1));
                h.addView(Ui.text(a, Ui.CUR + " " + Ui.money(l.lineNet()), 17, Ui.INK, true));
                cardWrap.addView(h);
                // Wide tap targets: [−][qty unit][+][✕].
                LinearLayout qrow = Ui.row(a);
                qrow.setGravity(Gravity.CENTER_VERTICAL);
                Button minus = Ui.bigButton(a, "−", Ui.RED);
                minus.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 44)));
                // The line is removed once its quantity reaches 0 or below. Its key is stable
                // because unitId is fixed when the line is made.
                minus.setOnClickListener(v -> { l.qty -= 1; if (l.qty <= 0) cart.remove(l.key()); renderCartRef[0].run(); updateTotals.run(); });
                qrow.addView(minus);
                // The quantity is shown in the chosen unit, not in base units.
                TextView qtyTv = Ui.text(a, Ui.num(l.qty) + " " + l.unit, 18, Ui.INK, true);
                qtyTv.setGravity(Gravity.CENTER);
                qrow.addView(qtyTv, Ui.lpW(1));
                Button plus = Ui.bigButton(a, "+", Ui.GREEN);
                plus.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 44)));
                plus.setOnClickListener(v -> { l.qty += 1; renderCartRef[0].run(); updateTotals.run(); });
                qrow.addView(plus);
                Button xbtn = Ui.bigButton(a, "✕", Ui.GREY);
                xbtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 44)));
                // Removes the whole line whatever its quantity.
                xbtn.setOnClickListener(v -> { cart.remove(l.key()); renderCartRef[0].run(); updateTotals.run(); });
                qrow.addView(xbtn);
                cardWrap.addView(qrow);
                // Marks rates taken from a price list.
                String src = "list".equals(l.rateSrc) ? " • " + Str.t("pl.applied") : "";
                cardWrap.addView(Ui.small(a, Str.t("ui.rate.5") + Ui.CUR + " " + Ui.money(l.rate) + Str.t("ui.per") + l.unit + src));
                if (l.discountPct > 0) cardWrap.addView(Ui.text(a, Str.t("ui.discount.5") + Ui.num(l.discountPct) + "%): − " + Ui.CUR + " " + Ui.money(l.lineDiscount()), 14, Ui.ORANGE, true));
                if (l.freeQty > 0) cardWrap.addView(Ui.small(a, "+ " + Ui.num(l.freeQty) + " " + l.unit + Str.t("ui.free.2")));
                // Line edit only when item-wise discount or free quantity is enabled.
                if (Profile.itemWiseDiscount(a) || Profile.freeQtyEnabled(a)) {
                    Button ed = Ui.smallButton(a, Str.t("v311.line.edit"), Ui.GREY);
                    // Passing the renderer means a saved edit redraws the cards and, through them,
                    // the totals.
                    ed.setOnClickListener(v -> lineEditDialog(a, l, renderCartRef[0]));
                    cardWrap.addView(ed);
                }
                cartBox.addView(cardWrap);
            }
            updateTotals.run();
        }};

        // ---- Picker: search box + scan + item grid ----
        LinearLayout search = Ui.row(a);
        final EditText searchEt = Ui.input(a, Str.t("ui.search.item.name.or.code"), false);
        search.addView(searchEt, Ui.lpW(1));
        // Camera scan lands the product straight into the cart; the scanner box
        // stays hidden until the button reveals it.
        final LinearLayout scanBox = Ui.col(a);
        scanBox.setVisibility(View.GONE);
        // Holds the running scanner so that a second tap or the scan callback can stop it.
        final ScanEngine[] scanRef = {null};
        Button scanBtn = Ui.bigButton(a, Str.t("ui.scan"), Ui.ORANGE);
        // A height of -2 is WRAP_CONTENT.
        scanBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 110), -2));
        search.addView(scanBtn);
        root.addView(search);
        root.addView(scanBox);

        final LinearLayout tiles = Ui.col(a);
        Runnable[] renderTiles = {null};
        // Re-queries all active products on every keystroke and keeps those whose nameUr, name or
        // code contains the query, using case-sensitive contains. n++ is tested before drawing, so
        // at most 30 tiles appear and the 31st match ends the loop.
        renderTiles[0] = new Runnable() { public void run() {
            tiles.removeAllViews();
            String q = searchEt.getText().toString().trim();
            List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
            int n = 0;
            for (SkyDb.Row p0 : prods) {
                SkyDb.Row p = p0;
                if (!q.isEmpty() && !p.s("nameUr").contains(q) && !p.s("name").contains(q) && !p.s("code").contains(q)) continue;
                if (n++ >= 30) break;
                // Stock is looked up only for the tiles actually drawn, because this comes after
                // the cap check.
                double stock = db.productStock(p.id);
                LinearLayout tile = Ui.compactCard(a);
                LinearLayout trow = Ui.row(a);
                // 16 is the value of Gravity.CENTER_VERTICAL.
                trow.setGravity(16);
                // Whole tile is the tap target: name + price + stock, then a + icon.
                LinearLayout col = Ui.col(a);
                col.addView(Ui.text(a, p.s("nameUr"), 17, Ui.INK, true));
                // The stock part is left out when stock tracking is off, and the code part is left
                // out when the product has no code.
                col.addView(Ui.small(a, Ui.CUR + " " + Ui.money(p.d("pricePkr"))
                    + (SkyDb.STOCK_OFF ? "" : Str.t("ui.stock") + Ui.num(stock))
                    + (p.s("code").isEmpty() ? "" : Str.t("ui.code") + p.s("code"))));
                trow.addView(col, Ui.lpW(1));
                trow.addView(Ico.of(a, 53, 24, Ui.GREEN));
                tile.addView(trow);
                // customerId[0] is read at tap time, so changing the customer affects the rates of
                // lines added afterwards. Lines already in the cart keep their rates.
                tile.setOnClickListener(v -> addProduct(a, cart, p, true, renderCartRef[0], customerId[0]));
                tiles.addView(tile);
            }
            if (n == 0) tiles.addView(Ui.small(a, Str.t("toast.no.item.found")));
        }};
        searchEt.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int after) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(android.text.Editable e) { renderTiles[0].run(); }
        });
        // Without camera permission, it only requests it and returns; the user must tap again
        // after granting it.
        scanBtn.setOnClickListener(v -> {
            if (!ScanEngine.hasCameraPermission(a)) {
                ScanEngine.requestCameraPermission(a);
                Ui.toast(a, Str.t("toast.camera.permission.is.required.grant"));
                return;
            }
            // While the scanner is showing, a tap closes it instead of opening a second one.
            if (scanBox.getVisibility() == View.VISIBLE) { // second tap = close
                if (scanRef[0] != null) { scanRef[0].stop(); scanRef[0] = null; }
                scanBox.removeAllViews();
                scanBox.setVisibility(View.GONE);
                return;
            }
            scanBox.removeAllViews();
            scanBox.addView(Ui.small(a, Str.t("ui.hold.the.barcode.in.front")));
            // Looks up the scanned text as a product code first. When nothing matches, the text is
            // parsed as a numeric product id; a parse failure is swallowed and leaves p null.
            scanRef[0] = new ScanEngine(a, (code, fmt) -> {
                SkyDb.Row p = db.one("SELECT * FROM products WHERE isActive=1 AND code=? ORDER BY id LIMIT 1", code);
                if (p == null) {
                    try { p = db.one("SELECT * FROM products WHERE isActive=1 AND id=?",
                        String.valueOf(Long.parseLong(code.trim()))); } catch (Exception ignored) {}
                }
                // The engine is stopped and the box hidden before the lookup result is used,
                // whether or not a product was found, so each opening yields one scan.
                if (scanRef[0] != null) { scanRef[0].stop(); scanRef[0] = null; }
                scanBox.removeAllViews();
                scanBox.setVisibility(View.GONE);
                if (p == null) {
                    Ui.toast(a, Str.t("toast.no.item.found.for.this") + code);
                    return;
                }
                // A scan identifies one exact product, so no unit picker.
                addProduct(a, cart, p, false, renderCartRef[0], customerId[0]);
                Ui.toast(a, Str.t("toast.added") + p.s("nameUr"));
            });
            // A width of -1 is MATCH_PARENT; the camera view is 230dp tall.
            View cam = scanRef[0].view();
            cam.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 230)));
            scanBox.addView(cam);
            scanBox.setVisibility(View.VISIBLE);
        });
        root.addView(tiles);

        // ---- Current bill ----
        root.addView(Ui.sectionHeader(a, Str.t("ui.bill.items.2")));
        root.addView(cartBox);
        LinearLayout billG = Ui.compactCard(a);
        billG.addView(totalTv);
        billG.addView(Ui.label(a, Str.t("ui.date.2")));
        billG.addView(dateF.view);
        billG.addView(Ui.label(a, Str.t("ui.bill.discount.amount")));
        billG.addView(discEt);
        billG.addView(Ui.label(a, Str.t("ui.amount.received")));
        billG.addView(recvEt);
        // Optional payment account.
        billG.addView(Ui.label(a, Str.t("v310.pay.account")));
        // 0 means no account is chosen, and the single payment row then omits accountId.
        final long[] payAcct = {0};
        billG.addView(BankScr.accountPicker(a, payAcct));
        // Optional split tender; while it is off, the single account and received
        // amount above are used.
        final boolean[] splitOn = {false};
        // Each row holds its own account holder and amount field; the panel's add and remove
        // buttons keep this list and splitBox in step.
        final List<TenderRow> tenderRows = new ArrayList<>();
        final LinearLayout splitBox = Ui.col(a);
        splitBox.setVisibility(View.GONE);
        final TextView splitRemainTv = Ui.text(a, "", 14, Ui.RED, true);
        // The target is the received amount, not the bill total. Both sides are converted to paisa
        // before subtracting; for example, received 500 with parts 300 and 150 shows 50.00 in red,
        // and 0 turns it green.
        final Runnable updateSplitRemain = new Runnable() { public void run() {
            if (!splitOn[0]) { splitRemainTv.setText(""); return; }
            double total = Ui.parse(recvEt.getText().toString(), 0);
            double sum = 0;
            for (TenderRow tr : tenderRows) {
                if (tr.amtEt != null) sum += Ui.parse(tr.amtEt.getText().toString(), 0);
            }
            long remain = PriceLists.paisaOf(total) - PriceLists.paisaOf(sum);
            splitRemainTv.setText(Str.t("split.remaining") + ": " + Ui.CUR + " " + Ui.money(remain / 100.0));
            splitRemainTv.setTextColor(remain == 0 ? Ui.GREEN : Ui.RED);
        }};
        final android.text.TextWatcher splitTw = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(android.text.Editable e) { updateSplitRemain.run(); }
        };
        final Runnable[] addTenderRowRef = new Runnable[1];
        addTenderRowRef[0] = new Runnable() { public void run() {
            // At most four tender rows are allowed.
            if (tenderRows.size() >= 4) return;
            final TenderRow tr = new TenderRow();
            final LinearLayout row = Ui.col(a);
            row.addView(Ui.label(a, Str.t("v310.pay.account")));
            tr.pickerBtn = BankScr.accountPicker(a, tr.acct);
            row.addView(tr.pickerBtn);
            tr.amtEt = Ui.input(a, Str.t("ui.amount.received"), true);
            tr.amtEt.addTextChangedListener(splitTw);
            row.addView(tr.amtEt);
            // The first row gets no remove button, so one row stays once the panel is seeded.
            if (tenderRows.size() > 0) {
                Button rm = Ui.smallButton(a, "✕", Ui.RED);
                // Removing a row drops both its list entry and its view, then recomputes the
                // remainder.
                rm.setOnClickListener(v -> { tenderRows.remove(tr); splitBox.removeView(tr.view); updateSplitRemain.run(); });
                row.addView(rm);
            }
            tr.view = row;
            tenderRows.add(tr);
            // keep the "add split" button + remaining label last; insert before them
            splitBox.addView(row, splitBox.getChildCount() >= 2 ? splitBox.getChildCount() - 2 : splitBox.getChildCount());
            updateSplitRemain.run();
        }};
        Button addSplitBtn = Ui.smallButton(a, Str.t("split.add"), Ui.GREY);
        addSplitBtn.setOnClickListener(v -> addTenderRowRef[0].run());
        splitBox.addView(addSplitBtn);
        splitBox.addView(splitRemainTv);
        Button splitToggle = Ui.smallButton(a, Str.t("split.title"), Ui.GREY);
        // Turning the panel off only hides it; its rows are kept but are ignored by save while it
        // is off.
        splitToggle.setOnClickListener(v -> {
            splitOn[0] = !splitOn[0];
            Ui.paintButton((Button) v, splitOn[0] ? Ui.BLUE : Ui.GREY);
            splitBox.setVisibility(splitOn[0] ? View.VISIBLE : View.GONE);
            // On the first switch-on only, the first row is seeded with the single-tender account
            // and the received text. Later toggles keep whatever rows exist.
            if (splitOn[0] && tenderRows.isEmpty()) {
                addTenderRowRef[0].run();
                if (!tenderRows.isEmpty()) {
                    TenderRow first = tenderRows.get(0);
                    first.acct[0] = payAcct[0];
                    // The picker's text is set by hand here because its account was changed in
                    // code.
                    if (first.pickerBtn != null) first.pickerBtn.setText(Str.t("ui.source.2") + BankScr.accountName(a, payAcct[0]));
                    first.amtEt.setText(recvEt.getText().toString());
                }
            }
            updateSplitRemain.run();
        });
        billG.addView(splitToggle);
        billG.addView(splitBox);
        billG.addView(balTv);
        // Held bills: park the current cart as a JSON snapshot (posHolds) to resume later.
        final long[] resumedHoldId = {pendingResumeHoldId};  // the resumed hold is deleted once held again or saved
        LinearLayout holdRow = Ui.row(a);
        Button holdBtn = Ui.bigButton(a, Str.t("v310.hold"), Ui.ORANGE);
        holdBtn.setOnClickListener(v -> {
            // An empty cart is refused here; the snapshot is built only from a non-empty cart.
            if (cart.isEmpty()) { Ui.toast(a, Str.t("toast.add.at.least.one.item")); return; }
            // Crash-guarded: a failure toasts instead of ending the POS session.
            Ui.safe(a, () -> {
                try {
                    // The keys written here are the ones the resume block reads back. Discount and
                    // received are stored as the raw field text, and rateSrc is not stored, so
                    // resumed lines show no price-list marker.
                    JSONObject snap = new JSONObject();
                    snap.put("customerId", customerId[0]);
                    snap.put("isCash", isCash[0]);
                    snap.put("disc", discEt.getText().toString());
                    snap.put("recv", recvEt.getText().toString());
                    JSONArray lines = new JSONArray();
                    for (Line l : cart.values()) {
                        JSONObject j = new JSONObject();
                        j.put("productId", l.productId);
                        j.put("name", l.name);
                        j.put("display", l.display);
                        j.put("unit", l.unit);
                        j.put("unitId", l.unitId);
                        j.put("unitFactor", l.unitFactor);
                        j.put("qty", l.qty);
                        j.put("rate", l.rate);
                        j.put("discountPct", l.discountPct);
                        j.put("freeQty", l.freeQty);
                        lines.put(j);
                    }
                    snap.put("lines", lines);
                    SkyDb.Row cust = customerId[0] > 0 ? db.one("SELECT * FROM customers WHERE id=?",
                        String.valueOf(customerId[0])) : null;
                    ContentValues cv = new ContentValues();
                    cv.put("createdAt", SkyDb.nowIso());
                    cv.put("partyId", customerId[0]);
                    cv.put("partyName", cust == null ? "" : cust.s("name"));
                    cv.put("cartJson", snap.toString());
                    // A new hold row is always inserted. If this cart came from a hold, that older
                    // row is deleted afterwards, so one hold remains for the cart.
                    db.insert("posHolds", cv);
                    if (resumedHoldId[0] > 0) { db.delete("posHolds", resumedHoldId[0]); resumedHoldId[0] = 0; }
                    Ui.toast(a, Str.t("v310.hold.saved"));
                    a.refresh();
                } catch (Exception e) { Ui.toast(a, String.valueOf(e.getMessage())); }
            });
        });
        holdRow.addView(holdBtn, Ui.chipLp(a, true));
        // The count is read once when the form is built, so the label reflects holds as of this
        // build.
        long holdCount = (long) db.sum("SELECT COUNT(*) FROM posHolds");
        Button heldBtn = Ui.bigButton(a, Str.t("v310.holds") + (holdCount > 0 ? " (" + holdCount + ")" : ""), Ui.GREY);
        heldBtn.setOnClickListener(v -> showHolds(a));
        holdRow.addView(heldBtn, Ui.chipLp(a, false));
        billG.addView(holdRow);
        root.addView(billG);
        // live totals on discount / received change
        android.text.TextWatcher tw = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(android.text.Editable e) { updateTotals.run(); }
        };
        discEt.addTextChangedListener(tw);
        recvEt.addTextChangedListener(tw);
        // The received field drives both the totals and the split remainder.
        recvEt.addTextChangedListener(splitTw);  // the received total is also the split's target

        // Apply a held cart staged by showHolds(). The snapshot's saved rates are
        // restored as they are, without re-resolving prices.
        if (pendingResumeJson != null) {
            try {
                JSONObject snap = new JSONObject(pendingResumeJson);
                // A missing customerId key yields 0, which leaves no customer chosen even if the
                // walk-in default had set one. A missing isCash key keeps the current flag.
                customerId[0] = snap.optLong("customerId", 0);
                isCash[0] = snap.optBoolean("isCash", isCash[0]);
                Ui.paintPills(ccPills, isCash[0] ? 1 : 0);
                paintCust.run();
                // Setting these fields fires the watchers, which recompute totals before the lines
                // are restored; the cart render further down totals again.
                discEt.setText(snap.optString("disc", ""));
                recvEt.setText(snap.optString("recv", ""));
                JSONArray lines = snap.optJSONArray("lines");
                if (lines != null) {
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject j = lines.getJSONObject(i);
                        Line l = new Line();
                        l.productId = j.optLong("productId");
                        l.name = j.optString("name");
                        l.display = j.optString("display");
                        l.unit = j.optString("unit");
                        l.unitId = j.optString("unitId");
                        l.unitFactor = j.optDouble("unitFactor", 0);
                        l.qty = j.optDouble("qty");
                        l.rate = j.optDouble("rate");
                        l.discountPct = j.optDouble("discountPct", 0);
                        l.freeQty = j.optDouble("freeQty", 0);
                        // Lines with no product id or a non-positive qty are dropped.
                        // optDouble("qty") returns NaN when the key is absent, and NaN > 0 is
                        // false, so such lines are dropped as well.
                        if (l.productId > 0 && l.qty > 0) cart.put(l.key(), l);
                    }
                }
            } catch (Exception ignored) { /* malformed snapshot — ignored */ }
            // Both statics are cleared even when parsing failed, so a bad snapshot is not applied
            // again by the next create().
            pendingResumeJson = null;
            pendingResumeHoldId = 0;
        }

        // Runs after the resume block so the first render already shows restored lines and totals.
        renderTiles[0].run();
        renderCartRef[0].run();

        // ---- Save action (invoked from the bottom bar) ----
        final Runnable doSave = new Runnable() { public void run() {
            double gross = 0, iDisc = 0;
            for (Line x : cart.values()) { gross += x.lineGross(); iDisc += x.lineDiscount(); }
            double disc = Ui.parse(discEt.getText().toString(), 0);
            // A bill discount equal to the net after line discounts is allowed and gives a total
            // of 0; anything larger is refused before any write.
            if (disc > gross - iDisc) { Ui.toast(a, Str.t("toast.discount.exceeds.total")); return; }
            double total = gross - iDisc - disc;
            // Uses the same round-off rule as the displayed total.
            final double fTotal = Profile.roundOff(a) ? Math.round(total) : total;
            final double recv = Ui.parse(recvEt.getText().toString(), 0);

            // Split-tender parts; they must add up to the received amount.
            final long[][] tenderParts;
            // Blank or zero rows are skipped. The remaining parts, in paisa, must match the
            // received amount; for example, received 1000 split into 600 and 400 becomes two
            // payment rows.
            if (splitOn[0]) {
                List<long[]> parts = new ArrayList<>();
                for (TenderRow tr : tenderRows) {
                    double amt = tr.amtEt == null ? 0 : Ui.parse(tr.amtEt.getText().toString(), 0);
                    if (amt > 0) parts.add(new long[]{tr.acct[0], PriceLists.paisaOf(amt)});
                }
                long[] amounts = new long[parts.size()];
                for (int i = 0; i < parts.size(); i++) amounts[i] = parts.get(i)[1];
                if (!PriceLists.tenderMatches(amounts, PriceLists.paisaOf(recv))) {
                    Ui.toast(a, Str.t("split.mismatch"));
                    return;
                }
                tenderParts = parts.toArray(new long[parts.size()][]);
            } else tenderParts = new long[0][];

            // The date is read here and checked against the period lock before anything is
            // written.
            final String ds = dateF.getIso();
            if (PeriodLock.refuseIfLocked(a, db, ds, "bill")) return;

            // Separate so CreditLimit.gate() can defer it; otherwise it runs right away.
            final Runnable doAction = new Runnable() { public void run() {
            ContentValues cv = new ContentValues();
            cv.put("customerId", customerId[0]);
            cv.put("billDate", ds);
            cv.put("totalPkr", fTotal);
            cv.put("discountPkr", disc);
            // default credit term and due date
            SkyDb.Row defTerm = db.defaultTerm();
            if (defTerm != null) { cv.put("termId", defTerm.id);
                cv.put("dueDate", SkyDb.addDays(ds, (int) defTerm.l("days"))); }
            cv.put("freightMode", "none");
            cv.put("freightPaisa", 0); cv.put("freightExpense", 0); cv.put("deliveryByUs", 0);
            cv.put("deliveryRatePkr", 0.0); cv.put("deliveryCostPkr", 0.0);
            cv.put("note", "");
            // The customer is read again when the action runs, for the billing name and phone. A
            // missing row gives empty strings.
            SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId[0]));
            cv.put("billingName", c == null ? "" : c.s("name"));
            cv.put("billingPhone", c == null ? "" : c.s("phone"));
            cv.put("isCash", isCash[0] ? 1 : 0);
            cv.put("createdAt", SkyDb.nowIso());
            // Tag the open POS session, if any.
            SkyDb.Row posOpen = PriceLists.openSessionRow(db);
            if (posOpen != null) cv.put("posSessionId", posOpen.id);

            // Bill, items and payments in one transaction; the bill id comes out
            // through a holder.
            final long[] idBox = new long[]{0};
            db.runInTxn(new Runnable() { public void run() {
                // A replayed operation reuses the bill already saved for it.
                Long idemPrior = db.idemLookup(opId);
                if (idemPrior != null) { idBox[0] = idemPrior; return; }
                long id = db.insert("bills", cv);
                for (Line l : cart.values()) {
                    double baseQty = l.baseQty();
                    // The price is stored per base unit while bags holds base units. For example,
                    // 3 boxes of 12 at 600 store price 50, bags 36 and lineTotal 1800, the gross
                    // in the chosen unit; the discount goes into its own column.
                    double baseRate = l.rate / (l.unitFactor > 0 ? l.unitFactor : 1);
                    ContentValues iv = new ContentValues();
                    iv.put("billId", id); iv.put("productId", l.productId);
                    iv.put("productName", l.name);
                    iv.put("pricePkr", baseRate); iv.put("bags", baseQty);
                    iv.put("lineTotal", l.qty * l.rate);
                    iv.put("discountPct", l.discountPct);
                    iv.put("discountPkr", l.lineDiscount());
                    iv.put("freeBags", l.baseFree());
                    // The unit columns are written only when a unit was resolved.
                    if (l.unitFactor > 0) { iv.put("unitId", l.unitId);
                        iv.put("unitFactor", l.unitFactor); iv.put("baseQty", baseQty); }
                    // Cost of the sold and free quantity, relieved from the cost pool.
                    iv.put("costPaisa", CostPool.relievePaisa(db, l.productId, l.baseQty() + l.baseFree()));

                    db.insert("billItems", iv);
                    // Opt-in: the sale rate becomes the product's price.
                    if (Profile.updateSalePriceFromTxn(a) && baseRate > 0) {
                        ContentValues pv = new ContentValues();
                        pv.put("pricePkr", baseRate);
                        db.update("products", pv, l.productId);
                    }
                }
                // The resumed hold is consumed once saved.
                if (resumedHoldId[0] > 0) { db.delete("posHolds", resumedHoldId[0]); resumedHoldId[0] = 0; }
                // No payment rows are written when nothing positive was received.
                if (recv > 0) {
                    // One payment row per split part, else a single payment row.
                    if (tenderParts.length > 0) {
                        for (long[] tp : tenderParts) {
                            ContentValues pv = new ContentValues();
                            pv.put("customerId", customerId[0]); pv.put("billId", id);
                            pv.put("amountPkr", tp[1] / 100.0); pv.put("paymentDate", ds);
                            pv.put("note", "بل کے ساتھ وصولی"); pv.put("createdAt", SkyDb.nowIso());
                            if (tp[0] > 0) pv.put("accountId", tp[0]);
                            db.insert("payments", pv);
                        }
                    } else {
                        ContentValues pv = new ContentValues();
                        pv.put("customerId", customerId[0]); pv.put("billId", id);
                        // A cash sale caps the payment at the bill total, so receiving 1000 on 925
                        // records 925. A credit sale records the full amount received.
                        pv.put("amountPkr", isCash[0] ? Math.min(recv, fTotal) : recv); pv.put("paymentDate", ds);
                        pv.put("note", "بل کے ساتھ وصولی"); pv.put("createdAt", SkyDb.nowIso());
                        if (payAcct[0] > 0) pv.put("accountId", payAcct[0]);
                        db.insert("payments", pv);
                    }
                }
                // Recorded inside the transaction, so it rolls back with the save.
                db.idemRecord(opId, id);
                // The credit audit also runs inside the transaction, after the idempotency record.
                CreditLimit.auditAfterSave(db, customerId[0], id);
                idBox[0] = id;
            }});
            // After the transaction returns, the holder has either the new id or the prior id of a
            // replayed save.
            final long id = idBox[0];
            Ui.toast(a, Str.t("toast.bill.saved.no") + Profile.docNo(a, "bill", "", id));
            // A fresh POS form (new key, empty cart) under the dialog, so a later save is a new bill.
            a.refresh();
            // Post-save actions.
            String[] actions = new String[]{Str.t("ui.thermal.print"), Str.t("ui.share.2"), Str.t("ui.new.bill.4"), Str.t("ui.close")};
            // Item indexes: 0 prints to the thermal printer, 1 shares, 2 starts a new bill and 3
            // goes back.
            new AlertDialog.Builder(a).setTitle(Str.t("document.bill.no.2") + Profile.docNo(a, "bill", "", id) + Str.t("toast.saved.2"))
                .setItems(actions, (dlg, w) -> {
                    if (w == 0) EscPosDocs.printBill(a, id);
                    else if (w == 1) ShareUi.choose(a, () -> Docs.billDoc(a, id, false), () -> Invoice.shareText(a, id));
                    else if (w == 2) { a.refresh(); /* fresh POS form */ }
                    else a.back();
                }).show();
            }};
            // When gate returns true, this method stops and leaves doAction with gate. When it
            // returns false, the action runs at once.
            if (CreditLimit.gate(a, db, customerId[0], fTotal, recv, 0L, doAction)) return;
            doAction.run();
        }};

        // ---- Bottom save bar. Save runs SaveGuard and the checks, then doSave ----
        LinearLayout bar = Ui.bottomBar(a);
        Button cancelBtn = Ui.barButton(a, Str.t("ui.cancel"), Ui.GREY);
        cancelBtn.setOnClickListener(v -> a.back());
        bar.addView(cancelBtn, Ui.barBtnLp(a));
        Button saveBtn = Ui.barButton(a, Str.t("ui.save.bill"), Ui.CTA);
        // Checks run in this order: the re-entrancy guard, the customer, the cart, the stock
        // warning and then the save.
        saveBtn.setOnClickListener(v -> {
            if (!SaveGuard.begin(v)) return;            // re-entrancy lock
            // Beyond the toast, a missing customer opens the picker straight away.
            if (customerId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.customer.first")); pickCustomer(a, customerId, paintCust); return; }
            if (cart.isEmpty()) { Ui.toast(a, Str.t("toast.add.at.least.one.item")); return; }
            // Negative-stock warning, confirm to save anyway; skipped when stock is off.
            if (!SkyDb.STOCK_OFF) {
                List<String> under = new ArrayList<>();
                for (Line l : cart.values()) {
                    double stock = db.productStock(l.productId);
                    // Uses base quantities including free ones. For example, a stock of 10 with
                    // one box of 12 projects -2 and warns.
                    double projected = stock - l.baseQty() - l.baseFree();
                    if (projected < 0) under.add("⚠ " + l.display + Str.t("ui.current.stock") + Ui.num(stock) + Str.t("ui.required") + Ui.num(l.baseQty() + l.baseFree()));
                }
                if (!under.isEmpty()) {
                    StringBuilder msg = new StringBuilder(Str.t("dialog.these.items.stock.will.go"));
                    for (String line : under) msg.append("\n").append(line);
                    msg.append(Str.t("dialog.save.anyway"));
                    // Confirming runs the same crash-guarded save as the direct path; declining
                    // leaves the form untouched.
                    new AlertDialog.Builder(a).setTitle(Str.t("dialog.low.stock.warning"))
                        .setMessage(msg.toString())
                        .setPositiveButton(Str.t("ui.yes.save"), (d2, w2) -> Ui.safe(a, doSave))
                        .setNegativeButton(Str.t("ui.no.go.back"), null)
                        .show();
                    return;
                }
            }
            Ui.safe(a, doSave);   // crash-guarded: a thrown save toasts instead of killing the session
        });
        bar.addView(saveBtn, Ui.barBtnLp(a));
        // The bottom bar is attached outside the scrolling page content.
        return Ui.withBar(a, root, bar);
    }

    /**
     * Opens a searchable customer list. Picking a customer or adding a new one writes
     * customerId[0] and then runs after, which repaints the caller's button.
     */
    static void pickCustomer(MainActivity a, long[] customerId, Runnable after) {
        SkyDb db = a.db;
        LinearLayout root = Ui.col(a);
        root.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
        final EditText search = Ui.input(a, Str.t("ui.type.the.customer.s.name"), false);
        final LinearLayout box = Ui.col(a);
        root.addView(search);
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        sv.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 300)));
        root.addView(sv);
        // Two-line customer rows plus an inline "add new customer" card.
        final AlertDialog[] dlgRef = new AlertDialog[1];
        final Runnable fill = new Runnable() { public void run() {
            box.removeAllViews();
            LinearLayout addCard = Ui.col(a);
            addCard.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
            addCard.addView(Ui.text(a, Str.t("ui.add.new.customer"), 16, Ui.BLUE, true));
            addCard.setOnClickListener(v -> BillFormScr.quickAddCustomer(a, (id, name) -> {
                // The quick-add id arrives as text. If it cannot be parsed, the previous customer
                // stays, but the dialog still closes and repaints.
                try { customerId[0] = Long.parseLong(id); } catch (Exception ignored) {}
                if (dlgRef[0] != null) dlgRef[0].dismiss();
                after.run();
            }));
            box.addView(addCard);
            String q = search.getText().toString().trim();
            int n = 0;
            // Loads every customer ordered by name and filters by a case-sensitive name substring.
            // The same n++ test as the tiles caps the list at 15 rows.
            List<SkyDb.Row> cs = db.query("SELECT * FROM customers ORDER BY name");
            for (SkyDb.Row c0 : cs) {
                SkyDb.Row c = c0;
                if (!q.isEmpty() && !c.s("name").contains(q)) continue;
                if (n++ >= 15) break;
                // The balance is looked up only for rows that are actually drawn.
                double bal = db.customerBalance(c.id);
                // Balance line: ↑ receivable, ↓ payable, else settled; the phone stays
                // left-to-right beside it.
                String balText = bal > 0 ? "↑ " + Ui.CUR + " " + Ui.money(bal) + Str.t("ui.receivable.2")
                    : (bal < 0 ? "↓ " + Ui.CUR + " " + Ui.money(-bal) + Str.t("ui.payable.2") : Str.t("ui.account.settled"));
                // A positive balance, receivable, is red, a negative one, payable, is green and
                // zero is grey, matching the arrow text above.
                int balColor = bal > 0 ? Ui.RED : (bal < 0 ? Ui.GREEN : Ui.GREY);
                LinearLayout mr = Ui.col(a);
                mr.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
                mr.addView(Ui.text(a, c.s("name"), 16, Ui.INK, true));
                if (c.s("phone").isEmpty()) {
                    mr.addView(Ui.text(a, balText, 13, balColor, false));
                } else {
                    LinearLayout subRow = Ui.row(a);
                    // The phone is wrapped in a left-to-right view so its digits keep their order
                    // in right-to-left layouts.
                    subRow.addView(Ui.ltr(Ui.text(a, c.s("phone") + "  •  ", 13, balColor, false)));
                    subRow.addView(Ui.text(a, balText, 13, balColor, false));
                    mr.addView(subRow);
                }
                mr.setOnClickListener(v -> {
                    customerId[0] = c.id;
                    if (dlgRef[0] != null) dlgRef[0].dismiss();
                    after.run();
                });
                box.addView(mr);
            }
            if (n == 0) box.addView(Ui.small(a, Str.t("ui.no.customer.found.with.this.2")));
        }};
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(android.text.Editable e) { fill.run(); }
        });
        // The list is filled before the dialog exists; rows can only be tapped after show(), by
        // which time dlgRef is set.
        fill.run();
        dlgRef[0] = new AlertDialog.Builder(a).setTitle(Str.t("ui.select.customer")).setView(root)
            .setNegativeButton(Str.t("ui.cancel"), null).create();
        dlgRef[0].show();
    }

    // ---- Item-wise discount & free quantity ----

    /** Edit a cart line's discount % and free quantity in one dialog. */
    static void lineEditDialog(MainActivity a, Line l, Runnable after) {
        // Both fields are built in every case, but only those whose profile switch is on are added
        // to the form and read back on save.
        LinearLayout f = Ui.col(a);
        f.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        EditText discEt = Ui.input(a, "0", true);
        EditText freeEt = Ui.input(a, "0", true);
        if (Profile.itemWiseDiscount(a)) {
            f.addView(Ui.label(a, Str.t("v311.discount.pct")));
            discEt.setText(l.discountPct > 0 ? Ui.num(l.discountPct) : "");
            f.addView(discEt);
        }
        if (Profile.freeQtyEnabled(a)) {
            f.addView(Ui.label(a, Str.t("v311.free.qty") + " (" + l.unit + ")"));
            freeEt.setText(l.freeQty > 0 ? Ui.num(l.freeQty) : "");
            f.addView(freeEt);
        }
        new AlertDialog.Builder(a).setTitle(Str.t("v311.line.edit") + " — " + l.display)
            .setView(Ui.cappedScroll(a, f))
            .setPositiveButton(Str.t("ui.save.3"), (d, w) -> {
                if (Profile.itemWiseDiscount(a))
                    l.discountPct = Math.max(0, Math.min(100, Ui.parse(discEt.getText().toString(), 0)));
                if (Profile.freeQtyEnabled(a))
                    l.freeQty = Math.max(0, Ui.parse(freeEt.getText().toString(), 0));
                after.run();
            }).setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Held-bills list — resume restores a cart snapshot; delete drops it. */
    static void showHolds(MainActivity a) {
        // Newest holds are listed first; when there are none, a toast is shown and no dialog
        // opens.
        SkyDb db = a.db;
        List<SkyDb.Row> holds = db.query("SELECT * FROM posHolds ORDER BY id DESC");
        if (holds.isEmpty()) { Ui.toast(a, Str.t("v310.hold.none")); return; }
        String[] labels = new String[holds.size()];
        for (int i = 0; i < holds.size(); i++) {
            SkyDb.Row hr = holds.get(i);
            // Each label's amount is the sum of qty times rate minus the stored bill discount,
            // with no line discounts. For example, 2×100 plus 1×50 with discount "20" gives 230. A
            // bad snapshot leaves whatever had been summed before it failed.
            double amt = 0; int lines = 0;
            try {
                org.json.JSONObject snap = new org.json.JSONObject(hr.s("cartJson"));
                org.json.JSONArray ja = snap.optJSONArray("lines");
                if (ja != null) for (int k = 0; k < ja.length(); k++) {
                    org.json.JSONObject j = ja.getJSONObject(k); lines++;
                    amt += j.optDouble("qty") * j.optDouble("rate");
                }
                amt -= Ui.parse(snap.optString("disc", ""), 0);
            } catch (Exception ignored) {}
            labels[i] = (hr.s("partyName").isEmpty() ? "—" : hr.s("partyName"))
                + " • " + Str.t("v310.items.count") + lines + " • " + Ui.CUR + " " + Ui.money(amt)
                + " • " + hr.s("createdAt").replace("T", " ").substring(0, Math.min(16, hr.s("createdAt").length()));
        }
        new AlertDialog.Builder(a).setTitle(Str.t("v310.holds"))
            .setItems(labels, (d, which) -> {
                SkyDb.Row hr = holds.get(which);
                new AlertDialog.Builder(a).setTitle(labels[which])
                    .setItems(new String[]{Str.t("v310.hold.resume"), Str.t("v310.delete")}, (d2, w) -> {
                        if (w == 0) {
                            // Stage the cart for create() to pick up, then reload the screen;
                            // a later resume overwrites the staged one.
                            pendingResumeJson = hr.s("cartJson");
                            // Staging overwrites any earlier staged hold, so only the last one
                            // chosen is applied.
                            pendingResumeHoldId = hr.id;
                            a.refresh();
                        } else {
                            // The hold is deleted under the crash guard, then the screen reloads.
                            Ui.safe(a, () -> { db.delete("posHolds", hr.id); Ui.toast(a, Str.t("v310.hold.none")); a.refresh(); });
                        }
                    }).show();
            }).show();
    }

    /** Open a POS cash session with an opening float. */
    static void sessionOpenDialog(MainActivity a, Runnable after) {
        // The opening float is typed as money, converted to paisa and stored together with the
        // role key. after repaints the session card.
        final SkyDb db = a.db;
        LinearLayout f = Ui.col(a);
        f.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText openEt = Ui.input(a, Str.t("poss.opening"), true);
        f.addView(Ui.label(a, Str.t("poss.opening")));
        f.addView(openEt);
        new AlertDialog.Builder(a).setTitle(Str.t("poss.open")).setView(f)
            .setPositiveButton(Str.t("ui.ok"), (d, w) -> Ui.safe(a, () -> {
                PriceLists.openSession(db, Approvals.roleKey(a.role),
                    PriceLists.paisaOf(Ui.parse(openEt.getText().toString(), 0)));
                if (after != null) after.run();
            }))
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Close the session with a counted-cash entry — shows live variance. */
    static void sessionCloseDialog(MainActivity a, SkyDb.Row open, Runnable after) {
        final SkyDb db = a.db;
        // The expected amount is computed once, when the dialog opens, and the live variance
        // compares against that figure.
        final long expected = PriceLists.expectedPaisa(db, open);
        LinearLayout f = Ui.col(a);
        f.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        f.addView(Ui.text(a, Str.t("poss.expected") + ": " + Ui.CUR + " "
            + Ui.money(expected / 100.0), 16, Ui.INK, true));
        final EditText countedEt = Ui.input(a, Str.t("poss.counted"), true);
        f.addView(Ui.label(a, Str.t("poss.counted")));
        f.addView(countedEt);
        final TextView varTv = Ui.text(a, "", 15, Ui.RED, true);
        f.addView(varTv);
        countedEt.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(android.text.Editable e) {
                // Variance is counted minus expected, in paisa. For example, expected 150000 with
                // 1495.00 counted gives -500, shown as -5.00 in red.
                long v = PriceLists.paisaOf(Ui.parse(e.toString(), 0)) - expected;
                varTv.setText(Str.t("poss.variance") + ": " + Ui.CUR + " " + Ui.money(v / 100.0));
                varTv.setTextColor(v == 0 ? Ui.GREEN : Ui.RED);
            }
        });
        new AlertDialog.Builder(a).setTitle(Str.t("poss.close") + " — " + PriceLists.sessionLabel(open.id))
            .setView(f).setPositiveButton(Str.t("ui.ok"), (d, w) -> Ui.safe(a, () -> {
                String c = countedEt.getText().toString().trim();
                // An empty count only toasts and returns, so the session stays open.
                if (c.isEmpty()) { Ui.toast(a, Str.t("poss.counted.required")); return; }
                // The close is written, the session card is repainted and then the report for the
                // closed session opens.
                PriceLists.closeSession(db, open.id, Approvals.roleKey(a.role),
                    PriceLists.paisaOf(Ui.parse(c, 0)));
                if (after != null) after.run();
                sessionReportDialog(a, open.id);
            }))
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Past sessions with expected/variance — tap for the report. */
    static void sessionHistoryDialog(MainActivity a) {
        final SkyDb db = a.db;
        // An empty list only toasts. Otherwise each label shows the state and the expected amount,
        // and a variance only for closed sessions.
        List<SkyDb.Row> sess = PriceLists.sessions(db);
        if (sess.isEmpty()) { Ui.toast(a, Str.t("poss.none")); return; }
        String[] labels = new String[sess.size()];
        for (int i = 0; i < sess.size(); i++) {
            SkyDb.Row x = sess.get(i);
            labels[i] = PriceLists.sessionLabel(x.id)
                + " • " + Str.t("open".equals(x.s("status")) ? "poss.open.state" : "poss.closed")
                + " • " + Str.t("poss.expected") + ": " + Ui.CUR + " "
                + Ui.money(PriceLists.expectedPaisa(db, x) / 100.0)
                + ("closed".equals(x.s("status"))
                    ? " • " + Str.t("poss.variance") + ": " + Ui.CUR + " "
                        + Ui.money(PriceLists.variancePaisa(db, x) / 100.0) : "");
        }
        new AlertDialog.Builder(a).setTitle(Str.t("poss.history"))
            .setItems(labels, (d, w) -> sessionReportDialog(a, sess.get(w).id)).show();
    }

    /** Session report: opening, cash in, expected, counted, variance and sales count. */
    static void sessionReportDialog(MainActivity a, long sessionId) {
        final SkyDb db = a.db;
        // An unknown session id returns without showing anything.
        SkyDb.Row s = db.one("SELECT * FROM posSessions WHERE id=?", String.valueOf(sessionId));
        if (s == null) return;
        StringBuilder b = new StringBuilder();
        b.append(Str.t("poss.opening")).append(": ").append(Ui.CUR).append(" ")
            .append(Ui.money(s.l("openingPaisa") / 100.0)).append("\n");
        b.append(Str.t("poss.cash.in")).append(": ").append(Ui.CUR).append(" ")
            .append(Ui.money(PriceLists.sessionCashPaisa(db, sessionId) / 100.0)).append("\n");
        b.append(Str.t("poss.expected")).append(": ").append(Ui.CUR).append(" ")
            .append(Ui.money(PriceLists.expectedPaisa(db, s) / 100.0)).append("\n");
        // The counted amount and the variance appear only for a closed session; an open one shows
        // just the opening, cash-in and expected lines.
        boolean closed = "closed".equals(s.s("status"));
        if (closed) {
            b.append(Str.t("poss.counted")).append(": ").append(Ui.CUR).append(" ")
                .append(Ui.money(s.l("countedPaisa") / 100.0)).append("\n");
            b.append(Str.t("poss.variance")).append(": ").append(Ui.CUR).append(" ")
                .append(Ui.money(PriceLists.variancePaisa(db, s) / 100.0)).append("\n");
        }
        // The sales count is the number of bills returned for this session, with an extra line
        // when there are none.
        List<SkyDb.Row> bills = PriceLists.sessionBills(db, sessionId);
        b.append(Str.t("poss.sales")).append(": ").append(bills.size());
        if (bills.isEmpty()) b.append("\n").append(Str.t("poss.no.sales"));
        // Share offers both the document and the plain-text forms, while the neutral button prints
        // the same document as a PDF.
        new AlertDialog.Builder(a).setTitle(Str.t("poss.report") + " — " + PriceLists.sessionLabel(sessionId))
            .setMessage(b.toString())
            .setPositiveButton(Str.t("ui.share.2"),
                (dd, w) -> ShareUi.choose(a, () -> Docs.posSessionDoc(a, sessionId),
                    () -> DocRender.shareText(a, Str.t("poss.report"), Docs.posSessionText(a, sessionId))))
            .setNeutralButton(Str.t("ui.print.pdf"),
                (dd, w) -> DocRender.printPdf(a, Docs.posSessionDoc(a, sessionId)))
            .setNegativeButton(Str.t("ui.close"), null).show();
    }

    // One row of the optional split-tender panel: account, amount and its view.
    static class TenderRow {
        /**
         * A single-element array, so the account picker can write the chosen id into a field that
         * stays final.
         */
        final long[] acct = {0};
        EditText amtEt;
        LinearLayout view;
        Button pickerBtn;
    }

}
