/*
 * Builds a scrollable firm picker with one card per registered firm, a create-firm form shown only
 * when Roles.can(a, 24) allows it, and a back button. create reads the active firm id once and
 * passes it to addFirmRow for every id from Firms.firmIds. That decides which button each card
 * gets. The active firm gets an enter button that clears the logged-out state. Every other firm
 * gets a switch button that asks for confirmation before handing its id to
 * MainActivity.switchFirm.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/** Login / firm picker — fully translated via t(). */
class FirmPickScr {

    public static View create(final MainActivity a) {
        LinearLayout s = Ui.page(a);
        s.addView(Ui.text(a, Str.t("ui.select.firm"), 20, Ui.BLUE, true));
        s.addView(Ui.label(a, Str.t("ui.each.firm.has.a.completely")));

        // Firms.id returns firm1 when the stored active id is not registered, and firmIds always
        // holds firm1 with no duplicates. So exactly one card below is treated as active.
        final String active = Firms.id(a);
        List<String> firms = Firms.firmIds(a);

        for (final String fid : firms) {
            addFirmRow(a, s, fid, active);
        }

        // Create a new firm (only with the matching permission).
        if (Roles.can(a, 24)) {
            LinearLayout cardCreate = Ui.compactCard(a);
            cardCreate.addView(Ui.text(a, Str.t("ui.create.new.firm"), 17, Ui.BLUE, true));
            cardCreate.addView(Ui.small(a, Str.t("ui.a.completely.separate.ledger.for")));
            final EditText name = Ui.input(a, Str.t("ui.firm.name.e.g.second"), false);
            cardCreate.addView(name);
            Button create = Ui.smallButton(a, Str.t("ui.new.firm"), Ui.GREEN);
            create.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The trimmed name may be empty, and a firm is still registered. Its label
                    // then falls back to the generic "Firm N" text. The new id follows the highest
                    // existing number: with firm1 and firm3 registered, this creates firm4.
                    Firms.createFirm(a, name.getText().toString().trim());
                    Ui.toast(a, Str.t("toast.firm.created.enter.it"));
                    // createFirm only registers the firm and does not make it active, so the user
                    // still has to switch to it from its card.
                    a.refresh();
                }
            });
            cardCreate.addView(create);
            s.addView(cardCreate);
        } else {
            s.addView(Ui.small(a, Str.t("ui.creating.a.second.firm.is")));
        }

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.back(); }
        });
        s.addView(back);
        return Ui.scroll(a, s);
    }

    private static void addFirmRow(final MainActivity a, LinearLayout s, final String fid,
                                   String active) {
        LinearLayout card = Ui.compactCard(a);
        // isActive picks exactly one of the two buttons below for this card.
        boolean isActive = fid.equals(active);
        card.addView(Ui.text(a, "\ud83c\udfe2 " + Firms.label(a, fid), 17, Ui.INK, true));
        card.addView(Ui.small(a, Str.t(isActive ? "ui.current.firm.the.app.is"
                                                   : "ui.this.firm.has.a.separate")));

        if (isActive) {
            Button enterThis = Ui.smallButton(a, Str.t("ui.enter.firm"), Ui.GREEN);
            enterThis.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Re-entering the firm already in use needs no restart. Clearing both the
                    // loggedOut and firmGate flags makes Firms.isLoggedOut false before leaving
                    // the screen.
                    Firms.clearLoggedOut(a);
                    a.back();
                }
            });
            card.addView(enterThis);
        }
        if (!isActive) {
            Button switchTo = Ui.smallButton(a, Str.t("ui.go.to.this.firm"), Ui.BLUE);
            switchTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog text joins two translated fragments around the target firm's
                    // display label.
                    Ui.confirm(a, Str.t("dialog.switch.firm"),
                            Str.t("dialog.the.app.will.restart.and")
                            + Firms.label(a, fid)
                            + Str.t("dialog.the.current.firm.s.data"),
                            new Ui.ConfirmCb() {
                                public void onYes() { a.switchFirm(fid); }
                            });
                }
            });
            card.addView(switchTo);
        }
        s.addView(card);
    }
}
