/*
 * Builds the organisation dashboard as one scrollable page from the current MmCore data. It shows
 * a header with the profile names, role and Gregorian and Hijri dates, then fund and cash/bank
 * balance cards, current-month income and expense per entity, per-fund balances, madrasa admin
 * counts with a pending-approval card, today's alerts and a grid of module tiles. Most cards get a
 * MainActivity.SF factory; tapping pushes it so the target screen is built only when opened. All
 * figures are read once while the view is built and do not refresh on their own.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Dashboard — live balances, income/expense, funds, alerts + tile grid. */
public class MmHubScr {
    /**
     * Sets the help key first, then reads the profile map once and lays out every section top to
     * bottom into page p. Missing profile fields become strings through MmUi.str and are tested
     * with isEmpty.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("mm-hub");
        final MmCore core = MmUi.core(a);
        LinearLayout p = Ui.page(a);
        Map<String, Object> prof = core.profile();
        String mosque = MmUi.str(prof.get("mosqueName"));
        String madrasa = MmUi.str(prof.get("madrasaName"));
        String city = MmUi.str(prof.get("city"));

        // organization header card
        LinearLayout head = Ui.card(a);
        head.addView(Ui.pageTitle(a, MmUi.S("mm.title")));
        // Joins only the non-empty parts with " • ", so there is never a leading or doubled
        // separator. For example, an empty mosque, madrasa "A" and city "B" give "A • B".
        StringBuilder orgLine = new StringBuilder();
        if (!mosque.isEmpty()) orgLine.append(mosque);
        if (!madrasa.isEmpty()) { if (orgLine.length()>0) orgLine.append(" • "); orgLine.append(madrasa); }
        if (!city.isEmpty()) { if (orgLine.length()>0) orgLine.append(" • "); orgLine.append(city); }
        // When all three parts are empty, the setup prompt is shown in place of the organisation
        // line.
        head.addView(Ui.small(a, orgLine.length()==0 ? MmUi.S("mm.profile.setup") : orgLine.toString()));
        head.addView(Ui.small(a, MmUi.S("mm.set.role")+": "+MmUi.roleName(core.currentRole())+" • "+MmUi.today()+" • "+MmCore.hijriLabel(MmUi.today())));
        p.addView(head);
        // The setup button depends only on the mosque and madrasa names, so a profile with just a
        // city still shows it.
        if (mosque.isEmpty() && madrasa.isEmpty()) {
            Button setupBtn = Ui.primaryButton(a, MmUi.S("mm.profile.setup"));
            setupBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return MmSettingsScr.create(aa); } }); } });
            p.addView(setupBtn);
        }
        MmUi.readonlyBanner(a, p, core);

        p.addView(MmUi.tile(a, MmUi.S("mm.agent"), MmUi.S("mm.agent.hint"),
            new MainActivity.SF() { public View create(MainActivity aa) { return MmAgentScr.create(aa); } }));

        p.addView(MmUi.section(a, MmUi.S("mm.hub.fund.balance")));
        LinearLayout row1 = Ui.row(a);
        // Each balance card pairs an entity code with its fund balance, and tapping it opens the
        // funds screen.
        row1.addView(stat(a, MmUi.entityName("MOSQUE")+" "+MmUi.S("mm.hub.fund.balance"), MmUi.money(core.entityFundBalance("MOSQUE")), Ui.GREEN,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } }));
        row1.addView(stat(a, MmUi.entityName("MADRASA")+" "+MmUi.S("mm.hub.fund.balance"), MmUi.money(core.entityFundBalance("MADRASA")), Ui.GREEN,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } }));
        p.addView(row1);
        // Only the first two elements of the month range are used, as the bounds passed to
        // entityTotals.
        String[] mr = MmCore.monthRange(MmUi.thisYM());
        // This raw map must hold "MOSQUE" and "MADRASA" keys, each mapping to a map whose
        // incomePaisa and expensePaisa are Long. The casts below depend on that shape.
        Map et = core.entityTotals(mr[0], mr[1]);
        LinearLayout row2 = Ui.row(a);
        row2.addView(stat(a, MmUi.entityName("MOSQUE")+" — "+MmUi.S("mm.hub.income.month"), MmUi.money(((Long)((Map<String,Object>)et.get("MOSQUE")).get("incomePaisa")).longValue()), Ui.GREEN,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmIncomeScr.create(aa); } }));
        row2.addView(stat(a, MmUi.entityName("MOSQUE")+" — "+MmUi.S("mm.hub.expense.month"), MmUi.money(((Long)((Map<String,Object>)et.get("MOSQUE")).get("expensePaisa")).longValue()), Ui.RED,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmExpenseScr.create(aa); } }));
        p.addView(row2);
        LinearLayout row3 = Ui.row(a);
        row3.addView(stat(a, MmUi.entityName("MADRASA")+" — "+MmUi.S("mm.hub.income.month"), MmUi.money(((Long)((Map<String,Object>)et.get("MADRASA")).get("incomePaisa")).longValue()), Ui.GREEN,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmIncomeScr.create(aa); } }));
        row3.addView(stat(a, MmUi.entityName("MADRASA")+" — "+MmUi.S("mm.hub.expense.month"), MmUi.money(((Long)((Map<String,Object>)et.get("MADRASA")).get("expensePaisa")).longValue()), Ui.RED,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmExpenseScr.create(aa); } }));
        p.addView(row3);

        LinearLayout row4 = Ui.row(a);
        // Both bank and cash totals are fetched with a null argument and open the funds screen
        // when tapped.
        row4.addView(stat(a, MmUi.S("mm.hub.cash.balance"), MmUi.money(core.cashBalance(null)), Ui.BLUE,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } }));
        row4.addView(stat(a, MmUi.S("mm.hub.bank.balance"), MmUi.money(core.bankBalance(null)), Ui.BLUE,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } }));
        p.addView(row4);

        // funds
        p.addView(MmUi.section(a, MmUi.S("mm.funds")));
        List<Map<String, Object>> funds = core.funds();
        // Lays out funds two per row. With 5 funds, the loop starts rows at i=0, 2 and 4, and the
        // last row holds only funds[4].
        for (int i=0; i<funds.size(); i+=2) {
            LinearLayout frow = Ui.row(a);
            for (int j=i; j<Math.min(i+2, funds.size()); j++) {
                final Map<String,Object> fd = funds.get(j);
                String ent = MmUi.entityName(MmUi.str(fd.get("entity")));
                // The card label reads "entity — name", with the restricted marker appended when
                // the fund's restricted flag is true.
                String sub = ent + " — " + MmUi.str(fd.get("name")) + (MmUi.tru(fd.get("restricted"))? " • "+MmUi.S("mm.restricted"):"");
                frow.addView(stat(a, sub, MmUi.money(core.fundBalance(MmUi.str(fd.get("id")))), Ui.INK,
                    new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } }));
            }
            // This is true only on the final row when the count is odd, for example 3 funds at i=2
            // where 2+2>3. The weighted blank view keeps the lone card at half width.
            if (funds.size() % 2 == 1 && i+2 > funds.size()) frow.addView(new View(a), Ui.lpW(1));
            p.addView(frow);
        }

        // madrasa admin counts
        p.addView(MmUi.section(a, MmUi.S("mm.madadmin")));
        // Students and staff count only records whose active flag is true.
        int students = 0; for (Map<String,Object> s : core.live("students")) if (MmUi.tru(s.get("active"))) students++;
        int staff = 0; for (Map<String,Object> s : core.live("staff")) if (MmUi.tru(s.get("active"))) staff++;
        int receipts = 0;
        // A receipt counts only when its dateISO equals today's string exactly and its status is
        // "posted".
        for (Map<String,Object> o : core.live("income")) if (MmUi.today().equals(MmUi.str(o.get("dateISO"))) && "posted".equals(MmUi.str(o.get("status")))) receipts++;
        List<Map<String,Object>> pendING = new ArrayList<Map<String,Object>>();
        // Pending expenses are kept in a list because the first one drives the stage text, while
        // pending payroll is only counted.
        for (Map<String,Object> o : core.live("expenses")) if ("pending".equals(MmUi.str(o.get("status")))) pendING.add(o);
        int pendPay = 0; for (Map<String,Object> o : core.live("payroll")) if ("pending".equals(MmUi.str(o.get("status")))) pendPay++;
        String stageTxt = "";
        if (!pendING.isEmpty()) {
            Map<String,Object> pe = pendING.get(0);
            // The current stage is the number of approvals so far plus one. It is capped at
            // max(req,1) when shown. With 2 approvals and req 2, done is 3, so the text reads "2
            // of 2".
            int done = MmUi.listOf(pe.get("approvals")).size() + 1;
            int req = core.requiredStages(MmUi.lng(pe.get("amountPaisa")));
            stageTxt = MmUi.S("mm.stage")+" "+Math.min(done, Math.max(req,1))+" "+MmUi.S("mm.of")+" "+req;
        }
        LinearLayout adm1 = Ui.row(a);
        adm1.addView(stat(a, MmUi.S("mm.hub.students"), String.valueOf(students), Ui.INK,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmStudentsScr.create(aa); } }));
        adm1.addView(stat(a, MmUi.S("mm.hub.teachers"), String.valueOf(staff), Ui.INK,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmStaffScr.create(aa); } }));
        p.addView(adm1);
        LinearLayout adm2 = Ui.row(a);
        adm2.addView(stat(a, MmUi.S("mm.hub.receipts.today"), String.valueOf(receipts), Ui.INK,
            new MainActivity.SF() { public View create(MainActivity aa) { return MmIncomeScr.create(aa); } }));
        // Built directly with miniStat, not stat, so the label can carry the stage line. The value
        // is pending expenses plus pending payroll and turns orange when that sum is above zero.
        LinearLayout pc = Ui.miniStat(a, MmUi.S("mm.hub.pending")+(stageTxt.isEmpty()?"":"\n"+stageTxt),
            String.valueOf(pendING.size()+pendPay), (pendING.size()+pendPay)>0? Ui.ORANGE : Ui.INK);
        pc.setLayoutParams(Ui.lpW(1));
        // The pending card opens the expense screen even when all pending items are payroll.
        pc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return MmExpenseScr.create(aa); } }); } });
        adm2.addView(pc);
        p.addView(adm2);

        // Alerts are fetched for today's date. The section header appears only when at least one
        // exists, and each line shows the alert's textUr field.
        List<Map<String,Object>> alerts = core.alerts(MmUi.today());
        if (!alerts.isEmpty()) {
            p.addView(MmUi.section(a, "⚠ "+MmUi.S("mm.hub.alerts")));
            for (Map<String,Object> al : alerts) {
                TextView t = Ui.text(a, "• "+MmUi.str(al.get("textUr")), 14, Ui.ORANGE, false);
                t.setPadding(Ui.dp(a,12), Ui.dp(a,2), Ui.dp(a,12), Ui.dp(a,2));
                p.addView(t);
            }
        }

        p.addView(MmUi.section(a, MmUi.S("mm.details")));
        // MODULES and SCREENS are parallel arrays, with 15 entries each. Tile j uses the string
        // key MODULES[j][0] and opens SCREENS[j], so a new module must be added at the same index
        // in both.
        final String[][] MODULES = {
            {"mm.income"}, {"mm.expenses"}, {"mm.funds"}, {"mm.accounts"},
            {"mm.inventory"}, {"mm.staff"}, {"mm.students"}, {"mm.assets"},
            {"mm.budgets"}, {"mm.campaigns"}, {"mm.reports"}, {"mm.services"},
            {"mm.madadmin"}, {"mm.audit"}, {"mm.settings"} };
        final MainActivity.SF[] SCREENS = {
            new MainActivity.SF() { public View create(MainActivity aa) { return MmIncomeScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmExpenseScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmFundsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmAccountsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmInventoryScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmStaffScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmStudentsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmAssetsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmBudgetsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmCampaignsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmReportsScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmServicesScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmMadAdminScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmAuditScr.create(aa); } },
            new MainActivity.SF() { public View create(MainActivity aa) { return MmSettingsScr.create(aa); } } };
        // Places two tiles per row. The 15 modules give 8 rows, and the row at i=14 holds a single
        // tile.
        for (int i=0; i<MODULES.length; i+=2) {
            LinearLayout grow = Ui.row(a);
            for (int j=i; j<Math.min(i+2, MODULES.length); j++) {
                Button b = MmUi.tile(a, MmUi.S(MODULES[j][0]), null, SCREENS[j]);
                b.setLayoutParams(Ui.rowBtnLp(a));
                grow.addView(b);
            }
            // Only the final row of an odd-length list gets the weighted filler, which keeps its
            // single tile from stretching.
            if (i+2 > MODULES.length) { View f = new View(a); f.setLayoutParams(Ui.lpW(1)); grow.addView(f); }
            p.addView(grow);
        }
        // The page is wrapped in a scroll container because the sections together exceed one
        // screen.
        return Ui.scroll(a, p);
    }

    /**
     * Wraps miniStat with weight 1 so that two stats share a row evenly. A null onTap leaves the
     * card without a click listener, and otherwise a tap pushes the factory so the screen is
     * created on navigation.
     */
    static LinearLayout stat(final MainActivity a, String label, String value, int color, final MainActivity.SF onTap) {
        LinearLayout s = Ui.miniStat(a, label, value, color);
        s.setLayoutParams(Ui.lpW(1));
        if (onTap != null) s.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(onTap); } });
        return s;
    }
}
