/*
 * Builds the patient screens: a searchable directory, a patient detail with demographics, action
 * buttons and encounter and invoice history, and two doctor-picking dialogs that issue a queue
 * token or start a visit. Records come from the HsCore returned by HsUi.core, and writes go
 * through HsCore calls whose Result is checked with HsUi.okOrToast. canRegister gates registering
 * and editing, and canQueue gates the token, appointment and visit buttons. Cards and buttons push
 * the encounter, billing or queue screens, passing record ids.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Patients: directory + register/edit form + 360 detail with encounter/invoice history. */
public class HsPatientsScr {

    /**
     * The search is applied only when the search button is tapped, not while typing. The query is
     * trimmed and lowercased with Locale.ROOT to match the lowercased text built in fill.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("hs-patients");
        final HsCore c = HsUi.core(a);
        LinearLayout h = Ui.page(a);
        HsUi.roleBanner(a, h);
        h.addView(MmUi.head(a, HsUi.S("hs.patients")));
        final EditText search = Ui.input(a, HsUi.S("hs.searchPatient"), false);
        h.addView(search);
        final LinearLayout listBox = Ui.col(a);
        h.addView(listBox);
        Button go = Ui.bigButton(a, HsUi.S("hs.search"), Ui.BTN_BG);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fill(a, c, listBox, search.getText().toString().trim().toLowerCase(Locale.ROOT)); }
        });
        h.addView(go);
        // The first fill uses an empty query, which lists every live patient.
        fill(a, c, listBox, "");
        if (c.canRegister()) {
            Button nw = Ui.primaryButton(a, "+ " + HsUi.S("hs.newPatient"));
            // Passes null for the patient; the edit button in detail passes the loaded record to
            // the same form.
            nw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { HsForms.patientForm(a, c, null, null); } });
            h.addView(nw);
        }
        return Ui.scroll(a, h);
    }

    /**
     * Clears listBox and rebuilds it, walking the live patients in reverse of the order live
     * returns them. A patient matches when q is a substring of name, MRN and phone joined by
     * spaces; q must already be lowercased. For example, q "0300" matches any patient whose phone
     * contains it.
     */
    private static void fill(final MainActivity a, final HsCore c, final LinearLayout listBox, final String q) {
        listBox.removeAllViews();
        List<Map<String, Object>> ps = c.live("patients");
        int n = 0;
        for (int i = ps.size() - 1; i >= 0; i--) {
            final Map<String, Object> p = ps.get(i);
            String hay = (HsUi.str(p.get("name")) + " " + HsUi.str(p.get("mrn")) + " " + HsUi.str(p.get("phone"))).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && hay.indexOf(q) < 0) continue;
            n++;
            LinearLayout g = Ui.card(a);
            g.addView(Ui.text(a, HsUi.str(p.get("mrn")) + " · " + HsUi.str(p.get("name")), 16, Ui.INK, true));
            g.addView(Ui.small(a, HsUi.str(p.get("phone")) + " • " + HsUi.str(p.get("gender")) + " • " + HsUi.str(p.get("bloodGroup"))));
            g.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return detail(act, HsUi.str(p.get("id"))); }
                    });
                }
            });
            listBox.addView(g);
        }
        // n counts the shown cards, so the "none" note appears both when the store is empty and
        // when nothing matches.
        if (n == 0) listBox.addView(Ui.small(a, HsUi.S("hs.none")));
    }

    /**
     * Reads the patient once by id; if it is not found, the page shows only the "none" note. The
     * guardian comes from the nested guardian map and is shown as "name • phone".
     */
    public static View detail(final MainActivity a, final String patientId) {
        a.setHelpKey("hs-patients");
        final HsCore c = HsUi.core(a);
        final Map<String, Object> p = c.findLive("patients", patientId);
        LinearLayout h = Ui.page(a);
        HsUi.roleBanner(a, h);
        if (p == null) { h.addView(Ui.small(a, HsUi.S("hs.none"))); return Ui.scroll(a, h); }
        h.addView(MmUi.head(a, HsUi.str(p.get("mrn")) + " · " + HsUi.str(p.get("name"))));
        LinearLayout g = Ui.card(a);
        Map<String, Object> gd = MmCore.mapOf(p.get("guardian"));
        MmUi.kv(a, g, HsUi.S("hs.phone"), HsUi.str(p.get("phone")));
        MmUi.kv(a, g, HsUi.S("hs.gender"), HsUi.str(p.get("gender")));
        MmUi.kv(a, g, HsUi.S("hs.dob"), HsUi.str(p.get("dobISO")));
        MmUi.kv(a, g, HsUi.S("hs.fatherName"), HsUi.str(p.get("fatherOrHusband")));
        MmUi.kv(a, g, HsUi.S("hs.blood"), HsUi.str(p.get("bloodGroup")));
        MmUi.kv(a, g, HsUi.S("hs.cnic"), HsUi.str(p.get("cnic")));
        MmUi.kv(a, g, HsUi.S("hs.address"), HsUi.str(p.get("address")));
        MmUi.kv(a, g, HsUi.S("hs.guardian"), HsUi.str(gd.get("name")) + " • " + HsUi.str(gd.get("phone")));
        // The possible-duplicate row appears only when the record carries that field.
        if (p.get("possibleDuplicateOf") != null) {
            MmUi.kv(a, g, HsUi.S("hs.possibleDuplicate"), HsUi.str(p.get("possibleDuplicateOf")));
        }
        h.addView(g);
        if (c.canRegister()) {
            Button ed = Ui.bigButton(a, HsUi.S("hs.edit"), Ui.BTN_BG);
            ed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { HsForms.patientForm(a, c, p, null); } });
            h.addView(ed);
        }
        if (c.canQueue()) {
            LinearLayout row = Ui.row(a);
            Button tok = Ui.bigButton(a, HsUi.S("hs.issueToken"), Ui.BLUE);
            tok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tokenDialog(a, c, patientId); } });
            row.addView(tok, Ui.rowBtnLp(a));
            Button ap = Ui.bigButton(a, HsUi.S("hs.bookAppointment"), Ui.BTN_BG);
            ap.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { HsQueueScr.appointmentDialog(a, c, patientId); } });
            row.addView(ap, Ui.rowBtnLp(a));
            h.addView(row);
            Button sv = Ui.primaryButton(a, HsUi.S("hs.startVisit"));
            sv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startVisitDialog(a, c, patientId); } });
            h.addView(sv);
        }
        h.addView(MmUi.section(a, HsUi.S("hs.history")));
        // patientHistory supplies separate encounter and invoice lists. Each card pushes the
        // matching detail screen using the record's id.
        Map<String, Object> hist = c.patientHistory(patientId);
        for (final Map<String, Object> e : HsCore.listMaps(hist.get("encounters"))) {
            LinearLayout eg = Ui.card(a);
            eg.addView(Ui.text(a, HsUi.str(e.get("encounterNo")) + " · " + HsUi.str(e.get("dateISO"))
                + " · " + HsUi.statusName(HsUi.str(e.get("status"))), 15, Ui.INK, true));
            eg.addView(Ui.small(a, HsUi.docName(c, HsUi.str(e.get("practitionerId"))) + " • " + HsUi.str(e.get("diagnosisText"))));
            eg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return HsEncounterScr.detail(act, HsUi.str(e.get("id"))); }
                    });
                }
            });
            h.addView(eg);
        }
        for (final Map<String, Object> iv : HsCore.listMaps(hist.get("invoices"))) {
            LinearLayout eg = Ui.card(a);
            // An invoice without an invoiceNo is labelled with the draft text instead.
            eg.addView(Ui.text(a, HsUi.str(iv.get("invoiceNo") != null ? iv.get("invoiceNo") : HsUi.S("hs.draft")) + " · "
                + HsUi.money(HsUi.lng(iv.get("netPaisa"))) + " · " + HsUi.statusName(HsUi.str(iv.get("status"))), 15, Ui.INK, true));
            eg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return HsBillingScr.detail(act, HsUi.str(iv.get("id"))); }
                    });
                }
            });
            h.addView(eg);
        }
        return Ui.scroll(a, h);
    }

    /** Issue a queue token for a patient: pick the doctor. */
    static void tokenDialog(final MainActivity a, final HsCore c, final String patientId) {
        // docs is filled by the doctor picker and dSel holds its current selection index.
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final int[] dSel = {0};
        MmUi.form(a, HsUi.S("hs.issueToken"), new MmUi.FormBody() {
            public void build(LinearLayout body) { HsForms.doctorPicker(a, c, body, dSel, docs); }
        }, new Runnable() {
            public void run() {
                if (docs.isEmpty()) { Ui.toast(a, HsUi.S("hs.err.practitioner_not_found")); return; }
                // The selection index is capped at the last doctor, so an index past the list end
                // still picks a valid entry. On success, the new token number from r.record is
                // shown in a toast.
                HsCore.Result r = c.issueToken(HsCore.draft("patientId", patientId,
                    "practitionerId", docs.get(Math.min(dSel[0], docs.size() - 1)).get("id")), HsUi.user(c));
                if (HsUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    Ui.toast(a, HsUi.S("hs.token") + " #" + HsUi.lng(r.record.get("tokenNo")));
                    a.refresh();
                }
            }
        });
    }

    /** Start a visit directly: create the encounter, open its workspace. */
    static void startVisitDialog(final MainActivity a, final HsCore c, final String patientId) {
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final int[] dSel = {0};
        MmUi.form(a, HsUi.S("hs.startVisit"), new MmUi.FormBody() {
            public void build(LinearLayout body) { HsForms.doctorPicker(a, c, body, dSel, docs); }
        }, new Runnable() {
            public void run() {
                if (docs.isEmpty()) { Ui.toast(a, HsUi.S("hs.err.practitioner_not_found")); return; }
                // On success, this dialog pushes the workspace for the new encounter's id rather
                // than refreshing the patient screen.
                HsCore.Result r = c.createEncounter(HsCore.draft("patientId", patientId,
                    "practitionerId", docs.get(Math.min(dSel[0], docs.size() - 1)).get("id")), HsUi.user(c));
                if (HsUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    final String encId = HsUi.str(r.record.get("id"));
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return HsEncounterScr.detail(act, encId); }
                    });
                }
            }
        });
    }
}
