/*
 * Keeps a contractor's labour books in the SkyDb tables. Attendance marks become pay units, piece,
 * theka and work-order quantities become labourDays earning rows, and advances are recorded and
 * later recovered through payroll runs. A payroll run is generated as a draft with its figures
 * frozen into snapshotJson. Approve, pay and lock then read that snapshot rather than recomputing,
 * while reopen and regenerate recalculate the period from current data. Settings live under a
 * "cp." key prefix and feed attendance units, overtime pay and period schedules. Most action
 * methods return null on success or a short error code, alone or as the first element of a {code,
 * row} pair.
 */
package com.ralnoza.app;

import android.content.ContentValues;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contractor Pro engine: attendance, wages, piece work, advances and recovery,
 * payroll state machine, theka, material use and project costing.
 *
 * Business type only sets settings defaults (such as the default pay cycle).
 */
public class Contractor {

    // ---- Business type table (settings defaults ONLY) ----
    public static class BizType {
        /**
         * id is the key applyBusinessType matches and stores as businessType. cycle becomes the
         * defaultCycle setting, and every cycle in the table is one of the CYCLES values.
         */
        public String id, en, cycle;
        BizType(String id, String en, String cycle) { this.id = id; this.en = en; this.cycle = cycle; }
    }
    /**
     * applyBusinessType scans this table in order and takes the first id that matches. Any id not
     * listed here is stored as a custom business type instead.
     */
    public static final BizType[] BUSINESS_TYPES = new BizType[]{
            new BizType("construction", "Construction Contractor", "weekly7"),
            new BizType("building", "Building Contractor", "weekly7"),
            new BizType("labour", "Labour Contractor", "weekly7"),
            new BizType("masonry", "Masonry Contractor", "weekly7"),
            new BizType("tile", "Tile Contractor", "weekly7"),
            new BizType("painting", "Painting Contractor", "weekly7"),
            new BizType("electrical", "Electrical Contractor", "fortnight"),
            new BizType("plumbing", "Plumbing Contractor", "fortnight"),
            new BizType("carpenter", "Carpenter Contractor", "weekly7"),
            new BizType("road", "Road Contractor", "weekly7"),
            new BizType("transport", "Transport Contractor", "weekly7"),
            new BizType("loading", "Loading / Unloading Contractor", "daily"),
            new BizType("mandi", "Mandi Contractor", "daily"),
            new BizType("agriculture", "Agriculture Labour Contractor", "weekly7"),
            new BizType("factory", "Factory Labour Contractor", "monthly"),
            new BizType("cleaning", "Cleaning Contractor", "monthly"),
            new BizType("security", "Security Contractor", "monthly"),
            new BizType("event", "Event Management Contractor", "project"),
            new BizType("service", "Service Contractor", "monthly"),
            new BizType("general", "General Contractor", "weekly7") };

    public static final String[] SKILLS = new String[]{ "mason", "helper", "carpenter", "electrician",
            "plumber", "painter", "welder", "steelFixer", "tileFixer", "loader", "driver", "general",
            "supervisor", "foreman", "guard", "custom" };
    /**
     * markAttendance rejects any status outside this list. attUnits turns each status into the pay
     * units stored on the attendance row.
     */
    public static final String[] ATT_STATUS = new String[]{ "present", "absent", "half", "leave",
            "paidLeave", "unpaidLeave", "holiday", "weeklyOff", "otherSite" };
    /**
     * periodsFor builds pay periods for each of these except custom and project, for which it
     * returns an empty list.
     */
    public static final String[] CYCLES = new String[]{ "daily", "weekly7", "fortnight", "semimonth",
            "monthly", "weeklyDay", "custom", "project" };
    /**
     * matSign gives +1 only to return, so issue, consumption and wastage all reduce stock.
     * matUseApply treats any value outside this list as consumption.
     */
    public static final String[] MAT_TYPES = new String[]{ "issue", "consumption", "wastage", "return" };

    /**
     * Rounds half up to two decimals through Math.round on hundredths. For example, 10.126 becomes
     * 1012.6, then 1013, then 10.13. Running totals here are re-rounded after each addition so
     * they stay at cent precision.
     */
    public static double r2(double x) { return Math.round(x * 100.0) / 100.0; }

    // ---- date helpers ----
    static Calendar parse(String iso) {
        // A fresh SimpleDateFormat is made on each call. Unparseable or null input falls back to 1
        // January 1970 on the same Calendar, and callers get no error. Parsing is lenient by
        // default, so "2024-02-30" rolls forward to 1 March.
        Calendar c = Calendar.getInstance();
        try { c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)); }
        catch (Exception e) { c.set(1970, 0, 1); }
        return c;
    }
    /**
     * Locale.US keeps the output in ASCII digits, so the strings compare correctly as text
     * throughout this class.
     */
    static String iso(Calendar c) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()); }
    /**
     * Calendar.add carries across month and year ends, and a negative n moves backwards. For
     * example, addDays("2024-02-28", 2) passes 29 February and returns "2024-03-01".
     */
    public static String addDays(String dateIso, int n) {
        Calendar c = parse(dateIso); c.add(Calendar.DATE, n); return iso(c);
    }
    /**
     * Uses the actual length of that month, so leap years are handled. For example, "2024-02-10"
     * gives "2024-02-29" and "2023-02-10" gives "2023-02-28".
     */
    public static String monthEnd(String dateIso) {
        Calendar c = parse(dateIso);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return iso(c);
    }
    /** DAY_OF_WEEK normalized 0=Sun..6=Sat. */
    public static int dow(String dateIso) { return parse(dateIso).get(Calendar.DAY_OF_WEEK) - 1; }

    /**
     * Bounds are inclusive, and a null or empty bound leaves that side open. The comparison is
     * plain string order, which matches date order only for zero-padded yyyy-MM-dd values. A null
     * date passes only when both bounds are open.
     */
    static boolean inRange(String date, String from, String to) {
        return (from == null || from.isEmpty() || date != null && date.compareTo(from) >= 0)
                && (to == null || to.isEmpty() || date != null && date.compareTo(to) <= 0);
    }

    /**
     * Backslashes are doubled before quotes are escaped. The reverse order would double the
     * backslashes just added in front of each quote. Null becomes the empty string so callers can
     * concatenate the result directly.
     */
    static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\""); }

    /**
     * Every audit row is tagged with module "cp". Any Exception from the audit write is caught and
     * dropped, so a failed audit does not undo or abort the action that called it.
     */
    static void audit(SkyDb D, String action, long ref, String detail) {
        try { SkyDb.audit(D.getWritableDatabase(), "cp", action, ref, detail, ""); } catch (Exception ignore) {}
    }

    // ---- settings ----
    public static String getSet(SkyDb D, String k, String def) { return D.getSetting("cp." + k, def); }
    /**
     * Each of these helpers prefixes the key with "cp.", so "otMultiplier" here is stored as
     * "cp.otMultiplier".
     */
    public static double getSetD(SkyDb D, String k, double def) { return D.getSettingD("cp." + k, def); }
    public static void putSet(SkyDb D, String k, String v) { D.setSetting("cp." + k, v); }

    /** First-entry defaults only; does nothing once setupDone is set. */
    public static void ensureSettings(SkyDb D) {
        // Any non-empty setupDone value counts as done. applyBusinessType also sets it, so calling
        // that first makes this method skip all the defaults below.
        if (!getSet(D, "setupDone", "").isEmpty()) return;
        if (getSet(D, "businessType", "").isEmpty()) putSet(D, "businessType", "general");
        // Each numeric value is read back with its default and then written. A value already
        // present is kept, and a missing one is stored as the default, so an absent
        // halfDayFraction is stored as "0.5".
        putSet(D, "halfDayFraction", String.valueOf(getSetD(D, "halfDayFraction", 0.5)));
        putSet(D, "otMultiplier", String.valueOf(getSetD(D, "otMultiplier", 1.5)));
        putSet(D, "otBasisHours", String.valueOf(getSetD(D, "otBasisHours", 8.0)));
        if (getSet(D, "paidLeavePaid", "").isEmpty()) putSet(D, "paidLeavePaid", "1");
        if (getSet(D, "holidayPaid", "").isEmpty()) putSet(D, "holidayPaid", "0");
        // The default 5 is in the dow numbering (0=Sun), so it means Friday. The int cast stores
        // whole numbers, for example "5" rather than "5.0".
        putSet(D, "weeklyOffDay", String.valueOf((int) getSetD(D, "weeklyOffDay", 5)));
        putSet(D, "graceDays", String.valueOf((int) getSetD(D, "graceDays", 0)));
        putSet(D, "setupDone", "1");
    }
    /**
     * A known id also sets defaultCycle from the table. An unknown id is saved as businessType
     * "custom", with the text under customBusinessType, and leaves defaultCycle unchanged. Both
     * branches set setupDone.
     */
    public static void applyBusinessType(SkyDb D, String id) {
        // Only this branch writes an audit row.
        for (BizType t : BUSINESS_TYPES) if (t.id.equals(id)) {
            putSet(D, "businessType", id); putSet(D, "defaultCycle", t.cycle); putSet(D, "setupDone", "1");
            audit(D, "settings", 0, "businessType=" + id); return;
        }
        putSet(D, "businessType", "custom"); putSet(D, "customBusinessType", id); putSet(D, "setupDone", "1");
    }

    // ---- roles: 0 is the owner; other roles may only do supervisor actions ----
    public static boolean can(int role, String action) {
        // Role 0 may do everything. Any other role is limited to the five listed actions, so every
        // can(role, "approve") check in this class passes only for role 0.
        if (role == 0) return true;
        return "attend".equals(action) || "work".equals(action) || "diary".equals(action)
                || "measure".equals(action) || "view".equals(action);
    }
    public static boolean isSupervisor(int role) { return role != 0; }

    // ---- worker lookups ----
    public static SkyDb.Row worker(SkyDb D, long id) {
        // Callers throughout the class treat a null row as an unknown worker and return the
        // "worker" code.
        return D.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(id));
    }
    public static String workerName(SkyDb D, long id) {
        // The dash placeholder keeps audit and display text readable when the worker row is gone.
        SkyDb.Row w = worker(D, id); return w == null ? "—" : w.s("name");
    }
    public static boolean cnicValid(String s) {
        // A null or blank value is accepted, so the field is optional. Otherwise the trimmed text
        // must be five digits, a dash, seven digits, a dash and one digit, for example
        // "12345-1234567-1".
        if (s == null || s.trim().isEmpty()) return true;
        return s.trim().matches("\\d{5}-\\d{7}-\\d{1}");
    }

    // ---- card / QR identity ----
    public static String ensureCardToken(SkyDb D, long workerId) {
        // The token is created once and stored on the worker row, and later calls return the
        // stored value. An unknown worker yields "", which cardPayload would embed as an empty
        // token.
        SkyDb.Row w = worker(D, workerId);
        if (w == null) return "";
        String tok = w.s("cardToken");
        if (tok == null || tok.isEmpty()) {
            String alpha = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"; // no ambiguous 0/O/1/I
            StringBuilder sb = new StringBuilder();
            SecureRandom rnd = new SecureRandom();
            // Ten characters are drawn uniformly from the alphabet with SecureRandom, so tokens
            // cannot be predicted from earlier ones.
            for (int i = 0; i < 10; i++) sb.append(alpha.charAt(rnd.nextInt(alpha.length())));
            tok = sb.toString();
            ContentValues cv = new ContentValues(); cv.put("cardToken", tok);
            // The token is saved before it is returned, because findByCard compares scanned cards
            // against the stored column.
            D.update("labourAccounts", cv, workerId);
        }
        return tok;
    }
    public static String cardPayload(SkyDb D, long workerId) {
        // The payload has the form "CP1:<workerId>:<token>", for example "CP1:42:K7M2..." for
        // worker 42. Building it creates the token if the worker had none.
        return "CP1:" + workerId + ":" + ensureCardToken(D, workerId);
    }
    /** Returns the worker row only if the card token matches. */
    public static SkyDb.Row findByCard(SkyDb D, String payload) {
        if (payload == null) return null;
        // Leading and trailing whitespace from a scanner is trimmed. The id group may hold any
        // non-colon text, so a non-numeric id is caught by the parse below rather than by the
        // pattern.
        Matcher m = Pattern.compile("^CP1:([^:]+):([A-Z0-9]+)$").matcher(payload.trim());
        if (!m.matches()) return null;
        long id;
        try { id = Long.parseLong(m.group(1)); } catch (Exception e) { return null; }
        SkyDb.Row w = worker(D, id);
        // A worker with no stored token can never be matched by a card. The token comparison is
        // exact and case-sensitive.
        if (w == null || w.s("cardToken").isEmpty()) return null;
        if (!w.s("cardToken").equals(m.group(2))) return null;
        return w;
    }

    // ---- attendance engine ----

    public static double attUnits(SkyDb D, String status) {
        // Present and otherSite count as a full day. Half uses halfDayFraction, and a zero or
        // negative setting falls back to 0.5. Paid leave counts 1 unless paidLeavePaid is not "1".
        // Holiday counts 1 only when holidayPaid is "1", which is off by default.
        if ("present".equals(status) || "otherSite".equals(status)) return 1.0;
        if ("half".equals(status)) { double f = getSetD(D, "halfDayFraction", 0.5); return f > 0 ? f : 0.5; }
        if ("paidLeave".equals(status)) return "1".equals(getSet(D, "paidLeavePaid", "1")) ? 1.0 : 0.0;
        if ("holiday".equals(status)) return "1".equals(getSet(D, "holidayPaid", "0")) ? 1.0 : 0.0;
        return 0.0; // absent, leave, unpaidLeave, weeklyOff
    }

    /** True if this worker/date is inside a locked OR paid payroll period — blocks any
     *  attendance write for that period. */
    public static boolean attLocked(SkyDb D, long workerId, String date) {
        // Counts payroll rows whose inclusive fromDate..toDate covers the date, using ISO string
        // comparison. Unlike payrollLockedFor, a paid run also counts here, so attendance freezes
        // as soon as a run is fully paid.
        return D.sum("SELECT COUNT(*) FROM cpPayrolls WHERE workerId=? AND fromDate<=? AND toDate>=? AND status IN ('locked','paid')",
                String.valueOf(workerId), date, date) > 0;
    }

    /** True only if the date falls inside a LOCKED payroll period. */
    public static boolean payrollLockedFor(SkyDb D, long workerId, String date) {
        // A missing date is never treated as locked, and no query is run for it.
        if (date == null || date.isEmpty()) return false;
        return D.sum("SELECT COUNT(*) FROM cpPayrolls WHERE workerId=? AND fromDate<=? AND toDate>=? AND status='locked'",
                String.valueOf(workerId), date, date) > 0;
    }

    /** Same check as payrollLockedFor; guards editing and deleting theka entries. */
    public static boolean cpEntryLocked(SkyDb D, long workerId, String date) {
        // Theka edits and deletes are blocked only by locked runs, not by paid ones.
        return payrollLockedFor(D, workerId, date);
    }

    /** Inserts or updates the worker's row for the date; re-marking a date replaces
     *  the prior status and appends the change to historyJson. */
    public static String markAttendance(SkyDb D, long workerId, String date, String status,
                                         long projectId, String otherSiteName, double overtimeHours) {
        // Checks run in a fixed order: worker exists, status is known, period is not locked or
        // paid. The first failure's code is returned and nothing is written.
        if (worker(D, workerId) == null) return "worker";
        boolean okStatus = false;
        for (String s : ATT_STATUS) if (s.equals(status)) okStatus = true;
        if (!okStatus) return "status";
        if (attLocked(D, workerId, date)) return "locked";
        // Units are computed now and stored on the row. A later change to halfDayFraction or the
        // leave settings affects only dates that are marked again.
        double units = attUnits(D, status);
        SkyDb.Row existing = D.one("SELECT * FROM cpAttendance WHERE workerId=? AND attDate=?",
                String.valueOf(workerId), date);
        ContentValues cv = new ContentValues();
        cv.put("workerId", workerId);
        cv.put("attDate", date);
        cv.put("status", status);
        cv.put("units", units);
        // projectId ties these units to a project, and projectCosting uses it to price them at the
        // worker's daily wage.
        cv.put("projectId", projectId);
        // The note column carries the other-site name, or "" when none is given.
        cv.put("note", otherSiteName == null ? "" : otherSiteName);
        cv.put("otHours", overtimeHours);
        // Re-marking updates the same row, so there is at most one row per worker and date from
        // this method. The status change is appended to the history.
        if (existing != null) {
            String old = existing.s("historyJson");
            // Both statuses pass through esc so quotes or backslashes cannot break the JSON text.
            String entry = "{\"from\":\"" + esc(existing.s("status")) + "\",\"to\":\"" + esc(status)
                    + "\",\"at\":\"" + SkyDb.nowIso() + "\"}";
            String merged;
            // The stored array's closing bracket is cut off and the entry appended before a new
            // bracket. For example, [{A}] becomes [{A},{B}]. An empty or "[]" history starts a new
            // array.
            if (old == null || old.isEmpty() || "[]".equals(old)) merged = "[" + entry + "]";
            else merged = old.substring(0, old.length() - 1) + "," + entry + "]";
            cv.put("historyJson", merged);
            D.update("cpAttendance", cv, existing.id);
            audit(D, "attendance-edit", existing.id, workerName(D, workerId) + " " + date + " " + status);
            return null;
        }
        // New rows start with "[]", which the merge branch above treats as an empty history.
        cv.put("historyJson", "[]");
        cv.put("createdAt", SkyDb.nowIso());
        long id = D.insert("cpAttendance", cv);
        audit(D, "attendance", id, workerName(D, workerId) + " " + date + " " + status);
        return null;
    }

    /**
     * days counts attendance rows found, not calendar days in the range. units and otHours are
     * sums of the stored per-row values.
     */
    public static class AttSummary {
        public int present, absent, half, paidLeave, unpaidLeave, leave, holiday, weeklyOff, otherSite, days;
        public double units, otHours;
    }

    /** Summary over an inclusive date range. */
    public static AttSummary attSummary(SkyDb D, long workerId, String from, String to) {
        // Both bounds are inclusive string comparisons on attDate. A row whose status matches no
        // branch still adds to days, units and otHours.
        AttSummary s = new AttSummary();
        for (SkyDb.Row r : D.query("SELECT * FROM cpAttendance WHERE workerId=? AND attDate>=? AND attDate<=? ORDER BY attDate",
                String.valueOf(workerId), from, to)) {
            s.days += 1;
            String st = r.s("status");
            if ("present".equals(st)) s.present += 1;
            else if ("absent".equals(st)) s.absent += 1;
            else if ("half".equals(st)) s.half += 1;
            else if ("paidLeave".equals(st)) s.paidLeave += 1;
            else if ("unpaidLeave".equals(st)) s.unpaidLeave += 1;
            else if ("leave".equals(st)) s.leave += 1;
            else if ("holiday".equals(st)) s.holiday += 1;
            else if ("weeklyOff".equals(st)) s.weeklyOff += 1;
            else if ("otherSite".equals(st)) s.otherSite += 1;
            // Uses the units stored at marking time rather than recomputing them from current
            // settings.
            s.units = r2(s.units + r.d("units"));
            s.otHours = r2(s.otHours + r.d("otHours"));
        }
        return s;
    }

    // ---- period generation ----
    /** toDate inclusive, both "yyyy-MM-dd". anchorDate is any date inside the wanted
     *  month; weekDay is only used for cycle=weeklyDay (0=Sun..6=Sat). Cycles custom
     *  and project yield no periods. */
    public static List<String[]> periodsFor(String cycle, String anchorDate, int weekDay) {
        // Only the year and month of the anchor matter, and a null anchor means today's month.
        // Periods never cross the month boundary.
        List<String[]> out = new ArrayList<>();
        // substring(0, 7) needs at least "yyyy-MM", and the period list always starts on the 1st.
        String monthStart = (anchorDate == null ? SkyDb.today() : anchorDate).substring(0, 7) + "-01";
        String monthEnd = monthEnd(monthStart);
        // days is the length of the month, for example 30 for April and 29 for February 2024.
        int days = parse(monthEnd).get(Calendar.DAY_OF_MONTH);

        if ("daily".equals(cycle)) {
            for (int d = 0; d < days; d++) {
                String day = addDays(monthStart, d);
                out.add(new String[]{ day, day });
            }
        } else if ("weekly7".equals(cycle)) {
            // Blocks are fixed to start on the 1st, 8th, 15th and 22nd. A fifth block from the
            // 29th to month end exists only in months longer than 28 days, so April ends with
            // 29–30 and February 2023 has four blocks.
            out.add(new String[]{ monthStart, addDays(monthStart, 6) });
            out.add(new String[]{ addDays(monthStart, 7), addDays(monthStart, 13) });
            out.add(new String[]{ addDays(monthStart, 14), addDays(monthStart, 20) });
            out.add(new String[]{ addDays(monthStart, 21), addDays(monthStart, 27) });
            if (days > 28) out.add(new String[]{ addDays(monthStart, 28), monthEnd });
        } else if ("fortnight".equals(cycle) || "semimonth".equals(cycle)) {
            // fortnight and semimonth are treated the same: the 1st to the 15th, then the 16th to
            // month end.
            out.add(new String[]{ monthStart, addDays(monthStart, 14) });
            out.add(new String[]{ addDays(monthStart, 15), monthEnd });
        } else if ("monthly".equals(cycle)) {
            out.add(new String[]{ monthStart, monthEnd });
        } else if ("weeklyDay".equals(cycle)) {
            // A negative weekDay falls back to 5 (Friday). Each period ends on that weekday, and
            // the last one ends at month end. In May 2024 (1 May a Wednesday) with Friday, this
            // gives 1–3, 4–10, 11–17, 18–24 and 25–31.
            int wd = weekDay < 0 ? 5 : weekDay;
            String cur = monthStart;
            for (int d = 1; d <= days; d++) {
                String day = addDays(monthStart, d - 1);
                // The OR means a month ending on the chosen weekday still adds only one final
                // period.
                if (dow(day) == wd || d == days) {
                    out.add(new String[]{ cur, day });
                    cur = addDays(day, 1);
                }
            }
        }
        // Any cycle not handled above, including custom and project, returns an empty list.
        return out;
    }

    /** Days in [from,to] excluding the weekly off weekday. */
    public static int scheduledUnits(SkyDb D, String from, String to) {
        // Counts each day in the inclusive range except the weekly off weekday, and a from after
        // to gives 0. For example, 2024-05-01..2024-05-07 with off day 5 skips Friday 3 May and
        // returns 6.
        int off = (int) getSetD(D, "weeklyOffDay", 5);
        int n = 0;
        String cur = from;
        while (cur.compareTo(to) <= 0) {
            if (dow(cur) != off) n++;
            cur = addDays(cur, 1);
        }
        return n;
    }

    // ---- kaam engine ----
    // labourDays holds quantity and rate in two column pairs (bagsProduced/ratePerBag
    // and qtyProduced/ratePerItem). Reads go through this helper pair; rows written
    // by this module fill both sides.

    public static double effQty(SkyDb.Row r) {
        // A positive qtyProduced wins, otherwise bagsProduced is used. For example, a row with
        // qtyProduced 0 and bagsProduced 40 yields 40.
        double q = r.d("qtyProduced");
        return q > 0 ? q : r.d("bagsProduced");
    }
    public static double effRate(SkyDb.Row r) {
        // Same preference for rates: ratePerItem if positive, else ratePerBag. Paired with effQty,
        // a row of 40 bags at ratePerBag 12 earns 480.
        double rate = r.d("ratePerItem");
        return rate > 0 ? rate : r.d("ratePerBag");
    }

    /**
     * Sums qty × rate over present labourDays rows in the inclusive range. A null bound becomes an
     * open sentinel date. The total is re-rounded after each row.
     */
    public static double pieceEarned(SkyDb D, long workerId, String from, String to) {
        double total = 0;
        for (SkyDb.Row r : D.query("SELECT * FROM labourDays WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
                String.valueOf(workerId), from == null ? "0000-01-01" : from, to == null ? "9999-12-31" : to)) {
            // These are the wage rows posted by approvePayroll, whose base wage and overtime
            // calcPayroll already counts from attendance.
            if (r.s("note").startsWith("CP payroll")) continue; // never double count
            total = r2(total + effQty(r) * effRate(r));
        }
        return total;
    }

    /**
     * Covers all dates and keeps the "CP payroll" wage rows, so this is the worker's full posted
     * earning, unlike pieceEarned.
     */
    public static double allLabourEarned(SkyDb D, long workerId) {
        double total = 0;
        for (SkyDb.Row r : D.query("SELECT * FROM labourDays WHERE labourId=? AND present=1", String.valueOf(workerId)))
            total = r2(total + effQty(r) * effRate(r));
        return total;
    }

    // ---- labour earning auto-post: one labourDays row per call ----
    static long postEarning(SkyDb D, long workerId, String date, long itemId, String itemName,
                             double qty, double rate, String note) {
        // Quantity and rate go into both column pairs so effQty and effRate read the same figures
        // whichever pair a reader checks. The returned id is what payroll runs and theka entries
        // keep as their link to this row.
        ContentValues ld = new ContentValues();
        ld.put("labourId", workerId);
        ld.put("workDate", date);
        ld.put("present", 1);
        ld.put("bagsProduced", qty);  ld.put("ratePerBag", rate);
        ld.put("itemId", itemId);
        ld.put("itemName", itemName == null ? "" : itemName);
        ld.put("qtyProduced", qty);   ld.put("ratePerItem", rate);
        ld.put("note", note == null ? "" : note);
        ld.put("createdAt", SkyDb.nowIso());
        return D.insert("labourDays", ld);
    }

    /**
     * Only role 0 passes. The kind must be advance, extra or deduction, the amount must be
     * positive, and the date must not fall in a locked run. A paid but unlocked run does not block
     * it.
     */
    public static String addAdvance(SkyDb D, int role, long workerId, String date, String kind,
                                     double amount, String note, String recoveryMode, double recoveryAmount) {
        if (!can(role, "approve")) return "forbidden";
        if (worker(D, workerId) == null) return "worker";
        if (!"advance".equals(kind) && !"extra".equals(kind) && !"deduction".equals(kind)) return "kind";
        if (amount <= 0) return "amount";
        if (payrollLockedFor(D, workerId, date)) return "locked";

        long advId;
        ContentValues av = new ContentValues();
        av.put("workerId", workerId);
        av.put("advDate", date);
        av.put("kind", kind);
        av.put("amountPkr", amount);
        av.put("note", note == null ? "" : note);
        av.put("createdAt", SkyDb.nowIso());
        // Recovery starts at zero. approvePayroll adds to recoveredPkr and reopenPayroll subtracts
        // from it.
        av.put("recoveredPkr", 0);
        // A null mode is stored as "full", so recoverySuggestion takes the whole remainder of this
        // advance in the next run.
        av.put("recoveryMode", recoveryMode == null ? "full" : recoveryMode);
        av.put("recoveryAmount", recoveryAmount);
        advId = D.insert("cpAdvances", av);

        // The kind itself becomes the audit action name.
        audit(D, kind, advId, workerName(D, workerId) + " " + amount);
        return null;
    }

    /**
     * Only advance rows count, never extra or deduction. Each remainder is floored at 0, so an
     * over-recovered advance cannot offset others. For example, 5000 with 2000 recovered adds
     * 3000.
     */
    public static double openAdvanceRemaining(SkyDb D, long workerId) {
        double total = 0;
        for (SkyDb.Row a : D.query("SELECT * FROM cpAdvances WHERE workerId=? AND kind='advance'", String.valueOf(workerId)))
            total = r2(total + Math.max(0, a.d("amountPkr") - a.d("recoveredPkr")));
        return total;
    }

    public static class Recovery {
        public double total;
        /**
         * Amounts are kept as whole hundredths so they fit the long[] pair with the advance id.
         * snapshotOf divides them back into rupees.
         */
        public List<long[]> parts = new ArrayList<>(); // {advId, amountHundredths}
    }

    /** Oldest advance first. recoveryMode "full" (or empty) takes the whole remainder;
     *  otherwise recoveryAmount caps the slice taken per period. */
    public static Recovery recoverySuggestion(SkyDb D, long workerId) {
        // Computed from the advance rows alone, with no reference to the period's earnings or
        // dates. For example, remaining 4000 with a non-full mode and recoveryAmount 1500 takes
        // 1500, while recoveryAmount 0 takes all 4000.
        Recovery r = new Recovery();
        for (SkyDb.Row a : D.query("SELECT * FROM cpAdvances WHERE workerId=? AND kind='advance' ORDER BY id",
                String.valueOf(workerId))) {
            double remaining = r2(a.d("amountPkr") - a.d("recoveredPkr"));
            // Fully recovered advances are skipped, and so are ones recovered past their amount.
            if (remaining <= 0) continue;
            double take = "full".equals(a.s("recoveryMode")) || a.s("recoveryMode").isEmpty()
                    ? remaining
                    : Math.min(a.d("recoveryAmount") > 0 ? a.d("recoveryAmount") : remaining, remaining);
            if (take > 0) {
                r.total = r2(r.total + take);
                // Math.round on hundredths turns, for example, 1500.5 into 150050.
                r.parts.add(new long[]{ a.id, Math.round(take * 100) });
            }
        }
        return r;
    }

    // ---- Khata (per-worker ledger) ----
    public static class KhataLine { public String date, desc; public double debit, credit, balance; }
    /**
     * balance is debits minus credits, so a positive value is what the business still owes the
     * worker. advRemaining is the open advance total, given separately from balance.
     */
    public static class Khata {
        public List<KhataLine> lines = new ArrayList<>();
        public double earned, advances, extras, deductions, paid, balance, advRemaining;
    }

    public static Khata khata(SkyDb D, long workerId) {
        // Merges present labourDays earnings, advance-table rows and payments into one date-sorted
        // list with a running balance. Every number is read from stored rows.
        Khata ko = new Khata();
        List<KhataLine> raw = new ArrayList<>();
        // This includes the wage rows posted by approvePayroll and the rows from theka entries and
        // work orders, since all of them are present labourDays rows.
        for (SkyDb.Row r : D.query("SELECT * FROM labourDays WHERE labourId=? AND present=1 ORDER BY workDate, id", String.valueOf(workerId))) {
            double amt = r2(effQty(r) * effRate(r));
            ko.earned = r2(ko.earned + amt);
            KhataLine ln = new KhataLine();
            ln.date = r.s("workDate");
            // Falls back to the note when the row has no item name, for example "CP payroll
            // 2024-05-01..2024-05-07 run#3".
            ln.desc = r.s("itemName").isEmpty() ? r.s("note") : r.s("itemName");
            ln.debit = amt;
            raw.add(ln);
        }
        for (SkyDb.Row a : D.query("SELECT * FROM cpAdvances WHERE workerId=? ORDER BY advDate, id", String.valueOf(workerId))) {
            KhataLine ln = new KhataLine();
            ln.date = a.s("advDate");
            ln.desc = a.s("note");
            // extra is a debit (owed to the worker); deduction and advance are credits.
            if ("extra".equals(a.s("kind"))) { ko.extras = r2(ko.extras + a.d("amountPkr")); ln.debit = a.d("amountPkr"); if (ln.desc.isEmpty()) ln.desc = "extra"; }
            else if ("deduction".equals(a.s("kind"))) { ko.deductions = r2(ko.deductions + a.d("amountPkr")); ln.credit = a.d("amountPkr"); if (ln.desc.isEmpty()) ln.desc = "deduction"; }
            else { ko.advances = r2(ko.advances + a.d("amountPkr")); ln.credit = a.d("amountPkr"); if (ln.desc.isEmpty()) ln.desc = "advance"; }
            raw.add(ln);
        }
        // Payments are credits. A blank note is shown as "payment".
        for (SkyDb.Row pm : D.query("SELECT * FROM labourPayments WHERE labourId=? ORDER BY paymentDate, id", String.valueOf(workerId))) {
            ko.paid = r2(ko.paid + pm.d("amountPkr"));
            KhataLine ln = new KhataLine();
            ln.date = pm.s("paymentDate");
            ln.desc = pm.s("note").isEmpty() ? "payment" : pm.s("note");
            ln.credit = pm.d("amountPkr");
            raw.add(ln);
        }
        // Stable sort by date, then compute the running balance in that order.
        Collections.sort(raw, new Comparator<KhataLine>() {
            @Override public int compare(KhataLine a, KhataLine b) { return a.date.compareTo(b.date); }
        });
        double bal = 0;
        for (KhataLine ln : raw) {
            // For example, an earning of 3000, an advance of 1000 and a payment of 1500 on
            // successive days give balances of 3000, 2000 and 500.
            bal = r2(bal + ln.debit - ln.credit);
            ln.balance = bal;
            ko.lines.add(ln);
        }
        ko.balance = bal;
        ko.advRemaining = openAdvanceRemaining(D, workerId);
        return ko;
    }

    // ---- payroll calc + snapshot + state machine ----
    public static class Calc {
        /**
         * gross is base wage + piece + overtime. allowances and deductions come from extra and
         * deduction rows dated in the period, and net also subtracts advRecovery.
         */
        public double units, baseWage, piece, otPay, allowances, deductions, advRecovery, gross, net, otHours;
        public int present, half, paidLeave, absent;
    }

    public static Calc calcPayroll(SkyDb D, long workerId, String from, String to) {
        Calc c = new Calc();
        SkyDb.Row w = worker(D, workerId);
        // An unknown worker yields an all-zero Calc rather than an error.
        if (w == null) return c;
        AttSummary s = attSummary(D, workerId, from, to);
        c.units = s.units; c.present = s.present; c.half = s.half; c.paidLeave = s.paidLeave; c.absent = s.absent;
        double dailyWage = w.d("dailyWagePkr");
        // Uses the worker's current daily wage with the units stored on attendance rows. For
        // example, 5.5 units at 1200 gives 6600.
        c.baseWage = r2(s.units * dailyWage);
        c.piece = pieceEarned(D, workerId, from, to);
        c.otHours = s.otHours;
        // A zero or negative basis falls back to 8 hours, which avoids dividing by zero below.
        double basis = getSetD(D, "otBasisHours", 8.0); if (basis <= 0) basis = 8.0;
        double mult = getSetD(D, "otMultiplier", 1.5);
        // The hourly rate is the daily wage divided by the basis hours, then scaled by the
        // multiplier. For example, 3 hours × (1200 / 8) × 1.5 = 675.
        c.otPay = r2(s.otHours * (dailyWage / basis) * mult);
        c.gross = r2(c.baseWage + c.piece + c.otPay);
        // Only rows dated inside the period count here. Advance-kind rows are skipped because they
        // are handled through advRecovery.
        for (SkyDb.Row a : D.query("SELECT * FROM cpAdvances WHERE workerId=? AND advDate>=? AND advDate<=?", String.valueOf(workerId), from, to)) {
            if ("extra".equals(a.s("kind"))) c.allowances = r2(c.allowances + a.d("amountPkr"));
            else if ("deduction".equals(a.s("kind"))) c.deductions = r2(c.deductions + a.d("amountPkr"));
        }
        // Covers every open advance of the worker, not only those dated inside the period.
        c.advRecovery = recoverySuggestion(D, workerId).total;
        // net = gross + allowances − deductions − advance recovery.
        c.net = r2(c.gross + c.allowances - c.deductions - c.advRecovery);
        return c;
    }

    /** Snapshot JSON frozen at generation time; advParts amounts are in rupees. */
    static String snapshotOf(Calc c, Recovery r, String extra) {
        // Builds the JSON by hand from Java's double-to-string form, so 6600 appears as 6600.0.
        // extra, when given, is appended raw and must already be a valid "key":value fragment.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"units\":").append(c.units)
          .append(",\"present\":").append(c.present)
          .append(",\"half\":").append(c.half)
          .append(",\"paidLeave\":").append(c.paidLeave)
          .append(",\"absent\":").append(c.absent)
          .append(",\"baseWage\":").append(c.baseWage)
          .append(",\"piece\":").append(c.piece)
          .append(",\"otHours\":").append(c.otHours)
          .append(",\"otPay\":").append(c.otPay)
          .append(",\"gross\":").append(c.gross)
          .append(",\"allowances\":").append(c.allowances)
          .append(",\"deductions\":").append(c.deductions)
          .append(",\"advRecovery\":").append(c.advRecovery)
          .append(",\"net\":").append(c.net)
          .append(",\"advParts\":[");
        for (int i = 0; i < r.parts.size(); i++) {
            if (i > 0) sb.append(",");
            // The {"advId":N,"amount":X} form, with no spaces, is exactly what the patterns in
            // approvePayroll and reopenPayroll search for. The two must stay in step with this
            // writer. For example, 150000 hundredths is written as 1500.0.
            sb.append("{\"advId\":").append(r.parts.get(i)[0]).append(",\"amount\":").append(r.parts.get(i)[1] / 100.0).append("}");
        }
        sb.append("]");
        if (extra != null) sb.append(",").append(extra);
        sb.append("}");
        return sb.toString();
    }

    /**
     * A plain text test for "key":1 with no spaces, which is the form reopenPayroll writes.
     */
    static boolean snapFlag(String s, String key) { return s != null && s.contains("\"" + key + "\":1"); }
    static double snapNum(String s, String key) {
        if (s == null) return 0;
        // Takes the first occurrence of the key. The value is parsed through Ui.parse with 0
        // passed as the fallback, and a missing key or null snapshot gives 0.
        Matcher m = Pattern.compile("\"" + key + "\":(-?[0-9.]+)").matcher(s);
        return m.find() ? Ui.parse(m.group(1), 0) : 0;
    }

    public static Object[] generatePayroll(SkyDb D, int role, long workerId, String from, String to, String cycle) {
        // Returns {code, row}. On "duplicate" the second element is the existing run, so a caller
        // can open it instead.
        if (!can(role, "approve")) return new Object[]{ "forbidden", null };
        if (worker(D, workerId) == null) return new Object[]{ "worker", null };
        if (from == null || to == null || from.compareTo(to) > 0) return new Object[]{ "range", null };
        // Only an identical from/to pair counts as a duplicate. Superseded runs are ignored, which
        // lets regeneratePayroll create a new run for the same dates.
        SkyDb.Row dup = D.one("SELECT * FROM cpPayrolls WHERE workerId=? AND fromDate=? AND toDate=? AND status!='superseded'",
                String.valueOf(workerId), from, to);
        if (dup != null) return new Object[]{ "duplicate", dup };
        Calc c = calcPayroll(D, workerId, from, to);
        // The parts come from the same advance rows as calc's advRecovery total. approvePayroll
        // later marks exactly these parts as recovered.
        Recovery r = recoverySuggestion(D, workerId);
        ContentValues pv = new ContentValues();
        pv.put("workerId", workerId); pv.put("cycle", cycle == null ? "custom" : cycle);
        pv.put("fromDate", from); pv.put("toDate", to); pv.put("status", "draft");
        // dedPkr holds deductions plus recovery. Allowances are not subtracted there, but they are
        // already added into netPkr.
        pv.put("grossPkr", c.gross); pv.put("dedPkr", r2(c.deductions + c.advRecovery));
        pv.put("netPkr", c.net); pv.put("paidPkr", 0);
        pv.put("snapshotJson", snapshotOf(c, r, null)); pv.put("createdAt", SkyDb.nowIso());
        long id = D.insert("cpPayrolls", pv);
        audit(D, "payroll-generate", id, workerName(D, workerId) + " " + from + " – " + to + " net " + c.net);
        // The run is re-read so the caller gets the stored row with its new id.
        return new Object[]{ null, D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(id)) };
    }

    public static String approvePayroll(SkyDb D, int role, long payrollId) {
        // Only role 0 may approve, and only a draft can be approved. The run's period and amounts
        // come from the stored snapshot, not from a new calculation.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row p = D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(payrollId));
        if (p == null) return "run";
        if (!"draft".equals(p.s("status"))) return "status";
        // Post the period's wage (base + overtime) as one earning row; piece work is
        // already in labourDays and extras/deductions already appear in the khata.
        String snap = p.s("snapshotJson");
        // Floored at 0. With the example figures, 6600 + 675 posts one labourDays row of quantity
        // 7275 at rate 1.
        double toKhata = Math.max(0, r2(snapNum(snap, "baseWage") + snapNum(snap, "otPay")));
        long earnId = 0;
        if (toKhata > 0) {
            // Dated on the period's last day. The "CP payroll" prefix keeps pieceEarned from
            // counting this row again, and the run number lets it be traced back to this run.
            earnId = postEarning(D, p.l("workerId"), p.s("toDate"), 0, "", toKhata, 1,
                    "CP payroll " + p.s("fromDate") + ".." + p.s("toDate") + " run#" + payrollId);
        }
        // Parse the per-advance parts recorded at generation time and mark recovered now.
        Matcher mm = Pattern.compile("\\{\"advId\":(\\d+),\"amount\":([0-9.]+)\\}").matcher(snap);
        while (mm.find()) {
            SkyDb.Row ad = D.one("SELECT * FROM cpAdvances WHERE id=?", mm.group(1));
            if (ad != null) {
                ContentValues av = new ContentValues();
                // Adds each recorded part to the advance's recovered amount. The draft check above
                // stops a second approval from adding the same parts twice.
                av.put("recoveredPkr", r2(ad.d("recoveredPkr") + Ui.parse(mm.group(2), 0)));
                D.update("cpAdvances", av, ad.id);
            }
        }
        // earnDayId stays 0 when no wage row was posted, and reopenPayroll then skips the delete.
        ContentValues pv = new ContentValues(); pv.put("status", "approved"); pv.put("earnDayId", earnId);
        D.update("cpPayrolls", pv, payrollId);
        audit(D, "payroll-approve", payrollId, workerName(D, p.l("workerId")));
        return null;
    }

    /** One LabourPayment posted per tap (partial payment allowed). paidPkr
     *  accumulates; auto-flips to "paid" once paidPkr reaches netPkr. */
    public static String payPayroll(SkyDb D, int role, long payrollId, double amount, String payDate) {
        // Only approved runs can be paid. A zero, negative or NaN amount (the negated test also
        // catches NaN) means pay the whole remainder. For example, net 6075 with 2000 paid and
        // amount 0 pays 4075 and marks the run paid.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row p = D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(payrollId));
        if (p == null) return "run";
        if (!"approved".equals(p.s("status"))) return "status";
        double remaining = r2(p.d("netPkr") - p.d("paidPkr"));
        if (!(amount > 0)) amount = remaining;
        // Overpaying is refused, with a 1e-9 tolerance for rounding.
        if (amount <= 0 || amount > remaining + 1e-9) return "amount";
        ContentValues pv = new ContentValues();
        pv.put("labourId", p.l("workerId")); pv.put("amountPkr", amount);
        // A missing pay date falls back to the period's last day.
        pv.put("paymentDate", payDate == null || payDate.isEmpty() ? p.s("toDate") : payDate);
        // The note text is the key reopenPayroll uses to find and delete every payment made for
        // this run.
        pv.put("note", "CP payroll pay run#" + payrollId); pv.put("createdAt", SkyDb.nowIso());
        long payLabourId = D.insert("labourPayments", pv);
        ContentValues up = new ContentValues();
        double newPaid = r2(p.d("paidPkr") + amount);
        // payLabourId keeps only the latest payment's id. Earlier payments stay linked through the
        // note.
        up.put("paidPkr", newPaid); up.put("payLabourId", payLabourId);
        // Once the status flips to paid, further calls fail the approved check with "status".
        if (newPaid >= p.d("netPkr") - 1e-9) up.put("status", "paid");
        D.update("cpPayrolls", up, payrollId);
        audit(D, "payroll-pay", payrollId, workerName(D, p.l("workerId")) + " " + amount);
        return null;
    }

    public static String lockPayroll(SkyDb D, int role, long payrollId) {
        // Locking is allowed from approved or paid. A locked run blocks attendance, advances, work
        // approvals and theka changes for its dates, and it can no longer be paid.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row p = D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(payrollId));
        if (p == null) return "run";
        if (!"approved".equals(p.s("status")) && !"paid".equals(p.s("status"))) return "status";
        ContentValues up = new ContentValues(); up.put("status", "locked");
        D.update("cpPayrolls", up, payrollId);
        audit(D, "payroll-lock", payrollId, workerName(D, p.l("workerId")));
        return null;
    }

    /** Reopens a non-draft, non-superseded payroll as draft: deletes its posted
     *  earning and payment rows, reverses its advance recoveries and stamps the
     *  reason into the snapshot. */
    public static String reopenPayroll(SkyDb D, int role, long payrollId, String reason) {
        // Any status other than draft or superseded can be reopened, including locked runs. A
        // non-blank reason is required, and it is checked before the status.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row p = D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(payrollId));
        if (p == null) return "run";
        if (reason == null || reason.trim().isEmpty()) return "reason-required";
        if ("superseded".equals(p.s("status")) || "draft".equals(p.s("status"))) return "status";
        // Removes the wage row that approvePayroll posted, when there is one.
        if (p.l("earnDayId") > 0) D.delete("labourDays", p.l("earnDayId"));
        // Deletes every payment whose note names this run, so partial payments are all undone too.
        for (SkyDb.Row pm : D.query("SELECT * FROM labourPayments WHERE labourId=? AND note=?",
                String.valueOf(p.l("workerId")), "CP payroll pay run#" + payrollId))
            D.delete("labourPayments", pm.id);
        // Reverse advance-recovery marks by parsing advParts out of the snapshot.
        String snap = p.s("snapshotJson");
        Matcher mm = Pattern.compile("\\{\"advId\":(\\d+),\"amount\":([0-9.]+)\\}").matcher(snap);
        while (mm.find()) {
            SkyDb.Row ad = D.one("SELECT * FROM cpAdvances WHERE id=?", mm.group(1));
            if (ad != null) {
                ContentValues av = new ContentValues();
                // Subtracts each recorded part from the advance, floored at 0.
                av.put("recoveredPkr", Math.max(0, r2(ad.d("recoveredPkr") - Ui.parse(mm.group(2), 0))));
                D.update("cpAdvances", av, ad.id);
            }
        }
        // Stamp reopened/reopenReason into the snapshot.
        String newSnap = snap.replaceFirst("\\}$", Matcher.quoteReplacement(",\"reopened\":1,\"reopenReason\":\"" + esc(reason.trim()) + "\"}"));
        ContentValues pv = new ContentValues();
        // Clearing the links and paid amount makes the run look like a fresh draft, and approve
        // can run on it again.
        pv.put("status", "draft"); pv.put("paidPkr", 0); pv.put("earnDayId", 0); pv.put("payLabourId", 0);
        pv.put("snapshotJson", newSnap);
        D.update("cpPayrolls", pv, payrollId);
        audit(D, "payroll-reopen", payrollId, workerName(D, p.l("workerId")) + " | reason: " + reason.trim());
        return null;
    }

    /** Supersedes a reopened draft and generates a fresh payroll for the same period,
     *  linked to it by revisionOf. On failure the draft is restored. */
    public static Object[] regeneratePayroll(SkyDb D, int role, long payrollId) {
        // Only a draft carrying the reopened flag qualifies, so it must go through reopenPayroll
        // first.
        if (!can(role, "approve")) return new Object[]{ "forbidden", null };
        SkyDb.Row p = D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(payrollId));
        if (p == null) return new Object[]{ "run", null };
        boolean chained = "draft".equals(p.s("status"))
                && snapFlag(p.s("snapshotJson"), "reopened");
        if (!chained) return new Object[]{ "status", null };
        // The old run is marked superseded before generating. Otherwise generatePayroll's
        // duplicate check would find it for the same dates.
        ContentValues lock = new ContentValues();
        lock.put("status", "superseded");
        D.update("cpPayrolls", lock, payrollId);
        Object[] res = generatePayroll(D, role, p.l("workerId"), p.s("fromDate"),
                p.s("toDate"), p.s("cycle"));
        // On any error the old run goes back to draft and the error pair is returned unchanged.
        if (res[0] != null) {
            ContentValues unlock = new ContentValues();
            unlock.put("status", "draft");
            D.update("cpPayrolls", unlock, payrollId);
            return res;
        }
        // The new run is computed from current attendance, piece work and advances, including
        // recoveries that reopenPayroll reversed.
        SkyDb.Row fresh = (SkyDb.Row) res[1];
        ContentValues link = new ContentValues();
        link.put("revisionOf", payrollId);
        D.update("cpPayrolls", link, fresh.id);
        audit(D, "payroll-regenerate", fresh.id, "revision of " + payrollId);
        return new Object[]{ null, D.one("SELECT * FROM cpPayrolls WHERE id=?", String.valueOf(fresh.id)) };
    }

    // ---- work orders ----
    public static String approveWork(SkyDb D, int role, long workOrderId, double qtyThisBatch, String workDate) {
        // The batch must be positive, and the approved total may not pass the ordered quantity,
        // with a 1e-9 tolerance. For example, with 100 ordered and 60 approved, 50 is refused and
        // 40 completes the order.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row wo = D.one("SELECT * FROM cpWorkOrders WHERE id=?", String.valueOf(workOrderId));
        if (wo == null) return "workOrder";
        if (qtyThisBatch <= 0 || wo.d("approvedQty") + qtyThisBatch > wo.d("qty") + 1e-9) return "qty";
        if (worker(D, wo.l("workerId")) == null) return "worker";
        // A missing date means today, and the lock check uses that date.
        String date = workDate == null || workDate.isEmpty() ? SkyDb.today() : workDate;
        if (payrollLockedFor(D, wo.l("workerId"), date)) return "locked";
        // Posts the batch at the order's rate as an earning row. The work-order note does not
        // start with "CP payroll", so pieceEarned counts it.
        postEarning(D, wo.l("workerId"), date, 0, wo.s("itemText"), qtyThisBatch, wo.d("rate"),
                "Work order: " + wo.s("title"));
        double newApproved = r2(wo.d("approvedQty") + qtyThisBatch);
        ContentValues up = new ContentValues();
        up.put("approvedQty", newApproved);
        up.put("status", newApproved >= wo.d("qty") - 1e-9 ? "completed" : "inProgress");
        D.update("cpWorkOrders", up, workOrderId);
        audit(D, "work-approve", workOrderId, wo.s("title") + " " + qtyThisBatch);
        return null;
    }

    // ---- theka (contract work) ----

    /** Returns {primary unit id, unit name} for a product. */
    public static String[] thekaProductUnit(SkyDb D, long productId) {
        // An unknown product gives two empty strings. Otherwise the unit id comes from
        // UnitModel.pairOf and its name from UnitModel.nameOf.
        SkyDb.Row pr = D.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        if (pr == null) return new String[]{ "", "" };
        UnitModel.Pair pair = UnitModel.pairOf(pr);
        return new String[]{ pair.primary, UnitModel.nameOf(D, pair.primary) };
    }

    public static Object[] createTheka(SkyDb D, int role, long workerId, long productId, long projectId,
                                        double initialRate, String effectiveFrom, String unitLabel) {
        // Only role 0 may create, and the rate must be positive. A productId of 0 or less means no
        // product, and the unit label is then free text.
        if (!can(role, "approve")) return new Object[]{ "forbidden", null };
        if (worker(D, workerId) == null) return new Object[]{ "worker", null };
        if (initialRate <= 0) return new Object[]{ "rate", null };
        String unitId = "";
        if (unitLabel == null) unitLabel = "";
        if (productId > 0) {
            if (D.one("SELECT * FROM products WHERE id=?", String.valueOf(productId)) == null) return new Object[]{ "product", null };
            String[] pu = thekaProductUnit(D, productId);
            unitId = pu[0];
            // An explicit unit label wins over the product's unit name. The label appears only in
            // the audit text; the contract stores unitId.
            if (unitLabel.isEmpty()) unitLabel = pu[1];
        }
        final String label = unitLabel;
        final String date = effectiveFrom == null || effectiveFrom.isEmpty() ? SkyDb.today() : effectiveFrom;
        final ContentValues cv = new ContentValues();
        cv.put("workerId", workerId); cv.put("productId", productId); cv.put("unitId", unitId);
        cv.put("rate", initialRate); cv.put("projectId", projectId);
        cv.put("status", "active"); cv.put("createdAt", SkyDb.nowIso());
        final ContentValues rv = new ContentValues();
        rv.put("rate", initialRate); rv.put("fromDate", date); rv.put("createdAt", SkyDb.nowIso());
        // A one-element array lets the anonymous Runnable hand the new id back out.
        final long[] newId = { 0 };
        // The contract and its first rate row are inserted in one transaction, so thekaRateOn
        // finds rate history from the start date.
        D.runInTxn(new Runnable() { @Override public void run() {
            long id = D.insert("cpTheka", cv);
            rv.put("contractId", id);
            D.insert("cpThekaRates", rv);
            newId[0] = id;
            audit(D, "theka-create", id, workerName(D, workerId) + " @ " + initialRate + (label.isEmpty() ? "" : " / " + label));
        }});
        return new Object[]{ null, D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(newId[0])) };
    }

    public static double thekaRateOn(SkyDb D, long contractId, String date) {
        // Rows are sorted by fromDate, then id. The last one with fromDate on or before the date
        // wins, and dates before the first row use the first rate. For example, 50 from 2024-01-01
        // and 60 from 2024-03-01 give 50 on 2024-02-15 and 60 on 2024-03-01.
        List<SkyDb.Row> hist = D.query("SELECT * FROM cpThekaRates WHERE contractId=? ORDER BY fromDate, id", String.valueOf(contractId));
        // With no history the contract's cached rate is used. A missing contract gives 0, which
        // addThekaEntry rejects.
        if (hist.isEmpty()) { SkyDb.Row c = D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(contractId)); return c == null ? 0 : c.d("rate"); }
        double rate = hist.get(0).d("rate");
        for (SkyDb.Row h : hist) {
            // A null date compares as "", so only the first rate applies.
            if (h.s("fromDate").compareTo(date == null ? "" : date) <= 0) rate = h.d("rate");
            else break;
        }
        return rate;
    }

    public static String changeThekaRate(SkyDb D, int role, long contractId, double newRate, String effectiveFrom) {
        // Only role 0 may change a rate, and the new rate must be positive. A missing effective
        // date means today.
        if (!can(role, "approve")) return "forbidden";
        SkyDb.Row c = D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(contractId));
        if (c == null) return "contract";
        if (newRate <= 0) return "rate";
        String from = effectiveFrom == null || effectiveFrom.isEmpty() ? SkyDb.today() : effectiveFrom;
        SkyDb.Row old = D.one("SELECT * FROM cpThekaRates WHERE contractId=? AND fromDate=?", String.valueOf(contractId), from);
        if (old != null) {
            ContentValues up = new ContentValues(); up.put("rate", newRate);
            D.update("cpThekaRates", up, old.id);   // same fromDate edited in place
        } else {
            ContentValues ins = new ContentValues();
            ins.put("contractId", contractId); ins.put("rate", newRate);
            ins.put("fromDate", from); ins.put("createdAt", SkyDb.nowIso());
            D.insert("cpThekaRates", ins);
        }
        // refresh cached current rate
        ContentValues cu = new ContentValues(); cu.put("rate", thekaRateOn(D, contractId, SkyDb.today()));
        D.update("cpTheka", cu, contractId);
        audit(D, "theka-rate", contractId, newRate + " @ " + from);
        return null;
    }

    public static String setThekaStatus(SkyDb D, int role, long contractId, String status) {
        if (!can(role, "approve")) return "forbidden";
        // Only active or closed are accepted. addThekaEntry refuses contracts that are not active.
        if (!"active".equals(status) && !"closed".equals(status)) return "status";
        ContentValues up = new ContentValues(); up.put("status", status); D.update("cpTheka", up, contractId);
        audit(D, "theka-" + status, contractId, "");
        return null;
    }

    /**
     * Adds a daily theka entry. allowDuplicate permits a second entry for the same
     * contract and date.
     */
    public static Object[] addThekaEntry(SkyDb D, int role, long contractId, String date, double qty,
                                          boolean allowDuplicate) {
        // The checks run in order: contract, active, worker, date, quantity, lock, duplicate,
        // rate. The first failure is returned and nothing is written.
        SkyDb.Row c = D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(contractId));
        if (c == null) return new Object[]{ "contract", null };
        if (!"active".equals(c.s("status"))) return new Object[]{ "closed", null };
        if (worker(D, c.l("workerId")) == null) return new Object[]{ "worker", null };
        if (date == null || date.isEmpty()) return new Object[]{ "date", null };
        if (qty <= 0) return new Object[]{ "qty", null };
        if (payrollLockedFor(D, c.l("workerId"), date)) return new Object[]{ "locked", null };
        // With allowDuplicate set, a second entry for the same contract and date is added as a
        // separate row.
        int dupes = (int) D.sum("SELECT COUNT(*) FROM cpThekaEntries WHERE contractId=? AND entryDate=?", String.valueOf(contractId), date);
        if (dupes > 0 && !allowDuplicate) return new Object[]{ "duplicate", null };

        // The rate in force on the entry date is frozen on the entry. Later rate changes do not
        // alter it, and editThekaEntry keeps it.
        double rateSnapshot = thekaRateOn(D, contractId, date);
        if (rateSnapshot <= 0) return new Object[]{ "rate", null };

        long productId = c.l("productId");
        String productName = "";
        if (productId > 0) {
            SkyDb.Row pr = D.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
            if (pr != null) productName = pr.s("name");
        }
        // For example, 40 units at a rate of 55 posts an earning of 2200 and stores 2200 as the
        // entry amount.
        long earnDayId = postEarning(D, c.l("workerId"), date, productId, productName, qty, rateSnapshot,
                "Theka #" + contractId);
        // The new labourDays row is re-read and passed to LabourScr.applyLabourStock for the stock
        // posting.
        LabourScr.applyLabourStock(D, D.one("SELECT * FROM labourDays WHERE id=?", String.valueOf(earnDayId)),
                workerName(D, c.l("workerId")));
        ContentValues ce = new ContentValues();
        ce.put("contractId", contractId); ce.put("entryDate", date); ce.put("qty", qty);
        ce.put("rateSnapshot", rateSnapshot); ce.put("amountPkr", r2(qty * rateSnapshot));
        // labourDayId links the entry to its earning row, so edits and deletes can update or
        // remove it.
        ce.put("labourDayId", earnDayId); ce.put("createdAt", SkyDb.nowIso());
        long id = D.insert("cpThekaEntries", ce);
        audit(D, "theka-entry", id, workerName(D, c.l("workerId")) + " " + date + " " + qty + " x " + rateSnapshot);
        return new Object[]{ null, D.one("SELECT * FROM cpThekaEntries WHERE id=?", String.valueOf(id)) };
    }

    public static String editThekaEntry(SkyDb D, int role, long entryId, double newQty) {
        // Only the quantity can change. The rate stays at the entry's snapshot, and the amount is
        // recomputed from it.
        SkyDb.Row e = D.one("SELECT * FROM cpThekaEntries WHERE id=?", String.valueOf(entryId));
        if (e == null) return "entry";
        SkyDb.Row c = D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(e.l("contractId")));
        if (c == null) return "contract";
        if (cpEntryLocked(D, c.l("workerId"), e.s("entryDate"))) return "locked";
        if (newQty <= 0) return "qty";
        // Stock moves by the change only. For example, editing 40 to 35 posts −5. A zero change
        // skips the stock call.
        double diff = r2(newQty - e.d("qty"));
        if (c.l("productId") > 0 && diff != 0) {
            // adjust stock by the delta, not the full value.
            LabourScr.postLabourStock(D, c.l("productId"), diff, e.s("entryDate"), workerName(D, c.l("workerId")));
        }
        // keep both qty columns in sync on the mirrored LabourDay (effQty/effRate read).
        ContentValues ld = new ContentValues();
        ld.put("bagsProduced", newQty); ld.put("qtyProduced", newQty);
        ld.put("ratePerBag", e.d("rateSnapshot")); ld.put("ratePerItem", e.d("rateSnapshot"));
        // The mirrored earning row gets the same quantity and rate, so effQty and effRate match
        // the entry.
        D.update("labourDays", ld, e.l("labourDayId"));
        ContentValues ce = new ContentValues();
        ce.put("qty", newQty); ce.put("amountPkr", r2(e.d("rateSnapshot") * newQty));
        D.update("cpThekaEntries", ce, entryId);
        audit(D, "theka-entry-edit", entryId, e.d("qty") + " -> " + newQty);
        return null;
    }

    public static String deleteThekaEntry(SkyDb D, int role, long entryId) {
        // Checks run in order: entry, contract, lock.
        SkyDb.Row e = D.one("SELECT * FROM cpThekaEntries WHERE id=?", String.valueOf(entryId));
        if (e == null) return "entry";
        SkyDb.Row c = D.one("SELECT * FROM cpTheka WHERE id=?", String.valueOf(e.l("contractId")));
        if (c == null) return "contract";
        if (cpEntryLocked(D, c.l("workerId"), e.s("entryDate"))) return "locked";
        SkyDb.Row ld = D.one("SELECT * FROM labourDays WHERE id=?", String.valueOf(e.l("labourDayId")));
        // The stock reversal reads the labourDays row, so it runs before that row is deleted.
        LabourScr.reverseLabourStock(D, ld, workerName(D, c.l("workerId")));
        if (ld != null) D.delete("labourDays", ld.id);
        D.delete("cpThekaEntries", entryId);
        audit(D, "theka-entry-delete", entryId, e.s("entryDate") + " " + e.d("qty"));
        return null;
    }

    public static double[] thekaSummary(SkyDb D, long contractId) {
        // COALESCE makes a contract with no entries return 0 rather than null.
        double qty = D.sum("SELECT COALESCE(SUM(qty),0) FROM cpThekaEntries WHERE contractId=?", String.valueOf(contractId));
        double amt = D.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cpThekaEntries WHERE contractId=?", String.valueOf(contractId));
        return new double[]{ r2(qty), r2(amt) };
    }

    // ---- material use ----
    public static int matSign(String matType) { return "return".equals(matType) ? +1 : -1; }

    /**
     * Records one material movement for a project and posts a matching
     * stockAdjustments row. Unknown matType falls back to "consumption".
     */
    public static Object[] matUseApply(SkyDb D, int role, long projectId, String itemKind, long itemId,
                                        double qtyTyped, String typedUnitId, String matType, String useDate) {
        // Only role 0 may record material movements. itemKind "product" converts units. Any other
        // kind is looked up as a raw material with no conversion, factor 1, and the typed unit id
        // kept.
        if (!can(role, "approve")) return new Object[]{ "forbidden", null };
        boolean okType = false; for (String t : MAT_TYPES) if (t.equals(matType)) okType = true;
        if (!okType) matType = "consumption";
        if (qtyTyped <= 0) return new Object[]{ "qty", null };
        int sign = matSign(matType);
        String unitId = typedUnitId == null ? "" : typedUnitId;
        double qtyBase;
        double factor = 1.0;
        if ("product".equals(itemKind)) {
            SkyDb.Row pr = D.one("SELECT * FROM products WHERE id=?", String.valueOf(itemId));
            if (pr == null) return new Object[]{ "product", null };
            UnitModel.Pair pair = UnitModel.pairOf(pr);
            if (!unitId.isEmpty()) {
                // A typed unit with no conversion to the product's primary unit is refused.
                Double base = UnitModel.factorToPrimary(pair, unitId);
                if (base == null) return new Object[]{ "unit-noconvert", null };
                factor = base;
                // For example, a factor of 50 makes 3 typed units into 150 base units, and
                // consumption then posts −150.
                qtyBase = qtyTyped * factor;
            } else { unitId = pair.primary; qtyBase = qtyTyped; }
        } else {
            if (D.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(itemId)) == null) return new Object[]{ "product", null };
            qtyBase = qtyTyped;
        }
        // Auditable stock entry (stockAdjustments + baseQty/unitId/unitFactor).
        ContentValues sv = new ContentValues();
        // Exactly one of materialId and productId is set, and the other is 0.
        sv.put("materialId", "product".equals(itemKind) ? 0 : itemId);
        sv.put("productId", "product".equals(itemKind) ? itemId : 0);
        // qtyChange and baseQty carry the sign here. The cpMatUse row below stores baseQty
        // unsigned, and projectCosting applies the sign from matType.
        sv.put("qtyChange", sign * qtyBase);
        sv.put("adjDate", useDate == null ? SkyDb.today() : useDate);
        sv.put("note", "Contractor Pro material " + matType);
        sv.put("createdAt", SkyDb.nowIso());
        sv.put("unitId", unitId); sv.put("unitFactor", factor); sv.put("baseQty", sign * qtyBase);
        long adjId = D.insert("stockAdjustments", sv);
        ContentValues cu = new ContentValues();
        cu.put("projectId", projectId); cu.put("itemKind", itemKind); cu.put("itemId", itemId);
        cu.put("qty", qtyTyped); cu.put("unitId", unitId); cu.put("unitFactor", factor);
        cu.put("baseQty", qtyBase); cu.put("matType", matType);
        cu.put("useDate", useDate == null ? SkyDb.today() : useDate);
        // stockAdjId links the use row to its stock row.
        cu.put("stockAdjId", adjId); cu.put("createdAt", SkyDb.nowIso());
        long id = D.insert("cpMatUse", cu);
        audit(D, "material-" + matType, id, itemKind + "#" + itemId + " " + qtyTyped);
        return new Object[]{ null, D.one("SELECT * FROM cpMatUse WHERE id=?", String.valueOf(id)) };
    }

    // ---- reconciliation / costing ----
    public static class Costing { public double labour, materials, subBills, subAdvances, total; }

    public static Costing projectCosting(SkyDb D, long projectId, String from, String to) {
        // Empty or null bounds become open sentinel dates. Labour comes from attendance, theka and
        // work orders. Materials are costed at current purchase price. Subcontract bills and
        // advances come from contracts on this project.
        Costing c = new Costing();
        if (from == null || from.isEmpty()) from = "0000-01-01";
        if (to == null || to.isEmpty()) to = "9999-12-31";
        // labour from attendance on this project
        for (SkyDb.Row a : D.query("SELECT * FROM cpAttendance WHERE projectId=? AND attDate>=? AND attDate<=?",
                String.valueOf(projectId), from, to)) {
            SkyDb.Row w = worker(D, a.l("workerId"));
            // Attendance is priced at the worker's current daily wage, not the wage at the time.
            if (w != null) c.labour = r2(c.labour + a.d("units") * w.d("dailyWagePkr"));
        }
        // Theka amounts are the stored entry amounts, filtered by entry date and by the contract's
        // project.
        for (SkyDb.Row e : D.query("SELECT te.* FROM cpThekaEntries te JOIN cpTheka tk ON tk.id=te.contractId WHERE tk.projectId=? AND te.entryDate>=? AND te.entryDate<=?",
                String.valueOf(projectId), from, to)) c.labour = r2(c.labour + e.d("amountPkr"));
        // Work orders are not filtered by date. Each adds approvedQty × rate.
        for (SkyDb.Row wo : D.query("SELECT * FROM cpWorkOrders WHERE projectId=?", String.valueOf(projectId)))
            c.labour = r2(c.labour + r2(wo.d("approvedQty") * wo.d("rate")));
        // material used, at purchase cost
        for (SkyDb.Row mu : D.query("SELECT * FROM cpMatUse WHERE projectId=? AND useDate>=? AND useDate<=?",
                String.valueOf(projectId), from, to)) {
            if (!"product".equals(mu.s("itemKind"))) continue; // only products are costed
            SkyDb.Row pr = D.one("SELECT * FROM products WHERE id=?", String.valueOf(mu.l("itemId")));
            if (pr == null) continue;
            // For example, 150 base units at a purchase price of 12 cost 1800, and a return of the
            // same subtracts 1800. Raw materials are not costed.
            double cost = mu.d("baseQty") * pr.d("purchasePricePkr");
            // a return subtracts at purchase cost
            c.materials = r2(c.materials + ("return".equals(mu.s("matType")) ? -cost : cost));
        }
        // subcontractor-linked lines on this project
        HashSet<Long> subIds = new HashSet<>();
        for (SkyDb.Row sc : D.query("SELECT * FROM cpSubContracts WHERE projectId=?", String.valueOf(projectId))) {
            subIds.add(sc.l("subId"));
            for (SkyDb.Row b : D.query("SELECT * FROM cpSubBills WHERE subContractId=? AND billDate>=? AND billDate<=?",
                    String.valueOf(sc.id), from, to)) c.subBills = r2(c.subBills + b.d("amountPkr"));
        }
        // Advances are taken by subcontractor, not by contract, so every advance of theirs in the
        // date range counts.
        for (long sid : subIds)
            for (SkyDb.Row sa : D.query("SELECT * FROM cpSubAdvances WHERE subId=? AND advDate>=? AND advDate<=?",
                    String.valueOf(sid), from, to)) c.subAdvances = r2(c.subAdvances + sa.d("amountPkr"));
        // subAdvances is reported but left out of the total.
        c.total = r2(c.labour + c.materials + c.subBills);
        return c;
    }

    /** Balance summed across every contract for this subcontractor (not filtered to
     *  a single contract/project). */
    public static double subLedgerBalance(SkyDb D, long subId) {
        // Positive means more billed than advanced.
        double bills = 0;
        for (SkyDb.Row sc : D.query("SELECT * FROM cpSubContracts WHERE subId=?", String.valueOf(subId)))
            bills = r2(bills + D.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cpSubBills WHERE subContractId=?", String.valueOf(sc.id)));
        double adv = D.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cpSubAdvances WHERE subId=?", String.valueOf(subId));
        return r2(bills - adv);
    }

    public static double billNet(SkyDb D, SkyDb.Row bill) {
        // The retention percentage comes from cpContracts via the bill's contractId. No matching
        // contract means no retention. For example, 10000 at 5% retains 500, for a net of 9500.
        SkyDb.Row sc = D.one("SELECT * FROM cpContracts WHERE id=?", String.valueOf(bill.l("contractId")));
        double retention = sc == null ? 0 : r2(bill.d("amountPkr") * sc.d("retentionPct") / 100.0);
        return r2(bill.d("amountPkr") - retention);
    }

}
