/*
 * Builds the procurement screen as one scrolling page with four sections in fixed order: vendors,
 * purchase requests, purchase orders and vendor bills. Each section lists a collection from
 * core.live and adds per-row action buttons only when the core's permission checks and the row's
 * status allow them. Every action calls one ScCore method with the current user, hands the Result
 * to ScUi.okOrToast, and calls activity.refresh() only when that returns true. The "＋" buttons
 * open the four form helpers, whose save Runnables collect the fields into a draft map and dismiss
 * the form only on success. Rupee inputs are converted to paisa (times 100, rounded) before
 * saving.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Procurement screen: vendors, purchase requests (with an approval queue) and purchase
 * orders, simple goods receipt and vendor bills. Approve/receive actions are
 * gated by {@link ScCore#canApprove()} / {@link ScCore#canWrite()}.
 */
public class ScProcScr {

    /**
     * Sections are appended to a single root layout, and the finished page is returned wrapped in
     * a scroll view.
     */
    public static View create(MainActivity activity) {
        activity.setHelpKey("sc-proc");
        ScCore core = ScUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, ScUi.S("sc.proc")));
        ScUi.readonlyBanner(activity, root, core);

        root.addView(MmUi.section(activity, ScUi.S("sc.vendors")));
        // Vendors are shown as plain text rows with no per-row action; only users with write
        // rights get the add button below the list.
        for (Map<String, Object> v : core.live("vendors")) {
            root.addView(Ui.label(activity, "• " + ScUi.str(v.get("name")) + " — " + ScUi.str(v.get("phone"))));
        }
        if (core.canWrite()) {
            Button add = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.vendors"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { vendorForm(activity, core); } });
            root.addView(add);
        }

        // Purchase requests + approval queue
        root.addView(MmUi.section(activity, ScUi.S("sc.purchases")));
        // The row map is final so that the approve listener created for this card acts on this
        // request and no other.
        for (final Map<String, Object> pr : core.live("purchaseRequests")) {
            LinearLayout item = Ui.compactCard(activity);
            item.addView(Ui.text(activity, ScUi.str(pr.get("title")), 15, Ui.INK, true));
            item.addView(Ui.small(activity, ScUi.money(ScUi.lng(pr.get("estimatedPaisa")))
                    + " • " + ScUi.str(pr.get("status")) + " • " + ScUi.str(pr.get("requestedBy"))));
            // Both conditions must hold: approval rights, and a status that is exactly "pending".
            // Rows with any other status show only their summary.
            if (core.canApprove() && "pending".equals(ScUi.str(pr.get("status")))) {
                Button approve = Ui.bigButton(activity, "✓ approve", Ui.BTN_BG);
                approve.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The decision is always the literal "approve"; no reject button is
                        // offered here. On failure okOrToast's result keeps the page unchanged.
                        if (ScUi.okOrToast(activity, core.decidePurchaseRequest(ScUi.str(pr.get("id")), "approve", ScUi.user(core)))) {
                            activity.refresh();
                        }
                    }
                });
                item.addView(approve);
            }
            root.addView(item);
        }
        if (core.canWrite()) {
            Button newReq = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.purchases"));
            newReq.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { requestForm(activity, core); } });
            root.addView(newReq);
        }

        // Purchase orders + receipt
        root.addView(MmUi.section(activity, "PO"));
        // Each order card shows only its total and status; order lines are not listed.
        for (final Map<String, Object> po : core.live("purchaseOrders")) {
            LinearLayout item = Ui.compactCard(activity);
            item.addView(Ui.text(activity, ScUi.money(ScUi.lng(po.get("totalPaisa")))
                    + " • " + ScUi.str(po.get("status")), 15, Ui.INK, true));
            // Receiving needs write rights rather than approve rights, and is offered only while
            // the status is "ordered".
            if (core.canWrite() && "ordered".equals(ScUi.str(po.get("status")))) {
                Button rec = Ui.bigButton(activity, "receive", Ui.BTN_BG);
                rec.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ScUi.okOrToast(activity, core.receivePurchaseOrder(ScUi.str(po.get("id")), ScUi.user(core)))) {
                            activity.refresh();
                        }
                    }
                });
                item.addView(rec);
            }
            root.addView(item);
        }
        if (core.canWrite()) {
            Button newPo = Ui.primaryButton(activity, "＋ PO");
            newPo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { poForm(activity, core); } });
            root.addView(newPo);
        }

        // Vendor bills
        root.addView(MmUi.section(activity, ScUi.S("sc.vendors") + " bills"));
        // Vendor bills are read from the serviceRecords collection. Records without a vendorId are
        // skipped, so only vendor-linked entries appear here.
        for (final Map<String, Object> bill : core.live("serviceRecords")) {
            if (bill.get("vendorId") == null) continue;
            LinearLayout item = Ui.compactCard(activity);
            item.addView(Ui.text(activity, ScUi.str(bill.get("title")) + " • "
                    + ScUi.money(ScUi.lng(bill.get("amountPaisa"))), 15, Ui.INK, true));
            item.addView(Ui.small(activity, ScUi.str(bill.get("status"))));
            // Payment needs finance rights. Any status other than "paid", including an empty one,
            // gets a pay button.
            if (core.canFinance() && !"paid".equals(ScUi.str(bill.get("status")))) {
                Button pay = Ui.bigButton(activity, "pay", Ui.BTN_BG);
                pay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The third argument is passed as null for every payment made from this
                        // screen.
                        if (ScUi.okOrToast(activity, core.payVendorBill(ScUi.str(bill.get("id")), ScUi.user(core), null))) {
                            activity.refresh();
                        }
                    }
                });
                item.addView(pay);
            }
            root.addView(item);
        }
        if (core.canWrite()) {
            Button newBill = Ui.primaryButton(activity, "＋ bill");
            newBill.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { billForm(activity, core); } });
            root.addView(newBill);
        }
        return Ui.scroll(activity, root);
    }

    // -------------------------------------------------------- forms
    static void vendorForm(final MainActivity activity, final ScCore core) {
        // The array lets the build callback create the fields and the save Runnable read them
        // later. Save therefore assumes build has already filled both slots.
        final EditText[] fields = new EditText[2];
        MmUi.form(activity, ScUi.S("sc.vendors"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                fields[0] = MmUi.field(activity, f, ScUi.S("sc.name"), "", false);
                fields[1] = MmUi.field(activity, f, "Phone", "", false);
            }
        }, new Runnable() {
            public void run() {
                // Name and phone are only trimmed here; whether empty values are accepted depends
                // on the Result that addVendor returns.
                if (ScUi.okOrToast(activity, core.addVendor(ScCore.draft("name", fields[0].getText().toString().trim(),
                        "phone", fields[1].getText().toString().trim()), ScUi.user(core)))) {
                    MmUi.dismissForm(); activity.refresh();
                }
            }
        });
    }

    static void requestForm(final MainActivity activity, final ScCore core) {
        final EditText[] fields = new EditText[3];
        MmUi.form(activity, ScUi.S("sc.purchases"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                fields[0] = MmUi.field(activity, f, ScUi.S("sc.name"), "", false);
                // Quantity is parsed with 1 as the second argument of parseNum, and the amount
                // with 0.
                fields[1] = MmUi.field(activity, f, ScUi.S("sc.qty"), "", true);
                fields[2] = MmUi.field(activity, f, ScUi.S("sc.amount") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                // The estimate is stored in paisa. For example, 12.5 Rs becomes Math.round(12.5 *
                // 100) = 1250.
                ScCore.Result r = core.addPurchaseRequest(ScCore.draft("title", fields[0].getText().toString().trim(),
                        "qty", MmUi.parseNum(fields[1], 1), "estimatedPaisa",
                        Math.round(MmUi.parseNum(fields[2], 0) * 100)), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void poForm(final MainActivity activity, final ScCore core) {
        // Only requests whose status is "approved" can be linked to an order. The list is filtered
        // once, when the form opens.
        final List<Map<String, Object>> reqs = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> pr : core.live("purchaseRequests")) {
            if ("approved".equals(ScUi.str(pr.get("status")))) reqs.add(pr);
        }
        final List<Map<String, Object>> vends = core.live("vendors");
        // Single-element arrays let the pickers write back the chosen index, which the save
        // Runnable reads. Both start at 0, the first entry.
        final int[] reqPick = {0};
        final int[] vendorPick = {0};
        final EditText[] fields = new EditText[3];
        MmUi.form(activity, "PO", new MmUi.FormBody() {
            public void build(LinearLayout f) {
                MmUi.picker(activity, f, ScUi.S("sc.purchases"), ScHrScr.names(reqs, "title"), reqPick, null);
                MmUi.picker(activity, f, ScUi.S("sc.vendors"), ScHrScr.names(vends, "name"), vendorPick, null);
                fields[0] = MmUi.field(activity, f, ScUi.S("sc.name"), "", false);
                fields[1] = MmUi.field(activity, f, ScUi.S("sc.qty"), "", true);
                // The unit-rate label is built by replacing "Hour" with "unit" in the per-hour
                // rate text.
                fields[2] = MmUi.field(activity, f, ScUi.S("sc.rate.hour").replace("Hour", "unit") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
                // The order carries exactly one line, built from the name, quantity and rate
                // fields. Any total is left to addPurchaseOrder.
                Map<String, Object> po = ScCore.draft("lines", lines);
                lines.add(ScCore.draft("name", fields[0].getText().toString().trim(),
                        "qty", MmUi.parseNum(fields[1], 0),
                        "ratePaisa", Math.round(MmUi.parseNum(fields[2], 0) * 100)));
                // When no approved request or no vendor exists, the order is saved without
                // requestId or vendorId instead of failing.
                if (!reqs.isEmpty()) po.put("requestId", reqs.get(reqPick[0]).get("id"));
                if (!vends.isEmpty()) po.put("vendorId", vends.get(vendorPick[0]).get("id"));
                if (ScUi.okOrToast(activity, core.addPurchaseOrder(po, ScUi.user(core)))) {
                    MmUi.dismissForm(); activity.refresh();
                }
            }
        });
    }

    static void billForm(final MainActivity activity, final ScCore core) {
        final List<Map<String, Object>> vends = core.live("vendors");
        final int[] vendorPick = {0};
        final EditText[] fields = new EditText[2];
        MmUi.form(activity, "bill", new MmUi.FormBody() {
            public void build(LinearLayout f) {
                MmUi.picker(activity, f, ScUi.S("sc.vendors"), ScHrScr.names(vends, "name"), vendorPick, null);
                fields[0] = MmUi.field(activity, f, ScUi.S("sc.name"), "", false);
                fields[1] = MmUi.field(activity, f, ScUi.S("sc.amount") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                // With no vendors the save does nothing: the form stays open and no message is
                // shown.
                if (vends.isEmpty()) return;
                ScCore.Result r = core.addVendorBill(ScCore.draft("vendorId", vends.get(vendorPick[0]).get("id"),
                        "title", fields[0].getText().toString().trim(),
                        "amountPaisa", Math.round(MmUi.parseNum(fields[1], 0) * 100)), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }
}
