package com.ralnoza.app;
import java.util.List;
import java.util.Map;

public final class MmCore {

    /**
     * Maps a collection name to its store table, as used when removing a row directly.
     */
    public static final Map<String, String> COLL_TABLE;
    /**
     * Maps a reversible kind to its collection. An unknown kind is refused with invalid_kind.
     */
    static final Map<String, String> KIND_COLL;
    static final String[] UPDATABLE;

    /**
     * Fields are public and set directly. extra holds the paired record: the expense for payroll,
     * the income for fees.
     */
    public static final class Result {
        public boolean ok; public String error;
        public Map<String, Object> record;
        public java.util.List<Map<String, Object>> records;
        public Map<String, Object> extra;                   // e.g. paired money doc
        static Result ok(Map<String, Object> r) { final Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { final Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    public final Store store;

    public Result reverseRecord(final String kind, final String id, final String reason, final String by) {
        ensure();
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        final String coll = KIND_COLL.get(kind);
        if (coll == null) return Result.err("invalid_kind");
        final Map<String, Object> r = get(coll, id);
        if (r == null) return Result.err("not_found");
        if ("reversed".equals(str(r.get("status")))) return Result.err("already_reversed");
        // The record is marked and saved before any cascade. The already_reversed check above then
        // stops a second call from writing a second set of counter moves or reversing linked
        // records again.
        markReversed(r, reason.trim(), by);
        save(coll, r);
        String note = "منسوخی (" + kind + "): " + reason.trim();
        // In-kind income is the only kind that touched stock. Its reversal writes new "out" moves
        // rather than deleting the originals, and it skips the balance check that addInventoryMove
        // enforces. Reversing income whose goods were already issued can therefore leave the
        // balance negative.
        if ("income".equals(kind) && "inkind".equals(str(r.get("mode")))) {
            // counter every "in" move this in-kind income booked with an "out" move
            for (Map<String, Object> mv : live("inventoryMoves")) {
                // Only the original "in" moves booked by this income match. The counter moves
                // carry refType "reversal", so they are never picked up again. Each one points
                // back to its source move through reversalOf.
                if ("income".equals(str(mv.get("refType"))) && str(r.get("id")).equals(str(mv.get("refId")))
                        && "in".equals(str(mv.get("type")))) {
                    save("inventoryMoves", mkRec("mxmove", draft("itemId", str(mv.get("itemId")), "type", "out",
                            "qty", dbl(mv.get("qty")), "refType", "reversal", "refId", str(r.get("id")),
                            "dateISO", todayISO(),
                            "note", "منسوخی تلافی / reversal of income " + str(r.get("receiptNo")),
                            "createdBy", by == null ? "" : by, "reversalOf", str(mv.get("id")))));
                }
            }
            note += " — سامان کی تلافی حرکتیں درج (اسٹاک منفی صرف منسوخی سے ہو سکتا ہے)";
        }
        // A payroll reversal also reverses its paired expense, unless that expense is already
        // reversed. The payroll record itself is reversed even when the expense is missing.
        if ("payroll".equals(kind) && r.containsKey("expenseId") && r.get("expenseId") != null) {
            final Map<String, Object> ex = get("expenses", str(r.get("expenseId")));
            if (ex != null && !"reversed".equals(str(ex.get("status")))) {
                markReversed(ex, reason.trim(), by); save("expenses", ex);
                note += " — منسلک خرچ بھی منسوخ";
            }
        }
        // A fee payment reversal likewise reverses the income it created. It skips the income when
        // it is missing or already reversed.
        if ("feePayment".equals(kind) && r.containsKey("incomeId") && r.get("incomeId") != null) {
            final Map<String, Object> in = get("income", str(r.get("incomeId")));
            if (in != null && !"reversed".equals(str(in.get("status")))) {
                markReversed(in, reason.trim(), by); save("income", in);
                note += " — منسلک آمدنی بھی منسوخ";
            }
        }
        // This is the only audit call here that passes the record itself.
        audit(by, "reverse", coll, str(r.get("id")), note, r);
        return Result.ok(r);
    }

    // ----- Setup entities -----

    static boolean isEntity(String e) { return "MOSQUE".equals(e) || "MADRASA".equals(e); }

    public Result addFund(Map<String, Object> f, String by) {
        // A null input is treated as an empty map, so it fails validation with a normal error
        // code.
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final Map<String, Object> r = mkRec("mmf", draft(
                "entity", str(f.get("entity")), "name", str(f.get("name")),
                "fundType", f.get("fundType") == null ? "general" : str(f.get("fundType")),
                "restricted", truthy(f.get("restricted")), "purposeText", str(f.get("purposeText")),
                "allowedCategoryIds", f.get("allowedCategoryIds"),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("funds", r);
        audit(by, "fund_add", "funds", str(r.get("id")), "نیا فنڈ: " + str(r.get("name")) + " (" + str(r.get("entity")) + ")", null);
        return Result.ok(r);
    }

    public Result addCategory(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (str(f.get("nameUr")).isEmpty() && str(f.get("nameEn")).isEmpty()) return Result.err("name_required");
        // A name given in only one language fills both.
        final Map<String, Object> r = mkRec("mxcat", draft(
                "entity", str(f.get("entity")),
                "nameUr", str(str(f.get("nameUr")).isEmpty() ? f.get("nameEn") : f.get("nameUr")),
                "nameEn", str(str(f.get("nameEn")).isEmpty() ? f.get("nameUr") : f.get("nameEn")),
                "zakatEligible", truthy(f.get("zakatEligible")), "isDefault", false));
        save("categories", r);
        audit(by, "category_add", "categories", str(r.get("id")), "نئی خرچ قسم: " + str(r.get("nameUr")) + " (" + str(r.get("entity")) + ")", null);
        return Result.ok(r);
    }

    public Result addAccount(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final String code = str(f.get("code")).trim();
        if (code.isEmpty()) return Result.err("code_required");
        // The duplicate check uses the trimmed code, the same value that is stored.
        if (coaByCode(code) != null) return Result.err("duplicate_code");
        // Unlike addCategory, this accepts an account with both names blank. A missing name in one
        // language is copied from the other.
        final Map<String, Object> r = mkRec("mxcoa", draft("code", code,
                "nameUr", str(str(f.get("nameUr")).isEmpty() ? f.get("nameEn") : f.get("nameUr")),
                "nameEn", str(str(f.get("nameEn")).isEmpty() ? f.get("nameUr") : f.get("nameEn")),
                "type", f.get("type") == null ? "expense" : str(f.get("type")), "active", true));
        save("coa", r);
        audit(by, "coa_add", "coa", str(r.get("id")), "نیا اکاؤنٹ: " + code + " " + str(r.get("nameUr")), null);
        return Result.ok(r);
    }

    public Result addInventoryItem(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final String e = strOrNull(f.get("entity"));
        // SHARED is reported as cross_entity rather than entity_required. Any other value that is
        // not MOSQUE or MADRASA, including null, is entity_required.
        if ("SHARED".equals(e)) return Result.err("cross_entity");
        if (e == null || (!"MOSQUE".equals(e) && !"MADRASA".equals(e))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxinv", draft("name", str(f.get("name")),
                "unit", str(f.get("unit")), "minLevel", dbl(f.get("minLevel")), "entity", e));
        save("inventory", r);
        audit(by, "inventory_item_add", "inventory", str(r.get("id")), "نیا سامان: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    /** in adds stock, out removes it; an out move may not take the balance below zero. */
    public Result addInventoryMove(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> item = get("inventory", strOrNull(f.get("itemId")));
        if (item == null) return Result.err("not_found");
        final double qty = dbl(f.get("qty"));
        if (!(qty > 0)) return Result.err("invalid_qty");
        // A non-positive quantity is rejected before the type is checked. The !(qty > 0) form also
        // rejects NaN.
        if (!"in".equals(str(f.get("type"))) && !"out".equals(str(f.get("type")))) return Result.err("invalid_type");
        // An out move may bring the balance exactly to zero. For example, a balance of 5 allows an
        // out of 5 but rejects an out of 7, since 5 − 7 = −2.
        if ("out".equals(str(f.get("type"))) && inventoryBalance(str(item.get("id"))) - qty < 0)
            return Result.err("insufficient_stock");
        final Map<String, Object> r = mkRec("mxmove", draft("itemId", str(item.get("id")),
                "type", str(f.get("type")), "qty", qty, "refType", "manual", "refId", null,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "note", str(f.get("note")), "createdBy", by == null ? "" : by, "reversalOf", null));
        save("inventoryMoves", r);
        audit(by, "inventory_move", "inventoryMoves", str(r.get("id")),
                "ذخیرہ " + ("in".equals(str(f.get("type"))) ? "داخل" : "خارج") + ": "
                        + str(item.get("name")) + " × " + numStr(qty), null);
        return Result.ok(r);
    }

    public Result addStaff(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxstaff", draft("name", str(f.get("name")),
                "role", f.get("role") == null ? "other" : str(f.get("role")),
                "entity", str(f.get("entity")), "monthlySalaryPaisa", lng(f.get("monthlySalaryPaisa")),
                "phone", str(f.get("phone")),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("staff", r);
        audit(by, "staff_add", "staff", str(r.get("id")), "نیا عملہ: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    public Result addStudent(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        // The generated code comes from the count of live students plus one. It is not checked
        // against existing codes.
        final String code = !str(f.get("code")).isEmpty() ? str(f.get("code"))
                : "STD-" + pad4(live("students").size() + 1);
        final Map<String, Object> r = mkRec("mxstd", draft("code", code, "name", str(f.get("name")),
                "guardianName", str(f.get("guardianName")), "className", str(f.get("className")),
                "classId", f.get("classId"), "roomId", f.get("roomId"),
                "monthlyFeePaisa", lng(f.get("monthlyFeePaisa")), "sponsorId", f.get("sponsorId"),
                "active", f.get("active") == null ? true : truthy(f.get("active")),
                "joinedISO", f.get("joinedISO") == null ? todayISO() : str(f.get("joinedISO"))));
        save("students", r);
        audit(by, "student_add", "students", str(r.get("id")), "نیا طالب علم: " + code, null);
        return Result.ok(r);
    }

    public Result addSponsor(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final Map<String, Object> r = mkRec("mxspn", draft("name", str(f.get("name")),
                "phone", str(f.get("phone")), "monthlyPledgePaisa", lng(f.get("monthlyPledgePaisa")),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("sponsors", r);
        audit(by, "sponsor_add", "sponsors", str(r.get("id")), "نیا کفیل: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    public Result addAsset(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxast", draft("name", str(f.get("name")),
                "type", f.get("type") == null ? "other" : str(f.get("type")),
                "entity", str(f.get("entity")), "valuePaisa", lng(f.get("valuePaisa")),
                "tenantName", str(f.get("tenantName")), "rentPaisa", lng(f.get("rentPaisa")),
                "note", str(f.get("note"))));
        save("assets", r);
        audit(by, "asset_add", "assets", str(r.get("id")), "نیا اثاثہ: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    public Result addBudget(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        // The entity check runs only when the category is found. An unknown categoryId is stored
        // as given. On mismatch, the offending id is returned in record.
        if (f.get("categoryId") != null) {
            final Map<String, Object> c = categoryById(str(f.get("categoryId")));
            if (c != null && !str(f.get("entity")).equals(str(c.get("entity")))) {
                final Result rr = Result.err("cross_entity"); rr.record = draft("categoryId", f.get("categoryId")); return rr;
            }
        }
        if (str(f.get("periodKey")).isEmpty()) return Result.err("period_required");
        final Map<String, Object> r = mkRec("mxbud", draft("entity", str(f.get("entity")),
                "categoryId", f.get("categoryId"),
                "period", "annual".equals(str(f.get("period"))) ? "annual" : "monthly",
                "periodKey", str(f.get("periodKey")), "amountPaisa", lng(f.get("amountPaisa"))));
        save("budgets", r);
        audit(by, "budget_add", "budgets", str(r.get("id")),
                "نیا بجٹ: " + str(r.get("entity")) + " " + str(r.get("periodKey")) + " " + fmtFull(lng(r.get("amountPaisa"))), null);
        return Result.ok(r);
    }

    public Result addCampaign(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("title")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        // The fund check mirrors addBudget: it applies only to a fund that exists, and on mismatch
        // the fundId is returned in record.
        if (f.get("fundId") != null) {
            final Map<String, Object> fd = get("funds", str(f.get("fundId")));
            if (fd != null && !str(f.get("entity")).equals(str(fd.get("entity")))) {
                final Result rr = Result.err("cross_entity"); rr.record = draft("fundId", f.get("fundId")); return rr;
            }
        }
        final Map<String, Object> r = mkRec("mxcmp", draft("title", str(f.get("title")),
                "entity", str(f.get("entity")), "fundId", f.get("fundId"),
                "targetPaisa", lng(f.get("targetPaisa")),
                "startISO", f.get("startISO") == null ? todayISO() : str(f.get("startISO")),
                "endISO", str(f.get("endISO")),
                "active", f.get("active") == null ? true : truthy(f.get("active")), "note", str(f.get("note"))));
        save("campaigns", r);
        audit(by, "campaign_add", "campaigns", str(r.get("id")), "نئی مہم: " + str(r.get("title")), null);
        return Result.ok(r);
    }

    /** Updates a record of one of the UPDATABLE collections; the entity cannot change and id/createdAt are kept. */
    public Result updateSimple(final String coll, final String id, final Map<String, Object> changes, final String by) {
        ensure();
        // The collection must appear in UPDATABLE exactly.
        boolean ok = false; for (String c : UPDATABLE) if (c.equals(coll)) { ok = true; break; }
        if (!ok) return Result.err("invalid_collection");
        final Map<String, Object> r = get(coll, id);
        if (r == null) return Result.err("not_found");
        // An entity change is refused only when both old and new values are present and differ. A
        // record with no entity can have one set.
        if (changes != null && changes.get("entity") != null && r.get("entity") != null
                && !str(changes.get("entity")).equals(str(r.get("entity"))))
            return Result.err("cross_entity");
        // Every other key is copied as given, including nulls and status fields. id and createdAt
        // keep their stored values.
        if (changes != null) for (String k : changes.keySet()) {
            if ("id".equals(k) || "createdAt".equals(k)) continue;
            r.put(k, changes.get(k));
        }
        touch(r);
        save(coll, r);
        audit(by, "update", coll, str(r.get("id")), "ترمیم: " + coll + "/" + str(r.get("id")), null);
        return Result.ok(r);
    }

    // ----- Payroll salary run --------------------------------------------------

    public Result paySalary(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> staff = get("staff", strOrNull(f.get("staffId")));
        if (staff == null) return Result.err("not_found");
        if (str(f.get("monthISO")).isEmpty()) return Result.err("month_required");
        // Only a non-reversed payroll blocks the same staff and month. After a reversal, that
        // month can be paid again.
        for (Map<String, Object> p : live("payroll")) {
            if (str(staff.get("id")).equals(str(p.get("staffId")))
                    && str(f.get("monthISO")).equals(str(p.get("monthISO")))
                    && !"reversed".equals(str(p.get("status")))) return Result.err("duplicate_payroll");
        }
        final long gross = lng(staff.get("monthlySalaryPaisa"));
        final long adv = lng(f.get("advancePaisa"));
        final long ded = lng(f.get("deductionPaisa"));
        // Net is the staff's current salary minus advance and deduction. For example, 50000 −
        // 10000 − 5000 = 35000 paisa. A zero net is accepted, and anything below zero is refused.
        final long net = gross - adv - ded;
        if (net < 0) return Result.err("invalid_amount");
        final Map<String, Object> p = mkRec("mxpay", draft("staffId", str(staff.get("id")),
                "monthISO", str(f.get("monthISO")), "grossPaisa", gross, "advancePaisa", adv,
                "deductionPaisa", ded, "netPaisa", net,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "expenseId", null, "status", "posted", "note", str(f.get("note")),
                "reversalReason", "", "reversedBy", "", "reversedAt", null));
        save("payroll", p);
        final Result er = addExpense(draft("entity", str(staff.get("entity")),
                "categoryId", salaryCategoryId(str(staff.get("entity"))), "amountPaisa", net,
                "payee", str(staff.get("name")), "fundId", f.get("fundId"),
                "dateISO", str(p.get("dateISO")),
                "note", str(f.get("note")).isEmpty() ? ("تنخواہ " + str(f.get("monthISO"))) : str(f.get("note"))), by);
        if (!er.ok) {
            // The payroll row was saved before the expense existed, so a failed expense must
            // remove it here. Otherwise a posted payroll with a null expenseId would remain and
            // block a retry for the same month. The removal goes straight to the store table, and
            // no audit entry has been written yet.
            store.remove(COLL_TABLE.get("payroll"), str(p.get("id"))); // never a dangling payroll
            return er;
        }
        p.put("expenseId", str(er.record.get("id")));
        // The payroll status follows whatever status the created expense received, so it may
        // differ from "posted".
        p.put("status", str(er.record.get("status")));
        save("payroll", p);
        audit(by, "payroll_add", "payroll", str(p.get("id")),
                "تنخواہ: " + str(staff.get("name")) + " " + str(f.get("monthISO")) + " " + fmtFull(net), null);
        final Result r = Result.ok(p);
        r.extra = er.record;
        return r;
    }

    // ----- Madrasa fee → Income + FeePayment -----------------------------------

    public Result recordFee(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> stu = get("students", strOrNull(f.get("studentId")));
        if (stu == null) return Result.err("not_found");
        if (str(f.get("monthISO")).isEmpty()) return Result.err("month_required");
        final long paid = lng(f.get("amountPaisa"));
        // The income is created first. If it fails, no fee payment is written. The entity is
        // always MADRASA and the mode is always cash, whatever the caller passes.
        final Result ir = addIncome(draft("entity", "MADRASA", "source", "fee", "mode", "cash",
                "fundId", f.get("fundId"), "donorName", str(stu.get("name")), "amountPaisa", paid,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "purposeText", "فیس " + str(f.get("monthISO"))), by);
        if (!ir.ok) return ir;
        final Map<String, Object> fp = mkRec("mxfee", draft("studentId", str(stu.get("id")),
                "monthISO", str(f.get("monthISO")), "amountPaisa", paid,
                "waivedPaisa", lng(f.get("waivedPaisa")),
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "incomeId", str(ir.record.get("id")), "note", str(f.get("note")), "status", "posted",
                "reversalReason", "", "reversedBy", "", "reversedAt", null));
        save("feePayments", fp);
        audit(by, "fee_add", "feePayments", str(fp.get("id")),
                "فیس: " + str(stu.get("code")) + " " + str(f.get("monthISO")) + " " + fmtFull(paid), null);
        final Result r = Result.ok(fp);
        r.extra = ir.record;
        return r;
    }

}
