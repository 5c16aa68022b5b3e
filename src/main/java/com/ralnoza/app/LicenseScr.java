/*
 * Builds the license screen and runs the three license requests behind it. create reads one
 * LicenseManager snapshot and builds four cards from it: status, plans (which has a WhatsApp
 * contact button), server address, and actions. The trial, activate and re-validate buttons each
 * build a JSON body with baseBody and pass it to call along with a storeDone callback. call posts
 * the body on a new thread, extracts a token from the reply and reports back on the UI thread.
 * There, storeDone hands the token to LicenseManager.storeVerifiedToken and refreshes the activity
 * only if it is accepted.
 */
package com.ralnoza.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * License screen: start the trial, activate a paid key, re-validate, and set
 * the license server URL.
 *
 * Network calls run on a background thread and post back to the UI thread.
 * Every server reply is handed to LicenseManager.storeVerifiedToken, which
 * decides whether it is accepted.
 */
public class LicenseScr {

    /**
     * Callback pair that call invokes exactly once on the UI thread: ok with the extracted token,
     * or fail with a message ready to show.
     */
    private interface Done {
        void ok(String message);
        void fail(String message);
    }

    /**
     * Everything shown comes from the snapshot taken on entry, and the view is never updated in
     * place.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("license");
        LinearLayout root = Ui.page(a);

        root.addView(Ui.pageTitle(a, Str.t("ui.license.ai.munshi")));

        final LicenseManager.Snapshot snap = LicenseManager.snapshot(a);
        LinearLayout statusCard = Ui.compactCard(a);
        statusCard.addView(Ui.text(a, LicenseManager.statusLineUr(a), 16, Ui.INK, true));
        // Show a shortened device key hash for support/diagnosis.
        String dkh = LicenseManager.deviceKeyHash(a);
        // Hashes longer than 20 characters are cut to the first 10 and last 6 around an ellipsis,
        // so a 64-character hash shows as 17 characters; a hash of 20 or fewer is shown whole.
        statusCard.addView(Ui.small(a, Str.t("ui.device.identity.hash") + (dkh.length() > 20 ? dkh.substring(0, 10) + "…" + dkh.substring(dkh.length() - 6) : dkh) + Str.t("ui.the.original.android.id.never")));
        // The three notes are exclusive and checked in this order, so the owner-build note wins
        // even in a restricted state. Trial limits and days appear only for an active trial whose
        // entitlement is present.
        if (snap.ownerBuild) {
            statusCard.addView(Ui.small(a, Str.t("ui.this.is.the.owner.internal")));
        } else if (LicensePolicy.isRestricted(snap.state)) {
            statusCard.addView(Ui.small(a, Str.t("ui.in.this.state.new.entry")));
        } else if (snap.state == LicenseState.TRIAL_ACTIVE && snap.entitlement != null) {
            statusCard.addView(Ui.small(a, Str.t("ui.trial.limits.invoices.up.to") + snap.entitlement.limitInvoices + Str.t("ui.customers.2") + snap.entitlement.limitCustomers + Str.t("ui.products.2") + snap.entitlement.limitProducts + Str.t("ui.full_stop")));
            String trialDays = LicenseManager.trialDaysLine(snap);
            // trialDaysLine can return an empty string, and then no line is added.
            if (!trialDays.isEmpty()) {
                statusCard.addView(Ui.text(a, trialDays, 15, Ui.BLUE, true));
            }
            // Final-days reminder.
            if (LicensePolicy.isFinalDays(snap.effectiveNowMs, snap.entitlement.expiresAtMs)) {
                statusCard.addView(Ui.text(a, Str.t("ui.license.ending.soon"), 13, Ui.RED, false));
            }
        }
        root.addView(statusCard);

        // Plan/pricing card: only for restricted or trial states, never on the owner build.
        if (!snap.ownerBuild && (LicensePolicy.isRestricted(snap.state)
                || snap.state == LicenseState.TRIAL_ACTIVE)) {
            LinearLayout planCard = Ui.compactCard(a);
            planCard.addView(Ui.text(a, Str.t("ui.license.plans.title"), 17, Ui.BLUE, true));
            planCard.addView(Ui.text(a, Str.t("ui.license.plan.starter"), 15, Ui.INK, false));
            planCard.addView(Ui.text(a, Str.t("ui.license.plan.business"), 15, Ui.INK, false));
            planCard.addView(Ui.text(a, Str.t("ui.license.plan.pro"), 15, Ui.INK, false));
            if (LicensePolicy.isRestricted(snap.state)) {
                planCard.addView(Ui.small(a, Str.t("ui.license.data.safe")));
            }
            planCard.addView(Ui.small(a, Str.t("ui.license.pay.how")));
            final Button waBtn = Ui.bigButton(a, Str.t("ui.license.wa.btn"), Ui.GREEN);
            waBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhatsApp(a);
                }
            });
            planCard.addView(waBtn);
            root.addView(planCard);
        }

        LinearLayout srvCard = Ui.compactCard(a);
        srvCard.addView(Ui.text(a, Str.t("ui.license.server"), 17, Ui.BLUE, true));
        // The typed address is stored verbatim only when the save button is pressed; editing the
        // field alone changes nothing.
        final EditText srvEt = Ui.input(a, "https://…", false);
        srvEt.setText(LicenseManager.serverUrl(a));
        // Only role 0 may change the server address; other roles see it read-only.
        final boolean canManage = (a.role == 0);
        if (!canManage) srvEt.setEnabled(false);
        srvCard.addView(srvEt);
        if (!LicenseManager.serverConfigured(a)) {
            srvCard.addView(Ui.small(a, Str.t("ui.this.is.still.the.default")));
        }
        if (canManage) {
            Button saveSrv = Ui.smallButton(a, Str.t("ui.save.server.address"), Ui.BLUE);
            saveSrv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LicenseManager.setServerUrl(a, srvEt.getText().toString());
                    Ui.toast(a, Str.t("toast.server.address.saved"));
                    a.refresh();
                }
            });
            srvCard.addView(saveSrv);
        }
        root.addView(srvCard);

        LinearLayout actCard = Ui.compactCard(a);
        actCard.addView(Ui.text(a, Str.t("ui.activate.trial.license"), 17, Ui.BLUE, true));
        // These buttons are added in every state, including the owner build, and every result is
        // judged by storeDone.
        Button trialBtn = Ui.bigButton(a, Str.t("ui.start.free.trial"), Ui.GREEN);
        trialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrial(a);
            }
        });
        actCard.addView(trialBtn);
        final EditText keyEt = Ui.input(a, Str.t("ui.license.key"), false);
        actCard.addView(Ui.label(a, Str.t("ui.paid.license.key")));
        actCard.addView(keyEt);
        Button activateBtn = Ui.bigButton(a, Str.t("ui.activate.license"), Ui.BLUE);
        activateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so it is rejected before
                // any request is made.
                String key = keyEt.getText().toString().trim();
                if (key.isEmpty()) {
                    Ui.toast(a, Str.t("toast.enter.the.license.key"));
                    return;
                }
                activate(a, key);
            }
        });
        actCard.addView(activateBtn);
        Button revalBtn = Ui.bigButton(a, Str.t("ui.re.validate"), Ui.GREY);
        revalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(a);
            }
        });
        actCard.addView(revalBtn);
        actCard.addView(Ui.small(a, Str.t("ui.the.trial.runs.on.server")));
        root.addView(actCard);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.back();
            }
        });
        root.addView(back);

        return Ui.scroll(a, root);
    }

    /** Opens WhatsApp (or falls back to a browser, then the share sheet) with the message pre-filled. */
    static void openWhatsApp(MainActivity a) {
        // The same text goes URL-encoded into the link and as plain text into the share fallback.
        String text = Str.t("ui.license.wa.msg");
        Intent wa = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/920000000000?text=" + Uri.encode(text)));
        // Tries three targets in order: the WhatsApp app pinned by package, then any handler for
        // the link, then a plain-text share chooser. Each step returns on success, and the toast
        // appears only if the chooser also fails.
        try {
            wa.setPackage("com.whatsapp");
            a.startActivity(wa);
            return;
        } catch (Exception e) { /* WhatsApp not installed — fall through */ }
        try {
            // Without clearing the package, the second attempt would again target only WhatsApp.
            wa.setPackage(null);
            a.startActivity(wa);
            return;
        } catch (Exception e) { /* no handler either — fall through */ }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        try {
            a.startActivity(Intent.createChooser(share, Str.t("ui.license.wa.btn")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.share.could.not.be.opened"));
        }
    }

    private static void call(final MainActivity a, final String path,
                              final JSONObject body, final Done done) {
        // An unconfigured server fails at once on the calling thread, without a toast or a thread.
        if (!LicenseManager.serverConfigured(a)) {
            done.fail(Str.t("dialog.the.production.license.server.is"));
            return;
        }
        Ui.toast(a, Str.t("toast.contacting.the.server"));
        // Network I/O runs off the main thread, which Android forbids for network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String error = null;
                String entitlement = null;
                try {
                    URL url = new URL(LicenseManager.serverUrl(a) + path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // Connect and read each time out after 12 seconds, so a silent server ends in
                    // the fail path instead of holding the thread.
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();

                    int code = conn.getResponseCode();
                    // Non-2xx replies are read from the error stream so that the server's text can
                    // go into the message.
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(),
                            "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();

                    String reply = sb.toString().trim();
                    // For example, a 403 reply with body "blocked" becomes the prefixed message
                    // ending in "403: blocked".
                    if (code < 200 || code >= 300) {
                        throw new Exception(Str.t("dialog.server.response") + code + (reply.isEmpty() ? "" : ": " + reply));
                    }
                    // The server replies with either the raw token string or
                    // JSON {"entitlement":"<token>"} / {"token":"<token>"}.
                    String token = reply;
                    // When both keys are present, "entitlement" wins over "token"; if neither
                    // yields a non-empty string, the request fails. Any reply not starting with
                    // "{", including an empty 2xx body, is passed on unchanged as the token.
                    if (reply.startsWith("{")) {
                        JSONObject rj = new JSONObject(reply);
                        token = rj.optString("entitlement", rj.optString("token", ""));
                        if (token.isEmpty()) throw new Exception(Str.t("dialog.no.entitlement.found.in.the"));
                    }
                    entitlement = token;
                } catch (Exception e) {
                    // Every failure, whether URL, I/O, JSON or the exceptions thrown above, is
                    // folded into one prefixed message; entitlement stays null, so only fail runs.
                    error = Str.t("toast.server.contact.failed") + Ui.userError(e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final String fErr = error;
                final String fEnt = entitlement;
                // The results are copied into finals and delivered on the UI thread, because the
                // callbacks show toasts and refresh the activity.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fErr != null) done.fail(fErr);
                        else done.ok(fEnt);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the fields shared by all three requests. A failed version lookup leaves appVersion as
     * "" instead of aborting, while a JSON put error propagates to the caller's catch.
     */
    private static JSONObject baseBody(MainActivity a) throws Exception {
        JSONObject b = new JSONObject();
        // The device is identified by its key hash.
        b.put("deviceKeyHash", LicenseManager.deviceKeyHash(a));
        b.put("packageName", a.getPackageName());
        String ver = "";
        try {
            ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception e) { /* ignore */ }
        b.put("appVersion", ver);
        return b;
    }

    /**
     * storeVerifiedToken alone decides acceptance. A rejected token shows the signature toast and
     * skips the refresh, and failure messages are shown unchanged.
     */
    private static Done storeDone(final MainActivity a, final String okMsg) {
        return new Done() {
            @Override
            public void ok(String token) {
                if (LicenseManager.storeVerifiedToken(a, token)) {
                    Ui.toast(a, okMsg);
                    a.refresh();
                } else {
                    Ui.toast(a, Str.t("toast.signature.verification.of.the.server"));
                }
            }

            @Override
            public void fail(String message) {
                Ui.toast(a, message);
            }
        };
    }

    private static void startTrial(final MainActivity a) {
        try {
            // If baseBody throws, this catch shows the error before any request starts.
            call(a, "/api/v1/client/trial/start", baseBody(a), storeDone(a, Str.t("toast.trial.activated")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.error") + Ui.userError(e));
        }
    }

    private static void activate(final MainActivity a, final String key) {
        try {
            JSONObject b = baseBody(a);
            // Only activation adds licenseKey; the trial and validate requests send just the base
            // fields.
            b.put("licenseKey", key);
            call(a, "/api/v1/client/license/activate", b, storeDone(a, Str.t("toast.license.activated")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.error") + Ui.userError(e));
        }
    }

    private static void validate(final MainActivity a) {
        try {
            call(a, "/api/v1/client/license/validate", baseBody(a), storeDone(a, Str.t("toast.validation.refreshed")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.error") + Ui.userError(e));
        }
    }
}
