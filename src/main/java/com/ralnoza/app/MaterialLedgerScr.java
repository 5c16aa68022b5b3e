/*
 * Shows a read-only account page for one raw material: a photo banner, totals for received, used,
 * adjustment and balance, a share bar, and two history lists. Totals come from SkyDb helper
 * methods, while the lists are queried directly. A missing row yields only a not-found message.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

class MaterialLedgerScr {
	public static View create(final MainActivity a, final long midF) {
		a.setHelpKey("materialledger");
		final SkyDb db = a.db;
		SkyDb.Row mm = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(midF));
		LinearLayout root = Ui.page(a);
		// The not-found page is still wrapped in a scroll view, so callers get the same kind of
		// view either way.
		if (mm == null) { root.addView(Ui.label(a, Str.t("ui.material.not.found"))); return Ui.scroll(a, root); }
		root.addView(Ui.pageTitle(a, mm.s("name") + Str.t("ui.account")));
		// photo banner
		android.widget.ImageView heroImg = new android.widget.ImageView(a);
		heroImg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
		android.widget.LinearLayout.LayoutParams hip = new android.widget.LinearLayout.LayoutParams(-1, Ui.dp(a, 160));
		hip.setMargins(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 2));
		heroImg.setLayoutParams(hip); root.addView(heroImg);
		// 900 is passed to ItemImages.show together with the stored path; an empty path is left to
		// that method.
		ItemImages.show(heroImg, mm.s("imagePath"), 900);
		LinearLayout bs = Ui.compactCard(a);
		double recv = db.materialReceivedKg(midF), used = db.materialUsedKg(midF), adjN = db.materialAdj(midF);
		bs.addView(Ui.label(a, Str.t("ui.total.received") + Ui.num(recv) + Str.t("ui.kg.total.used") + Ui.num(used) + Str.t("ui.kg")));
		// The adjustment line appears only when nonzero. The sign is printed separately from the
		// absolute value, so -2.5 shows as "−2.5".
		if (adjN != 0) bs.addView(Ui.label(a, Str.t("ui.adjustment") + (adjN > 0 ? "+" : "−") + Ui.num(Math.abs(adjN)) + Str.t("ui.kg")));
		// The balance comes from its own helper rather than being computed here from the three
		// figures above.
		bs.addView(Ui.text(a, Str.t("ui.balance.3") + Ui.num(db.materialRemainingKg(midF)) + Str.t("ui.kg"), 17, Ui.BLUE, true));
		root.addView(bs);
		// Both share actions build the document or text only when invoked, not when the screen
		// opens.
		root.addView(ShareUi.bar(a, new DocRender.Maker(){public DocRender.Doc make(){return Docs.materialDoc(a,midF);}},
			new Runnable(){public void run(){DocRender.shareText(a,Str.t("document.raw.material.account"),Docs.materialText(a,midF));}}));
		root.addView(Ui.sectionTitle(a, Str.t("document.receipts.from.purchases")));
		// Receipts are listed newest-inserted first by id, not by receiptDate.
		List<SkyDb.Row> recs = db.query("SELECT * FROM rawMaterialReceipts WHERE materialId=? ORDER BY id DESC", String.valueOf(midF));
		if (recs.isEmpty()) root.addView(Ui.small(a, Str.t("document.no.receipts.yet")));
		for (SkyDb.Row r : recs) {
			LinearLayout c = Ui.compactCard(a);
			c.addView(Ui.label(a, r.s("receiptDate") + " — " + Ui.num(r.d("qtyValue")) + " " + r.s("qtyUnit") + " (" + Ui.num(r.d("weightKg")) + Str.t("ui.kg.3")));
			if (!r.s("note").isEmpty()) c.addView(Ui.small(a, r.s("note")));
			root.addView(c);
		}
		root.addView(Ui.sectionTitle(a, Str.t("document.usage.in.production")));
		// The inner join drops usage rows whose batch row no longer exists, and supplies the batch
		// date and product name for each card.
		List<SkyDb.Row> uses = db.query(
			"SELECT bm.*, b.batchDate, b.productName FROM productionBatchMaterials bm "
			+ "JOIN productionBatches b ON b.id=bm.batchId WHERE bm.materialId=? "
			+ "ORDER BY bm.id DESC", String.valueOf(midF));
		if (uses.isEmpty()) root.addView(Ui.small(a, Str.t("document.no.usage.yet")));
		for (SkyDb.Row u : uses) {
			LinearLayout c = Ui.compactCard(a);
			c.addView(Ui.label(a, u.s("batchDate") + " — " + Ui.num(u.d("qtyUsedKg")) + Str.t("ui.kg.2") + u.s("productName") + ")"));
			root.addView(c);
		}
		Button c = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
		c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
		root.addView(c);
		return Ui.scroll(a, root);
	}
}
