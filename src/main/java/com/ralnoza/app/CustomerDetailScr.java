/*
 * Builds the customer detail page as one scrolling view. It holds a header card with the balance,
 * contact details and quick actions, then payment-matching and interest buttons, a filterable
 * transaction list, extra fields, the opening balance, a rate card and a contact row. A
 * credit-risk and sale-return box follows, and a bottom bar offers taking a payment or adding a
 * sale. Most sections read the customer row loaded once at the start and the balance from
 * db.customerBalance. Actions that change data go through dialogs or pushed screens and then call
 * main.refresh() or main.back().
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Customer detail screen: header, ledger and per-customer actions. */
class CustomerDetailScr {
    public static View create(final MainActivity main, final long customerId) {
        // Help key and route are set before the customer lookup, so they are in place even when
        // the id matches no row and only the not-found label is shown.
        main.setHelpKey("partydetail");
        main.setRoute("partyC", customerId);
        SkyDb db = main.db;
        final SkyDb.Row customer = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId));
        LinearLayout page = Ui.page(main);
        if (customer == null) { page.addView(Ui.label(main, Str.t("ui.customer.not.found"))); return Ui.scroll(main, page); }

        // A positive balance is an amount the customer owes. The header and reminder logic below
        // treat anything within 0.005 of zero as settled.
        double bal = db.customerBalance(customerId);
        // ── Compact header card: actions row up top + all details beside
        // each other (phone · city · credit limit wrap to extra lines
        // only when they don't fit) ──
        LinearLayout card = Ui.compactCard(main);
        card.setPadding(Ui.dp(main, 14), Ui.dp(main, 10), Ui.dp(main, 14), Ui.dp(main, 10));
        // one-line header: name + (edit icon, More menu) on the right
        final Runnable editPartyAct = () -> main.guardEdit(() -> main.push(new MainActivity.SF() {
            public View create(MainActivity a) { return PartyFormScr.create(a, true, customerId); }
        }));
        // More menu: thermal ledger print, plus delete when the role may delete
        final Runnable deletePartyAct = () -> main.guardEdit(() ->
            Ui.confirm(main, Str.t("ui.delete.account"),
                Str.t("dialog.all.of.this.customer.s"),
                new Ui.ConfirmCb() { public void onYes() { PartiesScr.deleteCustomerCore(db, customerId);
                    // After the user confirms, PartiesScr.deleteCustomerCore removes the customer,
                    // and the screen pops with main.back() instead of staying on the deleted
                    // record.
                    Ui.toast(main, Str.t("toast.deleted")); main.back(); } }));
        LinearLayout hRow = Ui.row(main);
        hRow.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the name take all spare width, which keeps the two icon buttons pinned to
        // the row's far end.
        TextView hName = Ui.text(main, customer.s("name"), 21, Ui.BLUE, true);
        hName.setLayoutParams(Ui.lpW(1));
        hRow.addView(hName);
        hRow.addView(Ui.bareIconButtonSized(main, 25, Ui.GREY,
            Str.t("ui.edit"), 32, 20, new View.OnClickListener() { public void onClick(View v) { editPartyAct.run(); } }));
        hRow.addView(Ui.bareIconButtonSized(main, 29, Ui.GREY,
            Str.t("ui.filters"), 32, 20, new View.OnClickListener() {
            public void onClick(View v) {
                // labels and actions are parallel lists built in the same order, so the dialog's
                // `which` index picks the matching Runnable.
                List<String> labels = new ArrayList<>();
                final List<Runnable> actions = new ArrayList<>();
                labels.add(Str.t("ui.print.ledger.thermal"));
                actions.add(new Runnable() { public void run() { EscPosDocs.printStatement(main, true, customerId); } });
                // The delete entry is added only when Roles.mayDelete allows it; otherwise the
                // menu holds just the thermal print item.
                if (Roles.mayDelete(main)) { labels.add(Str.t("ui.delete.this.account")); actions.add(deletePartyAct); }
                new AlertDialog.Builder(main)
                    .setItems(labels.toArray(new String[0]),
                        (d, which) -> actions.get(which).run()).show();
            } }));
        card.addView(hRow);
        // Balances under half a paisa either way count as clear, so they don't show as a "0.00"
        // receivable. Clear and negative balances are green, and receivables are red.
        card.addView(Ui.text(main, Math.abs(bal) < 0.005 ? Str.t("vf.balance.clear") + ": " + Ui.CUR + " 0.00"
            : bal > 0 ? Str.t("ui.outstanding.receivable") + Ui.CUR + " " + Ui.money(bal)
            : Str.t("ui.over.received.3") + Ui.CUR + " " + Ui.money(-bal), 15,
            bal >= 0.005 ? Ui.RED : Ui.GREEN, true));
        // beside-each-other info row, auto-shrinking so nothing is cut
        int rowMax = main.getResources().getDisplayMetrics().widthPixels
            - Ui.dp(main, 20) - Ui.dp(main, 28);
        // Only a positive limit is shown as an amount. Zero or a negative value falls back to the
        // no-credit-limit label.
        String creditTxt = customer.d("creditLimitPkr") > 0
            ? Str.t("ui.credit.limit") + Ui.CUR + " " + Ui.money(customer.d("creditLimitPkr"))
            : Str.t("vf.no.credit.limit");
        // gapPx is the width budgeted for each bullet separator, both in the font-size estimate
        // and in the wrapping below. rowMax above is the screen width less 20dp and the card's
        // 14dp left and right padding.
        int gapPx = Ui.dp(main, 18);
        float itemSp = 14;
        // The font shrinks by 1sp from 14 while the one-line estimate is wider than rowMax. Sizes
        // 14, 13 and 12 are tested. If 12 still overflows, the loop stops at 11 without testing
        // it, and the wrap loop then breaks lines instead.
        while (itemSp > 11) {
            // Each present item's measured width is added, and the phone gets 20dp more for its
            // 16dp icon plus 4dp padding. One gap is added per separator, which is the item count
            // minus one: phone, city and credit give 3 items and 2 gaps.
            int w = (customer.s("phone").isEmpty() ? 0 : Ui.dp(main, 20) + (int) Math.ceil(Ui.textW(main, customer.s("phone"), itemSp)))
                + (customer.s("city").isEmpty() ? 0 : (int) Math.ceil(Ui.textW(main, customer.s("city"), itemSp)))
                + (int) Math.ceil(Ui.textW(main, creditTxt, itemSp))
                + gapPx * ((customer.s("phone").isEmpty() ? 0 : 1) + 1
                    + (customer.s("city").isEmpty() ? 0 : 1) - 1);
            if (w <= rowMax) break;
            itemSp -= 1;
        }
        // items and itemW are parallel lists in display order (phone, city, credit). Widths are
        // measured at the final itemSp so the wrap loop can place items without measuring views.
        List<View> items = new ArrayList<>();
        List<Integer> itemW = new ArrayList<>();
        if (!customer.s("phone").isEmpty()) {
            LinearLayout p = Ui.row(main); p.setGravity(Gravity.CENTER_VERTICAL);
            Ico phIco = new Ico(main, 55); phIco.color = Ui.BLUE;
            p.addView(phIco, new LinearLayout.LayoutParams(Ui.dp(main, 16), Ui.dp(main, 16)));
            TextView pt = Ui.text(main, customer.s("phone"), itemSp, Ui.GREY, false);
            pt.setPadding(Ui.dp(main, 4), 0, 0, 0);
            // digits stay LTR inside the Urdu card
            p.addView(Ui.ltr(pt));
            items.add(p);
            // This width uses the same 20dp icon-plus-padding allowance as the estimate, so both
            // calculations agree.
            itemW.add(Ui.dp(main, 20) + (int) Math.ceil(Ui.textW(main, customer.s("phone"), itemSp)));
        }
        if (!customer.s("city").isEmpty()) {
            items.add(Ui.text(main, customer.s("city"), itemSp, Ui.GREY, false));
            itemW.add((int) Math.ceil(Ui.textW(main, customer.s("city"), itemSp)));
        }
        // The credit text is always added, so the wrap loop has at least one item.
        items.add(Ui.text(main, creditTxt, itemSp, Ui.GREY, false));
        itemW.add((int) Math.ceil(Ui.textW(main, creditTxt, itemSp)));
        LinearLayout infoRow = Ui.row(main);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        int rowUsed = 0;
        for (int ii = 0; ii < items.size(); ii++) {
            // `one` is the item's width plus a leading gap when the current line already holds
            // something.
            int one = itemW.get(ii) + (rowUsed > 0 ? gapPx : 0);
            // A line is flushed only when it is non-empty and would overflow. A single item wider
            // than rowMax therefore still sits alone on a line. Example: rowMax 300, gap 18,
            // widths 120, 150, 80 give a first line of 120+168=288, and the 80 wraps because
            // 288+98 exceeds 300.
            if (rowUsed > 0 && rowUsed + one > rowMax) {
                card.addView(infoRow);
                infoRow = Ui.row(main); infoRow.setGravity(Gravity.CENTER_VERTICAL);
                rowUsed = 0;
                one = itemW.get(ii);
            }
            // Dots go only between items on the same line, never at the start of a wrapped line.
            if (rowUsed > 0) {
                TextView dot = Ui.small(main, "•");
                dot.setPadding(Ui.dp(main, 6), 0, Ui.dp(main, 6), 0);
                infoRow.addView(dot);
            }
            infoRow.addView(items.get(ii));
            rowUsed += one;
        }
        // The last line is added after the loop; earlier lines were added when they overflowed.
        card.addView(infoRow);
        // The address line appears only when an address exists. The regex strips any leading
        // non-letter, non-digit characters from the translated label before the address is
        // appended.
        if (!customer.s("shipAddress").isEmpty())
            card.addView(Ui.small(main, Str.t("ui.delivery.address.2").replaceAll("^[^\\p{L}\\p{N}]+", "") + customer.s("shipAddress")));
        // thin rule + icon bar: reminder and statement
        View hr = new View(main); hr.setBackgroundColor(Ui.BORDER);
        // A 1px-high full-width view serves as the divider above the icon bar.
        LinearLayout.LayoutParams hrLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        hrLp.setMargins(0, Ui.dp(main, 6), 0, 0);
        hr.setLayoutParams(hrLp);
        card.addView(hr);
        LinearLayout iconBar = Ui.row(main);
        iconBar.setGravity(Gravity.CENTER_VERTICAL);
        iconBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(main, 48)));
        final double balRem = bal;
        iconBar.addView(PartiesScr.flatCell(main, 5,
            Str.t("ui.send.reminder"), new Runnable() { public void run() {
                // A full reminder text is built only for a balance above 0.005. Otherwise the
                // message is just the name with the balance-clear phrase.
                String rMsg = balRem > 0.005
                    ? PartiesScr.reminderText(main, customer.s("name"), balRem, false)
                    : customer.s("name") + " — " + Str.t("vf.balance.clear");
                PartiesScr.openReminder(main, customer.s("phone"), rMsg); } }));
        iconBar.addView(PartiesScr.dashDivider(main));
        // Sharing the statement offers either a rendered party statement document or the WhatsApp
        // text variant; ShareUi.choose decides which runs.
        iconBar.addView(PartiesScr.flatCell(main, 22, Str.t("vf.send.statement"), new Runnable() {
            public void run() { ShareUi.choose(main,
                new DocRender.Maker() { public DocRender.Doc make() {
                    return Docs.partyStatementDoc(main, true, customerId); } },
                new Runnable() { public void run() {
                    Docs.shareStatementTextWhatsApp(main, true, customerId); } }); }
        }));
        card.addView(iconBar);
        page.addView(card);

        // payment reconciliation + interest on overdue balance, side by side
        LinearLayout recRow = Ui.row(main);
        // Opens the payment-matching screen for incoming payments of this customer.
        Button recBtn = Ui.smallButton(main, "ادائیگی ملان", Ui.BLUE);
        recBtn.setLayoutParams(PartiesScr.halfLp(main));
        recBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            main.push(new MainActivity.SF() { public View create(MainActivity a) {
                return PayReconScr.create(a, "in", customerId, customer.s("name")); } });
        } });
        recRow.addView(recBtn);
        Button intBtn = Ui.smallButton(main, "تاخیری سود", Ui.ORANGE);
        intBtn.setLayoutParams(PartiesScr.halfLp(main));
        intBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            AdvancedAcctScr.interestDialog(main, customerId, customer.s("name"));
        } });
        recRow.addView(intBtn);
        page.addView(recRow);

        // transaction list with search and kind/date filters
        final String[] txFKind = { "" }; final String[] txFDate = { "all" };
        // txFKind and txFDate are one-element arrays so the filter sheet can change them in place.
        // An empty kind means any kind, and "all" means no date limit.
        final EditText txSearch = Ui.input(main, Str.t("txn.search.transactions"), false); final LinearLayout txList = Ui.col(main);
        // late-bind so the search box can trigger its own filter fn
        final Runnable[] txFillRef = new Runnable[1];
        // Each run clears the list and rescans every transaction from HomeScr.collect, keeping
        // only customer-party rows for this id.
        txFillRef[0] = new Runnable() { public void run() {
            txList.removeAllViews();
            String f = txSearch.getText().toString().trim();
            int shown = 0;
            for (HomeScr.Tx t : HomeScr.collect(db)) {
                if (!t.custParty || t.partyId != customerId) continue;
                if (!txFKind[0].isEmpty() && !txFKind[0].equals(t.kind)) continue;
                // "month" keeps rows whose date starts with the first seven characters of today's
                // date.
                if ("month".equals(txFDate[0])
                    && !t.date.startsWith(SkyDb.today().substring(0, 7))) continue;
                // The search text must appear in the translated kind chip or in the date string;
                // contains is case-sensitive.
                if (!f.isEmpty() && !HomeScr.chipUrdu(t.kind).contains(f)
                    && !t.date.contains(f)) continue;
                // Post-increment caps the list at 40 cards: the 41st match breaks before adding.
                // shown stays 0 only when nothing matched.
                if (shown++ >= 40) break;
                txList.addView(HomeScr.txCard(main, t));
            }
            if (shown == 0) txList.addView(Ui.small(main, Str.t("ui.no.transactions.found")));
        } };
        // search box + filter icon in one header row
        LinearLayout txHead = Ui.row(main); txHead.setGravity(Gravity.CENTER_VERTICAL);
        txSearch.setLayoutParams(Ui.lpW(1)); txHead.addView(txSearch);
        txHead.addView(Ui.bareIconButton(main, 34, Ui.GREY,
            Str.t("ui.filters"),
            new View.OnClickListener() { public void onClick(View v) {
                // The sheet receives both filter arrays and the fill Runnable through
                // txFillRef[0], so it can change filters and redraw.
                PartiesScr.txFilterSheet(main, customerId, txFKind, txFDate, txFillRef[0]); } }));
        txHead.addView(Ui.helpBtn(main,"partyledger"));
        page.addView(txHead);
        page.addView(txList);
        txSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit of the search box reruns the full scan and rebuild.
            public void afterTextChanged(Editable s) { txFillRef[0].run(); } });
        // The initial fill is needed because the watcher only fires on later edits.
        txFillRef[0].run();
        // extra-field groups and the customer's opening balance card
        ExtraFields.renderInto(main, page, "party", "customer", customerId);
        // openingCard can return null, and then no card is added.
        LinearLayout openCard = PartiesScr.openingCard(main, true, customerId);
        if (openCard != null) page.addView(openCard);
        // rate card for this customer
        page.addView(RateCardUi.card(main, db, "customer", customerId));
        // The contact row gets reminder text only for a balance above 0.005; otherwise it gets an
        // empty string.
        String bn = bal > 0.005 ? PartiesScr.reminderText(main, customer.s("name"), bal, false) : "";
        page.addView(PartiesScr.contactRow(main, customer.s("phone"), bn));

        final SkyDb dbF = db; final SkyDb.Row customerF = customer;
        // receive a payment from the customer, allocated to bills
        final Runnable payInAct = new Runnable() { public void run() {
            PartiesScr.amountDialog2(main, Str.t("document.receipt.2") + customerF.s("name"), "",
                PartiesScr.balanceBlock(main, dbF, true, customerId, null,
                    true),
                new PartiesScr.AllocSpec("in", customerId, true),
                new PartiesScr.AmountCb3() {
                public void onAmount(double amt, double discount, long accId, String note,
                                     String pday,
                                     final List<Allocations.Alloc> rows) {
                    // The receipt is rejected only when both the amount and the discount are zero
                    // or less, so a discount-only receipt passes.
                    if (amt <= 0 && discount <= 0) { Ui.toast(main, Str.t("toast.enter.an.amount")); return; }
                    final ContentValues pv = new ContentValues();
                    pv.put("customerId", customerId); pv.put("amountPkr", amt);
                    pv.put("discountPkr", discount);
                    // accountId is left out entirely when accId is not positive.
                    if (accId > 0) pv.put("accountId", accId);
                    pv.put("paymentDate", pday);
                    pv.put("note", note); pv.put("createdAt", SkyDb.nowIso());
                    // The payment insert and its allocations share one runInTxn call.
                    // Allocations.write needs the new payment id, so the insert must come first.
                    dbF.runInTxn(new Runnable() { public void run() {
                        long pid = dbF.insert("payments", pv);
                        Allocations.write(dbF, "in", pid, rows,
                            Approvals.roleKey(main.role));
                    } });
                    Ui.toast(main, Str.t("toast.receipt.recorded")); main.refresh();
                }
            });
        } };
        // same amount entry, direction flipped (negative payment)
        final Runnable payOutAct = new Runnable() { public void run() {
            // A payment back to the customer uses the same dialog and "in" direction, with the
            // AllocSpec flag set to false.
            PartiesScr.amountDialog2(main, Str.t("ui.payment.return") + customerF.s("name"), "",
                PartiesScr.balanceBlock(main, dbF, true, customerId, null, true),
                new PartiesScr.AllocSpec("in", customerId, false),
                new PartiesScr.AmountCb3() {
                public void onAmount(double amt, double discount, long accId, String note,
                                     String pday, final List<Allocations.Alloc> rows) {
                    // Only the amount is checked here; any discount entered is ignored and stored
                    // as 0.
                    if (amt <= 0) { Ui.toast(main, Str.t("toast.enter.an.amount")); return; }
                    final ContentValues pv = new ContentValues();
                    // The amount is stored negated: entering 500 records -500 as an incoming
                    // payment.
                    pv.put("customerId", customerId); pv.put("amountPkr", -amt);
                    pv.put("discountPkr", 0);
                    if (accId > 0) pv.put("accountId", accId);
                    pv.put("paymentDate", pday);
                    // A blank note is replaced with a fixed default note.
                    pv.put("note", note.isEmpty() ? "ادائیگی/واپسی" : note);
                    pv.put("createdAt", SkyDb.nowIso());
                    dbF.runInTxn(new Runnable() { public void run() {
                        long id = dbF.insert("payments", pv);
                        Allocations.write(dbF, "in", id, rows,
                            Approvals.roleKey(main.role));
                    } });
                    Ui.toast(main, Str.t("toast.payment.recorded")); main.refresh();
                } });
        } };
        // credit risk for this customer
        LinearLayout riskBox = Ui.compactCard(main);
        // The terms line appears only when a limit or payment terms exist, and it joins whichever
        // of the two are set.
        if (customer.d("creditLimitPkr") > 0 || customer.d("paymentTermsDays") > 0) {
            riskBox.addView(Ui.small(main,
                (customer.d("creditLimitPkr") > 0
                    ? Str.t("ui.credit.limit") + Ui.CUR + " " + Ui.money(customer.d("creditLimitPkr")) : "")
                + (customer.d("paymentTermsDays") > 0 ? Str.t("ui.payment.terms") + Ui.num(customer.d("paymentTermsDays")) + Str.t("ui.days") : "")));
            // The warning appears only with a positive limit that the balance exceeds. Example:
            // limit 50,000 and balance 62,000 show the red line.
            if (customer.d("creditLimitPkr") > 0 && bal > customer.d("creditLimitPkr"))
                riskBox.addView(Ui.text(main, Str.t("ui.outstanding.is.above.the.credit"), 15, Ui.RED, true));
        }
        // sale returns of this customer
        Button srBtn = Ui.smallButton(main, Str.t("ui.record.sale.return"), Ui.ORANGE);
        srBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            main.push(new MainActivity.SF() { public View create(MainActivity a) {
                return SaleReturnFormScr.create(a, customerId); } });
        } });
        // The same Roles.can check also gates the edit and delete controls shown for each return
        // below.
        if (Roles.can(main, 10)) riskBox.addView(srBtn);
        // Returns are listed newest first by id.
        for (final SkyDb.Row rr : db.query("SELECT * FROM saleReturns WHERE customerId=? ORDER BY id DESC", String.valueOf(customerId))) {
            LinearLayout rrow = Ui.row(main);
            // The product name is looked up once per return; a missing product leaves the name
            // empty.
            SkyDb.Row pp = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(rr.l("productId")));
            rrow.addView(Ui.small(main, (pp != null ? pp.s("nameUr") : "") + " — " + Ui.num(rr.d("bags")) + Str.t("ui.bags.2") + Ui.num(rr.d("resaleableBags")) + Str.t("ui.good") + Ui.num(rr.d("damagedBags")) + Str.t("ui.damaged.credit") + Ui.CUR + " " + Ui.money(rr.d("totalPkr")) + " • " + Ui.fmtDate(rr.s("returnDate"))), Ui.lpW(1));
            riskBox.addView(rrow);
            // refreshAct is handed to the edit dialog so it can refresh the screen after saving.
            Runnable refreshAct = new Runnable() { public void run() { main.refresh(); } };
            if (Roles.can(main, 10)) riskBox.addView(Ui.entryActions(main,
                new Runnable() { public void run() { main.guardEdit(new Runnable() { public void run() {
                    PartiesScr.saleReturnEditDialog(main, rr, refreshAct); } }); } },
                new Runnable() { public void run() { main.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(main, Str.t("dialog.delete.this.sale.return"),
                        Str.t("dialog.the.credit.will.end.and"),
                        new Ui.ConfirmCb() { public void onYes() {
                            // The period-lock check runs first and returns with nothing deleted
                            // when the return's date is locked.
                            if (PeriodLock.refuseIfLocked(main, dbF,
                                    rr.s("returnDate"), "saleReturn")) return;
                            // The return is captured into Trash before its rows are removed. Stock
                            // adjustments tagged "saleReturn#" plus its id go next, then the
                            // return row itself, and DATA_GEN is bumped. Any exception is shown as
                            // a toast.
                            try { Trash.captureSaleReturn(dbF, rr.id);
                            dbF.deleteWhere("stockAdjustments", "note=?", "saleReturn#" + rr.id); // drop the stock row this return added
                            dbF.delete("saleReturns", rr.id); SkyDb.DATA_GEN++; main.refresh(); }
                            catch (Exception e) { Ui.toast(main, Str.t("toast.error") + Ui.userError(e)); }
                        } });
                } }); } }));
        }
        // riskBox is always added, even when it holds no lines or buttons.
        page.addView(riskBox);

        // The bottom bar offers take-payment (payInAct) and add-sale, which opens the bill form
        // with bill id 0 for this customer. The third action exists only when TxnSheet.anyVisible
        // is true, and it offers both payInAct and payOutAct; otherwise null is passed.
        return Ui.withBar(main, page, PartiesScr.detailBar(main,
            Str.t("vf.take.payment"), Ui.BLUE, payInAct,
            Str.t("vf.add.sale"), Ui.CTA,
            new Runnable() { public void run() { main.push(new MainActivity.SF() { public View create(MainActivity a) { return BillFormScr.create(a, 0, customerId); } }); } },
            TxnSheet.anyVisible(main) ? new Runnable() { public void run() {
                TxnSheet.showForParty(main, true, customerId, payInAct, payOutAct);
            } } : null));
    }
}
