/*
 * Runs the hospital engine (HsCore, taken from the app through HsUi.core) against the app's
 * database and checks the rules behind approvals, pharmacy, admissions and the audit log. Before
 * each test, start() runs and a fresh core is bound to h. Helpers build doctors, patients and a
 * finalized consult invoice, and each failing fixture call stops the test. Tests switch roles with
 * setRole between calls and check either the Result's error code or the stored record. Money is
 * counted in paisa throughout.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Hospital engine rules the approvals and admission screens rest on, on the app's own database. */
public class HospitalRulesTest extends ClinicTestBase {
    /**
     * Bound anew before every test from the activity that start() prepared.
     */
    private HsCore h;

    @Before public void open() {
        start();
        h = HsUi.core(a);
    }

    /**
     * Asserts the call succeeded, with the engine's error code as the failure message, so a broken
     * fixture fails here rather than later; returns the created record's id.
     */
    private String id(HsCore.Result r) {
        assertTrue(r.error, r.ok);
        return (String) r.record.get("id");
    }

    private String doctor() { return id(h.addPractitioner(HsCore.draft("name", "Dr. Amina"), "owner")); }

    private String patient(String name) { return id(h.registerPatient(HsCore.draft("name", name), "owner", true)); }

    /** A salaried doctor's consult (fee Rs 1,000) for a new patient, invoiced and finalized. */
    private String finalizedConsultInvoice(String patientName) {
        String doc = doctor();
        // Sets a consult fee of 100000 paisa (Rs 1,000), which the encounter's invoice picks up:
        // the discount test later expects 80000 net after a 20000 discount.
        h.setContract(HsCore.draft("practitionerId", doc, "type", "salary", "consultFeePaisa", 100000L), "owner");
        String enc = id(h.createEncounter(HsCore.draft("patientId", patient(patientName), "practitionerId", doc), "owner"));
        String inv = id(h.createInvoice(HsCore.draft("encounterId", enc), "owner"));
        // Discounts and receipts in the tests act on this invoice, so finalizing must succeed
        // first.
        assertTrue(h.finalizeInvoice(inv, "owner").ok);
        return inv;
    }

    @Test public void requesterNeverDecidesOwnRequestExceptTheOwner() {
        String inv = finalizedConsultInvoice("Kashif");
        h.setRole("admin", "owner", null);
        String ap = id(h.requestDiscount(HsCore.draft("invoiceId", inv, "amountPaisa", 20000L, "reasonCode", "staff"), "admin"));
        // The admin asked for the discount, so the admin may not approve it.
        assertEquals("separation_of_duties", h.decideApproval(ap, "approve", "admin").error);
        h.setRole("cashier", "admin", null);
        // The cashier role may not decide approvals at all.
        assertEquals("forbidden", h.decideApproval(ap, "approve", "cashier").error);
        h.setRole("owner", "cashier", null);
        assertTrue(h.decideApproval(ap, "approve", "owner").ok);
        // 100000 consult fee minus the approved 20000 discount leaves 80000.
        assertEquals(80000L, h.findLive("invoices", inv).get("netPaisa"));
    }

    @Test public void refundAwaitingApprovalIsRefusedOnceItsReceiptIsReversed() {
        String inv = finalizedConsultInvoice("Tariq");
        String rc = id(h.collectReceipt(HsCore.draft("invoiceId", inv, "amountPaisa", 100000L), "owner"));
        String ap = id(h.requestRefund(HsCore.draft("receiptId", rc, "amountPaisa", 40000L, "reasonCode", "correction"), "owner"));
        // Reversing the receipt while the refund waits makes the pending approval stale.
        assertTrue(h.reverseReceipt(rc, "cashier", "wrong patient").ok);
        assertEquals("receipt_not_posted", h.decideApproval(ap, "approve", "owner").error);
        // The refused approval leaves nothing refunded on the invoice.
        assertEquals(0L, h.findLive("invoices", inv).get("refundedPaisa"));
    }

    @Test public void doctorWithoutBillingRightsCannotDispenseAndStockStaysPut() {
        String doc = doctor();
        String med = id(h.addMedication(HsCore.draft("name", "Flagyl", "salePricePaisa", 500L), "owner"));
        assertTrue(h.recordPharmPurchase(HsCore.draft("lines", List.of(HsCore.draft("medicationId", med,
                "batchNo", "B1", "expiryISO", "2032-01-31", "qty", 5L, "unitCostPaisa", 100L))), "owner").ok);
        String pat = patient("Saleem");
        h.setRole("doctor", "owner", doc);
        String rx = id(h.createPrescription(HsCore.draft("patientId", pat, "practitionerId", doc,
                "lines", List.of(HsCore.draft("medicationId", med, "qty", 5L))), "doctor"));
        assertTrue(h.signPrescription(rx, "doctor").ok);
        HsCore.Result d = h.dispense(HsCore.draft("prescriptionId", rx,
                "lines", List.of(HsCore.draft("medicationId", med, "qty", 5L))), "doctor");
        assertEquals("forbidden", d.error);
        // fefoPlan returns null when stock falls short (see the pharmacy test), so a plan for all
        // 5 units shows batch B1 was not drawn down.
        assertNotNull(h.fefoPlan(med, 5, MmCore.todayISO()));
    }

    @Test public void admissionTransfersOnlyToFreeBedsAndDischargeAppliesTheDeposit() {
        String doc = doctor();
        String ward = id(h.addWard(HsCore.draft("name", "Ward A", "tariffPaisa", 100000L), "owner"));
        String b1 = id(h.addBed(HsCore.draft("wardId", ward, "label", "A1"), "owner"));
        String b2 = id(h.addBed(HsCore.draft("wardId", ward, "label", "A2"), "owner"));
        String adm1 = id(h.admitPatient(HsCore.draft("patientId", patient("Nasir"), "bedId", b1, "consultantId", doc), "owner"));
        id(h.admitPatient(HsCore.draft("patientId", patient("Qasim"), "bedId", b2, "consultantId", doc), "owner"));
        // b2 is held by the second admission, so moving the first patient there is refused.
        assertEquals("bed_not_available", h.transferBed(adm1, b2, "owner").error);
        h.recordAdmissionDeposit(HsCore.draft("admissionId", adm1, "amountPaisa", 250000L), "owner");
        assertTrue(h.addRound(adm1, HsCore.draft("practitionerId", doc, "chargePaisa", 50000L), "owner", false).ok);
        // A second identical round by the same practitioner on the same admission is rejected as a
        // duplicate charge.
        assertEquals("duplicate_round_charge",
                h.addRound(adm1, HsCore.draft("practitionerId", doc, "chargePaisa", 50000L), "owner", false).error);
        HsCore.Result d = h.dischargePatient(adm1, HsCore.draft("summary", "ok"), "owner");
        // Only 150000 of the 250000 deposit is used, matching the 100000 ward tariff plus the
        // 50000 round, so the discharge invoice balance comes to 0.
        assertEquals(150000L, d.extra.get("depositAppliedPaisa"));
        assertEquals(0L, HsCore.invoiceBalance(HsCore.mapOf(d.extra.get("invoice"))));
        // A discharged bed goes to cleaning rather than straight back to free.
        assertEquals("cleaning", h.findLive("beds", b1).get("status"));
        assertEquals(Boolean.TRUE, h.reconcile().get("ok"));
    }

    @Test public void pharmacyPlanTakesEarliestUnexpiredBatchAndRefusesShortfall() {
        String med = id(h.addMedication(HsCore.draft("name", "Flagyl", "salePricePaisa", 500L), "owner"));
        for (String[] b : new String[][]{{"LATE", "2032-01-31"}, {"EARLY", "2030-02-28"}})
            assertTrue(h.recordPharmPurchase(HsCore.draft("lines", List.of(HsCore.draft("medicationId", med,
                    "batchNo", b[0], "expiryISO", b[1], "qty", 5L, "unitCostPaisa", 100L))), "owner").ok);
        // Both batches hold 5, so 7 units take all 5 of EARLY (expiry 2030-02-28) and then 2 of
        // LATE, even though LATE was bought first.
        List<Map<String, Object>> plan = h.fefoPlan(med, 7, MmCore.todayISO());
        assertEquals("EARLY", plan.get(0).get("batchNo"));
        assertEquals("LATE", plan.get(1).get("batchNo"));
        assertEquals(2L, plan.get(1).get("qty"));
        // On 2030-03-01 EARLY has expired, leaving only 5 in LATE for 7 wanted, so no plan is
        // returned.
        assertNull(h.fefoPlan(med, 7, "2030-03-01"));
    }

    @Test public void auditChainDetectsAnEditedEntry() {
        patient("Rubina");
        doctor();
        assertEquals(Boolean.TRUE, h.verifyChain().get("ok"));
        // The map comes back live, so the edit below changes the stored entry and breaks its hash.
        Map<String, Object> e = h.live("auditLog").get(0);
        e.put("summary", "changed");
        assertEquals("hash_mismatch", h.verifyChain().get("error"));
    }
}
