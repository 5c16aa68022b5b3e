package com.ralnoza.app;

import android.database.sqlite.SQLiteOpenHelper;

// Static SQL statement arrays that create tables and alter existing ones, grouped by database version.
public class SkyDb extends SQLiteOpenHelper {

  /**
   * Every table here except hs_settings has the same six columns. id is a text key the caller must
   * supply, because no value is generated for it. The three timestamps are kept as TEXT, and the
   * row payload is in data. hs_settings is keyed by key and keeps value in place of data. IF NOT
   * EXISTS lets the array run again on a database that already has these tables, but it never
   * changes the columns of an existing table.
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
   * These tables use the same six-column shape as V338_CREATES. A later change to that shape needs
   * ALTER statements, because these CREATEs are skipped for tables that already exist.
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
   * These tables use the same six-column text-id shape, with the sc_ prefix in place of hs_.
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
   * Making productId the INTEGER PRIMARY KEY allows at most one seed row per product. valuePaisa
   * is an INTEGER column, while the Pkr amounts in other tables are REAL.
   */
  public static final String[] V359_CREATES = {"CREATE TABLE IF NOT EXISTS costPoolSeed(productId INTEGER PRIMARY KEY, qty REAL, valuePaisa INTEGER, createdAt TEXT)"};

  /**
   * INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without an id gets the next number.
   */
  public static final String[] V3660_CREATES = {
      "CREATE TABLE IF NOT EXISTS unitLib(id INTEGER PRIMARY KEY, name TEXT, code TEXT, createdAt TEXT)",
  };

  /**
   * SQLite rejects ADD COLUMN when the column already exists or the table is absent. Unlike the
   * CREATE arrays, running these statements a second time on the same database throws. The new
   * columns read NULL on existing rows, except fbrRatePct, which reads 0.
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
   * Existing rows take these DEFAULT values. Every stored product becomes 'finished' and every raw
   * material 'raw'. Every formulation version gets engine 'legacy' with baseOutputQty 1, and every
   * version line gets refKind 'mat' with refId 0. outputUnit has no default and stays NULL.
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
   * These tables link by plain integer columns (versionId, productionId, jobWorkId, receiptId,
   * jobMaterialId) and declare no foreign keys. SQLite therefore neither blocks rows whose parent
   * is gone nor cascades deletes to them. The totals and unit costs are REAL with DEFAULT 0, so
   * omitting them on insert stores 0 rather than NULL.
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
   * These columns are added to mfg2Productions and mfg2JobWorks, which V382_CREATES makes, so that
   * array has to run before this one. Rows already in those tables read history as 0.
   */
  public static final String[] V383_ALTERS = {
      "ALTER TABLE mfg2Productions ADD COLUMN history INTEGER DEFAULT 0",
      "ALTER TABLE mfg2JobWorks ADD COLUMN history INTEGER DEFAULT 0",
  };

  public static final String[] V383_CREATES = {
      "CREATE TABLE IF NOT EXISTS mfg2MigrationLog(id INTEGER PRIMARY KEY, batchId TEXT, startedAt TEXT, finishedAt TEXT, status TEXT, bomCount INTEGER DEFAULT 0, recipeCount INTEGER DEFAULT 0, productionCount INTEGER DEFAULT 0, jobWorkCount INTEGER DEFAULT 0, exceptionCount INTEGER DEFAULT 0, note TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2MigrationMap(id INTEGER PRIMARY KEY, kind TEXT, legacyTable TEXT, legacyId INTEGER, newId INTEGER, batchId TEXT, sourceHash TEXT, migratedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS mfg2MigrationExceptions(id INTEGER PRIMARY KEY, batchId TEXT, kind TEXT, legacyTable TEXT, legacyId INTEGER, label TEXT, reason TEXT, createdAt TEXT)",
  };

  /**
   * deliveryChallanItems and challanReturnItems come from V350_CREATES, so these statements only
   * succeed after that array has run. There is no DEFAULT, so costPaisa reads NULL on every row
   * written before this change; readers must tell NULL apart from a cost of zero.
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
   * periodLocks uses the same six-column text-id layout as the hs_ tables despite its camelCase
   * name.
   */
  public static final String[] V345_CREATES = {"CREATE TABLE IF NOT EXISTS periodLocks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)"};
  public static final String[] V349_CREATES = {"CREATE TABLE IF NOT EXISTS paymentAllocations(id INTEGER PRIMARY KEY, paymentKind TEXT, paymentId INTEGER, docArr TEXT, docId INTEGER, amountPkr REAL, refType TEXT, createdBy TEXT, createdAt TEXT)"};
  /**
   * An insert that omits status gets 'draft', and one that omits orderId gets 0. invoicedQty
   * starts at 0 for each challan item.
   */
  public static final String[] V350_CREATES = {
      "CREATE TABLE IF NOT EXISTS deliveryChallans(id INTEGER PRIMARY KEY, customerId INTEGER, challanDate TEXT, orderId INTEGER DEFAULT 0, status TEXT DEFAULT 'draft', note TEXT, totalPkr REAL DEFAULT 0, createdBy TEXT, createdAt TEXT, updatedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS deliveryChallanItems(id INTEGER PRIMARY KEY, challanId INTEGER, productId INTEGER, productName TEXT, qty REAL, unitId TEXT, unitFactor REAL DEFAULT 0, baseQty REAL, pricePkr REAL, lineTotal REAL, invoicedQty REAL DEFAULT 0, lotId TEXT)",
      "CREATE TABLE IF NOT EXISTS challanReturns(id INTEGER PRIMARY KEY, challanId INTEGER, returnDate TEXT, note TEXT, createdBy TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS challanReturnItems(id INTEGER PRIMARY KEY, returnId INTEGER, challanItemId INTEGER, productId INTEGER, qty REAL)",
  };
  /**
   * Bill lines written before this change read challanItemId 0 and challanQty 0, not NULL, so a
   * lookup on challanItemId sees 0 on old lines.
   */
  public static final String[] V350_ALTERS = {
      "ALTER TABLE billItems ADD COLUMN challanItemId INTEGER DEFAULT 0",
      "ALTER TABLE billItems ADD COLUMN challanQty REAL DEFAULT 0",
  };

  /**
   * An insert that omits status gets 'draft', and one that omits poId gets 0. The grnItems
   * quantities all start at 0 unless given.
   */
  public static final String[] V351_CREATES = {
      "CREATE TABLE IF NOT EXISTS grns(id INTEGER PRIMARY KEY, supplierId INTEGER, grnDate TEXT, poId INTEGER DEFAULT 0, status TEXT DEFAULT 'draft', note TEXT, totalPkr REAL DEFAULT 0, createdBy TEXT, createdAt TEXT, updatedAt TEXT)",
      "CREATE TABLE IF NOT EXISTS grnItems(id INTEGER PRIMARY KEY, grnId INTEGER, poItemId INTEGER DEFAULT 0, materialId INTEGER, itemName TEXT, orderedQty REAL DEFAULT 0, receivedQty REAL DEFAULT 0, rejectedQty REAL DEFAULT 0, damagedQty REAL DEFAULT 0, qtyUnit TEXT, weightKg REAL DEFAULT 0, pricePkr REAL DEFAULT 0, lineTotal REAL DEFAULT 0, billedQty REAL DEFAULT 0, batchNo TEXT, expiryDate TEXT)",
      "CREATE TABLE IF NOT EXISTS grnRejections(id INTEGER PRIMARY KEY, grnId INTEGER, rejDate TEXT, reason TEXT, createdBy TEXT, createdAt TEXT)",
      "CREATE TABLE IF NOT EXISTS grnRejectionItems(id INTEGER PRIMARY KEY, rejectionId INTEGER, grnItemId INTEGER, materialId INTEGER, qty REAL, pool TEXT)",
  };
  /**
   * Existing order items and receipts read 0 in these grn link columns rather than NULL.
   */
  public static final String[] V351_ALTERS = {
      "ALTER TABLE supplierOrderItems ADD COLUMN grnItemId INTEGER DEFAULT 0",
      "ALTER TABLE supplierOrderItems ADD COLUMN grnQty REAL DEFAULT 0",
      "ALTER TABLE rawMaterialReceipts ADD COLUMN grnId INTEGER DEFAULT 0",
      "ALTER TABLE rawMaterialReceipts ADD COLUMN grnItemId INTEGER DEFAULT 0",
  };

}
