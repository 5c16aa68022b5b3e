package com.ralnoza.app;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema statements live in per-version arrays and presumably run in array order. Every CREATE
 * uses IF NOT EXISTS, so running it again does nothing. SQLite has no such guard for ALTER TABLE
 * ... ADD COLUMN and errors if the column already exists. Each ALTER must therefore run only once
 * per database, or its failure must be caught. A column added with a DEFAULT reads that default on
 * existing rows. A column added without one reads NULL.
 */
public class SkyDb extends SQLiteOpenHelper {
  // Idempotent Sales Tax Payable account (2200).
  public static final String V17_TAX_ACCOUNT = "INSERT INTO accounts(id, code, name, nameEn, type, systemKey, isSystem, isActive, sortOrder, createdAt) "
      + "SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), '2200', 'سیلز ٹیکس واجب الادا', 'Sales Tax Payable', 'liability', 'sales_tax_payable', 1, 1, 14, strftime('%Y-%m-%dT%H:%M:%fZ','now') "
      + "WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE systemKey='sales_tax_payable' OR nameEn='Sales Tax Payable')";
  // One formulation version number per product.
  public static final String V312_FORMULATION_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_formulationVersions_product_version ON formulationVersions(productId, versionNo)";
  /**
   * Every table created by the arrays here is also listed in ALL_TABLES. Nothing links the two, so
   * a table added or renamed in a CREATE statement has to be changed here by hand. Code walking
   * this list cannot assume an integer id column. appSettings and brainIdem are keyed by a TEXT
   * key, customUnits and brainDrafts by a TEXT id, and productUnits by productId.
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
   * DATA_GEN is a public, non-final static, so any class can change it. It starts at 1 in every
   * new process and is neither volatile nor synchronized here.
   */
  public static long DATA_GEN = 1L;
  /**
   * HOOKS_OFF is a public, non-final static that starts false in every new process. Any class can
   * flip it, and nothing here resets it.
   */
  public static boolean HOOKS_OFF = false;
  /**
   * The accounts table's id is an INTEGER PRIMARY KEY. V17_TAX_ACCOUNT still picks its own id as
   * MAX(id)+1. If the highest id is 13, the tax account gets 14; on an empty table COALESCE turns
   * the NULL max into 0, so it gets 1. Its NOT EXISTS guard matches on systemKey OR nameEn. Any
   * existing account already named 'Sales Tax Payable' therefore blocks the insert, even if that
   * account has a different systemKey. V312_FORMULATION_INDEX adds a unique index on
   * formulationVersions(productId, versionNo). SQLite refuses to create it if duplicate pairs
   * already exist. Rows with a NULL versionNo never collide, because SQLite treats NULLs as
   * distinct in a unique index. appSettings holds one row per key, so a plain INSERT of an
   * existing key fails.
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
   * imagePath has no default, so existing products and raw materials read NULL until an image is
   * saved.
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
   * trackBatch defaults to 0, so rows that existed before this change are not batch-tracked.
   * batchNo and expiryDate read NULL on older order items. Stock adjustments recorded before this
   * change have a NULL locationId. They are not tied to the location flagged isDefault, so readers
   * must handle NULL as a separate case.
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
   * These columns have no default, so existing raw materials, customers and suppliers read NULL
   * for category and groupName until set.
   */
  public static final String[] V16_ALTERS = {
      // Raw material category tag.
      "ALTER TABLE rawMaterials ADD COLUMN category TEXT",
      // Customer/supplier list groups.
      "ALTER TABLE customers ADD COLUMN groupName TEXT",
      "ALTER TABLE suppliers ADD COLUMN groupName TEXT",
  };
}
