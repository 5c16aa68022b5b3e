/*
 * Builds a search screen that clears and rebuilds a results column by querying parties, items and
 * documents for the text in one input field. Each query returns at most eight rows, and every row
 * becomes a tappable card that pushes the detail screen for that row's id. Some queries run only
 * when their feature is on: raw materials need "stock", estimates need "estimates" and orders need
 * "orders". Each section title is added only when its queries return rows, and a single "none"
 * label appears only when every section stays empty.
 */
package com.ralnoza.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchScr {
    /**
     * Sets the help key and route before building views, then returns the page inside a scroll
     * view. The results column starts empty because fill runs only after the text changes.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("search");
        activity.setRoute("search", 0L);
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t("v310.search")));
        final EditText search = Ui.input(activity, Str.t("v310.search.hint"), false);
        root.addView(search);
        final LinearLayout results = Ui.col(activity);
        root.addView(results);
        // Each run starts by removing all views, so results never pile up across keystrokes. A
        // blank or whitespace-only query returns early and leaves the column empty, with no "none"
        // label.
        final Runnable fill = new Runnable() {
            @Override public void run() {
                results.removeAllViews();
                String qq = search.getText().toString().trim();
                if (qq.isEmpty()) return;
                boolean any = false;
                // escape LIKE wildcards so the typed text is matched literally
                String e = qq.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                // Backslash is escaped before % and _ so the backslashes added for those are not
                // doubled. For example, typing 5% gives e = 5\% and like = %5\%%, which matches
                // any value containing the literal text 5%.
                String like = "%" + e + "%";
                // Customers and suppliers match on name or phone, sorted by name. Each listed row
                // then calls a balance method, so one extra lookup runs per party shown.
                List<SkyDb.Row> er = db.query("SELECT * FROM customers WHERE name LIKE ? ESCAPE '\\' OR phone LIKE ? ESCAPE '\\' ORDER BY name LIMIT 8", new String[] { like, like });
                List<SkyDb.Row> sr = db.query("SELECT * FROM suppliers WHERE name LIKE ? ESCAPE '\\' OR phone LIKE ? ESCAPE '\\' ORDER BY name LIMIT 8", new String[] { like, like });
                // Both party lists share one section title, added once when either list is
                // non-empty.
                if (!er.isEmpty() || !sr.isEmpty()) {
                    any = true;
                    results.addView(Ui.sectionTitle(activity, Str.t("v310.search.parties")));
                    // Each anonymous Runnable captures its own final rw, so every card opens the
                    // id of the row it was built from.
                    for (final SkyDb.Row rw : er) results.addView(resultRowPh(activity, rw.s("name"), rw.s("phone"), Ui.CUR + " " + Ui.money(db.customerBalance(rw.id)), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return CustomerDetailScr.create(a, rw.id); } }); } }));
                    for (final SkyDb.Row rw : sr) results.addView(resultRowPh(activity, rw.s("name"), rw.s("phone"), Ui.CUR + " " + Ui.money(db.supplierBalance(rw.id)), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return SupplierDetailScr.create(a, rw.id); } }); } }));
                }
                // Only active products match, on nameUr, name or code, ordered by sortOrder. When
                // the stock part is off, the raw-material list is an empty list, so its loop adds
                // nothing.
                List<SkyDb.Row> pr = db.query("SELECT * FROM products WHERE isActive=1 AND (nameUr LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\' OR code LIKE ? ESCAPE '\\') ORDER BY sortOrder LIMIT 8", new String[] { like, like, like });
                List<SkyDb.Row> mr = Parts.on(activity, "stock") ? db.query("SELECT * FROM rawMaterials WHERE isActive=1 AND name LIKE ? ESCAPE '\\' ORDER BY sortOrder LIMIT 8", new String[] { like }) : new ArrayList<SkyDb.Row>();
                if (!pr.isEmpty() || !mr.isEmpty()) {
                    any = true;
                    results.addView(Ui.sectionTitle(activity, Str.t("v310.search.items")));
                    // The subtitle is the price, with " • code" appended only when the code is
                    // non-empty.
                    for (final SkyDb.Row rw : pr) results.addView(resultRow(activity, rw.s("nameUr"), Ui.CUR + " " + Ui.money(rw.d("pricePkr")) + (rw.s("code").isEmpty() ? "" : " • " + rw.s("code")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return ItemDetailScr.create(a, rw.id); } }); } }));
                    for (final SkyDb.Row rw : mr) results.addView(resultRow(activity, rw.s("name"), Ui.CUR + " " + Ui.money(rw.d("packPricePkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return MaterialLedgerScr.create(a, rw.id); } }); } }));
                }
                // hd is shared by all five document loops, so the documents title is added just
                // once, right before the first document row from whichever query yields one.
                boolean hd = false;
                // Ids match by prefix (e + "%") while names match anywhere. Typing 12 finds bills
                // 12, 120 and 1234 but not 312, and finds any bill whose customer name contains
                // 12. The LEFT JOIN keeps bills with no matching customer, and results are newest
                // first by id.
                List<SkyDb.Row> br = db.query("SELECT b.*, c.name AS pname FROM bills b LEFT JOIN customers c ON c.id=b.customerId WHERE CAST(b.id AS TEXT) LIKE ? ESCAPE '\\' OR c.name LIKE ? ESCAPE '\\' ORDER BY b.id DESC LIMIT 8", new String[] { e + "%", like });
                for (final SkyDb.Row rw : br) {
                    if (!hd) { hd = true; any = true; results.addView(Ui.sectionTitle(activity, Str.t("v310.search.docs"))); }
                    results.addView(resultRow(activity, Str.t("ui.bill") + " " + Profile.docNo(activity, "bill", "", rw.id), rw.s("pname") + " • " + Ui.fmtDate(rw.s("billDate")) + " • " + Ui.CUR + " " + Ui.money(rw.d("totalPkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return BillDetailScr.create(a, rw.id); } }); } }));
                }
                List<SkyDb.Row> pe = db.query("SELECT o.*, s.name AS pname FROM supplierOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE CAST(o.id AS TEXT) LIKE ? ESCAPE '\\' OR s.name LIKE ? ESCAPE '\\' ORDER BY o.id DESC LIMIT 8", new String[] { e + "%", like });
                for (final SkyDb.Row rw : pe) {
                    if (!hd) { hd = true; any = true; results.addView(Ui.sectionTitle(activity, Str.t("v310.search.docs"))); }
                    results.addView(resultRow(activity, Str.t("ui.purchase") + " " + Profile.docNo(activity, "purchase", "", rw.id), rw.s("pname") + " • " + Ui.fmtDate(rw.s("orderDate")) + " • " + Ui.CUR + " " + Ui.money(rw.d("totalPkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return PurchaseDetailScr.create(a, rw.id); } }); } }));
                }
                // Estimates are searched only when the estimates part is on; otherwise the loop
                // runs over an empty list.
                List<SkyDb.Row> es = Parts.on(activity, "estimates") ? db.query("SELECT e.*, c.name AS pname FROM estimates e LEFT JOIN customers c ON c.id=e.customerId WHERE CAST(e.id AS TEXT) LIKE ? ESCAPE '\\' OR c.name LIKE ? ESCAPE '\\' ORDER BY e.id DESC LIMIT 8", new String[] { e + "%", like }) : new ArrayList<SkyDb.Row>();
                for (final SkyDb.Row rw : es) {
                    if (!hd) { hd = true; any = true; results.addView(Ui.sectionTitle(activity, Str.t("v310.search.docs"))); }
                    results.addView(resultRow(activity, Str.t("ui.estimate") + " " + Profile.docNo(activity, "estimate", "", rw.id), rw.s("pname") + " • " + Ui.fmtDate(rw.s("estDate")) + " • " + Ui.CUR + " " + Ui.money(rw.d("totalPkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return EstimateDetailScr.create(a, rw.id); } }); } }));
                }
                // Orders follow the same rule, gated on the orders part.
                List<SkyDb.Row> or = Parts.on(activity, "orders") ? db.query("SELECT o.*, c.name AS pname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE CAST(o.id AS TEXT) LIKE ? ESCAPE '\\' OR c.name LIKE ? ESCAPE '\\' ORDER BY o.id DESC LIMIT 8", new String[] { e + "%", like }) : new ArrayList<SkyDb.Row>();
                for (final SkyDb.Row rw : or) {
                    if (!hd) { hd = true; any = true; results.addView(Ui.sectionTitle(activity, Str.t("v310.search.docs"))); }
                    results.addView(resultRow(activity, Str.t("ui.order") + " " + Profile.docNo(activity, "order", "", rw.id), rw.s("pname") + " • " + Ui.fmtDate(rw.s("orderDate")) + " • " + Ui.CUR + " " + Ui.money(rw.d("totalPkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return OrderDetailScr.create(a, rw.id); } }); } }));
                }
                List<SkyDb.Row> po = db.query("SELECT o.*, s.name AS pname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE CAST(o.id AS TEXT) LIKE ? ESCAPE '\\' OR s.name LIKE ? ESCAPE '\\' ORDER BY o.id DESC LIMIT 8", new String[] { e + "%", like });
                for (final SkyDb.Row rw : po) {
                    if (!hd) { hd = true; any = true; results.addView(Ui.sectionTitle(activity, Str.t("v310.search.docs"))); }
                    // The purchase-order label is the translated prefix joined directly to the raw
                    // id, not a number from Profile.docNo as used for the other document types.
                    results.addView(resultRow(activity, Str.t("v310.po.no") + rw.id, rw.s("pname") + " • " + Ui.fmtDate(rw.s("orderDate")) + " • " + Ui.CUR + " " + Ui.money(rw.d("totalPkr")), new Runnable() { public void run() { activity.push(new MainActivity.SF() { public View create(MainActivity a) { return PurchaseOrdersScr.DetailScr.create(a, rw.id); } }); } }));
                }
                // any is set by the party, item and document sections, so this label appears only
                // when all of them were empty.
                if (!any) results.addView(Ui.label(activity, Str.t("v310.search.none")));
            }
        };
        // afterTextChanged calls fill on every edit, so every query above runs again on each
        // keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { fill.run(); }
        });
        return Ui.scroll(activity, root);
    }

    /**
     * Builds a card with a bold size-16 title and skips the subtitle when it is null or empty. A
     * tap anywhere on the card runs go.
     */
    static LinearLayout resultRow(MainActivity activity, String title, String sub, final Runnable go) {
        LinearLayout c = Ui.compactCard(activity);
        c.addView(Ui.text(activity, title, 16, Ui.INK, true));
        if (sub != null && !sub.isEmpty()) c.addView(Ui.small(activity, sub));
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go.run(); } });
        return c;
    }

    /**
     * Handles four cases. With both phone and balance, it adds a row holding "phone • " (wrapped
     * by Ui.ltr) followed by the balance. With only a phone, it adds the wrapped phone. With only
     * a balance, it adds the balance. With neither, the card shows just the title. Callers in this
     * file always pass a non-empty balance, because it starts with Ui.CUR and a space.
     */
    static LinearLayout resultRowPh(MainActivity activity, String title, String phone, String bal, final Runnable go) {
        LinearLayout c = Ui.compactCard(activity);
        c.addView(Ui.text(activity, title, 16, Ui.INK, true));
        if (phone != null && !phone.isEmpty()) {
            if (bal != null && !bal.isEmpty()) {
                LinearLayout r = Ui.row(activity);
                r.addView(Ui.ltr(Ui.small(activity, phone + " • ")));
                r.addView(Ui.small(activity, bal));
                c.addView(r);
            } else {
                c.addView(Ui.ltr(Ui.small(activity, phone)));
            }
        } else if (bal != null && !bal.isEmpty()) {
            c.addView(Ui.small(activity, bal));
        }
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go.run(); } });
        return c;
    }
}
