/*
 * Shows and edits one party's per-product confirmed prices in a reusable panel, and reads a single
 * price back for other screens. The panel's render routine queries partyItemPrices for the
 * partyKind + partyId pair and rebuilds the list. Each delete button and each save from the add
 * dialog writes to the table and then calls render again. Adding goes through two dialogs: pick an
 * active product, then enter a price. The save inserts a row for a new product or updates the
 * price of the existing row. partyPrice does the same three-key lookup without any UI.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Per-party rate card: one party's own confirmed price per product,
 * stored in partyItemPrices and keyed by partyKind + partyId.
 */
class RateCardUi {

	/**
	 * A small inline "rate card" panel for one party: lists every
	 * confirmed per-product price this party already has on file, and
	 * offers to add/edit one product's confirmed price.
	 *
	 * Returns a LinearLayout the caller drops into its own page.
	 */
	static LinearLayout card(final MainActivity a, final SkyDb db,
			final String partyKind, final long partyId) {
		LinearLayout panel = Ui.compactCard(a);
		panel.addView(Ui.text(a, Str.t("v3111.rate.card"), 16, Ui.BLUE, true));
		final LinearLayout listBox = Ui.col(a);
		panel.addView(listBox);

		// Held in a one-slot array so the delete and save callbacks created inside it can call it
		// again.
		final Runnable[] render = new Runnable[1];
		render[0] = new Runnable() { public void run() {
			listBox.removeAllViews();
			List<SkyDb.Row> rows = db.query(
				"SELECT pp.*, p.nameUr FROM partyItemPrices pp "
				+ "LEFT JOIN products p ON p.id=pp.productId "
				+ "WHERE pp.partyKind=? AND pp.partyId=? ORDER BY pp.id",
				partyKind, String.valueOf(partyId));
			// With no rows, a single "none" line is shown and no buttons are built.
			if (rows.isEmpty()) {
				listBox.addView(Ui.small(a, Str.t("v3111.rate.none")));
				return;
			}
			for (final SkyDb.Row rr : rows) {
				LinearLayout line = Ui.row(a);
				// When the joined product name comes back empty, the line falls back to "#" plus
				// the product id.
				String name = rr.s("nameUr").isEmpty()
					? "#" + rr.l("productId") : rr.s("nameUr");
				line.addView(Ui.text(a,
					name + " \u2014 " + Ui.CUR + " " + Ui.money(rr.d("pricePkr")),
					15, Ui.INK, false), Ui.lpW(1f));
				Button del = Ui.smallButton(a, "\u2715", Ui.RED);
				del.setLayoutParams(Ui.wrapBtnLp(a));
				del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					Ui.safe(a, new Runnable() { public void run() {
						// Deletes by this row's own id, then re-renders so the line disappears.
						db.deleteWhere("partyItemPrices", "id=?", String.valueOf(rr.id));
						render[0].run();
					} });
				} });
				line.addView(del);
				listBox.addView(line);
			}
		} };
		render[0].run();

		Button add = Ui.bigButton(a, Str.t("v3111.rate.add"), Ui.GREEN);
		add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			final List<SkyDb.Row> products = db.query(
				"SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
			// No active products means there is nothing to pick, so the toast reuses the "none"
			// text and no dialog opens.
			if (products.isEmpty()) { Ui.toast(a, Str.t("v3111.rate.none")); return; }
			String[] labels = new String[products.size()];
			for (int i = 0; i < products.size(); i++) labels[i] = products.get(i).s("nameUr");
			new AlertDialog.Builder(a)
				.setTitle(Str.t("v3111.rate.pick.product"))
				.setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// which indexes products directly, because labels was filled in the same
						// order.
						final SkyDb.Row prod = products.get(which);
						LinearLayout box = Ui.col(a);
						box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
						final EditText priceEt = Ui.input(a, Str.t("v3111.rate.price"), true);
						// Pre-fill the current rate if one already exists, else the product's own price.
						SkyDb.Row existing = db.one(
							"SELECT * FROM partyItemPrices WHERE partyKind=? AND partyId=? AND productId=?",
							partyKind, String.valueOf(partyId), String.valueOf(prod.id));
						// An existing rate wins; the product's own pricePkr is used only when it
						// is above 0, otherwise the field stays empty.
						if (existing != null) priceEt.setText(Ui.num(existing.d("pricePkr")));
						else if (prod.d("pricePkr") > 0) priceEt.setText(Ui.num(prod.d("pricePkr")));
						box.addView(priceEt);
						new AlertDialog.Builder(a)
							.setTitle(prod.s("nameUr"))
							.setView(box)
							.setPositiveButton(Str.t("ui.ok"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dd, int r) {
									Ui.safe(a, new Runnable() { public void run() {
										// Ui.parse is given 0 as its fallback value.
										double price = Ui.parse(priceEt.getText().toString(), 0);
										// The lookup is repeated at save time instead of reusing
										// existing, so the save updates the row present now rather
										// than adding a second one for the same party and product.
										SkyDb.Row existing2 = db.one(
											"SELECT * FROM partyItemPrices WHERE partyKind=? AND partyId=? AND productId=?",
											partyKind, String.valueOf(partyId), String.valueOf(prod.id));
										ContentValues cv = new ContentValues();
										cv.put("pricePkr", price);
										// An update changes only pricePkr; the party and product
										// keys stay as they were.
										if (existing2 != null) db.update("partyItemPrices", cv, existing2.id);
										else {
											cv.put("partyKind", partyKind);
											cv.put("partyId", partyId);
											cv.put("productId", prod.id);
											cv.put("createdAt", SkyDb.nowIso());
											db.insert("partyItemPrices", cv);
										}
										render[0].run();
									} });
								}
							})
							.setNegativeButton(Str.t("ui.cancel"), null)
							.show();
					}
				}).show();
		} });
		panel.addView(add);
		return panel;
	}

	/**
	 * Reads this party's confirmed rate for one product — null if none on
	 * file or if either id is not positive.
	 */
	static Double partyPrice(SkyDb db, String partyKind, long partyId, long productId) {
		// A zero or negative id returns null without a query.
		if (partyId <= 0 || productId <= 0) return null;
		SkyDb.Row rr = db.one(
			"SELECT * FROM partyItemPrices WHERE partyKind=? AND partyId=? AND productId=?",
			partyKind, String.valueOf(partyId), String.valueOf(productId));
		return rr != null ? rr.d("pricePkr") : null;
	}
}
