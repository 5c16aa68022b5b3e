/*
 * Builds the profile picker: one card per profile index 0 to 2, each with an enter button, plus a
 * numeric passcode box when that profile has a stored passcode hash. A correct passcode, or a tap
 * on a card without one, goes through enter, which sets the activity's role and roleChosen flag,
 * refreshes the header and returns to the previous screen. The heading label names the current
 * profile, and the page gets a back button, only once a profile has been chosen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class RolePickScr {
    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.text(activity, Str.t("ui.select.profile.2"), 20, Ui.BLUE, true));
        page.addView(Ui.label(activity, Str.t("ui.firm") + Firms.label(activity) + (activity.roleChosen ? Str.t("ui.current.profile") + RoleMatrix.nameUr(activity.role) : "")));

        for (int r = 0; r < 3; r++) {
            // Final copy of the loop index, so each card's listeners capture their own profile
            // rather than the changing counter.
            final int role = r;
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, Str.t(role == 0 ? "ui.owner.2" : role == 1 ? "ui.sales.2" : "ui.store"), 18, Ui.INK, true));
            card.addView(Ui.small(activity, RoleMatrix.scopeUr(role)));
            // The branch matters because Roles.check returns false when no hash is stored, so a
            // passcode-free profile sent through check could never be entered.
            if (Roles.hasPass(db, role)) {
                final EditText pin = Ui.input(activity, Str.t("ui.passcode"), false);
                pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                card.addView(pin);
                Button go = Ui.smallButton(activity, Str.t("ui.enter"), Ui.BLUE);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Roles.check(db, role, pin.getText().toString()))
                            enter(activity, role);
                        else
                            Ui.toast(activity, Str.t("toast.wrong.passcode.write.it.again"));
                    }
                });
                card.addView(go);
            } else {
                Button go = Ui.smallButton(activity, Str.t("ui.enter"), Ui.BLUE);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enter(activity, role);
                    }
                });
                card.addView(go);
            }
            page.addView(card);
        }
        page.addView(Ui.small(activity, Str.t("ui.this.restriction.is.for.convenience")));
        // Without a chosen profile there is no back button, so this screen can only be left by
        // entering a profile.
        if (activity.roleChosen) {
            Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.back();
                }
            });
            page.addView(back);
        }
        return Ui.scroll(activity, page);
    }

    private static void enter(MainActivity a, int role) {
        a.role = role;
        a.roleChosen = true;
        a.refreshHeader();
        Ui.toast(a, Str.t("toast.active.profile") + RoleMatrix.nameUr(role));
        a.back();
    }
}
