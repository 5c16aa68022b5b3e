/*
 * Builds the dialogs for bank auto-tag rules, turning a bank statement line into a record,
 * bouncing a cheque and charging late-payment interest to a customer. Each dialog collects its
 * input in views, passes it to AdvancedAcct with the current role as actor, and turns any returned
 * error code into a toast. Listeners keep their selections in one-element arrays captured from the
 * enclosing method. The rule list and the rule form reopen each other, and a save or delete always
 * ends by rebuilding the list from the database. The optional after callbacks run only when the
 * operation reports no error.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android UI for AdvancedAcct — bank rules, create-from-line, cheque bounce, party interest.
 * The work itself is done in AdvancedAcct.
 */
public class AdvancedAcctScr {

  /**
   * The current role's display name is the actor passed to AdvancedAcct calls.
   */
  static String actor(MainActivity a) { return Approvals.roleDisplay(a.role); }

  /**
   * Maps a stored kind code to its Urdu label; any code other than the three tested, including
   * empty, falls through to the expense label, the same label as index 0 of the form's kind list.
   */
  static String kindUr(String k) {
    if ("income".equals(k)) return "دیگر آمدنی";
    if ("payment-in".equals(k)) return "وصولی (کسٹمر)";
    if ("payment-out".equals(k)) return "ادائیگی (سپلائر)";
    return "خرچ";
  }
  /**
   * Anything other than "in" or "out" gets the both-directions label, so "any" and an empty
   * direction display alike.
   */
  static String dirUr(String d) {
    if ("in".equals(d)) return "صرف اندر آنے والی";
    if ("out".equals(d)) return "صرف باہر جانے والی";
    return "دونوں";
  }

  // ======================== BANK RULES ========================

  /** Menu of saved auto-tag rules with add / edit / delete. */
  public static void bankRulesDialog(MainActivity a, SkyDb db) {
    LinearLayout box = Ui.col(a);
    // Rules are read fresh on every call, which is why the delete and save paths call this method
    // again to show the current state.
    List<Map<String, Object>> rules = AdvancedAcct.rules(db);
    if (rules.isEmpty()) {
      box.addView(Ui.small(a, "ابھی کوئی اصول نہیں — نیا اصول بنائیں: متن ملتے ہی یہ قسم/زمرہ تجویز ہوگا۔"));
    }
    for (final Map<String, Object> r : rules) {
      LinearLayout card = Ui.compactCard(a);
      // The card headline is the match text, then the kind label, with " / category" appended only
      // when the category is non-empty.
      card.addView(Ui.text(a, "«" + AdvancedAcct.sOf(r.get("matchText")) + "» → " + kindUr(AdvancedAcct.sOf(r.get("kind")))
          + (AdvancedAcct.sOf(r.get("category")).isEmpty() ? "" : " / " + AdvancedAcct.sOf(r.get("category"))), 15, Ui.INK, true));
      card.addView(Ui.small(a, dirUr(AdvancedAcct.sOf(r.get("direction")))));
      LinearLayout btns = Ui.row(a);
      Button edit = Ui.smallButton(a, "ترمیم", Ui.GREY);
      edit.setOnClickListener(new View.OnClickListener() {
        // The row map is passed so the form can prefill its fields and carry the rule's id back
        // into the save.
        public void onClick(View v) { ruleFormDialog(a, db, r); }
      });
      Button del = Ui.smallButton(a, "حذف", Ui.RED);
      del.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Ui.confirm(a, "اصول حذف کریں؟", AdvancedAcct.sOf(r.get("matchText")), new Ui.ConfirmCb() {
            public void onYes() {
              AdvancedAcct.deleteRule(db, AdvancedAcct.sOf(r.get("id")));
              Ui.toast(a, "اصول حذف ہو گیا");
              // After the delete the list is rebuilt from the database, so the removed card no
              // longer appears.
              bankRulesDialog(a, db);
            }
          });
        }
      });
      btns.addView(edit); btns.addView(del);
      card.addView(btns);
      box.addView(card);
    }
    Button add = Ui.bigButton(a, "＋ نیا اصول", Ui.GREEN);
    add.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { ruleFormDialog(a, db, null); }
    });
    box.addView(add);
    new AlertDialog.Builder(a).setTitle("بینک اصول (خودکار زمرہ)").setView(Ui.cappedScroll(a, box))
        .setNegativeButton("بند کریں", null).show();
  }

  /**
   * A null r opens an empty form for a new rule; a non-null r is an existing rule to prefill and
   * update.
   */
  static void ruleFormDialog(final MainActivity a, final SkyDb db, final Map<String, Object> r) {
    LinearLayout box = Ui.col(a);
    final EditText match = Ui.input(a, "متن (مثلاً بجلی بل)", false);
    final EditText cat = Ui.input(a, "زمرہ / کیٹیگری", false);
    // dirs and dirsUr are parallel: the index chosen in the label picker selects the code that is
    // saved, so both arrays must stay in the same order.
    final String[] dirs = {"any", "in", "out"};
    final String[] dirsUr = {"دونوں", "صرف اندر آنے والی", "صرف باہر جانے والی"};
    // A single-element array lets the anonymous listeners change the selection, since captured
    // locals must be final.
    final int[] dirSel = {0};
    final String[] kinds = {"expense", "income", "payment-in", "payment-out"};
    final String[] kindsUr = {"خرچ", "دیگر آمدنی", "وصولی (کسٹمر)", "ادائیگی (سپلائر)"};
    final int[] kindSel = {0};
    if (r != null) {
      match.setText(AdvancedAcct.sOf(r.get("matchText")));
      cat.setText(AdvancedAcct.sOf(r.get("category")));
      // If the stored direction matches none of the codes, the selection stays at index 0, which
      // is "any".
      for (int i = 0; i < dirs.length; i++) if (dirs[i].equals(AdvancedAcct.sOf(r.get("direction")))) dirSel[0] = i;
      for (int i = 0; i < kinds.length; i++) if (kinds[i].equals(AdvancedAcct.sOf(r.get("kind")))) kindSel[0] = i;
    }
    final Button dirBtn = Ui.bigButton(a, "سمت: " + dirsUr[dirSel[0]], Ui.ORANGE);
    dirBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new AlertDialog.Builder(a).setTitle("سمت").setItems(dirsUr, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { dirSel[0] = w; dirBtn.setText("سمت: " + dirsUr[w]); }
        }).show();
      }
    });
    final Button kindBtn = Ui.bigButton(a, "قسم: " + kindsUr[kindSel[0]], Ui.ORANGE);
    kindBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new AlertDialog.Builder(a).setTitle("قسم").setItems(kindsUr, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { kindSel[0] = w; kindBtn.setText("قسم: " + kindsUr[w]); }
        }).show();
      }
    });
    final List<SkyDb.Row> parties = new ArrayList<>();
    final long[] partySel = {0L};
    final Button partyBtn = Ui.bigButton(a, "پارٹی: کوئی نہیں", Ui.GREY);
    partyBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The party source follows the kind selected at tap time: payment-in lists active
        // customers, and every other kind lists active suppliers; a NULL isActive counts as
        // active.
        boolean isCust = "payment-in".equals(kinds[kindSel[0]]);
        parties.clear();
        parties.addAll(db.query(isCust ? "SELECT * FROM customers WHERE COALESCE(isActive,1)=1 ORDER BY name"
            : "SELECT * FROM suppliers WHERE COALESCE(isActive,1)=1 ORDER BY name"));
        String[] names = new String[parties.size()];
        for (int i = 0; i < parties.size(); i++) names[i] = parties.get(i).s("name");
        new AlertDialog.Builder(a).setTitle("پارٹی منتخب کریں").setItems(names, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            // The database id is stored rather than the list index, because the list is cleared
            // and refilled on each tap.
            partySel[0] = parties.get(w).id;
            partyBtn.setText("پارٹی: " + parties.get(w).s("name"));
          }
        }).show();
      }
    });
    // When editing, a positive stored partyId is kept unless the user picks another party; 0 means
    // no party.
    if (r != null && AdvancedAcct.lOf(r.get("partyId")) > 0) partySel[0] = AdvancedAcct.lOf(r.get("partyId"));
    box.addView(Ui.label(a, "ملنے والا متن")); box.addView(match);
    box.addView(dirBtn); box.addView(kindBtn);
    box.addView(Ui.label(a, "زمرہ")); box.addView(cat);
    box.addView(partyBtn);
    new AlertDialog.Builder(a).setTitle(r == null ? "نیا اصول" : "اصول ترمیم")
        .setView(Ui.cappedScroll(a, box)).setNegativeButton("منسوخ", null)
        .setPositiveButton("محفوظ کریں", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              String m = match.getText().toString().trim();
              // The AlertDialog closes on any positive click, so an empty match text only shows a
              // toast and nothing is saved.
              if (m.isEmpty()) { Ui.toast(a, "متن لکھیں"); return; }
              Map<String, Object> m2 = new LinkedHashMap<>();
              // Only an edited rule carries an id key; a new rule's map has none.
              if (r != null) m2.put("id", AdvancedAcct.sOf(r.get("id")));
              m2.put("matchText", m); m2.put("direction", dirs[dirSel[0]]);
              m2.put("kind", kinds[kindSel[0]]); m2.put("category", cat.getText().toString().trim());
              // partySel stays 0 when no party was picked.
              m2.put("partyId", partySel[0]);
              AdvancedAcct.saveRule(db, m2);
              Ui.toast(a, "اصول محفوظ ہو گیا");
              bankRulesDialog(a, db);
            }});
          }
        }).show();
  }

  // ======================== CREATE FROM LINE ========================

  public static void createFromLineDialog(final MainActivity a, final SkyDb db,
      final SkyDb.Row line, final Runnable after) {
    // sug may be null when no suggestion exists; the code guards each use of it.
    final Map<String, Object> sug = AdvancedAcct.suggestTarget(db, line);
    LinearLayout box = Ui.col(a);
    box.addView(Ui.text(a, line.s("description"), 15, Ui.INK, true));
    box.addView(Ui.small(a, Ui.fmtDate(line.s("lineDate")) + " • "
        + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(Math.abs(BankRecon.lineRemaining(db, line))))));
    if (sug != null) {
      // A source of "rule" gets the rule label; any other source gets the second label.
      box.addView(Ui.small(a, "تجویز (" + ("rule".equals(AdvancedAcct.sOf(sug.get("source"))) ? "اصول" : "تاریخ")
          + "): " + kindUr(AdvancedAcct.sOf(sug.get("kind")))
          + (AdvancedAcct.sOf(sug.get("category")).isEmpty() ? "" : " / " + AdvancedAcct.sOf(sug.get("category")))));
    }
    final String[] kinds = {"expense", "income"};
    final String[] kindsUr = {"خرچ", "دیگر آمدنی"};
    // Default kind comes from the line's sign: amountPaisa -250000 gives index 0 (expense), while
    // 0 or positive gives index 1 (income).
    final int[] kindSel = {line.l("amountPaisa") < 0 ? 0 : 1};
    // A suggestion overrides the default only when its kind is expense or income, so payment-in or
    // payment-out suggestions leave the sign-based choice.
    if (sug != null) for (int i = 0; i < kinds.length; i++)
      if (kinds[i].equals(AdvancedAcct.sOf(sug.get("kind")))) kindSel[0] = i;
    final Button kindBtn = Ui.bigButton(a, "قسم: " + kindsUr[kindSel[0]], Ui.ORANGE);
    kindBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new AlertDialog.Builder(a).setTitle("قسم").setItems(kindsUr, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { kindSel[0] = w; kindBtn.setText("قسم: " + kindsUr[w]); }
        }).show();
      }
    });
    final EditText cat = Ui.input(a, "زمرہ / کیٹیگری", false);
    if (sug != null) cat.setText(AdvancedAcct.sOf(sug.get("category")));
    box.addView(kindBtn); box.addView(Ui.label(a, "زمرہ")); box.addView(cat);
    new AlertDialog.Builder(a).setTitle("اس لائن سے ریکارڈ بنائیں").setView(Ui.cappedScroll(a, box))
        .setNegativeButton("منسوخ", null)
        .setPositiveButton("بنائیں", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              AdvancedAcct.CreateResult r = AdvancedAcct.createFromLine(db, line, kinds[kindSel[0]],
                  cat.getText().toString().trim(), actor(a));
              // "locked" and "direction" get specific messages; any other error code gets the
              // generic failure toast, and after is not run.
              if (r.error != null) {
                Ui.toast(a, "locked".equals(r.error) ? "یہ مدت بند ہے — ریکارڈ نہیں بن سکتا"
                    : "direction".equals(r.error) ? "سمت مماثل نہیں" : "ریکارڈ نہیں بن سکا");
                return;
              }
              // A non-null linkError means the record was created but not matched to the line, and
              // after still runs in that case.
              Ui.toast(a, r.linkError == null ? "ریکارڈ بن کر مل گیا" : "ریکارڈ بن گیا (ملان باقی)");
              if (after != null) after.run();
            }});
          }
        }).show();
  }

  // ======================== CHEQUE BOUNCE ========================

  public static void chequeBounceDialog(final MainActivity a, final SkyDb db,
      final SkyDb.Row cq, final Runnable after) {
    LinearLayout box = Ui.col(a);
    box.addView(Ui.small(a, "چیک " + cq.s("chequeNo")
        + " باؤنس: منسلک ادائیگی الٹ جائے گی، بل دوبارہ کھل جائیں گے اور رقم واپس آ جائے گی۔"));
    // The charge field takes numeric input, and Ui.parse falls back to 0.0 when it is blank or
    // unparsable.
    final EditText charge = Ui.input(a, "بینک چارجز (اختیاری)", true);
    box.addView(Ui.label(a, "بینک چارجز")); box.addView(charge);
    new AlertDialog.Builder(a).setTitle("چیک باؤنس").setView(Ui.cappedScroll(a, box))
        .setNegativeButton("منسوخ", null)
        .setPositiveButton("باؤنس کریں", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              AdvancedAcct.BounceResult r = AdvancedAcct.chequeBounce(db, cq,
                  Ui.parse(charge.getText().toString(), 0.0), actor(a));
              if (r.error != null) {
                // "already" and "locked" get their own messages; any other error falls to the
                // generic one.
                Ui.toast(a, "already".equals(r.error) ? "یہ چیک پہلے ہی باؤنس ہو چکا ہے"
                    : "locked".equals(r.error) ? "یہ مدت بند ہے"
                    : "باؤنس نہیں ہو سکا");
                return;
              }
              // r.freed goes straight to Ui.money without the rs conversion that the other amounts
              // in this class use.
              Ui.toast(a, "چیک باؤنس ہو گیا — مختص رقم " + Ui.money(r.freed) + " آزاد");
              if (after != null) after.run();
            }});
          }
        }).show();
  }

  // ======================== PARTY INTEREST ========================

  /** Overdue bills with days and accrued interest; posts the interest on confirm. */
  public static void interestDialog(final MainActivity a, final long customerId, final String partyName) {
    // The database is taken from the activity rather than passed in like the other dialogs.
    final SkyDb db = a.db;
    LinearLayout box = Ui.col(a);
    final EditText rate = Ui.input(a, "سالانہ شرح %", true);
    // The field starts with the customer's stored annual rate.
    rate.setText(String.valueOf(AdvancedAcct.partyInterestPct(db, customerId)));
    box.addView(Ui.label(a, partyName + " — تاخیری سود کی سالانہ شرح %"));
    box.addView(rate);
    Button calc = Ui.bigButton(a, "حساب دیکھیں", Ui.GREY);
    final LinearLayout rows = Ui.col(a);
    calc.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Pressing calculate saves the typed rate first, so the preview uses it and the rate stays
        // stored even if the dialog is then closed.
        AdvancedAcct.partyInterestSet(db, customerId, Ui.parse(rate.getText().toString(), 0.0));
        rows.removeAllViews();
        // Rows are computed as of today; each row's interestP is added to total before the sum is
        // converted by rs for display.
        List<AdvancedAcct.InterestRow> rs0 = AdvancedAcct.interestRows(db, customerId, SkyDb.today());
        // A single message covers both no overdue bills and a zero rate; total then stays 0 and no
        // total line is shown.
        if (rs0.isEmpty()) rows.addView(Ui.small(a, "کوئی واجب الادا بل نہیں یا شرح صفر ہے۔"));
        long total = 0;
        for (AdvancedAcct.InterestRow r : rs0) {
          total += r.interestP;
          rows.addView(Ui.small(a, "بل #" + r.docId + " • واجب " + Ui.CUR + " "
              + Ui.money(AdvancedAcct.rs(r.dueP)) + " • " + r.days + " دن • سود " + Ui.CUR + " "
              + Ui.money(AdvancedAcct.rs(r.interestP))));
        }
        if (total > 0) rows.addView(Ui.text(a, "کل سود: " + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(total)), 15, Ui.INK, true));
      }
    });
    box.addView(calc); box.addView(rows);
    new AlertDialog.Builder(a).setTitle("تاخیری سود").setView(Ui.cappedScroll(a, box))
        .setNegativeButton("بند کریں", null)
        .setPositiveButton("سود لگائیں", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              // The rate is saved again before posting, so a rate edited without pressing
              // calculate is still the one applied.
              AdvancedAcct.partyInterestSet(db, customerId, Ui.parse(rate.getText().toString(), 0.0));
              AdvancedAcct.IntResult r = AdvancedAcct.interestPost(db, customerId);
              // Any error other than "locked" is reported as there being no interest to post.
              if (r.error != null) {
                Ui.toast(a, "locked".equals(r.error) ? "یہ مدت بند ہے"
                    : "لگانے کے لیے کوئی سود نہیں");
                return;
              }
              Ui.toast(a, "سود لگ گیا: " + Ui.CUR + " " + Ui.money(AdvancedAcct.rs(r.totalP)));
            }});
          }
        }).show();
  }
}
