/*
 * Builds two school screens: an institution summary with an edit form, and an academic setup page
 * that lists each record group and offers a shared add form. Data is read through ScUi.core, then
 * ScCore.settings or ScCore.live. Every write is an ScCore call whose Result goes to
 * ScUi.okOrToast, and on success the form is dismissed and host.refresh rebuilds the page. Edit
 * and add buttons are created only while canWrite is true. GROUPS drives the academic page, and
 * each of its rows also picks the kind string that addTo receives.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Setup and Setup-Academic screens.
 */
public class ScSetupScr {

    /**
     * Order matters here: setupForm keeps the picker's index into this array and saves
     * TYPES[index] back. The raw keys double as the picker labels.
     */
    static final String[] TYPES = {"primary", "middle_high", "intermediate_college",
            "academy", "school_college", "network"};

    /** (group key, translation label, core add-kind). */
    static final String[][] GROUPS = {
            {"campuses", "sc.campuses", "sccamp"},
            {"academicYears", "sc.years", "scyr"},
            {"terms", "sc.terms", "scterm"},
            {"gradeLevels", "sc.gradelevels", "scgl"},
            {"programs", "sc.programs", "scprog"},
            {"departments", "sc.departments", "scdept"},
            {"classes", "sc.classes", "sccls"},
            {"sections", "sc.sections", "scsec"},
            {"subjects", "sc.subjects", "scsub"},
            {"classrooms", "sc.classrooms", "scroom"},
            {"periods", "sc.periods", "scper"},
    };

    // ======================== Setup Institution ========================

    public static View create(final MainActivity host) {
        host.setHelpKey("sc-setup");
        final ScCore school = ScUi.core(host);
        LinearLayout root = Ui.page(host);

        root.addView(MmUi.head(host, ScUi.S("sc.setup")));
        ScUi.readonlyBanner(host, root, school);

        // The settings map is read once when the screen is built, so the card shows values as of
        // this build until host.refresh rebuilds it after an edit.
        Map<String, Object> p = school.settings();
        LinearLayout card = Ui.card(host);
        MmUi.kv(host, card, ScUi.S("sc.inst.name"), ScUi.str(p.get("institutionName")));
        MmUi.kv(host, card, ScUi.S("sc.inst.type"), ScUi.str(p.get("type")));
        MmUi.kv(host, card, ScUi.S("sc.inst.mode"), ScUi.str(p.get("mode")));
        MmUi.kv(host, card, ScUi.S("sc.phone"), ScUi.str(p.get("phone")));
        MmUi.kv(host, card, ScUi.S("sc.address"), ScUi.str(p.get("address")));
        MmUi.kv(host, card, ScUi.S("sc.email"), ScUi.str(p.get("email")));
        MmUi.kv(host, card, ScUi.S("sc.regno"), ScUi.str(p.get("registrationNo")));
        root.addView(card);

        if (school.canWrite()) {
            Button edit = Ui.primaryButton(host, ScUi.S("sc.setup.edit"));
            edit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setupForm(host, school); }
            });
            root.addView(edit);
        }

        // Jump to the Academic Setup screen.
        root.addView(MmUi.section(host, ScUi.S("sc.academic")));
        Button acad = Ui.bigButton(host, ScUi.S("sc.academic.open"), Ui.BTN_BG);
        acad.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A screen factory is pushed rather than a view, so the academic page is built
                // from the handler it is given only when it is shown.
                host.push(new MainActivity.SF() {
                    @Override public View create(MainActivity h) { return academic(h); }
                });
            }
        });
        root.addView(acad);
        return Ui.scroll(host, root);
    }

    static void setupForm(final MainActivity host, final ScCore school) {
        final Map<String, Object> s = school.settings();
        // One-element arrays let the form body store the fields it creates and the save runnable
        // read them back. build must run before run, or nm[0] and the others are still null.
        final EditText[] nm = new EditText[1];
        final int[] typeSel = new int[1];
        // Preselects the stored type. If it is missing or not in TYPES, typeSel stays 0
        // ("primary"). For example, a stored "academy" gives index 3.
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(ScUi.str(s.get("type")))) typeSel[0] = i;
        final EditText[] phone = new EditText[1];
        final EditText[] addr = new EditText[1];
        final EditText[] email = new EditText[1];
        final EditText[] reg = new EditText[1];

        MmUi.form(host, ScUi.S("sc.setup"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                nm[0] = MmUi.field(host, body, ScUi.S("sc.inst.name"), ScUi.str(s.get("institutionName")), false);
                MmUi.picker(host, body, ScUi.S("sc.inst.type"), TYPES, typeSel, null);
                phone[0] = MmUi.field(host, body, ScUi.S("sc.phone"), ScUi.str(s.get("phone")), false);
                addr[0] = MmUi.field(host, body, ScUi.S("sc.address"), ScUi.str(s.get("address")), false);
                email[0] = MmUi.field(host, body, ScUi.S("sc.email"), ScUi.str(s.get("email")), false);
                reg[0] = MmUi.field(host, body, ScUi.S("sc.regno"), ScUi.str(s.get("registrationNo")), false);
            }
        }, new Runnable() {
            @Override public void run() {
                // Text values are trimmed before saving, and the type is taken from TYPES at the
                // picker's current index. The "mode" value shown on the card is not part of this
                // draft.
                ScCore.Result r = school.setupInstitution(ScCore.draft(
                        "institutionName", nm[0].getText().toString().trim(),
                        "type", TYPES[typeSel[0]],
                        "phone", phone[0].getText().toString().trim(),
                        "address", addr[0].getText().toString().trim(),
                        "email", email[0].getText().toString().trim(),
                        "registrationNo", reg[0].getText().toString().trim()), ScUi.user(school));
                // On failure okOrToast shows the mapped error text and the form stays open so the
                // input can be corrected.
                if (ScUi.okOrToast(host, r)) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }

    // ======================== Academic Setup ========================

    public static View academic(final MainActivity host) {
        host.setHelpKey("sc-academic");
        final ScCore school = ScUi.core(host);
        LinearLayout root = Ui.page(host);

        root.addView(MmUi.head(host, ScUi.S("sc.academic")));
        ScUi.readonlyBanner(host, root, school);

        for (final String[] g : GROUPS) {
            // The header shows the group's translated label followed by its live record count, for
            // example "Terms (3)".
            root.addView(MmUi.section(host, ScUi.S(g[1]) + " (" + school.live(g[0]).size() + ")"));
            for (Map<String, Object> e : school.live(g[0])) {
                LinearLayout row = Ui.compactCard(host);
                row.addView(Ui.text(host, labelOf(e), 15, Ui.INK, true));
                String sub = subOf(school, g[0], e);
                // A detail line is added only when subOf produced text, so records with no credit
                // hours, class, campus or term kind show just the label.
                if (!sub.isEmpty()) row.addView(Ui.small(host, sub));
                root.addView(row);
            }
            if (school.canWrite()) {
                Button add = Ui.bigButton(host, "\uff0b " + ScUi.S(g[1]), Ui.BTN_BG);
                add.setOnClickListener(new View.OnClickListener() {
                    // g is the loop's own row, so each add button opens the form for its own group
                    // and kind.
                    @Override public void onClick(View v) { addForm(host, school, g); }
                });
                root.addView(add);
            }
        }
        return Ui.scroll(host, root);
    }

    /** Best display label for any academic record: "name", then "title", then "label", else the id. */
    static String labelOf(Map<String, Object> e) {
        // Falls back field by field. For example, {title:"Fall", id:"t1"} gives "Fall", and a
        // record with none of name, title or label shows its id.
        String a = ScUi.str(e.get("name"));
        if (!a.isEmpty()) return a;
        String b = ScUi.str(e.get("title"));
        if (!b.isEmpty()) return b;
        String c = ScUi.str(e.get("label"));
        return c.isEmpty() ? ScUi.str(e.get("id")) : c;
    }

    /**
     * Joins parts with " • " in a fixed order: credit hours (subjects only), class name, campus
     * label, term kind. For example, a subject with creditHours "3" and a class named "Grade 5"
     * gives "cr 3 • Grade 5".
     */
    static String subOf(ScCore school, String group, Map<String, Object> e) {
        StringBuilder sb = new StringBuilder();
        if ("subjects".equals(group) && e.get("creditHours") != null) sb.append("cr ").append(ScUi.str(e.get("creditHours")));
        if (e.get("classId") != null) {
            if (sb.length() > 0) sb.append(" • ");
            sb.append(ScUi.className(school, ScUi.str(e.get("classId"))));
        }
        if (e.get("campusId") != null) {
            // If the campus id matches no record, the campus part is left out rather than showing
            // the raw id.
            Map<String, Object> c = school.get("campuses", ScUi.str(e.get("campusId")));
            if (c != null) { if (sb.length() > 0) sb.append(" • "); sb.append(labelOf(c)); }
        }
        if ("terms".equals(group)) {
            String kind = ScUi.str(e.get("kind"));
            // The separator is added only when kind is non-empty and text already precedes it. An
            // empty kind appends nothing.
            if (!kind.isEmpty() && sb.length() > 0) sb.append(" • ");
            sb.append(kind);
        }
        return sb.toString();
    }

    /** One small generic "Add" form covering every academic entity's distinguishing fields. */
    static void addForm(final MainActivity host, final ScCore school, final String[] g) {
        // Only extra[1] is filled. It holds the term kind for terms or the credit hours for
        // subjects, and stays null for other groups.
        final EditText[] nm = new EditText[1];
        final EditText[] extra = new EditText[3];
        // The lists are captured when the form opens. Picker index 0 is the "none" entry, so
        // picker index k maps to row k-1 of these same lists.
        final List<Map<String, Object>> classes = school.live("classes");
        final List<Map<String, Object>> campuses = school.live("campuses");
        final int[] classSel = new int[1];
        final int[] campSel = new int[1];
        final String[] classNames = withNone(school, classes, "name");
        final String[] campNames = withNone(school, campuses, "name");

        MmUi.form(host, ScUi.S(g[1]), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                nm[0] = MmUi.field(host, body, ScUi.S("sc.name"), "", false);
                if ("terms".equals(g[0])) extra[1] = MmUi.field(host, body, "kind (term/semester)", "term", false);
                if ("subjects".equals(g[0])) extra[1] = MmUi.field(host, body, ScUi.S("sc.credithours"), "", true);
                if ("sections".equals(g[0])) MmUi.picker(host, body, ScUi.S("sc.classes"), classNames, classSel, null);
                // The campus picker is shown for every group, including campuses itself, and
                // saving with "none" sends no campusId.
                MmUi.picker(host, body, ScUi.S("sc.campuses"), campNames, campSel, null);
                // Shown when sections have no class to choose from, since the class picker then
                // holds only "none".
                if ("sections".equals(g[0]) && classes.isEmpty()) {
                    body.addView(Ui.small(host, ScUi.S("sc.none.hint")));
                }
            }
        }, new Runnable() {
            @Override public void run() {
                Map<String, Object> d = ScCore.draft("name", nm[0].getText().toString().trim());
                // A blank name stops the save with a toast and leaves the form open, and the draft
                // built above is discarded.
                if (nm[0].getText().toString().trim().isEmpty()) { Ui.toast(host, ScUi.S("sc.err.name_required")); return; }
                if ("terms".equals(g[0])) {
                    // A blank kind is saved as "term", matching the field's prefilled value.
                    d.put("kind", extra[1].getText().toString().trim().isEmpty() ? "term" : extra[1].getText().toString().trim());
                }
                // Credit hours are stored only when the field is non-blank. The raw text, not the
                // trimmed copy, goes to ScUi.dbl.
                if ("subjects".equals(g[0]) && extra[1] != null && !extra[1].getText().toString().trim().isEmpty()) {
                    d.put("creditHours", ScUi.dbl(extra[1].getText().toString()));
                }
                // Example: classSel 2 takes classes.get(1), the second live class when the form
                // opened. 0 means no class is attached.
                if ("sections".equals(g[0]) && classSel[0] > 0) d.put("classId", classes.get(classSel[0] - 1).get("id"));
                if (campSel[0] > 0) d.put("campusId", campuses.get(campSel[0] - 1).get("id"));
                // g[0] names the collection and g[2] is the kind string from GROUPS.
                ScCore.Result r = school.addTo(g[0], g[2], d, ScUi.user(school));
                if (ScUi.okOrToast(host, r)) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }

    /**
     * Returns labels with the translated "none" first, so its length is rows.size()+1. For two
     * rows the result is ["none", label0, label1], and picker index k>0 maps to rows.get(k-1). The
     * labels come from labelOf.
     */
    static String[] withNone(ScCore school, List<Map<String, Object>> rows, String noneKeyIgnored) {
        String[] out = new String[rows.size() + 1];
        out[0] = ScUi.S("sc.none");
        for (int i = 0; i < rows.size(); i++) out[i + 1] = labelOf(rows.get(i));
        return out;
    }

}
