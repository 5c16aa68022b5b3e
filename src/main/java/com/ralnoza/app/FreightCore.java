package com.ralnoza.app;

/**
 * Freight charge model: whether the freight is added to the bill, paid by
 * the shop, or not used at all. Android-free; money is converted to and from
 * integer paisa.
 */
public final class FreightCore {
    private FreightCore() {}

    public static final String NONE = "none";
    public static final String IN_BILL = "in_bill";
    public static final String SHOP_PAYS = "shop_pays";

    /** The freight row's Urdu label. */
    public static final String LABEL_UR = "کرایہ";
    /** The mark shown when the shop pays the freight. */
    public static final String MARK_UR = "کرایہ: دکاندار کی طرف سے";

    /** Unknown/null → {@link #NONE}: an unrecognised mode never adds a
     *  charge to the bill. */
    public static String norm(String mode) {
        // Anything other than the two known modes, including null, is NONE.
        return IN_BILL.equals(mode) || SHOP_PAYS.equals(mode) ? mode : NONE;
    }

    /** Rupees to paisa, rounded. */
    public static long paisaOf(double rupees) {
        // Rounding rather than truncating keeps a product such as 1998.9999… at 1999 paisa.
        return Math.round(rupees * 100.0);
    }

    public static double rupeesOf(long paisa) {
        return paisa / 100.0;
    }

    /**
     * The grand total: the subtotal plus the freight charge, which is added
     * only in the in_bill mode.
     */
    public static double grandTotal(double subtotal, String mode, double billChargeRupees) {
        // Only in_bill adds the charge: 1000 + 150 = 1150. shop_pays and none return the subtotal.
        return subtotal + (IN_BILL.equals(norm(mode)) ? billChargeRupees : 0.0);
    }

    /** An expense is created only when the shop pays a positive amount and
     *  the option is ticked; in_bill never posts an expense. */
    public static boolean shouldCreateExpense(String mode, long shopPaysPaisa, boolean tickChecked) {
        // All three conditions must hold; zero or negative paisa never posts an expense.
        return SHOP_PAYS.equals(norm(mode)) && shopPaysPaisa > 0 && tickChecked;
    }

    /** Whether the bill shows a freight line: in_bill with a non-zero amount. */
    public static boolean showLine(String mode, long inBillPaisa) {
        // Any non-zero amount shows the line, including a negative one.
        return IN_BILL.equals(norm(mode)) && inBillPaisa != 0L;
    }

    /** Whether the shop-pays mark is shown. */
    public static boolean showMark(String mode) {
        return SHOP_PAYS.equals(norm(mode));
    }
}
