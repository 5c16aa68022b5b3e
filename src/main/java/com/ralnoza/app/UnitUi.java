/*
 * Builds the unit-of-measure controls and screens, and each one turns a pick into a unit code. The
 * searchable picker (pickUnit) and the inline field (buildField) both list UnitModel.library
 * entries filtered by matches, and both offer addUnitDialog, which saves a new unit and passes its
 * code back through PickCb. openUnitScreen shows UnitScreen.build in a full-screen dialog; that
 * screen edits copies of the caller's one-element primary, secondary and rate arrays and writes
 * them back only on Save, then runs paint and close. addUnitRow converts a line item's quantity
 * and rate when its unit changes, and the library and settings screens read and write units and
 * settings through SkyDb.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Unit-of-measure UI: the unit configuration screen, the searchable unit
 * picker, the in-row unit chooser and the unit library / settings screens.
 * Every pick returns a unit CODE and a shown NAME resolves from a code.
 */
public class UnitUi {

    /**
     * Shared colours: TEAL for add rows and the unit screen's top bar, SAVE_BLUE for the Save
     * button, PANEL_BG for the inline list under a field, FIELD_BORDER for the field outline, INK
     * for ordinary row text.
     */
    public static final int TEAL = Color.parseColor("#0979A8");
    public static final int SAVE_BLUE = Color.parseColor("#1688FB");
    public static final int PANEL_BG = Color.parseColor("#FAFAFA");
    public static final int FIELD_BORDER = Color.parseColor("#9098A6");
    public static final int CAPTION = Color.parseColor("#9D9CB6");
    public static final int INK = Color.parseColor("#202020");

    /** Turns a code into a shown label: "Name (CODE)", or just the code. */
    public static String rowLabel(SkyDb db, String code) {
        // A null or empty code means no unit, so the label is blank. For a unit whose name is
        // "Kilogram" and code "KG" the label is "Kilogram (KG)"; when the name equals the code,
        // only "KG" is shown rather than "KG (KG)".
        if (code == null || code.isEmpty()) return "";
        String name = UnitModel.nameOf(db, code);
        return name.equals(code) ? code : name + " (" + code + ")";
    }

    /**
     * Receives the chosen unit code; pickUnit passes "" when its "none" row is chosen.
     */
    public interface PickCb { void onPick(String code); }

    /**
     * Case-insensitive substring match against either the name or the code, so "kg" finds a unit
     * coded "KG". A null or empty query matches every unit. Locale.US keeps lower-casing
     * independent of the device language.
     */
    private static boolean matches(UnitModel.U u, String query) {
        if (query == null || query.isEmpty()) return true;
        String q = query.toLowerCase(Locale.US);
        return u.name.toLowerCase(Locale.US).contains(q)
                || u.code.toLowerCase(Locale.US).contains(q);
    }

    /**
     * Loads the library once, then `render` rebuilds the rows on every keystroke from that same
     * list. The row order is always the add row, then the "none" row if allowNone is set, then the
     * units that match the search.
     */
    public static void pickUnit(final MainActivity act, String title, final boolean allowNone,
                                String currentCode, final PickCb cb) {
        final List<UnitModel.U> units = UnitModel.library(act.db);
        LinearLayout box = Ui.col(act);
        box.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
        final EditText search = Ui.input(act, Str.t("ui.unit.search.hint"), false);
        box.addView(search);
        final LinearLayout rows = Ui.col(act);
        ScrollView sv = new ScrollView(act);
        sv.addView(rows);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 300)));
        // One-element arrays let the anonymous listeners reach the dialog and the render Runnable,
        // which are assigned only after those listeners are created.
        final AlertDialog[] dlgRef = {null};
        final Runnable[] render = {null};
        render[0] = new Runnable() {
            @Override public void run() {
                rows.removeAllViews();
                TextView add = rowText(act, "+ " + Str.t("ui.unit.add"), TEAL, true);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The add dialog opens on top of the picker. A successful save closes the
                        // picker and hands the new code straight to the caller, as if it had been
                        // picked from the list.
                        addUnitDialog(act, new PickCb() {
                            @Override public void onPick(String code) {
                                // dlgRef is filled only after the first render has built these
                                // rows, hence the null check.
                                if (dlgRef[0] != null) dlgRef[0].dismiss();
                                cb.onPick(code);
                            }
                        });
                    }
                });
                rows.addView(add);
                if (allowNone) {
                    TextView none = rowText(act, Str.t("unit.none"), INK, false);
                    none.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (dlgRef[0] != null) dlgRef[0].dismiss();
                            // An empty code tells the caller that no unit was chosen.
                            cb.onPick("");
                        }
                    });
                    rows.addView(none);
                }
                // The search text is trimmed so that a stray trailing space does not filter every
                // unit out.
                String q = search.getText().toString().trim();
                for (final UnitModel.U u : units) {
                    if (!matches(u, q)) continue;
                    TextView row = rowText(act, rowLabel(act.db, u.code), INK, false);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (dlgRef[0] != null) dlgRef[0].dismiss();
                            cb.onPick(u.code);
                        }
                    });
                    rows.addView(row);
                }
            }
        };
        // Only afterTextChanged matters. The whole list is rebuilt on each edit.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) { render[0].run(); }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        });
        // Fills the list before the dialog is shown, so it opens populated with no filter applied.
        render[0].run();
        // Cancel has no listener, so dismissing the dialog this way calls no callback.
        dlgRef[0] = new AlertDialog.Builder(act).setTitle(title).setView(box)
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /**
     * One padded text row shared by every list here, giving each row the same tall touch target.
     */
    private static TextView rowText(MainActivity act, String text, int color, boolean bold) {
        TextView row = Ui.text(act, text, 15, color, bold);
        row.setPadding(Ui.dp(act, 8), Ui.dp(act, 13), Ui.dp(act, 8), Ui.dp(act, 13));
        return row;
    }

    /**
     * Collects a name and a code and passes the raw text to UnitModel.addUnit. The standard
     * AlertDialog closes on either button, so after a failed save the user sees the generic error
     * toast and has to open the dialog again. cb may be null when the caller needs no follow-up.
     */
    public static void addUnitDialog(final MainActivity act, final PickCb cb) {
        final SkyDb db = act.db;
        LinearLayout box = Ui.col(act);
        box.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
        final EditText name = Ui.input(act, Str.t("ui.unit.name.lbl"), false);
        final EditText code = Ui.input(act, Str.t("ui.unit.code.lbl"), false);
        box.addView(Ui.label(act, Str.t("ui.unit.name.lbl")));
        box.addView(name);
        box.addView(Ui.label(act, Str.t("ui.unit.code.lbl")));
        box.addView(code);
        new AlertDialog.Builder(act).setTitle(Str.t("ui.unit.add")).setView(box)
                .setPositiveButton(Str.t("unit.save"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Ui.safe(act, new Runnable() {
                            @Override public void run() {
                                // A null result means nothing was saved. Any other result is
                                // treated as the stored code and is what the callback receives.
                                String saved = UnitModel.addUnit(db, name.getText().toString(),
                                                                 code.getText().toString());
                                if (saved == null) {
                                    Ui.toast(act, Str.t("unit.err.generic"));
                                    return;
                                }
                                if (cb != null) cb.onPick(saved);
                            }
                        });
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /**
     * primary, secondary and conv are in/out one-element arrays. UnitScreen writes them only when
     * Save succeeds, and paint is run after that write.
     */
    public static void openUnitScreen(final MainActivity act, final String[] primary,
                                      final String[] secondary, final double[] conv,
                                      final Runnable paint) {
        // Shown over the calling form, which stays as it is: a pushed screen would rebuild the
        // form on return and lose what was typed there, units included.
        final android.app.Dialog dlg = new android.app.Dialog(act,
                android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // The back arrow, Cancel and a successful Save all end by running this close Runnable,
        // which dismisses the dialog.
        dlg.setContentView(UnitScreen.build(act, primary, secondary, conv, paint, new Runnable() {
            @Override public void run() { dlg.dismiss(); }
        }));
        dlg.show();
    }

    // ── the reusable field: a text box + an inline panel under it ─────────
    // `holder[0]` carries the committed code — "" means none selected.
    static class Field {
        /**
         * The text box shows the name of the committed unit, not its code, and the user may also
         * type freely into it.
         */
        EditText et;
        /**
         * The dropdown list of units, kept hidden until the field is clicked, focused or typed in.
         */
        LinearLayout panel;
        // No-op until buildField assigns the real render.
        Runnable render = new Runnable() { @Override public void run() { } };
        /**
         * The caller's own array, so every pick written to holder[0] is visible to UnitScreen's
         * refresh and save without any copying back.
         */
        String[] holder;
    }

    // ── build the field: an editable text box + an inline panel under it ──
    // Clicking into it opens the list; typing filters it live.
    static Field buildField(final MainActivity act, final SkyDb db,
            final List<UnitModel.U> units, final String[] holder, final String hint,
            final Runnable[] refreshConv) {
        // The caller adds f.et and f.panel to its layout itself; this method only wires them
        // together.
        final Field f = new Field();
        f.holder = holder;
        f.et = Ui.input(act, hint, false);
        f.et.setSingleLine(true);
        // At least 44 dp tall, text centred vertically, drawn with a rounded border.
        f.et.setMinHeight(Ui.dp(act, 44));
        f.et.setGravity(Gravity.CENTER_VERTICAL);
        // UnitScreen replaces a null code with "" before this call, because isEmpty needs a
        // non-null code. The TextWatcher is not attached yet, so this initial text cannot open the
        // panel.
        f.et.setText(holder[0].isEmpty() ? "" : UnitModel.nameOf(db, holder[0]));
        f.et.setBackground(MainActivity.roundedBg(Color.WHITE, FIELD_BORDER, 6, act));
        f.panel = Ui.col(act);
        f.panel.setBackgroundColor(PANEL_BG);
        // Starts hidden so that only the committed name is visible until the user interacts with
        // the field.
        f.panel.setVisibility(View.GONE);
        f.render = new Runnable() {
            @Override public void run() {
                f.panel.removeAllViews();
                TextView add = rowText(act, "+ " + Str.t("ui.unit.add"), TEAL, true);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A unit added here is saved, so the field takes it.
                        addUnitDialog(act, new PickCb() {
                            @Override public void onPick(String code) {
                                // holder[0] is set before setText on purpose. The TextWatcher then
                                // sees the box matching the new code's name and does not re-render
                                // the panel just before it is hidden.
                                holder[0] = code;
                                f.et.setText(UnitModel.nameOf(db, code));
                                f.panel.setVisibility(View.GONE);
                                // refreshConv[0] is assigned only after both fields are built, so
                                // a pick made before then skips the refresh.
                                if (refreshConv[0] != null) refreshConv[0].run();
                            }
                        });
                    }
                });
                f.panel.addView(add);
                // Filter by the text box; but when the box shows the name of
                // the committed pick, the list shows every unit.
                String q = f.et.getText().toString().trim();
                // For example, with holder "KG" and the box still showing nameOf("KG"), committed
                // becomes true and every unit is listed rather than only those whose name contains
                // that text.
                boolean committed = false;
                for (UnitModel.U u : units) {
                    if (u.code.equals(holder[0]) && UnitModel.nameOf(db, u.code).equals(q)) {
                        committed = true;
                    }
                }
                for (final UnitModel.U u : units) {
                    // When nothing is committed, the trimmed box text filters by name or code, the
                    // same way as the picker's search.
                    if (!committed && !matches(u, q)) continue;
                    TextView row = rowText(act, rowLabel(db, u.code), Color.parseColor("#9F9F9F"), false);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // A pick commits the code, shows its name, closes the list and updates
                            // the conversion row, in the same order as the add path above.
                            holder[0] = u.code;
                            f.et.setText(UnitModel.nameOf(db, u.code));
                            f.panel.setVisibility(View.GONE);
                            if (refreshConv[0] != null) refreshConv[0].run();
                        }
                    });
                    f.panel.addView(row);
                }
            }
        };
        // A click always opens the list, even over a committed name. Focus and typing open it only
        // when the field looks unselected.
        f.et.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                f.render.run();
                f.panel.setVisibility(View.VISIBLE);
            }
        });
        // Opens the list on focus or typing, unless the box already shows the
        // name of the committed code.
        final Runnable openIfUnselected = new Runnable() {
            @Override public void run() {
                // A null code is treated as "no unit".
                String code = (holder[0] == null) ? "" : holder[0];
                // The field counts as unselected when no code is held or when the text differs
                // from the held unit's name. For example, with "KG" held, deleting one letter of
                // its name reopens the list, now filtered by what remains.
                boolean empty = code.isEmpty() || !f.et.getText().toString()
                        .equals(UnitModel.nameOf(db, code));
                if (empty) {
                    f.render.run();
                    f.panel.setVisibility(View.VISIBLE);
                }
            }
        };
        f.et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                // Only gaining focus matters; losing focus leaves the panel as it is.
                if (has) openIfUnselected.run();
            }
        });
        f.et.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // The focus check keeps text set by code, such as a pick made while the box is not
                // focused, from popping the list open.
                if (f.et.hasFocus()) openIfUnselected.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        });
        return f;
    }

    /**
     * Receives the unit code and its factor relative to the primary unit.
     */
    public interface FactorCb { void onUnit(String unit, double factor); }

    /**
     * Adds an in-row quantity-unit control to a line item: a "Choose: X"
     * button opens the unit picker; on change the quantity AND rate convert
     * in place and the caller's total refreshes.
     */
    public static void addUnitRow(final MainActivity act, final LinearLayout box, final long productId,
            final EditText qtyEt, final EditText rateEt, final Runnable onChange,
            final FactorCb onUnit, final String initialUnit, final double initialFactor) {
        // Adds nothing unless the product can be read and has a secondary unit, so single-unit
        // products get no control.
        final SkyDb db = act.db;
        SkyDb.Row row = null;
        try {
            // Any failure of the lookup leaves row null, and the method then returns without
            // adding a control.
            row = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        } catch (Exception e) { }
        if (row == null) return;
        final UnitModel.Pair pair = UnitModel.pairOf(row);
        // Only products with a secondary unit get a unit choice.
        if (!pair.hasSecondary()) return;
        final List<String> units = pair.units();
        // An initial unit that is not part of this product's pair falls back to the primary.
        final String[] curCode = new String[] {
                initialUnit != null && pair.isPairUnit(initialUnit) && !initialUnit.isEmpty()
                        ? initialUnit : pair.primary };
        // A positive initialFactor, such as one already stored on the line, wins. Otherwise the
        // pair's factor is used, and 1.0 when that is unknown.
        Double curFactor0 = UnitModel.factorToPrimary(pair, curCode[0]);
        final double[] curFactor = new double[] { (initialFactor > 0) ? initialFactor
                : (curFactor0 == null ? 1.0 : curFactor0) };
        // Reports the starting unit at once, so the caller holds a unit and factor even if the
        // user never opens the chooser.
        onUnit.onUnit(curCode[0], curFactor[0]);
        final Button btn = Ui.smallButton(act, Str.t("unit.choose") + ": " + curCode[0], Ui.GREY);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Labels are rebuilt on every click, so renamed units in the library show their
                // current names.
                String[] labels = new String[units.size()];
                for (int i = 0; i < units.size(); i++) labels[i] = rowLabel(db, units.get(i));
                new AlertDialog.Builder(act).setTitle(Str.t("unit.choose"))
                        .setItems(labels, new AlertDialog.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                String chosen = units.get(which);
                                Double nf = UnitModel.factorToPrimary(pair, chosen);
                                // A unit with no known factor is ignored, and quantity, rate and
                                // button stay as they were.
                                if (nf == null) return;
                                double qty = Ui.parse(qtyEt.getText().toString(), 0);
                                double rate = Ui.parse(rateEt.getText().toString(), 0);
                                // The quantity is first converted to primary units with the old
                                // factor, then divided by the new one; the rate moves the other
                                // way, so quantity times rate is unchanged. For example, qty 24 at
                                // factor 1 and rate 5, switching to factor 12, give qty 2 and rate
                                // 60, and the total stays 120. Blank or zero values parse to 0 and
                                // are left alone.
                                if (qty > 0 && curFactor[0] > 0)
                                    qtyEt.setText(Ui.num(qty * curFactor[0] / nf));
                                if (rate > 0 && curFactor[0] > 0)
                                    rateEt.setText(Ui.num(rate * nf / curFactor[0]));
                                // The state is updated only after both conversions, because they
                                // need the old factor.
                                curCode[0] = chosen;
                                curFactor[0] = nf;
                                onUnit.onUnit(chosen, nf);
                                btn.setText(Str.t("unit.choose") + ": " + chosen);
                                // Lets the caller recompute its total from the converted fields.
                                if (onChange != null) onChange.run();
                            }
                        }).show();
            }
        });
        box.addView(btn);
    }

    // ── Unit Library ───────────────────────────────────────────────────────
    public static class UnitLibraryScr {
        /**
         * Lists every library unit. Only units that UnitModel.isSeed rejects get a Delete button,
         * and fillH rebuilds the list after each delete or add.
         */
        public static View create(final MainActivity act) {
            final SkyDb db = act.db;
            LinearLayout root = Ui.page(act);
            root.addView(Ui.text(act, Str.t("ui.unit.library"), 20, Ui.BLUE, true));
            final LinearLayout list = Ui.col(act);
            root.addView(list);
            final Runnable[] fillH = {null};
            fillH[0] = new Runnable() { @Override public void run() {
                list.removeAllViews();
                for (final UnitModel.U u : UnitModel.library(db)) {
                    // Seed units are shown but cannot be deleted here.
                    final boolean mine = !UnitModel.isSeed(u.code);
                    LinearLayout card = Ui.card(act);
                    card.addView(Ui.text(act, rowLabel(db, u.code), 15, Ui.BLUE, false));
                    if (mine) {
                        final String code = u.code;
                        Button del = Ui.smallButton(act, Str.t("unit.delete"), Ui.RED);
                        del.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                Ui.confirm(act, Str.t("unit.delete"), code, new Ui.ConfirmCb() {
                                    @Override public void onYes() {
                                        // Removes the row from the unitLib table by code after
                                        // confirmation, then redraws the list from the library.
                                        db.getWritableDatabase().delete("unitLib", "code=?",
                                                new String[] { code });
                                        fillH[0].run();
                                    }
                                });
                            }
                        });
                        card.addView(del);
                    }
                    list.addView(card);
                }
            } };
            fillH[0].run();
            Button add = Ui.bigButton(act, Str.t("ui.unit.add"), Ui.GREEN);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    addUnitDialog(act, new PickCb() {
                        // A newly saved unit simply causes the list to be redrawn.
                        @Override public void onPick(String code) { fillH[0].run(); }
                    });
                }
            });
            root.addView(add);
            return Ui.scroll(act, root);
        }
    }

    // ── Unit Settings ──────────────────────────────────────────────────────
    public static class UnitSettingsScr {
        /**
         * Edits two settings, the quantity decimals and the negative-stock policy. Neither is
         * stored until Save is pressed.
         */
        public static View create(final MainActivity act) {
            final SkyDb db = act.db;
            LinearLayout root = Ui.page(act);
            root.addView(Ui.text(act, Str.t("unit.settings"), 20, Ui.BLUE, true));
            final EditText dec = Ui.input(act, Str.t("unit.qty.decimals"), true);
            // Defaults to "2" when the setting has never been saved.
            dec.setText(db.getSetting("unit.qtyDecimals", "2"));
            root.addView(Ui.label(act, Str.t("unit.qty.decimals")));
            root.addView(dec);
            // The chosen policy lives only in this array until Save, so choosing from the list
            // changes just the button label.
            final String[] pol = { db.getSetting("unit.negativeStock", "block") };
            final Button polBtn = Ui.smallButton(act, Str.t("unit.neg.stock") + ": " + polLabel(pol[0]), Ui.GREY);
            polBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // vals and labels share the same order, so the tapped index w maps directly to
                    // the stored value.
                    final String[] vals = { "allow", "warn", "block" };
                    String[] labels = { polLabel("allow"), polLabel("warn"), polLabel("block") };
                    new AlertDialog.Builder(act).setTitle(Str.t("unit.neg.stock"))
                            .setItems(labels, new AlertDialog.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    pol[0] = vals[w];
                                    polBtn.setText(Str.t("unit.neg.stock") + ": " + polLabel(pol[0]));
                                }
                            }).show();
                }
            });
            root.addView(Ui.label(act, Str.t("unit.neg.stock")));
            root.addView(polBtn);
            Button save = Ui.bigButton(act, Str.t("unit.save"), Ui.BLUE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Ui.safe(act, new Runnable() {
                    @Override public void run() {
                        String ds = dec.getText().toString().trim();
                        // A blank box stores "2"; any other text is stored as trimmed.
                        if (ds.isEmpty()) ds = "2";
                        db.setSetting("unit.qtyDecimals", ds);
                        db.setSetting("unit.negativeStock", pol[0]);
                        Ui.toast(act, Str.t("unit.saved"));
                        // Saving also leaves the screen.
                        act.back();
                    }
                }); }
            });
            root.addView(save);
            Button lib = Ui.bigButton(act, Str.t("ui.unit.library"), Ui.GREEN);
            lib.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Pushes the library screen onto the activity's screen stack.
                    act.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) { return UnitLibraryScr.create(a); }
                    });
                }
            });
            root.addView(lib);
            return Ui.scroll(act, root);
        }
        /**
         * "warn" and "block" have their own labels. Any other value, including null, shows the
         * "allow" label.
         */
        static String polLabel(String v) {
            if ("warn".equals(v)) return Str.t("unit.neg.warn");
            if ("block".equals(v)) return Str.t("unit.neg.block");
            return Str.t("unit.neg.allow");
        }
    }

    // ── the unit screen: a teal top bar, the primary and secondary unit
    // fields, the conversion row, and a Cancel / Save bar at the bottom.
    public static class UnitScreen {
        /**
         * Works on the copies pri and sec, so the caller's arrays change only on a successful
         * Save, while conv is read directly for the stored rate. The unit list is loaded once,
         * when the screen is built.
         */
        static View build(final MainActivity act, final String[] primary, final String[] secondary,
                          final double[] conv, final Runnable paint, final Runnable close) {
            final SkyDb db = act.db;
            final String[] pri = { primary[0] == null ? "" : primary[0] };
            final String[] sec = { secondary[0] == null ? "" : secondary[0] };
            final List<UnitModel.U> units = UnitModel.library(db);

            LinearLayout page = new LinearLayout(act);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(Color.WHITE);

            // Top bar: back arrow and the screen title in white.
            LinearLayout bar = new LinearLayout(act);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setBackgroundColor(TEAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setMinimumHeight(Ui.dp(act, 51));
            bar.setPadding(Ui.dp(act, 8), 0, Ui.dp(act, 8), 0);
            TextView back = Ui.text(act, "\u2190", 22, Color.WHITE, true);
            back.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6));
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { close.run(); }
            });
            bar.addView(back);
            TextView title = Ui.text(act, Str.t("ui.unit.screen.title"), 17, Color.WHITE, true);
            title.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
            title.setSingleLine(true);
            bar.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Scrolling body that fills the space between the bars.
            ScrollView sv = new ScrollView(act);
            // Makes the body fill the screen even when its content is short.
            sv.setFillViewport(true);
            LinearLayout root = Ui.col(act);
            root.setPadding(Ui.dp(act, 16), Ui.dp(act, 33), Ui.dp(act, 16), Ui.dp(act, 24));
            sv.addView(root, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 lets the body take the space left between the top bar and the
            // bottom bar, which keeps Cancel and Save at the bottom.
            page.addView(sv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            // Conversion: always '1 primary = rate secondary'.
            final LinearLayout convBox = Ui.col(act);
            final EditText rate = Ui.input(act, "0.0", true);
            final TextView convLine = Ui.text(act, "", 15, INK, false);
            // Build the two fields first so the refresher can close over them.
            final Runnable[] refreshConv = { null };
            // The hint reuses the unit label text with its colon removed.
            Field priF = buildField(act, db, units, pri, Str.t("ui.primary.unit").replace(":", "").trim(), refreshConv);
            final Field secF = buildField(act, db, units, sec, Str.t("ui.secondary.unit").replace(":", "").trim(), refreshConv);
            root.addView(priF.et, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(priF.panel);

            // Empty spacer between the primary and secondary fields.
            LinearLayout block = new LinearLayout(act);
            root.addView(block, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 37)));

            root.addView(secF.et, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(secF.panel);
            convBox.setPadding(0, Ui.dp(act, 28), 0, 0);
            convBox.addView(Ui.text(act, Str.t("ui.unit.conversion"), 15, Color.parseColor("#191919"), true));
            // Row: icon, '1 PRIMARY =', the rate box, then the secondary code.
            LinearLayout rateRow = Ui.row(act);
            rateRow.setPadding(0, Ui.dp(act, 10), 0, 0);
            rateRow.addView(Ui.text(act, "\u25c9", 16, TEAL, false));
            TextView line = convLine; line.setPadding(Ui.dp(act, 8), Ui.dp(act, 4), Ui.dp(act, 4), 0);
            rateRow.addView(line);
            final EditText rateEt = rate;
            rateEt.setSingleLine(true);
            rateEt.setBackground(MainActivity.roundedBg(Color.WHITE, Color.parseColor("#AAAAAA"), 4, act));
            rateEt.setGravity(Gravity.CENTER);
            rateEt.setMinHeight(Ui.dp(act, 44));
            // Explicitly focusable in touch mode with a visible cursor, so the focus listener
            // below runs when the box is tapped.
            rateEt.setFocusable(true);
            rateEt.setFocusableInTouchMode(true);
            rateEt.setCursorVisible(true);
            rateEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean has) {
                    // On focus, scroll the rate box into view on the next frame,
                    // after the keyboard has resized the window.
                    if (!has) return;
                    // Posting the request defers the scroll until after the current layout pass.
                    rateEt.post(new Runnable() {
                        @Override public void run() {
                            rateEt.requestRectangleOnScreen(
                                    new Rect(0, 0, rateEt.getWidth(), rateEt.getHeight()),
                                    false);
                        }
                    });
                }
            });
            // A fixed 104 dp width keeps the rate box between the "1 PRIMARY =" text and the
            // secondary code.
            rateRow.addView(rateEt, new LinearLayout.LayoutParams(
                    Ui.dp(act, 104), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView secRight = Ui.text(act, "", 15, INK, false);
            secRight.setPadding(Ui.dp(act, 6), Ui.dp(act, 4), 0, 0);
            rateRow.addView(secRight);
            convBox.addView(rateRow);
            root.addView(convBox);
            // The conversion row shows only when both units are set.
            refreshConv[0] = new Runnable() { @Override public void run() {
                // Both codes are held. For example, with "KG" and "G" the row reads "1 KG =", then
                // the rate box, then "G".
                boolean custom = !pri[0].isEmpty() && !sec[0].isEmpty();
                convBox.setVisibility(custom ? View.VISIBLE : View.GONE);
                if (custom) {
                    convLine.setText("1 " + pri[0] + " =");
                    secRight.setText(sec[0]);
                    // The stored rate goes only into an EMPTY box; it never
                    // overwrites what someone typed.
                    if (conv[0] > 0 && rate.getText().toString().trim().isEmpty())
                        rateEt.setText(UnitModel.trim(conv[0], 4));
                }
            } };
            // Restore the prior rate when re-opened with a saved conversion
            if (conv[0] > 0) rateEt.setText(UnitModel.trim(conv[0], 4));
            // Runs after the restore above, so the box already holds the saved rate and this
            // refresh keeps it.
            refreshConv[0].run();

            // ── the action bar: cancel + save (blue), each weight 1 ──
            LinearLayout bottom = new LinearLayout(act);
            // Two equal-weight buttons split the bottom bar's width between them.
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            Button cancel = new Button(act);
            cancel.setText(Str.t("ui.cancel"));
            cancel.setTextColor(Color.parseColor("#2A4A53"));
            cancel.setBackgroundColor(Color.WHITE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { close.run(); }
            });
            bottom.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(act, 44), 1));

            // Save checks the input, writes back to the caller's arrays, repaints and closes. Any
            // failed check shows a toast and leaves the screen open.
            Button save = new Button(act);
            save.setText(Str.t("unit.save"));
            save.setTextColor(Color.WHITE);
            save.setBackgroundColor(SAVE_BLUE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Ui.safe(act, new Runnable() {
                    @Override public void run() {
                        // Unless a field still shows the held unit's name, its text is
                        // resolved against the library and saved directly.
                        String pt = priF.et.getText().toString();
                        String st = secF.et.getText().toString();
                        // For example, with "KG" held and the box still showing its name, "KG" is
                        // kept. If the user typed "box" instead, resolveTyped returns a matching
                        // library code or "BOX".
                        String p = (!pri[0].isEmpty() && pt.equals(UnitModel.nameOf(db, pri[0]))) ? pri[0] : resolveTyped(db, units, pt);
                        String s = (!sec[0].isEmpty() && st.equals(UnitModel.nameOf(db, sec[0]))) ? sec[0] : resolveTyped(db, units, st);
                        // A primary unit is required; the toast reuses the primary-unit label as
                        // its message.
                        if (p == null || p.isEmpty()) {
                            Ui.toast(act, Str.t("ui.primary.unit"));
                            return;
                        }
                        // A secondary equal to the primary carries no
                        // conversion; drop it.
                        double r = 0;
                        // A secondary equal to the primary, compared case-insensitively, or a
                        // missing secondary, gives secondary "" and rate 0.
                        if (s != null && !s.isEmpty() && !s.equalsIgnoreCase(p)) {
                            // The rate is always 'one primary = RATE secondary'
                            // and must be positive.
                            r = Ui.parse(rateEt.getText().toString(), 0);
                            // The negated comparison rejects zero, negative numbers and NaN alike.
                            if (!(r > 0)) {
                                Ui.toast(act, Str.t("ui.unit.conversion"));
                                return;
                            }
                        } else s = "";
                        // This is the only place that writes to the caller's arrays; back and
                        // Cancel leave them untouched.
                        primary[0] = p; secondary[0] = s; conv[0] = r;
                        Ui.toast(act, Str.t("ui.unit.saved"));
                        // The caller repaints before the dialog closes.
                        if (paint != null) paint.run();
                        close.run();
                    }
                }); }
            });
            bottom.addView(save, new LinearLayout.LayoutParams(0, Ui.dp(act, 44), 1));
            page.addView(bottom);
            return page;
        }

        /** A code or name already in the library resolves to its code; anything
         *  else is returned upper-cased.  `""` stays empty. */
        static String resolveTyped(SkyDb db, List<UnitModel.U> units, String typed) {
            // Matching is case-insensitive on both code and name, and the first match in library
            // order wins. For example, "kilogram" gives that unit's code, while "box" with no
            // match gives "BOX", which is not added to the library.
            String t = typed == null ? "" : typed.trim();
            if (t.isEmpty()) return "";
            for (UnitModel.U u : units) {
                if (u.code.equalsIgnoreCase(t) || UnitModel.nameOf(db, u.code).equalsIgnoreCase(t))
                    return u.code;
            }
            return t.toUpperCase(Locale.US);
        }
    }

}
