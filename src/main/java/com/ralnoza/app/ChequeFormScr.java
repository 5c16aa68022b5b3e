/*
 * Builds the screen for entering a new cheque or editing an existing one, as a page of inputs with
 * a Cancel/Save bar underneath. The current selections (direction, party kind, party, status,
 * linked payment) live in one-element arrays that the click listeners change, and two Runnables
 * repaint the party and link buttons from them. On save it checks the party and the amount, then
 * writes one row to the cheques table: it inserts when editId is 0 and updates that id otherwise.
 * If the status has just become cleared and a party id is set, it passes control to
 * ChequesScr.offerPayment before going back.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Cheque entry form. Only registers the cheque; when a cheque is newly marked cleared,
 *  recording a payment is offered (via ChequesScr). */
class ChequeFormScr {
    public static View create(final MainActivity a, final long editId) {
        a.setHelpKey("chequeform");
        final SkyDb db = a.db;
        // The write check runs before anything else, so without write access the caller gets the
        // restricted view and no form is built.
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("ui.cheque.entry"));
        // The existing row is loaded only for a positive editId; when old is null every field
        // below falls back to its default.
        final SkyDb.Row old = editId > 0
                ? db.one("SELECT * FROM cheques WHERE id=?", String.valueOf(editId)) : null;

        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t(editId == 0 ? "ui.record.new.cheque" : "ui.edit.cheque")));
        page.addView(Ui.small(a, Str.t("ui.remember.this.is.only.a")));

        // ---- state ----
        final String[] dir = {old != null ? old.s("direction") : "in"};
        // Single-element arrays let the anonymous listeners reassign these values, and the save
        // handler reads the same arrays, so they are the only record of what the user picked.
        final String[] kind = {old != null ? old.s("partyKind") : "customer"};
        final long[] partyId = {old != null ? old.l("partyId") : 0};
        final String[] status = {old != null ? old.s("status") : "open"};
        final String[] linkKind = {old != null ? old.s("linkedKind") : ""};
        // A linkId of 0 means no link; linkKind is kept empty at the same time and is set only
        // together with a positive id.
        final long[] linkId = {old != null ? old.l("linkedId") : 0};

        // ---- direction: in (received) / out (given) ----
        final Button[] dirPills = Ui.pillPair(a, Str.t("ui.received.given.by.customer"), Str.t("ui.issued.given.by.us"));
        // Only the value "out" selects the second pill; any other stored direction shows as
        // received.
        Ui.paintPills(dirPills, "out".equals(dir[0]) ? 1 : 0);
        dirPills[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dir[0] = "in"; Ui.paintPills(dirPills, 0); }});
        dirPills[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dir[0] = "out"; Ui.paintPills(dirPills, 1); }});
        page.addView(Ui.label(a, Str.t("ui.cheque.type"))); page.addView(Ui.pillRow(a, dirPills));

        // ---- party kind: customer / supplier / other ----
        LinearLayout kRow = Ui.row(a);
        // kBtns, kKeys and kLbls are index-aligned, so button i sets kind to kKeys[i].
        final Button[] kBtns = new Button[3];
        final String[] kKeys = {"customer", "supplier", "other"};
        final String[] kLbls = {Str.t("ui.customer"), Str.t("ui.supplier"), Str.t("ui.other")};
        for (int i = 0; i < 3; i++) {
            kBtns[i] = Ui.smallButton(a, kLbls[i], Ui.GREY);
            kBtns[i].setLayoutParams(Ui.chipLp(a, i == 0)); kRow.addView(kBtns[i]);
        }
        page.addView(Ui.label(a, Str.t("ui.party.type"))); page.addView(kRow);

        final Button partyBtn = Ui.bigButton(a, Str.t("ui.select.party"), Ui.ORANGE);
        final EditText nameI = Ui.input(a, Str.t("ui.write.the.party.name"), false);
        if (old != null && "other".equals(kind[0])) nameI.setText(old.s("partyName"));
        page.addView(partyBtn); page.addView(nameI);

        // linked payment (reference only)
        final Button linkBtn = Ui.bigButton(a, Str.t("ui.linked.payment.none"), Ui.GREY);
        // Shows the link reference when linkId is positive, e.g. kind "receipt" and id 12 gives
        // the reference text, the receipt label, the number text, 12 and the touch-to-change hint.
        // Any kind other than "receipt" is labelled as a payment.
        final Runnable paintLink = new Runnable() { public void run() {
            linkBtn.setText(linkId[0] > 0 ? Str.t("ui.reference") + (Str.t("receipt".equals(linkKind[0])
                    ? "document.receipt" : "document.payment")) + Str.t("ui.no") + linkId[0]
                    + Str.t("ui.touch.to.change") : Str.t("ui.select.linked.payment.optional")); } };

        // party paint + pickers
        final Runnable paintKind = new Runnable() { public void run() {
            // Highlights the chosen kind in blue and shows either the free-text name field (kind
            // "other") or the party picker button, never both.
            for (int i = 0; i < 3; i++)
                Ui.paintButton(kBtns[i], kKeys[i].equals(kind[0]) ? Ui.BLUE : Ui.GREY);
            boolean other = "other".equals(kind[0]);
            nameI.setVisibility(other ? View.VISIBLE : View.GONE);
            partyBtn.setVisibility(other ? View.GONE : View.VISIBLE);
            if (!other) {
                if (partyId[0] > 0) {
                    // Any kind other than customer reads from suppliers; if the row no longer
                    // exists the button shows "#" plus the id instead of a name.
                    SkyDb.Row p = db.one("SELECT name FROM "
                            + ("customer".equals(kind[0]) ? "customers" : "suppliers") + " WHERE id=?",
                            String.valueOf(partyId[0]));
                    partyBtn.setText(Str.t("customer".equals(kind[0]) ? "ui.customer.3" : "document.supplier")
                            + (p != null ? p.s("name") : "#" + partyId[0]));
                } else partyBtn.setText(Str.t("customer".equals(kind[0]) ? "ui.select.customer" : "ui.select.supplier"));
            }
        } };
        for (int i = 0; i < 3; i++) { final int fi = i;
            kBtns[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Switching kind clears the party and the link, because those ids point into a
                // different table.
                kind[0] = kKeys[fi]; partyId[0] = 0; linkId[0] = 0; linkKind[0] = ""; paintKind.run(); paintLink.run(); }});
        }
        partyBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Lists every customer or supplier sorted by name; the dialog index maps straight to
            // this list.
            final List<SkyDb.Row> parties = db.query(
                    "SELECT id, name FROM " + ("customer".equals(kind[0]) ? "customers" : "suppliers")
                    + " ORDER BY name");
            // With no parties there is nothing to pick, so only a toast is shown and no dialog
            // opens.
            if (parties.isEmpty()) { Ui.toast(a, Str.t("toast.no.party.exists")); return; }
            String[] names = new String[parties.size()];
            for (int i = 0; i < parties.size(); i++) names[i] = parties.get(i).s("name");
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.party"))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) {
                            // Picking the same party again keeps the link, while picking a
                            // different party drops it, since the link belongs to the old party's
                            // payments.
                            if (partyId[0] != parties.get(i).id) { linkId[0] = 0; linkKind[0] = ""; }
                            partyId[0] = parties.get(i).id; paintKind.run(); paintLink.run(); }
                    }).show();
        }});

        // amount / bank / number / dates
        final Ui.MoneyField amt = Ui.moneyInput(a, Str.t("ui.cheque.amount"));
        if (old != null) amt.et.setText(Ui.num(old.d("amountPkr")));
        final EditText bankI = Ui.input(a, Str.t("ui.bank.name"), false);
        if (old != null) bankI.setText(old.s("bankName"));
        final EditText noI = Ui.input(a, Str.t("ui.cheque.number"), false);
        if (old != null) noI.setText(old.s("chequeNo"));
        // Both dates default to today for a new cheque, or when the stored date is empty.
        final Ui.DateField chqDate = new Ui.DateField(a, old != null
                && !old.s("chequeDate").isEmpty() ? old.s("chequeDate") : SkyDb.today());
        final Ui.DateField dueDate = new Ui.DateField(a, old != null
                && !old.s("dueDate").isEmpty() ? old.s("dueDate") : SkyDb.today());
        page.addView(Ui.label(a, Str.t("ui.amount.4"))); page.addView(amt.view);
        page.addView(Ui.label(a, Str.t("ui.bank.name"))); page.addView(bankI);
        page.addView(Ui.label(a, Str.t("ui.cheque.number"))); page.addView(noI);
        page.addView(Ui.label(a, Str.t("ui.cheque.date.2"))); page.addView(chqDate.view);
        page.addView(Ui.label(a, Str.t("ui.clearing.due.date"))); page.addView(dueDate.view);

        // status: open (default) / cleared / bounced
        final Button[] stPills = Ui.pillPair(a, Str.t("document.open"), Str.t("ui.cleared.2"));
        final Button bncBtn = Ui.smallButton(a, Str.t("ui.mark.bounced"), Ui.GREY);
        Ui.paintPills(stPills, "cleared".equals(status[0]) ? 1 : 0);
        // Bounced is not one of the two pills; it shows as a red bounced button with the open pill
        // selected. Every status handler repaints both the pills and this button, so only one
        // state is ever marked.
        if ("bounced".equals(status[0])) { Ui.paintButton(bncBtn, Ui.RED); Ui.paintPills(stPills, 0); }
        stPills[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            status[0] = "open"; Ui.paintPills(stPills, 0); Ui.paintButton(bncBtn, Ui.GREY); }});
        stPills[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            status[0] = "cleared"; Ui.paintPills(stPills, 1); Ui.paintButton(bncBtn, Ui.GREY); }});
        bncBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            status[0] = "bounced"; Ui.paintPills(stPills, 0); Ui.paintButton(bncBtn, Ui.RED); }});
        page.addView(Ui.label(a, Str.t("document.status.2"))); page.addView(Ui.pillRow(a, stPills)); page.addView(bncBtn);

        // linked payment picker — a reference-only link listing recent receipts/payments of the party
        linkBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A link needs a customer or supplier id, because "other" parties have no payment
            // table to search.
            if (partyId[0] == 0 || "other".equals(kind[0])) { Ui.toast(a, Str.t("toast.for.a.link.first.select")); return; }
            final boolean cust = "customer".equals(kind[0]);
            // Offers the 20 most recent entries by id, taken from payments for customers or from
            // supplierPayments for suppliers.
            final List<SkyDb.Row> pays = cust
                    ? db.query("SELECT id, amountPkr, paymentDate FROM payments WHERE customerId=? ORDER BY id DESC LIMIT 20",
                            String.valueOf(partyId[0]))
                    : db.query("SELECT id, amountPkr, paymentDate FROM supplierPayments WHERE supplierId=? ORDER BY id DESC LIMIT 20",
                            String.valueOf(partyId[0]));
            List<String> opts = new ArrayList<String>();
            // "None" sits at index 0, so dialog index i maps to pays.get(i - 1); e.g. i = 3 picks
            // the third payment, pays.get(2).
            opts.add(Str.t("ui.none"));
            for (SkyDb.Row p : pays)
                opts.add(Str.t(cust ? "document.receipt" : "document.payment") + Str.t("ui.no") + p.id + " \u2022 "
                        + Ui.fmtDate(p.s("paymentDate")) + " \u2022 " + Ui.CUR + " " + Ui.money(p.d("amountPkr")));
            new AlertDialog.Builder(a).setTitle(Str.t("ui.linked.payment.reference.only"))
                    .setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) {
                            if (i == 0) { linkId[0] = 0; linkKind[0] = ""; }
                            else { linkId[0] = pays.get(i - 1).id; linkKind[0] = cust ? "receipt" : "payment"; }
                            paintLink.run(); }
                    }).show();
        }});
        page.addView(Ui.label(a, Str.t("ui.linked.payment.optional.display.only"))); page.addView(linkBtn);

        final EditText noteI = Ui.input(a, Str.t("ui.note.optional"), false);
        if (old != null) noteI.setText(old.s("note"));
        page.addView(Ui.label(a, Str.t("ui.note"))); page.addView(noteI);

        // The first paint runs after all views and listeners exist, so an edited cheque opens with
        // its party and link labels filled in.
        paintKind.run(); paintLink.run();

        // ---- bottom bar ----
        LinearLayout bottom = Ui.bottomBar(a);
        Button cancel = Ui.barButton(a, Str.t("ui.cancel"), Ui.GREY);
        // Cancel leaves without writing anything.
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); }});
        bottom.addView(cancel, Ui.barBtnLp(a));
        Button save = Ui.barButton(a, Str.t("ui.save.cheque"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                String pname;
                // An "other" party needs a typed name; customers and suppliers need a selected id,
                // and the name is then read fresh from the table.
                if ("other".equals(kind[0])) {
                    pname = nameI.getText().toString().trim();
                    if (pname.isEmpty()) { Ui.toast(a, Str.t("ui.write.the.party.name")); return; }
                } else {
                    if (partyId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.party.first")); return; }
                    SkyDb.Row pr = db.one("SELECT name FROM "
                            + ("customer".equals(kind[0]) ? "customers" : "suppliers") + " WHERE id=?",
                            String.valueOf(partyId[0]));
                    // The name is stored as a snapshot on the cheque; if the party row is missing
                    // an empty string is saved.
                    pname = pr != null ? pr.s("name") : "";
                }
                double amount = amt.value();
                // Zero or negative amounts are rejected before any values are built.
                if (amount <= 0) { Ui.toast(a, Str.t("toast.enter.an.amount")); return; }
                ContentValues v = new ContentValues();
                v.put("direction", dir[0]);
                v.put("partyKind", kind[0]);
                v.put("partyId", partyId[0]);
                v.put("partyName", pname);
                v.put("amountPkr", amount);
                v.put("bankName", bankI.getText().toString().trim());
                v.put("chequeNo", noI.getText().toString().trim());
                v.put("chequeDate", chqDate.getIso());
                v.put("dueDate", dueDate.getIso());
                v.put("status", status[0]);
                // Without a link, linkedKind is stored as NULL and linkedId as 0, which also
                // clears a link on an edited row.
                if (linkId[0] > 0) { v.put("linkedKind", linkKind[0]); v.put("linkedId", linkId[0]); }
                else { v.putNull("linkedKind"); v.put("linkedId", 0); }
                v.put("note", noteI.getText().toString().trim());
                long savedId;
                // createdAt is written only on insert, so an update leaves the original value in
                // place; savedId always names the row just written.
                if (editId == 0) { v.put("createdAt", SkyDb.nowIso()); savedId = db.insert("cheques", v); }
                else { db.update("cheques", v, editId); savedId = editId; }
                Ui.toast(a, Str.t("toast.cheque.saved.register.only.no"));
                // When newly marked cleared, offer to record a payment for it.
                boolean justCleared = "cleared".equals(status[0])
                        && (old == null || !"cleared".equals(old.s("status")));
                // justCleared is true only for a new cheque saved as cleared, or an edit that
                // moved from another status to cleared. Re-saving a cheque that was already
                // cleared just goes back. A positive partyId is also required, so parties without
                // an id skip the offer.
                if (justCleared && partyId[0] > 0) {
                    // Going back is passed in as the continuation, so this screen closes after the
                    // payment offer instead of right away.
                    ChequesScr.offerPayment(a, savedId, new Runnable() { public void run() { a.back(); } });
                } else a.back();
            }});
        }});
        bottom.addView(save, Ui.barBtnLp(a));

        // The form page and the bottom bar are combined into the single view this method returns.
        return Ui.withBar(a, page, bottom);
    }
}
