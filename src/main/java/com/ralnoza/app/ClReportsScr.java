/*
 * Shows a clinic report for a date range: income, cost and profit totals from core.profitView, and
 * a count of diagnoses from encounters in the same range. The range inputs default to the current
 * month up to today. The Search button re-runs fill, which rebuilds the output column each time.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reports: profit summary for a date range (core profitView + note) and top diagnoses. */
public class ClReportsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("cl-reports");
        final ClCore core = ClUi.core(a);
        LinearLayout body = Ui.page(a);
        body.addView(MmUi.head(a, ClUi.S("cl.clinicReports")));
        ClUi.roleBanner(a, body);
        final EditText from = Ui.input(a, ClUi.S("cl.fromDate") + " (YYYY-MM-DD)", false);
        // The "YYYY-MM-" prefix of today is kept and "01" is appended, giving the first day of the
        // current month.
        from.setText(MmCore.todayISO().substring(0, 8) + "01");
        final EditText to = Ui.input(a, ClUi.S("cl.toDate") + " (YYYY-MM-DD)", false);
        to.setText(MmCore.todayISO());
        body.addView(from);
        body.addView(to);
        final LinearLayout out = Ui.col(a);
        body.addView(out);
        Button run = Ui.primaryButton(a, ClUi.S("cl.search"));
        run.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            fill(a, core, out, from.getText().toString().trim(), to.getText().toString().trim());
        } });
        body.addView(run);
        // The initial run uses the default texts as they are; later runs through the button trim
        // them first.
        fill(a, core, out, from.getText().toString(), to.getText().toString());
        return Ui.scroll(a, body);
    }

    private static void fill(MainActivity a, ClCore core, LinearLayout out, String f, String t) {
        // Clearing first makes each run replace the previous report.
        out.removeAllViews();
        Map<String,Object> v = core.profitView(f, t);
        LinearLayout c = Ui.card(a);
        MmUi.kv(a, c, ClUi.S("cl.consultInc"), ClUi.money(ClUi.lng(v.get("consultationIncomePaisa"))));
        MmUi.kv(a, c, ClUi.S("cl.medInc"), ClUi.money(ClUi.lng(v.get("medicineIncomePaisa"))));
        MmUi.kv(a, c, ClUi.S("cl.svcInc"), ClUi.money(ClUi.lng(v.get("serviceIncomePaisa"))));
        MmUi.kv(a, c, ClUi.S("cl.cogs"), ClUi.money(ClUi.lng(v.get("cogsPaisa"))));
        MmUi.kv(a, c, ClUi.S("cl.expenses"), ClUi.money(ClUi.lng(v.get("expensesPaisa"))));
        MmUi.kv(a, c, ClUi.S("cl.profit"), ClUi.money(ClUi.lng(v.get("profitPaisa"))));
        out.addView(c);
        out.addView(Ui.small(a, "ℹ " + ClUi.S("cl.profitNote")));
        // Top diagnoses
        out.addView(MmUi.section(a, ClUi.S("cl.topDiagnoses")));
        Map<String,Long> dx = new LinkedHashMap<String,Long>();
        for (Map<String,Object> e : core.live("encounters")) {
            String d = ClUi.str(e.get("dateISO"));
            // Dates are compared as strings, which gives calendar order for YYYY-MM-DD values.
            // Both ends of the range are inclusive.
            if (d.compareTo(f) < 0 || d.compareTo(t) > 0) continue;
            // Draft encounters are left out of the counts.
            if ("draft".equals(ClUi.str(e.get("status")))) continue;
            for (Map<String,Object> x : ClCore.listMaps(e.get("diagnoses"))) {
                String txt = ClUi.str(x.get("text"));
                // Blank diagnosis texts are skipped, so they never form their own row.
                if (txt.isEmpty()) continue;
                Long n = dx.get(txt);
                // The map keeps first-seen order; diagnoses are listed by count, with ties in
                // order of first appearance. Texts are counted exactly as written, so case
                // differences count separately.
                dx.put(txt, (n == null ? 0L : n.longValue()) + 1L);
            }
        }
        if (dx.isEmpty()) out.addView(Ui.small(a, ClUi.S("cl.none")));
        List<Map.Entry<String,Long>> rows = new ArrayList<Map.Entry<String,Long>>(dx.entrySet());
        // Comparing q to p puts the highest counts first.
        Collections.sort(rows, new Comparator<Map.Entry<String,Long>>() {
            public int compare(Map.Entry<String,Long> p, Map.Entry<String,Long> q) {
                return q.getValue().compareTo(p.getValue());
            }
        });
        for (Map.Entry<String,Long> e : rows)
            out.addView(Ui.small(a, "• " + e.getKey() + " × " + e.getValue()));
    }
}
