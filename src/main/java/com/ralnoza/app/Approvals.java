package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/** Approvals and overrides — records who authorised a credit-limit or
 *  purchase-variance override. The record is stored on the document's
 *  "approval" field, or staged until a new document has been saved; every
 *  attempt (requested, approved, rejected) writes an audit line. */
public final class Approvals {
    private Approvals() {}

    public static final String ACTION_CREDIT = "approve.credit";
    public static final String ACTION_PURCHASE = "approve.purchase";
    /** Overrides switch setting: "0" (off) unless set. */
    public static final String KEY_ENABLED = "approval.overridesEnabled";

    public static boolean enabled(SkyDb db) {
        // A null database reads as off. Only the exact value "1" turns overrides on.
        return db != null && "1".equals(db.getSetting(KEY_ENABLED, "0"));
    }
    public static void setEnabled(SkyDb db, boolean on) {
        if (db != null) db.setSetting(KEY_ENABLED, on ? "1" : "0");
    }

    /** The role allowed to sign actionKey; currently always the owner role. */
    public static int approverRoleFor(String actionKey) {
        // Always role 0, which roleKey and roleDisplay map to the owner.
        return 0;
    }
    public static String roleKey(int role) {
        // Any role other than 1 or 2, including 0 and unknown values, maps to OWNER.
        return role == 1 ? "SALES" : role == 2 ? "STORE" : "OWNER";
    }
    public static String roleDisplay(int role) {
        return role == 1 ? "Sales" : role == 2 ? "Store" : "Owner";
    }

    /** The credit approval record as mm-json: who approved, limit and would-be total. */
    public static String buildRecord(MainActivity a, CreditLimit.Check c) {
        int appr = approverRoleFor(ACTION_CREDIT);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", "credit");
        m.put("by", roleDisplay(appr));
        m.put("byRole", roleKey(appr));
        m.put("requestedBy", roleKey(a.role));
        m.put("at", SkyDb.nowIso());
        m.put("limit", c.limit);
        m.put("wouldBeTotal", c.wouldBe);
        return MmJson.stringify(m);
    }

    // ── staged record for a new bill (no id yet) ───────────────────────────
    // Stamped only when the saved bill is for the same party and the figures
    // recorded at approval time still match.
    private static long pendParty = 0;
    /**
     * One process-wide slot: staging a second credit approval replaces the first. A null pendJson
     * means nothing is staged, whatever the other fields hold.
     */
    private static String pendJson = null;
    private static double pendLimit = 0, pendWouldBe = 0;
    public static void clearPending() { pendParty = 0; pendJson = null; }

    /** Stamps the staged record onto a newly saved bill if party and figures still match. */
    public static void stampPendingIfMatches(SkyDb db, long partyId, long newBillId) {
        if (pendJson == null) return;
        String json = pendJson;
        long party = pendParty; double lim = pendLimit, ap = pendWouldBe;
        // The slot is cleared before any check, so a staged record is used at most once. A save
        // that fails a check discards it rather than leaving it for the next bill.
        clearPending();
        if (party != partyId || newBillId <= 0) return;
        // Authority-changing figures must still match what the user approved.
        if (Math.abs(CreditLimit.limitOf(db, partyId) - lim) > 0.01) return;
        // openTotal is read after the new bill is saved, so it is compared with the would-be total
        // that was approved.
        if (Math.abs(CreditLimit.openTotal(db, partyId) - ap) > 0.01) return;
        DocFields.put(db, "bill", newBillId, "approval", Str.t("approval.record"), json);
    }

    /** Marks the bill's approval record as used, keeping its other fields. */
    public static void markUsed(SkyDb db, long billId) {
        try {
            String json = DocFields.get(db, "bill", billId, "approval");
            if (json == null || json.isEmpty()) return;
            Map<String, Object> m = MmJson.parseObj(json);
            if (m == null) return;
            // Changes go into a copy, so every field other than status and usedAt is written back
            // unchanged.
            Map<String, Object> c = MmJson.copy(m);
            c.put("status", "used");
            c.put("usedAt", SkyDb.nowIso());
            DocFields.put(db, "bill", billId, "approval", Str.t("approval.record"), MmJson.stringify(c));
        } catch (Exception ignored) {}
    }

    private static void audit(SkyDb db, String kind, long docId, String detail) {
        SkyDb.audit(db.getWritableDatabase(), "bill", kind, docId, detail, "");
    }

    /** Asks the approver to authorise going over the credit limit. When the
     *  approver role has a passcode it must be entered; without one only the
     *  approver role itself may confirm. Declining leaves the document
     *  untouched. Every outcome is audited. */
    public static void captureCredit(MainActivity a, SkyDb db, long partyId,
                                     CreditLimit.Check chk, long editBillId, Runnable proceed) {
        // The figures are captured once, so every audit line for this request shows the values at
        // request time.
        String snap = CreditLimit.figuresText(db, partyId, chk);
        // Line breaks are flattened so each audit detail is a single line. For example, "A\nB"
        // becomes "A · B".
        String flat = snap.replace("\n", " · ");
        audit(db, "credit-limit-override-requested", editBillId,
                "actionKey=" + ACTION_CREDIT + " · requestedBy=" + roleKey(a.role) + " · " + flat);
        int appr = approverRoleFor(ACTION_CREDIT);
        boolean memorable = Roles.hasPass(db, appr);
        // With no passcode set, only the approver role itself may confirm. Anyone else gets an
        // audited rejection and proceed never runs.
        if (!memorable && a.role != appr) {
            audit(db, "credit-limit-override-rejected", editBillId,
                    "reason=approver-profile-required · " + flat);
            new AlertDialog.Builder(a).setTitle(Str.t("approval.capture.title"))
                    .setMessage(snap + "\n\n" + Str.t("approval.need.owner"))
                    .setPositiveButton(Str.t("ui.ok"), null).show();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(Str.t("approval.capture.title"))
                .setMessage(snap + "\n\n" + Str.t("approval.capture.lead"));
        EditText pass = null;
        if (memorable) {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            TextView lbl = new TextView(a); lbl.setText(Str.t("ui.passcode")); box.addView(lbl);
            pass = new EditText(a); pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pass.setSingleLine(true); box.addView(pass);
            b.setView(box);
        }
        final EditText pf = pass;
        b.setPositiveButton(Str.t("approval.btn"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                if (pf != null) {
                    String pin = pf.getText().toString().trim();
                    // A wrong passcode is audited and proceed is skipped. The dialog still closes,
                    // so the user must start again.
                    if (!Roles.check(db, appr, pin)) {
                        audit(db, "credit-limit-override-rejected", editBillId, "reason=passcode · " + flat);
                        Ui.toast(a, Str.t("approval.wrong.pass")); return;
                    }
                }
                String json = buildRecord(a, chk);
                audit(db, "credit-limit-override-approved", editBillId,
                        "actionKey=" + ACTION_CREDIT + " · approvedBy=" + roleDisplay(appr)
                        + " · requestedBy=" + roleKey(a.role) + " · " + flat);
                // An existing bill gets the record straight away. A new bill has no id yet, so the
                // record is staged for stampPendingIfMatches.
                if (editBillId > 0) DocFields.put(db, "bill", editBillId, "approval", Str.t("approval.record"), json);
                else stashPending(partyId, json, chk.limit, chk.wouldBe);   // stamped after save
                Ui.safe(a, proceed);
            }});
        b.setNegativeButton(Str.t("ui.go.back"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Declining writes only an audit line: no record is stored and proceed is not run.
                audit(db, "credit-limit-override-rejected", editBillId, "reason=declined · " + flat);
            }});
        b.show();
    }

    private static void stashPending(long partyId, String json, double limit, double wouldBe) {
        pendParty = partyId; pendJson = json; pendLimit = limit; pendWouldBe = wouldBe;
    }

    // ── purchase price-variance approvals ──────────────────────────────────

    /** Staged purchase approval for a document without an id yet, bound to the
     *  supplier and figures; cleared once consumed. */
    private static long pendPurSupplier = 0;
    private static String pendPurJson = null;
    private static double pendPurTotal = 0, pendPurVar = 0;
    /**
     * A null pendPurJson is what marks the slot as empty; the other fields are not reset.
     */
    public static void clearPurchasePending() { pendPurSupplier = 0; pendPurJson = null; }

    private static void stashPurchasePending(long supplier, String json, double total, double variancePct) {
        pendPurSupplier = supplier; pendPurJson = json; pendPurTotal = total; pendPurVar = variancePct;
    }

    /** Whether an unused record still carries these figures (within 0.01). */
    private static boolean figuresMatch(Map<String, Object> m, double total, double variancePct) {
        if (m == null) return false;
        Object t = m.get("total"), v = m.get("variancePct");
        // A missing or non-numeric total or variance counts as no match, as does a record already
        // marked used.
        if (!(t instanceof Number) || !(v instanceof Number)) return false;
        if ("used".equals(String.valueOf(m.get("status")))) return false;
        return Math.abs(((Number) t).doubleValue() - total) <= 0.01
                && Math.abs(((Number) v).doubleValue() - variancePct) <= 0.01;
    }

    /** Whether an unused purchase approval exists for these exact figures, on
     *  the GRN's record or in the staged slot for this supplier. */
    public static boolean purchaseApprovalMatches(SkyDb db, long grnId, long supplierId,
                                                  double total, double variancePct) {
        // Once the document has an id, only its own record counts; the staged slot is not
        // consulted.
        if (grnId > 0) {
            try {
                String json = DocFields.get(db, "purchase", grnId, "approval");
                if (json == null || json.isEmpty()) return false;
                Map<String, Object> m = MmJson.parseObj(json);
                // A record whose key is not "purchase", such as a credit record, never matches.
                if (m == null || !"purchase".equals(String.valueOf(m.get("key")))) return false;
                return figuresMatch(m, total, variancePct);
            } catch (Exception ignored) { return false; }
        }
        // The staged record is only read here, not consumed. It must belong to the same supplier.
        if (pendPurJson == null || pendPurSupplier != supplierId) return false;
        try { return figuresMatch(MmJson.parseObj(pendPurJson), total, variancePct); }
        catch (Exception e) { return false; }
    }

    /** Marks a matching purchase approval as used: the staged one (written onto
     *  the GRN) or the one already on the saved document. */
    public static void consumePurchaseApproval(SkyDb db, long grnId, boolean restored, long supplierId,
                                               double total, double variancePct) {
        // Without an id nothing is written, and any staged record stays in its slot.
        if (grnId <= 0) return;
        if (!restored) {
            // Staged path: only for the same supplier and the same figures.
            if (pendPurJson == null) return;
            String json = pendPurJson;
            long sup = pendPurSupplier; double tot = pendPurTotal, va = pendPurVar;
            // Cleared before the supplier and figure checks, so a staged approval is consumed at
            // most once, even by a save that does not match it.
            clearPurchasePending();
            if (sup != supplierId) return;
            if (Math.abs(tot - total) > 0.01 || Math.abs(va - variancePct) > 0.01) return;
            try {
                // If parsing or writing fails, the method returns without an audit line.
                Map<String, Object> m = MmJson.copy(MmJson.parseObj(json));
                m.put("status", "used"); m.put("usedAt", SkyDb.nowIso());
                DocFields.put(db, "purchase", grnId, "approval", Str.t("approval.record"), MmJson.stringify(m));
            } catch (Exception e) { return; }
            SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-used", grnId,
                    "actionKey=" + ACTION_PURCHASE + " · total=" + total + " · variancePct=" + variancePct, "");
            return;
        }
        // For a restored document, the record already on it is marked used only if it is a
        // purchase record with unchanged, unused figures.
        try {
            String json = DocFields.get(db, "purchase", grnId, "approval");
            if (json == null || json.isEmpty()) return;
            Map<String, Object> m = MmJson.parseObj(json);
            if (m == null || !"purchase".equals(String.valueOf(m.get("key")))) return;
            // Only stamp if the saved figures are the same ones approved.
            if (!figuresMatch(m, total, variancePct)) return;
            Map<String, Object> c = MmJson.copy(m);
            c.put("status", "used"); c.put("usedAt", SkyDb.nowIso());
            DocFields.put(db, "purchase", grnId, "approval", Str.t("approval.record"), MmJson.stringify(c));
            SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-used", grnId,
                    "actionKey=" + ACTION_PURCHASE + " · total=" + total + " · variancePct=" + variancePct, "");
        } catch (Exception ignored) {}
    }

    /** The purchase approval record as mm-json: who approved, total, variance and GRN. */
    public static String buildPurchaseRecord(MainActivity a, double total, double variancePct, long grnId) {
        int appr = approverRoleFor(ACTION_PURCHASE);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", "purchase");
        m.put("by", roleDisplay(appr));
        m.put("byRole", roleKey(appr));
        m.put("requestedBy", roleKey(a.role));
        m.put("at", SkyDb.nowIso());
        m.put("total", total);
        m.put("variancePct", variancePct);
        // The id is stored as a double, like the other numbers, and only when the document already
        // exists.
        if (grnId > 0) m.put("grnId", (double) grnId);
        return MmJson.stringify(m);
    }

    private static String purchaseFigures(SkyDb db, long grnId, double total, double variancePct) {
        // With an id the text starts with a prefix such as "GRN-12 · ". Without one it starts at
        // the total.
        return (grnId > 0 ? "GRN-" + grnId + " · " : "")
                + Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(total)
                + " · " + Str.t("grn.match.pricevar") + " " + Ui.num(variancePct) + "% ("
                + Str.t("match.tolerance") + " " + Ui.num(Grns.tolerancePct(db)) + "%)";
    }

    /** Asks the approver to authorise a purchase price variance. When the
     *  approver role has a passcode it must be entered; without one only the
     *  approver role itself may confirm. Every outcome is audited. */
    public static void capturePurchase(MainActivity a, SkyDb db, long supplierId, double total,
                                       double variancePct, long grnId, long editOrderId, Runnable proceed) {
        String snap = purchaseFigures(db, grnId, total, variancePct);
        SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-requested", editOrderId,
                "actionKey=" + ACTION_PURCHASE + " · requestedBy=" + roleKey(a.role) + " · " + snap, "");
        int appr = approverRoleFor(ACTION_PURCHASE);
        boolean memorable = Roles.hasPass(db, appr);
        // The same gate applies as for credit: no approver passcode and a non-approver requester
        // means an audited refusal.
        if (!memorable && a.role != appr) {
            SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-rejected", editOrderId,
                    "reason=approver-profile-required · " + snap, "");
            new AlertDialog.Builder(a).setTitle(Str.t("approval.capture.title"))
                    .setMessage(snap + "\n\n" + Str.t("approval.need.owner"))
                    .setPositiveButton(Str.t("ui.ok"), null).show();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(Str.t("approval.capture.title"))
                .setMessage(snap + "\n\n" + Str.t("approval.purchase.lead"));
        EditText pass = null;
        if (memorable) {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            TextView lbl = new TextView(a); lbl.setText(Str.t("ui.passcode")); box.addView(lbl);
            pass = new EditText(a);
            pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pass.setSingleLine(true); box.addView(pass);
            b.setView(box);
        }
        final EditText pf = pass;
        b.setPositiveButton(Str.t("approval.btn"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                if (pf != null) {
                    String pin = pf.getText().toString().trim();
                    // A wrong passcode is audited and proceed is skipped; the closed dialog must
                    // be reopened.
                    if (!Roles.check(db, appr, pin)) {
                        SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-rejected", editOrderId,
                                "reason=passcode · " + snap, "");
                        Ui.toast(a, Str.t("approval.wrong.pass")); return;
                    }
                }
                String json = buildPurchaseRecord(a, total, variancePct, grnId);
                SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-approved", editOrderId,
                        "actionKey=" + ACTION_PURCHASE + " · approvedBy=" + roleDisplay(appr)
                        + " · requestedBy=" + roleKey(a.role) + " · " + snap, "");
                // An existing order gets the record directly. Otherwise it is staged under the
                // supplier and figures for consumePurchaseApproval.
                if (editOrderId > 0) DocFields.put(db, "purchase", editOrderId, "approval", Str.t("approval.record"), json);
                else stashPurchasePending(supplierId, json, total, variancePct);  // consumed at save
                Ui.safe(a, proceed);
            }});
        b.setNegativeButton(Str.t("ui.go.back"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Declining is audited only; nothing is staged or stored.
                SkyDb.audit(db.getWritableDatabase(), "purchase", "purchase-approval-rejected", editOrderId,
                        "reason=declined · " + snap, "");
            }});
        b.show();
    }
}
