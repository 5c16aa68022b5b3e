/*
 * Moves a record and the rows that hang off it into a recycleBin table so a delete can be undone,
 * and later puts them back, discards them or clears the bin. Each per-type capture method reads
 * the record, builds a display label and a list of table specs, then hands them to capture, which
 * copies every matching row into one JSON snapshot with a one-letter type tag on each value. A
 * capture must run while the record still exists, because it writes nothing when the record row is
 * missing. restore reads the snapshot back, checks the live table and the closed-year rule, then
 * re-inserts every row and removes the bin row in one transaction. purge and empty delete bin rows
 * without restoring anything, and each action writes an audit entry.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//==============================================================================
// RalnoZa — Trash / restore (soft-delete).
//
// Before a record is deleted, a SNAPSHOT of the record and its child graph is
// captured into the local recycleBin table (JSON of type-tagged values). It is
// reversible from the Trash menu: the snapshot is re-inserted with its ORIGINAL
// ids, then the recycleBin row is deleted. A stale snapshot (id collision) just
// leaves the item in Trash. Restore refuses a record dated in a closed year.
//==============================================================================
public class Trash {

    /**
     * Result codes of restore, which returns the same literal numbers -1, 0 and 1.
     */
    public static final int FAILED = -1, EXISTS = 0, RESTORED = 1;

    // ---- value codec: tag the runtime type so restore reproduces it ----------
    private static String encodeVal(Object v) {
        // null is stored as "z", with no body after the tag.
        if (v == null) return "z";
        // Integer and Long share the "i" tag, so restore gives back a Long either way; for
        // example, Integer 42 becomes "i42".
        if (v instanceof Long || v instanceof Integer) return "i" + String.valueOf(v);
        // Any other Number is widened to double first; for example, Float 1.5f becomes "d1.5".
        if (v instanceof Number) return "d" + String.valueOf(((Number) v).doubleValue());
        // Everything else is written as text behind "s"; for example, "abc" becomes "sabc".
        return "s" + String.valueOf(v);
    }

    private static void decodeInto(ContentValues cv, String col, String enc) {
        // An empty or missing encoding is treated the same as the "z" tag and writes SQL NULL for
        // the column.
        if (enc == null || enc.length() == 0 || enc.charAt(0) == 'z') { cv.putNull(col); return; }
        // The first character is the type tag and the rest is the value; "i42" splits into tag 'i'
        // and body "42".
        String body = enc.substring(1); char t = enc.charAt(0);
        // If the body does not parse as the tagged type, control falls through and the body is
        // stored as text. An unknown tag is handled the same way, so "x5" becomes the string "5".
        if (t == 'i') { try { cv.put(col, Long.parseLong(body)); return; } catch (Exception ignore) { } }
        if (t == 'd') { try { cv.put(col, Double.parseDouble(body)); return; } catch (Exception ignore) { } }
        cv.put(col, body);
    }

    // ---- snapshot capture ----------------------------------------------------
    private static void captureRows(SkyDb db, JSONArray tables, String table,
                                    String where, String... args) throws Exception {
        // Rows are read in ascending id order, and restore re-inserts them in that same order.
        List<SkyDb.Row> rows = db.query("SELECT * FROM " + table + " WHERE " + where + " ORDER BY id", args);
        JSONArray rowsArr = new JSONArray();
        for (SkyDb.Row r : rows) {
            JSONObject ro = new JSONObject();
            java.util.Map<String,Object> vals = r.v;
            // Every column of the row is kept under its column name, and each value is encoded
            // with its type tag so restore can rebuild the original SQLite type.
            for (Map.Entry<String,Object> e2 : vals.entrySet()) ro.put(e2.getKey(), encodeVal(e2.getValue()));
            rowsArr.put(ro);
        }
        // One entry is appended for each spec, in spec order, even when the query matched no rows.
        JSONObject t = new JSONObject();
        t.put("table", table); t.put("rows", rowsArr);
        tables.put(t);
    }

    /** Capture a record + its child graph into recycleBin. Returns the recycleBin row id, or -1.
     *  specs: {table} (record by id) or {table, whereClause, arg}. */
    private static long capture(SkyDb db, String entityType, long entityId, String recordTable,
                                String label, String[][] specs) {
        try {
            // Returns -1 without writing anything when the record row is already gone. This is why
            // the per-type capturers must be called before the delete.
            if (db.one("SELECT id FROM " + recordTable + " WHERE id=?", String.valueOf(entityId)) == null) return -1L;
            JSONArray tables = new JSONArray();
            // The first spec must name the record table, because restore treats the first snapshot
            // table as the record for its existence and closed-year checks.
            for (String[] s : specs) {
                // A spec with one element selects that table's row by id=entityId. A three-element
                // spec supplies its own WHERE clause and its single argument.
                if (s.length <= 2) captureRows(db, tables, s[0], "id=?", String.valueOf(entityId));
                else captureRows(db, tables, s[0], s[1], s[2]);
            }
            // The snapshot repeats entityType and entityId, so restore can find the record without
            // reading the other recycleBin columns.
            JSONObject snap = new JSONObject();
            snap.put("entityType", entityType); snap.put("entityId", entityId); snap.put("tables", tables);
            ContentValues cv = new ContentValues();
            cv.put("entityType", entityType); cv.put("entityId", entityId);
            cv.put("label", label == null ? "" : label);
            cv.put("snapshotJson", snap.toString());
            cv.put("deletedAt", SkyDb.nowIso());
            cv.put("deletedBy", "");
            // SQLiteDatabase.insert returns -1 on failure, so an audit entry is written only when
            // a bin row was actually created.
            long id = db.getWritableDatabase().insert("recycleBin", null, cv);
            if (id > 0) SkyDb.audit(db.getWritableDatabase(), "recycleBin", "trash-delete", entityId, label == null ? "" : label, "");
            return id;
        } catch (Exception e) { return -1L; }
    }

    /**
     * Amounts shown in Trash labels are formatted through Ui.money.
     */
    private static String amt(double d) { return Ui.money(d); }

    // ---- per-type capturers (call before the delete) --------------------------
    public static long captureBill(SkyDb db, long billId) {
        // The bill row is loaded here only to build the label. capture checks again whether the
        // bill exists before snapshotting.
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        if (b == null) return -1L;
        // The customer name is optional. If no customer row is found, the " — name" part is left
        // out of the label.
        SkyDb.Row c = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
        // For bill 12 the label reads as the bill type text, " #12", " — " and the customer name,
        // then " — " and the formatted totalPkr.
        String label = Str.t("trash.type.bill") + " #" + billId + (c != null ? " — " + c.s("name") : "") + " — " + amt(b.d("totalPkr"));
        // Parent rows come first, then items, charges, payments and document fields, so restore
        // inserts the bill before the rows that point at it.
        return capture(db, "bill", billId, "bills", label, new String[][] {
            {"bills"}, {"billItems", "billId=?", String.valueOf(billId)}, {"billCharges", "billId=?", String.valueOf(billId)},
            {"payments", "billId=?", String.valueOf(billId)}, {"docFields", "docKind='bill' AND docId=?", String.valueOf(billId)} });
    }

    public static long captureStockAdjustment(SkyDb db, long rowId) {
        SkyDb.Row a = db.one("SELECT * FROM stockAdjustments WHERE id=?", String.valueOf(rowId));
        if (a == null) return -1L;
        // The sign is written out separately: "+" for zero or more, and the Unicode minus sign
        // otherwise. The number after it is the absolute value, so -3 is shown as the minus sign
        // followed by Ui.num(3).
        String label = Str.t("trash.type.adjustment") + " #" + rowId + " — " + Ui.fmtDate(a.s("adjDate")) + " — "
            + ((a.d("qtyChange") >= 0 ? "+" : "\u2212") + Ui.num(Math.abs(a.d("qtyChange"))));
        return capture(db, "stockAdjustment", rowId, "stockAdjustments", label,
            new String[][] { {"stockAdjustments"} });
    }

    public static long capturePurchase(SkyDb db, long orderId) {
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(orderId));
        if (o == null) return -1L;
        SkyDb.Row s = db.one("SELECT name FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
        String label = Str.t("trash.type.purchase") + " #" + orderId + (s != null ? " — " + s.s("name") : "") + " — " + amt(o.d("totalPkr"));
        // The purchase snapshot also takes the raw material receipts whose supplierOrderId is this
        // order.
        return capture(db, "supplierOrder", orderId, "supplierOrders", label, new String[][] {
            {"supplierOrders"}, {"supplierOrderItems", "orderId=?", String.valueOf(orderId)},
            {"supplierPayments", "orderId=?", String.valueOf(orderId)},
            {"rawMaterialReceipts", "supplierOrderId=?", String.valueOf(orderId)},
            {"docFields", "docKind='purchase' AND docId=?", String.valueOf(orderId)} });
    }

    /**
     * An estimate's snapshot covers its items and its docFields rows of kind 'estimate'.
     */
    public static long captureEstimate(SkyDb db, long estId) {
        SkyDb.Row e = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(estId));
        if (e == null) return -1L;
        String label = Str.t("trash.type.estimate") + " #" + estId + " — " + amt(e.d("totalPkr"));
        return capture(db, "estimate", estId, "estimates", label, new String[][] {
            {"estimates"}, {"estimateItems", "estimateId=?", String.valueOf(estId)},
            {"docFields", "docKind='estimate' AND docId=?", String.valueOf(estId)} });
    }

    /**
     * An order's snapshot holds only the order row and its orderItems.
     */
    public static long captureOrder(SkyDb db, long orderId) {
        SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId));
        if (o == null) return -1L;
        String label = Str.t("trash.type.order") + " #" + orderId + " — " + amt(o.d("totalPkr"));
        return capture(db, "order", orderId, "orders", label, new String[][] {
            {"orders"}, {"orderItems", "orderId=?", String.valueOf(orderId)} });
    }

    public static long captureChallan(SkyDb db, long chId) {
        SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(chId));
        if (c == null) return -1L;
        SkyDb.Row cu = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(c.l("customerId")));
        String label = Str.t("trash.type.challan") + " #" + chId + (cu != null ? " — " + cu.s("name") : "") + " — " + amt(c.d("totalPkr"));
        // challanReturns is listed before challanReturnItems, so parent returns are re-inserted
        // before their items. The items are found through a subquery on the returns of this
        // challan.
        return capture(db, "challan", chId, "deliveryChallans", label, new String[][] {
            {"deliveryChallans"}, {"deliveryChallanItems", "challanId=?", String.valueOf(chId)},
            {"challanReturns", "challanId=?", String.valueOf(chId)},
            {"challanReturnItems", "returnId IN (SELECT id FROM challanReturns WHERE challanId=?)", String.valueOf(chId)} });
    }

    public static long captureGrn(SkyDb db, long grnId) {
        SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
        if (g == null) return -1L;
        SkyDb.Row s = db.one("SELECT name FROM suppliers WHERE id=?", String.valueOf(g.l("supplierId")));
        String label = Str.t("trash.type.grn") + " #" + grnId + (s != null ? " — " + s.s("name") : "") + " — " + amt(g.d("totalPkr"));
        // Like the challan, rejection items are reached through the GRN's rejections. Receipts
        // linked by grnId are also included.
        return capture(db, "grn", grnId, "grns", label, new String[][] {
            {"grns"}, {"grnItems", "grnId=?", String.valueOf(grnId)},
            {"grnRejections", "grnId=?", String.valueOf(grnId)},
            {"grnRejectionItems", "rejectionId IN (SELECT id FROM grnRejections WHERE grnId=?)", String.valueOf(grnId)},
            {"rawMaterialReceipts", "grnId=?", String.valueOf(grnId)} });
    }

    /**
     * The same return snapshot serves both sale and purchase returns. The cascades choose which
     * ones by the returns.kind column.
     */
    public static long captureReturn(SkyDb db, long retId) {
        SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(retId));
        if (r == null) return -1L;
        String label = Str.t("trash.type.return") + " #" + retId + " — " + amt(r.d("totalPkr"));
        return capture(db, "return", retId, "returns", label, new String[][] {
            {"returns"}, {"returnItems", "returnId=?", String.valueOf(retId)},
            {"docFields", "docKind='return' AND docId=?", String.valueOf(retId)} });
    }

    public static long captureSaleReturn(SkyDb db, long srId) {
        SkyDb.Row r = db.one("SELECT * FROM saleReturns WHERE id=?", String.valueOf(srId));
        if (r == null) return -1L;
        String label = Str.t("trash.type.sale_return") + " #" + srId + " — " + amt(r.d("totalPkr"));
        // Stock adjustments are matched by exact note text. For srId 7 the note must equal
        // "saleReturn#7".
        return capture(db, "saleReturn", srId, "saleReturns", label, new String[][] {
            {"saleReturns"}, {"stockAdjustments", "note=?", "saleReturn#" + srId} });
    }

    /**
     * A payment captured alone holds only its own row.
     */
    public static long capturePayment(SkyDb db, long payId) {
        SkyDb.Row p = db.one("SELECT * FROM payments WHERE id=?", String.valueOf(payId));
        if (p == null) return -1L;
        String label = Str.t("trash.type.payment") + " #" + payId + " — " + amt(p.d("amountPkr"));
        return capture(db, "payment", payId, "payments", label, new String[][] { {"payments"} });
    }

    /**
     * A supplier payment captured alone holds only its own row.
     */
    public static long captureSupplierPayment(SkyDb db, long payId) {
        SkyDb.Row p = db.one("SELECT * FROM supplierPayments WHERE id=?", String.valueOf(payId));
        if (p == null) return -1L;
        String label = Str.t("trash.type.supplier_payment") + " #" + payId + " — " + amt(p.d("amountPkr"));
        return capture(db, "supplierPayment", payId, "supplierPayments", label, new String[][] { {"supplierPayments"} });
    }

    /**
     * An expense label shows the expense name and amountPkr.
     */
    public static long captureExpense(SkyDb db, long expId) {
        SkyDb.Row e = db.one("SELECT * FROM expenses WHERE id=?", String.valueOf(expId));
        if (e == null) return -1L;
        String label = Str.t("trash.type.expense") + " #" + expId + " — " + e.s("name") + " — " + amt(e.d("amountPkr"));
        return capture(db, "expense", expId, "expenses", label, new String[][] { {"expenses"} });
    }

    /**
     * Other income uses categoryName in its label and snapshots only its own row.
     */
    public static long captureOtherIncome(SkyDb db, long incId) {
        SkyDb.Row i = db.one("SELECT * FROM otherIncome WHERE id=?", String.valueOf(incId));
        if (i == null) return -1L;
        String label = Str.t("trash.type.other_income") + " #" + incId + " — " + i.s("categoryName") + " — " + amt(i.d("amountPkr"));
        return capture(db, "otherIncome", incId, "otherIncome", label, new String[][] { {"otherIncome"} });
    }

    public static long captureProduct(SkyDb db, long pid) {
        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
        if (p == null) return -1L;
        String label = Str.t("trash.type.product") + " #" + pid + " — " + p.s("nameUr") + " — " + amt(p.d("pricePkr"));
        // The spec list is built at run time because the number of price lists and formulation
        // versions varies.
        java.util.ArrayList<String[]> sp = new java.util.ArrayList<String[]>();
        sp.add(new String[]{"products"});
        sp.add(new String[]{"productUnits", "productId=?", String.valueOf(pid)});
        sp.add(new String[]{"partyItemPrices", "partyKind='customer' AND productId=?", String.valueOf(pid)});
        // One priceListItems spec is added for each sale price list, with the list id written into
        // the clause. A product in no list still produces empty entries.
        for (SkyDb.Row l : db.query("SELECT id FROM priceLists WHERE kind='sale'"))
            sp.add(new String[]{"priceListItems", "listId=" + l.id + " AND productId=?", String.valueOf(pid)});
        // formulation
        sp.add(new String[]{"bomMaterials", "productId=?", String.valueOf(pid)});
        sp.add(new String[]{"bomCosts", "productId=?", String.valueOf(pid)});
        sp.add(new String[]{"formulationVersions", "productId=?", String.valueOf(pid)});
        // One formulationVersionLines spec is added for each formulation version the product has
        // at capture time. This query runs before capture, so it sees the versions that are still
        // present.
        for (SkyDb.Row fv : db.query("SELECT id FROM formulationVersions WHERE productId=?", String.valueOf(pid)))
            sp.add(new String[]{"formulationVersionLines", "versionId=" + fv.id + " AND versionId=?", String.valueOf(fv.id)});
        // Item-scope custom field values with an empty refKind are captured by product id.
        sp.add(new String[]{"fieldValues", "scope='item' AND refKind='' AND refId=?", String.valueOf(pid)});
        return capture(db, "product", pid, "products", label, sp.toArray(new String[sp.size()][]));
    }

    /**
     * A material snapshot covers its usages, supplier-side partyItemPrices and purchase price list
     * items. In those price tables the productId column holds the material id.
     */
    public static long captureMaterial(SkyDb db, long rmId) {
        SkyDb.Row r = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(rmId));
        if (r == null) return -1L;
        String label = Str.t("trash.type.material") + " #" + rmId + " — " + r.s("name") + " — " + amt(r.d("packPricePkr"));
        java.util.ArrayList<String[]> sp = new java.util.ArrayList<String[]>();
        sp.add(new String[]{"rawMaterials"});
        sp.add(new String[]{"rawMaterialUsages", "materialId=?", String.valueOf(rmId)});
        sp.add(new String[]{"partyItemPrices", "partyKind='supplier' AND productId=?", String.valueOf(rmId)});
        for (SkyDb.Row l : db.query("SELECT id FROM priceLists WHERE kind='purchase'"))
            sp.add(new String[]{"priceListItems", "listId=" + l.id + " AND productId=?", String.valueOf(rmId)});
        return capture(db, "material", rmId, "rawMaterials", label, sp.toArray(new String[sp.size()][]));
    }

    /** Cascading customer snapshot (customer + bills + their payments + returns). */
    public static void captureCustomerCascade(SkyDb db, long custId) {
        // Each bill gets its own recycleBin row, so deleting a customer produces several Trash
        // entries that are restored one by one. The return values of these captures are ignored.
        java.util.List<SkyDb.Row> bills = db.query("SELECT id FROM bills WHERE customerId=?", String.valueOf(custId));
        // Holds the ids of bills already snapshotted. Payments attached to those bills travel
        // inside the bill snapshot and are not captured a second time.
        java.util.HashSet<Long> captured = new java.util.HashSet<Long>();
        for (SkyDb.Row b : bills) { captured.add(b.id); captureBill(db, b.id); }
        // For example, with bills 5 and 6 captured, a payment whose billId is 5 is skipped, while
        // a payment whose billId is not 5 or 6 gets its own entry.
        for (SkyDb.Row p : db.query("SELECT id, billId FROM payments WHERE customerId=?", String.valueOf(custId)))
            if (!captured.contains(p.l("billId"))) capturePayment(db, p.id);
        for (SkyDb.Row r : db.query("SELECT id FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(custId)))
            captureReturn(db, r.id);
        for (SkyDb.Row sr : db.query("SELECT id FROM saleReturns WHERE customerId=?", String.valueOf(custId)))
            captureSaleReturn(db, sr.id);
        // The customer itself is captured last, together with its partyOpenings rows. It is
        // skipped when the customer row no longer exists.
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(custId));
        if (c != null) {
            String label = Str.t("trash.type.customer") + " #" + custId + " — " + c.s("name");
            capture(db, "customer", custId, "customers", label, new String[][] {
                {"customers"}, {"partyOpenings", "partyType='customer' AND partyId=?", String.valueOf(custId)} });
        }
    }

    /** Cascading supplier snapshot (supplier + purchases + their payments + returns). */
    public static void captureSupplierCascade(SkyDb db, long supId) {
        // Mirrors the customer cascade: each purchase gets its own bin row, and the set holds the
        // order ids already snapshotted.
        java.util.List<SkyDb.Row> orders = db.query("SELECT id FROM supplierOrders WHERE supplierId=?", String.valueOf(supId));
        java.util.HashSet<Long> captured = new java.util.HashSet<Long>();
        for (SkyDb.Row o : orders) { captured.add(o.id); capturePurchase(db, o.id); }
        // Supplier payments tied to a captured order are left to that order's snapshot.
        for (SkyDb.Row p : db.query("SELECT id, orderId FROM supplierPayments WHERE supplierId=?", String.valueOf(supId)))
            if (!captured.contains(p.l("orderId"))) captureSupplierPayment(db, p.id);
        // Only returns of kind 'purchase' for this supplier are captured. There is no sale-return
        // step here.
        for (SkyDb.Row r : db.query("SELECT id FROM returns WHERE kind='purchase' AND partyId=?", String.valueOf(supId)))
            captureReturn(db, r.id);
        // The supplier is captured last, together with its supplier-type partyOpenings rows.
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supId));
        if (s != null) {
            String label = Str.t("trash.type.supplier") + " #" + supId + " — " + s.s("name");
            capture(db, "supplier", supId, "suppliers", label, new String[][] {
                {"suppliers"}, {"partyOpenings", "partyType='supplier' AND partyId=?", String.valueOf(supId)} });
        }
    }

    // ---- list / restore / purge / empty --------------------------------------

    public static List<SkyDb.Row> list(SkyDb db) {
        // Newest bin rows first, in descending id order.
        return db.query("SELECT * FROM recycleBin ORDER BY id DESC");
    }

    /** Reverses the delete: re-inserts the snapshot rows with their ORIGINAL ids,
     *  then removes the recycleBin row. Returns FAILED (-1), EXISTS (0) when the
     *  record's id is already live again (a stale snapshot), or RESTORED (1). */
    public static int restore(SkyDb db, long rbId) {
        SkyDb.Row rec = db.one("SELECT * FROM recycleBin WHERE id=?", String.valueOf(rbId));
        // An unknown bin id gives FAILED.
        if (rec == null) return -1;
        SQLiteDatabase w = db.getWritableDatabase();
        try {
            // A snapshot that cannot be parsed throws into the outer catch, which returns FAILED
            // and leaves the bin row in place.
            JSONObject snap = new JSONObject(rec.s("snapshotJson"));
            JSONArray tables = snap.getJSONArray("tables");
            if (tables.length() == 0) return -1;
            // The first snapshot table is taken as the record's table, following capture's spec
            // order.
            String recordTable = tables.getJSONObject(0).getString("table");
            long entityId = snap.getLong("entityId");
            // If the record id is live again, restore returns EXISTS and keeps the bin row
            // untouched.
            if (db.one("SELECT id FROM " + recordTable + " WHERE id=?", String.valueOf(entityId)) != null) return 0; // EXISTS
            // Refuse to restore a record whose date falls in a closed year.
            String dc = SkyDb.dateColumnOf(recordTable);
            if (dc != null) {
                JSONArray first = tables.getJSONObject(0).getJSONArray("rows");
                for (int i = 0; i < first.length(); i++) {
                    JSONObject ro = first.getJSONObject(i);
                    String dv = ro.optString(dc, "");
                    // Only text-tagged date values are checked, and the "s" tag is removed before
                    // the year test. Any record row dated in a closed year makes restore return
                    // FAILED before anything is written.
                    if (dv.length() > 1 && dv.charAt(0) == 's'
                            && Journal.inClosedYear(db, dv.substring(1))) return -1;
                }
            }
            // All inserts and the bin-row delete share one transaction. If any step throws,
            // endTransaction runs without the success mark and everything is rolled back.
            w.beginTransaction();
            try {
                for (int t = 0; t < tables.length(); t++) {
                    JSONObject tObj = tables.getJSONObject(t);
                    String tname = tObj.getString("table");
                    JSONArray rows = tObj.getJSONArray("rows");
                    for (int r = 0; r < rows.length(); r++) {
                        JSONObject ro = rows.getJSONObject(r);
                        ContentValues cv = new ContentValues();
                        Iterator<?> keys = ro.keys();
                        // Each stored column is decoded back to its tagged type, and the original
                        // id column is inserted as well.
                        while (keys.hasNext()) { String k = String.valueOf(keys.next()); decodeInto(cv, k, ro.getString(k)); }
                        // insertOrThrow is used so that a failure such as an id collision in a
                        // child table throws and triggers the rollback. The outer catch then
                        // returns FAILED.
                        w.insertOrThrow(tname, null, cv);
                    }
                }
                // The bin row is removed inside the same transaction, so it disappears only when
                // every row was re-inserted.
                w.delete("recycleBin", "id=?", new String[] { String.valueOf(rbId) });
                w.setTransactionSuccessful();
            } finally { w.endTransaction(); }
            // SkyDb.DATA_GEN is incremented, and the audit entry is written, only after the
            // transaction has committed.
            SkyDb.DATA_GEN++;
            SkyDb.audit(w, "recycleBin", "trash-restore", entityId, rec.s("label"), "");
            return 1; // RESTORED
        } catch (Exception e) { return -1; }
    }

    public static void purge(SkyDb db, long rbId) {
        // The bin row is read first so its entityId and label can go into the audit entry. An
        // unknown id does nothing.
        SkyDb.Row rec = db.one("SELECT * FROM recycleBin WHERE id=?", String.valueOf(rbId));
        if (rec == null) return;
        db.getWritableDatabase().delete("recycleBin", "id=?", new String[] { String.valueOf(rbId) });
        SkyDb.audit(db.getWritableDatabase(), "recycleBin", "trash-purge", rec.l("entityId"), rec.s("label"), "");
    }

    public static void empty(SkyDb db) {
        // The rows are counted before the delete so the audit label can show how many were
        // removed; four rows give the Trash title followed by " — 4". The audit entity id is 0
        // because no single record is involved.
        long n = (long) db.sum("SELECT COUNT(*) FROM recycleBin");
        db.getWritableDatabase().delete("recycleBin", null, null);
        SkyDb.audit(db.getWritableDatabase(), "recycleBin", "trash-empty", 0L, Str.t("trash.title") + " — " + n, "");
    }

    /**
     * Maps each entityType string written by the capture methods to its label text. Note that
     * "supplierOrder" uses the purchase key and "stockAdjustment" uses the adjustment key. Any
     * other value is returned unchanged.
     */
    public static String typeLabel(String t) {
        if ("bill".equals(t)) return Str.t("trash.type.bill");
        if ("supplierOrder".equals(t)) return Str.t("trash.type.purchase");
        if ("estimate".equals(t)) return Str.t("trash.type.estimate");
        if ("order".equals(t)) return Str.t("trash.type.order");
        if ("challan".equals(t)) return Str.t("trash.type.challan");
        if ("grn".equals(t)) return Str.t("trash.type.grn");
        if ("return".equals(t)) return Str.t("trash.type.return");
        if ("saleReturn".equals(t)) return Str.t("trash.type.sale_return");
        if ("payment".equals(t)) return Str.t("trash.type.payment");
        if ("supplierPayment".equals(t)) return Str.t("trash.type.supplier_payment");
        if ("expense".equals(t)) return Str.t("trash.type.expense");
        if ("otherIncome".equals(t)) return Str.t("trash.type.other_income");
        if ("customer".equals(t)) return Str.t("trash.type.customer");
        if ("supplier".equals(t)) return Str.t("trash.type.supplier");
        if ("product".equals(t)) return Str.t("trash.type.product");
        if ("material".equals(t)) return Str.t("trash.type.material");
        if ("stockAdjustment".equals(t)) return Str.t("trash.type.adjustment");
        return t;
    }
}
