package com.ralnoza.app;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper.
 */
public class SkyDb extends SQLiteOpenHelper {

    /**
     * Each V* array holds the SQL for one schema step. CREATEs carry IF NOT EXISTS so they can be
     * run again on a database that already has the table. ALTER ... ADD COLUMN has no such guard,
     * so its callers catch and ignore the error instead.
     */
    public static final String[] V10_CREATES = {"CREATE TABLE IF NOT EXISTS partyOpenings(id INTEGER PRIMARY KEY, partyType TEXT, partyId INTEGER, amountPkr REAL DEFAULT 0, direction TEXT, balanceDate TEXT, note TEXT, createdAt TEXT, origin TEXT, agentNote TEXT)"};
    public static final String[] V14_CREATES = {"CREATE TABLE IF NOT EXISTS recycleBin(id INTEGER PRIMARY KEY, entityType TEXT, entityId INTEGER, label TEXT, snapshotJson TEXT, deletedAt TEXT, deletedBy TEXT)"};
    /**
     * These columns have no DEFAULT, so rows that existed before the ALTER read back NULL in
     * category and groupName.
     */
    public static final String[] V16_ALTERS = {"ALTER TABLE rawMaterials ADD COLUMN category TEXT",
            "ALTER TABLE customers ADD COLUMN groupName TEXT", "ALTER TABLE suppliers ADD COLUMN groupName TEXT"};
    /**
     * key is the primary key, so a second insert with the same key conflicts; each key maps to at
     * most one resultId.
     */
    public static final String[] V312_CREATES = {"CREATE TABLE IF NOT EXISTS docIdem(key TEXT PRIMARY KEY, resultId INTEGER, createdAt TEXT)"};
    public static final String[] V312_ALTERS = {"ALTER TABLE productionBatches ADD COLUMN prevPurchasePricePkr REAL"};
    /**
     * productId is the primary key, so there is at most one seed row per product. The value is
     * stored as whole paisa in an INTEGER, e.g. 1250.50 PKR is stored as 125050.
     */
    public static final String[] V359_CREATES = {"CREATE TABLE IF NOT EXISTS costPoolSeed(productId INTEGER PRIMARY KEY, qty REAL, valuePaisa INTEGER, createdAt TEXT)"};
    public static final String[] V3660_CREATES = {"CREATE TABLE IF NOT EXISTS unitLib(id INTEGER PRIMARY KEY, name TEXT, code TEXT, createdAt TEXT)"};
    public static final String[] V383_ALTERS = {"ALTER TABLE mfg2Productions ADD COLUMN history INTEGER DEFAULT 0",
            "ALTER TABLE mfg2JobWorks ADD COLUMN history INTEGER DEFAULT 0"};
    /**
     * id is TEXT, not INTEGER PRIMARY KEY, so SQLite does not assign it from the rowid; every
     * insert must supply its own id.
     */
    public static final String[] V345_CREATES = {"CREATE TABLE IF NOT EXISTS periodLocks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)"};
    public static final String[] V349_CREATES = {"CREATE TABLE IF NOT EXISTS paymentAllocations(id INTEGER PRIMARY KEY, paymentKind TEXT, paymentId INTEGER, docArr TEXT, docId INTEGER, amountPkr REAL, refType TEXT, createdBy TEXT, createdAt TEXT)"};
    /**
     * With DEFAULT 0, SQLite fills rows already in billItems with 0 rather than NULL when the
     * column is added.
     */
    public static final String[] V350_ALTERS = {"ALTER TABLE billItems ADD COLUMN challanItemId INTEGER DEFAULT 0",
            "ALTER TABLE billItems ADD COLUMN challanQty REAL DEFAULT 0"};
    public static final String[] V353_ALTERS = {"ALTER TABLE customers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE suppliers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE bills ADD COLUMN posSessionId INTEGER DEFAULT 0"};

    /**
     * SQLiteOpenHelper runs onCreate inside a transaction. A CREATE that throws here is not
     * caught, so it aborts the whole call and leaves no partial schema and no stored version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Brand-new install: create the base tables, then every versioned
        // table set; ALTERs are still run but their errors (e.g. an already
        // existing column) are ignored.
        String[] creates = {"CREATE TABLE products(id INTEGER PRIMARY KEY, name TEXT, nameUr TEXT, pricePkr REAL, packSize TEXT, category TEXT, quality TEXT, isPrivate INTEGER, sortOrder INTEGER, isActive INTEGER, createdAt TEXT, purchasePricePkr REAL DEFAULT 0, lowStockLevel REAL DEFAULT 0, wholesalePricePkr REAL DEFAULT 0, unit TEXT, unit2 TEXT, convRate REAL DEFAULT 0, code TEXT, description TEXT, discType INTEGER DEFAULT 0, discValue REAL DEFAULT 0, openingStock REAL DEFAULT 0, openingDate TEXT, imagePath TEXT, trackBatch INTEGER DEFAULT 0)",
                "CREATE TABLE customers(id INTEGER PRIMARY KEY, name TEXT, customerType TEXT, phone TEXT, city TEXT, note TEXT, createdAt TEXT, shipAddress TEXT)",
                "CREATE TABLE suppliers(id INTEGER PRIMARY KEY, name TEXT, phone TEXT, note TEXT, createdAt TEXT, shipAddress TEXT)",
                "CREATE TABLE rawMaterials(id INTEGER PRIMARY KEY, name TEXT, packPricePkr REAL, packWeightValue REAL, packWeightUnit TEXT, usageUnit TEXT, sortOrder INTEGER, isActive INTEGER, createdAt TEXT, lowStockLevel REAL DEFAULT 0, imagePath TEXT, trackBatch INTEGER DEFAULT 0)",
                "CREATE TABLE rawMaterialUsages(id INTEGER PRIMARY KEY, materialId INTEGER, quality TEXT, qtyPerBag REAL)",
                "CREATE TABLE productionCostHeads(id INTEGER PRIMARY KEY, name TEXT, legacyKey TEXT, isPerBag INTEGER, perBagRate REAL, sortOrder INTEGER, isActive INTEGER, createdAt TEXT)",
                "CREATE TABLE bills(id INTEGER PRIMARY KEY, customerId INTEGER, billDate TEXT, totalPkr REAL, deliveryByUs INTEGER, deliveryRatePkr REAL, deliveryCostPkr REAL, note TEXT, createdAt TEXT, discountPkr REAL DEFAULT 0, termId INTEGER, dueDate TEXT, billingName TEXT, billingPhone TEXT, shipAddress TEXT, isCash INTEGER DEFAULT 0)",
                "CREATE TABLE billItems(id INTEGER PRIMARY KEY, billId INTEGER, productId INTEGER, productName TEXT, pricePkr REAL, bags REAL, lineTotal REAL, discountPct REAL DEFAULT 0, discountPkr REAL DEFAULT 0, freeBags REAL DEFAULT 0, unitId TEXT, unitFactor REAL, baseQty REAL)",
                "CREATE TABLE payments(id INTEGER PRIMARY KEY, customerId INTEGER, billId INTEGER, amountPkr REAL, paymentDate TEXT, note TEXT, createdAt TEXT, discountPkr REAL DEFAULT 0, accountId INTEGER)",
                "CREATE TABLE supplierOrders(id INTEGER PRIMARY KEY, supplierId INTEGER, orderDate TEXT, totalPkr REAL, note TEXT, createdAt TEXT, termId INTEGER, dueDate TEXT, billingName TEXT, billingPhone TEXT, shipAddress TEXT)",
                "CREATE TABLE supplierOrderItems(id INTEGER PRIMARY KEY, orderId INTEGER, materialId INTEGER, itemName TEXT, qtyValue REAL, qtyUnit TEXT, pricePerUnit REAL, lineTotal REAL, batchNo TEXT, expiryDate TEXT)",
                "CREATE TABLE supplierPayments(id INTEGER PRIMARY KEY, supplierId INTEGER, orderId INTEGER, amountPkr REAL, paymentDate TEXT, note TEXT, createdAt TEXT, discountPkr REAL DEFAULT 0, accountId INTEGER)",
                "CREATE TABLE rawMaterialReceipts(id INTEGER PRIMARY KEY, materialId INTEGER, supplierOrderId INTEGER, receiptDate TEXT, qtyValue REAL, qtyUnit TEXT, weightKg REAL, note TEXT, createdAt TEXT)",
                "CREATE TABLE productionBatches(id INTEGER PRIMARY KEY, productId INTEGER, productName TEXT, quality TEXT, bags REAL, batchDate TEXT, totalCostPkr REAL, costPerBagPkr REAL, note TEXT, createdAt TEXT)",
                "CREATE TABLE productionBatchMaterials(id INTEGER PRIMARY KEY, batchId INTEGER, materialId INTEGER, materialName TEXT, qtyPerBag REAL, qtyUsedKg REAL, costPkr REAL, refKind TEXT DEFAULT 'mat')",
                "CREATE TABLE productionBatchCosts(id INTEGER PRIMARY KEY, batchId INTEGER, costHeadId INTEGER, headName TEXT, ratePkr REAL, amountPkr REAL)",
                "CREATE TABLE labourAccounts(id INTEGER PRIMARY KEY, name TEXT, phone TEXT, ratePerBag REAL, note TEXT, createdAt TEXT, ratePerItem REAL DEFAULT 0, cnic TEXT, skill TEXT, cardToken TEXT, dailyWagePkr REAL DEFAULT 0, joinDate TEXT, wageNote TEXT)",
                "CREATE TABLE labourDays(id INTEGER PRIMARY KEY, labourId INTEGER, workDate TEXT, present INTEGER, bagsProduced REAL, ratePerBag REAL, note TEXT, createdAt TEXT, itemId INTEGER DEFAULT 0, itemName TEXT, qtyProduced REAL DEFAULT 0, ratePerItem REAL DEFAULT 0)",
                "CREATE TABLE labourPayments(id INTEGER PRIMARY KEY, labourId INTEGER, amountPkr REAL, paymentDate TEXT, note TEXT, createdAt TEXT)",
                "CREATE TABLE expenses(id INTEGER PRIMARY KEY, name TEXT, amountPkr REAL, expenseDate TEXT, note TEXT, createdAt TEXT, category TEXT, accountId INTEGER)",
                "CREATE TABLE orders(id INTEGER PRIMARY KEY, customerId INTEGER, orderDate TEXT, dueDate TEXT, status TEXT, totalPkr REAL, note TEXT, createdAt TEXT, billId INTEGER)",
                "CREATE TABLE orderItems(id INTEGER PRIMARY KEY, orderId INTEGER, productId INTEGER, productName TEXT, pricePkr REAL, bags REAL, lineTotal REAL, unitId TEXT, unitFactor REAL, baseQty REAL)",
                "CREATE TABLE stockAdjustments(id INTEGER PRIMARY KEY, materialId INTEGER, productId INTEGER, qtyChange REAL, adjDate TEXT, note TEXT, createdAt TEXT, unitPricePkr REAL DEFAULT 0, locationId INTEGER, unitId TEXT, unitFactor REAL, baseQty REAL)",
                "CREATE TABLE billCharges(id INTEGER PRIMARY KEY, billId INTEGER, name TEXT, amountPkr REAL)",
                "CREATE TABLE otherIncomeCategories(id INTEGER PRIMARY KEY, name TEXT, isActive INTEGER, createdAt TEXT)",
                "CREATE TABLE otherIncome(id INTEGER PRIMARY KEY, categoryId INTEGER, categoryName TEXT, amountPkr REAL, incomeDate TEXT, note TEXT, createdAt TEXT, accountId INTEGER)",
                "CREATE TABLE paymentTerms(id INTEGER PRIMARY KEY, name TEXT, days INTEGER, isDefault INTEGER, isActive INTEGER, sortOrder INTEGER)",
                "CREATE TABLE docFields(id INTEGER PRIMARY KEY, docKind TEXT, docId INTEGER, fkey TEXT, label TEXT, fvalue TEXT)",
                "CREATE TABLE bankAccounts(id INTEGER PRIMARY KEY, name TEXT, openingBalancePkr REAL DEFAULT 0, isActive INTEGER, createdAt TEXT)",
                "CREATE TABLE returns(id INTEGER PRIMARY KEY, kind TEXT, partyId INTEGER, refBillId INTEGER, refOrderId INTEGER, returnDate TEXT, totalPkr REAL, note TEXT, createdAt TEXT)",
                "CREATE TABLE returnItems(id INTEGER PRIMARY KEY, returnId INTEGER, productId INTEGER, productName TEXT, materialId INTEGER, qty REAL, qtyUnit TEXT, weightKg REAL, pricePkr REAL, lineTotal REAL, unitId TEXT, unitFactor REAL, baseQty REAL)",
                "CREATE TABLE estimates(id INTEGER PRIMARY KEY, customerId INTEGER, estDate TEXT, totalPkr REAL, note TEXT, status TEXT, billId INTEGER, createdAt TEXT)",
                "CREATE TABLE estimateItems(id INTEGER PRIMARY KEY, estimateId INTEGER, productId INTEGER, productName TEXT, pricePkr REAL, bags REAL, lineTotal REAL, discountPct REAL DEFAULT 0, discountPkr REAL DEFAULT 0, freeBags REAL DEFAULT 0, unitId TEXT, unitFactor REAL, baseQty REAL)",
                "CREATE TABLE bomMaterials(id INTEGER PRIMARY KEY, productId INTEGER, refKind TEXT, refId INTEGER, materialName TEXT, qty REAL, qtyUnit TEXT, ratePkr REAL)",
                "CREATE TABLE bomCosts(id INTEGER PRIMARY KEY, productId INTEGER, name TEXT, amountPkr REAL, accountId INTEGER)",
                "CREATE TABLE shipAddresses(id INTEGER PRIMARY KEY, address TEXT, createdAt TEXT)"};
        // The base tables must exist first, because several later ALTER loops add columns to them,
        // e.g. customers, suppliers, bills and billItems.
        for (String s : creates) db.execSQL(s);
        // The arrays keep IF NOT EXISTS for rerunning, but a fresh install strips it, so a
        // duplicate table name throws instead of being skipped. The replace only matches the exact
        // uppercase text with its trailing space.
        for (String s : V7_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // ALTER TABLE ... ADD COLUMN has no IF NOT EXISTS; errors such as a
        // duplicate column are ignored.
        for (String s : V7_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V9_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V10_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));  // party opening balances
        for (String s : V11_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V12_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V13_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V14_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));  // recycle bin
        for (String s : V15_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V16_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V16_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }  // category / groupName
        for (String s : V17_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V17_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V312_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", "")); // document idempotency ledger
        for (String s : V312_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // prevPurchasePricePkr
        for (String s : V3121_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V313_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V314_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V317_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V319_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V320_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V320_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V338_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V345_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));   // period locks
        for (String s : V349_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));    // explicit payment->document allocations
        for (String s : V350_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V350_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // from-challan link columns
        for (String s : V351_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V352_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V353_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V356_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V357_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V358_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V359_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));    // cost-pool opening seed
        for (String s : V359_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V382_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V382_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V383_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V383_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // history columns
        // The steps here are not in numeric order. An ALTER whose table does not exist yet fails
        // silently and the column is never added, so each ALTER loop must stay after the CREATE of
        // the table it changes.
        for (String s : V3740_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V3660_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));   // unit library
        // These ALTERs target customers, suppliers and bills, which all come from the base creates
        // above.
        for (String s : V353_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // priceListId / posSessionId
        for (String s : V351_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        try {
            // This allows only one row per (productId, versionNo). Any failure to build the index
            // is swallowed and onCreate still completes.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version "
                    + "ON formulationVersions(productId, versionNo)");
        } catch (Exception ignored) {}
        // The account insert below runs after seed(db), so its NOT EXISTS check also sees any
        // accounts that seed inserted.
        seed(db);
        // Adds the Sales Tax Payable account (2200) unless an account with
        // that system key or name already exists.
        try {
            // The id is the current maximum plus one, and COALESCE gives 1 on an empty table; e.g.
            // ids 1 to 13 give 14. A match on either systemKey or nameEn skips the insert, so an
            // existing account under either identity is not duplicated. createdAt is UTC in
            // ISO-8601 form, with %f giving seconds to three decimals.
            db.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, "
                    + "isActive, sortOrder, createdAt) SELECT "
                    + "(SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', 'سیلز ٹیکس واجب الادا', "
                    + "'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, "
                    + "strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS "
                    + "(SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
        } catch (Exception ignored) {}
    }

}
