/*
 * Shows the clinic's prescription library: an on-demand search over drug items, templates and past
 * prescriptions, then the saved Rx templates, favourite medicines and favourite diagnoses. Editing
 * controls (favourite toggle, rename, delete, add or remove diagnosis) appear only when
 * core.canRx() holds, and each one calls a core mutation with the current user. A mutation result
 * passes through ClUi.okOrToast, and only on success does the activity refresh, which rebuilds
 * this screen so the lists reflect the change. Search results go into a separate container that
 * the search button clears and refills.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class ClLibraryScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("cl-library");
        final ClCore core = ClUi.core(activity);
        LinearLayout c = Ui.page(activity);
        c.addView(MmUi.head(activity, ClUi.S("cl.clinicLibrary")));
        ClUi.roleBanner(activity, c);

        final EditText q = Ui.input(activity, ClUi.S("cl.librarySearchPh"), false);
        c.addView(q);
        // The results container is final and added above the search button, so fillResults can
        // clear and refill it in place without rebuilding the page.
        final LinearLayout res = Ui.col(activity); c.addView(res);
        Button go = Ui.bigButton(activity, ClUi.S("cl.search"), Ui.BTN_BG);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fillResults(activity, core, res, q.getText().toString().trim()); }
        });
        c.addView(go);

        c.addView(MmUi.section(activity, ClUi.S("cl.rxTemplates")));
        List<Map<String, Object>> tpls = core.live("rxTemplates");
        if (tpls.isEmpty()) c.addView(Ui.small(activity, ClUi.S("cl.noTemplates")));
        for (final Map<String, Object> t : tpls) {
            LinearLayout card = Ui.card(activity);
            card.addView(Ui.text(activity, (MmCore.truthy(t.get("favorite")) ? "★ " : "") + ClUi.str(t.get("name")), 15, Ui.INK, true));
            // Shows how many lines the template holds and how many times it has been used.
            card.addView(Ui.small(activity, ClUi.S("cl.templateLines") + " " + ClCore.listOf(t.get("lines")).size()
                    + " · " + ClUi.S("cl.uses") + " " + ClUi.lng(t.get("useCount"))));
            if (core.canRx()) {
                LinearLayout row = Ui.row(activity);
                Button fav = Ui.bigButton(activity, MmCore.truthy(t.get("favorite")) ? "★" : "☆", Ui.BTN_BG);
                fav.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sends the negation of the favourite flag as it was when the screen was
                        // built; the refresh that follows rebuilds the card, so the star label and
                        // the captured value stay in step.
                        if (ClUi.okOrToast(activity, core.setRxTemplateFavorite(ClUi.str(t.get("id")), !MmCore.truthy(t.get("favorite")), ClUi.user(core)))) activity.refresh();
                    }
                });
                row.addView(fav);
                Button ren = Ui.bigButton(activity, ClUi.S("cl.renameLbl"), Ui.BTN_BG);
                ren.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { renameDialog(activity, core, t); }
                });
                row.addView(ren);
                Button del = Ui.bigButton(activity, ClUi.S("cl.deleteTemplate"), Ui.BTN_BG);
                del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Deletion runs immediately on tap with no confirmation step; the card
                        // disappears only after the refresh that follows a successful result.
                        if (ClUi.okOrToast(activity, core.deleteRxTemplate(ClUi.str(t.get("id")), ClUi.user(core)))) activity.refresh();
                    }
                });
                row.addView(del);
                card.addView(row);
            }
            c.addView(card);
        }

        c.addView(MmUi.section(activity, "★ " + ClUi.S("cl.favMedicines")));
        boolean anyF = false;
        // Favourite medicines are listed read-only here; if no drug item is flagged, the single
        // none line is shown instead.
        for (Map<String, Object> d : core.live("drugItems")) if (MmCore.truthy(d.get("favorite"))) {
            c.addView(Ui.small(activity, "★ " + ClUi.str(d.get("genericName")) + " " + ClUi.str(d.get("strength"))));
            anyF = true;
        }
        if (!anyF) c.addView(Ui.small(activity, ClUi.S("cl.none")));

        c.addView(MmUi.section(activity, "★ " + ClUi.S("cl.favDiagnoses")));
        List<Map<String, Object>> fd = core.live("favoriteDiagnoses");
        if (fd.isEmpty()) c.addView(Ui.small(activity, ClUi.S("cl.none")));
        for (final Map<String, Object> f : fd) {
            LinearLayout row = Ui.row(activity);
            row.addView(Ui.text(activity, "★ " + ClUi.str(f.get("text")), 14, Ui.INK, false));
            if (core.canRx()) {
                Button del = Ui.bigButton(activity, "✕", Ui.BTN_BG);
                del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ClUi.okOrToast(activity, core.removeFavoriteDiagnosis(ClUi.str(f.get("id")), ClUi.user(core)))) activity.refresh();
                    }
                });
                row.addView(del);
            }
            c.addView(row);
        }
        if (core.canRx()) {
            Button add = Ui.bigButton(activity, "+ " + ClUi.S("cl.addFavDiagnosis"), Ui.BTN_BG);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // One-element arrays let the anonymous form body store the fields it creates
                    // so the submit runnable, built separately, can read them later.
                    final EditText[] txt = new EditText[1], code = new EditText[1];
                    MmUi.form(activity, ClUi.S("cl.addFavDiagnosis"), new MmUi.FormBody() {
                        public void build(LinearLayout f) {
                            txt[0] = MmUi.field(activity, f, ClUi.S("cl.diagnosis") + " *", "", false);
                            code[0] = MmUi.field(activity, f, ClUi.S("cl.icd10"), "", false);
                        }
                    }, new Runnable() {
                        public void run() {
                            // Both inputs are trimmed and passed as a draft map; the form is
                            // dismissed only when okOrToast accepts the result, so on failure the
                            // typed text stays for correction.
                            if (ClUi.okOrToast(activity, core.addFavoriteDiagnosis(ClCore.draft("text", txt[0].getText().toString().trim(),
                                    "icd10", code[0].getText().toString().trim()), ClUi.user(core)))) { MmUi.dismissForm(); activity.refresh(); }
                        }
                    });
                }
            });
            c.addView(add);
        }
        return Ui.scroll(activity, c);
    }

    /**
     * Clears earlier results first so repeated searches never stack; an empty or blank query
     * leaves the container empty without calling the core.
     */
    private static void fillResults(final MainActivity activity, final ClCore core, LinearLayout res, String query) {
        res.removeAllViews();
        if (query.isEmpty()) return;
        Map<String, Object> out = core.searchLibrary(query);
        List<Map<String, Object>> items = ClCore.listMaps(out.get("items"));
        List<Map<String, Object>> tpl = ClCore.listMaps(out.get("templates"));
        List<Map<String, Object>> rx = ClCore.listMaps(out.get("prescriptions"));
        // A single none line is shown only when all three result lists are empty.
        if (items.isEmpty() && tpl.isEmpty() && rx.isEmpty()) {
            res.addView(Ui.small(activity, ClUi.S("cl.none")));
            return;
        }
        for (Map<String, Object> row : items) {
            // Drug results wrap the drug record under an item key, so the name, strength and brand
            // are read from that inner map.
            Map<String, Object> d = MmCore.mapOf(row.get("item"));
            res.addView(Ui.small(activity, ClUi.str(d.get("genericName")) + " " + ClUi.str(d.get("strength")) + " · " + ClUi.str(d.get("brandName"))));
        }
        // Each matching template shows its name with its line count in parentheses, e.g. a
        // template with three lines shows "(3)".
        for (Map<String, Object> t : tpl) res.addView(Ui.small(activity, ClUi.str(t.get("name")) + " (" + ClCore.listOf(t.get("lines")).size() + ")"));
        for (final Map<String, Object> r : rx) {
            LinearLayout card = Ui.card(activity);
            card.addView(Ui.text(activity, ClUi.str(r.get("rxNo")) + " · " + ClUi.patName(core, ClUi.str(r.get("patientId"))), 14, Ui.INK, true));
            card.addView(Ui.small(activity, ClUi.str(r.get("dateISO")) + " · " + ClCore.listOf(r.get("lines")).size() + " " + ClUi.S("cl.templateLines")));
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping a past prescription opens the visit screen for its encounter id, not
                    // the prescription itself.
                    activity.push(new MainActivity.SF() { public View create(MainActivity a) { return ClVisitScr.create(a, ClUi.str(r.get("encounterId"))); } });
                }
            });
            res.addView(card);
        }
    }

    /**
     * Opens a one-field form prefilled with the template's current name; the trimmed new name is
     * sent to the core, and the form closes and the screen refreshes only when the rename
     * succeeds.
     */
    private static void renameDialog(final MainActivity activity, final ClCore core, final Map<String, Object> t) {
        final EditText[] n = new EditText[1];
        MmUi.form(activity, ClUi.S("cl.renameLbl"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                n[0] = MmUi.field(activity, f, ClUi.S("cl.templateName") + " *", ClUi.str(t.get("name")), false);
            }
        }, new Runnable() {
            public void run() {
                if (ClUi.okOrToast(activity, core.renameRxTemplate(ClUi.str(t.get("id")), n[0].getText().toString().trim(), ClUi.user(core)))) {
                    MmUi.dismissForm();
                    activity.refresh();
                }
            }
        });
    }
}
