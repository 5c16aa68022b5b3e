/*
 * Builds the trial balance screen with a cut-off date field, a card of per-account debit and
 * credit lines, the two totals and a balanced or unbalanced line. The fill runnable computes
 * Journal.trialBalance up to the chosen date and keeps the result in tbHolder. The share bar reads
 * that stored result, so shared documents match the figures last shown on screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Trial balance: all accounts with Dr/Cr columns and a balance check. */
class TrialBalanceScr {

  public static View create(final MainActivity activity) {
    activity.setHelpKey("trialbalance");
    final SkyDb db = activity.db;
    LinearLayout col = Ui.page(activity);
    col.addView(Ui.pageTitle(activity, Str.t("ui.trial.balance")));

    final Ui.DateField toF = new Ui.DateField(activity, SkyDb.today());
    col.addView(Ui.label(activity, Str.t("ui.up.to.this.date")));
    col.addView(toF.view);

    final LinearLayout box = Ui.col(activity);
    col.addView(box);

    // This is a one-element array so the anonymous runnables can replace and read the latest
    // result, because captured locals must be final.
    final Journal.TB[] tbHolder = new Journal.TB[1];
    final Runnable fill = new Runnable() {
      @Override public void run() {
        // Clearing the box first makes each recalculation replace the card instead of adding
        // another below it.
        box.removeAllViews();
        Journal.TB tb = Journal.trialBalance(db, toF.getIso());
        tbHolder[0] = tb;
        LinearLayout card = Ui.compactCard(activity);
        for (SkyDb.Row r : tb.rows) {
          card.addView(Ui.small(activity,
              r.s("code") + " " + r.s("name")
              + Str.t("ui.debit") + Ui.CUR + " " + Ui.money(r.d("dr"))
              + Str.t("ui.credit.2") + Ui.CUR + " " + Ui.money(r.d("cr"))));
        }
        card.addView(Ui.text(activity,
            Str.t("ui.total.debit") + Ui.CUR + " " + Ui.money(tb.totalDr), 17, Ui.BLUE, true));
        card.addView(Ui.text(activity,
            Str.t("ui.total.credit") + Ui.CUR + " " + Ui.money(tb.totalCr), 17, Ui.BLUE, true));
        card.addView(Ui.text(activity,
            tb.balanced
                ? Str.t("ui.balanced")
                : Str.t("ui.unbalanced.difference") + Ui.CUR + " " + Ui.money(Math.abs(tb.totalDr - tb.totalCr)),
            18, tb.balanced ? Ui.GREEN : Ui.RED, true));
        box.addView(card);
      }
    };

    Button go = Ui.bigButton(activity, Str.t("ui.recalculate"), Ui.BLUE);
    // Changing the date alone does not recompute anything. Only this button reruns fill.
    go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { fill.run(); } });
    col.addView(go);
    col.addView(ShareUi.bar(activity,
        new DocRender.Maker() { @Override public DocRender.Doc make() { return Docs.tbDoc(activity, tbHolder[0], Ui.fmtDate(toF.getIso())); } },
        new Runnable() { @Override public void run() {
          DocRender.shareText(activity, Str.t("ui.trial.balance"),
              Docs.tbText(activity, tbHolder[0], Ui.fmtDate(toF.getIso())));
        } }));

    // Running fill once before returning fills the card and sets tbHolder[0] before the share
    // buttons can be pressed.
    fill.run();
    AccountingScr.back(activity, col);
    return Ui.scroll(activity, col);
  }
}
