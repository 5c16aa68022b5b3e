/*
 * Manages versioned bills of materials over SkyDb, costs a planned run from them, posts and
 * reverses production documents, and tracks outsourced job work from draft to close. Each mutating
 * entry point first calls require with an action code; a refusal is audited and thrown as Denied.
 * Posting, reversal and job creation run inside db.runInTxn and use a key built from clientOpId,
 * so a repeated call returns the first document id. preview supplies postProduction with expected
 * quantities and unit costs. Posting and job closing overwrite the product's purchasePricePkr with
 * the computed unit cost, and reversal can restore it.
 */
package com.ralnoza.app;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class Mfg2 {

    /**
     * Tolerance for treating a weight or quantity as zero: materialCostPerKg returns 0 at or below
     * it, and closeJobWork gives a unit cost of 0 when received quantity is at or below it.
     */
    static final double EPS = 1e-9;

    /**
     * The module is on unless the stored value is exactly "0", so a missing setting, which
     * defaults to "1", and any other value both count as enabled.
     */
    public static boolean moduleOn(SkyDb db) {
        return !"0".equals(db.getSetting("mfg2_enabled", "1"));
    }
    /**
     * Checks action code 35 before writing, so a refused role leaves the setting unchanged. The
     * audit records a toggle with document id 0 because it belongs to no document.
     */
    public static void setModuleOn(SkyDb db, int role, boolean on) {
        require(db, role, 35, "V2 ترتیبات — ماڈیول آن/آف");
        db.setSetting("mfg2_enabled", on ? "1" : "0");
        audit(db, "ترتیب", 0, on ? "مینوفیکچرنگ V2 فعال" : "مینوفیکچرنگ V2 غیر فعال (تاریخ محفوظ ہے)");
    }

    /**
     * Only the exact value "allow" permits negative stock. The default "block" and any other value
     * deny it, which postProduction and checkIssueAvailability then enforce.
     */
    public static boolean negAllowed(SkyDb db) {
        return "allow".equals(db.getSetting("mfg2_neg_policy", "block"));
    }
    public static void setNegPolicy(SkyDb db, int role, boolean allow) {
        require(db, role, 35, "V2 ترتیبات — منفی اسٹاک پالیسی");
        db.setSetting("mfg2_neg_policy", allow ? "allow" : "block");
        audit(db, "ترتیب", 0, allow
                ? "منفی اسٹاک پالیسی: اجازت (وجہ + آڈٹ لازم)"
                : "منفی اسٹاک پالیسی: روک");
    }
    /**
     * Wastage is counted unless the setting is exactly "ignore". preview reads this to decide
     * whether wastagePct inflates expected quantities.
     */
    public static boolean wastageIncluded(SkyDb db) {
        return !"ignore".equals(db.getSetting("mfg2_wastage_policy", "include"));
    }
    public static void setWastagePolicy(SkyDb db, int role, boolean include) {
        require(db, role, 35, "V2 ترتیبات — ویسٹیج پالیسی");
        db.setSetting("mfg2_wastage_policy", include ? "include" : "ignore");
    }
    /**
     * Clamps whatever is stored into 0..3. A stored 5 reads as 3, a stored -1 reads as 0, and a
     * fractional 2.7 truncates to 2 through the int cast.
     */
    public static int precision(SkyDb db) {
        int p = (int) db.getSettingD("mfg2_precision", 2);
        return p < 0 ? 0 : (p > 3 ? 3 : p);
    }
    /**
     * Clamps with the same rule precision uses before storing, so the stored value already lies
     * inside the range that precision returns.
     */
    public static void setPrecision(SkyDb db, int role, int p) {
        require(db, role, 35, "V2 ترتیبات — درستگی");
        db.setSetting("mfg2_precision", String.valueOf(p < 0 ? 0 : (p > 3 ? 3 : p)));
    }

    /**
     * Routes every module audit through SkyDb.audit under one module label and origin tag "V2".
     * docId 0 marks entries that are not tied to a document.
     */
    static void audit(SkyDb db, String action, long docId, String note) {
        SkyDb.audit(db.getWritableDatabase(), "مینوفیکچرنگ V2", action, docId, note, "V2");
    }
    /**
     * Asks RoleMatrix whether the role may perform the numbered action. When it may not, the
     * refusal is audited first, so it is recorded even though the caller then gets a Denied
     * exception instead of a result.
     */
    public static void require(SkyDb db, int role, int action, String what) {
        if (!RoleMatrix.can(role, action)) {
            audit(db, "اجازت سے انکار", 0, what + " — رول " + role + " کو یہ اجازت نہیں");
            throw new Denied(what);
        }
    }
    /**
     * Takes a row the caller has already read so no second query is needed. A null row passes
     * silently; only a history column equal to 1 blocks the write with Refused.
     */
    public static void refuseIfHistory(SkyDb.Row rowAlreadyLoaded) {
        if (rowAlreadyLoaded != null && rowAlreadyLoaded.l("history") == 1) {
            throw new Refused("یہ منتقل شدہ تاریخی ریکارڈ ہے — یہ صرف پڑھا جا سکتا ہے، بدلا نہیں جا سکتا");
        }
    }

    /**
     * A missing product row or an empty itemType both resolve to "finished", so callers always get
     * a non-empty type.
     */
    public static String productType(SkyDb db, long productId) {
        SkyDb.Row r = db.one("SELECT itemType FROM products WHERE id=?", String.valueOf(productId));
        String t = r == null ? "" : r.s("itemType");
        return t.isEmpty() ? "finished" : t;
    }
    /**
     * Same defaulting as productType, but to "raw" for the rawMaterials table.
     */
    public static String materialType(SkyDb db, long materialId) {
        SkyDb.Row r = db.one("SELECT itemType FROM rawMaterials WHERE id=?", String.valueOf(materialId));
        String t = r == null ? "" : r.s("itemType");
        return t.isEmpty() ? "raw" : t;
    }
    public static void setProductType(SkyDb db, long productId, String itemType) {
        ContentValues c = new ContentValues();
        c.put("itemType", itemType);
        db.update("products", c, productId);
    }
    public static void setMaterialType(SkyDb db, long materialId, String itemType) {
        ContentValues c = new ContentValues();
        c.put("itemType", itemType);
        db.update("rawMaterials", c, materialId);
    }

    /**
     * Price per kg is the pack price divided by the pack weight in kg from db.packWeightKg. For
     * example, a pack priced 1200 that weighs 25 kg costs 48 per kg. A pack weight at or below
     * EPS, or a missing row, gives 0 rather than a division by zero.
     */
    public static double materialCostPerKg(SkyDb db, long materialId) {
        SkyDb.Row r = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(materialId));
        if (r == null) return 0;
        double kgPerPack = db.packWeightKg(r);
        double pack = r.d("packPricePkr");
        return kgPerPack > EPS ? pack / kgPerPack : 0;
    }
    /**
     * Prefers the cost pool's average, held in paisa and divided by 100, so an average of 15050
     * gives 150.5. A negative average or any exception from the pool skips to the stored purchase
     * price; a missing product gives 0.
     */
    public static double productCostPerUnit(SkyDb db, long productId) {
        try {
            double poolAvg = CostPool.pool(db, productId).avgPaisa();
            if (poolAvg >= 0) return poolAvg / 100.0;
        } catch (Exception ignore) {
        }
        // Falls back to the stored purchase price when the cost pool gives nothing usable.
        SkyDb.Row p = db.one("SELECT purchasePricePkr FROM products WHERE id=?", String.valueOf(productId));
        return p == null ? 0 : p.d("purchasePricePkr");
    }
    /**
     * Any refKind other than "prod" is costed as a raw material per kg, so line quantities must
     * already be in base units, kg for materials and units for products.
     */
    static double unitCostOf(SkyDb db, String refKind, long refId) {
        return "prod".equals(refKind) ? productCostPerUnit(db, refId) : materialCostPerKg(db, refId);
    }
    /**
     * Returns stock in the same base units as unitCostOf: product stock for "prod", remaining kg
     * for anything else. preview and the negative-stock checks compare quantities against it.
     */
    public static double availableBase(SkyDb db, String refKind, long refId) {
        return "prod".equals(refKind) ? db.productStock(refId) : db.materialRemainingKg(refId);
    }

    /**
     * Lists only versions with engine 'v2', newest versionNo first. activeBom depends on that
     * ordering.
     */
    public static List<SkyDb.Row> bomVersions(SkyDb db, long productId) {
        return db.query("SELECT * FROM formulationVersions WHERE productId=? AND engine='v2' "
                + "ORDER BY versionNo DESC", String.valueOf(productId));
    }
    /**
     * A null date means today. Dates are compared as strings, so effectiveFrom and asOf must share
     * a text-sortable format. An empty effectiveFrom counts as always in effect. With versions 3
     * (starting after asOf) and 2 (starting before), version 2 is returned; null means none
     * applies yet.
     */
    public static SkyDb.Row activeBom(SkyDb db, long productId, String asOfDate) {
        String asOf = asOfDate == null ? SkyDb.today() : asOfDate;
        // Versions come newest first; the first one already in effect wins.
        for (SkyDb.Row v : bomVersions(db, productId)) {
            String from = v.s("effectiveFrom");
            if (from.isEmpty() || from.compareTo(asOf) <= 0) return v;
        }
        return null;
    }
    /**
     * Lines come back in insertion order, which preview keeps. postProduction matches lines by
     * index, so that order must stay stable.
     */
    public static List<SkyDb.Row> bomLines(SkyDb db, long versionId) {
        return db.query("SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                String.valueOf(versionId));
    }
    /**
     * Any query failure returns an empty list, so preview, posting and copying simply see no
     * expenses instead of failing.
     */
    public static List<SkyDb.Row> bomExpenses(SkyDb db, long versionId) {
        try {
            return db.query("SELECT * FROM formulationVersionExpenses WHERE versionId=? ORDER BY id",
                    String.valueOf(versionId));
        } catch (Exception e) {
            return new ArrayList<SkyDb.Row>();
        }
    }
    /**
     * Input for one BOM line. qty is in the given unit, per baseOutputQty of product, and
     * wastagePct is a percent; createBomVersion converts qty to base units.
     */
    public static class BomLineIn {
        public String refKind;
        public long refId;
        public String name;
        public double qty;
        public String unit;
        public double wastagePct;
        public BomLineIn(String refKind, long refId, String name, double qty, String unit, double wastage) {
            this.refKind = refKind; this.refId = refId; this.name = name;
            this.qty = qty; this.unit = unit; this.wastagePct = wastage;
        }
    }
    /**
     * Input for one overhead line. basis selects how expenseAmount uses amountPkr or pct;
     * accountId is stored but not read anywhere else in this class.
     */
    public static class BomExpenseIn {
        public String name, basis;
        public double amountPkr, pct;
        public long accountId;
        public BomExpenseIn(String name, String basis, double amountPkr, double pct, long accountId) {
            this.name = name; this.basis = basis; this.amountPkr = amountPkr;
            this.pct = pct; this.accountId = accountId;
        }
    }
    /**
     * duplicateWarning is true when two lines share refKind and refId. This is a warning only; the
     * version is still created.
     */
    public static class BomResult {
        public long versionId;
        public boolean duplicateWarning;
    }

    /**
     * Requires action code 28, a positive base output and at least one line before opening the
     * transaction. versionNo is the product's highest existing versionNo plus one. That query does
     * not filter by engine, so numbering continues across all versions of the product.
     */
    public static BomResult createBomVersion(SkyDb db, int role, long productId,
                                             double baseOutputQty, String baseOutputUnit,
                                             String effectiveDate, String note,
                                             final List<BomLineIn> lines,
                                             final List<BomExpenseIn> expenses) {
        require(db, role, 28, "فارمولا (BOM) بنانا");
        if (baseOutputQty <= 0) throw new Refused("بیس آؤٹ پٹ مقدار درست نہیں");
        if (lines == null || lines.isEmpty()) throw new Refused("فارمولے میں کم از کم ایک لائن لازم ہے");
        final BomResult r = new BomResult();
        // A one-element array lets the anonymous Runnable set the duplicate flag that is read
        // after runInTxn returns.
        final boolean[] dup = new boolean[]{false};
        db.runInTxn(new Runnable() { public void run() {
            // Checks every pair i<j, so with n lines this is n(n-1)/2 comparisons. Any pair with
            // the same refKind and refId sets the warning.
            for (int i = 0; i < lines.size(); i++) {
                for (int j = i + 1; j < lines.size(); j++) {
                    if (lines.get(i).refKind.equals(lines.get(j).refKind)
                            && lines.get(i).refId == lines.get(j).refId) dup[0] = true;
                }
            }
            SkyDb.Row last = db.one("SELECT versionNo FROM formulationVersions "
                            + "WHERE productId=? ORDER BY versionNo DESC LIMIT 1",
                    String.valueOf(productId));
            long versionNo = (last == null ? 0 : last.l("versionNo")) + 1;
            ContentValues v = new ContentValues();
            v.put("productId", productId);
            v.put("versionNo", versionNo);
            v.put("effectiveFrom", effectiveDate != null && !effectiveDate.isEmpty()
                    ? effectiveDate : SkyDb.today());
            v.put("note", note == null ? "" : note);
            v.put("createdAt", SkyDb.nowIso());
            v.put("engine", "v2");
            v.put("baseOutputQty", baseOutputQty);
            v.put("outputUnit", baseOutputUnit == null ? "" : baseOutputUnit);
            // insertOrThrow is used so that a failed header insert throws instead of returning an
            // id that the line rows would then reference.
            long vid = db.getWritableDatabase().insertOrThrow("formulationVersions", null, v);
            for (BomLineIn li : lines) {
                // Product lines are already counted in units, so their factor is 1. Material lines
                // are converted to kg through Units.kgFactor, and a non-positive factor means the
                // unit is not a weight and is refused.
                double conv = "prod".equals(li.refKind) ? 1.0 : Units.kgFactor(li.unit);
                if (conv <= 0) throw new Refused("مواد «" + li.name + "» کی اکائی وزن میں نہیں بدلی جا سکتی: " + li.unit);
                ContentValues l = new ContentValues();
                l.put("versionId", vid);
                // Stores materialId only for "mat" lines and 0 otherwise. refKind and refId below
                // carry the reference for every kind.
                l.put("materialId", "mat".equals(li.refKind) ? li.refId : 0);
                l.put("materialName", li.name);
                l.put("qtyPerUnit", li.qty);
                l.put("unit", li.unit);
                l.put("grade", "");
                l.put("refKind", li.refKind);
                l.put("refId", li.refId);
                l.put("wastagePct", li.wastagePct);
                l.put("convToBase", conv);
                // qtyBase is the quantity preview actually reads. A factor of 0.001 turns qty 500
                // into 0.5 kg.
                l.put("qtyBase", li.qty * conv);
                db.insert("formulationVersionLines", l);
            }
            if (expenses != null) for (BomExpenseIn x : expenses) {
                ContentValues e = new ContentValues();
                e.put("versionId", vid);
                e.put("name", x.name);
                e.put("basis", x.basis);
                e.put("amountPkr", x.amountPkr);
                e.put("pct", x.pct);
                e.put("accountId", x.accountId);
                e.put("createdAt", SkyDb.nowIso());
                db.insert("formulationVersionExpenses", e);
            }
            r.versionId = vid;
            audit(db, "فارمولا ورژن", vid, "نیا BOM ورژن " + versionNo + " — پروڈکٹ " + productId
                    + (dup[0] ? " (انتباہ: دہری لائن)" : ""));
        }});
        // Copied out after runInTxn returns, so a caller only sees the flag when the transaction
        // body ran to completion.
        r.duplicateWarning = dup[0];
        return r;
    }

    /**
     * Rebuilds the input lists from the stored lines and expenses and passes them to
     * createBomVersion. Units are converted again, the copy gets the next versionNo, and the role
     * is checked once more there.
     */
    public static BomResult copyBomVersion(SkyDb db, int role, long versionId,
                                           String effectiveDate, String note) {
        require(db, role, 28, "فارمولا نقل کرنا");
        SkyDb.Row src = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(versionId));
        if (src == null) throw new Refused("فارمولا ورژن نہیں ملا");
        List<BomLineIn> ls = new ArrayList<BomLineIn>();
        for (SkyDb.Row x : bomLines(db, versionId)) {
            ls.add(new BomLineIn(x.s("refKind"), x.l("refId"), x.s("materialName"),
                    x.d("qtyPerUnit"), x.s("unit"), x.d("wastagePct")));
        }
        List<BomExpenseIn> es = new ArrayList<BomExpenseIn>();
        for (SkyDb.Row x : bomExpenses(db, versionId)) {
            es.add(new BomExpenseIn(x.s("name"), x.s("basis"), x.d("amountPkr"),
                    x.d("pct"), x.l("accountId")));
        }
        // A stored base output of zero or less is replaced by 1, because createBomVersion refuses
        // non-positive values. An empty or null note becomes a note naming the source versionNo.
        return createBomVersion(db, role, src.l("productId"),
                src.d("baseOutputQty") > 0 ? src.d("baseOutputQty") : 1, src.s("outputUnit"),
                effectiveDate, note == null || note.isEmpty()
                        ? "نقل — ورژن " + src.l("versionNo") : note, ls, es);
    }

    /**
     * "unit" charges amountPkr per output unit, so 5 for 200 units is 1000. "percent" takes pct of
     * componentBase, so 10 percent of 3000 is 300. Any other basis, including empty, is a fixed
     * amountPkr.
     */
    static double expenseAmount(String basis, double amountPkr, double pct,
                                double outputQty, double componentBase) {
        if ("unit".equals(basis)) return amountPkr * outputQty;
        if ("percent".equals(basis)) return componentBase * pct / 100.0;
        return amountPkr;
    }
    /**
     * One costed BOM line. Quantities are in base units, kg for materials and units for products;
     * shortfall is true when the expected quantity exceeds the stock available.
     */
    public static class PreviewLine {
        public String refKind, name;
        public long refId;
        public double qtyBasePerOutput, wastagePct, expectedBase, availableBase, unitCostPkr, expectedCostPkr;
        public boolean shortfall;
    }
    public static class ExpenseCalc {
        public String name, basis;
        public double amountPkr, pct, computedPkr;
    }
    /**
     * Costing result for a planned run. lines and expenses are filled in BOM order, and
     * unitCostPkr is totalCostPkr divided by acceptedQty.
     */
    public static class Preview {
        public long versionId, productId;
        public double baseOutputQty, plannedQty, acceptedQty;
        public final List<PreviewLine> lines = new ArrayList<PreviewLine>();
        public final List<ExpenseCalc> expenses = new ArrayList<ExpenseCalc>();
        public double materialCostPkr, expenseTotalPkr, totalCostPkr, unitCostPkr;
        public boolean anyShortfall;
    }
    /**
     * Assumes the whole planned quantity is accepted, so fixed and per-unit expenses are spread
     * over plannedQty.
     */
    public static Preview preview(SkyDb db, int role, long versionId, double plannedQty) {
        return preview(db, role, versionId, plannedQty, plannedQty);
    }
    /**
     * Requires action code 29, an existing version and a positive planned quantity. An acceptedQty
     * of zero or less falls back to plannedQty, so the unit-cost division is never by zero.
     */
    public static Preview preview(SkyDb db, int role, long versionId,
                                  double plannedQty, double acceptedQty) {
        require(db, role, 29, "پیداوار پریویو");
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(versionId));
        if (v == null) throw new Refused("فارمولا ورژن نہیں ملا");
        if (plannedQty <= 0) throw new Refused("منصوبہ مقدار درست نہیں");
        Preview p = new Preview();
        p.versionId = versionId;
        p.productId = v.l("productId");
        // A missing or non-positive stored base output counts as 1, so dividing qtyBase by it
        // below is always defined.
        p.baseOutputQty = v.d("baseOutputQty") > 0 ? v.d("baseOutputQty") : 1;
        p.plannedQty = plannedQty;
        p.acceptedQty = acceptedQty > 0 ? acceptedQty : plannedQty;
        boolean wastage = wastageIncluded(db);
        for (SkyDb.Row bl : bomLines(db, versionId)) {
            PreviewLine L = new PreviewLine();
            L.refKind = bl.s("refKind");
            L.refId = bl.l("refId");
            L.name = bl.s("materialName");
            // Scales the BOM to one output unit and then to the plan. For qtyBase 20 over a base
            // of 100, the per-unit quantity is 0.2; a plan of 500 with 2 percent wastage expects
            // 0.2 × 500 × 1.02 = 102.
            L.qtyBasePerOutput = bl.d("qtyBase") / p.baseOutputQty;
            L.wastagePct = bl.d("wastagePct");
            // When the wastage policy is "ignore", the stored percent is kept on the line for
            // display but adds nothing to the expected quantity.
            double wf = wastage ? L.wastagePct : 0;
            L.expectedBase = L.qtyBasePerOutput * plannedQty * (1 + wf / 100.0);
            L.availableBase = availableBase(db, L.refKind, L.refId);
            L.unitCostPkr = unitCostOf(db, L.refKind, L.refId);
            L.expectedCostPkr = L.expectedBase * L.unitCostPkr;
            // The 1e-7 slack stops floating-point rounding from flagging an exact match as a
            // shortfall.
            L.shortfall = L.expectedBase > L.availableBase + 1e-7;
            if (L.shortfall) p.anyShortfall = true;
            p.materialCostPkr += L.expectedCostPkr;
            p.lines.add(L);
        }
        // Expenses are computed only after every material line has been summed, because a
        // "percent" basis uses the full materialCostPkr. Moving this loop earlier would undercount
        // them.
        for (SkyDb.Row x : bomExpenses(db, versionId)) {
            ExpenseCalc e = new ExpenseCalc();
            e.name = x.s("name");
            e.basis = x.s("basis");
            e.amountPkr = x.d("amountPkr");
            e.pct = x.d("pct");
            // Expenses are based on acceptedQty, not plannedQty, so rejected output still carries
            // per-unit charges through the lower unit count.
            e.computedPkr = expenseAmount(e.basis, e.amountPkr, e.pct, p.acceptedQty, p.materialCostPkr);
            p.expenseTotalPkr += e.computedPkr;
            p.expenses.add(e);
        }
        p.totalCostPkr = p.materialCostPkr + p.expenseTotalPkr;
        p.unitCostPkr = p.acceptedQty > 0 ? p.totalCostPkr / p.acceptedQty : 0;
        return p;
    }
    /**
     * Costs one base batch by previewing exactly baseOutputQty, or 1 when that is non-positive.
     * The version is read here only to learn that quantity, and preview reads it again.
     */
    public static Preview costSheet(SkyDb db, int role, long versionId) {
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(versionId));
        if (v == null) throw new Refused("فارمولا ورژن نہیں ملا");
        return preview(db, role, versionId, v.d("baseOutputQty") > 0 ? v.d("baseOutputQty") : 1);
    }

    /**
     * An override of one line's consumed base quantity. A null actualBase leaves the expected
     * quantity in place; reason is required whenever the value differs.
     */
    public static class ActualIn {
        public String refKind;
        public long refId;
        public Double actualBase;
        public String reason;
        public ActualIn(String refKind, long refId, Double actualBase, String reason) {
            this.refKind = refKind; this.refId = refId; this.actualBase = actualBase; this.reason = reason;
        }
    }

    /**
     * Requires action code 30 and a positive acceptedQty. Inside the transaction, an existing
     * idempotency key returns the earlier document before any validation. Otherwise the run is
     * previewed at plannedQty, actual quantities and reasons are collected, permissions and
     * negative-stock rules are checked, and the document, its lines and expenses are written; the
     * product's purchase price is then set to the resulting unit cost.
     */
    public static long postProduction(final SkyDb db, final int role, final String clientOpId,
                                      final long versionId, final double plannedQty, final double acceptedQty,
                                      final double rejectedQty, final String prodDate, final long locationId,
                                      final String batchRef, final String note, final List<ActualIn> actuals,
                                      final boolean confirmNegOverride, final String negOverrideReason) {
        require(db, role, 30, "پیداوار پکی کرنا");
        if (acceptedQty <= 0) throw new Refused("قبول شدہ مقدار لازم ہے");
        final long[] outId = new long[1];
        db.runInTxn(new Runnable() { public void run() {
            // A null or empty clientOpId gives no key, so such calls are never deduplicated and a
            // retry posts a second document.
            String key = clientOpId == null || clientOpId.isEmpty() ? null : "mfg2prod:" + clientOpId;
            Long dup = db.idemLookup(key);
            if (dup != null) { outId[0] = dup; return; }
            SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(versionId));
            if (v == null) throw new Refused("فارمولا ورژن نہیں ملا");
            long productId = v.l("productId");
            // Supplies the expected quantities and unit costs for each line. Its own expense
            // figures are not used, because costs are recomputed from the actual quantities below.
            Preview p = preview(db, 0, versionId, plannedQty);
            double[] actualBase = new double[p.lines.size()];
            String[] reason = new String[p.lines.size()];
            boolean needOverride = false;
            boolean negAny = false;
            for (int i = 0; i < p.lines.size(); i++) {
                PreviewLine L = p.lines.get(i);
                double act = L.expectedBase;
                String why = "";
                if (actuals != null) {
                    // Every matching override is applied in list order, so when several target the
                    // same line the last one wins.
                    for (ActualIn ai : actuals) {
                        if (ai.refKind.equals(L.refKind) && ai.refId == L.refId && ai.actualBase != null) {
                            act = ai.actualBase;
                            why = ai.reason == null ? "" : ai.reason.trim();
                        }
                    }
                }
                // A change bigger than 1e-7 must carry a trimmed, non-empty reason and makes
                // action code 31 necessary. An override equal to the expected quantity needs
                // neither.
                if (Math.abs(act - L.expectedBase) > 1e-7) {
                    if (why.isEmpty()) throw new Refused("«" + L.name + "» کی اصل مقدار بدلی گئی ہے — وجہ لکھنا لازم ہے");
                    needOverride = true;
                }
                // Stock is compared against the actual quantity, so an override can cause a
                // negative-stock condition that the preview did not show.
                if (act > availableBase(db, L.refKind, L.refId) + 1e-7) negAny = true;
                actualBase[i] = act;
                reason[i] = why;
            }
            if (needOverride) require(db, role, 31, "اصل مقدار کی تبدیلی");
            // Negative stock passes only when the policy allows it, the role holds action code 31,
            // and the caller both confirmed and gave a non-blank reason. The checks run in that
            // order, so a "block" policy refuses before permissions are examined.
            if (negAny) {
                if (!negAllowed(db)) throw new Refused("اسٹاک ناکافی ہے اور منفی اسٹاک پالیسی «روک» ہے");
                require(db, role, 31, "منفی اسٹاک اجازت");
                if (!confirmNegOverride || negOverrideReason == null || negOverrideReason.trim().isEmpty())
                    throw new Refused("منفی اسٹاک کے لیے انتباہ کی تصدیق اور وجہ لازم ہے");
            }
            double matCost = 0;
            double[] lineCost = new double[p.lines.size()];
            for (int i = 0; i < p.lines.size(); i++) {
                // Line cost uses the actual quantity at the unit cost captured by the preview. For
                // 102 kg at 48 per kg, that is 4896.
                lineCost[i] = actualBase[i] * p.lines.get(i).unitCostPkr;
                matCost += lineCost[i];
            }
            List<ExpenseCalc> expenses = new ArrayList<ExpenseCalc>();
            double expTotal = 0;
            for (SkyDb.Row x : bomExpenses(db, versionId)) {
                ExpenseCalc e = new ExpenseCalc();
                e.name = x.s("name");
                e.basis = x.s("basis");
                e.amountPkr = x.d("amountPkr");
                e.pct = x.d("pct");
                // The percent basis here applies to the actual material cost, and per-unit charges
                // use acceptedQty, so these amounts can differ from the preview's.
                e.computedPkr = expenseAmount(e.basis, e.amountPkr, e.pct, acceptedQty, matCost);
                expTotal += e.computedPkr;
                expenses.add(e);
            }
            double totalCost = matCost + expTotal;
            // acceptedQty was checked positive before the transaction, so this division is always
            // defined.
            double unitCost = totalCost / acceptedQty;
            SkyDb.Row prod = db.one("SELECT name, purchasePricePkr FROM products WHERE id=?", String.valueOf(productId));
            ContentValues dc = new ContentValues();
            dc.put("kind", "production");
            dc.put("productId", productId);
            dc.put("productName", prod == null ? "" : prod.s("name"));
            dc.put("formulationVersionId", versionId);
            dc.put("formulationLabel", "v" + v.l("versionNo"));
            dc.put("plannedQty", plannedQty);
            dc.put("acceptedQty", acceptedQty);
            dc.put("rejectedQty", rejectedQty);
            dc.put("prodDate", prodDate != null && !prodDate.isEmpty() ? prodDate : SkyDb.today());
            dc.put("locationId", locationId);
            dc.put("batchRef", batchRef == null ? "" : batchRef);
            dc.put("note", note == null ? "" : note);
            dc.put("status", "posted");
            dc.put("idemKey", key == null ? "" : key);
            dc.put("totalMaterialCostPkr", matCost);
            dc.put("totalExpensePkr", expTotal);
            dc.put("totalCostPkr", totalCost);
            dc.put("unitCostPkr", unitCost);
            // Keeps the price being replaced so reverseProduction can restore it.
            dc.put("prevPurchasePricePkr", prod == null ? 0.0 : prod.d("purchasePricePkr"));
            dc.put("negOverrideReason", negAny ? negOverrideReason.trim() : "");
            dc.put("createdByRole", role);
            dc.put("createdAt", SkyDb.nowIso());
            dc.put("origin", "V2");
            long did = db.insert("mfg2Productions", dc);
            ContentValues d2 = new ContentValues();
            // The document number embeds the generated row id, so it can only be written with a
            // second update after the insert.
            d2.put("docNo", "M2P-" + did);
            db.update("mfg2Productions", d2, did);
            for (int i = 0; i < p.lines.size(); i++) {
                PreviewLine L = p.lines.get(i);
                ContentValues lc = new ContentValues();
                lc.put("productionId", did);
                lc.put("refKind", L.refKind);
                lc.put("refId", L.refId);
                lc.put("name", L.name);
                // qtyEntered is the planned requirement without wastage. convToBase is fixed at 1
                // because every stored quantity is already in base units.
                lc.put("qtyEntered", L.qtyBasePerOutput * plannedQty);
                lc.put("unitEntered", "prod".equals(L.refKind) ? "عدد" : "کلو");
                lc.put("convToBase", 1.0);
                lc.put("expectedQtyBase", L.expectedBase);
                lc.put("actualQtyBase", actualBase[i]);
                lc.put("wastagePct", L.wastagePct);
                lc.put("unitCostPkr", L.unitCostPkr);
                lc.put("costPkr", lineCost[i]);
                lc.put("adjustReason", reason[i]);
                db.insert("mfg2ProductionMaterials", lc);
            }
            for (ExpenseCalc e : expenses) {
                ContentValues ec = new ContentValues();
                ec.put("productionId", did);
                ec.put("name", e.name);
                ec.put("basis", e.basis);
                ec.put("amountPkr", e.amountPkr);
                ec.put("computedPkr", e.computedPkr);
                db.insert("mfg2ProductionExpenses", ec);
            }
            ContentValues pc = new ContentValues();
            // Overwrites the product's price with this run's unit cost. productCostPerUnit only
            // falls back to this price when the cost pool gives nothing usable.
            pc.put("purchasePricePkr", unitCost);
            db.update("products", pc, productId);
            // The key is recorded last, inside the same transaction, so a retry after a failure
            // earlier in this body does not find a stale id.
            if (key != null) db.idemRecord(key, did);
            audit(db, "پیداوار پکی", did, "M2P-" + did + " — "
                    + (prod == null ? "" : prod.s("name")) + " × " + acceptedQty
                    + " — کل لاگت " + Math.round(totalCost) + " روپے"
                    + (negAny ? " — منفی اسٹاک اجازت: " + negOverrideReason.trim() : ""));
            outId[0] = did;
        }});
        return outId[0];
    }

    public static SkyDb.Row production(SkyDb db, long id) {
        return db.one("SELECT * FROM mfg2Productions WHERE id=?", String.valueOf(id));
    }
    /**
     * Lines in insertion order, which is the BOM order used at posting.
     */
    public static List<SkyDb.Row> productionLines(SkyDb db, long docId) {
        return db.query("SELECT * FROM mfg2ProductionMaterials WHERE productionId=? ORDER BY id",
                String.valueOf(docId));
    }
    public static List<SkyDb.Row> productionExpenses(SkyDb db, long docId) {
        return db.query("SELECT * FROM mfg2ProductionExpenses WHERE productionId=? ORDER BY id",
                String.valueOf(docId));
    }
    /**
     * Adds each filter only when it is given, appending its parameter in the same order as its
     * placeholder. A productId of 0 or less and empty strings mean no filter. Only kind
     * 'production' is listed, so reversal documents never appear.
     */
    public static List<SkyDb.Row> productions(SkyDb db, String from, String to,
                                              long productId, String status) {
        StringBuilder sql = new StringBuilder("SELECT * FROM mfg2Productions WHERE kind='production'");
        List<String> a = new ArrayList<String>();
        if (from != null && !from.isEmpty()) { sql.append(" AND prodDate>=?"); a.add(from); }
        if (to != null && !to.isEmpty()) { sql.append(" AND prodDate<=?"); a.add(to); }
        if (productId > 0) { sql.append(" AND productId=?"); a.add(String.valueOf(productId)); }
        if (status != null && !status.isEmpty()) { sql.append(" AND status=?"); a.add(status); }
        sql.append(" ORDER BY id DESC");
        return db.query(sql.toString(), a.toArray(new String[0]));
    }

    /**
     * Requires action code 32 and a non-blank reason. The reversal is a new document of kind
     * 'reversal' that copies the original's quantities, costs, lines and expenses unchanged and
     * links back through reversalOfId. The original is then marked reversed, so a second attempt
     * fails the posted-status check.
     */
    public static long reverseProduction(final SkyDb db, final int role, final long productionId,
                                         final String reason, final String clientOpId) {
        require(db, role, 32, "پیداوار الٹنا (ریورسل)");
        if (reason == null || reason.trim().isEmpty()) throw new Refused("ریورسل کی وجہ لکھنا لازم ہے");
        final long[] outId = new long[]{0};
        db.runInTxn(new Runnable() { public void run() {
            String key = clientOpId == null || clientOpId.isEmpty() ? null : "mfg2rev:" + clientOpId;
            Long dup = db.idemLookup(key);
            if (dup != null) { outId[0] = dup; return; }
            SkyDb.Row orig = production(db, productionId);
            // Refuses a missing id and also a reversal document passed in by mistake, since only
            // kind 'production' can be reversed.
            if (orig == null || !"production".equals(orig.s("kind")))
                throw new Refused("پیداوار دستاویز نہیں ملی");
            refuseIfHistory(orig);
            if (!"posted".equals(orig.s("status")))
                throw new Refused("یہ دستاویز پہلے ہی الٹی جا چکی ہے");
            ContentValues rv = new ContentValues();
            rv.put("kind", "reversal");
            rv.put("productId", orig.l("productId"));
            rv.put("productName", orig.s("productName"));
            rv.put("formulationVersionId", orig.l("formulationVersionId"));
            rv.put("formulationLabel", orig.s("formulationLabel"));
            rv.put("plannedQty", orig.d("plannedQty"));
            rv.put("acceptedQty", orig.d("acceptedQty"));
            rv.put("rejectedQty", orig.d("rejectedQty"));
            // The reversal is dated today, not on the original production date.
            rv.put("prodDate", SkyDb.today());
            rv.put("locationId", orig.l("locationId"));
            rv.put("batchRef", orig.s("batchRef"));
            rv.put("note", "");
            rv.put("status", "posted");
            rv.put("reversalOfId", productionId);
            rv.put("reverseReason", reason.trim());
            rv.put("idemKey", key == null ? "" : key);
            rv.put("totalMaterialCostPkr", orig.d("totalMaterialCostPkr"));
            rv.put("totalExpensePkr", orig.d("totalExpensePkr"));
            rv.put("totalCostPkr", orig.d("totalCostPkr"));
            rv.put("unitCostPkr", orig.d("unitCostPkr"));
            rv.put("prevPurchasePricePkr", orig.d("prevPurchasePricePkr"));
            rv.put("createdByRole", role);
            rv.put("createdAt", SkyDb.nowIso());
            rv.put("origin", "V2");
            long rid = db.insert("mfg2Productions", rv);
            ContentValues d2 = new ContentValues();
            d2.put("docNo", "M2R-" + rid);
            db.update("mfg2Productions", d2, rid);
            for (SkyDb.Row l : productionLines(db, productionId)) {
                ContentValues lc = new ContentValues();
                lc.put("productionId", rid);
                lc.put("refKind", l.s("refKind"));
                lc.put("refId", l.l("refId"));
                lc.put("name", l.s("name"));
                lc.put("qtyEntered", l.d("qtyEntered"));
                lc.put("unitEntered", l.s("unitEntered"));
                lc.put("convToBase", l.d("convToBase"));
                lc.put("expectedQtyBase", l.d("expectedQtyBase"));
                lc.put("actualQtyBase", l.d("actualQtyBase"));
                lc.put("wastagePct", l.d("wastagePct"));
                lc.put("unitCostPkr", l.d("unitCostPkr"));
                lc.put("costPkr", l.d("costPkr"));
                lc.put("adjustReason", l.s("adjustReason"));
                db.insert("mfg2ProductionMaterials", lc);
            }
            for (SkyDb.Row x : productionExpenses(db, productionId)) {
                ContentValues ec = new ContentValues();
                ec.put("productionId", rid);
                ec.put("name", x.s("name"));
                ec.put("basis", x.s("basis"));
                ec.put("amountPkr", x.d("amountPkr"));
                ec.put("computedPkr", x.d("computedPkr"));
                db.insert("mfg2ProductionExpenses", ec);
            }
            ContentValues sc = new ContentValues();
            // Flipping the status to "reversed" removes the original from postedDocMap, so it
            // leaves the consumption and variance reports.
            sc.put("status", "reversed");
            db.update("mfg2Productions", sc, productionId);
            // Restore the previous purchase price only if this production's cost is still the current one.
            SkyDb.Row cur = db.one("SELECT purchasePricePkr FROM products WHERE id=?",
                    String.valueOf(orig.l("productId")));
            // The 0.01 tolerance absorbs rounding: a current price of 150.004 against a unit cost
            // of 150.00 is restored. If a later production or job close set the price to 160, the
            // price is left alone.
            if (cur != null && Math.abs(cur.d("purchasePricePkr") - orig.d("unitCostPkr")) < 0.01) {
                ContentValues pc = new ContentValues();
                pc.put("purchasePricePkr", orig.d("prevPurchasePricePkr"));
                db.update("products", pc, orig.l("productId"));
            }
            if (key != null) db.idemRecord(key, rid);
            audit(db, "پیداوار ریورسل", rid, "M2R-" + rid + " — اصل " + orig.s("docNo")
                    + " الٹی گئی — وجہ: " + reason.trim());
            outId[0] = rid;
        }});
        return outId[0];
    }

    public static SkyDb.Row jobWork(SkyDb db, long id) {
        return db.one("SELECT * FROM mfg2JobWorks WHERE id=?", String.valueOf(id));
    }
    public static List<SkyDb.Row> jobWorkMaterials(SkyDb db, long jobId) {
        return db.query("SELECT * FROM mfg2JobWorkMaterials WHERE jobWorkId=? ORDER BY id",
                String.valueOf(jobId));
    }
    public static List<SkyDb.Row> jobWorkReceipts(SkyDb db, long jobId) {
        return db.query("SELECT * FROM mfg2JobWorkReceipts WHERE jobWorkId=? ORDER BY id",
                String.valueOf(jobId));
    }
    /**
     * An empty or null status lists every job, newest first.
     */
    public static List<SkyDb.Row> jobWorks(SkyDb db, String status) {
        if (status != null && !status.isEmpty())
            return db.query("SELECT * FROM mfg2JobWorks WHERE status=? ORDER BY id DESC", status);
        return db.query("SELECT * FROM mfg2JobWorks ORDER BY id DESC");
    }
    /**
     * One issued line. issuedQtyBase is in base units, kg for materials and units for products,
     * and unitCostOf prices it at creation.
     */
    public static class JobLineIn {
        public String refKind;
        public long refId;
        public String name;
        public double issuedQtyBase;
        public JobLineIn(String refKind, long refId, String name, double issuedQtyBase) {
            this.refKind = refKind; this.refId = refId; this.name = name; this.issuedQtyBase = issuedQtyBase;
        }
    }
    /**
     * overReceipt reports that cumulative received quantity passed a positive expected quantity.
     * The receipt is still saved.
     */
    public static class ReceiptResult {
        public long receiptId;
        public boolean overReceipt;
    }


    /**
     * Any single line above its available stock, beyond the 1e-7 slack, triggers the rule. The
     * policy must then allow negative stock and a non-blank reason must be given. Unlike
     * postProduction, this method performs no role check of its own.
     */
    static void checkIssueAvailability(SkyDb db, List<JobLineIn> lines, String negOverrideReason) {
        boolean negAny = false;
        for (JobLineIn L : lines) {
            if (L.issuedQtyBase > availableBase(db, L.refKind, L.refId) + 1e-7) negAny = true;
        }
        if (negAny) {
            if (!negAllowed(db))
                throw new Refused("جاری کرنے کے لیے اسٹاک ناکافی ہے اور منفی اسٹاک پالیسی «روک» ہے");
            if (negOverrideReason == null || negOverrideReason.trim().isEmpty())
                throw new Refused("منفی اسٹاک پر جاب جاری کرنے کے لیے وجہ لازم ہے");
        }
    }

    /**
     * Requires action code 33 and at least one line. A draft skips the stock check, which
     * openJobWork applies later. Each line's unit cost is fixed at creation, and its costPkr is
     * the issued quantity times that cost.
     */
    public static long createJobWork(final SkyDb db, final int role, final String clientOpId,
                                     final long partyId, final String partyName, final String challanNo,
                                     final String invoiceDate, final String expectedDate, final long locationId,
                                     final long finishedProductId, final String finishedProductName,
                                     final double expectedQtyBase, final List<JobLineIn> lines,
                                     final double chargesPkr, final boolean openNow,
                                     final String negOverrideReason) {
        require(db, role, 33, "جاب ورک آؤٹ");
        if (lines == null || lines.isEmpty()) throw new Refused("جاب ورک میں کم از کم ایک مواد لازم ہے");
        final long[] outId = new long[1];
        db.runInTxn(new Runnable() { public void run() {
            String key = clientOpId == null || clientOpId.isEmpty() ? null : "mfg2job:" + clientOpId;
            Long dup = db.idemLookup(key);
            if (dup != null) { outId[0] = dup; return; }
            // Stock is checked only when the job opens straight away; drafts may be created
            // without enough stock.
            if (openNow) checkIssueAvailability(db, lines, negOverrideReason);
            ContentValues jc = new ContentValues();
            jc.put("challanNo", challanNo == null ? "" : challanNo);
            jc.put("partyId", partyId);
            jc.put("partyName", partyName == null ? "" : partyName);
            jc.put("invoiceDate", invoiceDate != null && !invoiceDate.isEmpty() ? invoiceDate : SkyDb.today());
            jc.put("expectedDate", expectedDate == null ? "" : expectedDate);
            jc.put("locationId", locationId);
            jc.put("finishedProductId", finishedProductId);
            jc.put("finishedProductName", finishedProductName == null ? "" : finishedProductName);
            jc.put("expectedQty", expectedQtyBase);
            jc.put("chargesPkr", chargesPkr);
            jc.put("status", openNow ? "open" : "draft");
            jc.put("idemKey", key == null ? "" : key);
            jc.put("createdByRole", role);
            jc.put("createdAt", SkyDb.nowIso());
            jc.put("origin", "V2");
            long jid = db.insert("mfg2JobWorks", jc);
            ContentValues d2 = new ContentValues();
            // The job code embeds the generated id, so it is written with a second update after
            // the insert.
            d2.put("jobCode", "JW2-" + jid);
            db.update("mfg2JobWorks", d2, jid);
            for (JobLineIn L : lines) {
                double ucost = unitCostOf(db, L.refKind, L.refId);
                ContentValues lc = new ContentValues();
                lc.put("jobWorkId", jid);
                lc.put("refKind", L.refKind);
                lc.put("refId", L.refId);
                lc.put("name", L.name);
                lc.put("issuedQtyBase", L.issuedQtyBase);
                lc.put("unitCostPkr", ucost);
                lc.put("costPkr", L.issuedQtyBase * ucost);
                db.insert("mfg2JobWorkMaterials", lc);
            }
            if (key != null) db.idemRecord(key, jid);
            audit(db, "جاب ورک آؤٹ", jid, "JW2-" + jid + " — "
                    + (partyName == null ? "" : partyName) + (openNow ? " — جاری" : " — مسودہ"));
            outId[0] = jid;
        }});
        return outId[0];
    }

    /**
     * Only a draft can be opened. Its stored lines are rebuilt into JobLineIn values so
     * checkIssueAvailability applies the same stock rule as createJobWork.
     */
    public static void openJobWork(final SkyDb db, final int role, final long jobId,
                                   final String negOverrideReason) {
        require(db, role, 33, "جاب ورک جاری کرنا");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db, jobId);
            if (j == null || !"draft".equals(j.s("status")))
                throw new Refused("صرف مسودہ جاب جاری ہو سکتا ہے");
            List<JobLineIn> ls = new ArrayList<JobLineIn>();
            for (SkyDb.Row m : jobWorkMaterials(db, jobId))
                ls.add(new JobLineIn(m.s("refKind"), m.l("refId"), m.s("name"),
                        m.d("issuedQtyBase")));
            checkIssueAvailability(db, ls, negOverrideReason);
            ContentValues d = new ContentValues();
            d.put("status", "open");
            db.update("mfg2JobWorks", d, jobId);
            audit(db, "جاب ورک جاری", jobId, j.s("jobCode") + " جاری ہوا");
        } });
    }
    /**
     * A quantity of one issued line coming back. jobMaterialId is the mfg2JobWorkMaterials row id,
     * not a material id.
     */
    public static class ReturnIn {
        public long jobMaterialId;
        public double qtyBase;
        public ReturnIn(long jobMaterialId, double qtyBase) {
            this.jobMaterialId = jobMaterialId; this.qtyBase = qtyBase;
        }
    }

    /**
     * Accepts receipts only while the job is open, partial or pending_close. Totals are cumulative
     * on the job row, and returned material is checked per line against what was issued. Each
     * receipt then recomputes whether the job is ready to close.
     */
    public static ReceiptResult addJobReceipt(final SkyDb db, final int role, final long jobId,
                                              final String receiptDate, final double receivedQtyBase,
                                              final double rejectedQtyBase, final double scrapQtyBase,
                                              final double chargesPkr, final String note,
                                              final List<ReturnIn> returns) {
        require(db, role, 33, "جاب ورک وصولی");
        final ReceiptResult r = new ReceiptResult();
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db, jobId);
            if (j == null) throw new Refused("جاب ورک نہیں ملا");
            refuseIfHistory(j);
            String st = j.s("status");
            if (!"open".equals(st) && !"partial".equals(st) && !"pending_close".equals(st))
                throw new Refused("اس حالت (" + st + ") میں وصولی نہیں ہو سکتی");
            ContentValues rc = new ContentValues();
            rc.put("jobWorkId", jobId);
            rc.put("receiptDate", receiptDate != null && !receiptDate.isEmpty()
                    ? receiptDate : SkyDb.today());
            rc.put("receivedQty", receivedQtyBase);
            rc.put("rejectedQty", rejectedQtyBase);
            rc.put("scrapQty", scrapQtyBase);
            rc.put("chargesPkr", chargesPkr);
            rc.put("note", note == null ? "" : note);
            rc.put("createdAt", SkyDb.nowIso());
            long rid = db.insert("mfg2JobWorkReceipts", rc);
            if (returns != null) for (ReturnIn ret : returns) {
                // Zero or negative return quantities are skipped, so callers may pass one entry
                // per line without filtering.
                if (ret.qtyBase <= 0) continue;
                // Filtering by jobWorkId as well stops a return from being booked against another
                // job's line.
                SkyDb.Row ml = db.one("SELECT * FROM mfg2JobWorkMaterials WHERE id=? AND jobWorkId=?",
                        String.valueOf(ret.jobMaterialId), String.valueOf(jobId));
                if (ml == null) throw new Refused("واپسی کی لائن جاب سے نہیں ملتی");
                // The cumulative return may not exceed the issued quantity. With 10 issued and 8
                // already returned, a new return of 3 is refused. Each line is re-read before the
                // check and updated straight after it, so two returns for the same line in one
                // call also add up.
                if (ml.d("returnedQtyBase") + ret.qtyBase > ml.d("issuedQtyBase") + 1e-7)
                    throw new Refused("«" + ml.s("name") + "» کی واپسی جاری مقدار سے زیادہ ہے");
                ContentValues rr = new ContentValues();
                rr.put("receiptId", rid);
                rr.put("jobMaterialId", ret.jobMaterialId);
                rr.put("returnedQtyBase", ret.qtyBase);
                db.insert("mfg2JobWorkReceiptMaterials", rr);
                ContentValues up = new ContentValues();
                up.put("returnedQtyBase", ml.d("returnedQtyBase") + ret.qtyBase);
                db.update("mfg2JobWorkMaterials", up, ret.jobMaterialId);
            }
            double tr = j.d("receivedQty") + receivedQtyBase;
            ContentValues jc = new ContentValues();
            jc.put("receivedQty", tr);
            jc.put("rejectedQty", j.d("rejectedQty") + rejectedQtyBase);
            jc.put("scrapQty", j.d("scrapQty") + scrapQtyBase);
            jc.put("chargesPkr", j.d("chargesPkr") + chargesPkr);
            // Received, rejected and scrap together decide whether the job is ready to close.
            double accounted = j.d("rejectedQty") + tr
                    + rejectedQtyBase + j.d("scrapQty") + scrapQtyBase;
            // Only possible when an expected quantity was set. With expected 0, any receipt counts
            // as normal.
            r.overReceipt = tr > j.d("expectedQty") + 1e-7 && j.d("expectedQty") > 0;
            // Becomes pending_close once received plus rejected plus scrap reach the expected
            // quantity. Expected 100 with 60 received and 5 rejected before, and 30 received with
            // 5 scrap now, totals 100 and moves to pending_close. With expected 0, the job always
            // stays partial.
            jc.put("status", accounted >= j.d("expectedQty") - 1e-7
                    && j.d("expectedQty") > 0 ? "pending_close" : "partial");
            db.update("mfg2JobWorks", jc, jobId);
            audit(db, "جاب ورک وصولی", rid, j.s("jobCode") + " — موصول "
                    + receivedQtyBase + (r.overReceipt ? " — انتباہ: متوقع سے زیادہ وصولی" : ""));
            r.receiptId = rid;
        }});
        return r;
    }

    /**
     * Requires action code 32 and a non-blank reason, and works only on a closed job. It moves
     * back to pending_close rather than open, and the previous close totals stay until
     * closeJobWork recalculates them.
     */
    public static void reopenJobWork(final SkyDb db, final int role, final long jobId,
                                     final String reason) {
        require(db, role, 32, "جاب ورک دوبارہ کھولنا");
        if (reason == null || reason.trim().isEmpty()) throw new Refused("دوبارہ کھولنے کی وجہ لازم ہے");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db, jobId);
            if (j == null || !"closed".equals(j.s("status")))
                throw new Refused("صرف بند جاب دوبارہ کھل سکتا ہے");
            refuseIfHistory(j);
            ContentValues d = new ContentValues();
            d.put("status", "pending_close");
            d.put("closedAt", "");
            db.update("mfg2JobWorks", d, jobId);
            audit(db, "جاب ورک دوبارہ کھلا", jobId, j.s("jobCode") + " — وجہ: " + reason.trim());
        } });
    }

    /**
     * Closes a partial or pending_close job. If accounted quantity falls short of a positive
     * expected quantity, a note is required. Consumed quantity per line is issued minus returned,
     * and total cost is charges plus consumed material. Unit cost spreads that total over received
     * quantity only, so rejected and scrap output carry no share.
     */
    public static void closeJobWork(final SkyDb db, final int role, final long jobId,
                                    final String closeNote) {
        require(db, role, 33, "جاب ورک بند کرنا");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db, jobId);
            if (j == null) throw new Refused("جاب ورک نہیں ملا");
            refuseIfHistory(j);
            String st = j.s("status");
            if (!"partial".equals(st) && !"pending_close".equals(st))
                throw new Refused("اس حالت (" + st + ") میں جاب بند نہیں ہو سکتا");
            double scheduled = j.d("receivedQty") + j.d("rejectedQty")
                    + j.d("scrapQty");
            boolean writtenOff = j.d("expectedQty") > 0 && scheduled < j.d("expectedQty") - 1e-7;
            if (writtenOff && (closeNote == null || closeNote.trim().isEmpty()))
                throw new Refused("مقدار کا حساب مکمل نہیں — بند کرنے کی وجہ (نوٹ) لازم ہے");
            double totalMat = 0;
            for (SkyDb.Row m : jobWorkMaterials(db, jobId)) {
                // Recomputed on every close, so a reopened job that receives more returns gets
                // fresh consumption and cost when it closes again.
                double consumed = m.d("issuedQtyBase") - m.d("returnedQtyBase");
                ContentValues mc = new ContentValues();
                mc.put("consumedQtyBase", consumed);
                mc.put("costPkr", consumed * m.d("unitCostPkr"));
                db.update("mfg2JobWorkMaterials", mc, m.id);
                totalMat += consumed * m.d("unitCostPkr");
            }
            double total = j.d("chargesPkr") + totalMat;
            double recv = j.d("receivedQty");
            // For charges 2000 and material 8000 with 100 received, the unit cost is 100. Nothing
            // received gives 0 instead of a division by zero.
            double ucost = recv > EPS ? total / recv : 0;
            ContentValues jc = new ContentValues();
            jc.put("status", "closed");
            jc.put("totalMaterialCostPkr", totalMat);
            jc.put("totalCostPkr", total);
            jc.put("unitCostPkr", ucost);
            jc.put("closeNote", closeNote == null ? "" : closeNote);
            jc.put("closedAt", SkyDb.nowIso());
            db.update("mfg2JobWorks", jc, jobId);
            // The finished product's price changes only when something was received and a finished
            // product is linked.
            if (recv > 1e-9 && j.l("finishedProductId") > 0) {
                ContentValues pc = new ContentValues();
                pc.put("purchasePricePkr", ucost);
                db.update("products", pc, j.l("finishedProductId"));
            }
            audit(db, "جاب ورک بند", jobId, j.s("jobCode") + " بند — کل لاگت "
                    + Math.round(total) + " روپے، موصول " + recv);
        } });
    }

    /**
     * Cancels any job that is not closed or cancelled. A draft has issued nothing and cancels
     * directly; any other state needs every issued line fully returned, within 1e-7. The optional
     * reason is stored in closeNote.
     */
    public static void cancelJobWork(final SkyDb db, final int role, final long jobId,
                                     final String reason) {
        require(db, role, 33, "جاب ورک منسوخ کرنا");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db, jobId);
            if (j == null) throw new Refused("جاب ورک نہیں ملا");
            refuseIfHistory(j);
            String st = j.s("status");
            if ("closed".equals(st) || "cancelled".equals(st))
                throw new Refused("اس حالت (" + st + ") میں منسوخی نہیں ہو سکتی");
            if (!"draft".equals(st)) {
                for (SkyDb.Row m : jobWorkMaterials(db, jobId)) {
                    if (m.d("returnedQtyBase") < m.d("issuedQtyBase") - 1e-7)
                        throw new Refused("منسوخی سے پہلے تمام جاری مواد کی واپسی لازم ہے («"
                            + (m.s("name")) + "»)");
                }
            }
            ContentValues jc = new ContentValues();
            jc.put("status", "cancelled");
            jc.put("closeNote", reason == null ? "" : reason);
            db.update("mfg2JobWorks", jc, jobId);
            audit(db, "جاب ورک منسوخ", jobId, j.s("jobCode")
                + (reason == null || reason.isEmpty() ? "" : " — " + reason));
        } });
    }

    /**
     * Requires a non-blank reason and an active state. The current state is saved in prevStatus so
     * resolveDispute can return the job to where it was.
     */
    public static void disputeJobWork(final SkyDb db, final int role, final long jobId,
                                      final String reason) {
        require(db, role, 33, "جاب ورک متنازع کرنا");
        if (reason == null || reason.trim().isEmpty())
            throw new Refused("تنازع کی وجہ لازم ہے");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db,jobId);
            if (j == null) throw new Refused("جاب ورک نہیں ملا");
            refuseIfHistory(j);
            String st = j.s("status");
            if (!"open".equals(st) && !"partial".equals(st) && !"pending_close".equals(st))
                throw new Refused("اس حالت (" + st + ") میں تنازع نہیں لگ سکتا");
            ContentValues d = new ContentValues();
            d.put("status", "disputed");
            d.put("prevStatus", st);
            d.put("disputeReason", reason.trim());
            db.update("mfg2JobWorks", d, jobId);
            audit(db, "جاب ورک متنازع", jobId, j.s("jobCode") + " — " + reason.trim());
        } });
    }

    /**
     * Returns a disputed job to its saved state, or to open when none was saved, and clears the
     * dispute reason.
     */
    public static void resolveDispute(final SkyDb db, final int role, final long jobId) {
        require(db, role, 33, "جاب ورک تنازع ختم کرنا");
        db.runInTxn(new Runnable() { public void run() {
            SkyDb.Row j = jobWork(db,jobId);
            if (j == null || !"disputed".equals(j.s("status")))
                throw new Refused("یہ جاب متنازع نہیں ہے");
            refuseIfHistory(j);
            ContentValues d = new ContentValues();
            d.put("status", j.s("prevStatus").isEmpty() ? "open" : j.s("prevStatus"));
            d.put("disputeReason", "");

           db.update("mfg2JobWorks", d, jobId);
            audit(db, "جاب ورک تنازع ختم", jobId, j.s("jobCode"));
        } });
    }

    /**
     * Maps each posted production document in the optional date range by its id. Reversed
     * originals and reversal documents are excluded, so lines from either never reach the reports
     * that join through this map.
     */
    static java.util.HashMap<Long, SkyDb.Row> postedDocMap(SkyDb db,
                                                           String from, String to) {
        StringBuilder sql = new StringBuilder("SELECT * FROM mfg2Productions"
                + " WHERE kind='production' AND status='posted'");
        List<String> a = new ArrayList<String>();
        if (from != null && !from.isEmpty()) { sql.append(" AND prodDate>=?"); a.add(from); }
        if (to != null && !to.isEmpty()) { sql.append(" AND prodDate<=?"); a.add(to); }
        sql.append(" ORDER BY id");
        java.util.HashMap<Long, SkyDb.Row> m = new java.util.HashMap<Long, SkyDb.Row>();
        for (SkyDb.Row d : db.query(sql.toString(), a.toArray(new String[0])))
            m.put(d.id, d);
        return m;
    }
    /**
     * Writes the document's number, date, product and quantities into the line row's value map and
     * returns that same row. The row passed in is changed, not copied.
     */
    static SkyDb.Row enrich(SkyDb.Row pm, SkyDb.Row d) {
        pm.v.put("docNo", d.s("docNo"));
        pm.v.put("prodDate", d.s("prodDate"));
        pm.v.put("productName", d.s("productName"));
        pm.v.put("plannedQty", d.d("plannedQty"));
        pm.v.put("acceptedQty", d.d("acceptedQty"));
        return pm;
    }
    /**
     * Loads material lines and keeps only those whose document is in the posted map. A positive
     * materialId narrows the load to non-product lines for that id; otherwise every line is
     * loaded, product lines included, and filtered in memory.
     */
    public static List<SkyDb.Row> consumptionLines(SkyDb db, String from, String to,
                                                   long materialId) {
        java.util.HashMap<Long, SkyDb.Row> docs = postedDocMap(db, from, to);
        List<SkyDb.Row> out = new ArrayList<SkyDb.Row>();
        List<SkyDb.Row> all = materialId > 0
                ? db.query("SELECT * FROM mfg2ProductionMaterials WHERE refId=? AND refKind<>'prod' ORDER BY productionId, id",
                        String.valueOf(materialId))
                : db.query("SELECT * FROM mfg2ProductionMaterials ORDER BY productionId, id");
        for (SkyDb.Row pm : all) {
            SkyDb.Row d = docs.get(pm.l("productionId"));
            if (d != null) out.add(enrich(pm, d));
        }
        return out;
    }

    /**
     * Keeps lines from posted documents whose actual quantity differs from the expected one by
     * more than 1e-7, newest production first. Those are the lines where postProduction required
     * an adjustment reason.
     */
    public static List<SkyDb.Row> varianceLines(SkyDb db, String from, String to) {
        java.util.HashMap<Long, SkyDb.Row> docs = postedDocMap(db, from, to);
        List<SkyDb.Row> out = new ArrayList<SkyDb.Row>();
        for (SkyDb.Row pm : db.query(
                "SELECT * FROM mfg2ProductionMaterials ORDER BY productionId DESC, id")) {
            SkyDb.Row d = docs.get(pm.l("productionId"));
            if (d == null) continue;
            if (Math.abs(pm.d("actualQtyBase") - pm.d("expectedQtyBase")) > 1e-7)
                out.add(enrich(pm, d));
        }
        return out;
    }

    /**
     * Unchecked, so it can be thrown from inside the Runnable bodies passed to runInTxn. It
     * signals a failed permission check.
     */
    public static class Denied extends RuntimeException {
        public Denied(String what) { super(what); }
    }

    /**
     * Unchecked, so it passes out of runInTxn bodies. It signals a business-rule refusal such as
     * bad input, a wrong status or missing stock.
     */
    public static class Refused extends RuntimeException {
        public Refused(String what) { super(what); }
    }
}
