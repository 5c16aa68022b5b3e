/*
 * Builds the period-management page from three database-backed sections: fiscal-year cards, a
 * month-close checklist and a list of period locks. Before listing years it inserts a fiscalYears
 * row for the year that contains today if no row starts on that date, so the current year gets a
 * card without anyone creating it. Each action runs its database change inside Ui.safe and then
 * calls a.refresh(), which rebuilds the page from the tables instead of patching views in place.
 * Closing a year passes through FiscalClose's gate before Journal.closeFiscalYear runs.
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
 * Holds no state of its own; everything shown comes from the database at the moment create runs.
 */
class FiscalScr {
    /** Period screen: fiscal-year open/close/reopen, month close checklist and period locks. */
    public static View create(final MainActivity a) {
        a.setHelpKey("fiscal");
        final SkyDb db = a.db;
        LinearLayout pg = Ui.page(a);
        pg.addView(Ui.pageTitle(a, Str.t("ui.fiscal.year")));
        pg.addView(Ui.small(a, Str.t("ui.closing.the.year.moves.the")));

        // fiscalOf returns label, start date and end date at indices 0, 1 and 2, which is how the
        // insert below reads them.
        String[] fy = Journal.fiscalOf(db, SkyDb.today());
        // The match is on start date alone, so an existing row for this year, open or closed, is
        // left untouched, and the check repeats on every build of the screen.
        if (db.one("SELECT id FROM fiscalYears WHERE startDate=?", fy[1]) == null) {
            ContentValues c = new ContentValues();
            c.put("label", fy[0]); c.put("startDate", fy[1]); c.put("endDate", fy[2]);
            c.put("closed", 0); c.put("createdAt", SkyDb.nowIso());
            db.getWritableDatabase().insert("fiscalYears", null, c);
        }
        // Newest start date first; each fiscal year becomes one card.
        for (SkyDb.Row f : db.query("SELECT * FROM fiscalYears ORDER BY startDate DESC")) {
            // Final copies are needed because the button listeners run later, after the loop has
            // moved on.
            final long fid = f.id;
            final String fyFrom = f.s("startDate"), fyTo = f.s("endDate");
            // The flag is stored as an integer and only the value 1 counts as closed.
            final boolean closed = f.l("closed") == 1;
            LinearLayout c = Ui.compactCard(a);
            c.addView(Ui.text(a, f.s("label") + (closed ? Str.t("ui.closed") : Str.t("ui.open")), 17f, Ui.INK, true));
            c.addView(Ui.small(a, Ui.fmtDate(f.s("startDate")) + Str.t("ui.to") + Ui.fmtDate(f.s("endDate"))
                    + (closed ? Str.t("ui.closing.entry.no") + f.l("closingEntryId") : "")));
            LinearLayout pr = Ui.row(a);
            // "Annual Pack" button routes to AnnualPackScr for this fiscal year.
            Button ap = Ui.smallButton(a, Str.t("ui.annual.pack"), Ui.BLUE);
            ap.setLayoutParams(PartiesScr.halfLp(a));
            // The factory is captured so that push builds the annual pack for this year's id only
            // when the user navigates to it.
            final MainActivity.SF openApp = new MainActivity.SF() {
                public View create(MainActivity act) { return AnnualPackScr.create(act, fid); }
            };
            ap.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(openApp); } });
            pr.addView(ap);
            if (!closed) {
                Button b = Ui.smallButton(a, Str.t("ui.close.year"), Ui.RED);
                b.setLayoutParams(PartiesScr.halfLp(a));
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Readiness gate first: a blocker refuses the close, warnings ask for
                    // an explicit confirm, otherwise the normal close confirm is shown.
                    Ui.safe(a, new Runnable() { public void run() {
                        // The gate is computed at click time over this year's date range, so it
                        // sees entries added after the page was built.
                        FiscalClose.Gate g = FiscalClose.fyCloseGate(db, fyFrom, fyTo);
                        final Ui.ConfirmCb doClose = new Ui.ConfirmCb() {
                            public void onYes() {
                                try {
                                    // The result is the closing entry id; zero or less is reported
                                    // as the year already being closed.
                                    long ce = Journal.closeFiscalYear(db, fid);
                                    Ui.toast(a, ce > 0 ? Str.t("toast.year.closed.closing.entry.no") + ce : Str.t("toast.the.year.is.already.closed"));
                                    a.refresh();
                                } catch (Exception ex) { Ui.toast(a, Str.t("toast.error") + Ui.userError(ex)); }
                            }
                        };
                        // A blocked gate shows an OK-only dialog with no callback, so doClose
                        // never runs on this path.
                        if (!FiscalClose.canClose(g)) {
                            new AlertDialog.Builder(a).setTitle(Str.t("dialog.fy.close.blocked.title")).setMessage(g.summary())
                                    .setPositiveButton(Str.t("ui.ok"), null).show();
                            return;
                        }
                        if (!g.warnings.isEmpty()) {
                            Ui.confirm(a, Str.t("dialog.fy.close.warn.title"),
                                    g.warningSummary() + "\n\n" + Str.t("dialog.fy.close.body.gated"), doClose);
                            return;
                        }
                        Ui.confirm(a, Str.t("dialog.close.the.fiscal.year"),
                                g.summary() + "\n\n" + Str.t("dialog.fy.close.body.gated"), doClose);
                    }});
                }});
                pr.addView(b);
            } else {
                // Reopen a closed year, with a reason.
                Button ro = Ui.smallButton(a, Str.t("ui.fy.reopen"), Ui.RED);
                ro.setLayoutParams(PartiesScr.halfLp(a));
                ro.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    LinearLayout leaf = Ui.col(a);
                    leaf.setPadding(Ui.dp(a,16), Ui.dp(a,8), Ui.dp(a,16), 0);
                    // The reason is read only when the positive button is pressed and is passed as
                    // typed, with no check here, even when empty.
                    final EditText reason = Ui.input(a, Str.t("ui.fy.reopen.reason"), false);
                    leaf.addView(Ui.label(a, Str.t("ui.fy.reopen.reason"))); leaf.addView(reason);
                    new AlertDialog.Builder(a).setTitle(Str.t("dialog.fy.reopen.title")).setView(Ui.cappedScroll(a, leaf))
                        .setPositiveButton(Str.t("ui.fy.reopen"), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface d,int w){
                                Ui.safe(a, new Runnable(){ public void run(){
                                    try {
                                        // The last argument is a fixed literal sent with every
                                        // reopen made from this screen.
                                        Journal.reopenFiscalYear(db, fid, reason.getText().toString(), "\u062f\u0633\u062a\u06cc");
                                        Ui.toast(a, Str.t("toast.fy.reopened")); a.refresh();
                                    } catch (Exception ex) { Ui.toast(a, Str.t("toast.error") + Ui.userError(ex)); }
                                }});
                            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
                }});
                pr.addView(ro);
            }
            c.addView(pr);
            pg.addView(c);
        }

        // Month close checklist — read-only results for the current month.
        pg.addView(Ui.sectionTitle(a, "مدت بند کرنے کی فہرست"));
        // Kept final so the click handler can clear and refill it; the checklist results are not
        // stored anywhere.
        final LinearLayout cl = Ui.col(a);
        Button chk = Ui.bigButton(a, "اس مہینے کی جانچ چلائیں", Ui.GREEN);
        chk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                // Clearing first makes a repeated run replace the previous results instead of
                // appending to them.
                cl.removeAllViews();
                // today() is read as a yyyy-MM-dd string, so its first seven characters are the
                // year and month; mf is that prefix plus "-01" and mtc comes from monthLastDay.
                String ym = SkyDb.today().substring(0, 7);
                String mf = ym + "-01", mtc = AdvancedAcct.monthLastDay(ym);
                List<AdvancedAcct.CheckRow> rows = AdvancedAcct.periodChecklist(db, mf, mtc);
                // Each check is rendered as a tick or cross plus its detail, in the order
                // periodChecklist returns them.
                for (AdvancedAcct.CheckRow r : rows)
                    cl.addView(Ui.small(a, (r.ok ? "✓ " : "✗ ") + r.detail));
            }});
        }});
        pg.addView(chk); pg.addView(cl);

        // Period locks — date ranges that are closed or reopened.
        pg.addView(Ui.sectionTitle(a, Str.t("ui.period.locks")));
        pg.addView(Ui.small(a, Str.t("ui.period.lock.note")));
        // An empty list shows a single "none" label and the loop below adds nothing.
        List<Map<String, Object>> locks = PeriodLock.all(db);
        if (locks.isEmpty()) pg.addView(Ui.label(a, Str.t("ui.period.lock.none")));
        for (Map<String, Object> lk : locks) {
            // A missing map value becomes an empty string rather than the text "null".
            String lid = lk.get("id") == null ? "" : String.valueOf(lk.get("id"));
            String lf = lk.get("from") == null ? "" : String.valueOf(lk.get("from"));
            String lt = lk.get("to") == null ? "" : String.valueOf(lk.get("to"));
            String lr = lk.get("reason") == null ? "" : String.valueOf(lk.get("reason"));
            String ls = lk.get("status") == null ? "" : String.valueOf(lk.get("status"));
            // Any status other than exactly "closed" is shown as reopened and gets no reopen
            // button.
            boolean closedLock = "closed".equals(ls);
            LinearLayout lc = Ui.compactCard(a);
            lc.addView(Ui.text(a, Ui.fmtDate(lf) + Str.t("ui.to")+Ui.fmtDate(lt) + " — " + Str.t(closedLock ? "ui.period.lock.locked" : "ui.period.lock.reopened"), 17f, Ui.INK, true));
            if (!lr.isEmpty()) lc.addView(Ui.small(a, Str.t("document.reason")+": " + lr));
            if (closedLock) {
                // Final copy of the id for the confirm callback.
                final String flid = lid;
                Button ro = Ui.smallButton(a, Str.t("ui.period.lock.reopen"), Ui.RED);
                ro.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Ui.confirm(a, Str.t("ui.period.locks"), Str.t("dialog.period.lock.reopen.q"),
                        new Ui.ConfirmCb() { public void onYes() {
                            PeriodLock.reopen(db, flid, "", "");
                            Ui.toast(a, Str.t("toast.period.reopened")); a.refresh();
                        }});
                }}); lc.addView(ro);
            }
            pg.addView(lc);
        }
        Button addLock = Ui.bigButton(a, Str.t("ui.period.lock.add"), Ui.BLUE);
        addLock.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            LinearLayout leaf = Ui.col(a); leaf.setPadding(Ui.dp(a,16), Ui.dp(a,8), Ui.dp(a,16), 0);
            // Both pickers start at today, so accepting the defaults locks a single day.
            final Ui.DateField fF = new Ui.DateField(a, SkyDb.today());
            final Ui.DateField tF = new Ui.DateField(a, SkyDb.today());
            final EditText reason = Ui.input(a, Str.t("ui.note.optional"), false);
            leaf.addView(Ui.label(a, Str.t("ui.from.date"))); leaf.addView(fF.view);
            leaf.addView(Ui.label(a, Str.t("ui.to.date"))); leaf.addView(tF.view);
            leaf.addView(Ui.label(a, Str.t("document.reason"))); leaf.addView(reason);
            new AlertDialog.Builder(a).setTitle(Str.t("ui.period.lock.add")).setView(Ui.cappedScroll(a, leaf))
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d,int w){
                        Ui.safe(a, new Runnable(){ public void run(){
                            String f = fF.getIso(), t = tF.getIso();
                            // ISO dates compare in date order as strings; a to-date before the
                            // from-date is refused, and an equal pair is allowed.
                            if (t.compareTo(f) < 0) { Ui.toast(a, Str.t("dialog.period.lock.bad.range")); return; }
                            // The reason is trimmed before saving, and the refresh then lists the
                            // new lock.
                            PeriodLock.addLock(db, f, t, reason.getText().toString().trim(), "");
                            Ui.toast(a, Str.t("toast.period.locked")); a.refresh();
                        }});
                    }}).setNegativeButton(Str.t("ui.cancel"), null).show();
        }});
        pg.addView(addLock);
        // The back control is appended last so it sits below every section, then the page is
        // wrapped in a scroll view.
        AccountingScr.back(a, pg); return Ui.scroll(a, pg);
    }
}
