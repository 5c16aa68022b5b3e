/*
 * Builds a scrollable reconciliation page from three HsCore reads made while the view is built:
 * reconcile() for pass/fail checks and trial balance totals, sequenceGaps() for gap reports, and
 * live("auditLog") for log entries. Each name in CHECKS becomes a green tick or red cross row.
 * Gaps are listed per series under a total. The log shows its last 200 entries in reverse order.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Audit & Reconciliation screen. Every value is computed live via HsCore. */
public class HsAuditScr {

    /**
     * Fixes the display order of the check rows; each name is both the key read from the reconcile
     * checks map and the suffix of its label string key.
     */
    private static final String[] CHECKS = {
            "trialBalanceBalanced", "incomeMatchesInvoices", "discountsMatchJournal",
            "refundsMatchJournal", "payoutsMatchJournal", "auditChainValid"};

    @SuppressWarnings("unchecked")
    public static View create(final MainActivity act) {
        act.setHelpKey("hs-audit");
        final HsCore core = HsUi.core(act);
        LinearLayout root = Ui.page(act);
        HsUi.roleBanner(act, root);
        root.addView(MmUi.head(act, HsUi.S("hs.audit")));

        Map<String, Object> r = core.reconcile();
        Map<String, Object> checks = MmCore.mapOf(r.get("checks"));
        root.addView(MmUi.section(act, HsUi.S("hs.reconcile")));
        for (String key : CHECKS) {
            // A null checks map makes every row show the red cross.
            boolean ok = checks != null && MmCore.truthy(checks.get(key));
            root.addView(Ui.text(act, (ok ? "\u2713 " : "\u2717 ")
                    + HsUi.S("hs.check." + key), 14, ok ? Ui.GREEN : Ui.RED, false));
        }
        Map<String, Object> tb = MmCore.mapOf(r.get("trialBalance"));
        if (tb != null) {
            root.addView(Ui.small(act, HsUi.S("hs.trialBalance") + ": "
                    + HsUi.S("hs.debit") + " " + HsUi.money(HsUi.lng(tb.get("debitPaisa")))
                    + " \u2022 " + HsUi.S("hs.credit") + " "
                    + HsUi.money(HsUi.lng(tb.get("creditPaisa")))));
        }

        // Sequence-gap report.
        Map<String, Object> gaps = core.sequenceGaps();
        root.addView(MmUi.section(act, HsUi.S("hs.sequenceGaps")));
        root.addView(Ui.small(act, HsUi.S("hs.totalGaps") + ": "
                + HsUi.lng(gaps.get("totalGaps"))));
        // Gap items are listed for these four series in this order, each printed as text after a
        // warning sign.
        for (String k : new String[]{"mrn", "encounters", "invoices", "receipts"}) {
            Iterator it = MmCore.listOf(gaps.get(k)).iterator();
            while (it.hasNext()) {
                root.addView(Ui.small(act, "\u26a0 " + it.next()));
            }
        }

        // Audit log — newest first, last 200 entries.
        root.addView(MmUi.section(act, HsUi.S("hs.auditLog")));
        List<Map<String, Object>> log = core.live("auditLog");
        // The lowest index shown: with 250 entries it is 50, so rows for indices 249 down to 50
        // (200 rows) appear; with fewer than 200 entries it is 0 and all show.
        int from = Math.max(0, log.size() - 200);
        for (int i = log.size() - 1; i >= from; i--) {
            Map<String, Object> e = log.get(i);
            LinearLayout row = Ui.card(act);
            row.addView(Ui.text(act, HsUi.str(e.get("action")) + " \u00b7 "
                    + HsUi.str(e.get("user")), 13, Ui.INK, true));
            row.addView(Ui.small(act, HsUi.str(e.get("summary")) + " \u2022 "
                    + HsUi.str(e.get("at")) + " \u2022 #" + HsUi.str(e.get("hash"))));
            root.addView(row);
        }
        if (log.isEmpty()) root.addView(Ui.small(act, HsUi.S("hs.none")));
        return Ui.scroll(act, root);
    }
}
