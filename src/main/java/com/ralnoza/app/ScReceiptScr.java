/*
 * Shows one fee payment as a receipt. The payment is looked up by id in feePayments, and an
 * unknown id yields just a heading and a no-records label. The card combines institution details
 * from settings, the linked challan number, the student name, the payment method, status, the
 * amount in figures and in two word forms, and a QR image of the payment's qrPayload. The same
 * payment map and institution name feed three outputs: the on-screen card, the export document
 * from receiptDoc, and the plain text from receiptText, which both text sharing and the WhatsApp
 * button send. Finance users also get a reverse button for posted payments, which asks for a
 * reason first.
 */
package com.ralnoza.app;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Fee receipt screen: shows the payment with a QR of its payload, exports it via
 * {@link DocRender} and shares the same content as text, including to WhatsApp.
 */
public class ScReceiptScr {

    public static View create(final MainActivity activity, final String paymentId) {
        activity.setHelpKey("sc-receipt");
        final ScCore core = ScUi.core(activity);
        LinearLayout root = Ui.page(activity);
        final Map<String, Object> p = core.get("feePayments", paymentId);
        root.addView(MmUi.head(activity, ScUi.S("sc.receipt")));
        // Returns early, so none of the code below ever sees a null payment.
        if (p == null) {
            root.addView(Ui.label(activity, ScUi.S("sc.no.records")));
            return Ui.scroll(activity, root);
        }

        // Branded receipt header (institution from settings)
        final Map<String, Object> settings = core.settings();
        final String inst = ScUi.str(settings.get("institutionName"));
        // The challan may not exist; its row then shows an empty value instead of failing.
        Map<String, Object> challan = core.get("challans", ScUi.str(p.get("challanId")));

        LinearLayout card = Ui.card(activity);
        // An empty institutionName falls back to the app's title text. The raw, possibly empty,
        // value is still what the shared text and the document receive.
        TextView head = Ui.text(activity, inst.isEmpty() ? ScUi.S("sc.title") : inst, 20, Ui.INK, true);
        head.setGravity(Gravity.CENTER);
        card.addView(head);
        TextView addr = Ui.small(activity, ScUi.str(settings.get("address"))
                + " • " + ScUi.str(settings.get("phone")));
        addr.setGravity(Gravity.CENTER);
        card.addView(addr);
        card.addView(Ui.divider(activity));
        MmUi.kv(activity, card, ScUi.S("sc.receipt.no"), ScUi.str(p.get("receiptNo")));
        MmUi.kv(activity, card, ScUi.S("sc.challan.no"), challan == null ? "" : ScUi.str(challan.get("challanNo")));
        MmUi.kv(activity, card, ScUi.S("sc.students"), ScUi.studentName(core, ScUi.str(p.get("studentId"))));
        MmUi.kv(activity, card, ScUi.S("sc.method"), ScUi.str(p.get("method")));
        MmUi.kv(activity, card, ScUi.S("sc.status"), ScUi.str(p.get("status")));
        // The reversal reason row appears only once the status is "reversed".
        if ("reversed".equals(ScUi.str(p.get("status")))) {
            MmUi.kv(activity, card, ScUi.S("sc.reason"), ScUi.str(p.get("reversalReason")));
        }
        TextView amt = Ui.text(activity, ScUi.money(ScUi.lng(p.get("amountPaisa"))), 24, Ui.GREEN, true);
        amt.setGravity(Gravity.CENTER);
        card.addView(amt);
        // Both word forms and the large figure come from the same amountPaisa value, so they
        // always agree.
        TextView words = Ui.text(activity, MmCore.amountInWords(ScUi.lng(p.get("amountPaisa"))), 15, Ui.INK, false);
        words.setGravity(Gravity.CENTER);
        card.addView(words);
        TextView wordsEn = Ui.small(activity, MmCore.amountInWordsEn(ScUi.lng(p.get("amountPaisa"))));
        wordsEn.setGravity(Gravity.CENTER);
        card.addView(wordsEn);

        // QR of the payment payload.
        String payload = ScUi.str(p.get("qrPayload"));
        MmUi.kv(activity, card, "QR", payload);
        // The bitmap is encoded at 220dp in pixels and displayed in a 180dp square. If encode
        // returns null the image is omitted, but the payload text row above still shows.
        Bitmap qr = MmQr.encode(payload, Ui.dp(activity, 220));
        if (qr != null) {
            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(qr);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 180),
                    Ui.dp(activity, 180));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4));
            iv.setLayoutParams(lp);
            card.addView(iv);
        }
        root.addView(card);

        // Export + share.
        root.addView(ShareUi.bar(activity, new DocRender.Maker() {
            // The maker builds the document only when the share bar calls make(), not while the
            // screen is being built.
            public DocRender.Doc make() { return receiptDoc(activity, core, p, inst); }
        }, new Runnable() {
            public void run() { DocRender.shareText(activity, ScUi.S("sc.receipt"), receiptText(core, p, inst)); }
        }));

        Button wa = Ui.bigButton(activity, "WhatsApp", Ui.GREEN);
        wa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Docs.shareTextWhatsApp(activity, receiptText(core, p, inst)); }
        });
        root.addView(wa);

        // Reverse — finance users only, with a reason.
        if (core.canFinance() && "posted".equals(ScUi.str(p.get("status")))) {
            Button rev = Ui.bigButton(activity, ScUi.S("sc.reverse"), Ui.RED);
            rev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MmUi.reasonForm(activity, ScUi.S("sc.reverse"), ScUi.S("sc.reason"), new Consumer<String>() {
                        public void accept(String reason) {
                            // The reason typed in the form is passed unchanged to reversePayment,
                            // together with the current user.
                            ScCore.Result r = core.reversePayment(paymentId, ScUi.user(core), reason);
                            if (ScUi.okOrToast(activity, r)) {
                                Ui.toast(activity, ScUi.S("sc.saved"));
                                activity.refresh();
                            }
                        }
                    });
                }
            });
            root.addView(rev);
        }
        return Ui.scroll(activity, root);
    }

    /**
     * Builds newline-separated lines with no trailing newline after the QR line. Unlike the card,
     * it leaves out the method, status, challan number and English words.
     */
    static String receiptText(ScCore core, Map<String, Object> p, String inst) {
        StringBuilder sb = new StringBuilder();
        sb.append(inst).append('\n');
        sb.append(ScUi.S("sc.receipt")).append(' ').append(ScUi.str(p.get("receiptNo"))).append('\n');
        sb.append(ScUi.S("sc.students")).append(": ").append(ScUi.studentName(core, ScUi.str(p.get("studentId")))).append('\n');
        sb.append(ScUi.S("sc.amount")).append(": ").append(ScUi.money(ScUi.lng(p.get("amountPaisa")))).append('\n');
        sb.append(MmCore.amountInWords(ScUi.lng(p.get("amountPaisa")))).append('\n');
        sb.append("QR: ").append(ScUi.str(p.get("qrPayload")));
        return sb.toString();
    }

    /**
     * Holds the receipt number, student, method and QR payload in one key box, plus a totals block
     * showing the amount in the accent colour. The file name base is built from the receipt
     * number.
     */
    static DocRender.Doc receiptDoc(MainActivity activity, ScCore core, Map<String, Object> p, String inst) {
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = ScUi.S("sc.receipt") + " " + ScUi.str(p.get("receiptNo"));
        doc.fileBase = "sc-receipt-" + ScUi.str(p.get("receiptNo"));
        doc.meta(inst);
        DocRender.KeyBox kv = new DocRender.KeyBox();
        kv.add(ScUi.S("sc.receipt.no"), ScUi.str(p.get("receiptNo")));
        kv.add(ScUi.S("sc.students"), ScUi.studentName(core, ScUi.str(p.get("studentId"))));
        kv.add(ScUi.S("sc.method"), ScUi.str(p.get("method")));
        kv.add("QR", ScUi.str(p.get("qrPayload")));
        doc.add(kv);
        DocRender.Totals t = new DocRender.Totals();
        t.addP(ScUi.S("sc.amount"), ScUi.money(ScUi.lng(p.get("amountPaisa"))), DocRender.accent(activity));
        doc.add(t);
        return doc;
    }
}
