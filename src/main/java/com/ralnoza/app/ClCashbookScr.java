/*
 * Builds the cashbook page in four parts: the cash session, today's closed sessions, the day-close
 * report with sharing, and the expense list. With no open session, users passing core.canSession
 * get an open button. Its form takes an opening cash amount. With a session open, the card shows
 * the figures core.sessionFigures returns and a close button whose form requires a counted cash
 * amount. The open and close dialogs call ClCore and, on success, dismiss the form and call
 * act.refresh so the page is rebuilt. The expense button hands off to ClForms.expenseForm. The
 * date is fixed once per build and reused by the share callbacks.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Clinic Cashbook — cash sessions, day-close report, expenses. */
public class ClCashbookScr {

  public static View create(final MainActivity act) {
    act.setHelpKey("cl-cashbook");
    final ClCore core = ClUi.core(act);
    LinearLayout root = Ui.page(act);
    root.addView(MmUi.head(act, ClUi.S("cl.clinicCashbook")));
    ClUi.roleBanner(act, root);
    // Captured once per build, so a page left open past midnight keeps using the earlier date
    // until it is rebuilt.
    final String today = MmCore.todayISO();
    // A null result means no session is open, and that picks which branch the session card shows.
    Map<String, Object> open = core.openSession();

    LinearLayout sc = Ui.card(act);
    sc.addView(Ui.text(act, ClUi.S("cl.session"), 16, Ui.INK, true));
    if (open == null) {
      sc.addView(Ui.small(act, ClUi.S("cl.noSession")));
      if (core.canSession()) {
        Button b = Ui.primaryButton(act, ClUi.S("cl.openSession"));
        b.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) { openDialog(act, core); }
        });
        sc.addView(b);
      }
    } else {
      Map<String, Object> fig = core.sessionFigures(open);
      // Final copy so the close button's listener can read the session id when clicked.
      final Map<String, Object> o = open;
      sc.addView(Ui.small(act,
          ClUi.str(o.get("sessionNo")) + " · " + ClUi.S("cl.openingCash")
              + " " + ClUi.money(ClUi.lng(o.get("openingCashPaisa")))));
      MmUi.kv(act, sc, ClUi.S("cl.cashIn"),
          ClUi.money(ClUi.lng(fig.get("cashInPaisa"))));
      MmUi.kv(act, sc, ClUi.S("cl.digitalIn"),
          ClUi.money(ClUi.lng(fig.get("digitalInPaisa"))));
      MmUi.kv(act, sc, ClUi.S("cl.cashExpenses"),
          ClUi.money(ClUi.lng(fig.get("cashExpensesPaisa"))));
      MmUi.kv(act, sc, ClUi.S("cl.cashRefunds"),
          ClUi.money(ClUi.lng(fig.get("cashRefundsPaisa"))));
      // Expected cash is shown as ClCore computes it. This screen does not derive it from the
      // lines above.
      MmUi.kv(act, sc, ClUi.S("cl.expectedCash"),
          ClUi.money(ClUi.lng(fig.get("expectedCashPaisa"))));
      if (core.canSession()) {
        Button b = Ui.primaryButton(act, ClUi.S("cl.closeSession"));
        b.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            closeDialog(act, core, ClUi.str(o.get("id")));
          }
        });
        sc.addView(b);
      }
    }
    root.addView(sc);

    // closed sessions today
    List<Map<String, Object>> sessions = core.live("cashSessions");
    // Lists only sessions whose status is closed and whose dateISO equals today, in list order.
    // Open sessions and earlier days are skipped.
    for (int i = 0; i < sessions.size(); i++) {
      Map<String, Object> s = sessions.get(i);
      if (!"closed".equals(ClUi.str(s.get("status")))) continue;
      if (!today.equals(ClUi.str(s.get("dateISO")))) continue;
      root.addView(Ui.small(act,
          ClUi.str(s.get("sessionNo")) + " · " + ClUi.S("cl.countedCash")
              + " " + ClUi.money(ClUi.lng(s.get("countedCashPaisa")))
              + " · " + ClUi.S("cl.variance") + " "
              + ClUi.money(ClUi.lng(s.get("variancePaisa")))));
    }

    // day-close report
    Map<String, Object> r = core.dayCloseReport(today);
    // The income and expense breakdown is read from the nested profit map. Gross collections come
    // from the top level of the report.
    Map<String, Object> p = MmCore.mapOf(r.get("profit"));
    LinearLayout dcc = Ui.card(act);
    dcc.addView(Ui.text(act, ClUi.S("cl.dayClose") + " · " + today,
        16, Ui.INK, true));
    MmUi.kv(act, dcc, ClUi.S("cl.collectionsToday"),
        ClUi.money(ClUi.lng(r.get("grossCollectionsPaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.netSales"),
        ClUi.money(ClUi.lng(p.get("netSalesPaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.consultInc"),
        ClUi.money(ClUi.lng(p.get("consultationIncomePaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.medInc"),
        ClUi.money(ClUi.lng(p.get("medicineIncomePaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.svcInc"),
        ClUi.money(ClUi.lng(p.get("serviceIncomePaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.cogs"),
        ClUi.money(ClUi.lng(p.get("cogsPaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.expenses"),
        ClUi.money(ClUi.lng(p.get("expensesPaisa"))));
    MmUi.kv(act, dcc, ClUi.S("cl.profit"),
        ClUi.money(ClUi.lng(p.get("profitPaisa"))));
    root.addView(dcc);
    // Both callbacks call dayCloseReport again when used, so a shared report reflects data at
    // share time and may differ from the figures on the card.
    root.addView(ShareUi.bar(act, new DocRender.Maker() {
      @Override public DocRender.Doc make() {
        return ClUi.dayCloseDoc(core, core.dayCloseReport(today));
      }
    }, new Runnable() {
      @Override public void run() {
        DocRender.shareText(act, ClUi.S("cl.dayClose"),
            ClUi.dayCloseText(core, core.dayCloseReport(today)));
      }
    }));

    root.addView(MmUi.section(act, ClUi.S("cl.expenses")));
    List<Map<String, Object>> expenses = core.live("expenses");
    if (expenses.isEmpty()) root.addView(Ui.small(act, ClUi.S("cl.none")));
    // Reverse order, as with the invoice list on the billing page.
    for (int i = expenses.size() - 1; i >= 0; i--) {
      Map<String, Object> e = expenses.get(i);
      root.addView(Ui.small(act,
          "• " + ClUi.str(e.get("expenseNo")) + " · " + ClUi.str(e.get("category"))
              + " · " + ClUi.str(e.get("description")) + " — "
              + ClUi.money(ClUi.lng(e.get("amountPaisa"))) + " · "
              + ClUi.str(e.get("dateISO"))));
    }
    // The add button appears only for users passing canExpense.
    if (core.canExpense()) {
      Button b = Ui.primaryButton(act, "+ " + ClUi.S("cl.addExpense"));
      b.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { ClForms.expenseForm(act, core); }
      });
      root.addView(b);
    }
    return Ui.scroll(act, root);
  }

  private static void openDialog(final MainActivity act, final ClCore core) {
    // A one-element array lets the anonymous FormBody pass the field it creates to the submit
    // Runnable, because captured locals must be final. The body must be built before submit runs,
    // or fld[0] is still null.
    final EditText[] fld = new EditText[1];
    MmUi.form(act, ClUi.S("cl.openSession"), new MmUi.FormBody() {
      @Override public void build(LinearLayout b) {
        // Prefilled with 0, so submitting without editing opens the session with whatever
        // ClUi.toPaisa makes of that text.
        fld[0] = MmUi.field(act, b, ClUi.S("cl.openingCash"), "0", true);
      }
    }, new Runnable() {
      @Override public void run() {
        ClCore.Result r = core.openCashSession(
            ClCore.draft("openingCashPaisa", ClUi.toPaisa(fld[0].getText().toString())),
            ClUi.user(core));
        // When okOrToast returns false the form stays open, so the user can correct the amount and
        // submit again.
        if (ClUi.okOrToast(act, r)) { MmUi.dismissForm(); act.refresh(); }
      }
    });
  }

  private static void closeDialog(final MainActivity act, final ClCore core,
      final String sessionId) {
    final EditText[] fld = new EditText[1];
    MmUi.form(act, ClUi.S("cl.closeSession"), new MmUi.FormBody() {
      @Override public void build(LinearLayout b) {
        fld[0] = MmUi.field(act, b, ClUi.S("cl.countedCash") + " *", "", true);
      }
    }, new Runnable() {
      @Override public void run() {
        // The counted cash has no default. Blank or whitespace-only input shows a toast with the
        // field label, leaves the form open and skips closeCashSession.
        String count = fld[0].getText().toString().trim();
        if (count.isEmpty()) { Ui.toast(act, ClUi.S("cl.countedCash")); return; }
        ClCore.Result r = core.closeCashSession(sessionId,
            ClUi.toPaisa(count), ClUi.user(core));
        if (ClUi.okOrToast(act, r)) { MmUi.dismissForm(); act.refresh(); }
      }
    });
  }
}
