/*
 * Builds the HR page of the school module as one scrolling page with five sections: staff
 * documents, recruitment applications, contracts, appraisals, and separation of active staff. Each
 * section lists records read from the shared ScCore through live(key), and its write actions are
 * added only when core.canWrite() is true. Every action sends a draft map and the current user to
 * a core method and passes the returned Result to ScUi.okOrToast. The page calls a.refresh() only
 * when that returns true. The four add forms follow one pattern: inputs are created in
 * FormBody.build, then a Runnable reads them on submit.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class ScHrScr {
    /**
     * Turns the names MmUi.namesOf extracts under key into an array for a picker. The forms pick
     * from this array but fetch the record with staff.get(sel[0]), so the names must come out in
     * list order for the chosen index to match the right record.
     */
    static String[] names(List<Map<String, Object>> list, String key) {
        return MmUi.namesOf(list, key).toArray(new String[0]);
    }
    /**
     * Sections are added in a fixed order. Each add button comes after its list, so it sits below
     * the records it extends.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("sc-hr");
        final ScCore core = ScUi.core(a);
        LinearLayout page = Ui.page(a);
        page.addView(MmUi.head(a, ScUi.S("sc.hr")));
        ScUi.readonlyBanner(a, page, core);
        page.addView(MmUi.section(a, ScUi.S("sc.documents")));
        // Each document becomes one label: the staff name looked up from staffId, then kind and
        // title. A check mark is appended only when ScUi.tru treats verified as true, e.g. "•
        // <staff> — ID: Passport ✓".
        for (final Map<String, Object> doc : core.live("staffDocuments"))
            page.addView(Ui.label(a, "• " + ScUi.staffName(core, ScUi.str(doc.get("staffId"))) + " — "
                    + ScUi.str(doc.get("kind")) + ": " + ScUi.str(doc.get("title"))
                    + (ScUi.tru(doc.get("verified")) ? " ✓" : "")));
        if (core.canWrite()) {
            Button b = Ui.primaryButton(a, "＋ " + ScUi.S("sc.documents"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { docForm(a, core); } });
            page.addView(b);
        }
        page.addView(MmUi.section(a, ScUi.S("sc.recruitment")));
        // Applications are shown as cards rather than labels so that, for writers, each card can
        // hold its own row of buttons bound to that application's id.
        for (final Map<String, Object> r : core.live("recruitmentApplications")) {
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, ScUi.str(r.get("name")) + " • " + ScUi.str(r.get("positionApplied")), 15, Ui.INK, true));
            card.addView(Ui.small(a, ScUi.str(r.get("status")) + " • " + ScUi.str(r.get("qualification"))));
            if (core.canWrite()) {
                LinearLayout row = Ui.row(a);
                // There is one button per target status, and because to is final each listener
                // keeps its own status. The page refreshes only when okOrToast accepts
                // transitionRecruit's Result, so a refused move leaves the screen unchanged.
                for (final String to : new String[]{"screening", "interview", "selected", "rejected"}) {
                    Button b = Ui.bigButton(a, to, Ui.BTN_BG);
                    b.setLayoutParams(Ui.chipLp(a, false));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (ScUi.okOrToast(a, core.transitionRecruit(ScUi.str(r.get("id")), to, ScUi.user(core)))) a.refresh();
                        }
                    });
                    row.addView(b);
                }
                // The onboard button is shown for every application whatever its status. Whether
                // it succeeds is left to onboardRecruit, whose Result is reported the same way.
                Button onb = Ui.bigButton(a, "onboard", Ui.BTN_BG);
                onb.setLayoutParams(Ui.chipLp(a, false));
                onb.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (ScUi.okOrToast(a, core.onboardRecruit(ScUi.str(r.get("id")), ScUi.user(core), null))) a.refresh();
                    }
                });
                row.addView(onb);
                card.addView(row);
            }
            page.addView(card);
        }
        if (core.canWrite()) {
            Button b = Ui.primaryButton(a, "＋ " + ScUi.S("sc.recruitment"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { recruitForm(a, core); } });
            page.addView(b);
        }
        page.addView(MmUi.section(a, ScUi.S("sc.contracts")));
        for (Map<String, Object> c : core.live("staffContracts"))
            page.addView(Ui.label(a, "• " + ScUi.staffName(core, ScUi.str(c.get("staffId"))) + " — "
                    + ScUi.str(c.get("position")) + " (" + ScUi.str(c.get("fromISO")) + " → "
                    + ScUi.str(c.get("toISO")) + ")"));
        if (core.canWrite()) {
            Button b = Ui.primaryButton(a, "＋ " + ScUi.S("sc.contracts"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { contractForm(a, core); } });
            page.addView(b);
        }
        page.addView(MmUi.section(a, ScUi.S("sc.appraisals")));
        for (Map<String, Object> ap : core.live("appraisals"))
            page.addView(Ui.label(a, "• " + ScUi.staffName(core, ScUi.str(ap.get("staffId"))) + " — "
                    + ScUi.str(ap.get("periodLabel")) + ": " + ScUi.str(ap.get("remarks"))));
        if (core.canWrite()) {
            Button b = Ui.primaryButton(a, "＋ " + ScUi.S("sc.appraisals"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { appraisalForm(a, core); } });
            page.addView(b);
        }
        page.addView(MmUi.section(a, ScUi.S("sc.separation")));
        // Separation lists only staff whose status string equals "active"; any other status skips
        // the record entirely.
        for (final Map<String, Object> s : core.live("staff")) {
            if (!"active".equals(ScUi.str(s.get("status")))) continue;
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, ScUi.str(s.get("name")), 15, Ui.INK, true));
            if (core.canWrite()) {
                Button b = Ui.bigButton(a, ScUi.S("sc.separation"), Ui.BTN_BG);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The draft fixes the reason to "resigned", and this screen offers no way
                        // to enter another.
                        if (ScUi.okOrToast(a, core.separateStaff(ScUi.str(s.get("id")), ScUi.user(core),
                                ScCore.draft("reason", "resigned")))) a.refresh();
                    }
                });
                card.addView(b);
            }
            page.addView(card);
        }
        // Ui.scroll wraps the finished page so the long run of sections can scroll.
        return Ui.scroll(a, page);
    }
    /**
     * Adds a document for a staff member. The staff list is read once when the form opens, so the
     * picker and the submit both index the same list reference.
     */
    static void docForm(final MainActivity a, final ScCore core) {
        final List<Map<String, Object>> staff = core.live("staff");
        // A one-element array lets the picker and the anonymous submit Runnable share a mutable
        // selection while the local stays final. It starts at 0, the first staff entry.
        final int[] sel = {0};
        // The fields are filled in build and read in run, so run relies on the form body having
        // been built first.
        final EditText[] f = new EditText[2];
        MmUi.form(a, ScUi.S("sc.documents"), new MmUi.FormBody() {
            @Override public void build(LinearLayout host) {
                MmUi.picker(a, host, ScUi.S("sc.staff.alloc"), names(staff, "name"), sel, null);
                f[0] = MmUi.field(a, host, ScUi.S("sc.documents"), "", false);
                f[1] = MmUi.field(a, host, ScUi.S("sc.name"), "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                // With no staff, staff.get(sel[0]) would throw IndexOutOfBoundsException. Submit
                // therefore does nothing and the form stays open.
                if (staff.isEmpty()) return;
                // The field labelled with the documents string becomes kind, and the one labelled
                // with the name string becomes title; both are trimmed. Verified is always TRUE
                // for documents added here.
                ScCore.Result r = core.addStaffDocument(ScCore.draft("staffId", staff.get(sel[0]).get("id"),
                        "kind", f[0].getText().toString().trim(), "title", f[1].getText().toString().trim(),
                        "verified", Boolean.TRUE), ScUi.user(core));
                // The form is dismissed and the page refreshed only on success, so a failed save
                // keeps the typed text for correction.
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
    /**
     * This form has no staff picker and needs no empty-list guard. All three trimmed fields go to
     * addRecruit as typed, empty strings included.
     */
    static void recruitForm(final MainActivity a, final ScCore core) {
        final EditText[] f = new EditText[3];
        MmUi.form(a, ScUi.S("sc.recruitment"), new MmUi.FormBody() {
            @Override public void build(LinearLayout host) {
                f[0] = MmUi.field(a, host, ScUi.S("sc.name"), "", false);
                // The field labelled with the "sc.hr" string is the one that fills
                // positionApplied.
                f[1] = MmUi.field(a, host, ScUi.S("sc.hr"), "", false);
                f[2] = MmUi.field(a, host, "Qualification", "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                ScCore.Result r = core.addRecruit(ScCore.draft("name", f[0].getText().toString().trim(),
                        "positionApplied", f[1].getText().toString().trim(),
                        "qualification", f[2].getText().toString().trim()), ScUi.user(core));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
    /**
     * Records a contract for the picked staff member from a position and a from and to date.
     */
    static void contractForm(final MainActivity a, final ScCore core) {
        final List<Map<String, Object>> staff = core.live("staff");
        final int[] sel = {0};
        final EditText[] f = new EditText[3];
        MmUi.form(a, ScUi.S("sc.contracts"), new MmUi.FormBody() {
            @Override public void build(LinearLayout host) {
                MmUi.picker(a, host, ScUi.S("sc.staff.alloc"), names(staff, "name"), sel, null);
                f[0] = MmUi.field(a, host, "Position", "", false);
                // Dates are passed as typed after trimming. Nothing here parses them or checks the
                // YYYY-MM-DD shape or their order, so any rejection comes back through
                // addStaffContract's Result.
                f[1] = MmUi.field(a, host, "From (YYYY-MM-DD)", "", false);
                f[2] = MmUi.field(a, host, "To (YYYY-MM-DD)", "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                // This is the same empty-staff guard as docForm, preventing an out-of-range get.
                if (staff.isEmpty()) return;
                ScCore.Result r = core.addStaffContract(ScCore.draft("staffId", staff.get(sel[0]).get("id"),
                        "position", f[0].getText().toString().trim(), "fromISO", f[1].getText().toString().trim(),
                        "toISO", f[2].getText().toString().trim()), ScUi.user(core));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
    /**
     * The description field is stored under remarks and the period label under periodLabel, the
     * keys the appraisals section prints.
     */
    static void appraisalForm(final MainActivity a, final ScCore core) {
        final List<Map<String, Object>> staff = core.live("staff");
        final int[] sel = {0};
        final EditText[] f = new EditText[2];
        MmUi.form(a, ScUi.S("sc.appraisals"), new MmUi.FormBody() {
            @Override public void build(LinearLayout host) {
                MmUi.picker(a, host, ScUi.S("sc.staff.alloc"), names(staff, "name"), sel, null);
                f[0] = MmUi.field(a, host, ScUi.S("sc.period.label"), "", false);
                f[1] = MmUi.field(a, host, ScUi.S("sc.description"), "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                if (staff.isEmpty()) return;
                ScCore.Result r = core.addAppraisal(ScCore.draft("staffId", staff.get(sel[0]).get("id"),
                        "periodLabel", f[0].getText().toString().trim(), "remarks", f[1].getText().toString().trim()),
                        ScUi.user(core));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
}
