/*
 * Stores TileCore records in SQLite tables whose names the caller supplies. Each whole record is
 * kept as JSON in data, with id, timestamps, deletion time and status copied into their own
 * columns. all reads the JSON back in rowid order, put writes a row with conflict-replace, and
 * remove deletes by id. getKv and putKv keep single string settings in tl_settings.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@link TileCore.Store} backed by the tl_* SQLite tables; each record is kept as JSON in the data column. */
public final class TlDbStore implements TileCore.Store {
    private final SkyDb db;
    public TlDbStore(SkyDb db) { this.db = db; }

    @Override
    public List<Map<String, Object>> all(String tbl) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (SkyDb.Row r : db.query("SELECT data FROM " + tbl + " ORDER BY rowid")) {
            String d = r.s("data");
            // Rows with a null or empty data column are skipped rather than parsed.
            if (d != null && !d.isEmpty()) out.add(MmJson.parseObj(d));
        }
        return out;
    }

    @Override
    public void put(String tbl, Map<String, Object> rec) {
        SQLiteDatabase sql = db.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", MmCore.str(rec.get("id")));
        // Without createdAt the current time is used, and without updatedAt the created time is
        // reused, so a new record gets two equal timestamps.
        String createdAt = rec.get("createdAt") != null ? MmCore.str(rec.get("createdAt")) : MmCore.nowIso();
        v.put("created_at", createdAt);
        v.put("updated_at", rec.get("updatedAt") != null ? MmCore.str(rec.get("updatedAt")) : createdAt);
        if (rec.get("deletedAt") == null) v.putNull("deleted_at"); else v.put("deleted_at", MmCore.str(rec.get("deletedAt")));
        // Status prefers the record's status, then its state, and falls back to an empty string.
        v.put("status", rec.get("status") != null ? MmCore.str(rec.get("status")) : (rec.get("state") != null ? MmCore.str(rec.get("state")) : ""));
        v.put("data", MmJson.stringify(rec));
        // When the insert hits a uniqueness conflict, SQLite removes the old row and inserts this
        // one, so a repeated put overwrites the earlier record.
        sql.insertWithOnConflict(tbl, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void remove(String tbl, String id) {
        db.getWritableDatabase().delete(tbl, "id=?", new String[]{id});
    }

    @Override
    public String getKv(String key) {
        SkyDb.Row r = db.one("SELECT value FROM tl_settings WHERE key=?", key);
        // A missing key and a NULL value both come back as null.
        return (r != null && !r.isNull("value")) ? r.s("value") : null;
    }

    @Override
    public void putKv(String key, String value) {
        SQLiteDatabase sql = db.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("key", key); v.put("value", value);
        String now = MmCore.nowIso();
        // created_at is reset to now on every write, because the replace rewrites the whole row.
        v.put("created_at", now); v.put("updated_at", now); v.put("status", "");
        sql.insertWithOnConflict("tl_settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
