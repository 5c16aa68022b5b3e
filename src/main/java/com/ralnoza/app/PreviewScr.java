/*
 * Builds the bill preview screen. create lays out a title bar, an optional FBR status line with a
 * retry button, a theme and colour picker around an on-screen rendering of the bill, and a bottom
 * bar with close, save and share. The picked theme (1 to 6) and accent colour live in one-element
 * arrays that the listeners share. A refresh runnable re-renders the body through buildBody
 * whenever either value changes, and it tracks whether they differ from the last stored values.
 * Closing, saving or sharing writes pending values to the settings; printing applies them to that
 * print alone through static overrides. buildBody reads the bill, its customer, items, charges and
 * payments, then measures text to size label, value and table columns to the page width.
 */
package com.ralnoza.app;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Bill preview screen: theme and colour picker, print, save and share. */
class PreviewScr {
    /**
     * Accent choices offered as colour dots, in display order. The dot whose value equals the
     * current accent gets a check mark, so a stored accent outside this list shows no check. The
     * last entry is the same value used for the share button background.
     */
    static final int[] VIDEO_COLORS = {
        0xFFA2491B, 0xFF8E24AA, 0xFFD81B60, 0xFFD9B380,
        0xFFC9962E, 0xFFF48FB1, 0xFFFB8C00};
    /**
     * Fill colour of the rendered page; its border uses DocRender.LINE.
     */
    static final int PAPER = 0xFFFFFFFF;
    /**
     * Builds the whole preview for billId and returns it wrapped with the bottom bar. The body
     * itself is filled by the first refresh run just before returning.
     */
    @SuppressWarnings("unchecked")
    public static View create(final MainActivity ctx, final long billId) {
        ctx.setHelpKey("preview");
        final SkyDb db = ctx.db;
        final LinearLayout root = Ui.page(ctx);
        // Theme and accent sit in one-element arrays so that the anonymous listeners below can
        // change them. Every picker click writes here and then calls refresh.
        final int[] theme = {DocRender.themeOf(ctx)};
        final int[] accent = {DocRender.accent(ctx)};
        // theme and colour last stored (the entry values until a save), to tell whether the
        // picker changed them
        final int[] stickyTheme = {theme[0]}, stickyAccent = {accent[0]};
        // True while the picker values differ from stickyTheme and stickyAccent. refresh
        // recomputes it and persist clears it, and close, save and share use it to decide whether
        // anything is stored.
        final boolean[] dirty = {false};
        final Runnable persist = new Runnable() {
            @Override public void run() {
                // The theme is stored as decimal text. The colour drops its alpha byte and is
                // written as six upper-case hex digits, so 0xFFA2491B becomes "#A2491B".
                db.setSetting("invoiceTheme", "" + theme[0]);
                db.setSetting("invoiceThemeColor",
                    String.format("#%06X", accent[0] & 0xFFFFFF));
                // Moving the sticky values here means a later refresh measures dirty against what
                // was just stored.
                stickyTheme[0] = theme[0];
                stickyAccent[0] = accent[0];
                dirty[0] = false;
            }
        };

        // title bar: close, online store, print, settings
        LinearLayout bar = Ui.row(ctx);
        // Tapping this title leaves the screen without storing picker changes, unlike the bottom
        // close button.
        TextView close = Ui.text(ctx, "✕ " + Str.t("vf.preview"),
            18, Ui.INK, true);
        close.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 6),
            Ui.dp(ctx, 8), Ui.dp(ctx, 6));
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { ctx.back(); }
        });
        bar.addView(close, Ui.lpW(1));
        // online store, shown only when it is enabled
        try {
            // A missing enabled flag, or any failure while reading the store settings, leaves the
            // shop button out. The outer catch takes Throwable, so nothing here stops the screen
            // from building.
            if (OnlineStoreScr.load(db).optBoolean("enabled", false)) {
                bar.addView(Ui.iconButton(ctx, 9, Ui.GREY,
                    Str.t("vf.shop"), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // If the URL step throws or no activity takes the ACTION_VIEW intent, only
                        // a toast is shown.
                        try {
                            ctx.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    OnlineStoreScr.storeUrl(ctx))));
                        } catch (Exception e) {
                            Ui.toast(ctx, Str.t("toast.share.could.not.be.opened"));
                        }
                    }
                }));
            }
        } catch (Throwable ignored) { }
        bar.addView(Ui.iconButton(ctx, 28, Ui.GREY,
            Str.t("ui.print.pdf"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // the picked theme/colour applies to this print only
                DocRender.themeOverride = theme[0];
                DocRender.accentOverride = accent[0];
                // The finally block resets both overrides to -1 even when printPdf throws, so the
                // picked values never outlive this click. Printing neither stores the picker
                // values nor clears dirty.
                try {
                    DocRender.printPdf(ctx, Docs.billDoc(ctx, billId, false));
                } finally {
                    DocRender.themeOverride = -1;
                    DocRender.accentOverride = -1;
                }
            }
        }));
        bar.addView(Ui.iconButton(ctx, 6, Ui.GREY,
            Str.t("ui.settings"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Settings opens the invoice print screen; this button does not write pending
                // picker values.
                ctx.push(new MainActivity.SF() {
                    @Override public View create(MainActivity ctx) {
                        return InvoicePrintScr.create(ctx);
                    }
                });
            }
        }));
        root.addView(bar);

        // FBR status for this bill, shown once it has a status, plus a
        // retry button for anything that is not yet sent
        try {
            // Only the three FBR columns are read. A missing row or an empty status hides the
            // whole block, and the catch below swallows any exception.
            SkyDb.Row fx = db.one("SELECT fbrStatus, fbrInvoiceNumber, "
                + "fbrError FROM bills WHERE id=?", String.valueOf(billId));
            if (fx != null && !fx.s("fbrStatus").isEmpty()) {
                String fs = fx.s("fbrStatus");
                // The line joins the translated status with the invoice number and the error, each
                // added only when non-empty. It is green only for status "sent" and red for every
                // other value.
                TextView fl = Ui.text(ctx, Str.t("fbr.title") + ": "
                    + Str.t(FbrCore.statusKey(fs))
                    + (fx.s("fbrInvoiceNumber").isEmpty() ? ""
                        : " • " + Str.t("fbr.irn") + " "
                        + fx.s("fbrInvoiceNumber"))
                    + (fx.s("fbrError").isEmpty() ? ""
                        : " • " + fx.s("fbrError")), 14,
                    "sent".equals(fs) ? Ui.GREEN : Ui.RED, true);
                fl.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 6),
                    Ui.dp(ctx, 4), Ui.dp(ctx, 6));
                root.addView(fl);
                // Every status other than "sent" offers a retry. Its toast appears at once and
                // does not wait for the resubmission result.
                if (!"sent".equals(fs)) {
                    Button retry = Ui.smallButton(ctx,
                        Str.t("fbr.retry"), Ui.BLUE);
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            FbrSubmitter.resubmitAsync(ctx, billId);
                            Ui.toast(ctx, Str.t("fbr.st.queued"));
                        }
                    });
                    root.addView(retry);
                }
            }
        } catch (Exception ignored) { /* the status line never breaks the preview */ }

        // the theme picker: label, colour dots, and the body between arrows
        final TextView themeLabel = Ui.text(ctx, "", 17, Ui.INK, true);
        root.addView(themeLabel);
        final LinearLayout dotRow = Ui.row(ctx);
        root.addView(dotRow);
        LinearLayout arrows = Ui.row(ctx);
        final TextView left = arrowTv(ctx, "‹");
        final LinearLayout holder = Ui.col(ctx);
        final TextView right = arrowTv(ctx, "›");
        // Layout is left arrow, then the holder taking the remaining width through weight 1, then
        // right arrow. Each newly built body replaces the holder's content.
        arrows.addView(left, arrowLp(ctx));
        arrows.addView(holder, Ui.lpW(1));
        arrows.addView(right, arrowLp(ctx));
        root.addView(arrows);

        // Error text shown only when a render fails while the holder is still empty.
        final TextView err = Ui.text(ctx, "", 15, Ui.RED, true);
        err.setGravity(Gravity.CENTER);
        err.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 16),
            Ui.dp(ctx, 8), Ui.dp(ctx, 16));
        err.setVisibility(View.GONE);
        root.addView(err);

        // the round share button
        final LinearLayout share = Ui.col(ctx);
        share.setGravity(Gravity.CENTER);
        // The share button uses the same colour value as the last accent dot.
        share.setBackground(MainActivity.roundedBg(0xFFFB8C00, 0xFFFB8C00, 30, ctx));
        BillFormScr.ShareArrowIcon shIco = new BillFormScr.ShareArrowIcon(ctx);
        shIco.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 30),
            Ui.dp(ctx, 30)));
        share.addView(shIco);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(ctx, 60),
            Ui.dp(ctx, 60));
        sp.setMargins(Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4), 0);
        share.setLayoutParams(sp);

        LinearLayout bottom = Ui.bottomBar(ctx);
        // Its label switches between plain close and save-and-close as refresh sees dirty change.
        final Button closeBtn = Ui.barButton(ctx, Str.t("ui.close"), Ui.GREY);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Picker changes are stored only when they differ from the values last stored.
                if (dirty[0]) persist.run();
                ctx.back();
            }
        });
        bottom.addView(closeBtn, Ui.barBtnLp(ctx));
        final Button saveBtn = Ui.barButton(ctx, Str.t("docsave.btn"), Ui.BLUE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.toast(ctx, Str.t("vf.generating"));
                // Pending picker values are stored before the JPG is made. The close label returns
                // to plain close because nothing is pending any more.
                if (dirty[0]) {
                    persist.run();
                    closeBtn.setText(Str.t("ui.close"));
                }
                // saveJpg receives a maker rather than a document and builds the bill through it.
                // A null path reports failure; any other path is appended to the saved message.
                String path = DocSaver.saveJpg(ctx, new DocRender.Maker() {
                    @Override public DocRender.Doc make() {
                        return Docs.billDoc(ctx, billId, false);
                    }
                });
                Ui.toast(ctx, path != null ? Str.t("docsave.saved") + path
                    : Str.t("docsave.failed"));
            }
        });
        bottom.addView(saveBtn, Ui.barBtnLp(ctx));
        bottom.addView(share);

        // the closure the arrows and dots call to re-render
        final Runnable[] refresh = new Runnable[1];
        // Rebuilds the dots and the body from the current theme and accent. It is kept in a
        // one-element array so that the dot listeners created inside it can call it again.
        refresh[0] = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                // Dirty is measured against the values last stored, so picking the stored theme and
                // colour again clears it.
                dirty[0] = theme[0] != stickyTheme[0]
                    || accent[0] != stickyAccent[0];
                themeLabel.setText(Str.t("vf.theme") + " " + theme[0]);
                // Dots are recreated on every refresh so the check mark follows the current
                // accent.
                dotRow.removeAllViews();
                for (final int c : VIDEO_COLORS) {
                    TextView dot = Ui.text(ctx,
                        c == accent[0] ? "✓" : "", 15, 0xFFFFFFFF, true);
                    dot.setGravity(Gravity.CENTER);
                    dot.setBackground(MainActivity.roundedBg(c, c, 17, ctx));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        Ui.dp(ctx, 34), Ui.dp(ctx, 34));
                    lp.setMargins(Ui.dp(ctx, 4), Ui.dp(ctx, 4),
                        Ui.dp(ctx, 4), Ui.dp(ctx, 4));
                    dot.setLayoutParams(lp);
                    dot.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // c is captured per loop pass, so each dot sets its own colour.
                            accent[0] = c;
                            refresh[0].run();
                        }
                    });
                    dotRow.addView(dot);
                }
                try {
                    // The old body is removed only after the new one is built, so a failing build
                    // leaves the previous rendering on screen. The error text appears only when no
                    // body was shown yet, but the toast appears on every failure.
                    LinearLayout body = buildBody(ctx, billId, theme[0], accent[0]);
                    holder.removeAllViews();
                    holder.addView(body);
                    err.setVisibility(View.GONE);
                } catch (Throwable e) {
                    if (holder.getChildCount() == 0) {
                        err.setText(Str.t("ui.preview.could.not.be.created"));
                        err.setVisibility(View.VISIBLE);
                    }
                    Ui.toast(ctx, Str.t("ui.preview.could.not.be.created") + Ui.userError(e));
                }
                // Runs last so the label reflects the dirty value computed at the top.
                closeBtn.setText(Str.t(dirty[0] ? "vf.save.close" : "ui.close"));
            }
        };
        left.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Themes cycle through 1 to 6. Left from 1 wraps to 6, as does any value at or
                // below 1.
                theme[0] = theme[0] <= 1 ? 6 : theme[0] - 1;
                refresh[0].run();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Right from 6 wraps to 1, as does any value above 6.
                theme[0] = theme[0] >= 6 ? 1 : theme[0] + 1;
                refresh[0].run();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.toast(ctx, Str.t("vf.generating"));
                if (dirty[0]) {
                    persist.run();
                    closeBtn.setText(Str.t("ui.close"));
                }
                // choose gets two routes: a maker that builds the bill document, and a runnable
                // that shares the bill as text through Invoice.shareText.
                ShareUi.choose(ctx, new DocRender.Maker() {
                    @Override public DocRender.Doc make() {
                        return Docs.billDoc(ctx, billId, false);
                    }
                }, new Runnable() {
                    @Override public void run() {
                        Invoice.shareText(ctx, billId);
                    }
                });
            }
        });

        // This first run fills the label, dots and body. It also leaves dirty false, since theme
        // and accent still equal the sticky values.
        refresh[0].run();
        return Ui.withBar(ctx, root, bottom);
    }

    // ---------- body widgets ----------

    static TextView tv(MainActivity ctx, String s, float sp, int color, boolean bold) {
        // Null text becomes empty. Every cell gets the same small horizontal padding that
        // buildBody adds as pad when measuring widths.
        TextView t = Ui.text(ctx, s == null ? "" : s, sp, color, bold);
        t.setPadding(Ui.dp(ctx, 2), 0, Ui.dp(ctx, 2), 0);
        return t;
    }

    /**
     * Sets both gravity and text alignment, so the text stays centred inside whatever cell width
     * the caller assigns.
     */
    static TextView tvC(MainActivity ctx, String s, float sp, int color, boolean bold) {
        TextView t = tv(ctx, s, sp, color, bold);
        t.setGravity(Gravity.CENTER);
        t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return t;
    }

    /**
     * End alignment keeps numeric cells and summary values flush to the end edge of their
     * fixed-width cells.
     */
    static TextView tvE(MainActivity ctx, String s, float sp, int color, boolean bold) {
        TextView t = tv(ctx, s, sp, color, bold);
        t.setGravity(Gravity.END);
        t.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        return t;
    }

    /**
     * A width of -1 is MATCH_PARENT, so the rule spans its parent. Callers needing a fixed width
     * or margins replace these layout params.
     */
    static View rule(MainActivity ctx, int color, int heightDp) {
        View v = new View(ctx);
        v.setBackgroundColor(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(
            -1, Ui.dp(ctx, heightDp)));
        return v;
    }

    /**
     * Arrows are centred glyphs on a rounded grey background; arrowLp gives them their fixed size.
     */
    static TextView arrowTv(MainActivity ctx, String s) {
        TextView t = Ui.text(ctx, s, 22, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        t.setBackground(MainActivity.roundedBg(Ui.GREY, Ui.GREY, 8, ctx));
        return t;
    }

    /**
     * Both arrows get the same fixed slot and small margins, so the holder between them takes the
     * rest of the row.
     */
    static LinearLayout.LayoutParams arrowLp(MainActivity ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            Ui.dp(ctx, 30), Ui.dp(ctx, 44));
        lp.setMargins(Ui.dp(ctx, 2), Ui.dp(ctx, 4),
            Ui.dp(ctx, 2), Ui.dp(ctx, 4));
        return lp;
    }

    /** Width in pixels of s drawn on a single line at the given sp size. */
    static float textW(MainActivity ctx, String s, float sp) {
        // A fresh Paint with the display's scaledDensity makes the user's font scale part of the
        // result. Only the text size is set on it, with no bold or typeface.
        Paint p = new Paint();
        p.setTextSize(sp * ctx.getResources().getDisplayMetrics().scaledDensity);
        return p.measureText(s == null ? "" : s);
    }

    /** paperW: screen width - 68dp margins - 10dp padding per side */
    static int paperInnerW(MainActivity ctx) {
        // Matches the paper content width built in buildBody, whose padding is Ui.dp(ctx, 10) per
        // side. Every column and label width there is sized against this value.
        return ctx.getResources().getDisplayMetrics().widthPixels
            - Ui.dp(ctx, 68) - Ui.dp(ctx, 20);
    }

    /** One label-value line of an aligned block. The label is one fixed,
     * ellipsized line in a shared column width, so the values line up. */
    static void kv(MainActivity ctx, LinearLayout col, String label, String val,
                   int labelColor, int labelW) {
        // The label cell has the fixed labelW, so long labels end in an ellipsis. The value cell
        // takes the remaining width through weight 1 and may wrap.
        LinearLayout row = Ui.row(ctx);
        TextView lt = tv(ctx, label + ":", 11, labelColor, true);
        lt.setSingleLine(true);
        lt.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(lt, new LinearLayout.LayoutParams(labelW,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(tv(ctx, val, 11, DocRender.DARK, false), Ui.lpW(1));
        col.addView(row);
    }

    /** The widest "label:" text of a kv block plus padding, capped at 60%
     * of the page. */
    static int kvLabelW(MainActivity ctx, List<String> labels, int paperInnerW) {
        // Each label is measured with its colon appended, at the size kv draws it. An empty list
        // leaves max at zero, so the result is just the padding. Example: with paperInnerW 900 the
        // cap is 540, so a widest label of 600 yields 540.
        float max = 0;
        for (String l : labels) max = Math.max(max, textW(ctx, l + ":", 11));
        return Math.min((int) Math.ceil(max) + Ui.dp(ctx, 10),
            (int) (paperInnerW * 0.6f));
    }

    // ---------- the bill body ----------

    @SuppressWarnings("unchecked")
    static LinearLayout buildBody(MainActivity ctx, long billId, int mode, int accent) {
        // Builds the on-screen bill for the given theme mode and accent. The order is company box,
        // title, number and dates, bill-to box, item table, summary, amount in words, terms,
        // notes, signature and footer. It queries the database on every call, so each refresh
        // shows current data.
        SkyDb db = ctx.db;
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?",
            String.valueOf(billId));
        LinearLayout paper = Ui.col(ctx);
        paper.setBackground(MainActivity.roundedBg(PAPER, DocRender.LINE, 10, ctx));
        paper.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 2),
            Ui.dp(ctx, 10), Ui.dp(ctx, 4));
        int paperW = paperInnerW(ctx);
        // A missing bill yields a paper holding only the could-not-be-created message, instead of
        // an exception.
        if (b == null) {
            paper.addView(tvC(ctx, Str.t("ui.preview.could.not.be.created"), 14,
                DocRender.GREY, true));
            return paper;
        }
        // cust stays null when the customer row is absent; each later use checks for that.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?",
            String.valueOf(b.l("customerId")));
        // These format settings are assigned before any amount below is formatted through Docs.
        Docs.invDec = PrintCfg.decimal(ctx);
        Docs.invGrp = PrintCfg.grouping(ctx);

        String co = Profile.company(ctx), tag = Profile.tagline(ctx),
               addr = Profile.address(ctx), ph = Profile.phone(ctx),
               em = Profile.owner(ctx);
        // City and country join with a comma, then attach to the address with a bullet. For
        // example, "Shop 4", "Lahore" and "Pakistan" give "Shop 4 • Lahore, Pakistan", and an
        // empty address gives just "Lahore, Pakistan".
        StringBuilder cityLine = new StringBuilder();
        if (!Profile.city(ctx).isEmpty()) cityLine.append(Profile.city(ctx));
        if (!Profile.country(ctx).isEmpty()) {
            if (cityLine.length() > 0) cityLine.append(", ");
            cityLine.append(Profile.country(ctx));
        }
        if (cityLine.length() != 0) {
            addr = addr.isEmpty() ? cityLine.toString()
                : addr + " • " + cityLine.toString();
        }

        // Modes 2 and 5 draw the company box white with a LINE border and grey subtext; the
        // company name is accent in mode 2 and DARK in mode 5. Every other mode fills the box with
        // the accent and writes all its text white.
        boolean classic = mode == 2 || mode == 5;
        // An empty company name skips the whole box, including tagline, contacts and tax numbers.
        if (!co.isEmpty()) {
            int boxBg = classic ? 0xFFFFFFFF : accent;
            int coFg = classic ? (mode == 5 ? DocRender.DARK : accent)
                : 0xFFFFFFFF;
            int subFg = classic ? DocRender.GREY : 0xFFFFFFFF;
            LinearLayout box = Ui.col(ctx);
            box.setBackground(MainActivity.roundedBg(boxBg,
                classic ? DocRender.LINE : boxBg, 8, ctx));
            box.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 2),
                Ui.dp(ctx, 10), Ui.dp(ctx, 2));
            if (PrintCfg.companyName(ctx)) {
                box.addView(tvC(ctx, co, 20, coFg, true));
            }
            if (!tag.isEmpty()) box.addView(tvC(ctx, tag, 11, subFg, false));
            if (PrintCfg.address(ctx) && !addr.isEmpty()) {
                box.addView(tvC(ctx, addr, 11, subFg, false));
            }
            // The phone needs both its print flag and a value. The owner line depends only on
            // being non-empty.
            boolean hasPh = PrintCfg.phone(ctx) && !ph.isEmpty();
            boolean hasEm = !em.isEmpty();
            String phC = Str.td("document.phone.3") + ph;
            String emC = Str.td("ui.owner") + em;
            // phone and owner share one line only when both fit on it
            boolean oneLine = hasPh && hasEm && textW(ctx,
                phC + "   •   " + emC, 11) <= paperW - Ui.dp(ctx, 20);
            if (oneLine) {
                LinearLayout line = Ui.row(ctx);
                line.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                line.setGravity(Gravity.CENTER);
                TextView a = tvC(ctx, phC + "   •   ", 11, subFg, false);
                a.setSingleLine(true);
                line.addView(Ui.ltr(a));
                TextView b2 = tvC(ctx, emC, 11, subFg, false);
                b2.setSingleLine(true);
                line.addView(b2);
                box.addView(line);
            }
            // When both are present but the joined text is wider than paperW less Ui.dp(ctx, 20),
            // phone and owner take separate lines, with the email line between them.
            if (!oneLine && hasPh) {
                TextView t = tvC(ctx, phC, 11, subFg, false);
                t.setSingleLine(true);
                box.addView(Ui.ltr(t));
            }
            if (PrintCfg.email(ctx) && !Profile.email(ctx).isEmpty()) {
                TextView t = tvC(ctx, "Email: " + Profile.email(ctx),
                    11, subFg, false);
                t.setSingleLine(true);
                box.addView(t);
            }
            if (!oneLine && hasEm) {
                TextView t = tvC(ctx, emC, 11, subFg, false);
                t.setSingleLine(true);
                box.addView(t);
            }
            // NTN and STRN each appear only when set, joined by a bullet when both are. No line is
            // added when neither is set.
            if (PrintCfg.tin(ctx)) {
                StringBuilder twin = new StringBuilder();
                if (!Profile.ntn(ctx).isEmpty()) twin.append(Str.td("document.ntn")).append(Profile.ntn(ctx));
                if (!Profile.strn(ctx).isEmpty()) {
                    if (twin.length() > 0) twin.append("   •   ");
                    twin.append(Str.td("document.strn")).append(Profile.strn(ctx));
                }
                if (twin.length() > 0) {
                    box.addView(tvC(ctx, twin.toString(), 10.5f, subFg, false));
                }
            }
            paper.addView(box);
        }

        // invBg serves as the title text colour: DARK in the classic modes and the accent
        // otherwise. The underline below is always the accent.
        int invBg = classic ? DocRender.DARK : accent;
        TextView invT = tvC(ctx, PrintCfg.txnName(ctx, "sale",
            Str.td("document.invoice")), 17, invBg, true);
        LinearLayout.LayoutParams lpI = new LinearLayout.LayoutParams(
            -1, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpI.setMargins(0, Ui.dp(ctx, 2), 0, 0);
        invT.setLayoutParams(lpI);
        paper.addView(invT);
        LinearLayout ulRow = Ui.row(ctx);
        ulRow.setGravity(Gravity.CENTER);
        View ul = new View(ctx);
        ul.setBackgroundColor(accent);
        ul.setLayoutParams(new LinearLayout.LayoutParams(
            Ui.dp(ctx, 120), Ui.dp(ctx, 2)));
        ulRow.addView(ul);
        paper.addView(ulRow);
        if (PrintCfg.origDup(ctx)) {
            // the tag the next print of this bill would carry
            int n = PrintCfg.num(ctx, "printed.bill-" + billId, 0) + 1;
            // Odd counts show original and even ones duplicate. A bill never printed reads 0, so n
            // is 1 and the tag is original; after one print n is 2 and the tag is duplicate.
            paper.addView(tvE(ctx, Str.t(n % 2 == 1 ? "ip.original" : "ip.duplicate"),
                11, accent, true));
        }
        paper.addView(tv(ctx, Str.td("document.bill.no.4") + Profile.docNo(ctx, "bill", "", billId)
            + " • " + Str.td("document.date.2") + Docs.D(b.s("billDate")),
            11.5f, DocRender.GREY, false));
        if (!b.s("dueDate").isEmpty()) {
            paper.addView(tv(ctx, Str.td("document.due.date")
                + Docs.D(b.s("dueDate")), 11.5f, DocRender.GREY, false));
        }
        paper.addView(rule(ctx, DocRender.LINE, 1));

        // Bill-to box
        LinearLayout billBox = Ui.col(ctx);
        billBox.setBackground(MainActivity.roundedBg(DocRender.BOX_BG,
            DocRender.BOX_BG, 6, ctx));
        billBox.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 4),
            Ui.dp(ctx, 8), Ui.dp(ctx, 4));
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(-1, -2);
        lpB.setMargins(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
        billBox.setLayoutParams(lpB);
        // Rows are collected as label-value pairs first, so one label width can be measured for
        // the whole block.
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {Str.td("ui.customer"), cust != null ? cust.s("name") : Str.td("ui.s54160")});
        // The billing name shows only when set and different from the customer's name. Without a
        // customer, it shows whenever set.
        if (!b.s("billingName").isEmpty()
            && !(cust != null && b.s("billingName").equals(cust.s("name")))) {
            rows.add(new String[] {Str.td("document.billing.name"),
                b.s("billingName")});
        }
        // The bill's own phone wins over the customer's. With neither, the phone row is left out.
        String bph = !b.s("billingPhone").isEmpty()
            ? b.s("billingPhone") : (cust != null ? cust.s("phone") : "");
        if (!bph.isEmpty()) rows.add(new String[] {Str.td("document.phone"), bph});
        if (cust != null) {
            if (!cust.s("customerType").isEmpty()) {
                rows.add(new String[] {Str.td("document.type"), cust.s("customerType")});
            }
            if (!cust.s("city").isEmpty()) {
                rows.add(new String[] {Str.td("document.address"), cust.s("city")});
            }
            // The delivery address also prefers the bill's value and needs the profile's print
            // flag. The type, city and delivery rows exist only when a customer was found.
            String shipAddr = !b.s("shipAddress").isEmpty()
                ? b.s("shipAddress") : cust.s("shipAddress");
            if (Profile.printShipAddress(ctx) && !shipAddr.isEmpty()) {
                rows.add(new String[] {Str.td("document.delivery.address"), shipAddr});
            }
        }
        List<String> kl = new ArrayList<String>();
        for (String[] kv : rows) kl.add(kv[0]);
        int kvLw = kvLabelW(ctx, kl, paperW);
        for (String[] kv : rows) kv(ctx, billBox, kv[0], kv[1], accent, kvLw);
        paper.addView(billBox);

        // The line-item table
        boolean cHash = PrintCfg.colHash(ctx), cUnit = PrintCfg.colUnit(ctx),
                cRate = PrintCfg.colRate(ctx), cDisc = PrintCfg.colDisc(ctx);
        // Three parallel lists describe each column: header text, alignment code and no-wrap flag.
        // Index c means the same column in all three lists and in every row list.
        List<String> hdrs = new ArrayList<String>();
        List<Integer> ali = new ArrayList<Integer>(); // 0 start,1 center,2 end
        List<Boolean> nw = new ArrayList<Boolean>();
        if (cHash) { hdrs.add("#"); ali.add(1); nw.add(true); }
        // iItem is 0 or 1 depending on the # column. That column later receives the leftover
        // width.
        int iItem = hdrs.size();
        hdrs.add(Str.td("document.item")); ali.add(0); nw.add(false);
        hdrs.add(Str.td("document.quantity")); ali.add(1); nw.add(true);
        int iUnit = -1;
        if (cUnit) { iUnit = hdrs.size(); hdrs.add(Str.td("document.unit")); ali.add(1); nw.add(false); }
        if (cRate) { hdrs.add(Str.td("document.rate") + Ui.CUR + ")"); ali.add(2); nw.add(true); }
        if (cDisc) { hdrs.add(Str.td("document.discount.4")); ali.add(2); nw.add(true); }
        hdrs.add(Str.td("document.amount") + Ui.CUR + ")"); ali.add(2); nw.add(true);
        // Item, quantity and amount are always present, so cols ranges from 3 to 7.
        int cols = hdrs.size();

        List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=?",
            String.valueOf(billId));
        List<List<String>> rws = new ArrayList<List<String>>();
        int idx = 0;
        double sub = 0, disc = 0, qty = 0;
        // The subtotal sums lineTotal before item discounts, while each row's amount is lineTotal
        // minus discountPkr. For example, lineTotal 1000 with discount 50 adds 1000 to sub and 50
        // to disc, and the row shows 950.
        for (SkyDb.Row it : items) {
            idx++;
            sub += it.d("lineTotal");
            disc += it.d("discountPkr");
            qty += it.d("bags");
            // Free bags and the item's extra description go on their own lines in the item cell.
            // The width pass below splits cells on these newlines.
            String inm = it.s("productName")
                + (it.d("freeBags") > 0
                    ? ("\n+ " + Fmt.numD(it.d("freeBags")) + Str.td("ui.free.2"))
                    : "");
            String idesc = DocFields.get(db, "billItem", it.l("id"), "desc");
            if (!idesc.isEmpty()) inm += "\n" + idesc;
            List<String> r = new ArrayList<String>();
            // Cells are appended in header order, so the optional columns are tested with the same
            // flags as the headers.
            if (cHash) r.add(Fmt.numD(idx));
            r.add(inm);
            r.add(Fmt.numD(it.d("bags")));
            if (cUnit) r.add(Docs.unitOf(db, it));
            if (cRate) r.add(Docs.invN(it.d("pricePkr")));
            // A zero discount shows a dash, so the cell is never blank.
            if (cDisc) r.add(it.d("discountPkr") > 0
                ? Docs.invN(it.d("discountPkr")) : "—");
            r.add(Docs.invN(it.d("lineTotal") - it.d("discountPkr")));
            rws.add(r);
        }

        // column widths from the measured single-line text plus 2dp cell
        // padding per side
        int pad = Ui.dp(ctx, 2) * 2;
        // fs is the body font and hfs the header font; both shrink together across attempts.
        float fs = 11, hfs = 10.5f;
        float[] maxw = new float[cols];
        int[] colw = new int[cols];
        // shrink the fonts until the table fits the page, at most 4 times;
        // the item column gets the width the others leave
        for (int attempt = 0; ; attempt++) {
            // For each column: cmax is the widest whole cell line, wmax the whole header on one
            // line, and hmax the widest header word. maxw is the widest single word from the
            // header and cells. All of them include pad.
            float[] cmax = new float[cols], wmax = new float[cols],
                    hmax = new float[cols];
            for (int c = 0; c < cols; c++) {
                maxw[c] = 0;
                wmax[c] = textW(ctx, hdrs.get(c), hfs) + pad;
                for (String ww : hdrs.get(c).split(" ")) {
                    hmax[c] = Math.max(hmax[c], textW(ctx, ww, hfs) + pad);
                    maxw[c] = Math.max(maxw[c], textW(ctx, ww, hfs) + pad);
                }
                for (List<String> rr : rws) {
                    for (String line : rr.get(c).split("\n")) {
                        cmax[c] = Math.max(cmax[c], textW(ctx, line, fs) + pad);
                        for (String ww : line.split(" ")) {
                            maxw[c] = Math.max(maxw[c], textW(ctx, ww, fs) + pad);
                        }
                    }
                }
            }
            int fixed = 0;
            for (int c = 0; c < cols; c++) {
                if (c == iItem) continue;
                // No-wrap columns fit their widest line, so only their header may wrap at spaces.
                // Wrappable columns, which here means the unit column, take their one-line width
                // but no more than the larger of their longest word and 20% of the page.
                int cw = nw.get(c)
                    ? (int) Math.ceil(Math.max(cmax[c], hmax[c]))
                    : Math.min((int) Math.ceil(Math.max(cmax[c], wmax[c])),
                               Math.max((int) Math.ceil(maxw[c]),
                                        (int) (paperW * 0.2f)));
                colw[c] = cw;
                fixed += cw;
            }
            // The item column gets whatever is left, which can be narrower than its longest word.
            colw[iItem] = paperW - fixed;
            // give the item column room for its longest word, taken from
            // the unit column's slack
            if (colw[iItem] < maxw[iItem] && iUnit >= 0) {
                // Example: item width 80 against a longest word of 100, and unit width 120 against
                // a longest word of 60. The slack is 60, bump is min(20, 60) = 20, leaving unit
                // 100 and item 100.
                int bump = Math.min((int) Math.ceil(maxw[iItem]) - colw[iItem],
                    Math.max(0, colw[iUnit] - (int) Math.ceil(maxw[iUnit])));
                colw[iUnit] -= bump;
                colw[iItem] += bump;
                fixed -= bump;
            }
            // The loop stops once the other columns plus the item's longest word fit; otherwise
            // both fonts drop by 0.5, with floors of 9 and 8.5. Four drops take fs from 11 to 9
            // and hfs from 10.5 to 8.5, and attempt 4 exits whether the table fits or not.
            if (fixed + maxw[iItem] <= paperW || attempt >= 4) break;
            hfs = Math.max(8.5f, hfs - 0.5f);
            fs = Math.max(9f, fs - 0.5f);
        }

        // header row background: plain head colour for themes 1 and 5,
        // a tint of the accent otherwise
        int headBg = (mode == 1 || mode == 5)
            ? DocRender.HEAD_BG : DocRender.tint(accent, 0.82f);
        LinearLayout head = Ui.row(ctx);
        head.setBackgroundColor(headBg);
        for (int c = 0; c < hdrs.size(); c++) {
            // Header cells use the final hfs and the widths from the last pass, so headers and
            // rows line up.
            TextView cell = ali.get(c) == 1
                ? tvC(ctx, hdrs.get(c), hfs, DocRender.DARK, true)
                : (ali.get(c) == 2 ? tvE(ctx, hdrs.get(c), hfs, DocRender.DARK, true)
                    : tv(ctx, hdrs.get(c), hfs, DocRender.DARK, true));
            head.addView(cell, new LinearLayout.LayoutParams(colw[c],
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        paper.addView(head);
        for (List<String> r : rws) {
            LinearLayout row = Ui.row(ctx);
            for (int c = 0; c < r.size(); c++) {
                TextView cell = ali.get(c) == 1
                    ? tvC(ctx, r.get(c), fs, DocRender.DARK, false)
                    : (ali.get(c) == 2 ? tvE(ctx, r.get(c), fs, DocRender.DARK, false)
                        : tv(ctx, r.get(c), fs, DocRender.DARK, false));
                // Only no-wrap columns are forced onto one line; item and unit cells may wrap
                // within their width.
                if (nw.get(c)) cell.setSingleLine(true);
                row.addView(cell, new LinearLayout.LayoutParams(colw[c],
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            paper.addView(row);
            paper.addView(rule(ctx, DocRender.LINE, 1));
        }

        // Summary box
        List<Object[]> sm = new ArrayList<Object[]>(); // label, value, emphasis, large, colour (0 = default)
        LinearLayout tcol = Ui.col(ctx);
        LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(-1, -2);
        lpT.setMargins(0, Ui.dp(ctx, 2), 0, 0);
        tcol.setLayoutParams(lpT);
        // Entries are drawn in the order they are added. In the drawing loop, a colour of 0 falls
        // back to DARK for the value.
        sm.add(new Object[] {Str.td("document.subtotal"), Docs.invM(sub), false, false, 0});
        if (disc > 0) sm.add(new Object[] {Str.td("document.item.discount"),
            "− " + Docs.invM(disc), false, false, 0});
        if (b.d("discountPkr") > 0) {
            sm.add(new Object[] {Str.td("document.bill.discount"),
                "− " + Docs.invM(b.d("discountPkr")), false, false, 0});
        }
        // Each extra charge on the bill gets its own line, under its stored name.
        for (SkyDb.Row ch : db.query(
                "SELECT * FROM billCharges WHERE billId=?", String.valueOf(billId))) {
            sm.add(new Object[] {ch.s("name"), Docs.invM(ch.d("amountPkr")),
                false, false, 0});
        }
        // Tax appears only when it is positive and tax details are enabled, with the percentage in
        // the label.
        if (b.d("taxPkr") > 0 && PrintCfg.taxDetails(ctx)) {
            sm.add(new Object[] {Str.td("document.sales.tax")
                + " (" + Fmt.numD(b.d("taxPct")) + "%)",
                Docs.invM(b.d("taxPkr")), false, false, 0});
        }
        // The total is the only large line that is always present, so it always gets a rule above
        // it.
        sm.add(new Object[] {Str.td("ui.amount.6"), Docs.invM(b.d("totalPkr")), true, true, 0});
        // Delivery cost appears only for deliveryByUs 1 with a positive cost. It is formatted
        // through Docs.M rather than Docs.invM.
        if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0) {
            sm.add(new Object[] {Profile.freightLabel(ctx) + Str.td("document.on.us.not.included.in"),
                Docs.M(b.d("deliveryCostPkr")), false, false, 0});
        }
        // freight amount line and freight mark line
        if (FreightCore.showLine(b.s("freightMode"),
                b.l("freightPaisa"))) {
            sm.add(new Object[] {Str.t("tl.freight"),
                Docs.M(FreightCore.rupeesOf(b.l("freightPaisa"))),
                false, false, 0});
        }
        if (FreightCore.showMark(b.s("freightMode"))) {
            sm.add(new Object[] {Str.t("tl.freight.mark"), "", false, false, 0});
        }
        // outstanding goes negative when more was settled than billed. The balance line floors it
        // at 0 and shows it green: total 5000 with 5200 settled gives −200, shown as 0 in green,
        // while 200 unpaid shows red.
        double settled = db.billSettled(billId);
        double outstanding = b.d("totalPkr") - settled;
        if (PrintCfg.received(ctx)) {
            sm.add(new Object[] {Str.td("document.received.3"), Docs.invM(settled), false, false, 0});
        }
        if (PrintCfg.balance(ctx)) {
            sm.add(new Object[] {Str.td("document.balance.outstanding.2"), Docs.invM(Math.max(0, outstanding)),
                true, true, outstanding > 0 ? DocRender.DOC_RED : DocRender.DOC_GREEN});
        }
        if (PrintCfg.totalQty(ctx)) {
            sm.add(new Object[] {Str.td("document.total.quantity.2"), Fmt.numD(qty), false, false, 0});
        }
        // The savings line adds item discounts to the bill discount and appears only when that sum
        // is positive.
        double saved = disc + b.d("discountPkr");
        if (PrintCfg.youSaved(ctx) && saved > 0) {
            sm.add(new Object[] {Str.t("ip.you.saved.line"), Docs.invM(saved), false, false, 0});
        }
        // the customer's previous and current balance
        if (PrintCfg.partyBal(ctx) && cust != null) {
            // The previous balance is the current balance minus this bill's unpaid part. For
            // example, balance 12000, total 5000 and settled 2000 give 12000 − 3000 = 9000.
            double bal = db.customerBalance(b.l("customerId"));
            sm.add(new Object[] {Str.t("ip.prev.balance"),
                Docs.invM(bal - (b.d("totalPkr") - settled)), false, false, 0});
            sm.add(new Object[] {Str.t("ip.curr.balance"),
                Docs.invM(bal), false, false, 0});
            // loyalty points this bill earned and the customer's total,
            // hidden when both are zero
            try {
                // A failure in either loyalty lookup silently drops both point lines and keeps the
                // rest of the summary.
                double earned = Loyalty.earnedForBill(db, billId);
                double avail = Loyalty.balance(db, b.l("customerId"));
                if (earned != 0 || avail != 0) {
                    sm.add(new Object[] {Str.t("ip.earned.points"),
                        Fmt.numD(earned), false, false, 0});
                    sm.add(new Object[] {Str.t("ip.avail.points"),
                        Fmt.numD(avail), false, false, 0});
                }
            } catch (Throwable ignore) { }
        }
        if (PrintCfg.payMode(ctx)) {
            List<String> modes = new ArrayList<String>();
            // GROUP BY yields each non-empty incoming pay mode once. They are joined with commas
            // in the order the query returns them.
            for (SkyDb.Row p : db.query(
                    "SELECT payMode FROM payments WHERE billId=? AND kind='in' "
                    + "AND payMode<>'' GROUP BY payMode", String.valueOf(billId))) {
                modes.add(p.s("payMode"));
            }
            if (!modes.isEmpty()) {
                StringBuilder ms = new StringBuilder();
                for (int i = 0; i < modes.size(); i++) {
                    if (i > 0) ms.append(", ");
                    ms.append(modes.get(i));
                }
                sm.add(new Object[] {Str.t("ip.pay.mode"), ms.toString(), false, false, 0});
            }
        }
        // one shared value column, wide enough for the widest value,
        // between 70dp and 55% of the page
        int valW = Ui.dp(ctx, 70);
        // Each value is measured at its drawn size, 14 for large lines and 11 otherwise, plus
        // Ui.dp(ctx, 8).
        for (Object[] s : sm) {
            int lw = (int) Math.ceil(textW(ctx, (String) s[1],
                (Boolean) s[3] ? 14 : 11)) + Ui.dp(ctx, 8);
            if (lw > valW) valW = lw;
        }
        // labW holds the value column width. It is capped at 55% of the page, then raised back to
        // at least Ui.dp(ctx, 70), so a narrow page still keeps the floor.
        int labW = Math.min(valW, (int) (paperW * 0.55f));
        labW = Math.max(labW, Ui.dp(ctx, 70));
        for (Object[] s : sm) {
            String lab = (String) s[0];
            String val = (String) s[1];
            // s[2] and s[3] each make the line dark and bold. Only s[3] enlarges it to 14 and adds
            // a rule above.
            boolean italic = (Boolean) s[2];
            boolean bold = (Boolean) s[3];
            int vc = (Integer) s[4];
            // large lines get a rule above them
            if (bold) {
                View top = rule(ctx, DocRender.LINE, 1);
                LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1));
                tl.setMargins(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 1));
                top.setLayoutParams(tl);
                tcol.addView(top);
            }
            LinearLayout line = Ui.row(ctx);
            line.addView(tv(ctx, lab, bold ? 14 : 11,
                bold || italic ? DocRender.DARK : DocRender.GREY, bold || italic),
                Ui.lpW(1));
            // Values stay on one line in the fixed column, while labels take the remaining width
            // and may wrap.
            TextView vt = tvE(ctx, val, bold ? 14 : 11,
                vc != 0 ? vc : DocRender.DARK, bold || italic);
            vt.setSingleLine(true);
            line.addView(vt, new LinearLayout.LayoutParams(labW,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            tcol.addView(line);
        }
        paper.addView(tcol);

        // Amount in words
        long paisa = Math.round(b.d("totalPkr") * 100);
        String words = PrintCfg.wordsFmt(ctx) == 1
            ? MmCore.amountInWords(paisa) : MmCore.amountInWordsEn(paisa);
        paper.addView(tv(ctx, Str.t("ip.words.label") + " " + words,
            11, DocRender.DARK, true));

        // Terms + footer notes
        String terms = PrintCfg.terms(ctx);
        if (!terms.isEmpty()) {
            paper.addView(tv(ctx, Str.t("ip.terms"), 12, accent, true));
            paper.addView(tv(ctx, terms, 11, DocRender.GREY, false));
        }
        String recvBy = PrintCfg.recvBy(ctx) ? DocFields.get(db, "bill", billId, "recvBy") : "";
        boolean delivByUs = PrintCfg.delivBy(ctx) && b.l("deliveryByUs") == 1;
        // Received-by needs its print flag and a stored field; delivered-by needs its flag and
        // deliveryByUs 1. When both apply they share one row in equal halves; otherwise each one
        // present gets its own line.
        if (!recvBy.isEmpty() && delivByUs) {
            LinearLayout rd = Ui.row(ctx);
            rd.addView(tv(ctx, Str.t("ip.received.by") + ": " + recvBy, 11, DocRender.GREY, false), Ui.lpW(1));
            rd.addView(tv(ctx, Str.t("ip.delivered.by") + ": " + Profile.company(ctx), 11, DocRender.GREY, false), Ui.lpW(1));
            paper.addView(rd);
        } else {
            if (!recvBy.isEmpty()) paper.addView(tv(ctx, Str.t("ip.received.by") + ": " + recvBy, 11, DocRender.GREY, false));
            if (delivByUs) paper.addView(tv(ctx, Str.t("ip.delivered.by") + ": " + Profile.company(ctx), 11, DocRender.GREY, false));
        }
        // Additional information: the entered fields under one caption on a
        // light box
        List<SkyDb.Row> fields = DocFields.read(db, "bill", billId);
        // Additional fields form their own kv block, with a label width measured separately from
        // the bill-to block.
        if (!fields.isEmpty()) {
            paper.addView(tv(ctx, Str.td("document.additional.information"), 12, accent, true));
            LinearLayout infoBox = Ui.col(ctx);
            infoBox.setBackground(MainActivity.roundedBg(DocRender.BOX_BG,
                DocRender.BOX_BG, 6, ctx));
            infoBox.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 4),
                Ui.dp(ctx, 8), Ui.dp(ctx, 4));
            List<String[]> fr = new ArrayList<String[]>();
            for (SkyDb.Row f : fields) {
                fr.add(new String[] {f.s("label"), f.s("fvalue")});
            }
            List<String> fl = new ArrayList<String>();
            for (String[] kv : fr) fl.add(kv[0]);
            int fLw = kvLabelW(ctx, fl, paperW);
            for (String[] kv : fr) kv(ctx, infoBox, kv[0], kv[1], accent, fLw);
            paper.addView(infoBox);
        }
        // The bill note prints only when it is non-empty and the description flag is on.
        if (!b.s("note").isEmpty() && PrintCfg.printDesc(ctx)) {
            paper.addView(tv(ctx, Str.td("ui.note.2") + b.s("note"), 11.5f, DocRender.GREY, false));
        }
        // The thank-you line takes the place of the terms block only when no terms are set.
        if (terms.isEmpty()) {
            paper.addView(tvC(ctx, Str.td("document.thank.you.for.your.business"),
                12, DocRender.GREY, false));
        }
        if (PrintCfg.signText(ctx)) {
            // signature line
            View sigLine = rule(ctx, DocRender.GREY, 1);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                Ui.dp(ctx, 180), Ui.dp(ctx, 1));
            ll.setMargins(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 2));
            ll.gravity = Gravity.END;
            sigLine.setLayoutParams(ll);
            paper.addView(sigLine);
            // Custom signature text comes first. Otherwise the owner's name follows the
            // authorized-signature label, and with no owner the label stands alone.
            String sign = PrintCfg.signCustom(ctx);
            if (!sign.isEmpty()) {
                paper.addView(tvE(ctx, sign, 11, DocRender.GREY, false));
            } else if (!em.isEmpty()) {
                LinearLayout sg = Ui.row(ctx);
                sg.setGravity(Gravity.END);
                sg.addView(tv(ctx, Str.td("document.authorized.signature"), 11, DocRender.GREY, false));
                sg.addView(tv(ctx, " — " + em, 11, DocRender.GREY, false));
                paper.addView(sg);
            } else {
                paper.addView(tvE(ctx, Str.td("document.authorized.signature"), 11, DocRender.GREY, false));
            }
        }
        View foot = rule(ctx, DocRender.LINE, 1);
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1));
        lpF.setMargins(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 4));
        foot.setLayoutParams(lpF);
        paper.addView(foot);
        // The footer stamps the current time, so each render carries a new timestamp.
        paper.addView(tv(ctx, Str.td("document.generated.on")
            + Fmt.dateTime(System.currentTimeMillis(), Str.docLocale())
            + " • " + DocRender.verLabel(ctx), 10, DocRender.GREY, false));
        return paper;
    }
}
