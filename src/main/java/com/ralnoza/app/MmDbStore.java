/*
 * Stores MmCore records in SQLite tables through SkyDb, one row per record. put writes the whole
 * record as JSON in the data column and copies id, timestamps, deleted_at and status into their
 * own columns. all parses only data back, so the other columns are not read here. getKv and putKv
 * keep string settings in the mm_settings table.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLite-backed Store. Every row keeps the full record as a JSON `data` blob,
 * with the framework columns derived from the record in `put`.
 */
public final class MmDbStore implements MmCore.Store {

    private final SkyDb db;

    public MmDbStore(SkyDb db) { this.db = db; }

    /** All records, insertion order, minus rows without a data blob. */
    public List<Map<String, Object>> all(String table) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // Only data is selected, and each non-empty value is parsed by MmJson.parseObj into its
        // own map.
        for (SkyDb.Row r : db.query("SELECT data FROM " + table + " ORDER BY rowid")) {
            String data = r.s("data");
            if (data != null && !data.isEmpty()) out.add(MmJson.parseObj(data));
        }
        return out;
    }

    public void put(String table, Map<String, Object> rec) {
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", MmCore.str(rec.get("id")));
        // created_at falls back from createdAt to at and then to the current time, and updated_at
        // falls back to that value, so a record with no timestamps gets two equal ones.
        String createdAt = rec.get("createdAt") != null ? MmCore.str(rec.get("createdAt"))
                : (rec.get("at") != null ? MmCore.str(rec.get("at")) : MmCore.nowIso());
        cv.put("created_at", createdAt);
        cv.put("updated_at", rec.get("updatedAt") != null ? MmCore.str(rec.get("updatedAt")) : createdAt);
        if (rec.get("deletedAt") == null) cv.putNull("deleted_at");
        else cv.put("deleted_at", MmCore.str(rec.get("deletedAt")));
        cv.put("status", rec.get("status") != null ? MmCore.str(rec.get("status")) : "");
        cv.put("data", MmJson.stringify(rec));
        // CONFLICT_REPLACE makes put an upsert: a row that clashes on a unique key is deleted, and
        // this one is inserted.
        w.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String table, String id) {
        db.getWritableDatabase().delete(table, "id=?", new String[] { id });
    }

    public String getKv(String key) {
        SkyDb.Row r = db.one("SELECT value FROM mm_settings WHERE key=?", key);
        // Returns null both when the key is absent and when its stored value is SQL NULL.
        return (r == null || r.isNull("value")) ? null : r.s("value");
    }

    public void putKv(String key, String value) {
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // Both timestamps are set to now on every write, so replacing a setting also resets its
        // created_at.
        String now = MmCore.nowIso();
        cv.put("created_at", now);
        cv.put("updated_at", now);
        cv.put("status", "");
        w.insertWithOnConflict("mm_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
