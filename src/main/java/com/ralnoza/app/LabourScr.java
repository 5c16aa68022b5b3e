/*
 * Drives the labour section: a week-by-week screen of worker cards, plus dialogs for recording
 * payments, editing payments and editing day entries. The screen's fill runnable re-queries every
 * worker and rebuilds the navigation strip and cards. Week navigation and successful payments
 * rerun that runnable. Each card's payable is the carried-in balance plus the week's earnings
 * minus the week's payments. Day edits keep stock in step by posting a reversing stockAdjustments
 * row for the old values and then a new row for the saved values. The eff* helpers prefer the
 * newer per-item columns and fall back to the legacy bag columns when the new value is not
 * positive.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Labour screen: weekly worker cards, payments, day-entry editing and the item picker.
 */
public class LabourScr {
  /**
   * Edit an existing labour payment (date + amount + note).
   * after: runnable called after success (or null).
   */
  public static void paymentEditDialog(final MainActivity activity,
                                        final SkyDb.Row pay,
                                        final Runnable after) {
    final SkyDb db = activity.db;
    final LinearLayout form = Ui.col(activity);
    form.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                    Ui.dp(activity, 16), 0);
    // The date field starts from the stored paymentDate; getIso() later supplies the value that is
    // saved.
    final Ui.DateField d = new Ui.DateField(activity, pay.s("paymentDate"));
    form.addView(Ui.label(activity, Str.t("ui.date.2")));
    form.addView(d.view);
    final EditText amt = Ui.input(activity, Str.t("ui.amount.4"), true);
    amt.setText(Ui.num(pay.d("amountPkr")));
    form.addView(Ui.label(activity, Str.t("ui.amount.4")));
    form.addView(amt);
    final EditText note = Ui.input(activity, Str.t("ui.note.optional"), false);
    note.setText(pay.s("note"));
    form.addView(note);
    AlertDialog.Builder ab = new AlertDialog.Builder(activity)
        .setTitle(Str.t("ui.edit.payment"))
        .setView(form)
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Ui.safe(activity, new Runnable() { public void run() {
              double v = Ui.parse(amt.getText().toString(), 0.0);
              // Zero, negative and unparsable amounts (parse falls back to 0.0) are refused with a
              // toast. The standard positive button has already dismissed the dialog by then, so
              // the edit has to be reopened.
              if (v <= 0.0) { Ui.toast(activity, Str.t("toast.enter.an.amount")); return; }
              ContentValues cv = new ContentValues();
              cv.put("amountPkr",    v);
              cv.put("paymentDate",  d.getIso());
              cv.put("note",         note.getText().toString().trim());
              // Only amount, date and note are rewritten; labourId and createdAt keep their stored
              // values.
              db.update("labourPayments", cv, pay.id);
              Ui.toast(activity, Str.t("toast.payment.updated"));
              // The callback runs only after a successful update, not on cancel or validation
              // failure.
              if (after != null) after.run();
            }});
          }
        })
        .setNegativeButton(Str.t("ui.cancel"), null);
    ab.show();
  }

  /**
   * Edit a labour day (date + present-flag + item + produced + rate). Refused when
   * either the old or the new date is contractor-locked. after = runnable.
   */
  public static void dayEditDialog(final MainActivity activity,
                                    final SkyDb.Row worker,
                                    final SkyDb.Row day,
                                    final Runnable after) {
    final SkyDb db = activity.db;
    final LinearLayout form = Ui.col(activity);
    form.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                    Ui.dp(activity, 16), 0);
    final Ui.DateField d = new Ui.DateField(activity, day.s("workDate"));
    form.addView(Ui.label(activity, Str.t("ui.date.2")));
    form.addView(d.view);
    final CheckBox chk = new CheckBox(activity);
    chk.setText(Str.t("ui.present.worked"));
    chk.setTextSize(17f);
    chk.setChecked(day.l("present") == 1L);
    form.addView(chk);

    // Item picker (DB-backed)
    final long[] sel = { day.l("itemId") };
    final String[] selName = { day.s("itemName") };
    form.addView(Ui.label(activity, Str.t("ui.item.made")));
    form.addView(LabourScr.itemPicker(activity, sel, selName));
    final EditText pr = Ui.input(activity, Str.t("ui.qty.made"), true);
    // Prefills from effQty/effRate, so legacy rows that only have bag columns still show their
    // numbers.
    pr.setText(Ui.num(LabourScr.effQty(day)));
    form.addView(Ui.label(activity, Str.t("ui.qty.made")));
    form.addView(pr);
    final EditText rt = Ui.input(activity, Str.t("ui.rate.per.item"), true);
    rt.setText(Ui.num(LabourScr.effRate(day)));
    form.addView(Ui.label(activity, Str.t("ui.rate.per.item")));
    form.addView(rt);

    new AlertDialog.Builder(activity)
        .setTitle(Str.t("ui.edit.day.entry"))
        .setView(form)
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Ui.safe(activity, new Runnable() { public void run() {
              String newDate = d.getIso();
              // Locked if either the old or the new date is contractor-settled.
              if (Contractor.cpEntryLocked(db, worker.id, day.s("workDate")) ||
                  Contractor.cpEntryLocked(db, worker.id, newDate)) {
                Ui.toast(activity, Str.t("cp.locked")); return;
              }
              // The duplicate check runs only when the date changed; id!=? excludes this row so it
              // cannot collide with itself.
              if (!newDate.equals(day.s("workDate"))) {
                SkyDb.Row dup = db.one(
                    "SELECT * FROM labourDays WHERE labourId=? AND workDate=? AND id!=?",
                    String.valueOf(worker.id), newDate, String.valueOf(day.id));
                if (dup != null) {
                  Ui.toast(activity, Str.t("toast.an.entry.for.this.date"));
                  return;
                }
              }
              // Order matters here: the reversal uses the pre-update row held in day. Example: an
              // old entry with present, item 5 and qty 10, edited to qty 12, posts -10 now and +12
              // after the update, a net +2 for item 5.
              LabourScr.reverseLabourStock(db, day, worker.s("name"));   // negate old produce
              // An unchecked present box stores qty 0 whatever the field holds, so an absent day
              // contributes no produce.
              double q = chk.isChecked() ? Ui.parse(pr.getText().toString(), 0.0) : 0.0;
              // A blank rate falls back to the worker's effective rate instead of 0.
              double r = Ui.parse(rt.getText().toString(),
                  LabourScr.effWorkerRate(worker));
              ContentValues cv = new ContentValues();
              cv.put("workDate",     newDate);
              cv.put("present",      chk.isChecked() ? 1 : 0);
              cv.put("itemId",       sel[0]);
              cv.put("itemName",     selName[0]);
              cv.put("qtyProduced",  q);
              cv.put("ratePerItem",  r);
              // Legacy bag columns are mirrored so that readers of bagsProduced and ratePerBag,
              // such as the weekly qty total on the screen, see the edited values.
              cv.put("bagsProduced", q);   // legacy mirror
              cv.put("ratePerBag",   r);
              db.update("labourDays", cv, day.id);
              // The row is re-read after the update so the stock posting uses the stored values.
              // If present is now 0, applyLabourStock posts nothing and the edit only removes
              // stock.
              LabourScr.applyLabourStock(db,
                  db.one("SELECT * FROM labourDays WHERE id=?", String.valueOf(day.id)),
                  worker.s("name")); // add new produce
              Ui.toast(activity, Str.t("toast.entry.updated"));
              if (after != null) after.run();
            }});
          }
        })
        .setNegativeButton(Str.t("ui.cancel"), null)
        .show();
  }

  /**
   * Record a labour payment via PartiesScr.amountDialog, prefilled with the
   * payable amount when positive. after: runnable.
   */
  public static void payDialog(final MainActivity activity,
                                final SkyDb.Row worker,
                                double payable,
                                final Runnable after) {
    final SkyDb db = activity.db;
    // A zero or negative payable (worker in credit or settled) gives an empty prefill instead of a
    // non-positive amount.
    double dft = payable > 0.0 ? payable : 0.0;
    PartiesScr.amountDialog(
        activity,
        Str.t("document.payment.2") + worker.s("name"),
        dft > 0.0 ? Ui.num(dft) : "",
        null,
        new PartiesScr.AmountCb() {
          public void onAmount(double amount, String note, String date) {
            // The amount is validated here because amountDialog hands over any value, including 0.
            if (amount <= 0.0) { Ui.toast(activity, Str.t("toast.enter.an.amount")); return; }
            ContentValues cv = new ContentValues();
            cv.put("labourId",    worker.id);
            cv.put("amountPkr",   amount);
            cv.put("paymentDate", date);
            // An empty note is replaced with a fixed default text so every payment row carries a
            // note.
            cv.put("note",        note.isEmpty() ? "ہفتہ وار ادائیگی" : note);
            cv.put("createdAt",   SkyDb.nowIso());
            db.insert("labourPayments", cv);
            Ui.toast(activity, Str.t("toast.payment.recorded"));
            if (after != null) after.run();
          }
        });
  }

  // ------------------------------------------------------------------ shared helpers

  /** Effective quantity produced for a labour day row (new ∥ legacy column). */
  static double effQty(SkyDb.Row d) {
    // Example: qtyProduced 0 and bagsProduced 8 gives 8. A row with 0 in both columns yields 0.
    double v = d.d("qtyProduced");
    return v > 0.0 ? v : d.d("bagsProduced");
  }

  /** Effective rate per item for a labour day row (new ∥ legacy column). */
  static double effRate(SkyDb.Row d) {
    double v = d.d("ratePerItem");
    return v > 0.0 ? v : d.d("ratePerBag");
  }

  /** Effective worker rate per item (new ∥ legacy column). */
  static double effWorkerRate(SkyDb.Row w) {
    double v = w.d("ratePerItem");
    return v > 0.0 ? v : w.d("ratePerBag");
  }

  /** Post a signed stock movement for labour produce (keyed to the item). */
  static void postLabourStock(SkyDb db,
                               long itemId, double qty, String date, String workerName) {
    // Movements with no item (id 0 or below) or a zero quantity are skipped, so absent or itemless
    // days never create stockAdjustments rows.
    if (itemId <= 0L || qty == 0.0) return;
    ContentValues sa = new ContentValues();
    // materialId is fixed at 0 and the item id goes into productId. qtyChange carries the sign:
    // positive adds produce and negative undoes it.
    sa.put("materialId", 0);
    sa.put("productId",  itemId);
    sa.put("qtyChange",  qty);
    sa.put("adjDate",    date);
    sa.put("note",       "مزدوری پیداوار — " + workerName);
    sa.put("createdAt",  SkyDb.nowIso());
    db.insert("stockAdjustments", sa);
  }

  /** Undo the stock effect of the PREVIOUS values of this row (before an edit/delete). */
  static void reverseLabourStock(SkyDb db,
                                  SkyDb.Row prev, String workerName) {
    // The guard mirrors applyLabourStock: only present rows ever had stock posted, so only those
    // are reversed.
    if (prev == null || prev.l("present") != 1L) return;
    postLabourStock(db, prev.l("itemId"), -effQty(prev),
                    prev.s("workDate"), workerName);
  }

  /** Apply the stock effect for the NEW values (after insert/update). */
  static void applyLabourStock(SkyDb db,
                                SkyDb.Row cur, String workerName) {
    if (cur == null || cur.l("present") != 1L) return;
    postLabourStock(db, cur.l("itemId"), effQty(cur),
                    cur.s("workDate"), workerName);
  }

  /** One-line readable summary of a labour day/entry (item, qty, rate, value). */
  static String dayLine(SkyDb.Row d) {
    // When an item name exists, the line uses the effective qty and rate and shows their product.
    // Example: 10 at 25 shows a value of 250.
    if (!d.s("itemName").isEmpty()) {
      double qp = effQty(d), pr = effRate(d);
      return d.s("workDate") + " — " + d.s("itemName")
          + " × " + Ui.num(qp) + " @ " + Ui.CUR + " " + Ui.money(pr)
          + " = " + Ui.CUR + " " + Ui.money(qp * pr);
    }
    // legacy fallback
    return d.s("workDate") + " — " + Ui.num(d.d("bagsProduced")) + Str.t("document.bags") + Ui.CUR + " "
        + Ui.money(d.d("ratePerBag")) + " = "
        + Ui.CUR + " " + Ui.money(d.d("bagsProduced") * d.d("ratePerBag"));
  }

  /**
   * DB-backed labour item picker: a button showing the selected item; tapping
   * opens a dialog listing active products (from the DB) plus "no item" and an
   * "add new" entry. Selection writes itemId/itemName via the sel/selName arrays
   * and updates the button text.
   */
  static Button itemPicker(final MainActivity activity,
                                       final long[] sel, final String[] selName) {
    // The button shows the stored name only when an item id is set; otherwise it shows the pick
    // prompt.
    final Button b = Ui.smallButton(activity,
        sel[0] > 0 ? selName[0] : Str.t("ui.pick.item"), Ui.GREY);
    b.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final SkyDb db = activity.db;
        // Products are queried on every tap, so an item added inline appears the next time the
        // list opens.
        final List<SkyDb.Row> prods = db.query(
            "SELECT * FROM products WHERE COALESCE(isActive,1)=1 ORDER BY name");
        String[] opts = new String[prods.size() + 2];
        opts[0] = Str.t("ui.no.item");
        for (int i = 0; i < prods.size(); i++) opts[i + 1] = prods.get(i).s("name");
        // Options are laid out as 0 = no item, 1..n = products, and last = add new. With 3
        // products, opts has 5 entries and addIdx is 4.
        final int addIdx = opts.length - 1;
        opts[addIdx] = "+ " + Str.t("ha.add.new");
        new AlertDialog.Builder(activity)
            .setTitle(Str.t("ui.pick.item"))
            .setItems(opts, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int pos) {
                if (pos == addIdx) {
                  // The inline-create callback fills the selection with the new product's id and
                  // name, just like picking an existing one.
                  InlineAdd.createProductInline(activity, new ContractorScr.PickCb() {
                    public void onPick(long id, String n) {
                      sel[0] = id; selName[0] = n; b.setText(n);
                    }
                  });
                } else if (pos == 0) {
                  // "No item" stores id 0 and an empty name; postLabourStock later skips id 0.
                  sel[0] = 0L; selName[0] = ""; b.setText(Str.t("ui.pick.item"));
                } else {
                  // pos - 1 maps back past the leading "no item" entry to the product row.
                  SkyDb.Row r = prods.get(pos - 1);
                  sel[0] = r.id; selName[0] = r.s("name");
                  b.setText(r.s("name"));
                }
              }
            })
            .show();
      }
    });
    return b;
  }

  // ------------------------------------------------------------------ screen factory

  public static View create(final MainActivity activity) {
    // Registers the help key and route before building the page; the route carries id 0 because
    // this screen is not tied to one record.
    activity.setHelpKey("labour");
    activity.setRoute("labour", 0L);
    final SkyDb db = activity.db;
    final LinearLayout p = Ui.page(activity);

    // week nav state
    final String[] anyDay = { SkyDb.today() };

    p.addView(Ui.pageTitle(activity, Str.t("ui.labour.weekly.payment")));

    // nav-strip + week-header placeholder (re-rendered by fill)
    final LinearLayout weekBox = Ui.col(activity);

    // worker cards placeholder (re-rendered by fill)
    final LinearLayout cardsBox = Ui.col(activity);

    // fill function — runs on first load and after navigation
    // We use a Runnable array trick to allow self-reference inside the Runnable body.
    final Runnable[] fillRef = new Runnable[1];
    fillRef[0] = new Runnable() {
      public void run() {
        String wkStart = SkyDb.weekStart(anyDay[0]);
        String wkEnd   = SkyDb.weekEnd(anyDay[0]);

        // ---- week navigation strip ----
        weekBox.removeAllViews();
        LinearLayout nav = Ui.row(activity);
        final Button prev = Ui.smallButton(activity, Str.t("ui.previous.week"), Ui.GREY);
        prev.setLayoutParams(Ui.wrapBtnLp(activity));
        final Button next = Ui.smallButton(activity, Str.t("ui.next.week"), Ui.GREY);
        next.setLayoutParams(Ui.wrapBtnLp(activity));
        final String fWkStart = wkStart;
        prev.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Previous moves anyDay to the day before this week's start, and next moves it to the
            // day after the end. Fill then recomputes both bounds from that date.
            anyDay[0] = SkyDb.addDays(fWkStart, -1);
            fillRef[0].run();
          }
        });
        final String fWkEnd = wkEnd;
        next.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            anyDay[0] = SkyDb.addDays(fWkEnd, +1);
            fillRef[0].run();
          }
        });
        // These equal-weight params replace the earlier wrap params, so the two buttons split the
        // row in half.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -2, 1f);
        pp.setMargins(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4));
        prev.setLayoutParams(pp);
        LinearLayout.LayoutParams pn = new LinearLayout.LayoutParams(0, -2, 1f);
        pn.setMargins(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4));
        next.setLayoutParams(pn);
        nav.addView(prev);
        nav.addView(next);
        weekBox.addView(nav);
        TextView wkHeader = Ui.text(
            activity,
            Str.t("document.week") + wkStart + Str.t("ui.sat.to") + wkEnd + Str.t("ui.fri.holiday"), 14f, Ui.BLUE, true);
        wkHeader.setPadding(Ui.dp(activity, 10), 0, 0, 0);
        weekBox.addView(wkHeader);

        // ---- worker cards ----
        cardsBox.removeAllViews();
        List<SkyDb.Row> workers = db.query("SELECT * FROM labourAccounts ORDER BY name");
        if (workers.isEmpty()) {
          cardsBox.addView(Ui.label(activity, Str.t("ui.no.worker.yet.add.one")));
        }

        for (final SkyDb.Row w : workers) {
          int presentDays = (int) db.sum(
              "SELECT COUNT(*) FROM labourDays WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
              String.valueOf(w.id), wkStart, wkEnd);
          // The qty total sums only the legacy bagsProduced column for present days; day edits
          // mirror qtyProduced into it.
          double weekBags = db.sum(
              "SELECT COALESCE(SUM(bagsProduced),0) FROM labourDays WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
              String.valueOf(w.id), wkStart, wkEnd);
          double weekEarned = db.labourEarned(w.id, wkStart, wkEnd);
          double weekPaid   = db.labourPaid(w.id, wkStart, wkEnd);
          double carry      = db.labourBalanceBefore(w.id, wkStart);
          // Example: a carry of 500, earnings of 1200 and payments of 700 give 1000. A positive
          // payable shows a red pill, and zero or below shows green.
          final double payable = carry + weekEarned - weekPaid;

          LinearLayout card = Ui.compactCard(activity);

          // top row: worker name + payable pill
          LinearLayout top = Ui.row(activity);
          top.setGravity(Gravity.CENTER_VERTICAL);
          top.addView(Ui.text(activity, w.s("name"), 16f, Ui.INK, true),
              Ui.lpW(1f));
          top.addView(Ui.balancePill(activity,
              Str.t("ui.payable.4") + Ui.CUR + " " + Ui.money(payable),
              payable > 0 ? Ui.RED : Ui.GREEN));
          card.addView(top);

          // summary line
          card.addView(Ui.small(activity, Str.t("ui.working.days") + presentDays + Str.t("ui.total.qty") + Ui.num(weekBags)
              + Str.t("ui.earnings.2") + Ui.CUR + " " + Ui.money(weekEarned) + Str.t("ui.paid.2") + Ui.CUR + " " + Ui.money(weekPaid)
              + (carry != 0 ? Str.t("ui.previous.balance") + Ui.CUR + " " + Ui.money(carry) : "")));

          // count payments this week (for hint)
          int payCount = db.query(
              "SELECT id FROM labourPayments WHERE labourId=? AND paymentDate>=? AND paymentDate<=?",
              String.valueOf(w.id), wkStart, wkEnd).size();
          card.addView(Ui.small(activity, Str.t("ui.this.week.s.payments") + payCount + Str.t("ui.days.and.payments.detail.is")));

          // buttons: make payment | week detail
          LinearLayout btns = Ui.row(activity);
          final Button payBtn = Ui.smallButton(activity, Str.t("ui.make.payment"), Ui.GREEN);
          payBtn.setLayoutParams(Ui.rowBtnLp(activity));
          payBtn.setOnClickListener(new View.OnClickListener() {
            // fillRef[0] is passed as the after-callback, so a recorded payment rebuilds every
            // card with fresh totals.
            public void onClick(View v) { LabourScr.payDialog(activity, w, payable, fillRef[0]); }
          });
          Button detailBtn = Ui.smallButton(activity, Str.t("ui.week.detail"), Ui.BLUE);
          detailBtn.setLayoutParams(Ui.rowBtnLp(activity));
          // Final copies capture this run's week bounds for the detail screen, independent of
          // later navigation.
          final String fWkStart2 = wkStart;
          final String fWkEnd2   = wkEnd;
          detailBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              activity.push(new MainActivity.SF() {
                public View create(MainActivity a) {
                  return LabourWeekScr.create(a, w.id, fWkStart2, fWkEnd2);
                }
              });
            }
          });
          // equal widths
          LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(0, -2, 1f);
          lp0.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
          payBtn.setLayoutParams(lp0);
          LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1f);
          lp1.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
          detailBtn.setLayoutParams(lp1);
          btns.addView(payBtn);
          btns.addView(detailBtn);
          card.addView(btns);
          cardsBox.addView(card);
        }
      }
    };

    // Both boxes are added once here; fill only refills their contents, so they stay above the
    // add-worker and contractor buttons.
    p.addView(weekBox);
    p.addView(cardsBox);

    // initial render
    fillRef[0].run();

    // add new worker button
    Button addBtn = Ui.bigButton(activity, Str.t("ui.add.new.worker"), Ui.BLUE);
    addBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        activity.push(new MainActivity.SF() {
          // An id of 0 opens the form in new-worker mode.
          public View create(MainActivity a) { return LabourFormScr.create(a, 0L); }
        });
      }
    });
    p.addView(addBtn);

    // CP (contractor) accounts entry from labour
    Button cpBtn = Ui.bigButton(activity, Str.t("cp.title"), Ui.BLUE);
    cpBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        activity.push(new MainActivity.SF() {
          public View create(MainActivity a) { return ContractorScr.create(a); }
        });
      }
    });
    p.addView(cpBtn);

    // The whole page is wrapped for scrolling because the number of worker cards is unbounded.
    return Ui.scroll(activity, p);
  }
}
