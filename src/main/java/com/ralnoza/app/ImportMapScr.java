/*
 * Second step of the CSV import: maps each importable field of the chosen kind to a file column,
 * previews which data rows pass validation, then writes them. create builds the mapping pickers, a
 * skip or update choice for duplicates, and a preview button. The preview runs check over every
 * data row and, when any row is valid, adds an import button. That button passes the previewed
 * valid rows, the current mapping and the duplicate policy to doImport. doImport inserts or
 * updates the table rows and party openings, then marks the data as changed and writes one audit
 * entry.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Column mapping for ImportScr: one column picker per field, preview of valid and bad rows,
 *  duplicate policy (by name, case-insensitive), then the import. rows[0] is the header. */
class ImportMapScr {

    /**
     * rows must hold at least the header row, since rows.get(0) is read unconditionally; data rows
     * start at index 1.
     */
    public static View create(final MainActivity a, final int kind, final List<String[]> rows) {
        a.setHelpKey("import");
        final SkyDb db = a.db;
        // The license check comes before any view is built; a refusal returns the restricted view
        // in place of the whole screen.
        if (!LicenseGuard.check(a, LicensePolicy.Action.BULK_IMPORT, 0, 0))
            return LicenseGuard.restrictedView(a, Str.t("v311.import.title"));
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("v311.import.mapping")));
        p.addView(Ui.small(a, Str.t("v311.import.mapping.hint")));

        final String[] head = rows.get(0);
        final List<String> fields = new ArrayList<String>();
        for (String f : ImportScr.fieldsFor(kind))
            if (!(kind == ImportScr.KIND_SUPPLIERS && f.equals("city"))) fields.add(f);   // suppliers have no city
        // col[k] holds the zero-based file column for fields[k], or -1 for none. choices is
        // shifted by one, with index 0 meaning none. For example, picking choices[3] sets col[k]
        // to 2, and picking choices[0] sets it to -1.
        final int[] col = new int[fields.size()];
        final String[] choices = new String[head.length + 1];
        choices[0] = Str.t("v311.import.none");
        for (int i = 0; i < head.length; i++) choices[i + 1] = head[i];
        LinearLayout mapCard = Ui.compactCard(a);
        for (int fi = 0; fi < fields.size(); fi++) {
            final int k = fi;
            // The initial mapping comes from ImportScr.guess and is shown as choices[col[k] + 1],
            // so guess has to return a value from -1 to head.length - 1.
            col[k] = ImportScr.guess(head, fields.get(k));
            LinearLayout r = Ui.row(a);
            r.addView(Ui.label(a, Str.t(ImportScr.fieldKey(fields.get(k)))), Ui.lpW(1));
            final Button pick = Ui.smallButton(a, choices[col[k] + 1], Ui.GREY);
            pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                new AlertDialog.Builder(a).setTitle(Str.t(ImportScr.fieldKey(fields.get(k))))
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) { col[k] = which - 1; pick.setText(choices[which]); }
                        }).show();
            } });
            r.addView(pick, Ui.lpW(1));
            mapCard.addView(r);
        }
        p.addView(mapCard);

        p.addView(Ui.label(a, Str.t("v311.import.policy")));
        // update[0] is false for "skip duplicates" and true for "update duplicates"; the pills
        // repaint to mark the current choice.
        final boolean[] update = {false};
        final Button[] pol = Ui.pillPair(a, Str.t("v311.import.policy.skip"), Str.t("v311.import.policy.update"));
        Ui.paintPills(pol, 0);
        pol[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { update[0] = false; Ui.paintPills(pol, 0); } });
        pol[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { update[0] = true; Ui.paintPills(pol, 1); } });
        p.addView(Ui.pillRow(a, pol));

        final LinearLayout out = Ui.col(a);
        Button preview = Ui.bigButton(a, Str.t("v311.import.preview"), Ui.BLUE);
        // Each press clears the previous result and rechecks every data row with the mapping as it
        // is now. Errors number rows from 1 with the header as row 1, so the first data row (index
        // 1) is reported as row 2.
        preview.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            out.removeAllViews();
            final List<String[]> valid = new ArrayList<String[]>();
            List<String> bad = new ArrayList<String>();
            for (int i = 1; i < rows.size(); i++) {
                String err = check(kind, fields, col, rows.get(i));
                if (err == null) valid.add(rows.get(i));
                else bad.add(Str.t("v311.import.rows") + " " + (i + 1) + ": " + err);
            }
            LinearLayout box = Ui.compactCard(a);
            box.addView(Ui.text(a, Str.t("v311.import.preview"), 17, Ui.BLUE, true));
            box.addView(Ui.label(a, Str.t("v311.import.rows") + ": " + (rows.size() - 1) + " \u2022 "
                    + Str.t("v311.import.valid") + ": " + valid.size() + " \u2022 " + Str.t("v311.import.bad") + ": " + bad.size()));
            for (String e : bad) box.addView(Ui.small(a, "\u2717 " + e));
            out.addView(box);
            // When no row is valid, only the summary and errors are shown, with no import button.
            if (valid.isEmpty()) return;
            Button imp = Ui.bigButton(a, Str.t("v311.import.do"), Ui.GREEN);
            imp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // res starts at {0, 0} and is filled from inside the runnable given to Ui.safe;
                // the message below is built from whatever res holds afterwards.
                final int[] res = new int[2];
                Ui.safe(a, new Runnable() { public void run() {
                    int[] r = doImport(db, kind, fields, col, valid, update[0]);
                    res[0] = r[0]; res[1] = r[1];
                } });
                String msg = Str.t("v311.import.done") + " " + res[0] + " \u2022 " + Str.t("v311.import.skipped") + ": " + res[1];
                Ui.toast(a, msg);
                out.removeAllViews();
                out.addView(Ui.label(a, msg));
            } });
            out.addView(imp);
        } });
        p.addView(preview);
        p.addView(out);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
        p.addView(back);
        return Ui.scroll(a, p);
    }

    /**
     * These fields must parse as numbers in check, and doImport unboxes their parsed values.
     */
    static boolean numeric(String f) {
        return f.equals("opening") || f.equals("salePrice") || f.equals("purchasePrice") || f.equals("price")
                || f.equals("openingStock") || f.equals("lowStock");
    }

    /** null when the row can be imported, else the reason. */
    static String check(int kind, List<String> fields, int[] col, String[] row) {
        for (int k = 0; k < fields.size(); k++) {
            String f = fields.get(k), v = ImportScr.cell(row, col[k]);
            if (f.equals("name") && v.isEmpty()) return Str.t("ui.name.is.empty");
            if (numeric(f) && ImportScr.numOrNull(v) == null) return Str.t(ImportScr.fieldKey(f)) + ": " + v;
            if (f.equals("direction") && direction(v) == null) return Str.t(ImportScr.fieldKey(f)) + ": " + v;
        }
        return null;
    }

    /** receive → receivable, give → payable; blank → receivable; anything else null. */
    static String direction(String v) {
        // Input is trimmed and lower-cased before matching: " Give " gives "payable", an empty
        // cell gives "receivable", and "owed" gives null, which check reports as an error.
        String d = v.trim().toLowerCase();
        if (d.isEmpty() || d.equals("receive") || d.equals("receivable")) return "receivable";
        if (d.equals("give") || d.equals("payable")) return "payable";
        return null;
    }

    /** Imports the valid rows; returns {imported, skipped}. */
    static int[] doImport(SkyDb db, int kind, List<String> fields, int[] col, List<String[]> rows, boolean update) {
        boolean party = kind == ImportScr.KIND_CUSTOMERS || kind == ImportScr.KIND_SUPPLIERS;
        String table = kind == ImportScr.KIND_CUSTOMERS ? "customers" : kind == ImportScr.KIND_SUPPLIERS ? "suppliers"
                : kind == ImportScr.KIND_PRODUCTS ? "products" : "rawMaterials";
        int n = 0, skipped = 0;
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            String name = "";
            double opening = 0, openingStock = 0;
            String dir = "receivable";
            for (int k = 0; k < fields.size(); k++) {
                // An unmapped field is skipped, so its defaults stand: an empty name, opening 0,
                // opening stock 0 and direction "receivable".
                if (col[k] < 0) continue;
                String f = fields.get(k), s = ImportScr.cell(row, col[k]);
                Double num = ImportScr.numOrNull(s);
                // For products, the imported name is also written to nameUr.
                if (f.equals("name")) { name = s; v.put("name", s); if (kind == ImportScr.KIND_PRODUCTS) v.put("nameUr", s); }
                else if (f.equals("phone")) v.put("phone", s);
                else if (f.equals("city")) v.put("city", s);
                else if (f.equals("address")) v.put("shipAddress", s);
                else if (f.equals("group")) v.put("groupName", s);
                else if (f.equals("opening")) opening = num;
                else if (f.equals("direction")) dir = direction(s);
                else if (f.equals("code")) v.put("code", s);
                else if (f.equals("category")) v.put("category", s);
                else if (f.equals("salePrice")) v.put("pricePkr", num);
                else if (f.equals("purchasePrice")) v.put("purchasePricePkr", num);
                else if (f.equals("price")) v.put("packPricePkr", num);
                else if (f.equals("lowStock")) v.put("lowStockLevel", num);
                else if (f.equals("openingStock")) { openingStock = num; if (kind == ImportScr.KIND_PRODUCTS) v.put("openingStock", num); }
            }
            // Duplicates are found by comparing the stored name, trimmed and lower-cased, with the
            // lower-cased imported name. The first match is the row that gets updated.
            SkyDb.Row dup = db.one("SELECT id FROM " + table + " WHERE LOWER(TRIM(name))=LOWER(?)", name);
            long id;
            if (dup != null) {
                if (!update) { skipped++; continue; }
                id = dup.id;
                // The name is the match key: the existing row keeps its own spelling.
                v.remove("name"); v.remove("nameUr");
                // After the name columns are removed, the update runs only when some mapped column
                // is left to write.
                if (v.size() > 0) db.update(table, v, id);
            } else {
                v.put("createdAt", SkyDb.nowIso());
                // Only non-party tables (products and materials) get isActive and sortOrder
                // defaults, and only on insert.
                if (!party) { v.put("isActive", 1); v.put("sortOrder", 0); }
                if (kind == ImportScr.KIND_PRODUCTS) v.put("isPrivate", 0);
                id = db.insert(table, v);
                // Materials have no opening-stock column: the opening stock is a stock adjustment.
                if (kind == ImportScr.KIND_MATERIALS && openingStock != 0) {
                    ContentValues adj = new ContentValues();
                    adj.put("materialId", id); adj.put("qtyChange", openingStock);
                    adj.put("adjDate", SkyDb.today()); adj.put("note", Str.t("v311.f.openingStock"));
                    adj.put("createdAt", SkyDb.nowIso());
                    db.insert("stockAdjustments", adj);
                }
            }
            // A positive opening balance is saved for customers and suppliers whether the row was
            // just inserted or updated. Zero or negative openings are ignored.
            if (party && opening > 0)
                db.savePartyOpening(kind == ImportScr.KIND_CUSTOMERS ? "customer" : "supplier", id, opening, dir, SkyDb.today(), "");
            n++;
        }
        // The data generation and the journal dirty flag are set once after the whole loop, and a
        // single audit entry records the table and the count of rows written.
        SkyDb.DATA_GEN++; Journal.dirty = true;
        SkyDb.audit(db.getWritableDatabase(), "CSV درآمد", "درآمد", 0,
                "CSV درآمد (" + table + ") — " + n + " سطریں درآمد ہوئیں", "دستی");
        return new int[]{n, skipped};
    }
}
