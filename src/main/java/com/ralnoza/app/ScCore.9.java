package com.ralnoza.app;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations for assets, inventory, purchasing, transport and maintenance. Each public operation
 * calls ensure() first and reports failure as a Result carrying an error code instead of throwing.
 */
public final class ScCore {
    private Map<String, Object> counters;

    /**
     * One reply shape for every operation. Only ok and either record or error are set by the
     * factories; callers fill the other fields per operation, such as data for a stock balance or
     * journal for a vendor payment.
     */
    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> data;
        public Map<String, Object> extra;
        public Map<String, Object> mark;
        public Map<String, Object> challan;
        public Map<String, Object> staff;
        public Map<String, Object> journal;
        public List<Map<String, Object>> records;
        public List<Map<String, Object>> questions;
        public List<Map<String, Object>> notices;
        public List<Map<String, Object>> stops;
        public List<Map<String, Object>> created;
        public List<Object> skipped;
        public long addedPaisa;
        public long count;
        public long updated;
        public long finePaisa;

        static Result ok(Map<String, Object> r) {
            Result x = new Result();
            x.ok = true;
            x.record = r;
            return x;
        }

        static Result err(String m) {
            Result x = new Result();
            x.ok = false;
            x.error = m;
            return x;
        }
    }

    public Result addAsset(Map<String, Object> b, String actor) {
        ensure();
        // A null body is treated as empty, so it fails with the validation error rather than a
        // null dereference.
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        // qty is rounded and kept at least 1. For example, 0.4 becomes 1 and 2.6 becomes 3, and a
        // missing qty counts as 1.
        Map<String, Object> r = mkRec("scast", draft("name", b.get("name"), "kind", b.get("kind") == null ? "classroom" : b.get("kind"), "roomId", b.get("roomId"),
                "campusId", b.get("campusId"), "qty", Math.max(1, Math.round(b.get("qty") == null ? 1.0 : dbl(b.get("qty")))), "condition", b.get("condition") == null ? "good" : b.get("condition"),
                "note", str(b.get("note"))));
        addRaw("assets", r);
        audit(actor, "asset_add", "assets", str(r.get("id")),"اثاثہ: " + str(r.get("name")));
        return Result.ok(r);
    }

    /* ---- INVENTORY ---- */
    public Result addInventoryItem(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scinv", draft("name", b.get("name"), "unit", b.get("unit") == null ? "pcs" : b.get("unit"), "reorderLevel", dbl(b.get("reorderLevel"))));
        addRaw("inventoryItems", r);
        audit(actor, "inventory_add", "inventoryItems", str(r.get("id")),"انوینٹری: " + str(r.get("name")));
        return Result.ok(r);
    }

    public double inventoryBalance(String itemId) {
        ensure();
        double bal = 0;
        // Movements with dir "out" subtract and every other movement adds. For example, in 10, in
        // 5 and out 3 give 12.
        for (Map<String, Object> m : live("stockMovements")) if (itemId.equals(str(m.get("itemId")))) bal += (("out".equals(str(m.get("dir")))) ? -1 : 1) * dbl(m.get("qty"));
        return bal;
    }
    /** Insufficient stock can NEVER be issued — out movement beyond balance fails. */
    public Result stockMove(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> item = b.get("itemId") == null ? null : get("inventoryItems", str(b.get("itemId")));
        if (item == null) return Result.err("item_not_found");
        // A missing qty is rejected with the same code as a zero or negative one.
        if (b.get("qty") == null) return Result.err("invalid_qty");
        double qty = dbl(b.get("qty"));
        if (qty <= 0) return Result.err("invalid_qty");
        // Any dir other than "out" is recorded as an inbound movement.
        String dir = "out".equals(str(b.get("dir"))) ? "out" : "in";
        // The balance is read before this movement is added, so issuing exactly the balance is
        // allowed and leaves it at 0. With a balance of 7, out 7 passes and out 8 fails.
        if ("out".equals(dir) && inventoryBalance(str(item.get("id"))) < qty) return Result.err("insufficient_stock");
        Map<String, Object> r = mkRec("scsmv", draft("itemId", item.get("id"), "dir", dir, "qty", qty, "reason", str(b.get("reason")), "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO"), "by", actor == null ? "" : actor));
        addRaw("stockMovements", r);
        audit(actor, "stock_" + dir, "stockMovements", str(r.get("id")),"اسٹاک " + dir + ": " + str(item.get("name")) + " ×" + qty);
        Result rs = Result.ok(r);
        // The balance is recomputed after the save, so it already includes this movement.
        rs.data = draft("balance", inventoryBalance(str(item.get("id"))));
        return rs;
    }

    /* ---- PURCHASE / VENDOR ---- */
    public Result addVendor(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scven", draft("name", b.get("name"), "phone", str(b.get("phone")), "address", str(b.get("address")), "note", str(b.get("note"))));
        addRaw("vendors", r);
        audit(actor, "vendor_add", "vendors", str(r.get("id")),"سپلائر: " + str(r.get("name")));
        return Result.ok(r);
    }

    public Result addPurchaseRequest(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> r = mkRec("scprq", draft("title", b.get("title"), "qty", b.get("qty") == null ? 1.0 : dbl(b.get("qty")), "estimatedPaisa", Math.round(dbl(b.get("estimatedPaisa"))), "reason", str(b.get("reason")), "status", "pending", "requestedBy", actor == null ? "" : actor));
        addRaw("purchaseRequests", r);
        audit(actor, "purchase_request_add", "purchaseRequests", str(r.get("id")),"خریداری درخواست: " + str(r.get("title")));
        return Result.ok(r);
    }

    /** Maker-checker on purchase requests: the requester cannot decide on their own. */
    public Result decidePurchaseRequest(String id, String decision, String actor) {
        ensure();
        Map<String, Object> r = get("purchaseRequests", id);
        if (r == null) return Result.err("not_found");
        if (!"pending".equals(str(r.get("status")))) return Result.err("not_pending");
        // The requester check applies only when the stored requester is non-empty and the actor is
        // non-null.
        if (!str(r.get("requestedBy")).isEmpty() && actor != null && str(r.get("requestedBy")).equals(actor)) return Result.err("separation_of_duties");
        // Any decision other than "approve" rejects the request.
        r.put("status", "approve".equals(decision) ? "approved" : "rejected");
        r.put("decidedBy", actor == null ? "" : actor);
        touchSave("purchaseRequests", r);
        audit(actor, "purchase_request_" + str(r.get("status")), "purchaseRequests", id,"خریداری درخواست " + str(r.get("status")));
        return Result.ok(r);
    }

    /** PO may only convert from an approved request (or free-standing lines). */
    public Result addPurchaseOrder(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> pr = b.get("requestId") == null ? null : get("purchaseRequests", str(b.get("requestId")));
        if (b.get("requestId") != null && pr == null) return Result.err("request_not_found");
        // A linked request must be approved. Without a requestId, no request check runs.
        if (pr != null && !"approved".equals(str(pr.get("status")))) return Result.err("request_not_approved");
        List<Map<String, Object>> lines = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> l : listMaps(b.get("lines"))) {
            double qty = dbl(l.get("qty"));
            long paisa = Math.round(dbl(l.get("ratePaisa")));
            // The amount rounds the unrounded rate times qty, not the stored rounded rate. For
            // example, rate 12.6 with qty 3 stores a ratePaisa of 13 but an amountPaisa of
            // round(37.8) = 38.
            long amt = Math.round(dbl(l.get("ratePaisa")) * qty);
            lines.add(draft("name", str(l.get("name")), "qty", qty, "ratePaisa", paisa, "amountPaisa", amt));
            total += amt;
        }
        // An explicit totalPaisa replaces the sum of the line amounts, and the lines are not
        // reconciled against it.
        if (b.get("totalPaisa") != null) total = Math.round(dbl(b.get("totalPaisa")));
        Map<String, Object> r = mkRec("scpo", draft("requestId", b.get("requestId"), "vendorId", b.get("vendorId"), "lines", lines, "totalPaisa", total, "status", "ordered", "orderedBy", actor == null ? "" : actor, "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO")));
        addRaw("purchaseOrders", r);
        audit(actor, "purchase_order_add", "purchaseOrders", str(r.get("id")),"PO: " + fmtFull(total));
        return Result.ok(r);
    }

    /** GRN: a PO can be received exactly once. */
    public Result receivePurchaseOrder(String id, String actor) {
        ensure();
        Map<String, Object> r = get("purchaseOrders", id);
        if (r == null) return Result.err("not_found");
        // Only "ordered" can move to "received", so a second receive returns not_ordered.
        if (!"ordered".equals(str(r.get("status")))) return Result.err("not_ordered");
        r.put("status", "received");
        r.put("receivedBy", actor == null ? "" : actor);
        r.put("receivedAt", nowIso());
        touchSave("purchaseOrders", r);
        audit(actor, "purchase_order_received", "purchaseOrders", id,"PO موصول (GRN)");
        return Result.ok(r);
    }

    public Result addVendorBill(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> v = b.get("vendorId") == null ? null : get("vendors", str(b.get("vendorId")));
        if (v == null) return Result.err("vendor_not_found");
        long amt = Math.round(dbl(b.get("amountPaisa")));
        // The amount is rounded before the check, so 0.4 paisa becomes 0 and is rejected.
        if (amt <= 0) return Result.err("invalid_amount");
        Map<String, Object> r = mkRec("scvbill", draft("vendorId", v.get("id"), "poId", b.get("poId"), "title", str(b.get("title")), "amountPaisa", amt, "dueDateISO", str(b.get("dueDateISO")), "status", "unpaid"));
        // Vendor bills share the serviceRecords collection. The vendorId they carry is what
        // payVendorBill uses to tell them apart.
        addRaw("serviceRecords", r);
        audit(actor, "vendor_bill_add", "serviceRecords", str(r.get("id")),"سپلائر بل: " + str(v.get("name")) + " " + fmtFull(amt));
        return Result.ok(r);
    }

    /** Settlement posts DR 2100 / CR cash (1100) or bank (1200) via postJournal. */
    public Result payVendorBill(String id, String actor, Map<String, Object> b) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> bill = get("serviceRecords", id);
        if (bill == null) return Result.err("not_found");
        // A serviceRecords entry without a vendorId cannot be paid here.
        if (bill.get("vendorId") == null) return Result.err("not_a_vendor_bill");
        if ("paid".equals(str(bill.get("status")))) return Result.err("already_paid");
        // A missing method counts as cash (1100). Any value other than "cash" posts to 1200.
        String cash = "cash".equals(b.get("method") == null ? "cash" : str(b.get("method"))) ? "1100" : "1200";
        List<Map<String, Object>> lines = new ArrayList<>();
        // The two lines carry the same amount on opposite sides, so the journal balances.
        lines.add(draft("accountCode", "2100", "debitPaisa", lng(bill.get("amountPaisa")), "creditPaisa", 0L));
        lines.add(draft("accountCode", cash, "debitPaisa", 0L, "creditPaisa", lng(bill.get("amountPaisa"))));
        Result j = postJournal(draft("dateISO", todayISO(),
                "memo", "Vendor bill payment: " + str(str(bill.get("title")).isEmpty() ? bill.get("id") : bill.get("title")),
                "sourceType", "vendorBill", "sourceId", bill.get("id"),
                "lines", lines), actor);
        // When posting fails, the bill is returned untouched and stays unpaid.
        if (!j.ok) return j;
        // The bill is marked paid only after the journal exists, so a paid bill always has a
        // journalId.
        bill.put("status", "paid");
        bill.put("journalId", j.record.get("id"));
        bill.put("paidBy", actor == null ? "" : actor);
        touchSave("serviceRecords", bill);
        audit(actor, "vendor_bill_paid", "serviceRecords", id,"سپلائر بل ادا: " + fmtFull(lng(bill.get("amountPaisa"))));
        Result rs = Result.ok(bill);
        rs.journal = j.record;
        return rs;
    }

    /* ---- TRANSPORT ---- */
    public Result addVehicle(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scveh", draft("name", b.get("name"), "registration", str(b.get("registration")), "capacity", Math.round(dbl(b.get("capacity"))), "status", "active"));
        addRaw("vehicles", r);
        audit(actor, "vehicle_add", "vehicles", str(r.get("id")),"گاڑی: " + str(r.get("name")));
        return Result.ok(r);
    }

    public Result addDriver(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scdrv", draft("name", b.get("name"), "phone", str(b.get("phone")), "licenseNo", str(b.get("licenseNo")), "vehicleId", b.get("vehicleId"), "status", "active"));
        addRaw("drivers", r);
        audit(actor, "driver_add", "drivers", str(r.get("id")),"ڈرائیور: " + str(r.get("name")));
        return Result.ok(r);
    }

    @SuppressWarnings("unchecked")
    public Result addRoute(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scrte", draft("name", b.get("name"), "vehicleId", b.get("vehicleId"), "driverId", b.get("driverId")));
        addRaw("transportRoutes", r);
        for (Object stopObj : listOf(b.get("stops"))) {
            String nm; double seq;
            // A map stop supplies its own name and sequence. Any other value is stored as its
            // string form with sequence 0.
            if (stopObj instanceof Map) { Map<String, Object> s = (Map<String, Object>) stopObj; nm = str(s.get("name")); seq = dbl(s.get("sequence")); }
            else { nm = String.valueOf(stopObj); seq = 0; }
            addRaw("routeStops", mkRec("scrts", draft("routeId", r.get("id"), "name", nm, "sequence", Math.round(seq))));
        }
        audit(actor, "route_add", "transportRoutes", str(r.get("id")),"روٹ: " + str(r.get("name")));
        List<Map<String, Object>> ss = new ArrayList<>();
        // The stops returned are re-read from the store, filtered to this route.
        for (Map<String, Object> s : live("routeStops")) if (str(r.get("id")).equals(str(s.get("routeId")))) ss.add(s);
        Result rs = Result.ok(r);
        rs.stops = ss;
        return rs;
    }

    public Result assignTransport(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (b.get("studentId") == null || str(b.get("studentId")).isEmpty() || b.get("routeId") == null || str(b.get("routeId")).isEmpty())
            return Result.err("student_and_route_required");
        // Earlier active assignments for the student are switched off before the new one is added,
        // so at most one stays active per student.
        for (Map<String, Object> a : live("transportAssignments"))
            if (str(b.get("studentId")).equals(str(a.get("studentId"))) && truthy(a.get("active"))) { a.put("active", false); save("transportAssignments", a); }
        Map<String, Object> r = mkRec("sctas", draft("studentId", b.get("studentId"), "routeId", b.get("routeId"), "stopId", b.get("stopId"), "active", true));
        addRaw("transportAssignments", r);
        audit(actor, "transport_assign", "transportAssignments", str(r.get("id")),"ٹرانسپورٹ الاٹمنٹ");
        return Result.ok(r);
    }

    public Result markTransport(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> a = b.get("assignmentId") == null ? null : get("transportAssignments", str(b.get("assignmentId")));
        if (a == null) return Result.err("assignment_not_found");
        String dateISO = b.get("dateISO") == null ? todayISO() : str(b.get("dateISO"));
        // Any leg other than "drop" is recorded as a pickup.
        String leg = "drop".equals(str(b.get("leg"))) ? "drop" : "pickup";
        // Only one mark is allowed per assignment, date and leg, so a pickup and a drop on the
        // same day are both allowed.
        for (Map<String, Object> x : live("transportAttendance"))
            if (str(a.get("id")).equals(str(x.get("assignmentId")))
                    && dateISO.equals(str(x.get("dateISO")))
                    && leg.equals(str(x.get("leg")))) {
                return Result.err("duplicate_transport_mark");
            }
        Map<String, Object> r = mkRec("sctat", draft("assignmentId", a.get("id"), "studentId", a.get("studentId"), "routeId", a.get("routeId"), "dateISO", dateISO, "leg", leg, "status", b.get("status") == null ? "boarded" : b.get("status"), "markedBy", actor == null ? "" : actor));
        addRaw("transportAttendance", r);
        audit(actor, "transport_" + leg, "transportAttendance", str(r.get("id")),"بس " + leg + ": " + dateISO);
        return Result.ok(r);
    }

    /* ---- MAINTENANCE ---- */
    public Result addTicket(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        // The counter is bumped and persisted before the ticket is built. For example, if it stood
        // at 41, this ticket uses 42 and the next one 43.
        counters.put("ticketNo", lng(counters.get("ticketNo")) + 1);
        persistMeta();
        Map<String, Object> r = mkRec("sctkt", draft("ticketNo", "MT-" + pad4(lng(counters.get("ticketNo"))), "title", b.get("title"), "location", str(b.get("location")), "priority", b.get("priority") == null ? "normal" : b.get("priority"), "description", str(b.get("description")),
                "status", "open", "assignedTo", "", "createdBy", actor != null ? actor : ""));
        addRaw("maintenanceTickets", r);
        audit(actor, "ticket_add", "maintenanceTickets", str(r.get("id")),"مینٹیننس ٹکٹ " + str(r.get("ticketNo")));
        return Result.ok(r);
    }

    /** Ticket lifecycle: open → in_progress → closed (closing REQUIRES a note). */
    public Result updateTicket(String id, Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> t = get("maintenanceTickets", id);
        if (t == null) return Result.err("not_found");
        // A closed ticket can no longer be changed, including its assignee.
        if ("closed".equals(str(t.get("status")))) return Result.err("already_closed");
        if (b.get("assignedTo") != null) t.put("assignedTo", b.get("assignedTo"));
        // A status other than "in_progress" or "closed" leaves the status as it is. The assignee
        // change is still saved, and an open ticket may be closed directly.
        if ("in_progress".equals(str(b.get("status")))) {
            t.put("status", "in_progress");
        } else if ("closed".equals(str(b.get("status")))) {
            // Closing without a note returns before anything is saved.
            if (str(b.get("note")).isEmpty()) return Result.err("closure_note_required");
            t.put("status", "closed");
            t.put("closureNote", b.get("note"));
            t.put("closedBy", actor == null ? "" : actor);
            t.put("closedAt", nowIso());
        }
        touchSave("maintenanceTickets", t);
        audit(actor, "ticket_update", "maintenanceTickets", id,"ٹکٹ " + str(t.get("ticketNo")) + " → " + str(t.get("status")));
        return Result.ok(t);
    }

}
