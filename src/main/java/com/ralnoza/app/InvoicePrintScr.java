/*
 * Builds the invoice-print settings page and the four sub-pages defined here (item table,
 * transaction names, terms, signature) as plain Android view trees. Row factories each bind one
 * widget to a PrintCfg key: a row reads the stored value when it is built and writes back on every
 * user change. No state is shared between rows except PrintCfg itself and, in pickRow and
 * stepperRow, the value label each row updates. Sub-pages open by pushing a MainActivity.SF
 * factory onto the activity, and the editors return with a.back().
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.Callable;

/** Invoice-print settings screen and its sub-editors. Every switch,
 *  picker and stepper here writes its value to PrintCfg.             */
public class InvoicePrintScr {

    /**
     * Receives the zero-based index of the option tapped in a pickRow dialog; every caller stores
     * that index under a PrintCfg number key.
     */
    interface IntCb { void onPick(int v); }

    /**
     * Returns Ui.sectionTitle unchanged; used to start each group of rows on the main page.
     */
    static View band(MainActivity a, String t) { return Ui.sectionTitle(a, t); }

    /**
     * Builds a label-plus-switch row bound to a boolean key; def applies only while the key has
     * never been written, and every toggle is saved at once with no confirm step.
     */
    static LinearLayout switchRow(MainActivity a, String label, final String key, boolean def) {
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 6));
        r.addView(Ui.text(a, label, 15, Ui.INK, false), Ui.lpW(1));
        Switch sw = new Switch(a);
        // The checked state is set before the listener is attached, so building the row does not
        // write the value back to PrintCfg.
        sw.setChecked(PrintCfg.on(a, key, def));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean c) {
                PrintCfg.setOn(a, key, c); }
        });
        r.addView(sw);
        return r;
    }

    /** A row that opens another screen or editor */
    static LinearLayout navRow(MainActivity a, String label, String sub, final Runnable go) {
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10));
        r.addView(Ui.text(a, label, 15, Ui.INK, false), Ui.lpW(1));
        // sub is optional: null adds no value text, which txnNames relies on to show nothing for
        // an empty caption.
        if (sub != null) r.addView(Ui.text(a, sub, 14, Ui.GREY, false));
        r.addView(Ui.text(a, "  ›", 17, Ui.GREY, true));
        // The whole row is the tap target; callers pass a Runnable that either pushes another
        // screen or opens a dialog.
        r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            go.run(); } });
        return r;
    }

    /** A label plus a value picked from a list — one tap opens the list */
    static LinearLayout pickRow(MainActivity a, final String label, final String[] opts,
            final Callable<Integer> cur, final IntCb cb) {
        // cur is called, not read once, so the row text and each later dialog get whatever
        // PrintCfg holds at that moment.
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10));
        r.addView(Ui.text(a, label, 15, Ui.INK, false), Ui.lpW(1));
        final TextView value = Ui.text(a, "", 14, Ui.GREY, false);
        // If cur throws, returns null, or returns an index outside opts, the exception is
        // swallowed and the value text stays empty; for example, a stored 4 with four options
        // leaves the row blank.
        try { value.setText(opts[cur.call()]); } catch (Exception ignored) {}
        r.addView(value);
        r.addView(Ui.text(a, "  ▾", 15, Ui.GREY, true));
        r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            int now = 0;
            // Re-reads the index each time the dialog opens, falling back to 0 (first option
            // highlighted) if the call fails.
            try { now = cur.call(); } catch (Exception ignored) {}
            new AlertDialog.Builder(a).setTitle(label)
                .setSingleChoiceItems(opts, now, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // cb stores the choice first, then the label is updated in place so the
                        // row shows the new option without rebuilding the page; dismissing right
                        // away makes one tap both choose and close.
                        cb.onPick(which);
                        value.setText(opts[which]);
                        d.dismiss();
                    }
                }).show();
        } });
        return r;
    }

    /** − N + stepper for a numeric setting */
    static LinearLayout stepperRow(MainActivity a, String label, final String key, final int min, final int max, final int def) {
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 6));
        r.addView(Ui.text(a, label, 15, Ui.INK, false), Ui.lpW(1));
        // The number is read once at build time; the buttons below re-read PrintCfg on every tap
        // rather than parsing this label.
        final TextView val = Ui.text(a, "" + PrintCfg.num(a, key, def), 16, Ui.INK, true);
        val.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0);
        android.widget.Button mi = Ui.smallButton(a, "−", Ui.GREY);
        mi.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clamps only at min: with min 0 and a stored 0, the tap computes -1, Math.max gives
            // 0, and 0 is written again.
            int nv = Math.max(min, PrintCfg.num(a, key, def) - 1);
            PrintCfg.setNum(a, key, nv); val.setText("" + nv); } });
        android.widget.Button pl = Ui.smallButton(a, "+", Ui.GREY);
        pl.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clamps only at max: for topSpaces (max 10), a stored 10 plus 1 gives 11, and
            // Math.min brings it back to 10.
            int nv = Math.min(max, PrintCfg.num(a, key, def) + 1);
            PrintCfg.setNum(a, key, nv); val.setText("" + nv); } });
        r.addView(mi); r.addView(val); r.addView(pl);
        return r;
    }

    /** Main page: the defaults (key-backed) plus links to the sub-editors */
    public static View create(final MainActivity a) {
        a.setHelpKey("invoiceprint");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("ip.title")));

        // Regular / thermal pills; thermal opens the print settings screen
        android.widget.Button[] dp = Ui.pillPair(a, Str.t("ip.regular"),
                Str.t("ui.thermal"));
        // Pill 0 (regular) is painted as selected; only the thermal pill gets a click listener,
        // and it opens the same SettingsPrintScr page as the theme row below.
        Ui.paintPills(dp, 0);
        dp[1].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return SettingsPrintScr.create(aa); } }); } });
        p.addView(Ui.pillRow(a, dp));
        p.addView(switchRow(a, Str.t("ip.make.default"), "regularDefault", true));

        // ---- Regular printing ----
        p.addView(band(a, Str.t("ip.themes")));
        p.addView(navRow(a, Str.t("ip.change.theme"), null, new Runnable() { @Override public void run() {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return SettingsPrintScr.create(aa); } }); } }));
        // The index saved under textSize must match this four-entry array, 0 for small through 3
        // for extra large; PrintCfg.textSize supplies the index the row shows.
        p.addView(pickRow(a, Str.t("ip.text.size"), new String[]{Str.t("ip.size.small"),
                Str.t("ip.size.medium"), Str.t("ip.size.large"), Str.t("ip.size.xlarge")},
                new Callable<Integer>() { @Override public Integer call() { return PrintCfg.textSize(a); } },
                new IntCb() { @Override public void onPick(int v) { PrintCfg.setNum(a, "textSize", v); } }));
        // These labels are fixed strings, not passed through Str.t; index 0 is A4 and 1 is A5.
        p.addView(pickRow(a, Str.t("ip.page.size"), new String[]{
                "A4 (210 × 297 mm)", "A5 (148 × 210 mm)"},
                new Callable<Integer>() { @Override public Integer call() { return PrintCfg.pageSize(a); } },
                new IntCb() { @Override public void onPick(int v) { PrintCfg.setNum(a, "pageSize", v); } }));
        p.addView(pickRow(a, Str.t("ip.orientation"), new String[]{Str.t("ip.portrait"),
                Str.t("ip.landscape")},
                new Callable<Integer>() { @Override public Integer call() { return PrintCfg.orient(a); } },
                new IntCb() { @Override public void onPick(int v) { PrintCfg.setNum(a, "orient", v); } }));

        p.addView(band(a, Str.t("ip.company.info")));
        p.addView(switchRow(a, Str.t("ip.repeat.header"), "repeatHeader", true));
        p.addView(switchRow(a, Str.t("ip.company.name"), "companyName", true));
        // Name size offers three options, so its stored index runs 0 to 2, unlike text size's 0 to
        // 3.
        p.addView(pickRow(a, Str.t("ip.name.size"), new String[]{Str.t("ip.size.small"),
                Str.t("ip.size.medium"), Str.t("ip.size.large")},
                new Callable<Integer>() { @Override public Integer call() { return PrintCfg.nameSize(a); } },
                new IntCb() { @Override public void onPick(int v) { PrintCfg.setNum(a, "nameSize", v); } }));
        p.addView(switchRow(a, Str.t("ip.logo"), "logo", true));
        p.addView(switchRow(a, Str.t("ip.address"), "address", true));
        p.addView(switchRow(a, Str.t("ip.email"), "email", true));
        p.addView(switchRow(a, Str.t("ip.phone"), "phone", true));
        p.addView(switchRow(a, Str.t("ip.tin"), "tin", true));
        // Top spaces steps between 0 and 10 and shows 0 while unset.
        p.addView(stepperRow(a, Str.t("ip.top.spaces"), "topSpaces", 0, 10, 0));

        // origDup and payMode are the only switches on this page that start off; all the others
        // default to on.
        p.addView(switchRow(a, Str.t("ip.orig.dup"), "origDup", false));
        // The factory defers building, so txnNames runs with the activity the push hands it rather
        // than the one passed to create.
        p.addView(navRow(a, Str.t("ip.txn.names"), null, new Runnable() { @Override public void run() {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return txnNames(aa); } }); } }));

        p.addView(band(a, Str.t("ip.totals.taxes")));
        // Minimum rows steps between 0 and 20 and shows 1 while unset.
        p.addView(stepperRow(a, Str.t("ip.min.rows"), "minRows", 0, 20, 1));
        p.addView(navRow(a, Str.t("ip.table.custom"), null, new Runnable() { @Override public void run() {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return itemTable(aa); } }); } }));
        p.addView(switchRow(a, Str.t("ip.total.qty"), "totalQty", true));
        p.addView(switchRow(a, Str.t("ip.decimal"), "decimal", true));
        p.addView(switchRow(a, Str.t("ip.received"), "received", true));
        p.addView(switchRow(a, Str.t("ip.balance"), "balance", true));
        p.addView(switchRow(a, Str.t("ip.party.balance"), "partyBal", true));
        p.addView(switchRow(a, Str.t("ip.tax.details"), "taxDetails", true));
        p.addView(switchRow(a, Str.t("ip.grouping"), "grouping", true));
        // How "amount in words" reads
        p.addView(pickRow(a, Str.t("ip.words.format"), new String[]{
                Str.t("ip.words.en"), Str.t("ip.words.ur")},
                new Callable<Integer>() { @Override public Integer call() { return PrintCfg.wordsFmt(a); } },
                new IntCb() { @Override public void onPick(int v) { PrintCfg.setNum(a, "wordsFmt", v); } }));
        p.addView(switchRow(a, Str.t("ip.you.saved"), "youSaved", true));

        p.addView(band(a, Str.t("ip.footer")));
        p.addView(switchRow(a, Str.t("ip.print.desc"), "printDesc", true));
        p.addView(navRow(a, Str.t("ip.terms"), null, new Runnable() { @Override public void run() {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return termsEditor(aa); } }); } }));
        p.addView(switchRow(a, Str.t("ip.recv.by"), "recvBy", true));
        p.addView(switchRow(a, Str.t("ip.deliv.by"), "delivBy", true));
        p.addView(switchRow(a, Str.t("ip.sign.text"), "signText", true));
        p.addView(navRow(a, Str.t("ip.sign.custom"), null, new Runnable() { @Override public void run() {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                return signEditor(aa); } }); } }));
        p.addView(switchRow(a, Str.t("ip.pay.mode"), "payMode", false));

        // Each page in this class returns its column wrapped by Ui.scroll.
        return Ui.scroll(a, p);
    }

    /** Item-table column switches */
    public static View itemTable(final MainActivity a) {
        a.setHelpKey("invoiceprint");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("ip.table.custom")));
        // All four column switches default to on.
        p.addView(switchRow(a, Str.t("ip.col.num"), "colHash", true));
        p.addView(switchRow(a, Str.t("ip.col.unit"), "colUnit", true));
        p.addView(switchRow(a, Str.t("ip.col.rate"), "colRate", true));
        p.addView(switchRow(a, Str.t("ip.col.disc"), "colDisc", true));
        return Ui.scroll(a, p);
    }

    /** Per-transaction caption overrides; a blank one shows no value on its row */
    public static View txnNames(final MainActivity a) {
        a.setHelpKey("invoiceprint");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("ip.txn.names")));
        // Each entry pairs a key suffix, stored as txn.<suffix> in PrintCfg, with the caption used
        // for the row label and the dialog title.
        final String[][] rows = {
            {"sale", Str.t("vf.sale")}, {"purchase", Str.t("ui.purchase")},
            {"estimate", Str.t("ui.estimate.quotation")},
            {"paymentIn", Str.t("ui.payment.in")}, {"paymentOut", Str.t("ui.payment.out")}};
        for (final String[] e : rows) {
            // The saved override becomes the row's sub-text; an empty string passes null so navRow
            // adds no value text.
            String cur = PrintCfg.str(a, "txn." + e[0], "");
            p.addView(navRow(a, e[1], cur.isEmpty() ? null : cur, new Runnable() {
                @Override public void run() {
                    final EditText in = Ui.input(a, e[1], false);
                    // The field is refilled from PrintCfg on each tap, not from cur, so it shows
                    // the latest saved text.
                    in.setText(PrintCfg.str(a, "txn." + e[0], ""));
                    new AlertDialog.Builder(a).setTitle(e[1]).setView(in)
                        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Input is trimmed, so a space-only entry saves an empty override,
                                // which then shows no value on the row.
                                PrintCfg.setStr(a, "txn." + e[0], in.getText().toString().trim());
                                // Row sub-texts are fixed when the page is built, so after saving,
                                // the page is popped and pushed again to rebuild every row with
                                // fresh values.
                                a.back();
                                a.push(new MainActivity.SF() { @Override public View create(MainActivity aa) {
                                    return txnNames(aa); } });
                            }
                        }).setNegativeButton(Str.t("ui.cancel"), null).show();
                }
            }));
        }
        return Ui.scroll(a, p);
    }

    /**
     * Full-page editor for the terms text: loads PrintCfg.terms, and the button saves the trimmed
     * text under terms, shows a toast and goes back; leaving any other way saves nothing.
     */
    public static View termsEditor(final MainActivity a) {
        a.setHelpKey("invoiceprint");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("ip.terms")));
        p.addView(Ui.small(a, Str.t("ip.terms.hint")));
        final EditText in = Ui.input(a, Str.t("ip.terms"), false);
        in.setText(PrintCfg.terms(a));
        in.setMinLines(5);
        p.addView(in);
        android.widget.Button save = Ui.bigButton(a, Str.t("ui.save.3"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            PrintCfg.setStr(a, "terms", in.getText().toString().trim());
            Ui.toast(a, Str.t("toast.saved")); a.back(); } });
        p.addView(save);
        return Ui.scroll(a, p);
    }

    /**
     * Same flow as termsEditor for the signature caption, stored under signCustom and loaded
     * through PrintCfg.signCustom, but without the hint text or the minimum line count.
     */
    public static View signEditor(final MainActivity a) {
        a.setHelpKey("invoiceprint");
        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("ip.sign.custom")));
        final EditText in = Ui.input(a, Str.t("ip.sign.custom"), false);
        in.setText(PrintCfg.signCustom(a));
        p.addView(in);
        android.widget.Button save = Ui.bigButton(a, Str.t("ui.save.3"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            PrintCfg.setStr(a, "signCustom", in.getText().toString().trim());
            Ui.toast(a, Str.t("toast.saved")); a.back(); } });
        p.addView(save);
        return Ui.scroll(a, p);
    }
}
