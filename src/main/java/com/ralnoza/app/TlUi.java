/*
 * Shared helpers for the tile screens: a TileCore bound to the activity's current SkyDb, toasts
 * for failed TileCore results, an item library loaded from a saved snapshot or a bundled asset,
 * and product lists shaped as maps. The core and the library are held in static fields, so they
 * outlive any single activity instance. The core is rebuilt whenever a.db is a different object.
 * The library is built once and then changed only through refreshLibrary or the test reset.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TlUi {
    private TlUi() {}

    private static TileCore core;
    private static SkyDb coreDb; // rebuilt when the activity's DB instance changes
    public static TileCore core(MainActivity a) {
        // The check compares object identity, so any new SkyDb instance gets a fresh TileCore, and
        // ensure() runs on it before it is returned.
        if (core == null || coreDb != a.db) {
            core = new TileCore(new TlDbStore(a.db));
            core.ensure();
            coreDb = a.db;
        }
        return core;
    }

    public static String S(String key) { return Str.t(key); }

    public static String str(Object o) { return MmCore.str(o); }
    public static double dbl(Object o) { return MmCore.dbl(o); }
    public static boolean tru(Object o) { return MmCore.truthy(o); }

    /** Shows a {@code TileCore.Result} error via its {@code tl.err.*} key; without such a key,
     *  the generic message followed by the raw error. */
    public static void errToast(MainActivity a, TileCore.Result r) {
        // An error of "not-found" looks up "tl.err.not.found"; a null result looks up
        // "tl.err.generic".
        String code = (r == null) ? "generic" : str(r.error).replace('-', '.');
        String key = "tl.err." + code;
        String s = Str.t(key);
        // A translation equal to its own key is treated as missing; the toast then shows the
        // generic text, ": " and the raw error.
        if (s.equals(key)) s = S("tl.err.generic") + ": " + (r == null ? "" : r.error);
        Ui.toast(a, s);
    }

    public static boolean okOrToast(MainActivity a, TileCore.Result r) {
        // A null result counts as a failure and shows the generic message.
        if (r != null && r.ok) return true;
        errToast(a, r);
        return false;
    }

    /* ---- item library (loaded once, then cached) ---- */

    private static ItemLibrary lib;
    public static ItemLibrary library(MainActivity a) {
        if (lib != null) return lib;
        String json = null;
        String saved = null;
        // Prefer the saved snapshot (SharedPreferences) over the built-in asset.
        try {
            // Any failure while reading preferences is ignored, and loading falls through to the
            // asset.
            saved = a.getSharedPreferences("item_library_snapshot", android.content.Context.MODE_PRIVATE).getString("snapshot", null);
        } catch (Exception ignored) {}
        if (saved != null && !saved.isEmpty()) {
            json = saved;
        } else {
            try {
                java.io.InputStream is = a.getAssets().open("item-library.json");
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
                json = bo.toString("UTF-8");
            } catch (Exception ignored) {}
        }
        // If both sources fail, json is still null when it reaches fromJson.
        lib = ItemLibrary.fromJson(json);
        return lib;
    }
    /** Refreshes the cached library from the given JSON and, on success, saves it as the snapshot. */
    public static Map<String, Object> refreshLibrary(MainActivity a, String json) {
        Map<String, Object> st = library(a).refreshFromJson(json);
        // The snapshot is saved only when the status map's ok value is Boolean.TRUE; commit writes
        // it synchronously.
        if (Boolean.TRUE.equals(st.get("ok"))) {
            try { a.getSharedPreferences("item_library_snapshot", android.content.Context.MODE_PRIVATE)
                    .edit().putString("snapshot", json).commit(); } catch (Exception ignored) {}
        }
        return st;
    }
    /** Test-only: drop the cached library so the next call reloads it. */
    static void resetLibraryCacheForTest() { lib = null; }

    /* ---- product lists shaped for the shared forms ---- */

    public static List<Map<String, Object>> products(MainActivity a) {
        List<Map<String, Object>> out = new ArrayList<>();
        // COALESCE counts a NULL isActive as active; stock is fetched with a separate productStock
        // call for each product.
        for (SkyDb.Row p : a.db.query("SELECT * FROM products WHERE COALESCE(isActive,1)=1 ORDER BY sortOrder, id")) {
            out.add(TileCore.draft("id", String.valueOf(p.id), "name", p.s("name"),
                "category", p.s("category"), "stock", a.db.productStock(p.id)));
        }
        return out;
    }

    /** Library ids of all products that carry one. */
    public static Set<String> adoptedSkuIds(MainActivity a) {
        Set<String> out = new HashSet<>();
        for (SkyDb.Row p : a.db.query(
            "SELECT libraryId FROM products WHERE libraryId IS NOT NULL AND libraryId<>''")) {
            out.add(p.s("libraryId"));
        }
        return out;
    }

    public static List<Map<String, Object>> draftProducts(MainActivity a) {
        List<Map<String, Object>> out = new ArrayList<>();
        TileCore t = core(a);
        Set<String> draftIds = new HashSet<>();
        for (Map<String, Object> d : t.draftSpecs()) draftIds.add(str(d.get("productId")));
        // With no draft specs, the products query is skipped altogether.
        if (draftIds.isEmpty()) return out;
        // This query has no isActive filter, so inactive products that have a draft spec are
        // included too, with stock fixed at 0.0.
        for (SkyDb.Row r : a.db.query("SELECT * FROM products ORDER BY id")) {
            if (!draftIds.contains(String.valueOf(r.id))) continue;
            Map<String, Object> p = TileCore.draft("id", String.valueOf(r.id), "name", r.s("name"),
                "category", r.s("category"), "libraryId", r.s("libraryId"), "stock", 0.0);
            Map<String, Object> s = t.specFor(String.valueOf(r.id));
            if (s != null) {
                p.put("librarySkuId", s.get("librarySkuId")); p.put("manufacturerId", s.get("manufacturerId"));
                // tileSpec is copied only when non-null, so the key stays absent otherwise.
                if (s.get("tileSpec") != null) p.put("tileSpec", s.get("tileSpec"));
            }
            out.add(p);
        }
        return out;
    }

    public static Map<String, Object> map(Object o) {
        // Any non-map input, null included, yields a new empty map; the cast to Map is unchecked.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    public static String fmtQty(double n) { return TileCore.fmtQty(n); }

    public static String fmt2(double n) {
        // String.valueOf prints the rounded double without padding zeros, so 2.5 prints as "2.5",
        // not "2.50".
        double v = TileCore.r2(n);
        return String.valueOf(v);
    }
}
