/*
 * Writes every table in SkyDb.ALL_TABLES either to a checksummed JSON document or to one sectioned
 * CSV text, and loads such JSON back into the database. Import takes two calls: parse() validates
 * the text and builds a Parsed with one ContentValues list per table, then restore() empties and
 * refills all tables in a single transaction. Between those calls a caller can show summary() for
 * confirmation. exportJson() and parse() share canonical() and sha256Hex(), so the checksum
 * written on export is recomputed the same way on import. Production batches get extra flat cost
 * keys on export; parse() maps them back and can turn them into per-head cost rows.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Backup & restore: JSON / CSV export, JSON parse and restore. */
public class Backup {

    /**
     * Every loop in export, parse and restore walks this list in this order. Tables outside it are
     * never exported, and parse() ignores any other arrays in a backup.
     */
    public static final String[] TABLES = SkyDb.ALL_TABLES;

    // ---- JSON export ----

    public static String exportJson(SkyDb sky) throws Exception {
        // An empty firm name fails the check in the two-argument overload, so no firm key is
        // written.
        return exportJson(sky, "");
    }

    /**
     * @param firmName optional firm/business name embedded in the backup so the
     * owner can tell which business a file belongs to. May be empty.
     */
    public static String exportJson(SkyDb sky, String firmName) throws Exception {
        SQLiteDatabase db = sky.getReadableDatabase();
        JSONObject root = new JSONObject();
        root.put("app", "Sky Trader");
        root.put("createdAt", SkyDb.today());
        root.put("format", "sky-trader-backup");
        root.put("version", 1);
        // When the firm key is omitted, parse() reads it back as an empty string and summary()
        // leaves out the firm line.
        if (firmName != null && !firmName.isEmpty()) root.put("firm", firmName);
        // Production batches also carry the batch-key names (bagsProduced, totalCost, ...);
        // parse() maps them back to the column names.

        JSONObject tables = new JSONObject();
        for (String table : TABLES) {
            JSONArray rowsArray = new JSONArray();
            // Table names come from the fixed TABLES list and are concatenated, because SQL
            // parameters can bind values but not identifiers.
            Cursor c = db.rawQuery("SELECT * FROM " + table, null);
            try {
                String[] cols = c.getColumnNames();
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    // Stays -1 unless the row has an INTEGER id column. The batch-cost block below
                    // runs only for ids above zero.
                    long batchId = -1;
                    for (int i = 0; i < cols.length; i++) {
                        if (c.isNull(i)) row.put(cols[i], JSONObject.NULL);
                        else {
                            int type = c.getType(i);
                            if (type == android.database.Cursor.FIELD_TYPE_INTEGER) {
                                long lv = c.getLong(i);
                                row.put(cols[i], lv);
                                if (cols[i].equals("id")) batchId = c.getLong(i);
                            } else if (type == android.database.Cursor.FIELD_TYPE_FLOAT) {
                                double dv = c.getDouble(i);
                                // Whole-valued REALs below 1e15 are written as JSON integers, so
                                // 250.0 becomes 250 while 12.5 stays 12.5. canonical() applies the
                                // same rule, so the checksum does not depend on how a number is
                                // later printed or re-read.
                                if (dv == Math.rint(dv) && Math.abs(dv) < 1e15)
                                    row.put(cols[i], (long) dv);
                                else row.put(cols[i], dv);
                            } else {
                                // Text and any other non-null type are written as their string
                                // form.
                                row.put(cols[i], c.getString(i));
                            }
                        }
                    }
                    // productionBatches rows get the batch keys and flat per-head cost totals
                    if (table.equals("productionBatches") && batchId > 0) {
                        // Copies the values under the batch keys. On import, webBatchKey() maps
                        // bagsProduced, totalCost and costPerBag back to bags, totalCostPkr and
                        // costPerBagPkr, so both names land in the same column with equal values.
                        row.put("bagsProduced", row.optDouble("bags", 0));
                        row.put("totalCost", row.optDouble("totalCostPkr", 0));
                        row.put("costPerBag", row.optDouble("costPerBagPkr", 0));
                        double rmCost = 0;
                        // Sums costPkr over this batch's material rows whose refKind is NULL or
                        // 'mat'. COALESCE gives 0 when the batch has no such rows.
                        Cursor rc = db.rawQuery("SELECT COALESCE(SUM(costPkr),0) FROM productionBatchMaterials WHERE batchId=? AND (refKind IS NULL OR refKind='mat')", new String[]{String.valueOf(batchId)});
                        try { if (rc.moveToFirst()) rmCost = rc.getDouble(0); } finally { rc.close(); }
                        double packing = 0, labour = 0, elec = 0, otherCost = 0;
                        // LEFT JOIN keeps costs whose head row is missing. Their legacyKey is null
                        // and they fall into otherCost, as does any key other than pack, labour or
                        // elec. For example, rows pack 300, pack 200, labour 500 and an unmatched
                        // 50 give packing 500, labour 500 and otherCost 50.
                        Cursor cc = db.rawQuery("SELECT c.amountPkr, h.legacyKey FROM productionBatchCosts c LEFT JOIN productionCostHeads h ON h.id=c.costHeadId WHERE c.batchId=?", new String[]{String.valueOf(batchId)});
                        try { while (cc.moveToNext()) {
                            String k = cc.getString(1); double amt = cc.getDouble(0);
                            if ("pack".equals(k)) packing += amt;
                            else if ("labour".equals(k)) labour += amt;
                            else if ("elec".equals(k)) elec += amt;
                            else otherCost += amt;
                        } } finally { cc.close(); }
                        // mapWebBatchCosts() reads these five flat keys on import. It skips any
                        // batch that also has productionBatchCosts rows in the backup, so an
                        // exported batch's costs are not counted twice.
                        row.put("rawMaterialCost", rmCost);
                        row.put("packingCost", packing);
                        row.put("labourCost", labour);
                        row.put("electricityCost", elec);
                        row.put("otherCost", otherCost);
                    }
                    rowsArray.put(row);
                }
            } finally { c.close(); }
            tables.put(table, rowsArray);
        }
        root.put("tables", tables);

        // integrity: SHA-256 over the table payload
        root.put("checksum", sha256Hex(canonical(tables)));
        return root.toString();
    }

    // ---- CSV export ----

    /** All tables as one CSV text (UTF-8 BOM, one section per table). */
    public static String exportCsv(SkyDb sky) throws Exception {
        SQLiteDatabase db = sky.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // Starts the text with a UTF-8 byte-order mark for readers that detect the encoding from
        // it.
        sb.append("\ufeff");
        for (String table : TABLES) {
            // Each section is a marker line with the table name, a header row of column names, one
            // line per row and a closing blank line.
            sb.append("=== ").append(table).append(" ===\n");
            Cursor c = db.rawQuery("SELECT * FROM " + table, null);
            try {
                String[] cols = c.getColumnNames();
                for (int i = 0; i < cols.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(csvCell(cols[i]));
                }
                sb.append('\n');
                while (c.moveToNext()) {
                    for (int i = 0; i < cols.length; i++) {
                        if (i > 0) sb.append(',');
                        // NULL becomes an empty cell, so it cannot be told apart from an empty
                        // string. Values of every column type are read through getString.
                        sb.append(c.isNull(i) ? "" : csvCell(c.getString(i)));
                    }
                    sb.append('\n');
                }
            } finally { c.close(); }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String csvCell(String s) {
        if (s == null) return "";
        // Only cells containing a comma, quote or newline are quoted, and inner quotes are
        // doubled. For example, a"b,c becomes "a""b,c".
        if (!s.contains(",") && !s.contains("\"") && !s.contains("\n")) return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    // ---- JSON import ----

    /** Result of parsing a backup file. {@code rows} maps table name → list of value maps. */
    public static class Parsed {
        public String createdAt = "";
        /**
         * parse() puts a list here for every TABLES entry, left empty when the backup has no array
         * for that table.
         */
        public java.util.HashMap<String, List<ContentValues>> rows = new java.util.HashMap<>();
        /**
         * Counts each parsed row plus each per-head cost row that mapWebBatchCosts() adds.
         */
        public int totalRows = 0;
        public String firm = "";
    }

    // Map batch keys (bagsProduced / totalCost / costPerBag) → column names
    private static String webBatchKey(String key) {
        // Reverses the extra batch keys exportJson() writes. parse() calls this only for
        // productionBatches keys, and any other key passes through unchanged.
        if (key.equals("bagsProduced")) return "bags";
        if (key.equals("totalCost")) return "totalCostPkr";
        if (key.equals("costPerBag")) return "costPerBagPkr";
        return key;
    }

    /**
     * Enforced only when the backup contains at least one financial table. In that case all nine
     * must be present as arrays, so a backup with only some financial tables is rejected.
     */
    private static final String[] REQUIRED_TABLES = {
        "products", "customers", "suppliers", "bills", "supplierOrders",
        "payments", "expenses", "journalEntries", "accounts"
    };

    // tables whose `id` is not numeric
    private static boolean noNumericId(String table) {
        // In these tables the id need not be a positive integer. parse() still rejects a repeated
        // id, comparing ids by their string form.
        return table.equals("appSettings") || table.equals("productUnits") || table.equals("brainIdem")
            || table.equals("customUnits") || table.equals("brainDrafts");
    }

    private static boolean isRealCol(String col) {
        // Columns parsed as REAL, matched by suffix or by exact name. For example, totalCostPkr
        // and qtyUsedKg match by suffix and bags matches by name.
        if (col.endsWith("Pkr") || col.endsWith("Kg") || col.endsWith("Qty") || col.endsWith("Rate") || col.endsWith("Pct") || col.endsWith("Hours") || col.endsWith("Stock")) return true;
        if (col.equals("qty") || col.equals("bags") || col.equals("freeBags") || col.equals("resaleableBags") || col.equals("damagedBags") || col.equals("plannedBags") || col.equals("wastageBags") || col.equals("reworkBags") || col.equals("rejectedBags")
            || col.equals("qtyChange") || col.equals("qtyPerUnit") || col.equals("lineTotal") || col.equals("discValue") || col.equals("packWeightValue")
            || col.equals("baseQty") || col.equals("unitFactor")) return true;
        return false;
    }
    /**
     * In parse(), a numeric column rejects booleans, strings and non-finite numbers.
     */
    private static boolean isNumericCol(String col) { return isIntCol(col) || isRealCol(col); }
    // numeric columns that must not be null
    private static boolean isRequiredNumCol(String col) {
        // A JSON null in any of these columns fails parse(). The check runs after batch-key
        // mapping, so a null bagsProduced is rejected as bags.
        return col.equals("bags") || col.equals("totalPkr") || col.equals("amountPkr") || col.equals("qtyUsedKg") || col.equals("lineTotal") || col.equals("qty");
    }

    /** canonical JSON serialization: sorted keys, recursive.
     *  Arrays keep order. Numbers: integral→long string, fractional→double repr. Strings→quoted JSON. */
    private static String canonical(Object v) {
        // Produces key-order-independent text for the checksum, because a re-parsed JSONObject
        // need not list its keys in the order they were written.
        StringBuilder sb = new StringBuilder();
        canonicalInto(v, sb);
        return sb.toString();
    }
    private static void canonicalInto(Object v, StringBuilder sb) {
        if (v == null || v == JSONObject.NULL) { sb.append("null"); return; }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            java.util.List<String> keys = new java.util.ArrayList<>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) keys.add(it.next());
            java.util.Collections.sort(keys);
            sb.append('{'); boolean first = true;
            for (String k : keys) {
                if (!first) sb.append(','); first = false;
                sb.append(JSONObject.quote(k)).append(':');
                // A value that cannot be read is written as null rather than aborting the hash.
                try { canonicalInto(o.get(k), sb); } catch (Exception e) { sb.append("null"); }
            }
            sb.append('}'); return;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            sb.append('[');
            for (int i = 0; i < a.length(); i++) { if (i > 0) sb.append(','); try { canonicalInto(a.get(i), sb); } catch (Exception e) { sb.append("null"); } }
            sb.append(']'); return;
        }
        if (v instanceof Number) {
            // Every number is compared as a double: 7, 7L and 7.0 all give 7, and 2.5 gives 2.5.
            // Whole values of 1e15 or more keep the double form, so 2e15 gives 2.0E15.
            double d = ((Number) v).doubleValue();
            // integral values below 1e15 → long string
            if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append(String.valueOf((long) d));
            else sb.append(String.valueOf(d));
            return;
        }
        if (v instanceof Boolean) { sb.append(((Boolean) v).booleanValue() ? "true" : "false"); return; }
        // Strings and any other object are quoted through JSONObject.quote, which escapes quotes
        // and control characters.
        sb.append(JSONObject.quote(String.valueOf(v)));
    }

    private static String sha256Hex(String s) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // Hashes the UTF-8 bytes. The & 0xff stops a negative byte from printing sign-extended, so
        // the result is 64 lowercase hex characters.
        byte[] b = md.digest(s.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format(java.util.Locale.US, "%02x", x & 0xff));
        return hex.toString();
    }

    private static boolean isIntCol(String col) {
        // Columns restored as INTEGER: id, every name ending in Id, and flags and counts listed by
        // name. parse() checks this before isRealCol and truncates these values with longValue(),
        // so 3.9 becomes 3.
        return col.equals("id") || col.endsWith("Id") || col.equals("isPrivate")
            || col.equals("isActive") || col.equals("isPerBag") || col.equals("sortOrder")
            || col.equals("present") || col.equals("deliveryByUs")
            || col.equals("version") || col.equals("isDefault") || col.equals("days") || col.equals("closed")
            || col.equals("isSystem") || col.equals("versionNo") || col.equals("paymentTermsDays") || col.equals("reversalOf");
    }

    /**
     * Fails at the first problem with a message from Str.t and writes nothing to the database.
     * Non-JSON text, a wrong format marker, any version other than 1, missing tables, a checksum
     * mismatch, a missing required table, a bad or duplicate id, or a bad numeric value each end
     * the parse.
     */
    public static Parsed parse(String json) throws Exception {
        JSONObject root;
        try { root = new JSONObject(json); }
        catch (Exception e) { throw new Exception(Str.t("error.backup.not.a.backup")); }
        // The marker and version must equal what exportJson() writes. A missing version reads as
        // -1 and fails.
        if (!"sky-trader-backup".equals(root.optString("format", ""))) throw new Exception(Str.t("error.backup.bad.format"));
        if (root.optInt("version", -1) != 1) throw new Exception(Str.t("error.backup.unsupported.version"));
        JSONObject tables = root.optJSONObject("tables");
        if (tables == null) throw new Exception(Str.t("error.backup.no.tables"));
        // verify checksum
        if (root.has("checksum") && !root.isNull("checksum")) {
            // Verified only when a non-null checksum is present, so a file without one skips this
            // step. The hash is recomputed from the re-parsed tables and matches the export
            // because canonical() sorts keys and normalizes numbers.
            String expected = sha256Hex(canonical(tables));
            String got = root.optString("checksum", "");
            if (!expected.equals(got)) throw new Exception(Str.t("error.backup.checksum.mismatch"));
        }
        // require financial collections when financial data present
        String[] financial = {"bills", "supplierOrders", "payments", "expenses", "journalEntries", "accounts"};
        boolean hasFinancial = false;
        // One financial table is enough to trigger the full REQUIRED_TABLES check.
        for (String ft : financial) if (tables.has(ft)) { hasFinancial = true; break; }
        if (hasFinancial) {
            for (String req : REQUIRED_TABLES) {
                if (!tables.has(req) || tables.optJSONArray(req) == null)
                    throw new Exception(Str.t("error.backup.missing.collection") + req);
            }
        }
        Parsed p = new Parsed();
        p.createdAt = root.optString("createdAt", "");
        p.firm = root.optString("firm", "");
        for (String table : TABLES) {
            List<ContentValues> rowList = new ArrayList<>();
            JSONArray arr = tables.optJSONArray(table);
            if (arr != null) {
                java.util.HashSet<String> seenIds = new java.util.HashSet<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // validate numeric id; tables with non-numeric id exempt
                    if (!noNumericId(table)) {
                        // The id must be a JSON number that is whole and above zero. 7 and 7.0
                        // pass, while 0, -2, 3.5, the string "7" and null fail. The error names
                        // the 1-based row position.
                        Object idv = (obj.has("id") && !obj.isNull("id")) ? obj.get("id") : null;
                        if (!(idv instanceof Number) || ((Number) idv).doubleValue() != Math.rint(((Number) idv).doubleValue()) || ((Number) idv).doubleValue() <= 0)
                            throw new Exception(Str.t("error.backup.bad.number") + table + " #" + (i + 1) + " (id)");
                        // Duplicates are compared by long value, so 7 and 7.0 count as the same
                        // id.
                        if (!seenIds.add(String.valueOf(((Number) idv).longValue()))) throw new Exception(Str.t("error.backup.duplicate.id") + table + " #" + ((Number) idv).longValue());
                    } else {
                        // Here the id may be missing or non-numeric; only a repeat is rejected.
                        if (obj.has("id") && !obj.isNull("id") && !seenIds.add(String.valueOf(obj.get("id")))) throw new Exception(Str.t("error.backup.duplicate.id") + table + " #" + obj.get("id"));
                    }
                    ContentValues cv = new ContentValues();
                    java.util.Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // val keeps its JSON type: a Number, Boolean, String, JSONObject.NULL, or
                        // a nested object or array.
                        Object val = obj.get(key);
                        // map batch keys before validation and the column filter in restore()
                        if (table.equals("productionBatches")) key = webBatchKey(key);
                        if (val == JSONObject.NULL) {
                            if (isRequiredNumCol(key)) throw new Exception(Str.t("error.backup.bad.number") + table + " #" + (i + 1) + " (" + key + ")");
                            cv.putNull(key); continue;
                        }
                        if (val instanceof Number) {
                            // Only numeric columns are checked for NaN or infinity. Integer
                            // columns then truncate; every other column keeps a double, including
                            // a text column that was given a number.
                            if (isNumericCol(key) && !Double.isFinite(((Number) val).doubleValue())) throw new Exception(Str.t("error.backup.bad.number") + table + " #" + (i + 1) + " (" + key + ")");
                            if (isIntCol(key)) cv.put(key, ((Number) val).longValue());
                            else cv.put(key, ((Number) val).doubleValue());
                        } else if (val instanceof Boolean) {
                            // boolean on a numeric col is rejected
                            if (isNumericCol(key)) throw new Exception(Str.t("error.backup.bad.number") + table + " #" + (i + 1) + " (" + key + ")");
                            // A boolean on a non-numeric column is stored as 1 or 0.
                            cv.put(key, (Boolean) val ? 1 : 0);
                        } else {
                            // non-null non-number non-bool on numeric col
                            if (isNumericCol(key)) throw new Exception(Str.t("error.backup.bad.number") + table + " #" + (i + 1) + " (" + key + ")");
                            // Strings are stored as they are, and nested objects or arrays as
                            // their JSON text.
                            cv.put(key, String.valueOf(val));
                        }
                    }
                    // map alternative material keys to qtyUsedKg / costPkr
                    if (table.equals("productionBatchMaterials")) {
                        // An alias is used only when the canonical key is absent, and the first
                        // alias wins: qtyUsed over actualConsumption, cost over amount. The alias
                        // keys stay in cv, and restore() drops them unless they are local columns.
                        if (!cv.containsKey("qtyUsedKg")) {
                            if (cv.containsKey("qtyUsed")) cv.put("qtyUsedKg", cv.getAsDouble("qtyUsed"));
                            else if (cv.containsKey("actualConsumption")) cv.put("qtyUsedKg", cv.getAsDouble("actualConsumption"));
                        }
                        if (!cv.containsKey("costPkr")) {
                            if (cv.containsKey("cost")) cv.put("costPkr", cv.getAsDouble("cost"));
                            else if (cv.containsKey("amount")) cv.put("costPkr", cv.getAsDouble("amount"));
                        }
                    }
                    rowList.add(cv);
                    p.totalRows++;
                }
            }
            // Every TABLES entry gets a list, even an empty one, and restore() empties all tables
            // first, so a table the backup omits ends up empty.
            p.rows.put(table, rowList);
        }
        // batches with only flat cost columns get per-head productionBatchCosts rows
        mapWebBatchCosts(p);
        return p;
    }

    /** See parse(): synthesize per-cost-head rows for batches that carry flat cost
     *  columns but no productionBatchCosts rows. Batches that already have cost
     *  rows are skipped, so they are not counted twice. */
    private static void mapWebBatchCosts(Parsed p) {
        List<ContentValues> batches = p.rows.get("productionBatches");
        // Without batches there is nothing to map; otherwise the productionBatchCosts list is
        // created if needed so new rows can be appended to it.
        if (batches == null || batches.isEmpty()) return;
        List<ContentValues> costs = p.rows.get("productionBatchCosts");
        if (costs == null) { costs = new ArrayList<>(); p.rows.put("productionBatchCosts", costs); }
        java.util.HashSet<Long> hasCosts = new java.util.HashSet<>();
        // Batches that already have cost rows are skipped entirely.
        for (ContentValues cv : costs) if (cv.containsKey("batchId") && cv.get("batchId") != null) hasCosts.add(cv.getAsLong("batchId"));
        // batches whose material rows are restored already carry their raw-material cost
        java.util.HashSet<Long> hasMats = new java.util.HashSet<>();
        List<ContentValues> mats = p.rows.get("productionBatchMaterials");
        // A batch with material rows keeps its raw-material cost through those rows, so its
        // rawMaterialCost is not turned into a cost row.
        if (mats != null) for (ContentValues cv : mats) if (cv.get("batchId") != null) hasMats.add(cv.getAsLong("batchId"));
        // legacyKey → id / name of imported cost heads
        java.util.HashMap<String, Long> headIds = new java.util.HashMap<>();
        java.util.HashMap<String, String> headNames = new java.util.HashMap<>();
        List<ContentValues> heads = p.rows.get("productionCostHeads");
        if (heads != null) for (ContentValues cv : heads) {
            // Only heads with both a legacyKey and an id are usable. A later head with the same
            // legacyKey replaces an earlier one.
            if (cv.getAsString("legacyKey") != null && cv.getAsLong("id") != null) {
                headIds.put(cv.getAsString("legacyKey"), cv.getAsLong("id"));
                headNames.put(cv.getAsString("legacyKey"), cv.getAsString("name"));
            }
        }
        // flat per-batch cost columns → (cost head legacyKey, fallback name)
        String[][] colMap = {
            {"packingCost", "pack", "پیکنگ"}, {"labourCost", "labour", "مزدوری"},
            {"electricityCost", "elec", "بجلی"}, {"otherCost", "other", "دیگر خرچ"},
            {"rawMaterialCost", "", "خام مال (ویب بیک اپ سے)"},
        };
        for (ContentValues b : batches) {
            Long bid = b.getAsLong("id");
            if (bid == null || hasCosts.contains(bid)) continue;
            boolean any = false;
            // A batch is processed if it has at least one flat cost key, even one holding zero.
            for (String[] cm : colMap) if (b.containsKey(cm[0])) { any = true; break; }
            if (!any) continue;
            // bags defaults to 0 when it is missing.
            double bags = (b.containsKey("bags") && b.getAsDouble("bags") != null) ? b.getAsDouble("bags") : 0;
            for (String[] cm : colMap) {
                Double amt = b.getAsDouble(cm[0]);
                // A zero or missing amount adds no row.
                if (amt == null || amt == 0) continue;
                if (cm[0].equals("rawMaterialCost") && hasMats.contains(bid)) continue;
                ContentValues row = new ContentValues();
                row.put("batchId", bid);
                // The head is looked up by legacyKey among the imported heads. rawMaterialCost has
                // an empty key, so it and any key with no matching head get costHeadId 0 and the
                // fallback label from colMap.
                Long hid = cm[1].isEmpty() ? null : headIds.get(cm[1]);
                row.put("costHeadId", hid != null ? hid : 0L);
                String headName = hid != null ? headNames.get(cm[1]) : null;
                row.put("headName", headName != null ? headName : cm[2]);
                // Per-bag rate: packingCost 5000 over 200 bags gives 25. With no bags the rate is
                // 0 instead of a division by zero.
                row.put("ratePkr", bags > 0 ? amt / bags : 0d);
                row.put("amountPkr", amt);
                costs.add(row);
                p.totalRows++;
            }
        }
    }

    /** Replace all table contents with the parsed backup, in one transaction. */
    public static void restore(SkyDb sky, Parsed p) {
        SQLiteDatabase db = sky.getWritableDatabase();
        // filter restored columns to ones that exist locally, so a backup
        // from a newer/older app version can't crash the whole restore transaction.
        java.util.HashMap<String, java.util.Set<String>> cols = new java.util.HashMap<>();
        for (String t : TABLES) {
            java.util.Set<String> cs = new java.util.HashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + t + ")", null);
            try { while (c.moveToNext()) cs.add(c.getString(1)); } finally { c.close(); }
            cols.put(t, cs);
        }
        db.beginTransaction();
        try {
            // Every table is emptied first, including tables the backup left empty.
            for (String table : TABLES) db.delete(table, null, null);
            for (String table : TABLES) {
                List<ContentValues> rowList = p.rows.get(table);
                if (rowList == null) continue;
                java.util.Set<String> localCols = cols.get(table);
                for (ContentValues cv : rowList) {
                    ContentValues filtered = new ContentValues();
                    for (java.util.Map.Entry<String, Object> e : cv.valueSet()) {
                        // Drops keys with no local column, such as the flat cost keys and material
                        // aliases that parse() leaves in place.
                        if (!localCols.contains(e.getKey())) continue;
                        Object v = e.getValue();
                        // The Integer branch takes the 1/0 values parse() stores for booleans. Any
                        // other type is stored as text.
                        if (v == null) filtered.putNull(e.getKey());
                        else if (v instanceof Long) filtered.put(e.getKey(), (Long) v);
                        else if (v instanceof Double) filtered.put(e.getKey(), (Double) v);
                        else if (v instanceof Integer) filtered.put(e.getKey(), (Integer) v);
                        else filtered.put(e.getKey(), String.valueOf(v));
                    }
                    // A failed insert throws before setTransactionSuccessful, so endTransaction
                    // rolls back the deletes as well and the old data stays in place.
                    db.insertOrThrow(table, null, filtered);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // These calls run only after a commit with no exception, and they run outside the
        // transaction.
        SkyDb.seedTermsIfEmpty(db);
        SkyDb.seedDefaultLocation(db);
        Journal.seedChart(db);
        // After the contents are replaced, the account cache is invalidated, Journal.dirty is set
        // and SkyDb.DATA_GEN is incremented.
        Journal.invalidateAcctCache();
        Journal.dirty = true;
        SkyDb.DATA_GEN++;
    }

    /** Summary line for the confirm dialog: row counts per interesting table. */
    public static String summary(Parsed p) {
        StringBuilder sb = new StringBuilder();
        // Lines for the backup date, the firm if one is set and the total row count, followed by
        // counts for a fixed list of tables on one line.
        sb.append("بیک اپ تاریخ: ").append(p.createdAt).append("\n");
        if (p.firm != null && !p.firm.isEmpty()) sb.append("فرم: ").append(p.firm).append("\n");
        sb.append("کُل اندراج: ").append(p.totalRows).append("\n");
        String[][] want = {
            {"customers", "گاہک"}, {"suppliers", "سپلائر"}, {"bills", "بل"},
            {"supplierOrders", "خریداریاں"}, {"productionBatches", "پیداوار"},
            {"labourAccounts", "مزدور"}, {"products", "پروڈکٹ"}, {"expenses", "اخراجات"},
        };
        for (String[] w : want) {
            List<ContentValues> rows = p.rows.get(w[0]);
            // A table with no list counts as 0. totalRows includes synthesized cost rows, so it
            // can be larger than the number of rows read from the file.
            sb.append(w[1]).append(": ").append(rows == null ? 0 : rows.size()).append("  ");
        }
        return sb.toString();
    }
}
