/*
 * Stores each clinic row as a JSON blob in the table's data column, next to column copies of its
 * id, timestamps, deletion marker and status. Rows are read back by parsing the data column alone.
 * Writes use CONFLICT_REPLACE, so a write that hits an existing unique key replaces that row.
 * Settings live as key/value rows in cl_settings and use the same replace handling.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The clinic's {@link ClCore.Store} adapter over the app database: each table's
 * shared store columns plus the row's JSON blob, and the {@code cl_settings}
 * key/value table.
 */
public final class ClDbStore implements ClCore.Store {
  private final SkyDb db;
  public ClDbStore(SkyDb db) { this.db = db; }

  @Override public List<Map<String, Object>> all(String table) {
    List<Map<String, Object>> out = new ArrayList<>();
    // Returns rows in rowid order and skips any whose data is null or empty.
    for (SkyDb.Row r : db.query("SELECT data FROM " + table + " ORDER BY rowid")) {
      String d = r.s("data");
      if (d != null && !d.isEmpty()) out.add(MmJson.parseObj(d));
    }
    return out;
  }

  @Override public void put(String table, Map<String, Object> row) {
    SQLiteDatabase wd = db.getWritableDatabase();
    ContentValues v = new ContentValues();
    v.put("id", MmCore.str(row.get("id")));
    // created_at falls back from createdAt to at, then to the current time. E.g. a row with only
    // at = X stores X in both created_at and updated_at, because updatedAt is also absent.
    String at = row.get("createdAt") != null ? MmCore.str(row.get("createdAt"))
        : row.get("at") != null ? MmCore.str(row.get("at")) : MmCore.nowIso();
    v.put("created_at", at);
    v.put("updated_at", row.get("updatedAt") != null
        ? MmCore.str(row.get("updatedAt")) : at);
    // A missing deletedAt is stored as SQL NULL rather than as text.
    if (row.get("deletedAt") == null) v.putNull("deleted_at");
    else v.put("deleted_at", MmCore.str(row.get("deletedAt")));
    // A missing status is stored as an empty string, not NULL.
    v.put("status", row.get("status") != null ? MmCore.str(row.get("status")) : "");
    // The whole map goes into data, including the fields already copied into columns. all() reads
    // only this column.
    v.put("data", MmJson.stringify(row));
    wd.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @Override public void remove(String table, String id) {
    db.getWritableDatabase().delete(table, "id=?", new String[] { id });
  }

  @Override public String getKv(String key) {
    SkyDb.Row r = db.one("SELECT value FROM cl_settings WHERE key=?", key);
    // Returns null both when no row exists and when the stored value is NULL.
    return r == null || r.isNull("value") ? null : r.s("value");
  }

  @Override public void putKv(String key, String value) {
    SQLiteDatabase wd = db.getWritableDatabase();
    ContentValues v = new ContentValues();
    v.put("key", key); v.put("value", value);
    String at = MmCore.nowIso();
    // Each putKv replaces the whole row, so created_at is reset to the time of the latest write.
    v.put("created_at", at); v.put("updated_at", at); v.put("status", "");
    wd.insertWithOnConflict("cl_settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
