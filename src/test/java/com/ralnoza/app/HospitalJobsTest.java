/*
 * Drives the hospital module end to end through its screens, then checks both the text shown and
 * the records held by the core. Every test starts from hospital(), which turns the module on and
 * enters a profile, one doctor with an 800 Rs consultation fee and one patient. visit() and
 * billAndCollect() extend that to an open encounter and then a paid invoice. Navigation is
 * stateful: each helper ends on a known screen, and the taps and back() calls that follow depend
 * on it. Money is typed in rupees and stored in paisa, so core values are the typed amount times
 * 100.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

/** Hospital jobs, each from MainActivity: Menu → Settings → Modules → Special systems → Hospital,
 *  on patients, doctors and medicines entered through the screens. */
public class HospitalJobsTest extends ClinicTestBase {

    /**
     * Gives direct access to the stored records, so tests can check the data as well as what the
     * screen shows.
     */
    private HsCore hs() { return HsUi.core(a); }

    /** Hospital on, hub opened, profile saved, one doctor with a consultation fee, one patient. */
    private void hospital() {
        // Ends back on the hub, so callers can open any tile straight away. The setup label is
        // tapped twice in a row before the name field is typed.
        partsOn("hospital");
        tapExact(t("hs.title"));
        tapButton(t("hs.setup"));
        tapButton(t("hs.setup"));
        type(t("hs.hospitalName"), "City Hospital");
        save();
        back();
        tile("hs.doctors");
        tapButton("+ " + t("hs.newDoctor"));
        type(t("hs.name"), "Dr. Saleem");
        save();
        // The fee is saved in a separate contract step after the doctor record exists; the doctors
        // and dashboard tests look for this 800.
        tapButton(t("hs.contract"));
        type(t("hs.consultFee"), "800");
        save();
        back();
        tile("hs.patients");
        tapButton("+ " + t("hs.newPatient"));
        type(t("hs.name"), "Javed Iqbal");
        type(t("hs.phone"), "03211234567");
        save();
        back();
    }

    /**
     * Hub tiles are buttons whose label is the translated key.
     */
    private void tile(String key) { tapButton(t(key)); }

    /** From the hub: Patients → the patient → Start Visit with the first doctor; ends on the encounter. */
    private void visit() {
        // Must be called from the hub. It relies on hospital() having created exactly one patient
        // named Javed Iqbal.
        tile("hs.patients");
        tap("Javed Iqbal");
        tapButton(t("hs.startVisit"));
        save();
    }

    /** On the encounter: Create Invoice → Finalize → Collect the balance; ends on the invoice. */
    private void billAndCollect() {
        // Must follow visit(). The invoice is created from the encounter, so it carries the
        // doctor's 800 consultation fee.
        tapButton(t("hs.createInvoice"));
        tapButton(t("hs.finalizeInvoice"));
        // The collect button is matched by its leading text only.
        tapStarting(t("hs.collect") + " —");
        save();
    }

    @Test public void dashboardShowsCollectionsPatientsAndVisits() {
        hospital();
        visit();
        billAndCollect();
        // Four backs walk from the invoice to the encounter, the patient, the patient list and
        // then the hub, where the dashboard is shown.
        back(); back(); back(); back();
        String s = screen();
        assertTrue(s.contains("City Hospital"));
        assertTrue(s.contains(rs(800)));
        assertEquals(1L, hs().dashboard(null).get("encountersToday"));
        assertTrue(s.contains(t("hs.reconcile") + ": ✓ " + t("hs.allOk")));
    }

    @Test public void patientsRegisterEditTokenAndAppointment() {
        hospital();
        tile("hs.patients");
        tap("Javed Iqbal");
        tapButton(t("hs.edit"));
        type(t("hs.blood"), "B+");
        save();
        assertTrue(shows("B+"));
        tapButton(t("hs.issueToken"));
        save();
        // The first token issued in a fresh hospital is numbered 1.
        assertEquals(t("hs.token") + " #1", toast());
        tapButton(t("hs.bookAppointment"));
        type(t("hs.time"), "10:30");
        save();
        back();
        // The same name with a phone typed differently, 0321-1234567 against 03211234567, is still
        // expected to raise the duplicate warning.
        tapButton("+ " + t("hs.newPatient"));
        type(t("hs.name"), "Javed Iqbal");
        type(t("hs.phone"), "0321-1234567");
        save();
        assertTrue(screen().contains(t("hs.duplicate.warn")));
        tapButton(t("hs.duplicate.proceed"));
        // Proceeding past the warning keeps both patients. Only the one appointment booked above
        // exists.
        assertEquals(2, hs().live("patients").size());
        assertEquals(1, hs().live("appointments").size());
    }

    @Test public void queueStartsVisitFromTokenAndMarksAppointmentArrived() {
        hospital();
        tile("hs.patients");
        tap("Javed Iqbal");
        tapButton(t("hs.issueToken"));
        save();
        tapButton(t("hs.bookAppointment"));
        save();
        // Two backs return from the patient screen to the hub before the queue is opened.
        back(); back();
        tile("hs.queue");
        assertTrue(shows("#1 · "));
        // Marking the patient arrived changes the appointment. Starting the visit from the token
        // then opens the first encounter and moves the token to in_consult.
        tapButton(t("hs.arrived"));
        assertEquals("arrived", hs().live("appointments").get(0).get("status"));
        tapButton(t("hs.startVisit"));
        assertTrue(shows("ENC-000001"));
        assertEquals("in_consult", hs().live("queueTokens").get(0).get("status"));
    }

    @Test public void encounterClinicalEditFinalizeAndAddendum() {
        hospital();
        visit();
        tapButton(t("hs.clinicalEdit"));
        type(t("hs.chiefComplaint"), "Chest pain");
        type(t("hs.diagnosis"), "Angina");
        type(t("hs.finalDiagnosis"), "Stable angina");
        save();
        assertTrue(shows("Stable angina"));
        // The finalize label is tapped twice before the finalized note is expected. After
        // finalizing, notes are added as addenda and the encounter status stays finalized.
        tapButton(t("hs.finalize"));
        tapButton(t("hs.finalize"));
        assertTrue(shows(t("hs.finalizedNote")));
        tapButton("+ " + t("hs.addAddendum"));
        type(t("hs.addendumText"), "ECG normal");
        save();
        assertTrue(shows("ECG normal"));
        assertEquals("finalized", hs().live("encounters").get(0).get("status"));
    }

    @Test public void labOrderSpecimenResultVerifyReleaseAndBill() {
        hospital();
        tile("hs.lab");
        tapButton("+ " + t("hs.addLabTest"));
        type(t("hs.testName"), "Haemoglobin");
        // A price of 400 Rs is expected to bill as 40000 paisa once the order is billed.
        type(t("hs.priceRs"), "400");
        type(t("hs.refLow"), "12");
        type(t("hs.refHigh"), "16");
        save();
        back();
        visit();
        tapButton(t("hs.newLabOrder"));
        save();
        tapStarting("LAB-");
        // The order is pushed through each stage in turn: specimen collected, received,
        // processing, result entered, verified, released. Only then is it billed.
        tapButton(t("hs.collectSpecimen"));
        tapButton(t("hs.receive"));
        tapButton(t("hs.startProcess"));
        tapButton(t("hs.enterResult"));
        type(t("hs.resultValue"), "10.5");
        save();
        tapButton(t("hs.verify"));
        tapButton(t("hs.release"));
        tapButton(t("hs.billOrder"));
        Map<String, Object> res = hs().live("labResults").get(0);
        assertEquals("released", res.get("status"));
        assertEquals(40000L, hs().live("invoices").get(0).get("grossPaisa"));
    }

    @Test public void pharmacyPurchaseTwoBatchesPrescribeDispenseEarliestExpiryAndReturn() {
        hospital();
        tile("hs.pharmacy");
        tapButton("+ " + t("hs.addMedication"));
        type(t("hs.medName"), "Panadol");
        type(t("hs.salePriceRs"), "3");
        save();
        tapButton("+ " + t("hs.addMedication"));
        type(t("hs.medName"), "Augmentin");
        type(t("hs.salePriceRs"), "40");
        save();
        // Two batches of 10 units each are bought. The later-expiring batch is entered first, so
        // any earliest-expiry choice cannot come from purchase order.
        for (String[] b : new String[][]{{"PN-LATE", "2032-01-31"}, {"PN-EARLY", "2030-06-30"}}) {
            tapButton(t("hs.purchase"));
            type(t("hs.batchNo"), b[0]);
            type(t("hs.expiry"), b[1]);
            type(t("hs.qty"), "10");
            type(t("hs.unitCostRs"), "1");
            save();
        }
        assertTrue(shows(t("hs.stockOnHand") + ": 20"));
        // A prescription for 12 units is more than either batch holds, so dispensing has to draw
        // from both.
        tapButton("+ " + t("hs.newPrescription"));
        type(t("hs.qty"), "12");
        save();
        tapButton(t("hs.signRx"));
        tapButton(t("hs.dispense"));
        save();
        // The first live medication is taken to be Panadol, the first one added.
        String pn = (String) hs().live("medications").get(0).get("id");
        long early = 0, late = 0;
        for (Map<String, Object> b : hs().stockBatches(pn)) {
            if ("PN-EARLY".equals(b.get("batchNo"))) early = (Long) b.get("qty");
            if ("PN-LATE".equals(b.get("batchNo"))) late = (Long) b.get("qty");
        }
        // Earliest expiry first: PN-EARLY, expiring 2030-06-30, gives all 10 units and drops to 0.
        // PN-LATE gives the remaining 2 and drops from 10 to 8.
        assertEquals(0, early);
        assertEquals(8, late);
        tapButton(t("hs.returnDispense"));
        type(t("hs.rejectReason"), "Wrong strength");
        save();
        // Returning the dispense puts all 12 units back, bringing stock to 20 again.
        assertEquals(20, hs().stockOnHand(pn));
    }

    @Test public void wardAdmissionDepositNotesRoundsTransferAndDischarge() {
        hospital();
        tile("hs.ward");
        tapButton("+ " + t("hs.addWard"));
        type(t("hs.wardName"), "General");
        type(t("hs.tariffRs"), "2000");
        save();
        tapButton("+ " + t("hs.addBed"));
        type(t("hs.bedLabel"), "G-1");
        save();
        tapButton("+ " + t("hs.addBed"));
        type(t("hs.bedLabel"), "G-2");
        save();
        tapButton("+ " + t("hs.admit"));
        save();
        // This is the first admission number, so the prefix picks the admission just created.
        tapStarting("ADM-00001");
        tapButton(t("hs.deposit"));
        type(t("hs.amountRs"), "5000");
        save();
        tapButton("+ " + t("hs.nursingNote"));
        type(t("hs.noteText"), "BP 130/85, comfortable");
        save();
        // Two rounds are saved with a 1000 Rs charge each.
        for (int i = 0; i < 2; i++) {
            tapButton(t("hs.round"));
            type(t("hs.roundChargeRs"), "1000");
            save();
        }
        // After the second round the duplicate-round confirmation is expected. The next tap on the
        // round label must still leave exactly two rounds recorded.
        assertTrue(screen().contains(t("hs.confirmDupRound")));
        tapButton(t("hs.round"));
        assertEquals(2, HsCore.listOf(hs().live("admissions").get(0).get("rounds")).size());
        tapButton(t("hs.transferBed"));
        pickItem("G-2");
        assertTrue(shows("General / G-1 → General / G-2"));
        tapButton(t("hs.discharge"));
        type(t("hs.dischargeSummary"), "Recovered");
        save();
        Map<String, Object> inv = hs().live("invoices").get(0);
        // The discharge invoice is expected to be 400000 paisa (Rs 4000) and fully paid. The Rs
        // 5000 deposit covers it, and the shared text shows Rs 4000 as applied.
        assertEquals(400000L, inv.get("grossPaisa"));
        assertEquals(400000L, inv.get("paidPaisa"));
        assertTrue(screen().contains(HsUi.str(inv.get("invoiceNo"))));
        back();
        assertTrue(shows("Recovered"));
        assertTrue(sharedText(0).contains(t("hs.depositApplied") + ": " + rs(4000)));
    }

    @Test public void otScheduleCompleteChecklistAndBill() {
        hospital();
        tile("hs.ot");
        tapButton("+ " + t("hs.scheduleOT"));
        type(t("hs.procedure"), "Appendectomy");
        type(t("hs.packageRs"), "60000");
        save();
        tapStarting("OT-");
        // Completing the case with no checklist items ticked is expected to fail with
        // checklist_incomplete. The loop then ticks every item in OT_CHECKLIST.
        tapButton(t("hs.completeOT"));
        save();
        assertEquals(t("hs.err.checklist_incomplete"), toast());
        for (String k : HsCore.OT_CHECKLIST) tapStarting(t("hs.chk." + k) + ": ");
        type(t("hs.opNote"), "Uneventful");
        save();
        tapButton(t("hs.billOT"));
        // A 60000 Rs package becomes 6000000 paisa on the OT invoice.
        assertEquals(6000000L, hs().live("invoices").get(0).get("grossPaisa"));
        assertEquals("completed", hs().live("otCases").get(0).get("status"));
    }

    @Test public void billingLinesDiscountReverseAndDoctorStatement() {
        hospital();
        visit();
        tapButton(t("hs.createInvoice"));
        // The manual line adds 150 × 2 = 300 to the 800 consultation, giving the 1100 checked
        // after finalizing.
        tapButton("+ " + t("hs.addLine"));
        type(t("hs.manualLabel"), "Injection");
        type(t("hs.rate"), "150");
        type(t("hs.qty"), "2");
        save();
        tapButton(t("hs.finalizeInvoice"));
        assertTrue(shows(rs(1100)));
        tapButton(t("hs.requestDiscount"));
        type(t("hs.amount"), "100");
        save();
        tapStarting(t("hs.collect") + " —");
        save();
        Map<String, Object> inv = hs().live("invoices").get(0);
        // Net is 1100 − 100 discount = 1000 Rs = 100000 paisa. Collecting the full balance leaves
        // 0.
        assertEquals(100000L, inv.get("netPaisa"));
        assertEquals(0L, HsCore.invoiceBalance(inv));
        back();
        tapButton(t("hs.finalize"));
        tapButton(t("hs.finalize"));
        back(); back(); back();
        tile("hs.statement");
        tapButton(t("hs.viewStatement"));
        // The doctor's statement is expected to show the same 1100 billed through the encounter.
        assertTrue(shows(t("hs.statement") + " — Dr. Saleem"));
        assertTrue(shows(rs(1100)));
        back(); back();
        tile("hs.billing");
        tap("HRC-00001");
        tapButton(t("hs.reverse"));
        type(t("hs.reason"), "Cheque bounced");
        save();
        // In the role the test is running in, reversing this receipt is refused with
        // cashier_cannot_reverse_own_receipt. After switching to admin the reversal goes through.
        assertEquals(t("hs.err.cashier_cannot_reverse_own_receipt"), toast());
        back(); back();
        tile("hs.settings");
        tapButton(HsUi.roleName("admin"));
        tapButton(t("hs.roleConfirmYes"));
        back();
        tile("hs.billing");
        tap("HRC-00001");
        tapButton(t("hs.reverse"));
        type(t("hs.reason"), "Cheque bounced");
        save();
        assertEquals("reversed", hs().live("receipts").get(0).get("status"));
        // Reversing the receipt takes the payment off the invoice, so the balance returns to the
        // full 100000 paisa net.
        assertEquals(100000L, HsCore.invoiceBalance(hs().live("invoices").get(0)));
    }

    @Test public void doctorsContractServicePriceAndPayment() {
        hospital();
        tile("hs.doctors");
        assertTrue(shows(t("hs.consultFee") + " " + rs(800)));
        tapButton("+ " + t("hs.newService"));
        type(t("hs.name"), "X-Ray Chest");
        type(t("hs.price"), "1200");
        save();
        tap("X-Ray Chest");
        type(t("hs.price"), "1500");
        save();
        // Editing the service replaces its price: 1500 Rs is stored as 150000 paisa, not the first
        // 1200.
        assertEquals(150000L, hs().live("serviceCatalog").get(0).get("pricePaisa"));
        tapButton(t("hs.pay"));
        type(t("hs.amount"), "2000");
        save();
        assertEquals(200000L, hs().live("doctorPayments").get(0).get("amountPaisa"));
    }

    @Test public void approvalsOwnerDecidesCashiersRequestsButCashierSeesOwnRequest() {
        hospital();
        visit();
        billAndCollect();
        back(); back(); back(); back();
        tile("hs.settings");
        // In the cashier role the refund becomes an approval request rather than a direct refund.
        tapButton(HsUi.roleName("cashier"));
        tapButton(t("hs.roleConfirmYes"));
        back();
        tile("hs.billing");
        tap("HRC-00001");
        tapButton(t("hs.requestRefund"));
        type(t("hs.amount"), "300");
        save();
        assertEquals(t("hs.approvalSent"), toast());
        back(); back();
        tapButton("✅ " + t("hs.approvals"));
        // The requester sees the request as their own and gets no approve button. Switching back
        // to owner lets it be decided.
        assertTrue(shows(t("hs.ownRequest")));
        assertFalse(shows(t("hs.approve")));
        tapButton(t("hs.backToOwner"));
        assertTrue(shows(t("hs.appr.refund") + " · " + rs(300)));
        assertTrue(shows("HRC-00001 · " + t("hs.requestedBy") + ": " + HsUi.roleName("cashier")));
        tapButton(t("hs.approve"));
        assertEquals("approved", hs().live("approvals").get(0).get("status"));
        // Approving the 300 Rs refund records 30000 paisa as refunded on the receipt.
        assertEquals(30000L, hs().live("receipts").get(0).get("refundedPaisa"));
    }

    @Test public void auditShowsChecksGapsAndLog() {
        hospital();
        visit();
        billAndCollect();
        back(); back(); back(); back();
        tile("hs.audit");
        // After one consultation billed and collected, the audit is expected to show a balanced
        // trial balance, zero gaps, a receipt_collect log entry and no failed check mark.
        assertTrue(shows("✓ " + t("hs.check.trialBalanceBalanced")));
        assertTrue(shows(t("hs.totalGaps") + ": 0"));
        assertTrue(screen().contains("receipt_collect"));
        assertFalse(screen().contains("✗"));
    }

    @Test public void settingsProfileAndRoleSwitch() {
        hospital();
        tile("hs.settings");
        assertTrue(shows("City Hospital"));
        // Switching to reception shows a role warning and hides owner-only actions such as setup.
        // backToOwner restores the owner role.
        tapButton(HsUi.roleName("reception"));
        tapButton(t("hs.roleConfirmYes"));
        assertTrue(shows(t("hs.roleWarn")));
        assertEquals("reception", hs().role());
        assertFalse(shows(t("hs.setup")));
        tapButton(t("hs.backToOwner"));
        assertEquals("owner", hs().role());
    }
}
