/*
 * Receives one entry as a JSON string in an intent extra and parses it into this activity's
 * fields. It may then ask for an app lock PIN or a Roles passcode, and shows a confirmation page
 * chosen by the entry's type. Sale, purchase, receipt, payment and labour entries are matched by
 * name against customers, suppliers, active products, active raw materials or labour accounts.
 * When the party is unknown, the page offers to create it and then rebuilds itself. Confirming
 * writes rows through SkyDb, calls Journal.reconcile, broadcasts the new record number back to the
 * sender when a positive local id came in, and replaces the page with a done screen. onCreate
 * fills every field that the later pages and insert methods read, so parsing must finish before
 * proceed runs.
 */
package com.ralnoza.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ‏موصولہ اندراج پیش نمائش۔
 *
 * ایجنٹ ایپ سے JSON میں آیا اندراج وصول کر کے تصدیقی صفحہ دکھاتا ہے، اور
 * تصدیق پر اصل ٹیبلوں میں اندراج کرتا ہے۔ وصولی اور ادائیگی دو الگ ٹیبلوں
 * میں ہیں (payments / supplierPayments)۔
 */
public class AgentEntryReceiverActivity extends Activity {

    /** ایجنٹ ایپ سے اندراج بھیجنے کا ایکشن۔ */
    public static final String ACTION = "com.ralnoza.agent.SEND_ENTRY";
    /**
     * Key of the string extra holding the entry JSON; a missing or whitespace-only value shows a
     * message and nothing else happens.
     */
    public static final String EXTRA_JSON = "entry_json";

    /**
     * Written to the origin column of the bill, supplier order and payment rows inserted here.
     * insertLabour also uses it to find and delete an earlier agent advance for the same worker
     * and day, so changing it would stop old agent advances from being replaced.
     */
    private static final String ORIGIN = "AI ایجنٹ";

    /**
     * Created in onCreate before any matching or insert; every query and write in this activity
     * goes through this one helper.
     */
    private SkyDb db;
    /**
     * Kept after parsing because entryDate and showConfirmLabour read the date field from it
     * later. It stays null when parsing fails, but then only the message page is shown and nothing
     * reads it.
     */
    private JSONObject entry;
    /** اندراج کا ڈیوائس نمبر (واپسی کے ساتھ لوٹانا ضروری)۔ */
    private long localId = 0;
    /**
     * optString defaults make each of these an empty string when its key is absent, so later
     * checks use isEmpty with no null test.
     */
    private String type = "", partyName = "", dictation = "", note = "", method = "";
    /**
     * paid is the amount the entry says was already paid or received. total is the sum of item
     * amounts built in onCreate, and moneyAmount falls back to it when paid is not positive.
     */
    private double paid = 0, total = 0;
    /**
     * Line items in JSON order; array elements that are not objects are skipped. showConfirm fills
     * matchId and matchName in place on these same objects, and the insert methods then read them.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * One parsed line of the entry plus the record it was matched to. matchId 0 means no match.
     * For sales, matchName holds the stored product name; for purchases, it holds the name as
     * sent.
     */
    private static class Item {
        String name = "";
        /**
         * amount is recomputed as qty times rate whenever both are positive, so a sent amount is
         * kept only when qty or rate is missing or not positive.
         */
        double qty = 0, rate = 0, amount = 0;
        String unit = "";
        long matchId = 0;
        String matchName = "";
    }

    /**
     * Sets currency and locale, then parses the extra and runs the gate. Each early return leaves
     * items and totals unset, which is harmless because no confirm page is reached after it.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A failure while reading the profile currency is ignored, so the page still opens with
        // whatever Ui.CUR already holds.
        try { Ui.CUR = Profile.currency(this); } catch (Exception ignored) {}
        Str.setLocale(Profile.language(this));
        db = new SkyDb(this);

        // A null intent is treated the same as a null or blank extra, which is a "no entry
        // received" message.
        String js = getIntent() != null ? getIntent().getStringExtra(EXTRA_JSON) : null;
        if (js == null || js.trim().isEmpty()) {
            showMessage(Str.t("dialog.no.entry.received"),
                    Str.t("dialog.no.entry.was.sent.from"));
            return;
        }
        // Malformed JSON stops here with a message, and no row is written.
        try { entry = new JSONObject(js); }
        catch (Exception e) {
            showMessage(Str.t("dialog.entry.could.not.be.read"),
                    Str.t("dialog.the.entry.sent.is.not"));
            return;
        }

        // ── فیلڈز کھینچیں ──
        localId = entry.optLong("local_id", 0);
        // The type decides the confirm page in proceed. An empty or unknown value leads to a
        // message that names it through typeUr.
        type = entry.optString("type", "");
        partyName = entry.optString("party", "").trim();
        dictation = entry.optString("dictation", "");
        note = entry.optString("note", "");
        method = entry.optString("payment_method", "");
        // A missing paid key gives 0, and then no linked payment row is written for sales or
        // purchases.
        paid = entry.optDouble("paid", 0);
        JSONArray arr = entry.optJSONArray("items");
        // Builds items and the running total in one pass; a missing items array leaves the list
        // empty and total at zero.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject jo = arr.optJSONObject(i);
            if (jo == null) continue;
            Item it = new Item();
            it.name = jo.optString("name", "").trim();
            it.qty = jo.optDouble("qty", 0);
            it.rate = jo.optDouble("rate", 0);
            it.amount = jo.optDouble("amount", 0);
            it.unit = jo.optString("unit", "");
            if (it.amount <= 0 && it.qty > 0 && it.rate > 0) it.amount = it.qty * it.rate;
            // تعداد اور ریٹ دونوں ہوں تو رقم انہی سے بنتی ہے
            if (it.qty > 0 && it.rate > 0) it.amount = it.qty * it.rate;
            items.add(it);
            // Example: qty 10, rate 250, sent amount 2000 gives amount 2500, because both factors
            // are positive. qty 0, rate 0, amount 1800 keeps 1800. total adds every amount as it
            // stands, including zero or negative ones when neither rule replaced them.
            total += it.amount;
        }

        // ── گیٹ: ایپ لاک / لاگ ان پاس ورڈ ──
        if (Profile.appLockEnabled(this)) showPinGate(true);
        else if (Roles.anyPass(db) && Roles.hasPass(db, 0)) showPinGate(false);
        else proceed();
    }

    /** گیٹ پاس ہونے کے بعد متعلقہ تصدیقی صفحہ */
    private void proceed() {
        // Called directly from onCreate when no gate applies, or from the unlock click after a
        // correct code. receipt and payment share the money page, and sale and purchase share the
        // item page.
        if ("receipt".equals(type) || "payment".equals(type)) showConfirmMoney();
        else if ("labour".equals(type)) showConfirmLabour();
        else if ("sale".equals(type) || "purchase".equals(type)) showConfirm();
        else showMessage(Str.t("dialog.this.type.cannot.be.received"),
                Str.t("dialog.from.the.agent.sale.purchase")
                        + typeUr(type) + Str.t("dialog.for.now.keep.it.saved"));
    }

    /**
     * Replaces the content with a passcode form. appLock picks between Profile's app PIN and
     * Roles.check for the same account onCreate tested. A wrong code only shows a toast and keeps
     * the form for another try; cancel finishes without writing anything.
     */
    private void showPinGate(final boolean appLock) {
        LinearLayout root = Ui.page(this);
        TextView t = Ui.text(this, "🔒 " + Str.t("ui.app.locked"), 22, Ui.BLUE, true); t.setGravity(Gravity.CENTER);
        root.addView(t);
        root.addView(Ui.label(this, Str.t("ui.enter.your.4.digit.passcode")));
        final EditText pin = new EditText(this); pin.setHint("••••");
        // Number class with the password variation gives a digit keypad and masks what is typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTextSize(26); pin.setGravity(Gravity.CENTER);
        root.addView(pin);
        Button ok = Ui.bigButton(this, Str.t("ui.unlock.2"), Ui.BLUE);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The trimmed text is passed to the checker, including an empty string when nothing
            // was typed.
            String got = pin.getText().toString().trim();
            boolean pass = appLock ? Profile.checkAppPin(AgentEntryReceiverActivity.this, got)
                    : Roles.check(db, 0, got);
            if (pass) proceed(); else Ui.toast(AgentEntryReceiverActivity.this, Str.t("ui.wrong.passcode.try.again"));
        }});
        root.addView(ok);
        Button x = Ui.bigButton(this, Str.t("ui.cancel"), Ui.GREY);
        x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        root.addView(x);
        setContentView(Ui.scroll(this, root));
    }

    // ════════════════════════════════════════════════════════════════
    // نام اور ملاپ
    // ════════════════════════════════════════════════════════════════

    private String typeUr(String t) {
        // Turns a type code into a localized label for display. null or empty becomes the unknown
        // label, and any other unlisted code is shown as sent.
        if ("sale".equals(t)) return Str.t("document.sale");
        if ("purchase".equals(t)) return Str.t("ui.purchase.3");
        if ("receipt".equals(t)) return Str.t("document.receipt");
        if ("payment".equals(t)) return Str.t("document.payment");
        if ("production".equals(t)) return Str.t("document.production");
        if ("labour".equals(t)) return Str.t("ui.labour");
        if ("expense".equals(t)) return Str.t("document.expense");
        if ("query".equals(t)) return Str.t("ui.query");
        return t == null || t.isEmpty() ? Str.t("ui.unknown") : t;
    }

    /**
     * Only cash, bank and online get a label; any other method, including an empty one, is shown
     * as a dash.
     */
    private String methodUr(String m) {
        if ("cash".equals(m)) return Str.t("ui.cash");
        if ("bank".equals(m)) return Str.t("document.bank");
        if ("online".equals(m)) return Str.t("ui.online");
        return "—";
    }

    /** نام کے موازنے سے ممکنہ ریکارڈ تلاش کریں؛ نہ ملے تو 0۔ */
    private long matchParty(String tableName, String given) {
        // A blank name returns 0 at once, so callers treat it as not found and offer creation.
        // tableName comes from the callers here: customers, suppliers or labourAccounts.
        if (given == null || given.trim().isEmpty()) return 0;
        String g = given.trim();
        // پہلے مکمل میچ
        for (SkyDb.Row r : db.query("SELECT id,name FROM " + tableName)) {
            // The exact, case-insensitive pass runs over the whole table first. An exact name late
            // in the table therefore wins over a partial match earlier in it.
            if (r.s("name").trim().equalsIgnoreCase(g)) return r.id;
        }
        // پھر نرم میچ
        for (SkyDb.Row r : db.query("SELECT id,name FROM " + tableName)) {
            String n = r.s("name").trim();
            // Blank stored names are skipped, because an empty string is contained in every input
            // and would match anything.
            if (!n.isEmpty() && (n.contains(g) || g.contains(n))) return r.id;
        }
        return 0;
    }

    /**
     * Returns a one-element array holding the product id, or 0 when nothing matches. Only active
     * products are searched, and each pass tries both the name and nameUr columns.
     */
    private long[] matchProduct(String given) {
        if (given == null || given.trim().isEmpty()) return new long[]{0};
        String g = given.trim();
        // پہلے name یا nameUr پر مکمل میچ
        for (SkyDb.Row r : db.query("SELECT id,name,nameUr FROM products WHERE isActive=1")) {
            if (r.s("name").trim().equalsIgnoreCase(g)
                    || r.s("nameUr").trim().equalsIgnoreCase(g))
                return new long[]{r.id};
        }
        // نرم موازنے میں مصنوعات پر اُردو نام بھی آزمائے جاتے ہیں
        for (SkyDb.Row r : db.query("SELECT id,name,nameUr FROM products WHERE isActive=1")) {
            String n = r.s("name").trim(), u = r.s("nameUr").trim();
            if ((!n.isEmpty() && (n.contains(g) || g.contains(n)))
                    || (!u.isEmpty() && (u.contains(g) || g.contains(u))))
                return new long[]{r.id};
        }
        return new long[]{0};
    }

    /**
     * Same two-pass rule as matchParty, but it reads only active raw materials and only their name
     * column.
     */
    private long matchMaterial(String given) {
        if (given == null || given.trim().isEmpty()) return 0;
        String g = given.trim();
        for (SkyDb.Row r : db.query("SELECT id,name FROM rawMaterials WHERE isActive=1")) {
            if (r.s("name").trim().equalsIgnoreCase(g)) return r.id;
        }
        for (SkyDb.Row r : db.query("SELECT id,name FROM rawMaterials WHERE isActive=1")) {
            String n = r.s("name").trim();
            if (!n.isEmpty() && (n.contains(g) || g.contains(n))) return r.id;
        }
        return 0;
    }

    private Long bankAccountId() {
        // Cash, empty or unknown methods return null, so callers leave accountId out of the
        // payment row.
        if (!"bank".equals(method) && !"online".equals(method)) return null;
        // For bank or online it takes the active account with the lowest id. It still returns null
        // when no active account exists.
        SkyDb.Row r = db.one("SELECT id FROM bankAccounts WHERE isActive=1 ORDER BY id LIMIT 1");
        return r != null ? Long.valueOf(r.id) : null;
    }

    // ════════════════════════════════════════════════════════════════
    // فروخت/خریداری کی تصدیق اور اندراج
    // ════════════════════════════════════════════════════════════════
    private void showConfirm() {
        // لائسنس کے بغیر اندراج نہیں
        if (!LicenseGuard.mayWrite(this)) {
            // The license check comes before matching, so an install without write rights sees the
            // policy message and never gets a confirm or create button.
            LicenseManager.Snapshot snap = LicenseManager.snapshot(this);
            showMessage(Str.t("ui.license.required"),
                    LicensePolicy.messageUr(new LicensePolicy.Decision(false, "restricted"),
                            snap.state));
            return;
        }
        // proceed sends only sale or purchase here, so false means purchase. Sales match customers
        // and products, while purchases match suppliers and raw materials.
        final boolean isSale = "sale".equals(type);
        // Held in a one-element array so the click listeners can read it through a final
        // reference.
        final long[] partyId = {matchParty(isSale ? "customers" : "suppliers", partyName)};

        // اشیاء کے مطابقاتی ناموں کی جانچ کریں
        boolean allItemsOk = true;
        // Every item is matched before the page is built, and one unmatched item is enough to
        // disable confirm.
        for (Item it : items) {
            if (isSale) {
                long[] matched = matchProduct(it.name);
                it.matchId = matched[0];
                if (it.matchId > 0) {
                    // The name is read back so the bill line stores the catalogue spelling rather
                    // than the sent text. If the row is gone, it falls back to the sent name.
                    SkyDb.Row r = db.one("SELECT name FROM products WHERE id=?", String.valueOf(it.matchId));
                    it.matchName = r != null ? r.s("name") : it.name;
                } else allItemsOk = false;
            } else {
                it.matchId = matchMaterial(it.name);
                it.matchName = it.name;
                if (it.matchId == 0) allItemsOk = false;
            }
        }

        LinearLayout root = Ui.page(this);
        root.addView(Ui.text(this, Str.t("ui.new.entry.from.the.ai"), 22, Ui.BLUE, true));
        root.addView(Ui.chip(this, Str.t("ui.source.ai.agent.mobile.app")));
        root.addView(Ui.chip(this, Str.t("ui.firm") + Firms.label(this)));
        root.addView(Ui.text(this, Str.t("ui.type.2") + typeUr(type), 18, Ui.GREY, false));
        root.addView(Ui.label(this, (isSale ? Str.t("ui.customer") : Str.t("ui.supplier")) + ": " + (partyName.isEmpty() ? "—" : partyName)));
        // With no party match, the page shows this warning and the bottom bar gets a create button
        // in place of confirm.
        if (partyId[0] == 0) {
            root.addView(Ui.text(this, Str.t("ui.this") + (isSale ? Str.t("ui.customer") : Str.t("ui.supplier")) + Str.t("ui.was.not.found.in.your"), 16, Ui.RED, true));
        } else {
            // The balance shown is the party's outstanding before this entry is recorded.
            double bal = isSale ? db.customerBalance(partyId[0]) : db.supplierBalance(partyId[0]);
            root.addView(Ui.small(this, Str.t("ui.current.outstanding") + Ui.money(bal)));
        }

        // اشیاء
        root.addView(Ui.sectionHeader(this, Str.t("ui.section.items")));
        for (Item it : items) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.label(this, it.name));
            c.addView(Ui.small(this, Str.t("ui.quantity.4") + Ui.num(it.qty) + (it.unit.isEmpty() ? "" : " " + it.unit)
                    + Str.t("ui.rate.2") + Ui.money(it.rate) + Str.t("ui.amount") + Ui.money(it.amount)));
            if (isSale) {
                // Match status is shown only for sale items. An unmatched purchase material still
                // disables confirm, with only the general warning below.
                c.addView(Ui.small(this, it.matchId > 0
                        ? Str.t("ui.found.in.list") + it.matchName
                        : Str.t("ui.this.item.was.not.found")));
            }
            root.addView(c);
        }

        LinearLayout totals = Ui.card(this);
        totals.addView(Ui.label(this, Str.t("ui.total.amount") + Ui.money(total)));
        totals.addView(Ui.label(this, Str.t("document.paid.2") + Ui.money(paid) + "  (" + methodUr(method) + ")"));
        // Shown as total minus paid. For example, total 5000 with paid 2000 shows 3000, and an
        // overpayment shows a negative figure.
        totals.addView(Ui.label(this, Str.t("ui.outstanding") + Ui.money(total - paid)));
        // The today marker is added when the resolved date equals today; that includes the
        // fallback used for a missing or badly shaped date.
        totals.addView(Ui.small(this, Str.t("document.date.2") + Ui.fmtDate(entryDate()) + (entryDate().equals(SkyDb.today()) ? Str.t("ui.today") : "")));
        if (!note.isEmpty()) totals.addView(Ui.small(this, Str.t("ui.note.2") + note));
        if (!dictation.isEmpty()) totals.addView(Ui.small(this, Str.t("ui.original.dictation") + dictation));
        root.addView(totals);

        LinearLayout bRow = Ui.bottomBar(this);
        Button cancel = Ui.barButton(this, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        bRow.addView(cancel, Ui.barBtnLp(this));

        if (partyId[0] == 0) {
            Button create = Ui.barButton(this, Str.t(isSale ? "ui.create.new.customer.continue" : "ui.create.new.supplier.continue"), Ui.ORANGE);
            create.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // An empty party name cannot create a record; the toast leaves the page unchanged.
                if (partyName.isEmpty()) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.the.party.name.is.empty")); return; }
                ContentValues cv = new ContentValues();
                cv.put("name", partyName);
                // New customers get fixed values for type, phone and city, while new suppliers get
                // only an empty phone. Both get an empty note and the current timestamp.
                if (isSale) { cv.put("customerType", "دکاندار"); cv.put("phone", ""); cv.put("city", ""); }
                else { cv.put("phone", ""); }
                cv.put("note", ""); cv.put("createdAt", SkyDb.nowIso());
                try { db.insert(isSale ? "customers" : "suppliers", cv); }
                catch (Exception e) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.error") + Ui.userError(e)); return; }
                // Rebuilding runs matchParty again. The new row matches by its exact name, so the
                // page comes back with the confirm button, and the items are matched again too.
                showConfirm();
            }});
            bRow.addView(create, Ui.barBtnLp(this));
        } else {
            Button confirm = Ui.barButton(this, Str.t("ui.confirm.record"), Ui.BLUE);
            // Confirm needs every item matched and at least one item, so an entry with no items
            // cannot be recorded as a sale or purchase.
            confirm.setEnabled(allItemsOk && !items.isEmpty());
            confirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                try {
                    // The returned id is the bill id for a sale or the supplier order id for a
                    // purchase, and it is the number sent back and shown.
                    long id = isSale ? insertSale(partyId[0]) : insertPurchase(partyId[0]);
                    // A reconcile failure is swallowed, so an entry whose rows were written is
                    // still reported and shown as done.
                    try { Journal.reconcile(db); } catch (Exception ignored) {}
                    // The steps run in order: insert, reconcile, notify, then the done page. An
                    // exception from the insert skips all the later steps and shows a toast
                    // instead.
                    sendEntryResult(id);
                    showDone(isSale, id);
                } catch (Exception e) {
                    Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.could.not.record") + Ui.userError(e));
                }
            }});
            bRow.addView(confirm, Ui.barBtnLp(this));
            if (!allItemsOk) root.addView(Ui.text(this, Str.t("ui.some.items.were.not.found"), 15, Ui.RED, false));
        }
        setContentView(Ui.withBar(this, root, bRow));
    }

    // ════════════════════════════════════════════════════════════════
    // وصولی/ادائیگی کی تصدیق اور اندراج
    // ════════════════════════════════════════════════════════════════

    private double moneyAmount() {
        // Example: paid 0 with items totalling 1500 gives 1500, while paid 1200 gives 1200
        // whatever the items add up to.
        return paid > 0 ? paid : total;
    }

    private String entryDate() {
        String d = entry.optString("date", "");
        // A missing date, or one not shaped as four, two and two digits joined by hyphens, becomes
        // today's date.
        if (!d.matches("\\d{4}-\\d{2}-\\d{2}")) d = SkyDb.today();
        return d;
    }

    /**
     * Money counterpart of showConfirm. It has the same license check, party match and
     * create-then-rebuild flow, but uses one amount in place of item lines.
     */
    private void showConfirmMoney() {
        if (!LicenseGuard.mayWrite(this)) {
            LicenseManager.Snapshot snap = LicenseManager.snapshot(this);
            showMessage(Str.t("ui.license.required"),
                    LicensePolicy.messageUr(new LicensePolicy.Decision(false, "restricted"),
                            snap.state));
            return;
        }
        // proceed sends only receipt or payment here, so false means a payment to a supplier.
        final boolean isReceipt = "receipt".equals(type);
        final double amt = moneyAmount();
        final long[] partyId = {matchParty(isReceipt ? "customers" : "suppliers", partyName)};

        LinearLayout root = Ui.page(this);
        root.addView(Ui.text(this, Str.t("ui.new.entry.from.the.ai"), 22, Ui.BLUE, true));
        root.addView(Ui.chip(this, Str.t("ui.source.ai.agent.mobile.app")));
        root.addView(Ui.chip(this, Str.t("ui.firm") + Firms.label(this)));
        root.addView(Ui.text(this, Str.t("ui.type.2") + typeUr(type), 18, Ui.GREY, false));
        root.addView(Ui.label(this, (isReceipt ? Str.t("ui.customer") : Str.t("ui.supplier")) + ": " + (partyName.isEmpty() ? "—" : partyName)));

        if (partyId[0] == 0) {
            root.addView(Ui.text(this, Str.t("ui.this") + (isReceipt ? Str.t("ui.customer") : Str.t("ui.supplier")) + Str.t("ui.was.not.found.in.your"), 16, Ui.RED, true));
        } else {
            // Example: current outstanding 8000 and amount 3000 shows 5000 after this entry;
            // supplier balances are reduced the same way.
            double curBal = isReceipt ? db.customerBalance(partyId[0]) : db.supplierBalance(partyId[0]);
            root.addView(Ui.small(this, Str.t("ui.current.outstanding") + Ui.money(curBal)
                    + Str.t("ui.after.this.entry") + Ui.money(curBal - amt)));
        }

        LinearLayout c = Ui.card(this);
        c.addView(Ui.label(this, Str.t("ui.amount.5") + Ui.money(amt) + "  (" + methodUr(method) + ")"));
        c.addView(Ui.small(this, Str.t("document.date.2") + Ui.fmtDate(entryDate()) + (entryDate().equals(SkyDb.today()) ? Str.t("ui.today") : "")));
        if (!note.isEmpty()) c.addView(Ui.small(this, Str.t("ui.note.2") + note));
        if (!dictation.isEmpty()) c.addView(Ui.small(this, Str.t("ui.original.dictation") + dictation));
        root.addView(c);

        // The warning is shown together with a disabled confirm button, so a zero or negative
        // amount cannot be recorded.
        if (amt <= 0) root.addView(Ui.text(this, Str.t("ui.the.amount.is.zero.or"), 15, Ui.RED, true));

        LinearLayout bRow = Ui.bottomBar(this);
        Button cancel = Ui.barButton(this, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        bRow.addView(cancel, Ui.barBtnLp(this));

        if (partyId[0] == 0) {
            Button create = Ui.barButton(this, Str.t(isReceipt ? "ui.create.new.customer.continue" : "ui.create.new.supplier.continue"), Ui.ORANGE);
            create.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (partyName.isEmpty()) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.the.party.name.is.empty")); return; }
                ContentValues cv = new ContentValues();
                cv.put("name", partyName);
                if (isReceipt) { cv.put("customerType", "دکاندار"); cv.put("phone", ""); cv.put("city", ""); }
                else cv.put("phone", "");
                cv.put("note", ""); cv.put("createdAt", SkyDb.nowIso());
                try { db.insert(isReceipt ? "customers" : "suppliers", cv); }
                catch (Exception e) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.error") + Ui.userError(e)); return; }
                // Rebuilds the page after creating the party, which now matches by exact name and
                // shows confirm.
                showConfirmMoney();
            }});
            bRow.addView(create, Ui.barBtnLp(this));
        } else {
            Button confirm = Ui.barButton(this, Str.t("ui.confirm.record"), Ui.BLUE);
            confirm.setEnabled(amt > 0);
            confirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                try {
                    // Receipts go to payments with a customerId, and payments go to
                    // supplierPayments with a supplierId.
                    long id = isReceipt ? insertReceipt(partyId[0], amt) : insertPayment(partyId[0], amt);
                    try { Journal.reconcile(db); } catch (Exception ignored) {}
                    sendEntryResult(id);
                    // The three-argument showDone labels the record as a receipt or a payment
                    // rather than a bill.
                    showDone(isReceipt, id, true);
                } catch (Exception e) {
                    Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.could.not.record") + Ui.userError(e));
                }
            }});
            bRow.addView(confirm, Ui.barBtnLp(this));
        }
        setContentView(Ui.withBar(this, root, bRow));
    }

    /** وصولی — payments ٹیبل میں جاتی ہے۔ */
    private long insertReceipt(long customerId, double amount) {
        // The payments row carries no billId, so the receipt stands alone rather than being linked
        // to a bill. The amount is the value shown on the confirm page.
        ContentValues p = new ContentValues();
        p.put("customerId", customerId);
        p.put("amountPkr", amount);
        Long aid = bankAccountId();
        if (aid != null) p.put("accountId", aid);
        p.put("paymentDate", entryDate());
        // The entry's note is used when present; otherwise a fixed agent-entry text is stored.
        p.put("note", note.isEmpty() ? "ایجنٹ اندراج — وصولی" : note);
        p.put("origin", ORIGIN);
        p.put("agentNote", dictation);
        p.put("createdAt", SkyDb.nowIso());
        return db.insert("payments", p);
    }

    /** ادائیگی — supplierPayments ٹیبل میں جاتی ہے۔ */
    private long insertPayment(long supplierId, double amount) {
        // Mirrors insertReceipt for suppliers, with the same account, date, note fallback and
        // origin rules.
        ContentValues p = new ContentValues();
        p.put("supplierId", supplierId);
        p.put("amountPkr", amount);
        Long aid = bankAccountId();
        if (aid != null) p.put("accountId", aid);
        p.put("paymentDate", entryDate());
        p.put("note", note.isEmpty() ? "ایجنٹ اندراج — ادائیگی" : note);
        p.put("origin", ORIGIN);
        p.put("agentNote", dictation);
        p.put("createdAt", SkyDb.nowIso());
        return db.insert("supplierPayments", p);
    }

    /**
     * بھیجنے والے ایجنٹ کو نئے نمبر کی خبر۔ بھیجنے میں ناکامی ہو تو خاموشی
     * سے جاری رہتا ہے۔
     */
    private void sendEntryResult(long systemNumber) {
        // Entries without a positive local_id get no result broadcast, because the receiver would
        // have nothing to match the result against.
        if (localId <= 0) return;
        try {
            Intent i = new Intent("com.ralnoza.agent.ENTRY_RESULT");
            // The explicit component targets a single receiver in the agent's package. Its extras
            // carry the sender's local id, the new record number and the entry type.
            i.setComponent(new ComponentName("com.ralnoza.agent",
                    "com.ralnoza.agent.EntryResultReceiver"));
            i.putExtra("entry_local_id", localId);
            i.putExtra("system_number", systemNumber);
            i.putExtra("entry_type", type);
            sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /**
     * Writes the bill header, then one billItems row per item, then an optional payment linked to
     * the bill. The header takes the parsed total, with discount and delivery set to zero.
     */
    private long insertSale(long customerId) {
        String date = entryDate();
        ContentValues bill = new ContentValues();
        bill.put("customerId", customerId);
        bill.put("billDate", date);
        bill.put("totalPkr", total);
        bill.put("discountPkr", 0.0);
        bill.put("deliveryByUs", 0);
        bill.put("deliveryRatePkr", 0.0);
        bill.put("deliveryCostPkr", 0.0);
        bill.put("note", note);
        SkyDb.Row cr = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(customerId));
        // The billing name comes from the stored customer row, and falls back to the sent party
        // name only if that row cannot be read.
        bill.put("billingName", cr != null ? cr.s("name") : partyName);
        bill.put("billingPhone", "");
        // نقد طریقہ اور پوری رقم ادا ہو تو نقد بل
        int isCash = "cash".equals(method) && total > 0 && paid >= total ? 1 : 0;
        // Example: method cash, total 5000, paid 5000 gives 1. paid 4000, a bank method or a total
        // of 0 each give 0.
        bill.put("isCash", isCash);
        bill.put("origin", ORIGIN);
        bill.put("agentNote", dictation);
        bill.put("createdAt", SkyDb.nowIso());
        // billId links the item rows and the optional payment below to this bill.
        long billId = db.insert("bills", bill);

        for (Item it : items) {
            ContentValues bi = new ContentValues();
            bi.put("billId", billId);
            // Confirm is enabled only when every item matched, so this product id is positive
            // whenever a sale gets here.
            bi.put("productId", it.matchId);
            bi.put("productName", it.matchName);
            bi.put("pricePkr", it.rate);
            // The item quantity is stored in the bags column.
            bi.put("bags", it.qty);
            // lineTotal is the item's amount, so the lines add up to the bill total.
            bi.put("lineTotal", it.amount);
            bi.put("discountPct", 0.0);
            bi.put("discountPkr", 0.0);
            bi.put("freeBags", 0.0);
            db.insert("billItems", bi);
        }
        // فوری وصولی ادائیگی کی صورت میں لنک شدہ وصولی رسید
        if (paid > 0) {
            // Example: a 5000 bill with paid 2000 adds a 2000 payments row carrying the billId,
            // and the bill's totalPkr stays 5000.
            ContentValues p = new ContentValues();
            p.put("customerId", customerId);
            p.put("billId", billId);
            p.put("amountPkr", paid);
            Long aid = bankAccountId();
            if (aid != null) p.put("accountId", aid);
            p.put("paymentDate", date);
            p.put("note", "ایجنٹ اندراج کے ساتھ وصولی");
            p.put("origin", ORIGIN);
            p.put("agentNote", dictation);
            p.put("createdAt", SkyDb.nowIso());
            db.insert("payments", p);
        }
        return billId;
    }

    /**
     * Writes a supplier order and one order line per item. Each matched material with a positive
     * quantity also gets a raw material receipt, and a positive paid adds a supplier payment
     * linked by orderId.
     */
    private long insertPurchase(long supplierId) {
        String date = entryDate();
        ContentValues ord = new ContentValues();
        ord.put("supplierId", supplierId);
        ord.put("orderDate", date);
        ord.put("totalPkr", total);
        ord.put("note", note);
        SkyDb.Row sr = db.one("SELECT name FROM suppliers WHERE id=?", String.valueOf(supplierId));
        ord.put("billingName", sr != null ? sr.s("name") : partyName);
        ord.put("billingPhone", "");
        ord.put("origin", ORIGIN);
        ord.put("agentNote", dictation);
        ord.put("createdAt", SkyDb.nowIso());
        long orderId = db.insert("supplierOrders", ord);

        for (Item it : items) {
            ContentValues oi = new ContentValues();
            oi.put("orderId", orderId);
            oi.put("materialId", it.matchId);
            // Unlike bill lines, the order line keeps the name as sent rather than a stored
            // material name.
            oi.put("itemName", it.name);
            oi.put("qtyValue", it.qty);
            // An empty unit becomes the localized pieces label. The receipt below reads the same
            // value back from oi, so the order line and receipt agree on the unit.
            oi.put("qtyUnit", it.unit.isEmpty() ? Str.t("document.pcs") : it.unit);
            oi.put("pricePerUnit", it.rate);
            oi.put("lineTotal", it.amount);
            db.insert("supplierOrderItems", oi);
            // مادّہ ملا ہو تو خام مال کی وصولی بھی درج کریں
            if (it.matchId > 0 && it.qty > 0) {
                // The whole material row is read so qtyToKg has the material's own fields when
                // converting the quantity to kilograms.
                SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(it.matchId));
                // If the material row cannot be read, the order line is still written but no
                // receipt is made for it.
                if (rm != null) {
                    ContentValues rr = new ContentValues();
                    rr.put("materialId", it.matchId);
                    rr.put("supplierOrderId", orderId);
                    rr.put("receiptDate", date);
                    rr.put("qtyValue", it.qty);
                    rr.put("qtyUnit", oi.getAsString("qtyUnit"));
                    rr.put("weightKg", db.qtyToKg(rm, it.qty, oi.getAsString("qtyUnit")));
                    rr.put("note", "");
                    rr.put("createdAt", SkyDb.nowIso());
                    db.insert("rawMaterialReceipts", rr);
                }
            }
        }
        // Same rule as sales: a positive paid adds a supplierPayments row tied to this order,
        // dated on the entry date.
        if (paid > 0) {
            ContentValues p = new ContentValues();
            p.put("supplierId", supplierId);
            p.put("orderId", orderId);
            p.put("amountPkr", paid);
            Long aid = bankAccountId();
            if (aid != null) p.put("accountId", aid);
            p.put("paymentDate", date);
            p.put("note", "ایجنٹ اندراج کے ساتھ ادائیگی");
            p.put("origin", ORIGIN);
            p.put("agentNote", dictation);
            p.put("createdAt", SkyDb.nowIso());
            db.insert("supplierPayments", p);
        }
        return orderId;
    }

    // ════════════════════════════════════════════════════════════════
    // لیبر کی تصدیق اور اندراج
    // ════════════════════════════════════════════════════════════════
    private void showConfirmLabour() {
        // Same license check as the other confirm pages, done before any matching or write.
        if (!LicenseGuard.mayWrite(this)) {
            LicenseManager.Snapshot snap = LicenseManager.snapshot(this);
            showMessage(Str.t("ui.license.required"),
                    LicensePolicy.messageUr(new LicensePolicy.Decision(false, "restricted"),
                            snap.state));
            return;
        }
        // Same rule as entryDate: a missing or badly shaped date falls back to today.
        String date = entry.optString("date", "");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) date = SkyDb.today();
        final String workDate = date;
        double bags = 0, manRate = 0;
        // Bags sum the qty of every item, and the rate is the first positive item rate. Example:
        // items of qty 100 rate 0 and qty 50 rate 12 give 150 bags at rate 12.
        for (Item it : items) { bags += it.qty; if (manRate <= 0 && it.rate > 0) manRate = it.rate; }

        final long[] labourId = {matchParty("labourAccounts", partyName)};
        double rate = manRate;
        if (labourId[0] > 0) {
            // The worker's stored ratePerBag is used only when no item gave a positive rate; the
            // negated comparison also treats NaN as missing.
            SkyDb.Row lr = db.one("SELECT ratePerBag FROM labourAccounts WHERE id=?", String.valueOf(labourId[0]));
            if (lr != null) { double pr = lr.d("ratePerBag"); if (!(rate > 0)) rate = pr; }
        }
        final double bagsF = bags, rateF = rate, advance = paid;
        // Example: 150 bags at 12 earns 1800. With no item rate and no stored rate, earnings show
        // 0.
        final double earned = bagsF * rateF;

        LinearLayout root = Ui.page(this);
        root.addView(Ui.text(this, Str.t("ui.new.entry.from.the.ai"), 22, Ui.BLUE, true));
        root.addView(Ui.chip(this, Str.t("ui.source.ai.agent.mobile.app")));
        root.addView(Ui.chip(this, Str.t("ui.firm") + Firms.label(this)));
        root.addView(Ui.text(this, Str.t("ui.type.labour.day.entry"), 18, Ui.GREY, false));
        root.addView(Ui.label(this, Str.t("document.worker.2") + (partyName.isEmpty() ? "—" : partyName)));
        if (labourId[0] == 0) {
            root.addView(Ui.text(this, Str.t("ui.this.worker.was.not.found"), 16, Ui.RED, true));
        }
        LinearLayout c = Ui.card(this);
        c.addView(Ui.label(this, Str.t("document.date.2") + workDate));
        c.addView(Ui.label(this, Str.t("ui.bags.made") + Ui.num(bagsF) + Str.t("ui.rate") + Ui.money(rateF) + Str.t("ui.earnings") + Ui.money(earned)));
        // The advance is the entry's paid value, shown only when it is positive.
        if (advance > 0) c.addView(Ui.label(this, Str.t("ui.advance.payment.today") + Ui.money(advance)));
        if (!note.isEmpty()) c.addView(Ui.small(this, Str.t("ui.note.2") + note));
        if (!dictation.isEmpty()) c.addView(Ui.small(this, Str.t("ui.original.dictation") + dictation));
        root.addView(c);
        // The warning pairs with a disabled confirm button, so a day with zero bags cannot be
        // recorded.
        if (bagsF <= 0) root.addView(Ui.text(this, Str.t("ui.the.bag.count.is.zero"), 15, Ui.RED, true));

        LinearLayout bRow = Ui.bottomBar(this);
        Button cancel = Ui.barButton(this, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        bRow.addView(cancel, Ui.barBtnLp(this));
        if (labourId[0] == 0) {
            Button create = Ui.barButton(this, Str.t("ui.create.new.worker.continue"), Ui.ORANGE);
            create.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (partyName.isEmpty()) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.the.worker.name.is.empty")); return; }
                ContentValues cv = new ContentValues();
                // The new worker is saved with the rate resolved above, so later entries for this
                // worker can fall back to it.
                cv.put("name", partyName); cv.put("phone", ""); cv.put("ratePerBag", rateF);
                cv.put("note", ""); cv.put("createdAt", SkyDb.nowIso());
                try { db.insert("labourAccounts", cv); }
                catch (Exception e) { Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.error") + Ui.userError(e)); return; }
                // Rebuilds after creation. The worker now matches by name, and the rate is
                // resolved again from the items or the stored value.
                showConfirmLabour();
            }});
            bRow.addView(create, Ui.barBtnLp(this));
        } else {
            Button confirm = Ui.barButton(this, Str.t("ui.confirm.record"), Ui.BLUE);
            // Only a positive bag count enables recording.
            confirm.setEnabled(bagsF > 0);
            confirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                try {
                    // The returned id is the labourDays row. That is the number sent back to the
                    // agent and shown on the inline done page.
                    long id = insertLabour(labourId[0], workDate, bagsF, rateF, advance);
                    try { Journal.reconcile(db); } catch (Exception ignored) {}
                    sendEntryResult(id);
                    LinearLayout done = Ui.page(AgentEntryReceiverActivity.this);
                    done.addView(Ui.text(AgentEntryReceiverActivity.this, Str.t("ui.entry.recorded"), 22, Ui.GREEN, true));
                    done.addView(Ui.label(AgentEntryReceiverActivity.this, Str.t("ui.labour.day.record.no") + id));
                    done.addView(Ui.small(AgentEntryReceiverActivity.this, Str.t("ui.source.ai.agent.the.original")));
                    Button ok = Ui.bigButton(AgentEntryReceiverActivity.this, Str.t("ui.close"), Ui.BLUE);
                    ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
                    done.addView(ok);
                    setContentView(Ui.scroll(AgentEntryReceiverActivity.this, done));
                } catch (Exception e) {
                    Ui.toast(AgentEntryReceiverActivity.this, Str.t("toast.could.not.record") + Ui.userError(e));
                }
            }});
            bRow.addView(confirm, Ui.barBtnLp(this));
        }
        setContentView(Ui.withBar(this, root, bRow));
    }

    /**
     * ایک دن کی کاریگر حاضری + اسی دن کی پیشگی۔
     */
    private long insertLabour(long labourId, String workDate, double bags,
                              double rate, double advance) {
        // دوبارہ ریکارڈ = پرانا دن ہٹاؤ (ڈبل گنتی نہ ہو)
        db.deleteWhere("labourDays", "labourId=? AND workDate=?",
                String.valueOf(labourId), workDate);
        // Always marked present, with bags and rate as resolved on the confirm page; earnings are
        // not stored on this row.
        ContentValues ld = new ContentValues();
        ld.put("labourId", labourId);
        ld.put("workDate", workDate);
        ld.put("present", 1);
        ld.put("bagsProduced", bags);
        ld.put("ratePerBag", rate);
        ld.put("note", note);
        ld.put("createdAt", SkyDb.nowIso());
        // rec is read before the advance insert, so the id returned is the labour day row, not the
        // payment.
        long rec = db.insert("labourDays", ld);
        // The advance is written to labourPayments dated on the work day. It replaces an earlier
        // agent advance of that day; a hand-entered payment stays.
        if (advance > 0) {
            // Example: sending the same day twice with advance 500 and then 700 leaves one 700
            // agent advance. If the second send has no advance, this block is skipped and the
            // earlier agent advance stays.
            db.deleteWhere("labourPayments", "labourId=? AND paymentDate=? AND origin=?",
                    String.valueOf(labourId), workDate, ORIGIN);
            ContentValues p = new ContentValues();
            p.put("labourId", labourId);
            p.put("amountPkr", advance);
            p.put("paymentDate", workDate);
            p.put("note", note.isEmpty() ? "ایجنٹ اندراج — پیشگی" : note);
            p.put("origin", ORIGIN);
            p.put("agentNote", dictation);
            p.put("createdAt", SkyDb.nowIso());
            db.insert("labourPayments", p);
        }
        return rec;
    }

    /**
     * Done page for money entries; the label reads receipt or payment according to isReceipt, and
     * close finishes the activity.
     */
    private void showDone(boolean isReceipt, long id, boolean isMoney) {
        LinearLayout done = Ui.page(this);
        done.addView(Ui.text(this, Str.t("ui.entry.recorded"), 22, Ui.GREEN, true));
        done.addView(Ui.label(this, (isReceipt ? Str.t("document.receipt") : Str.t("document.payment")) + Str.t("ui.record.no") + id));
        done.addView(Ui.small(this, Str.t("ui.source.ai.agent.the.original")));
        Button ok = Ui.bigButton(this, Str.t("ui.close"), Ui.BLUE);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        done.addView(ok);
        setContentView(Ui.scroll(this, done));
    }

    /**
     * Done page for sales and purchases, labelled as bills or purchase with the header id.
     */
    private void showDone(boolean isSale, long id) {
        LinearLayout done = Ui.page(this);
        done.addView(Ui.text(this, Str.t("ui.entry.recorded"), 22, Ui.GREEN, true));
        done.addView(Ui.label(this, (isSale ? Str.t("ui.bills") : Str.t("ui.purchase.3")) + Str.t("ui.record.no") + id));
        done.addView(Ui.small(this, Str.t("ui.source.ai.agent.the.original")));
        Button ok = Ui.bigButton(this, Str.t("ui.close"), Ui.BLUE);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        done.addView(ok);
        setContentView(Ui.scroll(this, done));
    }

    /**
     * Final page with only a close button. It is used for missing or unreadable input, unsupported
     * types and license refusal, and none of those paths writes to the database.
     */
    private void showMessage(String title, String body) {
        LinearLayout root = Ui.page(this);
        root.addView(Ui.text(this, title, 21, Ui.RED, true));
        root.addView(Ui.text(this, body, 17, Ui.GREY, false));
        Button ok = Ui.bigButton(this, Str.t("ui.close"), Ui.BLUE);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});
        root.addView(ok);
        setContentView(Ui.scroll(this, root));
    }
}
