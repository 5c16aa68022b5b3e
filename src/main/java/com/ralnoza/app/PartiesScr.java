/*
 * Builds the party list screen and provides the helpers that customer and supplier detail screens
 * share: cascade deletion, reminder text and sending, amount and payment dialogs, the payment
 * action and edit popups, sale-return editing and opening-balance fields. The list screen keeps
 * its state in one-element arrays (tab, due mode, group filter) that click handlers change before
 * rerunning a single fill Runnable, which rebuilds every row from the database. All payment
 * dialogs funnel into one implementation that reads amount, optional discount, account, note, date
 * and optional bill-wise allocations, then hands them to a callback that does the saving. The edit
 * popups write to the database themselves after period-lock checks.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parties — customer / supplier lists, cascade deletion, WhatsApp + call
 * reminders and the shared payment / receipt dialogs.
 */
public class PartiesScr {

    // ---- list -------------------------------------------------------------
    public static View create(final MainActivity act) {
        // The help topic and navigation route are registered with the activity before any view is
        // built, so they are already in place when the screen is shown.
        act.setHelpKey("parties");
        act.setRoute("parties", 0);
        final SkyDb db = act.db;
        LinearLayout root = Ui.col(act);
        root.setBackgroundColor(Ui.BG);

        LinearLayout head = Ui.compactCard(act);
        LinearLayout hr = Ui.row(act);
        // The two header totals are read once, when the screen is built. The fill Runnable never
        // touches this card, so the totals only change when the whole screen is recreated.
        hr.addView(Ui.miniStat(act, Str.t("ui.total.you.ll.get.customers"), Ui.CUR + " " + Ui.money(db.totalReceivables()), Ui.GREEN), Ui.statLp(act, true));
        hr.addView(Ui.miniStat(act, Str.t("ui.total.you.ll.give.suppliers"), Ui.CUR + " " + Ui.money(db.totalPayables()), Ui.RED), Ui.statLp(act, false));
        head.addView(hr);
        root.addView(head);

        // A one-element array lets the anonymous listeners below change the flag. True shows
        // customers and false shows suppliers. Every tab click also clears due mode and the group
        // filter.
        final boolean[] custTab = {true};
        LinearLayout tabs = Ui.row(act);
        final Button tabC = Ui.smallButton(act, Str.t("ui.customer"), Ui.BLUE);
        // The supplier tab starts in chip colours because customers are the default tab. fill
        // repaints both tabs on every run anyway.
        final Button tabS = Ui.smallButton(act, Str.t("ui.supplier"), Ui.CHIP_BG); tabS.setTextColor(Ui.INK);
        tabC.setLayoutParams(Ui.chipLp(act, true));
        tabS.setLayoutParams(Ui.chipLp(act, false));
        tabs.addView(tabC); tabs.addView(tabS);
        root.addView(tabs);

        // When due mode is on, the list ignores the tab and shows customers who owe money together
        // with suppliers who were overpaid. The selection host then reports no ids.
        final boolean[] dueMode = {false};
        final Button dueToggle = Ui.smallButton(act, Str.t("ui.due.parties.reminder.list"), Ui.CHIP_BG);
        dueToggle.setTextColor(Ui.INK);
        LinearLayout.LayoutParams dtlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dtlp.setMargins(Ui.dp(act, 6), Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 4));
        dueToggle.setLayoutParams(dtlp);
        root.addView(dueToggle);
        // Bulk reminders use their own query through remindAllDue. The search box and the group
        // chips do not narrow that query.
        Button remindAll = Ui.smallButton(act, Str.t("v311.remind.all"), Ui.GREEN);
        LinearLayout.LayoutParams ralp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ralp.setMargins(Ui.dp(act, 6), Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 4));
        remindAll.setLayoutParams(ralp);
        remindAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { remindAllDue(act); } });
        root.addView(remindAll);

        // An empty string means no group filter. A chip tap sets it to that chip's exact group
        // name, and a tab change resets it.
        final String[] groupSel = {""};
        // The group chip bar is rebuilt on each fill because the set of groups depends on which
        // table the current tab shows.
        final LinearLayout groupBar = Ui.col(act); root.addView(groupBar);

        final EditText search = Ui.input(act, Str.t("ui.search.a.party.by.name"), false);
        LinearLayout searchWrap = Ui.col(act);
        searchWrap.setPadding(Ui.dp(act, 8), 0, Ui.dp(act, 8), 0);
        searchWrap.addView(search);
        root.addView(searchWrap);

        final LinearLayout list = Ui.col(act);
        final ScrollView sv = new ScrollView(act); sv.setBackgroundColor(Ui.BG);
        // FrameLayout params are used because the list is the direct child of a ScrollView, which
        // is a FrameLayout.
        list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sv.addView(list);

        // The selection toolbar sits above the scroll view and outside it, so it stays visible
        // while the list scrolls. Its contents are replaced on every fill.
        final LinearLayout selToolbar = Ui.col(act); root.addView(selToolbar);
        // A zero height with weight 1 makes the scroll view take all the height left under the
        // header, tabs, toggles and search box.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // A holder array lets the Runnable refer to itself. Chip handlers, delete callbacks, the
        // selection host and SelectUi.register all rerun fill[0].
        final Runnable[] fill = new Runnable[1];
        final SelectUi.Session sel = new SelectUi.Session();
        // This selection host ties bulk actions to the current tab's table. Each method reads
        // custTab[0] when it is called, not when the host is created.
        final SelectUi.Host pHost = new SelectUi.Host() {
            @Override public List<Long> displayedIds() {
                List<Long> ids = new ArrayList<Long>();
                // In due mode the list mixes both tables, so no ids are offered for selection.
                if (dueMode[0]) return ids;
                String q = search.getText().toString().trim();
                // The name and group filters here repeat the ones in fill so that the selectable
                // ids match the rows on screen. The name test is String.contains on the trimmed
                // query, so it is case-sensitive.
                for (SkyDb.Row r : db.query("SELECT * FROM " + (custTab[0] ? "customers" : "suppliers") + " ORDER BY name")) {
                    if (!q.isEmpty() && !r.s("name").contains(q)) continue;
                    if (!groupSel[0].isEmpty() && !groupSel[0].equals(r.s("groupName"))) continue;
                    ids.add(r.id);
                }
                return ids;
            }
            @Override public String deleteOne(long id) {
                // A bulk delete runs the same cascade as the per-row delete button. Returning null
                // reports no per-item error.
                if (custTab[0]) deleteCustomerCore(db, id); else deleteSupplierCore(db, id);
                return null;
            }
            @Override public String recordName(long id) {
                SkyDb.Row pr = db.one("SELECT name FROM " + (custTab[0] ? "customers" : "suppliers") + " WHERE id=?", String.valueOf(id));
                return pr == null ? "" : pr.s("name");
            }
            // Reporting trash-backed deletion matches the cascades, which both capture the party
            // through Trash before they remove any rows.
            @Override public boolean deleteGoesToTrash() { return true; }
            @Override public void refreshSelectionUi() { fill[0].run(); }
        };

        fill[0] = new Runnable() {
            // Each run clears the list and rebuilds everything from fresh queries: toolbar, tab
            // colours, group chips, toggle colour and rows. Any state change only needs to call
            // this again.
            public void run() {
                list.removeAllViews();
                selToolbar.removeAllViews(); // the selection toolbar lives outside `list`
                // The toolbar is built from the shared session and host. It may be null, and then
                // nothing is added.
                View stb = SelectUi.toolbar(act, sel, pHost, Roles.mayDelete(act), null);
                if (stb != null) selToolbar.addView(stb);
                // The session is registered again on each run with fill[0] as the callback it can
                // rerun.
                SelectUi.register(act, sel, fill[0]);
                Ui.paintButton(tabC, custTab[0] ? Ui.BLUE : Ui.CHIP_BG);
                tabC.setTextColor(custTab[0] ? Color.WHITE : Ui.INK);
                Ui.paintButton(tabS, custTab[0] ? Ui.CHIP_BG : Ui.BLUE);
                tabS.setTextColor(custTab[0] ? Ui.INK : Color.WHITE);
                groupBar.removeAllViews();
                // Only non-empty, non-null group names are listed, in alphabetical order. With no
                // groups the chip bar stays empty and takes no space.
                List<String> gnames = TagField.distinct(db, "SELECT DISTINCT groupName AS v FROM " + (custTab[0] ? "customers" : "suppliers")
                        + " WHERE groupName IS NOT NULL AND groupName<>'' ORDER BY groupName");
                if (!gnames.isEmpty()) {
                    List<Button> gc = new ArrayList<Button>();
                    // The "all" chip is highlighted blue exactly when no group is selected. A
                    // group chip is blue when its name equals groupSel[0].
                    Button ag = Ui.smallButton(act, Str.t("v310.all"), groupSel[0].isEmpty() ? Ui.BLUE : Ui.GREY);
                    ag.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { groupSel[0] = ""; fill[0].run(); } });
                    gc.add(ag);
                    for (final String gn : gnames) {
                        Button gb = Ui.smallButton(act, gn, gn.equals(groupSel[0]) ? Ui.BLUE : Ui.GREY);
                        gb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { groupSel[0] = gn; fill[0].run(); } });
                        gc.add(gb);
                    }
                    Ui.chipGrid(act, groupBar, gc);
                }
                Ui.paintButton(dueToggle, dueMode[0] ? Ui.BLUE : Ui.CHIP_BG);
                dueToggle.setTextColor(dueMode[0] ? Color.WHITE : Ui.INK);
                // The query is trimmed but keeps its case. For example, "ali" does not match a
                // party named "Ali".
                String q = search.getText().toString().trim();
                // n counts the rows actually shown. It decides between a normal list, the
                // empty-state card and the "no party found" label.
                int n = 0;
                if (dueMode[0]) {
                    list.addView(Ui.small(act, Str.t("ui.only.parties.with.money.to")));
                    // Due customers are those with a balance above 0.005. A balance of 0.004
                    // counts as settled, while 0.01 is listed. The search and group filters still
                    // apply in this branch.
                    for (final SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
                        if (!q.isEmpty() && !r.s("name").contains(q)) continue;
                        if (!groupSel[0].isEmpty() && !groupSel[0].equals(r.s("groupName"))) continue;
                        // The balance is final so the reminder click handler below can capture it.
                        final double bal = db.customerBalance(r.id);
                        if (bal <= 0.005) continue;
                        n++;
                        LinearLayout row = Ui.compactCard(act);
                        LinearLayout rr = Ui.row(act);
                        rr.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout l = Ui.col(act);
                        l.addView(Ui.text(act, r.s("name"), 16, Ui.INK, true));
                        subLine(act, l, r.s("customerType"), r.s("phone"));
                        rr.addView(l, Ui.lpW(1));
                        rr.addView(Ui.balancePill(act, Str.t("ui.get") + Ui.CUR + " " + Ui.money(bal), Ui.GREEN));
                        row.addView(rr);
                        Button rem = Ui.smallButton(act, Str.t("ui.send.reminder.2"), Ui.GREEN);
                        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rl.setMargins(0, Ui.dp(act, 4), 0, 0);
                        rem.setLayoutParams(rl);
                        // Customer reminders use the "outstanding" wording (paidExtra false) and
                        // the positive balance as the amount.
                        rem.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            openReminder(act, r.s("phone"),
                                    reminderText(act, r.s("name"), bal, false)); }});
                        row.addView(rem);
                        // Due-mode rows open the detail screen directly. They have no edit or
                        // delete actions and are not bound to the selection session.
                        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            act.push(new MainActivity.SF() { public View create(MainActivity a) { return CustomerDetailScr.create(a, r.id); } }); }});
                        list.addView(row);
                    }
                    // A supplier is listed as due only when its balance is below -0.005, meaning
                    // the supplier was overpaid. For example, a balance of -250 shows as 250 with
                    // the overpaid wording.
                    for (final SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
                        if (!q.isEmpty() && !r.s("name").contains(q)) continue;
                        if (!groupSel[0].isEmpty() && !groupSel[0].equals(r.s("groupName"))) continue;
                        final double bal = db.supplierBalance(r.id);
                        if (bal >= -0.005) continue;
                        n++;
                        LinearLayout row = Ui.compactCard(act);
                        LinearLayout rr = Ui.row(act);
                        rr.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout l = Ui.col(act);
                        l.addView(Ui.text(act, r.s("name"), 16, Ui.INK, true));
                        // Suppliers have no type subtitle, so only the phone line is drawn.
                        subLine(act, l, "", r.s("phone"));
                        rr.addView(l, Ui.lpW(1));
                        rr.addView(Ui.balancePill(act, Str.t("ui.overpaid.get") + Ui.CUR + " " + Ui.money(-bal), Ui.ORANGE));
                        row.addView(rr);
                        Button rem = Ui.smallButton(act, Str.t("ui.send.reminder.2"), Ui.GREEN);
                        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rl.setMargins(0, Ui.dp(act, 4), 0, 0);
                        rem.setLayoutParams(rl);
                        rem.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            openReminder(act, r.s("phone"),
                                    reminderText(act, r.s("name"), -bal, true)); }});
                        row.addView(rem);
                        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            act.push(new MainActivity.SF() { public View create(MainActivity a) { return SupplierDetailScr.create(a, r.id); } }); }});
                        list.addView(row);
                    }
                } else if (custTab[0]) {
                    // In the customer tab every matching customer is listed whatever its balance.
                    for (final SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
                        if (!q.isEmpty() && !r.s("name").contains(q)) continue;
                        if (!groupSel[0].isEmpty() && !groupSel[0].equals(r.s("groupName"))) continue;
                        n++;
                        // The balance is looked up once per row, so each run makes one balance
                        // call per listed customer.
                        double bal = db.customerBalance(r.id);
                        LinearLayout row = Ui.compactCard(act);
                        LinearLayout rr = Ui.row(act);
                        rr.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout l = Ui.col(act);
                        l.addView(Ui.text(act, r.s("name"), 16, Ui.INK, true));
                        subLine(act, l, r.s("customerType"), r.s("phone"));
                        rr.addView(l, Ui.lpW(1));
                        // A positive customer balance is money to get (green) and a negative one
                        // is over-received (orange). Anything within 0.005 of zero shows the grey
                        // "clear" pill.
                        if (bal > 0.005)
                            rr.addView(Ui.balancePill(act, Str.t("ui.get") + Ui.CUR + " " + Ui.money(bal), Ui.GREEN));
                        else if (bal < -0.005)
                            rr.addView(Ui.balancePill(act, Str.t("ui.over.received.2") + Ui.CUR + " " + Ui.money(-bal), Ui.ORANGE));
                        else
                            rr.addView(Ui.balancePill(act, Str.t("ui.clear"), Ui.GREY));
                        if (sel.active) {
                            // Index 0 puts the tick before the name column in the row.
                            rr.addView(SelectUi.tick(act, sel.isSelected(r.id)), 0);
                            if (sel.isSelected(r.id)) SelectUi.markSelected(act, row);
                        }
                        row.addView(rr);
                        // Edit is always offered. Delete is passed as null for roles that may not
                        // delete, which leaves the row without a delete action.
                        View acts = Ui.entryActions(act,
                                new Runnable() { public void run() {
                                    act.guardEdit(new Runnable() { public void run() {
                                        act.push(new MainActivity.SF() { public View create(MainActivity a) { return PartyFormScr.create(a, true, r.id); } }); }}); } },
                                Roles.mayDelete(act) ? new Runnable() { public void run() {
                                    act.guardEdit(new Runnable() { public void run() {
                                        // After the user confirms, the cascade runs, a toast is
                                        // shown and the list is rebuilt so the removed row
                                        // disappears.
                                        Ui.confirm(act, Str.t("ui.delete.account"), Str.t("dialog.all.of.this.customer.s"),
                                                new Ui.ConfirmCb() { public void onYes() { deleteCustomerCore(db, r.id); Ui.toast(act, Str.t("toast.deleted")); fill[0].run(); }});
                                    }});
                                } } : null);
                        row.addView(acts);
                        // The row click goes through SelectUi.bind, with opening the customer
                        // detail screen as the plain action.
                        SelectUi.bind(sel, pHost, row, r.id,
                                new View.OnClickListener() { public void onClick(View v) {
                                    act.push(new MainActivity.SF() { public View create(MainActivity a) { return CustomerDetailScr.create(a, r.id); } }); } });
                        list.addView(row);
                    }
                } else {
                    // The supplier tab mirrors the customer tab with the opposite sign meaning. A
                    // positive supplier balance is money to give (red) and a negative one is an
                    // overpayment (orange).
                    for (final SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
                        if (!q.isEmpty() && !r.s("name").contains(q)) continue;
                        if (!groupSel[0].isEmpty() && !groupSel[0].equals(r.s("groupName"))) continue;
                        n++;
                        double bal = db.supplierBalance(r.id);
                        LinearLayout row = Ui.compactCard(act);
                        LinearLayout rr = Ui.row(act);
                        rr.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout l = Ui.col(act);
                        l.addView(Ui.text(act, r.s("name"), 16, Ui.INK, true));
                        subLine(act, l, "", r.s("phone"));
                        rr.addView(l, Ui.lpW(1));
                        if (bal > 0.005)
                            rr.addView(Ui.balancePill(act, Str.t("ui.give") + Ui.CUR + " " + Ui.money(bal), Ui.RED));
                        else if (bal < -0.005)
                            rr.addView(Ui.balancePill(act, Str.t("ui.overpaid.2") + Ui.CUR + " " + Ui.money(-bal), Ui.ORANGE));
                        else
                            rr.addView(Ui.balancePill(act, Str.t("ui.clear"), Ui.GREY));
                        if (sel.active) {
                            rr.addView(SelectUi.tick(act, sel.isSelected(r.id)), 0);
                            if (sel.isSelected(r.id)) SelectUi.markSelected(act, row);
                        }
                        row.addView(rr);
                        View acts = Ui.entryActions(act,
                                new Runnable() { public void run() {
                                    act.guardEdit(new Runnable() { public void run() {
                                        // False tells the party form to edit a supplier. The
                                        // customer branch passes true.
                                        act.push(new MainActivity.SF() { public View create(MainActivity a) { return PartyFormScr.create(a, false, r.id); } }); }}); } },
                                Roles.mayDelete(act) ? new Runnable() { public void run() {
                                    act.guardEdit(new Runnable() { public void run() {
                                        Ui.confirm(act, Str.t("ui.delete.account"), Str.t("dialog.all.of.this.supplier.s"),
                                                new Ui.ConfirmCb() { public void onYes() { deleteSupplierCore(db, r.id); Ui.toast(act, Str.t("toast.deleted")); fill[0].run(); }});
                                    } });
                                } } : null);
                        row.addView(acts);
                        SelectUi.bind(sel, pHost, row, r.id,
                                new View.OnClickListener() { public void onClick(View v) {
                                    act.push(new MainActivity.SF() { public View create(MainActivity a) { return SupplierDetailScr.create(a, r.id); } }); } });
                        list.addView(row);
                    }
                }
                if (n == 0) {
                    // No parties at all: show an empty state with a "new party" button;
                    // otherwise the filters simply matched nothing.
                    boolean filtered = dueMode[0] || !q.isEmpty() || !groupSel[0].isEmpty();
                    // The COUNT query runs only when no filter is active. So in due mode, or with
                    // a search that matches nothing, the "no party found" label appears instead of
                    // the new-party empty state.
                    boolean none = !filtered && db.sum("SELECT COUNT(*) FROM " + (custTab[0] ? "customers" : "suppliers")) == 0;
                    if (none) list.addView(Ui.emptyState(act, Str.t("v311.empty.parties"),
                            Str.t("ui.new.party.3"), Ui.BLUE, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The new party's type follows the tab that is active when the button
                            // is tapped.
                            act.push(new MainActivity.SF() { public View create(MainActivity a) { return PartyFormScr.create(a, custTab[0], 0); } });
                        } }));
                    else list.addView(Ui.label(act, Str.t("ui.no.party.found")));
                }
            }
        };
        // The first fill runs before the listeners below are attached. Those listeners only change
        // state and call fill again.
        fill[0].run();

        tabC.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Leaving selection mode before switching tables drops any ids selected in the other
            // table.
            sel.exit();
            custTab[0] = true; dueMode[0] = false; groupSel[0] = ""; fill[0].run(); } });
        tabS.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sel.exit();
            custTab[0] = false; dueMode[0] = false; groupSel[0] = ""; fill[0].run(); } });
        dueToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sel.exit();
            // Due mode toggles on its own and keeps the current tab and group selection.
            dueMode[0] = !dueMode[0]; fill[0].run(); } });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b2, int c) {}
            public void onTextChanged(CharSequence s, int a, int b2, int c) {}
            // Every edit in the search box triggers a full rebuild, including all balance lookups.
            public void afterTextChanged(Editable s) { fill[0].run(); }
        });

        Button fab = Ui.fab(act, Str.t("ui.new.party.3"), Ui.CTA);
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // custTab[0] is read at tap time, so the form opens as customer or supplier according
            // to the tab shown then.
            act.push(new MainActivity.SF() { public View create(MainActivity a) { return PartyFormScr.create(a, custTab[0], 0); } }); } });
        // The floating button is layered over the root by Ui.withFab, and the combined view is
        // what the caller displays.
        return Ui.withFab(act, root, fab);
    }

    // ---- deletion (cascade) ------------------------------------------------
    static void deleteCustomerCore(SkyDb db, long cid) {
        // The trash snapshot is taken before anything is deleted, so it still sees every dependent
        // row. Child rows then go before their parents, and the customer row goes last.
        Trash.captureCustomerCascade(db, cid);
        // The items, charges and document fields of each bill are removed while the bill ids can
        // still be found by customerId.
        for (SkyDb.Row b : db.query("SELECT id FROM bills WHERE customerId=?", String.valueOf(cid))) {
            db.deleteWhere("billItems", "billId=?", String.valueOf(b.id));
            db.deleteWhere("billCharges", "billId=?", String.valueOf(b.id));
            DocFields.deleteFor(db, "bill", b.id);
        }
        // The bills themselves are removed only after the loop above has read their ids.
        db.deleteWhere("bills", "customerId=?", String.valueOf(cid));
        // The customer's "in" allocations are removed before its payments, so no allocation line
        // is left pointing at a deleted payment.
        Allocations.deleteForParty(db, "in", cid);
        db.deleteWhere("payments", "customerId=?", String.valueOf(cid));
        db.deletePartyReturns("sale", cid);
        // Opening balances are matched on both partyType and partyId, because customer and
        // supplier ids share the same openings table.
        db.deleteWhere("partyOpenings", "partyType='customer' AND partyId=?", String.valueOf(cid));
        db.delete("customers", cid);
    }

    static void deleteSupplierCore(SkyDb db, long sid) {
        // The supplier cascade follows the same order as the customer one: trash snapshot,
        // per-order children, orders, "out" allocations, payments, purchase returns, openings, and
        // finally the supplier row.
        Trash.captureSupplierCascade(db, sid);
        for (SkyDb.Row o : db.query("SELECT id FROM supplierOrders WHERE supplierId=?", String.valueOf(sid))) {
            db.deleteWhere("supplierOrderItems", "orderId=?", String.valueOf(o.id));
            // Raw-material receipts are linked to the order, not to the supplier, so they are
            // removed inside the per-order loop.
            db.deleteWhere("rawMaterialReceipts", "supplierOrderId=?", String.valueOf(o.id));
            DocFields.deleteFor(db, "purchase", o.id);
        }
        db.deleteWhere("supplierOrders", "supplierId=?", String.valueOf(sid));
        Allocations.deleteForParty(db, "out", sid);
        db.deleteWhere("supplierPayments", "supplierId=?", String.valueOf(sid));
        db.deletePartyReturns("purchase", sid);
        db.deleteWhere("partyOpenings", "partyType='supplier' AND partyId=?", String.valueOf(sid));
        db.delete("suppliers", sid);
    }

// ---- shared payment popup ----------------------------------------------

/** Payment/receipt dialog; currently does nothing. */
static void paymentDialog(MainActivity act, String title, Runnable after) {
}

// ---- small UI helpers --------------------------------------------------

/** Coloured left border for an info card. */
static void leftEdge(MainActivity act, LinearLayout card, int color) {
    // The card's existing background is replaced by an EdgeBg in the given colour.
    card.setBackground(new EdgeBg(act, color));
}

/** Collapsible item/charge table for a bill, toggled by a "details" line. */
static void billItemsToggle(MainActivity act, LinearLayout col, long billId) {
    SkyDb db = act.db;
    // Items are ordered by id, which keeps them in the order they were inserted.
    List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=? ORDER BY id", String.valueOf(billId));
    // A bill with no item rows gets neither the toggle nor the table, even if it has charge rows.
    if (items.isEmpty()) return;
    final LinearLayout table = Ui.col(act);
    // The table starts collapsed, and the toggle below switches it between GONE and VISIBLE.
    table.setVisibility(View.GONE);
    for (SkyDb.Row it : items) {
        LinearLayout r = Ui.row(act);
        r.addView(Ui.text(act, it.s("productName"), 14, Ui.INK, false), Ui.lpW(1));
        // Each item shows its quantity times its unit price, followed by the line total less that
        // line's discount.
        r.addView(Ui.small(act, Ui.num(it.d("bags")) + " × " + Ui.CUR + " " + Ui.money(it.d("pricePkr"))));
        r.addView(Ui.text(act, Ui.CUR + " " + Ui.money(it.d("lineTotal") - it.d("discountPkr")), 14, Ui.INK, true));
        table.addView(r);
    }
    // Charges are listed after the items as "+" amounts, in insertion order.
    for (SkyDb.Row ch : db.query("SELECT * FROM billCharges WHERE billId=? ORDER BY id", String.valueOf(billId)))
        table.addView(Ui.small(act, ch.s("name") + ": +" + Ui.CUR + " " + Ui.money(ch.d("amountPkr"))));
    final TextView toggle = Ui.text(act, Str.t("v3121.item.details") + "  ▷", 14, Ui.BLUE, true);
    toggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // The table counts as open only when it is VISIBLE, so a tap on a collapsed table opens
        // it. The arrow text is rewritten to match.
        boolean open = table.getVisibility() != View.VISIBLE;
        table.setVisibility(open ? View.VISIBLE : View.GONE);
        toggle.setText(Str.t("v3121.item.details") + (open ? "  ▽" : "  ▷"));
    }});
    col.addView(toggle);
    col.addView(table);
}

/** Opening-balance card with edit/delete; null when the party has none. */
static LinearLayout openingCard(final MainActivity act, final boolean customer, final long partyId) {
    final SkyDb db = act.db;
    // A party with no opening row gets a null card, and callers must skip adding it.
    SkyDb.Row ob = db.partyOpening(customer ? "customer" : "supplier", partyId);
    if (ob == null) return null;
    // Any direction other than "payable", including an empty one, is shown as receivable.
    boolean receivable = !"payable".equals(ob.s("direction"));
    LinearLayout card = Ui.compactCard(act);
    card.addView(Ui.text(act, Str.t("ui.opening.balance.section"), 16, Ui.INK, true));
    // The amount is shown as an absolute value, because the direction word already tells which
    // side it is on.
    card.addView(Ui.small(act, Str.t(receivable ? "ui.opening.to.receive" : "ui.opening.to.give")
            + " • " + Ui.CUR + " " + Ui.money(Math.abs(ob.d("amountPkr")))
            + " • " + Ui.fmtDate(ob.s("balanceDate"))));
    card.addView(Ui.entryActions(act,
            new Runnable() { public void run() {
                act.guardEdit(new Runnable() { public void run() {
                    // Editing goes through the party form, which holds the opening-balance fields
                    // (see OpeningFields).
                    act.push(new MainActivity.SF() { public View create(MainActivity a) { return PartyFormScr.create(a, customer, partyId); } }); }}); } },
            Roles.mayDelete(act) ? new Runnable() { public void run() {
                act.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(act, Str.t("dialog.delete.opening.balance"), Str.t("dialog.opening.balance.will.be.removed"),
                            new Ui.ConfirmCb() { public void onYes() {
                                // After the delete, act.refresh rebuilds the current screen so the
                                // card disappears.
                                db.deletePartyOpening(customer ? "customer" : "supplier", partyId);
                                Ui.toast(act, Str.t("toast.deleted"));
                                act.refresh();
                            }});
                }});
            } } : null));
    return card;
}

/**
 * Draws a rounded card face with a coloured strip along the left edge and a thin border. The
 * radius (12dp) and strip width (4dp) are converted to pixels once, in the constructor.
 */
static class EdgeBg extends Drawable {
    private final int color, rad, edge;
    EdgeBg(MainActivity c, int color) {
        this.color = color; this.rad = Ui.dp(c, 12); this.edge = Ui.dp(c, 4);
    }
    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Ui.CARD);
        Path path = new Path();
        path.addRoundRect(new RectF(b), rad, rad, Path.Direction.CW);
        // Clipping to the rounded path makes the left strip follow the card's curved corners
        // instead of poking out as square corners.
        canvas.save(); canvas.clipPath(path);
        canvas.drawPath(path, p);
        Paint e = new Paint(Paint.ANTI_ALIAS_FLAG);
        e.setColor(color);
        canvas.drawRect(b.left, b.top, b.left + edge, b.bottom, e);
        // The clip is restored before the border stroke. A stroke is centred on the path, so the
        // clip would otherwise cut away its outer half.
        canvas.restore();
        Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
        s.setStyle(Paint.Style.STROKE); s.setStrokeWidth(1); s.setColor(Ui.BORDER);
        canvas.drawPath(path, s);
    }
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}

/** A one-line "N × bills • unallocated" chip under a payment row. */
static void allocChip(MainActivity act, LinearLayout col, SkyDb db, String kind, long ownerId) {
    // Allocation rows with a positive docId are counted as bills. A row with docId of zero or less
    // supplies the unallocated amount, and if there are several such rows the last one wins. For
    // example, rows (docId 7), (docId 9) and (docId 0, 150) give "2 × bills • unallocated: 150".
    int bills = 0; double unalloc = 0;
    for (SkyDb.Row a : Allocations.rowsFor(db, kind, ownerId)) {
        if (a.l("docId") > 0) bills++; else unalloc = a.d("amountPkr");
    }
    // No chip is drawn when nothing is allocated to a bill, even if there is an unallocated row.
    if (bills == 0) return;
    col.addView(Ui.small(act, bills + " × " + Str.t("alloc.bills") + " • " + Str.t("alloc.unalloc") + ": "
            + Ui.CUR + " " + Ui.money(unalloc)));
}

static void subLine(MainActivity act, LinearLayout l, String sub, String phone) {
    // Null and empty count the same for both values, which gives four cases: nothing, subtitle
    // only, phone only, or both on one row.
    boolean hasPhone = phone != null && !phone.isEmpty();
    boolean hasSub = sub != null && !sub.isEmpty();
    if (!hasPhone) {
        if (hasSub) l.addView(Ui.text(act, sub, 12, Ui.GREY, false));
        return;
    }
    if (!hasSub) {
        TextView pTv = Ui.text(act, phone, 12, Ui.GREY, false);
        // The phone is wrapped as left-to-right even when it stands alone, so its digits keep
        // their order in a right-to-left layout.
        l.addView(Ui.ltr(pTv));
        return;
    }
    LinearLayout r = Ui.row(act);
    r.addView(Ui.text(act, sub + " • ", 12, Ui.GREY, false));
    // The phone number is LTR — keep the digits in order.
    TextView pt = Ui.text(act, phone, 12, Ui.GREY, false);
    r.addView(Ui.ltr(pt));
    l.addView(r);
}

/** Call + WhatsApp reminder row. */
static LinearLayout contactRow(final MainActivity act, final String phone, final String reminder) {
    // The call button is always present. The reminder button is added only when reminder text is
    // given.
    LinearLayout r = Ui.row(act);
    Button call = Ui.smallButton(act, Str.t("ui.call"), Ui.GREEN);
    call.setLayoutParams(Ui.wrapBtnLp(act));
    call.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        if (phone == null || phone.trim().isEmpty()) { Ui.toast(act, Str.t("ui.no.phone.number.saved")); return; }
        // ACTION_DIAL only opens the dialer with the number filled in and places no call. A
        // failure to start it shows a toast instead of crashing.
        try { act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()))); }
        catch (Exception e) { Ui.toast(act, Str.t("toast.call.could.not.be.opened")); }
    }});
    // These zero-width, weight-1 params replace the earlier ones, so the call and reminder buttons
    // split the row evenly. The margins are then set on the same params object.
    call.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) call.getLayoutParams();
        lp.setMargins(Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 6), Ui.dp(act, 4));
        call.setLayoutParams(lp);
    }
    r.addView(call);
    if (reminder != null && !reminder.isEmpty()) {
        Button wa = Ui.smallButton(act, Str.t("ui.send.reminder.2"), Ui.GREEN);
        wa.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openReminder(act, phone, reminder); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 6), Ui.dp(act, 4));
        wa.setLayoutParams(lp);
        r.addView(wa);
    }
    return r;
}

/** Half-width row-button layout params. */
static LinearLayout.LayoutParams halfLp(MainActivity c) { return Ui.rowBtnLp(c); }

/** Shrinks the font half a step at a time until the whole label fits on a
 * single line. */
static void fitBarText(MainActivity ctx, TextView b, String label, float startSp, int maxPx) {
    float size = startSp;
    // The available width is maxPx less 28dp, but never below 30dp. For example, at a density of 3
    // with maxPx 418, the limit is 418 - 84 = 334 px.
    int avail = Math.max(maxPx - Ui.dp(ctx, 28), Ui.dp(ctx, 30));
    while (size > 11f && Ui.textW(ctx, label, size) > avail) size -= 0.5f;
    // The loop stops once size reaches 11, so the smallest size used is 11sp. Starting from 15, a
    // long label steps through 14.5, 14 and so on. A label still too wide at 11sp is cut to one
    // line by the single-line settings.
    b.setTextSize(size);
    b.setSingleLine(true);
    b.setMaxLines(1);
}

/** Detail-screen bottom bar: [left button][optional + circle][right button]. */
static LinearLayout detailBar(final MainActivity act, String leftLabel, int leftColor, final Runnable left,
                              String rightLabel, int rightColor, final Runnable right, final Runnable plusAct) {
    LinearLayout bar = Ui.bottomBar(act);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    int w = act.getResources().getDisplayMetrics().widthPixels;
    // Each side button's width is worked out by hand so fitBarText can shrink its label. For
    // example, at width 1080 and density 3, with the plus circle: (1080 - 60 - 135 - 24 - 24) / 2
    // = 418 px; without it: (1080 - 60 - 12) / 2 = 504 px.
    int half = plusAct != null ? (w - Ui.dp(act, 20) - Ui.dp(act, 45)
            - Ui.dp(act, 8) - Ui.dp(act, 8)) / 2
            : (w - Ui.dp(act, 20) - Ui.dp(act, 4)) / 2;
    Button l = Ui.barButton(act, leftLabel, leftColor);
    // Both side buttons use weight 1 at 48dp high, so they share whatever width the optional 45dp
    // circle leaves.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(act, 48), 1);
    lp.setMargins(0, 0, Ui.dp(act, 4), 0);
    l.setLayoutParams(lp);
    fitBarText(act, l, leftLabel, 15f, half);
    l.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { left.run(); } });
    bar.addView(l);
    if (plusAct != null) {
        LinearLayout plusBox = new LinearLayout(act);
        plusBox.setOrientation(LinearLayout.VERTICAL);
        plusBox.setGravity(Gravity.CENTER);
        // A corner radius of 999 is far larger than the 45dp box, so the rounded background draws
        // as a full circle.
        plusBox.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.BLUE, 999, act));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(Ui.dp(act, 45), Ui.dp(act, 45));
        plp.setMargins(Ui.dp(act, 4), 0, Ui.dp(act, 4), 0);
        plusBox.setLayoutParams(plp);
        // The circle holds the shared painted "+" icon.
        Ico plusIco = new Ico(act, 53);
        plusIco.color = Ui.BLUE;
        // The content description gives the icon-only circle a spoken label for accessibility
        // services.
        plusIco.setContentDescription(Str.t("ui.add"));
        plusBox.addView(plusIco, new LinearLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24)));
        plusBox.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { plusAct.run(); } });
        bar.addView(plusBox);
    }
    Button r = Ui.barButton(act, rightLabel, rightColor);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, Ui.dp(act, 48), 1);
    rp.setMargins(Ui.dp(act, 4), 0, 0, 0);
    r.setLayoutParams(rp);
    fitBarText(act, r, rightLabel, 15f, half);
    r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { right.run(); } });
    bar.addView(r);
    return bar;
}

/** Borderless flat icon+label cell. */
static LinearLayout flatCell(final MainActivity act, int iconCode, String label, final Runnable act2) {
    // The cell takes an equal share of its row by weight, and it centres its icon and label.
    LinearLayout cell = Ui.row(act);
    cell.setGravity(Gravity.CENTER);
    cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    Ico ico = new Ico(act, iconCode);
    ico.color = Ui.BLUE;
    ico.setContentDescription(label);
    cell.addView(ico, new LinearLayout.LayoutParams(Ui.dp(act, 20), Ui.dp(act, 20)));
    TextView tv = Ui.text(act, label, 14, Ui.INK, false);
    tv.setPadding(Ui.dp(act, 6), 0, 0, 0);
    float s = 14f;
    // The label may use up to half the screen width less 34dp. From 14sp it shrinks in 0.5 steps,
    // stopping at 11sp.
    int half = act.getResources().getDisplayMetrics().widthPixels / 2 - Ui.dp(act, 34);
    while (s > 11f && Ui.textW(act, label, s) > half) s -= 0.5f;
    tv.setTextSize(s);
    tv.setSingleLine(true);
    tv.setMaxLines(1);
    cell.addView(tv);
    // The action runs through Ui.safe, the same wrapper the save handlers in this class use.
    cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.safe(act, act2); } });
    return cell;
}

/** Short vertical dashed divider. */
static View dashDivider(MainActivity c) {
    // Four 4dp dots with 3dp gaps take 25dp, which fits inside the 28dp column and leaves the rest
    // as centring space.
    LinearLayout col = Ui.col(c);
    col.setGravity(Gravity.CENTER);
    col.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 1), Ui.dp(c, 28)));
    for (int i = 0; i < 4; i++) {
        View dot = new View(c);
        dot.setBackgroundColor(Ui.BORDER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 1), Ui.dp(c, 4));
        if (i > 0) lp.topMargin = Ui.dp(c, 3);
        dot.setLayoutParams(lp);
        col.addView(dot);
    }
    return col;
}

// ---- filter sheet --------------------------------------------------------

/**
 * One-select filter sheet for a party ledger: Kind (All + each kind present)
 * and Date (All / This month). `kindRef`/`dateRef` are written on Apply or
 * Reset; `onApply` re-renders.
 */
static void txFilterSheet(final MainActivity act, final long partyId,
                          final String[] kindRef, final String[] dateRef,
                          final Runnable onApply) {
    // Choices go into local copies first. Only Apply or Reset writes them back to kindRef and
    // dateRef, so closing the sheet any other way leaves the caller's filter unchanged.
    final String[] tkind = {kindRef[0]};
    final String[] tdate = {dateRef[0]};
    // Kinds actually present for this party.
    final List<String> kinds = new ArrayList<String>();
    // Only transactions flagged custParty with a matching partyId are scanned. Kinds are kept in
    // first-seen order, without duplicates.
    for (HomeScr.Tx t : HomeScr.collect(act.db)) {
        if (t.custParty && t.partyId == partyId && !kinds.contains(t.kind)) kinds.add(t.kind);
    }
    LinearLayout col = Ui.col(act);
    final List<TextView> kRows = new ArrayList<TextView>();
    final List<TextView> dRows = new ArrayList<TextView>();
    // The repaint only rewrites the labels. A tick marks the row whose value equals the pending
    // choice, and row 0 always stands for "all", stored as an empty kind.
    final Runnable paint = new Runnable() {
        public void run() {
            // Kind (single-select): All + each present kind.
            for (int i = 0; i < kRows.size(); i++) {
                // Kind rows are offset by one because row 0 is the "all" row, so kRows.get(i)
                // matches kinds.get(i - 1).
                String v = i == 0 ? "" : kinds.get(i - 1);
                kRows.get(i).setText((v.equals(tkind[0]) ? "✓ " : "") + (i == 0 ? Str.t("ui.all.2") : HomeScr.chipUrdu(v)));
            }
            // Date: All + This month.
            String[] dv = {"all", "month"};
            String[] dl = {Str.t("ui.all.2"), Str.t("ui.this.month")};
            for (int i = 0; i < dRows.size(); i++)
                dRows.get(i).setText((dv[i].equals(tdate[0]) ? "✓ " : "") + dl[i]);
        }
    };
    // Kind rows.
    TextView kAll = Ui.text(act, "", 15, Ui.INK, false);
    kAll.setPadding(Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10));
    kAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tkind[0] = ""; paint.run(); } });
    kRows.add(kAll); col.addView(kAll);
    for (int i = 0; i < kinds.size(); i++) {
        final String k = kinds.get(i);
        TextView rv = Ui.text(act, "", 15, Ui.INK, false);
        rv.setPadding(Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10));
        rv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tkind[0] = k; paint.run(); } });
        kRows.add(rv); col.addView(rv);
    }
    View sep = new View(act); sep.setBackgroundColor(Ui.BORDER);
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    slp.setMargins(0, Ui.dp(act, 6), 0, Ui.dp(act, 6)); sep.setLayoutParams(slp);
    col.addView(sep);
    // Date rows.
    final String[] dv = {"all", "month"};
    for (int i = 0; i < dv.length; i++) {
        final String d = dv[i];
        TextView dt = Ui.text(act, "", 15, Ui.INK, false);
        dt.setPadding(Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10));
        dt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tdate[0] = d; paint.run(); } });
        dRows.add(dt); col.addView(dt);
    }
    // The first paint labels every row and ticks the caller's current filter before the sheet
    // appears.
    paint.run();
    Ui.bottomSheet(act, Str.t("ui.filters"), col,
        Str.t("ui.reset"), new Runnable() { public void run() { kindRef[0] = ""; dateRef[0] = "all"; onApply.run(); } },
        Str.t("ui.apply"), new Runnable() { public void run() { kindRef[0] = tkind[0]; dateRef[0] = tdate[0]; onApply.run(); } });
}

// ---- shared single-line reminder -----------------------------------------
static String reminderText(MainActivity act, String name, double amount, boolean paidExtra) {
    // A non-blank custom template takes priority. String.replace swaps every occurrence of each
    // placeholder. A null name becomes empty, and the amount is formatted with the currency
    // prefix.
    String tpl = Profile.reminderTemplate(act);
    if (tpl != null && !tpl.trim().isEmpty()) {
        return tpl.replace("{name}", name == null ? "" : name)
                  .replace("{amount}", Ui.CUR + " " + Ui.money(amount))
                  .replace("{company}", Profile.company(act));
    }
    // Built from string resources by appending the pieces in order.
    String co = Profile.company(act);
    StringBuilder sb = new StringBuilder();
    sb.append(Str.t("document.assalam.o.alaikum")).append(name).append(Str.t("document.sahib"));
    // The company sentence is included only when a company name is set.
    if (!co.isEmpty()) sb.append(co).append(Str.t("document.a.polite.reminder"));
    // paidExtra picks the "overpaid by us" wording used for suppliers. Otherwise the "outstanding"
    // wording used for customers follows.
    if (paidExtra) {
        sb.append(Str.t("document.according.to.our.accounts")).append(Ui.CUR)
                .append(" ").append(Ui.money(amount)).append(Str.t("document.has.been.overpaid.by.us"));
    } else {
        sb.append(Str.t("document.according.to.our.accounts.you")).append(Ui.CUR)
                .append(" ").append(Ui.money(amount)).append(Str.t("document.is.outstanding.please.arrange.the"));
    }
    return sb.toString();
}

/**
 * WhatsApp reminder to a customer or supplier: pre-fills a wa.me chat, tries
 * the WhatsApp app first, then any handler, then falls back to a plain share
 * sheet.
 */
static void openReminder(MainActivity act, String phone, String message) {
    // A phone number that cannot be normalised skips the chat attempts and goes straight to the
    // plain share sheet.
    String num = waNumber(phone);
    if (!num.isEmpty()) {
        Intent wa = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + num + "?text=" + Uri.encode(message)));
        // Pinning the package targets the app directly. If it is not installed, startActivity
        // throws and the same intent is retried with no package.
        try { wa.setPackage("com.whatsapp"); act.startActivity(wa); return; }
        catch (Exception ignored) {
            try { wa.setPackage(null); act.startActivity(wa); return; } catch (Exception ignored2) { }
        }
    }
    // The share fallback carries only the message text, so the user has to pick the recipient by
    // hand.
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, message);
    try { act.startActivity(Intent.createChooser(share, Str.t("ui.send.reminder"))); }
    catch (Exception e) { Ui.toast(act, Str.t("toast.share.could.not.be.opened")); }
}

/**
 * Normalises a phone number for wa.me: digits only, Pakistan country code
 * (92), no leading zeros. Returns "" if it can't be a valid number.
 */
static String waNumber(String phone) {
    if (phone == null) return "";
    // Every non-digit is dropped first. For example, "0300-1234567" becomes "03001234567" and then
    // "923001234567", and "+92 300 1234567" becomes "923001234567" unchanged.
    String n = phone.replaceAll("[^0-9]", "");
    // A leading "00" international prefix is removed, so "0092..." becomes "92...".
    if (n.startsWith("00")) n = n.substring(2);
    if (n.startsWith("0")) n = "92" + n.substring(1);      // local → country code
    else if (n.length() == 10 && n.startsWith("3")) n = "92" + n; // 3xx… mobile
    // Results shorter than 10 digits are rejected. For example, "12345" returns "", which sends
    // openReminder to the share sheet.
    return n.length() >= 10 ? n : "";
}

// ---- remind-all-due --------------------------------------------------------

/** Walks every party with money due and opens a WhatsApp reminder for each,
 * one at a time, with skip. Uses the same openReminder as the per-row button. */
static void remindAllDue(final MainActivity act) {
    final SkyDb db = act.db;
    // Collect due parties: [name, phone, balance, isSupplier("1"/"0")].
    final List<String[]> due = new ArrayList<String[]>();
    // These thresholds match the due-mode list: customers above 0.005 and suppliers below -0.005.
    // Search text and group chips are not applied here.
    for (SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
        double bal = db.customerBalance(r.id);
        if (bal > 0.005) due.add(new String[]{r.s("name"), r.s("phone"), String.valueOf(bal), "0"});
    }
    for (SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
        double bal = db.supplierBalance(r.id);
        // Supplier amounts are stored already negated, so every entry holds a positive amount. The
        // "1" flag picks the overpaid wording later.
        if (bal < -0.005) due.add(new String[]{r.s("name"), r.s("phone"), String.valueOf(-bal), "1"});
    }
    // With no due parties the user only sees a toast, and no dialog is opened.
    if (due.isEmpty()) { Ui.toast(act, Str.t("v311.remind.none")); return; }
    // The index and the self-referencing step Runnable walk the list one dialog at a time. Each
    // button advances idx and calls step again.
    final int[] idx = {0};
    final Runnable[] step = new Runnable[1];
    step[0] = new Runnable() {
        public void run() {
            if (idx[0] >= due.size()) { Ui.toast(act, Str.t("v311.remind.done")); return; }
            final String[] e = due.get(idx[0]);
            // The amount was stored as a string and is parsed back here, with 0 as the fallback.
            final double amt = Ui.parse(e[2], 0);
            final boolean sup = "1".equals(e[3]);
            // The dialog text shows the party, the amount and its position. The third of five, for
            // example, reads "(3/5)".
            String msg = e[0] + " — " + Ui.CUR + " " + Ui.money(amt) + "  (" + (idx[0] + 1) + "/" + due.size() + ")";
            int rd = Profile.reminderDueDays(act);
            // The due-days setting is shown only when it is above zero, and only as information in
            // the dialog text.
            if (rd > 0) msg += "\n" + Str.t("v311.reminder.days") + ": " + rd;
            new AlertDialog.Builder(act)
                .setTitle(Str.t("v311.remind.all"))
                .setMessage(msg)
                .setPositiveButton(Str.t("ui.send.reminder.2"), new DialogInterface.OnClickListener() {
                    // Send opens the reminder and straight away queues the next dialog, so the
                    // next party is waiting when the user comes back from the messaging app.
                    public void onClick(DialogInterface d, int w) { openReminder(act, e[1], reminderText(act, e[0], amt, sup)); idx[0]++; step[0].run(); }})
                .setNeutralButton(Str.t("v311.remind.skip"), new DialogInterface.OnClickListener() {
                    // Skip moves on without sending. Close (the negative button) ends the walk,
                    // leaving the remaining parties unreminded.
                    public void onClick(DialogInterface d, int w) { idx[0]++; step[0].run(); }})
                .setNegativeButton(Str.t("ui.close"), null)
                .show();
        }
    };
    step[0].run();
}

// ---- shared amount entry with a date picker --------------------------------

/** Amount + date + note entry; onAmount gets the parsed amount, the note and
 * the chosen date (ISO yyyy-MM-dd). */
static interface AmountCb { void onAmount(double amount, String note, String date); }

/**
 * Without a write licence the method returns a created but never-shown dialog, so callers always
 * get a non-null dialog back.
 */
static AlertDialog amountDialog(final MainActivity act, String title, String prefill,
                                final MainActivity host, final AmountCb cb) {
    // A write path: refused without a write licence.
    if (!LicenseGuard.checkWrite(act)) return new AlertDialog.Builder(act).create();
    LinearLayout col = Ui.col(act);
    col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);

    // The date defaults to today, and the callback receives it as an ISO string.
    final Ui.DateField dateF = new Ui.DateField(act, SkyDb.today());
    col.addView(Ui.label(act, Str.t("ui.date.2")));
    col.addView(dateF.view);

    final EditText amt = Ui.input(act, Str.t("ui.amount.rupees"), true);
    // The prefill text goes into the field as given. The caller decides whether it is a suggested
    // amount or empty.
    amt.setText(prefill);
    EditText note = Ui.input(act, Str.t("ui.note.optional"), false);
    col.addView(Ui.label(act, Str.t("ui.amount.4"))); col.addView(amt);
    col.addView(note);

    final EditText fNote = note;
    AlertDialog dlg = new AlertDialog.Builder(act).setTitle(title).setView(col)
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // Checked before safe() so a repeated tap files nothing twice.
                if (!SaveGuard.begin(null)) return;
                Ui.safe(act, new Runnable() { public void run() {
                    // An empty or unreadable amount reaches the callback as 0, and the callback
                    // decides what to do with it.
                    double v = Ui.parse(amt.getText().toString(), 0);
                    cb.onAmount(v, fNote.getText().toString().trim(), dateF.getIso());
                }});
            }
        })
        .setNegativeButton(Str.t("ui.cancel"), null)
        .create();
    dlg.show();
    return dlg;
}

// ---- payment popup helpers -------------------------------------------------

/** A caption line above a payment-popup field. */
static TextView pLabel(MainActivity c, String s) {
    // The caption is small grey text with tight padding, sitting just above its field.
    TextView t = Ui.text(c, s, 13, Ui.GREY, false);
    t.setPadding(Ui.dp(c, 2), Ui.dp(c, 3), Ui.dp(c, 2), Ui.dp(c, 1));
    return t;
}

/** Date picker row, normalised to the popup's 40dp height. */
static void pDate(MainActivity c, Ui.DateField df) {
    // The date view is forced to one line with end ellipsis so a long formatted date cannot push
    // the popup's rows out of line.
    df.view.setTextSize(14);
    df.view.setTypeface(Fonts.primary(c, false));
    df.view.setMinHeight(Ui.dp(c, 40));
    df.view.setMinimumHeight(Ui.dp(c, 40));
    df.view.setPadding(Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10), Ui.dp(c, 6));
    df.view.setSingleLine(true);
    df.view.setMaxLines(1);
    df.view.setEllipsize(TextUtils.TruncateAt.END);
}

/** Bottom-only grey dotted line for a tap-to-type money field. */
static Drawable dottedUnderline(final MainActivity act) {
    return new Drawable() {
        @Override public void draw(Canvas canvas) {
            // The line is drawn one pixel above the bottom bound so the whole stroke stays inside
            // the drawable's bounds.
            Rect b = getBounds();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Ui.GREY);
            p.setStrokeWidth(Ui.dp(act, 1));
            // The dashes are 3dp long with 3dp gaps and start at phase 0.
            p.setPathEffect(new DashPathEffect(new float[]{ Ui.dp(act, 3), Ui.dp(act, 3) }, 0));
            canvas.drawLine(b.left, b.bottom - 1, b.right, b.bottom - 1, p);
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
}

/** Label → currency → numeric value on one line, the value over a dotted line. */
static LinearLayout pMoneyRow(MainActivity c, String label, EditText field) {
    LinearLayout row = Ui.row(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, Ui.dp(c, 2), 0, Ui.dp(c, 2));
    // The label takes all leftover width by weight. The currency mark and the fixed 132dp
    // right-aligned field sit after it.
    row.addView(Ui.text(c, label, 14, Ui.INK, false), Ui.lpW(1));
    TextView cur = Ui.text(c, Ui.CUR, 13, Ui.GREY, false);
    cur.setPadding(Ui.dp(c, 4), 0, Ui.dp(c, 4), 0);
    row.addView(cur);
    // The dotted drawable replaces the field's normal background, so only the bottom line is
    // shown.
    field.setBackground(dottedUnderline(c));
    field.setTextSize(16);
    field.setTypeface(Fonts.primary(c, false));
    field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    field.setSingleLine(true);
    field.setPadding(Ui.dp(c, 4), Ui.dp(c, 6), Ui.dp(c, 4), Ui.dp(c, 6));
    field.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 132), ViewGroup.LayoutParams.WRAP_CONTENT));
    row.addView(field);
    return row;
}

/** The popup's computed Total row. */
static LinearLayout pTotalRow(MainActivity c, TextView total) {
    LinearLayout row = Ui.row(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 4));
    row.addView(Ui.text(c, Str.t("ui.total.amount"), 14, Ui.INK, false), Ui.lpW(1));
    // The total is styled to match the other popup rows and ellipsised if the amount is too long
    // for one line.
    total.setTextSize(14);
    total.setTypeface(Fonts.primary(c, false));
    total.setSingleLine(true);
    total.setMaxLines(1);
    total.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(total);
    return row;
}

/** Party balance line: the amount is green when the office gets money and
 * red when it gives; a word names the side. */
static TextView pBalanceLine(MainActivity c, double bal, boolean customer) {
    String amt = Ui.CUR + " " + Ui.money(bal);
    String word = "";
    // Customers and suppliers use opposite signs. A customer balance of 500 is receivable, and a
    // supplier balance of 500 is payable while -500 is receivable. Zero gets no word.
    if (customer) { if (bal > 0) word = Str.t("ui.receivable"); else if (bal < 0) word = Str.t("ui.over.received"); }
    else { if (bal < 0) word = Str.t("ui.receivable"); else if (bal > 0) word = Str.t("ui.payable"); }
    String full = Str.t("ui.party.balance") + amt + word;
    TextView tv = Ui.text(c, full, 13, Ui.GREY, false);
    SpannableString ss = new SpannableString(full);
    int ai = full.indexOf(amt);
    // Zero counts as the getting side, so a settled balance shows its amount in green. For
    // example, a supplier balance of 200 is red and a customer balance of 0 is green.
    boolean get = customer ? bal >= 0 : bal <= 0;
    int color = get ? Ui.GREEN : Ui.RED;
    // Only the first occurrence of the amount text is coloured. If it cannot be found, the whole
    // line stays grey.
    if (ai >= 0) ss.setSpan(new ForegroundColorSpan(color), ai, ai + amt.length(), 0);
    tv.setText(ss);
    tv.setGravity(Gravity.END);
    tv.setPadding(Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2));
    return tv;
}

static TextView balanceLine(MainActivity c, String label, double v, int color) {
    // The label comes first and the amount follows, and only the amount takes the given colour.
    String amt = Ui.CUR + " " + Ui.money(v);
    String full = label + amt;
    TextView tv = Ui.text(c, full, 13, Ui.GREY, false);
    SpannableString ss = new SpannableString(full);
    int ai = full.indexOf(amt);
    if (ai >= 0) ss.setSpan(new ForegroundColorSpan(color), ai, ai + amt.length(), 0);
    tv.setText(ss);
    tv.setGravity(Gravity.END);
    tv.setPadding(Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2));
    return tv;
}

/** Remaining balance of the attached bill/order (if any) + the party's total
 * outstanding (green receive / red pay, settled = grey). */
static LinearLayout balanceBlock(MainActivity c, SkyDb db, boolean customer, long partyId,
                                 SkyDb.Row order, boolean billOrder) {
    LinearLayout col = Ui.col(c);
    if (order != null) {
        // The attached document's remaining amount comes from billDue for bills and orderDue for
        // purchase orders. It is red while more than 0.005 remains and green otherwise.
        double rem = billOrder ? db.billDue(order) : db.orderDue(order);
        col.addView(balanceLine(c, Str.t(billOrder ? "ui.bill.remaining.balance" : "ui.purchase.remaining.balance"),
                rem, rem > 0.005 ? Ui.RED : Ui.GREEN));
    }
    double total = customer ? db.customerBalance(partyId) : db.supplierBalance(partyId);
    double n = customer ? total : -total; // positive = the office receives
    // Balances within 0.005 of zero show the grey settled line. For example, a supplier total of
    // 300 gives n = -300, so the line shows 300 in red as money to pay.
    if (Math.abs(n) <= 0.005) {
        TextView t = Ui.text(c, Str.t("ui.accounts.settled"), 13, Ui.GREY, false);
        t.setGravity(Gravity.END);
        t.setPadding(Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2));
        col.addView(t);
    } else if (n > 0) {
        col.addView(balanceLine(c, Str.t("ui.total.outstanding.receive"), n, Ui.GREEN));
    } else {
        col.addView(balanceLine(c, Str.t("ui.total.outstanding.pay"), -n, Ui.RED));
    }
    return col;
}

/** Account picker styled for the payment popup. */
static android.widget.Button pPicker(MainActivity c, final long[] selected) {
    // The selected array is also read by the dialogs' save handlers as the chosen account id. The
    // picker is restyled to match the popup's other fields.
    android.widget.Button picker = BankScr.accountPicker(c, selected);
    picker.setTextSize(14);
    picker.setTypeface(Fonts.primary(c, false));
    picker.setMinHeight(Ui.dp(c, 44));
    picker.setMinimumHeight(Ui.dp(c, 44));
    picker.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.BORDER, 8, c));
    picker.setTextColor(Ui.INK);
    return picker;
}

/** Multiline description field. */
static void pNote(MainActivity c, EditText note) {
    note.setTextSize(16);
    note.setTypeface(Fonts.primary(c, false));
    // The note is a multi-line field at least 80dp high, with text starting at the top-left.
    note.setMinHeight(Ui.dp(c, 80));
    note.setGravity(Gravity.TOP | Gravity.START);
    note.setSingleLine(false);
    note.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
}

/** Payment-form Total watcher: Total = Amount (+ Discount when enabled),
 * recomputed whenever a field changes. */
static TextWatcher totalWatcher(final TextView total, final EditText amt,
                                final EditText disc, final boolean discMoves) {
    return new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) {
            // For example, an amount of 1000 and a discount of 50 give 1050 when discMoves is
            // true, and 1000 when it is false. Empty fields count as 0.
            double t = Ui.parse(amt.getText().toString(), 0)
                    + (discMoves ? Ui.parse(disc.getText().toString(), 0) : 0);
            total.setText(Ui.CUR + " " + Ui.money(t));
        }
    };
}

/** Amount + discount + account + note + date callback. */
static interface AmountCb2 { void onAmount(double a, double b, long accountId, String note, String date); }

static AlertDialog amountDialog2(final MainActivity act, String title, String prefill,
                                 final AmountCb2 cb) {
    // This shortest form passes no extra view to the overload below, which also asks for no
    // allocation section.
    return amountDialog2(act, title, prefill, null, cb);
}

static interface AmountCb3 { void onAmount(double a, double b, long accountId, String note, String date, List<Allocations.Alloc> allocs); }

/** Opt-in bill-wise allocation for the payment dialog. */
static class AllocSpec {
    /**
     * kind, partyId and positive choose which party's documents the allocation section offers.
     * positive sets the sign given to settleTotal.
     */
    final String kind;
    final long partyId;
    final boolean positive;
    AllocSpec(String k, long pid, boolean p) {
        this.kind = k; this.partyId = pid; this.positive = p;
    }
}

static AlertDialog amountDialog2(final MainActivity act, String title, String prefill, View extra,
                                 final AmountCb2 cb) {
    // This adapter runs the full dialog without allocations and drops the always-null allocation
    // list before calling the five-argument callback.
    return amountDialogImpl(act, title, prefill, extra, null,
            new AmountCb3() { public void onAmount(double a, double b, long ac, String nt, String dt, List<Allocations.Alloc> al) { cb.onAmount(a, b, ac, nt, dt); } });
}

static AlertDialog amountDialog2(final MainActivity act, String title, String prefill, View extra,
                                 AllocSpec spec, AmountCb3 cb) {
    return amountDialogImpl(act, title, prefill, extra, spec, cb, null, 0);
}

/** Opens with a preset date and account. */
static AlertDialog amountDialog2Preset(final MainActivity act, String title, String prefill, View extra,
                                       AllocSpec spec, AmountCb3 cb, String presetDate, long presetAccount) {
    return amountDialogImpl(act, title, prefill, extra, spec, cb, presetDate, presetAccount);
}

private static AlertDialog amountDialogImpl(final MainActivity act, String title, String prefill, View extra,
                                final AllocSpec spec, final AmountCb3 cb) {
    // This overload has no preset, so the date falls back to today and the account to 0.
    return amountDialogImpl(act, title, prefill, extra, spec, cb, null, 0);
}

private static AlertDialog amountDialogImpl(final MainActivity act, String title, String prefill, View extra,
                                final AllocSpec spec, final AmountCb3 cb,
                                String presetDate, final long presetAccount) {
    // A write path: refused without a write licence.
    if (!LicenseGuard.checkWrite(act)) return new AlertDialog.Builder(act).create();
    LinearLayout col = Ui.col(act);
    col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);

    // A null or empty presetDate falls back to today.
    final Ui.DateField dateF = new Ui.DateField(act, presetDate != null && !presetDate.isEmpty()
            ? presetDate : SkyDb.today());
    pDate(act, dateF);
    // Date as a foldable line whose summary is the formatted date.
    final EditText fDisc;
    // The date sits in a fold whose collapsed summary is the formatted date, read fresh each time
    // the fold is refreshed.
    FieldFoldUi ffP = FieldFoldUi.field(act, Str.t("ui.date.2"), false, new FieldFoldUi.Summary() {
        public String get() { return Ui.fmtDate(dateF.getIso()); }
    });
    ffP.body.addView(dateF.view);
    col.addView(ffP.row);
    col.addView(ffP.body);
    // Optional caller block, below the date.
    if (extra != null) col.addView(extra);
    final EditText amt = Ui.input(act, Str.t("ui.amount.4"), true);
    amt.setText(prefill);
    col.addView(pMoneyRow(act, Str.t("ui.amount.4"), amt));
    // The discount field is always created so the total watcher and save handler have a field to
    // read, even when the discount row is hidden.
    final EditText disc = Ui.input(act, "0", true);
    // Discount appears only when the setting allows it.
    final boolean discOn = Profile.discountDuringPayment(act);
    if (discOn) {
        // Discount fold; its summary is the money typed into it.
        final FieldFoldUi ffPDisc = FieldFoldUi.field(act, Str.t("document.discount.4"), false, new FieldFoldUi.Summary() {
            public String get() {
                double v = Ui.parse(disc.getText().toString(), 0);
                return v > 0 ? Ui.CUR + " " + Ui.money(v) : "";
            }
        });
        ffPDisc.body.addView(pLabel(act, Str.t("ui.discount.settlement.discount.reduces.the")));
        ffPDisc.body.addView(pMoneyRow(act, Str.t("document.discount.4"), disc));
        col.addView(ffPDisc.row); col.addView(ffPDisc.body);
        fDisc = disc;
        // Each discount change refreshes the fold's summary. A discount of 0 gives an empty
        // summary.
        disc.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { ffPDisc.refresh(); }
        });
    } else { fDisc = disc; }
    final TextView total = Ui.text(act, Ui.CUR + " " + Ui.money(0), 14, Ui.INK, false);
    col.addView(pTotalRow(act, total));
    // The total follows the amount, and also the discount when the setting is on. The direct
    // afterTextChanged call fills it in for the prefilled amount before the user types.
    TextWatcher tw = totalWatcher(total, amt, disc, discOn);
    amt.addTextChangedListener(tw);
    if (discOn) disc.addTextChangedListener(tw);
    tw.afterTextChanged(amt.getText());

    // The array starts at the preset account and is shared with the picker, whose choice the save
    // handler reads back through it.
    final long[] account = {presetAccount};
    col.addView(pPicker(act, account));
    final EditText note = Ui.input(act, Str.t("ui.note.optional"), false);
    pNote(act, note);
    // Summary: the typed note, truncated to 28 characters.
    final FieldFoldUi ffPNote = FieldFoldUi.field(act, Str.t("ui.description"), false, new FieldFoldUi.Summary() {
        public String get() {
            String n = note.getText().toString().trim();
            // For example, a 40-character note shows its first 28 characters followed by "…".
            return n.length() > 28 ? n.substring(0, 28) + "…" : n;
        }
    });
    ffPNote.body.addView(note);
    col.addView(ffPNote.row); col.addView(ffPNote.body);
    note.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) { ffPNote.refresh(); }
    });

    // Optional bill-wise allocation section.
    final Allocations.Section[] seller = {null};
    final EditText amtRef = amt, noteRef = note;
    if (spec != null) {
        final SkyDb db = act.db;
        Allocations.TotalSource src = new Allocations.TotalSource() { public double get() {
            double a = Ui.parse(amt.getText().toString(), 0);
            double d = Profile.discountDuringPayment(act) ? Ui.parse(disc.getText().toString(), 0) : 0;
            // The amount's sign follows spec.positive and the discount is added through
            // settleTotal. This is the same total the save handler uses when it builds the rows.
            return Allocations.settleTotal(spec.positive ? a : -a, d);
        }};
        // A new payment has no id yet and no existing allocations, so 0 and null are passed.
        // paymentEditDialog passes the real id and map instead.
        final Allocations.Section sec = Allocations.buildSection(act, db, spec.kind, spec.partyId, spec.positive, 0, null, src);
        seller[0] = sec;
        col.addView(sec.view);
        TextWatcher refresh = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { if (seller[0] != null) seller[0].refreshUnalloc(); }
        };
        // Every amount or discount edit refreshes the unallocated figure shown in the section.
        amt.addTextChangedListener(refresh);
        if (discOn) disc.addTextChangedListener(refresh);
    }

    AlertDialog dlg = new AlertDialog.Builder(act).setTitle(title)
        .setView(Ui.cappedScroll(act, col))
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // SaveGuard.begin is checked with a null argument before any reading of the
                // fields.
                if (!SaveGuard.begin(null)) return;
                Ui.safe(act, new Runnable() { public void run() {
                // Refuse a date inside a locked period.
                if (PeriodLock.refuseIfLocked(act, act.db, dateF.getIso(), "payment")) return;
                double a = Ui.parse(amtRef.getText().toString(), 0);
                // The discount counts only while the setting is on. When it is off, any text left
                // in the field is ignored.
                double dv = Profile.discountDuringPayment(act) ? Ui.parse(fDisc.getText().toString(), 0) : 0;
                // Build the allocation rows before any save so an over-allocation
                // blocks the whole entry.
                List<Allocations.Alloc> rows = null;
                if (spec != null && seller[0] != null) {
                    double total = Allocations.settleTotal(spec.positive ? a : -a, dv);
                    Allocations.Built b = Allocations.buildRows(act.db, spec.kind, spec.partyId, spec.positive, total, seller[0].collect(), 0);
                    // If the rows cannot be built, the user sees an over-allocation toast and the
                    // callback is never called, so nothing is saved.
                    if (b.error != null) {
                        Ui.toast(act, Str.t("alloc.over"));
                        return;
                    }
                    rows = b.rows;
                }
                // rows is null when no allocation spec was given. The note is trimmed, and the
                // date is passed as ISO.
                cb.onAmount(a, dv, account[0], noteRef.getText().toString().trim(), dateF.getIso(), rows);
            }});
            }
        })
        .setNegativeButton(Str.t("ui.cancel"), null)
        .create();
    // Keep the fields visible above the keyboard.
    if (dlg.getWindow() != null)
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    dlg.show();
    return dlg;
}

// ---- shared payment-row actions --------------------------------------------

/** Delete a payment row together with its allocations. */
static void deletePaymentRow(final MainActivity act, final boolean customer,
                             final SkyDb.Row p, final Runnable after) {
    final SkyDb db = act.db;
    // A payment dated inside a locked period is refused before anything is captured or deleted.
    if (PeriodLock.refuseIfLocked(act, db, p.s("paymentDate"), "payment")) return;
    final long pid = p.id;
    // The trash snapshot is taken before the transaction, while the payment row still exists.
    if (customer) Trash.capturePayment(db, pid);
    else Trash.captureSupplierPayment(db, pid);
    // The payment and its allocation lines are removed in one transaction, so either both go or
    // neither does.
    db.runInTxn(new Runnable() { public void run() {
        db.delete(customer ? "payments" : "supplierPayments", p.id);
        // Don't leave the payment's allocation lines behind.
        Allocations.deleteForPayment(db, customer ? "in" : "out", p.id);
    }});
    // The caller's callback replaces the default screen refresh when one is given.
    if (after != null) after.run(); else act.refresh();
}

/**
 * Tap a payment row → popup with the receipt/payment details, share/print
 * buttons, Edit and (when allowed) Delete.
 */
public static void paymentActionsDialog(final MainActivity act, final boolean customer,
                                        final SkyDb.Row p, final String partyName, final Runnable after) {
    final SkyDb db = act.db;
    // Edit and delete share this follow-up, falling back to act.refresh when the caller passed
    // none.
    final Runnable refreshAction = after != null ? after : new Runnable() { public void run() { act.refresh(); } };
    LinearLayout col = Ui.col(act);
    col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
    col.addView(Ui.text(act, partyName, 16, Ui.INK, true));
    // The discount is added in brackets only when it is above zero.
    col.addView(Ui.text(act, Ui.CUR + " " + Ui.money(p.d("amountPkr"))
            + (p.d("discountPkr") > 0 ? Str.t("ui.discount.2") + Ui.CUR + " " + Ui.money(p.d("discountPkr")) + ")" : ""),
            17, Ui.GREEN, true));
    // The detail line joins the receipt number, date, account name (account 0 when none is
    // stored), the bill or purchase number when one is attached, and the note when it is not
    // empty.
    col.addView(Ui.small(act, Str.t("ui.receipt.no") + Profile.docNo(act, "payment", "", p.id)
            + " • " + Ui.fmtDate(p.s("paymentDate"))
            + " • " + BankScr.accountName(act, p.isNull("accountId") ? 0 : p.l("accountId"))
            + (customer ? (p.isNull("billId") ? "" : Str.t("ui.bill.no") + Profile.docNo(act, "bill", "", p.l("billId")))
                        : (p.isNull("orderId") ? "" : Str.t("ui.purchase.no") + p.l("orderId")))
            + (p.s("note").isEmpty() ? "" : " • " + p.s("note"))));
    // Bill-wise allocations summary, if any.
    allocChip(act, col, db, customer ? "in" : "out", p.id);

    Button share = Ui.smallButton(act, Str.t("ui.share.2"), Ui.BLUE);
    share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // Share offers a rendered document through ShareUi.choose, with plain text as the other
        // choice. Both are built on tap, so they reflect the row as it was passed in.
        ShareUi.choose(act, new DocRender.Maker() { public DocRender.Doc make() { return Docs.paymentDoc(act, customer, p, partyName); } },
            new Runnable() { public void run() {
                DocRender.shareText(act, Str.td(customer ? "document.receipt" : "document.payment"), Docs.paymentText(act, customer, p, partyName));
            }});
    }});
    col.addView(share);
    // PDF receipt without opening Share first.
    Button printIt = Ui.smallButton(act, Str.t("ui.print.pdf"), Ui.GREY);
    printIt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // Printing skips the share chooser and renders the same payment document straight to PDF.
        DocRender.printPdf(act, Docs.paymentDoc(act, customer, p, partyName));
    }});
    col.addView(printIt);
    if (!customer) { // payment advice for the supplier
        Button adv = Ui.smallButton(act, Str.t("p11.advice"), Ui.BLUE);
        adv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ShareUi.choose(act, new DocRender.Maker() { public DocRender.Doc make() { return Docs.paymentAdviceDoc(act, p, partyName); } },
                new Runnable() { public void run() { DocRender.shareText(act, Str.t("p11.advice"), Docs.paymentAdviceText(act, p, partyName)); } });
        }});
        col.addView(adv);
    }
    if (!p.isNull("accountId") && p.l("accountId") > 0) { // deposit slip when banked
        Button dep = Ui.smallButton(act, Str.t("p11.deposit.slip"), Ui.BLUE);
        dep.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ShareUi.choose(act, new DocRender.Maker() { public DocRender.Doc make() { return Docs.depositSlipDoc(act, customer, p, partyName); } },
                new Runnable() { public void run() { DocRender.shareText(act, Str.t("p11.deposit.slip"), Docs.depositSlipText(act, customer, p, partyName)); } });
        }});
        col.addView(dep);
    }
    Button editB = Ui.smallButton(act, Str.t("ui.edit"), Ui.GREY);
    // The same refresh Runnable is passed to both edit and delete, so either one ends with the
    // caller's follow-up.
    final Runnable refresh = refreshAction;
    editB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        act.guardEdit(new Runnable() { public void run() {
            paymentEditDialog(act, customer ? "payments" : "supplierPayments", p, refresh);
        }});
    }});
    col.addView(editB);
    // The delete button exists only for roles allowed to delete. It still goes through guardEdit
    // and a confirmation first.
    if (Roles.mayDelete(act)) {
        Button delBtn = Ui.smallButton(act, Str.t("ui.delete"), Ui.RED);
        delBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            act.guardEdit(new Runnable() { public void run() {
                Ui.confirm(act,
                    Str.t(customer ? "dialog.delete.this.receipt" : "dialog.delete.this.payment"),
                    Str.t(customer ? "dialog.this.receipt.will.be.deleted" : "dialog.this.payment.will.be.deleted"),
                    new Ui.ConfirmCb() { public void onYes() {
                        deletePaymentRow(act, customer, p, refresh);
                    }});
            }});
        }});
        col.addView(delBtn);
    }
    // The dialog title joins the receipt or payment word with the same document number shown in
    // the detail line.
    new AlertDialog.Builder(act)
        .setTitle((customer ? Str.t("document.receipt") : Str.t("document.payment")) + " " + Profile.docNo(act, "payment", "", p.id))
        .setView(Ui.cappedScroll(act, col))
        .setNegativeButton(Str.t("ui.close"), null)
        .show();
}

/**
 * The receipts/payments edit popup: amount, discount, date, account and
 * description, with the balance context and (when no bill/order is attached)
 * the bill-wise allocation section.
 */
static void paymentEditDialog(final MainActivity act, final String table,
                              final SkyDb.Row p, final Runnable after) {
    final SkyDb db = act.db;
    final double oldAmt = p.d("amountPkr");
    // The field shows the absolute amount and the save handler puts the stored sign back, so an
    // edit cannot flip a refund into a receipt. For example, a stored -500 shows as 500, and
    // entering 450 saves -450.
    final boolean negative = oldAmt < 0; // stored negative = refund/reversal
    LinearLayout col = Ui.col(act);
    col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);

    final EditText amt = Ui.input(act, Str.t("ui.amount.4"), true);
    amt.setText(Ui.num(Math.abs(p.d("amountPkr"))));
    final EditText disc = Ui.input(act, "0", true);
    // The discount is prefilled from the row, unlike the new-payment dialog, where it starts at 0.
    disc.setText(Ui.num(p.d("discountPkr")));
    final Ui.DateField dateF = new Ui.DateField(act, p.s("paymentDate"));
    final long[] account = {p.isNull("accountId") ? 0 : p.l("accountId")};
    final EditText note = Ui.input(act, Str.t("ui.note.optional"), false);
    note.setText(p.s("note"));

    pDate(act, dateF);
    col.addView(pLabel(act, Str.t("ui.date.2"))); col.addView(dateF.view);
    // Attached bill/order, shown as balance context.
    boolean isSup = "supplierPayments".equals(table);
    // A null link counts as 0, meaning no bill or order is attached.
    long attached = isSup ? (p.isNull("orderId") ? 0 : p.l("orderId"))
                          : (p.isNull("billId") ? 0 : p.l("billId"));
    SkyDb.Row attachedOrder = attached > 0
            ? db.one("SELECT * FROM " + (isSup ? "supplierOrders" : "bills") + " WHERE id=?", String.valueOf(attached))
            : null;
    final boolean fNegative = negative;
    final SkyDb.Row fAttachedOrder = attachedOrder;
    final boolean fCustomer = !isSup;
    final long fPartyId = isSup ? p.l("supplierId") : p.l("customerId");
    // Remaining-balance context is shown for the attached document, if any, along with the party's
    // total outstanding.
    col.addView(balanceBlock(act, db, fCustomer, fPartyId, fAttachedOrder, !isSup));
    col.addView(pMoneyRow(act, Str.t("ui.amount.4"), amt));
    col.addView(pMoneyRow(act, Str.t("document.discount.4"), disc));
    final TextView total = Ui.text(act, Ui.CUR + " " + Ui.money(0), 14, Ui.INK, false);
    col.addView(pTotalRow(act, total));
    // The edit dialog always adds the discount to the total, whatever the discount-during-payment
    // setting is.
    TextWatcher tw = totalWatcher(total, amt, disc, true);
    amt.addTextChangedListener(tw); disc.addTextChangedListener(tw); tw.afterTextChanged(amt.getText());
    col.addView(pPicker(act, account));
    col.addView(pLabel(act, Str.t("ui.description"))); pNote(act, note); col.addView(note);

    // Bill-wise allocation on edit, only when no single bill/order is attached.
    final String akind = isSup ? "out" : "in";
    final long apid = isSup
            ? p.l("supplierId") : p.l("customerId");
    final long pid = p.id;
    final Allocations.Section[] asec = {null};
    // Bill-wise allocation is offered only when the payment is not tied to a single bill or order.
    if (attached == 0) {
        Map<String, Double> existing = Allocations.userMap(db, akind, pid);
        Allocations.TotalSource src = new Allocations.TotalSource() { public double get() {
            double a = Ui.parse(amt.getText().toString(), 0);
            double d = Ui.parse(disc.getText().toString(), 0);
            // The sign comes from the stored row, not from a spec. The allocation section is told
            // the side with !fNegative.
            return Allocations.settleTotal(fNegative ? -a : a, d);
        }};
        // Unlike the new-payment dialog, this passes the payment's own id and its current
        // allocations to the section.
        final Allocations.Section s = Allocations.buildSection(act, db, akind, apid, !fNegative, pid, existing, src);
        asec[0] = s;
        col.addView(s.view);
        TextWatcher rf = new TextWatcher() {
            public void beforeTextChanged(CharSequence s2, int a, int b, int c) {}
            public void onTextChanged(CharSequence s2, int a, int b, int c) {}
            public void afterTextChanged(Editable s2) { if (asec[0] != null) asec[0].refreshUnalloc(); }
        };
        amt.addTextChangedListener(rf); disc.addTextChangedListener(rf);
    }

    AlertDialog dlg = new AlertDialog.Builder(act).setTitle(Str.t("ui.edit.entry"))
        .setView(Ui.cappedScroll(act, col))
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { Ui.safe(act, new Runnable() { public void run() {
                double a = Ui.parse(amt.getText().toString(), 0);
                double dv = Ui.parse(disc.getText().toString(), 0);
                // A zero amount is accepted as long as there is a discount. For example, amount 0
                // with discount 20 saves, while both at 0 are refused.
                if (a <= 0 && dv <= 0) { Ui.toast(act, Str.t("toast.enter.an.amount")); return; }
                // Period lock on both the original and the new date, so an edit
                // can't move a row into or out of a locked period.
                if (PeriodLock.refuseIfLocked(act, db, p.s("paymentDate"), "payment")) return;
                if (PeriodLock.refuseIfLocked(act, db, dateF.getIso(), "payment")) return;
                ContentValues cv = new ContentValues();
                cv.put("amountPkr", fNegative ? -a : a);
                cv.put("discountPkr", dv);
                cv.put("paymentDate", dateF.getIso());
                cv.put("note", note.getText().toString().trim());
                // An account id of 0 or less is saved as NULL, so the row reads as having no
                // account.
                if (account[0] > 0) cv.put("accountId", account[0]); else cv.putNull("accountId");
                final ContentValues fcv = cv;
                // With allocations, the row update and the allocation rewrite share one
                // transaction. An over-allocation returns before anything is written.
                if (asec[0] != null) {
                    double total = Allocations.settleTotal(fNegative ? -a : a, dv);
                    Allocations.Built b = Allocations.buildRows(db, akind, apid, !fNegative, total, asec[0].collect(), pid);
                    if (b.error != null) { Ui.toast(act, Str.t("alloc.over")); return; }
                    final List<Allocations.Alloc> nr = b.rows;
                    db.runInTxn(new Runnable() { public void run() {
                        db.update(table, fcv, p.id);
                        Allocations.write(db, akind, pid, nr, Approvals.roleKey(act.role));
                    }});
                } else {
                    db.update(table, fcv, p.id);
                }
                Ui.toast(act, Str.t("toast.entry.updated"));
                // after is called without a null check, so callers of this dialog must pass a
                // non-null Runnable.
                after.run();
            }}); }})
        .setNegativeButton(Str.t("ui.cancel"), null)
        .create();
    if (dlg.getWindow() != null)
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    dlg.show();
}

/** Edit popup for a sale-return row, incl. the bag split (total/saleable/damaged). */
static void saleReturnEditDialog(final MainActivity act, final SkyDb.Row srt, final Runnable after) {
    final SkyDb db = act.db;
    LinearLayout col = Ui.col(act);
    col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
    final Ui.DateField dateF = new Ui.DateField(act, srt.s("returnDate"));
    // Every field is prefilled from the return row, with numbers formatted by Ui.num.
    final EditText bags = Ui.input(act, Str.t("ui.total.returned.bags"), true); bags.setText(Ui.num(srt.d("bags")));
    final EditText res = Ui.input(act, Str.t("ui.saleable.bags"), true); res.setText(Ui.num(srt.d("resaleableBags")));
    final EditText dmg = Ui.input(act, Str.t("ui.damaged.bags"), true); dmg.setText(Ui.num(srt.d("damagedBags")));
    final EditText rate = Ui.input(act, Str.t("ui.rate.per.bag.2"), true); rate.setText(Ui.num(srt.d("ratePkr")));
    final EditText note = Ui.input(act, Str.t("ui.note.optional"), false); note.setText(srt.s("note"));
    col.addView(Ui.label(act, Str.t("ui.return.date"))); col.addView(dateF.view);
    col.addView(Ui.label(act, Str.t("ui.total.returned.bags"))); col.addView(bags);
    col.addView(Ui.label(act, Str.t("ui.saleable.bags.will.return.to"))); col.addView(res);
    col.addView(Ui.label(act, Str.t("ui.damaged.bags"))); col.addView(dmg);
    col.addView(Ui.label(act, Str.t("ui.rate.per.bag.2"))); col.addView(rate);
    col.addView(Ui.label(act, Str.t("ui.note"))); col.addView(note);

    new AlertDialog.Builder(act).setTitle(Str.t("ui.edit.sale.return")).setView(Ui.cappedScroll(act, col))
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { Ui.safe(act, new Runnable() { public void run() {
                double b = Ui.parse(bags.getText().toString(), 0);
                double r = Ui.parse(res.getText().toString(), 0);
                double m = Ui.parse(dmg.getText().toString(), 0);
                double rt = Ui.parse(rate.getText().toString(), 0);
                // The bag total must be positive, and saleable plus damaged must equal it within
                // 0.001. For example, 10 = 7 + 3 is accepted, while 10 against 7 + 2 is refused.
                if (b <= 0) { Ui.toast(act, Str.t("toast.enter.the.returned.bags")); return; }
                if (Math.abs(r + m - b) > 0.001) { Ui.toast(act, Str.t("toast.saleable.damaged.must.equal.the")); return; }
                String newDate = dateF.getIso();
                // Both the original and the new return date are checked against locked periods,
                // and only after the inputs are valid.
                if (PeriodLock.refuseIfLocked(act, db, srt.s("returnDate"), "saleReturn")) return;
                if (PeriodLock.refuseIfLocked(act, db, newDate, "saleReturn")) return;
                // Unit cost: the return's own snapshot, else the bill line's,
                // else the current pool cost.
                long snap = -1;
                if (!srt.isNull("costPaisa") && srt.d("resaleableBags") > 0)
                    snap = Math.round(srt.d("costPaisa") / srt.d("resaleableBags"));
                if (snap < 0 && srt.l("billId") > 0) {
                    SkyDb.Row bi = db.one("SELECT costPaisa, bags, freeBags FROM billItems WHERE billId=? AND productId=?",
                            String.valueOf(srt.l("billId")), String.valueOf(srt.l("productId")));
                    if (bi != null && !bi.isNull("costPaisa")) {
                        double dd = bi.d("bags") + bi.d("freeBags");
                        // The bill line's cost is spread over paid plus free bags. For example,
                        // 12000 over 10 + 2 bags gives 1000.
                        if (dd > 0) snap = Math.round(bi.d("costPaisa") / dd);
                    }
                }
                // When neither snapshot is found, snap stays at -1 and the current pool cost for
                // the product is used.
                double snapUsed = snap >= 0 ? snap : CostPool.unitPaisa(db, srt.l("productId"));
                // The stored cost covers only the saleable bags. For example, 7 saleable bags at
                // 1000 give 7000, and damaged bags add nothing.
                long costAdd = Math.round(r * snapUsed);

                ContentValues cv = new ContentValues();
                cv.put("returnDate", newDate);
                cv.put("bags", b); cv.put("resaleableBags", r); cv.put("damagedBags", m);
                // The return's total value is all returned bags times the rate, damaged ones
                // included.
                cv.put("ratePkr", rt); cv.put("totalPkr", b * rt);
                cv.put("note", note.getText().toString().trim());
                cv.put("costPaisa", costAdd);
                db.update("saleReturns", cv, srt.id);
                // The linked stock adjustment is found through its note tag, which is the literal
                // "saleReturn#" followed by the return's id.
                SkyDb.Row adj = db.one("SELECT * FROM stockAdjustments WHERE note=?", "saleReturn#" + srt.id);
                int c = r > 0 ? 1 : (r == 0 ? 0 : -1);
                if (c > 0) {
                    // With saleable bags above zero, the existing adjustment is updated in place.
                    // If there is none, a new one is inserted with the same tag, with a unit price
                    // converted from paisa by dividing by 100.
                    if (adj != null) { ContentValues ac = new ContentValues();
                        ac.put("qtyChange", r); ac.put("adjDate", newDate); ac.put("costPaisa", costAdd); db.update("stockAdjustments", ac, adj.id); }
                    else { ContentValues ac = new ContentValues();
                        ac.put("productId", srt.l("productId")); ac.put("qtyChange", r); ac.put("adjDate", newDate);
                        ac.put("unitPricePkr", snapUsed / 100.0); ac.put("costPaisa", costAdd); ac.put("note", "saleReturn#" + srt.id); ac.put("createdAt", SkyDb.nowIso());
                        db.insert("stockAdjustments", ac); }
                }
                // When no bags are saleable, any linked adjustment is deleted, so no stock comes
                // back.
                if (c == 0 && adj != null) db.delete("stockAdjustments", adj.id);
                // The data generation counter is bumped after the writes.
                SkyDb.DATA_GEN++;
                Ui.toast(act, Str.t("toast.sale.return.updated"));
                after.run();
            }}); }})
        .setNegativeButton(Str.t("ui.cancel"), null)
        .show();
}

/** Opening-balance fields for the party form: amount, direction toggle, date. */
static class OpeningFields {
    EditText amt;
    Ui.DateField dateF;
    Button dirBtn;
    /**
     * A new party defaults to receivable. build overwrites this from the stored opening, if one
     * exists.
     */
    final boolean[] receivable = {true};

    /**
     * build must run before paintDir or apply, because it creates the amount field, direction
     * button and date field that they use.
     */
    void build(final MainActivity act, LinearLayout col, SkyDb.Row ob) {
        if (ob != null) receivable[0] = !"payable".equals(ob.s("direction"));
        col.addView(Ui.label(act, Str.t("ui.opening.balance.section")));
        col.addView(Ui.small(act, Str.t("ui.opening.balance.hint")));
        amt = Ui.input(act, Str.t("ui.opening.balance.amount"), true);
        // A stored amount of zero leaves the field empty rather than showing 0.
        if (ob != null && Math.abs(ob.d("amountPkr")) > 0) amt.setText(Ui.num(Math.abs(ob.d("amountPkr"))));
        col.addView(Ui.label(act, Str.t("ui.opening.balance.amount")));
        col.addView(amt);
        dirBtn = Ui.smallButton(act, "", Ui.GREEN);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(act, 2), 0, Ui.dp(act, 6));
        dirBtn.setLayoutParams(lp);
        paintDir(act);
        dirBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each tap flips the direction and repaints the button's text and colour to match.
            receivable[0] = !receivable[0];
            paintDir(act);
        }});
        col.addView(dirBtn);
        // The stored date is used when present. Otherwise the field starts at today.
        dateF = new Ui.DateField(act, ob != null && !ob.s("balanceDate").isEmpty() ? ob.s("balanceDate") : SkyDb.today());
        col.addView(Ui.label(act, Str.t("ui.opening.balance.date")));
        col.addView(dateF.view);
    }

    void paintDir(MainActivity act) {
        dirBtn.setText(Str.t(receivable[0] ? "ui.opening.to.receive" : "ui.opening.to.give"));
        Ui.paintButton(dirBtn, receivable[0] ? Ui.GREEN : Ui.RED);
        dirBtn.setTextColor(Color.WHITE);
    }

    void apply(SkyDb db, String partyType, long partyId) {
        // A party id of zero or less is skipped, so nothing is written for a party that has no id
        // yet. An empty amount is saved as 0.
        if (partyId <= 0) return;
        db.savePartyOpening(partyType, partyId, Ui.parse(amt.getText().toString(), 0),
                receivable[0] ? "receivable" : "payable", dateF.getIso(), "");
    }
}

}
