package com.ralnoza.app;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SkyDb extends SQLiteOpenHelper {

    /**
     * These tables are added at schema 352. IF NOT EXISTS lets the statements run again on a
     * database that already has them. Money columns hold whole paisa as integers, and hasBalance
     * tells a real zero balance apart from a line that has none.
     */
    public static final String[] V352_CREATES = {
            "CREATE TABLE IF NOT EXISTS bankImports("
                    + "id INTEGER PRIMARY KEY, accountId INTEGER, fileName TEXT,"
                    + " importedBy TEXT, importedAt TEXT, lineCount INTEGER DEFAULT 0,"
                    + " dupCount INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS bankLines("
                    + "id INTEGER PRIMARY KEY, importId INTEGER, accountId INTEGER,"
                    + " lineDate TEXT, description TEXT, ref TEXT,"
                    + " amountPaisa INTEGER, hasBalance INTEGER DEFAULT 0,"
                    + " balancePaisa INTEGER DEFAULT 0, fingerprint TEXT,"
                    + " ignored INTEGER DEFAULT 0, createdAt TEXT)",
            "CREATE TABLE IF NOT EXISTS bankMatches("
                    + "id INTEGER PRIMARY KEY, lineId INTEGER, refType TEXT,"
                    + " refId INTEGER, journalLineId INTEGER DEFAULT 0,"
                    + " amountPaisa INTEGER, createdBy TEXT, createdAt TEXT)",
            "CREATE TABLE IF NOT EXISTS bankRecons("
                    + "id INTEGER PRIMARY KEY, accountId INTEGER, periodFrom TEXT,"
                    + " periodTo TEXT, statementPaisa INTEGER, bookPaisa INTEGER,"
                    + " status TEXT DEFAULT 'reconciled', markedBy TEXT, markedAt TEXT,"
                    + " reopenedBy TEXT, reopenedAt TEXT)",
    };

    /**
     * Tables added at schema 353, written to be safe to run again.
     */
    public static final String[] V353_CREATES = {
            "CREATE TABLE IF NOT EXISTS priceLists(id INTEGER PRIMARY KEY, "
                    + "name TEXT, kind TEXT DEFAULT 'sale', isDefault INTEGER DEFAULT 0, "
                    + "isActive INTEGER DEFAULT 1, createdAt TEXT)",
            "CREATE TABLE IF NOT EXISTS priceListItems(id INTEGER PRIMARY KEY, "
                    + "listId INTEGER, productId INTEGER, pricePkr REAL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS posSessions(id INTEGER PRIMARY KEY, "
                    + "openedBy TEXT, openedAt TEXT, openingPaisa INTEGER DEFAULT 0, "
                    + "status TEXT DEFAULT 'open', closedBy TEXT, closedAt TEXT, "
                    + "countedPaisa INTEGER, note TEXT)",
    };

    /**
     * SQLite has no IF NOT EXISTS for ADD COLUMN. Running one of these on a table that already has
     * the column fails with a duplicate-column error.
     */
    public static final String[] V353_ALTERS = {
            "ALTER TABLE customers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE suppliers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE bills ADD COLUMN posSessionId INTEGER DEFAULT 0",
    };

    /**
     * Every cl_ table shares the same row shape with a text id as key. cl_settings is the
     * exception: it is keyed by key and holds its value in a value column instead of data.
     */
    public static final String[] V356_CREATES = {
            "CREATE TABLE IF NOT EXISTS cl_patients(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_allergies(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_medical_history(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_encounters(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_prescriptions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_services(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_invoices(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_receipts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_refunds(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_approvals(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_expenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_cash_sessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_follow_ups(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_drug_items(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_drug_ingredients(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_suppliers(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_purchases(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_inventory_batches(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_stock_movements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_dispenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_med_returns(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_alert_overrides(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_journal_entries(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_audit_log(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_rx_templates(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_favorite_diagnoses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS cl_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };

    /**
     * This is a mutable static field, so one setting is shared by the whole process.
     */
    public static boolean STOCK_OFF = false;

    /**
     * Holds the application context only, so the helper never keeps an Activity alive.
     */
    private Context ctx;

    /**
     * Maps a table name to its date column. A table with no entry gives null on lookup.
     */
    private static final HashMap<String, String> DATE_COLS = new HashMap<>();

    private static final HashSet<String> AUDIT_TABLES = new HashSet<>();

    /**
     * Display labels keyed by table name. partyTransfers, jobWorks and jobWorkReceives are audited
     * but have no label here, so looking them up returns null.
     */
    static final HashMap<String, String> AUDIT_LABELS = new HashMap<>();

    private static final HashSet<String> ORIGIN_TABLES = new HashSet<>(Arrays.asList(
            "bills", "payments", "supplierOrders", "supplierPayments", "labourPayments",
            "expenses", "productionBatches", "saleReturns", "partyOpenings"));

    /**
     * Merges duplicate formulation versions so each (productId, versionNo) pair keeps one row, the
     * one with the lowest id. For example, if ids 4, 9 and 12 all hold product 7 version 2, the
     * lines of 9 and 12 move to 4, and rows 9 and 12 are deleted. A table with no duplicates is
     * left untouched.
     */
    public static void dedupeFormulationVersions(SQLiteDatabase db) {
        // Any exception stops the merge silently and is never rethrown. No transaction is opened
        // here, so groups merged before the failure stay merged.
        try {
            // Each result row holds productId, versionNo and the id to keep.
            Cursor dupes = db.rawQuery(
                    "SELECT productId, versionNo, MIN(id) FROM formulationVersions "
                  + "GROUP BY productId, versionNo HAVING COUNT(*) > 1", null);
            // The groups are read fully and the cursor is closed before any writes, so no cursor
            // stays open over rows that are being changed.
            List<long[]> groups = new ArrayList<>();
            try {
                while (dupes.moveToNext()) {
                    groups.add(new long[]{dupes.getLong(0), dupes.getLong(1), dupes.getLong(2)});
                }
            } finally { dupes.close(); }
            for (long[] g : groups) {
                // This selects every other row of the group, meaning every id except the one being
                // kept.
                Cursor act = db.rawQuery(
                        "SELECT id FROM formulationVersions "
                      + "WHERE productId=? AND versionNo=? AND id<>?",
                        new String[]{String.valueOf(g[0]), String.valueOf(g[1]), String.valueOf(g[2])});
                List<Long> others = new ArrayList<>();
                try {
                    while (act.moveToNext()) others.add(act.getLong(0));
                } finally { act.close(); }
                // Lines are moved before their version row is deleted, so no line ever points at a
                // removed version.
                for (long oid : others) {
                    // Both values are longs, so joining them into the SQL text can only produce
                    // digits.
                    db.execSQL("UPDATE formulationVersionLines SET versionId=" + g[2]
                            + " WHERE versionId=" + oid);
                    db.delete("formulationVersions", "id=?", new String[]{String.valueOf(oid)});
                }
            }
        } catch (Exception ignored) {}
    }

    static {
        // date column of each ledger table
        DATE_COLS.put("bills", "billDate");
        DATE_COLS.put("payments", "paymentDate");
        DATE_COLS.put("supplierOrders", "orderDate");
        DATE_COLS.put("supplierPayments", "paymentDate");
        DATE_COLS.put("labourPayments", "paymentDate");
        DATE_COLS.put("labourDays", "workDate");
        DATE_COLS.put("expenses", "expenseDate");
        DATE_COLS.put("otherIncome", "incomeDate");
        DATE_COLS.put("productionBatches", "batchDate");
        DATE_COLS.put("returns", "returnDate");
        DATE_COLS.put("saleReturns", "returnDate");
        DATE_COLS.put("stockAdjustments", "adjDate");
        DATE_COLS.put("orders", "orderDate");
        DATE_COLS.put("estimates", "estDate");
        DATE_COLS.put("partyOpenings", "balanceDate");
        DATE_COLS.put("partyTransfers", "transferDate");
        DATE_COLS.put("jobWorks", "sendDate");
        DATE_COLS.put("jobWorkReceives", "recvDate");
        DATE_COLS.put("mfg2Productions", "prodDate");
        DATE_COLS.put("mfg2JobWorks", "closedAt");
        DATE_COLS.put("cpThekaEntries", "entryDate");
        DATE_COLS.put("cpAdvances", "advDate");
        DATE_COLS.put("cpSubBills", "billDate");
        DATE_COLS.put("cpPayrolls", "fromDate");

        // the tables the audit trail watches
        String[] audited = {"bills", "payments", "supplierOrders", "supplierPayments",
                "labourPayments", "labourDays", "expenses", "otherIncome", "productionBatches",
                "returns", "saleReturns", "stockAdjustments", "orders", "estimates",
                "customers", "suppliers", "products", "rawMaterials",
                "bankAccounts", "labourAccounts", "partyOpenings", "partyTransfers",
                "jobWorks", "jobWorkReceives"};
        // These collections are filled only in this static block. Class initialization finishes
        // before any other code can read them.
        for (String s : audited) AUDIT_TABLES.add(s);

        // The labels are written as Unicode escapes, so the source file stays ASCII.
        AUDIT_LABELS.put("bills", "\u0628\u0644");
        AUDIT_LABELS.put("payments", "\u0648\u0635\u0648\u0644\u06cc");
        AUDIT_LABELS.put("supplierOrders", "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc");
        AUDIT_LABELS.put("supplierPayments", "\u0633\u067e\u0644\u0627\u0626\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc");
        AUDIT_LABELS.put("labourPayments", "\u0645\u0632\u062f\u0648\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc");
        AUDIT_LABELS.put("labourDays", "\u0645\u0632\u062f\u0648\u0631 \u062d\u0627\u0636\u0631\u06cc");
        AUDIT_LABELS.put("expenses", "\u062e\u0631\u0686");
        AUDIT_LABELS.put("otherIncome", "\u062f\u06cc\u06af\u0631 \u0622\u0645\u062f\u0646");
        AUDIT_LABELS.put("productionBatches", "\u067e\u06cc\u062f\u0627\u0648\u0627\u0631");
        AUDIT_LABELS.put("returns", "\u0648\u0627\u067e\u0633\u06cc");
        AUDIT_LABELS.put("saleReturns", "\u0641\u0631\u0648\u062e\u062a \u0648\u0627\u067e\u0633\u06cc");
        AUDIT_LABELS.put("stockAdjustments", "\u0627\u0633\u0679\u0627\u06a9 \u0627\u06cc\u0688\u062c\u0633\u0679\u0645\u0646\u0679");
        AUDIT_LABELS.put("orders", "\u0622\u0631\u0688\u0631");
        AUDIT_LABELS.put("estimates", "\u0627\u0633\u0679\u06cc\u0645\u06cc\u0679");
        AUDIT_LABELS.put("customers", "\u06af\u0627\u06c1\u06a9");
        AUDIT_LABELS.put("suppliers", "\u0633\u067e\u0644\u0627\u0626\u0631");
        AUDIT_LABELS.put("products", "\u067e\u0631\u0648\u0688\u06a9\u0679");
        AUDIT_LABELS.put("rawMaterials", "\u062e\u0627\u0645 \u0645\u0627\u0644");
        AUDIT_LABELS.put("bankAccounts", "\u0628\u06cc\u0646\u06a9 \u0627\u06a9\u0627\u0624\u0646\u0679");
        AUDIT_LABELS.put("labourAccounts", "\u0645\u0632\u062f\u0648\u0631 \u06a9\u06be\u0627\u062a\u06c1");
        AUDIT_LABELS.put("partyOpenings", "\u0633\u0627\u0628\u0642\u06c1 \u0628\u06cc\u0644\u0646\u0633");
    }


    public SkyDb(Context ctx) {
        // 37 is the schema version. SQLiteOpenHelper calls onUpgrade when an existing file has a
        // lower stored version. The file name comes from Firms.dbName(ctx).
        super(ctx, Firms.dbName(ctx), null, 37);
        // The application context is stored instead of the one passed in.
        this.ctx = ctx.getApplicationContext();
    }
}
