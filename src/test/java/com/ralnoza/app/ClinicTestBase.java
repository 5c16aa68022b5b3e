package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Clinic and hospital tests: the hubs reached from MainActivity, and data entered through the screens. */
public abstract class ClinicTestBase extends MmScTestBase {

    protected static String rs(long rupees) { return MmCore.fmtFull(rupees * 100); }

    /** Taps the first button whose text starts with the words. */
    protected void tapStarting(String words) {
        for (View v : views(top()))
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(words)) { tap(v); return; }
        throw new AssertionError("no button starting " + words + "\n---\n" + screen());
    }

    protected void save() { tapButton(t("mm.save")); }

    // ── clinic ──

    /** Menu → Settings → Modules: clinic on; Menu → Special systems → Clinic. */
    protected void clinic() { partsOn("clinic"); tapExact(t("cl.clinic")); }

    protected ClCore cl() { return ClUi.core(a); }

    protected void clTile(String key) { tapButton(t(key)); }

    /** From the hub: Patients → + Add patient, then back on the hub. */
    protected void registerPatient(String name, String phone) {
        clTile("cl.clinicPatients");
        tapButton("+ " + t("cl.addPatient"));
        type(t("cl.patName"), name);
        type(t("cl.phone"), phone);
        save();
        back();
    }

    /** From the hub: Dispensary → + Add drug item. */
    protected void addDrug(String generic, String strength, String form, String salePriceRs) {
        clTile("cl.clinicDispensary");
        tapButton("+ " + t("cl.addDrugItem"));
        type(t("cl.genericName"), generic);
        type(t("cl.strength"), strength);
        type(t("cl.dosageForm"), form);
        type(t("cl.salePrice"), salePriceRs);
        save();
        back();
    }

    /** From the hub: Purchases → Record purchase of the item whose picker label holds the words. */
    protected void purchase(String item, String batch, String expiry, String qty, String unitRs) {
        clTile("cl.clinicPurchases");
        tapButton("+ " + t("cl.recordPurchase"));
        choose(t("cl.formulary"), item);
        type(t("cl.batchNo"), batch);
        type(t("cl.expiryDate"), expiry);
        type(t("cl.qty"), qty);
        type(t("cl.purchasePrice"), unitRs);
        save();
        back();
    }

    /** From the hub: Settings → consultation fee saved. */
    protected void setFee(String rupees) {
        clTile("cl.clinicSettings");
        type(t("cl.clinicName"), "Shifa Clinic");
        type(t("cl.consultFee"), rupees);
        tapButton(t("cl.save"), 0);
        back();
    }

    /** From the hub: Patients → the patient → + Start visit; ends on the visit workspace. */
    protected void startVisit(String name) {
        clTile("cl.clinicPatients");
        tap(name);
        tapButton("+ " + t("cl.startVisit"));
    }

    /** On the visit workspace: + Add Rx line for the formulary item with the given qty. */
    protected void rxLine(String item, String qty) {
        tapButton("+ " + t("cl.addRxLine"));
        choose(t("cl.formulary"), item);
        type(t("cl.dose"), "1 cap");
        type(t("cl.frequency"), "TDS");
        type(t("cl.qty"), qty);
        save();
    }

    protected void switchRole(String role) {
        clTile("cl.clinicSettings");
        tapButton(ClUi.roleName(role));
        if (!"doctor".equals(role)) tapButton(t("cl.roleConfirmYes"));
        back();
    }

    /** Share bar n (0-based) → TXT: the text handed to the share chooser. */
    protected String sharedText(int n) {
        int i = 0;
        for (View v : views(top()))
            if (t("ui.share.2").equals(String.valueOf(v.getContentDescription())) && i++ == n) {
                tap(v);
                tap(t("ui.format.txt.plain"));
                android.content.Intent sent = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
                android.content.Intent inner = sent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
                return inner.getStringExtra(android.content.Intent.EXTRA_TEXT);
            }
        throw new AssertionError("no share bar " + n + "\n---\n" + screen());
    }

    protected boolean shows(String words) { return find(words) != null; }

    protected TextView text(String words) { return find(words); }
}
