package com.ralnoza.app;

import android.content.ContentValues;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Home finance agent: runs the write tools natively against SkyDb and records
 * each executed write in ha_agent_log together with its undo snapshot.
 */
public final class HomeAgent {

    /**
     * Runs one write tool and returns status, result and undoId. A missing target row or an
     * unknown tool throws before anything is logged.
     */
    static JSONObject executeWrite(SkyDb db, String name, JSONObject a, String actor) throws Exception {
        // Snap collects pre-images of touched rows and the ids of created rows. Its data() becomes
        // the undoJson for this write.
        Snap snap = new Snap();
        JSONObject result = new JSONObject();
        // A switch on a null String throws NullPointerException, so null is rejected first with
        // the same error as an unknown tool name.
        if (name == null) throw new IllegalStateException("unknown-write-tool");
        switch (name) {
            case "add_transaction": {
                // An unknown accountId is not snapshotted and does not stop the insert.
                SkyDb.Row src = row(db, "ha_accounts", a.optString("accountId", ""));
                if (src != null) snap.touch(db, "ha_accounts", src.s("id"));
                String txId = newTx(db, a);
                snap.created("ha_transactions", txId);
                SkyDb.Row tx1 = row(db, "ha_transactions", txId);
                // The source account was snapshotted above, so no snapshot is passed here.
                applyTxEffect(db, tx1, +1, null);
                // Link the receipt this transaction was logged from, if it still exists.
                if (!a.optString("receiptId", "").isEmpty()) {
                    // A receipt id that matches no row is ignored.
                    SkyDb.Row rc = row(db, "ha_receipts", a.optString("receiptId"));
                    if (rc != null) {
                        ContentValues rcv = new ContentValues();
                        rcv.put("transactionId", txId);
                        rawUpdate(db, "ha_receipts", rcv, rc.s("id"));
                    }
                }
                result.put("transactionId", txId);
                break;
            }
            case "edit_transaction": {
                // Snapshot the old row and reverse its effect, then apply the change
                // and the new effect so balances stay consistent and undoable.
                SkyDb.Row tx = row(db, "ha_transactions",
                        a.optString("id", a.optString("transactionId", "")));
                if (tx == null) throw new IllegalStateException("transaction-not-found");
                snap.touch(db, "ha_transactions", tx.s("id"));
                // The snapshot is passed so every account the old effect touches is captured
                // before it changes.
                applyTxEffect(db, tx, -1, snap);          // reverse the OLD effect
                JSONObject patch = a.optJSONObject("fields");
                // Without a "fields" object the top-level args act as the patch. "id" and
                // "transactionId" are not in the allow list, so the row key is never overwritten.
                if (patch == null) patch = a;             // accept flat fields too
                ContentValues cv = new ContentValues();
                String[] allow = new String[]{
                        "type", "accountId", "toAccountId", "categoryId",
                        "dateISO", "merchant", "note", "vehicleId"};
                for (String k : allow) {
                    if (patch.has(k) && !patch.isNull(k)) cv.put(k, patch.optString(k));
                }
                // A JSON null or non-numeric amount reads as NaN, which Math.round turns into 0.
                // Fractions round to whole paisa, so 1250.6 becomes 1251.
                if (patch.has("amountPaisa")) cv.put("amountPaisa",
                        Long.valueOf(Math.round(patch.optDouble("amountPaisa"))));
                rawUpdate(db, "ha_transactions", cv, tx.s("id"));
                // The row is re-read so the new effect uses the stored values after the update.
                SkyDb.Row txNew = row(db, "ha_transactions", tx.s("id"));
                applyTxEffect(db, txNew, +1, snap);       // apply the NEW effect
                result.put("transactionId", tx.s("id"));
                break;
            }
            case "delete_transaction": {
                SkyDb.Row tx = row(db, "ha_transactions",
                        a.optString("id", a.optString("transactionId", "")));
                if (tx == null) throw new IllegalStateException("transaction-not-found");
                snap.touch(db, "ha_transactions", tx.s("id"));
                applyTxEffect(db, tx, -1, snap);          // reverse balances first
                softDelete(db, "ha_transactions", tx.s("id"));
                result.put("deletedId", tx.s("id"));
                break;
            }
            case "transfer_between_accounts": {
                SkyDb.Row fromA = row(db, "ha_accounts", a.optString("fromAccountId", ""));
                SkyDb.Row toA = row(db, "ha_accounts", a.optString("toAccountId", ""));
                if (fromA == null || toA == null) throw new IllegalStateException("account-not-found");
                // A transfer needs two distinct accounts.
                if (fromA.s("id").equals(toA.s("id")))
                    throw new IllegalStateException("same-account");
                snap.touch(db, "ha_accounts", fromA.s("id"));
                snap.touch(db, "ha_accounts", toA.s("id"));
                JSONObject tx = new JSONObject();
                tx.put("type", "transfer");
                tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                tx.put("accountId", fromA.s("id"));
                tx.put("toAccountId", toA.s("id"));
                tx.put("dateISO", a.optString("dateISO", todayISO()));
                tx.put("note", a.optString("note", "\u0645\u0646\u062a\u0642\u0644\u06cc / Transfer"));
                tx.put("categoryId", "");
                String txId = newTx(db, tx);
                snap.created("ha_transactions", txId);
                // Both accounts were snapshotted above, so the effect is applied without a
                // snapshot.
                applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                result.put("transactionId", txId);
                break;
            }
            case "set_budget": {
                // An explicit month wins. Otherwise the label of the period containing dateISO, or
                // today, is used.
                String month = a.optString("month", monthPeriod(db, a.optString("dateISO", todayISO())).label);
                SkyDb.Row bud = null;
                // The first live budget with the same category and month is reused, so setting a
                // budget again updates it instead of adding a duplicate.
                for (SkyDb.Row r : live(db, "ha_budgets", null))
                    if (r.s("categoryId").equals(a.optString("categoryId", ""))
                            && r.s("month").equals(month)) { bud = r; break; }
                String budId;
                if (bud != null) { snap.touch(db, "ha_budgets", bud.s("id")); budId = bud.s("id"); }
                else {
                    budId = uid("hbud");
                    ContentValues v = base(budId);
                    v.put("categoryId", a.optString("categoryId", ""));
                    v.put("month", month);
                    // A new budget starts with limit 0 and an 80% alert. The update below sets the
                    // real limit, and undo removes the created row.
                    v.put("limitPaisa", 0);
                    v.put("alertAtPercent", 80);
                    rawInsert(db, "ha_budgets", v);
                    snap.created("ha_budgets", budId);
                }
                ContentValues v = new ContentValues();
                // limitPaisa wins, then amountPaisa, then 0.
                v.put("limitPaisa", Math.round(a.optDouble("limitPaisa", a.optDouble("amountPaisa", 0))));
                // The threshold is only changed when given, so an existing budget keeps its own.
                if (a.has("alertAtPercent")) v.put("alertAtPercent", a.optInt("alertAtPercent", 80));
                rawUpdate(db, "ha_budgets", v, budId);
                result.put("budgetId", budId);
                break;
            }
            case "add_recurring": {
                String recId = uid("hrec");
                ContentValues v = base(recId);
                v.put("title", a.optString("title", ""));
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("type", a.optString("type", "expense"));
                v.put("categoryId", a.optString("categoryId", ""));
                v.put("accountId", a.optString("accountId", ""));
                v.put("frequency", a.optString("frequency", "monthly"));
                v.put("nextDueDate", a.optString("nextDueDate", a.optString("dateISO", todayISO())));
                if (a.has("dayOfMonth")) v.put("dayOfMonth", a.optInt("dayOfMonth"));
                v.put("remindDaysBefore", a.optInt("remindDaysBefore", 3));
                v.put("isPaidThisCycle", 0);
                rawInsert(db, "ha_recurring", v);
                snap.created("ha_recurring", recId);
                result.put("recurringId", recId);
                break;
            }
            case "mark_bill_paid": {
                SkyDb.Row rec = row(db, "ha_recurring",
                        a.optString("recurringId", a.optString("id", "")));
                if (rec == null) throw new IllegalStateException("recurring-not-found");
                snap.touch(db, "ha_recurring", rec.s("id"));
                // The due date is read before the update. paidForDate records the cycle being
                // paid, and the next due date is advanced from that cycle rather than from the
                // payment date.
                String cycleDate = rec.s("nextDueDate");
                // The account comes from the argument first, then from the recurring item. If that
                // is still empty, the last used account is taken.
                String payAccountId = a.optString("accountId", rec.s("accountId"));
                if (payAccountId.isEmpty()) payAccountId = lastUsedAccountId(db);
                SkyDb.Row payAcc = row(db, "ha_accounts", payAccountId);
                if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                JSONObject tx = new JSONObject();
                // An empty type on the recurring item is recorded as an expense.
                tx.put("type", rec.s("type").isEmpty() ? "expense" : rec.s("type"));
                tx.put("amountPaisa", rec.l("amountPaisa"));
                tx.put("accountId", payAccountId);
                tx.put("categoryId", rec.s("categoryId"));
                tx.put("dateISO", a.optString("dateISO", todayISO()));
                tx.put("note", rec.s("title"));
                tx.put("recurringId", rec.s("id"));
                tx.put("source", "recurring");
                String txId = newTx(db, tx);
                snap.created("ha_transactions", txId);
                applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                ContentValues rv = new ContentValues();
                rv.put("paidForDate", cycleDate);
                rv.put("lastPaidDate", a.optString("dateISO", todayISO()));
                rv.put("isPaidThisCycle", 1);
                rv.put("nextDueDate", recurringNextDate(rec.s("frequency"),
                        rec.l("dayOfMonth"), cycleDate));
                rawUpdate(db, "ha_recurring", rv, rec.s("id"));
                result.put("transactionId", txId);
                result.put("recurringId", rec.s("id"));
                break;
            }
            case "add_debt": {
                // Direction is lowercased with Locale.US so the match does not depend on the
                // device locale. "given", "lent" and "receivable" all become "given", and any
                // other value becomes "taken". For example, "Lent" is stored as "given" and
                // "borrowed" as "taken".
                String direction = a.optString("direction", "taken").toLowerCase(Locale.US);
                if (!"given".equals(direction) && !"lent".equals(direction) && !"receivable".equals(direction))
                    direction = "taken";
                else direction = "given";
                String debtId = uid("hdebt");
                ContentValues v = base(debtId);
                v.put("personName", a.optString("personName", a.optString("person", "")));
                v.put("direction", direction);
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("paidAmountPaisa", 0);
                v.put("dueDate", a.optString("dueDate", ""));
                v.put("note", a.optString("note", ""));
                rawInsert(db, "ha_debts", v);
                snap.created("ha_debts", debtId);
                result.put("debtId", debtId);
                break;
            }
            case "record_debt_payment": {
                SkyDb.Row debt = row(db, "ha_debts",
                        a.optString("debtId", a.optString("id", "")));
                if (debt == null) throw new IllegalStateException("debt-not-found");
                snap.touch(db, "ha_debts", debt.s("id"));
                ContentValues v = new ContentValues();
                // This adds to the running paid total. For example, 20000 already paid plus 5000.4
                // gives 25000.
                v.put("paidAmountPaisa", debt.l("paidAmountPaisa") + Math.round(a.optDouble("amountPaisa", 0)));
                rawUpdate(db, "ha_debts", v, debt.s("id"));
                // A ledger transaction is recorded only when an account is given. Repayment of a
                // "given" debt is income, and anything else is an expense.
                if (!a.optString("accountId", "").isEmpty()) {
                    SkyDb.Row payAcc = row(db, "ha_accounts", a.optString("accountId"));
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "given".equals(debt.s("direction")) ? "income" : "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", a.optString("accountId"));
                    tx.put("categoryId", catIdBySlug("other"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u0627\u062f\u06be\u0627\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc / Debt payment: "
                            + debt.s("personName"));
                    tx.put("source", "debt");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                result.put("debtId", debt.s("id"));
                break;
            }
            case "add_goal": {
                String goalId = uid("hgoal");
                ContentValues v = base(goalId);
                v.put("title", a.optString("title", ""));
                v.put("targetPaisa", Math.round(a.optDouble("targetPaisa", 0)));
                v.put("savedPaisa", Math.round(a.optDouble("savedPaisa", 0)));
                v.put("targetDate", a.optString("targetDate", ""));
                rawInsert(db, "ha_goals", v);
                snap.created("ha_goals", goalId);
                result.put("goalId", goalId);
                break;
            }
            case "contribute_to_goal": {
                SkyDb.Row goal = row(db, "ha_goals",
                        a.optString("goalId", a.optString("id", "")));
                if (goal == null) throw new IllegalStateException("goal-not-found");
                snap.touch(db, "ha_goals", goal.s("id"));
                ContentValues v = new ContentValues();
                v.put("savedPaisa", goal.l("savedPaisa") + Math.round(a.optDouble("amountPaisa", 0)));
                rawUpdate(db, "ha_goals", v, goal.s("id"));
                // With an account given, the contribution is booked as an expense from that
                // account.
                if (!a.optString("accountId", "").isEmpty()) {
                    SkyDb.Row payAcc = row(db, "ha_accounts", a.optString("accountId"));
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", a.optString("accountId"));
                    tx.put("categoryId", catIdBySlug("other"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u0628\u0686\u062a \u06c1\u062f\u0641 / Goal: " + goal.s("title"));
                    tx.put("source", "goal");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                result.put("goalId", goal.s("id"));
                break;
            }
            case "add_vehicle_log": {
                String logId = uid("hvlog");
                ContentValues v = base(logId);
                v.put("vehicleId", a.optString("vehicleId", ""));
                v.put("dateISO", a.optString("dateISO", todayISO()));
                v.put("kind", a.optString("kind", "fuel"));
                if (a.has("liters")) v.put("liters", a.optDouble("liters"));
                if (a.has("odometer")) v.put("odometer", a.optDouble("odometer"));
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("note", a.optString("note", ""));
                rawInsert(db, "ha_vehicle_logs", v);
                snap.created("ha_vehicle_logs", logId);
                result.put("vehicleLogId", logId);
                // A transaction is created only for a positive amount. The account is the
                // argument, or else the last used account.
                if (a.optDouble("amountPaisa", 0) > 0) {
                    String payAccountId = a.optString("accountId", lastUsedAccountId(db));
                    SkyDb.Row payAcc = row(db, "ha_accounts", payAccountId);
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", payAccountId);
                    // Kind "fuel" maps to the petrol category, and every other kind maps to
                    // vehiclerepair.
                    tx.put("categoryId", catIdBySlug("fuel".equals(a.optString("kind", "fuel")) ? "petrol" : "vehiclerepair"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u06af\u0627\u0691\u06cc / Vehicle: " + a.optString("kind", "fuel"));
                    tx.put("vehicleId", a.optString("vehicleId", ""));
                    tx.put("source", "vehicle");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                break;
            }
            case "set_account_balance": {
                SkyDb.Row acc = row(db, "ha_accounts",
                        a.optString("accountId", a.optString("id", "")));
                if (acc == null) throw new IllegalStateException("account-not-found");
                snap.touch(db, "ha_accounts", acc.s("id"));
                ContentValues v = new ContentValues();
                // The balance is overwritten directly, with no transaction. amountPaisa wins over
                // balancePaisa, and 0 is used if neither is given.
                v.put("currentBalancePaisa", Math.round(a.optDouble("amountPaisa",
                        a.optDouble("balancePaisa", 0))));
                rawUpdate(db, "ha_accounts", v, acc.s("id"));
                result.put("accountId", acc.s("id"));
                break;
            }
            default:
                throw new IllegalStateException("unknown-write-tool");
        }
        // This point is reached only after a case completed, so every log row matches an executed
        // write.
        String logId = uid("undo");
        ContentValues lv = base(logId);
        lv.put("toolName", name);
        lv.put("argsSummary", summarize(name, a));
        // A null actor is recorded as "user".
        lv.put("actor", actor == null ? "user" : actor);
        lv.put("undoJson", snap.data());
        rawInsert(db, "ha_agent_log", lv);
        // cap the log: soft-delete oldest beyond 500
        SkyDb.Row cnt = db.one("SELECT COUNT(*) AS n FROM ha_agent_log WHERE deletedAt IS NULL");
        // This keeps at most 500 live log entries. With 503 live rows, the 3 oldest by createdAt
        // are soft-deleted. They stay in the table but drop out of this count.
        if (cnt != null && cnt.l("n") > 500) {
            java.util.List<SkyDb.Row> old = db.query(
                    "SELECT id FROM ha_agent_log WHERE deletedAt IS NULL ORDER BY createdAt LIMIT ?",
                    String.valueOf(cnt.l("n") - 500));
            for (SkyDb.Row r : old) softDelete(db, "ha_agent_log", r.s("id"));
        }
        JSONObject out = new JSONObject();
        out.put("status", "done");
        out.put("result", result);
        out.put("undoId", logId);
        return out;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    static String summarize(String tool, JSONObject a) {
        StringBuilder s = new StringBuilder(tool);
        try {
            if (a.has("amountPaisa")) s.append(" — ").append(fmtPaisa(Math.round(a.optDouble("amountPaisa"))));
            if (a.has("limitPaisa")) s.append(" — limit ").append(fmtPaisa(Math.round(a.optDouble("limitPaisa"))));
            if (!a.optString("title", "").isEmpty()) s.append(" — ").append(a.optString("title"));
            if (!a.optString("personName", "").isEmpty()) s.append(" — ").append(a.optString("personName"));
        } catch (Exception ignored) {}
        return s.toString();
    }

    /**
     * Returns the amount in paisa that a write concerns. A missing transaction gives 0.
     */
    static long writeAmountOf(SkyDb db, String name, JSONObject a) {
        if ("set_budget".equals(name)) return Math.round(a.optDouble("limitPaisa", a.optDouble("amountPaisa", 0)));
        // A delete uses the stored amount. An edit prefers the amount in "fields", then the flat
        // amount, then the stored one.
        if ("delete_transaction".equals(name) || "edit_transaction".equals(name)) {
            SkyDb.Row tx = row(db, "ha_transactions", a.optString("id", a.optString("transactionId", "")));
            if ("delete_transaction".equals(name)) return tx != null ? tx.l("amountPaisa") : 0;
            JSONObject patch = a.optJSONObject("fields");
            if (patch != null && patch.has("amountPaisa")) return Math.round(patch.optDouble("amountPaisa"));
            if (a.has("amountPaisa")) return Math.round(a.optDouble("amountPaisa"));
            return tx != null ? tx.l("amountPaisa") : 0;
        }
        // For a new goal the target is the relevant amount.
        if ("add_goal".equals(name)) return Math.round(a.optDouble("targetPaisa", 0));
        return Math.round(a.optDouble("amountPaisa", 0));
    }

    /**
     * A balance correction is either flagged explicitly by either key or is set_account_balance
     * itself.
     */
    static boolean isBalanceCorrection(String name, JSONObject a) {
        return a.optBoolean("balanceCorrection", false)
                || a.optBoolean("correctBalance", false)
                || "set_account_balance".equals(name);
    }
}
