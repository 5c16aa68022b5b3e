/*
 * Persists HsCore documents in SQLite, with one table per collection name given by the caller and
 * a key/value table named hs_settings. put copies a few document fields into their own columns
 * next to the full JSON and upserts the row. all reads back only the JSON column in rowid order
 * and parses each value into a map. remove deletes rows by id, and getKv/putKv read and upsert
 * single settings.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** HsCore.Store backed by SQLite tables; each document is kept as JSON in the "data" column. */
public final class HsDbStore implements HsCore.Store {
    private final SkyDb db;
    public HsDbStore(SkyDb db) { this.db = db; }

    @Override public List<Map<String, Object>> all(String col) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (SkyDb.Row r : db.query("SELECT data FROM " + col + " ORDER BY rowid")) {
            String s = r.s("data");
            // Rows whose data is null or empty are skipped, so the list can be shorter than the
            // table.
            if (s != null && !s.isEmpty()) out.add(MmJson.parseObj(s));
        }
        return out;
    }

    @Override public void put(String col, Map<String, Object> doc) {
        SQLiteDatabase conn = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", MmCore.str(doc.get("id")));
        // created_at falls back from createdAt to at, then to the current time. For example, a
        // document with only at stores that value. updated_at then defaults to created_at, so a
        // first save has matching stamps.
        String createdAt = doc.get("createdAt") != null ? MmCore.str(doc.get("createdAt"))
                : (doc.get("at") != null ? MmCore.str(doc.get("at")) : MmCore.nowIso());
        cv.put("created_at", createdAt);
        cv.put("updated_at", doc.get("updatedAt") != null ? MmCore.str(doc.get("updatedAt")) : createdAt);
        if (doc.get("deletedAt") == null) cv.putNull("deleted_at"); else cv.put("deleted_at", MmCore.str(doc.get("deletedAt")));
        cv.put("status", doc.get("status") != null ? MmCore.str(doc.get("status")) : "");
        cv.put("data", MmJson.stringify(doc));
        // CONFLICT_REPLACE turns the insert into an upsert: a row that clashes on a unique key is
        // replaced instead of the insert failing.
        conn.insertWithOnConflict(col, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override public void remove(String col, String id) {
        db.getWritableDatabase().delete(col, "id=?", new String[]{id});
    }

    @Override public String getKv(String key) {
        SkyDb.Row r = db.one("SELECT value FROM hs_settings WHERE key=?", key);
        // null is returned both when no row exists and when the stored value is SQL NULL.
        return (r == null || r.isNull("value")) ? null : r.s("value");
    }

    @Override public void putKv(String key, String value) {
        SQLiteDatabase conn = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        String now = MmCore.nowIso();
        cv.put("created_at", now);
        cv.put("updated_at", now);
        // The whole row is replaced, so created_at is reset to now on every write of a key.
        cv.put("status", "");
        conn.insertWithOnConflict("hs_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
