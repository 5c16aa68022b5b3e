/*
 * Builds the manual journal entry screen, where one amount moves from a chosen credit account to a
 * chosen debit account. The debit and credit account ids, the reversal toggle and the costing
 * centre are held in single-element arrays, so the anonymous click listeners can change them and
 * the save listener can read them later. Accounts are chosen through a list dialog or one of two
 * presets that look accounts up by system key. Saving checks the input, posts a balanced two-line
 * entry, then adds the optional reversal and centre, writes an audit record and returns to the
 * previous screen.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ManualEntryScr {

    /**
     * Sets the help key first, then builds the form into a vertical page and returns it wrapped in
     * a scroll view.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("manualentry");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.manual.journal.entry.2")));

        // If the write check fails, a restricted view is returned instead, so none of the form
        // below is built.
        if (!com.ralnoza.app.LicenseGuard.checkWrite(a))
            return com.ralnoza.app.LicenseGuard.restrictedView(a, Str.t("ui.manual.journal.entry"));

        page.addView(Ui.small(a, Str.t("ui.capital.drawings.a.loan.or")));

        final Ui.DateField dteDate = new Ui.DateField(a, SkyDb.today());

        page.addView(Ui.label(a, Str.t("ui.date.2"))); page.addView(dteDate.view);

        // pick debit + credit accounts
        final List<SkyDb.Row> accts = db.query("SELECT * FROM accounts WHERE isActive=1 ORDER BY sortOrder, code");
        // An id of 0 means no account has been chosen yet, and the save listener rejects that.
        final long[] drAcct = {0}, crAcct = {0};
        final android.widget.Button btnDr = Ui.bigButton(a, Str.t("ui.choose.debit.account"), Ui.ORANGE);
        final android.widget.Button btnCr = Ui.bigButton(a, Str.t("ui.choose.credit.account"), Ui.ORANGE);
        btnDr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pick(a, accts, drAcct, btnDr, Str.t("ui.debit.account")); } });
        btnCr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pick(a, accts, crAcct, btnCr, Str.t("ui.credit.account")); } });
        page.addView(btnDr); page.addView(btnCr);

        // quick credit/debit note presets
        LinearLayout srow = Ui.row(a);
        // The credit note preset debits the "sales" account and credits "receivable"; the debit
        // note preset debits "payable" and credits "inventory_raw".
        android.widget.Button bRec = Ui.smallButton(a, Str.t("ui.credit.note"), Ui.GREEN);
        android.widget.Button bPay = Ui.smallButton(a, Str.t("ui.debit.note"), Ui.ORANGE);
        bRec.setLayoutParams(Ui.chipLp(a, true)); bPay.setLayoutParams(Ui.chipLp(a, false));
        bRec.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            preset(a, accts, drAcct, crAcct, btnDr, btnCr, "sales", "receivable"); } });
        bPay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            preset(a, accts, drAcct, crAcct, btnDr, btnCr, "payable", "inventory_raw"); } });
        srow.addView(bRec); srow.addView(bPay);
        page.addView(srow);

        final Ui.MoneyField moneyAmt = Ui.moneyInput(a, Str.t("ui.amount.4"));
        page.addView(Ui.label(a, Str.t("ui.amount.4"))); page.addView(moneyAmt.view);
        final EditText txtMemo = Ui.input(a, Str.t("ui.description.e.g.owner.s"), false);
        page.addView(Ui.label(a, Str.t("ui.description"))); page.addView(txtMemo);

        // optional auto-reversal
        final boolean[] revOn = {false};
        final android.widget.Button btnRev = Ui.bigButton(a, "\u0627\u0644\u0679\u0627\u0624 \u0645\u0642\u0631\u0631 \u06a9\u0631\u06cc\u06ba: \u0646\u06c1\u06cc\u06ba", Ui.GREY);
        // The reversal date defaults to 30 days after today.
        final Ui.DateField dteRev = new Ui.DateField(a, SkyDb.addDays(SkyDb.today(), 30));
        btnRev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            revOn[0] = !revOn[0];
            btnRev.setText(revOn[0] ? "\u0627\u0644\u0679\u0627\u0624 \u0645\u0642\u0631\u0631 \u06a9\u0631\u06cc\u06ba: \u06c1\u0627\u06ba" : "\u0627\u0644\u0679\u0627\u0624 \u0645\u0642\u0631\u0631 \u06a9\u0631\u06cc\u06ba: \u0646\u06c1\u06cc\u06ba"); } });
        page.addView(btnRev); page.addView(dteRev.view);

        // optional costing centre
        final List CENTRE_LIST = AdvancedAcct.centres(db);
        // An empty string means no costing centre, and save then skips the centre link.
        final String[] CENTRE_SEL = {""};
        final android.widget.Button btnCentre = Ui.bigButton(a, "\u0644\u0627\u06af\u062a \u0645\u0631\u06a9\u0632: \u06a9\u0648\u0626\u06cc \u0646\u06c1\u06cc\u06ba", Ui.GREY);
        btnCentre.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Slot 0 holds the "none" choice, so the centre at list index i appears at names index
            // i+1.
            final String[] names = new String[CENTRE_LIST.size() + 1]; names[0] = "\u06a9\u0648\u0626\u06cc \u0646\u06c1\u06cc\u06ba";
            for (int i = 0; i < CENTRE_LIST.size(); i++) names[i + 1] = AdvancedAcct.sOf(((Map) CENTRE_LIST.get(i)).get("name"));
            new AlertDialog.Builder(a).setTitle("\u0644\u0627\u06af\u062a \u0645\u0631\u06a9\u0632")
                .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int wh) {
                    // The dialog index is shifted back by one, e.g. choosing wh=2 reads
                    // CENTRE_LIST.get(1), while wh=0 clears the selection.
                    CENTRE_SEL[0] = wh == 0 ? "" : AdvancedAcct.sOf(((Map) CENTRE_LIST.get(wh - 1)).get("id"));
                    btnCentre.setText("\u0644\u0627\u06af\u062a \u0645\u0631\u06a9\u0632: " + names[wh]); } }).show();
        } });
        page.addView(btnCentre);

        final android.widget.Button btnSave = Ui.bigButton(a, Str.t("ui.save.entry"), Ui.BLUE);
        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            double amt = moneyAmt.value();
            // Checks run in this order: both accounts chosen, accounts different, amount above
            // zero, date not in a closed year; the first failure shows a toast and returns without
            // posting.
            if (drAcct[0] == 0 || crAcct[0] == 0) { Ui.toast(a, Str.t("toast.choose.both.accounts")); return; }
            if (drAcct[0] == crAcct[0]) { Ui.toast(a, Str.t("toast.the.debit.and.credit.accounts")); return; }
            if (amt <= 0) { Ui.toast(a, Str.t("toast.enter.an.amount")); return; }
            if (Journal.inClosedYear(db, dteDate.getIso())) { Ui.toast(a, Str.t("toast.this.date.falls.in.a")); return; }
            try {
                // The two lines always balance, e.g. an amount of 500 gives JL(debit, 500, 0) and
                // JL(credit, 0, 500).
                List<Journal.JL> lines = new ArrayList<Journal.JL>();
                lines.add(new Journal.JL(drAcct[0], amt, 0));
                lines.add(new Journal.JL(crAcct[0], 0, amt));
                // The returned entry id keys the reversal, the centre link, the audit record and
                // the success toast.
                long id = Journal.post(db, dteDate.getIso(), "manual", 0, txtMemo.getText().toString().trim(), "\u062f\u0633\u062a\u06cc", "", lines);
                if (revOn[0]) AdvancedAcct.scheduleReversal(db, id, dteRev.getIso());
                if (!CENTRE_SEL[0].isEmpty()) AdvancedAcct.journalCentreSet(db, id, CENTRE_SEL[0]);
                SkyDb.audit(db.getWritableDatabase(), "\u062c\u0631\u0646\u0644", "\u062f\u0633\u062a\u06cc \u0627\u0646\u062f\u0631\u0627\u062c", id,
                    "\u062f\u0633\u062a\u06cc \u062c\u0631\u0646\u0644 \u0627\u0646\u062f\u0631\u0627\u062c \u0646\u0645\u0628\u0631 " + id + " \u2014 " + txtMemo.getText().toString().trim(), "\u062f\u0633\u062a\u06cc");
                // The screen goes back only after every step has succeeded; any exception is shown
                // as an error toast and the form stays open.
                Ui.toast(a, Str.t("toast.entry.no") + id + Str.t("toast.saved.2")); a.back();
            } catch (Exception e) { Ui.toast(a, Str.t("toast.error") + Ui.userError(e)); }
        } });
        page.addView(btnSave);
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }

    /**
     * Scans every account for the two system keys; if a key matches more than one account, the
     * last match wins.
     */
    private static void preset(MainActivity a, List<SkyDb.Row> accts, long[] dr, long[] cr,
                               android.widget.Button bDr, android.widget.Button bCr, String drKey, String crKey) {
        SkyDb.Row rDr = null, rCr = null;
        for (SkyDb.Row r : accts) {
            if (drKey.equals(r.s("systemKey"))) rDr = r;
            if (crKey.equals(r.s("systemKey"))) rCr = r;
        }
        // If either account is missing, neither id nor button label changes.
        if (rDr == null || rCr == null) { Ui.toast(a, Str.t("toast.error")); return; }
        dr[0] = rDr.id; cr[0] = rCr.id;
        bDr.setText(Str.t("ui.debit.account") + ": " + rDr.s("code") + " - " + rDr.s("name"));
        bCr.setText(Str.t("ui.credit.account") + ": " + rCr.s("code") + " - " + rCr.s("name"));
    }

    /**
     * Lists every account plus one extra "add new" item at the end of the dialog.
     */
    private static void pick(final MainActivity a, final List<SkyDb.Row> accts, final long[] target,
                             final android.widget.Button btn, final String title) {
        final String[] names = new String[accts.size() + 1];
        for (int i = 0; i < accts.size(); i++) names[i] = accts.get(i).s("code") + " \u2014 " + accts.get(i).s("name");
        // The add item sits right after the accounts, e.g. with 3 accounts, indices 0–2 are
        // accounts and 3 is "add new".
        final int addIdx = accts.size();
        names[addIdx] = "+ " + Str.t("ha.add.new");
        new AlertDialog.Builder(a).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int wh) {
                if (wh == addIdx) {
                    // The inline-add callback sets the id and label from the new account directly;
                    // the account is not added to accts, so later dialogs on this screen do not
                    // list it.
                    InlineAdd.createAccountInline(a, new ContractorScr.PickCb() {
                        public void onPick(long id, String name) { target[0] = id; btn.setText(title + ": " + name); }
                    });
                    return;
                }
                // Any index below addIdx maps straight to the same index in accts.
                target[0] = accts.get(wh).id; btn.setText(title + ": " + names[wh]);
            }
        }).show();
    }
}
