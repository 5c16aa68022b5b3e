package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.function.Consumer;

/**
 * Shared inline-"add new" helpers. A master record (party, item, material,
 * account, location) can be created inside the screen where it's being
 * picked, then handed straight back to the caller's pick callback.
 */
public final class InlineAdd {
    private InlineAdd() {}

    /**
     * Gets the pick callback so the add flow can hand the new record's id and name straight back
     * to the original picker.
     */
    public interface AddCb { void onAdd(ContractorScr.PickCb picked); }

    /** Row with a "+" button on the right, used where a pick field sits. */
    public static LinearLayout rowWithPlus(final MainActivity a, Button picker, final View.OnClickListener onPlus) {
        LinearLayout ln = Ui.row(a);
        // A weight of 1 lets the picker take all width the fixed 48x40 dp "+" button leaves.
        picker.setLayoutParams(Ui.lpW(1.0F));
        ln.addView(picker);
        Button plus = Ui.smallButton(a, "+", Ui.BLUE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 40));
        lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        plus.setLayoutParams(lp);
        plus.setContentDescription(Str.t("ha.add.new"));
        plus.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
            // onPlus runs through Ui.safe, the same wrapper used for the dialog save callback.
            Ui.safe(a, new Runnable() { @Override public void run() { onPlus.onClick(v); } });
        }});
        ln.addView(plus);
        return ln;
    }

    /** Name-only quick-add dialog — shared by every entity that only needs a name. */
    public static void nameDialog(final MainActivity a, String title, final Consumer<String> done) {
        final LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText et = Ui.input(a, Str.t("ui.item.name"), false);
        box.addView(et);
        new AlertDialog.Builder(a)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(Str.t("ui.save.3"), (d, w) -> {
                // The name is trimmed, so whitespace-only input counts as empty.
                final String nm = et.getText().toString().trim();
                // The positive button closes the dialog even on this early return, so an empty
                // name just drops the quick-add.
                if (nm.isEmpty()) { Ui.toast(a, Str.t("ui.item.name")); return; }
                Ui.safe(a, () -> done.accept(nm));
            })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** Creates a product and returns id + name to the caller. */
    public static void createProductInline(final MainActivity a, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm);
            // The same name goes into nameUr until it is edited separately.
            cv.put("nameUr", nm);
            cv.put("pricePkr", (Integer)0); cv.put("purchasePricePkr", (Integer)0);
            cv.put("unit", "");
            cv.put("isPrivate", (Integer)0); cv.put("isActive", (Integer)1);
            cv.put("sortOrder", (Integer)0); cv.put("createdAt", SkyDb.nowIso());
            long id = a.db.insert("products", cv);
            cb.onPick(id, nm);
        });
    }

    /** Creates a raw material and returns id + name to the caller. */
    public static void createMaterialInline(final MainActivity a, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm); cv.put("packPricePkr", (Integer)0);
            cv.put("packWeightValue", (Integer)0); cv.put("packWeightUnit", "kg");
            cv.put("usageUnit", "kg"); cv.put("isActive", (Integer)1);
            cv.put("sortOrder", (Integer)0); cv.put("createdAt", SkyDb.nowIso());
            long id = a.db.insert("rawMaterials", cv);
            cb.onPick(id, nm);
        });
    }

    /** Creates a party (customer or supplier) inline and returns id + name. */
    public static void createPartyInline(final MainActivity a, final boolean isSupplier, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm); cv.put("phone", "");
            cv.put("isActive", (Integer)1); cv.put("createdAt", SkyDb.nowIso());
            // One dialog serves both parties. The flag only chooses the target table.
            long id = a.db.insert(isSupplier ? "suppliers" : "customers", cv);
            cb.onPick(id, nm);
        });
    }

    /** Creates an asset account, gives it code 9000 + id, and returns id + name. */
    public static void createAccountInline(final MainActivity a, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm); cv.put("type", "asset");
            cv.put("sortOrder", (Integer)90); cv.put("createdAt", SkyDb.nowIso());
            // The insert must come first because the code is derived from the new id. For example,
            // id 12 gives code "9012".
            long id = a.db.insert("accounts", cv);
            ContentValues cv2 = new ContentValues();
            cv2.put("code", String.valueOf(9000L + id));
            // A failed code update is swallowed. The account is still reported back, just without
            // a code.
            try { a.db.update("accounts", cv2, id); } catch (Exception ex) { /* ignore */ }
            cb.onPick(id, nm);
        });
    }

    /** Creates a bank account and returns id + name. */
    public static void createBankAccountInline(final MainActivity a, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm); cv.put("openingBalancePkr", (Integer)0);
            cv.put("isActive", (Integer)1); cv.put("createdAt", SkyDb.nowIso());
            long id = a.db.insert("bankAccounts", cv);
            cb.onPick(id, nm);
        });
    }

    /** Creates a stock location and returns id + name. */
    public static void createLocationInline(final MainActivity a, final ContractorScr.PickCb cb) {
        nameDialog(a, Str.t("ha.add.new"), (final String nm) -> {
            ContentValues cv = new ContentValues();
            cv.put("name", nm); cv.put("isActive", (Integer)1); cv.put("isDefault", (Integer)0);
            cv.put("sortOrder", (Integer)0); cv.put("createdAt", SkyDb.nowIso());
            long id = a.db.insert("locations", cv);
            cb.onPick(id, nm);
        });
    }

    /**
     * Shows a single-pick dialog with an "+ Add new" row at the end, and an
     * optional "none" row at the top. Calls back with PickCb, or AddCb when
     * the user hits the add row.
     */
    public static void pickWithAdd(final MainActivity a, String title, final List<SkyDb.Row> rows,
                                   final String nameCol, final boolean allowNone,
                                   final ContractorScr.PickCb cb,
                                   final AddCb addCb) {
        // Item layout is [none?] + rows + add row. With 3 rows and allowNone, n = 5: index 0 is
        // none, 1..3 are rows, 4 is add.
        final int extra = allowNone ? 1 : 0;
        int n = rows.size() + extra + 1;
        final int addIdx = n - 1;
        String[] items = new String[n];
        for (int i = 0; i < extra; i++) items[i] = Str.t("cp.none");
        for (int i = 0; i < rows.size(); i++) items[i + extra] = rows.get(i).s(nameCol);
        items[addIdx] = "+ " + Str.t("ha.add.new");
        new AlertDialog.Builder(a)
            .setTitle(title)
            .setItems(items, (dlg, which) -> {
                // The add row is checked first. With no rows and no none row, addIdx is 0 and must
                // not be read as a data row.
                if (which == addIdx) { addCb.onAdd(cb); return; }
                // Choosing none reports id 0 and an empty name, so callers must treat 0 as
                // "nothing picked".
                if (allowNone && which == 0) { cb.onPick(0L, ""); return; }
                // Subtract the none offset to map the list position back to a row index.
                SkyDb.Row r = rows.get(which - extra);
                String idStr = r.s("id");
                long id = r.id;
                // Fall back to the "id" column when the row carries no id of its own
                if (id == 0L && idStr != null && !idStr.isEmpty()) {
                    // An id that won't parse leaves id at 0, the same value as the none pick.
                    try { id = Long.parseLong(idStr); } catch (Exception e) { /* ignore */ }
                }
                cb.onPick(id, r.s(nameCol));
            })
            .show();
    }
}
