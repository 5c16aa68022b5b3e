/*
 * Builds the data-entry dialogs for patients, clinical records, services, expenses, drug items and
 * suppliers. Each public method passes MmUi.form a FormBody that lays out fields and pickers, plus
 * a Runnable that runs on save. The save callback reads the widgets, builds a draft map with
 * ClCore.draft and calls the matching ClCore operation with the user from ClUi.user; on success it
 * dismisses the form and calls host.refresh. Pickers share one-element int arrays with the save
 * callback, and parallel value arrays turn the chosen index into the stored code. The EditText
 * arrays are filled by build, so saving depends on build having run first.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClForms — Clinic + Drug Register data entry forms. A rejected save is
 * shown as a toast and the form stays open. Money is entered as Rs and
 * stored as paisa.
 */
public final class ClForms {

    /**
     * Holds only static form builders, so it is never instantiated.
     */
    private ClForms() {
    }

    /**
     * Every title and label key in these forms goes through this lookup via ClUi.S.
     */
    private static String tt(String s) {
        return ClUi.S(s);
    }

    /**
     * Turns a map value into text through ClUi.str, for prefills and for building drafts.
     */
    private static String str(Object o) {
        return ClUi.str(o);
    }

    // ---- patient registration ------------------------------------------

    public static void patientForm(final MainActivity host, final ClCore cl,
                                   final Map<String, Object> editing) {
        // A non-null map puts the form in edit mode: fields are prefilled from it, and save calls
        // updatePatient instead of registerPatient.
        final boolean isEdit = editing != null;
        // draftOf reads these slots by the same fixed indices, so any change to the field order in
        // build must be matched there.
        final EditText[] f = new EditText[9]; // name,father,dob,age,phone,alt,gName,gRel,address
        // Index 0 pairs with the "—" picker label, so leaving the picker untouched stores gender
        // as the empty string.
        final String[] genderVals = {"", "male", "female", "other"};
        // This is a one-element array so the picker and the save callback share the selection. If
        // the stored gender matches no entry, the selection stays at 0 ("—").
        final int[] gendSel = {0};
        if (isEdit) {
            for (int i = 0; i < genderVals.length; i++) {
                if (genderVals[i].equals(str(editing.get("gender")))) gendSel[0] = i;
            }
        }
        // The guardian map is read only in edit mode. In add mode it is null, and build never
        // touches it because each guardian prefill checks isEdit first.
        final Map<String, Object> existingGuardian = isEdit
                ? MmCore.mapOf(editing.get("guardian")) : null;
        MmUi.form(host, tt(isEdit ? "cl.editItem" : "cl.addPatient"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                f[0] = MmUi.field(host, body, tt("cl.patName") + " *",
                        isEdit ? str(editing.get("name")) : "", false);
                f[1] = MmUi.field(host, body, tt("cl.fatherName"),
                        isEdit ? str(editing.get("fatherOrHusband")) : "", false);
                f[2] = MmUi.field(host, body, tt("cl.dob") + " (YYYY-MM-DD)",
                        isEdit ? str(editing.get("dobISO")) : "", false);
                // Age is prefilled only when ageYears exists, so a record without an age shows an
                // empty field.
                f[3] = MmUi.field(host, body, tt("cl.age"),
                        isEdit && editing.get("ageYears") != null
                                ? String.valueOf(ClUi.lng(editing.get("ageYears"))) : "", true);
                // Picker labels line up by index with genderVals: label 1 stores "male", label 2
                // "female", label 3 "other".
                MmUi.picker(host, body, tt("cl.gender"), new String[]{"—",
                        tt("cl.male"), tt("cl.female"), tt("cl.other")}, gendSel, null);
                f[4] = MmUi.field(host, body, tt("cl.phone"),
                        isEdit ? str(editing.get("phone")) : "", false);
                f[5] = MmUi.field(host, body, tt("cl.altPhone"),
                        isEdit ? str(editing.get("altPhone")) : "", false);
                f[6] = MmUi.field(host, body, tt("cl.guardianName"),
                        isEdit ? str(existingGuardian.get("name")) : "", false);
                f[7] = MmUi.field(host, body, tt("cl.relation"),
                        isEdit ? str(existingGuardian.get("relation")) : "", false);
                f[8] = MmUi.field(host, body, tt("cl.address"),
                        isEdit ? str(editing.get("address")) : "", false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The draft is rebuilt from the current widget text on every save attempt.
                final Map<String, Object> draft = draftOf(f, genderVals, gendSel);
                // Edits go straight to updatePatient with the record id. The
                // duplicate-confirmation path below applies only to new registrations.
                if (isEdit) {
                    if (ClUi.okOrToast(host, cl.updatePatient(
                            str(editing.get("id")), draft, ClUi.user(cl)))) {
                        MmUi.dismissForm();
                        host.refresh();
                    }
                    return;
                }
                // The first attempt passes false. A "duplicate_warning" error then leads to a
                // confirmation dialog, and confirming retries with true.
                ClCore.Result r = cl.registerPatient(draft, ClUi.user(cl), false);
                if (r.ok) {
                    MmUi.dismissForm();
                    // On success the toast shows the cmrn taken from the returned record.
                    Ui.toast(host, str(r.record.get("cmrn")));
                    host.refresh();
                    return;
                }
                if ("duplicate_warning".equals(r.error)) {
                    // The possible matches come from the result's extra data. Each match becomes
                    // one line of the form "cmrn · name · phone".
                    List<Map<String, Object>> matches = ClCore.listMaps(r.extra("matches"));
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, Object> m : matches) {
                        sb.append(str(m.get("cmrn"))).append(" · ")
                                .append(str(m.get("name"))).append(" · ")
                                .append(str(m.get("phone"))).append('\n');
                    }
                    // The form stays open behind this dialog. Cancel only closes the dialog,
                    // leaving the entered data in place to edit.
                    new AlertDialog.Builder(host)
                            .setTitle(tt("cl.dupWarning"))
                            .setMessage(sb.toString())
                            .setNegativeButton(tt("cl.cancelLbl"), null)
                            .setPositiveButton(tt("cl.dupConfirm"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This re-reads the widgets instead of reusing the
                                            // earlier draft, and passes true to go past the
                                            // duplicate check.
                                            ClCore.Result again = cl.registerPatient(
                                                    draftOf(f, genderVals, gendSel),
                                                    ClUi.user(cl), true);
                                            if (ClUi.okOrToast(host, again)) {
                                                MmUi.dismissForm();
                                                host.refresh();
                                            }
                                        }
                                    })
                            .show();
                    return;
                }
                // Any other error is passed to okOrToast and the form stays open.
                ClUi.okOrToast(host, r);
            }
        });
    }

    /** The register/update draft assembled from the patient form widgets. */
    private static Map<String, Object> draftOf(EditText[] f, String[] genderVals, int[] gendSel) {
        // Guardian phone is always sent as an empty string, since the form has no field for it.
        Map<String, Object> guardian = ClCore.draft(
                "name", f[6].getText().toString().trim(),
                "relation", f[7].getText().toString().trim(),
                "phone", "");
        Map<String, Object> draft = ClCore.draft(
                "name", f[0].getText().toString().trim(),
                "fatherOrHusband", f[1].getText().toString().trim(),
                "dobISO", f[2].getText().toString().trim(),
                "gender", genderVals[gendSel[0]],
                "phone", f[4].getText().toString().trim(),
                "altPhone", f[5].getText().toString().trim(),
                "address", f[8].getText().toString().trim(),
                "guardian", guardian);
        // Age is added only if it parses as a long. Text such as "12a", or a number too large for
        // a long, is dropped silently, so ageYears is then absent from the draft exactly as when
        // the field is blank.
        String ageStr = f[3].getText().toString().trim();
        if (!ageStr.isEmpty()) {
            try {
                draft.put("ageYears", Long.parseLong(ageStr));
            } catch (Exception ignored) {
            }
        }
        return draft;
    }

    // ---- clinical record entry -----------------------------------------

    public static void allergyForm(final MainActivity host, final ClCore cl,
                                   final String patientId) {
        final EditText[] f = new EditText[2];
        // The picker labels line up with these codes, and the default index 1 selects "moderate".
        final String[] sevVals = {"mild", "moderate", "severe"};
        final int[] sev = {1};
        MmUi.form(host, tt("cl.addAllergy"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                f[0] = MmUi.field(host, body, tt("cl.substance") + " *", "", false);
                f[1] = MmUi.field(host, body, tt("cl.reaction"), "", false);
                MmUi.picker(host, body, tt("cl.severity"), new String[]{
                        tt("cl.mild"), tt("cl.moderate"), tt("cl.severe")}, sev, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Severity is stored as the code from sevVals, not as the translated picker label.
                Map<String, Object> draft = ClCore.draft(
                        "patientId", patientId,
                        "substance", f[0].getText().toString().trim(),
                        "reaction", f[1].getText().toString().trim(),
                        "severity", sevVals[sev[0]]);
                if (ClUi.okOrToast(host, cl.addAllergy(draft, ClUi.user(cl)))) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    public static void historyForm(final MainActivity host, final ClCore cl,
                                   final String patientId) {
        final EditText[] f = new EditText[1];
        // These codes are parallel to the five picker labels below, and the default index 0 stores
        // "chronic_condition".
        final String[] kindVals = {"chronic_condition", "past_illness", "surgery",
                "family_history", "other"};
        final int[] kind = {0};
        MmUi.form(host, tt("cl.addHistory"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                MmUi.picker(host, body, tt("cl.histKind"), new String[]{
                        tt("cl.hk_chronic"), tt("cl.hk_past"), tt("cl.hk_surgery"),
                        tt("cl.hk_family"), tt("cl.hk_other")}, kind, null);
                f[0] = MmUi.field(host, body, tt("cl.histText") + " *", "", false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Map<String, Object> draft = ClCore.draft(
                        "patientId", patientId,
                        "kind", kindVals[kind[0]],
                        "text", f[0].getText().toString().trim());
                if (ClUi.okOrToast(host, cl.addHistory(draft, ClUi.user(cl)))) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    public static void safetyForm(final MainActivity host, final ClCore cl,
                                  final Map<String, Object> patient) {
        // The safety context is read once, when the form opens, only to seed the two pickers.
        Map<String, Object> s = cl.safetyContext(str(patient.get("id")));
        final String[] nkdaVals = {"unknown", "true", "false"};
        // An nkdaStatus of "unknown" selects index 0. Otherwise a truthy value selects 1 (yes) and
        // anything else selects 2 (no).
        final int[] nkda = {"unknown".equals(str(s.get("nkdaStatus"))) ? 0
                : (ClCore.truthy(s.get("nkdaStatus")) ? 1 : 2)};
        final String[] pgVals = {"unknown", "pregnant", "not_pregnant", "not_applicable"};
        final int[] pg = {0};
        // A pregnancyStatus that matches none of the codes leaves the selection at 0, "unknown".
        for (int i = 0; i < pgVals.length; i++) {
            if (pgVals[i].equals(str(s.get("pregnancyStatus")))) pg[0] = i;
        }
        MmUi.form(host, tt("cl.allergyBanner"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                MmUi.picker(host, body, tt("cl.nkda"), new String[]{
                        tt("cl.unknown"), tt("cl.yesLbl"), tt("cl.noLbl")}, nkda, null);
                MmUi.picker(host, body, tt("cl.pregnancyStatus"), new String[]{
                        tt("cl.pg_unknown"), tt("cl.pg_pregnant"),
                        tt("cl.pg_not"), tt("cl.pg_na")}, pg, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The picker code becomes Boolean.TRUE or Boolean.FALSE for yes or no, but stays
                // the string "unknown" otherwise. The stored nkda value can therefore be a Boolean
                // or a String.
                Object nkdaVal = "true".equals(nkdaVals[nkda[0]]) ? Boolean.TRUE
                        : ("false".equals(nkdaVals[nkda[0]]) ? Boolean.FALSE : "unknown");
                Map<String, Object> draft = ClCore.draft(
                        "nkda", nkdaVal,
                        "pregnancyStatus", pgVals[pg[0]]);
                if (ClUi.okOrToast(host, cl.setPatientSafety(
                        str(patient.get("id")), draft, ClUi.user(cl)))) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    // ---- services -------------------------------------------------------

    public static void serviceForm(final MainActivity host, final ClCore cl,
                                   final Map<String, Object> service) {
        // A null service means a new service is being added; non-null means its price is being
        // edited.
        final boolean isEdit = service != null;
        final EditText[] f = new EditText[2];
        MmUi.form(host, tt(isEdit ? "cl.editItem" : "cl.addService"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                f[0] = MmUi.field(host, body, tt("cl.svcName") + " *",
                        isEdit ? str(service.get("name")) : "", false);
                // The name is locked when editing because the edit path sends only the price,
                // through setServicePrice.
                if (isEdit) f[0].setEnabled(false);
                // The stored paisa amount is shown in Rs through ClUi.rsInput for editing.
                f[1] = MmUi.field(host, body, tt("cl.priceRs"),
                        isEdit ? ClUi.rsInput(ClUi.lng(service.get("pricePaisa"))) : "", true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                ClCore.Result r;
                if (isEdit) {
                    // An edit changes only the price, converted from the raw field text by
                    // ClUi.toPaisa and keyed by the service id.
                    r = cl.setServicePrice(str(service.get("id")),
                            ClUi.toPaisa(f[1].getText().toString()), ClUi.user(cl));
                } else {
                    // A new service sends its trimmed name and its price in paisa, boxed as a
                    // Long.
                    r = cl.addService(ClCore.draft(
                            "name", f[0].getText().toString().trim(),
                            "pricePaisa", Long.valueOf(ClUi.toPaisa(f[1].getText().toString()))),
                            ClUi.user(cl));
                }
                if (ClUi.okOrToast(host, r)) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    // ---- expenses -------------------------------------------------------

    public static void expenseForm(final MainActivity host, final ClCore cl) {
        final EditText[] f = new EditText[3];
        List<String> catList = new ArrayList<String>();
        // Categories come from the expenseCategories setting, each turned to text. An empty
        // setting falls back to the single category "general".
        for (Object c : ClCore.listOf(cl.settings().get("expenseCategories"))) catList.add(str(c));
        if (catList.isEmpty()) catList.add("general");
        final String[] cats = catList.toArray(new String[0]);
        final int[] cat = {0};
        MmUi.form(host, tt("cl.addExpense"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                MmUi.picker(host, body, tt("cl.expCategory"), cats, cat, null);
                f[0] = MmUi.field(host, body, tt("cl.expDesc") + " *", "", false);
                f[1] = MmUi.field(host, body, tt("cl.priceRs") + " *", "", true);
                // The date field starts at today's ISO date but can be edited.
                f[2] = MmUi.field(host, body, tt("cl.dateLbl") + " (YYYY-MM-DD)", MmCore.todayISO(), false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The payment method is always "cash", since the form has no picker for it.
                Map<String, Object> draft = ClCore.draft(
                        "category", cats[cat[0]],
                        "description", f[0].getText().toString().trim(),
                        "amountPaisa", ClUi.toPaisa(f[1].getText().toString()),
                        "dateISO", f[2].getText().toString().trim(),
                        "method", "cash");
                if (ClUi.okOrToast(host, cl.addExpense(draft, ClUi.user(cl)))) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    // ---- drug catalog ---------------------------------------------------

    public static void drugItemForm(final MainActivity host, final ClCore cl,
                                    final Map<String, Object> item) {
        final boolean isEdit = item != null;
        // Slots 0 to 9 hold item fields. Slot 10 holds a free-typed ingredient name that is
        // created on save.
        final EditText[] f = new EditText[11];
        // This ingredient snapshot is taken when the form opens. It supplies both the names for
        // the multi-select and the name-to-id lookup on save.
        final List<Map<String, Object>> ings = cl.live("drugIngredients");
        final List<String> ingNames = new ArrayList<String>();
        for (Map<String, Object> i : ings) ingNames.add(str(i.get("name")));
        final List<String> picked = new ArrayList<String>();
        // picked holds ingredient names, not ids. Stored ids that findLive cannot resolve are
        // skipped and drop out of the selection.
        if (isEdit) {
            for (Object id : ClCore.listOf(item.get("ingredientIds"))) {
                Map<String, Object> ing = cl.findLive("drugIngredients", str(id));
                if (ing != null) picked.add(str(ing.get("name")));
            }
        }
        MmUi.form(host, tt(isEdit ? "cl.editItem" : "cl.addDrugItem"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                f[0] = MmUi.field(host, body, tt("cl.genericName") + " *",
                        isEdit ? str(item.get("genericName")) : "", false);
                f[1] = MmUi.field(host, body, tt("cl.brandName"),
                        isEdit ? str(item.get("brandName")) : "", false);
                f[2] = MmUi.field(host, body, tt("cl.strength"),
                        isEdit ? str(item.get("strength")) : "", false);
                f[3] = MmUi.field(host, body, tt("cl.dosageForm"),
                        isEdit ? str(item.get("dosageForm")) : "", false);
                f[4] = MmUi.field(host, body, tt("cl.packSize"),
                        isEdit ? str(item.get("packSize")) : "", false);
                f[5] = MmUi.field(host, body, tt("cl.salePrice") + " *",
                        isEdit ? ClUi.rsInput(ClUi.lng(item.get("salePricePaisa"))) : "", true);
                f[6] = MmUi.field(host, body, tt("cl.minStock"),
                        isEdit ? String.valueOf(ClUi.lng(item.get("minStock"))) : "", true);
                f[7] = MmUi.field(host, body, tt("cl.barcode"),
                        isEdit ? str(item.get("barcode")) : "", false);
                f[8] = MmUi.field(host, body, tt("cl.drapReg"),
                        isEdit ? str(item.get("drapRegNo")) : "", false);
                f[9] = MmUi.field(host, body, tt("cl.drapCheckedDate") + " (YYYY-MM-DD)",
                        isEdit ? str(item.get("drapSourceCheckedAt")) : "", false);
                // The summary label shows the selection as it was when the form was built; later
                // picks are reported through the count toast instead.
                body.addView(Ui.small(host, tt("cl.ingredients") + ": "
                        + (picked.isEmpty() ? "—" : joinNames(picked))));
                // Compact ingredient multi-select helper.
                if (!ingNames.isEmpty()) {
                    Button pick = Ui.bigButton(host, tt("cl.ingredients"), Ui.BTN_BG);
                    pick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkboxes are seeded from picked every time the dialog opens,
                            // so a cancelled dialog leaves picked unchanged.
                            final boolean[] chk = new boolean[ingNames.size()];
                            for (int i = 0; i < ingNames.size(); i++) chk[i] = picked.contains(ingNames.get(i));
                            new AlertDialog.Builder(host).setTitle(tt("cl.ingredients"))
                                    .setMultiChoiceItems(ingNames.toArray(new String[0]), chk,
                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                    // Checkbox changes stay in chk until Save is
                                                    // pressed.
                                                    chk[which] = isChecked;
                                                }
                                            })
                                    .setPositiveButton(tt("cl.save"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // picked is rebuilt in ingNames order from the checked
                                            // boxes.
                                            picked.clear();
                                            for (int i = 0; i < ingNames.size(); i++) {
                                                if (chk[i]) picked.add(ingNames.get(i));
                                            }
                                            Ui.toast(host, tt("cl.ingredients") + ": " + picked.size());
                                        }
                                    })
                                    .setNegativeButton(tt("cl.cancelLbl"), null).show();
                        }
                    });
                    body.addView(pick);
                }
                f[10] = MmUi.field(host, body, tt("cl.addIngredient"), "", false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Resolve selected ingredient names to ids; a typed name is
                // added as a new ingredient.
                List<String> ingredientIds = new ArrayList<String>();
                // Names are matched to ids by equality, so if two ingredients share a name, both
                // of their ids are added.
                for (String n : picked) {
                    for (Map<String, Object> i : ings) {
                        if (n.equals(str(i.get("name")))) ingredientIds.add(str(i.get("id")));
                    }
                }
                String typed = f[10].getText().toString().trim();
                if (!typed.isEmpty()) {
                    // The typed ingredient is created before the item is saved, so it exists even
                    // if the item save below is rejected. If creation itself fails, the name is
                    // skipped without any message.
                    ClCore.Result one = cl.addDrugIngredient(typed, ClUi.user(cl));
                    if (one.ok) ingredientIds.add(str(one.record.get("id")));
                }
                Map<String, Object> draft = ClCore.draft(
                        "genericName", f[0].getText().toString().trim(),
                        "brandName", f[1].getText().toString().trim(),
                        "strength", f[2].getText().toString().trim(),
                        "dosageForm", f[3].getText().toString().trim(),
                        "packSize", f[4].getText().toString().trim(),
                        "salePricePaisa", ClUi.toPaisa(f[5].getText().toString()),
                        "barcode", f[7].getText().toString().trim(),
                        "drapRegNo", f[8].getText().toString().trim(),
                        "drapSourceCheckedAt", f[9].getText().toString().trim(),
                        "ingredientIds", ingredientIds);
                // minStock follows the same rule as age: it is added only if it parses as a long,
                // otherwise it is left out.
                String minStockStr = f[6].getText().toString().trim();
                if (!minStockStr.isEmpty()) {
                    try {
                        draft.put("minStock", Long.parseLong(minStockStr));
                    } catch (Exception ignored) {
                    }
                }
                // An existing item is updated by its id; otherwise a new item is added with the
                // same draft.
                ClCore.Result r = isEdit
                        ? cl.updateDrugItem(str(item.get("id")), draft, ClUi.user(cl))
                        : cl.addDrugItem(draft, ClUi.user(cl));
                if (ClUi.okOrToast(host, r)) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }

    /**
     * Joins names with ", ". For example, ["a", "b"] gives "a, b", and an empty list gives "".
     */
    private static String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    // ---- suppliers ------------------------------------------------------

    public static void supplierForm(final MainActivity host, final ClCore cl) {
        // Only the supplier name is marked required. Phone and address are sent trimmed, possibly
        // empty.
        final EditText[] f = new EditText[3];
        MmUi.form(host, tt("cl.addSupplier"), new MmUi.FormBody() {
            @Override
            public void build(LinearLayout body) {
                f[0] = MmUi.field(host, body, tt("cl.supplier") + " *", "", false);
                f[1] = MmUi.field(host, body, tt("cl.phone"), "", false);
                f[2] = MmUi.field(host, body, tt("cl.address"), "", false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The draft keys match the three fields in order: name, phone, address.
                Map<String, Object> draft = ClCore.draft(
                        "name", f[0].getText().toString().trim(),
                        "phone", f[1].getText().toString().trim(),
                        "address", f[2].getText().toString().trim());
                if (ClUi.okOrToast(host, cl.addSupplier(draft, ClUi.user(cl)))) {
                    MmUi.dismissForm();
                    host.refresh();
                }
            }
        });
    }
}
