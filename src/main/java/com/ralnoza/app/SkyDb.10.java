package com.ralnoza.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SkyDb extends SQLiteOpenHelper {

    private Context ctx;

    public static String normUnit(String u) {
        // A null unit becomes "" so the unit checks never throw and simply fall through to pack
        // conversion.
        if (u == null) return "";
        // Trimming and lowercasing with Locale.ROOT make "KG " match "kg" on any device locale.
        return u.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isKgUnit(String u) {
        String n = normUnit(u);
        return n.equals("کلو") || n.equals("kg") || n.equals("kgs");
    }

    public static boolean isTonUnit(String u) {
        String n = normUnit(u);
        return n.equals("ٹن") || n.equals("ton") || n.equals("mt");
    }

    public static boolean isGramUnit(String u) {
        String n = normUnit(u);
        return n.equals("گرام") || n.equals("g") || n.equals("grm");
    }

    /** Quantity + unit se kg mein convert. */
    public double qtyToKg(Row p, double qty, String unit) {
        // Units other than the kg, ton and gram spellings, including an empty or null unit, are
        // treated as pack counts and multiplied by the product's pack weight. For example, 2 ton
        // gives 2000 kg and 500 g gives 0.5 kg.
        if (isKgUnit(unit)) return qty;
        if (isTonUnit(unit)) return qty * 1000.0;
        if (isGramUnit(unit)) return qty / 1000.0;
        return qty * packWeightKg(p);
    }

    // Silent data repair: पुरानी receipts/returns जिनमें weightKg गलत था
    public void repairKgUnitWeights() {
        // Both tables are fixed in one transaction. Only rows whose unit is kg are changed.
        runInTxn(new Runnable() { public void run() {
            // Raw-material receipts: kg mein aaye, weightKg qty ke barabar hona chahiye
            for (Row r : query("SELECT id, qtyValue, qtyUnit, weightKg FROM rawMaterialReceipts")) {
                if (isKgUnit(r.s("qtyUnit"))) {
                    // The 1e-9 tolerance stops rows that differ only by floating-point noise from
                    // being rewritten.
                    if (Math.abs(r.d("weightKg") - r.d("qtyValue")) > 1e-9) {
                        ContentValues cv = new ContentValues();
                        cv.put("weightKg", r.d("qtyValue"));
                        update("rawMaterialReceipts", cv, r.l("id"));
                    }
                }
            }
            // Sales returns: kg mein do to qty ke barabar
            for (Row it : query("SELECT id, qty, qtyUnit, weightKg FROM returnItems")) {
                if (isKgUnit(it.s("qtyUnit"))) {
                    if (Math.abs(it.d("weightKg") - it.d("qty")) > 1e-9) {
                        ContentValues cv = new ContentValues();
                        cv.put("weightKg", it.d("qty"));
                        update("returnItems", cv, it.l("id"));
                    }
                }
            }
        }});
    }

    public static void ensureKgUnitRepair(Context c, SkyDb db) {
        SharedPreferences sp = c.getSharedPreferences(Firms.prefsName(c), Context.MODE_PRIVATE);
        if (sp.getBoolean("repair3800KgUnit", false)) return; // already done
        // The flag is written only after the repair returns, so a failed repair runs again on the
        // next call. Running it again is harmless because rows already repaired are skipped.
        db.repairKgUnitWeights();
        sp.edit().putBoolean("repair3800KgUnit", true).apply();
    }

    // --- Locations: qty at a specific location, standalone (no stock recursion) ---
    /** Is entity (mat/prod) ka net qty kisi specific jagah par abhi kitna hai —
     *  sirf transfers + adjustments se, taake recursion na ho. */
    public double locDirect(String kind, long itemId, long locId, long excludeTransferId) {
        // An id of 0 or less means no transfer is excluded. Adjustments are never excluded.
        String excl = excludeTransferId > 0 ? " AND id<>" + excludeTransferId : "";
        double inT = sum("SELECT COALESCE(SUM(qty),0) FROM locationTransfers WHERE itemKind=? AND itemId=? AND toLocId=?" + excl,
                kind, String.valueOf(itemId), String.valueOf(locId));
        double outT = sum("SELECT COALESCE(SUM(qty),0) FROM locationTransfers WHERE itemKind=? AND itemId=? AND fromLocId=?" + excl,
                kind, String.valueOf(itemId), String.valueOf(locId));
        double adj = "mat".equals(kind)
                ? sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE locationId=? AND materialId=?", String.valueOf(locId), String.valueOf(itemId))
                : sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE locationId=? AND productId=?", String.valueOf(locId), String.valueOf(itemId));
        return inT - outT + adj;
    }

    
    /** Kisi jagah par item ka haqeeqi stock: jo host location hai usme total-stock se
     *  baqi sab locations direct qty ghata kar; dusri locations me sirf uska apna direct amount. */
    public double locationQty(String kind, long itemId, long locId) {
        return locationQtyEx(kind, itemId, locId, 0);
    }
    public double locationQtyEx(String kind, long itemId, long locId, long excludeTransferId) {
        long def = defaultLocationId();
        // The default location has no stored quantity of its own. It is the item's total stock
        // minus the direct quantity at every other location. For example, a total of 100 with 30
        // and 20 elsewhere gives 50 here.
        if (locId == def) {
            double tot = "mat".equals(kind) ? materialRemainingKg(itemId) : productStock(itemId);
            double others = 0;
            for (Row l : query("SELECT id FROM locations WHERE id<>?", String.valueOf(locId)))
                others += locDirect(kind, itemId, l.id, excludeTransferId);
            return tot - others;
        }
        return locDirect(kind, itemId, locId, excludeTransferId);
    }
    public String locationName(long id) {
        Row r = one("SELECT name FROM locations WHERE id=?", String.valueOf(id));
        // When no location matches the id, a fixed placeholder is returned instead of null.
        return r != null ? r.s("name") : "؟";
    }

    // ================= CASH =================
    public double cashOpeningPkr() {
        return com.ralnoza.app.Profile.cashOpening(appCtx());
    }

    private Context appCtx() {
        return ctx;
    }

    // ================= BANK ACCOUNTS =================
    /** Ek bank khate ka moujooda balance: opening + iss account ki daakhilay
     *  (payments + otherIncome) - nikhaay (supplierPayments + expenses). */
    public double accountBalance(long accountId) {
        // Account 0 means cash and also takes rows whose accountId is NULL.
        String w = (accountId == 0) ? "(accountId IS NULL OR accountId=0)" : "accountId="+accountId;
        double opening = 0;
        if (accountId == 0) opening = com.ralnoza.app.Profile.cashOpening(appCtx());
        else { Row a = one("SELECT openingBalancePkr FROM bankAccounts WHERE id=?", String.valueOf(accountId)); opening = a!=null?a.d("openingBalancePkr"):0; }
        double in  = sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE " + w)
                   + sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE " + w);
        double out = sum("SELECT COALESCE(SUM(amountPkr),0) FROM supplierPayments WHERE " + w)
                   + sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE " + w);
        // Cash (be-khata) me mazdoor adaighi + deliveri + labour head ke siwa baki production-qarcha bhi shamil
        if (accountId == 0) {
            out += sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments");
            out += sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE deliveryByUs=1");
            // With the LEFT JOIN, costs with no matching head still count as non-labour. If this
            // query fails, it adds nothing and the error is swallowed.
            try { out += sum("SELECT COALESCE(SUM(pbc.amountPkr),0) FROM productionBatchCosts pbc LEFT JOIN productionCostHeads pch ON pch.id=pbc.costHeadId WHERE COALESCE(pch.legacyKey,'')<>'labour'"); } catch (Exception ig) {}
        }
        return opening + in - out;
    }

    // ================= UNIT & LABOUR =================
    public double labourEarned(long labourId, String fromDate, String toDate) {
        // Both date bounds are inclusive and compared as strings, so dates must be stored in a
        // format that sorts lexically.
        return sum("SELECT COALESCE(SUM(bagsProduced*ratePerBag),0) FROM labourDays WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
                String.valueOf(labourId), fromDate, toDate);
    }

    public double labourPaid(long labourId, String fromDate, String toDate) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments WHERE labourId=? AND paymentDate>=? AND paymentDate<=?",
                String.valueOf(labourId), fromDate, toDate);
    }

    /**
     * The strict "<" makes this balance end just before a range that starts at beforeDate, so no
     * day is counted twice.
     */
    public double labourBalanceBefore(long labourId, String beforeDate) {
        double earned = sum("SELECT COALESCE(SUM(bagsProduced*ratePerBag),0) FROM labourDays WHERE labourId=? AND present=1 AND workDate<?",
                String.valueOf(labourId), beforeDate);
        double paid = sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments WHERE labourId=? AND paymentDate<?",
                String.valueOf(labourId), beforeDate);
        return earned - paid;
    }

    // ================= SMART PRICING =================
    /** Yeh customer pehle yeh maal kis rate par khareed chuka hai (aakhri bill se).
     *  -1 agar kabhi nahi mila, warna pichli qeemat. */
    public double customerLastRate(long customerId, long productId) {
        // "Last" means the highest bill id, not the latest bill date.
        Row r = one("SELECT bi.pricePkr FROM billItems bi JOIN bills b ON b.id=bi.billId " +
                "WHERE b.customerId=? AND bi.productId=? ORDER BY b.id DESC LIMIT 1",
                String.valueOf(customerId), String.valueOf(productId));
        // -1 separates "never bought" from a real price of 0.
        return r == null ? -1 : r.d("pricePkr");
    }

    /** Production-kharcha head ki default fi-buri rate (legacyKey se), 0 agar na mile. */
    public double costHeadRate(String legacyKey) {
        Row r = one("SELECT perBagRate FROM productionCostHeads WHERE legacyKey=?", legacyKey);
        // A missing head and a head with rate 0 both return 0.
        return r == null ? 0.0 : r.d("perBagRate");
    }

    // ================= BATCH / BOM REFERENCE =================
    /** Aakhri production-batch — null agar koi nahi. */
    public Row lastBatch(long productId) {
        return one("SELECT * FROM productionBatches WHERE productId=? ORDER BY id DESC LIMIT 1",
                String.valueOf(productId));
    }
    /** BOM: raw-maal ka formula. */
    public List<Row> bomMaterials(long productId) {
        return query("SELECT * FROM bomMaterials WHERE productId=? ORDER BY id", String.valueOf(productId));
    }
    /** BOM: mazeed lagatein. */
    public List<Row> bomCosts(long productId) {
        return query("SELECT * FROM bomCosts WHERE productId=? ORDER BY id", String.valueOf(productId));
    }
    /** Is product ka BOM maujood hai? */
    public boolean hasBom(long productId) {
        return sum("SELECT COUNT(*) FROM bomMaterials WHERE productId=?", String.valueOf(productId)) > 0
                || sum("SELECT COUNT(*) FROM bomCosts WHERE productId=?", String.valueOf(productId)) > 0;
    }
    /** BOM se raw-maal lagat (qty x rate). */
    public double bomMaterialsCost(long productId) {
        double t = 0;
        for (Row r : bomMaterials(productId)) t += r.d("qty") * r.d("ratePkr");
        return t;
    }
    /** BOM se mazeed lagatien. */
    public double bomExtraCost(long productId) {
        double t = 0;
        for (Row r : bomCosts(productId)) t += r.d("amountPkr");
        return t;
    }
    /** BOM ki kul qeemat: bomMaterialsCost + bomExtraCost; BOM na ho to 0. */
    public double bomCostPerUnit(long productId) {
        if (!hasBom(productId)) return 0;
        return bomMaterialsCost(productId) + bomExtraCost(productId);
    }

/** Simple row container. */
    public static class Row {
        public long id;
        public HashMap<String, Object> v = new HashMap<>();
        /**
         * Missing or null values read as "".
         */
        public String s(String k) { Object o = v.get(k); return o == null ? "" : String.valueOf(o); }
        /**
         * Missing, null or unparseable values read as 0. Use isNull to tell these apart from a
         * stored 0.
         */
        public double d(String k) { Object o = v.get(k); if (o == null) return 0; if (o instanceof Number) return ((Number) o).doubleValue(); try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; } }
        /**
         * Goes through double and truncates toward zero.
         */
        public long l(String k) { return (long) d(k); }
        public boolean isNull(String k) { return v.get(k) == null; }
    }

}
