/*
 * Builds the cheque register screen from the cheques table and handles status changes made from
 * it. create() shows summary counts, a due-soon list, filter chips and one card per cheque, each
 * with share, status, edit and delete actions. The static filter persists across
 * activity.refresh() calls, so a chip click only sets it and rebuilds the screen. setStatus()
 * sends a bounce of a cheque whose linked receipt or payment still stands to the bounce dialog.
 * Otherwise it writes the status, and on clearing, offerPayment() may post a matching receipt or
 * payment and link it back to the cheque so that a later bounce can reverse it.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Cheque register: received and issued cheques, status tracking, sharing. */
public class ChequesScr {

    /**
     * Current list filter: one of the chip keys "all", "open", "cleared" or "bounced". It is
     * static, so it survives the rebuild that activity.refresh() triggers and keeps its value
     * between visits to this screen. "all" produces no WHERE clause.
     */
    static String filter = "all";

    /**
     * Any status other than "cleared" or "bounced", including null or an empty string, gets the
     * open label. Comparing against the literal means a null status does not throw.
     */
    static String statusLabel(String status) {
        if ("cleared".equals(status)) return Str.t("ui.cleared");
        if ("bounced".equals(status)) return Str.t("ui.bounced");
        return Str.t("document.open");
    }

    /**
     * Uses the same fallback as statusLabel: every unrecognised status is coloured orange, like an
     * open cheque.
     */
    static int statusColor(String status) {
        if ("cleared".equals(status)) return Ui.GREEN;
        if ("bounced".equals(status)) return Ui.RED;
        return Ui.ORANGE;
    }

    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        activity.setHelpKey("cheques");
        page.addView(Ui.pageTitle(activity, Str.t("ui.cheque.register")));

        LinearLayout note = Ui.compactCard(activity);
        note.addView(Ui.small(activity, Str.t("ui.this.is.only.a.register")));
        page.addView(note);

        // db.sum returns a double, so the COUNT result is cast to long for display.
        long openCount = (long) db.sum("SELECT COUNT(*) FROM cheques WHERE status='open'");
        // COALESCE turns the SUM of an empty set into 0 rather than null, so the open amount shows
        // 0 when no cheque is open.
        double openAmount = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cheques WHERE status='open'");
        long bouncedCount = (long) db.sum("SELECT COUNT(*) FROM cheques WHERE status='bounced'");
        LinearLayout stats = Ui.compactCard(activity);
        LinearLayout statsRow = Ui.row(activity);
        statsRow.addView(Ui.miniStat(activity, Str.t("ui.open.cheques"), String.valueOf(openCount), Ui.ORANGE),
                Ui.statLp(activity, true));
        statsRow.addView(Ui.miniStat(activity, Str.t("ui.open.amount"), Ui.CUR + " " + Ui.money(openAmount), Ui.INK),
                Ui.statLp(activity, false));
        statsRow.addView(Ui.miniStat(activity, Str.t("ui.bounced.2"), String.valueOf(bouncedCount), Ui.RED),
                Ui.statLp(activity, false));
        stats.addView(statsRow);
        page.addView(stats);

        // Due soon (open cheques due within 7 days or overdue).
        List<SkyDb.Row> soon = db.query(
                "SELECT * FROM cheques WHERE status='open' AND dueDate<>'' "
                        + "AND dueDate<=? ORDER BY dueDate ASC", SkyDb.addDays(SkyDb.today(), 7));
        // The cutoff is today plus 7 days and is compared as text in SQL. An open cheque whose due
        // date is on or before that day appears here, including every overdue one. Cheques without
        // a due date are excluded by dueDate<>''.
        if (!soon.isEmpty()) {
            LinearLayout due = Ui.compactCard(activity);
            due.addView(Ui.text(activity, "آنے والے چیک (7 دن)", 15, Ui.ORANGE, true));
            for (SkyDb.Row r : soon) {
                // Overdue means strictly before today in a string comparison. A cheque due today
                // compares as 0 and is listed without the warning prefix.
                boolean overdue = r.s("dueDate").compareTo(SkyDb.today()) < 0;
                due.addView(Ui.small(activity, (overdue ? "⚠ واجب التاريخ: " : "")
                        + r.s("partyName") + " — " + Ui.CUR + " "
                        + Ui.money(r.d("amountPkr")) + " • "
                        + Ui.fmtDate(r.s("dueDate"))));
            }
            page.addView(due);
        }

        // Filter chips
        String[] keys = {"all", "open", "cleared", "bounced"};
        String[] labels = {Str.t("ui.all.2"), Str.t("ui.open.2"), Str.t("ui.cleared"),
                Str.t("ui.cheque_filter_bounced")};
        LinearLayout chips = Ui.row(activity);
        // keys and labels are parallel arrays. The chip whose key equals the current filter is
        // drawn blue and the others grey. Only the first chip gets the leading layout params.
        for (int i = 0; i < keys.length; i++) {
            final String k = keys[i];
            Button b = Ui.smallButton(activity, labels[i], k.equals(filter) ? Ui.BLUE : Ui.GREY);
            b.setLayoutParams(Ui.chipLp(activity, i == 0));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sets the static filter first and then rebuilds the whole screen, which reads
                    // the new filter when it builds the WHERE clause.
                    filter = k;
                    activity.refresh();
                }
            });
            chips.addView(b);
        }
        page.addView(chips);

        // The filter value is inserted into the SQL as a literal, so it must stay one of the chip
        // keys.
        String where = "all".equals(filter) ? "" : " WHERE status='" + filter + "'";
        // Sorts open cheques first, then bounced ones, then all others. Within each status,
        // cheques with a due date come before those without, then the earliest due date, then the
        // highest id. Example: two open cheques, one due on the 5th and one with no due date, list
        // the dated one first.
        List<SkyDb.Row> rows = db.query("SELECT * FROM cheques" + where
                + " ORDER BY CASE status WHEN 'open' THEN 0 WHEN 'bounced' THEN 1 ELSE 2 END,"
                + " CASE WHEN dueDate='' THEN 1 ELSE 0 END, dueDate ASC, id DESC");
        // With no rows, only this message is added and the card loop below does nothing.
        if (rows.isEmpty()) page.addView(Ui.label(activity, Str.t("ui.no.cheque.in.this.list")));
        for (final SkyDb.Row c : rows) {
            // Only direction "in" counts as received; every other value is shown as an issued
            // cheque.
            final boolean in = "in".equals(c.s("direction"));
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout top = Ui.row(activity);
            LinearLayout info = Ui.col(activity);
            info.addView(Ui.text(activity, c.s("partyName"), 16, Ui.INK, true));
            info.addView(Ui.small(activity, (in ? Str.t("ui.received.cheque") : Str.t("ui.issued.cheque"))
                    + (c.s("bankName").isEmpty() ? "" : " • " + c.s("bankName"))
                    + (c.s("chequeNo").isEmpty() ? "" : Str.t("ui.no.2") + c.s("chequeNo"))));
            top.addView(info, Ui.lpW(1f));
            top.addView(Ui.balancePill(activity, statusLabel(c.s("status")),
                    statusColor(c.s("status"))));
            card.addView(top);
            card.addView(Ui.text(activity, Ui.CUR + " " + Ui.money(c.d("amountPkr")), 19, Ui.INK, true));
            card.addView(Ui.small(activity, Str.t("ui.cheque.date")
                    + (c.s("chequeDate").isEmpty() ? "—" : Ui.fmtDate(c.s("chequeDate")))
                    + Str.t("ui.clearing.due")
                    + (c.s("dueDate").isEmpty() ? "—" : Ui.fmtDate(c.s("dueDate")))));
            // The reference line appears only for a positive linkedId. linkedKind "receipt" picks
            // the receipt label, and any other kind picks the payment label.
            if (c.l("linkedId") > 0L) {
                card.addView(Ui.small(activity, Str.t("ui.reference")
                        + Str.t("receipt".equals(c.s("linkedKind")) ? "document.receipt" : "document.payment")
                        + Str.t("ui.no") + c.l("linkedId") + Str.t("ui.reference.only.the.entry.exists")));
            }
            if (!c.s("note").isEmpty()) card.addView(Ui.small(activity, Str.t("ui.note.2") + c.s("note")));

            // Holds the same lines as the card: party and amount, type with bank and number,
            // dates, and status. Both share callbacks below capture this list, so the rendered
            // document and the plain-text share carry identical content.
            final List<String> shareLines = new ArrayList<String>();
            shareLines.add(c.s("partyName") + " — " + Ui.CUR + " " + Ui.money(c.d("amountPkr")));
            shareLines.add((in ? Str.t("ui.received.cheque") : Str.t("ui.issued.cheque"))
                    + (c.s("bankName").isEmpty() ? "" : " • " + c.s("bankName"))
                    + (c.s("chequeNo").isEmpty() ? "" : Str.t("ui.no.2") + c.s("chequeNo")));
            shareLines.add(Str.t("ui.cheque.date")
                    + (c.s("chequeDate").isEmpty() ? "—" : Ui.fmtDate(c.s("chequeDate")))
                    + Str.t("ui.clearing.due")
                    + (c.s("dueDate").isEmpty() ? "—" : Ui.fmtDate(c.s("dueDate"))));
            shareLines.add(statusLabel(c.s("status")));
            // ShareUi.bar receives a Maker that renders the lines as a document and a Runnable
            // that shares them as plain text.
            card.addView(ShareUi.bar(activity, new DocRender.Maker() {
                public DocRender.Doc make() {
                    return Docs.linesDoc(activity, Str.t("ui.cheque.register"), "cheque", shareLines);
                }
            }, new Runnable() {
                public void run() {
                    DocRender.shareText(activity, Str.t("ui.cheque.register"),
                            Docs.linesText(Str.t("ui.cheque.register"), shareLines));
                }
            }));

            // Open cheques get "cleared" and "bounced" buttons. Every other status, cleared,
            // bounced or unknown, gets a single reopen button instead.
            if ("open".equals(c.s("status"))) {
                LinearLayout acts = Ui.row(activity);
                Button cleared = Ui.smallButton(activity, Str.t("ui.mark.cleared"), Ui.GREEN);
                cleared.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each status change runs setStatus only through activity.guardEdit, as do
                        // edit and delete below.
                        activity.guardEdit(new Runnable() {
                            public void run() {
                                setStatus(activity, c.id, "cleared");
                            }
                        });
                    }
                });
                cleared.setLayoutParams(Ui.chipLp(activity, true));
                acts.addView(cleared);
                Button bounced = Ui.smallButton(activity, Str.t("ui.bounced.3"), Ui.RED);
                bounced.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.guardEdit(new Runnable() {
                            public void run() {
                                setStatus(activity, c.id, "bounced");
                            }
                        });
                    }
                });
                bounced.setLayoutParams(Ui.chipLp(activity, false));
                acts.addView(bounced);
                card.addView(acts);
            } else {
                // Reopening sets the status back to "open". Unlike marking as cleared, it does not
                // offer any posting and does not touch the linkedKind or linkedId already stored
                // on the cheque.
                Button reopen = Ui.smallButton(activity, Str.t("ui.reopen"), Ui.GREY);
                reopen.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.guardEdit(new Runnable() {
                            public void run() {
                                setStatus(activity, c.id, "open");
                            }
                        });
                    }
                });
                // Gives the reopen button full width with small margins, because it sits alone
                // rather than in a two-chip row.
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4),
                        Ui.dp(activity, 2));
                reopen.setLayoutParams(rp);
                card.addView(reopen);
            }

            // Opens the cheque form for this cheque's id on a pushed screen factory, which the
            // activity calls with itself.
            Runnable onEdit = new Runnable() {
                public void run() {
                    activity.guardEdit(new Runnable() {
                        public void run() {
                            activity.push(new MainActivity.SF() {
                                public View create(MainActivity a) {
                                    return ChequeFormScr.create(a, c.id);
                                }
                            });
                        }
                    });
                }
            };
            // onDelete stays null when Roles.mayDelete refuses. Ui.entryActions then receives null
            // for the delete action.
            Runnable onDelete = Roles.mayDelete(activity) ? new Runnable() {
                public void run() {
                    activity.guardEdit(new Runnable() {
                        public void run() {
                            Ui.confirm(activity, Str.t("dialog.delete.this.cheque"),
                                    Str.t("dialog.it.will.be.deleted.from"),
                                    new Ui.ConfirmCb() {
                                        public void onYes() {
                                            // Runs only after the user confirms. The cheque row is
                                            // deleted by id, then a toast is shown and the screen
                                            // is rebuilt.
                                            db.delete("cheques", c.id);
                                            Ui.toast(activity, Str.t("toast.cheque.deleted"));
                                            activity.refresh();
                                        }
                                    });
                        }
                    });
                }
            } : null;
            card.addView(Ui.entryActions(activity, onEdit, onDelete));
            page.addView(card);
        }

        // The new-cheque button opens the same form as edit but passes 0 instead of an existing
        // cheque id.
        Button fab = Ui.fab(activity, Str.t("ui.new.cheque"), Ui.BLUE);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.push(new MainActivity.SF() {
                    public View create(MainActivity a) {
                        return ChequeFormScr.create(a, 0);
                    }
                });
            }
        });
        // Wraps the page in a scroll view and layers the floating button over it.
        return Ui.withFab(activity, Ui.scroll(activity, page), fab);
    }

    /**
     * Changes a cheque's status. A bounced cheque linked to a receipt or payment
     * whose bounce has not been recorded yet goes through the cheque bounce dialog
     * instead of a plain status change.
     */
    static void setStatus(final MainActivity activity, final long id, final String status) {
        // The lookup happens only for bounces. Clearing and reopening go straight to the plain
        // update below.
        if ("bounced".equals(status)) {
            SkyDb.Row existing = activity.db.one("SELECT * FROM cheques WHERE id=?", String.valueOf(id));
            // All four conditions must hold: the row exists, linkedId is positive, linkedKind is
            // "receipt" or "payment", and that entry's bounce is not yet recorded. Example: a
            // cheque linked to receipt 12 with no recorded bounce opens the dialog. With its
            // bounce already done, the same cheque falls through to a plain status update.
            if (existing != null && existing.l("linkedId") > 0
                    && ("receipt".equals(existing.s("linkedKind"))
                    || "payment".equals(existing.s("linkedKind")))
                    && !AdvancedAcct.bounceAlreadyDone(activity.db, existing.s("linkedKind"), existing.l("linkedId"))) {
                AdvancedAcctScr.chequeBounceDialog(activity, activity.db, existing, new Runnable() {
                    public void run() { activity.refresh(); }
                });
                // Skips the update below; the dialog path handles this cheque and refreshes
                // through its own callback.
                return;
            }
        }
        Ui.safe(activity, new Runnable() {
            public void run() {
                // Only the status column is written; linkedKind and linkedId keep their values.
                ContentValues v = new ContentValues();
                v.put("status", status);
                activity.db.update("cheques", v, id);
                Ui.toast(activity, Str.t("toast.cheque.status") + statusLabel(status)
                        + Str.t("toast.a.register.change.only.no"));
                // A cleared cheque offers to record the matching receipt or payment.
                if ("cleared".equals(status)) offerPayment(activity, id, new Runnable() {
                    public void run() { activity.refresh(); }
                });
                else activity.refresh();
            }
        });
    }

    /** Offer to post a receipt (received cheque) or payment (issued cheque) for a cleared one. */
    static void offerPayment(final MainActivity activity, final long id, final Runnable after) {
        // Re-reads the cheque by id, so the check uses the stored linkedId and linkedKind rather
        // than values captured on the card.
        final SkyDb db = activity.db;
        final SkyDb.Row c = db.one("SELECT * FROM cheques WHERE id=?", String.valueOf(id));
        // Exits without a prompt when the cheque is gone or has no party. Each early exit still
        // runs after, so the caller's refresh happens.
        if (c == null || c.l("partyId") <= 0) { if (after != null) after.run(); return; }
        // A cheque whose linked entry still stands (its bounce not recorded) has already been posted.
        if (c.l("linkedId") > 0 && !AdvancedAcct.bounceAlreadyDone(db, c.s("linkedKind"), c.l("linkedId"))) {
            // The cheque is already linked to an entry that stands, so nothing is posted twice. If
            // that entry's bounce was recorded, control falls through and a new entry can be
            // posted and linked.
            if (after != null) after.run();
            return;
        }
        // in is true only for direction "in", and customer only for partyKind "customer". Every
        // other party kind counts as the non-customer side.
        final boolean in = "in".equals(c.s("direction"));
        final boolean customer = "customer".equals(c.s("partyKind"));
        // Only offer when the direction matches the party side (customer+in / supplier+out).
        if (!(in && customer) && !(!in && !customer)) { if (after != null) after.run(); return; }
        // Only two combinations reach this prompt: a received cheque from a customer, or an issued
        // cheque to a non-customer party. For example, a received cheque from a non-customer
        // returns early above. Skip runs after; Record opens a second form dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(Str.t("v310.chq.offer.title"))
                .setMessage(Str.t("v310.chq.offer.msg") + "\n" + c.s("partyName")
                        + " • " + Ui.CUR + " " + Ui.money(c.d("amountPkr"))
                        + (c.s("chequeNo").isEmpty() ? "" : " • #" + c.s("chequeNo")))
                .setPositiveButton(Str.t("v310.chq.record"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Quick form pre-filled with the cheque amount + today (editable).
                        LinearLayout form = Ui.col(activity);
                        form.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
                        final Ui.MoneyField amt = Ui.moneyInput(activity, Str.t("ui.amount"));
                        // Pre-fills the amount from the cheque, but the user may change it before
                        // saving.
                        amt.et.setText(Ui.num(c.d("amountPkr")));
                        // A one-element array lets the account picker write the chosen account id
                        // back from its callback. It stays 0 when nothing is picked.
                        final long[] acc = {0};
                        // The posting date defaults to today, not to the cheque's own date.
                        final Ui.DateField dt = new Ui.DateField(activity, SkyDb.today());
                        form.addView(Ui.label(activity, Str.t("ui.amount")));
                        form.addView(amt.view);
                        form.addView(Ui.label(activity, Str.t("v310.pay.account")));
                        form.addView(BankScr.accountPicker(activity, acc));
                        form.addView(Ui.label(activity, Str.t("ui.date.2")));
                        form.addView(dt.view);
                        new AlertDialog.Builder(activity).setTitle(Str.t("v310.chq.record")).setView(form)
                                .setPositiveButton(Str.t("ui.save.5"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d2, int w2) {
                                        Ui.safe(activity, new Runnable() {
                                            public void run() {
                                                // A zero or negative amount shows a toast and runs
                                                // after without inserting anything or linking the
                                                // cheque.
                                                double amount = amt.value();
                                                if (amount <= 0) {
                                                    Ui.toast(activity, Str.t("toast.enter.an.amount"));
                                                    if (after != null) after.run();
                                                    return;
                                                }
                                                // The chosen date is checked against the period lock
                                                // before any insert. If it is refused, after runs
                                                // and nothing is written.
                                                if (PeriodLock.refuseIfLocked(activity, db, dt.getIso(), "payment")) {
                                                    if (after != null) after.run();
                                                    return;
                                                }
                                                ContentValues v = new ContentValues();
                                                long linkId;
                                                // A customer receipt goes into payments keyed by
                                                // customerId. The other case goes into
                                                // supplierPayments keyed by supplierId. Both get the
                                                // same amount, date, note with the cheque number,
                                                // and creation time.
                                                if (in && customer) {
                                                    v.put("customerId", c.l("partyId"));
                                                    v.put("amountPkr", amount);
                                                    v.put("paymentDate", dt.getIso());
                                                    v.put("note", Str.t("v310.chq.note") + c.s("chequeNo"));
                                                    v.put("createdAt", SkyDb.nowIso());
                                                    // accountId is written only when the picker set a
                                                    // positive id; otherwise the column is left out.
                                                    if (acc[0] > 0) v.put("accountId", acc[0]);
                                                    linkId = db.insert("payments", v);
                                                } else {
                                                    v.put("supplierId", c.l("partyId"));
                                                    v.put("amountPkr", amount);
                                                    v.put("paymentDate", dt.getIso());
                                                    v.put("note", Str.t("v310.chq.note") + c.s("chequeNo"));
                                                    v.put("createdAt", SkyDb.nowIso());
                                                    if (acc[0] > 0) v.put("accountId", acc[0]);
                                                    linkId = db.insert("supplierPayments", v);
                                                }
                                                // The cheque points at the entry it recorded, so a later bounce reverses it.
                                                ContentValues lk = new ContentValues();
                                                // Records "receipt" for a payments row and "payment"
                                                // for a supplierPayments row. This is the pair
                                                // setStatus and the check above test when deciding
                                                // about bounces.
                                                lk.put("linkedKind", in && customer ? "receipt" : "payment"); lk.put("linkedId", linkId);
                                                // Updates the original cheque by its id, using the
                                                // id returned by the insert as the link.
                                                db.update("cheques", lk, c.id);
                                                Ui.toast(activity, Str.t("v310.chq.done"));
                                                if (after != null) after.run();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(Str.t("ui.cancel"), new DialogInterface.OnClickListener() {
                                    // Cancelling the form still runs after, so the caller's
                                    // refresh happens even though nothing was posted.
                                    public void onClick(DialogInterface d2, int w2) { if (after != null) after.run(); }
                                }).show();
                    }
                })
                .setNegativeButton(Str.t("v310.chq.skip"), new DialogInterface.OnClickListener() {
                    // Skipping the offer leaves the cheque cleared without a linked entry and runs
                    // after.
                    public void onClick(DialogInterface d, int w) { if (after != null) after.run(); }
                });
        // AlertDialog.show() does not block, so setStatus returns before the user answers and the
        // refresh comes through after.
        b.show();
    }
}
