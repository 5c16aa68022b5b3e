package com.ralnoza.app;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MmCore {

    public static final String[] ENTITIES = { "MOSQUE", "MADRASA" };

    /**
     * The ok flag decides which fields matter. Error results may still carry the offending ids in
     * record.
     */
    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public List<Map<String, Object>> records;
        public Map<String, Object> extra;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    // ── Expenses & split legs ─────────────────────────────────────────────────────────
    public static final class Leg {
        /**
         * An expense's amount is carried by its legs. Balances and totals subtract legs, not the
         * expense amount.
         */
        public String fundId;
        public String entity;
        public long amountPaisa;
    }

    /**
     * Only posted rows count, so pending and reversed entries never move a fund. A null fundId
     * always yields 0.
     */
    public long fundBalance(String fundId) {
        ensure();
        long bal = 0;
        for (Map<String, Object> i : live("income")) {
            if ("posted".equals(str(i.get("status")))
                    && fundId != null && fundId.equals(str(i.get("fundId")))) bal += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            for (Leg l : expenseLegs(e)) {
                if (fundId != null && fundId.equals(l.fundId)) bal -= l.amountPaisa;
            }
        }
        return bal;
    }

    /** Sum of balances of funds belonging to an entity. */
    public long entityFundBalance(String entity) {
        // Each fund's balance is recomputed from all income and expenses, so the cost grows as
        // funds times records.
        ensure();
        long t = 0;
        for (Map<String, Object> f : live("funds")) {
            if (entity != null && entity.equals(str(f.get("entity")))) t += fundBalance(str(f.get("id")));
        }
        return t;
    }

    // ── Reports ───────────────────────────────────────────────────────────────────────
    static boolean inRange(String d, String from, String to) {
        // Bounds are inclusive, and a null bound is open. The comparison is on strings, so it
        // orders correctly only for one fixed-width format, e.g. "2024-03-05" sorts before
        // "2024-03-10".
        if (from != null && d.compareTo(from) < 0) return false;
        if (to != null && d.compareTo(to) > 0) return false;
        return true;
    }

    /**
     * Both entities are always present with zero totals. Records whose entity is not one of
     * ENTITIES are skipped. Expenses are attributed by leg entity, not by the entity on the
     * expense.
     */
    public Map<String, Map<String, Long>> entityTotals(String fromISO, String toISO) {
        ensure();
        Map<String, Map<String, Long>> out = new LinkedHashMap<>();
        for (String e : ENTITIES) {
            Map<String, Long> m = new LinkedHashMap<>();
            m.put("incomePaisa", 0L);
            m.put("expensePaisa", 0L);
            out.put(e, m);
        }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            if (!inRange(str(i.get("dateISO")), fromISO, toISO)) continue;
            Map<String, Long> m = out.get(str(i.get("entity")));
            if (m != null) m.put("incomePaisa", m.get("incomePaisa") + lng(i.get("amountPaisa")));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            if (!inRange(str(e.get("dateISO")), fromISO, toISO)) continue;
            for (Leg l : expenseLegs(e)) {
                Map<String, Long> m = out.get(l.entity);
                if (m != null) m.put("expensePaisa", m.get("expensePaisa") + l.amountPaisa);
            }
        }
        return out;
    }

    /** Posted in-modes minus expense-legs paid from those modes, up to an as-of date. */
    long balanceByModes(String[] modes, String asOfISO) {
        // A missing mode counts as cash, the same default that addIncome and addExpense store.
        // Each leg of a matching expense is subtracted in full whatever its fund. asOfISO is
        // inclusive, and there is no lower date bound.
        ensure();
        long bal = 0;
        for (Map<String, Object> i : live("income")) {
            String m = i.get("mode") == null ? "cash" : str(i.get("mode"));
            if (!"posted".equals(str(i.get("status")))) continue;
            if (!contains(modes, m)) continue;
            if (asOfISO != null && str(i.get("dateISO")).compareTo(asOfISO) > 0) continue;
            bal += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            String m = e.get("mode") == null ? "cash" : str(e.get("mode"));
            if (!"posted".equals(str(e.get("status")))) continue;
            if (!contains(modes, m)) continue;
            if (asOfISO != null && str(e.get("dateISO")).compareTo(asOfISO) > 0) continue;
            for (Leg l : expenseLegs(e)) bal -= l.amountPaisa;
        }
        return bal;
    }

    static boolean contains(String[] set, String v) {
        // Elements of set must be non-null. A null v simply never matches.
        for (String s : set) { if (s.equals(v)) return true; }
        return false;
    }

    public long cashBalance(String asOfISO) {
        return balanceByModes(new String[] { "cash" }, asOfISO);
    }

    public long bankBalance(String asOfISO) {
        return balanceByModes(new String[] { "bank", "wallet" }, asOfISO);
    }

    /** Cash count: compare counted amount to system cash balance and audit the difference. */
    public Result cashCount(Map<String, Object> form, String actorUid) {
        // The system balance includes the counted day. diffPaisa is positive for a surplus, e.g.
        // 50000 counted against 48000 system gives 2000.
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        String day = v.get("dateISO") == null ? todayISO() : str(v.get("dateISO"));
        long counted = lng(v.get("countedPaisa"));
        long system = cashBalance(day);
        Map<String, Object> rec = mkRec("mxcc", draft(
                "dateISO", day, "countedPaisa", counted, "systemPaisa", system,
                "diffPaisa", counted - system,
                "by", actorUid == null ? "" : actorUid, "note", str(v.get("note"))));
        save("cashCounts", rec);
        audit(actorUid, "cash_count", "cashCounts", str(rec.get("id")),
                "\u06a9\u06cc\u0634 \u06af\u0646\u062a\u06cc " + day + ": \u06af\u0646\u062a\u06cc " + fmtFull(counted)
                        + "\u060c \u0646\u0638\u0627\u0645 " + fmtFull(system)
                        + "\u060c \u0641\u0631\u0642 " + fmtFull(counted - system), rec);
        return Result.ok(rec);
    }

    // ── Inventory ─────────────────────────────────────────────────────────────────────
    public double inventoryBalance(String itemId) {
        // Any move type other than "in" reduces the balance. Quantities are fractional.
        ensure();
        double bal = 0;
        for (Map<String, Object> m : live("inventoryMoves")) {
            if (!str(m.get("itemId")).equals(itemId)) continue;
            bal += "in".equals(str(m.get("type"))) ? dbl(m.get("qty")) : -dbl(m.get("qty"));
        }
        return bal;
    }

    // ── Income flow ───────────────────────────────────────────────────────────────────
    public Result addIncome(Map<String, Object> form, String actorUid) {
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        String entity = strOrNull(v.get("entity"));
        if (entity == null || (!"MOSQUE".equals(entity) && !"MADRASA".equals(entity))) {
            return Result.err("entity_required");
        }
        // default fund: zakat fund for zakat income, otherwise the entity's general fund
        String fundId = strOrNull(v.get("fundId"));
        if (fundId == null) {
            Map<String, Object> def = "zakat".equals(str(v.get("source")))
                    ? fundByType(entity, "zakat") : generalFund(entity);
            fundId = def == null ? null : str(def.get("id"));
        }
        Map<String, Object> fund = fundId == null ? null : get("funds", fundId);
        if (fund == null) { Result wn = Result.err("fund_not_found"); wn.record = draft("fundId", fundId); return wn; }
        if (!entity.equals(str(fund.get("entity")))) { Result wn = Result.err("cross_entity"); wn.record = draft("fundId", fundId); return wn; }
        if (v.get("campaignId") != null) {
            Map<String, Object> camp = get("campaigns", str(v.get("campaignId")));
            // A campaign id that matches no campaign is not rejected. Only a campaign belonging to
            // the other entity is.
            if (camp != null && !entity.equals(str(camp.get("entity")))) {
                Result wn = Result.err("cross_entity");
                wn.record = draft("campaignId", v.get("campaignId"));
                return wn;
            }
        }
        String mode = v.get("mode") == null ? "cash" : str(v.get("mode"));
        boolean inKind = "inkind".equals(mode);
        List<Object> items = inKind ? listOf(v.get("items")) : new ArrayList<Object>();
        long amount;
        if (inKind) {
            // in-kind value is the sum of the items' estimated values
            amount = 0;
            // In-kind value is the sum of estimates, e.g. items of 30000 and 20000 paisa give
            // 50000.
            for (Object o : items) amount += lng(mapOf(o).get("estValuePaisa"));
        } else {
            amount = lng(v.get("amountPaisa"));
        }
        // In-kind income may total zero, but it must list at least one item. All other income must
        // be positive.
        if (amount <= 0 && !inKind) return Result.err("invalid_amount");
        if (inKind && items.isEmpty()) return Result.err("items_required");
        // The receipt counter is kept per entity, so mosque and madrasa receipts are numbered
        // independently. It is bumped only after every validation has passed, so a rejected form
        // never uses up a number.
        String receiptNo = ("MOSQUE".equals(entity) ? "M-" : "D-") + pad4(bumpCounter("income" + entity));
        // Anonymous income drops the donor's name and phone from the record.
        boolean anon = truthy(v.get("donorAnonymous"));
        // The income row is saved with an empty item list before any inventory work, so it has an
        // id that each inventory move can use as refId. It is saved again further down once the
        // stored items are known.
        Map<String, Object> rec = mkRec("mxinc", draft(
                "entity", entity, "fundId", fundId,
                "source", v.get("source") == null ? "other" : str(v.get("source")),
                "mode", mode, "amountPaisa", amount, "items", new ArrayList<Object>(),
                "donorName", anon ? "" : str(v.get("donorName")), "anonymous", anon,
                "legacy", truthy(v.get("legacy")),
                "donorPhone", anon ? "" : str(v.get("donorPhone")),
                "purposeText", str(v.get("purposeText")), "campaignId", v.get("campaignId"),
                "receiptNo", receiptNo,
                "receivedBy", v.get("receivedBy") == null ? (actorUid == null ? "" : actorUid) : str(v.get("receivedBy")),
                "dateISO", v.get("dateISO") == null ? todayISO() : str(v.get("dateISO")),
                "photo", v.get("photo"), "status", "posted",
                "reversalReason", "", "reversedBy", "", "reversedAt", null, "approvedBy", "",
                "createdBy", actorUid == null ? "" : actorUid));
        save("income", rec);
        if (inKind) {
            List<Object> stored = new ArrayList<>();
            for (Object o : items) {
                Map<String, Object> it = mapOf(o);
                // reuse an inventory item of the same name and entity, or create one
                Map<String, Object> inv = null;
                // Items match by exact name within the entity, and the first match wins.
                for (Map<String, Object> cand : live("inventory")) {
                    if (str(cand.get("name")).equals(str(it.get("name"))) && entity.equals(str(cand.get("entity")))) {
                        inv = cand;
                        break;
                    }
                }
                if (inv == null) {
                    inv = mkRec("mxinv", draft("name", str(it.get("name")), "unit", str(it.get("unit")),
                            "minLevel", 0L, "entity", entity));
                    save("inventory", inv);
                }
                save("inventoryMoves", mkRec("mxmove", draft(
                        "itemId", str(inv.get("id")), "type", "in", "qty", dbl(it.get("qty")),
                        "refType", "income", "refId", str(rec.get("id")), "dateISO", str(rec.get("dateISO")),
                        "note", str(it.get("name")), "createdBy", actorUid == null ? "" : actorUid,
                        "reversalOf", null)));
                // The item's own unit is used when given, otherwise the unit of the matched
                // inventory item.
                stored.add(draft("name", str(it.get("name")), "qty", dbl(it.get("qty")),
                        "unit", str(it.get("unit") == null ? inv.get("unit") : it.get("unit")),
                        "estValuePaisa", lng(it.get("estValuePaisa")), "condition", str(it.get("condition")),
                        "useFor", it.get("useFor") == null ? "use" : str(it.get("useFor")),
                        "inventoryItemId", str(inv.get("id"))));
            }
            rec.put("items", stored);
            save("income", rec);
        }
        audit(actorUid, "income_add", "income", str(rec.get("id")),
                "\u0622\u0645\u062f\u0646\u06cc " + receiptNo + " (" + entity + ") " + fmtFull(amount) + " \u2014 "
                        + sourceName(str(rec.get("source"))), rec);
        return Result.ok(rec);
    }

    // ── Restricted fund enforcement ───────────────────────────────────────────────────
    /** Returns null when allowed; an error {@link Result} otherwise. An accepted override is stored in holder[0]. */
    Result checkLegRestriction(Map<String, Object> fund, String categoryId, Map<String, Object> form,
                               String actorUid, Map<String, Object>[] holder) {
        // An unrestricted or missing fund always passes. Past this line the form must be non-null,
        // and holder[0] must be a mutable map that receives any accepted override.
        if (fund == null || !truthy(fund.get("restricted"))) return null;
        if ("zakat".equals(str(fund.get("fundType")))) {
            boolean eligible = false;
            // A null category counts as ineligible, so zakat spending with no category needs an
            // override.
            if (categoryId != null) {
                Map<String, Object> cat = categoryById(categoryId);
                eligible = cat != null && truthy(cat.get("zakatEligible"));
            }
            if (eligible) return null;
            // ineligible: allow only with a written override by an approver
            Map<String, Object> ov = form.get("zakatOverride") instanceof Map ? mapOf(form.get("zakatOverride")) : null;
            // An override needs a non-empty reason, and the current user must be able to approve.
            // It is recorded under actorUid, not under a name taken from the form.
            if (ov != null && !str(ov.get("reason")).isEmpty() && canApprove()) {
                holder[0].put("zakatOverride", draft("by", actorUid != null ? actorUid : "",
                        "reason", str(ov.get("reason")), "at", nowIso()));
                return null;
            }
            Result r = Result.err("zakat_blocked");
            r.record = draft("fundId", str(fund.get("id")), "categoryId", categoryId);
            return r;
        }
        // restricted non-zakat: category allow-list + written override (audited)
        Object allowed = fund.get("allowedCategoryIds");
        // A fund with no allowedCategoryIds list allows no categories, so every expense from it
        // needs an override.
        if (allowed instanceof List && categoryId != null && listOf(allowed).contains(categoryId)) return null;
        Map<String, Object> ov = form.get("fundOverride") instanceof Map ? mapOf(form.get("fundOverride")) : null;
        if (ov != null && !str(ov.get("reason")).isEmpty() && canApprove()) {
            holder[0].put("fundOverride", draft("by", actorUid != null ? actorUid : "",
                    "reason", str(ov.get("reason")), "at", nowIso()));
            return null;
        }
        Result r = Result.err("fund_restricted");
        r.record = draft("fundId", str(fund.get("id")), "categoryId", categoryId);
        return r;
    }

    // ── Expense flow ──────────────────────────────────────────────────────────────────
    /** Approval stages required for an amount, from the configured thresholds. */
    public int requiredStages(long amountPaisa) {
        // The bounds are inclusive. With the defaults of t1 = 0 and t2 = 20000000 paisa, every
        // positive amount needs approval. 15000000 gives one stage, 20000000 gives one, and
        // 20000001 gives two.
        Map<String, Object> s = settings();
        long t1 = s.get("approvalThresholdPaisa") == null ? 0 : lng(s.get("approvalThresholdPaisa"));
        long t2 = s.get("approvalHighPaisa") == null ? 20000000L : lng(s.get("approvalHighPaisa"));
        if (amountPaisa <= t1) return 0;
        if (amountPaisa <= t2) return 1;
        return 2;
    }

    public Result addExpense(Map<String, Object> form, String actorUid) {
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        String entity = strOrNull(v.get("entity"));
        // SHARED is rejected as cross_entity rather than entity_required, so the caller can tell
        // it apart from a missing entity.
        if ("SHARED".equals(entity)) {
            Result wn = Result.err("cross_entity");
            wn.record = draft("entity", entity);
            return wn;
        }
        if (entity == null || (!"MOSQUE".equals(entity) && !"MADRASA".equals(entity))) {
            return Result.err("entity_required");
        }
        long amount = lng(v.get("amountPaisa"));
        if (amount <= 0) return Result.err("invalid_amount");
        // This is a one-element array of a map so that checkLegRestriction can hand back accepted
        // overrides. Both keys start as null, which the expense row stores when no override was
        // given.
        final Map[] holder = new Map[] {
                draft("zakatOverride", (Object) null, "fundOverride", (Object) null)
        };
        // Category entity guard
        String catId = strOrNull(v.get("categoryId"));
        if (catId != null) {
            Map<String, Object> cat = categoryById(catId);
            if (cat != null && !entity.equals(str(cat.get("entity")))) {
                Result wn = Result.err("cross_entity");
                wn.record = draft("categoryId", catId);
                return wn;
            }
        }
        // default fund = general fund of own entity
        String fundId = strOrNull(v.get("fundId")) != null ? strOrNull(v.get("fundId"))
                : (generalFund(entity) == null ? null : str(generalFund(entity).get("id")));
        Map<String, Object> fund = fundId == null ? null : get("funds", fundId);
        if (fund == null) { Result wn = Result.err("fund_not_found"); wn.record = draft("fundId", fundId); return wn; }
        if (!entity.equals(str(fund.get("entity")))) { Result wn = Result.err("cross_entity"); wn.record = draft("fundId", fundId); return wn; }
        Result blocked = checkLegRestriction(fund, strOrNull(v.get("categoryId")), v, actorUid, holder);
        if (blocked != null) return blocked;
        int stages = requiredStages(amount);
        // Only amounts with zero required stages post immediately. All others stay pending and are
        // left out of every balance until approved.
        String status = stages == 0 ? "posted" : "pending";
        // Unlike receipts, voucher numbers come from one counter shared by both entities.
        String voucherNo = "V-" + pad4(bumpCounter("expense"));
        Map<String, Object> e = mkRec("mxexp", draft(
                "entity", entity, "categoryId", v.get("categoryId"),
                "amountPaisa", amount, "payee", str(v.get("payee")),
                "fundId", fundId, "split", null,
                "mode", v.get("mode") == null ? "cash" : str(v.get("mode")),
                "voucherNo", voucherNo, "approvals", new ArrayList<Map<String, Object>>(),
                "legacy", truthy(v.get("legacy")),
                "dateISO", v.get("dateISO") == null ? todayISO() : str(v.get("dateISO")),
                "note", str(v.get("note")), "billPhoto", v.get("billPhoto"),
                "status", status, "approvedBy", "",
                "zakatOverride", holder[0].get("zakatOverride"), "fundOverride", holder[0].get("fundOverride"),
                "reversalReason", "", "reversedBy", "", "reversedAt", null,
                "createdBy", actorUid == null ? "" : actorUid));
        save("expenses", e);
        // Override audits are written after the save so they can refer to the expense id.
        if (holder[0].get("zakatOverride") != null) {
            audit(actorUid, "zakat_override", "expenses", str(e.get("id")),
                    "\u0632\u06a9\u0648\u0670\u06c3 \u0641\u0646\u0688 \u0627\u0648\u0648\u0631 \u0631\u0627\u0626\u06cc\u0688: "
                            + str(mapOf(holder[0].get("zakatOverride")).get("reason")), e);
        }
        if (holder[0].get("fundOverride") != null) {
            audit(actorUid, "fund_override", "expenses", str(e.get("id")),
                    "\u0645\u062d\u062f\u0648\u062f \u0641\u0646\u0688 \u0627\u0648\u0648\u0631 \u0631\u0627\u0626\u06cc\u0688: "
                            + str(mapOf(holder[0].get("fundOverride")).get("reason")), e);
        }
        audit(actorUid, "expense_add", "expenses", str(e.get("id")),
                "\u062e\u0631\u0686 (" + entity + ") " + fmtFull(amount)
                        + ("pending".equals(status)
                        ? " \u2014 approval_pending (\u0645\u0646\u0638\u0648\u0631\u06cc \u0628\u0627\u0642\u06cc)" : ""), e);
        return Result.ok(e);
    }

    // ── Approvals ─────────────────────────────────────────────────────────────────────
    /** kind is "expense" or "payroll". */
    public Result approveRecord(String kind, String recId, String approverUid) {
        ensure();
        if (!canApprove()) return Result.err("forbidden");
        String table = "expense".equals(kind) ? "expenses" : ("payroll".equals(kind) ? "payroll" : null);
        if (table == null) return Result.err("invalid_kind");
        Map<String, Object> rec = get(table, recId);
        if (rec == null) return Result.err("not_found");
        if ("expense".equals(kind)) {
            if (!"pending".equals(str(rec.get("status")))) return Result.err("not_pending");
            // This check applies only when the setting is on and the record has a non-empty
            // creator. Rows with no creator can be approved by anyone who may approve.
            if (truthy(settings().get("separationOfDuties")) && approverUid != null
                    && str(rec.get("createdBy")).length() > 0 && approverUid.equals(str(rec.get("createdBy")))) {
                return Result.err("separation_of_duties");
            }
            List<Object> approvals = listOf(rec.get("approvals"));
            // Each approver may sign a given expense only once, so a two-stage expense needs two
            // different approvers.
            for (Object a : approvals) {
                if (approverUid != null && approverUid.equals(str(mapOf(a).get("by")))) {
                    return Result.err("duplicate_approval");
                }
            }
            // Stage is the 1-based position of this approval in the list.
            approvals.add(draft("by", approverUid == null ? "" : approverUid, "role", currentRole(),
                    "at", nowIso(), "stage", (long) (approvals.size() + 1)));
            rec.put("approvals", approvals);
            // Stages are recomputed from the current settings at each approval. Changing the
            // thresholds therefore changes what a pending expense still needs, and it posts as
            // soon as its approval count reaches that number.
            int stages = requiredStages(lng(rec.get("amountPaisa")));
            if (approvals.size() >= stages) {
                rec.put("status", "posted");
                rec.put("approvedBy", approverUid == null ? "" : approverUid);
            }
            touch(rec);
            save(table, rec);
            audit(approverUid, "approve_stage", table, str(rec.get("id")),
                    "\u0645\u0646\u0638\u0648\u0631\u06cc \u0645\u0631\u062d\u0644\u06c1 " + approvals.size() + "/" + stages
                            + ": expense " + fmtFull(lng(rec.get("amountPaisa"))), rec);
            return Result.ok(rec);
        }
        // payroll
        if (!"pending".equals(str(rec.get("status")))) return Result.err("not_pending");
        Map<String, Object> fExp = rec.get("expenseId") == null ? null : get("expenses", str(rec.get("expenseId")));
        // When the payroll row has no creator, the creator of the linked expense is used for the
        // separation-of-duties check.
        String creator = !str(rec.get("createdBy")).isEmpty() ? str(rec.get("createdBy"))
                : (fExp == null ? "" : str(fExp.get("createdBy")));
        if (truthy(settings().get("separationOfDuties")) && approverUid != null
                && creator.length() > 0 && approverUid.equals(creator)) {
            return Result.err("separation_of_duties");
        }
        rec.put("status", "posted");
        rec.put("approvedBy", approverUid == null ? "" : approverUid);
        touch(rec);
        save(table, rec);
        // A linked expense is posted together with its payroll row without any stage count of its
        // own. This happens only while that expense is still pending, so a reversed or already
        // posted expense is left as it is.
        if (fExp != null && "pending".equals(str(fExp.get("status")))) {
            fExp.put("status", "posted");
            fExp.put("approvedBy", approverUid == null ? "" : approverUid);
            touch(fExp);
            save("expenses", fExp);
        }
        audit(approverUid, "approve", table, str(rec.get("id")),
                "\u0645\u0646\u0638\u0648\u0631\u06cc: " + kind + " "
                        + fmtFull(lng(rec.get("amountPaisa") != null ? rec.get("amountPaisa") : rec.get("netPaisa"))),
                null);
        return Result.ok(rec);
    }

    /** Shared helper: mark a row reversed in-memory (caller saves). */
    static void markReversed(Map<String, Object> e, String reason, String actorUid) {
        // The status change takes the row out of every posted-only total once the caller saves it.
        e.put("status", "reversed");
        e.put("reversalReason", reason);
        e.put("reversedBy", actorUid == null ? "" : actorUid);
        e.put("reversedAt", nowIso());
        touch(e);
    }

}
