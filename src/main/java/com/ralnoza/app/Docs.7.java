package com.ralnoza.app;
import java.util.List;

public class Docs {

    // ───── Payment advice ─────
    // Plain text for a supplier payment: one line per allocation to a document,
    // then any unallocated rest, discount, amount, amount in words and the
    // supplier's current balance. Empty when there is no payment row.
    public static String paymentAdviceText(MainActivity activity, SkyDb.Row p, String partyName) {
        if (p == null) return "";
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("p11.advice"));
        s.append(Str.td("document.supplier")).append(dash(partyName)).append("\n");
        s.append(Str.td("ui.receipt.no")).append(Profile.docNo(activity, "payment", "", p.id)).append("\n");
        s.append(Str.td("document.date.2")).append(D(p.s("paymentDate"))).append("\n");
        s.append(Str.td("document.account"))
                .append(BankScr.accountName(activity, p.isNull("accountId") ? 0L : p.l("accountId"))).append("\n");
        List<SkyDb.Row> allocs = Allocations.rowsFor(db, "out", p.id);
        boolean realAlloc = false;
        // Only allocations with a positive docId count as real; if there are none, the separator
        // and the per-document lines are skipped.
        for (SkyDb.Row x : allocs) if (x.l("docId") > 0) { realAlloc = true; break; }
        if (realAlloc) {
            s.append("━━━━━━━━━━━━━━━\n");
            for (SkyDb.Row r : allocs) {
                if (r.l("docId") <= 0) continue;  // rows without a document are left out
                String[] meta = adviceDocMeta(db, r.s("docArr"), r.l("docId"));
                s.append(adviceDocLabel(activity, r.s("docArr"))).append(" ").append(r.l("docId"))
                        .append(" — ").append(D(meta[0]))
                        .append(" — ").append(M(r.d("amountPkr"))).append("\n");
            }
        }
        double applied = 0;
        // Rows with docId <= 0 are left out of the applied sum, so their money ends up in the
        // unallocated rest.
        for (SkyDb.Row r : allocs) if (r.l("docId") > 0) applied += r.d("amountPkr");
        // For example, if settleTotal gives 5000 and the document allocations are 3000 and 1500,
        // then 500 is printed as unallocated.
        double unalloc = Allocations.settleTotal(p.d("amountPkr"), p.d("discountPkr")) - applied;
        // Leftovers of 0.004 or less are not printed, so floating-point residue never shows as a
        // zero line. A negative rest, where more is allocated than settled, is not printed either.
        if (unalloc > 0.004) s.append(Str.td("alloc.unalloc")).append(" — ")
                .append(M(unalloc)).append("\n");
        if (p.d("discountPkr") > 0)
            s.append(Str.td("document.discount")).append(M(p.d("discountPkr"))).append("\n");
        s.append(Str.td("document.amount")).append(M(p.d("amountPkr"))).append("\n");
        // Amount in words: format 1 uses the Urdu words, otherwise English.
        long wPaisa = Math.round(p.d("amountPkr") * 100);
        boolean wordsUr = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsUr ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        s.append(Str.td("p11.words")).append(" ").append(words).append("\n");
        double bal = db.supplierBalance(p.l("supplierId"));
        // The sign of the balance is dropped, so the printed figure does not show which side owes.
        s.append(Str.td("document.current.balance.2")).append(M(Math.abs(bal))).append("\n");
        return s.toString();
    }
    /** Doc-type label for one allocation row's document. */
    private static String adviceDocLabel(MainActivity activity, String docArr) {
        // Any docArr other than "bills" or "supplierOrders", including an empty one, gets the
        // debit note label.
        return "bills".equals(docArr) ? Str.td("document.bill.no.2").trim()
                : "supplierOrders".equals(docArr) ? Str.td("document.purchase.no.2").trim()
                : Str.td("toast.debit.note").trim();
    }

    // ───── Deposit slip ─────
    public static DocRender.Doc depositSlipDoc(MainActivity activity, boolean customer, SkyDb.Row pay, String partyName) {
        // Returns null, not an empty document, when there is no payment, so callers must check for
        // null.
        if (pay == null) return null;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("p11.deposit.slip"); d.fileBase = "deposit-slip-" + pay.id;
        d.meta(Str.td("document.date.2") + D(pay.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.account"), BankScr.accountName(activity, pay.isNull("accountId") ? 0L : pay.l("accountId")));
        kb.add(Str.td(customer ? "ui.customer" : "document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(activity, "payment", "", pay.id));
        kb.add(Str.td("document.date.2").trim(), D(pay.s("paymentDate")));
        if (!pay.s("note").isEmpty()) kb.add(Str.td("document.note"), pay.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        t.addP(Str.td("document.amount"), M(pay.d("amountPkr")), DocRender.accent(activity));
        d.add(t);
        long wPaisa = Math.round(pay.d("amountPkr") * 100);
        boolean wordsUr = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsUr ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        d.add(new DocRender.Para(Str.td("p11.words") + " " + words).sz(10).b());
        return d;
    }
    /** Plain-text form of the deposit slip. */
    public static String depositSlipText(MainActivity activity, boolean customer, SkyDb.Row pay, String partyName) {
        if (pay == null) return "";
        StringBuilder s = txtHead(activity, Str.td("p11.deposit.slip"));
        s.append(Str.td("document.account"))
                .append(BankScr.accountName(activity, pay.isNull("accountId") ? 0L : pay.l("accountId"))).append("\n");
        s.append(dash(partyName)).append("\n");
        s.append(Str.td("ui.receipt.no")).append(Profile.docNo(activity, "payment", "", pay.id)).append("\n");
        s.append(Str.td("document.date.2")).append(D(pay.s("paymentDate"))).append("\n");
        s.append(Str.td("document.amount")).append(M(pay.d("amountPkr"))).append("\n");
        long wPaisa = Math.round(pay.d("amountPkr") * 100);
        // Format 1 selects MmCore.amountInWords here, as in the other two documents.
        boolean wordsEn2 = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsEn2 ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        s.append(Str.td("p11.words")).append(" ").append(words).append("\n");
        return s.toString();
    }

    // ───── Price list ─────
    public static DocRender.Doc priceListDoc(MainActivity activity, long listId) {
        SkyDb db = activity.db;
        SkyDb.Row pl = db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(listId));
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("pl.title") + (pl == null ? "" : " — " + pl.s("name"));
        d.fileBase = "price-list-" + listId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        // An unknown list still gives a document with a title, date and file name, but with no key
        // box and no table.
        if (pl == null) return d;
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("pl.name"), pl.s("name"));
        kb.add(Str.td("document.type"), Str.td("sale".equals(pl.s("kind")) ? "pl.kind.sale" : "pl.kind.purchase"));
        d.add(kb);
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.6, 0, Str.td("document.unit.price"), 1.1, 0)).font(10);
        List<SkyDb.Row> items = PriceLists.items(db, listId);
        // Placeholder row, so an empty list still renders a table.
        if (items.isEmpty()) tb.add(new DocRender.Row("—", "—"));
        for (SkyDb.Row it : items)
            tb.add(new DocRender.Row(PriceListEditScr.itemName(db, pl.s("kind"), it.l("productId")), M(it.d("pricePkr"))));
        d.add(tb);
        return d;
    }
    public static String priceListText(MainActivity activity, long listId) {
        SkyDb db = activity.db;
        SkyDb.Row pl = db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(listId));
        StringBuilder s = txtHead(activity, Str.td("pl.title") + (pl == null ? "" : " — " + pl.s("name")));
        // An unknown list gives only the header.
        if (pl == null) return s.toString();
        for (SkyDb.Row it : PriceLists.items(db, listId))
            s.append("• ").append(PriceListEditScr.itemName(db, pl.s("kind"), it.l("productId")))
                    .append(" — ").append(M(it.d("pricePkr"))).append("\n");
        return s.toString();
    }

    // ───── Stock adjustments ─────
    public static DocRender.Doc stockAdjustDoc(MainActivity activity) {
        SkyDb db = activity.db;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("ui.stock.adjustment.2"); d.fileBase = "stock-adjustments";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), 0.95, 0,
                Str.td("document.amount"), 1.05, 0, Str.td("ui.date.2"), 0.9, 1, Str.td("document.note"), 1.3, 0)).font(9.5f);
        // Only the 100 most recent adjustments by id are listed, newest first.
        List<SkyDb.Row> adjs = db.query("SELECT * FROM stockAdjustments ORDER BY id DESC LIMIT 100");
        if (adjs.isEmpty()) tb.add(new DocRender.Row("—", "—", "—", "—", "—"));
        for (SkyDb.Row r : adjs) {
            String it = adjItemName(db, r);
            double q = r.d("qtyChange");
            tb.add(new DocRender.Row(it,
                    (q >= 0 ? "+" : "−") + Fmt.numD(Math.abs(q)) + (r.isNull("materialId") ? "" : Str.td("ui.kg")),
                    r.d("unitPricePkr") > 0 ? M(Math.abs(q) * r.d("unitPricePkr")) : "—",
                    D(r.s("adjDate")), r.s("note").isEmpty() ? "—" : r.s("note")));
        }
        d.add(tb);
        return d;
    }
    private static String adjItemName(SkyDb db, SkyDb.Row r) {
        // A set productId takes precedence over materialId. A missing referenced row shows as "#"
        // followed by the id.
        if (!r.isNull("productId")) { SkyDb.Row p = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(r.l("productId"))); return p == null ? "#" + r.l("productId") : p.s("nameUr"); }
        SkyDb.Row m = db.one("SELECT name FROM rawMaterials WHERE id=?", String.valueOf(r.l("materialId"))); return m == null ? "#" + r.l("materialId") : m.s("name");
    }
    public static String stockAdjustText(MainActivity activity) {
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("ui.stock.adjustment.2"));
        // Same 100 rows and order as stockAdjustDoc, but without the amount column.
        for (SkyDb.Row r : db.query("SELECT * FROM stockAdjustments ORDER BY id DESC LIMIT 100")) {
            String it = adjItemName(db, r);
            double q = r.d("qtyChange");
            s.append("• ").append(it).append(" — ").append(q >= 0 ? "+" : "−").append(Fmt.numD(Math.abs(q))).append(r.isNull("materialId") ? "" : Str.td("ui.kg"))
                    .append(" • ").append(D(r.s("adjDate"))).append(r.s("note").isEmpty() ? "" : " • " + r.s("note")).append("\n");
        }
        return s.toString();
    }

    // ───── Monthly profit ─────
    public static DocRender.Doc profitDoc(MainActivity activity, String month) {
        SkyDb db = activity.db;
        // Indices as used here: 0 sales, 1 cost of goods sold, 2 delivery cost, 3 expenses, 4 net
        // profit, 5 collections, 6 production quantity, 7 production value, 8 other income, 9 sale
        // returns.
        double[] v = ProfitScr.calc(db, month);
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("ui.monthly.net.profit"); d.fileBase = "profit-" + month;
        d.meta(Str.td("ui.month.13") + month);
        DocRender.Totals t = new DocRender.Totals();
        t.add(Str.td("ui.sales.total.of.bills"), M(v[0]));
        if (v[9] > 0) t.add(Str.td("ui.sale.returns"), M(v[9]));
        t.add(Str.td("ui.production.cost.of.goods.sold"), M(v[1]));
        t.add(Str.td("ui.delivery.cost.on.goods.sold"), M(v[2]));
        t.add(Str.td("ui.business.expenses"), M(v[3]));
        if (v[8] > 0) t.add(Str.td("ui.other.income"), M(v[8]));
        t.addP(Str.td("ui.net.profit.2"), M(v[4]), DocRender.accent(activity));
        // 10000 is the fallback passed to getSettingD for the overhead. The final figure is v[4]
        // minus it; for example, 50000 − 10000 gives 40000, and the result can go negative.
        double oh = db.getSettingD("monthly_overhead_pkr", 10000);
        t.add(Str.td("ui.factory.electricity.rent.monthly"), M(oh));
        t.addP(Str.td("ui.final.net.profit.after.electricity"), M(v[4] - oh), DocRender.accent(activity));
        d.add(t);
        DocRender.KeyBox kb = new DocRender.KeyBox(); kb.add(Str.td("ui.collections.money.received.from.customers"), M(v[5]));
        kb.add(Str.td("ui.production"), Fmt.numD(v[6]) + " — " + M(v[7]));
        d.add(kb);
        return d;
    }
    /**
     * The labels, the order and the overhead setting with its fallback must stay in step with
     * profitDoc so both outputs agree.
     */
    public static String profitText(MainActivity activity, String month) {
        SkyDb db = activity.db;
        double[] v = ProfitScr.calc(db, month);
        StringBuilder s = txtHead(activity, Str.td("ui.monthly.net.profit")); s.append(Str.td("ui.month.13")).append(month).append("\n");
        s.append(Str.td("ui.sales.total.of.bills")).append(M(v[0])).append("\n");
        if (v[9] > 0) s.append(Str.td("ui.sale.returns")).append(M(v[9])).append("\n");
        s.append(Str.td("ui.production.cost.of.goods.sold")).append(M(v[1])).append("\n");
        s.append(Str.td("ui.delivery.cost.on.goods.sold")).append(M(v[2])).append("\n");
        s.append(Str.td("ui.business.expenses")).append(M(v[3])).append("\n");
        if (v[8] > 0) s.append(Str.td("ui.other.income")).append(M(v[8])).append("\n");
        s.append(Str.td("ui.net.profit.2")).append(M(v[4])).append("\n");
        double oh = db.getSettingD("monthly_overhead_pkr", 10000);
        s.append(Str.td("ui.factory.electricity.rent.monthly")).append(M(oh)).append("\n");
        s.append(Str.td("ui.final.net.profit.after.electricity")).append(M(v[4] - oh)).append("\n");
        return s.toString();
    }
    // ───── Stock summary ─────
    public static DocRender.Doc stockSummaryDoc(MainActivity activity) {
        SkyDb db = activity.db;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("document.stock"); d.fileBase = "stock-summary";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        // Raw materials.
        d.add(new DocRender.Para(Str.td("document.raw.material")).sz(12).b().col(DocRender.accent(activity)));
        DocRender.TableB rm = new DocRender.TableB(cols(Str.td("document.raw.material"), 3.0, 0, Str.td("document.current.remaining"), 1.5, 0)).font(10);
        List<SkyDb.Row> materials = db.query("SELECT * FROM rawMaterials ORDER BY name");
        if (materials.isEmpty()) rm.add(new DocRender.Row("—","—"));
        // One materialRemainingKg call is made per material row.
        for (SkyDb.Row m : materials) rm.add(new DocRender.Row(m.s("name"), Fmt.numD(db.materialRemainingKg(m.id)) + Str.td("ui.kg")));
        d.add(rm);
        // Finished goods.
        d.add(new DocRender.Para(Str.td("document.finished.goods")).sz(12).b().col(DocRender.accent(activity)));
        DocRender.TableB pv = new DocRender.TableB(cols(Str.td("document.item"), 3.0, 0, Str.td("document.current.stock"), 1.5, 0)).font(10);
        List<SkyDb.Row> products = db.query("SELECT * FROM products ORDER BY nameUr");
        if (products.isEmpty()) pv.add(new DocRender.Row("—","—"));
        for (SkyDb.Row p : products) pv.add(new DocRender.Row(p.s("nameUr"), Fmt.numD(db.productStock(p.id))));
        d.add(pv);
        return d;
    }
    public static String stockSummaryText(MainActivity activity) {
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("document.stock"));
        s.append(Str.td("document.raw.material")).append("\n");
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) s.append("• ").append(m.s("name")).append(" — ").append(Fmt.numD(db.materialRemainingKg(m.id))).append(Str.td("ui.kg")).append("\n");
        s.append(Str.td("document.finished.goods")).append("\n");
        for (SkyDb.Row p : db.query("SELECT * FROM products ORDER BY nameUr")) s.append("• ").append(p.s("nameUr")).append(" — ").append(Fmt.numD(db.productStock(p.id))).append("\n");
        return s.toString();
    }

    // ───── Reorder report ─────
    // Rows from Reorder.rows: current stock, reorder level and suggested
    // quantity per item; raw materials are shown in kg.
    public static DocRender.Doc reorderDoc(MainActivity activity) {
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("p7.reorder"); d.fileBase = "reorder-report";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.2, 0, Str.td("document.current.stock"), 1.0, 0, Str.td("p7.level"), 1.0, 0, Str.td("p7.suggested"), 1.1, 0)).font(9.5f);
        List<Reorder.Row> rows = Reorder.rows(activity.db);
        if (rows.isEmpty()) tb.add(new DocRender.Row("—","—","—","—"));
        for (Reorder.Row r : rows) {
            // The kg suffix goes on the stock, level and suggested figures of non-product rows;
            // product rows have no unit.
            String u = r.product ? "" : Str.td("ui.kg");
            tb.add(new DocRender.Row(r.name, Fmt.numD(r.stock) + u, Fmt.numD(r.level) + u, Fmt.numD(r.suggested) + u));
        }
        d.add(tb);
        return d;
    }
    public static String reorderText(MainActivity activity) {
        StringBuilder s = txtHead(activity, Str.td("p7.reorder"));
        List<Reorder.Row> rows = Reorder.rows(activity.db);
        if (rows.isEmpty()) s.append(Str.td("p7.reorder.empty")).append("\n");
        for (Reorder.Row r : rows) {
            String u = r.product ? "" : Str.td("ui.kg");
            s.append("• ").append(r.name).append(" — ").append(Fmt.numD(r.stock)).append(u)
                    .append(" / ").append(Str.td("p7.level")).append(": ").append(Fmt.numD(r.level)).append(u)
                    .append(" / ").append(Str.td("p7.suggested")).append(": ").append(Fmt.numD(r.suggested)).append(u).append("\n");
        }
        return s.toString();
    }
}
