package com.ralnoza.app;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;

/**
 * HomeAgent — write tools with preview, confirmation and undo, recurring-rule
 * scheduling and receipt → draft expense. Pure data/business logic; no UI.
 *
 * Pending-action semantics: requestWrite() inserts a ha_pending row whenever
 * confirmation is required (destructive ops, balance corrections, large
 * amounts, forceConfirm, or the confirmation mode asks for it) and reports
 * {status:"pending", actionId, secondConfirm}. Other writes execute
 * immediately. confirmWrite(actionId) executes the parked write;
 * cancelWrite(actionId) marks it cancelled; undo(logId) reverses a logged
 * action.
 */
public final class HomeAgent {

    // ─── write-tool catalogue ───────────────────────────────────────────

    /** Tool names accepted by requestWrite. */
    public static final String[] WRITE_TOOLS = {
        "add_transaction",
        "edit_transaction",
        "delete_transaction",
        "transfer_between_accounts",
        "set_budget",
        "add_recurring",
        "mark_bill_paid",
        "add_debt",
        "record_debt_payment",
        "add_goal",
        "contribute_to_goal",
        "add_vehicle_log",
        "set_account_balance"
    };

    /** Human-readable preview of a write, in English or Urdu. */
    public static String previewFor(SkyDb db, String tool, org.json.JSONObject a,
                                    boolean secondConfirm, boolean english) {
        // This is the same amount requestWrite uses for its thresholds, so the preview shows what
        // was checked.
        long amtP = writeAmountOf(db, tool, a);
        String catName = a.optString("categoryId", "").isEmpty() ? ""
            : catName(db, a.optString("categoryId"), english);
        String base;
        if ("add_transaction".equals(tool))
            base = (a.optString("type", "expense").equals("income")
                ? (english ? "Income" : "آمدنی") : (english ? "Expense" : "خرچ"))
                + ": " + catName + " — " + fmtPaisa(amtP) + " — " + a.optString("dateISO", todayISO());
        else if ("delete_transaction".equals(tool))
            base = (english ? "Delete this transaction? " : "لین دین حذف کریں؟ ") + fmtPaisa(amtP)
                + (english ? " (can be undone)" : " (واپس لایا جا سکتا ہے)");
        else if ("edit_transaction".equals(tool))
            base = (english ? "Edit transaction: " : "لین دین میں ترمیم: ") + fmtPaisa(amtP);
        else if ("transfer_between_accounts".equals(tool))
            base = (english ? "Transfer between accounts: " : "اکاؤنٹ منتقلی: ") + fmtPaisa(amtP);
        else if ("set_budget".equals(tool))
            base = (english ? "Set budget: " : "بجٹ مقرر کریں: ") + catName + " — "
                + fmtPaisa(amtP) + (english ? " per month" : " ماہانہ");
        else if ("add_recurring".equals(tool))
            base = (english ? "Add recurring: " : "بار بار آنے والا اندراج: ")
                + a.optString("title", "") + " — " + fmtPaisa(amtP);
        else if ("mark_bill_paid".equals(tool))
            base = (english ? "Mark bill paid: " : "بل ادا شدہ نشان زد کریں: ") + fmtPaisa(amtP);
        else if ("add_debt".equals(tool))
            base = (english ? "Add debt: " : "ادھار درج کریں: ") + a.optString("personName", "")
                + " — " + fmtPaisa(amtP)
                + ("given".equals(a.optString("direction", "taken"))
                    ? (english ? " — Debt given (you lent)" : " — قسم: ادھار دیا")
                    : (english ? " — Debt taken (you borrowed)" : " — قسم: ادھار لیا"));
        else if ("record_debt_payment".equals(tool)) {
            // debtId falls back to id. The person's name is shown only when the debt row is found.
            SkyDb.Row d = row(db, "ha_debts", a.optString("debtId", a.optString("id", "")));
            base = (english ? "Record debt payment: " : "ادھار ادائیگی: ")
                + (d != null ? d.s("personName") + " — " : "") + fmtPaisa(amtP);
        } else if ("add_goal".equals(tool))
            base = (english ? "Add goal: " : "نیا بچت ہدف: ") + a.optString("title", "")
                + " — " + fmtPaisa(Math.round(a.optDouble("targetPaisa", 0))) ;
        else if ("contribute_to_goal".equals(tool))
            base = (english ? "Contribute to goal: " : "ہدف میں جمع: ") + fmtPaisa(amtP);
        else if ("add_vehicle_log".equals(tool))
            base = (english ? "Vehicle log: " : "گاڑی لاگ: ") + a.optString("kind", "fuel")
                + " — " + fmtPaisa(amtP);
        else base = tool + ": " + fmtPaisa(amtP);
        if (secondConfirm)
            base += english
                ? "\n⚠ Large amount (over Rs 100,000) — second confirmation required."
                : "\n⚠ بڑی رقم (ایک لاکھ سے زیادہ) — دوبارہ تصدیق ضروری ہے۔";
        return base;
    }

    /**
     * Request a write-tool invocation. Decides whether the action executes
     * immediately or is parked in ha_pending as {status:"pending"} for a
     * confirmation card.
     */
    public static org.json.JSONObject requestWrite(SkyDb db, String tool, org.json.JSONObject args,
                                                   org.json.JSONObject opts) {
        ensure(db);
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            boolean known = false;
            // Unknown tools are rejected before anything is read or written.
            for (String t : WRITE_TOOLS) if (t.equals(tool)) { known = true; break; }
            if (!known) {
                r.put("status", "error"); r.put("error", "unknown-write-tool");
                return r;
            }
            // Null args or opts are treated as empty objects.
            if (args == null) args = new org.json.JSONObject();
            if (opts == null) opts = new org.json.JSONObject();
            long amtP = writeAmountOf(db, tool, args);
            // The comparison is strict: 10,000,000 paisa (Rs 100,000) does not need a second
            // confirmation, but 10,000,001 does.
            boolean secondConfirm = amtP > 10000000L; // > Rs 100,000 (paisa)
            boolean confirmRequired =
                "delete_transaction".equals(tool)
                || "set_budget".equals(tool)
                || isBalanceCorrection(tool, args)
                || opts.optBoolean("forceConfirm", false);
            String mode = confirmationMode(db);
            boolean needPending;
            // Required confirmations and large amounts always park the write, whatever the mode.
            // The mode is consulted only for other writes, and "above_amount" also compares
            // strictly.
            if (confirmRequired || secondConfirm) needPending = true;
            else if ("always".equals(mode)) needPending = true;
            else if ("above_amount".equals(mode)) needPending = amtP > confirmThresholdPaisa(db);
            else needPending = false;

            if (!needPending) {
                try {
                    // Immediate writes take the actor from opts, defaulting to "user". Their
                    // exceptions are turned into an error result.
                    return executeWrite(db, tool, args, opts.optString("actor", "user"));
                } catch (Exception e) {
                    r.put("status", "error"); r.put("error", String.valueOf(e.getMessage()));
                    return r;
                }
            }
            String id = uid("hact");
            ContentValues cv = base(id);
            cv.put("toolName", tool);
            cv.put("argsJson", args.toString());
            // Both language previews are stored, so the confirmation card can show either without
            // rebuilding it.
            cv.put("previewUr", previewFor(db, tool, args, secondConfirm, false));
            cv.put("previewEn", previewFor(db, tool, args, secondConfirm, true));
            cv.put("secondConfirm", secondConfirm ? 1 : 0);
            cv.put("status", "pending");
            rawInsert(db, "ha_pending", cv);
            r.put("status", "pending"); r.put("actionId", id);
            r.put("secondConfirm", secondConfirm);
            r.put("previewUr", cv.getAsString("previewUr"));
            r.put("previewEn", cv.getAsString("previewEn"));
            return r;
        } catch (Exception e) {
            // put can itself throw, hence the inner try. The caller always gets a result object.
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    /** Confirm a parked action: execute it and mark the pending row done. */
    public static org.json.JSONObject confirmWrite(SkyDb db, String actionId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            SkyDb.Row pa = null;
            // Only rows still in "pending" status match, so a done or cancelled action cannot run
            // twice.
            for (SkyDb.Row x : live(db, "ha_pending", null))
                if (x.s("id").equals(actionId) && "pending".equals(x.s("status"))) pa = x;
            if (pa == null) { r.put("status", "error"); r.put("error", "action-not-found"); return r; }
            org.json.JSONObject args = new org.json.JSONObject(pa.s("argsJson"));
            // A confirmed write always runs as "user". The actor in the original opts is not
            // stored in the pending row.
            org.json.JSONObject result = executeWrite(db, pa.s("toolName"), args, "user");
            ContentValues cv = new ContentValues();
            // The row is marked done only after executeWrite returns. If executeWrite throws, the
            // row stays pending and can be confirmed again. undoId is empty when the result
            // carries none.
            cv.put("status", "done"); cv.put("undoId", result.optString("undoId", ""));
            rawUpdate(db, "ha_pending", cv, actionId);
            return result;
        } catch (Exception e) {
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    /** Cancel a parked action. */
    public static org.json.JSONObject cancelWrite(SkyDb db, String actionId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", "cancelled");
            rawUpdate(db, "ha_pending", cv, actionId);
            r.put("status", "cancelled"); r.put("actionId", actionId);
        } catch (Exception e) {
            try { r.put("status", "error"); } catch (Exception ignore) { }
        }
        return r;
    }

    // ─── undo ───────────────────────────────────────────────────────────

    /** Undo the action recorded under an ha_agent_log id. */
    public static org.json.JSONObject undo(SkyDb db, String logId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            SkyDb.Row log = row(db, "ha_agent_log", logId);
            // A non-empty undoneAt marks the entry as already undone, which blocks a second undo.
            if (log == null || !log.s("undoneAt").isEmpty()) {
                r.put("status", "error"); r.put("error", "undo-not-found");
                return r;
            }
            // The undo is applied before undoneAt is set. A failed undo leaves the log entry
            // undoable.
            if (!applyUndo(db, log.s("undoJson"))) {
                r.put("status", "error"); r.put("error", "undo-failed");
                return r;
            }
            ContentValues cv = new ContentValues();
            cv.put("undoneAt", nowIso());
            rawUpdate(db, "ha_agent_log", cv, logId);
            // The undo entry gets no undoJson, so lastUndoId never returns it and an undo cannot
            // itself be undone.
            ContentValues ux = base(uid("undo"));
            ux.put("toolName", "undo");
            ux.put("argsSummary", "undo of " + log.s("toolName"));
            ux.put("actor", "user");
            rawInsert(db, "ha_agent_log", ux);
            r.put("status", "done"); r.put("undoneTool", log.s("toolName"));
            return r;
        } catch (Exception e) {
            try { r.put("status", "error"); } catch (Exception ignore) { }
            return r;
        }
    }

    /** Most recent undoable action id, or null if there is none. */
    public static String lastUndoId(SkyDb db) {
        // Returns the newest entry by createdAt that is not deleted, not undone and has a
        // non-empty undoJson. The loop returns on its first row.
        for (SkyDb.Row o : db.query("SELECT id FROM ha_agent_log WHERE deletedAt IS NULL "
                + "AND undoneAt IS NULL AND undoJson IS NOT NULL AND undoJson<>'' "
                + "ORDER BY createdAt DESC LIMIT 1"))
            return o.s("id");
        return null;
    }

    // ─── receipts → draft expense ───────────────────────────────────────

    /**
     * Receipt → draft expense. The caller supplies the extracted fields.
     * Stores a ha_receipts record and requests a confirm-required
     * add_transaction draft.
     */
    public static org.json.JSONObject parseReceiptImage(SkyDb db, org.json.JSONObject receipt) {
        ensure(db);
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            if (receipt == null) receipt = new org.json.JSONObject();
            String rid = uid("hrcpt");
            ContentValues rc = base(rid);
            rc.put("store", receipt.optString("store", ""));
            rc.put("dateISO", receipt.optString("dateISO", todayISO()));
            // Fractional paisa are rounded, so 1234.6 is stored as 1235. The draft amount below is
            // rounded the same way.
            rc.put("totalPaisa", Math.round(receipt.optDouble("totalPaisa", 0)));
            rc.put("itemsJson", receipt.optJSONArray("items") == null ? "[]" : receipt.optJSONArray("items").toString());
            rc.put("extractedJson", receipt.toString());
            rc.put("imagePath", receipt.optString("imagePath", ""));
            // The receipt row is stored before the draft is requested. It stays even if the draft
            // errors or is later cancelled.
            rawInsert(db, "ha_receipts", rc);

            Object[] cat = suggestCategory(db, receipt.optString("store", ""), receipt.optString("store", ""));
            org.json.JSONObject args = new org.json.JSONObject();
            args.put("type", "expense");
            args.put("amountPaisa", Math.round(receipt.optDouble("totalPaisa", 0)));
            args.put("categoryId", String.valueOf(cat[0]));
            args.put("accountId", lastUsedAccountId(db));
            args.put("dateISO", receipt.optString("dateISO", todayISO()));
            args.put("merchant", receipt.optString("store", ""));
            args.put("note", "رسید / Receipt: " + receipt.optString("store", ""));
            args.put("source", "ocr");
            args.put("receiptId", rid);
            org.json.JSONObject opts = new org.json.JSONObject();
            // forceConfirm parks the OCR draft for review regardless of confirmation mode or
            // amount.
            opts.put("forceConfirm", true);
            org.json.JSONObject draft = requestWrite(db, "add_transaction", args, opts);
            // receiptId is added to whatever requestWrite returned, error results included.
            draft.put("receiptId", rid);
            return draft;
        } catch (Exception e) {
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    // ─── recurring rules ────────────────────────────────────────────────

    /**
     * Compute the next due date after `fromISO` for a recurring rule.
     * Cadence: 'weekly' (+7 days), 'yearly' (same month and day next year,
     * clamped to the month's length), anything else monthly on `dayOfMonth`
     * (or the day of `fromISO` when not positive). Returns yyyy-MM-dd.
     */
    public static String recurringNextDate(String cadence, long dayOfMonth, String fromISO) {
        java.util.Calendar from = calOf(fromISO);
        if ("weekly".equals(cadence)) {
            java.util.Calendar n = (java.util.Calendar) from.clone();
            n.add(java.util.Calendar.DAY_OF_MONTH, 7);
            return isoOf(n);
        }
        if ("yearly".equals(cadence)) {
            int ny = from.get(java.util.Calendar.YEAR) + 1;
            int nm = from.get(java.util.Calendar.MONTH);
            // A Feb 29 start lands on Feb 28 in a non-leap year, for example 2024-02-29 gives
            // 2025-02-28.
            int nd = Math.min(from.get(java.util.Calendar.DAY_OF_MONTH), daysInMonthOf(ny, nm));
            java.util.Calendar n = java.util.Calendar.getInstance();
            n.set(ny, nm, nd, 0, 0, 0);
            return isoOf(n);
        }
        // monthly: smallest valid date STRICTLY AFTER `from` for this day-of-month
        long dom = dayOfMonth > 0 ? dayOfMonth : from.get(java.util.Calendar.DAY_OF_MONTH);
        int y = from.get(java.util.Calendar.YEAR), m = from.get(java.util.Calendar.MONTH);
        java.util.Calendar cand = java.util.Calendar.getInstance();
        // Days past the month's end are clamped to its last day, so day 31 in April becomes the
        // 30th.
        cand.set(y, m, (int) Math.min(dom, daysInMonthOf(y, m)), 0, 0, 0);
        // The candidate is set to midnight with zero milliseconds, so a `from` at midnight on the
        // due day itself is not "after" and moves to next month.
        cand.set(java.util.Calendar.MILLISECOND, 0);
        // One month ahead is always enough. If the candidate in the month of `from` is not after
        // it, the next month's candidate is. From 2024-01-15 with day 15 this gives 2024-02-15.
        // From 2024-01-10 it stays at 2024-01-15.
        if (!cand.after(from)) {
            m += 1; if (m > 11) { m = 0; y += 1; }
            // The clamp is taken again against the new month, while `dom` itself is kept. Day 31
            // from 2024-01-31 gives 2024-02-29, and a later call from there returns 2024-03-31.
            cand.set(y, m, (int) Math.min(dom, daysInMonthOf(y, m)), 0, 0, 0);
        }
        return isoOf(cand);
    }

    /** Recurring rules due within `withinDays` days of `todayISO`, overdue ones included. */
    public static List<org.json.JSONObject> recurringDueList(SkyDb db, String todayISO, int withinDays) {
        List<org.json.JSONObject> out = new ArrayList<org.json.JSONObject>();
        try {
            for (SkyDb.Row rr : live(db, "ha_recurring", "nextDueDate")) {
                // Rules with no next due date are skipped, not treated as due.
                if (rr.s("nextDueDate").isEmpty()) continue;
                int diff = diffDays(todayISO, rr.s("nextDueDate"));
                // A negative diff means the rule is overdue. There is no lower bound, so every
                // overdue rule is listed. With today 2024-05-01 and due 2024-05-04, diff is 3.
                if (diff > withinDays) continue;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("recurringId", rr.s("id"));
                o.put("title", rr.s("title"));
                o.put("amountPaisa", rr.l("amountPaisa"));
                o.put("type", rr.s("type"));
                o.put("categoryId", rr.s("categoryId"));
                o.put("dueDateISO", rr.s("nextDueDate"));
                o.put("daysUntil", diff);
                o.put("overdue", diff < 0);
                out.add(o);
            }
        } catch (Exception ignore) { }
        return out;
    }

}
