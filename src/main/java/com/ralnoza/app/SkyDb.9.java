package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Structured local data layer for RalnoZa mobile.
 */
public class SkyDb extends SQLiteOpenHelper {
    /**
     * When true, productStock and materialRemainingKg return 0 for every item. The flag is static,
     * so it applies to every instance.
     */
    public static boolean STOCK_OFF = false;

    public static class Row {
        public long id;
        public HashMap<String, Object> v = new HashMap<>();
        public String s(String key) { Object o = v.get(key); return o == null ? "" : String.valueOf(o); }
        public double d(String key) {
            Object o = v.get(key);
            if (o == null) return 0;
            if (o instanceof Number) return ((Number) o).doubleValue();
            // Null or unparseable values read as 0, so callers cannot tell a missing value from a
            // real zero.
            try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; }
        }
        /**
         * The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
         */
        public long l(String key) { return (long) d(key); }
        public boolean isNull(String key) { return v.get(key) == null; }
    }

    /* Sign of an opening party balance:
     *   customers  +amt = owes us : -amt = we owe them
     *   suppliers  +amt = we owe  : -amt = they owe us */
    // payable = we owe the party; receivable = the party owes us.
    public double openingContribution(String partyType, long partyId) {
        Row opening = partyOpening(partyType, partyId);
        if (opening == null) return 0;
        double amount = Math.abs(opening.d("amountPkr"));
        // The amount's sign is dropped, so only direction decides the sign. Anything other than
        // "payable", including an empty or missing direction, counts as receivable.
        boolean receivable = !"payable".equals(opening.s("direction"));
        if ("customer".equals(partyType)) return receivable ? amount : -amount;
        // For suppliers the sign flips. A 500 payable opening gives +500 for a supplier and -500
        // for a customer.
        return receivable ? -amount : amount;
    }

    public long savePartyOpening(String partyType, long partyId, double amount, String direction,
                                 String date, String note) {
        Row existing = partyOpening(partyType, partyId);
        if (amount <= 0) {                       // ≤0 removes the opening balance
            if (existing != null) delete("partyOpenings", existing.id);
            // Returns 0 whether or not a row existed to remove.
            return 0;
        }
        ContentValues v = new ContentValues();
        v.put("partyType", partyType);
        v.put("partyId", partyId);
        v.put("amountPkr", amount);
        // Any direction other than "payable", including null, is stored as "receivable".
        v.put("direction", "payable".equals(direction) ? "payable" : "receivable");
        // A null or empty date falls back to today().
        v.put("balanceDate", date == null || date.isEmpty() ? today() : date);
        v.put("note", note == null ? "" : note);
        // Updating keeps the row's id and original createdAt. createdAt is only set on insert.
        if (existing != null) { update("partyOpenings", v, existing.id); return existing.id; }
        v.put("createdAt", nowIso());
        return insert("partyOpenings", v);
    }

    public void deletePartyOpening(String partyType, long partyId) {
        Row r = partyOpening(partyType, partyId);
        if (r != null) delete("partyOpenings", r.id);
    }


    public double customerBalance(long customerId) {
        double sales = sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=?", String.valueOf(customerId));
        double paid = sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE customerId=?", String.valueOf(customerId));
        double salesReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(customerId));
        double customerReturns = 0;
        // If the saleReturns lookup fails, customerReturns stays 0 and the balance is still
        // computed.
        try { customerReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns WHERE customerId=?", String.valueOf(customerId)); } catch (Exception ignored) {}
        double transferNet = 0;
        // Transfers into the customer raise what they owe and transfers out lower it. If either
        // query fails, transferNet stays 0 for both.
        try { transferNet = sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE toKind='customer' AND toId=?", String.valueOf(customerId)) - sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE fromKind='customer' AND fromId=?", String.valueOf(customerId)); } catch (Exception ignored) {}
        // A positive result means the customer owes us. Example: sales 10,000, paid 6,000 plus 500
        // discount, returns 1,000, receivable opening 2,000 gives 10,000 - 6,500 - 1,000 + 2,000 =
        // 4,500.
        return sales - paid - salesReturns - customerReturns + transferNet + openingContribution("customer", customerId);
    }

    public double supplierBalance(long supplierId) {
        double poBills = sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=?", String.valueOf(supplierId));
        double paid = sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE supplierId=?", String.valueOf(supplierId));
        double purchaseReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND partyId=?", String.valueOf(supplierId));
        double transferNet = 0;
        double mfgJobWorkCharges = 0;
        double mfg2Charges = 0;
        // A failing lookup stops the ones after it; whatever was gathered so far is kept.
        try {
            // Supplier transfers run the opposite way from customer ones: a transfer from the
            // supplier adds to what we owe them.
            transferNet = sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE fromKind='supplier' AND fromId=?", String.valueOf(supplierId)) - sum("SELECT COALESCE(SUM(amountPkr),0) FROM partyTransfers WHERE toKind='supplier' AND toId=?", String.valueOf(supplierId));
            /* Charges for contract job work add to the balance owed to the worker. */
            mfgJobWorkCharges = sum("SELECT COALESCE(SUM(r.chargesPkr),0) FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId WHERE j.workerId=?", String.valueOf(supplierId));
            /* A closed mfg2 jobwork adds its charges to the payable; history rows
               (history=1) are skipped. */
            for (Row jw : query("SELECT chargesPkr, history FROM mfg2JobWorks WHERE status='closed' AND partyId=?",
                    String.valueOf(supplierId)))
                if (jw.l("history") == 0) mfg2Charges += jw.d("chargesPkr");
        } catch (Exception ignored) {}
        // A positive result means we owe the supplier.
        return poBills - paid - purchaseReturns + transferNet + mfgJobWorkCharges + mfg2Charges
                + openingContribution("supplier", supplierId);
    }

    /* Aggregate receivables/payables across all parties, including opening balances. */
    public double totalReceivables() {
        double customerReturns = 0;
        try { customerReturns = sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns"); } catch (Exception ignored) {}
        double openings = 0;
        // This CASE gives the same signs as openingContribution for customers, summed over all
        // customer openings in one query.
        try { openings = sum("SELECT COALESCE(SUM(CASE WHEN direction='payable' THEN -ABS(amountPkr) ELSE ABS(amountPkr) END),0) FROM partyOpenings WHERE partyType='customer'"); } catch (Exception ignored) {}
        double salesMinusPay = sum("SELECT COALESCE((SELECT SUM(totalPkr) FROM bills),0) - COALESCE((SELECT SUM(amountPkr + COALESCE(discountPkr,0)) FROM payments),0) - COALESCE((SELECT SUM(totalPkr) FROM returns WHERE kind='sale'),0)");
        return salesMinusPay - customerReturns + openings;
    }

    public double totalPayables() {
        double openings = 0;
        // This is the supplier mirror: receivable openings lower the total payable, payable ones
        // raise it.
        try { openings = sum("SELECT COALESCE(SUM(CASE WHEN direction='receivable' THEN -ABS(amountPkr) ELSE ABS(amountPkr) END),0) FROM partyOpenings WHERE partyType='supplier'"); } catch (Exception ignored) {}
        double buysMinusPay = sum("SELECT COALESCE((SELECT SUM(totalPkr) FROM supplierOrders),0) - COALESCE((SELECT SUM(amountPkr + COALESCE(discountPkr,0)) FROM supplierPayments),0) - COALESCE((SELECT SUM(totalPkr) FROM returns WHERE kind='purchase'),0)");
        return buysMinusPay + openings;
    }

    // Per-document settlement helpers; payment allocations count toward
    // settlement and are subtracted from the due amount.
    public double billPaid(long billId) {
        return sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE billId=?", String.valueOf(billId));
    }
    public double orderPaid(long orderId) {
        return sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE orderId=?", String.valueOf(orderId));
    }
    public double billReturned(long billId) {
        return sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND refBillId=?", String.valueOf(billId));
    }
    public double orderReturned(long orderId) {
        return sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
    }
    public double billAllocated(long billId) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='bills' AND docId=?", String.valueOf(billId));
    }
    public double orderAllocated(long orderId) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='supplierOrders' AND docId=?", String.valueOf(orderId));
    }
    public double returnAllocated(long returnId) {
        return sum("SELECT COALESCE(SUM(amountPkr),0) FROM paymentAllocations WHERE docArr='returns' AND docId=?", String.valueOf(returnId));
    }
    /**
     * Settled counts payments and allocations only. Returns lower billDue but not billSettled.
     */
    public double billSettled(long billId) { return billPaid(billId) + billAllocated(billId); }
    public double orderSettled(long orderId) { return orderPaid(orderId) + orderAllocated(orderId); }

    /**
     * Due amount is total minus payments (with discount), returns against the bill and
     * allocations. It is not clamped. Example: 5,000 - 2,000 - 500 - 1,000 = 1,500.
     */
    public double billDue(Row b) { return b.d("totalPkr") - billPaid(b.id) - billReturned(b.id) - billAllocated(b.id); }
    public double orderDue(Row o) { return o.d("totalPkr") - orderPaid(o.id) - orderReturned(o.id) - orderAllocated(o.id); }


    public void deletePartyReturns(String kind, long partyId) {
        for (Row r : query("SELECT id FROM returns WHERE kind=? AND partyId=?", kind, String.valueOf(partyId))) {
            // Items are removed before their return header. Any failure in the saleReturns step
            // below is swallowed after the returns rows are already gone.
            deleteWhere("returnItems", "returnId=?", String.valueOf(r.id));
            delete("returns", r.id);
        }
        if ("sale".equals(kind)) {
            try {
                for (Row r : query("SELECT id FROM saleReturns WHERE customerId=?", String.valueOf(partyId))) {
                    // Stock adjustments belong to a sale return only through the note text
                    // "saleReturn#" plus its id. They are removed before the return row itself.
                    deleteWhere("stockAdjustments", "note=?", "saleReturn#" + r.id);
                    delete("saleReturns", r.id);
                }
            } catch (Exception ignored) {}
        }
    }

    public double productStock(long productId) {
        if (STOCK_OFF) return 0;   // stock tracking switched off
        Row p = one("SELECT openingStock FROM products WHERE id=?", String.valueOf(productId));
        double opening = p != null ? p.d("openingStock") : 0;
        double produced = sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=?", String.valueOf(productId));
        /* Sold quantity from bills, without the part already delivered on a challan. */
        double sold = sum("SELECT COALESCE(SUM(bags + COALESCE(freeBags,0)),0) FROM billItems WHERE productId=?", String.valueOf(productId))
                - sum("SELECT COALESCE(SUM(challanQty),0) FROM billItems WHERE productId=?", String.valueOf(productId));
        /* A dispatched delivery challan reduces stock even before it is invoiced;
           goods returned against such a challan come back. A failing lookup
           stops the ones after it; whatever was gathered so far is kept. */
        double dispatched = 0;
        double returned = 0;
        try {
            for (Row it : query("SELECT * FROM deliveryChallanItems WHERE productId=?", String.valueOf(productId))) {
                // Items whose challan row is missing are skipped. Other statuses, such as a draft,
                // do not reduce stock.
                Row ch = one("SELECT status FROM deliveryChallans WHERE id=?", String.valueOf(it.l("challanId")));
                if (ch == null) continue;
                String status = ch.s("status");
                if ("dispatched".equals(status) || "part-invoiced".equals(status) || "fully-invoiced".equals(status))
                    dispatched += it.d("baseQty");
            }
            for (Row it : query("SELECT * FROM challanReturnItems WHERE productId=?", String.valueOf(productId))) {
                // A challan return adds stock back only when its challan has one of the same
                // statuses that made it count as dispatched above.
                Row cr = one("SELECT challanId FROM challanReturns WHERE id=?", String.valueOf(it.l("returnId")));
                if (cr == null) continue;
                Row ch = one("SELECT status FROM deliveryChallans WHERE id=?", String.valueOf(cr.l("challanId")));
                if (ch == null) continue;
                String status = ch.s("status");
                if ("dispatched".equals(status) || "part-invoiced".equals(status) || "fully-invoiced".equals(status))
                    returned += it.d("qty");
            }
        } catch (Exception ignored) {}
        /* Sale returns add their returned qty back to stock; rows without a qty add 0. */
        double saleReturned = sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND ri.productId=?", String.valueOf(productId));
        // Goods sent out on jobwork leave stock; received goods come back in.
        double jobWorksOut = 0, jobWorksIn = 0;
        try {
            jobWorksOut = sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkItems WHERE productId=?", String.valueOf(productId));
            jobWorksIn = sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems WHERE productId=?", String.valueOf(productId));
        } catch (Exception ignored) {}
        /* mfg2: posted live productions (history=0) add their accepted output and
           subtract this product where a live run used it as material; closed live
           jobworks add their received qty. A failing lookup stops the ones after it. */
        double mfg2Produced = 0, mfg2Used = 0, mfg2Received = 0;
        try {
            for (Row pr : query("SELECT acceptedQty, history FROM mfg2Productions "
                    + "WHERE kind='production' AND status='posted' AND productId=?", String.valueOf(productId)))
                if (pr.l("history") == 0) mfg2Produced += pr.d("acceptedQty");
            // This set holds every live posted run for any product. Material rows for this product
            // are then kept only if their run is in it.
            HashSet<Long> liveRunIds = new HashSet<>();
            for (Row pr : query("SELECT id, history FROM mfg2Productions WHERE kind='production' AND status='posted'"))
                if (pr.l("history") == 0) liveRunIds.add(pr.id);
            for (Row m : query("SELECT productionId, actualQtyBase FROM mfg2ProductionMaterials "
                    + "WHERE refKind='prod' AND refId=?", String.valueOf(productId)))
                if (liveRunIds.contains(m.l("productionId")))
                    mfg2Used += m.d("actualQtyBase");
            for (Row jw : query("SELECT receivedQty, history FROM mfg2JobWorks "
                    + "WHERE status='closed' AND finishedProductId=?", String.valueOf(productId)))
                if (jw.l("history") == 0) mfg2Received += jw.d("receivedQty");
        } catch (Exception ignored) {}
        // 'prod' rows of productionBatchMaterials are this product consumed as an ingredient.
        // materialUsedKg leaves these rows out, so each row is deducted in only one place.
        return opening + produced - sold + saleReturned + productAdj(productId)
                - jobWorksOut + jobWorksIn - dispatched + returned
                - sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE refKind='prod' AND materialId=?", String.valueOf(productId))
                + mfg2Produced - mfg2Used + mfg2Received;
    }

    /** Cost basis of a product: bag average first, then the recipe's material
     *  cost, then the manual purchase price; -1 when no basis exists at all. */
    public double costBasis(long productId) {
        // Each source counts only when it is above zero. -1 marks that no basis exists and is kept
        // apart from a genuine 0.
        double avg = avgCostPerBag(productId);
        if (avg > 0) return avg;
        double bom = bomCostPerUnit(productId);
        if (bom > 0) return bom;
        Row p = one("SELECT purchasePricePkr FROM products WHERE id=?", String.valueOf(productId));
        if (p != null && p.d("purchasePricePkr") > 0) return p.d("purchasePricePkr");
        return -1;
    }

    /** Manual +/- stock corrections of a product. */
    public double productAdj(long productId) {
        return sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=?", String.valueOf(productId));
    }

    /** Manual +/- stock corrections of a raw material. */
    public double materialAdj(long materialId) {
        return sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=?", String.valueOf(materialId));
    }

    /** Moving average: SUM(totalCostPkr)/SUM(bags) over production batches, 0 when none. */
    public double avgCostPerBag(long productId) {
        Row b = one("SELECT COALESCE(SUM(totalCostPkr),0) AS tc, COALESCE(SUM(bags),0) AS tb FROM productionBatches WHERE productId=?", String.valueOf(productId));
        // The tb <= 0 check prevents division by zero. Example: tc 12,000 over tb 40 bags gives
        // 300 per bag.
        return (b == null || b.d("tb") <= 0) ? 0 : b.d("tc") / b.d("tb");
    }

    /** Finished-goods inventory value = sum over active products of the
     *  positive remaining-pool value from CostPool. */
    public double finishedStockValue() {
        double total = 0;
        for (Row p : query("SELECT * FROM products WHERE isActive=1")) {
            CostPool.Pool pool = CostPool.pool(this, p.id);
            // valuePaisa is divided by 100 to give rupees. Pools at zero or below are skipped, so
            // a deficit on one product never lowers the total.
            if (pool.valuePaisa > 0) total += pool.valuePaisa / 100.0;      // stock value stays display-double
        }
        return total;
    }

    /** Pack weight in KG; the value is taken as tonnes when packWeightUnit is "ٹن". */
    public double packWeightKg(Row product) {
        // A missing unit reads as "", so the value is taken as kg. Example: 1.5 with unit ٹن gives
        // 1,500 kg.
        String u = product.s("packWeightUnit");
        // multiplies only when the unit is ٹن (exact match, no trim)
        return "ٹن".equals(u) ? product.d("packWeightValue") * 1000.0 : product.d("packWeightValue");
    }

    public double materialReceivedKg(long materialId) {
        return sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=?", String.valueOf(materialId));
    }

    public double materialUsedKg(long materialId) {
        /* Only raw-material rows (refKind NULL or 'mat') count here; 'prod' rows
           are deducted from product stock instead. */
        return sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE materialId=? AND (refKind IS NULL OR refKind='mat')", String.valueOf(materialId));
    }
    /** Purchase returns of a raw material reduce its stock. Rows without a
     *  weight add 0. */
    public double materialReturnedKg(long materialId) {
        return sum("SELECT COALESCE(SUM(ri.weightKg),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND ri.materialId=?", String.valueOf(materialId));
    }

    public double materialRemainingKg(long materialId) {
        if (STOCK_OFF) return 0;   // stock tracking switched off
        // Remaining is received minus used minus purchase-returned plus adjustments. mfg2
        // consumption and open-jobwork custody are then taken off as well.
        return materialReceivedKg(materialId) - materialUsedKg(materialId) - materialReturnedKg(materialId) + materialAdj(materialId)
                // mfg2 consumption and material still held on open jobworks
                - mfg2MaterialUsedKg(materialId) - mfg2MaterialCustodyKg(materialId);
    }

    /** Material consumed by live posted mfg2 productions and live closed mfg2
     *  jobworks; 0 when any lookup fails. */
    public double mfg2MaterialUsedKg(long materialId) {
        try {
            HashSet<Long> liveRunIds = new HashSet<>();
            for (Row pr : query("SELECT id, history FROM mfg2Productions WHERE kind='production' AND status='posted'"))
                if (pr.l("history") == 0) liveRunIds.add(pr.id);
            double usedInRuns = 0;
            for (Row m : query("SELECT productionId, actualQtyBase FROM mfg2ProductionMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (liveRunIds.contains(m.l("productionId"))) usedInRuns += m.d("actualQtyBase");
            HashSet<Long> closedJobIds = new HashSet<>();
            // Jobwork consumption counts only once a live jobwork is closed. While it is open the
            // material counts as custody in mfg2MaterialCustodyKg instead, so it is never deducted
            // twice.
            for (Row jw : query("SELECT id, history FROM mfg2JobWorks WHERE status='closed'"))
                if (jw.l("history") == 0) closedJobIds.add(jw.id);
            double usedInJobs = 0;
            for (Row m : query("SELECT jobWorkId, consumedQtyBase FROM mfg2JobWorkMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (closedJobIds.contains(m.l("jobWorkId"))) usedInJobs += m.d("consumedQtyBase");
            return usedInRuns + usedInJobs;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Material issued to still-open mfg2 jobworks and not yet returned; 0 when
     *  any lookup fails. */
    public double mfg2MaterialCustodyKg(long materialId) {
        try {
            HashSet<Long> openJobIds = new HashSet<>();
            for (Row jw : query("SELECT id, status, history FROM mfg2JobWorks")) {
                // History rows never count as custody. Closed jobworks are left out here because
                // their consumption is in mfg2MaterialUsedKg.
                if (jw.l("history") == 1) continue;
                String status = jw.s("status");
                if ("open".equals(status) || "partial".equals(status) || "pending_close".equals(status) || "disputed".equals(status))
                    openJobIds.add(jw.id);
            }
            double held = 0;
            for (Row m : query("SELECT jobWorkId, issuedQtyBase, returnedQtyBase FROM mfg2JobWorkMaterials WHERE refKind='mat' AND refId=?",
                    String.valueOf(materialId)))
                if (openJobIds.contains(m.l("jobWorkId"))) held += m.d("issuedQtyBase") - m.d("returnedQtyBase");
            return held;
        } catch (Exception e) {
            return 0;
        }
    }

    public long defaultLocationId() {
        // The lowest id among default locations wins. Otherwise the lowest id overall is used, and
        // 0 when there are no locations.
        Row d = one("SELECT id FROM locations WHERE isDefault=1 ORDER BY id LIMIT 1");
        if (d != null) return d.id;
        Row any = one("SELECT id FROM locations ORDER BY id LIMIT 1");
        return any != null ? any.id : 0;
    }

}
