package com.ralnoza.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Fiscal-year close gate over AdvancedAcct's periodChecklist. It renders no UI and
 *  mutates no data. Only a failed journal check blocks the close; failed bank
 *  and negstock checks are collected as warnings. */
public class FiscalClose {

    public static class Gate {
        public List<AdvancedAcct.CheckRow> rows = new ArrayList<AdvancedAcct.CheckRow>();
        public List<AdvancedAcct.CheckRow> warnings = new ArrayList<AdvancedAcct.CheckRow>();
        public boolean hardOk;

        /** Plain-text rendering of every check row. */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            for (AdvancedAcct.CheckRow r : rows) {
                if (sb.length() > 0) sb.append('\n');
                // Each row is prefixed with ✓ when ok and ✗ when failed.
                sb.append(r.ok ? "\u2713 " : "\u2717 ").append(r.detail);
            }
            return sb.toString();
        }

        /** Informational warnings — never block the close. */
        public String warningSummary() {
            StringBuilder sb = new StringBuilder();
            for (AdvancedAcct.CheckRow r : warnings) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("\u2022 ").append(r.detail);
            }
            return sb.toString();
        }
    }

    public static Gate fyCloseGate(SkyDb db, String fromIso, String toIso) {
        Gate g = new Gate();
        // The checklist result replaces the empty list. The period-lock row is then appended after
        // it.
        g.rows = AdvancedAcct.periodChecklist(db, fromIso, toIso);

        // Period-lock overlap with the year — informational only: counts the
        // closed locks overlapping the year, always ok, never added to warnings.
        AdvancedAcct.CheckRow fy = new AdvancedAcct.CheckRow();
        fy.key = "periodlocks";
        long locked = 0;
        for (Map<String, Object> lk : PeriodLock.all(db)) {
            if (!"closed".equals(String.valueOf(lk.get("status")))) continue;
            String lf = String.valueOf(lk.get("from"));
            String lt = String.valueOf(lk.get("to"));
            // Counts a lock as overlapping when it ends on or after the year start and begins on
            // or before the year end, with both ends inclusive.
            if (lt.compareTo(fromIso) >= 0 && lf.compareTo(toIso) <= 0) locked++;
        }
        fy.count = locked;
        // This row is always ok, so it never blocks the close and never becomes a warning.
        fy.ok = true;
        fy.detail = locked == 0
                ? "کوئی مدت تالا اس سال سے نہیں ٹکراتا"
                : locked + " بند مدت تالے اس سال سے ٹکراتے ہیں (اطلاع — رکاوٹ نہیں)";
        g.rows.add(fy);

        // Split into blockers / warnings: only the journal check gates close.
        g.hardOk = true;
        for (AdvancedAcct.CheckRow r : g.rows) {
            boolean core = "journal".equals(r.key);
            if (core && !r.ok) g.hardOk = false;
            // Failed bank or negstock rows become warnings. Failed rows with other keys neither
            // block nor warn, though summary() still lists them.
            boolean warn = "bank".equals(r.key) || "negstock".equals(r.key);
            if (warn && !r.ok) g.warnings.add(r);
        }
        return g;
    }

    /** The gate's blocking verdict. */
    public static boolean canClose(Gate g) {
        // A null gate never permits the close.
        return g != null && g.hardOk;
    }
}
