package com.ralnoza.app;

/**
 * Central role permission matrix. Screens ask RoleMatrix whether a role has a capability.
 *
 *   OWNER  — everything.
 *   SALES  — dashboard, parties (view + edit), bills, POS, receipts, item view, orders, estimates.
 *   STORE  — dashboard, items (view + edit), stock, production, locations, purchase register,
 *            and the manufacturing work-order capabilities view/BOM/preview/confirm/adjust/
 *            jobwork/cost.
 */
public class RoleMatrix {
    // Roles.
    public static final int OWNER = 0;
    // Capabilities.
    public static final int DASHBOARD = 0;
    /**
     * Roles and capabilities share values: SALES and STORE equal PARTIES and PARTIES_EDIT, and
     * OWNER equals DASHBOARD. Only their argument position in can() tells them apart.
     */
    public static final int SALES = 1;          // sales role
    public static final int STORE = 2;          // store role
    public static final int BILLS = 3;
    public static final int POS = 4;
    public static final int RECEIPTS = 5;
    public static final int ITEMS_VIEW = 6;
    public static final int ITEMS_EDIT = 7;
    public static final int PARTIES = 1;
    public static final int PARTIES_EDIT = 2;
    public static final int ORDERS = 8;
    public static final int ESTIMATES = 9;
    public static final int RETURNS = 10;
    public static final int RECENT = 11;
    public static final int PURCHASES_VIEW = 12;
    public static final int PURCHASES_EDIT = 13;
    public static final int STOCK = 14;
    public static final int PRODUCTION = 15;
    public static final int LOCATIONS = 16;
    public static final int LABOUR = 17;
    public static final int EXPENSES = 18;
    public static final int OTHER_INCOME = 19;
    public static final int ACCOUNTING = 20;
    public static final int REPORTS = 21;
    public static final int BANK = 22;
    public static final int CHEQUES = 23;
    public static final int SETTINGS = 24;
    public static final int BACKUP = 25;
    public static final int DELETE_FIN = 26;      // delete financial rows
    // Manufacturing capabilities.
    public static final int MFG2_VIEW = 27;
    public static final int MFG2_BOM = 28;
    public static final int MFG2_PREVIEW = 29;
    public static final int MFG2_CONFIRM = 30;
    public static final int MFG2_ADJUST = 31;
    public static final int MFG2_REVERSE = 32;
    public static final int MFG2_JOBWORK = 33;
    public static final int MFG2_REPORTS = 34;
    public static final int MFG2_SETTINGS = 35;
    public static final int MFG2_COST = 36;
    // Number of capabilities.
    public static final int FCOUNT = 37;

    /**
     * One row per role 0..2. New capabilities must stay below FCOUNT, and a new role needs another
     * row plus a wider bound in can().
     */
    private static final boolean[][] grants = new boolean[3][FCOUNT];

    static {
        // Owner gets every capability below FCOUNT, including ones added later.
        for (int c = 0; c < FCOUNT; c++) grants[OWNER][c] = true; // owner does everything

        // Capabilities not listed stay false, so SALES has no returns, purchases or accounting.
        int[] sales = {DASHBOARD, PARTIES, PARTIES_EDIT, BILLS, POS, RECEIPTS, ITEMS_VIEW, ORDERS, ESTIMATES};
        for (int c : sales) grants[SALES][c] = true;

        int[] store = {DASHBOARD, ITEMS_VIEW, ITEMS_EDIT, STOCK, PRODUCTION, LOCATIONS, PURCHASES_VIEW};
        for (int c : store) grants[STORE][c] = true;
        // Manufacturing: STORE gets view/BOM/preview/confirm/adjust/jobwork/cost
        // but not reverse, reports or settings.
        int[] mfgStore = {MFG2_VIEW, MFG2_BOM, MFG2_PREVIEW, MFG2_CONFIRM, MFG2_ADJUST, MFG2_JOBWORK, MFG2_COST};
        // MFG2_REVERSE, MFG2_REPORTS and MFG2_SETTINGS remain owner-only.
        for (int c : mfgStore) grants[STORE][c] = true;
    }

    public static boolean can(int role, int cap) {
        // An out-of-range role or capability returns false instead of throwing.
        if (cap < 0 || cap >= FCOUNT || role < 0 || role > 2) return false;
        return grants[role][cap];
    }

    /**
     * Any role other than SALES or STORE gets the owner label.
     */
    public static String nameUr(int role) {
        return Str.t(role == SALES ? "ui.role.sales"
                : role == STORE ? "ui.role.store" : "ui.role.owner");
    }

    /** Localized summary of what a role can access. */
    public static String scopeUr(int role) {
        // These are fixed texts, not built from grants, so they must be kept in step with the
        // matrix by hand.
        if (role == SALES) return Str.t("ui.dashboard.parties.bills.receipts.pos");
        if (role == STORE) return Str.t("ui.dashboard.items.stock.production.locations");
        return Str.t("ui.everything.including.purchases.accounting.settings");
    }
}
