/*
 * Builds the agent chat screen from process-wide static state: a session made of an AgentLoop and
 * a bridge, tied to the active database, plus a transcript list that the loop's listener callbacks
 * append to. create() first calls ensureSession and then renders a snapshot of the transcript by
 * item kind. Transcript changes therefore show only when the screen is built again, which every
 * handler requests with a.refresh(). Sending runs a loop turn on a background thread, guarded by
 * the busy flag, and then saves the conversation to shared-preferences memory. Alias corrections,
 * the new-chat reset, and the draft and library card buttons also write to that memory or the
 * bridge, and a separate dialog manages per-provider API keys through a ByokClient transport on
 * background threads.
 */
package com.ralnoza.app.aiagent.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnoza.app.Firms;
import com.ralnoza.app.MainActivity;
import com.ralnoza.app.SkyDb;
import com.ralnoza.app.Str;
import com.ralnoza.app.Ui;
import com.ralnoza.app.aiagent.bridge.AgentBridge;
import com.ralnoza.app.aiagent.bridge.AgentBridgeImpl;
import com.ralnoza.app.aiagent.core.AgentClient;
import com.ralnoza.app.aiagent.core.AgentLoop;
import com.ralnoza.app.aiagent.core.AgentMemory;
import com.ralnoza.app.aiagent.core.ByokClient;
import com.ralnoza.app.aiagent.core.LibraryReview;
import com.ralnoza.app.aiagent.voice.AgentSpeaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AI agent chat screen. Four item kinds render inline in the transcript:
 * assistant text, a draft card (with post and discard buttons), a
 * library-image review card, and an error row carrying an Urdu message.
 *
 * The AgentLoop, its AgentBridgeImpl and the rendered transcript survive
 * screen switches for as long as the active database stays the same; a
 * database change rebuilds them from scratch.
 */
public class AgentChatScr {

    /**
     * Kinds of transcript item. DRAFT and LIBRARY each get their own card in create. Every other
     * kind becomes a plain text card coloured by kind: USER dark accent and bold, ERROR red,
     * ASSISTANT ink.
     */
    private static final int USER = 0, ASSISTANT = 1, DRAFT = 2, ERROR = 3,
            LIBRARY = 4;

    /**
     * Mutable transcript entry. Card button handlers change its state (or its review's entries) in
     * place, so the result of a post, discard or skip survives later rebuilds of the screen for as
     * long as the item stays in ITEMS.
     */
    private static final class Item {
        int kind;
        String text = "";
        String draftId = "";     // kind == DRAFT
        String toolId = "";      // kind == DRAFT
        String state = "";       // kind == DRAFT: "draft", "posted", "rejected"
        /** kind == LIBRARY: the held extraction review. */
        LibraryReview review;
        Item(int kind, String text) { this.kind = kind; this.text = text; }
    }

    // Conversation state kept for the process lifetime; see class javadoc.
    private static AgentLoop loop;
    /**
     * Shared by every draft card and by library confirmation. It is replaced together with the
     * loop whenever ensureSession rebuilds the session.
     */
    private static AgentBridge bridge;
    /**
     * Compared by reference in ensureSession to decide whether the session must be rebuilt.
     */
    private static SkyDb lastDb;
    /**
     * Transcript shown on screen. It doubles as its own lock: listener callbacks, send and the
     * card handlers add to it under that lock, and create renders from a copy.
     */
    private static final List<Item> ITEMS = new ArrayList<>();
    /**
     * Volatile because it is written on the worker thread in send and read on the UI thread. It
     * disables the send button and adds the thinking row.
     */
    private static volatile boolean busy;

    /** Local long-term memory store backed by the app's shared preferences. */
    private static AgentMemory.TextStore memStore(final MainActivity a) {
        // Each call wraps the same preferences file, so stores made by separate calls see the same
        // data. get returns null for a missing key, and writes use apply(), which does not block
        // the caller.
        final SharedPreferences sp = a.getApplicationContext().getSharedPreferences(
                Firms.prefsName(a), Context.MODE_PRIVATE);
        return new AgentMemory.TextStore() {
            @Override public String get(String key) { return sp.getString(key, null); }
            @Override public void put(String key, String value) {
                sp.edit().putString(key, value).apply();
            }
            @Override public void remove(String key) { sp.edit().remove(key).apply(); }
        };
    }

    /** (Re)build the session against the current db if it changed. */
    private static void ensureSession(final MainActivity a) {
        // Reuses the session only if one exists and a.db is the same object as before. The first
        // call, or any different db object, falls through to a full rebuild.
        if (loop != null && lastDb == a.db) return;
        AgentSpeaker.stop();  // stop any previous session's speech first
        lastDb = a.db;
        // Clearing here drops every item from the previous session, including draft cards whose
        // ids belonged to the old bridge.
        ITEMS.clear();

        // The bridge is bound to the db and role as they are at this moment; a later role change
        // on the same db does not rebuild it.
        bridge = new AgentBridgeImpl(a.db, a.role);
        // One transport instance serves both the chat loop and the library handler set below.
        final AgentClient.HttpTransport transport = AgentClient.production(a);
        loop = new AgentLoop(transport, bridge,
                new AgentLoop.Listener() {
                    // Only the reply text is kept in the transcript. The same text is also handed
                    // to AgentSpeaker.speakFinal, which may read it aloud.
                    @Override public void onAssistantText(String t, String toolId, String summary) {
                        synchronized (ITEMS) { ITEMS.add(new Item(ASSISTANT, t)); }
                        AgentSpeaker.speakFinal(a, t);
                    }
                    // New drafts start in state "draft", so draftCard shows post and discard
                    // buttons until one of them succeeds.
                    @Override public void onDraftCreated(String draftId, String toolId,
                                                          String summary, JSONObject preview) {
                        synchronized (ITEMS) {
                            Item it = new Item(DRAFT, summary);
                            it.draftId = draftId;
                            it.toolId = toolId;
                            it.state = "draft";
                            ITEMS.add(it);
                        }
                    }
                    // The raw extraction result is wrapped in a LibraryReview once, here. The card
                    // then keeps working on that same object, so per-entry states persist across
                    // rebuilds.
                    @Override public void onLibraryExtract(JSONObject extractionResult) {
                        synchronized (ITEMS) {
                            Item it = new Item(LIBRARY, "");
                            it.review = new LibraryReview(extractionResult);
                            ITEMS.add(it);
                        }
                    }
                    // Only the exception's localized message is kept, as a red error row.
                    @Override public void onError(AgentClient.AgentException e) {
                        synchronized (ITEMS) { ITEMS.add(new Item(ERROR, e.urduMessage())); }
                    }
                });
        // Image-library extraction goes through the same transport as above.
        loop.setLibraryHandler(new AgentLoop.LibraryHandler() {
            @Override public JSONObject extract(String imageReferenceId)
                    throws AgentClient.AgentException {
                return transport.libraryExtract(imageReferenceId);
            }
        });

        // Hand the learned alias map to the loop and restore the last saved
        // conversation.
        AgentMemory.TextStore mem = memStore(a);
        // Gives the loop a context note built from the stored aliases. send and aliasCard replace
        // this note whenever the alias list changes.
        loop.setSessionContext(AgentMemory.contextNote(AgentMemory.loadAliases(mem)));
        // The saved conversation feeds two places: the loop's own history through
        // restoreConversation, and the visible transcript rebuilt by the loop below.
        JSONArray restored = AgentMemory.loadConversation(mem);
        if (restored.length() > 0) {
            loop.restoreConversation(restored);
            // Only turns that are objects with non-empty "text" and a role of "user" or
            // "assistant" become bubbles. For example, {"role":"assistant","text":""} is skipped,
            // and so is a turn with any other role.
            for (int i = 0; i < restored.length(); i++) {
                JSONObject turn = restored.optJSONObject(i);
                if (turn == null) continue;
                String content = turn.optString("text", "");
                if (content.isEmpty()) continue;
                if ("user".equals(turn.optString("role", "")))
                    ITEMS.add(new Item(USER, content));
                else if ("assistant".equals(turn.optString("role", "")))
                    ITEMS.add(new Item(ASSISTANT, content));
            }
        }

        // The welcome message appears only when nothing was restored, so a resumed conversation
        // does not open with it.
        if (ITEMS.isEmpty())
            ITEMS.add(new Item(ASSISTANT, Str.t("aiagent.welcome")));
    }

    /**
     * Ensures the session, then builds the page in this order: header with the speaker toggle,
     * draft caption, key and new-chat buttons, alias card, and transcript. Below the page it
     * places an input area that stays pinned while the page scrolls. The returned view is rebuilt
     * from scratch on each call, so all state lives in the static fields.
     */
    public static View create(final MainActivity a) {
        ensureSession(a);
        final SkyDb db = a.db;
        LinearLayout p = Ui.page(a);
        LinearLayout hd = Ui.row(a);
        TextView t = Ui.text(a, Str.t("aiagent.title"), 20f, Ui.BLUE, true);
        t.setLayoutParams(Ui.lpW(1));
        hd.addView(t);
        // Response-speaker toggle.
        final boolean spOn = com.ralnoza.app.aiagent.voice.AgentSpeaker.isEnabled(a);
        LinearLayout spBox = new LinearLayout(a);
        spBox.setOrientation(LinearLayout.VERTICAL);
        spBox.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams spBoxLp = new LinearLayout.LayoutParams(
                Ui.dp(a, 44), Ui.dp(a, 44));
        spBoxLp.setMargins(Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4), Ui.dp(a, 2));
        spBox.setLayoutParams(spBoxLp);
        SpeakerGlyph spGlyph = SpeakerGlyph.of(a, spOn, 20,
                                spOn ? Ui.BLUE : Ui.GREY);
        spGlyph.setContentDescription(Str.t(spOn ? "aiagent.speak.on" : "aiagent.speak.off"));
        spBox.addView(spGlyph);
        spBox.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            boolean nowOn = !com.ralnoza.app.aiagent.voice.AgentSpeaker.isEnabled(a);
            com.ralnoza.app.aiagent.voice.AgentSpeaker.setEnabled(a, nowOn);
            Ui.toast(a, Str.t(nowOn ? "aiagent.speak.on" : "aiagent.speak.off"));
            a.refresh();
        }});
        hd.addView(spBox);
        p.addView(hd);

        // Draft region header.
        LinearLayout dr = Ui.compactCard(a);
        // Only a caption; the drafts themselves appear as cards inside the transcript further
        // down.
        dr.addView(Ui.small(a, Str.t("aiagent.draft.title")));
        p.addView(dr);

        // Key management and new-chat buttons.
        Button br = Ui.smallButton(a, Str.t("aiagent.byok.menu"), Ui.GREY);
        {
            final MainActivity fa = a;
            br.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                byokDialog(fa);
            }});
        }
        LinearLayout btRow = Ui.row(a);
        btRow.addView(br, Ui.chipLp(a, true));
        Button rst = Ui.smallButton(a, Str.t("aiagent.newchat"), Ui.GREY);
        {
            final MainActivity fa = a;
            rst.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The reset runs inside Ui.safe, like send below.
                Ui.safe(fa, new Runnable() { public void run() { resetConversation(fa); }});
            }});
        }
        btRow.addView(rst, Ui.chipLp(a, false));
        p.addView(btRow);

        // Editable local learning (view/delete).
        p.addView(aliasCard(a));

        List<Item> snap;
        // Rendering works from a copy taken under the lock, so listener callbacks adding items
        // during the build cannot disturb the loop.
        synchronized (ITEMS) { snap = new ArrayList<>(ITEMS); }
        for (final Item it : snap) {
            if (it.kind == DRAFT) { p.addView(draftCard(a, it)); continue; }
            if (it.kind == LIBRARY) { p.addView(libraryCard(a, it)); continue; }
            LinearLayout c = Ui.compactCard(a);
            int col = it.kind == USER ? Ui.ACCENT_DARK
                    : it.kind == ERROR ? Ui.RED : Ui.INK;
            c.addView(Ui.text(a, it.text, 15f, col, it.kind == USER));
            p.addView(c);
        }
        // Shown only while a turn is in flight; it disappears with the refresh that send posts
        // once the turn ends.
        if (busy) p.addView(Ui.label(a, Str.t("aiagent.thinking")));

        // Input box, pinned below the scrolling page.
        LinearLayout bottom = Ui.col(a);
        bottom.setBackgroundColor(Ui.BG);
        bottom.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 10));
        // A new EditText is made on each build, so typed but unsent text is not carried into the
        // next build.
        final EditText input = Ui.input(a, Str.t("aiagent.hint"), false);
        // Larger input height and text size for this screen only.
        input.setMinHeight(Ui.dp(a, 52));
        input.setTextSize(16f);
        LinearLayout in = Ui.row(a);
        input.setLayoutParams(Ui.lpW(1));
        in.addView(input);
        // Speech input via MainActivity's speech flow.
        Button mic = Ui.smallButton(a, Str.t("aiagent.voice"), Ui.GREY);
        mic.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Stops any agent speech before listening starts. The recognized text then replaces
            // whatever is in the input box.
            com.ralnoza.app.aiagent.voice.AgentSpeaker.stop();
            a.startSpeech(new MainActivity.SpeechCb() { public void onSpeech(String text) {
                input.setText(text);
            }});
        }});
        in.addView(mic, Ui.chipLp(a, false));
        bottom.addView(in);
        Button send = Ui.primaryButton(a, Str.t("aiagent.send"));
        // Disabled while a turn runs; send also rejects calls while busy is set.
        send.setEnabled(!busy);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
                // The text is trimmed here, so input of only spaces reaches send as empty and is
                // ignored.
                send(a, input.getText().toString().trim());
            }});
        }});
        bottom.addView(send);

        // Outer column: page scroll grows, input pinned at bottom.
        LinearLayout outer = Ui.col(a);
        outer.setBackgroundColor(Ui.BG);
        ScrollView sc = Ui.scroll(a, p);
        // A height of 0 with weight 1 lets the scroll view take all space left over after the
        // input area, which wraps its content (-1 is match_parent, -2 is wrap_content).
        outer.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        outer.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        Ui.stickToBottom(sc);
        return outer;
    }

    /** Drop the current conversation and clear the display; the loop and
        bridge themselves are kept. */
    private static void resetConversation(MainActivity a) {
        // Stops speech, clears the loop's history and the saved conversation, then shows only the
        // welcome message. Learned aliases and the session itself stay as they are.
        com.ralnoza.app.aiagent.voice.AgentSpeaker.stop();
        if (loop != null) loop.resetConversation();
        AgentMemory.TextStore mem = memStore(a);
        AgentMemory.clearConversation(mem);
        synchronized (ITEMS) {
            ITEMS.clear();
            ITEMS.add(new Item(ASSISTANT, Str.t("aiagent.welcome")));
        }
        a.refresh();
    }

    /** View/delete the locally learned alias map, one row per alias. */
    private static View aliasCard(final MainActivity a) {
        // Lists each stored alias as «from» = «to» with a delete button, or an empty note when
        // none are stored.
        LinearLayout c = Ui.compactCard(a);
        c.addView(Ui.text(a, Str.t("aiagent.mem.title"), 15f, Ui.INK, true));
        c.addView(Ui.small(a, Str.t("aiagent.mem.hint")));
        AgentMemory.TextStore mem = memStore(a);
        JSONArray aliases = AgentMemory.loadAliases(mem);
        if (aliases.length() == 0) {
            c.addView(Ui.small(a, Str.t("aiagent.mem.empty")));
            return c;
        }
        for (int i = 0; i < aliases.length(); i++) {
            JSONObject al = aliases.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (al == null) continue;
            // The "from" value is captured as the key that the delete button removes.
            final String from = al.optString("from", "");
            LinearLayout ar = Ui.row(a);
            TextView lab = Ui.text(a,
                    "\u00ab" + from + "\u00bb = \u00ab" + al.optString("to", "") + "\u00bb",
                    15f, Ui.INK, false);
            lab.setLayoutParams(Ui.lpW(1));
            ar.addView(lab);
            Button del = Ui.smallButton(a, Str.t("aiagent.mem.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                AgentMemory.TextStore ms = memStore(a);
                // Deleting reloads the aliases from the store rather than reusing the list this
                // card was built from. It saves the result and hands the loop a fresh context
                // note, so the change applies to later turns.
                AgentMemory.saveAliases(ms, AgentMemory.removeAlias(AgentMemory.loadAliases(ms), from));
                if (loop != null)
                    loop.setSessionContext(AgentMemory.contextNote(AgentMemory.loadAliases(ms)));
                a.refresh();
            }});
            ar.addView(del, Ui.chipLp(a, false));
            c.addView(ar);
        }
        return c;
    }

    private static void send(final MainActivity a, String text) {
        // Empty text, or a call while a turn is running, does nothing.
        if (text.isEmpty() || busy) return;
        synchronized (ITEMS) { ITEMS.add(new Item(USER, text)); }
        // If this turn corrects a name, learn the alias for future turns and
        // confirm it locally.
        String[] corr = AgentMemory.parseCorrection(text);
        if (corr != null) {
            AgentMemory.TextStore mem = memStore(a);
            JSONArray updated = AgentMemory.upsertAlias(AgentMemory.loadAliases(mem),
                    corr[0], corr[1]);
            AgentMemory.saveAliases(mem, updated);
            if (loop != null) loop.setSessionContext(AgentMemory.contextNote(updated));
            synchronized (ITEMS) {
                ITEMS.add(new Item(ASSISTANT,
                        Str.t("aiagent.mem.saved") + ": \u00ab" + corr[0] + "\u00bb = \u00ab" + corr[1] + "\u00bb"));
            }
        }
        // busy is set and the screen refreshed before the thread starts, so the user bubble and
        // the thinking row show at once and the send button is disabled.
        busy = true;
        a.refresh();  // show the user bubble + thinking row immediately
        new Thread(new Runnable() { public void run() {
            // Replies, drafts and errors reach the transcript through the listener set in
            // ensureSession, not through a return value here.
            try { loop.sendUserText(text); } catch (Exception e) { }
            // Persist the conversation after the turn.
            try { AgentMemory.saveConversation(memStore(a), loop.conversation()); }
            catch (Exception ignored) { }
            // busy is cleared only after the save attempt. The refresh is then posted to the UI
            // thread, and that rebuild re-enables send and removes the thinking row.
            busy = false;
            a.runOnUiThread(new Runnable() { public void run() { a.refresh(); }});
        }}).start();
    }

    /** Draft card with post and discard buttons. */
    private static View draftCard(final MainActivity a, final Item it) {
        // Draft lines come from the bridge by draft id. When the bridge returns none and the item
        // has text, the item's text is shown line by line instead, split on newlines.
        LinearLayout c = Ui.compactCard(a);
        c.addView(Ui.text(a, Str.t("aiagent.draft.title"), 15f, Ui.INK, true));
        List<String> lines = bridge.describeDraft(it.draftId);
        if (lines.isEmpty() && !it.text.isEmpty()) {
            for (String ln : it.text.split("\n")) c.addView(Ui.small(a, ln));
        } else {
            for (String ln : lines) c.addView(Ui.small(a, ln));
        }

        // Once posted or rejected, the card shows only a status label and no buttons.
        if ("posted".equals(it.state)) {
            c.addView(Ui.text(a, Str.t("aiagent.posted"), 15f, Ui.GREEN, true));
            return c;
        }
        if ("rejected".equals(it.state)) {
            c.addView(Ui.text(a, Str.t("aiagent.rejected"), 15f, Ui.RED, true));
            return c;
        }

        LinearLayout row = Ui.row(a);
        Button approve = Ui.smallButton(a, Str.t("aiagent.post"), Ui.GREEN);
        approve.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Runs on the UI thread. The draft is marked posted only when the response carries
            // posted=true; otherwise the toast shows the response's "errorUr" text, or a generic
            // message when that key is absent.
            JSONObject r = bridge.approveAndPost(it.draftId);
            if (r.optBoolean("posted", false)) {
                it.state = "posted";
                Ui.toast(a, Str.t("aiagent.posted"));
            } else {
                Ui.toast(a, r.optString("errorUr", Str.t("aiagent.err.approve.generic")));
            }
            a.refresh();
        }});
        row.addView(approve, Ui.chipLp(a, true));
        Button reject = Ui.smallButton(a, Str.t("aiagent.reject"), Ui.RED);
        reject.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Same pattern as posting, using the "discarded" flag; on failure the item keeps state
            // "draft" and its buttons.
            JSONObject r = bridge.discardDraft(it.draftId);
            if (r.optBoolean("discarded", false)) {
                it.state = "rejected";
                Ui.toast(a, Str.t("aiagent.rejected"));
            } else {
                Ui.toast(a, r.optString("errorUr", Str.t("aiagent.err.approve.generic")));
            }
            a.refresh();
        }});
        row.addView(reject, Ui.chipLp(a, false));
        c.addView(row);
        return c;
    }

    /**
     * Review card for an image-library extraction: per entry it shows the
     * packing details, asks for missing values, and lets the user draft the
     * item or skip it.
     */
    private static View libraryCard(final MainActivity a, final Item it) {
        // With a null review, the card shows only its title.
        final LibraryReview rv = it.review;
        LinearLayout c = Ui.compactCard(a);
        c.addView(Ui.text(a, Str.t("aiagent.lib.title"), 15f, Ui.INK, true));
        if (rv != null && !rv.sourceUrl().isEmpty())
            c.addView(Ui.small(a, Str.t("aiagent.lib.source") + ": " + rv.sourceUrl()));
        if (rv == null) return c;
        // One block per extracted entry: name, size, article code and packing details, then either
        // a status label or inputs with add and skip buttons.
        for (int i = 0; i < rv.size(); i++) {
            final int idx = i;
            final LibraryReview.Entry e = rv.entry(i);
            c.addView(Ui.text(a, rv.displayName(i), 15f, Ui.INK, true));
            if (!rv.size(i).isEmpty())
                c.addView(Ui.small(a, Str.t("aiagent.lib.size") + ": " + rv.size(i)));
            if (!rv.articleCode(i).isEmpty())
                c.addView(Ui.small(a, rv.articleCode(i)));
            // Packing: effective values first, then brochure m2 coverage,
            // or a missing-packing note.
            if (rv.packingMissing(i)) {
                // When packing is missing, the pieces and coverage lines are replaced by this red
                // note.
                c.addView(Ui.text(a, Str.t("tl.calcPackingMissing"),
                        14f, Ui.RED, true));
            } else {
                Integer pcs = rv.effPieces(i);
                if (pcs != null) c.addView(Ui.small(a,
                        Str.t("aiagent.lib.pieces") + ": " + pcs));
                Double effSq = rv.effCoverageSqFt(i);
                Double brM2 = rv.brochureCoverageM2(i);
                // Effective coverage in square feet is preferred. Brochure coverage in m2 is
                // shown, with its unit, only when no effective value exists.
                if (effSq != null) c.addView(Ui.small(a,
                        Str.t("aiagent.lib.coverage") + ": " + effSq));
                else if (brM2 != null) c.addView(Ui.small(a,
                        Str.t("aiagent.lib.coverage") + ": " + brM2 + " m2"));
            }

            // Entries already drafted, skipped or found to exist show only a label and get no
            // inputs or buttons.
            if ("drafted".equals(e.state)) {
                c.addView(Ui.text(a, Str.t("aiagent.lib.drafted"), 14f, Ui.GREEN, true));
                continue;
            }
            if ("skipped".equals(e.state)) {
                c.addView(Ui.text(a, Str.t("aiagent.lib.skipped"), 14f, Ui.GREY, true));
                continue;
            }
            if ("exists".equals(e.state)) {
                c.addView(Ui.text(a, Str.t("aiagent.lib.exists"), 14f, Ui.GREY, true));
                continue;
            }

            // Manual entry for values the brochure doesn't give.
            final EditText piecesIn = rv.brochurePieces(idx) == null
                    ? Ui.input(a, Str.t("aiagent.lib.pieces") + " — " + Str.t("aiagent.lib.askfield"), false)
                    : null;
            // A pieces field appears only when the brochure gives no piece count, and it accepts
            // digits only.
            if (piecesIn != null) {
                piecesIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                c.addView(piecesIn);
            }
            // A coverage field appears only when the brochure gives neither square-foot nor m2
            // coverage.
            final EditText covIn = (rv.brochureCoverageSqFt(idx) == null
                    && rv.brochureCoverageM2(idx) == null)
                    ? Ui.input(a, Str.t("aiagent.lib.coverage") + " — " + Str.t("aiagent.lib.askfield"), false)
                    : null;
            if (covIn != null) {
                // Decimal values are allowed for coverage, for example 10.76.
                covIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                        | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                c.addView(covIn);
            }

            LinearLayout row = Ui.row(a);
            Button add = Ui.smallButton(a, Str.t("aiagent.lib.add"), Ui.GREEN);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.safe(a, new Runnable() { public void run() {
                    // User-entered values become the entry's values.
                    if (piecesIn != null) {
                        // Empty input leaves the entry's user value as it was. "12" sets
                        // userPieces to 12, while text that fails to parse is ignored and also
                        // leaves the value unchanged.
                        String v2 = piecesIn.getText().toString().trim();
                        if (!v2.isEmpty()) {
                            try { e.userPieces = Integer.parseInt(v2); } catch (Exception ig) { }
                        }
                    }
                    if (covIn != null) {
                        String v2 = covIn.getText().toString().trim();
                        if (!v2.isEmpty()) {
                            try { e.userCoverageSqFt = Double.parseDouble(v2); } catch (Exception ig) { }
                        }
                    }
                    // Confirm via the bridge; a resulting draft is added to the
                    // transcript as a normal draft card.
                    JSONObject r = rv.confirm(bridge, idx);
                    // The outcome is read from the entry's state after confirm. "drafted" adds a
                    // normal draft item with toolId "items.create", the entry's draftId and the
                    // response's summary; "exists" only toasts; anything else shows the generic
                    // error.
                    if ("drafted".equals(e.state)) {
                        synchronized (ITEMS) {
                            Item di = new Item(DRAFT, r == null ? ""
                                    : r.optString("summary", ""));
                            di.draftId = e.draftId;
                            di.toolId = "items.create";
                            di.state = "draft";
                            ITEMS.add(di);
                        }
                        Ui.toast(a, Str.t("aiagent.lib.drafted"));
                    } else if ("exists".equals(e.state)) {
                        Ui.toast(a, Str.t("aiagent.lib.exists"));
                    } else {
                        Ui.toast(a, Str.t("aiagent.err.approve.generic"));
                    }
                    a.refresh();
                }});
            }});
            row.addView(add, Ui.chipLp(a, true));
            Button skip = Ui.smallButton(a, Str.t("aiagent.lib.skip"), Ui.GREY);
            skip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Skipping marks the entry in the review, and the rebuilt card then shows the
                // skipped label.
                rv.skip(idx);
                a.refresh();
            }});
            row.addView(skip, Ui.chipLp(a, false));
            c.addView(row);
        }
        return c;
    }

    /** Dialog to save or remove an own API key per provider; the masked
        status shown comes from the server. */
    private static void byokDialog(final MainActivity a) {
        // provider and statusBody are one-element arrays so the anonymous handlers can change
        // them. The chosen provider and the last fetched status are shared by the picker, save,
        // remove and the initial fetch.
        final ByokClient.HttpTransport byok = ByokClient.production(a);
        final String[] provider = { ByokClient.PROVIDERS[0] };
        final JSONObject[] statusBody = { null };

        LinearLayout lay = Ui.col(a);
        lay.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        lay.addView(Ui.small(a, Str.t("aiagent.byok.note")));

        // Shows the testing text until the status fetch at the end of this method replaces it.
        final TextView statusLine = Ui.text(a, Str.t("aiagent.byok.testing"),
                14f, Ui.GREY, false);
        lay.addView(statusLine);

        final Button provBtn = Ui.smallButton(a,
                Str.t("aiagent.byok.provider") + ": " + ByokClient.PROVIDER_LABELS[0], Ui.GREY);
        // Choosing a provider re-renders from the cached status body with no new request, so the
        // line shows the stored key for that provider.
        provBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new android.app.AlertDialog.Builder(a).setTitle(Str.t("aiagent.byok.provider"))
                    .setItems(ByokClient.PROVIDER_LABELS, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int idx) {
                            provider[0] = ByokClient.PROVIDERS[idx];
                            provBtn.setText(Str.t("aiagent.byok.provider") + ": " + ByokClient.PROVIDER_LABELS[idx]);
                            renderByokStatus(statusLine, statusBody[0], provider[0]);
                        }}).show();
        }});
        lay.addView(provBtn);

        // Key input, separate from the status line above.
        final EditText keyIn = Ui.input(a, Str.t("aiagent.byok.keyhint"), false);
        // The key field uses password input, so the entered key is masked on screen.
        keyIn.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams keyLp = Ui.lp(-1, -2);
        keyLp.setMargins(0, Ui.dp(a, 4), 0, Ui.dp(a, 8));
        keyIn.setLayoutParams(keyLp);
        keyIn.setMinHeight(Ui.dp(a, 48));
        lay.addView(keyIn);

        LinearLayout row = Ui.row(a);
        Button save = Ui.smallButton(a, Str.t("aiagent.byok.save"), Ui.GREEN);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // An empty key is rejected before any request is made.
            final String key = keyIn.getText().toString().trim();
            if (key.isEmpty()) {
                Ui.toast(a, Str.t("aiagent.byok.invalid"));
                return;
            }
            statusLine.setText(Str.t("aiagent.byok.testing"));
            // saveKey runs off the UI thread. On success the field is cleared through post on the
            // view, and the status is fetched again; if that fetch fails, the previous status body
            // is kept. A failed save shows only the exception's message.
            new Thread(new Runnable() { public void run() {
                String msg;
                try {
                    byok.saveKey(provider[0], key);
                    // Clear the field once the key is stored.
                    keyIn.post(new Runnable() { public void run() { keyIn.setText(""); }});
                    // Follow the save with a status fetch.
                    msg = Str.t("aiagent.byok.saved");
                    try { statusBody[0] = byok.getStatus(); } catch (Exception ig) { }
                } catch (AgentClient.AgentException e) {
                    msg = e.urduMessage();
                }
                final String fm = msg;
                a.runOnUiThread(new Runnable() { public void run() {
                    Ui.toast(a, fm);
                    renderByokStatus(statusLine, statusBody[0], provider[0]);
                }});
            }}).start();
        }});
        row.addView(save, Ui.chipLp(a, true));
        Button remove = Ui.smallButton(a, Str.t("aiagent.byok.remove"), Ui.RED);
        remove.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new Thread(new Runnable() { public void run() {
                String msg;
                try {
                    // The removeKey response is used directly as the new status body, with no
                    // separate fetch.
                    statusBody[0] = byok.removeKey(provider[0]);
                    msg = Str.t("aiagent.byok.removed");
                } catch (AgentClient.AgentException e) {
                    msg = e.urduMessage();
                }
                final String fm = msg;
                a.runOnUiThread(new Runnable() { public void run() {
                    Ui.toast(a, fm);
                    renderByokStatus(statusLine, statusBody[0], provider[0]);
                }});
            }}).start();
        }});
        row.addView(remove, Ui.chipLp(a, false));
        lay.addView(row);

        // The dialog is shown first, and its status line is filled in once the background fetch
        // below finishes.
        new android.app.AlertDialog.Builder(a).setTitle(Str.t("aiagent.byok.title"))
                .setView(Ui.cappedScroll(a, lay))
                .setNegativeButton(Str.t("ui.cancel"), null).show();

        new Thread(new Runnable() { public void run() {
            // If this fetch fails, the line shows the error message instead of a status.
            String err = null;
            // An AgentException shows its own localized message. Any other exception shows the
            // generic server error text, and either way the text replaces the status line.
            try { statusBody[0] = byok.getStatus(); } catch (Exception ex) {
                err = ex instanceof AgentClient.AgentException
                        ? ((AgentClient.AgentException) ex).urduMessage()
                        : Str.t("aiagent.err.server");
            }
            final String fe = err;
            a.runOnUiThread(new Runnable() { public void run() {
                if (fe != null) statusLine.setText(fe);
                else renderByokStatus(statusLine, statusBody[0], provider[0]);
            }});
        }}).start();
    }

    /** Shows the masked key and its status for the provider, or a "none"
        note when the server reports no key. */
    private static void renderByokStatus(TextView statusLine, JSONObject statusBody,
                                         String provider) {
        // A null entry for the provider shows the "none" note. Otherwise, masked value M with
        // status S is shown as the "current" label, then ": M (S)", and the parentheses are
        // dropped when the status is empty.
        JSONObject e = ByokClient.entryFor(statusBody, provider);
        if (e == null) {
            statusLine.setText(Str.t("aiagent.byok.none"));
        } else {
            String masked = e.optString("masked", "");
            String st = e.optString("status", "");
            statusLine.setText(Str.t("aiagent.byok.current") + ": " + masked
                    + (st.isEmpty() ? "" : " (" + st + ")"));
        }
    }
}
