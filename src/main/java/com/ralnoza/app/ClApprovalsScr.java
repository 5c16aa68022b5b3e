/*
 * Renders the clinic approval requests held by ClCore, newest-stored first, one card per request.
 * Each card shows a type label with its amount, an invoice number when the request points at an
 * invoice, the requester role, reason code and status. Pending requests get approve and reject
 * buttons when core.canApprove() allows. Those buttons call decideApproval and rebuild the screen
 * only when ClUi.okOrToast accepts the result.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Clinic approval queue. */
public class ClApprovalsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("cl-approvals");
        final ClCore core = ClUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, "✅ " + ClUi.S("cl.clinicApprovals")));
        ClUi.roleBanner(activity, root);

        List<Map<String, Object>> approvals = core.live("approvals");
        int rendered = 0;
        // Walks the list from its last element to its first, so the most recently stored request
        // is drawn at the top.
        for (int i = approvals.size() - 1; i >= 0; i--) {
            final Map<String, Object> a = approvals.get(i);
            String type = ClUi.str(a.get("type"));
            LinearLayout card = Ui.card(activity);
            // Maps "discount", "free_service" and "refund" to their labels. Any other type,
            // including a missing one, is shown with the stock-adjustment label.
            String tLabel = "discount".equals(type) ? ClUi.S("cl.reqDiscount")
                    : "free_service".equals(type) ? ClUi.S("cl.freeService")
                    : "refund".equals(type) ? ClUi.S("cl.reqRefund") : ClUi.S("cl.adjustStock");
            card.addView(Ui.text(activity, tLabel + " · " + ClUi.money(ClUi.lng(a.get("amountPaisa"))), 15, Ui.INK, true));
            Map<String, Object> inv = null;
            // The invoice lookup runs only for refType "invoice". For other references, or an
            // invoice not found in the live list, the number prefix is left out.
            if ("invoice".equals(ClUi.str(a.get("refType")))) {
                inv = core.findLive("invoices", ClUi.str(a.get("refId")));
            }
            card.addView(Ui.small(activity, (inv != null ? ClUi.str(inv.get("invoiceNo")) + " · " : "")
                    + ClUi.S("cl.requestedBy") + ": " + ClUi.roleName(ClUi.str(a.get("requesterRole")))
                    + " · " + ClUi.S("cl.reasonCode") + ": "
                    + ClUi.S("cl.rc_" + ClUi.str(a.get("reasonCode")))));
            card.addView(Ui.small(activity, ClUi.statusName(ClUi.str(a.get("status")))
                    + (MmCore.truthy(a.get("soloSelfAction")) ? " · " + ClUi.S("cl.soloFlag") : "")));
            // Both conditions are needed for the buttons: the status must be exactly "pending",
            // and the current core must allow approving.
            if ("pending".equals(ClUi.str(a.get("status"))) && core.canApprove()) {
                LinearLayout act = Ui.row(activity);
                Button ok = Ui.primaryButton(activity, ClUi.S("cl.approve"));
                ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The decision uses the request id and the current user, and the screen is
                    // rebuilt only if okOrToast returns true.
                    if (ClUi.okOrToast(activity, core.decideApproval(ClUi.str(a.get("id")), "approve", ClUi.user(core)))) activity.refresh();
                }});
                act.addView(ok, Ui.rowBtnLp(activity));
                Button no = Ui.bigButton(activity, ClUi.S("cl.reject"), Ui.BTN_BG);
                no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (ClUi.okOrToast(activity, core.decideApproval(ClUi.str(a.get("id")), "reject", ClUi.user(core)))) activity.refresh();
                }});
                act.addView(no, Ui.rowBtnLp(activity));
                card.addView(act);
            }
            root.addView(card);
            // Every card in the loop increments rendered, so the empty message appears only when
            // the approvals list itself is empty.
            rendered++;
        }
        if (rendered == 0) root.addView(Ui.small(activity, ClUi.S("cl.none")));
        return Ui.scroll(activity, root);
    }
}
