/*
 * Builds the clinic's home dashboard as a single scrollable page, rebuilt from the clinic core
 * each time it is created. It reads the clinic settings, the open cash session, a dashboard
 * summary for today, a reconciliation result and today's encounters, and renders them as stat
 * boxes, warning and status lines, and a visit list. Most stat boxes, the navigation tiles and
 * each visit row push a screen factory onto the activity, so the target screen is built only when
 * the user taps. The role banner is added before any figures.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClHubScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("cl-hub");
        final ClCore core = ClUi.core(activity);

        LinearLayout c = Ui.page(activity);
        c.addView(MmUi.head(activity, ClUi.S("cl.clinic")));
        String cn = ClUi.str(core.settings().get("clinicName"));
        // An empty clinic name is replaced by the empty-note text; today's ISO date is always
        // appended after a bullet.
        c.addView(Ui.small(activity, (cn.isEmpty() ? ClUi.S("cl.emptyNote") : cn) + " • " + MmCore.todayISO()));
        ClUi.roleBanner(activity, c);

        // The setup shortcut appears only while the clinic has no name and the current role passes
        // canSetup; once a name is saved, the settings tile further down is the only way in.
        if (cn.isEmpty() && core.canSetup()) {
            Button bs = Ui.primaryButton(activity, ClUi.S("cl.clinicSettings"));
            // The factory is created once and reused by the click handler, so each tap pushes a
            // fresh settings screen built at navigation time.
            final MainActivity.SF fs = new MainActivity.SF() { public View create(MainActivity a) { return ClSettingsScr.create(a); } };
            bs.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.push(fs); } });
            c.addView(bs);
        }

        // One dashboard map for today feeds every stat below; each figure is read by key and
        // passed through ClUi.lng before display.
        Map<String, Object> dash = core.dashboard(MmCore.todayISO());
        LinearLayout sessCard = Ui.card(activity);
        sessCard.addView(Ui.text(activity, ClUi.S("cl.session"), 16, Ui.INK, true));
        Map<String, Object> open = core.openSession();
        // With no open session the card shows only the no-session line; otherwise the session
        // number and expected cash are shown, e.g. session 7 with 125000 paisa passed to
        // ClUi.money.
        if (open != null) {
            Map<String, Object> fig = core.sessionFigures(open);
            sessCard.addView(Ui.small(activity, ClUi.S("cl.sessionOpen") + " · "
                    + ClUi.str(open.get("sessionNo")) + " · " + ClUi.S("cl.expectedCash") + ": "
                    + ClUi.money(ClUi.lng(fig.get("expectedCashPaisa")))));
        } else sessCard.addView(Ui.small(activity, ClUi.S("cl.noSession")));
        c.addView(sessCard);

        // Profit is nested one level down under profitToday, unlike the flat collection total
        // beside it.
        Map<String, Object> prof = MmCore.mapOf(dash.get("profitToday"));
        LinearLayout k1 = Ui.row(activity);
        k1.addView(stat(activity, ClUi.S("cl.collectionsToday"), ClUi.money(ClUi.lng(dash.get("collectionsTodayPaisa"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClBillingScr.create(a); } }));
        k1.addView(stat(activity, ClUi.S("cl.profitToday"), ClUi.money(ClUi.lng(prof.get("profitPaisa"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClReportsScr.create(a); } }));
        c.addView(k1);
        c.addView(Ui.small(activity, "ℹ " + ClUi.S("cl.collectionsNotProfit")));

        LinearLayout k2 = Ui.row(activity);
        k2.addView(stat(activity, ClUi.S("cl.clinicPatients"), String.valueOf(core.live("patients").size()),
                new MainActivity.SF() { public View create(MainActivity a) { return ClPatientsScr.create(a); } }));
        // Passing null as the destination leaves this stat without a click handler, so patients
        // seen is display-only.
        k2.addView(stat(activity, ClUi.S("cl.patientsSeen"), String.valueOf(ClUi.lng(dash.get("patientsSeen"))), null));
        c.addView(k2);

        LinearLayout k3 = Ui.row(activity);
        k3.addView(stat(activity, ClUi.S("cl.followUpsDue"), String.valueOf(ClUi.lng(dash.get("followUpsDue"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClPatientsScr.create(a); } }));
        k3.addView(stat(activity, ClUi.S("cl.pendingApprovals"), String.valueOf(ClUi.lng(dash.get("pendingApprovals"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClApprovalsScr.create(a); } }));
        c.addView(k3);

        LinearLayout k4 = Ui.row(activity);
        k4.addView(stat(activity, ClUi.S("cl.pendingDispense"), String.valueOf(ClUi.lng(dash.get("pendingDispenseCount"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClDispensaryScr.create(a); } }));
        k4.addView(stat(activity, ClUi.S("cl.stockValue"), ClUi.money(ClUi.lng(dash.get("stockValuePaisa"))),
                new MainActivity.SF() { public View create(MainActivity a) { return ClDispensaryScr.create(a); } }));
        c.addView(k4);

        // The warning card is shown when either count is positive and always prints both, e.g. 0
        // expiry alerts and 3 low-stock items give "0 · 3".
        if (ClUi.lng(dash.get("expiryAlertCount")) > 0 || ClUi.lng(dash.get("lowStockCount")) > 0) {
            LinearLayout w = Ui.card(activity);
            w.addView(Ui.text(activity, "⚠ " + ClUi.S("cl.expiryAlerts") + ": "
                    + ClUi.lng(dash.get("expiryAlertCount")) + " · " + ClUi.S("cl.lowStock") + ": "
                    + ClUi.lng(dash.get("lowStockCount")), 14, Ui.ORANGE, true));
            c.addView(w);
        }

        Map<String, Object> rec = core.reconcile();
        Map<String, Object> chk = MmCore.mapOf(rec.get("checks"));
        // Every value in the checks map must be truthy for the green line; one false check flips
        // it to the warning, while an empty or null checks map counts as all OK.
        boolean allOk = true; if (chk != null) for (Object k : chk.values()) if (!MmCore.truthy(k)) allOk = false;
        c.addView(Ui.small(activity, ClUi.S("cl.reconcile") + ": "
                + (allOk ? "✓ " + ClUi.S("cl.allChecksOk") : "⚠ " + ClUi.S("cl.checkFailed"))));

        c.addView(MmUi.section(activity, ClUi.S("cl.clinicToday")));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicPatients"), ClUi.S("cl.searchPatient"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClPatientsScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicBilling"), ClUi.S("cl.invoice"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClBillingScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicDispensary"), ClUi.S("cl.formulary"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClDispensaryScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicPurchases"), ClUi.S("cl.recordPurchase"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClPurchasesScr.create(a); } }));

        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicLibrary"), ClUi.S("cl.rxTemplates"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClLibraryScr.create(a); } }));
        c.addView(MmUi.tile(activity, "✅ " + ClUi.S("cl.clinicApprovals"), ClUi.S("cl.pendingApprovals"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClApprovalsScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicCashbook"), ClUi.S("cl.dayClose"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClCashbookScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicReports"), ClUi.S("cl.profit"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClReportsScr.create(a); } }));

        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicAudit"), ClUi.S("cl.reconcile"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClAuditScr.create(a); } }));
        c.addView(MmUi.tile(activity, ClUi.S("cl.clinicSettings"), ClUi.S("cl.roleLbl"),
                new MainActivity.SF() { public View create(MainActivity a) { return ClSettingsScr.create(a); } }));

        // Keeps every live encounter whose dateISO equals today, whatever its status; the status
        // is shown on each row rather than used to filter.
        List<Map<String, Object>> openEnc = new ArrayList<>();
        for (Map<String, Object> e : core.live("encounters"))
            if (MmCore.todayISO().equals(ClUi.str(e.get("dateISO")))) openEnc.add(e);
        if (!openEnc.isEmpty()) {
            c.addView(MmUi.section(activity, ClUi.S("cl.visitList")));
            // The loop variable is final so each row's click handler opens the visit for that
            // row's own encounter id.
            for (final Map<String, Object> e : openEnc) {
                LinearLayout row = Ui.card(activity);
                row.addView(Ui.text(activity, ClUi.str(e.get("visitNo")) + " · " + ClUi.patName(core, ClUi.str(e.get("patientId"))), 15, Ui.INK, true));
                row.addView(Ui.small(activity, ClUi.statusName(ClUi.str(e.get("status"))) + " · " + ClUi.str(e.get("chiefComplaint"))));
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.push(new MainActivity.SF() { public View create(MainActivity a) { return ClVisitScr.create(a, ClUi.str(e.get("id"))); } });
                    }
                });
                c.addView(row);
            }
        }
        return Ui.scroll(activity, c);
    }

    /**
     * Wraps a mini stat box in ink colour and makes it tappable only when a destination factory is
     * given; a null destination yields a plain box.
     */
    private static View stat(final MainActivity a, String l, String v, final MainActivity.SF dest) {
        LinearLayout b = Ui.miniStat(a, l, v, Ui.INK);
        if (dest != null) b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { a.push(dest); }
        });
        return b;
    }
}
