package com.ralnoza.app;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The schema is kept as batches of DDL strings grouped by version. Every CREATE uses IF NOT
 * EXISTS, so a batch can run again on a database that already has its tables without error. That
 * check looks only at the table name. If a table already exists, its columns stay as they are even
 * when the statement here lists different ones. A column added to a CREATE string therefore
 * reaches existing databases only through an ALTER.
 */
public class SkyDb extends SQLiteOpenHelper {

    // Additive-migration DDL batches: new tables and new columns.
    public static final String[] V17_CREATES = {
        "CREATE TABLE IF NOT EXISTS partyAddresses(id INTEGER PRIMARY KEY,"
            + " partyKind TEXT, partyId INTEGER, label TEXT, address TEXT, isDefault INTEGER DEFAULT 0,"
            + " createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS partyItemPrices(id INTEGER PRIMARY KEY,"
            + " partyKind TEXT, partyId INTEGER, productId INTEGER, pricePkr REAL DEFAULT 0,"
            + " createdAt TEXT)",
    };
    /**
     * SQLite has no IF NOT EXISTS form for ADD COLUMN, so these statements cannot be repeated the
     * way the CREATE batches can. Running one against a table that already has the column throws a
     * duplicate column error. Each table named here must already exist when the batch runs.
     * Existing rows read the declared default, so reorderQty, taxPct and taxPkr come back as 0,
     * while brand has no default and comes back NULL.
     */
    public static final String[] V17_ALTERS = {
        "ALTER TABLE products ADD COLUMN reorderQty REAL DEFAULT 0",
        "ALTER TABLE rawMaterials ADD COLUMN reorderQty REAL DEFAULT 0",
        "ALTER TABLE products ADD COLUMN brand TEXT",
        "ALTER TABLE rawMaterials ADD COLUMN brand TEXT",
        "ALTER TABLE bills ADD COLUMN taxPct REAL DEFAULT 0",
        "ALTER TABLE bills ADD COLUMN taxPkr REAL DEFAULT 0",
        "ALTER TABLE returns ADD COLUMN taxPkr REAL DEFAULT 0",
    };

    /**
     * key is the primary key, so there is at most one row per key. A plain INSERT with a key
     * already present fails with a constraint error rather than adding a second row.
     */
    public static final String[] V312_CREATES = {
        "CREATE TABLE IF NOT EXISTS docIdem(key TEXT PRIMARY KEY, resultId INTEGER, createdAt TEXT)",
    };

    /**
     * Money here is REAL in rupees (amountPkr, costPkr), unlike the ha_ tables, which hold integer
     * paisa. For example, 12.50 rupees is 12.5 in these columns and 1250 in ha_ columns, so values
     * moving between the two must be scaled by 100. fieldValues.defId and faEntries.assetId are
     * unchecked links in the same way, with no foreign key declared. New fieldDefs rows start
     * active (isActive 1), and new fixedAssets rows start with status 'active'.
     */
    public static final String[] V3121_CREATES = {
        "CREATE TABLE IF NOT EXISTS loyaltyLedger(id INTEGER PRIMARY KEY, partyId INTEGER,"
            + " billId INTEGER, kind TEXT, points REAL DEFAULT 0, amountPkr REAL DEFAULT 0,"
            + " entryDate TEXT, note TEXT, createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS fieldDefs(id INTEGER PRIMARY KEY, scope TEXT, label TEXT,"
            + " isDate INTEGER DEFAULT 0, isActive INTEGER DEFAULT 1, sortOrder INTEGER DEFAULT 0,"
            + " createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS fieldValues(id INTEGER PRIMARY KEY, scope TEXT, refKind TEXT,"
            + " refId INTEGER, defId INTEGER, fvalue TEXT)",
        "CREATE TABLE IF NOT EXISTS fixedAssets(id INTEGER PRIMARY KEY, name TEXT, purchaseDate TEXT,"
            + " costPkr REAL DEFAULT 0, note TEXT, status TEXT DEFAULT 'active', createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS faEntries(id INTEGER PRIMARY KEY, assetId INTEGER,"
            + " entryKind TEXT, entryDate TEXT, amountPkr REAL DEFAULT 0, note TEXT,"
            + " createdAt TEXT)",
    };

    // Home accounts tables (ha_): text ids, amounts in paisa, soft delete via deletedAt.
    public static final String[] V313_CREATES = {
        "CREATE TABLE IF NOT EXISTS ha_profile(id TEXT PRIMARY KEY, name TEXT, memberCount INTEGER DEFAULT 0, adults INTEGER DEFAULT 0, children INTEGER DEFAULT 0, city TEXT, occupation TEXT, monthlyIncomePaisa INTEGER DEFAULT 0, incomeDay INTEGER DEFAULT 1, savingsTargetPercent INTEGER DEFAULT 0, onboardingStage TEXT DEFAULT 'not_started', createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_members(id TEXT PRIMARY KEY, name TEXT, role TEXT, phone TEXT, language TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_accounts(id TEXT PRIMARY KEY, name TEXT, nameEn TEXT, type TEXT, openingBalancePaisa INTEGER DEFAULT 0, currentBalancePaisa INTEGER DEFAULT 0, isArchived INTEGER DEFAULT 0, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_categories(id TEXT PRIMARY KEY, slug TEXT, nameUr TEXT, nameEn TEXT, icon TEXT, color TEXT, parentId TEXT, type TEXT, isDefault INTEGER DEFAULT 0, sortOrder INTEGER DEFAULT 0, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_transactions(id TEXT PRIMARY KEY, type TEXT, amountPaisa INTEGER DEFAULT 0, accountId TEXT, toAccountId TEXT, categoryId TEXT, dateISO TEXT, merchant TEXT, note TEXT, source TEXT, aiConfidence REAL, recurringId TEXT, vehicleId TEXT, receiptId TEXT, memberId TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_budgets(id TEXT PRIMARY KEY, categoryId TEXT, month TEXT, limitPaisa INTEGER DEFAULT 0, alertAtPercent INTEGER DEFAULT 80, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_recurring(id TEXT PRIMARY KEY, title TEXT, amountPaisa INTEGER DEFAULT 0, type TEXT, categoryId TEXT, accountId TEXT, frequency TEXT, nextDueDate TEXT, dayOfMonth INTEGER, remindDaysBefore INTEGER DEFAULT 3, isPaidThisCycle INTEGER DEFAULT 0, paidForDate TEXT, lastPaidDate TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_goals(id TEXT PRIMARY KEY, title TEXT, targetPaisa INTEGER DEFAULT 0, savedPaisa INTEGER DEFAULT 0, targetDate TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_debts(id TEXT PRIMARY KEY, personName TEXT, direction TEXT, amountPaisa INTEGER DEFAULT 0, paidAmountPaisa INTEGER DEFAULT 0, dueDate TEXT, note TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_vehicles(id TEXT PRIMARY KEY, name TEXT, type TEXT, registrationNo TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_vehicle_logs(id TEXT PRIMARY KEY, vehicleId TEXT, dateISO TEXT, kind TEXT, liters REAL, odometer REAL, amountPaisa INTEGER DEFAULT 0, note TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_receipts(id TEXT PRIMARY KEY, transactionId TEXT, store TEXT, dateISO TEXT, totalPaisa INTEGER DEFAULT 0, itemsJson TEXT, extractedJson TEXT, imagePath TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_corrections(id TEXT PRIMARY KEY, originalText TEXT, merchant TEXT, aiCategoryId TEXT, correctedCategoryId TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_settings(id TEXT PRIMARY KEY, value TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_interview_answers(id TEXT PRIMARY KEY, questionId TEXT, answerText TEXT, answerValue TEXT, skipped INTEGER DEFAULT 0, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_agent_messages(id TEXT PRIMARY KEY, kind TEXT, textUr TEXT, textEn TEXT, msgDate TEXT, dataJson TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_agent_log(id TEXT PRIMARY KEY, toolName TEXT, argsSummary TEXT, actor TEXT, undoJson TEXT, undoneAt TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
        "CREATE TABLE IF NOT EXISTS ha_pending(id TEXT PRIMARY KEY, toolName TEXT, argsJson TEXT, previewUr TEXT, previewEn TEXT, secondConfirm INTEGER DEFAULT 0, status TEXT DEFAULT 'pending', undoId TEXT, createdAt TEXT, updatedAt TEXT, deletedAt TEXT)",
    };

    /**
     * These tables use INTEGER PRIMARY KEY, which SQLite treats as the rowid and fills in when id
     * is left null. Links such as jobWorkItems.jobWorkId, jobWorkReceives.jobWorkId and
     * jobWorkReceiveItems.receiveId are plain integers with no REFERENCES clause. SQLite neither
     * checks them nor removes child rows when a jobWorks row is deleted, so keeping them
     * consistent falls to the code that writes them. jobWorkReceiveItems repeats jobWorkId next to
     * receiveId, and nothing in the schema keeps the two in step with the receive row.
     */
    public static final String[] V314_CREATES = {
        // Transfers of an amount from one party to another.
        "CREATE TABLE IF NOT EXISTS partyTransfers(id INTEGER PRIMARY KEY,"
            + " fromKind TEXT, fromId INTEGER, toKind TEXT, toId INTEGER,"
            + " amountPkr REAL DEFAULT 0, transferDate TEXT, note TEXT, createdAt TEXT)",
        // Job work: goods sent to a worker, and the receipts of goods back with their charges.
        "CREATE TABLE IF NOT EXISTS jobWorks(id INTEGER PRIMARY KEY,"
            + " workerId INTEGER, sendDate TEXT, note TEXT,"
            + " status TEXT DEFAULT 'open', createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS jobWorkItems(id INTEGER PRIMARY KEY,"
            + " jobWorkId INTEGER, productId INTEGER, productName TEXT,"
            + " qty REAL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS jobWorkReceives(id INTEGER PRIMARY KEY,"
            + " jobWorkId INTEGER, recvDate TEXT, chargesPkr REAL DEFAULT 0,"
            + " note TEXT, createdAt TEXT)",
        "CREATE TABLE IF NOT EXISTS jobWorkReceiveItems(id INTEGER PRIMARY KEY,"
            + " receiveId INTEGER, jobWorkId INTEGER, productId INTEGER,"
            + " productName TEXT, qty REAL DEFAULT 0)",
    };

    // mm_ tables share one shape: text id, timestamps, status and the record itself in data.
    // mm_settings is keyed by key instead.
    public static final String[] V317_CREATES = {
        "CREATE TABLE IF NOT EXISTS mm_funds(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_categories(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_coa(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_income(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_expenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_inventory(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_moves(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_staff(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_payroll(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_students(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_sponsors(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_fee_payments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_assets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_budgets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_campaigns(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_audit(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_classes(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_progress(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_attendance(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_exams(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_marks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_schedules(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_khutbas(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_duties(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_services(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_maintenance(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_rooms(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_allocations(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_menus(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_issuances(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_books(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_book_issues(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_leaves(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_cash_counts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_bank_recs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_agent_messages(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS mm_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };

}
