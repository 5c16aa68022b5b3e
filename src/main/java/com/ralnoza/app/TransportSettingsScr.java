/*
 * Lets the user rename and switch on or off six transport field slots stored in Profile. Each slot
 * row pairs a label input with a checkbox, both filled from Profile when the screen opens. Save
 * writes all six labels and flags back and leaves the screen, while Back leaves without writing
 * anything.
 */
package com.ralnoza.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

class TransportSettingsScr {
    public static View create(final MainActivity activity) {
        LinearLayout b = Ui.page(activity);
        b.addView(Ui.text(activity, Str.t("v3121.set.transportation"), 20, Ui.BLUE, true));
        b.addView(Ui.small(activity, Str.t("ui.name.each.field.yourself.and")));
        // Both arrays are indexed 0-5 by the same slot number that Profile uses, so lbl[i] and
        // on[i] always belong to one slot.
        final EditText[] lbl=new EditText[6]; final CheckBox[] on=new CheckBox[6];
        for(int i=0;i<6;i++){
            LinearLayout r=Ui.row(activity); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(Ui.dp(activity,10),Ui.dp(activity,4),Ui.dp(activity,10),Ui.dp(activity,4));
            LinearLayout col=Ui.col(activity); col.setLayoutParams(Ui.lpW(1));
            // Slots are shown numbered from 1, and only the third slot (index 2) has the date
            // suffix in its heading.
            col.addView(Ui.text(activity, Str.t("ui.field")+(i+1)+(i==2?Str.t("ui.date"):""), 15, Ui.BLUE, true));
            lbl[i]=Ui.input(activity, Str.t("ui.label"), false); lbl[i].setText(Profile.transportLabel(activity,i)); col.addView(lbl[i]);
            r.addView(col);
            // The checkbox has no visible text, so the content description gives screen readers
            // its meaning.
            on[i]=new CheckBox(activity); on[i].setText(""); on[i].setChecked(Profile.transportOn(activity,i)); on[i].setContentDescription(Str.t("ui.keep.this.field.on"));
            r.addView(on[i]);
            b.addView(r); b.addView(Ui.divider(activity));
        }
        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ activity.back(); }});
        b.addView(back);
        LinearLayout bar = Ui.bottomBar(activity);
        Button ok=Ui.barButton(activity, Str.t("ui.save.4"), Ui.BLUE); ok.setLayoutParams(Ui.barBtnLp(activity));
        ok.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            Ui.safe(activity, new Runnable(){ public void run(){
                // Every slot is written, changed or not; labels are trimmed first, so a label of
                // only spaces is saved empty.
                for(int i=0;i<6;i++){ Profile.setTransportLabel(activity,i,lbl[i].getText().toString().trim()); Profile.setTransportOn(activity,i,on[i].isChecked()); }
                Ui.toast(activity, Str.t("toast.transport.fields.saved")); activity.back();
            }});
        }});
        bar.addView(ok);
        return Ui.withBar(activity, b, bar);
    }
}
