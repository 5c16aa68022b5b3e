/*
 * Keeps a register of fixed assets in fixedAssets, with dated purchase, depreciation and sale
 * entries in faEntries, and shows it with totals, an export bar and per-asset actions. Book value
 * is not stored: bookValue recomputes it from the asset's cost and the sums of its entries, and
 * totals, the cards and the export each call it. Dialogs insert or update rows and then call
 * a.refresh(), so the screen is rebuilt from the tables. Only assets with status 'active' are
 * listed, totalled or exported.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FixedAssetsScr {

    /** Sum of an asset's register entries of one kind. */
    public static double entriesSum(SkyDb db, long assetId, String kind) {
        // COALESCE turns an asset with no entries of this kind into 0 instead of null; the kind
        // must match exactly.
        return db.sum(
            "SELECT COALESCE(SUM(amountPkr),0) FROM faEntries WHERE assetId=? AND entryKind=?",
            String.valueOf(assetId), kind);
    }
    /** Live book value per asset: cost + purchases − depreciation − disposals. */
    public static double bookValue(SkyDb db, SkyDb.Row a) {
        // Example: cost 100000 with a 20000 purchase, 30000 depreciation and a 10000 sale gives
        // 120000 − 30000 − 10000 = 80000. A sale entry lowers book value by exactly the amount
        // entered.
        double cost = a.d("costPkr") + entriesSum(db, a.id, "purchase");
        double dep  = entriesSum(db, a.id, "depreciation");
        double disp = entriesSum(db, a.id, "sale");
        return cost - dep - disp;
    }
    /** @return {totalCost, totalBookValue} over the active register. */
    public static double[] totals(SkyDb db) {
        double c = 0, b = 0;
        // Each active asset costs four sum queries, one for the cost line below and three inside
        // bookValue. The cost total includes extra purchases and is not reduced by depreciation or
        // sales.
        for (SkyDb.Row r : db.query("SELECT * FROM fixedAssets WHERE status='active'")) {
            c += r.d("costPkr") + entriesSum(db, r.id, "purchase");
            b += bookValue(db, r);
        }
        return new double[]{ c, b };
    }

    public static View create(final MainActivity a) {
        a.setHelpKey("fixedassets"); final SkyDb db = a.db; a.setRoute("fixedassets", 0);
        LinearLayout pg = Ui.page(a); pg.addView(Ui.pageTitle(a, Str.t("v3121.fa.title")));

        // The card list and the totals are read by separate queries with the same active filter.
        List<SkyDb.Row> rows = db.query("SELECT * FROM fixedAssets WHERE status='active' ORDER BY id DESC");
        double[] tot = totals(db);
        LinearLayout sum = Ui.compactCard(a);
        LinearLayout r0 = Ui.row(a);
        r0.addView(Ui.miniStat(a, Str.t("v3121.fa.cost"), Ui.CUR + " " + Ui.money(tot[0]), Ui.INK), Ui.statLp(a, true));
        r0.addView(Ui.miniStat(a, Str.t("v3121.fa.book.value"), Ui.CUR + " " + Ui.money(tot[1]), Ui.GREEN), Ui.statLp(a, false));
        sum.addView(r0);
        pg.addView(sum);

        // Export/share bar bound to the live register.
        pg.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            List<String> ln = new ArrayList<String>();
            for (SkyDb.Row r : db.query("SELECT * FROM fixedAssets WHERE status='active' ORDER BY id DESC"))
                ln.add(r.s("name") + " — " + Str.t("v3121.fa.cost") + ": " + Ui.CUR + " " + Ui.money(r.d("costPkr"))
                    + " • " + Str.t("v3121.fa.book.value") + ": " + Ui.CUR + " " + Ui.money(bookValue(db, r)));
            return Docs.linesDoc(a, Str.t("v3121.fa.title"), "fixed-assets", ln);
        }}, new Runnable() { public void run() {
            StringBuilder sb = new StringBuilder();
            for (SkyDb.Row r : db.query("SELECT * FROM fixedAssets WHERE status='active' ORDER BY id DESC"))
                sb.append(r.s("name")).append(" — ").append(Ui.money(r.d("costPkr"))).append("\n");
            DocRender.shareText(a, Str.t("v3121.fa.title"), sb.toString());
        }}));

        if (rows.isEmpty()) pg.addView(Ui.emptyStateRef(a));
        for (final SkyDb.Row ar : rows) {
            LinearLayout c = Ui.compactCard(a);
            c.addView(Ui.text(a, ar.s("name"), 16f, Ui.INK, true));
            c.addView(Ui.label(a, Str.t("v3121.fa.cost") + ": " + Ui.CUR + " " + Ui.money(ar.d("costPkr"))
                + " • " + Ui.fmtDate(ar.s("purchaseDate"))));
            c.addView(Ui.label(a, Str.t("v3121.fa.depreciation") + ": " + Ui.CUR + " " + Ui.money(entriesSum(db, ar.id, "depreciation"))
                + " • " + Str.t("v3121.fa.book.value") + ": " + Ui.CUR + " " + Ui.money(bookValue(db, ar))));
            if (!ar.s("note").isEmpty()) c.addView(Ui.small(a, ar.s("note")));
            // Both edit and delete pass through guardEdit; when Roles.mayDelete is false a null is
            // passed, so entryActions gets no delete action.
            c.addView(Ui.entryActions(a, new Runnable() { public void run() {
                a.guardEdit(new Runnable() { public void run() { assetDialog(a, ar.id); }});
            }}, Roles.mayDelete(a) ? new Runnable() { public void run() {
                a.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(a, Str.t("dialog.delete.this.entry"), ar.s("name"), new Ui.ConfirmCb() { public void onYes() {
                        // Entries and the asset are removed in one transaction, so a failure
                        // midway leaves neither deleted and no entries point at a missing asset.
                        Ui.safe(a, new Runnable() { public void run() { db.runInTxn(new Runnable() { public void run() {
                            db.deleteWhere("faEntries", "assetId=?", String.valueOf(ar.id));
                            db.delete("fixedAssets", ar.id);
                        }}); Ui.toast(a, Str.t("toast.deleted")); a.refresh(); }});
                    }});
                }});
            }} : null));
            LinearLayout br = Ui.row(a);
            Button buy = Ui.smallButton(a, Str.t("v3121.fa.purchase"), Ui.BLUE);
            buy.setLayoutParams(Ui.rowBtnLp(a)); buy.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ entryDialog(a, ar.id, "purchase"); }});
            Button dep = Ui.smallButton(a, Str.t("v3121.fa.depreciation"), Ui.ORANGE);
            dep.setLayoutParams(Ui.rowBtnLp(a)); dep.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ entryDialog(a, ar.id, "depreciation"); }});
            Button sell = Ui.smallButton(a, Str.t("v3121.fa.sale"), Ui.GREEN);
            sell.setLayoutParams(Ui.rowBtnLp(a)); sell.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ entryDialog(a, ar.id, "sale"); }});
            br.addView(buy); br.addView(dep); br.addView(sell);
            c.addView(br);
            // Entries are listed newest id first; any kind other than purchase or sale is labelled
            // as depreciation.
            for (SkyDb.Row fe : db.query("SELECT * FROM faEntries WHERE assetId=? ORDER BY id DESC", String.valueOf(ar.id))) {
                String k = "purchase".equals(fe.s("entryKind")) ? Str.t("v3121.fa.purchase")
                    : "sale".equals(fe.s("entryKind")) ? Str.t("v3121.fa.sale") : Str.t("v3121.fa.depreciation");
                c.addView(Ui.small(a, k + " • " + Ui.fmtDate(fe.s("entryDate")) + " • " + Ui.CUR + " " + Ui.money(fe.d("amountPkr")) + (fe.s("note").isEmpty()?"":" • "+fe.s("note"))));
            }
            pg.addView(c);
        }
        Button add = Ui.fab(a, Str.t("v3121.fa.add"), Ui.CTA);
        add.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ assetDialog(a, 0); }});
        return Ui.withFab(a, Ui.scroll(a, pg), add);
    }

    static void assetDialog(final MainActivity a, final long assetId) {
        // An id of zero or less opens a blank dialog for a new asset; otherwise the fields are
        // filled from the stored row.
        final SkyDb db = a.db; final SkyDb.Row ex = assetId > 0 ? db.one("SELECT * FROM fixedAssets WHERE id=?", String.valueOf(assetId)) : null;
        LinearLayout leaf = Ui.col(a);
        final EditText name = Ui.input(a, Str.t("ui.name"), false);
        if (ex != null) name.setText(ex.s("name")); leaf.addView(name);
        // A stored purchase date that is empty falls back to today.
        final Ui.DateField d = new Ui.DateField(a, ex != null && !ex.s("purchaseDate").isEmpty() ? ex.s("purchaseDate") : SkyDb.today());
        leaf.addView(d.view);
        final EditText cost = Ui.input(a, Str.t("v3121.fa.cost"), true);
        if (ex != null) cost.setText(Ui.num(ex.d("costPkr"))); leaf.addView(cost);
        final EditText note = Ui.input(a, Str.t("ui.note"), false);
        if (ex != null) note.setText(ex.s("note")); leaf.addView(note);
        new AlertDialog.Builder(a).setTitle(Str.t("v3121.fa.title")).setView(leaf)
            .setPositiveButton(Str.t("ui.save.4"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) {
                Ui.safe(a, new Runnable() { public void run() {
                    String nm = name.getText().toString().trim();
                    if (nm.isEmpty()) { Ui.toast(a, Str.t("toast.a.name.is.required.2")); return; }
                    ContentValues cv = new ContentValues();
                    cv.put("name", nm); cv.put("purchaseDate", d.getIso());
                    // Text that does not parse as a number is saved as a cost of 0.
                    cv.put("costPkr", Ui.parse(cost.getText().toString(), 0));
                    cv.put("note", note.getText().toString().trim());
                    // An update leaves status and createdAt as they were; a new row is marked
                    // active so it appears in this register.
                    if (assetId > 0) db.update("fixedAssets", cv, assetId);
                    else { cv.put("status", "active"); cv.put("createdAt", SkyDb.nowIso()); db.insert("fixedAssets", cv); }
                    Ui.toast(a, Str.t("toast.saved.3")); a.refresh();
                }});
            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    static void entryDialog(final MainActivity a, final long assetId, final String kind) {
        final SkyDb db = a.db;
        LinearLayout leaf = Ui.col(a);
        final Ui.DateField d = new Ui.DateField(a, SkyDb.today()); leaf.addView(d.view);
        final EditText amt = Ui.input(a, Str.t("ui.amount"), true); leaf.addView(amt);
        final EditText note = Ui.input(a, Str.t("ui.note"), false); leaf.addView(note);
        // The title follows the same kind mapping as the entry list, with depreciation as the
        // fallback.
        String title = Str.t("purchase".equals(kind)?"v3121.fa.purchase":"sale".equals(kind)?"v3121.fa.sale":"v3121.fa.depreciation");
        new AlertDialog.Builder(a).setTitle(title).setView(leaf)
            .setPositiveButton(Str.t("ui.save.4"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) {
                Ui.safe(a, new Runnable() { public void run() {
                    double v = Ui.parse(amt.getText().toString(), 0);
                    // Zero, negative or unparsable amounts (parsed as 0) are refused with a toast
                    // showing the amount label, and nothing is written.
                    if (v <= 0) { Ui.toast(a, Str.t("ui.amount")); return; }
                    ContentValues cv = new ContentValues();
                    cv.put("assetId", assetId); cv.put("entryKind", kind);
                    cv.put("entryDate", d.getIso()); cv.put("amountPkr", v);
                    cv.put("note", note.getText().toString().trim());
                    cv.put("createdAt", SkyDb.nowIso());
                    // The entry changes book value only through the sums, so the refresh is what
                    // makes the new value appear on the card and in the totals.
                    db.insert("faEntries", cv); Ui.toast(a, Str.t("toast.saved.3")); a.refresh();
                }});
            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
