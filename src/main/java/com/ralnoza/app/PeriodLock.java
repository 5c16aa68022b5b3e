package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Fiscal-period locks.
 *
 * Once a date range is {status:"closed"}, {@link #refuseIfLocked} refuses
 * saves dated inside it and toasts the locked range. A closed period only
 * reopens through {@link #reopen}, which flips the row to {status:"reopened"}
 * (kept as history) instead of deleting it.
 *
 * Locks are stored as JSON blobs in the periodLocks table and filtered in Java.
 */
public final class PeriodLock {

    private PeriodLock() {}

    public static final String TABLE = "periodLocks";

    /**
     * Null becomes "", so a missing key compares as an empty string and never throws.
     */
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** Every lock row (closed and reopened), newest "from" first. */
    public static List<Map<String, Object>> all(SkyDb db) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        try {
            for (SkyDb.Row r : db.query(
                    "SELECT data FROM " + TABLE + " ORDER BY rowid")) {
                String data = r.s("data");
                if (data == null || data.isEmpty()) continue;
                try {
                    out.add(MmJson.parseObj(data));
                } catch (Exception skip) { /* a corrupt row is skipped, not fatal */ }
            }
        } catch (Exception e) { /* a failed query yields no locks */ }
        // Sorts by a descending string compare on "from". For ISO dates this puts the later start
        // first, and a lock with an empty "from" sorts last.
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> x, Map<String, Object> y) {
                return str(y.get("from")).compareTo(str(x.get("from")));
            }
        });
        return out;
    }

    /** The closed lock that covers ISO date {@code iso}, or null when the date
     *  is open for business. Reopened locks are ignored. */
    public static Map<String, Object> lockFor(SkyDb db, String iso) {
        if (db == null || iso == null || iso.isEmpty()) return null;
        // "all" is newest-from first, so the first match covers the most recent
        // period containing the date.
        for (Map<String, Object> lk : all(db)) {
            if (!"closed".equals(str(lk.get("status")))) continue;
            String from = str(lk.get("from"));
            String to = str(lk.get("to"));
            // A lock missing either bound never covers any date.
            if (from.isEmpty() || to.isEmpty()) continue;
            // Both bounds are inclusive and compared as plain strings, so from, to and iso must
            // share the same ISO form.
            if (from.compareTo(iso) <= 0 && iso.compareTo(to) <= 0) return lk;
        }
        return null;
    }

    /** True while a closed lock covers {@code iso}. */
    public static boolean isLocked(SkyDb db, String iso) {
        return lockFor(db, iso) != null;
    }

    private static void put(SkyDb db, Map<String, Object> m) {
        SQLiteDatabase w = db.getWritableDatabase();
        // Writing is delete-then-insert on id, so saving an existing lock replaces its row. For a
        // new id, the delete removes nothing.
        w.delete(TABLE, "id=?", new String[]{ str(m.get("id")) });
        ContentValues cv = new ContentValues();
        cv.put("id", str(m.get("id")));
        // The lock JSON itself carries closedAt/updatedAt; these columns mirror them.
        cv.put("created_at", str(m.get("closedAt")));
        cv.put("updated_at", str(m.get("updatedAt")));
        cv.putNull("deleted_at");
        // The status column mirrors the status inside the JSON blob.
        cv.put("status", str(m.get("status")));
        cv.put("data", MmJson.stringify(m));
        w.insert(TABLE, null, cv);
    }

    /** Close the from..to range. Returns the new lock id. */
    public static String addLock(SkyDb db, String from, String to,
                                 String reason, String closedBy) {
        String now = SkyDb.nowIso();
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The id is "pl-" followed by the first 16 hex characters of a random UUID with its dashes
        // removed.
        String id = "pl-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        m.put("id", id);
        m.put("from", from);
        m.put("to", to);
        // A new lock is closed at once, and from and to are stored exactly as given.
        m.put("status", "closed");
        m.put("reason", reason == null ? "" : reason);
        m.put("closedBy", closedBy == null ? "" : closedBy);
        m.put("closedAt", now);
        m.put("reopenedBy", "");
        m.put("reopenedAt", "");
        m.put("reopenReason", "");
        m.put("snapshotHash", "");
        m.put("updatedAt", now);
        put(db, m);
        return id;
    }

    /** Reopen a lock: marks the row {status:"reopened"} and keeps it as
     *  history; nothing is deleted. */
    public static void reopen(SkyDb db, String lockId, String reason,
                              String reopenedBy) {
        // The lock is looked up by id through all(). An unknown id changes nothing, and reopening
        // a lock that is already reopened rewrites its reopen fields.
        for (Map<String, Object> lk : all(db)) {
            if (!lockId.equals(str(lk.get("id")))) continue;
            lk.put("status", "reopened");
            lk.put("reopenedBy", reopenedBy == null ? "" : reopenedBy);
            lk.put("reopenedAt", SkyDb.nowIso());
            lk.put("reopenReason", reason == null ? "" : reason);
            lk.put("updatedAt", SkyDb.nowIso());
            put(db, lk);
            return;
        }
    }

    /** The save-refuse gate. When {@code dateIso} falls inside a closed lock this
     *  writes a {@code period-lock-block} audit row naming the locked range,
     *  toasts a message and returns true — the caller must refuse the save.
     *  Returns false (and does nothing) for open dates. */
    public static boolean refuseIfLocked(MainActivity a, SkyDb db,
                                         String dateIso, String actorName) {
        // A null or empty date never counts as locked, so it returns false here.
        Map<String, Object> lk = lockFor(db, dateIso);
        if (lk == null) return false;
        String from = str(lk.get("from"));
        String to = str(lk.get("to"));
        // The audit row is written before the toast and carries entity id 0.
        SkyDb.audit(db.getWritableDatabase(),
                actorName == null ? "" : actorName,
                "period-lock-block", 0L,
                "locked " + from + ".." + to
                        + (str(lk.get("reason")).isEmpty() ? ""
                                : " (" + str(lk.get("reason")) + ")"), "");
        Ui.toast(a, Str.t("error.date.in.locked.period.1") + Ui.fmtDate(from)
                + Str.t("error.date.in.locked.period.2") + Ui.fmtDate(to) + Str.t("error.date.in.locked.period.3"));
        return true;
    }
}
