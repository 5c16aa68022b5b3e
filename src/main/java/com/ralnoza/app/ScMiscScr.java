/*
 * Builds the communications, CSV import/export, audit and settings screens and their forms, all
 * working on the core obtained from the activity. On the communications and import screens, write
 * actions appear only when the core permits writes. Those forms close only when the core returns a
 * successful result. The settings forms save and close straight away. Money thresholds and the
 * late-fee cap are stored as whole hundredths and shown as decimal rupee values, so the forms
 * divide by 100 to prefill and multiply by 100 to save.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;

// Communications, CSV import/export, audit log, settings
// (role, thresholds, late-fee policy), child-data note.
public class ScMiscScr {

    public static View comms(final MainActivity activity) {
        activity.setHelpKey("sc-comms");
        final ScCore c = ScUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, ScUi.S("sc.comms")));
        ScUi.readonlyBanner(activity, p, c);
        if (c.canWrite()) {
            Button add = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.announcement"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { annForm(activity, c); } });
            p.addView(add);
        }
        // One card per announcement showing title, then body, date and audience on one line.
        for (Map<String, Object> a : c.live("announcements")) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, ScUi.str(a.get("title")), 15, Ui.INK, true));
            card.addView(Ui.small(activity, ScUi.str(a.get("body")) + " • "
                + ScUi.str(a.get("dateISO")) + " • " + ScUi.str(a.get("audience"))));
            p.addView(card);
        }
        // The no-records label is added only after checking the announcements list again and
        // finding it empty.
        if (c.live("announcements").isEmpty()) p.addView(Ui.label(activity, ScUi.S("sc.no.records")));
        return Ui.scroll(activity, p);
    }

    static void annForm(final MainActivity activity, final ScCore c) {
        final EditText[] f = new EditText[2];
        MmUi.form(activity, ScUi.S("sc.announcement"), new MmUi.FormBody() { public void build(LinearLayout b) {
            f[0] = MmUi.field(activity, b, ScUi.S("sc.name"), "", false);
            f[1] = MmUi.field(activity, b, ScUi.S("sc.body"), "", false);
        }}, new Runnable() { public void run() {
            // Title and body are trimmed before the draft is built, and the form closes only on a
            // successful result.
            ScCore.Result r = c.addAnnouncement(ScCore.draft("title", f[0].getText().toString().trim(),
                "body", f[1].getText().toString().trim()), ScUi.user(c));
            if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
        }});
    }

    public static View importExport(final MainActivity activity) {
        activity.setHelpKey("sc-import");
        final ScCore c = ScUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, ScUi.S("sc.import")));
        ScUi.readonlyBanner(activity, p, c);
        Button exp = Ui.bigButton(activity, ScUi.S("sc.export.csv"), Ui.BTN_BG);
        exp.setOnClickListener(new View.OnClickListener() {
            // Export is available whatever the write permission; the generated CSV text is shared
            // under the name students.csv.
            public void onClick(View v) { DocRender.shareText(activity, "students.csv", c.exportStudentsCSV()); }
        });
        p.addView(exp);
        if (c.canWrite()) {
            // The field holder is created once per screen build and refilled each time the import
            // form is opened.
            final EditText[] f = new EditText[1];
            Button imp = Ui.primaryButton(activity, ScUi.S("sc.import.csv"));
            imp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MmUi.form(activity, ScUi.S("sc.import.csv"), new MmUi.FormBody() {
                        public void build(LinearLayout b) { f[0] = MmUi.field(activity, b, "CSV", "", false); }
                    }, new Runnable() { public void run() {
                        // The pasted CSV text is passed untrimmed.
                        ScCore.Result r = c.importStudentsCSV(f[0].getText().toString(), ScUi.user(c));
                        if (ScUi.okOrToast(activity, r)) {
                            MmUi.dismissForm();
                            // The toast shows the imported count from r.data (with null passed
                            // when data is absent) and uses the size of r.records as the error
                            // count, or 0 when records is null.
                            Ui.toast(activity, ScUi.S("sc.imported") + ": "
                                + ScUi.lng(r.data == null ? null : r.data.get("imported")) + " / "
                                + ScUi.S("sc.errors") + ": "
                                + (r.records == null ? 0 : r.records.size()));
                            activity.refresh();
                        }
                    }});
                }
            });
            p.addView(imp);
        }
        p.addView(MmUi.section(activity, ScUi.S("sc.import.jobs")));
        // Each past import job is listed with its imported count and the size of its errors list.
        for (Map<String, Object> j : c.live("importJobs"))
            p.addView(Ui.label(activity, "• " + ScUi.str(j.get("kind")) + " — "
                + ScUi.S("sc.imported") + " " + ScUi.lng(j.get("imported")) + " • "
                + ScUi.S("sc.errors") + " " + ScCore.listOf(j.get("errors")).size() + " • "
                + ScUi.str(j.get("at"))));
        return Ui.scroll(activity, p);
    }

    /** Audit log (latest 100 entries, newest first) with chain verification. */
    public static View audit(final MainActivity activity) {
        activity.setHelpKey("sc-audit");
        ScCore c = ScUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, ScUi.S("sc.audit")));
        // The chain is verified on every build of this screen. Success shows how many entries were
        // checked; failure shows the reason and the index where it broke.
        Map<String, Object> v = c.verifyChain();
        LinearLayout card = Ui.card(activity);
        MmUi.kv(activity, card, ScUi.S("sc.chain"),
            ScUi.tru(v.get("ok"))
                ? "✓ " + ScUi.S("sc.chain.ok") + " (" + ScUi.lng(v.get("checked")) + ")"
                : "✗ " + ScUi.str(v.get("reason")) + " @ " + ScUi.lng(v.get("brokenAtIndex")));
        p.addView(card);
        List<Map<String, Object>> log = c.live("auditLog");
        // Walks backwards from the last entry and stops after 100 rows; e.g. with 250 entries it
        // shows indices 249 down to 150.
        for (int i = log.size() - 1, shown = 0; i >= 0 && shown < 100; i--, shown++) {
            Map<String, Object> e = log.get(i);
            // Keeps at most the first ten characters of the timestamp, and Math.min guards
            // timestamps shorter than ten.
            p.addView(Ui.label(activity, "• " + ScUi.str(e.get("at")).substring(0,
                Math.min(10, ScUi.str(e.get("at")).length())) + " — " + ScUi.str(e.get("action"))
                + " — " + ScUi.str(e.get("summary"))));
        }
        return Ui.scroll(activity, p);
    }

    /** Role switcher, approval thresholds, late-fee policy and child-data note. */
    public static View settings(final MainActivity a) {
        a.setHelpKey("sc-settings");
        final ScCore c = ScUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, ScUi.S("sc.settings")));
        // The settings map is read once per build, and every row on the card comes from this
        // snapshot.
        Map<String, Object> st = c.settings();
        LinearLayout card = Ui.card(a);
        MmUi.kv(a, card, ScUi.S("sc.role"), ScUi.roleName(c.currentRole()));
        MmUi.kv(a, card, ScUi.S("sc.concession.threshold"),
            ScUi.money(ScUi.lng(st.get("concessionApprovalThresholdPaisa"))));
        MmUi.kv(a, card, ScUi.S("sc.expense.threshold"),
            ScUi.money(ScUi.lng(st.get("expenseApprovalThresholdPaisa"))));
        Object lf = st.get("lateFeePolicy");
        // The late-fee row appears only when the policy is stored as a map; a disabled policy
        // shows a dash instead of its type and value.
        if (lf instanceof Map) {
            Map<?, ?> lp = (Map<?, ?>) lf;
            MmUi.kv(a, card, ScUi.S("sc.latefee"),
                ScUi.tru(lp.get("enabled"))
                    ? ScUi.str(lp.get("type")) + " " + ScUi.str(lp.get("value")) : "—");
        }
        p.addView(card);
        p.addView(MmUi.section(a, ScUi.S("sc.role")));
        // One button per role in ScCore.ROLES, and the current role is ticked. A click saves only
        // currentRole and refreshes so the tick moves.
        for (final String role : ScCore.ROLES) {
            Button b = Ui.bigButton(a, (role.equals(c.currentRole()) ? "✓ " : "")
                + ScUi.roleName(role), Ui.BTN_BG);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    c.saveSettings(ScCore.draft("currentRole", role), ScUi.user(c));
                    a.refresh();
                }
            });
            p.addView(b);
        }
        Button thr = Ui.bigButton(a, ScUi.S("sc.thresholds.edit"), Ui.BTN_BG);
        thr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { thresholdForm(a, c); } });
        p.addView(thr);
        Button lfb = Ui.bigButton(a, ScUi.S("sc.latefee.edit"), Ui.BTN_BG);
        lfb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { lateFeeForm(a, c); } });
        p.addView(lfb);
        p.addView(Ui.small(a, ScUi.S("sc.childdata.note")));
        return Ui.scroll(a, p);
    }

    static void thresholdForm(final MainActivity a, final ScCore c) {
        // Thresholds are prefilled divided by 100.0, e.g. a stored 150000 shows as "1500.0".
        final Map<String, Object> st = c.settings();
        final EditText[] f = new EditText[2];
        MmUi.form(a, ScUi.S("sc.thresholds.edit"), new MmUi.FormBody() { public void build(LinearLayout b) {
            f[0] = MmUi.field(a, b, ScUi.S("sc.concession.threshold") + " (Rs)",
                "" + ScUi.lng(st.get("concessionApprovalThresholdPaisa")) / 100.0, true);
            f[1] = MmUi.field(a, b, ScUi.S("sc.expense.threshold") + " (Rs)",
                "" + ScUi.lng(st.get("expenseApprovalThresholdPaisa")) / 100.0, true);
        }}, new Runnable() { public void run() {
            // Entries are converted back with Math.round(value * 100), e.g. 12.5 becomes 1250.
            // Both thresholds are saved together, and the form then closes without checking the
            // result.
            c.saveSettings(ScCore.draft(
                "concessionApprovalThresholdPaisa", Math.round(MmUi.parseNum(f[0], 0) * 100),
                "expenseApprovalThresholdPaisa", Math.round(MmUi.parseNum(f[1], 0) * 100)),
                ScUi.user(c));
            MmUi.dismissForm(); a.refresh();
        }});
    }

    /**
     * The order matters: the picker index indexes this array at submit time, and the stored type
     * is looked up here to preselect it.
     */
    static final String[] LF_TYPES = {"flat", "percent", "per_day"};

    static void lateFeeForm(final MainActivity a, final ScCore c) {
        final EditText[] f = new EditText[3];
        final int[] tSel = {0};
        final boolean[] en = {false};
        Object lf = c.settings().get("lateFeePolicy");
        // An empty map stands in when no policy map is stored, so the prefill lookups below need
        // no separate check.
        final Map<?, ?> lp = lf instanceof Map ? (Map<?, ?>) lf : Collections.emptyMap();
        if (lf instanceof Map) en[0] = ScUi.tru(((Map<?, ?>) lf).get("enabled"));
        // A missing or unrecognised type leaves the selection at 0, which is "flat".
        for (int i = 0; i < LF_TYPES.length; i++) if (LF_TYPES[i].equals(lp.get("type"))) tSel[0] = i;
        MmUi.form(a, ScUi.S("sc.latefee.edit"), new MmUi.FormBody() { public void build(LinearLayout b) {
            final Button tog = Ui.bigButton(a, ScUi.S("sc.latefee") + ": "
                + (en[0] ? "ON" : "OFF"), Ui.BTN_BG);
            tog.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips the shared enabled flag and relabels the button; the submit callback
                    // reads the flag's final state.
                    en[0] = !en[0];
                    ((Button) v).setText(ScUi.S("sc.latefee") + ": " + (en[0] ? "ON" : "OFF"));
                }
            });
            b.addView(tog);
            MmUi.picker(a, b, ScUi.S("sc.latefee.type"), LF_TYPES, tSel, null);
            // Value and grace days are prefilled as whole numbers, while the cap is divided by
            // 100.0 for display.
            f[0] = MmUi.field(a, b, ScUi.S("sc.latefee.value"), "" + ScUi.lng(lp.get("value")), true);
            f[1] = MmUi.field(a, b, ScUi.S("sc.latefee.grace"), "" + ScUi.lng(lp.get("graceDays")), true);
            f[2] = MmUi.field(a, b, ScUi.S("sc.latefee.cap") + " (Rs)",
                "" + ScUi.lng(lp.get("capPaisa")) / 100.0, true);
        }}, new Runnable() { public void run() {
            // The whole policy is replaced by a nested draft. Value is rounded, grace days are
            // truncated by the cast (2.9 becomes 2), and the cap is scaled by 100 and rounded
            // (50.5 becomes 5050).
            c.saveSettings(ScCore.draft("lateFeePolicy", ScCore.draft(
                "enabled", en[0], "type", LF_TYPES[tSel[0]],
                "value", Math.round(MmUi.parseNum(f[0], 0)),
                "graceDays", (long) MmUi.parseNum(f[1], 0),
                "capPaisa", Math.round(MmUi.parseNum(f[2], 0) * 100))),
                ScUi.user(c));
            MmUi.dismissForm(); a.refresh();
        }});
    }
}
