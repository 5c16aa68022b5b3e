/*
 * Shows clinic audit data in two sections. The first is the reconciliation result from
 * core.reconcile(): each named check as a green tick or red cross, the chain-validity flag, and
 * the number and details of sequence gaps. The second lists the live audit log with the newest
 * entries first, capped at 100 lines.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Clinic audit log + reconciliation. */
public class ClAuditScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("cl-audit");
        ClCore core = ClUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, ClUi.S("cl.clinicAudit")));
        ClUi.roleBanner(activity, root);

        Map<String, Object> rec = core.reconcile();
        // If the result has no checks map, the section heading still shows but no check lines are
        // added.
        Map<String, Object> checks = MmCore.mapOf(rec.get("checks"));
        root.addView(MmUi.section(activity, ClUi.S("cl.reconcile")));
        if (checks != null) {
            for (Map.Entry<String, Object> e : checks.entrySet()) {
                // Each check's value goes through MmCore.truthy, and its key is shown as-is as the
                // line text.
                boolean ok = MmCore.truthy(e.getValue());
                root.addView(Ui.text(activity, (ok ? "✓ " : "✗ ") + e.getKey(), 14,
                        ok ? Ui.GREEN : Ui.RED, false));
            }
        }
        root.addView(Ui.small(activity, ClUi.S("cl.chainValid") + ": "
                + (MmCore.truthy(rec.get("chainOk")) ? "✓" : "✗")));
        // Each gap entry is read as a map, and its series and missing fields are printed side by
        // side.
        List<?> gaps = ClCore.listOf(rec.get("gaps"));
        root.addView(Ui.small(activity, ClUi.S("cl.seqGaps") + ": " + gaps.size()));
        for (Object g : gaps) {
            Map<String, Object> gm = MmCore.mapOf(g);
            root.addView(Ui.small(activity, "• " + ClUi.str(gm.get("series")) + " " + ClUi.str(gm.get("missing"))));
        }

        root.addView(MmUi.section(activity, ClUi.S("cl.auditLog")));
        List<Map<String, Object>> log = core.live("auditLog");
        int shown = 0;
        if (log.isEmpty()) root.addView(Ui.small(activity, ClUi.S("cl.none")));
        // Newest entries first, at most 100.
        for (int i = log.size() - 1; i >= 0 && shown < 100; i--, shown++) {
            // shown advances with i, so a log of 250 entries displays indices 249 down to 150 and
            // then stops.
            Map<String, Object> l = log.get(i);
            root.addView(Ui.small(activity, "• " + ClUi.str(l.get("at")) + " · "
                    + ClUi.str(l.get("action")) + " · " + ClUi.str(l.get("summary"))));
        }
        return Ui.scroll(activity, root);
    }
}
