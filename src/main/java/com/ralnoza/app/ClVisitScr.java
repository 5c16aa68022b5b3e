/*
 * Builds the scrollable workspace for one encounter. From top to bottom it shows a header and an
 * allergy banner, then either editable vitals, diagnoses and note (for a draft) or a locked record
 * with addenda, then the prescription block and the billing block. Most actions call a ClCore
 * method and, when ClUi.okOrToast accepts the result, call MainActivity.refresh to rebuild the
 * screen from live data. Diagnoses are edited in a local list that is written only on save or
 * sign-off. Each dialog gathers form input and sends a single ClCore call on submit.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Visit workspace — vitals → diagnoses → note → prescription
 * (with prescribe-time alerts + overrides) → dispense → invoice → collect.
 */
public class ClVisitScr {

  @SuppressWarnings("unchecked")
  public static View create(MainActivity a, String encounterId) {
    a.setHelpKey("cl-visit");
    ClCore cl = ClUi.core(a);
    // If no live encounter has this id, the page shows only the "none" message and returns early.
    // No clinical, prescription or billing sections are built in that case.
    Map<String, Object> enc = cl.findLive("encounters", encounterId);
    LinearLayout p = Ui.page(a);
    if (enc == null) {
      p.addView(Ui.small(a, ClUi.S("cl.none")));
      return Ui.scroll(a, p);
    }
    String patientId = ClUi.str(enc.get("patientId"));
    // Only the exact status "draft" counts as editable. Every other status, including closed,
    // takes the read-only branch below.
    boolean draft = "draft".equals(ClUi.str(enc.get("status")));
    p.addView(MmUi.head(a, ClUi.str(enc.get("visitNo")) + " · " + ClUi.patName(cl, patientId)));
    ClUi.roleBanner(a, p);
    p.addView(Ui.small(a, ClUi.statusName(ClUi.str(enc.get("status"))) + " · " + ClUi.str(enc.get("dateISO"))));
    // Persistent allergy banner (or explicit Unknown state).
    Map<String, Object> sc = cl.safetyContext(patientId);
    // There are three outcomes. A non-empty allergy list gives a red banner joining the substances
    // with commas. An empty list gives an orange "unknown" banner unless both nkdaKnown and
    // nkdaStatus are truthy. When both are truthy, no banner is shown.
    List<Map<String, Object>> allergies = ClCore.listMaps(sc.get("activeAllergies"));
    if (!allergies.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (Map<String, Object> ap : allergies) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(ClUi.str(ap.get("substance")));
      }
      p.addView(Ui.text(a, "⚠ " + ClUi.S("cl.allergyBanner") + ": " + sb, 14, Ui.RED, true));
    } else if (!MmCore.truthy(sc.get("nkdaKnown")) || !MmCore.truthy(sc.get("nkdaStatus"))) {
      p.addView(Ui.text(a, "⚠ " + ClUi.S("cl.allergyUnknown"), 13, Ui.ORANGE, true));
    }
    // Editable inputs
    final EditText[] cc = new EditText[9]; // complaint, bp, pulse, temp, spo2, wt, rr, note, followup
    // This is a mutable copy of the stored diagnoses. Adding and removing entries on screen
    // changes only this list until saveDraft sends it.
    List<Map<String, Object>> diags = new ArrayList<>(ClCore.listMaps(enc.get("diagnoses")));
    if (draft) {
      LinearLayout vit = Ui.card(a);
      cc[0] = MmUi.field(a, vit, ClUi.S("cl.chiefComplaint"), ClUi.str(enc.get("chiefComplaint")), false);
      Map<String, Object> vt = MmCore.mapOf(enc.get("vitals"));
      LinearLayout r1 = Ui.row(a);
      cc[1] = MmUi.field(a, r1, ClUi.S("cl.bp"), ClUi.str(vt.get("bp")), false);
      cc[2] = MmUi.field(a, r1, ClUi.S("cl.pulse"), ClUi.str(vt.get("pulse")), false);
      vit.addView(r1);
      LinearLayout r2 = Ui.row(a);
      cc[3] = MmUi.field(a, r2, ClUi.S("cl.temp"), ClUi.str(vt.get("tempF")), false);
      cc[4] = MmUi.field(a, r2, ClUi.S("cl.spo2"), ClUi.str(vt.get("spo2")), false);
      vit.addView(r2);
      LinearLayout r3 = Ui.row(a);
      cc[5] = MmUi.field(a, r3, ClUi.S("cl.weight"), ClUi.str(vt.get("weightKg")), false);
      cc[6] = MmUi.field(a, r3, ClUi.S("cl.respRate"), ClUi.str(vt.get("respRate")), false);
      vit.addView(r3);
      // Gives the six vitals fields equal weight, so each pair of fields shares its row evenly.
      for (int i = 1; i <= 6; i++) cc[i].setLayoutParams(Ui.lpW(1f));
      p.addView(vit);
      // Diagnoses
      p.addView(MmUi.section(a, ClUi.S("cl.diagnosis")));
      final LinearLayout dxBox = Ui.col(a);
      p.addView(dxBox);
      // The first render shows the stored diagnoses. Every later add or remove calls renderDiags
      // again on the same box so the list is redrawn from the current list.
      ClVisitScr.renderDiags(a, dxBox, diags);
      final EditText dxTxt = Ui.input(a, ClUi.S("cl.diagnosis"), false);
      final EditText dxCode = Ui.input(a, ClUi.S("cl.icd10"), false);
      p.addView(dxTxt);
      p.addView(dxCode);
      LinearLayout dxRow = Ui.row(a);
      // One button per favourite diagnosis. Tapping it appends a copy of that favourite's text and
      // code to the local list; it saves nothing until the draft is saved.
      for (final Map<String, Object> fd : cl.live("favoriteDiagnoses")) {
        Button b = Ui.bigButton(a, "★ " + ClUi.str(fd.get("text")), Ui.BTN_BG);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          diags.add(ClCore.draft("text", ClUi.str(fd.get("text")), "icd10", ClUi.str(fd.get("icd10"))));
          ClVisitScr.renderDiags(a, dxBox, diags);
        }});
        dxRow.addView(b);
      }
      p.addView(dxRow);
      Button addDx = Ui.bigButton(a, "+ " + ClUi.S("cl.diagnosis"), Ui.BTN_BG);
      addDx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        String t = dxTxt.getText().toString().trim();
        // A blank diagnosis text is ignored. The ICD-10 code is optional and is stored as an empty
        // string when left blank.
        if (t.isEmpty()) return;
        diags.add(ClCore.draft("text", t, "icd10", dxCode.getText().toString().trim()));
        // The inputs are cleared only after the entry is added, so a rejected blank entry keeps
        // whatever code was typed.
        dxTxt.setText(""); dxCode.setText("");
        ClVisitScr.renderDiags(a, dxBox, diags);
      }});
      p.addView(addDx);
      Button saveFav = Ui.bigButton(a, "★ " + ClUi.S("cl.addFavDiagnosis"), Ui.BTN_BG);
      saveFav.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        String t = dxTxt.getText().toString().trim();
        if (t.isEmpty()) return;
        // Stores the typed diagnosis as a clinic favourite. It does not add it to this visit and
        // does not clear the inputs; on success it only shows a toast.
        ClCore.Result r = cl.addFavoriteDiagnosis(ClCore.draft("text", t, "icd10", dxCode.getText().toString().trim()), ClUi.user(cl));
        if (ClUi.okOrToast(a, r)) Ui.toast(a, "★ " + t);
      }});
      p.addView(saveFav);
      cc[7] = MmUi.field(a, p, ClUi.S("cl.clinicalNote"), ClUi.str(enc.get("noteText")), false);
      cc[8] = MmUi.field(a, p, ClUi.S("cl.followUpDate") + " (YYYY-MM-DD)", ClUi.str(enc.get("followUpDateISO")), false);
      Button save = Ui.primaryButton(a, ClUi.S("cl.saveDraft"));
      save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // If the save is rejected, okOrToast shows the error and the screen stays as it is, so the
        // typed values are not lost to a refresh.
        if (!ClUi.okOrToast(a, ClVisitScr.saveDraft(cl, encounterId, cc, diags))) return;
        Ui.toast(a, ClUi.S("cl.draftSaved"));
        a.refresh();
      }});
      p.addView(save);
      if (cl.canWriteClinical()) {
        Button sign = Ui.primaryButton(a, ClUi.S("cl.signOff"));
        sign.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          // save first, then sign
          if (!ClUi.okOrToast(a, ClVisitScr.saveDraft(cl, encounterId, cc, diags))) return;
          // Signing runs only after the save above succeeded, so the signed encounter holds what
          // is on screen at that moment. A failed save means nothing is signed.
          ClCore.Result r = cl.signEncounter(encounterId, ClUi.user(cl));
          if (ClUi.okOrToast(a, r)) a.refresh();
        }});
        p.addView(sign);
      }
    } else {
      // Read-only record + addenda + close
      LinearLayout ro = Ui.card(a);
      MmUi.kv(a, ro, ClUi.S("cl.chiefComplaint"), ClUi.str(enc.get("chiefComplaint")));
      Map<String, Object> vt = MmCore.mapOf(enc.get("vitals"));
      // Vitals are shown as a single line with blood pressure, pulse and temperature only. The
      // other stored vitals are not shown in the read-only card.
      MmUi.kv(a, ro, ClUi.S("cl.bp"), ClUi.str(vt.get("bp")) + " · " + ClUi.S("cl.pulse") + " " + ClUi.str(vt.get("pulse")) + " · " + ClUi.str(vt.get("tempF")) + "°F");
      StringBuilder dx = new StringBuilder();
      // Reads diagnoses straight from the encounter record, not from the local list, and joins
      // their texts with semicolons.
      for (Map<String, Object> d : ClCore.listMaps(enc.get("diagnoses"))) {
        if (dx.length() > 0) dx.append("; ");
        dx.append(ClUi.str(d.get("text")));
      }
      MmUi.kv(a, ro, ClUi.S("cl.diagnosis"), dx.toString());
      MmUi.kv(a, ro, ClUi.S("cl.clinicalNote"), ClUi.str(enc.get("noteText")));
      MmUi.kv(a, ro, ClUi.S("cl.signedBy"), ClUi.str(enc.get("signedBy")));
      p.addView(ro);
      p.addView(Ui.small(a, ClUi.S("cl.noteLocked")));
      // Each addendum is listed with its "at" value and text, in stored order, under the lock
      // notice.
      for (Map<String, Object> am : ClCore.listMaps(enc.get("amendments"))) {
        p.addView(Ui.small(a, "+ " + ClUi.str(am.get("at")) + " · " + ClUi.str(am.get("text"))));
      }
      if (cl.canWriteClinical()) {
        Button amend = Ui.bigButton(a, "+ " + ClUi.S("cl.addAddendum"), Ui.BTN_BG);
        amend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          // The reason form collects the addendum text. The addendum is saved, and the screen
          // refreshed, only if ClCore accepts it.
          MmUi.reasonForm(a, ClUi.S("cl.addAddendum"), ClUi.S("cl.clinicalNote"), new java.util.function.Consumer<String>() { public void accept(String txt) {
            ClCore.Result r = cl.addEncounterAddendum(encounterId, txt, ClUi.user(cl));
            if (ClUi.okOrToast(a, r)) a.refresh();
          }});
        }});
        p.addView(amend);
      }
      // The close button is offered for any non-draft status except "closed", and only to users
      // who can write clinical records.
      if (!"closed".equals(ClUi.str(enc.get("status"))) && cl.canWriteClinical()) {
        Button close = Ui.bigButton(a, ClUi.S("cl.closeVisit"), Ui.BTN_BG);
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          ClCore.Result r = cl.closeEncounter(encounterId, ClUi.user(cl));
          if (ClUi.okOrToast(a, r)) a.refresh();
        }});
        p.addView(close);
      }
    }
    // The prescription and billing blocks are built for both draft and signed encounters. Their
    // own role and status checks decide which buttons appear.
    rxBlock(a, p, cl, enc, patientId, draft);
    billBlock(a, p, cl, enc, patientId);
    return Ui.scroll(a, p);
  }

  /**
   * Builds one partial update from the form. Complaint and vitals are always sent. Diagnoses, note
   * and follow-up date are added only when the user can write clinical records, so other roles can
   * save vitals without touching those fields.
   */
  private static ClCore.Result saveDraft(ClCore cl, String id, EditText[] cc, List<Map<String, Object>> diags) {
    Map<String, Object> p = ClCore.draft(
      "chiefComplaint", cc[0].getText().toString().trim(),
      "vitals", ClCore.draft("bp", cc[1].getText().toString().trim(), "pulse", cc[2].getText().toString().trim(), "tempF", cc[3].getText().toString().trim(), "spo2", cc[4].getText().toString().trim(), "weightKg", cc[5].getText().toString().trim(), "respRate", cc[6].getText().toString().trim()));
    if (cl.canWriteClinical()) {
      // Sends a fresh copy of the list, so later on-screen edits do not change the map already
      // passed to ClCore.
      p.put("diagnoses", new ArrayList<Map<String, Object>>(diags));
      p.put("noteText", cc[7].getText().toString().trim());
      p.put("followUpDateISO", cc[8].getText().toString().trim());
    }
    // Returns ClCore's result unchanged. Both the save and the sign-off buttons rely on its ok
    // flag before continuing.
    return cl.updateEncounterDraft(id, p, ClUi.user(cl));
  }

  /**
   * Clears the box and redraws one row per diagnosis. The ICD-10 code is shown in brackets only
   * when it is non-empty.
   */
  private static void renderDiags(final MainActivity a, LinearLayout box, final List<Map<String, Object>> diags) {
    box.removeAllViews();
    for (int i = 0; i < diags.size(); i++) {
      final int idx = i;
      LinearLayout row = Ui.row(a);
      row.addView(Ui.text(a, "• " + ClUi.str(diags.get(i).get("text")) + (ClUi.str(diags.get(i).get("icd10")).isEmpty() ? "" : " (" + ClUi.str(diags.get(i).get("icd10")) + ")"), 14, Ui.INK, false));
      Button rm = Ui.bigButton(a, "✕", Ui.BTN_BG);
      // Every removal redraws the whole list, so the index captured by each new button always
      // matches the list as it stands after the redraw.
      rm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { diags.remove(idx); ClVisitScr.renderDiags(a, box, diags); } });
      row.addView(rm);
      box.addView(row);
    }
  }

  // ---- Prescription ----

  private static void rxBlock(final MainActivity a, LinearLayout p, final ClCore cl, final Map<String, Object> enc, final String patientId, boolean encDraft) {
    p.addView(MmUi.section(a, ClUi.S("cl.prescription")));
    Map<String, Object> rx = null;
    // When more than one live prescription points at this encounter, the last one in the list
    // wins, because the loop keeps overwriting rx.
    for (Map<String, Object> r : cl.live("prescriptions")) {
      if (ClUi.str(enc.get("id")).equals(ClUi.str(r.get("encounterId")))) rx = r;
    }
    if (rx == null) {
      if (cl.canRx()) {
        Button create = Ui.primaryButton(a, "+ " + ClUi.S("cl.prescription"));
        create.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          if (ClUi.okOrToast(a, cl.createPrescription(ClCore.draft("encounterId", ClUi.str(enc.get("id"))), ClUi.user(cl)))) a.refresh();
        }});
        p.addView(create);
      } else {
        p.addView(Ui.small(a, ClUi.S("cl.noRx")));
      }
      // Returning here skips the line, alert, sharing and dispensing sections. billBlock still
      // runs afterwards.
      return;
    }
    final String rxId = ClUi.str(rx.get("id"));
    final String rxStatus = ClUi.str(rx.get("status"));
    final boolean rxDraft = "draft".equals(rxStatus);
    p.addView(Ui.small(a, ClUi.str(rx.get("rxNo")) + " · " + ClUi.statusName(rxStatus)));
    for (Map<String, Object> ln : ClCore.listMaps(rx.get("lines"))) {
      LinearLayout lc = Ui.card(a);
      lc.addView(Ui.text(a, ClUi.rxLineLabel(ln), 15, Ui.INK, true));
      // Each line's summary shows dose, route, frequency, days, quantity and source. The dispensed
      // count is appended only when it is above zero.
      lc.addView(Ui.small(a, ClUi.str(ln.get("dose")) + " · " + ClUi.str(ln.get("route")) + " · " + ClUi.str(ln.get("frequency")) + " · " + ClUi.lng(ln.get("durationDays")) + " " + ClUi.S("cl.durationDays") + " · " + ClUi.S("cl.qty") + " " + ClUi.lng(ln.get("qty")) + " · " + (MmCore.truthy(ln.get("dispenseFromClinic")) ? ClUi.S("cl.fromClinic") : ClUi.S("cl.outsideBuy")) + (ClUi.lng(ln.get("dispensedQty")) > 0 ? " · " + ClUi.S("cl.dispensedLbl") + " " + ClUi.lng(ln.get("dispensedQty")) : "")));
      if (!ClUi.str(ln.get("instructions")).isEmpty()) lc.addView(Ui.small(a, ClUi.str(ln.get("instructions"))));
      p.addView(lc);
    }
    // Prescribe-time alerts + overrides
    List<Map<String, Object>> alerts = cl.rxAlerts(rxId);
    if (!alerts.isEmpty()) {
      LinearLayout ac = Ui.card(a);
      ac.addView(Ui.text(a, "⚠ " + ClUi.S("cl.recordCheck"), 15, Ui.ORANGE, true));
      ac.addView(Ui.small(a, ClUi.S("cl.recordCheckNote")));
      for (final Map<String, Object> al : alerts) {
        ac.addView(Ui.small(a, "• " + ClUi.str(al.get("detail")) + (MmCore.truthy(al.get("overridden")) ? " — ✓ " + ClUi.S("cl.overriddenLbl") : "")));
        // An override button is offered only for an alert not yet overridden, on a draft
        // prescription, to a user who can prescribe.
        if (!MmCore.truthy(al.get("overridden")) && rxDraft && cl.canRx()) {
          Button ov = Ui.bigButton(a, ClUi.S("cl.overrideBtn"), Ui.BTN_BG);
          ov.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            MmUi.reasonForm(a, ClUi.S("cl.overrideReason"), ClUi.S("cl.reason"), new java.util.function.Consumer<String>() { public void accept(String why) {
              // The alert's key identifies which alert the typed reason overrides.
              ClCore.Result r = cl.recordAlertOverride(rxId, ClCore.draft("key", ClUi.str(al.get("key")), "overrideReason", why), ClUi.user(cl));
              if (ClUi.okOrToast(a, r)) a.refresh();
            }});
          }});
          ac.addView(ov);
        }
      }
      p.addView(ac);
    }
    if (rxDraft && cl.canRx()) {
      Button addLine = Ui.bigButton(a, "+ " + ClUi.S("cl.addRxLine"), Ui.BTN_BG);
      addLine.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.rxLineDialog(a, cl, rxId, patientId); } });
      p.addView(addLine);
      LinearLayout tpl = Ui.row(a);
      Button applyT = Ui.bigButton(a, ClUi.S("cl.applyTemplate"), Ui.BTN_BG);
      applyT.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.applyTemplateDialog(a, cl, rxId); } });
      tpl.addView(applyT, Ui.rowBtnLp(a));
      Button signRx = Ui.primaryButton(a, ClUi.S("cl.signRx"));
      signRx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        ClCore.Result r = cl.signPrescription(rxId, ClUi.user(cl));
        // An unresolved-alerts rejection gets its own toast that adds the number of open alerts
        // from the result's extra data. Every other failure uses the usual okOrToast message.
        if (!r.ok && "rx_alerts_unresolved".equals(r.error)) {
          Ui.toast(a, ClUi.errText(r, cl.role()) + " (" + ClCore.listOf(r.extra("alerts")).size() + ")");
        } else if (ClUi.okOrToast(a, r)) a.refresh();
      }});
      p.addView(tpl);
      p.addView(signRx);
    }
    // Saving as a template is offered to prescribers whatever the prescription's status, so a
    // signed prescription can also seed a template.
    if (cl.canRx()) {
      Button saveTpl = Ui.bigButton(a, ClUi.S("cl.saveAsTemplate"), Ui.BTN_BG);
      saveTpl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.saveTemplateDialog(a, cl, rxId); } });
      p.addView(saveTpl);
    }
    // Prescription share
    if (!rxDraft && !"cancelled".equals(rxStatus)) {
      final Map<String, Object> rxRef = rx;
      // Both share paths re-read the live prescription when invoked. They fall back to the copy
      // captured at build time if it is no longer found.
      p.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
        Map<String, Object> rxNow = cl.findLive("prescriptions", rxId);
        return ClUi.rxDoc(cl, rxNow != null ? rxNow : rxRef, enc);
      }}, new Runnable() { public void run() {
        Map<String, Object> rxNow = cl.findLive("prescriptions", rxId);
        DocRender.shareText(a, ClUi.S("cl.prescription"), ClUi.rxText(cl, rxNow != null ? rxNow : rxRef, enc));
      }}));
      if (cl.canRx()) {
        Button rxAmend = Ui.bigButton(a, ClUi.S("cl.addRxAmendment"), Ui.BTN_BG);
        rxAmend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          MmUi.reasonForm(a, ClUi.S("cl.addRxAmendment"), ClUi.S("cl.clinicalNote"), new java.util.function.Consumer<String>() { public void accept(String t) {
            if (ClUi.okOrToast(a, cl.addRxAmendment(rxId, t, ClUi.user(cl)))) a.refresh();
          }});
        }});
        p.addView(rxAmend);
      }
      // Dispense remaining clinic-stock lines
      long remaining = 0;
      for (Map<String, Object> ln : ClCore.listMaps(rx.get("lines"))) {
        if (MmCore.truthy(ln.get("dispenseFromClinic"))) remaining += Math.max(0, ClUi.lng(ln.get("qty")) - ClUi.lng(ln.get("dispensedQty")));
      }
      if (remaining > 0 && cl.canDispense()) {
        final Map<String, Object> rxFinal = rx;
        Button disp = Ui.primaryButton(a, ClUi.S("cl.dispense") + " (" + remaining + ")");
        disp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.dispenseDialog(a, cl, rxFinal); } });
        p.addView(disp);
      }
      // Return (only if there are posted dispenses)
      final List<Map<String, Object>> disps = new ArrayList<>();
      for (Map<String, Object> d : cl.live("dispenses")) {
        if (rxId.equals(ClUi.str(d.get("prescriptionId"))) && "posted".equals(ClUi.str(d.get("status")))) disps.add(d);
      }
      if (!disps.isEmpty() && cl.canDispense()) {
        Button ret = Ui.bigButton(a, ClUi.S("cl.returnMeds"), Ui.BTN_BG);
        ret.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.returnDialog(a, cl, disps); } });
        p.addView(ret);
      }
    }
    // Cancelling needs a typed reason and is offered only while the prescription is still a draft.
    if (rxDraft && cl.canRx()) {
      Button cancel = Ui.bigButton(a, ClUi.S("cl.cancelRx"), Ui.BTN_BG);
      cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        MmUi.reasonForm(a, ClUi.S("cl.cancelRx"), ClUi.S("cl.cancelReason"), new java.util.function.Consumer<String>() { public void accept(String why) {
          if (ClUi.okOrToast(a, cl.cancelPrescription(rxId, ClUi.user(cl), why))) a.refresh();
        }});
      }});
      p.addView(cancel);
    }
  }

  @SuppressWarnings("unchecked")
  private static void rxLineDialog(final MainActivity a, final ClCore cl, final String rxId, final String patientId) {
    final EditText[] f = new EditText[8]; // name, dose, route, frequency, days, qty, strength, instructions
    final List<Map<String, Object>> items = new ArrayList<>();
    // The starting pick list holds only active drug items. A search later replaces the shown list
    // with ClCore's results.
    for (Map<String, Object> it : cl.live("drugItems")) if (MmCore.truthy(it.get("isActive"))) items.add(it);
    final List<Map<String, Object>> shown = new ArrayList<>(items);
    // Picker position 0 is the free-text entry. Picker position i therefore means shown index i -
    // 1: picking position 3 sets sel to 2.
    final int[] sel = {-1}; // -1 = free-text, others index into shown
    final boolean[] fromClinic = {true};
    MmUi.form(a, ClUi.S("cl.addRxLine"), new MmUi.FormBody() { public void build(LinearLayout form) {
      final EditText search = Ui.input(a, ClUi.S("cl.searchMeds"), false);
      form.addView(search);
      final LinearLayout pickBox = Ui.col(a);
      form.addView(pickBox);
      // The renderer is held in an array so the search button's listener can call the same
      // Runnable again after changing the shown list.
      final Runnable[] renderPick = new Runnable[1];
      renderPick[0] = new Runnable() { public void run() {
        pickBox.removeAllViews();
        List<String> labels = new ArrayList<>();
        labels.add(ClUi.S("cl.medName") + " — " + ClUi.S("cl.outsideBuy"));
        for (Map<String, Object> it : shown) labels.add((MmCore.truthy(it.get("favorite")) ? "★ " : "") + ClCore.itemLabel(it));
        // Converts the stored selection back into picker position, so a redraw keeps the current
        // choice highlighted.
        final int[] selIdx = {sel[0] + 1};
        MmUi.picker(a, pickBox, ClUi.S("cl.formulary"), labels.toArray(new String[0]), selIdx, new MmUi.PickCb() { public void onPick(int i) { sel[0] = i - 1; } });
      }};
      renderPick[0].run();
      Button sBtn = Ui.bigButton(a, ClUi.S("cl.search"), Ui.BTN_BG);
      sBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        shown.clear();
        for (Map<String, Object> r : cl.searchDrugItems(search.getText().toString().trim(), 20)) shown.add(MmCore.mapOf(r.get("item")));
        // Resets to free text after every search. An index into the old list would otherwise point
        // at a different item in the new one.
        sel[0] = -1;
        renderPick[0].run();
      }});
      form.addView(sBtn);
      f[0] = MmUi.field(a, form, ClUi.S("cl.medName"), "", false);
      f[1] = MmUi.field(a, form, ClUi.S("cl.dose"), "", false);
      f[2] = MmUi.field(a, form, ClUi.S("cl.route"), "", false);
      f[3] = MmUi.field(a, form, ClUi.S("cl.frequency"), "", false);
      f[4] = MmUi.field(a, form, ClUi.S("cl.durationDays"), "5", true);
      f[5] = MmUi.field(a, form, ClUi.S("cl.qty"), "", true);
      f[6] = MmUi.field(a, form, ClUi.S("cl.strength"), "", false);
      f[7] = MmUi.field(a, form, ClUi.S("cl.instructions"), "", false);
      // Starts as "from clinic", matching fromClinic's initial true. Each tap flips the flag and
      // relabels the button.
      final Button src = Ui.bigButton(a, ClUi.S("cl.fromClinic") + " ✓", Ui.BTN_BG);
      src.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        fromClinic[0] = !fromClinic[0];
        src.setText(ClUi.S(fromClinic[0] ? "cl.fromClinic" : "cl.outsideBuy") + " ✓");
      }});
      form.addView(src);
    }}, new Runnable() { public void run() {
      Map<String, Object> ln = ClCore.draft("dose", f[1].getText().toString().trim(), "route", f[2].getText().toString().trim(), "frequency", f[3].getText().toString().trim(), "instructions", f[7].getText().toString().trim(), "dispenseFromClinic", fromClinic[0]);
      // A blank or non-numeric value leaves durationDays, or qty on the next line, out of the line
      // map rather than sending zero.
      try { ln.put("durationDays", Long.parseLong(f[4].getText().toString().trim())); } catch (Exception e) {}
      try { ln.put("qty", Long.parseLong(f[5].getText().toString().trim())); } catch (Exception e) {}
      // A valid formulary pick sends only the item id, plus strength when typed. Otherwise the
      // typed medicine name and strength are sent, even if empty.
      if (sel[0] >= 0 && sel[0] < shown.size()) {
        ln.put("itemId", ClUi.str(shown.get(sel[0]).get("id")));
        if (!f[6].getText().toString().trim().isEmpty()) ln.put("strength", f[6].getText().toString().trim());
      } else {
        ln.put("medicineName", f[0].getText().toString().trim());
        ln.put("strength", f[6].getText().toString().trim());
      }
      ClCore.Result r = cl.addRxLine(rxId, ln, ClUi.user(cl));
      // The form stays open on failure, so the user can correct the fields and submit again.
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  /**
   * Lists the live templates, each labelled with an optional star, its name and its line count.
   * Tapping one applies it to the prescription; an empty list only shows a toast.
   */
  private static void applyTemplateDialog(final MainActivity a, final ClCore cl, final String rxId) {
    final List<Map<String, Object>> tpls = cl.live("rxTemplates");
    if (tpls.isEmpty()) { Ui.toast(a, ClUi.S("cl.noTemplates")); return; }
    String[] names = new String[tpls.size()];
    for (int i = 0; i < tpls.size(); i++) {
      names[i] = (MmCore.truthy(tpls.get(i).get("favorite")) ? "★ " : "") + ClUi.str(tpls.get(i).get("name")) + " (" + ClCore.listOf(tpls.get(i).get("lines")).size() + ")";
    }
    new android.app.AlertDialog.Builder(a).setTitle(ClUi.S("cl.applyTemplate"))
      .setItems(names, new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int which) {
        ClCore.Result r = cl.applyRxTemplate(rxId, ClUi.str(tpls.get(which).get("id")), ClUi.user(cl));
        if (ClUi.okOrToast(a, r)) {
          // A positive "converted" count from the result is shown in a toast before the refresh.
          long conv = ClUi.lng(r.extra("converted"));
          if (conv > 0) Ui.toast(a, ClUi.S("cl.applyTemplate") + " · " + conv);
          a.refresh();
        }
      }}).show();
  }

  private static void saveTemplateDialog(final MainActivity a, final ClCore cl, final String rxId) {
    // Asks only for a name and sends it together with the prescription id, leaving ClCore to build
    // the template's lines from that prescription.
    final EditText[] f = new EditText[1];
    MmUi.form(a, ClUi.S("cl.saveAsTemplate"), new MmUi.FormBody() { public void build(LinearLayout form) {
      f[0] = MmUi.field(a, form, ClUi.S("cl.templateName") + " *", "", false);
      form.addView(Ui.small(a, ClUi.S("cl.applyInVisit")));
    }}, new Runnable() { public void run() {
      Map<String, Object> p = ClCore.draft("name", f[0].getText().toString().trim(), "fromRxId", rxId);
      if (ClUi.okOrToast(a, cl.saveRxTemplate(p, ClUi.user(cl)))) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  @SuppressWarnings("unchecked")
  private static void dispenseDialog(final MainActivity a, final ClCore cl, final Map<String, Object> rx) {
    final String rxId = ClUi.str(rx.get("id"));
    final List<Map<String, Object>> lines = ClCore.listMaps(rx.get("lines"));
    final List<EditText> qtyF = new ArrayList<>();
    final List<Integer> lineIdx = new ArrayList<>();
    final List<Map<String, Object>> batches = cl.live("inventoryBatches");
    MmUi.form(a, ClUi.S("cl.dispense"), new MmUi.FormBody() { public void build(LinearLayout form) {
      form.addView(Ui.small(a, ClUi.S("cl.fefoAuto")));
      for (int i = 0; i < lines.size(); i++) {
        Map<String, Object> ln = lines.get(i);
        if (!MmCore.truthy(ln.get("dispenseFromClinic"))) continue;
        // This is not clamped. Lines whose dispensed count meets or exceeds qty are skipped by the
        // next check, and the field is prefilled with the rest.
        final long remaining = ClUi.lng(ln.get("qty")) - ClUi.lng(ln.get("dispensedQty"));
        if (remaining <= 0) continue;
        form.addView(Ui.text(a, ClUi.rxLineLabel(ln) + " — " + ClUi.S("cl.remaining") + " " + remaining, 14, Ui.INK, true));
        EditText q = MmUi.field(a, form, ClUi.S("cl.qty"), String.valueOf(remaining), true);
        qtyF.add(q);
        lineIdx.add(i);
        // Batch choice: show available batches for this line's item (display-only default = FEFO)
        List<String> bLabels = new ArrayList<>();
        bLabels.add(ClUi.S("cl.fefoAuto"));
        for (Map<String, Object> b : batches) {
          // Lists only batches of this line's item that still have stock. The labels are shown but
          // no batch choice is put into the request.
          if (ClUi.str(ln.get("itemId")).equals(ClUi.str(b.get("itemId"))) && cl.batchOnHand(ClUi.str(b.get("id"))) > 0) {
            bLabels.add(ClUi.str(b.get("batchNo")) + " · " + ClUi.str(b.get("expiryISO")) + " · " + cl.batchOnHand(ClUi.str(b.get("id"))));
          }
        }
        if (bLabels.size() > 1) {
          // Shows only the first available batch, with an ellipsis when more exist.
          form.addView(Ui.small(a, ClUi.S("cl.batchChoice") + ": " + bLabels.get(1) + (bLabels.size() > 2 ? " …" : "")));
        }
      }
    }}, new Runnable() { public void run() {
      List<Map<String, Object>> dline = new ArrayList<>();
      for (int i = 0; i < qtyF.size(); i++) {
        long q = 0;
        try { q = Long.parseLong(qtyF.get(i).getText().toString().trim()); } catch (Exception e) {}
        // Zero, blank or non-numeric quantities are left out. lineIdx is sent as a Long.
        if (q > 0) dline.add(ClCore.draft("lineIdx", Long.valueOf(lineIdx.get(i)), "qty", q));
      }
      // When every field is zero or blank, nothing is sent. The toast uses the quantity error
      // text.
      if (dline.isEmpty()) { Ui.toast(a, ClUi.S("cl.err.qty_exceeds_prescribed")); return; }
      ClCore.Result r = cl.dispense(ClCore.draft("rxId", rxId, "lines", dline), ClUi.user(cl));
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  @SuppressWarnings("unchecked")
  private static void returnDialog(final MainActivity a, final ClCore cl, final List<Map<String, Object>> disps) {
    String[] names = new String[disps.size()];
    for (int i = 0; i < disps.size(); i++) {
      Map<String, Object> d = disps.get(i);
      long q = 0, ret = 0;
      // The outstanding amount for the label is the total allocated quantity minus the total
      // already returned, across all allocations of the dispense.
      for (Map<String, Object> al : ClCore.listMaps(d.get("allocations"))) { q += ClUi.lng(al.get("qty")); ret += ClUi.lng(al.get("returnedQty")); }
      // Uses at most the first 16 characters of createdAt, so shorter values are shown whole
      // without an index error.
      names[i] = ClUi.str(d.get("createdAt")).substring(0, Math.min(16, ClUi.str(d.get("createdAt")).length())) + " · " + (q - ret);
    }
    new android.app.AlertDialog.Builder(a).setTitle(ClUi.S("cl.returnMeds"))
      .setItems(names, new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int which) {
        final Map<String, Object> dp = disps.get(which);
        final EditText[] rf = new EditText[2]; // qty, reason
        final boolean[] phys = {false};
        MmUi.form(a, ClUi.S("cl.returnMeds"), new MmUi.FormBody() { public void build(LinearLayout form) {
          long remaining = 0;
          for (Map<String, Object> al : ClCore.listMaps(dp.get("allocations"))) remaining += ClUi.lng(al.get("qty")) - ClUi.lng(al.get("returnedQty"));
          // Prefills the field with everything still returnable from this dispense.
          rf[0] = MmUi.field(a, form, ClUi.S("cl.qty"), String.valueOf(remaining), true);
          rf[1] = MmUi.field(a, form, ClUi.S("cl.reason") + " *", "", false);
          form.addView(Ui.small(a, ClUi.S("cl.physicalReturnNote")));
          final Button physB = Ui.bigButton(a, ClUi.S("cl.physicalReturn") + " ☐", Ui.BTN_BG);
          physB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            phys[0] = !phys[0];
            physB.setText(ClUi.S("cl.physicalReturn") + (phys[0] ? " ☑" : " ☐"));
          }});
          form.addView(physB);
        }}, new Runnable() { public void run() {
          long want = 0;
          try { want = Long.parseLong(rf[0].getText().toString().trim()); } catch (Exception e) {}
          List<Map<String, Object>> allocs = new ArrayList<>();
          for (Map<String, Object> al : ClCore.listMaps(dp.get("allocations"))) {
            // Fills allocations in stored order, taking as much as each still holds. For example,
            // with allocations (5, 2 returned) and (4, 0 returned) and a request of 6, it takes 3
            // from the first and 3 from the second. Any amount beyond what remains is left out of
            // the payload.
            long avail = ClUi.lng(al.get("qty")) - ClUi.lng(al.get("returnedQty"));
            if (avail <= 0 || want <= 0) continue;
            long take = Math.min(avail, want);
            allocs.add(ClCore.draft("batchId", ClUi.str(al.get("batchId")), "qty", take));
            want -= take;
          }
          // The confirmation flag starts false and is sent as toggled. The typed reason is sent
          // even when empty, leaving the check to ClCore.
          Map<String, Object> payload = ClCore.draft("dispenseId", ClUi.str(dp.get("id")), "allocations", allocs, "physicalReturnConfirmed", phys[0], "reason", rf[1].getText().toString().trim());
          if (ClUi.okOrToast(a, cl.returnMedicines(payload, ClUi.user(cl)))) { MmUi.dismissForm(); a.refresh(); }
        }});
      }}).show();
  }

  // ---- Billing ----

  @SuppressWarnings("unchecked")
  private static void billBlock(final MainActivity a, LinearLayout p, final ClCore cl, final Map<String, Object> enc, final String patientId) {
    p.addView(MmUi.section(a, ClUi.S("cl.billForVisit")));
    Map<String, Object> inv = null;
    for (Map<String, Object> v : cl.live("invoices")) {
      // As with prescriptions, the last live invoice linked to the encounter is the one shown.
      if (ClUi.str(enc.get("id")).equals(ClUi.str(v.get("encounterId")))) inv = v;
    }
    if (inv == null) {
      // The notice about an unset consultation fee is informational only. The create button below
      // is still offered to billing users.
      if (ClUi.lng(cl.settings().get("consultFeePaisa")) <= 0) {
        p.addView(Ui.small(a, "ℹ " + ClUi.S("cl.feeNotSet")));
      }
      if (cl.canBill()) {
        Button create = Ui.primaryButton(a, "+ " + ClUi.S("cl.createInvoice"));
        create.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          if (ClUi.okOrToast(a, cl.createInvoice(ClCore.draft("encounterId", ClUi.str(enc.get("id"))), ClUi.user(cl)))) a.refresh();
        }});
        p.addView(create);
      }
      return;
    }
    final String invId = ClUi.str(inv.get("id"));
    // A draft invoice can take new lines and be finalised. Any other status enables sharing,
    // collection, discount, refund and receipts instead.
    boolean invDraft = "draft".equals(ClUi.str(inv.get("status")));
    LinearLayout card = Ui.card(a);
    card.addView(Ui.text(a, ClUi.str(inv.get("invoiceNo")) + " · " + ClUi.statusName(ClUi.str(inv.get("status"))), 16, Ui.INK, true));
    for (Map<String, Object> ln : ClCore.listMaps(inv.get("lines"))) {
      card.addView(Ui.small(a, "• " + ClUi.str(ln.get("label")) + " × " + ClUi.lng(ln.get("qty")) + " — " + ClUi.money(ClUi.lng(ln.get("amountPaisa")))));
    }
    MmUi.kv(a, card, ClUi.S("cl.gross"), ClUi.money(ClUi.lng(inv.get("grossPaisa"))));
    // The discount row is shown only when a discount above zero exists. Gross, net, paid and
    // balance rows are always shown.
    if (ClUi.lng(inv.get("discountPaisa")) > 0) MmUi.kv(a, card, ClUi.S("cl.discount"), "− " + ClUi.money(ClUi.lng(inv.get("discountPaisa"))));
    MmUi.kv(a, card, ClUi.S("cl.net"), ClUi.money(ClUi.lng(inv.get("netPaisa"))));
    MmUi.kv(a, card, ClUi.S("cl.paid"), ClUi.money(ClUi.lng(inv.get("paidPaisa"))));
    // The balance comes from ClCore.invoiceBalance rather than a stored field. The collect button
    // below uses the same value.
    MmUi.kv(a, card, ClUi.S("cl.balance"), ClUi.money(ClCore.invoiceBalance(inv)));
    p.addView(card);
    if (!invDraft) { // printable invoice
      final Map<String, Object> invFinal = inv;
      // Re-reads the live invoice when the document or text is made, falling back to the copy
      // captured when the screen was built.
      p.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
        Map<String, Object> invNow = cl.findLive("invoices", invId);
        return ClUi.invoiceDoc(cl, invNow != null ? invNow : invFinal);
      }}, new Runnable() { public void run() {
        Map<String, Object> invNow = cl.findLive("invoices", invId);
        DocRender.shareText(a, ClUi.S("cl.invoice"), ClUi.invoiceText(cl, invNow != null ? invNow : invFinal));
      }}));
    }
    if (invDraft && cl.canBill()) {
      LinearLayout row = Ui.row(a);
      Button addLine = Ui.bigButton(a, "+ " + ClUi.S("cl.addLine"), Ui.BTN_BG);
      addLine.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.invoiceLineDialog(a, cl, invId); } });
      row.addView(addLine, Ui.rowBtnLp(a));
      Button fin = Ui.primaryButton(a, ClUi.S("cl.finalizeInvoice"));
      fin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        if (ClUi.okOrToast(a, cl.finalizeInvoice(invId, ClUi.user(cl)))) a.refresh();
      }});
      row.addView(fin, Ui.rowBtnLp(a));
      p.addView(row);
    }
    if (!invDraft) {
      // Collecting is offered only while a positive balance remains, to users allowed to collect.
      if (ClCore.invoiceBalance(inv) > 0 && cl.canCollect()) {
        Button collect = Ui.primaryButton(a, ClUi.S("cl.collect"));
        final Map<String, Object> invRef = inv;
        collect.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.collectDialog(a, cl, invRef); } });
        p.addView(collect);
      }
      LinearLayout row = Ui.row(a);
      if (cl.canBill()) {
        Button disc = Ui.bigButton(a, ClUi.S("cl.reqDiscount"), Ui.BTN_BG);
        final Map<String, Object> invRef = inv;
        disc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.discountDialog(a, cl, invRef); } });
        row.addView(disc, Ui.rowBtnLp(a));
      }
      // A refund request is offered only when something has been paid, to users allowed to
      // collect.
      if (ClUi.lng(inv.get("paidPaisa")) > 0 && cl.canCollect()) {
        Button ref = Ui.bigButton(a, ClUi.S("cl.reqRefund"), Ui.BTN_BG);
        final Map<String, Object> invRef = inv;
        ref.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ClVisitScr.refundDialog(a, cl, invRef); } });
        row.addView(ref, Ui.rowBtnLp(a));
      }
      p.addView(row);
      // Receipts
      for (Map<String, Object> rc : cl.live("receipts")) {
        if (!invId.equals(ClUi.str(rc.get("invoiceId")))) continue;
        LinearLayout rcard = Ui.card(a);
        rcard.addView(Ui.text(a, ClUi.str(rc.get("receiptNo")) + " · " + ClUi.money(ClUi.lng(rc.get("amountPaisa"))) + " · " + ClUi.methodName(ClUi.str(rc.get("method"))), 14, Ui.INK, true));
        rcard.addView(Ui.small(a, ClUi.statusName(ClUi.str(rc.get("status"))) + " · " + ClUi.str(rc.get("dateISO"))));
        p.addView(rcard);
        if ("posted".equals(ClUi.str(rc.get("status")))) {
          p.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() { return ClUi.receiptDoc(cl, rc); } },
            new Runnable() { public void run() { DocRender.shareText(a, ClUi.S("cl.receipt"), ClUi.receiptText(cl, rc)); } }));
          if (cl.canCollect()) {
            Button rev = Ui.bigButton(a, ClUi.S("cl.reverseReceipt"), Ui.BTN_BG);
            rev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
              // Reversal needs a typed reason and refreshes the screen only when ClCore accepts
              // it.
              MmUi.reasonForm(a, ClUi.S("cl.reverseReceipt"), ClUi.S("cl.reverseReason"), new java.util.function.Consumer<String>() { public void accept(String why) {
                if (ClUi.okOrToast(a, cl.reverseReceipt(ClUi.str(rc.get("id")), ClUi.user(cl), why))) a.refresh();
              }});
            }});
            p.addView(rev);
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void invoiceLineDialog(final MainActivity a, final ClCore cl, final String invId) {
    final EditText[] f = new EditText[3]; // name, price, qty
    final List<Map<String, Object>> svcs = new ArrayList<>();
    for (Map<String, Object> s : cl.live("services")) if (MmCore.truthy(s.get("isActive"))) svcs.add(s);
    // -1 means no service. The picker's "—" entry at position 0 maps to -1, and position i maps to
    // svcs index i - 1.
    final int[] sel = {-1};
    MmUi.form(a, ClUi.S("cl.addLine"), new MmUi.FormBody() { public void build(LinearLayout form) {
      // Without active services no picker is shown, so sel stays -1 and only a manual line can be
      // added.
      if (!svcs.isEmpty()) {
        List<String> labels = new ArrayList<>();
        labels.add("—");
        for (Map<String, Object> s : svcs) labels.add(ClUi.str(s.get("name")) + " · " + ClUi.money(ClUi.lng(s.get("pricePaisa"))));
        final int[] selIdx = {0};
        MmUi.picker(a, form, ClUi.S("cl.services"), labels.toArray(new String[0]), selIdx, new MmUi.PickCb() { public void onPick(int i) { sel[0] = i - 1; } });
      }
      f[0] = MmUi.field(a, form, ClUi.S("cl.svcName"), "", false);
      f[1] = MmUi.field(a, form, ClUi.S("cl.priceRs"), "", true);
      f[2] = MmUi.field(a, form, ClUi.S("cl.qty"), "1", true);
    }}, new Runnable() { public void run() {
      long qty = 1;
      // A blank or non-numeric quantity keeps the default of 1.
      try { qty = Long.parseLong(f[2].getText().toString().trim()); } catch (Exception e) {}
      ClCore.Result r;
      if (sel[0] >= 0) {
        // A service line sends only the service id and quantity. The name and price fields are
        // ignored in this case.
        r = cl.addInvoiceLine(invId, ClCore.draft("kind", "service", "serviceId", ClUi.str(svcs.get(sel[0]).get("id")), "qty", qty), ClUi.user(cl));
      } else {
        // A manual line converts the typed rupee price with ClUi.toPaisa and sends it with the
        // typed label.
        r = cl.addInvoiceLine(invId, ClCore.draft("kind", "manual", "label", f[0].getText().toString().trim(), "amountPaisa", ClUi.toPaisa(f[1].getText().toString()), "qty", qty), ClUi.user(cl));
      }
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  private static void collectDialog(final MainActivity a, final ClCore cl, final Map<String, Object> inv) {
    final EditText[] f = new EditText[2]; // amount, reference
    // The order must match the picker labels below, because methodSel indexes both arrays.
    final String[] methods = {"cash", "card", "bank"};
    final int[] methodSel = {0};
    MmUi.form(a, ClUi.S("cl.collect"), new MmUi.FormBody() { public void build(LinearLayout form) {
      // The amount field is prefilled with the current balance in rupee form, and it is converted
      // back to paisa on submit.
      f[0] = MmUi.field(a, form, ClUi.S("cl.priceRs") + " *", ClUi.rsInput(ClCore.invoiceBalance(inv)), true);
      MmUi.picker(a, form, ClUi.S("cl.method"), new String[]{ClUi.S("cl.cash"), ClUi.S("cl.card"), ClUi.S("cl.bank")}, methodSel, null);
      f[1] = MmUi.field(a, form, ClUi.S("cl.reference"), "", false);
    }}, new Runnable() { public void run() {
      Map<String, Object> p = ClCore.draft("invoiceId", ClUi.str(inv.get("id")), "amountPaisa", ClUi.toPaisa(f[0].getText().toString()), "method", methods[methodSel[0]], "reference", f[1].getText().toString().trim());
      ClCore.Result r = cl.collectReceipt(p, ClUi.user(cl));
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  private static void discountDialog(final MainActivity a, final ClCore cl, final Map<String, Object> inv) {
    final EditText[] f = new EditText[1]; // amount
    // The picker position in codeSel indexes both codes and the labels built from "cl.rc_" keys,
    // so the two arrays must keep the same order.
    final String[] codes = ClCore.REASON_CODES;
    final int[] codeSel = {0};
    String[] labels = new String[codes.length];
    for (int i = 0; i < codes.length; i++) labels[i] = ClUi.S("cl.rc_" + codes[i]);
    MmUi.form(a, ClUi.S("cl.reqDiscount"), new MmUi.FormBody() { public void build(LinearLayout form) {
      f[0] = MmUi.field(a, form, ClUi.S("cl.discount") + " (Rs) *", "", true);
      MmUi.picker(a, form, ClUi.S("cl.reasonCode"), labels, codeSel, null);
    }}, new Runnable() { public void run() {
      // Sends the requested amount in paisa with the chosen reason code. Whether the discount
      // takes effect is left to ClCore's request handling.
      Map<String, Object> p = ClCore.draft("invoiceId", ClUi.str(inv.get("id")), "amountPaisa", ClUi.toPaisa(f[0].getText().toString()), "reasonCode", codes[codeSel[0]]);
      ClCore.Result r = cl.requestDiscount(p, ClUi.user(cl));
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }

  private static void refundDialog(final MainActivity a, final ClCore cl, final Map<String, Object> inv) {
    final EditText[] f = new EditText[1];
    final String[] codes = ClCore.REASON_CODES;
    final int[] codeSel = {0};
    String[] labels = new String[codes.length];
    for (int i = 0; i < codes.length; i++) labels[i] = ClUi.S("cl.rc_" + codes[i]);
    // Only posted receipts of this invoice can be refunded against. The first one is preselected.
    final List<Map<String, Object>> rcpts = new ArrayList<>();
    for (Map<String, Object> rc : cl.live("receipts")) {
      if (ClUi.str(inv.get("id")).equals(ClUi.str(rc.get("invoiceId"))) && "posted".equals(ClUi.str(rc.get("status")))) rcpts.add(rc);
    }
    final int[] rcSel = {0};
    MmUi.form(a, ClUi.S("cl.reqRefund"), new MmUi.FormBody() { public void build(LinearLayout form) {
      if (!rcpts.isEmpty()) {
        List<String> labels2 = new ArrayList<>();
        for (Map<String, Object> rc : rcpts) labels2.add(ClUi.str(rc.get("receiptNo")) + " · " + ClUi.money(ClUi.lng(rc.get("amountPaisa"))));
        MmUi.picker(a, form, ClUi.S("cl.receipt"), labels2.toArray(new String[0]), rcSel, null);
      }
      f[0] = MmUi.field(a, form, ClUi.S("cl.refund") + " (Rs) *", "", true);
      MmUi.picker(a, form, ClUi.S("cl.reasonCode"), labels, codeSel, null);
    }}, new Runnable() { public void run() {
      // With no posted receipt, submitting does nothing and the form stays open, since there is no
      // receipt id to send.
      if (rcpts.isEmpty()) return;
      // The refund targets the picked receipt, not the invoice. It sends the typed rupee amount in
      // paisa and the chosen reason code.
      Map<String, Object> p = ClCore.draft("receiptId", ClUi.str(rcpts.get(rcSel[0]).get("id")),
        "amountPaisa", ClUi.toPaisa(f[0].getText().toString()), "reasonCode", codes[codeSel[0]]);
      ClCore.Result r = cl.requestRefund(p, ClUi.user(cl));
      if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
    }});
  }
}
