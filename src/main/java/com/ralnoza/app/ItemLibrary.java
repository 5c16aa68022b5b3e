/*
 * Holds one parsed library snapshot and answers queries over its sections: active items,
 * manufacturers, tile SKUs, sizes and catalogs. Searches pass each candidate through normalize and
 * a tiered scorer (score for items, skuScore for SKUs). They keep positive scores, sort them high
 * to low and cap the result at a limit. The static adopt methods turn a library item or SKU into a
 * new product map with blank prices and stock. adoptSku yields a draft that activateDraft later
 * fills in with prices, stock and carton data. Only refreshFromJson replaces the snapshot after
 * construction, and every query reads the current one.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bundled item dictionary: searching, browsing and adopting library items,
 * manufacturers and tile SKUs. Adoption only builds product maps; the
 * shopkeeper saves explicitly.
 */
public final class ItemLibrary {

    /**
     * snapshot() returns this map itself, and items() and section() return the snapshot's own
     * entry maps, so a caller that edits a result edits the library data held here.
     */
    private Map<String, Object> snap; // single snapshot of the library JSON

    private ItemLibrary(Map<String, Object> snap) { this.snap = snap; }

    /** Build from the bundled-asset JSON text. */
    public static ItemLibrary fromJson(String json) {
        // Null or empty text gives an empty snapshot, so each query returns an empty list. Any
        // exception from parsing non-empty text propagates, unlike in refreshFromJson.
        if (json == null || json.isEmpty()) return new ItemLibrary(new LinkedHashMap<String, Object>());
        return new ItemLibrary(MmJson.parseObj(json));
    }

    /** Length plus a 31-multiplier hash over the JSON of items. */
    public static String checksumOf(Map<String, Object> s) {
        Object items = s == null ? null : s.get("items");
        String str = MmJson.stringify(items == null ? new ArrayList<Object>() : items);
        long h = 0;
        // (h << 5) - h is h * 31, so this is h = h * 31 + char. Missing items stringify an empty
        // list, for example "[]": 91, then 91 * 31 + 93 = 2914, giving "len2-b62".
        for (int i = 0; i < str.length(); i++) h = (((h << 5) - h) + (int) str.charAt(i));
        // The mask keeps the low 32 bits, which match a 32-bit hash because long wraparound agrees
        // modulo 2^32. Any change to the text that stringify produces changes the checksum.
        return "len" + str.length() + "-" + Long.toHexString(h & 0xffffffffL);
    }

    public String checksum() { return checksumOf(snap); }

    public Map<String, Object> snapshot() { return snap; }

    /** Replaces the snapshot only when the JSON has a non-empty items list. */
    public Map<String, Object> refreshFromJson(String json) {
        // The result map carries ok plus either error, or libVersion and count.
        Map<String, Object> r = new LinkedHashMap<>();
        try {
            Map<String, Object> next = MmJson.parseObj(json == null ? "" : json);
            Object items = next.get("items");
            // A missing, non-list or empty items value is rejected before assignment, so the
            // previous snapshot stays in use.
            if (!(items instanceof List) || ((List<?>) items).isEmpty()) {
                r.put("ok", false); r.put("error", "bad-snapshot"); return r;
            }
            snap = next;
            r.put("ok", true); r.put("libVersion", next.get("libVersion"));
            // The count is stored as a double.
            r.put("count", (double) ((List<?>) items).size());
            return r;
        } catch (Exception e) {
            // Parse failures land here with the exception message as the error. The snapshot has
            // not been touched, because it is assigned only after validation.
            r.put("ok", false); r.put("error", String.valueOf(e.getMessage())); return r;
        }
    }

    /** Active items only (deprecated filtered at query time — id-stable). */
    public List<Map<String, Object>> items() {
        List<Map<String, Object>> out = new ArrayList<>();
        Object it = snap == null ? null : snap.get("items");
        if (it instanceof List) {
            for (Object o : (List<?>) it) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                // Deprecated entries stay in the snapshot and are only skipped here, so item ids
                // and list positions in the stored data do not shift when an item is deprecated.
                // Entries that are not maps are dropped.
                if (!"deprecated".equals(MmCore.str(m.get("status")))) out.add(m);
            }
        }
        return out;
    }

    /** Lowercases, folds Arabic/Urdu letter variants, strips harakat and collapses whitespace. */
    public static String normalize(String s) {
        String t = (s == null ? "" : s).toLowerCase();
        t = t.replace('\u0622', '\u0627').replace('\u0623', '\u0627').replace('\u0625', '\u0627'); // alef forms -> bare alif
        t = t.replace('\u064A', '\u06CC').replace('\u06D2', '\u06CC'); // yeh forms -> farsi yeh
        t = t.replace('\u0629', '\u06C1').replace('\u06BE', '\u06C1'); // teh marbuta/do-chashmi heh -> heh
        t = t.replace('\u0624', '\u0648').replace('\u0626', '\u06CC'); // hamza carriers -> base
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // This skips every code point from U+064B to U+065F, which covers the harakat range
            // named above.
            if (c >= 0x064B && c <= 0x065F) continue;   // harakat
            if (c == 0x0670) continue;                  // dagger alif
            b.append(c);
        }
        // Runs of any whitespace become one space and the ends are trimmed, so "  Cement   Bag "
        // becomes "cement bag".
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the first tier that matches. 100 is an exact match on nameUr, nameEn, category or an
     * alias. 80 is a prefix match. 60 is a substring of an alias, checked before the 50 given for
     * a substring of a name or category. 40 is a word prefix. -1 means no match. A blank query
     * returns -1, so a blank search finds nothing. For example, "cem" against nameEn "Cement"
     * scores 80.
     */
    static int score(Map<String, Object> item, String query) {
        String q = normalize(query);
        if (q.isEmpty()) return -1;
        List<String> nu = Arrays.asList(
                normalize(MmCore.str(item.get("nameUr"))),
                normalize(MmCore.str(item.get("nameEn"))),
                normalize(MmCore.str(item.get("category"))));
        List<String> alias = new ArrayList<>();
        for (Object a : MmCore.listOf(item.get("aliases"))) alias.add(normalize(MmCore.str(a)));
        for (String x : nu) if (x.equals(q)) return 100;
        for (String x : alias) if (x.equals(q)) return 100;
        for (String x : nu) if (x.startsWith(q)) return 80;
        for (String x : alias) if (x.startsWith(q)) return 80;
        for (String x : alias) if (x.contains(q)) return 60;
        for (String x : nu) if (x.contains(q)) return 50;
        // Category is left out of this word pass, even though the tiers above include it.
        String[] tokens = normalize(MmCore.str(item.get("nameUr")) + " "
                + MmCore.str(item.get("nameEn")) + " " + joinAliases(item)).split(" ");
        for (String tok : tokens) if (tok.startsWith(q)) return 40;
        return -1;
    }

    static String joinAliases(Map<String, Object> item) {
        StringBuilder b = new StringBuilder();
        // Aliases are joined with single spaces in list order, so they feed the word split in
        // score.
        for (Object a : MmCore.listOf(item.get("aliases"))) { if (b.length() > 0) b.append(' '); b.append(MmCore.str(a)); }
        return b.toString();
    }

    /** score desc (stable on ties), limit default 20. */
    public List<Map<String, Object>> search(String query, int limit) {
        // Zero or a negative limit means the default of 20.
        if (limit <= 0) limit = 20;
        final List<Map<String, Object>> hits = new ArrayList<>();
        // The item maps themselves are the keys. Two items with equal content share one entry,
        // which is harmless because the score depends only on content.
        final Map<Map<String, Object>, Integer> scores = new LinkedHashMap<>();
        for (Map<String, Object> it : items()) {
            int s = score(it, query);
            if (s > 0) { hits.add(it); scores.put(it, s); }
        }
        // Collections.sort is stable, so equal scores keep snapshot order.
        Collections.sort(hits, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> x, Map<String, Object> y) {
                // The subtraction cannot overflow, because scores here are between 40 and 100.
                return scores.get(y) - scores.get(x);
            }
        });
        // The capped result is copied out of the sublist, so the caller gets a list that does not
        // depend on hits.
        return hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    /** Returns {own, library}: matching own records plus library hits. */
    public Map<String, Object> searchWithOwn(List<Map<String, Object>> ownRecords, String query, int limit) {
        if (limit <= 0) limit = 20;
        // A blank query normalizes to "", and every string contains "". Own records then match
        // freely up to the limit, while the library list comes back empty because score rejects
        // blank queries.
        String q = normalize(query);
        List<Map<String, Object>> own = new ArrayList<>();
        if (ownRecords != null) {
            for (Map<String, Object> r : ownRecords) {
                // Null records and records with a deletedAt value are skipped.
                if (r == null || r.get("deletedAt") != null) continue;
                // Name and category are joined before matching, so a query can span both. Name
                // "Floor" with category "Tile" gives "floor tile", which matches "floor ti".
                String name = normalize(MmCore.str(r.get("name")) + " " + MmCore.str(r.get("category")));
                if (name.contains(q)) { own.add(r); if (own.size() >= limit) break; }
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("own", own);
        res.put("library", search(query, limit));
        return res;
    }

    public List<Map<String, Object>> browse(String trade, String category) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> it : items()) {
            // A null trade or category means that filter is not applied. Matching is exact and
            // case-sensitive, on raw values that are not normalized.
            if (trade != null && !trade.equals(MmCore.str(it.get("trade")))) continue;
            if (category != null && !category.equals(MmCore.str(it.get("category")))) continue;
            out.add(it);
        }
        return out;
    }

    public List<String> trades() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        // The set keeps distinct trades in first-seen order of the active items.
        for (Map<String, Object> it : items()) s.add(MmCore.str(it.get("trade")));
        return new ArrayList<>(s);
    }

    public List<String> categories(String trade) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        // A null trade lists categories across all active items.
        for (Map<String, Object> it : browse(trade, null)) s.add(MmCore.str(it.get("category")));
        return new ArrayList<>(s);
    }

    /** True if any nested key (lowercased) contains "price"/"ratepkr", or equals "cost". */
    public static boolean hasPriceField(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String k = String.valueOf(e.getKey()).toLowerCase();
                if (k.contains("price") || k.contains("ratepkr") || k.equals("cost")) return true;
                if (hasPriceField(e.getValue())) return true;
            }
        }
        if (value instanceof List) {
            for (Object x : (List<?>) value) if (hasPriceField(x)) return true;
        }
        return false;
    }

    /** Copy into a new product; price/quantity fields blank, stock blank; NO price carry. */
    public static Map<String, Object> adoptProduct(Map<String, Object> lib) {
        Map<String, Object> p = new LinkedHashMap<>();
        // A null input gives an empty map, not a product with blank fields.
        if (lib == null) return p;
        p.put("name", MmCore.str(lib.get("nameUr")));
        p.put("nameEn", MmCore.str(lib.get("nameEn")));
        p.put("category", MmCore.str(lib.get("category")));
        p.put("salePrice", ""); p.put("purchasePrice", ""); p.put("wholesalePrice", "");
        p.put("stock", "");
        // The unit defaults to "pcs" when baseUnit is blank. The conversion loop below may
        // overwrite it.
        p.put("unit", MmCore.str(lib.get("baseUnit")).isEmpty() ? "pcs" : MmCore.str(lib.get("baseUnit")));
        p.put("code", ""); p.put("barcode", ""); p.put("reorder", ""); p.put("desc", "");
        p.put("libraryId", MmCore.str(lib.get("id")));
        p.put("purchaseUnits", MmCore.listOf(lib.get("purchaseUnits")));
        p.put("saleUnits", MmCore.listOf(lib.get("saleUnits")));
        // A specs value that is not a map is treated as empty, which skips the tile and sanitary
        // branches.
        Map<String, Object> spec = lib.get("specs") instanceof Map ? (Map<String, Object>) lib.get("specs") : new LinkedHashMap<String, Object>();
        // The tile branch runs when a sizeL is present or the type is "tile". A blank type becomes
        // "ceramic", while "tile" is kept as it is.
        if (spec.get("sizeL") != null || "tile".equals(MmCore.str(spec.get("type")))) {
            Map<String, Object> ts = new LinkedHashMap<>();
            ts.put("type", MmCore.str(spec.get("type")).isEmpty() ? "ceramic" : MmCore.str(spec.get("type")));
            ts.put("sizeL", spec.get("sizeL") == null ? "" : spec.get("sizeL"));
            ts.put("sizeW", spec.get("sizeW") == null ? "" : spec.get("sizeW"));
            ts.put("sizeUnit", MmCore.str(spec.get("sizeUnit")).isEmpty() ? "cm" : MmCore.str(spec.get("sizeUnit")));
            ts.put("finish", MmCore.str(spec.get("finish")));
            ts.put("piecesPerCarton", null);   // unknown until the owner enters it
            ts.put("coverageEnteredSqm", null);
            ts.put("coverageSource", ""); ts.put("coverageVerifiedBy", ""); ts.put("coverageVerifiedAt", "");
            p.put("tileSpec", ts);
            // The tile mapping is applied only when a length size exists, not for a type-only tile
            // spec.
            if (spec.get("sizeL") != null) TileCore.applyTileMapping(p);
        }
        // Sanitary specs are kept as a copy made through MmJson.copy.
        if ("sanitary".equals(MmCore.str(spec.get("type")))) p.put("sanitarySpec", MmJson.copy(spec));
        // Pick the first conversion (in the library's array order) whose `to` is the library baseUnit.
        List<Object> conv = MmCore.listOf(lib.get("conversions"));
        for (Object co : conv) {
            if (!(co instanceof Map)) continue;
            Map<String, Object> c = (Map<String, Object>) co;
            String to = MmCore.str(c.get("to"));
            String from = MmCore.str(c.get("from"));
            double f = MmCore.dbl(c.get("factor"));
            // The match needs a positive factor, a non-blank from and a to equal to baseUnit,
            // ignoring case. For example, {from:"box", to:"pcs", factor:10} with baseUnit "PCS"
            // sets unit BOX, unit2 PCS and convRate 10.0.
            if (f > 0 && !from.isEmpty() && to.equalsIgnoreCase(MmCore.str(lib.get("baseUnit")))) {
                p.put("unit", from.toUpperCase(Locale.US));
                p.put("unit2", to.toUpperCase(Locale.US));
                p.put("convRate", f);
                break;
            }
        }
        // Provenance copies are attached only when conversions exist and the product map has no
        // "units" entry at this point.
        if (!conv.isEmpty() && p.get("units") == null) {
            // Each conversion is copied and tagged with library provenance.
            List<Object> prov = new ArrayList<>();
            for (Object co : conv) {
                if (!(co instanceof Map)) continue;
                Map<String, Object> c = MmJson.copy((Map<String, Object>) co);
                Map<String, Object> pr = new LinkedHashMap<>();
                pr.put("source", "library");
                // A missing libVersion is recorded as 1.0.
                pr.put("version", lib.get("libVersion") == null ? 1.0 : lib.get("libVersion"));
                c.put("provenance", pr);
                prov.add(c);
            }
            p.put("libraryConversions", prov);
        }
        return p;
    }

    // ============ manufacturer / SKU layer ============

    public List<Map<String, Object>> section(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object a = snap == null ? null : snap.get(key);
        // A missing or non-list section gives an empty list. Entries that are not maps are
        // dropped.
        if (a instanceof List) for (Object o : (List<?>) a) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    public List<Map<String, Object>> manufacturers() { return section("manufacturers"); }
    public List<Map<String, Object>> tileSkus() { return section("tileSkus"); }
    public List<Map<String, Object>> sizes() { return section("sizes"); }
    public List<Map<String, Object>> catalogs() { return section("catalogs"); }

    public Map<String, Object> manufacturerById(String id) {
        // Returns the first match, or null. A null id never matches, because equals(null) is
        // false.
        for (Map<String, Object> m : manufacturers()) if (MmCore.str(m.get("id")).equals(id)) return m;
        return null;
    }

    public Map<String, Object> skuById(String id) {
        for (Map<String, Object> s : tileSkus()) if (MmCore.str(s.get("id")).equals(id)) return s;
        return null;
    }

    /** Distinct brands, optionally scoped to a manufacturer. */
    public List<String> brands(String manufacturerId) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Map<String, Object> r : tileSkus()) {
            // A null manufacturerId lists brands across all SKUs. Blank brands are skipped.
            if (manufacturerId != null && !manufacturerId.equals(MmCore.str(r.get("manufacturerId")))) continue;
            String b = MmCore.str(r.get("brand"));
            if (!b.isEmpty()) s.add(b);
        }
        // A brand known only via the manufacturer's brands[] (no SKU imported yet).
        if (s.isEmpty() && manufacturerId != null) {
            Map<String, Object> mm = manufacturerById(manufacturerId);
            if (mm != null) for (Object b : MmCore.listOf(mm.get("brands"))) s.add(MmCore.str(b));
        }
        return new ArrayList<>(s);
    }

    /** Distinct series for a manufacturer + brand. */
    public List<String> seriesList(String manufacturerId, String brand) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Map<String, Object> r : tileSkus()) {
            // Each null argument widens the filter, and a non-null one must equal the SKU value
            // exactly.
            if (manufacturerId != null && !manufacturerId.equals(MmCore.str(r.get("manufacturerId")))) continue;
            if (brand != null && !brand.equals(MmCore.str(r.get("brand")))) continue;
            String se = MmCore.str(r.get("series"));
            if (!se.isEmpty()) s.add(se);
        }
        return new ArrayList<>(s);
    }

    /** SKUs of one series. */
    public List<Map<String, Object>> skusOf(String manufacturerId, String brand, String series) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : tileSkus()) {
            // The filters are applied in manufacturer, brand, series order, and each null filter
            // is ignored. Results keep snapshot order.
            if (manufacturerId != null && !manufacturerId.equals(MmCore.str(r.get("manufacturerId")))) continue;
            if (brand != null && !brand.equals(MmCore.str(r.get("brand")))) continue;
            if (series != null && !series.equals(MmCore.str(r.get("series")))) continue;
            out.add(r);
        }
        return out;
    }

    public static boolean hasRealCode(Map<String, Object> r) {
        String c = r == null ? "" : MmCore.str(r.get("articleCode")).trim();
        // The code is trimmed and compared case-insensitively, so "Not Stated (catalog)" counts as
        // no code.
        return !c.isEmpty() && !c.toLowerCase().startsWith("not stated");
    }

    /** Exact code shown to the shopkeeper, or blank when the source had none. */
    public static String displayCode(Map<String, Object> r) {
        return hasRealCode(r) ? MmCore.str(r.get("articleCode")).trim() : "";
    }

    /** Case-insensitive "not stated" placeholder check. */
    public static boolean isPlaceholder(Object v) {
        String s = MmCore.str(v).trim().toLowerCase();
        // Besides a leading "not stated", this also catches values such as "60x60 / not stated".
        return s.startsWith("not stated") || s.contains("/ not stated");
    }

    /** Search score for one SKU row: exact code > fragment > brand/series/size text;
     * placeholder articleCode values never match. */
    static int skuScore(Map<String, Object> r, String query) {
        // Code tiers come first: 100 exact, 90 prefix, 70 substring. Text tiers follow: 60 for a
        // field equal to the query, 50 for a substring, 40 for a word prefix. For example, code
        // "GT-6060" with query "gt-60" scores 90.
        String q = normalize(query);
        if (q.isEmpty()) return -1;
        if (hasRealCode(r)) {
            String c = normalize(MmCore.str(r.get("articleCode")));
            if (c.equals(q)) return 100;
            if (c.startsWith(q)) return 90;
            if (c.contains(q)) return 70;
        }
        // Placeholder size, finish and type values become blank here, so "not stated" text never
        // matches a query.
        String[] rest = {
                MmCore.str(r.get("brand")), MmCore.str(r.get("series")),
                MmCore.str(r.get("manufacturerName")), isPlaceholder(r.get("sizeLabel")) ? "" : MmCore.str(r.get("sizeLabel")),
                isPlaceholder(r.get("finish")) ? "" : MmCore.str(r.get("finish")),
                isPlaceholder(r.get("tileType")) ? "" : MmCore.str(r.get("tileType"))
        };
        for (String f : rest) if (normalize(f).equals(q)) return 60;
        for (String f : rest) {
            String n = normalize(f);
            if (!n.isEmpty() && n.contains(q)) return 50;
        }
        StringBuilder b = new StringBuilder();
        for (String f : rest) { if (b.length() > 0) b.append(' '); b.append(f); }
        String[] tokens = normalize(b.toString()).split(" ");
        for (String t : tokens) if (t.startsWith(q)) return 40;
        return -1;
    }

    /** SKU search WITHIN the manufacturer→brand→series filter; empty query returns
     * the series rows (capped); a typed query ranks by skuScore. */
    public List<Map<String, Object>> searchSkus(String query, int limit) {
        return searchSkus(query, null, null, null, limit);
    }

    public List<Map<String, Object>> searchSkus(String query, String manufacturerId, String brand, String series, int limit) {
        if (limit <= 0) limit = 30;
        List<Map<String, Object>> pool = skusOf(manufacturerId, brand, series);
        // A blank or null query returns the filtered SKUs in snapshot order, capped at the limit
        // (30 when zero or negative), without scoring.
        if (query == null || normalize(query).isEmpty()) return pool.size() > limit ? new ArrayList<>(pool.subList(0, limit)) : pool;
        final Map<Map<String, Object>, Integer> sc = new LinkedHashMap<>();
        final List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> r : pool) {
            int s = skuScore(r, query); // already cluster-scoped by skusOf
            if (s > 0) { hits.add(r); sc.put(r, s); }
        }
        Collections.sort(hits, new Comparator<Map<String, Object>>() {
            // The sort is stable, so SKUs with equal scores keep their snapshot order.
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) { return sc.get(b) - sc.get(a); }
        });
        return hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    /** SKU → DRAFT tile product with a suggested name from brand, series, size and code;
     * placeholder article codes are left blank and the barcode stays separate. */
    public static Map<String, Object> adoptSku(Map<String, Object> sku, Collection<String> adoptedIds) {
        Map<String, Object> res = new LinkedHashMap<>();
        if (sku == null) { res.put("ok", false); res.put("error", "bad-input"); return res; }
        final String id = MmCore.str(sku.get("id"));
        // A SKU whose id is already in adoptedIds is refused with "already-added". A null
        // collection skips the check.
        if (adoptedIds != null && adoptedIds.contains(id)) { res.put("ok", false); res.put("error", "already-added"); return res; }
        final String br = MmCore.str(sku.get("brand")), se = MmCore.str(sku.get("series")), sz = MmCore.str(sku.get("sizeLabel"));
        final String code = displayCode(sku);
        // Brand, series, size and code are joined, then spaces are collapsed, so blanks leave no
        // double spaces. "Star", "", "60x60", "M-12" gives "Star 60x60 M-12".
        String suggested = (br + " " + se + " " + sz + (code.isEmpty() ? "" : " " + code)).replaceAll("\\s+", " ").trim();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", suggested);
        p.put("nameEn", suggested);
        p.put("category", "tile");
        p.put("salePrice", ""); p.put("purchasePrice", ""); p.put("wholesalePrice", "");
        p.put("stock", ""); p.put("openingStock", "");
        p.put("unit", "pcs");
        p.put("code", code); p.put("barcode", ""); p.put("reorder", ""); p.put("desc", "");
        // Carton packs keep PCS/carton as a count conversion but no area;
        // coverage stays unset until the owner enters it.
        double packPcs = MmCore.dbl(sku.get("packQtyPcs"));
        // A positive pack count, such as 8, makes BOX the unit with 8.0 PCS per box. Otherwise the
        // unit stays "pcs" with no conversion.
        if (packPcs > 0) { p.put("unit", "BOX"); p.put("unit2", "PCS"); p.put("convRate", packPcs); }
        p.put("libraryId", id);
        p.put("librarySkuId", id);
        p.put("manufacturerId", MmCore.str(sku.get("manufacturerId")));
        p.put("draft", true);
        p.put("status", "DRAFT");
        // Drafts are marked inactive in three ways: the draft flag, DRAFT status and isActive 0.0.
        // activateDraft sets all three back.
        p.put("isActive", 0.0);
        double widthMm = MmCore.dbl(sku.get("widthMm"));
        double lengthMm = MmCore.dbl(sku.get("lengthMm"));
        Map<String, Object> ts = new LinkedHashMap<>();
        ts.put("type", "tile");
        ts.put("sizeMmW", sku.get("widthMm")); ts.put("sizeMmL", sku.get("lengthMm"));
        ts.put("sizeMm", sz);
        // Millimetres become centimetres, so 600 becomes 60.0. A missing or non-positive size is
        // stored as "".
        ts.put("sizeL", lengthMm > 0 ? lengthMm / 10.0 : ""); ts.put("sizeW", widthMm > 0 ? widthMm / 10.0 : "");
        ts.put("sizeUnit", "cm");
        ts.put("finish", MmCore.str(sku.get("finish")));
        ts.put("brand", br); ts.put("series", se);
        ts.put("articleCode", code);
        ts.put("confidence", MmCore.str(sku.get("confidence")));
        ts.put("sourceUrl", MmCore.str(sku.get("sourceUrl")));
        ts.put("manufacturerId", MmCore.str(sku.get("manufacturerId")));
        ts.put("librarySkuId", id);
        // Carton count and coverage start as null and are filled in later by activateDraft.
        ts.put("piecesPerCarton", null);
        ts.put("coverageEnteredSqm", null);
        ts.put("coverageSource", ""); ts.put("coverageVerifiedBy", ""); ts.put("coverageVerifiedAt", "");
        p.put("tileSpec", ts);
        res.put("ok", true);
        res.put("product", p);
        return res;
    }

    /** Activate a draft: purchase/sale prices (sale mandatory), opening stock,
     * and pieces per carton with shopkeeper-sourced coverage. */
    public static Map<String, Object> activateDraft(Map<String, Object> p, double purchase, double sale, Double piecesPerCarton, double openingStock) {
        Map<String, Object> res = new LinkedHashMap<>();
        if (p == null) { res.put("ok", false); res.put("error", "bad-input"); return res; }
        // Writing !(sale > 0) also rejects NaN. The purchase price and opening stock are not
        // checked.
        if (!(sale > 0)) { res.put("ok", false); res.put("error", "price-required"); return res; }
        // The draft map passed in is changed in place, and that same map is returned as product.
        p.put("purchasePrice", purchase);
        p.put("salePrice", sale);
        p.put("stock", openingStock);
        p.put("openingStock", openingStock);
        p.put("draft", false);
        p.put("status", "");
        p.put("isActive", 1.0);
        // A missing or non-map tileSpec is replaced with a new map, so activation works for
        // products without one.
        Map<String, Object> ts = p.get("tileSpec") instanceof Map ? (Map<String, Object>) p.get("tileSpec") : new LinkedHashMap<String, Object>();
        // piecesPerCarton may be null and is stored as given. coverageEnteredSqm is left
        // unchanged.
        ts.put("piecesPerCarton", piecesPerCarton);
        ts.put("coverageSource", "shopkeeper");
        p.put("tileSpec", ts);
        res.put("ok", true);
        res.put("product", p);
        return res;
    }
}
