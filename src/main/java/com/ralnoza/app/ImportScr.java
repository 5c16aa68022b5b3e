/*
 * Lets the user choose one of four import kinds and pick a document, then reads the whole file as
 * UTF-8 and parses it as CSV. If the file holds at least two non-blank rows, the mapping screen is
 * pushed with the chosen kind and the rows. Static helpers supply the target fields for each kind,
 * synonym-based header guessing, lenient number parsing and bounds-checked cell access. These let
 * the rows, which may differ in length, be mapped onto fields.
 */
package com.ralnoza.app;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** CSV importer for masters: pure-Java RFC-4180-ish CSV parser + header auto-guess;
 *  the picked file's rows are handed to the column-mapping screen. */
public class ImportScr {
    /**
     * These values are also positions: they line up with the labels and kb arrays in create and
     * with the switch in fieldsFor.
     */
    public static final int KIND_CUSTOMERS = 0;
    public static final int KIND_SUPPLIERS = 1;
    public static final int KIND_PRODUCTS = 2;
    public static final int KIND_MATERIALS = 3;

    /** Target fields per kind. */
    static String[] fieldsFor(int kind) {
        switch (kind) {
            case KIND_CUSTOMERS:
            case KIND_SUPPLIERS:
                return new String[]{"name", "phone", "city", "address", "group",
                        "opening", "direction"};
            case KIND_PRODUCTS:
                return new String[]{"name", "code", "category", "salePrice",
                        "purchasePrice", "openingStock", "lowStock"};
            // Any kind other than 0, 1 or 2 falls through to the materials fields.
            default: // materials
                return new String[]{"name", "category", "price", "openingStock", "lowStock"};
        }
    }

    static String fieldKey(String f) { return "v311.f." + f; }

    /** RFC-4180-ish CSV parser: quoted fields, embedded ,/"/newline, CRLF. */
    public static List<String[]> parseCsv(String text) {
        List<String[]> rows = new ArrayList<String[]>();
        List<String> cur = new ArrayList<String>();
        StringBuilder f = new StringBuilder();
        boolean inQ = false;
        // A null input is treated as empty text, which yields an empty list.
        if (text == null) text = "";
        // Line endings are normalised first so that only '\n' ends a row. This also turns a
        // carriage return inside a quoted field into '\n'.
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inQ) {
                if (c == '"') {
                    // A doubled quote inside quotes is an escaped quote, so "a""b" becomes a"b. A
                    // single quote closes the quoted section.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { f.append('"'); i++; }
                    else inQ = false;
                } else f.append(c);
            } else {
                // A quote opens quoting anywhere in a field, not only at its start. For example,
                // ab"c,d" yields the single field abc,d. Fields are trimmed afterwards, including
                // spaces that were inside quotes.
                if (c == '"') inQ = true;
                else if (c == ',') { cur.add(f.toString().trim()); f.setLength(0); }
                else if (c == '\n') {
                    cur.add(f.toString().trim()); f.setLength(0);
                    rows.add(cur.toArray(new String[0]));
                    cur = new ArrayList<String>();
                } else f.append(c);
            }
        }
        // This flushes the last field when the text does not end in a newline.
        cur.add(f.toString().trim());
        // A trailing newline leaves one empty field in cur, and that is not added as an extra row.
        if (!(cur.size() == 1 && cur.get(0).isEmpty())) rows.add(cur.toArray(new String[0]));
        // drop blank rows
        List<String[]> out = new ArrayList<String[]>();
        // Rows whose cells are all empty, such as ",,", are dropped. Rows are not padded, so they
        // can have different lengths.
        for (String[] r : rows) {
            boolean nonEmpty = false;
            for (String s : r) if (!s.isEmpty()) { nonEmpty = true; break; }
            if (nonEmpty) out.add(r);
        }
        return out;
    }

    /** Normalised header key for matching (lowercase, strip spaces/underscores/dashes). */
    static String norm(String s) {
        // For example, "Opening_Balance" and "opening balance" both become "openingbalance", which
        // matches the synonym lists.
        return s == null ? "" : s.toLowerCase().replace(" ", "").replace("_", "").replace("-", "");
    }

    /** Target-field synonyms for auto-guess. */
    static String[] synonyms(String field) {
        if (field.equals("name")) return new String[]{"name", "party", "partyname", "product", "productname", "item", "itemname", "customer", "supplier"};
        if (field.equals("phone")) return new String[]{"phone", "mobile", "contact", "whatsapp", "number"};
        if (field.equals("city")) return new String[]{"city", "town"};
        if (field.equals("address")) return new String[]{"address", "shipaddress", "shippingaddress", "location"};
        if (field.equals("group")) return new String[]{"group", "groupname"};
        if (field.equals("opening")) return new String[]{"opening", "openingbalance", "balance"};
        if (field.equals("direction")) return new String[]{"direction", "dir", "type"};
        if (field.equals("code")) return new String[]{"code", "sku", "barcode", "itemcode"};
        if (field.equals("category")) return new String[]{"category", "cat"};
        if (field.equals("salePrice")) return new String[]{"saleprice", "sale", "price", "rate", "retail"};
        if (field.equals("purchasePrice")) return new String[]{"purchaseprice", "purchase", "cost", "costprice"};
        if (field.equals("price")) return new String[]{"price", "packprice", "rate", "cost"};
        if (field.equals("openingStock")) return new String[]{"openingstock", "stock", "qty", "quantity", "openingqty"};
        if (field.equals("lowStock")) return new String[]{"lowstock", "minstock", "lowstocklevel", "alertlevel"};
        return new String[]{field.toLowerCase()};
    }

    /** Best column index for a field given header row (exact then contains). -1 if none. */
    static int guess(String[] headers, String field) {
        String[] syns = synonyms(field);
        // Every header is tried for an exact match before any substring match. For field "price"
        // with headers ["Sale Price","Price"], the exact pass returns 1, whereas a substring pass
        // alone would return 0. Within each pass the earliest header wins, not the earliest
        // synonym.
        for (int i = 0; i < headers.length; i++) {
            String h = norm(headers[i]);
            for (String s : syns) if (h.equals(s)) return i;
        }
        for (int i = 0; i < headers.length; i++) {
            String h = norm(headers[i]);
            for (String s : syns) if (!s.isEmpty() && h.contains(s)) return i;
        }
        return -1;
    }

    /** Lenient number parse: 0 for a blank cell, null if the cell is non-empty and not a number. */
    static Double numOrNull(String s) {
        if (s == null) return 0d;
        // Thousands separators are removed, so "1,250.50" parses as 1250.5. Text such as "abc"
        // returns null so the caller can flag the cell.
        s = s.trim().replace(",", "");
        if (s.isEmpty()) return 0d;
        try { return Double.parseDouble(s); } catch (Exception e) { return null; }
    }

    static String cell(String[] row, int i) {
        // Returns "" for index -1, which guess produces when nothing matches, and for rows shorter
        // than the chosen column.
        return (i >= 0 && i < row.length && row[i] != null) ? row[i].trim() : "";
    }

    public static View create(final MainActivity a) {
        a.setHelpKey("import");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("v311.import.title")));
        p.addView(Ui.small(a, Str.t("v311.import.hint")));

        // The selected kind is kept in an array so that click listeners can change it. It starts
        // at KIND_CUSTOMERS.
        final int[] kind = {0};
        final String[] labels = {"v311.import.customers", "v311.import.suppliers",
                "v311.import.products", "v311.import.materials"};
        final Button[] kb = new Button[4];
        final Runnable paintKind = new Runnable() { public void run() {
            for (int i = 0; i < 4; i++) {
                Ui.paintButton(kb[i], kind[0] == i ? Ui.BLUE : Ui.CHIP_BG);
                kb[i].setTextColor(kind[0] == i ? 0xFFFFFFFF : Ui.INK);
            }
        } };
        // This builds a 2×2 grid where ki = r*2 + c runs from 0 to 3, matching the KIND_ constants
        // and the labels order.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(a);
            for (int c = 0; c < 2; c++) {
                final int ki = r * 2 + c;
                kb[ki] = Ui.smallButton(a, Str.t(labels[ki]), Ui.GREY);
                kb[ki].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    kind[0] = ki; paintKind.run(); } });
                row.addView(kb[ki], Ui.chipLp(a, c == 0));
            }
            p.addView(row);
        }
        // The first paint highlights the default selection before the user taps anything.
        paintKind.run();

        Button pick = Ui.bigButton(a, Str.t("v311.import.pick"), Ui.BLUE);
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.openDocument(new MainActivity.DocCb() { public void onUri(Uri u) {
                try {
                    InputStream is = a.getContentResolver().openInputStream(u);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try {
                        // The stream is copied in 8 KB chunks until read returns no more bytes.
                        // The finally block closes it even if a read fails.
                        byte[] b = new byte[8192]; int n;
                        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                    } finally {
                        is.close();
                    }
                    final List<String[]> rows = parseCsv(new String(bo.toByteArray(), "UTF-8"));
                    // At least two rows are required, a header row plus one data row. After blank
                    // rows are dropped, a header-only file shows the empty-file toast.
                    if (rows.size() < 2) { Ui.toast(a, Str.t("v311.import.empty")); return; }
                    // The kind is copied when the file is picked, so a later change of the kind
                    // buttons does not alter the screen being pushed.
                    final int kindIndex = kind[0];
                    a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                        return ImportMapScr.create(aa, kindIndex, rows); } });
                } catch (Exception e) {
                    // Any read, decode or parse failure is reported as an invalid file, with the
                    // error detail appended.
                    Ui.toast(a, Str.t("toast.the.file.is.not.valid") + Ui.userError(e));
                }
            } });
        } });
        p.addView(pick);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
        p.addView(back);

        return Ui.scroll(a, p);
    }
}
