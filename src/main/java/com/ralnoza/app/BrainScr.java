/*
 * Builds the AI Brain screen as one scrolling page with four parts: a question box answered by
 * Brain.ask, an action list of registry tools filtered by Parts.toolAllowed, every saved draft
 * with approve and execute buttons, and the newest 50 execution records. READ tools without
 * parameters run at once. Other tools open formDialog, which builds inputs from Brain.paramsFor
 * and turns them into a JSON payload with buildPayload, or takes raw JSON from an advanced
 * textarea. POST tools then get a draft, and any other type runs through Brain.executeRead. Entity
 * inputs are filled by pickEntity, which writes the chosen id and kind into one-element arrays
 * that buildPayload later reads. After drafting, approving or executing, activity.refresh()
 * rebuilds the page so the lists match the database again.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** AI Brain screen — ASK + pending DRAFTS + execution audit. */
public class BrainScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("brain");
        activity.setRoute("brain", 0L);
        final SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("brain.title")));

        LinearLayout note = Ui.compactCard(activity);
        note.addView(Ui.small(activity, Str.t("brain.note")));
        page.addView(note);

        // ── ASK ──
        page.addView(Ui.sectionTitle(activity, Str.t("brain.ask")));
        final EditText q = Ui.input(activity, Str.t("brain.ask.hint"), false);
        page.addView(q);
        final LinearLayout ansBox = Ui.col(activity);
        Button ask = Ui.bigButton(activity, Str.t("brain.ask.btn"), Ui.BLUE);
        ask.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the previous answer first so repeated taps replace it instead of stacking
                // answers.
                ansBox.removeAllViews();
                Brain.Answer a = Brain.ask(db, q.getText().toString().trim());
                // The "unknown" and "empty" intents (an empty intent comes from a blank question
                // after trim) show the not-understood label plus examples instead of a.text.
                if ("unknown".equals(a.intent) || "empty".equals(a.intent)) {
                    ansBox.addView(Ui.label(activity, Str.t("brain.not_understood")));
                    ansBox.addView(Ui.small(activity, Str.t("brain.examples")));
                } else {
                    ansBox.addView(Ui.label(activity, a.text));
                }
            }
        });
        page.addView(ask);
        page.addView(ansBox);
        page.addView(Ui.small(activity, Str.t("brain.examples")));

        // ── Action centre — every registry tool ──
        page.addView(Ui.sectionTitle(activity, Str.t("brain.actions")));
        // A group heading is added whenever a tool's agent differs from the previous listed tool's
        // agent. Tools of one agent are grouped only if they sit next to each other in
        // Brain.TOOLS, and a first tool whose agent is "" gets no heading.
        String lastAgent = "";
        for (final Brain.Tool t : Brain.TOOLS) {
            // Only tools that are allowed are listed.
            if (!Parts.toolAllowed(activity, t.id)) continue;
            if (!t.agent.equals(lastAgent)) {
                lastAgent = t.agent;
                page.addView(Ui.groupHead(activity, t.agent));
            }
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, t.id + "  [" + t.type + "]", 15, Ui.INK, true));
            // Only READ tools get a run button; every other type gets a make-draft button that
            // opens formDialog.
            if ("READ".equals(t.type)) {
                Button run = Ui.smallButton(activity, Str.t("brain.run"), Ui.BLUE);
                run.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Parameters are looked up at tap time. With none, the read runs with an
                        // empty JSONObject and its result is shown as a toast.
                        if (Brain.paramsFor(t.id).isEmpty()) {
                            // A READ tool without parameters runs directly.
                            Ui.toast(activity, Brain.executeRead(db, t.id,
                                    new JSONObject(), activity.role));
                        } else {
                            formDialog(activity, t);
                        }
                    }
                });
                card.addView(run);
            } else {
                Button draft = Ui.smallButton(activity,
                        Str.t("brain.make_draft"), Ui.BLUE);
                draft.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { formDialog(activity, t); }
                });
                card.addView(draft);
            }
            page.addView(card);
        }

        // ── Drafts ──
        page.addView(Ui.sectionTitle(activity, Str.t("brain.drafts")));
        // Every draft is listed, newest createdAt first, whatever its status and with no row
        // limit.
        List<SkyDb.Row> drafts = db.query(
                "SELECT * FROM brainDrafts ORDER BY createdAt DESC");
        if (drafts.isEmpty()) page.addView(Ui.label(activity, Str.t("brain.no_drafts")));
        for (final SkyDb.Row d : drafts) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity,
                    d.s("toolId") + " " + "—" + " " + d.s("status"),
                    15, Ui.INK, true));
            card.addView(Ui.small(activity, Brain.impactPreview(db, d)));
            card.addView(Ui.small(activity, d.s("payloadJson")));
            LinearLayout row = Ui.row(activity);
            Button approve = Ui.smallButton(activity, Str.t("brain.approve"), Ui.BLUE);
            approve.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Brain.approve returns null on success or an error message, and the toast
                    // shows one or the other. refresh redraws the card with the new status.
                    String err = Brain.approve(db, d.s("id"), activity.role);
                    Ui.toast(activity, err == null ? Str.t("brain.approved") : err);
                    activity.refresh();
                }
            });
            row.addView(approve, Ui.chipLp(activity, true));
            Button exec = Ui.smallButton(activity, Str.t("brain.execute"), Ui.GREEN);
            exec.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // executePost reports failure through r.error; on success the toast appends
                    // r.resultJson to the executed message.
                    Brain.Result r = Brain.executePost(db, d.s("id"), activity.role);
                    Ui.toast(activity, r.error == null
                            ? Str.t("brain.executed") + " " + r.resultJson : r.error);
                    activity.refresh();
                }
            });
            row.addView(exec, Ui.chipLp(activity, false));
            card.addView(row);
            page.addView(card);
        }

        // ── Audit ──
        page.addView(Ui.sectionTitle(activity, Str.t("brain.audit")));
        // The audit shows only the 50 highest ids, which are the newest rows if ids grow with
        // inserts.
        List<SkyDb.Row> ex = db.query(
                "SELECT * FROM brainExec ORDER BY id DESC LIMIT 50");
        if (ex.isEmpty()) page.addView(Ui.label(activity, Str.t("brain.no_exec")));
        for (SkyDb.Row e : ex) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.small(activity,
                    e.s("createdAt") + " • " + e.s("toolId") + " • "
                    + e.s("type") + " • " + e.s("status") + " • "
                    + e.s("detail")));
            page.addView(card);
        }
        return Ui.scroll(activity, page);
    }

    /** Dynamic form from Brain.paramsFor(...). {@code advanced} shows the raw JSON textarea. */
    static void formDialog(final MainActivity activity, final Brain.Tool t) {
        final SkyDb db = activity.db;
        // One params list drives both widget creation and buildPayload, so every param has an
        // entry in the map its type selects.
        final List<Brain.Param> params = Brain.paramsFor(t.id);
        LinearLayout col = Ui.col(activity);
        col.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                Ui.dp(activity, 16), 0);
        col.addView(Ui.small(activity, Str.t("v310.brain.form.title") + " — " + t.id));

        // Widgets are keyed by param name. picks and pickKinds hold one-element arrays so
        // pickEntity's list listener can write a selection that the dialog buttons read later.
        final Map<String, EditText> texts = new HashMap<String, EditText>();
        final Map<String, Ui.DateField> dates = new HashMap<String, Ui.DateField>();
        final Map<String, long[]> picks = new HashMap<String, long[]>();
        final Map<String, String[]> pickKinds = new HashMap<String, String[]>();

        for (final Brain.Param p : params) {
            col.addView(Ui.label(activity, paramLabel(p)));
            if ("date".equals(p.type)) {
                // Date inputs start at SkyDb.today(), so an untouched date field still sends
                // today's date.
                Ui.DateField df = new Ui.DateField(activity, SkyDb.today());
                dates.put(p.name, df);
                col.addView(df.view);
            } else if ("text".equals(p.type) || "number".equals(p.type)
                    || "from".equals(p.type) || "to".equals(p.type)) {
                // The last argument is true only for "number" params; "from" and "to" share the
                // plain text input.
                EditText et = Ui.input(activity, paramLabel(p),
                        "number".equals(p.type));
                texts.put(p.name, et);
                col.addView(et);
            } else {
                // pick-by-name tap button opens an alert list.
                final long[] sel = new long[]{ 0 };
                // The selection starts as id 0 with kind "", and that is what buildPayload sends
                // if the user never picks an entry.
                picks.put(p.name, sel);
                final String[] kind = new String[]{ "" };
                pickKinds.put(p.name, kind);
                final Button btn = Ui.bigButton(activity,
                        Str.t("v310.brain.pick") + " — " + paramLabel(p), Ui.GREY);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pickEntity(activity, p, sel, kind, btn);
                    }
                });
                col.addView(btn);
            }
        }

        // Advanced raw-JSON payload textarea, prefilled from the form on first open.
        final boolean[] advanced = new boolean[]{ false };
        // The textarea stays hidden until the advanced toggle is tapped.
        final EditText jsonEt = Ui.input(activity, "{}", false);
        jsonEt.setVisibility(View.GONE);
        Button toggle = Ui.smallButton(activity,
                Str.t("v310.brain.advanced"), Ui.GREY);
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The form is copied into the textarea only on the first tap, so later taps keep
                // the user's edits. A build failure is swallowed and the textarea keeps its
                // current text.
                if (!advanced[0]) {
                    try {
                        jsonEt.setText(buildPayload(params, texts, dates, picks, pickKinds)
                                .toString());
                    } catch (Exception ignored) { }
                }
                // Once set, advanced never resets for this dialog, so the positive button sends
                // the textarea text and ignores the form fields.
                advanced[0] = true;
                jsonEt.setVisibility(View.VISIBLE);
            }
        });
        col.addView(toggle);
        col.addView(jsonEt);

        // Any type other than POST goes down the read path below.
        final boolean isPost = "POST".equals(t.type);
        new AlertDialog.Builder(activity)
                .setTitle(t.id)
                .setView(Ui.cappedScroll(activity, col))
                .setPositiveButton(Str.t(isPost ? "v310.brain.create.draft" : "brain.run"),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Ui.safe(activity, new Runnable() { public void run() {
                            String payload;
                            if (advanced[0]) {
                                payload = jsonEt.getText().toString();
                            } else {
                                // A form build failure shows its message, with String.valueOf
                                // covering a null message, and returns before any draft or read
                                // happens.
                                try {
                                    JSONObject o = buildPayload(params, texts, dates,
                                            picks, pickKinds);
                                    payload = o.toString();
                                } catch (Exception ex) {
                                    Ui.toast(activity, String.valueOf(ex.getMessage()));
                                    return;
                                }
                            }
                            if (isPost) {
                                // The payload string goes to createDraft as is. In advanced mode
                                // it is not parsed here, so any JSON check is left to createDraft.
                                Brain.DraftResult r = Brain.createDraft(db, t.id, payload,
                                        activity.role);
                                Ui.toast(activity, r.error == null
                                        ? Str.t("brain.draft_created") : r.error);
                            } else {
                                JSONObject p;
                                // The read path parses the payload back into a JSONObject; text
                                // that does not parse shows "bad-json" and runs nothing.
                                try { p = new JSONObject(payload); }
                                catch (Exception ex) {
                                    Ui.toast(activity, "bad-json"); return;
                                }
                                Ui.toast(activity, Brain.executeRead(db, t.id, p,
                                        activity.role));
                            }
                            // Reached after both the draft and the read paths, but not after the
                            // early returns above.
                            activity.refresh();
                        } });
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null)
                .show();
    }

    /** Readable param label — reuses existing ui.* keys. */
    static String paramLabel(Brain.Param p) {
        // Known param names map to shared ui.* labels, with qty/qtyChange and amount/paid sharing
        // a label. Any other name is shown raw.
        if ("customerId".equals(p.name)) return Str.t("ui.customer");
        if ("supplierId".equals(p.name)) return Str.t("ui.supplier");
        if ("qty".equals(p.name) || "qtyChange".equals(p.name)) return Str.t("ui.quantity");
        if ("rate".equals(p.name)) return Str.t("ui.rate");
        if ("amount".equals(p.name) || "paid".equals(p.name)) return Str.t("ui.amount");
        if ("date".equals(p.name)) return Str.t("ui.date");
        if ("note".equals(p.name)) return Str.t("ui.note");
        return p.name;
    }

    /** Assemble the JSON payload from the form fields. */
    static JSONObject buildPayload(List<Brain.Param> params,
                                   Map<String, EditText> texts,
                                   Map<String, Ui.DateField> dates,
                                   Map<String, long[]> picks,
                                   Map<String, String[]> pickKinds) throws Exception {
        // The param type picks both the key and the value. For example, a "number" param named qty
        // holding "12" adds qty as 12, while a blank "text" note is left out.
        JSONObject o = new JSONObject();
        for (Brain.Param p : params) {
            if ("date".equals(p.type)) {
                o.put(p.name, dates.get(p.name).getIso());
            } else if ("number".equals(p.type)) {
                // Ui.parse gets 0 as its second argument, used for an empty or unparseable entry.
                o.put(p.name, Ui.parse(texts.get(p.name).getText().toString(), 0));
            } else if ("text".equals(p.type)) {
                String s = texts.get(p.name).getText().toString().trim();
                if (!s.isEmpty()) o.put(p.name, s);
            } else if ("from".equals(p.type) || "to".equals(p.type)) {
                String s = texts.get(p.name).getText().toString().trim();
                if (!s.isEmpty()) o.put(p.name, s);
            } else if ("party".equals(p.type)) {
                // A party param writes fixed keys partyId and partyType instead of p.name, so a
                // second party param would overwrite the first.
                o.put("partyId", picks.get(p.name)[0]);
                o.put("partyType", pickKinds.get(p.name)[0]);
            } else {
                // Every remaining type is treated as a picked entity and sends its id, 0 if
                // nothing was chosen.
                o.put(p.name, picks.get(p.name)[0]);
            }
        }
        return o;
    }

    /** Query-backed entity picker alert. */
    static void pickEntity(final MainActivity activity, final Brain.Param p,
                           final long[] sel, final String[] kind, final Button btn) {
        final SkyDb db = activity.db;
        // ids, names and kinds are parallel lists. Index i in each describes the i-th dialog item,
        // so all three must grow together.
        final List<Long> ids = new ArrayList<Long>();
        final List<String> names = new ArrayList<String>();
        final List<String> kinds = new ArrayList<String>();
        // "party" loads customers, then suppliers, into one list; kinds records which table each
        // id came from, giving partyType its value.
        if ("customer".equals(p.type) || "party".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
                ids.add(r.id); names.add(r.s("name")); kinds.add("customer");
            }
        }
        if ("supplier".equals(p.type) || "party".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
                ids.add(r.id); names.add(r.s("name")); kinds.add("supplier");
            }
        }
        // Products show the nameUr column and, like materials, only active rows are listed, in
        // sortOrder.
        if ("product".equals(p.type)) {
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
                ids.add(r.id); names.add(r.s("nameUr")); kinds.add("");
            }
        }
        if ("material".equals(p.type)) {
            for (SkyDb.Row r : db.query(
                    "SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
                ids.add(r.id); names.add(r.s("name")); kinds.add("");
            }
        }
        if ("worker".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM labourAccounts ORDER BY name")) {
                ids.add(r.id); names.add(r.s("name")); kinds.add("");
            }
        }
        // Contracts and payrolls have no name column here, so each item shows as "#id — currency
        // amount", using rate or netPkr.
        if ("contract".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM cpTheka ORDER BY id DESC")) {
                ids.add(r.id);
                names.add("#" + r.id + " — " + Ui.CUR + " " + Ui.money(r.d("rate")));
                kinds.add("");
            }
        }
        if ("payroll".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM cpPayrolls ORDER BY id DESC")) {
                ids.add(r.id);
                names.add("#" + r.id + " — " + Ui.CUR + " " + Ui.money(r.d("netPkr")));
                kinds.add("");
            }
        }
        if ("project".equals(p.type)) {
            for (SkyDb.Row r : db.query("SELECT * FROM cpProjects ORDER BY name")) {
                ids.add(r.id); names.add(r.s("name")); kinds.add("");
            }
        }
        // An empty list, including one for a type none of the branches handle, shows a toast and
        // no dialog. The previous selection stays.
        if (ids.isEmpty()) {
            Ui.toast(activity, Str.t("v310.search.none"));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(paramLabel(p))
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // which indexes the same order the lists were filled in, so id, kind and
                        // name stay matched.
                        sel[0] = ids.get(which);
                        kind[0] = kinds.get(which);
                        // The button label becomes the picked name, the only sign in the form that
                        // a selection exists.
                        btn.setText(names.get(which));
                    }
                })
                .show();
    }

    /** Free-form JSON payload to draft a POST action. */
    static void payloadDialog(final MainActivity activity, final Brain.Tool t) {
        // Builds a one-field dialog whose raw text is passed to Brain.createDraft unparsed, then
        // refreshes the screen.
        LinearLayout col = Ui.col(activity);
        col.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                Ui.dp(activity, 16), 0);
        col.addView(Ui.small(activity, Str.t("brain.payload.hint")));
        final EditText payload = Ui.input(activity, "{}", false);
        // The field is filled with "{}" as text, not only as a hint, so submitting without edits
        // sends an empty JSON object.
        payload.setText("{}");
        col.addView(payload);
        new AlertDialog.Builder(activity)
                .setTitle(t.id)
                .setView(col)
                .setPositiveButton(Str.t("brain.make_draft"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Brain.DraftResult r = Brain.createDraft(activity.db, t.id,
                                payload.getText().toString(), activity.role);
                        Ui.toast(activity, r.error == null
                                ? Str.t("brain.draft_created") : r.error);
                        activity.refresh();
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null)
                .show();
    }
}
