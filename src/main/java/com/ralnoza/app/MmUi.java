/*
 * Static helpers shared by the account screens: a cached MmCore tied to the activity's current
 * database, lookups that turn stored codes (entity, payment mode, role, status, category, fund)
 * into translated labels, small view builders, CSV and plain-text export, and dialog-based pickers
 * and forms. Two static fields hold shared state: the cached core with the database it was built
 * from, and the last dialog shown by form(), which dismissForm() closes. Picker helpers keep the
 * chosen index in a one-element int array owned by the caller, so the button label, the callback
 * and the caller all read the same value.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Data-access + form helpers for the account screens.
 */
public final class MmUi {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private MmUi() {}

    /**
     * roleName() has a label for each of these codes, and any code not listed falls back to the
     * muhtamim label.
     */
    public static final String[] ROLES = {"muhtamim", "khazin", "clerk", "committee", "auditor", "trustee"};

    // ---- core wiring ----
    public static MmCore core(MainActivity act) {
        // The check compares database references, not contents, so a new SkyDb object on the
        // activity builds a fresh MmCore on the next call. ensure() runs once for each new core,
        // before any caller gets it.
        if (core == null || coreDb != act.db) {
            core = new MmCore(new MmDbStore(act.db));
            core.ensure();
            coreDb = act.db;
        }
        return core;
    }
    private static MmCore core; private static SkyDb coreDb;

    public static String user(MmCore c) { return c.currentRole(); }

    // ---- lang / formatting shortcuts ----
    public static String S(String key) { return Str.t(key); }
    public static String money(long p) { return MmCore.fmtFull(p); }
    public static String str(Object o) { return MmCore.str(o); }
    public static long lng(Object o) { return MmCore.lng(o); }
    public static double dbl(Object o) { return MmCore.dbl(o); }
    public static boolean tru(Object o) { return MmCore.truthy(o); }
    /**
     * Elements that are not Maps are dropped, so the result can be shorter than the source; the
     * cast checks only for Map, not the key or value types.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> listOf(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object x : MmCore.listOf(o)) if (x instanceof Map) out.add((Map<String, Object>) x);
        return out;
    }
    public static Map<String, Object> mapOf(Object o) { return MmCore.mapOf(o); }
    /**
     * A List argument comes back as the same instance, not a copy, so changes reach the caller's
     * data; null or any other type gives a new empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> listRaw(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    // ---- display helpers ----
    public static String entityName(String e) {
        // Unknown entity codes are shown as they are, and null becomes an empty string.
        if ("MOSQUE".equals(e)) return S("mm.mosque");
        if ("MADRASA".equals(e)) return S("mm.madrasa");
        if ("SHARED".equals(e)) return S("mm.shared");
        return e == null ? "" : e;
    }

    /**
     * For example, MADRASA with a non-empty madrasaName gives the translated label, a dash and
     * that name; SHARED, or a blank institution name, gives the label alone.
     */
    public static String entityHeader(MmCore c, String entity) {
        Map<String, Object> p = c.profile();
        String inst = "";
        if ("MADRASA".equals(entity)) inst = str(p.get("madrasaName"));
        else if ("MOSQUE".equals(entity)) inst = str(p.get("mosqueName"));
        String nm = entityName(entity);
        return inst.isEmpty() ? nm : (nm + " — " + inst);
    }

    public static String instName(MmCore c, String entity) {
        Map<String, Object> p = c.profile();
        // Any entity other than MADRASA, including SHARED or null, reads mosqueName.
        return "MADRASA".equals(entity) ? str(p.get("madrasaName")) : str(p.get("mosqueName"));
    }

    public static String modeName(String m) {
        if ("bank".equals(m)) return S("mm.bank");
        if ("wallet".equals(m)) return S("mm.wallet");
        if ("inkind".equals(m)) return S("mm.inkind");
        // Null and unknown modes all show the cash label.
        return S("mm.cash");
    }

    public static String roleName(String role) {
        if ("khazin".equals(role)) return S("mm.role.khazin");
        if ("clerk".equals(role)) return S("mm.role.clerk");
        if ("committee".equals(role)) return S("mm.role.committee");
        if ("auditor".equals(role)) return S("mm.role.auditor");
        if ("trustee".equals(role)) return S("mm.role.trustee");
        // The muhtamim label is also the fallback for null or unknown roles.
        return S("mm.role.muhtamim");
    }

    public static String statusName(String s) {
        if ("pending".equals(s)) return S("mm.pending");
        if ("reversed".equals(s)) return S("mm.reversed");
        // Any status other than pending or reversed, null included, counts as posted; statusColor
        // below uses the same fallback, so label and colour agree.
        return S("mm.posted");
    }

    public static int statusColor(String s) {
        if ("pending".equals(s)) return Ui.ORANGE;
        if ("reversed".equals(s)) return Ui.RED;
        return Ui.GREEN;
    }

    public static String catName(MmCore c, String catId) {
        // A blank category id means the entry is not tied to one category, so the shared label is
        // shown.
        if (catId == null || catId.isEmpty()) return S("mm.shared");
        Map<String, Object> cat = c.categoryById(catId);
        if (cat == null) return catId;
        // Chooses the name field by current language; a missing category or a blank name falls
        // back to the raw id so the row is never empty.
        String nm = str(cat.get(Str.isEn() ? "nameEn" : "nameUr"));
        return nm.isEmpty() ? catId : nm;
    }

    public static String fundName(MmCore c, String fundId) {
        // A null id skips the lookup, and an unknown fund gives an empty string.
        Map<String, Object> f = fundId == null ? null : c.fundById(fundId);
        return f == null ? "" : str(f.get("name"));
    }

    // ---- error + confirm helpers ----
    public static void errToast(MainActivity act, MmCore.Result r) {
        // Builds the key "mm.err." plus the error code, using "generic" when there is no result.
        // If the lookup returns the key unchanged, it is treated as untranslated, and the generic
        // message is shown with the raw code, e.g. an untranslated code "dup" shows the generic
        // text followed by ": dup".
        String code = r == null ? "generic" : str(r.error);
        String key = "mm.err." + code;
        String msg = Str.t(key);
        if (msg.equals(key)) msg = S("mm.err.generic") + ": " + (r == null ? "" : r.error);
        Ui.toast(act, msg);
    }

    public static boolean okOrToast(MainActivity act, MmCore.Result r) {
        // True only for a non-null result with ok set; otherwise it toasts, so callers can return
        // early on false.
        if (r != null && r.ok) return true;
        errToast(act, r);
        return false;
    }

    // ---- small UI building blocks ----
    public static TextView head(MainActivity act, String s) { return Ui.pageTitle(act, s); }
    public static TextView section(MainActivity act, String s) { return Ui.sectionTitle(act, s); }

    public static void kv(MainActivity act, LinearLayout col, String k, String v) {
        LinearLayout row = Ui.row(act);
        TextView kt = Ui.text(act, k, 14, Ui.GREY, false);
        kt.setLayoutParams(Ui.lpW(1));
        row.addView(kt);
        // A null value is shown as empty text.
        row.addView(Ui.text(act, v == null ? "" : v, 15, Ui.INK, true));
        col.addView(row);
    }

    public static EditText field(MainActivity act, LinearLayout col, String hint, String value, boolean number) {
        EditText e = Ui.input(act, hint, number);
        // The value is set only when non-empty, so the hint stays visible for blank values.
        if (value != null && !value.isEmpty()) e.setText(value);
        col.addView(e);
        return e;
    }

    public static TextView labelOver(MainActivity act, LinearLayout col, String lbl) {
        TextView t = Ui.small(act, lbl);
        t.setPadding(Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 2), 0);
        col.addView(t);
        return t;
    }

    /** Simple horizontal progress bar (percent 0..100). */
    public static View progBar(MainActivity act, double pct, boolean over) {
        // Clamps the percent, e.g. 130 becomes 100 and −5 becomes 0.
        if (pct < 0) pct = 0; if (pct > 100) pct = 100;
        LinearLayout bar = Ui.row(act);
        bar.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 6, act));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 11));
        bp.setMargins(Ui.dp(act, 2), Ui.dp(act, 4), Ui.dp(act, 2), Ui.dp(act, 4));
        bar.setLayoutParams(bp);
        // The fill and the empty rest get Ui.lpW(pct) and Ui.lpW(100 − pct), so 37.5 gives 37.5
        // and 62.5. At 0 only the rest is added, at 100 only the fill.
        if (pct > 0) {
            View fill = new View(act);
            fill.setBackground(MainActivity.roundedBg(over ? Ui.RED : Ui.GREEN, over ? Ui.RED : Ui.GREEN, 6, act));
            bar.addView(fill, Ui.lpW((float) pct));
        }
        if (pct < 100) {
            View rest = new View(act);
            bar.addView(rest, Ui.lpW((float) (100 - pct)));
        }
        return bar;
    }

    /** A simple text table rendered as stacked cards (many columns) or a grid (up to four). */
    public static void table(MainActivity act, LinearLayout col, String[] headers, List<String[]> rows) {
        // Four or fewer headers give a header row plus one row per record; more headers switch to
        // one card per record.
        boolean wide = headers.length <= 4;
        if (wide) {
            LinearLayout hr = Ui.row(act);
            hr.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 8, act));
            hr.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
            for (String h : headers) {
                TextView c = Ui.text(act, h, 13, Ui.ACCENT_DARK, true);
                c.setLayoutParams(Ui.lpW(1));
                hr.addView(c);
            }
            col.addView(hr);
            for (String[] r : rows) {
                LinearLayout rr = Ui.row(act);
                rr.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
                // Grid rows add one cell per element of the row array, whatever the header count.
                for (int i = 0; i < r.length; i++) {
                    TextView c = Ui.text(act, r[i] == null ? "" : r[i], 13, Ui.INK, false);
                    c.setLayoutParams(Ui.lpW(1));
                    rr.addView(c);
                }
                col.addView(rr);
                col.addView(Ui.divider(act));
            }
            // With no rows the header row still appears, followed by the no-records label.
            if (rows.isEmpty()) col.addView(Ui.label(act, S("mm.no.records")));
        } else {
            if (rows.isEmpty()) col.addView(Ui.label(act, S("mm.no.records")));
            for (String[] r : rows) {
                LinearLayout card = Ui.compactCard(act);
                // Cards pair each header with its value up to the shorter of the two arrays, so
                // extra cells or headers are left out.
                for (int i = 0; i < headers.length && i < r.length; i++)
                    card.addView(Ui.small(act, headers[i] + ": " + (r[i] == null ? "" : r[i])));
                col.addView(card);
            }
        }
    }

    // ---- exports ----
    /** CSV of headers + rows, every field quoted. */
    public static String csvOf(String[] headers, List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        // Each field is quoted and inner quotes are doubled, e.g. a"b becomes "a""b"; null becomes
        // "". Commas and newlines inside a value stay inside the quotes. Every line, the last
        // included, ends with a newline.
        Function<String, String> esc = s -> {
            if (s == null) s = "";
            return "\"" + s.replace("\"", "\"\"") + "\"";
        };
        for (int i = 0; i < headers.length; i++) { if (i > 0) sb.append(','); sb.append(esc.apply(headers[i])); }
        sb.append('\n');
        for (String[] r : rows) {
            for (int i = 0; i < r.length; i++) { if (i > 0) sb.append(','); sb.append(esc.apply(r[i])); }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String txtOf(String title, String[] headers, List<String[]> rows) {
        // Title on the first line, then headers and rows joined by " | ", with values written as
        // they are and nulls as empty text.
        StringBuilder sb = new StringBuilder(title).append('\n');
        for (int i = 0; i < headers.length; i++) { if (i > 0) sb.append(" | "); sb.append(headers[i] == null ? "" : headers[i]); }
        sb.append('\n');
        for (String[] r : rows) {
            for (int i = 0; i < r.length; i++) { if (i > 0) sb.append(" | "); sb.append(r[i] == null ? "" : r[i]); }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---- generic form dialog ----
    public interface FormBody { void build(LinearLayout col); }
    public interface PickCb { void onPick(int idx); }

    /** Dropdown (AlertDialog list) over an array of names; onPick gets the chosen index. */
    public static Button picker(MainActivity act, LinearLayout col, String label, String[] names,
                         int[] selected, PickCb onPick) {
        labelOver(act, col, label);
        // The index is capped at the last name, so a stale index larger than the list still shows
        // a valid name. An empty list shows a dash, and the tap handler then does nothing.
        Button b = Ui.bigButton(act, names.length == 0 ? "—" : names[Math.min(selected[0], names.length - 1)], Ui.BTN_BG);
        b.setOnClickListener(v -> {
            if (names.length == 0) return;
            new AlertDialog.Builder(act).setTitle(label)
                    .setItems(names, (d, which) -> { selected[0] = which; b.setText(names[which]); if (onPick != null) onPick.onPick(which); })
                    .show();
        });
        col.addView(b);
        return b;
    }

    /**
     * The creator gets a callback to call with the new record's display name once it has been
     * saved.
     */
    public interface AddCreate { void create(Consumer<String> onCreate); }

    /** Like picker, but the list re-reads live and offers an "add new" entry that
        creates a record inline and then selects it. */
    public static Button pickerAdd(MainActivity act, LinearLayout col, String label,
                            Supplier<String[]> namesFn,
                            int[] selected, PickCb onPick, AddCreate creator) {
        labelOver(act, col, label);
        String[] initial = namesFn.get();
        Button b = Ui.bigButton(act,
                initial.length == 0 ? "—" : initial[Math.min(selected[0], initial.length - 1)],
                Ui.BTN_BG);
        b.setOnClickListener(v -> {
            // Names are read again on every tap, so records added elsewhere appear without
            // rebuilding the button.
            String[] names = namesFn.get();
            if (creator == null) {
                if (names.length == 0) return;
                new AlertDialog.Builder(act).setTitle(label)
                        .setItems(names, (d, which) -> { selected[0] = which; b.setText(names[which]); if (onPick != null) onPick.onPick(which); })
                        .show();
                return;
            }
            // The add entry is appended after the real names, so its index equals the name count;
            // with three names, index 3 means add.
            String[] ext = new String[names.length + 1];
            System.arraycopy(names, 0, ext, 0, names.length);
            ext[names.length] = "+ " + S("ha.add.new");
            final int addIdx = names.length;
            new AlertDialog.Builder(act).setTitle(label)
                    .setItems(ext, (d, which) -> {
                        if (which == addIdx) {
                            creator.create(nm -> {
                                // The list is read again after creation and searched for an exact
                                // name match. If none matches, the last entry is chosen, so with
                                // five entries and no match index 4 is selected; an empty list
                                // leaves idx at −1 and nothing changes.
                                String[] refreshed = namesFn.get();
                                int idx = -1;
                                for (int i = 0; i < refreshed.length; i++)
                                    if (refreshed[i] != null && refreshed[i].equals(nm)) { idx = i; break; }
                                if (idx < 0) idx = refreshed.length - 1;
                                if (idx >= 0) {
                                    selected[0] = idx;
                                    b.setText(refreshed[idx]);
                                    if (onPick != null) onPick.onPick(idx);
                                }
                            });
                            return;
                        }
                        // Uses the names read for this tap, so the label matches the list the user
                        // saw.
                        selected[0] = which; b.setText(names[which]);
                        if (onPick != null) onPick.onPick(which);
                    })
                    .show();
        });
        col.addView(b);
        return b;
    }

    /** Generic one-tap list. */
    public static void pickOne(MainActivity act, String title, String[] items, PickCb onPick) {
        // onPick is called without a null check, so a callback is required.
        new AlertDialog.Builder(act).setTitle(title)
                .setItems(items, (d, which) -> onPick.onPick(which)).show();
    }

    /**
     * Only one dialog is tracked: a second form() call replaces it, and dismissForm() then closes
     * only the newer one.
     */
    static AlertDialog lastForm;

    /** Show a form in a scrollable capped dialog. onSave runs when positive pressed; the
        dialog is not auto-dismissed, so it stays open until dismissForm() is called. */
    public static void form(MainActivity act, String title, FormBody body, Runnable onSave) {
        LinearLayout col = Ui.col(act);
        col.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6));
        body.build(col);
        // The positive button is created with no listener and wired in the show listener.
        // Replacing the click listener on the shown button skips the builder's automatic dismiss,
        // so a failed save leaves the form open. getButton returns null before show(), which is
        // why the wiring waits for the show event.
        AlertDialog d = new AlertDialog.Builder(act).setTitle(title)
                .setView(Ui.cappedScroll(act, col))
                .setPositiveButton(S("mm.save"), (DialogInterface.OnClickListener) null)
                .setNegativeButton(S("mm.cancel"), (DialogInterface.OnClickListener) null)
                .create();
        d.setOnShowListener(dlg -> {
            Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // onSave runs through Ui.safe on each press, and the dialog stays open until
            // dismissForm() is called.
            ok.setOnClickListener(v -> Ui.safe(act, () -> onSave.run()));
        });
        d.show();
        lastForm = d;
    }

    /** Closes the dialog last shown by form(). */
    public static void dismissForm() {
        if (lastForm != null) {
            // A dismiss that throws is ignored, and the reference is cleared either way.
            try { lastForm.dismiss(); } catch (Exception ignored) {}
            lastForm = null;
        }
    }

    // ---- reason prompt ----
    public static void reasonForm(MainActivity act, String title, String placeholder, Consumer<String> ok) {
        LinearLayout col = Ui.col(act);
        col.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6));
        EditText in = Ui.input(act, placeholder, false);
        col.addView(in);
        // Unlike form(), this uses the builder's standard buttons, so the dialog closes on Save
        // even when the reason is blank; then only the toast appears and ok is not called.
        new AlertDialog.Builder(act).setTitle(title).setView(col)
                .setPositiveButton(S("mm.save"), (d, w) -> {
                    String r = in.getText().toString().trim();
                    // Surrounding whitespace is trimmed, so a reason of only spaces is rejected.
                    if (r.isEmpty()) { Ui.toast(act, S("mm.err.reason_required")); return; }
                    ok.accept(r);
                })
                .setNegativeButton(S("mm.cancel"), null)
                .show();
    }

    public static void readonlyBanner(MainActivity act, LinearLayout col, MmCore c) {
        // The banner is added only for roles without write access, and it names the current role.
        if (!c.canWrite()) {
            TextView tv = Ui.text(act, S("mm.readonly.note") + " — " + roleName(c.currentRole()),
                    13, Ui.ORANGE, true);
            tv.setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 2));
            col.addView(tv);
        }
    }

    // ---- tiles list ----
    public static Button tile(MainActivity act, String title, String sub, MainActivity.SF target) {
        // A blank or null subtitle gives a one-line label; otherwise the subtitle goes on a second
        // line.
        Button b = Ui.bigButton(act, sub == null || sub.isEmpty() ? title : (title + "\n" + sub), Ui.BTN_BG);
        b.setOnClickListener(v -> act.push(target));
        return b;
    }

    // ---- misc ----
    public static List<String> namesOf(List<Map<String, Object>> rows, String key) {
        List<String> out = new ArrayList<>();
        // The result has the same size and order as the rows; missing keys go through str().
        for (Map<String, Object> r : rows) out.add(str(r.get(key)));
        return out;
    }

    public static String today() { return MmCore.todayISO(); }
    /**
     * Keeps the first seven characters of the ISO date, so YYYY-MM-DD becomes YYYY-MM.
     */
    public static String thisYM() { return today().substring(0, 7); }

    /** Parse a double from an EditText, def on blank/invalid. */
    public static double parseNum(EditText e, double def) {
        try {
            // Commas are stripped as grouping marks, so "1,250.5" parses as 1250.5; blank or
            // unparsable text returns def.
            String s = e.getText().toString().trim().replace(",", "");
            if (s.isEmpty()) return def;
            return Double.parseDouble(s);
        } catch (Exception ex) { return def; }
    }

    /** Money field value (rupees) -> paisa. */
    public static long rupeesToPaisa(EditText e) { return MmCore.toPaisa(parseNum(e, 0)); }

    /** Parse a typed numeric string, 0 on invalid. */
    public static double parseNumStr(String s) {
        // Any failure, including a null string, gives 0, e.g. "abc" and "" both give 0.
        try { return Double.parseDouble(s.trim().replace(",", "")); } catch (Exception e) { return 0; }
    }
}
