/*
 * Builds a scrollable settings screen for four custom fields: three text fields and one date field
 * at index 3. Each field gets a card with a label box, an on/off checkbox and one checkbox per
 * document kind, all pre-filled from Profile. The arrays labels, ons and applies are indexed by
 * field i and by KINDS position k, and the save listener reads them from that closure. Nothing is
 * written until Save is pressed, and Back leaves without storing edits.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

class CustomFieldsSettingsScr {

    // Identifier tags only (they are checked against each field's "apply" list) —
    // never render these directly.
    static final String[] KINDS = {"bill", "purchase", "return", "estimate"};

    /**
     * Display name for KINDS[i]; any index other than 0 to 2 falls through to the estimate label,
     * so this order must match KINDS.
     */
    static String kindUr(int i) {
        switch (i) {
            case 0: return Str.t("ui.bills");
            case 1: return Str.t("ui.purchase.3");
            case 2: return Str.t("document.return");
            default: return Str.t("ui.estimate");
        }
    }

    public static View create(final MainActivity act) {
        LinearLayout root = Ui.page(act);
        root.addView(Ui.text(act, Str.t("ui.custom.extra.fields"), 20, Ui.BLUE, true));
        root.addView(Ui.small(act, Str.t("ui.3.text.fields.and.1")));

        final EditText[] labels = new EditText[4];
        final CheckBox[] ons = new CheckBox[4];
        final CheckBox[][] applies = new CheckBox[4][4];

        for (int i = 0; i < 4; i++) {
            LinearLayout card = Ui.compactCard(act);
            // Cards 0 to 2 are titled with a 1-based number, e.g. i = 1 gives the text-field title
            // plus "2".
            card.addView(Ui.text(act, i == 3 ? Str.t("ui.date.field") : Str.t("ui.text.field") + (i + 1), 16, Ui.BLUE, true));
            labels[i] = Ui.input(act, Str.t("ui.label.e.g.reference.number"), false);
            labels[i].setText(Profile.customLabel(act, i));
            card.addView(labels[i]);
            ons[i] = new CheckBox(act);
            ons[i].setText(Str.t("ui.keep.this.field.on"));
            ons[i].setTextSize(15);
            ons[i].setChecked(Profile.customOn(act, i));
            card.addView(ons[i]);
            card.addView(Ui.small(act, Str.t("ui.show.on.which.documents")));
            String apply = Profile.customApply(act, i);
            for (int k = 0; k < 4; k++) {
                applies[i][k] = new CheckBox(act);
                applies[i][k].setText(kindUr(k));
                applies[i][k].setTextSize(14);
                // Wrapping both sides in commas matches whole tags only, e.g. apply "bill,return"
                // becomes ",bill,return,", which contains ",return," but not ",purchase,".
                applies[i][k].setChecked(("," + apply + ",").contains("," + KINDS[k] + ","));
                card.addView(applies[i][k]);
            }
            root.addView(card);
        }

        Button save = Ui.bigButton(act, Str.t("ui.save.4"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (int i = 0; i < 4; i++) {
                    Profile.setCustomLabel(act, i, labels[i].getText().toString().trim());
                    Profile.setCustomOn(act, i, ons[i].isChecked());
                    StringBuilder sb = new StringBuilder();
                    // The list is built in KINDS order, whatever order the boxes were ticked in,
                    // e.g. k = 0 and 2 give "bill,return".
                    for (int k = 0; k < 4; k++) if (applies[i][k].isChecked()) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(KINDS[k]);
                    }
                    // With no kind ticked, "bill" is stored, so a field never keeps an empty apply
                    // list.
                    Profile.setCustomApply(act, i, sb.length() == 0 ? "bill" : sb.toString());
                }
                Ui.toast(act, Str.t("toast.custom.fields.saved"));
                act.back();
            }
        });
        root.addView(save);

        Button back = Ui.bigButton(act, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { act.back(); }
        });
        root.addView(back);

        return Ui.scroll(act, root);
    }
}
