/*
 * Builds the clinic's patient registry screen and the detail screen for a single patient, pulling
 * records from the live ClCore collections. The registry has a search box that re-renders the
 * patient list through fill, an optional add-patient button, and a section for follow-ups that are
 * pending and due today. Tapping a patient card pushes detail, which shows a safety header,
 * demographics, allergy and history lists, and a visit timeline. Action buttons appear only when
 * the matching core permission check allows them.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Patient registry: search, results list, add-patient button, today's follow-ups, and a
 * patient detail screen with the safety header, allergies/history lists and the visit timeline.
 */
public class ClPatientsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("cl-patients");
        final ClCore core = ClUi.core(a);
        LinearLayout body = Ui.page(a);
        body.addView(MmUi.head(a, ClUi.S("cl.clinicPatients")));
        ClUi.roleBanner(a, body);
        final EditText search = Ui.input(a, ClUi.S("cl.searchPatient"), false);
        body.addView(search);
        final LinearLayout list = Ui.col(a);
        body.addView(list);
        Button go = Ui.bigButton(a, ClUi.S("cl.search"), Ui.BTN_BG);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            // The query is trimmed and lower-cased here because fill compares it against a
            // lower-cased haystack, so searches ignore case.
            fill(a, core, list, search.getText().toString().trim().toLowerCase(Locale.ROOT));
        } });
        body.addView(go);
        // The first render uses an empty query, which skips the filter in fill and lists every
        // patient.
        fill(a, core, list, "");
        if (core.canRegister()) {
            Button add = Ui.primaryButton(a, "+ " + ClUi.S("cl.addPatient"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                // A null record asks the form to create a new patient, while detail passes the
                // existing map to edit one.
                ClForms.patientForm(a, core, null);
            } });
            body.addView(add);
        }
        // Follow-ups due today
        List<Map<String,Object>> fu = core.live("followUps");
        // The first pass only decides whether the section heading is needed, so no heading appears
        // when nothing is due today.
        boolean any = false;
        for (Map<String,Object> f : fu) {
            if ("pending".equals(ClUi.str(f.get("status"))) &&
                    MmCore.todayISO().equals(ClUi.str(f.get("dueDateISO")))) { any = true; }
        }
        if (any) {
            body.addView(MmUi.section(a, ClUi.S("cl.followUps") + " — " + ClUi.S("cl.today")));
            // The second pass applies the same two filters, pending status and a due date equal to
            // today's ISO string, and renders one card per match.
            for (final Map<String,Object> f : fu) {
                if (!"pending".equals(ClUi.str(f.get("status")))) continue;
                if (!MmCore.todayISO().equals(ClUi.str(f.get("dueDateISO")))) continue;
                LinearLayout c = Ui.card(a);
                c.addView(Ui.text(a, ClUi.patName(core, ClUi.str(f.get("patientId"))),
                        15, Ui.INK, true));
                LinearLayout row = Ui.row(a);
                Button done = Ui.bigButton(a, ClUi.S("cl.markDone"), Ui.BTN_BG);
                done.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    // The screen refreshes only when okOrToast reports success, so a failed update
                    // leaves the card in place.
                    if (ClUi.okOrToast(a, core.markFollowUp(ClUi.str(f.get("id")), "done",
                            ClUi.user(core)))) a.refresh();
                } });
                row.addView(done, Ui.rowBtnLp(a));
                Button miss = Ui.bigButton(a, ClUi.S("cl.markMissed"), Ui.BTN_BG);
                miss.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    if (ClUi.okOrToast(a, core.markFollowUp(ClUi.str(f.get("id")), "missed",
                            ClUi.user(core)))) a.refresh();
                } });
                row.addView(miss, Ui.rowBtnLp(a));
                c.addView(row);
                body.addView(c);
            }
        }
        return Ui.scroll(a, body);
    }

    private static void fill(final MainActivity a, final ClCore core, LinearLayout list,
                              String q) {
        // Clearing first makes each search replace the previous results instead of appending to
        // them.
        list.removeAllViews();
        List<Map<String,Object>> all = core.live("patients");
        int n = 0;
        // The list is walked from its last element backwards, so later entries in the collection
        // appear first.
        for (int i = all.size() - 1; i >= 0; i--) {
            final Map<String,Object> p = all.get(i);
            // Name, cmrn and phone are joined with spaces into one string, so a query can match
            // across a field boundary. For example, a query made of the end of the name, a space,
            // and the start of the cmrn still matches.
            String hay = (ClUi.str(p.get("name")) + " " + ClUi.str(p.get("cmrn"))
                    + " " + ClUi.str(p.get("phone"))).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && hay.indexOf(q) < 0) continue;
            n++;
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, ClUi.str(p.get("cmrn")) + " · " + ClUi.str(p.get("name")),
                    16, Ui.INK, true));
            // The phone is passed through Ui.ltr on a temporary text view and its text is read
            // back, then joined with the gender on one small line.
            c.addView(Ui.small(a, Ui.ltr(Ui.text(a, ClUi.str(p.get("phone")),
                    13, Ui.GREY, false)).getText().toString()
                    + " • " + ClUi.str(p.get("gender"))));
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                    // The closure keeps the patient map, but detail looks the record up again by
                    // id each time the screen is built.
                    return ClPatientsScr.detail(aa, ClUi.str(p.get("id")));
                } });
            } });
            list.addView(c);
        }
        // n counts only the cards that passed the filter, so a search with no hits shows the
        // "none" message.
        if (n == 0) list.addView(Ui.small(a, ClUi.S("cl.none")));
    }

    /** Patient detail. */
    public static View detail(final MainActivity a, final String pid) {
        a.setHelpKey("cl-patients");
        final ClCore core = ClUi.core(a);
        // An unknown id yields only the "none" message and returns early, before any field of p is
        // read.
        final Map<String,Object> p = core.findLive("patients", pid);
        LinearLayout body = Ui.page(a);
        if (p == null) { body.addView(Ui.small(a, ClUi.S("cl.none"))); return Ui.scroll(a, body); }
        body.addView(MmUi.head(a, ClUi.str(p.get("cmrn")) + " · " + ClUi.str(p.get("name"))));
        ClUi.roleBanner(a, body);

        // Safety header
        Map<String,Object> ctx = core.safetyContext(pid);
        LinearLayout saf = Ui.card(a);
        // The header picks one of three states. Active allergies give a red list, an NKDA flag
        // that is both known and affirmed gives a green check, and anything else gives an orange
        // warning.
        List<Map<String,Object>> active = ClCore.listMaps(ctx.get("activeAllergies"));
        if (!active.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map<String,Object> al : active) {
                // A separator goes before every entry except the first. For example, two allergies
                // render as "Penicillin (severe), Latex (mild)".
                if (sb.length() > 0) sb.append(", ");
                sb.append(ClUi.str(al.get("substance"))).append(" (").append(ClUi.str(al.get("severity"))).append(")");
            }
            saf.addView(Ui.text(a, "⚠ " + ClUi.S("cl.allergyBanner") + ": " + sb,
                    15, Ui.RED, true));
        } else if (MmCore.truthy(ctx.get("nkdaKnown")) && MmCore.truthy(ctx.get("nkdaStatus"))) {
            saf.addView(Ui.text(a, "✓ " + ClUi.S("cl.nkda"), 15, Ui.GREEN, true));
        } else {
            // This is reached when there are no active allergies and NKDA is not both known and
            // true.
            saf.addView(Ui.text(a, "⚠ " + ClUi.S("cl.allergyUnknown"), 15, Ui.ORANGE, true));
        }
        // The string key is built from the status with two long values shortened: "not_pregnant"
        // becomes "cl.pg_not", "not_applicable" becomes "cl.pg_na", and other values such as
        // "pregnant" are used unchanged.
        if (!"unknown".equals(ClUi.str(ctx.get("pregnancyStatus")))) {
            saf.addView(Ui.small(a, ClUi.S("cl.pregnancyStatus") + ": "
                    + ClUi.S("cl.pg_" + ClUi.str(ctx.get("pregnancyStatus"))
                        .replace("not_pregnant","not").replace("not_applicable","na"))));
        }
        body.addView(saf);

        // Demographics
        LinearLayout demo = Ui.card(a);
        MmUi.kv(a, demo, ClUi.S("cl.phone"), ClUi.str(p.get("phone")));
        MmUi.kv(a, demo, ClUi.S("cl.gender"), ClUi.str(p.get("gender")));
        MmUi.kv(a, demo, ClUi.S("cl.dob"), ClUi.str(p.get("dobISO")));
        // A missing ageYears shows a blank value rather than the 0 that lng might produce.
        MmUi.kv(a, demo, ClUi.S("cl.age"), p.get("ageYears") == null ? "" : String.valueOf(ClUi.lng(p.get("ageYears"))));
        MmUi.kv(a, demo, ClUi.S("cl.fatherName"), ClUi.str(p.get("fatherOrHusband")));
        MmUi.kv(a, demo, ClUi.S("cl.address"), ClUi.str(p.get("address")));
        body.addView(demo);

        if (core.canRegister()) {
            Button edit = Ui.bigButton(a, ClUi.S("cl.editItem"), Ui.BTN_BG);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                ClForms.patientForm(a, core, p);
            } });
            body.addView(edit);
        }
        // The allergy, history and safety-edit actions are all gated by the same clinical-record
        // permission.
        if (core.canClinicalRecord()) {
            LinearLayout row = Ui.row(a);
            Button ba = Ui.bigButton(a, "+ " + ClUi.S("cl.addAllergy"), Ui.BTN_BG);
            ba.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                ClForms.allergyForm(a, core, pid);
            } });
            row.addView(ba, Ui.rowBtnLp(a));
            Button bh = Ui.bigButton(a, "+ " + ClUi.S("cl.addHistory"), Ui.BTN_BG);
            bh.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                ClForms.historyForm(a, core, pid);
            } });
            row.addView(bh, Ui.rowBtnLp(a));
            body.addView(row);
            Button safe = Ui.bigButton(a, ClUi.S("cl.allergyBanner") + " — "
                    + ClUi.S("cl.editItem"), Ui.BTN_BG);
            safe.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                ClForms.safetyForm(a, core, p);
            } });
            body.addView(safe);
        }

        // Allergies list
        List<Map<String,Object>> alls = core.live("allergies");
        boolean hasAny = false;
        // A first pass finds whether this patient has any allergy rows, so the heading is added
        // only when rows follow.
        for (Map<String,Object> al : alls) if (pid.equals(ClUi.str(al.get("patientId")))) hasAny = true;
        if (hasAny) {
            body.addView(MmUi.section(a, ClUi.S("cl.allergyBanner")));
            for (Map<String,Object> al : alls) {
                if (!pid.equals(ClUi.str(al.get("patientId")))) continue;
                // Every allergy record for this patient is listed with its status, unlike the
                // header, which uses only the active list from safetyContext.
                body.addView(Ui.small(a, "• " + ClUi.str(al.get("substance")) + " — "
                        + ClUi.str(al.get("reaction")) + " · " + ClUi.str(al.get("severity"))
                        + " · " + ClUi.str(al.get("status"))));
            }
        }
        List<Map<String,Object>> hist = core.live("medicalHistory");
        boolean hasH = false;
        // History uses the same two-pass pattern: check for any row for this patient, then add the
        // heading and the rows.
        for (Map<String,Object> h : hist) if (pid.equals(ClUi.str(h.get("patientId")))) hasH = true;
        if (hasH) {
            body.addView(MmUi.section(a, ClUi.S("cl.medicalHistory")));
            for (Map<String,Object> h : hist) {
                if (!pid.equals(ClUi.str(h.get("patientId")))) continue;
                body.addView(Ui.small(a, "• " + ClUi.str(h.get("text"))
                        + " · " + ClUi.str(h.get("status"))));
            }
        }

        // Start a visit
        if (core.canCreateEncounter()) {
            Button start = Ui.primaryButton(a, "+ " + ClUi.S("cl.startVisit"));
            start.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                // The new encounter is created with only the patient id set. Its id is read from
                // r.record only after success.
                ClCore.Result r = core.createEncounter(ClCore.draft("patientId", pid),
                        ClUi.user(core));
                if (ClUi.okOrToast(a, r)) {
                    final String eid = ClUi.str(r.record.get("id"));
                    // replaceTop is used instead of push, so the new visit screen takes the place
                    // of this detail screen.
                    a.replaceTop(new MainActivity.SF() { public View create(MainActivity aa) {
                        return ClVisitScr.create(aa, eid);
                    } }, null);
                }
            } });
            body.addView(start);
        }

        // Visit timeline
        body.addView(MmUi.section(a, ClUi.S("cl.timeline")));
        Map<String,Object> tl = core.patientTimeline(pid);
        List<Map<String,Object>> encs = ClCore.listMaps(tl.get("encounters"));
        if (encs.isEmpty()) body.addView(Ui.small(a, ClUi.S("cl.noData")));
        // Encounters from the timeline are shown from the last element backwards. When the list is
        // empty, this loop adds nothing after the "no data" line.
        for (int i = encs.size() - 1; i >= 0; i--) {
            final Map<String,Object> e = encs.get(i);
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, ClUi.str(e.get("visitNo")) + " · "
                    + ClUi.str(e.get("dateISO")) + " · "
                    + ClUi.statusName(ClUi.str(e.get("status"))), 15, Ui.INK, true));
            c.addView(Ui.small(a, ClUi.str(e.get("chiefComplaint"))));
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                    // The encounter id is read at tap time from the captured map e.
                    return ClVisitScr.create(aa, ClUi.str(e.get("id")));
                } });
            } });
            body.addView(c);
        }
        return Ui.scroll(a, body);
    }
}
