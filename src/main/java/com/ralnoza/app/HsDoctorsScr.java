/*
 * Builds a scrolling screen from HsCore data, listing practitioners first and then the service
 * catalogue. Each practitioner card shows contact details and a one-line summary of the contract
 * in force today. When core.canConfigMoney() is true, the screen also adds per-doctor contract,
 * payment and statement buttons, add buttons, and a tap-to-set-price dialog on each service.
 * Actions open HsForms forms or push a statement screen, and a successful price save refreshes the
 * activity.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** Practitioners with their contracts, and the service catalogue with prices. */
public class HsDoctorsScr {
    public static View create(final MainActivity activity) {
        activity.setHelpKey("hs-doctors");
        final HsCore core = HsUi.core(activity);
        LinearLayout c = Ui.page(activity);
        HsUi.roleBanner(activity, c);
        c.addView(MmUi.head(activity, HsUi.S("hs.doctors")));

        List<Map<String, Object>> doctors = core.live("practitioners");
        // An empty list shows a single placeholder line in place of the cards.
        if (doctors.isEmpty()) c.addView(Ui.small(activity, HsUi.S("hs.none")));
        for (final Map<String, Object> d : doctors) {
            LinearLayout card = Ui.card(activity);
            card.addView(Ui.text(activity, HsUi.str(d.get("name")), 16, Ui.INK, true));
            card.addView(Ui.small(activity, HsUi.str(d.get("specialty")) + " • "
                    + HsUi.str(d.get("qualification")) + " • " + HsUi.str(d.get("phone"))));
            card.addView(Ui.small(activity,
                    contractLine(core, core.activeContract(HsUi.str(d.get("id")), MmCore.todayISO()))));
            c.addView(card);
            // The button row is added to the page after the card, not inside it, so it sits under
            // the card it belongs to.
            if (core.canConfigMoney()) {
                LinearLayout row = Ui.row(activity);
                Button contract = Ui.bigButton(activity, HsUi.S("hs.contract"), Ui.BTN_BG);
                contract.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { HsForms.contractForm(activity, core, d); } });
                row.addView(contract, Ui.rowBtnLp(activity));
                Button pay = Ui.bigButton(activity, HsUi.S("hs.pay"), Ui.BTN_BG);
                pay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { HsForms.payForm(activity, core, d); } });
                row.addView(pay, Ui.rowBtnLp(activity));
                Button st = Ui.bigButton(activity, HsUi.S("hs.statement"), Ui.BLUE);
                st.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    activity.push(new MainActivity.SF() { @Override public View create(MainActivity a) {
                        // The factory is evaluated only when the screen is pushed, and it captures
                        // this loop's doctor map d.
                        return HsStatementScr.statement(a, HsUi.str(d.get("id")), null, null); } });
                } });
                row.addView(st, Ui.rowBtnLp(activity));
                c.addView(row);
            }
        }
        if (core.canConfigMoney()) {
            Button add = Ui.primaryButton(activity, "+ " + HsUi.S("hs.newDoctor"));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { HsForms.doctorForm(activity, core, null); } });
            c.addView(add);
        }

        // service catalogue with prices
        c.addView(MmUi.section(activity, HsUi.S("hs.services")));
        List<Map<String, Object>> services = core.live("serviceCatalog");
        if (services.isEmpty()) c.addView(Ui.small(activity, HsUi.S("hs.none")));
        for (final Map<String, Object> s : services) {
            LinearLayout rr = Ui.card(activity);
            // Prices are held as whole paisa in pricePaisa and formatted with HsUi.money.
            rr.addView(Ui.text(activity, HsUi.str(s.get("name")) + " — " + HsUi.money(HsUi.lng(s.get("pricePaisa"))), 15, Ui.INK, true));
            // The category value forms part of the label key; for example, category lab looks up
            // hs.svc.lab.
            rr.addView(Ui.small(activity, HsUi.S("hs.svc." + HsUi.str(s.get("category"))) + " • "
                    + HsUi.str(s.get("code")) + " • " + HsUi.S(MmCore.truthy(s.get("active")) ? "hs.status.active" : "hs.status.inactive")));
            // Only users who can configure money get a tap handler; for everyone else the service
            // cards are read-only.
            if (core.canConfigMoney()) rr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { priceDialog(activity, core, s); } });
            c.addView(rr);
        }
        if (core.canConfigMoney()) {
            Button add = Ui.primaryButton(activity, "+ " + HsUi.S("hs.newService"));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { HsForms.serviceForm(activity, core, null); } });
            c.addView(add);
        }
        return Ui.scroll(activity, c);
    }

    /**
     * Always starts with the label for the contract type and ends with effectiveFromISO. The
     * consult fee is added only when it is above zero. Percentage and hybrid contracts both show
     * sharePct and the share-base label. For example, a salary contract with a zero consult fee
     * gives type label • salary amount • date.
     */
    static String contractLine(HsCore core, Map<String, Object> k) {
        if (k == null) return HsUi.S("hs.noContract");
        String t = HsUi.str(k.get("type"));
        StringBuilder sb = new StringBuilder();
        sb.append(HsUi.S("hs.ctype." + t));
        if (HsUi.lng(k.get("consultFeePaisa")) > 0) sb.append(" • ").append(HsUi.S("hs.consultFee")).append(' ')
                .append(HsUi.money(HsUi.lng(k.get("consultFeePaisa"))));
        if ("percentage".equals(t) || "hybrid".equals(t)) sb.append(" • ")
                .append(HsCore.dbl(k.get("sharePct"))).append("% ").append(HsUi.S("hs.base." + HsUi.str(k.get("shareBase"))));
        if ("per_consultation".equals(t)) sb.append(" • ")
                .append(HsUi.money(HsUi.lng(k.get("perConsultPaisa")))).append('/').append(HsUi.S("hs.visitWord"));
        if ("salary".equals(t)) sb.append(" • ").append(HsUi.money(HsUi.lng(k.get("salaryPaisa"))));
        if ("clinic_rent".equals(t)) sb.append(" • ").append(HsUi.money(HsUi.lng(k.get("rentPaisa"))))
                .append('/').append(HsUi.S("hs.period." + HsUi.str(k.get("rentPeriod"))));
        sb.append(" • ").append(HsUi.str(k.get("effectiveFromISO")));
        return sb.toString();
    }

    private static void priceDialog(final MainActivity activity, final HsCore core, final Map<String, Object> s) {
        // A one-element array lets the build callback pass the created field to the save Runnable,
        // because anonymous classes can capture only final locals.
        final EditText[] priceF = new EditText[1];
        MmUi.form(activity, HsUi.S("hs.setPrice") + " — " + HsUi.str(s.get("name")), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                priceF[0] = MmUi.field(activity, body, HsUi.S("hs.price") + " (Rs)",
                        HsUi.rsInput(HsUi.lng(s.get("pricePaisa"))), true);
            }
        }, new Runnable() { @Override public void run() {
            // The typed rupee text is trimmed and converted to paisa before saving, and the acting
            // user is passed along with it.
            HsCore.Result r = core.setServicePrice(HsUi.str(s.get("id")),
                    HsUi.toPaisa(priceF[0].getText().toString().trim()), HsUi.user(core));
            // The form is dismissed and the screen refreshed only when okOrToast reports success;
            // otherwise the form stays open.
            if (HsUi.okOrToast(activity, r)) { MmUi.dismissForm(); Ui.toast(activity, HsUi.S("hs.saved")); activity.refresh(); }
        } });
    }

}
