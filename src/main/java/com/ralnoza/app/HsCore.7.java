package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HsCore {
  private Map<String, Object> settingsF;

  /** ہر قابلِ-تبدیلی مدد-کار نتیجہ: کامیابی + اندراج، یا غلطی کا کوڈ۔ */
  public static final class Result {
    public boolean ok;
    public Map<String, Object> record;
    public String error;
    public Map<String, Object> extra;

    static Result of(Map<String, Object> record) {
      Result r = new Result();
      r.ok = true;
      r.record = record;
      return r;
    }

    static Result err(String code) {
      Result r = new Result();
      r.ok = false;
      r.error = code;
      return r;
    }

    /**
     * Returns the same `Result` so extras can be chained. `extra` stays null until the first call.
     */
    Result with(String k, Object v) {
      if (extra == null) {
        extra = new LinkedHashMap<>();
      }
      extra.put(k, v);
      return this;
    }
  }

  /* ─────────────── لیب آرڈر کی بلنگ ─────────────── */

  /**
   * لیب آرڈر کی غیر-منسوخ لائنز کا بل — اسی encounter کا draft چالان موجود ہو تو لائنز اسی میں
   * جڑتی ہیں، ورنہ نیا چالان بنا کر فائنلائز ہوتا ہے۔ billedInvoiceId دوبارہ بلنگ روکتا ہے۔
   */
  public Result billLabOrder(String orderId, String userId) {
    ensure();
    if (!canBill()) {
      return Result.err("forbidden");
    }
    Map<String, Object> ord = findLive("labOrders", orderId);
    if (ord == null) {
      return Result.err("order_not_found");
    }
    if (ord.get("billedInvoiceId") != null) {
      return Result.err("already_billed");
    }
    List<Map<String, Object>> activeLines = new ArrayList<>();
    for (Map<String, Object> l : listMaps(ord.get("lines"))) {
      if (!"cancelled".equals(str(l.get("status")))) {
        activeLines.add(l);
      }
    }
    // An order with no lines, or with every line cancelled, produces no bill.
    if (activeLines.isEmpty()) {
      return Result.err("invalid_line");
    }
    Map<String, Object> appendTo = null;
    if (ord.get("encounterId") != null) {
      // The first draft invoice with the same encounter in `live` order receives the lines.
      for (Map<String, Object> iv : live("invoices")) {
        if (str(ord.get("encounterId")).equals(str(iv.get("encounterId")))
            && "draft".equals(str(iv.get("status")))) {
          appendTo = iv;
          break;
        }
      }
    }
    // Lines added to an existing draft leave that invoice as a draft. Only an invoice created here
    // is finalized, after its lines are added.
    boolean appended = appendTo != null;
    if (appendTo == null) {
      Result made =
          createDeptInvoice(
              draft(
                  "patientId", ord.get("patientId"),
                  "practitionerId", ord.get("practitionerId"),
                  "sourceKind", "lab",
                  "sourceId", ord.get("id")),
              userId);
      if (!made.ok) {
        return made;
      }
      appendTo = made.record;
    }
    for (Map<String, Object> l : activeLines) {
      // Each active line is billed as quantity 1, with both the unit price and the line amount
      // taken from `pricePaisa`.
      addPricedLine(
          appendTo,
          pricedLine(
              "lab", l.get("testId"), "orderId", ord.get("id"),
              str(l.get("name")) + " (" + str(ord.get("orderNo")) + ")",
              1, lng(l.get("pricePaisa")), lng(l.get("pricePaisa"))));
    }
    // Setting `billedInvoiceId` is what makes a second call return `already_billed`.
    ord.put("billedInvoiceId", appendTo.get("id"));
    touchSave("labOrders", ord);
    save("invoices", appendTo);
    audit(
        userId,
        "lab_order_bill",
        "labOrders",
        str(ord.get("id")),
        "لیب بل " + str(ord.get("orderNo")) + " " + fmtFull(labOrderTotal(ord)),
        ord);
    if (!appended) {
      Result fin = finalizeInvoice(str(appendTo.get("id")), userId);
      if (!fin.ok) {
        return fin;
      }
    }
    Result out = Result.of(ord);
    out.with("invoice", appendTo);
    out.with("appended", appended);
    return out;
  }

  /* ─── فارمیسی: ادویات + قیمت + بیچز/اسٹاک/FEFO ─── */

  /** دوا درج — نتیجہ میں نیا medications ریکارڈ۔ */
  public Result addMedication(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    if (str(it.get("name")).trim().isEmpty()) {
      return Result.err("name_required");
    }
    long price = lng(it.get("salePricePaisa"));
    if (price < 0) {
      return Result.err("invalid_price");
    }
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("name", str(it.get("name")).trim());
    m.put("genericName", str(it.get("genericName")));
    m.put("strength", str(it.get("strength")));
    m.put("form", str(it.get("form")));
    m.put("unit", str(it.get("unit")));
    m.put("salePricePaisa", price);
    // A negative `minStock` is stored as 0, while a negative price is rejected above.
    m.put("minStock", Math.max(0, lng(it.get("minStock"))));
    m.put("controlled", truthy(it.get("controlled")));
    m.put("active", true);
    Map<String, Object> rec = mkRec("hmed", m);
    addRec("medications", rec);
    audit(userId, "medication_add", "medications", str(rec.get("id")),
        "دوا " + str(rec.get("name")) + " " + fmtFull(price), rec);
    return Result.of(rec);
  }

  /** دوا کی قیمت بدلنا — پرانی اور نئی قیمت آڈٹ میں درج۔ */
  public Result setMedicationPrice(String medicationId, long newPricePaisa, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    Map<String, Object> med = findLive("medications", medicationId);
    if (med == null) {
      return Result.err("medication_not_found");
    }
    if (newPricePaisa < 0) {
      return Result.err("invalid_price");
    }
    // The old price is read before it is overwritten, because the audit text records both prices.
    long old = lng(med.get("salePricePaisa"));
    med.put("salePricePaisa", newPricePaisa);
    touchSave("medications", med);
    audit(userId, "medication_price", "medications", str(med.get("id")),
        "دوا قیمت " + fmtFull(old) + " ← " + fmtFull(newPricePaisa), med);
    return Result.of(med);
  }

  /** اسٹاک-حرکت کا ریکارڈ بنا کر stockMovements میں درج کرنا۔ */
  private Map<String, Object> postStockMovement(Map<String, Object> it, String userId) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("at", nowIso());
    m.put("by", userId == null ? "" : userId);
    // Caller keys are copied after `at` and `by`, so an entry under either name overrides them.
    m.putAll(it);
    Map<String, Object> rec = mkRec("hstk", m);
    addRec("stockMovements", rec);
    return rec;
  }

  /** ایک اسٹاک-حرکت کے کوائف کا نقشہ۔ */
  private static Map<String, Object> stockMv(String medicationId, String batchNo, String expiryISO,
                                            String type, long qtyDelta, long unitCostPaisa,
                                            String refType, Object refId, String reason) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("medicationId", medicationId);
    m.put("batchNo", batchNo);
    m.put("expiryISO", expiryISO == null ? "" : expiryISO);
    m.put("type", type);
    m.put("qtyDelta", qtyDelta);
    m.put("unitCostPaisa", unitCostPaisa);
    m.put("refType", refType);
    m.put("refId", refId);
    m.put("reason", reason == null ? "" : reason);
    return m;
  }

  /** ہر بیچ کا اندراج — stockMovements سے مشتق؛ medicationId null ہو تو تمام ادویات۔ */
  public List<Map<String, Object>> stockBatches(String medicationId) {
    Map<String, Map<String, Object>> b = new LinkedHashMap<>();
    for (Map<String, Object> mv : live("stockMovements")) {
      if (medicationId != null && !medicationId.equals(str(mv.get("medicationId")))) {
        continue;
      }
      // Rows are keyed by medication, batch number and expiry together. The same batch number with
      // a different expiry forms a separate row.
      String key =
          str(mv.get("medicationId")) + "|" + str(mv.get("batchNo")) + "|" + str(mv.get("expiryISO"));
      Map<String, Object> row = b.get(key);
      if (row == null) {
        row = new LinkedHashMap<>();
        row.put("medicationId", mv.get("medicationId"));
        row.put("batchNo", mv.get("batchNo"));
        row.put("expiryISO", str(mv.get("expiryISO")));
        row.put("qty", 0L);
        row.put("unitCostPaisa", lng(mv.get("unitCostPaisa")));
        b.put(key, row);
      }
      row.put("qty", lng(row.get("qty")) + lng(mv.get("qtyDelta")));
      // لاگت فروخت/ایڈجسٹ پر نہیں بدلتی — صرف کسی نئی خریدار کے ساتھ (تازہ)۔
      if ("purchase".equals(str(mv.get("type"))) && lng(mv.get("unitCostPaisa")) != 0) {
        row.put("unitCostPaisa", lng(mv.get("unitCostPaisa")));
      }
    }
    return new ArrayList<>(b.values());
  }

  /** کسی ایک دوا کا کل رواں اسٹاک (تمام بیچز ملا کر، منفی مقدار صفر شمار)۔ */
  public long stockOnHand(String medicationId) {
    long sum = 0;
    for (Map<String, Object> b : stockBatches(medicationId)) {
      // A negative batch is counted as zero so it cannot offset other batches. For example,
      // batches of 10 and -3 give 10.
      sum += Math.max(0, lng(b.get("qty")));
    }
    return sum;
  }

  /**
   * خریداری کا اندراج — ہر لائن ایک بیچ (batchNo+expiry)؛ مقدار اور بونس دونوں اسٹاک میں
   * جاتے ہیں، کل رقم صرف خریدی مقدار پر۔
   */
  public Result recordPharmPurchase(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    List<Map<String, Object>> lines = listMaps(it.get("lines"));
    if (lines.isEmpty()) {
      return Result.err("invalid_line");
    }
    List<Map<String, Object>> saved = new ArrayList<>();
    long total = 0;
    for (Map<String, Object> lin : lines) {
      Map<String, Object> med = findLive("medications", str(lin.get("medicationId")));
      if (med == null) {
        return Result.err("medication_not_found");
      }
      long qty = lng(lin.get("qty"));
      // A negative bonus counts as no bonus. A negative unit cost is stored as 0 further down.
      long bonus = Math.max(0, lng(lin.get("bonusQty")));
      if (qty <= 0) {
        return Result.err("invalid_qty");
      }
      if (str(lin.get("batchNo")).trim().isEmpty()) {
        return Result.err("batch_required");
      }
      if (lin.get("expiryISO") == null || str(lin.get("expiryISO")).isEmpty()) {
        return Result.err("invalid_expiry");
      }
      // Expiry strings are compared as text, which orders correctly only for zero-padded
      // year-month-day values. An expiry equal to today is rejected.
      if (str(lin.get("expiryISO")).compareTo(todayISO()) <= 0) {
        return Result.err("expiry_in_past");
      }
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("medicationId", med.get("id"));
      row.put("name", med.get("name"));
      row.put("batchNo", str(lin.get("batchNo")).trim());
      row.put("expiryISO", str(lin.get("expiryISO")));
      row.put("qty", qty);
      row.put("bonusQty", bonus);
      row.put("unitCostPaisa", Math.max(0, lng(lin.get("unitCostPaisa"))));
      saved.add(row);
      // The total counts only the bought quantity, while the movement below adds the bonus too.
      // For example, qty 10, bonus 2 and cost 50 give a total of 500 and a stock change of +12.
      total += qty * lng(row.get("unitCostPaisa"));
    }
    // Every line is validated before the counter is drawn or anything is written, so a rejected
    // purchase stores nothing.
    long no = nextCounter("purchaseNo");
    Map<String, Object> it0 = new LinkedHashMap<>();
    it0.put("purchaseNo", "PUR-" + pad5(no));
    it0.put("supplierName", str(it.get("supplierName")));
    it0.put("supplierInvoiceNo", str(it.get("supplierInvoiceNo")));
    it0.put("dateISO", it.get("dateISO") != null ? str(it.get("dateISO")) : todayISO());
    it0.put("lines", saved);
    it0.put("totalPaisa", total);
    it0.put("createdBy", userId == null ? "" : userId);
    Map<String, Object> rec = mkRec("hpur", it0);
    addRec("pharmPurchases", rec);
    // Movements are posted only after the purchase record exists, since each one refers to its id.
    for (Object o : saved) {
      Map<String, Object> lin = mapOf(o);
      postStockMovement(
          stockMv(str(lin.get("medicationId")), str(lin.get("batchNo")), str(lin.get("expiryISO")),
              "purchase", lng(lin.get("qty")) + lng(lin.get("bonusQty")),
              lng(lin.get("unitCostPaisa")), "purchase", rec.get("id"), ""), userId);
    }
    audit(userId, "pharm_purchase", "pharmPurchases", str(rec.get("id")),
        "فارمیسی خرید " + str(rec.get("purchaseNo")) + " " + fmtFull(total), rec);
    return Result.of(rec);
  }

  /** کسی موجود بیچ میں دستی ایڈجسٹمنٹ — reason لازمی، اسٹاک منفی نہیں ہو سکتا۔ */
  public Result adjustStock(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    Map<String, Object> med = findLive("medications", str(it.get("medicationId")));
    if (med == null) {
      return Result.err("medication_not_found");
    }
    if (str(it.get("reason")).trim().isEmpty()) {
      return Result.err("reason_required");
    }
    long delta = lng(it.get("qtyDelta"));
    if (delta == 0) {
      return Result.err("invalid_qty");
    }
    Map<String, Object> bat = null;
    // Batch keys are unique per medication, so at most one row matches. The expiry must equal the
    // stored text exactly, with an empty string meaning no expiry.
    for (Map<String, Object> b : stockBatches(str(med.get("id")))) {
      if (str(it.get("batchNo")).equals(str(b.get("batchNo")))
          && str(it.get("expiryISO")).equals(str(b.get("expiryISO")))) {
        bat = b;
      }
    }
    if (bat == null) {
      return Result.err("batch_not_found");
    }
    // Lowering a batch below zero is refused. Raising any existing batch is allowed.
    if (lng(bat.get("qty")) + delta < 0) {
      return Result.err("insufficient_stock");
    }
    Map<String, Object> rec =
        postStockMovement(
            stockMv(str(med.get("id")), str(bat.get("batchNo")), str(bat.get("expiryISO")),
                "adjust", delta, lng(bat.get("unitCostPaisa")), "adjustment", null,
                str(it.get("reason")).trim()),
            userId);
    audit(userId, "stock_adjust", "stockMovements", str(rec.get("id")),
        "اسٹاک ایڈجسٹمنٹ " + str(med.get("name")) + " " + delta, rec);
    return Result.of(rec);
  }

  /* ─── نسخہ: بنانا، دستخط، منسوخی ─── */

  /**
   * نسخہ بنانا (draft) — doctor کردار صرف اپنے doctorPractitionerId کے نام پر۔ لائن میں دوا
   * نہ ملے تو nameText بطور آزاد نام رہتا ہے؛ خالی لائنز چھوڑ دی جاتی ہیں۔
   */
  public Result createPrescription(Map<String, Object> it, String userId) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    Map<String, Object> patient = findLive("patients", str(it.get("patientId")));
    if (patient == null) {
      return Result.err("patient_not_found");
    }
    Map<String, Object> pract = findLive("practitioners", str(it.get("practitionerId")));
    if (pract == null) {
      return Result.err("practitioner_not_found");
    }
    // The own-practitioner rule applies only when the doctor role is active and
    // `doctorPractitionerId` is set. When that setting is empty, a doctor may choose any
    // practitioner.
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(it.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    Map<String, Object> enc = null;
    // An empty `encounterId` is treated the same as an absent one.
    if (it.get("encounterId") != null && !str(it.get("encounterId")).isEmpty()) {
      enc = findLive("encounters", str(it.get("encounterId")));
      if (enc == null) {
        return Result.err("encounter_not_found");
      }
    }
    List<Map<String, Object>> saved = new ArrayList<>();
    for (Map<String, Object> lin : listMaps(it.get("lines"))) {
      Map<String, Object> med = null;
      if (lin.get("medicationId") != null) {
        med = findLive("medications", str(lin.get("medicationId")));
      }
      Map<String, Object> row = new LinkedHashMap<>();
      // An unknown `medicationId` does not fail. The line falls back to its `nameText`, and is
      // dropped only when that is empty as well.
      row.put("medicationId", med != null ? med.get("id") : null);
      row.put("nameText", str(med != null ? med.get("name") : lin.get("nameText")));
      row.put("dose", str(lin.get("dose")));
      row.put("route", str(lin.get("route")));
      row.put("frequency", str(lin.get("frequency")));
      row.put("durationDays", Math.max(0, lng(lin.get("durationDays"))));
      row.put("qty", Math.max(0, lng(lin.get("qty"))));
      row.put("instructions", str(lin.get("instructions")));
      if (row.get("medicationId") != null || !str(row.get("nameText")).isEmpty()) {
        saved.add(row);
      }
    }
    if (saved.isEmpty()) {
      return Result.err("invalid_line");
    }
    long no = nextCounter("rxNo");
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("rxNo", "RX-" + pad5(no));
    m.put("patientId", patient.get("id"));
    m.put("encounterId", enc != null ? enc.get("id") : null);
    // `admissionId` is stored as given, without a lookup.
    m.put("admissionId", it.get("admissionId"));
    m.put("practitionerId", pract.get("id"));
    m.put("dateISO", it.get("dateISO") != null ? str(it.get("dateISO")) : todayISO());
    m.put("lines", saved);
    m.put("status", "draft");
    m.put("signedBy", "");
    m.put("signedAt", null);
    m.put("cancelReason", "");
    m.put("createdBy", userId != null ? userId : "");
    Map<String, Object> rec = mkRec("hrx", m);
    addRec("prescriptions", rec);
    audit(userId, "prescription_create", "prescriptions", str(rec.get("id")),
        "نسخہ " + str(rec.get("rxNo")) + " — " + str(patient.get("mrn")), rec);
    return Result.of(rec);
  }

  /** نسخہ پر دستخط — صرف draft؛ doctor کردار صرف اپنے پریکٹیشنر کے نسخے پر۔ */
  public Result signPrescription(String rxId, String userId) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    Map<String, Object> rx = findLive("prescriptions", rxId);
    if (rx == null) {
      return Result.err("prescription_not_found");
    }
    // Only drafts can be signed. A signed or cancelled prescription returns this code.
    if (!"draft".equals(str(rx.get("status")))) {
      return Result.err("prescription_not_signed");
    }
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(rx.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    rx.put("status", "signed");
    rx.put("signedBy", userId == null ? "" : userId);
    rx.put("signedAt", nowIso());
    touchSave("prescriptions", rx);
    audit(userId, "prescription_sign", "prescriptions", str(rx.get("id")),
        "نسخہ دستخط " + str(rx.get("rxNo")), rx);
    return Result.of(rx);
  }

  /** نسخہ منسوخ — reason لازمی، آڈٹ میں درج۔ */
  public Result cancelPrescription(String rxId, String userId, String reason) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    if (reason == null || reason.trim().isEmpty()) {
      return Result.err("reason_required");
    }
    Map<String, Object> rx = findLive("prescriptions", rxId);
    if (rx == null) {
      return Result.err("prescription_not_found");
    }
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(rx.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    // No status is checked here, so drafts, signed and already cancelled prescriptions can all be
    // cancelled. A repeat cancellation replaces the stored reason.
    rx.put("status", "cancelled");
    rx.put("cancelReason", reason.trim());
    touchSave("prescriptions", rx);
    audit(userId, "prescription_cancel", "prescriptions", str(rx.get("id")),
        "نسخہ منسوخ " + str(rx.get("rxNo")) + ": " + reason, rx);
    return Result.of(rx);
  }

  /**
   * FEFO: قریب ترین میعاد والے بیچ پہلے — needed تک اٹھا لیتا ہے؛ پوری مقدار موجود نہ ہو تو
   * null۔ میعاد گزرے بیچ شامل نہیں؛ todayISO null ہو تو آج کی تاریخ۔
   */
  public List<Map<String, Object>> fefoPlan(String medicationId, long needed, String todayISO) {
    // The parameter shadows the method name, but `todayISO()` with parentheses still calls the
    // method, so a null argument falls back to the current day.
    String today = todayISO != null ? todayISO : todayISO();
    List<Map<String, Object>> usable = new ArrayList<>();
    for (Map<String, Object> b : stockBatches(medicationId)) {
      // Batches with no expiry are treated as never expiring, so they always pass this filter. A
      // batch expiring today fails it because the comparison is strict.
      String exp = str(b.get("expiryISO")).isEmpty() ? "9999-12-31" : str(b.get("expiryISO"));
      if (lng(b.get("qty")) > 0 && exp.compareTo(today) > 0) {
        usable.add(b);
      }
    }
    Collections.sort(
        usable,
        new Comparator<Map<String, Object>>() {
          @Override
          public int compare(Map<String, Object> a, Map<String, Object> b) {
            return str(a.get("expiryISO")).compareTo(str(b.get("expiryISO")));
          }
        });
    // This only builds a plan. No stock movement is posted here.
    List<Map<String, Object>> out = new ArrayList<>();
    long remaining = needed;
    for (Map<String, Object> b : usable) {
      if (remaining <= 0) {
        break;
      }
      long take = Math.min(remaining, lng(b.get("qty")));
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("batchNo", b.get("batchNo"));
      row.put("expiryISO", b.get("expiryISO"));
      row.put("qty", take);
      row.put("unitCostPaisa", lng(b.get("unitCostPaisa")));
      out.add(row);
      remaining -= take;
    }
    // A shortfall returns null rather than a partial plan. A `needed` of zero or less returns an
    // empty list, not null. For example, with batches of 10 and 10 in expiry order and 15 needed,
    // the plan takes 10 and then 5.
    return remaining > 0 ? null : out;
  }

}
