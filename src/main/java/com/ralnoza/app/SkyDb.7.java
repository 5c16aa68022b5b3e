package com.ralnoza.app;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema helper whose versioned statement arrays are applied both by onUpgrade and again on every
 * open. Every array entry must therefore be safe to run more than once: CREATE uses IF NOT EXISTS,
 * and a repeated ADD COLUMN fails and is ignored.
 */
public class SkyDb extends SQLiteOpenHelper {

    // v8: images on products and raw materials
    public static final String[] V8_ALTERS = {
        "ALTER TABLE products ADD COLUMN imagePath TEXT",
        "ALTER TABLE rawMaterials ADD COLUMN imagePath TEXT"
    };

    // v10: party opening balances
    public static final String[] V10_CREATES = {
        "CREATE TABLE IF NOT EXISTS partyOpenings(id INTEGER PRIMARY KEY, partyType TEXT, partyId INTEGER, amountPkr REAL DEFAULT 0, direction TEXT, balanceDate TEXT, note TEXT, createdAt TEXT, origin TEXT, agentNote TEXT)"
    };

    // v14: delete-to-recycle-bin; the deleted entity is kept as a JSON snapshot
    public static final String[] V14_CREATES = {
        "CREATE TABLE IF NOT EXISTS recycleBin(id INTEGER PRIMARY KEY, entityType TEXT, entityId INTEGER, label TEXT, snapshotJson TEXT, deletedAt TEXT, deletedBy TEXT)"
    };

    // v16: raw-material category and customer/supplier groups
    public static final String[] V16_ALTERS = {
        "ALTER TABLE rawMaterials ADD COLUMN category TEXT",
        "ALTER TABLE customers ADD COLUMN groupName TEXT",
        "ALTER TABLE suppliers ADD COLUMN groupName TEXT"
    };

    // v312: docIdem maps request keys to finished-document ids
    public static final String[] V312_CREATES = {
        "CREATE TABLE IF NOT EXISTS docIdem(key TEXT PRIMARY KEY, resultId INTEGER, createdAt TEXT)"
    };
    /**
     * Added without a DEFAULT, so rows that already exist get NULL here rather than 0.
     */
    public static final String[] V312_ALTERS = {
        "ALTER TABLE productionBatches ADD COLUMN prevPurchasePricePkr REAL"
    };

    // v359: one cost-pool seed row per product
    public static final String[] V359_CREATES = {
        "CREATE TABLE IF NOT EXISTS costPoolSeed(productId INTEGER PRIMARY KEY, qty REAL, valuePaisa INTEGER, createdAt TEXT)"
    };

    // v3660: unit library
    public static final String[] V3660_CREATES = {
        "CREATE TABLE IF NOT EXISTS unitLib(id INTEGER PRIMARY KEY, name TEXT, code TEXT, createdAt TEXT)"
    };

    // v383: history flag on manufacturing productions and job works
    public static final String[] V383_ALTERS = {
        "ALTER TABLE mfg2Productions ADD COLUMN history INTEGER DEFAULT 0",
        "ALTER TABLE mfg2JobWorks ADD COLUMN history INTEGER DEFAULT 0"
    };

    // v345: period locks
    public static final String[] V345_CREATES = {
        "CREATE TABLE IF NOT EXISTS periodLocks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)"
    };

    // v349: payment allocations against documents
    public static final String[] V349_CREATES = {
        "CREATE TABLE IF NOT EXISTS paymentAllocations(id INTEGER PRIMARY KEY, paymentKind TEXT, paymentId INTEGER, docArr TEXT, docId INTEGER, amountPkr REAL, refType TEXT, createdBy TEXT, createdAt TEXT)"
    };

    // v350: bill items linked to delivery challan items
    public static final String[] V350_ALTERS = {
        "ALTER TABLE billItems ADD COLUMN challanItemId INTEGER DEFAULT 0",
        "ALTER TABLE billItems ADD COLUMN challanQty REAL DEFAULT 0"
    };

    // v353: price lists on parties, POS session on bills
    public static final String[] V353_ALTERS = {
        "ALTER TABLE customers ADD COLUMN priceListId INTEGER DEFAULT 0",
        "ALTER TABLE suppliers ADD COLUMN priceListId INTEGER DEFAULT 0",
        "ALTER TABLE bills ADD COLUMN posSessionId INTEGER DEFAULT 0"
    };

    // Each statement runs on its own; failures (e.g. a column that already exists) are ignored.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Used only by the v13 loop at the end of this method, which starts from 0.
        int index = 0;
        // Blocks are cumulative: a database at version 1 passes every check below and receives
        // every step. Here each name in ALL_TABLES is emptied, so a version-1 database loses all
        // its rows. A table that does not exist is skipped by the catch.
        if (oldVersion < 2) {
            for (String sql : ALL_TABLES) {
                try {
                    database.execSQL("DELETE FROM " + sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 3) {
            try {
                // No default, so existing orders get a NULL billId.
                database.execSQL("ALTER TABLE orders ADD COLUMN billId INTEGER");
            } catch (Exception e) {}
        }
        if (oldVersion < 4) {
            String[] alters = {"ALTER TABLE products ADD COLUMN purchasePricePkr REAL DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN lowStockLevel REAL DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN wholesalePricePkr REAL DEFAULT 0",
                    "ALTER TABLE rawMaterials ADD COLUMN lowStockLevel REAL DEFAULT 0",
                    "ALTER TABLE customers ADD COLUMN shipAddress TEXT",
                    "ALTER TABLE suppliers ADD COLUMN shipAddress TEXT",
                    "ALTER TABLE bills ADD COLUMN discountPkr REAL DEFAULT 0",
                    "ALTER TABLE bills ADD COLUMN termId INTEGER", "ALTER TABLE bills ADD COLUMN dueDate TEXT",
                    "ALTER TABLE billItems ADD COLUMN discountPct REAL DEFAULT 0",
                    "ALTER TABLE billItems ADD COLUMN discountPkr REAL DEFAULT 0",
                    "ALTER TABLE billItems ADD COLUMN freeBags REAL DEFAULT 0",
                    "ALTER TABLE payments ADD COLUMN discountPkr REAL DEFAULT 0",
                    "ALTER TABLE payments ADD COLUMN accountId INTEGER",
                    "ALTER TABLE supplierOrders ADD COLUMN termId INTEGER",
                    "ALTER TABLE supplierOrders ADD COLUMN dueDate TEXT",
                    "ALTER TABLE supplierPayments ADD COLUMN discountPkr REAL DEFAULT 0",
                    "ALTER TABLE supplierPayments ADD COLUMN accountId INTEGER",
                    "ALTER TABLE expenses ADD COLUMN category TEXT",
                    "ALTER TABLE expenses ADD COLUMN accountId INTEGER",
                    "ALTER TABLE stockAdjustments ADD COLUMN unitPricePkr REAL DEFAULT 0"};
            // The bound is written by hand and equals the 21 entries above. An entry added without
            // raising it is never run. The array read is outside the try, so a bound larger than
            // the array throws out of onUpgrade.
            for (int k = 0; k < 21; k++) {
                String sql = alters[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            String[] creates = {"CREATE TABLE IF NOT EXISTS billCharges(id INTEGER PRIMARY KEY, billId INTEGER, name TEXT, amountPkr REAL)",
                    "CREATE TABLE IF NOT EXISTS otherIncomeCategories(id INTEGER PRIMARY KEY, name TEXT, isActive INTEGER, createdAt TEXT)",
                    "CREATE TABLE IF NOT EXISTS otherIncome(id INTEGER PRIMARY KEY, categoryId INTEGER, categoryName TEXT, amountPkr REAL, incomeDate TEXT, note TEXT, createdAt TEXT, accountId INTEGER)",
                    "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, kind TEXT, partyId INTEGER, refBillId INTEGER, refOrderId INTEGER, returnDate TEXT, totalPkr REAL, note TEXT, createdAt TEXT)",
                    "CREATE TABLE IF NOT EXISTS returnItems(id INTEGER PRIMARY KEY, returnId INTEGER, productId INTEGER, productName TEXT, materialId INTEGER, qty REAL, qtyUnit TEXT, weightKg REAL, pricePkr REAL, lineTotal REAL)",
                    "CREATE TABLE IF NOT EXISTS estimates(id INTEGER PRIMARY KEY, customerId INTEGER, estDate TEXT, totalPkr REAL, note TEXT, status TEXT, billId INTEGER, createdAt TEXT)",
                    "CREATE TABLE IF NOT EXISTS estimateItems(id INTEGER PRIMARY KEY, estimateId INTEGER, productId INTEGER, productName TEXT, pricePkr REAL, bags REAL, lineTotal REAL, discountPct REAL DEFAULT 0, discountPkr REAL DEFAULT 0, freeBags REAL DEFAULT 0)",
                    "CREATE TABLE IF NOT EXISTS paymentTerms(id INTEGER PRIMARY KEY, name TEXT, days INTEGER, isDefault INTEGER, isActive INTEGER, sortOrder INTEGER)",
                    "CREATE TABLE IF NOT EXISTS docFields(id INTEGER PRIMARY KEY, docKind TEXT, docId INTEGER, fkey TEXT, label TEXT, fvalue TEXT)",
                    "CREATE TABLE IF NOT EXISTS bankAccounts(id INTEGER PRIMARY KEY, name TEXT, openingBalancePkr REAL DEFAULT 0, isActive INTEGER, createdAt TEXT)"};
            // The bound of 10 must match the creates array above, for the same reason as the
            // alters loop.
            for (int k = 0; k < 10; k++) {
                String sql = creates[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Runs after the creates, so the paymentTerms table exists before it is seeded.
            seedTermsIfEmpty(database);
        }
        if (oldVersion < 5) {
            String[] alters = {"ALTER TABLE bills ADD COLUMN billingName TEXT",
                    "ALTER TABLE bills ADD COLUMN billingPhone TEXT", "ALTER TABLE bills ADD COLUMN shipAddress TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN billingName TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN billingPhone TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN shipAddress TEXT"};
            for (int k = 0; k < 6; k++) {
                String sql = alters[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 6) {
            String[] alters = {"ALTER TABLE products ADD COLUMN unit TEXT", "ALTER TABLE products ADD COLUMN unit2 TEXT",
                    "ALTER TABLE products ADD COLUMN convRate REAL DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN code TEXT", "ALTER TABLE products ADD COLUMN description TEXT",
                    "ALTER TABLE products ADD COLUMN discType INTEGER DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN discValue REAL DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN openingStock REAL DEFAULT 0",
                    "ALTER TABLE products ADD COLUMN openingDate TEXT",
                    "ALTER TABLE bills ADD COLUMN isCash INTEGER DEFAULT 0",
                    "ALTER TABLE productionBatchMaterials ADD COLUMN refKind TEXT DEFAULT 'mat'"};
            for (int k = 0; k < 11; k++) {
                String sql = alters[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            String[] creates = {"CREATE TABLE IF NOT EXISTS bomMaterials(id INTEGER PRIMARY KEY, productId INTEGER, refKind TEXT, refId INTEGER, materialName TEXT, qty REAL, qtyUnit TEXT, ratePkr REAL)",
                    "CREATE TABLE IF NOT EXISTS bomCosts(id INTEGER PRIMARY KEY, productId INTEGER, name TEXT, amountPkr REAL, accountId INTEGER)",
                    "CREATE TABLE IF NOT EXISTS shipAddresses(id INTEGER PRIMARY KEY, address TEXT, createdAt TEXT)"};
            for (int k = 0; k < 3; k++) {
                String sql = creates[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Runs after bomMaterials is created, which the legacy recipe migration can write
            // into.
            migrateLegacyRecipes(database);
        }
        if (oldVersion < 7) {
            for (String sql : V7_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V7_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Not wrapped in a try. SQLiteOpenHelper runs onUpgrade inside one transaction and
            // stores the new version only on success, so an exception here rolls back the whole
            // upgrade and it is retried on the next open.
            Journal.seedChart(database);
        }
        if (oldVersion < 8) {
            for (String sql : V8_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 9) {
            for (String sql : V9_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V9_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Seeds after the V9 creates and alters so the location table and columns exist.
            seedDefaultLocation(database);
        }
        if (oldVersion < 10) {
            for (String sql : V10_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 12) {
            for (String sql : V12_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V12_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            migrateProductUnitsV12(database);
        }
        // Blocks are not in version order. This v11 block runs after the v12 block, so from below
        // 11 migrateProductUnitsV12 runs before V11_ALTERS are applied.
        if (oldVersion < 11) {
            for (String sql : V11_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 14) {
            for (String sql : V14_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 15) {
            for (String sql : V15_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 16) {
            for (String sql : V16_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V16_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 17) {
            for (String sql : V17_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V17_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Ensure the sales-tax-payable system account exists
            try {
                // The NOT EXISTS guard adds the row only when no account carries the systemKey or
                // the English name. The id is one past the current maximum, or 1 on an empty
                // table; with ids 1 to 13 the new row gets 14. createdAt is an ISO-8601 UTC time
                // with milliseconds.
                database.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', '\u0633\u06cc\u0644\u0632 \u0679\u06cc\u06a9\u0633 \u0648\u0627\u062c\u0628 \u0627\u0644\u0627\u062f\u0627', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
            } catch (Exception e) {}
        }
        // From here on, constant suffixes are not schema versions: version 18 applies
        // V313_CREATES, 19 applies V314, and so on.
        if (oldVersion < 18) {
            for (String sql : V313_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 19) {
            for (String sql : V314_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 20) {
            for (String sql : V317_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 21) {
            for (String sql : V319_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 22) {
            for (String sql : V320_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V320_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 23) {
            for (String sql : V338_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 24) {
            for (String sql : V345_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 25) {
            for (String sql : V349_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 26) {
            for (String sql : V350_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V350_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 27) {
            for (String sql : V351_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V351_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 28) {
            for (String sql : V352_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 29) {
            for (String sql : V353_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V353_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 30) {
            for (String sql : V356_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 31) {
            for (String sql : V357_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 32) {
            for (String sql : V358_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 33) {
            for (String sql : V359_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V359_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 34) {
            for (String sql : V3660_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 35) {
            for (String sql : V3740_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // Alters run before creates in this block. onOpen runs every create group before any alter
        // group, so an alter that fails here for want of its table is applied on the next open.
        if (oldVersion < 36) {
            for (String sql : V382_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V382_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 37) {
            for (String sql : V383_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            for (String sql : V383_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // The v13 block runs last, after every later version's steps, so it sees the database with
        // all those tables and columns already in place.
        if (oldVersion < 13) {
            for (String sql : V13_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            String[] creates = V13_CREATES;
            int length = creates.length;
            // Continues from index, which is still 0 because nothing above changes it.
            for (; index < length; index++) {
                String sql = creates[index];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
    }

    // Re-applies every create and alter on each open so a database that missed a step catches up.
    @Override
    public void onOpen(SQLiteDatabase database) {
        // Lets the base class finish its open handling before any statement runs.
        super.onOpen(database);
        // All creates run before any alter, so an ALTER finds its table even when that table was
        // created in this same pass. V312 and V3121 groups are applied only here, never in
        // onUpgrade.
        String[][] createGroups = {V7_CREATES, V9_CREATES, V10_CREATES, V12_CREATES, V13_CREATES, V14_CREATES, V15_CREATES,
                V16_CREATES, V17_CREATES, V312_CREATES, V3121_CREATES, V313_CREATES, V314_CREATES, V317_CREATES,
                V319_CREATES, V320_CREATES, V338_CREATES, V345_CREATES, V349_CREATES, V350_CREATES, V351_CREATES,
                V352_CREATES, V353_CREATES, V356_CREATES, V357_CREATES, V358_CREATES, V359_CREATES, V3660_CREATES,
                V382_CREATES, V383_CREATES};
        // The bound 30 equals the number of groups listed. A group added without raising it is
        // never run on open; a bound past the end throws, because the read is outside the try.
        for (int i = 0; i < 30; i++) {
            for (String sql : createGroups[i]) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // Re-running an ADD COLUMN that already exists fails and is ignored, so each open costs
        // one failed statement per existing column.
        String[][] alterGroups = {V7_ALTERS, V8_ALTERS, V9_ALTERS, V11_ALTERS, V12_ALTERS, V13_ALTERS, V16_ALTERS, V17_ALTERS,
                V312_ALTERS, V320_ALTERS, V350_ALTERS, V351_ALTERS, V353_ALTERS, V359_ALTERS, V3740_ALTERS, V382_ALTERS,
                V383_ALTERS};
        // The bound 17 equals the number of alter groups listed, with the same rule as the create
        // loop.
        for (int i = 0; i < 17; i++) {
            for (String sql : alterGroups[i]) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // Ensure the sales-tax-payable system account exists
        try {
            // onOpen also runs after onUpgrade on the same open. The NOT EXISTS guard keeps the
            // two inserts from producing a second account.
            database.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', '\u0633\u06cc\u0644\u0632 \u0679\u06cc\u06a9\u0633 \u0648\u0627\u062c\u0628 \u0627\u0644\u0627\u062f\u0627', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
        } catch (Exception e) {}
        // Must precede the unique index. CREATE UNIQUE INDEX fails while any (productId,
        // versionNo) pair repeats, and the catch below would hide that, leaving no index.
        dedupeFormulationVersions(database);
        try {
            // With the index in place, any later insert of an existing (productId, versionNo) pair
            // fails. IF NOT EXISTS makes it a no-op on later opens.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version ON formulationVersions(productId, versionNo)");
        } catch (Exception e) {}
    }
}
