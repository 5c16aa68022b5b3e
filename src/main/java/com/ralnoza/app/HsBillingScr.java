/*
 * Lists invoices and receipts, opens a detail screen for either, and drives billing actions
 * through dialogs that post to HsCore. Each list row pushes a MainActivity.SF factory holding only
 * the record id, so the detail screen looks the record up when it is built. Every write result
 * goes through HsUi.okOrToast, and only on success is the screen refreshed with act.refresh().
 * Buttons are gated by record status and by core.canBill() or core.canCollect(). Amounts are long
 * paisa values, converted from rupee text with HsUi.toPaisa.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Invoices + Receipts + collect-dialog + discount/refund
 *  approval requests. All writes go through {@link HsCore}; every collection
 *  posts under a fresh idempotency key. */
public class HsBillingScr {

    // ------------------------------------------------------------------
    // Billing list
    // ------------------------------------------------------------------

    public static View create(final MainActivity act) {
        act.setHelpKey("hs-billing");
        final HsCore core = HsUi.core(act);
        LinearLayout root = Ui.page(act);
        HsUi.roleBanner(act, root);
        root.addView(MmUi.head(act, HsUi.S("hs.billing")));
        root.addView(MmUi.section(act, HsUi.S("hs.invoices")));
        List<Map<String, Object>> invs = core.live("invoices");
        if (invs.isEmpty()) root.addView(Ui.small(act, HsUi.S("hs.none")));
        // Walks from the last element to the first, so the entry stored last appears at the top;
        // with zero invoices the loop never runs and only the none notice shows.
        for (int i = invs.size() - 1; i >= 0; i--) {
            final Map<String, Object> inv = invs.get(i);
            LinearLayout row = Ui.card(act);
            // An invoice with no invoiceNo is labelled with the draft string in place of a number.
            row.addView(Ui.text(act, HsUi.str(inv.get("invoiceNo") != null
                    ? inv.get("invoiceNo") : HsUi.S("hs.draft"))
                    + " \u00b7 " + HsUi.patName(core, HsUi.str(inv.get("patientId"))),
                    15, Ui.INK, true));
            row.addView(Ui.small(act, HsUi.S("hs.net") + " "
                    + HsUi.money(HsUi.lng(inv.get("netPaisa"))) + " \u2022 "
                    + HsUi.S("hs.paid") + " "
                    + HsUi.money(HsUi.lng(inv.get("paidPaisa"))) + " \u2022 "
                    + HsUi.statusName(HsUi.str(inv.get("status")))));
            // Only the id reaches the pushed screen, so the detail view reads the record again
            // instead of reusing this map from list time.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    act.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) {
                            return HsBillingScr.detail(a, HsUi.str(inv.get("id")));
                        }
                    });
                }
            });
            root.addView(row);
        }

        // Receipts.
        root.addView(MmUi.section(act, HsUi.S("hs.receipts")));
        List<Map<String, Object>> recs = core.live("receipts");
        if (recs.isEmpty()) root.addView(Ui.small(act, HsUi.S("hs.none")));
        // Receipts use the same last-to-first order and the same id-only push to their detail
        // screen.
        for (int i = recs.size() - 1; i >= 0; i--) {
            final Map<String, Object> r = recs.get(i);
            LinearLayout row = Ui.card(act);
            row.addView(Ui.text(act, HsUi.str(r.get("receiptNo")) + " \u00b7 "
                    + HsUi.money(HsUi.lng(r.get("amountPaisa"))), 15, Ui.INK, true));
            row.addView(Ui.small(act, HsUi.patName(core, HsUi.str(r.get("patientId")))
                    + " \u2022 " + HsUi.methodName(HsUi.str(r.get("method"))) + " \u2022 "
                    + HsUi.statusName(HsUi.str(r.get("status")))));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    act.push(new MainActivity.SF() {
                        @Override public View create(MainActivity a) {
                            return HsBillingScr.receipt(a, HsUi.str(r.get("id")));
                        }
                    });
                }
            });
            root.addView(row);
        }
        return Ui.scroll(act, root);
    }

    // ------------------------------------------------------------------
    // Invoice detail
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static View detail(final MainActivity act, final String invoiceId) {
        act.setHelpKey("hs-billing");
        final HsCore core = HsUi.core(act);
        // A null lookup result gives a page holding only the none notice, with none of the actions
        // below.
        final Map<String, Object> inv = core.findLive("invoices", invoiceId);
        LinearLayout root = Ui.page(act);
        HsUi.roleBanner(act, root);
        if (inv == null) {
            root.addView(Ui.small(act, HsUi.S("hs.none")));
            return Ui.scroll(act, root);
        }
        // The draft flag shapes the rest of the page: drafts get per-line removal and the
        // add/finalize toolbar, while non-drafts get print/share and, unless void, the collect and
        // discount actions.
        boolean draft = "draft".equals(HsUi.str(inv.get("status")));
        root.addView(MmUi.head(act, HsUi.str(inv.get("invoiceNo") != null
                ? inv.get("invoiceNo") : HsUi.S("hs.draft")) + " \u00b7 "
                + HsUi.statusName(HsUi.str(inv.get("status")))));
        LinearLayout head = Ui.card(act);
        MmUi.kv(act, head, HsUi.S("hs.patient"),
                HsUi.patName(core, HsUi.str(inv.get("patientId"))));
        MmUi.kv(act, head, HsUi.S("hs.doctor"),
                HsUi.docName(core, HsUi.str(inv.get("practitionerId"))));
        MmUi.kv(act, head, HsUi.S("hs.date"), HsUi.str(inv.get("dateISO")));
        root.addView(head);

        root.addView(MmUi.section(act, HsUi.S("hs.lines")));
        List<Map<String, Object>> lines = HsCore.listMaps(inv.get("lines"));
        for (int i = 0; i < lines.size(); i++) {
            // The loop index is copied into a final so each remove button captures its own line
            // position; removeInvoiceLine is called with that position, which is fixed when the
            // row is rendered.
            final int idx = i;
            Map<String, Object> l = lines.get(i);
            LinearLayout lr = Ui.card(act);
            lr.addView(Ui.text(act, HsUi.str(l.get("label")) + " \u00d7 "
                    + HsUi.lng(l.get("qty")) + " \u2014 "
                    + HsUi.money(HsUi.lng(l.get("amountPaisa"))), 14, Ui.INK, false));
            if (draft && core.canBill()) {
                Button rm = Ui.bigButton(act, HsUi.S("hs.removeLine"), Ui.RED);
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        HsCore.Result rr = core.removeInvoiceLine(invoiceId, idx,
                                HsUi.user(core));
                        if (HsUi.okOrToast(act, rr)) act.refresh();
                    }
                });
                lr.addView(rm);
            }
            root.addView(lr);
        }

        // Totals panel.
        LinearLayout tot = Ui.card(act);
        MmUi.kv(act, tot, HsUi.S("hs.gross"),
                HsUi.money(HsUi.lng(inv.get("grossPaisa"))));
        // The discount row appears only for a positive amount, so a zero discount is skipped; the
        // refund row below follows the same rule.
        if (HsUi.lng(inv.get("discountPaisa")) > 0) {
            MmUi.kv(act, tot, HsUi.S("hs.discount"), "\u2212 "
                    + HsUi.money(HsUi.lng(inv.get("discountPaisa"))));
        }
        MmUi.kv(act, tot, HsUi.S("hs.net"),
                HsUi.money(HsUi.lng(inv.get("netPaisa"))));
        MmUi.kv(act, tot, HsUi.S("hs.paid"),
                HsUi.money(HsUi.lng(inv.get("paidPaisa"))));
        if (HsUi.lng(inv.get("refundedPaisa")) > 0) {
            MmUi.kv(act, tot, HsUi.S("hs.refund"), "\u2212 "
                    + HsUi.money(HsUi.lng(inv.get("refundedPaisa"))));
        }
        // The balance comes from HsCore.invoiceBalance on the whole record, not from a single
        // stored field.
        MmUi.kv(act, tot, HsUi.S("hs.balance"),
                HsUi.money(HsCore.invoiceBalance(inv)));
        root.addView(tot);

        // Print/share is offered once the invoice is no longer a draft.
        if (!draft) {
            root.addView(ShareUi.bar(act, new DocRender.Maker() {
                @Override public DocRender.Doc make() {
                    // Looks the invoice up again each time the maker runs; if that lookup returns
                    // null, the map captured when this screen was built is used instead.
                    Map<String, Object> fresh = core.findLive("invoices", invoiceId);
                    return HsUi.invoiceDoc(core, fresh != null ? fresh : inv);
                }
            }, new Runnable() {
                @Override public void run() {
                    Map<String, Object> fresh = core.findLive("invoices", invoiceId);
                    DocRender.shareText(act, HsUi.S("hs.invoice"),
                            HsUi.invoiceText(core, fresh != null ? fresh : inv));
                }
            }));
        }

        // Draft toolbar.
        if (draft && core.canBill()) {
            // The draft toolbar is shown only to users who may bill; after finalizing succeeds, a
            // saved toast appears before the refresh.
            LinearLayout tb = Ui.row(act);
            Button addL = Ui.bigButton(act, "+ " + HsUi.S("hs.addLine"), Ui.BTN_BG);
            addL.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { addLineDialog(act, core, invoiceId); }
            });
            tb.addView(addL, Ui.rowBtnLp(act));
            Button fin = Ui.bigButton(act, HsUi.S("hs.finalizeInvoice"), Ui.BLUE);
            fin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HsCore.Result rr = core.finalizeInvoice(invoiceId, HsUi.user(core));
                    if (HsUi.okOrToast(act, rr)) {
                        Ui.toast(act, HsUi.S("hs.saved"));
                        act.refresh();
                    }
                }
            });
            tb.addView(fin, Ui.rowBtnLp(act));
            root.addView(tb);
        }

        // Finalized, non-void invoice toolbar.
        if (!draft && !"void".equals(HsUi.str(inv.get("status")))) {
            // The balance is computed from the record as rendered; the collect button shows it,
            // and the collect dialog reads its own copy later.
            long bal = HsCore.invoiceBalance(inv);
            // Collecting needs a positive balance, so an invoice with balance 0 gets no collect
            // button.
            if (bal > 0 && core.canCollect()) {
                Button col = Ui.primaryButton(act, HsUi.S("hs.collect") + " \u2014 "
                        + HsUi.money(bal));
                col.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { collectDialog(act, core, invoiceId); }
                });
                root.addView(col);
            }
            // Discount requests are offered while gross minus discount stays positive: gross 50000
            // with discount 20000 leaves 30000 and shows the button, while gross 50000 with
            // discount 50000 gives 0 and hides it.
            if (core.canBill() && HsUi.lng(inv.get("grossPaisa"))
                    - HsUi.lng(inv.get("discountPaisa")) > 0) {
                Button disc = Ui.bigButton(act, HsUi.S("hs.requestDiscount"), Ui.BTN_BG);
                disc.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { discountDialog(act, core, invoiceId); }
                });
                root.addView(disc);
            }
        }
        return Ui.scroll(act, root);
    }

    // ------------------------------------------------------------------
    // Receipt detail
    // ------------------------------------------------------------------

    public static View receipt(final MainActivity act, final String receiptId) {
        act.setHelpKey("hs-billing");
        final HsCore core = HsUi.core(act);
        // A null lookup shows only the none notice.
        final Map<String, Object> r = core.findLive("receipts", receiptId);
        LinearLayout root = Ui.page(act);
        HsUi.roleBanner(act, root);
        if (r == null) {
            root.addView(Ui.small(act, HsUi.S("hs.none")));
            return Ui.scroll(act, root);
        }
        root.addView(MmUi.head(act, HsUi.str(r.get("receiptNo")) + " \u00b7 "
                + HsUi.statusName(HsUi.str(r.get("status")))));
        LinearLayout det = Ui.card(act);
        MmUi.kv(act, det, HsUi.S("hs.patient"),
                HsUi.patName(core, HsUi.str(r.get("patientId"))));
        MmUi.kv(act, det, HsUi.S("hs.amount"),
                HsUi.money(HsUi.lng(r.get("amountPaisa"))));
        MmUi.kv(act, det, HsUi.S("hs.method"),
                HsUi.methodName(HsUi.str(r.get("method"))));
        MmUi.kv(act, det, HsUi.S("hs.receivedBy"), HsUi.str(r.get("receivedBy")));
        if (HsUi.lng(r.get("refundedPaisa")) > 0) {
            MmUi.kv(act, det, HsUi.S("hs.refund"),
                    HsUi.money(HsUi.lng(r.get("refundedPaisa"))));
        }
        root.addView(det);

        // Receipt slip: print or share.
        root.addView(ShareUi.bar(act, new DocRender.Maker() {
            // As with invoices, each run re-reads the receipt and falls back to the map captured
            // at render time.
            @Override public DocRender.Doc make() {
                Map<String, Object> fresh = core.findLive("receipts", receiptId);
                return HsUi.receiptDoc(core, fresh != null ? fresh : r);
            }
        }, new Runnable() {
            @Override public void run() {
                Map<String, Object> fresh = core.findLive("receipts", receiptId);
                DocRender.shareText(act, HsUi.S("hs.receipt"),
                        HsUi.receiptText(core, fresh != null ? fresh : r));
            }
        }));

        // Refund and reverse appear only for a posted receipt and a user allowed to collect; any
        // other status shows just the details and the share bar.
        boolean posted = "posted".equals(HsUi.str(r.get("status")));
        if (posted && core.canCollect()) {
            Button ref = Ui.bigButton(act, HsUi.S("hs.requestRefund"), Ui.BTN_BG);
            ref.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { refundDialog(act, core, receiptId); }
            });
            root.addView(ref);
            Button rev = Ui.bigButton(act, HsUi.S("hs.reverse"), Ui.RED);
            rev.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Reversal asks for a reason first; reverseReceipt runs only from the reason
                    // callback, with the entered text.
                    MmUi.reasonForm(act, HsUi.S("hs.reverse"), HsUi.S("hs.reason"),
                            new Consumer<String>() {
                                @Override public void accept(String reason) {
                                    HsCore.Result rr = core.reverseReceipt(receiptId,
                                            HsUi.user(core), reason);
                                    if (HsUi.okOrToast(act, rr)) {
                                        Ui.toast(act, HsUi.S("hs.saved"));
                                        act.refresh();
                                    }
                                }
                            });
                }
            });
            root.addView(rev);
        }
        return Ui.scroll(act, root);
    }

    // ------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------

    private static void addLineDialog(final MainActivity act, final HsCore core,
                                      final String invoiceId) {
        // Holds the service catalog. It is refilled both when the form body is built and each time
        // the picker asks for names, so a service created through the add callback can appear, and
        // svcSel indexes this same list.
        final List<Map<String, Object>> services = HsForms.newHolder();
        final int[] svcSel = {0};
        // Three fields in order: manual label, rate in rupees, quantity.
        final EditText[] labelF = new EditText[3];
        final int[] modeForm = {0};
        MmUi.form(act, HsUi.S("hs.addLine"), new MmUi.FormBody() {
            @Override public void build(final LinearLayout f) {
                services.clear();
                services.addAll(core.live("serviceCatalog"));
                // With an empty catalog no service picker is added and only the manual fields
                // remain.
                if (!services.isEmpty()) {
                    MmUi.pickerAdd(act, f, HsUi.S("hs.service"),
                            new Supplier<String[]>() {
                                @Override public String[] get() {
                                    services.clear();
                                    services.addAll(core.live("serviceCatalog"));
                                    return HsForms.namesOf(services, "name");
                                }
                            }, svcSel,
                            new MmUi.PickCb() {
                                @Override public void onPick(int i) { modeForm[0] = 0; }
                            }, new MmUi.AddCreate() {
                                @Override public void create(Consumer<String> after) {
                                    HsForms.serviceForm(act, core, after);
                                }
                            });
                }
                labelF[0] = MmUi.field(act, f, HsUi.S("hs.manualLabel"), "", false);
                labelF[1] = MmUi.field(act, f, HsUi.S("hs.rate") + " (Rs)", "", true);
                labelF[2] = MmUi.field(act, f, HsUi.S("hs.qty"), "1", true);
            }
        }, new Runnable() {
            @Override public void run() {
                String label = "";
                long rate = 0;
                long qty = 1;
                // Quantity is at least 1: blank or non-numeric text keeps the default 1, and
                // entries such as 0 or -3 are raised to 1 by Math.max.
                try { qty = Math.max(1, Long.parseLong(labelF[2].getText().toString().trim())); }
                catch (Exception ignored) {}
                Map<String, Object> line;
                label = labelF[0].getText().toString().trim();
                // An empty manual label with a non-empty catalog sends only the service id and
                // quantity, and the rate field is not read. Any non-empty label, or an empty
                // catalog, sends label, rate in paisa and quantity.
                if (label.isEmpty() && !services.isEmpty()) {
                    // The selection is clamped to the last index because the list may have been
                    // refilled shorter than the stored position; for example, svcSel 4 with 3
                    // services picks index 2.
                    int si = Math.min(svcSel[0], services.size() - 1);
                    line = HsCore.draft("serviceId", services.get(si).get("id"), "qty", qty);
                } else {
                    rate = HsUi.toPaisa(labelF[1].getText().toString().trim());
                    line = HsCore.draft("label", label, "ratePaisa", rate, "qty", qty);
                }
                // The form is dismissed only on success, so after a rejected line the form stays
                // open.
                HsCore.Result rr = core.addInvoiceLine(invoiceId, line, HsUi.user(core));
                if (HsUi.okOrToast(act, rr)) {
                    MmUi.dismissForm();
                    act.refresh();
                }
            }
        });
    }

    private static void collectDialog(final MainActivity act, final HsCore core,
                                      final String invoiceId) {
        // The balance is read once when the dialog opens and only prefills the amount field; a
        // null invoice prefills 0.
        Map<String, Object> inv = core.findLive("invoices", invoiceId);
        final long balance = inv == null ? 0 : HsCore.invoiceBalance(inv);
        final EditText[] amt = new EditText[1];
        // These method codes are what is sent to HsCore; labels are built in the same order, so
        // msel indexes both.
        final String[] methods = {"cash", "bank", "card", "mobile"};
        final int[] msel = {0};
        // One idempotency key per dialog.
        final String idemKey = "hs-" + UUID.randomUUID().toString();
        // Every submit from this form carries the one idemKey made above, so a second tap after a
        // failure in the same dialog sends the same key again, while reopening the dialog makes a
        // new key.
        MmUi.form(act, HsUi.S("hs.collect"), new MmUi.FormBody() {
            @Override public void build(LinearLayout f) {
                amt[0] = MmUi.field(act, f, HsUi.S("hs.amount") + " (Rs)",
                        HsUi.rsInput(balance), true);
                String[] labels = new String[methods.length];
                for (int i = 0; i < methods.length; i++) {
                    labels[i] = HsUi.methodName(methods[i]);
                }
                MmUi.picker(act, f, HsUi.S("hs.method"), labels, msel, null);
            }
        }, new Runnable() {
            @Override public void run() {
                Map<String, Object> v = HsCore.draft(
                        "invoiceId", invoiceId,
                        "amountPaisa", HsUi.toPaisa(amt[0].getText().toString().trim()),
                        "method", methods[msel[0]],
                        "idempotencyKey", idemKey);
                HsCore.Result rr = core.collectReceipt(v, HsUi.user(core));
                if (HsUi.okOrToast(act, rr)) {
                    MmUi.dismissForm();
                    // On success the toast shows the receiptNo taken from the result record.
                    Ui.toast(act, HsUi.S("hs.receipt") + " "
                            + HsUi.str(rr.record.get("receiptNo")));
                    act.refresh();
                }
            }
        });
    }

    private static void discountDialog(final MainActivity act, final HsCore core,
                                       final String invoiceId) {
        final EditText[] amt = new EditText[1];
        final int[] rsel = {0};
        MmUi.form(act, HsUi.S("hs.requestDiscount"), new MmUi.FormBody() {
            @Override public void build(LinearLayout f) {
                amt[0] = MmUi.field(act, f, HsUi.S("hs.amount") + " (Rs) *", "", true);
                // Reason labels are built in REASON_CODES order, so the picked index rsel maps
                // straight back to the code that is sent.
                String[] labels = new String[HsCore.REASON_CODES.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = HsUi.S("hs.reason." + HsCore.REASON_CODES[i]);
                }
                MmUi.picker(act, f, HsUi.S("hs.reason"), labels, rsel, null);
                f.addView(Ui.small(act, HsUi.S("hs.discount.note")));
            }
        }, new Runnable() {
            @Override public void run() {
                Map<String, Object> v = HsCore.draft(
                        "invoiceId", invoiceId,
                        "amountPaisa", HsUi.toPaisa(amt[0].getText().toString().trim()),
                        "reasonCode", HsCore.REASON_CODES[rsel[0]]);
                HsCore.Result rr = core.requestDiscount(v, HsUi.user(core));
                if (HsUi.okOrToast(act, rr)) {
                    MmUi.dismissForm();
                    // A non-null autoApproved entry in the result's extra map selects the applied
                    // message; otherwise the request is reported as sent for approval.
                    Ui.toast(act, HsUi.S(rr.extra.get("autoApproved") != null
                            ? "hs.discountApplied" : "hs.approvalSent"));
                    act.refresh();
                }
            }
        });
    }

    private static void refundDialog(final MainActivity act, final HsCore core,
                                     final String receiptId) {
        final EditText[] amt = new EditText[1];
        final int[] rsel = {0};
        MmUi.form(act, HsUi.S("hs.requestRefund"), new MmUi.FormBody() {
            @Override public void build(LinearLayout f) {
                amt[0] = MmUi.field(act, f, HsUi.S("hs.amount") + " (Rs) *", "", true);
                String[] labels = new String[HsCore.REASON_CODES.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = HsUi.S("hs.reason." + HsCore.REASON_CODES[i]);
                }
                MmUi.picker(act, f, HsUi.S("hs.reason"), labels, rsel, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // The refund request names the receipt rather than the invoice, and its success
                // toast always reports it as sent for approval.
                Map<String, Object> v = HsCore.draft(
                        "receiptId", receiptId,
                        "amountPaisa", HsUi.toPaisa(amt[0].getText().toString().trim()),
                        "reasonCode", HsCore.REASON_CODES[rsel[0]]);
                HsCore.Result rr = core.requestRefund(v, HsUi.user(core));
                if (HsUi.okOrToast(act, rr)) {
                    MmUi.dismissForm();
                    Ui.toast(act, HsUi.S("hs.approvalSent"));
                    act.refresh();
                }
            }
        });
    }
}
