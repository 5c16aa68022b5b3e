/*
 * Builds one scrollable page with five sections: a fixed six-row prayer schedule, then lists of
 * khutbas, duties, services and maintenance, each read from store.live under its own collection
 * name. Every add form and the schedule editor follow the same path. MmUi.form lays out fields in
 * build. The save Runnable reads them into an MmCore.draft and calls the matching store method
 * with MmUi.user(store). Only on a passing Result does it dismiss the form, toast and call
 * activity.refresh(). Write actions appear only when store.canWrite() is true, through addBtn and
 * the guard on the schedule rows.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Mosque services screen: prayer schedule, khutba notes, duties, program
 * services and maintenance records.
 */
public class MmServicesScr {

    /**
     * Parallel to PRAYER_KEYS: index i pairs the stored prayer value with its label key, so both
     * arrays must keep the same length and order, or PRAYER_KEYS[i] in create would throw an index
     * error.
     */
    static final String[] PRAYERS = { "fajr", "zuhr", "asr", "maghrib", "isha", "juma" };
    static final String[] PRAYER_KEYS = { "mm.svc.fajr", "mm.svc.zuhr", "mm.svc.asr", "mm.svc.maghrib",
            "mm.svc.isha", "mm.svc.juma" };

    /**
     * The store is read once while the page is built, and the sections appear in the order they
     * are added to body; the result is body wrapped by Ui.scroll.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-services");
        final MmCore store = MmUi.core(activity);
        LinearLayout body = Ui.page(activity);
        body.addView(MmUi.head(activity, MmUi.S("mm.services")));
        MmUi.readonlyBanner(activity, body, store);

        // prayer times
        body.addView(MmUi.section(activity, MmUi.S("mm.svc.schedule")));
        // Indexes schedule records by their prayer field so each fixed row can find its record;
        // with two records for the same prayer the later one from store.live overwrites the
        // earlier, and a record whose prayer is not in PRAYERS is never shown.
        final Map<String, Map<String, Object>> byPrayer = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> s : store.live("schedules"))
            byPrayer.put(MmUi.str(s.get("prayer")), s);
        for (int i = 0; i < PRAYERS.length; i++) {
            // Final copy of the loop index, because the anonymous click listener can only capture
            // final locals.
            final int idx = i;
            // Null when no record exists for this prayer; the card then shows "—" for both the
            // azan time and the jamaat time.
            Map<String, Object> s = byPrayer.get(PRAYERS[i]);
            LinearLayout c = Ui.compactCard(activity);
            MmUi.kv(activity, c, MmUi.S(PRAYER_KEYS[i]),
                    (s == null ? "—" : MmUi.str(s.get("time"))) + " • "
                            + MmUi.S("mm.svc.jamaat") + ": "
                            + (s == null ? "—" : MmUi.str(s.get("jamaatTime"))));
            // Read-only users get no click listener, so the editor opens only when writes are
            // allowed; at click time the listener looks the record up again in byPrayer, passing
            // null for a prayer with no record so the editor opens empty.
            if (store.canWrite())
                c.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v2) {
                        scheduleEditor(activity, PRAYERS[idx], byPrayer.get(PRAYERS[idx]));
                    }
                });
            body.addView(c);
        }

        // khutba / announcements
        body.addView(MmUi.section(activity, MmUi.S("mm.svc.khutba")));
        addBtn(activity, body, store, new Runnable() {
            public void run() {
                // One-element arrays let build store the EditText references and the later save
                // Runnable read them, since anonymous classes can only capture final locals; run
                // therefore relies on build having filled them first.
                final EditText[] date = new EditText[1], khatib = new EditText[1],
                        topic = new EditText[1], ann = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.svc.khutba"), new MmUi.FormBody() {
                    public void build(LinearLayout f) {
                        // The date is prefilled with MmUi.today() and sent trimmed as dateISO; the
                        // YYYY-MM-DD hint is the only format guidance on this form, so any check
                        // rests with store.addKhutba.
                        date[0] = MmUi.field(activity, f, MmUi.S("mm.date") + " (YYYY-MM-DD)", MmUi.today(), false);
                        khatib[0] = MmUi.field(activity, f, MmUi.S("mm.svc.khatib"), "", false);
                        topic[0] = MmUi.field(activity, f, MmUi.S("mm.svc.topic"), "", false);
                        ann[0] = MmUi.field(activity, f, MmUi.S("mm.svc.announcements"), "", false);
                    }
                }, new Runnable() {
                    public void run() {
                        MmCore.Result r = store.addKhutba(MmCore.draft(
                                "dateISO", date[0].getText().toString().trim(),
                                "khatib", khatib[0].getText().toString().trim(),
                                "topic", topic[0].getText().toString().trim(),
                                "announcements", ann[0].getText().toString().trim()), MmUi.user(store));
                        // A failing Result returns before dismissForm, so the form stays open with
                        // what was typed; only success dismisses, toasts and refreshes.
                        if (!MmUi.okOrToast(activity, r)) return;
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                });
            }
        });
        for (Map<String, Object> k : store.live("khutbas")) {
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, MmUi.str(k.get("dateISO")) + " — "
                    + MmUi.str(k.get("topic")), 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.S("mm.svc.khatib") + ": "
                    + MmUi.str(k.get("khatib"))
                    + (MmUi.str(k.get("announcements")).isEmpty() ? ""
                            : " • " + MmUi.str(k.get("announcements")))));
            body.addView(c);
        }

        // duties
        body.addView(MmUi.section(activity, MmUi.S("mm.svc.duties")));
        addBtn(activity, body, store, new Runnable() {
            public void run() {
                final EditText[] date = new EditText[1], duty = new EditText[1], person = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.svc.duties"), new MmUi.FormBody() {
                    public void build(LinearLayout f) {
                        date[0] = MmUi.field(activity, f, MmUi.S("mm.date") + " (YYYY-MM-DD)", MmUi.today(), false);
                        duty[0] = MmUi.field(activity, f, MmUi.S("mm.svc.duty"), "", false);
                        person[0] = MmUi.field(activity, f, MmUi.S("mm.svc.person"), "", false);
                    }
                }, new Runnable() {
                    public void run() {
                        // Same save path as the khutba form; the person field is stored under
                        // personName, which the duty cards below read back.
                        MmCore.Result r = store.addDuty(MmCore.draft(
                                "dateISO", date[0].getText().toString().trim(),
                                "duty", duty[0].getText().toString().trim(),
                                "personName", person[0].getText().toString().trim()), MmUi.user(store));
                        if (!MmUi.okOrToast(activity, r)) return;
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                });
            }
        });
        for (Map<String, Object> du : store.live("duties")) {
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, MmUi.str(du.get("dateISO")) + " — "
                    + MmUi.str(du.get("duty")), 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(du.get("personName"))));
            body.addView(c);
        }

        // services
        body.addView(MmUi.section(activity, MmUi.S("mm.svc.services")));
        addBtn(activity, body, store, new Runnable() {
            // Services use a separate editor because their form adds a category picker.
            public void run() { serviceEditor(activity); }
        });
        for (Map<String, Object> sv : store.live("services")) {
            LinearLayout c = Ui.compactCard(activity);
            // The type is stored as a code and turned into a label by serviceTypeName only when
            // displayed.
            c.addView(Ui.text(activity, MmUi.str(sv.get("dateISO")) + " — "
                    + serviceTypeName(MmUi.str(sv.get("type"))) + " — "
                    + MmUi.str(sv.get("personName")), 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(sv.get("details"))));
            body.addView(c);
        }
        // This orange note follows the services list whether or not any service exists and
        // whatever the user's write rights.
        body.addView(Ui.text(activity, MmUi.S("mm.svc.ramadan"), 13, Ui.ORANGE, false));

        // maintenance
        body.addView(MmUi.section(activity, MmUi.S("mm.svc.maintenance")));
        addBtn(activity, body, store, new Runnable() {
            public void run() {
                final EditText[] date = new EditText[1], item = new EditText[1],
                        det = new EditText[1], cost = new EditText[1];
                MmUi.form(activity, MmUi.S("mm.svc.maintenance"), new MmUi.FormBody() {
                    public void build(LinearLayout f) {
                        date[0] = MmUi.field(activity, f, MmUi.S("mm.date") + " (YYYY-MM-DD)", MmUi.today(), false);
                        item[0] = MmUi.field(activity, f, MmUi.S("mm.svc.item"), "", false);
                        det[0] = MmUi.field(activity, f, MmUi.S("mm.details"), "", false);
                        cost[0] = MmUi.field(activity, f, MmUi.S("mm.svc.cost"), "", true);
                    }
                }, new Runnable() {
                    public void run() {
                        // The rupee amount typed in the cost field is converted by
                        // MmUi.rupeesToPaisa and stored as costPaisa, which the cards below read
                        // back with MmUi.lng and format with MmUi.money.
                        MmCore.Result r = store.addMaintenance(MmCore.draft(
                                "dateISO", date[0].getText().toString().trim(),
                                "item", item[0].getText().toString().trim(),
                                "detail", det[0].getText().toString().trim(),
                                "costPaisa", MmUi.rupeesToPaisa(cost[0])), MmUi.user(store));
                        if (!MmUi.okOrToast(activity, r)) return;
                        MmUi.dismissForm();
                        Ui.toast(activity, MmUi.S("mm.saved"));
                        activity.refresh();
                    }
                });
            }
        });
        for (Map<String, Object> mt : store.live("maintenance")) {
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, MmUi.str(mt.get("dateISO")) + " — "
                    + MmUi.str(mt.get("item")), 15, Ui.INK, true));
            c.addView(Ui.small(activity, MmUi.str(mt.get("detail")) + " • "
                    + MmUi.money(MmUi.lng(mt.get("costPaisa")))));
            body.addView(c);
        }
        return Ui.scroll(activity, body);
    }

    /**
     * Shared add button for the four list sections. It returns without adding anything when
     * store.canWrite() is false, so read-only users see no add buttons. On click it just runs fn,
     * which opens that section's form.
     */
    static void addBtn(final MainActivity activity, LinearLayout body, MmCore store, final Runnable fn) {
        if (!store.canWrite()) return;
        Button b = Ui.bigButton(activity, "+ " + MmUi.S("mm.add"), Ui.BLUE);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fn.run(); } });
        body.addView(b);
    }

    /**
     * Maps a stored service type code to its localized label; any code outside the five listed,
     * including null, empty and "other", falls back to the mm.svc.other label.
     */
    static String serviceTypeName(String type) {
        if ("janaza".equals(type)) return MmUi.S("mm.svc.janaza");
        if ("nikah".equals(type)) return MmUi.S("mm.svc.nikah");
        if ("aqeeqa".equals(type)) return MmUi.S("mm.svc.aqeeqa");
        if ("taraweeh".equals(type)) return MmUi.S("mm.svc.taraweeh");
        if ("itikaf".equals(type)) return MmUi.S("mm.svc.itikaf");
        return MmUi.S("mm.svc.other");
    }

    /**
     * Edits one prayer's schedule; when existing is null all three fields open empty, otherwise
     * they are prefilled from its time, jamaatTime and note.
     */
    static void scheduleEditor(final MainActivity activity, final String prayer,
                               Map<String, Object> existing) {
        final MmCore store = MmUi.core(activity);
        final Map<String, Object> ex = existing;
        final EditText[] time = new EditText[1], jamaat = new EditText[1], note = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.svc.schedule"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                time[0] = MmUi.field(activity, f, MmUi.S("mm.svc.azan") + " (HH:MM)",
                        ex != null ? MmUi.str(ex.get("time")) : "", false);
                jamaat[0] = MmUi.field(activity, f, MmUi.S("mm.svc.jamaat") + " (HH:MM)",
                        ex != null ? MmUi.str(ex.get("jamaatTime")) : "", false);
                note[0] = MmUi.field(activity, f, MmUi.S("mm.note"),
                        ex != null ? MmUi.str(ex.get("note")) : "", false);
            }
        }, new Runnable() {
            public void run() {
                // The prayer comes from the caller rather than a field, so a save always targets
                // the row that was tapped; whether that inserts or updates is left to
                // store.saveSchedule.
                MmCore.Result r = store.saveSchedule(MmCore.draft(
                        "prayer", prayer,
                        "time", time[0].getText().toString().trim(),
                        "jamaatTime", jamaat[0].getText().toString().trim(),
                        "note", note[0].getText().toString().trim()), MmUi.user(store));
                if (!MmUi.okOrToast(activity, r)) return;
                MmUi.dismissForm();
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });
    }

    static void serviceEditor(final MainActivity activity) {
        final MmCore store = MmUi.core(activity);
        // tv holds stored type codes and tl their labels at the same indexes; the picker is handed
        // tl and ti, and the save maps the index back through tv, so the third label stores
        // "aqeeqa".
        final String[] tv = { "janaza", "nikah", "aqeeqa", "taraweeh", "itikaf", "other" };
        final String[] tl = { MmUi.S("mm.svc.janaza"), MmUi.S("mm.svc.nikah"),
                MmUi.S("mm.svc.aqeeqa"), MmUi.S("mm.svc.taraweeh"),
                MmUi.S("mm.svc.itikaf"), MmUi.S("mm.svc.other") };
        // Starts at 0, so saving without a pick stores "janaza".
        final int[] ti = { 0 };
        final EditText[] date = new EditText[1], person = new EditText[1], det = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.svc.services"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                MmUi.picker(activity, f, MmUi.S("mm.category"), tl, ti, null);
                date[0] = MmUi.field(activity, f, MmUi.S("mm.date") + " (YYYY-MM-DD)", MmUi.today(), false);
                person[0] = MmUi.field(activity, f, MmUi.S("mm.svc.person"), "", false);
                det[0] = MmUi.field(activity, f, MmUi.S("mm.details"), "", false);
            }
        }, new Runnable() {
            public void run() {
                MmCore.Result r = store.addService(MmCore.draft(
                        "type", tv[ti[0]], "dateISO", date[0].getText().toString().trim(),
                        "personName", person[0].getText().toString().trim(),
                        "details", det[0].getText().toString().trim()), MmUi.user(store));
                if (!MmUi.okOrToast(activity, r)) return;
                MmUi.dismissForm();
                Ui.toast(activity, MmUi.S("mm.saved"));
                activity.refresh();
            }
        });
    }
}
