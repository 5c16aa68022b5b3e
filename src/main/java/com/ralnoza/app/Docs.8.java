package com.ralnoza.app;

import java.util.List;

/**
 * Print-ready document builders. Each document comes in two flavors: the
 * structured Doc for DocRender and a plain text copy. Pure composition; no DB writes.
 */
public class Docs {

    // ════════════════════════════════════════════════════════════════════
    //  خراب شدہ مال — سٹاک رپورٹ
    // ════════════════════════════════════════════════════════════════════
    public static DocRender.Doc damagedDoc(MainActivity a) {
        // This is the damaged-stock report. It lists every row from Grns.damagedRows and is dated
        // today rather than by any row's date.
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("p7.damaged");
        d.fileBase = "damaged-stock";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB t = new DocRender.TableB(cols(
                Str.td("document.item"), 1.9, 0,
                Str.td("document.quantity"), 0.9, 0,
                Str.td("document.type"), 1.2, 0,
                "GRN", 0.8, 0,       // رسید نمبر
                Str.td("ui.date.2"), 0.9, 0,
                Str.td("document.reason"), 1.4, 0)).font(9f);
        List<Grns.DamageRow> rows = Grns.damagedRows(a, a.db);
        // With no damaged rows, a single row of dashes is added, one per column. It must keep six
        // cells to match the six columns above.
        if (rows.isEmpty()) {
            t.add(new DocRender.Row("—", "—", "—", "—", "—", "—"));
        }
        for (Grns.DamageRow r : rows) {
            // The unit is appended only when present, so there is no trailing space. An empty
            // reason shows a dash in this table.
            t.add(new DocRender.Row(r.itemName,
                    Fmt.numD(r.qty) + (r.unit.isEmpty() ? "" : " " + r.unit),
                    Grns.damageKindLabelDoc(r.kind), r.grnNo, D(r.date),
                    r.reason.isEmpty() ? "—" : r.reason));
        }
        d.add(t);
        return d;
    }

    public static String damagedText(MainActivity a) {
        StringBuilder sb = txtHead(a, Str.td("p7.damaged"));
        List<Grns.DamageRow> rows = Grns.damagedRows(a, a.db);
        // The text copy prints an explicit empty message instead of a dash row.
        if (rows.isEmpty()) {
            sb.append(Str.td("p7.damaged.empty")).append("\n");
        }
        for (Grns.DamageRow r : rows) {
            sb.append("• ").append(r.itemName).append(" — ").append(Fmt.numD(r.qty))
              .append(r.unit.isEmpty() ? "" : " " + r.unit)
              .append(" • ").append(Grns.damageKindLabelDoc(r.kind))
              .append(" • ").append(r.grnNo).append(" • ").append(r.date)
              .append(r.reason.isEmpty() ? "" : " • " + r.reason).append("\n");
        }
        return sb.toString();
    }


    // ════════════════════════════════════════════════════════════════════
    //  Production documents
    // ════════════════════════════════════════════════════════════════════

    /** Batch production document: raw materials consumed, extra costs and totals. */
    public static DocRender.Doc batchDoc(MainActivity a, long batchId) {
        SkyDb db = a.db;
        SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?",
                String.valueOf(batchId));
        // A missing batch yields null here and an empty string in batchText. Callers must handle
        // both.
        if (b == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "batch-" + batchId;
        d.meta(Str.td("document.date.2") + D(b.s("batchDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), b.s("productName"));
        kb.add(Str.td("document.date.2").trim(), D(b.s("batchDate")));
        if (!b.s("formulationLabel").isEmpty())
            kb.add(Str.td("document.production"), b.s("formulationLabel"));
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.6, 0,
                Str.td("document.quantity"), 0.95, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        double consume = 0;
        for (SkyDb.Row m : db.query(
                "SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            consume += m.d("costPkr");
            tb.add(new DocRender.Row(m.s("materialName"),
                    Fmt.numD(m.d("qtyUsedKg")),
                    N(m.d("costPkr"))));
        }
        d.add(tb);

        DocRender.Col[] cc = cols(
                Str.td("document.expense"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB at = new DocRender.TableB(cc).font(9.5f);
        double extra = 0;
        for (SkyDb.Row cst : db.query(
                "SELECT * FROM productionBatchCosts WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            extra += cst.d("amountPkr");
            at.add(new DocRender.Row(cst.s("headName"),
                    N(cst.d("amountPkr"))));
        }
        // The expense table is added only when its amounts sum above zero. Its rows still count
        // toward the consumption total below either way.
        if (extra > 0) d.add(at);

        DocRender.Totals tot = new DocRender.Totals();
        // This line sums the material and expense rows read above plus the batch's allocated rent
        // and machinery. The next total prints the stored totalCostPkr as is, not recomputed here.
        tot.add(Str.td("document.total.consumption.cost"),
                M(consume + extra
                        + b.d("allocatedRentPkr")
                        + b.d("allocatedMachineryPkr")));
        tot.add(Str.td("document.total.cost"),
                M(b.d("totalCostPkr")));
        tot.addP(Str.td("ui.cost.per.good.bag"),
                M(b.d("costPerBagPkr")), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * This plain-text copy of the batch document lists materials only. Its totals are the stored
     * totalCostPkr and costPerBagPkr, not recomputed.
     */
    public static String batchText(MainActivity a, long batchId) {
        SkyDb db = a.db;
        SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?",
                String.valueOf(batchId));
        if (b == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.production"));
        sb.append(b.s("productName")).append(" — ")
          .append(D(b.s("batchDate"))).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row m : db.query(
                "SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            sb.append("• ").append(m.s("materialName")).append(": ")
              .append(Fmt.numD(m.d("qtyUsedKg"))).append(" — ")
              .append(M(m.d("costPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost"))
          .append(M(b.d("totalCostPkr"))).append("\n");
        sb.append(Str.td("ui.cost.per.good.bag"))
          .append(M(b.d("costPerBagPkr"))).append("\n");
        return sb.toString();
    }

    /** Product BOM document: raw materials, extra costs and costing. */
    public static DocRender.Doc bomDoc(MainActivity a, long productId) {
        // A missing product yields null here and an empty string in bomText.
        SkyDb db = a.db;
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(productId));
        if (prod == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "bom-" + productId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), prod.s("nameUr"));
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.3, 0,
                Str.td("document.quantity"), 0.95, 0,
                Str.td("document.rate") + Ui.CUR + ")", 0.95, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.05, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        java.util.List<SkyDb.Row> ms = db.bomMaterials(productId);
        if (ms.isEmpty()) {
            tb.add(new DocRender.Row("—", "—", "—", "—"));
        }
        for (SkyDb.Row m : ms) {
            // The amount is computed per row as qty × rate, e.g. 2.5 at 120 gives 300. The unit is
            // shown after the quantity only; the rate is not converted.
            tb.add(new DocRender.Row(
                    m.s("materialName"),
                    Fmt.numD(m.d("qty")) + " " + m.s("qtyUnit"),
                    N(m.d("ratePkr")),
                    N(m.d("qty") * m.d("ratePkr"))));
        }
        d.add(tb);

        DocRender.Col[] cc = cols(
                Str.td("document.expense"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB at = new DocRender.TableB(cc).font(9.5f);
        boolean hadCosts = false;
        for (SkyDb.Row cst : db.bomCosts(productId)) {
            at.add(new DocRender.Row(cst.s("name"),
                    N(cst.d("amountPkr"))));
            hadCosts = true;
        }
        // Unlike the batch document, the BOM expense table appears whenever at least one cost row
        // exists, even if every amount is zero.
        if (hadCosts) d.add(at);

        DocRender.Totals tot = new DocRender.Totals();
        // These totals come from SkyDb's BOM cost helpers, not from the table rows above. They
        // match the rows only while those helpers use the same qty × rate rule.
        tot.add(Str.td("document.raw.material"),
                M(db.bomMaterialsCost(productId)));
        tot.addP(Str.td("document.total.cost"),
                M(db.bomMaterialsCost(productId) + db.bomExtraCost(productId)),
                DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * This plain-text copy of the BOM lists materials as qty × rate = amount, then the extra
     * costs. It ends with the same helper-based total as bomDoc.
     */
    public static String bomText(MainActivity a, long productId) {
        SkyDb db = a.db;
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(productId));
        if (prod == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.production") + " — "
                + prod.s("nameUr"));
        for (SkyDb.Row m : db.bomMaterials(productId)) {
            sb.append("• ").append(m.s("materialName")).append(": ")
              .append(Fmt.numD(m.d("qty"))).append(" ")
              .append(m.s("qtyUnit")).append(" × ")
              .append(M(m.d("ratePkr"))).append(" = ")
              .append(M(m.d("qty") * m.d("ratePkr"))).append("\n");
        }
        for (SkyDb.Row cst : db.bomCosts(productId)) {
            sb.append("• ").append(cst.s("name")).append(": ")
              .append(M(cst.d("amountPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost"))
          .append(M(db.bomMaterialsCost(productId) + db.bomExtraCost(productId)))
          .append("\n");
        return sb.toString();
    }


    /** Formulation card: one version's lines (Kg or Gram), costed at current material rates. */
    public static DocRender.Doc formulationDoc(MainActivity a, long versionId) {
        // This formulation card prices lines at the current material rate, not at any rate saved
        // with the version. Printing the same version later can give a different total.
        SkyDb db = a.db;
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?",
                String.valueOf(versionId));
        if (v == null) return null;
        // The product row may be absent. The key box then shows a dash, and the text heading ends
        // with an empty name.
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(v.l("productId")));
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "formulation-" + versionId;
        d.meta(Str.td("document.date.2") + D(v.s("effectiveFrom")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), prod != null ? prod.s("nameUr") : "—");
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.5, 0,
                Str.td("document.quantity"), 1.0, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        java.util.List<SkyDb.Row> ls = db.query(
                "SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                String.valueOf(versionId));
        // An empty version gets one dash row matching the three columns.
        if (ls.isEmpty()) tb.add(new DocRender.Row("—", "—", "—"));
        double cost = 0;                 // lines without a known rate count as 0
        for (SkyDb.Row l : ls) {
            double rate = Journal.materialRatePerKg(db, l.l("materialId"), null);
            boolean gram = "گرام".equals(l.s("unit"));
            // qtyPerUnit is kept in the line's own unit. A line whose unit matches the gram label
            // is divided by 1000, so every line can be multiplied by a per-Kg rate. For example,
            // 250 gram at 400 per Kg gives 0.25 × 400 = 100.
            double qtyKg = l.d("qtyPerUnit") / (gram ? 1000 : 1);
            // Any negative rate is treated as unknown. Such a line shows a dash in the amount
            // column instead of a figure.
            double line = rate >= 0 ? qtyKg * rate : 0;
            cost += line;
            tb.add(new DocRender.Row(l.s("materialName"),
                    Fmt.numD(l.d("qtyPerUnit")) + " " + l.s("unit"),
                    rate >= 0 ? N(line) : "—"));
        }
        d.add(tb);

        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.total.cost"), M(cost), DocRender.accent(a));
        d.add(tot);
        // The note paragraph is added only when the version has a non-empty note.
        if (!v.s("note").isEmpty()) {
            d.add(new DocRender.Para(Str.td("ui.note.2") + v.s("note"))
                    .sz(9.5f).col(DocRender.GREY));
        }
        return d;
    }

    public static String formulationText(MainActivity a, long versionId) {
        SkyDb db = a.db;
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?",
                String.valueOf(versionId));
        if (v == null) return "";
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(v.l("productId")));
        StringBuilder sb = txtHead(a, Str.td("document.production") + " — "
                + (prod != null ? prod.s("nameUr") : ""));
        double cost = 0;
        for (SkyDb.Row l : db.query(
                "SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                String.valueOf(versionId))) {
            // This follows the same rate and gram rule as formulationDoc, so the card and the text
            // copy give the same total. Here an unrated line simply has no amount after its
            // quantity.
            double rate = Journal.materialRatePerKg(db, l.l("materialId"), null);
            boolean gram = "گرام".equals(l.s("unit"));
            double qtyKg = l.d("qtyPerUnit") / (gram ? 1000 : 1);
            double line = rate >= 0 ? qtyKg * rate : 0;
            cost += line;
            sb.append("• ").append(l.s("materialName")).append(": ")
              .append(Fmt.numD(l.d("qtyPerUnit"))).append(" ")
              .append(l.s("unit"))
              .append(rate >= 0 ? " — " + M(line) : "")
              .append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost")).append(M(cost)).append("\n");
        return sb.toString();
    }

    // ════════════════════════════════════════════════════════════════════
    //  P&L / Balance Sheet / Trial Balance
    // ════════════════════════════════════════════════════════════════════

    public static DocRender.Doc plDoc(MainActivity a, Journal.PL pl, String label) {
        // A null PL gives a null document here and an empty string in plText.
        if (pl == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.profit");
        d.fileBase = "profit-loss";
        d.meta(Str.td("document.period.2") + label);
        DocRender.Col[] c = cols(
                Str.td("ui.description"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(10f);
        tb.add(new DocRender.Row(Str.td("document.net.sales"), N(pl.sales)));
        tb.add(new DocRender.Row(Str.td("document.cost.of.goods.sold.cogs"), N(pl.cogs)));
        tb.add(new DocRender.Row(Str.td("document.other.income"), N(pl.otherIncome)));
        // Expense lines are listed one by one. Their printed total is pl.expensesTotal as given,
        // not summed here.
        for (SkyDb.Row e : pl.expenseLines) {
            tb.add(new DocRender.Row(e.s("name"), N(e.d("amount"))));
        }
        d.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.expense"), M(pl.expensesTotal));
        tot.addP(Str.td("document.profit"), M(pl.netProfit), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    public static String plText(MainActivity a, Journal.PL pl, String label) {
        if (pl == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.profit") + " — " + label);
        sb.append(Str.td("document.net.sales")).append(M(pl.sales)).append("\n");
        sb.append(Str.td("document.cost.of.goods.sold.cogs")).append(M(pl.cogs)).append("\n");
        sb.append(Str.td("document.other.income")).append(M(pl.otherIncome)).append("\n");
        for (SkyDb.Row e : pl.expenseLines) {
            sb.append(e.s("name")).append(" — ")
              .append(M(e.d("amount"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        // The text copy shows net profit but omits the expenses total line that the document
        // prints.
        sb.append(Str.td("document.profit")).append(M(pl.netProfit)).append("\n");
        return sb.toString();
    }

    public static DocRender.Doc bsDoc(MainActivity a, Journal.BS bs, String label) {
        if (bs == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("ui.balance.sheet");
        d.fileBase = "balance-sheet";
        d.meta(Str.td("document.date.2") + label);
        DocRender.Col[] c = cols(
                Str.td("ui.description"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(10f);
        tb.add(new DocRender.Row(Str.td("document.assets"), ""));
        for (SkyDb.Row r : bs.assets)
            tb.add(new DocRender.Row("  " + r.s("name"), N(r.d("amount"))));
        tb.add(new DocRender.Row(Str.td("document.liabilities"), ""));
        for (SkyDb.Row r : bs.liabs)
            tb.add(new DocRender.Row("  " + r.s("name"), N(r.d("amount"))));
        // Equity rows follow the liabilities block with no heading of their own and no indent.
        for (SkyDb.Row r : bs.equity)
            tb.add(new DocRender.Row(r.s("name"), N(r.d("amount"))));
        d.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.assets"), M(bs.totalAssets));
        // The bottom line carries the liabilities label but shows liabilities plus equity, so it
        // equals total assets when the sheet balances.
        tot.addP(Str.td("document.liabilities"),
                M(bs.totalLiab + bs.totalEquity), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    public static String bsText(MainActivity a, Journal.BS bs, String label) {
        if (bs == null) return "";
        StringBuilder sb = txtHead(a, Str.td("ui.balance.sheet") + " — " + label);
        sb.append(Str.td("document.assets")).append("\n");
        for (SkyDb.Row r : bs.assets)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        sb.append(Str.td("document.liabilities")).append("\n");
        for (SkyDb.Row r : bs.liabs)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        for (SkyDb.Row r : bs.equity)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        // The text copy ends at total assets. It has no combined liabilities-plus-equity line.
        sb.append(Str.td("document.total.assets"))
          .append(M(bs.totalAssets)).append("\n");
        return sb.toString();
    }

    public static DocRender.Doc tbDoc(MainActivity a, Journal.TB tb, String label) {
        if (tb == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.account");
        d.fileBase = "trial-balance";
        d.meta(Str.td("document.date.2") + label);
        DocRender.Col[] c = cols(
                Str.td("document.account"), 2.5, 0,
                Str.td("document.debit.2"), 1.0, 0,
                Str.td("document.credit.2"), 1.0, 0);
        DocRender.TableB tbl = new DocRender.TableB(c).font(9.5f);
        // Only a positive debit or credit is printed. Zero or negative sides show a dash, while
        // the totals below use tb.totalDr and tb.totalCr as given.
        for (SkyDb.Row r : tb.rows) {
            tbl.add(new DocRender.Row(r.s("name"),
                    r.d("dr") > 0 ? N(r.d("dr")) : "—",
                    r.d("cr") > 0 ? N(r.d("cr")) : "—"));
        }
        d.add(tbl);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.debit"), M(tb.totalDr));
        tot.addP(Str.td("document.total.credit"), M(tb.totalCr), DocRender.accent(a));
        d.add(tot);
        return d;
    }

}
