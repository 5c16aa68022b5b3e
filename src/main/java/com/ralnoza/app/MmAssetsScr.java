/*
 * Lists the records from core.live("assets") as cards. Each card shows the name, entity, type, an
 * optional tenant and note, the value, and the rent when it is positive. One editor form serves
 * both adding (existing null) and editing (a tapped card's map), and tapping is enabled only for
 * users who can write. On save the editor converts rupee text to paisa and calls addAsset or
 * updateSimple. Success dismisses the form, shows a toast and calls activity.refresh().
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Property register for both entities — mosque and madrasa alike. */
public class MmAssetsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-assets");
        final MmCore core = MmUi.core(activity);
        LinearLayout wrap = Ui.page(activity);
        wrap.addView(MmUi.head(activity, MmUi.S("mm.assets")));
        MmUi.readonlyBanner(activity, wrap, core);
        if (core.canWrite()) {
            Button add = Ui.bigButton(activity, MmUi.S("mm.asset.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { editor(activity, null); }
            });
            wrap.addView(add);
        }
        List<Map<String, Object>> rows = core.live("assets");
        // An empty list shows a single "no records" label instead of cards.
        if (rows.isEmpty()) wrap.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        for (final Map<String, Object> a : rows) {
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout lr = Ui.row(activity);
            LinearLayout info = Ui.col(activity);
            info.setLayoutParams(Ui.lpW(1));
            info.addView(Ui.text(activity, MmUi.str(a.get("name")), 16, Ui.INK, true));
            StringBuilder sub = new StringBuilder(MmUi.entityName(MmUi.str(a.get("entity"))))
                    .append(" • ").append(MmUi.str(a.get("type")));
            // The tenant and note segments are appended only when non-empty, so the subtitle never
            // ends with a bare separator.
            if (!MmUi.str(a.get("tenantName")).isEmpty())
                sub.append(" • ").append(MmUi.S("mm.asset.tenant")).append(": ")
                        .append(MmUi.str(a.get("tenantName")));
            if (!MmUi.str(a.get("note")).isEmpty()) sub.append(" • ").append(MmUi.str(a.get("note")));
            info.addView(Ui.small(activity, sub.toString()));
            lr.addView(info);
            LinearLayout right = Ui.col(activity);
            TextView v1 = Ui.text(activity, MmUi.money(MmUi.lng(a.get("valuePaisa"))),
                    16, Ui.BLUE, true);
            v1.setGravity(android.view.Gravity.END);
            right.addView(v1);
            // Rent appears only when it is positive; a zero or missing value adds no line.
            if (MmUi.lng(a.get("rentPaisa")) > 0) {
                TextView v2 = Ui.text(activity, MmUi.S("mm.asset.rent") + ": "
                        + MmUi.money(MmUi.lng(a.get("rentPaisa"))), 12, Ui.GREEN, false);
                v2.setGravity(android.view.Gravity.END);
                right.addView(v2);
            }
            lr.addView(right);
            card.addView(lr);
            // Without write access the card gets no click listener, so it cannot open the editor.
            if (core.canWrite()) {
                card.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { editor(activity, a); }
                });
            }
            wrap.addView(card);
        }
        return Ui.scroll(activity, wrap);
    }

    /**
     * existing is null in add mode; otherwise it is the record map whose values prefill the form
     * and whose "id" targets the update.
     */
    static void editor(final MainActivity activity, final Map<String, Object> existing) {
        final MmCore core = MmUi.core(activity);
        final String[] these = {MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
        // Index 0 is the mosque and 1 is the madrasa. Any stored entity other than "MADRASA",
        // including an empty one, opens as mosque, and saving writes back only one of those two
        // keys.
        final int[] ent = {existing != null && "MADRASA".equals(MmUi.str(existing.get("entity"))) ? 1 : 0};
        // Each field lives in a one-element array so the build callback can create it and the save
        // Runnable can read it later.
        final EditText[] nf = new EditText[1];
        final EditText[] tf = new EditText[1];
        final EditText[] vf = new EditText[1];
        final EditText[] ten = new EditText[1];
        final EditText[] rnt = new EditText[1];
        final EditText[] nt = new EditText[1];

        MmUi.FormBody body;
        MmUi.form(activity, MmUi.S(existing == null ? "mm.asset.add" : "mm.edit"),
                body = new MmUi.FormBody() {
            @Override public void build(LinearLayout ll) {
                nf[0] = MmUi.field(activity, ll, MmUi.S("mm.name"),
                        existing != null ? MmUi.str(existing.get("name")) : "", false);
                MmUi.picker(activity, ll, MmUi.S("mm.entity"), these, ent, null);
                tf[0] = MmUi.field(activity, ll, MmUi.S("mm.category"),
                        existing != null ? MmUi.str(existing.get("type")) : "", false);
                vf[0] = MmUi.field(activity, ll, MmUi.S("mm.asset.value"),
                        existing != null ? String.valueOf(MmUi.lng(existing.get("valuePaisa")) / 100.0) : "", true);
                ten[0] = MmUi.field(activity, ll, MmUi.S("mm.asset.tenant"),
                        existing != null ? MmUi.str(existing.get("tenantName")) : "", false);
                rnt[0] = MmUi.field(activity, ll, MmUi.S("mm.asset.rent"),
                        existing != null ? String.valueOf(MmUi.lng(existing.get("rentPaisa")) / 100.0) : "", true);
                nt[0] = MmUi.field(activity, ll, MmUi.S("mm.note"),
                        existing != null ? MmUi.str(existing.get("note")) : "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                MmCore.Result r;
                if (existing == null) {
                    // The add path and the update path build the same draft, so a new field must
                    // be added to both.
                    r = core.addAsset(MmCore.draft(
                            "name", nf[0].getText().toString().trim(),
                            "entity", ent[0] == 0 ? "MOSQUE" : "MADRASA",
                            "type", tf[0].getText().toString().trim(),
                            "valuePaisa", MmUi.rupeesToPaisa(vf[0]),
                            "tenantName", ten[0].getText().toString().trim(),
                            "rentPaisa", MmUi.rupeesToPaisa(rnt[0]),
                            "note", nt[0].getText().toString().trim()), MmUi.user(core));
                } else {
                    // The update draft carries the "entity" key, so a changed entity picker is
                    // refused by updateSimple rather than silently dropped.
                    r = core.updateSimple("assets", MmUi.str(existing.get("id")),
                            MmCore.draft(
                            "name", nf[0].getText().toString().trim(),
                            "entity", ent[0] == 0 ? "MOSQUE" : "MADRASA",
                            "type", tf[0].getText().toString().trim(),
                            "valuePaisa", MmUi.rupeesToPaisa(vf[0]),
                            "tenantName", ten[0].getText().toString().trim(),
                            "rentPaisa", MmUi.rupeesToPaisa(rnt[0]),
                            "note", nt[0].getText().toString().trim()), MmUi.user(core));
                }
                // On failure the form stays open with its entries kept.
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }
}
