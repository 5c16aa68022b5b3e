/*
 * Drives accounting, report, bank, import, approval and FBR flows through MainActivity's menus and
 * forms, using the AcctTestBase helpers (menu, button, type, pick, ok, toast, assertOn). Each test
 * calls start() first. Then it either fills screens through the helpers manual, bank and expense,
 * or inserts rows directly through the customer, bill and payment fixtures, which skip the
 * screens. Afterwards it checks toasts, screen text and database sums. Module switches set through
 * Profile must come before start() so the menus include them.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;

/** Accounting, reports, bank and FBR jobs, each reached from MainActivity as a user does. */
public class AcctJobsTest extends AcctTestBase {

    /**
     * JournalScr and BankRecScr keep these filters in static fields, which outlive a test, so
     * clearing them keeps one test's filter or picked bank from hiding rows in the next.
     */
    @Before public void reset() { JournalScr.filterAcct = 0; JournalScr.filterFrom = ""; JournalScr.filterTo = ""; BankRecScr.picked = 0; }

    /** Menu → Accounting → the manual journal entry form; posts Dr/Cr by account code. */
    void manual(String drCode, String crCode, String amount, String memo) {
        menu(t("ui.accounting"), t("ui.manual.journal.entry.2"));
        // A code followed by a space narrows the pick to the entry for that exact code, as entries
        // read "code — name" (see the chart test).
        button(t("ui.choose.debit.account"), 0); pick(drCode + " ");
        button(t("ui.choose.credit.account"), 0); pick(crCode + " ");
        type(t("ui.amount.4"), amount);
        type(t("ui.description.e.g.owner.s"), memo);
        button(t("ui.save.entry"), 0);
    }

    /**
     * Counts only refType 'manual', so entries posted by other flows leave this count alone.
     */
    long entries() { return (long) a.db.sum("SELECT COUNT(*) FROM journalEntries WHERE refType='manual'"); }

    @Test public void manualEntriesPostAndEmptyOrSameAccountIsRefused() {
        start();
        manual("1001", "3001", "20000", "capital in");
        // A posted entry's toast starts with the entry-number prefix, followed by the new number.
        assertTrue(toast().startsWith(t("toast.entry.no")));
        manual("5110", "1001", "1500", "rent");
        assertEquals(2, entries());
        // refused: no credit account chosen, then the same account on both sides, then no amount
        menu(t("ui.accounting"), t("ui.manual.journal.entry.2"));
        button(t("ui.choose.debit.account"), 0); pick("5110 ");
        type(t("ui.amount.4"), "10");
        button(t("ui.save.entry"), 0);
        assertEquals(t("toast.choose.both.accounts"), toast());
        button(t("ui.choose.credit.account"), 0); pick("5110 ");
        button(t("ui.save.entry"), 0);
        assertEquals(t("toast.the.debit.and.credit.accounts"), toast());
        // Once a credit account is chosen the button label changes to the account label plus ":",
        // so the button is found by that text.
        button(t("ui.credit.account") + ":", 0); pick("1001 ");
        type(t("ui.amount.4"), "");
        button(t("ui.save.entry"), 0);
        assertEquals(t("toast.enter.an.amount"), toast());
        // Still 2: none of the three refusals posted an entry.
        assertEquals(2, entries());
    }

    @Test public void postingRuleRefusesUnbalancedAndEmpty() {
        start();
        java.util.List<Journal.JL> l = new java.util.ArrayList<>();
        // An empty line list must throw IllegalStateException; the AssertionError is not caught by
        // that clause, so it fails the test if post returns.
        try { Journal.post(a.db, SkyDb.today(), "manual", 0, "x", "", "", l); throw new AssertionError("empty posted"); }
        catch (IllegalStateException expected) {}
        l.add(new Journal.JL(Journal.accountId(a.db, "cash"), 100, 0));
        l.add(new Journal.JL(Journal.accountId(a.db, "capital"), 0, 99.5));
        // Debit 100 against credit 99.5 is off by 0.5 and must be refused the same way.
        try { Journal.post(a.db, SkyDb.today(), "manual", 0, "x", "", "", l); throw new AssertionError("unbalanced posted"); }
        catch (IllegalStateException expected) {}
        assertEquals(0, entries());
    }

    @Test public void chartOfAccountsAddsAnAccount() {
        start();
        menu(t("ui.accounting"), t("ui.chart.of.accounts"));
        button(t("ui.add.new.account"), 0);
        // Saving with no name is refused before anything else is checked.
        button(t("ui.save.4"), 0);
        assertEquals(t("toast.write.the.account.name"), toast());
        type(t("ui.code.e.g.6100"), "6100");
        type(t("ui.account.name"), "Internet");
        button(t("ui.type.expense"), 0); pick(t("document.expense"));
        button(t("ui.save.4"), 0);
        // The new account shows as "code — name" and is marked as a custom account.
        assertOn("6100 \u2014 Internet");
        assertOn(t("ui.custom.account"));
    }

    @Test public void journalListsAndReversesAnEntry() {
        start();
        manual("5110", "1001", "700", "rent july");
        menu(t("ui.accounting"), t("ui.journal"));
        assertOn("rent july");
        button(t("ui.reverse.entry"), 0);
        ok();
        assertEquals(t("toast.reversal.entry.posted"), toast());
        assertOn(t("ui.reversal.entry").trim());
        // The reversal posts the opposite entry, so rent's debit minus credit nets 700 − 700 = 0.
        assertEquals(0, a.db.sum("SELECT COALESCE(SUM(debitPkr-creditPkr),0) FROM journalLines WHERE accountId=?", "" + Journal.accountId(a.db, "rent")), 0.001);
    }

    @Test public void ledgerShowsRunningBalance() {
        start();
        manual("5110", "1001", "700", "rent a");
        manual("5110", "1001", "300", "rent b");
        menu(t("ui.accounting"), t("ui.general.ledger"));
        button(t("ui.account.2"), 0); pick("5110");
        assertOn("rent b");
        // Running balance: 700 + 300 = 1000 on the debit side.
        assertOn(t("ui.final.balance.debit.credit") + Ui.CUR + " " + Ui.money(1000));
    }

    @Test public void trialBalanceBalances() {
        start();
        manual("1001", "3001", "5000", "cap");
        manual("5110", "1002", "1200", "rent");
        menu(t("ui.accounting"), t("ui.trial.balance"));
        // Total debit 5000 + 1200 = 6200, equal to total credit, so the screen reports balanced.
        assertOn(t("ui.total.debit") + Ui.CUR + " " + Ui.money(6200));
        assertOn(t("ui.balanced"));
    }

    @Test public void budgetIsSetAndComparedWithActual() {
        start();
        manual("5110", "1001", "1200", "rent");
        menu(t("ui.accounting"));
        // The budget row is found by its escaped label.
        row("\u0628\u062c\u0679");
        assertOn(t("ui.budget.vs.actual"));
        tap(find("5110 \u2014"));
        type(t("ui.amount"), "1000");
        ok();
        // Budgets are keyed by month "YYYY-MM", the first 7 characters of today's date.
        assertEquals(1000, AdvancedAcct.budgetFor(a.db, Journal.accountId(a.db, "rent"), SkyDb.today().substring(0, 7)), 0.001);
        assertOn(t("ui.budget") + ": " + Ui.CUR + " " + Ui.money(1000) + " \u2022 " + t("ui.actual") + ": " + Ui.CUR + " " + Ui.money(1200));
        // Variance 1200 actual − 1000 budget = 200.
        assertOn(t("p7.variance") + ": " + Ui.CUR + " " + Ui.money(200));
        button(t("ui.previous.month"), 0);
        assertOn(ExpensesScr.shiftMonth(SkyDb.today().substring(0, 7), -1));
        // Moving to the previous month must drop this month's 1200 actual from the screen.
        assertFalse(screen().contains(Ui.money(1200)));
    }

    @Test public void cashFlowSplitsOperatingAndFinancing() {
        start();
        manual("1001", "3001", "20000", "capital");
        manual("5110", "1001", "1500", "rent");
        menu(t("ui.financial.reports.2"), t("ui.cash.flow"));
        assertOn(t("ui.financing.activities") + ": " + Ui.CUR + " " + Ui.money(20000));
        assertOn(t("ui.operating.flow") + Ui.CUR + " " + Ui.money(-1500));
        // Closing cash 20000 financing − 1500 operating = 18500, and the mismatch warning must not
        // show.
        assertOn(t("ui.closing.cash.and.bank") + ": " + Ui.CUR + " " + Ui.money(18500));
        assertFalse(screen().contains(t("ui.closing.does.not.match.the")));
    }

    @Test public void profitLossAndBalanceSheet() {
        start();
        manual("1001", "3001", "20000", "capital");
        manual("5110", "1001", "1500", "rent");
        menu(t("ui.financial.reports.2"), t("ui.profit.loss.p.l"));
        assertOn(t("ui.net.profit.2") + Ui.CUR + " " + Ui.money(-1500));
        a.back(); idle();
        row(t("ui.balance.sheet"));
        // Assets: 20000 capital in − 1500 rent out = 18500, matched by equity, so the sheet
        // balances.
        assertOn(t("ui.total.assets") + Ui.CUR + " " + Ui.money(18500));
        assertOn(t("ui.the.balance.sheet.is.balanced"));
    }

    /** Menu → Bank accounts → add a bank account with an opening balance. */
    void bank(String name, String opening) {
        menu(t("ui.bank.accounts"));
        button(t("ui.add.a.bank.account"), 0);
        type(t("ui.bank.account.name"), name);
        type(t("ui.opening.balance"), opening);
        button(t("ui.save.4"), 0);
    }

    /** Menu → Expenses → add, paid from the named account ("" = cash). */
    void expense(String name, String amount, String from) {
        menu(t("ui.expenses.2"));
        button(t("v3121.add.expenses"), 0);
        type(t("ui.expense.description.e.g.rent"), name);
        type(t("ui.amount.4"), amount);
        // An empty source leaves the default cash source unpicked.
        if (!from.isEmpty()) { button(t("ui.source.2"), 0); pick(from); }
        ok();
    }

    @Test public void bankReconciliationKeepsThePickedBankAndTicksLines() {
        start();
        bank("HBL", "1000");
        bank("Meezan", "5000");
        expense("Bank charges", "250", "Meezan");
        menu(t("ui.financial.reports.2"), t("ui.bank.reconciliation"));
        button(t("ui.bank"), 0); pick("Meezan");
        assertOn(t("ui.bank") + "Meezan");
        // The second bank's book balance: 5000 opening − 250 expense = 4750.
        assertOn(t("ui.account.balance.our.book") + Ui.CUR + " " + Ui.money(4750));
        type(t("ui.balance.as.per.statement"), "4750");
        button(t("ui.save.3"), 0);
        long meezan = a.db.one("SELECT id FROM bankAccounts WHERE name='Meezan'").id;
        // The statement balance is stored against the picked bank's id, not the first bank's.
        assertNotNull(a.db.one("SELECT id FROM bankStatementBalances WHERE accountId=? AND balancePkr=4750", "" + meezan));
        assertOn(t("ui.reconciliation.complete.difference.zero"));
        // Ticking the first checkbox on the top screen marks one line reconciled.
        for (android.view.View v : views(top())) if (v instanceof android.widget.CheckBox) { tap(v); break; }
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM bankReconciledLines"));
        assertOn(t("ui.reconciled.balance.from.entries") + Ui.CUR + " " + Ui.money(4750));
    }

    /**
     * Reads an account's shown name by systemKey, the name the pick dialogs list.
     */
    String acctName(String key) { return a.db.one("SELECT name FROM accounts WHERE systemKey=?", key).s("name"); }

    @Test public void prepaidDeferralPostsItsDueMonth() {
        start();
        menu(t("ui.accounting"));
        row("\u0627\u0644\u062a\u0648\u0627 \u0634\u06cc\u0688\u0648\u0644");
        button("＋ نیا شیڈول", 0);
        type("کل رقم", "12000");
        type("مہینوں کی تعداد", "12");
        ok();
        // Saving without a target account is refused with a validation toast, and no schedule is
        // made.
        assertEquals("تمام خانے درست بھریں", toast());
        button("＋ نیا شیڈول", 0);
        type("کل رقم", "12000");
        type("مہینوں کی تعداد", "12");
        button("ہدف اکاؤنٹ منتخب کریں", 0); pick(acctName("rent"));
        ok();
        assertEquals("شیڈول بن گیا", toast());
        button("واجب مہینے پوسٹ کریں", 0);
        assertEquals("1 مہینے پوسٹ ہو گئے", toast());
        // 12000 over 12 months = 1000 per month; one due month is posted as a 1000 debit to rent.
        assertEquals(1000, a.db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines WHERE accountId=?", "" + Journal.accountId(a.db, "rent")), 0.001);
        // Progress shows months posted over the total: 1/12.
        assertOn("1/12");
    }

    @Test public void costCentreShowsItsMonthlyExpense() {
        start();
        menu(t("ui.accounting"));
        row("\u0644\u0627\u06af\u062a \u0645\u0631\u0627\u06a9\u0632");
        type("نئے مرکز کا نام", "Shop");
        button("＋ مرکز شامل کریں", 0);
        assertOn("Shop");
        menu(t("ui.accounting"), t("ui.manual.journal.entry.2"));
        button(t("ui.choose.debit.account"), 0); pick("5110 ");
        button(t("ui.choose.credit.account"), 0); pick("1001 ");
        type(t("ui.amount.4"), "500");
        // The cost-centre button, found by its escaped label, tags this 500 entry with the new
        // centre.
        button("\u0644\u0627\u06af\u062a \u0645\u0631\u06a9\u0632", 0); pick("Shop");
        button(t("ui.save.entry"), 0);
        menu(t("ui.accounting"));
        row("\u0644\u0627\u06af\u062a \u0645\u0631\u0627\u06a9\u0632");
        // The centre's summary shows income 0 and expense 500 for the month.
        assertOn("Shop — آمدنی " + Ui.CUR + " " + Ui.money(0) + " • خرچ " + Ui.CUR + " " + Ui.money(500));
    }

    @Test public void accountingSettingsSaveFiscalStartAndOverhead() {
        start();
        menu(t("ui.accounting"), t("ui.accounting.settings"));
        button(t("ui.start"), 0); pick(t("ui.month.1"));
        assertEquals("1", a.db.getSetting("fiscal_start_month", ""));
        type(t("ui.monthly.fixed.cost"), "2500");
        // Index 1 selects the second save button on the screen, the one for the overhead field.
        button(t("ui.save.3"), 1);
        assertEquals(2500, a.db.getSettingD("monthly_overhead_pkr", 0), 0.001);
        // A fiscal start in month 1 puts the current fiscal year's start, element 1 of fiscalOf,
        // at January 1 of this year.
        assertEquals(SkyDb.today().substring(0, 4) + "-01-01", Journal.fiscalOf(a.db, SkyDb.today())[1]);
    }

    @Test public void fiscalYearCloseRefusesEntriesUntilReopened() {
        start();
        manual("1001", "4002", "900", "commission");
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.close.year"), 0);
        ok();
        assertTrue(toast().startsWith(t("toast.year.closed.closing.entry.no")));
        assertOn(t("ui.fy.reopen"));
        // The closing entry clears other_income to 0 as of the fiscal year's end date, element 2
        // of fiscalOf.
        assertEquals(0, Journal.acctBalance(a.db, "other_income", Journal.fiscalOf(a.db, SkyDb.today())[2]), 0.001);
        manual("5110", "1001", "100", "late rent");
        // An entry dated inside the closed year is refused with this toast.
        assertEquals(t("toast.this.date.falls.in.a"), toast());
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.fy.reopen"), 0);
        type(t("ui.fy.reopen.reason"), "correction");
        ok();
        assertEquals(t("toast.fy.reopened"), toast());
        // After reopening with a reason, the same entry posts.
        manual("5110", "1001", "100", "late rent");
        assertTrue(toast().startsWith(t("toast.entry.no")));
    }

    @Test public void annualPackSummarisesTheYear() {
        start();
        manual("1001", "4002", "900", "commission");
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.annual.pack"), 0);
        assertOn(t("ui.year.s.profit.loss.summary"));
        // Assets 900: the commission entry debited account 1001.
        assertOn(t("ui.total.assets") + Ui.CUR + " " + Ui.money(900));
    }

    @Test public void annualPackOfAPastYearShowsPartyBalancesAtThatYearsEnd() {
        start();
        // The fiscal year that holds the day before this year's start, i.e. the previous year; its
        // elements are label, start and end date.
        String[] fy = Journal.fiscalOf(a.db, SkyDb.addDays(Journal.fiscalOf(a.db, SkyDb.today())[1], -1));
        long c = customer("Nadeem", 0);
        bill(c, 7000, fy[2]);
        bill(c, 3000, SkyDb.today());
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("label", fy[0]); v.put("startDate", fy[1]); v.put("endDate", fy[2]);
        // A fiscalYears row makes the past year listed, giving a second annual-pack button (index
        // 1).
        a.db.insert("fiscalYears", v);
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.annual.pack"), 1);
        // The receivable is 7000 as at that year's end; the bill dated today falls after it and is
        // left out.
        assertOn("Nadeem" + t("ui.receivable.3") + Ui.CUR + " " + Ui.money(7000));
    }

    @Test public void periodLockHoldsDueReversalsUntilReopened() {
        start();
        menu(t("ui.accounting"), t("ui.manual.journal.entry.2"));
        button(t("ui.choose.debit.account"), 0); pick("5110 ");
        button(t("ui.choose.credit.account"), 0); pick("2001 ");
        type(t("ui.amount.4"), "800");
        button("\u0627\u0644\u0679\u0627\u0624", 0);
        // Fills the second date field that the escaped-label button opens with today, so the
        // reversal falls due at once.
        date(1, SkyDb.today());
        button(t("ui.save.entry"), 0);
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.period.lock.add"), 0);
        ok();
        assertEquals(t("toast.period.locked"), toast());
        assertTrue(PeriodLock.isLocked(a.db, SkyDb.today()));
        menu(t("ui.accounting"), t("ui.journal"));
        button("\u062a\u0645\u0627\u0645", 0);
        // With the period locked, running all due reversals posts none: the toast count starts
        // with 0.
        assertTrue(toast().startsWith("0 "));
        menu(t("ui.financial.reports.2"), t("ui.fiscal.year"));
        button(t("ui.period.lock.reopen"), 0);
        ok();
        assertFalse(PeriodLock.isLocked(a.db, SkyDb.today()));
        menu(t("ui.accounting"), t("ui.journal"));
        button("\u062a\u0645\u0627\u0645", 0);
        // After reopening, the held reversal posts: count 1, the due marker is gone, and rent nets
        // 800 − 800 = 0.
        assertTrue(toast().startsWith("1 "));
        assertFalse(screen().contains("\u062a\u0645\u0627\u0645 \u0648\u0627\u062c\u0628"));
        assertEquals(0, Journal.acctBalance(a.db, "rent", SkyDb.today()), 0.001);
    }

    @Test public void csvImportFixedColumnsAddsCustomers() {
        start();
        menu(t("ui.analysis.registers.2"), t("ui.csv.import"));
        button(t("ui.choose.csv.file"), 0);
        answerDoc("name,phone,city\nAkram,0300111,Lahore\n,0300222,Multan\nBilal,0300333,Karachi\n");
        // Of three data rows the middle one has no name, so 2 are valid and 2 are imported.
        assertOn(t("ui.valid.rows") + 2);
        button(t("ui.confirm.import"), 0);
        assertEquals(2 + t("toast.rows.imported"), toast());
        assertNotNull(a.db.one("SELECT id FROM customers WHERE name='Bilal' AND city='Karachi'"));
    }

    @Test public void csvImportReadsAFileWithAByteOrderMark() {
        start();
        menu(t("ui.analysis.registers.2"), t("ui.csv.import"));
        button(t("ui.choose.csv.file"), 0);
        // The byte order mark before the header must not break the header match, giving 1 valid
        // row.
        answerDoc("\uFEFFname,phone\nAkram,0300111\n");
        assertOn(t("ui.valid.rows") + 1);
    }

    @Test public void csvImportWithColumnMappingPreviewsSkipsAndUpdatesDuplicates() {
        start();
        menu(t("ui.backup.restore"));
        button(t("v311.import.title"), 0);
        button(t("v311.import.products"), 0);
        button(t("v311.import.pick"), 0);
        String csv = "Item Name,Sale Rate,Stock,Cost\nSoap,120,10,90\nOil,450,abc,400\nRice,300,25,250\n";
        answerDoc(csv);
        assertOn(t("v311.import.mapping"));
        button(t("v311.import.preview"), 0);
        // "abc" is not a number in the stock column, so that row counts as bad: 2 valid, 1 bad.
        assertOn(t("v311.import.valid") + ": 2");
        assertOn(t("v311.import.bad") + ": 1");
        button(t("v311.import.do"), 0);
        assertEquals(t("v311.import.done") + " 2 \u2022 " + t("v311.import.skipped") + ": 0", toast());
        SkyDb.Row soap = a.db.one("SELECT * FROM products WHERE name='Soap'");
        assertEquals(120, soap.d("pricePkr"), 0.001);
        assertEquals(10, soap.d("openingStock"), 0.001);
        // Columns map to fields: Sale Rate → pricePkr, Stock → openingStock, Cost →
        // purchasePricePkr.
        assertEquals(90, soap.d("purchasePricePkr"), 0.001);
        // the same file again: skipped, then updated with the new rate
        a.back(); idle();
        button(t("v311.import.products"), 0);
        button(t("v311.import.pick"), 0);
        answerDoc(csv.replace("Soap,120", "soap,130"));
        button(t("v311.import.preview"), 0);
        button(t("v311.import.do"), 0);
        // Under the default policy both existing names are skipped: "soap" matches "Soap" despite
        // its case, so 0 are added and 2 skipped.
        assertEquals(t("v311.import.done") + " 0 \u2022 " + t("v311.import.skipped") + ": 2", toast());
        button(t("v311.import.policy.update"), 0);
        button(t("v311.import.preview"), 0);
        button(t("v311.import.do"), 0);
        // The update policy rewrites the existing row's rate to 130 instead of adding rows, so
        // each name still has one row.
        assertEquals(130, a.db.one("SELECT pricePkr FROM products WHERE name='Soap'").d("pricePkr"), 0.001);
        assertEquals(2, (long) a.db.sum("SELECT COUNT(*) FROM products WHERE name IN ('Soap','Rice')"));
    }

    @Test public void mappedImportOfSuppliersKeepsTheirOpeningBalance() {
        start();
        java.util.List<String[]> rows = ImportScr.parseCsv("Supplier,Mobile,Balance,Type\nKarim Traders,0321,5000,give\nNadeem,0333,x,give\n");
        open(act -> ImportMapScr.create(act, ImportScr.KIND_SUPPLIERS, rows));
        // The supplier mapping offers no city field.
        assertFalse(screen().contains(t("v311.f.city")));
        button(t("v311.import.preview"), 0);
        // "x" in the balance column makes that supplier row bad.
        assertOn(t("v311.import.bad") + ": 1");
        button(t("v311.import.do"), 0);
        long id = a.db.one("SELECT id FROM suppliers WHERE name='Karim Traders'").id;
        SkyDb.Row ob = a.db.partyOpening("supplier", id);
        assertEquals(5000, ob.d("amountPkr"), 0.001);
        // A "give" balance of 5000 becomes a payable opening balance.
        assertEquals("payable", ob.s("direction"));
        // The import marks the data as changed: the data generation is above 0 and the journal is
        // flagged dirty.
        assertTrue(SkyDb.DATA_GEN > 0 && Journal.dirty);
        // materials have no opening-stock column: it becomes a stock adjustment
        java.util.List<String[]> mats = ImportScr.parseCsv("Item,Pack Price,Opening Stock\nGypsum,700,120\n");
        open(act -> ImportMapScr.create(act, ImportScr.KIND_MATERIALS, mats));
        button(t("v311.import.preview"), 0);
        button(t("v311.import.do"), 0);
        long gid = a.db.one("SELECT id FROM rawMaterials WHERE name='Gypsum' AND packPricePkr=700").id;
        // The 120 opening stock shows as 120 kg remaining through the stock adjustment.
        assertEquals(120, a.db.materialRemainingKg(gid), 0.001);
    }

    @Test public void monthlyProfitShowsTheMonthAndExportsTheDatabase() throws Exception {
        start();
        expense("Rent", "3000", "");
        menu(t("ui.net.profit.3"));
        assertOn(t("ui.business.expenses") + Ui.CUR + " " + Ui.money(3000));
        // Net profit −3000: no sales against a 3000 expense.
        assertOn(t("ui.net.profit.2") + Ui.CUR + " " + Ui.money(-3000));
        button(t("ui.export.as.csv"), 0);
        android.net.Uri out = android.net.Uri.parse("content://test/export.csv");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Output to this content URI is captured in memory; the pending result is then answered
        // with that URI so the export writes there.
        shadowOf(a.getContentResolver()).registerOutputStream(out, bytes);
        org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(out));
        idle();
        assertEquals(t("toast.csv.file.saved.it.will"), toast());
        assertTrue(bytes.toString("UTF-8").contains("Rent"));
    }

    @Test public void reportCatalogueOpensAReportAndSavesAView() {
        start();
        expense("Fuel", "800", "");
        menu(t("ui.reports.2"));
        row("Cashflow");
        assertOn(t("document.total.out.payments.expenses"));
        button("\u06cc\u06c1 \u0645\u0646\u0638\u0631", 0);
        // Names the saved view; it returns as its own button "name — report" on the catalogue.
        type(0, "Monthly cash");
        ok();
        a.back(); idle();
        menu(t("ui.reports.2"));
        button("Monthly cash \u2014 Cashflow", 0);
        assertOn(t("document.total.out.payments.expenses"));
    }

    @Test public void cashAndBankShowBalances() {
        start();
        bank("UBL", "10000");
        expense("Stationery", "400", "UBL");
        expense("Tea", "100", "");
        menu(t("ui.bank.accounts"));
        // Bank balance 10000 − 400 = 9600; the cash expense leaves cash at −100 with no opening.
        assertOn(t("ui.balance.4") + Ui.CUR + " " + Ui.money(9600));
        assertOn(Ui.CUR + " " + Ui.money(-100));
    }

    @Test public void loansListBorrowingAndRepayment() {
        start();
        manual("1001", "2100", "50000", "loan from HBL");
        manual("2100", "1001", "20000", "repaid");
        menu(t("v3111.loans.title"));
        // Outstanding loan 50000 borrowed − 20000 repaid = 30000.
        assertOn(t("v3111.loans.total") + Ui.CUR + " " + Ui.money(30000));
        assertOn("loan from HBL");
    }

    @Test public void otherIncomeRecordsAgainstACategory() {
        Profile.setModule(ctx(), "otherIncome", true);
        start();
        menu(t("ui.other.income.2"));
        button(t("ui.manage.categories"), 0);
        type(t("ui.new.category.name.e.g"), "Rent received");
        ok();
        button(t("v3121.add.other.income"), 0);
        type(t("ui.amount.4"), "2500");
        ok();
        // Without a category the save is refused and the toast asks for one.
        assertEquals(t("ui.select.category"), toast());
        button(t("v3121.add.other.income"), 0);
        type(t("ui.amount.4"), "2500");
        button(t("ui.select.category"), 0); pick("Rent received");
        ok();
        assertEquals(t("toast.income.recorded"), toast());
        assertOn(t("ui.this.month.s.total.other") + Ui.CUR + " " + Ui.money(2500));
        // Income is a credit, so the debit-minus-credit balance is −2500.
        assertEquals(-2500, Journal.acctBalance(a.db, "other_income", SkyDb.today()), 0.001);
    }

    @Test public void fixedAssetBookValueFallsWithDepreciation() {
        Profile.setModule(ctx(), "fixedAssets", true);
        start();
        menu(t("v3121.fa.title"));
        button(t("v3121.fa.add"), 0);
        type(t("ui.name"), "Generator");
        type(t("v3121.fa.cost"), "150000");
        ok();
        button(t("v3121.fa.depreciation"), 0);
        type(t("ui.amount"), "15000");
        ok();
        // Book value 150000 cost − 15000 depreciation = 135000.
        assertOn(t("v3121.fa.book.value") + ": " + Ui.CUR + " " + Ui.money(135000));
    }

    // ---- parties and bills of the sales side, as fixtures ----
    long customer(String name, double limit) {
        // The fixtures insert rows directly, bypassing the screens, approvals and journal posting.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("name", name); v.put("creditLimitPkr", limit); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("customers", v);
    }
    long bill(long cust, double total, String date) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("customerId", cust); v.put("billDate", date); v.put("totalPkr", total); v.put("createdAt", SkyDb.nowIso());
        long id = a.db.insert("bills", v);
        android.content.ContentValues i = new android.content.ContentValues();
        // One line of 10 bags at total/10 each, so the line total equals the bill total.
        i.put("billId", id); i.put("productName", "Cement"); i.put("pricePkr", total / 10); i.put("bags", 10); i.put("lineTotal", total);
        a.db.insert("billItems", i);
        return id;
    }
    long payment(long cust, double amount, String date) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("customerId", cust); v.put("amountPkr", amount); v.put("paymentDate", date); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("payments", v);
    }

    @Test public void ageingBucketsAnOldBill() {
        start();
        long c = customer("Aslam", 0);
        bill(c, 10000, SkyDb.addDays(SkyDb.today(), -45));
        payment(c, 4000, SkyDb.today());
        menu(t("ui.financial.reports.2"), t("ui.party.ageing"));
        // 10000 billed − 4000 paid = 6000 outstanding; "both agree" means the ageing total matches
        // the party balance.
        assertOn("Aslam" + t("ui.total.outstanding") + Ui.CUR + " " + Ui.money(6000));
        assertOn(t("ui.both.agree"));
    }

    @Test public void partyProfitAndInsightsShowTheSale() {
        start();
        long c = customer("Bashir", 0);
        bill(c, 5000, SkyDb.today());
        menu(t("ui.analysis.registers.2"), t("ui.party.wise.net.profit"));
        assertOn("Bashir");
        assertOn(t("ui.net.sales") + Ui.CUR + " " + Ui.money(5000));
        a.back(); idle();
        row(t("ui.business.insights.bi"));
        assertOn(t("ui.sales.in.this.period") + Ui.CUR + " " + Ui.money(5000));
    }

    /** Menu → Parties → the customer's detail screen. */
    void customerDetail(String name) {
        menu(t("ui.parties.2"));
        row(name);
    }

    @Test public void paymentAllocationMatchesAPaymentToABill() {
        start();
        long c = customer("Imran", 0);
        bill(c, 3000, SkyDb.today());
        payment(c, 1000, SkyDb.today());
        customerDetail("Imran");
        button("ادائیگی ملان", 0);
        assertOn("ادائیگی ملان — Imran");
        // The allocation screen lists the payment with an allocated amount.
        assertOn("مختص " + Ui.CUR);
    }

    @Test public void latePaymentInterestIsChargedOnAnOverdueBill() {
        start();
        long c = customer("Javed", 0);
        bill(c, 36500, SkyDb.addDays(SkyDb.today(), -100));
        customerDetail("Javed");
        button("تاخیری سود", 0);
        type("سالانہ شرح %", "10");
        button("حساب دیکھیں", 0);
        assertOn("کل سود: " + Ui.CUR);
        ok();
        // The test checks only that interest is charged, by the toast prefix, not the amount.
        assertTrue(toast().startsWith("سود لگ گیا: " + Ui.CUR));
    }

    @Test public void creditLimitAndPurchaseVarianceNeedTheOwnersApproval() {
        start();
        menu(t("ui.settings.3"), t("v3121.set.party.settings"));
        // Credit mode is set to block, so going over the limit needs the owner's approval.
        row(t("credit.mode")); pick(t("unit.neg.block"));
        row(t("approval.overrides")); pick(t("approval.on"));
        long c = customer("Kamran", 1000);
        bill(c, 800, SkyDb.today());
        android.content.ContentValues pv = new android.content.ContentValues();
        pv.put("name", "Cement"); pv.put("nameUr", "Cement"); pv.put("pricePkr", 500); pv.put("openingStock", 10);
        pv.put("isActive", 1); pv.put("isPrivate", 0); pv.put("sortOrder", 0);
        a.db.insert("products", pv);
        // a sale over the limit: the owner's approval lets the bill through
        row(t("ui.section.home"));
        button(t("ui.new.sale"), 0);
        tap(find(t("ui.type.the.customer.s.name")));
        row("Kamran");
        button(t("ui.add.item"), 0);
        row("Cement");
        type(t("document.quantity"), "1");
        lastButton(t("ui.txn.save"));
        later();
        button(t("ui.save.bill"), 0);
        // 800 existing plus a 500 sale is over the 1000 limit, so the save waits for approval and
        // the count stays 1.
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM bills"));
        ok();
        later();
        // Approval lets the staged bill save, and both the approval and its use are written to the
        // audit log.
        assertEquals(2, (long) a.db.sum("SELECT COUNT(*) FROM bills"));
        assertNotNull(a.db.one("SELECT id FROM auditLog WHERE action='credit-limit-override-approved'"));
        assertNotNull(a.db.one("SELECT id FROM auditLog WHERE action='credit-limit-override-used'"));
        // purchase variance: the owner approves the staged purchase
        final boolean[] purchased = {false};
        Approvals.capturePurchase(a, a.db, 1, 12000, 25, 0, 0, () -> purchased[0] = true);
        idle();
        ok();
        // The staged purchase's callback runs only once the owner approves.
        assertTrue(purchased[0]);
        assertNotNull(a.db.one("SELECT id FROM auditLog WHERE action='purchase-approval-approved'"));
    }

    @Test public void chequeClearedRecordsAReceiptAndAnotherBounces() {
        start();
        customer("Latif", 0);
        menu(t("ui.cheque.register"));
        for (String no : new String[]{"111", "222"}) {
            button(t("ui.new.cheque"), 0);
            button(t("ui.select.customer"), 0); pick("Latif");
            type(t("ui.cheque.amount"), "7000");
            type(t("ui.cheque.number"), no);
            button(t("ui.save.cheque"), 0);
        }
        button(t("ui.mark.cleared"), 0);
        ok();
        // Two confirmations clear the first cheque, which records one 7000 receipt.
        ok();
        assertEquals(t("v310.chq.done"), toast());
        assertEquals(7000, a.db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments"), 0.001);
        // The last bounced button acts on the other, uncleared cheque.
        lastButton(t("ui.bounced.3"));
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM cheques WHERE status='bounced'"));
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM cheques WHERE status='cleared'"));
        // the cleared cheque later bounces: the receipt it recorded is reversed
        assertOn(t("ui.reference") + t("document.receipt"));
        // Index 1 reopens the cleared cheque; bouncing it reverses its receipt, so cash nets back
        // to 0.
        button(t("ui.reopen"), 1);
        lastButton(t("ui.bounced.3"));
        ok();
        assertTrue(toast().startsWith("چیک باؤنس ہو گیا"));
        assertEquals(0, Journal.acctBalance(a.db, "cash", SkyDb.today()), 0.001);
    }

    @Test public void chequeClearedAgainAfterReopenPostsNoSecondReceipt() {
        start();
        customer("Latif", 0);
        menu(t("ui.cheque.register"));
        button(t("ui.new.cheque"), 0);
        button(t("ui.select.customer"), 0); pick("Latif");
        type(t("ui.cheque.amount"), "7000");
        button(t("ui.save.cheque"), 0);
        button(t("ui.mark.cleared"), 0);
        ok();
        ok();
        button(t("ui.reopen"), 0);
        button(t("ui.mark.cleared"), 0);
        while (anyDialog()) ok();
        // Clearing again after reopening adds no second 7000 payment.
        assertEquals(7000, a.db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments"), 0.001);
    }

    @Test public void expenseAboveTheLimitNeedsApproval() {
        start();
        menu(t("ui.settings.3"), t("v3121.set.party.settings"));
        row(t("approval.overrides")); pick(t("approval.on"));
        row("خرچ منظوری حد");
        type(0, "5000");
        ok();
        expense("Machine repair", "9000", "");
        // 9000 is over the 5000 limit, so nothing is saved until the owner confirms.
        assertEquals(0, (long) a.db.sum("SELECT COUNT(*) FROM expenses"));
        ok();
        assertEquals(t("toast.expense.recorded"), toast());
        assertNotNull(a.db.one("SELECT id FROM auditLog WHERE action='expense-approved'"));
        expense("Tea", "200", "");
        // 200 is under the limit and saves directly, making 2 expenses.
        assertEquals(2, (long) a.db.sum("SELECT COUNT(*) FROM expenses"));
    }

    @Test public void storeReportsOpenWithTheStoreOn() {
        Profile.setModule(ctx(), "store", true);
        start();
        menu(t("v314.store.title"), t("vf.store.reports"));
        assertOn(t("vf.store.reports"));
    }

    /** Opens a new bank's reconciliation and imports the statement CSV through Preview. */
    private void importStatement(String csv) {
        // The module is switched on before start() so the bank reconciliation entry appears.
        Profile.setModule(ctx(), "bankRecon", true);
        start();
        bank("Alfalah", "0");
        menu(t("ui.bank.accounts"));
        button(t("bank.recon.title"), 1);
        button(t("bank.stmt.import"), 0);
        button(t("bank.choose.csv"), 0);
        answerDoc(csv);
        button(t("bank.preview"), 0);
        button(t("bank.import.now"), 0);
    }

    @Test public void statementImportAddsLinesARuleCategorisesOneAndAnotherIsIgnored() {
        importStatement("Date,Description,Debit,Credit,Balance\n" + SkyDb.today() + ",Opening deposit,,20000,20000\n" + SkyDb.today() + ",ATM,500,,19500\n");
        assertTrue(toast().startsWith(t("bank.import.done")));
        // Both statement rows are imported as lines.
        assertEquals(2, (long) a.db.sum("SELECT COUNT(*) FROM bankLines"));
        // a rule: "ATM" lines are expenses of category Cash withdrawal
        button("بینک اصول (خودکار زمرہ بندی)", 0);
        button("＋ نیا اصول", 0);
        type("متن (مثلاً بجلی بل)", "ATM");
        type("زمرہ / کیٹیگری", "Cash withdrawal");
        ok();
        assertEquals("اصول محفوظ ہو گیا", toast());
        assertOn("«ATM»");
        while (anyDialog()) { dialog().dismiss(); idle(); }
        // Index 1 acts on the second line, the 500 debit, for which the rule suggests its
        // category.
        button("خرچ/آمدنی بنائیں", 1);
        assertOn("تجویز (اصول): ");
        ok();
        assertNotNull(a.db.one("SELECT id FROM expenses WHERE category='Cash withdrawal' AND amountPkr=500"));
        button(t("bank.ignore"), 0);
        // Ignoring a line sets its ignored flag rather than deleting it.
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM bankLines WHERE ignored=1"));
    }

    @Test public void statementLineWithAnOverlongAmountIsFlaggedNotACrash() {
        importStatement("Date,Description,Debit,Credit,Balance\n" + SkyDb.today() + ",Deposit,,20000,20000\n" + SkyDb.today() + ",Acct,123456789012345678901,,\n");
        // A 21-digit amount is flagged instead of imported, leaving only the deposit line.
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM bankLines"));
    }

    @Test public void fbrStaysBehindTheGateAndTheStandInMapsEachOutcome() throws Exception {
        start();
        Profile.saveExtended(ctx(), "Lahore", "PK", "", "", "", "1234567", "", "", "", "");
        Profile.setFbrProvince(ctx(), "Punjab");
        Profile.setFbrEnabled(ctx(), true);
        long c = customer("Walk-in", 0);
        long b = bill(c, 1000, SkyDb.today());
        android.content.ContentValues pv = new android.content.ContentValues();
        pv.put("name", "Cement"); pv.put("nameUr", "Cement"); pv.put("hsCode", "2523.2900"); pv.put("fbrUom", "KG"); pv.put("isActive", 1);
        long prod = a.db.insert("products", pv);
        // Applies to every billItems row existing now, so only the first bill's line gets a
        // product with an HS code.
        a.db.getWritableDatabase().execSQL("UPDATE billItems SET productId=" + prod);
        // behind the gate: no verified licence, so nothing is submitted
        assertFalse(FbrCore.modeOn(a));
        FbrSubmitter.submitAsync(a, b);
        // Waits for the async submit; the status stays "" because the gate stops it.
        settle(200);
        assertEquals("", a.db.one("SELECT fbrStatus FROM bills WHERE id=?", "" + b).s("fbrStatus"));
        // Port 0 takes a free port; the system property points the backend at this server.
        com.ralnoza.stubs.StandInServer srv = com.ralnoza.stubs.StandInServer.start(0, null);
        System.setProperty("ralnoza.backend", srv.url());
        try {
            // the app's own client has no licence token: token_error before any request
            assertEquals("token_error", FbrSubmitter.submitNow(a, a.db, b));
            SkyDb.Row row = a.db.one("SELECT * FROM bills WHERE id=?", "" + b);
            assertEquals("token_error", row.s("fbrStatus"));
            assertEquals(t("aiagent.err.license"), row.s("fbrError"));
            // with a cached licence token (set by this test alone) the bill is sent and its IRN stored;
            // a line without an HS code comes back failed with the missing field
            ctx().getSharedPreferences("ai_munshi_license", android.content.Context.MODE_PRIVATE).edit()
                    .putString("entitlement", "test-licence-token").commit();
            FbrClient.production(a).saveToken("fbr-5678", "sandbox");
            assertEquals("sent", FbrSubmitter.submitNow(a, a.db, b));
            row = a.db.one("SELECT * FROM bills WHERE id=?", "" + b);
            assertTrue(row.s("fbrInvoiceNumber").startsWith("FBR-"));
            long b2 = bill(c, 500, SkyDb.today());
            // The second bill's line has no product and so no HS code, so it comes back failed
            // naming hsCode.
            assertEquals("failed", FbrSubmitter.submitNow(a, a.db, b2));
            assertTrue(a.db.one("SELECT * FROM bills WHERE id=?", "" + b2).s("fbrError").contains("hsCode"));
            // The cached entitlement is removed so later steps and tests run without it.
            ctx().getSharedPreferences("ai_munshi_license", android.content.Context.MODE_PRIVATE).edit().remove("entitlement").commit();
            // the proxy itself, reached with a transport of its own
            FbrClient.HttpTransport tr = new FbrClient.HttpTransport(srv.url(), () -> "proxy-token", "co-1");
            // Before a token is saved on this transport, the submission status is no_token.
            assertEquals("no_token", tr.submit(FbrSubmitter.buildDoc(a, a.db, b)).getJSONObject("submission").getString("status"));
            // The saved token comes back masked to its last four digits.
            assertEquals("****1234", tr.saveToken("fbr-1234", "sandbox").getJSONObject("token").getString("masked"));
            org.json.JSONObject sent = tr.submit(FbrSubmitter.buildDoc(a, a.db, b)).getJSONObject("submission");
            assertEquals("sent", sent.getString("status"));
            assertTrue(sent.getString("irn").startsWith("FBR-"));
            org.json.JSONObject again = tr.submit(FbrSubmitter.buildDoc(a, a.db, b)).getJSONObject("submission");
            assertEquals("duplicate", again.getString("status"));
            // Resubmitting the same document returns duplicate with the first IRN.
            assertEquals(sent.getString("irn"), again.getString("irn"));
            assertEquals("sent", tr.getSubmission(FbrSubmitter.docRef(b)).getJSONObject("submission").getString("status"));
            // an empty proxy token is refused before the request; a 401/403 and a stopped server map by kind
            try { new FbrClient.HttpTransport(srv.url(), () -> "", "co-1").getStatus(); throw new AssertionError(); }
            catch (com.ralnoza.app.aiagent.core.AgentClient.AgentException e) { assertEquals(com.ralnoza.app.aiagent.core.AgentClient.Kind.UNAUTHENTICATED, e.kind); }
            try { FbrClient.parseResponse(403, "{}"); throw new AssertionError(); }
            catch (com.ralnoza.app.aiagent.core.AgentClient.AgentException e) { assertEquals(com.ralnoza.app.aiagent.core.AgentClient.Kind.SERVER, e.kind); }
            // Once the server is stopped, a call fails as OFFLINE.
            srv.stop();
            try { tr.getStatus(); throw new AssertionError(); }
            catch (com.ralnoza.app.aiagent.core.AgentClient.AgentException e) { assertEquals(com.ralnoza.app.aiagent.core.AgentClient.Kind.OFFLINE, e.kind); }
        } finally {
            // Cleared and stopped in finally so the backend property and server do not reach other
            // tests.
            System.clearProperty("ralnoza.backend");
            srv.stop();
        }
    }
}
