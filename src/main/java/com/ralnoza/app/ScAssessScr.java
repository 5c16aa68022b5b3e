/*
 * Builds the assessment screens: a main page listing questions, online exam attempts, performance
 * analytics and one transcript button per student, plus an answering screen for a single attempt
 * and a transcript view with sharing. Every screen reads maps from the ScCore returned by
 * ScUi.core, using c.live for whole collections and c.get for one record by id. Child screens open
 * through A.push with an SF that builds the view when it is shown. The forms and buttons send
 * their changes to ScCore, pass the returned Result to ScUi.okOrToast, and on success close the
 * form and call A.refresh so the page is rebuilt with the new data.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Screen factories for exams, attempts, analytics and transcripts. */
public class ScAssessScr {

  /** Exams: question bank, online attempts, analytics, transcript launcher. */
  public static View create(final MainActivity A) {
    A.setHelpKey("sc-assess");
    final ScCore c = ScUi.core(A);
    LinearLayout box = Ui.page(A);
    box.addView(MmUi.head(A, ScUi.S("sc.assess")));
    ScUi.readonlyBanner(A, box, c);

    box.addView(MmUi.section(A, ScUi.S("sc.questions")));
    // Each question is shown only as its text and marks, so its options and correct index are not
    // visible on this page.
    for (final Map<String, Object> q : c.live("questions")) {
      box.addView(Ui.label(A, "• " + ScUi.str(q.get("text")) + " ("
          + ScUi.dbl(q.get("marks")) + ")"));
    }
    if (c.canWrite()) {
      Button addQ = Ui.primaryButton(A, "＋ " + ScUi.S("sc.questions"));
      addQ.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { questionForm(A, c); }
      });
      box.addView(addQ);
    }

    box.addView(MmUi.section(A, ScUi.S("sc.online.exam")));
    for (final Map<String, Object> at : c.live("examAttempts")) {
      LinearLayout row = Ui.compactCard(A);
      row.addView(Ui.text(A, ScUi.studentName(c, ScUi.str(at.get("studentId"))),
          15, Ui.INK, true));
      row.addView(Ui.small(A, ScUi.str(at.get("status"))
          + (at.get("obtained") != null ? " • " + ScUi.dbl(at.get("obtained")) + "/"
              + ScUi.dbl(at.get("total")) : "")));
      // A resume button appears only when the user can write and the status string is exactly
      // "in_progress", so finished attempts are listed as plain rows.
      if (c.canWrite() && "in_progress".equals(ScUi.str(at.get("status")))) {
        Button go = Ui.bigButton(A, ScUi.S("sc.online.exam") + " ▶", Ui.BTN_BG);
        go.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { final Map<String, Object> a = at; A.push(new MainActivity.SF() {
            @Override
            public View create(MainActivity aa) { return ScAssessScr.attempt(aa, ScUi.str(a.get("id"))); }}); }});
        row.addView(go);
      }
      box.addView(row);
    }
    if (c.canWrite()) {
      Button startA = Ui.primaryButton(A, "＋ " + ScUi.S("sc.online.exam"));
      startA.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { startForm(A, c); }
      });
      box.addView(startA);
    }

    box.addView(MmUi.section(A, ScUi.S("sc.analytics")));
    // Subjects are labelled by their raw subjectId, not by a name lookup, and percentages are
    // printed through ScUi.dbl.
    Map<String, Object> an = c.performanceAnalytics(null);
    box.addView(Ui.label(A, "pass " + ScUi.dbl(an.get("passRate")) + "% • overall "
        + ScUi.dbl(an.get("overallPercent")) + "%"));
    for (Map<String, Object> s : ScCore.listMaps(an.get("subjects"))) {
      box.addView(Ui.label(A, "• " + ScUi.str(s.get("subjectId")) + " — "
          + ScUi.dbl(s.get("percent")) + "%"));
    }

    box.addView(MmUi.section(A, ScUi.S("sc.transcript")));
    final java.util.List<Map<String, Object>> stuList = c.live("students");
    // Each button's listener keeps its own student map, so a tap opens the transcript for that
    // row's id.
    for (final Map<String, Object> st : stuList) {
      Button tr = Ui.bigButton(A, ScUi.studentName(c, ScUi.str(st.get("id"))), Ui.BTN_BG);
      tr.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { A.push(new MainActivity.SF() {
          @Override
          public View create(MainActivity aa) { return ScAssessScr.transcript(aa, ScUi.str(st.get("id"))); }}); }});
      box.addView(tr);
    }
    return Ui.scroll(A, box);
  }

  /**
   * Builds one card per id in the attempt's questionIds. Each option button sends answerAttempt
   * right away, and tapping again calls answerAttempt again. The submit button sends submitAttempt
   * and refreshes on success.
   */
  public static View attempt(final MainActivity A, final String attemptId) {
    A.setHelpKey("sc-attempt");
    final ScCore c = ScUi.core(A);
    LinearLayout box = Ui.page(A);
    box.addView(MmUi.head(A, ScUi.S("sc.online.exam")));
    final Map<String, Object> at = c.get("examAttempts", attemptId);
    // An unknown attempt id gives a page with only the no-records label, with no submit button.
    if (at == null) { box.addView(Ui.label(A, ScUi.S("sc.no.records"))); return Ui.scroll(A, box); }
    java.util.List<Object> qids = ScCore.listOf(at.get("questionIds"));
    for (Object qid : qids) {
      final Map<String, Object> q = c.get("questions", ScUi.str(qid));
      // Question ids that no longer resolve are skipped without a placeholder, so the card count
      // can be smaller than questionIds.
      if (q == null) continue;
      LinearLayout card = Ui.compactCard(A);
      card.addView(Ui.text(A, ScUi.str(q.get("text")), 15, Ui.INK, true));
      java.util.List<Object> opts = ScCore.listOf(q.get("options"));
      for (int oi = 0; oi < opts.size(); oi++) {
        final int idx = oi;
        // Labels count from 1 but idx counts from 0, so the button "1. Paris" sends answer index
        // 0.
        Button opt = Ui.bigButton(A, (oi + 1) + ". " + ScUi.str(opts.get(oi)), Ui.BTN_BG);
        opt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { if (ScUi.okOrToast(A, c.answerAttempt(attemptId, ScUi.str(q.get("id")), (long) idx, ScUi.user(c)))) Ui.toast(A, "✓"); }});
        card.addView(opt);
      }
      box.addView(card);
    }
    Button submit = Ui.primaryButton(A, ScUi.S("sc.online.exam") + " ✓");
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ScUi.okOrToast(A, c.submitAttempt(attemptId, ScUi.user(c)))) A.refresh();
      }
    });
    box.addView(submit);
    return Ui.scroll(A, box);
  }

  /**
   * Asks ScCore for the student's transcript and shows one line per session. The same text is also
   * collected for printing and sharing.
   */
  public static View transcript(final MainActivity A, final String studentId) {
    A.setHelpKey("sc-transcript");
    final ScCore c = ScUi.core(A);
    LinearLayout box = Ui.page(A);
    box.addView(MmUi.head(A, ScUi.S("sc.transcript")));
    String gsId = null;
    // Only the first grade scale id is kept. With no scales, gsId stays null and is passed to
    // transcript as null.
    for (Map<String, Object> g : c.live("gradeScales")) { if (gsId == null) gsId = ScUi.str(g.get("id")); }
    Map<String, Object> tr = c.transcript(studentId, gsId);
    // When ok is not true, only the no-records label is shown and no share bar is added.
    if (!ScUi.tru(tr.get("ok"))) {
      box.addView(Ui.label(A, ScUi.S("sc.no.records")));
      return Ui.scroll(A, box);
    }
    // The lines list is filled before the share bar is built. The Maker and Runnable read it only
    // when the user prints or shares, so they see every line added below.
    final java.util.List<String> lines = new java.util.ArrayList<String>();
    lines.add(ScUi.str(tr.get("name")) + " • " + ScUi.str(tr.get("studentNo")));
    if (tr.get("boardProfile") != null) {
      Map<String, Object> bp = (Map<String, Object>) tr.get("boardProfile");
      lines.add(ScUi.S("sc.board") + ": " + ScUi.str(bp.get("boardName"))
          + " • " + ScUi.str(bp.get("name")));
      // The board line is shown without the bullet that session lines get.
      box.addView(Ui.label(A, lines.get(lines.size() - 1)));
    }
    for (Map<String, Object> ss : ScCore.listMaps(tr.get("sessions"))) {
      String ln = ScUi.str(ss.get("title")) + " — " + ScUi.dbl(ss.get("obtained")) + "/"
          + ScUi.dbl(ss.get("total")) + " • " + ScUi.dbl(ss.get("percent")) + "% "
          + ScUi.str(ss.get("grade"));
      lines.add(ln);
      box.addView(Ui.label(A, "• " + ln));
    }
    // The TOTAL line goes only into the shared document, not onto the screen.
    lines.add("TOTAL " + ScUi.dbl(tr.get("obtained")) + "/" + ScUi.dbl(tr.get("total"))
        + " • " + ScUi.dbl(tr.get("percent")) + "%");
    box.addView(ShareUi.bar(A, new DocRender.Maker() {
      @Override
      public DocRender.Doc make() {
        return Docs.linesDoc(A, ScUi.S("sc.transcript"), "sc-transcript", lines);
      }
    }, new Runnable() {
      @Override
      public void run() {
        DocRender.shareText(A, ScUi.S("sc.transcript"),
            Docs.linesText(ScUi.S("sc.transcript"), lines));
      }
    }));
    return Ui.scroll(A, box);
  }

  // ── Forms ──────────────────────────────────────────────────────────────────

  static void questionForm(final MainActivity A, final ScCore c) {
    // The subjects list is taken when the form opens. Picker slot 0 is the "none" entry from
    // withNone, so slot k maps to subjects.get(k - 1).
    final java.util.List<Map<String, Object>> subjects = c.live("subjects");
    final int[] subIdx = {0};
    // The fields are filled in build and read in the submit Runnable, in the order text, options,
    // correct number, marks.
    final EditText[] fields = new EditText[4];
    MmUi.form(A, ScUi.S("sc.questions"), new MmUi.FormBody() {
      @Override
      public void build(LinearLayout body) {
        fields[0] = MmUi.field(A, body, ScUi.S("sc.name"), "", false);
        fields[1] = MmUi.field(A, body, ScUi.S("sc.options"), "", false);
        fields[2] = MmUi.field(A, body, ScUi.S("sc.correct.index"), "", true);
        fields[3] = MmUi.field(A, body, ScUi.S("sc.marks"), "", true);
        MmUi.picker(A, body, ScUi.S("sc.subjects"), ScSetupScr.withNone(c, subjects, "name"), subIdx, null);
      }
    }, new Runnable() {
      @Override
      public void run() {
        java.util.List<Object> opts = new java.util.ArrayList<Object>();
        // Options are split on commas, trimmed, and blanks dropped, so "a, ,b" gives [a, b].
        for (String s : fields[1].getText().toString().split(",")) { if (!s.trim().isEmpty()) opts.add(s.trim()); }
        // The user enters a 1-based correct number. Entering 3 stores correctIndex 2, and the 1.0
        // fallback stores 0. The long cast cuts off fractions, so 2.7 gives 1. Type is always
        // "mcq".
        Map<String, Object> q = ScCore.draft("type", "mcq", "text", fields[0].getText().toString().trim(),
            "options", opts, "correctIndex", (long) (MmUi.parseNum(fields[2], 1.0) - 1.0),
            "marks", MmUi.parseNum(fields[3], 1.0));
        if (subIdx[0] > 0) q.put("subjectId", subjects.get(subIdx[0] - 1).get("id"));
        if (ScUi.okOrToast(A, c.addQuestion(q, ScUi.user(c)))) { MmUi.dismissForm(); A.refresh(); }
      }
    });
  }

  static void startForm(final MainActivity A, final ScCore c) {
    // All three lists are taken when the form opens. Picker selections live in the one-element
    // arrays so the listeners can change them.
    final java.util.List<Map<String, Object>> sess = c.live("examSessions");
    final java.util.List<Map<String, Object>> stu = c.live("students");
    final java.util.List<Map<String, Object>> subjects = c.live("subjects");
    final int[] si = {0};
    final int[] stI = {0};
    final int[] sub = {0};
    MmUi.form(A, ScUi.S("sc.online.exam"), new MmUi.FormBody() {
      @Override
      public void build(LinearLayout b) {
        MmUi.picker(A, b, ScUi.S("sc.exams"), ScHrScr.names(sess, "title"), si, null);
        MmUi.picker(A, b, ScUi.S("sc.students"), ScHrScr.names(stu, "firstName"), stI, null);
        MmUi.picker(A, b, ScUi.S("sc.subjects"), ScSetupScr.withNone(c, subjects, "name"), sub, null);
      }
    }, new Runnable() {
      @Override
      public void run() {
        // With no sessions or no students, the submit does nothing and the form stays open.
        if (sess.isEmpty() || stu.isEmpty()) return;
        // The session and student pickers have no "none" entry, so their indexes point straight
        // into sess and stu. Only the subject index is shifted by one.
        Map<String, Object> a = ScCore.draft("examSessionId", sess.get(si[0]).get("id"),
            "studentId", stu.get(stI[0]).get("id"));
        if (sub[0] > 0) a.put("subjectId", subjects.get(sub[0] - 1).get("id"));
        ScCore.Result r = c.startAttempt(a, ScUi.user(c));
        if (ScUi.okOrToast(A, r)) { MmUi.dismissForm(); A.refresh(); }
      }
    });
  }
}
