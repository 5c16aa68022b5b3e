package com.ralnoza.app;

import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PurchaseFormScr {
    /** GRN id handed over when a goods receipt is turned into a new purchase; the next new form consumes it. */
    public static long pendingGrnId = 0;

    /**
     * Sums only checked payment lines. A blank or unparsable amount counts as 0.
     */
    static double paySum(List<PayLine> lines) {
        double creditAmount = 0;
        for (PayLine line : lines) if (line.chk.isChecked()) {
            creditAmount += Ui.parse(line.amtEt.getText().toString(), 0);
        }
        return creditAmount;
    }

    public static View create(final MainActivity activity, final long editId) {
        return create(activity, editId, 0);
    }

    public static View create(final MainActivity activity, final long editId, final long preSupplierId) {
        activity.setHelpKey("purchases");
        final SkyDb db = activity.db;
        final boolean isEdit = editId > 0;
        final boolean isNew = editId == 0;
        // Only a brand-new form consumes the handed-over GRN id. It is cleared at once so that a
        // later new purchase does not prefill from the same receipt again. An edit never reads or
        // clears it.
        final long grnId = isNew ? pendingGrnId : 0;
        if (isNew) pendingGrnId = 0;
        /* one key per opened form lets a repeated save reuse the first order */
        final String idemOpKey = "purchase-" + java.util.UUID.randomUUID().toString();
        final boolean[] saveNewAfter = {false};
        /* read-only licences get a restricted view instead of the form */
        if (!LicenseGuard.checkWrite(activity)) return LicenseGuard.restrictedView(activity, Str.t("ui.purchase.3"));
        // delivery-address handling only when the profile prints a ship-to address
        final boolean shopMode = Profile.printShipAddress(activity);
        /* dense, compact purchase-entry page */
        LinearLayout page = Ui.page(activity);
        /* title row */
        LinearLayout titleRow = Ui.row(activity);
        titleRow.addView(Ui.pageTitle(activity,
            isNew ? Str.t("ui.new.purchase")
                  : Str.t("ui.edit.purchase") + Profile.docNo(activity, "purchase", "", editId)));
        /* settings shortcut on the title row */
        titleRow.addView(Ui.iconButton(activity, 6, Ui.GREY, Str.t("ui.settings.2"), new View.OnClickListener() {
            public void onClick(View v) { activity.push(new MainActivity.SF() {
                public View create(MainActivity a) { return SettingsScr.create(a); }
            }); }
        }));
        page.addView(titleRow);

        // selected supplier id
        final long[] supId = {preSupplierId};
        /* choose between on-account credit purchase and cash purchase */
        final boolean[] isCash = {false};
        /* Tracks automatic cash-payment line changes so they do not retrigger themselves. */
        final boolean[] cashSync = {false};
        // Open a dialog-style picker; keep the field display-only and avoid keyboard jumps.
        final EditText supSearch = Ui.input(activity, Str.t("ui.type.the.supplier.s.name"), false);
        // Not focusable, so a tap opens the picker instead of the keyboard.
        supSearch.setFocusable(false);
        // selector contents are shown inside a small picker dialog
        final LinearLayout supResults = Ui.col(activity);
        // search box and dialog of the supplier picker
        final android.app.AlertDialog[] supDlg = {null};
        final EditText supPickSearch = Ui.input(activity, Str.t("ui.type.the.supplier.s.name"), false);
        // validation message under the supplier field, hidden until Save finds no supplier
        final TextView supErrTv = Ui.text(activity, "", 14, Ui.RED, true);
        supErrTv.setVisibility(View.GONE);
        supErrTv.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2),
                            Ui.dp(activity, 4), Ui.dp(activity, 2));
        // set while the supplier name is filled in programmatically
        final boolean[] supPicking = {false};
        /* bill-to name typically matches the supplier and remains editable */
        final EditText billingNameEt = Ui.input(activity, Str.t("ui.billing.name.optional"), false);
        /* bill-to phone */
        final EditText phoneEt = Ui.input(activity, Str.t("ui.phone.number"), false);
        /* delivery address stays separate from the supplier address */
        final EditText shipEt = Ui.input(activity, Str.t("ui.delivery.address.optional"), false);
        /* compact purchase date initialized to today */
        final Ui.DateField dateF = new Ui.DateField(activity, SkyDb.today());

        // dynamic purchase rows
        /* each draft carries the live editing widgets for one material row */
        final List<Draft> drafts = new ArrayList<Draft>();
        final LinearLayout itemsCol = Ui.col(activity);

        final TextView totalTv = Ui.text(activity, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 18, Ui.BLUE, true);
        /* total-quantity label shown beneath the item list */
        final TextView countTv = Ui.text(activity, Str.t("ui.total.count.0"), 16, Ui.INK, true);
        final TextView balanceTv = Ui.text(activity, "", 24, Ui.RED, true);
        /* payment due date box */
        final TextView dueBox = Ui.text(activity, "", 16, Ui.INK, false);
        dueBox.setBackgroundColor(0xFFFFFFFF);
        dueBox.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 12),
                          Ui.dp(activity, 10), Ui.dp(activity, 12));
        /* supplier balance and overdue context */
        final TextView ctxTv = Ui.text(activity, "", 15, Ui.RED, true);

        /* optional note field at the end of the purchase entry */
        final EditText noteEt = Ui.input(activity, Str.t("ui.note.optional"), false);

        /* payment-terms selection starts from the default active term */
        final long[] termId = {0};
        final int[] termDays = {0};
        final Button termBtn = Ui.bigButton(activity, Str.t("ui.payment.terms.2"), Ui.GREY);
        SkyDb.Row firstTerm = db.defaultTerm();
        if (firstTerm != null) {
            termId[0] = firstTerm.id;
            termDays[0] = (int) firstTerm.l("days");
            termBtn.setText(Str.t("ui.terms") + firstTerm.s("name"));
        }
        // with payment terms switched off no term applies
        final boolean termsOn = Profile.paymentTerms(activity);
        // With payment terms off, the default term is dropped as well, so no term or due date is
        // saved.
        if (!termsOn) { termId[0] = 0; termDays[0] = 0; }

        /* fold handles so listeners can refresh the fold summaries */
        final FieldFoldUi[] ffDateH = new FieldFoldUi[1];
        final FieldFoldUi[] ffTermsH = new FieldFoldUi[1];
        final FieldFoldUi[] ffDueH = new FieldFoldUi[1];
        termBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* choosing terms recalculates the due date from the selected day count */
                /* payment-term choices come from the same records managed in settings */
                // Read term rows in one stable order so the picker and defaults stay predictable.
                final List<SkyDb.Row> terms = db.query(
                    "SELECT * FROM paymentTerms WHERE isActive=1 ORDER BY sortOrder");
                if (terms.isEmpty()) { Ui.toast(activity, Str.t("toast.no.terms.exist.add.them")); return; }
                String[] names = new String[terms.size()];
                for (int i = 0; i < terms.size(); i++)
                    names[i] = terms.get(i).s("name") + " ("
                             + terms.get(i).l("days") + Str.t("ui.days.2");
                new android.app.AlertDialog.Builder(activity).setTitle(Str.t("ui.payment.terms.2"))
                    .setItems(names, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            termId[0] = terms.get(w).id;
                            termDays[0] = (int) terms.get(w).l("days");
                            termBtn.setText(Str.t("ui.terms") + terms.get(w).s("name"));
                            dueBox.setText(Str.t("ui.payment.due.date")
                                + Ui.fmtDate(SkyDb.addDays(dateF.getIso(), termDays[0])));
                            if (ffTermsH[0] != null) ffTermsH[0].refresh();
                            if (ffDueH[0] != null) ffDueH[0].refresh();
                        }
                    }).show();
            }
        });

        /* payment rows capture account and paid amount */
        // Keep pay lines in one typed list so validation and saving can inspect their checkbox state.
        final List<PayLine> payLines = new ArrayList<PayLine>();
        final LinearLayout payBox = Ui.col(activity);
        final Button addPayBtn = Ui.smallButton(activity, Str.t("ui.add.payment.type"), Ui.GREEN);

        final Runnable updateTotal = new Runnable() { public void run() {
            double total = 0, qty = 0, n = 0;
            for (Draft dd : drafts) {
                /* a blank quantity counts as zero */
                double q = Ui.parse(dd.qtyEt.getText().toString(), 0);
                double r = Ui.parse(dd.rateEt.getText().toString(), 0);
                double amt = q * r;
                total += amt; qty += q; n++;
                // Numbering counts every draft, manual rows included, but only material rows show
                // a title. Manual rows have no titleTv.
                if (dd.titleTv != null) dd.titleTv.setText("#" + (int) n + " " + dd.itemName);
                dd.totalTv.setText(Ui.CUR + " " + Ui.money(amt));
                /* live arithmetic makes the amount easy to verify at a glance */
                dd.arithTv.setText(Ui.num(q) + " " + dd.unit + " × "
                    + Ui.CUR + " " + Ui.money(r) + " = " + Ui.CUR + " " + Ui.money(amt));
            }
            /* reflect the current items, payments and credit total in one place */
            totalTv.setText(Str.t("ui.total.amount.payable.to.supplier")
                + Ui.CUR + " " + Ui.money(total) + Str.t("ui.total.quantity") + Ui.num(qty));
            countTv.setText(Str.t("ui.total.count") + Ui.num(qty));
            // keep the due-date display in sync with the selected payment terms
            String due = SkyDb.addDays(dateF.getIso(), termDays[0]);
            dueBox.setText(Str.t("ui.payment.due.date") + Ui.fmtDate(due));
            if (ffDateH[0] != null) ffDateH[0].refresh();
            if (ffTermsH[0] != null) ffTermsH[0].refresh();
            if (ffDueH[0] != null) ffDueH[0].refresh();
            /* outstanding amount: saved settlements when editing, current payment lines when new */
            double paid = editId > 0 ? db.orderSettled(editId) : paySum(payLines);
            double outstanding = total - paid;
            balanceTv.setText(Str.t("document.balance.payable.2")
                + Ui.CUR + " " + Ui.money(Math.max(0, outstanding)));
            balanceTv.setTextColor(outstanding > 0 ? Ui.RED : Ui.GREEN);
            /* supplier balance and overdue days provide context for the same party */
            if (supId[0] > 0) {
                double sb = db.supplierBalance(supId[0]);
                String s = Str.t("ui.supplier.balance") + Ui.CUR + " " + Ui.money(sb)
                    + (sb > 0 ? Str.t("ui.payable") : sb < 0 ? Str.t("ui.overpaid") : "");
                if (editId > 0) {
                    SkyDb.Row or = db.one(
                        "SELECT dueDate FROM supplierOrders WHERE id=?", String.valueOf(editId));
                    // Dates are ISO strings, so the string comparison orders them by date. Overdue
                    // days are whole days from integer division; for example, a due date three
                    // days before today gives 3. The note appears only while something is still
                    // outstanding.
                    if (or != null && !or.s("dueDate").isEmpty()
                            && or.s("dueDate").compareTo(SkyDb.today()) < 0
                            && outstanding > 0)
                        s += Str.t("ui.overdue") + ((SkyDb.parseDate(SkyDb.today())
                            .getTimeInMillis() - SkyDb.parseDate(or.s("dueDate"))
                            .getTimeInMillis()) / 86400000L) + Str.t("ui.days");
                }
                ctxTv.setText(s);
            } else ctxTv.setText("");
            /* cash purchase of a new order: the first payment line follows the total */
            if (isCash[0] && editId == 0 && !payLines.isEmpty()) {
                final boolean[] syncing = cashSync;
                if (!syncing[0]) {
                    syncing[0] = true;
                    PayLine payment = payLines.get(0);
                    if (!payment.chk.isChecked()) {
                        payment.chk.setChecked(true);
                        payment.amtEt.setEnabled(true);
                    }
                    // A negative total is written as 0 on the cash line.
                    String amount = Ui.num(Math.max(0, total));
                    if (!payment.amtEt.getText().toString().equals(amount))
                        payment.amtEt.setText(amount);
                    syncing[0] = false;
                }
            }
        }};
        // Mark dirty and refresh every derived total from the same field-entry path.
        final TextWatcher dirty = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                activity.setFormDirty(true); updateTotal.run();
            }
        };

        /* set once the billing phone is edited; from then autofill leaves the phone
            and delivery address alone. The name still autofills when left blank. */
        final boolean[] partyPhTouched = {false};
        final Runnable fillParty = new Runnable() { public void run() {
            if (supId[0] <= 0) return;
            SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supId[0]));
            if (s == null) return;
            // The billing name is filled only when it is blank. Phone and address are filled only
            // until the phone has been edited.
            if (billingNameEt.getText().toString().trim().isEmpty()) billingNameEt.setText(s.s("name"));
            if (!partyPhTouched[0]) {
                phoneEt.setText(s.s("phone"));
                /* delivery address only when the profile prints it */
                if (shopMode) shipEt.setText(s.s("shipAddress"));
            }
        }};

        // Show the selected supplier's name in the display-only field.
        final Runnable setSupLabel = new Runnable() { public void run() {
            if (supId[0] > 0) {
                /* a selected party immediately clears any stale validation message */
                supErrTv.setVisibility(View.GONE);
                supSearch.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.BORDER, 8, activity));
                SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supId[0]));
                // Text is set only when it differs from the supplier's name, and it is wrapped in
                // the supPicking flag.
                if (s != null && !supSearch.getText().toString().equals(s.s("name"))) {
                    supPicking[0] = true; supSearch.setText(s.s("name")); supPicking[0] = false;
                }
            }
            updateTotal.run();
        }};

        /* the picker stays within ten rows so it remains usable on smaller phone screens */
        // Sort supplier options alphabetically and keep balance context visible while choosing.
        final Runnable fillSupResults = new Runnable() { public void run() {
            supResults.removeAllViews();
            TextView h = Ui.small(activity, Str.t("vf.showing.parties"));
            h.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6),
                         Ui.dp(activity, 8), Ui.dp(activity, 2));
            supResults.addView(h);
            String filter = supPickSearch.getText().toString().trim();
            /* inline add entry opens the supplier quick-add dialog */
            LinearLayout addRow = Ui.col(activity);
            addRow.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8),
                              Ui.dp(activity, 8), Ui.dp(activity, 8));
            addRow.addView(Ui.text(activity, Str.t("ui.add.new.supplier"), 16, Ui.BLUE, true));
            addRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) {
                    quickAddSupplier(activity, new MainActivity.ContactCb() {
                        public void onContact(String nm, String ph) {
                            // quickAddSupplier passes the new supplier's id as the first callback
                            // argument, as a decimal string, and parses it back here.
                            supId[0] = Long.parseLong(nm); partyPhTouched[0] = false;
                            /* close the picker and take over the new supplier */
                            if (supDlg[0] != null) supDlg[0].dismiss();
                            fillParty.run(); setSupLabel.run();
                        }
                    });
                }
            });
            supResults.addView(addRow);
            int shown = 0;
            for (final SkyDb.Row s : db.query("SELECT * FROM suppliers ORDER BY name")) {
                // A typed filter keeps matching names and the current supplier.
                if (!filter.isEmpty() && supId[0] != s.id && !s.s("name").contains(filter)) continue;
                // At most ten supplier cards are shown. The counter increases before the check, so
                // the eleventh match ends the loop.
                if (shown++ >= 10) break;
                double b = db.supplierBalance(s.id);
                /* each row shows the supplier's balance and its direction */
                LinearLayout card = Ui.col(activity);
                card.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6),
                                Ui.dp(activity, 8), Ui.dp(activity, 6));
                card.addView(Ui.text(activity, s.s("name"), 16, Ui.INK, true));
                /* distinguish who owes whom before selecting a supplier */
                String bal = b > 0 ? "↑ " + Ui.CUR + " " + Ui.money(b) + Str.t("ui.payable.2")
                    : b < 0 ? "↓ " + Ui.CUR + " " + Ui.money(-b) + Str.t("ui.receivable.2")
                    : Str.t("ui.account.settled");
                int c = b > 0 ? Ui.RED : b < 0 ? Ui.GREEN : Ui.GREY;
                if (s.s("phone").isEmpty()) {
                    card.addView(Ui.text(activity, bal, 13, c, false));
                } else {
                    LinearLayout infoRow = Ui.row(activity);
                    infoRow.addView(Ui.ltr(Ui.text(activity,
                        s.s("phone") + "  •  ", 13, c, false)));
                    infoRow.addView(Ui.text(activity, bal, 13, c, false));
                    card.addView(infoRow);
                }
                // Save only the stable supplier id; display labels remain derived from rows.
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    // Choosing a supplier resets the phone-touched flag, so the new supplier's
                    // phone and address are filled in.
                    supId[0] = s.id; partyPhTouched[0] = false;
                    if (supDlg[0] != null) supDlg[0].dismiss();
                    fillParty.run(); setSupLabel.run();
                }});
                supResults.addView(card);
            }
            // tell the operator when no supplier matched the current search
            if (shown == 0)
                supResults.addView(Ui.small(activity, Str.t("ui.no.supplier.found.with.this")));
        }};

        final Runnable showSupPicker = new Runnable() { public void run() {
            // The picker dialog and its search watcher are built once and reused, so the watcher
            // is never attached twice.
            if (supDlg[0] == null) {
                LinearLayout box = Ui.col(activity);
                box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                               Ui.dp(activity, 16), Ui.dp(activity, 8));
                box.addView(supPickSearch);
                android.widget.ScrollView sv = new android.widget.ScrollView(activity);
                sv.addView(supResults);
                // Keep a fixed dialog height so the list stays scrollable while typing.
                sv.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 300)));
                box.addView(sv);
                supPickSearch.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    public void onTextChanged(CharSequence s, int a, int b, int c) {}
                    public void afterTextChanged(Editable s) { fillSupResults.run(); }
                });
                supDlg[0] = new android.app.AlertDialog.Builder(activity)
                    .setTitle(Str.t("ui.select.supplier")).setView(box)
                    .setNegativeButton(Str.t("ui.cancel"), null).create();
            }
            // Each opening clears the previous search and repopulates the list before showing it.
            supPickSearch.setText(""); fillSupResults.run(); supDlg[0].show();
            if (supDlg[0].getWindow() != null)
                supDlg[0].getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }};
        supSearch.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { showSupPicker.run(); }});
        /* a user edit to the billing phone prevents autofill from replacing it */
        TextWatcher phTouchW = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { partyPhTouched[0] = true; }
        };
        phoneEt.addTextChangedListener(phTouchW);
        /* payment mode is selected as explicit credit or cash before saving */
        final Button[] ccPills = Ui.pillPair(activity, Str.t("ui.credit.3"), Str.t("ui.cash.2"));
        Ui.paintPills(ccPills, 0);
        ccPills[0].setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            isCash[0] = false; Ui.paintPills(ccPills, 0); updateTotal.run();
        }});
        ccPills[1].setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            isCash[0] = true; Ui.paintPills(ccPills, 1); updateTotal.run();
        }});
        titleRow.addView(Ui.pillRow(activity, ccPills), Ui.lpW(1));

        /* the date field appears as a compact row with current value */
        // Reuse the summary-fold pattern for date, terms and due date.
        // Each helper fold shows its current value without forcing the operator
        // to hunt through the page.
        FieldFoldUi ffDate = FieldFoldUi.field(activity, Str.t("ui.date.2"), false,
            new FieldFoldUi.Summary() { public String get() { return Ui.fmtDate(dateF.getIso()); } });
        ffDateH[0] = ffDate;
        // The date picker lives inside the fold body, ready as soon as the fold opens.
        final LinearLayout ffDateBody = Ui.col(activity);
        ffDateBody.addView(dateF.view);
        ffDate.body.addView(ffDateBody);
        page.addView(ffDate.row); page.addView(ffDate.body);
        /* the selected company stays visible above the material list */
        // Keep the chosen firm visible so the operator can confirm which identity is being used.
        LinearLayout firm = Ui.row(activity);
        firm.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        firm.addView(Ui.text(activity, Str.t("vf.firm.name"), 15, Ui.GREY, false), Ui.lpW(1));
        firm.addView(Ui.text(activity, Profile.company(activity) + "  ▾", 15, Ui.INK, true));
        firm.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            activity.push(new MainActivity.SF() {
                public View create(MainActivity a) { return FirmPickScr.create(a); }
            });
        }});
        page.addView(firm);
        /* terms and due-date folds only when payment terms are on */
        if (termsOn) {
            FieldFoldUi ffTerms = FieldFoldUi.field(activity, Str.t("ui.payment.terms.2"), false,
                new FieldFoldUi.Summary() { public String get() {
                    // The summary stays empty when no term is set.
                    return termId[0] > 0 ? termBtn.getText().toString() : "";
                }});
            ffTermsH[0] = ffTerms;
            ffTerms.body.addView(termBtn);
            page.addView(ffTerms.row); page.addView(ffTerms.body);

            /* the computed due date is also available as a standalone fold */
            FieldFoldUi ffDue = FieldFoldUi.field(activity, Str.t("ui.due.date.2"), false,
                new FieldFoldUi.Summary() { public String get() {
                    return Ui.fmtDate(SkyDb.addDays(dateF.getIso(), termDays[0]));
                }});
            ffDueH[0] = ffDue;
            ffDue.body.addView(dueBox);
            page.addView(ffDue.row); page.addView(ffDue.body);
        }

        /* supplier identity stays above folds because it drives the rest of the form */
        page.addView(Ui.sectionTitle(activity, Str.t("ui.supplier")));
        page.addView(supSearch);
        page.addView(supErrTv);
        page.addView(ctxTv);
        /* billing details stay collapsed until the operator explicitly opens them */
        final FoldUi ffs = FoldUi.group(activity, Str.t("fold.party.details"), false);
        /* note field sits behind the notes/documents fold near the total area */
        final FoldUi ffo = FoldUi.group(activity, Str.t("fold.note.docs"), false);
        page.addView(ffs.row); page.addView(ffs.body);
        /* party-details fold groups the bill-to fields in one place */
        ffs.body.addView(Ui.label(activity, Str.t("ui.billing.name.optional"))); ffs.body.addView(billingNameEt);
        ffs.body.addView(Ui.label(activity, Str.t("ui.phone.number"))); ffs.body.addView(phoneEt);
        /* add-item button opens the item dialog */
        final Button addItemBtn = Ui.bigButton(activity, Str.t("ui.add.item"), Ui.BLUE);
        addItemBtn.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, activity));
        addItemBtn.setTextColor(Ui.BLUE);
        page.addView(addItemBtn);
        /* item-table header anchors the dynamic rows below */
        final LinearLayout itemsHdr = Ui.row(activity);
        itemsHdr.setBackgroundColor(Color.rgb(219, 234, 254));
        itemsHdr.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8),
                            Ui.dp(activity, 10), Ui.dp(activity, 8));
        itemsHdr.addView(Ui.text(activity, Str.t("ui.purchase.items"), 16, Ui.BLUE, true));
        page.addView(itemsHdr);

        page.addView(itemsCol);
        /* badge padding separates it from the item rows above it */
        countTv.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8),
                           Ui.dp(activity, 4), Ui.dp(activity, 8));
        page.addView(countTv);

        /* custom document fields for purchases */
        final DocFields.Holder dx = DocFields.customSection(activity, "purchase", editId);

        /* calculation card with total, payments and balance */
        final LinearLayout totWrap = Ui.card(activity);
        totWrap.addView(Ui.text(activity, Str.t("ui.calculation.total.balance"), 17, Ui.BLUE, true));
        page.addView(totWrap);
        totWrap.addView(totalTv);

        // dynamic payment rows stay attached to the calculation card
        if (isNew) {
            totWrap.addView(Ui.text(activity, Str.t("ui.payment.with.payment.type"), 16, Ui.BLUE, true));
            totWrap.addView(payBox);
            totWrap.addView(addPayBtn);
            addPayLine(activity, payBox, payLines, dirty, updateTotal, true);
            addPayBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // No more than two payment lines. The add button hides once the second exists.
                if (payLines.size() >= 2) return;
                addPayLine(activity, payBox, payLines, dirty, updateTotal, false);
                addPayBtn.setVisibility(View.GONE);
                updateTotal.run();
            }});
        } else {
            /* edit mode turns the payment UI into a read-only summary for prior payments */
            double paid = db.orderSettled(editId);
            if (paid > 0) totWrap.addView(Ui.label(activity,
                Str.t("ui.paid.so.far") + Ui.CUR + " " + Ui.money(paid)
                + Str.t("ui.change.payments.from.the.purchase")));
        }
        totWrap.addView(balanceTv);

        /* note input with the image attachment beside it */
        LinearLayout noteRow = Ui.row(activity);
        LinearLayout noteCol = Ui.col(activity);
        noteCol.addView(Ui.label(activity, Str.t("ui.note")));
        noteCol.addView(noteEt);
        noteRow.addView(noteCol, Ui.lpW(1));
        page.addView(ffo.row); page.addView(ffo.body);
        ffo.body.addView(noteRow);

        noteEt.addTextChangedListener(dirty);

        /* one optional picture per document */
        final String[] attachPath = new String[1];
        // attachSaved keeps the path that was stored when the form opened. It is compared on save
        // to find a replaced image.
        attachPath[0] = isEdit ? DocFields.attachValue(db, "purchase", editId) : "";
        final String[] attachSaved = {attachPath[0]};
        final ImageView attachImg = new ImageView(activity);
        attachImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams aImg = new LinearLayout.LayoutParams(
            Ui.dp(activity, 84), Ui.dp(activity, 84));
        aImg.setMargins(Ui.dp(activity, 2), Ui.dp(activity, 2),
                        Ui.dp(activity, 2), Ui.dp(activity, 2));
        attachImg.setLayoutParams(aImg);
        LinearLayout attRow = Ui.row(activity);
        final Button attBtn = Ui.smallButton(activity, Str.t("ui.add.image"), Ui.BLUE);
        attBtn.setLayoutParams(PartiesScr.halfLp(activity));
        final Button attDel = Ui.smallButton(activity, Str.t("ui.remove.image"), Ui.RED);
        attDel.setLayoutParams(PartiesScr.halfLp(activity));
        final Runnable[] paintAttachH = new Runnable[1];
        paintAttachH[0] = new Runnable() { public void run() {
            boolean ok = !attachPath[0].isEmpty() && ItemImages.has(activity, attachPath[0]);
            ItemImages.show(attachImg, ok ? attachPath[0] : "", 720);
            attachImg.setVisibility(ok ? View.VISIBLE : View.GONE);
            attBtn.setText(Str.t(ok ? "ui.change.image" : "ui.add.image"));
            attDel.setVisibility(ok ? View.VISIBLE : View.GONE);
        }};
        attBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            activity.pickImage(new MainActivity.ImageCb() { public void onImage(Uri u) {
                String p = ItemImages.copyPicked(activity, u);
                if (p == null) { Ui.toast(activity, Str.t("toast.could.not.load.the.image")); return; }
                attachPath[0] = p; paintAttachH[0].run();
                Ui.toast(activity, Str.t("toast.image.attached.still.needs.to"));
            }});
        }});
        attDel.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            attachPath[0] = ""; paintAttachH[0].run();
        }});
        attRow.addView(attBtn); attRow.addView(attDel);
        LinearLayout attCol = Ui.col(activity);
        attCol.setPadding(Ui.dp(activity, 8), 0, 0, 0);
        attCol.addView(attachImg); attCol.addView(attRow);
        noteRow.addView(attCol);
        // add-document row opens the same image picker
        LinearLayout addDocRowP = Ui.col(activity);
        Ui.cardSurface(activity, addDocRowP);
        addDocRowP.addView(Ui.label(activity, Str.t("v3121.add.document")));
        addDocRowP.addView(Ui.small(activity, Str.t("v3121.attach.local")));
        addDocRowP.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            attBtn.performClick();   /* delegate to existing picker */
        }});
        ffo.body.addView(addDocRowP);
        paintAttachH[0].run();

        /* optional ship-to address; the supplier's and earlier saved addresses can be reused */
        if (shopMode
                && Parts.on(activity, "deliveryNote")) {
            ffo.body.addView(Ui.label(activity, Str.t("ui.delivery.address.where.goods.arrive")));
            LinearLayout sr = Ui.row(activity);
            sr.addView(shipEt, Ui.lpW(1));
            Button addrPick = Ui.smallButton(activity, Str.t("ui.saved.addresses"), Ui.GREY);
            addrPick.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                final List<String> opts = new ArrayList<String>();
                opts.add(Str.t("ui.none.2"));
                // The current address is listed with a label prefix. That prefix is stripped when
                // the entry is picked, and the first entry clears the field.
                final String curLbl = Str.t("ui.current.4");
                String cur = shipEt.getText().toString().trim();
                if (!cur.isEmpty()) opts.add(curLbl + cur);
                if (supId[0] > 0) for (SkyDb.Row ar : db.query(
                        "SELECT * FROM partyAddresses WHERE partyKind='supplier' AND partyId=? "
                        + "ORDER BY isDefault DESC, id", String.valueOf(supId[0])))
                    opts.add(ar.s("address"));
                for (SkyDb.Row ar : db.query("SELECT * FROM shipAddresses ORDER BY id DESC"))
                    opts.add(ar.s("address"));
                new android.app.AlertDialog.Builder(activity).setTitle(Str.t("ui.saved.delivery.addresses"))
                    .setItems(opts.toArray(new String[0]), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dg, int w) {
                            if (w == 0) shipEt.setText("");
                            else { String v = opts.get(w);
                                shipEt.setText(v.startsWith(curLbl) ? v.substring(curLbl.length()) : v); }
                        }
                    }).show();
            }});
            sr.addView(addrPick); ffo.body.addView(sr);
        }

        /* the item dialog adds one line per chosen item */
        addItemBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TxnItemDialog.showPurchase(activity, supId[0], new TxnItemDialog.Done() {
                public void onItem(long mid, String nm, String unit, double qty, double rate, double pct, double tax) {
                    buildRow(activity, itemsCol, drafts, updateTotal, dirty, mid, nm, unit, qty, rate);
                }
            });
        }});
        // add-new-raw-material entry point lives below the item card actions.
        Button addMatBtn = Ui.smallButton(activity, Str.t("ui.add.new.raw.material"), Ui.GREY);
        addMatBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            addMaterialDialog(activity, itemsCol, drafts, updateTotal, dirty);
        }});

        /* custom fields stay tucked behind the notes/documents fold */
        if (dx.view != null) ffo.body.addView(dx.view);

        page.addView(addMatBtn);

        /* edit mode reloads both the order header and each material line */
        if (isEdit) {
            SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(editId));
            if (o != null) {
                supId[0] = o.l("supplierId");
                dateF.setIso(o.s("orderDate"));
                noteEt.setText(o.s("note"));
                /* restore the saved payment term instead of resetting it to the default */
                if (termsOn && !o.isNull("termId") && o.l("termId") > 0) {
                    SkyDb.Row ot = db.one(
                        "SELECT * FROM paymentTerms WHERE id=?", String.valueOf(o.l("termId")));
                    if (ot != null) {
                        termId[0] = ot.id; termDays[0] = (int) ot.l("days");
                        termBtn.setText(Str.t("ui.terms") + ot.s("name"));
                    }
                }
                /* a non-default term or a custom due date opens its fold */
                if (ffTermsH[0] != null && termId[0] > 0
                        && (firstTerm == null || termId[0] != firstTerm.id))
                    ffTermsH[0].setOpen(true);
                // The due fold opens when the stored due date differs from order date plus the
                // term's days, that is, when it was not the plain computed date.
                if (ffDueH[0] != null && !o.s("dueDate").isEmpty()
                        && !o.s("dueDate").equals(
                            SkyDb.addDays(o.s("orderDate"), termDays[0])))
                    ffDueH[0].setOpen(true);
                /* each saved item reconstructs a draft row with its original material settings */
                for (SkyDb.Row it : db.query(
                        "SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(editId))) {
                    buildRow(activity, itemsCol, drafts, updateTotal, dirty,
                        it.l("materialId"), it.s("itemName"),
                        it.s("qtyUnit"), it.d("qtyValue"), it.d("pricePerUnit"));
                    // buildRow appends to drafts, so the last draft is the row just rebuilt.
                    Draft d = drafts.get(drafts.size() - 1);
                    d.grnItemId = it.l("grnItemId");
                    if (d.batchEt != null) {
                        d.batchEt.setText(it.s("batchNo"));
                        if (!it.s("expiryDate").isEmpty()) {
                            d.expiryOn[0] = true; d.expiryF.setIso(it.s("expiryDate"));
                            d.expiryF.view.setVisibility(android.view.View.VISIBLE);
                            d.expiryTgl.setText(Str.t("ui.expiry.date.yes"));
                            Ui.paintButton(d.expiryTgl, Ui.BLUE);
                        }
                    }
                }
                /* the bill-to fields fall back to the supplier record when the order copy is blank */
                SkyDb.Row s = supId[0] > 0
                    ? db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supId[0])) : null;
                billingNameEt.setText(!o.s("billingName").isEmpty()
                    ? o.s("billingName") : (s != null ? s.s("name") : ""));
                phoneEt.setText(!o.s("billingPhone").isEmpty()
                    ? o.s("billingPhone") : (s != null ? s.s("phone") : ""));
                // The loaded bill-to phone and address are kept; later autofill must not overwrite
                // them.
                partyPhTouched[0] = true;   /* the saved value is authoritative from now on */
                if (shopMode) shipEt.setText(!o.s("shipAddress").isEmpty()
                    ? o.s("shipAddress") : (s != null ? s.s("shipAddress") : ""));
                setSupLabel.run(); updateTotal.run();
                /* any saved billing, note, attachment or custom field expands the collapsed helpers */
                if (!o.s("billingName").isEmpty() || !o.s("billingPhone").isEmpty())
                    ffs.setOpen(true);
                boolean hasDoc = !o.s("note").isEmpty() || !attachPath[0].isEmpty()
                    || (shopMode && !o.s("shipAddress").isEmpty());
                if (!hasDoc) for (EditText et : dx.texts)
                    if (et != null && !et.getText().toString().trim().isEmpty()) { hasDoc = true; break; }
                if (hasDoc) ffo.setOpen(true);
            }
        } else if (grnId > 0) {
            /* GRN conversion prefills the same purchase form from known receipt rows */
            SkyDb.Row gr = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
            if (gr != null) {
                supId[0] = gr.l("supplierId");
                for (SkyDb.Row gi : db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(grnId))) {
                    // Only the quantity the GRN still has unbilled is prefilled. The 1e-6 margin
                    // treats rounding residue as fully billed.
                    double rq = Grns.remainingQty(db, gi);
                    if (rq <= 1e-6) continue;   /* fully consumed by other bills */
                    buildRow(activity, itemsCol, drafts, updateTotal, dirty,
                        gi.l("materialId"), gi.s("itemName"),
                        gi.s("qtyUnit"), rq, gi.d("pricePkr"));
                    drafts.get(drafts.size() - 1).grnItemId = gi.id;
                }
                noteEt.setText(Str.t("grn.convert.note")
                    + Profile.docNo(activity, "grn", "GRN-", grnId));
            }
            fillParty.run(); setSupLabel.run();
        } else { fillParty.run(); setSupLabel.run(); }
        updateTotal.run();

        /* bottom bar keeps save and save-new actions reachable while scrolling */
        final LinearLayout footer = Ui.bottomBar(activity);
        final Button[] saveBtnH = new Button[1];
        // The save-new button only captures intent; the Save button runs
        // the single validation and save path.
        final Button saveNew = Ui.barButton(activity, Str.t("ui.txn.save.new"), Ui.GREY);
        saveNew.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            // The flag is set before clicking Save so the save path can choose the next screen. A
            // failed validation leaves it set for the next attempt.
            saveNewAfter[0] = true;   /* same full validation, then a fresh form for the next purchase */
            if (saveBtnH[0] != null) saveBtnH[0].performClick();
        }});
        footer.addView(saveNew, Ui.barBtnLp(activity));
        final Button saveBtn = Ui.barButton(activity, Str.t("ui.save.purchase"), Ui.BLUE);
        saveBtnH[0] = saveBtn;
        final long[] supIdF = supId;
        final TextView supErrF = supErrTv;
        final EditText supSearchF = supSearch;
        final List<Draft> draftsF = drafts;
        final Ui.DateField dateP = dateF;
        final EditText billingNameF = billingNameEt;
        final EditText phoneF = phoneEt;
        final EditText shipF = shipEt;
        final DocFields.Holder dxF = dx;
        final String[] attachPathF = attachPath;
        saveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
            // ignore repeated taps while a save is running
            if (!SaveGuard.begin(view)) return;
            Ui.safe(activity, new Runnable() { public void run() {
            /* a supplier is required */
            if (supIdF[0] == 0) {
                supErrF.setText(Str.t("toast.select.a.supplier.first"));
                supErrF.setVisibility(View.VISIBLE);
                supSearchF.setBackground(MainActivity.roundedBg(Ui.INPUT_BG, Ui.RED, 8, activity));
                Ui.toast(activity, Str.t("toast.select.a.supplier.first")); return;
            }
            double total = 0; boolean any = false;
            for (Draft dd : draftsF) {
                /* at least one valid quantity row is required, but zero-qty rows are ignored */
                double q = Ui.parse(dd.qtyEt.getText().toString(), 0);
                // Rows with a blank or non-positive quantity are skipped here and in every save
                // loop below. They are never stored.
                if (q <= 0) continue;
                any = true; total += q * Ui.parse(dd.rateEt.getText().toString(), 0);
            }
            if (!any) { Ui.toast(activity, Str.t("toast.enter.a.quantity.in.at.2")); return; }
            String docDate = dateP.getIso();
            /* if the document is moving across a boundary, both periods must stay open */
            if (editId > 0) {
                SkyDb.Row before = db.one(
                    "SELECT orderDate FROM supplierOrders WHERE id=?", String.valueOf(editId));
                if (before != null && PeriodLock.refuseIfLocked(activity, db, before.s("orderDate"), "purchase")) return;
            }
            if (PeriodLock.refuseIfLocked(activity, db, docDate, "purchase")) return;
            // Lines linked to GRN items are compared with their GRN prices; the first
            // linked GRN is remembered for an approval request.
            List<double[]> grnLines = new ArrayList<double[]>();
            List<String> grnUnits = new ArrayList<String>();
            long gLink = 0;
            for (Draft dd : draftsF) {
                if (Ui.parse(dd.qtyEt.getText().toString(), 0) <= 0 || dd.grnItemId <= 0) continue;
                // The GRN item id is carried as a double together with the typed rate, paired by
                // index with grnUnits.
                grnLines.add(new double[]{dd.grnItemId, Ui.parse(dd.rateEt.getText().toString(), 0)});
                grnUnits.add(dd.unit);
                if (gLink == 0) {
                    SkyDb.Row gi0 = db.one("SELECT grnId FROM grnItems WHERE id=?",
                        String.valueOf(dd.grnItemId));
                    if (gi0 != null) gLink = gi0.l("grnId");
                }
            }
            double varPct = Grns.worstVariancePct(db, grnLines, grnUnits); boolean[] appvBind = {false};
            // NaN from worstVariancePct is treated as "no variance to judge", so no approval is
            // needed. The 1e-9 margin keeps a variance exactly at the tolerance from counting as
            // over it.
            if (Approvals.enabled(db) && !Double.isNaN(varPct) && varPct > Grns.tolerancePct(db) + 1e-9) {
                // An approval already recorded for this bill admits the save; otherwise
                // request one and save again once it is granted.
                if (!Approvals.purchaseApprovalMatches(db, editId, supIdF[0], total, varPct)) {
                    Approvals.capturePurchase(activity, db, supIdF[0], total, varPct, gLink, editId,
                        new Runnable() { public void run() {
                            if (saveBtnH[0] != null) { SaveGuard.end(saveBtnH[0]); saveBtnH[0].performClick(); }
                        }});
                    return;
                }
                // Set only on the approval path, so consumePurchaseApproval runs only for saves
                // that actually used an approval.
                appvBind[0] = true;   /* consumed when the order is saved */
            }

            ContentValues cv = new ContentValues();
            cv.put("supplierId", supIdF[0]); cv.put("orderDate", docDate);
            cv.put("totalPkr", total); cv.put("note", noteEt.getText().toString().trim());
            /* due date keeps its chosen term id and days */
            if (termId[0] > 0) {
                cv.put("termId", termId[0]);
                cv.put("dueDate", SkyDb.addDays(docDate, termDays[0]));
            }
            /* bill-to name and phone */
            cv.put("billingName", billingNameF.getText().toString().trim());
            cv.put("billingPhone", phoneF.getText().toString().trim());
            // ship-to only when the profile prints it
            if (shopMode) {
                cv.put("shipAddress", shipF.getText().toString().trim());
            }
            /* one transaction keeps the order and its stock-receipt rows consistent */
            final long[] savedIdH = {0};
            final double fTotal = total;
            // Keep header, items, payments, documents and receipt movements in one
            // save call so the form never leaves a partial purchase behind.
            try { db.runInTxn(new Runnable() { public void run() {
                long orderId;
                if (editId == 0) {
                    /* an idempotent duplicate save reuses the original order */
                    Long dup = db.idemLookup(idemOpKey);
                    if (dup != null) { savedIdH[0] = dup; return; }
                    cv.put("createdAt", SkyDb.nowIso());
                    orderId = db.insert("supplierOrders", cv);
                    // The key is recorded inside the same transaction as the insert. If the
                    // transaction fails, neither the order nor its key remains.
                    db.idemRecord(idemOpKey, orderId);
                    /* each checked payment line with an amount becomes a supplier payment on its own account */
                    int li = 0;
                    // li counts every payment line, checked or not, so the note follows the line's
                    // position, not how many lines were paid. The first line gets the first note;
                    // any later line gets the second.
                    for (PayLine lp : payLines) {
                        li++;
                        if (!lp.chk.isChecked()) continue;
                        double pa = Ui.parse(lp.amtEt.getText().toString(), 0);
                        if (pa <= 0) continue;
                        ContentValues pc = new ContentValues();
                        pc.put("supplierId", supIdF[0]); pc.put("orderId", orderId);
                        // accountId is written only when an account was chosen, so an unpicked
                        // line leaves the column unset.
                        pc.put("amountPkr", pa); if (lp.acct[0] > 0) pc.put("accountId", lp.acct[0]);
                        pc.put("paymentDate", docDate);
                        pc.put("note", li == 1
                            ? "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u06d2 \u0633\u0627\u062a\u06be \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc"
                            : "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u06d2 \u0633\u0627\u062a\u06be \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc (\u062f\u0648\u0633\u0631\u06cc)");
                        pc.put("createdAt", SkyDb.nowIso());
                        db.insert("supplierPayments", pc);
                    }
                } else {
                    db.update("supplierOrders", cv, editId);
                    /* payments already linked to the order follow a changed supplier */
                    ContentValues pp = new ContentValues();
                    pp.put("supplierId", supIdF[0]);
                    db.getWritableDatabase().update("supplierPayments", pp,
                        "orderId=?", new String[]{String.valueOf(editId)});
                    // Edit mode deletes every item row of the order and re-inserts from the
                    // current drafts. Each item row and its GRN link are therefore rebuilt from
                    // the form, not patched.
                    db.deleteWhere("supplierOrderItems", "orderId=?", String.valueOf(editId));
                    orderId = editId;
                }
                for (Draft dd : draftsF) {
                    // Save both the raw quantity and the computed total for every row.
                    double q = Ui.parse(dd.qtyEt.getText().toString(), 0);
                    if (q <= 0) continue;
                    double r = Ui.parse(dd.rateEt.getText().toString(), 0);
                    // Material rows keep the material's own name; manual rows take the typed name,
                    // or a generic label when it is blank.
                    String name = dd.materialId > 0 ? dd.itemName
                        : dd.nameEt.getText().toString().trim();
                    if (name.isEmpty()) name = Str.t("document.item");
                    ContentValues ic = new ContentValues();
                    ic.put("orderId", orderId); ic.put("materialId", dd.materialId);
                    ic.put("itemName", name); ic.put("qtyValue", q); ic.put("qtyUnit", dd.unit);
                    ic.put("pricePerUnit", r); ic.put("lineTotal", r * q);
                    if (dd.batchEt != null) {
                        ic.put("batchNo", dd.batchEt.getText().toString().trim());
                        if (dd.expiryOn[0]) ic.put("expiryDate", dd.expiryF.getIso());
                    }
                    /* a line prefilled from a goods receipt is linked to its GRN item, covering
                        at most the quantity the GRN still has unbilled */
                    double coveredKg = 0, coveredQty = 0;
                    // Manual rows (materialId 0) are never linked to a GRN, even when grnItemId is
                    // set.
                    if (dd.grnItemId > 0 && dd.materialId > 0) {
                        SkyDb.Row gi = db.one("SELECT * FROM grnItems WHERE id=?",
                            String.valueOf(dd.grnItemId));
                        if (gi != null) {
                            /* the GRN must belong to the same supplier and still be open for billing */
                            SkyDb.Row gr = db.one(
                                "SELECT status, supplierId FROM grns WHERE id=?",
                                String.valueOf(gi.l("grnId")));
                            // A link is made only when the GRN belongs to the selected supplier
                            // and its status is "posted" or "part-billed". In any other case the
                            // line is saved without a GRN link and its whole quantity goes to
                            // receipts.
                            if (gr != null && gr.l("supplierId") == supIdF[0]
                                    && ("posted".equals(gr.s("status"))
                                        || "part-billed".equals(gr.s("status")))) {
                                /* link only the unbilled remainder; an over-bill adopts extra */
                                double cov = Math.min(q, Grns.remainingQty(db, gi));
                                if (cov > 1e-6) {
                                    ic.put("grnItemId", dd.grnItemId);
                                    ic.put("grnQty", cov);
                                    coveredQty = cov;
                                    coveredKg = Grns.kgPerUnit(db, dd.materialId, dd.unit) * cov;
                                }
                            }
                        }
                    }
                    // Stored on the draft so the receipt loop below can subtract what the GRN
                    // already covered.
                    dd.grnCoveredKg = coveredKg;
                    dd.grnCoveredQty = coveredQty;
                    db.insert("supplierOrderItems", ic);
                    // update the billed quantity of the linked GRN item
                    if (coveredQty > 0) Grns.syncBilled(db, dd.grnItemId);
                }
                // Replace the old purchase-linked stock lines for this order only after
                // item rows are rebuilt, so stock is driven by saved values.
                db.deleteWhere("rawMaterialReceipts", "supplierOrderId=?", String.valueOf(orderId));
                for (Draft dd : draftsF) {
                    double q = Ui.parse(dd.qtyEt.getText().toString(), 0);
                    if (q <= 0 || dd.materialId <= 0) continue;
                    SkyDb.Row m = db.one(
                        "SELECT * FROM rawMaterials WHERE id=?", String.valueOf(dd.materialId));
                    if (m == null) continue;
                    double kg = db.qtyToKg(m, q, dd.unit);
                    /* stock the linked GRN already added is not received twice */
                    double pur = kg - dd.grnCoveredKg;
                    // The skip applies only when something was covered. An uncovered line whose kg
                    // converts to zero is still inserted, with weight clamped to 0.
                    if (pur <= 1e-6 && dd.grnCoveredKg > 0) continue;   /* fully billed from GRNs */
                    ContentValues rr = new ContentValues();
                    rr.put("materialId", dd.materialId); rr.put("supplierOrderId", orderId);
                    rr.put("receiptDate", docDate);
                    rr.put("qtyValue", q - dd.grnCoveredQty); rr.put("qtyUnit", dd.unit);
                    rr.put("weightKg", Math.max(0, pur));
                    rr.put("note", ""); rr.put("createdAt", SkyDb.nowIso());
                    db.insert("rawMaterialReceipts", rr);
                }
                /* custom-document fields are saved inside the same transaction as the order */
                dxF.save(db, "purchase", orderId);
                // the approval used for this bill is consumed with the order id
                if (appvBind[0]) Approvals.consumePurchaseApproval(db, orderId, editId > 0,
                    supIdF[0], fTotal, varPct);
                /* the attached image is saved as a document; a replaced or removed image file is deleted */
                DocFields.saveAttach(db, "purchase", orderId, Str.t("v3121.add.document"), attachPathF[0]);
                // The file opened with the document is deleted only after a successful save that
                // replaced or removed it. Cancelling the form keeps it.
                if (!attachSaved[0].isEmpty() && !attachSaved[0].equals(attachPathF[0]))
                    ItemImages.delete(activity, attachSaved[0]);
                /* a newly typed ship-to becomes a reusable saved address */
                if (shopMode) {
                    String st = shipF.getText().toString().trim();
                    // A ship-to address is stored once. An exact text match already in the table
                    // is not inserted again.
                    if (!st.isEmpty() && db.one(
                            "SELECT id FROM shipAddresses WHERE address=?", st) == null) {
                        ContentValues ac = new ContentValues();
                        ac.put("address", st);
                        ac.put("createdAt", SkyDb.nowIso());
                        db.insert("shipAddresses", ac);
                    }
                }
                savedIdH[0] = orderId;
            }}); } catch (Exception ex) {
                /* surface the failure so the operator is not left guessing whether the row saved */
                Ui.toast(activity, Ui.userError(ex));
                new android.app.AlertDialog.Builder(activity).setTitle(Str.t("dialog.technical_error"))
                    .setMessage(Ui.userError(ex)).setPositiveButton(Str.t("ui.ok"), null).show();
                // After a failure the form stays open and dirty, so nothing is lost and Save can
                // be pressed again.
                return;
            }
            final long savedId = savedIdH[0];
            activity.setFormDirty(false);
            Ui.toast(activity, Str.t("toast.purchase.saved.no") + Profile.docNo(activity, "purchase", "", savedId));
            /* save and new never stacks a second form on the back stack - one Back still leaves the purchase flow */
            if (saveNewAfter[0] && isNew) activity.replaceTopParkable(new MainActivity.SF() {
                public View create(MainActivity a) { return PurchaseFormScr.create(a, 0); }
            }, null);
            else activity.replaceTop(new MainActivity.SF() {
                public View create(MainActivity a) { return PurchaseDetailScr.create(a, savedId); }
            });
            }});
        }});
        /* the save button takes twice the width of save-new */
        LinearLayout.LayoutParams svLp = Ui.barBtnLp(activity);
        // The save button takes twice the width of save-new.
        svLp.weight = 2;
        footer.addView(saveBtn, svLp);
        return Ui.withBar(activity, page, footer);
    }

    /** One payment line; +Add reveals a second one. */
    static class PayLine {
        CheckBox chk; EditText amtEt;
        /* the selected payment account is remembered for saving */
        long[] acct = {0};
    }
    private static void addPayLine(final MainActivity activity, LinearLayout box,
                                   final List<PayLine> lines, final TextWatcher dirty,
                                   final Runnable updateTotal, boolean primary) {
        final PayLine pl = new PayLine();
        LinearLayout card = Ui.compactCard(activity);
        pl.chk = new CheckBox(activity);
        /* the first payment line represents paying the supplier now while leaving the rest on credit */
        pl.chk.setText(Str.t(primary ? "ui.paid.3"
            : "ui.second.payment.second.payment.type"));
        pl.chk.setTextSize(17);
        pl.chk.setChecked(false);
        card.addView(pl.chk);
        Ui.MoneyField amt = Ui.moneyInput(activity, Str.t("ui.amount.paid"));
        pl.amtEt = amt.et;
        // The amount stays disabled until the line is checked, and unchecking disables it again.
        // An unchecked line never counts toward the paid sum.
        pl.amtEt.setEnabled(false);
        pl.amtEt.addTextChangedListener(dirty);
        card.addView(Ui.label(activity, Str.t("ui.amount.4")));
        card.addView(amt.view);
        // banking stays compact because the purchase screen also needs item rows
        card.addView(Ui.label(activity, Str.t("ui.payment.type.source")));
        card.addView(BankScr.accountPicker(activity, pl.acct));
        pl.chk.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                pl.amtEt.setEnabled(on);
                activity.setFormDirty(true); updateTotal.run();
            }
        });
        lines.add(pl); box.addView(card);
    }

    /** Dialog that creates a new raw material and adds it as a line. */
    static void addMaterialDialog(final MainActivity activity, final LinearLayout itemsBox,
                                  final List<Draft> drafts, final Runnable updateTotal,
                                  final TextWatcher dirty) {
        LinearLayout f = Ui.col(activity);
        f.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
        final EditText name = Ui.input(activity, Str.t("ui.raw.material.name"), false);
        // Defaults to "kg" until another unit is picked.
        final String[] u = {"kg"};
        final Button uBtn = Ui.bigButton(activity, Str.t("ui.unit.kg"), Ui.GREY);
        final String[] UNITS = {"kg", "\u06af\u0631\u0627\u0645", "\u0679\u0646", "\u0628\u06cc\u06af",
                "\u0644\u06cc\u0679\u0631", "\u0639\u062f\u062f"};
        uBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new android.app.AlertDialog.Builder(activity).setTitle(Str.t("document.unit"))
                .setItems(UNITS, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        u[0] = UNITS[w]; uBtn.setText(Str.t("ui.unit.3") + u[0]);
                    }
                }).show();
        }});
        f.addView(Ui.label(activity, Str.t("ui.name.e.g.cement"))); f.addView(name);
        f.addView(uBtn);
        new android.app.AlertDialog.Builder(activity).setTitle(Str.t("ui.new.raw.material")).setView(f)
            .setPositiveButton(Str.t("ui.add"), new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    Ui.safe(activity, new Runnable() { public void run() {
                        String n = name.getText().toString().trim();
                        if (n.isEmpty()) { Ui.toast(activity, Str.t("toast.a.name.is.required")); return; }
                        ContentValues c = new ContentValues();
                        c.put("name", n); c.put("usageUnit", u[0]);
                        c.put("isActive", 1); c.put("createdAt", SkyDb.nowIso());
                        // The material is created first; its new id then makes the added line a
                        // material row.
                        long mid = activity.db.insert("rawMaterials", c);
                        buildRow(activity, itemsBox, drafts, updateTotal, dirty,
                            mid, n, u[0], 0, 0);
                    }});
                }
            })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** One dynamic line-item row */
    static class Draft {
        /* nameEt is visible only for manual item rows, totalTv is the line amount label */
        long materialId; String itemName;
        EditText qtyEt, rateEt, nameEt; String unit = "";
        TextView totalTv, titleTv; TextView arithTv; Button unitBtn;
        /* batch/expiry widgets are nullable because they appear only for batch-tracked materials */
        EditText batchEt; Ui.DateField expiryF; boolean[] expiryOn; Button expiryTgl;
        /* grn link fields stay zero for ordinary direct-purchase rows */
        long grnItemId;  /* set when this row was prefilled from a goods receipt */
        double grnCoveredKg;   /* the raw-material stock a linked GRN already added */
        double grnCoveredQty;  /* quantity on this line that a GRN already billed */
    }

    /** One dynamic line item; totals recompute live */
    static void buildRow(final MainActivity activity, final LinearLayout box,
                         final List<Draft> drafts, final Runnable updateTotal,
                         final TextWatcher dirty,
                         long materialId, String name, String unit, double qty, double rate) {
        final Draft d = new Draft();
        /* each row keeps its material id or manual name separately */
        d.materialId = materialId; d.itemName = name; d.unit = unit;
        final LinearLayout card = Ui.compactCard(activity);
        /* header row shows which item the line belongs to */
        LinearLayout head = Ui.row(activity);
        // materialId 0 marks a manual row, which gets an editable name instead of a title.
        if (materialId == 0) {
            d.nameEt = Ui.input(activity, Str.t("ui.item.name.will.not.go"), false);
            if (!name.isEmpty()) d.nameEt.setText(name);
            d.nameEt.addTextChangedListener(dirty);
            head.addView(d.nameEt, Ui.lpW(1));
        } else {
            d.titleTv = Ui.text(activity, name, 17, Ui.INK, true);
            head.addView(d.titleTv, Ui.lpW(1));
        }
        /* the line total sits at the right end of the
            item name row, large and bold */
        d.totalTv = Ui.text(activity, Ui.CUR + " " + Ui.money(qty * rate),
                                19, Ui.INK, true);
        head.addView(d.totalTv);
        Button rm = Ui.smallButton(activity, "✕", Ui.RED);
        rm.setLayoutParams(Ui.wrapBtnLp(activity));
        rm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Removing a row drops it from drafts as well as the view, so totals and saving no
            // longer see it.
            drafts.remove(d); box.removeView(card); updateTotal.run();
        }});
        head.addView(rm);
        card.addView(head);
        /* quantity and rate share one compact editing row */
        LinearLayout inputRow = Ui.row(activity);
        d.qtyEt = Ui.input(activity, Str.t("document.quantity"), true);
        // A quantity or rate of 0 leaves its field blank instead of showing "0".
        if (qty > 0) d.qtyEt.setText(Ui.num(qty));
        Ui.MoneyField rmf = Ui.moneyInput(activity, Str.t("ui.rate.per.unit"));
        d.rateEt = rmf.et;
        if (rate > 0) d.rateEt.setText(Ui.num(rate));
        d.qtyEt.addTextChangedListener(dirty);
        d.rateEt.addTextChangedListener(dirty);
        /* unit choice matters because stock conversion later uses this unit */
        d.unitBtn = Ui.smallButton(activity, Str.t("ui.unit.3") + unit, Ui.GREY);
        d.unitBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String[] UNITS = {"kg", "\u06af\u0631\u0627\u0645", "\u0679\u0646", "\u0628\u06cc\u06af",
                    "\u0644\u06cc\u0679\u0631", "\u0639\u062f\u062f"};
            new android.app.AlertDialog.Builder(activity).setTitle(Str.t("document.unit"))
                .setItems(UNITS, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dl, int w) {
                        d.unit = UNITS[w]; d.unitBtn.setText(Str.t("ui.unit.3") + d.unit);
                        activity.setFormDirty(true); updateTotal.run();
                    }
                }).show();
        }});
        /* labelled quantity and rate columns */
        LinearLayout qCol = Ui.col(activity);
        qCol.addView(Ui.small(activity, Str.t("document.quantity")));
        qCol.addView(d.qtyEt);
        LinearLayout rCol = Ui.col(activity);
        rCol.addView(Ui.small(activity, Str.t("ui.rate.per.unit")));
        rCol.addView(rmf.view);
        LinearLayout.LayoutParams rLp = Ui.lpW(2);
        rLp.setMarginStart(Ui.dp(activity, 8));
        inputRow.addView(qCol, Ui.lpW(1));
        inputRow.addView(rCol, rLp);
        card.addView(inputRow);
        card.addView(d.unitBtn);

        /* raw materials with batch tracking show extra inputs */
        if (materialId > 0) {
            SkyDb.Row mrow = activity.db.one(
                "SELECT trackBatch FROM rawMaterials WHERE id=?", String.valueOf(materialId));
            // Batch and expiry inputs exist only when trackBatch equals 1. For other rows they
            // stay null, and the save checks batchEt for null.
            if (mrow != null && mrow.l("trackBatch") == 1) {
                d.batchEt = Ui.input(activity, Str.t("ui.batch.lot.number.optional"), false);
                card.addView(Ui.small(activity, Str.t("ui.batch.lot.number.optional.2")));
                card.addView(d.batchEt);
                // The expiry date is saved only while the toggle is on. Otherwise the picker value
                // is ignored.
                d.expiryOn = new boolean[]{false};
                d.expiryF = new Ui.DateField(activity, SkyDb.today());
                d.expiryF.view.setVisibility(android.view.View.GONE);
                d.expiryTgl = Ui.smallButton(activity, Str.t("ui.expiry.no"), Ui.GREY);
                d.expiryTgl.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        d.expiryOn[0] = !d.expiryOn[0];
                        d.expiryF.view.setVisibility(d.expiryOn[0] ? android.view.View.VISIBLE : android.view.View.GONE);
                        d.expiryTgl.setText(Str.t(d.expiryOn[0] ? "ui.expiry.date.yes" : "ui.expiry.no"));
                        Ui.paintButton(d.expiryTgl, d.expiryOn[0] ? Ui.BLUE : Ui.GREY);
                    }
                });
                card.addView(Ui.small(activity, Str.t("ui.expiry.optional")));
                card.addView(d.expiryTgl);
                card.addView(d.expiryF.view);
            }
        }
        /* live arithmetic - quantity × rate = amount, so
            the figure can be verified as typed */
        d.arithTv = Ui.text(activity, "", 14, Ui.GREY, false);
        card.addView(d.arithTv);

        // Totals are recomputed immediately so the new row is counted before any typing.
        drafts.add(d); box.addView(card); updateTotal.run();
    }

    /** Quick dialog for creating a supplier from this form and reusing the new row as a selection callback. */
    static void quickAddSupplier(final MainActivity activity, final MainActivity.ContactCb done) {
        LinearLayout f = Ui.col(activity);
        f.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
        final EditText name = Ui.input(activity, Str.t("ui.name"), false);
        final EditText ph = Ui.input(activity, Str.t("ui.phone.number"), false);
        f.addView(Ui.label(activity, Str.t("ui.supplier.name"))); f.addView(name);
        f.addView(Ui.label(activity, Str.t("ui.phone.number"))); f.addView(ph);
        final Button pickCon = Ui.smallButton(activity, Str.t("ui.pick.from.phone.book"), Ui.ORANGE);
        pickCon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            activity.pickContact(new MainActivity.ContactCb() {
                public void onContact(String n, String p) {
                    if (!n.isEmpty()) name.setText(n);
                    if (!p.isEmpty()) ph.setText(p);
                }
            });
        }});
        f.addView(pickCon);
        /* the opening balance can be entered right here, where the party is created */
        final PartiesScr.OpeningFields of = new PartiesScr.OpeningFields();
        of.build(activity, f, null);
        new android.app.AlertDialog.Builder(activity).setTitle(Str.t("ui.new.supplier"))
            .setView(Ui.cappedScroll(activity, f))
            .setPositiveButton(Str.t("ui.save.3"), new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    Ui.safe(activity, new Runnable() { public void run() {
                        String n = name.getText().toString().trim();
                        if (n.isEmpty()) { Ui.toast(activity, Str.t("toast.a.name.is.required")); return; }
                        ContentValues c = new ContentValues();
                        c.put("name", n); c.put("phone", ph.getText().toString().trim());
                        c.put("city", ""); c.put("note", "");
                        c.put("createdAt", SkyDb.nowIso());
                        long id = activity.db.insert("suppliers", c);
                        // The opening balance is applied after the insert because it needs the new
                        // supplier id.
                        of.apply(activity.db, "supplier", id);
                        // The new id goes through the name argument. The phone argument is left
                        // empty.
                        done.onContact(String.valueOf(id), "");
                    }});
                }
            })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
