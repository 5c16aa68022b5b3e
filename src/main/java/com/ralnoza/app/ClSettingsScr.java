/*
 * Builds the clinic settings screen as one scrollable view: a role switcher, then a clinic profile
 * and two comma-separated list editors shown only when the core reports the role may set up the
 * clinic, then the services catalogue. Field values are read once from the core's settings map
 * when the page is built. Role changes, and saves the core accepts, call the activity's refresh
 * instead of updating widgets in place. Service edit and add buttons appear only when the core
 * allows configuration.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Clinic settings: clinic profile, role switcher, services list. */
public class ClSettingsScr {

    public static View create(final MainActivity m) {
        m.setHelpKey("cl-settings");
        final ClCore c = ClUi.core(m);
        LinearLayout page = Ui.page(m);
        page.addView(MmUi.head(m, ClUi.S("cl.clinicSettings")));
        ClUi.roleBanner(m, page);

        // Snapshot taken at build time and used only to prefill fields; the list-save handler
        // below reads settings again when it is clicked.
        Map<String, Object> s = c.settings();

        // --- Role switcher ---
        page.addView(MmUi.section(m, ClUi.S("cl.roleLbl")));
        page.addView(Ui.small(m,
                ClUi.S("cl.roleLbl") + ": " + ClUi.roleName(c.role())));
        LinearLayout roleRow = Ui.row(m);
        for (final String role : ClCore.ROLES) {
            // The button for the current role is drawn blue and the others in the plain button
            // colour.
            Button rb = Ui.bigButton(m, ClUi.roleName(role),
                    role.equals(c.role()) ? Ui.BLUE : Ui.BTN_BG);
            rb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the role already in effect does nothing, so no confirmation or
                    // refresh happens.
                    if (role.equals(c.role())) return;
                    // Switching to the doctor role applies at once; every other role must first be
                    // confirmed in the dialog.
                    if ("doctor".equals(role)) {
                        c.setRole(role, ClUi.user(c));
                        m.refresh();
                        return;
                    }
                    new AlertDialog.Builder(m)
                            .setTitle(ClUi.S("cl.roleLbl"))
                            .setMessage(ClUi.S("cl.roleConfirmQ"))
                            .setNegativeButton(ClUi.S("cl.cancelLbl"), null)
                            .setPositiveButton(ClUi.S("cl.roleConfirmYes"),
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    c.setRole(role, ClUi.user(c));
                                    m.refresh();
                                }
                            }).show();
                }
            });
            roleRow.addView(rb, Ui.rowBtnLp(m));
        }
        page.addView(roleRow);

        // --- Clinic profile, only when the role may set up the clinic ---
        if (c.canSetup()) {
            page.addView(MmUi.section(m, ClUi.S("cl.clinicSettings")));
            LinearLayout card = Ui.card(m);
            final EditText name = MmUi.field(m, card, ClUi.S("cl.clinicName"),
                    ClUi.str(s.get("clinicName")), false);
            final EditText docName = MmUi.field(m, card, ClUi.S("cl.doctorName"),
                    ClUi.str(s.get("doctorName")), false);
            final EditText qual = MmUi.field(m, card, ClUi.S("cl.qualification"),
                    ClUi.str(s.get("qualification")), false);
            final EditText reg = MmUi.field(m, card, ClUi.S("cl.regNo"),
                    ClUi.str(s.get("registrationNo")), false);
            // The fee is stored in paisa; rsInput formats it for editing and toPaisa converts the
            // typed text back on save.
            final EditText fee = MmUi.field(m, card, ClUi.S("cl.consultFee"),
                    ClUi.rsInput(ClUi.lng(s.get("consultFeePaisa"))), true);
            // Per-role discount limits live in a nested map under discountLimitPaisa, keyed by
            // role name.
            final EditText limReception = MmUi.field(m, card,
                ClUi.S("cl.limitReceptionist"),
                ClUi.rsInput(ClUi.lng(MmCore.mapOf(s.get("discountLimitPaisa")).get("receptionist"))), true);
            final EditText limCashier = MmUi.field(m, card,
                ClUi.S("cl.limitCashier"),
                ClUi.rsInput(ClUi.lng(MmCore.mapOf(s.get("discountLimitPaisa")).get("cashier"))), true);
            page.addView(card);
            Button save = Ui.primaryButton(m, ClUi.S("cl.save"));
            save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the receptionist and cashier limits are editable here; the dispenser
                    // limit is always written as 0.
                    Map<String, Object> limits = ClCore.draft(
                        "receptionist", ClUi.toPaisa(limReception.getText().toString()),
                        "cashier", ClUi.toPaisa(limCashier.getText().toString()),
                        "dispenser", 0L);
                    // Text fields are trimmed before saving; this draft holds only profile fields
                    // and the limits map, not the alert days or categories.
                    Map<String, Object> d = ClCore.draft(
                            "clinicName", name.getText().toString().trim(),
                            "doctorName", docName.getText().toString().trim(),
                            "qualification", qual.getText().toString().trim(),
                            "registrationNo", reg.getText().toString().trim(),
                            "consultFeePaisa", ClUi.toPaisa(fee.getText().toString()),
                            "discountLimitPaisa", limits);
                    // If okOrToast reports failure the page is not refreshed.
                    if (ClUi.okOrToast(m, c.setupClinic(d, ClUi.user(c)))) {
                        m.refresh();
                    }
                }
            });
            page.addView(save);

            // Alert-days + categories
            EditText alertBox = Ui.input(m, ClUi.S("cl.expiryAlertDays"), false);
            // Joins the stored days into editable text, for example a list of 30 and 7 becomes
            // "30, 7".
            StringBuilder ad = new StringBuilder();
            for (Object o : ClCore.listOf(s.get("expiryAlertDays"))) {
                if (ad.length() > 0) ad.append(", ");
                ad.append(ClUi.lng(o));
            }
            alertBox.setText(ad.toString());
            page.addView(alertBox);
            final EditText catsBox = Ui.input(m, ClUi.S("cl.expCategories"), false);
            StringBuilder cs = new StringBuilder();
            for (Object o : ClCore.listOf(s.get("expenseCategories"))) {
                if (cs.length() > 0) cs.append(", ");
                cs.append(ClUi.str(o));
            }
            catsBox.setText(cs.toString());
            page.addView(catsBox);
            // Final copy so the anonymous listener below can capture the alert box.
            final EditText finalAlert = alertBox;
            Button saveLists = Ui.bigButton(m, ClUi.S("cl.save"), Ui.BTN_BG);
            saveLists.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    List<Object> days = new ArrayList<Object>();
                    // Splits on commas, skips pieces that are blank after trimming and silently
                    // drops any piece that is not a whole number, so "30, x, 7," saves as 30 and
                    // 7.
                    for (String p : finalAlert.getText().toString().split(",")) {
                        String t = p.trim();
                        if (!t.isEmpty()) {
                            try { days.add(Long.parseLong(t)); } catch (Exception ignore) {}
                        }
                    }
                    List<Object> cats = new ArrayList<Object>();
                    // Categories keep their typed order and are not de-duplicated.
                    for (String p : catsBox.getText().toString().split(",")) {
                        String t = p.trim();
                        if (!t.isEmpty()) cats.add(t);
                    }
                    Map<String, Object> d = ClCore.draft("expiryAlertDays", days,
                            "expenseCategories", cats);
                    // Starts from the settings as they are at click time and overwrites only the
                    // two list keys, so the profile fields go to setupClinic with their stored
                    // values.
                    Map<String, Object> merged = new LinkedHashMap<String, Object>(c.settings());
                    merged.putAll(d);
                    if (ClUi.okOrToast(m, c.setupClinic(merged, ClUi.user(c)))) {
                        m.refresh();
                    }
                }
            });
            page.addView(saveLists);
        }

        // --- Service catalogue ---
        page.addView(MmUi.section(m, ClUi.S("cl.services")));
        List<Map<String, Object>> services = c.live("services");
        if (services.isEmpty()) {
            page.addView(Ui.small(m, ClUi.S("cl.noServices")));
        }
        // Each row shows name and formatted price; sv is final so the edit listener can pass this
        // exact service map.
        for (final Map<String, Object> sv : services) {
            LinearLayout r = Ui.row(m);
            r.addView(Ui.text(m, ClUi.str(sv.get("name")) + " \u00b7 "
                    + ClUi.money(ClUi.lng(sv.get("pricePaisa"))), 14.0F,
                    Ui.INK, false));
            if (c.canConfig()) {
                Button ed = Ui.bigButton(m, ClUi.S("cl.editItem"), Ui.BTN_BG);
                ed.setOnClickListener(new View.OnClickListener() {
                    // Passing the existing service map opens the form for editing, while the add
                    // button below passes null.
                    public void onClick(View v) { ClForms.serviceForm(m, c, sv); }
                });
                r.addView(ed, Ui.rowBtnLp(m));
            }
            page.addView(r);
        }
        if (c.canConfig()) {
            Button add = Ui.primaryButton(m, "+ " + ClUi.S("cl.addService"));
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { ClForms.serviceForm(m, c, null); }
            });
            page.addView(add);
        }
        // This note is shown regardless of role or whether any services exist.
        page.addView(Ui.small(m, "\u2139 " + ClUi.S("cl.emptyNote")));
        // The whole page is wrapped in a scroll container because the settings can exceed the
        // screen height.
        return Ui.scroll(m, page);
    }

}
