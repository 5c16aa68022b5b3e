/*
 * Hosts every screen of the app in one Activity: a FrameLayout body shows the view built by the
 * top entry of a stack of screen factories (SF). The body sits between a title bar and a
 * parked-window pill row above a four-tile bottom bar. Navigation calls (showSection, push,
 * replaceTop, back, parkCurrent) edit the parallel lists stack, titles, parkFlags, routeKeys and
 * routeIds, which must stay the same length, and then funnel into render, which rebuilds only the
 * top view and resyncs the chrome. onCreate loads profile settings into static Ui, SkyDb and Str
 * state before any view is built, then pushes its gate screens in a fixed order so the last one
 * pushed is shown first. The top route is saved to SharedPreferences when the stack changes and
 * restored at start, while system pickers keep one pending callback per request code that
 * onActivityResult clears before invoking.
 */
package com.ralnoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-Activity host. Top area = a screen STACK (root = section hub),
 * drill-in replaces just the body; a persistent BOTTOM TAB BAR handles
 * section switching. Theme colours come from Ui.applyThemeId().
 */
public class MainActivity extends Activity {
    /**
     * A screen factory: render calls create again every time an entry becomes the top, so screens
     * are rebuilt on return rather than reused, except restored parked windows, whose factory
     * hands back the kept view.
     */
    public interface SF { View create(MainActivity a); }
    /**
     * Public and reassigned by performFullReset after closing the old instance, so a reference
     * held across a reset points at the closed database; read a.db at the time of use.
     */
    public SkyDb db;
    /**
     * Holds at most one child, because render removes every view before adding the new top;
     * parkCurrent relies on child 0 being the current screen.
     */
    private FrameLayout content;
    // form-dirty flag for the unsaved-changes warning
    private boolean formDirty = false;
    /**
     * Screens set this while editing; popNoRender, parkCurrent and performFullReset clear it, and
     * tryBack reads it to decide whether to ask before leaving.
     */
    public void setFormDirty(boolean d) { formDirty = d; }
    public boolean isFormDirty() { return formDirty; }
    /**
     * Never null (setHelpKey maps null to ""). render clears it before each screen factory runs,
     * so an override only applies if the screen calls setHelpKey during create.
     */
    private String helpKeyExplicit = "";

    /**
     * Indexed by section. SEC_ICONS, SEC_LABEL_KEYS, SEC_TITLE_KEYS and SEC_ROOTS must keep the
     * same length and order: the tab loop in onCreate runs to SEC_ICONS.length and indexes the
     * other arrays with the same i.
     */
    private static final int[] SEC_ICONS = { 1, 2, 3, 4 };
    /** Tab label keys, resolved through Str.t(); refreshed in refreshChrome. */
    private static final String[] SEC_LABEL_KEYS = { "ui.section.home", "ui.section.dashboard", "document.stock", "ui.section.menu" };
    /**
     * Read by sectionTitle whenever the top stack entry has a null or empty title, and by
     * refreshPills for parked windows without a title.
     */
    private static final String[] SEC_TITLE_KEYS = { "ui.section.home", "ui.section.dashboard", "document.stock", "ui.section.menu" };
    /**
     * One root factory per section index; showSection puts exactly one of these at the bottom of
     * the stack. onCreate and performFullReset both start on index 0.
     */
    private static final SF[] SEC_ROOTS = {
        new SF() { public View create(MainActivity a) { return HomeScr.create(a); } },
        new SF() { public View create(MainActivity a) { return ErpDashScr.create(a); } },
        new SF() { public View create(MainActivity a) { return StockScr.create(a); } },
        new SF() { public View create(MainActivity a) { return MoreScr.create(a); } }
    };
    /**
     * Read only by showTab; the bottom tiles call showSection with their own index instead. So
     * showTab(0) opens section 1, while tapping tile 0 opens section 0.
     */
    private static final int[] TAB_TO_SECTION = { 1, 0, 2, 3 }; /* tab index → section index */

    /**
     * A stroke of 0 means no border; otherwise the width is at least 1px, so 1dp never rounds down
     * to nothing. paintTabs passes radius 0 for square tiles; refreshPills passes 999, which
     * rounds a short pill fully at both ends.
     */
    static GradientDrawable roundedBg(int fill, int stroke, int radiusDp, Context c) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fill);
        gd.setCornerRadius(Ui.dp(c, radiusDp));
        if (stroke != 0) gd.setStroke(Math.max(1, Ui.dp(c, 1)), stroke);
        return gd;
    }

    /**
     * Kept as fields because refreshHeader, refreshChrome, refreshPills and render update these
     * views after onCreate has built them.
     */
    private LinearLayout rootView, pillRowView;
    private TextView titleTv, companyTv, backBtn, minBtn, closeBtn;
    // APP LOCK — PIN gate state (in-memory, relocked on restart)
    public boolean unlocked = false;
    // multi-role passcodes — one profile chosen per session
    public int role = 0;
    /**
     * Every gated handler checks unlocked first and then roleChosen, so when both fail the unlock
     * toast is the one shown.
     */
    public boolean roleChosen = true;   // false until the role gate passes (gate on only)
    public boolean roleGateOn = false;  // true when any role passcode is configured
  
    /**
     * Invariant: after showSection, index 0 is always a section root, and popNoRender never
     * shrinks the stack below one entry. Any code that adds or removes here must do the same to
     * titles, parkFlags, routeKeys and routeIds.
     */
    private final List<SF> stack = new ArrayList<>();
    /**
     * A null entry means "use the section title"; showSection stores null for the root on purpose.
     */
    private final List<String> titles = new ArrayList<>();
    /**
     * tabTiles, tabIcons, tabLabels and tabBars are filled in the same loop iteration, so index i
     * in each refers to the same tile; paintTabs and refreshChrome depend on that alignment.
     */
    private final List<LinearLayout> tabTiles = new ArrayList<>();
    private final List<Ico> tabIcons = new ArrayList<>();
    private final List<TextView> tabLabels = new ArrayList<>();
    private final List<View> tabBars = new ArrayList<>(); /* top accent bar per tab tile */
    /**
     * Parked windows live outside the stack. showSection does not touch this list, so pills
     * survive section switches, and each parked view stays referenced here until it is restored.
     */
    private final List<ParkedWin> parked = new ArrayList<>();
    private final List<Boolean> parkFlags = new ArrayList<>(); // parallel to stack — true = this window is PARKABLE
    /**
     * Index into the SEC_* arrays; also written by navStore and used by currentHelpKey and
     * sectionTitle as the fallback.
     */
    private int currentSection = 0;

    // multi-window (parallel structures — no type change on stack/titles)
    private static class ParkedWin { SF sf; String title; View view; }

    // active selection session; selectionRefresh repaints its source on exit.
    public SelectUi.Session selectionSession;
    /**
     * Both are cleared by render, so a screen that starts a selection sets them during its own
     * lifetime; back() checks the session before it pops anything.
     */
    public Runnable selectionRefresh;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // paint the live palette BEFORE any view is built.
        Ui.CUR = Profile.currency(this); Ui.DECIMALS = Profile.decimals(this); Ui.QDECIMALS = Profile.qtyDecimals(this); Ui.DATE_DMY = Profile.dateDmy(this);
        // Theme 1 keeps the manifest theme; any other value switches to the light style looked up
        // by name. setTheme must run before setContentView for it to affect the views built below.
        int mode = Profile.appThemeId(this);
        if (mode != 1) setTheme(getResources().getIdentifier("AppThemeLight", "style", getPackageName()));
        Ui.applyThemeId(mode);
        /* match the status + nav bars to the theme */
        try {
            // Any failure here is swallowed, and the bars then keep their default colours.
            getWindow().setStatusBarColor(Ui.TITLEBAR);
            getWindow().setNavigationBarColor(Ui.CARD);
        } catch (Exception ignored) { }
        // Stock Maintenance toggle + app UI language + document language.
        SkyDb.STOCK_OFF = !Profile.stockMaintenance(this);
        Str.setLocale(Profile.language(this));
        Str.setDocPref(Profile.docLanguage(this));
        unlocked = !Profile.appLockEnabled(this);  // lock off → already unlocked

        // Created only after currency, locale and the stock flag are set. Parts.bind runs before
        // ensureInit, which receives this db.
        db = new SkyDb(this);
        // bind the catalogue part resolver + seed base captions
        Parts.bind(this); Parts.ensureInit(this, db);
        SkyDb.ensureKgUnitRepair(this, db);
        Mfg2Cutover.ensure(this);
        /* one-time purge of the legacy render cache, guarded by a flag */
        if (!Profile.bool(this, "v15CachePurged", false)) {
            DocRender.purgeLegacyCache(this);
            Profile.setBool(this, "v15CachePurged", true);
        }

        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Ui.BG);

        // --- Title bar ---
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setBackgroundColor(Ui.TITLEBAR);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setElevation(Ui.dp(this, 4));
        // Starts INVISIBLE rather than GONE, so it keeps its width on root screens and the title
        // block does not shift when it appears.
        backBtn = pressText(Str.t("ui.back"), 16, Ui.INK);
        backBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        backBtn.setVisibility(View.INVISIBLE);
        // Back and close share tryBack, so both respect the calculator, the selection session and
        // the unsaved-changes confirm.
        backBtn.setOnClickListener(v -> { if (!unlocked) return; if (!roleChosen) return; tryBack(); });
        titleBar.addView(backBtn);

        // Centre area: screen title on top of the firm name.
        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.setPadding(Ui.dp(this, 2), Ui.dp(this, 6),
                Ui.dp(this, 2), Ui.dp(this, 6));
        titleTv = Ui.text(this, "", 17, Ui.INK, true);
        companyTv = Ui.text(this, "", 11, Ui.GREY, false);
        titleBlock.addView(titleTv);
        titleBlock.addView(companyTv);
        titleBlock.setClickable(true);
        // A title-block tap opens the firm profile, guarded by the same lock and role checks as
        // the other chrome.
        titleBlock.setOnClickListener(v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            push(new SF() { public View create(MainActivity a) { return FirmProfileScr.create(a); } }, Str.t("ui.firm.profile"));
        });
        // weight=1: the title block owns the remaining width so the icons stay pinned right.
        titleBar.addView(titleBlock, new LinearLayout.LayoutParams(0, -2, 1));

        // Settings button — requires the settings capability.
        View settingsIcon = titleIcon(6, v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            if (!Roles.can(this, 24)) { Ui.toast(this, Roles.noteUr()); return; }
            push(new SF() { public View create(MainActivity a) { return SettingsScr.create(a); } }, Str.t("ui.settings"));
        });
        View searchIcon = titleIcon(38, v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            push(new SF() { public View create(MainActivity a) { return GlobalSearchScr.create(a); } }, Str.t("v310.search"));
        });
        View helpIcon = titleIcon(56, v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            Ui.helpDialog(this, currentHelpKey());
        });
        View licenseIcon = titleIcon(30, v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            push(new SF() { public View create(MainActivity a) { return LicenseScr.create(a); } }, Str.t("ui.license.ai.munshi"));
        });
        View alertsIcon = titleIcon(5, v -> {
            if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; }
            if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; }
            push(new SF() { public View create(MainActivity a) { return ErpAlertsScr.create(a); } }, Str.t("v311.reminders"));
        });
        // addView order sets the icons' left-to-right order; applyLayoutDirection mirrors it under
        // RTL.
        titleBar.addView(licenseIcon);
        titleBar.addView(alertsIcon);
        titleBar.addView(searchIcon);
        titleBar.addView(settingsIcon); titleBar.addView(helpIcon);

        // MINIMIZE: parks the window into the pill row; its view stays in memory.
        minBtn = pressText("—", 20, Ui.INK);
        minBtn.setGravity(Gravity.CENTER);
        minBtn.setContentDescription(Str.t("ui.back"));
        minBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        // Hidden until render finds the top entry flagged parkable.
        minBtn.setVisibility(View.GONE);
        minBtn.setOnClickListener(v -> { if (!unlocked) return; if (!roleChosen) return; parkCurrent(); });
        titleBar.addView(minBtn);
        // CLOSE: the same exit as back on every non-root screen; goes through
        // tryBack so unsaved changes are still asked about.
        closeBtn = pressText("✕", 18, Ui.INK);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setContentDescription(Str.t("ui.close"));
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        closeBtn.setVisibility(View.GONE);
        closeBtn.setOnClickListener(v -> { if (!unlocked) return; if (!roleChosen) return; tryBack(); });
        titleBar.addView(closeBtn);
        rootView.addView(titleBar, new LinearLayout.LayoutParams(-1, -2));
        // Fills the company line right away; render calls it again after every navigation.
        refreshHeader();

        // --- Content body ---
        content = new FrameLayout(this);
        content.setBackgroundColor(Ui.BG);
        // Height 0 with weight 1 gives the body all vertical space left after the title bar, pill
        // row, divider and tab bar.
        rootView.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));

        // --- Bottom tab bar: four tabs (Home / Dashboard / Stock / Menu). ---
        LinearLayout tabBarRow = new LinearLayout(this);
        tabBarRow.setOrientation(LinearLayout.HORIZONTAL);
        tabBarRow.setBackgroundColor(Ui.CARD);
        tabBarRow.setMinimumHeight(Ui.dp(this, 56));
        tabBarRow.setElevation(Ui.dp(this, 8));
        tabBarRow.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                Ui.dp(this, 4), Ui.dp(this, 4));
        // One tile per section: a 3dp accent bar on top, then the icon, then the label. The
        // colours are left grey here, and paintTabs sets the active and dim colours.
        for (int i = 0; i < SEC_ICONS.length; i++) {
            // bottom nav = PressLayout tiles with a top accent active bar.
            Ui.PressLayout tile = new Ui.PressLayout(this);
            tile.restElevDp = 0;
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(Ui.dp(this, 2), Ui.dp(this, 5),
                    Ui.dp(this, 2), Ui.dp(this, 5));
            View bar = new View(this);
            bar.setBackgroundColor(Color.TRANSPARENT);
            bar.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
            tabBars.add(bar);
            tile.addView(bar);
            Ico ic = Ico.of(this, SEC_ICONS[i], 20, Ui.GREY);
            TextView lbl = Ui.text(this, Str.t(SEC_LABEL_KEYS[i]), 12, Ui.GREY, true);
            lbl.setGravity(Gravity.CENTER);
            tile.addView(ic);
            tile.addView(lbl);
            // Copied to a final local so each click lambda captures its own tile index.
            final int idx = i;
            tile.setOnClickListener(v -> { if (!unlocked) { Ui.toast(this, Str.t("ui.unlock.with.the.passcode.first")); return; } if (!roleChosen) { Ui.toast(this, Str.t("toast.select.a.profile.first")); return; } showSection(idx); });
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
            tlp.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            tile.setLayoutParams(tlp);
            tabBarRow.addView(tile);
            tabTiles.add(tile); tabIcons.add(ic); tabLabels.add(lbl);
        }

        // parked-window pill row (above the bottom tabs; hidden when
        // nothing is parked). Tap a pill to restore that window.
        pillRowView = new LinearLayout(this);
        pillRowView.setOrientation(LinearLayout.HORIZONTAL);
        pillRowView.setBackgroundColor(Ui.BG);
        pillRowView.setPadding(Ui.dp(this, 6), Ui.dp(this, 4),
                Ui.dp(this, 6), Ui.dp(this, 4));
        // Starts hidden; refreshPills shows the row only while the parked list is non-empty.
        pillRowView.setVisibility(View.GONE);
        rootView.addView(pillRowView, new LinearLayout.LayoutParams(-1, -2));

        // bottom rule = 1px border between the pills and the bottom nav.
        View botDiv = new View(this);
        botDiv.setBackgroundColor(Ui.BORDER);
        rootView.addView(botDiv, new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 1))));
        rootView.addView(tabBarRow, new LinearLayout.LayoutParams(-1, -2));

        // applyLayoutDirection needs rootView to exist, so it runs after setContentView.
        setContentView(rootView);
        applyLayoutDirection();    // chrome flips to RTL when the active language is RTL

        // Gives the stack its root before any push, so every screen pushed below sits over Home,
        // and backing out of all of them ends there.
        // showSection stores its root as the route, so the saved route is read first and put back.
        SharedPreferences navSp = getSharedPreferences("navroute", MODE_PRIVATE);
        String navKey = navSp.getString("key", ""); long navId = navSp.getLong("id", 0L);
        showSection(0);
        // restore the last route once the business profile is set
        if (Profile.isDone(this)) { navSp.edit().putString("key", navKey).putLong("id", navId).commit(); navRestore(); }
        // opening while logged out → straight to the firm picker
        if (Firms.isLoggedOut(this)) {
            // From here on, each push renders immediately, so every gate screen is built once as
            // it lands on top. Example with every condition true: home, restored route, firm
            // picker, wizard, lock, licence, role picker, with the role picker shown first.
            push(new SF() { public View create(MainActivity a) { return FirmPickScr.create(a); } }, Str.t("ui.select.firm"));
        }

        // first launch → run the business-profile wizard (pushed over Home).
        if (!Profile.isDone(this)) {
            push(WizardScr.step1(), Str.t("ui.business.profile"));
        }

        AutoBackup.maybeAuto(this);

        // lock screen pushed over everything before it
        if (Profile.appLockEnabled(this)) {
            // Pushed after the firm picker and wizard, so the passcode screen covers them; only
            // the licence and role screens can sit above it.
            push(new SF() { public View create(MainActivity a) { return LockScr.create(a); } }, Str.t("ui.passcode"));
        }

        // licence enforcement: unregistered → the licence screen is pushed.
        if (LicenseManager.enforcementOn()
                && LicenseManager.snapshot(this).state == LicenseState.UNREGISTERED) {
            push(new SF() { public View create(MainActivity a) { return LicenseScr.create(a); } }, Str.t("ui.license.trial"));
        }

        // a profile must be picked only once ANY role passcode exists.
        if ((roleGateOn = Roles.anyPass(db))) {
            role = 0; roleChosen = false;
            push(new SF() { public View create(MainActivity a) { return RolePickScr.create(a); } }, Str.t("ui.select.profile"));
        } else {
            // single-user install: offer team-profile setup once.
            role = 0; roleChosen = true;
            // The marker is written before the dialog shows, so the team-profile prompt appears
            // once whether the user answers or dismisses it.
            if (db.getSetting("rp_setup_seen", "").isEmpty()) {
                db.setSetting("rp_setup_seen", "1");
                new AlertDialog.Builder(this)
                    .setTitle(Str.t("dialog.team.profiles"))
                    .setMessage(Str.t("dialog.you.can.set.separate.passcodes"))
                    .setPositiveButton(Str.t("dialog.set.now"), (d, w) -> push(new SF() { public View create(MainActivity a) { return SettingsScr.create(a); } }, Str.t("ui.settings")))
                    .setNegativeButton(Str.t("dialog.later"), null).show();
            }
        }

        UpdateCheck.onAppStart(this);
    }

    /* Header icon slot — PressLayout centered on the glyph, no label. */
    private View titleIcon(int code, View.OnClickListener go) {
        // restElevDp 0 keeps the icon flat against the title bar; padding of 10dp on each side
        // enlarges the tap area around the 22dp glyph.
        Ui.PressLayout l = new Ui.PressLayout(this);
        l.restElevDp = 0;
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setPadding(Ui.dp(this, 10), Ui.dp(this, 10),
                Ui.dp(this, 10), Ui.dp(this, 10));
        l.addView(Ico.of(this, code, 22, Ui.INK));
        l.setClickable(true);
        l.setOnClickListener(go);
        return l;
    }

    // theme-aware tappable text slot with press colours matching its text colour.
    private Ui.PressText pressText(String s, float sp, int color) {
        // setPressColors takes the text colour, so the pressed state is derived from the same ink
        // as the label.
        Ui.PressText t = new Ui.PressText(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTypeface(Fonts.primary(this, true));
        t.setTextColor(color);
        t.setPressColors(color);
        t.setClickable(true);
        return t;
    }

    /** per-screen help key override; null/blank → infer from top route. */
    public void setHelpKey(String key) { helpKeyExplicit = key == null ? "" : key; }

    /**
     * Resolution order: a valid explicit key, then the top route key if HelpText has it, then the
     * section default. Example: no explicit key, top route "bills" with help present, gives
     * "bills"; top route "" in section 2 gives "sec-stock". Because it reads routeKeys, setRoute
     * also drives which help opens.
     */
    public String currentHelpKey() {
        String k = helpKeyExplicit.isEmpty() || !HelpText.has(helpKeyExplicit) ? "" : helpKeyExplicit;
        if (k.isEmpty()) {
            String top = routeKeys.isEmpty() ? "" : routeKeys.get(routeKeys.size() - 1);
            if (!top.isEmpty() && HelpText.has(top)) k = top;
        }
        if (k.isEmpty())
            k = currentSection == 1 ? "sec-dash" : currentSection == 2 ? "sec-stock"
                : currentSection == 3 ? "sec-menu" : "sec-home";
        return k;
    }

    /**
     * Example: with an empty company the placeholder string is used; with two firms and firm label
     * "Branch" it becomes "<name> • Branch", and a label equal to the company name is skipped.
     * With the role gate on, the role name is appended last.
     */
    public void refreshHeader() {
        // Returns until onCreate has built the title bar, so calls made earlier are harmless
        // no-ops.
        if (companyTv == null) return;
        String company = Profile.company(this);
        String ph = company;
        if (ph.isEmpty()) ph = Str.t("document.sky.trader");
        // active-firm label beside the firm name when >1 firm exists
        if (Firms.firmIds(this).size() > 1) {
            String fl = Firms.label(this);
            if (!fl.isEmpty() && !fl.equals(company))
                ph = ph + " • " + fl;
        }
        /* the header also shows the active profile (gate-on only) */
        if (roleGateOn) ph = ph + " • " + RoleMatrix.nameUr(role);
        companyTv.setText(ph);
    }

    private String sectionTitle(int i) {
        return Str.t(SEC_TITLE_KEYS[i]);
    }

    // ACTIVE tab = accent top bar + accent icon + accent label; inactive = dim.
    // Updates in place.
    private void paintTabs() {
        // The tile background and press colour are reapplied on every call, so they pick up the
        // current Ui.CARD; only showSection calls this, so tab colours follow a palette change at
        // the next section switch.
        for (int i = 0; i < tabTiles.size(); i++) {
            boolean active = (i == currentSection);
            tabTiles.get(i).setBackground(roundedBg(Ui.CARD, Ui.CARD, 0, this));
            if (tabTiles.get(i) instanceof Ui.PressLayout)
                ((Ui.PressLayout) tabTiles.get(i)).setPressColors(Ui.CARD);
            if (i < tabBars.size())
                tabBars.get(i).setBackgroundColor(active ? Ui.ACCENT : Color.TRANSPARENT);
            tabIcons.get(i).setColor(active ? Ui.ACCENT : Ui.DIM);
            tabLabels.get(i).setTextColor(active ? Ui.ACCENT : Ui.DIM);
        }
    }

    // ---------- hub + stack navigation ----------

    public void showSection(int index) {
        // Clears the stack and every parallel list, then seeds the root with a FALSE park flag so
        // a section root can never be minimized. The parked list is left as is.
        currentSection = index; stack.clear(); titles.clear(); parkFlags.clear(); parkFlags.add(Boolean.FALSE); routeKeys.clear(); routeIds.clear();
        stack.add(SEC_ROOTS[index]); titles.add(null); // null title → section label
        routeKeys.add(""); routeIds.add(0L);
        navStore();
        paintTabs();
        render();
    }

    /** Switch to one of the four bottom tabs (mapped through TAB_TO_SECTION). */
    public void showTab(int tab) {
        // Out-of-range tab numbers are ignored, leaving the current section in place.
        if (tab >= 0 && tab < TAB_TO_SECTION.length) showSection(TAB_TO_SECTION[tab]);
    }

    /**
     * Pushes with a null title, so the header shows the section title.
     */
    public void push(SF sf) { push(sf, null); }
    public void push(SF sf, String title) { pushNoRender(sf, title); render(); }

    /**
     * Adds a blank route for the new entry without calling navStore; the stored route changes when
     * the new screen calls setRoute or a pop occurs.
     */
    private void pushNoRender(SF sf, String title) {
        stack.add(sf); titles.add(title); parkFlags.add(Boolean.FALSE); routeKeys.add(""); routeIds.add(0L);
    }

    /**
     * Returns false and changes nothing on a root-only stack, although formDirty is still cleared.
     * Trims parkFlags and the route lists only when non-empty, then saves the route now on top.
     */
    private boolean popNoRender() {
        formDirty = false; // any screen change resets the dirty flag
        if (stack.size() <= 1) return false;
        stack.remove(stack.size() - 1); titles.remove(titles.size() - 1);
        if (!parkFlags.isEmpty()) parkFlags.remove(parkFlags.size() - 1);
        if (!routeKeys.isEmpty()) { routeKeys.remove(routeKeys.size() - 1); routeIds.remove(routeIds.size() - 1); }
        navStore();
        return true;
    }

    /** Pop the current screen first, then push, so Back never stacks up. */
    public void replaceTop(SF sf) { replaceTop(sf, null); }
    /**
     * On a root-only stack popNoRender refuses, so the new screen is added above the root instead
     * of replacing it. Example: [home] gives [home, X]; [home, A] gives [home, X].
     */
    public void replaceTop(SF sf, String title) {
        popNoRender(); pushNoRender(sf, title); render();
    }

    /** Replace the top window and flag it parkable. */
    public void replaceTopParkable(SF sf, String title) {
        // The flag is set before the single render, so the minimize button shows on the first
        // paint.
        popNoRender(); pushNoRender(sf, title);
        if (!parkFlags.isEmpty()) parkFlags.set(parkFlags.size() - 1, Boolean.TRUE);
        render();
    }

    /** Push a parkable child window. */
    public void pushParkable(SF sf, String title) {
        // push has already rendered with the flag FALSE, so after setting it a second render is
        // needed for the minimize button to appear.
        push(sf, title);
        if (!parkFlags.isEmpty()) parkFlags.set(parkFlags.size() - 1, Boolean.TRUE);
        render();
    }

    /**
     * Minimize the CURRENT window: move its VIEW out of content, keep state in
     * memory (view + factory + title). Never minimizes the section root.
     */
    public void parkCurrent() {
        // Refuses at the root and when nothing is rendered. Child 0 of content is the current
        // screen, because render keeps exactly one child there.
        if (stack.size() <= 1) return;
        if (content == null || content.getChildCount() == 0) return;
        ParkedWin pw = new ParkedWin();
        pw.sf = stack.get(stack.size() - 1);
        pw.title = titles.isEmpty() ? null : titles.get(titles.size() - 1);
        pw.view = content.getChildAt(0);
        // Detached from content so it has no parent and can be re-added later; a view can belong
        // to only one parent.
        content.removeView(pw.view);
        stack.remove(stack.size() - 1); titles.remove(titles.size() - 1);
        if (!parkFlags.isEmpty()) parkFlags.remove(parkFlags.size() - 1);
        if (!routeKeys.isEmpty()) { routeKeys.remove(routeKeys.size() - 1); routeIds.remove(routeIds.size() - 1); }
        formDirty = false;
        parked.add(pw);
        navStore();
        // Rebuilds the screen now on top from its factory; the parked view stays held in the
        // parked list.
        render();
        refreshPills();
    }

    /** Rebuild the parked-window pill row; tap a pill to restore it. */
    private void refreshPills() {
        // Rebuilds every pill on each call. An untitled window takes the title of the section
        // current at refresh time, not the section it was parked from.
        if (pillRowView == null) return;
        pillRowView.removeAllViews();
        pillRowView.setVisibility(parked.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < parked.size(); i++) {
            ParkedWin pw = parked.get(i);
            TextView pill = Ui.text(this, (pw.title != null && !pw.title.isEmpty()) ? pw.title : sectionTitle(currentSection), 14, Color.WHITE, true);
            pill.setGravity(Gravity.CENTER);
            pill.setBackground(roundedBg(Ui.ACCENT, Ui.ACCENT, 999, this));
            // pill height: at least a 44dp touch target
            pill.setPadding(Ui.dp(this, 18), Ui.dp(this, 8),
                    Ui.dp(this, 18), Ui.dp(this, 8));
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2,
                    Math.max(Ui.dp(this, 44), Ui.dp(this, 36)));
            plp.setMargins(Ui.dp(this, 4), Ui.dp(this, 2),
                    Ui.dp(this, 4), Ui.dp(this, 2));
            pill.setLayoutParams(plp); pill.setClickable(true);
            // pw is a new local each iteration, so each pill restores its own window.
            pill.setOnClickListener(v -> restoreParked(pw));
            pillRowView.addView(pill);
        }
    }

    /** Restore a parked window — its kept view is pushed back on the stack. */
    private void restoreParked(ParkedWin pw) {
        // Detaching first avoids adding a view that still has a parent. The factory returns the
        // same instance on every render, so returning to this entry re-shows the kept view instead
        // of rebuilding it, and its route key starts blank.
        parked.remove(pw);
        if (pw.view.getParent() != null) ((ViewGroup) pw.view.getParent()).removeView(pw.view);
        final ParkedWin w = pw;
        push(new SF() { public View create(MainActivity a) { return w.view; } }, pw.title);
        // a restored window stays parkable
        if (!parkFlags.isEmpty()) parkFlags.set(parkFlags.size() - 1, Boolean.TRUE);
        refreshPills();
    }

    // ---------- last-route restore ----------
    private final java.util.List<String> routeKeys = new java.util.ArrayList<>();

        /**
         * Parallel to stack, like routeKeys. Instance field initializers run at construction,
         * before onCreate, so both lists exist by the first showSection even though they are
         * declared below it.
         */
        private final java.util.List<Long> routeIds = new java.util.ArrayList<>();
   
    /**
     * Record the route of the top screen for restore; pushes add a blank
     * route for each new screen.
     */
    public void setRoute(String key, long id) {
        // Updates only the top entry, mapping a null key to ""; the lists are never empty after
        // showSection. navStore runs either way.
        if (!routeKeys.isEmpty()) {
            routeKeys.set(routeKeys.size() - 1, key == null ? "" : key);
            routeIds.set(routeIds.size() - 1, id);
        }
        navStore();
    }

    /** persist current section + top-of-stack route (commit()). */
    public void navStore() {
        // Only the top route and section are saved, so a restore rebuilds at most one screen over
        // the root. commit() writes synchronously, and any failure is ignored, leaving the
        // previous stored values.
        try {
            SharedPreferences sp =
                getSharedPreferences("navroute", MODE_PRIVATE);
            String key = routeKeys.isEmpty() ? "" : routeKeys.get(routeKeys.size() - 1);
            long id = routeIds.isEmpty() ? 0L : routeIds.get(routeIds.size() - 1);
            sp.edit()
                .putInt("section", currentSection)
                .putString("key", key)
                .putLong("id", id)
                .commit();
        } catch (Exception ignored) { }
    }

    /**
     * Keys carrying an id check the row first and fall back to the list screen. Example: key
     * "bill" with id 42 whose row db.one no longer finds gives the bills list. An unknown key
     * returns null, and navRestore then pushes nothing.
     */
    private SF routeFactory(String key, long id) {
        if ("bills".equals(key))
            return new SF() { public View create(MainActivity a) { return BillsScr.create(a); } };
        if ("bill".equals(key)) {
            /* deleted-entity fallback — restore onto the list */
            if (db.one("SELECT id FROM bills WHERE id=?", String.valueOf(id)) == null)
                return routeFactory("bills", 0L);
            return new SF() { public View create(MainActivity a) { return BillDetailScr.create(a, id); } };
        }
        if ("purchases".equals(key))
            return new SF() { public View create(MainActivity a) { return PurchasesScr.create(a); } };
        if ("parties".equals(key))
            return new SF() { public View create(MainActivity a) { return PartiesScr.create(a); } };
        if ("partyC".equals(key)) {
            if (db.one("SELECT id FROM customers WHERE id=?", String.valueOf(id)) == null)
                return routeFactory("parties", 0L);
            return new SF() { public View create(MainActivity a) { return CustomerDetailScr.create(a, id); } };
        }
        if ("partyS".equals(key)) {
            if (db.one("SELECT id FROM suppliers WHERE id=?", String.valueOf(id)) == null)
                return routeFactory("parties", 0L);
            return new SF() { public View create(MainActivity a) { return SupplierDetailScr.create(a, id); } };
        }
        if ("items".equals(key))
            return new SF() { public View create(MainActivity a) { return ItemsScr.create(a); } };
        if ("labour".equals(key))
            return new SF() { public View create(MainActivity a) { return LabourScr.create(a); } };
        if ("contractor".equals(key))
            return new SF() { public View create(MainActivity a) { return ContractorScr.create(a); } };
        if ("stock".equals(key))
            return new SF() { public View create(MainActivity a) { return StockScr.create(a); } };
        if ("brain".equals(key))
            return new SF() { public View create(MainActivity a) { return BrainScr.create(a); } };
        if ("search".equals(key))
            return new SF() { public View create(MainActivity a) { return GlobalSearchScr.create(a); } };
        if ("purchaseorders".equals(key))
            return new SF() { public View create(MainActivity a) { return PurchaseOrdersScr.create(a); } };
        if ("menu".equals(key))
            return new SF() { public View create(MainActivity a) { return MoreScr.create(a); } };
        if ("fixedassets".equals(key))
            return new SF() { public View create(MainActivity a) { return FixedAssetsScr.create(a); } };
        return null; /* unknown key → the section root stays */
    }

    /** onCreate restore — push the stored top-of-stack route via routeFactory. */
    public void navRestore() {
        // Pushes onto whatever stack is current; at start-up that is section 0's root, since
        // onCreate calls showSection(0) first and the stored section is not read back here. An
        // empty key means the root was on top, so nothing is pushed.
        try {
            SharedPreferences sp =
                getSharedPreferences("navroute", MODE_PRIVATE);
            String key = sp.getString("key", "");
            long id = sp.getLong("id", 0);
            if (key == null || key.isEmpty()) return;
            SF sf = routeFactory(key, id);
            if (sf == null) return; // section root — already shown
            push(sf);
        } catch (Exception ignored) { }
    }

    /**
     * An active selection session takes priority: Back only ends the session and repaints its
     * source. Otherwise, at the root the pop fails and showSection rebuilds the current section
     * from scratch.
     */
    public void back() {
        // an active selection session owns Back: exit it and repaint its source
        if (selectionSession != null && selectionSession.active) {
            selectionSession.exit();
            if (selectionRefresh != null) selectionRefresh.run();
            return;
        }
        if (popNoRender()) render(); else showSection(currentSection);
    }

    /**
     * Rebuilds the top screen from its factory; the stack is unchanged.
     */
    public void refresh() { render(); }

    /** re-assert layout direction for the resolved UI language */
    public void applyLayoutDirection() {
        // Called on every render, so a change of UI language takes effect at the next navigation
        // without recreating the Activity.
        boolean rtl = Str.isRtl();
        if (rootView != null) rootView.setLayoutDirection(rtl
        
            ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
        try { getWindow().getDecorView().setLayoutDirection(rtl
        
            ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR); }
        catch (Exception ignored) { }
    }

    /** paint the chrome (tab labels + back button) for the active UI language. */
    private void refreshChrome() {
        // Label text and fonts are re-read on every render, so language and font changes reach the
        // chrome at the next navigation.
        for (int i = 0; i < tabLabels.size(); i++) { tabLabels.get(i).setText(Str.t(SEC_LABEL_KEYS[i])); tabLabels.get(i).setTypeface(Fonts.primary(this, true)); }
        if (backBtn != null) { backBtn.setText(Str.t("ui.back")); backBtn.setTypeface(Fonts.primary(this, true)); }
        // chrome text follows the user's font choice.
        if (titleTv != null) titleTv.setTypeface(Fonts.primary(this, true));
        if (companyTv != null) companyTv.setTypeface(Fonts.primary(this, false));
    }

    /** drop the loaded firm DB (close + delete) and re-seed from defaults. */
    public void performFullReset() {
        // Mirrors onCreate's set-up: close first so the database file is released before deletion,
        // clear the profile, then reload every static setting from the now-default profile before
        // building a new SkyDb.
        try { if (db != null) db.close(); } catch (Exception ignored) { }
        deleteDatabase(Firms.dbName(this));
        Profile.clearAll(this);
        role = 0; roleChosen = true; roleGateOn = false;
        Ui.CUR = Profile.currency(this); Ui.DECIMALS = Profile.decimals(this); Ui.QDECIMALS = Profile.qtyDecimals(this); Ui.DATE_DMY = Profile.dateDmy(this);
        SkyDb.STOCK_OFF = !Profile.stockMaintenance(this);
        Str.setLocale(Profile.language(this));
        Str.setDocPref(Profile.docLanguage(this));
        unlocked = !Profile.appLockEnabled(this);
        db = new SkyDb(this);
        Parts.ensureInit(this, db);
        SkyDb.ensureKgUnitRepair(this, db);
        // Opens the database once so it is created now rather than on the first query; a failure
        // here is ignored.
        try { db.getWritableDatabase(); } catch (Exception ignored) { }
        formDirty = false;
        // Discards the whole stack; the wizard is pushed on top when the cleared profile is not
        // yet complete.
        showSection(0);
        if (!Profile.isDone(this)) push(WizardScr.step1(), Str.t("ui.business.profile"));
        Ui.toast(this, Str.t("toast.reset.complete.the.app.is"));
    }

    /**
     * Back with the unsaved-changes confirm when the warning is enabled and
     * the form has unsaved edits; otherwise performs the normal back pop.
     */
    public void tryBack() {
        /* the expression calculator owns Back while open */
        if (TlScr.consumeCalcBack()) return;
        // The calculator check runs first. A dirty form asks only when the warning setting is on,
        // and choosing yes calls back(); with the warning off, a dirty form is left without
        // asking.
        if (formDirty && Profile.unsavedWarning(this)) {
            Ui.confirm(this, Str.t("ui.unsaved.changes"), Str.t("ui.you.changed.this.form.without"),
                new Ui.ConfirmCb() { public void onYes() { back(); } });
        } else {
            back();
        }
    }

    /**
     * When the edit/delete passcode protection is enabled, prompt for the
     * passcode then run the action; otherwise run it directly.
     */
    public void guardEdit(Runnable action) {
        // With the edit lock on, the action runs only from the passcode dialog's onOk; both paths
        // run it through Ui.safe.
        if (Profile.editLockEnabled(this)) {
            Ui.pinDialog(this, Str.t("ui.edit.delete.passcode"), true,
                new Ui.PinCb() { public void onOk() { Ui.safe(MainActivity.this, action); } });
        } else {
            Ui.safe(this, action);
        }
    }

    // Builds the top screen; a failing screen factory only shows a toast.
    private void render() {
        // Every navigation passes through here, so direction, chrome text and Journal.reconcile
        // run before each screen is built.
        applyLayoutDirection();
        refreshChrome();
        // every navigation funnels through render(), so the journal is reconciled here.
        try { if (db != null) Journal.reconcile(db); } catch (Exception ignored) { }
        // The help key, selection session and refresh hook are cleared before create, so they
        // belong to the screen being built and not the previous one.
        helpKeyExplicit = ""; // each screen factory re-declares via setHelpKey()
        selectionSession = null;
        selectionRefresh = null;
        View v;
        // If the factory throws, the toast is shown and the previous view, title and buttons stay
        // as they were, while the stack keeps the new entry.
        try { v = stack.get(stack.size() - 1).create(this); }
        catch (Throwable e) { Ui.toast(this, Ui.userError(e)); return; }

        refreshHeader();
        String t = titles.isEmpty() ? null : titles.get(titles.size() - 1);
        titleTv.setText(t != null && !t.isEmpty() ? t : sectionTitle(currentSection));
        // Back and close appear only when there is something to pop, which matches popNoRender's
        // refusal at the root.
        backBtn.setVisibility(stack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        // close (✕) accompanies back on every non-root screen.
        if (closeBtn != null) closeBtn.setVisibility(stack.size() > 1 ? View.VISIBLE : View.GONE);
        // minimize shows only on parkable windows.
        if (minBtn != null) minBtn.setVisibility(
            stack.size() > 1 && !parkFlags.isEmpty() && Boolean.TRUE.equals(parkFlags.get(parkFlags.size() - 1))
            ? View.VISIBLE : View.GONE);
        // The old view is removed before the new one is added, keeping content at a single child.
        content.removeAllViews();
        content.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * While locked or before a role is chosen, Back does nothing. At the root, the Activity's
     * default handling runs, which finishes it.
     */
    @Override public void onBackPressed() {
        if (!unlocked) return;                 // locked → inert
        if (!roleChosen) return;               // role gate → inert
        if (stack.size() > 1) tryBack(); else super.onBackPressed();
    }

    /** switch to another firm — validated switch, then restart. */
    public void switchFirm(String id) {
        // A null or already-active id only pops back. A switch counts as successful only if
        // switchTo returns true and the active id now equals the request; the db is closed before
        // the restart.
        if (id == null || id.equals(Firms.id(this))) { back(); return; }
        if (Firms.switchTo(this, id) && id.equals(Firms.id(this))) {
            try { if (db != null) db.close(); } catch (Exception ignored) { }
            Firms.restart(this);
            return;
        }
        Ui.toast(this, Str.t("toast.firm.switch.failed"));
    }

    // ============================================================
    //  System-picker plumbing; results are delivered through callbacks.
    // ============================================================
    public interface ContactCb { void onContact(String name, String phone); }
    public interface DocCb { void onUri(Uri uri); }
    public interface SpeechCb { void onSpeech(String text); }
    public interface ImageCb { void onImage(Uri uri); }

    private ContactCb contactCb;
    private DocCb createDocCb, openDocCb, treeDocCb;
    private SpeechCb speechCb;
    private ImageCb imageCb;
    /**
     * Each picker keeps a single pending callback; a second call of the same kind before a result
     * arrives replaces the first callback.
     */
    private static final int REQ_CONTACT = 101, REQ_CREATE_DOC = 102, REQ_OPEN_DOC = 103, REQ_IMAGE = 104, REQ_SPEECH = 105, REQ_TREE = 106;
    
        /** contact pick. */
        public void pickContact(ContactCb cb) {
        // Picking from the phone-data URI returns a phone row, so onActivityResult can read the
        // name and number columns straight from that URI.
        contactCb = cb;
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try { startActivityForResult(i, REQ_CONTACT); }
        catch (Exception e) { Ui.toast(this, Str.t("toast.the.phone.book.could.not")); contactCb = null; }
    }

    /** save-document via SAF; createDocument defaults to JSON. */
    public void createDocument(String name, DocCb cb) { createDocumentAny(name, "application/json", cb); }
    /**
     * The MIME type and suggested title go to the system save dialog; if no app handles the
     * intent, the callback is dropped and a toast shown.
     */
    public void createDocumentAny(String name, String mime, DocCb cb) {
        createDocCb = cb;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(i, REQ_CREATE_DOC); }
        catch (Exception e) { Ui.toast(this, Str.t("toast.the.file.save.facility.was")); createDocCb = null; }
    }

    /** folder pick with read/write, persistable and prefix grants. */
    public void openTree(DocCb cb) {
        // The grant flags ask for read, write, persistable and prefix access to the chosen folder
        // and the documents under it.
        treeDocCb = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                 | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try { startActivityForResult(i, REQ_TREE); }
        catch (Exception e) { Ui.toast(this, Str.t("toast.the.file.open.facility.was")); treeDocCb = null; }
    }

    /** open-document via SAF. */
    public void openDocument(DocCb cb) {
        openDocCb = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try { startActivityForResult(i, REQ_OPEN_DOC); }
        catch (Exception e) { Ui.toast(this, Str.t("toast.the.file.open.facility.was")); openDocCb = null; }
    }

    // image picker via SAF (no storage permission).
    public void pickImage(ImageCb cb) {
        // Restricts the picker to image MIME types through the same open-document flow.
        imageCb = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try { startActivityForResult(i, REQ_IMAGE); }
        catch (Exception e) { Ui.toast(this, Str.t("toast.the.gallery.could.not.open")); imageCb = null; }
    }

    // system speech recognizer in Urdu; the first result goes to the callback.
    public void startSpeech(SpeechCb cb) {
        speechCb = cb;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Requests recognition in the "ur-PK" language tag with free-form input.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ur-PK");
        try { startActivityForResult(i, REQ_SPEECH); }
        catch (Exception e) { Ui.toast(this, Str.t("ha.voice.unavailable")); speechCb = null; }
    }

    /**
     * The speech callback is taken and cleared before the result is checked, so a cancelled
     * recognition drops it. Other callbacks are cleared when their own result arrives, or all
     * together on cancel.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_SPEECH) {
            SpeechCb cb = speechCb; speechCb = null;
            // cancelled → nothing
            if (res == RESULT_OK && data != null && cb != null) {
                ArrayList<String> hits = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (hits != null && !hits.isEmpty()) cb.onSpeech(hits.get(0));
            }
            return;
        }
        if (res == RESULT_OK && data != null) {
            if (req == REQ_CONTACT && contactCb != null) {
                // only the display name and the number
                String name = "", phone = "";
                Uri uri = data.getData();
                if (uri != null) {
                    Cursor cur = null;
                    try {
                        cur = getContentResolver().query(uri,
                            new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                           ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
                        // If the query fails or finds no row, both values stay "", and the
                        // callback still receives two empty strings rather than null.
                        if (cur != null && cur.moveToFirst()) { name = cur.getString(0); phone = cur.getString(1); }
                    } catch (Exception ignored) { }
                    finally { if (cur != null) cur.close(); }
                }
                ContactCb cb = contactCb; contactCb = null;
                cb.onContact(name == null ? "" : name, phone == null ? "" : phone);
                return;
            }
            if (req == REQ_CREATE_DOC && createDocCb != null) {
                DocCb cb = createDocCb; createDocCb = null; cb.onUri(data.getData()); return;
            }
            if (req == REQ_OPEN_DOC && openDocCb != null) {
                DocCb cb = openDocCb; openDocCb = null; cb.onUri(data.getData()); return;
            }
            if (req == REQ_TREE && treeDocCb != null) {
                DocCb cb = treeDocCb; treeDocCb = null; cb.onUri(data.getData()); return;
            }
            if (req == REQ_IMAGE && imageCb != null) {
                ImageCb cb = imageCb; imageCb = null; cb.onImage(data.getData()); return;
            }
            // A successful result for a request with no pending callback is ignored, and any other
            // pending callbacks are left in place.
            return;
        }
        // cancelled or no data → drop every pending callback
        contactCb = null; createDocCb = null; openDocCb = null; imageCb = null; treeDocCb = null;
    }
}
