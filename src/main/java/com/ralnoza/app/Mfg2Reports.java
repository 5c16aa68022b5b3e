/*
 * Builds seven tabular reports from manufacturing records, each returned as a ReportScr.Out filled
 * with a header, data rows, summary label/value pairs and notes. Five of the reports call canCost
 * once and, when it is false, drop the cost columns from both the header and every row so their
 * column counts stay equal. Data comes from the Mfg2 query helpers or straight from SkyDb, and the
 * date-ranged reports pass their from/to strings through unchanged. When a report produces no
 * rows, it adds a note so the screen still shows something.
 */
package com.ralnoza.app;

/**
 * Manufacturing V2 reports built from the V2 production and job-work records.
 */
public class Mfg2Reports {

    /** Formats an amount with the shared currency code and money formatter. */
    static String M(double value) {
        // The result is the currency code, one space, then whatever Ui.money returns for the
        // value.
        return Ui.CUR + " " + Ui.money(value);
    }

    /** Cost columns and totals are shown only when the user holds permission 36. */
    static boolean canCost(MainActivity a) { return Roles.can(a, 36); }

    // ===================================================================
    // 1) V2 production summary — one row per product
    // ===================================================================
    static ReportScr.Out summary(MainActivity a, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        // Read once so the header and every row make the same choice; evaluating it separately
        // could give rows whose length differs from the header.
        final boolean showCost = canCost(a);
        o.header = showCost ? new String[]{"\u067e\u0631\u0648\u0688\u06a9\u0679", "\u062f\u0633\u062a\u0627\u0648\u06cc\u0632\u0627\u062a",
                "\u0642\u0628\u0648\u0644 \u0634\u062f\u06c1 \u0645\u0642\u062f\u0627\u0631", "\u0645\u0648\u0627\u062f \u0644\u0627\u06af\u062a",
                "\u0627\u062e\u0631\u0627\u062c\u0627\u062a", "\u06a9\u0644 \u0644\u0627\u06af\u062a"}
            : new String[]{"\u067e\u0631\u0648\u0688\u06a9\u0679", "\u062f\u0633\u062a\u0627\u0648\u06cc\u0632\u0627\u062a",
                "\u0642\u0628\u0648\u0644 \u0634\u062f\u06c1 \u0645\u0642\u062f\u0627\u0631"};
        // col0 = count, col1 = accepted qty, col2 = mat cost, col3 = expense, col4 = total
        java.util.LinkedHashMap<Long, double[]> agg = new java.util.LinkedHashMap<>();
        // Holds the productName from the first row seen for each id; later rows for the same id do
        // not overwrite it.
        java.util.HashMap<Long, String> names = new java.util.HashMap<>();
        // Only productions with status "posted" are aggregated, with 0L passed as the fourth
        // argument.
        for (SkyDb.Row p : Mfg2.productions(db, from, to, 0L, "posted")) {
            long pid = p.l("productId");
            double[] v = agg.get(pid);
            // A new id gets a zeroed five-slot array. The LinkedHashMap keeps first-seen order,
            // but the sort below replaces it.
            if (v == null) { v = new double[5]; agg.put(pid, v); names.put(pid, p.s("productName")); }
            // Each row counts as one document; for example, two posted documents for one product
            // with accepted 10 and 15 leave v[0] = 2 and v[1] = 25.
            v[0] += 1;
            v[1] += p.d("acceptedQty");
            v[2] += p.d("totalMaterialCostPkr");
            v[3] += p.d("totalExpensePkr");
            v[4] += p.d("totalCostPkr");
        }
        // Product order: accepted qty descending, then product id ascending.
        java.util.List<Long> order = new java.util.ArrayList<>(agg.keySet());
        // Swapping y and x in Double.compare sorts by accepted quantity descending. For example,
        // products with quantities 40, 25 (id 3) and 25 (id 9) come out as 40, then id 3, then id
        // 9.
        java.util.Collections.sort(order, new java.util.Comparator<Long>() {
            @Override
            public int compare(Long x, Long y) {
                int c = Double.compare(agg.get(y)[1], agg.get(x)[1]);
                return c != 0 ? c : Long.compare(x, y);
            }
        });
        // Grand totals across all products, built in the same sorted pass that emits the rows.
        double cnt = 0, qty = 0, mc = 0, exp = 0, val = 0;
        for (long pid : order) {
            double[] v = agg.get(pid);
            cnt += v[0]; qty += v[1]; mc += v[2]; exp += v[3]; val += v[4];
            // The document count is cast to long so it prints as a whole number.
            o.rows.add(showCost
                ? new String[]{names.get(pid), String.valueOf((long) v[0]), Ui.num(v[1]),
                        Ui.money(v[2]), Ui.money(v[3]), Ui.money(v[4])}
                : new String[]{names.get(pid), String.valueOf((long) v[0]), Ui.num(v[1])});
        }
        o.summary.add(new String[]{"\u06a9\u0644 \u062f\u0633\u062a\u0627\u0648\u06cc\u0632\u0627\u062a", String.valueOf((long) cnt)});
        o.summary.add(new String[]{"\u06a9\u0644 \u0642\u0628\u0648\u0644 \u0634\u062f\u06c1 \u0645\u0642\u062f\u0627\u0631", Ui.num(qty)});
        // The production cost total is added only when cost columns are shown; the count and
        // quantity totals always appear.
        if (showCost) o.summary.add(new String[]{"\u06a9\u0644 \u067e\u06cc\u062f\u0627\u0648\u0627\u0631\u06cc \u0644\u0627\u06af\u062a", M(val)});
        if (o.rows.isEmpty()) o.notes.add("\u0627\u0633 \u0645\u062f\u062a \u0645\u06cc\u06ba \u06a9\u0648\u0626\u06cc V2 \u067e\u06cc\u062f\u0627\u0648\u0627\u0631 \u067e\u0648\u0633\u0679 \u0646\u06c1\u06cc\u06ba \u06c1\u0648\u0626\u06cc");
        return o;
    }

    // ===================================================================
    // 2) V2 production detail — one row per document
    // ===================================================================
    static ReportScr.Out detail(MainActivity a, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        final boolean showCost = canCost(a);
        o.header = showCost ? new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u067e\u0631\u0648\u0688\u06a9\u0679", "\u0641\u0627\u0631\u0645\u0648\u0644\u0627",
                "\u0645\u0646\u0635\u0648\u0628\u06c1", "\u0642\u0628\u0648\u0644 \u0634\u062f\u06c1", "\u0641\u06cc \u06cc\u0648\u0646\u0679 \u0644\u0627\u06af\u062a", "\u06a9\u0644 \u0644\u0627\u06af\u062a", "\u062d\u0627\u0644\u062a"}
            : new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u067e\u0631\u0648\u0688\u06a9\u0679", "\u0641\u0627\u0631\u0645\u0648\u0644\u0627",
                "\u0645\u0646\u0635\u0648\u0628\u06c1", "\u0642\u0628\u0648\u0644 \u0634\u062f\u06c1", "\u062d\u0627\u0644\u062a"};
        double val = 0;
        // Passes null rather than "posted" as the status argument, so the rows can include any
        // status the helper returns.
        for (SkyDb.Row p : Mfg2.productions(db, from, to, 0L, null)) {
            // Only posted rows add to the cost total, so other documents are listed but never
            // counted.
            if ("posted".equals(p.s("status"))) val += p.d("totalCostPkr");
            // Any status other than "posted" takes the reversed label key.
            String st = Str.t("posted".equals(p.s("status")) ? "mfg2.prod.posted" : "mfg2.prod.reversed");
            // Rows whose history flag equals 1 get a bullet and the history label appended to
            // their status text.
            if (p.l("history") == 1) st += " \u2022 " + Str.t("mfg2mig.history");
            o.rows.add(showCost
                ? new String[]{p.s("docNo"), Ui.fmtDate(p.s("prodDate")),
                            p.s("productName"), p.s("formulationLabel"),
                            Ui.num(p.d("plannedQty")),
                            Ui.num(p.d("acceptedQty")),
                            Ui.money(p.d("unitCostPkr")),
                            Ui.money(p.d("totalCostPkr")), st}
                : new String[]{p.s("docNo"), Ui.fmtDate(p.s("prodDate")),
                            p.s("productName"), p.s("formulationLabel"),
                            Ui.num(p.d("plannedQty")),
                            Ui.num(p.d("acceptedQty")), st});
        }
        // The single summary line is the posted-only cost total and appears only with cost
        // permission.
        if (showCost) o.summary.add(new String[]{"\u06a9\u0644 \u0644\u0627\u06af\u062a (\u067e\u0648\u0633\u0679 \u0634\u062f\u06c1)", M(val)});
        if (o.rows.isEmpty()) o.notes.add("\u0627\u0633 \u0645\u062f\u062a \u0645\u06cc\u06ba \u06a9\u0648\u0626\u06cc V2 \u067e\u06cc\u062f\u0627\u0648\u0627\u0631 \u0646\u06c1\u06cc\u06ba");
        return o;
    }

    // ===================================================================
    // 3) Raw-material consumption — from V2 consumption lines
    // ===================================================================
    static ReportScr.Out consumption(MainActivity a, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        final boolean showCost = canCost(a);
        o.header = showCost ? new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u0645\u0648\u0627\u062f / \u062c\u0632",
                "\u0645\u062a\u0648\u0642\u0639", "\u0627\u0635\u0644", "\u0644\u0627\u06af\u062a"}
            : new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u0645\u0648\u0627\u062f / \u062c\u0632",
                "\u0645\u062a\u0648\u0642\u0639", "\u0627\u0635\u0644"};
        double tot = 0;
        // The cost total is summed for every line even when costs are hidden; it is only added to
        // the summary when showCost is true.
        for (SkyDb.Row l : Mfg2.consumptionLines(db, from, to, 0L)) {
            tot += l.d("costPkr");
            o.rows.add(showCost
                ? new String[]{l.s("docNo"), Ui.fmtDate(l.s("prodDate")),
                        l.s("name"), Ui.num(l.d("expectedQtyBase")),
                        Ui.num(l.d("actualQtyBase")), Ui.money(l.d("costPkr"))}
                : new String[]{l.s("docNo"), Ui.fmtDate(l.s("prodDate")),
                        l.s("name"), Ui.num(l.d("expectedQtyBase")),
                        Ui.num(l.d("actualQtyBase"))});
        }
        if (showCost) o.summary.add(new String[]{"\u06a9\u0644 \u06a9\u06be\u067e\u062a \u0644\u0627\u06af\u062a", M(tot)});
        if (o.rows.isEmpty()) o.notes.add("\u0627\u0633 \u0645\u062f\u062a \u0645\u06cc\u06ba \u06a9\u0648\u0626\u06cc V2 \u06a9\u06be\u067e\u062a \u0646\u06c1\u06cc\u06ba");
        return o;
    }

    // ===================================================================
    // 4) Cost sheet — estimated unit cost for a product's active V2 formulation
    // ===================================================================
    static ReportScr.Out costSheet(MainActivity a, SkyDb db, long productId) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{"\u0645\u0648\u0627\u062f / \u062e\u0631\u0686", "\u0645\u0642\u062f\u0627\u0631 (\u0628\u06cc\u0633)",
            "\u0634\u0631\u062d", "\u0644\u0627\u06af\u062A"};
        // A non-positive id means no product was chosen. The report returns with just the header
        // and a note, without querying.
        if (productId <= 0) { o.notes.add("\u0627\u0648\u067e\u0631 \u0633\u06d2 \u067e\u0631\u0648\u0688\u06a9\u0679 \u0686\u0646\u06cc\u06ba \u2014 \u0627\u0633 \u06a9\u06cc \u0644\u0627\u06af\u062a \u0634\u06cc\u0679 \u06cc\u06c1\u0627\u06ba \u0622\u0626\u06d2 \u06af\u06cc"); return o; }
        // Looks up the formulation that is active as of today's date; with none, the report ends
        // with a note.
        SkyDb.Row bom = Mfg2.activeBom(db, productId, SkyDb.today());
        if (bom == null) { o.notes.add("\u0627\u0633 \u067e\u0631\u0648\u0688\u06a9\u0679 \u06a9\u0627 \u06a9\u0648\u0626\u06cc \u0641\u0639\u0627\u0644 V2 \u0641\u0627\u0631\u0645\u0648\u0644\u0627 \u0646\u06c1\u06cc\u06ba"); return o; }
        // Estimate one batch at the formulation's base output qty (1 if unset).
        double baseQty = bom.d("baseOutputQty") > 0 ? bom.d("baseOutputQty") : 1.0;
        // The preview is computed for one batch of baseQty on this formulation. Its lines,
        // expenses and totals fill the whole sheet.
        Mfg2.Preview p = Mfg2.preview(db, 0, bom.id, baseQty);
        // Material rows show name, expected base quantity, unit cost and expected cost.
        for (Mfg2.PreviewLine pl : p.lines)
            o.rows.add(new String[]{pl.name, Ui.num(pl.expectedBase),
                    Ui.money(pl.unitCostPkr), Ui.money(pl.expectedCostPkr)});
        // Expense rows put their basis in parentheses after the name and a dash in the quantity
        // column, since expenses have no quantity. They then show the amount and the computed
        // value.
        for (Mfg2.ExpenseCalc ec : p.expenses)
            o.rows.add(new String[]{ec.name + " (" + ec.basis + ")", "\u2014",
                    Ui.money(ec.amountPkr), Ui.money(ec.computedPkr)});
        // Shows the formulation version with the preview's base output quantity, which is the
        // value the preview reports rather than the local baseQty.
        o.summary.add(new String[]{"\u0641\u0627\u0631\u0645\u0648\u0644\u0627", "v" + bom.l("versionNo") + " \u2014 \u0628\u06cc\u0633 \u0622\u0624\u0679 \u067e\u0679 " + Ui.num(p.baseOutputQty)});
        // The three totals come from the preview and are formatted with M, so they carry the
        // currency code.
        o.summary.add(new String[]{Str.t("mfg2.prod.material.cost"), M(p.materialCostPkr)});
        o.summary.add(new String[]{Str.t("mfg2.prod.expenses"), M(p.expenseTotalPkr)});
        o.summary.add(new String[]{Str.t("mfg2.bom.est.unit.cost"), M(p.unitCostPkr)});
        return o;
    }

    // ===================================================================
    // 5) Variance — expected vs actual quantity per variance line
    // ===================================================================
    static ReportScr.Out variance(MainActivity a, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        final boolean showCost = canCost(a);
        o.header = showCost ? new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u0645\u0648\u0627\u062f / \u062c\u0632",
                "\u0645\u062a\u0648\u0642\u0639", "\u0627\u0635\u0644", "\u0641\u0631\u0642", "\u0644\u0627\u06af\u062a \u0641\u0631\u0642", "\u0648\u062c\u06c1"}
            : new String[]{"\u062f\u0633\u062a\u0627\u0648\u06cc\u0632", "\u062a\u0627\u0631\u06cc\u062e", "\u0645\u0648\u0627\u062f / \u062c\u0632",
                "\u0645\u062a\u0648\u0642\u0639", "\u0627\u0635\u0644", "\u0641\u0631\u0642", "\u0648\u062c\u06c1"};
        for (SkyDb.Row l : Mfg2.varianceLines(db, from, to)) {
            // A positive difference means more was used than expected. For example, expected 10,
            // actual 12 and unit cost 50 give diffQty 2 and diffCost 100; actual 8 gives -2 and
            // -100.
            double diffQty = l.d("actualQtyBase") - l.d("expectedQtyBase");
            double diffCost = l.d("unitCostPkr") * diffQty;
            o.rows.add(showCost
                ? new String[]{l.s("docNo"), Ui.fmtDate(l.s("prodDate")), l.s("name"),
                        Ui.num(l.d("expectedQtyBase")), Ui.num(l.d("actualQtyBase")),
                        Ui.num(diffQty), Ui.money(diffCost), l.s("adjustReason")}
                : new String[]{l.s("docNo"), Ui.fmtDate(l.s("prodDate")), l.s("name"),
                        Ui.num(l.d("expectedQtyBase")), Ui.num(l.d("actualQtyBase")),
                        Ui.num(diffQty), l.s("adjustReason")});
        }
        if (o.rows.isEmpty()) o.notes.add("\u0627\u0633 \u0645\u062f\u062a \u0645\u06cc\u06ba \u06a9\u0648\u0626\u06cc \u0641\u0631\u0642 (variance) \u0646\u06c1\u06cc\u06ba \u2014 \u062a\u0645\u0627\u0645 \u067e\u06cc\u062f\u0627\u0648\u0627\u0631 \u0641\u0627\u0631\u0645\u0648\u0644\u06d2 \u06a9\u06d2 \u0645\u0637\u0627\u0628\u0642 \u06c1\u0648\u0626\u06cc");
        return o;
    }

    // ===================================================================
    // 6) Job-work register — status + material qty still with the vendor (issued minus returned)
    // ===================================================================
    static ReportScr.Out jobRegister(MainActivity a, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        final boolean showCost = canCost(a);
        o.header = showCost ? new String[]{"\u062c\u0627\u0628", "\u067e\u0627\u0631\u0679\u06cc", "\u062a\u06cc\u0627\u0631 \u067e\u0631\u0648\u0688\u06a9\u0679",
                "\u0645\u062a\u0648\u0642\u0639", "\u0645\u0648\u0635\u0648\u0644", "\u0648\u06cc\u0646\u0688\u0631 \u06a9\u06d2 \u067e\u0627\u0633 (\u0645\u0648\u0627\u062f)",
                "\u0686\u0627\u0631\u062c\u0632", "\u06a9\u0644 \u0644\u0627\u06af\u062a", "\u062d\u0627\u0644\u062a"}
            : new String[]{"\u062c\u0627\u0628", "\u067e\u0627\u0631\u0679\u06cc", "\u062a\u06cc\u0627\u0631 \u067e\u0631\u0648\u0688\u06a9\u0679",
                "\u0645\u062a\u0648\u0642\u0639", "\u0645\u0648\u0635\u0648\u0644", "\u0648\u06cc\u0646\u0688\u0631 \u06a9\u06d2 \u067e\u0627\u0633 (\u0645\u0648\u0627\u062f)", "\u062d\u0627\u0644\u062a"};
        // Passes null as the filter argument and lists each returned job work.
        for (SkyDb.Row jw : Mfg2.jobWorks(db, null)) {
            double custody = 0;
            // Closed and cancelled jobs always show zero custody. For other jobs, custody is the
            // sum of issued minus returned over the job's materials; for example, 100 issued with
            // 30 returned plus 20 issued with 20 returned gives 70.
            if (!"closed".equals(jw.s("status")) && !"cancelled".equals(jw.s("status")))
                for (SkyDb.Row m : Mfg2.jobWorkMaterials(db, jw.id))
                    custody += m.d("issuedQtyBase") - m.d("returnedQtyBase");
            // The status text comes from Mfg2JobScr.statusLabel, so the displayed wording follows
            // that screen.
            String status = Mfg2JobScr.statusLabel(jw.s("status"));
            o.rows.add(showCost
                ? new String[]{jw.s("jobCode"), jw.s("partyName"), jw.s("finishedProductName"),
                        Ui.num(jw.d("expectedQty")), Ui.num(jw.d("receivedQty")),
                        Ui.num(custody), Ui.money(jw.d("chargesPkr")),
                        Ui.money(jw.d("totalCostPkr")), status}
                : new String[]{jw.s("jobCode"), jw.s("partyName"), jw.s("finishedProductName"),
                        Ui.num(jw.d("expectedQty")), Ui.num(jw.d("receivedQty")),
                        Ui.num(custody), status});
        }
        if (o.rows.isEmpty()) o.notes.add("\u0627\u0628\u06be\u06cc \u06a9\u0648\u0626\u06cc V2 \u062c\u0627\u0628 \u0648\u0631\u06a9 \u0646\u06c1\u06cc\u06ba");
        return o;
    }

    // ===================================================================
    // 7) Low raw-material stock — own remaining stock below the minimum level
    // ===================================================================
    static ReportScr.Out lowRaw(MainActivity a, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{"\u062e\u0627\u0645 \u0645\u0627\u0644", "\u06af\u0648\u062f\u0627\u0645 \u0645\u06cc\u06ba",
                "\u0648\u06cc\u0646\u0688\u0631 \u06a9\u06d2 \u067e\u0627\u0633",
                "\u06a9\u0645 \u0627\u0632 \u06a9\u0645 \u0633\u0637\u062d", "\u0642\u0633\u0645"};
        // Walks every raw material in name order, so the listed rows keep that order.
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) {
            double min = m.d("lowStockLevel");
            // A material with a minimum level of zero or less is skipped, so only items with a
            // positive minimum can appear.
            if (min <= 0) continue;
            // A material is listed only when its own remaining stock is strictly below the
            // minimum. With a minimum of 50, stock of 40 is listed and stock of 50 is not.
            double own = db.materialRemainingKg(m.id);
            if (own < min) {
                // Custody is fetched only for listed materials and is shown beside own stock; it
                // is not added to own stock for the comparison.
                double v2 = db.mfg2MaterialCustodyKg(m.id);
                // Quantities carry a unit suffix, and the last column labels the material type
                // from Mfg2.materialType through Mfg2JobScr.roleLabel.
                o.rows.add(new String[]{m.s("name"), Ui.num(own) + " \u06a9\u0644\u0648",
                    Ui.num(v2) + " \u06a9\u0644\u0648", Ui.num(min) + " \u06a9\u0644\u0648",
                    Mfg2JobScr.roleLabel(Mfg2.materialType(db, m.id))});
            }
        }
        if (o.rows.isEmpty()) o.notes.add("\u06a9\u0648\u0626\u06cc \u062e\u0627\u0645 \u0645\u0627\u0644 \u06a9\u0645 \u0633\u0637\u062d \u067e\u0631 \u0646\u06c1\u06cc\u06ba");
        return o;
    }
}
