/*
 * Shows MmCore's inventory report as one card per item across both entities. Each card shows the
 * current balance, in red with a low note when the report flags it. Users who can write also get
 * an add-item form and a per-item in or out form; each calls MmCore and refreshes the screen on
 * success. The trace button is open to every user and shows the item's moves in a dialog built
 * from traceItem.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Inventory items of both entities with live balances, stock in/out and the movement trace. */
public class MmInventoryScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-inventory");
        final MmCore core = MmUi.core(activity);
        LinearLayout wrap = Ui.page(activity);
        wrap.addView(MmUi.head(activity, MmUi.S("mm.inventory")));
        MmUi.readonlyBanner(activity, wrap, core);
        if (core.canWrite()) {
            Button add = Ui.bigButton(activity, MmUi.S("mm.inv.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { itemEditor(activity); }
            });
            wrap.addView(add);
        }
        // Each report row supplies itemId, name, entity, unit, minLevel, balance and the low flag;
        // the screen derives nothing itself.
        List<Map<String, Object>> rows = core.inventoryReport();
        if (rows.isEmpty()) wrap.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        for (final Map<String, Object> it : rows) {
            // The low state comes from the report's "low" value and is not recomputed from balance
            // and minLevel here.
            final boolean low = MmUi.tru(it.get("low"));
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout lr = Ui.row(activity);
            LinearLayout info = Ui.col(activity);
            info.setLayoutParams(Ui.lpW(1));
            info.addView(Ui.text(activity, MmUi.str(it.get("name")), 16, Ui.INK, true));
            info.addView(Ui.small(activity, MmUi.entityName(MmUi.str(it.get("entity")))
                    + " • " + MmUi.S("mm.inv.min") + ": " + MmCore.numStr(it.get("minLevel"))));
            lr.addView(info);
            // A low item gets a second line with the low note and red text; otherwise the balance
            // is green.
            TextView bal = Ui.text(activity, MmCore.numStr(it.get("balance")) + " " + MmUi.str(it.get("unit"))
                    + (low ? "\n" + MmUi.S("mm.inv.low") : ""), 16, low ? Ui.RED : Ui.GREEN, true);
            bal.setGravity(android.view.Gravity.END);
            lr.addView(bal);
            card.addView(lr);
            LinearLayout btns = Ui.row(activity);
            if (core.canWrite()) {
                Button adj = Ui.smallButton(activity, MmUi.S("mm.inv.adjust"), Ui.BLUE);
                adj.setLayoutParams(Ui.rowBtnLp(activity));
                adj.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { adjust(activity, it); }
                });
                btns.addView(adj);
            }
            Button tr = Ui.smallButton(activity, MmUi.S("mm.inv.trace"), Ui.GREEN);
            tr.setLayoutParams(Ui.rowBtnLp(activity));
            tr.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { trace(activity, MmUi.str(it.get("itemId"))); }
            });
            btns.addView(tr);
            card.addView(btns);
            wrap.addView(card);
        }
        return Ui.scroll(activity, wrap);
    }

    /**
     * Picker index 0 saves the entity "MOSQUE" and index 1 saves "MADRASA", so these must stay in
     * that order. The minimum level is read through MmUi.parseNum with 0 as its second argument.
     */
    static void itemEditor(final MainActivity activity) {
        final MmCore core = MmUi.core(activity);
        final String[] these = {MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
        final int[] ent = {0};
        final EditText[] nf = new EditText[1], uf = new EditText[1], mf = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.inv.add"), new MmUi.FormBody() {
            @Override public void build(LinearLayout ll) {
                nf[0] = MmUi.field(activity, ll, MmUi.S("mm.name"), "", false);
                MmUi.picker(activity, ll, MmUi.S("mm.entity"), these, ent, null);
                uf[0] = MmUi.field(activity, ll, MmUi.S("mm.unit"), "", false);
                mf[0] = MmUi.field(activity, ll, MmUi.S("mm.inv.min"), "", true);
            }
        }, new Runnable() {
            @Override public void run() {
                MmCore.Result r = core.addInventoryItem(MmCore.draft(
                        "name", nf[0].getText().toString().trim(),
                        "entity", ent[0] == 0 ? "MOSQUE" : "MADRASA",
                        "unit", uf[0].getText().toString().trim(),
                        "minLevel", MmUi.parseNum(mf[0], 0)), MmUi.user(core));
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }

    /**
     * Picker index 0 records an "in" move and index 1 an "out" move. The move is always dated
     * today, since the form has no date field. The item is identified by the report row's itemId.
     */
    static void adjust(final MainActivity activity, final Map<String, Object> it) {
        final MmCore core = MmUi.core(activity);
        final String[] dirs = {MmUi.S("mm.inv.in"), MmUi.S("mm.inv.out")};
        final int[] dir = {0};
        final EditText[] qf = new EditText[1], nt = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.inv.adjust") + " — " + MmUi.str(it.get("name")), new MmUi.FormBody() {
            @Override public void build(LinearLayout ll) {
                MmUi.picker(activity, ll, MmUi.S("mm.inv.adjust"), dirs, dir, null);
                qf[0] = MmUi.field(activity, ll, MmUi.S("mm.quantity"), "", true);
                nt[0] = MmUi.field(activity, ll, MmUi.S("mm.note"), "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                MmCore.Result r = core.addInventoryMove(MmCore.draft(
                        "itemId", MmUi.str(it.get("itemId")),
                        "type", dir[0] == 0 ? "in" : "out",
                        "qty", MmUi.parseNum(qf[0], 0),
                        "dateISO", MmUi.today(),
                        "note", nt[0].getText().toString().trim()), MmUi.user(core));
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }

    /**
     * Opens the trace as a dialog instead of pushing a screen, so the inventory list stays
     * underneath. Every chain entry whose "dir" is not exactly "in" is drawn as an outgoing move
     * in red.
     */
    static void trace(final MainActivity activity, String itemId) {
        final MmCore core = MmUi.core(activity);
        Map<String, Object> t = core.traceItem(itemId);
        Map<String, Object> item = MmUi.mapOf(t.get("item"));
        String unit = MmUi.str(item.get("unit"));
        LinearLayout col = Ui.col(activity);
        col.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 6), Ui.dp(activity, 14), Ui.dp(activity, 6));
        MmUi.kv(activity, col, MmUi.S("mm.balance"), MmCore.numStr(t.get("balance")) + " " + unit);
        List<Map<String, Object>> chain = MmUi.listOf(t.get("chain"));
        if (chain.isEmpty()) col.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        for (Map<String, Object> m : chain) {
            boolean in = "in".equals(MmUi.str(m.get("dir")));
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, MmUi.S(in ? "mm.inv.in" : "mm.inv.out") + " "
                    + MmCore.numStr(m.get("qty")) + " " + unit, 15, in ? Ui.GREEN : Ui.RED, true));
            String note = MmUi.str(m.get("note"));
            card.addView(Ui.small(activity, MmUi.str(m.get("dateISO")) + " • " + MmUi.str(m.get("refLabel"))
                    + (note.isEmpty() ? "" : " • " + note)));
            col.addView(card);
        }
        // The capped scroll keeps a long chain inside the dialog. The dialog has only a cancel
        // button and changes nothing.
        new AlertDialog.Builder(activity)
                .setTitle(MmUi.S("mm.inv.trace") + " — " + MmUi.str(item.get("name")))
                .setView(Ui.cappedScroll(activity, col))
                .setNegativeButton(MmUi.S("mm.cancel"), null).show();
    }
}
