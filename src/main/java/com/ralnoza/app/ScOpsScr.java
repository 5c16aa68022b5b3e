/*
 * Builds a scrolling operations page with six sections: library, assets, inventory, maintenance,
 * services and complaints. Each section lists records from core.live(...) as cards or labels.
 * Write actions appear only when core.canWrite() is true, and billing only when core.canFinance()
 * is true; each action either opens one of the form helpers below or calls core directly. The form
 * helpers share one pattern: a FormBody builds input fields into a captured array, and a Runnable
 * reads them and passes a ScCore.draft(...) plus ScUi.user(core) to a core method. On success the
 * Runnable dismisses the form and calls app.refresh().
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnoza.app.MmUi.FormBody;

import java.util.List;
import java.util.Map;

import static com.ralnoza.app.MmUi.dismissForm;
import static com.ralnoza.app.MmUi.field;
import static com.ralnoza.app.MmUi.form;
import static com.ralnoza.app.MmUi.head;
import static com.ralnoza.app.MmUi.parseNum;
import static com.ralnoza.app.MmUi.picker;
import static com.ralnoza.app.MmUi.section;
import static com.ralnoza.app.ScHrScr.names;
import static com.ralnoza.app.Ui.BTN_BG;
import static com.ralnoza.app.Ui.INK;
import static com.ralnoza.app.Ui.bigButton;
import static com.ralnoza.app.Ui.compactCard;
import static com.ralnoza.app.Ui.label;
import static com.ralnoza.app.Ui.page;
import static com.ralnoza.app.Ui.primaryButton;
import static com.ralnoza.app.Ui.scroll;
import static com.ralnoza.app.Ui.small;
import static com.ralnoza.app.Ui.text;
import static com.ralnoza.app.Ui.toast;

/**
 * Library, assets, inventory, maintenance tickets, service records and complaints.
 */
public class ScOpsScr {

    /**
     * Sets the help key, then builds the sections in a fixed order and returns the page wrapped by
     * scroll(). Every click listener captures the loop's final record map, so each card's button
     * acts on the record it was built for, not on the last one in the list.
     */
    public static View create(final MainActivity app) {
        app.setHelpKey("sc-ops");
        final ScCore core = ScUi.core(app);
        LinearLayout body = page(app);
        body.addView(head(app, ScUi.S("sc.ops")));
        // Called right after the heading and before any section, with both the page body and core.
        ScUi.readonlyBanner(app, body, core);

        body.addView(section(app, ScUi.S("sc.library")));
        // One compact card per library item: the title, then author, total copies and available
        // copies on one line.
        for (final Map<String, Object> it : core.live("libraryItems")) {
            // Copy counts are not read from the item itself. They come from the map
            // core.libraryAvailability returns for the item id, under the keys "copies" and
            // "available", both read through ScUi.lng.
            Map<String, Object> avail = core.libraryAvailability(
                    ScUi.str(it.get("id")));
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(it.get("title")), 15, INK, true));
            r.addView(small(app, ScUi.str(it.get("author")) + " • "
                    + ScUi.S("sc.copies") + " "
                    + ScUi.lng(avail.get("copies")) + " • ✓ "
                    + ScUi.lng(avail.get("available"))));
            // The permission check runs per card while the page is built, so a change in write
            // access shows only when the page is rebuilt.
            if (core.canWrite()) {
                Button bi = bigButton(app, ScUi.S("sc.issue"),
                        BTN_BG);
                bi.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        issueForm(app, core, it);
                    }
                });
                r.addView(bi);
            }
            body.addView(r);
        }
        // Open loans are listed after the catalogue cards, in the same section, each with its loan
        // number, borrower name and due date.
        for (final Map<String, Object> ln : core.live("bookLoans")) {
            // Only loans whose status is exactly "issued" get a card; every other status is
            // skipped. The literal-first equals cannot throw whatever ScUi.str returns.
            if (!"issued".equals(ScUi.str(ln.get("status")))) continue;
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(ln.get("loanNo")) + " • "
                    + ScUi.studentName(core,
                    ScUi.str(ln.get("borrowerId"))), 15, INK, true));
            r.addView(small(app, ScUi.S("sc.due") + " "
                    + ScUi.str(ln.get("dueDateISO"))));
            if (core.canWrite()) {
                Button bret = bigButton(app,
                        ScUi.S("sc.return.book"), BTN_BG);
                bret.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Returning a book opens no form: the loan id, the current user and null
                        // go straight to core.returnBook. The Result is checked by okOrToast
                        // before its finePaisa field is used.
                        ScCore.Result res = core.returnBook(
                                ScUi.str(ln.get("id")),
                                ScUi.user(core), null);
                        if (ScUi.okOrToast(app, res)) {
                            // The fine toast appears only for a positive finePaisa, so a return
                            // with finePaisa 0 shows nothing extra before the refresh.
                            if (res.finePaisa > 0) toast(app,
                                    ScUi.S("sc.fine") + " "
                                            + ScUi.money(res.finePaisa));
                            app.refresh();
                        }
                    }
                });
                r.addView(bret);
            }
            body.addView(r);
        }
        if (core.canWrite()) {
            Button bb = primaryButton(app, "＋ "
                    + ScUi.S("sc.library"));
            bb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bookForm(app, core);
                }
            });
            body.addView(bb);
        }

        body.addView(section(app, ScUi.S("sc.assets")));
        // Assets are plain labels with no per-item action, showing name, kind, quantity after "×"
        // and condition.
        for (final Map<String, Object> a : core.live("assets")) {
            body.addView(label(app, "• " + ScUi.str(a.get("name"))
                    + " (" + ScUi.str(a.get("kind")) + ") ×"
                    + ScUi.lng(a.get("qty")) + " • "
                    + ScUi.str(a.get("condition"))));
        }
        if (core.canWrite()) {
            Button ba = primaryButton(app, "＋ "
                    + ScUi.S("sc.assets"));
            ba.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    assetForm(app, core);
                }
            });
            body.addView(ba);
        }

        body.addView(section(app, ScUi.S("sc.inventory")));
        // Each inventory card carries a "stock" button that opens moveForm for that item.
        for (final Map<String, Object> it : core.live("inventoryItems")) {
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(it.get("name")), 15, INK, true));
            // The balance comes from core.inventoryBalance for the item id each time the page is
            // built, followed by the item's unit.
            r.addView(small(app, ScUi.S("sc.balance") + " "
                    + core.inventoryBalance(ScUi.str(it.get("id"))) + " "
                    + ScUi.str(it.get("unit"))));
            if (core.canWrite()) {
                Button mv = bigButton(app, "stock", BTN_BG);
                mv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        moveForm(app, core, it);
                    }
                });
                r.addView(mv);
            }
            body.addView(r);
        }
        if (core.canWrite()) {
            Button bi = primaryButton(app, "＋ "
                    + ScUi.S("sc.inventory"));
            bi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    invForm(app, core);
                }
            });
            body.addView(bi);
        }

        body.addView(section(app, ScUi.S("sc.maintenance")));
        // Ticket cards show ticket number and title, then location, priority, status and assignee.
        for (final Map<String, Object> t : core.live("maintenanceTickets")) {
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(t.get("ticketNo"))
                    + " • " + ScUi.str(t.get("title")), 15, INK, true));
            r.addView(small(app, ScUi.str(t.get("location")) + " • "
                    + ScUi.str(t.get("priority")) + " • "
                    + ScUi.str(t.get("status")) + " • "
                    + ScUi.str(t.get("assignedTo"))));
            // The close button is offered for any status other than exactly "closed", including a
            // blank one. Once closeTicketForm succeeds, the next build drops the button.
            if (core.canWrite()
                    && !"closed".equals(ScUi.str(t.get("status")))) {
                Button cl = bigButton(app, "✓ close", BTN_BG);
                cl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeTicketForm(app, core, t);
                    }
                });
                r.addView(cl);
            }
            body.addView(r);
        }
        if (core.canWrite()) {
            Button bt = primaryButton(app, "＋ "
                    + ScUi.S("sc.maintenance"));
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ticketForm(app, core);
                }
            });
            body.addView(bt);
        }

        body.addView(section(app, ScUi.S("sc.services")));
        for (final Map<String, Object> sr : core.live("serviceRecords")) {
            // Records with any non-null vendorId are skipped, so this section lists only records
            // whose vendorId is null.
            if (sr.get("vendorId") != null) continue;
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(sr.get("kind")) + " • "
                    + ScUi.money(ScUi.lng(sr.get("amountPaisa"))),
                    15, INK, true));
            r.addView(small(app, ScUi.studentName(core,
                    ScUi.str(sr.get("studentId"))) + " • "
                    + ScUi.str(sr.get("status"))));
            // Billing is gated by canFinance rather than canWrite, and only for records whose
            // status is exactly "recorded". The bill call runs directly with the record id, the
            // user and null.
            if (core.canFinance()
                    && "recorded".equals(ScUi.str(sr.get("status")))) {
                Button bb = bigButton(app, "bill", BTN_BG);
                bb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ScUi.okOrToast(app, core.billServiceRecord(
                                ScUi.str(sr.get("id")),
                                ScUi.user(core), null))) app.refresh();
                    }
                });
                r.addView(bb);
            }
            body.addView(r);
        }
        if (core.canWrite()) {
            Button bs = primaryButton(app, "＋ "
                    + ScUi.S("sc.services"));
            bs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    serviceForm(app, core);
                }
            });
            body.addView(bs);
        }

        body.addView(section(app, ScUi.S("sc.complaints")));
        // Complaint cards show sender and category, then description, status and assignee. They
        // follow the same closed-status rule as tickets.
        for (final Map<String, Object> c : core.live("complaints")) {
            LinearLayout r = compactCard(app);
            r.addView(text(app, ScUi.str(c.get("fromName")) + " • "
                    + ScUi.str(c.get("category")), 15, INK, true));
            r.addView(small(app, ScUi.str(c.get("description"))
                    + " • " + ScUi.str(c.get("status")) + " • "
                    + ScUi.str(c.get("assignedTo"))));
            if (core.canWrite()
                    && !"closed".equals(ScUi.str(c.get("status")))) {
                Button rs = bigButton(app, "✓ resolve", BTN_BG);
                rs.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resolveForm(app, core, c);
                    }
                });
                r.addView(rs);
            }
            body.addView(r);
        }
        if (core.canWrite()) {
            Button bca = primaryButton(app, "＋ "
                    + ScUi.S("sc.complaints"));
            bca.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    complaintForm(app, core);
                }
            });
            body.addView(bca);
        }

        // All sections are added to one body, so the page scrolls as a single list.
        return scroll(app, body);
    }

    /**
     * Collects title, author and copies, with only the copies field flagged numeric. Copies go
     * through parseNum with 1 as its second argument and are cast to long before drafting. Blank
     * title or author are passed on as empty strings, and accepting or rejecting them is left to
     * core.addLibraryItem, whose result okOrToast checks.
     */
    static void bookForm(final MainActivity app, final ScCore core) {
        // An array is used because the anonymous FormBody and Runnable need the same EditText
        // references. build stores them and run reads them, so run depends on build having filled
        // every slot.
        final EditText[] er = new EditText[3];
        form(app, ScUi.S("sc.library"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.name"), "", false);
                        er[1] = field(app, b, "Author", "", false);
                        er[2] = field(app, b,
                                ScUi.S("sc.copies"), "", true);
                    }
                }, new Runnable() {
                    public void run() {
                        if (ScUi.okOrToast(app, core.addLibraryItem(
                                ScCore.draft(
                                        "title", er[0].getText().toString().trim(),
                                        "author", er[1].getText().toString().trim(),
                                        "copies", (long) parseNum(er[2], 1)),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Lends the chosen catalogue item to one student. borrowerKind is fixed to "student", and the
     * due date is passed as typed after trimming, with no parsing here.
     */
    static void issueForm(final MainActivity app, final ScCore core,
                          final Map<String, Object> it) {
        // The student list is read once, when the form opens. The picker's labels come from
        // names(studs, "firstName"), and si[0] indexes this same list, so the chosen label and the
        // drafted id stay aligned.
        final List<Map<String, Object>> studs = core.live("students");
        // A one-element array lets the picker write the selected index where the Runnable can read
        // it. It starts at 0, the first student.
        final int[] si = {0};
        final EditText[] er = new EditText[1];
        form(app, ScUi.S("sc.issue"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        picker(app, b, ScUi.S("sc.students"),
                                names(studs, "firstName"), si, null);
                        er[0] = field(app, b, ScUi.S("sc.due"),
                                "", false);
                    }
                }, new Runnable() {
                    public void run() {
                        // With no students, studs.get(si[0]) would throw
                        // IndexOutOfBoundsException, so run returns early without dismissing the
                        // form.
                        if (studs.isEmpty()) return;
                        if (ScUi.okOrToast(app, core.issueBook(
                                ScCore.draft(
                                        "itemId", it.get("id"),
                                        "borrowerId", studs.get(si[0]).get("id"),
                                        "borrowerKind", "student",
                                        "dueDateISO",
                                        er[0].getText().toString().trim()),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Follows the same pattern as bookForm. The kind is free text, and quantity goes through
     * parseNum with 1 as its second argument, cast to long.
     */
    static void assetForm(final MainActivity app, final ScCore core) {
        final EditText[] er = new EditText[3];
        form(app, ScUi.S("sc.assets"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.name"), "", false);
                        er[1] = field(app, b, "Kind", "", false);
                        er[2] = field(app, b,
                                ScUi.S("sc.qty"), "", true);
                    }
                }, new Runnable() {
                    public void run() {
                        if (ScUi.okOrToast(app, core.addAsset(
                                ScCore.draft(
                                        "name", er[0].getText().toString().trim(),
                                        "kind", er[1].getText().toString().trim(),
                                        "qty", (long) parseNum(er[2], 1)),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Creates an item from only a name and a unit. No opening quantity is asked for, so stock
     * enters through moveForm.
     */
    static void invForm(final MainActivity app, final ScCore core) {
        final EditText[] er = new EditText[2];
        form(app, ScUi.S("sc.inventory"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.name"), "", false);
                        er[1] = field(app, b, "Unit", "", false);
                    }
                }, new Runnable() {
                    public void run() {
                        // Both values are trimmed and may be empty; core.addInventoryItem's result
                        // decides whether the form closes.
                        if (ScUi.okOrToast(app, core.addInventoryItem(
                                ScCore.draft(
                                        "name", er[0].getText().toString().trim(),
                                        "unit", er[1].getText().toString().trim()),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Records one stock movement for the given inventory item, which the card then reflects
     * through inventoryBalance after refresh.
     */
    static void moveForm(final MainActivity app, final ScCore core,
                         final Map<String, Object> it) {
        final EditText[] er = new EditText[1];
        // The picker offers "in" and "out". Index 0 maps to "in" and any other index maps to
        // "out", so the default selection is a stock-in.
        final int[] di = {0};
        form(app, "stock",
                new FormBody() {
                    public void build(LinearLayout b) {
                        picker(app, b, "Dir", new String[]{"in", "out"},
                                di, null);
                        er[0] = field(app, b,
                                ScUi.S("sc.qty"), "", true);
                    }
                }, new Runnable() {
                    public void run() {
                        // Quantity goes through parseNum with 0 as its second argument and is
                        // drafted as parseNum returns it, without a long cast.
                        if (ScUi.okOrToast(app, core.stockMove(
                                ScCore.draft(
                                        "itemId", it.get("id"),
                                        "dir", di[0] == 0 ? "in" : "out",
                                        "qty", parseNum(er[0], 0)),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * The field labelled sc.name is stored as the ticket "title". Priority is free text.
     */
    static void ticketForm(final MainActivity app, final ScCore core) {
        final EditText[] er = new EditText[3];
        form(app, ScUi.S("sc.maintenance"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.name"), "", false);
                        er[1] = field(app, b, "Location", "", false);
                        er[2] = field(app, b, "Priority", "", false);
                    }
                }, new Runnable() {
                    public void run() {
                        // A priority that is blank after trimming becomes "normal": "  " trims to
                        // "" and is sent as "normal", while "high" is sent as typed.
                        if (ScUi.okOrToast(app, core.addTicket(
                                ScCore.draft(
                                        "title", er[0].getText().toString().trim(),
                                        "location", er[1].getText().toString().trim(),
                                        "priority", er[2].getText().toString().trim().isEmpty()
                                                ? "normal" : er[2].getText().toString().trim()),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Closes a ticket through core.updateTicket with a partial draft: status "closed" plus the
     * resolution text under the key "note".
     */
    static void closeTicketForm(final MainActivity app, final ScCore core,
                                final Map<String, Object> t) {
        final EditText[] er = new EditText[1];
        form(app, "✓ close",
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.resolution"), "",
                                false);
                    }
                }, new Runnable() {
                    public void run() {
                        // The ticket id is read from the captured card map, so the update targets
                        // the record shown on the card that opened this form.
                        if (ScUi.okOrToast(app, core.updateTicket(
                                ScUi.str(t.get("id")),
                                ScCore.draft("status", "closed",
                                        "note", er[0].getText().toString().trim()),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Creates a service record for a picked student from a kind, a description and an amount. The
     * amount is typed in rupees but stored as paisa.
     */
    static void serviceForm(final MainActivity app, final ScCore core) {
        final List<Map<String, Object>> studs = core.live("students");
        final int[] si = {0};
        // The slots hold kind, description and amount, in that order.
        final EditText[] er = new EditText[3];
        form(app, ScUi.S("sc.services"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        picker(app, b, ScUi.S("sc.students"),
                                names(studs, "firstName"), si, null);
                        er[0] = field(app, b, "Kind", "", false);
                        er[1] = field(app, b,
                                ScUi.S("sc.description"), "",
                                false);
                        er[2] = field(app, b,
                                ScUi.S("sc.amount") + " (Rs)", "",
                                true);
                    }
                }, new Runnable() {
                    public void run() {
                        // The same empty-student guard as in issueForm keeps studs.get(si[0]) from
                        // throwing; the form stays open.
                        if (studs.isEmpty()) return;
                        // amountPaisa is Math.round(parseNum(...) * 100), with 0 as parseNum's
                        // second argument. For example, 12.5 rupees becomes 1250 paisa and 0.333
                        // becomes 33. No vendorId is drafted here.
                        if (ScUi.okOrToast(app, core.addServiceRecord(
                                ScCore.draft(
                                        "studentId", studs.get(si[0]).get("id"),
                                        "kind", er[0].getText().toString().trim(),
                                        "description", er[1].getText().toString().trim(),
                                        "amountPaisa",
                                        Math.round(parseNum(er[2], 0) * 100)),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Records a complaint from a free-text sender name, category and description. Blank values are
     * sent as empty strings, and core.addComplaint decides whether they are accepted.
     */
    static void complaintForm(final MainActivity app, final ScCore core) {
        final EditText[] er = new EditText[3];
        form(app, ScUi.S("sc.complaints"),
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.name"), "", false);
                        er[1] = field(app, b, "Category", "", false);
                        er[2] = field(app, b,
                                ScUi.S("sc.description"), "",
                                false);
                    }
                }, new Runnable() {
                    public void run() {
                        if (ScUi.okOrToast(app, core.addComplaint(
                                ScCore.draft(
                                        "fromName", er[0].getText().toString().trim(),
                                        "category", er[1].getText().toString().trim(),
                                        "description", er[2].getText().toString().trim()),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }

    /**
     * Resolves a complaint through core.resolveComplaint, which takes the id, the resolution text
     * and the user as separate arguments rather than a draft.
     */
    static void resolveForm(final MainActivity app, final ScCore core,
                            final Map<String, Object> c) {
        final EditText[] er = new EditText[1];
        form(app, "✓ resolve",
                new FormBody() {
                    public void build(LinearLayout b) {
                        er[0] = field(app, b,
                                ScUi.S("sc.resolution"), "",
                                false);
                    }
                }, new Runnable() {
                    public void run() {
                        // The complaint id comes from the card's captured map. The resolution text
                        // is trimmed and may be empty when passed on.
                        if (ScUi.okOrToast(app, core.resolveComplaint(
                                ScUi.str(c.get("id")),
                                er[0].getText().toString().trim(),
                                ScUi.user(core)))) {
                            dismissForm();
                            app.refresh();
                        }
                    }
                });
    }
}
