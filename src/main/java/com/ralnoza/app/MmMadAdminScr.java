/*
 * Builds one scrollable admin page with sections for rooms and their occupancy, room allocations,
 * today's kitchen menu, recent student issuances, library books and their open issues, and leaves,
 * all read from MmCore.live collections when the page is built. Write buttons are added only when
 * the core reports write access. Each save or action goes through an MmCore method that returns a
 * Result, and MmUi.okOrToast decides whether to continue. On success the code dismisses any form,
 * shows a toast and calls activity.refresh(), because the cards here are built once from the data
 * read at build time. The leave dialog and rebuildRefs share the static refHost so that the person
 * picker can be swapped when the kind changes.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * MADMIN screen. Rooms + allocations, kitchen menu, library books + issues,
 * student issuances, staff leave.
 */
public class MmMadAdminScr {

    /**
     * Builds the whole page in one pass from live collections and returns it wrapped in a scroll
     * view; each section adds its write controls first (when allowed) and then its cards.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-madadmin");
        final MmCore mmCore = MmUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, MmUi.S("mm.madadmin")));
        MmUi.readonlyBanner(activity, p, mmCore);
        // Read once per build, so the buttons that appear depend on access at build time; the
        // click handlers below do not check it again.
        final boolean canWrite = mmCore.canWrite();

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.rooms")));
        if (canWrite) {
            Button add = Ui.bigButton(activity,
                    "+ " + MmUi.S("mm.ma.rooms"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // One-element arrays let the anonymous FormBody store the fields it creates and
                // the save Runnable read them later, since captured locals must be final; the
                // Runnable depends on build having filled them.
                final EditText[] name = new EditText[1];
                final EditText[] cap = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.ma.rooms"), new MmUi.FormBody() {
                    public void build(LinearLayout b) {
                        name[0] = MmUi.field(activity, b, MmUi.S("mm.name"), "", false);
                        cap[0] = MmUi.field(activity, b, MmUi.S("mm.ma.capacity"), "", true);
                    }
                }, new Runnable() { public void run() {
                    // Capacity is parsed with 0.0 passed as the fallback, and the name is trimmed
                    // before it goes into the draft.
                    MmCore.Result r = mmCore.addRoom(MmCore.draft(
                            "name", name[0].getText().toString().trim(),
                            "capacity", MmUi.parseNum(cap[0], 0.0)), MmUi.user(mmCore));
                    // dismissForm, the toast and refresh run only when okOrToast returns true;
                    // otherwise none of them run and the form is left as it is.
                    if (MmUi.okOrToast(activity, r)) {
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                }});
            }});
            p.addView(add);
        }
        // Occupancy is counted by scanning every allocation for each room. This rescans
        // allocations room by room, so the cost grows with rooms × allocations.
        for (final Map<String, Object> rm : mmCore.live("rooms")) {
            int occupied = 0;
            for (Map<String, Object> a : mmCore.live("allocations")) {
                // An allocation counts as occupying the room when its roomId matches and toISO is
                // null or empty. For example, three allocations for one room, one with toISO set,
                // give "2 / capacity".
                if (MmUi.str(rm.get("id")).equals(MmUi.str(a.get("roomId")))
                        && (a.get("toISO") == null
                            || MmUi.str(a.get("toISO")).isEmpty())) occupied++;
            }
            LinearLayout c = Ui.compactCard(activity);
            MmUi.kv(activity, c, MmUi.str(rm.get("name")),
                    occupied + " / " + MmCore.numStr(rm.get("capacity")));
            if (canWrite) {
                Button alloc = Ui.smallButton(activity,
                        MmUi.S("mm.ma.allocate"), Ui.BLUE);
                alloc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // rm is final per iteration, so each button allocates into its own room.
                    allocateDialog(activity, rm);
                }});
                c.addView(alloc);
            }
            p.addView(c);
        }

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.allocations")));
        // Lists every allocation, both open and ended; ended ones show their end date instead of
        // "…".
        for (final Map<String, Object> a : mmCore.live("allocations")) {
            // get may return null when the referenced student or room is not found, so the null
            // checks below fall back to an empty name instead of failing.
            Map<String, Object> stu = mmCore.get("students", MmUi.str(a.get("studentId")));
            Map<String, Object> rm = mmCore.get("rooms", MmUi.str(a.get("roomId")));
            // Uses the same open test as the occupancy count above, so both must change together
            // to stay consistent.
            boolean open = a.get("toISO") == null || MmUi.str(a.get("toISO")).isEmpty();
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity,
                    (stu != null ? MmUi.str(stu.get("name")) : "") + " — "
                    + (rm != null ? MmUi.str(rm.get("name")) : ""), 15,
                    Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(a.get("fromISO")) + " → "
                    + (open ? "…" : MmUi.str(a.get("toISO")))));
            // Only open allocations get an End button. It ends the allocation with today's date
            // and refreshes on success.
            if (canWrite && open) {
                Button end = Ui.smallButton(activity,
                        MmUi.S("mm.ma.endalloc"), Ui.RED);
                end.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    MmCore.Result r = mmCore.endAllocation(MmUi.str(a.get("id")),
                            MmUi.today(), MmUi.user(mmCore));
                    if (MmUi.okOrToast(activity, r)) {
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                }});
                c.addView(end);
            }
            p.addView(c);
        }

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.kitchen")));
        // The loop does not stop at the first match, so when several menus share today's date the
        // last one in the list is shown. The match is plain string equality against MmUi.today(),
        // so dateISO must use the same format.
        Map<String, Object> todayMenu = null;
        for (Map<String, Object> mn : mmCore.live("menus")) {
            if (MmUi.today().equals(MmUi.str(mn.get("dateISO")))) todayMenu = mn;
        }
        if (todayMenu != null) {
            LinearLayout c = Ui.compactCard(activity);
            MmUi.kv(activity, c, MmUi.S("mm.ma.breakfast"),
                    MmUi.str(todayMenu.get("breakfast")));
            MmUi.kv(activity, c, MmUi.S("mm.ma.lunch"),
                    MmUi.str(todayMenu.get("lunch")));
            MmUi.kv(activity, c, MmUi.S("mm.ma.dinner"),
                    MmUi.str(todayMenu.get("dinner")));
            p.addView(c);
        } else {
            // With no menu for today, a "no records" label takes the place of the menu card.
            p.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        }
        if (canWrite) {
            Button set = Ui.bigButton(activity,
                    MmUi.S("mm.ma.kitchen") + " — "
                    + MmUi.S("mm.edit"), Ui.BTN_BG);
            set.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                final EditText[] d = new EditText[1];
                final EditText[] b = new EditText[1];
                final EditText[] l = new EditText[1];
                final EditText[] di = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.ma.kitchen"), new MmUi.FormBody() {
                    public void build(LinearLayout box) {
                        // The date field is prefilled with today and sent trimmed exactly as
                        // typed; this screen does not check its format against the YYYY-MM-DD
                        // hint.
                        d[0] = MmUi.field(activity, box, MmUi.S("mm.date") + " (YYYY-MM-DD)", MmUi.today(), false);
                        b[0] = MmUi.field(activity, box, MmUi.S("mm.ma.breakfast"), "", false);
                        l[0] = MmUi.field(activity, box, MmUi.S("mm.ma.lunch"), "", false);
                        di[0] = MmUi.field(activity, box, MmUi.S("mm.ma.dinner"), "", false);
                    }
                }, new Runnable() { public void run() {
                    // One save carries the date and all three meals, so the kitchen card shows
                    // whatever menu ends up stored for today's date.
                    MmCore.Result r = mmCore.saveMenu(MmCore.draft(
                            "dateISO", d[0].getText().toString().trim(),
                            "breakfast", b[0].getText().toString().trim(),
                            "lunch", l[0].getText().toString().trim(),
                            "dinner", di[0].getText().toString().trim()),
                            MmUi.user(mmCore));
                    if (MmUi.okOrToast(activity, r)) {
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                }});
            }});
            p.addView(set);
        }

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.issuances")));
        if (canWrite) {
            Button add = Ui.bigButton(activity,
                    "+ " + MmUi.S("mm.ma.issuances"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                issuanceDialog(activity);
            }});
            p.addView(add);
        }
        List<Map<String, Object>> issuances = mmCore.live("issuances");
        // Walks backwards from the last index and stops after at most 15 entries, so only the last
        // 15 issuances appear, the highest index first. With 40 issuances i runs from 39 down to
        // 25, and with 4 it runs from 3 down to 0.
        for (int i = issuances.size() - 1; i >= 0 && i >= issuances.size() - 15; i--) {
            Map<String, Object> is = issuances.get(i);
            // A missing student leaves the name part empty, and the separator still appears before
            // the kind and date.
            Map<String, Object> stu = mmCore.get("students", MmUi.str(is.get("studentId")));
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, MmUi.str(is.get("item")) + " × "
                    + MmCore.numStr(is.get("qty")), 15, Ui.INK, true));
            c.addView(Ui.small(activity,
                    (stu != null ? MmUi.str(stu.get("name")) : "") + " • "
                    + MmUi.str(is.get("kind")) + " • "
                    + MmUi.str(is.get("dateISO"))));
            p.addView(c);
        }

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.library")));
        if (canWrite) {
            Button add = Ui.bigButton(activity,
                    "+ " + MmUi.S("mm.progress.kitab"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                final EditText[] t = new EditText[1];
                final EditText[] a = new EditText[1];
                final EditText[] q = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.ma.library"), new MmUi.FormBody() {
                    public void build(LinearLayout b) {
                        t[0] = MmUi.field(activity, b, MmUi.S("mm.campaign.title"), "", false);
                        a[0] = MmUi.field(activity, b, MmUi.S("mm.ma.author"), "", false);
                        // Copies default to "1" in the field, but an input that cannot be parsed
                        // is passed with 0.0 as the fallback.
                        q[0] = MmUi.field(activity, b, MmUi.S("mm.ma.copies"), "1", true);
                    }
                }, new Runnable() { public void run() {
                    MmCore.Result r = mmCore.addBook(MmCore.draft(
                            "title", t[0].getText().toString().trim(),
                            "author", a[0].getText().toString().trim(),
                            "qty", MmUi.parseNum(q[0], 0.0)), MmUi.user(mmCore));
                    if (MmUi.okOrToast(activity, r)) {
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                }});
            }});
            p.addView(add);
        }
        for (final Map<String, Object> bk : mmCore.live("books")) {
            int out = 0;
            // Counts the issues of this book that are not marked returned; this scans all book
            // issues once per book.
            for (Map<String, Object> bi : mmCore.live("bookIssues")) {
                if (MmUi.str(bk.get("id")).equals(MmUi.str(bi.get("bookId")))
                        && !MmUi.tru(bi.get("returned"))) out++;
            }
            LinearLayout c = Ui.compactCard(activity);
            MmUi.kv(activity, c, MmUi.str(bk.get("title")),
                    (MmUi.dbl(bk.get("qty")) - out) + " / " + MmCore.numStr(bk.get("qty")));
            c.addView(Ui.small(activity, MmUi.str(bk.get("author"))));
            if (canWrite) {
                Button iss = Ui.smallButton(activity,
                        MmUi.S("mm.ma.issue"), Ui.BLUE);
                iss.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    issueDialog(activity, bk);
                }});
                c.addView(iss);
            }
            p.addView(c);
        }
        // Lists only unreturned issues across all books, each with a Return button when writing is
        // allowed.
        for (final Map<String, Object> bi : mmCore.live("bookIssues")) {
            if (MmUi.tru(bi.get("returned"))) continue;
            Map<String, Object> bk = mmCore.get("books", MmUi.str(bi.get("bookId")));
            Map<String, Object> who = mmCore.get("students", MmUi.str(bi.get("borrowerId")));
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity,
                    (bk != null ? MmUi.str(bk.get("title")) : "") + " — "
                    + MmUi.str(who != null ? who.get("name") : bi.get("borrowerId")), 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(bi.get("dateISO")) + " • "
                    + MmUi.S("mm.ma.due") + ": " + MmUi.str(bi.get("dueISO"))));
            if (canWrite) {
                Button ret = Ui.smallButton(activity,
                        MmUi.S("mm.ma.return"), Ui.GREEN);
                ret.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Returns by the issue's own id, not the book id, so only this issue is
                    // closed.
                    MmCore.Result r = mmCore.returnBook(MmUi.str(bi.get("id")), MmUi.user(mmCore));
                    if (MmUi.okOrToast(activity, r)) {
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                }});
                c.addView(ret);
            }
            p.addView(c);
        }

        p.addView(MmUi.section(activity, MmUi.S("mm.ma.leaves")));
        if (canWrite) {
            Button add = Ui.bigButton(activity,
                    "+ " + MmUi.S("mm.ma.leaves"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                leaveDialog(activity);
            }});
            p.addView(add);
        }
        for (Map<String, Object> lv : mmCore.live("leaves")) {
            // A refKind of "staff" resolves against staff, and any other value resolves against
            // students.
            Map<String, Object> who = "staff".equals(MmUi.str(lv.get("refKind")))
                    ? mmCore.get("staff", MmUi.str(lv.get("refId")))
                    : mmCore.get("students", MmUi.str(lv.get("refId")));
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity,
                    (who != null ? MmUi.str(who.get("name")) : "") + " ("
                    + MmUi.str(lv.get("refKind")) + ")", 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(lv.get("fromISO")) + " → "
                    + MmUi.str(lv.get("toISO")) + " • " + MmUi.str(lv.get("reason"))));
            p.addView(c);
        }
        // Wraps the page in a scroll view because the sections together can be taller than the
        // screen.
        return Ui.scroll(activity, p);
    }

    /**
     * Asks the user to pick a student for the given room. It needs at least one student, otherwise
     * it shows a toast and returns. The names array has the same order as students, so the picked
     * index maps straight back to the student id, and the allocation starts today.
     */
    static void allocateDialog(final MainActivity activity,
                               final Map<String, Object> rm) {
        final MmCore mmCore = MmUi.core(activity);
        final List<Map<String, Object>> students = mmCore.live("students");
        if (students.isEmpty()) {
            Ui.toast(activity, MmUi.S("mm.err.student_required"));
            return;
        }
        String[] names = new String[students.size()];
        for (int i = 0; i < students.size(); i++) {
            names[i] = MmUi.str(students.get(i).get("name"));
        }
        MmUi.pickOne(activity, MmUi.S("mm.ma.allocate") + " — "
                + MmUi.str(rm.get("name")), names, new MmUi.PickCb() {
            public void onPick(int i) {
                MmCore.Result r = mmCore.allocateRoom(MmCore.draft(
                        "roomId", MmUi.str(rm.get("id")),
                        "studentId", MmUi.str(students.get(i).get("id")),
                        "fromISO", MmUi.today()), MmUi.user(mmCore));
                if (MmUi.okOrToast(activity, r)) {
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }

    /**
     * Opens a form to record an item given to a student. sel starts at 0, so the first student is
     * used unless the picker changes it. Kind defaults to "book", and an unparseable quantity
     * falls back to 1.0 here, unlike the 0.0 fallback in the room and book forms.
     */
    static void issuanceDialog(final MainActivity activity) {
        final MmCore mmCore = MmUi.core(activity);
        final List<Map<String, Object>> students = mmCore.live("students");
        if (students.isEmpty()) {
            Ui.toast(activity, MmUi.S("mm.err.student_required"));
            return;
        }
        final int[] sel = {0};
        final EditText[] kind = new EditText[1];
        final EditText[] item = new EditText[1];
        final EditText[] qty = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.ma.issuances"), new MmUi.FormBody() {
            public void build(LinearLayout b) {
                String[] names = new String[students.size()];
                for (int i = 0; i < students.size(); i++) {
                    names[i] = MmUi.str(students.get(i).get("name"));
                }
                MmUi.picker(activity, b, MmUi.S("mm.tab.students"),
                        names, sel, null);
                // Kind is a free-text field, so the value sent is whatever is typed, trimmed.
                kind[0] = MmUi.field(activity, b, MmUi.S("mm.category"), "book", false);
                item[0] = MmUi.field(activity, b, MmUi.S("mm.svc.item"), "", false);
                qty[0] = MmUi.field(activity, b, MmUi.S("mm.quantity"), "1", true);
            }
        }, new Runnable() { public void run() {
            MmCore.Result r = mmCore.addIssuance(MmCore.draft(
                    "studentId", MmUi.str(students.get(sel[0]).get("id")),
                    "kind", kind[0].getText().toString().trim(),
                    "item", item[0].getText().toString().trim(),
                    "qty", MmUi.parseNum(qty[0], 1.0),
                    "dateISO", MmUi.today()), MmUi.user(mmCore));
            if (MmUi.okOrToast(activity, r)) {
                MmUi.dismissForm();
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        }});
    }

    /**
     * Issues the given book to a student picked by index. The borrower type is fixed to "student",
     * the issue date is today, and the due date is sent as an empty string.
     */
    static void issueDialog(final MainActivity activity,
                            final Map<String, Object> book) {
        final MmCore mmCore = MmUi.core(activity);
        final List<Map<String, Object>> students = mmCore.live("students");
        if (students.isEmpty()) {
            Ui.toast(activity, MmUi.S("mm.err.student_required"));
            return;
        }
        String[] names = new String[students.size()];
        for (int i = 0; i < students.size(); i++) {
            names[i] = MmUi.str(students.get(i).get("name"));
        }
        MmUi.pickOne(activity, MmUi.S("mm.ma.borrower"), names,
                new MmUi.PickCb() { public void onPick(int i) {
            MmCore.Result r = mmCore.issueBook(MmCore.draft(
                    "bookId", MmUi.str(book.get("id")),
                    "borrowerType", "student",
                    "borrowerId", MmUi.str(students.get(i).get("id")),
                    "dateISO", MmUi.today(), "dueISO", ""),
                    MmUi.user(mmCore));
            if (MmUi.okOrToast(activity, r)) {
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        }});
    }

    /**
     * Opens a leave form for a staff member or a student. kinds and kindNames are index-aligned,
     * so index 0 means staff, and the refId is taken from whichever list rebuildRefs last loaded
     * into people[0].
     */
    static void leaveDialog(final MainActivity activity) {
        final MmCore mmCore = MmUi.core(activity);
        final String[] kinds = {"staff", "student"};
        final String[] kindNames = {MmUi.S("mm.staff"),
                MmUi.S("mm.tab.students")};
        final int[] ki = {0};
        final int[] ri = {0};
        // A one-element array of List holds the current person list so that rebuildRefs can
        // replace it and the save Runnable sees the replacement.
        final List<Map<String, Object>>[] people = new List[1];
        final EditText[] from = new EditText[1];
        final EditText[] to = new EditText[1];
        final EditText[] reason = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.ma.leaves"), new MmUi.FormBody() {
            public void build(final LinearLayout b) {
                // On a kind change, the callback passes ki[0] rather than its own i, and
                // rebuildRefs replaces the person list and resets ri.
                MmUi.picker(activity, b, MmUi.S("mm.category"), kindNames, ki, new MmUi.PickCb() { public void onPick(int i) { rebuildRefs(activity, mmCore, b, ki[0], people, ri); }});
                // The first build uses kind 0 (staff), which matches ki's initial value. It runs
                // after the kind picker is added, so the index-1 insert puts the person row right
                // after it.
                rebuildRefs(activity, mmCore, b, 0, people, ri);
                from[0] = MmUi.field(activity, b, MmUi.S("mm.from") + " (YYYY-MM-DD)", MmUi.today(), false);
                to[0] = MmUi.field(activity, b, MmUi.S("mm.to") + " (YYYY-MM-DD)", MmUi.today(), false);
                reason[0] = MmUi.field(activity, b, MmUi.S("mm.ma.reason"), "", false);
            }
        }, new Runnable() { public void run() {
            // An empty list for the chosen kind stops the save with a not-found toast, and the
            // form stays open.
            if (people[0] == null || people[0].isEmpty()) {
                Ui.toast(activity, MmUi.S("mm.err.not_found"));
                return;
            }
            MmCore.Result r = mmCore.addLeave(MmCore.draft(
                    "refKind", kinds[ki[0]],
                    "refId", MmUi.str(people[0].get(Math.min(ri[0],
                            people[0].size() - 1)).get("id")),
                    "fromISO", from[0].getText().toString().trim(),
                    "toISO", to[0].getText().toString().trim(),
                    "reason", reason[0].getText().toString().trim()), MmUi.user(mmCore));
            if (MmUi.okOrToast(activity, r)) {
                MmUi.dismissForm();
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        }});
    }

    // On a kind change the person picker row is swapped out in place
    // (inserted right after the kind picker) and the selection reset.
    static LinearLayout refHost;
    static void rebuildRefs(final MainActivity activity, final MmCore mmCore,
                            LinearLayout b, int ki,
                            final List<Map<String, Object>>[] people,
                            final int[] ri) {
        // Removes the old container only if it is still a child of this form's layout, so a
        // container left over from an earlier form is never removed from some other parent.
        if (refHost != null && refHost.getParent() == b) b.removeView(refHost);
        refHost = Ui.col(activity);
        // Kind 0 loads staff and any other value loads students, matching the order of kinds in
        // leaveDialog.
        final List<Map<String, Object>> rows = mmCore.live(ki == 0 ? "staff" : "students");
        people[0] = rows;
        // Resets the selection so that an index from the previous list is not applied to the new
        // one.
        ri[0] = 0;
        String[] names = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) names[i] = MmUi.str(rows.get(i).get("name"));
        MmUi.picker(activity, refHost, MmUi.S("mm.name"),
                names, ri, null);
        // Index 1 places the row directly after the first child of b, which in leaveDialog is the
        // kind picker, so the person picker stays above the date and reason fields.
        b.addView(refHost, 1);
    }
}
