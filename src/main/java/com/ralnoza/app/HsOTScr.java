/*
 * Builds the operating-theatre screens: a list of live OT cases, a detail view for one case, and
 * two modal forms that schedule a case and record its completion. The list and detail read records
 * from the HsCore returned by HsUi.core, and each form hands a draft map to HsCore and refreshes
 * the activity when the Result is accepted by HsUi.okOrToast. The detail screen offers actions by
 * case status: a scheduled case can be completed, a completed case without an invoiceId can be
 * billed, and a linked invoice opens the billing detail. The checks canOT and canBill decide which
 * of these buttons appear.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** OT & Procedures: schedule with package, completion checklist, invoice lines. */
public class HsOTScr {

    /**
     * Shows one button per live OT case with case number, procedure, patient name and status.
     * Tapping a button pushes the detail screen with only the case id, so the detail re-reads the
     * store rather than reusing this map.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("hs-ot");
        final HsCore c = HsUi.core(a);
        LinearLayout h = Ui.page(a);
        HsUi.roleBanner(a, h);
        h.addView(MmUi.head(a, HsUi.S("hs.ot")));
        List<Map<String, Object>> cases = c.live("otCases");
        // An empty list still falls through, so the schedule button below can appear.
        if (cases.isEmpty()) h.addView(Ui.small(a, HsUi.S("hs.none")));
        for (final Map<String, Object> oc : cases) {
            Button b = Ui.bigButton(a, HsUi.str(oc.get("caseNo")) + " · " + HsUi.str(oc.get("procedureName")) + " · "
                + HsUi.patName(c, HsUi.str(oc.get("patientId"))) + " · " + HsUi.str(oc.get("status")), Ui.BTN_BG);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return detail(act, HsUi.str(oc.get("id"))); }
                    });
                }
            });
            h.addView(b);
        }
        if (c.canOT()) {
            Button sc = Ui.primaryButton(a, "+ " + HsUi.S("hs.scheduleOT"));
            sc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { scheduleForm(a, c); } });
            h.addView(sc);
        }
        return Ui.scroll(a, h);
    }

    /**
     * Looks up the case by id each time the screen is built; if the id is not found, the page
     * shows only the "none" note.
     */
    public static View detail(final MainActivity a, final String caseId) {
        a.setHelpKey("hs-ot");
        final HsCore c = HsUi.core(a);
        Map<String, Object> oc = c.findLive("otCases", caseId);
        LinearLayout h = Ui.page(a);
        HsUi.roleBanner(a, h);
        if (oc == null) { h.addView(Ui.small(a, HsUi.S("hs.none"))); return Ui.scroll(a, h); }
        h.addView(MmUi.head(a, HsUi.str(oc.get("caseNo")) + " · " + HsUi.str(oc.get("status"))));
        LinearLayout g = Ui.card(a);
        MmUi.kv(a, g, HsUi.S("hs.procedure"), HsUi.str(oc.get("procedureName")));
        MmUi.kv(a, g, HsUi.S("hs.patient"), HsUi.patName(c, HsUi.str(oc.get("patientId"))));
        MmUi.kv(a, g, HsUi.S("hs.surgeon"), HsUi.docName(c, HsUi.str(oc.get("surgeonId"))));
        MmUi.kv(a, g, HsUi.S("hs.theatre"), HsUi.str(oc.get("theatre")));
        // The package amount is stored in paisa; the net row below is computed by
        // HsCore.otEstimate from the whole case map, not from this field alone.
        MmUi.kv(a, g, HsUi.S("hs.packageRs"), HsUi.money(HsUi.lng(oc.get("packagePaisa"))));
        MmUi.kv(a, g, HsUi.S("hs.net"), HsUi.money(HsCore.otEstimate(oc)));
        h.addView(g);
        h.addView(MmUi.section(a, HsUi.S("hs.checklist")));
        Map<String, Object> chk = MmCore.mapOf(oc.get("checklist"));
        // Walks the fixed OT_CHECKLIST keys rather than the saved map, so every item appears in
        // the same order, an absent key shows as ✗, and extra saved keys are not shown.
        for (String key : HsCore.OT_CHECKLIST) {
            h.addView(Ui.small(a, (MmCore.truthy(chk.get(key)) ? "✓ " : "✗ ") + HsUi.S("hs.chk." + key)));
        }
        for (Map<String, Object> im : HsCore.listMaps(oc.get("implants"))) {
            h.addView(Ui.small(a, "• " + HsUi.str(im.get("name")) + " · " + HsUi.str(im.get("serialNo"))));
        }
        // fOtc and fInv capture the case and its invoice as they were when the screen was built;
        // fInv stays null when the case has no invoiceId.
        final Map<String, Object> fOtc = oc;
        final Map<String, Object> fInv = oc.get("invoiceId") != null
            ? c.findLive("invoices", HsUi.str(oc.get("invoiceId"))) : null;
        h.addView(ShareUi.bar(a,
            new DocRender.Maker() {
                public DocRender.Doc make() {
                    // Re-reads the case at share time so the document reflects changes made after
                    // the screen was built. If the case is gone, it falls back to the captured
                    // fOtc. If the fresh case is gone or has no invoiceId, it uses the captured
                    // fInv.
                    Map<String, Object> oc2 = c.findLive("otCases", caseId);
                    Map<String, Object> inv2 = oc2 != null && oc2.get("invoiceId") != null
                        ? c.findLive("invoices", HsUi.str(oc2.get("invoiceId"))) : fInv;
                    return HsUi.otDoc(c, oc2 == null ? fOtc : oc2, inv2);
                }
            },
            new Runnable() {
                public void run() {
                    // Same lookup and fallbacks as the document maker above, but the plain-text
                    // rendering is shared instead.
                    Map<String, Object> oc2 = c.findLive("otCases", caseId);
                    Map<String, Object> inv2 = oc2 != null && oc2.get("invoiceId") != null
                        ? c.findLive("invoices", HsUi.str(oc2.get("invoiceId"))) : fInv;
                    DocRender.shareText(a, HsUi.S("hs.otCases"),
                        HsUi.otText(c, oc2 == null ? fOtc : oc2, inv2));
                }
            }));

        // Completion is offered only while the status is exactly "scheduled".
        if ("scheduled".equals(HsUi.str(oc.get("status"))) && c.canOT()) {
            Button cp = Ui.primaryButton(a, HsUi.S("hs.completeOT"));
            cp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { completeForm(a, c, fOtc); } });
            h.addView(cp);
        }
        // Billing is offered only once the case is completed and not yet linked to an invoice.
        // After a successful billOTCase, refresh rebuilds this screen from the store.
        if ("completed".equals(HsUi.str(oc.get("status"))) && oc.get("invoiceId") == null && c.canBill()) {
            Button bl = Ui.primaryButton(a, HsUi.S("hs.billOT"));
            bl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (HsUi.okOrToast(a, c.billOTCase(caseId, HsUi.user(c)))) a.refresh();
                }
            });
            h.addView(bl);
        }
        // Uses the invoice captured at build time; the button opens the billing detail for that
        // invoice's id.
        if (fInv != null) {
            Button inv = Ui.bigButton(a, HsUi.S("hs.invoice") + " " + HsUi.str(fInv.get("invoiceNo")), Ui.BTN_BG);
            inv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() {
                        public View create(MainActivity act) { return HsBillingScr.detail(act, HsUi.str(fInv.get("id"))); }
                    });
                }
            });
            h.addView(inv);
        }
        return Ui.scroll(a, h);
    }

    static void scheduleForm(final MainActivity a, final HsCore c) {
        // sp and sd are one-element arrays that hold the selected patient and doctor indexes, and
        // pl and dl are the option lists; all four are filled in by the pickers inside build.
        final int[] sp = {0}, sd = {0};
        final List<Map<String, Object>> pl = HsForms.newHolder(), dl = HsForms.newHolder();
        final EditText[] e = new EditText[3]; // procedure theatre package
        MmUi.form(a, HsUi.S("hs.scheduleOT"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                HsForms.patientPicker(a, c, body, sp, pl);
                HsForms.doctorPicker(a, c, body, sd, dl);
                e[0] = MmUi.field(a, body, HsUi.S("hs.procedure"), "", false);
                e[1] = MmUi.field(a, body, HsUi.S("hs.theatre"), "", false);
                e[2] = MmUi.field(a, body, HsUi.S("hs.packageRs"), "", true);
            }
        }, new Runnable() {
            public void run() {
                // If either option list is empty, a toast is shown and the form stays open without
                // calling HsCore.
                if (pl.isEmpty() || dl.isEmpty()) { Ui.toast(a, HsUi.S("hs.none")); return; }
                // The draft carries the selected patient and surgeon ids, trimmed procedure and
                // theatre text, and the package amount converted to paisa by HsUi.toPaisa.
                HsCore.Result r = c.scheduleOTCase(HsCore.draft("patientId", pl.get(sp[0]).get("id"), "surgeonId", dl.get(sd[0]).get("id"),
                    "procedureName", e[0].getText().toString().trim(), "theatre", e[1].getText().toString().trim(),
                    "packagePaisa", HsUi.toPaisa(e[2].getText().toString())), HsUi.user(c));
                if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    static void completeForm(final MainActivity a, final HsCore c, final Map<String, Object> oc) {
        // chk runs parallel to OT_CHECKLIST and is pre-filled from the case's saved checklist, so
        // reopening the form keeps earlier ticks.
        final boolean[] chk = new boolean[HsCore.OT_CHECKLIST.length];
        Map<String, Object> saved = MmCore.mapOf(oc.get("checklist"));
        for (int i = 0; i < chk.length; i++) chk[i] = MmCore.truthy(saved.get(HsCore.OT_CHECKLIST[i]));
        final EditText[] e = new EditText[3]; // note implants(name:serial per line) lines(label:amt:included)
        MmUi.form(a, HsUi.S("hs.completeOT"), new MmUi.FormBody() {
            public void build(LinearLayout body) {
                for (int i = 0; i < HsCore.OT_CHECKLIST.length; i++) {
                    final int fi = i;
                    Button tog = Ui.bigButton(a, HsUi.S("hs.chk." + HsCore.OT_CHECKLIST[i]) + ": " + (chk[i] ? "✓" : "✗"), Ui.BTN_BG);
                    tog.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Flips the flag and rewrites this button's label in place, without
                            // rebuilding the form.
                            chk[fi] = !chk[fi];
                            ((Button) v).setText(HsUi.S("hs.chk." + HsCore.OT_CHECKLIST[fi]) + ": " + (chk[fi] ? "✓" : "✗"));
                        }
                    });
                    body.addView(tog);
                }
                e[0] = MmUi.field(a, body, HsUi.S("hs.opNote"), "", false);
                e[1] = MmUi.field(a, body, HsUi.S("hs.implants"), "", false);
                e[2] = MmUi.field(a, body, HsUi.S("hs.otLines"), "", false);
            }
        }, new Runnable() {
            public void run() {
                // The LinkedHashMap keeps OT_CHECKLIST order, and every item is saved as a
                // boolean, including unticked ones.
                Map<String, Object> ck = new LinkedHashMap<String, Object>();
                for (int i = 0; i < HsCore.OT_CHECKLIST.length; i++) ck.put(HsCore.OT_CHECKLIST[i], chk[i]);
                List<Map<String, Object>> implants = new ArrayList<Map<String, Object>>();
                // Implants are entered one per line as name:serial, with blank lines skipped. The
                // split happens at the first colon only, so "Plate:SN-7:A" gives name "Plate" and
                // serial "SN-7:A", and a line with no colon gets an empty serial.
                for (String ln : e[1].getText().toString().split("\n")) {
                    ln = ln.trim(); if (ln.isEmpty()) continue;
                    String[] pp = ln.split(":", 2);
                    implants.add(HsCore.draft("name", pp[0].trim(), "serialNo", pp.length > 1 ? pp[1].trim() : ""));
                }
                List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
                for (String ln : e[2].getText().toString().split("\n")) {
                    ln = ln.trim(); if (ln.isEmpty()) continue;
                    // Bill lines are entered as label:amount[:included]. A line with fewer than
                    // two parts is dropped. includedInPackage is true only when the trimmed third
                    // part equals "included". For example, "Mesh:1500:included" is included but
                    // "Mesh:1500" is not, and with limit 3 "Mesh:1500:included:x" keeps
                    // "included:x" and is not included.
                    String[] pp = ln.split(":", 3);
                    if (pp.length < 2) continue;
                    lines.add(HsCore.draft("label", pp[0].trim(), "amountPaisa", HsUi.toPaisa(pp[1].trim()),
                        "includedInPackage", pp.length > 2 && "included".equals(pp[2].trim())));
                }
                // Sends the case id with the checklist, trimmed note, implants and lines. The form
                // is dismissed and the screen refreshed only when the Result is accepted.
                HsCore.Result r = c.completeOTCase(HsUi.str(oc.get("id")), HsCore.draft("checklist", ck,
                    "operationNote", e[0].getText().toString().trim(), "implants", implants, "lines", lines), HsUi.user(c));
                if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
}
