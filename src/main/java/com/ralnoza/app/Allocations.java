/*
 * Splits one receipt ("in") or supplier payment ("out") across the party's open documents and
 * stores the split as rows in paymentAllocations, keyed by payment kind and id. openDocs works out
 * each open document's remaining due, leaving out the payment being edited. auto and the Section
 * editor propose or collect per-document amounts under "arr:id" keys. buildRows checks those
 * amounts and adds one remainder row, and write replaces the stored rows. When a document is
 * deleted, onDocDeleted moves the amounts that were on it back onto each payment's docId 0 row.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bill-wise settlement helpers shared by receipts and payments: build one
    AUTO plan (oldest due first, the rest to one on-account/advance row),
    read saved rows, write them, and keep on-account rows coherent. */
public final class Allocations {

    /**
     * Values stored in paymentKind; deleteForParty ties "in" to the payments table by customerId
     * and any other kind to supplierPayments by supplierId.
     */
    public static final String KIND_IN = "in", KIND_OUT = "out";
    /**
     * Values stored in docArr, naming the table a document comes from.
     */
    public static final String ARR_BILLS = "bills", ARR_ORDERS = "supplierOrders", ARR_RETURNS = "returns";

    /**
     * refType values: REF_CNOTE for rows on returns, REF_AGAINST for rows on bills or orders,
     * REF_ADVANCE for the remainder when no document is open, and REF_ONACCOUNT for the remainder
     * otherwise.
     */
    public static final String REF_AGAINST = "against-bill",
            REF_ADVANCE = "advance", REF_ONACCOUNT = "on-account", REF_CNOTE = "credit-note-offset";

    /**
     * Amounts at or below EPS count as zero throughout; it sits under one cent, so it absorbs the
     * leftovers of r2 rounding.
     */
    static final double EPS = 0.004; // rounding tolerance, PKR

    private Allocations() {}

    public static class Doc {
        public String arr;   // ARR_BILLS | ARR_ORDERS | ARR_RETURNS (credit/debit notes)
        public long id;
        public String date;
        public double due;   // outstanding allocatable PKR (>0)
        /**
         * The key joins documents, plans, user maps and input boxes, e.g. "bills:12".
         */
        public String key() { return arr + ":" + id; }
    }

    public static class Alloc {
        public String arr;   // "" = advance / on-account (no docId)
        public long docId;   // 0 = advance / on-account
        public double amount;
        public String refType;
        public Alloc(String arr, long docId, double amount, String refType) {
            this.arr = arr; this.docId = docId; this.amount = amount; this.refType = refType;
        }
    }

    public static class Built {
        public List<Alloc> rows;
        public String error; // null = ok; else "over" = an allocation is negative or exceeds its due/total
    }

    /**
     * Rounds to two decimals with Math.round; e.g. 12.344 → 1234.4 → 1234 → 12.34.
     */
    static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    // ---- Amount source ----------------------------------------------------
    /** Settlement total for receipts/payments: the amount plus the positive
        advance part. Always POSITIVE. */
    public static double settleTotal(double foreignRaw, double advance) {
        // The advance counts only when positive, and the abs makes the result non-negative: (1000,
        // 250) gives 1250, (1000, -250) gives 1000, (-400, 0) gives 400.
        return r2(Math.abs(foreignRaw + Math.max(0, advance)));
    }

    // ---- Open documents ---------------------------------------------------
    /** Allocated on OTHER payments (excluding one payment being edited). */
    public static double allocatedExcluding(SkyDb db, String arr, long docId,
            String kind, long excludeId) {
        // A row is excluded only when both kind and id match, so a payment of the other kind that
        // shares the same id still counts.
        if (excludeId > 0)
            return db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations " +
                    "WHERE docArr=? AND docId=? AND NOT (paymentKind=? AND paymentId=?)",
                arr, String.valueOf(docId), kind, String.valueOf(excludeId));
        return db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations " +
                "WHERE docArr=? AND docId=?", arr, String.valueOf(docId));
    }

    /** Outstanding of one doc row, counting every OTHER allocation, payments and returns. */
    public static double dueOf(SkyDb db, String arr, SkyDb.Row r,
            String kind, long excludeId) {
        // Bills: total minus paid, minus returned, minus other allocations; e.g. 1000 − 200 − 100
        // − 300 = 400. The result can go negative, and callers filter it through EPS.
        if (ARR_BILLS.equals(arr))
            return r.d("totalPkr") - db.billPaid(r.id) - db.billReturned(r.id)
                    - allocatedExcluding(db, arr, r.id, kind, excludeId);
        // Orders follow the same pattern, using the order paid and returned sums.
        if (ARR_ORDERS.equals(arr))
            return r.d("totalPkr") - db.orderPaid(r.id) - db.orderReturned(r.id)
                    - allocatedExcluding(db, arr, r.id, kind, excludeId);
        // returns (customer credit notes / supplier debit notes)
        return r.d("totalPkr") - allocatedExcluding(db, arr, r.id, kind, excludeId);
    }

    /** Open documents for one party, oldest first (by document date, then id).
        kind/excludeId: the payment being edited, whose own saved rows
        must not count against its dues. */
    public static List<Doc> openDocs(SkyDb db, String kind, long partyId,
            boolean fifo, long excludeId) {
        List<Doc> out = new ArrayList<Doc>();
        // kind is passed on only when editing; with excludeId ≤ 0 allocatedExcluding takes its
        // unfiltered branch anyway.
        String excl = excludeId > 0 ? kind : null;
        // Four branches: "in"+fifo lists bills; "in" without fifo lists sale returns; "out"+fifo
        // lists supplier orders; everything else, including any unknown kind, lists purchase
        // returns.
        if (KIND_IN.equals(kind) && fifo) {
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM bills WHERE customerId=? ORDER BY billDate, id", String.valueOf(partyId))) {
                double due = dueOf(db, ARR_BILLS, r, excl, excludeId);
                // Documents whose due is at or below EPS are dropped; the stored due is rounded to
                // cents.
                if (due > EPS) { Doc d = new Doc(); d.arr = ARR_BILLS; d.id = r.id;
                    d.date = r.s("billDate"); d.due = r2(due); out.add(d); }
            }
        } else if (KIND_IN.equals(kind)) {
            // sale credit notes not tied to a bill (refBillId unset)
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM returns WHERE kind='sale' AND partyId=? ORDER BY returnDate, id",
                    String.valueOf(partyId))) {
                // A sale return linked to a bill is skipped, so only stand-alone credit notes
                // appear here.
                if (r.l("refBillId") != 0) continue;
                double due = dueOf(db, ARR_RETURNS, r, excl, excludeId);
                if (due > EPS) { Doc d = new Doc(); d.arr = ARR_RETURNS; d.id = r.id;
                    d.date = r.s("returnDate"); d.due = r2(due); out.add(d); }
            }
        } else if (KIND_OUT.equals(kind) && fifo) {
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM supplierOrders WHERE supplierId=? ORDER BY orderDate, id", String.valueOf(partyId))) {
                double due = dueOf(db, ARR_ORDERS, r, excl, excludeId);
                if (due > EPS) { Doc d = new Doc(); d.arr = ARR_ORDERS; d.id = r.id;
                    d.date = r.s("orderDate"); d.due = r2(due); out.add(d); }
            }
        } else {
            // debit notes to suppliers not tied to an order (refOrderId unset)
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM returns WHERE kind='purchase' AND partyId=? ORDER BY returnDate, id",
                    String.valueOf(partyId))) {
                // Likewise, a purchase return linked to an order is skipped.
                if (r.l("refOrderId") != 0) continue;
                double due = dueOf(db, ARR_RETURNS, r, excl, excludeId);
                if (due > EPS) { Doc d = new Doc(); d.arr = ARR_RETURNS; d.id = r.id;
                    d.date = r.s("returnDate"); d.due = r2(due); out.add(d); }
            }
        }
        return out;
    }

    // ---- Auto plan (oldest due first) --------------------------------------
    public static Map<String, Double> auto(List<Doc> docs, double total) {
        // Greedy fill in list order (oldest first as openDocs returns it); the LinkedHashMap keeps
        // that order. E.g. dues 300, 500, 200 with total 600 give 300 and 300, and the third key
        // is left out of the map.
        Map<String, Double> plan = new LinkedHashMap<String, Double>();
        double left = r2(total);
        for (Doc d : docs) {
            // Stops once the rest is within EPS, so later documents get no entry rather than a
            // zero.
            if (left <= EPS) break;
            double x = Math.min(left, d.due);
            if (x > EPS) { plan.put(d.key(), r2(x)); left = r2(left - x); }
        }
        return plan;
    }

    // ---- Persistence ------------------------------------------------------
    /** Saved rows of one payment (kind = in|out). */
    public static List<SkyDb.Row> rowsFor(SkyDb db, String kind, long payId) {
        // Ordered by id, so rows come back in the order they were inserted.
        return db.query("SELECT * FROM paymentAllocations WHERE paymentKind=? AND paymentId=? ORDER BY id",
                kind, String.valueOf(payId));
    }

    /** Saved rows → doc-keyed amounts (the editor's manual override). */
    public static Map<String, Double> userMap(SkyDb db, String kind, long payId) {
        // docId 0 rows (advance/on-account) are left out, because buildRows works out that
        // remainder again.
        Map<String, Double> m = new LinkedHashMap<String, Double>();
        for (SkyDb.Row r : rowsFor(db, kind, payId))
            if (r.l("docId") > 0)
                m.put(r.s("docArr") + ":" + r.l("docId"), r.d("amountPkr"));
        return m;
    }

    /** Sum of a payment's saved allocation rows. */
    public static double rowsTotal(SkyDb db, String kind, long payId) {
        // Includes the docId 0 remainder row, so for rows saved by buildRows this equals the
        // settlement total they were built from.
        return db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations " +
                "WHERE paymentKind=? AND paymentId=?", kind, String.valueOf(payId));
    }

    /** Build rows: manual amounts are used as-is; the rest goes to one
        on-account row (advance when no doc is open). Any allocated
        total above the settlement total is an error (never silently capped). */
    public static Built buildRows(SkyDb db, String kind, long partyId, boolean fifo,
            double total, Map<String, Double> user, long excludePayId) {
        // On an error, rows stays null and error is "over"; nothing is partly built.
        Built b = new Built();
        List<Doc> docs = openDocs(db, kind, partyId, fifo, excludePayId);
        Map<String, Doc> byKey = new LinkedHashMap<String, Doc>();
        for (Doc d : docs) byKey.put(d.key(), d);
        List<Alloc> rows = new ArrayList<Alloc>();
        double allocated = 0;
        // A null user map sends the whole total to the remainder row.
        if (user != null)
            for (Map.Entry<String, Double> e : user.entrySet()) {
                Doc d = byKey.get(e.getKey());
                // Entries for documents that are now closed or gone are dropped without error, and
                // their amount falls into the remainder.
                if (d == null) continue; // no longer open → skipped
                double v = r2(e.getValue() == null ? 0 : e.getValue());
                if (v < -EPS) { b.error = "over"; return b; } // negative allocation is never valid
                if (v <= EPS) continue;
                // The 0.009 margin allows cent rounding: with due 400.00, 400.01 passes and 400.02
                // fails.
                if (v > d.due + 0.009) { b.error = "over"; return b; } // per-document over-allocation
                String ref = ARR_RETURNS.equals(d.arr) ? REF_CNOTE : REF_AGAINST;
                rows.add(new Alloc(d.arr, d.id, v, ref));
                allocated = r2(allocated + v);
            }
        // E.g. total 1000 with user amounts 600 and 300 on dues 600 and 400 gives two rows plus a
        // remainder of 100; amounts of 600 and 450 would fail the check at 275 first.
        if (allocated > total + 0.009) { b.error = "over"; return b; } // allocated > settlement total
        double rest = r2(total - allocated);
        if (rest > EPS) {
            // The remainder is labelled advance only when the party has no open document at all,
            // whatever was entered.
            String ref = docs.isEmpty() ? REF_ADVANCE : REF_ONACCOUNT;
            rows.add(new Alloc("", 0, rest, ref));
        }
        b.rows = rows;
        return b;
    }

    /** Replace a payment's rows. */
    public static void write(SkyDb db, String kind, long payId, List<Alloc> rows, String by) {
        // Existing rows are deleted before inserting, so calling write again never duplicates
        // rows; a null list just clears the payment.
        deleteForPayment(db, kind, payId);
        if (rows == null) return;
        // All rows of one write share a single timestamp; a null author is stored as an empty
        // string.
        String now = SkyDb.nowIso();
        for (Alloc a : rows) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("paymentKind", kind); cv.put("paymentId", payId);
            cv.put("docArr", a.arr); cv.put("docId", a.docId);
            cv.put("amountPkr", a.amount); cv.put("refType", a.refType);
            cv.put("createdBy", by == null ? "" : by); cv.put("createdAt", now);
            db.insert("paymentAllocations", cv);
        }
    }

    public static void deleteForPayment(SkyDb db, String kind, long payId) {
        // Removes every row of the payment, including its docId 0 remainder row.
        db.deleteWhere("paymentAllocations", "paymentKind=? AND paymentId=?",
                kind, String.valueOf(payId));
    }

    /** Rows of all payments belonging to one party. */
    public static void deleteForParty(SkyDb db, String kind, long partyId) {
        // The subquery picks the payment table and party column from kind, so only that party's
        // payments of that kind lose their rows.
        db.deleteWhere("paymentAllocations",
                "paymentKind=? AND paymentId IN (SELECT id FROM " +
                (KIND_IN.equals(kind) ? "payments" : "supplierPayments") +
                " WHERE " + (KIND_IN.equals(kind) ? "customerId" : "supplierId") + "=?)",
                kind, String.valueOf(partyId));
    }

    /** A bill/order/return is being removed: delete every allocation ON it and
        fold each affected payment's amount back into its on-account row,
        creating that row when the payment has none. */
    public static void onDocDeleted(SkyDb db, String arr, long docId) {
        // Sums the amounts per payment under a "kind:paymentId" key, deletes the rows on the
        // document, then adds each sum to that payment's docId 0 row. E.g. payment in:7 with 400
        // on the bill and 100 on-account ends with one 500 row.
        List<SkyDb.Row> rr = db.query(
                "SELECT * FROM paymentAllocations WHERE docArr=? AND docId=?", arr, String.valueOf(docId));
        if (rr.isEmpty()) return;
        Map<String, Double> back = new LinkedHashMap<String, Double>(); // payKey → amount to fold back
        Map<String, String> byPay = new LinkedHashMap<String, String>(); // payKey → createdBy
        for (SkyDb.Row r : rr) {
            String pk = r.s("paymentKind") + ":" + r.l("paymentId");
            Double p = back.get(pk);
            back.put(pk, r2((p == null ? 0 : p) + r.d("amountPkr")));
            // A newly created on-account row takes its author from the first matching row read for
            // that payment.
            if (!byPay.containsKey(pk)) byPay.put(pk, r.s("createdBy"));
        }
        db.deleteWhere("paymentAllocations", "docArr=? AND docId=?", arr, String.valueOf(docId));
        for (Map.Entry<String, Double> e : back.entrySet()) {
            // Splitting on ':' relies on the kind values containing no colon.
            String[] p = e.getKey().split(":");
            String pk = p[0]; long pid = Long.parseLong(p[1]);
            // The lowest-id docId 0 row is the one increased; its refType is left as stored,
            // advance or on-account.
            SkyDb.Row oa = db.one("SELECT * FROM paymentAllocations " +
                    "WHERE paymentKind=? AND paymentId=? AND docId=0 ORDER BY id", pk, String.valueOf(pid));
            if (oa != null) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("amountPkr", r2(oa.d("amountPkr") + e.getValue()));
                db.update("paymentAllocations", cv, oa.id);
            } else {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("paymentKind", pk); cv.put("paymentId", pid);
                cv.put("docArr", ""); cv.put("docId", 0);
                cv.put("amountPkr", e.getValue());
                cv.put("refType", REF_ONACCOUNT);
                cv.put("createdBy", byPay.get(e.getKey()));
                cv.put("createdAt", SkyDb.nowIso());
                db.insert("paymentAllocations", cv);
            }
        }
    }

    // ---- Editor section ------------------------------------------------------
    public interface TotalSource { double get(); }

    /**
     * Editor state: the open documents, one input box per document key, the unallocated label, and
     * the source of the settlement total, which is read again on every refresh.
     */
    public static class Section {
        public LinearLayout view;
        public List<Doc> docs;
        final Map<String, EditText> inputs = new LinkedHashMap<String, EditText>();
        TextView unallocTv;
        TotalSource totalSource;

        /** Entered amount per document (blank = 0). */
        public Map<String, Double> collect() {
            // Zero entries are kept; buildRows later skips anything at or below EPS.
            Map<String, Double> m = new LinkedHashMap<String, Double>();
            for (Map.Entry<String, EditText> e : inputs.entrySet())
                m.put(e.getKey(), Ui.parse(e.getValue().getText().toString(), 0));
            return m;
        }

        /** Fill the doc fields from the auto plan. */
        public void autoFill() {
            // Every box is overwritten: documents left out of the plan are blanked, so earlier
            // manual entries are lost.
            Map<String, Double> plan = auto(docs, totalSource == null ? 0 : totalSource.get());
            for (Map.Entry<String, EditText> e : inputs.entrySet()) {
                Double v = plan.get(e.getKey());
                // Each setText fires the box's watcher, which refreshes the line; the call after
                // the loop also covers a section with no boxes.
                e.getValue().setText(v == null ? "" : Ui.num(v));
            }
            refreshUnalloc();
        }

        public void refreshUnalloc() {
            // Returns early until buildSection has set both the label and the total source.
            if (unallocTv == null || totalSource == null) return;
            double allocated = 0;
            for (EditText e : inputs.values())
                allocated += Ui.parse(e.getText().toString(), 0);
            // A negative result (boxes above the total) is shown as 0 with no label; the
            // advance/on-account tag appears only when more than EPS is left over.
            double unalloc = r2(totalSource.get() - allocated);
            String label = docs == null || docs.isEmpty() ? Str.t("alloc.advance") : Str.t("alloc.onaccount");
            unallocTv.setText(Str.t("alloc.unalloc") + ": " + Ui.CUR + " " + Ui.money(Math.max(0, unalloc))
                    + (unalloc > EPS ? " (" + label + ")" : ""));
        }
    }

    /** Per-document amount boxes + auto button + live unallocated line. */
    public static Section buildSection(final MainActivity a, SkyDb db, String kind,
            long partyId, boolean fifo, long excludePayId, Map<String, Double> present,
            final TotalSource ts) {
        final Section s = new Section();
        s.totalSource = ts;
        // Documents are listed with the same exclusion of the edited payment as buildRows, so the
        // boxes match the documents that buildRows will accept.
        s.docs = openDocs(db, kind, partyId, fifo, excludePayId);
        final LinearLayout col = Ui.col(a);
        col.addView(PartiesScr.pLabel(a, Str.t("alloc.title")));
        if (s.docs.isEmpty())
            col.addView(Ui.small(a, Str.t("alloc.none")));
        else {
            for (final Doc d : s.docs) {
                EditText box = Ui.input(a, "", true);
                Double pre = present == null ? null : present.get(d.key());
                // Only positive saved amounts prefill a box; this happens before the watcher is
                // attached, so it fires no refresh.
                if (pre != null && pre > 0) box.setText(Ui.num(pre));
                // The number prefix depends on the document table; returns get the debit-note
                // prefix for "out" and the credit-note prefix otherwise.
                String label = ARR_BILLS.equals(d.arr) ? (Str.t("document.bill.no.2") + Profile.docNo(a, "bill", "", d.id))
                        : ARR_ORDERS.equals(d.arr) ? (Str.t("document.purchase.no.2") + Profile.docNo(a, "purchase", "", d.id))
                        : KIND_OUT.equals(kind) ? (Str.t("toast.debit.note") + Profile.docNo(a, "debit", "", d.id))
                        : (Str.t("toast.credit.note") + Profile.docNo(a, "credit", "", d.id));
                col.addView(PartiesScr.pMoneyRow(a, label + " • " + Ui.fmtDate(d.date) +
                        Str.t("ui.balance") + Ui.CUR + " " + Ui.money(d.due), box));
                s.inputs.put(d.key(), box);
                box.addTextChangedListener(new android.text.TextWatcher() {
                    public void beforeTextChanged(CharSequence x, int i, int c, int af) {}
                    public void onTextChanged(CharSequence x, int i, int b, int c) {}
                    public void afterTextChanged(android.text.Editable e) { s.refreshUnalloc(); }
                });
            }
            // The auto button is added only when at least one document is open.
            Button auto = Ui.smallButton(a, Str.t("alloc.auto"), Ui.BLUE);
            auto.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                s.autoFill();
            } });
            col.addView(auto);
        }
        s.unallocTv = Ui.small(a, "");
        col.addView(s.unallocTv);
        s.view = col;
        // Draws the first unallocated line, since the prefills set above triggered no watcher.
        s.refreshUnalloc();
        return s;
    }
}
