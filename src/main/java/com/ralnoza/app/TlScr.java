/*
 * Drives the tile and stone module screen. All view state lives in static fields (tab choices,
 * calculator inputs, library filters, the open arithmetic panel) so it survives a.refresh(), which
 * rebuilds the whole page. Nearly every handler changes that state and then refreshes. create
 * shows the arithmetic panel when one is open; otherwise it builds the module card and tab pills
 * and hands the page to one builder per tab. Business rules come from TileCore and ItemLibrary;
 * this class gathers input, calls them, and writes product rows through a.db. Detail pages are
 * opened with a.push and left with a.back.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tile and stone hub: module card (on/off, shop type, shade alerts, empty lots) and the tabs
 * Lots, Calculator (area estimate + arithmetic calculator), Library (ready items, manufacturer
 * SKUs, my drafts), Product Profile and Settings.
 */
public class TlScr {

    /**
     * Selected hub tab: 0 Lots, 1 Calculator, 2 Library, 3 Profile, and any other value shows
     * Settings.
     */
    static int tab = 0;
    /**
     * Library sub-tab: 0 ready items, 1 manufacturer SKUs, any other value drafts.
     */
    static int libTab = 0;
    /**
     * One of MODES; changing it through the pills also clears calcResult.
     */
    static String calcMode = "simple";
    /**
     * Raw trimmed calculator text by field key, plus "unit" set to "m" or "ft"; values are parsed
     * only in runCalc and the multi-part button.
     */
    static final Map<String, String> calcVals = new HashMap<>();
    /**
     * Multi-mode sections, each a map of length and width that were both above 0 when added.
     */
    static final List<Map<String, Object>> calcParts = new ArrayList<>();
    /**
     * Empty means the typed tile size is used; otherwise the id of the chosen product.
     */
    static String calcProductId = "";
    /**
     * Null until Calculate is pressed; shown under the calculator while set.
     */
    static Map<String, Object> calcResult;
    /**
     * A non-empty libQuery replaces trade browsing; libTrade null means no trade is picked yet, so
     * the item list is empty.
     */
    static String libQuery = "", libTrade = null, skuQuery = "";
    /**
     * Manufacturer, brand and series drill-down; picking a higher level resets the levels below it
     * to null.
     */
    static String mfrId = null, mfrBrand = null, mfrSeries = null;
    /** The open arithmetic calculator and the activity showing it; Back closes it. */
    static ArithUi.Panel arith;
    static MainActivity arithAct;

    /**
     * Short alias for Str.t, used for every label key here.
     */
    static String S(String key) { return Str.t(key); }

    /** Back while the arithmetic calculator is on screen closes it; true when Back was used up. */
    public static boolean consumeCalcBack() {
        if (arith == null) return false;
        // Visibility is read before the fields are cleared. A panel that is off screen is dropped
        // as well, and false is returned so Back carries on normally.
        boolean shown = arith.box.isShown();
        MainActivity act = arithAct;
        arith = null; arithAct = null;
        if (!shown || act == null) return false;
        // The rebuild runs create with arith null, which returns to the tab view.
        act.refresh();
        return true;
    }

    public static View create(final MainActivity a) {
        a.setHelpKey("tiles");
        // While a panel is open, it replaces the whole hub, including the module card and tabs.
        if (arith != null) return arithView(a);
        final TileCore core = TlUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, S("tl.title")));

        // module card: on/off, shop type, shade alerts and empty lots
        Map<String, Object> st = core.settings();
        LinearLayout head = Ui.card(a);
        final CheckBox on = check(a, S("tl.enabled"), TlUi.tru(st.get("enabled")));
        // The switch saves at once through a one-entry draft and rebuilds the page.
        on.setOnCheckedChangeListener((b, v) -> { core.saveSettings(TileCore.draft("enabled", v)); a.refresh(); });
        head.addView(on);
        head.addView(Ui.small(a, S("tl.shopType") + ": " + S("tl.shop." + TlUi.str(st.get("shopType")))));
        int empty = 0;
        // The negated test counts lots whose qtyBase is zero, negative or NaN as empty.
        for (Map<String, Object> l : core.liveLots(null)) if (!(TlUi.dbl(l.get("qtyBase")) > 0)) empty++;
        // Computed once here and passed to the Lots tab, so alerts are fetched only once per
        // build.
        List<Map<String, Object>> alerts = core.shadeAlerts(TlUi.products(a));
        head.addView(Ui.small(a, S("tl.shadeAlerts") + ": " + alerts.size() + " • " + S("tl.emptyLots") + ": " + empty));
        p.addView(head);

        String[] names = {S("tl.tabLots"), S("tl.tabCalc"), S("tl.tabLibrary"), S("tl.tabProfile"), S("tl.tabSettings")};
        p.addView(pills(a, names, tab, i -> { tab = i; a.refresh(); }));
        // Any tab value above 3 falls through to Settings.
        if (tab == 0) lots(a, core, p, alerts);
        else if (tab == 1) calculator(a, core, p);
        else if (tab == 2) library(a, core, p);
        else if (tab == 3) profiles(a, core, p);
        else settings(a, core, p);
        return Ui.scroll(a, p);
    }

    // ── small builders ──────────────────────────────────────────────
    interface IntCb { void on(int i); }

    /**
     * Builds a row of pill buttons. The button whose index equals sel is drawn in the accent
     * colour with white text; a sel of -1 highlights none, which the library lists use when
     * nothing is chosen. The 999 corner radius makes the ends fully round. The callback gets the
     * tapped index.
     */
    static LinearLayout pills(final MainActivity a, String[] names, int sel, final IntCb cb) {
        LinearLayout row = Ui.row(a);
        for (int i = 0; i < names.length; i++) {
            final int ti = i;
            Button b = Ui.smallButton(a, names[i], Ui.BTN_BG);
            b.setBackground(MainActivity.roundedBg(sel == i ? Ui.ACCENT : Ui.BTN_BG, sel == i ? Ui.ACCENT : Ui.BORDER, 999, a));
            b.setTextColor(sel == i ? Color.WHITE : Ui.INK);
            b.setLayoutParams(Ui.chipLp(a, i == 0));
            b.setOnClickListener(v -> cb.on(ti));
            row.addView(b);
        }
        return row;
    }

    static CheckBox check(MainActivity a, String label, boolean checked) {
        CheckBox c = new CheckBox(a);
        c.setText(label);
        c.setTextColor(Ui.INK);
        c.setChecked(checked);
        return c;
    }

    /**
     * Adds a label and then an input to box; a null value leaves the input empty. The input is
     * returned so the caller can read it when Save is pressed.
     */
    static EditText field(MainActivity a, LinearLayout box, String label, String value, boolean numeric) {
        box.addView(Ui.label(a, label));
        EditText e = Ui.input(a, label, numeric);
        if (value != null) e.setText(value);
        box.addView(e);
        return e;
    }

    /** An input whose text is kept in calcVals, so it survives a refresh. */
    static EditText calcField(MainActivity a, LinearLayout box, String label, final String key) {
        // The listener is attached after the pre-fill, so restoring text from calcVals does not
        // write it back.
        EditText e = field(a, box, label, calcVals.get(key), true);
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Every edit is stored trimmed, so the inputs need no save step and runCalc reads
            // whatever was typed last.
            public void afterTextChanged(Editable s) { calcVals.put(key, s.toString().trim()); }
        });
        return e;
    }

    static Button button(MainActivity a, String label, int bg, View.OnClickListener l) {
        Button b = Ui.smallButton(a, label, bg);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Looks the id up in TlUi.products first. If it is not listed, the products row supplies only
     * the name (empty when there is no row), with stock 0, and TileCore still attaches the spec.
     */
    static Map<String, Object> productWithSpec(MainActivity a, String id) {
        for (Map<String, Object> p : TlUi.products(a)) {
            if (id.equals(TlUi.str(p.get("id")))) return TlUi.core(a).productWithSpec(p);
        }
        SkyDb.Row r = a.db.one("SELECT * FROM products WHERE id=?", id);
        return TlUi.core(a).productWithSpec(TileCore.draft("id", id, "name", r == null ? "" : r.s("name"), "stock", 0.0));
    }

    // ── Lots ────────────────────────────────────────────────────────
    static void lots(final MainActivity a, TileCore core, LinearLayout p, List<Map<String, Object>> alerts) {
        for (Map<String, Object> al : alerts) {
            // An alert of type multi-shade lists its shades; any other type is shown as a
            // shortfall.
            String t = "multi-shade".equals(TlUi.str(al.get("type")))
                    ? S("tl.alertMultiShade") + ": " + MmCore.listOf(al.get("shades"))
                    : S("tl.alertShortfall");
            p.addView(Ui.kvRow(a, TlUi.str(al.get("name")), t, Ui.AMBER, false));
        }
        List<Map<String, Object>> prods = TlUi.products(a);
        if (prods.isEmpty()) p.addView(Ui.small(a, S("tl.noProducts")));
        for (final Map<String, Object> pr : prods) {
            final String id = TlUi.str(pr.get("id"));
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, TlUi.str(pr.get("name")), 16, Ui.INK, true));
            // The result carries total and byLot, a list of maps with shade, batch and qtyBase.
            Map<String, Object> bal = core.lotBalances(id);
            // lot quantities are in the item's own stock unit, as bills deduct them
            final String unit = unitOf(a, id);
            double total = TlUi.dbl(bal.get("total"));
            String stock = TlUi.fmtQty(total) + " " + unit;
            // Only for items counted in pcs (any letter case): threeQty adds a breakdown text of
            // the total.
            if ("pcs".equalsIgnoreCase(unit)) stock += " = " + TlUi.str(core.threeQty(core.productWithSpec(pr), total).get("text"));
            c.addView(Ui.small(a, S("tl.lotStock") + ": " + stock));
            for (Object o : (List<?>) bal.get("byLot")) {
                Map<String, Object> l = TlUi.map(o);
                String shade = TlUi.str(l.get("shade"));
                // A lot with no shade shows "-".
                c.addView(Ui.small(a, S("tl.shade") + " " + (shade.isEmpty() ? "-" : shade) + " • "
                        + TlUi.str(l.get("batch")) + " • " + TlUi.fmtQty(TlUi.dbl(l.get("qtyBase"))) + " " + unit));
            }
            // The unit is captured now, so the quantity label on the receive page matches the
            // item's stock unit.
            c.addView(button(a, "+ " + S("tl.receiveLot"), Ui.BLUE, v -> a.push(act -> receiveLot(act, id, TlUi.str(pr.get("name")), unit))));
            p.addView(c);
        }
    }

    static String unitOf(MainActivity a, String productId) {
        SkyDb.Row r = a.db.one("SELECT unit FROM products WHERE id=?", productId);
        // A missing row or an empty unit both give "pcs", so such items also get the pieces
        // breakdown.
        return r == null || r.s("unit").isEmpty() ? "pcs" : r.s("unit");
    }

    static View receiveLot(final MainActivity a, final String productId, String name, String unit) {
        a.setHelpKey("tiles");
        LinearLayout box = Ui.page(a);
        box.addView(Ui.pageTitle(a, S("tl.receiveLot")));
        box.addView(Ui.text(a, name, 16, Ui.INK, true));
        final EditText shade = field(a, box, S("tl.shade"), "", false);
        final EditText batch = field(a, box, S("tl.batch"), "", false);
        final EditText qty = field(a, box, S("tl.lotQty") + " (" + unit + ")", "", true);
        box.addView(button(a, S("ui.save.5"), Ui.GREEN, v -> Ui.safe(a, () -> {
            // Shade and batch may be empty, and quantity text that does not parse falls back to 0.
            // Checking is left to TileCore.receiveLot; okOrToast reports a failed Result and stops
            // before the toast and back.
            TileCore.Result r = TlUi.core(a).receiveLot(TileCore.draft("productId", productId,
                    "shade", shade.getText().toString().trim(), "batch", batch.getText().toString().trim(),
                    "qtyBase", Ui.parse(qty.getText().toString(), 0), "receivedDateISO", SkyDb.nowIso()));
            if (!TlUi.okOrToast(a, r)) return;
            Ui.toast(a, S("tl.saved"));
            a.back();
        })));
        return Ui.scroll(a, box);
    }

    // ── Calculator ──────────────────────────────────────────────────
    static final String[] MODES = {"simple", "room", "wall", "kitchen", "washroom", "multi"};

    static void calculator(final MainActivity a, TileCore core, LinearLayout p) {
        // Setting arith and refreshing makes create return arithView on the rebuild.
        p.addView(button(a, S("tl.calcArith"), Ui.BLUE, v -> { arith = new ArithUi.Panel(a, true); arithAct = a; a.refresh(); }));
        String[] labels = new String[MODES.length];
        int sel = 0;
        // If calcMode matches none of MODES, the first pill (simple) is highlighted.
        for (int i = 0; i < MODES.length; i++) { labels[i] = S("tl.mode." + MODES[i]); if (MODES[i].equals(calcMode)) sel = i; }
        // Changing mode drops the old result but keeps calcVals, so a length typed in room mode
        // stays when the user switches to wall.
        p.addView(pills(a, labels, sel, i -> { calcMode = MODES[i]; calcResult = null; a.refresh(); }));
        // Anything but "m", including no choice at all, means feet.
        final boolean metres = "m".equals(calcVals.get("unit"));
        p.addView(pills(a, new String[]{S("tl.unitFt"), S("tl.unitM")}, metres ? 1 : 0,
                i -> { calcVals.put("unit", i == 1 ? "m" : "ft"); a.refresh(); }));

        LinearLayout in = Ui.card(a);
        // Kitchen asks for counter length, counter depth and splash height. Wall asks for length
        // and height, room and washroom for length, width and height, and simple and multi for
        // length and width.
        if ("kitchen".equals(calcMode)) {
            calcField(a, in, S("tl.counterLength"), "length");
            calcField(a, in, S("tl.counterDepth"), "counterDepth");
            calcField(a, in, S("tl.splashHeight"), "splashHeight");
        } else {
            calcField(a, in, S("tl.length"), "length");
            if (!"wall".equals(calcMode)) calcField(a, in, S("tl.width"), "width");
            if ("wall".equals(calcMode) || "washroom".equals(calcMode) || "room".equals(calcMode)) calcField(a, in, S("tl.height"), "height");
        }
        if ("multi".equals(calcMode)) {
            for (int i = 0; i < calcParts.size(); i++) {
                in.addView(Ui.small(a, S("tl.part") + " " + (i + 1) + ": " + TlUi.str(calcParts.get(i).get("length"))
                        + " × " + TlUi.str(calcParts.get(i).get("width"))));
            }
            // Reads the current length and width and adds a part only when both are above 0. Both
            // fields are then cleared even if the pair was rejected, so the next part starts
            // blank.
            in.addView(button(a, "+ " + S("tl.addPart"), Ui.BLUE, v -> {
                double l = Ui.parse(calcVals.get("length"), 0), w = Ui.parse(calcVals.get("width"), 0);
                if (l > 0 && w > 0) calcParts.add(TileCore.draft("length", l, "width", w));
                calcVals.remove("length"); calcVals.remove("width");
                a.refresh();
            }));
        }
        // A blank wastage field makes runCalc use the module's defaultWastagePct.
        calcField(a, in, S("tl.wastagePct"), "wastage");
        p.addView(in);

        // tile: a product with a size on its profile, or a size typed here
        LinearLayout tileCard = Ui.card(a);
        tileCard.addView(Ui.label(a, S("tl.tileSize")));
        List<Map<String, Object>> withSpec = new ArrayList<>();
        // Only products whose spec gives a tile through tileFromProduct are offered as sizes.
        for (Map<String, Object> pr : TlUi.products(a)) {
            if (TileCore.tileFromProduct(core.productWithSpec(pr)) != null) withSpec.add(pr);
        }
        if (!withSpec.isEmpty()) {
            // Slot 0 is the typed-size choice and product i sits at slot i+1, so the callback
            // subtracts 1 to map a tap back into ws.
            String[] pn = new String[withSpec.size() + 1];
            int ps = 0;
            pn[0] = S("tl.typedSize");
            for (int i = 0; i < withSpec.size(); i++) {
                pn[i + 1] = TlUi.str(withSpec.get(i).get("name"));
                if (calcProductId.equals(TlUi.str(withSpec.get(i).get("id")))) ps = i + 1;
            }
            final List<Map<String, Object>> ws = withSpec;
            tileCard.addView(pills(a, pn, ps, i -> { calcProductId = i == 0 ? "" : TlUi.str(ws.get(i - 1).get("id")); a.refresh(); }));
        }
        // The typed tile fields appear only when no product is chosen.
        if (calcProductId.isEmpty()) {
            calcField(a, tileCard, S("tl.tileLcm"), "tileL");
            calcField(a, tileCard, S("tl.tileWcm"), "tileW");
            calcField(a, tileCard, S("tl.ppc"), "ppc");
        }
        p.addView(tileCard);

        // The result is stored in the static field and shown by the rebuild that follows.
        p.addView(button(a, S("tl.calculate"), Ui.GREEN, v -> Ui.safe(a, () -> { calcResult = runCalc(a); a.refresh(); })));
        if (calcResult != null) p.addView(resultCard(a, calcResult));
    }

    /**
     * Assembles the input map for TileCore.calc from calcVals, calcParts, the wastage setting and
     * the chosen tile.
     */
    static Map<String, Object> runCalc(MainActivity a) {
        TileCore core = TlUi.core(a);
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("mode", calcMode);
        in.put("unit", "m".equals(calcVals.get("unit")) ? "m" : "ft");
        String[] keys = {"length", "width", "height", "counterDepth", "splashHeight"};
        for (String k : keys) {
            String v = calcVals.get(k);
            // Blank fields are left out of the map rather than sent as 0; text that does not parse
            // becomes 0.
            if (v != null && !v.isEmpty()) in.put(k, Ui.parse(v, 0));
        }
        // In room mode, a non-empty height also switches on wall tiling.
        if ("room".equals(calcMode) && in.get("height") != null) in.put("wallTileEnabled", true);
        // A shallow copy of calcParts is passed, not the static list itself.
        if ("multi".equals(calcMode)) in.put("addedSections", new ArrayList<Object>(calcParts));
        String w = calcVals.get("wastage");
        // A typed "8" gives 8.0 and a blank field gives the module default; the same percentage is
        // used for floor and wall.
        Object pct = (w == null || w.isEmpty()) ? core.settings().get("defaultWastagePct") : (Object) Ui.parse(w, 0);
        in.put("wastageFloorPct", pct);
        in.put("wastageWallPct", pct);
        // Typed sizes are in cm and blank typed fields parse to 0. When neither path yields a
        // tile, floorTile is left out.
        Map<String, Object> tile = calcProductId.isEmpty()
                ? TileCore.tileFromSize(Ui.parse(calcVals.get("tileL"), 0), Ui.parse(calcVals.get("tileW"), 0), "cm", Ui.parse(calcVals.get("ppc"), 0))
                : TileCore.tileFromProduct(productWithSpec(a, calcProductId));
        if (tile != null) in.put("floorTile", tile);
        return TileCore.calc(in);
    }

    static LinearLayout resultCard(MainActivity a, Map<String, Object> r) {
        LinearLayout c = Ui.card(a);
        // For an invalid result, each error becomes a line: hyphens in its code turn into dots to
        // form the key, so code a-b reads key tl.calcErr.a.b, and the field name follows in
        // brackets.
        if (!Boolean.TRUE.equals(r.get("valid"))) {
            for (Object e : (List<?>) r.get("errors")) {
                Map<String, Object> m = TlUi.map(e);
                c.addView(Ui.text(a, S("tl.calcErr." + TlUi.str(m.get("code")).replace('-', '.')) + " (" + TlUi.str(m.get("field")) + ")", 14, Ui.RED, false));
            }
            return c;
        }
        for (Map.Entry<String, Object> e : TlUi.map(r.get("rows")).entrySet()) {
            Map<String, Object> row = TlUi.map(e.getValue());
            // Rows without areaReqSqft are skipped.
            if (row.get("areaReqSqft") == null) continue;
            // A packing-missing notice wins over cartons, and with neither, the quantity part is
            // left blank.
            String qty = Boolean.TRUE.equals(row.get("packingMissing")) ? S("tl.calcPackingMissing")
                    : row.get("cartons") != null ? TlUi.fmtQty(TlUi.dbl(row.get("cartons"))) + " " + S("tl.cartons")
                    : "";
            String pcs = row.get("pcs") == null ? "" : TlUi.fmtQty(TlUi.dbl(row.get("pcs"))) + " pcs • ";
            c.addView(Ui.kvRow(a, rowLabel(e.getKey()),
                    TlUi.fmt2(TlUi.dbl(row.get("areaReqSqft"))) + " ft² • " + pcs + qty, Ui.INK, false));
        }
        c.addView(Ui.kvRow(a, S("tl.totalArea"), TlUi.fmt2(TlUi.dbl(r.get("totalReqSqft"))) + " ft² = "
                + TlUi.fmt2(TlUi.dbl(r.get("totalReqSqm"))) + " m²", Ui.GREEN, true));
        Map<String, Object> h = TlUi.map(r.get("helper"));
        c.addView(Ui.small(a, S("tl.bondBags") + ": " + TlUi.fmtQty(TlUi.dbl(h.get("bondBags")))
                + " • " + S("tl.groutPacks") + ": " + TlUi.fmtQty(TlUi.dbl(h.get("groutPacks")))
                + " • " + S("tl.spareCartons") + ": " + TlUi.fmtQty(TlUi.dbl(r.get("spareCartons")))));
        return c;
    }

    /** Row names of TileCore.calc: area, floor, wall, border, skirting, kitchen, or partN in multi mode. */
    static String rowLabel(String key) {
        // "part3" becomes the part label followed by 3; any other key, such as floor, reads the
        // key tl.row.floor.
        return key.matches("part\\d+") ? S("tl.part") + " " + key.substring(4) : S("tl.row." + key);
    }

    /** The dedicated arithmetic calculator: display and history above, key pad below. */
    static View arithView(MainActivity a) {
        LinearLayout col = Ui.col(a);
        col.setBackgroundColor(Ui.BG);
        col.addView(Ui.pageTitle(a, S("tl.calcArith")));
        // The panel's views outlive each rebuild because arith is static, and Android refuses to
        // add a view that still has a parent, so both views are detached from the previous page
        // first.
        for (View v : new View[]{arith.box, arith.pad}) {
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }
        // The display takes weight 1 to fill the free height, and the key pad keeps its own height
        // below it.
        col.addView(arith.box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        col.addView(arith.pad);
        // Records the activity now showing the panel, which consumeCalcBack refreshes.
        arithAct = a;
        return col;
    }

    // ── Library ─────────────────────────────────────────────────────
    static void library(final MainActivity a, final TileCore core, LinearLayout p) {
        p.addView(pills(a, new String[]{S("tl.libItems"), S("tl.libMakers"), S("tl.libDrafts")}, libTab, i -> { libTab = i; a.refresh(); }));
        final ItemLibrary lib = TlUi.library(a);
        if (libTab == 0) {
            final EditText q = Ui.input(a, S("tl.searchLibrary"), false);
            q.setText(libQuery);
            p.addView(q);
            p.addView(button(a, S("tl.search"), Ui.BLUE, v -> { libQuery = q.getText().toString().trim(); a.refresh(); }));
            List<Map<String, Object>> rows;
            // A query searches across all trades, with at most 20 results.
            if (!libQuery.isEmpty()) rows = lib.search(libQuery, 20);
            else {
                List<String> trades = lib.trades();
                // A libTrade that is not in the list gives -1, so no pill is highlighted.
                int sel = libTrade == null ? -1 : trades.indexOf(libTrade);
                final List<String> tr = trades;
                if (!trades.isEmpty()) p.addView(pills(a, trades.toArray(new String[0]), sel, i -> { libTrade = tr.get(i); a.refresh(); }));
                rows = libTrade == null ? new ArrayList<Map<String, Object>>() : lib.browse(libTrade, null);
            }
            // The no-match note appears only for a search; browsing with no trade picked shows an
            // empty list with no note.
            if (rows.isEmpty() && !libQuery.isEmpty()) p.addView(Ui.small(a, S("tl.noMatch")));
            for (final Map<String, Object> it : rows) {
                final String nm = TlUi.str(it.get(Str.isEn() ? "nameEn" : "nameUr"));
                LinearLayout c = Ui.card(a);
                c.addView(Ui.text(a, nm, 16, Ui.INK, true));
                c.addView(Ui.small(a, TlUi.str(it.get("trade")) + " • " + TlUi.str(it.get("category"))));
                // Adopting asks for confirmation, checks the product licence, inserts the library
                // product as active and saves its spec. An empty tileSpec is passed as null.
                c.addView(button(a, "+ " + S("tl.adopt"), Ui.GREEN, v -> Ui.confirm(a, S("tl.adopt"), nm, () -> {
                    if (!LicenseGuard.checkProduct(a)) return;
                    Map<String, Object> prod = ItemLibrary.adoptProduct(it);
                    long id = insertProduct(a, prod, true);
                    if (prod.get("tileSpec") != null || prod.get("sanitarySpec") != null) {
                        core.saveSpec(String.valueOf(id), TlUi.map(prod.get("tileSpec")).isEmpty() ? null : TlUi.map(prod.get("tileSpec")),
                                prod.get("sanitarySpec") == null ? null : TlUi.map(prod.get("sanitarySpec")));
                    }
                    Ui.toast(a, S("tl.adopted"));
                    a.refresh();
                })));
                p.addView(c);
            }
        } else if (libTab == 1) {
            List<Map<String, Object>> makers = lib.manufacturers();
            String[] mn = new String[makers.size()];
            int sel = -1;
            for (int i = 0; i < makers.size(); i++) {
                mn[i] = TlUi.str(makers.get(i).get("name"));
                if (TlUi.str(makers.get(i).get("id")).equals(mfrId)) sel = i;
            }
            final List<Map<String, Object>> mk = makers;
            // Picking a maker clears the brand and series, so the next lists start unselected.
            if (mn.length > 0) p.addView(pills(a, mn, sel, i -> { mfrId = TlUi.str(mk.get(i).get("id")); mfrBrand = null; mfrSeries = null; a.refresh(); }));
            if (mfrId != null) {
                final List<String> brands = lib.brands(mfrId);
                // A null or unknown brand gives index -1, so no brand pill is highlighted.
                p.addView(pills(a, brands.toArray(new String[0]), brands.indexOf(mfrBrand), i -> { mfrBrand = brands.get(i); mfrSeries = null; a.refresh(); }));
                if (mfrBrand != null) {
                    final List<String> series = lib.seriesList(mfrId, mfrBrand);
                    p.addView(pills(a, series.toArray(new String[0]), series.indexOf(mfrSeries), i -> { mfrSeries = series.get(i); a.refresh(); }));
                }
            }
            final EditText q = Ui.input(a, S("tl.searchCode"), false);
            q.setText(skuQuery);
            p.addView(q);
            p.addView(button(a, S("tl.search"), Ui.BLUE, v -> { skuQuery = q.getText().toString().trim(); a.refresh(); }));
            // With no maker and no code there are no results; otherwise up to 30 SKUs are
            // returned, filtered by whichever levels are set.
            List<Map<String, Object>> skus = (mfrId == null && skuQuery.isEmpty()) ? new ArrayList<Map<String, Object>>()
                    : lib.searchSkus(skuQuery, mfrId, mfrBrand, mfrSeries, 30);
            // This set only decides which cards show the already-added note; the adopt handler
            // reads the set again so adoptSku sees ids added since the page was built.
            final java.util.Set<String> adopted = TlUi.adoptedSkuIds(a);
            for (final Map<String, Object> sku : skus) {
                LinearLayout c = Ui.card(a);
                String code = ItemLibrary.displayCode(sku);
                c.addView(Ui.text(a, TlUi.str(sku.get("brand")) + " " + TlUi.str(sku.get("series")) + (code.isEmpty() ? "" : " • " + code), 16, Ui.INK, true));
                c.addView(Ui.small(a, TlUi.str(sku.get("sizeLabel")) + " • " + TlUi.str(sku.get("finish")) + " • " + TlUi.str(sku.get("tileType"))));
                if (adopted.contains(TlUi.str(sku.get("id")))) c.addView(Ui.small(a, S("tl.alreadyAdded")));
                else c.addView(button(a, "+ " + S("tl.adopt"), Ui.GREEN, v -> Ui.safe(a, () -> {
                    if (!LicenseGuard.checkProduct(a)) return;
                    Map<String, Object> res = ItemLibrary.adoptSku(sku, TlUi.adoptedSkuIds(a));
                    if (!Boolean.TRUE.equals(res.get("ok"))) { TlUi.errToast(a, TileCore.Result.err(TlUi.str(res.get("error")))); return; }
                    Map<String, Object> prod = TlUi.map(res.get("product"));
                    // A SKU is inserted as an inactive product, and saveDraftSpec records its tile
                    // spec together with the SKU and manufacturer ids.
                    long id = insertProduct(a, prod, false);
                    core.saveDraftSpec(String.valueOf(id), TlUi.map(prod.get("tileSpec")), TlUi.str(sku.get("id")), TlUi.str(sku.get("manufacturerId")));
                    Ui.toast(a, S("tl.draftAdded"));
                    a.refresh();
                })));
                p.addView(c);
            }
        } else {
            List<Map<String, Object>> drafts = TlUi.draftProducts(a);
            if (drafts.isEmpty()) p.addView(Ui.small(a, S("tl.noDrafts")));
            for (final Map<String, Object> d : drafts) {
                LinearLayout c = Ui.card(a);
                c.addView(Ui.text(a, TlUi.str(d.get("name")), 16, Ui.INK, true));
                c.addView(button(a, S("tl.activate"), Ui.GREEN, v -> a.push(act -> activateDraft(act, d))));
                p.addView(c);
            }
        }
    }

    /**
     * Writes the name into both name and nameUr, gives sortOrder 99 and returns the id from the
     * insert. The active flag decides whether the product starts active or as a draft.
     */
    static long insertProduct(MainActivity a, Map<String, Object> prod, boolean active) {
        ContentValues v = new ContentValues();
        String nm = TlUi.str(prod.get("name"));
        v.put("name", nm); v.put("nameUr", nm);
        v.put("category", TlUi.str(prod.get("category")));
        v.put("unit", TlUi.str(prod.get("unit")));
        v.put("unit2", TlUi.str(prod.get("unit2")));
        v.put("convRate", TlUi.dbl(prod.get("convRate")));
        v.put("code", TlUi.str(prod.get("code")));
        v.put("libraryId", TlUi.str(prod.get("libraryId")));
        v.put("sortOrder", 99); v.put("isActive", active ? 1 : 0); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("products", v);
    }

    /**
     * Collects prices, pieces per carton and opening stock for a draft product; blank inputs parse
     * to 0.
     */
    static View activateDraft(final MainActivity a, final Map<String, Object> d) {
        a.setHelpKey("tiles");
        LinearLayout box = Ui.page(a);
        box.addView(Ui.pageTitle(a, S("tl.activate")));
        box.addView(Ui.text(a, TlUi.str(d.get("name")), 16, Ui.INK, true));
        final EditText buy = field(a, box, S("tl.purchasePrice"), "", true);
        final EditText sale = field(a, box, S("tl.salePrice"), "", true);
        final EditText ppc = field(a, box, S("tl.ppc"), "", true);
        final EditText open = field(a, box, S("tl.openingStock"), "", true);
        box.addView(button(a, S("ui.save.5"), Ui.GREEN, v -> Ui.safe(a, () -> {
            if (!LicenseGuard.checkWrite(a)) return;
            double pc = Ui.parse(ppc.getText().toString(), 0);
            // Pieces per carton is passed as null unless it is above 0.
            Map<String, Object> res = ItemLibrary.activateDraft(d, Ui.parse(buy.getText().toString(), 0),
                    Ui.parse(sale.getText().toString(), 0), pc > 0 ? Double.valueOf(pc) : null, Ui.parse(open.getText().toString(), 0));
            // On success, the prices and opening stock written to the row are read back from d
            // after ItemLibrary.activateDraft, not taken from the inputs.
            if (!Boolean.TRUE.equals(res.get("ok"))) { TlUi.errToast(a, TileCore.Result.err(TlUi.str(res.get("error")))); return; }
            long id = Long.parseLong(TlUi.str(d.get("id")));
            ContentValues cv = new ContentValues();
            cv.put("purchasePricePkr", TlUi.dbl(d.get("purchasePrice")));
            cv.put("pricePkr", TlUi.dbl(d.get("salePrice")));
            cv.put("openingStock", TlUi.dbl(d.get("openingStock")));
            // Pieces per carton is stored as convRate only when above 0; otherwise the existing
            // convRate stays.
            if (pc > 0) cv.put("convRate", pc);
            cv.put("isActive", 1);
            a.db.update("products", cv, id);
            // The spec is activated after the product row is updated and marked active.
            TlUi.core(a).activateDraftSpec(String.valueOf(id), TlUi.map(d.get("tileSpec")));
            Ui.toast(a, S("tl.saved"));
            a.back();
        })));
        return Ui.scroll(a, box);
    }

    // ── Product profile ─────────────────────────────────────────────
    static void profiles(final MainActivity a, TileCore core, LinearLayout p) {
        List<Map<String, Object>> prods = TlUi.products(a);
        if (prods.isEmpty()) p.addView(Ui.small(a, S("tl.noProducts")));
        for (final Map<String, Object> pr : prods) {
            // A null preview means the product has no package profile yet.
            Map<String, Object> prev = TileCore.conversionPreview(core.productWithSpec(pr));
            final String id = TlUi.str(pr.get("id"));
            p.addView(Ui.menuRow(a, TlUi.str(pr.get("name")), prev == null ? S("tl.noProfile") : TlUi.str(prev.get("text")),
                    act -> profile(act, id)));
        }
    }

    static View profile(final MainActivity a, final String productId) {
        a.setHelpKey("tiles");
        final TileCore core = TlUi.core(a);
        final Map<String, Object> prod = productWithSpec(a, productId);
        Map<String, Object> ts = TlUi.map(prod.get("tileSpec"));
        LinearLayout box = Ui.page(a);
        box.addView(Ui.pageTitle(a, TlUi.str(prod.get("name"))));
        // When packageProfile flags a mismatch, diffPct is shown as a percentage warning.
        Map<String, Object> pk = TileCore.packageProfile(prod);
        Map<String, Object> prev = TileCore.conversionPreview(prod);
        box.addView(Ui.small(a, prev == null ? S("tl.noProfile") : TlUi.str(prev.get("text"))));
        if (Boolean.TRUE.equals(pk.get("mismatch"))) box.addView(Ui.text(a, S("tl.coverageMismatch") + " " + TlUi.fmt2(TlUi.dbl(pk.get("diffPct"))) + "%", 14, Ui.AMBER, false));
        final EditText l = field(a, box, S("tl.tileLcm"), TlUi.str(ts.get("sizeL")), true);
        final EditText w = field(a, box, S("tl.tileWcm"), TlUi.str(ts.get("sizeW")), true);
        final EditText ppc = field(a, box, S("tl.ppc"), ts.get("piecesPerCarton") == null ? "" : TlUi.fmtQty(TlUi.dbl(ts.get("piecesPerCarton"))), true);
        final EditText cov = field(a, box, S("tl.coverageSqm"), ts.get("coverageEnteredSqm") == null ? "" : TlUi.str(ts.get("coverageEnteredSqm")), true);
        box.addView(button(a, S("ui.save.5"), Ui.GREEN, v -> Ui.safe(a, () -> {
            // Blank size or piece fields are saved as 0, and the size unit is always cm.
            Map<String, Object> patch = TileCore.draft("sizeL", Ui.parse(l.getText().toString(), 0),
                    "sizeW", Ui.parse(w.getText().toString(), 0), "sizeUnit", "cm",
                    "piecesPerCarton", Ui.parse(ppc.getText().toString(), 0));
            String c = cov.getText().toString().trim();
            // Coverage goes into the patch only when entered, and its source is then recorded as
            // shopkeeper.
            if (!c.isEmpty()) { patch.put("coverageEnteredSqm", Ui.parse(c, 0)); patch.put("coverageSource", "shopkeeper"); }
            core.setPackageProfile(prod, patch, Approvals.roleDisplay(a.role));
            // saveSpec reads prod's tileSpec only after setPackageProfile has run, so it persists
            // whatever that call left in prod.
            core.saveSpec(productId, TlUi.map(prod.get("tileSpec")), null);
            Ui.toast(a, S("tl.saved"));
            a.refresh();
        })));
        // area → pieces and cartons for this product
        final EditText area = field(a, box, S("tl.areaSqft"), "", true);
        final LinearLayout out = Ui.col(a);
        // The answer is written into out without refreshing the page, so the typed area stays; out
        // is emptied first so repeated taps do not stack lines.
        box.addView(button(a, S("tl.calculate"), Ui.BLUE, v -> {
            out.removeAllViews();
            Map<String, Object> r = TileCore.cartonsForArea(prod, Ui.parse(area.getText().toString(), 0));
            // A null result from cartonsForArea is shown as missing packing.
            out.addView(Ui.text(a, r == null ? S("tl.calcPackingMissing")
                    : TlUi.fmtQty(TlUi.dbl(r.get("pcs"))) + " pcs = " + TlUi.fmtQty(TlUi.dbl(r.get("cartons"))) + " " + S("tl.cartons"), 16, Ui.INK, true));
        }));
        box.addView(out);
        return Ui.scroll(a, box);
    }

    // ── Settings ────────────────────────────────────────────────────
    static final String[] SHOP_TYPES = {"tile", "sanitary", "both"};

    static void settings(final MainActivity a, final TileCore core, LinearLayout p) {
        Map<String, Object> st = core.settings();
        LinearLayout c = Ui.card(a);
        c.addView(Ui.label(a, S("tl.shopType")));
        String[] labels = new String[SHOP_TYPES.length];
        int sel = 0;
        // An unknown or missing shopType highlights the first pill.
        for (int i = 0; i < SHOP_TYPES.length; i++) { labels[i] = S("tl.shop." + SHOP_TYPES[i]); if (SHOP_TYPES[i].equals(TlUi.str(st.get("shopType")))) sel = i; }
        // The shop type saves as soon as it is tapped, separately from the Save button below.
        c.addView(pills(a, labels, sel, i -> { core.saveSettings(TileCore.draft("shopType", SHOP_TYPES[i])); a.refresh(); }));
        final EditText waste = field(a, c, S("tl.wastagePct"), TlUi.fmt2(TlUi.dbl(st.get("defaultWastagePct"))), true);
        final CheckBox lot = check(a, S("tl.requireLot"), TlUi.tru(st.get("requireLotOnSale")));
        final CheckBox print = check(a, S("tl.printDetail"), TlUi.tru(st.get("printTileDetail")));
        c.addView(lot);
        c.addView(print);
        c.addView(button(a, S("ui.save.5"), Ui.GREEN, v -> Ui.safe(a, () -> {
            // Wastage that is blank or does not parse falls back to 10; it is saved together with
            // both checkboxes in one draft.
            core.saveSettings(TileCore.draft("defaultWastagePct", Ui.parse(waste.getText().toString(), 10),
                    "requireLotOnSale", lot.isChecked(), "printTileDetail", print.isChecked()));
            Ui.toast(a, S("tl.saved"));
            a.refresh();
        })));
        p.addView(c);
    }
}
