/*
 * Builds the screen for creating or editing a customer order: a customer picker, order and
 * delivery dates, a list of item rows, a running total and a note. Each item row is a Draft that
 * holds its own quantity and rate inputs and an optional selling unit. Every text change
 * recomputes line and grand totals through one shared Runnable. Saving writes the order header and
 * its items inside one database transaction. Quantities and rates are stored in the base unit, and
 * they are converted back when an existing order is loaded for editing.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class OrderFormScr {

  /**
   * One item row on the form: the product, its quantity and rate inputs, the line-total label, and
   * the selling unit; a unitFactor of 0 means the row is in the product's base unit.
   */
  static class Draft {
    long productId; String productName; EditText bagsEt, rateEt; TextView lineTv;
    String unitId = ""; double unitFactor = 0;  // مختلف یونٹ میں فروخت
  }

  public static View create(MainActivity a, long editId) { return create(a, editId, 0); }

  /**
   * An editId of 0 means a new order; any other value loads that order. A presetCustomer above 0
   * is selected before the screen is shown.
   */
  public static View create(MainActivity a, long editId, long presetCustomer) {
    a.setHelpKey("orders");
    final SkyDb db = a.db;
    // Without write permission a restricted view is returned instead of the form, and nothing
    // below is built.
    if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("document.order"));
    LinearLayout page = Ui.page(a);
    page.addView(Ui.pageTitle(a, editId == 0 ? Str.t("ui.new.order") : Str.t("ui.edit.order.no") + editId));

    // Held in a one-element array so the anonymous listeners can change it; 0 means no customer
    // has been chosen yet, and saving is refused in that state.
    final long[] customerId = {0};
    Button custBtn = Ui.bigButton(a, Str.t("ui.select.customer"), Ui.ORANGE);
    final Ui.DateField orderDate = new Ui.DateField(a, SkyDb.today());
    final Ui.DateField dueDate = new Ui.DateField(a, SkyDb.today());

    final List<Draft> drafts = new ArrayList<>();
    final LinearLayout itemsBox = Ui.col(a);
    final TextView totalTv = Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 20, Ui.BLUE, true);
    final EditText note = Ui.input(a, Str.t("ui.note.optional"), false);

    // Recomputes every line as quantity times rate from the current text, then the grand total. It
    // runs on each keystroke, after a row is removed, and once after an existing order is loaded.
    final Runnable updateTotal = new Runnable() {
      public void run() {
        double sum = 0;
        for (Draft dr : drafts) {
          double b = Ui.parse(dr.bagsEt.getText().toString(), 0), r = Ui.parse(dr.rateEt.getText().toString(), 0);
          double line = b * r; sum += line;
          dr.lineTv.setText("= " + Ui.CUR + " " + Ui.money(line));
        }
        totalTv.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(sum));
      }
    };
    // The button label changes only when an id is set and the customer row exists; otherwise it
    // keeps its previous text.
    final Runnable setCustLabel = new Runnable() {
      public void run() {
        if (customerId[0] > 0) {
          SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId[0]));
          if (c != null) custBtn.setText(Str.t("ui.customer.3") + c.s("name"));
        }
      }
    };

    custBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      final List<SkyDb.Row> custs = db.query("SELECT * FROM customers ORDER BY name");
      // One extra slot at the end holds the add-new-customer entry, so the index custs.size()
      // means quick-add rather than a list row.
      String[] names = new String[custs.size() + 1];
      for (int i = 0; i < custs.size(); i++) names[i] = custs.get(i).s("name");
      names[custs.size()] = Str.t("ui.add.new.customer");
      new AlertDialog.Builder(a).setTitle(Str.t("ui.select.customer")).setItems(names, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int which) {
          if (which == custs.size()) BillFormScr.quickAddCustomer(a, new MainActivity.ContactCb() {
            public void onContact(String id, String name) { customerId[0] = Long.parseLong(id); setCustLabel.run(); }
          });
          else { customerId[0] = custs.get(which).id; setCustLabel.run(); }
        }
      }).show();
    }});
    if (presetCustomer > 0) { customerId[0] = presetCustomer; setCustLabel.run(); }
    page.addView(custBtn);
    page.addView(Ui.label(a, Str.t("ui.order.date"))); page.addView(orderDate.view);
    page.addView(Ui.label(a, Str.t("ui.required.delivery.date"))); page.addView(dueDate.view);

    page.addView(Ui.sectionTitle(a, Str.t("ui.items.2")));
    page.addView(itemsBox);

    Button addItem = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);
    addItem.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Only active products are offered, in their sortOrder; addIdx marks the extra add-new entry
      // appended after them.
      final List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
      String[] names = new String[prods.size() + 1];
      for (int i = 0; i < prods.size(); i++)
        names[i] = prods.get(i).s("nameUr") + " — " + Ui.CUR + " " + Ui.money(prods.get(i).d("pricePkr"));
      names[prods.size()] = "+ " + Str.t("ha.add.new");
      final int addIdx = prods.size();
      new AlertDialog.Builder(a).setTitle(Str.t("ui.select.product"))
        .setItems(names, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            if (which == addIdx) {
              InlineAdd.createProductInline(a, new ContractorScr.PickCb() {
                public void onPick(long id, String label) {
                  SkyDb.Row np = db.one("SELECT * FROM products WHERE id=?", String.valueOf(id));
                  if (np == null) return;
                  double pr = np.d("pricePkr");
                  // When a customer is already chosen, the last rate charged to that customer
                  // replaces the list price, but only if it is 0 or more. Rows added before a
                  // customer is picked keep the list price.
                  if (customerId[0] > 0) {
                    double lp = db.customerLastRate(customerId[0], np.id);
                    if (lp >= 0) pr = lp;
                  }
                  // New rows start with quantity 0, so the quantity field is left blank.
                  addRow(a, itemsBox, drafts, updateTotal, np.id, np.s("name"), np.s("nameUr"), 0, pr);
                }
              });
              return;
            }
            SkyDb.Row p = prods.get(which);
            double price = p.d("pricePkr");
            if (customerId[0] > 0) { double lp = db.customerLastRate(customerId[0], p.id); if (lp >= 0) price = lp; }
            addRow(a, itemsBox, drafts, updateTotal, p.id, p.s("name"), p.s("nameUr"), 0, price);
          }
        }).show();
    }});
    page.addView(addItem);
    page.addView(totalTv);
    page.addView(Ui.label(a, Str.t("ui.note"))); page.addView(note);

    if (editId > 0) {
      SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(editId));
      if (o != null) {
        customerId[0] = o.l("customerId"); setCustLabel.run();
        orderDate.setIso(o.s("orderDate")); dueDate.setIso(o.s("dueDate"));
        note.setText(o.s("note"));
        for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(editId))) {
          SkyDb.Row pp = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
          // A null unitFactor counts as 0, which means the item was stored in the base unit.
          double f = it.isNull("unitFactor") ? 0 : it.d("unitFactor");
          // The unit is stashed in static fields that the next addRow call takes and then clears.
          if (f > 0) { pendingUnitId = it.s("unitId"); pendingFactor = f; }  // یونٹ ساتھ لے کر آئیں
          if (f > 0) { pendingUnitId = it.s("unitId"); pendingFactor = f; }  // یونٹ ساتھ لے کر آئیں
          long pid = it.l("productId"); String pn = it.s("productName");
          String pun = pp != null ? pp.s("nameUr") : it.s("productName");
          double qD = it.d("bags");
          // Stored values are in the base unit and are converted back to the chosen unit. For
          // example, with bags 100, factor 50 and price 100, the row shows quantity 2 and rate
          // 5000.
          if (f > 0) { qD = qD / f; }
          double rt = it.d("pricePkr");
          if (f > 0) { rt = rt * f; }
          addRow(a, itemsBox, drafts, updateTotal, pid, pn, pun, qD, rt);
        }
        updateTotal.run();
      }
    }

    Button save = Ui.bigButton(a, Str.t("ui.save.order"), Ui.BLUE);
    final long[] fcid = customerId; final Ui.DateField fo = orderDate, fd = dueDate;
    save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // The whole save runs through runInTxn. The validation returns happen before any write, so a
      // refused save changes nothing.
      Ui.safe(a, new Runnable() { public void run() { db.runInTxn(new Runnable() { public void run() {
        if (fcid[0] == 0) { Ui.toast(a, Str.t("toast.select.a.customer.first")); return; }
        List<Draft> valid = new ArrayList<>(); double total = 0;
        for (Draft dr : drafts) {
          double qTyp = Ui.parse(dr.bagsEt.getText().toString(), 0);
          // Rows whose quantity is 0 or does not parse above 0 are dropped and are not saved.
          if (qTyp > 0) {
            valid.add(dr); total += qTyp * Ui.parse(dr.rateEt.getText().toString(), 0);
          }
        }
        if (valid.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at")); return; }
        ContentValues ov = new ContentValues();
        ov.put("customerId", fcid[0]); ov.put("orderDate", fo.getIso()); ov.put("dueDate", fd.getIso());
        ov.put("totalPkr", total); ov.put("note", note.getText().toString().trim());
        long orderId;
        // New orders get status pending and a createdAt time. Editing keeps the stored status and
        // replaces all of the order's items by deleting them and inserting them again.
        if (editId == 0) { ov.put("status", "pending"); ov.put("createdAt", SkyDb.nowIso()); orderId = db.insert("orders", ov); }
        else { orderId = editId; db.update("orders", ov, orderId); db.deleteWhere("orderItems", "orderId=?", String.valueOf(orderId)); }
        for (Draft dr : valid) {
          double qD = Ui.parse(dr.bagsEt.getText().toString(), 0), r = Ui.parse(dr.rateEt.getText().toString(), 0);
          ContentValues iv = new ContentValues();
          // Converts the row back to the base unit. With factor 50, quantity 2 and rate 5000, the
          // values are bags 100, pricePkr 100 and lineTotal 10000. A row without a unit uses
          // factor 1.
          double f = (dr.unitFactor > 0) ? dr.unitFactor : 1;
          double baseQty = qD * f;
          iv.put("orderId", orderId); iv.put("productId", dr.productId); iv.put("productName", dr.productName);
          iv.put("pricePkr", r / f); iv.put("bags", baseQty); iv.put("lineTotal", qD * r);
          if (dr.unitFactor > 0) { iv.put("unitId", dr.unitId); iv.put("unitFactor", dr.unitFactor); iv.put("baseQty", qD * f); }
          db.insert("orderItems", iv);
        }
        Ui.toast(a, Str.t("toast.order.saved.no") + orderId);
        a.back();
      }}); }});
    }});
    page.addView(save);
    Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
    back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
    page.addView(back);
    return Ui.scroll(a, page);
  }

  /**
   * Builds one item card, wires its inputs to updateTotal, and appends both the Draft and the
   * card. Quantity and rate are given in the row's displayed unit.
   */
  static void addRow(final MainActivity a, final LinearLayout itemsBox, final List<Draft> drafts,
                     final Runnable updateTotal, final long pid, final String pname, final String punur,
                     double qD, double rT) {
    final Draft dr = new Draft(); dr.productId = pid; dr.productName = pname;
    final LinearLayout cardRef = Ui.compactCard(a);
    LinearLayout r1 = Ui.row(a);
    r1.addView(Ui.text(a, punur, 17, Ui.INK, true), Ui.lpW(1));
    Button del = Ui.smallButton(a, "✕", Ui.RED);
    del.setLayoutParams(Ui.wrapBtnLp(a));
    // Removes the row from both the draft list and the view, so that saving and the total both
    // leave it out.
    del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      drafts.remove(dr); itemsBox.removeView(cardRef); updateTotal.run();
    }});
    r1.addView(del); cardRef.addView(r1);

    LinearLayout r2 = Ui.row(a);
    // The quantity is left blank when it is 0, while the rate is always filled in.
    dr.bagsEt = Ui.input(a, Str.t("ui.quantity.2"), true); if (qD > 0) dr.bagsEt.setText(Ui.num(qD));
    dr.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); dr.rateEt.setText(Ui.num(rT));
    TextWatcher tw = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int i, int b, int ac) {}
      public void onTextChanged(CharSequence s, int i, int b, int ac) {}
      public void afterTextChanged(Editable s) { updateTotal.run(); }
    };
    dr.bagsEt.addTextChangedListener(tw); dr.rateEt.addTextChangedListener(tw);
    LinearLayout c1 = Ui.col(a); c1.addView(Ui.small(a, Str.t("ui.quantity.2"))); c1.addView(dr.bagsEt);
    LinearLayout c2 = Ui.col(a); c2.addView(Ui.small(a, Str.t("ui.rate.4"))); c2.addView(dr.rateEt);
    r2.addView(c1, Ui.lpW(1)); r2.addView(c2, Ui.lpW(1));
    cardRef.addView(r2);

    dr.lineTv = Ui.text(a, "= " + Ui.CUR + " " + Ui.money(qD * rT), 16, Ui.GREEN, true);
    cardRef.addView(dr.lineTv);
    // Takes the unit handed over by the edit loop and resets the fields, so rows added later do
    // not inherit it.
    if (pendingFactor > 0) { dr.unitId = pendingUnitId; dr.unitFactor = pendingFactor; pendingUnitId = ""; pendingFactor = 0; }
    // The callback keeps the Draft's unit in step with the unit the user picks; the current unit
    // is passed in as the starting choice.
    UnitUi.addUnitRow(a, cardRef, pid, dr.bagsEt, dr.rateEt, updateTotal,
      new UnitUi.FactorCb() { public void onUnit(String uid, double f) { dr.unitId = uid; dr.unitFactor = f; } },
      dr.unitId, dr.unitFactor);
    drafts.add(dr); itemsBox.addView(cardRef);
  }

  /* ترمیم کی صورت میں آئٹم کے یونٹ/فیکٹر کو addRow تک پہنچانے کے لیے */
  static String pendingUnitId = ""; static double pendingFactor = 0;
}
