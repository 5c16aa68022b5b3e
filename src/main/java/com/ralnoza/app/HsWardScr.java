/*
 * Builds the scrollable ward screen: one card per live ward lists its beds, each with a status
 * button, followed by the admissions list, and role checks decide whether add-ward, add-bed and
 * admit buttons appear. Each dialog writes through HsCore. When HsUi.okOrToast accepts the result,
 * it calls a.refresh() so the screen is rebuilt with the new data. Beds belong to a ward when the
 * string forms of the ward's id and the bed's wardId are equal. The admit form fills holder lists
 * while its body is built, and its submit callback indexes those same lists with the picker
 * positions.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Wards + beds + admissions list + admit/ward dialogs. */
public class HsWardScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("hs-ward");
        final HsCore core = HsUi.core(a);
        LinearLayout p = Ui.page(a);
        HsUi.roleBanner(a, p);
        p.addView(MmUi.head(a, HsUi.S("hs.ward")));

        p.addView(MmUi.section(a, HsUi.S("hs.wards")));
        List<Map<String, Object>> wds = core.live("wards");
        if (wds.isEmpty()) p.addView(Ui.small(a, HsUi.S("hs.none")));
        for (final Map<String, Object> w : wds) {
            LinearLayout card = Ui.card(a);
            card.addView(Ui.text(a, HsUi.str(w.get("name")) + " · "
                    + HsUi.str(w.get("type")) + " · "
                    + HsUi.money(HsUi.lng(w.get("tariffPaisa"))) + "/day",
                    14f, Ui.INK, true));
            // The bed list is fetched again for every ward and filtered, so a bed whose wardId
            // matches no ward never appears on any card.
            for (final Map<String, Object> b : core.live("beds")) {
                if (!HsUi.str(w.get("id")).equals(HsUi.str(b.get("wardId")))) continue;
                LinearLayout br = Ui.row(a);
                br.addView(Ui.text(a, HsUi.str(b.get("label")) + " · "
                        + HsUi.S("hs.bedStatus." + HsUi.str(b.get("status"))),
                        13f, Ui.INK, false));
                Button sb = Ui.bigButton(a, HsUi.S("hs.setBedStatus"), Ui.BTN_BG);
                sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    bedStatusDialog(a, core, b); } });
                br.addView(sb, Ui.rowBtnLp(a));
                card.addView(br);
            }
            // Adding beds uses the same canConfigMoney gate as adding wards, so a role that lacks
            // it sees the cards without any add buttons.
            if (core.canConfigMoney()) {
                Button addBed = Ui.bigButton(a, "+ " + HsUi.S("hs.addBed"),
                        Ui.BTN_BG);
                addBed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    bedForm(a, core, w); } });
                card.addView(addBed);
            }
            p.addView(card);
        }
        if (core.canConfigMoney()) {
            Button addWard = Ui.primaryButton(a, "+ " + HsUi.S("hs.addWard"));
            addWard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                wardForm(a, core); } });
            p.addView(addWard);
        }

        p.addView(MmUi.section(a, HsUi.S("hs.admissions")));
        List<Map<String, Object>> adms = core.live("admissions");
        if (adms.isEmpty()) p.addView(Ui.small(a, HsUi.S("hs.none")));
        for (final Map<String, Object> ad : adms) {
            Button row = Ui.bigButton(a, HsUi.str(ad.get("admissionNo")) + " · "
                    + HsUi.patName(core, HsUi.str(ad.get("patientId"))) + " · "
                    + HsUi.str(ad.get("status")), Ui.BTN_BG);
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The admission id is read when the row is clicked and passed to the detail
                // screen, which is pushed onto the activity's screen stack.
                a.push(new MainActivity.SF() { public View create(MainActivity aa) {
                    return HsAdmissionScr.detail(aa, HsUi.str(ad.get("id"))); } });
            } });
            p.addView(row);
        }
        if (core.canAdmit()) {
            Button admit = Ui.primaryButton(a, "+ " + HsUi.S("hs.admit"));
            admit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                admitForm(a, core);
            } });
            p.addView(admit);
        }
        return Ui.scroll(a, p);
    }

    static void bedStatusDialog(final MainActivity a, final HsCore core,
                                final Map<String, Object> bed) {
        // The labels are index-aligned with HsCore.BED_STATUSES, so the picked position i maps
        // straight back to the status code that is stored.
        String[] labels = new String[HsCore.BED_STATUSES.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = HsUi.S("hs.bedStatus." + HsCore.BED_STATUSES[i]);
        MmUi.pickOne(a, HsUi.S("hs.setBedStatus"), labels, new MmUi.PickCb() {
            public void onPick(int i) {
                // The screen is refreshed only when the status change succeeds. A failure shows a
                // toast and leaves the old status visible.
                if (HsUi.okOrToast(a, core.setBedStatus(HsUi.str(bed.get("id")),
                        HsCore.BED_STATUSES[i], HsUi.user(core)))) a.refresh();
            }
        });
    }

    static void wardForm(final MainActivity a, final HsCore core) {
        // The fields live in an array because the anonymous callbacks can only capture final
        // locals. build fills the array before the submit Runnable reads it.
        final EditText[] ve = new EditText[2];
        MmUi.form(a, HsUi.S("hs.addWard"), new MmUi.FormBody() {
            public void build(LinearLayout c) {
                ve[0] = MmUi.field(a, c, HsUi.S("hs.wardName"), "", false);
                ve[1] = MmUi.field(a, c, HsUi.S("hs.tariffRs"), "", true);
            }
        }, new Runnable() { public void run() {
            // Every ward added here gets the fixed type "private". The tariff text is converted to
            // the stored paisa amount by HsUi.toPaisa.
            HsCore.Result r = core.addWard(HsCore.draft(
                    "name", ve[0].getText().toString().trim(),
                    "type", "private",
                    "tariffPaisa", HsUi.toPaisa(ve[1].getText().toString())),
                    HsUi.user(core));
            // The form closes only on success, so invalid input keeps the dialog open for
            // correction.
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }

    static void bedForm(final MainActivity a, final HsCore core,
                        final Map<String, Object> ward) {
        final EditText[] ve = new EditText[1];
        MmUi.form(a, HsUi.S("hs.addBed"), new MmUi.FormBody() {
            public void build(LinearLayout c) {
                ve[0] = MmUi.field(a, c, HsUi.S("hs.bedLabel"), "", false);
            }
        }, new Runnable() { public void run() {
            // The new bed is linked to the ward whose card held the button, through that ward's id
            // captured when the card was built.
            HsCore.Result r = core.addBed(HsCore.draft(
                    "wardId", ward.get("id"),
                    "label", ve[0].getText().toString().trim()),
                    HsUi.user(core));
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }

    static void admitForm(final MainActivity a, final HsCore core) {
        // The one-element int arrays carry the selected index of each picker out of the form body
        // into the submit callback.
        final int[] pi = {0}; final int[] di = {0}; final int[] bi = {0};
        final List<Map<String, Object>> pts = HsForms.newHolder();
        final List<Map<String, Object>> docs = HsForms.newHolder();
        final List<Map<String, Object>> bedsAvail = HsForms.newHolder();
        MmUi.FormBody body = new MmUi.FormBody() { public void build(LinearLayout c) {
            HsForms.patientPicker(a, core, c, pi, pts);
            HsForms.doctorPicker(a, core, c, di, docs);
            // The list is cleared because the body may be built more than once, and without
            // clearing the beds would be added twice.
            bedsAvail.clear();
            // Only beds with status "available" or "reserved" can be chosen. Beds with any other
            // status are left out of the picker.
            for (Map<String, Object> b : core.live("beds")) {
                if ("available".equals(HsUi.str(b.get("status")))
                        || "reserved".equals(HsUi.str(b.get("status"))))
                    bedsAvail.add(b);
            }
            MmUi.picker(a, c, HsUi.S("hs.beds"),
                    HsForms.namesOf(bedsAvail, "label"), bi, null);
        } };
        MmUi.form(a, HsUi.S("hs.admit"), body, new Runnable() { public void run() {
            // Any empty list would make get(index) throw. For example, with no available or
            // reserved beds the user gets a toast and the form stays open.
            if (pts.isEmpty() || docs.isEmpty() || bedsAvail.isEmpty()) {
                Ui.toast(a, HsUi.S("hs.none")); return;
            }
            HsCore.Result r = core.admitPatient(HsCore.draft(
                    "patientId", pts.get(pi[0]).get("id"),
                    "consultantId", docs.get(di[0]).get("id"),
                    "bedId", bedsAvail.get(bi[0]).get("id")), HsUi.user(core));
            if (HsUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
        } });
    }
}
