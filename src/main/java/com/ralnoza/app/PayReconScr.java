/*
 * Shows, for one party, the payments that AdvancedAcct.payReconSources returns, each with its
 * settled total, allocated amount and remainder, and opens the payment editor to allocate a
 * payment against bills. Kind "in" selects the payments table; any other kind selects
 * supplierPayments. The editor receives the same refill runnable, which clears and redraws the
 * list.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** Payment reconciliation screen for one party: lists its payments
 *  ("in" = customer payments, otherwise supplier payments) with the amount
 *  allocated and the remainder, and opens the payment editor to match a
 *  payment against bills. */
class PayReconScr {

    public static View create(final MainActivity a, final String kind, final long
                              partyId, String title) {
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.text(a, "ادائیگی ملان — " + title, 20, Ui.BLUE, true));

        final boolean in = "in".equals(kind);
        // A one-slot array lets the click handler inside the runnable hand that same runnable to
        // the editor as its refresh callback.
        final Runnable[] fill = new Runnable[1];
        final LinearLayout list = Ui.col(a);
        fill[0] = new Runnable() { public void run() {
            list.removeAllViews();
            List<AdvancedAcct.Source> srcs = AdvancedAcct.payReconSources(db, kind, partyId);
            // After the empty message the loop below has nothing to draw.
            if (srcs.isEmpty()) {
                list.addView(Ui.small(a,
                        "تمام ادائیگیاں مکمل مختص ہیں۔"));
            }
            for (final AdvancedAcct.Source src : srcs) {
                LinearLayout c = Ui.compactCard(a);
                c.addView(Ui.text(a, Ui.fmtDate(src.date)
                        + " • کل تصفیہ " + Ui.CUR + " "
                        + Ui.money(src.settleTotal), 15, Ui.INK, true));
                c.addView(Ui.small(a, "مختص " + Ui.CUR
                        + " " + Ui.money(src.allocated)
                        + " • بقایا " + Ui.CUR + " "
                        + Ui.money(src.remainder)));
                Button bBills = Ui.smallButton(a, "بلوں سے ملائیں",
                        Ui.BLUE);
                bBills.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The payment row is reloaded by id when the button is tapped; if no row
                        // is found, no editor opens.
                        SkyDb.Row pr = db.one(in
                                ? "SELECT * FROM payments WHERE id=?"
                                : "SELECT * FROM supplierPayments WHERE id=?",
                                String.valueOf(src.paymentId));
                        if (pr != null) PartiesScr.paymentEditDialog(a,
                                in ? "payments" : "supplierPayments", pr, fill[0]);
                    }
                });
                c.addView(bBills);
                list.addView(c);
            }
        }};
        // The first fill runs before the list is added to the page.
        fill[0].run();

        page.addView(list);
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
