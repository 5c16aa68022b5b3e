/*
 * Builds the settings page as four sections: the institution profile with its logo, approval
 * thresholds with a separation-of-duties checkbox, a role picker, and the zakat statement. Fields
 * are prefilled from profile() and settings(), both read once when the screen is created. Edits
 * stay in the widgets and small holder arrays until a save button sends them to store.saveProfile
 * or store.saveSettings. After each save the screen toasts and calls activity.refresh(). The role
 * picker differs: it saves as soon as a role is picked.
 */
package com.ralnoza.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Settings: institution profile and logo, approval thresholds,
 * separation-of-duties, role, and the zakat statement.
 */
public class MmSettingsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-settings");
        final MmCore store = MmUi.core(activity);
        LinearLayout body = Ui.page(activity);
        body.addView(MmUi.head(activity, MmUi.S("mm.settings")));

        final Map<String, Object> p = store.profile();
        final Map<String, Object> st = store.settings();

        // institution profile + logo
        body.addView(MmUi.section(activity, MmUi.S("mm.set.profile")));
        final EditText pMosque = field(activity, body, MmUi.S("mm.set.mosque.name"),
                MmUi.str(p.get("mosqueName")));
        final EditText pMadrasa = field(activity, body, MmUi.S("mm.set.madrasa.name"),
                MmUi.str(p.get("madrasaName")));
        final EditText pCity = field(activity, body, MmUi.S("mm.set.city"), MmUi.str(p.get("city")));
        final EditText pPhone = field(activity, body, MmUi.S("mm.phone"), MmUi.str(p.get("phone")));
        final EditText pAddr = field(activity, body, MmUi.S("mm.set.address"), MmUi.str(p.get("address")));
        final String[] itVals = { "both", "mosque", "madrasa" };
        final String[] itLabels = { MmUi.S("mm.set.type.both"),
                MmUi.S("mm.set.type.mosque"), MmUi.S("mm.set.type.madrasa") };
        // Maps the stored instType to a picker index; any other value, including empty, selects 0,
        // so the institution shows as "both" and is saved back as "both" unless changed.
        final int[] itIdx = { "mosque".equals(MmUi.str(p.get("instType"))) ? 1
                : "madrasa".equals(MmUi.str(p.get("instType"))) ? 2 : 0 };
        MmUi.picker(activity, body, MmUi.S("mm.set.type"), itLabels, itIdx, null);

        // Holds the logo as a data URI between picking and saving; a newly picked image stays only
        // here until the profile save button sends it to the store. The check mark on the button
        // reflects the value loaded when the screen was built.
        final String[] logoData = { MmUi.str(p.get("logoData")) };
        Button logoBtn = Ui.bigButton(activity,
                MmUi.S("mm.set.logo") + (logoData[0].isEmpty() ? "" : " ✓"), Ui.BTN_BG);
        logoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.pickImage(new MainActivity.ImageCb() {
                    public void onImage(final Uri uri) {
                        Ui.safe(activity, new Runnable() {
                            public void run() {
                                try {
                                    InputStream in = activity.getContentResolver().openInputStream(uri);
                                    Bitmap src = BitmapFactory.decodeStream(in);
                                    in.close();
                                    // A stream that does not decode to an image returns silently,
                                    // keeping the previous logo and showing no toast.
                                    if (src == null) return;
                                    // shrink so the longer side is at most 256 px
                                    double scale = Math.min(1d, 256d / Math.max(src.getWidth(), src.getHeight()));
                                    // Example: 1024×512 gives scale 0.25 and a 256×128 bitmap;
                                    // 100×80 keeps scale 1, so small images are never enlarged;
                                    // Math.max(1, …) stops a very thin side, such as 3 px at scale
                                    // 0.128, from truncating to 0, which createScaledBitmap
                                    // rejects.
                                    Bitmap sm = Bitmap.createScaledBitmap(src,
                                            Math.max(1, (int) (src.getWidth() * scale)),
                                            Math.max(1, (int) (src.getHeight() * scale)), true);
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value 90 has no effect on
                                    // the output.
                                    sm.compress(Bitmap.CompressFormat.PNG, 90, os);
                                    // NO_WRAP keeps the base64 text on one line with no line
                                    // breaks inside the data URI.
                                    logoData[0] = "data:image/png;base64,"
                                            + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
                                    Ui.toast(activity, MmUi.S("mm.set.logo.set"));
                                } catch (Exception e) {
                                    // Any failure while opening, decoding or encoding shows a
                                    // generic error toast, and logoData keeps its previous value
                                    // because it is only assigned after encoding succeeds.
                                    Ui.toast(activity, MmUi.S("mm.err.generic"));
                                }
                            }
                        });
                    }
                });
            }
        });
        body.addView(logoBtn);
        Button saveProfile = Ui.primaryButton(activity, MmUi.S("mm.save"));
        saveProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The profile is saved with logoData as currently held, so an unchanged logo is
                // written back exactly as it was loaded.
                store.saveProfile(MmCore.draft(
                        "mosqueName", pMosque.getText().toString().trim(),
                        "madrasaName", pMadrasa.getText().toString().trim(),
                        "city", pCity.getText().toString().trim(),
                        "phone", pPhone.getText().toString().trim(),
                        "address", pAddr.getText().toString().trim(),
                        "instType", itVals[itIdx[0]], "logoData", logoData[0]), MmUi.user(store));
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });
        body.addView(saveProfile);

        // approval thresholds + separation of duties
        body.addView(MmUi.section(activity, MmUi.S("mm.set.thresholds")));
        // Thresholds are stored in paisa and shown in rupees through rupees(); on save the typed
        // rupee amount goes through MmUi.parseNum with 0.0 as the fallback, then through
        // MmCore.toPaisa.
        final EditText t1 = field(activity, body, MmUi.S("mm.set.threshold1"),
                rupees(MmUi.lng(st.get("approvalThresholdPaisa"))));
        final EditText t2 = field(activity, body, MmUi.S("mm.set.threshold2"),
                rupees(MmUi.lng(st.get("approvalHighPaisa"))));
        final CheckBox sod = new CheckBox(activity);
        sod.setText(MmUi.S("mm.set.sod"));
        sod.setTextColor(Ui.INK);
        sod.setChecked(MmUi.tru(st.get("separationOfDuties")));
        body.addView(sod);
        Button saveSt = Ui.primaryButton(activity, MmUi.S("mm.save"));
        saveSt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the stored flag at click time rather than the st snapshot, so the audit
                // note compares against what was actually saved before, e.g. false to true logs
                // "separationOfDuties: false -> true"; no note is written when the checkbox is
                // unchanged.
                boolean before = MmUi.tru(store.settings().get("separationOfDuties"));
                store.saveSettings(MmCore.draft(
                        "approvalThresholdPaisa", MmCore.toPaisa(MmUi.parseNum(t1, 0.0)),
                        "approvalHighPaisa", MmCore.toPaisa(MmUi.parseNum(t2, 0.0)),
                        "separationOfDuties", sod.isChecked()), MmUi.user(store));
                if (before != sod.isChecked())
                    store.noteAudit("setting_change", "separationOfDuties: " + before
                            + " -> " + sod.isChecked(), MmUi.user(store));
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });
        body.addView(saveSt);

        // role switch
        body.addView(MmUi.section(activity, MmUi.S("mm.set.role")));
        // rl holds labels for MmUi.ROLES at the same indexes; ri starts at 0, so a current role
        // not found in ROLES shows the first role as selected.
        final String[] rl = new String[MmUi.ROLES.length];
        final int[] ri = { 0 };
        for (int i = 0; i < MmUi.ROLES.length; i++) {
            rl[i] = MmUi.roleName(MmUi.ROLES[i]);
            if (MmUi.ROLES[i].equals(store.currentRole())) ri[0] = i;
        }
        MmUi.picker(activity, body, MmUi.S("mm.set.role"), rl, ri, new MmUi.PickCb() {
            public void onPick(int i) {
                // Unlike the other sections, picking a role saves currentRole straight away, with
                // no save button.
                store.saveSettings(MmCore.draft("currentRole", MmUi.ROLES[i]), MmUi.user(store));
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });

        // zakat statement
        body.addView(MmUi.section(activity, MmUi.S("mm.zakat.statement")));
        final EditText stmt = field(activity, body, MmUi.S("mm.zakat.statement"),
                MmUi.str(st.get("zakatStatement")));
        final CheckBox decl = new CheckBox(activity);
        decl.setText(MmUi.S("mm.set.zakat.declared"));
        decl.setTextColor(Ui.INK);
        decl.setChecked(MmUi.tru(st.get("zakatEligibleDeclared")));
        body.addView(decl);
        Button saveZ = Ui.primaryButton(activity, MmUi.S("mm.save"));
        saveZ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                store.saveSettings(MmCore.draft(
                        "zakatStatement", stmt.getText().toString().trim(),
                        "zakatEligibleDeclared", decl.isChecked()), MmUi.user(store));
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });
        body.addView(saveZ);
        return Ui.scroll(activity, body);
    }

    /**
     * Adds a label above a new input and prefills it only when value is non-null and non-empty;
     * callers keep the returned EditText to read it when saving.
     */
    static EditText field(MainActivity activity, LinearLayout body, String label, String value) {
        MmUi.labelOver(activity, body, label);
        EditText e = Ui.input(activity, label, false);
        if (value != null && !value.isEmpty()) e.setText(value);
        body.addView(e);
        return e;
    }

    /** Paisa shown as rupees, keeping any fractional part. */
    private static String rupees(long paisa) {
        // Whole rupees print without decimals; otherwise the value is taken at scale 2 with
        // trailing zeros stripped, so 15000 gives "150", 15050 gives "150.5" and 15005 gives
        // "150.05".
        return paisa % 100L == 0 ? String.valueOf(paisa / 100L)
                : BigDecimal.valueOf(paisa, 2).stripTrailingZeros().toPlainString();
    }
}
