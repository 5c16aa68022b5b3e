package com.ralnoza.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The general journal: source records post balanced entries into it, and the
 * trial balance, P&L, balance sheet and cash flow are derived from it. The
 * journal only POSTS and REVERSES — it never edits a line: a wrong entry is
 * undone by an offsetting reversal entry. Entries dated inside a closed fiscal
 * year are refused (guardClosedYear). Every entry carries origin + agentNote,
 * so an AI-agent entry is always marked.
 *
 * reconcile() recomputes what each source record should post and makes the
 * journal match it — missing or stale entries are replaced via reversal +
 * fresh posting.
 */
public class Journal {

    // ── the fixed chart of accounts: code, Urdu name, English name, type,
    //    system key, sort order ──
    private static final Object[][] CHART = {
        {"1001", "\u0646\u0642\u062f", "Cash in Hand", "asset", "cash", 1},
        {"1002", "\u0628\u06cc\u0646\u06a9", "Bank", "asset", "bank", 2},
        {"1100", "\u0648\u0635\u0648\u0644\u06cc \u06a9\u06be\u0627\u062a\u06c1 \u2014 \u06af\u0627\u06c1\u06a9", "Accounts Receivable", "asset", "receivable", 3},
        {"1200", "\u062a\u06cc\u0627\u0631 \u0645\u0627\u0644 \u0627\u0633\u0679\u0627\u06a9", "Finished Goods Inventory", "asset", "inventory_finished", 4},
        {"1210", "\u062e\u0627\u0645 \u0645\u0627\u0644 \u0627\u0633\u0679\u0627\u06a9", "Raw Material Inventory", "asset", "inventory_raw", 5},
        {"2001", "\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u06a9\u06be\u0627\u062a\u06c1 \u2014 \u0633\u067e\u0644\u0627\u0626\u0631", "Accounts Payable", "liability", "payable", 11},
        {"2002", "\u0645\u0632\u062f\u0648\u0631\u06cc \u0648\u0627\u062c\u0628 \u0627\u0644\u0627\u062f\u0627", "Wages Payable", "liability", "wages_payable", 12},
        {"2100", "\u0642\u0631\u0636", "Loans Payable", "liability", "loan", 13},
        {"3001", "\u0645\u0627\u0644\u06a9 \u06a9\u0627 \u0633\u0631\u0645\u0627\u06cc\u06c1", "Owner Capital", "equity", "capital", 21},
        {"3002", "\u0645\u0627\u0644\u06a9 \u06a9\u06cc \u0646\u06a9\u0627\u0633\u06cc", "Owner Drawings", "equity", "drawings", 22},
        {"4001", "\u0641\u0631\u0648\u062e\u062a \u0622\u0645\u062f\u0646", "Sales Revenue", "income", "sales", 31},
        {"4002", "\u062f\u06cc\u06af\u0631 \u0622\u0645\u062f\u0646", "Other Income", "income", "other_income", 32},
        {"5001", "\u0641\u0631\u0648\u062e\u062a \u0634\u062f\u06c1 \u0645\u0627\u0644 \u06a9\u06cc \u0644\u0627\u06af\u062a", "Cost of Goods Sold", "expense", "cogs", 41},
        {"5002", "\u0688\u06cc\u0644\u06cc\u0648\u0631\u06cc / \u067e\u06c1\u0646\u0686 \u062e\u0631\u0686", "Delivery Expense", "expense", "delivery_expense", 42},
        {"5100", "\u0645\u0632\u062f\u0648\u0631\u06cc \u062e\u0631\u0686", "Wages Expense", "expense", "wages_expense", 43},
        {"5110", "\u06a9\u0631\u0627\u06cc\u06c1 \u062e\u0631\u0686", "Rent Expense", "expense", "rent", 44},
        {"5120", "\u0628\u062c\u0644\u06cc / \u06af\u06cc\u0633 \u062e\u0631\u0686", "Utilities Expense", "expense", "utilities", 45},
        {"5130", "\u0627\u06cc\u0646\u062f\u06be\u0646 \u062e\u0631\u0686", "Fuel Expense", "expense", "fuel", 46},
        {"5140", "\u0645\u0631\u0645\u062a \u0648 \u062f\u06cc\u06a9\u06be \u0628\u06be\u0627\u0644", "Repairs & Maintenance", "expense", "repairs", 47},
        {"5150", "\u0627\u0633\u0679\u0627\u06a9 \u0641\u0631\u0642 / \u0627\u06cc\u0688\u062c\u0633\u0679\u0645\u0646\u0679", "Stock Adjustment", "expense", "stock_adjustment", 48},
        {"5190", "\u0645\u062a\u0641\u0631\u0642 \u0627\u062e\u0631\u0627\u062c\u0627\u062a", "Miscellaneous Expenses", "expense", "expense_other", 49},
        // Retained Earnings — the year-end closing entry lands here.
        {"3003", "\u0645\u062d\u0641\u0648\u0638 \u0645\u0646\u0627\u0641\u0639", "Retained Earnings", "equity", "retained_earnings", 23},
    };

    /** Provision the fixed chart once — skipped when the accounts table
     *  already has rows. */
    public static void seedChart(SQLiteDatabase w) {
        // The whole seeding runs inside one try whose catch discards any failure, such as a
        // missing accounts table or a failed insert, so the caller is never told whether the chart
        // was written.
        try {
            Cursor c = w.rawQuery(
                    "SELECT COUNT(*) FROM accounts", null);
            // The count starts at 0, so a null cursor or an empty result is treated as an empty
            // table and seeding goes ahead.
            long n = 0;
            if (c != null) { if (c.moveToFirst()) n = c.getLong(0); c.close(); }
            if (n > 0) return; // chart provisioned
            // One timestamp is taken before the loop, so every seeded account gets the same
            // createdAt.
            String now = SkyDb.nowIso();
            // Rows are inserted in array order; a CHART row's position, not its account code,
            // decides the id it receives.
            for (int i = 0; i < CHART.length; i++) {
                ContentValues v = new ContentValues();
                // Ids are assigned explicitly as index + 1, so the 22 chart rows get ids 1 to 22
                // and Retained Earnings, listed last, gets 22 even though its sortOrder places it
                // among the equity accounts. Posting never depends on these ids directly, because
                // acct() resolves accounts by systemKey.
                v.put("id", i + 1);
                v.put("code", (String) CHART[i][0]);
                v.put("name", (String) CHART[i][1]);
                v.put("nameEn", (String) CHART[i][2]);
                v.put("type", (String) CHART[i][3]);
                v.put("systemKey", (String) CHART[i][4]);
                v.put("isSystem", 1);
                v.put("isActive", 1);
                // The sixth CHART column holds an autoboxed int, so the Object is cast back to
                // Integer for ContentValues.
                v.put("sortOrder", (Integer) CHART[i][5]);
                v.put("createdAt", now);
                w.insert("accounts", null, v);
            }
        } catch (Exception ignored) { }
    }

    // ── system-account id cache (fixed keys, no per-post DB lookups) ──
    private static Map<String, Long> keyCache;
    /**
     * Resolves a systemKey to an account id, hitting the database at most once per key until the
     * cache is dropped. A key with no account is cached as 0 as well, so an account created
     * afterwards stays invisible to every builder until invalidateAcctCache() runs; both ensure
     * methods call it after inserting for that reason. The map is a plain static HashMap with no
     * locking of its own.
     */
    private static long acct(SkyDb db, String key) {
        // The cache is created lazily because invalidateAcctCache() drops it by setting the field
        // to null.
        if (keyCache == null) keyCache = new HashMap<>();
        Long id = keyCache.get(key);
        if (id != null) return id;
        SkyDb.Row r = db.one(
                "SELECT id FROM accounts WHERE systemKey=?", key);
        // Zero is the "no such account" value that callers test for: acctBalance and acctMove
        // return 0 for it and expPartyOpening returns null.
        long v = r == null ? 0 : r.id;
        keyCache.put(key, v);
        return v;
    }
    /** Drop the system-account id cache. */
    public static void invalidateAcctCache() { keyCache = null; }

    /** Public system-key → local id resolver (same cache the posting engine
     *  uses). Returns 0 when no account carries the key. */
    public static long accountId(SkyDb db, String key) {
        // Shares the same cache as posting, so a caller sees exactly the id the builders would put
        // on a line, including a cached 0.
        return acct(db, key);
    }

    /** Idempotent provisioning of liability account 2200 (Sales Tax
     *  Payable), system-defined. An existing account is never rewritten.
     *  Errors are swallowed. */
    public static void ensureSalesTaxAccount(SQLiteDatabase w) {
        try {
            // A single INSERT ... SELECT with WHERE NOT EXISTS makes the call idempotent: it adds
            // a row only when no account carries either the sales_tax_payable key or the English
            // name. The new id is MAX(id)+1 computed inside the statement, and sortOrder 14 places
            // the account right after the liabilities seeded at 11 to 13.
            w.execSQL("INSERT INTO accounts(id, code, name, nameEn, type, "
                    + "systemKey, isSystem, isActive, sortOrder, createdAt) "
                    + "SELECT (SELECT COALESCE(MAX(id),0)+1 FROM accounts), "
                    + "'2200', 'سیلز ٹیکس واجب الادا', 'Sales Tax Payable', "
                    + "'liability', 'sales_tax_payable', 1, 1, 14, "
                    + "strftime('%Y-%m-%dT%H:%M:%fZ','now') "
                    + "WHERE NOT EXISTS (SELECT 1 FROM accounts "
                    + "WHERE systemKey='sales_tax_payable' "
                    + "OR nameEn='Sales Tax Payable')");
            // The cache must be dropped here because expBill and expReturn call this and then
            // immediately resolve sales_tax_payable; an earlier lookup may have cached 0 for that
            // key.
            invalidateAcctCache();
        } catch (Exception ignored) { }
    }

    /** Idempotent provisioning of the opening-balance equity account 3004:
     *  runs until the account exists, then the id cache is invalidated. */
    public static void ensureOpeningAccount(SQLiteDatabase w) {
        // Any failure in the check or the insert is swallowed by the outer catch, leaving the
        // account absent; expPartyOpening then returns null because its account lookup yields 0.
        try {
            Cursor c = w.rawQuery("SELECT id FROM accounts "
                    + "WHERE systemKey='opening_balance'", null);
            boolean has = false;
            if (c != null) { has = c.moveToFirst(); c.close(); }
            // An existing opening_balance account ends the call, so repeated calls from
            // reconcile() add at most one row.
            if (has) return;
            // The fallback of 23 is one past the 22 ids seedChart assigns; it is used only if the
            // MAX query returns no cursor.
            long maxId = 23;
            Cursor m = w.rawQuery(
                    "SELECT COALESCE(MAX(id),0) FROM accounts", null);
            // COALESCE makes MAX(id) on an empty table read as 0, so the first account there would
            // get id 1; otherwise the new id is one above the highest existing one.
            if (m != null) { if (m.moveToFirst()) maxId = m.getLong(0) + 1;
                m.close(); }
            ContentValues v = new ContentValues();
            v.put("id", maxId);
            v.put("code", "3004");
            v.put("name", "\u0633\u0627\u0628\u0642\u06c1 \u0628\u06cc\u0644\u0646\u0633 \u06a9\u06be\u0627\u062a\u06c1");
            v.put("nameEn", "Opening Balance");
            v.put("type", "equity");
            v.put("systemKey", "opening_balance");
            v.put("isSystem", 1);
            v.put("isActive", 1);
            // sortOrder 24 places the account right after Retained Earnings at 23 among the equity
            // accounts.
            v.put("sortOrder", 24);
            v.put("createdAt", SkyDb.nowIso());
            w.insert("accounts", null, v);
            // Dropped for the same reason as in ensureSalesTaxAccount: an earlier acct() call may
            // have cached 0 for opening_balance.
            invalidateAcctCache();
        } catch (Exception ignored) { }
    }

    /**
     * dr() and cr() build a line that carries an amount on one side only and 0.0 on the other,
     * which is the form post() and canon() expect.
     */
    private static JL dr(long accountId, double amount) {
        return new JL(accountId, amount, 0.0);
    }
    private static JL cr(long accountId, double amount) {
        return new JL(accountId, 0.0, amount);
    }
    /** Round to two decimals. */
    private static double r2(double v) {
        // Rounds half up to whole paisa: 12.345 becomes 1234.5, Math.round gives 1235, and the
        // result is 12.35. Stored amounts and both reconcile digests go through it, so a stored
        // line and its recomputed value compare equal.
        return Math.round(v * 100.0) / 100.0;
    }

    // ── value objects ──────────────────────────────────────────────
    public static class JL {
        /**
         * One debit or credit line before it is written; the same class carries both builder
         * output and the flipped lines in reverse().
         */
        public long accountId;
        public double dr, cr;          // rupees, one side per line
        public String partyType = "";  // customer|supplier|bank|""
        /**
         * partyId and itemId values of 0 or below are written as NULL by post() and reverse(), not
         * stored as 0.
         */
        public long partyId = 0;
        public long itemId = 0;
        public String note = "";
        public JL(long accountId, double dr, double cr) {
            this.accountId = accountId; this.dr = dr; this.cr = cr;
        }
        /**
         * Returns this so a party tag can be chained onto dr(...) or cr(...) in the builders.
         */
        public JL pty(String partyType, long partyId) {
            this.partyType = partyType; this.partyId = partyId; return this;
        }
    }
    /** What a source record SHOULD post — the expected state. */
    public static class Expected {
        /**
         * An ISO yyyy-MM-dd string; reconcile() compares it as text with a live entry's entryDate
         * to decide whether that entry still matches.
         */
        public String date;
        public String memo;
        /**
         * When left null, post() writes its default origin label; expPartyTransfer and
         * expJobReceive set neither origin nor agentNote.
         */
        public String origin;
        public String agentNote;
        /**
         * Lines may be listed in any order, because reconcile() compares them through a sorted
         * digest.
         */
        public List<JL> lines = new ArrayList<>();
    }
    public static class TB {
        /**
         * Each row's values are stored as strings in Row.v, including the dr and cr totals.
         */
        public List<SkyDb.Row> rows = new ArrayList<>(); // code,name,type,dr,cr
        public double totalDr, totalCr;
        /**
         * True when total debits and credits differ by less than 0.01.
         */
        public boolean balanced;
    }
    public static class PL {
        /**
         * Income figures are held as positive numbers: the journal's credit-normal movement is
         * negated before it is stored here.
         */
        public double sales, otherIncome, cogs, grossProfit;
        public List<SkyDb.Row> expenseLines = new ArrayList<>();
        public double expensesTotal, netProfit;
        /**
         * Set when at least one bill in range has a sold line whose cost can be found neither
         * frozen on the line nor from the product's cost basis.
         */
        public boolean hasUncosted;          // some sales lack cost basis
        public double uncostedAmt;           // their bills' total
        // (i)/(ii) overhead deduction — Settings amount × months touched
        public int months;
        public double overheadDeduction;
        public double finalProfit;           // netProfit - deduction
    }
    public static class BS {
        /**
         * Each list holds rows with a display name and an amount string, in the order
         * balanceSheet() adds them.
         */
        public List<SkyDb.Row> assets = new ArrayList<>(),
                liabs = new ArrayList<>(), equity = new ArrayList<>();
        public double totalAssets, totalLiab, totalEquity;
        /**
         * Sum of every income and expense account up to the date with credits counted positive, so
         * a profit shows as a positive number.
         */
        public double plToDate;              // P&L to date (income/expense accounts)
        public boolean balanced;
    }
    public static class CF {
        public double glClosing;             // Dr−Cr on cash + bank
        /**
         * closing is opening plus the three movement totals; comparing it with glClosing shows
         * whether the per-entry classification accounted for every cash and bank movement.
         */
        public double opening, operating, investing, financing, closing;
    }

    /**
     * Public and static, so any code can set it to force the next reconcile() run; reconcile()
     * clears it only after a run completes without an early return.
     */
    public static boolean dirty = true;

    // ── period lock ───────
    /** Is this date inside a CLOSED fiscal year? */
    public static boolean inClosedYear(SkyDb db, String date) {
        // A missing or short date (fewer than 10 characters) is treated as outside every closed
        // year. Dates compare as text, which orders correctly only for the yyyy-MM-dd form.
        if (date == null || date.length() < 10) return false;
        return db.one("SELECT id FROM fiscalYears WHERE closed=1 "
                + "AND startDate<=? AND endDate>=?", date, date) != null;
    }

    /** Refuses a date inside a closed fiscal year; post() and reverse()
     *  call this themselves. */
    public static void guardClosedYear(SkyDb db, String date) {
        // Same test as inClosedYear but also fetches the year's label, so the exception names the
        // year that refused the date; short or null dates pass silently.
        if (date == null || date.length() < 10) return;
        SkyDb.Row fy = db.one(
                "SELECT label FROM fiscalYears WHERE closed=1 "
                + "AND startDate<=? AND endDate>=?", date, date);
        // The message is built from two localized fragments placed around the year label.
        if (fy != null)
            throw new IllegalStateException(
                    Str.t("error.date.in.closed.year.1")
                    + fy.s("label")
                    + Str.t("error.date.in.closed.year.2"));
    }

    // ── post / reverse — the only two ways to touch a journal entry ───
    /** Validate balance (within 0.01) and append one entry + its lines.
     *  Returns the entry id. Throws on an unbalanced or empty set. */
    public static long post(SkyDb db, String date, String refType,
                            long refId, String memo, String origin,
                            String agentNote, List<JL> lines) {
        // The lock check runs before anything is written, so a refused date leaves no header row
        // behind.
        guardClosedYear(db, date);
        double dr = 0, cr = 0;
        // Totals are summed from the unrounded amounts; rounding happens only when each line is
        // stored.
        for (JL l : lines) { dr += l.dr; cr += l.cr; }
        // An empty list, a gap over one paisa, or a zero or negative debit total is refused. For
        // example, Dr 100.004 against Cr 100.00 passes, since the gap of 0.004 is within 0.01, and
        // both lines are then stored as 100.00.
        if (lines.isEmpty() || Math.abs(dr - cr) > 0.01 || dr <= 0)
            throw new IllegalStateException(
                    Str.t("error.journal.unbalanced") + " ("
                    + dr + " / " + cr + ")");
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues h = new ContentValues();
        h.put("entryDate", date);
        h.put("refType", refType);
        h.put("refId", refId);
        h.put("memo", memo == null ? "" : memo);
        // A null or empty origin falls back to a fixed default label, which is the same label
        // base() and the builders use.
        h.put("origin", origin == null || origin.isEmpty() ? "دستی" : origin);
        h.put("agentNote", agentNote == null ? "" : agentNote);
        h.put("createdAt", SkyDb.nowIso());
        // The header is inserted first so its row id can be written into every line as entryId.
        long eid = w.insert("journalEntries", null, h);
        for (JL l : lines) {
            // Lines with nothing on either side are dropped, matching canon(), which skips them
            // too; a zero line therefore never makes a stored entry differ from its expected
            // digest.
            if (l.dr == 0 && l.cr == 0) continue;
            ContentValues v = new ContentValues();
            v.put("entryId", eid);
            v.put("accountId", l.accountId);
            // Amounts are rounded to two decimals on the way in, so stored lines are whole paisa.
            v.put("debitPkr", r2(l.dr));
            v.put("creditPkr", r2(l.cr));
            v.put("partyType", l.partyType);
            // Zero means "no party", so it is stored as NULL instead of 0.
            if (l.partyId > 0) v.put("partyId", l.partyId);
            else v.putNull("partyId");
            if (l.itemId > 0) v.put("itemId", l.itemId);
            else v.putNull("itemId");
            v.put("note", l.note);
            w.insert("journalLines", null, v);
        }
        return eid;
    }

    /** Undo = an OFFSETTING reversal entry (lines flipped). Never deletes.
     *  Refuses entries that are reversals themselves; for an entry already
     *  reversed it returns the existing reversal's id. Dates inside a closed
     *  fiscal year are refused. */
    public static long reverse(SkyDb db, long entryId, String date,
                               String origin) {
        // The lock is checked against the reversal's own date, not the original entry's date;
        // reconcile() passes the original's entryDate, and reopenFiscalYear passes the year's end
        // date.
        guardClosedYear(db, date);
        SkyDb.Row e = db.one(
                "SELECT * FROM journalEntries WHERE id=?", "" + entryId);
        // -1 means nothing was written, here because the entry does not exist.
        if (e == null) return -1;
        // A reversal cannot be reversed again; undoing it would need a fresh posting.
        if (e.l("reversalOf") > 0) return -1;                  // a reversal itself
        // A second reversal is never written: asking again returns the id of the existing one, so
        // callers may repeat the call.
        SkyDb.Row existing = db.one(
                "SELECT id FROM journalEntries WHERE reversalOf=?", "" + entryId);
        if (existing != null) return existing.id;              // already reversed
        List<JL> flipped = new ArrayList<>();
        for (SkyDb.Row l : db.query(
                "SELECT * FROM journalLines WHERE entryId=? ORDER BY id",
                "" + entryId)) {
            // Debit and credit swap places: a line of Dr 500 on receivable becomes Cr 500 on
            // receivable, so the two entries net to zero per account and party.
            JL fl = new JL(l.l("accountId"),
                    l.d("creditPkr"), l.d("debitPkr"));
            fl.partyType = l.s("partyType");
            fl.partyId = l.l("partyId");
            fl.itemId = l.l("itemId");
            fl.note = l.s("note");
            flipped.add(fl);
        }
        // An entry with no lines yields no reversal and returns -1.
        if (flipped.isEmpty()) return -1;
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues h = new ContentValues();
        h.put("entryDate", date);
        h.put("refType", e.s("refType"));
        h.put("refId", e.l("refId"));
        // The memo gets a fixed prefix in front of the original memo.
        h.put("memo", "الٹ اندراج — " + e.s("memo"));
        // This link is what isReversed() and reconcile() look for to treat the original as no
        // longer live.
        h.put("reversalOf", entryId);
        // An explicit origin wins; otherwise the reversal keeps the original entry's origin, and
        // agentNote is always copied from the original.
        h.put("origin", origin == null || origin.isEmpty()
                ? e.s("origin") : origin);
        h.put("agentNote", e.s("agentNote"));
        h.put("createdAt", SkyDb.nowIso());
        long rid = w.insert("journalEntries", null, h);
        for (JL l : flipped) {
            ContentValues v = new ContentValues();
            v.put("entryId", rid);
            v.put("accountId", l.accountId);
            v.put("debitPkr", r2(l.dr));
            v.put("creditPkr", r2(l.cr));
            v.put("partyType", l.partyType);
            if (l.partyId > 0) v.put("partyId", l.partyId);
            else v.putNull("partyId");
            if (l.itemId > 0) v.put("itemId", l.itemId);
            else v.putNull("itemId");
            v.put("note", l.note);
            w.insert("journalLines", null, v);
        }
        // The audit row reuses the origin that was just put on the header, so the log and the
        // entry agree.
        SkyDb.audit(w, "جرنل", "الٹ اندراج", entryId,
                "جرنل اندراج نمبر " + entryId + " الٹ دیا گیا — "
                + e.s("memo"), h.getAsString("origin"));
        return rid;
    }

    // ── name lookups ──────────────
    /** Name of a row in the given table ("" for id <= 0 or a missing row);
     *  the table name comes from the callers' constants. */
    public static String nameOf(SkyDb db, String table, long id) {
        // An id of 0 or below returns "" without a query, which is how builders handle records
        // with no party set.
        if (id <= 0) return "";
        // The table name is concatenated into the SQL text; only the id goes through a bound
        // parameter.
        SkyDb.Row r = db.one(
                "SELECT name FROM " + table + " WHERE id=?", "" + id);
        return r == null ? "" : r.s("name");
    }
    public static String custName(SkyDb db, long id) {
        return nameOf(db, "customers", id);
    }
    public static String suppName(SkyDb db, long id) {
        return nameOf(db, "suppliers", id);
    }
    public static String labName(SkyDb db, long id) {
        return nameOf(db, "labourAccounts", id);
    }
    public static String prodName(SkyDb db, long id) {
        return nameOf(db, "products", id);
    }
    public static String matName(SkyDb db, long id) {
        return nameOf(db, "rawMaterials", id);
    }
    public static String oiCatName(SkyDb db, long id) {
        return nameOf(db, "otherIncomeCategories", id);
    }

    /** Is this entry reversed (a non-null reversalOf pointing at it)? */
    public static boolean isReversed(SkyDb db, long entryId) {
        // True when any entry's reversalOf points at this one; reconcile() uses it to leave
        // already-reversed entries out of the live set.
        return db.one("SELECT id FROM journalEntries WHERE reversalOf=?",
                "" + entryId) != null;
    }

    /** A bank-account id selects the Bank account, otherwise Cash. */
    private static long cashBankAcct(SkyDb db, long bankAccountId) {
        // Any positive bank-account id selects the single Bank ledger account; the specific bank
        // is told apart only through the party tag that cashBank adds.
        return acct(db, bankAccountId > 0 ? "bank" : "cash");
    }
    private static void cashBank(List<JL> lines, SkyDb db,
                                 long bankAccountId, boolean debit,
                                 double amt, String note) {
        // A zero or negative amount adds no line; expense and other-income records have already
        // returned null for such amounts, so this is a second guard.
        if (amt <= 0) return;
        long a = cashBankAcct(db, bankAccountId);
        JL l = debit ? dr(a, amt) : cr(a, amt);
        // The bank account's id is kept as a "bank" party on the line, so cash lines carry no
        // party.
        if (bankAccountId > 0) l.pty("bank", bankAccountId);
        l.note = note;
        lines.add(l);
    }
    /** Signed cash-bank line: positive lands on the natural side, negative
     *  flips (refunds, negative payments). */
    private static void cashBankSigned(List<JL> lines,
                                       SkyDb db, long bankAccountId,
                                       boolean naturalDebit, double signed,
                                       String note) {
        // A zero amount adds no line, which lets a payment with only a discount post without a
        // cash leg.
        if (signed == 0) return;
        long a = cashBankAcct(db, bankAccountId);
        // The line is a debit when the natural side is debit and the amount is positive, or the
        // natural side is credit and the amount is negative. For a receipt (natural debit) of
        // -200, debit is false, so Cr cash 200 is written.
        boolean debit = (naturalDebit == (signed > 0));
        JL l = debit ? dr(a, Math.abs(signed))
                : cr(a, Math.abs(signed));
        if (bankAccountId > 0) l.pty("bank", bankAccountId);
        l.note = note;
        lines.add(l);
    }

    /** Compute the expected entry for one source record, or null when the
     *  record currently posts nothing (deleted / zero / unknown type) or
     *  the computation fails. */
    public static Expected expected(SkyDb db, String refType, long id) {
        // Any exception is swallowed and reported as null, which callers cannot tell apart from
        // "posts nothing"; reconcile() calls buildExpected directly so that failures skip the
        // record instead of reversing its entries.
        try {
            return buildExpected(db, refType, id);
        } catch (Exception ignored) { }
        return null;
    }

    /** Same as expected(), except that a failed computation throws instead
     *  of returning null. */
    private static Expected buildExpected(SkyDb db, String refType, long id) {
            // Each refType maps to exactly one builder; an unrecognised refType falls through to
            // null.
            if (refType.equals("bill")) return expBill(db, id);
            if (refType.equals("payment")) return expPayment(db, id);
            if (refType.equals("supplier_order")) return expSupplierOrder(db, id);
            if (refType.equals("supplier_payment")) return expSupplierPayment(db, id);
            if (refType.equals("labour_payment")) return expLabourPayment(db, id);
            if (refType.equals("expense")) return expExpense(db, id);
            if (refType.equals("other_income")) return expOtherIncome(db, id);
            if (refType.equals("production")) return expProduction(db, id);
            if (refType.equals("return")) return expReturn(db, id);
            if (refType.equals("sale_return")) return expSaleReturn(db, id);
            if (refType.equals("stock_adjustment")) return expStockAdjustment(db, id);
            if (refType.equals("party_opening")) return expPartyOpening(db, id);
            if (refType.equals("party_transfer")) return expPartyTransfer(db, id);
            if (refType.equals("job_receive")) return expJobReceive(db, id);
            if (refType.equals("mfg2_production")) return expMfg2Production(db, id);
            if (refType.equals("mfg2_job_close")) return expMfg2JobClose(db, id);
        return null;
    }

    /**
     * Copies origin and agentNote from the source row, substituting the default label for an empty
     * origin; builders that skip it set these fields themselves or leave them null.
     */
    private static Expected base(SkyDb.Row r) {
        Expected e = new Expected();
        e.origin = r.s("origin").isEmpty() ? "دستی" : r.s("origin");
        e.agentNote = r.s("agentNote");
        return e;
    }

    /** Bill — Dr receivable / Cr sales at the bill total (sales tax split
     *  onto Sales Tax Payable); one COGS leg (frozen cost first, else cost
     *  basis × bags incl. free bags); delivery expense against cash only
     *  when delivered by us. */
    private static Expected expBill(SkyDb db, long id) {
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", "" + id);
        if (b == null) return null;
        Expected e = base(b);
        e.date = b.s("billDate");
        e.memo = "بل نمبر " + id + " — " + custName(db, b.l("customerId"));
        // totalPkr is the amount receivable from the customer, tax included.
        double total = b.d("totalPkr");
        // A negative total returns null, so reconcile() reverses any live entry for the bill; a
        // zero total skips the revenue lines but can still post cost and delivery lines.
        if (total < 0) return null;            // a negative bill posts nothing
        if (total > 0) {
            e.lines.add(dr(acct(db, "receivable"), total)
                    .pty("customer", b.l("customerId")));
            // sales tax splits the revenue leg into Sales Revenue (net of
            // tax) and account 2200; a tax-0 bill posts the single sales line.
            double tax = b.d("taxPkr");
            // Tax splits the credit: a total of 1180 with tax 180 gives Dr receivable 1180, Cr
            // sales 1000 and Cr Sales Tax Payable 180. The tax account is made sure to exist
            // first, so its cached id is not 0.
            if (tax > 0) {
                ensureSalesTaxAccount(db.getWritableDatabase());
                e.lines.add(cr(acct(db, "sales"), total - tax));
                e.lines.add(cr(acct(db, "sales_tax_payable"), tax));
            } else e.lines.add(cr(acct(db, "sales"), total));
        }
        double cogs = 0;
        for (SkyDb.Row it : db.query(
                "SELECT * FROM billItems WHERE billId=?", "" + id)) {
            long pid = it.l("productId");
            // Lines without a product carry no cost.
            if (pid <= 0) continue;
            // A frozen cost, stored in paisa, wins over the current basis even when it is 0; 12345
            // paisa adds 123.45.
            if (!it.isNull("costPaisa")) {
                cogs += it.d("costPaisa") / 100.0;
                continue;
            }
            // A negative cost basis means no basis is known and adds nothing; otherwise free bags
            // are costed too, so 10 bags plus 2 free at a basis of 300 add 3600.
            double cb = db.costBasis(pid);
            if (cb >= 0) cogs += (it.d("bags") + it.d("freeBags")) * cb;
        }
        // COGS is posted as a single pair for the whole bill, not per item.
        if (cogs > 0) {
            e.lines.add(dr(acct(db, "cogs"), cogs));
            e.lines.add(cr(acct(db, "inventory_finished"), cogs));
        }
        // Delivery is posted only when the flag is exactly 1 and the cost is positive, and it is
        // always credited to Cash, never to Bank.
        if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0) {
            e.lines.add(dr(acct(db, "delivery_expense"), b.d("deliveryCostPkr")));
            e.lines.add(cr(acct(db, "cash"), b.d("deliveryCostPkr")));
        }
        // A bill with zero total, no costed items and no delivery returns null, so it posts
        // nothing.
        return e.lines.isEmpty() ? null : e;
    }

    /** Payment (receipt): Dr cash/bank for the amount, Dr sales for the
     *  discount, Cr receivable for amount + discount. Negative figures flip
     *  their side — a negative must never journal as a positive receipt.
     *  Amount 0 and discount 0 posts nothing. */
    private static Expected expPayment(SkyDb db, long id) {
        SkyDb.Row p = db.one("SELECT * FROM payments WHERE id=?", "" + id);
        if (p == null) return null;
        Expected e = base(p);
        e.date = p.s("paymentDate");
        e.memo = "وصولی — " + custName(db, p.l("customerId"))
                + (p.s("note").isEmpty() ? "" : " — " + p.s("note"));
        // Discount and amount are applied separately; the receivable is cleared by their sum.
        double amt = p.d("amountPkr"), disc = p.d("discountPkr");
        // Both zero returns null; only one of them being zero still posts.
        if (amt == 0 && disc == 0) return null;
        // The cash or bank leg follows the sign of the amount; a zero amount adds no cash leg at
        // all.
        cashBankSigned(e.lines, db, p.l("accountId"), true, amt, "");
        if (disc != 0)                       // disc POSITIVE discount, NEGATIVE surcharge
            e.lines.add(disc > 0 ? dr(acct(db, "sales"), disc)
                    : cr(acct(db, "sales"), -disc));
        // Worked case: amount 950 with discount 50 gives Dr cash 950, Dr sales 50 and Cr
        // receivable 1000. A refund of -200 with no discount gives Cr cash 200 and Dr receivable
        // 200.
        double recv = amt + disc;
        if (recv != 0) {
            // recv POSITIVE = AR credit; NEGATIVE = AR debit flip
            JL r = recv > 0 ? cr(acct(db, "receivable"), recv)
                    : dr(acct(db, "receivable"), -recv);
            r.pty("customer", p.l("customerId"));
            e.lines.add(r);
        }
        // Lines can be empty here when amount and discount cancel to a zero receivable, such as
        // 100 and -100; the cash and sales legs would still be added, so null is reached only if
        // every leg was skipped.
        return e.lines.isEmpty() ? null : e;
    }

    /** Supplier order = raw-material purchase: Dr inventory_raw; Cr
     *  supplier payable. */
    private static Expected expSupplierOrder(SkyDb db, long id) {
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", "" + id);
        if (o == null) return null;
        Expected e = base(o);
        e.date = o.s("orderDate");
        e.memo = "خریداری نمبر " + id + " — " + suppName(db, o.l("supplierId"));
        double total = o.d("totalPkr");
        // A zero or negative order total posts nothing; unlike payments, no sign flip is
        // supported.
        if (total <= 0) return null;
        e.lines.add(dr(acct(db, "inventory_raw"), total));
        // The supplier tag on the payable line is what partyGLBalance sums for this supplier.
        e.lines.add(cr(acct(db, "payable"), total)
                .pty("supplier", o.l("supplierId")));
        return e;
    }

    /** Supplier payment: Dr payable for amount + discount, Cr cash/bank for
     *  the amount, Cr inventory_raw for the discount. Negative figures flip
     *  their side. Amount 0 and discount 0 posts nothing. */
    private static Expected expSupplierPayment(SkyDb db, long id) {
        SkyDb.Row p = db.one("SELECT * FROM supplierPayments WHERE id=?", "" + id);
        if (p == null) return null;
        Expected e = base(p);
        e.date = p.s("paymentDate");
        e.memo = "سپلائر ادائیگی — " + suppName(db, p.l("supplierId"));
        double amt = p.d("amountPkr"), disc = p.d("discountPkr");
        if (amt == 0 && disc == 0) return null;
        // Worked case: amount 950 with discount 50 gives Dr payable 1000, Cr cash 950 and Cr raw
        // inventory 50, so a supplier discount lowers the raw stock value instead of booking
        // income.
        double pay = amt + disc;
        if (pay != 0) {
            // pay POSITIVE = payable debit; NEGATIVE = payable credit flip
            JL pl = pay > 0 ? dr(acct(db, "payable"), pay)
                    : cr(acct(db, "payable"), -pay);
            pl.pty("supplier", p.l("supplierId"));
            e.lines.add(pl);
        }
        // Cash is the credit-natural side here, so a positive amount credits cash and a negative
        // one debits it.
        cashBankSigned(e.lines, db, p.l("accountId"), false, amt, "");
        if (disc != 0)                       // disc POSITIVE discount, NEGATIVE surcharge
            e.lines.add(disc > 0 ? cr(acct(db, "inventory_raw"), disc)
                    : dr(acct(db, "inventory_raw"), -disc));
        return e.lines.isEmpty() ? null : e;
    }

    /** Labour wage payment: Dr wages payable / Cr cash; a negative amount
     *  flips both lines. */
    private static Expected expLabourPayment(SkyDb db, long id) {
        SkyDb.Row p = db.one("SELECT * FROM labourPayments WHERE id=?", "" + id);
        if (p == null) return null;
        Expected e = base(p);
        e.date = p.s("paymentDate");
        e.memo = "مزدور ادائیگی — " + labName(db, p.l("labourId"));
        // A negative wage payment flips both legs: -300 gives Cr wages payable 300 and Dr cash
        // 300.
        double amt = p.d("amountPkr");        // may be negative
        if (amt == 0) return null;
        e.lines.add(amt > 0 ? dr(acct(db, "wages_payable"), amt) : cr(acct(db, "wages_payable"), -amt));
        // Wages are always paid from Cash; labour payments have no bank leg.
        e.lines.add(amt > 0 ? cr(acct(db, "cash"), amt) : dr(acct(db, "cash"), -amt));
        return e;
    }

    /** Category/name guess → the right expense account; everything
     *  unmatched = Miscellaneous Expenses. */
    public static String expenseAccountKey(String category, String name) {
        // Category and name are joined with a space so a keyword in either field counts.
        String c = (category == null ? "" : category) + " "
                + (name == null ? "" : name);
        // The tests run in a fixed order and the first hit wins, so text matching both the rent
        // and the utilities words goes to rent; a maintainer adding a keyword must place it with
        // that order in mind.
        if (c.contains("کرایہ") || c.contains("کرایئ")) return "rent";
        if (c.contains("بجلی") || c.contains("گیس")) return "utilities";
        if (c.contains("ایندھن") || c.contains("پٹرول") || c.contains("ڈیزل"))
            return "fuel";
        if (c.contains("مرمت")) return "repairs";
        if (c.contains("مزدور")) return "wages_expense";
        if (c.contains("ڈیلیوری") || c.contains("پہنچ")) return "delivery_expense";
        return "expense_other";
    }

    private static Expected expExpense(SkyDb db, long id) {
        SkyDb.Row x = db.one("SELECT * FROM expenses WHERE id=?", "" + id);
        if (x == null) return null;
        Expected e = base(x);
        e.date = x.s("expenseDate");
        e.memo = "خرچ — " + x.s("name");
        double amt = x.d("amountPkr");
        // A zero or negative expense returns null, so any live entry for it is reversed by
        // reconcile().
        if (amt <= 0) return null;
        // The debit account comes from the keyword guess; when the guessed key has no account,
        // acct() returns 0 and the line carries account id 0.
        e.lines.add(dr(acct(db, expenseAccountKey(
                x.s("category"), x.s("name"))), amt));
        // The credit leg goes to Bank when the expense names a bank account, otherwise to Cash.
        cashBank(e.lines, db, x.l("accountId"), false, amt, "");
        return e;
    }

    private static Expected expOtherIncome(SkyDb db, long id) {
        SkyDb.Row o = db.one("SELECT * FROM otherIncome WHERE id=?", "" + id);
        if (o == null) return null;
        Expected e = base(o);
        e.date = o.s("incomeDate");
        e.memo = "دیگر آمدن — " + oiCatName(db, o.l("categoryId"));
        double amt = o.d("amountPkr");
        if (amt <= 0) return null;
        // Other income is debited to cash or bank and credited to the single Other Income account;
        // its category only affects the memo.
        cashBank(e.lines, db, o.l("accountId"), true, amt, "");
        e.lines.add(cr(acct(db, "other_income"), amt));
        return e;
    }

    /**
     * Production batch: Dr finished goods at the batch total; Cr the
     * materials by kind (raw stock, or finished goods for "prod" materials),
     * the labour cost head against Wages Payable, every other head against
     * Cash, the allocated rent and machinery against Rent and Repairs. Any
     * remaining gap lands on Cash so the entry always balances.
     */
    private static Expected expProduction(SkyDb db, long id) {
        SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?", "" + id);
        if (b == null) return null;
        Expected e = base(b);
        e.date = b.s("batchDate");
        double total = b.d("totalCostPkr");
        // A zero or negative batch total posts nothing, even when materials or cost heads exist.
        if (total <= 0) return null;
        e.memo = "پیداوار بیچ نمبر " + id + " — "
                + prodName(db, b.l("productId"))
                + " (" + Ui.num(b.d("bags")) + " اچھے بیگ)";
        // A batch whose costing status equals the estimate marker gets a warning suffix on its
        // memo; the lines are built the same way.
        if ("تخمینہ".equals(b.s("costingStatus")))
            e.memo += " \u2014 \u26a0\ufe0f \u062a\u062e\u0645\u06cc\u0646\u06cc \u0644\u0627\u06af\u062a (\u0646\u0627\u0645\u06a9\u0645\u0644 \u062d\u0633\u0627\u0628)";
        e.lines.add(dr(acct(db, "inventory_finished"), total));
        double raw = 0, finc = 0;
        for (SkyDb.Row m : db.query(
                "SELECT costPkr, refKind FROM productionBatchMaterials WHERE batchId=?",
                "" + id)) {
            // Materials are split by refKind: "prod" (an intermediate product) is credited back to
            // finished goods, and anything else, including an empty kind, goes to raw stock.
            if ("prod".equals(m.s("refKind"))) finc += m.d("costPkr");
            else raw += m.d("costPkr");
        }
        double credited = 0;
        if (raw > 0) { e.lines.add(cr(acct(db, "inventory_raw"), raw)); credited += raw; }
        if (finc > 0) { e.lines.add(cr(acct(db, "inventory_finished"), finc)); credited += finc; }
        // Every positive cost row is credited; rows of zero or less are skipped and do not count
        // toward credited.
        for (SkyDb.Row c : db.query(
                "SELECT * FROM productionBatchCosts WHERE batchId=?", "" + id)) {
            double amt = c.d("amountPkr");
            if (amt <= 0) continue;
            SkyDb.Row head = db.one(
                    "SELECT legacyKey FROM productionCostHeads WHERE id=?",
                    "" + c.l("costHeadId"));
            // A missing cost head gives an empty key, which falls to Cash like any head other than
            // labour.
            String key = head == null ? "" : head.s("legacyKey");
            if ("labour".equals(key))
                e.lines.add(cr(acct(db, "wages_payable"), amt));
            else
                e.lines.add(cr(acct(db, "cash"), amt));
            credited += amt;
        }
        // allocated rent + machinery are credited to their own accounts
        double rent = b.d("allocatedRentPkr");
        // Rent and machinery shares are credited back to the Rent and Repairs expense accounts,
        // which lowers those expenses by the amount moved into inventory.
        double machinery = b.d("allocatedMachineryPkr");
        if (rent > 0) { e.lines.add(cr(acct(db, "rent"), rent)); credited += rent; }
        if (machinery > 0) {
            e.lines.add(cr(acct(db, "repairs"), machinery)); credited += machinery; }
        // Worked case: total 10000 with raw 6000, labour 2000 and rent 500 gives credited 8500 and
        // a gap of 1500, so Cr cash 1500. If credited were 10200, the gap of -200 would add Dr
        // cash 200. Gaps within a paisa are left alone, since post() tolerates 0.01.
        double gap = r2(total - credited);   // >0 shortfall / <0 overage
        if (Math.abs(gap) > 0.01) {
            JL g = gap > 0
                    ? cr(acct(db, "cash"), gap)
                    : dr(acct(db, "cash"), -gap);
            g.note = "بقایہ فرق (پرانا ریکارڈ)";
            e.lines.add(g);
        }
        return e;
    }

    /**
     * Return: a sale return reverses sales (with its tax split) and the
     * receivable, and moves the returned cost from COGS back into finished
     * goods (frozen cost first, else cost basis × resaleable qty, or × qty
     * when no split was recorded). A purchase return trims the payable and
     * raw stock.
     */
    private static Expected expReturn(SkyDb db, long id) {
        SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", "" + id);
        if (r == null) return null;
        // Return rows are not passed through base(), so the entry always gets the default origin
        // and an empty agent note.
        Expected e = new Expected(); // origin is not read from a return row
        e.origin = "دستی";
        e.agentNote = "";
        e.date = r.s("returnDate");
        double total = r.d("totalPkr");   // gross — tax split reversed too
        // A zero or negative return total posts nothing.
        if (total <= 0) return null;
        // Only the kind "sale" is treated as a sale return; every other value, including empty,
        // takes the purchase branch.
        if ("sale".equals(r.s("kind"))) {
            e.memo = "فروخت واپسی نمبر " + id + " — "
                    + custName(db, r.l("partyId"));
            // reverse the tax split exactly like expBill
            double rtax = r.d("taxPkr");
            // Mirrors the bill: a return of 1180 with tax 180 gives Dr sales 1000, Dr Sales Tax
            // Payable 180 and Cr receivable 1180.
            if (rtax > 0) {
                ensureSalesTaxAccount(db.getWritableDatabase());
                e.lines.add(dr(acct(db, "sales"), total - rtax));
                e.lines.add(dr(acct(db, "sales_tax_payable"), rtax));
            } else e.lines.add(dr(acct(db, "sales"), total));
            e.lines.add(cr(acct(db, "receivable"), total)
                    .pty("customer", r.l("partyId")));
            double cogs = 0;
            for (SkyDb.Row it : db.query(
                    "SELECT * FROM returnItems WHERE returnId=?", "" + id)) {
                long pid = it.l("productId");
                if (pid <= 0) continue;
                if (!it.isNull("costPaisa")) {
                    cogs += it.d("costPaisa") / 100.0;
                    continue;
                }
                double cb = db.costBasis(pid);
                // When either split quantity is recorded, only the resaleable part returns to
                // stock; otherwise the whole qty does. Qty 10 with 7 resaleable and 3 damaged
                // restores 7; qty 10 with no split restores 10; 10 damaged and 0 resaleable
                // restores nothing.
                double resale = it.d("resaleableQty") > 0
                        || it.d("damagedQty") > 0
                        ? it.d("resaleableQty") : it.d("qty");
                if (cb >= 0) cogs += resale * cb;
            }
            if (cogs > 0) {
                e.lines.add(dr(acct(db, "inventory_finished"), cogs));
                e.lines.add(cr(acct(db, "cogs"), cogs));
            }
        } else { // purchase return → trims the raw-material ledger
            // A purchase return credits raw stock at the full return total and reduces the
            // supplier's payable; no cost-basis lookup is involved.
            e.memo = "خرید واپسی نمبر " + id + " — "
                    + suppName(db, r.l("partyId"));
            e.lines.add(dr(acct(db, "payable"), total)
                    .pty("supplier", r.l("partyId")));
            e.lines.add(cr(acct(db, "inventory_raw"), total));
        }
        return e;
    }

    /**
     * Sale return record: reverses receivable/sales, and moves the cost back
     * into finished goods — the frozen costPaisa when present, else the
     * current cost basis × resaleable bags. No basis → no cost lines.
     */
    private static Expected expSaleReturn(SkyDb db, long id) {
        SkyDb.Row r = db.one("SELECT * FROM saleReturns WHERE id=?", "" + id);
        if (r == null) return null;
        Expected e = base(r);
        e.date = r.s("returnDate");
        e.memo = "فروخت واپسی — " + custName(db, r.l("customerId"));
        double total = r.d("totalPkr");
        if (total <= 0) return null;
        // Unlike expReturn, this record type has no tax split: the whole total comes off Sales
        // Revenue.
        e.lines.add(dr(acct(db, "sales"), total));
        e.lines.add(cr(acct(db, "receivable"), total)
                .pty("customer", r.l("customerId")));
        // A frozen cost in paisa wins; if it is zero or negative, no cost lines are posted and the
        // current basis is not consulted.
        if (!r.isNull("costPaisa")) {
            // frozen basis
            double ret = r.d("costPaisa") / 100.0;
            if (ret > 0) {
                e.lines.add(dr(acct(db, "inventory_finished"), ret));
                e.lines.add(cr(acct(db, "cogs"), ret));
            }
        } else {
            // -1 marks "no basis" for a record without a product, the same value costBasis uses
            // when it cannot find one.
            double cb = r.l("productId") > 0
                    ? db.costBasis(r.l("productId")) : -1;
            // Only resaleable bags go back into finished goods; damaged bags stay in COGS.
            if (cb >= 0 && r.d("resaleableBags") > 0) {
                double ret = r.d("resaleableBags") * cb;   // returns to assets
                e.lines.add(dr(acct(db, "inventory_finished"), ret));
                e.lines.add(cr(acct(db, "cogs"), ret));
            }
        }
        return e;
    }

    /**
     * A stock adjustment moves INVENTORY value; the counter account is the
     * Stock-Adjustment account. A product is valued at its frozen cost, else
     * unitPricePkr, else its cost basis; a material at unitPricePkr, else its
     * pack price per kg. A zero value posts nothing. Adjustments noted
     * "saleReturn#" are skipped.
     */
    private static Expected expStockAdjustment(SkyDb db, long id) {
        SkyDb.Row a = db.one("SELECT * FROM stockAdjustments WHERE id=?", "" + id);
        if (a == null) return null;
        // Adjustments whose note starts with this prefix post nothing here, so their stock value
        // never enters the journal through this path.
        if (a.s("note").startsWith("saleReturn#"))
            return null;
        Expected e = new Expected();
        e.origin = "دستی";
        e.agentNote = "";
        e.date = a.s("adjDate");
        // The sign of qtyChange picks the direction: positive debits inventory and credits Stock
        // Adjustment, negative does the reverse.
        double q = a.d("qtyChange");          // + = addition (stock up)
        if (q == 0) return null;
        if (a.l("productId") > 0) {
            // a frozen cost is posted exactly
            if (!a.isNull("costPaisa")) {
                // The frozen cost's sign is ignored; direction always comes from qtyChange, so a
                // frozen cost of -50000 paisa on a reduction still posts 500.
                double amt = Math.abs(a.d("costPaisa")) / 100.0;
                if (amt <= 0) return null;
                e.memo = "اسٹاک ایڈجسٹمنٹ — " + prodName(db, a.l("productId"));
                if (q > 0) {
                    e.lines.add(dr(acct(db, "inventory_finished"), amt));
                    e.lines.add(cr(acct(db, "stock_adjustment"), amt));
                } else {
                    e.lines.add(dr(acct(db, "stock_adjustment"), amt));
                    e.lines.add(cr(acct(db, "inventory_finished"), amt));
                }
                return e;
            }
            // A positive unit price overrides the cost basis. Worked case: q = -4, no unit price
            // and a basis of 250 give 1000, posted Dr Stock Adjustment / Cr finished goods.
            double cost = a.d("unitPricePkr") > 0
                    ? a.d("unitPricePkr")
                    : db.costBasis(a.l("productId"));
            // A negative basis (unknown) or a zero price returns null, so such adjustments leave
            // inventory untouched in the journal.
            if (cost <= 0) return null;
            double amt = Math.abs(q) * cost;
            e.memo = "اسٹاک ایڈجسٹمنٹ — " + prodName(db, a.l("productId"));
            if (q > 0) {
                e.lines.add(dr(acct(db, "inventory_finished"), amt));
                e.lines.add(cr(acct(db, "stock_adjustment"), amt));
            } else {
                e.lines.add(dr(acct(db, "stock_adjustment"), amt));
                e.lines.add(cr(acct(db, "inventory_finished"), amt));
            }
        } else if (a.l("materialId") > 0) {
            SkyDb.Row mt = db.one("SELECT * FROM rawMaterials WHERE id=?",
                    "" + a.l("materialId"));
            if (mt == null) return null;
            // Without a unit price the rate is pack price per kg: a 25 kg pack at 2500 gives 100
            // per kg, so +3 kg posts Dr raw stock 300.
            double rate = a.d("unitPricePkr") > 0 ? a.d("unitPricePkr")
                    : (mt.d("packWeightKg") > 0
                       ? mt.d("packPricePkr") / mt.d("packWeightKg") : 0);
            if (rate <= 0) return null;
            double amt = Math.abs(q) * rate;
            e.memo = "اسٹاک ایڈجسٹمنٹ — " + mt.s("name");
            if (q > 0) {
                e.lines.add(dr(acct(db, "inventory_raw"), amt));
                e.lines.add(cr(acct(db, "stock_adjustment"), amt));
            } else {
                e.lines.add(dr(acct(db, "stock_adjustment"), amt));
                e.lines.add(cr(acct(db, "inventory_raw"), amt));
            }
        } else return null;
        return e;
    }

    /**
     * A party's opening balance is a balanced entry against the
     * opening-balance equity account 3004: a receivable opening → Dr party
     * account / Cr 3004; a payable opening → Dr 3004 / Cr party account.
     * An amount of 0 posts nothing.
     */
    private static Expected expPartyOpening(SkyDb db, long id) {
        SkyDb.Row o = null;
        // The lookup is wrapped separately so a missing table reads as "no opening" instead of
        // failing the whole record.
        try { o = db.one("SELECT * FROM partyOpenings WHERE id=?", "" + id); }
        catch (Exception ignored) { } // the table may be missing
        if (o == null) return null;
        // The sign of the stored amount is dropped; the direction column alone decides which side
        // the party lands on.
        double amt = Math.abs(o.d("amountPkr"));
        if (amt <= 0) return null;
        long eq = acct(db, "opening_balance");
        // Without account 3004 the entry cannot balance, so nothing is posted; reconcile() creates
        // the account before its source loop.
        if (eq == 0) return null;          // no account 3004
        Expected e = base(o);
        e.date = o.s("balanceDate");
        // Any party type other than "supplier", including empty, is treated as a customer, and any
        // direction other than "payable" as money owed to the business.
        boolean customer = !"supplier".equals(o.s("partyType"));
        boolean opening = !"payable".equals(o.s("direction"));
        long pid = o.l("partyId");
        String party = customer ? custName(db, pid) : suppName(db, pid);
        e.memo = "سابقہ بیلنس — " + party
                + (opening ? " (لینا ہے)" : " (دینا ہے)")
                + (o.s("note").isEmpty() ? "" : " — " + o.s("note"));
        // Four cases: customer owed to us gives Dr receivable / Cr 3004, customer we owe gives Dr
        // 3004 / Cr receivable, and the supplier cases do the same on the payable account.
        if (customer) {
            if (opening) {
                e.lines.add(dr(acct(db, "receivable"), amt)
                        .pty("customer", o.l("partyId")));
                e.lines.add(cr(eq, amt));
            } else {
                e.lines.add(dr(eq, amt));
                e.lines.add(cr(acct(db, "receivable"), amt)
                        .pty("customer", o.l("partyId")));
            }
        } else {
            if (opening) {
                e.lines.add(dr(acct(db, "payable"), amt)
                        .pty("supplier", o.l("partyId")));
                e.lines.add(cr(eq, amt));
            } else {
                e.lines.add(dr(eq, amt));
                e.lines.add(cr(acct(db, "payable"), amt)
                        .pty("supplier", o.l("partyId")));
            }
        }
        return e;
    }

    /**
     * A party-to-party transfer moves ONLY party balances: Dr the receiving
     * party's receivable/payable, Cr the sending party's. Cash/Bank never
     * appears here.
     */
    static Expected expPartyTransfer(SkyDb db, long id) {
        SkyDb.Row t = db.one("SELECT * FROM partyTransfers WHERE id=?",
                "" + id);
        // A missing record or a non-positive amount posts nothing.
        if (t == null || t.d("amountPkr") <= 0) return null;
        Expected e = new Expected();
        e.date = t.s("transferDate");
        e.memo = "Party to Party Transfer #" + id;
        // Only the kind "customer" maps to the receivable account; every other kind, including
        // empty, uses payable.
        long toAcc = acct(db, "customer".equals(t.s("toKind"))
                ? "receivable" : "payable");
        long fromAcc = acct(db, "customer".equals(t.s("fromKind"))
                ? "receivable" : "payable");
        double amt = t.d("amountPkr");
        // The raw kind string becomes the line's party type, so partyGLBalance finds the
        // transferred amount only when the kind is "customer" or "supplier".
        e.lines.add(dr(toAcc, amt).pty(t.s("toKind"),
                t.l("toId")));
        e.lines.add(cr(fromAcc, amt).pty(t.s("fromKind"),
                t.l("fromId")));
        return e;
    }

    /**
     * A job-work receive posts its charges to Miscellaneous Expenses against
     * the worker's payable.
     */
    static Expected expJobReceive(SkyDb db, long id) {
        // The join supplies the worker id from the parent job work; a receive whose job work is
        // missing returns no row and posts nothing.
        SkyDb.Row r = db.one("SELECT r.*, j.workerId AS workerId "
                + "FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId "
                + "WHERE r.id=?", "" + id);
        if (r == null || r.d("chargesPkr") <= 0) return null;
        Expected e = new Expected();
        e.date = r.s("recvDate");
        e.memo = "Job Work Charges #" + id;
        double charges = r.d("chargesPkr");
        e.lines.add(dr(acct(db, "expense_other"), charges));
        // The worker's payable is tagged as a supplier party, so it shows in supplier balances.
        e.lines.add(cr(acct(db, "payable"), charges)
                .pty("supplier", r.l("workerId")));
        return e;
    }

    /**
     * Manufacturing V2 production: Dr finished goods at the total; Cr the
     * materials by kind (raw stock, or finished goods for "prod" materials);
     * each expense against the account its formulation version names, else
     * Wages Payable for a labour name, else Cash. Any gap lands on Cash.
     * Only posted, non-history production documents post.
     */
    private static Expected expMfg2Production(SkyDb db, long id) {
        SkyDb.Row p = db.one("SELECT * FROM mfg2Productions WHERE id=?",
                "" + id);
        if (p == null) return null;
        // Draft documents, non-production kinds and history rows post nothing; when a document
        // leaves the posted state, reconcile() reverses its entry.
        if (!"production".equals(p.s("kind"))
                || !"posted".equals(p.s("status"))) return null;
        if (p.l("history") == 1) return null;
        double total = p.d("totalCostPkr");
        if (total <= 0) return null;
        Expected e = new Expected();
        e.origin = p.s("origin").isEmpty() ? "دستی" : p.s("origin");
        e.agentNote = "";
        e.date = p.s("prodDate");
        e.memo = "مینوفیکچرنگ V2 پیداوار " + p.s("docNo")
                + " — " + p.s("productName")
                + " (" + Ui.num(p.d("acceptedQty")) + ")";
        e.lines.add(dr(acct(db, "inventory_finished"), total));
        double raw = 0, finc = 0;
        for (SkyDb.Row m : db.query(
                "SELECT costPkr, refKind FROM mfg2ProductionMaterials "
                + "WHERE productionId=?", "" + id)) {
            // Same split as the legacy production: "prod" materials go back to finished goods, and
            // everything else to raw stock.
            if ("prod".equals(m.s("refKind"))) finc += m.d("costPkr");
            else raw += m.d("costPkr");
        }
        double credited = 0;
        if (raw > 0) { e.lines.add(cr(acct(db, "inventory_raw"), raw)); credited += raw; }
        if (finc > 0) { e.lines.add(cr(acct(db, "inventory_finished"), finc)); credited += finc; }
        // Version 0 or below skips the per-expense account lookup, so every expense falls to the
        // labour-name check or Cash.
        long verId = p.l("formulationVersionId");
        for (SkyDb.Row c : db.query(
                "SELECT name, computedPkr FROM mfg2ProductionExpenses "
                + "WHERE productionId=?", "" + id)) {
            double amt = c.d("computedPkr");
            if (amt <= 0) continue;
            // an expense's own account from its formulation version wins,
            // then the labour-name check, then Cash
            long acc = 0;
            if (verId > 0) {
                // The formulation version's expense row is matched by exact name; a renamed
                // expense no longer finds its account.
                SkyDb.Row vx = db.one("SELECT accountId FROM "
                        + "formulationVersionExpenses WHERE versionId=? AND "
                        + "name=?", "" + verId, c.s("name"));
                if (vx != null) acc = vx.l("accountId");
            }
            // Precedence: an account id from the version wins, then a labour-like name goes to
            // Wages Payable, then Cash.
            if (acc > 0) e.lines.add(cr(acc, amt));
            else if (isLabourName(c.s("name")))
                e.lines.add(cr(acct(db, "wages_payable"), amt));
            else e.lines.add(cr(acct(db, "cash"), amt));
            credited += amt;
        }
        // As in expProduction, any difference between the total and what was credited beyond a
        // paisa is balanced against Cash, with a note marking the line.
        double gap = r2(total - credited);
        if (Math.abs(gap) > 0.01) {
            JL g = gap > 0 ? cr(acct(db, "cash"), gap)
                    : dr(acct(db, "cash"), -gap);
            g.note = "بقایہ فرق (V2 دستاویز)";
            e.lines.add(g);
        }
        return e;
    }

    /** Labour expenses are recognised by name (Urdu or English). */
    private static boolean isLabourName(String name) {
        if (name == null) return false;
        String n = name.trim();
        // Lower-casing with Locale.US keeps the English match independent of the device locale,
        // and "labor" catches the American spelling.
        return n.contains("مزدوری") || n.toLowerCase(Locale.US)
                .contains("labour") || n.toLowerCase(Locale.US)
                .contains("labor");
    }

    /**
     * Manufacturing V2 job-work closing: Dr finished goods at the total; Cr
     * the materials by kind, the charges against the party's payable, any
     * gap against Cash. Only closed, non-history job works post.
     */
    private static Expected expMfg2JobClose(SkyDb db, long id) {
        SkyDb.Row j = db.one("SELECT * FROM mfg2JobWorks WHERE id=?", "" + id);
        if (j == null) return null;
        // Only closed job works post; reopening one makes reconcile() reverse its entry.
        if (!"closed".equals(j.s("status"))) return null;
        if (j.l("history") == 1) return null;
        double total = j.d("totalCostPkr");
        if (total <= 0) return null;
        Expected e = new Expected();
        e.origin = "دستی";
        e.agentNote = "";
        // The entry date is the date part of the closing timestamp; when closedAt is shorter than
        // 10 characters, the invoice date is used instead.
        String at = j.s("closedAt");
        e.date = at.length() >= 10 ? at.substring(0, 10)
                : j.s("invoiceDate");
        e.memo = "مینوفیکچرنگ V2 جاب ورک بندش "
                + j.s("jobCode") + " — " + j.s("partyName");
        e.lines.add(dr(acct(db, "inventory_finished"), total));
        double raw = 0, finc = 0;
        for (SkyDb.Row m : db.query(
                "SELECT costPkr, refKind FROM mfg2JobWorkMaterials WHERE jobWorkId=?",
                "" + id)) {
            if ("prod".equals(m.s("refKind"))) finc += m.d("costPkr");
            else raw += m.d("costPkr");
        }
        double credited = 0;
        if (raw > 0) { e.lines.add(cr(acct(db, "inventory_raw"), raw)); credited += raw; }
        if (finc > 0) { e.lines.add(cr(acct(db, "inventory_finished"), finc)); credited += finc; }
        // Job-work charges are owed to the job-work party, tagged as a supplier on the payable
        // line.
        double ch = j.d("chargesPkr");
        if (ch > 0) {
            e.lines.add(cr(acct(db, "payable"), ch)
                    .pty("supplier", j.l("partyId")));
            credited += ch;
        }
        // Any remaining difference against the total is settled on Cash, with a note marking the
        // job-work gap.
        double gap = r2(total - credited);
        if (Math.abs(gap) > 0.01) {
            JL g = gap > 0 ? cr(acct(db, "cash"), gap)
                    : dr(acct(db, "cash"), -gap);
            g.note = "بقایہ فرق (V2 جاب ورک)";
            e.lines.add(g);
        }
        return e;
    }

    /** Order-independent digest of an entry's lines (account, amounts,
     *  party). */
    private static String canonLines(SkyDb db, long entryId) {
        // Builds one "account:dr:cr:partyType:partyId" string per stored line, rounded like post()
        // rounds.
        List<String> parts = new ArrayList<>();
        for (SkyDb.Row l : db.query(
                "SELECT * FROM journalLines WHERE entryId=?", "" + entryId))
            parts.add(l.l("accountId") + ":"
                    + r2(l.d("debitPkr")) + ":"
                    + r2(l.d("creditPkr")) + ":"
                    + l.s("partyType") + ":" + l.l("partyId"));
        // Sorting makes the digest independent of line order, so an entry whose lines were
        // inserted in a different order still matches its expected lines.
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(p).append("|");
        return sb.toString();
    }
    /**
     * Builds the same digest from an Expected; zero lines are skipped exactly as post() skips
     * them, so a freshly posted entry digests equal to the Expected that produced it.
     */
    private static String canon(Expected e) {
        List<String> parts = new ArrayList<>();
        for (JL l : e.lines) {
            if (l.dr == 0 && l.cr == 0) continue;
            parts.add(l.accountId + ":" + r2(l.dr) + ":"
                    + r2(l.cr) + ":" + l.partyType + ":" + l.partyId);
        }
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(p).append("|");
        return sb.toString();
    }

    /** every (table, refType) the journal mirrors; DATE_OF holds each
     *  table's date column */
    private static final String[][] SOURCES = {
            {"bills", "bill"}, {"payments", "payment"},
            {"supplierOrders", "supplier_order"},
            {"supplierPayments", "supplier_payment"},
            {"labourPayments", "labour_payment"}, {"expenses", "expense"},
            {"otherIncome", "other_income"},
            {"productionBatches", "production"},
            {"returns", "return"}, {"saleReturns", "sale_return"},
            {"stockAdjustments", "stock_adjustment"},
            {"partyOpenings", "party_opening"},
            {"partyTransfers", "party_transfer"},
            {"jobWorkReceives", "job_receive"},
            {"mfg2Productions", "mfg2_production"},
            {"mfg2JobWorks", "mfg2_job_close"}
    };
    /**
     * Parallel to SOURCES by index: DATE_OF[i] is the date column of SOURCES[i][0], and both hold
     * 16 entries; adding a source means adding to both in the same position.
     */
    private static final String[] DATE_OF = {
            "billDate", "paymentDate", "orderDate", "paymentDate",
            "paymentDate", "expenseDate", "incomeDate", "batchDate",
            "returnDate", "returnDate", "adjDate", "balanceDate",
            "transferDate", "recvDate", "prodDate", "closedAt"
    };

    /**
     * Make the journal reproduce every source record. Entries of other
     * refTypes (e.g. 'manual') are never touched. For each entry that no
     * longer matches its record -> reverse + re-post. A failure on one
     * record is skipped; a failure reading the sources stops the run.
     */
    public static synchronized void reconcile(SkyDb db) {
        // A global switch turns reconciliation off completely.
        if (SkyDb.HOOKS_OFF) return;
        // A run is skipped only when nothing flagged the journal dirty and the data generation has
        // not moved since the last completed run.
        if (!dirty && lastGen == SkyDb.DATA_GEN) return;
        // The chart and account 3004 are provisioned first because the builders resolve accounts
        // through acct(); if even the writable handle fails, the run ends without clearing dirty.
        try {
            SQLiteDatabase w = db.getWritableDatabase();
            seedChart(w);
            ensureOpeningAccount(w);
        } catch (Exception e) { return; }
        // Counts records that had no live entry and got one, for the backfill audit line at the
        // end; corrections of existing entries are not counted.
        int repaired = 0;
        for (int si = 0; si < SOURCES.length; si++) {
            String table = SOURCES[si][0], refType = SOURCES[si][1];
            List<SkyDb.Row> rows;
            try {
                // A failure reading a source table ends the whole run early, leaving dirty and
                // lastGen untouched so the next call starts again from the top.
                rows = db.query(
                        "SELECT id, " + DATE_OF[si] + " AS d FROM " + table + " ORDER BY id");
            } catch (Exception e) { return; }
            Set<Long> liveIds = new HashSet<>();
            for (SkyDb.Row r : rows) {
                long id;
                boolean closed;
                try {
                    id = r.id;
                    liveIds.add(id);
                    // The record's own date decides the lock, since its entries would be posted or
                    // reversed on that date.
                    closed = inClosedYear(db, r.s("d"));
                } catch (Exception e) { return; }
                // a record dated inside a closed year is left as it is
                if (closed) continue;
                try {
                    // An exception while computing the expected entry skips this record and
                    // leaves its live entries as they are.
                    Expected exp = buildExpected(db, refType, id);
                    // live entries for this record (not reversals, not reversed)
                    List<SkyDb.Row> cur = new ArrayList<>();
                    // Live entries are those for this record that are neither reversals nor
                    // already reversed, in id order.
                    for (SkyDb.Row e : db.query(
                            "SELECT * FROM journalEntries WHERE refType=? AND "
                            + "refId=? AND reversalOf IS NULL ORDER BY id",
                            refType, "" + id))
                        if (!isReversed(db, e.id)) cur.add(e);
                    // A record that now posts nothing, such as a deleted line set or a zero total,
                    // has every live entry reversed on that entry's own date.
                    if (exp == null) {
                        // record posts nothing now → its entries are reversed
                        for (SkyDb.Row e : cur) reverse(db,
                                e.id, e.s("entryDate"), e.s("origin"));
                        continue;
                    }
                    // pick the entry to keep: the first live one matching (date, lines)
                    SkyDb.Row keep = null;
                    // An entry matches when both its date and its line digest equal the expected
                    // ones; a memo or origin change alone never triggers a repost.
                    for (SkyDb.Row e : cur)
                        if (e.s("entryDate").equals(exp.date)
                                && canonLines(db, e.id).equals(canon(exp))) {
                            keep = e; break;
                        }
                    // If several live entries exist and one matches, the first match is kept and
                    // the others are reversed as duplicates.
                    if (keep != null) {
                        // already correct → just undo any duplicates beyond the keep
                        for (SkyDb.Row e : cur)
                            if (e.id != keep.id) reverse(db,
                                    e.id, e.s("entryDate"), e.s("origin"));
                        continue;
                    }
                    // stale or missing → reverse all stale, post fresh
                    boolean had = !cur.isEmpty();
                    // No match: every live entry is reversed before the fresh posting, so at most
                    // one live entry per record remains afterwards.
                    for (SkyDb.Row e : cur)
                        reverse(db, e.id, e.s("entryDate"), e.s("origin"));
                    post(db, exp.date, refType, id, exp.memo, exp.origin, exp.agentNote,
                            exp.lines);
                    // Only a record that had no entry at all counts as repaired.
                    if (!had) repaired++;
                } catch (Exception ignored) { }
            }
            // orphans: live entries whose source record no longer exists
            try {
                // Orphan pass: a live entry whose refId is not among this table's current ids is
                // reversed, unless its date is in a closed year; entries with refId 0 or below are
                // left alone.
                for (SkyDb.Row e : db.query(
                        "SELECT * FROM journalEntries WHERE refType=? AND "
                        + "reversalOf IS NULL ORDER BY id", refType)) {
                    if (isReversed(db, e.id)) continue;
                    long rid = e.l("refId");
                    if (rid > 0 && !liveIds.contains(rid)
                            && !inClosedYear(db, e.s("entryDate")))
                        reverse(db, e.id, e.s("entryDate"), e.s("origin"));
                }
            } catch (Exception e) { return; }
        }
        // The audit row is written once per run and only when something was backfilled.
        try {
            if (repaired > 0)
                SkyDb.audit(db.getWritableDatabase(), "جرنل", "بیک فل", 0,
                        "جرنل بیک فل — " + repaired + " پرانے ریکارڈز کے اندراج بنائے گئے",
                        "دستی");
        } catch (Exception e) { return; }
        // The generation and flag are recorded only here, so any early return above leaves the
        // next call free to run again.
        lastGen = SkyDb.DATA_GEN;
        dirty = false;
    }
    /**
     * Starts at -1 and is set from SkyDb.DATA_GEN only at the end of a completed run.
     */
    private static long lastGen = -1;

    // ── reports — all derived from the journal tables ──────────────
    /** Closing balance of an account (raw dr−cr), optionally up to a date. */
    public static double acctBalance(SkyDb db, String key, String upTo) {
        // An unknown key gives 0 instead of summing lines for account 0.
        long a = acct(db, key);
        if (a == 0) return 0;
        String q = "SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l "
                + "JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=?";
        // A null upTo sums every entry; otherwise the date filter includes entries dated on upTo
        // itself.
        if (upTo != null) q += " AND e.entryDate<=?";
        // The result is raw debit minus credit, so credit-normal accounts come back negative and
        // callers negate them.
        return upTo == null ? db.sum(q, "" + a) : db.sum(q, "" + a, upTo);
    }
    /** Net movement of an account within a date window. */
    public static double acctMove(SkyDb db, String key, String from, String to) {
        long a = acct(db, key);
        if (a == 0) return 0;
        String q = "SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l "
                + "JOIN journalEntries e ON e.id=l.entryId "
                + "WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?";
        // Both window ends are inclusive, as text comparisons on yyyy-MM-dd.
        return db.sum(q, "" + a, from, to);
    }
    /** Party balance in GL terms, optionally up to a date: customer = debit-credit; supplier = credit-debit. */
    public static double partyGLBalance(SkyDb db, String party, long id, String upTo) {
        // Sums one party's lines on the receivable or payable account, matched by party type and
        // id.
        String q = "SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l "
                + "WHERE l.accountId=? AND l.partyType=? AND l.partyId=?";
        if (upTo != null) q += " AND l.entryId IN (SELECT id FROM journalEntries WHERE entryDate<=?)";
        // Any party kind other than "customer" reads the payable account.
        String a = "" + acct(db, party.equals("customer") ? "receivable" : "payable");
        double s = upTo == null ? db.sum(q, a, party, "" + id) : db.sum(q, a, party, "" + id, upTo);
        // Suppliers are negated so that an amount owed to the supplier comes back positive;
        // customers keep debit minus credit, positive when they owe us.
        return party.equals("customer") ? s : -s;
    }

    /**
     * Lists every account with movement up to the date, inclusive, in chart order; accounts with
     * no lines are left out.
     */
    public static TB trialBalance(SkyDb db, String upTo) {
        TB tb = new TB();
        for (SkyDb.Row a : db.query(
                "SELECT * FROM accounts ORDER BY sortOrder, code")) {
            // Debit and credit totals are queried separately so the report shows both gross
            // columns instead of a net balance.
            double dr = db.sum("SELECT COALESCE(SUM(l.debitPkr),0) FROM journalLines l "
                    + "JOIN journalEntries e ON e.id=l.entryId "
                    + "WHERE l.accountId=? AND e.entryDate<=?", "" + a.id, upTo);
            double cr = db.sum("SELECT COALESCE(SUM(l.creditPkr),0) FROM journalLines l "
                    + "JOIN journalEntries e ON e.id=l.entryId "
                    + "WHERE l.accountId=? AND e.entryDate<=?", "" + a.id, upTo);
            if (dr == 0 && cr == 0) continue;
            SkyDb.Row r = new SkyDb.Row();
            r.v.put("code", a.s("code"));
            r.v.put("name", a.s("name"));
            r.v.put("type", a.s("type"));
            r.v.put("dr", "" + dr);
            r.v.put("cr", "" + cr);
            tb.rows.add(r);
            tb.totalDr += dr;
            tb.totalCr += cr;
        }
        // Balance is judged within one paisa, the same tolerance post() enforces per entry.
        tb.balanced = Math.abs(tb.totalDr - tb.totalCr) < 0.01;
        return tb;
    }

    /**
     * Counts calendar months touched by the range, both ends inclusive: 2024-12-15 to 2025-01-10
     * gives 12 + (1 - 12) + 1 = 2.
     */
    public static int monthsTouched(String from, String to) {
        try {
            int y1 = Integer.parseInt(from.substring(0, 4)),
                m1 = Integer.parseInt(from.substring(5, 7));
            int y2 = Integer.parseInt(to.substring(0, 4)),
                m2 = Integer.parseInt(to.substring(5, 7));
            // A reversed range is floored to 1, and a parse failure also returns 1, so at least
            // one month of overhead is always charged.
            return Math.max(1, (y2 - y1) * 12 + (m2 - m1) + 1);
        } catch (Exception e) { return 1; }
    }

    /**
     * Profit & Loss from the journal, with the overhead deduction =
     * monthly_overhead_pkr Settings amount × months touched in range
     * (months Dec..Jan = 2). Bills holding a sold line whose cost is unknown
     * are flagged as uncosted.
     */
    public static PL profitLoss(SkyDb db, String from, String to) {
        PL pl = new PL();
        // Revenue is credit-normal, so the negative journal movement is flipped to a positive
        // figure.
        pl.sales = -acctMove(db, "sales", from, to);   // credit-normal → positive
        pl.otherIncome = -acctMove(db, "other_income", from, to);
        pl.cogs = acctMove(db, "cogs", from, to);
        // Every expense-type account except COGS becomes its own line; accounts with zero net
        // movement in range are skipped.
        for (SkyDb.Row a : db.query(
                "SELECT * FROM accounts WHERE type='expense' AND systemKey<>'cogs' "
                        + "ORDER BY sortOrder")) {
            double amt = db.sum("SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) "
                    + "FROM journalLines l JOIN journalEntries e ON e.id=l.entryId "
                    + "WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?",
                    "" + a.id, from, to);
            if (amt == 0) continue;
            SkyDb.Row r = new SkyDb.Row();
            r.v.put("name", a.s("name"));
            r.v.put("amount", "" + amt);
            pl.expenseLines.add(r);
            pl.expensesTotal += amt;
        }
        // Gross profit is sales minus COGS; net profit then takes off the expense lines and adds
        // other income.
        pl.grossProfit = pl.sales - pl.cogs;
        pl.netProfit = pl.grossProfit - pl.expensesTotal + pl.otherIncome;

        // uncosted sales — sold lines with no positive frozen cost and no
        // cost basis
        List<SkyDb.Row> bills = db.query(
                "SELECT id, totalPkr FROM bills WHERE billDate>=? AND billDate<=?",
                from, to);
        for (SkyDb.Row b : bills) {
            boolean uncosted = false;
            for (SkyDb.Row it : db.query(
                    "SELECT productId, bags, freeBags, costPaisa FROM billItems "
                            + "WHERE billId=?", "" + b.id)) {
                long pid = it.l("productId");
                // Lines without a product or with no bags sold, free bags included, cannot be
                // uncosted.
                if (pid <= 0
                        || it.d("bags") + it.d("freeBags") <= 0)
                    continue;
                // A line counts as uncosted only when its frozen cost is missing or not positive
                // and the current basis is negative; one such line flags the whole bill.
                if (it.isNull("costPaisa") || it.d("costPaisa") <= 0) {
                    double cb = db.costBasis(pid);
                    if (cb < 0) { uncosted = true; break; }
                }
            }
            if (uncosted) {
                pl.hasUncosted = true;
                // The whole bill total is added, not just the uncosted line's share.
                pl.uncostedAmt += b.d("totalPkr");
            }
        }
        pl.months = monthsTouched(from, to);
        // The monthly overhead setting defaults to 10000: with netProfit 50000 over two months
        // touched, the deduction is 20000 and finalProfit is 30000.
        pl.overheadDeduction = db.getSettingD("monthly_overhead_pkr", 10000) * pl.months;
        pl.finalProfit = pl.netProfit - pl.overheadDeduction;
        return pl;
    }

    /**
     * Appends a name and amount row; the amount is stored as a string, like every Row value here.
     */
    private static void bsLine(List<SkyDb.Row> list, String name, double amt) {
        SkyDb.Row r = new SkyDb.Row();
        r.v.put("name", name);
        r.v.put("amount", "" + amt);
        list.add(r);
    }

    public static BS balanceSheet(SkyDb db, String upTo) {
        BS bs = new BS();
        // A fixed list of asset keys and display names; accounts outside this list do not appear
        // as asset lines.
        String[][] a = {
                {"cash", "نقد"}, {"bank", "بینک"},
                {"receivable", "وصولی کھاتہ — گاہک"},
                {"inventory_finished", "تیار مال اسٹاک"},
                {"inventory_raw", "خام مال اسٹاک"}
        };
        for (String[] x : a) {
            // Asset accounts are debit-normal, so the raw balance is used as is.
            double b = acctBalance(db, x[0], upTo);   // dr-normal: raw = balance
            bsLine(bs.assets, x[1], b);
            bs.totalAssets += b;
        }
        String[][] l = {
                {"payable", "ادائیگی کھاتہ — سپلائر"},
                {"wages_payable", "مزدوری واجب الادا"},
                {"loan", "قرض"}
        };
        for (String[] x : l) {
            // Liabilities are credit-normal, so the raw balance is negated to show a positive
            // amount owed.
            double b = -acctBalance(db, x[0], upTo);  // cr-normal → positive
            bsLine(bs.liabs, x[1], b);
            bs.totalLiab += b;
        }
        double capital = -acctBalance(db, "capital", upTo);
        // Drawings are debit-normal, so the raw balance is kept positive here and subtracted in
        // equity.
        double drawings = acctBalance(db, "drawings", upTo);
        double retained = -acctBalance(db, "retained_earnings", upTo);
        // opening-balance equity (3004) in either sign; shown only when non-zero
        double openingBal = -acctBalance(db, "opening_balance", upTo);
        double pl = 0;
        // Profit to date takes every income and expense account up to upTo with no start date, so
        // years already closed into Retained Earnings net out through their closing entries.
        for (SkyDb.Row a2 : db.query("SELECT id, type FROM accounts "
                        + "WHERE type IN ('income','expense')")) {
            double sum = db.sum("SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) "
                    + "FROM journalLines l JOIN journalEntries e ON "
                    + "e.id=l.entryId WHERE l.accountId=? AND e.entryDate<=?",
                    "" + a2.id, upTo);
            "income".equals(a2.s("type"));
            // Negating debit minus credit turns income credits into positive and expenses into
            // negative amounts, so pl ends as profit to date.
            pl += -sum;
        }
        bs.plToDate = pl;   // shown as its own visible line below
        bsLine(bs.equity, "مالک کا سرمایہ", capital);
        bsLine(bs.equity, "مالک کی نکاسی", -drawings);
        bsLine(bs.equity, "محفوظ منافع", retained);
        if (Math.abs(openingBal) > 0.004)
            bsLine(bs.equity, "سابقہ بیلنس کھاتہ", openingBal);
        bsLine(bs.equity, "اب تک کا نفع / نقصان", pl);
        // Equity is capital minus drawings plus retained earnings, the opening-balance account and
        // profit to date.
        bs.totalEquity = capital - drawings + retained + openingBal + pl;
        // The sheet is balanced when assets equal liabilities plus equity within a paisa.
        bs.balanced = Math.abs(bs.totalAssets - (bs.totalLiab + bs.totalEquity)) < 0.01;
        return bs;
    }

    /** Cash flow: opening = Cash+Bank balances before the range; movements
     *  = the net cash/bank effect of each journal entry in range. Entries
     *  with no net cash movement are skipped; entries touching a
     *  capital/drawings/loan account count as financing, the rest as
     *  operating. */
    public static CF cashFlow(SkyDb db, String from, String to) {
        CF c = new CF();
        // Cash and Bank are both resolved before the loop; each id is 0 when its account is
        // missing.
        long cash = acct(db, "cash"), bank = acct(db, "bank");
        // The opening balance is everything before from, exclusive, so it joins the in-range
        // movements without overlap.
        c.opening = db.sum("SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l "
                + "JOIN journalEntries e ON e.id=l.entryId "
                + "WHERE l.accountId IN (?,?) AND e.entryDate<?", "" + cash, "" + bank, from);
        for (SkyDb.Row e : db.query(
                "SELECT id FROM journalEntries WHERE entryDate>=? AND entryDate<=? ORDER BY id",
                from, to)) {
            double flow = 0;
            boolean financing = false;
            // Each line adds its net to the flow if it is on Cash or Bank; any line on capital,
            // drawings or loan marks the whole entry as financing.
            for (SkyDb.Row l : db.query(
                    "SELECT * FROM journalLines WHERE entryId=?", "" + e.id)) {
                long a = l.l("accountId");
                if (a == cash || a == bank)
                    flow += l.d("debitPkr") - l.d("creditPkr");
                // The account's systemKey is read again for every line; unknown accounts give an
                // empty key and never mark financing.
                SkyDb.Row ac = db.one(
                        "SELECT systemKey FROM accounts WHERE id=?", "" + a);
                String sk = ac == null ? "" : ac.s("systemKey");
                if (sk.equals("capital") || sk.equals("drawings") || sk.equals("loan"))
                    financing = true;
            }
            // Entries with no net cash effect, including transfers between Cash and Bank, are
            // skipped.
            if (flow == 0) continue;          // no net cash movement -> skip
            if (financing) c.financing += flow;
            else c.operating += flow;
        }
        // investing is never added to in this method, so closing is opening plus operating plus
        // financing.
        c.closing = c.opening + c.operating + c.investing + c.financing;
        // The ledger balance on the same date is kept next to closing so a screen can compare the
        // two.
        c.glClosing = acctBalance(db, "cash", to) + acctBalance(db, "bank", to);
        return c;
    }

    // ── Aging — due dates come from each bill/order (dueDate override else
    //    date + party paymentTermsDays); bucket by days past due:
    //    up to 30 / 31-60 / 61-90 / 91+. Settlements are allocated FIFO,
    //    oldest charge first. ──
    public static class AgeRow {
        public String name; public long partyId;
        /**
         * b0 also takes amounts whose due date is still in the future, because the day count is
         * then zero or negative.
         */
        public double b0, b1, b2, b3, total; // 0=up to 30 days (incl. not yet due), 1=31-60, 2=61-90, 3=91+
        public double creditLimit; public boolean creditBreach;
        public String oldestDue = "";     // oldest past-due date
    }
    public static class Aging {
        public List<AgeRow> rows = new ArrayList<>();
        public double total;
        public double glTotal;            // GL balance of the listed parties
        /**
         * True when the aging total is within 1 of either the GL figure or the GL figure floored
         * at 0.
         */
        public boolean ties;              // aging total matches the GL within 1
    }

    /**
     * The millisecond gap is divided by one day and rounded, so a day stretched or shortened by a
     * clock change still counts as one; a parse failure yields 0, which places the charge in the
     * first bucket.
     */
    private static long daysBetween(String from, String to) {
        try {
            SimpleDateFormat f =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long ms = f.parse(to).getTime() - f.parse(from).getTime();
            return Math.round(ms / 86400000.0);
        } catch (Exception e) { return 0; }
    }

    /**
     * Adds calendar days with Calendar; an unparseable date comes back unchanged.
     */
    public static String addDays(String ymd, int days) {
        try {
            SimpleDateFormat f =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(ymd));
            c.add(Calendar.DAY_OF_YEAR, days);
            return f.format(c.getTime());
        } catch (Exception e) { return ymd; }
    }

    /** kind = "customer" | "supplier" */
    public static Aging aging(SkyDb db, String kind) {
        Aging ag = new Aging();
        // Any kind other than "customer" is aged as suppliers.
        boolean cust = kind.equals("customer");
        // Aging is always measured to today's date, not a report date.
        String today = SkyDb.today();
        List<SkyDb.Row> parties = db.query(cust
                ? "SELECT * FROM customers ORDER BY name"
                : "SELECT * FROM suppliers ORDER BY name");
        for (SkyDb.Row p : parties) {
            List<Object[]> charges = new ArrayList<>(); // {date,dueDate,amt}
            List<Object[]> settles = new ArrayList<>(); // {date,amt}
            if (cust) {
                // Payment terms are truncated to whole days; 0 or less means the charge is due on
                // its own date.
                int terms = (int) p.d("paymentTermsDays");
                for (SkyDb.Row b : db.query(
                        "SELECT billDate, dueDate, totalPkr FROM bills "
                                + "WHERE customerId=? ORDER BY billDate, id", "" + p.id)) {
                    String due = b.s("dueDate");
                    // An empty due date or the all-zero placeholder falls back to the document
                    // date plus terms: a bill dated 2025-01-10 with 30-day terms is due
                    // 2025-02-09.
                    if (due.isEmpty() || due.equals("0000-00-00")) {
                        due = b.s("billDate");
                        if (terms > 0) due = addDays(due, terms);
                    }
                    charges.add(new Object[]{b.s("billDate"), due,
                            b.d("totalPkr")});
                }
                // Settlements include the discount, matching how the journal clears the receivable
                // by amount plus discount.
                for (SkyDb.Row py : db.query(
                        "SELECT paymentDate, amountPkr, discountPkr FROM payments "
                                + "WHERE customerId=? ORDER BY paymentDate, id", "" + p.id))
                    settles.add(new Object[]{py.s("paymentDate"),
                            py.d("amountPkr") + py.d("discountPkr")});
                // returns reduce the receivable
                for (SkyDb.Row rt : db.query(
                        "SELECT returnDate, totalPkr FROM returns WHERE kind='sale' "
                                + "AND partyId=? ORDER BY returnDate, id", "" + p.id))
                    settles.add(new Object[]{rt.s("returnDate"),
                            rt.d("totalPkr")});
                for (SkyDb.Row rt : db.query(
                        "SELECT returnDate, totalPkr FROM saleReturns "
                                + "WHERE customerId=? ORDER BY returnDate, id", "" + p.id))
                    settles.add(new Object[]{rt.s("returnDate"),
                            rt.d("totalPkr")});
            } else {
                int terms = (int) p.d("paymentTermsDays");
                for (SkyDb.Row o : db.query(
                        "SELECT orderDate, dueDate, totalPkr FROM supplierOrders "
                                + "WHERE supplierId=? ORDER BY orderDate, id", "" + p.id)) {
                    String due = o.s("dueDate");
                    if (due.isEmpty() || due.equals("0000-00-00")) {
                        due = o.s("orderDate");
                        if (terms > 0) due = addDays(due, terms);
                    }
                    charges.add(new Object[]{o.s("orderDate"), due,
                            o.d("totalPkr")});
                }
                for (SkyDb.Row py : db.query(
                        "SELECT paymentDate, amountPkr, discountPkr FROM supplierPayments "
                                + "WHERE supplierId=? ORDER BY paymentDate, id", "" + p.id))
                    settles.add(new Object[]{py.s("paymentDate"),
                            py.d("amountPkr") + py.d("discountPkr")});
                for (SkyDb.Row rt : db.query(
                        "SELECT returnDate, totalPkr FROM returns "
                                + "WHERE kind='purchase' AND partyId=? "
                                + "ORDER BY returnDate, id", "" + p.id))
                    settles.add(new Object[]{rt.s("returnDate"),
                            rt.d("totalPkr")});
            }
            // the party's opening balance, dated at its balanceDate (else today)
            String ok = cust ? "customer" : "supplier";
            // The opening balance joins the charges when positive or the settlements when
            // negative, dated on its balance date or today when there is none.
            double open = db.openingContribution(ok, p.id);
            if (open > 0.004) {
                SkyDb.Row po = db.partyOpening(ok, p.id);
                String od = po != null && !po.s("balanceDate").isEmpty()
                        ? po.s("balanceDate") : today;
                charges.add(new Object[]{od, od, open});
            } else if (open < -0.004) {
                SkyDb.Row po = db.partyOpening(ok, p.id);
                settles.add(new Object[]{po != null && !po.s("balanceDate").isEmpty()
                        ? po.s("balanceDate") : today, -open});
            }
            // sort so FIFO settlement allocates oldest-first regardless of
            // insertion order
            Collections.sort(charges, new Comparator<Object[]>() {
                public int compare(Object[] x, Object[] y) {
                    return ((String) x[0]).compareTo((String) y[0]); } });
            Collections.sort(settles, new Comparator<Object[]>() {
                public int compare(Object[] x, Object[] y) {
                    return ((String) x[0]).compareTo((String) y[0]); } });

            // All settlements are pooled into one total regardless of their own dates; only the
            // charge order decides which charges they clear.
            double settledRemaining = 0;
            for (Object[] s : settles) settledRemaining += (double) s[1];

            AgeRow ar = new AgeRow();
            ar.partyId = p.id;
            ar.name = p.s("name");
            ar.creditLimit = p.d("creditLimitPkr");
            for (Object[] ch : charges) {
                double amt = (double) ch[2];
                // FIFO: the settlement pool is applied oldest charge first;
                // the leftover is this charge's outstanding part, and fully
                // settled charges are skipped.
                double take = Math.min(settledRemaining, amt);
                settledRemaining -= take;
                double out = amt - take;
                if (out <= 0) continue;
                long days = daysBetween((String) ch[1], today);
                // Buckets follow days past the due date: 30 or fewer, including not yet due, goes
                // to b0, then 31 to 60, 61 to 90, and 91 or more.
                if (days <= 30) ar.b0 += out;
                else if (days <= 60) ar.b1 += out;
                else if (days <= 90) ar.b2 += out;
                else ar.b3 += out;
                // Only charges already past due can set oldestDue, and the earliest such due date
                // wins.
                if (days > 0 && (ar.oldestDue.isEmpty()
                        || ((String) ch[1]).compareTo(ar.oldestDue) < 0))
                    ar.oldestDue = (String) ch[1];
                ar.total += out;
            }
            // Parties with nothing outstanding are left out; the credit check needs a positive
            // limit and an outstanding total above it.
            if (ar.total > 0) {
                ar.creditBreach = ar.creditLimit > 0 && ar.total > ar.creditLimit;
                ag.rows.add(ar);
                ag.total += ar.total;
            }
        }
        // most-overdue (beyond 30 days) first
        Collections.sort(ag.rows, new Comparator<AgeRow>() {
            public int compare(AgeRow x, AgeRow y) {
                // Sorted by the amount more than 30 days past due, largest first; parties with
                // only current balances tie at zero.
                return Double.compare((y.b1 + y.b2 + y.b3), (x.b1 + x.b2 + x.b3)); } });
        double gl = 0;
        // The GL total covers every party of the kind, including those left out of the rows.
        for (SkyDb.Row p : parties)
            gl += partyGLBalance(db, kind, p.id, null);
        ag.glTotal = gl;
        // tie check: aging total vs the parties' GL balance
        ag.ties = Math.abs(ag.total - Math.max(0, gl)) < 1.0
                || Math.abs(ag.total - gl) < 1.0;
        return ag;
    }

    // ── Customer profitability ──
    public static class PartyProfit {
        public long partyId;
        public String name;
        public double grossSales, discounts, returns, netSales;
        public double cogs, grossProfit;
        public double delivery, damagedLoss, allocatedExpenses;
        public double netProfit;
        public boolean hasUncosted;
    }

    /** Per-customer profit over [from,to]: bills, returns and sale returns
     *  per customer; non-delivery expenses allocated by net-sales share (the
     *  last customer takes the rounding remainder). Sorted by net profit,
     *  highest first. */
    public static List<PartyProfit> partyProfits(SkyDb db, String from, String to) {
        List<PartyProfit> out = new ArrayList<>();
        // The pool holds all expenses in range except those the keyword guess sends to delivery,
        // since delivery is charged per bill.
        double pool = 0;
        for (SkyDb.Row x : db.query(
                "SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to))
            if (!"delivery_expense".equals(expenseAccountKey(x.s("category"), x.s("name"))))
                pool += x.d("amountPkr");
        Map<Long, PartyProfit> byCustomer = new HashMap<>();
        for (SkyDb.Row b : db.query(
                "SELECT * FROM bills WHERE billDate>=? AND billDate<=? ORDER BY id", from, to)) {
            long cid = b.l("customerId");
            PartyProfit pp = byCustomer.get(cid);
            if (pp == null) {
                pp = new PartyProfit();
                pp.partyId = cid;
                pp.name = custName(db, cid);
                byCustomer.put(cid, pp);
            }
            // Line-item discounts are read separately and added back, so grossSales is the
            // pre-discount value: total 900, bill discount 50 and item discounts 50 give
            // grossSales 1000 and discounts 100.
            double itemDisc = db.sum(
                    "SELECT COALESCE(SUM(discountPkr),0) FROM billItems WHERE billId=?",
                    "" + b.id);
            pp.grossSales += b.d("totalPkr") + b.d("discountPkr") + itemDisc;
            pp.discounts += b.d("discountPkr") + itemDisc;
            // Delivery counts only for bills delivered by us, at the bill's own delivery cost.
            if (b.l("deliveryByUs") == 1) pp.delivery += b.d("deliveryCostPkr");
            for (SkyDb.Row it : db.query(
                    "SELECT * FROM billItems WHERE billId=?", "" + b.id)) {
                long pid = it.l("productId");
                if (pid <= 0) continue;
                double qty = it.d("bags") + it.d("freeBags");
                // Here a frozen cost counts only when positive; a zero frozen cost falls through
                // to the basis, unlike expBill, which takes any non-null frozen value.
                if (!it.isNull("costPaisa") && it.d("costPaisa") > 0) {
                    pp.cogs += it.d("costPaisa") / 100.0;
                    continue;
                }
                double cb = db.costBasis(pid);
                // With no basis, the line adds no COGS and flags the customer only when bags were
                // actually sold.
                if (cb < 0) {
                    if (qty > 0 && (it.isNull("costPaisa") || it.d("costPaisa") <= 0))
                        pp.hasUncosted = true;
                } else pp.cogs += qty * cb;
            }
        }
        for (SkyDb.Row r : db.query(
                "SELECT * FROM returns WHERE kind='sale' AND returnDate>=? AND returnDate<=?",
                from, to)) {
            // Returns for customers with no bill in the window are skipped, so their figures never
            // appear.
            PartyProfit pp = byCustomer.get(r.l("partyId"));
            if (pp == null) continue;
            pp.returns += r.d("totalPkr");
            for (SkyDb.Row it : db.query(
                    "SELECT * FROM returnItems WHERE returnId=?", "" + r.id)) {
                long pid = it.l("productId");
                if (pid <= 0) continue;
                // The quantity returned to stock follows the same split rule as expReturn.
                double qty = it.d("resaleableQty") > 0 || it.d("damagedQty") > 0
                        ? it.d("resaleableQty") : it.d("qty");
                double damaged = it.d("damagedQty");
                if (!it.isNull("costPaisa")) {
                    pp.cogs -= it.d("costPaisa") / 100.0;
                    // The frozen cost is spread over the resaleable quantity to price the damaged
                    // units: 600 frozen for 6 resaleable and 2 damaged adds a loss of 200.
                    if (damaged > 0 && qty > 0)
                        pp.damagedLoss += damaged * (it.d("costPaisa") / 100.0 / qty);
                    continue;
                }
                double cb = db.costBasis(pid);
                if (cb < 0) continue;
                pp.cogs -= qty * cb;
                pp.damagedLoss += damaged * cb;
            }
        }
        for (SkyDb.Row r : db.query(
                "SELECT * FROM saleReturns WHERE returnDate>=? AND returnDate<=?", from, to)) {
            PartyProfit pp = byCustomer.get(r.l("customerId"));
            if (pp == null) continue;
            pp.returns += r.d("totalPkr");
            if (!r.isNull("costPaisa")) {
                pp.cogs -= r.d("costPaisa") / 100.0;
                // The damaged loss uses the frozen cost per resaleable bag, and is added only when
                // both counts are positive.
                if (r.d("damagedBags") > 0 && r.d("resaleableBags") > 0)
                    pp.damagedLoss += r.d("damagedBags")
                            * (r.d("costPaisa") / 100.0 / r.d("resaleableBags"));
                continue;
            }
            double cb = r.l("productId") > 0 ? db.costBasis(r.l("productId")) : -1;
            if (cb >= 0) {
                pp.cogs -= r.d("resaleableBags") * cb;
                pp.damagedLoss += r.d("damagedBags") * cb;
            }
        }
        double positiveSales = 0;
        for (PartyProfit pp : byCustomer.values()) {
            // Net sales take off returns and discounts from the pre-discount gross.
            pp.netSales = pp.grossSales - pp.returns - pp.discounts;
            pp.grossProfit = pp.netSales - pp.cogs;
            // Only positive net sales enter the allocation base.
            if (pp.netSales > 0) positiveSales += pp.netSales;
        }
        List<PartyProfit> bySales = new ArrayList<>(byCustomer.values());
        // Sorting by net sales puts the smallest customer last, and that customer absorbs the
        // rounding remainder.
        Collections.sort(bySales, new Comparator<PartyProfit>() {
            public int compare(PartyProfit x, PartyProfit y) {
                return Double.compare(y.netSales, x.netSales); } });
        double allocated = 0;
        // Worked case: a pool of 1000 with net sales of 600, 300 and 100 gives 600 and 300 by
        // share, and the last customer gets 1000 - 900 = 100. Nothing is allocated when the pool
        // or the positive sales total is zero.
        for (int i = 0; i < bySales.size(); i++) {
            PartyProfit pp = bySales.get(i);
            if (positiveSales > 0 && pool > 0) {
                if (i == bySales.size() - 1) {
                    pp.allocatedExpenses = r2(pool - allocated);
                } else {
                    pp.allocatedExpenses = r2(pp.netSales * pool / positiveSales);
                    allocated += pp.allocatedExpenses;
                }
            }
            // Net profit subtracts delivery, damaged-goods loss and the allocated share from gross
            // profit.
            pp.netProfit = pp.grossProfit - pp.delivery - pp.damagedLoss - pp.allocatedExpenses;
        }
        out.addAll(byCustomer.values());
        // The final list is re-sorted by net profit, highest first, independent of the allocation
        // order.
        Collections.sort(out, new Comparator<PartyProfit>() {
            public int compare(PartyProfit x, PartyProfit y) {
                return Double.compare(y.netProfit, x.netProfit); } });
        return out;
    }

    // ── Fiscal years ──
    /** Fiscal-year start month from settings (default 7, out-of-range → 7). */
    public static int fiscalStartMonth(SkyDb db) {
        int m = (int) db.getSettingD("fiscal_start_month", 7.0);
        // Values outside 1 to 12 fall back to July, as does a missing setting.
        return m < 1 || m > 12 ? 7 : m;
    }

    /** {label, startDate, endDate} of the fiscal year holding this date. */
    public static String[] fiscalOf(SkyDb db, String date) {
        // Expects a yyyy-MM-dd date; a shorter or non-numeric string throws from substring or
        // parseInt.
        int startMonth = fiscalStartMonth(db);
        int year = Integer.parseInt(date.substring(0, 4));
        // A month before the start month belongs to the year that began the previous calendar
        // year: with a July start, 2024-03-15 falls in the year starting 2023-07-01.
        if (Integer.parseInt(date.substring(5, 7)) < startMonth) year--;
        String start = String.format(Locale.US, "%04d-%02d-01", year, startMonth);
        int next = year + 1;
        // The end is the day before the next start, so 2023-07-01 leads to 2024-06-30, and a
        // January start ends on 31 December.
        String end = addDays(String.format(Locale.US, "%04d-%02d-01", next, startMonth), -1);
        // A January start gives a single-year label; any other start gives a span of both years.
        String label = startMonth == 1
                ? "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644 " + year
                : "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644 " + year + "\u2013" + next;
        return new String[]{label, start, end};
    }

    /** Close a fiscal year: one closing entry zeroes every income/expense
     *  account's movement in the year into Retained Earnings, and the year
     *  is marked closed. Returns the closing entry id, or -1 when the year
     *  is missing or already closed. */
    public static long closeFiscalYear(SkyDb db, long fyId) {
        SkyDb.Row fy = db.one("SELECT * FROM fiscalYears WHERE id=?", "" + fyId);
        // A missing or already closed year returns -1 without posting.
        if (fy == null || fy.l("closed") == 1) return -1;
        String start = fy.s("startDate");
        String end = fy.s("endDate");
        List<JL> lines = new ArrayList<>();
        double profit = 0;
        // Only income and expense accounts are closed; other types are skipped.
        for (SkyDb.Row a : db.query("SELECT * FROM accounts ORDER BY sortOrder")) {
            if (!"income".equals(a.s("type")) && !"expense".equals(a.s("type"))) continue;
            // The net is debit minus credit over the fiscal year's dates, both ends inclusive.
            double net = db.sum("SELECT COALESCE(SUM(l.debitPkr),0)"
                    + " FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?",
                    "" + a.id, start, end)
                    - db.sum("SELECT COALESCE(SUM(l.creditPkr),0)"
                    + " FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?",
                    "" + a.id, start, end);
            if (net == 0) continue;
            // Each account gets the opposite side of its net, zeroing it for the year.
            if (net > 0) lines.add(cr(a.id, net));
            else lines.add(dr(a.id, -net));
            "income".equals(a.s("type"));
            // Worked case: sales net -1000 and expenses net +600 give Dr sales 1000 and Cr
            // expenses 600, and profit = 1000 - 600 = 400, posted as Cr Retained Earnings 400 so
            // the entry balances.
            profit += -net;
        }
        // A year with no income or expense movement has nothing to close and throws.
        if (lines.isEmpty())
            throw new IllegalStateException(Str.t("error.year.close.nothing"));
        if (profit > 0) lines.add(cr(acct(db, "retained_earnings"), profit));
        else if (profit < 0) lines.add(dr(acct(db, "retained_earnings"), -profit));
        // Posted on the year's last day while the year is still open, because post() would refuse
        // the date once the year is marked closed; the refType "closing" is not among
        // reconcile()'s sources, so reconcile() never touches this entry.
        long entryId = post(db, end, "closing", fyId,
                "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644 \u0627\u062e\u062a\u062a\u0627\u0645\u06cc \u0627\u0646\u062f\u0631\u0627\u062c \u2014 "
                + fy.s("label"), "\u062f\u0633\u062a\u06cc", "", lines);
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("closed", 1);
        v.put("closingEntryId", entryId);
        // The year is marked closed only after the posting succeeds, and the closing entry id is
        // stored so a reopen can find it.
        w.update("fiscalYears", v, "id=?", new String[]{"" + fyId});
        SkyDb.audit(w, "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644",
                "\u0628\u0646\u062f \u06a9\u06cc\u0627", fyId,
                "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644 " + fy.s("label")
                + " \u0628\u0646\u062f \u06a9\u0631 \u062f\u06cc\u0627 \u06af\u06cc\u0627 \u2014 \u0627\u062e\u062a\u062a\u0627\u0645\u06cc \u0627\u0646\u062f\u0631\u0627\u062c \u0646\u0645\u0628\u0631 "
                + entryId, "\u062f\u0633\u062a\u06cc");
        return entryId;
    }

    /** Reopen a closed fiscal year (a reason is required): the year is
     *  marked open and its closing entry reversed; if the reversal fails the
     *  year is closed again and the error rethrown. Returns the reversal id,
     *  or -1. */
    public static long reopenFiscalYear(SkyDb db, long fyId, String reason, String origin) {
        // A blank or whitespace-only reason throws before anything changes.
        if (reason == null || reason.trim().isEmpty())
            throw new IllegalStateException(Str.t("error.fy.reopen.reason.required"));
        SkyDb.Row fy = db.one("SELECT * FROM fiscalYears WHERE id=?", "" + fyId);
        long reversalId = -1;
        // A missing or open year returns -1 with no change.
        if (fy == null || fy.l("closed") != 1) return -1;
        long closingId = fy.l("closingEntryId");
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues open = new ContentValues();
        open.put("closed", 0);
        // The year is marked open before reversing, because reverse() checks the end date against
        // closed years and would refuse while this year is still closed.
        w.update("fiscalYears", open, "id=?", new String[]{"" + fyId});
        if (closingId > 0) {
            try {
                // reverse() returns -1 without throwing when the entry or its lines are missing,
                // and returns an existing reversal's id if one was already written.
                reversalId = reverse(db, closingId, fy.s("endDate"), origin);
            } catch (Exception e) {
                // On failure the closed flag is restored, so the year is not left open with its
                // closing entry still live.
                ContentValues back = new ContentValues();
                back.put("closed", 1);
                w.update("fiscalYears", back, "id=?", new String[]{"" + fyId});
                if (e instanceof IllegalStateException) throw (IllegalStateException) e;
                throw new IllegalStateException(e.getMessage());
            }
        }
        ContentValues clear = new ContentValues();
        // The stored closing entry id is cleared, so a later close records a fresh one.
        clear.put("closingEntryId", 0);
        w.update("fiscalYears", clear, "id=?", new String[]{"" + fyId});
        SkyDb.audit(w, "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644",
                "\u062f\u0648\u0628\u0627\u0631\u06c1 \u06a9\u06be\u0648\u0644\u0627", fyId,
                "\u0645\u0627\u0644\u06cc \u0633\u0627\u0644 " + fy.s("label")
                + " \u062f\u0648\u0628\u0627\u0631\u06c1 \u06a9\u06be\u0648\u0644\u0627 \u06af\u06cc\u0627 \u2014 \u0648\u062c\u06c1: "
                + reason.trim()
                + (reversalId > 0
                ? " \u2014 \u0627\u0644\u0679 \u0627\u0646\u062f\u0631\u0627\u062c \u0646\u0645\u0628\u0631 " + reversalId
                : ""), origin != null && !origin.isEmpty() ? origin : "\u062f\u0633\u062a\u06cc");
        return reversalId;
    }

    // ── Rate impact — a what-if preview of material, packing and labour
    //    rate changes on each product's per-bag cost. Reads only. ──
    public static class RateImpact {
        public long productId;
        public String productName;
        public double currentPrice;          // product.pricePkr today
        /**
         * currentCost ends as the last batch's cost per bag when a batch exists; otherwise it
         * holds only the summed material cost per bag.
         */
        public double currentCost;           // per bag
        public double newCost;
        public double diff;                  // per-bag cost movement
        public double suggestedPrice;        // currentPrice + diff
        public double currentStock;
        public double stockEffect;           // diff × stock
        public double monthlyOutput;         // bags produced last full month
        public double monthlyEffect;         // diff × monthlyOutput
        /**
         * Set when there is no batch, the last batch's costing status differs from the
         * final-costing marker, or a material's rate is unknown.
         */
        public boolean estimated;            // some cost input was missing or estimated
        public List<String[]> factors = new ArrayList<>(); // {name, old, new, diff}
    }

    /** Rate per kg of a material (pack price / pack weight); an explicit
     *  pack price overrides the stored one. -1 when unknown. */
    public static double materialRatePerKg(SkyDb db, long materialId, Double packPrice) {
        // An explicit pack price replaces the stored one, and the pack weight comes from
        // SkyDb.packWeightKg: 2500 per 25 kg pack gives 100 per kg.
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", "" + materialId);
        if (m == null) return -1;
        double price = packPrice != null ? packPrice : m.d("packPricePkr");
        double kg = db.packWeightKg(m);
        // A zero or negative pack weight returns -1, which callers treat as unknown.
        return kg > 0 ? price / kg : -1;
    }

    /** Impact per product of new material pack prices (by material id) and
     *  optional new per-bag packing and labour costs. Products with no
     *  formulation version or no movement are left out; sorted by the size
     *  of the monthly effect. */
    public static List<RateImpact> rateImpact(SkyDb db, Map<Long, Double> newPackPrices,
                                              Double newPackPerBag, Double newLabourPerBag) {
        List<RateImpact> out = new ArrayList<>();
        // last full calendar month
        Calendar c = Calendar.getInstance();
        // Moving to the 1st before going back a month avoids day overflow: on 2025-03-31 the
        // window becomes 2025-02-01 to 2025-02-28.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String monthStart = f.format(c.getTime());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        String monthEnd = f.format(c.getTime());
        for (SkyDb.Row p : db.query("SELECT * FROM products ORDER BY name")) {
            // The formulation version with the highest versionNo is used; products without one are
            // skipped.
            SkyDb.Row ver = db.one(
                    "SELECT * FROM formulationVersions WHERE productId=? ORDER BY versionNo DESC LIMIT 1",
                    "" + p.id);
            if (ver == null) continue;
            List<SkyDb.Row> verLines = db.query(
                    "SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                    "" + ver.id);
            // The latest batch with good bags supplies the current cost per bag and the packing
            // and labour figures.
            SkyDb.Row lastBatch = db.one(
                    "SELECT * FROM productionBatches WHERE productId=? AND bags>0 ORDER BY batchDate DESC, id DESC LIMIT 1",
                    "" + p.id);
            RateImpact ri = new RateImpact();
            ri.productId = p.id;
            ri.productName = p.s("name");
            ri.currentPrice = p.d("pricePkr");
            ri.estimated = lastBatch == null
                    || !"\u0627\u0635\u0644".equals(lastBatch.s("costingStatus"));
            Map<Long, double[]> perMaterial = new HashMap<>(); // {old, new}
            double newMat = 0, curMat = 0;
            for (SkyDb.Row line : verLines) {
                long mid = line.l("materialId");
                if (mid <= 0) continue;
                boolean grams = "\u06af\u0631\u0627\u0645".equals(line.s("unit"));
                double qtyKg = line.d("qtyPerUnit");
                // Line quantities in the gram unit are converted to kg; every other unit is taken
                // as kg already.
                if (grams) qtyKg /= 1000.0;
                double curRate = materialRatePerKg(db, mid, null);
                // Materials without a new price keep their current rate, so they add no
                // difference.
                double newRate = newPackPrices.containsKey(mid)
                        ? materialRatePerKg(db, mid, newPackPrices.get(mid)) : curRate;
                // An unknown current rate excludes the line from both the old and new totals and
                // marks the result as estimated.
                if (curRate < 0) {
                    ri.estimated = true;
                } else {
                    double oldCost = curRate * qtyKg;
                    curMat += oldCost;
                    double newCost = qtyKg * newRate;
                    newMat += newCost;
                    double[] acc = perMaterial.get(mid);
                    if (acc == null) {
                        acc = new double[]{0.0, 0.0};
                        perMaterial.put(mid, acc);
                    }
                    acc[0] += oldCost;
                    acc[1] += newCost;
                }
            }
            double matDiff = newMat - curMat;
            for (Map.Entry<Long, double[]> en : perMaterial.entrySet()) {
                double[] v = en.getValue();
                // Only materials whose cost per bag moves by more than 0.001 are listed as
                // factors.
                if (Math.abs(v[1] - v[0]) > 0.001)
                    ri.factors.add(new String[]{matName(db, en.getKey()),
                            Ui.money(v[0]), Ui.money(v[1]), Ui.money(v[1] - v[0])});
            }
            // current packing and labour per bag from the last batch's cost heads
            double curPack = 0, curLabour = 0;
            if (lastBatch != null && lastBatch.d("bags") > 0) {
                for (SkyDb.Row bc : db.query(
                        "SELECT * FROM productionBatchCosts WHERE batchId=?", "" + lastBatch.id)) {
                    SkyDb.Row head = db.one(
                            "SELECT legacyKey, name FROM productionCostHeads WHERE id=?",
                            "" + bc.l("costHeadId"));
                    String key = head == null ? "" : head.s("legacyKey");
                    // Each batch cost row is turned into a per-bag amount by dividing by the
                    // batch's good bags.
                    double perBag = bc.d("amountPkr") / lastBatch.d("bags");
                    // Cost rows count as packing when their head key is "pack" or their head name
                    // contains either of two fixed words; labour is recognised only by its key.
                    if ("pack".equals(key)
                            || bc.s("headName").contains("\u0628\u0627\u0631\u062f\u0627\u0646\u06c1"))
                        curPack += perBag;
                    else if ("labour".equals(key)) curLabour += perBag;
                    else if (bc.s("headName").contains("\u0634\u0627\u067e\u0631")) curPack += perBag;
                }
            }
            double packDiff = 0;
            if (newPackPerBag != null) {
                // When new per-bag figures are supplied, the difference is measured against the
                // last batch's per-bag figure, which is 0 when there is no batch.
                packDiff = newPackPerBag - curPack;
                ri.factors.add(new String[]{
                        "\u067e\u06cc\u06a9\u0646\u06af (\u0641\u06cc \u0628\u06cc\u06af)",
                        Ui.money(curPack), Ui.money(newPackPerBag), Ui.money(packDiff)});
            }
            double labourDiff = 0;
            if (newLabourPerBag != null) {
                labourDiff = newLabourPerBag - curLabour;
                ri.factors.add(new String[]{
                        "\u0645\u0632\u062f\u0648\u0631\u06cc (\u0641\u06cc \u0628\u06cc\u06af)",
                        Ui.money(curLabour), Ui.money(newLabourPerBag), Ui.money(labourDiff)});
            }
            ri.diff = matDiff + packDiff + labourDiff;
            // Products with no movement and no listed factor are left out.
            if (Math.abs(ri.diff) < 0.005 && ri.factors.isEmpty()) continue;
            // The current cost switches from the material total to the last batch's cost per bag,
            // while the difference still comes from the per-factor comparison.
            if (lastBatch != null) curMat = lastBatch.d("costPerBagPkr");
            ri.currentCost = curMat;
            ri.newCost = ri.currentCost + ri.diff;
            ri.currentStock = db.productStock(p.id);
            ri.stockEffect = ri.diff * ri.currentStock;
            // Monthly output counts the product's bags over the last full calendar month, so
            // monthlyEffect is the difference times that output.
            ri.monthlyOutput = db.sum(
                    "SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=? AND batchDate>=? AND batchDate<=?",
                    "" + p.id, monthStart, monthEnd);
            ri.monthlyEffect = ri.diff * ri.monthlyOutput;
            ri.suggestedPrice = ri.currentPrice + ri.diff;
            out.add(ri);
        }
        Collections.sort(out, new Comparator<RateImpact>() {
            public int compare(RateImpact x, RateImpact y) {
                // Sorted by the size of the monthly effect, increases and decreases alike.
                return Double.compare(Math.abs(y.monthlyEffect), Math.abs(x.monthlyEffect)); } });
        return out;
    }

    // ── Business insights — reads the journal and the operating records;
    //    writes nothing. ──
    public static class BI {
        public double salesCur, salesPrev;   // net sales in the period / prior equal-length window
        public double salesChangePct;        // vs prior; 0 when there's no prior data
        public boolean hasCur, hasPrev;
        public List<String[]> productMargins = new ArrayList<>(); // {name, pctOrEmpty, uncosted}
        public String insufficient = "";     // non-empty ⇒ show a plain "not enough data" line
        public List<String[]> latePayers = new ArrayList<>();  // {name, overdueAmt, oldestDue}
        public List<String[]> materialTrends = new ArrayList<>(); // {name, first, last, pct}
        public List<String[]> unusualExpenses = new ArrayList<>(); // {cat, cur, prior}
        public List<String[]> lowStock = new ArrayList<>();    // {name, stock}
        public double wastagePct, wastageCostAbsorbed;
        public boolean hasProduction;
    }

    public static BI businessInsights(SkyDb db, String from, String to) {
        BI bi = new BI();
        // The window length is inclusive: 2025-02-01 to 2025-02-28 gives 27 + 1 = 28 days.
        long days = daysBetween(from, to) + 1;
        String prevEnd = addDays(from, -1);
        // The prior window has the same length and ends the day before from: here 2025-01-04 to
        // 2025-01-31.
        String prevStart = addDays(from, (int) -days);
        bi.salesCur = -acctMove(db, "sales", from, to);
        bi.salesPrev = -acctMove(db, "sales", prevStart, prevEnd);
        bi.hasCur = db.sum("SELECT COUNT(*) FROM bills WHERE billDate>=? AND billDate<=?", from, to) > 0;
        bi.hasPrev = db.sum("SELECT COUNT(*) FROM bills WHERE billDate>=? AND billDate<=?", prevStart, prevEnd) > 0;
        // The change is left at 0 when the prior window had no bills or no net sales; the prior
        // figure's absolute value keeps the sign of the change meaningful.
        if (bi.hasPrev && bi.salesPrev != 0)
            bi.salesChangePct = (bi.salesCur - bi.salesPrev) / Math.abs(bi.salesPrev) * 100.0;
        // product margins over the period
        for (SkyDb.Row p : db.query("SELECT * FROM products ORDER BY name")) {
            // Product revenue comes from bill line totals, not the journal, and products with no
            // revenue in range are skipped.
            double revenue = db.sum(
                    "SELECT COALESCE(SUM(bi.lineTotal),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND b.billDate>=? AND b.billDate<=?",
                    "" + p.id, from, to);
            if (revenue <= 0) continue;
            double cb = db.costBasis(p.id);
            double frozen = db.sum(
                    "SELECT COALESCE(SUM(bi.costPaisa),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND bi.costPaisa IS NOT NULL AND b.billDate>=? AND b.billDate<=?",
                    "" + p.id, from, to) / 100.0;
            double unfrozenBags = db.sum(
                    "SELECT COALESCE(SUM(bi.bags + bi.freeBags),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND bi.costPaisa IS NULL AND b.billDate>=? AND b.billDate<=?",
                    "" + p.id, from, to);
            // A product with no basis, no frozen cost and some unfrozen bags is listed with an
            // empty margin and the uncosted flag set.
            if (cb < 0 && frozen <= 0 && unfrozenBags > 0) {
                bi.productMargins.add(new String[]{p.s("name"), "", "1"});
                continue;
            }
            // Margin is revenue minus frozen cost and unfrozen bags times the basis, as a share of
            // revenue; the basis is ignored unless positive.
            double pct = revenue > 0
                    ? (revenue - (frozen + (cb > 0 ? unfrozenBags * cb : 0))) / revenue * 100.0 : 0;
            bi.productMargins.add(new String[]{p.s("name"),
                    String.format(Locale.US, "%.1f", pct), "0"});
        }
        // highest margin first; uncosted products last
        Collections.sort(bi.productMargins, new Comparator<String[]>() {
            public int compare(String[] x, String[] y) {
                // Empty margins sort as -1E9, which puts uncosted products after every costed one.
                double a = x[1].isEmpty() ? -1E9 : Double.parseDouble(x[1]);
                return Double.compare(!y[1].isEmpty() ? Double.parseDouble(y[1]) : -1E9, a); } });
        if (!bi.hasCur)
            bi.insufficient = "\u0627\u0633 \u0645\u062f\u062a \u0645\u06cc\u06ba \u0641\u0631\u0648\u062e\u062a \u06a9\u0627 \u0688\u06cc\u0679\u0627 \u0646\u0627\u06a9\u0627\u0641\u06cc \u06c1\u06d2";
        // Late payers are customers with anything more than 30 days past due in the aging report.
        for (AgeRow r : aging(db, "customer").rows)
            if (r.b1 + r.b2 + r.b3 > 0)
                bi.latePayers.add(new String[]{r.name, Ui.money(r.b1 + r.b2 + r.b3), r.oldestDue});
        // first vs last purchase price per material
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) {
            List<SkyDb.Row> buys = db.query(
                    "SELECT si.pricePerUnit, si.qtyUnit, so.orderDate FROM supplierOrderItems si JOIN supplierOrders so ON so.id=si.orderId WHERE si.materialId=? ORDER BY so.orderDate, si.id",
                    "" + m.id);
            // At least two purchases are needed; the change compares the earliest and latest unit
            // price by order date.
            if (buys.size() < 2) continue;
            double first = buys.get(0).d("pricePerUnit");
            double last = buys.get(buys.size() - 1).d("pricePerUnit");
            if (first <= 0 || last <= 0) continue;
            bi.materialTrends.add(new String[]{m.s("name"), Ui.money(first), Ui.money(last),
                    String.format(Locale.US, "%+.1f%%", (last - first) / first * 100.0)});
        }
        // expense categories above 1.5× their average over the prior three periods
        Map<String, Double> curByCat = new HashMap<>();
        Map<String, Double> priorAvg = new HashMap<>();
        for (SkyDb.Row r : db.query(
                "SELECT category, COALESCE(SUM(amountPkr),0) a FROM expenses WHERE expenseDate>=? AND expenseDate<=? GROUP BY category",
                from, to))
            curByCat.put(r.s("category"), r.d("a"));
        // The prior span covers three windows of the same length before from, so its total divided
        // by 3 is a per-window average.
        for (SkyDb.Row r : db.query(
                "SELECT category, COALESCE(SUM(amountPkr),0) a FROM expenses WHERE expenseDate>=? AND expenseDate<=? GROUP BY category",
                addDays(from, (int) (days * -3)), prevEnd))
            priorAvg.put(r.s("category"), r.d("a") / 3.0);
        for (Map.Entry<String, Double> en : curByCat.entrySet()) {
            Double prior = priorAvg.get(en.getKey());
            // A category is flagged when its current total exceeds 1.5 times its prior average: a
            // prior average of 1000 flags a current 1600.
            if (prior != null && prior > 0 && en.getValue() > prior * 1.5)
                bi.unusualExpenses.add(new String[]{en.getKey(),
                        Ui.money(en.getValue()), Ui.money(prior)});
        }
        for (SkyDb.Row p : db.query("SELECT * FROM products ORDER BY name")) {
            double stock = db.productStock(p.id);
            // A level of 0 or below turns the low-stock check off for that item.
            if (p.d("lowStockLevel") > 0 && stock <= p.d("lowStockLevel"))
                bi.lowStock.add(new String[]{p.s("name"), Ui.num(stock)});
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) {
            double kg = db.materialRemainingKg(m.id);
            if (m.d("lowStockLevel") > 0 && kg <= m.d("lowStockLevel"))
                bi.lowStock.add(new String[]{m.s("name") + " (\u062e\u0627\u0645 \u0645\u0627\u0644)",
                        Ui.num(kg)});
        }
        SkyDb.Row prod = db.one(
                "SELECT COALESCE(SUM(plannedBags),0) pl, COALESCE(SUM(wastageBags),0) w, COALESCE(SUM(rejectedBags),0) rj, COALESCE(SUM(totalCostPkr),0) tc FROM productionBatches WHERE batchDate>=? AND batchDate<=?",
                from, to);
        if (prod != null && prod.d("pl") > 0) {
            bi.hasProduction = true;
            // Wastage and rejected bags together are taken as a share of planned bags, and the
            // absorbed cost applies that same share to the batches' total cost.
            bi.wastagePct = (prod.d("w") + prod.d("rj")) / prod.d("pl") * 100.0;
            bi.wastageCostAbsorbed = prod.d("tc") * (prod.d("w") + prod.d("rj")) / prod.d("pl");
        }
        return bi;
    }

    // ── AI-agent entries ──
    public static class AgentEntry {
        public String refType;
        public long recordId;
        public long journalEntryId;
        public String date;
        public String typeLabel;
        public String ownerSentence;         // the agent note
        public double amount;
        public String createdAt;
        public long partyId;
        public String partyName;
        public double partyBalanceAfter;
        /**
         * Set when the amount is above the approval threshold; reversals are always marked true.
         */
        public boolean approved;
        public boolean isReversalProof;
    }

    public static double agentThreshold(SkyDb db) {
        // The threshold comes from settings and defaults to 50000.
        return db.getSettingD("agent_approval_threshold_pkr", 50000.0);
    }

    /** Every record and journal entry posted by the AI agent, newest first,
     *  with its live journal entry and the party's balance right after it. */
    public static List<AgentEntry> agentEntries(SkyDb db) {
        List<AgentEntry> out = new ArrayList<>();
        double threshold = agentThreshold(db);
        // {table, label, date column, amount column, party column, party kind}
        String[][] specs = {
                {"bills", "\u0628\u0644", "billDate", "totalPkr", "customerId", "customer"},
                {"payments", "\u0648\u0635\u0648\u0644\u06cc", "paymentDate", "amountPkr", "customerId", "customer"},
                {"supplierOrders", "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc", "orderDate", "totalPkr", "supplierId",
                        "supplier"},
                {"supplierPayments", "\u0633\u067e\u0644\u0627\u0626\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc",
                        "paymentDate", "amountPkr", "supplierId", "supplier"},
                {"labourPayments", "\u0645\u0632\u062f\u0648\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc",
                        "paymentDate", "amountPkr", "labourId", "labour"},
                {"expenses", "\u062e\u0631\u0686", "expenseDate", "amountPkr", "", ""},
                {"productionBatches", "\u067e\u06cc\u062f\u0627\u0648\u0627\u0631 \u0628\u06cc\u0686", "batchDate",
                        "totalCostPkr", "", ""}};
        // Source records whose origin equals the agent label are listed for each table in specs,
        // in id order.
        for (String[] spec : specs) {
            for (SkyDb.Row r : db.query("SELECT * FROM " + spec[0]
                    + " WHERE origin='AI \u0627\u06cc\u062c\u0646\u0679' ORDER BY id")) {
                AgentEntry ae = new AgentEntry();
                ae.refType = spec[0];
                ae.recordId = r.id;
                ae.date = r.s(spec[2]);
                ae.typeLabel = spec[1];
                ae.ownerSentence = r.s("agentNote");
                ae.amount = r.d(spec[3]);
                ae.createdAt = r.s("createdAt");
                // Party details are filled only for tables that name a party column; expenses and
                // production batches carry none.
                if (!spec[4].isEmpty()) {
                    ae.partyId = r.l(spec[4]);
                    ae.partyName = spec[5].equals("customer") ? custName(db, ae.partyId)
                            : spec[5].equals("supplier") ? suppName(db, ae.partyId) : labName(db, ae.partyId);
                }
                ae.approved = ae.amount > threshold;
                // The newest non-reversal entry for the record is attached; the table name is
                // mapped to the refType the journal uses, and the last fallback is production.
                SkyDb.Row je = db.one(
                        "SELECT id FROM journalEntries WHERE refType=? AND refId=? AND reversalOf IS NULL ORDER BY id DESC LIMIT 1",
                        spec[0].equals("bills") ? "bill"
                        : spec[0].equals("payments") ? "payment"
                        : spec[0].equals("supplierOrders") ? "supplier_order"
                        : spec[0].equals("supplierPayments") ? "supplier_payment"
                        : spec[0].equals("labourPayments") ? "labour_payment"
                        : spec[0].equals("expenses") ? "expense" : "production", "" + r.id);
                if (je != null) ae.journalEntryId = je.id;
                out.add(ae);
            }
        }
        // Manual journal entries by the agent are listed too, with the amount taken as the sum of
        // their debits.
        for (SkyDb.Row r : db.query(
                "SELECT * FROM journalEntries WHERE refType='manual' AND origin='AI \u0627\u06cc\u062c\u0646\u0679' ORDER BY id")) {
            AgentEntry ae = new AgentEntry();
            ae.refType = "journalEntries";
            ae.recordId = r.id;
            ae.journalEntryId = r.id;
            ae.date = r.s("entryDate");
            ae.typeLabel = "\u062c\u0631\u0646\u0644 \u0627\u0646\u062f\u0631\u0627\u062c";
            ae.ownerSentence = r.s("agentNote");
            ae.amount = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines WHERE entryId=?", "" + r.id);
            ae.createdAt = r.s("createdAt");
            ae.approved = ae.amount > threshold;
            out.add(ae);
        }
        // Reversal entries by the agent are listed as proof entries and always marked approved.
        for (SkyDb.Row r : db.query(
                "SELECT * FROM journalEntries WHERE reversalOf IS NOT NULL AND origin='AI \u0627\u06cc\u062c\u0646\u0679' ORDER BY id")) {
            AgentEntry ae = new AgentEntry();
            ae.refType = "journalEntries";
            ae.recordId = r.id;
            ae.journalEntryId = r.id;
            ae.date = r.s("entryDate");
            ae.typeLabel = "\u0627\u0644\u0679 \u0627\u0646\u062f\u0631\u0627\u062c (\u062b\u0628\u0648\u062a)";
            ae.ownerSentence = r.s("agentNote");
            ae.amount = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines WHERE entryId=?", "" + r.id);
            ae.createdAt = r.s("createdAt");
            ae.isReversalProof = true;
            ae.approved = true;
            out.add(ae);
        }
        // Balances are computed only where partyKindOf gives a customer or supplier, so labour
        // payments keep a zero balance.
        for (AgentEntry ae : out) {
            if (ae.partyId <= 0) continue;
            if ("customer".equals(partyKindOf(ae)))
                ae.partyBalanceAfter = partyBalanceAsOf(db, "customer", ae.partyId, ae.createdAt,
                        ae.refType, ae.recordId);
            else if ("supplier".equals(partyKindOf(ae)))
                ae.partyBalanceAfter = partyBalanceAsOf(db, "supplier", ae.partyId, ae.createdAt,
                        ae.refType, ae.recordId);
        }
        // Sorted by date, newest first, then by record id, descending, within the same date.
        Collections.sort(out, new Comparator<AgentEntry>() {
            public int compare(AgentEntry x, AgentEntry y) {
                int c = y.date.compareTo(x.date);
                return c == 0 ? Long.compare(y.recordId, x.recordId) : c; } });
        return out;
    }

    private static String partyKindOf(AgentEntry ae) {
        // A null name means the entry has no party; only bill, payment, order and supplier-payment
        // tables map to a kind.
        if (ae.partyName == null) return "";
        if (ae.refType.equals("bills") || ae.refType.equals("payments")) return "customer";
        if (ae.refType.equals("supplierOrders") || ae.refType.equals("supplierPayments"))
            return "supplier";
        return "";
    }

    /** The party's running balance from its records created up to (and
     *  including) the given record. */
    private static double partyBalanceAsOf(SkyDb db, String kind, long partyId, String createdAt,
                                           String refType, long recordId) {
        // Rebuilds the balance from source records, not the journal: charges add, and payments
        // with their discounts and returns subtract.
        double bal = 0;
        if (kind.equals("customer")) {
            // Each record is included when beforeOrAt places it at or before the reference
            // record's creation stamp.
            for (SkyDb.Row r : db.query("SELECT id, createdAt, totalPkr FROM bills WHERE customerId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "bills", createdAt, refType, recordId))
                    bal += r.d("totalPkr");
            for (SkyDb.Row r : db.query("SELECT id, createdAt, amountPkr, discountPkr FROM payments WHERE customerId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "payments", createdAt, refType, recordId))
                    bal -= r.d("amountPkr") + r.d("discountPkr");
            for (SkyDb.Row r : db.query("SELECT id, createdAt, totalPkr FROM returns WHERE kind='sale' AND partyId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "returns", createdAt, refType, recordId))
                    bal -= r.d("totalPkr");
            for (SkyDb.Row r : db.query("SELECT id, createdAt, totalPkr FROM saleReturns WHERE customerId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "saleReturns", createdAt, refType, recordId))
                    bal -= r.d("totalPkr");
        } else {
            // Supplier balances add orders and subtract payments with discounts and purchase
            // returns, so a positive result is owed to the supplier.
            for (SkyDb.Row r : db.query("SELECT id, createdAt, totalPkr FROM supplierOrders WHERE supplierId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "supplierOrders", createdAt, refType, recordId))
                    bal += r.d("totalPkr");
            for (SkyDb.Row r : db.query("SELECT id, createdAt, amountPkr, discountPkr FROM supplierPayments WHERE supplierId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "supplierPayments", createdAt, refType, recordId))
                    bal -= r.d("amountPkr") + r.d("discountPkr");
            for (SkyDb.Row r : db.query("SELECT id, createdAt, totalPkr FROM returns WHERE kind='purchase' AND partyId=?",
                    "" + partyId))
                if (beforeOrAt(r.s("createdAt"), r.id, "returns", createdAt, refType, recordId))
                    bal -= r.d("totalPkr");
        }
        return bal;
    }

    /** Created before the reference stamp, or at the same stamp unless it is
     *  a later row of the same table. */
    private static boolean beforeOrAt(String createdAt, long id, String table,
                                      String refCreatedAt, String refTable, long refId) {
        // Stamps compare as text, so a null stamp reads as empty and sorts before any real stamp.
        int c = (createdAt == null ? "" : createdAt)
                .compareTo(refCreatedAt == null ? "" : refCreatedAt);
        if (c < 0) return true;
        if (c > 0) return false;
        // On an equal stamp, rows of other tables are included, while rows of the same table count
        // only up to the reference id: rows 4 and 5 of bills sharing a stamp include 4 but not 5
        // when the reference is bill 4.
        return !(table.equals(refTable) && id > refId);
    }
}
