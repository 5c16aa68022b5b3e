/*
 * Lists batch-tracked stock in two sections. The first shows purchase lots that carry a batch
 * number, sorted by expiry and flagged as expired or expiring within 30 days. The second shows the
 * newest production batches of products marked for batch tracking. The stock figures shown are
 * current totals for the whole material or product, not per lot. A share bar reruns the lot query
 * when used and outputs either a document or plain text.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BatchScr {
	public static View create(final MainActivity a) {
	    a.setHelpKey("batch");
	    final com.ralnoza.app.SkyDb db = a.db;
	    String today = com.ralnoza.app.SkyDb.today();
	    // Lots expiring between today and this date 30 days ahead are flagged orange.
	    String horizon = com.ralnoza.app.SkyDb.addDays(today, 30);
	    LinearLayout body = Ui.page(a);
	    body.addView(Ui.pageTitle(a, Str.t("ui.stock.by.batch.lot")));
	    LinearLayout note = Ui.compactCard(a);
	    note.addView(Ui.small(a, Str.t("ui.this.is.a.reference.list")));
	    body.addView(note);
	    // Share the purchased batch list as a document or as text.
	    body.addView(com.ralnoza.app.ShareUi.bar(a,
	        new com.ralnoza.app.DocRender.Maker() {
	            // The shared list is queried again at share time and is ordered by newest item id,
	            // not by expiry as on screen.
	            public com.ralnoza.app.DocRender.Doc make() {
	                List<String> lines = new ArrayList<String>();
	                for (com.ralnoza.app.SkyDb.Row l : db.query(
	                        "SELECT soi.*, o.orderDate AS odate FROM supplierOrderItems soi"
	                        + " JOIN supplierOrders o ON o.id=soi.orderId"
	                        + " WHERE soi.batchNo IS NOT NULL AND soi.batchNo<>''"
	                        + " ORDER BY soi.id DESC"))
	                    lines.add(l.s("itemName") + Str.t("ui.batch") + l.s("batchNo")
	                        + " — " + Ui.num(l.d("qtyValue")) + " " + l.s("qtyUnit"));
	                return com.ralnoza.app.Docs.linesDoc(a, Str.t("ui.stock.by.batch.lot"),
	                        "batches", lines);
	            }
	        },
	        new Runnable() {
	            public void run() {
	                // The text share lists only the item name and batch number, one lot per line.
	                StringBuilder s = new StringBuilder();
	                for (com.ralnoza.app.SkyDb.Row l : db.query(
	                        "SELECT soi.*, o.orderDate AS odate FROM supplierOrderItems soi"
	                        + " JOIN supplierOrders o ON o.id=soi.orderId"
	                        + " WHERE soi.batchNo IS NOT NULL AND soi.batchNo<>''"
	                        + " ORDER BY soi.id DESC"))
	                    s.append(l.s("itemName")).append(" — ")
	                     .append(l.s("batchNo")).append("\n");
	                com.ralnoza.app.DocRender.shareText(a, Str.t("ui.stock.by.batch.lot"),
	                        s.toString());
	            }
	        }));
	    body.addView(Ui.sectionHeader(a, Str.t("ui.purchased.batches.lots")));
	    // Lots with a recorded expiry come first, earliest expiry first. Lots with no expiry come
	    // last, and ties go newest item first.
	    List<com.ralnoza.app.SkyDb.Row> lots = db.query(
	        "SELECT soi.*, o.orderDate AS odate FROM supplierOrderItems soi"
	        + " JOIN supplierOrders o ON o.id=soi.orderId"
	        + " WHERE soi.batchNo IS NOT NULL AND soi.batchNo<>''"
	        + " ORDER BY CASE WHEN soi.expiryDate IS NULL OR soi.expiryDate=''"
	        + " THEN 1 ELSE 0 END, soi.expiryDate ASC, soi.id DESC");
	    if (lots.isEmpty()) body.addView(Ui.small(a, Str.t("ui.no.purchase.lot.recorded.yet")));
	    for (final com.ralnoza.app.SkyDb.Row l : lots) {
	        LinearLayout c = Ui.compactCard(a);
	        c.addView(Ui.text(a, l.s("itemName") + Str.t("ui.batch")
	                + l.s("batchNo"), 16, Ui.INK, true));
	        c.addView(Ui.small(a, Str.t("ui.purchase.2") + Ui.fmtDate(l.s("odate")) + Str.t("ui.quantity")
	                + Ui.num(l.d("qtyValue")) + " " + l.s("qtyUnit")));
	        String exp = l.s("expiryDate");
	        // Expiry dates are compared as strings, so they order correctly only when stored in
	        // year-month-day form. A date equal to today counts as expiring soon, not expired.
	        if (exp == null || exp.isEmpty()) {
	            c.addView(Ui.small(a, Str.t("ui.expiry.not.recorded")));
	        } else if (exp.compareTo(today) < 0) {
	            c.addView(Ui.text(a, Str.t("ui.expiry.2") + Ui.fmtDate(exp)
	                    + Str.t("ui.expired"), 14, Ui.RED, true));
	        } else if (exp.compareTo(horizon) <= 0) {
	            // The days left is the millisecond difference divided by one day, so dates 10 days
	            // apart give 10. On the expiry day itself it shows 0.
	            long days = (com.ralnoza.app.SkyDb.parseDate(exp).getTimeInMillis()
	                       - com.ralnoza.app.SkyDb.parseDate(today).getTimeInMillis()) / 86400000L;
	            c.addView(Ui.text(a, Str.t("ui.expiry.2") + Ui.fmtDate(exp)
	                    + Str.t("ui.expiring.soon") + days + Str.t("ui.days.left"), 14, Ui.ORANGE, true));
	        } else {
	            c.addView(Ui.small(a, Str.t("ui.expiry.2") + Ui.fmtDate(exp)));
	        }
	        // The remaining-kg figure appears only for lots linked to a material id greater than
	        // zero, and it covers all stock of that material.
	        if (l.l("materialId") > 0)
	            c.addView(Ui.small(a, Str.t("ui.reference.current.total.stock.of.2")
	                    + Ui.num(db.materialRemainingKg(l.l("materialId"))) + Str.t("ui.kg")));
	        body.addView(c);
	    }
	    body.addView(Ui.sectionHeader(a, Str.t("ui.production.batches.tracked.items")));
	    // COALESCE treats a null trackBatch as not tracked. Only the 50 highest batch ids are
	    // listed.
	    List<com.ralnoza.app.SkyDb.Row> batches = db.query(
	        "SELECT pb.*, p.nameUr AS pname FROM productionBatches pb"
	        + " JOIN products p ON p.id=pb.productId"
	        + " WHERE COALESCE(p.trackBatch,0)=1 ORDER BY pb.id DESC LIMIT 50");
	    if (batches.isEmpty()) body.addView(Ui.small(a, Str.t("ui.no.production.yet.for.a")));
	    for (final com.ralnoza.app.SkyDb.Row g : batches) {
	        LinearLayout c = Ui.compactCard(a);
	        c.addView(Ui.text(a, g.s("pname") + Str.t("ui.production.no") + g.id, 16, Ui.INK, true));
	        c.addView(Ui.small(a, Str.t("ui.batch.date") + Ui.fmtDate(g.s("batchDate"))
	                + Str.t("ui.made") + Ui.num(g.d("bags")) + Str.t("ui.bags")));
	        c.addView(Ui.small(a, Str.t("ui.reference.current.total.stock.of")
	                + Ui.num(db.productStock(g.l("productId")))));
	        body.addView(c);
	    }
	    Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
	    back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
	    body.addView(back);
	    return Ui.scroll(a, body);
	}
}
