package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Boundary for agent-made posts. Owns the {@value #KEY_POST_ENABLED} switch,
 * vetoes agent-tagged inserts into the scoped tables through
 * {@link #guardInsert}, lets the owner reject drafts and renders a draft's
 * payload for preview.
 */
public final class AgentBoundary {

  /** Setting key for the agent POST opt-in flag. Owner-only setter. */
  public static final String KEY_POST_ENABLED = "agent.postEnabled";

  /** The note marker on rows written by the brain. */
  public static final String BRAIN_NOTE = "AI Brain";

  /** The origin marker on rows written by the agent. */
  public static final String RECEIVER_ORIGIN = "AI ایجنٹ";

  /**
   * Static holder only; never instantiated.
   */
  private AgentBoundary() {}

  /* ----------------------------- COLUMN MAP -------------------------- */

  /** The tables the guard watches. */
  private static boolean scoped(String table) {
    // The tables guardInsert inspects. A row for any other table skips every check, so a new
    // agent-written table must be listed here and in dateCol.
    return "bills".equals(table)
        || "payments".equals(table)
        || "supplierOrders".equals(table)
        || "supplierPayments".equals(table)
        || "stockAdjustments".equals(table)
        || "rawMaterialReceipts".equals(table);
  }

  /** The date column per scoped table, or {@code null} for any other table. */
  private static String dateCol(String table) {
    // Each table's date column feeds the period-lock check. For a scoped table with no entry here,
    // that check is silently skipped.
    if ("bills".equals(table)) return "billDate";
    if ("payments".equals(table) || "supplierPayments".equals(table)) return "paymentDate";
    if ("supplierOrders".equals(table)) return "orderDate";
    if ("stockAdjustments".equals(table)) return "adjDate";
    if ("rawMaterialReceipts".equals(table)) return "receiptDate";
    return null;
  }

  /* ----------------------------- SWITCH ----------------------------- */

  /** The owner's opt-in to real posts through the brain / agent. Default OFF. */
  public static boolean postEnabled(SkyDb db) {
    // Only the exact stored string "1" counts as on. A missing setting reads as "0", and a null db
    // reads as off.
    return db != null && "1".equals(db.getSetting(KEY_POST_ENABLED, "0"));
  }

  /** Owner-only setter. Audited. Returns an error code or null. */
  public static String setPostEnabled(
      SkyDb db, int actorRole, boolean enabled, String by) {
    if (db == null) return "no-db";
    // Role 0 is the owner. Other roles get the error code before anything is written or audited.
    if (actorRole != 0) return "owner-only";
    db.setSetting(KEY_POST_ENABLED, enabled ? "1" : "0");
    // The audit names the actor and the new state, so every change to the switch leaves a trail.
    SkyDb.audit(db.getWritableDatabase(), "ایجنٹ",
        enabled ? "agent-post-enabled" : "agent-post-disabled",
        0L, (enabled ? "agent POST enabled by " : "agent POST disabled by ") + by, "");
    return null;
  }

  /* ----------------------------- REJECT ----------------------------- */

  /**
   * Reject a pending draft by stamping its row {@code status='rejected'}.
   * Owner-only, audited; rejecting an already rejected draft is a no-op.
   */
  public static String rejectDraft(
      SkyDb db, String draftId, int actorRole, String by) {
    // A null id returns the same code as an unknown id, so callers need only one check.
    if (db == null || draftId == null) return "no-draft";
    if (actorRole != 0) return "owner-only";
    SkyDb.Row d = Brain.draftRow(db, draftId);
    if (d == null) return "no-draft";
    String status = d.s("status");
    // A draft that was already posted cannot be rejected afterwards.
    if ("used".equals(status)) return "already-posted";
    // A repeat reject returns success without a second update or audit row.
    if ("rejected".equals(status)) return null; // idempotent
    android.content.ContentValues v = new android.content.ContentValues();
    v.put("status", "rejected");
    // Only the status column changes; the payload and approver stay on the row.
    db.getWritableDatabase().update("brainDrafts", v, "id=?",
        new String[]{draftId});
    SkyDb.audit(db.getWritableDatabase(), "ایجنٹ",
        "agent-draft-rejected", 0L,
        d.s("toolId") + " draft " + draftId + " rejected by " + by, "");
    return null;
  }

  /* ----------------------------- GUARD ------------------------------ */

  /**
   * Insert hook. Skips when hooks are off, for tables outside the scope and
   * for rows not tagged {@link #BRAIN_NOTE} / {@link #RECEIVER_ORIGIN}. For a
   * tagged row it checks the switch (brain rows only), the period lock, that
   * the referenced records exist and, for bills, the credit limit in block
   * mode.
   *
   * @throws IllegalStateException with a user-facing message when the row is
   *     refused; the refusal is audited first.
   */
  public static void guardInsert(
      SkyDb db, SQLiteDatabase raw, String table, android.content.ContentValues v) {
    // With hooks off, every insert passes unchecked, including agent-tagged ones.
    if (SkyDb.HOOKS_OFF) return;
    if (db == null || v == null) return;
    if (!scoped(table)) return;
    String note = v.getAsString("note");
    String origin = v.getAsString("origin");
    // A row counts as an agent write by its note or its origin. Untagged rows never reach the
    // checks below.
    boolean tagged = BRAIN_NOTE.equals(note) || RECEIVER_ORIGIN.equals(origin);
    if (!tagged) return;                  // not an agent write
    // When a row carries both markers, it is attributed to the brain, so the switch in step (1)
    // applies to it.
    String actor = BRAIN_NOTE.equals(note) ? BRAIN_NOTE : RECEIVER_ORIGIN;

    // (1) SWITCH.
    if (BRAIN_NOTE.equals(note) && !postEnabled(db)) {
      // refuse always throws, so the first failing check ends the guard and later checks never
      // run.
      refuse(raw, table, actor, "policy-off", Str.t("agent.post.disabled"));
    }

    // (2) PERIOD.
    String date = dateCol(table) == null ? null : v.getAsString(dateCol(table));
    // A date shorter than 10 characters, or no date at all, skips the period-lock check.
    if (date != null && date.length() >= 10) {
      Map<?, ?> lock = PeriodLock.lockFor(db, date);
      if (lock != null) {
        refuse(raw, table, actor, "period-locked",
            Str.t("error.date.in.locked.period.1") + lock.get("from")
                + Str.t("error.date.in.locked.period.2") + lock.get("to")
                + Str.t("error.date.in.locked.period.3"));
      }
    }

    // (3) TARGET exists.
    if ("bills".equals(table)) {
      // A bill must name an existing customer. A missing or non-positive id is refused, not
      // skipped.
      long cid = asLong(v, "customerId");
      if (cid <= 0 || db.one("SELECT id FROM customers WHERE id=?",
                             String.valueOf(cid)) == null) {
        refuse(raw, table, actor, "missing-customer", Str.t("agent.record.missing"));
      }
    } else if ("payments".equals(table)) {
      // Here both ids are optional: zero or absent skips that check, so a payment with neither id
      // passes this step.
      long cid = asLong(v, "customerId");
      long sid = asLong(v, "supplierId");
      if (cid > 0 && db.one("SELECT id FROM customers WHERE id=?",
                            String.valueOf(cid)) == null) {
        refuse(raw, table, actor, "missing-customer", Str.t("agent.record.missing"));
      }
      if (sid > 0 && db.one("SELECT id FROM suppliers WHERE id=?",
                            String.valueOf(sid)) == null) {
        refuse(raw, table, actor, "missing-supplier", Str.t("agent.record.missing"));
      }
    } else if ("supplierOrders".equals(table) || "supplierPayments".equals(table)) {
      // Supplier orders and payments must name an existing supplier. An id of 0 is refused.
      long sid = asLong(v, "supplierId");
      if (sid <= 0 || db.one("SELECT id FROM suppliers WHERE id=?",
                             String.valueOf(sid)) == null) {
        refuse(raw, table, actor, "missing-supplier", Str.t("agent.record.missing"));
      }
    } else if ("stockAdjustments".equals(table)) {
      // Both ids are optional here. Only an id above zero is looked up.
      long pid = asLong(v, "productId");
      long mid = asLong(v, "materialId");
      if (pid > 0 && db.one("SELECT id FROM products WHERE id=?",
                            String.valueOf(pid)) == null) {
        refuse(raw, table, actor, "missing-product", Str.t("agent.record.missing"));
      }
      if (mid > 0 && db.one("SELECT id FROM rawMaterials WHERE id=?",
                            String.valueOf(mid)) == null) {
        refuse(raw, table, actor, "missing-material", Str.t("agent.record.missing"));
      }
    } else if ("rawMaterialReceipts".equals(table)) {
      long mid = asLong(v, "materialId");
      // A receipt must name an existing material. A missing id is refused.
      if (mid <= 0 || db.one("SELECT id FROM rawMaterials WHERE id=?",
                             String.valueOf(mid)) == null) {
        refuse(raw, table, actor, "missing-material", Str.t("agent.record.missing"));
      }
    }

    // (4) CREDIT. Under "block" mode a bill that breaches the limit is refused.
    if ("bills".equals(table)) {
      long cid = asLong(v, "customerId");
      Double tot = v.getAsDouble("totalPkr");
      // The credit check runs only for a bill with a customer and a totalPkr value, and only when
      // the mode is "block".
      if (cid > 0 && tot != null
          && "block".equals(CreditLimit.mode(db))
          && CreditLimit.evaluate(db, cid, tot, 0.0, 0L).breach) {
        refuse(raw, table, actor, "credit-blocked", Str.t("agent.credit.blocked"));
      }
    }
  }

  /** Read a long from ContentValues whether it was stored as Long or Double. */
  private static long asLong(android.content.ContentValues v, String k) {
    // Values may arrive as Long or Double. A Double is truncated, so 7.9 gives 7. A missing key
    // gives 0, which the checks above treat as "no id".
    Long l = v.getAsLong(k);
    if (l != null) return l;
    Double d = v.getAsDouble(k);
    return d == null ? 0L : (long) d.doubleValue();
  }

  /** Audit + throw. */
  private static void refuse(
      SQLiteDatabase raw, String table, String actor, String reason, String msg) {
    // The refusal is audited on the connection passed in before the throw, because nothing after
    // the throw runs.
    SkyDb.audit(raw, "ایجنٹ", "agent-post-refused",
        0L, table + " — " + reason, actor);
    throw new IllegalStateException(msg);
  }

  /* ----------------------- PRE-POST PREVIEW ------------------------- */

  /**
   * Renders each parameter of a draft payload as a "label — value" line,
   * resolving customer, supplier, product and material ids to names. On a
   * parse failure the raw payload is returned as a single line.
   */
  public static List<String> describePayload(
      SkyDb db, String toolId, String payloadJson) {
    List<String> out = new ArrayList<>();
    try {
      // A null payload parses as an empty object, which yields an empty list.
      JSONObject p = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      for (Brain.Param pm : Brain.paramsFor(toolId)) {
        // Parameters absent from the payload produce no line. Line order follows Brain.paramsFor,
        // not the JSON.
        if (!p.has(pm.name)) continue;
        String k, v;
        if ("customer".equals(pm.type)) {
          SkyDb.Row r = db.one("SELECT name FROM customers WHERE id=?",
              String.valueOf(p.optLong(pm.name)));
          // An id with no matching row shows as "#" plus the id, e.g. "#42".
          k = Str.t("ui.customer"); v = r == null ? "#" + p.optLong(pm.name) : r.s("name");
        } else if ("supplier".equals(pm.type)) {
          SkyDb.Row r = db.one("SELECT name FROM suppliers WHERE id=?",
              String.valueOf(p.optLong(pm.name)));
          k = Str.t("ui.supplier"); v = r == null ? "#" + p.optLong(pm.name) : r.s("name");
        } else if ("product".equals(pm.type)) {
          SkyDb.Row r = db.one("SELECT nameUr, name FROM products WHERE id=?",
              String.valueOf(p.optLong(pm.name)));
          k = Str.t("ui.item"); v = r == null ? "#" + p.optLong(pm.name)
              : (r.s("nameUr").isEmpty() ? r.s("name") : r.s("nameUr"));
        } else if ("material".equals(pm.type)) {
          SkyDb.Row r = db.one("SELECT name FROM rawMaterials WHERE id=?",
              String.valueOf(p.optLong(pm.name)));
          k = Str.t("cp.materials"); v = r == null ? "#" + p.optLong(pm.name) : r.s("name");
        } else if ("date".equals(pm.type)) {
          k = Str.t("ui.date"); v = Ui.fmtDate(p.optString(pm.name));
        } else if ("number".equals(pm.type)) {
          // Only qty and qtyChange are formatted as quantities. Every other number is shown as
          // money.
          if ("qty".equals(pm.name) || "qtyChange".equals(pm.name)) {
            k = Str.t("ui.quantity"); v = Ui.num(p.optDouble(pm.name));
          } else {
            k = Str.t("ui.amount"); v = Ui.money(p.optDouble(pm.name));
          }
        } else {
          k = pm.name; v = p.optString(pm.name);
        }
        out.add(k + " — " + v);
      }
    } catch (Exception e) { out.add(payloadJson == null ? "" : payloadJson); }
    return out;
  }
}
