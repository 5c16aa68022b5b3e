/*
 * Shows the hospital profile and discount caps read from core.settings(), and offers a setup form
 * to users for whom canSetup holds. A role switcher lists the roles as buttons, highlighting the
 * current one. Every role change passes through confirmRole, which calls core.setRole, and the
 * doctor button first passes through doctorBindDialog to choose the practitioner bound to that
 * role. Saved changes are followed by a.refresh() so the screen shows the new settings and role.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class HsSettingsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("hs-settings");
        final HsCore core = HsUi.core(a);
        LinearLayout root = Ui.page(a);
        HsUi.roleBanner(a, root);
        root.addView(MmUi.head(a, HsUi.S("hs.settings")));

        Map<String, Object> s = core.settings();
        LinearLayout c = Ui.card(a);
        MmUi.kv(a, c, HsUi.S("hs.hospitalName"), HsUi.str(s.get("hospitalName")));
        MmUi.kv(a, c, HsUi.S("hs.phone"), HsUi.str(s.get("phone")));
        MmUi.kv(a, c, HsUi.S("hs.address"), HsUi.str(s.get("address")));
        MmUi.kv(a, c, HsUi.S("hs.email"), HsUi.str(s.get("email")));
        MmUi.kv(a, c, HsUi.S("hs.regNo"), HsUi.str(s.get("registrationNo")));
        // discountLimitPaisa is a nested map; when it is absent, both caps display as zero.
        Map<String, Object> lim = MmCore.mapOf(s.get("discountLimitPaisa"));
        MmUi.kv(a, c, HsUi.S("hs.limit.admin"),
                HsUi.money(lim != null ? HsUi.lng(lim.get("admin")) : 0L));
        MmUi.kv(a, c, HsUi.S("hs.limit.cashier"),
                HsUi.money(lim != null ? HsUi.lng(lim.get("cashier")) : 0L));
        root.addView(c);

        if (core.canSetup()) {
            Button setup = Ui.primaryButton(a, HsUi.S("hs.setup"));
            setup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { setupDialog(a, core); }
            });
            root.addView(setup);
        }

        // --- role switcher ---
        root.addView(MmUi.section(a, HsUi.S("hs.role")));
        root.addView(Ui.small(a, HsUi.S("hs.currentRole") + ": "
                + HsUi.roleName(core.role())));
        LinearLayout row1 = Ui.row(a);
        // The roles are split across two button rows, and the button for core.role() is drawn in
        // BLUE.
        String[] r0 = { "owner", "admin", "reception" };
        for (int i = 0; i < r0.length; i++) {
            final String role = r0[i];
            Button b = Ui.bigButton(a, HsUi.roleName(role),
                    role.equals(core.role()) ? Ui.BLUE : Ui.BTN_BG);
            b.setOnClickListener(new View.OnClickListener() {
                // Non-doctor roles pass a null practitioner, which confirmRole treats as no
                // binding change.
                public void onClick(View v) { confirmRole(a, core, role, null); }
            });
            row1.addView(b, Ui.rowBtnLp(a));
        }
        root.addView(row1);
        LinearLayout row2 = Ui.row(a);
        String[] r1 = { "cashier", "auditor" };
        for (int i = 0; i < r1.length; i++) {
            final String role = r1[i];
            Button b = Ui.bigButton(a, HsUi.roleName(role),
                    role.equals(core.role()) ? Ui.BLUE : Ui.BTN_BG);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { confirmRole(a, core, role, null); }
            });
            row2.addView(b, Ui.rowBtnLp(a));
        }
        // doctor needs a bound practitioner
        Button doc = Ui.bigButton(a, HsUi.roleName("doctor"),
                "doctor".equals(core.role()) ? Ui.BLUE : Ui.BTN_BG);
        doc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doctorBindDialog(a, core); }
        });
        row2.addView(doc, Ui.rowBtnLp(a));
        root.addView(row2);
        // The bound doctor line appears only when settings hold a non-empty practitioner id.
        String bound = HsUi.str(s.get("doctorPractitionerId"));
        if (!bound.isEmpty()) {
            root.addView(Ui.small(a, HsUi.S("hs.boundDoctor") + ": "
                    + HsUi.docName(core, bound)));
        }
        return Ui.scroll(a, root);
    }

    /** Hospital profile + discount caps. */
    private static void setupDialog(final MainActivity a, final HsCore core) {
        final Map<String, Object> st = core.settings();
        // Read once when the dialog opens, so the cap fields start from the stored values or zero.
        final Map<String, Object> lim = MmCore.mapOf(st.get("discountLimitPaisa"));
        final EditText[] f = new EditText[7];
        MmUi.form(a, HsUi.S("hs.setup"), new MmUi.FormBody() {
            public void build(LinearLayout c) {
                f[0] = MmUi.field(a, c, HsUi.S("hs.hospitalName"),
                        HsUi.str(st.get("hospitalName")), false);
                f[1] = MmUi.field(a, c, HsUi.S("hs.phone"),
                        HsUi.str(st.get("phone")), false);
                f[2] = MmUi.field(a, c, HsUi.S("hs.address"),
                        HsUi.str(st.get("address")), false);
                f[3] = MmUi.field(a, c, HsUi.S("hs.email"),
                        HsUi.str(st.get("email")), false);
                f[4] = MmUi.field(a, c, HsUi.S("hs.regNo"),
                        HsUi.str(st.get("registrationNo")), false);
                // Caps are edited in rupees via rsInput and converted back with toPaisa on save,
                // so stored values stay in paisa.
                f[5] = MmUi.field(a, c, HsUi.S("hs.limit.admin") + " (Rs)",
                        HsUi.rsInput(lim != null ? HsUi.lng(lim.get("admin")) : 0L), true);
                f[6] = MmUi.field(a, c, HsUi.S("hs.limit.cashier") + " (Rs)",
                        HsUi.rsInput(lim != null ? HsUi.lng(lim.get("cashier")) : 0L), true);
            }
        }, new Runnable() {
            public void run() {
                // Limits are sent as a nested draft with admin and cashier keys, the same shape
                // the screen reads from discountLimitPaisa.
                HsCore.Result r = core.setupHospital(HsCore.draft(
                        "hospitalName", f[0].getText().toString().trim(),
                        "phone", f[1].getText().toString().trim(),
                        "address", f[2].getText().toString().trim(),
                        "email", f[3].getText().toString().trim(),
                        "registrationNo", f[4].getText().toString().trim(),
                        "discountLimitPaisa", HsCore.draft(
                                "admin", HsUi.toPaisa(f[5].getText().toString().trim()),
                                "cashier", HsUi.toPaisa(f[6].getText().toString().trim()))),
                        HsUi.user(core));
                if (HsUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    Ui.toast(a, HsUi.S("hs.saved"));
                    a.refresh();
                }
            }
        });
    }

    /** Pick the practitioner bound to the doctor role. */
    private static void doctorBindDialog(final MainActivity a, final HsCore core) {
        // The picker names come from this same list, so the picked index maps directly to a
        // practitioner; an empty list shows a toast and no picker.
        final List<Map<String, Object>> docs = core.live("practitioners");
        if (docs.isEmpty()) {
            Ui.toast(a, HsUi.S("hs.none")); return;
        }
        String[] names = HsForms.namesOf(docs, "name");
        MmUi.pickOne(a, HsUi.S("hs.boundDoctor"), names, new MmUi.PickCb() {
            public void onPick(int idx) {
                confirmRole(a, core, "doctor", HsUi.str(docs.get(idx).get("id")));
            }
        });
    }

    /**
     * Switches the active role, confirming first for every role but owner, and refreshes on
     * success.
     */
    static void confirmRole(final MainActivity a, final HsCore core,
                            final String role, final String practitionerId) {
        // Returns early when nothing would change: same role and, for doctor, the same bound
        // practitioner, e.g. re-picking the bound doctor does nothing while picking another doctor
        // proceeds.
        if (role.equals(core.role()) && (practitionerId == null || practitionerId.equals(
                HsUi.str(core.settings().get("doctorPractitionerId"))))) return;
        if ("owner".equals(role)) {           // owner needs no confirmation
            HsCore.Result r = core.setRole(role, HsUi.user(core), practitionerId);
            if (HsUi.okOrToast(a, r)) a.refresh();
            return;
        }
        // The negative button has no listener, so cancelling leaves the role unchanged.
        new AlertDialog.Builder(a)
                .setTitle(HsUi.S("hs.role"))
                .setMessage(HsUi.S("hs.roleConfirmQ"))
                .setNegativeButton(HsUi.S("hs.cancel"), null)
                .setPositiveButton(HsUi.S("hs.roleConfirmYes"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // The practitioner id passes through unchanged, null for roles
                                // other than doctor.
                                HsCore.Result r = core.setRole(role, HsUi.user(core),
                                        practitionerId);
                                if (HsUi.okOrToast(a, r)) a.refresh();
                            }
                        })
                .show();
    }
}
