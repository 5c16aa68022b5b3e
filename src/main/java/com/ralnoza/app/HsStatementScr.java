/*
 * Builds two hospital screens: a form for choosing a doctor and a from/to date range, and that
 * doctor's statement for the range. The form's button reads the picker selection and the trimmed
 * date fields, then pushes a screen factory that calls statement with them. statement looks up the
 * doctor and asks HsCore.doctorStatement for period figures held in paisa. It shows those figures
 * as labelled rows, followed by a share bar, any payments, and a pay button when payouts are
 * allowed.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Hospital — doctor picker with date range, and the doctor statement screen. */
public class HsStatementScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("hs-statement");
        final HsCore core = HsUi.core(a);
        LinearLayout root = Ui.page(a);
        HsUi.roleBanner(a, root);
        root.addView(MmUi.head(a, HsUi.S("hs.statement")));
        // docs and the one-element sel array are handed to doctorPicker, and the click handler
        // below reads both only when it runs.
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final int[] sel = {0};
        final EditText[] fr = new EditText[2];
        LinearLayout s = Ui.col(a);
        HsForms.doctorPicker(a, core, s, sel, docs);
        String today = MmCore.todayISO();
        // The default keeps the first eight characters of today's ISO date and appends "01", so
        // for a yyyy-MM-dd string it is the first day of the current month.
        fr[0] = MmUi.field(a, s, HsUi.S("hs.from"), today.substring(0, 8) + "01", false);
        fr[1] = MmUi.field(a, s, HsUi.S("hs.to"), today, false);
        root.addView(s);
        Button read = Ui.primaryButton(a, HsUi.S("hs.viewStatement"));
        read.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (docs.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
            // The empty check above makes docs.size() - 1 at least 0. Math.min caps an index past
            // the end at the last doctor, so with three doctors a sel of 5 picks index 2.
            String pid = HsUi.str(docs.get(Math.min(sel[0], docs.size() - 1)).get("id"));
            String f = fr[0].getText().toString().trim(), t = fr[1].getText().toString().trim();
            // The pushed factory closes over pid, f and t, so each rebuild of the statement screen
            // uses the values read at this click.
            a.push(new MainActivity.SF() {
                public View create(MainActivity a) { return statement(a, pid, f, t); } });
        } });
        root.addView(read);
        return Ui.scroll(a, root);
    }

    public static View statement(final MainActivity a, final String pid, String frISO, String toISO) {
        a.setHelpKey("hs-statement");
        final HsCore core = HsUi.core(a);
        String today = MmCore.todayISO();
        // A null or empty bound falls back to the same month-start and today defaults that the
        // picker form uses.
        final String from = frISO != null && !frISO.isEmpty() ? frISO : today.substring(0, 8) + "01";
        final String to = toISO != null && !toISO.isEmpty() ? toISO : today;
        LinearLayout root = Ui.page(a);
        HsUi.roleBanner(a, root);
        Map<String, Object> d = core.findLive("practitioners", pid);
        // When no live practitioner matches pid, the screen shows only a short notice and skips
        // the statement query.
        if (d == null) { root.addView(Ui.small(a, HsUi.S("hs.none"))); return Ui.scroll(a, root); }
        Map<String, Object> st = core.doctorStatement(pid, from, to);
        root.addView(MmUi.head(a, HsUi.S("hs.statement") + " — " + HsUi.str(d.get("name"))));
        root.addView(Ui.small(a, from + " → " + to + " • "
                + HsUi.S("hs.ctype." + HsUi.str(st.get("rule")))));
        LinearLayout box = Ui.card(a);
        MmUi.kv(a, box, HsUi.S("hs.visits"), String.valueOf(HsUi.lng(st.get("visits"))));
        MmUi.kv(a, box, HsUi.S("hs.settled"), String.valueOf(HsUi.lng(st.get("settledCount"))));
        MmUi.kv(a, box, HsUi.S("hs.freeVisits"), String.valueOf(HsUi.lng(st.get("freeCount"))));
        MmUi.kv(a, box, HsUi.S("hs.gross"), HsUi.money(HsUi.lng(st.get("grossPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.discount"), HsUi.money(HsUi.lng(st.get("discountsPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.refund"), HsUi.money(HsUi.lng(st.get("refundsPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.collected"), HsUi.money(HsUi.lng(st.get("collectedPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.pendingAmount"), HsUi.money(HsUi.lng(st.get("pendingPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.doctorShare"), HsUi.money(HsUi.lng(st.get("doctorSharePaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.hospitalShare"), HsUi.money(HsUi.lng(st.get("hospitalSharePaisa"))));
        // Rent and salary rows appear only when the amount is above zero, whereas every other row
        // is always shown, even at zero.
        if (HsUi.lng(st.get("rentDuePaisa")) > 0) MmUi.kv(a, box, HsUi.S("hs.rentDue"),
                HsUi.money(HsUi.lng(st.get("rentDuePaisa"))));
        if (HsUi.lng(st.get("salaryDuePaisa")) > 0) MmUi.kv(a, box, HsUi.S("hs.salaryDue"),
                HsUi.money(HsUi.lng(st.get("salaryDuePaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.previousBalance"),
                HsUi.money(HsUi.lng(st.get("previousBalancePaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.paidInPeriod"), HsUi.money(HsUi.lng(st.get("paidPaisa"))));
        MmUi.kv(a, box, HsUi.S("hs.closingPayable"),
                HsUi.money(HsUi.lng(st.get("closingPayablePaisa"))));
        root.addView(box);

        // This final copy lets the anonymous classes below capture the doctor map.
        final Map<String, Object> dref = d;
        // The document maker runs doctorStatement again when called, so a shared document reflects
        // the data at share time rather than the figures built above.
        DocRender.Maker docAtSnapshot = new DocRender.Maker() { public DocRender.Doc make() {
            Map<String, Object> sx = core.doctorStatement(pid, from, to);
            return HsUi.statementDoc(core, sx, HsUi.str(dref.get("name")));
        } };
        // The text-share action also recomputes the statement on each run, which keeps it
        // consistent with the document maker.
        root.addView(ShareUi.bar(a, docAtSnapshot, new Runnable() { public void run() {
            Map<String, Object> sx = core.doctorStatement(pid, from, to);
            DocRender.shareText(a, HsUi.S("hs.statement"),
                    HsUi.statementText(core, sx, HsUi.str(dref.get("name"))));
        } }));
        // The payments heading and rows are added only when the statement holds at least one
        // payment.
        List<Map<String, Object>> pays = HsCore.listMaps(st.get("payments"));
        if (!pays.isEmpty()) {
            root.addView(MmUi.section(a, HsUi.S("hs.payments")));
            for (Map<String, Object> p : pays) {
                LinearLayout row = Ui.card(a);
                row.addView(Ui.text(a, HsUi.str(p.get("dateISO")) + " — " + HsUi.money(HsUi.lng(p.get("amountPaisa"))),
                        14, Ui.INK, false));
                row.addView(Ui.small(a, HsUi.methodName(HsUi.str(p.get("method"))) + " • "
                        + HsUi.str(p.get("note"))));
                root.addView(row);
            }
        }
        // The pay button is added only when the core permits payouts, and payForm receives the
        // doctor map captured above.
        if (core.canPayout()) {
            Button pay = Ui.primaryButton(a, HsUi.S("hs.payDoctor"));
            pay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                HsForms.payForm(a, core, dref);
            } });
            root.addView(pay);
        }
        return Ui.scroll(a, root);
    }
}
