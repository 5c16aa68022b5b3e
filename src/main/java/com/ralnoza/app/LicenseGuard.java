package com.ralnoza.app;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Central write-path enforcement.  Single gate consulted by both:
 *   • UI handlers (Save buttons, etc.) — via checkWrite / checkInvoice / …
 *   • SkyDb write methods — via enforceDbWrite
 *
 * Owner builds (enforcementOn() == false) bypass the gate entirely.
 */
public final class LicenseGuard {
    private LicenseGuard() {}

    /** Pure decision from the cached license state; no prompts are shown. */
    public static LicensePolicy.Decision decide(Context ctx, LicensePolicy.Action action,
                                                long count, int limit) {
        LicenseManager.Snapshot snap = LicenseManager.snapshot(ctx);
        boolean enforced = LicenseManager.enforcementOn();
        return LicensePolicy.decide(enforced, snap.state, action, count, limit);
    }

    /** Boolean form: true if allowed.  No message is shown. */
    public static boolean mayWrite(Context ctx)        { return decide(ctx, LicensePolicy.Action.GENERIC_WRITE, 0, 0).allowed; }
    public static boolean mayImport(Context ctx)       { return decide(ctx, LicensePolicy.Action.BULK_IMPORT, 0, 0).allowed; }

    /** UI gate: returns true if allowed; otherwise toasts the reason and
     *  returns false.  The caller must RETURN (not save) on false. */
    public static boolean check(Context ctx, LicensePolicy.Action action, long count, int limit) {
        LicenseManager.Snapshot snap = LicenseManager.snapshot(ctx);
        boolean enforced = LicenseManager.enforcementOn();
        LicensePolicy.Decision d = LicensePolicy.decide(enforced, snap.state, action, count, limit);
        if (!d.allowed) {
            Ui.toast(ctx, LicensePolicy.messageUr(d, snap.state));
        }
        return d.allowed;
    }

    public static boolean checkWrite(Context ctx) {
        return check(ctx, LicensePolicy.Action.GENERIC_WRITE, 0, 0);
    }

    /** Trial-aware invoice counter.  Reads current bills count and limit from
     *  the active Entitlement (falling back to LicensePolicy defaults). */
    public static boolean checkInvoice(MainActivity m) {
        LicenseManager.Snapshot s = LicenseManager.snapshot(m);
        long cur = (long) m.db.sum("SELECT COUNT(*) FROM bills");
        int limit = (s.entitlement != null) ? s.entitlement.limitInvoices : LicensePolicy.DEFAULT_TRIAL_INVOICES;
        return check(m, LicensePolicy.Action.CREATE_INVOICE, cur, limit);
    }

    /** Trial-aware customer/supplier counter.  Both share the customer limit. */
    public static boolean checkParty(MainActivity m, boolean isCustomer) {
        LicenseManager.Snapshot s = LicenseManager.snapshot(m);
        String table = isCustomer ? "customers" : "suppliers";
        long cur = (long) m.db.sum("SELECT COUNT(*) FROM " + table);
        int limit = (s.entitlement != null) ? s.entitlement.limitCustomers : LicensePolicy.DEFAULT_TRIAL_CUSTOMERS;
        return check(m, LicensePolicy.Action.CREATE_CUSTOMER, cur, limit);
    }

    /** Trial-aware product counter.  Reads COUNT(*) FROM products, compares to
     *  Entitlement.limitProducts (falling back to DEFAULT_TRIAL_PRODUCTS). */
    public static boolean checkProduct(MainActivity m) {
        LicenseManager.Snapshot s = LicenseManager.snapshot(m);
        long cur = (long) m.db.sum("SELECT COUNT(*) FROM products");
        int limit = (s.entitlement != null) ? s.entitlement.limitProducts : LicensePolicy.DEFAULT_TRIAL_PRODUCTS;
        return check(m, LicensePolicy.Action.CREATE_PRODUCT, cur, limit);
    }

    /** The blocking screen shown when an action is closed in the current license state. */
    public static View restrictedView(final MainActivity ctx, String action) {
        LicenseManager.snapshot(ctx);
        LinearLayout p = Ui.page(ctx);
        p.addView(Ui.text(ctx, Str.t("ui.license.required"), 21, Ui.RED, true));
        LinearLayout c = Ui.compactCard(ctx);
        c.addView(Ui.text(ctx, LicenseManager.statusLineUr(ctx), 16, Ui.INK, true));
        c.addView(Ui.small(ctx, "«" + action + Str.t("dialog.is.closed.in.this.state")));
        Button a = Ui.bigButton(ctx, Str.t("ui.activate.license"), Ui.BLUE);
        a.setOnClickListener(v -> ctx.push(new MainActivity.SF() { public View create(MainActivity m) {
            return LicenseScr.create(m); } }, Str.t("ui.license")));
        c.addView(a);
        Button w = Ui.bigButton(ctx, Str.t("ui.license.wa.btn"), Ui.GREEN);
        w.setOnClickListener(v -> LicenseScr.openWhatsApp(ctx));
        c.addView(w);
        Button b = Ui.bigButton(ctx, Str.t("ui.back.2"), Ui.GREY);
        b.setOnClickListener(v -> ctx.back());
        c.addView(b);
        p.addView(c);
        return Ui.scroll(ctx, p);
    }


    /** DB-layer hook called by SkyDb mutating methods.  Throws
     *  IllegalStateException with the reason string when the write
     *  should not land, so the calling UI can show it.
     *
     *  Writes to appSettings (and a null table name) are exempt.
     */
    public static void enforceDbWrite(Context ctx, SkyDb db, String tableName, boolean isMutating) {
        if (!LicenseManager.enforcementOn()) return;
        if (SkyDb.HOOKS_OFF) return;
        if (tableName == null || tableName.equals("appSettings")) return;
        LicenseManager.Snapshot snap = LicenseManager.snapshot(ctx);

        // Hard expired / blocked / suspended → reject all mutations.
        if (LicensePolicy.isRestricted(snap.state)) {
            throw new IllegalStateException(
                LicensePolicy.messageUr(new LicensePolicy.Decision(false, "restricted"), snap.state));
        }
        // During trial, new rows in counted tables are capped.
        if (snap.state == LicenseState.TRIAL_ACTIVE && isMutating && db != null) {
            if ("bills".equals(tableName)) {
                long cur = (long) db.sum("SELECT COUNT(*) FROM bills");
                int limit = (snap.entitlement != null) ? snap.entitlement.limitInvoices : 0;
                LicensePolicy.Decision d = LicensePolicy.decide(true, snap.state,
                        LicensePolicy.Action.CREATE_INVOICE, cur, limit);
                if (!d.allowed) throw new IllegalStateException(LicensePolicy.messageUr(d, snap.state));
            } else if ("customers".equals(tableName) || "suppliers".equals(tableName)) {
                long cur = (long) db.sum("SELECT COUNT(*) FROM " + tableName);
                int limit = (snap.entitlement != null) ? snap.entitlement.limitCustomers : 0;
                LicensePolicy.Decision d = LicensePolicy.decide(true, snap.state,
                        LicensePolicy.Action.CREATE_CUSTOMER, cur, limit);
                if (!d.allowed) throw new IllegalStateException(LicensePolicy.messageUr(d, snap.state));
            } else if ("products".equals(tableName)) {
                long cur = (long) db.sum("SELECT COUNT(*) FROM products");
                int limit = (snap.entitlement != null) ? snap.entitlement.limitProducts : 0;
                LicensePolicy.Decision d = LicensePolicy.decide(true, snap.state,
                        LicensePolicy.Action.CREATE_PRODUCT, cur, limit);
                if (!d.allowed) throw new IllegalStateException(LicensePolicy.messageUr(d, snap.state));
            }
        }
    }
}
