/*
 * Builds the on-screen receipt for one income record looked up by id, plus two export forms of the
 * same record: plain text for the share bar's text action and the WhatsApp button, and a DocRender
 * document that the share bar builds on demand. create works out the entity header and receipt
 * code once and passes them to both helpers, so screen, text and document carry the same values.
 * The reverse action writes through the core with a typed reason and then asks the activity to
 * refresh.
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

// The printable donation receipt. Shows the entity identity (name / place / contact), receipt no,
// date (+Hijri), source, donor (or "Anonymous"), fund, mode, legacy flag, line items, the amount in
// figures + words, condition / use-for notes, a QR code of the receipt code, and share / WhatsApp /
// reverse actions.
public class MmReceiptScr {

    /**
     * Sets the help key before anything else, then returns a scroll page. If no record matches the
     * id, that page holds only the heading and a not-found label.
     */
    public static View create(final MainActivity activity, final String id) {
        activity.setHelpKey("mm-receipt");
        final MmCore core = MmUi.core(activity);
        LinearLayout body = Ui.page(activity);
        final Map<String, Object> r = core.get("income", id);
        body.addView(MmUi.head(activity, MmUi.S("mm.receipt")));
        // The early return stops every later read of r from running against a null map.
        if (r == null) { body.addView(Ui.label(activity, MmUi.S("mm.err.not_found"))); return Ui.scroll(activity, body); }

        // The profile is read only for the city, address and phone line below.
        Map<String, Object> prof = core.profile();
        String entity = MmUi.str(r.get("entity"));
        final String entityHead = MmUi.entityHeader(core, entity);   // shared, so the share text + document match the screen
        final String code = MmCore.receiptCode(r);

        LinearLayout card = Ui.card(activity);
        TextView name = Ui.text(activity, MmUi.entityName(entity), 24, Ui.PRIMARY, true);
        name.setGravity(Gravity.CENTER); card.addView(name);
        TextView head = Ui.text(activity, entityHead, 20, Ui.INK, true);
        head.setGravity(Gravity.CENTER); card.addView(head);
        // Joins whichever of city, address and phone are non-empty with a bullet, so a separator
        // goes in only after an earlier part. With city and phone set and address empty this gives
        // "city • phone". If all three are empty, an empty small text view is still added.
        StringBuilder addr = new StringBuilder();
        if (!MmUi.str(prof.get("city")).isEmpty()) addr.append(MmUi.str(prof.get("city")));
        if (!MmUi.str(prof.get("address")).isEmpty()) { if (addr.length() > 0) addr.append(" \u2022 "); addr.append(MmUi.str(prof.get("address"))); }
        if (!MmUi.str(prof.get("phone")).isEmpty()) { if (addr.length() > 0) addr.append(" \u2022 "); addr.append(MmUi.str(prof.get("phone"))); }
        TextView addrT = Ui.small(activity, addr.toString()); addrT.setGravity(Gravity.CENTER); card.addView(addrT);
        card.addView(Ui.divider(activity));

        MmUi.kv(activity, card, MmUi.S("mm.receipt.no"), MmUi.str(r.get("receiptNo")));
        // Both the ISO date and its Hijri label come from the same dateISO string.
        MmUi.kv(activity, card, MmUi.S("mm.date"), MmUi.str(r.get("dateISO")) + " \u2022 " + MmCore.hijriLabel(MmUi.str(r.get("dateISO"))));
        MmUi.kv(activity, card, MmUi.S("mm.income.source"), MmCore.sourceName(MmUi.str(r.get("source"))));
        // The anonymous flag wins over any stored donor name.
        MmUi.kv(activity, card, MmUi.S("mm.income.donor"), MmUi.tru(r.get("anonymous")) ? MmUi.S("mm.income.anonymous") : MmUi.str(r.get("donorName")));
        MmUi.kv(activity, card, MmUi.S("mm.fund"), MmUi.fundName(core, MmUi.str(r.get("fundId"))));
        MmUi.kv(activity, card, MmUi.S("mm.mode"), MmUi.modeName(MmUi.str(r.get("mode"))));
        // The legacy row appears only when the flag is true.
        if (MmUi.tru(r.get("legacy"))) MmUi.kv(activity, card, MmUi.S("mm.legacy"), "\u2713");

        // Prominent amount, in figures and in words.
        TextView amt = Ui.text(activity, MmUi.money(MmUi.lng(r.get("amountPaisa"))), 24, Ui.GREEN, true);
        amt.setGravity(Gravity.CENTER); card.addView(amt);
        // All three amount views read the same amountPaisa long. The text and document exports
        // reuse only amountInWords, not the English form shown below it.
        TextView words = Ui.text(activity, MmUi.S("mm.receipt.words") + ": " + MmCore.amountInWords(MmUi.lng(r.get("amountPaisa"))), 15, Ui.INK, false);
        words.setGravity(Gravity.CENTER); card.addView(words);
        TextView wordsEn = Ui.small(activity, MmCore.amountInWordsEn(MmUi.lng(r.get("amountPaisa"))));
        wordsEn.setGravity(Gravity.CENTER); card.addView(wordsEn);

        // Line items, if the donation was itemized.
        for (Map<String, Object> it : MmUi.listOf(r.get("items"))) {
            // Each item becomes one bullet line, for example "• name × 5 kg — money", with
            // condition and useFor appended only when non-empty. No lines are added when the item
            // list is empty.
            card.addView(Ui.small(activity, "\u2022 " + MmUi.str(it.get("name")) + " \u00D7 " + MmCore.numStr(it.get("qty")) + " " + MmUi.str(it.get("unit"))
                + " \u2014 " + MmUi.money(MmUi.lng(it.get("estValuePaisa")))
                + (MmUi.str(it.get("condition")).isEmpty() ? "" : " \u2022 " + MmUi.str(it.get("condition")))
                + (MmUi.str(it.get("useFor")).isEmpty() ? "" : " \u2022 " + MmUi.str(it.get("useFor")))));
        }

        MmUi.kv(activity, card, MmUi.S("mm.status"), MmUi.statusName(MmUi.str(r.get("status"))));
        // The reason row appears only for records whose status is exactly "reversed".
        if ("reversed".equals(MmUi.str(r.get("status")))) MmUi.kv(activity, card, MmUi.S("mm.reverse.reason"), MmUi.str(r.get("reversalReason")));
        MmUi.kv(activity, card, MmUi.S("mm.receipt.code"), code);

        // The bitmap is requested at 220 dp but shown in a 180 by 180 dp view. If encode returns
        // null, the image is skipped and the receipt code stays visible only as the text row
        // above.
        Bitmap qr = MmQr.encode(code, Ui.dp(activity, 220));
        if (qr != null) {
            ImageView qrView = new ImageView(activity); qrView.setImageBitmap(qr);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 180), Ui.dp(activity, 180));
            lp.gravity = Gravity.CENTER_HORIZONTAL; lp.setMargins(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4));
            qrView.setLayoutParams(lp); card.addView(qrView);
        }
        body.addView(card);

        // Share bar: the document and the plain-text share.
        final Runnable doShare = new Runnable() { @Override public void run() {
            // The text is built at tap time from the r, entityHead and code captured when the
            // screen was built.
            DocRender.shareText(activity, MmUi.S("mm.receipt"), receiptText(core, r, entityHead, code));
        } };
        // The Maker defers building the document until the share bar calls make.
        body.addView(ShareUi.bar(activity, new DocRender.Maker() { @Override public DocRender.Doc make() { return receiptDoc(activity, core, r, entityHead, code); } }, doShare));
        // Direct WhatsApp share.
        Button wa = Ui.bigButton(activity, "WhatsApp", Ui.GREEN);
        // Sends the same text as the share bar's text action.
        wa.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Docs.shareTextWhatsApp(activity, receiptText(core, r, entityHead, code)); } });
        body.addView(wa);

        // Shown only when the core allows writes and the record is not already reversed. The check
        // runs once, when the screen is built.
        if (core.canWrite() && !"reversed".equals(MmUi.str(r.get("status")))) {
            Button rev = Ui.bigButton(activity, MmUi.S("mm.reverse"), Ui.RED);
            rev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The form collects a reason and only then calls reverseRecord, tagged with the
                // current user.
                MmUi.reasonForm(activity, MmUi.S("mm.reverse"), MmUi.S("mm.reverse.reason"), new Consumer<String>() {
                    public void accept(String reason) {
                        MmCore.Result res = core.reverseRecord("income", id, reason, MmUi.user(core));
                        // Only when okOrToast returns true does the saved toast show and the
                        // activity refresh.
                        if (MmUi.okOrToast(activity, res)) { Ui.toast(activity, MmUi.S("mm.saved")); activity.refresh(); }
                    }
                });
            } });
            body.addView(rev);
        }
        return Ui.scroll(activity, body);
    }

    // Plain-text receipt for WhatsApp and the share action.
    static String receiptText(MmCore core, Map<String, Object> r, String header, String code) {
        // Writes one field per line in a fixed order, with the shared header first and the receipt
        // code last with no trailing newline. Fund, mode, items, status and the English words are
        // left out of this text.
        StringBuilder sb = new StringBuilder();
        sb.append(header).append('\n');
        sb.append(MmUi.S("mm.entity")).append(": ").append(MmUi.entityName(MmUi.str(r.get("entity")))).append('\n');
        sb.append(MmUi.S("mm.receipt")).append(' ').append(MmUi.str(r.get("receiptNo"))).append('\n');
        sb.append(MmUi.S("mm.date")).append(": ").append(MmUi.str(r.get("dateISO"))).append(" \u2022 ").append(MmCore.hijriLabel(MmUi.str(r.get("dateISO")))).append('\n');
        sb.append(MmUi.S("mm.income.source")).append(": ").append(MmCore.sourceName(MmUi.str(r.get("source")))).append('\n');
        sb.append(MmUi.S("mm.income.donor")).append(": ").append(MmUi.tru(r.get("anonymous")) ? MmUi.S("mm.income.anonymous") : MmUi.str(r.get("donorName"))).append('\n');
        sb.append(MmUi.S("mm.amount")).append(": ").append(MmUi.money(MmUi.lng(r.get("amountPaisa")))).append('\n');
        sb.append(MmUi.S("mm.receipt.words")).append(": ").append(MmCore.amountInWords(MmUi.lng(r.get("amountPaisa")))).append('\n');
        sb.append(MmUi.S("mm.receipt.code")).append(": ").append(code);
        return sb.toString();
    }

    // Rendered document for the share bar.
    static DocRender.Doc receiptDoc(MainActivity act, MmCore core, Map<String, Object> r, String header, String code) {
        // Title and file name both embed the receipt number. Receipt number "42" gives fileBase
        // "mm-receipt-42", and an empty number leaves the bare prefix "mm-receipt-".
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = MmUi.S("mm.receipt") + " " + MmUi.str(r.get("receiptNo"));
        doc.fileBase = "mm-receipt-" + MmUi.str(r.get("receiptNo"));
        // The shared header goes in as document metadata, matching the first line of the text
        // share.
        doc.meta(header);
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(MmUi.S("mm.entity"), MmUi.entityName(MmUi.str(r.get("entity"))));
        kb.add(MmUi.S("mm.receipt.no"), MmUi.str(r.get("receiptNo")));
        kb.add(MmUi.S("mm.date"), MmUi.str(r.get("dateISO")) + " \u2022 " + MmCore.hijriLabel(MmUi.str(r.get("dateISO"))));
        kb.add(MmUi.S("mm.income.source"), MmCore.sourceName(MmUi.str(r.get("source"))));
        kb.add(MmUi.S("mm.income.donor"), MmUi.tru(r.get("anonymous")) ? MmUi.S("mm.income.anonymous") : MmUi.str(r.get("donorName")));
        // The key box gets the amount in words, while the figure goes in the totals block below.
        kb.add(MmUi.S("mm.receipt.words"), MmCore.amountInWords(MmUi.lng(r.get("amountPaisa"))));
        kb.add(MmUi.S("mm.receipt.code"), code);
        doc.add(kb);
        DocRender.Totals tl = new DocRender.Totals();
        // The amount figure is added with the activity's accent color.
        tl.addP(MmUi.S("mm.amount"), MmUi.money(MmUi.lng(r.get("amountPaisa"))), DocRender.accent(act));
        doc.add(tl);
        return doc;
    }
}
