/*
 * Builds the screen for one hospital admission from the live admission record in HsCore, plus the
 * small forms that change it. detail reads the admission and asks the core for its charges. It
 * then lists deposits, nursing notes, rounds and bed movements, showing each action button only
 * while the status is "admitted" and the matching role check passes. Each form makes one HsCore
 * call; on success it dismisses itself and refreshes the activity, so detail is rebuilt from the
 * new state. Discharge instead pushes the billing screen for the invoice that the core returns.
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

/** One admission: tariff snapshot and charges, deposits, nursing notes, rounds, bed transfers
 *  and discharge (which produces the final invoice). */
public class HsAdmissionScr {

    /**
     * Rebuilds the whole page from the current admission record on every call; the action forms
     * rely on a.refresh() coming back through here to show their changes.
     */
    public static View detail(final MainActivity a, final String admissionId) {
        a.setHelpKey("hs-admission");
        final HsCore core = HsUi.core(a);
        LinearLayout p = Ui.page(a);
        HsUi.roleBanner(a, p);
        final Map<String, Object> adm = core.findLive("admissions", admissionId);
        // An unknown or no longer live id gives a page with only the "none" line: no card, no
        // sections and no buttons.
        if (adm == null) { p.addView(Ui.small(a, HsUi.S("hs.none"))); return Ui.scroll(a, p); }
        // Only the exact status "admitted" counts as open, and this flag gates every action
        // button. Any other status is treated as closed, which shows the discharge summary, the
        // invoice button and the share bar.
        final boolean admitted = "admitted".equals(HsUi.str(adm.get("status")));
        p.addView(MmUi.head(a, HsUi.str(adm.get("admissionNo")) + " · " + HsUi.patName(core, HsUi.str(adm.get("patientId")))));

        LinearLayout card = Ui.card(a);
        MmUi.kv(a, card, HsUi.S("hs.status"), HsUi.statusName(HsUi.str(adm.get("status"))));
        MmUi.kv(a, card, HsUi.S("hs.ward"), wardBed(core, HsUi.str(adm.get("bedId"))));
        MmUi.kv(a, card, HsUi.S("hs.doctor"), HsUi.docName(core, HsUi.str(adm.get("consultantId"))));
        MmUi.kv(a, card, HsUi.S("hs.date"), HsUi.str(adm.get("admitAt")));
        MmUi.kv(a, card, HsUi.S("hs.tariffRs"), HsUi.money(HsUi.lng(adm.get("tariffPaisaSnapshot"))));
        // While admitted, null is passed as the end and the charge period is left to the core.
        // Once discharged, the stored dischargeAt is passed, so the figures shown are bounded by
        // the discharge time.
        Map<String, Object> ch = core.admissionCharges(adm, admitted ? null : HsUi.str(adm.get("dischargeAt")));
        MmUi.kv(a, card, HsUi.S("hs.roomDays"), HsUi.lng(ch.get("days")) + " · " + HsUi.money(HsUi.lng(ch.get("roomPaisa"))));
        MmUi.kv(a, card, HsUi.S("hs.roundChargeRs"), HsUi.money(HsUi.lng(ch.get("roundsPaisa"))));
        MmUi.kv(a, card, HsUi.S("hs.gross"), HsUi.money(HsUi.lng(ch.get("totalPaisa"))));
        if (!admitted) {
            MmUi.kv(a, card, HsUi.S("hs.dischargeSummary"), HsUi.str(adm.get("dischargeSummary")));
            MmUi.kv(a, card, HsUi.S("hs.followUp"), HsUi.str(adm.get("followUpNote")));
        }
        p.addView(card);

        // Deposits
        p.addView(MmUi.section(a, HsUi.S("ui.deposits")));
        boolean anyDep = false;
        // Deposits are not stored on the admission: every live deposit is scanned and those whose
        // admissionId differs are skipped.
        for (Map<String, Object> d : core.live("admissionDeposits")) {
            if (!admissionId.equals(HsUi.str(d.get("admissionId")))) continue;
            anyDep = true;
            // Only the first ten characters of createdAt are shown, with Math.min guarding shorter
            // values: a 7-character value is shown whole instead of throwing. Each line pairs the
            // amount with the part already applied.
            p.addView(Ui.small(a, "• " + HsUi.str(d.get("createdAt")).substring(0, Math.min(10, HsUi.str(d.get("createdAt")).length()))
                    + " · " + HsUi.money(HsUi.lng(d.get("amountPaisa"))) + " · " + HsUi.methodName(HsUi.str(d.get("method")))
                    + " · " + HsUi.S("hs.depositApplied") + " " + HsUi.money(HsUi.lng(d.get("appliedPaisa")))));
        }
        if (!anyDep) p.addView(Ui.small(a, HsUi.S("hs.none")));
        // Adding a deposit needs both an open admission and the collect permission; past deposits
        // are listed for everyone.
        if (admitted && core.canCollect()) {
            Button dep = Ui.bigButton(a, HsUi.S("hs.deposit"), Ui.BTN_BG);
            dep.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { depositForm(a, core, admissionId); } });
            p.addView(dep);
        }

        // Nursing notes
        p.addView(MmUi.section(a, HsUi.S("hs.notes")));
        // Nursing notes, rounds and movements live as lists inside the admission map itself,
        // unlike deposits.
        List<Map<String, Object>> notes = HsCore.listMaps(adm.get("nursingNotes"));
        if (notes.isEmpty()) p.addView(Ui.small(a, HsUi.S("hs.none")));
        for (Map<String, Object> n : notes)
            p.addView(Ui.small(a, "• " + HsUi.str(n.get("at")) + " · " + HsUi.str(n.get("type")) + " · " + HsUi.str(n.get("text"))));
        if (admitted && core.canWardCare()) {
            Button nb = Ui.bigButton(a, "+ " + HsUi.S("hs.nursingNote"), Ui.BTN_BG);
            nb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { noteForm(a, core, admissionId); } });
            p.addView(nb);
        }

        // Rounds
        p.addView(MmUi.section(a, HsUi.S("ui.doctor.rounds")));
        List<Map<String, Object>> rounds = HsCore.listMaps(adm.get("rounds"));
        if (rounds.isEmpty()) p.addView(Ui.small(a, HsUi.S("hs.none")));
        for (Map<String, Object> r : rounds)
            p.addView(Ui.small(a, "• " + HsUi.str(r.get("at")) + " · " + HsUi.docName(core, HsUi.str(r.get("practitionerId")))
                    + " · " + HsUi.money(HsUi.lng(r.get("chargePaisa"))) + (HsUi.str(r.get("note")).isEmpty() ? "" : " · " + HsUi.str(r.get("note")))));
        if (admitted && core.canWardCare()) {
            Button rb = Ui.bigButton(a, HsUi.S("hs.round"), Ui.BTN_BG);
            rb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { roundForm(a, core, admissionId); } });
            p.addView(rb);
        }

        // Bed movements
        p.addView(MmUi.section(a, HsUi.S("hs.movements")));
        // Unlike the other sections, an empty movement list shows no "none" line. A movement with
        // no fromBedId is drawn as "—" → the destination bed.
        for (Map<String, Object> m : HsCore.listMaps(adm.get("movements")))
            p.addView(Ui.small(a, "• " + HsUi.str(m.get("at")) + " · "
                    + (m.get("fromBedId") == null ? "—" : wardBed(core, HsUi.str(m.get("fromBedId"))))
                    + " → " + wardBed(core, HsUi.str(m.get("toBedId")))));
        if (admitted && core.canWardCare()) {
            Button tb = Ui.bigButton(a, HsUi.S("hs.transferBed"), Ui.BTN_BG);
            tb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { transferDialog(a, core, admissionId); } });
            p.addView(tb);
        }

        // Discharge uses the admit permission rather than the ward-care one used by notes, rounds
        // and transfers.
        if (admitted && core.canAdmit()) {
            Button dis = Ui.primaryButton(a, HsUi.S("hs.discharge"));
            dis.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dischargeForm(a, core, admissionId); } });
            p.addView(dis);
        }
        if (!admitted) {
            // The invoice is looked up through the invoiceId stored on the admission. If it is not
            // found, the open button is skipped, but the share bar below is still built with inv
            // as null.
            final Map<String, Object> inv = core.findLive("invoices", HsUi.str(adm.get("invoiceId")));
            if (inv != null) {
                Button open = Ui.bigButton(a, HsUi.S("hs.openInvoice") + " " + HsUi.str(inv.get("invoiceNo")), Ui.BTN_BG);
                open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                        return HsBillingScr.detail(aa, HsUi.str(inv.get("id"))); } });
                } });
                p.addView(open);
            }
            // The share bar gets a maker for the rendered document and a runnable for plain-text
            // sharing; both are evaluated only when used, so they see adm and inv as captured
            // here.
            p.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                return HsUi.admissionDoc(core, adm, inv);
            } }, new Runnable() { public void run() {
                DocRender.shareText(a, HsUi.S("hs.admissions"), HsUi.admissionText(core, adm, inv));
            } }));
        }
        return Ui.scroll(a, p);
    }

    /** "Ward / bed" for a bed id. */
    private static String wardBed(HsCore core, String bedId) {
        // An unknown bed gives "—". A bed whose ward is missing shows its bare label without the
        // "Ward / " prefix.
        Map<String, Object> b = core.findLive("beds", bedId);
        if (b == null) return "—";
        Map<String, Object> w = core.findLive("wards", HsUi.str(b.get("wardId")));
        return (w == null ? "" : HsUi.str(w.get("name")) + " / ") + HsUi.str(b.get("label"));
    }

    /**
     * One-element arrays let the anonymous builder and submit callbacks share the field and the
     * picker index. methods is indexed by mi[0], so its order must match the picker labels. The
     * typed rupees are converted with toPaisa before they reach the core.
     */
    private static void depositForm(final MainActivity a, final HsCore core, final String admissionId) {
        final EditText[] f = new EditText[1];
        final String[] methods = {"cash", "card", "bank"};
        final int[] mi = {0};
        MmUi.form(a, HsUi.S("hs.deposit"), new MmUi.FormBody() { public void build(LinearLayout c) {
            f[0] = MmUi.field(a, c, HsUi.S("hs.amountRs"), "", true);
            MmUi.picker(a, c, HsUi.S("hs.method"), new String[]{HsUi.methodName("cash"), HsUi.methodName("card"),
                    HsUi.methodName("bank")}, mi, null);
        } }, new Runnable() { public void run() {
            HsCore.Result r = core.recordAdmissionDeposit(HsCore.draft("admissionId", admissionId,
                    "amountPaisa", HsUi.toPaisa(f[0].getText().toString()), "method", methods[mi[0]]), HsUi.user(core));
            // On failure okOrToast reports the error and the form stays open with its input, so
            // the user can correct it and submit again.
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }

    private static void noteForm(final MainActivity a, final HsCore core, final String admissionId) {
        final EditText[] f = new EditText[1];
        // types is indexed by the picker position, so its order must stay parallel to the four
        // labels built below.
        final String[] types = {"note", "vitals", "medication", "io"};
        final int[] ti = {0};
        MmUi.form(a, HsUi.S("hs.nursingNote"), new MmUi.FormBody() { public void build(LinearLayout c) {
            MmUi.picker(a, c, HsUi.S("hs.type"), new String[]{HsUi.S("hs.notes"), HsUi.S("hs.vitals"),
                    HsUi.S("hs.medications"), HsUi.S("ui.intake.output")}, ti, null);
            f[0] = MmUi.field(a, c, HsUi.S("hs.noteText"), "", false);
        } }, new Runnable() { public void run() {
            HsCore.Result r = core.addNursingNote(admissionId, HsCore.draft("type", types[ti[0]],
                    "text", f[0].getText().toString().trim()), HsUi.user(core));
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }

    /**
     * docs is filled by doctorPicker when the form body is built, and di indexes into it. f[0] is
     * the charge in rupees and f[1] the note.
     */
    private static void roundForm(final MainActivity a, final HsCore core, final String admissionId) {
        final EditText[] f = new EditText[2];
        final int[] di = {0};
        final List<Map<String, Object>> docs = HsForms.newHolder();
        MmUi.form(a, HsUi.S("hs.round"), new MmUi.FormBody() { public void build(LinearLayout c) {
            HsForms.doctorPicker(a, core, c, di, docs);
            f[0] = MmUi.field(a, c, HsUi.S("hs.roundChargeRs"), "", true);
            f[1] = MmUi.field(a, c, HsUi.S("hs.noteText"), "", false);
        } }, new Runnable() { public void run() {
            // With no doctor to pick, docs.get(di[0]) would fail, so the form stays open with a
            // toast instead.
            if (docs.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
            final Map<String, Object> in = HsCore.draft("practitionerId", docs.get(di[0]).get("id"),
                    "chargePaisa", HsUi.toPaisa(f[0].getText().toString()), "note", f[1].getText().toString().trim());
            // The first attempt passes false. The confirmed retry below reuses the same input map
            // with true, so the round the user confirms is exactly the one that was rejected.
            HsCore.Result r = core.addRound(admissionId, in, HsUi.user(core), false);
            // A second charged round by the same doctor on the same day needs a confirmation.
            if (!r.ok && "duplicate_round_charge".equals(r.error)) {
                new AlertDialog.Builder(a).setMessage(HsUi.S("hs.confirmDupRound"))
                        .setNegativeButton(HsUi.S("hs.cancel"), null)
                        .setPositiveButton(HsUi.S("hs.round"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                if (HsUi.okOrToast(a, core.addRound(admissionId, in, HsUi.user(core), true))) {
                                    MmUi.dismissForm(); a.refresh();
                                }
                            } }).show();
                // Returning here keeps the form open behind the dialog: cancelling leaves the
                // input intact, and only a successful confirmed save dismisses the form.
                return;
            }
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }

    private static void transferDialog(final MainActivity a, final HsCore core, final String admissionId) {
        // Only beds whose status is "available" or "reserved" are offered. labels is built in the
        // same order as beds, so the picked index maps straight back to a bed id.
        final List<Map<String, Object>> beds = new ArrayList<>();
        for (Map<String, Object> b : core.live("beds"))
            if ("available".equals(HsUi.str(b.get("status"))) || "reserved".equals(HsUi.str(b.get("status")))) beds.add(b);
        if (beds.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
        String[] labels = new String[beds.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = wardBed(core, HsUi.str(beds.get(i).get("id")));
        MmUi.pickOne(a, HsUi.S("hs.selectBed"), labels, new MmUi.PickCb() { public void onPick(int i) {
            // A transfer has no form to dismiss; a success only refreshes so the new ward and bed
            // and the movement line appear.
            if (HsUi.okOrToast(a, core.transferBed(admissionId, HsUi.str(beds.get(i).get("id")), HsUi.user(core)))) a.refresh();
        } });
    }

    /**
     * Summary and follow-up are trimmed but not required here; any rule on them is left to
     * dischargePatient.
     */
    private static void dischargeForm(final MainActivity a, final HsCore core, final String admissionId) {
        final EditText[] f = new EditText[2];
        MmUi.form(a, HsUi.S("hs.discharge"), new MmUi.FormBody() { public void build(LinearLayout c) {
            f[0] = MmUi.field(a, c, HsUi.S("hs.dischargeSummary"), "", false);
            f[1] = MmUi.field(a, c, HsUi.S("hs.followUp"), "", false);
        } }, new Runnable() { public void run() {
            HsCore.Result r = core.dischargePatient(admissionId, HsCore.draft("summary", f[0].getText().toString().trim(),
                    "followUp", f[1].getText().toString().trim()), HsUi.user(core));
            if (!HsUi.okOrToast(a, r)) return;
            MmUi.dismissForm();
            // The final invoice opens at once.
            final String invId = HsUi.str(MmCore.mapOf(r.extra.get("invoice")).get("id"));
            a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                return HsBillingScr.detail(aa, invId); } });
        } });
    }
}
