/*
 * Keeps one passcode hash per profile index 0 to 2 in the settings keys rp_hash_0 to rp_hash_2,
 * all hashed with one shared salt that salt creates on first use. setPass and check both trim the
 * passcode and hash salt:pin, so a match is a comparison of hex digests, while hasPass and anyPass
 * only test whether a key is non-empty. passDialog is the UI that sets or clears one profile's
 * passcode and recomputes the activity's roleGateOn from all three profiles. can and mayDelete
 * answer permission questions for the active profile through RoleMatrix.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Profile passcodes: each of the three profiles (owner, sales, store) may have its own
 * passcode, stored as a salted SHA-256 hash in the settings.
 */
public class Roles {

    public static String noteUr() {
        return Str.t("ui.owner_profile_only");

    }

    /** A random salt is generated once and persisted. */
    private static String salt(SkyDb db) {
        String s = db.getSetting("rp_salt", "");
        // A missing value, or one shorter than 16 characters, is replaced with 16 random bytes
        // written as 32 lowercase hex characters.
        if (s == null || s.length() < 16) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder h = new StringBuilder();
            for (byte x : b)
                h.append(String.format("%02x", x & 0xff));
            s = h.toString();
            db.setSetting("rp_salt", s);
        }
        return s;
    }

    static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null pin hashes as an empty string, and the colon separates salt from pin in the
            // digested text.
            byte[] d = md.digest((salt + ":" + (pin == null ? "" : pin)).getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            for (byte x : d)
                h.append(String.format("%02x", x & 0xff));
            return h.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String key(int role) {
        return "rp_hash_" + role;

    }

    public static boolean hasPass(SkyDb db, int role) {
        String h = db.getSetting(key(role), "");
        return h != null && !h.isEmpty();

    }

    public static boolean anyPass(SkyDb db) {
        return hasPass(db, 0)
                || hasPass(db, 1)
                || hasPass(db, 2);

    }

    /**
     * The pin must be non-null because it is trimmed before hashing; spaces around the digits are
     * dropped, matching the trim in check.
     */
    public static void setPass(SkyDb db, int role, String pin) {
        db.setSetting(key(role), hash(salt(db), pin.trim()));

    }

    public static void clearPass(SkyDb db, int role) {
        db.setSetting(key(role), "");

    }

    public static boolean check(SkyDb db, int role, String pin) {
        String stored = db.getSetting(key(role), "");
        // No stored hash gives false, not open access; RolePickScr only calls this for profiles
        // where hasPass is true.
        if (stored == null || stored.isEmpty())
            return false;

        return stored.equals(hash(salt(db), pin == null ? "" : pin.trim()));

    }

    /** What the active profile may do. */
    public static boolean can(MainActivity a, int right) {
        // A null activity yields false.
        return a != null && RoleMatrix.can(a.role, right);

    }

    /** Whether the active profile may delete. */
    public static boolean mayDelete(MainActivity a) {
        return can(a, 26);

    }

    /**
     * Set, change or remove one profile's passcode.
     * A new passcode must be at least 4 characters long.
     */
    public static void passDialog(final MainActivity activity, final int role) {
        final SkyDb db = activity.db;
        LinearLayout f = Ui.col(activity);
        f.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
        f.addView(Ui.label(activity, "\u00ab" + RoleMatrix.nameUr(role) + Str.t("ui.profile.s.new.passcode.4")));
        final EditText pin = Ui.input(activity, Str.t("ui.new.passcode"), false);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        f.addView(pin);
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(Str.t("ui.passcode.2") + RoleMatrix.nameUr(role)).setView(f)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        String p = pin.getText().toString().trim();
                        // A rejected passcode only shows a toast, and the standard positive button
                        // still dismisses the dialog. Nothing is saved, and the dialog must be
                        // opened again.
                        if (p.length() < 4) {
                            Ui.toast(activity, Str.t("toast.the.passcode.must.be.at"));

                            return;
                        }
                        setPass(db, role, p);
                        activity.roleGateOn = anyPass(db);
                        Ui.toast(activity, "\u00ab" + RoleMatrix.nameUr(role) + Str.t("toast.passcode.is.set"));

                        activity.refresh();
                    }
                }).setNegativeButton(Str.t("ui.cancel"), null);
        // The remove option appears only when this profile already has a passcode.
        if (hasPass(db, role)) {
            b.setNeutralButton(Str.t("ui.remove.passcode"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    clearPass(db, role);
                    // Recomputed from all three profiles, so the gate stays on while any other
                    // profile still has a passcode.
                    activity.roleGateOn = anyPass(db);
                    Ui.toast(activity, "\u00ab" + RoleMatrix.nameUr(role) + Str.t("toast.passcode.removed"));

                    activity.refresh();
                }
            });

        }
        b.show();

    }
}
