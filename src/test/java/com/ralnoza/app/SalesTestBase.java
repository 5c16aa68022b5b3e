package com.ralnoza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;

import java.time.Duration;

/** Sales, purchase and stock tests: items and parties entered through their own screens. */
public abstract class SalesTestBase extends MmScTestBase {

    @Before public void resetScreens() { SaveGuard.end(null); HomeScr.viewMode = 0; }

    /** Lets the save guard's 1.5 s timer and other delayed posts run. */
    protected void later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    /** Taps the n-th (0-based) text view whose whole text is the words. */
    protected void tapNth(String words, int n) {
        int i = 0;
        for (View v : views(top()))
            if (v instanceof TextView && words.equals(((TextView) v).getText().toString().trim()) && i++ == n) { tap(v); return; }
        throw new AssertionError("not on screen: " + words + " #" + n + "\n---\n" + screen());
    }

    protected void stockTab() { tap(exact(t("document.stock"), true)); }

    protected void homeTab() { tap(exact(t("ui.section.home"), true)); }

    /** Stock tab → Add product → name, price, opening stock, and the unit pair when given. */
    protected SkyDb.Row newProduct(String name, String code, String price, String opening,
                                   String unit, String unit2, String conv) {
        stockTab();
        if (exact(t("ui.add.first.product"), false) != null) tapButton(t("ui.add.first.product"));
        else tapButton(t("ui.add.new.product"));
        type(t("ui.item.name"), name);
        if (unit != null) {
            tapButton(t("ui.unit.select"));
            tap(find(t("ui.primary.unit").replace(":", "").trim()));
            tapExact(UnitUi.rowLabel(a.db, unit));
            if (unit2 != null) {
                tap(find(t("ui.secondary.unit").replace(":", "").trim()));
                tapExact(UnitUi.rowLabel(a.db, unit2));
                type("0.0", conv);
            }
            tapButton(t("unit.save"));
        }
        type(t("ui.sale.price.per.unit"), price);
        tapNth(t("document.stock"), 1);
        type(t("ui.opening.stock.quantity"), opening);
        if (code != null) {
            tapExact(t("v3121.more.options"));
            type(t("ui.item.code.barcode.optional"), code);
        }
        tapButton(t("ui.save.5"));
        later();
        return a.db.one("SELECT * FROM products WHERE nameUr=?", name);
    }

    /** In a sale form: the customer field → Add New Party → name → Save. */
    protected void newCustomerInForm(String name) {
        tap(find(t("ui.type.the.customer.s.name")));
        tap(find(t("ui.add.new.party")));
        type(t("ui.name"), name);
        tapButton(t("ui.save.3"));
    }

    /** In a sale form: Add Item → pick the item → quantity (and unit) → Save. */
    protected void addSaleLine(String item, String qty, String unit) {
        tapButton(t("ui.add.item"));
        tapExact(item);
        if (unit != null) {
            tap(find(t("ui.unit.3")));
            pickItem(UnitUi.rowLabel(a.db, unit));
        }
        type(t("document.quantity"), qty);
        tapButton(t("ui.txn.save"));
    }

    /** Home → Parties → New party → customer or supplier → name (and phone) → Save. */
    protected SkyDb.Row newParty(boolean customer, String name, String phone) {
        later();
        homeTab();
        tapButton(t("ui.parties"));
        tapButton(t("ui.new.party.2"));
        pickItem(t(customer ? "ui.new.customer" : "ui.new.supplier"));
        type(t("ui.name"), name);
        if (phone != null) type(t("ui.phone.number"), phone);
        tapButton(t("ui.save.4"));
        later();
        HomeScr.viewMode = 0;
        return a.db.one("SELECT * FROM " + (customer ? "customers" : "suppliers") + " WHERE name=?", name);
    }

    /** Menu → a group → a row. */
    protected void menu(String group, String row) {
        menuTab();
        if (group != null && exact(t(row), false) == null) tapExact(t(group));
        tapExact(t(row));
    }

    /** Closes whatever dialogs are showing, as the back key would. */
    protected void closeDialogs() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        idle();
    }

    /** Resin (a raw material) and its supplier Karim Mills, entered through their forms. */
    protected void resinAndSupplier() {
        newParty(false, "Karim Mills", null);
        stockTab();
        tapButton(t("ui.add.first.raw.material"));
        type(t("ui.raw.material.name.e.g"), "Resin");
        type(t("ui.pack.price.rupees"), "5000");
        type(t("ui.pack.weight"), "50");
        tapButton(t("ui.save.5"));
        later();
    }

    /** On an open sale form: the customer, then Paint 1L and Brush with their quantities. */
    protected void paintAndBrushFor(String customer, String paintQty, String brushQty) {
        tapButton(t("ui.select.customer"));
        pickItem(customer);
        tapButton(t("ui.add.item"));
        pickItem("Paint 1L");
        tapButton(t("ui.add.item"));
        pickItem("Brush");
        type(t("ui.quantity.2"), 0, paintQty);
        type(t("ui.quantity.2"), 1, brushQty);
    }

    /** On an open purchase form: the supplier Karim Mills and one line of Resin. */
    protected void resinLineFromKarim(String qty) {
        tapButton(t("ui.select.supplier"));
        pickItem("Karim Mills");
        tapButton(t("ui.add.item"));
        tapExact("Resin");
        type(t("document.quantity"), qty);
        tapButton(t("ui.txn.save"));
    }
}
