/*
 * Checks the mosque/madrasa core (MmCore) and the school core (ScCore) directly through their Java
 * methods, without touching any screen. Each test starts the activity through the base class and
 * takes both cores from it, so every rule runs against the app's real database. The income,
 * expense, challan and balance helpers build the records each test needs. Tests then read error
 * codes, statuses and balances from the returned Result objects. The last two tests alter audit
 * rows underneath the cores and expect chain verification to report where the chain breaks.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

/** Fund, fee and audit-chain rules of the mosque/madrasa and school cores, on the app's own database. */
public class MmScRulesTest extends MmScTestBase {
    private MmCore mm;
    private ScCore sc;

    @Before public void open() {
        start();
        mm = MmUi.core(a);
        sc = ScUi.core(a);
    }

    /**
     * Every income goes to entity MOSQUE with actor "muhtamim", so the fund id alone decides
     * whether an entity check fires: a MADRASA fund gives "cross_entity".
     */
    private MmCore.Result income(String fundId, long paisa) {
        return mm.addIncome(MmCore.draft("entity", "MOSQUE", "source", "chanda", "fundId", fundId,
                "amountPaisa", paisa), "muhtamim");
    }

    /**
     * Books expenses as "khazin". The extra map is merged last, so it can add fields such as
     * zakatOverride or overwrite any of the base keys.
     */
    private MmCore.Result expense(String fundId, String cat, long paisa, Map<String, Object> extra) {
        Map<String, Object> d = MmCore.draft("entity", "MOSQUE", "fundId", fundId, "categoryId", cat,
                "amountPaisa", paisa);
        if (extra != null) d.putAll(extra);
        return mm.addExpense(d, "khazin");
    }

    /**
     * Two fund rules are checked here. A zakat fund rejects spending unless a zakatOverride with a
     * reason is sent, and the reason is kept on the posted record. The construction fund refuses
     * gas but accepts repair, so a restricted fund is checked against the expense category.
     */
    @Test public void zakatAndRestrictedFundsNeedAnApproversWrittenOverride() {
        assertTrue(income("mmf_MOSQUE_zakat", 100000).ok);
        assertTrue(income("mmf_MOSQUE_construction", 100000).ok);

        assertEquals("zakat_blocked", expense("mmf_MOSQUE_zakat", "mx_m_electricity", 10000, null).error);
        MmCore.Result ov = expense("mmf_MOSQUE_zakat", "mx_m_electricity", 10000,
                MmCore.draft("zakatOverride", MmCore.draft("reason", "poor family's bill")));
        assertTrue(ov.ok);
        assertEquals("poor family's bill", MmCore.mapOf(ov.record.get("zakatOverride")).get("reason"));

        assertEquals("fund_restricted", expense("mmf_MOSQUE_construction", "mx_m_gas", 10000, null).error);
        assertTrue(expense("mmf_MOSQUE_construction", "mx_m_repair", 10000, null).ok);

        // With the stored role switched to clerk, the same override is refused. This shows that
        // permission to override depends on the current role setting, not on the actor string
        // passed to addExpense.
        mm.saveSettings(MmCore.draft("currentRole", "clerk"), "muhtamim");
        assertEquals("zakat_blocked", expense("mmf_MOSQUE_zakat", "mx_m_electricity", 10000,
                MmCore.draft("zakatOverride", MmCore.draft("reason", "clerk tries"))).error);
    }

    /**
     * Worked numbers: 100000 in minus 30000 out leaves 70000. Reversing the expense restores
     * 100000, and reversing the income brings the balance to 0. The MADRASA general fund stays 0
     * throughout because balances are kept per fund.
     */
    @Test public void fundBalanceFollowsIncomeExpenseAndReversal() {
        MmCore.Result in = income("mmf_MOSQUE_general", 100000);
        MmCore.Result ex = expense("mmf_MOSQUE_general", "mx_m_water", 30000, null);
        assertEquals("posted", ex.record.get("status"));
        assertEquals(70000L, mm.fundBalance("mmf_MOSQUE_general"));
        assertEquals(0L, mm.fundBalance("mmf_MADRASA_general"));

        assertTrue(mm.reverseRecord("expense", MmCore.str(ex.record.get("id")), "wrong bill", "muhtamim").ok);
        assertEquals(100000L, mm.fundBalance("mmf_MOSQUE_general"));
        // A reason made only of a space is refused as "reason_required", so whitespace does not
        // count as a reason.
        assertEquals("reason_required", mm.reverseRecord("income", MmCore.str(in.record.get("id")), " ", "muhtamim").error);
        assertTrue(mm.reverseRecord("income", MmCore.str(in.record.get("id")), "bounced", "muhtamim").ok);
        // A second reversal is refused, and the balance check below confirms the income was
        // subtracted only once.
        assertEquals("already_reversed", mm.reverseRecord("income", MmCore.str(in.record.get("id")), "again", "muhtamim").error);
        assertEquals(0L, mm.fundBalance("mmf_MOSQUE_general"));
    }

    /**
     * Each rejected call must leave nothing stored, which is why the income list is still empty at
     * the end.
     */
    @Test public void entityBoundariesAreKept() {
        assertEquals("cross_entity", income("mmf_MADRASA_general", 1000).error);
        assertEquals("cross_entity", mm.addExpense(MmCore.draft("entity", "SHARED", "amountPaisa", 1000L), "khazin").error);
        assertEquals("entity_required", mm.addIncome(MmCore.draft("amountPaisa", 1000L), "khazin").error);
        assertEquals("invalid_amount", income("mmf_MOSQUE_general", 0).error);
        // An amount of 0 is refused as "invalid_amount", and a draft without an entity is refused
        // before any amount or fund check.
        assertTrue(mm.live("income").isEmpty());
    }

    /**
     * Stage boundaries: 5000000 paisa needs no approval, one paisa more needs one stage, and
     * anything above 20000000 needs two. The 25000000 expense below therefore needs two distinct
     * approvers other than its creator.
     */
    @Test public void approvalStagesFollowThresholdsAndSeparationOfDuties() {
        assertEquals(0, mm.requiredStages(5000000L));
        assertEquals(1, mm.requiredStages(5000001L));
        assertEquals(2, mm.requiredStages(20000001L));

        mm.saveSettings(MmCore.draft("currentRole", "clerk"), "muhtamim");
        MmCore.Result big = mm.addExpense(MmCore.draft("entity", "MOSQUE", "categoryId", "mx_m_repair",
                "amountPaisa", 25000000L), mm.currentRole());
        assertEquals("pending", big.record.get("status"));
        String id = MmCore.str(big.record.get("id"));
        // The creator was the clerk, taken from currentRole(). A clerk may not approve at all, and
        // after the role changes the clerk is still blocked as the creator.
        assertEquals("forbidden", mm.approveRecord("expense", id, "clerk").error);

        mm.saveSettings(MmCore.draft("currentRole", "muhtamim"), "clerk");
        assertEquals("separation_of_duties", mm.approveRecord("expense", id, "clerk").error);
        // The first approval leaves the record pending (one of two stages). The same approver
        // again counts as a duplicate, a second person posts it, and any approval after that finds
        // it no longer pending.
        assertEquals("pending", mm.approveRecord("expense", id, "muhtamim").record.get("status"));
        assertEquals("duplicate_approval", mm.approveRecord("expense", id, "muhtamim").error);
        assertEquals("posted", mm.approveRecord("expense", id, "trustee-1").record.get("status"));
        assertEquals("not_pending", mm.approveRecord("expense", id, "trustee-2").error);
    }

    /**
     * Worked numbers: the fee is 50000 a month. Paying 40000 and waiving 10000 clears the 50000
     * arrears. Only the 40000 actually paid reaches the MADRASA general fund, and the extra data
     * tags that income as MADRASA.
     */
    @Test public void madrasaFeeClearsArrearsAndPostsIncome() {
        MmCore.Result st = mm.addStudent(MmCore.draft("name", "Abdullah", "monthlyFeePaisa", 50000L), "muhtamim");
        String sid = MmCore.str(st.record.get("id"));
        // The first seven characters of an ISO date give the yyyy-MM month key that arrears and
        // fees are keyed by.
        String ym = MmCore.todayISO().substring(0, 7);
        assertEquals(50000L, mm.studentArrears(sid, ym).arrearsPaisa);
        MmCore.Result fee = mm.recordFee(MmCore.draft("studentId", sid, "monthISO", ym,
                "amountPaisa", 40000L, "waivedPaisa", 10000L), "muhtamim");
        assertTrue(fee.ok);
        assertEquals(0L, mm.studentArrears(sid, ym).arrearsPaisa);
        assertEquals("MADRASA", fee.extra.get("entity"));
        assertEquals(40000L, mm.fundBalance("mmf_MADRASA_general"));
        // A fee without monthISO is refused even though the student and amount are valid.
        assertEquals("month_required", mm.recordFee(MmCore.draft("studentId", sid, "amountPaisa", 1L), "muhtamim").error);
    }

    /** One enrolled student with one Rs 5,000 challan due on the given date. */
    private Map<String, Object> challan(String due) {
        // Uses the first fee head found in the store, so at least one fee head must already exist
        // on a fresh database.
        ScCore.Result st = sc.addStudentDirect(ScCore.draft("firstName", "Ali", "lastName", "Khan"), "principal");
        Map<String, Object> head = sc.live("feeHeads").get(0);
        ScCore.Result fs = sc.addFeeStructure(ScCore.draft("name", "Term", "lines",
                java.util.Arrays.asList(ScCore.draft("headId", head.get("id"), "amountPaisa", 500000L))), "principal");
        ScCore.Result ch = sc.generateChallans(ScCore.draft("structureId", fs.record.get("id"),
                "studentIds", java.util.Arrays.asList(st.record.get("id")), "dueDateISO", due), "principal");
        // Only one student is passed, so the first created challan is the one under test.
        return ch.created.get(0);
    }

    /**
     * Re-reads the challan by id on every call, so the result includes payments and late fees
     * posted after the helper's snapshot map was taken.
     */
    private long balance(Map<String, Object> ch) {
        return ScCore.lng(sc.challanBalance(sc.get("challans", ScCore.str(ch.get("id")))).get("balancePaisa"));
    }

    /**
     * Worked numbers on a 500000 challan: paying 200000 leaves 300000. A further 300001 would
     * overpay by one paisa, so it is refused and the error data still reports 300000. The cashier
     * who took a payment may not reverse it, the principal needs a reason to do so, and a reversed
     * payment cannot be reversed again.
     */
    @Test public void feePaymentsPartialOverpaymentAndReversal() {
        Map<String, Object> ch = challan(ScCore.todayISO());
        String cid = ScCore.str(ch.get("id"));
        assertEquals("invalid_amount", sc.payChallan(ScCore.draft("challanId", cid, "amountPaisa", 0L, "method", "cash"), "accountant").error);
        ScCore.Result part = sc.payChallan(ScCore.draft("challanId", cid, "amountPaisa", 200000L, "method", "cash"), "accountant");
        assertTrue(part.ok);
        assertEquals(300000L, balance(ch));
        ScCore.Result over = sc.payChallan(ScCore.draft("challanId", cid, "amountPaisa", 300001L, "method", "cash"), "accountant");
        assertEquals("overpayment", over.error);
        assertEquals(300000L, ScCore.lng(over.data.get("balancePaisa")));

        String pid = ScCore.str(part.record.get("id"));
        assertEquals("cashier_cannot_reverse_own_receipt", sc.reversePayment(pid, "accountant", "typo").error);
        assertEquals("reason_required", sc.reversePayment(pid, "principal", "").error);
        assertTrue(sc.reversePayment(pid, "principal", "typo").ok);
        assertEquals(500000L, balance(ch));
        assertEquals("not_posted", sc.reversePayment(pid, "principal", "again").error);
    }

    /**
     * The policy is 1000 per day, 5 grace days and a 20000 cap. Five days after the due date
     * nothing accrues. Seven days after, 7000 accrues, so once grace is over the days are counted
     * from the due date. Running again the same day adds 0. Much later only 13000 more fits under
     * the 20000 cap, which gives 500000 + 20000 = 520000.
     */
    @Test public void lateFeesAccrueOncePerDayAndRespectGraceAndCap() {
        Map<String, Object> ch = challan("2026-01-01");
        sc.saveSettings(ScCore.draft("lateFeePolicy", ScCore.draft("enabled", true, "type", "per_day",
                "value", 1000L, "graceDays", 5L, "capPaisa", 20000L)), "principal");
        assertEquals(0L, sc.accrueLateFees("2026-01-06", "principal").addedPaisa);
        assertEquals(7000L, sc.accrueLateFees("2026-01-08", "principal").addedPaisa);
        assertEquals(0L, sc.accrueLateFees("2026-01-08", "principal").addedPaisa);
        assertEquals(13000L, sc.accrueLateFees("2026-03-01", "principal").addedPaisa);
        assertEquals(520000L, balance(ch));

        sc.payChallan(ScCore.draft("challanId", ch.get("id"), "amountPaisa", 520000L, "method", "bank"), "accountant");
        // After the balance is paid in full, accrual touches no challan at all.
        assertEquals(0L, sc.accrueLateFees("2026-06-01", "principal").updated);
    }

    /**
     * The label for this date must be day 1 of the first Hijri month, which guards against an
     * off-by-one day at the start of a year.
     */
    @Test public void firstDayOfAHijriYearIsItsFirstDay() {
        assertEquals("1 " + MmCore.HIJRI_MONTHS_UR[0] + " 1447\u06be", MmCore.hijriLabel("2025-06-26"));
    }

    /**
     * The test edits the second-to-last audit row directly in SQLite, bypassing the store, and
     * expects verifyChain to report a hash mismatch at exactly that index. This works only if
     * all() lists rows in the order the chain is walked.
     */
    @Test public void mosqueAuditChainDetectsAnEditedEntry() {
        income("mmf_MOSQUE_general", 100000);
        income("mmf_MOSQUE_general", 5000);
        Map<String, Object> ok = mm.verifyChain();
        assertEquals(Boolean.TRUE, ok.get("ok"));
        assertTrue(MmCore.lng(ok.get("checked")) >= 2);

        // Changing e changes only this in-memory map, which is why it is written back with raw SQL
        // below.
        java.util.List<Map<String, Object>> rows = mm.store.all("mm_audit");
        Map<String, Object> e = rows.get(rows.size() - 2);
        e.put("summary", MmCore.str(e.get("summary")) + " (edited)");
        a.db.getWritableDatabase().execSQL("UPDATE mm_audit SET data=? WHERE id=?",
                new Object[] {MmJson.stringify(e), MmCore.str(e.get("id"))});
        Map<String, Object> bad = mm.verifyChain();
        assertEquals(Boolean.FALSE, bad.get("ok"));
        assertEquals("hash_mismatch", bad.get("reason"));
        assertEquals((long) (rows.size() - 2), MmCore.lng(bad.get("brokenAtIndex")));
    }

    /**
     * Removing the second audit row leaves the next row pointing at a hash that no longer precedes
     * it, so verification reports prev_hash_mismatch.
     */
    @Test public void schoolAuditChainDetectsARemovedEntry() {
        challan(ScCore.todayISO());
        assertEquals(Boolean.TRUE, sc.verifyChain().get("ok"));
        java.util.List<Map<String, Object>> rows = sc.store.all("sc_audit_log");
        assertTrue(rows.size() >= 3);
        sc.store.remove("sc_audit_log", ScCore.str(rows.get(1).get("id")));
        // A fresh core over a new ScDbStore reads the chain straight from the database, so no
        // state held by sc can hide the removed row.
        Map<String, Object> bad = new ScCore(new ScDbStore(a.db)).verifyChain();
        assertEquals(Boolean.FALSE, bad.get("ok"));
        assertEquals("prev_hash_mismatch", bad.get("reason"));
        assertNotNull(bad.get("brokenAtIndex"));
        assertFalse(ScCore.truthy(bad.get("ok")));
    }
}
