/*
 * Builds the school screens for admissions, students, a single student's profile, and staff with
 * their teaching allocations, each returned as a scrollable page filled from ScCore's live record
 * lists. Every screen gets ScCore through ScUi.core and uses canWrite to decide whether create
 * buttons and action rows appear. Edits go to ScCore methods whose Result is passed to
 * ScUi.okOrToast, and a.refresh() is called only when that returns true. Forms go through
 * MmUi.form with a build callback that fills shared arrays of fields and picker selections, and a
 * submit callback that reads those arrays back.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class ScPeopleScr {

  /**
   * Lists each application, and for writers offers only the moves allowed from its current status.
   * The order is received, screening, interview, approved, then enroll, and reject is available
   * from the first three. For example, an application in "screening" shows Interview and Reject,
   * while an "approved" one shows only Enroll.
   */
  public static View admissions(final MainActivity a){
    a.setHelpKey("sc-admissions");
    final ScCore sc = ScUi.core(a);
    LinearLayout page = Ui.page(a);
    page.addView(MmUi.head(a, ScUi.S("sc.admissions")));
    ScUi.readonlyBanner(a, page, sc);
    if(sc.canWrite()){
      Button nw = Ui.primaryButton(a, "＋ "+ScUi.S("sc.adm.new"));
      nw.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ appForm(a, sc); }});
      page.addView(nw);
    }

    List<Map<String,Object>> apps = sc.live("admissionApplications");
    for(final Map<String,Object> ap : apps){
      LinearLayout card = Ui.card(a);
      card.addView(Ui.text(a, ScUi.str(ap.get("applicationNo"))+" • "
        +ScUi.str(ap.get("firstName"))+" "+ScUi.str(ap.get("lastName")), 16f, Ui.INK, true));
      card.addView(Ui.small(a, ScUi.S("sc.status")+": "+ScUi.str(ap.get("status"))
        +" • "+ScUi.str(ap.get("admissionNo"))+" • "
        +ScUi.str(ap.get("guardianName"))+" "+ScUi.str(ap.get("guardianPhone"))));
      if(sc.canWrite()){
        LinearLayout row = Ui.row(a);
        // Any status outside the five checked below, such as "rejected", matches no branch and
        // gets no buttons.
        String st = ScUi.str(ap.get("status"));
        if("received".equals(st))
          row.addView(act(a, ScUi.S("sc.adm.screening"),
            new Runnable(){public void run(){ move(a, sc, ap, "screening"); }}));
        if("screening".equals(st))
          row.addView(act(a, ScUi.S("sc.adm.interview"),
            new Runnable(){public void run(){ move(a, sc, ap, "interview"); }}));
        if("interview".equals(st))
          row.addView(act(a, ScUi.S("sc.adm.approve"),
            new Runnable(){public void run(){ move(a, sc, ap, "approved"); }}));
        // Passing false gives Reject non-leading chip layout params, because it always follows
        // another action button.
        if("received".equals(st)||"screening".equals(st)||"interview".equals(st))
          row.addView(act(a, ScUi.S("sc.adm.reject"),
            new Runnable(){public void run(){ move(a, sc, ap, "rejected"); }}, false));
        if("approved".equals(st))
          row.addView(act(a, ScUi.S("sc.adm.enroll"), new Runnable(){public void run(){
            // Enrolment passes an empty draft as extra input, so nothing beyond the application id
            // and user is supplied here.
            ScCore.Result r = sc.enrollApplication(ScUi.str(ap.get("id")),
              ScUi.user(sc), ScCore.draft());
            if(ScUi.okOrToast(a, r)) a.refresh();
          }}));
        // The row is attached only when at least one action was added, so cards with no available
        // moves carry no empty row.
        if(row.getChildCount()>0) card.addView(row);
      }
      page.addView(card);
    }
    if(sc.live("admissionApplications").isEmpty())
      page.addView(Ui.label(a, ScUi.S("sc.no.records")));
    return Ui.scroll(a, page);
  }

  /**
   * Convenience overload that treats the button as the leading chip.
   */
  static Button act(final MainActivity a, String label, final Runnable r){
    return act(a, label, r, true);
  }
  /**
   * Wraps the Runnable in a full-size button whose layout params come from Ui.chipLp, with first
   * choosing leading or following spacing.
   */
  static Button act(final MainActivity a, String label, final Runnable r, boolean first){
    Button b = Ui.bigButton(a, label, Ui.BTN_BG);
    b.setLayoutParams(Ui.chipLp(a, first));
    b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ r.run(); }});
    return b;
  }

  /**
   * Requests a status change with an empty reason string; the screen refreshes only when the
   * transition succeeds.
   */
  static void move(final MainActivity a, final ScCore sc, final Map<String,Object> ap, String to){
    ScCore.Result r = sc.transitionApplication(ScUi.str(ap.get("id")), to, ScUi.user(sc), "");
    if(ScUi.okOrToast(a, r)) a.refresh();
  }

  /**
   * Opens the new-application form. The seven fields are stored by fixed index (0 first name
   * through 6 B-Form), and submit reads them back by the same indexes.
   */
  static void appForm(final MainActivity a, final ScCore sc){
    final EditText[] f = new EditText[7];
    // The class list is read once here, so the picker labels and the submit lookup both use this
    // same snapshot.
    final List<Map<String,Object>> cls = sc.live("classes"); final int[] classSel = {0};
    MmUi.form(a, ScUi.S("sc.adm.new"), new MmUi.FormBody(){
      public void build(LinearLayout root){
        f[0]=MmUi.field(a, root, ScUi.S("sc.firstname"), "", false);
        f[1]=MmUi.field(a, root, ScUi.S("sc.lastname"), "", false);
        f[2]=MmUi.field(a, root, ScUi.S("sc.dob"), "", false);
        f[3]=MmUi.field(a, root, ScUi.S("sc.guardian"), "", false);
        f[4]=MmUi.field(a, root, ScUi.S("sc.phone"), "", false);
        f[5]=MmUi.field(a, root, ScUi.S("sc.prevschool"), "", false);
        f[6]=MmUi.field(a, root, "B-Form", "", false);
        MmUi.picker(a, root, ScUi.S("sc.classes"),
          ScSetupScr.withNone(sc, cls, "name"), classSel, null);
      }
    }, new Runnable(){public void run(){
      // Every field is trimmed and sent even when empty. For example, picking the third picker
      // entry (index 2) stores cls.get(1)'s id as classId.
      Map<String,Object> in = ScCore.draft("firstName", f[0].getText().toString().trim(),
        "lastName", f[1].getText().toString().trim(), "dob", f[2].getText().toString().trim(),
        "guardianName", f[3].getText().toString().trim(), "guardianPhone", f[4].getText().toString().trim(),
        "previousSchool", f[5].getText().toString().trim(), "bFormNo", f[6].getText().toString().trim());
      // index 0 of the picker is the "none" entry
      if(classSel[0]>0) in.put("classId", cls.get(classSel[0]-1).get("id"));
      ScCore.Result r = sc.addApplication(in, ScUi.user(sc));
      // dismissForm is called only after a successful save.
      if(ScUi.okOrToast(a, r)){ MmUi.dismissForm(); a.refresh(); }
    }});
  }

  /**
   * Lists students as compact cards; tapping a card pushes that student's profile.
   */
  public static View students(final MainActivity a){
    a.setHelpKey("sc-students");
    final ScCore sc = ScUi.core(a);
    LinearLayout page = Ui.page(a);
    page.addView(MmUi.head(a, ScUi.S("sc.students")));
    page.addView(Ui.small(a, ScUi.S("sc.privacy.note")));
    ScUi.readonlyBanner(a, page, sc);
    if(sc.canWrite()){
      Button nw = Ui.primaryButton(a, "＋ "+ScUi.S("sc.student.new"));
      nw.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ studentForm(a, sc); }});
      page.addView(nw);
    }
    List<Map<String,Object>> sts = sc.live("students");
    for(final Map<String,Object> s : sts){
      LinearLayout card = Ui.compactCard(a);
      card.addView(Ui.text(a, ScUi.str(s.get("studentNo"))+" • "
        +ScUi.str(s.get("firstName"))+" "+ScUi.str(s.get("lastName")), 15f, Ui.INK, true));
      card.addView(Ui.small(a, ScUi.S("sc.status")+": "
        +ScUi.str(s.get("status"))+" • "+ScUi.className(sc, ScUi.str(s.get("classId")))));
      // The screen factory captures the student's id, so each time it is created, the profile
      // looks the record up again by id.
      card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        a.push(new MainActivity.SF(){
          public View create(MainActivity act){ return studentProfile(act, ScUi.str(s.get("id"))); }});
      }});
      page.addView(card);
    }
    if(sc.live("students").isEmpty()) page.addView(Ui.label(a, ScUi.S("sc.no.records")));
    return Ui.scroll(a, page);
  }

  /**
   * Opens the quick add-student form with student number, first name, last name and an optional
   * class.
   */
  static void studentForm(final MainActivity a, final ScCore sc){
    final EditText[] f = new EditText[3];
    final List<Map<String,Object>> cls = sc.live("classes"); final int[] classSel = {0};
    MmUi.form(a, ScUi.S("sc.student.new"), new MmUi.FormBody(){
      public void build(LinearLayout root){
        f[0]=MmUi.field(a, root, ScUi.S("sc.studentno"), "", false);
        f[1]=MmUi.field(a, root, ScUi.S("sc.firstname"), "", false);
        f[2]=MmUi.field(a, root, ScUi.S("sc.lastname"), "", false);
        MmUi.picker(a, root, ScUi.S("sc.classes"),
          ScSetupScr.withNone(sc, cls, "name"), classSel, null);
      }
    }, new Runnable(){public void run(){
      Map<String,Object> in = ScCore.draft("firstName", f[1].getText().toString().trim(),
        "lastName", f[2].getText().toString().trim());
      // A blank student number leaves the key out entirely rather than storing an empty string.
      if(!f[0].getText().toString().trim().isEmpty())
        in.put("studentNo", f[0].getText().toString().trim());
      // The class picker has the same none-first layout as the application form, so index i>0 maps
      // to cls.get(i-1).
      if(classSel[0]>0) in.put("classId", cls.get(classSel[0]-1).get("id"));
      ScCore.Result r = sc.addStudentDirect(in, ScUi.user(sc));
      if(ScUi.okOrToast(a, r)){ MmUi.dismissForm(); a.refresh(); }
    }});
  }

  /**
   * Shows one student's details, guardians, emergency contacts, documents and status history. All
   * of them are resolved from the id on each build.
   */
  public static View studentProfile(final MainActivity a, final String studentId){
    a.setHelpKey("sc-students");
    final ScCore sc = ScUi.core(a);
    LinearLayout page = Ui.page(a);
    Map<String,Object> s = sc.get("students", studentId);
    page.addView(MmUi.head(a, s==null?"":ScUi.str(s.get("studentNo"))));
    // An unknown id gives an empty header and the no-records label, and returns before any field
    // is read from the null record.
    if(s==null){ page.addView(Ui.label(a, ScUi.S("sc.no.records"))); return Ui.scroll(a, page); }
    LinearLayout card = Ui.card(a);
    MmUi.kv(a, card, ScUi.S("sc.name"),
      ScUi.str(s.get("firstName"))+" "+ScUi.str(s.get("lastName")));
    MmUi.kv(a, card, ScUi.S("sc.status"), ScUi.str(s.get("status")));
    MmUi.kv(a, card, ScUi.S("sc.classes"), ScUi.className(sc, ScUi.str(s.get("classId"))));
    MmUi.kv(a, card, ScUi.S("sc.dob"), ScUi.str(s.get("dob")));
    MmUi.kv(a, card, ScUi.S("sc.prevschool"), ScUi.str(s.get("previousSchool")));
    MmUi.kv(a, card, "B-Form", ScUi.str(s.get("bFormNo")));
    page.addView(card);

    page.addView(MmUi.section(a, ScUi.S("sc.guardians")));
    // Guardians are found through link records matching this student, then looked up by
    // guardianId; links to a missing guardian are skipped.
    for(Map<String,Object> l : sc.live("studentGuardians"))
      if(studentId.equals(ScUi.str(l.get("studentId")))){
        Map<String,Object> g = sc.get("guardians", ScUi.str(l.get("guardianId")));
        if(g!=null) page.addView(Ui.label(a, "• "+ScUi.str(g.get("name"))+" ("
          +ScUi.str(g.get("relation"))+") "+ScUi.str(g.get("phone"))));
      }
    page.addView(MmUi.section(a, ScUi.S("sc.emergency")));
    // Emergency contacts and the documents checklist are lists stored on the student record, and
    // each entry is shown as a bullet.
    for(Object em : ScCore.listOf(s.get("emergencyContacts")))
      page.addView(Ui.label(a, "• "+ScUi.str(em)));
    page.addView(MmUi.section(a, ScUi.S("sc.documents")));
    for(Object d : ScCore.listOf(s.get("documentsChecklist")))
      page.addView(Ui.label(a, "• "+ScUi.str(d)));
    page.addView(MmUi.section(a, ScUi.S("sc.history")));
    // History entries are filtered by studentId and shown in the order the live list returns them.
    for(Map<String,Object> h : sc.live("studentStatusHistory"))
      if(studentId.equals(ScUi.str(h.get("studentId"))))
        page.addView(Ui.label(a, "• "+ScUi.str(h.get("fromStatus"))+" → "
          +ScUi.str(h.get("toStatus"))+" • "+ScUi.str(h.get("reason"))));
  // Both status buttons send an empty reason and refresh on success.
  if(sc.canWrite()){
      LinearLayout row = Ui.row(a);
      row.addView(act(a, ScUi.S("sc.status.withdraw"), new Runnable(){public void run(){
        ScCore.Result r = sc.changeStudentStatus(studentId, "withdrawn", ScUi.user(sc), "");
        if(ScUi.okOrToast(a, r)) a.refresh();
      }}));
      row.addView(act(a, ScUi.S("sc.status.promote"), new Runnable(){public void run(){
        ScCore.Result r = sc.changeStudentStatus(studentId, "promoted", ScUi.user(sc), "");
        if(ScUi.okOrToast(a, r)) a.refresh();
      }}, false));
      page.addView(row);
      // Anonymizing a student is only offered to users who can approve.
      if(sc.canApprove()){
        // This button is nested inside the canWrite block, so a user needs write access as well as
        // approval rights to see it.
        Button anon = Ui.bigButton(a, ScUi.S("sc.anonymize"), Ui.BTN_BG);
        anon.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
          ScCore.Result r = sc.anonymizeStudent(studentId, ScUi.user(sc),
            ScUi.user(sc));
          if(ScUi.okOrToast(a, r)) a.refresh();
        }});
        page.addView(anon);
      }
    }
    return Ui.scroll(a, page);
  }

  /**
   * Lists staff with their weekly workload, then every teacher allocation with staff and class ids
   * resolved to display names.
   */
  public static View staff(final MainActivity a){
    a.setHelpKey("sc-staff");
    final ScCore sc = ScUi.core(a);
    LinearLayout page = Ui.page(a);
    page.addView(MmUi.head(a, ScUi.S("sc.staff.alloc")));
    ScUi.readonlyBanner(a, page, sc);
    if(sc.canWrite()){
      // The two create buttons share one row, with the first marked as the leading chip.
      LinearLayout row = Ui.row(a);
      Button ns = Ui.primaryButton(a, "＋ "+ScUi.S("sc.staff.new"));
      ns.setLayoutParams(Ui.chipLp(a, true));
      ns.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ staffForm(a, sc); }});
      row.addView(ns);
      Button na = Ui.primaryButton(a, "＋ "+ScUi.S("sc.alloc.new"));
      na.setLayoutParams(Ui.chipLp(a, false));
      na.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ allocForm(a, sc); }});
      row.addView(na);
      page.addView(row);
    }
    for(Map<String,Object> s : sc.live("staff")){
      LinearLayout card = Ui.compactCard(a);
      card.addView(Ui.text(a, ScUi.str(s.get("name"))+" • "+ScUi.str(s.get("role")),
        15f, Ui.INK, true));
      // The workload figure comes from ScCore.teacherWorkload for that staff id and is labelled as
      // periods per week.
      card.addView(Ui.small(a, ScUi.str(s.get("phone"))+" • "+ScUi.S("sc.workload")
        +": "+sc.teacherWorkload(ScUi.str(s.get("id")))+" "+ScUi.S("sc.periods.week")));
      page.addView(card);
    }
    page.addView(MmUi.section(a, ScUi.S("sc.allocations")));
    for(Map<String,Object> al : sc.live("teacherAllocations"))
      page.addView(Ui.label(a, "• "+ScUi.staffName(sc, ScUi.str(al.get("staffId")))
        +" → "+ScUi.className(sc, ScUi.str(al.get("classId")))
        +" • "+ScUi.lng(al.get("periodsPerWeek"))+" "+ScUi.S("sc.periods.week")));
    return Ui.scroll(a, page);
  }

  /**
   * Opens the add-staff form; the role field is prefilled with "teacher" and can be edited.
   */
  static void staffForm(final MainActivity a, final ScCore sc){
    final EditText[] f = new EditText[4];
    MmUi.form(a, ScUi.S("sc.staff.new"), new MmUi.FormBody(){
      public void build(LinearLayout root){
        f[0]=MmUi.field(a, root, ScUi.S("sc.name"), "", false);
        f[1]=MmUi.field(a, root, ScUi.S("sc.staff.role"), "teacher", false);
        f[2]=MmUi.field(a, root, ScUi.S("sc.phone"), "", false);
        f[3]=MmUi.field(a, root, ScUi.S("sc.qualification"), "", false);
      }
    }, new Runnable(){public void run(){
      ScCore.Result r = sc.addStaff(ScCore.draft("name", f[0].getText().toString().trim(),
        "role", f[1].getText().toString().trim(), "phone", f[2].getText().toString().trim(),
        "qualification", f[3].getText().toString().trim()), ScUi.user(sc));
      if(ScUi.okOrToast(a, r)){ MmUi.dismissForm(); a.refresh(); }
    }});
  }

  /**
   * Opens the allocation form. Unlike the other forms, these pickers have no "none" entry, so each
   * selection index maps straight into its list.
   */
  static void allocForm(final MainActivity a, final ScCore sc){
    final List<Map<String,Object>> staff = sc.live("staff");
    final List<Map<String,Object>> classes = sc.live("classes");
    final List<Map<String,Object>> subjects = sc.live("subjects");
    final int[] staffSel = {0}, classSel = {0}, subjectSel = {0};
    final EditText[] f = new EditText[1];
    MmUi.form(a, ScUi.S("sc.alloc.new"), new MmUi.FormBody(){
      public void build(LinearLayout root){
        MmUi.picker(a, root, ScUi.S("sc.staff.alloc"), pickerNames(staff, "name"), staffSel, null);
        MmUi.picker(a, root, ScUi.S("sc.classes"), pickerNames(classes, "name"), classSel, null);
        MmUi.picker(a, root, ScUi.S("sc.subjects"), pickerNames(subjects, "name"), subjectSel, null);
        f[0]=MmUi.field(a, root, ScUi.S("sc.periods.week"), "", true);
      }
    }, new Runnable(){public void run(){
      // A staff member and a class are both required, so submit stops with a generic error toast
      // if either list is empty.
      if(staff.isEmpty()||classes.isEmpty()){
        Ui.toast(a, ScUi.S("sc.err.generic")); return;
      }
      // For example, staffSel 1 and classSel 0 give staff.get(1) and classes.get(0). The periods
      // value falls back to 0 through parseNum and is stored as a long.
      Map<String,Object> in = ScCore.draft("staffId", staff.get(staffSel[0]).get("id"),
        "classId", classes.get(classSel[0]).get("id"),
        "periodsPerWeek", (long) MmUi.parseNum(f[0], 0));
      // The subject is optional: subjectId is set only when at least one subject exists.
      if(!subjects.isEmpty()) in.put("subjectId", subjects.get(subjectSel[0]).get("id"));
      ScCore.Result r = sc.allocateTeacher(in, ScUi.user(sc));
      if(ScUi.okOrToast(a, r)){ MmUi.dismissForm(); a.refresh(); }
    }});
  }

  /**
   * Builds one picker label per record, in list order, so label index i matches record i. A record
   * whose field is blank uses ScSetupScr.labelOf instead.
   */
  static String[] pickerNames(List<Map<String,Object>> l, String field){
    String[] o = new String[l.size()];
    for(int i=0;i<l.size();i++){ String v = ScUi.str(l.get(i).get(field)); o[i] = v.isEmpty() ? ScSetupScr.labelOf(l.get(i)) : v; }
    return o;
  }
}
