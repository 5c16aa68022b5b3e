/*
 * Lists supplier purchases with today's, this month's and payable totals, and hard-deletes a
 * purchase and its dependent rows. create builds the header stats once, then a fill routine that
 * clears and rebuilds the selection toolbar and one card per order on every call. Both the
 * per-card delete button and the batch-delete host check the period lock and then call
 * deletePurchase. deletePurchase runs all its steps inside one db.runInTxn call. Among them it
 * recomputes billed totals for each GRN item the order was linked to.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PurchasesScr {
	/**
	 * Atomically delete a purchase: copy it to trash, drop its allocations, detach + recompute its
	 * GRN items' billed qty, and delete links/payments/receipts/dynamic fields/order.
	 */
	static void deletePurchase(final SkyDb db, final long orderId) {
		// The order of steps matters: the trash copy and the GRN id list must be taken while the
		// order and its item rows still exist.
		db.runInTxn(new Runnable() {
			public void run() {
				// Trash first, so a recoverable copy exists before the hard delete below.
				Trash.capturePurchase(db, orderId);
				// Capture the GRNs this order was billed against BEFORE deleting
				// the links, then recompute their billed totals afterwards.
				LinkedHashSet<Long> grns = new LinkedHashSet<Long>();
				// COALESCE(grnItemId,0)>0 skips lines that have a null or zero grnItemId, so only
				// real GRN links are recomputed.
				for (SkyDb.Row r : db.query("SELECT DISTINCT grnItemId FROM supplierOrderItems WHERE orderId=? AND COALESCE(grnItemId,0)>0",
						String.valueOf(orderId))) grns.add(r.l("grnItemId"));
				// Allocations are released while the order row still exists, before any of its own
				// rows are deleted.
				Allocations.onDocDeleted(db, "supplierOrders", orderId);
				db.deleteWhere("supplierOrderItems", "orderId=?", String.valueOf(orderId));
				// The link rows are gone; recompute each affected GRN.
				for (long gid : grns) Grns.syncBilled(db, gid);
				db.deleteWhere("supplierPayments", "orderId=?", String.valueOf(orderId));
				db.deleteWhere("rawMaterialReceipts", "supplierOrderId=?", String.valueOf(orderId));
				DocFields.deleteFor(db, "purchase", orderId);
				// The order row goes last, after every row that refers to it by orderId or
				// supplierOrderId.
				db.delete("supplierOrders", orderId);
			}
		});
	}

	public static View create(final MainActivity a) {
		a.setHelpKey("purchases");
		a.setRoute("purchases", 0);
		final SkyDb db = a.db;
		LinearLayout page = Ui.page(a);
		List<SkyDb.Row> orders = db.query(
				"SELECT o.*, s.name AS sname FROM supplierOrders o LEFT JOIN suppliers s ON s.id=o.supplierId ORDER BY o.id DESC");

		// Today / this month / still to pay
		final String today = SkyDb.today();
		LinearLayout statsA = Ui.compactCard(a);
		LinearLayout rowA = Ui.row(a);
		rowA.addView(Ui.miniStat(a, Str.t("ui.today.s.purchase"), Ui.CUR + " " + Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate=?", today)), Ui.INK), Ui.statLp(a, true));
		// The first seven characters of today's date are used as a LIKE prefix, so every order
		// dated in the same month is summed.
		rowA.addView(Ui.miniStat(a, Str.t("ui.this.month.s.purchase"), Ui.CUR + " " + Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate LIKE ?", today.substring(0, 7) + "%")), Ui.INK), Ui.statLp(a, false));
		rowA.addView(Ui.miniStat(a, Str.t("ui.total.you.ll.give.suppliers"), Ui.CUR + " " + Ui.money(db.totalPayables()), Ui.RED), Ui.statLp(a, false));
		statsA.addView(rowA);
		page.addView(statsA);

		// Select-and-delete batch UI.
		final LinearLayout selBar = Ui.col(a);
		page.addView(selBar);
		final LinearLayout listBox = Ui.col(a);
		page.addView(listBox);
		final SelectUi.Session sel = new SelectUi.Session();
		// A one-slot array lets the selection host and the fill routine itself call the fill
		// routine, which is assigned only after the host is built.
		final Runnable[] fillRef = new Runnable[1];
		final SelectUi.Host selHost = new SelectUi.Host() {
			public List<Long> displayedIds() {
				List<Long> ids = new ArrayList<Long>();
				// Uses the same ORDER BY id DESC as the list, so select-all covers exactly the
				// orders the list shows.
				for (SkyDb.Row r : db.query("SELECT id FROM supplierOrders ORDER BY id DESC")) ids.add(r.id);
				return ids;
			}
			public String recordName(long id) {
				SkyDb.Row r = db.one("SELECT s.name AS sname FROM supplierOrders oo LEFT JOIN suppliers s ON s.id=oo.supplierId WHERE oo.id=?", String.valueOf(id));
				return r != null ? Str.t("ui.purchase.no.2") + Profile.docNo(a, "purchase", "", id) + " \u2014 " + r.s("sname") : "";
			}
			public String deleteOne(long id) {
				SkyDb.Row r = db.one("SELECT orderDate FROM supplierOrders WHERE id=?", String.valueOf(id));
				// A locked period refuses the delete with a message, localized when SelectUi.ur()
				// is true, and leaves the order in place; null means the delete went through.
				if (r != null && PeriodLock.isLocked(db, r.s("orderDate"))) return SelectUi.ur() ? "\u06cc\u06c1 \u0645\u062f\u062a \u0628\u0646\u062f (\u0644\u0627\u06a9) \u06c1\u06d2" : "period is locked";
				deletePurchase(db, id);
				return null;
			}
			public void refreshSelectionUi() { fillRef[0].run(); }
			public boolean deleteGoesToTrash() { return true; }
		};
		fillRef[0] = new Runnable() { public void run() {
		// Each run clears both containers, so the toolbar and cards are rebuilt from fresh query
		// results rather than patched.
		listBox.removeAllViews(); selBar.removeAllViews();
		View bar = SelectUi.toolbar(a, sel, selHost, Roles.can(a, 13), null);
		if (bar != null) selBar.addView(bar);
		SelectUi.register(a, sel, fillRef[0]);
		List<SkyDb.Row> ords = db.query(
				"SELECT o.*, s.name AS sname FROM supplierOrders o LEFT JOIN suppliers s ON s.id=o.supplierId ORDER BY o.id DESC");

		if (ords.isEmpty()) listBox.addView(Ui.label(a, Str.t("ui.no.purchases.yet")));
		final String today = SkyDb.today();
		for (final SkyDb.Row o : ords) {
			// paid comes from db.orderSettled and left from db.orderDue; both are computed per
			// order for the balance line.
			final double paid = db.orderSettled(o.id);
			final double left = db.orderDue(o);
			// It's only OVERDUE if it's past its agreed due date AND still not settled.
			final boolean overdue = left > 0 && o.s("dueDate") != null
					&& !o.s("dueDate").isEmpty()
					&& o.s("dueDate").compareTo(today) < 0;
			LinearLayout card = Ui.compactCard(a);
			// Supplier name, with a selection tick while selecting.
			LinearLayout head = Ui.row(a); head.setGravity(Gravity.CENTER_VERTICAL);
			// Ticks and the selected style appear only while a selection session is active.
			if (sel.active) {
				head.addView(SelectUi.tick(a, sel.isSelected(o.id)));
				if (sel.isSelected(o.id)) SelectUi.markSelected(a, card);
			}
			TextView nm = Ui.text(a, o.s("sname"), 16, Ui.INK, true);
			nm.setLayoutParams(Ui.lpW(1f)); head.addView(nm); card.addView(head);
			// Purchase number + order date + due date
			card.addView(Ui.small(a, Str.t("ui.purchase.no.2") + Profile.docNo(a, "purchase", "",
							o.id) + " \u2022 " + Ui.fmtDate(o.s("orderDate"))
							+ (overdue ? Str.t("ui.overdue.due") + Ui.fmtDate(o.s("dueDate")) + ")" : "")));
			// Total · Paid · Balance
			card.addView(Ui.label(a, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(o.d("totalPkr"))
					+ Str.t("ui.paid") + Ui.CUR + " " + Ui.money(paid)
					+ Str.t("ui.balance") + Ui.CUR + " " + Ui.money(left)));
			// single-item-order detail line
			List<SkyDb.Row> items = db.query("SELECT * FROM supplierOrderItems WHERE orderId=? ORDER BY id", String.valueOf(o.id));
			// The detail line appears only for single-item orders; an order with zero or several
			// items shows no item line.
			if (items.size() == 1) {
				SkyDb.Row it = items.get(0);
				card.addView(Ui.small(a, it.s("itemName") + " \u2014 " + Ui.num(it.d("qtyValue"))
						+ " " + it.s("qtyUnit") + " \u00d7 " + Ui.CUR + " " + Ui.money(it.d("pricePerUnit"))
						+ " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal"))));
			}
			// Edit / delete actions, each behind the edit guard; delete respects the period lock.
			if (Roles.can(a, 13)) card.addView(Ui.entryActions(a, new Runnable() { public void run() {
				// Opens the form on this order's id; the form is pushed as parkable and only runs
				// after a.guardEdit allows it.
				a.guardEdit(new Runnable() { public void run() { a.pushParkable(new MainActivity.SF() { public View create(MainActivity act) { return PurchaseFormScr.create(act, o.id); } }, null); } });
			} }, new Runnable() { public void run() {
				a.guardEdit(new Runnable() { public void run() {
				Ui.confirm(a, Str.t("dialog.delete.this.purchase"), Str.t("dialog.the.purchase.its.items.and"), new Ui.ConfirmCb() {
					public void onYes() {
						// The lock is checked again at confirm time, so a locked period aborts
						// before anything is deleted; a.refresh then rebuilds the screen.
						if (PeriodLock.refuseIfLocked(a, db, o.s("orderDate"), "purchase")) return;
						deletePurchase(db, o.id); Ui.toast(a, Str.t("toast.purchase.deleted")); a.refresh();
					}
				}); } });
			} }));
			// The card's plain tap opens the purchase detail screen for this order; selection
			// handling for the card is wired by SelectUi.bind.
			SelectUi.bind(sel, selHost, card, o.id, new View.OnClickListener() { public void onClick(View v) {
				// Tapping the row opens the purchase detail.
				a.push(new MainActivity.SF() { public View create(MainActivity act) { return PurchaseDetailScr.create(act, o.id); } });
			} });
			listBox.addView(card);
		}
		}};
		// First fill; later fills come from refreshSelectionUi and the callback given to
		// SelectUi.register.
		fillRef[0].run();

		// Users without this permission get the list with no add button.
		if (!Roles.can(a, 13)) return Ui.scroll(a, page);
		Button fab = Ui.fab(a, Str.t("ui.new.purchase.2"), Ui.CTA);
		fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// Passes id 0 instead of an existing order id.
			a.pushParkable(new MainActivity.SF() { public View create(MainActivity act) { return PurchaseFormScr.create(act, 0); } }, null);
		} });
		return Ui.withFab(a, Ui.scroll(a, page), fab);
	}
}
