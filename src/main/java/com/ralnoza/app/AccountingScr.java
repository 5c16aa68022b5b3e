/*
 * Builds the accounting hub page as a list of tappable cards, each opening another accounting
 * screen through the activity's push. item and back are shared helpers, and the account form and
 * settings screens reuse back for their own Back button. typeUr maps a stored account type to its
 * display label. displayBalance turns journal line totals into a balance whose sign follows the
 * account type's normal side.
 */
package com.ralnoza.app;

import static com.ralnoza.app.Ui.*;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Accounting hub: links to the double-entry accounting screens.
 */
public class AccountingScr {

  public static View create(final MainActivity a) {
    a.setHelpKey("accounting");
    LinearLayout root = page(a);
    root.addView(pageTitle(a, Str.t("ui.accounting")));
    root.addView(small(a, Str.t("ui.a.complete.double.entry.system")));

    // No target screen is built here. Each card keeps its target, and the target's create runs
    // only after a tap passes it to a.push.
    item(a, root, Str.t("ui.chart.of.accounts"), Str.t("ui.all.accounts.and.their.balances"), new MainActivity.SF() { public View create(MainActivity act) { return ChartScr.create(act); } });
    item(a, root, Str.t("ui.journal"), Str.t("ui.all.entries.manual.entries.reversals"), new MainActivity.SF() { public View create(MainActivity act) { return JournalScr.create(act); } });
    // This card reuses the Journal card's subtitle key.
    item(a, root, Str.t("ui.manual.journal.entry.2"), Str.t("ui.all.entries.manual.entries.reversals"), new MainActivity.SF() { public View create(MainActivity act) { return ManualEntryScr.create(act); } });
    item(a, root, Str.t("ui.general.ledger"), Str.t("ui.account.wise.running.balance.with"), new MainActivity.SF() { public View create(MainActivity act) { return LedgerScr.create(act); } });
    item(a, root, Str.t("ui.trial.balance"), Str.t("ui.verification.that.debit.credit"), new MainActivity.SF() { public View create(MainActivity act) { return TrialBalanceScr.create(act); } });
    // These four cards pass literal Unicode text rather than lookup keys for their title and
    // subtitle.
    item(a, root, "\u0628\u062c\u0679", "\u0627\u06a9\u0627\u0624\u0646\u0679 \u0648\u0627\u0631 \u0645\u0627\u06c1\u0627\u0646\u06c1 \u0628\u062c\u0679 \u0628\u0645\u0642\u0627\u0628\u0644\u06c1 \u0627\u0635\u0644", new MainActivity.SF() { public View create(MainActivity act) { return BudgetsScr.create(act); } });
    item(a, root, "\u0627\u0644\u062a\u0648\u0627 \u0634\u06cc\u0688\u0648\u0644", "\u067e\u06cc\u0634\u06af\u06cc \u062e\u0631\u0686 \u0627\u0648\u0631 \u0645\u0624\u062e\u0631 \u0622\u0645\u062f\u0646\u06cc \u06a9\u06cc \u0645\u0627\u06c1\u0627\u0646\u06c1 \u062a\u0633\u0644\u06cc\u0645", new MainActivity.SF() { public View create(MainActivity act) { return DeferralsScr.create(act); } });
    item(a, root, "\u0644\u0627\u06af\u062a \u0645\u0631\u0627\u06a9\u0632", "\u0645\u0631\u06a9\u0632 \u0648\u0627\u0631 \u0622\u0645\u062f\u0646\u06cc \u0648 \u062e\u0631\u0686", new MainActivity.SF() { public View create(MainActivity act) { return CentresScr.create(act); } });
    item(a, root, "\u0622\u0688\u0679 \u0644\u0627\u06af", "\u062a\u0628\u062f\u06cc\u0644\u06cc\u0648\u06ba \u06a9\u0627 \u0631\u06cc\u06a9\u0627\u0631\u0688 \u2014 \u06a9\u0648\u0646\u060c \u06a9\u0628\u060c \u06a9\u06cc\u0627", new MainActivity.SF() { public View create(MainActivity act) { return AuditLogScr.create(act); } });
    item(a, root, Str.t("agent.inbox.title"), Str.t("agent.inbox.sub"), new MainActivity.SF() { public View create(MainActivity act) { return AgentDraftsScr.create(act); } });
    item(a, root, Str.t("ui.accounting.settings"), Str.t("ui.ai.agent.approval.limit.fiscal"), new MainActivity.SF() { public View create(MainActivity act) { return AcctSettingsScr.create(act); } });
    back(a, root);
    return scroll(a, root);
  }

  /**
   * Each card has a bold 18-size title above a small subtitle. The click listener captures target
   * and pushes it onto the activity each time the card is tapped.
   */
  static void item(final MainActivity a, LinearLayout root, String title, String sub, final MainActivity.SF target) {
    LinearLayout card = compactCard(a);
    card.addView(text(a, title, 18, INK, true));
    card.addView(small(a, sub));
    card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(target); } });
    root.addView(card);
  }

  /**
   * Appends a grey full-width button that calls a.back. Callers add it after their content, so it
   * sits at the bottom of the page.
   */
  static void back(final MainActivity a, LinearLayout root) {
    Button b = bigButton(a, Str.t("ui.back.2"), GREY); b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } }); root.addView(b);
  }

  // ===== Helpers =====

  static String typeUr(String t) {
    // Constant-first equals makes a null type safe here. Any value other than the four named
    // types, including null, falls back to the expense label.
    if ("asset".equals(t)) return Str.t("ui.asset"); if ("liability".equals(t)) return Str.t("ui.liability");
    if ("equity".equals(t)) return Str.t("ui.equity"); if ("income".equals(t)) return Str.t("ui.income"); return Str.t("document.expense");
  }

  /** Balance for display: asset/expense debit-positive; liability/equity/income credit-positive. */
  static double displayBalance(SkyDb db, SkyDb.Row acct, String asOf) {
    // Sums debit minus credit over every line for the account whose entry is dated on or before
    // asOf. COALESCE gives 0 when there are no lines. The date comparison is done in SQL on the
    // stored values, so asOf must use the same format as entryDate.
    double netDbt = db.sum("SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE l.accountId=? AND e.entryDate<=?", String.valueOf(acct.id), asOf);
    String t = acct.s("type");
    // Credit-normal types flip the sign. For example, an income account with one line of debit 0
    // and credit 5000 gives netDbt -5000 and shows 5000. Any other type, including an unknown one,
    // stays debit-positive.
    if ("liability".equals(t) || "equity".equals(t) || "income".equals(t)) return -netDbt;
    return netDbt;
  }

}
