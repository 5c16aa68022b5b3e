/*
 * Builds the journal screen: an optional banner that posts all due reversing entries, a filter
 * card for a date range and one account, the matching entries with their debit and credit lines,
 * and a button to the manual entry screen. The three static filter fields are read when the screen
 * is built and written back by the fill runnable, so a rebuilt screen opens with the last filter.
 * The list is rebuilt only by fill, which runs once on creation and again on each Show tap. Every
 * action that posts or reverses an entry ends with activity.refresh().
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** List of posted journal entries with their debit/credit lines, newest first,
 *  filtered by date range and account. */
class JournalScr {

    // filters persist across screens within the session
    static String filterFrom = "", filterTo = "";
    /**
     * 0 means no account filter; both the query in fill and acctLabel treat 0 as all accounts.
     */
    static long filterAcct = 0;

    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("ui.journal")));
        activity.setHelpKey("journal");

        // date filter — default to this month
        if (filterFrom.isEmpty()) { filterFrom = SkyDb.today().substring(0, 7) + "-01"; filterTo = SkyDb.today(); }

        // due reversing entries banner with one-tap post-all
        final List<?> due = AdvancedAcct.dueReversals(db);
        // The banner appears only when AdvancedAcct.dueReversals returns at least one item, and
        // its text carries that count.
        if (!due.isEmpty()) {
            LinearLayout alert = Ui.compactCard(activity);
            alert.addView(Ui.text(activity, "\u0645\u0642\u0631\u0631\u06c1 \u0627\u0644\u0679\u0627\u0624 \u0648\u0627\u062c\u0628 \u06c1\u06cc\u06ba: " + due.size(), 15, Ui.INK, true));
            Button post = Ui.smallButton(activity, "\u062a\u0645\u0627\u0645 \u0648\u0627\u062c\u0628 \u0627\u0644\u0679\u0627\u0624 \u067e\u0648\u0633\u0679 \u06a9\u0631\u06cc\u06ba", Ui.BLUE);
            // The toast shows r.posted and adds the size of r.skipped only when that list is
            // non-empty. For example, 3 posted and 0 skipped gives a toast with the number alone.
            post.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.safe(activity, new Runnable() { public void run() {
                AdvancedAcct.RevResult r = AdvancedAcct.postDueReversals(db);
                Ui.toast(activity, r.posted + " \u0627\u0644\u0679\u0627\u0624 \u067e\u0648\u0633\u0679 \u06c1\u0648 \u06af\u0626\u06d2"
                    + (r.skipped.isEmpty() ? "" : " • بند مدت کی وجہ سے رکے: " + r.skipped.size()));
                // The refresh lets the banner and the list pick up the newly posted reversals.
                activity.refresh();
            }});} });
            alert.addView(post); page.addView(alert);
        }
        LinearLayout filterCard = Ui.compactCard(activity);
        final Ui.DateField fromF = new Ui.DateField(activity, filterFrom);
        final Ui.DateField toF = new Ui.DateField(activity, filterTo);
        filterCard.addView(Ui.label(activity, Str.t("ui.from.date"))); filterCard.addView(fromF.view);
        filterCard.addView(Ui.label(activity, Str.t("ui.to.date"))); filterCard.addView(toF.view);
        // Accounts are loaded once, when the screen is built, ordered by sortOrder and then code.
        // The picker dialog indexes into this same list, so its order must match the item array
        // built from it.
        final java.util.List<SkyDb.Row> accts = db.query("SELECT * FROM accounts ORDER BY sortOrder, code");
        final Button acctBtn = Ui.bigButton(activity, acctLabel(db, filterAcct), Ui.ORANGE);
        acctBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Slot 0 holds the all-accounts choice, so account i sits at slot i+1. For example,
            // which = 3 selects accts.get(2).
            String[] items = new String[accts.size() + 1]; items[0] = Str.t("ui.all.accounts");
            for (int i = 0; i < accts.size(); i++) items[i + 1] = accts.get(i).s("code") + " — " + accts.get(i).s("name");
            new AlertDialog.Builder(activity).setTitle(Str.t("ui.choose.account")).setItems(items, new DialogInterface.OnClickListener() {
                // Picking an account only sets filterAcct and relabels the button; the list is not
                // queried again until Show is tapped.
                public void onClick(DialogInterface d, int which) { filterAcct = which == 0 ? 0 : accts.get(which - 1).id; acctBtn.setText(acctLabel(db, filterAcct)); }
            }).show();
        }});
        filterCard.addView(acctBtn);
        final Button showBtn = Ui.bigButton(activity, Str.t("ui.show"), Ui.BLUE); filterCard.addView(showBtn);
        page.addView(filterCard);

        final LinearLayout listBox = Ui.col(activity); page.addView(listBox);
        // fill copies the two date fields into the static filters first, so the dates persist even
        // when no entries match. It then clears listBox and rebuilds every card from the database.
        final Runnable fill = new Runnable() { public void run() {
            filterFrom = fromF.getIso(); filterTo = toF.getIso();
            listBox.removeAllViews();
            // With an account chosen, the join keeps only entries that have a line on that
            // account. DISTINCT stops an entry with two such lines from appearing twice. The dates
            // are bound as parameters and compared as strings. At most 300 entries are shown,
            // newest date first, with higher ids first on the same date.
            String sql = "SELECT DISTINCT e.* FROM journalEntries e"
                + (filterAcct > 0 ? " JOIN journalLines l ON l.entryId=e.id AND l.accountId=" + filterAcct : "")
                + " WHERE e.entryDate>=? AND e.entryDate<=? ORDER BY e.entryDate DESC, e.id DESC LIMIT 300";
            java.util.List<SkyDb.Row> entries = db.query(sql, filterFrom, filterTo);
            if (entries.isEmpty()) listBox.addView(Ui.label(activity, Str.t("ui.no.entries.in.this.period")));
            for (final SkyDb.Row e : entries) {
                // A positive reversalOf marks a reversing entry. isReversed is queried only for
                // entries that are not reversals themselves.
                long rev = e.l("reversalOf"); boolean isRev = rev > 0;
                boolean reversed = !isRev && Journal.isReversed(db, e.id);
                // The shown total adds the debit column only. For example, lines debiting 500 and
                // crediting 500 display a total of 500.
                double total = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines WHERE entryId=?", String.valueOf(e.id));
                LinearLayout lc = Ui.compactCard(activity);
                lc.addView(Ui.text(activity, Str.t("toast.entry.no") + e.id + " — " + e.s("memo"), 16, Ui.INK, true));
                StringBuilder meta = new StringBuilder();
                meta.append(Ui.fmtDate(e.s("entryDate"))).append(Str.t("ui.total.2")).append(Ui.CUR).append(" ").append(Ui.money(total));
                meta.append(Str.t("ui.source")).append(e.s("origin"));
                if (isRev) meta.append(Str.t("ui.reversal.entry"));
                if (reversed) meta.append(Str.t("ui.reversed"));
                lc.addView(Ui.small(activity, meta.toString()));
                java.util.List<SkyDb.Row> lines = db.query(
                    "SELECT l.*, ac.code, ac.name FROM journalLines l JOIN accounts ac ON ac.id=l.accountId WHERE l.entryId=? ORDER BY l.id", String.valueOf(e.id));
                for (SkyDb.Row l : lines) {
                    String party = "";
                    // A party name is added only when partyId > 0 and partyType is customer or
                    // supplier; any other type adds nothing.
                    if (l.l("partyId") > 0) party = "customer".equals(l.s("partyType")) ? " — " + Journal.custName(db, l.l("partyId"))
                        : ("supplier".equals(l.s("partyType")) ? " — " + Journal.suppName(db, l.l("partyId")) : "");
                    // A line is labelled debit when debitPkr > 0 and credit otherwise, and its
                    // amount is the larger of the two columns. For example, debit 0 and credit 250
                    // shows credit 250.
                    lc.addView(Ui.small(activity, (l.d("debitPkr") > 0 ? Str.t("ui.debit.2") : Str.t("ui.credit.4"))
                        + l.s("code") + " " + l.s("name") + party + ": " + Ui.CUR + " "
                        + Ui.money(Math.max(l.d("debitPkr"), l.d("creditPkr")))));
                }
                // The owner's note line is added only when agentNote is non-empty.
                if (!e.s("agentNote").isEmpty()) lc.addView(Ui.small(activity, Str.t("ui.owner.s.sentence") + e.s("agentNote") + "»"));
                // a wrong entry is undone by posting a reversing entry; reversals, already reversed
                // entries and closing entries get no reverse button.
                if (!isRev && !reversed && !"closing".equals(e.s("refType"))) {
                    Button revBtn = Ui.smallButton(activity, Str.t("ui.reverse.entry"), Ui.RED);
                    revBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // The reversal date starts at today and can be changed before confirming.
                        final Ui.DateField revDateF = new Ui.DateField(activity, SkyDb.today());
                        LinearLayout dc = Ui.col(activity);
                        dc.addView(Ui.label(activity, Str.t("dialog.the.original.entry.will.stay")));
                        dc.addView(Ui.label(activity, Str.t("ui.date.2"))); dc.addView(revDateF.view);
                        new AlertDialog.Builder(activity).setTitle(Str.t("dialog.reverse.this.entry")).setView(Ui.cappedScroll(activity, dc))
                            .setPositiveButton(Str.t("ui.reverse.entry"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                // Journal.reverse posts a reversing entry for e.id on the chosen
                                // date with a fixed origin text. Any exception becomes an error
                                // toast, and in that case the screen is not refreshed.
                                try { Journal.reverse(db, e.id, revDateF.getIso(), "دستی"); Ui.toast(activity, Str.t("toast.reversal.entry.posted")); activity.refresh(); }
                                catch (Exception ex) { Ui.toast(activity, Str.t("toast.error") + Ui.userError(ex)); }
                            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
                    }});
                    lc.addView(revBtn);
                }
                listBox.addView(lc);
            }
        }};
        // Show reruns fill with the current date fields and the current filterAcct.
        showBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fill.run(); } });
        // The first fill uses the stored filters, or the current month on the first visit.
        fill.run();

        // manual journal entry screen
        Button manual = Ui.bigButton(activity, Str.t("ui.manual.journal.entry.2"), Ui.GREEN);
        manual.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The pushed factory builds ManualEntryScr only when the screen is shown.
            activity.push(new MainActivity.SF() { public View create(MainActivity a) { return ManualEntryScr.create(a); } });
        }});
        page.addView(manual);
        AccountingScr.back(activity, page);
        return Ui.scroll(activity, page);
    }

    /**
     * Returns the all-accounts label when the id is 0 and also when no account row has that id;
     * otherwise it returns the code and name of that account.
     */
    private static String acctLabel(SkyDb db, long acctId) {
        if (acctId == 0) return Str.t("ui.account.all");
        SkyDb.Row a = db.one("SELECT * FROM accounts WHERE id=?", String.valueOf(acctId));
        return a == null ? Str.t("ui.account.all") : Str.t("ui.account.2") + a.s("code") + " — " + a.s("name");
    }
}
