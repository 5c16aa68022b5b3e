/*
 * Copies legacy manufacturing data (formulation versions, per-product BOMs, production batches and
 * job works) into the V2 tables, one record at a time. run calls four migrate methods in a fixed
 * order and records start, finish and counts in mfg2MigrationLog. Each copied record gets a
 * mfg2MigrationMap row keyed by kind and legacy id, which later runs check to skip it. Bad records
 * and bad lines are written to mfg2MigrationExceptions and the loop moves on. reset deletes every
 * mapped V2 copy and clears the map, so a fresh run becomes possible.
 */
package com.ralnoza.app;

import android.content.ContentValues;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * پرانے نظام (فارمولا ورژن، BOM، پیداوار، جاب ورک) سے مینوفیکچرنگ V2 جدولوں میں منتقلی۔
 *
 * ہر منتقل شدہ legacy آئٹم اپنے ماخذ ہیش (SHA-256) کے ساتھ mfg2MigrationMap میں درج ہوتا ہے، اس لیے
 * دوبارہ ران پر وہ چھوڑ دیا جاتا ہے۔ ٹوٹے یا خراب ریکارڈ استثنا قطار میں جاتے ہیں؛ باقی دستاویزیں
 * منتقل ہوتی رہتی ہیں۔
 */
public class Mfg2Migrate {

    /** منتقلی مکمل (settings flag) — اسٹارٹ اپ «ایک بار» عملدرآمد اسی سے۔ */
    public static boolean done(SkyDb db) {
        // Any failure reading the setting counts as "not done", so ensure will attempt run again
        // rather than treat the migration as finished.
        try { return "done".equals(db.getSetting("mfg2_migration_state", "")); }
        catch (Exception e) { return false; }
    }

    /** اسٹارٹ اپ عملدرآمد: منتقلی ابھی مکمل نہیں تو خودکار منتقلی؛ کوئی بھی خرابی نگل لی جاتی ہے۔ */
    public static void ensure(SkyDb db) {
        // Everything is swallowed, including the exception run rethrows after marking its log row
        // "failed". A failed startup run therefore leaves the state unset, and the next ensure
        // call retries it.
        try {
            if (done(db)) return;
            run(db);
        } catch (Exception ignored) {}
    }

    /**
     * Highest id means the newest run, whatever its status. Returns null both when no run has
     * happened and when the query fails.
     */
    public static SkyDb.Row lastLog(SkyDb db) {
        try { return db.one("SELECT * FROM mfg2MigrationLog ORDER BY id DESC LIMIT 1"); }
        catch (Exception e) { return null; }
    }

    /**
     * Covers rows from every batch, because the query has no batchId filter. Read errors give an
     * empty list rather than an exception.
     */
    public static List<SkyDb.Row> exceptions(SkyDb db) {
        try { return db.query("SELECT * FROM mfg2MigrationExceptions ORDER BY id"); }
        catch (Exception e) { return new ArrayList<>(); }
    }

    /**
     * The COUNT(*) comes back through db.sum as a double and is cast to long. Errors give 0.
     */
    public static long mappedCount(SkyDb db) {
        try { return (long) db.sum("SELECT COUNT(*) FROM mfg2MigrationMap"); }
        catch (Exception e) { return 0; }
    }

    /** یہ legacy آئٹم پچھلی منتقلی سے قبضہ شدہ ہے؟ */
    private static boolean mapped(SkyDb db, String kind, long legacyId) {
        // For kind "bom" the legacyId is the product id, not a row id. The other kinds use the
        // legacy document id.
        return db.one("SELECT id FROM mfg2MigrationMap WHERE kind=? AND legacyId=?",
            kind, String.valueOf(legacyId)) != null;
    }

    /** منتقلی رن — پہلے سے منتقل شدہ آئٹم چھوڑ دیے جاتے ہیں۔ */
    public static Result run(SkyDb db) {
        Result res = new Result();
        // Dashes and colons are removed before "T" becomes a dash. The dash between date and time
        // in the id is therefore the only dash left.
        res.batchId = "MIG-" + SkyDb.nowIso().replace(":", "").replace("-", "").replace("T", "-");
        res.ran = true;
        ContentValues l = new ContentValues();
        l.put("batchId", res.batchId);
        l.put("startedAt", SkyDb.nowIso());
        l.put("status", "running");
        l.put("note", "");
        // The log row is inserted before the try block, so even a run that throws leaves a row,
        // updated to "failed" in the catch.
        long logId = db.insert("mfg2MigrationLog", l);
        // The order matters: recipes run before productions so that mappedVersionId can find
        // recipe map rows written earlier in the same run. Failures of single records are caught
        // inside each migrate method. Only errors outside those per-record try blocks reach the
        // catch below, such as a failing query on a legacy table.
        try {
            migrateRecipes(db, res);
            migrateBoms(db, res);
            migrateProductions(db, res);
            migrateJobWorks(db, res);
            ContentValues done = new ContentValues();
            done.put("finishedAt", SkyDb.nowIso());
            done.put("status", "done");
            done.put("bomCount", res.bom);
            done.put("recipeCount", res.recipe);
            done.put("productionCount", res.production);
            done.put("jobWorkCount", res.jobWork);
            done.put("exceptionCount", res.exceptions);
            // Counts cover this run only. Records skipped because they were already mapped are
            // counted in res.skipped, which is not written to the log.
            db.update("mfg2MigrationLog", done, logId);
            // From here on done() returns true, so ensure stops calling run at startup. This holds
            // even when exception rows were written.
            db.setSetting("mfg2_migration_state", "done");
            db.setSetting("mfg2_migration_batch", res.batchId);
            Mfg2.audit(db, "منتقلی", logId, "پرانے نظام سے V2 منتقلی مکمل — فارمولے "
                + (res.bom + res.recipe) + "، پیداوار تاریخ " + res.production + "، جاب ورک "
                + res.jobWork + "، استثنائی قطاریں " + res.exceptions + " (بیچ " + res.batchId + ")");
            return res;
        } catch (Exception e) {
            ContentValues f = new ContentValues();
            f.put("finishedAt", SkyDb.nowIso());
            f.put("status", "failed");
            f.put("note", String.valueOf(e.getMessage()));
            try { db.update("mfg2MigrationLog", f, logId); } catch (Exception ignored) {}
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** ایک legacy آئٹم کے نقل ہونے کا سراغ۔ */
    private static void writeMap(SkyDb db, Result res, String kind, String legacyTable,
                                 long legacyId, long newId, String sourceHash) {
        // The row records the kind, the legacy table and id, the new V2 id and the batch. The
        // source hash fingerprints the legacy data as it was read.
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("legacyTable", legacyTable);
        v.put("legacyId", legacyId);
        v.put("newId", newId);
        v.put("batchId", res.batchId);
        v.put("sourceHash", sourceHash);
        v.put("migratedAt", SkyDb.nowIso());
        db.insert("mfg2MigrationMap", v);
    }

    /** استثنا قطار — ٹوٹا/خراب ریکارڈ نام زد ہو کر درج، استثنا گنتی بڑھتی ہے۔ */
    private static void writeException(SkyDb db, Result res, String kind, String legacyTable,
                                       long legacyId, String label, String reason) {
        // A null label is stored as an empty string. Every call adds one to res.exceptions, so
        // line-level rows count as much as whole-document rows.
        ContentValues v = new ContentValues();
        v.put("batchId", res.batchId);
        v.put("kind", kind);
        v.put("legacyTable", legacyTable);
        v.put("legacyId", legacyId);
        v.put("label", label == null ? "" : label);
        v.put("reason", reason);
        v.put("createdAt", SkyDb.nowIso());
        db.insert("mfg2MigrationExceptions", v);
        res.exceptions++;
    }

    // ============================================================ hashes

    /** ماخذ ریکارڈ کا SHA-256 فنگرپرنٹ (sourceHash)۔ */
    static String hash(String text) {
        // Hashes the UTF-8 bytes and returns 64 lowercase hex characters. Any failure returns an
        // empty string instead of throwing.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The mask turns each signed byte into 0–255, so "%02x" always prints exactly two
            // digits.
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    // ============================================================ recipes (formulationVersions)

    private static void migrateRecipes(SkyDb db, Result res) {
        // Reads every legacy version in id order. The filter is done in Java, not SQL.
        for (SkyDb.Row v : db.query("SELECT * FROM formulationVersions ORDER BY id")) {
            // Versions already marked engine "v2" are native V2 data. They are neither copied nor
            // counted as skipped.
            if ("v2".equals(v.s("engine"))) continue;       // V2 ورژن — منتقلی کی ضرورت نہیں
            long legacyId = v.id;
            // A record already in the map is skipped. Records that failed earlier have no map row,
            // so each run retries them and adds fresh exception rows for them.
            if (mapped(db, "recipe", legacyId)) { res.skipped++; continue; }
            long prodId = v.l("productId");
            String label = "فارمولا ورژن " + v.l("versionNo") + " — "
                + Journal.prodName(db, prodId);
            try {
                // The product must exist, otherwise the whole version becomes one exception row
                // and its lines are never examined.
                if (db.one("SELECT id FROM products WHERE id=?", String.valueOf(prodId)) == null)
                    throw new MigFail("پروڈکٹ موجود نہیں (شناخت " + prodId + ")");
                List<Mfg2.BomLineIn> lines = new ArrayList<>();
                // The hash input is the header fields plus every line's materialId, qtyPerUnit and
                // unit. Lines that are later rejected are included too, so the hash reflects the
                // full source.
                StringBuilder hashBase = new StringBuilder("recipe|").append(legacyId).append("|")
                    .append(prodId).append("|").append(v.s("effectiveFrom"));
                for (SkyDb.Row l : db.query("SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                        String.valueOf(legacyId))) {
                    hashBase.append(";").append(l.l("materialId")).append(",")
                        .append(l.d("qtyPerUnit")).append(",").append(l.s("unit"));
                    // validatedLine returns null for a bad line after writing its own exception
                    // row. The version can still migrate with only its good lines.
                    lines.add(validatedLine(db, res, "recipe", "formulationVersionLines",
                        legacyId, label, l));
                }
                lines = onlyValid(lines);
                // This exception row is in addition to any line rows already written. For example,
                // a version with two lines that both fail leaves three exception rows.
                if (lines.isEmpty()) throw new MigFail("کوئی درست لائن نہیں — پورا فارمولا روک دیا گیا");
                final String h = hash(hashBase.toString());
                // A zero or negative base output would be meaningless as a divisor for per-unit
                // quantities, so it is replaced with 1.
                final double baseOut = v.d("baseOutputQty") > 0 ? v.d("baseOutputQty") : 1;
                final List<Mfg2.BomLineIn> fl = lines;
                final long legacyId0 = legacyId;
                // Creating the BOM version and writing its map row are run together through
                // db.runInTxn. The map row is written only after createBomVersion returns an id.
                db.runInTxn(new Runnable() { public void run() {
                    Mfg2.BomResult r = Mfg2.createBomVersion(db, 0, prodId, baseOut,
                        v.s("outputUnit"), v.s("effectiveFrom"),
                        "پرانے فارمولے سے منتقل شدہ (اصل ورژن " + v.l("versionNo")
                            + ") — بیچ " + res.batchId, fl, new ArrayList<Mfg2.BomExpenseIn>());
                    writeMap(db, res, "recipe", "formulationVersions", legacyId0, r.versionId, h);
                }});
                // Counted only after the transaction call returns without throwing. A throw goes
                // to the generic catch and is recorded with the "منتقلی ناکام" prefix.
                res.recipe++;
            } catch (MigFail e) {
                writeException(db, res, "recipe", "formulationVersions", legacyId, label, e.getMessage());
            } catch (Exception e) {
                writeException(db, res, "recipe", "formulationVersions", legacyId, label,
                    "منتقلی ناکام: " + e.getMessage());
            }
        }
    }

    // ============================================================ bom (bomMaterials + bomCosts)

    private static void migrateBoms(SkyDb db, Result res) {
        // پرانے BOM والی سب پروڈکٹس (مواد یا لاگت، کسی میں بھی)
        HashSet<Long> prodIds = new HashSet<>();
        // Collects product ids from both tables. A product with only costs and no materials is
        // still visited and then fails for having no valid lines.
        for (SkyDb.Row r : db.query("SELECT productId FROM bomMaterials"))
            prodIds.add(r.l("productId"));
        for (SkyDb.Row r : db.query("SELECT productId FROM bomCosts"))
            prodIds.add(r.l("productId"));
        // HashSet order is unspecified, so products are not processed in id order. Nothing here
        // depends on that order.
        for (long prodId : prodIds) {
            if (mapped(db, "bom", prodId)) { res.skipped++; continue; }
            String label = "فارمولا (BOM) — " + Journal.prodName(db, prodId);
            try {
                SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                    String.valueOf(prodId));
                // A missing product stops the whole BOM for it. The label computed above still
                // names it through Journal.prodName.
                if (prod == null) throw new MigFail("پروڈکٹ موجود نہیں (شناخت " + prodId + ")");
                List<Mfg2.BomLineIn> lines = new ArrayList<>();
                // The hash covers refKind, refId, qty, unit and rate of each material, then name,
                // amount and account of each cost. Negative costs are included even though they
                // are not migrated.
                StringBuilder hashBase = new StringBuilder("bom|").append(prodId);
                for (SkyDb.Row l : db.bomMaterials(prodId)) {
                    hashBase.append(";").append(l.s("refKind")).append(",")
                        .append(l.l("refId")).append(",").append(l.d("qty"))
                        .append(",").append(l.s("qtyUnit")).append(",").append(l.d("ratePkr"));
                    lines.add(validatedBomLine(db, res, prodId, label, l));
                }
                List<Mfg2.BomExpenseIn> exps = new ArrayList<>();
                for (SkyDb.Row c : db.bomCosts(prodId)) {
                    hashBase.append(";cost,").append(c.s("name")).append(",")
                        .append(c.d("amountPkr")).append(",").append(c.l("accountId"));
                    if (c.d("amountPkr") < 0) {     // منفی لاگت الگ استثنا؛ باقی BOM منتقل ہوتا ہے
                        writeException(db, res, "bomcost", "bomCosts", c.id,
                            label + " — " + c.s("name"), "لاگت منفی ہے");
                        continue;
                    }
                    // Zero-amount costs pass the check above and are kept as expenses.
                    exps.add(new Mfg2.BomExpenseIn(c.s("name"), "unit",
                        c.d("amountPkr"), 0, c.l("accountId")));
                }
                // Only material lines decide whether the BOM migrates. A product whose lines are
                // all invalid is refused even if it has valid costs, and those costs are not
                // copied.
                lines = onlyValid(lines);
                if (lines.isEmpty()) throw new MigFail("کوئی درست لائن نہیں — پورا فارمولا روک دیا گیا");
                final String h = hash(hashBase.toString());
                final List<Mfg2.BomLineIn> fl = lines;
                final List<Mfg2.BomExpenseIn> fe = exps;
                final String outUnit = prod.s("unit");
                final long prodId0 = prodId;
                // The legacy BOM has no version or date, so the copy uses output quantity 1, the
                // product's unit and today's date as its effective date.
                db.runInTxn(new Runnable() { public void run() {
                    Mfg2.BomResult r = Mfg2.createBomVersion(db, 0, prodId0, 1, outUnit,
                        SkyDb.today(), "پرانے نظام (BOM) سے منتقل شدہ — بیچ " + res.batchId,
                        fl, fe);
                    writeMap(db, res, "bom", "bomMaterials+bomCosts", prodId0, r.versionId, h);
                }});
                res.bom++;
            } catch (MigFail e) {
                writeException(db, res, "bom", "bomMaterials+bomCosts", prodId, label, e.getMessage());
            } catch (Exception e) {
                writeException(db, res, "bom", "bomMaterials+bomCosts", prodId, label,
                    "منتقلی ناکام: " + e.getMessage());
            }
        }
    }

    /** BOM لائن کی تصدیق — خراب لائن استثنا قطار میں درج ہو کر null لوٹاتی ہے۔ */
    private static Mfg2.BomLineIn validatedBomLine(SkyDb db, Result res, long prodId,
                                                   String label, SkyDb.Row l) {
        // Any refKind other than "prod", including empty, is treated as raw material.
        String kind = "prod".equals(l.s("refKind")) ? "prod" : "mat";
        long refId = l.l("refId");
        String name = l.s("materialName");
        // The legacy qty and qtyUnit are passed unchanged. A material line whose unit has no kg
        // factor is rejected in lineProblem.
        String problem = lineProblem(db, kind, refId, l.d("qty"), l.s("qtyUnit"));
        if (problem != null) {
            writeException(db, res, "bomline", "bomMaterials", l.id,
                label + " — " + name, problem);
            return null;
        }
        // Wastage is always 0 here because the legacy BOM row carries no wastage value to copy.
        return new Mfg2.BomLineIn(kind, refId, name, l.d("qty"), l.s("qtyUnit"), 0);
    }

    /** فارمولا ورژن لائن کی تصدیق — خراب لائن استثنا قطار میں درج ہو کر null لوٹاتی ہے۔ */
    private static Mfg2.BomLineIn validatedLine(SkyDb db, Result res, String kind,
                                                String legacyTable, long docId, String label, SkyDb.Row l) {
        // As in validatedBomLine, anything other than "prod" maps to "mat".
        String refKind = "prod".equals(l.s("refKind")) ? "prod" : "mat";
        // Lines with a positive refId use it, and others fall back to materialId. A line with
        // refId 0 and materialId 7 is therefore checked against id 7.
        long refId = l.l(l.l("refId") > 0 ? "refId" : "materialId");
        String name = l.s("materialName");
        double qty = l.d("qtyPerUnit");
        String unit = l.s("unit");
        String problem = lineProblem(db, refKind, refId, qty, unit);
        if (problem != null) {
            // The exception kind combines the caller's kind with "line", so recipe lines are
            // recorded as "recipeline".
            writeException(db, res, kind + "line", legacyTable, l.id,
                label + " — " + name, problem);
            return null;
        }
        // Unlike BOM lines, formulation lines keep their own wastagePct.
        return new Mfg2.BomLineIn(refKind, refId, name, qty, unit, l.d("wastagePct"));
    }

    /**
     * Returns the first problem found as a message, or null when the line is usable.
     */
    private static String lineProblem(SkyDb db, String refKind, long refId, double qty, String unit) {
        // Quantity is checked before any lookup, so a zero-quantity line referring to a missing
        // item reports only the quantity.
        if (qty <= 0) return "مقدار صفر یا منفی ہے";
        if ("prod".equals(refKind)) {
            if (db.one("SELECT id FROM products WHERE id=?", String.valueOf(refId)) == null)
                return "تیار پروڈکٹ موجود نہیں (شناخت " + refId + ")";
        } else {
            if (db.one("SELECT id FROM rawMaterials WHERE id=?", String.valueOf(refId)) == null)
                return "مواد موجود نہیں (شناخت " + refId + ")";
            // Only raw-material lines must have a unit convertible to weight. Product lines pass
            // as soon as the product exists.
            if (Units.kgFactor(unit) <= 0)
                return "اکائی وزن میں نہیں بدل سکتی: «" + unit + "»";
        }
        return null;
    }

    /**
     * Drops the nulls that the validators return for rejected lines and keeps the order of the
     * rest.
     */
    private static List<Mfg2.BomLineIn> onlyValid(List<Mfg2.BomLineIn> lines) {
        List<Mfg2.BomLineIn> out = new ArrayList<>();
        for (Mfg2.BomLineIn l : lines) if (l != null) out.add(l);
        return out;
    }

    // ============================================================ productions (history=1)

    private static void migrateProductions(SkyDb db, Result res) {
        // Every legacy batch becomes a history row in mfg2Productions. These copies are what reset
        // later distinguishes from new V2 productions by history.
        for (SkyDb.Row b : db.query("SELECT * FROM productionBatches ORDER BY id")) {
            long legacyId = b.id;
            if (mapped(db, "production", legacyId)) { res.skipped++; continue; }
            String label = "پیداوار بیچ " + legacyId + " — " + b.s("productName");
            try {
                long prodId = b.l("productId");
                // The stored productName wins. The lookup is only tried for a positive id, so a
                // batch with a name but id 0 still migrates.
                String pName = !b.s("productName").isEmpty()
                    ? b.s("productName") : prodId > 0 ? Journal.prodName(db, prodId) : "";
                // A batch fails only when it has neither a usable id nor a name.
                if (prodId <= 0 && pName.isEmpty())
                    throw new MigFail("پروڈکٹ کی شناخت نہیں اور نام بھی خالی ہے");
                // ہیش کا ماخذ + مواد/لاگت کے مجموعے
                StringBuilder hashBase = new StringBuilder("prod|").append(legacyId).append("|")
                    .append(prodId).append("|").append(b.d("bags")).append("|")
                    .append(b.d("totalCostPkr")).append("|").append(b.s("batchDate"));
                // These totals are computed outside the transaction from the same rows that are
                // queried again inside it for insertion.
                double fMat = 0, fCost = 0;
                for (SkyDb.Row mm : db.query("SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                        String.valueOf(legacyId))) {
                    fMat += mm.d("costPkr");
                    hashBase.append(";").append(mm.l("materialId")).append(",")
                        .append(mm.d("qtyUsedKg")).append(",").append(mm.d("costPkr"));
                }
                for (SkyDb.Row c : db.query("SELECT * FROM productionBatchCosts WHERE batchId=? ORDER BY id",
                        String.valueOf(legacyId))) {
                    fCost += c.d("amountPkr");
                    hashBase.append(";c").append(c.s("headName")).append(",")
                        .append(c.d("amountPkr"));
                }
                // Total expense is the cost heads plus both allocations. For example, heads 200
                // and 300 with rent 100 and machinery 50 give 650.
                double fExp = fCost + (b.d("allocatedRentPkr") + b.d("allocatedMachineryPkr"));
                final String h = hash(hashBase.toString());
                // Resolves the legacy version to the V2 BOM copied from it in a recipe migration.
                // When the legacy id is 0 or that recipe was never migrated, the link becomes 0.
                final long mappedVersion = mappedVersionId(db, b.l("formulationVersionId"));
                final double fMat1 = fMat;
                final long prodId0 = prodId;
                final String pName0 = pName;
                // The production header, its materials and expenses and its map row are all
                // written inside one runInTxn call.
                db.runInTxn(new Runnable() { public void run() {
                    ContentValues v = new ContentValues();
                    v.put("kind", "production");
                    v.put("history", 1);
                    v.put("productId", prodId0);
                    v.put("productName", pName0);
                    v.put("formulationVersionId", mappedVersion);
                    v.put("formulationLabel", b.s("formulationLabel"));
                    // Uses plannedBags when positive, otherwise sums bags, wastage, rework and
                    // rejected. For example, 40 + 2 + 1 + 3 gives a planned quantity of 46.
                    v.put("plannedQty", b.d("plannedBags") > 0 ? b.d("plannedBags")
                        : b.d("bags") + b.d("wastageBags")
                            + b.d("reworkBags") + b.d("rejectedBags"));
                    v.put("acceptedQty", b.d("bags"));
                    v.put("rejectedQty", b.d("rejectedBags"));
                    v.put("prodDate", b.s("batchDate"));
                    v.put("locationId", 0);
                    v.put("batchRef", "");
                    v.put("note", !b.s("costingNote").isEmpty()
                        ? b.s("costingNote") : b.s("note"));
                    v.put("status", "posted");
                    v.put("reversalOfId", 0);
                    v.put("reverseReason", "");
                    v.put("idemKey", "");
                    v.put("totalMaterialCostPkr", fMat1);
                    v.put("totalExpensePkr", fExp);
                    v.put("totalCostPkr", b.d("totalCostPkr"));
                    v.put("unitCostPkr", b.d("costPerBagPkr"));
                    v.put("prevPurchasePricePkr", b.d("prevPurchasePricePkr"));
                    v.put("negOverrideReason", "");
                    v.put("createdByRole", 0);
                    v.put("createdAt", !b.s("createdAt").isEmpty()
                        ? b.s("createdAt") : SkyDb.nowIso());
                    v.put("origin", "legacy");
                    // The document number depends on the new row id, so the row is inserted first
                    // and then updated. Id 12 gives "M2H-12".
                    long pid = db.insert("mfg2Productions", v);
                    ContentValues dn = new ContentValues();
                    dn.put("docNo", "M2H-" + pid);
                    db.update("mfg2Productions", dn, pid);
                    // The legacy quantity is already a base quantity, so it is stored as both
                    // entered and base with a conversion factor of 1. Expected and actual are
                    // equal.
                    for (SkyDb.Row mm : db.query("SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                            String.valueOf(legacyId))) {
                        boolean prod = "prod".equals(mm.s("refKind"));
                        ContentValues mv = new ContentValues();
                        mv.put("productionId", pid);
                        mv.put("refKind", prod ? "prod" : "mat");
                        mv.put("refId", mm.l("materialId"));
                        mv.put("name", mm.s("materialName"));
                        mv.put("qtyEntered", mm.d("qtyUsedKg"));
                        mv.put("unitEntered", prod ? "عدد" : "کلو");
                        mv.put("convToBase", 1);
                        mv.put("expectedQtyBase", mm.d("qtyUsedKg"));
                        mv.put("actualQtyBase", mm.d("qtyUsedKg"));
                        mv.put("wastagePct", 0);
                        // Unit cost is derived from cost over quantity. For example, 600 over 20
                        // gives 30, and a zero quantity gives 0 instead of dividing by zero.
                        mv.put("unitCostPkr", mm.d("qtyUsedKg") > 0
                            ? mm.d("costPkr") / mm.d("qtyUsedKg") : 0);
                        mv.put("costPkr", mm.d("costPkr"));
                        mv.put("adjustReason", "");
                        db.insert("mfg2ProductionMaterials", mv);
                    }
                    for (SkyDb.Row c : db.query("SELECT * FROM productionBatchCosts WHERE batchId=? ORDER BY id",
                            String.valueOf(legacyId))) {
                        ContentValues ev = new ContentValues();
                        ev.put("productionId", pid);
                        ev.put("name", c.s("headName"));
                        ev.put("basis", "batch");
                        // The legacy rate goes into amountPkr and the legacy amount into
                        // computedPkr.
                        ev.put("amountPkr", c.d("ratePkr"));
                        ev.put("computedPkr", c.d("amountPkr"));
                        db.insert("mfg2ProductionExpenses", ev);
                    }
                    // Allocations are added as separate expense rows only when positive. Their
                    // amount and computed value are the same number.
                    if (b.d("allocatedRentPkr") > 0)
                        insertAllocExpense(db, pid, "کرایہ (مختص شدہ)", b.d("allocatedRentPkr"));
                    if (b.d("allocatedMachineryPkr") > 0)
                        insertAllocExpense(db, pid, "مشینری (مختص شدہ)", b.d("allocatedMachineryPkr"));
                    // The map row is the last write, after all child rows exist.
                    writeMap(db, res, "production", "productionBatches", legacyId, pid, h);
                }});
                res.production++;
            } catch (MigFail e) {
                writeException(db, res, "production", "productionBatches", legacyId, label, e.getMessage());
            } catch (Exception e) {
                writeException(db, res, "production", "productionBatches", legacyId, label,
                    "منتقلی ناکام: " + e.getMessage());
            }
        }
    }

    /**
     * Writes one fixed-amount expense with basis "batch" for an allocated rent or machinery share.
     */
    private static void insertAllocExpense(SkyDb db, long productionId, String name, double amt) {
        ContentValues v = new ContentValues();
        v.put("productionId", productionId);
        v.put("name", name);
        v.put("basis", "batch");
        v.put("amountPkr", amt);
        v.put("computedPkr", amt);
        db.insert("mfg2ProductionExpenses", v);
    }

    /**
     * Only "recipe" map rows are searched, so a version id is never matched against BOM copies
     * keyed by product id.
     */
    private static long mappedVersionId(SkyDb db, long legacyVersionId) {
        if (legacyVersionId <= 0) return 0;
        SkyDb.Row m = db.one("SELECT newId FROM mfg2MigrationMap WHERE kind='recipe' AND legacyId=?",
            String.valueOf(legacyVersionId));
        return m != null ? m.l("newId") : 0;
    }

    // ============================================================ jobworks (history=1)

    private static void migrateJobWorks(SkyDb db, Result res) {
        // Each legacy job work maps to at most one V2 job work with a single finished product.
        for (SkyDb.Row jw : db.query("SELECT * FROM jobWorks ORDER BY id")) {
            long legacyId = jw.id;
            if (mapped(db, "jobwork", legacyId)) { res.skipped++; continue; }
            String label = "جاب ورک " + legacyId + " — "
                + Journal.suppName(db, jw.l("workerId"));
            try {
                List<SkyDb.Row> items = db.query("SELECT * FROM jobWorkItems WHERE jobWorkId=? ORDER BY id",
                    String.valueOf(legacyId));
                // A job work with no sent items cannot name a finished product and becomes an
                // exception.
                if (items.isEmpty()) throw new MigFail("کوئی بھیجی گئی پروڈکٹ درج نہیں");
                HashSet<Long> prods = new HashSet<>();
                for (SkyDb.Row i : items) prods.add(i.l("productId"));
                // Duplicate product ids collapse in the set, so many lines of one product still
                // pass. Two or more distinct products refuse the record, and it stays only in the
                // legacy tables.
                if (prods.size() > 1)
                    throw new MigFail("ایک سے زیادہ پروڈکٹس (" + prods.size() + ") — V2 جاب ورک ایک تیار "
                        + "پروڈکٹ کے لیے ہے؛ یہ ریکارڈ پرانے نظام میں ہی رہے گا");
                // The finished product is taken from the first item. The check above guarantees
                // that every item shares it.
                long fProdId = items.get(0).l("productId");
                String fPName = items.get(0).s("productName");
                StringBuilder hashBase = new StringBuilder("job|").append(legacyId).append("|")
                    .append(jw.l("workerId")).append("|").append(fProdId);
                double fExpected = 0;
                for (SkyDb.Row i : items) {
                    fExpected += i.d("qty");
                    hashBase.append(";").append(i.l("productId")).append(",").append(i.d("qty"));
                }
                List<SkyDb.Row> receives = db.query("SELECT * FROM jobWorkReceives WHERE jobWorkId=? ORDER BY id",
                    String.valueOf(legacyId));
                double fReceived = 0, fCharges = 0;
                // وصولیوں سے کل چارجز اور تیار پروڈکٹ کی وصول شدہ مقدار
                for (SkyDb.Row rc : receives) {
                    fCharges += rc.d("chargesPkr");
                    for (SkyDb.Row ri : db.query("SELECT * FROM jobWorkReceiveItems WHERE receiveId=?",
                            String.valueOf(rc.id))) {
                        // Only returned quantities of the finished product count. Other products
                        // on a receive are ignored for the received total but still hashed through
                        // the receive id.
                        if (ri.l("productId") == fProdId) fReceived += ri.d("qty");
                    }
                    hashBase.append(";r").append(rc.id).append(",").append(rc.d("chargesPkr"));
                }
                String lStatus = jw.s("status");
                // A legacy "cancelled" status is kept. Otherwise the status is derived from
                // quantities, ignoring the legacy value: expected 100 with 60 received gives
                // "partial", 100 or more gives "closed", 0 gives "open".
                String status = "cancelled".equals(lStatus) ? "cancelled"
                    : fExpected > 0 && fReceived >= fExpected ? "closed"
                    : fReceived > 0 ? "partial" : "open";
                final String h = hash(hashBase.toString());
                final String fStatus = status;
                final long fProdId0 = fProdId;
                final String fPName0 = fPName;
                final double fExpected1 = fExpected, fReceived1 = fReceived, fCharges1 = fCharges;
                db.runInTxn(new Runnable() { public void run() {
                    // The product's current unit cost at migration time is used for every copied
                    // material. Copies made at different times can therefore carry different
                    // costs.
                    double prodCost = Mfg2.productCostPerUnit(db, fProdId0);
                    // Material cost is expected quantity times that unit cost, and only for closed
                    // jobs. For example, 100 expected at 5 gives 500.
                    double matCost = "closed".equals(fStatus) ? fExpected1 * prodCost : 0.0;
                    ContentValues v = new ContentValues();
                    v.put("history", 1);
                    v.put("challanNo", "");
                    v.put("partyId", jw.l("workerId"));
                    v.put("partyName", Journal.suppName(db, jw.l("workerId")));
                    v.put("invoiceDate", jw.s("sendDate"));
                    v.put("expectedDate", "");
                    v.put("locationId", 0);
                    v.put("finishedProductId", fProdId0);
                    v.put("finishedProductName", fPName0);
                    v.put("expectedQty", fExpected1);
                    v.put("receivedQty", fReceived1);
                    v.put("rejectedQty", 0);
                    v.put("scrapQty", 0);
                    v.put("chargesPkr", fCharges1);
                    // مواد کی لاگت اور کل لاگت (مواد + چارجز) صرف بند حالت میں
                    v.put("totalMaterialCostPkr", matCost);
                    // Cost is set only for closed jobs. For example, material 500 plus charges
                    // 1000 over received 50 → unit cost 30.
                    v.put("totalCostPkr", "closed".equals(fStatus) ? matCost + fCharges1 : 0);
                    v.put("unitCostPkr", "closed".equals(fStatus) && fReceived1 > 0
                        ? (matCost + fCharges1) / fReceived1 : 0);
                    v.put("status", fStatus);
                    v.put("prevStatus", "");
                    v.put("disputeReason", "");
                    v.put("closeNote", "closed".equals(fStatus)
                        ? "پرانے نظام سے منتقل شدہ — بند حالت" : "");
                    v.put("idemKey", "");
                    v.put("createdByRole", 0);
                    v.put("createdAt", !jw.s("createdAt").isEmpty()
                        ? jw.s("createdAt") : SkyDb.nowIso());
                    // بند جاب ورک کی تاریخ = آخری وصولی کی تاریخ
                    String closedAt = "";
                    // Receives are in id order, so the last one in the list supplies the close
                    // date. A closed job without receives would keep an empty date, though
                    // "closed" requires received quantity.
                    if ("closed".equals(fStatus) && !receives.isEmpty())
                        closedAt = receives.get(receives.size() - 1).s("recvDate");
                    v.put("closedAt", closedAt);
                    v.put("origin", "legacy");
                    // The job code needs the new row id, so it is set by an update after the
                    // insert. Id 8 gives "JW2-8".
                    long jwId = db.insert("mfg2JobWorks", v);
                    ContentValues cn = new ContentValues();
                    cn.put("jobCode", "JW2-" + jwId);
                    db.update("mfg2JobWorks", cn, jwId);
                    for (SkyDb.Row i : items) {
                        ContentValues mv = new ContentValues();
                        mv.put("jobWorkId", jwId);
                        mv.put("refKind", "prod");
                        mv.put("refId", i.l("productId"));
                        mv.put("name", i.s("productName"));
                        mv.put("issuedQtyBase", i.d("qty"));
                        mv.put("returnedQtyBase", 0);
                        // Issued quantity is always copied. Consumed quantity and cost are filled
                        // only for closed jobs, matching the header's cost rule.
                        mv.put("consumedQtyBase", "closed".equals(fStatus) ? i.d("qty") : 0.0);
                        mv.put("unitCostPkr", prodCost);
                        mv.put("costPkr", "closed".equals(fStatus) ? i.d("qty") * prodCost : 0.0);
                        db.insert("mfg2JobWorkMaterials", mv);
                    }
                    for (SkyDb.Row rc : receives) {
                        double rcFin = 0;
                        // Recomputes each receive's finished-product quantity the same way as the
                        // total above, so the receipts add up to receivedQty.
                        for (SkyDb.Row ri : db.query("SELECT * FROM jobWorkReceiveItems WHERE receiveId=?",
                                String.valueOf(rc.id)))
                            if (ri.l("productId") == fProdId0) rcFin += ri.d("qty");
                        ContentValues gv = new ContentValues();
                        gv.put("jobWorkId", jwId);
                        gv.put("receiptDate", rc.s("recvDate"));
                        gv.put("receivedQty", rcFin);
                        gv.put("rejectedQty", 0);
                        gv.put("scrapQty", 0);
                        gv.put("chargesPkr", rc.d("chargesPkr"));
                        gv.put("note", rc.s("note"));
                        gv.put("createdAt", !rc.s("createdAt").isEmpty()
                            ? rc.s("createdAt") : SkyDb.nowIso());
                        db.insert("mfg2JobWorkReceipts", gv);
                    }
                    writeMap(db, res, "jobwork", "jobWorks", legacyId, jwId, h);
                }});
                res.jobWork++;
            } catch (MigFail e) {
                writeException(db, res, "jobwork", "jobWorks", legacyId, label, e.getMessage());
            } catch (Exception e) {
                writeException(db, res, "jobwork", "jobWorks", legacyId, label,
                    "منتقلی ناکام: " + e.getMessage());
            }
        }
    }

    // ============================================================ reset

    /** منتقل شدہ سب V2 ریکارڈ ہٹا کر نئی منتقلی کے قابل کرتا ہے۔
        کوئی نئی (غیر تاریخی) V2 پیداوار منتقل شدہ فارمولا استعمال کر رہی ہو تو انکار۔ */
    public static Result reset(SkyDb db, int role) {
        // Permission is checked first. Mfg2.require decides whether this role may reset.
        Mfg2.require(db, role, 35, "منتقلی ری سیٹ");
        List<SkyDb.Row> maps = db.query("SELECT * FROM mfg2MigrationMap ORDER BY id");
        HashSet<Long> migratedRecipeV2 = new HashSet<>();
        // Both "bom" and "recipe" map rows point at V2 formulation version ids, so one set covers
        // both.
        for (SkyDb.Row m : maps) if ("bom".equals(m.s("kind")) || "recipe".equals(m.s("kind")))
            migratedRecipeV2.add(m.l("newId"));
        // Only productions with history 0 can refuse the reset. Migrated history copies using
        // these versions are deleted below anyway.
        for (SkyDb.Row b : db.query("SELECT formulationVersionId, history FROM mfg2Productions")) {
            if (b.l("history") == 0 && migratedRecipeV2.contains(b.l("formulationVersionId")))
                throw new Mfg2.Refused("ایک نئی V2 پیداوار منتقل شدہ فارمولا استعمال کر رہی ہے — پہلے وہ دستاویز ختم/الٹ کریں، پھر ری سیٹ کریں");
        }
        final Result res = new Result();
        res.ran = true;
        // All deletions and the clearing of the map, the exceptions and the settings run inside
        // one runInTxn call. The audit entry is written only after it returns.
        db.runInTxn(new Runnable() { public void run() {
            for (SkyDb.Row m : db.query("SELECT * FROM mfg2MigrationMap ORDER BY id")) {
                String kind = m.s("kind");
                long newId = m.l("newId");
                if ("production".equals(kind)) {
                    // Children are deleted before the parent row, for each mapped production.
                    db.getWritableDatabase().delete("mfg2ProductionMaterials", "productionId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("mfg2ProductionExpenses", "productionId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("mfg2Productions", "id=?", new String[]{String.valueOf(newId)});
                    res.production++;
                } else if ("jobwork".equals(kind)) {
                    // Receipt materials are found through each receipt id before the receipts
                    // themselves go, then issued materials and finally the job work row.
                    for (SkyDb.Row r : db.query("SELECT id FROM mfg2JobWorkReceipts WHERE jobWorkId=?", String.valueOf(newId)))
                        db.getWritableDatabase().delete("mfg2JobWorkReceiptMaterials", "receiptId=?", new String[]{String.valueOf(r.id)});
                    db.getWritableDatabase().delete("mfg2JobWorkReceipts", "jobWorkId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("mfg2JobWorkMaterials", "jobWorkId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("mfg2JobWorks", "id=?", new String[]{String.valueOf(newId)});
                    res.jobWork++;
                } else if ("bom".equals(kind) || "recipe".equals(kind)) {
                    db.getWritableDatabase().delete("formulationVersionLines", "versionId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("formulationVersionExpenses", "versionId=?", new String[]{String.valueOf(newId)});
                    db.getWritableDatabase().delete("formulationVersions", "id=?", new String[]{String.valueOf(newId)});
                    // Counts are of map rows processed, so the result reports how many copies were
                    // removed per kind.
                    if ("bom".equals(kind)) res.bom++; else res.recipe++;
                }
            }
            // Clearing the map lets the next run treat every legacy record as new. Clearing the
            // exceptions drops rows from every batch. The log table is kept.
            db.getWritableDatabase().delete("mfg2MigrationMap", null, null);
            db.getWritableDatabase().delete("mfg2MigrationExceptions", null, null);
            // An empty state makes done() false, so ensure runs the migration again on the next
            // startup.
            db.setSetting("mfg2_migration_state", "");
            db.setSetting("mfg2_migration_batch", "");
        }});
        Mfg2.audit(db, "منتقلی ری سیٹ", 0,
            "منتقل شدہ V2 کاپیاں ختم — فارمولے " + (res.bom + res.recipe)
            + "، پیداوار " + res.production + "، جاب ورک " + res.jobWork + " (پرانا نظام ویسے کا ویسا)");
        return res;
    }

    // ============================================================ report (printable text)

    /** منتقلی رپورٹ — آخری لاگ کا خلاصہ + مکمل استثنا فہرست۔ */
    public static String reportText(SkyDb db) {
        StringBuilder sb = new StringBuilder();
        sb.append("مینوفیکچرنگ V2 — منتقلی رپورٹ\n");
        SkyDb.Row log = lastLog(db);
        // With no log row the report stops after one line and lists no exceptions.
        if (log == null) { sb.append("ابھی تک کوئی منتقلی نہیں ہوئی۔\n"); return sb.toString(); }
        sb.append("بیچ: ").append(log.s("batchId")).append(" — حالت: ")
          .append(log.s("status")).append("\n");
        // Counts come from the newest log row and are read as doubles and cast to long for
        // display. A failed run shows zeros, because its counts were never written.
        sb.append("فارمولے (BOM): ").append((long) log.d("bomCount"))
          .append("، فارمولا ورژن: ").append((long) log.d("recipeCount"))
          .append("، پیداوار تاریخ: ").append((long) log.d("productionCount"))
          .append("، جاب ورک: ").append((long) log.d("jobWorkCount")).append("\n");
        // The exception list is not tied to the batch printed above, so rows left by earlier runs
        // also appear.
        List<SkyDb.Row> ex = exceptions(db);
        sb.append("استثنائی قطاریں: ").append(ex.size()).append("\n");
        for (SkyDb.Row e : ex)
            sb.append("• ").append(e.s("label")).append(" — وجہ: ")
              .append(e.s("reason")).append("\n");
        sb.append("نوٹ: منتقل شدہ پیداوار/جاب ورک «تاریخ» ہے — اسٹاک اور کھاتے پہلے جیسے ہی رہتے ہیں؛ پرانا نظام بدلا نہیں گیا۔\n");
        return sb.toString();
    }

    /**
     * A checked exception for expected validation failures. Its message is stored as the reason
     * without the "منتقلی ناکام" prefix that other exceptions get.
     */
    private static class MigFail extends Exception {
        MigFail(String m) { super(m); }
    }

    /** نتیجہ۔ */
    public static class Result {
        /**
         * Set true by both run and reset once they start work.
         */
        public boolean ran;
        public String batchId = "";
        /**
         * In run these count migrated records, records skipped as already mapped, and exception
         * rows written. In reset the four kind counts are the copies deleted.
         */
        public int bom, recipe, production, jobWork, exceptions, skipped;
    }
}
