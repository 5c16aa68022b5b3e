/*
 * Lists productions, builds a new one through a form and a preview, posts it, and shows a posted
 * or reversed production with an optional reversal. list pushes detail for a row and create for a
 * new production. create collects the product, active BOM version, quantities, date, location,
 * batch and note, then pushes preview with those values and one opId. preview calls Mfg2.preview,
 * shows per-line editable actuals and the costs, and on confirm calls Mfg2.postProduction, then
 * replaces itself with detail. Money figures on all three screens are gated by the Roles.can(main,
 * 36) flag.
 */
package com.ralnoza.app;

import static com.ralnoza.app.Ui.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** PRODUCTION + REVERSAL screens. The operator enters planned /
    accepted / rejected quantities and the production date, the
    preview shows required / available / expected-balance / shortfall
    line by line with editable actual-consumption fields. Actuals that
    differ from the expected quantity are posted with their reason;
    negative stock needs an override reason when it is allowed. Every
    financial figure is shown only with the cost-view permission. */
public class Mfg2ProductionScr {

    public static View list(final MainActivity main) {
        main.setHelpKey("mfg2");
        final SkyDb db = main.db;
        LinearLayout col = page(main);
        col.addView(pageTitle(main, Str.t("mfg2.productions")));
        final boolean showCost = Roles.can(main, 36);
        // Each row becomes a clickable compact card; an empty result shows a single dash instead.
        List<SkyDb.Row> list = Mfg2.productions(db, null, null, 0, null);
        if (list.isEmpty()) col.addView(label(main, "—"));
        for (final SkyDb.Row r : list) {
            LinearLayout c = compactCard(main);
            c.addView(text(main, r.s("docNo") + " — "
                + r.s("productName"), 16, INK, true));
            // Builds the subtitle: date, accepted quantity, total cost only when showCost, posted
            // or reversed status, and a history tag when the history column is 1. Any status other
            // than "posted" is labelled as reversed.
            String sub = fmtDate(r.s("prodDate"))
                + "  •  " + Str.t("mfg2.prod.accepted") + ": "
                + Mfg2Scr.qty(db, r.d("acceptedQty"))
                + (showCost ? "  •  " + Str.t("mfg2.prod.total.cost") + ": "
                    + Mfg2Scr.money(r.d("totalCostPkr")) : "")
                + "  •  " + Str.t("posted".equals(r.s("status"))
                    ? "mfg2.prod.posted" : "mfg2.prod.reversed")
                + (r.l("history") == 1 ? "  •  "
                    + Str.t("mfg2mig.history") : "");
            c.addView(small(main, sub));
            c.setClickable(true);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    main.push(new MainActivity.SF() {
                        public View create(MainActivity m2) {
                            // The row's id is captured here so the pushed detail screen loads that
                            // production.
                            return detail(m2, r.id);
                        }
                    }, r.s("docNo"));
                }
            });
            col.addView(c);
        }
        // The new-production button is shown only when Roles.can(main, 30) holds, the same check
        // that shows the confirm button on the preview.
        if (Roles.can(main, 30)) {
            Button b = bigButton(main, Str.t("mfg2.new.production"),
                GREEN);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    main.push(new MainActivity.SF() {
                        public View create(MainActivity m2) {
                            // Product id 0 means the form opens with no product chosen.
                            return Mfg2ProductionScr.create(m2, 0);
                        }
                    }, Str.t("mfg2.new.production"));
                }
            });
            col.addView(b);
        }
        return scroll(main, col);
    }

    public static View create(final MainActivity main,
                              final long initialProductId) {
        main.setHelpKey("mfg2");
        final SkyDb db = main.db;
        LinearLayout col = page(main);
        col.addView(pageTitle(main, Str.t("mfg2.prod.new")));
        // With the module off the form is replaced by a notice and nothing else is built.
        if (!Mfg2.moduleOn(db)) {
            col.addView(label(main, Str.t("mfg2.module.off")));
            return scroll(main, col);
        }
        // One-element arrays let the anonymous listeners below change the chosen product and BOM
        // version, since Java lambdas and inner classes can only capture effectively final locals.
        final long[] pid = new long[] { initialProductId };
        final long[] verId = new long[] { 0 };
        final Button bProd = bigButton(main, Str.t("mfg2.prod.product"), BLUE);
        final Button bBom = bigButton(main, Str.t("mfg2.prod.bom") + ": —", GREY);
        // Held in an array so the product picker and the initial-product branch can both call the
        // same refresh after it is assigned.
        final Runnable[] refreshBom = new Runnable[1];
        refreshBom[0] = new Runnable() {
            @Override public void run() {
                // With no product the BOM label is reset and verId is left as it was.
                if (pid[0] == 0) {
                    bBom.setText(Str.t("mfg2.prod.bom") + ": —");
                    return;
                }
                // The active BOM is looked up for today's date, not for the date chosen in the
                // form.
                SkyDb.Row v = Mfg2.activeBom(db, pid[0],
                    SkyDb.today());
                // No active BOM leaves verId at 0, which the preview button later rejects.
                verId[0] = v != null ? v.id : 0;
                bBom.setText(Str.t("mfg2.prod.bom") + ": "
                    + (v == null ? Str.t("mfg2.prod.no.bom")
                        : "v" + v.l("versionNo")));
            }
        };
        bProd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only active products are offered, sorted by name; each label adds the product's
                // role from Mfg2.productType.
                final List<SkyDb.Row> items = db.query(
                    "SELECT * FROM products WHERE isActive=1"
                    + " ORDER BY name");
                String[] names = new String[items.size()];
                for (int i = 0; i < items.size(); i++)
                    names[i] = items.get(i).s("name") + " ("
                        + Mfg2Scr.roleLabel(Mfg2.productType(db,
                            items.get(i).id)) + ")";
                Mfg2Scr.pickOne(main, Str.t("mfg2.prod.product"), names,
                    new Mfg2Scr.PickCb() { public void onPick(int i) {
                        // Picking a product also re-resolves its BOM version, so pid and verId
                        // stay in step.
                        pid[0] = items.get(i).id;
                        bProd.setText(items.get(i).s("name"));
                        refreshBom[0].run();
                    }});
            }
        });
        // A caller-supplied product preselects it; if its row is missing, the button keeps its
        // default label but pid and the BOM lookup still use that id.
        if (initialProductId > 0) {
            SkyDb.Row ip = db.one(
                "SELECT name FROM products WHERE id=?",
                String.valueOf(initialProductId));
            if (ip != null) bProd.setText(ip.s("name"));
            refreshBom[0].run();
        }
        Button bBomOpen = bBom;
        bBom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opening the BOM screen does nothing until a product is chosen.
                if (pid[0] > 0)
                    main.push(new MainActivity.SF() {
                        public View create(MainActivity m2) {
                            return Mfg2BomScr.create(m2, pid[0]);
                        }
                    }, Str.t("mfg2.boms"));
            }
        });
        col.addView(bProd);
        col.addView(bBomOpen);

        final EditText eplanNum = input(main,
            Str.t("mfg2.prod.planned"), true);
        final EditText eaccNum = input(main,
            Str.t("mfg2.prod.accepted"), true);
        final EditText erejNum = input(main,
            Str.t("mfg2.prod.rejected"), true);
        final DateField eDate = new DateField(main, SkyDb.today());
        final long[] locId = new long[] { 0 };
        final Button bLoc = bigButton(main, Str.t("mfg2.prod.location"),
            GREY);
        bLoc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final List<SkyDb.Row> items = db.query(
                    "SELECT * FROM locations ORDER BY id");
                String[] names = new String[items.size()];
                for (int i = 0; i < items.size(); i++)
                    names[i] = items.get(i).s("name");
                Mfg2Scr.pickOne(main, Str.t("mfg2.prod.location"), names,
                    new Mfg2Scr.PickCb() { public void onPick(int i) {
                        locId[0] = items.get(i).id;
                        bLoc.setText(items.get(i).s("name"));
                    }});
            }
        });
        // The first location by id is the default; with no locations locId stays 0 and is passed
        // on as 0.
        List<SkyDb.Row> locs = db.query(
            "SELECT * FROM locations ORDER BY id");
        if (!locs.isEmpty()) {
            locId[0] = locs.get(0).id;
            bLoc.setText(locs.get(0).s("name"));
        }
        final EditText eBatch = input(main,
            Str.t("mfg2.prod.batchref"), false);
        final EditText eNote = input(main, Str.t("ui.note"), false);
        col.addView(label(main, Str.t("mfg2.prod.planned")));
        col.addView(eplanNum);
        col.addView(label(main, Str.t("mfg2.prod.accepted")));
        col.addView(eaccNum);
        col.addView(label(main, Str.t("mfg2.prod.rejected")));
        col.addView(erejNum);
        col.addView(label(main, Str.t("mfg2.prod.date")));
        col.addView(eDate.view);
        col.addView(bLoc);
        col.addView(label(main, Str.t("mfg2.prod.batchref")));
        col.addView(eBatch);
        col.addView(label(main, Str.t("ui.note")));
        col.addView(eNote);

        // Built once per form, so every preview pushed from this form passes the same opId to
        // postProduction.
        final String opId = "p" + System.nanoTime();
        Button bNext = bigButton(main, Str.t("mfg2.prod.preview"), GREEN);
        bNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both a product and an active BOM version are required before previewing.
                if (pid[0] == 0 || verId[0] == 0) {
                    toast(main, Str.t("mfg2.prod.no.bom"));
                    return;
                }
                // Planned quantity must be positive; parse is given 0 as its default, so such
                // input also stops here.
                final double plan = parse(eplanNum.getText().toString(), 0);
                if (plan <= 0) {
                    toast(main, Str.t("mfg2.prod.planned"));
                    return;
                }
                double acc = parse(eaccNum.getText().toString(), 0);
                double rej = parse(erejNum.getText().toString(), 0);
                // All form values are copied at click time, so edits made after pushing do not
                // change the preview already shown.
                final long vId = verId[0];
                // A blank or non-positive accepted quantity falls back to the planned one, e.g.
                // planned 100 with accepted left empty gives acc2 = 100. Rejected is passed on
                // unchanged.
                final double acc2 = acc > 0 ? acc : plan;
                final long fLoc = locId[0];
                final String fDate = eDate.getIso();
                final String fBatch =
                    eBatch.getText().toString().trim();
                final String fNote =
                    eNote.getText().toString().trim();
                main.push(new MainActivity.SF() {
                    public View create(MainActivity m2) {
                        return preview(m2, vId, plan, acc2, rej, fDate,
                            fLoc, fBatch, fNote, opId);
                    }
                }, Str.t("mfg2.prod.preview.title"));
            }
        });
        col.addView(bNext);
        Button bBack = bigButton(main, Str.t("ui.back.2"), GREY);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.back(); }
        });
        col.addView(bBack);
        return scroll(main, col);
    }

    /** The preview: required / available / expected-balance /
        shortfall per line with editable actual consumption, then the
        expense ledger and the full cost envelope (permission-gated).
        Reached by push from {@link #create}. */
    public static View preview(final MainActivity main, final long verId,
                        double plan, double acc, final double rej,
                        final String fDate, final long fLoc,
                        final String fBatch, final String fNote,
                        final String opId) {
        main.setHelpKey("mfg2");
        final SkyDb db = main.db;
        LinearLayout col = page(main);
        col.addView(pageTitle(main, Str.t("mfg2.prod.preview.title")));
        Mfg2.Preview pv;
        // Any exception from Mfg2.preview is shown as a label and the screen stops there, so no
        // confirm button is offered.
        try {
            pv = Mfg2.preview(db, main.role, verId, plan, acc);
        } catch (Exception e) {
            col.addView(label(main, e.getMessage()));
            return scroll(main, col);
        }
        final Mfg2.Preview preview = pv;
        final boolean showCost = Roles.can(main, 36);
        // These lists stay index-aligned with preview.lines; the confirm loop reads field i for
        // line i.
        final List<EditText> actualF = new ArrayList<EditText>();
        final List<EditText> reasonF = new ArrayList<EditText>();
        for (final Mfg2.PreviewLine ln : preview.lines) {
            LinearLayout c = card(main);
            c.addView(text(main, ln.name, 16, INK, true));
            c.addView(small(main,
                Str.t("mfg2.prod.required") + ": "
                + Mfg2Scr.qty(db, ln.expectedBase) + "  •  "
                + Str.t("mfg2.prod.available") + ": "
                + Mfg2Scr.qty(db, ln.availableBase) + "  •  "
                + Str.t("mfg2.prod.expected.balance") + ": "
                + Mfg2Scr.qty(db, ln.availableBase - ln.expectedBase)
                + (showCost ? "  •  "
                    + Mfg2Scr.money(ln.expectedCostPkr) : "")));
            // The red shortfall label follows the line's own shortfall flag from Mfg2.preview.
            if (ln.shortfall)
                c.addView(text(main, Str.t("mfg2.prod.shortfall"), 14,
                    RED, true));
            EditText eAct = input(main, Str.t("mfg2.prod.actual"),
                true);
            // Prefilled with the formatted expected quantity, so an untouched line posts no
            // adjustment.
            eAct.setText(Mfg2Scr.qty(db, ln.expectedBase));
            c.addView(eAct);
            EditText eRea = input(main, Str.t("mfg2.prod.reason"),
                false);
            c.addView(eRea);
            actualF.add(eAct);
            reasonF.add(eRea);
            col.addView(c);
        }
        LinearLayout econ = card(main);
        econ.addView(text(main, Str.t("mfg2.prod.expenses"), 16, INK,
            true));
        // Each expense shows its name and basis label; its computed amount appears only when
        // showCost.
        for (Mfg2.ExpenseCalc ec : preview.expenses)
            econ.addView(small(main, ec.name + " — "
                + Mfg2BomScr.basisLabel(ec.basis)
                + (showCost ? " — " + Mfg2Scr.money(ec.computedPkr)
                    : "")));
        // Material cost, expense total, total cost and unit cost are all hidden without showCost.
        if (showCost) {
            econ.addView(small(main, Str.t("mfg2.prod.material.cost")
                + ": " + Mfg2Scr.money(preview.materialCostPkr)));
            econ.addView(small(main, Str.t("mfg2.prod.expenses") + ": "
                + Mfg2Scr.money(preview.expenseTotalPkr)));
            econ.addView(text(main, Str.t("mfg2.prod.total.cost")
                + ": " + Mfg2Scr.money(preview.totalCostPkr), 16, INK,
                true));
            econ.addView(text(main, Str.t("mfg2.prod.unit.cost") + ": "
                + Mfg2Scr.money(preview.unitCostPkr), 16, GREEN, true));
        }
        col.addView(econ);

        // Created even when not shown, so the confirm handler can always read it; when it is not
        // on screen its text stays empty.
        final EditText eNegReason = input(main,
            Str.t("mfg2.prod.neg.reason"), false);
        // The override reason is asked for only when some line is short and Mfg2.negAllowed says
        // negative stock is allowed.
        if (preview.anyShortfall && Mfg2.negAllowed(db)) {
            col.addView(text(main, Str.t("mfg2.prod.neg.warn"), 15, RED,
                true));
            col.addView(eNegReason);
        }
        if (Roles.can(main, 30)) {
            Button bConfirm = bigButton(main,
                Str.t("mfg2.prod.confirm"), GREEN);
            bConfirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The posting work runs inside the Ui safe helper.
                    safe(main, new Runnable() {
                        @Override public void run() {
                            List<Mfg2.ActualIn> acts =
                                new ArrayList<Mfg2.ActualIn>();
                            for (int i = 0; i < preview.lines.size(); i++) {
                                Mfg2.PreviewLine ln =
                                    preview.lines.get(i);
                                // A blank, unparseable or untouched prefilled actual counts as the
                                // expected quantity, so that line posts no adjustment.
                                String at = actualF.get(i)
                                    .getText().toString();
                                // Comparing the text first avoids re-parsing the formatted
                                // quantity, whose digits need not equal expectedBase exactly.
                                double v = at.equals(Mfg2Scr.qty(db,
                                    ln.expectedBase)) ? ln.expectedBase
                                    : parse(at, ln.expectedBase);
                                // Only actuals that differ from expected by more than 1e-7 are
                                // sent, e.g. expected 2.5 typed as 2.4 sends an ActualIn of 2.4
                                // with that line's reason; typed as 2.5 sends nothing.
                                if (Math.abs(v - ln.expectedBase)
                                        > 0.0000001)
                                    acts.add(new Mfg2.ActualIn(
                                        ln.refKind, ln.refId, v,
                                        reasonF.get(i).getText()
                                            .toString().trim()));
                            }
                            // The negative-stock flag is evaluated again at confirm time with the
                            // same rule used to show the reason field.
                            boolean neg = preview.anyShortfall
                                && Mfg2.negAllowed(db);
                            // The same opId, version and quantities used for the preview are
                            // posted together with the collected actuals.
                            long fpId = Mfg2.postProduction(db,
                                main.role, opId, verId, plan, acc,
                                rej, fDate, fLoc, fBatch, fNote,
                                acts, neg,
                                eNegReason.getText().toString()
                                    .trim());
                            toast(main,
                                Str.t("mfg2.prod.confirmed"));
                            // The preview is replaced by the new production's detail, titled
                            // "M2P-" plus the returned id.
                            main.replaceTop(
                                new MainActivity.SF() {
                                public View create(MainActivity m2) {
                                    return detail(m2, fpId);
                                }
                            }, "M2P-" + fpId);
                        }
                    });
                }
            });
            col.addView(bConfirm);
        }
        Button bBack = bigButton(main, Str.t("ui.back.2"), GREY);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.back(); }
        });
        col.addView(bBack);
        return scroll(main, col);
    }

    /** One production with its consumption lines, expense ledger and,
        if posted, a guarded reversal. */
    public static View detail(final MainActivity main, long id) {
        main.setHelpKey("mfg2");
        final SkyDb db = main.db;
        LinearLayout col = page(main);
        final SkyDb.Row p = Mfg2.production(db, id);
        // An unknown id shows a single dash and no actions.
        if (p == null) { col.addView(label(main, "—")); return scroll(main, col); }
        col.addView(pageTitle(main, p.s("docNo")));
        final boolean showCost = Roles.can(main, 36);
        LinearLayout h = card(main);
        h.addView(text(main, p.s("productName"), 17, INK, true));
        // Header line: BOM label, date, posted or reversed status, and the history tag when
        // history is 1.
        h.addView(small(main, Str.t("mfg2.prod.bom") + ": "
            + p.s("formulationLabel") + "  •  "
            + fmtDate(p.s("prodDate")) + "  •  "
            + Str.t("posted".equals(p.s("status"))
                ? "mfg2.prod.posted" : "mfg2.prod.reversed")
            + (p.l("history") == 1 ? "  •  "
                + Str.t("mfg2mig.history") : "")));
        h.addView(small(main, Str.t("mfg2.prod.planned") + ": "
            + Mfg2Scr.qty(db, p.d("plannedQty"))
            + "  •  " + Str.t("mfg2.prod.accepted") + ": "
            + Mfg2Scr.qty(db, p.d("acceptedQty"))
            + "  •  " + Str.t("mfg2.prod.rejected") + ": "
            + Mfg2Scr.qty(db, p.d("rejectedQty"))));
        // Batch reference and override reason lines are added only when non-empty.
        if (!p.s("batchRef").isEmpty())
            h.addView(small(main, Str.t("mfg2.prod.batchref") + ": "
                + p.s("batchRef")));
        // Material, expense, total and unit cost are shown only when showCost.
        if (showCost) {
            h.addView(small(main,
                Str.t("mfg2.prod.material.cost") + ": "
                + Mfg2Scr.money(p.d("totalMaterialCostPkr"))));
            h.addView(small(main, Str.t("mfg2.prod.expenses") + ": "
                + Mfg2Scr.money(p.d("totalExpensePkr"))));
            h.addView(text(main, Str.t("mfg2.prod.total.cost") + ": "
                + Mfg2Scr.money(p.d("totalCostPkr"))
                + "  •  " + Str.t("mfg2.prod.unit.cost") + ": "
                + Mfg2Scr.money(p.d("unitCostPkr")), 15,
                INK, true));
        }
        if (!p.s("negOverrideReason").isEmpty())
            h.addView(small(main, Str.t("mfg2.prod.neg.reason") + ": "
                + p.s("negOverrideReason")));
        col.addView(h);

        // Each consumption line shows required and actual base quantities, cost when showCost, and
        // the adjust reason if one was stored.
        for (final SkyDb.Row ln
                : Mfg2.productionLines(db, id)) {
            LinearLayout lc = compactCard(main);
            lc.addView(text(main, ln.s("name"), 15, INK,
                true));
            lc.addView(small(main, Str.t("mfg2.prod.required") + ": "
                + Mfg2Scr.qty(db, ln.d("expectedQtyBase"))
                + "  •  " + Str.t("mfg2.prod.actual") + ": "
                + Mfg2Scr.qty(db, ln.d("actualQtyBase"))
                + (showCost ? "  •  "
                    + Mfg2Scr.money(ln.d("costPkr")) : "")
                + (ln.s("adjustReason").isEmpty() ? ""
                    : "  •  " + Str.t("mfg2.prod.reason") + ": "
                        + ln.s("adjustReason"))));
            col.addView(lc);
        }
        // Expense rows show name and basis, with the computed amount only when showCost.
        for (final SkyDb.Row ex
                : Mfg2.productionExpenses(db, id)) {
            LinearLayout ec = compactCard(main);
            ec.addView(small(main, ex.s("name") + " — "
                + Mfg2BomScr.basisLabel(ex.s("basis"))
                + (showCost ? " — "
                    + Mfg2Scr.money(ex.d("computedPkr")) : "")));
            col.addView(ec);
        }

        Button bProd = bigButton(main, Str.t("mfg2.prod.product")
            + " — " + p.s("productName"), BLUE);
        bProd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.push(new MainActivity.SF() {
                    public View create(MainActivity m2) {
                        // Opens the item detail for the production's product id.
                        return ItemDetailScr.create(m2, p.l("productId"));
                    }
                });
            }
        });
        col.addView(bProd);

        // Reversal: only for posted, non-history productions and users
        // with the reverse permission.
        if ("posted".equals(p.s("status"))
                && "production".equals(p.s("kind"))
                && p.l("history") == 0
                && Roles.can(main, 32)) {
            final EditText rsn = input(main,
                Str.t("mfg2.prod.reverse.reason"), false);
            // The reason field sits above the button and is read only when the reversal is
            // confirmed.
            col.addView(rsn);
            Button bRev = bigButton(main, Str.t("mfg2.prod.reverse"),
                RED);
            bRev.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    confirm(main, Str.t("mfg2.prod.reverse"),
                        p.s("docNo"),
                        new ConfirmCb() { public void onYes() {
                            // Each confirmed tap builds a new operation id from the production id
                            // and the current nanoTime.
                            Mfg2.reverseProduction(db, main.role, id,
                                rsn.getText().toString().trim(),
                                "r" + id + "-" + System.nanoTime());
                            toast(main,
                                Str.t("mfg2.prod.reversal.done"));
                            // Runs after the reversal call returns, so the refresh reads the
                            // production's state after the reversal.
                            main.refresh();
                        }});
                }
            });
            col.addView(bRev);
        }
        // A reversal document shows the reason stored with it.
        if ("reversal".equals(p.s("kind")))
            col.addView(small(main, Str.t("mfg2.prod.reverse.reason")
                + ": " + p.s("reverseReason")));
        Button bBack = bigButton(main, Str.t("ui.back.2"), GREY);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { main.back(); }
        });
        col.addView(bBack);
        return scroll(main, col);
    }
}
