/*
 * Builds the insights page from four core queries: executive summary, anomaly alerts, early
 * warnings and fee-recovery insights. Multi-line texts are split on newlines into labels and
 * followed by their method note. Only the summary gets a share bar, fed from the lines shown on
 * screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Insights — executive summary, alerts, warnings, fee recovery. */
public class ScInsightsScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("sc-insights");
        final ScCore core = ScUi.core(a);
        LinearLayout page = Ui.page(a);
        page.addView(MmUi.head(a, ScUi.S("sc.insights")));
        ScUi.readonlyBanner(a, page, core);

        page.addView(MmUi.section(a, ScUi.S("sc.summary")));
        // The summary range leaves fromISO empty and sets toISO to today.
        Map<String, Object> sum = core.executiveSummary(ScCore.draft("fromISO", "", "toISO", ScUi.today()));
        // The lines are collected while rendering, so the document maker and the text share both
        // produce exactly the displayed lines.
        final List<String> lines = new ArrayList<String>();
        // Splitting text with no newline yields one line, and empty text yields a single empty
        // label.
        for (String ln : ScUi.str(sum.get("text")).split("\n")) {
            lines.add(ln);
            page.addView(Ui.label(a, ln));
        }
        page.addView(Ui.small(a, ScUi.str(sum.get("method"))));
        page.addView(ShareUi.bar(a, new DocRender.Maker() {
            @Override public DocRender.Doc make() {
                return Docs.linesDoc(a, ScUi.S("sc.summary"), "sc-summary", lines);
            }
        }, new Runnable() {
            @Override public void run() {
                DocRender.shareText(a, ScUi.S("sc.summary"), Docs.linesText(ScUi.S("sc.summary"), lines));
            }
        }));

        page.addView(MmUi.section(a, ScUi.S("sc.alerts")));
        List<Map<String, Object>> alerts = core.anomalyAlerts();
        // An empty list shows the no-records label instead of leaving the section blank.
        if (alerts.isEmpty()) page.addView(Ui.label(a, ScUi.S("sc.no.records")));
        for (Map<String, Object> x : alerts)
            page.addView(Ui.label(a, "• " + ScUi.str(x.get("kind")) + " ×"
                    + ScUi.lng(x.get("count")) + " — " + ScUi.str(x.get("note"))));

        page.addView(MmUi.section(a, ScUi.S("sc.warnings")));
        List<Map<String, Object>> warns = core.earlyWarnings();
        // Warnings use the same no-records fallback as alerts.
        if (warns.isEmpty()) page.addView(Ui.label(a, ScUi.S("sc.no.records")));
        for (Map<String, Object> w : warns)
            page.addView(Ui.label(a, "• " + ScUi.str(w.get("indicator")) + " — "
                    + ScUi.str(w.get("detail"))));

        page.addView(MmUi.section(a, ScUi.S("sc.recovery")));
        Map<String, Object> rec = core.feeRecoveryInsights();
        for (String ln : ScUi.str(rec.get("text")).split("\n"))
            page.addView(Ui.label(a, ln));
        page.addView(Ui.small(a, ScUi.str(rec.get("method"))));
        return Ui.scroll(a, page);
    }
}
