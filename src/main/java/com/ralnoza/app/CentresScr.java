/*
 * Builds the cost-centre screen: one card per centre with a delete button, a month summary of each
 * centre's income, expense and net, and a field for adding a centre. The list and the summary come
 * from a single reload routine, which runs once while the screen is built and again after every
 * add or delete, so both always reflect the database. The AdvancedAcct helpers do all reading and
 * writing of centres.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;

/** Cost centres: manage centre rows and see each centre's net P&L for the current month. */
class CentresScr {
    public static View create(final MainActivity m) {
        final SkyDb db = m.db;
        LinearLayout root = Ui.page(m);
        root.addView(Ui.text(m, "\u0644\u0627\u06af\u062a \u0645\u0631\u0627\u06a9\u0632 (Cost Centres)", 20, Ui.BLUE, true));
        root.addView(Ui.small(m, "\u0627\u062e\u0631\u0627\u062c\u0627\u062a \u0627\u0648\u0631 \u062f\u0633\u062a\u06cc \u062c\u0631\u0646\u0644 \u0627\u0646\u062f\u0631\u0627\u062c\u0627\u062a \u06a9\u0648 \u0645\u0631\u06a9\u0632 \u0633\u06d2 \u0645\u0646\u0633\u0644\u06a9 \u06a9\u0631\u06cc\u06ba \u2014 \u0631\u067e\u0648\u0631\u0679 \u00ab\u0631\u067e\u0648\u0631\u0679\u0633\u00bb \u0645\u06cc\u06ba \u0628\u06be\u06cc \u0645\u0648\u062c\u0648\u062f \u06c1\u06d2\u06d4"));

        final LinearLayout box = Ui.col(m);
        // A one-slot array lets the delete callback, which is created inside the Runnable, call
        // the same Runnable again. A plain local variable could not be referenced before it is
        // assigned.
        final Runnable[] load = new Runnable[1];
        load[0] = new Runnable() { public void run() {
            // Clearing first stops repeated reloads from stacking duplicate cards and summary
            // lines.
            box.removeAllViews();
            for (Map<String, Object> c : AdvancedAcct.centres(db)) {
                // Each card's listener captures its own centre map, so deleting a centre uses that
                // centre's id.
                final Map<String, Object> centre = c;
                LinearLayout card = Ui.compactCard(m);
                LinearLayout head = Ui.row(m);
                head.addView(Ui.text(m, AdvancedAcct.sOf(centre.get("name")), 15, Ui.INK, true), Ui.lpW(1));
                Button del = Ui.smallButton(m, "حذف", Ui.RED);
                del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Ui.confirm(m, "مرکز حذف کریں؟", AdvancedAcct.sOf(centre.get("name")), new Ui.ConfirmCb() { public void onYes() {
                        AdvancedAcct.centreDelete(db, AdvancedAcct.sOf(centre.get("id")));
                        // Reloading after the delete drops the card and recomputes the month
                        // figures.
                        load[0].run();
                    } });
                } });
                head.addView(del);
                card.addView(head);
                box.addView(card);
            }
            /* Monthly P&L per centre — current month. */
            String today = SkyDb.today();
            // The first seven characters of today's date give the year-month prefix. Appending
            // "-01" to it gives the first day of the month, and monthLastDay gives the last day.
            String ym = today.substring(0, 7);
            String monthFrom = ym + "-01";
            String monthTo = AdvancedAcct.monthLastDay(ym);
            box.addView(Ui.text(m, "\u0627\u0633 \u0645\u06c1\u06cc\u0646\u06d2 (" + ym + ") \u06a9\u0627 \u062e\u0644\u0627\u0635\u06c1", 16, Ui.BLUE, true));
            for (AdvancedAcct.CentreRow pl : AdvancedAcct.centrePl(db, monthFrom, monthTo)) {
                // Only rows with a non-empty centreId are skipped when idle. A row with an empty
                // centreId is always listed, even when its income and expense are both zero.
                if (pl.incomeP == 0 && pl.expenseP == 0 && !pl.centreId.isEmpty()) continue; /* skip centres with no activity this month */
                box.addView(Ui.small(m, pl.name + " — آمدنی " + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(pl.incomeP))
                    + " • خرچ " + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(pl.expenseP)) + " • خالص " + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(pl.netP()))));
            }
        } };
        load[0].run();
        root.addView(box);

        final EditText name = Ui.input(m, "نئے مرکز کا نام", false);
        root.addView(name);
        Button add = Ui.bigButton(m, "＋ مرکز شامل کریں", Ui.GREEN);
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.safe(m, new Runnable() { public void run() {
            String nm = name.getText().toString().trim();
            // A blank or whitespace-only name adds nothing and only shows a toast.
            if (nm.isEmpty()) { Ui.toast(m, "نام لکھیں"); return; }
            AdvancedAcct.centreAdd(db, nm);
            // The field is cleared and the list reloaded only after the insert, so the new centre
            // shows up at once.
            name.setText("");
            load[0].run();
        } }); } });
        root.addView(add);

        AccountingScr.back(m, root);
        return Ui.scroll(m, root);
    }
}
