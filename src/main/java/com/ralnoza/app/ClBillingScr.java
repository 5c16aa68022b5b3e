/*
 * Builds the billing page as a scrollable list of invoice cards with an outstanding total,
 * followed by receipt cards. Both lists are read from core.live each time create runs, so the page
 * shows the store as it was when built. Tapping an invoice card pushes the visit screen for that
 * invoice's encounter. Posted receipts also get a share bar that builds a document or plain text
 * only when the user uses it.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Patient Billing — invoice ledger and receipts. */
public class ClBillingScr {

  public static View create(final MainActivity act) {
    act.setHelpKey("cl-billing");
    final ClCore core = ClUi.core(act);
    LinearLayout root = Ui.page(act);
    root.addView(MmUi.head(act, ClUi.S("cl.clinicBilling")));
    ClUi.roleBanner(act, root);

    List<Map<String, Object>> invoices = core.live("invoices");
    // The empty note does not stop the rest: with no invoices the loop is skipped and the
    // outstanding line still shows a zero total.
    if (invoices.isEmpty()) {
      root.addView(Ui.small(act, ClUi.S("cl.none")));
    }
    long outstanding = 0;
    // Walks from the last element down, so cards appear in the reverse of the order core.live
    // returns.
    for (int i = invoices.size() - 1; i >= 0; i--) {
      // Declared final because the click listener below captures it.
      final Map<String, Object> iv = invoices.get(i);
      // Drafts are listed with their own balance but left out of the total; e.g. a draft with
      // balance 500 and an issued invoice with balance 300 give an outstanding of 300.
      if (!"draft".equals(ClUi.str(iv.get("status")))) {
        outstanding += ClCore.invoiceBalance(iv);
      }
      LinearLayout card = Ui.card(act);
      card.addView(Ui.text(act,
          ClUi.str(iv.get("invoiceNo")) + " · "
              + ClUi.patName(core, ClUi.str(iv.get("patientId"))),
          15, Ui.INK, true));
      card.addView(Ui.small(act,
          ClUi.str(iv.get("dateISO")) + " · "
              + ClUi.statusName(ClUi.str(iv.get("status"))) + " · "
              + ClUi.S("cl.net") + " "
              + ClUi.money(ClUi.lng(iv.get("netPaisa"))) + " · "
              + ClUi.S("cl.balance") + " "
              + ClUi.money(ClCore.invoiceBalance(iv))));
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          act.push(new MainActivity.SF() {
            @Override public View create(MainActivity a) {
              // encounterId is read from the captured map when the card is tapped, not when the
              // card is built.
              return ClVisitScr.create(a, ClUi.str(iv.get("encounterId")));
            }
          });
        }
      });
      root.addView(card);
    }
    root.addView(Ui.text(act,
        ClUi.S("cl.outstanding") + ": " + ClUi.money(outstanding),
        16, Ui.INK, true));

    root.addView(MmUi.section(act, ClUi.S("cl.receipt")));
    List<Map<String, Object>> receipts = core.live("receipts");
    if (receipts.isEmpty()) {
      root.addView(Ui.small(act, ClUi.S("cl.none")));
    }
    for (int i = receipts.size() - 1; i >= 0; i--) {
      final Map<String, Object> rc = receipts.get(i);
      LinearLayout card = Ui.card(act);
      card.addView(Ui.text(act,
          ClUi.str(rc.get("receiptNo")) + " · "
              + ClUi.money(ClUi.lng(rc.get("amountPaisa"))),
          15, Ui.INK, true));
      card.addView(Ui.small(act,
          ClUi.patName(core, ClUi.str(rc.get("patientId"))) + " · "
              + ClUi.methodName(ClUi.str(rc.get("method"))) + " · "
              + ClUi.statusName(ClUi.str(rc.get("status")))));
      root.addView(card);
      // Only posted receipts get a share bar. The Maker and the Runnable build the receipt
      // document or text when invoked, not now.
      if ("posted".equals(ClUi.str(rc.get("status")))) {
        root.addView(ShareUi.bar(act, new DocRender.Maker() {
          @Override public DocRender.Doc make() { return ClUi.receiptDoc(core, rc); }
        }, new Runnable() {
          @Override public void run() {
            DocRender.shareText(act, ClUi.S("cl.receipt"),
                ClUi.receiptText(core, rc));
          }
        }));
      }
    }
    return Ui.scroll(act, root);
  }
}
