/*
 * Gathers the app's automation and analysis routines as static methods over SkyDb: bank-line
 * suggestions and one-step record creation, expense approval stamps, recurring expenses, cheque
 * bounces, a period checklist, scheduled reversals, budgets, deferrals, cost centres, customer
 * interest and ledger reports. Mutable state lives in two places: database tables written through
 * db.insert, db.update or Journal.post, and JSON collections in settings. Each method reads a
 * collection whole through jsonList or jsonObj, edits it and writes it back whole. Amounts are
 * mostly carried as long paisa via p2 and rs, with rupee doubles only where rows and journal lines
 * are written. Methods that post to the prepaid, deferred-income or interest-income accounts call
 * ensurePhase8Accounts first, and most write paths check PeriodLock and report refusals through an
 * error string on a small result object.
 */
package com.ralnoza.app;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Automation, advanced accounting and analytics over the database and the
 *  JSON collections kept in settings (rules, created-refs, reversal schedule,
 *  recurring templates, deferrals, budgets, cost centres, report views).
 *  Every public result is a plain object. */
public class AdvancedAcct {

    // -- money helpers ------------------------------------------
    static long p2(double v) { return Math.round(v * 100.0); }
    /**
     * p2 converts rupees to whole paisa by rounding the scaled value (12.34 becomes 1234), and rs
     * divides back. Amounts are kept in paisa so sums add exactly, and only the final value is
     * turned back into rupees.
     */
    static double rs(long p) { return p / 100.0; }
    /**
     * Rounds rupees to two decimals but stays a double; payReconSources uses it before comparing
     * against a sub-paisa tolerance.
     */
    static double r2(double v) { return Math.round(v * 100.0) / 100.0; }
    /**
     * A null description becomes empty before BankRecon.normDesc runs, so callers can treat an
     * empty result as nothing to match.
     */
    static String norm(String s) { return BankRecon.normDesc(s == null ? "" : s); }

    // -- settings JSON --------------------------------------------
    public static final String KEY_RECURRING = "recurringExpenses";
    /**
     * Each KEY_ constant names one settings entry. Those read through jsonList hold a JSON array,
     * those read through jsonObj (approvals, expense and journal centres, party interest) hold an
     * object keyed by id strings, and KEY_EXPENSE_LIMIT is read as a number.
     */
    public static final String KEY_EXPENSE_APPROVALS = "expenseApprovals";
    public static final String KEY_EXPENSE_LIMIT = "approval.expenseLimit";
    public static final String KEY_CENTRES = "costCentres";
    public static final String KEY_EXPENSE_CENTRES = "expenseCentres";
    public static final String KEY_JOURNAL_CENTRES = "journalCentres";
    public static final String KEY_REVERSALS = "journalReversals";
    public static final String KEY_BOUNCED = "bounceReversals";
    public static final String KEY_DEFERRALS = "deferrals";
    public static final String KEY_BUDGETS = "budgets";
    public static final String KEY_REPORT_VIEWS = "reportViews";
    public static final String KEY_PARTY_INTEREST = "partyInterest";

    /**
     * Reads a settings value as a JSON array, using "[]" as the default. A parse failure or a
     * non-array value gives a fresh empty list. Callers edit the returned list and pass it to
     * saveJsonList, so a save after such a failure replaces the stored value with only what the
     * caller added.
     */
    static List<Object> jsonList(SkyDb db, String key) {
        try {
            Object v = MmJson.parse(db.getSetting(key, "[]"));
            return v instanceof List ? (List<Object>) v : new ArrayList<>();
        } catch (Exception e) { return new ArrayList<>(); }
    }
    /**
     * Writes the whole collection back as one string. Every mutator here reads, edits and rewrites
     * the entire entry rather than patching one element.
     */
    static void saveJsonList(SkyDb db, String key, List<Object> list) {
        db.setSetting(key, MmJson.stringify(list));
    }
    /**
     * Object counterpart of jsonList with "{}" as the default. Null, non-object or unparsable
     * values become an empty LinkedHashMap, which keeps insertion order when it is written back.
     */
    static Map<String, Object> jsonObj(SkyDb db, String key) {
        try {
            Map<String, Object> m = MmJson.parseObj(db.getSetting(key, "{}"));
            return m != null ? m : new LinkedHashMap<>();
        } catch (Exception e) { return new LinkedHashMap<>(); }
    }
    static void saveJsonObj(SkyDb db, String key, Map<String, Object> map) {
        db.setSetting(key, MmJson.stringify(map));
    }
    /**
     * Lenient converters for JSON values. Numbers pass straight through; anything else goes
     * through its string form, so a stored "12.5" and 12.5 both read as 12.5. For dOf and lOf,
     * text goes through Ui.parse with a 0.0 default.
     */
    static String sOf(Object o) { return o == null ? "" : String.valueOf(o); }
    static double dOf(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Ui.parse(sOf(o), 0.0); }
    /**
     * Text values are parsed as a double and then cast, which truncates toward zero, so a stored
     * "3.9" reads as 3.
     */
    static long lOf(Object o) { return o instanceof Number ? ((Number) o).longValue() : (long) Ui.parse(sOf(o), 0.0); }
    /**
     * Only a real Boolean true or the exact text "true" counts as true. "TRUE", 1 and null are all
     * false.
     */
    static boolean bOf(Object o) { return o instanceof Boolean ? (boolean) o : "true".equals(sOf(o)); }
    /**
     * A non-map element becomes a new empty map that belongs to no list, so writes to it are lost.
     * The list wrappers below (rules, createdRefs, budgets and so on) hand back the parsed map
     * objects themselves for well-formed entries.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    // -- date helpers ---------------------------------------------
    static String today() { return SkyDb.today(); }
    /** +1 calendar month, clamped to month end (31 Jan → 28/29 Feb). */
    static String addMonth(String iso) {
        // Starts from a Calendar seeded with the current time, so only its date fields are
        // replaced. Calendar.add clamps the day when the next month is shorter, so day 31 followed
        // by a 30-day month lands on day 30. Any parse failure, including a string shorter than
        // ten characters, returns the input unchanged.
        try {
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(iso.substring(0, 4)),
                  Integer.parseInt(iso.substring(5, 7)) - 1,
                  Integer.parseInt(iso.substring(8, 10)));
            c.add(Calendar.MONTH, 1);
            return String.format(Locale.US, "%04d-%02d-%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) { return iso; }
    }
    /** Month addition on YYYY-MM strings; delta may be negative. */
    static String monthAdd(String ym, int delta) {
        // Works on a zero-based month count so floorDiv can carry years in both directions. Month
        // 11 with delta 3 gives m = 13, so the year rises by one and m becomes 2. Month 1 with
        // delta -1 gives m = -1, so floorDiv lowers the year by one and ((-1 % 12) + 12) % 12 + 1
        // yields 12. The input must start with four year digits and two month digits, otherwise
        // this throws.
        int y = Integer.parseInt(ym.substring(0, 4));
        int m = Integer.parseInt(ym.substring(5, 7)) + delta - 1;
        y += Math.floorDiv(m, 12); m = ((m % 12) + 12) % 12 + 1;
        return String.format(Locale.US, "%04d-%02d", y, m);
    }
    /**
     * Returns YYYY-MM-DD for the last day of the month given as YYYY-MM.
     */
    static String monthLastDay(String ym) {
        int y = Integer.parseInt(ym.substring(0, 4));
        int m = Integer.parseInt(ym.substring(5, 7));
        Calendar c = Calendar.getInstance();
        // The one-based month m is passed as Calendar's zero-based index of the following month,
        // and day 0 rolls back to the last day before it. For month 2 this is the end of February,
        // 29 in leap years. For month 12, index 12 overflows into January of the next year, and
        // day 0 still lands on the 31st of December. This relies on Calendar's default lenient
        // mode.
        c.set(y, m, 0);
        return ym + "-" + String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * Returns whole days from a to b, positive when b is later. Dividing by one day in
     * milliseconds and rounding absorbs 23- and 25-hour days around daylight-saving changes in the
     * default time zone. An unparsable date makes the result 0.
     */
    static long daysBetween(String a, String b) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return Math.round((f.parse(b).getTime() - f.parse(a).getTime()) / 86400000.0);
        } catch (Exception e) { return 0; }
    }

    // -- Bank rules -----------------------------------------------
    public static final String RULES_KEY = "bankRules";

    /**
     * Each call parses the stored rules afresh. Entries that are not objects come back as empty
     * maps, which ruleFor passes over because their matchText is empty.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rules(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, RULES_KEY)) out.add(asMap(o));
        return out;
    }
    /**
     * Upserts by id. A non-empty id that matches a stored rule replaces it in place, keeping its
     * position and therefore its priority in ruleFor. A rule with no id, or with an id not found,
     * gets a new id ("r" plus the current millisecond time) written into the caller's map and is
     * appended last, giving it the lowest priority.
     */
    public static void saveRule(SkyDb db, Map<String, Object> rule) {
        List<Object> list = jsonList(db, RULES_KEY);
        String id = sOf(rule.get("id"));
        boolean replaced = false;
        if (!id.isEmpty()) for (int i = 0; i < list.size(); i++)
            if (id.equals(sOf(asMap(list.get(i)).get("id")))) { list.set(i, rule); replaced = true; break; }
        if (!replaced) { rule.put("id", "r" + System.currentTimeMillis()); list.add(rule); }
        saveJsonList(db, RULES_KEY, list);
    }
    /**
     * Rebuilds the list without the entries whose id equals the argument; an unknown id rewrites
     * the list unchanged. id must not be null, since equals is called on it.
     */
    public static void deleteRule(SkyDb db, String id) {
        List<Object> list = jsonList(db, RULES_KEY);
        List<Object> kept = new ArrayList<>();
        for (Object o : list) if (!id.equals(sOf(asMap(o).get("id")))) kept.add(o);
        saveJsonList(db, RULES_KEY, kept);
    }

    /** First matching active rule for a line (rules in stored order,
     *  direction must match when not "any"). */
    public static Map<String, Object> ruleFor(SkyDb db, SkyDb.Row line) {
        // An empty normalised description never matches. This also stops an empty matchText below
        // from matching everything.
        String desc = norm(line.s("description"));
        if (desc.isEmpty()) return null;
        // A zero amount is classed as "out", so only strictly positive lines count as money in.
        String dir = line.l("amountPaisa") > 0 ? "in" : "out";
        for (Map<String, Object> r : rules(db)) {
            // A rule with no "active" key counts as active; only an explicit value other than true
            // disables it.
            if (r.containsKey("active") && !bOf(r.get("active"))) continue;
            String rd = sOf(r.get("direction"));
            // An empty direction or "any" fits both directions; otherwise it must equal the line's
            // "in" or "out".
            if (!rd.isEmpty() && !"any".equals(rd) && !rd.equals(dir)) continue;
            String match = norm(sOf(r.get("matchText")));
            // The match is a substring test on both normalised strings, so a matchText found
            // anywhere in the description fits. The first rule in stored order wins, even when a
            // later one is more specific.
            if (!match.isEmpty() && desc.contains(match)) return r;
        }
        return null;
    }

    // -- Bank created-refs history --------------------------------
    public static final String CREATED_KEY = "bankCreatedRefs";

    /**
     * The created-refs list is an append-only log. Nothing in this class removes entries, and a
     * line gains another entry each time a record is created from it.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> createdRefs(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, CREATED_KEY)) out.add(asMap(o));
        return out;
    }
    /**
     * Appends one entry recording what was created from a bank line: the kind, the category, the
     * party id (createFromLine passes 0) and a timestamp. A null category is stored as empty text.
     */
    static void putCreatedRef(SkyDb db, long lineId, String kind, String category, long partyId) {
        List<Object> list = jsonList(db, CREATED_KEY);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lineId", lineId); m.put("kind", kind);
        m.put("category", category == null ? "" : category);
        m.put("partyId", partyId); m.put("at", SkyDb.nowIso());
        list.add(m);
        saveJsonList(db, CREATED_KEY, list);
    }
    /** The last stored created-ref for the line, or null. */
    static Map<String, Object> createdRefForLine(SkyDb db, long lineId) {
        // Scans the whole log and keeps overwriting last, so the most recently appended entry for
        // the line is returned.
        Map<String, Object> last = null;
        for (Map<String, Object> r : createdRefs(db))
            if (lOf(r.get("lineId")) == lineId) last = r;
        return last;
    }

    /** History ref for a line: same normalised description + same direction,
     *  from a DIFFERENT line of the same account that has a created-ref. */
    public static Map<String, Object> historyFor(SkyDb db, SkyDb.Row line) {
        // Unlike ruleFor, history needs the normalised descriptions to be equal, not merely
        // contained in one another.
        String desc = norm(line.s("description"));
        if (desc.isEmpty()) return null;
        // Zero amounts join the negative side, matching ruleFor's "out" rule.
        long sign = line.l("amountPaisa") > 0 ? 1 : -1;
        Map<String, Object> match = null;
        // Reads every other line of the same account, then filters by sign and description in
        // Java. Each line that matches costs a fresh parse of the created-refs log.
        for (SkyDb.Row other : db.query("SELECT * FROM bankLines WHERE accountId=? AND id<>?",
                String.valueOf(line.l("accountId")), String.valueOf(line.id))) {
            if (sign != (other.l("amountPaisa") > 0 ? 1 : -1)) continue;
            if (desc.equals(norm(other.s("description")))) {
                Map<String, Object> ref = createdRefForLine(db, other.id);
                // A later qualifying line replaces an earlier match, so the result follows the
                // query's row order, and the query has no ORDER BY.
                if (ref != null) match = ref;
            }
        }
        return match;
    }

    /** Rule-first suggestion, then one from a previous similar line, else none. */
    public static Map<String, Object> suggestTarget(SkyDb db, SkyDb.Row line) {
        // A matching rule always wins over history. Both outcomes use the same keys, with partyId
        // defaulting to 0 via lOf; ruleId is present only when source is "rule". Null means
        // neither found anything.
        Map<String, Object> rule = ruleFor(db, line);
        if (rule != null) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("source", "rule"); s.put("kind", sOf(rule.get("kind")));
            s.put("category", sOf(rule.get("category"))); s.put("partyId", lOf(rule.get("partyId")));
            s.put("ruleId", sOf(rule.get("id")));
            return s;
        }
        Map<String, Object> hist = historyFor(db, line);
        if (hist != null) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("source", "history"); s.put("kind", sOf(hist.get("kind")));
            s.put("category", sOf(hist.get("category"))); s.put("partyId", lOf(hist.get("partyId")));
            return s;
        }
        return null;
    }

    // -- createFromLine -------------------------------------------
    public static class CreateResult {
        public String error = null;       // null | "settled" | "locked" | "kind" | "direction"
        /**
         * Id of the inserted expense or otherIncome row. It stays 0 when an error stopped the call
         * before insertion.
         */
        public long recordId = 0;
        public String linkError = null;   // null | "missing"
    }

    /** Create an expense (linked to the line's account) or an other-income
     *  record for the line's FULL remaining amount, then link to the new book
     *  row where one matches. */
    public static CreateResult createFromLine(SkyDb db, SkyDb.Row line, String kind, String category, String requestId) {
        // Checks run in a fixed order, and the first failure returns with nothing written: settled
        // line, unknown kind, wrong direction, then a locked period for the line's date. A
        // positive remainder is money in, so it accepts only kind "income"; a negative remainder
        // accepts only "expense".
        CreateResult r = new CreateResult();
        long rem = BankRecon.lineRemaining(db, line);
        if (rem == 0) { r.error = "settled"; return r; }
        if (!"expense".equals(kind) && !"income".equals(kind)) { r.error = "kind"; return r; }
        if ("expense".equals(kind) && rem > 0) { r.error = "direction"; return r; }
        if ("income".equals(kind) && rem < 0) { r.error = "direction"; return r; }
        if (PeriodLock.isLocked(db, line.s("lineDate"))) { r.error = "locked"; return r; }
        // The record takes the whole remainder in rupees, so a remainder of -150050 paisa becomes
        // an amount of 1500.50.
        double amount = Math.abs(rs(rem));
        long accountId = line.l("accountId");
        String refType;
        if ("expense".equals(kind)) {
            ContentValues v = new ContentValues();
            // An empty description falls back to a fixed label, so the expense always has a name.
            v.put("name", line.s("description").isEmpty() ? "\u062e\u0631\u0686" : line.s("description"));
            v.put("category", category == null ? "" : category);
            v.put("amountPkr", amount);
            v.put("expenseDate", line.s("lineDate"));
            // When the line has no positive account id, the accountId column is not set on the new
            // row.
            if (accountId > 0) v.put("accountId", accountId);
            v.put("note", "");
            v.put("createdAt", SkyDb.nowIso());
            r.recordId = db.insert("expenses", v);
            refType = "expense";
        } else {
            // Income categories are matched by exact trimmed name and created active on first use.
            // An empty name leaves categoryId 0 and creates no category row. Expense categories,
            // by contrast, are stored as given, without trimming.
            String catName = category == null ? "" : category.trim();
            long catId = 0;
            if (!catName.isEmpty()) {
                SkyDb.Row existing = db.one("SELECT id FROM otherIncomeCategories WHERE name=?", catName);
                if (existing != null) catId = existing.id;
                else { ContentValues cv = new ContentValues();
                    cv.put("name", catName); cv.put("isActive", 1); cv.put("createdAt", SkyDb.nowIso());
                    catId = db.insert("otherIncomeCategories", cv); }
            }
            ContentValues v = new ContentValues();
            v.put("categoryId", catId); v.put("categoryName", catName);
            v.put("amountPkr", amount); v.put("incomeDate", line.s("lineDate"));
            v.put("note", line.s("description"));
            v.put("createdAt", SkyDb.nowIso());
            if (accountId > 0) v.put("accountId", accountId);
            r.recordId = db.insert("otherIncome", v);
            refType = "other_income";
        }
        // Remember the choice for similar future lines, then link the new row.
        putCreatedRef(db, line.id, kind, category, 0);
        // The created-ref is logged before linking, so the choice feeds historyFor even when no
        // link is made. linkError starts as "missing" and is cleared only by a successful link.
        r.linkError = "missing";
        // Looks among the account's book transactions for the one generated by the new row,
        // matching refType and record id. Only the first such match is considered.
        for (BankRecon.BookTxn bt : BankRecon.bookTxns(db, accountId)) {
            if (bt.refType.equals(refType) && bt.refId == r.recordId) {
                // The remainder is read again rather than reusing rem, so the link amount reflects
                // the state after the insert.
                long rem2 = BankRecon.lineRemaining(db, line);
                // The link uses the book amount when it fits inside the remainder; otherwise it
                // uses the remainder's size with the book amount's sign. A book amount of -150000
                // against a remainder of -150050 links -150000, while -150100 against the same
                // remainder links -150050.
                long netUse = (Math.abs(bt.netPaisa) <= Math.abs(rem2))
                        ? bt.netPaisa
                        : (bt.netPaisa < 0 ? -Math.abs(rem2) : Math.abs(rem2));
                // A zero amount, or a sign that differs from the remainder's, skips linking and
                // leaves linkError as "missing".
                if (netUse != 0 && (netUse > 0) == (rem2 > 0)) {
                    BankRecon.link(db, line, bt, netUse, requestId);
                    r.linkError = null;
                }
                break;
            }
        }
        // The audit entry is written for every created record, linked or not. It carries the
        // description, the rupee amount and the request id, which is empty when null.
        SkyDb.audit(db.getWritableDatabase(), "\u0628\u06cc\u0646\u06a9", "bank-create-" + kind, r.recordId,
                line.s("description") + " \u2014 " + amount, requestId == null ? "" : requestId);
        return r;
    }

    // -- Expense capture + approval -------------------------------
    public static boolean expenseApprovalNeeded(SkyDb db, double amount) {
        // Approval is needed only when approvals are on and the amount is strictly above the
        // limit. With no limit stored, the default of 0 makes any positive amount need approval.
        return Approvals.enabled(db) && amount > db.getSettingD(KEY_EXPENSE_LIMIT, 0.0);
    }
    /**
     * Only role 0 may approve expenses; every other role value returns false.
     */
    public static boolean expenseMayApprove(int role) { return role == 0; }
    /**
     * Builds, but does not store, a JSON record of who captured an expense. byRole and requestedBy
     * both hold the capturing role's key, status is always "used", and a null by or title becomes
     * empty text.
     */
    public static String expenseCaptureRecord(int role, String by, double amount, String title) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", "expense"); m.put("by", by == null ? "" : by);
        m.put("byRole", Approvals.roleKey(role));
        m.put("requestedBy", Approvals.roleKey(role));
        m.put("at", SkyDb.nowIso()); m.put("amount", amount);
        m.put("title", title == null ? "" : title);
        m.put("status", "used");
        return MmJson.stringify(m);
    }
    /**
     * Stores the status under the expense id, as a string key, in one shared object. A second
     * stamp for the same expense overwrites the first.
     */
    public static void expenseApprovalStamp(SkyDb db, long expenseId, String status) {
        Map<String, Object> m = jsonObj(db, KEY_EXPENSE_APPROVALS);
        m.put(String.valueOf(expenseId), status); saveJsonObj(db, KEY_EXPENSE_APPROVALS, m);
    }
    /**
     * Empty text means no status was ever stamped for the expense.
     */
    public static String expenseApprovalFor(SkyDb db, long expenseId) {
        Object s = jsonObj(db, KEY_EXPENSE_APPROVALS).get(String.valueOf(expenseId));
        return s == null ? "" : sOf(s);
    }

    // -- Recurring expenses ---------------------------------------
    public static List<Map<String, Object>> recurringTemplates(SkyDb db) {
        // Templates are returned as stored. nextDate is their only schedule field, and only
        // recurringGenerate moves it forward.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_RECURRING)) out.add(asMap(o));
        return out;
    }
    /**
     * The first expense falls due one month after startDate, not on it, because nextDate is stored
     * already advanced. If startDate cannot be parsed, addMonth returns it unchanged and it is
     * stored as nextDate. The id is "t" plus the current millisecond time.
     */
    public static void recurringRegister(SkyDb db, String name, String category,
                                         double amount, long accountId, String startDate) {
        List<Object> list = jsonList(db, KEY_RECURRING);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", "t" + System.currentTimeMillis()); m.put("name", name);
        m.put("category", category == null ? "" : category); m.put("amount", amount);
        m.put("accountId", accountId); m.put("nextDate", addMonth(startDate));
        list.add(m);
        saveJsonList(db, KEY_RECURRING, list);
    }
    public static List<Map<String, Object>> recurringDue(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        // ISO yyyy-MM-dd strings sort like dates, so a plain string compare finds templates whose
        // nextDate is today or earlier. An empty nextDate is never due.
        String today = today();
        for (Map<String, Object> t : recurringTemplates(db)) {
            String nd = sOf(t.get("nextDate"));
            // A template several months behind appears here only once. Each recurringGenerate call
            // clears a single month, so catching up takes one call per missed month.
            if (!nd.isEmpty() && nd.compareTo(today) <= 0) out.add(t);
        }
        return out;
    }
    /**
     * error is "locked" or "missing", or null on success; expenseId stays 0 unless an expense was
     * inserted.
     */
    public static class DueResult { public String error = null; public long expenseId = 0; }
    /** Generates ONE expense from a template, dated its nextDate, and advances
     *  nextDate exactly one month. */
    public static DueResult recurringGenerate(SkyDb db, String templateId) {
        // A locked period leaves both the expense table and nextDate untouched, so the template
        // stays due and can be generated once the period opens.
        DueResult r = new DueResult();
        List<Object> list = jsonList(db, KEY_RECURRING);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> t = asMap(list.get(i));
            if (!templateId.equals(sOf(t.get("id")))) continue;
            String nd = sOf(t.get("nextDate"));
            if (PeriodLock.isLocked(db, nd)) { r.error = "locked"; return r; }
            ContentValues v = new ContentValues();
            v.put("name", sOf(t.get("name")));
            v.put("category", sOf(t.get("category")));
            // Name, category and amount come straight from the template. The amount reads through
            // dOf, so a malformed value inserts 0.
            v.put("amountPkr", dOf(t.get("amount")));
            v.put("expenseDate", nd);
            long acct = lOf(t.get("accountId"));
            if (acct > 0) v.put("accountId", acct);
            v.put("note", "");
            v.put("createdAt", SkyDb.nowIso());
            r.expenseId = db.insert("expenses", v);
            t.put("nextDate", addMonth(nd));   // exactly one step
            list.set(i, t);
            // The list is saved only after the insert returns, so nextDate moves forward exactly
            // when an expense row was created.
            saveJsonList(db, KEY_RECURRING, list);
            return r;
        }
        r.error = "missing";
        return r;
    }

    // -- Payment sources + cheque bounce --------------------------
    public static class Source {
        /**
         * Describes one payment that still has money not allocated to documents. settleTotal comes
         * from Allocations.settleTotal on amount and discount, allocated from the payment's
         * allocation rows, and remainder is their two-decimal difference, always above 0.009.
         */
        public long paymentId; public long partyId; public String kind; public String date;
        public double settleTotal; public double allocated; public double remainder;
    }
    /**
     * Kind "in" reads customer payments by customerId; any other kind reads supplier payments by
     * supplierId. Rows come oldest first by paymentDate, then by id. Table and column names are
     * picked from fixed literals, and only the id is bound as a parameter.
     */
    public static List<Source> payReconSources(SkyDb db, String kind, long customerOrSupplierId) {
        List<Source> out = new ArrayList<>();
        String table = "in".equals(kind) ? "payments" : "supplierPayments";
        String fk = "in".equals(kind) ? "customerId" : "supplierId";
        for (SkyDb.Row p : db.query("SELECT * FROM " + table + " WHERE " + fk + "=? ORDER BY paymentDate, id",
                String.valueOf(customerOrSupplierId))) {
            double settle = Allocations.settleTotal(p.d("amountPkr"), p.d("discountPkr"));
            double alloc = Allocations.rowsTotal(db, kind, p.id);
            // Rounding before the compare stops float noise from leaving a settled payment with a
            // tiny remainder. Remainders of 0.009 or less, including zero and negatives, are left
            // out.
            double rem = r2(settle - alloc);
            if (rem <= 0.009) continue;
            Source s = new Source();
            s.kind = kind; s.paymentId = p.id; s.partyId = customerOrSupplierId;
            s.date = p.s("paymentDate"); s.settleTotal = settle; s.allocated = alloc; s.remainder = rem;
            out.add(s);
        }
        return out;
    }

    /**
     * Scans the bounce log for an entry with the same linked kind and payment id. This log is what
     * limits a payment to one bounce.
     */
    public static boolean bounceAlreadyDone(SkyDb db, String linkedKind, long paymentId) {
        for (Object o : jsonList(db, KEY_BOUNCED)) {
            Map<String, Object> m = asMap(o);
            if (linkedKind.equals(sOf(m.get("kind"))) && lOf(m.get("paymentId")) == paymentId) return true;
        }
        return false;
    }

    public static class BounceResult {
        public String error = null;          // null | already | nolink | locked | missing
        /**
         * Id of the negative payment row inserted as the reversal.
         */
        public long reversalId = 0;
        /**
         * Rupee total of the allocation rows that were deleted, read before the transaction
         * removes them.
         */
        public double freed = 0;
        /**
         * Id of the bank-charge expense, or 0 when charge was not positive.
         */
        public long chargeExpenseId = 0;
    }

    /** Reverse the linked payment's full amount and free its allocations in
     *  one transaction; optional separate bank-charge expense. At most one
     *  bounce per linked payment. */
    public static BounceResult chequeBounce(SkyDb db, SkyDb.Row cheque, double charge, String requestId) {
        // All validation runs before any write. The cheque needs a positive linkedId and a
        // linkedKind of "receipt" (customer payment) or "payment" (supplier payment), and it must
        // not already be in the bounce log. Today's period must be open, because the reversal is
        // dated today, and the payment row must exist.
        BounceResult r = new BounceResult();
        String linkedKind = cheque.s("linkedKind");
        long linkedId = cheque.l("linkedId");
        if (linkedId <= 0 || (!"receipt".equals(linkedKind) && !"payment".equals(linkedKind))) {
            r.error = "nolink"; return r;
        }
        if (bounceAlreadyDone(db, linkedKind, linkedId)) { r.error = "already"; return r; }
        if (PeriodLock.isLocked(db, today())) { r.error = "locked"; return r; }
        boolean fin = "receipt".equals(linkedKind);
        SkyDb.Row p = db.one(fin ? "SELECT * FROM payments WHERE id=?" : "SELECT * FROM supplierPayments WHERE id=?",
                String.valueOf(linkedId));
        if (p == null) { r.error = "missing"; return r; }
        // freed is read before the transaction deletes the allocation rows it totals.
        r.freed = Allocations.rowsTotal(db, fin ? "in" : "out", linkedId);
        // Removing the allocations, inserting the reversal, adding the optional charge expense and
        // changing the cheque status are grouped in one runInTxn call.
        db.runInTxn(() -> {
            Allocations.deleteForPayment(db, fin ? "in" : "out", linkedId);
            ContentValues v = new ContentValues();
            v.put(fin ? "customerId" : "supplierId", (fin ? p.l("customerId") : p.l("supplierId")));
            // The reversal repeats the party, the account and the full amount with the sign
            // flipped and no discount, so it offsets the original amount.
            v.put("amountPkr", -p.d("amountPkr"));
            v.put("discountPkr", 0.0);
            v.put("paymentDate", today());
            v.put("note", "\u0686\u06cc\u06a9 \u0628\u0627\u0624\u0646\u0633 \u0648\u0627\u067e\u0633\u06cc"
                    + (cheque.s("chequeNo").isEmpty() ? "" : " #" + cheque.s("chequeNo")));
            v.put("createdAt", SkyDb.nowIso());
            if (!p.isNull("accountId") && p.l("accountId") > 0) v.put("accountId", p.l("accountId"));
            // When the original carries a positive orderId (supplier side) or billId (customer
            // side), the reversal stores 0 in that column explicitly.
            if (!fin && !p.isNull("orderId") && p.l("orderId") > 0) v.put("orderId", 0L);
            if (fin && !p.isNull("billId") && p.l("billId") > 0) v.put("billId", 0L);
            r.reversalId = db.insert(fin ? "payments" : "supplierPayments", v);
            // A charge of 0 or less adds no expense. A positive charge is booked under "Bank
            // Charges", dated today, on the payment's account when it has one.
            if (charge > 0) {
                ContentValues ev = new ContentValues();
                ev.put("name", "\u0686\u06cc\u06a9 \u0628\u0627\u0624\u0646\u0633 \u0686\u0627\u0631\u062c\u0632");
                ev.put("category", "Bank Charges");
                ev.put("amountPkr", charge);
                ev.put("expenseDate", today());
                if (!p.isNull("accountId") && p.l("accountId") > 0) ev.put("accountId", p.l("accountId"));
                ev.put("note", "");
                ev.put("createdAt", SkyDb.nowIso());
                r.chargeExpenseId = db.insert("expenses", ev);
            }
            ContentValues cv = new ContentValues();
            cv.put("status", "bounced");
            db.update("cheques", cv, cheque.id);
        });
        // The bounce log entry, holding the reversal id, is appended after the transaction.
        // bounceAlreadyDone reads it to refuse a second bounce.
        List<Object> list = jsonList(db, KEY_BOUNCED);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", linkedKind); m.put("paymentId", linkedId);
        m.put("reversalId", r.reversalId); m.put("at", SkyDb.nowIso());
        list.add(m);
        saveJsonList(db, KEY_BOUNCED, list);
        SkyDb.audit(db.getWritableDatabase(), "\u0686\u06cc\u06a9", "cheque-bounced", cheque.id,
                cheque.s("chequeNo") + " \u2014 " + p.d("amountPkr"), requestId == null ? "" : requestId);
        return r;
    }

    // -- Period checklist (5 checks) -------------------------------
    public static class CheckRow { public String key; public boolean ok; public long count; public String detail; }

    /**
     * Returns five rows in a fixed order, keyed journal, bank, negstock, unallocated and
     * reversals; the detail strings are for display. Only the first three can fail: unallocated
     * and reversals always set ok to true and just report a count. The journal and bank checks use
     * the inclusive from–to range, while stock, unallocated payments and due reversals look at the
     * current state regardless of the range.
     */
    public static List<CheckRow> periodChecklist(SkyDb db, String from, String to) {
        List<CheckRow> out = new ArrayList<>();
        // 1. unbalanced journals in range
        {
            CheckRow c = new CheckRow(); c.key = "journal";
            long bad = 0;
            // Each entry costs two sum queries. An entry counts as unbalanced when its debits and
            // credits differ by more than half a paisa.
            for (SkyDb.Row e : db.query("SELECT id FROM journalEntries WHERE entryDate>=? AND entryDate<=?", from, to)) {
                double d = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines WHERE entryId=?", String.valueOf(e.l("id")));
                double cr = db.sum("SELECT COALESCE(SUM(creditPkr),0) FROM journalLines WHERE entryId=?", String.valueOf(e.l("id")));
                if (Math.abs(d - cr) > 0.005) bad++;
            }
            c.count = bad; c.ok = bad == 0;
            c.detail = c.ok
                    ? "\u062a\u0645\u0627\u0645 \u0627\u0646\u062f\u0631\u0627\u062c\u0627\u062a \u0645\u062a\u0648\u0627\u0632\u0646"
                    : bad + " \u0627\u0646\u062f\u0631\u0627\u062c\u0627\u062a \u063a\u06cc\u0631 \u0645\u062a\u0648\u0627\u0632\u0646";
            out.add(c);
        }
        // 2. unmatched, not-ignored bank lines in range
        {
            CheckRow c = new CheckRow(); c.key = "bank";
            long bad = 0;
            // Lines flagged ignored are excluded. Any status from BankRecon.lineStatus other than
            // "matched" counts against the check.
            for (SkyDb.Row bl : db.query("SELECT * FROM bankLines WHERE ignored=0 AND lineDate>=? AND lineDate<=?", from, to))
                if (!"matched".equals(BankRecon.lineStatus(db, bl))) bad++;
            c.count = bad; c.ok = bad == 0;
            c.detail = c.ok
                    ? "\u062a\u0645\u0627\u0645 \u0628\u06cc\u0646\u06a9 \u0644\u0627\u0626\u0646\u06cc\u06ba \u0645\u0644\u0627\u06ba \u0634\u062f\u06c1"
                    : bad + " \u0644\u0627\u0626\u0646\u06cc\u06ba \u0627\u0628\u06be\u06cc \u06a9\u06be\u0644\u06cc \u06c1\u06cc\u06ba";
            out.add(c);
        }
        // 3. negative stock on active products
        {
            CheckRow c = new CheckRow(); c.key = "negstock";
            long bad = 0;
            // A null isActive counts as active. Stock below -0.0001 counts as negative, so tiny
            // float residue does not.
            for (SkyDb.Row p : db.query("SELECT id FROM products WHERE COALESCE(isActive,1)=1"))
                if (db.productStock(p.id) < -0.0001) bad++;
            c.count = bad; c.ok = bad == 0;
            c.detail = c.ok
                    ? "\u06a9\u0648\u0626\u06cc \u0645\u0646\u0641\u06cc \u0627\u0633\u0679\u0627\u06a9 \u0646\u06c1\u06cc\u06ba"
                    : bad + " \u0622\u0626\u0679\u0645\u0632 \u0645\u0646\u0641\u06cc \u0627\u0633\u0679\u0627\u06a9 \u0645\u06cc\u06ba";
            out.add(c);
        }
        // 4. unallocated / partial payments
        {
            CheckRow c = new CheckRow(); c.key = "unallocated";
            long parts = 0; double sum = 0;
            // Walks every customer, then every supplier, through payReconSources. count is the
            // number of payments with money left over, and sum is their rupee remainders,
            // formatted by Ui.money.
            for (String kind : new String[]{"in", "out"}) {
                for (SkyDb.Row pty : db.query("in".equals(kind) ? "SELECT id FROM customers" : "SELECT id FROM suppliers"))
                    for (Source s : payReconSources(db, kind, pty.id)) {
                        parts++; sum += s.remainder;
                    }
            }
            c.count = parts; c.ok = true;
            c.detail = parts == 0
                    ? "\u062a\u0645\u0627\u0645 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc\u0627\u06ba \u0645\u062e\u062a\u0635 \u06c1\u06cc\u06ba"
                    : parts + " \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc\u0627\u06ba \u062c\u0632\u0648\u06cc/\u063a\u06cc\u0631 \u0645\u062e\u062a\u0635 \u2014 \u06a9\u0644 "
                    + Ui.money(sum);
            out.add(c);
        }
        // 5. due scheduled reversals
        {
            CheckRow c = new CheckRow(); c.key = "reversals";
            // Counts the reversals due as of today, not as of the checklist's range.
            c.count = dueReversals(db).size(); c.ok = true;
            c.detail = c.count == 0
                    ? "\u06a9\u0648\u0626\u06cc \u0627\u0644\u062a\u0648\u0627 \u0634\u062f\u06c1 \u0627\u0644\u0679\u0627\u0624 \u0646\u06c1\u06cc\u06ba"
                    : c.count + " \u0627\u0644\u0679\u0627\u0624 \u0648\u0627\u062c\u0628 \u06c1\u06cc\u06ba";
            out.add(c);
        }
        return out;
    }

    // -- Scheduled journal reversals ------------------------------
    public static void scheduleReversal(SkyDb db, long entryId, String date) {
        // Keeps only one pending reversal (one without a doneId) per entry. A second request while
        // one is pending is ignored, and the first date is kept. Once that reversal has been
        // posted, a new one can be scheduled.
        List<Object> list = jsonList(db, KEY_REVERSALS);
        for (Object o : list) {
            Map<String, Object> m = asMap(o);
            if (lOf(m.get("entryId")) == entryId && m.get("doneId") == null) return; // one pending per entry
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entryId", entryId); m.put("date", date);
        list.add(m);
        saveJsonList(db, KEY_REVERSALS, list);
    }
    public static List<Map<String, Object>> dueReversals(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Due means pending with a date of today or earlier, compared as ISO strings. An empty
        // date is never due.
        String today = today();
        for (Map<String, Object> m : reversalList(db)) {
            if (m.get("doneId") != null) continue;
            String d = sOf(m.get("date"));
            if (!d.isEmpty() && d.compareTo(today) <= 0) out.add(m);
        }
        return out;
    }
    /**
     * Fresh parse of the reversal schedule, including posted entries that carry a doneId.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> reversalList(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_REVERSALS)) out.add(asMap(o));
        return out;
    }
    /**
     * posted counts the reversals made in this call. skipped lists the scheduled date of each
     * entry that fell in a locked period.
     */
    public static class RevResult { public int posted = 0; public List<String> skipped = new ArrayList<>(); }
    /**
     * Posts each due, pending reversal dated its scheduled date rather than today, and records the
     * new entry id as doneId so it is never posted twice. Locked dates stay pending and are
     * retried on the next call. The schedule is written back once after the loop, even when
     * nothing changed.
     */
    public static RevResult postDueReversals(SkyDb db) {
        RevResult r = new RevResult();
        List<Object> list = jsonList(db, KEY_REVERSALS);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> m = asMap(list.get(i));
            if (m.get("doneId") != null) continue;
            String d = sOf(m.get("date"));
            if (d.isEmpty() || d.compareTo(today()) > 0) continue;
            if (PeriodLock.isLocked(db, d)) { r.skipped.add(d); continue; }
            long newId = Journal.reverse(db, lOf(m.get("entryId")), d, "\u062f\u0633\u062a\u06cc");
            m.put("doneId", newId);
            list.set(i, m);
            r.posted++;
        }
        saveJsonList(db, KEY_REVERSALS, list);
        return r;
    }

    // -- Budgets ---------------------------------------------------
    public static List<Map<String, Object>> budgets(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_BUDGETS)) out.add(asMap(o));
        return out;
    }
    /**
     * Upserts by account id and YYYY-MM month. An existing pair has its amount replaced; otherwise
     * a new entry is appended.
     */
    public static void budgetSet(SkyDb db, long accountId, String ym, double amount) {
        List<Object> list = jsonList(db, KEY_BUDGETS);
        boolean done = false;
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> m = asMap(list.get(i));
            if (lOf(m.get("accountId")) == accountId && ym.equals(sOf(m.get("month")))) {
                m.put("amount", amount); list.set(i, m); done = true; break;
            }
        }
        if (!done) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("accountId", accountId); m.put("month", ym); m.put("amount", amount);
            list.add(m);
        }
        saveJsonList(db, KEY_BUDGETS, list);
    }
    /**
     * Returns the first matching entry's amount, or 0 when none exists, so an unset budget and a
     * zero budget read the same.
     */
    public static double budgetFor(SkyDb db, long accountId, String ym) {
        for (Map<String, Object> m : budgets(db))
            if (lOf(m.get("accountId")) == accountId && ym.equals(sOf(m.get("month")))) return dOf(m.get("amount"));
        return 0;
    }
    /** Actual per account+month in paisa: credit−debit for liability, equity
     *  and income accounts, debit−credit for all others. */
    public static long budgetActualP(SkyDb db, long accountId, String ym) {
        // A missing account gives an empty type and is treated as debit-normal.
        SkyDb.Row acct = db.one("SELECT type FROM accounts WHERE id=?", String.valueOf(accountId));
        String type = acct == null ? "" : acct.s("type");
        // LIKE with ym followed by % selects entries whose date starts with that month, which is
        // every day of it.
        double d = db.sum("SELECT COALESCE(SUM(l.debitPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate LIKE ?", String.valueOf(accountId), ym + "%");
        double cr = db.sum("SELECT COALESCE(SUM(l.creditPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate LIKE ?", String.valueOf(accountId), ym + "%");
        boolean creditNormal = "liability".equals(type) || "equity".equals(type) || "income".equals(type);
        // Worked case: an expense account with 5000 of debits and 200 of credits in the month
        // gives 4800, returned as 480000 paisa. An income account with 9000 of credits and 100 of
        // debits gives 8900, returned as 890000.
        return p2(creditNormal ? cr - d : d - cr);
    }

    // -- Prepaid / deferred-income / interest-income accounts -----
    public static void ensurePhase8Accounts(SkyDb db) {
        // Each call checks each account by systemKey and inserts only the missing ones. The
        // deferral and interest methods call this before they post.
        ensureAccount(db, "prepaid", "1300", "Prepaid Expenses", "asset");
        ensureAccount(db, "deferred_income", "2200", "Deferred Income", "liability");
        ensureAccount(db, "interest_income", "4003", "Interest Income", "income");
    }
    /**
     * Existence is decided by systemKey alone; code, name and type apply only when inserting.
     * Journal's account cache is invalidated after an insert so that Journal.accountId sees the
     * new row.
     */
    static void ensureAccount(SkyDb db, String systemKey, String code, String name, String type) {
        if (db.one("SELECT id FROM accounts WHERE systemKey=?", systemKey) != null) return;
        ContentValues v = new ContentValues();
        v.put("code", code); v.put("name", name); v.put("type", type);
        v.put("systemKey", systemKey); v.put("isActive", 1);
        v.put("createdAt", SkyDb.nowIso());
        db.insert("accounts", v);
        Journal.invalidateAcctCache();
    }

    // -- Deferrals -------------------------------------------------
    public static List<Map<String, Object>> deferrals(SkyDb db) {
        // Stored fields are id, kind, label, totalP in paisa, startMonth, months, moneyAccountId,
        // targetKey and posted, the count of monthly slices already released.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_DEFERRALS)) out.add(asMap(o));
        return out;
    }
    /**
     * error is "locked" or "missing", and id names the deferral. postedMonths and skipped are
     * filled only by deferralPostDue.
     */
    public static class DeferResult { public String error = null; public String id = null; public int postedMonths = 0; public List<String> skipped = new ArrayList<>(); }

    /** Create: posts the money↔prepaid/deferred-income leg dated {startMonth}-01.
     *  kind=prepaid → DR prepaid / CR money account; otherwise → DR money
     *  account / CR deferred income. */
    public static DeferResult deferralCreate(SkyDb db, String kind, double totalAmount, String startMonth,
                                             int months, long moneyAccountId, String targetKey, String label) {
        // The accounts are ensured before the lock check, so they may be created even when the
        // call then returns "locked".
        DeferResult r = new DeferResult();
        ensurePhase8Accounts(db);
        // The initial leg is dated the first day of startMonth, and that date's period must be
        // open.
        String firstDay = startMonth + "-01";
        if (PeriodLock.isLocked(db, firstDay)) { r.error = "locked"; return r; }
        List<Journal.JL> lines = new ArrayList<>();
        if ("prepaid".equals(kind)) {
            lines.add(new Journal.JL(Journal.accountId(db, "prepaid"), totalAmount, 0.0));
            lines.add(new Journal.JL(moneyAccountId, 0.0, totalAmount));
        } else {
            lines.add(new Journal.JL(moneyAccountId, totalAmount, 0.0));
            lines.add(new Journal.JL(Journal.accountId(db, "deferred_income"), 0.0, totalAmount));
        }
        // The journal entry is posted before the deferral record is saved. Its two lines move the
        // full amount between the money account and either the prepaid or the deferred-income
        // system account.
        Journal.post(db, firstDay, "manual", 0L,
                "\u0627\u0644\u062a\u0648\u0627 \u0634\u06cc\u0688\u0648\u0644 \u2014 " + (label == null ? "" : label),
                "\u062f\u0633\u062a\u06cc", "", lines);
        List<Object> list = jsonList(db, KEY_DEFERRALS);
        Map<String, Object> m = new LinkedHashMap<>();
        String id = "d" + System.currentTimeMillis();
        m.put("id", id); m.put("kind", kind); m.put("label", label == null ? "" : label);
        // The total is stored in paisa so the slices divide exactly. months is stored as given,
        // and a value of 0 or less makes deferralAmountsP return no slices.
        m.put("totalP", p2(totalAmount)); m.put("startMonth", startMonth);
        m.put("months", months); m.put("moneyAccountId", moneyAccountId);
        m.put("targetKey", targetKey == null ? "" : targetKey);
        m.put("posted", 0);
        list.add(m);
        saveJsonList(db, KEY_DEFERRALS, list);
        r.id = id;
        return r;
    }
    /**
     * Splits totalP into months slices of floorDiv(total, months), and the last slice takes what
     * is left, so the slices always add up to the total: 100000 paisa over 3 months gives 33333,
     * 33333 and 33334. floorDiv rounds toward negative infinity, so -100 over 3 gives -34, -34 and
     * -32.
     */
    public static List<Long> deferralAmountsP(Map<String, Object> d) {
        List<Long> out = new ArrayList<>();
        long total = lOf(d.get("totalP"));
        int months = (int) lOf(d.get("months"));
        if (months <= 0) return out;
        long each = Math.floorDiv(total, months);
        for (int i = 0; i < months; i++) out.add(i == months - 1 ? total - each * (months - 1) : each);
        return out;
    }
    /** Post every due monthly slice sequentially, dated the month END; stops at
     *  a locked month and records it in the skipped list. */
    public static DeferResult deferralPostDue(SkyDb db, String deferralId) {
        // Finds the deferral by id and releases slices from index posted onward, one month per
        // slice, counting from startMonth.
        DeferResult r = new DeferResult(); r.id = deferralId;
        ensurePhase8Accounts(db);
        List<Object> list = jsonList(db, KEY_DEFERRALS);
        // Months are compared as YYYY-MM text against the current month, so the current month's
        // slice is included even though it is dated that month's last day.
        String cur = today().substring(0, 7);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> d = asMap(list.get(i));
            if (!deferralId.equals(sOf(d.get("id")))) continue;
            List<Long> amounts = deferralAmountsP(d);
            int posted = (int) lOf(d.get("posted"));
            String startMonth = sOf(d.get("startMonth"));
            for (int k = posted; k < amounts.size(); k++) {
                String ym = monthAdd(startMonth, k);
                // Stops at the first month after the current one; later slices wait for future
                // calls.
                if (ym.compareTo(cur) > 0) break;
                String day = monthLastDay(ym);
                // A locked month-end stops the run. Later months are not attempted in this call
                // even if their periods are open, which keeps the slices in order.
                if (PeriodLock.isLocked(db, day)) { r.skipped.add(ym); break; }
                long amtP = amounts.get(k);
                List<Journal.JL> lines = new ArrayList<>();
                // Prepaid releases debit the target and credit prepaid; deferred-income releases
                // debit deferred income and credit the target. targetKey is passed to
                // Journal.accountId as a system key.
                if ("prepaid".equals(sOf(d.get("kind")))) {
                    lines.add(new Journal.JL(Journal.accountId(db, sOf(d.get("targetKey"))), rs(amtP), 0.0));
                    lines.add(new Journal.JL(Journal.accountId(db, "prepaid"), 0.0, rs(amtP)));
                } else {
                    lines.add(new Journal.JL(Journal.accountId(db, "deferred_income"), rs(amtP), 0.0));
                    lines.add(new Journal.JL(Journal.accountId(db, sOf(d.get("targetKey"))), 0.0, rs(amtP)));
                }
                Journal.post(db, day, "manual", 0L,
                        "\u0627\u0644\u062a\u0648\u0627 \u062a\u0633\u0644\u06cc\u0645 \u2014 " + sOf(d.get("label")),
                        "\u062f\u0633\u062a\u06cc", "", lines);
                // posted moves forward only after each successful post, so a stopped run resumes
                // at the first unposted slice.
                r.postedMonths++; posted = k + 1;
            }
            // posted is saved even when nothing was released; an unknown id falls through to
            // "missing".
            d.put("posted", posted);
            list.set(i, d);
            saveJsonList(db, KEY_DEFERRALS, list);
            return r;
        }
        r.error = "missing";
        return r;
    }
    /**
     * Returns the unreleased paisa: the total minus the slices already posted, with posted capped
     * at the slice count. For 100000 over 3 with posted at 2, 100000 - 66666 = 33334 remains.
     */
    public static long deferralBalanceP(Map<String, Object> d) {
        List<Long> amounts = deferralAmountsP(d);
        int posted = (int) lOf(d.get("posted"));
        long posted_sum = 0;
        for (int i = 0; i < posted && i < amounts.size(); i++) posted_sum += amounts.get(i);
        return lOf(d.get("totalP")) - posted_sum;
    }

    // -- Cost-centre CRUD + assignment + P&L -----------------------
    public static List<Map<String, Object>> centres(SkyDb db) {
        // Centres are id and name pairs. Their assignments to expenses and to journal entries live
        // in two separate id-to-centre objects.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_CENTRES)) out.add(asMap(o));
        return out;
    }
    /**
     * The id is "c" plus the current millisecond time; names are not checked for duplicates.
     */
    public static String centreAdd(SkyDb db, String name) {
        List<Object> list = jsonList(db, KEY_CENTRES);
        String id = "c" + System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id); m.put("name", name);
        list.add(m);
        saveJsonList(db, KEY_CENTRES, list);
        return id;
    }
    /**
     * Deleting a centre leaves expense and journal assignments pointing at its id. centrePl then
     * moves such expenses to the unassigned row and drops such journal entries.
     */
    public static void centreDelete(SkyDb db, String id) {
        List<Object> list = jsonList(db, KEY_CENTRES);
        List<Object> kept = new ArrayList<>();
        for (Object o : list) if (!id.equals(sOf(asMap(o).get("id")))) kept.add(o);
        saveJsonList(db, KEY_CENTRES, kept);
    }
    /**
     * A null or empty centreId removes the expense's assignment instead of storing an empty value.
     */
    public static void expenseCentreSet(SkyDb db, long expenseId, String centreId) {
        Map<String, Object> m = jsonObj(db, KEY_EXPENSE_CENTRES);
        if (centreId == null || centreId.isEmpty()) m.remove(String.valueOf(expenseId));
        else m.put(String.valueOf(expenseId), centreId);
        saveJsonObj(db, KEY_EXPENSE_CENTRES, m);
    }
    /**
     * Empty text means the expense has no centre.
     */
    public static String expenseCentreOf(SkyDb db, long expenseId) {
        return sOf(jsonObj(db, KEY_EXPENSE_CENTRES).get(String.valueOf(expenseId)));
    }
    /**
     * Same rules as expenseCentreSet, keyed by journal entry id.
     */
    public static void journalCentreSet(SkyDb db, long entryId, String centreId) {
        Map<String, Object> m = jsonObj(db, KEY_JOURNAL_CENTRES);
        if (centreId == null || centreId.isEmpty()) m.remove(String.valueOf(entryId));
        else m.put(String.valueOf(entryId), centreId);
        saveJsonObj(db, KEY_JOURNAL_CENTRES, m);
    }
    public static String journalCentreOf(SkyDb db, long entryId) {
        return sOf(jsonObj(db, KEY_JOURNAL_CENTRES).get(String.valueOf(entryId)));
    }
    /**
     * Amounts are in paisa; netP is income minus expense and is negative for a loss.
     */
    public static class CentreRow { public String centreId; public String name; public long incomeP; public long expenseP;
        public long netP() { return incomeP - expenseP; } }
    /** Per-centre P&L in range: expenses by their assigned centre; journal
     *  entries carry one centre for ALL their lines (income − expense by
     *  account type). Unassigned bucket last ("" id). */
    public static List<CentreRow> centrePl(SkyDb db, String from, String to) {
        // Rows are built first from the centre list in stored order, then the unassigned row, so
        // every centre appears even with no activity.
        Map<String, CentreRow> by = new LinkedHashMap<>();
        for (Map<String, Object> c : centres(db)) {
            CentreRow r = new CentreRow(); r.centreId = sOf(c.get("id")); r.name = sOf(c.get("name"));
            by.put(r.centreId, r);
        }
        CentreRow un = new CentreRow(); un.centreId = ""; un.name = "Unassigned / \u063a\u06cc\u0631 \u0645\u062e\u062a\u0635";
        by.put("", un);
        Map<String, Object> ec = jsonObj(db, KEY_EXPENSE_CENTRES);
        // Each expense dated in range adds its amount to the assigned centre. No assignment, or a
        // centre that no longer exists, puts it in the unassigned row.
        for (SkyDb.Row x : db.query("SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to)) {
            CentreRow r = by.get(sOf(ec.get(String.valueOf(x.id))));
            if (r == null) r = un;
            r.expenseP += p2(x.d("amountPkr"));
        }
        Map<String, Object> jc = jsonObj(db, KEY_JOURNAL_CENTRES);
        Map<Long, String> acctType = new LinkedHashMap<>();
        // Account types are loaded once into a map rather than queried for each journal line.
        for (SkyDb.Row a : db.query("SELECT id, type FROM accounts")) acctType.put(a.id, a.s("type"));
        for (SkyDb.Row e : db.query("SELECT * FROM journalEntries WHERE entryDate>=? AND entryDate<=?", from, to)) {
            String cid = sOf(jc.get(String.valueOf(e.id)));
            // Journal entries without a centre mapping are skipped rather than put in the
            // unassigned row. An entry mapped to a centre that no longer exists is also skipped,
            // on the next line.
            if (cid.isEmpty() && jc.get(String.valueOf(e.id)) == null) continue;
            CentreRow r = by.get(cid); if (r == null) continue;
            for (SkyDb.Row l : db.query("SELECT * FROM journalLines WHERE entryId=?", String.valueOf(e.id))) {
                // Each line's net is debit minus credit in paisa. Income lines add the negated
                // net, so credits raise income; expense lines add the net; lines on other account
                // types are ignored.
                long net = p2(l.d("debitPkr")) - p2(l.d("creditPkr"));
                String t = acctType.get(l.l("accountId"));
                if ("income".equals(t)) r.incomeP += -net;
                else if ("expense".equals(t)) r.expenseP += net;
            }
        }
        return new ArrayList<>(by.values());
    }

    // -- Interest accrual ------------------------------------------
    public static void partyInterestSet(SkyDb db, long customerId, double annualPct) {
        // Rates are stored as annual percentages under "customer:" plus the id. The same object
        // holds the "posted:" dates that interestPost writes.
        Map<String, Object> m = jsonObj(db, KEY_PARTY_INTEREST);
        m.put("customer:" + customerId, annualPct);
        saveJsonObj(db, KEY_PARTY_INTEREST, m);
    }
    public static double partyInterestPct(SkyDb db, long customerId) {
        Object s = jsonObj(db, KEY_PARTY_INTEREST).get("customer:" + customerId);
        // An unset rate reads as 0, which interestRows treats as no interest.
        return s == null ? 0.0 : dOf(s);
    }
    /**
     * Describes one overdue bill: dueP is its open amount in paisa, days the overdue span counted,
     * and interestP the interest for that span.
     */
    public static class InterestRow { public long docId; public String date; public String dueDate; public long dueP; public long days; public long interestP; }
    public static List<InterestRow> interestRows(SkyDb db, long customerId, String asOf) {
        List<InterestRow> out = new ArrayList<>();
        double pct = partyInterestPct(db, customerId);
        if (pct <= 0) return out;
        // last is the customer's last posting date, or empty. An empty string sorts before any
        // date, so then the bill's own date is used.
        String last = sOf(jsonObj(db, KEY_PARTY_INTEREST).get("posted:" + customerId));
        for (SkyDb.Row b : db.query("SELECT * FROM bills WHERE customerId=? ORDER BY billDate, id", String.valueOf(customerId))) {
            double due = Allocations.dueOf(db, "bills", b, "in", 0L);
            if (due <= 0.009) continue;
            // Overdue days count from the due date, or from the bill date when there is no due
            // date, or from the last interest posting when later. Bills within one paisa of
            // settled, and bills not yet overdue, are skipped.
            String dd = (b.isNull("dueDate") || b.s("dueDate").isEmpty()) ? b.s("billDate") : b.s("dueDate");
            // Dates compare as ISO text, and a null asOf means today.
            long days = daysBetween(last.compareTo(dd) > 0 ? last : dd, asOf == null ? today() : asOf);
            if (days <= 0) continue;
            InterestRow ir = new InterestRow();
            ir.docId = b.id; ir.date = b.s("billDate"); ir.dueDate = dd;
            ir.dueP = p2(due); ir.days = days;
            // pct is an annual percentage, so dividing by 100 and by 365 days gives 36500: 1000000
            // paisa at 12% for 30 days is 360000000 / 36500 = 9863.01, rounded to 9863 paisa. The
            // product is computed in double because pct is a double.
            ir.interestP = Math.round(ir.dueP * pct * days / 36500.0);
            out.add(ir);
        }
        return out;
    }
    /**
     * error is "locked" or "none". totalP is the interest posted, in paisa, and entryId is the
     * journal entry.
     */
    public static class IntResult { public String error = null; public long totalP = 0; public long entryId = 0; }
    /**
     * Ensures the interest-income account and refuses when today is locked. It then sums every row
     * as of today and posts nothing when the total is not positive.
     */
    public static IntResult interestPost(SkyDb db, long customerId) {
        IntResult r = new IntResult();
        ensurePhase8Accounts(db);
        if (PeriodLock.isLocked(db, today())) { r.error = "locked"; return r; }
        long total = 0;
        // Each call computes from every bill's due date, or from this customer's last posting
        // date when later, to today.
        for (InterestRow ir : interestRows(db, customerId, today())) total += ir.interestP;
        if (total <= 0) { r.error = "none"; return r; }
        List<Journal.JL> lines = new ArrayList<>();
        // Receivable is debited, with the customer tagged as the party, and interest income is
        // credited for the same rupee amount.
        lines.add(new Journal.JL(Journal.accountId(db, "receivable"), rs(total), 0.0).pty("customer", customerId));
        lines.add(new Journal.JL(Journal.accountId(db, "interest_income"), 0.0, rs(total)));
        r.entryId = Journal.post(db, today(), "manual", 0L,
                "\u062a\u0627\u062e\u06cc\u0631\u06cc \u0633\u0648\u062f \u2014 \u06a9\u0633\u0679\u0645\u0631 " + customerId,
                "\u062f\u0633\u062a\u06cc", "", lines);
        Map<String, Object> pi = jsonObj(db, KEY_PARTY_INTEREST);
        // The posting date is saved only after Journal.post returns, so a refused or empty call
        // leaves the previous start point in place.
        pi.put("posted:" + customerId, today());
        saveJsonObj(db, KEY_PARTY_INTEREST, pi);
        r.totalP = total;
        return r;
    }

    // -- Funds flow -------------------------------------------------
    static long accountMoveP(SkyDb db, long acctId, String from, String to) {
        // Returns net debit movement in paisa over an inclusive date range, so accounts with more
        // credits come out negative. Each side is rounded to paisa separately before subtracting.
        double d = db.sum("SELECT COALESCE(SUM(l.debitPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?", String.valueOf(acctId), from, to);
        double cr = db.sum("SELECT COALESCE(SUM(l.creditPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate>=? AND e.entryDate<=?", String.valueOf(acctId), from, to);
        return p2(d) - p2(cr);
    }
    static long accountBalanceP(SkyDb db, long acctId, String asOf) {
        // Returns the cumulative balance up to and including asOf, debit positive; liabilities,
        // equity and income therefore come out negative.
        double d = db.sum("SELECT COALESCE(SUM(l.debitPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate<=?", String.valueOf(acctId), asOf);
        double cr = db.sum("SELECT COALESCE(SUM(l.creditPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate<=?", String.valueOf(acctId), asOf);
        return p2(d) - p2(cr);
    }
    static long balKeyP(SkyDb db, String key, String asOf) {
        // An absent system account yields 0 rather than an error.
        SkyDb.Row a = db.one("SELECT id FROM accounts WHERE systemKey=?", key);
        return a == null ? 0 : accountBalanceP(db, a.id, asOf);
    }
    static long moveKeyP(SkyDb db, String key, String from, String to) {
        SkyDb.Row a = db.one("SELECT id FROM accounts WHERE systemKey=?", key);
        return a == null ? 0 : accountMoveP(db, a.id, from, to);
    }
    public static class FundsFlow {
        // sources
        public long srcSalesP, srcOpsIn, srcLoans, srcCapital;
        // uses / movements
        public long useOpsOut, useAssets, useDrawings;
        /**
         * Net debit movement of the cash and bank accounts, in paisa.
         */
        public long cashChange;
        /**
         * Result of comparing sources minus uses with cashChange.
         */
        public boolean identityOk;
    }
    /** Cash change over the cash and bank accounts; loans, capital, drawings
     *  and inventory movement are categorised from journal movement, and the
     *  operating flow is the residual. identityOk checks
     *  Σsources − Σuses == cash change. */
    public static FundsFlow fundsFlow(SkyDb db, String from, String to) {
        // All figures are paisa movements over the inclusive range. Each category is floored at
        // zero, so its sign carries no meaning.
        FundsFlow f = new FundsFlow();
        long cash = Journal.accountId(db, "cash"), bank = Journal.accountId(db, "bank");
        long loan = Journal.accountId(db, "loan"), capital = Journal.accountId(db, "capital");
        long drawings = Journal.accountId(db, "drawings");
        // The inventory accounts are looked up directly, and an absent one contributes nothing.
        SkyDb.Row inv = db.one("SELECT id FROM accounts WHERE systemKey='inventory_finished'");
        long invF = inv != null ? inv.id : 0;
        SkyDb.Row invRaw = db.one("SELECT id FROM accounts WHERE systemKey='inventory_raw'");
        long invR = invRaw != null ? invRaw.id : 0;

        f.cashChange = accountMoveP(db, cash, from, to) + accountMoveP(db, bank, from, to);

        // Net credit movement on the loan account (money borrowed) is a source; net debit movement
        // (repayment) is added to operating outflow.
        long loanM = accountMoveP(db, loan, from, to);
        f.srcLoans = Math.max(0, -loanM);
        f.useOpsOut += Math.max(0, loanM);          // loan repayment
        // Only net credit movement on capital counts as a source; a net debit is ignored. Drawings
        // count only their net debit.
        long capM = accountMoveP(db, capital, from, to);
        f.srcCapital = Math.max(0, -capM);
        f.useDrawings = Math.max(0, accountMoveP(db, drawings, from, to));
        // The two inventory movements are added before flooring at 0, so a fall in one offsets a
        // rise in the other.
        f.useAssets = Math.max(0, (invF > 0 ? accountMoveP(db, invF, from, to) : 0)
                                 + (invR > 0 ? accountMoveP(db, invR, from, to) : 0));

        // Operating residual: everything else that touched cash.
        long residual = f.cashChange - f.srcLoans - f.srcCapital + f.useOpsOut
                + f.useDrawings + f.useAssets;
        // The residual adds back every categorised item, so what remains is the operating flow. A
        // cash change of 500 with loans of 200, drawings of 100, assets of 300 and no repayments
        // gives 500 - 200 + 100 + 300 = 700 of operating inflow. A negative residual becomes extra
        // operating outflow.
        if (residual >= 0) f.srcOpsIn = residual; else f.useOpsOut += -residual;

        long sources = f.srcLoans + f.srcCapital + f.srcOpsIn;
        long uses = f.useOpsOut + f.useAssets + f.useDrawings;
        // Because the residual is derived from the same terms, sources minus uses equals
        // cashChange in both branches; in the case above, 900 - 400 = 500.
        f.identityOk = (sources - uses) == f.cashChange;
        return f;
    }

    // -- Ratios -----------------------------------------------------
    public static class Ratios {
        /**
         * A ratio stays null when its denominator is not positive, so callers can show it as not
         * available.
         */
        public Double currentRatio, quickRatio, debtEquity;
        public Double gpMargin, npMargin;
        public Double recvDays, stockDays;
        /**
         * Sales and cost-of-sales movements and net profit over the range, in paisa.
         */
        public long salesP, cogsP, netProfitP;
    }
    public static Ratios ratios(SkyDb db, String from, String to) {
        Ratios r = new Ratios();
        // Balance-sheet figures are balances at the to date. Liability balances are negated so
        // they read as positive amounts.
        long recv = balKeyP(db, "receivable", to);
        long stock = balKeyP(db, "inventory_finished", to) + balKeyP(db, "inventory_raw", to);
        long prepaid = balKeyP(db, "prepaid", to);
        long cash = balKeyP(db, "cash", to), bank = balKeyP(db, "bank", to);
        long payable = -balKeyP(db, "payable", to);
        long deferred = -balKeyP(db, "deferred_income", to);
        long wages = -balKeyP(db, "wages_payable", to);
        // Quick assets are cash, bank and receivables; current assets add stock and prepaid.
        long quick = cash + bank + recv, currentAssets = quick + stock + prepaid;
        long currentLiab = payable + deferred + wages;
        if (currentLiab > 0) {
            r.currentRatio = (double) currentAssets / currentLiab;
            r.quickRatio = (double) quick / currentLiab;
        }
        long loans = -balKeyP(db, "loan", to);
        // Equity is capital and retained earnings as credits, less drawings, which sit as a debit
        // balance.
        long equity = -balKeyP(db, "capital", to) - balKeyP(db, "retained_earnings", to) - balKeyP(db, "drawings", to);
        if (equity > 0) r.debtEquity = (double) (currentLiab + loans) / equity;

        // Income-side movements are negated so that sales and other income read positive.
        r.salesP = -moveKeyP(db, "sales", from, to);
        r.cogsP = moveKeyP(db, "cogs", from, to);
        long income = -moveKeyP(db, "other_income", from, to)
                - moveKeyP(db, "interest_income", from, to);
        long expense = 0;
        // COALESCE keeps accounts with a null systemKey, which NOT IN would otherwise drop,
        // because any comparison with NULL is never true.
        for (SkyDb.Row a : db.query("SELECT id FROM accounts WHERE type='expense' AND COALESCE(systemKey,'') NOT IN ('cogs')"))
            expense += accountMoveP(db, a.id, from, to);
        r.netProfitP = r.salesP + income - r.cogsP - expense;
        if (r.salesP > 0) {
            r.gpMargin = 100.0 * (r.salesP - r.cogsP) / r.salesP;
            r.npMargin = 100.0 * r.netProfitP / r.salesP;
            // Days span the inclusive range, with a minimum of 1. Receivable days are recv × days
            // / sales, so 300000 of receivables against 900000 of sales over 30 days gives 10
            // days. Stock days use cost of sales instead and need it to be positive.
            double days = Math.max(1, daysBetween(from, to) + 1);
            r.recvDays = recv * days / r.salesP;
            if (r.cogsP > 0) r.stockDays = stock * days / r.cogsP;
        }
        return r;
    }

    // -- Comparative trial balance ---------------------------------
    public static class TbRow { public long accountId; public String name; public long curP; public long prevP; }
    /** Same-length previous period ending the day before {@code from}. */
    public static List<TbRow> tbCompare(SkyDb db, String from, String to) {
        // The earlier period has the same number of days and ends the day before from. For a
        // 30-day range, prevTo is one day before from and prevFrom is 29 days before prevTo.
        long days = daysBetween(from, to) + 1;
        String prevTo = SkyDb.addDays(from, -1);
        String prevFrom = SkyDb.addDays(prevTo, (int) -(days - 1));
        List<TbRow> out = new ArrayList<>();
        // Takes active accounts in code order. Movements are debit minus credit, and accounts with
        // no movement in either period are omitted.
        for (SkyDb.Row a : db.query("SELECT * FROM accounts WHERE isActive=1 ORDER BY code")) {
            TbRow r = new TbRow();
            r.accountId = a.id; r.name = a.s("name");
            r.curP = accountMoveP(db, a.id, from, to);
            r.prevP = accountMoveP(db, a.id, prevFrom, prevTo);
            if (r.curP != 0 || r.prevP != 0) out.add(r);
        }
        return out;
    }

    // -- Monthly income/expense trend ------------------------------
    public static class MonthGroup { public String ym; public long incomeP; public long expenseP; }
    /**
     * Builds one entry per month, oldest first, ending with the current month; months of 0 or less
     * gives an empty list. Each month runs two sum queries per account.
     */
    public static List<MonthGroup> monthlyGroups(SkyDb db, int months) {
        List<MonthGroup> out = new ArrayList<>();
        String cur = today().substring(0, 7);
        for (int i = months - 1; i >= 0; i--) {
            String ym = monthAdd(cur, -i);
            MonthGroup g = new MonthGroup(); g.ym = ym;
            for (SkyDb.Row a : db.query("SELECT id, type FROM accounts")) {
                long moved = accountMoveP(db, a.id, ym + "-01", monthLastDay(ym));
                // Income accounts add their negated movement, so credits count as positive, and
                // expense accounts add their debit movement; other types are ignored.
                if ("income".equals(a.s("type"))) g.incomeP += -moved;
                else if ("expense".equals(a.s("type"))) g.expenseP += moved;
            }
            out.add(g);
        }
        return out;
    }

    // -- Report views (named filter presets) -----------------------
    public static List<Map<String, Object>> reportViews(SkyDb db) {
        // Each view holds a name, a reportId and a from/to range.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : jsonList(db, KEY_REPORT_VIEWS)) out.add(asMap(o));
        return out;
    }
    /**
     * Saving under an existing name replaces that view and moves it to the end of the list; names
     * are compared exactly.
     */
    public static void reportViewSave(SkyDb db, String name, String report, String from, String to) {
        List<Object> list = jsonList(db, KEY_REPORT_VIEWS);
        List<Object> kept = new ArrayList<>();
        for (Object o : list) if (!name.equals(sOf(asMap(o).get("name")))) kept.add(o);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name); m.put("reportId", report); m.put("from", from); m.put("to", to);
        kept.add(m);
        saveJsonList(db, KEY_REPORT_VIEWS, kept);
    }
    /**
     * Removes every view with that name; an unknown name rewrites the list unchanged.
     */
    public static void reportViewDelete(SkyDb db, String name) {
        List<Object> list = jsonList(db, KEY_REPORT_VIEWS);
        List<Object> kept = new ArrayList<>();
        for (Object o : list) if (!name.equals(sOf(asMap(o).get("name")))) kept.add(o);
        saveJsonList(db, KEY_REPORT_VIEWS, kept);
    }
}
