/*
 * Drives the clinic module through its screens, then checks both what is shown and the stored
 * records. Each test begins with clinic() and builds its own patients, drugs, purchases and visits
 * through base-class helpers. Money typed in rupees is asserted in paisa (rupees × 100), and
 * numbered records such as CMRN-000001, VIS-00001 and RX-00001 start from one in each test. Many
 * checks read live record lists by position, so the order of steps inside a test matters.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Clinic jobs, each from MainActivity: Menu → Settings → Modules → Special systems → Clinic,
 *  on patients and medicines entered through the screens. */
public class ClinicJobsTest extends ClinicTestBase {

    /**
     * Today as the clinic code computes it, so expected dates match what the screens and records
     * use.
     */
    private static String today() { return MmCore.todayISO(); }

    /**
     * Stock left in the first live batch with this batch number; a batch never recorded fails the
     * test rather than reading as zero.
     */
    private long onHand(String batchNo) {
        for (Map<String, Object> b : cl().live("inventoryBatches"))
            if (batchNo.equals(b.get("batchNo"))) return cl().batchOnHand((String) b.get("id"));
        throw new AssertionError("no batch " + batchNo);
    }

    /**
     * Adds the two drugs most prescription tests need; later steps pick them by name.
     */
    private void twoDrugs() {
        addDrug("Amoxicillin", "500mg", "Capsule", "20");
        addDrug("Paracetamol", "500mg", "Tablet", "5");
    }

    /** On the visit workspace: bill created, finalized and (when given) collected in cash. */
    private void billAndCollect(String collectRs) {
        tapButton("+ " + t("cl.createInvoice"));
        tapButton(t("cl.finalizeInvoice"));
        // A null amount stops after finalizing, leaving the whole bill outstanding.
        if (collectRs != null) {
            tapButton(t("cl.collect"));
            type(t("cl.priceRs"), collectRs);
            save();
        }
    }

    @Test public void registrationRefusedForEmptyNameThenDuplicateWarned() {
        clinic();
        clTile("cl.clinicPatients");
        tapButton("+ " + t("cl.addPatient"));
        // The first save has a phone but no name and must be refused with the name error.
        type(t("cl.phone"), "03001112223");
        save();
        assertEquals(t("cl.err.name_required"), toast());
        type(t("cl.patName"), "Ayesha Khan");
        save();
        assertTrue(screen().contains("CMRN-000001 · Ayesha Khan"));
        tapButton("+ " + t("cl.addPatient"));
        // Different name, same phone with a dash; the warning lists the first patient with the
        // phone as digits only, so the match ignores the dash.
        type(t("cl.patName"), "Ayesha K.");
        type(t("cl.phone"), "0300-1112223");
        save();
        assertTrue(screen().contains("CMRN-000001 · Ayesha Khan · 03001112223"));
        // Confirming the warning still registers the second patient, giving two.
        tapButton(t("cl.dupConfirm"));
        assertEquals(2, cl().live("patients").size());
    }

    @Test public void dashboardShowsTodaysCollectionVisitAndStockValue() {
        clinic();
        setFee("500");
        registerPatient("Bilal Ahmed", "03011234567");
        twoDrugs();
        // Ten units bought at 10 each give the stock value of 100 checked below.
        purchase("Amoxicillin", "B1", "2031-06-30", "10", "10");
        startVisit("Bilal Ahmed");
        billAndCollect("500");
        back(); back();
        String s = screen();
        assertTrue(s.contains("Shifa Clinic"));
        // 500 is the day's collected fee and 100 the stock value from the purchase above.
        assertTrue(s.contains(rs(500)));
        assertTrue(s.contains(rs(100)));
        assertTrue(s.contains("VIS-00001 · CMRN-000001 · Bilal Ahmed"));
        assertEquals(1L, cl().dashboard(today()).get("patientsSeen"));
    }

    @Test public void patientRecordSafetyAllergyHistoryEditAndTimeline() {
        clinic();
        registerPatient("Sana Malik", "03021234567");
        clTile("cl.clinicPatients");
        tap("Sana Malik");
        // A new patient's allergy status starts as unknown until recorded.
        assertTrue(shows(t("cl.allergyUnknown")));
        tapButton(t("cl.allergyBanner") + " — " + t("cl.editItem"));
        choose(t("cl.nkda"), t("cl.yesLbl"));
        choose(t("cl.pregnancyStatus"), t("cl.pg_pregnant"));
        save();
        assertTrue(shows("✓ " + t("cl.nkda")));
        assertTrue(shows(t("cl.pregnancyStatus") + ": " + t("cl.pg_pregnant")));
        tapButton("+ " + t("cl.addAllergy"));
        type(t("cl.substance"), "Penicillin");
        type(t("cl.reaction"), "Rash");
        save();
        // An allergy saved without choosing a severity shows as moderate.
        assertTrue(shows("⚠ " + t("cl.allergyBanner") + ": Penicillin (moderate)"));
        tapButton("+ " + t("cl.addHistory"));
        type(t("cl.histText"), "Asthma since 2010");
        save();
        assertTrue(shows("Asthma since 2010"));
        tapButton(t("cl.editItem"));
        type(t("cl.patName"), "Sana Malik Khan");
        save();
        assertTrue(shows("CMRN-000001 · Sana Malik Khan"));
        // Starting a visit and leaving at once still leaves a visit dated today on the timeline.
        tapButton("+ " + t("cl.startVisit"));
        back();
        tap("Sana Malik Khan");
        assertTrue(shows("VIS-00001 · " + today()));
    }

    @Test public void followUpsDueTodayMarkedDoneAndMissed() {
        clinic();
        registerPatient("Usman Ali", "03031111111");
        registerPatient("Hina Shah", "03032222222");
        for (String p : new String[]{"Usman Ali", "Hina Shah"}) {
            startVisit(p);
            // Each visit sets its follow-up for today and is signed off, so both become due today.
            type(t("cl.followUpDate"), today());
            tapButton(t("cl.signOff"));
            back(); back();
        }
        assertEquals(2L, cl().dashboard(today()).get("followUpsDue"));
        clTile("cl.clinicPatients");
        assertTrue(shows(t("cl.followUps") + " — " + t("cl.today")));
        // One follow-up is marked done and the other missed; once none are left, the today heading
        // goes.
        tapButton(t("cl.markDone"));
        tapButton(t("cl.markMissed"));
        assertFalse(shows(t("cl.followUps") + " — " + t("cl.today")));
        String st = "";
        // Statuses are read in stored order: the first patient's done, the second's missed.
        for (Map<String, Object> f : cl().live("followUps")) st += f.get("status") + " ";
        assertEquals("done missed ", st);
    }

    @Test public void visitVitalsDiagnosesSignAddendumAndClose() {
        clinic();
        registerPatient("Kamran Aziz", "03041234567");
        startVisit("Kamran Aziz");
        type(t("cl.chiefComplaint"), "Fever 3 days");
        type(t("cl.bp"), "120/80");
        type(t("cl.pulse"), "88");
        type(t("cl.diagnosis"), "Typhoid fever");
        type(t("cl.icd10"), "A01.0");
        tapButton("+ " + t("cl.diagnosis"));
        type(t("cl.clinicalNote"), "Widal positive");
        tapButton(t("cl.saveDraft"));
        assertEquals(t("cl.draftSaved"), toast());
        assertTrue(shows("• Typhoid fever (A01.0)"));
        tapButton(t("cl.signOff"));
        assertTrue(shows(t("cl.noteLocked")));
        assertTrue(shows("120/80"));
        tapButton("+ " + t("cl.addAddendum"));
        type(t("cl.clinicalNote"), "Blood culture sent");
        save();
        assertTrue(shows("Blood culture sent"));
        tapButton(t("cl.closeVisit"));
        Map<String, Object> e = cl().live("encounters").get(0);
        assertEquals("closed", e.get("status"));
        assertEquals("Fever 3 days", e.get("chiefComplaint"));
    }

    @Test public void visitShowsAllSixVitalsSideBySideAndStoresThem() {
        clinic();
        registerPatient("Kamran Aziz", "03041234567");
        startVisit("Kamran Aziz");
        List<String> hints = Arrays.asList(t("cl.bp"), t("cl.pulse"), t("cl.temp"), t("cl.spo2"), t("cl.weight"), t("cl.respRate"));
        List<String> vals = Arrays.asList("120/80", "88", "99", "97", "70", "18");
        int shown = 0;
        for (View v : views(top())) {
            // Only fields with a width after layout count, so a vital that is hidden or has zero
            // width makes the count fall short of six.
            int i = v instanceof EditText ? hints.indexOf(String.valueOf(((EditText) v).getHint())) : -1;
            if (i >= 0 && v.getWidth() > 0) { ((EditText) v).setText(vals.get(i)); shown++; }
        }
        assertEquals(6, shown);
        tapButton(t("cl.saveDraft"));
        Map<String, Object> vt = MmCore.mapOf(cl().live("encounters").get(0).get("vitals"));
        // The six values are stored under their own keys in the visit's vitals map, matching the
        // order typed.
        assertEquals(vals, Arrays.asList(vt.get("bp"), vt.get("pulse"), vt.get("tempF"), vt.get("spo2"), vt.get("weightKg"), vt.get("respRate")));
    }

    @Test public void prescriptionAlertOverrideSignAmendShareTemplateAndCancel() {
        clinic();
        registerPatient("Farah Naz", "03051234567");
        twoDrugs();
        clTile("cl.clinicPatients");
        tap("Farah Naz");
        tapButton("+ " + t("cl.addAllergy"));
        type(t("cl.substance"), "Amoxicillin");
        save();
        tapButton("+ " + t("cl.startVisit"));
        tapButton("+ " + t("cl.prescription"));
        // The allergy recorded above to Amoxicillin makes this line raise an alert.
        rxLine("Amoxicillin", "15");
        rxLine("Paracetamol", "10");
        assertTrue(shows("Amoxicillin 500mg (Capsule)"));
        tapButton(t("cl.signRx"));
        // Signing with an unresolved alert is refused; an override with a reason resolves it.
        assertTrue(toast().startsWith(t("cl.err.rx_alerts_unresolved")));
        tapButton(t("cl.overrideBtn"));
        type(t("cl.reason"), "Tolerated before, observed");
        save();
        assertTrue(screen().contains("✓ " + t("cl.overriddenLbl")));
        tapButton(t("cl.saveAsTemplate"));
        type(t("cl.templateName"), "Throat infection");
        save();
        tapButton(t("cl.signRx"));
        tapButton(t("cl.addRxAmendment"));
        type(t("cl.clinicalNote"), "Stop if rash appears");
        save();
        String txt = sharedText(0);
        assertTrue(txt.contains("RX-00001"));
        // The shared text carries the prescription number and each line's dose.
        assertTrue(txt.contains("Amoxicillin 500mg (Capsule) — 1 cap · TDS"));
        back();
        tap("Farah Naz");
        tapButton("+ " + t("cl.startVisit"));
        tapButton("+ " + t("cl.prescription"));
        tapButton(t("cl.applyTemplate"));
        pickItem("Throat infection");
        assertTrue(shows("Paracetamol 500mg (Tablet)"));
        tapButton(t("cl.cancelRx"));
        type(t("cl.cancelReason"), "Patient prefers syrup");
        save();
        // The second visit's prescription, built from the template, is the one cancelled; applying
        // the template once raises its use count to 1.
        assertEquals("cancelled", cl().live("prescriptions").get(1).get("status"));
        assertEquals(1L, cl().live("rxTemplates").get(0).get("useCount"));
    }

    @Test public void dispenseTakesEarliestExpiryFirstAndReturnRestoresStock() {
        clinic();
        registerPatient("Zain Abbas", "03061234567");
        twoDrugs();
        // A-LATE: 20 at 10 each; A-EARLY: 10 at 12 each with an earlier expiry; P-1: 30 at 2 each.
        purchase("Amoxicillin", "A-LATE", "2031-06-30", "20", "10");
        purchase("Amoxicillin", "A-EARLY", "2030-03-31", "10", "12");
        purchase("Paracetamol", "P-1", "2031-01-31", "30", "2");
        startVisit("Zain Abbas");
        tapButton("+ " + t("cl.prescription"));
        rxLine("Amoxicillin", "15");
        rxLine("Paracetamol", "6");
        tapButton(t("cl.signRx"));
        // The dispense button counts 15 + 6 = 21 units.
        tapStarting(t("cl.dispense") + " (21)");
        save();
        // Earliest expiry first: A-EARLY gives all 10, A-LATE the other 5 (20 − 5 = 15), and P-1
        // goes 30 − 6 = 24.
        assertEquals(0, onHand("A-EARLY"));
        assertEquals(15, onHand("A-LATE"));
        assertEquals(24, onHand("P-1"));
        assertTrue(shows(t("cl.dispensedLbl") + " 15"));
        tapButton(t("cl.returnMeds"));
        pickIndex(0);
        type(t("cl.qty"), "5");
        type(t("cl.reason"), "Course changed");
        save();
        // A return without confirming the stock came back physically is refused.
        assertEquals(t("cl.err.physical_return_not_confirmed"), toast());
        tapStarting(t("cl.physicalReturn"));
        save();
        // Index 0 picks the A-EARLY line, so the 5 returned go back to that batch.
        assertEquals(5, onHand("A-EARLY"));
        // Cost in paisa at each batch's purchase price: 10 × 1200 + 5 × 1000 + 6 × 200 = 18200,
        // less 5 × 1200 returned, gives 12200.
        assertEquals(10 * 1200 + 5 * 1000 + 6 * 200 - 5 * 1200L, cl().profitView(today(), today()).get("cogsPaisa"));
    }

    @Test public void visitBillLinesFinalizeCollectReverseDiscountRefundAndShare() {
        clinic();
        setFee("500");
        clTile("cl.clinicSettings");
        tapButton("+ " + t("cl.addService"));
        type(t("cl.svcName"), "Nebulization");
        type(t("cl.priceRs"), "300");
        save();
        back();
        registerPatient("Rehana Bibi", "03071234567");
        startVisit("Rehana Bibi");
        tapButton("+ " + t("cl.createInvoice"));
        tapButton("+ " + t("cl.addLine"));
        choose(t("cl.services"), "Nebulization");
        type(t("cl.qty"), "2");
        save();
        tapButton("+ " + t("cl.addLine"));
        type(t("cl.svcName"), "Dressing");
        type(t("cl.priceRs"), "150");
        type(t("cl.qty"), "3");
        save();
        // Free-typed line: 3 × 150 = 450.
        assertTrue(shows("• Dressing × 3 — " + rs(450)));
        // Bill total: fee 500 + Nebulization 2 × 300 = 600 + Dressing 450 = 1550.
        assertTrue(shows(rs(1550)));
        tapButton(t("cl.finalizeInvoice"));
        tapButton(t("cl.collect"));
        type(t("cl.priceRs"), "1000");
        save();
        // The first receipt is reversed with a reason and 1000 collected again, so paid stays
        // 1000, not 2000.
        tapButton(t("cl.reverseReceipt"));
        type(t("cl.reverseReason"), "Wrong amount keyed");
        save();
        assertEquals("reversed", cl().live("receipts").get(0).get("status"));
        tapButton(t("cl.collect"));
        type(t("cl.priceRs"), "1000");
        save();
        tapButton(t("cl.reqDiscount"));
        type(t("cl.discount"), "50");
        save();
        tapButton(t("cl.reqRefund"));
        type(t("cl.refund"), "200");
        save();
        Map<String, Object> inv = cl().live("invoices").get(0);
        // Net 1500 is 1550 less the 50 discount, which took effect at once while the refund
        // request at index 1 stays pending; balance is 1500 − 1000 = 500, or 50000 paisa.
        assertEquals(150000L, inv.get("netPaisa"));
        assertEquals(100000L, inv.get("paidPaisa"));
        assertEquals(50000L, ClCore.invoiceBalance(inv));
        assertEquals("pending", cl().live("approvals").get(1).get("status"));
        String txt = sharedText(0);
        assertTrue(txt.contains("INV-00001"));
        assertTrue(txt.contains("• Dressing × 3 — " + rs(450)));
    }

    @Test public void billingLedgerListsInvoicesWithOutstandingTotal() {
        clinic();
        setFee("400");
        registerPatient("Nadia Parveen", "03081234567");
        startVisit("Nadia Parveen");
        billAndCollect("150");
        back(); back();
        clTile("cl.clinicBilling");
        // Fee 400 less the 150 collected leaves 250 outstanding.
        assertTrue(shows(t("cl.outstanding") + ": " + rs(250)));
        assertTrue(shows("RCP-00001 · " + rs(150)));
        tap("INV-00001");
        assertTrue(shows(t("cl.billForVisit")));
    }

    @Test public void dispensaryExpiryAlertCardBatchesWriteOffAdjustSupplierAndDeactivate() {
        clinic();
        addDrug("Amoxicillin", "500mg", "Capsule", "20");
        clTile("cl.clinicDispensary");
        tapButton("+ " + t("cl.addSupplier"));
        type(t("cl.supplier"), "Medi Traders");
        save();
        assertTrue(shows("• Medi Traders"));
        tapButton(t("cl.editItem"));
        type(t("cl.drapReg"), "REG-0456");
        save();
        back();
        // An expiry 20 days ahead puts the batch in the expiry alert list with its days left.
        String soon = LocalDate.parse(today()).plusDays(20).toString();
        purchase("Amoxicillin", "A-SOON", soon, "10", "10");
        clTile("cl.clinicDispensary");
        assertTrue(shows("A-SOON · " + soon + " · 20 " + t("cl.daysLeft")));
        tapButton(t("cl.drugCard"));
        assertTrue(shows("REG-0456"));
        tapButton(t("cl.save"));
        tapButton(t("cl.batches"));
        tapButton(t("cl.writeOff"));
        // Write-off asks for a reason after the quantity, hence the second save; 10 − 2 = 8.
        type(t("cl.qty"), "2");
        save();
        type(t("cl.reason"), "Strip torn");
        save();
        assertEquals(8, onHand("A-SOON"));
        tapButton(t("cl.save"));
        tapButton(t("cl.batches"));
        tapButton(t("cl.adjustStock"));
        // A delta of −3 lowers the same batch from 8 to 5, again with a reason.
        type(t("cl.qtyDelta"), "-3");
        save();
        type(t("cl.reason"), "Count correction");
        save();
        assertEquals(5, onHand("A-SOON"));
        tapButton(t("cl.save"));
        tapButton(t("cl.deactivate"));
        assertTrue(shows(t("cl.inactive")));
    }

    @Test public void purchaseRefusesExpiredStockThenRecordsBatchWithBonus() {
        clinic();
        addDrug("Amoxicillin", "500mg", "Capsule", "20");
        clTile("cl.clinicPurchases");
        tapButton("+ " + t("cl.recordPurchase"));
        type(t("cl.batchNo"), "X-1");
        // A past expiry is refused; after changing only the date, the same form saves.
        type(t("cl.expiryDate"), "2020-01-31");
        type(t("cl.qty"), "10");
        type(t("cl.bonusQty"), "2");
        type(t("cl.purchasePrice"), "12");
        save();
        assertEquals(t("cl.err.expired_stock_purchase"), toast());
        type(t("cl.expiryDate"), "2031-01-31");
        save();
        assertTrue(shows("PUR-00001 · Amoxicillin"));
        // 10 bought plus 2 bonus give 12 on hand, while the cost of 120 is 10 × 12, the bonus
        // units adding nothing.
        assertTrue(shows("X-1 · 2031-01-31 · 10 + 2 · " + rs(120)));
        assertEquals(12, onHand("X-1"));
    }

    @Test public void libraryTemplatesSearchAndFavouriteDiagnoses() {
        clinic();
        addDrug("Amoxicillin", "500mg", "Capsule", "20");
        registerPatient("Imran Qureshi", "03091234567");
        startVisit("Imran Qureshi");
        tapButton("+ " + t("cl.prescription"));
        rxLine("Amoxicillin", "15");
        tapButton(t("cl.saveAsTemplate"));
        type(t("cl.templateName"), "Sore throat");
        save();
        back(); back();
        clTile("cl.clinicLibrary");
        assertTrue(shows("Sore throat"));
        tapButton("☆");
        assertTrue(shows("★ Sore throat"));
        tapButton(t("cl.renameLbl"));
        type(t("cl.templateName"), "Pharyngitis");
        save();
        // Searching part of a drug name lists the drug, the template with its use count and the
        // prescription that used it.
        type(t("cl.librarySearchPh"), "amox");
        tapButton(t("cl.search"));
        assertTrue(shows("Amoxicillin 500mg · "));
        assertTrue(shows("Pharyngitis (1)"));
        assertTrue(shows("RX-00001 · CMRN-000001 · Imran Qureshi"));
        tapButton("+ " + t("cl.addFavDiagnosis"));
        type(t("cl.diagnosis"), "Acute pharyngitis");
        save();
        assertTrue(shows("★ Acute pharyngitis"));
        // Deleting the only template leaves the empty-list message.
        tapButton(t("cl.deleteTemplate"));
        assertTrue(shows(t("cl.noTemplates")));
    }

    @Test public void approvalsDoctorApprovesOwnRefundAndRejectsCashiersDiscount() {
        clinic();
        setFee("1000");
        registerPatient("Saima Noor", "03101234567");
        startVisit("Saima Noor");
        billAndCollect("1000");
        // The doctor requests a 300 refund on the fully paid 1000 bill; the cashier role then
        // requests a 100 discount, stored as the second approval.
        tapButton(t("cl.reqRefund"));
        type(t("cl.refund"), "300");
        save();
        back(); back();
        switchRole("cashier");
        clTile("cl.clinicPatients");
        tap("Saima Noor");
        tap("VIS-00001");
        tapButton(t("cl.reqDiscount"));
        type(t("cl.discount"), "100");
        save();
        assertEquals("cashier", cl().live("approvals").get(1).get("requesterRole"));
        tapButton(t("cl.backToDoctor"));
        back(); back(); back();
        tapButton("✅ " + t("cl.clinicApprovals"));
        // After these two taps the refund stands at 300 (30000 paisa) and the discount at zero.
        tapButton(t("cl.approve"), 1);
        tapButton(t("cl.reject"));
        assertTrue(shows(t("cl.soloFlag")));
        Map<String, Object> inv = cl().live("invoices").get(0);
        assertEquals(30000L, inv.get("refundedPaisa"));
        assertEquals(0L, inv.get("discountPaisa"));
    }

    @Test public void cashbookSessionExpenseCloseWithVarianceAndDayCloseShare() {
        clinic();
        setFee("500");
        registerPatient("Tariq Mehmood", "03111234567");
        clTile("cl.clinicCashbook");
        tapButton(t("cl.openSession"));
        type(t("cl.openingCash"), "1000");
        save();
        back();
        startVisit("Tariq Mehmood");
        billAndCollect("500");
        back(); back();
        clTile("cl.clinicCashbook");
        tapButton("+ " + t("cl.addExpense"));
        type(t("cl.expDesc"), "Tea and sugar");
        type(t("cl.priceRs"), "200");
        save();
        // Expected cash: opening 1000 + fee 500 − expense 200 = 1300.
        assertTrue(shows(rs(1300)));
        tapButton(t("cl.closeSession"));
        type(t("cl.countedCash"), "1250");
        save();
        // Counted 1250 against 1300 gives a variance of −50, passed in paisa as −5000.
        assertTrue(shows(t("cl.variance") + " " + MmCore.fmtFull(-5000)));
        String txt = sharedText(0);
        assertTrue(txt.contains(t("cl.collectionsToday") + ": " + rs(500)));
        // Profit for the day is the 500 fee less the 200 expense.
        assertTrue(txt.contains(t("cl.profit") + ": " + rs(300)));
    }

    @Test public void reportsShowProfitFromJournalAndTopDiagnoses() {
        clinic();
        setFee("500");
        addDrug("Paracetamol", "500mg", "Tablet", "5");
        purchase("Paracetamol", "P-1", "2031-01-31", "30", "2");
        registerPatient("Waqar Younis", "03121234567");
        startVisit("Waqar Younis");
        type(t("cl.diagnosis"), "Malaria");
        tapButton("+ " + t("cl.diagnosis"));
        tapButton(t("cl.signOff"));
        tapButton("+ " + t("cl.prescription"));
        rxLine("Paracetamol", "10");
        tapButton(t("cl.signRx"));
        tapStarting(t("cl.dispense") + " (10)");
        save();
        // The bill is left uncollected; the report figures below still include it.
        billAndCollect(null);
        back(); back();
        clTile("cl.clinicReports");
        // 500 is the fee, 50 the ten tablets billed, and 530 the 550 billed less their cost of 10
        // × 2 = 20.
        assertTrue(shows(rs(500)));
        assertTrue(shows(rs(50)));
        assertTrue(shows(rs(530)));
        assertTrue(shows("• Malaria × 1"));
    }

    @Test public void auditShowsReconcileChecksChainAndLog() {
        clinic();
        setFee("300");
        registerPatient("Asma Jahangir", "03131234567");
        startVisit("Asma Jahangir");
        billAndCollect("300");
        back(); back();
        // Back on the clinic home the reconcile line reports every check passing.
        assertTrue(shows(t("cl.reconcile") + ": ✓ " + t("cl.allChecksOk")));
        clTile("cl.clinicAudit");
        assertTrue(shows("✓ trialBalanceBalanced"));
        assertTrue(shows(t("cl.chainValid") + ": ✓"));
        assertTrue(shows(t("cl.seqGaps") + ": 0"));
        assertTrue(screen().contains(" · receipt_collect · "));
        // No failed mark may appear anywhere on the audit screen.
        assertFalse(screen().contains("✗"));
    }

    @Test public void settingsProfileServicesListsAndRoleSwitch() {
        clinic();
        clTile("cl.clinicSettings");
        type(t("cl.clinicName"), "Noor Clinic");
        type(t("cl.doctorName"), "Dr. Hamid");
        type(t("cl.consultFee"), "700");
        // The settings screen has two save buttons: index 0 for the profile, index 1 for the lists
        // below it.
        tapButton(t("cl.save"), 0);
        type(t("cl.expiryAlertDays"), "45, 15");
        type(t("cl.expCategories"), "Rent, Tea");
        tapButton(t("cl.save"), 1);
        tapButton("+ " + t("cl.addService"));
        type(t("cl.svcName"), "ECG");
        type(t("cl.priceRs"), "800");
        save();
        tapButton(t("cl.editItem"));
        type(t("cl.priceRs"), "900");
        save();
        assertTrue(shows("ECG · " + rs(900)));
        Map<String, Object> s = cl().settings();
        // Fee 700 stored as 70000 paisa.
        assertEquals(70000L, s.get("consultFeePaisa"));
        // Comma-separated entries are stored as lists, so 45, 15 becomes [45, 15].
        assertEquals("[45, 15]", String.valueOf(s.get("expiryAlertDays")));
        assertEquals("[Rent, Tea]", String.valueOf(s.get("expenseCategories")));
        tapButton(ClUi.roleName("receptionist"));
        tapButton(t("cl.roleConfirmYes"));
        assertTrue(shows(t("cl.roleWarn")));
        // In the receptionist role the add-service button is hidden.
        assertFalse(shows("+ " + t("cl.addService")));
        tapButton(t("cl.backToDoctor"));
        // Going back to doctor restores the role, and the renamed clinic shows on return.
        assertEquals("doctor", cl().role());
        back();
        assertTrue(shows("Noor Clinic"));
    }
}
