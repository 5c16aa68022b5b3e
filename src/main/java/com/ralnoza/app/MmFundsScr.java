/*
 * Builds the funds screen of the money module as one scrollable page: cash and bank totals, one
 * tappable card per fund with its balance, the most recent cash counts, and the stored zakat
 * statement. It reads all figures from the MmCore returned by MmUi.core. The two writes, adding a
 * fund and recording a cash count, open MmUi.form dialogs. Their submit runnables call MmCore and,
 * when okOrToast accepts the result, dismiss the form and call a.refresh() so the page is rebuilt
 * with new figures. Tapping a fund card pushes fundDetail, which lists that fund's incoming
 * receipts and outgoing expense legs from traceFund.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Money-pool balances, fund editor + fund-flow trace, cash count and the
 *  standing zakat statement. */
public class MmFundsScr {

    /**
     * Registers the help key before building anything, then assembles the page top to bottom and
     * wraps it in a scroll view as the screen's root.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("mm-funds");
        final MmCore c = MmUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, MmUi.S("mm.funds")));
        MmUi.readonlyBanner(a, p, c);

        MmUi.kv(a, p, MmUi.S("mm.hub.cash.balance"), MmUi.money(c.cashBalance(null)));
        MmUi.kv(a, p, MmUi.S("mm.hub.bank.balance"), MmUi.money(c.bankBalance(null)));

        // The add-fund button, like the cash-count button below, is only added when canWrite() is
        // true, so read-only users see balances without any way to edit.
        if (c.canWrite()) {
            Button add = Ui.bigButton(a, MmUi.S("mm.funds.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fundEditor(a); } });
            p.addView(add);
        }

        // One balance slice per fund.
        for (final Map<String, Object> f : c.funds()) {
            LinearLayout card = Ui.compactCard(a);
            LinearLayout row = Ui.row(a);
            LinearLayout LL = Ui.col(a);
            LL.setLayoutParams(Ui.lpW(1));
            LL.addView(Ui.text(a, MmUi.str(f.get("name")), 17, Ui.INK, true));
            StringBuilder sub = new StringBuilder(MmUi.entityName(MmUi.str(f.get("entity"))));
            sub.append(" • ").append(MmUi.str(f.get("fundType")));
            if (MmUi.tru(f.get("restricted"))) sub.append(" • ").append(MmUi.S("mm.restricted"));
            if (!MmUi.str(f.get("purposeText")).isEmpty()) sub.append(" • ").append(MmUi.str(f.get("purposeText")));
            LL.addView(Ui.small(a, sub.toString()));
            row.addView(LL);
            // Each card's balance is fetched separately through fundBalance using the fund's id as
            // a string.
            TextView amt = Ui.text(a, MmUi.money(c.fundBalance(MmUi.str(f.get("id")))), 17, Ui.BLUE, true);
            amt.setGravity(Gravity.END); row.addView(amt);
            card.addView(row);
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The pushed factory keeps the captured fund map f and reads its id when the
                    // detail screen is created, not when the list is built.
                    a.push(new MainActivity.SF() { public View create(MainActivity aa) { return fundDetail(aa, MmUi.str(f.get("id"))); } });
                }
            });
            p.addView(card);
        }

        // ── Cash count (latest seven) ──
        p.addView(MmUi.section(a, MmUi.S("mm.cashcount")));
        List<Map<String, Object>> counts = c.live("cashCounts");
        // Walks backwards from the end of the list and stops after seven entries, so the last
        // entries appear first. Example: with 10 counts, size - 7 = 3, indices 9 down to 3 are
        // shown, and i = 2 breaks. With fewer than seven, size - 7 is negative and every entry is
        // shown.
        for (int i = counts.size() - 1; i >= 0; i--) {
            if (i < counts.size() - 7) break;
            Map<String, Object> cc = counts.get(i);
            LinearLayout card = Ui.compactCard(a);
            MmUi.kv(a, card, MmUi.S("mm.date"), MmUi.str(cc.get("dateISO")));
            MmUi.kv(a, card, MmUi.S("mm.cashcount.counted"), MmUi.money(MmUi.lng(cc.get("countedPaisa"))));
            MmUi.kv(a, card, MmUi.S("mm.cashcount.system"), MmUi.money(MmUi.lng(cc.get("systemPaisa"))));
            // The difference is green only when it is exactly zero. Any surplus or shortfall shows
            // in red.
            card.addView(Ui.text(a, MmUi.S("mm.cashcount.diff") + ": "
                    + MmUi.money(MmUi.lng(cc.get("diffPaisa"))), 15,
                    MmUi.lng(cc.get("diffPaisa")) == 0 ? Ui.GREEN : Ui.RED, true));
            p.addView(card);
        }
        if (c.canWrite()) {
            Button cb = Ui.primaryButton(a, MmUi.S("mm.cashcount.do"));
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A one-element array lets the form's build callback hand the created field to
                    // the submit runnable. This only works if build runs before submit.
                    final EditText[] counted = new EditText[1];
                    MmUi.form(a, MmUi.S("mm.cashcount"), new MmUi.FormBody() {
                        public void build(LinearLayout l) {
                            // This system balance is just a hint computed when the form opens. The
                            // diffPaisa shown after saving comes from the record that cashCount
                            // returns.
                            l.addView(Ui.small(a, MmUi.S("mm.cashcount.system")
                                    + ": " + MmUi.money(c.cashBalance(null))));
                            counted[0] = MmUi.field(a, l, MmUi.S("mm.cashcount.counted"), "", true);
                        }
                    }, new Runnable() { public void run() {
                        // The entered rupees are converted to paisa and dated today. The toast
                        // then reads diffPaisa from res.record.
                        MmCore.Result res = c.cashCount(MmCore.draft(
                                "countedPaisa", MmUi.rupeesToPaisa(counted[0]),
                                "dateISO", MmUi.today()), MmUi.user(c));
                        // Only on success is the form dismissed and the page refreshed. Otherwise
                        // the form stays open with the entered value.
                        if (MmUi.okOrToast(a, res)) {
                            MmUi.dismissForm();
                            Ui.toast(a, MmUi.S("mm.cashcount.diff") + ": "
                                    + MmUi.money(MmUi.lng(res.record.get("diffPaisa"))));
                            a.refresh();
                        }
                    } });
                }
            });
            p.addView(cb);
        }

        // ── Standing zakat statement ──
        p.addView(MmUi.section(a, MmUi.S("mm.zakat.statement")));
        LinearLayout zc = Ui.card(a);
        // A missing or empty setting shows a dash instead of quote marks around nothing.
        String stmt = MmUi.str(c.settings().get("zakatStatement"));
        zc.addView(Ui.text(a, stmt.isEmpty() ? "—" : "«" + stmt + "»", 15, Ui.INK, false));
        zc.addView(Ui.small(a, MmUi.S("mm.set.zakat.declared") + ": "
                + (MmUi.tru(c.settings().get("zakatEligibleDeclared")) ? "✓" : "—")));
        p.addView(zc);

        return Ui.scroll(a, p);
    }

    /** Fund detail: running balance + full in/out trace. */
    static View fundDetail(final MainActivity a, final String fundId) {
        final MmCore c = MmUi.core(a);
        LinearLayout p = Ui.page(a);
        Map<String, Object> fund = c.fundById(fundId);
        p.addView(MmUi.head(a, fund != null ? MmUi.str(fund.get("name")) : MmUi.S("mm.fund")));
        if (fund == null) { p.addView(Ui.label(a, MmUi.S("mm.err.not_found"))); return Ui.scroll(a, p); }
        Map<String, Object> tr = c.traceFund(fundId);
        MmUi.kv(a, p, MmUi.S("mm.entity"), MmUi.entityName(MmUi.str(fund.get("entity"))));
        // The balance here comes from the trace result, not from fundBalance as on the list
        // screen.
        MmUi.kv(a, p, MmUi.S("mm.balance"), MmUi.money(MmUi.lng(tr.get("balancePaisa"))));
        if (!MmUi.str(fund.get("purposeText")).isEmpty())
            MmUi.kv(a, p, MmUi.S("mm.purpose"), MmUi.str(fund.get("purposeText")));

        p.addView(MmUi.section(a, MmUi.S("mm.funds.trace")));
        p.addView(Ui.text(a, MmUi.S("mm.inv.in"), 15, Ui.GREEN, true));
        for (Map<String, Object> ir : MmUi.listOf(tr.get("inRows"))) {
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, MmUi.str(ir.get("receiptNo")) + " — "
                    + MmCore.sourceName(MmUi.str(ir.get("source"))), 15, Ui.INK, true));
            card.addView(Ui.small(a, MmUi.str(ir.get("dateISO")) + " • "
                    + (MmUi.tru(ir.get("anonymous")) ? MmUi.S("mm.income.anonymous")
                        : MmUi.str(ir.get("donorName")))
                    + " • " + MmUi.money(MmUi.lng(ir.get("amountPaisa")))));
            p.addView(card);
        }
        p.addView(Ui.text(a, MmUi.S("mm.inv.out"), 15, Ui.RED, true));
        for (Map<String, Object> or : MmUi.listOf(tr.get("outRows"))) {
            // Each out row wraps its expense map. The amount shown is the row's own legPaisa,
            // while the voucher, category and date come from the wrapped expense.
            Map<String, Object> ex = MmUi.mapOf(or.get("expense"));
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, MmUi.str(ex.get("voucherNo")) + " — "
                    + MmUi.catName(c, MmUi.str(ex.get("categoryId"))), 15, Ui.INK, true));
            card.addView(Ui.small(a, MmUi.str(ex.get("dateISO")) + " • "
                    + MmUi.money(MmUi.lng(or.get("legPaisa")))));
            p.addView(card);
        }
        return Ui.scroll(a, p);
    }

    static void fundEditor(final MainActivity a) {
        final MmCore c = MmUi.core(a);
        // entSel and typeSel are one-element arrays so the pickers can write the chosen index
        // back. Both default to the first option.
        final String[] entNames = {MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
        final int[] entSel = { 0 };
        // These raw type keys are what gets stored, and the picker shows them untranslated. The
        // list cards also append fundType as stored.
        final String[] types = { "general", "zakat", "sadaqah", "construction", "other" };
        final int[] typeSel = { 0 };
        final EditText[] name = new EditText[1], purpose = new EditText[1];
        final CheckBox[] restricted = new CheckBox[1];
        MmUi.form(a, MmUi.S("mm.funds.add"), new MmUi.FormBody() {
            public void build(LinearLayout l) {
                MmUi.picker(a, l, MmUi.S("mm.entity"), entNames, entSel, null);
                name[0] = MmUi.field(a, l, MmUi.S("mm.name"), "", false);
                // This picker chooses the fund type, although it uses the category label.
                MmUi.picker(a, l, MmUi.S("mm.category"), types, typeSel, null);
                purpose[0] = MmUi.field(a, l, MmUi.S("mm.purpose"), "", false);
                restricted[0] = new CheckBox(a);
                restricted[0].setText(MmUi.S("mm.restricted"));
                restricted[0].setTextColor(Ui.INK);
                l.addView(restricted[0]);
            }
        }, new Runnable() { public void run() {
            // Entity index 0 maps to MOSQUE and any other index to MADRASA. Name and purpose are
            // trimmed before the draft is sent to addFund.
            MmCore.Result res = c.addFund(MmCore.draft(
                    "entity", entSel[0] == 0 ? "MOSQUE" : "MADRASA",
                    "name", name[0].getText().toString().trim(),
                    "fundType", types[typeSel[0]],
                    "purposeText", purpose[0].getText().toString().trim(),
                    "restricted", restricted[0].isChecked()), MmUi.user(c));
            if (MmUi.okOrToast(a, res)) { MmUi.dismissForm(); Ui.toast(a, MmUi.S("mm.saved")); a.refresh(); }
        } });
    }
}
