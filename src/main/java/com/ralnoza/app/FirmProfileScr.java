/*
 * Shows the active firm's profile hub as a scrollable page. A header shows the firm's label and
 * owner, followed by read-only business profile rows with an Edit button that pushes the profile
 * editor. The firm card below lists every other registered firm with a confirmed switch, and adds
 * a create-firm form when Roles.can(a, 24) allows it. The page ends with a confirmed logout and a
 * back button. The switch and create parts repeat FirmPickScr's behaviour, except that the active
 * firm is left out of the list because the header already shows it.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Firm profile hub — fully translated via t().
 */
class FirmProfileScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("firm-profile");
        final String active = Firms.id(a);
        LinearLayout s = Ui.page(a);
        s.addView(Ui.pageTitle(a, Str.t("ui.firm.profile")));

        // 1) Current firm header (simple status).
        LinearLayout head = Ui.compactCard(a);
        // Firms.label(a) prefers the company name saved in the active firm's own profile. Without
        // one, it falls back to the label given at creation, or to a generic translated name.
        head.addView(Ui.text(a, Firms.label(a), 20, Ui.INK, true));
        String owner = Profile.owner(a);
        // The owner line is added only when it is not blank, and it is shown trimmed.
        if (!owner.trim().isEmpty()) head.addView(Ui.small(a, owner.trim()));
        head.addView(Ui.small(a, Str.t("ui.current.firm.the.app.is")));
        s.addView(head);

        // 2) Business profile section title.
        TextView tFirm = Ui.text(a, Str.t("ui.business.profile.2"), 19, Ui.BLUE, true);
        tFirm.setPadding(Ui.dp(a, 10), Ui.dp(a, 12), 0, 0);
        s.addView(tFirm);

        // 3) Business Profile card (with Edit).
        LinearLayout bp = Ui.compactCard(a);
        // addRow skips blank values, so a firm with an empty profile shows only the Edit button on
        // this card.
        addRow(bp, a, "ui.company.business.name", Profile.company(a));
        addRow(bp, a, "ui.your.name.owner", Profile.owner(a));
        addRow(bp, a, "ui.mobile.number", Profile.phone(a));
        addRow(bp, a, "ui.whatsapp.number", Profile.whatsapp(a));
        addRow(bp, a, "ui.complete.address", Profile.address(a));
        addRow(bp, a, "ui.city", Profile.city(a));
        addRow(bp, a, "ui.country", Profile.country(a));
        addRow(bp, a, "ui.email", Profile.email(a));
        addRow(bp, a, "ui.website", Profile.website(a));
        addRow(bp, a, "ui.ntn.number", Profile.ntn(a));
        addRow(bp, a, "ui.strn.number", Profile.strn(a));
        addRow(bp, a, "ui.tagline.optional", Profile.tagline(a));
        Button editBtn = Ui.smallButton(a, Str.t("ui.edit"), Ui.BLUE);
        editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    // The factory receives the activity at the moment the screen is pushed, and
                    // the editor is built from that activity.
                    public View create(MainActivity act) { return ProfileScr.create(act, false); }
                });
            }
        });
        bp.addView(editBtn);
        s.addView(bp);

        // 4) Firm section title.
        TextView tFirms = Ui.text(a, Str.t("ui.firm.2"), 19, Ui.BLUE, true);
        tFirms.setPadding(Ui.dp(a, 10), Ui.dp(a, 12), 0, 0);
        s.addView(tFirms);

        // 5) Switch / create firm card.
        LinearLayout firm = Ui.compactCard(a);
        // Other firms.
        for (final String fid : Firms.firmIds(a)) {
            // The active firm is skipped here, so a single-firm install shows no switch entries,
            // only the create form or the permission notice.
            if (fid.equals(active)) continue;
            firm.addView(Ui.text(a, Firms.label(a, fid), 17, Ui.INK, true));
            firm.addView(Ui.small(a, Str.t("ui.this.firm.has.a.separate")));
            Button go = Ui.smallButton(a, Str.t("ui.go.to.this.firm"), Ui.BLUE);
            go.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Ui.confirm(a, Str.t("dialog.switch.firm"),
                            Str.t("dialog.the.app.will.restart.and")
                            + Firms.label(a, fid)
                            + Str.t("dialog.the.current.firm.s.data"),
                            new Ui.ConfirmCb() {
                                public void onYes() { a.switchFirm(fid); }
                            });
                }
            });
            firm.addView(go);
        }
        // Create a new firm (only with the matching permission).
        if (Roles.can(a, 24)) {
            firm.addView(Ui.text(a, Str.t("ui.create.new.firm"), 17, Ui.BLUE, true));
            firm.addView(Ui.small(a, Str.t("ui.a.completely.separate.ledger.for")));
            final EditText name = Ui.input(a, Str.t("ui.firm.name.e.g.second"), false);
            firm.addView(name);
            Button create = Ui.smallButton(a, Str.t("ui.new.firm"), Ui.GREEN);
            create.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An empty trimmed name still registers a firm, numbered one above the highest
                    // existing firm number. The firm is not made active.
                    Firms.createFirm(a, name.getText().toString().trim());
                    Ui.toast(a, Str.t("toast.firm.created.enter.it"));
                    a.refresh();
                }
            });
            firm.addView(create);
        } else {
            firm.addView(Ui.small(a, Str.t("ui.creating.a.second.firm.is")));
        }
        s.addView(firm);

        // 6) Logout (red, prominent).
        Button logout = Ui.bigButton(a, Str.t("ui.logout"), Ui.RED);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.confirm(a, Str.t("ui.logout"), Str.t("ui.logout.confirm"), new Ui.ConfirmCb() {
                    // setLoggedOut commits loggedOut=true and clears firmGate synchronously before
                    // restart runs. restart finishes the task and calls System.exit, so the flag
                    // has to be written first for the relaunched app to see the logged-out state.
                    public void onYes() { Firms.setLoggedOut(a); Firms.restart(a); }
                });
            }
        });
        s.addView(logout);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.back(); }
        });
        s.addView(back);
        return Ui.scroll(a, s);
    }

    /** Adds a label + value line (only when the value is non-empty). */
    private static void addRow(LinearLayout card, MainActivity a, String labelKey, String value) {
        // Both null and whitespace-only values are dropped. Any other value is shown trimmed under
        // its translated label.
        if (value == null || value.trim().isEmpty()) return;
        card.addView(Ui.label(a, Str.t(labelKey)));
        card.addView(Ui.text(a, value.trim(), 15, Ui.INK, false));
    }
}
