/*
 * Builds the scrollable add/edit form for a customer account (C true) or a supplier account (C
 * false), where edit 0 means a new account and any positive edit is the row id to load and update.
 * Fields are prefilled from the stored row and then wrapped in collapsible folds that start open
 * only when they already hold a value. Selections made in dialogs (price list, province) live in
 * one-element arrays so the listeners can change them and the save handler can read them. Save
 * writes the party row first, then syncs the default address, custom fields and opening balance
 * against the resulting id.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Add/edit form for a customer or supplier account. */
class PartyFormScr {
public static View create(final MainActivity a, final boolean C, final long edit) {
        a.setHelpKey("partyform");
        final SkyDb db = a.db;
        // A new account is gated by the party-count check for its kind, while editing needs only
        // write permission; either failure replaces the whole form with the restricted view.
        if (edit == 0) { if (!LicenseGuard.checkParty(a, C)) return LicenseGuard.restrictedView(a, C ? Str.t("ui.new.customer") : Str.t("ui.new.supplier")); }
        else if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("ui.edit.account.2"));
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, edit == 0 ? (C ? Str.t("ui.new.customer") : Str.t("ui.new.supplier")) : Str.t("ui.edit.account")));
        final EditText nm = Ui.input(a, Str.t("ui.name"), false);
        final EditText ph = Ui.input(a, Str.t("ui.phone.number"), false);
        final EditText cy = Ui.input(a, Str.t("ui.city"), false);
        final EditText ct = Ui.input(a, Str.t("ui.type.shopkeeper.contractor.walk.in"), false);
        final EditText ad = Ui.input(a, Str.t("ui.delivery.address.where.goods.are"), false);
        final EditText nt = Ui.input(a, Str.t("ui.note"), false);
        final EditText cl = Ui.input(a, Str.t("ui.credit.limit.rupees.0.no"), true); // credit limit
        final EditText pd = Ui.input(a, Str.t("ui.payment.terms.days.0.immediate"), true); // payment terms
        // A one-element array so the dialog listener and save handler can change the chosen list
        // id after the form is built.
        final long[] pry = {0}; // per-party price list (0 = none)
        // NTN/CNIC field exists only when the FBR module is entitled.
        final EditText ntn = FbrCore.entitled(a) ? Ui.input(a, Str.t("fbr.party.ntn"), false) : null;
        // Starts empty for new accounts; an empty value later shows the placeholder label and
        // leaves the province fold closed.
        final String[] provFbr = { "" };
        if (edit > 0) {
            SkyDb.Row r = db.one(C ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(edit));
            if (r != null) {
                nm.setText(r.s("name")); ph.setText(r.s("phone")); nt.setText(r.s("note"));
                ad.setText(r.s("shipAddress")); // delivery address prefill
                // prefill credit & terms (blank when not set)
                if (r.d("creditLimitPkr") > 0) cl.setText(Ui.num(r.d("creditLimitPkr")));
                if (r.d("paymentTermsDays") > 0) pd.setText(Ui.num(r.d("paymentTermsDays")));
                if (C) { cy.setText(r.s("city")); ct.setText(r.s("customerType")); }
                // If reading priceListId throws, the exception is swallowed and the selection
                // stays 0, shown as "none".
                try { pry[0] = r.l("priceListId"); } catch (Exception ignored) {}
                if (ntn != null) ntn.setText(r.s("ntn"));
                // Read even when the module is not entitled, but only shown and saved when ntn
                // exists.
                provFbr[0] = r.s("province");
            }
        }
        // one-tap import of name and phone from the phone's contacts
        Button pick = Ui.bigButton(a, Str.t("ui.pick.from.phone.book"), Ui.ORANGE);
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each value is applied only when non-empty, so a contact with no number keeps
            // whatever phone was already typed.
            a.pickContact((MainActivity.ContactCb) (name, phone) -> { // fill name + phone
                if (!name.isEmpty()) nm.setText(name);
                if (!phone.isEmpty()) ph.setText(phone);
            });
        }});
        p.addView(pick);
        p.addView(Ui.label(a, Str.t("ui.name"))); p.addView(nm);
        p.addView(Ui.label(a, Str.t("ui.phone.number"))); p.addView(ph);
        if (C) { // City / Customer type, each in its own collapsible field.
            FieldFoldUi fCity = FieldFoldUi.field(a, Str.t("ui.city"), false, new FieldFoldUi.Summary() { public String get() { String v = cy.getText().toString().trim(); return v; }});
            fCity.body.addView(cy); p.addView(fCity.row); p.addView(fCity.body);
            // Opened here, after prefill, so an edited customer with a city shows it expanded.
            if (!cy.getText().toString().trim().isEmpty()) fCity.setOpen(true);
            FieldFoldUi fType = FieldFoldUi.field(a, Str.t("ui.customer.type"), false, new FieldFoldUi.Summary() { public String get() { String v = ct.getText().toString().trim(); return v; }});
            fType.body.addView(ct); p.addView(fType.row); p.addView(fType.body);
            if (!ct.getText().toString().trim().isEmpty()) fType.setOpen(true);
        }
        // Group is a typed free-text assignment, with suggestions from the
        // groups already used on customers and suppliers.
        LinearLayout grp = Ui.col(a);
        String grpStart = "";
        // The current group is read with its own query because TagField takes the starting text as
        // an argument.
        if (edit > 0) { SkyDb.Row cur = db.one(C ? "SELECT groupName FROM customers WHERE id=?" : "SELECT groupName FROM suppliers WHERE id=?", String.valueOf(edit)); if (cur != null) grpStart = cur.s("groupName"); }
        final EditText fGroup = TagField.add(a, grp, Str.t("v310.group"), Str.t("v310.group.pick"),
            "SELECT DISTINCT groupName AS v FROM customers WHERE groupName IS NOT NULL AND groupName<>'' UNION "
            + "SELECT DISTINCT groupName AS v FROM suppliers WHERE groupName IS NOT NULL AND groupName<>'' ORDER BY v", grpStart);
        FieldFoldUi fGrp = FieldFoldUi.field(a, Str.t("v310.group"), false, new FieldFoldUi.Summary() { public String get() { String v = fGroup.getText().toString().trim(); return v; }});
        fGrp.body.addView(grp); p.addView(fGrp.row); p.addView(fGrp.body);
        if (!fGroup.getText().toString().trim().isEmpty()) fGrp.setOpen(true);
        // This party's FBR province + NTN/CNIC, only when the FBR module is entitled.
        if (ntn != null) {
            // The label falls back to the translated placeholder only for display; provFbr itself
            // stays empty until a province is chosen.
            String provInit = provFbr[0].isEmpty() ? Str.t("fbr.province") : provFbr[0];
            TextView pv = Ui.text(a, provInit, 15f, Ui.INK, false);
            pv.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 10));
            FieldFoldUi fProv = FieldFoldUi.field(a, Str.t("fbr.party.province"), false, new FieldFoldUi.Summary() { public String get() { return provFbr[0]; }});
            pv.setOnClickListener(new View.OnClickListener() { public void onClick(View q) {
                new android.app.AlertDialog.Builder(a).setTitle(Str.t("fbr.party.province"))
                    .setItems(FbrCore.PROVINCES, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int i) {
                            // Stores the chosen province, updates the label and refreshes the fold
                            // summary so the collapsed row shows the new value.
                            provFbr[0] = FbrCore.PROVINCES[i]; pv.setText(provFbr[0]); fProv.refresh();
                        }}).show();
            }});
            fProv.body.addView(pv); p.addView(fProv.row); p.addView(fProv.body);
            if (!provFbr[0].isEmpty()) fProv.setOpen(true);
            FieldFoldUi fNtn = FieldFoldUi.field(a, Str.t("fbr.party.ntn"), false, new FieldFoldUi.Summary() { public String get() { String v = ntn == null ? "" : ntn.getText().toString().trim(); return v; }});
            fNtn.body.addView(ntn); p.addView(fNtn.row); p.addView(fNtn.body);
            if (!ntn.getText().toString().trim().isEmpty()) fNtn.setOpen(true);
        }
        // Addresses: the primary delivery box, plus (when editing) the party's
        // saved addresses. Save syncs the default partyAddresses row from the box.
        FoldUi faddr = FoldUi.group(a, Str.t("v3111.addresses"), false);
        p.addView(faddr.row); p.addView(faddr.body);
        {
            faddr.body.addView(Ui.label(a, Str.t("ui.delivery.shipping.address.optional")));
            faddr.body.addView(ad); // where this party's goods go
            if (edit > 0) {
                faddr.body.addView(Ui.text(a, Str.t("v3111.addresses"), 17f, Ui.BLUE, true));
                final LinearLayout addrBox = Ui.col(a);
                faddr.body.addView(addrBox);
                // The runnable is held in an array so it can pass itself to paint and the address
                // dialog as the repaint callback after changes.
                final Runnable[] paintAddr = new Runnable[1];
                paintAddr[0] = new Runnable() { public void run() { PartyAddressesUi.paint(a, db, C, edit, addrBox, paintAddr[0]); } };
                paintAddr[0].run();
                Button nadd = Ui.bigButton(a, Str.t("v3111.add.address"), Ui.GREEN);
                nadd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    PartyAddressesUi.editDialog(a, db, C, edit, 0, paintAddr[0]);
                } });
                faddr.body.addView(nadd);
                // The addresses fold opens when the delivery box has text or at least one
                // partyAddresses row exists for this party.
                if (!ad.getText().toString().trim().isEmpty()
                        || !db.query("SELECT id FROM partyAddresses WHERE partyKind=? AND partyId=?",
                                C ? "customer" : "supplier", String.valueOf(edit)).isEmpty()) faddr.setOpen(true);
            }
        }
        if (Parts.on(a, "creditControl")) { // credit limit and payment terms
            // The collapsed summary shows currency and amount only for a limit above zero; zero or
            // unparsable input leaves it blank.
            FieldFoldUi fCredit = FieldFoldUi.field(a, Str.t("ui.credit.limit.optional"), false, new FieldFoldUi.Summary() { public String get() { double v = Ui.parse(cl.getText().toString(), 0); return v > 0 ? Ui.CUR + " " + Ui.money(v) : ""; }});
            fCredit.body.addView(cl); p.addView(fCredit.row); p.addView(fCredit.body);
            if (Ui.parse(cl.getText().toString(), 0) > 0) fCredit.setOpen(true);
            FieldFoldUi fTerms = FieldFoldUi.field(a, Str.t("ui.payment.terms.days.optional"), false, new FieldFoldUi.Summary() { public String get() { double v = Ui.parse(pd.getText().toString(), 0); return v > 0 ? Ui.num(v) : ""; }});
            fTerms.body.addView(pd); p.addView(fTerms.row); p.addView(fTerms.body);
            if (Ui.parse(pd.getText().toString(), 0) > 0) fTerms.setOpen(true);
        }
        // per-party price list, shown only with the priceLists part
        final FieldFoldUi[] fPl = new FieldFoldUi[1];
        // The button is always built, because the paint runnable and listener refer to it, but it
        // is added to the page only with the priceLists part.
        final Button pbtn = Ui.bigButton(a, "", Ui.GREY);
        final Runnable paintPry = new Runnable() { public void run() {
            SkyDb.Row r = pry[0] > 0 ? db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(pry[0])) : null;
            pbtn.setText(Str.t("pl.party.label") + ": " + (r == null ? Str.t("pl.party.none") : r.s("name")));
        }};
        paintPry.run();
        pbtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final java.util.List<SkyDb.Row> lists = db.query(
                "SELECT * FROM priceLists WHERE kind=? AND isActive=1 ORDER BY isDefault DESC, id", C ? "sale" : "purchase");
            // Slot 0 is the "none" entry, so the array is one longer than the query result and
            // each list sits one index higher.
            String[] names = new String[lists.size() + 1];
            names[0] = Str.t("pl.party.none");
            for (int i = 0; i < lists.size(); i++) names[i + 1] = lists.get(i).s("name");
            new android.app.AlertDialog.Builder(a).setTitle(Str.t("pl.party.label"))
                .setItems(names, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    // Maps the tapped row back to a list: w 0 clears to 0, and w 2 picks
                    // lists.get(1).
                    pry[0] = w == 0 ? 0 : lists.get(w - 1).id;
                    paintPry.run();
                    if (fPl[0] != null) fPl[0].refresh();
                }}).show();
        }});
        if (Parts.on(a, "priceLists")) {
            // The summary runs a query each time it is asked, so it always reflects the current
            // selection.
            FieldFoldUi fPl0 = FieldFoldUi.field(a, Str.t("pl.party.label"), false, new FieldFoldUi.Summary() { public String get() { SkyDb.Row r = pry[0] > 0 ? db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(pry[0])) : null; return r == null ? "" : r.s("name"); }});
            fPl[0] = fPl0;
            fPl0.body.addView(pbtn); p.addView(fPl0.row); p.addView(fPl0.body);
        }
        // Long notes are cut for the collapsed row: a 40-character note shows its first 28
        // characters followed by an ellipsis.
        FieldFoldUi fNote = FieldFoldUi.field(a, Str.t("ui.note"), false, new FieldFoldUi.Summary() { public String get() { String v = nt.getText().toString().trim(); return v.length() > 28 ? v.substring(0, 28) + "…" : v; }});
        fNote.body.addView(nt); p.addView(fNote.row); p.addView(fNote.body);
        if (!nt.getText().toString().trim().isEmpty()) fNote.setOpen(true);
        // Custom fields (extra) — values persist per-account
        final ExtraFields.Holder xfParty = ExtraFields.captureBox(a, "party", C ? "customer" : "supplier", edit);
        if (xfParty.view != null) { // opens when any custom field is filled
            FoldUi fExtra = FoldUi.group(a, Str.t("fold.custom.fields"), false);
            p.addView(fExtra.row); p.addView(fExtra.body);
            fExtra.body.addView(xfParty.view);
            for (EditText ft : xfParty.texts) {
                // Stops at the first filled text, since one is enough to open the fold; null
                // entries are skipped.
                if (ft != null && !ft.getText().toString().trim().isEmpty()) { fExtra.setOpen(true); break; }
            }
        }
        // Opening balance
        SkyDb.Row ob = edit > 0 ? db.partyOpening(C ? "customer" : "supplier", edit) : null;
        final PartiesScr.OpeningFields openingF = new PartiesScr.OpeningFields();
        FoldUi fOpen = FoldUi.group(a, Str.t("fold.opening"), false);
        p.addView(fOpen.row); p.addView(fOpen.body);
        final LinearLayout openBody = Ui.col(a);
        fOpen.body.addView(openBody);
        if (edit > 0) {
            openingF.build(a, openBody, ob);
            // Math.abs makes a negative opening amount open the fold as well as a positive one.
            if (ob != null && Math.abs(ob.d("amountPkr")) > 0) fOpen.setOpen(true);
        } else {
            openingF.build(a, openBody, null); // new account: nothing to show yet
        }

        Button sv = Ui.bigButton(a, Str.t("ui.save.4"), Ui.BLUE);
        sv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // When SaveGuard.begin returns false the tap is ignored and nothing is written.
            if (!SaveGuard.begin(v)) return;
            // An empty name stops the save before any database write, with a toast.
            String nmv = nm.getText().toString().trim(); if (nmv.isEmpty()) { Ui.toast(a, Str.t("toast.a.name.is.required.2")); return; }
            ContentValues c = new ContentValues();
            c.put("name", nmv); c.put("phone", ph.getText().toString().trim()); c.put("shipAddress", ad.getText().toString().trim());
            c.put("note", nt.getText().toString().trim()); c.put("creditLimitPkr", Ui.parse(cl.getText().toString(), 0));
            // Terms are stored as a whole number of days; the parsed double is cast to int,
            // dropping any fraction.
            c.put("paymentTermsDays", (int) Ui.parse(pd.getText().toString(), 0));
            c.put("priceListId", pry[0]);
            c.put("groupName", fGroup.getText().toString().trim()); // typed group assignment
            // Province and NTN are written only when the FBR field exists, so otherwise an update
            // leaves the stored values as they were.
            if (ntn != null) { c.put("province", provFbr[0]); c.put("ntn", ntn.getText().toString().trim()); }
            // City and type exist only on customers, so suppliers never get these columns.
            if (C) { c.put("city", cy.getText().toString().trim()); c.put("customerType", ct.getText().toString().trim()); }
            long pid = edit;
            // createdAt is set only on insert, and the new row's id replaces the 0 so later steps
            // can attach to it.
            if (edit == 0) { c.put("createdAt", SkyDb.nowIso()); pid = db.insert(C ? "customers" : "suppliers", c); }
            else db.update(C ? "customers" : "suppliers", c, edit);
            // Runs after the insert or update so pid names an existing party; the box text becomes
            // the default address.
            PartyAddressesUi.syncDefaultFromShip(db, C, pid, ad.getText().toString().trim());
            xfParty.save(db, pid); // custom fields
            final long fpid = pid;
            // The opening balance goes last, through Ui.safe, after the party row and its extras
            // are written.
            Ui.safe(a, new Runnable() { public void run() { openingF.apply(db, C ? "customer" : "supplier", fpid); } });
            Ui.toast(a, Str.t("toast.saved.3")); a.back(); }});
        p.addView(sv);
        Button bk = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); }});
        p.addView(bk);
        return Ui.scroll(a, p);
    }

}
