/*
 * Runs the app's main jobs end to end under Robolectric: the first-start wizard, passcode and
 * team-profile gates, licence and update checks, navigation chrome, firms, settings, backup and
 * restore, reset, recycle bin, list selection and a few pure rules. Most tests call start() and
 * then reach each screen through tabs, title-bar icons, menu rows and dialogs, as a user would,
 * and check the database, preferences or toasts afterwards. The helpers find views by text or type
 * over the window, and restart() builds a new MainActivity so a test can check what survives a
 * start. Screen statics are reset before each test, and tests that change the locale, a system
 * property or the security manager put them back.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/** The core jobs, each run from MainActivity the way a user reaches it. */
public class CoreJobsTest extends AppTest {

    /**
     * Static fields outlive one activity and one test, so each test begins with MoreScr.openAcc
     * empty, HomeScr.viewMode 0 and SaveGuard ended.
     */
    @Before public void resetStatics() {
        MoreScr.openAcc = "";
        HomeScr.viewMode = 0;
        SaveGuard.end(null);
    }

    // ---------------------------------------------------------------- helpers

    private AlertDialog dialog() {
        // Dismissed dialogs stay in this list, so it is walked from newest to oldest and the first
        // AlertDialog still showing is taken.
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--)
            if (ds.get(i).isShowing() && ds.get(i) instanceof AlertDialog) return (AlertDialog) ds.get(i);
        throw new AssertionError("no dialog showing");
    }

    /**
     * Idling after the click lets work posted by the button's handler run before the test reads
     * the result.
     */
    private void dialogButton(int which) { dialog().getButton(which).performClick(); idle(); }

    private void yes() { dialogButton(AlertDialog.BUTTON_POSITIVE); }

    private void tab(String key) {
        TextView v = exact(t(key), true);
        if (v == null) throw new AssertionError("no tab " + key);
        tap(v);
    }

    /** A title-bar icon (Ico type code) of the main window. */
    private void icon(int code) {
        // Title-bar icons are searched over the whole decor view, not just top(), and matched on
        // their Ico type code.
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof Ico && ((Ico) v).type == code) { tap(v); return; }
        }
        throw new AssertionError("no icon " + code);
    }

    private void pickItem(String words) {
        // Entries match by substring of the adapter item's text; the click passes a row view built
        // by the adapter, as a real tap would.
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(words)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + words);
    }

    private void longPress(String words) {
        View c = find(words);
        if (c == null) throw new AssertionError("not on screen: " + words);
        while (!c.isLongClickable()) c = (View) c.getParent();
        c.performLongClick();
        idle();
    }

    /** Menu tab, then the row (the last text of those words: a group head may share them). */
    private void menuRow(String key) {
        tab("ui.section.menu");
        TextView v = exact(t(key), true);
        if (v == null) throw new AssertionError("no menu row " + key + "\n---\n" + screen());
        tap(v);
    }

    /** Lets the double-tap guard's 1.5 s pass, as it does between two real saves. */
    private void afterSave() { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600)); }

    /** The title block (screen title over the firm name) opens the firm profile. */
    private void tapTitle() {
        for (View v : views(a.getWindow().getDecorView())) {
            // The title block is recognised by shape: a clickable LinearLayout with exactly two
            // TextView children, leaving out Ui.PressLayout views.
            if (v instanceof android.widget.LinearLayout && v.isClickable() && ((ViewGroup) v).getChildCount() == 2
                    && ((ViewGroup) v).getChildAt(0) instanceof TextView && ((ViewGroup) v).getChildAt(1) instanceof TextView
                    && !(v instanceof Ui.PressLayout)) { tap(v); return; }
        }
        throw new AssertionError("no title block");
    }

    /** The n-th (0-based) button showing exactly the words. */
    private void tapButton(String words, int n) {
        // i counts only buttons with exactly matching text, so n picks among equals; n = 1 is the
        // second Enter button on the profile chooser.
        int i = 0;
        for (View v : views(top()))
            if (v instanceof Button && words.equals(((Button) v).getText().toString()) && i++ == n) { tap(v); return; }
        throw new AssertionError("no button " + words + " #" + n + "\n---\n" + screen());
    }

    /** A new customer through Home → Parties → New party → New customer. */
    private long newCustomer(String name) {
        tab("ui.section.home");
        tapExact(t("ui.parties"));
        tapExact(t("ui.new.party.2"));
        pickItem(t("ui.new.customer"));
        type(t("ui.name"), name);
        tapExact(t("ui.save.4"));
        afterSave();
        // The id is read back by name, so names must differ within a test for it to be the new
        // customer's; afterSave first lets the save guard pass.
        SkyDb.Row r = a.db.one("SELECT id FROM customers WHERE name=?", name);
        assertNotNull("customer saved: " + name, r);
        return r.id;
    }

    private MainActivity restart() {
        // A fresh MainActivity replaces a; the restart tests rely on the database and preferences
        // written before it still being there.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    // ---------------------------------------------------------------- first start

    @Test public void firstStartShowsWizardAndTeamPrompt() {
        startFresh(); // a new install speaks Urdu; t() follows
        // The team-profile question comes first and is declined; refresh then shows step 1 of the
        // business wizard.
        assertEquals(t("dialog.team.profiles"), String.valueOf(shadowOf(dialog()).getTitle()));
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        a.refresh(); idle();
        assertNotNull(find(t("v3111.wiz.step1")));
        assertFalse(Profile.isDone(a));
        type(t("ui.company.business.name"), "Noor Traders");
        tapExact(t("ui.save.4"));
        assertNotNull(find(t("v3111.wiz.step2")));
        type(t("v3111.wiz.currency"), "PKR");
        // The currency and 3 decimal places entered on step 2 are read back through Profile after
        // Finish.
        type(t("v3111.wiz.decimals"), "3");
        tapExact(t("v3111.wiz.next"));
        tapExact(t("v3111.wiz.finish"));
        assertTrue(Profile.isDone(a));
        assertEquals("Noor Traders", Profile.company(a));
        assertEquals("PKR", Profile.currency(a));
        assertEquals(3, Profile.decimals(a));
    }

    // ---------------------------------------------------------------- gates

    @Test public void appLockRefusesWrongPasscode() {
        start();
        icon(Ico.GEAR);
        tapExact(t("v311.set.security"));
        tapExact(t("ui.set.app.passcode.4.digits"));
        pickItem(t("ui.set.passcode"));
        type(t("ui.4.digits"), "1234");
        yes();
        assertTrue(Profile.appLockEnabled(a));
        // After restart the lock screen shows, and the Menu tab is refused with a toast until the
        // passcode is entered.
        restart();
        assertNotNull(find(t("ui.app.locked")));
        tab("ui.section.menu");
        assertEquals(t("ui.unlock.with.the.passcode.first"), toast());
        // type(0, …) writes into the first input field on screen.
        type(0, "9999");
        tapExact(t("ui.unlock.2"));
        assertEquals(t("ui.wrong.passcode.try.again"), toast());
        // The wrong code 9999 leaves a.unlocked false; only 1234 sets it.
        assertFalse(a.unlocked);
        type(0, "1234");
        tapExact(t("ui.unlock.2"));
        assertTrue(a.unlocked);
        assertNull(find(t("ui.app.locked")));
    }

    @Test public void teamProfilePasscodePicksRoleAtStart() {
        start();
        icon(Ico.GEAR);
        tapExact(t("v311.set.security"));
        // The Security page button whose label starts with the sales text sets a passcode, 5678,
        // for role 1.
        for (View v : views(top()))
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(t("ui.sales.2"))) { tap(v); break; }
        type(t("ui.new.passcode"), "5678");
        yes();
        assertTrue(Roles.hasPass(a.db, 1));
        restart();
        // With a team passcode set, restart stops at profile selection: 1111 is refused and 5678
        // selects role 1.
        assertFalse(a.roleChosen);
        assertNotNull(find(t("ui.select.profile.2")));
        type(t("ui.passcode"), "1111");
        tapButton(t("ui.enter"), 1);
        assertEquals(t("toast.wrong.passcode.write.it.again"), toast());
        assertFalse(a.roleChosen);
        type(t("ui.passcode"), "5678");
        tapButton(t("ui.enter"), 1);
        assertTrue(a.roleChosen);
        assertEquals(1, a.role);
    }

    @Test public void licenceActivationAndTrialRefusedByTheServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is parsed from the URL after its
        // last colon.
        com.ralnoza.stubs.StandInServer srv = com.ralnoza.stubs.StandInServer.start(0, null);
        int port = Integer.parseInt(srv.url().substring(srv.url().lastIndexOf(':') + 1));
        try {
        start();
        icon(Ico.CROWN);
        assertNotNull(find(t("ui.owner.build.license.enforcement.off")));
        type("https://", "http://127.0.0.1:" + port);
        tapExact(t("ui.save.server.address"));
        assertEquals("http://127.0.0.1:" + port, LicenseManager.serverUrl(a));
        type(t("ui.license.key"), "KEY-1234");
        tapExact(t("ui.activate.license"));
        settle(1500);
        // Both activation and the trial request end in the contact-failed toast, and no token is
        // cached.
        assertTrue(toast(), toast().startsWith(t("toast.server.contact.failed")));
        tapExact(t("ui.start.free.trial"));
        settle(1500);
        assertTrue(toast(), toast().startsWith(t("toast.server.contact.failed")));
        assertEquals("", LicenseManager.cachedToken(a));
        } finally { srv.stop(); }
    }

    @Test public void forgedTokenRefusedByEntitlement() throws Exception {
        // A fresh 256-bit EC key signs a well-formed ES256 token claiming an active pro plan with
        // the fbr_di module: a valid signature, but under a key the app does not hold.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes("UTF-8"));
        String body = b64.encodeToString("{\"plan\":\"pro\",\"status\":\"active\",\"modules\":[\"fbr_di\"]}".getBytes("UTF-8"));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update((head + "." + body).getBytes("UTF-8"));
        byte[] der = s.sign();
        // DER → raw r||s, as a JWS carries it
        int rl = der[3], ro = 4, sl = der[5 + rl], so = 6 + rl;
        byte[] raw = new byte[64];
        // Each integer becomes a 32-byte half of raw: a 33-byte value with a leading zero skips
        // that byte (rl = 33 copies 32 bytes from offset 5), while a 31-byte value lands at raw[1]
        // so raw[0] stays zero.
        System.arraycopy(der, ro + Math.max(0, rl - 32), raw, Math.max(0, 32 - rl), Math.min(32, rl));
        System.arraycopy(der, so + Math.max(0, sl - 32), raw, 32 + Math.max(0, 32 - sl), Math.min(32, sl));
        String forged = head + "." + body + "." + b64.encodeToString(raw);
        // Entitlement refuses the forged token, an empty string and a string of only two parts.
        assertNull(Entitlement.parseVerified(forged));
        assertNull(Entitlement.parseVerified(""));
        assertNull(Entitlement.parseVerified("a.b"));
        start();
        // Storing the forged token is refused, so FbrCore.entitled stays false.
        assertFalse(LicenseManager.storeVerifiedToken(a, forged));
        assertFalse(FbrCore.entitled(a));
    }

    // ---------------------------------------------------------------- chrome

    @Test public void bellListsLowStockItemMade() {
        start();
        tab("document.stock");
        tapExact(t("ui.add.first.product"));
        type(t("ui.item.name"), "Red Paint");
        tapButton(t("ui.stock.2"), 0);
        tapExact(t("v3121.more.options"));
        type(t("ui.low.stock.limit.alert.below"), "5");
        tapExact(t("ui.save.5"));
        afterSave();
        // The query confirms the product saved with a limit of 5 before the bell is opened;
        // tapping its alert leads to the stock production screen.
        assertNotNull(a.db.one("SELECT id FROM products WHERE nameUr='Red Paint' AND lowStockLevel=5"));
        icon(Ico.BELL);
        assertNotNull(find(t("alerts.title")));
        assertNotNull(find("Red Paint"));
        tap("Red Paint");
        assertNotNull(find(t("ui.stock.production")));
    }

    @Test public void globalSearchFindsPartyAndOpensIt() {
        start();
        newCustomer("Zahid Khan");
        icon(Ico.SEARCH);
        type(t("v310.search.hint"), "Zahid");
        assertNotNull(find(t("v310.search.parties")));
        tap("Zahid Khan");
        // Tapping a search result opens party detail, identified by the current help key; an
        // unknown word shows the no-results text.
        assertEquals("partydetail", a.currentHelpKey());
        icon(Ico.SEARCH);
        type(t("v310.search.hint"), "nobody-here");
        assertNotNull(find(t("v310.search.none")));
    }

    @Test public void helpShowsG3EntryForAccounting() {
        start();
        menuRow("ui.accounting");
        icon(Ico.HELP);
        // The title is compared with a fixed English text; the body must appear whole, and no
        // literal backslash-n may show on screen.
        assertEquals(HelpText.title("accounting"), "Help — Accounting");
        assertTrue(screen().contains("Help — Accounting"));
        assertTrue(screen().contains(HelpText.body("accounting")));
        ShadowDialog.getLatestDialog().dismiss(); idle();
        // After the help dialog is dismissed, the title block opens the firm profile, whose own
        // help is checked next.
        tapTitle();
        icon(Ico.HELP);
        assertTrue(screen().contains(HelpText.title("firm-profile")));
        assertFalse(screen().contains("\\n"));
    }

    @Test public void parkedWindowRestoresTheSameView() {
        start();
        tab("ui.section.menu");
        tapExact(t("ui.sale.2"));
        tapExact(t("ui.sale.invoice.2"));
        tapExact(t("ui.new.bill.3"));
        // The last Button in the top view is kept as a marker of this exact view tree.
        View marker = views(top()).stream().filter(v -> v instanceof Button).reduce((x, y) -> y).get();
        // The em-dash control parks the window, which detaches the marker.
        tapExact("\u2014");
        assertFalse(marker.isAttachedToWindow());
        TextView pill = null;
        // The parked pill is looked up across the whole window by its Menu label; tapping it must
        // reattach the same marker, so the view is restored rather than rebuilt.
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && v.isClickable() && t("ui.section.menu").equals(((TextView) v).getText().toString())) pill = (TextView) v;
        assertNotNull("parked pill", pill);
        tap(pill);
        assertTrue(marker.isAttachedToWindow());
    }

    @Test public void lastScreenRestoredAtStart() {
        start();
        menuRow("ui.parties.2");
        // Opening Parties stores its route key in the navroute preferences; restart reads it back
        // and opens Parties again.
        assertEquals("parties", a.getSharedPreferences("navroute", Context.MODE_PRIVATE).getString("key", ""));
        restart();
        assertEquals("parties", a.currentHelpKey());
    }

    @Test public void homeFeedListsPartyAndQuickLinkOpens() {
        start();
        newCustomer("Home Feed Party");
        tab("ui.section.home");
        tapExact(t("ui.parties"));
        assertNotNull(find("Home Feed Party"));
        tapExact(t("ui.transactions"));
        assertNotNull(find(t("ui.quick.links")));
        tapExact("Estimates");
        assertEquals("estimates", a.currentHelpKey());
    }

    @Test public void dashboardAndClassicDashboard() {
        start();
        tab("ui.section.dashboard");
        assertEquals("erpdash", a.currentHelpKey());
        tapExact(t("erp.classic.dashboard"));
        assertEquals("dashboard", a.currentHelpKey());
    }

    @Test public void menuRowOpensItsScreen() {
        start();
        tab("ui.section.menu");
        assertEquals("menu", a.currentHelpKey());
        // The data-check row opens a screen showing the journal check with all checks passed.
        tapExact(t("ui.data.check"));
        assertNotNull(find(t("ui.check.journal")));
        assertNotNull(find(t("ui.all.checks.passed")));
    }

    @Test public void businessProfileEditedFromMenu() {
        start();
        menuRow("ui.business.profile.2");
        type(t("ui.company.business.name"), "Renamed Co");
        tapExact(t("ui.save.4"));
        assertEquals("Renamed Co", Profile.company(a));
        assertTrue(screen().contains("Renamed Co"));
    }

    // ---------------------------------------------------------------- firms

    /** System.exit from Firms.restart must not end the test JVM: the exit is recorded and refused. */
    static final class NoExit extends SecurityManager {
        volatile int exits;
        /**
         * checkExit counts the call and throws, so System.exit hands back a SecurityException
         * instead of ending the JVM; the two checkPermission overrides allow everything else, so
         * only exit is blocked.
         */
        @Override public void checkExit(int status) { exits++; throw new SecurityException("exit " + status); }
        @Override public void checkPermission(java.security.Permission p) { }
        @Override public void checkPermission(java.security.Permission p, Object ctx) { }
    }

    @SuppressWarnings("removal")
    private NoExit noExit() { NoExit n = new NoExit(); System.setSecurityManager(n); return n; }

    @SuppressWarnings("removal")
    private void allowExit() { System.setSecurityManager(null); }

    @Test public void firmsCreateSwitchAndLogout() {
        start();
        NoExit guard = noExit();
        try {
            tapTitle();
            assertNotNull(find(t("ui.firm.profile")));
            type(t("ui.firm.name.e.g.second"), "Second Shop");
            tapExact(t("ui.new.firm"));
            // Creating a firm adds a second firm id; logging out then tries to exit once, sets the
            // logged-out flag and schedules an alarm.
            assertEquals(2, Firms.firmIds(a).size());
            tapExact(t("ui.logout"));
            yes();
            assertEquals(1, guard.exits);
            assertTrue(Firms.isLoggedOut(a));
            assertNotNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
            restart();
            // On restart the firm chooser lists Second Shop; switching to it is the second exit
            // attempt and makes firm2 current.
            assertNotNull(find(t("ui.select.firm")));
            assertNotNull(find("Second Shop"));
            tapExact(t("ui.go.to.this.firm"));
            yes();
            assertEquals(2, guard.exits);
            assertEquals("firm2", Firms.id(a));
            assertFalse(Firms.isLoggedOut(a));
            restart();
            // After the next restart the open database file is the one named for firm2.
            assertTrue(a.db.getDatabaseName().endsWith(Firms.dbNameFor("firm2")));
            // the new firm starts empty: its own team-profile prompt over its own profile wizard
            assertEquals(t("dialog.team.profiles"), String.valueOf(shadowOf(dialog()).getTitle()));
            dialogButton(AlertDialog.BUTTON_NEGATIVE);
            assertNotNull(find(t("v3111.wiz.step1")));
        } finally {
            allowExit();
        }
    }

    // ---------------------------------------------------------------- settings

    @Test public void settingsHubOpensEveryPage() {
        start();
        icon(Ico.GEAR);
        // Each pair is a settings row key and the help key of the page it opens; both party rows
        // lead to settings-party, and back returns to the hub before the next row.
        String[][] rows = {
            {"v311.set.general", "settings-general"}, {"v311.set.transactions", "settings-txn"},
            {"v311.set.print", "settings-print"}, {"v3121.set.party.settings", "settings-party"},
            {"v3121.set.item.settings", "settings-item"}, {"v311.set.partyitems", "settings-party"},
            {"v311.set.security", "settings-security"}, {"v311.set.firm", "settings-firm"},
            {"parts.title", "settings-modules"}, {"v311.set.danger", "reset"}};
        for (String[] r : rows) {
            tapExact(t(r[0]));
            assertEquals(r[0], r[1], a.currentHelpKey());
            a.back(); idle();
        }
        tapExact(t("v311.set.firm"));
        assertNotNull(find(t("ui.firm.profile")));
        assertNotNull(find(t("ui.branding")));
        a.back(); idle();
        // pages inside pages: custom and extra fields, payment terms, part presets
        String[][] inner = {{"v3121.set.party.settings", "ui.custom.extra.fields"}, {"v3121.set.party.settings", "v3121.fields.title"},
            {"v311.set.transactions", "ui.payment.terms.3"}};
        // For pages inside pages only a change of screen text is checked, then two backs return to
        // the hub.
        for (String[] r : inner) {
            tapExact(t(r[0]));
            String before = screen();
            tapExact(t(r[1]));
            assertFalse(r[1], screen().equals(before));
            a.back(); idle(); a.back(); idle();
        }
    }

    @Test public void partySettingsMyProductsOpensItems() {
        start();
        icon(Ico.GEAR);
        tapExact(t("v3121.set.party.settings"));
        tapExact(t("ui.my.products"));
        assertEquals("items", a.currentHelpKey());
    }

    @Test public void themeAndLanguageSwitchFromSettings() {
        start();
        icon(Ico.GEAR);
        tap(t("ui.appearance"));
        tapExact("Graphite");
        // Graphite is theme id 3; it is read through ctx() and kept across the restart.
        assertEquals(3, Profile.appThemeId(ctx()));
        assertEquals(t("toast.theme.colour.changed"), toast());
        restart();
        icon(Ico.GEAR);
        tap("App Language");
        pickItem("اردو");
        assertEquals("ur", Profile.language(a));
        assertEquals("ur", Str.locale());
        // Language and locale are put back to English so the change does not carry into other
        // tests.
        Profile.setLanguage(a, "en"); Str.setLocale("en");
    }

    // ---------------------------------------------------------------- data

    @Test public void backupThenRestoreBringsDataBack() {
        start();
        a.db.insert("customers", cv("name", "Kept Customer"));
        menuRow("ui.backup.restore");
        Uri out = Uri.parse("content://test/backup.json");
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Writes to this URI go into sink, and receiveResult stands for the document picker
        // returning it, so the backup bytes can be read back.
        shadowOf(a.getContentResolver()).registerOutputStream(out, sink);
        tapExact(t("ui.create.backup"));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, android.app.Activity.RESULT_OK, new Intent().setData(out));
        idle();
        assertTrue(sink.toString().contains("Kept Customer"));

        // All customers are deleted, then the same bytes are fed back through a registered input
        // stream; the final yes confirms the restore.
        a.db.deleteWhere("customers", "1=1");
        Uri in = Uri.parse("content://test/restore.json");
        shadowOf(a.getContentResolver()).registerInputStream(in, new ByteArrayInputStream(sink.toByteArray()));
        menuRow("ui.backup.restore");
        tapExact(t("ui.restore.backup"));
        req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, android.app.Activity.RESULT_OK, new Intent().setData(in));
        idle();
        yes();
        assertNotNull(a.db.one("SELECT id FROM customers WHERE name='Kept Customer'"));
    }

    @Test public void restoredBatchCountsItsMaterialCostOnce() throws Exception {
        start();
        ContentValues b = new ContentValues();
        // A batch costing 5000 in total, with one material line also costing 5000.
        b.put("productName", "Feed"); b.put("bags", 10); b.put("batchDate", SkyDb.today()); b.put("totalCostPkr", 5000);
        long batch = a.db.insert("productionBatches", b);
        ContentValues m = new ContentValues();
        m.put("batchId", batch); m.put("materialName", "Corn"); m.put("qtyUsedKg", 100); m.put("costPkr", 5000);
        a.db.insert("productionBatchMaterials", m);
        // Export and restore run straight through Backup on the same database.
        Backup.restore(a.db, Backup.parse(Backup.exportJson(a.db, Firms.id(a))));
        // ?1 binds the batch id in both subqueries; material costs plus extra batch costs must
        // total 5000, not 10000, after the restore.
        assertEquals(5000, a.db.sum("SELECT (SELECT COALESCE(SUM(costPkr),0) FROM productionBatchMaterials WHERE batchId=?1)"
                + " + (SELECT COALESCE(SUM(amountPkr),0) FROM productionBatchCosts WHERE batchId=?1)", String.valueOf(batch)), 0.001);
    }

    /** A folder the auto-backup writes into: answers the create-document call with a file it can be read back from. */
    public static final class FakeDocs extends android.content.ContentProvider {
        static final java.util.Map<String, ByteArrayOutputStream> FILES = new java.util.LinkedHashMap<>();
        /**
         * Answers the create-document call made by the auto-backup: it builds a document URI from
         * the display name, registers a sink for it and returns it under EXTRA_URI; FILES keeps
         * each sink by file name so the test can read what was written, and the other provider
         * methods do nothing.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            Uri file = Uri.parse("content://fake.docs/document/" + extras.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            FILES.put(file.getLastPathSegment(), sink);
            shadowOf(getContext().getContentResolver()).registerOutputStream(file, sink);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.provider.DocumentsContract.EXTRA_URI, file);
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void autoBackupWritesIntoChosenFolder() {
        start();
        a.db.insert("customers", cv("name", "Auto Saved"));
        // The provider is registered for authority fake.docs, and FILES is cleared because it is
        // static and would keep files from other tests.
        Robolectric.setupContentProvider(FakeDocs.class, "fake.docs");
        FakeDocs.FILES.clear();
        menuRow("ui.backup.restore");
        assertNotNull(find(t("v3111.autobak.none")));
        tapExact(t("v3111.autobak.pick"));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.getAction());
        // The picked tree lies under fake.docs, so the backup's create-document call reaches
        // FakeDocs.call.
        shadowOf(a).receiveResult(req, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://fake.docs/tree/backups")));
        idle();
        tapButton(t("v3111.autobak.title"), 0);
        assertEquals(t("v3111.autobak.done"), toast());
        // One run writes one file holding the customer, and the screen then shows a last-backup
        // line.
        assertEquals(1, FakeDocs.FILES.size());
        assertTrue(FakeDocs.FILES.values().iterator().next().toString().contains("Auto Saved"));
        assertTrue(screen().contains(t("v3111.autobak.last")));
    }

    @Test public void fullResetNeedsBackupAndWordThenWipes() {
        start();
        a.db.insert("customers", cv("name", "To Be Erased"));
        icon(Ico.GEAR);
        tapExact(t("v311.set.danger"));
        tapExact(t("ui.yes.erase.everything"));
        // Erasing is refused until the final backup has been made.
        assertEquals(t("toast.first.create.the.final.backup"), toast());
        Uri out = Uri.parse("content://test/final.json");
        shadowOf(a.getContentResolver()).registerOutputStream(out, new ByteArrayOutputStream());
        tapExact(t("ui.step.1.create.backup"));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, android.app.Activity.RESULT_OK, new Intent().setData(out));
        idle();
        type("ختم", "wrong");
        tapExact(t("ui.yes.erase.everything"));
        assertEquals(t("toast.type.the.word.exactly.as"), toast());
        // The refusal toast ends with the word to type; it is cut from after the toast's last
        // space and typed into the field with that hint.
        type("ختم", toast().substring(toast().lastIndexOf(' ') + 1));
        tapExact(t("ui.yes.erase.everything"));
        // The wipe leaves no customers and marks the profile not done.
        assertNull(a.db.one("SELECT id FROM customers"));
        assertFalse(Profile.isDone(a));
    }

    @Test public void recycleBinRestoresDeletedParty() {
        start();
        long id = newCustomer("Binned Party");
        // deleteCustomerCore removes the customer row, and the Recycle Bin then lists it for
        // restore.
        PartiesScr.deleteCustomerCore(a.db, id);
        assertNull(a.db.one("SELECT id FROM customers WHERE name='Binned Party'"));
        menuRow("trash.title");
        assertNotNull(find("Binned Party"));
        tapExact(t("trash.restore"));
        assertEquals(t("trash.restored"), toast());
        assertNotNull(a.db.one("SELECT id FROM customers WHERE name='Binned Party'"));
    }

    @Test public void auditLogShowsCreatedParty() {
        start();
        long id = newCustomer("Audited Party");
        menuRow("ui.analysis.registers.2");
        tapExact(t("ui.audit.log"));
        // The log line is the customers label from SkyDb.AUDIT_LABELS, the fixed word the screen
        // puts between, and the new id.
        assertTrue(screen().contains(SkyDb.AUDIT_LABELS.get("customers") + " نمبر " + id));
    }

    @Test public void brandingScreenShowsMode() {
        start();
        menuRow("ui.branding");
        assertTrue(screen().contains(t("ui.current.mode")));
    }

    @Test public void specialSystemsHubAndCalculatorPad() {
        start();
        icon(Ico.GEAR);
        tapExact(t("parts.title"));
        // When the contractor row is not listed, the row whose text ends in the more label is
        // tapped to show the rest.
        if (exact(t("parts.contractor"), false) == null)
            for (View v : views(top()))
                if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(t("parts.more"))) { tap(v); break; }
        ViewGroup row = (ViewGroup) exact(t("parts.contractor"), false).getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof Switch && !((Switch) row.getChildAt(i)).isChecked()) { row.getChildAt(i).performClick(); idle(); }
        assertTrue(Parts.on(a, "contractor"));
        tab("ui.section.menu");
        tapExact(t("vf.special.systems"));
        tapExact(t("cp.title"));
        tapExact(t("tl.calcArith"));
        // 12 + 3 × 2 = must show 18, so × binds before +; strictly left to right it would give 30.
        for (String k : new String[]{"1", "2", "+", "3", "×", "2", "="}) tapExact(k);
        assertTrue(screen(), screen().contains("18"));
        tapExact("C");
        tapExact("7");
        // C clears, then ± turns 7 into -7.
        tapExact("\u00b1");
        assertNotNull(exact("-7", false));
    }

    @Test public void lateInterestPostedTwiceTheSameDayChargesOnce() {
        start();
        long cid = newCustomer("Late Payer");
        ContentValues b = new ContentValues();
        // A 100000 bill dated 30 days back is charged late interest at 12% a year twice on the
        // same day.
        b.put("customerId", cid); b.put("billDate", java.time.LocalDate.now().minusDays(30).toString()); b.put("totalPkr", 100000);
        a.db.insert("bills", b);
        for (int i = 0; i < 2; i++) {
            menuRow("ui.parties.2");
            tap("Late Payer");
            tapExact("تاخیری سود");
            type("سالانہ شرح %", "12");
            yes();
        }
        // The second run finds nothing to charge.
        assertEquals("لگانے کے لیے کوئی سود نہیں", toast());
        // The interest income account holds a single charge: 100000 × 12% × 30 / 365 = 986.30.
        assertEquals(986.30, a.db.sum("SELECT COALESCE(SUM(l.creditPkr),0) FROM journalLines l JOIN accounts ac ON ac.id=l.accountId WHERE ac.systemKey='interest_income'"), 0.001);
    }

    @Test public void periodLockRefusesPaymentDatedInside() {
        start();
        long cid = newCustomer("Locked Party");
        menuRow("ui.analysis.registers.2");
        tapExact(t("ui.fiscal.year"));
        tapExact(t("ui.period.lock.add"));
        // The new lock covers today, so a payment of 500 taken now is refused with the
        // locked-period error and no payments row is written.
        yes();
        assertEquals(t("toast.period.locked"), toast());
        assertTrue(PeriodLock.isLocked(a.db, SkyDb.today()));
        menuRow("ui.parties.2");
        tap("Locked Party");
        tapExact(t("vf.take.payment"));
        type(0, "500");
        yes();
        assertTrue(toast(), toast().startsWith(t("error.date.in.locked.period.1")));
        assertNull(a.db.one("SELECT id FROM payments WHERE customerId=?", String.valueOf(cid)));
    }

    // ---------------------------------------------------------------- update check

    @Test public void forcedUpdateMakesWritesRefuseAfterViewMyData() {
        // A minimum version of 5 with no grace days makes the update screen forced at start.
        UpdateState.saveCfg(ctx(), "{\"latestVersionCode\":9,\"latestVersionName\":\"9.0\",\"apkUrl\":\"https://app-updates.example/a.apk\",\"minVersionCode\":5,\"graceDays\":0}");
        start();
        assertNotNull(find(t("update.forced.note")));
        assertEquals("update", a.currentHelpKey());
        tapExact(t("update.view.data"));
        assertTrue(UpdateState.isReadOnly(a));
        // In read-only mode a database insert throws IllegalStateException with the blocked
        // message, yet setSetting below still writes.
        try {
            a.db.insert("customers", cv("name", "Blocked"));
            throw new AssertionError("write allowed");
        } catch (IllegalStateException e) {
            assertEquals(t("update.readonly.blocked"), e.getMessage());
        }
        a.db.setSetting("still", "ok");
        // the app updated past the floor → writable again
        UpdateState.saveCfg(ctx(), "{\"latestVersionCode\":1,\"minVersionCode\":1}");
        restart();
        assertFalse(UpdateState.isReadOnly(a));
        a.db.insert("customers", cv("name", "Allowed"));
    }

    /** The config comes from ralnoza.backend in the background; the next start decides from it. */
    @Test public void optionalUpdateFetchedThenLaterSilencesForTheDay() throws Exception {
        // Port 0 takes any free port; the server answers the update-config path with a fixed
        // config of latest version 2 and minimum 1.
        com.sun.net.httpserver.HttpServer srv = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        byte[] cfg = "{\"latestVersionCode\":2,\"latestVersionName\":\"1.1\",\"notesUrdu\":\"faster\",\"minVersionCode\":1}".getBytes("UTF-8");
        srv.createContext("/api/v1/app/update-config", ex -> {
            ex.sendResponseHeaders(200, cfg.length);
            ex.getResponseBody().write(cfg);
            ex.close();
        });
        srv.start();
        // The ralnoza.backend property points the app's background fetch at this server; finally
        // clears it and stops the server.
        System.setProperty("ralnoza.backend", "http://127.0.0.1:" + srv.getAddress().getPort());
        try {
            start();
            // The first start shows no update, because the config arrives in the background; the
            // loop waits up to 100 × 50 ms for it to be stored.
            assertNull(find(t("update.title")));
            for (int i = 0; i < 100 && UpdateState.loadCfg(a) == null; i++) settle(50);
            assertEquals(2, UpdateState.loadCfg(a).latestCode);
        } finally {
            System.clearProperty("ralnoza.backend");
            srv.stop(0);
        }
        // The next start finds the stored config and offers the optional update with its notes;
        // Later hides it, it stays hidden on the following start, and writes are still allowed.
        restart();
        assertNotNull(find(t("update.title")));
        assertNotNull(find("faster"));
        tapExact(t("update.later"));
        assertNull(find(t("update.title")));
        restart();
        assertNull(find(t("update.title")));
        a.db.insert("customers", cv("name", "Writable"));
    }

    // ---------------------------------------------------------------- list selection

    @Test public void longPressSelectsAndBulkDeletes() {
        start();
        newCustomer("First Sel");
        newCustomer("Second Sel");
        newCustomer("Kept Sel");
        menuRow("ui.parties.2");
        // A long press starts selection with one item, and a plain tap then adds the second.
        longPress("First Sel");
        assertTrue(screen().contains("1 " + t("toast.selected")));
        tap("Second Sel");
        assertTrue(screen().contains("2 " + t("toast.selected")));
        tapExact(t("ui.delete"));
        yes();
        assertNull(a.db.one("SELECT id FROM customers WHERE name='First Sel'"));
        assertNull(a.db.one("SELECT id FROM customers WHERE name='Second Sel'"));
        assertNotNull(a.db.one("SELECT id FROM customers WHERE name='Kept Sel'"));
        // Bulk delete moves both rows into recycleBin and leaves the third customer.
        assertEquals(2, (int) a.db.sum("SELECT COUNT(*) FROM recycleBin"));
        longPress("Kept Sel");
        // Back ends selection mode: the count disappears and the select-mode label shows.
        a.onBackPressed(); idle();
        assertNull(find(t("toast.selected")));
        assertNotNull(find(t("unit.select.mode")));
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test public void mmJsonKeepsOrderNullsAndNumbers() {
        // Parsing keeps key order, keeps a key whose value is null and reads 12345678901, beyond
        // int range, as a Number, so stringify gives back the same text.
        Object v = MmJson.parse("{\"b\":1,\"a\":[1.5,null,{\"x\":\"ی\"}],\"deletedAt\":null,\"big\":12345678901}");
        assertTrue(v instanceof java.util.LinkedHashMap);
        java.util.Map<String, Object> m = MmJson.parseObj("{\"b\":1,\"a\":[1.5,null,{\"x\":\"ی\"}],\"deletedAt\":null,\"big\":12345678901}");
        assertTrue(m.containsKey("deletedAt"));
        assertNull(m.get("deletedAt"));
        assertTrue(m.get("big") instanceof Number);
        assertEquals("{\"b\":1,\"a\":[1.5,null,{\"x\":\"ی\"}],\"deletedAt\":null,\"big\":12345678901}", MmJson.stringify(m));
        // copy is deep: clearing the copy's list leaves the original's three elements.
        java.util.Map<String, Object> c = MmJson.copy(m);
        ((java.util.List<Object>) c.get("a")).clear();
        assertEquals(3, ((java.util.List<?>) m.get("a")).size());
        java.util.Map<String, Object> d = new java.util.LinkedHashMap<>();
        d.put("n", 2.0); d.put("q", "a\"b\n");
        // 2.0 is written as 2, and the quote and newline are escaped.
        assertEquals("{\"n\":2,\"q\":\"a\\\"b\\n\"}", MmJson.stringify(d));
        // parseObj refuses a JSON array with IllegalArgumentException.
        try { MmJson.parseObj("[1]"); throw new AssertionError("array taken as object"); } catch (IllegalArgumentException ok) { }
    }

    @Test public void updatePolicyGraceTurnsForcedAfterGraceDays() {
        UpdatePolicy.Cfg cfg = new UpdatePolicy.Cfg();
        cfg.latestCode = 5; cfg.minCode = 3; cfg.graceDays = 7;
        UpdatePolicy.State st = new UpdatePolicy.State();
        st.floorFirstSeenDay = 100;
        // The floor was first seen on day 100 with 7 grace days, and version 2 is below the
        // minimum of 3: on day 103 this is GRACE with 100 + 7 − 103 = 4 days left, and on day 107
        // it is FORCED.
        assertEquals(UpdatePolicy.Kind.GRACE, UpdatePolicy.decide(cfg, st, 2, 103).kind);
        assertEquals(4, UpdatePolicy.decide(cfg, st, 2, 103).daysLeft);
        assertEquals(UpdatePolicy.Kind.FORCED, UpdatePolicy.decide(cfg, st, 2, 107).kind);
        // Version 4 meets the minimum but is below the latest 5, so the update is optional;
        // skipping code 5 on day 107 silences it that day only, and day 108 offers it again.
        assertEquals(UpdatePolicy.Kind.OPTIONAL, UpdatePolicy.decide(cfg, st, 4, 107).kind);
        st.skippedCode = 5; st.skippedDay = 107;
        assertEquals(UpdatePolicy.Kind.NONE, UpdatePolicy.decide(cfg, st, 4, 107).kind);
        assertEquals(UpdatePolicy.Kind.OPTIONAL, UpdatePolicy.decide(cfg, st, 4, 108).kind);
        // Running the latest version, or having no config at all, means no update.
        assertEquals(UpdatePolicy.Kind.NONE, UpdatePolicy.decide(cfg, st, 5, 108).kind);
        assertEquals(UpdatePolicy.Kind.NONE, UpdatePolicy.decide(null, st, 1, 108).kind);
    }

    /**
     * Builds a ContentValues holding one string column.
     */
    private static ContentValues cv(String k, String v) { ContentValues c = new ContentValues(); c.put(k, v); return c; }
}
