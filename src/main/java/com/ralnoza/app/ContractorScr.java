/*
 * Builds the Contractor Mode screens as view trees made in code: a hub of navigation buttons, then
 * nested static classes whose create methods query SkyDb and return a scrolled page, plus dialog
 * methods that collect input. Rows read by SQL from tables such as labourAccounts, cpAttendance,
 * cpPayrolls and cpTheka become cards. Edits go either straight through db.insert or db.update, or
 * through Contractor methods whose result string the shared toast helper turns into a message,
 * with null shown as saved. After most writes the handler calls a.refresh() so the current page is
 * rebuilt from the database. The supervisor role, tested by sup, hides the money screens and most
 * edit buttons. The pickers pass the chosen row id and label back through PickCb, and an id of 0
 * means that nothing was chosen.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Contractor Mode screens. */
public class ContractorScr {

    // ── shared helpers ─────────────────────────────────────────

    static boolean sup(MainActivity a) { return Contractor.isSupervisor(a.role); }

    /**
     * Turns a Contractor result code into a toast. Null means success and shows the cp.saved text.
     * "forbidden" and "locked" show their own cp.* texts. Any other string is shown as it stands,
     * so a free-form message from Contractor reaches the user unchanged. Every screen below that
     * calls a Contractor write method passes the result through here rather than building its own
     * message.
     */
    static void toast(MainActivity a, String result) {
        Ui.toast(a, result == null ? Str.t("cp.saved")
                : "forbidden".equals(result) ? Str.t("cp.forbidden")
                : "locked".equals(result) ? Str.t("cp.locked") : result);
    }

    /**
     * Makes a big blue button that hands f to a.push on each tap. Creating the anonymous
     * MainActivity.SF does not call its create method, so none of the target screen is built while
     * the hub is being drawn.
     */
    static Button navBtn(final MainActivity a, String label,
            final MainActivity.SF f) {
        Button b = Ui.bigButton(a, label, Ui.BLUE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { a.push(f); }
        });
        return b;
    }

    /**
     * Same as navBtn, except the tap goes through a.pushParkable with null as the second argument.
     * The hub uses this variant for payroll, theka and measurements.
     */
    static Button navBtnParkable(final MainActivity a, String label,
            final MainActivity.SF f) {
        Button b = Ui.bigButton(a, label, Ui.BLUE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { a.pushParkable(f, null); }
        });
        return b;
    }

    /**
     * Adds the page title to root and returns root. All callers in this class ignore the return
     * value.
     */
    static LinearLayout head(MainActivity a, LinearLayout root, String title) {
        root.addView(Ui.pageTitle(a, title));
        return root;
    }

    /**
     * Adds a label and then an input to root, in that order, so the label sits above the field.
     * The label text is also passed to Ui.input together with the numeric flag. A null value
     * leaves the field empty. The EditText is returned so the caller can read it later in a save
     * handler.
     */
    static EditText field(MainActivity a, LinearLayout root, String label,
            String value, boolean numeric) {
        root.addView(Ui.label(a, label));
        EditText e = Ui.input(a, label, numeric);
        if (value != null) e.setText(value);
        root.addView(e);
        return e;
    }

    /** Receives the id and label of a picked row. */
    interface PickCb { void onPick(long id, String name); }

    /**
     * Shows every worker in labourAccounts by name in a plain list dialog, with no "none" entry
     * and no "add" entry. The names array is filled in the same order as rows, so the tapped index
     * w selects the matching row directly. The final rows list is captured, so the click always
     * resolves against the snapshot taken when the dialog opened.
     */
    static void pickWorker(final MainActivity a, final PickCb cb) {
        final List<SkyDb.Row> rows = a.db.query(
                "SELECT * FROM labourAccounts ORDER BY name");
        String[] names = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) names[i] = rows.get(i).s("name");
        new AlertDialog.Builder(a).setTitle(Str.t("cp.worker.pick"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        cb.onPick(rows.get(w).id, rows.get(w).s("name"));
                    }
                }).show();
    }

    /** Create a project inline. */
    static void createProjectInline(final MainActivity a,
            final PickCb cb) {
        // Shows a two-field dialog that creates a project without leaving the current screen. On
        // save, the trimmed name must be non-empty, then a cpProjects row is inserted with status
        // active, an empty sites array and a createdAt timestamp. The id returned by db.insert
        // goes to cb, so the caller can select the new project as if it had been picked from a
        // list.
        final SkyDb db = a.db;
        LinearLayout box = Ui.col(a);
        // The same padding calls appear on every dialog box in this class, with no bottom padding.
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = field(a, box, Str.t("cp.name"), "", false);
        final EditText client = field(a, box, Str.t("cp.client"), "", false);
        new AlertDialog.Builder(a).setTitle(Str.t("cp.projects"))
                .setView(box)
                .setPositiveButton(Str.t("ui.save.3"),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The insert runs inside Ui.safe. Because an AlertDialog button closes its
                        // dialog by default, the dialog is already gone whether or not the save
                        // succeeds.
                        Ui.safe(a, new Runnable() { public void run() {
                            String n = name.getText().toString().trim();
                            // An empty name shows the name label as a toast and returns before any
                            // write. The dialog has already closed, so the text typed for the
                            // client is lost.
                            if (n.isEmpty()) {
                                Ui.toast(a, Str.t("cp.name")); return; }
                            ContentValues v = new ContentValues();
                            v.put("name", n);
                            v.put("clientName", client.getText()
                                    .toString().trim());
                            // A new project starts with "[]" in sitesJson, the same JSON array
                            // form that projDialog writes and reads back.
                            v.put("sitesJson", "[]");
                            v.put("status", "active");
                            v.put("createdAt", SkyDb.nowIso());
                            long id = db.insert("cpProjects", v);
                            cb.onPick(id, n);
                        } });
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Pick a project, or create one inline. */
    static void pickProject(final MainActivity a, final PickCb cb) {
        // Delegates to InlineAdd.pickWithAdd with the projects ordered by name, "name" as the
        // label column and the "none" choice allowed, so cb may receive id 0. The add callback
        // opens createProjectInline with the callback that pickWithAdd supplies, so a project
        // created there comes back through the same route as a picked one.
        InlineAdd.pickWithAdd(a, Str.t("cp.projects"),
                a.db.query("SELECT * FROM cpProjects ORDER BY name"),
                "name", true, cb,
                new InlineAdd.AddCb() {
                    @Override public void onAdd(PickCb c) {
                        createProjectInline(a, c); }
                });
    }

    /** Create a worker inline. */
    static void createWorkerInline(final MainActivity a,
            final PickCb cb) {
        // Creates a worker in the same way createProjectInline creates a project. It requires a
        // non-empty trimmed name, stores dailyWagePkr from Ui.parse with 0 as the second argument,
        // and stamps createdAt. The id from db.insert then goes to cb. Only the name and the wage
        // are written here; the other worker fields are edited in WorkersScr.workerForm.
        final SkyDb db = a.db;
        LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = field(a, box, Str.t("cp.name"), "", false);
        final EditText wage = field(a, box, Str.t("cp.daily.wage"), "", true);
        new AlertDialog.Builder(a).setTitle(Str.t("cp.worker.pick"))
                .setView(box)
                .setPositiveButton(Str.t("ui.save.3"),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Ui.safe(a, new Runnable() { public void run() {
                            String n = name.getText().toString().trim();
                            if (n.isEmpty()) {
                                // A blank name stops the save with a toast showing the name label,
                                // and nothing is inserted.
                                Ui.toast(a, Str.t("cp.name")); return; }
                            ContentValues v = new ContentValues();
                            v.put("name", n);
                            v.put("dailyWagePkr",
                                    Ui.parse(wage.getText().toString(), 0));
                            v.put("createdAt", SkyDb.nowIso());
                            long id = db.insert("labourAccounts", v);
                            cb.onPick(id, n);
                        } });
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Pick a worker, or create one inline. */
    static void pickWorkerAdd(final MainActivity a,
            final PickCb cb) {
        // Same as pickProject, but for labourAccounts and with allowNone set to false. The caller
        // therefore gets either a real worker or a worker created through createWorkerInline,
        // never id 0 from a "none" entry.
        InlineAdd.pickWithAdd(a, Str.t("cp.worker.pick"),
                a.db.query("SELECT * FROM labourAccounts ORDER BY name"),
                "name", false, cb,
                new InlineAdd.AddCb() {
                    @Override public void onAdd(PickCb c) {
                        createWorkerInline(a, c); }
                });
    }

    /** Pick from rows by a label column. */
    static void pickFrom(final MainActivity a, String title,
            final List<SkyDb.Row> rows, final String col, final boolean allowNone,
            final PickCb cb) {
        // Overload with no "add new" entry. It passes null for add, so the list holds only the
        // optional "none" entry and the rows.
        pickFrom(a, title, rows, col, allowNone, cb, null);
    }

    /** Pick from rows by a label column, with optional "none" and "add new" entries. */
    static void pickFrom(final MainActivity a, String title,
            final List<SkyDb.Row> rows, final String col, final boolean allowNone,
            final PickCb cb, final InlineAdd.AddCb add) {
        // Lays out the names array as an optional "none" entry at index 0, then the rows, then an
        // optional "add" entry at the end. For example, with 3 rows, allowNone true and add set,
        // the length is 5: index 0 is none, 1 to 3 are rows, and 4 is add. A tap on 2 then selects
        // rows.get(1).
        int extra = allowNone ? 1 : 0;
        int tail = add != null ? 1 : 0;
        String[] names = new String[rows.size() + extra + tail];
        if (allowNone) names[0] = Str.t("cp.none");
        for (int i = 0; i < rows.size(); i++)
            names[i + extra] = rows.get(i).s(col);
        // addIdx is always the last index. When add is null it points at the last row, but it is
        // never compared in that case because the add != null test fails first.
        final int addIdx = names.length - 1;
        if (add != null) names[addIdx] = "+ " + Str.t("ha.add.new");
        new AlertDialog.Builder(a).setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The add entry is checked before the row lookup. Otherwise its index
                        // would be shifted into rows and read past the end of the list.
                        if (add != null && w == addIdx) {
                            add.onAdd(cb); return; }
                        // "None" is reported as id 0 with an empty name. Every caller in this
                        // class treats id 0 as "no selection", and several reset their button
                        // label when they get it.
                        if (allowNone && w == 0) { cb.onPick(0, ""); return; }
                        SkyDb.Row r = rows.get(w - (allowNone ? 1 : 0));
                        cb.onPick(r.id, r.s(col));
                    }
                }).show();
    }

    /** Localised label of an attendance status, or the status itself if none. */
    static String statusUr(String status) {
        // Builds a lookup key from "cp." and the lower-cased status; for example "Present" becomes
        // "cp.present". The key goes to Str.t. If Str.t returns the key unchanged, the raw status
        // is returned instead, so a status with no entry still shows its own text rather than the
        // key.
        String key = "cp." + status.toLowerCase().replace("paidleave", "paidleave");
        String s = Str.t(key);
        return s.equals(key) ? status : s;
    }

    // ══════════════════════════════════════════════════════════
    //  Contractor hub
    // ══════════════════════════════════════════════════════════

    public static View create(final MainActivity a) {
        // Sets the help key and the route first, then calls Contractor.ensureSettings on the
        // database before any navigation button exists. The hub builds fresh each time it is
        // created, so both calls repeat on every visit.
        a.setHelpKey("contractor");
        a.setRoute("contractor", 0);
        Contractor.ensureSettings(a.db);
        LinearLayout root = Ui.page(a);
        head(a, root, Str.t("cp.title"));
        // Supervisors do not get the money screens.
        boolean sup = sup(a);
        // Workers, attendance, theka, projects and the measurement book are offered to every role.
        // Payroll, khata, work orders, teams and subcontractors, client contracts, reports and
        // settings are added only when sup is false.
        root.addView(navBtn(a, Str.t("cp.workers"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return WorkersScr.create(x); } }));
        root.addView(navBtn(a, Str.t("cp.attendance"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return AttScr.create(x); } }));
        if (!sup) root.addView(navBtnParkable(a, Str.t("cp.payroll"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return PayrollScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.khata"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return KhataScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.workorders"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return WorkOrderScr.create(x); } }));
        root.addView(navBtnParkable(a, Str.t("cp.theka"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return ThekaScr.create(x); } }));
        root.addView(navBtn(a, Str.t("cp.projects"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return ProjectScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.teams.subs"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return TeamSubScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.contracts"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return ClientScr.create(x); } }));
        root.addView(navBtnParkable(a, Str.t("cp.measures"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return MeasureScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.reports"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return CpReportsScr.create(x); } }));
        if (!sup) root.addView(navBtn(a, Str.t("cp.settings"),
                new MainActivity.SF() { public View create(MainActivity x) {
                    return CpSettingsScr.create(x); } }));
        // Only supervisors get this note line, built from the supervisor-view text and the
        // forbidden text, in place of the hidden buttons.
        if (sup) root.addView(Ui.small(a, Str.t("cp.supervisor.view")
                + " — " + Str.t("cp.forbidden")));
        // Arithmetic calculator.
        Button calc = Ui.bigButton(a, "" + Str.t("tl.calcArith"), Ui.BLUE);
        calc.setOnClickListener(new View.OnClickListener() {
            // The calculator opens as a dialog through ArithUi.showDialog and does not change the
            // screen stack.
            @Override public void onClick(View v) { ArithUi.showDialog(a); } });
        root.addView(calc);
        // Find a worker by card payload.
        Button find = Ui.bigButton(a, Str.t("cp.card.find"), Ui.GREY);
        // Asks for card text in a dialog and passes it to Contractor.findByCard. The toast shows
        // either the not-found text or the matching worker's name. On a match, the worker's khata
        // is pushed with that worker already selected, so the balance shows at once without a
        // second pick.
        find.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LinearLayout box = Ui.col(a);
                box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8),
                        Ui.dp(a, 16), 0);
                final EditText in = Ui.input(a, "CP1:...", false);
                box.addView(in);
                new AlertDialog.Builder(a).setTitle(Str.t("cp.card.find"))
                        .setView(box)
                        .setPositiveButton(Str.t("cp.card.find"),
                                new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                SkyDb.Row wkr = Contractor.findByCard(a.db,
                                        in.getText().toString());
                                Ui.toast(a, wkr == null ? Str.t("cp.not.found")
                                        : wkr.s("name"));
                                if (wkr != null) {
                                    // The row id is copied to a final local so the anonymous
                                    // create method can capture it after the click handler
                                    // returns.
                                    final long id = wkr.id;
                                    a.push(new MainActivity.SF() {
                                        public View create(MainActivity x) {
                                            return KhataScr.create(x, id); } });
                                }
                            }
                        }).setNegativeButton(Str.t("ui.cancel"), null).show();
            }
        });
        root.addView(find);
        return Ui.scroll(a, root);
    }

    // ══════════════════════════════════════════════════════════
    //  Workers
    // ══════════════════════════════════════════════════════════
    static class WorkersScr {
        /**
         * Lists every worker by name. Each card shows the skill, daily wage and CNIC, and has two
         * buttons: edit opens workerForm as a dialog over this page, and card pushes CardScr. The
         * add button pushes LabourFormScr.create with id 0, so new workers are created on that
         * screen and not through the inline worker dialog.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.workers"));
            List<SkyDb.Row> rows = db.query("SELECT * FROM labourAccounts ORDER BY name");
            if (rows.isEmpty())
                root.addView(Ui.label(a, Str.t("ui.no.worker.yet.add.one")));
            for (final SkyDb.Row w : rows) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, w.s("name"),
                        16, Ui.BLUE, true));
                // The skill part and the CNIC part are left out when their columns are empty. A
                // worker with neither shows only the wage label, the currency and the formatted
                // wage.
                String sub = (w.s("skill").isEmpty() ? ""
                        : w.s("skill") + " • ")
                        + Str.t("cp.daily.wage") + ": " + Ui.CUR + " "
                        + Ui.money(w.d("dailyWagePkr"))
                        + (w.s("cnic").isEmpty() ? ""
                        : " • " + w.s("cnic"));
                card.addView(Ui.small(a, sub));
                LinearLayout acts = Ui.row(a);
                Button edit = Ui.smallButton(a, Str.t("ui.edit.day.entry"), Ui.GREY);
                edit.setLayoutParams(Ui.rowBtnLp(a));
                edit.setOnClickListener(new View.OnClickListener() {
                    // w is the loop's final row, so each card's edit button opens the form for its
                    // own worker id.
                    @Override public void onClick(View v) { workerForm(a, w.id); } });
                Button card2 = Ui.smallButton(a, Str.t("cp.card"), Ui.BLUE);
                card2.setLayoutParams(Ui.rowBtnLp(a));
                card2.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        a.push(new MainActivity.SF() { public View create(MainActivity x) {
                            return CardScr.create(x, w.id); } }); } });
                acts.addView(edit); acts.addView(card2);
                card.addView(acts);
                root.addView(card);
            }
            Button add = Ui.bigButton(a, Str.t("ui.add.new.worker"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    a.push(new MainActivity.SF() { public View create(MainActivity x) {
                        // LabourFormScr is pushed with 0 as its id argument.
                        return LabourFormScr.create(x, 0); } }); } });
            root.addView(add);
            return Ui.scroll(a, root);
        }

        // Worker form: extended labourAccounts fields.
        static void workerForm(final MainActivity a, final long id) {
            // Edits the extra labourAccounts fields of an existing worker: CNIC, skill, daily
            // wage, join date and wage note. The name is shown as the dialog title but cannot be
            // changed here. If Contractor.worker finds no row, the method returns without showing
            // anything. On save, the CNIC is checked before any write; then one update covers all
            // five fields, a saved toast shows, and the page refreshes.
            final SkyDb db = a.db;
            final SkyDb.Row w = Contractor.worker(db, id);
            if (w == null) return;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText cnic = field(a, box, Str.t("cp.cnic"), w.s("cnic"), false);
            // Skill picker.
            final String[] skill = {w.s("skill")};
            final Button skillBtn = Ui.smallButton(a, Str.t("cp.skill")
                    + ": " + (skill[0].isEmpty() ? "—" : skill[0]), Ui.GREY);
            skillBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { skillPicker(a, skillBtn, skill); } });
            box.addView(Ui.label(a, Str.t("cp.skill")));
            box.addView(skillBtn);
            final EditText wage = field(a, box, Str.t("cp.daily.wage"),
                    Ui.num(w.d("dailyWagePkr")), true);
            // A worker with no stored join date gets today's date in the field, so saving the form
            // writes today's date for that worker.
            final Ui.DateField join = new Ui.DateField(a,
                    w.s("joinDate").isEmpty() ? SkyDb.today()
                    : w.s("joinDate"));
            box.addView(Ui.label(a, Str.t("cp.join.date")));
            box.addView(join.view);
            final EditText wnote = field(a, box, Str.t("cp.wage.note"),
                    w.s("wageNote"), false);
            new AlertDialog.Builder(a).setTitle(w.s("name")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int x) {
                            Ui.safe(a, new Runnable() { public void run() {
                                // The untrimmed CNIC text is passed to Contractor.cnicValid, while
                                // the trimmed text is what gets stored. A failed check shows the
                                // CNIC label as a toast and writes nothing.
                                if (!Contractor.cnicValid(cnic.getText().toString())) {
                                    Ui.toast(a, Str.t("cp.cnic")); return; }
                                ContentValues v = new ContentValues();
                                v.put("cnic", cnic.getText().toString().trim());
                                v.put("skill", skill[0]);
                                v.put("dailyWagePkr",
                                        Ui.parse(wage.getText().toString(), 0));
                                v.put("joinDate", join.getIso());
                                v.put("wageNote", wnote.getText().toString().trim());
                                db.update("labourAccounts", v, id);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Builds the skill choices in three steps. It starts with Contractor.SKILLS, then adds
         * each distinct non-empty skill already stored on a worker that is not in the list yet,
         * then adds a custom-entry item as the very last choice. Picking an item only sets
         * skill[0] and relabels btn; the value reaches the database only when workerForm is saved.
         */
        static void skillPicker(final MainActivity a, final Button btn,
                final String[] skill) {
            final ArrayList<String> opts = new ArrayList<String>();
            for (String s : Contractor.SKILLS) opts.add(s);
            // Previously entered values.
            for (SkyDb.Row r : a.db.query("SELECT DISTINCT skill FROM labourAccounts "
                    + "WHERE skill IS NOT NULL AND skill!=''")) {
                // ArrayList.contains compares with String.equals, so skills differing only in
                // letter case both appear.
                if (!opts.contains(r.s("skill")))
                    opts.add(r.s("skill"));
            }
            opts.add("+ " + Str.t("cp.custom.type"));
            new AlertDialog.Builder(a).setTitle(Str.t("cp.skill"))
                    .setItems(opts.toArray(new String[0]),
                            new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            if (w == opts.size() - 1) {
                                LinearLayout box = Ui.col(a);
                                box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8),
                                        Ui.dp(a, 16), 0);
                                final EditText in = Ui.input(a, Str.t("cp.skill"), false);
                                box.addView(in);
                                new AlertDialog.Builder(a).setTitle(Str.t("cp.custom.type"))
                                        .setView(box)
                                        .setPositiveButton(Str.t("ui.save.3"),
                                                new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dd, int ww) {
                                                // The custom skill is trimmed but may be empty. The
                                                // button then reads "skill: " with nothing after it,
                                                // and an empty skill is saved.
                                                skill[0] = in.getText().toString().trim();
                                                btn.setText(Str.t("cp.skill") + ": " + skill[0]);
                                            } }).setNegativeButton(Str.t("ui.cancel"), null).show();
                            } else {
                                skill[0] = opts.get(w);
                                btn.setText(Str.t("cp.skill") + ": " + skill[0]);
                            }
                        } }).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Worker card
    // ══════════════════════════════════════════════════════════
    static class CardScr {
        /**
         * Shows one worker's card. If the worker id has no row, it shows only the not-found label.
         * Otherwise it shows the name, the skill and phone, the daily wage and the khata balance,
         * then a QR image of the text that Contractor.cardPayload returns, then the same text in
         * plain form, and finally a share bar whose document and text come from Docs.
         */
        public static View create(final MainActivity a, final long id) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            SkyDb.Row w = Contractor.worker(db, id);
            final LinearLayout root = Ui.page(a);
            if (w == null) { root.addView(Ui.label(a, Str.t("cp.not.found")));
                return Ui.scroll(a, root); }
            String payload = Contractor.cardPayload(db, id);
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, w.s("name"), 20, Ui.BLUE, true));
            card.addView(Ui.small(a, (w.s("skill").isEmpty() ? ""
                    : w.s("skill") + " • ") + w.s("phone")));
            card.addView(Ui.small(a, Str.t("cp.daily.wage") + ": " + Ui.CUR + " "
                    + Ui.money(w.d("dailyWagePkr"))));
            // The balance comes from the same Contractor.khata computation that KhataScr uses. A
            // positive balance is drawn in red; zero or a negative balance is drawn in green.
            Contractor.Khata k = Contractor.khata(db, id);
            card.addView(Ui.text(a, Str.t("cp.balance") + ": " + Ui.CUR + " "
                    + Ui.money(k.balance), 17,
                    k.balance > 0 ? Ui.RED : Ui.GREEN, true));
            // In-app QR of the card payload; skipped if encoding fails.
            try {
                // Encodes the payload as a 480 by 480 QR bit matrix. The bitmap is then filled one
                // pixel at a time, with set bits black and clear bits white, which makes 230,400
                // setPixel calls. RGB_565 is enough because only black and white are used.
                BitMatrix m = new QRCodeWriter()
                        .encode(payload, BarcodeFormat.QR_CODE, 480, 480);
                Bitmap bm = Bitmap.createBitmap(480, 480, Bitmap.Config.RGB_565);
                for (int x = 0; x < 480; x++)
                    for (int y = 0; y < 480; y++)
                        bm.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                ImageView qr = new ImageView(a);
                qr.setImageBitmap(bm);
                // With adjustViewBounds and both maximums set to 240, the square bitmap is scaled
                // down to fit and stays square.
                qr.setAdjustViewBounds(true);
                qr.setMaxWidth(Ui.dp(a, 240));
                qr.setMaxHeight(Ui.dp(a, 240));
                card.addView(qr);
            } catch (Exception ignored) { }
            card.addView(Ui.small(a, payload));
            root.addView(card);
            root.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                        return Docs.cpCardDoc(a, id); } },
                    new Runnable() { public void run() {
                        DocRender.shareText(a, Str.t("cp.card"),
                                Docs.cpCardText(a, id)); } }));
            return Ui.scroll(a, root);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Attendance
    // ══════════════════════════════════════════════════════════
    static class AttScr {
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.attendance"));
            // The date field starts at today. Every later read uses date.getIso() at the moment of
            // the tap, so the attendance buttons and the share bar follow the date shown when they
            // are used.
            final Ui.DateField date = new Ui.DateField(a, SkyDb.today());
            root.addView(Ui.label(a, Str.t("cp.date")));
            root.addView(date.view);
            // The chosen project is held in a one-element array so the picker callback can change
            // it. The quick buttons and the full editor read it at tap time. Picking "none" stores
            // 0 and resets the button label.
            final long[] project = {0};
            final Button projBtn = Ui.smallButton(a, Str.t("cp.projects")
                    + ": " + Str.t("cp.none"), Ui.GREY);
            projBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pickProject(a, new PickCb() { public void onPick(long i, String n) {
                        project[0] = i;
                        projBtn.setText(Str.t("cp.projects") + ": "
                                + (i == 0 ? Str.t("cp.none") : n)); } }); } });
            root.addView(projBtn);
            // Share the day's attendance, one line per worker.
            root.addView(ShareUi.bar(a,
                    new DocRender.Maker() {
                        // Builds the shareable document when make is called. The first line is the
                        // date, then one line per worker giving the name and either a dash or the
                        // status and units recorded for that date. It runs one cpAttendance lookup
                        // per worker, so the cost grows with the number of workers.
                        public DocRender.Doc make() {
                            List<String> lines = new ArrayList<String>();
                            lines.add(date.getIso());
                            for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts "
                                    + "ORDER BY name")) {
                                SkyDb.Row r = db.one("SELECT * FROM cpAttendance "
                                        + "WHERE workerId=? AND attDate=?",
                                        String.valueOf(w.id), date.getIso());
                                lines.add(w.s("name") + " — "
                                        + (r == null ? "—" : statusUr(r.s("status"))
                                          + " • " + Ui.num(r.d("units"))
                                          + " " + Str.t("cp.units")));
                            }
                            return Docs.cpReportDoc(a, Str.t("cp.attendance"), lines);
                        } },
                    new Runnable() {
                        // Builds the plain-text share with the same date line and the same worker
                        // order, but each line carries only the status, without the units shown in
                        // the document version.
                        public void run() {
                            List<String> lines = new ArrayList<String>();
                            lines.add(date.getIso());
                            for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts "
                                    + "ORDER BY name")) {
                                SkyDb.Row r = db.one("SELECT * FROM cpAttendance "
                                        + "WHERE workerId=? AND attDate=?",
                                        String.valueOf(w.id), date.getIso());
                                lines.add(w.s("name") + " — "
                                        + (r == null ? "—" : statusUr(r.s("status"))));
                            }
                            DocRender.shareText(a, Str.t("cp.attendance"),
                                    Docs.cpReportText(Str.t("cp.attendance"), lines));
                        } }));
            List<SkyDb.Row> workers = db.query("SELECT * FROM labourAccounts ORDER BY name");
            if (workers.isEmpty())
                root.addView(Ui.label(a, Str.t("ui.no.worker.yet.add.one")));
            for (final SkyDb.Row w : workers) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, w.s("name"), 16, Ui.BLUE, true));
                // Each card's status line is read once, for the date the field held when this
                // screen was built. A different date picked afterwards does not change the
                // existing cards until the page is rebuilt.
                SkyDb.Row existing = db.one("SELECT * FROM cpAttendance WHERE workerId=? "
                        + "AND attDate=?", String.valueOf(w.id), date.getIso());
                card.addView(Ui.small(a, existing == null ? "—"
                        : statusUr(existing.s("status")) + " • "
                          + Ui.num(existing.d("units")) + " " + Str.t("cp.units")));
                LinearLayout btns = Ui.row(a);
                // Three one-tap statuses. Each calls Contractor.markAttendance with the date and
                // project as they are at the tap, an empty note and 0 as the last argument. Only a
                // null result refreshes the page; any other result stays on screen as a toast.
                for (final String st : new String[]{"present", "half", "absent"}) {
                    Button b = Ui.smallButton(a, statusUr(st), Ui.GREY);
                    b.setLayoutParams(Ui.rowBtnLp(a));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Ui.safe(a, new Runnable() { public void run() {
                                String r = Contractor.markAttendance(db, w.id,
                                        date.getIso(), st, project[0], "", 0);
                                toast(a, r);
                                if (r == null) a.refresh();
                            } }); } });
                    btns.addView(b);
                }
                // Full editor: any status, OT hours and note.
                btns.addView(Ui.iconButton(a, 29, Ui.GREY, Str.t("ui.more"),
                        new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // The full editor gets the date string and the project id as they
                                // are at this tap. Changing them while the dialog is open does not
                                // affect it.
                                markDialog(a, w.id, date.getIso(), project[0]); } }));
                card.addView(btns);
                Button cal = Ui.smallButton(a, Str.t("cp.calendar"), Ui.BLUE);
                cal.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        a.push(new MainActivity.SF() { public View create(MainActivity x) {
                            return CalScr.create(x, w.id); } }); } });
                card.addView(cal);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Records one worker's attendance with any status from Contractor.ATT_STATUS, plus
         * overtime hours and a note. The status starts as present. The picker labels come from
         * statusUr and are built in the same order as ATT_STATUS, so the tapped index selects the
         * matching code. The note is passed untrimmed, and the hours go through Ui.parse with 0 as
         * its second argument. As with the quick buttons, the page refreshes only when
         * markAttendance returns null.
         */
        static void markDialog(final MainActivity a, final long workerId,
                final String date, final long project) {
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final String[] st = {"present"};
            final Button stBtn = Ui.smallButton(a, statusUr("present"), Ui.GREY);
            stBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String[] names = new String[Contractor.ATT_STATUS.length];
                    for (int i = 0; i < names.length; i++)
                        names[i] = statusUr(Contractor.ATT_STATUS[i]);
                    new AlertDialog.Builder(a).setTitle(Str.t("cp.status"))
                            .setItems(names, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    st[0] = Contractor.ATT_STATUS[w]; stBtn.setText(names[w]); } })
                            .show();
                } });
            box.addView(stBtn);
            final EditText ot = field(a, box, Str.t("cp.ot.hours"), "0", true);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.mark")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                String r = Contractor.markAttendance(a.db, workerId,
                                        date, st[0], project, note.getText().toString(),
                                        Ui.parse(ot.getText().toString(), 0));
                                toast(a, r);
                                if (r == null) a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Calendar — this month's attendance of a worker
    // ══════════════════════════════════════════════════════════
    static class CalScr {
        /**
         * Shows the current month's attendance for one worker. The top line gives the counts by
         * status and the total units from Contractor.attSummary; a card then follows for each
         * record. If the worker is missing, the title loses the name but the page is still built,
         * using whatever records match the id.
         */
        public static View create(final MainActivity a, final long workerId) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            SkyDb.Row w = Contractor.worker(db, workerId);
            LinearLayout root = Ui.page(a);
            head(a, root, (w == null ? "" : w.s("name")) + " — "
                    + Str.t("cp.calendar"));
            String today = SkyDb.today();
            // Takes the first seven characters of today's ISO date, the year and month, and adds
            // "-01" to get the first day of the month. The last day comes from Contractor.monthEnd
            // of that start.
            String mStart = today.substring(0, 7) + "-01";
            String mEnd = Contractor.monthEnd(mStart);
            Contractor.AttSummary s = Contractor.attSummary(db, workerId, mStart, mEnd);
            root.addView(Ui.label(a, Str.t("cp.present") + ": " + s.present
                    + " • " + Str.t("cp.half") + ": " + s.half
                    + " • " + Str.t("cp.absent") + ": " + s.absent
                    + " • " + Str.t("cp.paidleave") + ": " + s.paidLeave
                    + " • " + Str.t("cp.units") + ": " + Ui.num(s.units)));
            // The range test compares dates as text. ISO YYYY-MM-DD strings sort in the same order
            // as the dates they stand for, so the filter and the ORDER BY both work correctly.
            for (SkyDb.Row r : db.query("SELECT * FROM cpAttendance WHERE workerId=? AND "
                    + "attDate>=? AND attDate<=? ORDER BY attDate",
                    String.valueOf(workerId), mStart, mEnd)) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, r.s("attDate") + " — "
                        + statusUr(r.s("status")) + " ("
                        + Ui.num(r.d("units")) + ")", 15, Ui.BLUE, false));
                // The change history is shown raw, and only when historyJson is neither empty nor
                // an empty JSON array.
                if (!r.s("historyJson").isEmpty()
                        && !"[]".equals(r.s("historyJson")))
                    card.addView(Ui.small(a, r.s("historyJson")));
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Khata
    // ══════════════════════════════════════════════════════════
    static class KhataScr {
        /**
         * Opens the ledger with no worker chosen. Worker id 0 makes fill show only a prompt to
         * pick a worker.
         */
        public static View create(MainActivity a) { return create(a, 0); }
        public static View create(final MainActivity a, long preWorker) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.khata"));
            // The selected worker id is shared by fill, the pick button and the advance button,
            // and all of them read it when they run. Changing it and running fill redraws body in
            // place, without pushing a new screen or refreshing the activity.
            final long[] workerId = {preWorker};
            final LinearLayout body = Ui.col(a);
            // Clears body and rebuilds it from Contractor.khata for the current worker. It adds a
            // summary card with the earned, extra, advance, deduction and paid totals, then a
            // balance line coloured like CardScr's, then a share bar, then one card per ledger
            // line in the order Contractor returns them.
            final Runnable fill = new Runnable() { public void run() {
                body.removeAllViews();
                if (workerId[0] == 0) {
                    body.addView(Ui.label(a, Str.t("cp.worker.pick")));
                    return;
                }
                Contractor.Khata k = Contractor.khata(db, workerId[0]);
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, Contractor.workerName(db, workerId[0]),
                        17, Ui.BLUE, true));
                card.addView(Ui.small(a,
                        Str.t("cp.earned") + " " + Ui.money(k.earned)
                        + " • " + Str.t("cp.extra") + " " + Ui.money(k.extras)
                        + " • " + Str.t("cp.advance") + " " + Ui.money(k.advances)
                        + " • " + Str.t("cp.deduction") + " " + Ui.money(k.deductions)
                        + " • " + Str.t("cp.paid") + " " + Ui.money(k.paid)));
                card.addView(Ui.text(a, Str.t("cp.balance") + ": " + Ui.CUR + " "
                        + Ui.money(k.balance), 17,
                        k.balance > 0 ? Ui.RED : Ui.GREEN, true));
                body.addView(card);
                // Share the statement.
                body.addView(ShareUi.bar(a, new DocRender.Maker() {
                    public DocRender.Doc make() { return Docs.cpKhataDoc(a, workerId[0]); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(a, Str.t("cp.khata"),
                                    Docs.cpKhataText(a, workerId[0])); } }));
                for (Contractor.KhataLine ln : k.lines) {
                    LinearLayout lc = Ui.compactCard(a);
                    lc.addView(Ui.text(a, ln.date + " — "
                            + ln.desc, 14, Ui.BLUE, false));
                    // A line with a positive debit shows "+ " and the debit; any other line shows
                    // "- " and the credit. For example, debit 0 and credit 500 shows "- " then
                    // 500, followed by the running balance after that line.
                    lc.addView(Ui.small(a, (ln.debit > 0 ? "+ " : "- ")
                            + Ui.money(ln.debit > 0
                            ? ln.debit : ln.credit)
                            + " • " + Str.t("cp.balance") + " "
                            + Ui.money(ln.balance)));
                    body.addView(lc);
                }
            } };
            Button pick = Ui.bigButton(a, Str.t("cp.worker.pick"), Ui.GREY);
            pick.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Picking or creating a worker stores the id and re-runs fill at once.
                    pickWorkerAdd(a, new PickCb() { public void onPick(long i, String n) {
                        workerId[0] = i; fill.run(); } }); } });
            root.addView(pick);
            // Only non-supervisors get this button, and it does nothing while no worker is
            // selected (workerId[0] is 0).
            if (!sup(a)) {
                Button addAdv = Ui.bigButton(a, Str.t("cp.add.advance"), Ui.BLUE);
                addAdv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (workerId[0] > 0) advDialog(a, workerId[0], fill); } });
                root.addView(addAdv);
            }
            root.addView(body);
            // The first fill runs right away, so a worker passed in from the card search on the
            // hub appears without any tap.
            fill.run();
            return Ui.scroll(a, root);
        }

        /**
         * Adds an advance, an extra or a deduction to one worker's ledger. The kind starts as
         * advance. The codes and labels are parallel arrays, so the tapped index picks both. On
         * save, Contractor.addAdvance gets the role, date, kind, parsed amount and untrimmed note,
         * plus the fixed arguments "full" and 0. Only a null result runs after, which is
         * KhataScr's fill, so the ledger on the screen updates without a full refresh.
         */
        static void advDialog(final MainActivity a, final long workerId, final Runnable after) {
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final String[] kind = {"advance"};
            final Button kindBtn = Ui.smallButton(a, Str.t("cp.advance"), Ui.GREY);
            kindBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String[] k = {"advance", "extra", "deduction"};
                    final String[] labels = {Str.t("cp.advance"), Str.t("cp.extra"),
                            Str.t("cp.deduction")};
                    new AlertDialog.Builder(a).setTitle(Str.t("cp.add.advance"))
                            .setItems(labels, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    kind[0] = k[w]; kindBtn.setText(labels[w]); } })
                            .show();
                } });
            box.addView(kindBtn);
            final Ui.DateField date = new Ui.DateField(a, SkyDb.today());
            box.addView(date.view);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.add.advance")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                String r = Contractor.addAdvance(a.db, a.role, workerId,
                                        date.getIso(), kind[0],
                                        Ui.parse(amt.getText().toString(), 0),
                                        note.getText().toString(), "full", 0);
                                toast(a, r);
                                if (r == null && after != null) after.run();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Payroll
    // ══════════════════════════════════════════════════════════
    static class PayrollScr {
        /**
         * Lists all payroll runs, newest id first. The buttons depend on status. A draft offers
         * approve, plus regenerate when its snapshot carries the reopened flag. An approved run
         * offers pay and lock; a paid run offers lock. Every run except a superseded run or a
         * draft offers reopen, and every run offers a payslip. Each action refreshes the page
         * after it runs, whatever the result.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.payroll"));
            Button gen = Ui.bigButton(a, Str.t("cp.generate"), Ui.BLUE);
            gen.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { genDialog(a); } });
            root.addView(gen);
            for (final SkyDb.Row pr : db.query("SELECT * FROM cpPayrolls ORDER BY id DESC")) {
                LinearLayout card = Ui.compactCard(a);
                // Each card shows the worker and cycle, then the date range, status, gross, net
                // and paid amounts, plus the id of the run it revises when revisionOf is above 0.
                card.addView(Ui.text(a, Contractor.workerName(db, pr.l("workerId"))
                        + " • " + pr.s("cycle"), 16, Ui.BLUE, true));
                card.addView(Ui.small(a, pr.s("fromDate") + " – "
                        + pr.s("toDate") + " • " + pr.s("status")
                        + " • " + Str.t("cp.gross") + " " + Ui.money(pr.d("grossPkr"))
                        + " • " + Str.t("cp.net") + " " + Ui.money(pr.d("netPkr"))
                        + " • " + Str.t("cp.paid") + " " + Ui.money(pr.d("paidPkr"))
                        + (pr.l("revisionOf") > 0 ? " • rev of " + pr.l("revisionOf") : "")));
                LinearLayout acts = Ui.row(a);
                String st = pr.s("status");
                if ("draft".equals(st)) {
                    Button ap = Ui.smallButton(a, Str.t("cp.approve"), Ui.GREEN);
                    ap.setLayoutParams(Ui.rowBtnLp(a));
                    ap.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.approvePayroll(db, a.role, pr.id));
                                a.refresh();
                            } }); } });
                    acts.addView(ap);
                    // Regenerate a reopened draft.
                    if (Contractor.snapFlag(pr.s("snapshotJson"), "reopened")) {
                        Button rg = Ui.smallButton(a, Str.t("cp.regenerate"), Ui.ORANGE);
                        rg.setLayoutParams(Ui.rowBtnLp(a));
                        rg.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                Ui.safe(a, new Runnable() { public void run() {
                                    // regeneratePayroll returns an array whose first element is
                                    // the result string. Only that element is used here; it is
                                    // cast and shown.
                                    Object[] o = Contractor.regeneratePayroll(
                                            db, a.role, pr.id);
                                    toast(a, (String) o[0]); a.refresh();
                                } }); } });
                        acts.addView(rg);
                    }
                }
                if ("approved".equals(st)) {
                    Button pay = Ui.smallButton(a, Str.t("cp.pay"), Ui.GREEN);
                    pay.setLayoutParams(Ui.rowBtnLp(a));
                    pay.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The pay tap passes through SaveGuard.begin with the button first,
                            // and the tap is dropped when that call returns false. payPayroll then
                            // receives 0 and null as its last two arguments.
                            if (!SaveGuard.begin(v)) return;
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.payPayroll(db, a.role, pr.id, 0, null));
                                a.refresh();
                            } }); } });
                    acts.addView(pay);
                    Button lk = Ui.smallButton(a, Str.t("cp.lock"), Ui.GREY);
                    lk.setLayoutParams(Ui.rowBtnLp(a));
                    lk.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.lockPayroll(db, a.role, pr.id));
                                a.refresh();
                            } }); } });
                    acts.addView(lk);
                }
                if ("paid".equals(st)) {
                    Button lk = Ui.smallButton(a, Str.t("cp.lock"), Ui.GREY);
                    lk.setLayoutParams(Ui.rowBtnLp(a));
                    lk.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.lockPayroll(db, a.role, pr.id));
                                a.refresh();
                            } }); } });
                    acts.addView(lk);
                }
                // Reopen appears for every status except superseded and draft, so approved and
                // paid runs can both be reopened. It asks for a reason first, in reopenDialog.
                if (!"superseded".equals(st) && !"draft".equals(st)) {
                    // Drafts are not reopened; they offer Regenerate instead.
                    Button ro = Ui.smallButton(a, Str.t("cp.reopen"), Ui.ORANGE);
                    ro.setLayoutParams(Ui.rowBtnLp(a));
                    ro.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { reopenDialog(a, pr.id); } });
                    acts.addView(ro);
                }
                Button slip = Ui.smallButton(a, Str.t("cp.payslip"), Ui.BLUE);
                slip.setLayoutParams(Ui.rowBtnLp(a));
                slip.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { payslip(a, pr); } });
                acts.addView(slip);
                card.addView(acts);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Collects the inputs for a new payroll run: a worker (picked or created), a cycle and a
         * date range. The cycle starts from the defaultCycle setting, or weekly7 when that setting
         * is absent. The range starts from the first of this month to Contractor.monthEnd of
         * today. Saving without a worker shows a toast and stops. Otherwise
         * Contractor.generatePayroll's first result element is shown and the page refreshes.
         */
        static void genDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final long[] wid = {0};
            final String[] wname = {""};
            final Button wBtn = Ui.smallButton(a, Str.t("cp.worker.pick"), Ui.GREY);
            wBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pickWorkerAdd(a, new PickCb() { public void onPick(long i, String n) {
                        wid[0] = i; wname[0] = n; wBtn.setText(n); } }); } });
            box.addView(wBtn);
            final String[] cycle = {Contractor.getSet(db, "defaultCycle", "weekly7")};
            final Button cyBtn = Ui.smallButton(a, Str.t("cp.cycle") + ": "
                    + cycle[0], Ui.GREY);
            cyBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new AlertDialog.Builder(a).setTitle(Str.t("cp.cycle"))
                            .setItems(Contractor.CYCLES, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    cycle[0] = Contractor.CYCLES[w];
                                    cyBtn.setText(Str.t("cp.cycle") + ": " + cycle[0]);
                                } }).show();
                } });
            box.addView(cyBtn);
            final Ui.DateField from = new Ui.DateField(a,
                    SkyDb.today().substring(0, 7) + "-01");
            final Ui.DateField to = new Ui.DateField(a,
                    Contractor.monthEnd(SkyDb.today()));
            box.addView(Ui.label(a, Str.t("cp.from"))); box.addView(from.view);
            box.addView(Ui.label(a, Str.t("cp.to"))); box.addView(to.view);
            // Fills the from and to dates with the first period that Contractor.periodsFor returns
            // for the chosen cycle, today and today's weekday from Contractor.dow. An empty list
            // leaves both dates as they were.
            Button prev = Ui.smallButton(a, Str.t("cp.cycle") + " → "
                    + Str.t("cp.from") + "/" + Str.t("cp.to"), Ui.GREY);
            prev.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    List<String[]> ps = Contractor.periodsFor(cycle[0],
                            SkyDb.today(), Contractor.dow(SkyDb.today()));
                    if (!ps.isEmpty()) {
                        from.setIso(ps.get(0)[0]); to.setIso(ps.get(0)[1]);
                    }
                } });
            box.addView(prev);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.generate")).setView(box)
                    .setPositiveButton(Str.t("cp.generate"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                // wid stays 0 until a worker is picked, so a payroll is never
                                // generated for worker 0.
                                if (wid[0] == 0) {
                                    Ui.toast(a, Str.t("cp.worker.pick")); return; }
                                Object[] o = Contractor.generatePayroll(db, a.role,
                                        wid[0], from.getIso(), to.getIso(), cycle[0]);
                                toast(a, (String) o[0]); a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Asks for a reason and passes the untrimmed text to Contractor.reopenPayroll together
         * with the role and the run id. The result is shown through toast and the list refreshes
         * either way.
         */
        static void reopenDialog(final MainActivity a, final long id) {
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText reason = field(a, box, Str.t("cp.reason"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.reopen")).setView(box)
                    .setPositiveButton(Str.t("cp.reopen"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.reopenPayroll(a.db, a.role, id,
                                        reason.getText().toString()));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Offers the payslip as a document or as text through ShareUi.choose. Both are built from
         * the row object captured when the list was drawn, not from a fresh read of cpPayrolls.
         */
        static void payslip(final MainActivity a, final SkyDb.Row pr) {
            ShareUi.choose(a, new DocRender.Maker() {
                        public DocRender.Doc make() { return Docs.cpPayslipDoc(a, pr); } },
                    new Runnable() { public void run() {
                        DocRender.shareText(a, Str.t("cp.payslip"),
                                Docs.cpPayslipText(a, pr)); } });
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Theka
    // ══════════════════════════════════════════════════════════
    static class ThekaScr {
        /**
         * Lists piece-rate contracts, newest id first. Each card shows the worker, the product
         * name or the generic item label, today's rate, the status and the running totals. Every
         * role gets the daily-entry and register buttons. The new-contract button, rate change and
         * close or reopen appear only when sup is false.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.theka"));
            if (!sup(a)) {
                Button mk = Ui.bigButton(a, Str.t("cp.contract.new"), Ui.BLUE);
                mk.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { createDialog(a); } });
                root.addView(mk);
            }
            for (final SkyDb.Row t : db.query("SELECT * FROM cpTheka ORDER BY id DESC")) {
                // Contractor.thekaSummary returns an array; its first element is shown as the
                // total quantity and its second as the total amount.
                double[] s = Contractor.thekaSummary(db, t.id);
                // The product is looked up only when productId is above 0. Otherwise prod stays
                // null and the card falls back to the item text label.
                SkyDb.Row prod = t.l("productId") > 0 ? db.one(
                        "SELECT * FROM products WHERE id=?",
                        String.valueOf(t.l("productId"))) : null;
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, Contractor.workerName(db, t.l("workerId"))
                        + " — " + (prod == null ? Str.t("cp.item.text")
                        : prod.s("name")), 16, Ui.BLUE, true));
                // The rate shown is the one Contractor.thekaRateOn gives for today's date.
                card.addView(Ui.small(a, "@ " + Ui.money(
                        Contractor.thekaRateOn(db, t.id, SkyDb.today()))
                        + " • " + t.s("status") + " • " + Str.t("cp.total") + " "
                        + Ui.num(s[0]) + " = " + Ui.CUR + " " + Ui.money(s[1])));
                LinearLayout acts = Ui.row(a);
                Button entry = Ui.smallButton(a, Str.t("cp.daily.entry"), Ui.GREEN);
                entry.setLayoutParams(Ui.rowBtnLp(a));
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { entryDialog(a, t.id, false); } });
                acts.addView(entry);
                Button reg = Ui.smallButton(a, Str.t("cp.register"), Ui.GREY);
                reg.setLayoutParams(Ui.rowBtnLp(a));
                reg.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        a.pushParkable(new MainActivity.SF() { public View create(MainActivity x) {
                            return ThekaRegScr.create(x, t.id); } }, null); } });
                acts.addView(reg);
                if (!sup(a)) {
                    Button rate = Ui.smallButton(a, Str.t("cp.change.rate"), Ui.ORANGE);
                    rate.setLayoutParams(Ui.rowBtnLp(a));
                    rate.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { rateDialog(a, t.id); } });
                    acts.addView(rate);
                    // An active contract offers close; a contract in any other status offers
                    // reopen. The tap sets "closed" or "active" to match. Both the label and the
                    // new status are decided from the status as it was when the list was drawn.
                    Button st = Ui.smallButton(a, Str.t("active".equals(t.s("status"))
                            ? "cp.close.contract" : "cp.reopen.contract"), Ui.GREY);
                    st.setLayoutParams(Ui.rowBtnLp(a));
                    st.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.setThekaStatus(db, a.role, t.id,
                                        "active".equals(t.s("status")) ? "closed" : "active"));
                                a.refresh();
                            } }); } });
                    acts.addView(st);
                }
                card.addView(acts);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Creates a piece-rate contract. The worker is required. The product is optional and can
         * also be created inline; "none" stores 0. The project is optional, and the rate and start
         * date are entered by hand. On save, Contractor.createTheka receives the ids, the parsed
         * rate, the start date and an empty string, and the first element of its result is shown.
         */
        static void createDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final long[] wid = {0};
            final Button wBtn = Ui.smallButton(a, Str.t("cp.worker.pick"), Ui.GREY);
            wBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickWorkerAdd(a, new PickCb() { public void onPick(long i, String n) {
                    wid[0] = i; wBtn.setText(n); } }); } });
            box.addView(wBtn);
            final long[] pid = {0};
            final Button pBtn = Ui.smallButton(a, Str.t("cp.product.optional"), Ui.GREY);
            pBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickFrom(a, Str.t("cp.product.optional"), db.query(
                                "SELECT * FROM products WHERE COALESCE(isActive,1)=1 ORDER BY name"),
                        "name", true, new PickCb() { public void onPick(long i, String n) {
                            // The product choice is stored as an id only, and 0 when "none" is
                            // picked.
                            pid[0] = i; } },
                        new InlineAdd.AddCb() { public void onAdd(PickCb c) {
                            InlineAdd.createProductInline(a, c); } }); } });
            box.addView(pBtn);
            final long[] prj = {0};
            final Button prBtn = Ui.smallButton(a, Str.t("cp.project.optional"), Ui.GREY);
            prBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickProject(a, new PickCb() { public void onPick(long i, String n) {
                    prj[0] = i; prBtn.setText(i == 0 ? Str.t("cp.project.optional") : n); } }); } });
            box.addView(prBtn);
            final EditText rate = field(a, box, Str.t("cp.rate"), "", true);
            final Ui.DateField start = new Ui.DateField(a, SkyDb.today());
            box.addView(Ui.label(a, Str.t("cp.effective.from"))); box.addView(start.view);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.contract.new")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                if (wid[0] == 0) { Ui.toast(a, Str.t("cp.worker.pick")); return; }
                                Object[] o = Contractor.createTheka(db, a.role, wid[0],
                                        pid[0], prj[0], Ui.parse(rate.getText().toString(), 0),
                                        start.getIso(), "");
                                toast(a, (String) o[0]); a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Records a day's quantity on one contract. The save first passes SaveGuard.begin(null).
         * When Contractor.addThekaEntry answers "duplicate", a confirmation opens instead of a
         * toast. Choosing yes reopens this dialog with force true, and the next save passes force
         * on to addThekaEntry. For example: the first save with force false returns "duplicate",
         * the user confirms, and the second dialog's save calls addThekaEntry with force true.
         */
        static void entryDialog(final MainActivity a, final long tid, final boolean force) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText q = field(a, box, Str.t("cp.qty"), "", true);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.daily.entry")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            if (!SaveGuard.begin(null)) return;
                            Ui.safe(a, new Runnable() { public void run() {
                                Object[] o = Contractor.addThekaEntry(db, a.role, tid,
                                        d.getIso(), Ui.parse(q.getText().toString(), 0), force);
                                if ("duplicate".equals(o[0])) {
                                    Ui.confirm(a, Str.t("cp.theka"),
                                            Str.t("cp.duplicate.confirm"),
                                            new Ui.ConfirmCb() { public void onYes() {
                                                // The reopened dialog starts with today's date and
                                                // an empty quantity, so the values must be typed
                                                // again before the forced save.
                                                entryDialog(a, tid, true); } });
                                    return;
                                }
                                toast(a, (String) o[0]); a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Sets a new rate from a chosen start date through Contractor.changeThekaRate, which gets
         * the role, the contract id, the parsed rate and the date. The result is shown and the
         * page refreshes.
         */
        static void rateDialog(final MainActivity a, final long tid) {
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText r = field(a, box, Str.t("cp.rate"), "", true);
            final Ui.DateField start = new Ui.DateField(a, SkyDb.today());
            box.addView(Ui.label(a, Str.t("cp.effective.from"))); box.addView(start.view);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.change.rate")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                toast(a, Contractor.changeThekaRate(a.db, a.role, tid,
                                        Ui.parse(r.getText().toString(), 0), start.getIso()));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Theka register
    // ══════════════════════════════════════════════════════════
    static class ThekaRegScr {
        /**
         * Lists every entry of one contract, ordered by date and then by id so entries on the same
         * day keep the order in which they were added. Each card shows the quantity, the rate
         * snapshot and the amount. Non-supervisors also get edit and delete actions per entry;
         * edit changes only the quantity, through Contractor.editThekaEntry.
         */
        public static View create(final MainActivity a, final long tid) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.register"));
            // Share the register; the document also carries the total.
            root.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                        // The document version adds a closing total line. It is the plain sum of
                        // the amountPkr values, computed when make runs.
                        List<String> lines = new ArrayList<String>();
                        double totAmt = 0;
                        for (SkyDb.Row e : db.query("SELECT * FROM cpThekaEntries "
                                + "WHERE contractId=? ORDER BY entryDate, id",
                                String.valueOf(tid))) {
                            lines.add(e.s("entryDate") + " — "
                                    + Ui.num(e.d("qty")) + " @ "
                                    + Ui.money(e.d("rateSnapshot"))
                                    + " = " + Ui.CUR + " "
                                    + Ui.money(e.d("amountPkr")));
                            totAmt += e.d("amountPkr");
                        }
                        lines.add(Str.t("cp.total") + ": " + Ui.CUR + " "
                                + Ui.money(totAmt));
                        return Docs.cpReportDoc(a, Str.t("cp.register"), lines); } },
                    new Runnable() { public void run() {
                        // The text version lists the same entry lines, without the total line.
                        List<String> lines = new ArrayList<String>();
                        for (SkyDb.Row e : db.query("SELECT * FROM cpThekaEntries "
                                + "WHERE contractId=? ORDER BY entryDate, id",
                                String.valueOf(tid))) {
                            lines.add(e.s("entryDate") + " — "
                                    + Ui.num(e.d("qty")) + " @ "
                                    + Ui.money(e.d("rateSnapshot")) + " = "
                                    + Ui.CUR + " " + Ui.money(e.d("amountPkr")));
                        }
                        DocRender.shareText(a, Str.t("cp.register"),
                                Docs.cpReportText(Str.t("cp.register"), lines)); } }));
            for (final SkyDb.Row e : db.query("SELECT * FROM cpThekaEntries WHERE "
                    + "contractId=? ORDER BY entryDate, id", String.valueOf(tid))) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, e.s("entryDate") + " — "
                        + Ui.num(e.d("qty")) + " @ "
                        + Ui.money(e.d("rateSnapshot")), 15, Ui.BLUE, false));
                card.addView(Ui.text(a, Ui.CUR + " "
                        + Ui.money(e.d("amountPkr")), 15, Ui.INK, true));
                // The first Runnable edits, with the field prefilled from the entry's current qty.
                // The second deletes, only after a confirmation that uses the theka title and the
                // daily-entry label as its message.
                if (!sup(a)) card.addView(Ui.entryActions(a, new Runnable() {
                    public void run() {
                        LinearLayout b = Ui.col(a);
                        b.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
                        final EditText q = field(a, b, Str.t("cp.qty"),
                                Ui.num(e.d("qty")), true);
                        new AlertDialog.Builder(a).setTitle(Str.t("cp.daily.entry")).setView(b)
                                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        Ui.safe(a, new Runnable() { public void run() {
                                            toast(a, Contractor.editThekaEntry(db, a.role, e.id,
                                                    Ui.parse(q.getText().toString(), 0)));
                                            a.refresh();
                                        } });
                                    } }).setNegativeButton(Str.t("ui.cancel"), null).show();
                    } }, new Runnable() { public void run() {
                        Ui.confirm(a, Str.t("cp.theka"), Str.t("cp.daily.entry"),
                                new Ui.ConfirmCb() { public void onYes() {
                            toast(a, Contractor.deleteThekaEntry(db, a.role, e.id));
                            a.refresh();
                        } });
                    } }));
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Work orders
    // ══════════════════════════════════════════════════════════
    static class WorkOrderScr {
        /**
         * Lists work orders, newest id first, with the approved and ordered quantities, the rate
         * and the status. Each card has a share bar and a button to approve a quantity. Approval
         * passes the parsed quantity and today's date to Contractor.approveWork, then shows the
         * result and refreshes the page.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.workorders"));
            Button mk = Ui.bigButton(a, Str.t("cp.workorders") + " +", Ui.BLUE);
            mk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { woDialog(a); } });
            root.addView(mk);
            for (final SkyDb.Row wo : db.query("SELECT * FROM cpWorkOrders ORDER BY id DESC")) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, wo.s("title"), 16, Ui.BLUE, true));
                card.addView(Ui.small(a, Contractor.workerName(db, wo.l("workerId"))
                        + " • " + wo.s("itemText") + " • "
                        + Ui.num(wo.d("approvedQty")) + "/"
                        + Ui.num(wo.d("qty")) + " @ "
                        + Ui.money(wo.d("rate")) + " • " + wo.s("status")));
                // Share the order.
                final List<String> ln = new ArrayList<String>();
                ln.add(wo.s("title"));
                ln.add(Contractor.workerName(db, wo.l("workerId"))
                        + " • " + wo.s("itemText")
                        + " • " + Ui.num(wo.d("approvedQty"))
                        + "/" + Ui.num(wo.d("qty"))
                        + " @ " + Ui.money(wo.d("rate"))
                        + " • " + wo.s("status"));
                card.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.cpReportDoc(a, Str.t("cp.workorders"), ln); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(a, Str.t("cp.workorders"),
                                    Docs.cpReportText(Str.t("cp.workorders"), ln)); } }));
                Button appr = Ui.smallButton(a, Str.t("cp.approve.qty"), Ui.GREEN);
                appr.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        LinearLayout box = Ui.col(a);
                        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
                        final EditText q = field(a, box, Str.t("cp.qty"), "", true);
                        new AlertDialog.Builder(a).setTitle(Str.t("cp.approve.qty"))
                                .setView(box)
                                .setPositiveButton(Str.t("cp.approve"), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        Ui.safe(a, new Runnable() { public void run() {
                                            toast(a, Contractor.approveWork(db, a.role, wo.id,
                                                    Ui.parse(q.getText().toString(), 0),
                                                    SkyDb.today()));
                                            a.refresh();
                                        } });
                                    } }).setNegativeButton(Str.t("ui.cancel"), null).show();
                    } });
                card.addView(appr);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Creates a work order by inserting straight into cpWorkOrders with approvedQty 0 and
         * status open. A worker is required; the project is optional and stored as 0 when not
         * chosen. The quantity and rate go through Ui.parse with 0 as the second argument.
         */
        static void woDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText title = field(a, box, Str.t("cp.title.field"), "", false);
            final long[] wid = {0};
            Button wBtn = Ui.smallButton(a, Str.t("cp.worker.pick"), Ui.GREY);
            wBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickWorkerAdd(a, new PickCb() { public void onPick(long i, String n) {
                    wid[0] = i; wBtn.setText(n); } }); } });
            box.addView(wBtn);
            final long[] prj = {0};
            Button prBtn = Ui.smallButton(a, Str.t("cp.project.optional"), Ui.GREY);
            prBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickProject(a, new PickCb() { public void onPick(long i, String n) {
                    prj[0] = i; prBtn.setText(i == 0 ? Str.t("cp.project.optional") : n); } }); } });
            box.addView(prBtn);
            final EditText item = field(a, box, Str.t("cp.item.text"), "", false);
            final EditText qty = field(a, box, Str.t("cp.qty"), "", true);
            final EditText rate = field(a, box, Str.t("cp.rate"), "", true);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.workorders")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                if (wid[0] == 0) { Ui.toast(a, Str.t("cp.worker.pick")); return; }
                                ContentValues v = new ContentValues();
                                v.put("title", title.getText().toString().trim());
                                v.put("workerId", wid[0]);
                                v.put("projectId", prj[0]);
                                v.put("itemText", item.getText().toString().trim());
                                v.put("qty", Ui.parse(qty.getText().toString(), 0));
                                v.put("rate", Ui.parse(rate.getText().toString(), 0));
                                v.put("approvedQty", 0);
                                v.put("status", "open");
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpWorkOrders", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Projects
    // ══════════════════════════════════════════════════════════
    static class ProjectScr {
        /**
         * Lists projects by name. Each card shows the client and status, with two buttons: costing
         * pushes ProjectDetailScr, and edit opens projDialog for that project. The add button
         * opens projDialog with id 0.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.projects"));
            Button add = Ui.bigButton(a, Str.t("cp.projects") + " +", Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { projDialog(a, 0); } });
            root.addView(add);
            for (final SkyDb.Row p : db.query("SELECT * FROM cpProjects ORDER BY name")) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, p.s("name"), 16, Ui.BLUE, true));
                card.addView(Ui.small(a, p.s("clientName") + " • " + p.s("status")));
                LinearLayout acts = Ui.row(a);
                Button cos = Ui.smallButton(a, Str.t("cp.costing"), Ui.BLUE);
                cos.setLayoutParams(Ui.rowBtnLp(a));
                cos.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        a.push(new MainActivity.SF() { public View create(MainActivity x) {
                            return ProjectDetailScr.create(x, p.id); } }); } });
                acts.addView(cos);
                Button edit = Ui.smallButton(a, Str.t("ui.edit.day.entry"), Ui.GREY);
                edit.setLayoutParams(Ui.rowBtnLp(a));
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { projDialog(a, p.id); } });
                acts.addView(edit);
                card.addView(acts);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Creates a project when id is 0 and edits it otherwise. The sites are shown one per line.
         * Saving rebuilds a JSON array: blank lines are skipped, and each line is trimmed with its
         * double quotes removed. The status is kept from the existing row, or set to active for a
         * new one, and createdAt is written only on insert.
         */
        static void projDialog(final MainActivity a, final long id) {
            final SkyDb db = a.db;
            final SkyDb.Row ex = id > 0 ? db.one("SELECT * FROM cpProjects WHERE id=?",
                    String.valueOf(id)) : null;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText name = field(a, box, Str.t("cp.name"), ex == null ? "" : ex.s("name"), false);
            final EditText client = field(a, box, Str.t("cp.client"),
                    ex == null ? "" : ex.s("clientName"), false);
            // Sites are edited one per line and stored as a JSON array.
            String sites = ex == null ? "" : ex.s("sitesJson")
                    .replace("[", "").replace("]", "").replace("\"", "").replace(",", "\n");
            // Converts the stored array for editing by stripping brackets and quotes and turning
            // commas into line breaks. For example, the array with sites A and B becomes the two
            // lines A and B, and saving them back gives the same array.
            final EditText sitesEd = field(a, box, Str.t("cp.sites"), sites, false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.projects")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                StringBuilder arr = new StringBuilder("[");
                                String[] sl = sitesEd.getText().toString().split("\n");
                                boolean first = true;
                                for (String s : sl) {
                                    if (s.trim().isEmpty()) continue;
                                    if (!first) arr.append(","); first = false;
                                    arr.append("\"").append(s.trim().replace("\"", "")).append("\"");
                                }
                                arr.append("]");
                                ContentValues v = new ContentValues();
                                v.put("name", name.getText().toString().trim());
                                v.put("clientName", client.getText().toString().trim());
                                v.put("sitesJson", arr.toString());
                                v.put("status", ex == null ? "active" : ex.s("status"));
                                if (id == 0) { v.put("createdAt", SkyDb.nowIso());
                                    db.insert("cpProjects", v); }
                                else db.update("cpProjects", v, id);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Project detail: costing, diary, materials
    // ══════════════════════════════════════════════════════════
    static class ProjectDetailScr {
        /**
         * Shows one project's detail: the raw sites, a costing card, a diary and the material use.
         * If the project row is missing, the page has an empty title and nothing else.
         * Contractor.projectCosting is called with two empty strings for its last two arguments.
         * Its labour, materials, sub-bill and sub-advance figures and its total are shown and
         * shared.
         */
        public static View create(final MainActivity a, final long pid) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            SkyDb.Row p = db.one("SELECT * FROM cpProjects WHERE id=?", String.valueOf(pid));
            LinearLayout root = Ui.page(a);
            head(a, root, p == null ? "" : p.s("name"));
            if (p == null) return Ui.scroll(a, root);
            root.addView(Ui.small(a, Str.t("cp.sites") + ": "
                    + p.s("sitesJson")));
            Contractor.Costing co = Contractor.projectCosting(db, pid, "", "");
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, Str.t("cp.costing"), 16, Ui.BLUE, true));
            card.addView(Ui.small(a, "Labour " + Ui.money(co.labour)
                    + " • " + Str.t("cp.materials") + " " + Ui.money(co.materials)
                    + " • " + Str.t("cp.sub.bill") + " " + Ui.money(co.subBills)
                    + " • " + Str.t("cp.sub.advance") + " " + Ui.money(co.subAdvances)));
            card.addView(Ui.text(a, Str.t("cp.total") + ": " + Ui.CUR
                    + " " + Ui.money(co.total), 16, Ui.BLUE, true));
            root.addView(card);
            // Share the costing.
            final List<String> costingLines = new ArrayList<String>();
            costingLines.add(p.s("name"));
            costingLines.add("Labour " + Ui.money(co.labour) + " • "
                    + Str.t("cp.materials") + " " + Ui.money(co.materials) + " • "
                    + Str.t("cp.sub.bill") + " " + Ui.money(co.subBills) + " • "
                    + Str.t("cp.sub.advance") + " " + Ui.money(co.subAdvances));
            costingLines.add(Str.t("cp.total") + ": " + Ui.CUR
                    + " " + Ui.money(co.total));
            root.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                        return Docs.cpReportDoc(a, Str.t("cp.costing"), costingLines); } },
                    new Runnable() { public void run() {
                        DocRender.shareText(a, Str.t("cp.costing"),
                                Docs.cpReportText(Str.t("cp.costing"), costingLines)); } }));
            // Project diary.
            root.addView(Ui.sectionTitle(a, Str.t("cp.diary")));
            Button addD = Ui.smallButton(a, Str.t("cp.diary") + " +", Ui.BLUE);
            addD.setOnClickListener(new View.OnClickListener() {
                // Any role can add a diary entry. The text is stored untrimmed with its date and
                // the project id, and the list below is ordered by date descending, then by id
                // descending.
                @Override public void onClick(View v) {
                    LinearLayout b = Ui.col(a);
                    b.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
                    final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
                    b.addView(d.view);
                    final EditText t = field(a, b, Str.t("cp.diary"), "", false);
                    new AlertDialog.Builder(a).setTitle(Str.t("cp.diary")).setView(b)
                            .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dd, int w) {
                                    Ui.safe(a, new Runnable() { public void run() {
                                        ContentValues v = new ContentValues();
                                        v.put("projectId", pid);
                                        v.put("diaryDate", d.getIso());
                                        v.put("text", t.getText().toString());
                                        v.put("createdAt", SkyDb.nowIso());
                                        db.insert("cpDiary", v);
                                        Ui.toast(a, Str.t("cp.saved"));
                                        a.refresh();
                                    } });
                                } })
                            .setNegativeButton(Str.t("ui.cancel"), null).show();
                } });
            root.addView(addD);
            for (SkyDb.Row dr : db.query("SELECT * FROM cpDiary WHERE projectId=? "
                    + "ORDER BY diaryDate DESC, id DESC", String.valueOf(pid))) {
                LinearLayout dc = Ui.compactCard(a);
                dc.addView(Ui.text(a, dr.s("diaryDate"), 14, Ui.BLUE, true));
                dc.addView(Ui.small(a, dr.s("text")));
                root.addView(dc);
            }
            // Materials used on the project.
            root.addView(Ui.sectionTitle(a, Str.t("cp.materials")));
            // Only non-supervisors can record material use. The list below is shown to every role.
            if (!sup(a)) {
                Button addM = Ui.smallButton(a, Str.t("cp.materials") + " +", Ui.BLUE);
                addM.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { matDialog(a, pid); } });
                root.addView(addM);
            }
            for (SkyDb.Row mu : db.query("SELECT * FROM cpMatUse WHERE projectId=? "
                    + "ORDER BY useDate DESC, id DESC", String.valueOf(pid))) {
                LinearLayout mc = Ui.compactCard(a);
                // Each line shows the date, the use type, the item kind and id, and the quantity.
                // It then shows the unit, the unit factor and the resulting base quantity in
                // brackets, all as stored on the cpMatUse row.
                mc.addView(Ui.small(a, mu.s("useDate") + " • "
                        + mu.s("matType") + " • "
                        + mu.s("itemKind") + "#" + mu.l("itemId")
                        + " • " + Ui.num(mu.d("qty"))
                        + " (" + mu.s("unitId")
                        + " x" + Ui.num(mu.d("unitFactor")) + " = "
                        + Ui.num(mu.d("baseQty")) + ")"));
                root.addView(mc);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Records material use on a project. There are two item pickers: products, which also set
         * basePer to the primary unit of UnitModel.pairOf for the picked row, and raw materials,
         * which set basePer to empty. Both write the same holders, so the item picked last decides
         * what is saved. Saving with no item shows the not-found label and stops. Otherwise
         * Contractor.matUseApply receives the kind, item, parsed quantity, basePer, use type and
         * date.
         */
        static void matDialog(final MainActivity a, final long pid) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final String[] kind = {"product"};
            final long[] item = {0};
            final String[] basePer = {""};   // primary unit of the picked product
            final Button iBtn = Ui.smallButton(a, Str.t("cp.product.optional"), Ui.GREY);
            iBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickFrom(a, Str.t("cp.materials"),
                        db.query("SELECT * FROM products WHERE COALESCE(isActive,1)=1 ORDER BY name"),
                        "name", false, new PickCb() { public void onPick(long i, String n) {
                            // The product row is read again by id so its unit pair can be found.
                            // This also runs for a product just created through InlineAdd.
                            item[0] = i; kind[0] = "product";
                            SkyDb.Row pr = db.one("SELECT * FROM products WHERE id=?", String.valueOf(i));
                            basePer[0] = UnitModel.pairOf(pr).primary; } },
                        new InlineAdd.AddCb() { public void onAdd(PickCb c) {
                            InlineAdd.createProductInline(a, c); } }); } });
            box.addView(iBtn);
            Button iBtn2 = Ui.smallButton(a, Str.t("cp.materials") + " (raw)", Ui.GREY);
            iBtn2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickFrom(a, Str.t("cp.materials"),
                        db.query("SELECT * FROM rawMaterials WHERE COALESCE(isActive,1)=1 ORDER BY name"),
                        "name", false, new PickCb() { public void onPick(long i, String n) {
                            item[0] = i; kind[0] = "material"; basePer[0] = ""; } },
                        new InlineAdd.AddCb() { public void onAdd(PickCb c) {
                            InlineAdd.createMaterialInline(a, c); } }); } });
            box.addView(iBtn2);
            final String[] mt = {"consumption"};
            final Button mtBtn = Ui.smallButton(a, Str.t("cp.mat.consumption"), Ui.GREY);
            mtBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The labels are in the order issue, consumption, wastage, return, and the tapped
                // index is looked up in Contractor.MAT_TYPES. The order of that array must
                // therefore match this list.
                final String[] labels = {Str.t("cp.mat.issue"), Str.t("cp.mat.consumption"),
                        Str.t("cp.mat.wastage"), Str.t("cp.mat.return")};
                new AlertDialog.Builder(a).setTitle(Str.t("cp.materials"))
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                mt[0] = Contractor.MAT_TYPES[w]; mtBtn.setText(labels[w]); } })
                        .show();
            } });
            box.addView(mtBtn);
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText q = field(a, box, Str.t("cp.qty"), "", true);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.materials")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                if (item[0] == 0) { Ui.toast(a, Str.t("cp.not.found")); return; }
                                Object[] o = Contractor.matUseApply(db, a.role, pid, kind[0],
                                        item[0], Ui.parse(q.getText().toString(), 0),
                                        basePer[0], mt[0], d.getIso());
                                toast(a, (String) o[0]); a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Teams and subcontractors
    // ══════════════════════════════════════════════════════════
    static class TeamSubScr {
        /**
         * Shows teams and subcontractors on one page. Teams are listed by name with their raw
         * member-id JSON. Each subcontractor card shows the phone and the balance from
         * Contractor.subLedgerBalance, a share bar listing the sub's contracts, and buttons for a
         * new sub-contract, a bill and an advance.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.teams.subs"));
            Button mkTeam = Ui.bigButton(a, Str.t("cp.team.new"), Ui.BLUE);
            mkTeam.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { teamDialog(a); } });
            root.addView(mkTeam);
            for (SkyDb.Row t : db.query("SELECT * FROM cpTeams ORDER BY name")) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, t.s("name"), 15, Ui.BLUE, true));
                card.addView(Ui.small(a, t.s("memberIdsJson")));
                root.addView(card);
            }
            Button mkSub = Ui.bigButton(a, Str.t("cp.sub.new"), Ui.BLUE);
            mkSub.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { subDialog(a); } });
            root.addView(mkSub);
            for (final SkyDb.Row s : db.query("SELECT * FROM cpSubs ORDER BY name")) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, s.s("name"), 15, Ui.BLUE, true));
                card.addView(Ui.small(a, s.s("phone") + " • " + Str.t("cp.balance")
                        + " " + Ui.CUR + " " + Ui.money(
                        Contractor.subLedgerBalance(db, s.id))));
                // Share the sub's balance and sub-contracts.
                final List<String> subLines = new ArrayList<String>();
                subLines.add(s.s("name"));
                subLines.add(s.s("phone") + " • " + Str.t("cp.balance")
                        + " " + Ui.CUR + " " + Ui.money(
                        Contractor.subLedgerBalance(db, s.id)));
                for (SkyDb.Row sc : db.query("SELECT * FROM cpSubContracts WHERE subId=? "
                        + "ORDER BY id", String.valueOf(s.id))) {
                    subLines.add(Str.t("cp.sub.contract") + ": "
                            + sc.s("title") + " — " + Ui.CUR + " "
                            + Ui.money(sc.d("amountPkr"))
                            + " • " + sc.s("status"));
                }
                card.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.cpReportDoc(a, Str.t("cp.teams.subs"), subLines); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(a, Str.t("cp.teams.subs"),
                                    Docs.cpReportText(Str.t("cp.teams.subs"), subLines)); } }));
                LinearLayout acts = Ui.row(a);
                Button c = Ui.smallButton(a, Str.t("cp.sub.contract"), Ui.GREY);
                c.setLayoutParams(Ui.rowBtnLp(a));
                c.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { subContractDialog(a, s.id); } });
                acts.addView(c);
                Button b = Ui.smallButton(a, Str.t("cp.sub.bill"), Ui.GREY);
                b.setLayoutParams(Ui.rowBtnLp(a));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { subBillDialog(a, s.id); } });
                acts.addView(b);
                Button ad = Ui.smallButton(a, Str.t("cp.sub.advance"), Ui.GREY);
                ad.setLayoutParams(Ui.rowBtnLp(a));
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { subAdvDialog(a, s.id); } });
                acts.addView(ad);
                card.addView(acts);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Creates a team from a name and checked workers. Each checkbox adds or removes its worker
         * id in a HashSet, so checking and unchecking leaves no stray ids. The save writes the ids
         * as a JSON number array in HashSet iteration order. Ids 3 and 7 may come out as "[3,7]"
         * or "[7,3]", and no ticks gives "[]". The name is trimmed but may be empty.
         */
        static void teamDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText name = field(a, box, Str.t("cp.name"), "", false);
            box.addView(Ui.label(a, Str.t("cp.members")));
            final HashSet<Long> ids = new HashSet<Long>();
            for (final SkyDb.Row w : db.query("SELECT * FROM labourAccounts ORDER BY name")) {
                CheckBox cb = new CheckBox(a);
                cb.setText(w.s("name"));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                        if (on) ids.add(w.id); else ids.remove(w.id); } });
                box.addView(cb);
            }
            new AlertDialog.Builder(a).setTitle(Str.t("cp.team.new")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                StringBuilder arr = new StringBuilder("[");
                                boolean first = true;
                                for (Long i : ids) { if (!first) arr.append(",");
                                    first = false; arr.append(i); }
                                arr.append("]");
                                ContentValues v = new ContentValues();
                                v.put("name", name.getText().toString().trim());
                                v.put("memberIdsJson", arr.toString());
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpTeams", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Creates a subcontractor from a name, phone and note, each trimmed, with no required
         * field, then shows the saved text and refreshes.
         */
        static void subDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText name = field(a, box, Str.t("cp.name"), "", false);
            final EditText phone = field(a, box, Str.t("cp.phone"), "", false);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.sub.new")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("name", name.getText().toString().trim());
                                v.put("phone", phone.getText().toString().trim());
                                v.put("note", note.getText().toString().trim());
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpSubs", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Adds a sub-contract for subId with an optional project (0 when not chosen), a title and
         * a parsed amount. It is inserted with status active.
         */
        static void subContractDialog(final MainActivity a, final long subId) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText title = field(a, box, Str.t("cp.title.field"), "", false);
            final long[] prj = {0};
            final Button prBtn = Ui.smallButton(a, Str.t("cp.project.optional"), Ui.GREY);
            prBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickProject(a, new PickCb() { public void onPick(long i, String n) {
                    prj[0] = i; prBtn.setText(i == 0 ? Str.t("cp.project.optional") : n); } }); } });
            box.addView(prBtn);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.sub.contract")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("subId", subId);
                                v.put("projectId", prj[0]);
                                v.put("title", title.getText().toString().trim());
                                v.put("amountPkr", Ui.parse(amt.getText().toString(), 0));
                                v.put("status", "active");
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpSubContracts", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Records a bill against one of the sub's contracts. With no contracts it shows the
         * sub-contract label as a toast and opens nothing. Otherwise the first row the query
         * returns is preselected and can be changed with pickFrom, which offers no "none" entry,
         * so a bill always names a contract. The bill's date, parsed amount and trimmed note go
         * straight into cpSubBills.
         */
        static void subBillDialog(final MainActivity a, final long subId) {
            final SkyDb db = a.db;
            final List<SkyDb.Row> contracts = db.query("SELECT * FROM cpSubContracts WHERE subId=?",
                    String.valueOf(subId));
            if (contracts.isEmpty()) { Ui.toast(a, Str.t("cp.sub.contract")); return; }
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final long[] cid = {contracts.get(0).id};
            final Button sel = Ui.smallButton(a, contracts.get(0).s("title"), Ui.GREY);
            sel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickFrom(a, Str.t("cp.sub.contract"), contracts, "title", false,
                        new PickCb() { public void onPick(long i, String n) { cid[0] = i;
                            sel.setText(n); } }); } });
            box.addView(sel);
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.sub.bill")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("subContractId", cid[0]);
                                v.put("billDate", d.getIso());
                                v.put("amountPkr", Ui.parse(amt.getText().toString(), 0));
                                v.put("note", note.getText().toString().trim());
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpSubBills", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Records an advance paid to the subcontractor by inserting the date, parsed amount and
         * trimmed note directly into cpSubAdvances.
         */
        static void subAdvDialog(final MainActivity a, final long subId) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.sub.advance")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("subId", subId);
                                v.put("advDate", d.getIso());
                                v.put("amountPkr", Ui.parse(amt.getText().toString(), 0));
                                v.put("note", note.getText().toString().trim());
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpSubAdvances", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Client contracts and bills
    // ══════════════════════════════════════════════════════════
    static class ClientScr {
        /**
         * Lists client contracts, newest id first. Each card shows the amount, retention and
         * status, then one line per bill in date order as gross amount followed by
         * Contractor.billNet's figure. The gross and net sums are each passed through
         * Contractor.r2 after every addition. For example, if billNet gives 950 and 475 for bills
         * of 1000 and 500, the total reads 1500 then 1425.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.contracts"));
            Button mk = Ui.bigButton(a, Str.t("cp.contracts") + " +", Ui.BLUE);
            mk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { ctDialog(a); } });
            root.addView(mk);
            for (final SkyDb.Row ct : db.query("SELECT * FROM cpContracts ORDER BY id DESC")) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, ct.s("title"), 16, Ui.BLUE, true));
                card.addView(Ui.small(a, ct.s("clientName") + " • "
                        + Ui.CUR + " " + Ui.money(ct.d("amountPkr"))
                        + " • " + Str.t("cp.retention") + " "
                        + Ui.num(ct.d("retentionPct")) + " • "
                        + ct.s("status")));
                double billedNet = 0, billed = 0;
                for (SkyDb.Row b : db.query("SELECT * FROM cpBills WHERE contractId=? ORDER BY billDate",
                        String.valueOf(ct.id))) {
                    billed = Contractor.r2(billed + b.d("amountPkr"));
                    billedNet = Contractor.r2(billedNet
                            + Contractor.billNet(db, b));
                    card.addView(Ui.small(a, b.s("billDate") + " — "
                            + Ui.money(b.d("amountPkr")) + " → "
                            + Ui.money(Contractor.billNet(db, b)) + " • " + b.s("note")));
                }
                card.addView(Ui.small(a, Str.t("cp.total") + " "
                        + Ui.money(billed) + " → " + Ui.money(billedNet)));
                // Share the contract, its bills, the retention and the totals.
                final List<String> clientLines = new ArrayList<String>();
                clientLines.add(ct.s("title") + " — " + ct.s("clientName"));
                clientLines.add(Ui.CUR + " " + Ui.money(ct.d("amountPkr"))
                        + " • " + Str.t("cp.retention") + " "
                        + Ui.num(ct.d("retentionPct"))
                        + "% • " + ct.s("status"));
                // The bills are queried again to build the share lines. The retention line is the
                // gross sum minus the net sum, so the example above shares a retention of 75.
                // Unlike the card, these lines add a percent sign after the retention figure.
                double bSum = 0, nSum = 0;
                for (SkyDb.Row b : db.query("SELECT * FROM cpBills WHERE contractId=? "
                        + "ORDER BY billDate", String.valueOf(ct.id))) {
                    bSum = Contractor.r2(bSum + b.d("amountPkr"));
                    nSum = Contractor.r2(nSum
                            + Contractor.billNet(db, b));
                    clientLines.add(b.s("billDate") + " — "
                            + Ui.money(b.d("amountPkr")) + " → "
                            + Ui.money(Contractor.billNet(db, b)) + " • "
                            + b.s("note"));
                }
                clientLines.add(Str.t("cp.retention") + ": " + Ui.money(
                        Contractor.r2(bSum - nSum)));
                clientLines.add(Str.t("cp.total") + " " + Ui.money(bSum)
                        + " → " + Ui.money(nSum));
                card.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.cpReportDoc(a, Str.t("cp.contracts"), clientLines); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(a, Str.t("cp.contracts"),
                                    Docs.cpReportText(Str.t("cp.contracts"), clientLines)); } }));
                Button bill = Ui.smallButton(a, Str.t("cp.bill.new"), Ui.GREEN);
                bill.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { billDialog(a, ct.id); } });
                card.addView(bill);
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Creates a client contract with a title, client, optional project, amount and retention
         * field that starts at "0". It is inserted straight into cpContracts with status active.
         */
        static void ctDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText title = field(a, box, Str.t("cp.title.field"), "", false);
            final EditText client = field(a, box, Str.t("cp.client"), "", false);
            final long[] prj = {0};
            final Button prBtn = Ui.smallButton(a, Str.t("cp.project.optional"), Ui.GREY);
            prBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickProject(a, new PickCb() { public void onPick(long i, String n) {
                    prj[0] = i; prBtn.setText(i == 0 ? Str.t("cp.project.optional") : n); } }); } });
            box.addView(prBtn);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            final EditText ret = field(a, box, Str.t("cp.retention"), "0", true);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.contracts")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("projectId", prj[0]);
                                v.put("title", title.getText().toString().trim());
                                v.put("clientName", client.getText().toString().trim());
                                v.put("amountPkr", Ui.parse(amt.getText().toString(), 0));
                                v.put("retentionPct", Ui.parse(ret.getText().toString(), 0));
                                v.put("status", "active");
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpContracts", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }

        /**
         * Adds a bill to contract cid with a date, parsed amount and trimmed note. Only the gross
         * amount is stored; the card computes the net through Contractor.billNet each time it is
         * drawn.
         */
        static void billDialog(final MainActivity a, final long cid) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText amt = field(a, box, Str.t("cp.amount"), "", true);
            final EditText note = field(a, box, Str.t("cp.note"), "", false);
            new AlertDialog.Builder(a).setTitle(Str.t("cp.bill.new")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                ContentValues v = new ContentValues();
                                v.put("contractId", cid);
                                v.put("billDate", d.getIso());
                                v.put("amountPkr", Ui.parse(amt.getText().toString(), 0));
                                v.put("note", note.getText().toString().trim());
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpBills", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Measurement book
    // ══════════════════════════════════════════════════════════
    static class MeasureScr {
        /**
         * Lists measurement entries by date, newest first. Each card shows the project name when
         * projectId is above 0, the quantity, unit and rate, and the stored amount. The top share
         * bar passes 0 to the Docs measure methods for the whole book, and each card passes its
         * own id.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.measures"));
            Button add = Ui.bigButton(a, Str.t("cp.measure.new"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { mDialog(a); } });
            root.addView(add);
            // Share the whole measurement book.
            root.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                        return Docs.cpMeasureDoc(a, 0); } },
                    new Runnable() { public void run() {
                        DocRender.shareText(a, Str.t("cp.measures"),
                                Docs.cpMeasureText(a, 0)); } }));
            for (final SkyDb.Row m : db.query("SELECT * FROM cpMeasures ORDER BY measureDate DESC, id DESC")) {
                LinearLayout card = Ui.compactCard(a);
                SkyDb.Row prj = m.l("projectId") > 0 ? db.one(
                        "SELECT * FROM cpProjects WHERE id=?", String.valueOf(m.l("projectId"))) : null;
                card.addView(Ui.text(a, m.s("measureDate") + " — "
                        + m.s("description"), 15, Ui.BLUE, false));
                card.addView(Ui.small(a, (prj == null ? "" : prj.s("name") + " • ")
                        + Ui.num(m.d("qty")) + " "
                        + m.s("unitId") + " @ " + Ui.money(m.d("rate"))));
                card.addView(Ui.text(a, Ui.CUR + " "
                        + Ui.money(m.d("amountPkr")), 15, Ui.INK, true));
                card.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                            return Docs.cpMeasureDoc(a, m.id); } },
                        new Runnable() { public void run() {
                            DocRender.shareText(a, Str.t("cp.measures"),
                                    Docs.cpMeasureText(a, m.id)); } }));
                root.addView(card);
            }
            return Ui.scroll(a, root);
        }

        /**
         * Records a measurement with an optional project (picked, or created with the plus
         * button), a date, a description, a quantity, a free-text unit and a rate. The amount is
         * stored as Contractor.r2 applied to quantity times rate. For example, 12.5 at a rate of
         * 40 gives 500 before that call.
         */
        static void mDialog(final MainActivity a) {
            final SkyDb db = a.db;
            LinearLayout box = Ui.col(a);
            box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final long[] prj = {0};
            final Button prBtn = Ui.smallButton(a, Str.t("cp.project.optional"), Ui.GREY);
            prBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                pickProject(a, new PickCb() { public void onPick(long i, String n) {
                    prj[0] = i; prBtn.setText(i == 0 ? Str.t("cp.project.optional") : n); } }); } });
            box.addView(InlineAdd.rowWithPlus(a, prBtn, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    createProjectInline(a, new PickCb() { public void onPick(long i, String n) {
                        prj[0] = i; } }); } }));
            final Ui.DateField d = new Ui.DateField(a, SkyDb.today());
            box.addView(d.view);
            final EditText desc = field(a, box, Str.t("cp.description"), "", false);
            final EditText qty = field(a, box, Str.t("cp.qty"), "", true);
            final EditText unit = field(a, box, Str.t("cp.units"), "", false);
            final EditText rate = field(a, box, Str.t("cp.rate"), "", true);
            // Amount is computed from qty × rate on save.
            new AlertDialog.Builder(a).setTitle(Str.t("cp.measure.new")).setView(box)
                    .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dd, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                double q = Ui.parse(qty.getText().toString(), 0);
                                double r = Ui.parse(rate.getText().toString(), 0);
                                ContentValues v = new ContentValues();
                                v.put("projectId", prj[0]);
                                v.put("measureDate", d.getIso());
                                v.put("description", desc.getText().toString().trim());
                                v.put("qty", q);
                                v.put("unitId", unit.getText().toString().trim());
                                v.put("rate", r);
                                v.put("amountPkr", Contractor.r2(q * r));
                                v.put("createdAt", SkyDb.nowIso());
                                db.insert("cpMeasures", v);
                                Ui.toast(a, Str.t("cp.saved"));
                                a.refresh();
                            } });
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Settings
    // ══════════════════════════════════════════════════════════
    static class CpSettingsScr {
        /**
         * Edits the contractor settings. Each business type gets a button labelled from its en and
         * cycle fields, with a tick when its id equals the stored businessType; a tap applies that
         * type and refreshes. The custom-type dialog starts from customBusinessType and applies
         * the trimmed text, with no toast. The labour-rule fields and checkboxes are written only
         * by the save button, and it stores the raw text without parsing and does not refresh.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.settings"));
            // Business-type picker; the current type is ticked.
            root.addView(Ui.label(a, Str.t("cp.business.type")));
            for (final Contractor.BizType t : Contractor.BUSINESS_TYPES) {
                Button b = Ui.smallButton(a, t.en + " (" + t.cycle + ")"
                        + (t.id.equals(Contractor.getSet(db, "businessType", "")) ? " ✓" : ""),
                        Ui.GREY);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.safe(a, new Runnable() { public void run() {
                            Contractor.applyBusinessType(db, t.id);
                            Ui.toast(a, Str.t("cp.saved"));
                            a.refresh();
                        } }); } });
                root.addView(b);
            }
            Button cst = Ui.smallButton(a, Str.t("cp.custom.type"), Ui.GREY);
            cst.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    LinearLayout box = Ui.col(a);
                    box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
                    final EditText in = field(a, box, Str.t("cp.custom.type"),
                            Contractor.getSet(db, "customBusinessType", ""), false);
                    new AlertDialog.Builder(a).setTitle(Str.t("cp.business.type")).setView(box)
                            .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    Ui.safe(a, new Runnable() { public void run() {
                                        Contractor.applyBusinessType(db, in.getText().toString().trim());
                                        a.refresh();
                                    } }); } })
                            .setNegativeButton(Str.t("ui.cancel"), null).show();
                } });
            root.addView(cst);
            // Labour rules.
            final EditText half = field(a, root, Str.t("cp.half.fraction"),
                    String.valueOf(Contractor.getSetD(db, "halfDayFraction", 0.5)), true);
            final EditText otm = field(a, root, Str.t("cp.ot.multiplier"),
                    String.valueOf(Contractor.getSetD(db, "otMultiplier", 1.5)), true);
            final EditText otb = field(a, root, Str.t("cp.ot.basis"),
                    String.valueOf(Contractor.getSetD(db, "otBasisHours", 8)), true);
            final CheckBox pl = new CheckBox(a);
            pl.setText(Str.t("cp.paidleave.paid"));
            // A checkbox is ticked only when the stored value is exactly "1". If the setting is
            // absent, paid leave defaults to ticked and holidays to unticked.
            pl.setChecked("1".equals(Contractor.getSet(db, "paidLeavePaid", "1")));
            root.addView(pl);
            final CheckBox hp = new CheckBox(a);
            hp.setText(Str.t("cp.holiday.paid"));
            hp.setChecked("1".equals(Contractor.getSet(db, "holidayPaid", "0")));
            root.addView(hp);
            // The weekly off day and grace days are cast to int for display, so a stored 5.0 shows
            // as 5. The defaults are 5 and 0.
            final EditText wo = field(a, root, Str.t("cp.weeklyoff.day"),
                    String.valueOf((int) Contractor.getSetD(db, "weeklyOffDay", 5)), true);
            final EditText grace = field(a, root, Str.t("cp.grace.days"),
                    String.valueOf((int) Contractor.getSetD(db, "graceDays", 0)), true);
            Button save = Ui.bigButton(a, Str.t("ui.save.3"), Ui.BLUE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.safe(a, new Runnable() { public void run() {
                        Contractor.putSet(db, "halfDayFraction", half.getText().toString());
                        Contractor.putSet(db, "otMultiplier", otm.getText().toString());
                        Contractor.putSet(db, "otBasisHours", otb.getText().toString());
                        Contractor.putSet(db, "paidLeavePaid", pl.isChecked() ? "1" : "0");
                        Contractor.putSet(db, "holidayPaid", hp.isChecked() ? "1" : "0");
                        Contractor.putSet(db, "weeklyOffDay", wo.getText().toString());
                        Contractor.putSet(db, "graceDays", grace.getText().toString());
                        Ui.toast(a, Str.t("cp.saved"));
                    } });
                } });
            root.addView(save);
            return Ui.scroll(a, root);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  Reports
    // ══════════════════════════════════════════════════════════
    static class CpReportsScr {
        /**
         * Offers six reports, each a button. The kinds and labels are parallel arrays, so button i
         * fills the shared body with report kinds[i]. Each tap replaces the body's previous
         * report.
         */
        public static View create(final MainActivity a) {
            a.setHelpKey("contractor");
            final SkyDb db = a.db;
            LinearLayout root = Ui.page(a);
            head(a, root, Str.t("cp.reports"));
            final LinearLayout body = Ui.col(a);
            String[] kinds = {"att", "payroll", "khata", "costing", "theka", "adv"};
            String[] labels = {Str.t("cp.reports.att"), Str.t("cp.reports.payroll"),
                    Str.t("cp.reports.khata"), Str.t("cp.reports.costing"),
                    Str.t("cp.reports.theka"), Str.t("cp.reports.adv")};
            for (int i = 0; i < kinds.length; i++) {
                final String k = kinds[i];
                Button b = Ui.bigButton(a, labels[i], Ui.BLUE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { fill(a, body, k); } });
                root.addView(b);
            }
            root.addView(body);
            return Ui.scroll(a, root);
        }

        /**
         * Computes the report lines first, then clears body and shows one small text per line,
         * then adds a share bar that reuses the same list and title. A document or text share
         * therefore matches what is on screen.
         */
        static void fill(final MainActivity a, LinearLayout body, String k) {
            List<String> lines = reportLines(a, k);
            body.removeAllViews();
            for (String ln : lines) body.addView(Ui.small(a, ln));
            // Share or print the same lines.
            final String t = reportTitle(k);
            final List<String> report = lines;
            body.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
                        return Docs.cpReportDoc(a, t, report); } },
                    new Runnable() { public void run() {
                        DocRender.shareText(a, t, Docs.cpReportText(t, report)); } }));
        }

        /**
         * Maps a report kind to its title. Any kind not matched earlier, including an unknown one,
         * gets the advances title.
         */
        static String reportTitle(String k) {
            if ("att".equals(k)) return Str.t("cp.reports.att");
            if ("payroll".equals(k)) return Str.t("cp.reports.payroll");
            if ("khata".equals(k)) return Str.t("cp.reports.khata");
            if ("costing".equals(k)) return Str.t("cp.reports.costing");
            if ("theka".equals(k)) return Str.t("cp.reports.theka");
            return Str.t("cp.reports.adv");
        }

        /**
         * Builds the lines for one report kind. "att" gives each worker's counts by status and
         * units over the widest range strings, so every record counts. "payroll" gives net and
         * paid per run, and "khata" gives each worker's earned, paid and balance. "costing" gives
         * each project's total with its labour, materials and sub-bill parts. "theka" lists every
         * entry with the worker found through its contract. "adv" lists only workers whose open
         * advance remaining is above 0. An unknown kind returns an empty list.
         */
        static List<String> reportLines(final MainActivity a, String k) {
            final SkyDb db = a.db;
            List<String> lines = new ArrayList<String>();
            if ("att".equals(k)) {
                for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts ORDER BY name")) {
                    Contractor.AttSummary s = Contractor.attSummary(db, w.id,
                            "0000-01-01", "9999-12-31");
                    lines.add(w.s("name") + " — P " + s.present
                            + " • H " + s.half + " • A " + s.absent
                            + " • PL " + s.paidLeave + " • " + Ui.num(s.units));
                }
            } else if ("payroll".equals(k)) {
                for (SkyDb.Row pr : db.query("SELECT * FROM cpPayrolls ORDER BY id DESC"))
                    lines.add(Contractor.workerName(db, pr.l("workerId"))
                            + " • " + pr.s("fromDate") + "–" + pr.s("toDate")
                            + " • " + pr.s("status")
                            + " • " + Ui.money(pr.d("netPkr"))
                            + " / " + Ui.money(pr.d("paidPkr")));
            } else if ("khata".equals(k)) {
                for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts ORDER BY name")) {
                    Contractor.Khata kh = Contractor.khata(db, w.id);
                    lines.add(w.s("name") + " — " + Str.t("cp.earned") + " "
                            + Ui.money(kh.earned) + " • " + Str.t("cp.paid") + " "
                            + Ui.money(kh.paid) + " • " + Str.t("cp.balance") + " "
                            + Ui.money(kh.balance));
                }
            } else if ("costing".equals(k)) {
                for (SkyDb.Row p : db.query("SELECT * FROM cpProjects ORDER BY name")) {
                    Contractor.Costing co = Contractor.projectCosting(db, p.id, "", "");
                    lines.add(p.s("name") + " — " + Ui.CUR + " "
                            + Ui.money(co.total) + " (L " + Ui.money(co.labour)
                            + " • M " + Ui.money(co.materials)
                            + " • S " + Ui.money(co.subBills) + ")");
                }
            } else if ("theka".equals(k)) {
                for (SkyDb.Row e : db.query("SELECT * FROM cpThekaEntries ORDER BY entryDate, id")) {
                    // An entry whose contract row is missing still gets a line, with an empty
                    // worker name.
                    SkyDb.Row t = db.one("SELECT * FROM cpTheka WHERE id=?",
                            String.valueOf(e.l("contractId")));
                    lines.add(e.s("entryDate") + " — "
                            + (t == null ? "" : Contractor.workerName(db, t.l("workerId")))
                            + " • " + Ui.num(e.d("qty"))
                            + " @ " + Ui.money(e.d("rateSnapshot"))
                            + " = " + Ui.money(e.d("amountPkr")));
                }
            } else if ("adv".equals(k)) {
                for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts ORDER BY name")) {
                    double left = Contractor.openAdvanceRemaining(db, w.id);
                    // Workers with nothing left to recover are left out, so an empty report means
                    // no open advances.
                    if (left > 0)
                        lines.add(w.s("name") + " — " + Ui.CUR + " "
                                + Ui.money(left));
                }
            }
            return lines;
        }
    }
}
