/*
 * Shows three settings cards: the agent approval limit, the fiscal year start month and the
 * monthly fixed cost. Each card reads one settings key when the page is built and writes the same
 * key back. The two money fields save only when their own Save button is tapped. The month is
 * saved as soon as it is chosen in the dialog, with no separate Save.
 */
package com.ralnoza.app;

import static com.ralnoza.app.Ui.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Accounting settings — agent approval limit, fiscal year start and monthly fixed cost. */
class AcctSettingsScr {
  public static View create(final MainActivity a) {
    a.setHelpKey("acctsettings");
    final SkyDb db = a.db;
    LinearLayout root = page(a);
    root.addView(pageTitle(a, Str.t("ui.accounting.settings")));
    // AI agent approval threshold
    LinearLayout ag = compactCard(a);
    ag.addView(text(a, Str.t("ui.ai.agent.approval.limit"), 17, BLUE, true));
    ag.addView(small(a, Str.t("ui.an.agent.entry.larger.than")));
    final Ui.MoneyField thr = moneyInput(a, Str.t("ui.limit.rupees"));
    // The field shows the stored value, or 50000 as the default argument passed to getSettingD,
    // formatted through num.
    thr.et.setText(num(db.getSettingD("agent_approval_threshold_pkr", 50000)));
    ag.addView(thr.view);
    Button sb = smallButton(a, Str.t("ui.save.3"), BLUE);
    sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Saves whatever thr.value() returns at tap time, and the field is not re-read from the
      // database afterward.
      db.setSetting("agent_approval_threshold_pkr", String.valueOf(thr.value())); toast(a, Str.t("toast.approval.limit.saved")); }});
    ag.addView(sb);
    root.addView(ag);
    // Fiscal year start month
    LinearLayout fy = compactCard(a);
    fy.addView(text(a, Str.t("ui.fiscal.year.start"), 17, BLUE, true));
    fy.addView(small(a, Str.t("ui.pakistan.s.usual.fiscal.year")));
    // The month is stored 1-based and read as a double, then cast to int. mn is 0-based, so a
    // stored 7 labels the button with mn[6]. The stored value must be 1–12 for that index to
    // exist.
    final int[] sm = {(int) db.getSettingD("fiscal_start_month", 7)};
    final String[] mn = {Str.t("ui.month.1"),Str.t("ui.month.2"),Str.t("ui.month.3"),Str.t("ui.month.4"),Str.t("ui.month.5"),Str.t("ui.month.6"),Str.t("ui.month.7"),Str.t("ui.month.8"),Str.t("ui.month.9"),Str.t("ui.month.10"),Str.t("ui.month.11"),Str.t("ui.month.12")};
    final Button smBtn = bigButton(a, Str.t("ui.start") + mn[sm[0]-1], ORANGE);
    smBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      new AlertDialog.Builder(a).setTitle(Str.t("ui.from.which.month.does.the")).setItems(mn, new DialogInterface.OnClickListener() {
        // The dialog index w is 0-based. Adding 1 keeps storage 1-based, while the label uses
        // mn[w] directly.
        public void onClick(DialogInterface d, int w) { sm[0]=w+1; db.setSetting("fiscal_start_month", String.valueOf(sm[0])); smBtn.setText(Str.t("ui.start") + mn[w]); }}).show(); }});
    fy.addView(smBtn);
    root.addView(fy);
    // Monthly overhead
    LinearLayout ov = compactCard(a);
    ov.addView(text(a, Str.t("ui.electricity.factory.rent.monthly.fixed"), 17, BLUE, true));
    ov.addView(small(a, Str.t("ui.this.fixed.monthly.cost.is.2")));
    final Ui.MoneyField mo = moneyInput(a, Str.t("ui.monthly.fixed.cost"));
    mo.et.setText(num(db.getSettingD("monthly_overhead_pkr", 10000)));
    ov.addView(mo.view);
    Button ob = smallButton(a, Str.t("ui.save.3"), BLUE);
    ob.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      db.setSetting("monthly_overhead_pkr", String.valueOf(mo.value())); toast(a, Str.t("toast.monthly.fixed.cost.saved")); }});
    ov.addView(ob);
    root.addView(ov);
    AccountingScr.back(a, root);
    return scroll(a, root);
  }
}
