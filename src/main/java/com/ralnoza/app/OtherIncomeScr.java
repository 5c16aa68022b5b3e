/*
 * Builds the other-income screen: a page listing the otherIncome rows of one chosen month, with
 * month navigation, a right-aligned total, share/export, an add button, and dialogs to add or edit
 * entries and manage categories. The chosen month is held in a one-element array that the
 * navigation buttons, the refill routine and both share callbacks all read. Each of them
 * re-queries the table with that month as a LIKE prefix. Entry rows store the category name as
 * well as its id, so the list never joins to the category table. Saving or deleting writes to the
 * database and then calls the activity's refresh or a caller-supplied callback.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * "Other Income" screen: month-by-month list of entries with a header row,
 * a right-aligned monthly total, share/export, and its own category manager.
 */
public class OtherIncomeScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("otherincome");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.other.income.2")));

        // The month key is the first seven characters of today's date string. It is kept in an
        // array so the anonymous listeners below can change it, and every query appends "%" to it
        // for a prefix match on incomeDate.
        final String[] month = { SkyDb.today().substring(0, 7) };
        final LinearLayout listBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, "", 18, Ui.BLUE, true);
        totalTv.setGravity(Gravity.END);

        // Header row
        LinearLayout head = Ui.row(a);
        head.setBackgroundColor(Ui.SURFACE2);
        head.setPadding(Ui.dp(a, 12), Ui.dp(a, 7), Ui.dp(a, 12), Ui.dp(a, 7));
        TextView headCat = Ui.text(a, Str.t("ui.category.2"), 15, Ui.INK, true);
        headCat.setLayoutParams(Ui.lpW(1));
        head.addView(headCat);
        head.addView(Ui.text(a, Str.t("ui.amount.4"), 15, Ui.INK, true));
        page.addView(head);

        // The document maker keeps a running sum and appends a total line. The plain-text runnable
        // lists only date, category and amount, with no currency symbol and no total. Both
        // re-query on each use, so they export whichever month is shown at that moment.
        page.addView(ShareUi.bar(a, new DocRender.Maker() {
            @Override
            public DocRender.Doc make() {
                List<String> lines = new ArrayList<String>();
                double t = 0;
                for (SkyDb.Row r : db.query(
                        "SELECT * FROM otherIncome WHERE incomeDate LIKE ? ORDER BY incomeDate DESC, id DESC",
                        month[0] + "%")) {
                    t += r.d("amountPkr");
                    lines.add(Ui.fmtDate(r.s("incomeDate")) + " — "
                            + r.s("categoryName") + " — " + Ui.CUR + " "
                            + Ui.money(r.d("amountPkr")));
                }
                lines.add(Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(t));
                return Docs.linesDoc(a, Str.t("ui.other.income.2"), "other-income", lines);
            }
        }, new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (SkyDb.Row r : db.query(
                        "SELECT * FROM otherIncome WHERE incomeDate LIKE ? ORDER BY incomeDate DESC, id DESC",
                        month[0] + "%")) {
                    sb.append(Ui.fmtDate(r.s("incomeDate"))).append(" — ")
                            .append(r.s("categoryName")).append(" — ")
                            .append(Ui.money(r.d("amountPkr"))).append("\n");
                }
                DocRender.shareText(a, Str.t("ui.other.income.2"), sb.toString());
            }
        }));

        LinearLayout nav = Ui.row(a);
        // The prev and next listeners are created before the refill routine exists, so they reach
        // it through this holder. It is filled in further down, and the first explicit run happens
        // after the page is assembled.
        final Runnable[] fillRef = new Runnable[1];
        Button prev = Ui.smallButton(a, Str.t("ui.previous.month"), Ui.GREY);
        prev.setLayoutParams(Ui.wrapBtnLp(a));
        prev.setOnClickListener(new View.OnClickListener() {
            // Shifts the month key back by one month through ExpensesScr.shiftMonth, then rebuilds
            // the list and total for the new month.
            @Override public void onClick(View v) { month[0] = ExpensesScr.shiftMonth(month[0], -1); fillRef[0].run(); }
        });
        final TextView monthTv = Ui.text(a, "", 16, Ui.BLUE, true);
        Button next = Ui.smallButton(a, Str.t("ui.next.month"), Ui.GREY);
        next.setLayoutParams(Ui.wrapBtnLp(a));
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { month[0] = ExpensesScr.shiftMonth(month[0], 1); fillRef[0].run(); }
        });
        fillRef[0] = new Runnable() {
            @Override
            public void run() {
                monthTv.setText(month[0]);
                // Clears the previous month's cards before adding new ones, so repeated navigation
                // does not stack lists.
                listBox.removeAllViews();
                List<SkyDb.Row> rows = db.query(
                        "SELECT * FROM otherIncome WHERE incomeDate LIKE ? ORDER BY incomeDate DESC, id DESC",
                        month[0] + "%");
                // With no rows, only the empty-state view is added; the loop is skipped and the
                // total shows zero.
                if (rows.isEmpty()) listBox.addView(Ui.emptyStateRef(a));
                double t = 0;
                for (final SkyDb.Row r : rows) {
                    t += r.d("amountPkr");
                    LinearLayout card = Ui.compactCard(a);
                    LinearLayout line = Ui.row(a);
                    LinearLayout left = Ui.col(a);
                    left.addView(Ui.text(a, r.s("categoryName") + " — " + Ui.CUR
                            + " " + Ui.money(r.d("amountPkr")), 16, Ui.INK, true));
                    // A NULL accountId is passed as 0 to BankScr.accountName, which is the same
                    // value the entry dialog uses for "no account".
                    long aid = r.isNull("accountId") ? 0 : r.l("accountId");
                    left.addView(Ui.small(a, Ui.fmtDate(r.s("incomeDate"))
                            + " • " + BankScr.accountName(a, aid)
                            + (r.s("note").isEmpty() ? "" : " • " + r.s("note"))));
                    line.addView(left, Ui.lpW(1));
                    card.addView(line);
                    // Delete goes through guardEdit() and a confirmation; the entry is captured to Trash first
                    card.addView(Ui.entryActions(a, new Runnable() {
                        // Passing the row opens the dialog in edit mode. A null onSaved makes it
                        // call a.refresh() after saving.
                        @Override public void run() { entryDialog(a, r, null); }
                    }, new Runnable() {
                        @Override public void run() { a.guardEdit(new Runnable() { @Override public void run() {
                            Ui.confirm(a, Str.t("dialog.delete.this.income"), Str.t("dialog.this.entry.will.be.deleted"), new Ui.ConfirmCb() {
                                // The Trash capture runs before the delete so it can still read
                                // the row by id.
                                @Override public void onYes() { Trash.captureOtherIncome(db, r.id); db.delete("otherIncome", r.id); a.refresh(); }
                            }); } }); }
                    }));
                    listBox.addView(card);
                }
                totalTv.setText(Str.t("ui.this.month.s.total.other") + Ui.CUR + " " + Ui.money(t));
            }
        };
        nav.addView(prev); nav.addView(monthTv); nav.addView(next);
        page.addView(nav);
        page.addView(totalTv);
        Button mgr = Ui.bigButton(a, Str.t("ui.manage.categories"), Ui.GREY);
        mgr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { categoriesDialog(a); }
        });
        page.addView(mgr);
        page.addView(listBox);
        // First fill, once fillRef[0] is assigned and all views are attached.
        fillRef[0].run();

        Button fab = Ui.fab(a, Str.t("v3121.add.other.income"), Ui.GREEN);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { entryDialog(a, null, null); }
        });
        return Ui.withFab(a, Ui.scroll(a, page), fab);
    }

    /**
     * Opens the add/edit dialog. When existing is null it inserts a new row; otherwise it updates
     * existing.id. After a successful save it runs onSaved, or a.refresh() when onSaved is null.
     */
    static void entryDialog(final MainActivity a, final SkyDb.Row existing, final Runnable onSaved) {
        final SkyDb db = a.db;
        // Active categories are read once when the dialog opens. A category added while the dialog
        // is open is not offered until it is reopened.
        final List<SkyDb.Row> cats = db.query("SELECT * FROM otherIncomeCategories WHERE isActive=1 ORDER BY id");
        final LinearLayout box = Ui.col(a);
        int pad = Ui.dp(a, 16);
        box.setPadding(pad, Ui.dp(a, 8), pad, 0);

        // A category id of 0 means none has been chosen yet. The save handler refuses to save
        // until a category is picked. In edit mode the entry's stored id and name are kept, even
        // if that category has since been deactivated.
        final long[] catId = { existing != null ? existing.l("categoryId") : 0 };
        final String[] catName = { existing != null ? existing.s("categoryName") : "" };
        final Button catBtn = Ui.bigButton(a, existing != null
                ? Str.t("ui.category.3") + catName[0] : Str.t("ui.select.category"), Ui.ORANGE);
        final Button catBtnRef = catBtn;
        catBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no active categories, the picker is not shown and a toast appears instead.
                if (cats.isEmpty()) { Ui.toast(a, Str.t("toast.add.a.category.first.from")); return; }
                String[] names = new String[cats.size()];
                for (int i = 0; i < cats.size(); i++) names[i] = cats.get(i).s("name");
                new AlertDialog.Builder(a).setTitle(Str.t("ui.select.category"))
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // The list position w indexes cats directly, because names was
                                // built in the same order.
                                catId[0] = cats.get(w).id; catName[0] = cats.get(w).s("name");
                                catBtnRef.setText(Str.t("ui.category.3") + catName[0]);
                            }
                        }).show();
            }
        });
        box.addView(catBtn);
        final EditText amt = Ui.input(a, Str.t("ui.amount.4"), true);
        if (existing != null) amt.setText(Ui.num(existing.d("amountPkr")));
        box.addView(Ui.label(a, Str.t("ui.amount.4")));
        box.addView(amt);
        final Ui.DateField df = new Ui.DateField(a, existing != null ? existing.s("incomeDate") : SkyDb.today());
        box.addView(Ui.label(a, Str.t("ui.date.2")));
        box.addView(df.view);
        // A NULL stored account becomes 0. The account picker writes the user's choice back into
        // this array.
        final long[] acctId = { (existing != null && !existing.isNull("accountId")) ? existing.l("accountId") : 0 };
        box.addView(BankScr.accountPicker(a, acctId));
        final EditText note = Ui.input(a, Str.t("ui.note.optional"), false);
        if (existing != null) note.setText(existing.s("note"));
        box.addView(note);

        new AlertDialog.Builder(a).setTitle(Str.t(existing != null ? "ui.edit.other.income" : "ui.record.other.income"))
                .setView(Ui.cappedScroll(a, box))
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { Ui.safe(a, new Runnable() { @Override public void run() {
                        // Text that cannot be parsed falls back to 0. It is then rejected by the
                        // amount <= 0 check, as are negative values.
                        double amount = Ui.parse(amt.getText().toString(), 0);
                        if (amount <= 0) { Ui.toast(a, Str.t("toast.enter.an.amount")); return; }
                        if (catId[0] == 0) { Ui.toast(a, Str.t("ui.select.category")); return; }
                        ContentValues cv = new ContentValues();
                        cv.put("categoryId", catId[0]);
                        cv.put("categoryName", catName[0]);
                        cv.put("amountPkr", amount);
                        cv.put("incomeDate", df.getIso());
                        cv.put("note", note.getText().toString().trim());
                        if (existing == null) {
                            // On insert the accountId column is only set when an account was
                            // chosen. Otherwise it is left out of the row.
                            if (acctId[0] > 0) cv.put("accountId", acctId[0]);
                            cv.put("createdAt", SkyDb.nowIso());
                            db.insert("otherIncome", cv);
                            Ui.toast(a, Str.t("toast.income.recorded"));
                        } else {
                            if (acctId[0] > 0) cv.put("accountId", acctId[0]);
                            else cv.putNull("accountId");
                            db.update("otherIncome", cv, existing.id);
                            Ui.toast(a, Str.t("toast.income.updated"));
                        }
                        if (onSaved != null) onSaved.run(); else a.refresh();
                    } }); }
                }).setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Category add/delete manager; Delete is a soft-delete (isActive=0). */
    static void categoriesDialog(final MainActivity a) {
        final SkyDb db = a.db;
        LinearLayout box = Ui.col(a);
        int pad = Ui.dp(a, 16);
        box.setPadding(pad, Ui.dp(a, 8), pad, 0);
        LinearLayout list = Ui.col(a);
        for (final SkyDb.Row c : db.query("SELECT * FROM otherIncomeCategories WHERE isActive=1 ORDER BY id")) {
            LinearLayout line = Ui.row(a);
            line.addView(Ui.text(a, c.s("name"), 16, Ui.INK, false), Ui.lpW(1));
            Button del = Ui.smallButton(a, Str.t("ui.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Ui.safe(a, new Runnable() { @Override public void run() {
                    ContentValues cv = new ContentValues(); cv.put("isActive", 0);
                    db.update("otherIncomeCategories", cv, c.id);
                    Ui.toast(a, Str.t("toast.category.deleted.old.entries.will")); a.refresh();
                } }); }
            });
            line.addView(del);
            list.addView(line);
        }
        box.addView(Ui.cappedScroll(a, list));
        final EditText name = Ui.input(a, Str.t("ui.new.category.name.e.g"), false);
        box.addView(name);
        new AlertDialog.Builder(a).setTitle(Str.t("ui.other.income.categories")).setView(box)
                .setPositiveButton(Str.t("ui.add.charge"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { Ui.safe(a, new Runnable() { @Override public void run() {
                        String val = name.getText().toString().trim();
                        // A blank name is ignored. There is no check against existing names, so
                        // repeating a name adds a second active row.
                        if (val.isEmpty()) return;
                        ContentValues cv = new ContentValues();
                        cv.put("name", val); cv.put("isActive", 1); cv.put("createdAt", SkyDb.nowIso());
                        db.insert("otherIncomeCategories", cv); a.refresh();
                    } }); }
                }).setNegativeButton(Str.t("ui.close"), null).show();
    }
}
