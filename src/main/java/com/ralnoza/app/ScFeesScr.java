/*
 * Builds the school fees screens: a main page with reconciliation totals, fee heads, fee
 * structures, challans and payments, and a defaulters page with parent reminders. Every list and
 * total is read from the ScCore returned by ScUi.core when the page is built. Changes go through
 * MmUi forms whose submit Runnables call ScCore methods, show failures through okOrToast, and then
 * refresh or push another screen. The accrue, add, generate and pay controls appear only when
 * canFinance holds, and reminder logging only when canWrite holds. Money is kept in paisa, and
 * rupee entries are multiplied by 100 and rounded.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** School fees: reconciliation, fee heads and structures, challans, collection,
 *  defaulters and the reminder sent to parents. */
public class ScFeesScr {
    /**
     * Payment methods for the pay form's picker. The picker stores a position in mSel, and payForm
     * sends METHODS at that position, so the array order is also the picker order.
     */
    static final String[] METHODS = {"cash", "bank", "digital"};

    @SuppressWarnings("unchecked")
    public static View create(final MainActivity A) {
        A.setHelpKey("sc-fees");
        final ScCore sc = ScUi.core(A);
        LinearLayout col = Ui.page(A);
        col.addView(MmUi.head(A, ScUi.S("sc.fees")));
        ScUi.readonlyBanner(A, col, sc);

        // ---- reconciliation: fees demanded vs fees collected ----
        final Map<String, Object> rec = sc.reconcileFees();
        LinearLayout reconCard = Ui.card(A);
        MmUi.kv(A, reconCard, ScUi.S("sc.challans"), ScUi.money(ScUi.lng(rec.get("challanTotalPaisa"))));
        MmUi.kv(A, reconCard, ScUi.S("sc.kpi.collection"), ScUi.money(ScUi.lng(rec.get("paidPaisa"))));
        MmUi.kv(A, reconCard, ScUi.S("sc.kpi.outstanding"), ScUi.money(ScUi.lng(rec.get("outstandingPaisa"))));
        MmUi.kv(A, reconCard, ScUi.S("sc.reconciled"),
                ScUi.tru(rec.get("reconciled")) ? "✓" : "✗");
        col.addView(reconCard);

        // ---- fee engine ----
        if (sc.canFinance()) {
            Button accrue = Ui.bigButton(A, "⏰ " + ScUi.S("sc.accrue"), Ui.BTN_BG);
            accrue.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Accrues late fees as of today's date for the current user. The toast reports the
                // result's updated count and the added amount in paisa.
                ScCore.Result r = sc.accrueLateFees(ScUi.today(), ScUi.user(sc));
                Ui.toast(A, ScUi.S("sc.accrue") + ": " + r.updated + " • "
                        + ScUi.money(r.addedPaisa));
                A.refresh();
            } });
            col.addView(accrue);
        }
        // Uses the same permission test as the accrue button. The two buttons share one row, and
        // chipLp gets true for the first chip and false for the second.
        if (sc.canFinance()) {
            LinearLayout row = Ui.row(A);
            Button h = Ui.primaryButton(A, "＋ " + ScUi.S("sc.fee.head"));
            h.setLayoutParams(Ui.chipLp(A, true));
            h.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { headForm(A, sc); } });
            row.addView(h);
            Button s = Ui.primaryButton(A, "＋ " + ScUi.S("sc.fee.structure"));
            s.setLayoutParams(Ui.chipLp(A, false));
            s.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { structureForm(A, sc); } });
            row.addView(s);
            col.addView(row);
        }

        col.addView(MmUi.section(A, ScUi.S("sc.fee.heads")));
        // Lists each fee head as its code followed by its Urdu and English names.
        for (Object o : sc.live("feeHeads")) {
            Map m = (Map) o;
            col.addView(Ui.label(A, "• " + ScUi.str(m.get("code")) + " — "
                    + ScUi.str(m.get("nameUr")) + " / " + ScUi.str(m.get("nameEn"))));
        }
        col.addView(MmUi.section(A, ScUi.S("sc.fee.structures")));
        for (Object o : sc.live("feeStructures")) {
            // Kept final so the generate handler can read this structure's id when it is clicked.
            final Map sm = (Map) o;
            LinearLayout c = Ui.compactCard(A);
            c.addView(Ui.text(A, ScUi.str(sm.get("name")) + " • "
                    + ScUi.money(ScUi.lng(sm.get("totalPaisa"))), 15, Ui.INK, true));
            c.addView(Ui.small(A, ScUi.className(sc, ScUi.str(sm.get("classId"))) + " • "
                    + ScUi.str(sm.get("periodLabel"))));
            if (sc.canFinance()) {
                Button g = Ui.bigButton(A, ScUi.S("sc.challan.generate"), Ui.BTN_BG);
                g.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The due date is asked for here: overdue status and late fees read it.
                    final EditText[] due = new EditText[1];
                    // The form's build step creates the due field, and the submit Runnable reads
                    // it later through the one-element array.
                    MmUi.form(A, ScUi.S("sc.challan.generate"), new MmUi.FormBody() { public void build(LinearLayout f) {
                        due[0] = MmUi.field(A, f, ScUi.S("sc.due") + " (YYYY-MM-DD)", "", false);
                    } }, new Runnable() { public void run() {
                    // Sends the structure id and the trimmed due-date text without checking it
                    // here. Whether the form closes depends only on okOrToast's verdict on the
                    // result.
                    ScCore.Result r = sc.generateChallans(ScCore.draft("structureId", sm.get("id"),
                            "dueDateISO", due[0].getText().toString().trim()), ScUi.user(sc));
                    if (ScUi.okOrToast(A, r)) {
                        MmUi.dismissForm();
                        // A null created list is reported as 0 challans generated.
                        Ui.toast(A, ScUi.S("sc.challan.generated") + ": "
                                + (r.created == null ? 0 : r.created.size()));
                        A.refresh();
                    }
                    } });
                } });
                c.addView(g);
            }
            col.addView(c);
        }

        col.addView(MmUi.section(A, ScUi.S("sc.challans")));
        for (Object o : sc.live("challans")) {
            final Map ch = (Map) o;
            // Gets this challan's paid and balance amounts. paidPaisa is shown on the card, and
            // balancePaisa decides whether a pay button is added.
            Map b = sc.challanBalance(ch);
            LinearLayout c = Ui.compactCard(A);
            c.addView(Ui.text(A, ScUi.str(ch.get("challanNo")) + " • "
                    + ScUi.studentName(sc, ScUi.str(ch.get("studentId"))), 15, Ui.INK, true));
            c.addView(Ui.small(A, ScUi.money(ScUi.lng(ch.get("totalPaisa")))
                    + " • " + ScUi.S("sc.paid") + " " + ScUi.money(ScUi.lng(b.get("paidPaisa")))
                    + " • " + ScUi.str(ch.get("status"))
                    + " • " + ScUi.S("sc.due") + " " + ScUi.str(ch.get("dueDateISO"))));
            // This challan as a shareable document/text.
            final List<String> chLines = new ArrayList<String>();
            // Repeats the card's two lines so the shared document and the shared text match what
            // the card shows.
            chLines.add(ScUi.str(ch.get("challanNo")) + " • "
                    + ScUi.studentName(sc, ScUi.str(ch.get("studentId"))));
            chLines.add(ScUi.money(ScUi.lng(ch.get("totalPaisa"))) + " • "
                    + ScUi.S("sc.paid") + " " + ScUi.money(ScUi.lng(b.get("paidPaisa")))
                    + " • " + ScUi.str(ch.get("status"))
                    + " • " + ScUi.S("sc.due") + " " + ScUi.str(ch.get("dueDateISO")));
            // The share bar gets a Maker that renders the lines as a document and a Runnable that
            // shares them as plain text, both built from chLines.
            c.addView(ShareUi.bar(A, new DocRender.Maker() { public DocRender.Doc make() {
                return Docs.linesDoc(A, ScUi.S("sc.challans"), "sc-challan", chLines);
            } }, new Runnable() { public void run() {
                DocRender.shareText(A, ScUi.S("sc.challans"), Docs.linesText(ScUi.S("sc.challans"), chLines));
            } }));
            // A challan with a balance of 0, such as one paid in full, gets no pay button.
            if (sc.canFinance() && ScUi.lng(b.get("balancePaisa")) > 0) {
                Button pay = Ui.bigButton(A, ScUi.S("sc.pay"), Ui.BTN_BG);
                pay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { payForm(A, sc, ch); } });
                c.addView(pay);
            }
            col.addView(c);
        }

        col.addView(MmUi.section(A, ScUi.S("sc.collection")));
        for (Object o : sc.live("feePayments")) {
            final Map p = (Map) o;
            LinearLayout c = Ui.compactCard(A);
            c.addView(Ui.text(A, ScUi.str(p.get("receiptNo")) + " • "
                    + ScUi.money(ScUi.lng(p.get("amountPaisa"))) + " • " + ScUi.str(p.get("method")),
                    15, Ui.INK, true));
            c.addView(Ui.small(A, ScUi.studentName(sc, ScUi.str(p.get("studentId")))
                    + " • " + ScUi.str(p.get("status"))));
            // Tapping a payment card pushes its receipt screen, looked up by the payment id.
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                A.push(new MainActivity.SF() { public View create(MainActivity app) {
                    return ScReceiptScr.create(app, ScUi.str(p.get("id")));
                } });
            } });
            col.addView(c);
        }

        // ---- defaulters + parent reminder ----
        Button def = Ui.bigButton(A, "⚠ " + ScUi.S("sc.defaulters"), Ui.BTN_BG);
        // Opens the defaulters page as a pushed screen, built with the MainActivity that push
        // supplies.
        def.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            A.push(new MainActivity.SF() { public View create(MainActivity app) {
                return defaulters(app);
            } });
        } });
        col.addView(def);
        return Ui.scroll(A, col);
    }

    @SuppressWarnings("unchecked")
    public static View defaulters(final MainActivity A) {
        A.setHelpKey("sc-defaulters");
        final ScCore sc = ScUi.core(A);
        LinearLayout col = Ui.page(A);
        col.addView(MmUi.head(A, "⚠ " + ScUi.S("sc.defaulters")));

        List<String[]> rows = new ArrayList<String[]>();
        for (Map<String, Object> d : sc.defaulters()) {
            // Five cells, in the same order as the five headers passed to MmUi.table. The last
            // cell holds a warning mark only when the entry is flagged overdue.
            rows.add(new String[] {
                    ScUi.studentName(sc, ScUi.str(d.get("studentId"))),
                    ScUi.str(d.get("challanNo")),
                    ScUi.str(d.get("dueDateISO")),
                    ScUi.money(ScUi.lng(d.get("balancePaisa"))),
                    ScUi.tru(d.get("overdue")) ? "⚠" : "" });
        }
        MmUi.table(A, col, new String[] {
                ScUi.S("sc.students"), ScUi.S("sc.challan.no"),
                ScUi.S("sc.due"), ScUi.S("sc.kpi.outstanding"), "" }, rows);
        // With no defaulters, the table has no rows, so a "no records" label follows it.
        if (rows.isEmpty()) col.addView(Ui.label(A, ScUi.S("sc.no.records")));

        col.addView(MmUi.section(A, ScUi.S("sc.reminder")));
        // Iterates the second defaulters call as plain objects and casts each to a map.
        for (Object o : sc.defaulters()) {
            final Map<String, Object> d = (Map<String, Object>) o;
            // Builds the reminder for this defaulter. Its text is shown on the card and is the
            // only line shared.
            final Map<String, Object> rem = sc.feeReminderText(d);
            LinearLayout c = Ui.compactCard(A);
            c.addView(Ui.text(A, ScUi.studentName(sc, ScUi.str(d.get("studentId")))
                    + " • " + ScUi.money(ScUi.lng(d.get("balancePaisa"))), 15, Ui.INK, true));
            c.addView(Ui.small(A, ScUi.str(rem.get("text"))));
            final List<String> remLines = new ArrayList<String>();
            remLines.add(ScUi.str(rem.get("text")));
            c.addView(ShareUi.bar(A, new DocRender.Maker() { public DocRender.Doc make() {
                return Docs.linesDoc(A, ScUi.S("sc.reminder"), "sc-reminder", remLines);
            } }, new Runnable() { public void run() {
                DocRender.shareText(A, ScUi.S("sc.reminder"), Docs.linesText(ScUi.S("sc.reminder"), remLines));
            } }));
            if (sc.canWrite()) {
                Button log = Ui.bigButton(A, "✓ log", Ui.BTN_BG);
                log.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Records a fee_reminder message for the student with channel wa.me and status
                    // sent_manual. The toast follows without reading the logMessage result.
                    sc.logMessage(ScCore.draft("kind", "fee_reminder",
                            "personId", d.get("studentId"), "channel", "wa.me",
                            "text", rem.get("text"), "status", "sent_manual"), ScUi.user(sc));
                    Ui.toast(A, "✓");
                } });
                c.addView(log);
            }
            col.addView(c);
        }
        return Ui.scroll(A, col);
    }

    /**
     * Asks for a code and Urdu and English names, then submits the trimmed values to addFeeHead.
     * The form closes and the page refreshes only when okOrToast accepts the result.
     */
    static void headForm(final MainActivity A, final ScCore sc) {
        final EditText[] f = new EditText[3];
        MmUi.form(A, ScUi.S("sc.fee.head"), new MmUi.FormBody() {
            public void build(LinearLayout col) {
                f[0] = MmUi.field(A, col, ScUi.S("sc.code"), "", false);
                f[1] = MmUi.field(A, col, ScUi.S("sc.name") + " (Ur)", "", false);
                f[2] = MmUi.field(A, col, ScUi.S("sc.name") + " (En)", "", false);
            }
        }, new Runnable() { public void run() {
            ScCore.Result r = sc.addFeeHead(ScCore.draft("code", f[0].getText().toString().trim(),
                    "nameUr", f[1].getText().toString().trim(), "nameEn", f[2].getText().toString().trim()),
                    ScUi.user(sc));
            if (ScUi.okOrToast(A, r)) { MmUi.dismissForm(); A.refresh(); }
        } });
    }

    @SuppressWarnings("unchecked")
    static void structureForm(final MainActivity A, final ScCore sc) {
        final List heads = sc.live("feeHeads");
        final List classes = sc.live("classes");
        final EditText[] f = new EditText[2];
        final EditText[] amt = new EditText[heads.size()];
        final int[] clsSel = {0};
        MmUi.form(A, ScUi.S("sc.fee.structure"), new MmUi.FormBody() {
            public void build(LinearLayout col) {
                f[0] = MmUi.field(A, col, ScUi.S("sc.name"), "", false);
                f[1] = MmUi.field(A, col, ScUi.S("sc.period.label"), "", false);
                // The class picker writes its chosen position into clsSel. withNone supplies the
                // list shown in the picker.
                MmUi.picker(A, col, ScUi.S("sc.classes"), ScSetupScr.withNone(sc, classes, "name"), clsSel, null);
                for (int i = 0; i < heads.size(); i++) {
                    Map h = (Map) heads.get(i);
                    amt[i] = MmUi.field(A, col, ScUi.str(h.get("nameUr")) + " (Rs)", "", true);
                }
            }
        }, new Runnable() { public void run() {
            List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < heads.size(); i++) {
                // Converts rupees to paisa, with unparsable input counting as 0.0. For example,
                // 250.5 becomes 25050.0, which rounds to 25050.
                long paisa = Math.round(MmUi.parseNum(amt[i], 0.0) * 100.0);
                // Only heads with a positive amount become lines, so heads left blank or set to 0
                // are left out of the structure.
                if (paisa > 0) lines.add(ScCore.draft("headId", ((Map) heads.get(i)).get("id"), "amountPaisa", paisa));
            }
            Map<String, Object> sp = ScCore.draft("name", f[0].getText().toString().trim(),
                    "periodLabel", f[1].getText().toString().trim(), "lines", lines);
            // Picker index 0 is "none"; real classes start at 1.
            if (clsSel[0] > 0) sp.put("classId", ((Map) classes.get(clsSel[0] - 1)).get("id"));
            // When no class is picked, the draft has no classId key at all.
            ScCore.Result r = sc.addFeeStructure(sp, ScUi.user(sc));
            if (ScUi.okOrToast(A, r)) { MmUi.dismissForm(); A.refresh(); }
        } });
    }

    @SuppressWarnings("unchecked")
    static void payForm(final MainActivity A, final ScCore sc, final Map<String, Object> ch) {
        final EditText[] f = new EditText[1];
        final int[] mSel = {0};
        MmUi.form(A, ScUi.S("sc.pay") + " " + ScUi.str(ch.get("challanNo")), new MmUi.FormBody() {
            public void build(LinearLayout col) {
                f[0] = MmUi.field(A, col, ScUi.S("sc.amount") + " (Rs)", "", true);
                MmUi.picker(A, col, ScUi.S("sc.method"), METHODS, mSel, null);
            }
        }, new Runnable() { public void run() {
            // A blank or unparsable amount is sent as 0 paisa. The method string comes from
            // METHODS at the picked position.
            final ScCore.Result r = sc.payChallan(ScCore.draft("challanId", ch.get("id"),
                    "amountPaisa", Math.round(MmUi.parseNum(f[0], 0.0) * 100.0), "method", METHODS[mSel[0]]),
                    ScUi.user(sc));
            if (ScUi.okOrToast(A, r)) {
                MmUi.dismissForm();
                // Open the receipt of the new payment.
                A.push(new MainActivity.SF() { public View create(MainActivity app) {
                    // r.record is the payment just created, and its id selects the receipt to
                    // show.
                    return ScReceiptScr.create(app, ScUi.str(r.record.get("id")));
                } });
            }
        } });
    }
}
