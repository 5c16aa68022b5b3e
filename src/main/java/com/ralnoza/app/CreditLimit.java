package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;

/**
 * Customer credit-limit check, computed from the on-device database.
 *
 * Mode (setting "creditLimit.mode"): "warn" = advisory dialog + audit,
 * save still allowed; "block" = save held behind credit approval (falls
 * back to a notice-only audit when approvals are off); "off" = silent.
 */
public final class CreditLimit {

    public static final String KEY_MODE = "creditLimit.mode";
    public static final String MODE_WARN = "warn";
    public static final String MODE_BLOCK = "block";
    public static final String MODE_OFF = "off";

    private CreditLimit() {}

    /** warn | block | off — fail safe to warn, never silently to off. */
    public static String mode(SkyDb db) {
        // An unknown or missing setting falls back to warn, so a typo in the mode never turns the
        // check off.
        String v = db.getSetting(KEY_MODE, MODE_WARN);
        if (MODE_OFF.equals(v) || MODE_BLOCK.equals(v)) return v;
        return MODE_WARN;
    }

    /** Customer's credit limit; 0 = no limit, gate inactive. */
    public static double limitOf(SkyDb db, long customerId) {
        // A null db or a non-positive id yields 0, which callers treat as no limit.
        if (db == null || customerId <= 0) return 0;
        SkyDb.Row c = db.one("SELECT creditLimitPkr FROM customers WHERE id=?", String.valueOf(customerId));
        // A customer row that is not found also yields 0 (no limit).
        return c != null ? c.d("creditLimitPkr") : 0;
    }

    /**
     * Customer's current open balance: billed total plus a receivable opening
     * balance, minus settlements (payments + their discounts + sale returns
     * + a payable opening balance); never negative.
     */
    public static double openTotal(SkyDb db, long customerId) {
        double[] sums = openSums(db, customerId);
        // Clamped at zero. For example, billed 5000 and settled 6200 gives 0, not -1200.
        return Math.max(0, sums[0] - sums[1]);
    }

    /** {totalBilled, totalSettled} — shared basis */
    public static double[] openSums(SkyDb db, long customerId) {
        double tot = 0, paid = 0;
        for (SkyDb.Row r : db.query("SELECT totalPkr FROM bills WHERE customerId=?", String.valueOf(customerId)))
            tot += r.d("totalPkr");
        for (SkyDb.Row r : db.query("SELECT amountPkr, discountPkr FROM payments WHERE customerId=?", String.valueOf(customerId)))
            paid += r.d("amountPkr") + r.d("discountPkr");
        // Sale returns settle the receivable.
        for (SkyDb.Row r : db.query("SELECT totalPkr FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(customerId)))
            paid += r.d("totalPkr");
        // saleReturns rows for this customer
        for (SkyDb.Row r : db.query("SELECT totalPkr FROM saleReturns WHERE customerId=?", String.valueOf(customerId)))
            paid += r.d("totalPkr");
        // Opening balance component: positive (receivable) adds to tot
        // (billed side), negative (payable) adds to paid (settled side).
        double opening = db.openingContribution("customer", customerId);
        // For example, an opening of -300 adds 300 to the settled side, and +300 adds 300 to the
        // billed side.
        if (opening > 0) tot += opening;
        else paid += -opening;
        return new double[]{tot, paid};
    }

    /**
     * Result of evaluate. The figures stay 0 when the gate is inactive (no limit or no customer).
     */
    public static final class Check {
        public boolean breach;
        public double limit, oldTotal, openNow, wouldBe, docTotal, paidOnDoc;
        public Map<String, Object> approval;   // matching override, or null
    }

    /**
     * Evaluate a priced document. billId>0 = bill being edited (its stored
     * old total is swapped for docTotal); billId==0 = a new document, where
     * paidOnDoc counts as settled.
     */
    public static Check evaluate(SkyDb db, long customerId, double docTotal, double paidOnDoc, long billId) {
        Check c = new Check();
        c.limit = limitOf(db, customerId);
        c.docTotal = docTotal;
        c.paidOnDoc = paidOnDoc;
        // Returns early with breach false, so openNow and wouldBe stay 0.
        if (c.limit <= 0 || customerId <= 0) return c;
        double[] sums = openSums(db, customerId);
        c.openNow = Math.max(0, sums[0] - sums[1]);
        if (billId > 0) {
            SkyDb.Row old = db.one("SELECT totalPkr FROM bills WHERE id=?", String.valueOf(billId));
            c.oldTotal = old != null ? old.d("totalPkr") : 0;
            // The stored bill total is replaced by the new total, and paidOnDoc is ignored. For
            // example, billed 10000 (old bill 2000), new total 3000, settled 4000 gives 7000.
            c.wouldBe = Math.max(0, sums[0] - c.oldTotal + docTotal - sums[1]);
        } else {
            // For example, billed 10000, document 3000, settled 4000 and paid on the document 1000
            // gives 8000.
            c.wouldBe = Math.max(0, sums[0] + docTotal - sums[1] - paidOnDoc);
        }
        // Landing exactly on the limit is not a breach. The tiny margin absorbs floating-point
        // noise.
        c.breach = c.wouldBe > c.limit + 1e-9;
        // Only an existing bill can carry a stored approval, so a new document never gets one
        // here.
        if (c.breach && billId > 0) c.approval = matchingApproval(db, billId, c);
        return c;
    }

    /**
     * A one-shot override is valid only for THIS bill and THIS breach: it
     * must be an unused credit approval whose limit and would-be total still
     * match the current figures.
     */
    public static Map<String, Object> matchingApproval(SkyDb db, long billId, Check c) {
        try {
            String json = DocFields.get(db, "bill", billId, "approval");
            if (json == null || json.isEmpty()) return null;
            Map<String, Object> a = MmJson.parseObj(json);
            // String.valueOf turns a missing key into "null", so an approval without key "credit"
            // is rejected.
            if (a == null || !"credit".equals(String.valueOf(a.get("key")))) return null;
            // An approval already spent cannot cover a second save.
            if ("used".equals(String.valueOf(a.get("status")))) return null;
            // Small tolerance so floating-point drift does not hide a matching override.
            if (Math.abs(num(a.get("limit")) - c.limit) > 0.01) return null;
            if (Math.abs(num(a.get("wouldBeTotal")) - c.wouldBe) > 0.01) return null;
            return a;
        } catch (Exception e) {
            // Any failure while reading or parsing counts as no override.
            return null;
        }
    }

    private static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        // A null or non-numeric value reads as 0, which then fails the match against a positive
        // limit.
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; }
    }

    /** The figures, as the warning dialog and audit trail show them. */
    public static String figuresText(SkyDb db, long customerId, Check c) {
        SkyDb.Row row = customerId > 0
                ? db.one("SELECT name FROM customers WHERE id=?", String.valueOf(customerId))
                : null;
        StringBuilder sb = new StringBuilder();
        if (row != null) sb.append(Str.t("ui.customer.3")).append(row.s("name")).append("\n");
        sb.append(Str.t("ui.credit.limit")).append(Ui.CUR).append(" ").append(Ui.money(c.limit)).append("\n");
        sb.append(Str.t("ui.current.outstanding")).append(Ui.CUR).append(" ").append(Ui.money(c.openNow)).append("\n");
        sb.append(Str.t("credit.msg.thisbill")).append(Ui.CUR).append(" ").append(Ui.money(c.docTotal));
        // The paid line appears only when something was paid on the document.
        if (c.paidOnDoc > 0)
            sb.append("\n").append(Str.t("credit.msg.paid")).append(Ui.CUR).append(" ").append(Ui.money(c.paidOnDoc));
        sb.append("\n").append(Str.t("credit.msg.after")).append(Ui.CUR).append(" ").append(Ui.money(c.wouldBe));
        return sb.toString();
    }

    /**
     * Bill-screen gate. Returns true ONLY when it has taken over the save
     * (approval capture or warning/blocking dialog shown) — "save anyway"
     * runs proceed, "go back" leaves the page untouched. Returns false
     * = no breach / mode off / a matching override covers it; carry on with
     * the save. Always clears any pending approval first.
     */
    public static boolean gate(final MainActivity a, final SkyDb db, long customerId,
                               double docTotal, double paidOnDoc, long billId, final Runnable proceed) {
        // Runs before the mode check, so a stale pending approval is dropped even when the gate is
        // off.
        Approvals.clearPending();
        String mode = mode(db);
        if (MODE_OFF.equals(mode)) return false;
        final Check c = evaluate(db, customerId, docTotal, paidOnDoc, billId);
        if (!c.breach) return false;
        // Returning false lets the caller save. The override is stamped and audited later in
        // auditAfterSave.
        if (c.approval != null) return false;   // matching override — the save proceeds, audit stamps
        if (MODE_BLOCK.equals(mode)) {
            if (Approvals.enabled(db)) {
                // The approval flow owns proceed from here, and the caller must not save.
                Approvals.captureCredit(a, db, customerId, c, billId, proceed);
                return true;
            }
            // Figures are joined with " · " so the audit detail stays on one line.
            SkyDb.audit(db.getWritableDatabase(), "bill", "credit-limit-blocked", billId,
                    figuresText(db, customerId, c).replace("\n", " · "), "");
            new AlertDialog.Builder(a)
                    .setTitle(Str.t("credit.warn.title"))
                    .setMessage(Str.t("credit.block.lead") + "\n\n" + figuresText(db, customerId, c))
                    .setPositiveButton(Str.t("ui.ok"), null)
                    .show();
            return true;
        }
        // warn
        new AlertDialog.Builder(a)
                .setTitle(Str.t("credit.warn.title"))
                .setMessage(figuresText(db, customerId, c) + "\n\n" + Str.t("credit.warn.ask"))
                .setPositiveButton(Str.t("credit.save.anyway"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { Ui.safe(a, proceed); }
                })
                .setNegativeButton(Str.t("ui.go.back"), null)
                .show();
        // The dialog is asynchronous. The save happens only through the "save anyway" button.
        return true;
    }

    /**
     * After a bill save commits: binds a matching pending approval to the
     * bill, then, if the customer sits over a configured limit, writes an
     * audit row — "override used" for a matching override (marked used), or
     * a warning in warn mode. Returns the audit action written, or "".
     */
    public static String auditAfterSave(SkyDb db, long customerId, long billId) {
        if (customerId <= 0 || billId <= 0) return "";
        // Runs before the matchingApproval lookup below, so an approval bound to this bill here
        // can be found in the same pass.
        Approvals.stampPendingIfMatches(db, customerId, billId);
        double limit = limitOf(db, customerId);
        if (limit <= 0) return "";
        double total = openTotal(db, customerId);
        // At or under the limit, nothing is audited.
        if (total <= limit + 1e-9) return "";
        SkyDb.Row bill = db.one("SELECT totalPkr FROM bills WHERE id=?", String.valueOf(billId));
        Check c = new Check();
        // The bill is already committed and included in the totals, so the would-be total equals
        // the current open total. This is the figure an approval's wouldBeTotal must match.
        c.limit = limit; c.openNow = total; c.wouldBe = total;
        c.docTotal = bill != null ? bill.d("totalPkr") : 0;
        Map<String, Object> dormant = matchingApproval(db, billId, c);
        if (dormant != null) {
            SkyDb.audit(db.getWritableDatabase(), "bill", "credit-limit-override-used", billId,
                    "approvedBy=" + dormant.get("by") + " · " + figuresText(db, customerId, c).replace("\n", " · "), "");
            // Once marked used, matchingApproval rejects it, so one approval covers one save.
            Approvals.markUsed(db, billId);
            return "credit-limit-override-used";
        }
        if (MODE_WARN.equals(mode(db))) {
            SkyDb.audit(db.getWritableDatabase(), "bill", "credit-limit-warning", billId,
                    figuresText(db, customerId, c).replace("\n", " · "), "");
            return "credit-limit-warning";
        }
        // In block mode an over-limit save went through approval capture or was refused, so no
        // warning is written.
        return "";   // block mode: nothing written here
    }
}
