/*
 * Lists the deferral schedules for prepaid expenses and deferred income, and adds a dialog that
 * creates new ones. Each card shows the total, the months posted and the remaining balance, and
 * has a button that posts due months through AdvancedAcct. One shared reload runnable rebuilds the
 * card list. It runs once when the screen is built, again after each post, and again after a
 * schedule is created successfully in the dialog.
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

/** شیڈول مینیجر — التوا شیڈولز اور ایک بٹن سے واجب مہینوں کی پوسٹنگ */
class DeferralsScr {

  /**
   * Calls ensurePhase8Accounts before any deferral is read. It returns the whole page inside a
   * scroll view, with a back control added last.
   */
  public static View create(final MainActivity activity) {
    final SkyDb db = activity.db;
    AdvancedAcct.ensurePhase8Accounts(db);
    LinearLayout body = Ui.page(activity);
    body.addView(Ui.text(activity,
        "التوا شیڈول (پیشگی / مؤخر آمدنی)", 20, Ui.BLUE, true));

    // A one-element array holds the reload runnable. This lets the post buttons created inside it
    // call it again, and lets the create dialog receive it, even though a local cannot refer to
    // itself in its own initializer.
    final Runnable[] reload = new Runnable[1];
    final LinearLayout listBox = Ui.col(activity);
    reload[0] = new Runnable() {
      @Override public void run() {
        // Clears the old cards first, so running the list again does not duplicate them.
        listBox.removeAllViews();
        List<Map<String, Object>> defs = AdvancedAcct.deferrals(db);
        if (defs.isEmpty()) {
          listBox.addView(Ui.small(activity, "کوئی شیڈول نہیں۔"));
        }
        for (final Map<String, Object> d : defs) {
          LinearLayout c = Ui.compactCard(activity);
          // Only kind "prepaid" is labelled as a prepaid expense. Every other kind, "income"
          // included, is labelled as deferred income.
          boolean prepaid = "prepaid".equals(AdvancedAcct.sOf(d.get("kind")));
          c.addView(Ui.text(activity,
              AdvancedAcct.sOf(d.get("label"))
                  + (prepaid ? " (پیشگی خرچ)" : " (مؤخر آمدنی)"),
              15, Ui.INK, true));
          // Amounts with the P suffix go through AdvancedAcct.rs before money formatting. The
          // balance comes from deferralBalanceP, not from total minus posted.
          long totalP = AdvancedAcct.lOf(d.get("totalP"));
          c.addView(Ui.small(activity, "کل " + Ui.CUR + " "
              + Ui.money(AdvancedAcct.rs(totalP)) + " • " + AdvancedAcct.lOf(d.get("posted"))
              + "/" + AdvancedAcct.lOf(d.get("months")) + " ماہ پوسٹ • بقایا "
              + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(AdvancedAcct.deferralBalanceP(d)))));
          Button post = Ui.smallButton(activity, "واجب مہینے پوسٹ کریں", Ui.BLUE);
          post.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              Ui.safe(activity, new Runnable() { @Override public void run() {
                AdvancedAcct.DeferResult res = AdvancedAcct.deferralPostDue(db, AdvancedAcct.sOf(d.get("id")));
                // If at least one month was posted, shows the count. If none was posted and
                // nothing was skipped, says no month is due. Otherwise it lists the skipped months
                // as held back by a closed period.
                Ui.toast(activity, res.postedMonths > 0
                    ? (res.postedMonths + " مہینے پوسٹ ہو گئے")
                    : (res.skipped.isEmpty() ? "کوئی واجب مہینہ نہیں" : "بند مدت کی وجہ سے رکا: " + res.skipped));
                // Reloads so the posted count and balance on the card reflect what was just
                // posted.
                reload[0].run(); } });
            }
          });
          c.addView(post);
          listBox.addView(c);
        }
      }
    };
    reload[0].run();
    body.addView(listBox);

    Button newB = Ui.bigButton(activity, "＋ نیا شیڈول", Ui.GREEN);
    newB.setOnClickListener(new View.OnClickListener() {
      // Hands the reload runnable to the dialog as its after-callback, so a new schedule appears
      // in the list.
      @Override public void onClick(View v) { createDialog(activity, db, reload[0]); }
    });
    body.addView(newB);

    AccountingScr.back(activity, body);
    return Ui.scroll(activity, body);
  }

  /**
   * The single-element arrays hold mutable selection state that the anonymous listeners share.
   * kindIdx indexes both kinds and kindLabels, so the two arrays must stay in the same order.
   */
  static void createDialog(final MainActivity activity, final SkyDb db, final Runnable after) {
    LinearLayout c = Ui.col(activity);
    final String[] kinds = { "prepaid", "income" };
    final String[] kindLabels = { "پیشگی خرچ (رقم پہلے دی)", "مؤخر آمدنی (رقم پہلے ملی)" };
    final int[] kindIdx = { 0 };
    final String[] targetKey = { "" };
    final Button targetB = Ui.bigButton(activity, "ہدف اکاؤنٹ منتخب کریں", Ui.GREY);
    final Button kindB = Ui.bigButton(activity, "قسم: " + kindLabels[0], Ui.ORANGE);
    kindB.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AlertDialog.Builder(activity)
            .setTitle("قسم").setItems(kindLabels, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int i) {
                // Picking a different kind clears the chosen target. The target list is filtered
                // by kind, so a key picked for the other kind would be an account of the wrong
                // type.
                if (i != kindIdx[0]) {
                  targetKey[0] = "";
                  targetB.setText("ہدف اکاؤنٹ منتخب کریں");
                }
                kindIdx[0] = i;
                kindB.setText("قسم: " + kindLabels[i]); } }).show();
      }
    });
    final EditText label = Ui.input(activity, "تفصیل (مثلاً سالانہ کرایہ پیشگی)", false);
    final EditText total = Ui.input(activity, "کل رقم", true);
    final EditText start = Ui.input(activity, "آغاز مہینہ YYYY-MM", false);
    // Prefills the first seven characters of today's date, the year-month part, for example
    // YYYY-MM-DD becomes YYYY-MM.
    start.setText(SkyDb.today().substring(0, 7));
    final EditText months = Ui.input(activity, "مہینوں کی تعداد", true);

    // رقم والا اکاؤنٹ (کیش/بینک)
    final List<SkyDb.Row> moneyAccts = new ArrayList<>();
    // Only the accounts with systemKey cash and bank are offered. A key with no matching row is
    // skipped.
    for (String k : new String[] { "cash", "bank" }) {
      SkyDb.Row r = db.one("SELECT * FROM accounts WHERE systemKey=?", k);
      if (r != null) moneyAccts.add(r);
    }
    // Defaults to the first account found. If none exists the id stays 0, and the create check
    // rejects the form.
    final long[] moneySel = { moneyAccts.isEmpty() ? 0 : moneyAccts.get(0).id };
    final Button moneyB = Ui.bigButton(activity, "رقم والا اکاؤنٹ: "
        + (moneyAccts.isEmpty() ? "—" : moneyAccts.get(0).s("name")), Ui.GREY);
    moneyB.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String[] names = new String[moneyAccts.size()];
        for (int i = 0; i < names.length; i++) names[i] = moneyAccts.get(i).s("name");
        new AlertDialog.Builder(activity).setTitle("رقم والا اکاؤنٹ")
            .setItems(names, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int i) {
                moneySel[0] = moneyAccts.get(i).id;
                moneyB.setText("رقم والا اکاؤنٹ: " + moneyAccts.get(i).s("name")); } }).show();
      }
    });

    // ہدف اکاؤنٹ — قسم کے مطابق فلٹر (پیشگی → خرچ، آمدنی → آمدنی)
    final List<SkyDb.Row> targetAccts = new ArrayList<>();
    targetB.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        targetAccts.clear();
        // The query runs again on every click, so it follows the current kind: expense accounts
        // for prepaid, income accounts otherwise. Only active accounts with a non-empty systemKey
        // appear, ordered by code.
        targetAccts.addAll(db.query("SELECT * FROM accounts WHERE isActive=1 AND type=? AND "
            + "COALESCE(systemKey,'')<>'' ORDER BY code",
            "prepaid".equals(kinds[kindIdx[0]]) ? "expense" : "income"));
        String[] names = new String[targetAccts.size()];
        for (int i = 0; i < names.length; i++) names[i] = targetAccts.get(i).s("name");
        new AlertDialog.Builder(activity).setTitle("ہدف اکاؤنٹ")
            .setItems(names, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int i) {
                // The systemKey is stored, not the row id, because deferralCreate takes the target
                // as a key.
                targetKey[0] = targetAccts.get(i).s("systemKey");
                targetB.setText("ہدف: " + targetAccts.get(i).s("name")); } }).show();
      }
    });
    c.addView(kindB);
    c.addView(Ui.label(activity, "تفصیل")); c.addView(label);
    c.addView(Ui.label(activity, "کل رقم")); c.addView(total);
    c.addView(Ui.label(activity, "آغاز مہینہ")); c.addView(start);
    c.addView(Ui.label(activity, "مہینے")); c.addView(months);
    c.addView(moneyB); c.addView(targetB);

    new AlertDialog.Builder(activity)
        .setTitle("نیا التوا شیڈول").setView(Ui.cappedScroll(activity, c))
        .setNegativeButton("منسوخ", null)
        .setPositiveButton("بنائیں", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int i) {
            Ui.safe(activity, new Runnable() { @Override public void run() {
              // A blank or unparsable entry falls back to 0, so the check below rejects it. The
              // month count is truncated by the int cast, for example 12.7 becomes 12.
              double amtP = Ui.parse(total.getText().toString(), 0);
              int n = (int) Ui.parse(months.getText().toString(), 0);
              String st = start.getText().toString().trim();
              // The start month is checked only for length 7, not for format. An empty targetKey
              // means no target was chosen, or it was cleared by a kind change.
              if (amtP <= 0 || n <= 0 || st.length() != 7 || targetKey[0].isEmpty()
                  || moneySel[0] == 0) {
                Ui.toast(activity, "تمام خانے درست بھریں"); return; }
              AdvancedAcct.DeferResult rr = AdvancedAcct.deferralCreate(db, kinds[kindIdx[0]],
                  amtP, st, n, moneySel[0], targetKey[0], label.getText().toString().trim());
              if (rr.error != null) {
                // Error "locked" means the start month lies in a closed period. Any other error
                // gets the generic message, and the list is not reloaded.
                Ui.toast(activity, "locked".equals(rr.error)
                    ? "آغاز مہینہ بند مدت میں ہے" : "شیڈول نہیں بن سکا");
                return; }
              Ui.toast(activity, "شیڈول بن گیا");
              if (after != null) after.run(); } });
          } }).show();
  }
}
