/*
 * Lets the user type new material pack prices or per-bag packing and labour costs, then shows how
 * each product's per-bag cost and related figures would change. The inputs only feed
 * Journal.rateImpact, which does the calculation. Blank fields mean "unchanged" and are left out
 * of what is passed to it. Each press of Calculate clears the result area and redraws one card per
 * impact returned.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rate-change impact: see what a raw-material or packing/labour rate change does
 *  to product cost, stock value, last month's production and the
 *  suggested sale price — estimate only. */
class RateImpactScr {

	public static View create(final MainActivity a) {
		a.setHelpKey("rateimpact");
		final SkyDb db = a.db;
		LinearLayout page = Ui.page(a);
		page.addView(Ui.pageTitle(a, Str.t("ui.rate.change.impact")));
		page.addView(Ui.small(a, Str.t("ui.write.the.new.rates.leave")));

		// Keyed by material id, so each typed price reaches the calculation with the material it
		// belongs to.
		final Map<Long, EditText> matInputs = new HashMap<Long, EditText>();
		List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
		if (mats.isEmpty()) page.addView(Ui.label(a, Str.t("ui.no.raw.material.recorded.yet")));
		for (final SkyDb.Row mt : mats) {
			LinearLayout card = Ui.compactCard(a);
			card.addView(Ui.text(a, mt.s("name"), 16, Ui.INK, true));
			card.addView(Ui.small(a, Str.t("ui.current.pack.price") + Ui.CUR + " " + Ui.money(mt.d("packPricePkr"))
					+ " (" + Ui.num(mt.d("packWeightValue")) + " " + mt.s("packWeightUnit") + ")"));
			EditText et = Ui.input(a, Str.t("ui.new.pack.price.blank.no"), true);
			card.addView(et); matInputs.put(mt.id, et);
			page.addView(card);
		}
		LinearLayout pc = Ui.compactCard(a);
		pc.addView(Ui.text(a, Str.t("ui.packing.labour.per.bag"), 16, Ui.BLUE, true));
		final EditText packEt = Ui.input(a, Str.t("ui.new.packing.cost.per.bag"), true);
		final EditText labEt = Ui.input(a, Str.t("ui.new.labour.per.bag.blank"), true);
		pc.addView(packEt); pc.addView(labEt);
		page.addView(pc);

		final LinearLayout box = Ui.col(a);
		page.addView(box);

		Button btn = Ui.bigButton(a, Str.t("ui.calculate.impact"), Ui.BLUE);
		btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			box.removeAllViews();
			Map<Long, Double> newPrices = new HashMap<Long, Double>();
			for (Map.Entry<Long, EditText> en : matInputs.entrySet()) {
				// A blank field is skipped, so that material keeps its current price in the
				// calculation.
				String tv = en.getValue().getText().toString().trim();
				if (!tv.isEmpty()) newPrices.put(en.getKey(), Ui.parse(tv, 0));
			}
			// null, not 0, marks an unchanged packing or labour cost; a field holding 0 is passed
			// as a real new cost.
			Double newPack = packEt.getText().toString().trim().isEmpty() ? null : Ui.parse(packEt.getText().toString(), 0);
			Double newLab = labEt.getText().toString().trim().isEmpty() ? null : Ui.parse(labEt.getText().toString(), 0);
			// With every field blank there is nothing to compare, so no calculation runs.
			if (newPrices.isEmpty() && newPack == null && newLab == null) {
				Ui.toast(a, Str.t("toast.first.write.a.new.rate")); return;
			}
			List<Journal.RateImpact> impacts = Journal.rateImpact(db, newPrices, newPack, newLab);
			// An empty list gets a single message in place of the cards.
			if (impacts.isEmpty()) { box.addView(Ui.label(a, Str.t("ui.no.difference.or.this.change"))); return; }
			for (Journal.RateImpact im : impacts) {
				LinearLayout r = Ui.compactCard(a);
				r.addView(Ui.text(a, im.productName + (im.estimated ? Str.t("ui.estimated.basis") : ""), 17, Ui.INK, true));
				// Each factor prints as name, old, new and difference, in the order of f[0] to
				// f[3].
				for (String[] f : im.factors) r.addView(Ui.small(a, "\u2022 " + f[0] + Str.t("ui.per.bag.old") + Ui.CUR + " " + f[1] + Str.t("ui.new") + Ui.CUR + " " + f[2] + Str.t("ui.difference") + Ui.CUR + " " + f[3] + ")"));
				r.addView(Ui.label(a, Str.t("ui.per.bag.cost") + Ui.CUR + " " + Ui.money(im.currentCost) + " \u2192 " + Ui.CUR + " " + Ui.money(im.newCost) + Str.t("ui.difference") + Ui.CUR + " " + Ui.money(im.diff) + ")"));
				r.addView(Ui.label(a, Str.t("ui.impact.on.current.stock") + Ui.num(im.currentStock) + Str.t("ui.bags.3") + Ui.CUR + " " + Ui.money(im.stockEffect)));
				r.addView(Ui.label(a, Str.t("ui.last.month.s.production") + Ui.num(im.monthlyOutput) + Str.t("ui.bags.monthly.impact") + Ui.CUR + " " + Ui.money(im.monthlyEffect)));
				r.addView(Ui.text(a, Str.t("ui.suggested.sale.price") + Ui.CUR + " " + Ui.money(im.suggestedPrice) + Str.t("ui.current") + Ui.CUR + " " + Ui.money(im.currentPrice) + Str.t("ui.suggestion.only"), 16, Ui.ORANGE, true));
				box.addView(r);
			}
		}});
		page.addView(btn);

		// The back control is added to the page before the scroll wrapper is built.
		AccountingScr.back(a, page);
		return Ui.scroll(a, page);
	}
}
