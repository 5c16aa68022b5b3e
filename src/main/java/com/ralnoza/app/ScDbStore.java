/*
 * Stores ScCore records as SQLite rows, using the collection name directly as the table name.
 * Records are read back by parsing the stored JSON in rowid order.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ScCore.Store backed by SQLite: each collection is a table with
 * id/created_at/updated_at/deleted_at/status columns plus the full object
 * as JSON in `data`; key-value rows live in the `sc_settings` table.
 */
public final class ScDbStore implements ScCore.Store {
  private final SkyDb db;

  public ScDbStore(SkyDb db) { this.db = db; }

  @Override
  public List<Map<String, Object>> all(String c) {
    List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
    // The collection name is put into the SQL as text, so it must be a table name. No filter is
    // applied to deleted_at, so records with deletedAt set are still returned. Rows with null or
    // empty data are skipped.
    for (SkyDb.Row r : db.query("SELECT data FROM " + c + " ORDER BY rowid")) {
      String data = r.s("data");
      if (data != null && !data.isEmpty()) out.add(MmJson.parseObj(data));
    }
    return out;
  }

  @Override
  public void put(String c, Map<String, Object> r) {
    SQLiteDatabase w = db.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("id", MmCore.str(r.get("id")));
    // created_at is taken from createdAt, then at, then the current time. updated_at falls back to
    // that same value.
    String created = r.get("createdAt") != null ? MmCore.str(r.get("createdAt"))
        : (r.get("at") != null ? MmCore.str(r.get("at")) : MmCore.nowIso());
    cv.put("created_at", created);
    cv.put("updated_at", r.get("updatedAt") != null ? MmCore.str(r.get("updatedAt")) : created);
    if (r.get("deletedAt") == null) cv.putNull("deleted_at");
    else cv.put("deleted_at", MmCore.str(r.get("deletedAt")));
    cv.put("status", r.get("status") != null ? MmCore.str(r.get("status")) : "");
    cv.put("data", MmJson.stringify(r));
    // Any row that conflicts on a unique constraint is replaced, so put works for both inserts and
    // updates.
    w.insertWithOnConflict(c, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @Override
  public void remove(String c, String id) {
    // This is a hard delete: the row is removed and deleted_at is not set.
    db.getWritableDatabase().delete(c, "id=?", new String[]{ id });
  }

  @Override
  public String getKv(String key) {
    SkyDb.Row r = db.one("SELECT value FROM sc_settings WHERE key=?", key);
    // Returns null both when the key is missing and when its value is SQL NULL.
    return (r == null || r.isNull("value")) ? null : r.s("value");
  }

  @Override
  public void putKv(String key, String json) {
    SQLiteDatabase w = db.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("key", key);
    cv.put("value", json);
    // Every write resets created_at to now along with updated_at.
    String now = MmCore.nowIso();
    cv.put("created_at", now);
    cv.put("updated_at", now);
    cv.put("status", "");
    w.insertWithOnConflict("sc_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
