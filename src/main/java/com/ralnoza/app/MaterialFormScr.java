/*
 * Builds the add/edit form for one raw material row and writes it back to the rawMaterials table.
 * A mid of 0 means a new row; a positive mid preloads the fields from that row, and only then is a
 * delete button shown. Values that anonymous listeners must change (units, photo path, item type,
 * batch flag) live in one-element arrays. Unit pickers, the optional role picker and the
 * custom-unit dialog update those arrays and their button labels. The save handler reads them
 * together with the text fields. Less-used fields sit in a foldable group that opens itself when
 * any of them already holds a value.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

class MaterialFormScr {

	static final String PACK_UNITS[] = { "کلو", "ٹن" };
	static final String USAGE_UNITS[] = { "کلو", "گرام" };

	/**
	 * Shows a one-field dialog and, on OK, hands the trimmed text to cb as the first argument with
	 * an empty string as the second, run through Ui.safe. Cancel calls nothing. An empty entry
	 * still reaches cb, so both callers ignore it themselves.
	 */
	static void customUnit(final MainActivity a, final MainActivity.ContactCb cb) {
		final EditText inp = Ui.input(a, Str.t("ui.write.your.own.unit"), false);
		LinearLayout L = Ui.col(a);
		L.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
		L.addView(inp);
		new AlertDialog.Builder(a).setTitle(Str.t("ui.custom.unit")).setView(L)
				.setPositiveButton(Str.t("ui.ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						Ui.safe(a, new Runnable() { public void run() { cb.onContact(inp.getText().toString().trim(), ""); } });
					}
				}).setNegativeButton(Str.t("ui.cancel"), null).show();
	}

	/**
	 * Returns the whole form wrapped in a scroll view. The title is added before the license
	 * check, but a failed check returns the restricted view instead, so that root is never shown.
	 */
	public static View create(final MainActivity a, final long mid) {
		a.setHelpKey("materialform");
		final SkyDb db = a.db;
		final LinearLayout root = Ui.page(a);
		root.addView(Ui.pageTitle(a, Str.t(mid == 0 ? "ui.new.raw.material.2" : "ui.edit.raw.material")));

		if (!LicenseGuard.checkWrite(a))
			return LicenseGuard.restrictedView(a, Str.t("document.raw.material"));

		final EditText etName = Ui.input(a, Str.t("ui.raw.material.name.e.g"), false);
		final EditText etPrice = Ui.input(a, Str.t("ui.pack.price.rupees"), true);
		final EditText etWeight = Ui.input(a, Str.t("ui.pack.weight"), true);
		// low-stock threshold
		final EditText etLowStock = Ui.input(a, Str.t("ui.low.stock.limit.kg.optional"), true);
		// reorder qty
		final EditText etReorder = Ui.input(a, Str.t("v3111.reorder.qty"), true);

		// One-element arrays let the anonymous listeners below replace these values even though
		// the locals must be final. "کلو" is the default unit until a saved row or a pick changes
		// it.
		final String[] packUnit = { "کلو" };
		final String[] usageUnit = { "کلو" };
		// photo path
		final String[] matImg = { "" };
		final String[] matType = { "raw" };
		final boolean[] oTrBat = { false };

		final Button btnPackUnit = Ui.bigButton(a, Str.t("ui.pack.weight.unit.kg"), Ui.GREY);
		final Button btnUsageUnit = Ui.bigButton(a, Str.t("ui.usage.unit.kg"), Ui.GREY);

		// If the row is missing, every field keeps its default and the unit buttons keep their
		// initial labels, so saving would still call update with this mid.
		if (mid > 0) {
			SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(mid));
			if (m != null) {
				matImg[0] = m.s("imagePath");
				oTrBat[0] = m.l("trackBatch") == 1;
				etName.setText(m.s("name"));
				etPrice.setText(Ui.num(m.d("packPricePkr")));
				etWeight.setText(Ui.num(m.d("packWeightValue")));
				// Zero counts as unset, so a saved 0 limit leaves the field empty and shows its
				// hint.
				if (m.d("lowStockLevel") > 0) etLowStock.setText(Ui.num(m.d("lowStockLevel")));
				if (m.d("reorderQty") > 0)
					etReorder.setText(Ui.num(m.d("reorderQty")));
				// An empty stored unit falls back to the same default string used for new rows, so
				// saving later writes a non-empty unit.
				packUnit[0] = m.s("packWeightUnit").isEmpty() ? "کلو" : m.s("packWeightUnit");
				usageUnit[0] = m.s("usageUnit").isEmpty() ? "کلو" : m.s("usageUnit");
				// an empty item type falls back to "raw"
				String it0 = (m.s("itemType").isEmpty() ? "raw" : m.s("itemType"));
				matType[0] = it0;
				btnPackUnit.setText(Str.t("ui.pack.weight.unit.2") + packUnit[0]);
				btnUsageUnit.setText(Str.t("ui.usage.unit.3") + usageUnit[0]);
			}
		}

		btnPackUnit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] opts = { "کلو", "ٹن", "گرام", "لیٹر", Str.t("ui.write.your.own.unit.3") };
				new AlertDialog.Builder(a).setTitle(Str.t("ui.pack.weight.unit")).setItems(opts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						// The custom-unit entry is always the last option, so its index is
						// opts.length - 1. Any other index copies the fixed label straight into
						// packUnit.
						if (w == opts.length - 1) {
							customUnit(a, new MainActivity.ContactCb() {
								public void onContact(String name, String ph) {
									if (!name.isEmpty()) {
										packUnit[0] = name;
										btnPackUnit.setText(Str.t("ui.pack.weight.unit.2") + name);
									}
								}
							});
						} else {
							packUnit[0] = opts[w];
							btnPackUnit.setText(Str.t("ui.pack.weight.unit.2") + packUnit[0]);
						}
					}
				}).show();
			}
		});

		// usage unit
		btnUsageUnit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] opts = { "کلو", "گرام", "عدد", "لیٹر", "میٹر", Str.t("ui.write.your.own.unit.3") };
				new AlertDialog.Builder(a).setTitle(Str.t("ui.usage.unit.2")).setItems(opts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						// Same scheme as the pack unit, with a different list; here the custom
						// entry is index 5 of 6.
						if (w == opts.length - 1) {
							customUnit(a, new MainActivity.ContactCb() {
								public void onContact(String name, String ph) {
									if (!name.isEmpty()) {
										usageUnit[0] = name;
										btnUsageUnit.setText(Str.t("ui.usage.unit.3") + name);
									}
								}
							});
						} else {
							usageUnit[0] = opts[w];
							btnUsageUnit.setText(Str.t("ui.usage.unit.3") + usageUnit[0]);
						}
					}
				}).show();
					}
		});

		root.addView(Ui.label(a, Str.t("ui.raw.material.name")));
		root.addView(etName);
		// کم استعمال خانے تہ پوش میں؛ محفوظ شدہ قدروں سے ظاہر
		final String aa[] = usageUnit;
		FoldUi foRm = FoldUi.group(a, Str.t("v3121.more.options"), false);
		root.addView(foRm.row); root.addView(foRm.body);
		LinearLayout rm = foRm.body;
		// category + brand suggestions in raw materials
		EditText etMatCat = TagField.add(a, rm, Str.t("v310.category"), Str.t("v310.category.pick"),
			"SELECT DISTINCT category AS v FROM rawMaterials WHERE category IS NOT NULL AND category<>'' "
			+ "ORDER BY category", (mid > 0 && db.one("SELECT category FROM rawMaterials WHERE id=?", String.valueOf(mid))!=null ? db.one("SELECT category FROM rawMaterials WHERE id=?", String.valueOf(mid)).s("category") : ""));
		root.addView(Ui.label(a, Str.t("ui.pack.price.rupees")));
		root.addView(etPrice);
		root.addView(Ui.label(a, Str.t("ui.pack.weight")));
		root.addView(etWeight);
		root.addView(btnPackUnit);
		root.addView(Ui.small(a, Str.t("ui.usage.unit.in.which.unit")));
		root.addView(btnUsageUnit);
		// manufacturing role picker
		if (Parts.on(a, "manufacturing_v2")) {
			Button mtBtn = Ui.bigButton(a, Str.t("mfg2.role") + ": " + Mfg2Scr.roleLabel(matType[0]), Ui.GREY);
			mtBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Mfg2Scr.pickOne(a, Str.t("mfg2.role"), Mfg2Scr.roleLabels(), new Mfg2Scr.PickCb() {
						// idx indexes both roleLabels() and ROLE_KEYS, so the stored type is the
						// key, while the button shows its label.
						public void onPick(int idx) { matType[0] = Mfg2Scr.ROLE_KEYS[idx]; mtBtn.setText(Str.t("mfg2.role") + ": " + Mfg2Scr.roleLabel(matType[0])); }
					});
				}
			});
			root.addView(mtBtn);
		}
		// optional photo
		final ItemImages.Field matPic = ItemImages.field(a, matImg[0]);
		rm.addView(Ui.label(a, Str.t("ui.raw.material.photo.optional")));
		rm.addView(matPic.view);
		rm.addView(Ui.label(a, Str.t("ui.low.stock.limit.kg")));
		rm.addView(etLowStock);
		// reorder qty + brand tag-field
		rm.addView(Ui.label(a, Str.t("v3111.reorder.qty"))); rm.addView(etReorder);
		EditText etMatBrand = TagField.add(a, rm, Str.t("v3111.brand"), Str.t("v3111.brand.pick"),
			"SELECT DISTINCT brand AS v FROM rawMaterials WHERE brand IS NOT NULL AND brand<>'' "
			+ "UNION SELECT DISTINCT brand AS v FROM products WHERE brand IS NOT NULL AND brand<>'' "
			+ "ORDER BY v", (mid > 0 && db.one("SELECT brand FROM rawMaterials WHERE id=?", String.valueOf(mid))!=null ? db.one("SELECT brand FROM rawMaterials WHERE id=?", String.valueOf(mid)).s("brand") : ""));
		// batch/lot tracking
		final CheckBox oTrBatch = new CheckBox(a);
		oTrBatch.setText(Str.t("ui.batch.lot.tracking.batch.no.2"));
		oTrBatch.setTextSize(15);
		oTrBatch.setChecked(oTrBat[0]);
		// batch/lot option only shown when the "stock" part is on
		if (Parts.on(a, "stock")) {
			rm.addView(oTrBatch);
			rm.addView(Ui.small(a, Str.t("ui.when.on.batch.number.and")));
		}

		// اگر کوئی ایکسٹرا فیلڈ بھری ہوئی ہے تو 'مزید آپشنز' خودبخود کھلا رکھیں
		if (!etMatCat.getText().toString().trim().isEmpty() || !etMatBrand.getText().toString().trim().isEmpty()
			|| !matImg[0].isEmpty() || Ui.parse(etLowStock.getText().toString(), 0)>0 || Ui.parse(etReorder.getText().toString(), 0)>0
			|| oTrBat[0]) foRm.setOpen(true);

		Button save = Ui.bigButton(a, Str.t("ui.save.4"), Ui.GREEN);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ui.safe wraps the whole save. An empty name shows a toast and returns before
				// anything is written.
				Ui.safe(a, new Runnable() { public void run() {
					String name = etName.getText().toString().trim();
					if (name.isEmpty()) { Ui.toast(a, Str.t("toast.a.name.is.required.2")); return; }
					ContentValues cv = new ContentValues();
					cv.put("name", name);
					cv.put("category", etMatCat.getText().toString().trim());
					// Unparseable or blank numbers are stored as 0, which the loader above treats
					// as unset for the low-stock and reorder fields.
					cv.put("packPricePkr", Ui.parse(etPrice.getText().toString(), 0));
					cv.put("packWeightValue", Ui.parse(etWeight.getText().toString(), 0));
					cv.put("packWeightUnit", packUnit[0]);
					cv.put("usageUnit", aa[0]);
					cv.put("lowStockLevel", Ui.parse(etLowStock.getText().toString(), 0));
					cv.put("reorderQty", Ui.parse(etReorder.getText().toString(), 0));
					cv.put("brand", etMatBrand.getText().toString().trim());
					cv.put("trackBatch", oTrBatch.isChecked() ? 1 : 0);
					cv.put("itemType", matType[0]);
					// The photo field adds its own columns to cv before the write, and afterSave
					// runs only after insert or update returns.
					matPic.putInto(cv);
					if (mid == 0) {
						// Only new rows get sortOrder 99, isActive 1 and a creation timestamp;
						// updates leave those columns unchanged.
						cv.put("sortOrder", 99); cv.put("isActive", 1); cv.put("createdAt", SkyDb.nowIso());
						db.insert("rawMaterials", cv);
					} else db.update("rawMaterials", cv, mid);
					matPic.afterSave();
					Ui.toast(a, Str.t("toast.raw.material.saved"));
					a.back();
				} });
			}
		});
		root.addView(save);
		if (mid > 0) {
			Button del = Ui.bigButton(a, Str.t("ui.delete.this.raw.material"), Ui.RED);
			final SkyDb delDb = db;
			del.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Ui.confirm(a, Str.t("dialog.delete.this.raw.material"), Str.t("dialog.the.raw.material.will.be"),
						new Ui.ConfirmCb() { public void onYes() {
							// All steps run in one transaction. The trash copy is taken first,
							// while the material row and its links still exist.
							delDb.runInTxn(new Runnable() { public void run() {
								// keep a copy in the trash before deleting
								Trash.captureMaterial(delDb, mid);
								delDb.deleteWhere("rawMaterialUsages","materialId=?",String.valueOf(mid));
								// يتيمہ قيمت روابط کا فضلہ صاف
								delDb.deleteWhere("partyItemPrices", "partyKind='supplier' AND productId=?", String.valueOf(mid));
								// Purchase price-list entries store the material id in productId,
								// so each purchase list is cleared of this id one list at a time.
								for (SkyDb.Row pl : delDb.query("SELECT id FROM priceLists WHERE kind='purchase'")) delDb.deleteWhere("priceListItems", "listId=? AND productId=?", String.valueOf(pl.id), String.valueOf(mid));
								delDb.delete("rawMaterials", mid);
							}});
							Ui.toast(a, Str.t("toast.raw.material.deleted"));
							a.back();
						}});
				}
			});
			root.addView(del);
		}
		Button c = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
		c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
		root.addView(c);
		return Ui.scroll(a, root);
	}
}
