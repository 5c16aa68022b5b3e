/*
 * Builds the hospital hub screen as one scrolling page from the current HsCore state. The page
 * holds a header, an optional setup button, a reconcile status line, rows of KPI stats, an
 * optional doctor-wise table and a list of menu tiles. All values are read once while the page is
 * built, so they show the state at that moment. Taps push MainActivity.SF factories, so each
 * target screen is built only when the user opens it. The stat helper turns a label, a value and
 * an optional target into one KPI cell.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hub screen: reconcile status, dashboard KPIs and menu tiles.
 */
public class HsHubScr {

    /**
     * Sets the help key first, then appends every section to one vertical page in a fixed order,
     * and returns that page wrapped in a scroll view.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("hs-hub");
        // One core instance serves every read below: settings, role, reconcile, dashboard and live
        // approvals.
        final HsCore hs = HsUi.core(a);
        LinearLayout page = Ui.page(a);
        HsUi.roleBanner(a, page);

        // Header
        LinearLayout header = Ui.card(a);
        header.addView(Ui.pageTitle(a, HsUi.S("hs.title")));
        // An empty hospital name counts as setup not yet done. It swaps the name line for a
        // setup-needed message and also gates the setup button below.
        String hospitalName = HsUi.str(hs.settings().get("hospitalName"));
        header.addView(Ui.small(a, hospitalName.isEmpty()
                ? HsUi.S("hs.setup.needed") : hospitalName));
        // Shows the role name and today's date on one line, joined by a bullet character.
        header.addView(Ui.small(a, HsUi.S("hs.role") + ": " + HsUi.roleName(
                hs.role()) + " \u2022 " + MmCore.todayISO()));
        page.addView(header);

        // Setup call-to-action
        if (hospitalName.isEmpty() && hs.canSetup()) {
            Button go = Ui.primaryButton(a, HsUi.S("hs.setup"));
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Pushes a factory rather than a built view, so the settings screen is created
                    // with whichever activity is passed when it is shown.
                    a.push(new MainActivity.SF() {
                        @Override public View create(MainActivity act) {
                            return HsSettingsScr.create(act);
                        } });
                }
            });
            page.addView(go);
        }

        // Reconcile banner
        Map<String, Object> rc2 = MmCore.mapOf(hs.reconcile().get("checks"));
        // Starts as true, so a null checks map or an empty one shows the all-OK line. One value
        // that is not truthy is enough to switch to the check-audit warning. For example, checks
        // {a: true, b: false} gives the warning.
        boolean allOk = true;
        if (rc2 != null) {
            for (Object v : rc2.values()) {
                if (!MmCore.truthy(v)) { allOk = false; }
            }
        }
        page.addView(Ui.small(a, HsUi.S("hs.reconcile") + ": "
                + (allOk ? "\u2713 " + HsUi.S("hs.allOk")
                : "\u26a0 " + HsUi.S("hs.checkAudit"))));

        // Dashboard KPIs
        Map d = hs.dashboard(null);

        // Row 1
        LinearLayout row1 = Ui.row(a);
        // Cells with a target open that screen when tapped. Collections for the month passes null,
        // so that cell is display only.
        row1.addView(stat(a, HsUi.S("hs.collectionsToday"),
                HsUi.money(HsUi.lng(d.get("collectionsTodayPaisa"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsBillingScr.create(act);
                    } }));
        row1.addView(stat(a, HsUi.S("hs.collectionsMonth"),
                HsUi.money(HsUi.lng(d.get("collectionsMTDPaisa"))), null));
        page.addView(row1);

        // Row 2
        LinearLayout row2 = Ui.row(a);
        row2.addView(stat(a, HsUi.S("hs.patients"),
                String.valueOf(HsUi.lng(d.get("patientsTotal"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsPatientsScr.create(act);
                    } }));
        row2.addView(stat(a, HsUi.S("hs.waiting"),
                String.valueOf(HsUi.lng(d.get("queueWaiting"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsQueueScr.create(act);
                    } }));
        page.addView(row2);

        // Row 3
        LinearLayout row3 = Ui.row(a);
        row3.addView(stat(a, HsUi.S("hs.encountersToday"),
                String.valueOf(HsUi.lng(d.get("encountersToday"))), null));
        // Pending approvals are counted from the live approvals list, not taken from the dashboard
        // map. Only an exact "pending" status counts. For example, statuses pending, approved,
        // pending give 2.
        long pendAppr = 0;
        for (Map<String, Object> ap : hs.live("approvals")) {
            if ("pending".equals(HsUi.str(ap.get("status")))) { pendAppr++; }
        }
        row3.addView(stat(a, HsUi.S("hs.pendingApprovals"),
                String.valueOf(pendAppr), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsApprovalsScr.create(act);
                    } }));
        page.addView(row3);

        // Row 4
        LinearLayout row4 = Ui.row(a);
        row4.addView(stat(a, HsUi.S("hs.labPending"),
                String.valueOf(HsUi.lng(d.get("labPending"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsLabScr.create(act);
                    } }));
        // Shows occupied beds over total beds as two whole numbers, such as 7/20.
        row4.addView(stat(a, HsUi.S("hs.bedsOccupied"),
                HsUi.lng(d.get("bedsOccupied")) + "/" + HsUi.lng(d.get("bedsTotal")),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsWardScr.create(act);
                    } }));
        page.addView(row4);

        // Row 5
        LinearLayout row5 = Ui.row(a);
        // Current admissions opens the same ward screen as the beds cell.
        row5.addView(stat(a, HsUi.S("hs.admissionsCurrent"),
                String.valueOf(HsUi.lng(d.get("admissionsCurrent"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsWardScr.create(act);
                    } }));
        row5.addView(stat(a, HsUi.S("hs.stockValue"),
                HsUi.money(HsUi.lng(d.get("pharmacyStockValuePaisa"))),
                new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsPharmacyScr.create(act);
                    } }));
        page.addView(row5);

        // Doctor-wise table
        List<Map<String, Object>> dw = HsCore.listMaps(d.get("doctorWise"));
        // With no doctor rows, both the section title and the table are left out.
        if (!dw.isEmpty()) {
            page.addView(MmUi.section(a, HsUi.S("hs.doctorWise")));
            List<String[]> rows = new ArrayList<String[]>();
            for (Map<String, Object> x : dw) {
                // Each row holds four cells in the same order as the header: name, visits,
                // finalized count, and collected amount as money.
                rows.add(new String[]{ HsUi.str(x.get("name")),
                        String.valueOf(HsUi.lng(x.get("visits"))),
                        String.valueOf(HsUi.lng(x.get("finalized"))),
                        HsUi.money(HsUi.lng(x.get("collectedPaisa"))) });
            }
            // The table call gets the page itself as its container. Section and tile instead
            // return views that are added here.
            MmUi.table(a, page, new String[]{ HsUi.S("hs.doctor"),
                            HsUi.S("hs.visits"), HsUi.S("hs.finalized"),
                            HsUi.S("hs.collected") },
                    rows);
        }

        // Menu tiles
        page.addView(MmUi.section(a, HsUi.S("hs.menu")));
        // The tiles are added in a fixed order and each pushes its own screen factory. Patients,
        // billing, lab, pharmacy, ward and approvals are also reachable from the KPI cells above.
        page.addView(MmUi.tile(a, HsUi.S("hs.patients"),
                HsUi.S("hs.patients.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsPatientsScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.queue"),
                HsUi.S("hs.queue.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsQueueScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.doctors"),
                HsUi.S("hs.doctors.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsDoctorsScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.billing"),
                HsUi.S("hs.billing.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsBillingScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.lab"),
                HsUi.S("hs.lab.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsLabScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.pharmacy"),
                HsUi.S("hs.pharmacy.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsPharmacyScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.ward"),
                HsUi.S("hs.ward.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsWardScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.ot"),
                HsUi.S("hs.ot.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsOTScr.create(act);
                    } }));
        // Only the approvals tile title starts with a check-mark symbol.
        page.addView(MmUi.tile(a, "\u2705 " + HsUi.S("hs.approvals"),
                HsUi.S("hs.approvals.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsApprovalsScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.statement"),
                HsUi.S("hs.statement.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsStatementScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.audit"),
                HsUi.S("hs.audit.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsAuditScr.create(act);
                    } }));
        page.addView(MmUi.tile(a, HsUi.S("hs.settings"),
                HsUi.S("hs.settings.sub"), new MainActivity.SF() {
                    @Override public View create(MainActivity act) {
                        return HsSettingsScr.create(act);
                    } }));
        // Wrapping in a scroll view lets the whole page scroll when it is taller than the screen.
        return Ui.scroll(a, page);
    }

    /** A tappable KPI stat opening {@code target} (or non-interactive when null). */
    private static View stat(final MainActivity a, String label, String value,
                             final MainActivity.SF target) {
        // Builds the cell with the label, value and Ui.INK colour before any tap handling is
        // added.
        LinearLayout s = Ui.miniStat(a, label, value, Ui.INK);
        // A null target adds no click listener, so the cell stays display only.
        if (target != null) {
            s.setOnClickListener(new View.OnClickListener() {
                // The same factory instance is pushed on every tap, so each tap builds a fresh
                // screen from it.
                @Override public void onClick(View v) { a.push(target); }
            });
        }
        return s;
    }
}
