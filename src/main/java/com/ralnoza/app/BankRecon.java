package com.ralnoza.app;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bank reconciliation (بینک مفاہمت): imports a bank statement and matches its lines
 * against the book transactions of the account.
 */
public class BankRecon {

    /** Tolerance when auto-suggesting candidates: ±3 days. */
    public static final int DATE_TOLERANCE_DAYS = 3;

    // ---- statement mapping -------------------------------------------------------

    /** Column indexes (-1 = absent). `amount` signed, or debit/credit pair. */
    public static class Mapping {
        public int date = -1, desc = -1, ref = -1, amount = -1, debit = -1, credit = -1,
                balance = -1;
    }

    /** One mapped statement line; `error` is a user-facing reason when unimportable. */
    public static class StmtRow {
        public String dateIso = "", desc = "", ref = "";
        public long amountPaisa = 0;   // signed: positive = inflow into the account
        public boolean hasBalance = false;
        public long balancePaisa = 0;
        public String error = null;    // "date" | "amount" | "zero" | null
        public String fingerprint = "";
        public boolean duplicate = false; // already imported / duplicate inside the batch
    }

    /** Accepted statement date formats, tried in order. */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd", "dd/MM/yyyy", "d/M/yyyy", "dd-MM-yyyy", "d-M-yyyy",
            "yyyy/MM/dd", "dd MMM yyyy", "dd-MMM-yyyy", "d MMM yyyy"
    };

    /** Parse a statement money cell into paisa; throws NumberFormatException on garbage.
     * Handles Rs/PKR/commas/(123.45) and trailing-minus negatives. */
    public static long parseMoneyPaisa(String raw) {
        if (raw == null) throw new NumberFormatException("empty");
        String s = raw.trim();
        if (s.isEmpty()) throw new NumberFormatException("empty");
        boolean neg = false;
        // Accounting-style brackets mark a negative: "(1,234.50)" gives -123450.
        if (s.startsWith("(") && s.endsWith(")")) {
            neg = true;
            s = s.substring(1, s.length() - 1).trim();
        }
        // "Rs." has to be removed before "Rs". Otherwise "Rs.500" would leave ".500", which parses
        // as half a rupee.
        s = s.replace("Rs.", " ").replace("Rs", " ").replace("PKR", " ")
                .replace("روپے", " ").replace(",", "").replace(" ", "").replace("\u00A0", "");
        // A trailing minus also marks a negative: "500-" gives -50000. Bracket and trailing-minus
        // signs do not cancel each other; the result stays negative.
        if (s.endsWith("-")) { neg = true; s = s.substring(0, s.length() - 1); }
        if (s.startsWith("+")) s = s.substring(1);
        // Leftovers with no digits are rejected here, so the message carries the raw cell.
        if (s.isEmpty() || s.equals("-") || s.equals(".")) throw new NumberFormatException("bad money: " + raw);
        BigDecimal bd = new BigDecimal(s);
        // Scale to paisa first, then round half-up: "12.345" becomes 1234.5 and then 1235 paisa. A
        // result that does not fit a long throws rather than wrapping.
        long paisa;
        try {
            paisa = bd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            throw new NumberFormatException("bad money: " + raw);
        }
        return neg ? -paisa : paisa;
    }

    /** Parse a statement date cell into yyyy-MM-dd; null when unparseable (→ error row). */
    public static String parseDateIso(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        for (String pat : DATE_PATTERNS) {
            try {
                // ENGLISH is needed for the MMM month names ("Jan"). A fresh formatter is made per
                // attempt because SimpleDateFormat keeps state.
                SimpleDateFormat f = new SimpleDateFormat(pat, Locale.ENGLISH);
                // Strict parsing rejects impossible dates such as 31/02 instead of rolling them
                // into the next month. The first pattern that parses wins, so "03/04/2024" is read
                // day-first.
                f.setLenient(false);
                // DateFormat.parse reads from the start and may ignore trailing text, so a cell
                // like "2024-01-05 10:30" still parses.
                Date d = f.parse(s);
                // The US locale keeps the output digits ASCII. The ISO text then sorts lexically
                // in date order, and the summary and listing comparisons rely on that.
                if (d != null) return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
            } catch (Exception ignored) {}
        }
        return null;
    }

    static String cell(String[] row, int idx) {
        // A negative index (an unmapped column) or a short row yields "", which callers treat as
        // absent.
        if (idx < 0 || row == null || idx >= row.length) return "";
        String v = row[idx];
        return v == null ? "" : v.trim();
    }

    /** Map parsed grid rows (first row = header) through a saved column mapping. */
    public static List<StmtRow> mapRows(List<String[]> rows, Mapping m) {
        List<StmtRow> out = new ArrayList<>();
        if (rows == null) return out;
        // A grid that holds only the header yields an empty list.
        for (int i = 1; i < rows.size(); i++) {     // row 0 is the header
            String[] r = rows.get(i);
            boolean blank = true;
            // Wholly blank rows are dropped silently rather than reported as errors.
            for (String c : r) if (c != null && !c.trim().isEmpty()) { blank = false; break; }
            if (blank) continue;
            StmtRow s = new StmtRow();
            s.desc = cell(r, m.desc);
            s.ref = cell(r, m.ref);
            s.dateIso = parseDateIso(cell(r, m.date));
            // Error rows are still returned so the preview can show them. Later steps skip any row
            // whose error is set.
            if (s.dateIso == null) { s.error = "date"; out.add(s); continue; }
            try {
                if (m.amount >= 0) {
                    s.amountPaisa = parseMoneyPaisa(cell(r, m.amount));
                } else {
                    String dPart = cell(r, m.debit);
                    String cPart = cell(r, m.credit);
                    // Both parts are taken as absolute values, so a debit column written as
                    // negative still counts as an outflow. For example, debit "1,500.00" with
                    // credit "" gives -150000.
                    long debit = dPart.isEmpty() ? 0 : Math.abs(parseMoneyPaisa(dPart));
                    long credit = cPart.isEmpty() ? 0 : Math.abs(parseMoneyPaisa(cPart));
                    s.amountPaisa = credit - debit;   // credit into the account = inflow
                }
            } catch (NumberFormatException e) { s.error = "amount"; out.add(s); continue; }
            // This also catches rows where the debit equals the credit.
            if (s.amountPaisa == 0) { s.error = "zero"; out.add(s); continue; }
            String bal = cell(r, m.balance);
            // A balance that cannot be parsed does not reject the row; the row is simply stored
            // without a balance.
            if (m.balance >= 0 && !bal.isEmpty()) {
                try { s.balancePaisa = parseMoneyPaisa(bal); s.hasBalance = true; }
                catch (NumberFormatException ignored) { s.hasBalance = false; }
            }
            out.add(s);
        }
        return out;
    }

    /** Description normalisation for display + fingerprint + auto-suggest matching. */
    public static String normDesc(String s) {
        if (s == null) return "";
        // "ATM  Withdrawal " and "atm withdrawal" normalise to the same text, so they give the
        // same fingerprint.
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Duplicate fingerprint: account + date + amountPaisa + normalised description, plus
     * the statement balance when present.
     */
    public static String fingerprint(long accountId, String dateIso, long amountPaisa,
                                     String desc, boolean hasBalance, long balancePaisa) {
        // The shape is 7|<date>|-150000|atm withdrawal|∅. The ∅ marker keeps "no balance" distinct
        // from a balance of 0.
        return accountId + "|" + dateIso + "|" + amountPaisa + "|" + normDesc(desc) + "|"
                + (hasBalance ? String.valueOf(balancePaisa) : "\u2205");
    }

    /** Is this fingerprint already imported? */
    public static boolean fingerprintExists(SkyDb db, String fingerprint) {
        return db.one("SELECT id FROM bankLines WHERE fingerprint=?", fingerprint) != null;
    }

    /** Flag duplicates (already-imported or repeated inside the batch) — preview shows them;
     * they are skipped unless the user explicitly forces them. Returns the dup count. */
    public static int flagDuplicates(SkyDb db, long accountId, List<StmtRow> rows) {
        Set<String> seen = new HashSet<>();
        int dups = 0;
        for (StmtRow r : rows) {
            if (r.error != null) continue;
            r.fingerprint = fingerprint(accountId, r.dateIso, r.amountPaisa, r.desc,
                    r.hasBalance, r.balancePaisa);
            // The batch set is checked before the current row is added. The first occurrence
            // inside a batch is therefore not a duplicate; only later repeats are, plus anything
            // already in bankLines.
            r.duplicate = seen.contains(r.fingerprint) || fingerprintExists(db, r.fingerprint);
            if (r.duplicate) dups++;
            seen.add(r.fingerprint);
        }
        return dups;
    }

    public static class StageResult { public long importId; public int added, skippedDup, forcedDup, errored; }

    /**
     * Commit one import as a batch: rows get the importId of this import and duplicates
     * are skipped. `forceRows` lets specific flagged duplicates through (explicit choice).
     */
    public static StageResult stage(SkyDb db, long accountId, String fileName,
                                    String importedBy, List<StmtRow> rows, Set<Integer> forceRows) {
        StageResult res = new StageResult();
        // Flags and fingerprints are recomputed on this same list, so the indexes in forceRows
        // refer to positions in `rows`, error rows included.
        flagDuplicates(db, accountId, rows);
        ContentValues iv = new ContentValues();
        iv.put("accountId", accountId);
        iv.put("fileName", fileName == null ? "" : fileName);
        iv.put("importedBy", importedBy == null ? "" : importedBy);
        iv.put("importedAt", SkyDb.nowIso());
        // The counts start at zero because the lines need importId first. They are filled in after
        // the loop.
        iv.put("lineCount", 0);
        iv.put("dupCount", 0);
        res.importId = db.insert("bankImports", iv);
        for (int i = 0; i < rows.size(); i++) {
            StmtRow r = rows.get(i);
            if (r.error != null) { res.errored++; continue; }
            boolean force = forceRows != null && forceRows.contains(i);
            if (r.duplicate && !force) { res.skippedDup++; continue; }
            ContentValues cv = new ContentValues();
            cv.put("importId", res.importId);
            cv.put("accountId", accountId);
            cv.put("lineDate", r.dateIso);
            cv.put("description", r.desc);
            cv.put("ref", r.ref);
            cv.put("amountPaisa", r.amountPaisa);
            cv.put("hasBalance", r.hasBalance ? 1 : 0);
            cv.put("balancePaisa", r.balancePaisa);
            cv.put("fingerprint", r.fingerprint);
            cv.put("ignored", 0);
            cv.put("createdAt", SkyDb.nowIso());
            db.insert("bankLines", cv);
            if (r.duplicate) res.forcedDup++;
            res.added++;
        }
        ContentValues uv = new ContentValues();
        uv.put("lineCount", res.added);
        // dupCount records only skipped duplicates. Forced duplicates are counted in lineCount.
        uv.put("dupCount", res.skippedDup);
        db.update("bankImports", uv, res.importId);
        SkyDb.audit(db.getWritableDatabase(), "بینک اسٹیٹمنٹ", "درآمد", res.importId,
                ("Statement import (" + (fileName == null ? "" : fileName) + ") — "
                        + res.added + " lines, " + res.skippedDup + " duplicates skipped"), "دستی");
        return res;
    }

    // ---- book side ---------------------------------------------------------------

    /** A books-side transaction for one account, presented line-for-line with the statement. */
    public static class BookTxn {
        public String refType = "", date = "", memo = "";
        public long refId = 0, entryId = 0, journalLineId = 0, netPaisa = 0; // from the account's own leg
        /**
         * This is the same key format used for aggregation in bookTxns.
         */
        public String key() { return refType + ":" + refId; }
    }

    /**
     * Book-side transactions for an account, aggregated by journal ref, with this account's
     * signed net. `bankAccountId` > 0 = that bank account; 0 or less = Cash. Reversed
     * entries and their reversals are left out.
     */
    public static List<BookTxn> bookTxns(SkyDb db, long bankAccountId) {
        Journal.reconcile(db);
        boolean isBank = bankAccountId > 0;
        String coa = isBank ? "bank" : "cash";
        long acctId = Journal.accountId(db, coa);
        Set<Long> rev = new HashSet<>();
        // Ids of entries that were reversed are collected. The originals are skipped through this
        // set, and the reversal entries themselves by the reversalOf IS NULL filter.
        for (SkyDb.Row r : db.query("SELECT reversalOf FROM journalEntries WHERE reversalOf IS NOT NULL"))
            rev.add(r.l("reversalOf"));
        Map<String, BookTxn> agg = new HashMap<>();
        List<BookTxn> out = new ArrayList<>();
        for (SkyDb.Row e : db.query("SELECT * FROM journalEntries WHERE reversalOf IS NULL ORDER BY entryDate, id")) {
            if (rev.contains(e.id)) continue;
            String sql = "SELECT * FROM journalLines WHERE entryId=? AND accountId=?";
            // The bank view keeps only legs tagged to this bank account. The cash view takes every
            // leg on the cash account and then drops those tagged to another party type.
            List<SkyDb.Row> lines = isBank
                    ? db.query(sql + " AND partyType='bank' AND partyId=?",
                        String.valueOf(e.id), String.valueOf(acctId), String.valueOf(bankAccountId))
                    : db.query(sql, String.valueOf(e.id), String.valueOf(acctId));
            for (SkyDb.Row ln : lines) {
                // Cash view: skip legs tagged to a party type other than cash.
                if (!isBank) {
                    String dt = ln.s("partyType");
                    if (dt != null && !dt.isEmpty() && !"cash".equals(dt)) continue;
                }
                // Entries that share a refType:refId merge into one BookTxn. Entries arrive in
                // date order, so date, memo, entryId and journalLineId come from the earliest leg.
                String k = e.s("refType") + ":" + e.l("refId");
                BookTxn t = agg.get(k);
                if (t == null) {
                    t = new BookTxn();
                    t.refType = e.s("refType");
                    t.refId = e.l("refId");
                    t.entryId = e.id;
                    t.journalLineId = ln.id;
                    t.date = e.s("entryDate");
                    t.memo = e.s("memo");
                    agg.put(k, t);
                    out.add(t);
                }
                // Debit minus credit, in rupees scaled to paisa: a 1,250.50 debit gives +125050.
                // Debits count positive, the same direction as a statement inflow, and suggest
                // depends on that match.
                t.netPaisa += Math.round((ln.d("debitPkr") - ln.d("creditPkr")) * 100.0);
            }
        }
        return out;
    }

    /** Paisa of a statement line already linked across matches. */
    public static long lineMatchedPaisa(SkyDb db, long lineId) {
        return (long) db.sum("SELECT COALESCE(SUM(amountPaisa),0) FROM bankMatches WHERE lineId=?",
                String.valueOf(lineId));
    }

    /** Book-side paisa already linked to a journal ref across all lines. */
    public static long bookMatchedPaisa(SkyDb db, String refType, long refId) {
        return (long) db.sum("SELECT COALESCE(SUM(amountPaisa),0) FROM bankMatches "
                        + "WHERE refType=? AND refId=?",
                refType, String.valueOf(refId));
    }

    public static boolean lineHasMatches(SkyDb db, long lineId) {
        return db.one("SELECT id FROM bankMatches WHERE lineId=? LIMIT 1", String.valueOf(lineId)) != null;
    }

    /** Remaining unmatched signed paisa of a statement line. */
    public static long lineRemaining(SkyDb db, SkyDb.Row line) {
        return line.l("amountPaisa") - lineMatchedPaisa(db, line.id);
    }

    /** matched | partial | open | ignored — the line-status badge. */
    public static String lineStatus(SkyDb db, SkyDb.Row line) {
        if (line.l("ignored") != 0) return "ignored";
        long amt = line.l("amountPaisa");
        long remaining = lineRemaining(db, line);
        // The amt != 0 guard means a zero-amount line with no matches reads "open", not "matched".
        if (remaining == 0 && amt != 0) return "matched";
        // Any linked portion short of the full amount makes the line "partial".
        if (remaining != amt) return "partial";
        return "open";
    }

    static long dayDiff(String a, String b) {
        try {
            Calendar ca = SkyDb.parseDate(a), cb = SkyDb.parseDate(b);
            // Unreadable dates give MAX_VALUE, so they never pass the tolerance and sort last.
            if (ca == null || cb == null) return Long.MAX_VALUE;
            // Whole days, truncated: a gap under 24 hours counts as 0.
            return Math.abs(ca.getTimeInMillis() - cb.getTimeInMillis()) / (24L * 60L * 60L * 1000L);
        } catch (Exception e) { return Long.MAX_VALUE; }
    }

    static int descOverlap(String a, String b) {
        Set<String> ta = new HashSet<>();
        // Only ASCII letter and digit tokens of three or more characters count, so text without
        // such tokens never overlaps.
        for (String t : normDesc(a).split("[^a-z0-9]+"))
            if (t.length() >= 3) ta.add(t);
        int n = 0;
        // A token repeated in the second text is counted once for each occurrence.
        for (String t : normDesc(b).split("[^a-z0-9]+"))
            if (t.length() >= 3 && ta.contains(t)) n++;
        return n;
    }

    /**
     * Auto-suggest book transactions for one statement line: open amount == the line's
     * remaining amount (same direction), date within ±3 days; description overlap only
     * orders candidates with the same date distance.
     */
    public static List<BookTxn> suggest(SkyDb db, SkyDb.Row line, List<BookTxn> books) {
        long remaining = lineRemaining(db, line);
        List<BookTxn> out = new ArrayList<>();
        if (remaining == 0 || line.l("ignored") != 0) return out;
        final String lineDate = line.s("lineDate");
        final String lineText = line.s("description") + " " + line.s("ref");
        for (BookTxn t : books) {
            long open = t.netPaisa - bookMatchedPaisa(db, t.refType, t.refId);
            // Exact equality also enforces the same sign.
            if (open != remaining) continue;            // exact remaining + direction
            if (dayDiff(lineDate, t.date) > DATE_TOLERANCE_DAYS) continue;
            out.add(t);
        }
        Collections.sort(out, new Comparator<BookTxn>() {
            @Override
            public int compare(BookTxn a, BookTxn b) {
                long da = dayDiff(lineDate, a.date), dbx = dayDiff(lineDate, b.date);
                if (da != dbx) return da < dbx ? -1 : 1;
                // The arguments are swapped so that a higher overlap sorts first.
                return Integer.compare(descOverlap(lineText, b.memo), descOverlap(lineText, a.memo));
            }
        });
        return out;
    }

    // ---- linking -------------------------------------------------------------------

    /**
     * Why `amountPaisa` cannot link this line↔txn pair, or null when it can:
     * amount <= open line portion, <= open book amount, no zero, same direction.
     */
    public static String linkError(SkyDb db, SkyDb.Row line, BookTxn txn, long amountPaisa) {
        if (line == null || txn == null) return "missing";
        if (line.l("ignored") != 0) return "ignored";
        if (amountPaisa == 0) return "zero";
        long remaining = lineRemaining(db, line);
        long open = txn.netPaisa - bookMatchedPaisa(db, txn.refType, txn.refId);
        if (remaining == 0 || open == 0) return "settled";
        // The amount must share its sign with both the line remainder and the book remainder.
        if ((amountPaisa > 0) != (remaining > 0) || (amountPaisa > 0) != (open > 0)) return "direction";
        // For example, with remaining -50000 and open -30000, an amount of -40000 is refused as
        // "over".
        if (Math.abs(amountPaisa) > Math.abs(remaining) || Math.abs(amountPaisa) > Math.abs(open))
            return "over";
        return null;
    }

    /** Link a line portion to a book transaction; returns the match id, -1 when refused. */
    public static long link(SkyDb db, SkyDb.Row line, BookTxn txn, long amountPaisa, String by) {
        if (linkError(db, line, txn, amountPaisa) != null) return -1;
        ContentValues cv = new ContentValues();
        cv.put("lineId", line.id);
        cv.put("refType", txn.refType);
        cv.put("refId", txn.refId);
        cv.put("journalLineId", txn.journalLineId);
        cv.put("amountPaisa", amountPaisa);
        cv.put("createdBy", by == null ? "" : by);
        cv.put("createdAt", SkyDb.nowIso());
        return db.insert("bankMatches", cv);
    }

    public static void unlink(SkyDb db, long matchId) {
        db.delete("bankMatches", matchId);
    }

    public static List<SkyDb.Row> matchesForLine(SkyDb db, long lineId) {
        return db.query("SELECT * FROM bankMatches WHERE lineId=? ORDER BY id", String.valueOf(lineId));
    }

    // ---- line maintenance ---------------------------------------------------------

    /** null when an (imported) line may be edited/deleted, else a user-facing reason:
     * matched statement lines are protected. */
    public static String editError(SkyDb db, long lineId) {
        return lineHasMatches(db, lineId) ? "matched" : null;
    }

    public static void editLine(SkyDb db, long lineId, String dateIso, String desc,
                                String ref, long amountPaisa) {
        SkyDb.Row old = db.one("SELECT * FROM bankLines WHERE id=?", String.valueOf(lineId));
        // Matched lines are left untouched; the call returns without any signal.
        if (old == null || editError(db, lineId) != null) return;
        ContentValues cv = new ContentValues();
        cv.put("lineDate", dateIso);
        cv.put("description", desc);
        cv.put("ref", ref);
        cv.put("amountPaisa", amountPaisa);
        // The fingerprint is recomputed so that later imports compare against the edited values.
        // The stored balance is kept.
        cv.put("fingerprint", fingerprint(old.l("accountId"), dateIso, amountPaisa, desc,
                old.l("hasBalance") != 0, old.l("balancePaisa")));
        db.update("bankLines", cv, lineId);
    }

    public static void deleteLine(SkyDb db, long lineId) {
        if (editError(db, lineId) != null) return;
        db.delete("bankLines", lineId);
    }

    public static void setIgnored(SkyDb db, long lineId, boolean ignored) {
        ContentValues cv = new ContentValues();
        cv.put("ignored", ignored ? 1 : 0);
        db.update("bankLines", cv, lineId);
    }

    // ---- period math --------------------------------------------------------------

    /** Opening balance of an account (Cash = the cash opening setting). */
    public static long openingPaisa(SkyDb db, long accountId) {
        // Zero or a negative id means Cash, the same convention as bookTxns.
        if (accountId <= 0)
            return Math.round(db.cashOpeningPkr() * 100.0);
        SkyDb.Row r = db.one("SELECT openingBalancePkr FROM bankAccounts WHERE id=?",
                String.valueOf(accountId));
        return r == null ? 0 : Math.round(r.d("openingBalancePkr") * 100.0);
    }

    /**
     * Closing statement balance over all imported lines: the newest line carrying a
     * balance wins; else opening + sum of statement line amounts.
     */
    public static long statementBalancePaisa(SkyDb db, long accountId) {
        SkyDb.Row newest = null;
        for (SkyDb.Row r : db.query("SELECT * FROM bankLines WHERE accountId=? AND hasBalance=1",
                String.valueOf(accountId))) {
            // Newest means the latest lineDate (ISO text compares chronologically). On a tie, the
            // higher id, inserted later, wins.
            if (newest == null || r.s("lineDate").compareTo(newest.s("lineDate")) > 0
                    || (r.s("lineDate").equals(newest.s("lineDate")) && r.id > newest.id)) {
                newest = r;
            }
        }
        // A stated statement balance takes priority over summing the line amounts.
        if (newest != null) return newest.l("balancePaisa");
        long sum = (long) db.sum("SELECT COALESCE(SUM(amountPaisa),0) FROM bankLines WHERE accountId=?",
                String.valueOf(accountId));
        return openingPaisa(db, accountId) + sum;
    }

    /** Whether the account has any imported lines. */
    public static boolean hasLines(SkyDb db, long accountId) {
        return db.one("SELECT id FROM bankLines WHERE accountId=? LIMIT 1",
                String.valueOf(accountId)) != null;
    }

    public static class Summary {
        public long statementPaisa = 0, bookPaisa = 0, diff = 0;
        public int totalLines = 0, matchedLines = 0, openLines = 0, unmatchedBooks = 0;
        public boolean canMark = false;
    }

    /**
     * The period dashboard: statement closing balance vs book closing, the difference,
     * and the period's counters. `txns` is the bookTxns list for the account.
     */
    public static Summary summary(SkyDb db, long accountId, String fromIso, String toIso,
                                  List<BookTxn> txns) {
        Summary s = new Summary();
        long opening = openingPaisa(db, accountId);
        SkyDb.Row newest = null;
        // There is no lower date bound because a running balance is cumulative up to toIso.
        for (SkyDb.Row r : db.query("SELECT * FROM bankLines WHERE accountId=? AND hasBalance=1 AND lineDate<=?",
                String.valueOf(accountId), toIso)) {
            if (newest == null || r.s("lineDate").compareTo(newest.s("lineDate")) > 0
                    || (r.s("lineDate").equals(newest.s("lineDate")) && r.id > newest.id)) {
                newest = r;
            }
        }
        if (newest != null) s.statementPaisa = newest.l("balancePaisa");
        else s.statementPaisa = opening + (long) db.sum(
                "SELECT COALESCE(SUM(amountPaisa),0) FROM bankLines WHERE accountId=? AND lineDate<=?",
                String.valueOf(accountId), toIso);
        long book = opening;
        // Book closing is cumulative: the opening plus every transaction up to toIso, not only
        // those inside the period.
        for (BookTxn t : txns) if (t.date.compareTo(toIso) <= 0) book += t.netPaisa;
        s.bookPaisa = book;
        s.diff = s.statementPaisa - s.bookPaisa;
        // Ignored lines count toward totalLines but neither as matched nor as open.
        for (SkyDb.Row line : db.query("SELECT * FROM bankLines WHERE accountId=? AND lineDate>=? AND lineDate<=? ORDER BY lineDate, id",
                String.valueOf(accountId), fromIso, toIso)) {
            s.totalLines++;
            String st = lineStatus(db, line);
            if ("matched".equals(st)) s.matchedLines++;
            else if ("open".equals(st) || "partial".equals(st)) s.openLines++;
        }
        for (BookTxn t : txns) {
            if (t.date.compareTo(fromIso) < 0 || t.date.compareTo(toIso) > 0) continue;
            // A book transaction counts as unmatched while any part of its net is still unlinked.
            if (t.netPaisa - bookMatchedPaisa(db, t.refType, t.refId) != 0) s.unmatchedBooks++;
        }
        // Markable only with lines, zero difference, and nothing left unmatched on either side.
        s.canMark = s.diff == 0 && s.openLines == 0 && s.unmatchedBooks == 0 && s.totalLines > 0;
        return s;
    }

    // ---- period lifecycle -----------------------------------------------------------

    /** The active (reconciled, not reopened) record for the exact period, or null. */
    public static SkyDb.Row activeRecon(SkyDb db, long accountId, String fromIso, String toIso) {
        SkyDb.Row latest = null;
        for (SkyDb.Row r : db.query("SELECT * FROM bankRecons WHERE accountId=? AND periodFrom=? AND periodTo=? "
                        + "AND status='reconciled'", String.valueOf(accountId), fromIso, toIso)) {
            // If several active records exist, the highest id wins.
            if (latest == null || r.id > latest.id) latest = r;
        }
        return latest;
    }

    /** Mark a period reconciled when the summary allows it. One active record per period. */
    public static long markReconciled(SkyDb db, long accountId, String fromIso, String toIso,
                                      String by) {
        SkyDb.Row active = activeRecon(db, accountId, fromIso, toIso);
        // An already active period returns its id. No second record or audit entry is written.
        if (active != null) return active.id;
        // The summary is recomputed here, so marking never trusts a figure shown earlier.
        Summary s = summary(db, accountId, fromIso, toIso, bookTxns(db, accountId));
        if (!s.canMark) return -1;
        ContentValues cv = new ContentValues();
        cv.put("accountId", accountId);
        cv.put("periodFrom", fromIso);
        cv.put("periodTo", toIso);
        cv.put("statementPaisa", s.statementPaisa);
        cv.put("bookPaisa", s.bookPaisa);
        cv.put("status", "reconciled");
        cv.put("markedBy", by == null ? "" : by);
        cv.put("markedAt", SkyDb.nowIso());
        // The reopen fields stay empty until reopen fills them.
        cv.put("reopenedBy", "");
        cv.put("reopenedAt", "");
        long id = db.insert("bankRecons", cv);
        SkyDb.Row acct = accountId > 0 ? db.one("SELECT name FROM bankAccounts WHERE id=?",
                String.valueOf(accountId)) : null;
        SkyDb.audit(db.getWritableDatabase(), "بینک مفاہمت", "تصدیق شدہ", id,
                "Period reconciled " + fromIso + " → " + toIso + " ("
                        + (acct != null ? acct.s("name") : "Cash") + ")", "دستی");
        return id;
    }

    /** Re-open a reconciled period — records who/when. */
    public static void reopen(SkyDb db, long reconId, String by) {
        ContentValues cv = new ContentValues();
        // The new status takes the record out of activeRecon, so the same period can be marked
        // again as a new record.
        cv.put("status", "reopened");
        cv.put("reopenedBy", by == null ? "" : by);
        cv.put("reopenedAt", SkyDb.nowIso());
        db.update("bankRecons", cv, reconId);
        SkyDb.audit(db.getWritableDatabase(), "بینک مفاہمت", "دوبارہ کھولا", reconId,
                "Reconciled period re-opened", "دستی");
    }

    /** Stored reconciliation records for an account, newest first (display). */
    public static List<SkyDb.Row> reconHistory(SkyDb db, long accountId) {
        return db.query("SELECT * FROM bankRecons WHERE accountId=? ORDER BY id DESC",
                String.valueOf(accountId));
    }

    // ---- ledger / listing ----------------------------------------------------------

    /** All statement lines of an account, date-ordered. */
    public static List<SkyDb.Row> linesForAccount(SkyDb db, long accountId) {
        return db.query("SELECT * FROM bankLines WHERE accountId=? ORDER BY lineDate, id",
                String.valueOf(accountId));
    }

    /** Import batches of an account, newest first. */
    public static List<SkyDb.Row> importsForAccount(SkyDb db, long accountId) {
        return db.query("SELECT * FROM bankImports WHERE accountId=? ORDER BY id DESC",
                String.valueOf(accountId));
    }
}
