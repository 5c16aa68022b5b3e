/*
 * Runs the app-start update flow. The cached config and saved state go through
 * UpdatePolicy.decide, the resulting read-only flag is saved, and an update screen is pushed
 * unless the decision is NONE. A background fetch then refreshes the cached config, so a new
 * config only affects the next start. The screen's buttons open the APK link, record a skip of the
 * latest build for today, or keep read-only mode and go back.
 */
package com.ralnoza.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update check at start: decides from the cached config (UpdateState) and shows the update
 * screen; then refreshes the cache in the background from the backend named by the system
 * property ralnoza.backend (no request when it is unset).
 */
public final class UpdateCheck {
    private UpdateCheck() {}

    static final String CONFIG_PATH = "/api/v1/app/update-config";

    public static void onAppStart(final MainActivity a) {
        try {
            final UpdatePolicy.Cfg cfg = UpdateState.loadCfg(a);
            final int cur = versionCode(a);
            // Epoch day from milliseconds at 86,400,000 ms per day, so 172,800,000 ms gives day 2;
            // decide and recordSkip compare days in this unit.
            final long today = System.currentTimeMillis() / 86_400_000L;
            UpdatePolicy.State st = UpdateState.loadState(a);
            // The first day below the minimum is stored once and kept across starts, and it resets
            // to 0 once the app meets the minimum, so a later raised minimum starts a new grace
            // count; decide needs this field set beforehand.
            if (cfg != null && cur < cfg.minCode) {
                if (st.floorFirstSeenDay == 0) st.floorFirstSeenDay = today;
            } else {
                st.floorFirstSeenDay = 0;
            }
            final UpdatePolicy.Decision d = UpdatePolicy.decide(cfg, st, cur, today);
            // Below the minimum after the grace days: new entries stop until the app is updated.
            st.readOnly = d.kind == UpdatePolicy.Kind.FORCED;
            // Saved before the screen is pushed, so the read-only flag holds even if building the
            // screen throws.
            UpdateState.saveState(a, st);
            if (d.kind != UpdatePolicy.Kind.NONE) {
                a.push(new MainActivity.SF() { public View create(MainActivity m) { return screen(m, cfg, d, today); } },
                        Str.t("update.screen.title"));
            }
        } catch (Exception ignored) { }
        // Outside the try, so the cache still refreshes when the decision throws; the application
        // context is passed because the thread can outlive the activity.
        fetchInBackground(a.getApplicationContext());
    }

    static View screen(final MainActivity a, final UpdatePolicy.Cfg cfg, final UpdatePolicy.Decision d, final long today) {
        a.setHelpKey("update");
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("update.title")));
        c.addView(Ui.label(a, Str.t("update.your.version") + versionName(a)));
        c.addView(Ui.label(a, Str.t("update.new.version") + cfg.latestName));
        if (cfg.notes != null && !cfg.notes.isEmpty()) {
            c.addView(Ui.sectionTitle(a, Str.t("update.whats.new")));
            c.addView(Ui.small(a, cfg.notes));
        }
        // Example of daysLeft: graceDays 7, floor first seen on day 100 and today 103 give 7 − 3 =
        // 4.
        if (d.kind == UpdatePolicy.Kind.GRACE) c.addView(Ui.text(a, Str.t("update.grace.note") + d.daysLeft, 15, Ui.RED, true));
        if (d.kind == UpdatePolicy.Kind.FORCED) c.addView(Ui.text(a, Str.t("update.forced.note"), 15, Ui.RED, true));

        Button now = Ui.primaryButton(a, Str.t("update.now"));
        now.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                // A missing link goes to the same catch and toast as a failed startActivity.
                if (cfg.apkUrl == null || cfg.apkUrl.isEmpty()) throw new IllegalStateException("no url");
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cfg.apkUrl)));
            } catch (Exception e) { Ui.toast(a, Str.t("update.open.failed")); }
        }});
        c.addView(now);
        // FORCED offers no Later; this button saves read-only again and leaves the screen.
        if (d.kind == UpdatePolicy.Kind.FORCED) {
            Button view = Ui.genericButton(a, Str.t("update.view.data"));
            view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                UpdatePolicy.State st = UpdateState.loadState(a);
                st.readOnly = true;
                UpdateState.saveState(a, st);
                a.back();
            }});
            c.addView(view);
        } else {
            Button later = Ui.genericButton(a, Str.t("update.later"));
            later.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // decide silences the prompt only while skippedCode equals latestCode and
                // skippedDay equals today, so it returns the next day or for a newer build.
                UpdateState.recordSkip(a, cfg.latestCode, today);
                a.back();
            }});
            c.addView(later);
        }
        return Ui.scroll(a, c);
    }

    /** Fetches the config JSON into the cache; nothing happens when ralnoza.backend is unset. */
    static void fetchInBackground(final Context ctx) {
        final String base = System.getProperty("ralnoza.backend");
        if (base == null || base.trim().isEmpty()) return;
        new Thread(new Runnable() { public void run() {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(base.trim().replaceAll("/+$", "") + CONFIG_PATH).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                // A status other than 200 leaves the cached config untouched, and finally still
                // disconnects.
                if (con.getResponseCode() != 200) return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                String json = out.toString("UTF-8");
                // Parsed only to reject malformed JSON: the exception skips saveCfg, so the
                // previous cache stays.
                new JSONObject(json);
                UpdateState.saveCfg(ctx, json);
                UpdateState.setLastCheckMs(ctx, System.currentTimeMillis());
            } catch (Exception ignored) {
            } finally {
                if (con != null) con.disconnect();
            }
        }}).start();
    }

    @SuppressWarnings("deprecation")
    static int versionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; } catch (Exception e) { return 0; }
    }

    static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
    }
}
