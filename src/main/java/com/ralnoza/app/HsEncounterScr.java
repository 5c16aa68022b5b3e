/*
 * Builds the scrolling detail screen for one hospital encounter and the dialogs that change it.
 * The detail method reads the encounter record once through HsCore. It shows the record's clinical
 * fields on a card, and it chooses which action buttons to add from the record's status, the
 * clinical permission and billing permission checks, and whether a non-void invoice for the
 * encounter already exists. Each dialog or form gathers input into EditText slots while it is
 * built and reads them back in its submit callback. It then sends a draft map to one HsCore
 * operation and shows the Result through HsUi.okOrToast.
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

/** Hospital encounter: clinical record, linked lab/Rx/OT orders, billing. */
public class HsEncounterScr {

    public static View detail(final MainActivity host, final String encounterId) {
        host.setHelpKey("hs-encounter");
        final HsCore hsCore = HsUi.core(host);
        // The same enc map is captured by every button listener below, so dialogs opened later
        // work from the values read at build time rather than a fresh lookup.
        final Map<String, Object> enc = hsCore.findLive("encounters", encounterId);
        LinearLayout page = Ui.page(host);
        HsUi.roleBanner(host, page);
        // When no live encounter matches the id, only the banner and a none message are shown, and
        // the action and billing sections below are skipped.
        if (enc == null) {
            page.addView(Ui.small(host, HsUi.S("hs.none")));
            return Ui.scroll(host, page);
        }
        // Any status other than the exact string finalized counts as open, including a missing
        // status, and this one flag switches the page between the edit/finalize row and the
        // addenda section.
        final boolean finalized = "finalized".equals(HsUi.str(enc.get("status")));
        page.addView(MmUi.head(host,
            HsUi.str(enc.get("encounterNo")) + " ·"
                + " " + HsUi.statusName(HsUi.str(enc.get("status")))));

        LinearLayout card = Ui.card(host);
        // The vitals and note sub-maps are read through MmCore.mapOf so the lookups below run on
        // them directly, without a separate null check here.
        Map<String, Object> vitals = MmCore.mapOf(enc.get("vitals"));
        Map<String, Object> note = MmCore.mapOf(enc.get("note"));
        MmUi.kv(host, card, HsUi.S("hs.patient"), HsUi.patName(hsCore, HsUi.str(enc.get("patientId"))));
        MmUi.kv(host, card, HsUi.S("hs.doctor"), HsUi.docName(hsCore, HsUi.str(enc.get("practitionerId"))));
        MmUi.kv(host, card, HsUi.S("hs.date"), HsUi.str(enc.get("dateISO")));
        // The fee is stored in paisa as a whole number and is only converted for display by
        // HsUi.money.
        MmUi.kv(host, card, HsUi.S("hs.consultFee"), HsUi.money(HsUi.lng(enc.get("consultFeePaisa"))));
        MmUi.kv(host, card, HsUi.S("hs.chiefComplaint"), HsUi.str(enc.get("chiefComplaint")));
        MmUi.kv(host, card, HsUi.S("hs.vitals"), vitalsLine(vitals));
        MmUi.kv(host, card, HsUi.S("hs.presenting"), HsUi.str(note.get("presenting")));
        MmUi.kv(host, card, HsUi.S("hs.examination"), HsUi.str(note.get("examination")));
        MmUi.kv(host, card, HsUi.S("hs.diagnosis"), HsUi.str(note.get("diagnosis")));
        MmUi.kv(host, card, HsUi.S("hs.treatment"), HsUi.str(note.get("plan")));
        // A missing follow-up value is shown as an empty string rather than passed through lng, so
        // a blank field is not displayed as a number.
        MmUi.kv(host, card, HsUi.S("hs.followUp"),
            note.get("followUpDays") != null ? String.valueOf(HsUi.lng(note.get("followUpDays"))) : "");
        MmUi.kv(host, card, HsUi.S("hs.finalDiagnosis"), HsUi.str(enc.get("diagnosisText")));
        page.addView(card);

        // Editing and finalizing are offered only while the encounter is open and the user passes
        // the clinical check for this specific encounter.
        if (!finalized && hsCore.canClinical(enc)) {
            LinearLayout actions = Ui.row(host);
            Button edit = Ui.bigButton(host, HsUi.S("hs.clinicalEdit"), Ui.BTN_BG);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                clinicalDialog(host, hsCore, enc);
            }});
            actions.addView(edit, Ui.rowBtnLp(host));
            Button fin = Ui.bigButton(host, HsUi.S("hs.finalize"), Ui.BLUE);
            fin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Finalizing is behind a confirmation dialog whose warning text comes from
                // hs.finalize.warn, and the cancel button has no listener, so it only closes the
                // dialog.
                new AlertDialog.Builder(host)
                    .setTitle(HsUi.S("hs.finalize"))
                    .setMessage(HsUi.S("hs.finalize.warn"))
                    .setNegativeButton(HsUi.S("hs.cancel"), null)
                    .setPositiveButton(HsUi.S("hs.finalize"),
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int w) {
                            // finalizeEncounter takes the id rather than the map, and a failed
                            // Result is reported by okOrToast, in which case nothing is refreshed.
                            HsCore.Result r = hsCore.finalizeEncounter(encounterId, HsUi.user(hsCore));
                            if (HsUi.okOrToast(host, r)) {
                                Ui.toast(host, HsUi.S("hs.saved"));
                                host.refresh();
                            }
                        }
                    }).show();
            }});
            actions.addView(fin, Ui.rowBtnLp(host));
            page.addView(actions);
        }
        // Once finalized, the clinical fields are no longer editable from this screen, and further
        // text can only be appended as addenda.
        if (finalized) {
            page.addView(Ui.small(host, HsUi.S("hs.finalizedNote")));
            // Each addendum card shows its at and by values joined by a dot above its text, in the
            // order the list holds them.
            List<Map<String, Object>> addenda = HsCore.listMaps(enc.get("addenda"));
            if (!addenda.isEmpty()) {
                page.addView(MmUi.section(host, HsUi.S("hs.addenda")));
                for (Map<String, Object> adn : addenda) {
                    LinearLayout acard = Ui.card(host);
                    acard.addView(Ui.small(host, HsUi.str(adn.get("at")) + " · "
                        + HsUi.str(adn.get("by"))));
                    acard.addView(Ui.text(host, HsUi.str(adn.get("text")), 14,
                        Ui.INK, false));
                    page.addView(acard);
                }
            }
            if (hsCore.canClinical(enc)) {
                Button add = Ui.bigButton(host, "+ " + HsUi.S("hs.addAddendum"), Ui.BTN_BG);
                add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    addendumDialog(host, hsCore, encounterId);
                }});
                page.addView(add);
            }
        }

        /* Linked clinical orders */
        page.addView(MmUi.section(host,
            HsUi.S("hs.lab") + " · " + HsUi.S("hs.pharmacy")
                + " · " + HsUi.S("hs.ot")));
        // The lab, prescription and OT order buttons are added whatever the encounter status, and
        // each form links its order to this encounter's patient, practitioner and id.
        LinearLayout orders = Ui.row(host);
        Button lab = Ui.bigButton(host, HsUi.S("hs.newLabOrder"), Ui.BTN_BG);
        lab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            encounterLabForm(host, hsCore, enc);
        }});
        orders.addView(lab, Ui.rowBtnLp(host));
        Button rx = Ui.bigButton(host, HsUi.S("hs.newPrescription"), Ui.BTN_BG);
        rx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            encounterRxForm(host, hsCore, enc);
        }});
        orders.addView(rx, Ui.rowBtnLp(host));
        Button ot = Ui.bigButton(host, HsUi.S("hs.scheduleOT"), Ui.BTN_BG);
        ot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            encounterOtForm(host, hsCore, enc);
        }});
        orders.addView(ot, Ui.rowBtnLp(host));
        page.addView(orders);

        /* Billing */
        page.addView(MmUi.section(host, HsUi.S("hs.billing")));
        Map<String, Object> invoice = null;
        // Picks the first live invoice whose encounterId matches and whose status is not void, so
        // a voided invoice does not hide the create button.
        for (Map<String, Object> i : hsCore.live("invoices")) {
            if (encounterId.equals(HsUi.str(i.get("encounterId")))
                    && !"void".equals(HsUi.str(i.get("status")))) { invoice = i; break; }
        }
        if (invoice != null) {
            // The found invoice is copied into a final local so the click listener can capture it.
            final Map<String, Object> iv = invoice;
            Button open = Ui.primaryButton(host, HsUi.S("hs.openInvoice")
                + " — " + HsUi.str(iv.get("invoiceNo") != null ? iv.get("invoiceNo")
                    : HsUi.S("hs.draft")));
            open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return HsBillingScr.detail(h, HsUi.str(iv.get("id")));
                }});
            }});
            page.addView(open);
        } else if (hsCore.canBill()) {
            Button bill = Ui.primaryButton(host, HsUi.S("hs.createInvoice"));
            bill.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // HsCore.draft is given alternating key and value arguments, here a one-entry map
                // that ties the new invoice to this encounter.
                HsCore.Result r = hsCore.createInvoice(HsCore.draft("encounterId", encounterId),
                    HsUi.user(hsCore));
                if (r.ok) {
                    final String invId = HsUi.str(r.record.get("id"));
                    host.push(new MainActivity.SF() { public View create(MainActivity h) {
                        return HsBillingScr.detail(h, invId);
                    }});
                } else if ("invoice_exists".equals(r.error) && r.extra.get("invoiceId") != null) {
                    final String invId = HsUi.str(r.extra.get("invoiceId"));
                    host.push(new MainActivity.SF() { public View create(MainActivity h) {
                        return HsBillingScr.detail(h, invId);
                    }});
                } else {
                    // Any other failure is shown through okOrToast, and its boolean return is not
                    // needed here.
                    HsUi.okOrToast(host, r);
                }
            }});
            page.addView(bill);
        }
        return Ui.scroll(host, page);
    }

    /**
     * Joins the non-empty vitals in the fixed order bp, pulse, tempF, weightKg, spo2, using the
     * raw key as the label. For example, with bp 120/80, pulse 72 and the rest empty, the result
     * is bp 120/80 • pulse 72. It returns an empty string when no vital has a value.
     */
    static String vitalsLine(Map<String, Object> vitals) {
        StringBuilder sb = new StringBuilder();
        String[] keys = {"bp", "pulse", "tempF", "weightKg", "spo2"};
        for (String k : keys) {
            String v = HsUi.str(vitals.get(k));
            if (!v.isEmpty()) {
                // The separator is added only before the second and later entries, so there is no
                // leading or trailing bullet.
                if (sb.length() > 0) sb.append(" • ");
                sb.append(k).append(' ').append(v);
            }
        }
        return sb.toString();
    }

    /* ─── Dialogs ─── */

    private static void clinicalDialog(final MainActivity host, final HsCore hsCore,
            final Map<String, Object> enc) {
        final Map<String, Object> vitalsMap = MmCore.mapOf(enc.get("vitals"));
        final Map<String, Object> noteMap = MmCore.mapOf(enc.get("note"));
        // The fields are held in a final array because the anonymous build and run callbacks
        // cannot assign to a shared local. Slot 0 is the complaint, 1 to 5 the vitals, 6 to 9 the
        // note, 10 the follow-up days and 11 the final diagnosis.
        final EditText[] fArr = new EditText[12];
        MmUi.form(host, HsUi.S("hs.clinicalEdit"), new MmUi.FormBody() {
            public void build(LinearLayout p) {
                fArr[0] = MmUi.field(host, p, HsUi.S("hs.chiefComplaint"),
                    HsUi.str(enc.get("chiefComplaint")), false);
                fArr[1] = MmUi.field(host, p, "BP",
                    HsUi.str(vitalsMap.get("bp")), false);
                fArr[2] = MmUi.field(host, p, HsUi.S("hs.pulse"),
                    HsUi.str(vitalsMap.get("pulse")), false);
                fArr[3] = MmUi.field(host, p, HsUi.S("hs.tempF"),
                    HsUi.str(vitalsMap.get("tempF")), false);
                fArr[4] = MmUi.field(host, p, HsUi.S("hs.weightKg"),
                    HsUi.str(vitalsMap.get("weightKg")), false);
                fArr[5] = MmUi.field(host, p, "SpO2",
                    HsUi.str(vitalsMap.get("spo2")), false);
                fArr[6] = MmUi.field(host, p, HsUi.S("hs.presenting"),
                    HsUi.str(noteMap.get("presenting")), false);
                fArr[7] = MmUi.field(host, p, HsUi.S("hs.examination"),
                    HsUi.str(noteMap.get("examination")), false);
                fArr[8] = MmUi.field(host, p, HsUi.S("hs.diagnosis"),
                    HsUi.str(noteMap.get("diagnosis")), false);
                fArr[9] = MmUi.field(host, p, HsUi.S("hs.treatment"),
                    HsUi.str(noteMap.get("plan")), false);
                fArr[10] = MmUi.field(host, p, HsUi.S("hs.followUpDays"),
                    noteMap.get("followUpDays") != null
                        ? String.valueOf(HsUi.lng(noteMap.get("followUpDays"))) : "", true);
                fArr[11] = MmUi.field(host, p, HsUi.S("hs.finalDiagnosis"),
                    HsUi.str(enc.get("diagnosisText")), false);
            }
        }, new Runnable() { public void run() {
            // The vitals and note maps are rebuilt entirely from the form, so every listed key is
            // sent, even when its field was left empty.
            Map<String, Object> vitals = HsCore.draft("bp", fArr[1].getText().toString(),
                "pulse", fArr[2].getText().toString(),
                "tempF", fArr[3].getText().toString(),
                "weightKg", fArr[4].getText().toString(),
                "spo2", fArr[5].getText().toString());
            Map<String, Object> note = HsCore.draft("presenting", fArr[6].getText().toString(),
                "examination", fArr[7].getText().toString(),
                "diagnosis", fArr[8].getText().toString(),
                "plan", fArr[9].getText().toString());
            // Follow-up days are stored as a Long only when the trimmed text parses. A blank or
            // non-numeric entry leaves the key out of the note without any message, and the rest
            // of the save continues.
            String fu = fArr[10].getText().toString().trim();
            if (!fu.isEmpty()) {
                try { note.put("followUpDays", Long.parseLong(fu)); } catch (Exception ignored) {}
            }
            // The patch replaces chiefComplaint, vitals, note and diagnosisText together and is
            // applied by updateEncounterClinical using the encounter id.
            Map<String, Object> patch = HsCore.draft(
                "chiefComplaint", fArr[0].getText().toString(),
                "vitals", vitals,
                "note", note,
                "diagnosisText", fArr[11].getText().toString());
            HsCore.Result r = hsCore.updateEncounterClinical(
                HsUi.str(enc.get("id")), patch, HsUi.user(hsCore));
            if (HsUi.okOrToast(host, r)) {
                // The form is dismissed only after a successful save, so on failure the user's
                // input stays on screen.
                MmUi.dismissForm();
                Ui.toast(host, HsUi.S("hs.saved"));
                host.refresh();
            }
        }});
    }

    private static void addendumDialog(final MainActivity host, final HsCore hsCore,
            final String encounterId) {
        final EditText[] fArr = new EditText[1];
        MmUi.form(host, HsUi.S("hs.addAddendum"), new MmUi.FormBody() {
            public void build(LinearLayout p) {
                // The addendum text starts empty and is passed untrimmed to addAddendum.
                fArr[0] = MmUi.field(host, p, HsUi.S("hs.addendumText"), "", false);
            }
        }, new Runnable() { public void run() {
            HsCore.Result r = hsCore.addAddendum(encounterId,
                fArr[0].getText().toString(), HsUi.user(hsCore));
            if (HsUi.okOrToast(host, r)) {
                MmUi.dismissForm();
                Ui.toast(host, HsUi.S("hs.saved"));
                host.refresh();
            }
        }});
    }

    /* ─── Encounter-linked clinical orders ─── */

    static void encounterLabForm(final MainActivity host, final HsCore hsCore,
            final Map<String, Object> enc) {
        final int[] testSel = {0};
        // The test list is filled from live labTests when the form opens. The picker names come
        // from this same list, so the selected index in testSel matches an entry in it.
        final List<Map<String, Object>> tests = HsForms.newHolder();
        tests.clear();
        tests.addAll(hsCore.live("labTests"));
        MmUi.form(host, HsUi.S("hs.newLabOrder"), new MmUi.FormBody() {
            public void build(LinearLayout p) {
                MmUi.picker(host, p, HsUi.S("hs.labTests"),
                    HsForms.namesOf(tests, "name"), testSel, null);
            }
        }, new Runnable() { public void run() {
            // Guards the index lookup below: with no tests the picker has nothing to choose from,
            // so a toast is shown and the form stays open.
            if (tests.isEmpty()) { Ui.toast(host, HsUi.S("hs.none")); return; }
            List<Object> testIds = new ArrayList<Object>();
            // Only the single picked test is sent, wrapped in a one-element testIds list.
            testIds.add(tests.get(testSel[0]).get("id"));
            HsCore.Result r = hsCore.createLabOrder(HsCore.draft(
                "patientId", enc.get("patientId"), "practitionerId",
                enc.get("practitionerId"), "encounterId", enc.get("id"),
                "testIds", testIds), HsUi.user(hsCore));
            if (HsUi.okOrToast(host, r)) {
                MmUi.dismissForm();
                // After a successful lab order the lab screen is pushed, while the prescription
                // and OT forms only show a saved toast.
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return HsLabScr.create(h);
                }});
            }
        }});
    }

    static void encounterRxForm(final MainActivity host, final HsCore hsCore,
            final Map<String, Object> enc) {
        final int[] medSel = {0};
        // The medication list is filled the same way as the lab tests, so medSel indexes into
        // meds.
        final List<Map<String, Object>> meds = HsForms.newHolder();
        meds.clear();
        meds.addAll(hsCore.live("medications"));
        final EditText[] fArr = new EditText[1];
        MmUi.form(host, HsUi.S("hs.newPrescription"), new MmUi.FormBody() {
            public void build(LinearLayout p) {
                MmUi.picker(host, p, HsUi.S("hs.medications"),
                    HsForms.namesOf(meds, "name"), medSel, null);
                fArr[0] = MmUi.field(host, p, HsUi.S("hs.qty"), "1", true);
            }
        }, new Runnable() { public void run() {
            if (meds.isEmpty()) { Ui.toast(host, HsUi.S("hs.none")); return; }
            long qty;
            try {
                // A blank quantity becomes 0. A non-numeric one shows a toast with the quantity
                // label and returns, leaving the form open. Negative numbers still parse and are
                // passed on.
                qty = Long.parseLong(fArr[0].getText().toString().trim().isEmpty() ? "0"
                    : fArr[0].getText().toString().trim());
            } catch (NumberFormatException e) { Ui.toast(host, HsUi.S("hs.qty")); return; }
            // Each prescription made here has exactly one line, holding the picked medication id
            // and the quantity.
            Map<String, Object> line = HsCore.draft("medicationId",
                meds.get(medSel[0]).get("id"), "qty", qty);
            List<Object> lines = new ArrayList<Object>();
            lines.add(line);
            HsCore.Result r = hsCore.createPrescription(HsCore.draft(
                "patientId", enc.get("patientId"), "practitionerId",
                enc.get("practitionerId"), "encounterId", enc.get("id"),
                "lines", lines), HsUi.user(hsCore));
            if (HsUi.okOrToast(host, r)) {
                MmUi.dismissForm();
                Ui.toast(host, HsUi.S("hs.saved"));
            }
        }});
    }

    static void encounterOtForm(final MainActivity host, final HsCore hsCore,
            final Map<String, Object> enc) {
        final EditText[] fArr = new EditText[2];
        MmUi.form(host, HsUi.S("hs.scheduleOT"), new MmUi.FormBody() {
            public void build(LinearLayout p) {
                fArr[0] = MmUi.field(host, p, HsUi.S("hs.procedure"), "", false);
                fArr[1] = MmUi.field(host, p, HsUi.S("hs.packageRs"), "", true);
            }
        }, new Runnable() { public void run() {
            // The encounter's practitioner is sent as the surgeon. The procedure name is trimmed,
            // and the package amount is converted from the typed text to paisa by HsUi.toPaisa.
            HsCore.Result r = hsCore.scheduleOTCase(HsCore.draft(
                "patientId", enc.get("patientId"), "surgeonId", enc.get("practitionerId"),
                "encounterId", enc.get("id"),
                "procedureName", fArr[0].getText().toString().trim(),
                "packagePaisa", HsUi.toPaisa(fArr[1].getText().toString())), HsUi.user(hsCore));
            if (HsUi.okOrToast(host, r)) {
                MmUi.dismissForm();
                Ui.toast(host, HsUi.S("hs.saved"));
            }
        }});
    }
}
