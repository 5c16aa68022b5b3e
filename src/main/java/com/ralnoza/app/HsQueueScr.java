/*
 * Builds the daily queue screen from two live lists held by HsCore: issued tokens and booked
 * appointments. Each list is walked from its end and filtered to entries whose dateISO equals
 * MmCore.todayISO(). When core.canQueue() holds, cards get buttons that either mark an appointment
 * arrived or create an encounter and push its detail screen, and two action buttons open
 * tokenDialog and appointmentDialog. Those dialogs fill holder lists and selection indexes through
 * HsForms pickers, submit a draft to HsCore, and on success dismiss the form and call a.refresh()
 * so the new record shows.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class HsQueueScr {

    /**
     * Sets the help key before building so help matches this screen, then returns the whole page
     * wrapped in Ui.scroll.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("hs-queue");
        final HsCore core = HsUi.core(a);
        LinearLayout root = Ui.page(a);
        HsUi.roleBanner(a, root);
        root.addView(MmUi.head(a, HsUi.S("hs.queue") + " — " + MmCore.todayISO()));

        // --- today's tokens ---
        root.addView(MmUi.section(a, HsUi.S("hs.tokens")));
        List<Map<String, Object>> tokens = core.live("queueTokens");
        int shown = 0;
        // Iterates from the end of the list so the last-stored tokens show first; entries dated
        // another day are skipped before shown is incremented, so shown counts only today's cards.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            // Declared final because the click listener below captures it to read patient,
            // practitioner and token id at click time.
            final Map<String, Object> tk = tokens.get(i);
            if (!MmCore.todayISO().equals(HsUi.str(tk.get("dateISO")))) continue;
            shown++;
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, "#" + HsUi.lng(tk.get("tokenNo")) + " · "
                            + HsUi.patName(core, HsUi.str(tk.get("patientId"))),
                    16, Ui.INK, true));
            c.addView(Ui.small(a, HsUi.docName(core, HsUi.str(tk.get("practitionerId")))
                    + " • " + HsUi.statusName(HsUi.str(tk.get("status")))));
            root.addView(c);
            // Only waiting tokens offer Start visit, and only to users allowed to queue; any other
            // status leaves a display-only card.
            if ("waiting".equals(HsUi.str(tk.get("status"))) && core.canQueue()) {
                Button go = Ui.primaryButton(a, HsUi.S("hs.startVisit"));
                go.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The draft links the encounter back to its token through tokenId;
                        // r.record is read only after okOrToast returns true.
                        HsCore.Result r = core.createEncounter(HsCore.draft(
                                "patientId", tk.get("patientId"),
                                "practitionerId", tk.get("practitionerId"),
                                "tokenId", tk.get("id")), HsUi.user(core));
                        if (HsUi.okOrToast(a, r)) {
                            // The new encounter id is captured so the pushed screen factory can
                            // open that encounter's detail view.
                            final String encId = HsUi.str(r.record.get("id"));
                            a.push(new MainActivity.SF() {
                                public View create(MainActivity aa) {
                                    return HsEncounterScr.detail(aa, encId);
                                }
                            });
                        }
                    }
                });
                root.addView(go);
            }
        }
        // Falls back to a placeholder line when no token is dated today.
        if (shown == 0) root.addView(Ui.small(a, HsUi.S("hs.none")));

        // --- today's appointments ---
        root.addView(MmUi.section(a, HsUi.S("hs.appointments")));
        List<Map<String, Object>> appts = core.live("appointments");
        int ashown = 0;
        for (int i = appts.size() - 1; i >= 0; i--) {
            final Map<String, Object> ap = appts.get(i);
            if (!MmCore.todayISO().equals(HsUi.str(ap.get("dateISO")))) continue;
            ashown++;
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, HsUi.patName(core, HsUi.str(ap.get("patientId"))) + " · "
                    + HsUi.str(ap.get("timeLabel")), 15, Ui.INK, true));
            c.addView(Ui.small(a, HsUi.docName(core, HsUi.str(ap.get("practitionerId")))
                    + " • " + HsUi.statusName(HsUi.str(ap.get("status")))));
            root.addView(c);
            // Buttons appear only for booked or arrived appointments: booked gets both Arrived and
            // Start visit, arrived gets only Start visit, and other statuses get none.
            if (core.canQueue()
                    && ("booked".equals(HsUi.str(ap.get("status")))
                        || "arrived".equals(HsUi.str(ap.get("status"))))) {
                LinearLayout row = Ui.row(a);
                if ("booked".equals(HsUi.str(ap.get("status")))) {
                    Button arr = Ui.bigButton(a, HsUi.S("hs.arrived"), Ui.BTN_BG);
                    arr.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            HsCore.Result r2 = core.setAppointmentStatus(
                                    HsUi.str(ap.get("id")), "arrived", HsUi.user(core));
                            // Refreshes only on success so the card shows the new status and the
                            // Arrived button no longer appears.
                            if (HsUi.okOrToast(a, r2)) a.refresh();
                        }
                    });
                    row.addView(arr, Ui.rowBtnLp(a));
                }
                Button start = Ui.bigButton(a, HsUi.S("hs.startVisit"), Ui.BLUE);
                start.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same path as the token's Start visit, but the encounter is linked
                        // through appointmentId instead of tokenId.
                        HsCore.Result r2 = core.createEncounter(HsCore.draft(
                                "patientId", ap.get("patientId"),
                                "practitionerId", ap.get("practitionerId"),
                                "appointmentId", ap.get("id")), HsUi.user(core));
                        if (HsUi.okOrToast(a, r2)) {
                            final String encId = HsUi.str(r2.record.get("id"));
                            a.push(new MainActivity.SF() {
                                public View create(MainActivity aa) {
                                    return HsEncounterScr.detail(aa, encId);
                                }
                            });
                        }
                    }
                });
                row.addView(start, Ui.rowBtnLp(a));
                root.addView(row);
            }
        }
        // Placeholder when no appointment is dated today.
        if (ashown == 0) root.addView(Ui.small(a, HsUi.S("hs.none")));

        // --- actions ---
        if (core.canQueue()) {
            // The issue-token and book-appointment actions are shown only to users allowed to
            // queue.
            LinearLayout act = Ui.row(a);
            Button tk = Ui.bigButton(a, "+ " + HsUi.S("hs.issueToken"), Ui.BTN_BG);
            tk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { tokenDialog(a, core); }
            });
            act.addView(tk, Ui.rowBtnLp(a));
            Button ap = Ui.bigButton(a, "+ " + HsUi.S("hs.bookAppointment"), Ui.BTN_BG);
            ap.setOnClickListener(new View.OnClickListener() {
                // Passing null makes the dialog show a patient picker instead of a fixed patient.
                public void onClick(View v) { appointmentDialog(a, core, null); }
            });
            act.addView(ap, Ui.rowBtnLp(a));
            root.addView(act);
        }
        return Ui.scroll(a, root);
    }

    /** Issue a token — pick a patient + doctor. */
    static void tokenDialog(final MainActivity a, final HsCore core) {
        // The holders are filled by the pickers; pSel and dSel are one-element arrays so the
        // anonymous form classes can read the index the pickers update.
        final List<Map<String, Object>> pats = HsForms.newHolder();
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final int[] pSel = { 0 }, dSel = { 0 };
        MmUi.form(a, HsUi.S("hs.issueToken"), new MmUi.FormBody() {
            public void build(LinearLayout c) {
                HsForms.patientPicker(a, core, c, pSel, pats);
                HsForms.doctorPicker(a, core, c, dSel, docs);
            }
        }, new Runnable() {
            public void run() {
                // Submitting with no patients or no doctors only shows a toast and leaves the form
                // open.
                if (pats.isEmpty() || docs.isEmpty()) {
                    Ui.toast(a, HsUi.S("hs.none")); return;
                }
                // Math.min clamps the selection to the list, e.g. pSel 5 with 3 patients picks
                // index 2.
                HsCore.Result r = core.issueToken(HsCore.draft(
                        "patientId", pats.get(Math.min(pSel[0], pats.size() - 1)).get("id"),
                        "practitionerId", docs.get(Math.min(dSel[0], docs.size() - 1)).get("id")),
                        HsUi.user(core));
                if (HsUi.okOrToast(a, r)) {
                    // The form is dismissed only on success, so a failed issue leaves the entries
                    // in place for correction.
                    MmUi.dismissForm();
                    Ui.toast(a, HsUi.S("hs.token") + " #"
                            + HsUi.lng(r.record.get("tokenNo")));
                    a.refresh();
                }
            }
        });
    }

    /** Book an appointment; presetPatientId is optional (else a patient picker is shown). */
    static void appointmentDialog(final MainActivity a, final HsCore core,
                                  final String presetPatientId) {
        final List<Map<String, Object>> pats = HsForms.newHolder();
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final int[] pSel = { 0 }, dSel = { 0 };
        // Fields are created in build and read in run, so the form body must be built before
        // submit can run.
        final EditText[] f = new EditText[2];
        MmUi.form(a, HsUi.S("hs.bookAppointment"), new MmUi.FormBody() {
            public void build(LinearLayout c) {
                // With a preset patient, only the name is shown and no patient picker is offered.
                if (presetPatientId == null) {
                    HsForms.patientPicker(a, core, c, pSel, pats);
                } else {
                    c.addView(Ui.small(a, HsUi.patName(core, presetPatientId)));
                }
                HsForms.doctorPicker(a, core, c, dSel, docs);
                // Date defaults to today and time starts empty; both are only trimmed here, and
                // bookAppointment decides whether they are acceptable.
                f[0] = MmUi.field(a, c, HsUi.S("hs.date"), MmCore.todayISO(), false);
                f[1] = MmUi.field(a, c, HsUi.S("hs.time"), "", false);
            }
        }, new Runnable() {
            public void run() {
                if (docs.isEmpty()) {
                    Ui.toast(a, HsUi.S("hs.none")); return;
                }
                // A preset patient wins; otherwise the clamped picker choice is used, and null
                // when the picker list is empty.
                final Object patientId = presetPatientId != null ? presetPatientId
                        : (pats.isEmpty() ? null
                        : pats.get(Math.min(pSel[0], pats.size() - 1)).get("id"));
                if (patientId == null) {
                    Ui.toast(a, HsUi.S("hs.none")); return;
                }
                HsCore.Result r = core.bookAppointment(HsCore.draft(
                        "patientId", patientId,
                        "practitionerId", docs.get(Math.min(dSel[0], docs.size() - 1)).get("id"),
                        "dateISO", f[0].getText().toString().trim(),
                        "timeLabel", f[1].getText().toString().trim()), HsUi.user(core));
                if (HsUi.okOrToast(a, r)) {
                    MmUi.dismissForm();
                    Ui.toast(a, HsUi.S("hs.saved"));
                    a.refresh();
                }
            }
        });
    }
}
