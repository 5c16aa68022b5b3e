package com.ralnoza.app;

import com.ralnoza.app.DocRender.Block;
import com.ralnoza.app.DocRender.Col;
import com.ralnoza.app.DocRender.Doc;
import com.ralnoza.app.DocRender.KeyBox;
import com.ralnoza.app.DocRender.Para;
import com.ralnoza.app.DocRender.Row;
import com.ralnoza.app.DocRender.TableB;
import com.ralnoza.app.DocRender.Totals;

import java.util.ArrayList;
import java.util.List;

import static com.ralnoza.app.DocRender.GREY;
import static com.ralnoza.app.DocRender.accent;

/**
 * Document builders. Most documents come in two forms: a structured {@link DocRender.Doc}
 * and a plain-text version. Builders return null or "" where there is nothing to show.
 */
public class Docs {

    /** Account balances as plain text, followed by the debit and credit totals. */
    public static String tbText(MainActivity ma, Journal.TB tb, String title) {
        if (tb == null) return "";
        StringBuilder s = txtHead(ma, Str.td("document.account") + " — " + title);
        // Each account shows one amount: the debit if it is above zero, otherwise the credit.
        for (SkyDb.Row r : tb.rows)
            s.append("• ").append(r.s("name")).append(" — ")
                    .append(M(r.d(r.d("dr") > 0 ? "dr" : "cr"))).append("\n");
        s.append("━━━━━━━━━━━━━━━\n");
        s.append(Str.td("document.total.debit")).append(M(tb.totalDr)).append("\n");
        s.append(Str.td("document.total.credit")).append(M(tb.totalCr)).append("\n");
        return s.toString();
    }

    /** Account statement. */
    public static String ledgerText(MainActivity ma, String accountName,
                                    List<String[]> rows, String balance) {
        StringBuilder s = txtHead(ma, Str.td("document.account.statement") + " — " + accountName);
        // Each row must hold at least five entries: date, description, debit, credit and balance.
        if (rows != null) for (String[] r : rows) {
            s.append(r[0]).append(" — ").append(r[1]);
            // "—" marks an empty debit or credit column, and that column is left out of the text
            // line.
            if (!"—".equals(r[2])) s.append(" — ").append(r[2]);
            if (!"—".equals(r[3])) s.append(" — ").append(r[3]);
            s.append(" — ").append(r[4]).append("\n");
        }
        if (balance != null && !balance.isEmpty())
            s.append(Str.td("document.balance.2")).append(balance).append("\n");
        return s.toString();
    }

    /** Account statement. */
    public static Doc ledgerDoc(MainActivity ma, String accountName,
                                List<String[]> rows, String balance) {
        Doc doc = new Doc();
        doc.title = Str.td("document.account.statement");
        doc.fileBase = "ledger";
        doc.meta(Str.td("document.account") + accountName);
        Col[] cols = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.2, 0,
                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0);
        TableB t = new TableB(cols).font(9.5f);
        if (rows == null || rows.isEmpty())
            t.add(new Row(new String[]{"—", Str.td("document.no.data"), "—", "—", "—"}));
        else for (String[] r : rows)
            t.add(new Row(new String[]{r[0], r[1], r[2], r[3], r[4]}));
        doc.add(t);
        if (balance != null && !balance.isEmpty()) {
            Totals tot = new Totals();
            tot.addP(Str.td("document.balance.2"), balance, accent(ma));
            doc.add(tot);
        }
        return doc;
    }

    /** Worker card as plain text. */
    public static String cpCardText(MainActivity ma, long workerId) {
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return "";
        StringBuilder s = txtHead(ma, Str.t("cp.card"));
        s.append(w.s("name")).append("\n");
        if (!w.s("phone").isEmpty()) s.append(Str.t("cp.phone")).append(": ").append(w.s("phone")).append("\n");
        if (!w.s("skill").isEmpty()) s.append(Str.t("cp.skill")).append(": ").append(w.s("skill")).append("\n");
        s.append(Str.t("cp.daily.wage")).append(": ").append(M(w.d("dailyWagePkr"))).append("\n");
        s.append(Contractor.cardPayload(db, workerId)).append("\n");
        return s.toString();
    }

    /** Worker card: name, contact details and daily wage, with the card payload below. */
    public static Doc cpCardDoc(MainActivity ma, long workerId) {
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return null;
        Doc doc = new Doc();
        doc.title = Str.t("cp.card");
        doc.fileBase = "worker-card-" + workerId;
        // The card is dated with today's date, not a date stored for the worker.
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        KeyBox kv = new KeyBox();
        kv.add(Str.t("cp.name"), w.s("name"));
        if (!w.s("phone").isEmpty()) kv.add(Str.t("cp.phone"), w.s("phone"));
        if (!w.s("cnic").isEmpty()) kv.add(Str.t("cp.cnic"), w.s("cnic"));
        if (!w.s("skill").isEmpty()) kv.add(Str.t("cp.skill"), w.s("skill"));
        kv.add(Str.t("cp.daily.wage"), M(w.d("dailyWagePkr")));
        doc.add(kv);
        // The card payload is printed small and grey below the details.
        doc.add(new Para(Contractor.cardPayload(db, workerId)).sz(8).col(GREY));
        return doc;
    }

    /** A worker's khata as plain text, with a running balance per line. */
    public static String cpKhataText(MainActivity ma, long workerId) {
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return "";
        Contractor.Khata k = Contractor.khata(db, workerId);
        StringBuilder s = txtHead(ma, Str.t("cp.khata") + " — " + w.s("name"));
        for (Contractor.KhataLine ln : k.lines) {
            s.append(D(ln.date)).append(" — ").append(dash(ln.desc));
            if (ln.debit > 0) s.append(" — ").append(M(ln.debit));
            if (ln.credit > 0) s.append(" — ").append(M(ln.credit));
            s.append(" — ").append(M(ln.balance)).append("\n");
        }
        s.append("━━━━━━━━━━━━━━━\n");
        // The closing balance is shown as an absolute value, so its sign is dropped, while each
        // line above keeps its signed running balance.
        s.append(Str.t("cp.balance")).append(": ").append(M(Math.abs(k.balance))).append("\n");
        return s.toString();
    }

    /**
     * A worker's khata as a table with a running balance per line, then the total earned plus
     * extras and the closing balance. Returns null for an unknown worker.
     */
    public static Doc cpKhataDoc(MainActivity ma, long workerId) {
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return null;
        Contractor.Khata k = Contractor.khata(db, workerId);
        Doc doc = new Doc();
        doc.title = Str.t("cp.khata");
        doc.fileBase = "cp-khata-" + workerId;
        doc.meta(Str.td("document.worker.2") + w.s("name"));
        Col[] cols = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.3, 0,
                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0);
        TableB t = new TableB(cols).font(9.5f);
        // With no lines, a single placeholder row is added and the loop below adds nothing.
        if (k.lines.isEmpty()) t.add(new Row(new String[]{"—", Str.td("document.no.entries.yet"), "—", "—", "—"}));
        for (Contractor.KhataLine ln : k.lines) {
            t.add(new Row(new String[]{D(ln.date), dash(ln.desc),
                    ln.debit > 0 ? N(ln.debit) : "—",
                    ln.credit > 0 ? N(ln.credit) : "—",
                    N(ln.balance)}));
        }
        doc.add(t);
        Totals tot = new Totals();
        // The total is earned plus extras and does not depend on the debit and credit lines shown.
        tot.add(Str.t("cp.total"), M(k.earned + k.extras));
        tot.addP(Str.t("cp.balance"), M(Math.abs(k.balance)), accent(ma));
        doc.add(tot);
        return doc;
    }

    /** Purchase order as plain text. */
    public static String poText(MainActivity ma, long poId) {
        SkyDb db = ma.db;
        SkyDb.Row r = db.one("SELECT o.*, s.name AS sname FROM purchaseOrders o "
                + "LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?", String.valueOf(poId));
        if (r == null) return "";
        // Unlike the other text builders, this one starts without the txtHead heading.
        StringBuilder s = new StringBuilder();
        s.append(Str.td("v310.po.no")).append(poId).append("\n");
        s.append(Str.td("ui.supplier")).append(": ").append(r.s("sname")).append("\n");
        for (SkyDb.Row li : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(poId)))
            s.append("• ").append(li.s("itemName")).append(" — ")
                .append(Fmt.numD(li.d("qtyValue"))).append(" ").append(li.s("qtyUnit"))
                .append(" = ").append(Fmt.moneyD(li.d("lineTotal"))).append("\n");
        // The text ends without a trailing newline, unlike the other text builders.
        s.append(Str.td("ui.total.amount.2")).append(M(r.d("totalPkr")));
        return s.toString();
    }

    /** Purchase order: supplier and status, an item table, the total and any note. */
    public static Doc poDoc(MainActivity ma, long poId) {
        SkyDb db = ma.db;
        SkyDb.Row r = db.one("SELECT o.*, s.name AS sname FROM purchaseOrders o "
                + "LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?", String.valueOf(poId));
        if (r == null) return null;
        Doc doc = new Doc();
        doc.title = Str.td("v310.po.title");
        doc.fileBase = "po-" + poId;
        doc.meta(Str.td("v310.po.no") + poId);
        doc.meta(Str.td("document.date.2") + D(r.s("orderDate")));
        KeyBox kv = new KeyBox();
        kv.add(Str.td("ui.supplier"), r.s("sname"));
        kv.add(Str.td("document.status.2"),
                Str.td("open".equals(r.s("status")) ? "v310.po.status.open" : "v310.po.status.closed"));
        doc.add(kv);
        Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0,
                Str.td("document.quantity"), 0.9, 0, Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
        TableB t = new TableB(cols).font(10f);
        int n = 0;
        // Items are numbered from 1 in query order. The count also decides whether the placeholder
        // row is added below.
        for (SkyDb.Row li : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(poId))) {
            n++;
            t.add(new Row(new String[]{String.valueOf(n), li.s("itemName"),
                    Fmt.numD(li.d("qtyValue")) + " " + li.s("qtyUnit"),
                    N(li.d("pricePerUnit")), N(li.d("lineTotal"))}));
        }
        if (n == 0) t.add(new Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
        doc.add(t);
        Totals tot = new Totals();
        tot.addB(Str.td("ui.amount.6"), M(r.d("totalPkr")));
        doc.add(tot);
        if (!r.s("note").isEmpty()) doc.add(new Para(Str.td("ui.note.2") + r.s("note")));
        return doc;
    }

    /** A Doc of one paragraph per line, or a "no data" note when there are none. */
    public static Doc cpReportDoc(MainActivity ma, String title, List<String> lines) {
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = "cp-report";
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        if (lines == null || lines.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        for (String l : lines) doc.add(new Para(l).sz(10.5f));
        return doc;
    }

    /** Plain text: title, a separator line, then one line each. */
    public static String cpReportText(String title, List<String> lines) {
        StringBuilder s = new StringBuilder();
        s.append(title).append("\n");
        s.append("━━━━━━━━━━━━━━━\n");
        // A null list gives only the title and separator, with no "no data" line, unlike the Doc
        // builders.
        if (lines != null) for (String l : lines) s.append(l).append("\n");
        return s.toString();
    }

    /** A Doc of one paragraph per line, saved under the given file base. */
    public static Doc linesDoc(MainActivity ma, String title, String fileBase, List<String> lines) {
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = fileBase;
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        if (lines == null || lines.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        for (String l : lines) doc.add(new Para(l).sz(10.5f));
        return doc;
    }

    /**
     * Same output as cpReportText.
     */
    public static String linesText(String title, List<String> lines) { return cpReportText(title, lines); }

    /** Generic table → Doc from a header row plus string rows. */
    public static Doc tableDoc(MainActivity ma, String title, String fileBase,
                               String[] header, List<String[]> rows) {
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = fileBase;
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        if (header == null || header.length == 0 || rows == null || rows.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        // cols() takes a flat list of (label, width weight, third value) triples, so three headers
        // give {h0, 1.6f, 0, h1, 1f, 0, h2, 1f, 0}.
        Object[] a = new Object[header.length * 3];
        for (int i = 0; i < header.length; i++) {
            a[i * 3] = header[i];
            // With more than two columns the first one is made wider.
            a[i * 3 + 1] = i == 0 && header.length > 2 ? 1.6f : 1f;
            a[i * 3 + 2] = 0;
        }
        // Tables with more than five columns drop to 9pt so the extra columns still fit.
        TableB t = new TableB(cols(a)).font(header.length > 5 ? 9f : 9.5f);
        // Rows go in as given; their length is not checked against the header.
        for (String[] r : rows) t.add(new Row(r));
        doc.add(t);
        return doc;
    }

    /** Payslip text. */
    public static String cpPayslipText(MainActivity ma, SkyDb.Row s) {
        if (s == null) return "";
        SkyDb db = ma.db;
        StringBuilder t = new StringBuilder();
        t.append(Str.t("cp.payslip")).append(" — ").append(Contractor.workerName(db, s.l("workerId"))).append("\n");
        // Dates and status are printed as stored, without D() formatting, and status is printed
        // even when empty.
        t.append(s.s("fromDate")).append(" – ").append(s.s("toDate"))
                .append(" • ").append(s.s("status")).append("\n");
        t.append(Str.t("cp.gross")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("grossPkr"))).append("\n");
        t.append(Str.t("cp.deduction")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("dedPkr"))).append("\n");
        t.append(Str.t("cp.net")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("netPkr"))).append("\n");
        t.append(Str.t("cp.paid")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("paidPkr"))).append("\n");
        return t.toString();
    }

    /**
     * Payslip with the worker, period and status, then gross, deduction, paid and net totals, with
     * net highlighted. Returns null for a null row.
     */
    public static Doc cpPayslipDoc(MainActivity ma, SkyDb.Row s) {
        if (s == null) return null;
        SkyDb db = ma.db;
        Doc doc = new Doc();
        doc.title = Str.t("cp.payslip");
        doc.fileBase = "payslip-" + s.id;
        doc.meta(Str.td("document.date.2") + D(s.s("fromDate")) + " — " + D(s.s("toDate")));
        KeyBox kv = new KeyBox();
        kv.add(Str.t("cp.name"), Contractor.workerName(db, s.l("workerId")));
        kv.add(Str.t("cp.date"), D(s.s("fromDate")) + " — " + D(s.s("toDate")));
        if (!s.s("status").isEmpty()) kv.add(Str.t("cp.status"), s.s("status"));
        doc.add(kv);
        Totals tot = new Totals();
        tot.add(Str.t("cp.gross"), M(s.d("grossPkr")));
        // The deduction line is shown only when it is above zero.
        if (s.d("dedPkr") > 0) tot.add(Str.t("cp.deduction"), M(s.d("dedPkr")));
        tot.add(Str.t("cp.paid"), M(s.d("paidPkr")));
        tot.addP(Str.t("cp.net"), M(s.d("netPkr")), accent(ma));
        doc.add(tot);
        return doc;
    }

    /** Measurement list: one measure (id > 0) or all of them, newest first, with a total for the full list. */
    public static Doc cpMeasureDoc(MainActivity ma, long measureId) {
        SkyDb db = ma.db;
        List<String> lines = new ArrayList<>();
        // A single id that matches nothing gives an empty list, which linesDoc renders as "no
        // data".
        List<SkyDb.Row> ms = measureId > 0
                ? db.query("SELECT * FROM cpMeasures WHERE id=?", String.valueOf(measureId))
                : db.query("SELECT * FROM cpMeasures ORDER BY measureDate DESC, id DESC");
        double total = 0;
        for (SkyDb.Row mm : ms) {
            // The project is looked up only for projectId > 0; otherwise the line has no project
            // prefix.
            SkyDb.Row pr = mm.l("projectId") > 0
                    ? db.one("SELECT * FROM cpProjects WHERE id=?", String.valueOf(mm.l("projectId"))) : null;
            lines.add(D(mm.s("measureDate")) + " — " + mm.s("description"));
            lines.add((pr == null ? "" : pr.s("name") + " • ")
                    + Fmt.numD(mm.d("qty")) + " " + mm.s("unitId")
                    + " @ " + M(mm.d("rate")) + " = " + M(mm.d("amountPkr")));
            // The total sums the stored amountPkr and does not recompute qty × rate.
            total += mm.d("amountPkr");
        }
        // The total line is added only when listing all measures, and only if at least one was
        // found.
        if (measureId <= 0 && !lines.isEmpty()) lines.add(Str.td("ui.total.3") + M(total));
        return linesDoc(ma, Str.td("cp.measures"), "cp-measures", lines);
    }

    public static String cpMeasureText(MainActivity ma, long measureId) {
        Doc d = cpMeasureDoc(ma, measureId);
        List<String> lines = new ArrayList<>();
        // The text comes from the Doc's Para blocks, so it gets the same lines, the total and, for
        // an empty list, the "no data" note.
        for (Block b : d.blocks) if (b instanceof Para) lines.add(((Para) b).text);
        return linesText(Str.t("cp.measures"), lines);
    }

    /** Statement entry: date, description and debit/credit amounts. */
    static class Ev {
        /**
         * The constructor does not set this, so it stays false unless set afterwards.
         */
        boolean opening;
        String date;
        String desc;
        double debit;
        double credit;

        Ev(String date, String desc, double debit, double credit) {
            this.date = date;
            this.desc = desc;
            this.debit = debit;
            this.credit = credit;
        }
    }
}
