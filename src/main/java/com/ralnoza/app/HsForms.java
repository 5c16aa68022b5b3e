/*
 * Builds the Android dialog forms for registering or editing patients, enrolling practitioners,
 * setting practitioner contracts, adding tariff services and recording doctor payments, plus two
 * pickers with a "+" quick-create. Each form method keeps an EditText array that its
 * FormBody.build fills, so the fields exist only after the form is built and before save runs. The
 * save Runnable trims the field text into a draft map with HsCore.draft and passes it to one
 * HsCore operation. On success it dismisses the form, shows a toast, refreshes the activity and,
 * where a callback is given, hands back the saved record's name. Picker choices live in
 * one-element int arrays so the anonymous classes can share and change them.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Shared HS forms and pickers: patients, practitioners, contracts, services and doctor payments.
 */
public final class HsForms {
  /**
   * Only static members; the class is never instantiated.
   */
  private HsForms() {}

  /**
   * The result runs parallel to the list, so index i of a picker label maps back to element i of
   * the list; an empty list gives an empty array.
   */
  static String[] namesOf(List<Map<String, Object>> list, String key) {
    String[] out = new String[list.size()];
    for (int i = 0; i < list.size(); i++) out[i] = HsUi.str(list.get(i).get(key));
    return out;
  }

  /**
   * The pickers below call this with the kinds "patients" and "practitioners".
   */
  static List<Map<String, Object>> live(HsCore core, String kindKey) {
    return core.live(kindKey);
  }

  // ── patient form: new registration, or edit when an existing record is given ──
  public static void patientForm(final MainActivity a, final HsCore c, final Map<String, Object> existing,
      final Consumer<String> doneName) {
    // The slots are filled in build and read back by patientDraft by the same index, so adding or
    // reordering a field means changing both places.
    final EditText[] f = new EditText[12];
    // Index 0 is the empty key and pairs with the "—" label; these keys must stay in the same
    // order as the labels passed to the picker.
    final String[] genderKeys = {"", "male", "female", "other"};
    final int[] gIdx = {0};
    final boolean edit = existing != null;
    final Map<String, Object> g0 = edit ? MmCore.mapOf(existing.get("guardian")) : null;
    // Preselects the stored gender, e.g. stored "female" gives index 2; an unknown or missing
    // value leaves index 0.
    if (edit) for (int i = 0; i < 4; i++) if (genderKeys[i].equals(HsUi.str(existing.get("gender")))) gIdx[0] = i;
    MmUi.FormBody body = new MmUi.FormBody() {
      @Override public void build(LinearLayout col) {
        f[0] = MmUi.field(a, col, HsUi.S("hs.name") + " *", edit ? HsUi.str(existing.get("name")) : "", false);
        f[1] = MmUi.field(a, col, HsUi.S("hs.fatherName"), edit ? HsUi.str(existing.get("fatherOrHusband")) : "", false);
        f[2] = MmUi.field(a, col, HsUi.S("hs.dob"), edit ? HsUi.str(existing.get("dobISO")) : "", false);
        // Age is shown through HsUi.lng only when ageYears is present; otherwise the field starts
        // blank.
        f[3] = MmUi.field(a, col, HsUi.S("hs.age"), edit && existing.get("ageYears") != null ? String.valueOf(HsUi.lng(existing.get("ageYears"))) : "", true);
        MmUi.picker(a, col, HsUi.S("hs.gender"), new String[]{"—", HsUi.S("hs.gender.male"), HsUi.S("hs.gender.female"), HsUi.S("hs.gender.other")}, gIdx, null);
        f[4] = MmUi.field(a, col, HsUi.S("hs.phone"), edit ? HsUi.str(existing.get("phone")) : "", false);
        f[5] = MmUi.field(a, col, HsUi.S("hs.altPhone"), edit ? HsUi.str(existing.get("altPhone")) : "", false);
        f[6] = MmUi.field(a, col, HsUi.S("hs.cnic"), edit ? HsUi.str(existing.get("cnic")) : "", false);
        f[7] = MmUi.field(a, col, HsUi.S("hs.guardian"), edit ? HsUi.str(g0.get("name")) : "", false);
        f[8] = MmUi.field(a, col, HsUi.S("hs.relation"), edit ? HsUi.str(g0.get("relation")) : "", false);
        f[9] = MmUi.field(a, col, HsUi.S("hs.guardianPhone"), edit ? HsUi.str(g0.get("phone")) : "", false);
        f[10] = MmUi.field(a, col, HsUi.S("hs.blood"), edit ? HsUi.str(existing.get("bloodGroup")) : "", false);
        f[11] = MmUi.field(a, col, HsUi.S("hs.address"), edit ? HsUi.str(existing.get("address")) : "", false);
      }
    };
    // Editing goes straight to updatePatient; a new registration may first come back with a
    // duplicate warning and need the user to confirm.
    Runnable save = new Runnable() {
      @Override public void run() {
        Map<String, Object> draft = patientDraft(f, genderKeys, gIdx);
        if (edit) {
          // The edit path has no duplicate check; the record is found by the existing id and the
          // current user is recorded.
          HsCore.Result r = c.updatePatient(HsUi.str(existing.get("id")), draft, HsUi.user(c));
          if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.saved")); a.refresh(); if (doneName != null) doneName.accept(HsUi.str(r.record.get("name"))); }
          return;
        }
        HsCore.Result r = c.registerPatient(draft, HsUi.user(c), false);
        if (r.ok) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.registered") + " " + HsUi.str(r.record.get("mrn"))); a.refresh(); if (doneName != null) doneName.accept(HsUi.str(r.record.get("name"))); return; }
        if ("duplicate_warning".equals(r.error)) {
          // Each reported match becomes one message line in the form "mrn · name · phone".
          List<Map<String, Object>> matches = HsCore.listMaps(r.extra.get("matches"));
          StringBuilder msg = new StringBuilder();
          for (Map<String, Object> m : matches) msg.append(HsUi.str(m.get("mrn"))).append(" · ").append(HsUi.str(m.get("name"))).append(" · ").append(HsUi.str(m.get("phone"))).append('\n');
          new AlertDialog.Builder(a).setTitle(HsUi.S("hs.duplicate.title"))
            .setMessage(HsUi.S("hs.duplicate.warn") + "\n" + msg.toString())
            .setNegativeButton(HsUi.S("hs.cancel"), null)
            .setPositiveButton(HsUi.S("hs.duplicate.proceed"), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int w) {
                // The draft is rebuilt from the fields at click time, and the form is still open
                // because it is dismissed only after this call succeeds.
                HsCore.Result r2 = c.registerPatient(patientDraft(f, genderKeys, gIdx), HsUi.user(c), true);
                if (HsUi.okOrToast(a, r2)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.registered") + " " + HsUi.str(r2.record.get("mrn"))); a.refresh(); if (doneName != null) doneName.accept(HsUi.str(r2.record.get("name"))); }
              }
            }).show();
          return;
        }
        // Any other failure is reported only through okOrToast, and the form stays open.
        HsUi.okOrToast(a, r);
      }
    };
    MmUi.form(a, HsUi.S(edit ? "hs.editPatient" : "hs.newPatient"), body, save);
  }

  /**
   * Every value is trimmed text, including ageYears, which is passed as a string rather than
   * parsed. The guardian fields go in as a nested map.
   */
  private static Map<String, Object> patientDraft(EditText[] f, String[] genderKeys, int[] gIdx) {
    Map<String, Object> guardian = HsCore.draft("name", f[7].getText().toString().trim(),
        "relation", f[8].getText().toString().trim(), "phone", f[9].getText().toString().trim());
    return HsCore.draft("name", f[0].getText().toString().trim(), "fatherOrHusband", f[1].getText().toString().trim(),
        "dobISO", f[2].getText().toString().trim(), "ageYears", f[3].getText().toString().trim(),
        "gender", genderKeys[gIdx[0]], "phone", f[4].getText().toString().trim(),
        "altPhone", f[5].getText().toString().trim(), "cnic", f[6].getText().toString().trim(),
        "bloodGroup", f[10].getText().toString().trim(), "address", f[11].getText().toString().trim(),
        "guardian", guardian);
  }

  // ── doctor form (enrol practitioner) ──
  public static void doctorForm(final MainActivity a, final HsCore c, final Consumer<String> doneName) {
    // All five values go in as trimmed text, with no numeric parsing.
    final EditText[] f = new EditText[5];
    MmUi.FormBody body = new MmUi.FormBody() {
      @Override public void build(LinearLayout col) {
        f[0] = MmUi.field(a, col, HsUi.S("hs.name") + " *", "", false);
        f[1] = MmUi.field(a, col, HsUi.S("hs.specialty"), "", false);
        f[2] = MmUi.field(a, col, HsUi.S("hs.qualification"), "", false);
        f[3] = MmUi.field(a, col, HsUi.S("hs.phone"), "", false);
        f[4] = MmUi.field(a, col, HsUi.S("hs.pmdcNo"), "", false);
      }
    };
    Runnable save = new Runnable() {
      @Override public void run() {
        Map<String, Object> draft = HsCore.draft("name", f[0].getText().toString().trim(),
            "specialty", f[1].getText().toString().trim(), "qualification", f[2].getText().toString().trim(),
            "phone", f[3].getText().toString().trim(), "pmdcNo", f[4].getText().toString().trim());
        HsCore.Result r = c.addPractitioner(draft, HsUi.user(c));
        // Passing the new name to doneName lets a picker's quick-create select the practitioner
        // just added.
        if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.saved")); a.refresh(); if (doneName != null) doneName.accept(HsUi.str(r.record.get("name"))); }
      }
    };
    MmUi.form(a, HsUi.S("hs.newDoctor"), body, save);
  }

  // ── contract form for a practitioner (preselects the active contract's type) ──
  public static void contractForm(final MainActivity a, final HsCore c, final Map<String, Object> p) {
    // Slot 0 holds the share percent, slots 1 to 5 hold rupee amounts and slot 6 holds the
    // effective date.
    final EditText[] f = new EditText[7];
    // Each type's label is looked up as "hs.ctype." plus the type, so a new contract type also
    // needs that string.
    final String[] types = HsCore.CONTRACT_TYPES;
    final int[] tIdx = {0};
    final String[] bases = {"netCollected", "grossCollected"};
    final int[] bIdx = {0};
    final String[] periods = {"month", "session"};
    final int[] pIdx = {0};
    // The contract active today only picks the preselected type; the amounts and percent are not
    // prefilled from it.
    Map<String, Object> cur = c.activeContract(HsUi.str(p.get("id")), MmCore.todayISO());
    // With no active contract, or a type outside CONTRACT_TYPES, the first type stays selected.
    if (cur != null) for (int i = 0; i < types.length; i++) if (types[i].equals(HsUi.str(cur.get("type")))) tIdx[0] = i;
    MmUi.FormBody body = new MmUi.FormBody() {
      @Override public void build(LinearLayout col) {
        col.addView(Ui.small(a, HsUi.S("hs.contract.note")));
        String[] tl = new String[types.length];
        for (int i = 0; i < types.length; i++) tl[i] = HsUi.S("hs.ctype." + types[i]);
        MmUi.picker(a, col, HsUi.S("hs.contractType"), tl, tIdx, null);
        f[0] = MmUi.field(a, col, HsUi.S("hs.sharePct"), "", true);
        MmUi.picker(a, col, HsUi.S("hs.shareBase"), new String[]{HsUi.S("hs.base.netCollected"), HsUi.S("hs.base.grossCollected")}, bIdx, null);
        f[1] = MmUi.field(a, col, HsUi.S("hs.perConsult") + " (Rs)", "", true);
        f[2] = MmUi.field(a, col, HsUi.S("hs.consultFee") + " (Rs)", "", true);
        f[3] = MmUi.field(a, col, HsUi.S("hs.guarantee") + " (Rs)", "", true);
        f[4] = MmUi.field(a, col, HsUi.S("hs.salary") + " (Rs)", "", true);
        f[5] = MmUi.field(a, col, HsUi.S("hs.rent") + " (Rs)", "", true);
        MmUi.picker(a, col, HsUi.S("hs.rentPeriod"), new String[]{HsUi.S("hs.period.month"), HsUi.S("hs.period.session")}, pIdx, null);
        f[6] = MmUi.field(a, col, HsUi.S("hs.effectiveFrom"), MmCore.todayISO(), false);
      }
    };
    Runnable save = new Runnable() {
      @Override public void run() {
        // Type, share base, rent period and date are always sent, even when the chosen type may
        // not use them.
        Map<String, Object> draft = HsCore.draft("practitionerId", p.get("id"), "type", types[tIdx[0]],
            "shareBase", bases[bIdx[0]], "rentPeriod", periods[pIdx[0]],
            "effectiveFromISO", f[6].getText().toString().trim());
        String shareStr = f[0].getText().toString().trim();
        // Text such as "12.5" becomes 12.5. Text that will not parse is stored as the raw string,
        // leaving HsCore to decide whether it is valid.
        if (!shareStr.isEmpty()) { try { draft.put("sharePct", Double.parseDouble(shareStr)); } catch (Exception e) { draft.put("sharePct", shareStr); } }
        // Each rupee amount is converted with HsUi.toPaisa only when entered; blank amounts are
        // left out of the draft, not stored as zero.
        if (!f[1].getText().toString().trim().isEmpty()) draft.put("perConsultPaisa", HsUi.toPaisa(f[1].getText().toString().trim()));
        if (!f[2].getText().toString().trim().isEmpty()) draft.put("consultFeePaisa", HsUi.toPaisa(f[2].getText().toString().trim()));
        if (!f[3].getText().toString().trim().isEmpty()) draft.put("guaranteePaisa", HsUi.toPaisa(f[3].getText().toString().trim()));
        if (!f[4].getText().toString().trim().isEmpty()) draft.put("salaryPaisa", HsUi.toPaisa(f[4].getText().toString().trim()));
        if (!f[5].getText().toString().trim().isEmpty()) draft.put("rentPaisa", HsUi.toPaisa(f[5].getText().toString().trim()));
        HsCore.Result r = c.setContract(draft, HsUi.user(c));
        if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.saved")); a.refresh(); }
      }
    };
    MmUi.form(a, HsUi.S("hs.contract") + " — " + HsUi.str(p.get("name")), body, save);
  }

  // ── service (tariff) form ──
  public static void serviceForm(final MainActivity a, final HsCore c, final Consumer<String> doneName) {
    final EditText[] f = new EditText[4];
    // The keys set both the stored category and the label key "hs.svc." plus the category, and the
    // picker index selects from this array.
    final String[] cats = {"consultation", "lab", "pharmacy", "radiology", "pathology", "procedure", "room", "other"};
    final int[] cIdx = {0};
    MmUi.FormBody body = new MmUi.FormBody() {
      @Override public void build(LinearLayout col) {
        f[0] = MmUi.field(a, col, HsUi.S("hs.name") + " *", "", false);
        f[1] = MmUi.field(a, col, HsUi.S("hs.nameEn"), "", false);
        String[] cl = new String[cats.length];
        for (int i = 0; i < cats.length; i++) cl[i] = HsUi.S("hs.svc." + cats[i]);
        MmUi.picker(a, col, HsUi.S("hs.category"), cl, cIdx, null);
        f[2] = MmUi.field(a, col, HsUi.S("hs.price") + " (Rs)", "", true);
        f[3] = MmUi.field(a, col, HsUi.S("hs.code"), "", false);
      }
    };
    Runnable save = new Runnable() {
      @Override public void run() {
        // Unlike the optional contract amounts, the price is always put in the draft after going
        // through HsUi.toPaisa.
        Map<String, Object> draft = HsCore.draft("name", f[0].getText().toString().trim(),
            "nameEn", f[1].getText().toString().trim(), "category", cats[cIdx[0]],
            "pricePaisa", HsUi.toPaisa(f[2].getText().toString().trim()), "code", f[3].getText().toString().trim());
        HsCore.Result r = c.addService(draft, HsUi.user(c));
        if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.saved")); a.refresh(); if (doneName != null) doneName.accept(HsUi.str(r.record.get("name"))); }
      }
    };
    MmUi.form(a, HsUi.S("hs.newService"), body, save);
  }

  // ── pay doctor ──
  public static void payForm(final MainActivity a, final HsCore c, final Map<String, Object> p) {
    final EditText[] f = new EditText[3];
    // These are stored keys; HsUi.methodName gives the labels in the same order.
    final String[] methods = {"bank", "cash", "card", "mobile"};
    final int[] mIdx = {0};
    MmUi.FormBody body = new MmUi.FormBody() {
      @Override public void build(LinearLayout col) {
        f[0] = MmUi.field(a, col, HsUi.S("hs.amount") + " (Rs) *", "", true);
        String[] ml = new String[methods.length];
        for (int i = 0; i < methods.length; i++) ml[i] = HsUi.methodName(methods[i]);
        MmUi.picker(a, col, HsUi.S("hs.method"), ml, mIdx, null);
        // The payment date defaults to today but can be edited as text.
        f[1] = MmUi.field(a, col, HsUi.S("hs.date"), MmCore.todayISO(), false);
        f[2] = MmUi.field(a, col, HsUi.S("hs.notes"), "", false);
      }
    };
    Runnable save = new Runnable() {
      @Override public void run() {
        // The payment is tied to the practitioner this form was opened for.
        Map<String, Object> draft = HsCore.draft("practitionerId", p.get("id"),
            "amountPaisa", HsUi.toPaisa(f[0].getText().toString().trim()), "method", methods[mIdx[0]],
            "dateISO", f[1].getText().toString().trim(), "note", f[2].getText().toString().trim());
        HsCore.Result r = c.recordDoctorPayment(draft, HsUi.user(c));
        if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); Ui.toast(a, HsUi.S("hs.saved")); a.refresh(); }
      }
    };
    MmUi.form(a, HsUi.S("hs.payDoctor") + " — " + HsUi.str(p.get("name")), body, save);
  }

  // ── pickers with "+" quick-create ──
  public static Button patientPicker(final MainActivity a, final HsCore c, LinearLayout col,
      final int[] idx, final List<Map<String, Object>> holder) {
    // The holder is filled before the picker is built, so the index lines up with the list even
    // before the supplier runs.
    holder.clear(); holder.addAll(live(c, "patients"));
    // The supplier reloads the holder each time it is called and returns names in the same order,
    // so idx[0] still points at the matching map. The "+" action opens a new patient form and
    // passes its callback as doneName, which receives the new patient's name.
    return MmUi.pickerAdd(a, col, HsUi.S("hs.patient"),
        new Supplier<String[]>() { @Override public String[] get() { holder.clear(); holder.addAll(live(c, "patients")); return namesOf(holder, "name"); } },
        idx, null, new MmUi.AddCreate() { @Override public void create(final Consumer<String> onCreated) { patientForm(a, c, null, onCreated); } });
  }

  public static Button doctorPicker(final MainActivity a, final HsCore c, LinearLayout col,
      final int[] idx, final List<Map<String, Object>> holder) {
    // Same pattern as the patient picker, using practitioners and the practitioner form for
    // quick-create.
    holder.clear(); holder.addAll(live(c, "practitioners"));
    return MmUi.pickerAdd(a, col, HsUi.S("hs.doctor"),
        new Supplier<String[]>() { @Override public String[] get() { holder.clear(); holder.addAll(live(c, "practitioners")); return namesOf(holder, "name"); } },
        idx, null, new MmUi.AddCreate() { @Override public void create(final Consumer<String> onCreated) { doctorForm(a, c, onCreated); } });
  }

  /** Convenience holders used together with the pickers above. */
  public static List<Map<String, Object>> newHolder() { return new ArrayList<Map<String, Object>>(); }
}
