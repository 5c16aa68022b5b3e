/*
 * Builds the lock page, a masked numeric field and an unlock button that passes the entry to
 * Profile.checkAppPin.
 */
package com.ralnoza.app;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

class LockScr {
    /** App lock screen — asks for the passcode before unlocking. */
    public static View create(final MainActivity activity) {
        LinearLayout page = Ui.page(activity);
        TextView title = Ui.text(activity, "\uD83D\uDD12 " + Str.t("ui.app.locked"), 22, Ui.BLUE, true);
        title.setGravity(Gravity.CENTER); page.addView(title);
        page.addView(Ui.label(activity, Str.t("ui.enter.your.4.digit.passcode")));
        final EditText pin = new EditText(activity); pin.setHint("••••");
        // Number input with the password variation gives a digit keypad and hides what is typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTextSize(26); pin.setGravity(Gravity.CENTER); page.addView(pin);
        Button unlock = Ui.bigButton(activity, Str.t("ui.unlock.2"), Ui.BLUE);
        unlock.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Leading and trailing spaces are removed before the check.
            if (Profile.checkAppPin(activity, pin.getText().toString().trim())) {
                // On success the activity's unlocked flag is set before back() leaves this page. A
                // wrong code only shows a toast and leaves the field as typed.
                activity.unlocked = true; Ui.toast(activity, Str.t("ui.welcome")); activity.back();
            } else Ui.toast(activity, Str.t("ui.wrong.passcode.try.again"));
        }});
        page.addView(unlock);
        page.addView(Ui.small(activity, Str.t("ui.if.you.forget.the.passcode")));
        return Ui.scroll(activity, page);
    }
}
