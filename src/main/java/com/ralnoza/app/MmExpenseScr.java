/*
 * Builds the expense screen: a list of stored expense records filtered by entity, a detail dialog
 * per record with approve, share and reverse actions, and an entry form. The form keeps its state
 * in one-element arrays so that anonymous handlers can write values the save handler reads later.
 * rebuildDyn replaces the category and fund pickers each time the entity changes, and stores the
 * rows it shows plus the selected indexes in those arrays. trySave sends the draft map to the
 * core. When the core reports zakat_blocked or fund_restricted and the user can approve, it asks
 * for a reason, adds it to the draft and submits once more.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Expenses: entity-tagged vouchers for mosque and madrasa. Zakat/fund rule violations are
 *  shown as a warning that an approver may override with a stated reason.
 *  The bill is kept as the picked image URI string in record.billPhoto. */
public class MmExpenseScr {
    /**
     * Static, so the chosen filter survives each call to create, such as after a refresh. It is
     * set from the entityButtons callback.
     */
    static int entityFilter = -1; // -1 all, 0 mosque, 1 madrasa

    /**
     * Rebuilds the whole list view on each call. The filter row and the add button come first,
     * then one card per record that passes entityFilter, all wrapped in a scroll view.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("mm-expense");
        final MmCore c = MmUi.core(a);
        LinearLayout col = Ui.page(a);
        col.addView(MmUi.head(a, MmUi.S("mm.expenses")));
        MmUi.readonlyBanner(a, col, c);

        // With withAll set, the callback receives 0 for All, 1 for Mosque and 2 for Madrasa, and
        // subtracting one maps these onto the filter values. For example, tapping Madrasa gives 2
        // - 1 = 1.
        col.addView(entityButtons(a, entityFilter, new MmUi.PickCb() {
            public void onPick(int i) { entityFilter = i - 1; a.refresh(); }
        }, true));
        // Only users with write rights get the add button, which opens the editor with no existing
        // record.
        if (c.canWrite()) {
            Button add = Ui.primaryButton(a, MmUi.S("mm.expense.add"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { editor(a, null); } });
            col.addView(add);
        }

        List<Map<String, Object>> list = c.live("expenses");
        int shown = 0;
        // Walks from the last element to the first, so records later in the list show at the top.
        for (int i = list.size() - 1; i >= 0; i--) {
            final Map<String, Object> e = list.get(i);
            String en = MmUi.str(e.get("entity"));
            // A record whose entity is neither MOSQUE nor MADRASA, such as SHARED, passes only
            // under the All filter (-1).
            if (entityFilter == 0 && !"MOSQUE".equals(en)) continue;
            if (entityFilter == 1 && !"MADRASA".equals(en)) continue;
            // Counts only the cards that passed the filter. It decides the empty message below.
            shown++;
            LinearLayout card = Ui.compactCard(a);
            LinearLayout top = Ui.row(a);
            LinearLayout detail = Ui.col(a);
            detail.setLayoutParams(Ui.lpW(1.0F));
            String tag = MmUi.str(e.get("voucherNo")) + " — " + MmUi.catName(c, MmUi.str(e.get("categoryId")));
            if (MmUi.tru(e.get("legacy"))) tag += "  " + MmUi.S("mm.legacy");
            detail.addView(Ui.text(a, tag, 16.0F, Ui.INK, true));
            StringBuilder sub = new StringBuilder(MmUi.entityName(en)).append(" • ").append(MmUi.str(e.get("dateISO")));
            if (!MmUi.str(e.get("payee")).isEmpty()) sub.append(" • ").append(MmUi.str(e.get("payee")));
            // The bill counts as missing when the value is null or an empty string.
            if (e.get("billPhoto") == null || MmUi.str(e.get("billPhoto")).isEmpty())
                sub.append(" • ").append(MmUi.S("mm.expense.bill.none"));
            detail.addView(Ui.small(a, sub.toString()));
            top.addView(detail);
            LinearLayout right = Ui.col(a);
            TextView amt = Ui.text(a, MmUi.money(MmUi.lng(e.get("amountPaisa"))), 16.0F, Ui.RED, true);
            amt.setGravity(Gravity.END);
            right.addView(amt);

            String stLbl = MmUi.statusName(MmUi.str(e.get("status")));
            // For pending records, have + 1 is the stage now waiting. For example, with 3 required
            // stages and one approval stored, the label reads "stage 2 of 3".
            if ("pending".equals(MmUi.str(e.get("status")))) {
                int need = c.requiredStages(MmUi.lng(e.get("amountPaisa")));
                int have = MmUi.listOf(e.get("approvals")).size();
                stLbl = stLbl + " — " + MmUi.S("mm.stage") + " " + (have + 1) + " " + MmUi.S("mm.of") + " " + need;
            }
            TextView st = Ui.text(a, stLbl, 12.0F, MmUi.statusColor(MmUi.str(e.get("status"))), true);
            st.setGravity(Gravity.END);
            right.addView(st);
            top.addView(right);
            card.addView(top);
            // e is captured per loop pass, so each card opens the detail of its own record.
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { detail(a, e); } });
            col.addView(card);
        }
        // Shown both when the list is empty and when the filter hid every record.
        if (shown == 0) col.addView(Ui.label(a, MmUi.S("mm.no.records")));
        return Ui.scroll(a, col);
    }

    /**
     * sel uses filter values: -1..1 with withAll, and 0..1 without it. idx turns a button position
     * into that scale so the matching button is highlighted.
     */
    static LinearLayout entityButtons(final MainActivity a, int sel, final MmUi.PickCb cb, boolean withAll) {
        LinearLayout row = Ui.row(a);
        String[] labels = withAll
            ? new String[]{MmUi.S("mm.all"), MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")}
            : new String[]{MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
        for (int i = 0; i < labels.length; i++) {
            // With withAll, position 0 (All) becomes -1, and positions 1 and 2 become 0 and 1.
            // Without it, positions map directly.
            final int idx = withAll ? (i - 1) : i;
            int bg = (idx == sel) ? Ui.PRIMARY : Ui.BTN_BG;
            Button b = Ui.bigButton(a, labels[i], bg);
            b.setLayoutParams(Ui.rowBtnLp(a));
            final int fi = i;
            // The callback always gets 1 for Mosque and 2 for Madrasa. Without withAll, 1 is
            // added, so callers can treat both layouts the same way.
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cb.onPick(withAll ? fi : fi + 1); } });
            row.addView(b);
        }
        return row;
    }

    /**
     * Shows one record as a key/value dialog. Approving, sharing and reversing act on the record's
     * id through the core, then refresh the activity.
     */
    static void detail(final MainActivity a, final Map<String, Object> e) {
        final MmCore c = MmUi.core(a);
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        TextView hd = Ui.text(a, MmUi.entityName(MmUi.str(e.get("entity"))), 22.0F, Ui.PRIMARY, true);
        hd.setGravity(Gravity.CENTER);
        col.addView(hd);
        TextView who = Ui.text(a, MmUi.entityHeader(c, MmUi.str(e.get("entity"))), 17.0F, Ui.INK, true);
        who.setGravity(Gravity.CENTER);
        col.addView(who);
        MmUi.kv(a, col, MmUi.S("mm.voucher"), MmUi.str(e.get("voucherNo")));
        MmUi.kv(a, col, MmUi.S("mm.entity"), MmUi.entityName(MmUi.str(e.get("entity"))));
        MmUi.kv(a, col, MmUi.S("mm.category"), MmUi.catName(c, MmUi.str(e.get("categoryId"))));
        MmUi.kv(a, col, MmUi.S("mm.amount"), MmUi.money(MmUi.lng(e.get("amountPaisa"))));
        MmUi.kv(a, col, MmUi.S("mm.expense.payee"), MmUi.str(e.get("payee")));
        // SHARED records show the stored split percentages and paisa amounts in place of a single
        // fund.
        if ("SHARED".equals(MmUi.str(e.get("entity")))) {
            java.util.Map<String, Object> sp = MmUi.mapOf(e.get("split"));
            MmUi.kv(a, col, MmUi.S("mm.split.mosque.pct"),
                MmCore.numStr(sp.get("mosquePct")) + "% — " + MmUi.money(MmUi.lng(sp.get("mosquePaisa"))));
            MmUi.kv(a, col, MmUi.S("mm.split.madrasa.pct"),
                MmCore.numStr(sp.get("madrasaPct")) + "% — " + MmUi.money(MmUi.lng(sp.get("madrasaPaisa"))));
            MmUi.kv(a, col, MmUi.S("mm.split.reason"), MmUi.str(sp.get("reason")));
        } else {
            MmUi.kv(a, col, MmUi.S("mm.fund"), MmUi.fundName(c, MmUi.str(e.get("fundId"))));
        }
        MmUi.kv(a, col, MmUi.S("mm.mode"), MmUi.modeName(MmUi.str(e.get("mode"))));
        MmUi.kv(a, col, MmUi.S("mm.date"), MmUi.str(e.get("dateISO")));
        MmUi.kv(a, col, MmUi.S("mm.expense.bill"),
            MmUi.S(e.get("billPhoto") != null && !MmUi.str(e.get("billPhoto")).isEmpty()
                ? "mm.expense.bill.attached" : "mm.expense.bill.none"));
        MmUi.kv(a, col, MmUi.S("mm.status"), MmUi.statusName(MmUi.str(e.get("status"))));
        // One line per stored approval, giving its stage number and who approved it.
        for (java.util.Map<String, Object> ap : MmUi.listOf(e.get("approvals")))
            col.addView(Ui.small(a, "✓ " + MmUi.S("mm.approvals") + " " + MmUi.S("mm.stage")
                + " " + MmCore.numStr(ap.get("stage")) + ": " + MmUi.str(ap.get("by"))));
        // The zakat override line appears only when the stored zakatOverride map has a reason.
        if (MmUi.mapOf(e.get("zakatOverride")).get("reason") != null)
            col.addView(Ui.small(a, "⚠ zakat override: " + MmUi.str(MmUi.mapOf(e.get("zakatOverride")).get("reason"))));
        if ("reversed".equals(MmUi.str(e.get("status"))))
            MmUi.kv(a, col, MmUi.S("mm.reverse.reason"), MmUi.str(e.get("reversalReason")));

        // A one-element holder lets the reverse handler below reach the dialog and dismiss it.
        final AlertDialog[] holder = new AlertDialog[1];
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(MmUi.S("mm.expense"))
            .setView(Ui.cappedScroll(a, col))
            .setNegativeButton(MmUi.S("mm.cancel"), null);
        // The approve button is added only for approvers and only while the record is pending.
        if (c.canApprove() && "pending".equals(MmUi.str(e.get("status")))) {
            b.setPositiveButton(MmUi.S("mm.approve"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    MmCore.Result r = c.approveRecord("expense", MmUi.str(e.get("id")), MmUi.user(c));
                    if (MmUi.okOrToast(a, r)) { Ui.toast(a, MmUi.S("mm.saved")); a.refresh(); }
                }
            });
        }
        // The dialog is shown before the share bar and reverse button are added. Because col is
        // already inside the dialog's view tree, views appended later still appear in it.
        holder[0] = b.create();
        holder[0].show();

        // Both callbacks rebuild the voucher text when they are called. The document version
        // splits it into lines, and the share version sends it as one string.
        col.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            List<String> lines = new ArrayList<String>();
            for (String ln : voucherText(c, e).split("\n")) lines.add(ln);
            return Docs.linesDoc(a, MmUi.S("mm.voucher") + " " + MmUi.str(e.get("voucherNo")), "mm-voucher", lines);
        }}, new Runnable() { public void run() {
            DocRender.shareText(a, MmUi.S("mm.voucher") + " " + MmUi.str(e.get("voucherNo")), voucherText(c, e));
        }}));

        // Reversal is offered to writers for any status except reversed.
        if (c.canWrite() && !"reversed".equals(MmUi.str(e.get("status")))) {
            Button rv = Ui.bigButton(a, MmUi.S("mm.reverse"), Ui.RED);
            rv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MmUi.reasonForm(a, MmUi.S("mm.reverse"), MmUi.S("mm.reverse.reason"), new java.util.function.Consumer<String>() {
                        public void accept(String reason) {
                            MmCore.Result r = c.reverseRecord("expense", MmUi.str(e.get("id")), reason, MmUi.user(c));
                            // A failing dismiss is ignored, so the success toast and the refresh
                            // still happen.
                            if (MmUi.okOrToast(a, r)) { Ui.toast(a, MmUi.S("mm.saved")); try { holder[0].dismiss(); } catch (Exception ig) {} a.refresh(); }
                        }
                    });
                }
            });
            col.addView(rv);
        }
    }

    /**
     * Produces the plain-text voucher used for both sharing and the document. Lines are separated
     * by '\n' and the last amount line has none after it. The fund line is left out for SHARED
     * records, as in detail.
     */
    static String voucherText(MmCore c, Map<String, Object> e) {
        StringBuilder t = new StringBuilder();
        t.append(MmUi.entityHeader(c, MmUi.str(e.get("entity")))).append('\n');
        t.append(MmUi.S("mm.entity")).append(": ").append(MmUi.entityName(MmUi.str(e.get("entity")))).append('\n');
        t.append(MmUi.S("mm.voucher")).append(' ').append(MmUi.str(e.get("voucherNo"))).append('\n');
        t.append(MmUi.S("mm.category")).append(": ").append(MmUi.catName(c, MmUi.str(e.get("categoryId")))).append('\n');
        if (!"SHARED".equals(MmUi.str(e.get("entity"))))
            t.append(MmUi.S("mm.fund")).append(": ").append(MmUi.fundName(c, MmUi.str(e.get("fundId")))).append('\n');
        t.append(MmUi.S("mm.expense.payee")).append(": ").append(MmUi.str(e.get("payee"))).append('\n');
        t.append(MmUi.S("mm.date")).append(": ").append(MmUi.str(e.get("dateISO"))).append('\n');
        t.append(MmUi.S("mm.amount")).append(": ").append(MmUi.money(MmUi.lng(e.get("amountPaisa"))));
        return t.toString();
    }

    /**
     * Opens the entry form. existing is null for a new expense; otherwise its values fill the
     * fields. Saving always builds a fresh draft and passes it to trySave.
     */
    public static void editor(final MainActivity a, final Map<String, Object> existing) {
        final MmCore c = MmUi.core(a);
        boolean edit = existing != null;
        // -1 means no entity chosen. An existing record with SHARED or any other entity also gives
        // -1, so the user must pick one.
        final int[] entSel = {-1};
        if (edit) {
            String en = MmUi.str(existing.get("entity"));
            entSel[0] = "MOSQUE".equals(en) ? 0 : "MADRASA".equals(en) ? 1 : -1;
        }
        // modeIds and modeLabels are parallel arrays, and modeSel[0] indexes both. The picker
        // shows labels while the draft stores ids.
        final String[] modeIds = {"cash", "bank", "wallet"};
        final String[] modeLabels = {MmUi.S("mm.cash"), MmUi.S("mm.bank"), MmUi.S("mm.wallet")};
        final int[] modeSel = {0};
        // These arrays are written by the pickers and rebuildDyn, and read by onSave when the form
        // is saved.
        final int[] catSel = {0}, fundSel = {0};
        final List<Map<String, Object>>[] catRows = new List[1];
        final List<Map<String, Object>>[] fundRows = new List[1];
        final EditText[] amt = new EditText[1], payee = new EditText[1], date = new EditText[1], note = new EditText[1];
        // Starts from the existing bill URI string, or an empty string meaning no bill.
        final String[] bill = { edit ? MmUi.str(existing.get("billPhoto")) : "" };
        final LinearLayout[] dyn = new LinearLayout[1], entRow = new LinearLayout[1];
        final Map<String, Object> pre = existing;

        final MmUi.FormBody body = new MmUi.FormBody() { public void build(LinearLayout col) {
            col.addView(Ui.text(a, MmUi.S("mm.expense.first"), 14.0F, Ui.ORANGE, true));
            col.addView(Ui.small(a, MmUi.S("mm.expense.separate.note")));
            entRow[0] = Ui.row(a);
            col.addView(entRow[0]);
            final Runnable[] paintEnt = new Runnable[1];
            // Held in an array so that a button handler can call the same runnable again to
            // repaint the entity row.
            paintEnt[0] = new Runnable() { public void run() {
                entRow[0].removeAllViews();
                String[] lbls = {MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
                for (int i = 0; i < 2; i++) {
                    Button eb = Ui.bigButton(a, lbls[i], entSel[0] == i ? Ui.PRIMARY : Ui.BTN_BG);
                    eb.setLayoutParams(Ui.rowBtnLp(a));
                    final int idx = i;
                    eb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // Choosing an entity repaints the buttons, then rebuilds the pickers. This
                        // resets catSel and fundSel to the preset's matches, or to 0.
                        entSel[0] = idx; paintEnt[0].run();
                        rebuildDyn(a, c, dyn[0], entSel[0], catRows, catSel, fundRows, fundSel, pre);
                    }});
                    entRow[0].addView(eb);
                }
            }};
            paintEnt[0].run();
            // dyn is created after the entity row, so the pickers sit between the entity buttons
            // and the amount field.
            dyn[0] = Ui.col(a); col.addView(dyn[0]);
            rebuildDyn(a, c, dyn[0], entSel[0], catRows, catSel, fundRows, fundSel, pre);

            amt[0] = MmUi.field(a, col, MmUi.S("mm.amount") + " (Rs)",
                pre != null ? String.valueOf(MmUi.lng(pre.get("amountPaisa")) / 100.0) : "", true);
            MmUi.picker(a, col, MmUi.S("mm.mode"), modeLabels, modeSel, null);
            payee[0] = MmUi.field(a, col, MmUi.S("mm.expense.payee"),
                pre != null ? MmUi.str(pre.get("payee")) : "", false);
            date[0] = MmUi.field(a, col, MmUi.S("mm.date") + " (YYYY-MM-DD)",
                pre != null && !MmUi.str(pre.get("dateISO")).isEmpty() ? MmUi.str(pre.get("dateISO")) : MmUi.today(), false);
            note[0] = MmUi.field(a, col, MmUi.S("mm.note"),
                pre != null ? MmUi.str(pre.get("note")) : "", false);
            final Button billBtn = Ui.bigButton(a, MmUi.S("mm.expense.bill") + ": "
                + MmUi.S(bill[0].isEmpty() ? "mm.expense.bill.none" : "mm.expense.bill.attached"), Ui.BTN_BG);
            billBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Only the URI string is kept and the button label updated. The image itself is
                // not read here.
                a.pickImage(new MainActivity.ImageCb() { public void onImage(Uri uri) {
                    bill[0] = uri.toString();
                    billBtn.setText(MmUi.S("mm.expense.bill") + ": " + MmUi.S("mm.expense.bill.attached"));
                }});
            }});
            col.addView(billBtn);
        }};

        // Reads every shared array at save time, so the values reflect the last picks and edits.
        final Runnable onSave = new Runnable() { public void run() {
            int es = entSel[0];
            // Without a chosen entity the save stops with the same prompt text shown at the top of
            // the form.
            if (es < 0) { Ui.toast(a, MmUi.S("mm.expense.first")); return; }
            Map<String, Object> d = MmCore.draft(
                "entity", es == 0 ? "MOSQUE" : "MADRASA",
                "mode", modeIds[modeSel[0]],
                "amountPaisa", MmUi.rupeesToPaisa(amt[0]),
                "payee", payee[0].getText().toString().trim(),
                "dateISO", date[0].getText().toString().trim(),
                "note", note[0].getText().toString().trim());
            if (!bill[0].isEmpty()) d.put("billPhoto", bill[0]); // content URI string, not the image data
            if (catRows[0] != null && !catRows[0].isEmpty())
                d.put("categoryId", MmUi.str(catRows[0].get(Math.min(catSel[0], catRows[0].size() - 1)).get("id")));
            if (fundRows[0] != null && !fundRows[0].isEmpty())
                d.put("fundId", MmUi.str(fundRows[0].get(Math.min(fundSel[0], fundRows[0].size() - 1)).get("id")));
            // The legacy flag of an existing record is carried into the new draft.
            if (pre != null && MmUi.tru(pre.get("legacy"))) d.put("legacy", Boolean.TRUE);
            trySave(a, c, d, true);
        }};

        MmUi.form(a, MmUi.S("mm.expense.add"), body, onSave);
    }

    /** Rebuild category + fund pickers for the chosen entity; `create` adds in place. */
    static void rebuildDyn(final MainActivity a, final MmCore c, final LinearLayout dyn,
                           final int entSel, final List<Map<String, Object>>[] catRows, final int[] catSel,
                           final List<Map<String, Object>>[] fundRows, final int[] fundSel,
                           final Map<String, Object> preset) {
        // Returns before dyn exists. In every other case it clears the old pickers first, so stale
        // category or fund rows never stay.
        if (dyn == null) return; dyn.removeAllViews();
        // With no entity, the picker area stays empty and catRows and fundRows keep their earlier
        // values.
        if (entSel < 0) return;
        final String en = (entSel == 0) ? "MOSQUE" : "MADRASA";
        // categories for that entity
        List<Map<String, Object>> cats = new ArrayList<Map<String, Object>>();
        // Keeps only the categories whose entity matches the chosen one.
        for (Map<String, Object> cc : c.categories()) if (en.equals(MmUi.str(cc.get("entity")))) cats.add(cc);
        catRows[0] = cats; catSel[0] = 0;
        if (preset != null) {
            String want = MmUi.str(preset.get("categoryId"));
            // If several rows match the preset id, the last one wins. With no match, selection
            // stays at 0.
            for (int i = 0; i < cats.size(); i++) if (MmUi.str(cats.get(i).get("id")).equals(want)) catSel[0] = i;
        }
        final List<Map<String, Object>>[] catRefHolder = catRows;
        catRefHolder[0] = cats;
        // The label supplier reads catRows[0] each time it is called, so a list replaced after
        // adding a category is picked up.
        MmUi.pickerAdd(a, dyn, MmUi.S("mm.category"), new java.util.function.Supplier<String[]>() {
            public String[] get() {
                String[] lbls = new String[catRows[0].size()];
                for (int i = 0; i < lbls.length; i++)
                    lbls[i] = MmUi.str((Str.isEn() ? catRows[0].get(i).get("nameEn") : catRows[0].get(i).get("nameUr")))
                        + " (" + MmUi.entityName(MmUi.str(catRows[0].get(i).get("entity"))) + ")";
                return lbls;
            }
        }, catSel, null, new MmUi.AddCreate() { public void create(final Consumer<String> done) {
            final EditText[] nf = new EditText[1];
            MmUi.form(a, MmUi.S("mm.category"), new MmUi.FormBody() { public void build(LinearLayout col) {
                nf[0] = MmUi.field(a, col, MmUi.S("mm.category"), "", false);
            }}, new Runnable() { public void run() {
                String nm = nf[0].getText().toString().trim();
                // An empty name does nothing and the small form stays open.
                if (nm.isEmpty()) return;
                // The new category gets the typed name for both languages and is tied to the
                // entity of this rebuild.
                MmCore.Result r = c.addCategory(MmCore.draft("entity", en, "nameUr", nm, "nameEn", nm), MmUi.user(c));
                if (MmUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    List<Map<String, Object>> now = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> cc : c.categories()) if (en.equals(MmUi.str(cc.get("entity")))) now.add(cc);
                    // The list is reloaded from the core so the new row is included. done receives
                    // a label in the same format the supplier uses.
                    catRows[0] = now; done.accept(nm + " (" + MmUi.entityName(en) + ")");
                }
            }});
        }});
        // funds for that entity
        List<Map<String, Object>> fds = new ArrayList<Map<String, Object>>();
        // Funds are filtered by entity and matched to the preset the same way as categories.
        for (Map<String, Object> fd : c.funds()) if (en.equals(MmUi.str(fd.get("entity")))) fds.add(fd);
        fundRows[0] = fds; fundSel[0] = 0;
        if (preset != null) {
            String want = MmUi.str(preset.get("fundId"));
            for (int i = 0; i < fds.size(); i++) if (MmUi.str(fds.get(i).get("id")).equals(want)) fundSel[0] = i;
        }
        fundRows[0] = fds;
        MmUi.pickerAdd(a, dyn, MmUi.S("mm.fund"), new java.util.function.Supplier<String[]>() {
            public String[] get() {
                String[] lbls = new String[fundRows[0].size()];
                // Fund labels are the stored fund names alone, with no entity suffix.
                for (int i = 0; i < lbls.length; i++) lbls[i] = MmUi.str(fundRows[0].get(i).get("name"));
                return lbls;
            }
        }, fundSel, null, new MmUi.AddCreate() { public void create(final Consumer<String> done) {
            final EditText[] nf = new EditText[1];
            MmUi.form(a, MmUi.S("mm.fund"), new MmUi.FormBody() { public void build(LinearLayout col) {
                nf[0] = MmUi.field(a, col, MmUi.S("mm.fund"), "", false);
            }}, new Runnable() { public void run() {
                String nm = nf[0].getText().toString().trim();
                if (nm.isEmpty()) return;
                // New funds from this form are always created with fundType "general" for the
                // current entity.
                MmCore.Result r = c.addFund(MmCore.draft("entity", en, "name", nm, "fundType", "general"), MmUi.user(c));
                if (MmUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    List<Map<String, Object>> nows = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> fd : c.funds()) if (en.equals(MmUi.str(fd.get("entity")))) nows.add(fd);
                    // The list is reloaded before done is called, so the new fund can be found in
                    // fundRows.
                    fundRows[0] = nows; done.accept(nm);
                }
            }});
        }});
    }

    /** Save with override confirmation for zakat_blocked and fund_restricted. */
    static void trySave(final MainActivity a, final MmCore c, final Map<String, Object> d, boolean first) {
        // First submit. On success it closes the form and refreshes. The toast says pending when
        // the returned record's status is pending.
        MmCore.Result r = c.addExpense(d, MmUi.user(c));
        if (r.ok) {
            MmUi.dismissForm();
            Ui.toast(a, MmUi.S("mm.saved")
                + (r.record != null && "pending".equals(MmUi.str(r.record.get("status"))) ? " — " + MmUi.S("mm.pending") : ""));
            a.refresh(); return;
        }
        // Any error other than the two rule violations is shown and ends the save.
        if (!"zakat_blocked".equals(r.error) && !"fund_restricted".equals(r.error)) { MmUi.errToast(a, r); return; }
        final boolean zakat = "zakat_blocked".equals(r.error);
        // Users who cannot approve see the rule error with no override offered.
        if (!c.canApprove()) { MmUi.errToast(a, r); return; }
        LinearLayout mc = Ui.col(a);
        mc.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        mc.addView(Ui.text(a, MmUi.S(zakat ? "mm.zakat.warn.body" : "mm.fund.warn.body"), 15.0F, Ui.ORANGE, false));
        final EditText rs = Ui.input(a, MmUi.S("mm.override.reason"), false);
        mc.addView(rs);
        new AlertDialog.Builder(a).setTitle(MmUi.S(zakat ? "mm.zakat.warn.title" : "mm.fund.warn.title"))
            .setView(mc).setPositiveButton(MmUi.S("mm.save"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int w) {
                    String reason = rs.getText().toString().trim();
                    // An AlertDialog button closes the dialog once the handler returns, so an
                    // empty reason only shows a toast and the user must save again.
                    if (reason.isEmpty()) { Ui.toast(a, MmUi.S("mm.err.reason_required")); return; }
                    // The reason is put into d itself, under the key that matches which rule was
                    // broken.
                    d.put(zakat ? "zakatOverride" : "fundOverride", MmCore.draft("reason", reason));
                    // Second submit with the override. If it fails again, even for the other rule,
                    // okOrToast only shows the error and no further override is offered.
                    MmCore.Result r2 = c.addExpense(d, MmUi.user(c));
                    if (MmUi.okOrToast(a, r2)) { MmUi.dismissForm(); Ui.toast(a, MmUi.S("mm.saved")); a.refresh(); }
                }
            }).setNegativeButton(MmUi.S("mm.cancel"), null).show();
    }
}
