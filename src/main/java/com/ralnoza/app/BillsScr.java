/*
 * Builds the bills list screen and provides the cascading delete that both single and bulk deletes
 * use. create shows a summary card of today's sales, this month's sales and receivables, then a
 * selection toolbar and a list of bill cards, newest first. The list is rebuilt by one shared
 * Runnable, which the selection host also calls whenever the selection changes. deleteBill removes
 * a bill and its dependent rows in a single transaction, snapshotting it to trash first. Callers
 * check the period lock before they call it.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BillsScr {
  /**
   * Every step runs inside db.runInTxn, so the trash copy, the child-row deletes and the bill
   * delete are meant to take effect together. The bill row itself is removed last, after
   * everything that refers to its id.
   */
  static void deleteBill(final SkyDb db, final long billId) {
    db.runInTxn(new Runnable() {
      @Override
      public void run() {
        // Snapshot the bill into the trash before the hard delete.
        Trash.captureBill(db, billId);
        Allocations.onDocDeleted(db, "bills", billId);
        // Gather the challans this bill billed from BEFORE removing the
        // billItems, then resync each one's invoiced state.
        java.util.LinkedHashSet<Long> srcChallanIds = new java.util.LinkedHashSet<>();
        // COALESCE(challanItemId,0)>0 skips both null and zero values. DISTINCT means each
        // collected id is passed to Challans.syncInvoiced only once, even if several bill lines
        // carry it.
        for (SkyDb.Row ci : db.query(
            "SELECT DISTINCT challanItemId FROM billItems" +
                " WHERE billId=? AND COALESCE(challanItemId,0)>0", String.valueOf(billId))) {
          srcChallanIds.add(ci.l("challanItemId"));
        }
        db.deleteWhere("billItems", "billId=?", String.valueOf(billId));
        // The sync runs after the billItems delete, so each synced record no longer sees this
        // bill's lines.
        for (Long challanId : srcChallanIds) Challans.syncInvoiced(db, challanId);
        db.deleteWhere("billCharges", "billId=?", String.valueOf(billId));
        db.deleteWhere("payments", "billId=?", String.valueOf(billId));
        db.deleteWhere("loyaltyLedger", "billId=?", String.valueOf(billId));
        // Clean up the bill's custom-field values too.
        DocFields.deleteFor(db, "bill", billId);
        db.delete("bills", billId);
      }
    });
  }

  public static View create(final MainActivity activity) {
    activity.setHelpKey("bills");
    activity.setRoute("bills", 0);
    final SkyDb db = activity.db;
    // Pending submissions are retried in the background every time this screen is built.
    FbrSubmitter.retryPendingAsync(activity);

    LinearLayout page = Ui.page(activity);
    String today = SkyDb.today();
    // Summary card
    LinearLayout summaryCard = Ui.compactCard(activity);
    LinearLayout summary = Ui.row(activity);
    summary.addView(Ui.miniStat(activity, Str.t("ui.today.s.sale"),
        Ui.CUR + " " + Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate=?", today)),
        Ui.INK), Ui.statLp(activity, true));
    // The month total is a LIKE match on the first seven characters of today's string plus a %
    // wildcard. Any billDate sharing that prefix is counted.
    summary.addView(Ui.miniStat(activity, Str.t("ui.this.month.s.sale"),
        Ui.CUR + " " + Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate LIKE ?",
        today.substring(0, 7) + "%")), Ui.INK), Ui.statLp(activity, false));
    summary.addView(Ui.miniStat(activity, Str.t("ui.total.receivable"),
        Ui.CUR + " " + Ui.money(db.totalReceivables()), Ui.GREEN), Ui.statLp(activity, false));
    summaryCard.addView(summary);
    page.addView(summaryCard);

    // ── Bulk-select toolbar + list (see SelectUi) ──
    final LinearLayout selBar = Ui.col(activity);
    page.addView(selBar);
    final LinearLayout listBox = Ui.col(activity);
    page.addView(listBox);

    final SelectUi.Session sel = new SelectUi.Session();
    final Runnable[] fillRef = new Runnable[1];

    final SelectUi.Host selHost = new SelectUi.Host() {
      @Override
      public java.util.List<Long> displayedIds() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // The ids are ordered by id descending, the same as the list query in the fill routine, so
        // the selection covers exactly the bills shown.
        for (SkyDb.Row r : db.query("SELECT id FROM bills ORDER BY id DESC")) ids.add(r.id);
        return ids;
      }
      @Override
      public String deleteOne(long id) {
        // A bulk-delete must never remove a bill in a locked period. Check the
        // row's own billDate first, before deleteBill wipes it.
        SkyDb.Row r = db.one("SELECT billDate FROM bills WHERE id=?", String.valueOf(id));
        if (r != null && PeriodLock.isLocked(db, r.s("billDate"))) {
          // Returning a message refuses this one bill and leaves it in place. A null return, after
          // deleteBill, signals that the delete succeeded.
          return SelectUi.ur() ? "یہ مدت بند (لاک) ہے" : "period is locked";
        }
        deleteBill(db, id);
        return null;
      }
      @Override
      public String recordName(long id) {
        SkyDb.Row r = db.one(
            "SELECT c.name AS cname FROM bills bb LEFT JOIN customers c ON c.id=bb.customerId WHERE bb.id=?", String.valueOf(id));
        // Returns an empty string when the bill id no longer exists.
        return r != null ? (Str.t("document.bill.no.2") + Profile.docNo(activity, "bill", "", id) + " — " + r.s("cname")) : "";
      }
      @Override public boolean deleteGoesToTrash() { return true; }
      @Override public void refreshSelectionUi() { fillRef[0].run(); }
    };

    fillRef[0] = new Runnable() {
      @Override
      public void run() {
        // Both containers are cleared and rebuilt from the database on every run. This means a
        // rerun after a delete or a selection change fully replaces the old views.
        listBox.removeAllViews();
        selBar.removeAllViews();
        View tb = SelectUi.toolbar(activity, sel, selHost, Roles.mayDelete(activity), null);
        if (tb != null) selBar.addView(tb);
        // The session is registered again with this same Runnable on every rebuild.
        SelectUi.register(activity, sel, fillRef[0]);

        java.util.List<SkyDb.Row> rows = db.query(
            "SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId ORDER BY b.id DESC");
        // The empty state is added alongside the loop below, which simply adds no cards when rows
        // is empty.
        if (rows.isEmpty()) {
          listBox.addView(Ui.emptyState(activity, Str.t("ui.no.bills.yet.create.one"),
              Str.t("ui.new.bill.3"), Ui.BLUE, new View.OnClickListener() {
                @Override public void onClick(View v) {
                  activity.pushParkable(new MainActivity.SF() { @Override public View create(MainActivity act) { return BillFormScr.create(act, 0); } }, null);
                }
              }));
        }
        final String todayStr = SkyDb.today();
        for (final SkyDb.Row b : rows) {
          double settled = db.billSettled(b.id);
          double due = db.billDue(b);
          // Overdue = still has a balance AND has a due date that has passed.
          boolean overdue = due > 0 && b.s("dueDate") != null && !b.s("dueDate").isEmpty()
              && b.s("dueDate").compareTo(todayStr) < 0;
          LinearLayout card = Ui.compactCard(activity);
          LinearLayout top = Ui.row(activity);
          top.setGravity(Gravity.CENTER_VERTICAL);
          // Bulk-select tick + selected-state tint (SelectUi)
          if (sel.active) {
            top.addView(SelectUi.tick(activity, sel.isSelected(b.id)));
            if (sel.isSelected(b.id)) SelectUi.markSelected(activity, card);
          }
          // Card hierarchy: client name is the headline, the doc number/date
          // is the meta line below it.
          TextView name = Ui.text(activity, b.s("cname"), 16, Ui.INK, true);
          name.setLayoutParams(Ui.lpW(1));
          top.addView(name);
          card.addView(top);
          card.addView(Ui.small(activity, Str.t("document.bill.no.2") + Profile.docNo(activity, "bill", "", b.id)
              + " • " + Ui.fmtDate(b.s("billDate"))
              + (overdue ? (Str.t("ui.overdue.due") + Ui.fmtDate(b.s("dueDate")) + ")") : "")));
          card.addView(Ui.label(activity, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(b.d("totalPkr"))
              + Str.t("ui.received") + Ui.CUR + " " + Ui.money(settled)
              + Str.t("ui.balance") + Ui.CUR + " " + Ui.money(due)));
          java.util.List<SkyDb.Row> lines = db.query("SELECT * FROM billItems WHERE billId=? ORDER BY id", String.valueOf(b.id));
          // The product line is only summarised when the bill has exactly one item. Bills with
          // several items, or none, show no line detail.
          if (lines.size() == 1) {
            SkyDb.Row l = lines.get(0);
            card.addView(Ui.small(activity, l.s("productName") + " — " + Ui.num(l.d("bags"))
              + " × " + Ui.CUR + " " + Ui.money(l.d("pricePkr")) + " = " + Ui.CUR + " " + Ui.money(l.d("lineTotal"))));
          }
          // Edit always goes through activity.guardEdit. The delete action exists only when
          // Roles.mayDelete allows it; otherwise null is passed and no delete action is offered.
          card.addView(Ui.entryActions(activity,
            new Runnable() { public void run() { activity.guardEdit(new Runnable() { public void run() { activity.pushParkable(new MainActivity.SF() { @Override public View create(MainActivity act) { return BillFormScr.create(act, b.id); } }, null); } }); } },
            Roles.mayDelete(activity) ? new Runnable() { public void run() { activity.guardEdit(new Runnable() { public void run() {
              Ui.confirm(activity, Str.t("dialog.delete.this.bill"), Str.t("dialog.the.bill.its.items.and"),
                new Ui.ConfirmCb() { public void onYes() {
                  // Refuse the delete if the bill sits in a locked period.
                  if (PeriodLock.refuseIfLocked(activity, db, b.s("billDate"), "bill")) return;
                  // The lock check above returns early, so deleteBill runs only for unlocked
                  // periods. activity.refresh then rebuilds the screen after the toast.
                  deleteBill(db, b.id);
                  Ui.toast(activity, Str.t("toast.bill.deleted")); activity.refresh(); } }); } }); } } : null));

          // Tap a bill to open its detail view.
          SelectUi.bind(sel, selHost, card, b.id, new View.OnClickListener() {
            @Override public void onClick(View v) {
              activity.push(new MainActivity.SF() {
                @Override public View create(MainActivity act) { return BillDetailScr.create(act, b.id); }
              });
            }
          });

          listBox.addView(card);
        }
      }
    };
    // The first fill runs here, after both fillRef[0] and selHost exist.
    fillRef[0].run();

    final Button fab = Ui.fab(activity, Str.t("ui.new.bill.3"), Ui.CTA);
    fab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.pushParkable(new MainActivity.SF() { @Override public View create(MainActivity act) { return BillFormScr.create(act, 0); } }, null); } });
    // The page is wrapped in a scroll view, and the new-bill button stays outside it so that it
    // does not scroll with the list.
    return Ui.withFab(activity, Ui.scroll(activity, page), fab);
  }

}
