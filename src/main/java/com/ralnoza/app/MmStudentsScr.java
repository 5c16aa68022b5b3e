/*
 * Builds the madrasa student-management screen, with five tabs for students, classes, attendance,
 * progress and exams, inside one scrollable page. `create` draws the shared header and tab row,
 * then calls exactly one `build*` method chosen by the static `tab` index. Each tab reads records
 * through `MmCore.live` and `get`, and shows add or edit buttons only when `canWrite()` is true.
 * Editors are `MmUi.form` dialogs: a `FormBody` builds the fields, and a `Runnable` sends a draft
 * map to an `MmCore` call. After a successful `Result`, each editor calls `host.refresh()`, which
 * rebuilds the page, so the static fields carry tab, date and class choices across rebuilds.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ============================================================
// STUDENTS / CLASSES / ATTENDANCE / PROGRESS / EXAMS
// ============================================================

public class MmStudentsScr {

  /**
   * Indexes 0 to 4 map, in order, to students, classes, attendance, progress and exams; any value
   * above 3 falls through to the exams branch of `create`.
   */
  static int tab = 0;                // survives tab rebuilds within session
  /**
   * Filled with today by `create` the first time it is null. It is replaced only by the attendance
   * Go button, and only with a 10-character string. It is then compared as text against each
   * attendance record's `dateISO`.
   */
  static String attDate = null;      // YYYY-MM-DD or null=today
  /**
   * Index into the attendance class picker, where 0 is "all" and a value i selects `classes.get(i
   * - 1)`; `buildAttendance` resets it to 0 when fewer classes exist than the stored index needs.
   */
  static int attClassSel = 0;        // 0 = all

  /**
   * Returns the whole screen wrapped in a scroll view. It is rebuilt through `host.refresh()`
   * whenever a tab, date, class filter or saved record changes.
   */
  public static View create(final MainActivity host) {
    host.setHelpKey("mm-students");
    final MmCore c = MmUi.core(host);
    // Sets the date only once per session, so a date chosen on the attendance tab is kept when the
    // page is rebuilt.
    if (attDate == null) attDate = MmUi.today();
    LinearLayout page = Ui.page(host);
    page.addView(MmUi.head(host, MmUi.S("mm.students")));
    TextView priv = Ui.text(host, MmUi.S("mm.privacy.note"),
      13, Ui.ORANGE, false);
    priv.setPadding(Ui.dp(host, 12), Ui.dp(host, 2),
      Ui.dp(host, 12), Ui.dp(host, 6));
    page.addView(priv);
    MmUi.readonlyBanner(host, page, c);
    // Tabs
    String[] names = new String[]{MmUi.S("mm.tab.students"),
      MmUi.S("mm.tab.classes"),
      MmUi.S("mm.tab.attendance"),
      MmUi.S("mm.tab.progress"),
      MmUi.S("mm.tab.exams")};
    LinearLayout tabs = Ui.row(host);
    // The loop bound of 5 must match the length of `names`; a tab added to the array needs the
    // bound and the dispatch below changed together.
    for (int ti = 0; ti < 5; ti++) {
      // Copies the loop index into a final local, because the click listener cannot capture the
      // changing `ti`.
      final int idx = ti;
      Button tb = Ui.bigButton(host, names[ti],
        tab == ti ? Ui.PRIMARY : Ui.BTN_BG);
      tb.setLayoutParams(Ui.rowBtnLp(host));
      tb.setTextSize(13);
      tb.setOnClickListener(new View.OnClickListener() {
        // Only stores the index and asks the host to rebuild, and the rebuild then highlights the
        // new tab and draws its body.
        @Override public void onClick(View v) { tab = idx; host.refresh(); }
      });
      tabs.addView(tb);
    }
    page.addView(tabs);
    // Exactly one tab body is appended below the tab row, chosen by the static `tab` value.
    if (tab == 0) buildStudents(host, page, c);
    else if (tab == 1) buildClasses(host, page, c);
    else if (tab == 2) buildAttendance(host, page, c);
    else if (tab == 3) buildProgress(host, page, c);
    else buildExams(host, page, c);
    return Ui.scroll(host, page);
  }

  // ---------- STUDENTS TAB ----------

  static void buildStudents(final MainActivity host, LinearLayout page,
      final MmCore c) {
    // Read-only users get no add buttons, but still see the lists below.
    if (c.canWrite()) {
      LinearLayout addRow = Ui.row(host);
      Button add = Ui.primaryButton(host, MmUi.S("mm.student.add"));
      add.setLayoutParams(Ui.rowBtnLp(host));
      add.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          studentEditor(host, null);
        }
      });
      addRow.addView(add);
      Button sp = Ui.bigButton(host, MmUi.S("mm.sponsor.add"),
        Ui.BTN_BG);
      sp.setLayoutParams(Ui.rowBtnLp(host));
      sp.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { sponsorEditor(host); }
      });
      addRow.addView(sp);
      page.addView(addRow);
    }
    // `students` comes from `c.live("students")` and is walked twice: once for the cards and once
    // for the arrears list.
    List<Map<String, Object>> students = c.live("students");
    if (students.isEmpty()) {
      page.addView(Ui.label(host, MmUi.S("mm.no.records")));
    }
    for (final Map<String, Object> s : students) {
      // Arrears are computed up to the current year-month from `MmUi.thisYM()`. The same figure is
      // computed again for the arrears section below.
      MmCore.Arrears arr = c.studentArrears(MmUi.str(s.get("id")), MmUi.thisYM());
      LinearLayout card = Ui.compactCard(host);
      LinearLayout top = Ui.row(host);
      LinearLayout info = Ui.col(host);
      info.setLayoutParams(Ui.lpW(1f));
      info.addView(Ui.text(host,
        MmUi.str(s.get("code")) + " — " + MmUi.str(s.get("name")),
        16, Ui.INK, true));
      // An empty `classId` skips the lookup. When the lookup gives null, the line below falls back
      // to the `className` saved on the student record.
      Map<String, Object> cl = MmUi.str(s.get("classId")).isEmpty() ? null
        : c.get("classes", MmUi.str(s.get("classId")));
      info.addView(Ui.small(host,
        MmUi.str(cl != null ? cl.get("name") : s.get("className"))
        + " • " + MmUi.S("mm.student.guardian") + ": "
        + MmUi.str(s.get("guardianName"))));
      top.addView(info);
      // The red arrears label appears only for a positive amount, so zero or credit balances show
      // nothing.
      if (arr.arrearsPaisa > 0) {
        TextView due = Ui.text(host,
          MmUi.S("mm.arrears") + "\n"
          + MmUi.money(arr.arrearsPaisa), 14, Ui.RED, true);
        due.setGravity(Gravity.END);
        top.addView(due);
      }
      card.addView(top);
      // Passes the student id rather than the map, so the dialog rebuilds its data from
      // `MmCore.studentCard`.
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          studentCardDialog(host, MmUi.str(s.get("id")));
        }
      });
      page.addView(card);
    }
    // Arrears list
    page.addView(MmUi.section(host, MmUi.S("mm.arrears.list")));
    // Records whether any student had arrears, so the empty-state label is shown only when the
    // section would otherwise be blank.
    boolean any = false;
    for (Map<String, Object> s : students) {
      MmCore.Arrears arr = c.studentArrears(MmUi.str(s.get("id")), MmUi.thisYM());
      // Skips students with zero or negative arrears. The section lists only students who owe
      // money.
      if (arr.arrearsPaisa <= 0) continue;
      any = true;
      LinearLayout card = Ui.compactCard(host);
      MmUi.kv(host, card, MmUi.str(s.get("name")),
        MmUi.money(arr.arrearsPaisa));
      // `monthsDue` is shown with its own `toString()`, with no formatting added here.
      card.addView(Ui.small(host, arr.monthsDue.toString()));
      page.addView(card);
    }
    if (!any) page.addView(Ui.label(host, MmUi.S("mm.no.records")));
  }

  /**
   * Passing null opens a blank "add" form. Passing a student map pre-fills the fields and saves
   * through `updateSimple` on that record's id. One-element arrays let the `build` callback create
   * widgets that the save `Runnable` later reads.
   */
  static void studentEditor(final MainActivity host, final Map<String, Object> existing) {
    final MmCore c = MmUi.core(host);
    final List<Map<String, Object>> classes = c.live("classes");
    final List<Map<String, Object>> sponsors = c.live("sponsors");
    final EditText[] nameE = new EditText[1];
    final EditText[] guardE = new EditText[1];
    final EditText[] feeE = new EditText[1];
    final EditText[] joinE = new EditText[1];
    // Picker indexes are offset by one, because slot 0 is "none". Index i in a picker means
    // `classes.get(i - 1)` or `sponsors.get(i - 1)`.
    final int[] classSel = new int[]{0};
    final int[] spSel = new int[]{0};
    final CheckBox[] activeCb = new CheckBox[1];
    MmUi.form(host, MmUi.S(existing == null ? "mm.student.add" : "mm.edit"),
      new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          nameE[0] = MmUi.field(host, p, MmUi.S("mm.name"),
            existing != null ? MmUi.str(existing.get("name")) : "", false);
          guardE[0] = MmUi.field(host, p, MmUi.S("mm.student.guardian"),
            existing != null ? MmUi.str(existing.get("guardianName")) : "", false);
          // Preselects the student's current class. If its `classId` is in no live class,
          // `classSel` stays 0, so saving without a new pick stores no class.
          if (existing != null) for (int i = 0; i < classes.size(); i++) if (MmUi.str(classes.get(i).get("id")).equals(MmUi.str(existing.get("classId")))) classSel[0] = i + 1;
          String[] cn = new String[classes.size() + 1];
          cn[0] = MmUi.S("mm.none");
          for (int i = 0; i < classes.size(); i++) cn[i + 1] = MmUi.str(classes.get(i).get("name"));
          MmUi.picker(host, p, MmUi.S("mm.student.class"), cn, classSel, null);
          // The same preselection for the sponsor, with the same +1 offset and the same fallback
          // to "none".
          if (existing != null) for (int i = 0; i < sponsors.size(); i++) if (MmUi.str(sponsors.get(i).get("id")).equals(MmUi.str(existing.get("sponsorId")))) spSel[0] = i + 1;
          String[] sn = new String[sponsors.size() + 1];
          sn[0] = MmUi.S("mm.none");
          for (int i = 0; i < sponsors.size(); i++) sn[i + 1] = MmUi.str(sponsors.get(i).get("name"));
          MmUi.picker(host, p, MmUi.S("mm.student.sponsor"), sn, spSel, null);
          feeE[0] = MmUi.field(host, p, MmUi.S("mm.student.fee"),
            existing != null ? String.valueOf(MmUi.lng(existing.get("monthlyFeePaisa")) / 100.0) : "", true);
          joinE[0] = MmUi.field(host, p, MmUi.S("mm.student.joined")
            + " (YYYY-MM-DD)", existing != null ? MmUi.str(existing.get("joinedISO")) : MmUi.today(), false);
          activeCb[0] = new CheckBox(host);
          activeCb[0].setText(MmUi.S("mm.active"));
          activeCb[0].setTextColor(Ui.INK);
          // New students start active. Existing ones show their stored `active` flag.
          activeCb[0].setChecked(existing == null || MmUi.tru(existing.get("active")));
          p.addView(activeCb[0]);
        }
      },
      new Runnable() {
        @Override public void run() {
          // The class id and a snapshot of its name are saved together. Choosing "none" gives a
          // null id and an empty name, and the student list uses that name when the class lookup
          // returns null.
          String classId = classSel[0] == 0 ? null : MmUi.str(classes.get(classSel[0] - 1).get("id"));
          String className = classSel[0] == 0 ? "" : MmUi.str(classes.get(classSel[0] - 1).get("name"));
          String spId = spSel[0] == 0 ? null : MmUi.str(sponsors.get(spSel[0] - 1).get("id"));
          MmCore.Result r;
          // Both branches send the same field set. They differ only in calling `addStudent`, or
          // calling `updateSimple` keyed by the existing id; each passes `MmUi.user(c)` as the
          // acting user.
          if (existing == null) {
            r = c.addStudent(MmCore.draft(
              "name", nameE[0].getText().toString().trim(),
              "guardianName", guardE[0].getText().toString().trim(),
              "classId", classId, "className", className,
              "sponsorId", spId,
              "monthlyFeePaisa", MmUi.rupeesToPaisa(feeE[0]),
              "joinedISO", joinE[0].getText().toString().trim(),
              "active", activeCb[0].isChecked()), MmUi.user(c));
          } else {
            r = c.updateSimple("students", MmUi.str(existing.get("id")),
              MmCore.draft(
              "name", nameE[0].getText().toString().trim(),
              "guardianName", guardE[0].getText().toString().trim(),
              "classId", classId, "className", className,
              "sponsorId", spId,
              "monthlyFeePaisa", MmUi.rupeesToPaisa(feeE[0]),
              "joinedISO", joinE[0].getText().toString().trim(),
              "active", activeCb[0].isChecked()), MmUi.user(c));
          }
          // The form is dismissed only after a successful result. Otherwise `okOrToast` shows the
          // error and this code leaves the form alone.
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
  }

  /**
   * Only creates sponsors; this screen has no sponsor edit path. The pledge field takes rupees and
   * is stored as `monthlyPledgePaisa`.
   */
  static void sponsorEditor(final MainActivity host) {
    final MmCore c = MmUi.core(host);
    final EditText[] nameE = new EditText[1];
    final EditText[] phoneE = new EditText[1];
    final EditText[] pledgeE = new EditText[1];
    MmUi.form(host, MmUi.S("mm.sponsor.add"), new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          nameE[0] = MmUi.field(host, p, MmUi.S("mm.name"), "", false);
          phoneE[0] = MmUi.field(host, p, MmUi.S("mm.phone"), "", false);
          pledgeE[0] = MmUi.field(host, p, MmUi.S("mm.sponsor.pledge"), "", true);
        }
      },
      new Runnable() {
        @Override public void run() {
          MmCore.Result r = c.addSponsor(MmCore.draft(
            "name", nameE[0].getText().toString().trim(),
            "phone", phoneE[0].getText().toString().trim(),
            "monthlyPledgePaisa", MmUi.rupeesToPaisa(pledgeE[0])), MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
  }

  // Student full profile card dialog
  @SuppressWarnings("unchecked")
  static void studentCardDialog(final MainActivity host, String studentId) {
    // Shows one student's profile in an alert dialog: details, attendance, the latest progress per
    // type, exam results and arrears. For writers it also adds fee and edit buttons. `studentCard`
    // supplies everything except arrears, which come from a separate `studentArrears` call.
    final MmCore c = MmUi.core(host);
    Map<String, Object> card = c.studentCard(studentId, MmUi.thisYM());
    // A null card means the id was not found. The method toasts and opens no dialog.
    if (card == null) { Ui.toast(host, MmUi.S("mm.err.not_found")); return; }
    Map<String, Object> s = MmUi.mapOf(card.get("student"));
    // A final alias of the student map, so the button listeners below can hand it to `feeDialog`
    // and `studentEditor`.
    final Map<String, Object> st = s;
    LinearLayout p = Ui.col(host);
    p.setPadding(Ui.dp(host, 14), Ui.dp(host, 6), Ui.dp(host, 14), Ui.dp(host, 6));
    MmUi.kv(host, p, MmUi.S("mm.student.code"), MmUi.str(s.get("code")));
    MmUi.kv(host, p, MmUi.S("mm.student.class"), MmUi.str(card.get("className")));
    MmUi.kv(host, p, MmUi.S("mm.student.guardian"), MmUi.str(s.get("guardianName")));
    MmUi.kv(host, p, MmUi.S("mm.student.sponsor"), MmUi.str(card.get("sponsorName")));
    Map<String, Object> att = MmUi.mapOf(card.get("attendance"));
    // The percentage comes from the card's `pct` value. The denominator shown is present plus
    // absent plus leave; for example, present 18, absent 1 and leave 1 give "pct% (18/20)".
    MmUi.kv(host, p, MmUi.S("mm.att.pct"),
      MmCore.numStr(att.get("pct")) + "% ("
      + MmCore.numStr(att.get("present")) + "/"
      + (MmUi.lng(att.get("present")) + MmUi.lng(att.get("absent")) + MmUi.lng(att.get("leave"))) + ")");
    Map<String, Object> prog = MmUi.mapOf(card.get("latestProgress"));
    // The three program types are shown in a fixed order, and a type appears only when its latest
    // entry has a `dateISO`.
    for (String t : new String[]{"nazra", "hifz", "nizami"}) {
      Map<String, Object> pr = MmUi.mapOf(prog.get(t));
      // Shows only one detail form per entry: surah with ayah range first, then sabaq, sabqi and
      // manzil when sabaq is set, and otherwise kitab and pages.
      if (pr.get("dateISO") != null) {
        String detail;
        if (!MmUi.str(pr.get("surah")).isEmpty())
          detail = MmUi.str(pr.get("surah")) + " " + MmCore.numStr(pr.get("ayahFrom")) + "–" + MmCore.numStr(pr.get("ayahTo"));
        else if (!MmUi.str(pr.get("sabaq")).isEmpty())
          detail = MmUi.S("mm.progress.sabaq") + ": " + MmUi.str(pr.get("sabaq"))
            + " • " + MmUi.S("mm.progress.sabqi") + ": " + MmUi.str(pr.get("sabqi"))
            + " • " + MmUi.S("mm.progress.manzil") + ": " + MmUi.str(pr.get("manzil"));
        else
          detail = MmUi.str(pr.get("kitab")) + " — " + MmCore.numStr(pr.get("pages"));
        p.addView(Ui.small(host, t + ": " + detail + " ("
          + MmUi.str(pr.get("dateISO")) + ")"));
      }
    }
    for (Map<String, Object> res : MmUi.listOf(card.get("results"))) {
      p.addView(Ui.small(host, MmUi.S("mm.results") + ": "
        + MmUi.str(res.get("title")) + " — " + MmUi.str(res.get("subject"))
        + " " + MmCore.numStr(res.get("obtained")) + "/" + MmCore.numStr(res.get("total"))
        + " (" + MmCore.numStr(res.get("pct")) + "%)"));
    }
    // Arrears come from `studentArrears`, not from the card, using the same current year-month as
    // the students tab.
    MmCore.Arrears arr = c.studentArrears(studentId, MmUi.thisYM());
    MmUi.kv(host, p, MmUi.S("mm.arrears"), MmUi.money(arr.arrearsPaisa));
    // A one-element holder gives the edit listener a final reference to the dialog, so it can
    // close it.
    final AlertDialog[] dh = new AlertDialog[1];
    dh[0] = new AlertDialog.Builder(host)
      .setTitle(MmUi.S("mm.student.card") + " — " + MmUi.str(st.get("name")))
      .setView(Ui.cappedScroll(host, p))
      .setNegativeButton(MmUi.S("mm.cancel"), null).create();
    // The dialog is shown before the action row is added. The row is appended to `p`, which is
    // already inside the dialog, so it appears at the bottom of the scroll.
    dh[0].show();
    if (c.canWrite()) {
      LinearLayout row = Ui.row(host);
      Button feeBtn = Ui.smallButton(host, MmUi.S("mm.fee.record"), Ui.GREEN);
      feeBtn.setLayoutParams(Ui.rowBtnLp(host));
      feeBtn.setOnClickListener(new View.OnClickListener() {
        // The card dialog stays open behind the fee form, unlike the edit path below.
        @Override public void onClick(View v) { feeDialog(host, st); }
      });
      row.addView(feeBtn);
      Button edit = Ui.smallButton(host, MmUi.S("mm.edit"), Ui.BTN_BG);
      edit.setLayoutParams(Ui.rowBtnLp(host));
      edit.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Closes the card first, so the editor is not stacked over stale data. Any exception
          // from the dismiss is swallowed, so the editor still opens.
          try { dh[0].dismiss(); } catch (Exception e) { }
          studentEditor(host, st);
        }
      });
      row.addView(edit);
      p.addView(row);
    }
  }

  /**
   * Pre-fills the current month, the student's monthly fee in rupees and a waiver of 0. Both
   * amounts are converted to paisa before `recordFee`.
   */
  static void feeDialog(final MainActivity host, final Map<String, Object> st) {
    final MmCore c = MmUi.core(host);
    final EditText[] monthE = new EditText[1];
    final EditText[] amtE = new EditText[1];
    final EditText[] waivE = new EditText[1];
    MmUi.form(host, MmUi.S("mm.fee.record") + " — " + MmUi.str(st.get("name")),
      new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          monthE[0] = MmUi.field(host, p, MmUi.S("mm.month"),
            MmUi.thisYM(), false);
          amtE[0] = MmUi.field(host, p, MmUi.S("mm.amount") + " (Rs)",
            String.valueOf(MmUi.lng(st.get("monthlyFeePaisa")) / 100.0), true);
          waivE[0] = MmUi.field(host, p, MmUi.S("mm.fee.waived"), "0", true);
        }
      },
      new Runnable() {
        @Override public void run() {
          final MmCore.Result r = c.recordFee(MmCore.draft(
            "studentId", MmUi.str(st.get("id")),
            "monthISO", monthE[0].getText().toString().trim(),
            "amountPaisa", MmUi.rupeesToPaisa(amtE[0]),
            "waivedPaisa", MmUi.rupeesToPaisa(waivE[0])), MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
            // Open the receipt for the recorded fee
            if (r.extra != null) {
              // Copied into a final local so the anonymous screen factory can capture it.
              final String incId = MmUi.str(r.extra.get("id"));
              host.push(new MainActivity.SF() {
                @Override public View create(MainActivity h) {
                  return MmReceiptScr.create(h, incId);
                }
              });
            }
          }
        }
      });
  }

  // ---------- CLASSES TAB ----------

  static void buildClasses(final MainActivity host, LinearLayout page, final MmCore c) {
    // The class form has a single name field, and the only save path here is `addClass`.
    if (c.canWrite()) {
      Button add = Ui.bigButton(host, MmUi.S("mm.class.add"), Ui.BLUE);
      add.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          final EditText[] nameE = new EditText[1];
          MmUi.form(host, MmUi.S("mm.class.add"), new MmUi.FormBody() {
              @Override public void build(LinearLayout p) {
                nameE[0] = MmUi.field(host, p, MmUi.S("mm.name"), "", false);
              }
            },
            new Runnable() {
              @Override public void run() {
                MmCore.Result r = c.addClass(MmCore.draft(
                  "name", nameE[0].getText().toString().trim()), MmUi.user(c));
                if (MmUi.okOrToast(host, r)) {
                  MmUi.dismissForm();
                  Ui.toast(host, MmUi.S("mm.saved"));
                  host.refresh();
                }
              }
            });
        }
      });
      page.addView(add);
    }
    List<Map<String, Object>> classes = c.live("classes");
    if (classes.isEmpty()) {
      page.addView(Ui.label(host, MmUi.S("mm.no.records")));
    }
    // Counts members by scanning every live student for each class, so the cost grows as classes
    // times students. The `active` flag is not checked, so inactive students are counted too.
    for (Map<String, Object> cl : classes) {
      int count = 0;
      for (Map<String, Object> s : c.live("students")) {
        if (MmUi.str(cl.get("id")).equals(MmUi.str(s.get("classId")))) count++;
      }
      LinearLayout card = Ui.compactCard(host);
      MmUi.kv(host, card, MmUi.str(cl.get("name")),
        count + " " + MmUi.S("mm.tab.students"));
      page.addView(card);
    }
  }

  // ---------- ATTENDANCE TAB ----------

  static void buildAttendance(final MainActivity host, LinearLayout page, final MmCore c) {
    // The date box starts with `attDate`. Go accepts only text exactly 10 characters long, and any
    // other length is ignored without a message.
    LinearLayout dateRow = Ui.row(host);
    final EditText dateEt = Ui.input(host, MmUi.S("mm.date")
      + " (YYYY-MM-DD)", false);
    dateEt.setText(attDate);
    dateRow.addView(dateEt, Ui.lpW(1f));
    Button go = Ui.smallButton(host, MmUi.S("mm.view"), Ui.BLUE);
    go.setLayoutParams(Ui.wrapBtnLp(host));
    go.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String dd = dateEt.getText().toString().trim();
        if (dd.length() == 10) { attDate = dd; host.refresh(); }
      }
    });
    dateRow.addView(go);
    page.addView(dateRow);
    final List<Map<String, Object>> classes = c.live("classes");
    String[] cn = new String[classes.size() + 1];
    cn[0] = MmUi.S("mm.all");
    for (int i = 0; i < classes.size(); i++) cn[i + 1] = MmUi.str(classes.get(i).get("name"));
    // Keeps the stored class index inside the picker range after classes are removed, so
    // `classes.get(attClassSel - 1)` below cannot go out of bounds.
    if (attClassSel > classes.size()) attClassSel = 0;
    final int[] csel = new int[]{attClassSel};
    // Choosing a class stores the index in the static field and rebuilds, so the roster and the
    // status map are recomputed for that filter.
    MmUi.picker(host, page, MmUi.S("mm.student.class"), cn, csel, new MmUi.PickCb() {
      @Override public void onPick(int idx) { attClassSel = idx; host.refresh(); }
    });
    // Existing record for the day, if any
    final Map<String, String> status = new HashMap<String, String>();
    for (Map<String, Object> a : c.live("attendance")) {
      if (attDate.equals(MmUi.str(a.get("dateISO"))) && "student".equals(MmUi.str(a.get("kind")))) {
        status.put(MmUi.str(a.get("refId")), MmUi.str(a.get("status")));
      }
    }
    // The roster holds only active students, narrowed to the selected class when the index is
    // above 0. Any student with no saved record for the day defaults to "present".
    final List<Map<String, Object>> roster = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> s : c.live("students")) {
      if (!MmUi.tru(s.get("active"))) continue;
      if (attClassSel > 0 && !MmUi.str(classes.get(attClassSel - 1).get("id"))
          .equals(MmUi.str(s.get("classId")))) continue;
      roster.add(s);
      if (!status.containsKey(MmUi.str(s.get("id")))) status.put(MmUi.str(s.get("id")), "present");
    }
    if (roster.isEmpty()) page.addView(Ui.label(host, MmUi.S("mm.no.records")));
    for (final Map<String, Object> s : roster) {
      LinearLayout card = Ui.compactCard(host);
      LinearLayout top = Ui.row(host);
      TextView nm = Ui.text(host, MmUi.str(s.get("name")), 16, Ui.INK, true);
      nm.setLayoutParams(Ui.lpW(1f));
      top.addView(nm);
      // Label and colour come from the status in the map, so saved absences show as such when the
      // day is reopened.
      final Button st = Ui.smallButton(host,
        statusLabel(status.get(MmUi.str(s.get("id")))),
        statusColor(status.get(MmUi.str(s.get("id")))));
      st.setLayoutParams(Ui.wrapBtnLp(host));
      st.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Cycles present, absent, leave, then back to present; any other value also goes to
          // present. Changes live only in `status` until Save, and any rebuild first discards
          // them.
          String cur = status.get(MmUi.str(s.get("id")));
          String nxt = "present".equals(cur) ? "absent"
            : ("absent".equals(cur) ? "leave" : "present");
          status.put(MmUi.str(s.get("id")), nxt);
          st.setText(statusLabel(nxt));
          Ui.paintButton(st, statusColor(nxt));
        }
      });
      top.addView(st);
      card.addView(top);
      page.addView(card);
    }
    // Save needs write rights and a non-empty roster. It sends one entry for each shown student
    // only, so students filtered out by class are not included in the save.
    if (c.canWrite() && !roster.isEmpty()) {
      Button save = Ui.primaryButton(host, MmUi.S("mm.att.mark"));
      save.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
          for (Map<String, Object> s : roster) {
            entries.add(MmCore.draft("refId", MmUi.str(s.get("id")),
              "status", status.get(MmUi.str(s.get("id")))));
          }
          // All entries go in one `setAttendance` call for the date and kind "student". On success
          // the page rebuilds and reloads the statuses from storage.
          MmCore.Result r = c.setAttendance(MmCore.draft(
            "dateISO", attDate, "kind", "student", "entries", entries), MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
      page.addView(save);
    }
  }

  /**
   * Maps "absent" and "leave" to their labels. Null or any other text is labelled present,
   * matching the default used for the roster.
   */
  static String statusLabel(String s) {
    if ("absent".equals(s)) return MmUi.S("mm.att.absent");
    if ("leave".equals(s)) return MmUi.S("mm.att.leave");
    return MmUi.S("mm.att.present");
  }
  /**
   * Same fallback as `statusLabel`: unknown or null status is painted green like present.
   */
  static int statusColor(String s) {
    if ("absent".equals(s)) return Ui.RED;
    if ("leave".equals(s)) return Ui.ORANGE;
    return Ui.GREEN;
  }

  // ---------- PROGRESS TAB (Nazra / Hifz / Nizami Sabaq) ----------

  static void buildProgress(final MainActivity host, LinearLayout page, final MmCore c) {
    // The add button is for writers only; the list below is shown to everyone.
    if (c.canWrite()) {
      Button add = Ui.bigButton(host, MmUi.S("mm.progress.add"), Ui.BLUE);
      add.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          progressEditor(host);
        }
      });
      page.addView(add);
    }
    List<Map<String, Object>> recs = c.live("progress");
    // Newest first
    for (int i = recs.size() - 1; i >= 0 && i >= recs.size() - 30; i--) {
      Map<String, Object> r = recs.get(i);
      // A missing student leaves the name blank while the record is still listed.
      Map<String, Object> st = c.get("students", MmUi.str(r.get("studentId")));
      LinearLayout card = Ui.compactCard(host);
      card.addView(Ui.text(host,
        (st != null ? MmUi.str(st.get("name")) : "") + " — " + MmUi.str(r.get("type")),
        15, Ui.INK, true));
      // Unlike the profile card, every non-empty detail form is appended here, so one record can
      // show surah, sabaq and kitab together.
      StringBuilder d = new StringBuilder(MmUi.str(r.get("dateISO")));
      if (!MmUi.str(r.get("surah")).isEmpty())
        d.append(" • ").append(MmUi.str(r.get("surah"))).append(" ")
          .append(MmCore.numStr(r.get("ayahFrom"))).append("–")
          .append(MmCore.numStr(r.get("ayahTo")));
      if (!MmUi.str(r.get("sabaq")).isEmpty())
        d.append(" • ").append(MmUi.S("mm.progress.sabaq"))
          .append(": ").append(MmUi.str(r.get("sabaq")));
      if (!MmUi.str(r.get("kitab")).isEmpty())
        d.append(" • ").append(MmUi.str(r.get("kitab"))).append(" — ")
          .append(MmCore.numStr(r.get("pages")));
      card.addView(Ui.small(host, d.toString()));
      page.addView(card);
    }
    // Checked after the loop, so an empty list shows only the "no records" label.
    if (recs.isEmpty()) page.addView(Ui.label(host, MmUi.S("mm.no.records")));
  }

  /**
   * Needs at least one live student, since the picker has no "none" slot and save reads
   * `students.get(stuSel[0])`. Student and type both default to the first entry, and the date is
   * always today.
   */
  static void progressEditor(final MainActivity host) {
    final MmCore c = MmUi.core(host);
    final List<Map<String, Object>> students = c.live("students");
    if (students.isEmpty()) {
      Ui.toast(host, MmUi.S("mm.err.student_required"));
      return;
    }
    final int[] stuSel = new int[]{0};
    final String[] typeIds = {"nazra", "hifz", "nizami"};
    final String[] typeNames = {MmUi.S("mm.progress.nazra"),
      MmUi.S("mm.progress.hifz"), MmUi.S("mm.progress.nizami")};
    final int[] typeSel = new int[]{0};
    final EditText[] surahE = new EditText[1];
    final EditText[] ayahE = new EditText[1];
    final EditText[] sabaqE = new EditText[1];
    final EditText[] sabqiE = new EditText[1];
    final EditText[] manzilE = new EditText[1];
    final EditText[] kitabE = new EditText[1];
    final EditText[] pagesE = new EditText[1];
    final EditText[] qualE = new EditText[1];
    MmUi.form(host, MmUi.S("mm.progress.add"), new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          String[] sn = new String[students.size()];
          for (int i = 0; i < students.size(); i++) sn[i] = MmUi.str(students.get(i).get("name"));
          MmUi.picker(host, p, MmUi.S("mm.tab.students"), sn, stuSel, null);
          MmUi.picker(host, p, MmUi.S("mm.progress.type"), typeNames, typeSel, null);
          surahE[0] = MmUi.field(host, p, MmUi.S("mm.progress.surah"), "", false);
          // The ayah field takes a "from-to" range as free text, which is parsed on save below.
          ayahE[0] = MmUi.field(host, p, MmUi.S("mm.progress.ayah") + " (1-30)", "", false);
          sabaqE[0] = MmUi.field(host, p, MmUi.S("mm.progress.sabaq"), "", false);
          sabqiE[0] = MmUi.field(host, p, MmUi.S("mm.progress.sabqi"), "", false);
          manzilE[0] = MmUi.field(host, p, MmUi.S("mm.progress.manzil"), "", false);
          kitabE[0] = MmUi.field(host, p, MmUi.S("mm.progress.kitab"), "", false);
          pagesE[0] = MmUi.field(host, p, MmUi.S("mm.progress.pages"), "", true);
          qualE[0] = MmUi.field(host, p, MmUi.S("mm.progress.quality"), "good", false);
        }
      },
      new Runnable() {
        @Override public void run() {
          Map<String, Object> draft = MmCore.draft(
            "studentId", MmUi.str(students.get(stuSel[0]).get("id")),
            "type", typeIds[typeSel[0]],
            "dateISO", MmUi.today(),
            "surah", surahE[0].getText().toString().trim(),
            "sabaq", sabaqE[0].getText().toString().trim(),
            "sabqi", sabqiE[0].getText().toString().trim(),
            "manzil", manzilE[0].getText().toString().trim(),
            "kitab", kitabE[0].getText().toString().trim(),
            "quality", qualE[0].getText().toString().trim());
          // Splits on "-": "5-12" gives ayahFrom 5.0 and ayahTo 12.0, and "7" gives only ayahFrom.
          // A bad number stops parsing silently, so "5-x" keeps ayahFrom 5.0 and has no ayahTo.
          String ar = ayahE[0].getText().toString().trim();
          if (!ar.isEmpty()) {
            String[] parts = ar.split("-");
            try {
              draft.put("ayahFrom", Double.parseDouble(parts[0].trim()));
              if (parts.length > 1) draft.put("ayahTo", Double.parseDouble(parts[1].trim()));
            } catch (Exception ex) { }
          }
          // Pages are added only when typed. `parseNum` falls back to 0.0, so an entry it cannot
          // parse is stored as 0 pages.
          if (!pagesE[0].getText().toString().trim().isEmpty())
            draft.put("pages", MmUi.parseNum(pagesE[0], 0.0));
          MmCore.Result r = c.recordProgress(draft, MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
  }

  // ---------- EXAMS TAB ----------

  static void buildExams(final MainActivity host, LinearLayout page, final MmCore c) {
    // The exams tab lists each exam's title, month and "subject:total" pairs. Tapping an exam
    // opens its results.
    if (c.canWrite()) {
      Button add = Ui.bigButton(host, MmUi.S("mm.exam.add"), Ui.BLUE);
      add.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { examEditor(host); }
      });
      page.addView(add);
    }
    List<Map<String, Object>> exams = c.live("exams");
    if (exams.isEmpty()) page.addView(Ui.label(host, MmUi.S("mm.no.records")));
    // The map is captured final, so the card listener passes the whole exam, subjects included, to
    // `examDetail`.
    for (final Map<String, Object> ex : exams) {
      LinearLayout card = Ui.compactCard(host);
      card.addView(Ui.text(host, MmUi.str(ex.get("title")), 16, Ui.INK, true));
      StringBuilder d = new StringBuilder(MmUi.str(ex.get("monthISO")));
      for (Map<String, Object> sub : MmUi.listOf(ex.get("subjects")))
        d.append(" • ").append(MmUi.str(sub.get("name"))).append(":")
          .append(MmCore.numStr(sub.get("total")));
      card.addView(Ui.small(host, d.toString()));
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { examDetail(host, ex); }
      });
      page.addView(card);
    }
  }

  /**
   * Creates an exam with a title, an optional class, a month and a subject list. Only creation is
   * offered here.
   */
  static void examEditor(final MainActivity host) {
    final MmCore c = MmUi.core(host);
    final List<Map<String, Object>> classes = c.live("classes");
    final int[] classSel = new int[]{0};
    final EditText[] titleE = new EditText[1];
    final EditText[] monthE = new EditText[1];
    final EditText[] subjE = new EditText[1];
    MmUi.form(host, MmUi.S("mm.exam.add"), new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          titleE[0] = MmUi.field(host, p, MmUi.S("mm.campaign.title"), "", false);
          String[] cn = new String[classes.size() + 1];
          cn[0] = MmUi.S("mm.none");
          for (int i = 0; i < classes.size(); i++) cn[i + 1] = MmUi.str(classes.get(i).get("name"));
          MmUi.picker(host, p, MmUi.S("mm.student.class"), cn, classSel, null);
          monthE[0] = MmUi.field(host, p, MmUi.S("mm.month"), MmUi.thisYM(), false);
          subjE[0] = MmUi.field(host, p, MmUi.S("mm.exam.subjects"), "", false);
        }
      },
      new Runnable() {
        @Override public void run() {
          // Subjects are entered as "name:total" pairs separated by commas
          List<Map<String, Object>> subj = new ArrayList<Map<String, Object>>();
          // Each comma-separated part must split into exactly two pieces on ":". For example,
          // "Quran:100, Fiqh:50" gives two subjects, while "Arabic" or "a:b:c" is dropped with no
          // message.
          for (String part : subjE[0].getText().toString().split(",")) {
            String[] kv = part.split(":");
            if (kv.length == 2)
              subj.add(MmCore.draft("name", kv[0].trim(),
                "total", Double.valueOf(MmUi.parseNumStr(kv[1].trim()))));
          }
          MmCore.Result r = c.addExam(MmCore.draft(
            "title", titleE[0].getText().toString().trim(),
            "classId", classSel[0] == 0 ? null
              : MmUi.str(classes.get(classSel[0] - 1).get("id")),
            "monthISO", monthE[0].getText().toString().trim(),
            "subjects", subj), MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
  }

  /**
   * Shows each student's totals, percentage and grade from `examResults` in an alert dialog.
   * Writers also get a marks button, added to the content after the dialog is shown.
   */
  static void examDetail(final MainActivity host, final Map<String, Object> ex) {
    final MmCore c = MmUi.core(host);
    Ui.page(host);
    LinearLayout p = Ui.col(host);
    p.setPadding(Ui.dp(host, 14), Ui.dp(host, 6), Ui.dp(host, 14), Ui.dp(host, 6));
    p.addView(Ui.text(host, MmUi.S("mm.results"), 16, Ui.INK, true));
    // Each result row carries `obtainedTotal`, `maxTotal`, `pct` and `grade`. A student that no
    // longer resolves is listed with a blank name.
    List<Map<String, Object>> results = c.examResults(MmUi.str(ex.get("id")));
    for (Map<String, Object> r : results) {
      Map<String, Object> s = c.get("students", MmUi.str(r.get("studentId")));
      p.addView(Ui.text(host,
        (s != null ? MmUi.str(s.get("name")) : "") + " — "
        + MmCore.numStr(r.get("obtainedTotal")) + "/"
        + MmCore.numStr(r.get("maxTotal")) + " ("
        + MmCore.numStr(r.get("pct")) + "%) — "
        + MmUi.S("mm.grade") + ": " + MmUi.str(r.get("grade")),
        14, Ui.INK, false));
    }
    final AlertDialog[] dh = new AlertDialog[1];
    dh[0] = new AlertDialog.Builder(host)
      .setTitle(MmUi.str(ex.get("title")))
      .setView(Ui.cappedScroll(host, p))
      .setNegativeButton(MmUi.S("mm.cancel"), null).create();
    dh[0].show();
    if (c.canWrite()) {
      Button marks = Ui.bigButton(host, MmUi.S("mm.marks"),
        Ui.BLUE);
      marks.setOnClickListener(new View.OnClickListener() {
        // The results dialog stays open behind the marks form, and `marksEditor` refreshes the
        // host, not this dialog.
        @Override public void onClick(View v) { marksEditor(host, ex); }
      });
      p.addView(marks);
    }
  }

  /**
   * Saves one mark per call, for one chosen student and subject. It lists every live student,
   * whatever the exam's class, and the subject picker shows each subject with its total.
   */
  static void marksEditor(final MainActivity host, final Map<String, Object> ex) {
    final MmCore c = MmUi.core(host);
    final List<Map<String, Object>> students = c.live("students");
    final List<Map<String, Object>> subjects = MmUi.listOf(ex.get("subjects"));
    // Both lists must be non-empty, because the pickers have no "none" slot and save indexes them
    // directly.
    if (students.isEmpty() || subjects.isEmpty()) {
      Ui.toast(host, MmUi.S("mm.no.records"));
      return;
    }
    final int[] stuSel = new int[]{0};
    final int[] subSel = new int[]{0};
    final EditText[] obtE = new EditText[1];
    MmUi.form(host, MmUi.S("mm.marks"), new MmUi.FormBody() {
        @Override public void build(LinearLayout p) {
          String[] sn = new String[students.size()];
          for (int i = 0; i < students.size(); i++) sn[i] = MmUi.str(students.get(i).get("name"));
          MmUi.picker(host, p, MmUi.S("mm.tab.students"), sn, stuSel, null);
          String[] sj = new String[subjects.size()];
          for (int i = 0; i < subjects.size(); i++)
            sj[i] = MmUi.str(subjects.get(i).get("name")) + " / "
              + MmCore.numStr(subjects.get(i).get("total"));
          MmUi.picker(host, p, MmUi.S("mm.category"), sj, subSel, null);
          obtE[0] = MmUi.field(host, p, MmUi.S("mm.marks.obtained"), "", true);
        }
      },
      new Runnable() {
        @Override public void run() {
          // The subject is sent by name, not by index. An empty or unparsable marks field is sent
          // as 0.0 by `parseNum`.
          MmCore.Result r = c.saveMarks(MmCore.draft(
            "examId", MmUi.str(ex.get("id")),
            "studentId", MmUi.str(students.get(stuSel[0]).get("id")),
            "subject", MmUi.str(subjects.get(subSel[0]).get("name")),
            "obtained", MmUi.parseNum(obtE[0], 0.0)), MmUi.user(c));
          if (MmUi.okOrToast(host, r)) {
            MmUi.dismissForm();
            Ui.toast(host, MmUi.S("mm.saved"));
            host.refresh();
          }
        }
      });
  }
}
