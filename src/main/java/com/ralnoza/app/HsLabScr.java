/*
 * Builds the lab and radiology screens and their entry forms, turning taps into calls on the
 * shared HsCore and redrawing through activity.refresh() when a call succeeds. create lists the
 * test catalog and the orders, and opens detail for a tapped order by pushing a screen that
 * receives only the order id. detail walks each order line through specimen collection, receipt or
 * rejection, processing, result entry, verification, critical acknowledgement and release. Which
 * buttons appear depends on the stored statuses and on the role checks in HsCore. testForm,
 * orderForm and resultForm collect input and hand it to the matching HsCore call.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Lab + radiology: catalog, orders, specimen custody, result entry, critical values. */
public class HsLabScr {

    /**
     * Builds the top-level lab page in two sections: test catalog cards and order rows, each with
     * role-gated add or edit buttons.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("hs-lab");
        final HsCore core = HsUi.core(activity);
        LinearLayout body = Ui.page(activity);
        HsUi.roleBanner(activity, body);
        body.addView(MmUi.head(activity, HsUi.S("hs.lab")));

        // --- test catalog
        body.addView(MmUi.section(activity, HsUi.S("hs.labTests")));
        // An empty catalog shows the "none" label, and the loop below then adds no cards.
        List<Map<String, Object>> tests = core.live("labTests");
        if (tests.isEmpty()) body.addView(Ui.small(activity, HsUi.S("hs.none")));
        for (final Map<String, Object> t : tests) {
            LinearLayout card = Ui.card(activity);
            // The code goes in parentheses only when non-empty. For name "CBC" and code "H1" the
            // title reads "CBC (H1) · price", and with code "" it reads "CBC · price". The price
            // is formatted from the stored paisa amount.
            card.addView(Ui.text(activity, HsUi.str(t.get("name")) + (HsUi.str(t.get("code")).isEmpty()
                    ? "" : " (" + HsUi.str(t.get("code")) + ")") + " · " + HsUi.money(HsUi.lng(t.get("pricePaisa"))),
                    14f, Ui.INK, true));
            card.addView(Ui.small(activity, HsUi.str(t.get("kind")) + " · " + HsUi.str(t.get("category"))
                    + " · v" + HsUi.lng(t.get("rangeVersion"))));
            // Edit buttons appear only for users allowed to configure money. Passing the test map
            // t opens testForm in edit mode.
            if (core.canConfigMoney()) {
                Button edit = Ui.bigButton(activity, HsUi.S("hs.edit"), Ui.BTN_BG);
                edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { testForm(activity, core, t); }
                });
                card.addView(edit);
            }
            body.addView(card);
        }
        // Passing null opens testForm in create mode, which adds the radiology toggle and sets the
        // kind on save.
        if (core.canConfigMoney()) {
            Button add = Ui.primaryButton(activity, "+ " + HsUi.S("hs.addLabTest"));
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { testForm(activity, core, null); }
            });
            body.addView(add);
        }

        // --- orders
        body.addView(MmUi.section(activity, HsUi.S("hs.labOrders")));
        List<Map<String, Object>> orders = core.live("labOrders");
        if (orders.isEmpty()) body.addView(Ui.small(activity, HsUi.S("hs.none")));
        for (final Map<String, Object> o : orders) {
            // Row label is order number, patient name, total computed by HsCore.labOrderTotal,
            // then status.
            Button row = Ui.bigButton(activity, HsUi.str(o.get("orderNo"))
                    + " · " + HsUi.patName(core, HsUi.str(o.get("patientId")))
                    + " · " + HsUi.money(HsCore.labOrderTotal(o)) + " · " + HsUi.str(o.get("status")),
                    Ui.BTN_BG);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The pushed factory carries only the id, so detail looks the order up again
                    // each time the screen is built.
                    activity.push(new MainActivity.SF() {
                        public View create(MainActivity a) { return detail(a, HsUi.str(o.get("id"))); }
                    });
                }
            });
            body.addView(row);
        }
        // New orders can only be started by users for whom canLabOrder is true.
        if (core.canLabOrder()) {
            Button na = Ui.primaryButton(activity, "+ " + HsUi.S("hs.newLabOrder"));
            na.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { orderForm(activity, core); }
            });
            body.addView(na);
        }
        return Ui.scroll(activity, body);
    }

    /** One order: lines, specimen chain, result entry, verify/release. */
    public static View detail(final MainActivity activity, final String orderId) {
        activity.setHelpKey("hs-lab");
        final HsCore core = HsUi.core(activity);
        // findLive returns null for an unknown id. The page then shows only the "none" label and
        // returns early.
        final Map<String, Object> order = core.findLive("labOrders", orderId);
        LinearLayout body = Ui.page(activity);
        HsUi.roleBanner(activity, body);
        if (order == null) {
            body.addView(Ui.small(activity, HsUi.S("hs.none")));
            return Ui.scroll(activity, body);
        }
        body.addView(MmUi.head(activity, HsUi.str(order.get("orderNo")) + " · " + HsUi.str(order.get("status"))));
        LinearLayout head = Ui.card(activity);
        MmUi.kv(activity, head, HsUi.S("hs.patient"), HsUi.patName(core, HsUi.str(order.get("patientId"))));
        MmUi.kv(activity, head, HsUi.S("hs.doctor"), HsUi.docName(core, HsUi.str(order.get("practitionerId"))));
        MmUi.kv(activity, head, HsUi.S("hs.net"), HsUi.money(HsCore.labOrderTotal(order)));
        body.addView(head);

        // Results for this order are gathered once here and reused for every line below.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : core.live("labResults")) {
            if (orderId.equals(HsUi.str(r.get("orderId")))) results.add(r);
        }
        for (final Map<String, Object> line : HsCore.listMaps(order.get("lines"))) {
            LinearLayout card = Ui.card(activity);
            card.addView(Ui.text(activity, HsUi.str(line.get("name")) + " · "
                    + HsUi.money(HsUi.lng(line.get("pricePaisa"))) + " · " + HsUi.str(line.get("status")),
                    14f, Ui.INK, true));
            // The specimen is looked up only when the line has a specimenId. Even then it can come
            // back null, and in that case no specimen buttons are shown.
            final Map<String, Object> spec = line.get("specimenId") == null ? null
                    : core.findLive("specimens", HsUi.str(line.get("specimenId")));
            if (spec != null) {
                card.addView(Ui.small(activity, HsUi.S("hs.barcode") + ": "
                        + HsUi.str(spec.get("barcode")) + " · " + HsUi.str(spec.get("status"))));
            }
            Map<String, Object> res = null;
            // The loop does not stop at the first match. If several results share this testId, the
            // last one in live order is used.
            for (Map<String, Object> r : results) {
                if (HsUi.str(line.get("testId")).equals(HsUi.str(r.get("testId")))) res = r;
            }
            if (res != null) {
                card.addView(Ui.small(activity, HsUi.S("hs.flag") + ": "
                        + HsUi.str(res.get("flag")) + " · " + HsUi.str(res.get("status"))));
            }

            // lab workflow actions
            LinearLayout act = Ui.row(activity);
            // Specimen collection is offered only for non-radiology lines whose status is
            // "ordered" or "rejected", so a rejected sample can be collected again.
            if (!"radiology".equals(HsUi.str(line.get("kind")))) {
                if ("ordered".equals(HsUi.str(line.get("status")))
                        || "rejected".equals(HsUi.str(line.get("status")))) {
                    Button coll = Ui.bigButton(activity, HsUi.S("hs.collectSpecimen"),
                            Ui.BTN_BG);
                    coll.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The empty string is passed as the last argument. Success refreshes
                            // the screen, and okOrToast reports any failure instead.
                            HsCore.Result rc = core.collectSpecimen(orderId, HsUi.str(line.get("testId")),
                                    HsUi.user(core), "");
                            if (HsUi.okOrToast(activity, rc)) activity.refresh();
                        }
                    });
                    act.addView(coll, Ui.rowBtnLp(activity));
                }
            }
            // These buttons follow the specimen's own status, not the line's. A "collected"
            // specimen can be received or rejected, and a "received" one can be started.
            if (spec != null && "collected".equals(HsUi.str(spec.get("status")))) {
                Button recv = Ui.bigButton(activity, HsUi.S("hs.receive"), Ui.BTN_BG);
                recv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HsCore.Result rs = core.specimenStep(HsUi.str(spec.get("id")), "receive",
                                HsUi.user(core), null);
                        if (HsUi.okOrToast(activity, rs)) activity.refresh();
                    }
                });
                act.addView(recv, Ui.rowBtnLp(activity));
                Button rej = Ui.bigButton(activity, HsUi.S("hs.reject"), Ui.RED);
                rej.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Rejection first asks for a reason through reasonForm. specimenStep runs
                        // only after the reason is accepted.
                        MmUi.reasonForm(activity, HsUi.S("hs.reject"),
                                HsUi.S("hs.rejectReason"), new Consumer<String>() {
                            public void accept(String reason) {
                                HsCore.Result rj = core.specimenStep(HsUi.str(spec.get("id")), "reject",
                                        HsUi.user(core), reason);
                                if (HsUi.okOrToast(activity, rj)) activity.refresh();
                            }
                        });
                    }
                });
                act.addView(rej, Ui.rowBtnLp(activity));
            }
            if (spec != null && "received".equals(HsUi.str(spec.get("status")))) {
                Button st = Ui.bigButton(activity, HsUi.S("hs.startProcess"), Ui.BTN_BG);
                st.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HsCore.Result rs = core.specimenStep(HsUi.str(spec.get("id")), "start",
                                HsUi.user(core), null);
                        if (HsUi.okOrToast(activity, rs)) activity.refresh();
                    }
                });
                act.addView(st, Ui.rowBtnLp(activity));
            }
            card.addView(act);

            // result entry + verification
            LinearLayout ract = Ui.row(activity);
            // Result entry appears only when no result exists yet. The line must be "received" or
            // "in_process", or be a radiology line in any status, since radiology lines never get
            // the collect button.
            if (res == null && ("received".equals(HsUi.str(line.get("status")))
                    || "in_process".equals(HsUi.str(line.get("status")))
                    || "radiology".equals(HsUi.str(line.get("kind"))))) {
                Button enter = Ui.bigButton(activity, HsUi.S("hs.enterResult"), Ui.BTN_BG);
                enter.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { resultForm(activity, core, orderId, line); }
                });
                ract.addView(enter, Ui.rowBtnLp(activity));
            }
            // A result in "entered" state can be verified, which moves it to the next stage.
            if (res != null && "entered".equals(HsUi.str(res.get("status")))) {
                final Map<String, Object> resF = res;
                Button v = Ui.bigButton(activity, HsUi.S("hs.verify"), Ui.BTN_BG);
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View x) {
                        HsCore.Result rv = core.verifyLabResult(HsUi.str(resF.get("id")), HsUi.user(core));
                        if (HsUi.okOrToast(activity, rv)) activity.refresh();
                    }
                });
                ract.addView(v, Ui.rowBtnLp(activity));
            }
            // For a "verified" result both acknowledge-critical and release are shown, whatever
            // the result's flag is. HsCore decides whether either call succeeds.
            if (res != null && "verified".equals(HsUi.str(res.get("status")))) {
                final Map<String, Object> resF = res;
                Button ack = Ui.bigButton(activity, HsUi.S("hs.ackCritical"), Ui.BTN_BG);
                ack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View x) {
                        HsCore.Result ra = core.acknowledgeCritical(HsUi.str(resF.get("id")), HsUi.user(core));
                        if (HsUi.okOrToast(activity, ra)) activity.refresh();
                    }
                });
                ract.addView(ack, Ui.rowBtnLp(activity));
                Button rel = Ui.bigButton(activity, HsUi.S("hs.release"), Ui.BLUE);
                rel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View x) {
                        HsCore.Result rr = core.releaseLabResult(HsUi.str(resF.get("id")), HsUi.user(core));
                        if (HsUi.okOrToast(activity, rr)) activity.refresh();
                    }
                });
                ract.addView(rel, Ui.rowBtnLp(activity));
            }
            card.addView(ract);
            body.addView(card);
        }

        // The share bar rebuilds the document when it is used, re-reading the order and its
        // results. If the order is no longer found, it falls back to the map captured when the
        // screen was built.
        body.addView(ShareUi.bar(activity, new DocRender.Maker() {
            public DocRender.Doc make() {
                Map<String, Object> o = core.findLive("labOrders", orderId);
                List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : core.live("labResults")) {
                    if (orderId.equals(HsUi.str(r.get("orderId")))) rs.add(r);
                }
                return HsUi.labDoc(core, o == null ? order : o, rs);
            }
        }, new Runnable() {
            // The plain-text share repeats the same re-read and fallback as the document maker,
            // but renders with labText.
            public void run() {
                Map<String, Object> o = core.findLive("labOrders", orderId);
                List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : core.live("labResults")) {
                    if (orderId.equals(HsUi.str(r.get("orderId")))) rs.add(r);
                }
                DocRender.shareText(activity, HsUi.S("hs.labOrders"),
                        HsUi.labText(core, o == null ? order : o, rs));
            }
        }));

        // Billing is offered only while the order has no billedInvoiceId and the user may bill.
        // After a successful bill and refresh, the button disappears.
        if (order.get("billedInvoiceId") == null && core.canBill()) {
            Button billBtn = Ui.primaryButton(activity, HsUi.S("hs.billOrder"));
            billBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (HsUi.okOrToast(activity, core.billLabOrder(orderId, HsUi.user(core)))) {
                        activity.refresh();
                    }
                }
            });
            body.addView(billBtn);
        }
        return Ui.scroll(activity, body);
    }

    static void testForm(final MainActivity activity, final HsCore core, final Map<String, Object> existing) {
        // Ten fields in a fixed order: name, code, loinc, price, specimen, unit, then refLow,
        // refHigh, criticalLow and criticalHigh in slots 6 to 9. The save loop depends on that
        // order.
        final EditText[] f = new EditText[10];
        // A one-element array lets the toggle listener change the flag. In edit mode it starts
        // from the existing kind.
        final boolean[] rad = { existing != null && "radiology".equals(HsUi.str(existing.get("kind"))) };
        MmUi.form(activity, HsUi.S("hs.addLabTest"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                f[0] = MmUi.field(activity, form, HsUi.S("hs.testName"),
                        existing == null ? "" : HsUi.str(existing.get("name")), false);
                f[1] = MmUi.field(activity, form, HsUi.S("hs.testCode"),
                        existing == null ? "" : HsUi.str(existing.get("code")), false);
                f[2] = MmUi.field(activity, form, HsUi.S("hs.loinc"),
                        existing == null ? "" : HsUi.str(existing.get("loinc")), false);
                // The price field shows the stored paisa amount converted back to rupee input
                // through rsInput.
                f[3] = MmUi.field(activity, form, HsUi.S("hs.priceRs"),
                        existing == null ? "" : HsUi.rsInput(HsUi.lng(existing.get("pricePaisa"))), true);
                f[4] = MmUi.field(activity, form, HsUi.S("hs.specimenType"),
                        existing == null ? "" : HsUi.str(existing.get("specimen")), false);
                f[5] = MmUi.field(activity, form, HsUi.S("hs.unitLbl"),
                        existing == null ? "" : HsUi.str(existing.get("unit")), false);
                // Each range and critical field shows blank when the key is absent, otherwise the
                // stored number as a double string.
                f[6] = MmUi.field(activity, form, HsUi.S("hs.refLow"),
                        existing == null || existing.get("refLow") == null ? ""
                                : String.valueOf(MmCore.dbl(existing.get("refLow"))), true);
                f[7] = MmUi.field(activity, form, HsUi.S("hs.refHigh"),
                        existing == null || existing.get("refHigh") == null ? ""
                                : String.valueOf(MmCore.dbl(existing.get("refHigh"))), true);
                f[8] = MmUi.field(activity, form, HsUi.S("hs.critLow"),
                        existing == null || existing.get("criticalLow") == null ? ""
                                : String.valueOf(MmCore.dbl(existing.get("criticalLow"))), true);
                f[9] = MmUi.field(activity, form, HsUi.S("hs.critHigh"),
                        existing == null || existing.get("criticalHigh") == null ? ""
                                : String.valueOf(MmCore.dbl(existing.get("criticalHigh"))), true);
                // The radiology toggle is built only when creating, because the kind is never sent
                // on update.
                if (existing == null) {
                    Button rBtn = Ui.bigButton(activity,
                            HsUi.S("hs.radiology") + ": ✗", Ui.BTN_BG);
                    rBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            rad[0] = !rad[0];
                            ((Button) v).setText(HsUi.S("hs.radiology")
                                    + ": " + (rad[0] ? "✓" : "✗"));
                        }
                    });
                    form.addView(rBtn);
                }
            }
        }, new Runnable() {
            public void run() {
                // Text fields are trimmed before they go into the draft, while the price text goes
                // to toPaisa as typed.
                Map<String, Object> d = HsCore.draft("name", f[0].getText().toString().trim(),
                        "code", f[1].getText().toString().trim(),
                        "loinc", f[2].getText().toString().trim(),
                        "pricePaisa", HsUi.toPaisa(f[3].getText().toString()),
                        "specimen", f[4].getText().toString().trim(),
                        "unit", f[5].getText().toString().trim());
                String[] keys = { "refLow", "refHigh", "criticalLow", "criticalHigh" };
                String[] labels = { "hs.refLow", "hs.refHigh", "hs.critLow", "hs.critHigh" };
                // Blank range fields are skipped, so their key stays out of the draft. A value
                // that will not parse shows that field's label as a toast and abandons the save.
                // For example, "abc" in slot 7 toasts "hs.refHigh" and nothing is stored.
                for (int i = 0; i < 4; i++) {
                    String v = f[6 + i].getText().toString().trim();
                    if (!v.isEmpty()) {
                        try {
                            d.put(keys[i], Double.parseDouble(v));
                        } catch (NumberFormatException e) {
                            Ui.toast(activity, HsUi.S(labels[i]));
                            return;
                        }
                    }
                }
                HsCore.Result r;
                if (existing == null) {
                    // The kind is set only on create: "radiology" when the toggle is on, otherwise
                    // "lab".
                    d.put("kind", rad[0] ? "radiology" : "lab");
                    r = core.addLabTest(d, HsUi.user(core));
                } else {
                    r = core.updateLabTest(HsUi.str(existing.get("id")), d, HsUi.user(core));
                }
                // The form is dismissed only on success. On failure okOrToast reports the problem
                // and the input stays open for correction.
                if (HsUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void orderForm(final MainActivity activity, final HsCore core) {
        // Selected indexes are one-element arrays so the pickers can write them and the save
        // runnable can read them.
        final int[] pI = { 0 }, dI = { 0 }, tI = { 0 };
        // These holders are filled by the patient and doctor pickers while the form is built, so
        // index pI[0] refers to the same list the user saw.
        final List<Map<String, Object>> pats = HsForms.newHolder();
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final List<Map<String, Object>> tests = HsForms.newHolder();
        MmUi.FormBody b = new MmUi.FormBody() {
            public void build(LinearLayout form) {
                HsForms.patientPicker(activity, core, form, pI, pats);
                HsForms.doctorPicker(activity, core, form, dI, docs);
                // The test list is refilled from the live catalog on every build, keeping tI[0]
                // aligned with the names shown in the picker.
                tests.clear(); tests.addAll(core.live("labTests"));
                MmUi.picker(activity, form, HsUi.S("hs.labTests"),
                        HsForms.namesOf(tests, "name"), tI, null);
            }
        };
        MmUi.form(activity, HsUi.S("hs.newLabOrder"), b, new Runnable() {
            public void run() {
                // If any list is empty there is nothing to pick, so saving shows "none" and
                // creates nothing.
                if (pats.isEmpty() || docs.isEmpty() || tests.isEmpty()) {
                    Ui.toast(activity, HsUi.S("hs.none")); return;
                }
                // Each order carries exactly one test: testIds is a single-element list holding
                // the chosen test's id.
                HsCore.Result r = core.createLabOrder(HsCore.draft(
                        "patientId", pats.get(pI[0]).get("id"),
                        "practitionerId", docs.get(dI[0]).get("id"),
                        "testIds", new ArrayList<Object>(Arrays.asList(tests.get(tI[0]).get("id")))),
                        HsUi.user(core));
                if (HsUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void resultForm(final MainActivity activity, final HsCore core,
                           final String orderId, final Map<String, Object> line) {
        // Slot 0 is the numeric value and slot 1 is free text.
        final EditText[] f = new EditText[2];
        MmUi.form(activity, HsUi.S("hs.enterResult"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                f[0] = MmUi.field(activity, form, HsUi.S("hs.resultValue"), "", true);
                f[1] = MmUi.field(activity, form, HsUi.S("hs.resultText"), "", false);
            }
        }, new Runnable() {
            public void run() {
                // valueText is always sent, possibly as an empty string. valueNum is added only
                // when the numeric field is non-empty.
                Map<String, Object> v = HsCore.draft("valueText", f[1].getText().toString().trim());
                String num = f[0].getText().toString().trim();
                if (!num.isEmpty()) {
                    try {
                        // An unparsable number shows the field label as a toast and returns
                        // without calling enterLabResult.
                        v.put("valueNum", Double.parseDouble(num));
                    } catch (NumberFormatException e) {
                        Ui.toast(activity, HsUi.S("hs.resultValue"));
                        return;
                    }
                }
                // The result is keyed by this order and the line's testId, the same pair detail
                // uses to match results to lines.
                HsCore.Result r = core.enterLabResult(orderId, HsUi.str(line.get("testId")), v, HsUi.user(core));
                if (HsUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }
}
