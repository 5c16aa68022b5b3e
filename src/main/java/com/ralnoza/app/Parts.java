package com.ralnoza.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parts registry + presets.
 *
 * A single place where each part's "on/off" state is read and written.
 *
 * SOURCE OF TRUTH:
 *   We reuse the existing per-firm prefsName() bucket. Module flags
 *   continue to live under the keys Profile / Profile.moduleOn use.
 *   This file is just a centralized registry on top; besides the
 *   registry marker and preset name it adds no prefs keys.
 */
public final class Parts {

    /**
     * Not instantiable; everything here is static and reads or writes the current firm's prefs
     * bucket.
     */
    private Parts() {}

    /** A single toggle entry. */
    public static final class Part {
        public final String id;          // e.g. "pos"
        public final String labelKey;    // Str key for the menu row
        public final int group;          // one of G_BUSINESS / G_SPECIAL / G_AGENTS
        Part(String id, String labelKey, int group) {
            this.id = id; this.labelKey = labelKey; this.group = group;
        }
    }

    /**
     * Group codes are compared by value in anySpecialOn() and the review cards, so each part
     * belongs to exactly one group.
     */
    public static final int G_BUSINESS = 0;
    public static final int G_SPECIAL  = 1;
    public static final int G_AGENTS   = 2;

    /** Every toggle the user can flip in the Parts wizard. */
    public static final List<Part> ALL = new ArrayList<Part>();
    static {
        // ---- Business ----
        ALL.add(new Part("stock",          "parts.stock",          G_BUSINESS));
        // ALL's order is the order used by the preset tables, the order applyTable() writes flags
        // in, and the row order on the review cards.
        ALL.add(new Part("orders",         "parts.orders",         G_BUSINESS));
        ALL.add(new Part("estimates",      "parts.estimates",      G_BUSINESS));
        ALL.add(new Part("returns",        "parts.returns",        G_BUSINESS));
        ALL.add(new Part("deliveryNote",   "parts.deliveryNote",   G_BUSINESS));
        ALL.add(new Part("otherIncome",    "parts.otherIncome",    G_BUSINESS));
        ALL.add(new Part("fixedAssets",    "parts.fixedAssets",    G_BUSINESS));
        ALL.add(new Part("pos",            "parts.pos",            G_BUSINESS));
        ALL.add(new Part("priceLists",     "parts.priceLists",     G_BUSINESS));
        ALL.add(new Part("bankRecon",      "parts.bankRecon",      G_BUSINESS));
        ALL.add(new Part("freight",        "parts.freight",        G_BUSINESS));
        ALL.add(new Part("creditControl",  "parts.creditControl",  G_BUSINESS));
        ALL.add(new Part("manufacturing",  "parts.manufacturing",  G_BUSINESS));
        ALL.add(new Part("manufacturing_v2","parts.manufacturingV2",G_BUSINESS));
        ALL.add(new Part("store",          "parts.store",          G_BUSINESS));
        // ---- Special ----
        ALL.add(new Part("contractor",     "parts.contractor",     G_SPECIAL));
        ALL.add(new Part("mosque",         "parts.mosque",         G_SPECIAL));
        ALL.add(new Part("school",         "parts.school",         G_SPECIAL));
        ALL.add(new Part("tile",           "parts.tile",           G_SPECIAL));
        ALL.add(new Part("hospital",       "parts.hospital",       G_SPECIAL));
        ALL.add(new Part("clinic",         "parts.clinic",         G_SPECIAL));
        // ---- Agents ----
        ALL.add(new Part("homeAgent",      "parts.homeAgent",      G_AGENTS));
        ALL.add(new Part("brain",          "parts.brain",          G_AGENTS));
        ALL.add(new Part("llmAgent",       "parts.llmAgent",       G_AGENTS));
    }

    /** Lookup by id. Returns null if not found. */
    public static Part part(String id) {
        for (Part p : ALL) if (p.id.equals(id)) return p;
        return null;
    }

    // ==================== Read/write ====================

    /**
     * Unified read — current bucket's value for this part.
     *
     * Mapping from id to storage:
     *   "manufacturing"     -> Profile.manufacturingEnabled
     *   "manufacturing_v2"  -> prefs "module_manufacturing_v2"
     *   "stock"             -> Profile.stockMaintenance
     *   "freight"           -> Profile.transportEnabled (opt_transport)
     *   anything else       -> Profile.moduleOn(id)
     */
    public static boolean on(Context ctx, String id) {
        if ("manufacturing".equals(id)) return Profile.manufacturingEnabled(ctx);
        if ("manufacturing_v2".equals(id)) {
            // Read straight from the bucket rather than through Profile.moduleOn(), while set()
            // still writes this id through Profile.setModule().
            return sp(ctx).getBoolean("module_manufacturing_v2", false);
        }
        if ("stock".equals(id)) return Profile.stockMaintenance(ctx);
        if ("freight".equals(id)) {
            // A bucket that has never stored the transport flag reports freight as on. Once a
            // preset writes freight off, the key exists and the stored value wins.
            return sp(ctx).contains("opt_transport")
                    ? Profile.transportEnabled(ctx) : true; // default ON when never set
        }
        return Profile.moduleOn(ctx, id);
    }

    /** Unified write — flip one part, including the SkyDb.STOCK_OFF mirror. */
    public static void set(Context ctx, String id, boolean v) {
        if ("manufacturing".equals(id)) {
            Profile.setManufacturingEnabled(ctx, v);
            return;
        }
        if ("stock".equals(id)) {
            Profile.setBool(ctx, "stockMaintenance", v);
            // STOCK_OFF is an in-memory, inverted copy of the flag. Only this path updates it, so
            // writing stockMaintenance elsewhere leaves it stale.
            SkyDb.STOCK_OFF = !v;
            return;
        }
        if ("freight".equals(id)) {
            Profile.setBool(ctx, "transport", v);
            return;
        }
        // Covers every id without a special case, including manufacturing_v2 and the special and
        // agent parts.
        Profile.setModule(ctx, id, v);
    }

    /** Show every part. */
    public static void showAll(Context ctx) {
        // Turns every part on, then records marker 1 with an empty preset name, so presetLabel()
        // shows no preset afterwards.
        for (Part p : ALL) set(ctx, p.id, true);
        mark(ctx, 1, "");
    }

    /** Are any special-mode flags on? */
    public static boolean anySpecialOn(Context ctx) {
        for (Part p : ALL) {
            if (p.group == G_SPECIAL) {
                if (on(ctx, p.id)) return true;
            }
        }
        return false;
    }

    // ==================== Registry init marker ====================

    /** The same per-firm prefsName() bucket the rest of the app uses. */
    static android.content.SharedPreferences sp(Context ctx) {
        // The bucket name comes from the current firm, so the marker, the preset name and all
        // flags are kept per firm. Mode 0 is MODE_PRIVATE.
        return ctx.getSharedPreferences(Firms.prefsName(ctx), 0);
    }

    /**
     * Renaming this key makes every bucket read marker 0 again, so ensureInit() would re-run and
     * could overwrite a new install's flags.
     */
    static final String K_MARKER = "parts_registry_v1";
    static final String K_PRESET = "parts_preset";

    /** 0 = not initialized, 1 = flags left as they were, 2 = a preset table was applied. */
    public static int marker(Context ctx) {
        return sp(ctx).getInt(K_MARKER, 0);
    }

    /** Which preset was last applied (simple/tile/trader/...
     * or special:<id>, or empty if "show all" / not yet picked). */
    public static String presetName(Context ctx) {
        return sp(ctx).getString(K_PRESET, "");
    }

    /** Internal — set marker + preset name in one commit. */
    static void mark(Context ctx, int marker, String preset) {
        // Marker and preset name go in one synchronous edit so they are never written apart. The
        // commit() result is ignored.
        sp(ctx).edit()
          .putInt(K_MARKER, marker)
          .putString(K_PRESET, preset == null ? "" : preset)
          .commit();
    }

    /**
     * Idempotent first-run initializer (only acts when the marker is 0).
     * Two outcomes:
     *   1. Existing install → looksExisting() returns true → mark=1
     *      with preset="" (leave flags alone).
     *   2. Brand-new install → apply "simple" preset (mark=2).
     */
    public static void ensureInit(Context ctx, SkyDb db) {
        // Runs at most once per firm bucket. A newly created firm bucket starts at 0 and is
        // initialised again.
        if (marker(ctx) != 0) return; // already done
        // A preset name stored with marker 0 means an earlier first-run apply did not finish.
        boolean existing = presetName(ctx).isEmpty() && looksExisting(ctx, db);
        if (existing) {
            mark(ctx, 1, ""); // mark=1, no preset — leave flags as-is
        } else {
            // Records the pending preset name with marker 0, writes every part's flag, and sets
            // marker 2 last, so an interruption mid-loop leaves the marker at 0 and init applies
            // the preset again.
            mark(ctx, 0, "simple");
            applyPreset(ctx, "simple"); // also sets mark=2 + presetName
        }
    }

    /** Does this look like an install that already has data? */
    static boolean looksExisting(Context ctx, SkyDb db) {
        android.content.SharedPreferences sp = sp(ctx);
        // 1. They ran onboarding:
        try { if (Profile.isDone(ctx)) return true; } catch (Exception ignore) {}
        // 2. They put a firm name:
        try {
            String n = Profile.company(ctx);
            if (n != null && !n.trim().isEmpty()) return true;
        } catch (Exception ignore) {}
        // 3. Any module flag is already stored:
        java.util.Map<String, ?> all = sp.getAll();
        // Any stored flag key means the user or earlier code already chose flags, and a preset
        // must not overwrite them.
        for (String k : all.keySet()) {
            if (k.startsWith("module_") || k.equals("manufacturing")
                    || k.equals("opt_stockMaintenance"))
                return true;
        }
        // 4. Any data in the DB:
        if (db != null) {
            // One try covers all three counts, so an error on bills skips parties and products
            // too. A null db skips the DB probe entirely.
            try {
                if (db.sum("SELECT COUNT(*) FROM bills") > 0) return true;
                if (db.sum("SELECT (SELECT COUNT(*) FROM customers) + (SELECT COUNT(*) FROM suppliers)") > 0) return true;
                if (db.sum("SELECT COUNT(*) FROM products") > 0) return true;
            } catch (Exception ignore) {}
        }
        return false;
    }

    // ==================== Presets ====================

    /** Business preset ids. */
    public static final String[] PRESETS = {
        "simple", "tile", "trader", "manufacturer", "services"
    };

    /**
     * Build the on/off table for a business preset. Keys are the
     * Part.id values; values are target booleans. Every part starts
     * FALSE (off), then the preset's defaults are flipped on.
     */
    public static Map<String, Boolean> presetTable(String preset) {
        // LinkedHashMap keeps ALL's order. Every id starts present as FALSE, so applying the table
        // also turns off every part the preset does not name.
        Map<String, Boolean> m = new LinkedHashMap<String, Boolean>();
        // Start with everything off, then flip on the preset's defaults.
        for (Part p : ALL) m.put(p.id, Boolean.FALSE);
        // Common defaults for any preset:
        m.put("stock", true);
        m.put("returns", true);
        m.put("brain", true);
        m.put("llmAgent", true);
        // An unrecognised preset name matches no branch and gets the "simple" defaults.
        if ("tile".equals(preset)) {
            m.put("tile", true);
            m.put("freight", true);
        } else if ("trader".equals(preset) || "manufacturer".equals(preset)) {
            m.put("orders", true);
            m.put("estimates", true);
            m.put("deliveryNote", true);
            m.put("priceLists", true);
            m.put("creditControl", true);
            m.put("bankRecon", true);
            // manufacturer = trader plus manufacturing. manufacturing_v2 stays off in every
            // preset.
            if ("manufacturer".equals(preset))
                m.put("manufacturing", true);
        } else if ("services".equals(preset)) {
            m.put("stock", false);
            m.put("otherIncome", true);
            m.put("estimates", true);
        }
        // "simple" = just defaults above.
        return m;
    }

    /** Build the on/off table for a special preset. */
    public static Map<String, Boolean> presetTableSpecial(String specialId) {
        // Start from "simple" defaults, then flip the one special.
        Map<String, Boolean> m = presetTable("simple");
        // Example: "mosque" gives stock off and returns, brain, llmAgent and mosque on. "tile"
        // keeps stock on.
        m.put(specialId, true);
        if (!"tile".equals(specialId)) m.put("stock", false);
        return m;
    }

    /** Apply an on/off table: flips every key via set(), sets marker=2,
     * and records the preset name. */
    public static void applyTable(Context ctx, Map<String, Boolean> table, String presetName) {
        // Every key is written, including false ones. Each write goes through set(), so the stock
        // mirror stays in step.
        for (Map.Entry<String, Boolean> e : table.entrySet()) {
            set(ctx, e.getKey(), e.getValue());
        }
        mark(ctx, 2, presetName == null ? "" : presetName);
    }

    /** Apply a business preset. */
    public static void applyPreset(Context ctx, String preset) {
        applyTable(ctx, presetTable(preset), preset);
    }

    /** Apply a special preset. The "specialId" is just the
     * part id — e.g. "mosque", "tile", "clinic". */
    public static void applySpecialPreset(Context ctx, String specialId) {
        // The "special:" prefix is what presetLabel() and step3() recognise.
        applyTable(ctx, presetTableSpecial(specialId), "special:" + specialId);
    }

    // ==================== Tool gate ====================

    /**
     * Map a tool name to its part gate. Returns null for ungated tools.
     *
     * Naming conventions:
     *   - "production.*" tools belong to manufacturing.
     *   - "cp.*" tools belong to contractor.
     *   - "inv.stockAdjust" belongs to stock.
     *   - "createProductionDraft" / "createRecipeDraft" belong to manufacturing.
     */
    public static String partForTool(String tool) {
        if (tool == null) return null;
        // Checked in this order. Any name that matches no rule is ungated and always allowed.
        if (tool.startsWith("production.")) return "manufacturing";
        if (tool.equals("createProductionDraft") || tool.equals("createRecipeDraft")) return "manufacturing";
        if (tool.equals("inv.stockAdjust")) return "stock";
        if (tool.startsWith("cp.")) return "contractor";
        return null; // ungated
    }

    /** Returns true if this tool is allowed by the current
     * part selection. Always true for ungated tools. */
    public static boolean toolAllowed(Context ctx, String tool) {
        String part = partForTool(tool);
        if (part == null) return true;
        return on(ctx, part);
    }

    // ==================== Context-less hooks ====================

    /** Remembers the application context of the last bound Context. */
    private static volatile Context appCtx;
    public static void bind(Context ctx) {
        // Keeps the application context, not an Activity, so the static field outlives no screen.
        // A null argument leaves the previous binding.
        if (ctx != null) appCtx = ctx.getApplicationContext();
    }
    /** Context-less gate check using the bound app context.
     * If no context was bound, the tool is allowed. */
    public static boolean toolAllowedCurrent(String tool) {
        // Read the volatile field once so the null check and the call use the same value.
        Context c = appCtx;
        if (c == null) return true;
        return toolAllowed(c, tool);
    }

    // ==================== Data counts (for the data-loss warning) ====================

    /**
     * Count of records behind a Part. Unknown part ids return -1.
     * Wrapped in try/catch so a missing table or DB error returns -1.
     */
    public static long dataCount(SkyDb db, String id) {
        // -1 means "unknown or failed". Callers treat anything <= 0 as nothing to lose, so ids
        // without a case here never trigger a warning.
        if (db == null) return -1;
        try {
            if ("orders".equals(id))           return (long) db.sum("SELECT COUNT(*) FROM orders");
            if ("estimates".equals(id))        return (long) db.sum("SELECT COUNT(*) FROM estimates");
            if ("returns".equals(id))          return (long) db.sum("SELECT COUNT(*) FROM returns");
            if ("deliveryNote".equals(id))     return (long) db.sum("SELECT COUNT(*) FROM deliveryChallans");
            if ("otherIncome".equals(id))      return (long) db.sum("SELECT COUNT(*) FROM otherIncome");
            if ("fixedAssets".equals(id))      return (long) db.sum("SELECT COUNT(*) FROM fixedAssets");
            if ("priceLists".equals(id))       return (long) db.sum("SELECT COUNT(*) FROM priceLists");
            if ("bankRecon".equals(id))        return (long) db.sum("SELECT COUNT(*) FROM bankRecons");
            if ("manufacturing".equals(id))    return (long) db.sum("SELECT COUNT(*) FROM productionBatches");
            if ("stock".equals(id))            return (long) db.sum("SELECT COUNT(*) FROM products");
            // Example: 2 contracts + 3 projects report 5.
            if ("contractor".equals(id))
                return (long) db.sum("SELECT COUNT(*) FROM cpContracts")
                     + (long) db.sum("SELECT COUNT(*) FROM cpProjects");
            if ("mosque".equals(id))
                return (long) db.sum("SELECT COUNT(*) FROM mm_income")
                     + (long) db.sum("SELECT COUNT(*) FROM mm_expenses");
            if ("school".equals(id))           return (long) db.sum("SELECT COUNT(*) FROM sc_students");
            if ("hospital".equals(id))         return (long) db.sum("SELECT COUNT(*) FROM hs_patients");
            if ("clinic".equals(id))           return (long) db.sum("SELECT COUNT(*) FROM cl_patients");
            if ("homeAgent".equals(id))        return (long) db.sum("SELECT COUNT(*) FROM ha_transactions");
            return -1; // ungated or no data table
        } catch (Exception e) { return -1; }
    }
}
