/*
 * Builds a menu page of seven entries, each pairing a title and a subtitle with a MainActivity.SF
 * whose create returns a different screen's view, then adds the shared back control and wraps the
 * page in a scroll view.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

public class AnalysisScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("analysis");
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.analysis.registers.2")));
        // Each anonymous SF builds its target screen only when its create method is called, so
        // building this menu builds none of them.
        AccountingScr.item(a, page, Str.t("ui.fiscal.year"), Str.t("ui.close.the.year.and.view"),
                new MainActivity.SF() { public View create(MainActivity a) { return FiscalScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.audit.log"), Str.t("ui.which.record.was.created.changed"),
                new MainActivity.SF() { public View create(MainActivity a) { return AuditScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.agent.entries"), Str.t("ui.entries.created.by.the.ai"),
                new MainActivity.SF() { public View create(MainActivity a) { return AgentRegisterScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.rate.change.impact"), Str.t("ui.if.raw.material.packing.labour"),
                new MainActivity.SF() { public View create(MainActivity a) { return RateImpactScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.party.wise.net.profit"),
                Str.t("ui.each.customer.s.complete.calculation"),
                new MainActivity.SF() { public View create(MainActivity a) { return PartyProfitScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.business.insights.bi"),
                Str.t("ui.margins.late.payments.rate.trends"),
                new MainActivity.SF() { public View create(MainActivity a) { return BIScr.create(a); } });
        AccountingScr.item(a, page, Str.t("ui.csv.import"), Str.t("ui.bring.in.customers.suppliers.products"),
                new MainActivity.SF() { public View create(MainActivity a) { return CsvImportScr.create(a); } });
        // The back control is added last so it sits below every entry, as on the other screens.
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
