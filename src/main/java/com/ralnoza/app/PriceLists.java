package com.ralnoza.app;

import java.util.List;

/**
 * Named product price lists, assignable to a party, plus POS sessions and
 * cash-up. A party's rate card price still wins; a price list only fills
 * items that have no rate-card price.
 */
class PriceLists {

    /** Suppliers use purchase lists; every other party uses sale lists. */
    static String kindForParty(String party) {
        // Any party other than "supplier", including null, gets sale lists.
        return "supplier".equals(party) ? "purchase" : "sale";
    }
    static String tableForParty(String party) {
        return "supplier".equals(party) ? "suppliers" : "customers";
    }

    /** The ACTIVE price list assigned to this party, or null if none / list
     *  missing / inactive / wrong kind (purchase list on a customer etc.). */
    static SkyDb.Row partyList(SkyDb db, String party, long partyId) {
        if (partyId <= 0) return null;
        // The table name is joined into the SQL, but tableForParty only ever returns "suppliers"
        // or "customers".
        SkyDb.Row p = db.one("SELECT priceListId FROM " + tableForParty(party) + " WHERE id=?", String.valueOf(partyId));
        // A priceListId of 0 or less means the party has no list.
        if (p == null || p.l("priceListId") <= 0) return null;
        SkyDb.Row pl = db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(p.l("priceListId")));
        if (pl == null || pl.l("isActive") != 1) return null;
        // A list of the other kind is ignored rather than used.
        if (!kindForParty(party).equals(pl.s("kind"))) return null;
        return pl;
    }

    /** A priceListItems price for this item on the party's assigned list, or
     *  null (no list / list inactive / item not on it). */
    static Double listPrice(SkyDb db, String party, long partyId, long productId) {
        if (productId <= 0) return null;
        SkyDb.Row pl = partyList(db, party, partyId);
        if (pl == null) return null;
        SkyDb.Row item = db.one("SELECT * FROM priceListItems WHERE listId=? AND productId=?",
                String.valueOf(pl.id), String.valueOf(productId));
        return item == null ? null : item.d("pricePkr");
    }

    /** Default price for an item: rate card > price list > null. */
    static Double resolve(SkyDb db, String party, long partyId, long productId) {
        // The rate card is checked first; the list price is used only when it returns null.
        Double rc = RateCardUi.partyPrice(db, party, partyId, productId);
        if (rc != null) return rc;
        return listPrice(db, party, partyId, productId);
    }

    /* ===================== Lists — admin (PriceListsScr/PriceListEditScr) ===================== */

    static List<SkyDb.Row> lists(SkyDb db, String kind) {
        // The default list comes first, then lists in id order.
        return db.query("SELECT * FROM priceLists WHERE kind=? ORDER BY isDefault DESC, id", kind);
    }

    static List<SkyDb.Row> items(SkyDb db, long listId) {
        return db.query("SELECT * FROM priceListItems WHERE listId=? ORDER BY id", String.valueOf(listId));
    }

    static long saveList(SkyDb db, long id, String name, String kind, boolean isDefault, boolean isActive) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("name", name); v.put("kind", kind);
        v.put("isDefault", isDefault ? 1 : 0); v.put("isActive", isActive ? 1 : 0);
        // createdAt is set only when the list is inserted; an update keeps the original value.
        if (id > 0) db.update("priceLists", v, id);
        else { v.put("createdAt", SkyDb.nowIso()); id = db.insert("priceLists", v); }
        // This runs after the insert, so the new id is known and excluded. Unticking default does
        // not promote another list, so a kind can have no default.
        if (isDefault) {
            /* exactly one default per kind */
            android.content.ContentValues off = new android.content.ContentValues();
            off.put("isDefault", 0);
            db.getWritableDatabase().update("priceLists", off, "kind=? AND id<>?",
                new String[]{ kind, String.valueOf(id) });
        }
        return id;
    }

    static void setItemPrice(SkyDb db, long listId, long productId, double price) {
        SkyDb.Row existing = db.one("SELECT * FROM priceListItems WHERE listId=? AND productId=?",
                String.valueOf(listId), String.valueOf(productId));
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("pricePkr", price);
        if (existing != null) db.update("priceListItems", v, existing.id);
        else { v.put("listId", listId); v.put("productId", productId); db.insert("priceListItems", v); }
    }

    static void removeItem(SkyDb db, long itemRowId) {
        db.deleteWhere("priceListItems", "id=?", String.valueOf(itemRowId));
    }

    static void deleteList(SkyDb db, long listId) {
        // Items are removed before the list so none are left pointing at the deleted id. A party
        // still assigned to it gets null from partyList.
        db.deleteWhere("priceListItems", "listId=?", String.valueOf(listId));
        db.deleteWhere("priceLists", "id=?", String.valueOf(listId));
    }

    /* ===================== POS sessions + cash-up ===================== */

    /** Display label for a session. */
    static String sessionLabel(long sessionId) { return "POS-" + sessionId; }

    static SkyDb.Row openSessionRow(SkyDb db) {
        // If more than one session is open, the newest by id is returned.
        return db.one("SELECT * FROM posSessions WHERE status='open' ORDER BY id DESC LIMIT 1");
    }

    static long openSession(SkyDb db, String openedBy, long openingPaisa) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("openedBy", openedBy == null ? "" : openedBy);
        v.put("openedAt", SkyDb.nowIso());
        v.put("openingPaisa", openingPaisa); v.put("status", "open");
        // The closing fields start as empty strings and 0, not null.
        v.put("closedBy", ""); v.put("closedAt", ""); v.put("countedPaisa", 0L); v.put("note", "");
        return db.insert("posSessions", v);
    }

    static void closeSession(SkyDb db, long sessionId, String closedBy, long countedPaisa) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("status", "closed"); v.put("closedBy", closedBy == null ? "" : closedBy);
        v.put("closedAt", SkyDb.nowIso()); v.put("countedPaisa", countedPaisa);
        db.update("posSessions", v, sessionId);
    }

    static List<SkyDb.Row> sessions(SkyDb db) {
        return db.query("SELECT * FROM posSessions ORDER BY id DESC");
    }

    static List<SkyDb.Row> sessionBills(SkyDb db, long sessionId) {
        return db.query("SELECT * FROM bills WHERE posSessionId=? ORDER BY id", String.valueOf(sessionId));
    }

    /** Cash received in this session: every payment row with no account,
     *  across this session's bills, so a split bill's cash leg counts too. */
    static long sessionCashPaisa(SkyDb db, long sessionId) {
        long cashPaisa = 0;
        for (SkyDb.Row b : sessionBills(db, sessionId)) {
            for (SkyDb.Row p : db.query("SELECT * FROM payments WHERE billId=?", String.valueOf(b.id))) {
                // A null or 0 accountId counts as cash. Amounts are converted per payment, so
                // every leg is rounded to whole paisa.
                if (p.isNull("accountId") || p.l("accountId") == 0) cashPaisa += paisaOf(p.d("amountPkr"));
            }
        }
        return cashPaisa;
    }

    static long expectedPaisa(SkyDb db, SkyDb.Row session) {
        // e.g. opening 100000 + cash 250050 = 350050 paisa expected.
        return session.l("openingPaisa") + sessionCashPaisa(db, session.id);
    }

    /** Positive = over (cash-up result greater than expected), negative =
     *  short, zero = balanced. */
    static long variancePaisa(SkyDb db, SkyDb.Row session) {
        // e.g. counted 349000 − expected 350050 = −1050, i.e. 10.50 short.
        return session.l("countedPaisa") - expectedPaisa(db, session);
    }

    /** Rupees to whole paisa, rounded with Math.round. */
    static long paisaOf(double pkr) { return Math.round(pkr * 100); }

    /** A zero total matches only an empty tender list; otherwise the list
     *  must be non-empty, every tender positive, and the sum equal to the
     *  total. */
    static boolean tenderMatches(long[] tenderPkr, long totalPkr) {
        // Example: {300, 200} matches 500, while {500, 0} fails because a zero tender is rejected.
        if (totalPkr == 0) return tenderPkr == null || tenderPkr.length == 0;
        if (tenderPkr == null || tenderPkr.length == 0) return false;
        long sum = 0;
        for (long t : tenderPkr) { if (t <= 0) return false; sum += t; }
        return sum == totalPkr;
    }
}
