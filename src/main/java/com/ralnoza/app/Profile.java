package com.ralnoza.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

/**
 * Firm profile plus general app settings, all in one per-company SharedPreferences file.
 * PINs are stored as SHA-256 hashes, never in plain text.
 */
public class Profile {

    /**
     * String keys for the built-in names of the six transport charges, used by
     * {@link #transportLabel} when a slot's stored label is blank.
     */
    public static final String[] TRANSPORT_DEFAULT_KEYS = {"ui.transport.1", "ui.transport.2", "ui.transport.3",
            "ui.transport.4", "ui.transport.5", "ui.transport.6"};
    /**
     * These strings are the names stored in the preferences file. Renaming one makes existing
     * values read back as their defaults.
     */
    private static final String K_OWNER = "owner", K_COMPANY = "company", K_PHONE = "phone",
            K_LOGO = "logo", K_DONE = "done", K_ADDRESS = "address", K_TAGLINE = "tagline",
            K_SIGNATURE = "signature",
            K_REMINDER_TEMPLATE = "reminderTemplate", K_REMINDER_DUE_DAYS = "reminderDueDays",
            // Extended profile (optional).
            K_CITY = "city", K_COUNTRY = "country", K_WHATSAPP = "whatsapp", K_EMAIL = "email",
            K_WEBSITE = "website", K_NTN = "ntn", K_STRN = "strn", K_DESCRIPTION = "description";

    private static SharedPreferences prefs(Context c) {
        // The file name is looked up on every call, so reads and writes go to whichever company
        // Firms.prefsName reports at that moment.
        return c.getSharedPreferences(Firms.prefsName(c), Context.MODE_PRIVATE);
    }

    public static String owner(Context c) { return prefs(c).getString(K_OWNER, ""); }
    public static String company(Context c) { return prefs(c).getString(K_COMPANY, ""); }
    public static String phone(Context c) { return prefs(c).getString(K_PHONE, ""); }
    public static String address(Context c) { return prefs(c).getString(K_ADDRESS, ""); }
    public static String tagline(Context c) { return prefs(c).getString(K_TAGLINE, ""); }
    public static boolean isDone(Context c) { return prefs(c).getBoolean(K_DONE, false); }

    /**
     * Wipe every profile AND app-settings value for the current company, leaving the file in the
     * state a fresh install would see. Written synchronously.
     */
    public static void clearAll(Context c) {
        // commit() writes synchronously, unlike the apply() used elsewhere. clear() also drops PIN
        // hashes, lock flags, auto-backup state, theme and language, so every getter falls back to
        // its default.
        prefs(c).edit().clear().commit();
    }

    public static void save(Context c, String owner, String company, String phone, String address, String tagline) {
        // Values are trimmed, null becomes blank, and done is set in the same edit, so the fields
        // and the setup flag are stored together.
        prefs(c).edit().putString(K_OWNER, owner == null ? "" : owner.trim())
                .putString(K_COMPANY, company == null ? "" : company.trim())
                .putString(K_PHONE, phone == null ? "" : phone.trim())
                .putString(K_ADDRESS, address == null ? "" : address.trim())
                .putString(K_TAGLINE, tagline == null ? "" : tagline.trim())
                .putBoolean(K_DONE, true).apply();
    }

    /** Writes the {@code done} flag exactly as given, without touching any other field. */
    public static void setDoneRaw(Context c, boolean done) {
        // Unlike markDone, this can also set the flag back to false.
        prefs(c).edit().putBoolean(K_DONE, done).apply();
    }

    /** Marks the profile setup as done without changing any other field. */
    public static void markDone(Context c) {
        prefs(c).edit().putBoolean(K_DONE, true).apply();
    }

    /** File name of the logo image in the profile images folder, or "" when none. */
    public static String logo(Context c) { return prefs(c).getString(K_LOGO, ""); }

    // Signature image file name, stored the same way as the logo.
    public static String signature(Context c) { return prefs(c).getString(K_SIGNATURE, ""); }
    public static void setSignature(Context c, String path) {
        prefs(c).edit().putString(K_SIGNATURE, path == null ? "" : path).apply();
    }

    // Reminder message template (per-company); blank when not set.
    public static String reminderTemplate(Context c) { return prefs(c).getString(K_REMINDER_TEMPLATE, ""); }
    public static void setReminderTemplate(Context c, String t) {
        prefs(c).edit().putString(K_REMINDER_TEMPLATE, t == null ? "" : t).apply();
    }

    // Reminder due-day threshold, never stored below 0.
    public static int reminderDueDays(Context c) { return prefs(c).getInt(K_REMINDER_DUE_DAYS, 0); }
    public static void setReminderDueDays(Context c, int days) {
        // Negative input is clamped, so -3 is stored as 0.
        prefs(c).edit().putInt(K_REMINDER_DUE_DAYS, Math.max(0, days)).apply();
    }

    public static void setLogo(Context c, String path) {
        prefs(c).edit().putString(K_LOGO, path == null ? "" : path).apply();
    }

    // ---- Extended (optional) profile fields ----
    public static String city(Context c) { return prefs(c).getString(K_CITY, ""); }
    public static String country(Context c) { return prefs(c).getString(K_COUNTRY, ""); }
    public static String whatsapp(Context c) { return prefs(c).getString(K_WHATSAPP, ""); }
    public static String email(Context c) { return prefs(c).getString(K_EMAIL, ""); }
    public static String website(Context c) { return prefs(c).getString(K_WEBSITE, ""); }
    public static String ntn(Context c) { return prefs(c).getString(K_NTN, ""); }
    public static String strn(Context c) { return prefs(c).getString(K_STRN, ""); }
    public static String description(Context c) { return prefs(c).getString(K_DESCRIPTION, ""); }
    // The firm's manufactured products.
    private static final String K_MFG_PRODUCTS = "mfgProducts";
    public static String manufacturingProducts(Context c) { return prefs(c).getString(K_MFG_PRODUCTS, ""); }
    // The firm's introduction text.
    private static final String K_INTRODUCTION = "introduction";
    public static String introduction(Context c) { return prefs(c).getString(K_INTRODUCTION, ""); }

    /** Save the extended detail (all optional); each value is trimmed and null is saved as blank. */
    public static void saveExtended(Context c, String city, String country, String whatsapp,
            String email, String website, String ntn, String strn, String description,
            String manufacturingProducts, String introduction) {
        // One edit writes all ten fields, so a null argument clears that field rather than keeping
        // its old value.
        prefs(c).edit()
                .putString(K_CITY, city == null ? "" : city.trim())
                .putString(K_COUNTRY, country == null ? "" : country.trim())
                .putString(K_WHATSAPP, whatsapp == null ? "" : whatsapp.trim())
                .putString(K_EMAIL, email == null ? "" : email.trim())
                .putString(K_WEBSITE, website == null ? "" : website.trim())
                .putString(K_NTN, ntn == null ? "" : ntn.trim())
                .putString(K_STRN, strn == null ? "" : strn.trim())
                .putString(K_DESCRIPTION, description == null ? "" : description.trim())
                .putString(K_MFG_PRODUCTS, manufacturingProducts == null ? "" : manufacturingProducts.trim())
                .putString(K_INTRODUCTION, introduction == null ? "" : introduction.trim())
                .apply();
    }

    // --- App settings (per-company via the same prefs file) ---
    private static final String K_BRANDING = "brandingEnabled", K_CURRENCY = "currency",
            K_MFG = "manufacturing";
    private static final String K_APPLOCK = "appLock", K_APPPIN = "appPinHash", K_PREFIX = "prefix_", K_BOOL = "opt_";
    // Access-control EDIT PIN, separate from the app-open lock.
    private static final String K_EDITLOCK = "editLock", K_EDITPIN = "editPinHash";
    // Default tax % (default 0).
    private static final String K_DEFAULT_TAX = "defaultTaxPct";
    // Auto-backup state, per company.
    private static final String K_AUTOBACKUP_TREE = "autoBackupTree",
            K_AUTOBACKUP_LAST_OK_MS = "autoBackupLastOkMs",
            K_AUTOBACKUP_LAST_OK_TEXT = "autoBackupLastOkText",
            K_AUTOBACKUP_LAST_FAIL = "autoBackupLastFail";
    // Custom field labels, keyed by slot.
    private static final String K_CLABEL = "clabel";
    // Transport charge slots: custom label and on/off flag, keyed by slot.
    private static final String K_TLABEL = "tlabel", K_TON = "ton";

    public static boolean brandingEnabled(Context c) { return prefs(c).getBoolean(K_BRANDING, false); }
    public static void setBrandingEnabled(Context c, boolean on) { prefs(c).edit().putBoolean(K_BRANDING, on).apply(); }
    /**
     * This setting uses a literal key with no constant.
     */
    public static boolean brandingRemove(Context c) { return prefs(c).getBoolean("brandingRemove", false); }
    public static void setBrandingRemove(Context c, boolean on) { prefs(c).edit().putBoolean("brandingRemove", on).apply(); }

    public static String currency(Context c) { return prefs(c).getString(K_CURRENCY, "Rs"); }
    public static void setCurrency(Context c, String v) {
        // Null or blank input stores "Rs", so this setter never leaves the currency blank.
        prefs(c).edit().putString(K_CURRENCY, (v == null || v.trim().isEmpty()) ? "Rs" : v.trim()).apply();
    }

    /** Manufacturing/assembly enabled (on by default). */
    public static boolean manufacturingEnabled(Context c) { return prefs(c).getBoolean(K_MFG, true); }
    public static void setManufacturingEnabled(Context c, boolean on) { prefs(c).edit().putBoolean(K_MFG, on).apply(); }

    // --- Document-number prefixes, stored per document kind ---
    public static String prefix(Context c, String key, String def) {
        // The caller's key is namespaced under "prefix_", so "bill" is stored as "prefix_bill".
        // Renaming K_PREFIX would hide every saved prefix.
        return prefs(c).getString(K_PREFIX + key, def);
    }
    public static void setPrefix(Context c, String key, String value) {
        prefs(c).edit().putString(K_PREFIX + key, value == null ? "" : value).apply();
    }

    /**
     * Compose a document number for the given kind: {@code "<prefix><counter>"}. Returns the
     * bare counter if the prefix is blank.
     */
    public static String docNo(Context c, String key, String def, long counter) {
        String p = prefix(c, key, def);
        // For example, prefix "INV-" with counter 42 gives "INV-42". A prefix saved through
        // setPrefix(null) is stored as "", not removed, so it yields the bare counter rather than
        // def.
        return (p == null ? "" : p) + counter;
    }

    // --- Optional booleans, stored under an "opt_" key prefix ---
    public static boolean bool(Context c, String key, boolean def) {
        // Keys are namespaced under "opt_", so these toggles cannot collide with the plain keys in
        // this file. Renaming K_BOOL would return them all to their defaults.
        return prefs(c).getBoolean(K_BOOL + key, def);
    }
    public static void setBool(Context c, String key, boolean v) {
        prefs(c).edit().putBoolean(K_BOOL + key, v).apply();
    }

    // Named accessors for the optional toggles
    public static boolean invoicePreview(Context c) { return bool(c, "invoicePreview", false); }
    public static boolean showProfitInBill(Context c) { return bool(c, "showProfitInBill", true); }
    public static boolean roundOff(Context c) { return bool(c, "roundOff", false); }

    // --- Tax / FBR settings (all off by default) ---
    /** Master tax switch (default off). */
    public static boolean taxEnabled(Context c) { return bool(c, "taxEnabled", false); }
    public static void setTaxEnabled(Context c, boolean v) { setBool(c, "taxEnabled", v); }
    /** FBR mode (default off). */
    public static boolean fbrEnabled(Context c) { return bool(c, "fbrEnabled", false); }
    public static void setFbrEnabled(Context c, boolean v) { setBool(c, "fbrEnabled", v); }
    /** Company FBR province; blank = not configured. */
    public static String fbrProvince(Context c) { return prefs(c).getString("fbrProvince", ""); }
    public static void setFbrProvince(Context c, String v) {
        prefs(c).edit().putString("fbrProvince", v == null ? "" : v.trim()).apply();
    }
    /** FBR scenario for unregistered buyers, defaulting to SN026. */
    public static String fbrScenarioUnreg(Context c) {
        String v = prefs(c).getString("fbrScenarioUnreg", "");
        // A blank stored value reads as "SN026", including one saved from null or whitespace-only
        // input.
        return v.isEmpty() ? "SN026" : v;
    }
    public static void setFbrScenarioUnreg(Context c, String v) {
        prefs(c).edit().putString("fbrScenarioUnreg", v == null ? "" : v.trim()).apply();
    }
    /** "production" (default) or "sandbox". */
    public static String fbrEnvironment(Context c) {
        // Only the exact lowercase "sandbox" selects sandbox. Any other stored or given value
        // means production.
        return "sandbox".equals(prefs(c).getString("fbrEnvironment", "")) ? "sandbox" : "production";
    }
    public static void setFbrEnvironment(Context c, String v) {
        prefs(c).edit().putString("fbrEnvironment", "sandbox".equals(v) ? "sandbox" : "production").apply();
    }
    /** Default tax %; 0 when unset or unreadable. */
    public static double defaultTaxPct(Context c) {
        // SharedPreferences has no double type, so the value is kept as text and parsed back. A
        // missing or unparsable value reads as 0.
        try { return Double.parseDouble(prefs(c).getString(K_DEFAULT_TAX, "0")); }
        catch (Exception e) { return 0; }
    }
    public static void setDefaultTaxPct(Context c, double v) {
        // String.valueOf writes forms such as "12.5" or "1.0E-4", both of which Double.parseDouble
        // reads back.
        prefs(c).edit().putString(K_DEFAULT_TAX, String.valueOf(v)).apply();
    }

    // --- Auto-backup ---
    /** The folder tree this company's auto-backup writes to; empty = not set. */
    public static String autoBackupTree(Context c) { return prefs(c).getString(K_AUTOBACKUP_TREE, ""); }
    public static void setAutoBackupTree(Context c, String v) {
        prefs(c).edit().putString(K_AUTOBACKUP_TREE, v == null ? "" : v).apply();
    }

    /** Epoch millis of the last successful auto-backup; 0 = never. */
    public static long autoBackupLastOkMs(Context c) { return prefs(c).getLong(K_AUTOBACKUP_LAST_OK_MS, 0); }
    public static void setAutoBackupLastOkMs(Context c, long v) {
        prefs(c).edit().putLong(K_AUTOBACKUP_LAST_OK_MS, v).apply();
    }

    /** Display text of the last successful auto-backup; empty = never. */
    public static String autoBackupLastOkText(Context c) { return prefs(c).getString(K_AUTOBACKUP_LAST_OK_TEXT, ""); }
    public static void setAutoBackupLastOkText(Context c, String v) {
        prefs(c).edit().putString(K_AUTOBACKUP_LAST_OK_TEXT, v == null ? "" : v).apply();
    }

    /** Reason text of the last failed auto-backup attempt; blank = none. */
    public static String autoBackupLastFail(Context c) { return prefs(c).getString(K_AUTOBACKUP_LAST_FAIL, ""); }
    public static void setAutoBackupLastFail(Context c, String v) {
        prefs(c).edit().putString(K_AUTOBACKUP_LAST_FAIL, v == null ? "" : v).apply();
    }

    // --- More optional toggles ---
    public static boolean cashSaleDefault(Context c) { return bool(c, "cashSaleDefault", false); }
    public static boolean addTimeOnTxn(Context c) { return bool(c, "addTimeOnTxn", false); }
    public static boolean linkPayments(Context c) { return bool(c, "linkPayments", true); }
    public static boolean paymentTerms(Context c) { return bool(c, "paymentTerms", true); }
    public static boolean freeQtyEnabled(Context c) { return bool(c, "freeQty", false); }
    public static boolean showPurchasePrice(Context c) { return bool(c, "showPurchasePrice", false); }
    public static boolean unsavedWarning(Context c) { return bool(c, "unsavedWarning", true); }
    public static boolean discountDuringPayment(Context c) { return bool(c, "discountDuringPayment", true); }
    public static boolean transportEnabled(Context c) { return bool(c, "transport", false); }
    public static boolean printShipAddress(Context c) { return bool(c, "printShipAddress", true); }
    public static boolean itemWiseDiscount(Context c) { return bool(c, "itemWiseDiscount", true); }
    public static boolean updateSalePriceFromTxn(Context c) { return bool(c, "updateSalePrice", false); }
    public static boolean stockMaintenance(Context c) { return bool(c, "stockMaintenance", true); }

    /**
     * Defaults to 2; the setter stores any int without clamping.
     */
    public static int qtyDecimals(Context c) { return prefs(c).getInt("qtyDecimals", 2); }
    public static void setQtyDecimals(Context c, int v) { prefs(c).edit().putInt("qtyDecimals", v).apply(); }

    /** Opening cash balance; 0 when unset or unreadable. */
    public static double cashOpening(Context c) {
        try { return Double.parseDouble(prefs(c).getString("cashOpening", "0")); }
        catch (Exception e) { return 0; }
    }
    public static void setCashOpening(Context c, double v) {
        prefs(c).edit().putString("cashOpening", String.valueOf(v)).apply();
    }

    // --- Transport charge slots ---
    /** The slot's stored label, or its built-in name when blank. */
    public static String transportLabel(Context c, int slot) {
        String v = prefs(c).getString(K_TLABEL + slot, "");
        // The blank fallback indexes TRANSPORT_DEFAULT_KEYS, so slot must be 0 to 5 whenever the
        // stored label is blank.
        return (v == null || v.trim().isEmpty()) ? Str.t(TRANSPORT_DEFAULT_KEYS[slot]) : v;
    }
    public static void setTransportLabel(Context c, int slot, String label) {
        // Null is saved as blank, which transportLabel then replaces with the built-in name. A
        // non-blank label is returned untrimmed.
        prefs(c).edit().putString(K_TLABEL + slot, label == null ? "" : label).apply();
    }
    /** Slots below 4 are on by default. */
    public static boolean transportOn(Context c, int slot) { return prefs(c).getBoolean(K_TON + slot, slot < 4); }
    public static void setTransportOn(Context c, int slot, boolean on) {
        prefs(c).edit().putBoolean(K_TON + slot, on).apply();
    }
    /** Slot 2 holds a date rather than an amount. */
    public static boolean isTransportDate(int slot) { return slot == 2; }

    // --- Custom fields ---
    public static String customLabel(Context c, int slot) { return prefs(c).getString(K_CLABEL + slot, ""); }
    public static void setCustomLabel(Context c, int slot, String label) {
        prefs(c).edit().putString(K_CLABEL + slot, label == null ? "" : label).apply();
    }
    /**
     * Uses the literal prefix "con", separate from the "clabel" label keys.
     */
    public static boolean customOn(Context c, int slot) { return prefs(c).getBoolean("con" + slot, false); }
    public static void setCustomOn(Context c, int slot, boolean on) {
        prefs(c).edit().putBoolean("con" + slot, on).apply();
    }
    /** Comma-separated document kinds the custom field applies to (default "bill"). */
    public static String customApply(Context c, int slot) { return prefs(c).getString("capply" + slot, "bill"); }
    public static void setCustomApply(Context c, int slot, String kinds) {
        // Entries are matched exactly with no trimming, so they must be separated by bare commas.
        // With "bill, quote", kind "quote" would not match.
        prefs(c).edit().putString("capply" + slot, kinds).apply();
    }
    /** Whether the custom field is on, labelled, and listed for the given document kind. */
    public static boolean customApplies(Context c, int slot, String kind) {
        if (!customOn(c, slot)) return false;
        String label = customLabel(c, slot);
        // A custom field with no label never applies, even when switched on.
        if (label == null || label.trim().isEmpty()) return false;
        String kinds = customApply(c, slot);
        // Commas are added on both ends so only whole entries match. For example, kinds
        // "bill,quote" becomes ",bill,quote,", and kind "bill" looks for ",bill,", which an entry
        // such as "billx" would not satisfy.
        return kinds != null && ("," + kinds + ",").contains("," + kind + ",");
    }

    // --- Loyalty points ---
    public static boolean loyaltyOn(Context c) { return prefs(c).getBoolean("loyaltyOn", false); }
    public static void setLoyaltyOn(Context c, boolean on) { prefs(c).edit().putBoolean("loyaltyOn", on).apply(); }
    public static double loyaltyEarnPer1000(Context c) {
        // Missing or unparsable text reads as 1 here and in loyaltyRedeemRs.
        try { return Double.parseDouble(prefs(c).getString("loyaltyEarnPer1000", "1")); }
        catch (Exception e) { return 1; }
    }
    public static void setLoyaltyEarnPer1000(Context c, double v) {
        prefs(c).edit().putString("loyaltyEarnPer1000", String.valueOf(v)).apply();
    }
    public static double loyaltyRedeemRs(Context c) {
        try { return Double.parseDouble(prefs(c).getString("loyaltyRedeemRs", "1")); }
        catch (Exception e) { return 1; }
    }
    public static void setLoyaltyRedeemRs(Context c, double v) {
        prefs(c).edit().putString("loyaltyRedeemRs", String.valueOf(v)).apply();
    }

    /** Modules are on unless turned off. */
    public static boolean moduleOn(Context c, String module) { return prefs(c).getBoolean("module_" + module, true); }
    public static void setModule(Context c, String module, boolean on) {
        prefs(c).edit().putBoolean("module_" + module, on).apply();
    }

    public static String shareDefault(Context c) { return prefs(c).getString("shareDefault", "pdf"); }
    public static void setShareDefault(Context c, String v) { prefs(c).edit().putString("shareDefault", v).apply(); }

    public static boolean dateDmy(Context c) { return prefs(c).getBoolean("dateDmy", false); }
    public static void setDateDmy(Context c, boolean on) { prefs(c).edit().putBoolean("dateDmy", on).apply(); }

    /**
     * Defaults to 2; the setter stores any int without clamping.
     */
    public static int decimals(Context c) { return prefs(c).getInt("decimals", 2); }
    public static void setDecimals(Context c, int v) { prefs(c).edit().putInt("decimals", v).apply(); }

    /** The stored freight label, or the built-in one when blank. */
    public static String freightLabel(Context c) {
        String v = prefs(c).getString("freightLabel", "");
        return (v == null || v.trim().isEmpty()) ? Str.t("ui.delivery.3") : v;
    }
    public static void setFreightLabel(Context c, String v) {
        prefs(c).edit().putString("freightLabel", v == null ? "" : v).apply();
    }

    // --- Theme: theme id 1 is the dark theme ---
    public static boolean appThemeDark(Context c) { return appThemeId(c) == 1; }
    public static void setAppThemeDark(Context c, boolean dark) { setAppThemeId(c, dark ? 1 : 0); }

    /** The stored theme id, falling back to the older dark-theme flag when no id was saved. */
    public static int appThemeId(Context c) {
        // contains() is checked first because getInt cannot tell an unset id from a stored 0.
        // Without this check, the older dark flag would never be read.
        if (prefs(c).contains("appThemeId")) {
            // Only reads are clamped; setAppThemeId stores whatever id it is given.
            return Ui.clampThemeId(prefs(c).getInt("appThemeId", 0));
        }
        // With no id saved, the older flag maps to 1 when dark and 0 otherwise.
        return prefs(c).getBoolean("appThemeDark", false) ? 1 : 0;
    }
    /** Also keeps the older dark-theme flag in step. */
    public static void setAppThemeId(Context c, int id) {
        // Both keys are written in one edit so the fallback in appThemeId agrees with the id. Any
        // id other than 1 writes the older flag as false.
        prefs(c).edit().putInt("appThemeId", id).putBoolean("appThemeDark", id == 1).apply();
    }

    // --- Language ---

    /** UI language code (default "ur"). */
    public static String language(Context c) { return prefs(c).getString("language", "ur"); }
    public static void setLanguage(Context c, String v) { prefs(c).edit().putString("language", v).apply(); }

    /** Language for printed documents (default "app"). */
    public static String docLanguage(Context c) { return prefs(c).getString("docLanguage", "app"); }
    public static void setDocLanguage(Context c, String v) { prefs(c).edit().putString("docLanguage", v).apply(); }

    // --- Access control: app-open lock PIN (SHA-256 at rest) ------------------------

    private static String hashPin(String pin) {
        try {
            // The fixed "ralnoza-pin-v1:" prefix and the UTF-8 encoding are part of every hashed
            // input. Changing either one makes every stored app and edit PIN hash stop matching.
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("ralnoza-pin-v1:" + pin).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is 64
            // characters. The mask keeps negative bytes from being formatted sign-extended.
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any hashing failure yields a blank hash. A blank stored hash makes the lock read as
            // off, and a blank computed hash never equals a non-empty stored one.
            return "";
        }
    }

    /** Whether the app should show a PIN screen on open (on, with a PIN set). */
    public static boolean appLockEnabled(Context c) {
        // The lock needs both the flag and a non-empty hash. A flag left on without a hash still
        // reads as unlocked.
        return prefs(c).getBoolean(K_APPLOCK, false)
                && !prefs(c).getString(K_APPPIN, "").isEmpty();
    }

    /** Set (or replace) the app PIN and switch the lock on. */
    public static void setAppPin(Context c, String pin) {
        // Both PINs go through the same hashPin, so the same digits store the same value for the
        // app lock and the edit lock.
        prefs(c).edit().putString(K_APPPIN, hashPin(pin)).putBoolean(K_APPLOCK, true).apply();
    }

    /** Turn app lock off and forget the PIN. */
    public static void disableAppLock(Context c) {
        // The hash is removed, not only switched off, so turning the lock back on needs setAppPin
        // with a new PIN.
        prefs(c).edit().putBoolean(K_APPLOCK, false).remove(K_APPPIN).apply();
    }

    /** Check an entered PIN against the stored hash. */
    public static boolean checkAppPin(Context c, String pin) {
        String stored = prefs(c).getString(K_APPPIN, "");
        // A blank stored hash fails every check, so no entered PIN passes when none is set.
        return !stored.isEmpty() && stored.equals(hashPin(pin));
    }

    // --- Access control: EDIT PIN -----------------------------------------------------
    // Separate from the app-open lock. Default-off until a PIN is set.

    /** Whether the edit lock is on, with a PIN set. */
    public static boolean editLockEnabled(Context c) {
        return prefs(c).getBoolean(K_EDITLOCK, false)
                && !prefs(c).getString(K_EDITPIN, "").isEmpty();
    }

    /** Set (or replace) the edit PIN and switch the lock on. */
    public static void setEditPin(Context c, String pin) {
        prefs(c).edit().putString(K_EDITPIN, hashPin(pin)).putBoolean(K_EDITLOCK, true).apply();
    }

    /** Turn edit protection off and forget the PIN. */
    public static void disableEditLock(Context c) {
        // As with the app lock, the hash is removed, so re-enabling needs setEditPin.
        prefs(c).edit().putBoolean(K_EDITLOCK, false).remove(K_EDITPIN).apply();
    }

    /** Check an entered PIN against the stored edit-PIN hash. */
    public static boolean checkEditPin(Context c, String pin) {
        String stored = prefs(c).getString(K_EDITPIN, "");
        return !stored.isEmpty() && stored.equals(hashPin(pin));
    }

}
