/*
 * Provides the cash-and-bank overview screen, the add/edit form for bank accounts, and a reusable
 * picker that lets other money screens choose cash (id 0) or an active bank account. The overview
 * shows cash in hand from db.accountBalance(0) with an editable opening-cash figure. It then shows
 * one card per active bank with its balance, opening balance, edit and delete actions, and a
 * reconciliation button when the "bankRecon" part is on. Edits and deletes run through
 * activity.guardEdit. Writes end with refresh or back, so displayed figures always come from a
 * fresh rebuild. The picker reports its choice through a one-element long array that the caller
 * owns and reads later.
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

/**
 * Bank: the cash-in-hand balance, the list of bank accounts (add/edit/delete),
 * with opening balance. Sharing uses Docs.bankDoc.
 */
public class BankScr {

    // ---- shared "source/destination account" picker used across money screens ----

    /** Human name for a source account id (0 = cash). */
    public static String accountName(MainActivity activity, long accountId) {
        // Zero or negative ids mean cash. An id whose row no longer exists also falls back to the
        // cash label. The query does not filter on isActive, so a deactivated account still
        // resolves to its name.
        if (accountId <= 0) return Str.t("ui.cash");
        SkyDb.Row r = activity.db.one("SELECT name FROM bankAccounts WHERE id=?", String.valueOf(accountId));
        return r == null ? Str.t("ui.cash") : r.s("name");
    }

    /** A button that opens a dialog to choose cash or one of the bank accounts. */
    public static Button accountPicker(final MainActivity activity, final long[] out) {
        // out[0] supplies the initial label and is overwritten by each choice. The caller reads it
        // when it saves.
        final Button btn = Ui.bigButton(activity, Str.t("ui.source.2") + accountName(activity, out[0]), Ui.GREY);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The accounts are queried on every click, so accounts added since the button was
                // built appear too.
                final List<SkyDb.Row> accts =
                        activity.db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id");
                // The last entry creates a new account inline.
                String[] names = new String[accts.size() + 2];
                // Layout: index 0 is cash, 1..n are the accounts, and the last is "add new".
                // Example: with 2 accounts the length is 4 and addIdx is 3, and which=2 maps to
                // accts.get(1).
                names[0] = Str.t("ui.cash.3");
                for (int i = 0; i < accts.size(); i++) names[i + 1] = accts.get(i).s("name");
                final int addIdx = names.length - 1;
                names[addIdx] = "+ " + Str.t("ha.add.new");
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.choose.the.source"))
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                if (which == addIdx) {
                                    // The new account's id and label arrive through the callback.
                                    // The return stops the index mapping below, which would read
                                    // past the end of accts.
                                    InlineAdd.createBankAccountInline(activity, new ContractorScr.PickCb() {
                                        public void onPick(long id, String name) {
                                            out[0] = id;
                                            btn.setText(Str.t("ui.source.2") + accountName(activity, out[0]));
                                        }
                                    });
                                    return;
                                }
                                out[0] = which == 0 ? 0 : accts.get(which - 1).id;
                                btn.setText(Str.t("ui.source.2") + accountName(activity, out[0]));
                            }
                        }).show();
            }
        });
        return btn;
    }

    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        activity.setHelpKey("bank");
        root.addView(Ui.pageTitle(activity, Str.t("ui.cash.bank.2")));
        root.addView(ShareUi.bar(activity, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.bankDoc(activity); }
        }, new Runnable() {
            public void run() { DocRender.shareText(activity, Str.t("document.cash.bank.position"), Docs.bankText(activity)); }
        }));

        LinearLayout cash = Ui.compactCard(activity);
        cash.addView(Ui.text(activity, Str.t("ui.cash.in.hand"), 17, Ui.INK, true));
        // Account id 0 is the cash account, the same convention accountName uses.
        double cashBalance = db.accountBalance(0);
        cash.addView(Ui.text(activity, Ui.CUR + " " + Ui.money(cashBalance), 20, Ui.GREEN, true));
        cash.addView(Ui.small(activity, Str.t("ui.opening.cash.2") + Ui.CUR + " " + Ui.money(Profile.cashOpening(activity))));
        Button cashBal = Ui.smallButton(activity, Str.t("ui.change.opening.cash"), Ui.GREY);
        cashBal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.guardEdit(new Runnable() { public void run() {
                final EditText et = Ui.input(activity, Str.t("ui.opening.cash.amount"), true);
                et.setText(Ui.num(Profile.cashOpening(activity)));
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.opening.cash")).setView(et)
                        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                Ui.safe(activity, new Runnable() { public void run() {
                                    // The typed text is parsed with 0 as the fallback argument.
                                    // The refresh then recomputes the cash balance shown above.
                                    Profile.setCashOpening(activity, Ui.parse(et.getText().toString(), 0));
                                    activity.refresh();
                                }});
                            }
                        }).setNegativeButton(Str.t("ui.cancel"), null).show();
                }});
            }
        });
        cash.addView(cashBal);
        // Reconciliation screen for cash (account 0).
        if (Parts.on(activity, "bankRecon")) {
            Button recon = Ui.smallButton(activity, Str.t("bank.recon.title"), Ui.BLUE);
            recon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.push(new MainActivity.SF() { public View create(MainActivity a) { return BankReconScr.create(a, 0); } });
                }
            });
            cash.addView(recon);
        }
        root.addView(cash);

        Button addAcct = Ui.bigButton(activity, Str.t("ui.add.a.bank.account"), Ui.BLUE);
        addAcct.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            activity.push(new MainActivity.SF() { public View create(MainActivity a) { return BankScr.accountForm(a, 0); } });
        }});
        root.addView(addAcct);

        // Deleted accounts are hidden by isActive=0 rather than removed, so they drop out of this
        // list and out of the pickers.
        List<SkyDb.Row> accts = db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id");
        if (accts.isEmpty()) root.addView(Ui.label(activity, Str.t("ui.no.bank.account.yet.add")));
        for (final SkyDb.Row a : accts) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, a.s("name"), 18, Ui.INK, true));
            double bal = db.accountBalance(a.id);
            card.addView(Ui.text(activity, Str.t("ui.balance.4") + Ui.CUR + " " + Ui.money(bal), 17, Ui.GREEN, true));
            card.addView(Ui.small(activity, Str.t("ui.opening.balance.3") + Ui.CUR + " " + Ui.money(a.d("openingBalancePkr"))));
            card.addView(Ui.entryActions(activity, new Runnable() { public void run() {
                activity.guardEdit(new Runnable() { public void run() {
                    // The edit form is pushed with this card's id, so its save updates the row
                    // instead of inserting one.
                    activity.push(new MainActivity.SF() { public View create(MainActivity z) { return BankScr.accountForm(z, a.id); } });
                }});
            }}, new Runnable() { public void run() {
                activity.guardEdit(new Runnable() { public void run() {
                Ui.confirm(activity, Str.t("ui.delete.account"), Str.t("ui.the.account.leaves.the.list"), new Ui.ConfirmCb() {
                    // This soft delete keeps the row, so journal lines whose partyId points at it
                    // keep a valid reference.
                    public void onYes() { ContentValues cv = new ContentValues(); cv.put("isActive", 0); db.update("bankAccounts", cv, a.id); activity.refresh(); }
                });
                }});
            }}));
            if (Parts.on(activity, "bankRecon")) {
                Button recBtn = Ui.smallButton(activity, Str.t("bank.recon.title"), Ui.BLUE);
                recBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.push(new MainActivity.SF() {
                            public View create(MainActivity a2) { return BankReconScr.create(a2, a.id); }
                        });
                    }
                });
                card.addView(recBtn);
            }
            root.addView(card);
        }
        return Ui.scroll(activity, root);
    }

    /** Add/edit a bank account (0 = add). */
    public static View accountForm(final MainActivity activity, final long editId) {
        activity.setHelpKey("bankacct");
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t(editId == 0 ? "ui.new.bank.account" : "ui.edit.account")));
        final EditText name = Ui.input(activity, Str.t("ui.bank.account.name"), false);
        final EditText opening = Ui.input(activity, Str.t("ui.opening.balance"), true);

        // A missing row leaves the fields blank, and saving then still issues an update against
        // editId.
        if (editId > 0) {
            SkyDb.Row a = db.one("SELECT * FROM bankAccounts WHERE id=?", String.valueOf(editId));
            if (a != null) { name.setText(a.s("name")); opening.setText(Ui.num(a.d("openingBalancePkr"))); }
        }

        root.addView(Ui.label(activity, Str.t("ui.name"))); root.addView(name);
        root.addView(Ui.label(activity, Str.t("ui.opening.balance"))); root.addView(opening);

        Button save = Ui.bigButton(activity, Str.t("ui.save.4"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.safe(activity, new Runnable() { public void run() {
                    String n = name.getText().toString().trim();
                    // An empty or whitespace-only name stops the save before anything is written.
                    if (n.isEmpty()) { Ui.toast(activity, Str.t("ui.enter.a.name")); return; }
                    ContentValues cv = new ContentValues();
                    cv.put("name", n);
                    cv.put("openingBalancePkr", Ui.parse(opening.getText().toString(), 0));
                    // New rows get isActive=1 so that the active-only queries show them. Updates
                    // change only the name and opening balance, leaving isActive and createdAt as
                    // they were.
                    if (editId == 0) { cv.put("isActive", 1); cv.put("createdAt", SkyDb.nowIso()); db.insert("bankAccounts", cv); }
                    else { db.update("bankAccounts", cv, editId); }
                    Ui.toast(activity, Str.t("ui.account.saved"));
                    // Going back rebuilds the previous screen, so its balances reflect the new
                    // opening balance.
                    activity.back();
                }});
            }
        });
        root.addView(save);
        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
        root.addView(back);

        return Ui.scroll(activity, root);
    }
}
