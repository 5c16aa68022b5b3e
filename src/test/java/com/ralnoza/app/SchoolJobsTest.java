/*
 * Walks each school module through the hub screens, then checks either the visible text or the
 * live record lists in ScUi.core(a). The private helpers build a shared fixture. structure()
 * creates the class "Grade 5" plus a subject and a classroom, and student() and challans() pick
 * that class, so tests that call them call structure() first. role() switches the acting role from
 * the settings tile, and the fee, finance and payroll tests switch roles between creating and
 * approving. Most helpers open a tile and back out again, so the next helper starts from the hub.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;


/** School jobs, each from MainActivity: Menu → Settings → Modules → Special systems → school hub. */
public class SchoolJobsTest extends MmScTestBase {

    /**
     * moreOpen is static, so it would carry over between tests in the same JVM. Resetting it keeps
     * every test's route to the hub the same.
     */
    @Before public void resetScreens() { SettingsModulesScr.moreOpen = false; }

    /**
     * Every test starts by turning on the school part and tapping the hub title, found by its
     * translated text.
     */
    private void hub() { partsOn("school"); tapExact(t("sc.title")); }

    private void tile(String key) { tapButton(t(key)); }

    private void save() { tapButton(t("mm.save")); }

    /**
     * Amounts are formatted in hundredths of a rupee, so rs(3000) passes 300000 to fmtFull. This
     * matches flatLateFee, where "50000" adds Rs 500.
     */
    private static String rs(long rupees) { return ScCore.fmtFull(rupees * 100); }

    /**
     * A refusal counts if the toast is either the translated message or ends with the raw code.
     * This keeps the check working whether or not the code has a translation.
     */
    private boolean refused(String code) {
        String s = toast();
        return s.equals(t("sc.err." + code)) || s.endsWith(": " + code);
    }

    /**
     * The add button is the full-width plus "＋" followed by the group's title. The escape here and
     * the literal character in other helpers are the same sign.
     */
    private void addToGroup(String groupKey, String name) {
        tapButton("\uff0b " + t(groupKey));
        type(t("sc.name"), name);
        save();
    }

    /** Academic structure: one class, one subject, one classroom. */
    private void structure() {
        tile("sc.academic");
        addToGroup("sc.classes", "Grade 5");
        addToGroup("sc.subjects", "Maths");
        addToGroup("sc.classrooms", "Room 1");
        back();
    }

    /**
     * Picks "Grade 5" in the class chooser, so structure() must have run first.
     */
    private void student(String first, String last) {
        tile("sc.students");
        tapButton("＋ " + t("sc.student.new"));
        type(t("sc.firstname"), first);
        type(t("sc.lastname"), last);
        choose(t("sc.classes"), "Grade 5");
        save();
        back();
    }

    private void staff(String name) {
        tile("sc.staff.alloc");
        tapButton("＋ " + t("sc.staff.new"));
        type(t("sc.name"), name);
        save();
        back();
    }

    /**
     * The chosen role stays in effect until the next role() call.
     */
    private void role(String role) {
        tile("sc.settings");
        tapButton(ScUi.roleName(role));
        back();
    }

    /** A fee structure of Rs 3000 for Grade 5 with its challans generated, due on the date. */
    private void challans(String due) {
        tile("sc.fees");
        tapButton("＋ " + t("sc.fee.structure"));
        type(t("sc.name"), "Term fee");
        choose(t("sc.classes"), "Grade 5");
        // The index is written as 0 + 3, which types into field 3.
        type(0 + 3, "3000");
        save();
        tapButton(t("sc.challan.generate"));
        type(t("sc.due"), due);
        save();
    }

    @Test public void dashboardCountsEnrolledStudents() {
        hub();
        structure();
        student("Ali", "Khan");
        student("Sara", "Ahmed");
        // The KPI tile shows the count and its label on separate lines.
        sees("2\n" + t("sc.kpi.students"));
    }

    @Test public void institutionSetupNamesTheHub() {
        hub();
        tile("sc.setup");
        tapButton(t("sc.setup.edit"));
        type(t("sc.inst.name"), "City Grammar School");
        save();
        back();
        sees("City Grammar School");
    }

    @Test public void academicStructureAddsClassSectionSubject() {
        hub();
        structure();
        tile("sc.academic");
        tapButton("\uff0b " + t("sc.sections"));
        type(t("sc.name"), "5-A");
        choose(t("sc.classes"), "Grade 5");
        save();
        // Each group title shows how many entries it holds in parentheses.
        sees(t("sc.classes") + " (1)");
        sees(t("sc.sections") + " (1)");
        sees("5-A\nGrade 5");
    }

    @Test public void admissionMovesThroughPipelineAndEnrols() {
        hub();
        tile("sc.admissions");
        tapButton("＋ " + t("sc.adm.new"));
        type(t("sc.firstname"), "Hamza");
        type(t("sc.guardian"), "Tariq");
        save();
        tapButton(t("sc.adm.screening"));
        tapButton(t("sc.adm.interview"));
        tapButton(t("sc.adm.approve"));
        // Each tap moves the admission one stage along the pipeline, and only the last one turns
        // it into a student record.
        tapButton(t("sc.adm.enroll"));
        sees(t("sc.status") + ": enrolled");
        back();
        tile("sc.students");
        tap("Hamza");
        // The guardian typed on the admission is carried over onto the enrolled student's profile.
        sees("Tariq");
    }

    @Test public void studentProfileStatusChangeKeepsHistory() {
        hub();
        structure();
        student("Ali", "Khan");
        tile("sc.students");
        tap("Ali Khan");
        tapButton(t("sc.status.withdraw"));
        // The profile keeps a status history entry of old → new.
        sees("enrolled → withdrawn");
    }

    @Test public void staffAndTeacherAllocation() {
        hub();
        structure();
        staff("Ms Amna");
        tile("sc.staff.alloc");
        tapButton("＋ " + t("sc.alloc.new"));
        type(t("sc.periods.week"), "6");
        // No teacher or class is picked, yet with one staff member and one class in the fixture
        // the saved allocation still names the teacher.
        save();
        sees("Ms Amna");
        assertEquals(1, ScUi.core(a).live("teacherAllocations").size());
    }

    @Test public void timetableRefusesAClash() {
        hub();
        structure();
        staff("Ms Amna");
        tile("sc.timetable");
        tapButton("＋ " + t("sc.tt.slot"));
        save();
        sees("Mon • " + t("sc.period") + " 1 • Grade 5");
        tapButton("＋ " + t("sc.tt.slot"));
        // A second slot saved with the same defaults falls on the same day, period and class, so
        // it is refused and only the first slot stays live.
        save();
        assertTrue(toast(), refused("timetable_conflict"));
        assertEquals(1, ScUi.core(a).live("timetableSlots").size());
    }

    @Test public void attendanceMarkedAndLeaveApproved() {
        hub();
        structure();
        student("Ali", "Khan");
        tapButton("✅ " + t("sc.attendance"));
        tapButton(t("sc.att.mark.students"));
        // The attendance chooser is labelled by the student's display name, built from the id of
        // the first live student.
        choose(ScUi.studentName(ScUi.core(a), ScCore.str(ScUi.core(a).live("students").get(0).get("id"))), "absent");
        save();
        sees("Ali Khan • absent");
        tapButton("＋ " + t("sc.leave.new"));
        type(t("sc.reason"), "Fever");
        save();
        tapButton(t("sc.approve"));
        sees("approved");
    }

    @Test public void feeCollectedGivesReceiptAndIsReversed() {
        hub();
        structure();
        student("Ali", "Khan");
        // The accountant collects the payment, and the principal later reverses it.
        role("accountant");
        challans(ScUi.today());
        tapButton(t("sc.pay"));
        type(t("sc.amount"), "3000");
        save();
        sees(t("sc.receipt.no"));
        sees(rs(3000));
        back(); back();
        role("principal");
        tile("sc.fees");
        // A payment row is labelled by its amount and its method.
        tap(rs(3000) + " • cash");
        tapButton(t("sc.reverse"));
        type(t("sc.reason"), "wrong student");
        tapButton(t("mm.save"));
        sees("reversed");
        back();
        // After the reversal the pay button shows again, so the challan counts as unpaid once
        // more.
        sees(t("sc.pay"));
    }

    @Test public void feePaymentWithEmptyAmountIsRefused() {
        hub();
        structure();
        student("Ali", "Khan");
        challans(ScUi.today());
        tapButton(t("sc.pay"));
        save();
        // Saving with no amount is refused, and no payment row is written.
        assertTrue(toast(), refused("invalid_amount"));
        assertTrue(ScUi.core(a).live("feePayments").isEmpty());
    }

    @Test public void overdueChallanListsDefaulterWithReminder() {
        hub();
        structure();
        student("Ali", "Khan");
        // The test relies on this fixed due date being in the past, which makes the challan
        // overdue.
        challans("2026-01-10");
        tapButton("⚠ " + t("sc.defaulters"));
        sees("Ali Khan");
        sees("2026-01-10");
        sees(rs(3000));
        sees("⚠");
        // Logging the reminder writes exactly one row to messageLogs.
        tapButton("✓ log");
        assertEquals(1, ScUi.core(a).live("messageLogs").size());
    }

    /**
     * The toggle is labelled with its current state, so it is only tapped when it still reads OFF.
     * The value is in paisa.
     */
    private void flatLateFee(String paisa, boolean switchOn) {
        tile("sc.settings");
        tapButton(t("sc.latefee.edit"));
        // Only the first call turns the toggle on. A later call would fail to find an "OFF"
        // button.
        if (switchOn) tapButton(t("sc.latefee") + ": OFF");
        type(t("sc.latefee.value"), paisa);
        save();
        back();
    }

    @Test public void lateFeeChargedOnceOnOverdueChallanAndAccruesOnPolicyRise() {
        hub();
        flatLateFee("50000", true);
        structure();
        student("Ali", "Khan");
        challans("2026-01-10");
        // The challan is generated after the policy is set and is already overdue, so the Rs 500
        // late fee is on it at once: 3000 + 500 = 3500.
        sees(rs(3500) + " • " + t("sc.paid"));
        tapButton("⏰ " + t("sc.accrue"));
        // Accruing again finds nothing to charge, so the late fee is never charged twice for the
        // same policy.
        assertEquals(t("sc.accrue") + ": 0 • " + rs(0), toast());
        back();
        flatLateFee("80000", false);
        tile("sc.fees");
        tapButton("⏰ " + t("sc.accrue"));
        // When the policy rises to Rs 800, accrual adds only the difference, 800 − 500 = 300, on
        // the one challan, making Rs 3800.
        assertEquals(t("sc.accrue") + ": 1 • " + rs(300), toast());
        sees(rs(3800) + " • " + t("sc.paid"));
    }

    @Test public void lateFeeFormSavedUnchangedKeepsThePolicy() {
        hub();
        tile("sc.settings");
        tapButton(t("sc.latefee.edit"));
        tapButton(t("sc.latefee") + ": OFF");
        choose(t("sc.latefee.type"), "per_day");
        type(t("sc.latefee.value"), "5000");
        save();
        tapButton(t("sc.latefee.edit"));
        // Saving the form without changes keeps the type and value that are already stored, rather
        // than resetting them to the form's defaults.
        save();
        // The settings list shows the policy type followed by its raw paisa value.
        sees("per_day 5000");
    }

    @Test public void financeJournalExpenseApprovalAndBudget() {
        hub();
        role("accountant");
        tile("sc.finance");
        tapButton("＋ " + t("sc.expense"));
        type(t("sc.name"), "Generator repair");
        type(t("sc.amount"), "90000");
        save();
        sees("Generator repair • " + rs(90000));
        tapButton(t("sc.approve"));
        // The accountant who entered the expense may not approve it.
        assertTrue(toast(), refused("separation_of_duties"));
        back();
        role("principal");
        tile("sc.finance");
        // The principal can approve and then pay the expense.
        tapButton(t("sc.approve"));
        tapButton(t("sc.pay"));
        sees("paid");
        tapButton("＋ " + t("sc.budget"));
        type(t("sc.name"), "Utilities");
        type(t("sc.amount"), "50000");
        save();
        sees("Utilities — " + rs(50000));
        tapButton("＋ " + t("sc.journal"));
        type(t("sc.memo"), "Opening cash");
        type(t("sc.amount"), "1000");
        save();
        sees("Opening cash");
    }

    @Test public void examMarksPublishedToReportCard() {
        hub();
        structure();
        student("Ali", "Khan");
        tile("sc.exams");
        tapButton("＋ " + t("sc.exam.session"));
        type(t("sc.name"), "Mid term");
        save();
        tapButton("＋ " + t("sc.marks"));
        choose(t("sc.students"), "Ali");
        type(t("sc.obtained"), "45");
        type(t("sc.total"), "50");
        save();
        // Each FLOW step is a from/to stage pair, and its button shows the one marksheet waiting
        // in parentheses. Tapping every step in order moves the marks through to publishing, which
        // puts them on the report card.
        for (String[] step : ScExamsScr.FLOW) tapButton(step[0] + " → " + step[1] + " (1)");
        sees("45.0/50.0");
        sees("Maths: 45.0/50.0");
    }

    @Test public void hrRecruitmentContractAppraisal() {
        hub();
        staff("Ms Amna");
        tile("sc.hr");
        tapButton("＋ " + t("sc.recruitment"));
        type(t("sc.name"), "Mr Bilal");
        save();
        tapButton("＋ " + t("sc.contracts"));
        // This field label is plain text and is not looked up through t().
        type("Position", "Maths teacher");
        save();
        tapButton("＋ " + t("sc.appraisals"));
        type(t("sc.period.label"), "2026");
        save();
        sees("Mr Bilal");
        sees("Maths teacher");
        assertEquals(1, ScUi.core(a).live("appraisals").size());
    }

    @Test public void payrollRunApprovedPaidWithPayslip() {
        hub();
        staff("Ms Amna");
        role("accountant");
        tile("sc.payroll");
        tapButton("\uFF0B " + t("sc.salary"));
        type(t("sc.basic"), "40000");
        save();
        tapButton("\uFF0B " + t("sc.run.payroll"));
        type(t("sc.period.label"), "Dec 2026");
        type(t("sc.period.month"), "2026-12");
        save();
        back();
        role("principal");
        tile("sc.payroll");
        // After the switch to principal, the run is approved and then paid from buttons with
        // literal labels.
        tapButton("\u2713 approve");
        tapButton("pay");
        sees("Ms Amna \u2022 Dec 2026");
        sees(rs(40000));
    }

    @Test public void curriculumUnitAndLessonPlan() {
        hub();
        structure();
        staff("Ms Amna");
        tile("sc.acadx");
        tapButton("＋ " + t("sc.curriculum"));
        type(t("sc.name"), "Fractions");
        save();
        tapButton("＋ " + t("sc.lessons"));
        type(t("sc.name"), "Adding fractions");
        choose(t("sc.curriculum"), "Fractions");
        save();
        sees("Fractions");
        sees("Adding fractions");
    }

    @Test public void lmsAssignmentAndResource() {
        hub();
        structure();
        tile("sc.lms");
        tapButton("＋ " + t("sc.assignments"));
        type(t("sc.name"), "Worksheet 1");
        type(t("sc.marks"), "10");
        save();
        tapButton("＋ " + t("sc.resources"));
        type(t("sc.name"), "Times tables chart");
        save();
        sees("Worksheet 1");
        sees("Times tables chart");
    }

    @Test public void questionBankAndOnlineExamAttempt() {
        hub();
        structure();
        student("Ali", "Khan");
        tile("sc.exams");
        tapButton("＋ " + t("sc.exam.session"));
        type(t("sc.name"), "Quiz");
        save();
        back();
        tile("sc.assess");
        tapButton("＋ " + t("sc.questions"));
        type(t("sc.name"), "2+2?");
        type(t("sc.options"), "3,4,5");
        type(t("sc.correct.index"), "1");
        type(t("sc.marks"), "1");
        save();
        sees("2+2?");
        tapButton("＋ " + t("sc.online.exam"));
        save();
        // Starting the online exam creates one attempt record.
        assertEquals(1, ScUi.core(a).live("examAttempts").size());
    }

    @Test public void safetyDisciplineAndVerifiedPickup() {
        hub();
        structure();
        student("Ali", "Khan");
        tile("sc.safety");
        tapButton("＋ " + t("sc.discipline"));
        type("Category", "Late");
        type(t("sc.description"), "Late three days");
        save();
        tapButton("＋ " + t("sc.pickups"));
        type(t("sc.name"), "Uncle Zafar");
        type("Relation", "uncle");
        save();
        tapButton("✓ verify");
        sees("Ali Khan — Late: Late three days");
        sees("Uncle Zafar • uncle");
        // Once the pickup is verified its verify button disappears.
        notSees("✓ verify");
    }

    @Test public void operationsLibraryAssetTicket() {
        hub();
        tile("sc.ops");
        tapButton("＋ " + t("sc.library"));
        type(t("sc.name"), "Oxford Atlas");
        type(t("sc.copies"), "3");
        save();
        tapButton("＋ " + t("sc.maintenance"));
        type(t("sc.name"), "Broken fan");
        save();
        sees("Oxford Atlas");
        sees("Broken fan");
    }

    @Test public void procurementVendorRequestAndOrder() {
        hub();
        tile("sc.proc");
        tapButton("＋ " + t("sc.vendors"));
        type(t("sc.name"), "Paper House");
        save();
        tapButton("＋ " + t("sc.purchases"));
        type(t("sc.name"), "A4 paper");
        type(t("sc.qty"), "10");
        type(t("sc.amount"), "12000");
        save();
        tapButton("✓ approve");
        tapButton("＋ PO");
        type(t("sc.qty"), "10");
        // The purchase order is raised from the approved request, and its vendor name appears on
        // screen.
        save();
        sees("Paper House");
        assertEquals(1, ScUi.core(a).live("purchaseOrders").size());
    }

    @Test public void transportVehicleAndRoute() {
        hub();
        tile("sc.transport");
        tapButton("＋ " + t("sc.vehicles"));
        type(t("sc.name"), "Van 1");
        type("Registration", "LEA-123");
        save();
        tapButton("＋ " + t("sc.routes"));
        type(t("sc.name"), "Model Town");
        choose(t("sc.vehicles"), "Van 1");
        save();
        sees("Van 1");
        sees("Model Town");
    }

    @Test public void insightsSummaryCountsEnrolledStudents() {
        hub();
        structure();
        student("Ali", "Khan");
        tile("sc.insights");
        sees("طلبہ (داخل): 1 · ");
    }

    @Test public void announcementPosted() {
        hub();
        tile("sc.comms");
        tapButton("＋ " + t("sc.announcement"));
        type(t("sc.name"), "Sports day");
        type(t("sc.body"), "Friday 9am");
        save();
        sees("Sports day");
    }

    @Test public void csvImportThenExport() {
        hub();
        tile("sc.import");
        tapButton(t("sc.import.csv"));
        type("CSV", "firstName,lastName\nAli,Khan\nSara,Ahmed");
        save();
        // The CSV has a header and two data rows, so two students are imported.
        assertTrue(toast().startsWith(t("sc.imported") + ": 2"));
        assertEquals(2, ScUi.core(a).live("students").size());
        tapButton(t("sc.export.csv"));
        // The export text is read straight from the core, not from the screen.
        assertTrue(ScUi.core(a).exportStudentsCSV().contains("Sara"));
    }

    @Test public void auditLogListsActionsAndChainVerifies() {
        hub();
        structure();
        tile("sc.audit");
        // The audit chain verifies and holds three entries, one for each save in structure().
        sees("✓ " + t("sc.chain.ok") + " (3)");
    }

    @Test public void settingsRoleSwitchMakesReadOnly() {
        hub();
        role("auditor");
        tile("sc.students");
        // The auditor role is read-only, so the students screen offers no add button.
        notSees("＋ " + t("sc.student.new"));
    }
}
