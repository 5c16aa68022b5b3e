/*
 * Lists orders in two groups: pending orders sorted by delivery date, then the 30 most recent
 * non-pending orders. Each card opens the order detail; pending cards also offer editing, and both
 * kinds offer deletion when the role allows it. One rebuild Runnable redraws the list and the
 * selection toolbar, and the SelectUi host calls it back after selection changes. Deletion,
 * whether single or through selection, goes through deleteOrder, which copies the order to the
 * trash first.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OrdersScr {
  public static View create(final MainActivity a) {
    a.setHelpKey("orders");
    final SkyDb db = a.db;
    LinearLayout page = Ui.page(a);
    Button add = Ui.bigButton(a, Str.t("ui.write.new.order"), Ui.BLUE);
    add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Opens the form with editId 0, which creates a new order.
      a.push(new MainActivity.SF() { public View create(MainActivity ax) { return OrderFormScr.create(ax, 0); } });
    }});
    page.addView(add);
    final LinearLayout selBar = Ui.col(a); page.addView(selBar);
    final LinearLayout listBox = Ui.col(a);
    page.addView(listBox);

    /* مشترکہ سلیکشن ایکشنز: ٹریش میں بھیجیں */
    final SelectUi.Session sel = new SelectUi.Session();
    // The rebuild Runnable is held in an array so it can register itself and the selection host
    // can call it before it is assigned.
    final Runnable[] fillRef = new Runnable[1];
    final SelectUi.Host selHost = new SelectUi.Host() {
      // Runs the same two queries in the same order as the list, so the selection ids match the
      // cards shown.
      public List<Long> displayedIds() { List<Long> ids = new ArrayList<>(); for (SkyDb.Row r : db.query("SELECT id FROM orders WHERE status='pending' ORDER BY dueDate ASC, id ASC")) ids.add(r.id); for (SkyDb.Row r : db.query("SELECT id FROM orders WHERE status!='pending' ORDER BY id DESC LIMIT 30")) ids.add(r.id); return ids; }
      // Bulk deletion uses the same trash-first path as deleting a single order.
      public String deleteOne(long id) { deleteOrder(db, id); return null; }
      public boolean deleteGoesToTrash() { return true; }
      public String recordName(long id) {
        SkyDb.Row o = db.one("SELECT c.name AS cname FROM orders oo LEFT JOIN customers c ON c.id=oo.customerId WHERE oo.id=?", String.valueOf(id));
        return o == null ? "" : o.s("cname"); }
      public void refreshSelectionUi() { fillRef[0].run(); }
    };

    fillRef[0] = new Runnable() { public void run() {
      listBox.removeAllViews();
      selBar.removeAllViews();
      View bar = SelectUi.toolbar(a, sel, selHost, Roles.mayDelete(a), null);
      if (bar != null) selBar.addView(bar);
      // Registered again on every rebuild with the current Runnable.
      SelectUi.register(a, sel, fillRef[0]);
      String today = SkyDb.today();
      final List<SkyDb.Row> pend = db.query("SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE o.status='pending' ORDER BY o.dueDate ASC, o.id ASC");
      listBox.addView(Ui.sectionTitle(a, Str.t("ui.pending.orders") + pend.size() + ")"));
      if (pend.isEmpty()) listBox.addView(Ui.label(a, Str.t("ui.no.pending.orders")));
      for (final SkyDb.Row o : pend) {
        // The due date is compared as text with today; this orders correctly when both are ISO
        // yyyy-MM-dd strings. An empty or null due date is never treated as late.
        boolean late = o.s("dueDate") != null && !o.s("dueDate").isEmpty() && o.s("dueDate").compareTo(today) < 0;
        LinearLayout card = Ui.compactCard(a);
        LinearLayout head = Ui.row(a); head.setGravity(Gravity.CENTER_VERTICAL);
        if (sel.active) { head.addView(SelectUi.tick(a, sel.isSelected(o.id))); if (sel.isSelected(o.id)) SelectUi.markSelected(a, card); }
        TextView name = Ui.text(a, o.s("cname"), 18, Ui.INK, true);
        name.setLayoutParams(Ui.lpW(1)); head.addView(name);
        card.addView(head);
        card.addView(Ui.small(a, "آرڈر نمبر " + Profile.docNo(a, "order", "", o.id) + Str.t("ui.delivery.date") + Ui.fmtDate(o.s("dueDate")) + (late ? Str.t("ui.overdue.2") : "")));
        // Overdue orders show their total in red, all others in green.
        card.addView(Ui.text(a, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(o.d("totalPkr")), 16, late ? Ui.RED : Ui.GREEN, true));
        // ڈیلیٹ ٹریش میں جائے گا، ضائع نہیں ہوگا
        card.addView(Ui.entryActions(a, new Runnable() { public void run() {
          // Only pending orders get an edit action; finished orders pass null for it.
          a.push(new MainActivity.SF() { public View create(MainActivity ax) { return OrderFormScr.create(ax, o.id); } });
        }}, Roles.mayDelete(a) ? new Runnable() { public void run() {
          Ui.confirm(a, Str.t("dialog.delete.this.order"), Str.t("dialog.the.order.and.its.items"), new Ui.ConfirmCb() { public void onYes() {
            deleteOrder(db, o.id); Ui.toast(a, Str.t("toast.order.deleted")); a.refresh();
          }});
        }} : null));
        // The card's tap is wired through SelectUi.bind, with opening the detail screen as the
        // plain click.
        SelectUi.bind(sel, selHost, card, o.id, new View.OnClickListener() { public void onClick(View v) {
          a.push(new MainActivity.SF() { public View create(MainActivity ax) { return OrderDetailScr.create(ax, o.id); } });
        }});
        listBox.addView(card);
      }
      // Only the 30 newest finished orders by id are shown, and the section is left out when there
      // are none.
      List<SkyDb.Row> done = db.query("SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE o.status!='pending' ORDER BY o.id DESC LIMIT 30");
      if (!done.isEmpty()) {
        listBox.addView(Ui.sectionTitle(a, Str.t("ui.completed.cancelled.orders")));
        for (final SkyDb.Row o : done) {
          LinearLayout card = Ui.compactCard(a);
          LinearLayout drow = Ui.row(a); drow.setGravity(Gravity.CENTER_VERTICAL);
          if (sel.active) { drow.addView(SelectUi.tick(a, sel.isSelected(o.id))); if (sel.isSelected(o.id)) SelectUi.markSelected(a, card); }
          TextView dname = Ui.text(a, o.s("cname"), 16, Ui.INK, true);
          dname.setLayoutParams(Ui.lpW(1)); drow.addView(dname);
          card.addView(drow);
          // Any status other than delivered is labelled as cancelled.
          card.addView(Ui.small(a, "آرڈر نمبر " + Profile.docNo(a, "order", "", o.id) + " • " + (Str.t("delivered".equals(o.s("status")) ? "ui.delivered" : "ui.cancelled")) + Str.t("ui.total.2") + Ui.CUR + " " + Ui.money(o.d("totalPkr"))));
          card.addView(Ui.entryActions(a, null, Roles.mayDelete(a) ? new Runnable() { public void run() {
            Ui.confirm(a, Str.t("dialog.delete.this.order"), Str.t("dialog.the.order.and.its.items"), new Ui.ConfirmCb() { public void onYes() { deleteOrder(db, o.id); Ui.toast(a, Str.t("toast.order.deleted")); a.refresh(); } });
          }} : null));
          SelectUi.bind(sel, selHost, card, o.id, new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity ax) { return OrderDetailScr.create(ax, o.id); } });
          }});
          listBox.addView(card);
        }
      }
    }};
    fillRef[0].run();
    return Ui.scroll(a, page);
  }

  /* آرڈر + متعلقہ آئٹمز کو ٹریش میں محفوظ کر کے حذف کرتا ہے */
  static void deleteOrder(SkyDb db, long orderId) {
    // The trash copy is taken before the rows are deleted, because the items and the order must
    // still exist to be captured; the items are then removed before their order.
    Trash.captureOrder(db, orderId);
    db.deleteWhere("orderItems", "orderId=?", String.valueOf(orderId));
    db.delete("orders", orderId);
  }
}
