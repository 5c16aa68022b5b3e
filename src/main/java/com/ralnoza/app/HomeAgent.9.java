package com.ralnoza.app;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Home AI Agent assistant core. Replies are bilingual (Urdu primary +
 * English secondary). Chat text and chip taps are routed through HaRouter;
 * data changes are returned as requested writes in the outcome.
 */
public final class HomeAgent {

    /**
     * Period bounds are held as ISO date strings; daysInMonth is stored with them rather than
     * worked out from the dates.
     */
    public static class Period {
        public String label, startISO, endISO, nextISO;
        public int daysInMonth;
    }

    // ---------- rotating tone variants ----------

    static final String[] UNDONE_UR = {
            "واپس کر دیا۔", "ہو گیا — واپس لے لیا۔", "ٹھیک ہے، واپس کر دیا۔",
            "واپسی ہو گئی۔", "اسے اب گننا نہیں۔", "بیک آف — ابھی کالعدم۔"};
    static final String[] UNDONE_EN = {
            "Reverted.", "Undone — reversed.", "Reversed.",
            "Rolled back.", "Not counted now.", "Backed off — reversed."};
    static final String[] NOUNDO_UR = {
            "ابھی کچھ واپس لینے کے لیے نہیں۔",
            "کچھ نہیں۔", "آخری اندراج نہیں ہے۔", "کالعدم مت کرنا۔"};
    static final String[] NOUNDO_EN = {
            "Nothing to undo yet.",
            "Nothing to undo.", "That wasn't the last entry.", "No undo needed."};

    static final String[] CANCEL_UR = {
            "رکھ دیا۔", "ٹھیک ہے — ختم کر دیا۔", "ہٹا دیا۔",
            "منسوخ۔ جب چاہیں بتائیے۔", "واپس رکھا۔"};
    static final String[] CANCEL_EN = {
            "Cancelled.", "OK — cancelled.", "Dropped.",
            "Cancelled. Tell me when you're ready.", "Put that away."};

    /**
     * Every variant is passed through String.format with the person's name. Variants without %s
     * simply ignore the extra argument.
     */
    static final String[] REPAY_NONE_UR = {
            "%s کا واجب إدا تو نہیں۔ کیا یہ نیا لین دین ہے؟",
            "اس نام سے کوئی کھلا قرض نہیں۔ نیا قرض ہے؟",
            "%s کا تو کوئی قرض نہیں — واپسی کس نام سے لکھوں؟",
            "%s کا بقایا نہیں۔ نام میں غلطی تو نہیں؟",
            "یہ نام دفتر میں نہیں۔ اقامت توقف کریں — کوئی اندراج نہیں کیا۔"};
    static final String[] REPAY_NONE_EN = {
            "%s doesn't have an open debt. Is this a new transaction?",
            "No open debt under that name. Is it a new debt?",
            "%s has no record here — who should I record the repayment against?",
            "%s has nothing outstanding. Did I mishear the name?",
            "That name isn't on record. Holding off — nothing was saved."
    };

    /** Snapshot of the rows an agent command touches ("before" images) and the rows it creates. */
    static class Snap {
        JSONArray touched = new JSONArray();
        JSONArray created = new JSONArray();

        /**
         * Only the first "before" image of a row is kept, so repeated touches within one command
         * never overwrite the state to restore. A missing row is stored as JSON null.
         */
        void touch(SkyDb db, String t, String id) {
            try {
                for (int i = 0; i < touched.length(); i++) {
                    JSONObject e = touched.getJSONObject(i);
                    if (e.getString("table").equals(t) && e.getString("id").equals(id))
                        return;
                }
                SkyDb.Row before = HomeAgent.row(db, t, id);
                JSONObject e = new JSONObject();
                e.put("table", t);
                e.put("id", id);
                e.put("before", before == null ? JSONObject.NULL : HomeAgent.rowJson(before));
                touched.put(e);
            } catch (Exception ignored) {}
        }

        void created(String t, String id) {
            try {
                JSONObject e = new JSONObject();
                e.put("table", t);
                e.put("id", id);
                created.put(e);
            } catch (Exception ignored) {}
        }

        /**
         * Falls back to an empty object if serialising fails, so callers always get valid JSON.
         */
        String data() {
            try {
                JSONObject d = new JSONObject();
                d.put("touched", touched);
                d.put("created", created);
                return d.toString();
            } catch (Exception ex) {
                return "{}";
            }
        }
    }

    // ---------- interview JIT questions ----------

    public static class Q {
        public String id, topic, ur, en;
        public String type;
        public String[][] choices;
        public String dependsQ;
        public Object dependsEq;
    }

    /** Picks the next variant for a tone key, stores the rotation and sets the outcome reply. */
    static String rotated(SkyDb db, HaRouter.Ctx ctx, String key,
                           String[] u, String[] e, ChatOutcome out) {
        // An unset key starts at -1, so the first reply uses variant 0. With 6 variants and a
        // stored 5, (5 + 1) % 6 wraps back to 0.
        int i = ctx.variants.containsKey(key) ? ctx.variants.get(key) : -1;
        i = (i + 1) % u.length;
        // A copy is edited and saved as toneState, so ctx.variants itself is left unchanged.
        Map<String, Integer> v = new HashMap<>(ctx.variants);
        v.put(key, i);
        setSetting(db, "toneState", encodeTone(v));
        out.replyUr = u[i];
        out.replyEn = e[i];
        return out.replyUr;
    }

    // =========================================================================
    //  THE PIPELINE
    // =========================================================================

    static void ensurePersonMember(SkyDb db, String person) {
        // Blank or null names never create a member.
        if (person == null || person.trim().isEmpty()) return;
        String k = HaParser.normKey(person);
        // Names are compared by normalised key, so spelling variants that share a key don't add
        // duplicate contacts.
        for (SkyDb.Row r : live(db, "ha_members", null))
            if (HaParser.normKey(r.s("name")).equals(k)) return;
        ContentValues c = base(uid("hmem"));
        c.put("name", person.trim());
        c.put("role", "contact");
        rawInsert(db, "ha_members", c);
    }

    static SkyDb.Row openDebtFor(SkyDb db, String person) {
        String k = HaParser.normKey(person == null ? "" : person);
        // Rows are in createdAt order, so the oldest debt with a balance still owed is picked.
        // Fully paid debts are skipped.
        for (SkyDb.Row r : live(db, "ha_debts", "createdAt")) {
            if (HaParser.normKey(r.s("personName")).equals(k)
                    && r.l("amountPaisa") - r.l("paidAmountPaisa") > 0) {
                return r;
            }
        }
        return null;
    }

    static SkyDb.Row lastTx(SkyDb db) {
        // Newest first, so index 0 is the most recent live transaction.
        List<SkyDb.Row> txs = live(db, "ha_transactions", "createdAt DESC");
        return txs.isEmpty() ? null : txs.get(0);
    }

    /** Copy an HaRouter reply into an outcome (chips + reply). */
    static void fillOutcome(ChatOutcome out, HaRouter.Reply reply) {
        out.kind = reply.kind;
        // An empty router reply leaves any existing outcome text in place. Chips are appended to
        // what is already there.
        if (!reply.replyUr.isEmpty()) {
            out.replyUr = reply.replyUr;
            out.replyEn = reply.replyEn;
        }
        for (HaRouter.Chip c : reply.chips)
            out.chips.add(new String[]{c.labelUr, c.labelEn, c.action, c.payload});
    }

    public static ChatOutcome handleChat(SkyDb db, String text) {
        ensure(db);
        ChatOutcome out = new ChatOutcome();
        HaRouter.Ctx ctx = routerCtx(db);

        // Undo and edit-last commands are matched before FAQ answers and normal routing, so they
        // can't be read as questions or new entries.
        HaRouter.Reply pre = HaRouter.preRoute(text, ctx);
        if (pre != null) {
            if ("undo".equals(pre.kind)) {
                out.kind = "undo";
                String undoId = lastUndoId(db);
                if (undoId != null) {
                    JSONObject r = undo(db, undoId);
                    // Any status other than "done" is reported as nothing to undo.
                    if ("done".equals(r.optString("status")))
                        rotated(db, ctx, "undone", UNDONE_UR, UNDONE_EN, out);
                    else rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out);
                } else rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out);
                return out;
            }
            if ("edit_last".equals(pre.kind)) {
                out.kind = "edit_last";
                SkyDb.Row last = lastTx(db);
                if (last == null) { rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out); return out; }
                // deltaPaisa is signed. For example, 50000 + (-60000) = -10000, which is rejected
                // below instead of saving a non-positive amount.
                long next = last.l("amountPaisa") + pre.deltaPaisa;
                if (next <= 0) {
                    out.replyUr = "رقم صفر یا اس سے کم ہو جائے گی — ترمیم رہنے دی۔";
                    out.replyEn = "The amount would drop to zero or less — edit skipped.";
                    return out;
                }
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("id", last.s("id"));
                    JSONObject fields = new JSONObject();
                    fields.put("amountPaisa", next);
                    payload.put("fields", fields);
                    // The edit is only requested and returned in the outcome. It is not applied
                    // here.
                    out.writes.add(requestWrite(db, "edit_transaction", payload, null));
                } catch (Exception ignored) {}
                return out;
            }
            fillOutcome(out, pre);
            persistTone(db, pre, out);
            return out;
        }

        // FAQ / knowledge answers
        String ans = answerQuestion(db, text);
        if (ans != null) {
            out.kind = "question";
            // FAQ answers use the same text for both languages.
            out.replyUr = ans;
            out.replyEn = ans;
            return out;
        }

        HaRouter.Reply reply = HaRouter.route(text, ctx);
        applyRoute(db, ctx, reply, out);
        persistTone(db, reply, out);
        return out;
    }

    static void applyRoute(SkyDb db, HaRouter.Ctx ctx,
                            HaRouter.Reply reply, ChatOutcome out) {
        fillOutcome(out, reply);
        boolean draftHandled = false;
        try {
            if ("debt_given".equals(reply.kind) || "debt_taken".equals(reply.kind)) {
                // The contact is registered before the debt write is requested, so the debt's
                // person also appears among the members.
                ensurePersonMember(db, reply.person);
                JSONObject p = new JSONObject();
                p.put("personName", reply.person);
                p.put("amountPaisa", reply.amountPaisa);
                p.put("direction", reply.direction);
                p.put("note", "ایجنٹ / Agent chat");
                out.writes.add(requestWrite(db, "add_debt", p, null));
            } else if ("debt_repay".equals(reply.kind)) {
                SkyDb.Row d = openDebtFor(db, reply.person);
                if (d != null) {
                    JSONObject p = new JSONObject();
                    p.put("debtId", d.s("id"));
                    p.put("amountPaisa", reply.amountPaisa);
                    p.put("accountId", lastUsedAccountId(db));
                    out.writes.add(requestWrite(db, "record_debt_payment", p, null));
                } else {
                    // no open debt → keep a person draft and ask for the intent
                    HaRouter.Draft nd = new HaRouter.Draft();
                    nd.kind = "person";
                    nd.awaiting = "intent";
                    nd.person = reply.person;
                    nd.amountPaisa = reply.amountPaisa;
                    nd.note = "واپسی / repayment";
                    persistDraft(db, nd);
                    // draftHandled stops reply.newDraft from overwriting this person draft after
                    // the try block.
                    draftHandled = true;
                    // This repeats the rotation in rotated() inline, because these variants need
                    // the person's name formatted in.
                    int i = (ctx.variants.containsKey("repaynone")
                            ? ctx.variants.get("repaynone") : -1) + 1;
                    i = i % REPAY_NONE_UR.length;
                    Map<String, Integer> v = new HashMap<>(ctx.variants);
                    v.put("repaynone", i);
                    setSetting(db, "toneState", encodeTone(v));
                    out.replyUr = String.format(REPAY_NONE_UR[i], reply.person);
                    out.replyEn = String.format(REPAY_NONE_EN[i], reply.person);
                    // Router chips are replaced so that only the intent choices are offered.
                    out.chips.clear();
                    for (HaRouter.Chip ch : HaRouter.intentChips())
                        out.chips.add(new String[]{ch.labelUr, ch.labelEn, ch.action, ch.payload});
                    draftHandled = true;
                }
            } else if ("expense".equals(reply.kind) || "income".equals(reply.kind)) {
                for (HaParser.Item it : reply.items) {
                    JSONObject p = new JSONObject();
                    p.put("type", it.type);
                    p.put("amountPaisa", it.amountPaisa);
                    p.put("categoryId", it.categoryId);
                    if (it.accountId != null) p.put("accountId", it.accountId);
                    p.put("dateISO", it.dateISO);
                    p.put("merchant", it.merchant);
                    p.put("note", it.note);
                    p.put("source", "text");
                    p.put("aiConfidence", it.confidence);
                    out.writes.add(requestWrite(db, "add_transaction", p, null));
                }
                // first petrol/schoolfee → one-time JIT question
                if (!reply.items.isEmpty()) {
                    HaParser.Item f = reply.items.get(0);
                    Q q = null;
                    if ("hcat_petrol".equals(f.categoryId))
                        q = interviewJit(db, "first_petrol");
                    if ("hcat_schoolfee".equals(f.categoryId))
                        q = interviewJit(db, "first_schoolfee");
                    if (q != null) {
                        // The question is appended on a new line after any existing reply, or
                        // becomes the whole reply if there is none.
                        out.replyUr = out.replyUr.isEmpty() ? q.ur : out.replyUr + "\n" + q.ur;
                        out.replyEn = out.replyEn.isEmpty() ? q.en : out.replyEn + "\n" + q.en;
                    }
                }
            }
        } catch (Exception ignored) {}
        // Drafts set by the router are persisted only when the repay branch above has not already
        // stored its own draft.
        if (reply.draftSet && !draftHandled) {
            persistDraft(db, reply.newDraft);
        }
    }

    /** A chip tap is handled as a command against the current draft, not as a chat line. */
    public static ChatOutcome applyChip(SkyDb db, String action, String payload) {
        ensure(db);
        ChatOutcome out = new ChatOutcome();
        HaRouter.Ctx ctx = routerCtx(db);
        // Cancel is checked before the draft lookup, so it works even when no draft exists.
        if ("draft_cancel".equals(action)) {
            persistDraft(db, null);
            out.kind = "cancelled";
            rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
            return out;
        }
        HaRouter.Draft draft = ctx.draft;
        // A tap with no draft to act on gets a cancel-style reply with kind "fallback".
        if (draft == null) {
            out.kind = "fallback";
            rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
            return out;
        }
        if ("draft_intent".equals(action)) {
            if ("cancel".equals(payload)) {
                persistDraft(db, null);
                out.kind = "cancelled";
                rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
                return out;
            }
            HaRouter.Reply r = HaRouter.applyIntent(ctx, draft, payload);
            applyRoute(db, ctx, r, out);
            persistTone(db, r, out);
            return out;
        }
        if ("draft_category".equals(action)) {
            // The category is set on a copy, so ctx.draft is not changed before the draft is
            // completed.
            HaRouter.Draft d = HaRouter.copy(draft);
            d.categoryId = payload;
            HaRouter.Reply r = HaRouter.completeExpenseDraft(ctx, d);
            applyRoute(db, ctx, r, out);
            persistTone(db, r, out);
            return out;
        }
        out.kind = "fallback";
        return out;
    }

    // =========================================================================
    //  OUTCOME
    // =========================================================================

    public static class ChatOutcome {
        /**
         * Defaults are empty strings, not null, so the isEmpty checks and appends elsewhere stay
         * valid.
         */
        public String kind = "", replyUr = "", replyEn = "";
        public List<String[]> chips = new ArrayList<>();   // [ur, en, action, payload]
        public List<JSONObject> writes = new ArrayList<>();
    }
}
