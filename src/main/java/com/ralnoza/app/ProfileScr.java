/*
 * Builds the editable business-profile page. It loads each stored value from Profile into an
 * input, lays the inputs out under labels, and writes them back when the main save button is
 * pressed. When FbrCore.entitled is true, an FBR section is added. Its enable flag, province,
 * scenario and environment are saved by their own button, not by the main save. Its token save,
 * remove and status calls run on background threads and post results to the UI thread through
 * runOnUiThread. The firstRun and asWizardStep flags choose the title, where the main save leads,
 * and whether a continue or back button ends the page.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoza.app.aiagent.core.AgentClient;

import org.json.JSONObject;

/** "Business profile" screen. */
class ProfileScr {
    // Builds a multi-line text box with the given hint and value.
    private static EditText multi(MainActivity a, String hint, String value) {
        // Starts from the shared single-line input, then lifts the single-line limit. Three
        // minimum lines give the box height even when empty, and TOP|RIGHT gravity anchors text at
        // the top-right corner instead of centring it vertically.
        EditText e = Ui.input(a, hint, false);
        e.setSingleLine(false);
        e.setMinLines(3);
        e.setGravity(Gravity.TOP | Gravity.RIGHT);
        e.setText(value);
        return e;
    }

    public static View create(MainActivity activity, boolean firstRun) {
        activity.setHelpKey("profile");
        // Sets the same help key that the three-argument overload sets again, then delegates with
        // asWizardStep false.
        return create(activity, firstRun, false);
    }

    public static View create(MainActivity activity, boolean firstRun, boolean asWizardStep) {
        activity.setHelpKey("profile");
        // Every field is prefilled from Profile only once, when the page is built. Edits live only
        // in the views until one of the save buttons copies them back.
        LinearLayout page = Ui.page(activity);
        // In wizard mode the page is titled as step 1 of the wizard; otherwise it uses the plain
        // profile title.
        page.addView(Ui.pageTitle(activity, Str.t(asWizardStep ? "v3111.wiz.step1" : "ui.business.profile.2")));
        page.addView(Ui.label(activity, Str.t("ui.write.your.details.once.these")));

        // Logo upload.
        final ProfileImages.Field logoField = ProfileImages.field(activity);
        // The logo and signature pickers hold their current choice in their value field, which the
        // main save reads later.
        page.addView(Ui.label(activity, Str.t("ui.company.logo")));
        page.addView(logoField.view);
        // --- Signature image ---
        final ProfileImages.Field sigField = ProfileImages.signatureField(activity);
        page.addView(Ui.label(activity, Str.t("v311.signature")));
        page.addView(sigField.view);

        // Inputs are created and filled here, but they are added to the page in the block further
        // down, so that block's addView order alone decides the on-screen order.
        final EditText owner    = Ui.input(activity, Str.t("ui.your.name"), false);
        owner.setText(Profile.owner(activity));
        final EditText company  = Ui.input(activity, Str.t("ui.company.business.name"), false);
        company.setText(Profile.company(activity));
        final EditText phone    = Ui.input(activity, Str.t("ui.mobile.number"), false);
        phone.setText(Profile.phone(activity));
        final EditText whatsapp = Ui.input(activity, Str.t("ui.whatsapp.number"), false);
        whatsapp.setText(Profile.whatsapp(activity));
        final EditText address  = Ui.input(activity, Str.t("ui.complete.address"), false);
        address.setText(Profile.address(activity));
        final EditText city     = Ui.input(activity, Str.t("ui.city"), false);
        city.setText(Profile.city(activity));
        final EditText country  = Ui.input(activity, Str.t("ui.country"), false);
        country.setText(Profile.country(activity));
        final EditText email    = Ui.input(activity, Str.t("ui.email"), false);
        email.setText(Profile.email(activity));
        final EditText website  = Ui.input(activity, Str.t("ui.website"), false);
        website.setText(Profile.website(activity));
        final EditText ntn      = Ui.input(activity, Str.t("ui.ntn.number"), false);
        ntn.setText(Profile.ntn(activity));
        final EditText strn     = Ui.input(activity, Str.t("ui.strn.number"), false);
        strn.setText(Profile.strn(activity));
        final EditText tagline  = Ui.input(activity, Str.t("ui.short.tagline.optional"), false);
        tagline.setText(Profile.tagline(activity));
        // Description, manufactured products and introduction use the taller multi-line box
        // because they hold free text.
        final EditText desc     = multi(activity, Str.t("ui.business.description"),   Profile.description(activity));
        final EditText mfg      = multi(activity, Str.t("ui.manufactured.products"), Profile.manufacturingProducts(activity));
        final EditText intro    = multi(activity, Str.t("ui.company.introduction"),  Profile.introduction(activity));

        // Each label is added directly before its input, so the two always appear as a pair in
        // this order.
        page.addView(Ui.label(activity, Str.t("ui.your.name.owner")));
        page.addView(owner);
        page.addView(Ui.label(activity, Str.t("ui.company.business.name")));
        page.addView(company);
        page.addView(Ui.label(activity, Str.t("ui.mobile.number")));
        page.addView(phone);
        page.addView(Ui.label(activity, Str.t("ui.whatsapp.number")));
        page.addView(whatsapp);
        page.addView(Ui.label(activity, Str.t("ui.complete.address")));
        page.addView(address);
        page.addView(Ui.label(activity, Str.t("ui.city")));
        page.addView(city);
        page.addView(Ui.label(activity, Str.t("ui.country")));
        page.addView(country);
        page.addView(Ui.label(activity, Str.t("ui.email")));
        page.addView(email);
        page.addView(Ui.label(activity, Str.t("ui.website")));
        page.addView(website);
        page.addView(Ui.label(activity, Str.t("ui.ntn.number")));
        page.addView(ntn);
        page.addView(Ui.label(activity, Str.t("ui.strn.number")));
        page.addView(strn);
        page.addView(Ui.label(activity, Str.t("ui.tagline.optional")));
        page.addView(tagline);
        page.addView(Ui.label(activity, Str.t("ui.business.description")));
        page.addView(desc);
        page.addView(Ui.label(activity, Str.t("ui.manufactured.products.manufacturing")));
        page.addView(mfg);
        page.addView(Ui.label(activity, Str.t("ui.company.introduction")));
        page.addView(intro);

        // --- FBR Digital Invoicing -----------------------------------------
        // Shown only when the app is entitled to the FBR module.
        if (FbrCore.entitled(activity)) {
            // Everything up to the end of this block is built only for entitled installs. Without
            // entitlement, no FBR view, thread or network call exists.
            page.addView(Ui.text(activity, Str.t("fbr.title"), 18f, Ui.BLUE, true));
            page.addView(Ui.small(activity, Str.t("fbr.note")));

            final CheckBox fbrEnableChk = new CheckBox(activity);
            fbrEnableChk.setText(Str.t("fbr.enable"));
            fbrEnableChk.setTextSize(15);
            // The checkbox starts from the stored flag. Ticking it changes nothing stored until
            // the FBR save button below is pressed.
            fbrEnableChk.setChecked(Profile.fbrEnabled(activity));
            page.addView(fbrEnableChk);

            // A one-element array lets the anonymous listeners reassign the chosen province. When
            // the stored value is empty, the label shows the generic province prompt instead of a
            // value.
            final String[] fbrProv = { Profile.fbrProvince(activity) };
            final TextView  fbrProvTv = Ui.text(activity,
                fbrProv[0].isEmpty() ? Str.t("fbr.province") : fbrProv[0],
                15f, Ui.INK, false);
            fbrProvTv.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 10));
            fbrProvTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(activity)
                        .setTitle(Str.t("fbr.province"))
                        .setItems(FbrCore.PROVINCES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // The chosen index maps straight into FbrCore.PROVINCES, so the
                                // stored value is the list entry itself.
                                fbrProv[0] = FbrCore.PROVINCES[which];
                                fbrProvTv.setText(fbrProv[0]);
                            }
                        }).show();
                }
            });
            page.addView(Ui.label(activity, Str.t("fbr.province")));
            page.addView(fbrProvTv);

            final EditText fbrScenarioEt = Ui.input(activity, Str.t("fbr.scenario"), false);
            fbrScenarioEt.setText(Profile.fbrScenarioUnreg(activity));
            page.addView(Ui.label(activity, Str.t("fbr.scenario")));
            page.addView(fbrScenarioEt);

            // Only the exact value "sandbox" shows the sandbox label; any other stored value,
            // including empty, shows the production label. fbrEnv[0] keeps the raw stored value
            // until the user picks, so saving without a pick writes that same value back
            // unchanged.
            final String[] fbrEnv = { Profile.fbrEnvironment(activity) };
            final TextView fbrEnvTv = Ui.text(activity,
                Str.t("sandbox".equals(fbrEnv[0]) ? "fbr.env.sandbox" : "fbr.env.prod"),
                15f, Ui.INK, false);
            fbrEnvTv.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 10));
            fbrEnvTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String[] envNames = { Str.t("fbr.env.prod"), Str.t("fbr.env.sandbox") };
                    new AlertDialog.Builder(activity)
                        .setTitle(Str.t("fbr.env"))
                        .setItems(envNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Index 0 is production and index 1 is sandbox, matching the order
                                // of envNames.
                                fbrEnv[0] = (which == 1) ? "sandbox" : "production";
                                fbrEnvTv.setText(envNames[which]);
                            }
                        }).show();
                }
            });
            page.addView(Ui.label(activity, Str.t("fbr.env")));
            page.addView(fbrEnvTv);

            // This button stores only the four FBR settings and stays on the page. The main
            // profile fields are not saved here.
            Button fbrSaveBtn = Ui.bigButton(activity, Str.t("ui.save.4"), Ui.GREY);
            fbrSaveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Profile.setFbrEnabled(activity, fbrEnableChk.isChecked());
                    Profile.setFbrProvince(activity, fbrProv[0]);
                    Profile.setFbrScenarioUnreg(activity, fbrScenarioEt.getText().toString());
                    Profile.setFbrEnvironment(activity, fbrEnv[0]);
                    Ui.toast(activity, Str.t("toast.profile.saved"));
                }
            });
            page.addView(fbrSaveBtn);

            // FBR token: entered here and sent to the server.
            final TextView fbrTokenStatus = Ui.small(activity, Str.t("fbr.token.none"));
            page.addView(Ui.label(activity, Str.t("fbr.token")));
            page.addView(fbrTokenStatus);

            final EditText fbrTokenEt = Ui.input(activity, Str.t("fbr.token.ph"), false);
            // The password variation masks the characters as they are typed.
            fbrTokenEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            page.addView(fbrTokenEt);

            Button fbrTokenSaveBtn = Ui.bigButton(activity, Str.t("fbr.token.save"), Ui.BLUE);
            fbrTokenSaveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The token is trimmed. An empty result shows the placeholder text as a toast
                    // and returns before any status change or network call.
                    final String tokVal = fbrTokenEt.getText().toString().trim();
                    if (tokVal.isEmpty()) { Ui.toast(activity, Str.t("fbr.token.ph")); return; }
                    // The environment is copied on the UI thread before the thread starts, so
                    // picking another environment while the request runs does not change this
                    // request.
                    final String envVal = fbrEnv[0];
                    // The status shows pending at once; the background thread later replaces it
                    // with either a saved or a failure message.
                    fbrTokenStatus.setText(Str.t("fbr.st.pending"));
                    new Thread(new Runnable() { public void run() {
                        try {
                            // The result is read from res.token.masked. For example, a masked
                            // value of "**12" gives the saved text, a space, and "**12". A null
                            // response, a missing token or an empty masked value gives the saved
                            // text alone.
                            JSONObject res = FbrClient.production(activity).saveToken(tokVal, envVal);
                            JSONObject token = res == null ? null : res.optJSONObject("token");
                            final String masked = token == null ? "" : token.optString("masked", "");
                            final String msg = Str.t("fbr.token.saved") + (masked.isEmpty() ? "" : " " + masked);
                            activity.runOnUiThread(new Runnable() { public void run() {
                                fbrTokenStatus.setText(msg);
                                // The input is cleared only on success, so after a failure the
                                // typed token stays in the field for another try.
                                fbrTokenEt.setText("");
                                Ui.toast(activity, msg);
                            }});
                        } catch (final AgentClient.AgentException e) {
                            activity.runOnUiThread(new Runnable() { public void run() {
                                // An AgentException is caught before the general catch. Its own
                                // message is shown when it is non-empty; otherwise the generic
                                // failure text is used.
                                String msg = (e.getMessage() == null || e.getMessage().isEmpty())
                                    ? Str.t("fbr.failed") : e.getMessage();
                                fbrTokenStatus.setText(msg);
                                Ui.toast(activity, msg);
                            }});
                        } catch (final Exception e) {
                            // Any other exception shows only the generic failure text, both in the
                            // status and as a toast.
                            activity.runOnUiThread(new Runnable() { public void run() {
                                fbrTokenStatus.setText(Str.t("fbr.failed"));
                                Ui.toast(activity, Str.t("fbr.failed"));
                            }});
                        }
                    }}).start();
                }
            });
            page.addView(fbrTokenSaveBtn);

            Button fbrTokenRemoveBtn = Ui.bigButton(activity, Str.t("fbr.token.remove"), Ui.RED);
            fbrTokenRemoveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new Thread(new Runnable() { public void run() {
                        try {
                            // Removal has no confirmation dialog. On success the status returns to
                            // the none text; on failure only a toast appears and the status keeps
                            // its previous text.
                            FbrClient.production(activity).removeToken();
                            activity.runOnUiThread(new Runnable() { public void run() {
                                fbrTokenStatus.setText(Str.t("fbr.token.none"));
                                Ui.toast(activity, Str.t("fbr.token.removed"));
                            }});
                        } catch (Exception e) {
                            activity.runOnUiThread(new Runnable() { public void run() {
                                Ui.toast(activity, Str.t("fbr.failed"));
                            }});
                        }
                    }}).start();
                }
            });
            page.addView(fbrTokenRemoveBtn);

            // Seed the status label from the server so it reflects a prior save.
            new Thread(new Runnable() { public void run() {
                try {
                    // This status fetch runs once per page build, in the background. Until it
                    // answers, and if it fails, the label keeps the none text set above.
                    JSONObject st = FbrClient.production(activity).getStatus();
                    JSONObject tok = st == null ? null : st.optJSONObject("token");
                    // A null response or a missing token object means no token. Otherwise the
                    // label reads the saved text plus the masked value, which defaults to empty.
                    final String msg = (tok == null) ? Str.t("fbr.token.none")
                        : (Str.t("fbr.token.saved") + " " + tok.optString("masked", ""));
                    activity.runOnUiThread(new Runnable() { public void run() {
                        fbrTokenStatus.setText(msg);
                    }});
                } catch (Exception ignore) { /* status label left unchanged */ }
            }}).start();
        }
        // --- end FBR -------------------------------------------------------

        Button save = Ui.bigButton(activity, Str.t("ui.save.4"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The main profile is written in two calls, core fields then extended ones.
                // Neither call touches the FBR settings, which only their own button saves.
                Profile.save(activity, owner.getText().toString(), company.getText().toString(),
                             phone.getText().toString(), address.getText().toString(),
                             tagline.getText().toString());
                // Extended fields.
                Profile.saveExtended(activity, city.getText().toString(), country.getText().toString(),
                        whatsapp.getText().toString(), email.getText().toString(), website.getText().toString(),
                        ntn.getText().toString(), strn.getText().toString(), desc.getText().toString(),
                        mfg.getText().toString(), intro.getText().toString());

                // Logo file path.
                Profile.setLogo(activity, logoField.value == null ? "" : logoField.value);
                // afterSave runs only after Profile.setLogo has stored the path; a null choice is
                // stored as an empty string. The signature below follows the same order.
                logoField.afterSave();
                // --- Signature image ---
                Profile.setSignature(activity, sigField.value != null ? sigField.value : "");
                sigField.afterSave();
                Ui.toast(activity, Str.t("toast.profile.saved"));
                // In the wizard, the done flag is explicitly kept false and step 2 is pushed.
                // Outside the wizard, the page simply returns to the previous screen.
                if (asWizardStep) {
                    // Wizard: step 1 → step 2
                    Profile.setDoneRaw(activity, false); // still in wizard
                    activity.push(new MainActivity.SF() { public View create(MainActivity ctx) {
                        return WizardScr.step2(ctx);
                    }});
                } else activity.back();
            }
        });
        page.addView(save);

        // Only a first run gets a continue button; later visits get a plain back button instead.
        if (firstRun) {
            Button cont = Ui.bigButton(activity, Str.t(asWizardStep ? "v3111.wiz.next" : "ui.later.continue"), Ui.GREY);
            cont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Continue stores none of the edits. In the wizard it pushes step 2 without
                    // touching the done flag; otherwise it marks the profile done and goes back.
                    if (asWizardStep) {
                        // Wizard: step 1 → step 2
                        activity.push(new MainActivity.SF() { public View create(MainActivity ctx) {
                            return WizardScr.step2(ctx);
                        }});
                    } else {
                        Profile.markDone(activity);
                        activity.back();
                    }
                }
            });
            page.addView(cont);
        } else {
            Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
            back.setOnClickListener(new View.OnClickListener() {
                // Going back discards every unsaved edit on the page.
                public void onClick(View v) { activity.back(); }
            });
            page.addView(back);
        }
        // The whole page is wrapped in a scroll view because the fields, plus the optional FBR
        // section, can exceed the screen height.
        return Ui.scroll(activity, page);
    }
}
