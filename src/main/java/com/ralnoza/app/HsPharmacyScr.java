/*
 * Builds the pharmacy screen from HsCore's live medication, prescription and dispense records,
 * showing each action button only when the matching core permission check passes. create lays out
 * three sections in order, and each button opens one of the static form helpers below. Those
 * helpers read their fields at submit time, pack the values into draft maps and hand them, with
 * the current user, to a core operation. On a successful result the form is dismissed and
 * a.refresh() rebuilds the screen; otherwise the form is not dismissed. Picker selections and
 * loaded record lists live in one-element arrays and holder lists shared by each form's build and
 * submit callbacks.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Pharmacy: medications, purchases, prescriptions (sign / dispense / return) and
 *  external-purchase records. */
public class HsPharmacyScr {

    /**
     * Returns a scroll view wrapping one page layout; every list is read from core.live at build
     * time, so the screen only shows new data after a.refresh() calls this again.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("hs-pharmacy");
        final HsCore core = HsUi.core(a);
        LinearLayout root = Ui.page(a);
        HsUi.roleBanner(a, root);
        root.addView(MmUi.head(a, HsUi.S("hs.pharmacy")));

        // ===== Medications + stock =====
        root.addView(MmUi.section(a, HsUi.S("hs.medications")));
        // Stock on hand is not read from the medication map but asked of core.stockOnHand by the
        // medication id, so each card reflects the core's current stock figure.
        List<Map<String, Object>> meds = core.live("medications");
        if (meds.isEmpty()) root.addView(Ui.small(a, HsUi.S("hs.none")));
        for (final Map<String, Object> m : meds) {
            LinearLayout row = Ui.card(a);
            row.addView(Ui.text(a, HsUi.str(m.get("name")) + " · "
                    + HsUi.money(HsUi.lng(m.get("salePricePaisa"))), 14, Ui.INK, true));
            row.addView(Ui.small(a, HsUi.S("hs.stockOnHand") + ": "
                    + core.stockOnHand(HsUi.str(m.get("id"))) + " · "
                    + HsUi.str(m.get("genericName")) + " " + HsUi.str(m.get("strength"))));
            root.addView(row);
        }
        // Adding medications and recording purchases share one permission check; without it
        // neither button is added to the row.
        if (core.canPharmacyConfig()) {
            LinearLayout mr = Ui.row(a);
            Button add = Ui.bigButton(a, "+ " + HsUi.S("hs.addMedication"), Ui.BTN_BG);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                medForm(a, core); } });
            mr.addView(add, Ui.rowBtnLp(a));
            Button buy = Ui.bigButton(a, HsUi.S("hs.purchase"), Ui.BTN_BG);
            buy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                purchaseForm(a, core); } });
            mr.addView(buy, Ui.rowBtnLp(a));
            root.addView(mr);
        }

        // ===== Prescriptions =====
        root.addView(MmUi.section(a, HsUi.S("hs.prescriptions")));
        List<Map<String, Object>> rxs = core.live("prescriptions");
        if (rxs.isEmpty()) root.addView(Ui.small(a, HsUi.S("hs.none")));
        // Each row is captured as final so the click listeners below act on the prescription shown
        // in that card.
        for (final Map<String, Object> rx : rxs) {
            LinearLayout row = Ui.card(a);
            row.addView(Ui.text(a, HsUi.str(rx.get("rxNo")) + " · "
                    + HsUi.patName(core, HsUi.str(rx.get("patientId"))) + " · "
                    + HsUi.str(rx.get("status")), 14, Ui.INK, true));
            LinearLayout ar = Ui.row(a);
            // Signing is offered only for a draft prescription and dispensing only for a signed
            // one, so a row can get one button or none; the action row is added even when empty.
            if ("draft".equals(HsUi.str(rx.get("status"))) && core.canPrescribe()) {
                Button sign = Ui.bigButton(a, HsUi.S("hs.signRx"), Ui.BTN_BG);
                sign.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // On success the whole screen is rebuilt, which moves the prescription from
                    // draft to signed and swaps its Sign button for Dispense if the user may
                    // dispense.
                    if (HsUi.okOrToast(a, core.signPrescription(HsUi.str(rx.get("id")), HsUi.user(core))))
                        a.refresh();
                } });
                ar.addView(sign, Ui.rowBtnLp(a));
            }
            if ("signed".equals(HsUi.str(rx.get("status"))) && core.canDispense()) {
                Button disp = Ui.bigButton(a, HsUi.S("hs.dispense"), Ui.BLUE);
                disp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    dispenseForm(a, core, rx); } });
                ar.addView(disp, Ui.rowBtnLp(a));
            }
            row.addView(ar);
            root.addView(row);
        }
        if (core.canPrescribe()) {
            Button nrx = Ui.primaryButton(a, "+ " + HsUi.S("hs.newPrescription"));
            nrx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                rxForm(a, core); } });
            root.addView(nrx);
        }

        // ===== Dispenses (today) =====
        root.addView(MmUi.section(a, HsUi.S("hs.dispensesToday")));
        // Unlike the other sections, no placeholder text is added here when the list is empty.
        List<Map<String, Object>> disps = core.live("dispenses");
        for (final Map<String, Object> d : disps) {
            LinearLayout row = Ui.card(a);
            row.addView(Ui.text(a, HsUi.str(d.get("dispenseNo")) + " · " + HsUi.str(d.get("kind"))
                    + " · " + HsUi.money(HsUi.lng(d.get("totalPaisa"))) + " · "
                    + HsUi.str(d.get("status")), 14, Ui.INK, false));
            // A return is offered only when kind is hospital, status is posted and the user may
            // dispense; other kinds or statuses show the summary line alone.
            if ("hospital".equals(HsUi.str(d.get("kind")))
                    && "posted".equals(HsUi.str(d.get("status"))) && core.canDispense()) {
                Button ret = Ui.bigButton(a, HsUi.S("hs.returnDispense"), Ui.BTN_BG);
                ret.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The reason form collects free text first, and only its accept callback calls
                    // returnDispense, so the return is never sent without passing through that
                    // prompt.
                    MmUi.reasonForm(a, HsUi.S("hs.returnDispense"),
                            HsUi.S("hs.rejectReason"), new Consumer<String>() {
                        public void accept(String reason) {
                            if (HsUi.okOrToast(a, core.returnDispense(
                                    HsUi.str(d.get("id")), HsUi.user(core), reason))) a.refresh();
                        } }); } });
                row.addView(ret);
            }
            root.addView(row);
        }
        if (core.canDispense()) {
            Button ext = Ui.bigButton(a, HsUi.S("hs.externalPurchase"), Ui.BTN_BG);
            ext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                externalForm(a, core); } });
            root.addView(ext);
        }
        return Ui.scroll(a, root);
    }

    static void medForm(final MainActivity a, final HsCore core) {
        // Field order in the array matches the comment: 0 name, 1 generic, 2 strength, 3 form, 4
        // sale price, 5 minimum stock.
        final EditText[] f = new EditText[6]; // name generic strength form sale minStock
        MmUi.form(a, HsUi.S("hs.addMedication"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                f[0] = MmUi.field(a, body, HsUi.S("hs.medName"), "", false);
                f[1] = MmUi.field(a, body, HsUi.S("hs.generic"), "", false);
                f[2] = MmUi.field(a, body, HsUi.S("hs.strength"), "", false);
                f[3] = MmUi.field(a, body, HsUi.S("hs.formLbl"), "", false);
                f[4] = MmUi.field(a, body, HsUi.S("hs.salePriceRs"), "", true);
                f[5] = MmUi.field(a, body, HsUi.S("hs.minStock"), "", true); } },
                new Runnable() { public void run() {
                    // Sale price is stored in paisa via HsUi.toPaisa, while minStock reuses
                    // toPaisa and divides by 100 with long division, dropping any fraction; for
                    // example, if "12.5" gives 1250 paisa, minStock becomes 12.
                    HsCore.Result r = core.addMedication(HsCore.draft(
                            "name", f[0].getText().toString().trim(),
                            "genericName", f[1].getText().toString().trim(),
                            "strength", f[2].getText().toString().trim(),
                            "form", f[3].getText().toString().trim(),
                            "salePricePaisa", HsUi.toPaisa(f[4].getText().toString()),
                            "minStock", HsUi.toPaisa(f[5].getText().toString()) / 100L), HsUi.user(core));
                    if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); } } });
    }

    static void purchaseForm(final MainActivity a, final HsCore core) {
        final int[] medSel = {0};
        final List<Map<String, Object>> mh = HsForms.newHolder();
        final EditText[] f = new EditText[6]; // supplier batch expiry qty bonus cost
        MmUi.form(a, HsUi.S("hs.purchase"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                // The holder is refilled on each build so picker index medSel[0] lines up with the
                // same list that submit reads from.
                mh.clear(); mh.addAll(core.live("medications"));
                MmUi.picker(a, body, HsUi.S("hs.medications"),
                        HsForms.namesOf(mh, "name"), medSel, null);
                f[0] = MmUi.field(a, body, HsUi.S("hs.supplier"), "", false);
                f[1] = MmUi.field(a, body, HsUi.S("hs.batchNo"), "", false);
                f[2] = MmUi.field(a, body, HsUi.S("hs.expiry") + " (yyyy-MM-dd)", "", false);
                f[3] = MmUi.field(a, body, HsUi.S("hs.qty"), "", true);
                f[4] = MmUi.field(a, body, HsUi.S("hs.bonusQty"), "", true);
                f[5] = MmUi.field(a, body, HsUi.S("hs.unitCostRs"), "", true); } },
                new Runnable() { public void run() {
                    // Guards the lookup below: with no medications, mh.get(0) would throw
                    // IndexOutOfBoundsException.
                    if (mh.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
                    // Quantities use the same toPaisa then divide-by-100 path as whole numbers,
                    // while unit cost stays in paisa; the expiry text is passed as typed, with its
                    // format not checked here.
                    Map<String, Object> line = HsCore.draft(
                            "medicationId", mh.get(medSel[0]).get("id"),
                            "batchNo", f[1].getText().toString().trim(),
                            "expiryISO", f[2].getText().toString().trim(),
                            "qty", HsUi.toPaisa(f[3].getText().toString()) / 100L,
                            "bonusQty", HsUi.toPaisa(f[4].getText().toString()) / 100L,
                            "unitCostPaisa", HsUi.toPaisa(f[5].getText().toString()));
                    // A purchase is sent as a list of lines, but this form always builds exactly
                    // one line per submit.
                    List<Map<String, Object>> lines = new ArrayList<>();
                    lines.add(line);
                    // The supplier name sits on the purchase header, not on the line, so several
                    // lines would share one supplier.
                    HsCore.Result r = core.recordPharmPurchase(HsCore.draft(
                            "supplierName", f[0].getText().toString().trim(),
                            "lines", lines), HsUi.user(core));
                    if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); } } });
    }

    static void rxForm(final MainActivity a, final HsCore core) {
        final int[] patSel = {0};
        final int[] docSel = {0};
        final int[] medSel = {0};
        final List<Map<String, Object>> ph = HsForms.newHolder();
        final List<Map<String, Object>> dh = HsForms.newHolder();
        final List<Map<String, Object>> mh = HsForms.newHolder();
        // Index order: 0 dose, 1 frequency, 2 duration in days, 3 quantity; dose and frequency
        // stay free text.
        final EditText[] f = new EditText[4]; // dose frequency days qty
        MmUi.form(a, HsUi.S("hs.newPrescription"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                HsForms.patientPicker(a, core, body, patSel, ph);
                HsForms.doctorPicker(a, core, body, docSel, dh);
                mh.clear(); mh.addAll(core.live("medications"));
                MmUi.picker(a, body, HsUi.S("hs.medications"), HsForms.namesOf(mh, "name"), medSel, null);
                f[0] = MmUi.field(a, body, HsUi.S("hs.dose"), "", false);
                f[1] = MmUi.field(a, body, HsUi.S("hs.frequency"), "", false);
                f[2] = MmUi.field(a, body, HsUi.S("hs.durationDays"), "", true);
                f[3] = MmUi.field(a, body, HsUi.S("hs.qty"), "", true); } },
                new Runnable() { public void run() {
                    // All three holders must be non-empty, since each selection index is used with
                    // get on its holder below.
                    if (ph.isEmpty() || dh.isEmpty() || mh.isEmpty()) {
                        Ui.toast(a, HsUi.S("hs.none")); return; }
                    Map<String, Object> line = HsCore.draft(
                            "medicationId", mh.get(medSel[0]).get("id"),
                            "dose", f[0].getText().toString().trim(),
                            "frequency", f[1].getText().toString().trim(),
                            "durationDays", HsUi.toPaisa(f[2].getText().toString()) / 100L,
                            "qty", HsUi.toPaisa(f[3].getText().toString()) / 100L);
                    List<Map<String, Object>> lines = new ArrayList<>();
                    lines.add(line);
                    // The prescription is created with one line and whatever status the core
                    // assigns; this screen only offers signing for rows whose status is draft.
                    HsCore.Result r = core.createPrescription(HsCore.draft(
                            "patientId", ph.get(patSel[0]).get("id"),
                            "practitionerId", dh.get(docSel[0]).get("id"),
                            "lines", lines), HsUi.user(core));
                    if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); } } });
    }

    static void dispenseForm(final MainActivity a, final HsCore core, final Map<String, Object> rx) {
        final EditText[] qtyF = new EditText[1];
        // The lines come from the prescription map captured when the screen was built, not from a
        // fresh read of the core.
        final List<Map<String, Object>> rxLines = HsCore.listMaps(rx.get("lines"));
        MmUi.form(a, HsUi.S("hs.dispense"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                // Every line of the prescription is listed for reference, but only the first one
                // is dispensed below.
                for (Map<String, Object> l : rxLines)
                    body.addView(Ui.small(a, HsUi.str(l.get("nameText")) + " × "
                            + HsUi.lng(l.get("qty"))));
                // The quantity field is prefilled with the first line's prescribed quantity, or
                // left blank when there are no lines.
                qtyF[0] = MmUi.field(a, body, HsUi.S("hs.qty"),
                        rxLines.isEmpty() ? "" : String.valueOf(HsUi.lng(rxLines.get(0).get("qty"))), true); } },
                new Runnable() { public void run() {
                    if (rxLines.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
                    long qty;
                    try {
                        // Unlike the other forms, quantity is parsed with Long.parseLong: blank
                        // becomes 0, while text such as "2.5" or "abc" throws and shows a toast
                        // labelled with the quantity caption, leaving the form open.
                        qty = Long.parseLong(qtyF[0].getText().toString().trim().isEmpty() ? "0"
                                : qtyF[0].getText().toString().trim());
                    } catch (NumberFormatException e) { Ui.toast(a, HsUi.S("hs.qty")); return; }
                    // Only the first line's medication id is sent, paired with the entered
                    // quantity, which may differ from the prescribed one.
                    Map<String, Object> dl = HsCore.draft(
                            "medicationId", rxLines.get(0).get("medicationId"),
                            "qty", qty);
                    List<Map<String, Object>> lines = new ArrayList<>();
                    lines.add(dl);
                    // The dispense is tied to the prescription through its id so the core can
                    // match it to the signed record.
                    HsCore.Result r = core.dispense(HsCore.draft(
                            "prescriptionId", rx.get("id"),
                            "lines", lines), HsUi.user(core));
                    if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); } } });
    }

    static void externalForm(final MainActivity a, final HsCore core) {
        final int[] patSel = {0};
        final List<Map<String, Object>> ph = HsForms.newHolder();
        final EditText[] f = new EditText[1];
        MmUi.form(a, HsUi.S("hs.externalPurchase"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                HsForms.patientPicker(a, core, body, patSel, ph);
                f[0] = MmUi.field(a, body, HsUi.S("hs.extNote"), "", false); } },
                new Runnable() { public void run() {
                    // Without any patients, ph.get(patSel[0]) would throw, so submit stops with a
                    // toast instead.
                    if (ph.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
                    // An external purchase records only the chosen patient and a trimmed free-text
                    // note; no medication, quantity or amount is collected.
                    HsCore.Result r = core.recordExternalPurchase(HsCore.draft(
                            "patientId", ph.get(patSel[0]).get("id"),
                            "note", f[0].getText().toString().trim()), HsUi.user(core));
                    if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); } } });
    }
}
