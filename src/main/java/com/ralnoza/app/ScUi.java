package com.ralnoza.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Bridge between {@link ScCore} (pure school engine) and the school UI layer.
 * Holds a lazily-built {@link ScCore} per database, plus translation/formatting/permission
 * helpers every school screen shares, so {@code Sc*} screen files stay focused on widgets.
 */
public final class ScUi {

    private ScUi() {}

    /** Cached school core for the given activity's database (rebuilt if the DB changed). */
    private static ScCore core;
    private static SkyDb coreDb;

    /**
     * Compares by reference, so a different SkyDb instance gets a new core, and ensure() runs once
     * per build. The cache is static and shared by every caller.
     */
    public static ScCore core(MainActivity host) {
        if (core == null || coreDb != host.db) {
            core = new ScCore(new ScDbStore(host.db));
            core.ensure();
            coreDb = host.db;
        }
        return core;
    }

    /** The role string mutations are performed under (= the current role's key). */
    public static String user(ScCore school) { return school.currentRole(); }

    public static String S(String key) { return Str.t(key); }

    /** Full-precision money — delegates to the pure core. */
    public static String money(long minor) { return ScCore.fmtFull(minor); }

    public static String str(Object v) { return ScCore.str(v); }
    public static long lng(Object v) { return ScCore.lng(v); }
    public static double dbl(Object v) { return ScCore.dbl(v); }
    public static boolean tru(Object v) { return ScCore.truthy(v); }

    /** Today's date in ISO form. */
    public static String today() { return ScCore.todayISO(); }

    /** Translated label for a role key; unknown roles show as principal. */
    public static String roleName(String roleKey) {
        if ("accountant".equals(roleKey)) return S("sc.role.accountant");
        if ("teacher".equals(roleKey)) return S("sc.role.teacher");
        if ("admission_officer".equals(roleKey)) return S("sc.role.admission_officer");
        if ("auditor".equals(roleKey)) return S("sc.role.auditor");
        return S("sc.role.principal");
    }

    /** All role keys the role switcher offers, in display order. */
    public static final String[] ROLES = ScCore.ROLES;

    /** Map a core {@code Result.error} reason to a localized toast. */
    public static void errToast(MainActivity host, ScCore.Result r) {
        // A null result maps to "sc.err.generic". An error such as "x" looks up "sc.err.x". If the
        // lookup returns the key itself, it is treated as untranslated, and the generic text plus
        // the raw error is shown.
        String err = r == null ? "generic" : str(r.error);
        String key = "sc.err." + err;
        String t = Str.t(key);
        if (t.equals(key)) t = S("sc.err.generic") + ": " + (r == null ? "" : r.error);
        Ui.toast(host, t);
    }

    /** True if {@code r} succeeded; otherwise toast the mapped reason and return false. */
    public static boolean okOrToast(MainActivity host, ScCore.Result r) {
        // A null result counts as failure.
        if (r != null && r.ok) return true;
        errToast(host, r);
        return false;
    }

    /** When the current role cannot write, show a read-only banner so buttons' absence is explained. */
    public static void readonlyBanner(MainActivity host, LinearLayout root, ScCore school) {
        if (!school.canWrite()) {
            TextView b = Ui.text(host, S("sc.readonly") + " — " + roleName(school.currentRole()),
                    13, Ui.ORANGE, true);
            b.setPadding(Ui.dp(host, 12), Ui.dp(host, 6), Ui.dp(host, 12), Ui.dp(host, 2));
            root.addView(b);
        }
    }

    /** Display name for a student id, for compact lists. */
    public static String studentName(ScCore school, String studentId) {
        // Shows "studentNo firstName lastName" joined by single spaces. An unknown id shows the
        // raw id, and a null id shows "".
        Map<String, Object> s = studentId == null ? null : school.get("students", studentId);
        return s == null ? (studentId == null ? "" : studentId) :
                str(s.get("studentNo")) + " " + str(s.get("firstName")) + " " + str(s.get("lastName"));
    }

    /** Display name for a class id. */
    public static String className(ScCore school, String classId) {
        // An unknown id falls back to the raw id, and a null id shows "". The same holds for
        // staffName.
        Map<String, Object> c = classId == null ? null : school.get("classes", classId);
        return c == null ? (classId == null ? "" : classId) : str(c.get("name"));
    }

    /** Display name for a staff id. */
    public static String staffName(ScCore school, String staffId) {
        Map<String, Object> s = staffId == null ? null : school.get("staff", staffId);
        return s == null ? (staffId == null ? "" : staffId) : str(s.get("name"));
    }

    /** The given field of each row, as a list of names. */
    public static List<String> namesOf(List<Map<String, Object>> rows, String field) {
        return MmUi.namesOf(rows, field);
    }
}
