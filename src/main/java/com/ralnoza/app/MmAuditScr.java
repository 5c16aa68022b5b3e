/*
 * Shows a read-only audit page that checks the chain with core.verifyChain() once while building
 * and again each time Verify is pressed. The verdict goes into a shared TextView along with the
 * number of entries checked. Up to 100 audit records from core.live("audit") are listed as cards,
 * taken from the end of the list backwards.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The audit chain viewer. Read-only: it shows the chain's verification state,
 * offers a "Verify" button to check it again, and lists the latest 100 audit
 * entries, newest first.
 */
public class MmAuditScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-audit");
        final MmCore core = MmUi.core(activity);
        LinearLayout wrap = Ui.page(activity);
        wrap.addView(MmUi.head(activity, MmUi.S("mm.audit")));
        wrap.addView(Ui.small(activity, MmUi.S("mm.audit.readonly")));

        LinearLayout chain = Ui.card(activity);
        chain.addView(Ui.text(activity, MmUi.S("mm.audit.chain"), 16, Ui.INK, true));
        // The grey "…" is a placeholder; it is replaced by the initial verify call below before
        // the page is returned.
        final TextView chainState = Ui.text(activity, "…", 15, Ui.GREY, true);
        chain.addView(chainState);
        Button verify = Ui.bigButton(activity, MmUi.S("mm.audit.verify"), Ui.BLUE);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Map<String, Object> c = core.verifyChain();
                boolean ok = MmUi.tru(c.get("ok"));
                chainState.setText((ok ? MmUi.S("mm.audit.chain.ok")
                        : MmUi.S("mm.audit.chain.broken") + " — " + MmUi.str(c.get("reason")))
                        + " • " + MmCore.numStr(c.get("checked")) + " "
                        + MmUi.S("mm.audit.checked"));
                chainState.setTextColor(ok ? Ui.GREEN : Ui.RED);
            }
        });
        chain.addView(verify);
        wrap.addView(chain);

        // Initial verdict
        Map<String, Object> c0 = core.verifyChain();
        // Unlike the button handler, the initial verdict does not append the failure reason.
        chainState.setText((MmUi.tru(c0.get("ok"))
                ? MmUi.S("mm.audit.chain.ok") : MmUi.S("mm.audit.chain.broken"))
                + " • " + MmCore.numStr(c0.get("checked")) + " " + MmUi.S("mm.audit.checked"));
        chainState.setTextColor(MmUi.tru(c0.get("ok")) ? Ui.GREEN : Ui.RED);

        List<Map<String, Object>> log = core.live("audit");
        if (log.isEmpty()) wrap.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        // The loop walks from the last index down and stops at index 0 or after 100 items. For
        // example, a list of 250 shows indexes 249 down to 150.
        for (int i = log.size() - 1; i >= 0 && i >= log.size() - 100; i--) {
            Map<String, Object> r = log.get(i);
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, MmUi.str(r.get("summary")), 14, Ui.INK, false));
            card.addView(Ui.small(activity, MmUi.str(r.get("action")) + " • "
                    + MmUi.str(r.get("table")) + " • " + MmUi.str(r.get("user"))
                    + " (" + MmUi.roleName(MmUi.str(r.get("role"))) + ") • "
                    + MmUi.str(r.get("at")).replace("T", " ").substring(0,
                    Math.min(19, MmUi.str(r.get("at")).length()))));
            wrap.addView(card);
        }
        return Ui.scroll(activity, wrap);
    }
}
