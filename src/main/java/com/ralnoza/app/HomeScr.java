/*
 * Builds the home screen, which shows either a merged transaction list or a parties list with
 * balances. The static viewMode picks between them; the pill buttons change it and then call
 * host.refresh(), so every switch rebuilds the screen through create. buildTransactions and
 * buildParties each add role-gated quick links, a search row and a list. That list is filled by a
 * Runnable that runs again after every text change. collect merges seven tables into Tx objects,
 * newest first. Each transaction card sends its PDF, share and tap actions to shareTx,
 * shareTxChooser and openTx, which choose by the kind code string.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Home screen: the transactions and parties views. */
public class HomeScr {
    /**
     * Selected view: 0 is transactions and 1 is parties. It is static so the choice survives the
     * full rebuild that act.refresh() starts. create forces it back to 0 when the parties role
     * check fails.
     */
    static int viewMode = 0;
    /**
     * Current type filter. It stores the translated label picked in the filter dialog, not a kind
     * code. fill compares it against fresh Str.t lookups, so while it equals the "ui.all.2" label
     * no type filtering happens.
     */
    static String typeFilter = Str.t("ui.all.2");

    public static View create(final MainActivity host) {
        final MainActivity act = host;
        host.setHelpKey("home");
        final SkyDb db = host.db;
        LinearLayout col = Ui.page(host);
        // Role code 1 gates the Parties pill here. txCard uses the same code to decide whether to
        // show the balance column.
        final boolean canParties = Roles.can(host, 1);
        // Without this reset, a viewMode left at 1 would show the parties view to a user with no
        // pills to switch back, because the pills below are skipped too.
        if (!canParties) viewMode = 0;

        col.addView(Ui.firmHeader(host));

        if (canParties) {
            Button[] pp = Ui.pillPair(host, Str.t("ui.transactions"), Str.t("ui.parties"));
            // Highlights the pill at index viewMode, so the pill order must match the 0/1 mode
            // codes set by the two listeners.
            Ui.paintPills(pp, viewMode);
            pp[0].setOnClickListener(new View.OnClickListener() {
                // The click only changes the static mode and asks the host to rebuild. The next
                // create call builds the new view.
                public void onClick(View v) { viewMode = 0; act.refresh(); }
            });
            pp[1].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { viewMode = 1; act.refresh(); }
            });
            col.addView(Ui.pillRow(host, pp));
        }

        // content holds the view-specific part under the header and pills, built by
        // buildTransactions or buildParties.
        final LinearLayout content = Ui.col(host);
        col.addView(content);
        if (viewMode == 0) buildTransactions(host, content);
        else buildParties(host, content);

        // The floating button uses a different role code per view: 3 for transactions, 2 for
        // parties. Without that role the page is returned as a plain scroll with no button.
        boolean canFab = Roles.can(host, viewMode == 0 ? 3 : 2);
        if (!canFab) return Ui.scroll(host, col);
        Button fab = Ui.fab(host,
            Str.t(viewMode == 0 ? "ui.new.sale" : "ui.new.party.2"), Ui.CTA);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // push receives a factory object whose create builds the target screen, so the
                // host decides when the view is built. In the transactions view this opens the
                // bill form with 0L as its id argument.
                if (viewMode == 0) act.push(new MainActivity.SF() {
                    public View create(MainActivity a) { return BillFormScr.create(a, 0L); }
                });
                else {
                    // Item order matters: which == 0 (the first item) passes true to
                    // PartyFormScr.create for a customer, and 1 passes false for a supplier.
                    final String[] opts = {Str.t("ui.new.customer"), Str.t("ui.new.supplier")};
                    new android.app.AlertDialog.Builder(act).setTitle(Str.t("ui.new.party"))
                        .setItems(opts, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface d, final int which) {
                                act.push(new MainActivity.SF() {
                                    public View create(MainActivity a) {
                                        return PartyFormScr.create(a, which == 0, 0L);
                                    }
                                });
                            }
                        }).show();
                }
            }
        });
        // The scroll content and the floating button are combined by Ui.withFab only on the path
        // where the role check passed.
        return Ui.withFab(host, Ui.scroll(host, col), fab);
    }

    /** Quick-links card: one tappable icon cell per entry. */
    static void quickLinks(final MainActivity host, LinearLayout parent,
            final String[][] items, final Runnable[] actions, int[] icons) {
        LinearLayout card = Ui.compactCard(host);
        card.addView(Ui.text(host, Str.t("ui.quick.links"), 16, Ui.INK, true));
        LinearLayout grid = Ui.row(host);
        // items, actions and icons are read at the same index, so each array must be at least
        // items.length long. Both callers build them in lockstep from three lists.
        for (int i = 0; i < items.length; i++) {
            LinearLayout cell = Ui.col(host);
            cell.setGravity(Gravity.CENTER);
            LinearLayout chip = Ui.col(host);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(MainActivity.roundedBg(Color.rgb(219, 234, 254),
                Color.rgb(219, 234, 254), 10, host));
            chip.setPadding(Ui.dp(host, 10), Ui.dp(host, 8),
                Ui.dp(host, 10), Ui.dp(host, 8));
            chip.addView(Ico.of(host, icons[i], 26, Ui.BLUE));
            cell.addView(chip);
            // Each entry holds two label strings, which are passed together to L.t to get the
            // caption.
            String label = L.t(items[i][0], items[i][1]);
            // Drop any leading symbols (such as emoji) from the label.
            label = label.replaceAll("^[^\\p{L}\\p{N}]+", "");
            // After the strip, a label such as "★ Sale" becomes "Sale", and leading spaces go too.
            // A label with no letter or digit at all ends up empty.
            TextView lt = Ui.text(host, label, 12, Ui.INK, false);
            lt.setGravity(Gravity.CENTER);
            cell.addView(lt);
            // A null action leaves the cell without a click listener, so it is shown but does
            // nothing when tapped.
            if (actions[i] != null) {
                // The loop index is copied into a final local so the anonymous listener captures
                // this cell's index and not the loop variable.
                final int idx = i;
                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { actions[idx].run(); }
                });
            }
            grid.addView(cell, PartiesScr.halfLp(host));
        }
        card.addView(grid);
        parent.addView(card);
    }

    /**
     * One row of the merged list. kind holds one of the code strings set in collect. custParty
     * says whether partyId refers to customers (true) or suppliers (false). balance stays null for
     * expenses, returns and other income, which never set it. due is "" unless a sale sets it.
     */
    static class Tx {
        String date, kind, party, due = "";
        long id, partyId; double total; Double balance; boolean custParty;
    }

    /**
     * Reads every row of bills, supplierOrders, payments, supplierPayments, expenses, returns and
     * otherIncome on each call, without paging. Each loop maps one table's columns onto the shared
     * Tx fields. fill calls this again on every rebuild and every keystroke.
     */
    static List<Tx> collect(SkyDb db) {
        List<Tx> list = new ArrayList<Tx>();
        for (SkyDb.Row r : db.query("SELECT b.*, c.name AS cname FROM bills b"
                + " LEFT JOIN customers c ON c.id=b.customerId")) {
            // Sales are the only kind that fills due. balance is the outstanding amount of this
            // one bill, as given by db.billDue.
            Tx t = new Tx(); t.date = r.s("billDate"); t.id = r.id; t.kind = "SALE";
            t.party = r.s("cname"); t.partyId = r.l("customerId"); t.custParty = true;
            t.total = r.d("totalPkr"); t.balance = db.billDue(r);
            t.due = r.s("dueDate");
            list.add(t);
        }
        for (SkyDb.Row r : db.query("SELECT o.*, s.name AS sname FROM supplierOrders o"
                + " LEFT JOIN suppliers s ON s.id=o.supplierId")) {
            // Purchase rows never set due, so it keeps its "" default and txCard shows no due
            // line.
            Tx t = new Tx(); t.date = r.s("orderDate"); t.id = r.id; t.kind = "PURCHASE";
            t.party = r.s("sname"); t.partyId = r.l("supplierId"); t.custParty = false;
            t.total = r.d("totalPkr"); t.balance = db.orderDue(r);
            list.add(t);
        }
        /* Customer payments: POSITIVE amountPkr = money received (Receipt);
           NEGATIVE = a refund/payout to the customer (Payment). */
        for (SkyDb.Row r : db.query("SELECT p.*, c.name AS cname FROM payments p"
                + " LEFT JOIN customers c ON c.id=p.customerId")) {
            Tx t = new Tx(); t.date = r.s("paymentDate"); t.id = r.id;
            // A zero amount counts as PAYMENT-IN, because the test is >= 0.
            t.kind = r.d("amountPkr") >= 0 ? "PAYMENT-IN" : "PAYMENT-OUT";
            t.party = r.s("cname"); t.partyId = r.l("customerId"); t.custParty = true;
            // The total folds the discount into the amount and drops the sign. For example,
            // amountPkr 1000 with discountPkr 50 shows 1050, and amountPkr -200 with discountPkr 0
            // shows 200.
            t.total = Math.abs(r.d("amountPkr") + r.d("discountPkr"));
            // This is the customer's whole balance at query time, not the effect of this one
            // payment. Every payment of the same customer therefore shows the same figure.
            t.balance = db.customerBalance(r.l("customerId"));
            list.add(t);
        }
        /* Supplier payments: POSITIVE amountPkr = money PAID to the supplier
           (Payment); NEGATIVE = money received BACK from the supplier (Receipt). */
        for (SkyDb.Row r : db.query("SELECT p.*, s.name AS sname FROM supplierPayments p"
                + " LEFT JOIN suppliers s ON s.id=p.supplierId")) {
            Tx t = new Tx(); t.date = r.s("paymentDate"); t.id = r.id;
            // The sign rule mirrors customer payments: here zero or positive becomes PAYMENT-OUT.
            t.kind = r.d("amountPkr") >= 0 ? "PAYMENT-OUT" : "PAYMENT-IN";
            t.party = r.s("sname"); t.partyId = r.l("supplierId"); t.custParty = false;
            t.total = Math.abs(r.d("amountPkr") + r.d("discountPkr"));
            t.balance = db.supplierBalance(r.l("supplierId"));
            list.add(t);
        }
        // Expenses and other income set no partyId (it stays 0) and no balance. party holds the
        // expense name or income category, which is used for the title and for search.
        for (SkyDb.Row r : db.query("SELECT * FROM expenses")) {
            Tx t = new Tx(); t.date = r.s("expenseDate"); t.id = r.id; t.kind = "EXPENSE";
            t.party = r.s("name"); t.total = r.d("amountPkr");
            list.add(t);
        }
        // Returns — credit notes (sale) and debit notes (purchase).
        for (SkyDb.Row r : db.query("SELECT * FROM returns")) {
            Tx t = new Tx(); t.date = r.s("returnDate"); t.id = r.id;
            // Any kind value other than "sale", including an empty one, is treated as a debit
            // note.
            t.kind = "sale".equals(r.s("kind")) ? "CREDIT NOTE" : "DEBIT NOTE";
            // The party name comes from a separate query per return, in the table chosen by the
            // same kind test. If no row is found, party is "" and txCard falls back to the kind
            // label as the title.
            SkyDb.Row p = db.one("sale".equals(r.s("kind"))
                ? "SELECT name FROM customers WHERE id=?" : "SELECT name FROM suppliers WHERE id=?",
                String.valueOf(r.l("partyId")));
            t.party = p != null ? p.s("name") : "";
            t.partyId = r.l("partyId"); t.custParty = "sale".equals(r.s("kind"));
            t.total = r.d("totalPkr"); list.add(t);
        }
        // Other income.
        for (SkyDb.Row r : db.query("SELECT * FROM otherIncome")) {
            Tx t = new Tx(); t.date = r.s("incomeDate"); t.id = r.id;
            t.kind = "OTHER INCOME"; t.party = r.s("categoryName");
            t.total = r.d("amountPkr"); list.add(t);
        }
        // Sorts by date string descending, so it relies on the stored date strings sorting
        // lexically in date order. Equal dates put the higher id first. Ids from different tables
        // are compared as plain numbers.
        Collections.sort(list, new Comparator<Tx>() {
            public int compare(Tx a, Tx b) {
                int c = b.date.compareTo(a.date);
                return c == 0 ? Long.compare(b.id, a.id) : c;
            }
        });
        return list;
    }

    /** Transaction type → chip colour. */
    static int chipColor(String kind) {
        // CREDIT NOTE, DEBIT NOTE and any unknown kind all fall through to GREY.
        switch (kind) {
            case "SALE": return Ui.BLUE;
            case "PURCHASE": case "PAYMENT-OUT": return Ui.ORANGE;
            case "PAYMENT-IN": case "OTHER INCOME": return Ui.GREEN;
            case "EXPENSE": return Ui.RED;
            default: return Ui.GREY;
        }
    }

    /** Map a transaction-type code to its Urdu chip label. */
    static String chipUrdu(String kind) {
        // Each known code maps to its translated label. An unrecognised code is returned as is, so
        // the raw code string is shown.
        if (kind.equals("SALE")) return Str.t("document.sale");
        if (kind.equals("PURCHASE")) return Str.t("document.purchase");
        if (kind.equals("PAYMENT-IN")) return Str.t("document.receipt");
        if (kind.equals("PAYMENT-OUT")) return Str.t("document.payment");
        if (kind.equals("EXPENSE")) return Str.t("document.expense");
        if (kind.equals("CREDIT NOTE")) return Str.t("ui.credit.note");
        if (kind.equals("DEBIT NOTE")) return Str.t("ui.debit.note");
        if (kind.equals("OTHER INCOME")) return Str.t("ui.reportgroup.otherincome");
        return kind;
    }

    /**
     * Adds role-gated quick links, a search and filter row, then a list that fill rebuilds from
     * collect on every search edit.
     */
    static void buildTransactions(final MainActivity host, LinearLayout parent) {
        final SkyDb db = host.db;

        // --- Quick links on the Transactions view, by role ---
        List<String[]> links = new ArrayList<String[]>();
        List<Runnable> actions = new ArrayList<Runnable>();
        List<Integer> icons = new ArrayList<Integer>();
        // The Add Txn link appears when any one of these five role codes is granted.
        if (Roles.can(host, 3) || Roles.can(host, 13)
                || Roles.can(host, 5) || Roles.can(host, 18)
                || Roles.can(host, 15)) {
            links.add(new String[]{"\u0644\u06cc\u0646 \u062f\u06cc\u0646 \u0634\u0627\u0645\u0644 \u06a9\u0631\u06cc\u06ba", "Add Txn"});
            actions.add(new Runnable() { public void run() { addTxnChooser(host); } });
            icons.add(19);
        }
        if (Roles.can(host, 9)) {
            links.add(new String[]{"\u0627\u0633\u0679\u06cc\u0645\u06cc\u0679", "Estimates"});
            actions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return EstimatesScr.create(a); } });
            } });
            icons.add(18);
        }
        if (Roles.can(host, 21)) {
            links.add(new String[]{"\u0641\u0631\u0648\u062e\u062a \u0631\u067e\u0648\u0631\u0679", "Sale Report"});
            actions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "sale"); } });
            } });
            icons.add(8);
            links.add(new String[]{"\u0633\u0628 \u062f\u06a9\u06be\u0627\u0626\u06cc\u06ba", "Show All"});
            actions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportsScr.create(a); } });
            } });
            icons.add(37);
        }
        // If no role check added a link, the quick-links card is left out entirely.
        if (!links.isEmpty()) {
            int[] iconIds = new int[icons.size()];
            // quickLinks takes a primitive int array, so the boxed icon list is copied out by
            // hand.
            for (int i = 0; i < icons.size(); i++) iconIds[i] = icons.get(i);
            quickLinks(host, parent, links.toArray(new String[0][]),
                actions.toArray(new Runnable[0]),
                iconIds);
        }

        // Search + type filter row.
        LinearLayout searchRow = Ui.row(host);
        final EditText search = Ui.input(host, Str.t("ui.search.transactions"), false);
        searchRow.addView(search, Ui.lpW(1));
        searchRow.addView(Ui.iconButton(host, 34, Ui.BLUE, Str.t("ui.filters"),
            new View.OnClickListener() { public void onClick(View v) {
                // These labels are matched by string in fill, so each one here needs its own
                // branch there. The picked label itself is stored, not its index.
                final String[] types = new String[]{Str.t("ui.all.2"), Str.t("document.sale"),
                    Str.t("document.purchase"), Str.t("document.receipt"), Str.t("document.payment"),
                    Str.t("document.expense"), Str.t("document.return"), Str.t("ui.reportgroup.otherincome")};
                new android.app.AlertDialog.Builder(host).setTitle(Str.t("ui.type"))
                    .setItems(types, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            // Stores the label and rebuilds the whole screen. The new fill then
                            // reads the updated static typeFilter.
                            typeFilter = types[w]; host.refresh();
                        }
                    }).show();
            } }));
        parent.addView(searchRow);

        final LinearLayout list = Ui.col(host);
        parent.addView(list);
        // Clears the list and re-runs collect. It then drops entries that fail the type filter,
        // then those that fail the search, and adds cards up to a cap.
        final Runnable fill = new Runnable() {
            public void run() {
                list.removeAllViews();
                String q = search.getText().toString().trim();
                int shown = 0;
                for (Tx t : collect(db)) {
                    // Each filter label matches one kind, except the return label, which accepts
                    // both CREDIT NOTE and DEBIT NOTE.
                    if (!Str.t("ui.all.2").equals(typeFilter)) {
                        boolean ok = false;
                        if (Str.t("document.sale").equals(typeFilter) && t.kind.equals("SALE")) ok = true;
                        else if (Str.t("document.purchase").equals(typeFilter) && t.kind.equals("PURCHASE")) ok = true;
                        else if (Str.t("document.receipt").equals(typeFilter) && t.kind.equals("PAYMENT-IN")) ok = true;
                        else if (Str.t("document.payment").equals(typeFilter) && t.kind.equals("PAYMENT-OUT")) ok = true;
                        else if (Str.t("document.expense").equals(typeFilter) && t.kind.equals("EXPENSE")) ok = true;
                        else if (Str.t("document.return").equals(typeFilter)
                            && (t.kind.equals("CREDIT NOTE") || t.kind.equals("DEBIT NOTE"))) ok = true;
                        else if (Str.t("ui.reportgroup.otherincome").equals(typeFilter) && t.kind.equals("OTHER INCOME")) ok = true;
                        if (!ok) continue;
                    }
                    // Search is a case-sensitive substring match on party only. An empty query
                    // after trimming lets every entry through.
                    if (!q.isEmpty() && !t.party.contains(q)) continue;
                    // shown counts matches before the check, so at most 60 cards are added. The
                    // 61st match breaks out with shown at 61. The empty-state label is therefore
                    // added only when nothing matched at all.
                    if (shown++ >= 60) break;
                    list.addView(txCard(host, t));
                }
                if (shown == 0) list.addView(Ui.label(host, Str.t("ui.no.transactions.found")));
            }
        };
        // Every edit runs fill again, which queries every table anew.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { fill.run(); }
        });
        // Fills the list once at build time, before any text is typed.
        fill.run();
    }

    /**
     * Builds one transaction card: a title and date line, a coloured kind line, then the figures
     * and three buttons. Measured text widths decide which of three layouts these last parts use.
     */
    static LinearLayout txCard(final MainActivity host, final Tx t) {
        LinearLayout c = Ui.compactCard(host);
        // Line 1: party/title  •  date/due (right).
        LinearLayout l1 = Ui.row(host);
        // When party is empty, the kind label stands in as the title so the card never has a blank
        // heading.
        l1.addView(Ui.text(host, t.party.isEmpty() ? chipUrdu(t.kind) : t.party,
            17, Ui.INK, true), Ui.lpW(1));
        LinearLayout dates = Ui.col(host);
        TextView dt = Ui.text(host, Ui.fmtDate(t.date), 13, Ui.GREY, false);
        dt.setGravity(Gravity.END); dates.addView(dt);
        // Only sales carry a due date, so every other kind gets the single date line.
        if (!t.due.isEmpty()) {
            TextView dv = Ui.text(host, "Due : " + Ui.fmtDate(t.due), 12, Ui.GREY, false);
            dv.setGravity(Gravity.END); dates.addView(dv);
        }
        l1.addView(dates);
        c.addView(l1);
        // Type as plain coloured text.
        c.addView(Ui.text(host, chipUrdu(t.kind), 12, chipColor(t.kind), true));
        // Figures + actions on one line when they fit; otherwise the buttons
        // drop to a right-aligned second row, and when even the figures don't
        // fit side by side they stack.
        String totalTxt = Ui.CUR + " " + Ui.money(t.total);
        LinearLayout totalCol = Ui.col(host);
        totalCol.addView(Ui.small(host, Str.t("vf.total.lbl")));
        totalCol.addView(Ui.text(host, totalTxt, 16, Ui.INK, true));
        LinearLayout balCol = null; String balLbl = null, balTxt = null;
        // The balance column needs a non-null balance and role code 1, the same check that gates
        // the parties view.
        if (t.balance != null && Roles.can(host, 1)) {
            // A receipt whose party balance lies within 0.005 of zero gets the "vf.unused" label
            // key instead of the balance label. Anything smaller than 0.005 counts as zero here.
            boolean creditOnly = t.kind.equals("PAYMENT-IN") && Math.abs(t.balance) < 0.005;
            balLbl = Str.t(creditOnly ? "vf.unused" : "vf.balance.lbl");
            // The amount is shown without its sign. The sign lives only in the colour: above zero
            // is RED, zero or below is GREEN.
            balTxt = Ui.CUR + " " + Ui.money(Math.abs(t.balance));
            balCol = Ui.col(host);
            balCol.addView(Ui.small(host, balLbl));
            balCol.addView(Ui.text(host, balTxt, 16,
                t.balance > 0 ? Ui.RED : Ui.GREEN, true));
        }
        View pdf = Ui.bareIconButton(host, 28, Ui.GREY,
            Str.t("ui.print.pdf"), new View.OnClickListener() {
                public void onClick(View v) { shareTx(host, t, true); }
            });
        View share = Ui.bareIconButton(host, 22, Ui.BLUE,
            Str.t("ui.share.2"), new View.OnClickListener() {
                public void onClick(View v) { shareTxChooser(host, t); }
            });
        View detail = Ui.bareIconButton(host, 29, Ui.GREY,
            Str.t("ui.more"), new View.OnClickListener() {
                public void onClick(View v) { openTx(host, t); }
            });
        // cardW estimates the usable card width as the screen width in pixels minus Ui.dp(host,
        // 48).
        int cardW = host.getResources().getDisplayMetrics().widthPixels
            - Ui.dp(host, 48);
        // colW is the wider of the total amount and its label at the given sizes, rounded up, plus
        // 2 dp of slack. balW is built the same way for the balance, or is 0 when there is no
        // balance column.
        int colW = (int) Math.ceil(Math.max(
            Ui.textW(host, totalTxt, 16),
            Ui.textW(host, Str.t("vf.total.lbl"), 14))) + Ui.dp(host, 2);
        int balW = balCol == null ? 0 : (int) Math.ceil(Math.max(
            Ui.textW(host, balTxt, 16),
            Ui.textW(host, balLbl, 14))) + Ui.dp(host, 2);
        // Width reserved for each of the three action buttons.
        int buttonsW = Ui.dp(host, 52) * 3;
        LinearLayout row = Ui.row(host);
        // Example with cardW 936, buttonsW 468, colW 200 and balW 220: the sum 888 fits, so
        // everything is on one row. With balW 300 the sum is 968, but 500 fits, so the figures
        // share a row and the buttons drop. If colW + balW alone exceeds 936, the figures stack.
        if (buttonsW + colW + balW <= cardW) {
            if (balCol != null) {
                // With a balance column, the total gets its measured width as a fixed size and the
                // balance takes the spare weight. This keeps the buttons pushed to the right edge.
                totalCol.setLayoutParams(new LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(totalCol);
                row.addView(balCol, Ui.lpW(1));
            } else {
                // Without a balance, the total takes the spare weight itself, so the buttons still
                // sit at the right.
                row.addView(totalCol, Ui.lpW(1));
            }
            row.addView(pdf);
            row.addView(share);
            row.addView(detail);
            c.addView(row);
        } else if (colW + balW <= cardW) {
            totalCol.setLayoutParams(new LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(totalCol);
            if (balCol != null) row.addView(balCol, Ui.lpW(1));
            c.addView(row);
            LinearLayout row2 = Ui.row(host);
            row2.setGravity(Gravity.END);
            row2.addView(pdf);
            row2.addView(share);
            row2.addView(detail);
            c.addView(row2);
        } else {
            c.addView(totalCol);
            if (balCol != null) c.addView(balCol);
            LinearLayout row2 = Ui.row(host);
            row2.setGravity(Gravity.END);
            row2.addView(pdf);
            row2.addView(share);
            row2.addView(detail);
            c.addView(row2);
        }
        // A tap anywhere else on the card does the same as the detail button.
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openTx(host, t); } });
        return c;
    }

    /** Share picker behind the row share button. Expenses and payments whose
     * record is missing fall back to the party statement. */
    static void shareTxChooser(final MainActivity host, final Tx t) {
        // For a sale the chooser gets a maker for the rendered bill document and a Runnable for
        // the text share.
        if (t.kind.equals("SALE")) {
            ShareUi.choose(host,
                new DocRender.Maker() { public DocRender.Doc make() {
                    return Docs.billDoc(host, t.id, false); } },
                new Runnable() { public void run() { Invoice.shareText(host, t.id); } });
        } else if (t.kind.equals("PURCHASE")) {
            // Purchases skip the chooser and go straight to sharePurchase.
            PurchaseDetailScr.sharePurchase(host, t.id);
        } else if (t.kind.equals("CREDIT NOTE") || t.kind.equals("DEBIT NOTE")) {
            ShareUi.choose(host,
                new DocRender.Maker() { public DocRender.Doc make() {
                    return Docs.returnDoc(host, t.id); } },
                new Runnable() { public void run() {
                    DocRender.shareText(host, Str.t("ui.send.return.note"), Docs.returnText(host, t.id)); } });
        } else {
            // The expense branch returns early only when its record is found. If not, control
            // falls through past the payment test to the party-statement step.
            if (t.kind.equals("EXPENSE")) {
                final SkyDb.Row e = host.db.one("SELECT * FROM expenses WHERE id=?",
                    String.valueOf(t.id));
                if (e != null) {
                    ShareUi.choose(host,
                        new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.expenseDoc(host, e); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(host, Str.td("document.expense"), Docs.expenseText(host, e)); } });
                    return;
                }
            }
            if (t.kind.equals("PAYMENT-IN") || t.kind.equals("PAYMENT-OUT")) {
                final boolean cust = t.custParty;
                // The table is chosen by custParty, since the id came from payments or
                // supplierPayments depending on which loop in collect built this Tx.
                final SkyDb.Row p = host.db.one(cust
                    ? "SELECT * FROM payments WHERE id=?"
                    : "SELECT * FROM supplierPayments WHERE id=?", String.valueOf(t.id));
                if (p != null) {
                    ShareUi.choose(host,
                        new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.paymentDoc(host, cust, p, t.party); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(host, Str.td(cust ? "document.receipt" : "document.payment"),
                                Docs.paymentText(host, cust, p, t.party)); } });
                    return;
                }
            }
            // Last fallback: the party statement. Expenses and other income have partyId 0, so if
            // no record was found they end at the toast.
            if (t.partyId > 0) {
                ShareUi.choose(host,
                    new DocRender.Maker() { public DocRender.Doc make() {
                        return Docs.partyStatementDoc(host, t.custParty, t.partyId); } },
                    new Runnable() { public void run() {
                        Docs.shareStatementTextWhatsApp(host, t.custParty, t.partyId); } });
            } else {
                Ui.toast(host, Str.t("ui.no.document.for.this.entry"));
            }
        }
    }

    /** One-tap document share from the row's PDF button: the bill or purchase
     * for those kinds, the party statement PDF for other kinds with a party. */
    static void shareTx(final MainActivity host, final Tx t, boolean asPdf) {
        // This follows the same kind chain as shareTxChooser but skips the expense and payment
        // records. Those kinds go straight to the party statement PDF, or to the toast when there
        // is no party.
        if (t.kind.equals("SALE")) {
            Invoice.shareDefault(host, t.id);
        } else if (t.kind.equals("PURCHASE")) {
            PurchaseDetailScr.sharePurchase(host, t.id);
        } else if (t.partyId > 0) {
            DocRender.sharePdf(host, Docs.partyStatementDoc(host, t.custParty, t.partyId));
        } else {
            Ui.toast(host, Str.t("ui.no.document.for.this.entry"));
        }
    }

    /** Open the screen that belongs to the transaction. */
    static void openTx(final MainActivity host, final Tx t) {
        // Each kind opens its own screen. Notes share one return detail screen, because the
        // returns table holds both kinds.
        if (t.kind.equals("SALE")) {
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return BillDetailScr.create(a, t.id); } });
        } else if (t.kind.equals("PURCHASE")) {
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return PurchaseDetailScr.create(a, t.id); } });
        } else if (t.kind.equals("CREDIT NOTE") || t.kind.equals("DEBIT NOTE")) {
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return ReturnDetailScr.create(a, t.id); } });
        } else if (t.kind.equals("EXPENSE")) {
            // Expenses open their module screen.
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return ExpensesScr.create(a); } });
        } else if (t.kind.equals("OTHER INCOME")) {
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return OtherIncomeScr.create(a); } });   // module screen, as for expenses
        } else if (t.kind.equals("PAYMENT-IN") || t.kind.equals("PAYMENT-OUT")) {
            /* Payments open the payment actions dialog; without a stored
             * record, the party's detail screen. */
            final boolean cust = t.custParty;
            final SkyDb.Row p = host.db.one(cust
                ? "SELECT * FROM payments WHERE id=?"
                : "SELECT * FROM supplierPayments WHERE id=?", String.valueOf(t.id));
            // The dialog gets a Runnable that calls host.refresh(), so the home screen is rebuilt
            // when that Runnable runs.
            if (p != null)
                PartiesScr.paymentActionsDialog(host, cust, p, t.party,
                    new Runnable() { public void run() { host.refresh(); } });
            else if (t.partyId > 0) {
                // With no stored payment record, the party's detail screen opens in place of the
                // dialog. With no party either, nothing opens.
                if (t.custParty) host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return CustomerDetailScr.create(a, t.partyId); } });
                else host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return SupplierDetailScr.create(a, t.partyId); } });
            }
        } else if (t.partyId > 0) {
            if (t.custParty) host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return CustomerDetailScr.create(a, t.partyId); } });
            else host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return SupplierDetailScr.create(a, t.partyId); } });
        }
    }

    /** "Add Txn": opens the general transaction sheet. */
    static void addTxnChooser(final MainActivity host) {
        TxnSheet.showGeneral(host);
    }

    /** Latest activity date (ISO, "" if never) across a party's transactions
     * — drives the parties list sort. */
    static String lastActivity(SkyDb db, boolean cust, long id) {
        // m starts at "", which any non-empty date string beats in compareTo, so a party with no
        // rows at all keeps "".
        String m = "";
        if (cust) {
            m = maxD(m, db.one("SELECT MAX(billDate) AS m FROM bills WHERE customerId=?", String.valueOf(id)));
            m = maxD(m, db.one("SELECT MAX(paymentDate) AS m FROM payments WHERE customerId=?", String.valueOf(id)));
            // For customers, the orders table counts as activity too, besides bills and payments.
            m = maxD(m, db.one("SELECT MAX(orderDate) AS m FROM orders WHERE customerId=?", String.valueOf(id)));
        } else {
            m = maxD(m, db.one("SELECT MAX(orderDate) AS m FROM supplierOrders WHERE supplierId=?", String.valueOf(id)));
            m = maxD(m, db.one("SELECT MAX(paymentDate) AS m FROM supplierPayments WHERE supplierId=?", String.valueOf(id)));
        }
        // A party with no transactions yet still sorts by its creation date
        // (most recently added on top).
        SkyDb.Row cr = db.one(cust
            ? "SELECT createdAt FROM customers WHERE id=?"
            : "SELECT createdAt FROM suppliers WHERE id=?", String.valueOf(id));
        if (cr != null && !cr.s("createdAt").isEmpty()) {
            // Only the first ten characters of createdAt are compared against the transaction
            // dates. A value shorter than ten characters becomes "" and can never win.
            String c = cr.s("createdAt").length() >= 10
                ? cr.s("createdAt").substring(0, 10) : "";
            // The creation date replaces m only when it is later. A party with transactions keeps
            // its newest transaction date unless that date is earlier than the creation date.
            if (c.compareTo(m) > 0) m = c;
        }
        return m;
    }

    /** Running max over the ISO date strings of a single-row MAX() query. */
    static String maxD(String cur, SkyDb.Row r) {
        // A missing result row leaves the running value unchanged.
        if (r == null) return cur;
        String v = r.s("m");
        // The comparison is strict, so an equal string keeps cur. A larger string replaces it.
        return v.compareTo(cur) > 0 ? v : cur;
    }

    /**
     * One entry of the parties list. bal is the signed balance from customerBalance or
     * supplierBalance. last is the lastActivity string used for sorting.
     */
    static class PartyRow {
        String name, last; long id; boolean cust; double bal;
    }

    /**
     * Adds quick links, a Brain button and a search row, then a list that fill rebuilds from every
     * customer and supplier on each search edit.
     */
    static void buildParties(final MainActivity host, LinearLayout parent) {
        final SkyDb db = host.db;

        // --- Quick links on the Parties view ---
        List<String[]> plinks = new ArrayList<String[]>();
        List<Runnable> pactions = new ArrayList<Runnable>();
        List<Integer> picons = new ArrayList<Integer>();
        // The loyalty link depends on a profile setting rather than a role code.
        if (Profile.loyaltyOn(host)) {
            plinks.add(new String[]{"\u0644\u0627\u0626\u0644\u0679\u06cc \u067e\u0648\u0627\u0626\u0646\u0679\u0633", "Loyalty Points"});
            pactions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return LoyaltyScr.create(a); } });
            } });
            picons.add(31);
        }
        if (Roles.can(host, 21)) {
            plinks.add(new String[]{"\u067e\u0627\u0631\u0679\u06cc \u0627\u0633\u0679\u06cc\u0679\u0645\u0646\u0679", "Party Statement"});
            pactions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "statement"); } });
            } });
            picons.add(19);
            plinks.add(new String[]{"\u0627\u06cc\u062c\u0646\u06af \u0631\u067e\u0648\u0631\u0679", "Aging"});
            pactions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "aging_sale"); } });
            } });
            picons.add(20);
            plinks.add(new String[]{"\u0633\u0628 \u062f\u06a9\u06be\u0627\u0626\u06cc\u06ba", "Show All"});
            pactions.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "allparties"); } });
            } });
            picons.add(37);
        }
        if (!plinks.isEmpty()) {
            int[] iconIds = new int[picons.size()];
            for (int i = 0; i < picons.size(); i++) iconIds[i] = picons.get(i);
            quickLinks(host, parent, plinks.toArray(new String[0][]),
                pactions.toArray(new Runnable[0]),
                iconIds);
        }

        // Entry button for the Brain screen.
        Button brain = Ui.bigButton(host, Str.t("brain.title"), Ui.BLUE);
        brain.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.SF() { public View create(MainActivity a) {
                return BrainScr.create(a); } });
        } });
        parent.addView(brain);

        // Search + Filters + more-options row.
        LinearLayout searchRow = Ui.row(host);
        final EditText q = Ui.input(host, Str.t("ui.search.any.party"), false);
        searchRow.addView(q, Ui.lpW(1));
        // The filter icon opens the full PartiesScr screen. It does not filter this list in place.
        searchRow.addView(Ui.iconButton(host, 34, Ui.GREY, Str.t("ui.filters"),
            new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return PartiesScr.create(a); } });
            } }));
        searchRow.addView(Ui.iconButton(host, 29, Ui.GREY,
            Str.t("v3121.more.options"),
            new View.OnClickListener() { public void onClick(View v) { moreOptionsSheet(host); } }));
        parent.addView(searchRow);

        final LinearLayout list = Ui.col(host);
        parent.addView(list);
        // Reloads all customers and suppliers on every run. It computes a balance and runs several
        // lastActivity queries per party before any name filter applies.
        final Runnable fill = new Runnable() {
            public void run() {
                list.removeAllViews();
                String f = q.getText().toString().trim();
                List<PartyRow> all = new ArrayList<PartyRow>();
                for (SkyDb.Row r : db.query("SELECT * FROM customers")) {
                    PartyRow pr = new PartyRow();
                    pr.name = r.s("name"); pr.id = r.id; pr.cust = true;
                    pr.bal = db.customerBalance(r.id); pr.last = lastActivity(db, true, r.id);
                    all.add(pr);
                }
                for (SkyDb.Row r : db.query("SELECT * FROM suppliers")) {
                    PartyRow pr = new PartyRow();
                    pr.name = r.s("name"); pr.id = r.id; pr.cust = false;
                    pr.bal = db.supplierBalance(r.id); pr.last = lastActivity(db, false, r.id);
                    all.add(pr);
                }
                // Most recent activity first.
                Collections.sort(all, new Comparator<PartyRow>() {
                    // Descending string order, so parties whose last is "" sink to the bottom.
                    // Collections.sort is stable, so ties keep insertion order, with customers
                    // before suppliers.
                    public int compare(PartyRow a, PartyRow b) { return b.last.compareTo(a.last); }
                });
                /* All parties in ONE card with hairline-divided rows: name and
                 * role/last-activity date on the left, balance and a one-word
                 * verdict on the right. */
                LinearLayout card = Ui.compactCard(host);
                int shown = 0;
                for (final PartyRow pr : all) {
                    // The name filter is a case-sensitive substring match. An empty query after
                    // trimming keeps every party.
                    if (!f.isEmpty() && !pr.name.contains(f)) continue;
                    shown++;
                    // A divider goes before each shown row except the first, so dividers appear
                    // only between rows.
                    if (shown > 1) {
                        View div = new View(host);
                        div.setBackgroundColor(Ui.BORDER);
                        div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        card.addView(div);
                    }
                    LinearLayout row = Ui.row(host);
                    row.setPadding(0, Ui.dp(host, 6), 0, Ui.dp(host, 6));
                    LinearLayout left = Ui.col(host);
                    left.addView(Ui.text(host, pr.name, 17, Ui.INK, true));
                    // The subtitle is the role label, plus the last-activity date when last is not
                    // empty.
                    left.addView(Ui.small(host, Str.t(pr.cust ? "ui.customer" : "ui.supplier")
                        + (pr.last.isEmpty() ? "" : " • " + Str.t("ui.last.activity") + Ui.fmtDate(pr.last))));
                    row.addView(left, Ui.lpW(1));
                    LinearLayout right = Ui.col(host);
                    /* One balance plus a one-word verdict. GREEN = a customer
                     * owes us or we paid a supplier in advance; otherwise RED.
                     * Settled reads GREY. */
                    TextView bal = Ui.text(host, Ui.CUR + " " + Ui.money(Math.abs(pr.bal)),
                        18, Math.abs(pr.bal) < 0.005 ? Ui.GREY
                            : pr.cust ? (pr.bal > 0 ? Ui.GREEN : Ui.RED)
                                      : (pr.bal < 0 ? Ui.GREEN : Ui.RED), true);
                    bal.setGravity(Gravity.END);
                    right.addView(bal);
                    String verdict; int tint;
                    // The branches follow the colour rule. For a customer, 500 gives "you get" in
                    // GREEN and -500 gives "ui.overpaid.5" in RED. For a supplier, 500 gives "you
                    // give" in RED and -500 gives "ui.overpaid.3" in GREEN. Within 0.005 of zero
                    // it reads settled.
                    if (Math.abs(pr.bal) < 0.005) { verdict = Str.t("ui.settled"); tint = Ui.GREY; }
                    else if (pr.cust && pr.bal > 0) { verdict = Str.t("ui.home.you.get"); tint = Ui.GREEN; }
                    else if (!pr.cust && pr.bal > 0) { verdict = Str.t("ui.home.you.give"); tint = Ui.RED; }
                    else if (pr.cust) { verdict = Str.t("ui.overpaid.5"); tint = Ui.RED; }
                    else { verdict = Str.t("ui.overpaid.3"); tint = Ui.GREEN; }
                    TextView verdictV = Ui.text(host, verdict, 14, tint, true);
                    verdictV.setGravity(Gravity.END);
                    right.addView(verdictV);
                    row.addView(right);
                    row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        if (pr.cust) host.push(new MainActivity.SF() { public View create(MainActivity a) {
                            return CustomerDetailScr.create(a, pr.id); } });
                        else host.push(new MainActivity.SF() { public View create(MainActivity a) {
                            return SupplierDetailScr.create(a, pr.id); } });
                    } });
                    card.addView(row);
                }
                // The card is added only when at least one party matched. Otherwise the
                // empty-state label takes its place.
                if (shown > 0) list.addView(card);
                if (shown == 0) list.addView(Ui.label(host, Str.t("ui.no.parties.yet")));
            }
        };
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { fill.run(); }
        });
        fill.run();
    }

    /** More-options sheet from the Parties search bar — six icon actions in a
     * 3-column grid. */
    static void moreOptionsSheet(final MainActivity host) {
        // labels, icons and acts are parallel arrays of six, read at the same index by the grid
        // below.
        final String[] labels = new String[]{
            Str.t("v3121.invite.party"), Str.t("v3121.partywise.pnl"),
            Str.t("v3121.all.parties.report"), Str.t("v311.reminders"),
            Str.t("v3121.greetings.offers"), Str.t("v3121.import.party")};
        final int[] icons = new int[]{22, 11, 18, 35, 36, 19};
        final Runnable[] acts = new Runnable[]{
            new Runnable() { public void run() {
                // The invite text uses the trimmed company name, or a fixed translated string when
                // the name is null or blank.
                String name = Profile.company(host);
                DocRender.shareText(host, Str.t("v3121.invite.party"),
                    (name != null && !name.trim().isEmpty() ? name.trim() : Str.t("document.sky.trader"))
                    + " — " + Str.t("v3121.web.app.row") + ": https://webapp.example");
            } },
            new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "partypl"); } });
            } },
            new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ReportScr.create(a, "allparties"); } });
            } },
            new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return SettingsGeneralScr.create(a); } });
            } },
            new Runnable() { public void run() { greetingsPicker(host); } },
            new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity a) {
                    return ImportScr.create(a); } });
            } }
        };
        LinearLayout col = Ui.col(host);
        // idx = r * 3 + k runs from 0 to 5, so the 2 by 3 loop uses exactly the six array entries.
        // Adding an entry needs the loop bounds changed as well.
        for (int r = 0; r < 2; r++) {
            LinearLayout line = Ui.row(host);
            for (int k = 0; k < 3; k++) {
                final int idx = r * 3 + k;
                /* Vertical cell — icon over caption — so captions may wrap
                 * instead of truncating side by side. */
                LinearLayout cell = Ui.col(host);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams lp = Ui.lpW(1);
                lp.setMargins(Ui.dp(host, 4), Ui.dp(host, 6),
                    Ui.dp(host, 4), Ui.dp(host, 6));
                cell.setLayoutParams(lp);
                // The icon button and the caption below it both use the same label. The action
                // runs from the button's listener.
                cell.addView(Ui.iconButton(host, icons[idx], Ui.BLUE, labels[idx],
                    new View.OnClickListener() { public void onClick(View v) { acts[idx].run(); } }));
                TextView cap = Ui.text(host, labels[idx], 12, Ui.INK, false);
                cap.setGravity(Gravity.CENTER);
                cell.addView(cap);
                line.addView(cell);
            }
            col.addView(line);
        }
        Ui.bottomSheet(host, Str.t("v3121.more.options"), col, null, null, null, null);
    }

    /** Pick a customer and open a reminder carrying a greeting message. */
    static void greetingsPicker(final MainActivity host) {
        final SkyDb db = host.db;
        // Customers are ordered by name, and names is built in the same order. The dialog's which
        // index therefore maps straight to custs.get(which).
        final List<SkyDb.Row> custs = db.query(
            "SELECT * FROM customers ORDER BY name");
        // With no customers there is nothing to pick, so a toast is shown and no dialog opens.
        if (custs.isEmpty()) { Ui.toast(host, Str.t("ui.no.parties.yet")); return; }
        String[] names = new String[custs.size()];
        for (int i = 0; i < custs.size(); i++) names[i] = custs.get(i).s("name");
        new android.app.AlertDialog.Builder(host).setTitle(Str.t("v3121.greetings.offers"))
            .setItems(names, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int which) {
                    SkyDb.Row c = custs.get(which);
                    String co = Profile.company(host);
                    // The message joins the welcome label, the customer's name, the company name
                    // (or the same fallback as the invite) and the greetings label.
                    String msg = Str.t("ui.welcome") + " " + c.s("name") + " — "
                        + (co != null && !co.trim().isEmpty() ? co.trim() : Str.t("document.sky.trader"))
                        + " • " + Str.t("v3121.greetings.offers");
                    // The customer's phone is passed on as stored, together with the built
                    // message.
                    PartiesScr.openReminder(host, c.s("phone"), msg);
                }
            }).show();
    }
}
