package com.ralnoza.app;

import java.util.ArrayList;
import java.util.List;

/** reorder helpers — build a reorder row from a product or raw material. */
public final class Reorder {
	private Reorder() {}

	/** The item's own reorder qty if set, else enough to bring stock back up to its level. */
	public static double suggested(double reorderQty, double lowStockLevel, double stock) {
		// With reorderQty 0, level 50 and stock 20 the suggestion is 30. Stock at or above the
		// level gives 0. Any reorderQty above 0, for example 100, is used as-is.
		return reorderQty > 0 ? reorderQty : Math.max(0, lowStockLevel - stock);
	}

	/** One reorder row — a product or a raw material below its level. */
	public static final class Row {
		public boolean product;
		public long id;
		public String name = "";
		public double stock, level, suggested;
	}

	/**
	 * Every product or raw material at or below its own per-item low-stock
	 * level. An item without a level of its own is never listed.
	 */
	public static List<Row> rows(SkyDb db) {
		List<Row> out = new ArrayList<Row>();
		// With stock tracking off, nothing is ever low, so count is 0 and lowMaterials is empty.
		if (SkyDb.STOCK_OFF) return out;
		for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
			double stock = db.productStock(p.id);
			double level = p.d("lowStockLevel");
			// A level of 0 or below means no level, so the item is skipped. Stock exactly at the
			// level is listed.
			if (level > 0 && stock <= level) {
				Row r = new Row();
				r.product = true; r.id = p.id; r.name = p.s("nameUr");
				r.stock = stock; r.level = level;
				r.suggested = suggested(p.d("reorderQty"), level, stock);
				out.add(r);
			}
		}
		for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
			// Material stock is in kilograms and is compared with lowStockLevel unchanged, so that
			// level must be in kilograms too.
			double stock = db.materialRemainingKg(m.id);
			double level = m.d("lowStockLevel");
			if (level > 0 && stock <= level) {
				Row r = new Row();
				r.product = false; r.id = m.id; r.name = m.s("name");
				r.stock = stock; r.level = level;
				r.suggested = suggested(m.d("reorderQty"), level, stock);
				out.add(r);
			}
		}
		return out;
	}

	/** count of low-stock items. */
	public static int count(SkyDb db) {
		return rows(db).size();
	}

	/** Every raw material at or below its own per-item low-stock level. */
	public static List<Row> lowMaterials(SkyDb db) {
		List<Row> out = new ArrayList<Row>();
		// Builds the full product and material list, then keeps only the materials.
		for (Row r : rows(db)) if (!r.product) out.add(r);
		return out;
	}
}
