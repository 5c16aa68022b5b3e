/*
 * Models tile and stone stock and quoting on top of a pluggable Store of record tables plus a
 * key-value area. Static helpers turn a product's tileSpec (piece size, pieces per carton, entered
 * coverage) into per-piece and per-carton areas, and those figures feed unit mapping, the
 * three-quantity display and the calculator tiles. Instance methods share three pieces of state:
 * the Store, a settings map that is loaded once and then reused by later reads and saves, and an
 * in-memory audit list that each write appends to. Lots are received, checked and deducted through
 * the lots table, and deductLot calls validateLotSale as its gate before it changes a quantity.
 * The nested CalcEngine validates a calculator input, dispatches on its mode to a surface
 * estimator, and adds totals and helper quantities, while calc wraps that result with defaults.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Tile & stone domain: package profiles and area conversions, lots,
   product specs, alerts, settings and the tile calculator. */
public final class TileCore {
  /* ── table names and area constants ───────────────────────────── */
  public static final String T_SPECS = "tl_product_specs";
  public static final String T_LOTS = "tl_lots";
  public static final String T_COUNTS = "tl_stock_counts";
  public static final String T_PRICELISTS = "tl_price_lists";
  public static final String T_CLOSINGS = "tl_cash_closings";

  /**
   * Exactly 0.3048 squared, the square metres in one square foot; SQFT_PER_SQM is its reciprocal
   * and converts every sqm figure shown in sqft.
   */
  public static final double SQM_PER_SQFT = 0.09290304;
  public static final double SQFT_PER_SQM = 10.763910416709722;

  /** Persistence used by TileCore: record tables plus a key-value store. */
  public interface Store {
    /**
     * liveLots, deductLot and the spec lookups apply their own deletedAt or productId filters, so
     * implementations may return every record of the table.
     */
    List<Map<String, Object>> all(String table);

    /**
     * Records are keyed by their "id". receiveLot, deductLot and the spec savers call this both to
     * insert and to overwrite, so an implementation must replace a record that has an existing id.
     */
    void put(String table, Map<String, Object> record);

    void remove(String table, String id);

    /**
     * Only the "settings" key is read and written here, and it holds the JSON of the settings map.
     */
    String getKv(String key);

    void putKv(String key, String value);
  }

  /**
   * Outcome of the lot operations. ok is true with the affected record, which can be null when no
   * lot was given, or false with a short error code such as "lot-not-found". extra carries side
   * data such as a warning, a message or the remaining quantity.
   */
  public static final class Result {
    public boolean ok;
    public Map<String, Object> record;
    /**
     * It is empty rather than null on success, so callers can read it without a null check.
     */
    public String error = "";
    public Map<String, Object> extra;

    static Result ok(Map<String, Object> record) {
      Result r = new Result();
      r.ok = true;
      r.record = record;
      return r;
    }

    static Result err(String code) {
      Result r = new Result();
      r.ok = false;
      r.error = code;
      return r;
    }
  }

  private final Store store;
  /**
   * Grows with every audited action for the life of this instance; nothing here persists or trims
   * it.
   */
  private final List<Map<String, Object>> auditLog = new ArrayList<>();
  /**
   * Filled on the first settings() call and returned by reference after that. A change written to
   * the store's "settings" key by anything other than saveSettings is not seen by this instance.
   */
  private Map<String, Object> settingsCache;

  public TileCore(Store store) {
    this.store = store;
  }

  /**
   * Returns the live list rather than a snapshot, so callers see later entries and can change the
   * list.
   */
  public List<Map<String, Object>> auditLog() {
    return auditLog;
  }

  /* ── small helpers ────────────────────────────────────────────── */
  public static String str(Object v) {
    // These thin wrappers give the whole class MmCore's handling of loosely typed map values.
    return MmCore.str(v);
  }

  public static double num(Object v) {
    return MmCore.dbl(v);
  }

  public static boolean tru(Object v) {
    return MmCore.truthy(v);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> mapOf(Object v) {
    // Any non-map value, null included, becomes a new empty map. Writes to that map do not reach
    // the source, which is why setPackageProfile creates and attaches a tileSpec itself.
    return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
  }

  public static Map<String, Object> draft(Object... kv) {
    return MmCore.draft(kv);
  }

  /**
   * Process-wide counter appended to the timestamp, so two ids made in the same millisecond still
   * differ.
   */
  private static int seq = 0;

  static String uid(String p) {
    seq++;
    // An id is the prefix, an underscore, then base-36 milliseconds directly followed by the
    // base-36 counter.
    return p + "_" + Long.toString(System.currentTimeMillis(), 36) + Integer.toString(seq, 36);
  }

  static String nowISO() {
    return MmCore.nowIso();
  }

  public static double q6(double n) {
    // Rounds to 6 decimals for stored quantities and areas. The 1e-12 nudge works the same way as
    // in r2 below.
    return Math.round((n + 1e-12) * 1e6) / 1e6;
  }

  public static double r2(double n) {
    // Rounds to 2 decimals for display and totals. 1.005 is held as 1.00499999…, so 1.005 × 100 on
    // its own rounds to 100; adding 1e-12 first gives 100.5000000001, and the result is 1.01.
    return Math.round((n + 1e-12) * 100.0) / 100.0;
  }

  /* ── settings ─────────────────────────────────────────────────── */
  public static Map<String, Object> defaultSettings() {
    // settings() fills in these defaults for any key missing from the stored JSON. Stored keys
    // replace them at the top level only, so a stored discountLimits replaces the whole nested
    // map.
    Map<String, Object> s = new LinkedHashMap<>();
    s.put("enabled", false);
    s.put("shopType", "both");
    s.put("defaultWastagePct", 10.0);
    s.put("cartonPolicyDefault", "both");
    s.put("printTileDetail", true);
    s.put("requireLotOnSale", false);
    s.put("landedCostBasis", "value");
    Map<String, Object> dl = new LinkedHashMap<>();
    dl.put("salesman", 0.0);
    dl.put("manager", 0.0);
    s.put("discountLimits", dl);
    return s;
  }

  /** Alias for settings(). */
  public Map<String, Object> ensure() {
    return settings();
  }

  public Map<String, Object> settings() {
    // Later calls return this same map object, so a caller that mutates it changes the cached
    // settings without saving them.
    if (settingsCache != null) return settingsCache;
    Map<String, Object> s = defaultSettings();
    String kv = store.getKv("settings");
    if (kv != null && !kv.isEmpty()) {
      // Stored values override the defaults key by key, and stored keys that have no default are
      // kept too.
      for (Map.Entry<String, Object> e : MmJson.parseObj(kv).entrySet()) s.put(e.getKey(), e.getValue());
    }
    settingsCache = s;
    return s;
  }

  public void saveSettings(Map<String, Object> patch) {
    Map<String, Object> cur = settings();
    // The patch is merged into the cached map itself, so settings() shows the new values at once.
    // A null patch simply saves the current settings again.
    if (patch != null) for (Map.Entry<String, Object> e : patch.entrySet()) cur.put(e.getKey(), e.getValue());
    store.putKv("settings", MmJson.stringify(cur));
    // The audit detail records only the patch, not the full settings after the merge.
    audit("tile.settings", MmJson.stringify(patch == null ? new LinkedHashMap<>() : patch));
  }

  void audit(String action, String detail) {
    Map<String, Object> a = new LinkedHashMap<>();
    // Entries go only to the in-memory auditLog. Each is tagged with module "tile", a fresh id and
    // a timestamp, and a null detail is stored as an empty string.
    a.put("id", uid("aud"));
    a.put("ts", nowISO());
    a.put("action", action);
    a.put("detail", detail == null ? "" : detail);
    a.put("module", "tile");
    auditLog.add(a);
  }

  /* ── area math ────────────────────────────────────────────────── */

  /** Piece size → metres. Unknown units are treated as cm;
   * ≤ 0 sizes yield 0 area downstream. */
  public static double sizeToMeters(double size, String unit) {
    // Zero or negative sizes return 0, so areaPerPiece sees the spec as having no usable size.
    // Example: 24 inch → 24 × 0.0254 = 0.6096 m, and 60 with an unrecognised unit is read as cm,
    // giving 0.6 m.
    if (size <= 0) return 0;
    if ("mm".equals(unit)) return size / 1000.0;
    if ("inch".equals(unit) || "in".equals(unit)) return size * 0.0254;
    if ("ft".equals(unit)) return size * 0.3048;
    if ("m".equals(unit)) return size;
    return size / 100.0; /* cm + unknown */
  }

  /** Spec-derived area per piece (sqm, 6dp) + sqft, or null when the
   * spec has no usable size. */
  public static Map<String, Object> areaPerPiece(Map<String, Object> tileSpec) {
    if (tileSpec == null) return null;
    double lm = sizeToMeters(num(tileSpec.get("sizeL")), str(tileSpec.get("sizeUnit")));
    double wm = sizeToMeters(num(tileSpec.get("sizeW")), str(tileSpec.get("sizeUnit")));
    // A missing or non-positive side yields null rather than a zero area, so callers can tell
    // "unknown" from "zero". Example: 600×600 mm gives 0.6 × 0.6 = 0.36 m², and q6(0.36 ×
    // 10.7639…) = 3.875008 ft².
    if (lm == 0 || wm == 0) return null;
    double sqm = q6(lm * wm);
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("sqm", sqm);
    r.put("sqft", q6(sqm * SQFT_PER_SQM));
    return r;
  }

  /** Full package profile: derived coverage, optional entered
   * coverage, mismatch flag (>2% difference), provenance block. */
  public static Map<String, Object> packageProfile(Map<String, Object> product) {
    // A null product, or one whose tileSpec is not a map, is profiled as an empty spec. Every
    // derived field then comes out null and mismatch is false.
    Map<String, Object> tileSpec = mapOf(product == null ? new LinkedHashMap<>() : product.get("tileSpec"));
    Map<String, Object> ap = areaPerPiece(tileSpec);
    double ppc = num(tileSpec.get("piecesPerCarton"));
    // Carton coverage needs both a piece area and a positive piecesPerCarton. Example: 0.36 m²
    // pieces at 4 per carton give 1.44 m², and q6(1.44 × 10.7639…) = 15.500031 ft².
    Double computedSqm = (ap != null && ppc > 0) ? q6(num(ap.get("sqm")) * ppc) : null;
    Double computedSqft = computedSqm != null ? q6(computedSqm * SQFT_PER_SQM) : null;
    Object enteredRaw = tileSpec.get("coverageEnteredSqm");
    // An absent or blank coverageEnteredSqm counts as not entered, so the mismatch check is
    // skipped instead of comparing against zero.
    Double entered = (enteredRaw == null || "".equals(str(enteredRaw))) ? null : num(enteredRaw);
    boolean mismatch = false;
    Double diffPct = null;
    // Example: computed 1.44 m² and entered 1.5 m² give |1.5 − 1.44| / 1.44 × 100 = 4.1666…, which
    // r2 makes 4.17. That is above 2, so mismatch is true. An entered 1.46 gives 1.39 and no
    // mismatch.
    if (computedSqm != null && entered != null && computedSqm > 0) {
      diffPct = r2(Math.abs(entered - computedSqm) / computedSqm * 100);
      mismatch = diffPct > 2;
    }
    Map<String, Object> prov = new LinkedHashMap<>();
    prov.put("source", str(tileSpec.get("coverageSource")));
    prov.put("verifiedBy", str(tileSpec.get("coverageVerifiedBy")));
    prov.put("verifiedAt", str(tileSpec.get("coverageVerifiedAt")));
    // An unset version reads as 1.0, here and in applyTileMapping.
    prov.put("version", tileSpec.get("coverageVersion") == null ? 1.0 : num(tileSpec.get("coverageVersion")));
    Map<String, Object> r = new LinkedHashMap<>();
    // A non-positive count is reported as null, which conversionPreview, threeQty and
    // cartonsForArea treat as "no carton data".
    r.put("piecesPerCarton", ppc > 0 ? ppc : null);
    r.put("areaPerPieceSqm", ap == null ? null : ap.get("sqm"));
    r.put("areaPerPieceSqft", ap == null ? null : ap.get("sqft"));
    r.put("computedCoverageSqm", computedSqm);
    r.put("computedCoverageSqft", computedSqft);
    r.put("enteredCoverageSqm", entered);
    r.put("mismatch", mismatch);
    r.put("diffPct", diffPct);
    r.put("provenance", prov);
    return r;
  }

  /** Product detail preview line: "1 carton = 8 pcs = 1.44 m² = 15.5 ft²". */
  public static Map<String, Object> conversionPreview(Map<String, Object> product) {
    Map<String, Object> p = packageProfile(product);
    // Returns null unless both the carton count and the carton coverage are known.
    if (p.get("piecesPerCarton") == null || p.get("computedCoverageSqm") == null) return null;
    Map<String, Object> r = new LinkedHashMap<>();
    // With the 600 mm, 4-per-carton profile this reads "1 carton = 4 pcs = 1.44 m² = 15.5 ft²",
    // because the areas pass through r2 while the count goes through fmtQty.
    r.put(
      "text",
      "1 carton = "
        + fmtQty(num(p.get("piecesPerCarton")))
        + " pcs = "
        + r2(num(p.get("computedCoverageSqm")))
        + " m² = "
        + r2(num(p.get("computedCoverageSqft")))
        + " ft²"
    );
    r.put("piecesPerCarton", p.get("piecesPerCarton"));
    r.put("sqm", p.get("computedCoverageSqm"));
    r.put("sqft", p.get("computedCoverageSqft"));
    return r;
  }

  static String fmtQty(double n) {
    // Whole numbers print without a decimal part, so 8.0 shows as "8" while 2.5 stays "2.5".
    return n == Math.floor(n) ? String.valueOf((long) n) : String.valueOf(n);
  }

  /** Verified package-profile edit — stamps provenance + version++. */
  public Map<String, Object> setPackageProfile(Map<String, Object> product, Map<String, Object> patch, String verifiedBy) {
    Map<String, Object> spec = mapOf(product.get("tileSpec"));
    // A product with no tileSpec gets a new map attached here, so the merged patch stays on the
    // product.
    if (product.get("tileSpec") == null) {
      spec = new LinkedHashMap<>();
      product.put("tileSpec", spec);
    }
    if (patch != null) for (Map.Entry<String, Object> e : patch.entrySet()) spec.put(e.getKey(), e.getValue());
    // Provenance is restamped only when the patch touches pieces per carton, entered coverage or
    // its source. Other keys, such as the size, change the spec without bumping the version.
    if (patch != null && (patch.containsKey("piecesPerCarton") || patch.containsKey("coverageEnteredSqm") || patch.containsKey("coverageSource"))) {
      // A null or empty verifiedBy keeps the previous verifier instead of blanking it.
      spec.put("coverageVerifiedBy", (verifiedBy == null || verifiedBy.isEmpty()) ? str(spec.get("coverageVerifiedBy")) : verifiedBy);
      spec.put("coverageVerifiedAt", nowISO());
      spec.put("coverageVersion", num(spec.get("coverageVersion")) + 1.0);
    }
    audit("tile.packageProfile", str(product.get("name")) + " ppc=" + str(spec.get("piecesPerCarton")));
    // Returns the recomputed profile rather than the spec, so callers see the new coverage and
    // mismatch straight away.
    return packageProfile(product);
  }

  /** Derived conversions staged on product.units. */
  public static Map<String, Object> applyTileMapping(Map<String, Object> product) {
    Map<String, Object> spec = mapOf(product.get("tileSpec"));
    Map<String, Object> ap = areaPerPiece(spec);
    // Builds a fresh units block that replaces product.units wholesale, dropping any units set
    // earlier. Pieces are always the base unit.
    Map<String, Object> units = new LinkedHashMap<>();
    units.put("baseId", "pcs");
    units.put("secondaryId", "");
    units.put("conv", null);
    units.put("purchaseUnitId", "");
    units.put("saleUnitId", "");
    units.put("displayUnitId", "");
    units.put("minStockUnitId", "");
    List<Object> crossRules = new ArrayList<>();
    // A positive piecesPerCarton makes carton both the secondary unit and the purchase unit, with
    // conv set to that count, for example 4.
    if (num(spec.get("piecesPerCarton")) > 0) {
      units.put("secondaryId", "carton");
      units.put("conv", num(spec.get("piecesPerCarton")));
      units.put("purchaseUnitId", "carton");
    }
    // The pcs→sqm and pcs→sqft cross rules are added only when the size yields an area. Both rules
    // share one provenance map, and its source is always "size".
    if (ap != null) {
      Map<String, Object> prov = new LinkedHashMap<>();
      prov.put("source", "size");
      prov.put("verifiedBy", str(spec.get("coverageVerifiedBy")));
      prov.put("verifiedAt", str(spec.get("coverageVerifiedAt")));
      prov.put("version", spec.get("coverageVersion") == null ? 1.0 : num(spec.get("coverageVersion")));
      Map<String, Object> r1 = new LinkedHashMap<>();
      r1.put("fromId", "pcs");
      r1.put("toId", "sqm");
      r1.put("factor", ap.get("sqm"));
      r1.put("provenance", prov);
      crossRules.add(r1);
      Map<String, Object> r2 = new LinkedHashMap<>();
      r2.put("fromId", "pcs");
      r2.put("toId", "sqft");
      r2.put("factor", ap.get("sqft"));
      r2.put("provenance", prov);
      crossRules.add(r2);
    }
    units.put("crossRules", crossRules);
    units.put("extra", new ArrayList<>());
    units.put("prices", new LinkedHashMap<>());
    product.put("units", units);
    return units;
  }

  /* ── pieces/quantity solver ───────────────────────────────────── */

  /** Pieces needed for an area, rounded up; cartons from pcs. */
  public static Map<String, Object> cartonsForArea(Map<String, Object> product, double areaSqft) {
    Map<String, Object> p = packageProfile(product);
    // Returns nothing unless the per-piece area, the carton size and a positive area are all
    // known; the negated comparison also rejects NaN.
    if (p.get("areaPerPieceSqft") == null || p.get("piecesPerCarton") == null || !(areaSqft > 0)) return null;
    // Example: 100 ft² with 3.875008 ft² pieces is 25.81, rounded up to 26 pcs; at 4 per carton
    // that is 6.5, rounded up to 7 cartons.
    double pcs = Math.ceil(areaSqft / num(p.get("areaPerPieceSqft")));
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("pcs", pcs);
    r.put("cartons", Math.ceil(pcs / num(p.get("piecesPerCarton"))));
    return r;
  }

  /* ── lots / batches ───────────────────────────────────────────── */
  public List<Map<String, Object>> liveLots(String productId) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> l : store.all(T_LOTS)) {
      // A record with any deletedAt value counts as deleted. A null productId returns the live
      // lots of every product.
      if (l.get("deletedAt") != null) continue;
      if (productId != null && !productId.equals(str(l.get("productId")))) continue;
      out.add(l);
    }
    return out;
  }

  public Result receiveLot(Map<String, Object> fields) {
    Map<String, Object> f = fields == null ? new LinkedHashMap<>() : fields;
    Map<String, Object> lot = new LinkedHashMap<>();
    lot.put("id", uid("lot"));
    lot.put("createdAt", nowISO());
    lot.put("deletedAt", null);
    lot.put("state", "available");
    lot.put("shade", "");
    lot.put("batch", "");
    lot.put("caliber", "");
    lot.put("locationId", "");
    lot.put("qtyBase", 0.0);
    lot.put("costPerBase", 0.0);
    lot.put("receivedDocId", "");
    lot.put("receivedDateISO", "");
    lot.put("serials", new ArrayList<>());
    // Caller fields are applied over the defaults, so they can set any key, including id or state.
    // Quantity and product are checked only after this merge.
    for (Map.Entry<String, Object> e : f.entrySet()) lot.put(e.getKey(), e.getValue());
    // The quantity is rounded to 6 decimals before the positive check, so a value below 0.0000005
    // counts as missing.
    lot.put("qtyBase", q6(num(lot.get("qtyBase"))));
    if (!(num(lot.get("qtyBase")) > 0)) return Result.err("qty-required");
    if (str(lot.get("productId")).isEmpty()) return Result.err("product-required");
    // When either check fails, nothing is stored and no audit entry is made.
    store.put(T_LOTS, lot);
    audit("tile.lot.receive", str(lot.get("productId")) + " " + str(lot.get("shade")) + " +" + lot.get("qtyBase"));
    return Result.ok(lot);
  }

  public Map<String, Object> lotBalances(String productId) {
    List<Object> byLot = new ArrayList<>();
    double total = 0;
    // byLot lists every live lot in any state, but total adds only the "available" ones, so total
    // can be less than the sum of the rows.
    for (Map<String, Object> l : liveLots(productId)) {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("lotId", l.get("id"));
      row.put("shade", l.get("shade"));
      row.put("batch", l.get("batch"));
      row.put("state", l.get("state"));
      row.put("qtyBase", q6(num(l.get("qtyBase"))));
      byLot.add(row);
      if ("available".equals(str(l.get("state")))) total += num(l.get("qtyBase"));
    }
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("byLot", byLot);
    r.put("total", q6(total));
    return r;
  }

  /* ── stock policy ─────────────────────────────────────────────── */
  public String stockPolicy(String companyPolicy) {
    // A null or empty company policy falls back to "block", the policy under which validateLotSale
    // refuses oversells.
    return (companyPolicy == null || companyPolicy.isEmpty()) ? "block" : companyPolicy;
  }

  public boolean isBatchControlled(Map<String, Object> product) {
    if (product == null) return false;
    // A non-null tileSpec or a truthy batchControlled flag is enough on its own. Otherwise a
    // product counts as batch-controlled once it has any live lot, in any state.
    if (product.get("tileSpec") != null || tru(product.get("batchControlled"))) return true;
    return !liveLots(str(product.get("id"))).isEmpty();
  }

  /** Trade-line gate: returns {ok,record} or an error code / warn.
   * A given lot must exist, belong to the product and be available;
   * overselling it is refused under the "block" policy and only warned
   * otherwise. Without a lotId, a lot is required only when
   * settings.requireLotOnSale is on and the product is batch-controlled. */
  public Result validateLotSale(Map<String, Object> product, String lotId, double qty, String policy) {
    if (lotId == null || lotId.isEmpty()) {
      // Without a lot the sale passes unless settings demand lots and the product is
      // batch-controlled. The lot scan inside isBatchControlled runs only when that setting is on.
      if (tru(settings().get("requireLotOnSale")) && isBatchControlled(product)) {
        return Result.err("lot-required");
      }
      return Result.ok(null);
    }
    Map<String, Object> lot = null;
    // Only live lots are scanned, so a deleted lot reports "lot-not-found" rather than a state
    // error.
    for (Map<String, Object> l : liveLots(null)) if (lotId.equals(str(l.get("id")))) lot = l;
    if (lot == null) return Result.err("lot-not-found");
    // Product ids are compared as strings, and "wrong-shade" is the code for any product mismatch.
    if (!str(lot.get("productId")).equals(str(product.get("id")))) {
      Result r = Result.err("wrong-shade");
      r.extra = draft("message", "Lot belongs to a different product/shade");
      return r;
    }
    if (!"available".equals(str(lot.get("state")))) return Result.err("lot-not-available");
    // Both sides are rounded to 6 decimals so float noise does not trigger an oversell. Example:
    // with 10 on hand and 12 requested, "block" returns "oversell"; any other policy succeeds with
    // warn "oversell-<policy>".
    if (q6(num(lot.get("qtyBase"))) < q6(qty) && "block".equals(stockPolicy(policy))) {
      Result r = Result.err("oversell");
      r.extra = draft("lotId", lotId);
      return r;
    }
    Result r = Result.ok(lot);
    if (q6(num(lot.get("qtyBase"))) < q6(qty)) r.extra = draft("warn", "oversell-" + stockPolicy(policy));
    return r;
  }

  public Result deductLot(String lotId, double qty, String docId, String policy) {
    Map<String, Object> lot = null;
    // The lot is looked up in the raw table, skipping deleted records. The full sale gate then
    // runs with a product built only from the lot's own productId, so the product check always
    // matches.
    for (Map<String, Object> l : store.all(T_LOTS)) if (lotId.equals(str(l.get("id"))) && l.get("deletedAt") == null) lot = l;
    if (lot == null) return Result.err("lot-not-found");
    Result v = validateLotSale(draft("id", lot.get("productId")), lotId, qty, policy);
    if (!v.ok) return v;
    // Under a non-block policy an oversell goes through and leaves a negative qtyBase. Example: 10
    // on hand and 12 sold leave −2.
    lot.put("qtyBase", q6(num(lot.get("qtyBase")) - qty));
    store.put(T_LOTS, lot);
    audit("tile.lot.sale", lotId + " -" + q6(qty) + " doc=" + (docId == null ? "" : docId));
    Result r = Result.ok(lot);
    // remaining is the lot's new qtyBase after the deduction and the store write.
    r.extra = draft("remaining", lot.get("qtyBase"));
    return r;
  }

  /* ── three-quantity display ───────────────────────────────────── */
  public Map<String, Object> threeQty(Map<String, Object> product, double qtyPieces) {
    Map<String, Object> prof = packageProfile(product == null ? new LinkedHashMap<>() : product);
    double pcs = q6(qtyPieces);
    Map<String, Object> r = new LinkedHashMap<>();
    Double sqft = prof.get("areaPerPieceSqft") == null ? null : q6(num(prof.get("areaPerPieceSqft")) * pcs);
    Double sqm = prof.get("areaPerPieceSqm") == null ? null : q6(num(prof.get("areaPerPieceSqm")) * pcs);
    // Without carton data everything is shown as loose pieces, and the text leaves out the area
    // even when it is known.
    if (prof.get("piecesPerCarton") == null) {
      r.put("cartons", 0.0);
      r.put("loosePcs", pcs);
      r.put("totalPcs", pcs);
      r.put("sqft", sqft);
      r.put("sqm", sqm);
      r.put("text", fmtQty(pcs) + " pcs");
      return r;
    }
    double ppc = num(prof.get("piecesPerCarton"));
    // Example: at 4 per carton with 3.875008 ft² pieces, 21 pcs gives floor(5.25) = 5 cartons and
    // 1 loose piece. The text reads "5 cartons + 1 pcs (= 81.38 ft²)".
    double cartons = Math.floor(pcs / ppc);
    double loose = q6(pcs - cartons * ppc);
    r.put("cartons", cartons);
    r.put("loosePcs", loose);
    r.put("totalPcs", pcs);
    r.put("sqft", sqft);
    r.put("sqm", sqm);
    r.put(
      "text",
      fmtQty(cartons) + " cartons + " + fmtQty(loose) + " pcs" + (sqft != null ? " (= " + r2(sqft) + " ft²)" : "")
    );
    return r;
  }

  /* ── alerts ───────────────────────────────────────────────────── */
  /** products: list of product maps (with id, name and stock set by
   * the caller). Returns list of {productId,name,type[,shades]}. */
  public List<Map<String, Object>> shadeAlerts(List<Map<String, Object>> products) {
    List<Map<String, Object>> out = new ArrayList<>();
    if (products == null) return out;
    for (Map<String, Object> p : products) {
      List<Map<String, Object>> lots = new ArrayList<>();
      // Only available live lots count, for both the shortfall check and the shade check.
      for (Map<String, Object> l : liveLots(str(p.get("id")))) if ("available".equals(str(l.get("state")))) lots.add(l);
      Set<String> shades = new LinkedHashSet<>();
      double available = 0;
      for (Map<String, Object> l : lots) {
        // Shades are compared as plain strings, so a blank shade counts as a distinct shade next
        // to any named ones.
        shades.add(str(l.get("shade")));
        available += num(l.get("qtyBase"));
      }
      // A shortfall alert needs at least one available lot and a positive caller-supplied stock
      // that exceeds the summed lot quantity. Example: stock 100 with lots of 60 and 30 gives 90 <
      // 100, so "lot-shortfall" is raised. Products with no available lots never raise one.
      if (!lots.isEmpty() && q6(num(p.get("stock"))) > 0 && available < q6(num(p.get("stock")))) {
        out.add(draft("productId", p.get("id"), "name", p.get("name"), "type", "lot-shortfall"));
      }
      if (shades.size() > 1) {
        Map<String, Object> a = draft("productId", p.get("id"), "name", p.get("name"), "type", "multi-shade");
        a.put("shades", new ArrayList<>(shades));
        out.add(a);
      }
    }
    return out;
  }

  /* ── product tile spec storage (kept apart from the product record) ── */
  public Map<String, Object> specFor(String productId) {
    // Returns the first record whose productId matches. The savers below keep one record per
    // product by reusing the id "spec_" + productId.
    for (Map<String, Object> r : store.all(T_SPECS)) if (productId.equals(str(r.get("productId")))) return r;
    return null;
  }

  public void saveSpec(String productId, Map<String, Object> tileSpec, Map<String, Object> sanitarySpec) {
    Map<String, Object> r = specFor(productId);
    if (r == null) {
      r = new LinkedHashMap<>();
      r.put("id", "spec_" + productId);
      r.put("productId", productId);
    }
    // A null spec leaves the stored one untouched, so either part can be updated on its own.
    if (tileSpec != null) r.put("tileSpec", tileSpec);
    if (sanitarySpec != null) r.put("sanitarySpec", sanitarySpec);
    r.put("updatedAt", nowISO());
    store.put(T_SPECS, r);
  }

  /** Library-imported product: spec saved as a DRAFT pending activation. */
  public void saveDraftSpec(String productId, Map<String, Object> tileSpec, String librarySkuId, String manufacturerId) {
    Map<String, Object> r = specFor(productId);
    if (r == null) {
      r = new LinkedHashMap<>();
      r.put("id", "spec_" + productId);
      r.put("productId", productId);
    }
    if (tileSpec != null) r.put("tileSpec", tileSpec);
    // Marks the record as a draft. The library ids are written even when null, overwriting earlier
    // values.
    r.put("libraryDraft", true);
    r.put("librarySkuId", librarySkuId);
    r.put("manufacturerId", manufacturerId);
    r.put("updatedAt", nowISO());
    store.put(T_SPECS, r);
  }

  public boolean isDraftSpec(String productId) {
    Map<String, Object> r = specFor(productId);
    return r != null && tru(r.get("libraryDraft"));
  }

  public List<Map<String, Object>> draftSpecs() {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> r : store.all(T_SPECS)) if (tru(r.get("libraryDraft"))) out.add(r);
    return out;
  }

  /** Move a spec out of draft, replacing its tileSpec when one is given. */
  public void activateDraftSpec(String productId, Map<String, Object> tileSpec) {
    Map<String, Object> r = specFor(productId);
    if (r == null) {
      r = new LinkedHashMap<>();
      r.put("id", "spec_" + productId);
      r.put("productId", productId);
    }
    if (tileSpec != null) r.put("tileSpec", tileSpec);
    // A product with no spec record gets a new one here that is already out of draft.
    r.put("libraryDraft", false);
    r.put("updatedAt", nowISO());
    store.put(T_SPECS, r);
  }

  /** Product-shaped record with its spec fields merged in. */
  public Map<String, Object> productWithSpec(Map<String, Object> product) {
    // Spec fields override the product's own tileSpec and sanitarySpec. The puts go to the result
    // of MmJson.copy, not to the product argument.
    Map<String, Object> out = MmJson.copy(product);
    Map<String, Object> r = specFor(str(product.get("id")));
    if (r != null) {
      if (r.get("tileSpec") != null) out.put("tileSpec", r.get("tileSpec"));
      if (r.get("sanitarySpec") != null) out.put("sanitarySpec", r.get("sanitarySpec"));
    }
    return out;
  }

  /* ── calculator helpers. Quantities round up; rates come from the
   * caller. */

  /** Pattern wastage %: brick 12, diagonal 15, herringbone 15,
   * mosaic 20; anything else 10. */
  public static double patternWastage(String pattern) {
    if ("brick".equals(pattern)) return 12;
    if ("diagonal".equals(pattern)) return 15;
    if ("herringbone".equals(pattern)) return 15;
    if ("mosaic".equals(pattern)) return 20;
    return 10;
  }

  /** Length in `unit` → feet; unknown units count as feet. */
  public static double toFt(double v, String unit) {
    // Any unlisted unit, including "ft" and null, returns the value unchanged. Example: 3 m →
    // 9.84252 ft, and 30 in → 2.5 ft.
    if ("m".equals(unit)) return v * 3.28084;
    if ("in".equals(unit) || "inch".equals(unit) || "\"".equals(unit)) return v / 12;
    if ("cm".equals(unit)) return v * 0.0328084;
    if ("mm".equals(unit)) return v * 0.00328084;
    return v;
  }

  /* dimension parser: tolerant parsing into feet. Accepts mixed and
   * fractional feet/inches, decimal feet, decimal inches and metres. */
  private static final double FT_PER_INCH = 1.0 / 12.0;

  static Double unitFactor(String u) {
    // Unlike toFt, an unrecognised unit gives null here, which makes parseMeasurement fail.
    if ("ft".equals(u) || "'".equals(u) || "feet".equals(u) || "foot".equals(u)) {
      return 1.0;
    }
    if ("in".equals(u) || "inch".equals(u) || "inches".equals(u) || "\"".equals(u)) {
      return FT_PER_INCH;
    }
    if ("cm".equals(u)) return 0.0328084;
    if ("mm".equals(u)) return 0.00328084;
    if ("m".equals(u) || "meter".equals(u) || "meters".equals(u) || "metre".equals(u) || "metres".equals(u)) return 3.28084;
    return null;
  }

  /** Parse '12 ft', '12\'3"', '10.5in', '3 m', '0.5' into feet.
   * A trailing bare number after a feet value counts as inches; other
   * bare numbers take defaultUnit (feet when null). Returns a positive
   * value or null (unknown token, zero denominator, unit without a
   * number, unknown default unit). */
  public static Double parseMeasurement(String input, String defaultUnit) {
    if (input == null) return null;
    // The input is lowercased and commas are dropped, so "1,200" reads as 1200 and "FT" matches
    // "ft".
    String s = input.trim().toLowerCase().replace(",", "");
    if (s.isEmpty()) return null;
    // Quote marks become spaced unit words, so 12'3" splits into the tokens 12, ft, 3 and in.
    s = s.replace("'", " ft ").replace("\"", " in ");
    String[] tokens = s.split("\\s+");
    double ft = 0;
    double pending = 0;
    boolean hasPending = false;
    boolean hasUnit = false;
    String last = null;
    for (String tok : tokens) {
      if (tok.isEmpty()) continue;
      Double u = unitFactor(tok);
      if (u != null) {
        // A unit with no number before it fails the parse, as in "ft 12".
        if (!hasPending) return null;
        // Numbers since the last unit are summed and then scaled. "5 1/2 ft" reads as 5.5 ft, and
        // "12 ft 3 in" as 12 + 3/12 = 12.25 ft.
        ft += pending * u;
        pending = 0;
        hasPending = false;
        hasUnit = true;
        last = tok;
      } else {
        double n;
        // Only plain digits, decimals and simple fractions count as numbers. A sign, an exponent
        // or a stray letter fails the whole parse.
        if (tok.matches("\\d+/\\d+")) {
          int slash = tok.indexOf('/');
          double den = Double.parseDouble(tok.substring(slash + 1));
          if (den == 0) return null;
          n = Double.parseDouble(tok.substring(0, slash)) / den;
        } else if (tok.matches("\\d+(\\.\\d+)?")) {
          n = Double.parseDouble(tok);
        } else {
          return null;
        }
        pending += n;
        hasPending = true;
      }
    }
    if (hasPending) {
      Double factor;
      if (!hasUnit) factor = unitFactor(defaultUnit != null ? defaultUnit : "ft");
      else factor = ("ft".equals(last) || "'".equals(last) || "feet".equals(last) || "foot".equals(last)) ? FT_PER_INCH : unitFactor(defaultUnit != null ? defaultUnit : "ft");
      if (factor == null) return null;
      ft += pending * factor;
    }
    // Zero and non-finite totals come back as null, so "0" and "0 ft" are not accepted.
    return (ft > 0 && Double.isFinite(ft)) ? ft : null;
  }

  /** Shortcut to CalcEngine.surfaceCalc. */
  static Map<String, Object> surface(double netSqft, double wastePct, Map<String, Object> tile) {
    return CalcEngine.surfaceCalc(netSqft, wastePct, tile);
  }

  /* ── calculator tiles from size / product / sku ───────────────── */
  public static Map<String, Object> tileFromSize(double l, double w, String unit, double ppc) {
    // Same tile, with no grout.
    return tileFromSize(l, w, unit, ppc, 0);
  }

  /** length/width in `unit` → calculator tile: per-piece ft² and m²,
   * pieces per carton, slab size in mm and an optional grout width. */
  public static Map<String, Object> tileFromSize(double l, double w, String unit, double ppc, double groutMm) {
    // The size goes through areaPerPiece, so a non-positive length or width returns null.
    Map<String, Object> ap = areaPerPiece(draft("sizeL", l, "sizeW", w, "sizeUnit", unit));
    if (ap == null) return null;
    Map<String, Object> tile = draft(
      "areaPerPieceSqft",
      ap.get("sqft"),
      "areaPerPieceSqm",
      ap.get("sqm"),
      "piecesPerCarton",
      ppc
    );
    Map<String, Object> mm = new LinkedHashMap<>();
    // The slab size is kept in mm whatever the input unit: 24 inch → 609.6.
    mm.put("l", sizeToMeters(l, unit) * 1000);
    mm.put("w", sizeToMeters(w, unit) * 1000);
    tile.put("sizeMm", mm);
    /* grout only widens the module for the piece count in
     * calculateTileQuantity; the per-piece area stays the slab area. */
    if (groutMm > 0) tile.put("groutMm", groutMm);
    return tile;
  }

  public static Map<String, Object> tileFromProduct(Map<String, Object> product) {
    Map<String, Object> p = packageProfile(product == null ? new LinkedHashMap<>() : product);
    // With no per-piece area there is no calculator tile at all.
    if (p.get("areaPerPieceSqft") == null) return null;
    Object entered = p.get("enteredCoverageSqm");
    // Entered coverage sets the box count only when it is present and within 2% of the
    // size-derived figure; otherwise boxes come from piecesPerCarton. Example: an entered 1.44 m²
    // becomes q6(1.44 × 10.7639…) = 15.500031 ft² per box.
    Double cov = (entered == null || Boolean.TRUE.equals(p.get("mismatch")))
      ? null
      : q6(num(p.get("enteredCoverageSqm")) * SQFT_PER_SQM);
    // An unknown carton count is sent as 0.0, so calculateTileQuantity reports packingMissing
    // unless coverage is set.
    Map<String, Object> tile = draft(
      "areaPerPieceSqft",
      p.get("areaPerPieceSqft"),
      "areaPerPieceSqm",
      p.get("areaPerPieceSqm"),
      "piecesPerCarton",
      p.get("piecesPerCarton") == null ? 0.0 : p.get("piecesPerCarton")
    );
    tile.put("coveragePerBoxSqft", cov);
    Map<String, Object> ps = product == null ? new LinkedHashMap<>() : mapOf(product.get("tileSpec"));
    // The slab size in mm feeds the grout widening in calculateTileQuantity. It is left out when
    // either side is missing.
    double lmm = sizeToMeters(num(ps.get("sizeL")), str(ps.get("sizeUnit"))) * 1000;
    double wmm = sizeToMeters(num(ps.get("sizeW")), str(ps.get("sizeUnit"))) * 1000;
    if (lmm > 0 && wmm > 0) {
      Map<String, Object> mm = new LinkedHashMap<>();
      mm.put("l", lmm);
      mm.put("w", wmm);
      tile.put("sizeMm", mm);
    }
    return tile;
  }

  /** sku row ({lengthMm,widthMm,id}) → calc tile. */
  public static Map<String, Object> tileFromSku(Map<String, Object> sku) {
    if (sku == null || !(num(sku.get("lengthMm")) > 0) || !(num(sku.get("widthMm")) > 0)) return null;
    // Sizes arrive in mm and are turned into cm so areaPerPiece can be reused: 600 mm → 60 cm →
    // 0.6 m.
    Map<String, Object> ap = areaPerPiece(draft("sizeL", num(sku.get("lengthMm")) / 10, "sizeW", num(sku.get("widthMm")) / 10, "sizeUnit", "cm"));
    if (ap == null) return null;
    // SKU rows carry no packing data, so calculateTileQuantity reports packingMissing for these
    // tiles.
    Map<String, Object> tile = draft("areaPerPieceSqft", ap.get("sqft"), "areaPerPieceSqm", ap.get("sqm"), "piecesPerCarton", 0.0);
    tile.put("coveragePerBoxSqft", null);
    tile.put("skuId", sku.get("id"));
    Map<String, Object> mm = new LinkedHashMap<>();
    mm.put("l", num(sku.get("lengthMm")));
    mm.put("w", num(sku.get("widthMm")));
    tile.put("sizeMm", mm);
    return tile;
  }

  /** Calculator entry point: runs CalcEngine.estimate and fills the
   * common result fields with defaults when the estimate leaves them out. */
  public static Map<String, Object> calc(Map<String, Object> input) {
    Map<String, Object> in = input == null ? new LinkedHashMap<>() : input;
    String mode = in.get("mode") == null ? "simple" : str(in.get("mode"));
    Map<String, Object> est = CalcEngine.estimate(in);
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("mode", mode);
    // A missing valid flag counts as true.
    r.put("valid", est.get("valid") == null ? Boolean.TRUE : est.get("valid"));
    r.put("errors", est.get("errors") == null ? new ArrayList<>() : est.get("errors"));
    String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
    // When the estimate has no perimeterFt, as for wall, kitchen, simple, multi and invalid input,
    // it is rebuilt from length and width. Example: 12 × 10 ft → 44.
    r.put(
      "perimeterFt",
      est.get("perimeterFt") != null
        ? est.get("perimeterFt")
        : Double.valueOf(r2((toFt(num(in.get("length")), unit) + toFt(num(in.get("width")), unit)) * 2.0))
    );
    r.put("rows", est.get("rows") == null ? new LinkedHashMap<>() : est.get("rows"));
    // Spare cartons are fixed at 1 whatever the estimate holds.
    r.put("spareCartons", 1.0);
    r.put("summary", est.get("summary"));
    r.put("totalReqSqft", est.get("totalReqSqft") == null ? Double.valueOf(0.0) : est.get("totalReqSqft"));
    r.put("helper", est.get("helper") == null ? CalcEngine.helperFor(0) : est.get("helper"));
    String[] copyKeys = new String[] {
      "wallGrossSqft", "openingsSqft", "wallNetSqft", "skirting", "counterSqft", "splashSqft",
      "floorSqft", "totalReqSqm", "openings"
    };
    // Mode-specific figures are copied only when present, so the keys in the result depend on the
    // mode.
    for (String k : copyKeys) if (est.get(k) != null) r.put(k, est.get(k));
    return r;
  }

  /* ── calculator engine ────────────────────────────────────────── */
  public static final class CalcEngine {
    private CalcEngine() {}

    /** Carton rounding with residual surplus. perBox ≤ 0 returns null
     * boxes/purchased/surplus: missing pack data stays unknown, never 0. */
    public static Map<String, Object> boxRound(double pcs, double perBox) {
      Map<String, Object> r = new LinkedHashMap<>();
      // The negated comparison also treats NaN as missing pack data.
      if (!(perBox > 0)) {
        r.put("boxes", null);
        r.put("purchased", null);
        r.put("surplus", null);
        return r;
      }
      // Example: 26 pcs at 4 per box is 6.5, giving 7 boxes, 28 purchased and a surplus of 2. 24
      // pcs gives 6 − 1e-9, which rounds up to 6, so an exact multiple does not gain a box from
      // float noise.
      double boxes = Math.ceil(num(pcs) / perBox - 1e-9);
      double purchased = perBox * boxes;
      r.put("boxes", boxes);
      r.put("purchased", purchased);
      r.put("surplus", purchased - num(pcs));
      return r;
    }

    /** Basic cost split with no invented rates: material =
     * boxes×pricePerBox when both given, else areaReqSqm×pricePerSqm;
     * material null when neither pair is given; total null unless
     * something positive is known. */
    public static Map<String, Object> costCalc(Map<String, Object> input) {
      Map<String, Object> in = input == null ? new LinkedHashMap<>() : input;
      Double material = null;
      // Box pricing wins whenever both of its keys are present, even if area pricing is also
      // given. Example: 7 boxes at 50 → 350.
      if (in.get("boxes") != null && in.get("pricePerBox") != null) {
        material = num(in.get("boxes")) * num(in.get("pricePerBox"));
      } else if (in.get("areaReqSqm") != null && in.get("pricePerSqm") != null) {
        material = num(in.get("areaReqSqm")) * num(in.get("pricePerSqm"));
      }
      double labour = in.get("labour") == null ? 0 : num(in.get("labour"));
      double other = in.get("other") == null ? 0 : num(in.get("other"));
      // Example: material 0, labour 0 and other 0 give a null total; labour of 200 on its own
      // gives 200.
      Double total =
        (material != null && material > 0) || labour > 0 || other > 0
          ? (material != null ? material : 0) + labour + other
          : null;
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("material", material);
      r.put("labour", labour);
      r.put("other", other);
      r.put("total", total);
      r.put("materialMissing", material == null);
      return r;
    }

    /* Quantities are rounded up with a 1e-9 tolerance for float noise;
     * missing pack or size data is returned as null, never made up. */

    /** Pieces and boxes for an area. Pieces = ceil(area ÷ per-piece
     * area); a positive groutMm with a slab size widens the module to
     * (l + grout) × (w + grout) mm. Boxes come from coveragePerBoxSqft
     * when set, else from piecesPerCarton (with purchased/surplus
     * pieces); without either, packingMissing is true. */
    public static Map<String, Object> calculateTileQuantity(double areaSqft, Map<String, Object> tile) {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("pieces", null);
      r.put("boxes", null);
      r.put("packingMissing", false);
      r.put("noTile", tile == null);
      // Reported only when positive, otherwise null.
      r.put("areaPerPieceSqft", tile != null && num(tile.get("areaPerPieceSqft")) > 0 ? tile.get("areaPerPieceSqft") : null);
      r.put("effModuleMm", null);
      r.put("purchasedPcs", null);
      r.put("surplusPcs", null);
      // Pieces and boxes stay null, and packingMissing stays false, when the tile is missing, the
      // per-piece area is not positive or the area is not positive. noTile tells the first case
      // apart.
      if (tile == null || !(num(tile.get("areaPerPieceSqft")) > 0) || !(areaSqft > 0)) return r;
      double ledgerPerPc = num(tile.get("areaPerPieceSqft"));
      // Area per piece used for the piece count; grout widens it.
      double effAreaSqft = ledgerPerPc;
      double groutMm = num(tile.get("groutMm"));
      @SuppressWarnings("unchecked")
      Map<String, Object> sizeMm = tile.get("sizeMm") instanceof Map ? (Map<String, Object>) tile.get("sizeMm") : null;
      // Grout is added once to each side. Example: 600×600 mm with 3 mm grout gives 603×603 mm =
      // 0.363609 m², about 3.9139 ft² per module, so 100 ft² needs ceil(25.55) = 26 pieces.
      if (groutMm > 0 && sizeMm != null && num(sizeMm.get("l")) > 0 && num(sizeMm.get("w")) > 0) {
        double effL = num(sizeMm.get("l")) + groutMm;
        double effW = num(sizeMm.get("w")) + groutMm;
        Map<String, Object> em = new LinkedHashMap<>();
        em.put("l", effL);
        em.put("w", effW);
        r.put("effModuleMm", em);
        effAreaSqft = ((effL * effW) / 1e6) * SQFT_PER_SQM;
      }
      double pcs = Math.ceil((areaSqft / effAreaSqft) - 1e-9);
      r.put("pieces", pcs);
      // Per-box coverage takes precedence. purchasedPcs and surplusPcs then stay null because
      // boxes are not derived from pieces. Example: 110 ft² at 15.500031 ft² per box is 7.10,
      // rounded up to 8 boxes.
      if (num(tile.get("coveragePerBoxSqft")) > 0) r.put("boxes", Math.ceil((areaSqft / num(tile.get("coveragePerBoxSqft"))) - 1e-9));
      else if (num(tile.get("piecesPerCarton")) > 0) {
        // pcs is already whole here. Example: 26 pcs at 4 per carton gives 7 boxes, 28 purchased
        // and 2 surplus.
        double boxes = Math.ceil(pcs / num(tile.get("piecesPerCarton")));
        r.put("boxes", boxes);
        double purchased = boxes * num(tile.get("piecesPerCarton"));
        r.put("purchasedPcs", purchased);
        r.put("surplusPcs", purchased - pcs);
      } else {
        r.put("packingMissing", true);
      }
      return r;
    }

    /** Box count from calculateTileQuantity. */
    public static Object calculateBoxQuantity(double areaSqft, Map<String, Object> tile) {
      // Null when pack data or the tile's size is missing.
      return calculateTileQuantity(areaSqft, tile).get("boxes");
    }

    public static double calculateFloorArea(double length, double width) {
      return num(length) * num(width);
    }

    public static double calculateGrossWallArea(double length, double width, double height) {
      // Perimeter times height. Example: a 12 × 10 room 8 ft high gives 2 × 22 × 8 = 352 ft².
      return 2 * (num(length) + num(width)) * num(height);
    }

    public static double convertAreaUnits(double area, String unit) {
      // Converts sqft to sqm only for "sqm" or "m2"; any other unit returns the sqft value
      // unchanged.
      return "sqm".equals(unit) || "m2".equals(unit) ? num(area) * SQM_PER_SQFT : num(area);
    }

    public static double sqmToSqft(double sqm) {
      return num(sqm) * SQFT_PER_SQM;
    }

    public static double calculateWaste(double areaNet, double wastePct) {
      return (num(areaNet) * num(wastePct)) / 100.0;
    }

    public static double calculateTotalNetArea(double floorArea, double wallArea) {
      return num(floorArea) + num(wallArea);
    }

    public static double calculateNetWallArea(double grossWall, double openingsDeducted, double skirtingDeducted, double niches) {
      // Niches add area back. The result is floored at 0, so deductions larger than the wall never
      // give a negative tile area.
      return Math.max(0, num(grossWall) - num(openingsDeducted) - num(skirtingDeducted) + num(niches));
    }

    /** Opening deductions in ft; each height is capped at the wall
     * height when one is given. `kind` passes through (default
     * "opening"). */
    public static Map<String, Object> calculateOpeningDeductions(List<Map<String, Object>> items, Double wallHeight) {
      double total = 0;
      List<Object> out = new ArrayList<>();
      if (items != null) for (Map<String, Object> o : items) {
        double w = o == null ? 0 : num(o.get("w"));
        double h0 = o == null ? 0 : num(o.get("h"));
        // Example: a 3 × 8 ft door on a 7 ft wall gives h 7, area 21, rawH 8 and capped true. A
        // null item counts as 0 × 0 and still adds a row.
        double h = (wallHeight != null && wallHeight > 0) ? Math.min(h0, wallHeight) : h0;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("w", w);
        row.put("h", h);
        row.put("rawH", h0);
        double a = w * h;
        row.put("area", a);
        row.put("capped", h < h0);
        row.put("kind", o != null && o.get("kind") != null ? str(o.get("kind")) : "opening");
        out.add(row);
        total += a;
      }
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("area", total);
      r.put("items", out);
      return r;
    }

    public static double applyWaste(double requiredArea, double wastePct) {
      // Example: 100 ft² at 10% is 110.00000000000001; the 1e-9 tolerance keeps the result at 110
      // rather than 111.
      return Math.ceil(requiredArea * (1 + num(wastePct) / 100.0) - 1e-9);
    }

    /** Per-surface block: net, waste and required area plus piece and
     * carton counts for the tile. */
    public static Map<String, Object> surfaceCalc(double netSqft, double wastePct, Map<String, Object> tile) {
      // A negative net area is clamped to 0. Example: 100 ft² net at 10% gives 10 ft² of waste and
      // 110 ft² required, shown as 10.22 m². Pieces and cartons use the required area before
      // rounding.
      double net = Math.max(0, num(netSqft));
      double wasteSqft = calculateWaste(net, wastePct);
      double req = net + wasteSqft;
      Map<String, Object> need = calculateTileQuantity(req, tile);
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("areaNetSqft", r2(net));
      r.put("areaNetSqm", r2(convertAreaUnits(net, "sqm")));
      r.put("wasteSqft", r2(wasteSqft));
      r.put("areaReqSqft", r2(req));
      r.put("areaReqSqm", r2(convertAreaUnits(req, "sqm")));
      r.put("pcs", need.get("pieces"));
      r.put("cartons", need.get("boxes"));
      r.put("packingMissing", need.get("packingMissing"));
      // Always one spare carton.
      r.put("spareCartons", 1.0);
      r.put("purchasedPcs", need.get("purchasedPcs"));
      r.put("surplusPcs", need.get("surplusPcs"));
      // Effective module (slab + grout) when the tile carries a groutMm, else null.
      r.put("effModuleMm", need.get("effModuleMm"));
      return r;
    }

    /** Helper quantities for an area: bond bags ceil(sqft/45),
     * grout packs ceil(sqft/90). */
    public static Map<String, Object> helperFor(double sqft) {
      double s = num(sqft);
      Map<String, Object> h = new LinkedHashMap<>();
      // Example: 100 ft² → ceil(2.22) = 3 bond bags and ceil(1.11) = 2 grout packs; zero or
      // negative areas give 0.
      h.put("bondBags", s > 0 ? Math.ceil(s / 45.0) : 0.0);
      h.put("groutPacks", s > 0 ? Math.ceil(s / 90.0) : 0.0);
      h.put("note", "estimate only");
      return h;
    }

    public static Map<String, Object> summarize(Map<String, Object> rows, String[] keys) {
      double net = 0;
      double wastePct = 0;
      // Only the listed keys whose rows are maps are summed. Rows outside the list, such as a
      // washroom border, are left out of the summary even though estimate counts them in its
      // totals.
      if (rows != null) for (String k : keys) {
        Object v = rows.get(k);
        if (v instanceof Map) {
          Map<String, Object> row = mapOf(v);
          net += num(row.get("areaNetSqft"));
          // This accumulator holds required area, so the waste figure below is required minus net.
          // Example: rows of 100/110 and 200/220 give net 300, waste 30 and final 330 ft².
          wastePct += num(row.get("areaReqSqft"));
        }
      }
      Map<String, Object> s = new LinkedHashMap<>();
      s.put("totalNetSqft", r2(net));
      s.put("wasteSqft", r2(wastePct - net));
      s.put("finalSqft", r2(wastePct));
      s.put("finalSqm", r2(convertAreaUnits(wastePct, "sqm")));
      return s;
    }

    static Map<String, Object> summarizeAll(Map<String, Object> rows) {
      // Summarises every row present.
      return summarize(rows, rows == null ? new String[0] : rows.keySet().toArray(new String[0]));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> validate(Map<String, Object> input) {
      Map<String, Object> in = input == null ? new LinkedHashMap<>() : input;
      List<Object> errors = new ArrayList<>();
      // Unknown modes, "room" included, are validated like "simple": length and width must be
      // positive.
      String mode = in.get("mode") == null ? "simple" : str(in.get("mode"));
      if ("washroom".equals(mode)) {
        need(errors, "length", in.get("length"));
        need(errors, "width", in.get("width"));
        // Washroom takes tileHeight before height, while wall mode below prefers height; the mode
        // estimators read them in the same orders.
        need(errors, "height", in.get("tileHeight") != null ? in.get("tileHeight") : in.get("height"));
      } else if ("kitchen".equals(mode)) {
        need(errors, "counterLength", in.get("counterLength") != null ? in.get("counterLength") : in.get("length"));
      } else if ("multi".equals(mode)) {
        List<Object> secs = in.get("addedSections") instanceof List ? (List<Object>) in.get("addedSections") : new ArrayList<>();
        if (secs.isEmpty()) {
          Map<String, Object> e = new LinkedHashMap<>();
          e.put("field", "sections");
          e.put("code", "part-required");
          errors.add(e);
        }
        for (int i = 0; i < secs.size(); i++) {
          Map<String, Object> s = secs.get(i) instanceof Map ? mapOf(secs.get(i)) : new LinkedHashMap<>();
          // Sections are reported by index, so the first bad section is "section0".
          if (!validDim(s.get("length")) || !validDim(s.get("width"))) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("field", "section" + i);
            e.put("code", "positive-required");
            errors.add(e);
          }
        }
      } else if ("wall".equals(mode)) {
        need(errors, "length", in.get("length"));
        need(errors, "height", in.get("height") != null ? in.get("height") : in.get("tileHeight"));
      } else {
        need(errors, "length", in.get("length"));
        need(errors, "width", in.get("width"));
      }
      // The openings check runs only when the dimensions themselves passed. It compares the summed
      // raw opening areas in feet with the gross wall area. Example: a 10 × 8 ft wall is 80 ft²;
      // openings of 6 × 7 and 5 × 8 make 82, giving "openings-exceed-gross".
      if (("washroom".equals(mode) || "wall".equals(mode)) && errors.isEmpty()) {
        String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
        double grossF = "wall".equals(mode)
          ? toFt(num(in.get("length")), unit) * toFt(num(in.get("height") != null ? in.get("height") : in.get("tileHeight")), unit)
          : calculateGrossWallArea(
              toFt(num(in.get("length")), unit),
              toFt(num(in.get("width")), unit),
              toFt(num(in.get("tileHeight") != null ? in.get("tileHeight") : in.get("height")), unit)
            );
        double opF = 0;
        for (Map<String, Object> o : openingsFt(in, unit)) opF += num(o.get("w")) * num(o.get("h"));
        if (opF > grossF + 1e-9) {
          Map<String, Object> e = new LinkedHashMap<>();
          e.put("field", "openings");
          e.put("code", "openings-exceed-gross");
          errors.add(e);
        }
      }
      /* Explicit wastage must be numeric and within [0,100];
       * missing or blank values are skipped. */
      String[] wasteKeys = new String[] { "wastageFloorPct", "wastageWallPct" };
      for (String wk : wasteKeys) {
        Object raw = in.get(wk);
        // Absent or blank values are skipped here because the estimators then fall back to pattern
        // wastage.
        if (raw == null || "".equals(String.valueOf(raw))) continue;
        boolean bad;
        double n;
        if (raw instanceof Number) {
          n = ((Number) raw).doubleValue();
          bad = !Double.isFinite(n);
        } else {
          try {
            n = Double.parseDouble(String.valueOf(raw).trim());
            bad = !Double.isFinite(n);
          } catch (Exception ex) {
            n = 0;
            bad = true;
          }
        }
        // The negated comparisons also reject NaN. Both 0 and 100 are allowed.
        if (bad || !(n >= 0) || !(n <= 100)) {
          Map<String, Object> e = new LinkedHashMap<>();
          e.put("field", wk);
          e.put("code", "wastage-range");
          errors.add(e);
        }
      }
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("ok", errors.isEmpty());
      r.put("errors", errors);
      return r;
    }

    static boolean validDim(Object v) {
      if (v == null) return false;
      double n;
      // Accepts numbers or numeric strings. Text such as "abc", zero, negatives, NaN and
      // infinities all fail.
      if (v instanceof Number) n = ((Number) v).doubleValue();
      else {
        try {
          n = Double.parseDouble(String.valueOf(v).trim());
        } catch (Exception e) {
          return false;
        }
      }
      return Double.isFinite(n) && n > 0;
    }

    /**
     * Adds one "positive-required" error per failing field, so several fields can be reported at
     * once.
     */
    static void need(List<Object> errors, String field, Object v) {
      if (!validDim(v)) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("field", field);
        e.put("code", "positive-required");
        errors.add(e);
      }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> mapList(Object v) {
      List<Map<String, Object>> out = new ArrayList<>();
      // Entries that are not maps are dropped silently.
      if (v instanceof List) for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
      return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapOrNull(Object v) {
      return v instanceof Map ? (Map<String, Object>) v : null;
    }

    static List<Map<String, Object>> openingsFt(Map<String, Object> in, String unit) {
      List<Map<String, Object>> out = new ArrayList<>();
      for (Map<String, Object> o : mapList(in.get("openings"))) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Opening sizes share the input's unit and are converted with toFt.
        r.put("w", toFt(num(o.get("w")), unit));
        r.put("h", toFt(num(o.get("h")), unit));
        r.put("kind", o.get("kind"));
        out.add(r);
      }
      return out;
    }

    static Map<String, Object> invalidResult(String mode, List<Object> errors) {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", mode);
      out.put("valid", false);
      out.put("errors", errors);
      out.put("rows", new LinkedHashMap<>());
      // The summary of an empty row set is all zeros.
      out.put("summary", summarizeAll(new LinkedHashMap<>()));
      return out;
    }

    static List<Object> exceedErrors(Map<String, Object> in, double grossF) {
      double opF = 0;
      // This is the same openings test as in validate. It is repeated so that washroom and wall
      // reject bad openings when called directly through the public aliases.
      for (Map<String, Object> o : openingsFt(in, in.get("unit") == null ? "ft" : str(in.get("unit")))) opF += num(o.get("w")) * num(o.get("h"));
      List<Object> e = new ArrayList<>();
      if (opF > grossF + 1e-9) {
        Map<String, Object> x = new LinkedHashMap<>();
        x.put("field", "openings");
        x.put("code", "openings-exceed-gross");
        e.add(x);
      }
      return e;
    }

    /** mode "washroom" (bathroom alias) */
    public static Map<String, Object> washroom(Map<String, Object> input) {
      // input must not be null here. estimate substitutes an empty map, but a direct caller gets
      // no such fallback.
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      double L = toFt(num(in.get("length")), unit);
      double W = toFt(num(in.get("width")), unit);
      // Height prefers tileHeight. Each surface falls back to pattern wastage on its own, and the
      // wall tile falls back to the floor tile.
      double H = toFt(num(in.get("tileHeight") == null ? in.get("height") : in.get("tileHeight")), unit);
      double fW = in.get("wastageFloorPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageFloorPct"));
      double wPct = in.get("wastageWallPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageWallPct"));
      Map<String, Object> ft = mapOrNull(in.get("floorTile"));
      Map<String, Object> wt = in.get("wallTile") instanceof Map ? mapOrNull(in.get("wallTile")) : ft;
      double floorArea = calculateFloorArea(L, W);
      double grossWall = calculateGrossWallArea(L, W, H);
      List<Object> exceed = exceedErrors(in, grossWall);
      if (!exceed.isEmpty()) return invalidResult("washroom", exceed);
      Map<String, Object> ded = calculateOpeningDeductions(openingsFt(in, unit), H);
      double windowIn = 0;
      // Sums the widths of openings whose kind is not "window"; that total is then cut from the
      // border run.
      for (Object oo : mapList2(ded.get("items"))) {
        Map<String, Object> o = mapOf(oo);
        if (!"window".equals(str(o.get("kind")))) windowIn += num(o.get("w"));
      }
      Map<String, Object> border = mapOrNull(in.get("border"));
      double border2 = 0;
      Map<String, Object> border2Row = null;
      if (border != null && tru(border.get("enabled"))) {
        // Example: an 8 × 6 ft room with a 3 ft door gives a run of 28 − 3 = 25 ft, and a 4 inch
        // border gives 4/12 × 25 = 8.33 ft². The border uses the wall wastage and its own tile, or
        // the wall tile when it has none.
        double perim = Math.max(0, 2 * (L + W) - windowIn);
        border2 = num(border.get("heightInches")) / 12 * perim;
        border2Row = surfaceCalc(border2, wPct, border.get("tile") instanceof Map ? mapOrNull(border.get("tile")) : wt);
        border2Row.put("runFt", r2(perim));
      }
      // Border area is deducted from the wall and niches are added back, so the border is not
      // counted twice.
      double netWall = calculateNetWallArea(grossWall, num(ded.get("area")), border2, num(in.get("nicheSqft")));
      Map<String, Object> rows = new LinkedHashMap<>();
      Map<String, Object> floorRow = surfaceCalc(floorArea, fW, ft);
      Map<String, Object> wallRow = surfaceCalc(netWall, wPct, wt);
      rows.put("floor", floorRow);
      rows.put("wall", wallRow);
      if (border2Row != null) rows.put("border", border2Row);
      // The summary covers floor and wall only. The border row stays in rows, and estimate adds it
      // to the totals.
      Map<String, Object> summ = summarize(rows, new String[] { "floor", "wall" });
      Map<String, Object> sb = new LinkedHashMap<>();
      sb.put("floorNetSqft", floorRow.get("areaNetSqft"));
      sb.put("wallNetSqft", wallRow.get("areaNetSqft"));
      sb.put("totalNetSqft", summ.get("totalNetSqft"));
      sb.put("wasteSqft", summ.get("wasteSqft"));
      sb.put("finalSqft", summ.get("finalSqft"));
      sb.put("finalSqm", summ.get("finalSqm"));
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "washroom");
      out.put("rows", rows);
      out.put("perimeterFt", r2(2 * (L + W)));
      out.put("floorSqft", r2(floorArea));
      out.put("wallGrossSqft", r2(grossWall));
      out.put("openingsSqft", r2(num(ded.get("area"))));
      out.put("openings", ded.get("items"));
      out.put("wallNetSqft", r2(netWall));
      out.put("summary", sb);
      return out;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> mapList2(Object v) {
      List<Map<String, Object>> out = new ArrayList<>();
      if (v instanceof List) for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
      return out;
    }

    /** mode "room" */
    public static Map<String, Object> room(Map<String, Object> input) {
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      double L = toFt(num(in.get("length")), unit);
      double W = toFt(num(in.get("width")), unit);
      double perim = 2 * (L + W);
      double fW = in.get("wastageFloorPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageFloorPct"));
      double wPct = in.get("wastageWallPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageWallPct"));
      Map<String, Object> ft = mapOrNull(in.get("floorTile"));
      Map<String, Object> wt = in.get("wallTile") instanceof Map ? mapOrNull(in.get("wallTile")) : ft;
      double floorArea = calculateFloorArea(L, W);
      Map<String, Object> rows = new LinkedHashMap<>();
      Map<String, Object> sk = mapOrNull(in.get("skirting"));
      Map<String, Object> skirting = null;
      // Skirting is on unless a skirting map sets enabled to Boolean false; the string "false"
      // leaves it on.
      if (sk == null || !Boolean.FALSE.equals(sk.get("enabled"))) {
        List<Map<String, Object>> doors = mapList(in.get("doors"));
        if (doors.isEmpty()) {
          // With no doors listed, one door of width 3 is assumed. Its width is in the input unit,
          // like listed doors.
          doors.add(draft("w", 3.0));
        }
        double doorF = 0;
        for (Map<String, Object> d : doors) doorF += toFt(num(d.get("w")), unit);
        double run = Math.max(0, perim - doorF);
        // Skirting height is in inches whatever the input unit, with a default of 4. Example: a 12
        // × 10 ft room with one 3 ft door gives a 41 ft run and 41 × 4/12 = 13.67 ft².
        double skH = sk != null && sk.get("heightInches") != null ? num(sk.get("heightInches")) : 4;
        double skA = run * (skH / 12);
        skirting = new LinkedHashMap<>();
        skirting.put("runFt", r2(run));
        skirting.put("areaSqft", r2(skA));
        skirting.put("heightInches", skH);
        if (sk != null && tru(sk.get("separatePiece"))) {
          // Pieces are the run divided by the piece length (default 1 ft), rounded up, so 41 ft of
          // 2 ft pieces is 21. The row has no tile, so its pcs and cartons stay null.
          double len = num(sk.get("pieceLengthFt")) > 0 ? num(sk.get("pieceLengthFt")) : 1;
          double pieces = Math.ceil(run / len);
          skirting.put("pieces", pieces);
          Map<String, Object> row = surfaceCalc(skA, fW, null);
          row.put("runFt", skirting.get("runFt"));
          row.put("pieces", pieces);
          rows.put("skirting", row);
        } else {
          // Otherwise the skirting is tiled with the floor: its area joins the floor area, and the
          // skirting row carries only net figures, with no areaReqSqft.
          floorArea += skA;
          Map<String, Object> row = new LinkedHashMap<>();
          row.put("areaNetSqft", skirting.get("areaSqft"));
          row.put("areaNetSqm", r2(convertAreaUnits(skA, "sqm")));
          row.put("runFt", skirting.get("runFt"));
          rows.put("skirting", row);
        }
      }
      rows.put("floor", surfaceCalc(floorArea, fW, ft));
      if (tru(in.get("wallTileEnabled"))) {
        // tileHeight, else height, else 7
        double hRaw = in.get("tileHeight") != null ? num(in.get("tileHeight")) : (in.get("height") != null ? num(in.get("height")) : 7.0);
        double Hft = toFt(hRaw, unit);
        Map<String, Object> ded = calculateOpeningDeductions(openingsFt(in, unit), Hft);
        double netWall = calculateNetWallArea(perim * Hft, num(ded.get("area")), 0, 0);
        rows.put("wall", surfaceCalc(netWall, wPct, wt));
      }
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "room");
      out.put("rows", rows);
      out.put("perimeterFt", r2(perim));
      out.put("skirting", skirting);
      out.put("summary", summarize(rows, new String[] { "floor", "wall" }));
      return out;
    }

    /** mode "wall" */
    public static Map<String, Object> wall(Map<String, Object> input) {
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      double L = toFt(num(in.get("length")), unit);
      // Wall mode prefers height over tileHeight, takes its wastage from wastageFloorPct and uses
      // floorTile before wallTile.
      double H = toFt(num(in.get("height") == null ? in.get("tileHeight") : in.get("height")), unit);
      double gross = L * H;
      List<Object> exceed = exceedErrors(in, gross);
      if (!exceed.isEmpty()) return invalidResult("wall", exceed);
      Map<String, Object> ded = calculateOpeningDeductions(openingsFt(in, unit), H);
      double net = calculateNetWallArea(gross, num(ded.get("area")), 0, 0);
      double pct = in.get("wastageFloorPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageFloorPct"));
      Map<String, Object> tile = mapOrNull(in.get("floorTile"));
      if (tile == null) {
        tile = mapOrNull(in.get("wallTile"));
      }
      Map<String, Object> rows = new LinkedHashMap<>();
      rows.put("wall", surfaceCalc(net, pct, tile));
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "wall");
      out.put("rows", rows);
      out.put("wallGrossSqft", r2(gross));
      out.put("openingsSqft", r2(num(ded.get("area"))));
      out.put("openings", ded.get("items"));
      out.put("wallNetSqft", r2(net));
      out.put("summary", summarize(rows, new String[] { "wall" }));
      return out;
    }

    /** mode "kitchen" */
    public static Map<String, Object> kitchen(Map<String, Object> input) {
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      // Counter depth and splash height default to 2 and 1.5 in the input unit. Example in ft: a
      // 10 ft counter gives 20 ft² of counter and 15 ft² of splash, one 35 ft² row at 12% unless
      // wastageFloorPct is given.
      double len = toFt(num(in.get("counterLength") == null ? in.get("length") : in.get("counterLength")), unit);
      double depth = in.get("counterDepth") != null ? num(in.get("counterDepth")) : 2;
      double splashH = in.get("splashHeight") != null ? num(in.get("splashHeight")) : 1.5;
      double counter = len * toFt(depth, unit);
      double splash = len * toFt(splashH, unit);
      double pct = in.get("wastageFloorPct") != null ? num(in.get("wastageFloorPct")) : 12;
      Map<String, Object> rows = new LinkedHashMap<>();
      rows.put("kitchen", surfaceCalc(counter + splash, pct, mapOrNull(in.get("floorTile"))));
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "kitchen");
      out.put("rows", rows);
      out.put("counterSqft", r2(counter));
      out.put("splashSqft", r2(splash));
      out.put("summary", summarizeAll(rows));
      return out;
    }

    /** mode "simple" */
    public static Map<String, Object> simple(Map<String, Object> input) {
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      // Example: 12 × 10 ft with no pattern uses 10%, giving 120 ft² net and 132 ft² required.
      double pct = in.get("wastageFloorPct") != null ? num(in.get("wastageFloorPct")) : patternWastage(str(in.get("pattern")));
      double area = calculateFloorArea(toFt(num(in.get("length")), unit), toFt(num(in.get("width")), unit));
      Map<String, Object> rows = new LinkedHashMap<>();
      rows.put("area", surfaceCalc(area, pct, mapOrNull(in.get("floorTile"))));
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "simple");
      out.put("rows", rows);
      out.put("summary", summarizeAll(rows));
      return out;
    }

    /** mode "multi": addedSections (+optional height); returns rows. */
    public static Map<String, Object> multi(Map<String, Object> input) {
      Map<String, Object> in = input;
      String unit = in.get("unit") == null ? "ft" : str(in.get("unit"));
      Map<String, Object> rows = new LinkedHashMap<>();
      List<Map<String, Object>> secs = mapList(in.get("addedSections"));
      for (int i = 0; i < secs.size(); i++) {
        Map<String, Object> s = secs.get(i);
        double L = toFt(num(s.get("length")), unit);
        double W = toFt(num(s.get("width")), unit);
        double a = L * W;
        // A section with a height also gets its four walls. Example: 10 × 8 at 8 ft high → 80 + 2
        // × 18 × 8 = 368 ft².
        if (s.get("height") != null) a += 2 * (L + W) * toFt(num(s.get("height")), unit);
        // Wastage comes from the section's own value first, then wastageFloorPct, then the
        // pattern.
        double pct = s.get("wastagePct") != null
          ? num(s.get("wastagePct"))
          : (in.get("wastageFloorPct") == null ? patternWastage(str(in.get("pattern"))) : num(in.get("wastageFloorPct")));
        Map<String, Object> tile = mapOrNull(s.get("tile") instanceof Map ? s.get("tile") : in.get("floorTile"));
        // Rows are keyed by section name, or by part1, part2 and so on; a repeated name replaces
        // the earlier row.
        rows.put(s.get("name") == null || str(s.get("name")).isEmpty() ? "part" + (i + 1) : str(s.get("name")), surfaceCalc(a, pct, tile));
      }
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("mode", "multi");
      out.put("rows", rows);
      out.put("summary", summarizeAll(rows));
      return out;
    }

    /** Top-level estimate. Valid results report totalReq + helper; invalid
     * results return valid:false / errors / zero totals. */
    public static Map<String, Object> estimate(Map<String, Object> input) {
      Map<String, Object> in = input == null ? new LinkedHashMap<>() : input;
      String mode = in.get("mode") == null ? "simple" : str(in.get("mode"));
      // Validation runs first, so the mode estimators below see positive dimensions and wastage
      // within range.
      Map<String, Object> v = validate(in);
      if (!Boolean.TRUE.equals(v.get("ok"))) {
        Map<String, Object> inv = new LinkedHashMap<>();
        inv.put("mode", mode);
        inv.put("valid", false);
        inv.put("errors", v.get("errors"));
        inv.put("rows", new LinkedHashMap<>());
        inv.put("summary", summarizeAll(new LinkedHashMap<>()));
        // Invalid input gets zero helper quantities and an all-zero summary.
        inv.put("helper", helperFor(0));
        return inv;
      }
      Map<String, Object> r;
      // Unknown modes are estimated as simple.
      if ("washroom".equals(mode)) r = washroom(in);
      else if ("room".equals(mode)) r = room(in);
      else if ("wall".equals(mode)) r = wall(in);
      else if ("kitchen".equals(mode)) r = kitchen(in);
      else if ("multi".equals(mode)) r = multi(in);
      else r = simple(in);
      // Reached when a mode estimator's own openings check fails; the totals are zeroed.
      if (Boolean.FALSE.equals(r.get("valid"))) {
        r.put("totalReqSqft", 0.0);
        r.put("totalReqSqm", 0.0);
        r.put("spareCartons", 1.0);
        r.put("helper", helperFor(0));
        return r;
      }
      /* other modes may carry addedSections too — merge multi rows */
      if (!"multi".equals(mode) && in.get("addedSections") instanceof List && !mapList(in.get("addedSections")).isEmpty()) {
        Map<String, Object> mrows = multi(in);
        Map<String, Object> main = mapOf(r.get("rows"));
        for (Map.Entry<String, Object> e : mapOf(mrows.get("rows")).entrySet()) main.put(e.getKey(), e.getValue());
      }
      double total = 0;
      // The required total sums areaReqSqft over every row that is a map, including border rows
      // and added sections.
      for (Object rr : mapOf(r.get("rows")).values()) {
        if (rr instanceof Map) total += num(mapOf(rr).get("areaReqSqft"));
      }
      r.put("totalReqSqft", r2(total));
      r.put("totalReqSqm", r2(convertAreaUnits(total, "sqm")));
      /* always one spare carton at the estimate level */
      r.put("spareCartons", 1.0);
      // Helper quantities are based on the required area, waste included.
      r.put("helper", helperFor(total));
      r.put("valid", true);
      return r;
    }

    /* Public aliases for the mode estimators. */
    public static Map<String, Object> calculateBathroomEstimate(Map<String, Object> in) {
      // These aliases skip validate, so checking the dimensions is left to the caller.
      return washroom(in);
    }

    public static Map<String, Object> calculateRoomEstimate(Map<String, Object> in) {
      return room(in);
    }

    public static Map<String, Object> calculateKitchenEstimate(Map<String, Object> in) {
      return kitchen(in);
    }

    public static Map<String, Object> calculateSimpleEstimate(Map<String, Object> in) {
      return simple(in);
    }

    public static Map<String, Object> calculateWallEstimate(Map<String, Object> in) {
      return wall(in);
    }

    public static Map<String, Object> calculateMultiPartEstimate(Map<String, Object> in) {
      return multi(in);
    }

  }

  /** In-memory Store. */
  public static final class MemoryStore implements Store {
    /**
     * Maps each table name to its records keyed by id, in insertion order; a table is created on
     * its first put.
     */
    public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    public final Map<String, String> kv = new LinkedHashMap<>();

    public List<Map<String, Object>> all(String table) {
      LinkedHashMap<String, Map<String, Object>> m = tables.get(table);
      List<Map<String, Object>> out = new ArrayList<>();
      // Returns a new list on each call, so callers can add to or sort it without changing the
      // table.
      if (m != null) out.addAll(m.values());
      return out;
    }

    public void put(String table, Map<String, Object> record) {
      LinkedHashMap<String, Map<String, Object>> m = tables.get(table);
      if (m == null) {
        m = new LinkedHashMap<>();
        tables.put(table, m);
      }
      // A record with an existing id replaces the earlier one and keeps its position; the value
      // stored is what MmJson.copy returns.
      m.put(str(record.get("id")), MmJson.copy(record));
    }

    public void remove(String table, String id) {
      LinkedHashMap<String, Map<String, Object>> m = tables.get(table);
      // Unknown tables or ids are ignored.
      if (m != null) m.remove(id);
    }

    public String getKv(String key) {
      return kv.get(key);
    }

    public void putKv(String key, String value) {
      kv.put(key, value);
    }
  }
}
