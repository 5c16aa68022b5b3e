/*
 * Lists every live approval request from HsCore as a card, newest first. Each card resolves the
 * referenced invoice or receipt number and shows the requester role, the reason and the status.
 * Pending requests get approve and reject buttons, which call decideApproval and refresh the
 * activity. The user's own request gets a note instead, unless the role is "owner". Decided
 * requests show only their status.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Hospital approval queue: pending discount, free-service and refund requests. */
public class HsApprovalsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("hs-approvals");
        final HsCore core = HsUi.core(activity);
        LinearLayout root = Ui.page(activity);
        HsUi.roleBanner(activity, root);
        root.addView(MmUi.head(activity, HsUi.S("hs.approvals")));

        List<Map<String, Object>> approvals = core.live("approvals");
        // Newest first.
        for (int i = approvals.size() - 1; i >= 0; i--) {
            final Map<String, Object> ap = approvals.get(i);
            LinearLayout card = Ui.card(activity);
            // The heading's string key is built from the request type as "hs.appr.<type>", and the
            // reason below uses "hs.reason.<code>" the same way, so every stored type and code
            // needs a matching key.
            card.addView(Ui.text(activity, HsUi.S("hs.appr." + HsUi.str(ap.get("type"))) + " · "
                    + HsUi.money(HsUi.lng(ap.get("amountPaisa"))), 15, Ui.INK, true));
            // The request points at an invoice (discount, free service) or a receipt (refund).
            Map<String, Object> ref = "receipt".equals(HsUi.str(ap.get("refType")))
                    ? core.findLive("receipts", HsUi.str(ap.get("refId")))
                    : core.findLive("invoices", HsUi.str(ap.get("refId")));
            // A reference that cannot be found leaves refNo empty, and the line below then omits
            // the number and its separator.
            String refNo = ref == null ? "" : HsUi.str(ref.get("receipt".equals(HsUi.str(ap.get("refType")))
                    ? "receiptNo" : "invoiceNo"));
            card.addView(Ui.small(activity, (refNo.isEmpty() ? "" : refNo + " · ")
                    + HsUi.S("hs.requestedBy") + ": " + HsUi.roleName(HsUi.str(ap.get("requesterRole")))
                    + " · " + HsUi.S("hs.reason") + ": " + HsUi.S("hs.reason." + HsUi.str(ap.get("reasonCode")))));
            card.addView(Ui.small(activity, HsUi.statusName(HsUi.str(ap.get("status")))));
            // The engine keeps the requester from deciding (the owner excepted), so one's own
            // request shows a note instead of the buttons.
            boolean own = HsUi.user(core).equals(HsUi.str(ap.get("requestedBy"))) && !"owner".equals(core.role());
            if ("pending".equals(HsUi.str(ap.get("status")))) {
                if (own) card.addView(Ui.small(activity, HsUi.S("hs.ownRequest")));
                else if (core.canApprove()) {
                    LinearLayout act = Ui.row(activity);
                    Button ok = Ui.primaryButton(activity, HsUi.S("hs.approve"));
                    ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        if (HsUi.okOrToast(activity, core.decideApproval(HsUi.str(ap.get("id")), "approve", HsUi.user(core)))) activity.refresh();
                    }});
                    act.addView(ok, Ui.rowBtnLp(activity));
                    Button no = Ui.bigButton(activity, HsUi.S("hs.reject"), Ui.BTN_BG);
                    no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        if (HsUi.okOrToast(activity, core.decideApproval(HsUi.str(ap.get("id")), "reject", HsUi.user(core)))) activity.refresh();
                    }});
                    act.addView(no, Ui.rowBtnLp(activity));
                    card.addView(act);
                }
            }
            root.addView(card);
        }
        // The "none" line is added after the loop, so it appears only when there are no live
        // approvals at all.
        if (approvals.isEmpty()) root.addView(Ui.small(activity, HsUi.S("hs.none")));
        return Ui.scroll(activity, root);
    }
}
