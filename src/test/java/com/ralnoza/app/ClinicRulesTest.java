/*
 * Drives ClCore directly, without screens, to check the clinic rules: which role may do which desk
 * task, first-expiry-first-out batch allocation, invoice and receipt balances, approvals for
 * discounts, refunds and stock adjustments, cash-session variance and the audit hash chain. The
 * private helpers build records through the same core calls and fail the test at once when a setup
 * step is refused, so each test's assertions judge only the rule under test. collect acts as
 * whichever role is current, so the order of setRole calls in a test decides who collects.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Clinic engine rules (roles, FEFO, balances, the audit chain) on the app's own database. */
public class ClinicRulesTest extends ClinicTestBase {
    private ClCore c;

    /**
     * start() opens the app from the base class and the core is taken from that activity, so every
     * test works on the app's own store.
     */
    @Before public void open() {
        start();
        c = ClUi.core(a);
    }

    /**
     * Fails with the core's error code as the message when the call was refused, then returns the
     * created record's id.
     */
    private String id(ClCore.Result r) {
        assertTrue(r.error, r.ok);
        return (String) r.record.get("id");
    }

    /**
     * A 500mg tablet priced at 500 paisa, added by the doctor.
     */
    private String item(String generic) {
        return id(c.addDrugItem(ClCore.draft("genericName", generic, "strength", "500mg", "dosageForm", "Tablet",
                "salePricePaisa", 500L), "doctor"));
    }

    /**
     * Records a fully paid purchase at 100 paisa a unit with paidPaisa = qty × 100, so 10 units
     * pay 1000; the new batch comes back in the result's extra "batch" map rather than in record.
     */
    private String batch(String itemId, String no, String expiry, long qty) {
        ClCore.Result r = c.recordPurchase(ClCore.draft("itemId", itemId, "batchNo", no, "expiryISO", expiry,
                "qty", qty, "unitCostPaisa", 100L, "paidPaisa", qty * 100, "dateISO", "2026-01-01"), "doctor");
        assertTrue(r.error, r.ok);
        return (String) ((Map<?, ?>) r.extra("batch")).get("id");
    }

    /** A signed prescription for one clinic-stock line of the item. */
    private String signedRx(String itemId, long qty) {
        // The patient name carries the qty so that repeated calls in one test give distinct names.
        String p = id(c.registerPatient(ClCore.draft("name", "Patient " + qty), "doctor", true));
        String e = id(c.createEncounter(ClCore.draft("patientId", p), "doctor"));
        String rx = id(c.createPrescription(ClCore.draft("encounterId", e), "doctor"));
        // dispenseFromClinic true makes this a line dispense may draw from stock; the line is
        // added before signing because a signed prescription refuses new lines
        // (rx_signed_immutable below).
        assertTrue(c.addRxLine(rx, ClCore.draft("itemId", itemId, "qty", qty, "dispenseFromClinic", true), "doctor").ok);
        assertTrue(c.signPrescription(rx, "doctor").ok);
        return rx;
    }

    private ClCore.Result dispense(String rx, long qty) {
        // Dispenses against line index 0, the only line the helpers add.
        return c.dispense(ClCore.draft("rxId", rx, "lines", List.of(ClCore.draft("lineIdx", 0L, "qty", qty))), "doctor");
    }

    /** A finalized bill of the given consultation fee. */
    private String bill(long feePaisa) {
        // The fee is set just before the invoice is created, and the finalized net equals it:
        // bill(100000) gives a net of 100000 before any discount.
        c.setupClinic(ClCore.draft("consultFeePaisa", feePaisa), "doctor");
        String p = id(c.registerPatient(ClCore.draft("name", "Billed " + feePaisa), "doctor", true));
        String e = id(c.createEncounter(ClCore.draft("patientId", p), "doctor"));
        String inv = id(c.createInvoice(ClCore.draft("encounterId", e), "doctor"));
        assertTrue(c.finalizeInvoice(inv, "doctor").ok);
        return inv;
    }

    private ClCore.Result collect(String inv, long paisa) {
        // Acts as c.role(), the role last set, so a receipt collected after switching to cashier
        // is the cashier's own.
        return c.collectReceipt(ClCore.draft("invoiceId", inv, "amountPaisa", paisa, "method", "cash"), c.role());
    }

    @Test public void eachRoleDoesOnlyItsOwnDeskWork() {
        String amox = item("Amoxicillin");
        // Each setRole names the new role and then the role that was active; each forbidden call
        // is judged only by its error code.
        c.setRole("receptionist", "doctor");
        String p = id(c.registerPatient(ClCore.draft("name", "Ali"), "receptionist", false));
        String e = id(c.createEncounter(ClCore.draft("patientId", p), "receptionist"));
        // The receptionist may record vitals on the draft but not note text; the two calls differ
        // only in which field they carry.
        assertTrue(c.updateEncounterDraft(e, ClCore.draft("vitals", ClCore.draft("bp", "110/70")), "receptionist").ok);
        assertEquals("forbidden", c.updateEncounterDraft(e, ClCore.draft("noteText", "x"), "receptionist").error);
        assertEquals("forbidden", c.signEncounter(e, "receptionist").error);
        assertEquals("forbidden", c.createPrescription(ClCore.draft("encounterId", e), "receptionist").error);
        c.setRole("cashier", "receptionist");
        assertEquals("forbidden", c.registerPatient(ClCore.draft("name", "Bano"), "cashier", false).error);
        assertEquals("forbidden", c.recordPurchase(ClCore.draft("itemId", amox), "cashier").error);
        c.setRole("dispenser", "cashier");
        assertTrue(c.addSupplier(ClCore.draft("name", "Medi"), "dispenser").ok);
        assertEquals("forbidden", c.createInvoice(ClCore.draft("encounterId", e), "dispenser").error);
        assertEquals("forbidden", c.setupClinic(ClCore.draft("clinicName", "X"), "dispenser").error);
        // The dispenser may not approve; once switched to doctor, every capability check is true.
        assertFalse(c.canApprove());
        c.setRole("doctor", "dispenser");
        assertTrue(c.canApprove() && c.canRx() && c.canCollect() && c.canDispense());
        // owner is refused as an unknown role.
        assertEquals("invalid_role", c.setRole("owner", "doctor").error);
    }

    @Test public void cashierDiscountWithinLimitAppliesAboveItWaitsAndOwnReceiptCannotBeReversed() {
        String inv = bill(100000);
        // The cashier's discount limit is 10000 paisa: 5000 is applied at once, while 15000
        // becomes a pending approval.
        c.setupClinic(ClCore.draft("discountLimitPaisa", ClCore.draft("cashier", 10000L)), "doctor");
        c.setRole("cashier", "doctor");
        ClCore.Result small = c.requestDiscount(ClCore.draft("invoiceId", inv, "amountPaisa", 5000L, "reasonCode", "staff"), "cashier");
        assertEquals("approved", small.record.get("status"));
        ClCore.Result big = c.requestDiscount(ClCore.draft("invoiceId", inv, "amountPaisa", 15000L, "reasonCode", "charity"), "cashier");
        assertEquals(Boolean.TRUE, big.extra("pendingApproval"));
        // A request with no reasonCode is refused even at 100 paisa, well within the limit.
        assertEquals("reason_code_required", c.requestDiscount(ClCore.draft("invoiceId", inv, "amountPaisa", 100L), "cashier").error);
        // Only the approved 5000 counts so far: 100000 − 5000 = 95000; the pending 15000 does not.
        assertEquals(95000L, c.findLive("invoices", inv).get("netPaisa"));
        String rc = id(collect(inv, 20000));
        // The cashier collected this receipt and may not reverse it; the doctor can, further down.
        assertEquals("cannot_reverse_own_receipt", c.reverseReceipt(rc, "cashier", "typo").error);
        assertEquals("forbidden", c.decideApproval((String) big.record.get("id"), "approve", "cashier").error);
        c.setRole("doctor", "cashier");
        assertTrue(c.decideApproval((String) big.record.get("id"), "approve", "doctor").ok);
        // Here the cashier asked and the doctor approved, and soloSelfAction stays unset; in the
        // balances test the doctor does both and it is TRUE.
        assertNull(c.findLive("approvals", (String) big.record.get("id")).get("soloSelfAction"));
        // After approval both discounts apply: 100000 − 5000 − 15000 = 80000.
        assertEquals(80000L, c.findLive("invoices", inv).get("netPaisa"));
        assertTrue(c.reverseReceipt(rc, "doctor", "typo").ok);
        // With the only receipt reversed nothing is paid, so the balance equals the full net of
        // 80000.
        assertEquals(80000L, ClCore.invoiceBalance(c.findLive("invoices", inv)));
    }

    @Test public void fefoTakesEarliestUsableExpiryAndAllOrNothing() {
        String amox = item("Amoxicillin");
        String late = batch(amox, "LATE", "2031-01-31", 10);
        String early = batch(amox, "EARLY", "2030-05-31", 4);
        // Usable stock is LATE 10 plus EARLY 4; the OLD batch counts as expired, so its 50 units
        // are never drawn.
        String expired = batch(amox, "OLD", "2026-02-28", 50);
        String rx = signedRx(amox, 20);
        // 14 usable units cannot cover 20, and the refusal leaves every batch and the dispense
        // list untouched, as the next two lines check.
        assertEquals("insufficient_stock", dispense(rx, 20).error);
        assertEquals(10, c.batchOnHand(late));
        assertTrue(c.live("dispenses").isEmpty());
        // 21 exceeds the 20 prescribed, a check separate from stock.
        assertEquals("qty_exceeds_prescribed", dispense(rx, 21).error);
        // For 6 units, EARLY has the earliest usable expiry and gives all 4, then LATE gives the
        // other 2, leaving 0 and 8.
        ClCore.Result d = dispense(rx, 6);
        List<Map<String, Object>> al = ClCore.listMaps(d.record.get("allocations"));
        assertEquals(early, al.get(0).get("batchId"));
        assertEquals(4L, al.get(0).get("qty"));
        assertEquals(late, al.get(1).get("batchId"));
        assertEquals(0, c.batchOnHand(early));
        assertEquals(8, c.batchOnHand(late));
        assertEquals(50, c.batchOnHand(expired));
        // One batch falls inside the alert window for the given date, and the OLD batch shows in
        // today's expired list.
        assertEquals(1, c.expiryAlerts("2030-04-01").size());
        assertEquals(1, ClCore.listOf(c.stockOverview(MmCore.todayISO()).get("expired")).size());
    }

    @Test public void dispenseNeedsASignedClinicLineAndReturnsStayWithinWhatWasGiven() {
        String para = item("Paracetamol");
        String b = batch(para, "P1", "2031-01-31", 30);
        String p = id(c.registerPatient(ClCore.draft("name", "Rafi"), "doctor", false));
        String e = id(c.createEncounter(ClCore.draft("patientId", p), "doctor"));
        String rx = id(c.createPrescription(ClCore.draft("encounterId", e), "doctor"));
        // This line is not for clinic stock, so once signed there is nothing the dispensary may
        // hand out.
        c.addRxLine(rx, ClCore.draft("itemId", para, "qty", 10L, "dispenseFromClinic", false), "doctor");
        // Dispense is refused while the prescription is still a draft.
        assertEquals("rx_not_signed", dispense(rx, 1).error);
        // A fresh prescription with no lines cannot be signed.
        assertEquals("empty_prescription", c.signPrescription(id(c.createPrescription(ClCore.draft("encounterId", e), "doctor")), "doctor").error);
        c.signPrescription(rx, "doctor");
        // The only line has dispenseFromClinic false, so the signed prescription already counts as
        // fully dispensed.
        assertEquals("rx_fully_dispensed", dispense(rx, 1).error);
        assertEquals("rx_signed_immutable", c.addRxLine(rx, ClCore.draft("medicineName", "ORS"), "doctor").error);
        // rx2 draws 10 units from batch P1, leaving 20 on hand.
        String rx2 = signedRx(para, 10);
        String dsp = id(dispense(rx2, 10));
        // Returning 11 against a dispense of 10 is refused; the return names the batch, confirms
        // the physical return and gives a reason.
        ClCore.Result over = c.returnMedicines(ClCore.draft("dispenseId", dsp, "allocations",
                List.of(ClCore.draft("batchId", b, "qty", 11L)), "physicalReturnConfirmed", true, "reason", "x"), "doctor");
        assertEquals("return_exceeds_dispensed", over.error);
        assertTrue(c.returnMedicines(ClCore.draft("dispenseId", dsp, "allocations",
                List.of(ClCore.draft("batchId", b, "qty", 10L)), "physicalReturnConfirmed", true, "reason", "x"), "doctor").ok);
        // Returning all 10 marks the dispense returned and puts P1 back to its purchased 30.
        assertEquals("returned", c.findLive("dispenses", dsp).get("status"));
        assertEquals(30, c.batchOnHand(b));
    }

    @Test public void dispenserAdjustmentWaitsForDoctorAndNeverGoesBelowZero() {
        String para = item("Paracetamol");
        String b = batch(para, "P1", "2031-01-31", 5);
        c.setRole("dispenser", "doctor");
        // A −6 delta on a 5-unit batch is refused with an error rather than held for approval.
        assertEquals("adjustment_below_zero", c.adjustStock(ClCore.draft("itemId", para, "batchId", b, "qtyDelta", -6L, "reason", "count"), "dispenser").error);
        ClCore.Result r = c.adjustStock(ClCore.draft("itemId", para, "batchId", b, "qtyDelta", -2L, "reason", "count"), "dispenser");
        // A dispenser's −2 is held for approval, so on hand stays 5 until the doctor approves;
        // then 5 − 2 = 3.
        assertEquals(Boolean.TRUE, r.extra("pendingApproval"));
        assertEquals(5, c.batchOnHand(b));
        c.setRole("doctor", "dispenser");
        assertTrue(c.decideApproval((String) r.record.get("id"), "approve", "doctor").ok);
        assertEquals(3, c.batchOnHand(b));
        // An approval decided once cannot be decided again, even the other way.
        assertEquals("not_pending", c.decideApproval((String) r.record.get("id"), "reject", "doctor").error);
    }

    @Test public void balancesRefuseOverpaymentAndRefundsBeyondTheReceiptAndReconcile() {
        String inv = bill(50000);
        // A second invoice for the same encounter is refused.
        assertEquals("invoice_exists", c.createInvoice(ClCore.draft("encounterId",
                c.findLive("invoices", inv).get("encounterId")), "doctor").error);
        // 50001 is one paisa over the 50000 due.
        assertEquals("overpayment", collect(inv, 50001).error);
        String rc = id(collect(inv, 30000));
        assertEquals("partial", c.findLive("invoices", inv).get("status"));
        // A refund may not exceed its receipt: 30001 against 30000.
        assertEquals("invalid_amount", c.requestRefund(ClCore.draft("receiptId", rc, "amountPaisa", 30001L, "reasonCode", "other"), "doctor").error);
        String ap = id(c.requestRefund(ClCore.draft("receiptId", rc, "amountPaisa", 10000L, "reasonCode", "other"), "doctor"));
        assertTrue(c.decideApproval(ap, "approve", "doctor").ok);
        // The doctor both asked for and approved this refund, and the approval records it as a
        // solo self-action.
        assertEquals(Boolean.TRUE, c.findLive("approvals", ap).get("soloSelfAction"));
        // A receipt that has refunds can no longer be reversed.
        assertEquals("receipt_has_refunds", c.reverseReceipt(rc, "doctor", "x").error);
        // 50000 − 30000 collected + 10000 refunded = 30000 still due.
        assertEquals(30000L, ClCore.invoiceBalance(c.findLive("invoices", inv)));
        assertTrue(c.addExpense(ClCore.draft("description", "Tea", "amountPaisa", 5000L), "doctor").ok);
        Map<String, Object> pv = c.profitView(null, null);
        // Profit here is the 50000 invoice less the 10000 refund and the 5000 expense, i.e. 35000.
        assertEquals(50000L - 10000L - 5000L, pv.get("profitPaisa"));
        assertEquals(Boolean.TRUE, c.reconcile().get("ok"));
    }

    @Test public void cashSessionOnlyOneOpenAndCloseComputesVariance() {
        String inv = bill(20000);
        String s = id(c.openCashSession(ClCore.draft("openingCashPaisa", 10000L), "doctor"));
        assertEquals("session_already_open", c.openCashSession(ClCore.draft("openingCashPaisa", 0L), "doctor").error);
        collect(inv, 20000);
        c.addExpense(ClCore.draft("description", "Fuel", "amountPaisa", 3000L), "doctor");
        // Expected cash = 10000 opening + 20000 collected − 3000 expense = 27000.
        assertEquals(27000L, c.sessionFigures(c.openSession()).get("expectedCashPaisa"));
        // Counting 26000 against 27000 expected gives a variance of −1000; a second close of the
        // same session is refused, and no session stays open.
        ClCore.Result closed = c.closeCashSession(s, 26000L, "doctor");
        assertEquals(-1000L, closed.record.get("variancePaisa"));
        assertEquals("session_closed", c.closeCashSession(s, 26000L, "doctor").error);
        assertNull(c.openSession());
    }

    @Test public void auditChainBreaksOnAnyChangeAndSurvivesReload() {
        String inv = bill(10000);
        collect(inv, 10000);
        assertEquals(Boolean.TRUE, c.verifyChain().get("ok"));
        // A second core built on a new ClDbStore over the same database must, after ensure(),
        // still verify the chain.
        ClCore again = new ClCore(new ClDbStore(a.db));
        again.ensure();
        assertEquals(Boolean.TRUE, again.verifyChain().get("ok"));
        List<Map<String, Object>> log = c.live("auditLog");
        // Entry index 3 is edited in place; a changed summary no longer matches its stored hash.
        Map<String, Object> e = log.get(3);
        Object was = e.get("summary");
        e.put("summary", was + " (edited)");
        assertEquals("hash_mismatch", c.verifyChain().get("error"));
        assertEquals(Boolean.FALSE, c.reconcile().get("chainOk"));
        // With the summary put back the hash matches again, but setting deletedAt makes
        // verification report a broken chain instead.
        e.put("summary", was);
        e.put("deletedAt", "2026-01-01");
        assertEquals("chain_broken", c.verifyChain().get("error"));
    }
}
