/*
 * Shows and stores the online store settings as one JSON string in the app setting KEY. load
 * parses that string, falling back to an empty object, and fills in "enabled". storeUrl reads
 * "url" through the activity's database. create builds the page. Its share button sends the saved
 * link, and its save button writes "enabled" and "url" back into a freshly loaded object and then
 * returns to the previous screen.
 */
package com.ralnoza.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Online store settings: whether the store is on and the link to it. Kept
 * as one JSON value under the app setting "onlineStore".
 */
class OnlineStoreScr {

    static final String KEY = "onlineStore";

    /** The store settings; "enabled" is always present. */
    public static JSONObject load(SkyDb db) {
        JSONObject o;
        // Stored text that cannot be parsed falls back to an empty object, so callers never see a
        // parse error.
        try { o = new JSONObject(db.getSetting(KEY, "{}")); } catch (Exception e) { o = new JSONObject(); }
        // When "enabled" is missing it is added as false. Callers therefore get a value from
        // optBoolean even on first use.
        try { if (!o.has("enabled")) o.put("enabled", false); } catch (Exception ignored) { }
        return o;
    }

    /** The store's link as saved; "" when none. */
    public static String storeUrl(Context c) {
        // Any context other than a MainActivity that has a database gives "", the same result as
        // no saved link.
        if (!(c instanceof MainActivity) || ((MainActivity) c).db == null) return "";
        return load(((MainActivity) c).db).optString("url", "");
    }

    public static View create(final MainActivity a) {
        final SkyDb db = a.db;
        JSONObject cfg = load(db);
        LinearLayout page = Ui.page(a);
        page.addView(Ui.text(a, Str.t("v314.store.title"), 20, Ui.BLUE, true));
        page.addView(Ui.small(a, Str.t("v314.store.sub")));
        final CheckBox on = new CheckBox(a);
        on.setText(Str.t("store.enabled"));
        on.setChecked(cfg.optBoolean("enabled", false));
        page.addView(on);
        page.addView(Ui.label(a, Str.t("store.url")));
        final EditText url = Ui.input(a, "https://", false);
        url.setText(cfg.optString("url", ""));
        page.addView(url);

        Button share = Ui.bigButton(a, Str.t("vf.share.online.store"), Ui.GREEN);
        share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The link comes from saved settings, not from the url field, so an unsaved edit is
            // not shared. An empty saved link only shows a toast.
            String link = storeUrl(a);
            if (link.isEmpty()) { Ui.toast(a, Str.t("store.url.required")); return; }
            Intent t = new Intent(Intent.ACTION_SEND);
            t.setType("text/plain");
            // The shared text is the company name from Profile, then the link on the next line.
            t.putExtra(Intent.EXTRA_TEXT, Profile.company(a) + "\n" + link);
            a.startActivity(Intent.createChooser(t, Str.t("vf.share.online.store")));
        }});
        page.addView(share);
        Button orders = Ui.bigButton(a, Str.t("vf.manage.orders"), Ui.BLUE);
        orders.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The orders list is pushed as a new screen through a factory that builds it when it
            // is shown.
            a.push(new MainActivity.SF() { public View create(MainActivity x) { return OrdersScr.create(x); } });
        }});
        page.addView(orders);
        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
        page.addView(back);

        LinearLayout bar = Ui.bottomBar(a);
        Button save = Ui.barButton(a, Str.t("ui.save.4"), Ui.BLUE);
        save.setLayoutParams(Ui.barBtnLp(a));
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                // The link is trimmed, so a link of only spaces counts as empty. With the box
                // unchecked, an empty link is accepted and saved.
                String link = url.getText().toString().trim();
                // A store that is on needs its link: the invoice Shop button opens it.
                if (on.isChecked() && link.isEmpty()) { Ui.toast(a, Str.t("store.url.required")); return; }
                // The stored object is reloaded and only "enabled" and "url" are overwritten, so
                // any other keys in the setting are kept.
                JSONObject o = load(db);
                try { o.put("enabled", on.isChecked()); o.put("url", link); } catch (Exception ignored) { }
                db.setSetting(KEY, o.toString());
                Ui.toast(a, Str.t("toast.saved.3"));
                a.back();
            }});
        }});
        bar.addView(save);
        return Ui.withBar(a, page, bar);
    }
}
