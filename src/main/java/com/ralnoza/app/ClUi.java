/*
 * Static helpers for the clinic screens: they hand out a shared `ClCore`, turn stored values and
 * codes into localized labels, and build printable documents. `core` keeps one core in static
 * fields and rebuilds it whenever the activity's `db` reference changes; every other helper that
 * takes an activity goes through it. Labels come from `Str.t` lookups, and values are read through
 * `MmCore`'s converters. Each printable is a pair of methods: a `DocRender.Doc` builder and a
 * plain-text builder. The two read the same map keys, but the text version carries fewer fields.
 */
package com.ralnoza.app;

import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Clinic-mode helpers: access to the DB-backed {@link ClCore} (cached per database instance),
 * localized naming, the role banner, and printable documents with their plain-text twins.
 */
public final class ClUi {
    private ClUi() {}

    /**
     * Shared by every caller: the core built most recently, and the exact `db` object it was built
     * for.
     */
    private static ClCore inst;
    private static Object coreFor;

    /** Cached clinic core for this activity's current database instance. */
    public static ClCore core(MainActivity a) {
        // The check is by reference, so any new `db` object rebuilds the core, even one for the
        // same data. The first call builds it because `inst` is null.
        if (inst == null || coreFor != a.db) {
            inst = new ClCore(new ClDbStore(a.db));
            coreFor = a.db;
        }
        // `ensure` runs on every access, on the cached core as well as on a freshly built one.
        inst.ensure();
        return inst;
    }

    /** Current clinic role, used as the acting user. */
    public static String user(ClCore c) { return c.role(); }

    /**
     * Returns whatever `Str.t` gives. `errText` and `statusName` treat a result that is null or
     * equal to the key as a missing translation.
     */
    public static String S(String k) { return Str.t(k); }
    public static String str(Object v) { return MmCore.str(v); }
    public static long lng(Object v) { return MmCore.lng(v); }
    public static String money(long paisa) { return MmCore.fmtFull(paisa); }
    public static long toPaisa(String input) { return ClCore.toPaisa(input); }

    /** Prefill display value for a paisa amount. */
    public static String rsInput(long paisa) {
        // Zero prefills an empty field rather than "0".
        if (paisa == 0) return "";
        // Whole rupees print without decimals: 1500 gives "15". Otherwise the value goes through
        // double division: 1550 gives "15.5" and 1505 gives "15.05".
        return paisa % 100 == 0 ? String.valueOf(paisa / 100) : String.valueOf(paisa / 100.0);
    }

    /** Localized message for a core Result error code. */
    public static String errText(ClCore.Result r, String role) {
        // A null result looks up "cl.err.error".
        String key = "cl.err." + (r != null ? r.error : "error");
        String s = S(key);
        // Falls back to the generic message when the specific code has no translation.
        if (s == null || s.equals(key)) s = S("cl.err.generic");
        // Fills the "{role}" placeholder with the localized role name. With a null role the text
        // is returned unchanged.
        return role != null ? s.replace("{role}", roleName(role)) : s;
    }

    /** Show a localized toast when {@code r} failed; true when it succeeded. */
    public static boolean okOrToast(MainActivity a, ClCore.Result r) {
        // A null result counts as a failure and still produces a toast.
        if (r != null && r.ok) return true;
        // Calling `core(a)` here may rebuild the cached core if the activity's database changed.
        Ui.toast(a, errText(r, core(a).role()));
        return false;
    }

    public static String roleName(String role) {
        // No fallback, so an unknown role shows whatever `Str.t` returns for the missing key.
        return S("cl.role_" + role);
    }

    /** Patient label: "CMRN · Name". */
    public static String patName(ClCore c, String id) {
        Map<String, Object> p = c.findLive("patients", id);
        // Returns a dash when `findLive` finds no patient for the id.
        return p == null ? "—" : str(p.get("cmrn")) + " · " + str(p.get("name"));
    }

    public static String clinicName(ClCore c) {
        String n = str(c.settings().get("clinicName"));
        // An empty clinic-name setting shows the localized generic label instead.
        return n.isEmpty() ? S("cl.clinic") : n;
    }

    public static String methodName(String m) {
        // A missing or empty method is shown as cash.
        return S("cl." + (m == null || m.isEmpty() ? "cash" : m));
    }

    public static String statusName(String s) {
        String key = "cl." + s;
        String v = Str.t(key);
        // Unlike `roleName`, an untranslated status falls back to the raw status string.
        return v != null && !v.equals(key) ? v : s;
    }

    // ===== Role banner (warns when not acting as doctor, offers switching back) =====

    public static void roleBanner(MainActivity a, LinearLayout parent) {
        ClCore c = core(a);
        final String role = c.role();
        LinearLayout ban = Ui.card(a);
        ban.addView(Ui.text(a, S("cl.roleLbl") + ": " + roleName(role), 15f, Ui.INK, true));
        // The warning line and the switch-back button appear only for roles other than doctor.
        if (!"doctor".equals(role)) {
            ban.addView(Ui.text(a, "⚠ " + S("cl.roleWarn"), 13f, Ui.ORANGE, true));
            Button back = Ui.bigButton(a, S("cl.backToDoctor"), Ui.BTN_BG);
            back.setOnClickListener(v -> {
                // The role in effect before the switch is passed as the acting user. `refresh`
                // then redraws, and the banner drops its warning.
                c.setRole("doctor", user(c));
                a.refresh();
            });
            ban.addView(back);
        }
        parent.addView(ban);
    }

    // ===== Rx printable (Doc + plain-text twin) =====

    public static DocRender.Doc rxDoc(ClCore c, Map<String, Object> rx, Map<String, Object> visit) {
        DocRender.Doc doc = new DocRender.Doc();
        Map<String, Object> s = c.settings();
        doc.title = clinicName(c);
        doc.fileBase = "prescription-" + str(rx.get("rxNo"));
        // The qualification is joined with a separator only when it is set.
        doc.meta(str(s.get("doctorName"))
                + (str(s.get("qualification")).isEmpty() ? "" : " · " + str(s.get("qualification"))));
        // The registration line is omitted when the setting is empty.
        if (!str(s.get("registrationNo")).isEmpty()) doc.meta(S("cl.regNo") + ": " + str(s.get("registrationNo")));
        doc.meta(S("cl.prescription") + " " + str(rx.get("rxNo")) + " · " + str(rx.get("dateISO")));
        doc.meta(S("cl.clinicPatient") + ": " + patName(c, str(rx.get("patientId"))));
        if (visit != null) {
            StringBuilder dx = new StringBuilder();
            // Diagnosis texts are joined with "; ": two diagnoses "A" and "B" give "Diagnosis: A;
            // B". The line is skipped when the list is empty.
            for (Map<String, Object> d : ClCore.listMaps(visit.get("diagnoses"))) {
                if (dx.length() > 0) dx.append("; ");
                dx.append(str(d.get("text")));
            }
            if (dx.length() > 0) doc.meta(S("cl.diagnosis") + ": " + dx);
            if (!str(visit.get("followUpDateISO")).isEmpty())
                doc.meta(S("cl.followUpDate") + ": " + str(visit.get("followUpDateISO")));
        }
        DocRender.TableB t = new DocRender.TableB(
                new DocRender.Col(S("cl.medName"), 2.6f, 0),
                new DocRender.Col(S("cl.dose"), 1.0f, 1),
                new DocRender.Col(S("cl.route"), 0.9f, 1),
                new DocRender.Col(S("cl.frequency"), 1.1f, 1),
                new DocRender.Col(S("cl.durationDays"), 0.7f, 1),
                new DocRender.Col(S("cl.qty"), 0.7f, 1));
        // Duration and quantity are rendered as numbers through `lng`. The name cell uses the
        // combined label from `rxLineLabel`.
        for (Map<String, Object> l : ClCore.listMaps(rx.get("lines")))
            t.add(new DocRender.Row(rxLineLabel(l), str(l.get("dose")), str(l.get("route")),
                    str(l.get("frequency")), String.valueOf(lng(l.get("durationDays"))),
                    String.valueOf(lng(l.get("qty")))));
        doc.add(t);
        // The table has no instructions column, so each line that has instructions gets its own
        // "medicine: instructions" meta entry. The entry uses the bare medicine name, not the
        // combined label.
        for (Map<String, Object> l : ClCore.listMaps(rx.get("lines")))
            if (!str(l.get("instructions")).isEmpty())
                doc.meta(str(l.get("medicineName")) + ": " + str(l.get("instructions")));
        // The amendments heading and its entries are added only when at least one amendment
        // exists.
        List<Map<String, Object>> amends = ClCore.listMaps(rx.get("amendments"));
        if (!amends.isEmpty()) {
            doc.meta("— " + S("cl.amendmentsLbl") + " —");
            for (Map<String, Object> a : amends)
                doc.meta(str(a.get("at")) + " · " + str(a.get("text")));
        }
        doc.meta(S("cl.signLbl") + ": " + str(s.get("doctorName")));
        return doc;
    }

    /** "Name strength (form)". */
    public static String rxLineLabel(Map<String, Object> l) {
        // Strength and form are added only when set: "X", "500mg" and "tablet" give "X 500mg
        // (tablet)", and a blank strength gives "X (tablet)".
        String nm = str(l.get("medicineName"));
        if (!str(l.get("strength")).isEmpty()) nm += " " + str(l.get("strength"));
        if (!str(l.get("form")).isEmpty()) nm += " (" + str(l.get("form")) + ")";
        return nm;
    }

    /**
     * Plain-text version of the prescription. It leaves out the doctor's qualification and
     * registration number, diagnoses and amendments, but keeps the follow-up date and the
     * signature line.
     */
    public static String rxText(ClCore c, Map<String, Object> rx, Map<String, Object> visit) {
        StringBuilder b = new StringBuilder();
        Map<String, Object> s = c.settings();
        b.append(clinicName(c)).append('\n');
        b.append(S("cl.prescription")).append(' ').append(str(rx.get("rxNo")))
                .append(" · ").append(str(rx.get("dateISO"))).append('\n');
        b.append(S("cl.clinicPatient")).append(": ").append(patName(c, str(rx.get("patientId")))).append('\n');
        for (Map<String, Object> l : ClCore.listMaps(rx.get("lines"))) {
            b.append("• ").append(rxLineLabel(l));
            // Dose and frequency are skipped when blank.
            if (!str(l.get("dose")).isEmpty()) b.append(" — ").append(str(l.get("dose")));
            if (!str(l.get("frequency")).isEmpty()) b.append(" · ").append(str(l.get("frequency")));
            // Duration and quantity are always written.
            b.append(" × ").append(lng(l.get("durationDays"))).append(' ').append(S("cl.durationDays"));
            b.append(" · ").append(S("cl.qty")).append(' ').append(lng(l.get("qty")));
            // Here instructions go inline in parentheses, unlike the separate meta entries in
            // `rxDoc`.
            if (!str(l.get("instructions")).isEmpty()) b.append(" (").append(str(l.get("instructions"))).append(')');
            b.append('\n');
        }
        if (visit != null && !str(visit.get("followUpDateISO")).isEmpty())
            b.append(S("cl.followUpDate")).append(": ").append(str(visit.get("followUpDateISO"))).append('\n');
        b.append(S("cl.signLbl")).append(": ").append(str(s.get("doctorName")));
        return b.toString();
    }

    // ===== Invoice / receipt / day-close printables =====

    public static DocRender.Doc invoiceDoc(ClCore c, Map<String, Object> inv) {
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = clinicName(c);
        doc.fileBase = "clinic-invoice-" + str(inv.get("invoiceNo"));
        doc.meta(S("cl.invoice") + " " + str(inv.get("invoiceNo")) + " · " + str(inv.get("dateISO")));
        doc.meta(S("cl.clinicPatient") + ": " + patName(c, str(inv.get("patientId"))));
        DocRender.TableB t = new DocRender.TableB(
                new DocRender.Col(S("cl.svcName"), 3.4f, 0),
                new DocRender.Col(S("cl.qty"), 0.8f, 1),
                new DocRender.Col(S("cl.gross"), 1.6f, 2));
        // Line rows show each stored amount. The totals below are read from the invoice's own
        // fields, not summed from these rows.
        for (Map<String, Object> l : ClCore.listMaps(inv.get("lines")))
            t.add(new DocRender.Row(str(l.get("label")), String.valueOf(lng(l.get("qty"))),
                    money(lng(l.get("amountPaisa")))));
        doc.add(t);
        DocRender.Totals tt = new DocRender.Totals();
        tt.add(S("cl.gross"), money(lng(inv.get("grossPaisa"))));
        // Discount and refund rows appear only when positive and are shown with a leading minus
        // sign.
        if (lng(inv.get("discountPaisa")) > 0) tt.add(S("cl.discount"), "− " + money(lng(inv.get("discountPaisa"))));
        tt.add(S("cl.net"), money(lng(inv.get("netPaisa"))));
        tt.add(S("cl.paid"), money(lng(inv.get("paidPaisa"))));
        if (lng(inv.get("refundedPaisa")) > 0) tt.add(S("cl.refunded"), "− " + money(lng(inv.get("refundedPaisa"))));
        // The balance comes from `ClCore.invoiceBalance`, not from a stored field, and is the one
        // row added with `addP` and `DocRender.DARK`.
        tt.addP(S("cl.balance"), money(ClCore.invoiceBalance(inv)), DocRender.DARK);
        doc.add(tt);
        return doc;
    }

    /**
     * Text invoice: it has no date and no refund row, and the discount appears without a minus
     * sign.
     */
    public static String invoiceText(ClCore c, Map<String, Object> inv) {
        StringBuilder b = new StringBuilder();
        b.append(clinicName(c)).append('\n');
        b.append(S("cl.invoice")).append(' ').append(str(inv.get("invoiceNo"))).append('\n');
        b.append(S("cl.clinicPatient")).append(": ").append(patName(c, str(inv.get("patientId")))).append('\n');
        for (Map<String, Object> l : ClCore.listMaps(inv.get("lines")))
            b.append("• ").append(str(l.get("label"))).append(" × ").append(lng(l.get("qty")))
                    .append(" — ").append(money(lng(l.get("amountPaisa")))).append('\n');
        b.append(S("cl.gross")).append(": ").append(money(lng(inv.get("grossPaisa")))).append('\n');
        if (lng(inv.get("discountPaisa")) > 0) b.append(S("cl.discount")).append(": ")
                .append(money(lng(inv.get("discountPaisa")))).append('\n');
        b.append(S("cl.net")).append(": ").append(money(lng(inv.get("netPaisa")))).append('\n');
        b.append(S("cl.paid")).append(": ").append(money(lng(inv.get("paidPaisa")))).append('\n');
        // The balance is the last line, with no trailing newline.
        b.append(S("cl.balance")).append(": ").append(money(ClCore.invoiceBalance(inv)));
        return b.toString();
    }

    public static DocRender.Doc receiptDoc(ClCore c, Map<String, Object> rec) {
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = clinicName(c);
        doc.fileBase = "clinic-receipt-" + str(rec.get("receiptNo"));
        doc.meta(S("cl.receipt") + " " + str(rec.get("receiptNo")) + " · " + str(rec.get("dateISO")));
        // Key-value box; the receipt amount is labelled with the "cl.gross" string.
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(S("cl.clinicPatient"), patName(c, str(rec.get("patientId"))));
        kb.add(S("cl.gross"), money(lng(rec.get("amountPaisa"))));
        kb.add(S("cl.method"), methodName(str(rec.get("method"))));
        kb.add(S("cl.status"), statusName(str(rec.get("status"))));
        doc.add(kb);
        return doc;
    }

    /**
     * Text receipt: it drops the date and the status shown in `receiptDoc`.
     */
    public static String receiptText(ClCore c, Map<String, Object> rec) {
        StringBuilder b = new StringBuilder();
        b.append(clinicName(c)).append('\n');
        b.append(S("cl.receipt")).append(' ').append(str(rec.get("receiptNo"))).append('\n');
        b.append(S("cl.clinicPatient")).append(": ").append(patName(c, str(rec.get("patientId")))).append('\n');
        b.append(S("cl.gross")).append(": ").append(money(lng(rec.get("amountPaisa")))).append('\n');
        b.append(S("cl.method")).append(": ").append(methodName(str(rec.get("method"))));
        return b.toString();
    }

    public static DocRender.Doc dayCloseDoc(ClCore c, Map<String, Object> rep) {
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = clinicName(c);
        doc.fileBase = "clinic-day-close-" + str(rep.get("dateISO"));
        doc.meta(S("cl.dayCloseReport") + " · " + str(rep.get("dateISO")));
        // The income, cost and profit figures come from the nested "profit" map.
        Map<String, Object> p = MmCore.mapOf(rep.get("profit"));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(S("cl.collectionsToday"), money(lng(rep.get("grossCollectionsPaisa"))));
        kb.add(S("cl.netSales"), money(lng(p.get("netSalesPaisa"))));
        kb.add(S("cl.consultInc"), money(lng(p.get("consultationIncomePaisa"))));
        kb.add(S("cl.medInc"), money(lng(p.get("medicineIncomePaisa"))));
        kb.add(S("cl.svcInc"), money(lng(p.get("serviceIncomePaisa"))));
        kb.add(S("cl.cogs"), money(lng(p.get("cogsPaisa"))));
        kb.add(S("cl.expenses"), money(lng(p.get("expensesPaisa"))));
        kb.add(S("cl.profit"), money(lng(p.get("profitPaisa"))));
        // One row per cash session. A null expected, counted or variance value prints as a dash,
        // so a session with no count is not shown as zero.
        for (Map<String, Object> s : ClCore.listMaps(rep.get("sessions")))
            kb.add(S("cl.session") + " " + str(s.get("sessionNo")),
                    S("cl.expectedCash") + " " + (s.get("expectedCashPaisa") == null ? "—" : money(lng(s.get("expectedCashPaisa"))))
                            + " · " + S("cl.countedCash") + " " + (s.get("countedCashPaisa") == null ? "—" : money(lng(s.get("countedCashPaisa"))))
                            + " · " + S("cl.variance") + " " + (s.get("variancePaisa") == null ? "—" : money(lng(s.get("variancePaisa")))));
        doc.add(kb);
        return doc;
    }

    /**
     * Short text summary: collections, net sales, cost of goods and profit only, without the
     * income split, expenses or sessions.
     */
    public static String dayCloseText(ClCore c, Map<String, Object> rep) {
        Map<String, Object> p = MmCore.mapOf(rep.get("profit"));
        StringBuilder b = new StringBuilder();
        b.append(clinicName(c)).append('\n');
        b.append(S("cl.dayCloseReport")).append(" · ").append(str(rep.get("dateISO"))).append('\n');
        b.append(S("cl.collectionsToday")).append(": ").append(money(lng(rep.get("grossCollectionsPaisa")))).append('\n');
        b.append(S("cl.netSales")).append(": ").append(money(lng(p.get("netSalesPaisa")))).append('\n');
        b.append(S("cl.cogs")).append(": ").append(money(lng(p.get("cogsPaisa")))).append('\n');
        b.append(S("cl.profit")).append(": ").append(money(lng(p.get("profitPaisa"))));
        return b.toString();
    }
}
