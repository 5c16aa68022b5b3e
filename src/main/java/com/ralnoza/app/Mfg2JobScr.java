/*
 * Builds the job-work screens: a list of job-work orders, a form that creates one, a detail view
 * with status actions, and a receipt form. Each method assembles a LinearLayout from Ui helpers
 * and returns it wrapped in Ui.scroll. All reads and state changes go through Mfg2 on host.db, so
 * these screens only collect input and pass it on. Navigation runs list to detail or create,
 * create to the new job's detail, and detail to receipt and back, using MainActivity.SF factories
 * that rebuild a screen from a job id. Roles.can checks, the job's status and its history flag
 * decide which actions are offered.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Job-work screens: list, create, detail and receipt. The data work is done
 * by {@link Mfg2}.
 */
public class Mfg2JobScr {

    /**
     * Maps a stored status code to its translated label through Str.t. A code outside the seven
     * handled here is shown as it stands, so "foo" displays "foo". A null status displays as an
     * empty string instead of failing.
     */
    public static String statusLabel(String s) {
        if ("draft".equals(s)) return Str.t("mfg2.st.draft");
        if ("open".equals(s)) return Str.t("mfg2.st.open");
        if ("partial".equals(s)) return Str.t("mfg2.st.partial");
        if ("pending_close".equals(s)) return Str.t("mfg2.st.pending_close");
        if ("closed".equals(s)) return Str.t("mfg2.st.closed");
        if ("cancelled".equals(s)) return Str.t("mfg2.st.cancelled");
        if ("disputed".equals(s)) return Str.t("mfg2.st.disputed");
        return s == null ? "" : s;
    }

    /**
     * Delegates to Mfg2Scr.roleLabel, so role names on these screens come from the same mapping
     * that Mfg2Scr uses.
     */
    public static String roleLabel(String r) {
        return Mfg2Scr.roleLabel(r);
    }

    // ─────────────────────────────────────────────────────── list

    public static View list(final MainActivity host) {
        // Builds the list screen: a title, one tappable card per job, and a create button when
        // permitted. The help key is set first, as every screen in this class does.
        host.setHelpKey("mfg2");
        final SkyDb db = host.db;
        LinearLayout root = Ui.page(host);
        root.addView(Ui.pageTitle(host, Str.t("mfg2.jobwork")));

        // Passes null as the second argument to Mfg2.jobWorks. With no rows the list shows a
        // single dash placeholder, though the create button below can still appear.
        List<SkyDb.Row> jobs = Mfg2.jobWorks(db, null);
        if (jobs.isEmpty()) root.addView(Ui.label(host, "—"));

        // canCost is checked once, outside the loop. The money segment appears only when that
        // check passes and totalCostPkr is above 0, so a job whose cost is 0 shows no money even
        // to a permitted role.
        boolean canCost = Roles.can(host, 36);
        for (final SkyDb.Row j : jobs) {
            LinearLayout card = Ui.compactCard(host);
            card.addView(Ui.text(host,
                    j.s("jobCode") + " — " + j.s("partyName"),
                    16, Ui.INK, true));
            // The summary line gives finished product, expected quantity, received quantity,
            // optional cost and status label, separated by bullets. Quantities are formatted
            // through Mfg2Scr.qty with the database.
            card.addView(Ui.small(host,
                    j.s("finishedProductName")
                            + "  •  " + Str.t("mfg2.job.expected.qty") + ": "
                            + Mfg2Scr.qty(db, j.d("expectedQty"))
                            + "  •  " + Str.t("mfg2.job.received") + ": "
                            + Mfg2Scr.qty(db, j.d("receivedQty"))
                            + (canCost && j.d("totalCostPkr") > 0
                            ? "  •  " + Mfg2Scr.money(j.d("totalCostPkr")) : "")
                            + "  •  " + statusLabel(j.s("status"))));
            card.setClickable(true);
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The factory keeps only the id, and detail re-reads the job through
                    // Mfg2.jobWork each time it is built. The screen therefore shows current data,
                    // not this possibly stale row.
                    final long id = j.id;
                    host.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) {
                            return detail(a, id);
                        }
                    }, j.s("jobCode"));
                }
            });
            root.addView(card);
        }

        // The create button appears only when Roles.can(host, 33) passes. The same check forms
        // part of the manage flag that gates the action buttons in detail.
        if (Roles.can(host, 33)) {
            Button add = Ui.bigButton(host, Str.t("mfg2.job.new"), Ui.GREEN);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) {
                            return Mfg2JobScr.create(a);
                        }
                    }, Str.t("mfg2.job.new"));
                }
            });
            root.addView(add);
        }
        return Ui.scroll(host, root);
    }

    // ─────────────────────────────────────────────────────── create

    public static View create(final MainActivity host) {
        // Builds the creation form: party, challan, dates, finished product, expected quantity,
        // charges, material lines and an issue-now checkbox. Save hands every field to
        // Mfg2.createJobWork in one call.
        host.setHelpKey("mfg2");
        final SkyDb db = host.db;
        LinearLayout root = Ui.page(host);
        root.addView(Ui.pageTitle(host, Str.t("mfg2.job.new")));

        // When Mfg2.moduleOn is false the form stops after the title with a notice, so no save
        // button exists and nothing can be created.
        if (!Mfg2.moduleOn(db)) {
            root.addView(Ui.label(host, Str.t("mfg2.module.off")));
            return Ui.scroll(host, root);
        }

        // These one-element arrays hold values the anonymous listeners must write. Java lets inner
        // classes capture only effectively final locals, so the array reference stays fixed while
        // its slot changes. Until a party is picked, the id stays 0 and the name stays empty, and
        // those are the values Save passes.
        long[] partyId = {0};
        String[] partyName = {""};
        final Button partyBtn = Ui.bigButton(host, Str.t("mfg2.job.party"), Ui.BLUE);
        partyBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final List<SkyDb.Row> parties = new ArrayList<SkyDb.Row>();
                // Suppliers only: closed-job charges post to the supplier with this partyId. The
                // picked index is read back from this same list.
                parties.addAll(db.query("SELECT * FROM suppliers WHERE isActive=1 ORDER BY name"));
                // names is filled in the same order as parties, so the index handed back by
                // pickOne selects the matching row in both.
                String[] names = new String[parties.size()];
                for (int i = 0; i < parties.size(); i++) names[i] = parties.get(i).s("name");
                Mfg2Scr.pickOne(host, Str.t("mfg2.job.party"), names, new Mfg2Scr.PickCb() {
                    @Override public void onPick(int idx) {
                        partyId[0] = parties.get(idx).id;
                        partyName[0] = parties.get(idx).s("name");
                        partyBtn.setText(partyName[0]);
                    }
                });
            }
        });
        root.addView(partyBtn);

        // The invoice and expected dates both start at SkyDb.today(). Save reads them through
        // getIso.
        final EditText challan = Ui.input(host, Str.t("mfg2.job.challan"), false);
        final Ui.DateField invoiceDate = new Ui.DateField(host, SkyDb.today());
        final Ui.DateField dueDate = new Ui.DateField(host, SkyDb.today());
        root.addView(Ui.label(host, Str.t("mfg2.job.challan")));
        root.addView(challan);
        root.addView(Ui.label(host, Str.t("mfg2.job.invoice.date")));
        root.addView(invoiceDate.view);
        root.addView(Ui.label(host, Str.t("mfg2.job.expected.date")));
        root.addView(dueDate.view);

        // The finished-product picker works like the party picker but lists active products. finId
        // stays 0 if nothing is picked.
        long[] finId = {0};
        String[] finName = {""};
        final Button finBtn = Ui.bigButton(host, Str.t("mfg2.job.finished"), Ui.BLUE);
        finBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final List<SkyDb.Row> prods =
                        db.query("SELECT * FROM products WHERE isActive=1 ORDER BY name");
                String[] names = new String[prods.size()];
                for (int i = 0; i < prods.size(); i++) names[i] = prods.get(i).s("name");
                Mfg2Scr.pickOne(host, Str.t("mfg2.job.finished"), names, new Mfg2Scr.PickCb() {
                    @Override public void onPick(int idx) {
                        finId[0] = prods.get(idx).id;
                        finName[0] = prods.get(idx).s("name");
                        finBtn.setText(finName[0]);
                    }
                });
            }
        });
        root.addView(finBtn);

        final EditText expectedQty = Ui.input(host, Str.t("mfg2.job.expected.qty"), true);
        final EditText charges = Ui.input(host, Str.t("mfg2.job.charges"), true);
        root.addView(Ui.label(host, Str.t("mfg2.job.expected.qty")));
        root.addView(expectedQty);
        root.addView(Ui.label(host, Str.t("mfg2.job.charges")));
        root.addView(charges);

        // Material lines, composed with the shared Mfg2BomScr pickers; one
        // Mfg2.JobLineIn per line on save.
        final List<Mfg2BomScr.LineModel> lines = new ArrayList<Mfg2BomScr.LineModel>();
        final LinearLayout linesBox = Ui.col(host);
        // The qty inputs are created during a build pass, not the tap that reads
        // them, so the latest text has to be synced back into the lines before
        // rebuilding or it is dropped.
        final List<EditText> qtyF = new ArrayList<EditText>();
        // render is held in a one-element array so the handlers it creates can pass render[0] to
        // the pickers, letting a picker redraw the line list after a choice.
        final Runnable[] render = new Runnable[1];
        render[0] = new Runnable() {
            @Override public void run() {
                for (int i = 0; i < lines.size() && i < qtyF.size(); i++) {
                    lines.get(i).qty = qtyF.get(i).getText().toString();
                }
                // Fields and views are cleared so each pass rebuilds every card from the models.
                // After the pass, qtyF lines up index for index with lines, which the sync above
                // and the remove handler depend on.
                qtyF.clear();
                linesBox.removeAllViews();
                for (int i = 0; i < lines.size(); i++) {
                    final Mfg2BomScr.LineModel ln = lines.get(i);
                    LinearLayout c = Ui.compactCard(host);
                    c.addView(Ui.text(host,
                            ln.name.isEmpty() ? Str.t("mfg2.bom.material") : ln.name,
                            15, Ui.INK, true));
                    LinearLayout pickRow = Ui.row(host);
                    Button pMat = Ui.smallButton(host, Str.t("mfg2.role.raw"), Ui.BLUE);
                    pMat.setLayoutParams(Ui.lpW(1));
                    pMat.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Both picker buttons hand this line's own model and render[0] to
                            // Mfg2BomScr.
                            Mfg2BomScr.pickMaterial(host, ln, render[0]);
                        }
                    });
                    pickRow.addView(pMat);
                    Button pProd = Ui.smallButton(host, Str.t("mfg2.role.finished"), Ui.BLUE);
                    pProd.setLayoutParams(Ui.lpW(1));
                    pProd.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Mfg2BomScr.pickProduct(host, ln, render[0]);
                        }
                    });
                    pickRow.addView(pProd);
                    Button rm = Ui.smallButton(host, "✕", Ui.RED);
                    rm.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { qtyF.remove(lines.indexOf(ln)); lines.remove(ln); render[0].run(); }
                    });
                    pickRow.addView(rm);
                    c.addView(pickRow);
                    // The unit word in the hint depends on refKind. "prod" gets one word, and
                    // every other kind, including a line with nothing picked yet, gets the other.
                    EditText q = Ui.input(host, Str.t("mfg2.bom.qty") + " ("
                            + ("prod".equals(ln.refKind) ? "عدد" : "کلو") + ")", true);
                    // The field is refilled from the model, so text that was synced before a
                    // rebuild reappears in the new field.
                    q.setText(ln.qty);
                    c.addView(q);
                    qtyF.add(q);
                    linesBox.addView(c);
                }
            }
        };
        root.addView(Ui.sectionTitle(host, Str.t("mfg2.bom.material")));
        root.addView(linesBox);
        Button addLine = Ui.bigButton(host, Str.t("mfg2.bom.add.line"), Ui.BLUE);
        addLine.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The first run copies typed quantities into the models before the list grows. The
                // second run draws the new empty card.
                render[0].run();
                lines.add(new Mfg2BomScr.LineModel());
                render[0].run();
            }
        });
        root.addView(addLine);
        // The form opens with one empty material line already drawn.
        lines.add(new Mfg2BomScr.LineModel());
        render[0].run();

        // Issue the materials together with creating the job; on by default.
        final CheckBox issueNow = new CheckBox(host);
        issueNow.setText(Str.t("mfg2.job.issue.now"));
        issueNow.setTextSize(15);
        issueNow.setChecked(true);
        root.addView(issueNow);

        // One op id per screen build, shared by every tap of Save.
        final String opId = "j" + System.nanoTime();
        Button save = Ui.bigButton(host, Str.t("ui.save.3"), Ui.GREEN);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.safe(host, new Runnable() {
                    @Override public void run() {
                        // Sync the latest qty text back into the lines
                        // (the inputs were created in an earlier build pass).
                        render[0].run();
                        List<Mfg2.JobLineIn> materials = new ArrayList<Mfg2.JobLineIn>();
                        for (Mfg2BomScr.LineModel ln : lines) {
                            // A line with refId 0 means nothing was picked. The first such line
                            // ends the save with a toast showing the material label, before
                            // createJobWork is called, and all entered values stay on screen.
                            if (ln.refId == 0) {
                                Ui.toast(host, Str.t("mfg2.bom.material"));
                                return;
                            }
                            // The typed quantity goes through Ui.parse with 0 as its default
                            // argument, the same as the expected quantity and charges.
                            materials.add(new Mfg2.JobLineIn(ln.refKind, ln.refId, ln.name,
                                    Ui.parse(ln.qty, 0)));
                        }
                        // The arguments are role, opId, party id and name, trimmed challan, ISO
                        // invoice and due dates, finished product, expected quantity, materials,
                        // charges and the issue flag. The returned id drives both the toast and
                        // the next screen.
                        final long jw = Mfg2.createJobWork(db, host.role, opId,
                                partyId[0], partyName[0],
                                challan.getText().toString().trim(),
                                invoiceDate.getIso(), dueDate.getIso(), 0L,
                                finId[0], finName[0],
                                Ui.parse(expectedQty.getText().toString(), 0),
                                materials,
                                Ui.parse(charges.getText().toString(), 0),
                                issueNow.isChecked(), "");
                        // The new id is shown with a JW2- prefix, so id 14 displays as "JW2-14".
                        Ui.toast(host, "JW2-" + jw);
                        // The form hands off to the new job's detail through replaceTop, using the
                        // same JW2 title.
                        host.replaceTop(new MainActivity.SF() {
                            @Override public View create(MainActivity a) {
                                return detail(a, jw);
                            }
                        }, "JW2-" + jw);
                    }
                });
            }
        });
        root.addView(save);

        Button back = Ui.bigButton(host, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.back(); }
        });
        root.addView(back);
        return Ui.scroll(host, root);
    }

    // ─────────────────────────────────────────────────────── detail

    public static View detail(final MainActivity host, final long jobWorkId) {
        // Builds one job's detail: header, material custody cards, receipt cards, then the action
        // buttons allowed by permission, history flag and status. Each action calls Mfg2 and then
        // host.refresh.
        host.setHelpKey("mfg2");
        final SkyDb db = host.db;
        LinearLayout root = Ui.page(host);
        final SkyDb.Row j = Mfg2.jobWork(db, jobWorkId);
        // If the id matches no job, only a dash is shown, with no title and no back button.
        if (j == null) {
            root.addView(Ui.label(host, "—"));
            return Ui.scroll(host, root);
        }
        root.addView(Ui.pageTitle(host, j.s("jobCode")));

        // status is read once here, and every button condition below compares against this value.
        boolean canCost = Roles.can(host, 36);
        String status = j.s("status");

        LinearLayout head = Ui.card(host);
        head.addView(Ui.text(host, j.s("partyName"), 17, Ui.INK, true));
        // A history flag of 1 adds a history marker, and the challan segment appears only when
        // challanNo is not empty.
        head.addView(Ui.small(host, Str.t("mfg2.job.finished") + ": "
                + j.s("finishedProductName")
                + "  •  " + statusLabel(status)
                + (j.l("history") == 1 ? "  •  " + Str.t("mfg2mig.history") : "")
                + (j.s("challanNo").isEmpty() ? ""
                : "  •  " + Str.t("mfg2.job.challan") + ": " + j.s("challanNo"))));
        head.addView(Ui.small(host, Str.t("mfg2.job.expected.qty") + ": "
                + Mfg2Scr.qty(db, j.d("expectedQty"))
                + "  •  " + Str.t("mfg2.job.received") + ": "
                + Mfg2Scr.qty(db, j.d("receivedQty"))
                + "  •  " + Str.t("mfg2.job.rejected") + ": "
                + Mfg2Scr.qty(db, j.d("rejectedQty"))
                + "  •  " + Str.t("mfg2.job.scrap") + ": "
                + Mfg2Scr.qty(db, j.d("scrapQty"))));
        if (canCost) {
            head.addView(Ui.small(host, Str.t("mfg2.job.charges") + ": "
                    + Mfg2Scr.money(j.d("chargesPkr"))
                    + (j.d("totalCostPkr") > 0
                    ? "  •  " + Str.t("mfg2.prod.total.cost") + ": "
                    + Mfg2Scr.money(j.d("totalCostPkr")) : "")));
        }
        // The dispute reason is shown only while the status is "disputed".
        if ("disputed".equals(status)) {
            head.addView(Ui.small(host, Str.t("mfg2.prod.reason") + ": "
                    + j.s("disputeReason")));
        }
        root.addView(head);

        // Materials issued to the party and what is still in its custody.
        List<SkyDb.Row> mats = Mfg2.jobWorkMaterials(db, jobWorkId);
        for (final SkyDb.Row m : mats) {
            LinearLayout c = Ui.compactCard(host);
            c.addView(Ui.text(host, m.s("name"), 15, Ui.INK, true));
            // Custody is issued minus returned in base units. Issued 50 and returned 20 gives 30
            // still with the party.
            double out = m.d("issuedQtyBase") - m.d("returnedQtyBase");
            // For a closed or cancelled job, custody is shown as 0 whatever out is. The consumed
            // quantity is added only for closed jobs.
            boolean shutdown = "closed".equals(status) || "cancelled".equals(status);
            c.addView(Ui.small(host, Str.t("mfg2.job.issued") + ": "
                    + Mfg2Scr.qty(db, m.d("issuedQtyBase"))
                    + "  •  " + Str.t("mfg2.job.returned") + ": "
                    + Mfg2Scr.qty(db, m.d("returnedQtyBase"))
                    + "  •  " + Str.t("mfg2.job.custody") + ": "
                    + Mfg2Scr.qty(db, shutdown ? 0 : out)
                    + ("closed".equals(status) ? "  •  " + Str.t("mfg2.job.consumed") + ": "
                    + Mfg2Scr.qty(db, m.d("consumedQtyBase")) : "")));
            root.addView(c);
        }

        // Each receipt gets one card with its date and quantities. Its charges show only when
        // canCost holds.
        List<SkyDb.Row> recs = Mfg2.jobWorkReceipts(db, jobWorkId);
        for (final SkyDb.Row rc : recs) {
            LinearLayout c = Ui.compactCard(host);
            c.addView(Ui.small(host, Ui.fmtDate(rc.s("receiptDate"))
                    + "  •  " + Str.t("mfg2.job.received") + ": "
                    + Mfg2Scr.qty(db, rc.d("receivedQty"))
                    + "  •  " + Str.t("mfg2.job.rejected") + ": "
                    + Mfg2Scr.qty(db, rc.d("rejectedQty"))
                    + "  •  " + Str.t("mfg2.job.scrap") + ": "
                    + Mfg2Scr.qty(db, rc.d("scrapQty"))
                    + (canCost ? "  •  " + Str.t("mfg2.job.charges") + ": "
                    + Mfg2Scr.money(rc.d("chargesPkr")) : "")));
            root.addView(c);
        }

        // Management actions need Roles.can(host, 33) and a history flag of 0, so a history job
        // offers none of them. Reopen below checks history itself and uses permission 32 instead.
        boolean manage = Roles.can(host, 33)
                && j.l("history") == 0;

        // Open is offered only for drafts. It passes an empty string as the last argument, then
        // refreshes.
        if (manage && "draft".equals(status)) {
            Button b = Ui.bigButton(host, Str.t("mfg2.job.open"), Ui.GREEN);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.safe(host, new Runnable() {
                        @Override public void run() {
                            Mfg2.openJobWork(db, host.role, jobWorkId, "");
                            host.refresh();
                        }
                    });
                }
            });
            root.addView(b);
        }

        // A receipt can be recorded while the job is open, partial or pending close. The button
        // pushes the receipt form for this id.
        if (manage && ("open".equals(status) || "partial".equals(status)
                || "pending_close".equals(status))) {
            Button b = Ui.bigButton(host, Str.t("mfg2.job.receipt"), Ui.GREEN);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) {
                            return receipt(a, jobWorkId);
                        }
                    }, Str.t("mfg2.job.receipt"));
                }
            });
            root.addView(b);
        }

        // Close is offered only for partial or pending-close jobs. The note field is read and
        // trimmed when Yes is tapped, not when the screen is built.
        if (manage && ("partial".equals(status) || "pending_close".equals(status))) {
            final EditText note = Ui.input(host, Str.t("mfg2.job.close.note"), false);
            root.addView(note);
            Button b = Ui.bigButton(host, Str.t("mfg2.job.close"), Ui.BLUE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Ui.confirm shows the job code and runs the close only on Yes. A No leaves
                    // the job unchanged.
                    Ui.confirm(host, Str.t("mfg2.job.close"), j.s("jobCode"), new Ui.ConfirmCb() {
                                @Override public void onYes() {
                                    Mfg2.closeJobWork(db, host.role, jobWorkId,
                                            note.getText().toString().trim());
                                    host.refresh();
                                }
                            });
                }
            });
            root.addView(b);
        }

        // Dispute is offered for the same three statuses as receipt, and the trimmed reason is
        // passed to Mfg2.disputeJobWork.
        if (manage && ("open".equals(status) || "partial".equals(status)
                || "pending_close".equals(status))) {
            final EditText reason = Ui.input(host, Str.t("mfg2.prod.reason"), false);
            root.addView(reason);
            Button b = Ui.bigButton(host, Str.t("mfg2.job.dispute"), Ui.ORANGE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.safe(host, new Runnable() {
                        @Override public void run() {
                            Mfg2.disputeJobWork(db, host.role, jobWorkId,
                                    reason.getText().toString().trim());
                            host.refresh();
                        }
                    });
                }
            });
            root.addView(b);
        }

        // Resolve appears only for disputed jobs. It calls Mfg2.resolveDispute with the id alone.
        if (manage && "disputed".equals(status)) {
            Button b = Ui.bigButton(host, Str.t("mfg2.job.resolve"), Ui.BLUE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.safe(host, new Runnable() {
                        @Override public void run() {
                            Mfg2.resolveDispute(db, host.role, jobWorkId);
                            host.refresh();
                        }
                    });
                }
            });
            root.addView(b);
        }

        // Cancel is offered for every status except closed and cancelled, drafts and disputed jobs
        // included. It asks for confirmation first and passes an empty note.
        if (manage && !"closed".equals(status) && !"cancelled".equals(status)) {
            Button b = Ui.bigButton(host, Str.t("mfg2.job.cancel"), Ui.RED);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.confirm(host, Str.t("mfg2.job.cancel"), j.s("jobCode"), new Ui.ConfirmCb() {
                                @Override public void onYes() {
                                    Mfg2.cancelJobWork(db, host.role, jobWorkId, "");
                                    host.refresh();
                                }
                            });
                }
            });
            root.addView(b);
        }

        // Reopen needs a closed job with history 0 and Roles.can(host, 32). It does not depend on
        // the manage flag, and it passes the trimmed reason typed above.
        if ("closed".equals(status) && j.l("history") == 0
                && Roles.can(host, 32)) {
            final EditText reason = Ui.input(host, Str.t("mfg2.prod.reason"), false);
            root.addView(reason);
            Button b = Ui.bigButton(host, Str.t("mfg2.job.reopen"), Ui.ORANGE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.safe(host, new Runnable() {
                        @Override public void run() {
                            Mfg2.reopenJobWork(db, host.role, jobWorkId,
                                    reason.getText().toString().trim());
                            host.refresh();
                        }
                    });
                }
            });
            root.addView(b);
        }

        Button back = Ui.bigButton(host, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.back(); }
        });
        root.addView(back);
        return Ui.scroll(host, root);
    }

    // ─────────────────────────────────────────────────────── receipt

    public static View receipt(final MainActivity host, final long jobWorkId) {
        // Builds the receipt form: received, rejected, scrap, charges, note and a date, plus a
        // return field for each material still in the party's custody. Save records them with
        // Mfg2.addJobReceipt.
        host.setHelpKey("mfg2");
        final SkyDb db = host.db;
        LinearLayout root = Ui.page(host);
        root.addView(Ui.pageTitle(host, Str.t("mfg2.job.receipt")));
        // If the id matches no job, only the title and a dash are shown.
        SkyDb.Row j = Mfg2.jobWork(db, jobWorkId);
        if (j == null) {
            root.addView(Ui.label(host, "—"));
            return Ui.scroll(host, root);
        }
        // The summary shows expected against already received, so the user can judge the quantity
        // still due.
        root.addView(Ui.small(host, j.s("jobCode") + " — "
                + j.s("partyName")
                + "  •  " + Str.t("mfg2.job.expected.qty") + ": "
                + Mfg2Scr.qty(db, j.d("expectedQty"))
                + "  •  " + Str.t("mfg2.job.received") + ": "
                + Mfg2Scr.qty(db, j.d("receivedQty"))));

        // The receipt date starts at today and is sent in ISO form through getIso.
        final Ui.DateField date = new Ui.DateField(host, SkyDb.today());
        root.addView(date.view);
        final EditText received = Ui.input(host, Str.t("mfg2.job.received"), true);
        final EditText rejected = Ui.input(host, Str.t("mfg2.job.rejected"), true);
        final EditText scrap = Ui.input(host, Str.t("mfg2.job.scrap"), true);
        final EditText charges = Ui.input(host, Str.t("mfg2.job.charges"), true);
        final EditText note = Ui.input(host, Str.t("ui.note"), false);
        root.addView(Ui.label(host, Str.t("mfg2.job.received"))); root.addView(received);
        root.addView(Ui.label(host, Str.t("mfg2.job.rejected"))); root.addView(rejected);
        root.addView(Ui.label(host, Str.t("mfg2.job.scrap"))); root.addView(scrap);
        root.addView(Ui.label(host, Str.t("mfg2.job.charges"))); root.addView(charges);
        root.addView(Ui.label(host, Str.t("ui.note"))); root.addView(note);

        // mats and retF are parallel lists, with entry i of retF holding the return field for
        // material i.
        final List<SkyDb.Row> mats = Mfg2.jobWorkMaterials(db, jobWorkId);
        final List<EditText> retF = new ArrayList<EditText>();
        root.addView(Ui.sectionTitle(host, Str.t("mfg2.job.returned")));
        for (SkyDb.Row m : mats) {
            double out = m.d("issuedQtyBase") - m.d("returnedQtyBase");
            // Anything at or below 1e-9 counts as nothing outstanding, which absorbs tiny
            // floating-point remainders. A null placeholder keeps the indexes aligned. Issued 10
            // and returned 10 gives 0, so no field is shown. Issued 10 and returned 4 shows 6 in
            // custody with a field.
            if (out <= 1e-9) { retF.add(null); continue; }
            root.addView(Ui.label(host, m.s("name")
                    + " — " + Str.t("mfg2.job.custody") + ": " + Mfg2Scr.qty(db, out)));
            EditText f = Ui.input(host, Str.t("mfg2.job.returned"), true);
            root.addView(f);
            retF.add(f);
        }

        Button save = Ui.bigButton(host, Str.t("ui.save.3"), Ui.GREEN);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.safe(host, new Runnable() {
                    @Override public void run() {
                        // Returns are built only from shown fields whose parsed value is above 0.
                        // Blank, zero and negative entries are skipped, and each ReturnIn carries
                        // the material row's id.
                        List<Mfg2.ReturnIn> returns = new ArrayList<Mfg2.ReturnIn>();
                        for (int i = 0; i < mats.size(); i++) {
                            EditText f = retF.get(i);
                            if (f == null) continue;
                            double v2 = Ui.parse(f.getText().toString(), 0);
                            if (v2 > 0) returns.add(new Mfg2.ReturnIn(mats.get(i).id, v2));
                        }
                        // The parsed quantities, trimmed note and returns go to addJobReceipt.
                        // When the result's overReceipt flag is set, the toast adds the
                        // over-receipt warning.
                        Mfg2.ReceiptResult r = Mfg2.addJobReceipt(db, host.role,
                                jobWorkId, date.getIso(),
                                Ui.parse(received.getText().toString(), 0),
                                Ui.parse(rejected.getText().toString(), 0),
                                Ui.parse(scrap.getText().toString(), 0),
                                Ui.parse(charges.getText().toString(), 0),
                                note.getText().toString().trim(), returns);
                        String msg = Str.t("mfg2.job.receipt")
                                + (r.overReceipt ? " — " + Str.t("mfg2.job.over.warn") : "");
                        Ui.toast(host, msg);
                        // After saving, host.back is called instead of pushing a new screen.
                        host.back();
                    }
                });
            }
        });
        root.addView(save);

        Button back = Ui.bigButton(host, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.back(); }
        });
        root.addView(back);
        return Ui.scroll(host, root);
    }
}
