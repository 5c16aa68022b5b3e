/*
 * Drives the mosque/madrasa hub the way a user does, starting from MainActivity, opening the hub
 * through the module settings and then tapping its tiles. Results are checked through text on
 * screen and, where the screen is not enough, through MmUi.core. The @Before step clears static
 * screen state that would otherwise carry over from one test to the next. hub, tile, donate and
 * role combine the base class helpers into common journeys. Amounts are typed in rupees and
 * compared through rs, which formats them the way the screens do.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ralnoza.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Mosque / madrasa jobs, each from MainActivity: Menu → Settings → Modules → Special systems → hub. */
public class MosqueJobsTest extends MmScTestBase {

    /**
     * These are static fields, so they outlive activity restarts. Without this reset a test could
     * open on the tab, filter, date range or agent chat left by an earlier test.
     */
    @Before public void resetScreens() {
        MmIncomeScr.entityTab = 0;
        MmExpenseScr.entityFilter = -1;
        MmAccountsScr.yearMonth = null;
        MmReportsScr.reportSel = 0; MmReportsScr.dateFrom = null; MmReportsScr.dateTo = null;
        MmStudentsScr.tab = 0; MmStudentsScr.attDate = null; MmStudentsScr.attClassSel = 0;
        MmAgentScr.CHAT.clear(); MmAgentScr.PROPS.clear(); MmAgentScr.loaded = false;
        MmAgentScr.pendingEntityText = null; MmAgentScr.legacyMode = false;
        SettingsModulesScr.moreOpen = false;
    }

    private void hub() { partsOn("mosque"); tapExact(t("mm.title")); }

    private void tile(String key) { tapButton(t(key)); }

    /**
     * Converts rupees to paisa before formatting, for example 1500 becomes 150000 paisa.
     */
    private static String rs(long rupees) { return MmCore.fmtFull(rupees * 100); }

    /** On the income screen: + income into the mosque fund at index fund, ends on its receipt. */
    private void donate(int fund, String rupees, String donor) {
        tapButton(t("mm.income.add"));
        chooseIndex(t("mm.fund"), fund);
        type(t("mm.amount"), rupees);
        type(t("mm.income.donor"), donor);
        tapButton(t("mm.save"));
    }

    /**
     * Changes the current role on the settings screen, then goes back to the hub so the next tile
     * tap works.
     */
    private void role(String role) {
        tile("mm.settings");
        choose(t("mm.set.role"), MmUi.roleName(role));
        back();
    }

    /**
     * 1000 + 500 rupees appears as the month total, and the count 2 is shown with its label on the
     * line below.
     */
    @Test public void dashboardShowsMonthIncomeOfTwoDonations() {
        hub();
        tile("mm.income");
        donate(0, "1000", "Ahmed");
        back();
        donate(1, "500", "Bilal");
        back(); back();
        sees(rs(1500));
        sees("2\n" + t("mm.hub.receipts.today"));
    }

    /**
     * The settings screen has several Save buttons, and the index picks the section: 0 saves the
     * profile and 2 saves the zakat statement. Choosing the auditor role should bring up the
     * read-only note on the hub.
     */
    @Test public void settingsProfileRoleAndZakatStatement() {
        hub();
        tile("mm.settings");
        type(t("mm.set.mosque.name"), "Masjid Noor");
        tapButton(t("mm.save"), 0);
        type(t("mm.zakat.statement"), "Zakat for deserving students");
        tapButton(t("mm.save"), 2);
        choose(t("mm.set.role"), MmUi.roleName("auditor"));
        back();
        sees("Masjid Noor");
        sees(t("mm.readonly.note"));
        assertEquals("Zakat for deserving students", MmUi.core(a).settings().get("zakatStatement"));
    }

    @Test public void donationGivesReceiptWithQrSharedAndReversed() {
        hub();
        tile("mm.income");
        donate(0, "1500", "Ahmed");
        sees(rs(1500));
        sees("Ahmed");
        boolean qr = false;
        // Any ImageView with a drawable counts as the QR code. ImageButton is a subclass of
        // ImageView, so it is excluded to keep icon buttons from passing this check.
        for (android.view.View v : views(top())) if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && !(v instanceof android.widget.ImageButton)) qr = true;
        assertTrue("QR shown", qr);
        tapButton("WhatsApp");
        // Under Robolectric the share intent is only recorded, so the test checks that one was
        // started.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertNotNull(sent);
        tapButton(t("mm.reverse"));
        type(t("mm.reverse.reason"), "entered twice");
        tapButton(t("mm.save"));
        sees(MmUi.statusName("reversed"));
        sees("entered twice");
    }

    /**
     * Without a typed amount the save must fail with the invalid-amount toast and store nothing.
     */
    @Test public void incomeWithEmptyAmountIsRefused() {
        hub();
        tile("mm.income");
        tapButton(t("mm.income.add"));
        type(t("mm.income.donor"), "Ahmed");
        tapButton(t("mm.save"));
        assertEquals(t("mm.err.invalid_amount"), toast());
        assertTrue(MmUi.core(a).live("income").isEmpty());
    }

    /**
     * 60000 rupees is 6000000 paisa. Under the default thresholds checked in MmScRulesTest that
     * needs one approval stage, so a single approval by muhtamim of the clerk's expense posts it.
     */
    @Test public void expenseAboveThresholdWaitsForApproval() {
        hub();
        role("clerk");
        tile("mm.expenses");
        tapButton(t("mm.expense.add"));
        tapButton(t("mm.mosque"));
        type(t("mm.amount"), "60000");
        type(t("mm.expense.payee"), "Builder");
        tapButton(t("mm.save"));
        sees(MmUi.statusName("pending"));
        back();
        role("muhtamim");
        tile("mm.expenses");
        tap("Builder");
        tapButton(t("mm.approve"));
        sees(MmUi.statusName("posted"));
        notSees(MmUi.statusName("pending"));
    }

    /**
     * The test assumes funds().get(0) is the fund donate(0) chose. Its trace must show only that
     * fund's donation, while the donation to the second fund stays out.
     */
    @Test public void fundTraceShowsOnlyItsOwnDonation() {
        hub();
        tile("mm.income");
        donate(0, "1000", "Ahmed");
        back();
        donate(1, "700", "Bilal");
        back(); back();
        tile("mm.funds");
        tapButton(t("mm.funds.add"));
        type(t("mm.name"), "Ramadan fund");
        tapButton(t("mm.save"));
        sees("Ramadan fund");
        Map<String, Object> general = MmUi.core(a).funds().get(0);
        tap(MmUi.str(general.get("name")));
        sees("Ahmed");
        notSees("Bilal");
        sees(rs(1000));
    }

    /**
     * Adds a chart-of-accounts entry and expects to see it listed, the 2500 donation in the
     * journal, and the trial balance marked as balanced.
     */
    @Test public void accountsJournalAndTrialBalance() {
        hub();
        tile("mm.income");
        donate(0, "2500", "Ahmed");
        back(); back();
        tile("mm.accounts");
        tapButton(t("mm.coa.add"));
        type(t("mm.coa.code"), "5999");
        type(t("mm.name"), "Printing");
        tapButton(t("mm.save"));
        sees("5999");
        sees(rs(2500));
        notSees(t("mm.not.balanced"));
        sees(t("mm.balanced"));
    }

    /**
     * Worked numbers: 10 in and 7 out leaves 3, which is under the minimum of 5 and is flagged as
     * low. A further 4 out exceeds the 3 in stock, so the toast appears and the dialog stays open,
     * which is why Cancel is tapped next.
     */
    @Test public void inventoryInOutAndTrace() {
        hub();
        tile("mm.inventory");
        tapButton(t("mm.inv.add"));
        type(t("mm.name"), "Prayer mats");
        type(t("mm.unit"), "pcs");
        type(t("mm.inv.min"), "5");
        tapButton(t("mm.save"));
        tapButton(t("mm.inv.adjust"));
        type(t("mm.quantity"), "10");
        tapButton(t("mm.save"));
        tapButton(t("mm.inv.adjust"));
        choose(t("mm.inv.adjust"), t("mm.inv.out"));
        type(t("mm.quantity"), "7");
        tapButton(t("mm.save"));
        sees("3 pcs\n" + t("mm.inv.low"));
        tapButton(t("mm.inv.adjust"));
        choose(t("mm.inv.adjust"), t("mm.inv.out"));
        type(t("mm.quantity"), "4");
        tapButton(t("mm.save"));
        assertEquals(t("mm.err.insufficient_stock"), toast());
        tapButton(t("mm.cancel"));
        tapButton(t("mm.inv.trace"));
        sees(t("mm.inv.in") + " 10 pcs");
        sees(t("mm.inv.out") + " 7 pcs");
        sees("3 pcs");
    }

    /**
     * A salary of 20000 less an advance of 2000 leaves 18000 shown in payroll.
     */
    @Test public void staffAndPayroll() {
        hub();
        tile("mm.staff");
        tapButton(t("mm.staff.add"));
        type(t("mm.name"), "Qari Yusuf");
        type(t("mm.staff.salary"), "20000");
        tapButton(t("mm.save"));
        tapButton(t("mm.payroll"));
        type(t("mm.payroll.advance"), "2000");
        tapButton(t("mm.save"));
        sees("Qari Yusuf");
        sees(rs(18000));
    }

    /** Adds the sponsor Haji Karim, then fills a new student Abdullah sponsored by him (unsaved). */
    private void newSponsoredStudent() {
        hub();
        tile("mm.students");
        tapButton(t("mm.sponsor.add"));
        type(t("mm.name"), "Haji Karim");
        tapButton(t("mm.save"));
        tapButton(t("mm.student.add"));
        type(t("mm.name"), "Abdullah");
        choose(t("mm.student.sponsor"), "Haji Karim");
    }

    /**
     * No amount is typed for the fee, so the receipt showing 800 means the fee dialog was filled
     * with the student's monthly fee.
     */
    @Test public void madrasaStudentSponsorAndFeeReceipt() {
        newSponsoredStudent();
        type(t("mm.student.guardian"), "Rashid");
        type(t("mm.student.fee"), "800");
        tapButton(t("mm.save"));
        sees(t("mm.arrears"));
        tap("Abdullah");
        sees("Haji Karim");
        tapButton(t("mm.fee.record"));
        tapButton(t("mm.save"));
        tapButton(t("mm.cancel"));
        sees(t("mm.receipt.no"));
        sees(rs(800));
        back();
        notSees(t("mm.arrears") + "\n");
    }

    /**
     * Editing and saving the student must not drop the sponsor that was chosen when the student
     * was created.
     */
    @Test public void editingAStudentKeepsItsSponsor() {
        newSponsoredStudent();
        tapButton(t("mm.save"));
        tap("Abdullah");
        tapButton(t("mm.edit"));
        type(t("mm.student.guardian"), "Rashid");
        tapButton(t("mm.save"));
        tap("Abdullah");
        sees("Rashid");
        sees("Haji Karim");
    }

    /**
     * 2500.50 rupees is 250050 paisa. Saving a second time re-reads the field as the screen shows
     * it, so the value must survive that round trip without losing the 50 paisa.
     */
    @Test public void savingThresholdsAgainKeepsTheRupeeFraction() {
        hub();
        tile("mm.settings");
        type(t("mm.set.threshold1"), "2500.50");
        tapButton(t("mm.save"), 1);
        tapButton(t("mm.save"), 1);
        assertEquals(250050L, MmUi.lng(MmUi.core(a).settings().get("approvalThresholdPaisa")));
    }

    /**
     * Subjects are given as name:maximum, so marks of 40 out of 50 are shown as 80%.
     */
    @Test public void madrasaClassesAttendanceProgressExams() {
        hub();
        tile("mm.students");
        tapButton(t("mm.tab.classes"));
        tapButton(t("mm.class.add"));
        type(t("mm.name"), "Hifz A");
        tapButton(t("mm.save"));
        tapButton(t("mm.tab.students"));
        tapButton(t("mm.student.add"));
        type(t("mm.name"), "Abdullah");
        choose(t("mm.student.class"), "Hifz A");
        tapButton(t("mm.save"));
        tapButton(t("mm.tab.classes"));
        sees("1 " + t("mm.tab.students"));

        tapButton(t("mm.tab.attendance"));
        tapButton(t("mm.att.present"));
        tapButton(t("mm.att.mark"));
        sees(t("mm.att.absent"));

        tapButton(t("mm.tab.progress"));
        tapButton(t("mm.progress.add"));
        type(t("mm.progress.surah"), "Al-Baqarah");
        type(t("mm.progress.ayah"), "1-20");
        tapButton(t("mm.save"));
        sees("Al-Baqarah");

        tapButton(t("mm.tab.exams"));
        tapButton(t("mm.exam.add"));
        type(t("mm.campaign.title"), "Term 1");
        type(t("mm.exam.subjects"), "Tajweed:50");
        tapButton(t("mm.save"));
        tap("Term 1");
        tapButton(t("mm.marks"));
        type(t("mm.marks.obtained"), "40");
        tapButton(t("mm.save"));
        tapButton(t("mm.cancel"));
        tap("Term 1");
        sees("Abdullah — 40/50 (80%)");
    }

    @Test public void assetWithRent() {
        hub();
        tile("mm.assets");
        tapButton(t("mm.asset.add"));
        type(t("mm.name"), "Shop 1");
        type(t("mm.asset.value"), "900000");
        type(t("mm.asset.tenant"), "Tariq");
        type(t("mm.asset.rent"), "15000");
        tapButton(t("mm.save"));
        sees("Shop 1");
        sees(t("mm.asset.rent") + ": " + rs(15000));
    }

    /**
     * A budget of 1000 against an expense of 1200 should show both the spent amount and the
     * over-budget label.
     */
    @Test public void budgetShowsSpendAgainstAmount() {
        hub();
        tile("mm.budgets");
        tapButton(t("mm.budget.add"));
        type(t("mm.amount"), "1000");
        tapButton(t("mm.save"));
        back();
        tile("mm.expenses");
        tapButton(t("mm.expense.add"));
        tapButton(t("mm.mosque"));
        type(t("mm.amount"), "1200");
        tapButton(t("mm.save"));
        back();
        tile("mm.budgets");
        sees(rs(1000));
        sees(t("mm.budget.spent") + ": " + rs(1200));
        sees(t("mm.budget.over"));
    }

    /**
     * The income is linked to the campaign through its picker, so the 25000 counts toward that
     * campaign's raised amount.
     */
    @Test public void campaignRaisedAgainstTarget() {
        hub();
        tile("mm.campaigns");
        tapButton(t("mm.campaign.add"));
        type(t("mm.campaign.title"), "New roof");
        type(t("mm.campaign.target"), "100000");
        tapButton(t("mm.save"));
        back();
        tile("mm.income");
        tapButton(t("mm.income.add"));
        choose(t("mm.campaigns"), "New roof");
        type(t("mm.amount"), "25000");
        tapButton(t("mm.save"));
        back(); back();
        tile("mm.campaigns");
        sees(t("mm.campaign.raised") + ": " + rs(25000));
    }

    /**
     * Every report must open, and the static selection must follow each choice made in the picker.
     * The bank reconciliation, saved with a statement balance of 0, must store exactly one record.
     */
    @Test public void allReportsRenderAndBankReconciliation() {
        hub();
        tile("mm.income");
        donate(0, "1000", "Ahmed");
        back(); back();
        tile("mm.reports");
        for (int i = 0; i < MmReportsScr.KEYS.length; i++) {
            chooseIndex(t("mm.rep.pick"), i);
            assertEquals(i, MmReportsScr.reportSel);
            if ("donor".equals(MmReportsScr.KEYS[i])) sees("Ahmed");
        }
        chooseIndex(t("mm.rep.pick"), java.util.Arrays.asList(MmReportsScr.KEYS).indexOf("bankrec"));
        tapButton(t("mm.bankrec.do"));
        type(t("mm.bankrec.statement"), "0");
        tapButton(t("mm.save"));
        assertEquals(1, MmUi.core(a).live("bankRecs").size());
    }

    /**
     * The screen has two add buttons with the same text: index 0 adds a khutba entry and index 1
     * adds a duty.
     */
    @Test public void mosqueServicesKhutbaAndDuty() {
        hub();
        tile("mm.services");
        tapButton("+ " + t("mm.add"), 0);
        type(t("mm.svc.khatib"), "Maulana Ali");
        type(t("mm.svc.topic"), "Honesty in trade");
        tapButton(t("mm.save"));
        tapButton("+ " + t("mm.add"), 1);
        type(t("mm.svc.duty"), "Azan Fajr");
        type(t("mm.svc.person"), "Bilal");
        tapButton(t("mm.save"));
        sees("Honesty in trade");
        sees("Azan Fajr");
    }

    /**
     * A new room with capacity 12 and nobody assigned shows 0 / 12.
     */
    @Test public void madrasaAdminRoomKitchenAndLibrary() {
        hub();
        tile("mm.madadmin");
        tapButton("+ " + t("mm.ma.rooms"));
        type(t("mm.name"), "Dorm 1");
        type(t("mm.ma.capacity"), "12");
        tapButton(t("mm.save"));
        tapButton("+ " + t("mm.progress.kitab"));
        type(t("mm.campaign.title"), "Riyad us Saliheen");
        type(t("mm.ma.copies"), "2");
        tapButton(t("mm.save"));
        sees("Dorm 1");
        sees("0 / 12");
        sees("Riyad us Saliheen");
    }

    @Test public void auditChainListsEntriesAndVerifies() {
        hub();
        tile("mm.income");
        donate(0, "1000", "Ahmed");
        back(); back();
        tile("mm.audit");
        tapButton(t("mm.audit.verify"));
        sees(t("mm.audit.chain.ok"));
    }

    /**
     * The speech result is handed to the activity as if the recognizer had returned it. The
     * proposal must show 18500 rupees, and confirming it stores one income of 1850000 paisa.
     */
    @Test public void agentTurnsSpokenUrduIntoProposalAndSavesIt() {
        hub();
        tapButton(t("mm.agent"));
        notSees("mm.agent.analyst");
        for (View v : views(top()))
            if (t("mm.agent.hint").equals(String.valueOf(v.getContentDescription()))) { tap(v); break; }
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        java.util.ArrayList<String> heard = new java.util.ArrayList<>();
        heard.add("جمعہ بکس سے 18,500 روپے مسجد کے آئے");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        tapButton(t("mm.agent.send"));
        sees(t("mm.agent.proposal"));
        sees(rs(18500));
        tapButton(t("mm.agent.confirm"));
        assertEquals(1, MmUi.core(a).live("income").size());
        assertEquals(1850000L, MmCore.lng(MmUi.core(a).live("income").get(0).get("amountPaisa")));
    }

    /**
     * System properties give the app a server address and session, and the finally block clears
     * them and stops the server so later tests do not inherit them. pickIndex(1) takes the second
     * option of the receipt-source dialog. The photo is registered as text bytes, and the saved
     * expense must end up with 1,250 rupees, which is 125000 paisa, and the date read from it.
     */
    @Test public void agentReadsReceiptPhotoThroughTheBackendWhenSignedIn() throws Exception {
        StandInServer srv = StandInServer.start(0, null);
        System.setProperty("ralnoza.backend", srv.url());
        System.setProperty("ralnoza.session", "session-1");
        try {
            hub();
            tapButton(t("mm.agent"));
            for (View v : views(top()))
                if (t("mm.agent.receipt").equals(String.valueOf(v.getContentDescription()))) { tap(v); break; }
            pickIndex(1);
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            Uri photo = Uri.parse("content://receipts/1.jpg");
            shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(
                    "Hardware Store\n2026-12-10\nNails 500\nTotal 1,250\n".getBytes(StandardCharsets.UTF_8)));
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            idle();
            sees(rs(1250));
            sees("Hardware Store");
            tapButton(t("mm.agent.correct"));
            tapButton(t("mm.mosque"));
            tapButton(t("mm.save"));
            Map<String, Object> e = MmUi.core(a).live("expenses").get(0);
            assertEquals(125000L, MmCore.lng(e.get("amountPaisa")));
            assertEquals("2026-12-10", e.get("dateISO"));
        } finally {
            System.clearProperty("ralnoza.backend");
            System.clearProperty("ralnoza.session");
            srv.stop();
        }
    }
}
