/*
 * Opens the app's SQLite database, keeps its schema current, and provides the query, write,
 * balance and stock helpers that the rest of the program reads through. A new install runs
 * onCreate, which builds the base tables and then every versioned batch of CREATE and ALTER
 * statements held in the static arrays. An older file runs onUpgrade, which applies only the
 * batches gated above its stored version. After either path, onOpen re-runs every batch on each
 * open and ignores errors, so a table or column that either path skipped still appears. Writes
 * made through insert, update, delete and deleteWhere first call outside guards, then refuse dates
 * inside closed fiscal years, write audit rows and bump the static DATA_GEN counter; HOOKS_OFF
 * switches off the date, audit and counter steps. Readers such as customerBalance, productStock
 * and materialRemainingKg rebuild their figures from raw rows on every call, and STOCK_OFF makes
 * the two stock readers return zero.
 */
package com.ralnoza.app;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Instance methods open the database on demand through getReadableDatabase or getWritableDatabase,
 * so the first such call triggers onCreate or onUpgrade and then onOpen. The static members (the
 * DDL arrays, the date helpers, audit, the seeding helpers and dedupeFormulationVersions) work on
 * any SQLiteDatabase handed to them and need no instance. That is why onCreate and onUpgrade can
 * call them on the database they receive.
 */
public class SkyDb extends SQLiteOpenHelper {
  // Idempotent Sales Tax Payable account (2200).
  public static final String V17_TAX_ACCOUNT = "INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) "
      + "SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', 'سیلز ٹیکس واجب الادا', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') "
      + "WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')";
  // One formulation version number per product.
  public static final String V312_FORMULATION_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version ON formulationVersions(productId, versionNo)";
  /**
   * The only reader shown here is onUpgrade's version-2 step, which runs DELETE FROM on each name
   * in turn. A name whose table does not exist yet raises an error; the error is swallowed and the
   * loop moves on. Any table added to this list is therefore also emptied when a database is
   * upgraded from version 1. The inline comments only group the names by the batch that introduced
   * them.
   */
  public static final String[] ALL_TABLES = { "products", "customers", "suppliers", "rawMaterials", "rawMaterialUsages",
      "productionCostHeads", "bills", "billItems", "payments", "supplierOrders", "supplierOrderItems",
      "supplierPayments", "rawMaterialReceipts", "productionBatches", "productionBatchMaterials",
      "productionBatchCosts", "labourAccounts", "labourDays", "labourPayments", "expenses", "orders", "orderItems",
      "stockAdjustments", "billCharges", "otherIncomeCategories", "otherIncome", "returns", "returnItems", "estimates",
      "estimateItems", "paymentTerms", "docFields", "bankAccounts", "bomMaterials", "bomCosts", "shipAddresses",
      // v7 native ledger
      "accounts", "journalEntries", "journalLines", "formulationVersions", "formulationVersionLines",
      "fiscalYears", "auditLog", "bankStatementBalances", "bankReconciledLines", "saleReturns",
      "appSettings",
      // v9 enterprise controls
      "locations", "locationTransfers", "cheques",
      // v10 open-item migration
      "partyOpenings",
      "loyaltyLedger", "fieldDefs", "fieldValues", "fixedAssets", "faEntries",
      // v12 enterprise units
      "customUnits", "productUnits", "unitHistory", "unitLib",
      // v13 construction-projects module
      "cpAttendance", "cpPayrolls", "cpAdvances", "cpWorkOrders", "cpTheka", "cpThekaRates", "cpThekaEntries", "cpProjects", "cpDiary",
      "cpMatUse", "cpTeams", "cpSubs", "cpSubContracts", "cpSubBills", "cpSubAdvances",
      "cpContracts", "cpBills", "cpMeasures",
      // v14 recycle bin
      "recycleBin",
      // v15 agent brain (pending drafts / idempotency / execution log)
      "brainDrafts", "brainIdem", "brainExec",
      // v16 held POS sales / purchase orders
      "posHolds", "purchaseOrders", "purchaseOrderItems",
      "partyAddresses", "partyItemPrices", "partyTransfers",
      "jobWorks", "jobWorkItems", "jobWorkReceives", "jobWorkReceiveItems",
      "grns", "grnItems", "grnRejections", "grnRejectionItems",
      // versioned formulation expenses
      "formulationVersionExpenses",
      // production
      "mfg2Productions", "mfg2ProductionMaterials", "mfg2ProductionExpenses",
      // job work
      "mfg2JobWorks", "mfg2JobWorkMaterials", "mfg2JobWorkReceipts", "mfg2JobWorkReceiptMaterials",
      // migration log, old-key map and exceptions
      "mfg2MigrationLog", "mfg2MigrationMap", "mfg2MigrationExceptions"
  };
  /**
   * Starts at 1. bumpGen adds one after each write through insert, update, delete or deleteWhere
   * to a table listed in DATE_COLS, unless HOOKS_OFF is set. It is a plain static long, so one
   * value is shared by every instance in the process and it starts again at 1 when the process
   * restarts.
   */
  public static long DATA_GEN = 1L;
  /**
   * While true, guardDate returns at once, auditHook writes nothing, bumpGen leaves DATA_GEN
   * alone, and deleteWhere skips its scan of closed-year dates. The LicenseGuard, UpdateGuard and
   * AgentBoundary calls in the write methods still run. The flag is static, so it affects every
   * instance until something sets it back to false.
   */
  public static boolean HOOKS_OFF = false;
  /**
   * The accounts, journal, fiscal-year, audit and settings tables. onUpgrade's version-7 step
   * calls Journal.seedChart right after these CREATE statements, so accounts must exist by then.
   * appSettings is keyed by key alone; getSetting, setSetting and seed all read or write it
   * through that key.
   */
  public static final String[] V7_CREATES = {
      "CREATE TABLE IF NOT EXISTS accounts(id INTEGER PRIMARY KEY, code TEXT, name TEXT, nameEn TEXT, type TEXT, parentId INTEGER, systemKey TEXT, isSystem INTEGER DEFAULT 0, isActive INTEGER DEFAULT 1, sortOrder INTEGER DEFAULT 0, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS journalEntries(id INTEGER PRIMARY KEY, entryDate TEXT, refType TEXT, refId INTEGER, memo TEXT, reversalOf INTEGER, origin TEXT, agentNote TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS journalLines(id INTEGER PRIMARY KEY, entryId INTEGER, accountId INTEGER, debitPkr REAL DEFAULT 0, creditPkr REAL DEFAULT 0, partyType TEXT, partyId INTEGER, itemId INTEGER, note TEXT)",
      "CREATE TABLE IF NOT EXISTS formulationVersions(id INTEGER PRIMARY KEY, productId INTEGER, versionNo INTEGER, effectiveFrom TEXT, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS formulationVersionLines(id INTEGER PRIMARY KEY, versionId INTEGER, materialId INTEGER, materialName TEXT, qtyPerUnit REAL, unit TEXT, grade TEXT)",
      "CREATE TABLE IF NOT EXISTS fiscalYears(id INTEGER PRIMARY KEY, label TEXT, startDate TEXT, endDate TEXT, closed INTEGER DEFAULT 0, closingEntryId INTEGER, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS auditLog(id INTEGER PRIMARY KEY, logDate TEXT, recordType TEXT, action TEXT, recordId INTEGER, summary TEXT, origin TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS bankStatementBalances(id INTEGER PRIMARY KEY, accountId INTEGER, balancePkr REAL, asOfDate TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS bankReconciledLines(id INTEGER PRIMARY KEY, journalLineId INTEGER, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS saleReturns(id INTEGER PRIMARY KEY, customerId INTEGER, billId INTEGER, productId INTEGER, returnDate TEXT, bags REAL, resaleableBags REAL, damagedBags REAL, ratePkr REAL, totalPkr REAL, note TEXT, origin TEXT, agentNote TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS appSettings(key TEXT PRIMARY KEY, value TEXT)",
  };

  // additive columns
  public static final String[] V7_ALTERS = {
      "ALTER TABLE bills ADD COLUMN origin TEXT",
      "ALTER TABLE bills ADD COLUMN agentNote TEXT",
      "ALTER TABLE payments ADD COLUMN origin TEXT",
      "ALTER TABLE payments ADD COLUMN agentNote TEXT",
      "ALTER TABLE supplierOrders ADD COLUMN origin TEXT",
      "ALTER TABLE supplierOrders ADD COLUMN agentNote TEXT",
      "ALTER TABLE supplierPayments ADD COLUMN origin TEXT",
      "ALTER TABLE supplierPayments ADD COLUMN agentNote TEXT",
      "ALTER TABLE labourPayments ADD COLUMN origin TEXT",
      "ALTER TABLE labourPayments ADD COLUMN agentNote TEXT",
      "ALTER TABLE expenses ADD COLUMN origin TEXT",
      "ALTER TABLE expenses ADD COLUMN agentNote TEXT",
      "ALTER TABLE productionBatches ADD COLUMN origin TEXT",
      "ALTER TABLE productionBatches ADD COLUMN agentNote TEXT",
      "ALTER TABLE productionBatches ADD COLUMN formulationVersionId INTEGER",
      "ALTER TABLE productionBatches ADD COLUMN formulationLabel TEXT",
      "ALTER TABLE productionBatches ADD COLUMN plannedBags REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN wastageBags REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN reworkBags REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN rejectedBags REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN machineHours REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN allocatedRentPkr REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN allocatedMachineryPkr REAL DEFAULT 0",
      "ALTER TABLE productionBatches ADD COLUMN allocationBasis TEXT",
      "ALTER TABLE productionBatches ADD COLUMN allocationDetail TEXT",
      "ALTER TABLE productionBatches ADD COLUMN costingStatus TEXT",
      "ALTER TABLE productionBatches ADD COLUMN costingNote TEXT",
      "ALTER TABLE customers ADD COLUMN creditLimitPkr REAL DEFAULT 0",
      "ALTER TABLE customers ADD COLUMN paymentTermsDays INTEGER DEFAULT 0",
      "ALTER TABLE suppliers ADD COLUMN creditLimitPkr REAL DEFAULT 0",
      "ALTER TABLE suppliers ADD COLUMN paymentTermsDays INTEGER DEFAULT 0",
      "ALTER TABLE returnItems ADD COLUMN resaleableQty REAL DEFAULT 0",
      "ALTER TABLE returnItems ADD COLUMN damagedQty REAL DEFAULT 0",
  };

  /**
   * Runs in onUpgrade when oldVersion is below 8, and again in onOpen on every open. onCreate
   * skips this batch because its base CREATE statements for products and rawMaterials already
   * include imagePath.
   */
  public static final String[] V8_ALTERS = {
      "ALTER TABLE products ADD COLUMN imagePath TEXT",
      "ALTER TABLE rawMaterials ADD COLUMN imagePath TEXT",
  };

  // -------- V9 enterprise controls: locations/godowns, cheques, batch/expiry --------
  public static final String[] V9_CREATES = {
      "CREATE TABLE IF NOT EXISTS locations(id INTEGER PRIMARY KEY, name TEXT, isDefault INTEGER DEFAULT 0, isActive INTEGER DEFAULT 1, sortOrder INTEGER DEFAULT 0, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS locationTransfers(id INTEGER PRIMARY KEY, itemKind TEXT, itemId INTEGER, fromLocId INTEGER, toLocId INTEGER, qty REAL, transferDate TEXT, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cheques(id INTEGER PRIMARY KEY, direction TEXT, partyKind TEXT, partyId INTEGER, partyName TEXT, amountPkr REAL, bankName TEXT, chequeNo TEXT, chequeDate TEXT, dueDate TEXT, status TEXT, linkedKind TEXT, linkedId INTEGER, note TEXT, createdAt TEXT)",
  };

  /**
   * Runs in onUpgrade for files older than version 9 and in onOpen. onCreate leaves it out because
   * the base tables already declare trackBatch, batchNo, expiryDate and
   * stockAdjustments.locationId. locDirect reads that locationId column to place adjustments at a
   * location.
   */
  public static final String[] V9_ALTERS = {
      "ALTER TABLE products ADD COLUMN trackBatch INTEGER DEFAULT 0",
      "ALTER TABLE rawMaterials ADD COLUMN trackBatch INTEGER DEFAULT 0",
      "ALTER TABLE supplierOrderItems ADD COLUMN batchNo TEXT",
      "ALTER TABLE supplierOrderItems ADD COLUMN expiryDate TEXT",
      "ALTER TABLE stockAdjustments ADD COLUMN locationId INTEGER",
  };

  // -------- V10 open-item migration (additive) --------
  public static final String[] V10_CREATES = {
      "CREATE TABLE IF NOT EXISTS partyOpenings(id INTEGER PRIMARY KEY, partyType TEXT, partyId INTEGER, amountPkr REAL DEFAULT 0, direction TEXT, balanceDate TEXT, note TEXT, createdAt TEXT, origin TEXT, agentNote TEXT)",
  };

  // ---------- V11: labour tied to production output ----------
  public static final String[] V11_ALTERS = {
      "ALTER TABLE labourAccounts ADD COLUMN ratePerItem REAL DEFAULT 0",
      "ALTER TABLE labourDays ADD COLUMN itemId INTEGER DEFAULT 0",
      "ALTER TABLE labourDays ADD COLUMN itemName TEXT",
      "ALTER TABLE labourDays ADD COLUMN qtyProduced REAL DEFAULT 0",
      "ALTER TABLE labourDays ADD COLUMN ratePerItem REAL DEFAULT 0",
  };

  // -------- V12 enterprise units (additive) --------
  public static final String[] V12_CREATES = {
      "CREATE TABLE IF NOT EXISTS customUnits(id TEXT PRIMARY KEY, name TEXT, symbol TEXT, category TEXT, toCatBase REAL, settingFactor TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS productUnits(productId INTEGER PRIMARY KEY, baseId TEXT, secondaryId TEXT, conv REAL, extraJson TEXT, purchaseUnitId TEXT, saleUnitId TEXT, displayUnitId TEXT, minStockUnitId TEXT, pricesJson TEXT, crossJson TEXT)",
      "CREATE TABLE IF NOT EXISTS unitHistory(id INTEGER PRIMARY KEY, scope TEXT, refId INTEGER, summary TEXT, createdAt TEXT)",
  };

  // Additive only - nullable unit columns on the transaction-line tables.
  public static final String[] V12_ALTERS = {
      "ALTER TABLE billItems ADD COLUMN unitId TEXT",
      "ALTER TABLE billItems ADD COLUMN unitFactor REAL",
      "ALTER TABLE billItems ADD COLUMN baseQty REAL",
      "ALTER TABLE estimateItems ADD COLUMN unitId TEXT",
      "ALTER TABLE estimateItems ADD COLUMN unitFactor REAL",
      "ALTER TABLE estimateItems ADD COLUMN baseQty REAL",
      "ALTER TABLE orderItems ADD COLUMN unitId TEXT",
      "ALTER TABLE orderItems ADD COLUMN unitFactor REAL",
      "ALTER TABLE orderItems ADD COLUMN baseQty REAL",
      "ALTER TABLE returnItems ADD COLUMN unitId TEXT",
      "ALTER TABLE returnItems ADD COLUMN unitFactor REAL",
      "ALTER TABLE returnItems ADD COLUMN baseQty REAL",
      "ALTER TABLE stockAdjustments ADD COLUMN unitId TEXT",
      "ALTER TABLE stockAdjustments ADD COLUMN unitFactor REAL",
      "ALTER TABLE stockAdjustments ADD COLUMN baseQty REAL",
  };

  // ---------- V13: construction projects module ----------
  public static final String[] V13_CREATES = {
      "CREATE TABLE IF NOT EXISTS cpAttendance(id INTEGER PRIMARY KEY, workerId INTEGER, attDate TEXT, status TEXT, units REAL, projectId INTEGER, note TEXT, historyJson TEXT, createdAt TEXT, otHours REAL DEFAULT 0)",
      "CREATE TABLE IF NOT EXISTS cpPayrolls(id INTEGER PRIMARY KEY, workerId INTEGER, cycle TEXT, fromDate TEXT, toDate TEXT, status TEXT, grossPkr REAL, dedPkr REAL, netPkr REAL, paidPkr REAL, snapshotJson TEXT, revisionOf INTEGER, createdAt TEXT, earnDayId INTEGER, payLabourId INTEGER)",
      "CREATE TABLE IF NOT EXISTS cpAdvances(id INTEGER PRIMARY KEY, workerId INTEGER, advDate TEXT, kind TEXT, amountPkr REAL, note TEXT, createdAt TEXT, recoveredPkr REAL DEFAULT 0, recoveryMode TEXT, recoveryAmount REAL DEFAULT 0)",
      "CREATE TABLE IF NOT EXISTS cpWorkOrders(id INTEGER PRIMARY KEY, title TEXT, workerId INTEGER, projectId INTEGER, itemText TEXT, qty REAL, rate REAL, approvedQty REAL, status TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpTheka(id INTEGER PRIMARY KEY, workerId INTEGER, productId INTEGER, unitId TEXT, rate REAL, projectId INTEGER, status TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpThekaRates(id INTEGER PRIMARY KEY, contractId INTEGER, rate REAL, fromDate TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpThekaEntries(id INTEGER PRIMARY KEY, contractId INTEGER, entryDate TEXT, qty REAL, rateSnapshot REAL, amountPkr REAL, labourDayId INTEGER, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpProjects(id INTEGER PRIMARY KEY, name TEXT, clientName TEXT, status TEXT, sitesJson TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpDiary(id INTEGER PRIMARY KEY, projectId INTEGER, diaryDate TEXT, text TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpMatUse(id INTEGER PRIMARY KEY, projectId INTEGER, itemKind TEXT, itemId INTEGER, qty REAL, unitId TEXT, unitFactor REAL, baseQty REAL, matType TEXT, useDate TEXT, stockAdjId INTEGER, createdAt TEXT)",
      // cpTeams: memberIdsJson is a json list of worker ids.
      "CREATE TABLE IF NOT EXISTS cpTeams(id INTEGER PRIMARY KEY, name TEXT, memberIdsJson TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpSubs(id INTEGER PRIMARY KEY, name TEXT, phone TEXT, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpSubContracts(id INTEGER PRIMARY KEY, subId INTEGER, projectId INTEGER, title TEXT, amountPkr REAL, status TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpSubBills(id INTEGER PRIMARY KEY, subContractId INTEGER, billDate TEXT, amountPkr REAL, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpSubAdvances(id INTEGER PRIMARY KEY, subId INTEGER, advDate TEXT, amountPkr REAL, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpContracts(id INTEGER PRIMARY KEY, projectId INTEGER, title TEXT, clientName TEXT, amountPkr REAL, retentionPct REAL DEFAULT 0, status TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpBills(id INTEGER PRIMARY KEY, contractId INTEGER, billDate TEXT, amountPkr REAL, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS cpMeasures(id INTEGER PRIMARY KEY, projectId INTEGER, measureDate TEXT, description TEXT, qty REAL, unitId TEXT, rate REAL, amountPkr REAL, createdAt TEXT)",
  };

  // Worker profile and wage columns.
  public static final String[] V13_ALTERS = {
      "ALTER TABLE labourAccounts ADD COLUMN cnic TEXT",
      "ALTER TABLE labourAccounts ADD COLUMN skill TEXT",
      "ALTER TABLE labourAccounts ADD COLUMN cardToken TEXT",
      "ALTER TABLE labourAccounts ADD COLUMN dailyWagePkr REAL DEFAULT 0",
      "ALTER TABLE labourAccounts ADD COLUMN joinDate TEXT",
      "ALTER TABLE labourAccounts ADD COLUMN wageNote TEXT",
  };

  // ---------- V14: recycle bin ----------
  public static final String[] V14_CREATES = {
      "CREATE TABLE IF NOT EXISTS recycleBin(id INTEGER PRIMARY KEY, entityType TEXT, entityId INTEGER, label TEXT, snapshotJson TEXT, deletedAt TEXT, deletedBy TEXT)",
  };

  // -------- V15 agent brain: pending drafts / idempotency / execution log --------
  public static final String[] V15_CREATES = {
      "CREATE TABLE IF NOT EXISTS brainDrafts(id TEXT PRIMARY KEY, toolId TEXT, payloadJson TEXT, payloadHash TEXT, status TEXT, createdAt TEXT, expiresAt TEXT, approvedBy TEXT)",
      "CREATE TABLE IF NOT EXISTS brainIdem(key TEXT PRIMARY KEY, toolId TEXT, payloadHash TEXT, resultJson TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS brainExec(id INTEGER PRIMARY KEY, toolId TEXT, type TEXT, status TEXT, detail TEXT, createdAt TEXT)",
  };

  // -------- V16: held POS bills / purchase orders --------
  public static final String[] V16_CREATES = {
      "CREATE TABLE IF NOT EXISTS posHolds(id INTEGER PRIMARY KEY, createdAt TEXT, partyId INTEGER, partyName TEXT, cartJson TEXT)",
      "CREATE TABLE IF NOT EXISTS purchaseOrders(id INTEGER PRIMARY KEY, supplierId INTEGER, orderDate TEXT, dueDate TEXT, status TEXT, totalPkr REAL, note TEXT, createdAt TEXT, billId INTEGER)",
      "CREATE TABLE IF NOT EXISTS purchaseOrderItems(id INTEGER PRIMARY KEY, poId INTEGER, materialId INTEGER, itemName TEXT, qtyValue REAL, qtyUnit TEXT, pricePerUnit REAL, lineTotal REAL)",
  };
  /**
   * Unlike the V8 and V9 columns, none of these exist in the base CREATE statements, so onCreate
   * runs this batch too. Because isActive defaults to 1, customers and suppliers that already
   * exist read as active as soon as the column is added.
   */
  public static final String[] V16_ALTERS = {
      // Raw material category tag.
      "ALTER TABLE rawMaterials ADD COLUMN category TEXT",
      // Customer/supplier list groups.
      "ALTER TABLE customers ADD COLUMN groupName TEXT",
      "ALTER TABLE suppliers ADD COLUMN groupName TEXT",
      // Active flag the party pickers filter on (PartyPick, JobWorkSendScr, Mfg2JobScr, AdvancedAcctScr).
      "ALTER TABLE customers ADD COLUMN isActive INTEGER DEFAULT 1",
      "ALTER TABLE suppliers ADD COLUMN isActive INTEGER DEFAULT 1",
  };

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
     * The DEFAULT 0 clauses mean bills and returns written before this batch read back with zero
     * tax and zero reorder quantity rather than NULL. onCreate, onUpgrade's version-17 step and
     * onOpen all apply this batch.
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
     * docIdem is the table read by idemLookup and written by idemRecord, keyed by key. onCreate
     * and onOpen create it, but onUpgrade has no step for this batch, so an upgraded database gets
     * the table from onOpen.
     */
    public static final String[] V312_CREATES = {
        "CREATE TABLE IF NOT EXISTS docIdem(key TEXT PRIMARY KEY, resultId INTEGER, createdAt TEXT)",
    };

    /**
     * As with docIdem, onUpgrade has no step for these five tables. An upgraded file gets them
     * from onOpen, and a new install gets them from onCreate.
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
     * Applied in onUpgrade when oldVersion is below 19. productStock subtracts jobWorkItems.qty
     * and adds back jobWorkReceiveItems.qty for each product. supplierBalance adds
     * jobWorkReceives.chargesPkr for every jobWorks row whose workerId equals the supplier id.
     * partyTransfers moves amounts between parties in customerBalance and supplierBalance.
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

    /**
     * Applied in onUpgrade when oldVersion is below 21, and re-checked by onOpen. Every table
     * except sc_settings uses the shared text-id row shape, with the record itself held in data;
     * sc_settings is keyed by key.
     */
    public static final String[] V319_CREATES = {
        "CREATE TABLE IF NOT EXISTS sc_campuses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_academic_years(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_terms(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_grade_levels(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_programs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_departments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_classes(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_sections(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_subjects(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_classrooms(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_periods(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_admission_applications(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_students(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_guardians(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_guardians(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_admission_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_enrollments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_status_history(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff_contracts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_salary_structures(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payroll_runs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payroll_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payslips(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_leave_balances(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_teacher_allocations(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_timetables(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_timetable_slots(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_curriculum_units(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_lesson_plans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_assignments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_learning_resources(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_submissions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_attendance_sessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_attendance_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_leave_requests(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_discipline_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_authorized_pickups(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_exam_sessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_exam_schedules(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_question_bank(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_questions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_marks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_grade_scales(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_result_approvals(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_report_cards(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transcripts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_accounts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_heads(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_structures(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_challans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_challan_lines(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_payments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_concessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_expenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_budgets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_budget_lines(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_journal_entries(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_bank_accounts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_library_items(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_book_loans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_inventory_items(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_stock_movements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_vendors(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_purchase_requests(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_purchase_orders(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_assets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_vehicles(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_drivers(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transport_routes(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_route_stops(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transport_assignments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_maintenance_tickets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_service_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_announcements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_message_templates(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_message_logs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_audit_log(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_import_jobs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };

    /**
     * productionBatches gains prevPurchasePricePkr only from onCreate and onOpen, because
     * onUpgrade has no step for this batch. The column is nullable with no default, so rows that
     * already exist read it as NULL.
     */
    public static final String[] V312_ALTERS = {
        "ALTER TABLE productionBatches ADD COLUMN prevPurchasePricePkr REAL",
    };

    /**
     * Applied in onUpgrade when oldVersion is below 22. These tables follow the same text-id and
     * data shape as the mm_ and sc_ tables, and tl_settings is keyed by key.
     */
    public static final String[] V320_CREATES = {
        "CREATE TABLE IF NOT EXISTS tl_lots(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_stock_counts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_cash_closings(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_price_lists(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_product_specs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };
    /**
     * Freight is stored as whole paisa in INTEGER columns, unlike the REAL rupee columns on the
     * same tables; freightMode defaults to 'none'. The lotId columns are nullable text. This batch
     * runs in onCreate as well, because the base CREATE statements lack all of these columns.
     */
    public static final String[] V320_ALTERS = {
        "ALTER TABLE bills ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE bills ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE bills ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE estimates ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE estimates ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE estimates ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE orders ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE orders ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE orders ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE billItems ADD COLUMN lotId TEXT",
        "ALTER TABLE orderItems ADD COLUMN lotId TEXT",
        "ALTER TABLE estimateItems ADD COLUMN lotId TEXT",
        "ALTER TABLE products ADD COLUMN libraryId TEXT",
    };

  /**
   * Applied in onUpgrade when oldVersion is below 23. Every table uses the text-id and data shape,
   * except hs_settings, which is keyed by key.
   */
  public static final String[] V338_CREATES = {
      "CREATE TABLE IF NOT EXISTS hs_patients(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_practitioners(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_contracts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_service_catalog(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_appointments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_queue_tokens(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_encounters(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_invoices(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_receipts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_refunds(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_approvals(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_doctor_payments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_journal_entries(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_audit_log(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
  };

  /**
   * Applied in onUpgrade when oldVersion is below 31. These add more hs_ tables of the same shape
   * alongside the version-23 set.
   */
  public static final String[] V357_CREATES = {
      "CREATE TABLE IF NOT EXISTS hs_lab_tests(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_lab_orders(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_specimens(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_lab_results(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_medications(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_pharm_purchases(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_stock_movements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_prescriptions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_dispenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_wards(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_beds(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_admissions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_admission_deposits(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS hs_ot_cases(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
  };

  /**
   * Applied in onUpgrade when oldVersion is below 32. These add more sc_ tables of the same
   * text-id and data shape.
   */
  public static final String[] V358_CREATES = {
      "CREATE TABLE IF NOT EXISTS sc_recruitment_applications(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS sc_overtime_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS sc_complaints(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS sc_exam_attempts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS sc_appraisals(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
      "CREATE TABLE IF NOT EXISTS sc_transport_attendance(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
  };

  /**
   * productId is the primary key, so costPoolSeed holds at most one opening row per product, and a
   * second insert for the same product fails rather than adding a row. The value is stored as
   * INTEGER paisa. This batch is applied in onUpgrade when oldVersion is below 33.
   */
  public static final String[] V359_CREATES = {"CREATE TABLE IF NOT EXISTS costPoolSeed(productId INTEGER PRIMARY KEY, qty REAL, valuePaisa INTEGER, createdAt TEXT)"};

  /**
   * Applied in onUpgrade when oldVersion is below 34. onCreate runs it late, after the V3740
   * alters, but the order makes no difference because no other batch touches unitLib.
   */
  public static final String[] V3660_CREATES = {
      "CREATE TABLE IF NOT EXISTS unitLib(id INTEGER PRIMARY KEY, name TEXT, code TEXT, createdAt TEXT)",
  };

  /**
   * Applied in onUpgrade when oldVersion is below 35. The base tables lack all of these columns,
   * so onCreate runs this batch too. The one REAL column, fbrRatePct, defaults to 0; the rest are
   * nullable text.
   */
  public static final String[] V3740_ALTERS = {
      "ALTER TABLE products ADD COLUMN hsCode TEXT",
      "ALTER TABLE products ADD COLUMN fbrUom TEXT",
      "ALTER TABLE products ADD COLUMN fbrSaleType TEXT",
      "ALTER TABLE customers ADD COLUMN province TEXT",
      "ALTER TABLE customers ADD COLUMN ntn TEXT",
      "ALTER TABLE suppliers ADD COLUMN province TEXT",
      "ALTER TABLE suppliers ADD COLUMN ntn TEXT",
      "ALTER TABLE bills ADD COLUMN fbrInvoiceNumber TEXT",
      "ALTER TABLE bills ADD COLUMN fbrStatus TEXT",
      "ALTER TABLE bills ADD COLUMN fbrError TEXT",
      "ALTER TABLE billItems ADD COLUMN fbrSaleType TEXT",
      "ALTER TABLE billItems ADD COLUMN fbrRatePct REAL DEFAULT 0",
  };

  /**
   * The defaults give existing rows a value as soon as the column is added. Existing products
   * become 'finished', raw materials become 'raw', formulation versions use the 'legacy' engine
   * with a base output of 1, and old formulation lines become 'mat' references. In onUpgrade's
   * version-36 step these alters run before V382_CREATES, which works because every target table
   * is older than that batch.
   */
  public static final String[] V382_ALTERS = {
      "ALTER TABLE products ADD COLUMN itemType TEXT DEFAULT 'finished'",
      "ALTER TABLE rawMaterials ADD COLUMN itemType TEXT DEFAULT 'raw'",
      "ALTER TABLE formulationVersions ADD COLUMN engine TEXT DEFAULT 'legacy'",
      "ALTER TABLE formulationVersions ADD COLUMN baseOutputQty REAL DEFAULT 1",
      "ALTER TABLE formulationVersions ADD COLUMN outputUnit TEXT",
      "ALTER TABLE formulationVersionLines ADD COLUMN refKind TEXT DEFAULT 'mat'",
      "ALTER TABLE formulationVersionLines ADD COLUMN refId INTEGER DEFAULT 0",
      "ALTER TABLE formulationVersionLines ADD COLUMN wastagePct REAL DEFAULT 0",
      "ALTER TABLE formulationVersionLines ADD COLUMN convToBase REAL DEFAULT 0",
      "ALTER TABLE formulationVersionLines ADD COLUMN qtyBase REAL DEFAULT 0",
  };

  /**
   * productStock, mfg2MaterialUsedKg, mfg2MaterialCustodyKg and supplierBalance read these tables.
   * They filter productions by kind and status, job works by status, and both by the history flag
   * that V383_ALTERS adds. Material quantities are kept in base units in the *QtyBase columns.
   */
  public static final String[] V382_CREATES = {
      "CREATE TABLE IF NOT EXISTS formulationVersionExpenses(id INTEGER PRIMARY KEY, versionId INTEGER, name TEXT, basis TEXT, amountPkr REAL DEFAULT 0, pct REAL DEFAULT 0, accountId INTEGER, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2Productions(id INTEGER PRIMARY KEY, kind TEXT, docNo TEXT, productId INTEGER, productName TEXT, formulationVersionId INTEGER, formulationLabel TEXT, plannedQty REAL DEFAULT 0, acceptedQty REAL DEFAULT 0, rejectedQty REAL DEFAULT 0, prodDate TEXT, locationId INTEGER, batchRef TEXT, note TEXT, status TEXT, reversalOfId INTEGER, reverseReason TEXT, idemKey TEXT, totalMaterialCostPkr REAL DEFAULT 0, totalExpensePkr REAL DEFAULT 0, totalCostPkr REAL DEFAULT 0, unitCostPkr REAL DEFAULT 0, prevPurchasePricePkr REAL DEFAULT 0, negOverrideReason TEXT, createdByRole INTEGER, createdAt TEXT, origin TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2ProductionMaterials(id INTEGER PRIMARY KEY, productionId INTEGER, refKind TEXT, refId INTEGER, name TEXT, qtyEntered REAL DEFAULT 0, unitEntered TEXT, convToBase REAL DEFAULT 0, expectedQtyBase REAL DEFAULT 0, actualQtyBase REAL DEFAULT 0, wastagePct REAL DEFAULT 0, unitCostPkr REAL DEFAULT 0, costPkr REAL DEFAULT 0, adjustReason TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2ProductionExpenses(id INTEGER PRIMARY KEY, productionId INTEGER, name TEXT, basis TEXT, amountPkr REAL DEFAULT 0, computedPkr REAL DEFAULT 0)",
      "CREATE TABLE IF NOT EXISTS mfg2JobWorks(id INTEGER PRIMARY KEY, jobCode TEXT, challanNo TEXT, partyId INTEGER, partyName TEXT, invoiceDate TEXT, expectedDate TEXT, locationId INTEGER, finishedProductId INTEGER, finishedProductName TEXT, expectedQty REAL DEFAULT 0, receivedQty REAL DEFAULT 0, rejectedQty REAL DEFAULT 0, scrapQty REAL DEFAULT 0, chargesPkr REAL DEFAULT 0, totalMaterialCostPkr REAL DEFAULT 0, totalCostPkr REAL DEFAULT 0, unitCostPkr REAL DEFAULT 0, status TEXT, prevStatus TEXT, disputeReason TEXT, closeNote TEXT, idemKey TEXT, createdByRole INTEGER, createdAt TEXT, closedAt TEXT, origin TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2JobWorkMaterials(id INTEGER PRIMARY KEY, jobWorkId INTEGER, refKind TEXT, refId INTEGER, name TEXT, issuedQtyBase REAL DEFAULT 0, returnedQtyBase REAL DEFAULT 0, consumedQtyBase REAL DEFAULT 0, unitCostPkr REAL DEFAULT 0, costPkr REAL DEFAULT 0)",
      "CREATE TABLE IF NOT EXISTS mfg2JobWorkReceipts(id INTEGER PRIMARY KEY, jobWorkId INTEGER, receiptDate TEXT, receivedQty REAL DEFAULT 0, rejectedQty REAL DEFAULT 0, scrapQty REAL DEFAULT 0, chargesPkr REAL DEFAULT 0, note TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2JobWorkReceiptMaterials(id INTEGER PRIMARY KEY, receiptId INTEGER, jobMaterialId INTEGER, returnedQtyBase REAL DEFAULT 0)",
  };

  /**
   * This batch adds columns to tables that V382_CREATES creates. onCreate therefore runs it after
   * both V382 and V383 creates, and onUpgrade's version-37 step can rely on the version-36 step
   * having built those tables. The readers below treat history 0 as a live row and skip any other
   * value when counting stock, consumption and charges.
   */
  public static final String[] V383_ALTERS = {
      "ALTER TABLE mfg2Productions ADD COLUMN history INTEGER DEFAULT 0",
      "ALTER TABLE mfg2JobWorks ADD COLUMN history INTEGER DEFAULT 0",
  };

  /**
   * Applied in onUpgrade's version-37 step, after V383_ALTERS. These three tables are named in
   * ALL_TABLES together with the other mfg2 tables.
   */
  public static final String[] V383_CREATES = {
      "CREATE TABLE IF NOT EXISTS mfg2MigrationLog(id INTEGER PRIMARY KEY, batchId TEXT, startedAt TEXT, finishedAt TEXT, status TEXT, bomCount INTEGER DEFAULT 0, recipeCount INTEGER DEFAULT 0, productionCount INTEGER DEFAULT 0, jobWorkCount INTEGER DEFAULT 0, exceptionCount INTEGER DEFAULT 0, note TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2MigrationMap(id INTEGER PRIMARY KEY, kind TEXT, legacyTable TEXT, legacyId INTEGER, newId INTEGER, batchId TEXT, sourceHash TEXT, migratedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2MigrationExceptions(id INTEGER PRIMARY KEY, batchId TEXT, kind TEXT, legacyTable TEXT, legacyId INTEGER, label TEXT, reason TEXT, createdAt TEXT)",
  };

  /**
   * Two of the targets, deliveryChallanItems and challanReturnItems, are created by V350_CREATES.
   * In onCreate this batch runs after V350, and in onUpgrade the version-33 step comes after the
   * version-26 step that creates them, so the ALTERs find their tables.
   */
  public static final String[] V359_ALTERS = {
      "ALTER TABLE billItems ADD COLUMN costPaisa INTEGER",
      "ALTER TABLE returnItems ADD COLUMN costPaisa INTEGER",
      "ALTER TABLE stockAdjustments ADD COLUMN costPaisa INTEGER",
      "ALTER TABLE deliveryChallanItems ADD COLUMN costPaisa INTEGER",
      "ALTER TABLE challanReturnItems ADD COLUMN costPaisa INTEGER",
      "ALTER TABLE saleReturns ADD COLUMN costPaisa INTEGER",
  };
  /**
   * periodLocks follows the text-id and data row shape of the mm_ tables rather than the
   * integer-id style of the ledger tables. It is applied in onUpgrade when oldVersion is below 25.
   */
  public static final String[] V345_CREATES = {"CREATE TABLE IF NOT EXISTS periodLocks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)"};
  /**
   * billAllocated, orderAllocated and returnAllocated sum amountPkr by docArr and docId. They look
   * for the docArr values 'bills', 'supplierOrders' and 'returns', so rows stored with any other
   * docArr text are never counted by those helpers. Applied in onUpgrade when oldVersion is below
   * 25.
   */
  public static final String[] V349_CREATES = {"CREATE TABLE IF NOT EXISTS paymentAllocations(id INTEGER PRIMARY KEY, paymentKind TEXT, paymentId INTEGER, docArr TEXT, docId INTEGER, amountPkr REAL, refType TEXT, createdBy TEXT, createdAt TEXT)"};
  /**
   * Challan status defaults to 'draft'. productStock counts a challan's baseQty against stock only
   * once its status is dispatched, part-invoiced or fully-invoiced. A challanReturnItems row
   * reaches its challan through returnId, then challanReturns.challanId. Applied in onUpgrade when
   * oldVersion is below 26.
   */
  public static final String[] V350_CREATES = {
      "CREATE TABLE IF NOT EXISTS deliveryChallans(id INTEGER PRIMARY KEY, customerId INTEGER, challanDate TEXT, orderId INTEGER DEFAULT 0, status TEXT DEFAULT 'draft', note TEXT, totalPkr REAL DEFAULT 0, createdBy TEXT, createdAt TEXT, updatedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS deliveryChallanItems(id INTEGER PRIMARY KEY, challanId INTEGER, productId INTEGER, productName TEXT, qty REAL, unitId TEXT, unitFactor REAL DEFAULT 0, baseQty REAL, pricePkr REAL, lineTotal REAL, invoicedQty REAL DEFAULT 0, lotId TEXT)",
      "CREATE TABLE IF NOT EXISTS challanReturns(id INTEGER PRIMARY KEY, challanId INTEGER, returnDate TEXT, note TEXT, createdBy TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS challanReturnItems(id INTEGER PRIMARY KEY, returnId INTEGER, challanItemId INTEGER, productId INTEGER, qty REAL)",
  };
  /**
   * challanQty on a bill line records how much of that line was already delivered on a challan.
   * productStock subtracts it from billed quantity, so goods that left on a dispatched challan are
   * not deducted a second time when invoiced.
   */
  public static final String[] V350_ALTERS = {
      "ALTER TABLE billItems ADD COLUMN challanItemId INTEGER DEFAULT 0",
      "ALTER TABLE billItems ADD COLUMN challanQty REAL DEFAULT 0",
  };

  /**
   * Applied in onUpgrade when oldVersion is below 27. grnItems keeps ordered, received, rejected,
   * damaged and billed quantities per line. grnRejectionItems ties each rejected quantity to a
   * grnItemId and a pool label.
   */
  public static final String[] V351_CREATES = {
      "CREATE TABLE IF NOT EXISTS grns(id INTEGER PRIMARY KEY, supplierId INTEGER, grnDate TEXT, poId INTEGER DEFAULT 0, status TEXT DEFAULT 'draft', note TEXT, totalPkr REAL DEFAULT 0, createdBy TEXT, createdAt TEXT, updatedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS grnItems(id INTEGER PRIMARY KEY, grnId INTEGER, poItemId INTEGER DEFAULT 0, materialId INTEGER, itemName TEXT, orderedQty REAL DEFAULT 0, receivedQty REAL DEFAULT 0, rejectedQty REAL DEFAULT 0, damagedQty REAL DEFAULT 0, qtyUnit TEXT, weightKg REAL DEFAULT 0, pricePkr REAL DEFAULT 0, lineTotal REAL DEFAULT 0, billedQty REAL DEFAULT 0, batchNo TEXT, expiryDate TEXT)",
      "CREATE TABLE IF NOT EXISTS grnRejections(id INTEGER PRIMARY KEY, grnId INTEGER, rejDate TEXT, reason TEXT, createdBy TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS grnRejectionItems(id INTEGER PRIMARY KEY, rejectionId INTEGER, grnItemId INTEGER, materialId INTEGER, qty REAL, pool TEXT)",
  };
  /**
   * These ALTERs target base tables (supplierOrderItems and rawMaterialReceipts) that exist before
   * any versioned batch. That is why onCreate can apply them last, after every create, with no
   * ordering problem.
   */
  public static final String[] V351_ALTERS = {
      "ALTER TABLE supplierOrderItems ADD COLUMN grnItemId INTEGER DEFAULT 0",
      "ALTER TABLE supplierOrderItems ADD COLUMN grnQty REAL DEFAULT 0",
      "ALTER TABLE rawMaterialReceipts ADD COLUMN grnId INTEGER DEFAULT 0",
      "ALTER TABLE rawMaterialReceipts ADD COLUMN grnItemId INTEGER DEFAULT 0",
  };

    /**
     * Applied in onUpgrade when oldVersion is below 28. Statement and matched amounts are whole
     * paisa in INTEGER columns, and each bank line carries a fingerprint text beside the dupCount
     * kept on its import.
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
     * Applied in onUpgrade when oldVersion is below 29. price list kind defaults to 'sale' and
     * session status to 'open'. Cash on POS sessions is stored as paisa integers.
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
     * Both priceListId and posSessionId default to 0, so parties and bills written before this
     * batch read as having no price list and no session.
     */
    public static final String[] V353_ALTERS = {
            "ALTER TABLE customers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE suppliers ADD COLUMN priceListId INTEGER DEFAULT 0",
            "ALTER TABLE bills ADD COLUMN posSessionId INTEGER DEFAULT 0",
    };

    /**
     * Applied in onUpgrade when oldVersion is below 30. All cl_ tables share the text-id and data
     * row shape, except cl_settings, which is keyed by key.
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
     * When true, productStock and materialRemainingKg return 0 without querying anything.
     * locationQtyEx at the default location then works from a total of 0. The flag is static and
     * shared by every instance.
     */
    public static boolean STOCK_OFF = false;

    /**
     * Holds the application context, not the one passed in. The license and update guards receive
     * it on every write, and appCtx hands it to Profile.cashOpening.
     */
    private Context ctx;

    /**
     * Maps each dated ledger table to its date column. guardDate uses the map to find the value to
     * check against closed fiscal years, bumpGen uses its keys to decide which writes bump
     * DATA_GEN, and delete, deleteWhere and dateColumnOf read it too. A table missing from the map
     * gets no closed-year check and no DATA_GEN bump.
     */
    private static final HashMap<String, String> DATE_COLS = new HashMap<>();

    /**
     * Only writes to these tables reach audit through auditHook. deleteWhere never calls
     * auditHook, so bulk deletes leave no audit rows even for tables in this set.
     */
    private static final HashSet<String> AUDIT_TABLES = new HashSet<>();

    /**
     * Package-private so other classes in the package can read the same display labels. It is
     * filled once in the static block and not changed anywhere shown.
     */
    static final HashMap<String, String> AUDIT_LABELS = new HashMap<>();

    /**
     * auditHook re-reads the stored origin only for these tables, and each of them gets an origin
     * column from V7_ALTERS or its own CREATE statement. Running the origin SELECT on a table
     * without that column would raise, which is why the lookup is limited to this set.
     */
    private static final HashSet<String> ORIGIN_TABLES = new HashSet<>(Arrays.asList(
            "bills", "payments", "supplierOrders", "supplierPayments", "labourPayments",
            "expenses", "productionBatches", "saleReturns", "partyOpenings"));

    /**
     * For each (productId, versionNo) pair with several rows, keeps the row with the lowest id,
     * moves every formulation line of the other rows onto that row, and deletes the other rows.
     * For example, product 3 version 2 stored as ids 4, 9 and 12 keeps id 4, repoints the lines of
     * 9 and 12 to versionId 4, then deletes rows 9 and 12. onOpen calls this just before creating
     * the unique index on that pair, which cannot be built while duplicates remain.
     */
    public static void dedupeFormulationVersions(SQLiteDatabase db) {
        try {
            // MIN(id) in this grouped query is the row each group keeps. HAVING COUNT(*) > 1
            // limits the result to pairs that actually repeat.
            Cursor dupes = db.rawQuery(
                    "SELECT productId, versionNo, MIN(id) FROM formulationVersions "
                  + "GROUP BY productId, versionNo HAVING COUNT(*) > 1", null);
            // The groups are copied into a list and the cursor is closed before any UPDATE or
            // DELETE runs, so no write happens while this result set is still open.
            List<long[]> groups = new ArrayList<>();
            try {
                while (dupes.moveToNext()) {
                    groups.add(new long[]{dupes.getLong(0), dupes.getLong(1), dupes.getLong(2)});
                }
            } finally { dupes.close(); }
            // Each pair gets its own SELECT of the ids to drop. A long[] entry holds productId,
            // versionNo and the kept id, in that order.
            for (long[] g : groups) {
                Cursor act = db.rawQuery(
                        "SELECT id FROM formulationVersions "
                      + "WHERE productId=? AND versionNo=? AND id<>?",
                        new String[]{String.valueOf(g[0]), String.valueOf(g[1]), String.valueOf(g[2])});
                List<Long> others = new ArrayList<>();
                try {
                    while (act.moveToNext()) others.add(act.getLong(0));
                } finally { act.close(); }
                for (long oid : others) {
                    // The lines are moved before their version row is deleted, so no formulation
                    // line is left pointing at a removed id. Both ids are numbers read from the
                    // table, so they are concatenated straight into the SQL.
                    db.execSQL("UPDATE formulationVersionLines SET versionId=" + g[2]
                            + " WHERE versionId=" + oid);
                    // Any exception, for example on a database that has no formulationVersions
                    // table yet, is caught by the outer catch below. The catch ends the whole pass
                    // quietly, and rows already merged stay merged.
                    db.delete("formulationVersions", "id=?", new String[]{String.valueOf(oid)});
                }
            }
        } catch (Exception ignored) {}
    }

    static {
        // date column of each ledger table
        DATE_COLS.put("bills", "billDate");
        // guardDate compares the value of these columns as text against fiscal-year startDate and
        // endDate, which assumes yyyy-MM-dd text. A value shorter than ten characters is not
        // checked at all.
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
        // For closed mfg2 job works the check uses closedAt. Rows whose closedAt is still null are
        // skipped by guardDate, because a null or empty date returns before the fiscal-year query.
        DATE_COLS.put("mfg2JobWorks", "closedAt");
        DATE_COLS.put("cpThekaEntries", "entryDate");
        DATE_COLS.put("cpAdvances", "advDate");
        DATE_COLS.put("cpSubBills", "billDate");
        // Payroll rows are checked by the start of their period, so a period that begins before a
        // closed year's end is refused even if it ends after it.
        DATE_COLS.put("cpPayrolls", "fromDate");

        // the tables the audit trail watches
        String[] audited = {"bills", "payments", "supplierOrders", "supplierPayments",
                "labourPayments", "labourDays", "expenses", "otherIncome", "productionBatches",
                "returns", "saleReturns", "stockAdjustments", "orders", "estimates",
                "customers", "suppliers", "products", "rawMaterials",
                "bankAccounts", "labourAccounts", "partyOpenings", "partyTransfers",
                "jobWorks", "jobWorkReceives"};
        // Tables outside this list never reach audit through auditHook, even when they appear in
        // DATE_COLS.
        for (String s : audited) AUDIT_TABLES.add(s);

        // These display labels replace the table name in both auditLog.recordType and the summary
        // text. Audited tables with no entry here (partyTransfers, jobWorks and jobWorkReceives)
        // are logged under their raw table name.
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


    /**
     * Passes 37 as the schema version, which decides whether SQLiteOpenHelper calls onCreate or
     * onUpgrade. The file name comes from Firms.dbName(ctx). The saved context is the application
     * context, so the helper keeps no reference to the caller's own context object.
     */
    public SkyDb(Context ctx) {
        super(ctx, Firms.dbName(ctx), null, 37);
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Runs only when the database file has no tables yet. The base CREATE statements below already
     * carry the columns of the V8, V9, V12 and V13 ALTER batches, so those four batches are not
     * run here. Any CREATE that fails throws out of this method, because only the ALTER loops and
     * the last two steps catch errors.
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
        // These statements have no IF NOT EXISTS clause, so a name that already exists throws
        // here.
        for (String s : creates) db.execSQL(s);
        // Stripping the IF NOT EXISTS text turns each statement into a plain CREATE TABLE, so on a
        // fresh install a table created twice fails at once instead of passing silently. The text
        // replaced must match exactly, including the trailing space.
        for (String s : V7_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // ALTER TABLE ... ADD COLUMN has no IF NOT EXISTS; errors such as a
        // duplicate column are ignored.
        for (String s : V7_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        // There is no V8_ALTERS or V9_ALTERS call here: the base products, rawMaterials,
        // supplierOrderItems and stockAdjustments statements already define imagePath, trackBatch,
        // batchNo, expiryDate and locationId.
        for (String s : V9_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V10_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));  // party opening balances
        // labourAccounts and labourDays are already created with these columns, so on a fresh
        // database every statement here fails as a duplicate column and the error is ignored.
        for (String s : V11_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        // V12_ALTERS is not run: billItems, estimateItems, orderItems, returnItems and
        // stockAdjustments are already created with unitId, unitFactor and baseQty.
        for (String s : V12_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // V13_ALTERS is not run: the base labourAccounts statement already includes cnic, skill,
        // cardToken, dailyWagePkr, joinDate and wageNote.
        for (String s : V13_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V14_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));  // recycle bin
        for (String s : V15_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V16_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // The base customers and suppliers statements lack groupName and isActive, and
        // rawMaterials lacks category, so these ALTERs do add columns on a fresh install.
        for (String s : V16_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }  // category / groupName
        for (String s : V17_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // Adds reorderQty, brand and the tax columns, none of which the base statements define.
        for (String s : V17_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V312_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", "")); // document idempotency ledger
        // productionBatches is created without prevPurchasePricePkr, so this is where a fresh
        // install gets that column.
        for (String s : V312_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // prevPurchasePricePkr
        for (String s : V3121_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V313_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V314_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V317_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V319_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V320_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // Adds freight to bills, estimates and orders, lotId to three line tables and libraryId to
        // products. The V320_CREATES loop above it creates only the tl_ tables, so it plays no
        // part in these columns.
        for (String s : V320_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V338_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V345_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));   // period locks
        for (String s : V349_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));    // explicit payment->document allocations
        for (String s : V350_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        // The challan link columns go onto the base billItems table. V350_CREATES just above
        // creates the challan tables that these ids refer to.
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
        // formulationVersions and formulationVersionLines come from V7_CREATES, and products and
        // rawMaterials are base tables, so these ALTERs do not depend on the V382 creates on the
        // line above.
        for (String s : V382_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V383_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));
        for (String s : V383_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // history columns
        for (String s : V3740_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        for (String s : V3660_CREATES) db.execSQL(s.replace("IF NOT EXISTS ", ""));   // unit library
        for (String s : V353_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} } // priceListId / posSessionId
        // Adds the GRN link columns to the base supplierOrderItems and rawMaterialReceipts tables.
        // It is placed last but depends only on base tables.
        for (String s : V351_ALTERS) { try { db.execSQL(s); } catch (Exception ignored) {} }
        try {
            // A new database holds no formulation versions yet, so there are no duplicates and the
            // unique index can be built without a dedupe pass.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version "
                    + "ON formulationVersions(productId, versionNo)");
        } catch (Exception ignored) {}
        // Seeding needs paymentTerms (a base table), accounts and appSettings (V7), and locations
        // (V9), so it has to run after all the CREATE loops above.
        seed(db);
        // Adds the Sales Tax Payable account (2200) unless an account with
        // that system key or name already exists.
        try {
            // The new id is one above the current highest account id; in an empty table COALESCE
            // turns MAX(id) into 0, giving id 1. The WHERE NOT EXISTS clause makes the insert add
            // nothing once an account with that system key or English name exists. That is why the
            // same statement can also run in onUpgrade and onOpen.
            db.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, "
                    + "isActive, sortOrder, createdAt) SELECT "
                    + "(SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', 'سیلز ٹیکس واجب الادا', "
                    + "'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, "
                    + "strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS "
                    + "(SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
        } catch (Exception ignored) {}
    }

    // Each statement runs on its own; failures (e.g. a column that already exists) are ignored.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // index is declared here but used only by the version-13 loop at the end of this method.
        int index = 0;
        // A file older than version 2 has the rows of every table in ALL_TABLES deleted; the
        // tables themselves stay. Each DELETE that fails, such as one for a table that does not
        // exist yet, is skipped.
        if (oldVersion < 2) {
            for (String sql : ALL_TABLES) {
                try {
                    database.execSQL("DELETE FROM " + sql);
                } catch (Exception e) {}
            }
        }
        if (oldVersion < 3) {
            try {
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
            // The bound is fixed at 21, which equals the number of statements in this array. A
            // statement appended without raising the bound would not run, and removing one would
            // throw an index error.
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
            // Ten CREATE statements and a fixed bound of ten. Each statement keeps IF NOT EXISTS,
            // so a table that already exists is left untouched.
            for (int k = 0; k < 10; k++) {
                String sql = creates[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Runs after paymentTerms has been created on the lines above; it inserts the five
            // default terms only if that table is still empty.
            seedTermsIfEmpty(database);
        }
        if (oldVersion < 5) {
            String[] alters = {"ALTER TABLE bills ADD COLUMN billingName TEXT",
                    "ALTER TABLE bills ADD COLUMN billingPhone TEXT", "ALTER TABLE bills ADD COLUMN shipAddress TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN billingName TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN billingPhone TEXT",
                    "ALTER TABLE supplierOrders ADD COLUMN shipAddress TEXT"};
            // Fixed bound of 6, matching the six billing-name, billing-phone and ship-address
            // columns on bills and supplierOrders.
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
            // Fixed bound of 11, matching the eleven ALTERs. The last one gives
            // productionBatchMaterials a refKind that defaults to 'mat'; materialUsedKg and
            // productStock rely on refKind to tell material rows from product rows.
            for (int k = 0; k < 11; k++) {
                String sql = alters[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            String[] creates = {"CREATE TABLE IF NOT EXISTS bomMaterials(id INTEGER PRIMARY KEY, productId INTEGER, refKind TEXT, refId INTEGER, materialName TEXT, qty REAL, qtyUnit TEXT, ratePkr REAL)",
                    "CREATE TABLE IF NOT EXISTS bomCosts(id INTEGER PRIMARY KEY, productId INTEGER, name TEXT, amountPkr REAL, accountId INTEGER)",
                    "CREATE TABLE IF NOT EXISTS shipAddresses(id INTEGER PRIMARY KEY, address TEXT, createdAt TEXT)"};
            // Fixed bound of 3 for bomMaterials, bomCosts and shipAddresses.
            for (int k = 0; k < 3; k++) {
                String sql = creates[k];
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            // Runs after bomMaterials has been created on the lines above, because the migration
            // inserts BOM rows into it.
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
            // Runs after the V7 CREATE statements so that the accounts table exists when the chart
            // is seeded.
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
            // Runs after locations has been created by V9_CREATES. It adds location id 1 only when
            // the table is empty.
            seedDefaultLocation(database);
        }
        if (oldVersion < 10) {
            for (String sql : V10_CREATES) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // This block sits before the version-11 block. The two touch different tables (unit
        // columns on line tables versus labour columns), so their order does not change the
        // result.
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
        // Checked after the version-12 step. A file at version 11 or higher skips this block
        // entirely.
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
        // Adds the party address and price tables, the reorder, brand and tax columns, and then
        // the sales tax payable account.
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
                // The same idempotent insert as in onCreate: it adds account 2200 only if no
                // account already has that system key or English name.
                database.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', '\u0633\u06cc\u0644\u0632 \u0679\u06cc\u06a9\u0633 \u0648\u0627\u062c\u0628 \u0627\u0644\u0627\u062f\u0627', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
            } catch (Exception e) {}
        }
        // The version-18 step applies the ha_ tables. V312_CREATES, V312_ALTERS and V3121_CREATES
        // have no step of their own here, so onOpen supplies them for upgraded files.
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
        // Each remaining step applies the batch for its version with every error ignored, in
        // ascending version order, up to the version-37 step.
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
        // V382_ALTERS runs before V382_CREATES here. Every ALTER in it targets a table that
        // existed before version 36, so the new mfg2 tables are not needed yet.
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
        // The history ALTERs target mfg2Productions and mfg2JobWorks. For files that started below
        // version 36, the version-36 step just above has already created those tables.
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
        // The version-13 step runs last, after the version-37 step. None of the later steps
        // touches the labourAccounts columns or the cp tables it adds, so the late position does
        // not change what gets created.
        if (oldVersion < 13) {
            for (String sql : V13_ALTERS) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
            String[] creates = V13_CREATES;
            int length = creates.length;
            // The loop starts from the index declared at the top of the method. Since nothing else
            // changes that variable, it starts at 0 and covers every V13 CREATE statement.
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
        // SQLiteOpenHelper calls this after onCreate or onUpgrade have finished, so everything
        // below runs against a schema that is already at version 37, whether the file is old or
        // new.
        super.onOpen(database);
        // The version-8 and version-11 batches have no CREATE statements, so they are missing from
        // this list. V3121_CREATES and V312_CREATES are included, and this is the only path that
        // gives them to an upgraded file.
        String[][] createGroups = {V7_CREATES, V9_CREATES, V10_CREATES, V12_CREATES, V13_CREATES, V14_CREATES, V15_CREATES,
                V16_CREATES, V17_CREATES, V312_CREATES, V3121_CREATES, V313_CREATES, V314_CREATES, V317_CREATES,
                V319_CREATES, V320_CREATES, V338_CREATES, V345_CREATES, V349_CREATES, V350_CREATES, V351_CREATES,
                V352_CREATES, V353_CREATES, V356_CREATES, V357_CREATES, V358_CREATES, V359_CREATES, V3660_CREATES,
                V382_CREATES, V383_CREATES};
        // The bound 30 equals the number of arrays in createGroups. An array added to the list
        // needs the bound raised as well, or it is never reached.
        for (int i = 0; i < 30; i++) {
            for (String sql : createGroups[i]) {
                try {
                    // Each statement keeps IF NOT EXISTS, so on a normal open nothing changes. Any
                    // failure is ignored and the loop moves on to the next statement.
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        String[][] alterGroups = {V7_ALTERS, V8_ALTERS, V9_ALTERS, V11_ALTERS, V12_ALTERS, V13_ALTERS, V16_ALTERS, V17_ALTERS,
                V312_ALTERS, V320_ALTERS, V350_ALTERS, V351_ALTERS, V353_ALTERS, V359_ALTERS, V3740_ALTERS, V382_ALTERS,
                V383_ALTERS};
        // The bound 17 equals the number of arrays in alterGroups. On a current database almost
        // every ALTER fails as a duplicate column, and that error is ignored.
        for (int i = 0; i < 17; i++) {
            for (String sql : alterGroups[i]) {
                try {
                    database.execSQL(sql);
                } catch (Exception e) {}
            }
        }
        // Ensure the sales-tax-payable system account exists
        try {
            // Runs on every open. After the first time the NOT EXISTS test stops it from
            // inserting, so it only adds the account to databases that somehow lack it.
            database.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', '\u0633\u06cc\u0644\u0632 \u0679\u06cc\u06a9\u0633 \u0648\u0627\u062c\u0628 \u0627\u0644\u0627\u062f\u0627', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')");
        } catch (Exception e) {}
        // Duplicate (productId, versionNo) rows must be merged before the unique index below can
        // be built. If dedupe fails partway, the index creation fails too and its error is
        // ignored.
        dedupeFormulationVersions(database);
        try {
            // With the index in place, a later insert of a second row for the same product and
            // version number fails in SQLite itself.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version ON formulationVersions(productId, versionNo)");
        } catch (Exception e) {}
    }

    public static void migrateProductUnitsV12(SQLiteDatabase d) {}

    /** Inserts the default location when the locations table is empty. */
    public static void seedDefaultLocation(SQLiteDatabase d) {
        // Any row at all, even an inactive one, counts and stops the seed.
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM locations", null);
        long n = 0;
        if (c != null) { if (c.moveToFirst()) n = c.getLong(0); c.close(); }
        if (n > 0) return;
        ContentValues cv = new ContentValues();
        // Fixes the id at 1 and marks the row as the default. defaultLocationId prefers the
        // isDefault row and otherwise falls back to the lowest id, so both rules pick this row.
        cv.put("id", 1); cv.put("name", "مرکزی"); cv.put("isDefault", 1);
        cv.put("isActive", 1); cv.put("sortOrder", 1); cv.put("createdAt", nowIso());
        d.insert("locations", null, cv);
    }

    /** Legacy raw-material usage → BOM rows. */
    static void migrateLegacyRecipes(SQLiteDatabase d) {
        try {
            // rawQuery does not normally return null, but the check returns early if it does. Note
            // that the early return inside the try block below still closes the cursor through its
            // finally block.
            Cursor u = d.rawQuery("SELECT * FROM rawMaterialUsages", null);
            if (u == null) return;
            // snapshot
            List<long[]> mats = new ArrayList<>();
            List<String> qualities = new ArrayList<>();
            List<Double> qtys = new ArrayList<>();
            try {
                int iMat = u.getColumnIndex("materialId");
                int iQ = u.getColumnIndex("quality");
                int iQty = u.getColumnIndex("qtyPerBag");
                // Without materialId or qtyPerBag there is nothing to migrate. A missing quality
                // column is allowed, and every row is then treated as having an empty quality.
                if (iMat < 0 || iQty < 0) return;
                // The rows are copied into three parallel lists and the cursor is closed before
                // any further query, so no insert happens while this cursor is open.
                while (u.moveToNext()) {
                    mats.add(new long[]{u.getLong(iMat)});
                    qualities.add(iQ >= 0 ? u.getString(iQ) : "");
                    qtys.add(u.getDouble(iQty));
                }
            } finally { u.close(); }
            for (int i = 0; i < mats.size(); i++) {
                long matId = mats.get(i)[0];
                String qual = qualities.get(i) == null ? "" : qualities.get(i);
                // find exact active product with that quality
                long prodId = 0;
                // The BOM is attached to the lowest-id active product whose quality matches
                // exactly. A null quality has already been turned into the empty string.
                Cursor pc = d.rawQuery("SELECT id FROM products WHERE quality=? AND isActive=1 ORDER BY id LIMIT 1",
                        new String[]{qual});
                try { if (pc.moveToFirst()) prodId = pc.getLong(0); } finally { pc.close(); }
                // A usage row with no matching active product is skipped, and no BOM row is
                // written for it.
                if (prodId == 0) continue;
                // material name + cost/unit
                String matName = ""; double costPerUnit = 0; String qt = "";
                Cursor mc = d.rawQuery("SELECT name, packPricePkr, packWeightValue, packWeightUnit, usageUnit FROM rawMaterials WHERE id=?",
                        new String[]{String.valueOf(matId)});
                try {
                    if (mc.moveToFirst()) {
                        matName = mc.getString(0);
                        double pPkr = mc.getDouble(1), wV = mc.getDouble(2);
                        String wU = mc.getString(3); qt = mc.isNull(4) ? "" : mc.getString(4);
                        // The pack weight is scaled by 1000 when the pack unit is the ton spelling
                        // that isTonUnit also accepts. The comparison is exact, with no trimming.
                        if ("ٹن".equals(wU)) wV *= 1000;
                        // Cost per usage unit is pack price divided by pack weight, and the weight
                        // is scaled a further 1000 times when the usage unit is the gram spelling
                        // that isGramUnit accepts. For example, a pack priced 2500 weighing 50
                        // gives 50 per unit; with gram usage it gives 2500 / 50000 = 0.05. A
                        // weight of 0 leaves the cost at 0.
                        if (wV > 0) { if ("گرام".equals(qt)) wV *= 1000; costPerUnit = pPkr / wV; }
                    }
                } finally { mc.close(); }
                ContentValues b = new ContentValues();
                b.put("productId", prodId);
                b.put("refKind", "mat");
                b.put("refId", matId);
                b.put("materialName", matName == null ? "" : matName);
                b.put("qty", qtys.get(i));
                b.put("qtyUnit", qt);
                b.put("ratePkr", costPerUnit);
                // Each legacy usage row becomes a 'mat' BOM line, with the material id as refId
                // and the quantity per bag as qty. Any exception ends the loop quietly, and BOM
                // rows already inserted stay.
                d.insert("bomMaterials", null, b);
            }
        } catch (Exception ignored) {}
    }

    /* ── Payment terms ───────────── */

    public static void seedTermsIfEmpty(SQLiteDatabase d) {
        // The table counts as empty only when COUNT(*) is 0. One existing term, even an inactive
        // one, stops the whole seed.
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM paymentTerms", null);
        long n = 0;
        if (c != null) { if (c.moveToFirst()) n = c.getLong(0); c.close(); }
        if (n > 0) return;
        // Five terms with 0, 15, 30, 45 and 60 days. Only the first has isDefault 1, and they get
        // ids and sortOrder 1 to 5 in list order.
        Object[][] specs = {{"فوری — رسید پر",0,1},{"15 دن",15,0},{"30 دن",30,0},{"45 دن",45,0},{"60 دن",60,0}};
        for (int i = 0; i < specs.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("id", i+1); cv.put("name", (String)specs[i][0]); cv.put("days", (Integer)specs[i][1]);
            cv.put("isDefault", (Integer)specs[i][2]); cv.put("isActive", 1); cv.put("sortOrder", i+1);
            d.insert("paymentTerms", null, cv);
        }
    }

    /**
     * Returns the active default term with the lowest sortOrder. If none exists it returns the
     * active term with the lowest sortOrder, and null when no term is active.
     */
    public Row defaultTerm() {
        Row r = one("SELECT * FROM paymentTerms WHERE isDefault=1 AND isActive=1 ORDER BY sortOrder LIMIT 1");
        return r != null ? r : one("SELECT * FROM paymentTerms WHERE isActive=1 ORDER BY sortOrder LIMIT 1");
    }

    /* ── Seeding: payment terms, chart, default location and the negative-stock
       setting (kept if already present) ──── */

    private void seed(SQLiteDatabase d) {
        // Each step checks for existing rows first, so calling seed on a database that already has
        // data adds nothing to the terms or locations. The chart seeding happens inside Journal.
        seedTermsIfEmpty(d);
        Journal.seedChart(d);
        seedDefaultLocation(d);
        try {
            ContentValues cv = new ContentValues();
            cv.put("key", "unit.negativeStock");
            cv.put("value", "block");
            // CONFLICT_IGNORE keeps any value already stored under unit.negativeStock, because key
            // is the primary key of appSettings. The block value is written only on a fresh key.
            d.insertWithOnConflict("appSettings", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception ignored) {}
    }

    public static String today() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers. Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    public static String nowIso() {
        // Same per-call formatter pattern as today, with millisecond precision. The Z at the end
        // is a quoted literal in the pattern.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date());
    }

    /* ── date helpers (Calendar: week starts Saturday) ── */
    public static Calendar parseDate(String iso) {
        Calendar c = Calendar.getInstance();
        try {
            String[] p = iso.split("-");
            // Calendar months are 0-based, hence the -1. Any failure, including null input, fewer
            // than three parts or non-numeric text, leaves the Calendar at the current time
            // instead of midnight. The failing parse happens before set is called, so no fields
            // are changed.
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1])-1, Integer.parseInt(p[2]), 0,0,0);
            c.set(Calendar.MILLISECOND, 0);
        } catch (Exception ignored) {}
        return c;
    }
    public static String fmtDate(Calendar c) {
        // Months go back to 1-based here. Zero-padding gives text that sorts in date order, which
        // the text comparisons in guardDate and the labour queries depend on.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }
    public static String weekStart(String iso) { // Saturday-start
        Calendar c = parseDate(iso);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
        // This works out to dow mod 7, the number of days since the last Saturday. A Saturday (7)
        // goes back 0 days, a Sunday (1) goes back 1, and a Wednesday (4) goes back 4.
        int back = (dow - 7 + 7) % 7;
        c.add(Calendar.DATE, -back);
        return fmtDate(c);
    }
    public static String weekEnd(String iso) {
        // Starts from the Saturday and adds 6 days, so the week ends on the Friday.
        Calendar c = parseDate(weekStart(iso));
        c.add(Calendar.DATE, 6);
        return fmtDate(c);
    }
    public static String addDays(String iso, int n) {
        Calendar c = parseDate(iso);
        // Calendar.add rolls months and years over, so adding 3 days to the last day of a month
        // lands on the 3rd of the next month.
        c.add(Calendar.DATE, n);
        return fmtDate(c);
    }

    /* ── query helpers ─────────────────────────────────────────────── */

    public static class Row {
        public long id;
        /**
         * Keys are the column names from the cursor. query puts a Long for INTEGER, a Double for
         * FLOAT and a String for anything else, and stores null for SQL NULL.
         */
        public HashMap<String,Object> v = new HashMap<>();
        /**
         * Both a missing key and SQL NULL give the empty string, so callers cannot tell them apart
         * here; use isNull for that.
         */
        public String s(String k) { Object o = v.get(k); return o == null ? "" : String.valueOf(o); }
        /**
         * Numbers are converted directly. Text is parsed as a double, and text that does not parse
         * gives 0, as do a missing key and NULL.
         */
        public double d(String k) { Object o = v.get(k); if (o == null) return 0; if (o instanceof Number) return ((Number)o).doubleValue(); try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; } }
        /**
         * Goes through the double from d and truncates toward zero, so 7.9 becomes 7 and -1.5
         * becomes -1. Integers beyond 2^53 lose precision on the way.
         */
        public long l(String k) { return (long) d(k); }
        /**
         * True both when the column was NULL and when the query had no column of that name.
         */
        public boolean isNull(String k) { return v.get(k) == null; }
    }

    public List<Row> query(String sql, String... args) {
        List<Row> out = new ArrayList<>();
        // The read goes through getReadableDatabase, so the first call may trigger schema creation
        // or upgrade. Passing no varargs binds an empty array.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            String[] cols = c.getColumnNames();
            while (c.moveToNext()) {
                Row r = new Row();
                for (int i = 0; i < cols.length; i++) {
                    // A NULL is stored under the column name so that isNull and s() report it; the
                    // type switch below is skipped for it.
                    if (c.isNull(i)) { r.v.put(cols[i], null); continue; }
                    int t = c.getType(i);
                    if (t == Cursor.FIELD_TYPE_INTEGER) r.v.put(cols[i], c.getLong(i));
                    else if (t == Cursor.FIELD_TYPE_FLOAT) r.v.put(cols[i], c.getDouble(i));
                    else r.v.put(cols[i], c.getString(i));
                }
                // id is read from a column literally named id. A query without that column leaves
                // id at 0.
                r.id = r.l("id");
                out.add(r);
            }
        } finally { c.close(); }
        return out;
    }

    public Row one(String sql, String... args) {
        List<Row> rows = query(sql, args);
        // Runs the full query and keeps only the first row, so callers add LIMIT 1 themselves when
        // they want only one row read.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public double sum(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        // Returns the first column of the first row as a double, or 0 when there is no row.
        // Callers wrap their sums in COALESCE so that an empty set gives 0 rather than NULL.
        try { return c.moveToFirst() ? c.getDouble(0) : 0; } finally { c.close(); }
    }

    /** Refuses changes to records dated in a closed fiscal year. */
    private void guardDate(SQLiteDatabase d, String table, ContentValues cv, long id) {
        if (HOOKS_OFF) return;
        // Tables outside DATE_COLS get no closed-year check.
        String col = DATE_COLS.get(table);
        if (col == null) return;
        String v = cv != null ? cv.getAsString(col) : null;
        // When the values being written have no date and an id is given, the stored date of that
        // row is checked instead. An update that does not touch the date column is therefore still
        // refused inside a closed year.
        if ((v == null || v.isEmpty()) && id > 0) {
            Cursor c = d.rawQuery("SELECT " + col + " FROM " + table + " WHERE id=?", new String[]{String.valueOf(id)});
            try { if (c.moveToFirst() && !c.isNull(0)) v = c.getString(0); } finally { c.close(); }
        }
        // A null date, or one shorter than ten characters, is allowed through without a check.
        if (v == null || v.length() < 10) return;
        // The text comparison matches any closed year whose startDate and endDate enclose the
        // value, both ends included.
        Cursor f = d.rawQuery("SELECT label FROM fiscalYears WHERE closed=1 AND startDate<=? AND endDate>=?", new String[]{v, v});
        try {
            // Throwing here stops the calling insert, update or delete before its write. The
            // message is built from two text keys around the closed year's label.
            if (f.moveToFirst()) throw new IllegalStateException(Str.t("error.date.in.closed.year.1") + f.getString(0) + Str.t("error.date.in.closed.year.2"));
        } finally { f.close(); }
    }

    // Writes one audit log entry; a blank origin is logged as "دستی".
    public static void audit(SQLiteDatabase d, String table, String action, long recId, String label, String origin) {
        try {
            ContentValues cv = new ContentValues();
            // logDate is always today, whatever the date of the record being logged.
            cv.put("logDate", today());
            cv.put("recordType", table);
            cv.put("action", action);
            cv.put("recordId", recId);
            cv.put("summary", label == null ? "" : label);
            // origin is never blank — an un-attributed record reads plain "دستی".
            cv.put("origin", (origin == null || origin.isEmpty()) ? "دستی" : origin);
            cv.put("createdAt", nowIso());
            // Any insert failure, such as a missing auditLog table, is swallowed, so auditing
            // never blocks the write it describes.
            d.insert("auditLog", null, cv);
        } catch (Exception ignored) {}
    }

    private void auditHook(SQLiteDatabase d, String table, String action, long id, ContentValues cv) {
        // Runs only for tables in AUDIT_TABLES, and not at all while HOOKS_OFF is true.
        if (HOOKS_OFF || !AUDIT_TABLES.contains(table)) return;
        // Origin: from the values being written, or the row's existing origin on update/delete.
        String origin = cv != null ? cv.getAsString("origin") : null;
        if ((origin == null || origin.isEmpty()) && id > 0 && ORIGIN_TABLES.contains(table)) {
            Cursor c = null;
            try {
                // The table name is concatenated into the SQL, but by this point it is known to be
                // one of the fixed names in ORIGIN_TABLES.
                c = d.rawQuery("SELECT origin FROM " + table + " WHERE id=?", new String[]{String.valueOf(id)});
                if (c.moveToFirst() && !c.isNull(0)) origin = c.getString(0);
            } catch (Exception ignored) {
            } finally { if (c != null) c.close(); }
        }
        String un = AUDIT_LABELS.get(table);
        // The summary text is the label, then a separator word, the id, a dash and the action
        // word. recordType also holds the label rather than the table name.
        audit(d, un == null ? table : un, action, id,
                (un == null ? table : un) + " نمبر " + id + " — " + action, origin);
    }

    private void bumpGen(String table) {
        // The increment happens only for tables in DATE_COLS, whatever row count the write
        // affected.
        if (!HOOKS_OFF && DATE_COLS.containsKey(table)) DATA_GEN++;
    }

    public long insert(String table, ContentValues cv) {
        // The two guard calls run before the database is opened and before any date check. The
        // boolean true marks this as an insert, while update, delete and deleteWhere pass false.
        LicenseGuard.enforceDbWrite(ctx, this, table, true);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        // id 0 means only a date present in cv is checked, because a new row has no stored date to
        // read.
        guardDate(d, table, cv, 0);
        AgentBoundary.guardInsert(this, d, table, cv);
        // SQLiteDatabase.insert returns -1 when the insert fails, so audit and the DATA_GEN bump
        // happen only for a real row. The -1 is passed back to the caller.
        long id = d.insert(table, null, cv);
        if (id > 0) { auditHook(d, table, "بنایا", id, cv); bumpGen(table); }
        return id;
    }

    public void update(String table, ContentValues cv, long id) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        // The first call checks the new date from cv, or the stored date when cv does not set it.
        guardDate(d, table, cv, id);
        // The second call passes null values, so it always checks the date already stored.
        // Together the two calls refuse moving a record into a closed year and moving one out of
        // it.
        guardDate(d, table, null, id);
        d.update(table, cv, "id=?", new String[]{String.valueOf(id)});
        // Auditing and the DATA_GEN bump run even when no row has that id, because the count
        // returned by d.update is not checked.
        auditHook(d, table, "تبدیل کیا", id, cv);
        bumpGen(table);
    }

    public void delete(String table, long id) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        // The row is read before it is deleted so its stored date can be checked. A read error
        // leaves before as null, and then the date check is skipped.
        Row before = null; try { before = one("SELECT * FROM " + table + " WHERE id=?", String.valueOf(id)); } catch (Exception ignored) {}
        // The stored date is passed in fresh values with id 0, so guardDate checks that value
        // directly instead of reading the row again.
        if (before != null) { String c = DATE_COLS.get(table); if (c != null && !before.s(c).isEmpty()) { ContentValues dv = new ContentValues(); dv.put(c, before.s(c)); guardDate(d, table, dv, 0); } }
        // Auditing runs before the row is removed so auditHook can still read the row's origin
        // column.
        auditHook(d, table, "حذف کیا", id, null);
        // If no row has this id the delete removes nothing, but the audit entry above has already
        // been written.
        d.delete(table, "id=?", new String[]{String.valueOf(id)});
        bumpGen(table);
    }

    public void deleteWhere(String table, String where, String... args) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        String col = DATE_COLS.get(table);
        if (col != null && !HOOKS_OFF) {
            // The where text is concatenated as given and only args are bound. A null or empty
            // where scans, and then deletes, every row of the table.
            Cursor c = d.rawQuery("SELECT DISTINCT " + col + " FROM " + table + ((where != null && !where.isEmpty()) ? " WHERE " + where : ""), args);
            // Each distinct stored date is checked in turn, and the first one inside a closed year
            // throws before any row is deleted. NULL dates are skipped.
            try { while (c.moveToNext()) { if (c.isNull(0)) continue; ContentValues cv = new ContentValues(); cv.put(col, c.getString(0)); guardDate(d, table, cv, 0); } }
            finally { c.close(); }
        }
        // No auditHook call is made for these deletes, even on audited tables.
        d.delete(table, where, args);
        bumpGen(table);
    }

    public static String dateColumnOf(String table) { return DATE_COLS.get(table); }

    /** True when `childProduct` is reachable from `parentProduct` through "prod" ingredient links. */
    public boolean recipeWouldCycle(long childProduct, long parentProduct) {
        // A parent id of 0 or below never cycles.
        if (parentProduct <= 0) return false;
        HashSet<Long> seen = new HashSet<>();
        // Walks depth-first from the parent through bomMaterials rows whose refKind is 'prod'. For
        // example, if product 5 uses product 7 and 7 uses product 9, recipeWouldCycle(9, 5)
        // reaches 9 and returns true.
        ArrayDeque<Long> stack = new ArrayDeque<>(); stack.push(parentProduct);
        while (!stack.isEmpty()) {
            long p = stack.pop();
            // The check comes before the seen test, so passing the same id as child and parent
            // returns true at once.
            if (p == childProduct) return true;
            // seen stops the walk from looping forever on a recipe cycle that is already stored.
            if (!seen.add(p)) continue;
            for (Row l : query("SELECT refId FROM bomMaterials WHERE productId=? AND refKind='prod'", String.valueOf(p))) {
                // refIds of 0 or below are not followed.
                long r = l.l("refId"); if (r > 0) stack.push(r);
            }
        }
        return false;
    }

    /**
     * Runs on the writable database with none of the guards, date checks, auditing or DATA_GEN
     * bump that insert, update and delete apply.
     */
    public void exec(String sql) { getWritableDatabase().execSQL(sql); }

    /** Execute a body of writes atomically. Reentrant-safe: if already inside a
        transaction, it just runs. */
    public void runInTxn(Runnable body) {
        SQLiteDatabase d = getWritableDatabase();
        // When already inside a transaction, the body joins it, and the outer caller decides
        // whether everything commits.
        if (d.inTransaction()) { body.run(); return; }
        d.beginTransaction();
        // If body.run throws, setTransactionSuccessful is skipped, so endTransaction rolls back
        // and the exception reaches the caller.
        try { body.run(); d.setTransactionSuccessful(); } finally { d.endTransaction(); }
    }
    public Long idemLookup(String key) {
        // A null key always misses.
        if (key == null) return null;
        Row r = one("SELECT resultId FROM docIdem WHERE key=?", key);
        // A missing row and a NULL resultId both return null.
        return (r == null || r.isNull("resultId")) ? null : r.l("resultId");
    }
    public void idemRecord(String key, long resultId) {
        if (key == null) return;
        ContentValues cv = new ContentValues();
        cv.put("key", key); cv.put("resultId", resultId); cv.put("createdAt", nowIso());
        // key is the primary key of docIdem, and CONFLICT_REPLACE overwrites any earlier result
        // stored under the same key. A null key records nothing.
        getWritableDatabase().insertWithOnConflict("docIdem", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getSetting(String key, String def) {
        try {
            Row r = one("SELECT value FROM appSettings WHERE key=?", key);
            // A missing row or a NULL value returns def. Any exception, such as a missing
            // appSettings table, also returns def.
            return r == null || r.isNull("value") ? def : r.s("value");
        } catch (Exception e) { return def; }
    }
    /**
     * Reads the setting with an empty-string fallback and passes that text and def on to Ui.parse.
     */
    public double getSettingD(String key, double def) { return Ui.parse(getSetting(key, ""), def); }
    public void setSetting(String key, String value) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("key", key); cv.put("value", value);
        // key is the primary key of appSettings, so CONFLICT_REPLACE overwrites an existing value
        // instead of failing.
        d.insertWithOnConflict("appSettings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A party's opening entry, or null when none exists. */
    public Row partyOpening(String partyType, long partyId) {
        // Only the lowest-id opening of a party is used when more than one exists. Any query error
        // returns null.
        try { return one("SELECT * FROM partyOpenings WHERE partyType=? AND partyId=? ORDER BY id LIMIT 1",
                partyType, String.valueOf(partyId)); } catch (Exception e) { return null; }
    }

    /* Sign of an opening party balance:
     *   customers  +amt = owes us : -amt = we owe them
     *   suppliers  +amt = we owe  : -amt = they owe us */
    // payable = we owe the party; receivable = the party owes us.
    public double openingContribution(String partyType, long partyId) {
        Row opening = partyOpening(partyType, partyId);
        if (opening == null) return 0;
        // The stored sign is dropped; only direction decides the sign. Any direction other than
        // 'payable', including an empty one, counts as receivable.
        double amount = Math.abs(opening.d("amountPkr"));
        boolean receivable = !"payable".equals(opening.s("direction"));
        if ("customer".equals(partyType)) return receivable ? amount : -amount;
        // A customer opening of 500 marked payable returns -500. A supplier opening of 500 marked
        // payable returns +500, and one marked receivable returns -500.
        return receivable ? -amount : amount;
    }

    public long savePartyOpening(String partyType, long partyId, double amount, String direction,
                                 String date, String note) {
        Row existing = partyOpening(partyType, partyId);
        if (amount <= 0) {                       // ≤0 removes the opening balance
            if (existing != null) delete("partyOpenings", existing.id);
            // Returns 0 even when there was no opening to remove. The removal goes through delete,
            // so it is date-checked and audited.
            return 0;
        }
        ContentValues v = new ContentValues();
        v.put("partyType", partyType);
        v.put("partyId", partyId);
        v.put("amountPkr", amount);
        // Any direction text other than 'payable' is stored as 'receivable'.
        v.put("direction", "payable".equals(direction) ? "payable" : "receivable");
        // A null or empty date falls back to today.
        v.put("balanceDate", date == null || date.isEmpty() ? today() : date);
        v.put("note", note == null ? "" : note);
        // An existing opening is updated in place and keeps its id and createdAt; only the
        // lowest-id opening is ever rewritten.
        if (existing != null) { update("partyOpenings", v, existing.id); return existing.id; }
        v.put("createdAt", nowIso());
        return insert("partyOpenings", v);
    }

    public void deletePartyOpening(String partyType, long partyId) {
        Row r = partyOpening(partyType, partyId);
        if (r != null) delete("partyOpenings", r.id);
    }


    public double customerBalance(long customerId) {
        double sales = sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=?", String.valueOf(customerId));
        // A discount on a payment settles the bill as fully as cash does, so it is added to the
        // amount received.
        double paid = sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE customerId=?", String.valueOf(customerId));
        double salesReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(customerId));
        double customerReturns = 0;
        // These sum queries sit in try blocks so that a missing saleReturns or partyTransfers
        // table yields 0 instead of failing the whole balance.
        try { customerReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns WHERE customerId=?", String.valueOf(customerId)); } catch (Exception ignored) {}
        double transferNet = 0;
        // Transfers into the customer add to what they owe, and transfers out reduce it.
        try { transferNet = sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE toKind='customer' AND toId=?", String.valueOf(customerId)) - sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE fromKind='customer' AND fromId=?", String.valueOf(customerId)); } catch (Exception ignored) {}
        // Example: bills 10000, payments 6000 with 200 discount, sale returns 500, saleReturns
        // 300, transfers in 400 and out 100, and a receivable opening of 1000 give 10000 - 6200 -
        // 500 - 300 + 300 + 1000 = 4300.
        return sales - paid - salesReturns - customerReturns + transferNet + openingContribution("customer", customerId);
    }

    public double supplierBalance(long supplierId) {
        double poBills = sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=?", String.valueOf(supplierId));
        double paid = sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE supplierId=?", String.valueOf(supplierId));
        double purchaseReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND partyId=?", String.valueOf(supplierId));
        double transferNet = 0;
        double mfgJobWorkCharges = 0;
        double mfg2Charges = 0;
        // A failing lookup stops the ones after it; whatever was gathered so far is kept.
        try {
            // For suppliers the transfer sign is the reverse of the customer case: amounts moved
            // out from the supplier raise what we owe, and amounts moved in lower it.
            transferNet = sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE fromKind='supplier' AND fromId=?", String.valueOf(supplierId)) - sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE toKind='supplier' AND toId=?", String.valueOf(supplierId));
            /* Charges for contract job work add to the balance owed to the worker. */
            mfgJobWorkCharges = sum("SELECT COALESCE(SUM(r.chargesPkr),0) FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId WHERE j.workerId=?", String.valueOf(supplierId));
            /* A closed mfg2 jobwork adds its charges to the payable; history rows
               (history=1) are skipped. */
            for (Row jw : query("SELECT chargesPkr, history FROM mfg2JobWorks WHERE status='closed' AND partyId=?",
                    String.valueOf(supplierId)))
                if (jw.l("history") == 0) mfg2Charges += jw.d("chargesPkr");
        } catch (Exception ignored) {}
        // Example: orders 8000, payments 3000, purchase returns 200, transfers in 500, job work
        // charges 300, closed live mfg2 charges 400 and a payable opening of 1000 give 8000 - 3000
        // - 200 - 500 + 300 + 400 + 1000 = 6000.
        return poBills - paid - purchaseReturns + transferNet + mfgJobWorkCharges + mfg2Charges
                + openingContribution("supplier", supplierId);
    }

    /* Aggregate receivables/payables across all parties, including opening balances. */
    public double totalReceivables() {
        double customerReturns = 0;
        // A missing saleReturns or partyOpenings table leaves that part at 0.
        try { customerReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns"); } catch (Exception ignored) {}
        double openings = 0;
        // Payable customer openings count as negative and all others as positive, the same sign
        // rule openingContribution applies per customer.
        try { openings = sum("SELECT COALESCE(SUM(CASE WHEN direction='payable' THEN -ABS(amountPkr) ELSE ABS(amountPkr) END),0) FROM partyOpenings WHERE partyType='customer'"); } catch (Exception ignored) {}
        // One query does sales minus payments, discounts included, minus sale returns. This total
        // does not include partyTransfers.
        double salesMinusPay = sum("SELECT COALESCE((SELECT SUM(totalPkr) FROM bills),0) - COALESCE((SELECT SUM(amountPkr + COALESCE(discountPkr,0)) FROM payments),0) - COALESCE((SELECT SUM(totalPkr) FROM returns WHERE kind='sale'),0)");
        return salesMinusPay - customerReturns + openings;
    }

    public double totalPayables() {
        double openings = 0;
        // For suppliers the sign flips: receivable openings count as negative and all others as
        // positive.
        try { openings = sum("SELECT COALESCE(SUM(CASE WHEN direction='receivable' THEN -ABS(amountPkr) ELSE ABS(amountPkr) END),0) FROM partyOpenings WHERE partyType='supplier'"); } catch (Exception ignored) {}
        // Purchases minus payments and discounts, minus purchase returns. Job work charges and
        // partyTransfers are not part of this total.
        double buysMinusPay = sum("SELECT COALESCE((SELECT SUM(totalPkr) FROM supplierOrders),0) - COALESCE((SELECT SUM(amountPkr + COALESCE(discountPkr,0)) FROM supplierPayments),0) - COALESCE((SELECT SUM(totalPkr) FROM returns WHERE kind='purchase'),0)");
        return buysMinusPay + openings;
    }

    // Per-document settlement helpers; payment allocations count toward
    // settlement and are subtracted from the due amount.
    public double billPaid(long billId) {
        // Only payments whose billId names this bill count; on-account payments without a billId
        // do not reduce it.
        return sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE billId=?", String.valueOf(billId));
    }
    public double orderPaid(long orderId) {
        return sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE orderId=?", String.valueOf(orderId));
    }
    public double billReturned(long billId) {
        return sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND refBillId=?", String.valueOf(billId));
    }
    public double orderReturned(long orderId) {
        return sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
    }
    public double billAllocated(long billId) {
        // docArr must be exactly 'bills' for an allocation to count against a bill.
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='bills' AND docId=?", String.valueOf(billId));
    }
    public double orderAllocated(long orderId) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='supplierOrders' AND docId=?", String.valueOf(orderId));
    }
    public double returnAllocated(long returnId) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='returns' AND docId=?", String.valueOf(returnId));
    }
    /**
     * Settled counts payments and allocations but not returns; billDue below also subtracts
     * returns.
     */
    public double billSettled(long billId) { return billPaid(billId) + billAllocated(billId); }
    public double orderSettled(long orderId) { return orderPaid(orderId) + orderAllocated(orderId); }

    /**
     * Example: a bill of 5000 with 2000 paid, 500 returned and 1000 allocated leaves 1500 due. A
     * negative result means the bill has been overpaid.
     */
    public double billDue(Row b) { return b.d("totalPkr") - billPaid(b.id) - billReturned(b.id) - billAllocated(b.id); }
    public double orderDue(Row o) { return o.d("totalPkr") - orderPaid(o.id) - orderReturned(o.id) - orderAllocated(o.id); }


    public void deletePartyReturns(String kind, long partyId) {
        // The item rows go through deleteWhere before their header goes through delete. So the
        // header delete is date-checked and audited, while the items are date-checked only if
        // their table is in DATE_COLS.
        for (Row r : query("SELECT id FROM returns WHERE kind=? AND partyId=?", kind, String.valueOf(partyId))) {
            deleteWhere("returnItems", "returnId=?", String.valueOf(r.id));
            delete("returns", r.id);
        }
        if ("sale".equals(kind)) {
            try {
                for (Row r : query("SELECT id FROM saleReturns WHERE customerId=?", String.valueOf(partyId))) {
                    // The stock adjustments a sale return created are found by the note text
                    // saleReturn# followed by the return's id, so they are removed along with the
                    // return.
                    deleteWhere("stockAdjustments", "note=?", "saleReturn#" + r.id);
                    delete("saleReturns", r.id);
                }
            } catch (Exception ignored) {}
        }
    }

    public double productStock(long productId) {
        if (STOCK_OFF) return 0;   // stock tracking switched off
        // A missing product contributes an opening stock of 0 rather than failing.
        Row p = one("SELECT openingStock FROM products WHERE id=?", String.valueOf(productId));
        double opening = p != null ? p.d("openingStock") : 0;
        double produced = sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=?", String.valueOf(productId));
        /* Sold quantity from bills, without the part already delivered on a challan. */
        double sold = sum("SELECT COALESCE(SUM(bags + COALESCE(freeBags,0)),0) FROM billItems WHERE productId=?", String.valueOf(productId))
                - sum("SELECT COALESCE(SUM(challanQty),0) FROM billItems WHERE productId=?", String.valueOf(productId));
        /* A dispatched delivery challan reduces stock even before it is invoiced;
           goods returned against such a challan come back. A failing lookup
           stops the ones after it; whatever was gathered so far is kept. */
        double dispatched = 0;
        double returned = 0;
        try {
            // Each challan line costs one extra query for its challan's status, so the work grows
            // with the number of challan lines for the product.
            for (Row it : query("SELECT * FROM deliveryChallanItems WHERE productId=?", String.valueOf(productId))) {
                Row ch = one("SELECT status FROM deliveryChallans WHERE id=?", String.valueOf(it.l("challanId")));
                if (ch == null) continue;
                String status = ch.s("status");
                // Draft challans, and any status not listed here, do not affect stock.
                if ("dispatched".equals(status) || "part-invoiced".equals(status) || "fully-invoiced".equals(status))
                    dispatched += it.d("baseQty");
            }
            for (Row it : query("SELECT * FROM challanReturnItems WHERE productId=?", String.valueOf(productId))) {
                Row cr = one("SELECT challanId FROM challanReturns WHERE id=?", String.valueOf(it.l("returnId")));
                if (cr == null) continue;
                Row ch = one("SELECT status FROM deliveryChallans WHERE id=?", String.valueOf(cr.l("challanId")));
                if (ch == null) continue;
                String status = ch.s("status");
                if ("dispatched".equals(status) || "part-invoiced".equals(status) || "fully-invoiced".equals(status))
                    returned += it.d("qty");
            }
        } catch (Exception ignored) {}
        /* Sale returns add their returned qty back to stock; rows without a qty add 0. */
        double saleReturned = sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND ri.productId=?", String.valueOf(productId));
        // Goods sent out on jobwork leave stock; received goods come back in.
        double jobWorksOut = 0, jobWorksIn = 0;
        try {
            jobWorksOut = sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkItems WHERE productId=?", String.valueOf(productId));
            // A missing job work table leaves both figures at 0.
            jobWorksIn = sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems WHERE productId=?", String.valueOf(productId));
        } catch (Exception ignored) {}
        /* mfg2: posted live productions (history=0) add their accepted output and
           subtract this product where a live run used it as material; closed live
           jobworks add their received qty. A failing lookup stops the ones after it. */
        double mfg2Produced = 0, mfg2Used = 0, mfg2Received = 0;
        try {
            for (Row pr : query("SELECT acceptedQty, history FROM mfg2Productions "
                    + "WHERE kind='production' AND status='posted' AND productId=?", String.valueOf(productId)))
                if (pr.l("history") == 0) mfg2Produced += pr.d("acceptedQty");
            // The ids of every live posted production are loaded so that this product's use as a
            // material counts only in those runs.
            HashSet<Long> liveRunIds = new HashSet<>();
            for (Row pr : query("SELECT id, history FROM mfg2Productions WHERE kind='production' AND status='posted'"))
                if (pr.l("history") == 0) liveRunIds.add(pr.id);
            for (Row m : query("SELECT productionId, actualQtyBase FROM mfg2ProductionMaterials "
                    + "WHERE refKind='prod' AND refId=?", String.valueOf(productId)))
                if (liveRunIds.contains(m.l("productionId")))
                    mfg2Used += m.d("actualQtyBase");
            for (Row jw : query("SELECT receivedQty, history FROM mfg2JobWorks "
                    + "WHERE status='closed' AND finishedProductId=?", String.valueOf(productId)))
                if (jw.l("history") == 0) mfg2Received += jw.d("receivedQty");
        } catch (Exception ignored) {}
        // The subtraction of productionBatchMaterials rows with refKind 'prod' covers legacy
        // batches that used this product as an ingredient. Those rows keep the product id in
        // materialId, and the qtyUsedKg value is taken as product units.
        return opening + produced - sold + saleReturned + productAdj(productId)
                - jobWorksOut + jobWorksIn - dispatched + returned
                - sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE refKind='prod' AND materialId=?", String.valueOf(productId))
                + mfg2Produced - mfg2Used + mfg2Received;
    }

    /** Cost basis of a product: bag average first, then the recipe's material
     *  cost, then the manual purchase price; -1 when no basis exists at all. */
    public double costBasis(long productId) {
        double avg = avgCostPerBag(productId);
        // The production average comes first. For example, batches of 100 bags costing 50000 and
        // 50 bags costing 30000 give 80000 / 150, about 533.33.
        if (avg > 0) return avg;
        double bom = bomCostPerUnit(productId);
        if (bom > 0) return bom;
        Row p = one("SELECT purchasePricePkr FROM products WHERE id=?", String.valueOf(productId));
        if (p != null && p.d("purchasePricePkr") > 0) return p.d("purchasePricePkr");
        // -1 means there is no cost basis at all, which callers can tell apart from a real cost of
        // 0.
        return -1;
    }

    /** Manual +/- stock corrections of a product. */
    public double productAdj(long productId) {
        // Includes adjustments at every location, and the stock adjustments created by sale
        // returns.
        return sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=?", String.valueOf(productId));
    }

    /** Manual +/- stock corrections of a raw material. */
    public double materialAdj(long materialId) {
        // Summed like productAdj, but by materialId. The result is added to remaining kilograms as
        // if qtyChange were in kilograms.
        return sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=?", String.valueOf(materialId));
    }

    /** Moving average: SUM(totalCostPkr)/SUM(bags) over production batches, 0 when none. */
    public double avgCostPerBag(long productId) {
        Row b = one("SELECT COALESCE(SUM(totalCostPkr),0) AS tc, COALESCE(SUM(bags),0) AS tb FROM productionBatches WHERE productId=?", String.valueOf(productId));
        // Returns 0 when the total of bags is 0 or below, which avoids dividing by zero.
        return (b == null || b.d("tb") <= 0) ? 0 : b.d("tc") / b.d("tb");
    }

    /** Finished-goods inventory value = sum over active products of the
     *  positive remaining-pool value from CostPool. */
    public double finishedStockValue() {
        double total = 0;
        for (Row p : query("SELECT * FROM products WHERE isActive=1")) {
            // Each product's pool comes from CostPool. Only positive pool values are added,
            // converted from paisa to rupees by dividing by 100.
            CostPool.Pool pool = CostPool.pool(this, p.id);
            if (pool.valuePaisa > 0) total += pool.valuePaisa / 100.0;      // stock value stays display-double
        }
        return total;
    }

    /** Pack weight in KG; the value is taken as tonnes when packWeightUnit is "ٹن". */
    public double packWeightKg(Row product) {
        // The ton check here is an exact match only; the trimmed, case-insensitive isTonUnit is
        // not used.
        String u = product.s("packWeightUnit");
        // multiplies only when the unit is ٹن (exact match, no trim)
        return "ٹن".equals(u) ? product.d("packWeightValue") * 1000.0 : product.d("packWeightValue");
    }

    public double materialReceivedKg(long materialId) {
        // Uses the stored weightKg of each receipt, which repairKgUnitWeights corrects for
        // receipts entered in kilograms.
        return sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=?", String.valueOf(materialId));
    }

    public double materialUsedKg(long materialId) {
        /* Only raw-material rows (refKind NULL or 'mat') count here; 'prod' rows
           are deducted from product stock instead. */
        return sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE materialId=? AND (refKind IS NULL OR refKind='mat')", String.valueOf(materialId));
    }
    /** Purchase returns of a raw material reduce its stock. Rows without a
     *  weight add 0. */
    public double materialReturnedKg(long materialId) {
        // Only purchase-kind returns reduce material stock.
        return sum("SELECT COALESCE(SUM(ri.weightKg),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND ri.materialId=?", String.valueOf(materialId));
    }

    public double materialRemainingKg(long materialId) {
        if (STOCK_OFF) return 0;   // stock tracking switched off
        // Example: 1000 received, 300 used, 50 returned, +20 adjusted, 100 consumed by mfg2 and 80
        // still held on open job works leave 490.
        return materialReceivedKg(materialId) - materialUsedKg(materialId) - materialReturnedKg(materialId) + materialAdj(materialId)
                // mfg2 consumption and material still held on open jobworks
                - mfg2MaterialUsedKg(materialId) - mfg2MaterialCustodyKg(materialId);
    }

    /** Material consumed by live posted mfg2 productions and live closed mfg2
     *  jobworks; 0 when any lookup fails. */
    public double mfg2MaterialUsedKg(long materialId) {
        try {
            HashSet<Long> liveRunIds = new HashSet<>();
            // All posted production ids are loaded on every call, and the history check is done in
            // Java rather than in the SQL.
            for (Row pr : query("SELECT id, history FROM mfg2Productions WHERE kind='production' AND status='posted'"))
                if (pr.l("history") == 0) liveRunIds.add(pr.id);
            double usedInRuns = 0;
            for (Row m : query("SELECT productionId, actualQtyBase FROM mfg2ProductionMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (liveRunIds.contains(m.l("productionId"))) usedInRuns += m.d("actualQtyBase");
            HashSet<Long> closedJobIds = new HashSet<>();
            // Only closed job works count as consumption. Material on job works that are still
            // open is counted by mfg2MaterialCustodyKg instead, so no quantity is counted twice.
            for (Row jw : query("SELECT id, history FROM mfg2JobWorks WHERE status='closed'"))
                if (jw.l("history") == 0) closedJobIds.add(jw.id);
            double usedInJobs = 0;
            for (Row m : query("SELECT jobWorkId, consumedQtyBase FROM mfg2JobWorkMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (closedJobIds.contains(m.l("jobWorkId"))) usedInJobs += m.d("consumedQtyBase");
            return usedInRuns + usedInJobs;
        } catch (Exception e) {
            // Any failure, such as missing mfg2 tables on an older schema, returns 0 for the whole
            // figure.
            return 0;
        }
    }

    /** Material issued to still-open mfg2 jobworks and not yet returned; 0 when
     *  any lookup fails. */
    public double mfg2MaterialCustodyKg(long materialId) {
        try {
            HashSet<Long> openJobIds = new HashSet<>();
            for (Row jw : query("SELECT id, status, history FROM mfg2JobWorks")) {
                // Here only history equal to 1 is skipped, while the other mfg2 readers count only
                // history equal to 0.
                if (jw.l("history") == 1) continue;
                String status = jw.s("status");
                if ("open".equals(status) || "partial".equals(status) || "pending_close".equals(status) || "disputed".equals(status))
                    openJobIds.add(jw.id);
            }
            double held = 0;
            for (Row m : query("SELECT jobWorkId, issuedQtyBase, returnedQtyBase FROM mfg2JobWorkMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (openJobIds.contains(m.l("jobWorkId"))) held += m.d("issuedQtyBase") - m.d("returnedQtyBase");
            return held;
        } catch (Exception e) {
            return 0;
        }
    }

    public long defaultLocationId() {
        Row d = one("SELECT id FROM locations WHERE isDefault=1 ORDER BY id LIMIT 1");
        if (d != null) return d.id;
        // With no default location the lowest id is used, and 0 when the table is empty.
        Row any = one("SELECT id FROM locations ORDER BY id LIMIT 1");
        return any != null ? any.id : 0;
    }

    public static String normUnit(String u) {
        if (u == null) return "";
        // Locale.ROOT makes the lowercasing independent of the device language.
        return u.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isKgUnit(String u) {
        String n = normUnit(u);
        // Matches after trimming and lowercasing, so " KG " counts as kilograms.
        return n.equals("کلو") || n.equals("kg") || n.equals("kgs");
    }

    public static boolean isTonUnit(String u) {
        String n = normUnit(u);
        // Accepts the same ton spelling that packWeightKg and the recipe migration compare
        // against, plus ton and mt.
        return n.equals("ٹن") || n.equals("ton") || n.equals("mt");
    }

    public static boolean isGramUnit(String u) {
        String n = normUnit(u);
        return n.equals("گرام") || n.equals("g") || n.equals("grm");
    }

    /** Quantity + unit se kg mein convert. */
    public double qtyToKg(Row p, double qty, String unit) {
        if (isKgUnit(unit)) return qty;
        if (isTonUnit(unit)) return qty * 1000.0;
        if (isGramUnit(unit)) return qty / 1000.0;
        // Any other unit is treated as a pack count and multiplied by the pack weight. For
        // example, 3 packs of 50 kg give 150; 2 in a ton unit give 2000; 500 in a gram unit give
        // 0.5.
        return qty * packWeightKg(p);
    }

    // Silent data repair: पुरानी receipts/returns जिनमें weightKg गलत था
    public void repairKgUnitWeights() {
        // All corrections run in one transaction, so either every row changes or none does. Each
        // goes through update, so the license and update guards run for every row.
        runInTxn(new Runnable() { public void run() {
            // Raw-material receipts: kg mein aaye, weightKg qty ke barabar hona chahiye
            for (Row r : query("SELECT id, qtyValue, qtyUnit, weightKg FROM rawMaterialReceipts")) {
                if (isKgUnit(r.s("qtyUnit"))) {
                    // Rows already within 1e-9 of their quantity are left alone, so running the
                    // repair twice changes nothing.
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
                    // Applies to every return line in a kilogram unit, purchase and sale kinds
                    // alike, so materialReturnedKg sees corrected weights.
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
        // The SharedPreferences file is named by Firms.prefsName, so this flag is kept per that
        // name.
        if (sp.getBoolean("repair3800KgUnit", false)) return; // already done
        db.repairKgUnitWeights();
        // The flag is written only after the repair returns. If the repair throws, the flag stays
        // unset and the repair runs again next time.
        sp.edit().putBoolean("repair3800KgUnit", true).apply();
    }

    // --- Locations: qty at a specific location, standalone (no stock recursion) ---
    /** Is entity (mat/prod) ka net qty kisi specific jagah par abhi kitna hai —
     *  sirf transfers + adjustments se, taake recursion na ho. */
    public double locDirect(String kind, long itemId, long locId, long excludeTransferId) {
        // Leaving out one transfer lets a caller work out a location's quantity as if that
        // transfer did not exist. The id is a long, so concatenating it into the SQL adds only
        // digits.
        String excl = excludeTransferId > 0 ? " AND id<>" + excludeTransferId : "";
        double inT = sum("SELECT COALESCE(SUM(qty),0) FROM locationTransfers WHERE itemKind=? AND itemId=? AND toLocId=?" + excl,
                kind, String.valueOf(itemId), String.valueOf(locId));
        double outT = sum("SELECT COALESCE(SUM(qty),0) FROM locationTransfers WHERE itemKind=? AND itemId=? AND fromLocId=?" + excl,
                kind, String.valueOf(itemId), String.valueOf(locId));
        double adj = "mat".equals(kind)
                ? sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE locationId=? AND materialId=?", String.valueOf(locId), String.valueOf(itemId))
                : sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE locationId=? AND productId=?", String.valueOf(locId), String.valueOf(itemId));
        // Uses only transfers and adjustments at this location, not the full stock readers, so
        // locationQtyEx can call it once per location without recursion.
        return inT - outT + adj;
    }

    
    /** Kisi jagah par item ka haqeeqi stock: jo host location hai usme total-stock se
     *  baqi sab locations direct qty ghata kar; dusri locations me sirf uska apna direct amount. */
    public double locationQty(String kind, long itemId, long locId) {
        return locationQtyEx(kind, itemId, locId, 0);
    }
    public double locationQtyEx(String kind, long itemId, long locId, long excludeTransferId) {
        long def = defaultLocationId();
        // The default location holds whatever stock the other locations do not account for.
        if (locId == def) {
            double tot = "mat".equals(kind) ? materialRemainingKg(itemId) : productStock(itemId);
            double others = 0;
            for (Row l : query("SELECT id FROM locations WHERE id<>?", String.valueOf(locId)))
                others += locDirect(kind, itemId, l.id, excludeTransferId);
            // Example: total stock 100, with 30 at location 2 and 10 at location 3, leaves 60 at
            // the default.
            return tot - others;
        }
        // Any location other than the default gets only its own transfers and adjustments.
        return locDirect(kind, itemId, locId, excludeTransferId);
    }
    public String locationName(long id) {
        Row r = one("SELECT name FROM locations WHERE id=?", String.valueOf(id));
        // A missing location shows a one-character placeholder instead of null.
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
        // Account 0 means cash: rows with a NULL or 0 accountId. Any other id is matched exactly,
        // and the number is concatenated into the SQL.
        String w = (accountId == 0) ? "(accountId IS NULL OR accountId=0)" : "accountId="+accountId;
        double opening = 0;
        // The cash opening comes from Profile.cashOpening; a bank account's opening comes from its
        // own row, or 0 if the row is missing.
        if (accountId == 0) opening = com.ralnoza.app.Profile.cashOpening(appCtx());
        else { Row a = one("SELECT openingBalancePkr FROM bankAccounts WHERE id=?", String.valueOf(accountId)); opening = a!=null?a.d("openingBalancePkr"):0; }
        double in  = sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE " + w)
                   + sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE " + w);
        double out = sum("SELECT COALESCE(SUM(amountPkr),0) FROM supplierPayments WHERE " + w)
                   + sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE " + w);
        // Cash (be-khata) me mazdoor adaighi + deliveri + labour head ke siwa baki production-qarcha bhi shamil
        if (accountId == 0) {
            // These three outflows have no accountId filter and are charged to cash alone: all
            // labour payments, delivery costs on bills we delivered, and production costs.
            out += sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments");
            out += sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE deliveryByUs=1");
            // The LEFT JOIN keeps batch costs whose head is missing; only heads whose legacyKey is
            // 'labour' are excluded.
            try { out += sum("SELECT COALESCE(SUM(pbc.amountPkr),0) FROM productionBatchCosts pbc LEFT JOIN productionCostHeads pch ON pch.id=pbc.costHeadId WHERE COALESCE(pch.legacyKey,'')<>'labour'"); } catch (Exception ig) {}
        }
        // Example for cash: opening 1000, receipts 5000, other income 200, supplier payments 2000,
        // expenses 300, labour 1000, delivery 150 and production costs 250 give 1000 + 5200 - 3700
        // = 2500.
        return opening + in - out;
    }

    // ================= UNIT & LABOUR =================
    public double labourEarned(long labourId, String fromDate, String toDate) {
        // Only present days count, and both ends of the date range are included. For example, a
        // present day of 20 bags at 15 earns 300.
        return sum("SELECT COALESCE(SUM(bagsProduced*ratePerBag),0) FROM labourDays WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
                String.valueOf(labourId), fromDate, toDate);
    }

    public double labourPaid(long labourId, String fromDate, String toDate) {
        // Both ends are included, and the dates are compared as text in yyyy-MM-dd form.
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments WHERE labourId=? AND paymentDate>=? AND paymentDate<=?",
                String.valueOf(labourId), fromDate, toDate);
    }

    public double labourBalanceBefore(long labourId, String beforeDate) {
        // Strictly before the given date, so the result is the carried-forward balance for a range
        // starting on that date.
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
        // The latest bill is picked by highest bill id, not by billDate.
        Row r = one("SELECT bi.pricePkr FROM billItems bi JOIN bills b ON b.id=bi.billId " +
                "WHERE b.customerId=? AND bi.productId=? ORDER BY b.id DESC LIMIT 1",
                String.valueOf(customerId), String.valueOf(productId));
        // -1 means the customer has never bought this product, which callers can tell apart from a
        // price of 0.
        return r == null ? -1 : r.d("pricePkr");
    }

    /** Production-kharcha head ki default fi-buri rate (legacyKey se), 0 agar na mile. */
    public double costHeadRate(String legacyKey) {
        // With several heads sharing a legacyKey, the row SQLite returns first is used, since
        // there is no ORDER BY.
        Row r = one("SELECT perBagRate FROM productionCostHeads WHERE legacyKey=?", legacyKey);
        return r == null ? 0.0 : r.d("perBagRate");
    }

    // ================= BATCH / BOM REFERENCE =================
    /** Aakhri production-batch — null agar koi nahi. */
    public Row lastBatch(long productId) {
        // The latest batch is picked by highest id, not by batchDate.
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
        // A product with only extra costs and no material lines still counts as having a BOM.
        return sum("SELECT COUNT(*) FROM bomMaterials WHERE productId=?", String.valueOf(productId)) > 0
                || sum("SELECT COUNT(*) FROM bomCosts WHERE productId=?", String.valueOf(productId)) > 0;
    }
    /** BOM se raw-maal lagat (qty x rate). */
    public double bomMaterialsCost(long productId) {
        double t = 0;
        // Multiplies each line's qty by its rate, with no unit conversion; qty and rate must be in
        // the same unit.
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
        // Example: material lines of 10 x 5 and 4 x 2.5 make 60, plus 15 of extra costs gives 75.
        // costBasis uses this only when the batch average is not positive.
        return bomMaterialsCost(productId) + bomExtraCost(productId);
    }
}
