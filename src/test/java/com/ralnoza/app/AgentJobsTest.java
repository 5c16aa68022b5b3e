/*
 * Robolectric UI tests drive MainActivity, and one separately launched entry-receiver activity,
 * through the inherited tap, type and screen helpers. Each test seeds rows straight into a.db,
 * walks the screens a user would reach, then checks screen text, the last toast and database
 * counts or sums. HomeAgentScr.CHAT, HomeAgentScr.tab and SettingsModulesScr.moreOpen are static
 * and carry over between tests, so they are reset before each test. Cloud tests call cloud() to
 * start a server from StandInServer.start and point the ralnoza.backend property at it, and some
 * also set ralnoza.session. The server and both properties are torn down after every test.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import android.content.ContentValues;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnoza.app.aiagent.core.AgentMemory;
import com.ralnoza.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Agent jobs, each from MainActivity (the receiver from its own intent): the Home Agent, the cloud agent
 * chat and own keys against the stand-in server, the AI Brain, the agent inbox and register, and an entry
 * sent by the outside agent app.
 */
public class AgentJobsTest extends AgentsTestBase {
    /**
     * Set only by cloud(). It stays null in tests that never call it, which is why stopServer
     * checks it.
     */
    private StandInServer server;

    /**
     * The static chat list, selected tab and moreOpen flag outlive a test in the same JVM.
     * Clearing them gives every test an empty chat on the first tab.
     */
    @Before public void resetScreens() {
        HomeAgentScr.CHAT.clear();
        HomeAgentScr.tab = 0;
        SettingsModulesScr.moreOpen = false;
    }

    /**
     * Runs even after a failed test. Clearing both properties keeps the next test from reaching a
     * stopped server's address or inheriting a session. It also clears a ralnoza.backend value
     * that a test set by hand to its own HttpServer.
     */
    @After public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("ralnoza.backend");
        System.clearProperty("ralnoza.session");
    }

    /** The stand-in server, reached through ralnoza.backend, and a cached licence token (set by this test alone). */
    private void cloud(boolean token) throws Exception {
        // Port 0 lets the OS pick a free port. server.url() then carries the real port, so tests
        // can run side by side.
        server = StandInServer.start(0, null);
        System.setProperty("ralnoza.backend", server.url());
        // commit() writes synchronously, so the entitlement is stored before any screen opened
        // afterwards reads it. With token false, the chat shows the licence error instead.
        if (token) ctx().getSharedPreferences("ai_munshi_license", Context.MODE_PRIVATE).edit()
                .putString("entitlement", "test-licence-token").commit();
    }

    /**
     * Returns the new row id. Tests use it to filter bills and payments by customerId.
     */
    private long customer(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("phone", ""); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("customers", v);
    }

    /**
     * Price goes to pricePkr and stock to openingStock. For example, product("Cement", 1200, 50)
     * is what the reply "Cement: stock 50, price Rs 1200" reads back.
     */
    private long product(String name, double price, double stock) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("nameUr", name); v.put("pricePkr", price); v.put("unit", "bag");
        v.put("openingStock", stock); v.put("isActive", 1); v.put("sortOrder", 1); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("products", v);
    }

    /**
     * On a miss, fails with the whole screen text, so the message shows what was actually
     * displayed.
     */
    private void tapLast(String words) {
        TextView v = exact(words, true);
        if (v == null) throw new AssertionError("not on screen: " + words + "\n---\n" + screen());
        tap(v);
    }

    /** Menu → Accounting → Agent inbox. */
    private void inbox() {
        menuTab();
        tapLast(t("ui.accounting"));
        tapExact(t("agent.inbox.title"));
    }

    private void chat() {
        menuTab();
        tapExact(t("aiagent.title"));
    }

    /** Sends the words in the cloud chat and waits for the turn to end. */
    private void ask(String words) {
        // Polls at most 100 times with settle(100) while the thinking label is visible. The final
        // settle lets the reply's drafts, toasts and cards land before the caller asserts.
        type(t("aiagent.hint"), words);
        tapButton(t("aiagent.send"));
        for (int i = 0; i < 100 && screen().contains(t("aiagent.thinking")); i++) settle(100);
        settle(100);
    }

    /**
     * a.db.sum returns a double. Here it only wraps COUNT(*) queries, so the cast to int loses
     * nothing.
     */
    private int count(String sql, String... args) { return (int) a.db.sum(sql, args); }

    private void homeAgent() {
        agentsOn("homeAgent");
        tapExact(t("ha.menu.entry"));
    }

    private void say(String text) {
        type(t("ha.chat.hint"), text);
        tapButton(t("ha.chat.send"));
    }

    /**
     * The undo test relies on this count dropping from 2 to 1 after an undo.
     */
    private int txCount() { return HomeAgent.live(a.db, "ha_transactions", null).size(); }

    @Test public void homeAgentTodayDashboard() {
        homeAgent();
        String s = screen();
        assertTrue(s, s.contains(t("ha.dash.today.budget")));
        assertTrue(s.contains(t("ha.dash.month")));
    }

    /** Opened twice in a morning (a zone where it is now 10 o'clock): one greeting. */
    @Test public void homeAgentGreetsOnceAMorning() {
        TimeZone own = TimeZone.getDefault();
        // The offset is (10 − current UTC hour) hours in milliseconds. At 03 UTC it is +7 h, and
        // at 22 UTC it is −12 h; either way local time reads 10 o'clock. The finally block
        // restores the real zone for later tests.
        TimeZone.setDefault(new SimpleTimeZone((10 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000, "morning"));
        try {
            homeAgent();
            back();
            tapExact(t("ha.menu.entry"));
            // A limit of −1 keeps trailing empty pieces, so a greeting at the very end still
            // counts. For example, "x Good morning y Good morning" splits into 3 pieces, giving 2
            // greetings.
            assertEquals(screen(), 1, screen().split("Good morning", -1).length - 1);
        } finally { TimeZone.setDefault(own); }
    }

    @Test public void chatTwoEntriesConfirmedThenUndone() {
        homeAgent();
        tapButton(t("ha.tab.agent"));
        // an empty message is refused: nothing is added to the chat
        tapButton(t("ha.chat.send"));
        // The empty send must leave the static CHAT list untouched.
        assertTrue(HomeAgentScr.CHAT.isEmpty());
        // One message holding two amounts becomes two pending entries, not transactions.
        say("petrol 1500 aur bijli bill 2500");
        assertEquals(2, HomeAgent.live(a.db, "ha_pending", null).size());
        // Yes at index 0 is tapped twice. The count of 2 shows both pending entries were
        // confirmed.
        tapButton(t("ha.yes"), 0);
        tapButton(t("ha.yes"), 0);
        assertEquals(2, txCount());
        // Taps the second undo button. Exactly one of the two transactions is then removed.
        tapButton("↩ " + t("ha.undo"), 1);
        assertEquals(t("ha.undone"), lastToast());
        assertEquals(1, txCount());
    }

    @Test public void chatEntryCancelledOrEdited() {
        homeAgent();
        tapButton(t("ha.tab.agent"));
        say("petrol 1500");
        tapButton(t("ha.no"));
        assertTrue(screen().contains(t("ha.chat.cancelled")));
        assertEquals(0, txCount());
        say("petrol 800");
        tapButton(t("ha.edit"));
        type(t("ha.quick.amount"), "900");
        tapButton(t("ha.save"));
        assertEquals(1, txCount());
        // Amounts are stored in paisa, 100 per rupee. The edited 900 replaces the dictated 800 and
        // is saved as 90000.
        assertEquals(90000, HomeAgent.live(a.db, "ha_transactions", null).get(0).l("amountPaisa"));
    }

    @Test public void quickEntrySaved() {
        homeAgent();
        tapButton(t("ha.tab.agent"));
        tapButton("+ " + t("ha.quick.title"));
        type(t("ha.quick.amount"), "350");
        type(t("ha.quick.merchant"), "Utility Store");
        tapButton(t("ha.save"));
        SkyDb.Row tx = HomeAgent.live(a.db, "ha_transactions", null).get(0);
        // 350 rupees typed in becomes 35000 paisa.
        assertEquals(35000, tx.l("amountPaisa"));
        assertEquals("Utility Store", tx.s("merchant"));
    }

    @Test public void manageScreensOpen() {
        homeAgent();
        tapButton(t("ha.tab.manage"));
        String[] keys = {"ha.m.transactions", "ha.m.accounts", "ha.m.categories", "ha.m.budgets", "ha.m.recurring",
                "ha.m.goals", "ha.m.debts", "ha.m.vehicles", "ha.m.settings", "ha.m.members", "ha.m.interview"};
        for (String k : keys) {
            tapButton(t(k));
            // The interview screen is exempt from the title check because its screen need not show
            // its menu label.
            assertTrue(k + "\n" + screen(), screen().contains(t(k)) || k.equals("ha.m.interview"));
            back();
        }
    }

    @Test public void manageAccountAddedAndTransferConfirmed() {
        homeAgent();
        tapButton(t("ha.tab.manage"));
        tapButton(t("ha.m.accounts"));
        tapButton("+ " + t("ha.acc.add"));
        type(t("ha.acc.name"), "Meezan");
        type(t("ha.acc.opening"), "1000");
        tapButton(t("ha.save"));
        // The cash balance is read before the transfer so that the +40000 paisa change can be
        // checked at the end.
        SkyDb.Row cash = HomeAgent.row(a.db, "ha_accounts", "hacc_cash");
        long cashBefore = cash.l("currentBalancePaisa");
        tapButton(t("ha.acc.transfer"));
        tapButton(t("ha.acc.from"));
        pickItem("Meezan");
        tapButton(t("ha.acc.to"));
        pickItem(cash.s("name"));
        type(t("ha.quick.amount"), "400");
        tapButton(t("ha.save"));
        // Saving the transfer does not move money yet. It is applied only after Yes is tapped on
        // the agent tab.
        back();
        tapButton(t("ha.tab.agent"));
        tapButton(t("ha.yes"));
        String meezan = "SELECT currentBalancePaisa FROM ha_accounts WHERE name='Meezan'";
        // Opening balance 1000 minus the 400 transfer leaves 600 rupees, or 60000 paisa.
        assertEquals(60000, (long) a.db.sum(meezan));
        assertEquals(cashBefore + 40000, HomeAgent.row(a.db, "ha_accounts", "hacc_cash").l("currentBalancePaisa"));
    }

    @Test public void voiceInputFillsTheChat() {
        homeAgent();
        tapButton(t("ha.tab.agent"));
        tapDesc(t("ha.voice"));
        // The mic starts an activity for result. The test checks it is a speech-recognition
        // request and answers with one heard phrase, which must then fill the chat input.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("petrol 700");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
        assertNotNull(find("petrol 700"));
        tapButton(t("ha.chat.send"));
        // Sending the dictated text creates one pending entry to confirm, not a saved transaction.
        assertEquals(1, HomeAgent.live(a.db, "ha_pending", null).size());
    }

    /** Picks a "photo" whose bytes are the receipt's lines. */
    private void pickReceipt(String lines) throws Exception {
        tapDesc(t("ha.receipt"));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = new File(a.getCacheDir(), "receipt.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(lines.getBytes("UTF-8")); }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /**
     * There is an entitlement-free backend plus a session. The receipt's first line becomes the
     * merchant and its total of 350 becomes 35000 paisa. The day's aiUsage_ setting then reads "1"
     * after the one remote read.
     */
    @Test public void receiptPhotoReadRemotelyBecomesAnExpenseToConfirm() throws Exception {
        cloud(false);
        System.setProperty("ralnoza.session", "test-session");
        homeAgent();
        tapButton(t("ha.tab.agent"));
        pickReceipt("Imtiaz Store\n2026-03-05\nMilk 200\nBread 150\nTotal 350");
        tapButton(t("ha.yes"));
        SkyDb.Row tx = HomeAgent.live(a.db, "ha_transactions", null).get(0);
        assertEquals(35000, tx.l("amountPaisa"));
        assertEquals("Imtiaz Store", tx.s("merchant"));
        assertEquals("1", HomeAgent.setting(a.db, "aiUsage_" + HomeAgent.todayISO(), "0"));
    }

    /** Text the offline parser cannot read ("500/-" looks like a date to it) goes to the remote parser. */
    @Test public void unreadableTextParsedRemotely() throws Exception {
        cloud(false);
        System.setProperty("ralnoza.session", "test-session");
        homeAgent();
        tapButton(t("ha.tab.agent"));
        say("qwerty 500/-");
        tapButton(t("ha.yes"));
        // The remote parser's 500 is saved as 50000 paisa.
        assertEquals(50000, HomeAgent.live(a.db, "ha_transactions", null).get(0).l("amountPaisa"));
    }

    /** Without an account session the receipt is not sent anywhere and the user is told. */
    @Test public void receiptPhotoWithoutSessionIsRefused() throws Exception {
        // Neither cloud() nor ralnoza.session is set here. The usage counter must therefore stay
        // below "1".
        homeAgent();
        tapButton(t("ha.tab.agent"));
        pickReceipt("Store\nTotal 500");
        assertEquals(t("ha.receipt.failed"), lastToast());
        assertFalse(HomeAgent.setting(a.db, "aiUsage_" + HomeAgent.todayISO(), "0").equals("1"));
    }

    // ── cloud agent chat (stand-in server) ─────────────────────────────

    @Test public void cloudChatWithoutLicenceShowsTheLicenceError() throws Exception {
        cloud(false);
        start();
        chat();
        ask("stock of cement");
        assertTrue(screen().contains(t("aiagent.err.license")));
    }

    /**
     * The agent policy is switched on in the inbox before chatting. Each of the two items becomes
     * its own draft in brainDrafts.
     */
    @Test public void cloudChatTwoItemsBecomeSaleDraftsPostedAndDiscarded() throws Exception {
        cloud(true);
        start();
        long ali = customer("Ali");
        product("Cement", 1200, 50);
        product("Sand", 300, 80);
        // the owner lets the agent post
        inbox();
        tapButton(t("agent.policy.enable"));
        assertTrue(screen().contains(t("agent.policy.on")));
        chat();
        // an empty message is refused
        tapButton(t("aiagent.send"));
        // Sending an empty message never shows the thinking label.
        assertFalse(screen().contains(t("aiagent.thinking")));
        ask("sell 2 bags of cement and 3 bags of sand to Ali");
        assertEquals(2, count("SELECT COUNT(*) FROM brainDrafts"));
        // Posting the first draft writes one bill for the customer, totalling 2 × 1200 = 2400.
        tapButton(t("aiagent.post"), 0);
        assertEquals(t("aiagent.posted"), lastToast());
        assertEquals(1, count("SELECT COUNT(*) FROM bills WHERE customerId=?", String.valueOf(ali)));
        assertEquals(2400.0, a.db.sum("SELECT totalPkr FROM bills"), 0);
        // Rejecting the remaining draft writes nothing, so the bill count stays at 1.
        tapButton(t("aiagent.reject"), 0);
        assertEquals(t("aiagent.rejected"), lastToast());
        assertEquals(1, count("SELECT COUNT(*) FROM bills"));
    }

    @Test public void cloudChatMicAsksForStock() throws Exception {
        cloud(true);
        start();
        product("Cement", 1200, 50);
        chat();
        tapButton(t("aiagent.voice"));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> heard = new ArrayList<>();
        heard.add("stock of cement");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
        assertNotNull(find("stock of cement"));
        tapButton(t("aiagent.send"));
        // Repeats the wait from ask(), because the text arrived by voice rather than being typed
        // in through ask().
        for (int i = 0; i < 100 && screen().contains(t("aiagent.thinking")); i++) settle(100);
        assertTrue(screen(), screen().contains("Cement: stock 50, price Rs 1200"));
    }

    @Test public void cloudChatBrochureLinkShowsTheReviewCard() throws Exception {
        cloud(true);
        // A second server on loopback with port 0 serves the brochure page. Its two list items
        // must show up in the review card as "2 products", including the code MG-101.
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        byte[] html = "<ul><li>Master Marble Gloss 60x60 MG-101 4 pcs 15.5 sq ft</li><li>Master Rustic 30x60 RS-22</li></ul>".getBytes("UTF-8");
        page.createContext("/brochure", ex -> { ex.sendResponseHeaders(200, html.length); ex.getResponseBody().write(html); ex.close(); });
        page.start();
        try {
            start();
            chat();
            ask("add the tiles from http://127.0.0.1:" + page.getAddress().getPort() + "/brochure");
            assertNotNull(find(t("aiagent.lib.title")));
            assertTrue(screen(), screen().contains("MG-101"));
            assertTrue(screen(), screen().contains("2 products"));
        } finally { page.stop(0); }
    }

    @Test public void cloudChatBrochureRefusedKeepsNoUnansweredToolCalls() throws Exception {
        cloud(true);
        // This host acts as the whole backend. The /turn path answers 200 with empty text and one
        // libraryExtract tool call, and every other path answers 401 with an empty object.
        com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            boolean turn = ex.getRequestURI().getPath().endsWith("/turn");
            byte[] b = (turn ? "{\"text\":\"\",\"toolCalls\":[{\"name\":\"libraryExtract\",\"args\":{\"url\":\"http://127.0.0.1/b\"}}]}" : "{}").getBytes("UTF-8");
            ex.sendResponseHeaders(turn ? 200 : 401, b.length); ex.getResponseBody().write(b); ex.close();
        });
        host.start();
        // Overrides the backend address that cloud() set, so that the chat reaches this host
        // instead.
        System.setProperty("ralnoza.backend", "http://127.0.0.1:" + host.getAddress().getPort());
        try {
            start();
            chat();
            ask("add the tiles from http://127.0.0.1/b");
            assertTrue(screen().contains(t("aiagent.err.license")));
            // Reads the stored conversation back from the firm's preferences. Its last entry must
            // be the user's message, so the assistant turn carrying the unanswered tool call was
            // not kept.
            org.json.JSONArray conv = new org.json.JSONArray(ctx().getSharedPreferences(Firms.prefsName(ctx()), Context.MODE_PRIVATE).getString(AgentMemory.PREF_CONV, "[]"));
            assertEquals("user", conv.getJSONObject(conv.length() - 1).getString("role"));
        } finally { host.stop(0); }
    }

    @Test public void cloudChatReplySpokenWhenSpeakerOn() throws Exception {
        cloud(true);
        start();
        product("Cement", 1200, 50);
        chat();
        // Registers Urdu (Pakistan) as available, then taps the speaker-off control to turn speech
        // on. The test calls onInit with SUCCESS itself, so the screen sees an engine that is
        // ready.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur", "PK"));
        tapDesc(t("aiagent.speak.off"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ask("price of cement");
        idle();
        assertTrue(String.valueOf(shadowOf(tts).getLastSpokenText()).contains("Cement"));
    }

    @Test public void cloudChatLearnsAliasThenForgetsItAndStartsNewChat() throws Exception {
        cloud(true);
        start();
        chat();
        // Reads the private static SEP_MATLAB through reflection. A message of "cmt", the
        // separator and "cement" teaches an alias, which must appear as «cmt» = «cement».
        java.lang.reflect.Field sep = AgentMemory.class.getDeclaredField("SEP_MATLAB");
        sep.setAccessible(true);
        ask("cmt " + sep.get(null) + " cement");
        assertTrue(screen(), screen().contains(t("aiagent.mem.saved")));
        assertTrue(screen().contains("«cmt» = «cement»"));
        tapButton(t("aiagent.mem.delete"));
        assertTrue(screen().contains(t("aiagent.mem.empty")));
        tapButton(t("aiagent.newchat"));
        // After the alias is deleted and a new chat is started, only the welcome text remains.
        assertFalse(screen().contains(t("aiagent.mem.saved")));
        assertTrue(screen().contains(t("aiagent.welcome")));
    }

    /**
     * "bad" is refused as invalid. A 39-character value with the AIza prefix is saved, then
     * removed. Each settle gives the save or remove step time to finish before its toast is read.
     */
    @Test public void ownKeySavedInvalidRefusedAndRemoved() throws Exception {
        cloud(true);
        start();
        chat();
        tapButton(t("aiagent.byok.menu"));
        settle(300);
        assertTrue(screen().contains(t("aiagent.byok.none")));
        type(t("aiagent.byok.keyhint"), "bad");
        tapButton(t("aiagent.byok.save"));
        settle(500);
        assertEquals(t("aiagent.byok.invalid"), lastToast());
        type(t("aiagent.byok.keyhint"), "AIza" + "abcdefghijklmnopqrstuvwxyz012345678");
        tapButton(t("aiagent.byok.save"));
        settle(500);
        assertEquals(t("aiagent.byok.saved"), lastToast());
        assertTrue(screen().contains(t("aiagent.byok.current")));
        tapButton(t("aiagent.byok.remove"));
        settle(500);
        assertEquals(t("aiagent.byok.removed"), lastToast());
        assertTrue(screen().contains(t("aiagent.byok.none")));
    }

    // ── AI Brain and the agent inbox ────────────────────────────────────

    /** On the Brain screen: the Run or Make-draft button of one tool's card. */
    private void toolButton(String toolId) {
        // Finds the label that starts with the tool id followed by two spaces and "[". It treats
        // the label's parent as the card and taps the card's first Button child. A parent that is
        // not a ViewGroup would throw here.
        for (View v : views(top())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(toolId + "  [")) {
                ViewGroup card = (ViewGroup) v.getParent();
                for (int i = 0; i < card.getChildCount(); i++)
                    if (card.getChildAt(i) instanceof Button) { tap(card.getChildAt(i)); return; }
            }
        }
        throw new AssertionError("no tool " + toolId + "\n---\n" + screen());
    }

    /**
     * Keeps overwriting the match, so the last button with exactly this text is the one tapped.
     */
    private void tapLastButton(String words) {
        Button last = null;
        for (View v : views(top())) if (v instanceof Button && ((Button) v).getText().toString().equals(words)) last = (Button) v;
        if (last == null) throw new AssertionError("no button " + words + "\n---\n" + screen());
        tap(last);
    }

    /**
     * Fills the card's fields by their hints "name" and "partyType", then expects the
     * draft-created toast.
     */
    private void partyDraft(String name) {
        toolButton("parties.create");
        type("name", name);
        type("partyType", "customer");
        tapButton(t("v310.brain.create.draft"));
        assertEquals(t("brain.draft_created"), lastToast());
    }

    /**
     * The ask answer reads the product's opening stock, shown as "Cement: 50". The receivables
     * tool only has to produce some toast.
     */
    @Test public void brainAsksReadsDraftsApprovesExecutesAndAudits() {
        start();
        product("Cement", 1200, 50);
        menuTab();
        tapExact(t("brain.title"));
        type(t("brain.ask.hint"), "Cement kitna hai");
        tapButton(t("brain.ask.btn"));
        assertTrue(screen().contains("Cement: 50"));
        toolButton("acct.receivables");
        assertNotNull(lastToast());
        partyDraft("Bilal");
        tapButton(t("brain.approve"));
        assertEquals(t("brain.approved"), lastToast());
        // the draft's Execute is the last button so named (the action centre's Run may read the same)
        tapLastButton(t("brain.execute"));
        assertTrue(lastToast(), lastToast().startsWith(t("brain.executed")));
        // Executing the approved draft creates exactly one customer row.
        assertEquals(1, count("SELECT COUNT(*) FROM customers WHERE name='Bilal'"));
        assertFalse(screen().contains(t("brain.no_exec")));
    }

    /** Two separate drafts of one equal payment, each approved and run: both are written. */
    @Test public void brainTwoEqualPaymentDraftsBothWritten() throws Exception {
        start();
        inbox();
        tapButton(t("agent.policy.enable"));
        long ali = customer("Ali");
        String pay = "{\"customerId\":" + ali + ",\"amount\":500,\"date\":\"2026-03-10\"}";
        for (int i = 0; i < 2; i++) {
            // Drives Brain directly. approve returns null on success, and executePost must not
            // flag either run as a duplicate, even though both payloads are identical.
            String id = Brain.createDraft(a.db, "sales.customerPayment", pay, a.role).draftId;
            assertNull(Brain.approve(a.db, id, a.role));
            assertFalse(Brain.executePost(a.db, id, a.role).duplicate);
            Thread.sleep(5); // a draft id holds its creation millisecond
        }
        // Two separate drafts with equal payloads both post, giving two payment rows.
        assertEquals(2, count("SELECT COUNT(*) FROM payments WHERE customerId=?", String.valueOf(ali)));
    }

    /** An expense added without an account, then undone: the cash balance comes back. */
    @Test public void homeExpenseWithoutAccountUndoneRestoresCash() throws Exception {
        homeAgent();
        long cash = HomeAgent.row(a.db, "ha_accounts", "hacc_cash").l("currentBalancePaisa");
        // The expense of 50000 paisa carries no account id. The test then checks that undoing it
        // puts the cash account back to its earlier balance.
        org.json.JSONObject r = HomeAgent.executeWrite(a.db, "add_transaction",
                new org.json.JSONObject().put("type", "expense").put("amountPaisa", 50000), "user");
        assertEquals("done", HomeAgent.undo(a.db, r.getString("undoId")).getString("status"));
        assertEquals(0, txCount());
        assertEquals(cash, HomeAgent.row(a.db, "ha_accounts", "hacc_cash").l("currentBalancePaisa"));
    }

    @Test public void inboxOwnerSwitchApproveRejectAndLog() {
        start();
        menuTab();
        tapExact(t("brain.title"));
        partyDraft("Bilal");
        partyDraft("Kashif");
        inbox();
        tapButton(t("agent.policy.enable"));
        assertTrue(screen().contains(t("agent.policy.on")));
        // Rejecting the first draft leaves the other at index 0 for approve and execute.
        tapButton(t("agent.reject"), 0);
        assertEquals(t("agent.rejected"), lastToast());
        tapButton(t("brain.approve"), 0);
        tapButton(t("brain.execute"), 0);
        // Exactly one of the two drafted names becomes a customer.
        assertEquals(1, count("SELECT COUNT(*) FROM customers WHERE name IN ('Bilal','Kashif')"));
        assertTrue(screen().contains(t("agent.posted.result")));
        assertFalse(screen().contains(t("brain.no_exec")));
        tapButton(t("agent.policy.disable"));
        assertTrue(screen().contains(t("agent.policy.off")));
    }

    // ── an entry sent by the outside agent app ──────────────────────────

    private static List<View> all(View root) { return views(root); }

    /**
     * Walks the receiver activity's own decor view rather than top(), because the receiver is a
     * different activity. It idles the main looper after the click.
     */
    private static void press(android.app.Activity act, String words) {
        for (View v : all(act.getWindow().getDecorView()))
            if (v instanceof Button && ((Button) v).getText().toString().equals(words)) { v.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no button " + words);
    }

    /**
     * Joins every TextView's text with newlines so that assertions can search the receiver's
     * screen.
     */
    private static String words(android.app.Activity act) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(act.getWindow().getDecorView())) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** The outside app's intent, resolved as the system resolves it; the process starts in its default language. */
    private AgentEntryReceiverActivity receive(String json) {
        // resolveActivity proves the manifest routes this action to the receiver. Setting "ur"
        // first means the isEn() check shows the receiver applied the user's English setting
        // itself.
        Intent i = new Intent(AgentEntryReceiverActivity.ACTION).putExtra(AgentEntryReceiverActivity.EXTRA_JSON, json);
        assertEquals(AgentEntryReceiverActivity.class.getName(), ctx().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        Str.setLocale("ur");
        AgentEntryReceiverActivity r = Robolectric.buildActivity(AgentEntryReceiverActivity.class, i).setup().get();
        idle();
        assertTrue("shown in the user's language", Str.isEn());
        return r;
    }

    @Test public void receivedReceiptBehindPinConfirmedAndAnswered() {
        start();
        long ali = customer("Ali");
        Profile.setAppPin(ctx(), "1234");
        AgentEntryReceiverActivity r = receive("{\"local_id\":7,\"type\":\"receipt\",\"party\":\"Ali\",\"paid\":500,"
                + "\"payment_method\":\"cash\",\"dictation\":\"Ali paid 500\"}");
        // A wrong PIN must produce the retry toast before the correct "1234" unlocks the entry.
        for (View v : all(r.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("0000");
        press(r, t("ui.unlock.2"));
        assertEquals(t("ui.wrong.passcode.try.again"), lastToast());
        for (View v : all(r.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("1234");
        press(r, t("ui.unlock.2"));
        press(r, t("ui.confirm.record"));
        assertTrue(words(r).contains(t("ui.entry.recorded")));
        assertEquals(500.0, a.db.sum("SELECT amountPkr FROM payments WHERE customerId=?", String.valueOf(ali)), 0);
        // The last broadcast is the reply to the outside app. A default of 0 makes a missing
        // entry_local_id fail the check against 7.
        Intent back = shadowOf(r.getApplication()).getBroadcastIntents().get(shadowOf(r.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.ralnoza.agent.ENTRY_RESULT", back.getAction());
        assertEquals(7, back.getLongExtra("entry_local_id", 0));
        assertEquals("receipt", back.getStringExtra("entry_type"));
    }

    @Test public void receivedLabourDaySentTwiceKeepsOneAdvance() {
        start();
        ContentValues w = new ContentValues();
        w.put("name", "Rashid"); w.put("phone", ""); w.put("ratePerBag", 15); w.put("note", ""); w.put("createdAt", SkyDb.nowIso());
        long rashid = a.db.insert("labourAccounts", w);
        String json = "{\"type\":\"labour\",\"party\":\"Rashid\",\"date\":\"" + SkyDb.today()
                + "\",\"paid\":300,\"items\":[{\"name\":\"bags\",\"qty\":120,\"rate\":15}]}";
        // The same JSON is received twice by two receiver instances. Only one labour day, and a
        // single advance totalling 300, may be stored.
        press(receive(json), t("ui.confirm.record"));
        press(receive(json), t("ui.confirm.record"));
        assertEquals(1, count("SELECT COUNT(*) FROM labourDays WHERE labourId=?", String.valueOf(rashid)));
        assertEquals(300.0, a.db.sum("SELECT SUM(amountPkr) FROM labourPayments WHERE labourId=?", String.valueOf(rashid)), 0);
    }

    @Test public void receivedSaleListedInAgentRegisterAndShared() {
        start();
        customer("Ali");
        product("Cement", 1200, 50);
        product("Sand", 300, 80);
        // The bill totals 2 × 1200 + 3 × 300 = 3300.
        AgentEntryReceiverActivity r = receive("{\"local_id\":9,\"type\":\"sale\",\"party\":\"Ali\",\"items\":["
                + "{\"name\":\"Cement\",\"qty\":2,\"rate\":1200},{\"name\":\"Sand\",\"qty\":3,\"rate\":300}]}");
        press(r, t("ui.confirm.record"));
        assertEquals(3300.0, a.db.sum("SELECT totalPkr FROM bills"), 0);
        menuTab();
        tapExact(t("ui.financial.reports.2"));
        tapExact(t("ui.agent.entries"));
        assertFalse(screen().contains(t("ui.no.agent.entries.yet")));
        tapDesc(t("ui.share.2"));
        tapExact(t("ui.format.txt.plain"));
        Intent sent = shadowOf(a).getNextStartedActivity();
        // The shared text is wrapped in EXTRA_INTENT. Either grouped "3,300" or plain "3300" is
        // accepted.
        Intent text = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("3,300") || text.getStringExtra(Intent.EXTRA_TEXT).contains("3300"));
    }
}
