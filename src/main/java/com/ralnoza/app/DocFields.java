/*
 * Stores and shows extra per-document values as rows in the docFields table, keyed by document
 * kind, document id and field key. transportSection and customSection build input cards prefilled
 * from saved rows and return a Holder whose save writes them back. put and saveAttach write single
 * keys the same way, replacing the old row. read, renderInto and textLines show the saved rows and
 * leave out the "attach" and "approval" keys. copy and deleteFor carry the rows to another
 * document or remove them.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Transport details and custom fields stored per document. */
public class DocFields {

  /** Input fields of one section; saves their values into docFields. */
  public static class Holder {
    /**
     * Null when no field applies, so callers can skip adding a section.
     */
    public View view;
    /**
     * keys, labels, texts, dates and isDate are parallel lists that share an index. At each index
     * exactly one of texts or dates is non-null, chosen by isDate.
     */
    public final List<String> keys = new ArrayList<>();
    public final List<String> labels = new ArrayList<>();
    public final List<EditText> texts = new ArrayList<>();   // null where date
    public final List<Ui.DateField> dates = new ArrayList<>();
    public final List<Boolean> isDate = new ArrayList<>();
    public boolean any = false;

    /**
     * For each key it deletes the existing row first, then inserts only a non-empty value, so
     * clearing an input removes its stored row. With no keys, nothing is touched.
     */
    public void save(SkyDb db, String docKind, long docId) {
      for (int i = 0; i < keys.size(); i++) {
        db.deleteWhere("docFields", "docKind=? AND docId=? AND fkey=?",
            docKind, String.valueOf(docId), keys.get(i));
        String v = isDate.get(i) ? dates.get(i).getIso() : texts.get(i).getText().toString().trim();
        if (v == null || v.isEmpty()) continue;
        ContentValues cv = new ContentValues();
        cv.put("docKind", docKind); cv.put("docId", docId); cv.put("fkey", keys.get(i));
        cv.put("label", labels.get(i)); cv.put("fvalue", v);
        db.insert("docFields", cv);
      }
    }
  }

  private static String savedValue(SkyDb db, String docKind, long docId, String k) {
    // A docId of zero or below means an unsaved document, so it returns "" without querying.
    if (docId <= 0) return "";
    SkyDb.Row r = db.one(
        "SELECT fvalue FROM docFields WHERE docKind=? AND docId=? AND fkey=?",
        docKind, String.valueOf(docId), k);
    return r != null ? r.s("fvalue") : "";
  }

  /** Transportation Details section — enabled labels from the profile
   *  (boxes or dates); none enabled → no section. */
  public static Holder transportSection(final MainActivity a, long docId) {
    Holder h = new Holder();
    LinearLayout wrap = Ui.col(a);
    boolean any = false;
    // Six transport slots are checked. If none is enabled, the holder comes back with a null view
    // and empty lists, so its save does nothing.
    for (int i = 0; i < 6; i++) if (Profile.transportOn(a, i)) { any = true; break; }
    if (!any) { h.view = null; return h; }
    LinearLayout card = Ui.compactCard(a);
    card.addView(Ui.text(a, Str.t("ui.transport.details"), 17, Ui.BLUE, true));
    for (int i = 0; i < 6; i++) {
      if (!Profile.transportOn(a, i)) continue;
      String lab = Profile.transportLabel(a, i);
      boolean isDate = Profile.isTransportDate(i);
      // Slot i is stored under key t(i+1), for example slot 2 becomes t3.
      h.keys.add("t" + (i + 1)); h.labels.add(lab); h.isDate.add(isDate);
      card.addView(Ui.label(a, lab));
      // Saved values are looked up under kind "bill", whatever kind the caller later saves with.
      String saved = savedValue(a.db, "bill", docId, "t" + (i + 1));
      if (isDate) {
        // A date field with no saved value defaults to today.
        String def = saved.isEmpty() ? SkyDb.today() : saved;
        Ui.DateField df = new Ui.DateField(a, def);
        h.dates.add(df); h.texts.add(null); card.addView(df.view);
      } else {
        EditText t = Ui.input(a, lab, false);
        if (!saved.isEmpty()) t.setText(saved);
        h.texts.add(t); h.dates.add(null); card.addView(t);
      }
    }
    wrap.addView(card);
    h.view = wrap; h.any = true;
    return h;
  }

  /** Custom-fields section shown on a document. */
  public static Holder customSection(final MainActivity a, String docKind, long docId) {
    Holder h = new Holder();
    LinearLayout wrap = Ui.compactCard(a);
    boolean shown = false;
    // Four custom slots exist. Slot 3, key c4, is always a date, and the rest are text inputs.
    for (int i = 0; i < 4; i++) {
      if (!Profile.customApplies(a, i, docKind)) continue;
      boolean isDate = (i == 3);
      String lab = Profile.customLabel(a, i);
      h.keys.add("c" + (i + 1)); h.labels.add(lab); h.isDate.add(isDate);
      // The heading is added only when the first applicable field is found, so a document with no
      // applicable field gets no card.
      if (!shown) {
        wrap.addView(Ui.text(a, Str.t("ui.extra.fields"), 17, Ui.BLUE, true));
        shown = true;
      }
      wrap.addView(Ui.label(a, lab));
      String saved = savedValue(a.db, docKind, docId, "c" + (i + 1));
      if (isDate) {
        String def = saved.isEmpty() ? SkyDb.today() : saved;
        Ui.DateField df = new Ui.DateField(a, def);
        h.dates.add(df); h.texts.add(null); wrap.addView(df.view);
      } else {
        EditText t = Ui.input(a, lab, false);
        if (!saved.isEmpty()) t.setText(saved);
        h.texts.add(t); h.dates.add(null); wrap.addView(t);
      }
    }
    if (!shown) { h.view = null; return h; }
    h.view = wrap; h.any = true;
    return h;
  }

  public static String attachValue(SkyDb db, String docKind, long docId) {
    return savedValue(db, docKind, docId, "attach");
  }

  public static String get(SkyDb db, String docKind, long docId, String key) {
    String v = savedValue(db, docKind, docId, key);
    return v == null ? "" : v;
  }

  public static void put(SkyDb db, String docKind, long docId, String key,
                         String label, String value) {
    // Same replace rule as Holder.save: the old row is always removed, and a null or empty value
    // leaves the key with no row.
    db.deleteWhere("docFields", "docKind=? AND docId=? AND fkey=?", docKind, String.valueOf(docId), key);
    if (value == null || value.isEmpty()) return;
    ContentValues cv = new ContentValues();
    cv.put("docKind", docKind); cv.put("docId", docId); cv.put("fkey", key);
    cv.put("label", label); cv.put("fvalue", value);
    db.insert("docFields", cv);
  }

  /** Replaces the attachment value for a document. */
  public static void saveAttach(SkyDb db, String docKind, long docId,
                                String label, String fileName) {
    db.deleteWhere("docFields", "docKind=? AND docId=? AND fkey=?",
        docKind, String.valueOf(docId), "attach");
    // With no file name the attachment row is only removed.
    if (fileName == null || fileName.isEmpty()) return;
    ContentValues cv = new ContentValues();
    cv.put("docKind", docKind); cv.put("docId", docId); cv.put("fkey", "attach");
    cv.put("label", label); cv.put("fvalue", fileName);
    db.insert("docFields", cv);
  }

  /** All saved field rows for a document, including the "attach" entry. */
  public static java.util.List<SkyDb.Row> read(SkyDb db, String docKind, long docId) {
    return db.query("SELECT * FROM docFields WHERE docKind=? AND docId=? ORDER BY id",
        docKind, String.valueOf(docId));
  }

  /** Show a saved document's fields as read-only lines (nothing when empty). */
  public static void renderInto(MainActivity a, LinearLayout host, String docKind, long docId) {
    List<SkyDb.Row> rows = read(a.db, docKind, docId);
    boolean any = false;
    // Looks for any row other than attach or approval. If none is found, nothing is added to host.
    for (SkyDb.Row r : rows) if (!r.s("fkey").equals("attach")
        && !r.s("fkey").equals("approval")) { any = true; break; }
    if (!any) return;
    LinearLayout card = Ui.compactCard(a);
    // Bills get the "extra details" heading and other kinds get "extra fields".
    card.addView(Ui.text(a, Str.t(docKind.equals("bill")
        ? "ui.extra.details" : "ui.extra.fields"), 16, Ui.BLUE, true));
    for (SkyDb.Row r : rows) {
      if (r.s("fkey").equals("attach") || r.s("fkey").equals("approval")) continue;
      String vv = r.s("fvalue");
      // t3 and c4 hold dates and are shown formatted.
      if (r.s("fkey").equals("t3") || r.s("fkey").equals("c4"))
        vv = Ui.fmtDate(vv);
      card.addView(Ui.label(a, r.s("label") + ": " + vv));
    }
    host.addView(card);
  }

  /** "Label: value" lines for a document's fields. */
  public static java.util.List<String> textLines(SkyDb db, String docKind, long docId) {
    java.util.List<String> out = new java.util.ArrayList<>();
    for (SkyDb.Row r : read(db, docKind, docId)) {
      if (r.s("fkey").equals("attach") || r.s("fkey").equals("approval")) continue;
      String vv = r.s("fvalue");
      if (r.s("fkey").equals("t3") || r.s("fkey").equals("c4")) vv = Ui.fmtDate(vv);
      out.add(r.s("label") + ": " + vv);
    }
    return out;
  }

  /** Copies the custom fields (keys starting with "c") of one document to another. */
  public static void copy(SkyDb db, String fromKind, long fromId,
                          String toKind, long toId) {
    // Only keys starting with "c" are copied, so transport, attach and approval rows stay behind.
    // Rows are inserted and none are removed from the target first.
    for (SkyDb.Row r : read(db, fromKind, fromId)) {
      if (!r.s("fkey").startsWith("c")) continue;
      ContentValues cv = new ContentValues();
      cv.put("docKind", toKind); cv.put("docId", toId);
      cv.put("fkey", r.s("fkey")); cv.put("label", r.s("label"));
      cv.put("fvalue", r.s("fvalue"));
      db.insert("docFields", cv);
    }
  }

  /**
   * Removes every row for the document, including attach and approval.
   */
  public static void deleteFor(SkyDb db, String docKind, long docId) {
    db.deleteWhere("docFields", "docKind=? AND docId=?", docKind, String.valueOf(docId));
  }
}
