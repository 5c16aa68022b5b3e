/*
 * Builds the screens for product formulation versions: a product picker, one product's version
 * list, a cost sheet for one version, and a form that creates a new version. The screens link by
 * pushing factories onto the activity, and each factory calls back into this class with a product
 * or version id. The version list reads everything through Mfg2 helpers and copies versions
 * through Mfg2.copyBomVersion. The editor keeps its rows in in-memory models, redraws them with
 * two self-referencing render runnables, and passes the collected input to Mfg2.createBomVersion.
 * Role checks decide which screens, costs and buttons appear.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Manufacturing 2.0 — BILL OF MATERIALS UI + the product Cost Sheet.
 *
 * Lists each product's formulation versions, shows a version's cost sheet, and creates new
 * versions through {@link Mfg2#createBomVersion}; "Copy" saves the selected version as a new one.
 */
public class Mfg2BomScr {

    /**
     * The product list (the nav entry point) OR one product's version list when [productId] is
     * given. Each version shows its base output and, when the role allows it, its estimated unit
     * cost via [Mfg2#costSheet].
     */
    public static View create(final MainActivity activity, final long productId) {
        // Every screen built here sets the same "mfg2" help key before it draws anything.
        activity.setHelpKey("mfg2");
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t("mfg2.boms")));

        // Without role 27 the page shows only the no-access label, and no product or version data
        // is queried.
        if (!Roles.can(activity, 27)) {
            root.addView(Ui.label(activity, Str.t("mfg2.no.access")));
            return Ui.scroll(activity, root);
        }

        // A productId of 0 selects picker mode. Any other value is looked up as a product id, and
        // that product's versions are shown.
        if (productId == 0) {
            root.addView(Ui.label(activity, Str.t("mfg2.bom.pick.product")));
            for (final SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY name")) {
                LinearLayout c = Ui.compactCard(activity);
                c.addView(Ui.text(activity, p.s("name"), 16, Ui.INK, true));
                // Each card runs its own productType and bomVersions lookups, so the version count
                // adds queries for every active product listed.
                c.addView(Ui.small(activity, Str.t("mfg2.role") + ": "
                        + Mfg2Scr.roleLabel(Mfg2.productType(db, p.id)) + "  •  "
                        + Str.t("mfg2.bom.versions") + ": " + Mfg2.bomVersions(db, p.id).size()));
                c.setClickable(true);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Tapping a card pushes a factory that calls create again with this
                        // product's id, so one method serves as both the list and the detail
                        // screen. The product name becomes the pushed screen's title.
                        activity.push(new MainActivity.SF() {
                            @Override public View create(MainActivity a) {
                                return Mfg2BomScr.create(a, p.id);
                            }
                        }, p.s("name"));
                    }
                });
                root.addView(c);
            }
            return Ui.scroll(activity, root);
        }

        // One product's version chain.
        final SkyDb.Row product = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        // If no product row matches the id, the page shows the not-found label instead of an empty
        // version chain.
        if (product == null) {
            root.addView(Ui.label(activity, Str.t("ui.item.not.found")));
            return Ui.scroll(activity, root);
        }
        root.addView(Ui.text(activity, product.s("name"), 18, Ui.INK, true));
        root.addView(Ui.small(activity, Str.t("mfg2.role") + ": "
                + Mfg2Scr.roleLabel(Mfg2.productType(db, productId))));

        List<SkyDb.Row> versions = Mfg2.bomVersions(db, productId);
        // The empty label is added but the method carries on, so the New button below still
        // appears for a product with no versions.
        if (versions.isEmpty()) {
            root.addView(Ui.label(activity, Str.t("mfg2.bom.none")));
        }
        // Cost badges need both role 36 and role 29. If either is missing, no cost sheet is
        // computed for any card in the list.
        final boolean finance = Roles.can(activity, 36)
                && Roles.can(activity, 29);
        for (final SkyDb.Row v : versions) {
            LinearLayout card = Ui.card(activity);
            String costBadge = "";
            if (finance) {
                // Any exception from costSheet leaves costBadge as an empty string, so that
                // version's card still renders, only without its unit cost.
                try {
                    Mfg2.Preview p = Mfg2.costSheet(db, activity.role, v.id);
                    costBadge = "  •  " + Str.t("mfg2.bom.est.unit.cost") + ": " + Mfg2Scr.money(p.unitCostPkr);
                } catch (Exception ignored) {}
            }
            // The heading reads like "v3 — <effective label>: <date>", built from the stored
            // versionNo and the formatted effectiveFrom value.
            card.addView(Ui.text(activity, "v" + v.l("versionNo") + " — "
                    + Str.t("mfg2.bom.effective") + ": " + Ui.fmtDate(v.s("effectiveFrom")),
                    16, Ui.INK, true));
            card.addView(Ui.small(activity, Str.t("mfg2.bom.base.output") + ": "
                    + Mfg2Scr.qty(db, v.d("baseOutputQty")) + " " + v.s("outputUnit")
                    + costBadge));
            // The version's components + expenses, listed plainly (read-only preview).
            List<SkyDb.Row> lines = Mfg2.bomLines(db, v.id);
            // The wastage text is added only when wastagePct is above zero. A line stored with 0
            // shows just its name, quantity and unit.
            for (SkyDb.Row ln : lines) {
                card.addView(Ui.small(activity, "• " + ln.s("materialName") + " — "
                        + Mfg2Scr.qty(db, ln.d("qtyPerUnit")) + " " + ln.s("unit")
                        + (ln.d("wastagePct") > 0
                        ? "  •  " + Str.t("mfg2.bom.wastage") + " " + Mfg2Scr.qty(db, ln.d("wastagePct")) : "")));
            }
            List<SkyDb.Row> exps = Mfg2.bomExpenses(db, v.id);
            for (SkyDb.Row e : exps) {
                // The " / n%" suffix appears only for a positive pct, so an expense stored with
                // pct 0 shows only its basis label and amount.
                card.addView(Ui.small(activity, "• " + e.s("name") + " — "
                        + basisLabel(e.s("basis")) + " " + Mfg2Scr.money(e.d("amountPkr"))
                        + (e.d("pct") > 0 ? " / " + Mfg2Scr.qty(db, e.d("pct")) + "%" : "")));
            }
            LinearLayout actions = Ui.row(activity);
            Button costBtn = Ui.smallButton(activity, Str.t("mfg2.bom.costsheet"), Ui.BLUE);
            costBtn.setLayoutParams(Ui.lpW(1));
            // The listener captures v, so each card's Cost Sheet button opens the sheet for that
            // card's own version id.
            costBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    activity.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) { return costSheet(a, v.id); }
                    }, Str.t("mfg2.bom.costsheet"));
                }
            });
            actions.addView(costBtn);
            // Role 28 gates both this Copy button and the New button further down.
            if (Roles.can(activity, 28)) {
                Button copyBtn = Ui.smallButton(activity, Str.t("mfg2.bom.copy"), Ui.GREY);
                copyBtn.setLayoutParams(Ui.lpW(1));
                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Ui.safe(activity, new Runnable() {
                            @Override public void run() {
                                // Copy saves the chosen version as a new one, effective today with
                                // an empty note. refresh then redraws this screen so the new
                                // version is listed.
                                Mfg2.copyBomVersion(db, activity.role, v.id, SkyDb.today(), "");
                                Ui.toast(activity, Str.t("mfg2.bom.saved"));
                                activity.refresh();
                            }
                        });
                    }
                });
                actions.addView(copyBtn);
            }
            card.addView(actions);
            root.addView(card);
        }

        if (Roles.can(activity, 28)) {
            Button newBtn = Ui.bigButton(activity, Str.t("mfg2.bom.new"), Ui.GREEN);
            newBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    activity.push(new MainActivity.SF() {
                        // The editor gets this same productId, so a version saved there is created
                        // for this product.
                        @Override public View create(MainActivity a) { return editor(a, productId); }
                    }, Str.t("mfg2.bom.new"));
                }
            });
            root.addView(newBtn);
        }
        return Ui.scroll(activity, root);
    }

    /** basis key -> localized label (a tiny static lookup). */
    static String basisLabel(String basis) {
        // Matching uses "literal".equals(basis), so a null basis does not throw. Null, "batch" and
        // any unknown key all fall through to the batch label.
        if ("unit".equals(basis)) return Str.t("mfg2.basis.unit");
        if ("percent".equals(basis)) return Str.t("mfg2.basis.percent");
        if ("fixed".equals(basis)) return Str.t("mfg2.basis.fixed");
        return Str.t("mfg2.basis.batch");
    }

    /** the basis keys, in the same order as basisLabels() (the picker index maps onto them). */
    static final String[] BASIS_KEYS = {"batch", "unit", "percent", "fixed"};
    /**
     * Label i here names BASIS_KEYS[i]. For example, picking position 2 (the percent label) stores
     * BASIS_KEYS[2], which is "percent". A new basis must be added to both arrays at the same
     * position.
     */
    static String[] basisLabels() {
        return new String[]{Str.t("mfg2.basis.batch"), Str.t("mfg2.basis.unit"),
                Str.t("mfg2.basis.percent"), Str.t("mfg2.basis.fixed")};
    }

    // ───────────────────────────────────────────────── the Cost Sheet

    /**
     * The Cost Sheet of one formulation version, rendered from the shared {@link Mfg2.Preview}:
     * per-line required/available quantities and cost, per-expense amounts, and the totals.
     */
    public static View costSheet(final MainActivity activity, final long versionId) {
        activity.setHelpKey("mfg2");
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t("mfg2.bom.costsheet")));

        // The version row is read directly only for the header line. An unknown id shows a single
        // dash and nothing else.
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(versionId));
        if (v == null) { root.addView(Ui.label(activity, "—")); return Ui.scroll(activity, root); }

        root.addView(Ui.small(activity, "v" + v.l("versionNo") + "  •  "
                + Str.t("mfg2.bom.base.output") + ": "
                + Mfg2Scr.qty(db, v.d("baseOutputQty")) + " " + v.s("outputUnit")));

        Mfg2.Preview p;
        // The whole Preview comes from Mfg2.costSheet. If that call throws for any reason, the
        // page shows the no-access label instead of partial figures.
        try {
            p = Mfg2.costSheet(db, activity.role, versionId);
        } catch (Exception e) {
            root.addView(Ui.label(activity, Str.t("mfg2.no.access")));
            return Ui.scroll(activity, root);
        }
        // Each component card shows the required and available quantities from the Preview next to
        // the expected cost for that line.
        for (Mfg2.PreviewLine ln : p.lines) {
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, ln.name, 15, Ui.INK, true));
            c.addView(Ui.small(activity,
                    Str.t("mfg2.prod.required") + ": " + Mfg2Scr.qty(db, ln.expectedBase) + "  •  "
                    + Str.t("mfg2.prod.available") + ": " + Mfg2Scr.qty(db, ln.availableBase) + "  •  "
                    + Mfg2Scr.money(ln.expectedCostPkr)));
            root.addView(c);
        }
        for (Mfg2.ExpenseCalc e : p.expenses) {
            LinearLayout c = Ui.compactCard(activity);
            c.addView(Ui.text(activity, e.name, 15, Ui.INK, false));
            // basisLabel turns the expense's basis key into text; unknown keys show as batch.
            c.addView(Ui.small(activity, basisLabel(e.basis) + "  •  " + Mfg2Scr.money(e.computedPkr)));
            root.addView(c);
        }

        // The totals are taken straight from the Preview's fields, with no arithmetic here. The
        // version list's unit cost badge reads from the same costSheet call.
        LinearLayout totals = Ui.card(activity);
        totals.addView(Ui.small(activity, Str.t("mfg2.prod.material.cost") + ": "
                + Mfg2Scr.money(p.materialCostPkr)));
        totals.addView(Ui.small(activity, Str.t("mfg2.prod.expenses") + ": "
                + Mfg2Scr.money(p.expenseTotalPkr)));
        totals.addView(Ui.text(activity, Str.t("mfg2.prod.total.cost") + ": "
                + Mfg2Scr.money(p.totalCostPkr), 16, Ui.INK, true));
        totals.addView(Ui.text(activity, Str.t("mfg2.bom.est.unit.cost") + ": "
                + Mfg2Scr.money(p.unitCostPkr), 16, Ui.GREEN, true));
        root.addView(totals);
        return Ui.scroll(activity, root);
    }

    // ───────────────────────────────────────────────── the BOM editor / version CREATOR

    /** one editable BOM line row (material OR product component). */
    static class LineModel {
        /**
         * Holds either "mat" or "prod". pickMaterial or pickProduct sets it, and save passes it as
         * the line's reference kind.
         */
        String refKind = "mat";     // "mat" | "prod"
        /**
         * 0 means no component has been picked yet. Save refuses any line still holding 0.
         */
        long refId = 0;
        /**
         * An empty name makes the card show the generic material heading instead.
         */
        String name = "";
        /**
         * Kept as the raw typed text and parsed only at save time.
         */
        String qty = "";
        /**
         * The default unit text for a new line. pickProduct replaces it with a different fixed
         * unit.
         */
        String unit = "\u06a9\u0644\u0648";
        /**
         * Kept as raw text and parsed at save, with 0.0 as the fallback.
         */
        String wastage = "";
    }

    /** one editable expense row. */
    static class ExpModel {
        String name = "";
        /**
         * Always one of BASIS_KEYS. It starts at "batch" and changes only through the basis
         * picker.
         */
        String basis = "batch";
        String amount = "";
        String pct = "";
    }

    /** the create-BOM-version form: output fields + component lines + expenses. */
    public static View editor(final MainActivity activity, final long productId) {
        activity.setHelpKey("mfg2");
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t("mfg2.bom.new")));

        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        // A missing product only leaves this heading blank. The form still appears, and save still
        // sends this productId to Mfg2.
        root.addView(Ui.text(activity, p == null ? "" : p.s("name"), 17, Ui.INK, true));

        final EditText outQty = Ui.input(activity, Str.t("mfg2.bom.base.output"), true);
        // The base output starts at "1".
        outQty.setText("1");
        final EditText outUnit = Ui.input(activity, Str.t("mfg2.bom.output.unit"), false);
        // The effective date starts at today and is read back with getIso when the form is saved.
        final Ui.DateField effFrom = new Ui.DateField(activity, SkyDb.today());
        final EditText note = Ui.input(activity, Str.t("ui.note"), false);
        root.addView(Ui.label(activity, Str.t("mfg2.bom.base.output"))); root.addView(outQty);
        root.addView(Ui.label(activity, Str.t("mfg2.bom.output.unit"))); root.addView(outUnit);
        root.addView(Ui.label(activity, Str.t("mfg2.bom.effective"))); root.addView(effFrom.view);
        root.addView(Ui.label(activity, Str.t("ui.note"))); root.addView(note);

        // The in-memory model — mutated by the row pickers, rendered below.
        final List<LineModel> lines = new ArrayList<LineModel>();
        // lines and exps hold the data, while linesBox and expsBox hold the views rebuilt from
        // them on every redraw.
        final List<ExpModel> exps = new ArrayList<ExpModel>();
        final LinearLayout linesBox = Ui.col(activity);
        final LinearLayout expsBox = Ui.col(activity);

        // ── COMPONENT LINES section ──
        final List<EditText[]> lineFields = new ArrayList<EditText[]>(); // {qty, unit, wastage} per line
        // A one-slot array holds the renderer so the listeners created inside it can call it
        // again. A local variable cannot be referenced inside its own initializer.
        final Runnable[] renderLinesRef = new Runnable[1];
        renderLinesRef[0] = new Runnable() {
            @Override public void run() {
                // Flush the user's current field values into the model FIRST (then the order in
                // `lines` is authoritative — a delete can't shift a qty onto the wrong line).
                for (int k = 0; k < lines.size() && k < lineFields.size(); k++) {
                    // Bounding k by both sizes means a line added since the last draw has no
                    // fields yet, so it keeps its model defaults.
                    EditText[] f = lineFields.get(k);
                    lines.get(k).qty = f[0].getText().toString();
                    lines.get(k).unit = f[1].getText().toString();
                    lines.get(k).wastage = f[2].getText().toString();
                }
                // Each redraw replaces every EditText, so any typed value not flushed into the
                // model just above would be lost.
                lineFields.clear();
                linesBox.removeAllViews();
                for (int i = 0; i < lines.size(); i++) {
                    final LineModel lm = lines.get(i);
                    LinearLayout card = Ui.compactCard(activity);
                    card.addView(Ui.text(activity,
                            lm.name.isEmpty() ? Str.t("mfg2.bom.material") : lm.name, 15, Ui.INK, true));
                    LinearLayout pickRow = Ui.row(activity);
                    Button matBtn = Ui.smallButton(activity, Str.t("mfg2.role.raw"), Ui.BLUE);
                    matBtn.setLayoutParams(Ui.lpW(1));
                    matBtn.setOnClickListener(new View.OnClickListener() {
                        // pickMaterial fills this line's model, then calls the renderer to redraw
                        // the card with the picked name.
                        @Override public void onClick(View view) { pickMaterial(activity, lm, renderLinesRef[0]); }
                    });
                    pickRow.addView(matBtn);
                    Button prodBtn = Ui.smallButton(activity, Str.t("mfg2.role.finished"), Ui.BLUE);
                    prodBtn.setLayoutParams(Ui.lpW(1));
                    prodBtn.setOnClickListener(new View.OnClickListener() {
                        // The callback finds the unit field through lines.indexOf(lm). This
                        // matches lineFields because both lists were filled in the same order
                        // during the last draw.
                        @Override public void onClick(View view) { pickProduct(activity, lm, new Runnable() {
                            // The picked unit goes into the line's unit field too, so the flush keeps it.
                            @Override public void run() { lineFields.get(lines.indexOf(lm))[1].setText(lm.unit); renderLinesRef[0].run(); } }); }
                    });
                    pickRow.addView(prodBtn);
                    Button del = Ui.smallButton(activity, "✕", Ui.RED);
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // drop the removed line's fields too, so the flush stays aligned by index
                            int idx = lines.indexOf(lm);
                            // indexOf returns -1 if lm is already gone from lines. In that case
                            // the bounds check leaves lineFields untouched.
                            if (idx >= 0 && idx < lineFields.size()) lineFields.remove(idx);
                            lines.remove(lm);
                            renderLinesRef[0].run();
                        }
                    });
                    pickRow.addView(del);
                    card.addView(pickRow);
                    EditText q = Ui.input(activity, Str.t("mfg2.bom.qty"), true);
                    q.setText(lm.qty);
                    EditText u = Ui.input(activity, Str.t("mfg2.bom.unit"), false);
                    u.setText(lm.unit);
                    EditText w = Ui.input(activity, Str.t("mfg2.bom.wastage"), true);
                    w.setText(lm.wastage);
                    card.addView(q); card.addView(u); card.addView(w);
                    // The field order {qty, unit, wastage} must match flush indices 0, 1 and 2,
                    // and the unit index 1 used by the product picker callback.
                    lineFields.add(new EditText[]{q, u, w});
                    linesBox.addView(card);
                }
            }
        };

        // ── EXPENSE section ──
        final List<EditText[]> expFields = new ArrayList<EditText[]>(); // {name, amount, pct} per expense
        final Runnable[] renderExpsRef = new Runnable[1];
        renderExpsRef[0] = new Runnable() {
            @Override public void run() {
                // This is the same flush-then-rebuild step as for lines, here in {name, amount,
                // pct} order.
                for (int k = 0; k < exps.size() && k < expFields.size(); k++) {
                    EditText[] f = expFields.get(k);
                    exps.get(k).name = f[0].getText().toString();
                    exps.get(k).amount = f[1].getText().toString();
                    exps.get(k).pct = f[2].getText().toString();
                }
                expFields.clear();
                expsBox.removeAllViews();
                for (int i = 0; i < exps.size(); i++) {
                    final ExpModel em = exps.get(i);
                    LinearLayout card = Ui.compactCard(activity);
                    final Button basisBtn = Ui.smallButton(activity,
                            Str.t("mfg2.bom.basis") + ": " + basisLabel(em.basis), Ui.GREY);
                    basisBtn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            Mfg2Scr.pickOne(activity, Str.t("mfg2.bom.basis"), basisLabels(),
                                    new Mfg2Scr.PickCb() {
                                        // onPick stores the chosen key and updates the button text
                                        // in place without a redraw, so the values typed into this
                                        // card stay in their fields.
                                        @Override public void onPick(int x) {
                                            em.basis = BASIS_KEYS[x];
                                            basisBtn.setText(Str.t("mfg2.bom.basis") + ": " + basisLabel(em.basis));
                                        }
                                    });
                        }
                    });
                    card.addView(basisBtn);
                    EditText n = Ui.input(activity, Str.t("mfg2.bom.expense.name"), false);
                    n.setText(em.name);
                    EditText amt = Ui.input(activity, Str.t("mfg2.bom.amount"), true);
                    amt.setText(em.amount);
                    EditText pct = Ui.input(activity, Str.t("mfg2.bom.pct"), true);
                    pct.setText(em.pct);
                    card.addView(n); card.addView(amt); card.addView(pct);
                    Button del = Ui.smallButton(activity, "✕", Ui.RED);
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // drop the removed expense's fields too, so the flush stays aligned by index
                            int idx = exps.indexOf(em);
                            if (idx >= 0 && idx < expFields.size()) expFields.remove(idx);
                            exps.remove(em);
                            renderExpsRef[0].run();
                        }
                    });
                    card.addView(del);
                    // The order {name, amount, pct} must match the flush indices used at the top
                    // of this renderer.
                    expFields.add(new EditText[]{n, amt, pct});
                    expsBox.addView(card);
                }
            }
        };

        root.addView(Ui.sectionTitle(activity, Str.t("mfg2.bom.material")));
        root.addView(linesBox);
        Button addLine = Ui.bigButton(activity, Str.t("mfg2.bom.add.line"), Ui.BLUE);
        addLine.setOnClickListener(new View.OnClickListener() {
            // The first run flushes typed values into the models. The blank row is then appended,
            // and the second run draws it with its defaults.
            @Override public void onClick(View view) { renderLinesRef[0].run(); lines.add(new LineModel()); renderLinesRef[0].run(); }
        });
        root.addView(addLine);

        root.addView(Ui.sectionTitle(activity, Str.t("mfg2.prod.expenses")));
        root.addView(expsBox);
        Button addExp = Ui.bigButton(activity, Str.t("mfg2.bom.add.expense"), Ui.BLUE);
        addExp.setOnClickListener(new View.OnClickListener() {
            // This uses the same flush, append and redraw sequence as Add line, for a blank
            // expense.
            @Override public void onClick(View view) { renderExpsRef[0].run(); exps.add(new ExpModel()); renderExpsRef[0].run(); }
        });
        root.addView(addExp);

        // seed one blank line so the form has a row to fill.
        lines.add(new LineModel());
        // The seeded line is drawn, and the empty expense box is set up, before the Save button is
        // added below the sections.
        renderLinesRef[0].run();
        renderExpsRef[0].run();

        Button saveBtn = Ui.bigButton(activity, Str.t("ui.save.3"), Ui.GREEN);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Ui.safe(activity, new Runnable() {
                    @Override public void run() {
                        // Both renderers run first so every field's text is flushed into the
                        // models before they are read. Their rebuilt views replace the old ones.
                        renderLinesRef[0].run();
                        renderExpsRef[0].run();
                        List<Mfg2.BomLineIn> lineIns = new ArrayList<Mfg2.BomLineIn>();
                        for (LineModel lm : lines) {
                            // The first line with no picked component ends the save with a toast,
                            // and no version is created.
                            if (lm.refId == 0) {
                                Ui.toast(activity, Str.t("mfg2.bom.material")); return;
                            }
                            lineIns.add(new Mfg2.BomLineIn(lm.refKind, lm.refId, lm.name,
                                    Ui.parse(lm.qty, 0.0), lm.unit.trim(), Ui.parse(lm.wastage, 0.0)));
                        }
                        List<Mfg2.BomExpenseIn> expIns = new ArrayList<Mfg2.BomExpenseIn>();
                        for (ExpModel em : exps) {
                            // Expenses with a blank name are skipped silently, unlike lines, which
                            // block the save.
                            if (em.name.trim().isEmpty()) continue;
                            // Amount and pct go through Ui.parse with a 0.0 fallback, and the last
                            // argument is always passed as 0L.
                            expIns.add(new Mfg2.BomExpenseIn(em.name.trim(), em.basis,
                                    Ui.parse(em.amount, 0.0), Ui.parse(em.pct, 0.0), 0L));
                        }
                        // For example, a base output field holding "2.5" is passed as 2.5, while
                        // blank text falls back to the 0.0 given to Ui.parse. The unit and note
                        // are trimmed first.
                        Mfg2.BomResult r = Mfg2.createBomVersion(db, activity.role, productId,
                                Ui.parse(outQty.getText().toString(), 0.0),
                                outUnit.getText().toString().trim(), effFrom.getIso(),
                                note.getText().toString().trim(), lineIns, expIns);
                        // When the result flags a duplicate, the warning is appended to the saved
                        // toast, but the version is saved either way. back then leaves the editor.
                        Ui.toast(activity, Str.t("mfg2.bom.saved")
                                + (r.duplicateWarning ? " — " + Str.t("mfg2.bom.dup.warn") : ""));
                        activity.back();
                    }
                });
            }
        });
        root.addView(saveBtn);
        Button backBtn = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { activity.back(); }
        });
        root.addView(backBtn);
        return Ui.scroll(activity, root);
    }

    /** Pick one active raw material and fill the model line with it. */
    static void pickMaterial(MainActivity activity, final LineModel lm, final Runnable after) {
        // Only active raw materials are offered, ordered by name. The picked position indexes
        // straight into mats because names is built in the same order.
        final List<SkyDb.Row> mats = activity.db.query(
                "SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY name");
        String[] names = new String[mats.size()];
        for (int i = 0; i < mats.size(); i++) names[i] = mats.get(i).s("name");
        Mfg2Scr.pickOne(activity, Str.t("mfg2.bom.material"), names, new Mfg2Scr.PickCb() {
            @Override public void onPick(int pos) {
                SkyDb.Row r = mats.get(pos);
                lm.refKind = "mat"; lm.refId = r.id; lm.name = r.s("name");
                // A unit that is empty at pick time is reset to the same default that
                // LineModel.unit starts with.
                if (lm.unit.isEmpty()) lm.unit = "\u06a9\u0644\u0648";
                after.run();
            }
        });
    }

    /** Pick one active product as a component and fill the model line with it. */
    static void pickProduct(MainActivity activity, final LineModel lm, final Runnable after) {
        final List<SkyDb.Row> prods = activity.db.query(
                "SELECT * FROM products WHERE isActive=1 ORDER BY name");
        String[] names = new String[prods.size()];
        for (int i = 0; i < prods.size(); i++) names[i] = prods.get(i).s("name");
        // The product picker reuses the material title text for its heading.
        Mfg2Scr.pickOne(activity, Str.t("mfg2.bom.material"), names, new Mfg2Scr.PickCb() {
            @Override public void onPick(int pos) {
                SkyDb.Row r = prods.get(pos);
                lm.refKind = "prod"; lm.refId = r.id; lm.name = r.s("name");
                // A product component always gets this fixed unit, replacing any earlier one. The
                // caller also writes it into the unit field so the next flush keeps it.
                lm.unit = "\u0639\u062f\u062f";
                after.run();
            }
        });
    }
}
