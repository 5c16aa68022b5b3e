/*
 * Builds the bank reconciliation screen for one account. It shows live book and statement
 * balances, statement import, a bank rules dialog, recent imports, a period reconciliation card,
 * one card per statement line, and the book transactions that still have an unmatched amount.
 * Money is held as long paisa; rupee doubles are converted with Math.round(x * 100.0). The book
 * transaction list is loaded once in create and passed down to periodCard, lineCard and the match
 * dialogs. Line actions go through MainActivity.guardEdit, run BankRecon, AdvancedAcctScr or
 * PartiesScr helpers, and then call a.refresh(). The static period fields keep the chosen date
 * range between those refreshes.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Bank reconciliation screen: period reconciliation (book vs statement
 * balance), statement import, matching of statement lines to book
 * transactions, suggestions, manual match and line maintenance.
 * Amounts are handled in paisa; the logic lives in BankRecon.
 */
public class BankReconScr {
    // last chosen recon period per account (plain navigation state, not money)
    static long periodAccount = -1;
    /**
     * ISO yyyy-MM-dd strings for the chosen period. An empty periodFrom means no range has been
     * chosen yet, so periodCard seeds both fields.
     */
    static String periodFrom = "";
    static String periodTo = "";

    // paisa → display-currency string (money helper is rupees)
    static String money(long paisa) { return Ui.CUR + " " + Ui.money(paisa / 100.0); }

    // signed display + explicit plus sign for positives
    static String signed(long paisa) {
        // Only strictly positive values get an explicit "+"; zero gets none. Unlike money(), no
        // currency is added, so callers prepend Ui.CUR themselves. For example, 5000 becomes "+"
        // followed by Ui.money(50.0).
        return (paisa > 0 ? "+" : "") + Ui.money(paisa / 100.0);
    }

    /** Screen body for one bank account. */
    public static View create(MainActivity a, long accountId) {
        final SkyDb db = a.db;
        LinearLayout box = Ui.page(a);
        a.setHelpKey("bankrecon");
        box.addView(Ui.pageTitle(a, Str.t("bank.recon.title") + " — " + BankScr.accountName(a, accountId)));
        { // رپورٹ ذریعے شیئر/پرنٹ
            // Copied into a final local so the anonymous Maker and Runnable below can capture it
            // for the shared document and text.
            final long shAcc = accountId;
            box.addView(ShareUi.bar(a,
                    new DocRender.Maker() { public DocRender.Doc make() { return Docs.bankReconDoc(a, shAcc); } },
                    new Runnable() { public void run() { DocRender.shareText(a, Str.t("bank.recon.title"), Docs.bankReconText(a, shAcc)); } }));
        }

        // Read once per screen build and shared with the period card, every line card and the
        // dialogs they open, so they all see the same book list.
        List<BankRecon.BookTxn> books = BankRecon.bookTxns(db, accountId);
        boolean anyLines = BankRecon.hasLines(db, accountId);

        // Header: book balance live; statement balance when lines imported.
        LinearLayout head = Ui.compactCard(a);
        // The account balance comes back in rupees and is rounded to whole paisa, so 1500.25
        // becomes 150025. That keeps the comparison with the statement balance exact.
        long bookP = Math.round(db.accountBalance(accountId) * 100.0);
        head.addView(Ui.text(a, Str.t("bank.book.balance") + ": " + money(bookP), 16, Ui.INK, true));
        if (anyLines) {
            long stP = BankRecon.statementBalancePaisa(db, accountId);
            head.addView(Ui.text(a, Str.t("bank.stmt.balance") + ": " + money(stP), 16, Ui.INK, true));
            // Statement minus book. A positive value means the statement shows more than the
            // books; only an exact zero is drawn in green.
            long diff = stP - bookP;
            head.addView(Ui.text(a, Str.t("bank.difference") + ": " + money(diff), 16,
                    diff == 0 ? Ui.GREEN : Ui.RED, true));
        } else {
            // With no imported lines there is no statement balance to compare, so only the
            // no-lines hint is shown.
            head.addView(Ui.small(a, Str.t("bank.no.lines")));
        }
        box.addView(head);

        // Statement import
        Button imp = Ui.bigButton(a, Str.t("bank.stmt.import"), Ui.BLUE);
        // Pushes a screen factory rather than a built view, so the import screen is created by
        // MainActivity when it is shown.
        imp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity a) {
                return BankImportScr.create(a, accountId);
            }});
        }});
        box.addView(imp);

        Button ruleBtn = Ui.bigButton(a, "بینک اصول (خودکار زمرہ بندی)", Ui.ORANGE);
        ruleBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the automatic categorisation rules dialog against the same database; this
            // screen is not refreshed afterwards.
            AdvancedAcctScr.bankRulesDialog(a, db);
        }});
        box.addView(ruleBtn);

        // Recent imports
        List<SkyDb.Row> imports = BankRecon.importsForAccount(db, accountId);
        // The imports card is left out entirely when the account has no import records.
        if (!imports.isEmpty()) {
            LinearLayout ic = Ui.compactCard(a);
            ic.addView(Ui.text(a, Str.t("bank.imports"), 15, Ui.BLUE, true));
            for (SkyDb.Row r : imports) {
                // importedAt is cut to its first 10 characters (the date part) only when it is at
                // least that long. The duplicate count is appended only when it is positive.
                ic.addView(Ui.small(a, r.s("fileName") + " — "
                        + Ui.fmtDate(r.s("importedAt").length() >= 10 ? r.s("importedAt").substring(0, 10) : r.s("importedAt"))
                        + " • " + Str.t("bank.rows") + ": " + Ui.num(r.l("lineCount"))
                        + (r.l("dupCount") > 0 ? " • " + Str.t("bank.duplicates") + ": " + Ui.num(r.l("dupCount")) : "")));
            }
            box.addView(ic);
        }

        // ---------------- Period reconciliation ----------------
        box.addView(periodCard(a, db, accountId, books));

        // ---------------- Statement lines ----------------
        List<SkyDb.Row> lines = BankRecon.linesForAccount(db, accountId);
        box.addView(Ui.sectionTitle(a, Str.t("bank.stmt.lines") + " (" + Ui.num(lines.size()) + ")"));
        if (lines.isEmpty()) box.addView(Ui.label(a, Str.t("bank.no.lines")));
        // Each line card gets the shared books list so its match labels and dialogs need not
        // reload it.
        for (final SkyDb.Row line : lines) box.addView(lineCard(a, db, accountId, line, books));

        // All book transactions with remaining capacity
        LinearLayout bp = Ui.compactCard(a);
        bp.addView(Ui.text(a, Str.t("bank.book.txns"), 15, Ui.BLUE, true));
        int openBooks = 0;
        for (BankRecon.BookTxn t : books) {
            // Open amount is the signed net minus what is already matched. Fully matched entries
            // are skipped. Partly matched ones show both net and remaining, e.g. net -50000 with
            // -20000 matched shows remaining -30000.
            long rem = t.netPaisa - BankRecon.bookMatchedPaisa(db, t.refType, t.refId);
            if (rem == 0) continue;
            openBooks++;
            bp.addView(Ui.small(a, Ui.fmtDate(t.date) + " — " + t.memo + " — " + Ui.CUR
                    + " " + signed(t.netPaisa)
                    + (rem != t.netPaisa ? " • " + Str.t("bank.remaining") + ": " + Ui.CUR + " " + signed(rem) : "")));
        }
        // Shown when every book transaction is fully matched or the list is empty.
        if (openBooks == 0) bp.addView(Ui.small(a, Str.t("bank.no.books")));
        box.addView(bp);

        return Ui.scroll(a, box);
    }

    // ---------- period reconciliation card ----------
    static LinearLayout periodCard(final MainActivity a, final SkyDb db,
                                   final long accountId, final List<BankRecon.BookTxn> books) {
        LinearLayout card = Ui.compactCard(a);
        card.addView(Ui.text(a, Str.t("bank.period.recon"), 16, Ui.BLUE, true));

        // Lines are read again here only to derive a default range from the first and last rows as
        // linesForAccount returns them.
        List<SkyDb.Row> lines = BankRecon.linesForAccount(db, accountId);
        // The period is reseeded only when the account changes or none was set. Otherwise the
        // user's last range survives a.refresh() rebuilds.
        if (periodAccount != accountId || periodFrom.isEmpty()) {
            periodAccount = accountId;
            // Without lines, the range runs from the first of the current month to today: the
            // first 8 characters "YYYY-MM-" plus "01".
            periodFrom = lines.isEmpty() ? SkyDb.today().substring(0, 8) + "01" : lines.get(0).s("lineDate");
            periodTo = lines.isEmpty() ? SkyDb.today() : lines.get(lines.size() - 1).s("lineDate");
        }
        final Ui.DateField fromF = new Ui.DateField(a, periodFrom);
        final Ui.DateField toF = new Ui.DateField(a, periodTo);
        card.addView(Ui.label(a, Str.t("bank.from"))); card.addView(fromF.view);
        card.addView(Ui.label(a, Str.t("bank.to"))); card.addView(toF.view);
        Button apply = Ui.smallButton(a, Str.t("bank.update"), Ui.GREY);
        apply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Writes the picked dates into the static fields before refresh so the rebuilt card
            // uses them. ISO strings compare lexically in date order, so a reversed pair is
            // swapped instead of rejected.
            periodFrom = fromF.getIso(); periodTo = toF.getIso();
            if (periodFrom.compareTo(periodTo) > 0) {      // allow reversed input: normalize
                String tmp = periodFrom; periodFrom = periodTo; periodTo = tmp;
            }
            a.refresh();
        }});
        card.addView(apply);

        // Balances, the difference and the match counts here are all limited to the chosen period,
        // unlike the live header above.
        BankRecon.Summary s = BankRecon.summary(db, accountId, periodFrom, periodTo, books);
        card.addView(Ui.small(a, Str.t("bank.stmt.balance") + ": " + money(s.statementPaisa)
                + " • " + Str.t("bank.book.balance") + ": " + money(s.bookPaisa)
                + " • " + Str.t("bank.difference") + ": " + money(s.diff)));
        card.addView(Ui.small(a, Str.t("bank.matched") + ": " + Ui.num(s.matchedLines) + "/" + Ui.num(s.totalLines)
                + " • " + Str.t("bank.unmatched") + ": " + Ui.num(s.openLines)
                + " • " + Str.t("bank.book.txns") + " " + Str.t("bank.unmatched") + ": " + Ui.num(s.unmatchedBooks)));

        // existing reconciled marker for this exact period
        final SkyDb.Row active = BankRecon.activeRecon(db, accountId, periodFrom, periodTo);
        if (active != null) {
            // markedAt is shortened to its date part the same way import timestamps are.
            card.addView(Ui.text(a, "✓ " + Str.t("bank.reconciled") + " — " + active.s("markedBy")
                    + " • " + Ui.fmtDate(active.s("markedAt").length() >= 10 ? active.s("markedAt").substring(0, 10) : active.s("markedAt")), 14, Ui.GREEN, true));
            Button rop = Ui.smallButton(a, Str.t("bank.reopen"), Ui.ORANGE);
            rop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() {
                    // Reopens by the marker's row id and records the current role key.
                    BankRecon.reopen(db, active.id, Approvals.roleKey(a.role));
                    Ui.toast(a, Str.t("bank.reopened")); a.refresh();
                }});
            }});
            card.addView(rop);
        } else {
            Button mark = Ui.smallButton(a, Str.t("bank.mark.reconciled"), Ui.GREEN);
            mark.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() {
                    // A negative id means BankRecon refused to mark the period; the toast explains
                    // and no refresh happens.
                    long id = BankRecon.markReconciled(db, accountId, periodFrom, periodTo, Approvals.roleKey(a.role));
                    if (id < 0) { Ui.toast(a, Str.t("bank.cannot.mark")); return; }
                    Ui.toast(a, Str.t("bank.marked")); a.refresh();
                }});
            }});
            card.addView(mark);
            // The mark button stays enabled even when the summary says marking is not possible;
            // this hint is shown alongside, and markReconciled has the final say.
            if (!s.canMark) card.addView(Ui.small(a, Str.t("bank.cannot.mark")));
        }

        // history
        for (SkyDb.Row r : BankRecon.reconHistory(db, accountId)) {
            // The active marker is already shown above, so it is skipped in the history list.
            if (active != null && r.id == active.id) continue;
            // Any status other than "reconciled" is labelled as reopened.
            card.addView(Ui.small(a, Ui.fmtDate(r.s("periodFrom")) + " → " + Ui.fmtDate(r.s("periodTo"))
                    + " — " + (("reconciled".equals(r.s("status"))) ? Str.t("bank.reconciled") : Str.t("bank.reopened"))
                    + " — " + r.s("markedBy")));
        }
        return card;
    }

    // ---------- statement line card ----------
    static LinearLayout lineCard(final MainActivity a, final SkyDb db, final long accountId,
                                 final SkyDb.Row line, final List<BankRecon.BookTxn> books) {
        LinearLayout card = Ui.compactCard(a);
        // Status comes from BankRecon. Remaining is the signed line amount minus what is already
        // linked, e.g. line -50000 with -20000 matched leaves -30000.
        String st = BankRecon.lineStatus(db, line);
        long amt = line.l("amountPaisa");
        long matched = BankRecon.lineMatchedPaisa(db, line.id);
        long remaining = amt - matched;

        card.addView(Ui.text(a, Ui.fmtDate(line.s("lineDate")) + " — " + Ui.CUR + " " + signed(amt), 15, Ui.INK, true));
        if (!line.s("description").isEmpty()) card.addView(Ui.small(a, line.s("description")));
        if (!line.s("ref").isEmpty()) card.addView(Ui.small(a, "Ref: " + line.s("ref")));
        // The running balance column is optional per line; the hasBalance flag says whether
        // balancePaisa holds a real value.
        if (line.l("hasBalance") != 0) card.addView(Ui.small(a, Str.t("bank.stmt.balance") + ": " + money(line.l("balancePaisa"))));

        // The three known statuses get their own colour and label; any other value is treated as
        // unmatched and shown in red.
        int statusColor = "matched".equals(st) ? Ui.GREEN : "partial".equals(st) ? Ui.ORANGE
                : "ignored".equals(st) ? Ui.GREY : Ui.RED;
        String statusLabel = "matched".equals(st) ? Str.t("bank.matched")
                : "partial".equals(st) ? Str.t("bank.partial")
                : "ignored".equals(st) ? Str.t("bank.ignored") : Str.t("bank.unmatched");
        // The matched amount appears only when nonzero, and remaining only when both are nonzero,
        // i.e. for partly matched lines.
        card.addView(Ui.text(a, statusLabel
                + (matched != 0 ? " • " + Str.t("bank.matched") + ": " + Ui.CUR + " " + signed(matched) : "")
                + (remaining != 0 && matched != 0 ? " • " + Str.t("bank.remaining") + ": " + Ui.CUR + " " + signed(remaining) : ""),
                13, statusColor, true));

        // existing matches (each removable)
        for (final SkyDb.Row m : BankRecon.matchesForLine(db, line.id)) {
            LinearLayout mr = Ui.row(a);
            // Falls back to "refType #refId" when the linked book entry is not in the shared books
            // list.
            String memo = m.s("refType") + " #" + m.l("refId");
            for (BankRecon.BookTxn t : books)
                if (t.refType.equals(m.s("refType")) && t.refId == m.l("refId")) { memo = t.memo + " (" + Ui.fmtDate(t.date) + ")"; break; }
            mr.addView(Ui.small(a, memo + " — " + Ui.CUR + " " + signed(m.l("amountPaisa"))), Ui.lpW(1));
            Button un = Ui.smallButton(a, Str.t("bank.unmatch"), Ui.RED);
            un.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Removes this single match by its own id; other matches on the line stay.
                a.guardEdit(new Runnable() { public void run() { BankRecon.unlink(db, m.id); a.refresh(); }});
            }});
            mr.addView(un);
            card.addView(mr);
        }

        // Ignored lines get only an unignore button and return early, so no match, create, edit or
        // delete actions are offered for them.
        if ("ignored".equals(st)) {
            Button un = Ui.smallButton(a, Str.t("bank.unignore"), Ui.GREY);
            un.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() { BankRecon.setIgnored(db, line.id, false); a.refresh(); }});
            }});
            card.addView(un);
            return card;
        }

        LinearLayout actions = Ui.row(a);
        // Suggest, manual match and create actions while there is remaining capacity.
        if (remaining != 0) {
            // نظم کی تجویز (اصول > تاریخ)
            Map<String, Object> suggestion = AdvancedAcct.suggestTarget(db, line);
            // A suggested kind and category, preferring a rule over a date-based guess, is shown
            // only as text; nothing is applied until the user acts.
            if (suggestion != null) {
                card.addView(Ui.small(a, "تجویز (" + ("rule".equals(AdvancedAcct.sOf(suggestion.get("source"))) ? "اصول" : "تاریخ") + "): "
                        + AdvancedAcctScr.kindUr(AdvancedAcct.sOf(suggestion.get("kind")))
                        + (AdvancedAcct.sOf(suggestion.get("category")).isEmpty() ? "" : " / " + AdvancedAcct.sOf(suggestion.get("category")))));
            }
            Button sug = Ui.smallButton(a, Str.t("bank.suggest"), Ui.BLUE);
            sug.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Opens ranked book candidates for the line; each one links the line's current
                // remaining amount.
                suggestDialog(a, db, accountId, line, books);
            }});
            actions.addView(sug, Ui.chipLp(a, true));
            Button manual = Ui.smallButton(a, Str.t("bank.manual.match"), Ui.BLUE);
            manual.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Opens the list of open book entries in the same direction, followed by an amount
                // prompt.
                manualMatchDialog(a, db, accountId, line, books);
            }});
            actions.addView(manual, Ui.chipLp(a, false));
            // Create the missing book entry for this line.
            Button mk = Ui.smallButton(a, Str.t("bank.create.payment"), Ui.GREEN);
            mk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Creates a customer receipt or supplier payment from this line and links it
                // automatically when it lands on this account.
                createPayment(a, db, accountId, line);
            }});
            actions.addView(mk, Ui.chipLp(a, false));
            // بینک لائن سے اخراجات/آمدنی بنائیں
            Button mkTxn = Ui.smallButton(a, "خرچ/آمدنی بنائیں", Ui.GREEN);
            mkTxn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() {
                    // Opens the dialog that creates an expense or income entry from the line, with
                    // a refresh callback once it is saved.
                    AdvancedAcctScr.createFromLineDialog(a, db, line, new Runnable() { public void run() { a.refresh(); } });
                }});
            }});
            actions.addView(mkTxn, Ui.chipLp(a, false));
        }
        card.addView(actions);
        // Ignore, edit and delete are offered only while the line has no matches, so a linked line
        // must be unmatched first.
        if (!BankRecon.lineHasMatches(db, line.id)) {
            LinearLayout meta = Ui.row(a);
            Button ig = Ui.smallButton(a, Str.t("bank.ignore"), Ui.GREY);
            ig.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() { BankRecon.setIgnored(db, line.id, true); a.refresh(); }});
            }});
            meta.addView(ig, Ui.chipLp(a, true));
            Button ed = Ui.smallButton(a, Str.t("bank.edit.line"), Ui.GREY);
            ed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() { editLineDialog(a, db, line); }});
            }});
            meta.addView(ed, Ui.chipLp(a, false));
            Button del = Ui.smallButton(a, Str.t("bank.delete.line"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() {
                    // Asks for confirmation with the line description as the message before
                    // deleting.
                    Ui.confirm(a, Str.t("bank.delete.line"), line.s("description"), new Ui.ConfirmCb() {
                        public void onYes() { BankRecon.deleteLine(db, line.id); a.refresh(); } });
                }});
            }});
            meta.addView(del, Ui.chipLp(a, false));
            card.addView(meta);
        }
        return card;
    }

    // ---------- suggestions ----------
    static void suggestDialog(final MainActivity a, final SkyDb db, final long accountId,
                              final SkyDb.Row line, final List<BankRecon.BookTxn> books) {
        // When there are no candidates, only a toast is shown and no dialog is built.
        final List<BankRecon.BookTxn> sug = BankRecon.suggest(db, line, books);
        if (sug.isEmpty()) { Ui.toast(a, Str.t("bank.no.suggest")); return; }
        final LinearLayout body = Ui.col(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        // A one-element holder lets the buttons, which are created before the dialog exists,
        // dismiss it later.
        final AlertDialog[] dref = new AlertDialog[1];
        for (final BankRecon.BookTxn t : sug) {
            LinearLayout r = Ui.row(a);
            r.addView(Ui.small(a, Ui.fmtDate(t.date) + " — " + t.memo + " — " + Ui.CUR + " " + signed(t.netPaisa)), Ui.lpW(1));
            Button m = Ui.smallButton(a, Str.t("bank.match"), Ui.GREEN);
            m.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.guardEdit(new Runnable() { public void run() {
                    // Remaining is read again at click time, not when the dialog opened, so links
                    // made in between are taken into account.
                    long lr = BankRecon.lineRemaining(db, line);
                    long id = BankRecon.link(db, line, t, lr, Approvals.roleKey(a.role));
                    // When linking fails, the toast is shown and the dialog stays open for another
                    // choice.
                    if (id < 0) { Ui.toast(a, Str.t("bank.cannot.mark")); return; }
                    if (dref[0] != null) dref[0].dismiss(); a.refresh();
                }});
            }});
            r.addView(m);
            body.addView(r);
        }
        dref[0] = new AlertDialog.Builder(a).setTitle(Str.t("bank.suggest"))
                .setView(Ui.cappedScroll(a, body))
                .setNegativeButton(Str.t("ui.cancel"), null).create();
        dref[0].show();
    }

    // ---------- manual multi-link ----------
    static void manualMatchDialog(final MainActivity a, final SkyDb db, final long accountId,
                                  final SkyDb.Row line, final List<BankRecon.BookTxn> books) {
        // Captured when the dialog opens; it sets both the direction filter and the default amount
        // offered for each entry.
        final long lr = BankRecon.lineRemaining(db, line);
        final LinearLayout body = Ui.col(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final AlertDialog[] dref = new AlertDialog[1];
        int shown = 0;
        for (final BankRecon.BookTxn t : books) {
            long rem = t.netPaisa - BankRecon.bookMatchedPaisa(db, t.refType, t.refId);
            if (rem == 0) continue;
            // The book remaining and the line remaining must have the same sign, so a money-in
            // line (+) lists only book entries with a positive open amount.
            if ((rem > 0) != (lr > 0)) continue;   // same direction only
            shown++;
            LinearLayout r = Ui.row(a);
            r.addView(Ui.small(a, Ui.fmtDate(t.date) + " — " + t.memo + " — " + Ui.CUR + " "
                    + signed(t.netPaisa) + (rem != t.netPaisa ? " • " + Str.t("bank.remaining") + ": " + Ui.CUR + " " + signed(rem) : "")), Ui.lpW(1));
            Button go = Ui.smallButton(a, Str.t("bank.match"), Ui.GREEN);
            go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (dref[0] != null) dref[0].dismiss();
                // The default is the smaller absolute amount, e.g. line -30000 and book -50000
                // gives 30000, shown as 300 in the prompt.
                matchAmountDialog(a, db, line, t, Math.min(Math.abs(lr), Math.abs(rem)));
            }});
            r.addView(go);
            body.addView(r);
        }
        if (shown == 0) { Ui.toast(a, Str.t("bank.no.books")); return; }
        dref[0] = new AlertDialog.Builder(a).setTitle(Str.t("bank.manual.match"))
                .setView(Ui.cappedScroll(a, body))
                .setNegativeButton(Str.t("ui.cancel"), null).create();
        dref[0].show();
    }

    static void matchAmountDialog(final MainActivity a, final SkyDb db, final SkyDb.Row line,
                                  final BankRecon.BookTxn t, long def) {
        final EditText amt = Ui.input(a, Str.t("bank.amount.to.match"), true);
        // Shows the default in rupees; the sign is added back when the amount is saved.
        amt.setText(Ui.num(def / 100.0));
        new AlertDialog.Builder(a).setTitle(Str.t("bank.amount.to.match"))
                .setView(amt)
                .setPositiveButton(Str.t("bank.match"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) { Ui.safe(a, new Runnable() { public void run() {
                        // Only the absolute typed value counts. Its sign is taken from the line's
                        // current remaining, so typing 250.5 on an outgoing line gives -25050.
                        long paisa = Math.round(Math.abs(Ui.parse(amt.getText().toString(), 0)) * 100.0);
                        long lr = BankRecon.lineRemaining(db, line);
                        paisa = (lr < 0) ? -paisa : paisa;
                        // The link is checked before writing; any error shows one generic toast.
                        // link's return value is not checked after a successful check.
                        String err = BankRecon.linkError(db, line, t, paisa);
                        if (err != null) { Ui.toast(a, Str.t("bank.link.error")); return; }
                        BankRecon.link(db, line, t, paisa, Approvals.roleKey(a.role));
                        a.refresh();
                    }}); }})
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    // ---------- line maintenance ----------
    static void editLineDialog(final MainActivity a, final SkyDb db, final SkyDb.Row line) {
        // Lines that BankRecon locks for editing are refused before the dialog is built.
        if (BankRecon.editError(db, line.id) != null) {
            Ui.toast(a, Str.t("bank.line.matched.locked")); return;
        }
        final LinearLayout body = Ui.col(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final Ui.DateField date = new Ui.DateField(a, line.s("lineDate"));
        body.addView(Ui.label(a, Str.t("ui.date.2"))); body.addView(date.view);
        final EditText desc = Ui.input(a, Str.t("ui.description"), false); desc.setText(line.s("description"));
        body.addView(Ui.label(a, Str.t("ui.description"))); body.addView(desc);
        final EditText ref = Ui.input(a, "Ref", false); ref.setText(line.s("ref"));
        body.addView(Ui.label(a, "Ref")); body.addView(ref);
        final EditText amt = Ui.input(a, Str.t("ui.amount.4"), true); amt.setText(Ui.num(line.l("amountPaisa") / 100.0));
        body.addView(Ui.label(a, Str.t("ui.amount.4"))); body.addView(amt);
        new AlertDialog.Builder(a).setTitle(Str.t("bank.edit.line"))
                .setView(Ui.cappedScroll(a, body))
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) { Ui.safe(a, new Runnable() { public void run() {
                        // Unlike the match prompt, the typed sign is kept, so a negative amount
                        // stays an outgoing line. Zero is rejected because a line needs a
                        // direction.
                        long paisa = Math.round(Ui.parse(amt.getText().toString(), 0) * 100.0);
                        if (paisa == 0) { Ui.toast(a, Str.t("bank.link.error")); return; }
                        BankRecon.editLine(db, line.id, date.getIso(), desc.getText().toString().trim(),
                                ref.getText().toString().trim(), paisa);
                        a.refresh();
                    }}); }})
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    static void createPayment(final MainActivity a, final SkyDb db, final long accountId,
                              final SkyDb.Row line) {
        final long amt = line.l("amountPaisa");
        // The sign chooses customers and "in" receipts for positive lines, or suppliers and "out"
        // payments otherwise.
        final boolean moneyIn = amt > 0;     // +ve lines are customer receipts; others supplier payments
        final List<SkyDb.Row> parties = db.query(moneyIn
                ? "SELECT * FROM customers ORDER BY name" : "SELECT * FROM suppliers ORDER BY name");
        // Without any party of the needed kind, the picker is not opened.
        if (parties.isEmpty()) { Ui.toast(a, Str.t("bank.no.parties")); return; }
        String[] names = new String[parties.size()];
        // Names are in the same order as parties, so the picked index maps straight back to the
        // party row.
        for (int i = 0; i < parties.size(); i++) names[i] = parties.get(i).s("name");
        new AlertDialog.Builder(a).setTitle(Str.t("bank.choose.party"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        final SkyDb.Row p = parties.get(which);
                        // Amount/allocation dialog: amount defaults to the unmatched
                        // bank amount, party to the chosen one, date to the bank line date.
                        final double remaining = Math.abs(BankRecon.lineRemaining(db, line)) / 100.0;
                        String defAmt = Ui.num(remaining);
                        String head = Str.t(moneyIn ? "bank.customer.receipt" : "bank.supplier.payment")
                                + " — " + p.s("name");
                        // The dialog is preset with the line date and this account, so a saved
                        // payment normally lands on the line's account and is matched.
                        PartiesScr.amountDialog2Preset(a, head, defAmt,
                                PartiesScr.balanceBlock(a, db, moneyIn, p.id, null, true),
                                new PartiesScr.AllocSpec(moneyIn ? "in" : "out", p.id, true),
                                new PartiesScr.AmountCb3() {
                            public void onAmount(double amtRs, double disc, long acct,
                                                 String note, String isoDate,
                                                 List<Allocations.Alloc> allocs) {
                                long pid = saveCreatedPayment(a, db, line, moneyIn, p.id, amtRs, disc,
                                        acct, note, isoDate, allocs);
                                if (pid < 0) {
                                    Ui.toast(a, Str.t("bank.link.error")); return;
                                }
                                // The message depends on whether the payment went to this account.
                                // Two non-positive account ids also count as the same account.
                                Ui.toast(a, Str.t(acct == accountId || (acct <= 0 && accountId <= 0)
                                        ? "bank.payment.created" : "bank.payment.created.other"));
                                a.refresh();
                            }
                        }, line.s("lineDate"), accountId);
                    }
                }).show();
    }

    /** Writes the payment and its allocations, then links it to the statement
     *  line when it lands on the line's account. Returns the payment id, or -1
     *  when neither amount nor discount is given. */
    public static long saveCreatedPayment(final MainActivity a, final SkyDb db, final SkyDb.Row line,
                                           final boolean moneyIn, final long partyId, double amt, double disc,
                                           final long acct, final String note, final String isoDate,
                                           final List<Allocations.Alloc> allocs) {
        // Rejected only when both amount and discount are non-positive; a discount-only entry is
        // still saved.
        if (amt <= 0 && disc <= 0) return -1;
        final ContentValues v = new ContentValues();
        v.put(moneyIn ? "customerId" : "supplierId", partyId);
        v.put("amountPkr", amt); v.put("discountPkr", disc);
        // accountId is written only when positive, so a non-positive choice leaves it unset.
        if (acct > 0) v.put("accountId", acct);
        v.put("paymentDate", isoDate); v.put("note", note);
        v.put("createdAt", SkyDb.nowIso());
        // A one-element holder lets the transaction Runnable hand the new row id back out.
        final long[] pid = new long[] { -1 };
        // The insert and its allocations run in one runInTxn call so the allocations are written
        // together with their payment.
        db.runInTxn(new Runnable() { public void run() {
            pid[0] = db.insert(moneyIn ? "payments" : "supplierPayments", v);
            Allocations.write(db, moneyIn ? "in" : "out", pid[0], allocs, Approvals.roleKey(a.role));
        }});
        // Automatic match only when the created entry lands on the line's account.
        long lineAcct = line.l("accountId");
        // No automatic match when the payment went to a different account. Two non-positive ids
        // are treated as the same "no account".
        if (acct != lineAcct && !(acct <= 0 && lineAcct <= 0)) return pid[0];
        String refType = moneyIn ? "payment" : "supplier_payment";
        // Searches this account's book transactions for the entry just created, matched by refType
        // and id.
        for (BankRecon.BookTxn t : BankRecon.bookTxns(db, lineAcct)) {
            if (!t.refType.equals(refType) || t.refId != pid[0]) continue;
            long lr = BankRecon.lineRemaining(db, line);
            // Capped at the line's remaining with the book's sign. For example, book -80000 and
            // line -50000 gives -50000, while book +30000 and line +50000 gives +30000.
            long m = Math.abs(t.netPaisa) <= Math.abs(lr) ? t.netPaisa
                    : (t.netPaisa < 0 ? -Math.abs(lr) : Math.abs(lr));
            // Links only a nonzero amount in the same direction as the line; otherwise the payment
            // stays unmatched.
            if (m != 0 && (m > 0) == (lr > 0))
                BankRecon.link(db, line, t, m, Approvals.roleKey(a.role));
            // Stops after the first matching book entry, whether or not it was linked.
            break;
        }
        // Returns the new payment id even when no link was made.
        return pid[0];
    }
}
