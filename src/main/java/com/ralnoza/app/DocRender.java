package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders documents (PDF, JPEG, print) through one layout engine.
 *
 * Text is laid out with StaticLayout, which runs the shaping/bidi pipeline, so
 * joined scripts and RTL text wrap and align correctly. The pages are recorded
 * as paint-ops on a fixed 595x842 portrait canvas and replayed onto each output.
 *
 * Builder API: new Doc().meta(..).add(Para / KeyBox / QrB / TableB / TxnB / Totals).
 */
public class DocRender {

    // --- page geometry (A4 points) & shared palette -------------------------
    static final float PW = 595f, PH = 842f, PM = 40f, CW = PW - 2 * PM; // CW 515
    static final float FOOT_Y = 808f;

    // Document locale: every text op resolves its face through the Fonts
    // cascade. Set once per render from Str.docLocale().
    static String renderLoc = "ur";
    static boolean renderRtl = true;

    // Page Setup options, sampled once per render from PrintCfg: body font
    // scale, header/footer omissions and the Top Spaces value.
    static float fontScale = 1f;
    static boolean cfgRepeatHeader = true, cfgCompanyName = true, cfgLogo = true,
        cfgAddress = true, cfgEmail = true, cfgPhone = true, cfgTin = false,
        cfgSignText = true;
    static String cfgSignCustom = "";
    static String cfgEmailAddr = "";
    static int cfgTopSpaces = 0;

    // theme override (1..6); -1 = none → read the persisted setting
    static int themeOverride = -1;
    // accent override; -1 = use the persisted invoiceThemeColor setting
    static int accentOverride = -1;

    /** The installed version name, or a localized fallback label. */
    public static String verLabel(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (v != null && !v.isEmpty()) return v;
        } catch (Exception ignored) {
        }
        return Str.t("document.app_version");
    }

    /** Sample the Page Setup options into the renderer statics. Called once per
     *  render when the layout engine is created. */
    static void captureCfg(android.content.Context ctx) {
        // For a non-Activity context, every PrintCfg read below receives null.
        int s = PrintCfg.textSize((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        // s must be 0..3, or this array lookup throws. For example, 0 gives 0.9× and 3 gives 1.2×.
        fontScale = new float[]{0.9f, 1.0f, 1.1f, 1.2f}[s];
        cfgRepeatHeader = PrintCfg.repeatHeader((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgCompanyName = PrintCfg.companyName((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgLogo = PrintCfg.logo((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgAddress = PrintCfg.address((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgEmail = PrintCfg.email((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgPhone = PrintCfg.phone((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgTin = PrintCfg.tin((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgSignText = PrintCfg.signText((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgSignCustom = PrintCfg.signCustom((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgTopSpaces = PrintCfg.topSpaces((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null));
        cfgEmailAddr = Profile.email(ctx);
    }

    public static int themeOf(Context ctx) {
        // An override counts only inside 1..6. A stored value outside that range, or a read or
        // parse failure, falls back to theme 1.
        if (themeOverride >= 1 && themeOverride <= 6) return themeOverride;
        try {
            SkyDb db = new SkyDb(ctx);
            int t = (int) Ui.parse(db.getSetting("invoiceTheme", "1"), 1.0);
            db.close();
            return (t >= 1 && t <= 6) ? t : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public static final int AR = 0, AC = 1, AL = 2;

    public static final int BAND = 0xFF1565C0;
    static final int HEAD_BG = 0xFFE0E9EF, TXN_BG = 0xFFC4D8EA, SUB_BG = 0xFFE9EFF3,
            BOX_BG = 0xFFF4F7F9, LINE = 0xFFC6D0D8, DARK = 0xFF17222B,
            DOC_RED = 0xFFED1A3B, DOC_GREEN = 0xFF09BC7B, DOC_BLUE = 0xFF0979A7;
    static final int GREY = 0xFF5F6973;

    /** Accent override → invoiceThemeColor setting → the BAND default. */
    public static int accent(Context ctx) {
        // -1 is the "no override" sentinel, and it is also the int value of opaque white
        // (0xFFFFFFFF), so opaque white cannot be forced as the accent.
        if (accentOverride != -1) return accentOverride;
        try {
            SkyDb db = new SkyDb(ctx);
            String s = db.getSetting("invoiceThemeColor", "");
            db.close();
            // Only values starting with '#' are parsed. A malformed value makes parseColor throw,
            // and the exception falls through to BAND.
            if (s != null && s.trim().startsWith("#"))
                return Color.parseColor(s.trim());
        } catch (Exception ignored) {
        }
        return BAND;
    }

    /** Blend a colour toward white (t = 0..1) for the soft themed fills. */
    static int tint(int c, float t) {
        // Each channel moves the fraction t of the way to 255. For example, a channel of 21 with t
        // = 0.82 becomes 21 + 234 × 0.82 ≈ 213.
        return Color.rgb(Math.round(Color.red(c) + (255 - Color.red(c)) * t),
                Math.round(Color.green(c) + (255 - Color.green(c)) * t),
                Math.round(Color.blue(c) + (255 - Color.blue(c)) * t));
    }

    /** Map the on-screen palette colours to their document counterparts. */
    static int docColor(int c) {
        // Only exact matches are remapped, and any other colour passes through unchanged.
        if (c == Ui.INK) return DARK;
        if (c == Ui.RED) return DOC_RED;
        if (c == Ui.GREEN) return DOC_GREEN;
        if (c == Ui.BLUE) return DOC_BLUE;
        if (c == Color.rgb(230, 238, 242)) return DARK;
        if (c == Color.rgb(242, 85, 110)) return DOC_RED;
        if (c == Color.rgb(43, 217, 143)) return DOC_GREEN;
        if (c == Color.rgb(63, 169, 206)) return DOC_BLUE;
        return c;
    }

    static TextPaint tp(float size, boolean bold, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size * fontScale);
        p.setColor(color);
        p.setTypeface(Fonts.primaryCached(renderLoc, bold));
        return p;
    }

    /** Shaped text layout — StaticLayout runs the shaping/bidi pipeline, which
     *  is what makes joining and RTL wrapping work. `align`: 0=right 1=center 2=left. */
    static StaticLayout wrap(String text, float size, boolean bold, int color, float width, int align) {
        if (text == null) text = "";
        // In RTL, AR maps to ALIGN_NORMAL and AL to ALIGN_OPPOSITE. In LTR it is the reverse, and
        // AC always centres. NORMAL and OPPOSITE are relative to the paragraph direction that
        // StaticLayout detects from the text itself.
        Layout.Alignment a = align == AC ? Layout.Alignment.ALIGN_CENTER
                : (align == AR) != renderRtl ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
        // The width is held at 8 or more, so a very narrow column (cell width minus 8 of padding)
        // still gives StaticLayout a positive width. Line spacing is 1.12× with no extra and no
        // font padding.
        return new StaticLayout(text, tp(size, bold, color), Math.max(8, Math.round(width)),
                a, 1.12f, 0f, false);
    }

    // --- output file ---------------------------------------------------------

    static File fileFor(Context ctx, String name) {
        File d = new File(ctx.getCacheDir(), "invoices");
        if (!d.exists()) d.mkdirs();
        return new File(d, name);
    }

    /** The current calendar date, dd-MM-yyyy. */
    public static String todayStamp() {
        // Locale.US keeps the digits ASCII, so the stamp survives the filename sanitising in
        // datedFile under any app locale.
        return new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US)
                .format(new java.util.Date());
    }

    /** Dated cache filename: BaseName_dd-MM-yyyy.ext. Rendering again the same day
     *  replaces the earlier same-name, same-day file instead of stacking a copy. */
    static File datedFile(Context ctx, Doc d, String ext) {
        // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '-'. For example,
        // "Invoice #12" becomes "Invoice--12", and a name written wholly in another script becomes
        // a run of dashes.
        String base = (d.fileBase == null ? "document" : d.fileBase)
                .replaceAll("[^A-Za-z0-9._-]", "-");
        File f = fileFor(ctx, base + "_" + todayStamp() + "." + ext);
        // Deleting before writing makes a same-day render overwrite the earlier file.
        if (f.exists()) f.delete(); // replace, never duplicate
        return f;
    }

    /**
     * Remove the rendered artifacts (.pdf, .jpg, .jpeg, .csv) from the render
     * cache directory. Best-effort — failures are ignored.
     */
    public static void purgeLegacyCache(Context ctx) {
        try {
            File d = new File(ctx.getCacheDir(), "invoices");
            File[] fs = d.listFiles();
            if (fs == null) return;
            for (File f : fs) {
                // The name is lowercased with Locale.US so that ".PDF" or ".JPG" also matches,
                // independent of the device locale.
                String n = f.getName().toLowerCase(java.util.Locale.US);
                if (n.endsWith(".pdf") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                        || n.endsWith(".csv")) f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    // --- original/duplicate copy stamp --------------------------------------

    /** Decide the human-visible stamp for the NEXT print of this invoice. Numbering
     *  is per invoice (keyed on fileBase) so the first print is "original", the
     *  second "duplicate", and alternating thereafter. Only stamped on eligible
     *  docs (origDupEligible) when the toggle is on. */
    static void prepareCopyMark(Context ctx, Doc d) {
        android.app.Activity a = (android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null);
        d.copyMark = "";
        if (!d.origDupEligible || !PrintCfg.origDup(a)) return;
        // The key is "printed." plus fileBase, so documents sharing a fileBase share one counter.
        // With 0 prints so far, n = 1 gives Original, and the next render gives n = 2, which is
        // Duplicate.
        int n = PrintCfg.num(a, "printed." + d.fileBase, 0) + 1;
        d.copyMark = Str.t((n % 2 == 1) ? "ip.original" : "ip.duplicate");
    }

    /** After a successful render, advance and persist the copy counter so the
     *  next print flips the stamp. No-op if nothing was eligible/stamped. */
    static void commitCopyMark(Context ctx, Doc d) {
        // An empty copyMark means prepareCopyMark stamped nothing, so the counter must not move.
        if (!d.origDupEligible || d.copyMark.isEmpty()) return;
        PrintCfg.nextPrintCopy((android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null),
                d.fileBase);
    }

    // --- page setup (paper size + orientation) ------------------------------

    /** Render the laid-out pages to a PDF honouring the user's paper size and
     *  orientation. The ops are authored on a fixed 595×842 portrait canvas; for
     *  A5 / landscape we scale the canvas onto the chosen page dimensions, so the
     *  content re-fits instead of being cropped or overflowing. */
    public static File toPdf(Context ctx, Doc d) throws Exception {
        // This runs before layout because title() draws d.copyMark. The counter is only advanced
        // by commitCopyMark once the file is written, so an exception here or in writeTo leaves
        // the copy counter untouched.
        prepareCopyMark(ctx, d);
        Ren r = new Ren(ctx, d);
        List<List<Op>> pages = r.layout();
        android.app.Activity a = (android.app.Activity) (ctx instanceof android.app.Activity ? ctx : null);
        // A page size of 1 means A5 (420 × 595) and anything else means A4. An orientation of 1
        // means landscape.
        boolean a5 = PrintCfg.pageSize(a) == 1;
        boolean land = PrintCfg.orient(a) == 1;
        float pw = a5 ? 420f : PW, ph = a5 ? 595f : PH;
        PdfDocument doc = new PdfDocument();
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(
                    (int) (land ? ph : pw), (int) (land ? pw : ph), i + 1).create();
            PdfDocument.Page pg = doc.startPage(pi);
            Canvas c = pg.getCanvas();
            // Combined with the scale below, a portrait point (x, y) lands at (ph − y·sy, x·sx).
            // The portrait sheet is drawn a quarter turn round and exactly fills the landscape
            // page.
            if (land) { c.translate(ph, 0); c.rotate(90f); }
            // The scale is 1 for A4. For A5 it is 420/595 ≈ 0.706 across and 595/842 ≈ 0.707 down,
            // so the aspect is nearly preserved.
            c.scale(pw / PW, ph / PH); // map the portrait layout onto this page
            for (Op op : pages.get(i)) op.draw(c);
            doc.finishPage(pg);
        }
        File out = datedFile(ctx, d, "pdf");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            doc.writeTo(fos);
        } finally {
            fos.close();
            doc.close();
        }
        commitCopyMark(ctx, d);
        return out;
    }

    // --- stacked pages: every page rendered into ONE tall Bitmap with a grey
    // seam between pages. Used for the JPG output.
    private static final int SEAM_GAP = 14;      // px at A4 source scale
    private static final int PAGE_FILL_BASE = 0xFF9ea6ad;
    private static final float MAX_STACK_SCALE = 2.0840337f;

    /** Rasterize the same laid-out Ops the PDF draws onto one tall Bitmap. */
    public static Bitmap toBitmap(Context ctx, Doc d) throws Exception {
        return renderStacked(ctx, d, 11500f); // cap on the stacked height
    }

    /** Decode a rendered image into a display-friendly bitmap with an explicit
     *  size cap, so huge documents stay usable in the viewer. */
    public static Bitmap decodeForDisplay(File jpg) {
        if (jpg == null || !jpg.exists() || jpg.length() == 0) return null;
        // The image is sampled by powers of two until it fits. For example, 1000 × 11500 needs
        // sample 4 and decodes to 250 × 2875.
        final int MAX_W = 2048, MAX_H = 4096;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getAbsolutePath(), bounds);
        // A file that is not a decodable image leaves the bounds non-positive, so null is
        // returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        while (bounds.outWidth / sample > MAX_W || bounds.outHeight / sample > MAX_H)
            sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(jpg.getAbsolutePath(), opts);
    }

    /** Render `d`'s pages into one tall, seam-divided Bitmap whose height stays
     *  within `max`, never scaled above MAX_STACK_SCALE. */
    private static Bitmap renderStacked(Context ctx, Doc d, float max) throws Exception {
        prepareCopyMark(ctx, d);
        List<List<Op>> pages = new Ren(ctx, d).layout();
        int n = pages.size();
        // SEAM_GAP is in the same page units as PH and is scaled together with the pages.
        float logicalTotal = n * PH + (n - 1) * SEAM_GAP;
        // A single page gives 11500 / 842 ≈ 13.7, so the scale is capped at MAX_STACK_SCALE. Ten
        // pages give 10·842 + 9·14 = 8546 units, so s ≈ 1.346 and the bitmap is about 801 × 11500
        // px. layout() always yields at least one page, so n ≥ 1.
        float s = Math.min(MAX_STACK_SCALE, max / logicalTotal);
        Bitmap bmp = Bitmap.createBitmap(Math.round(PW * s), Math.round(logicalTotal * s),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // This fill happens before the scale and covers the whole bitmap. Each page then paints
        // its own white sheet, so only the gaps stay grey.
        c.drawColor(PAGE_FILL_BASE); // seams read as grey
        c.scale(s, s);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            // save/restore keeps each page's translate from adding to the next one.
            c.save();
            c.translate(0, i * (PH + SEAM_GAP));
            c.drawRect(0, 0, PW, PH, white); // every page stays a white sheet
            for (Op op : pages.get(i)) op.draw(c);
            c.restore();
        }
        // The counter advances as soon as the bitmap is drawn, before any JPEG is compressed or
        // written. A direct toBitmap() call also advances it.
        commitCopyMark(ctx, d);
        return bmp;
    }

    /** Write the same rendered pages as a JPEG. */
    public static File toJpg(Context ctx, Doc d) throws Exception {
        Bitmap bmp = toBitmap(ctx, d);
        File out = datedFile(ctx, d, "jpg");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } finally {
            fos.close();
            // The bitmap is recycled here, so the returned file is the only usable output.
            bmp.recycle();
        }
        return out;
    }

    /** Send the rendered PDF to the system print service by streaming its bytes.
     *  If no print service is available, a toast reports the failure. */
    public static void printPdf(final MainActivity a, final Doc d) {
        try {
            // The PDF is rendered once, before the print dialog opens. The adapter only streams
            // this fixed file, so choices made in the dialog do not re-lay out the document. The
            // copy counter has already advanced by this point, even if no print manager is found
            // below.
            final File pdf = toPdf(a, d);
            PrintManager pm = (PrintManager) a.getSystemService(android.content.Context.PRINT_SERVICE);
            if (pm == null) {
                Ui.toast(a, Str.t("toast.pdf.could.not.be.made"));
                return;
            }
            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAtts, PrintAttributes newAtts,
                                     CancellationSignal cancel, LayoutResultCallback cb, Bundle meta) {
                    if (cancel.isCanceled()) {
                        cb.onLayoutCancelled();
                        return;
                    }
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(d.fileBase + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
                    cb.onLayoutFinished(info, true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                    CancellationSignal cancel, WriteResultCallback cb) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(pdf);
                        // Closing this stream also closes the print framework's descriptor.
                        out = new ParcelFileDescriptor.AutoCloseOutputStream(dest);
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // Cancellation is checked once per 8 KB chunk.
                            if (cancel.isCanceled()) {
                                cb.onWriteCancelled();
                                return;
                            }
                            out.write(buf, 0, n);
                        }
                        // The whole file is always written, so all pages are reported and the
                        // requested `pages` is not consulted.
                        cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        cb.onWriteFailed(e.toString());
                    } finally {
                        // Each close has its own try so that a failure in one still lets the other
                        // run.
                        try {
                            if (in != null) in.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            if (out != null) out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            pm.print(d.title, adapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.pdf.could.not.be.made") + Ui.userError(e));
        }
    }

    /** A small round button with a printer icon, built on the shared PressLayout.
     *  Tapping builds the document then sends it to the system print dialog
     *  (printPdf). */
    public static LinearLayout printButton(final MainActivity a, final Maker make) {
        final int SZ = 44, IC = 20;
        Ui.PressLayout b = new Ui.PressLayout(a);
        b.restElevDp = 0;
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, SZ), Ui.dp(a, SZ));
        lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        b.setLayoutParams(lp);
        b.addView(Ico.of(a, 28, IC, Ui.ACCENT_DARK));
        b.setContentDescription(Str.t("ui.print.pdf"));
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Doc d;
                try {
                    // A null Maker, a Maker that throws, and a Maker that returns null all end in
                    // the same toast.
                    d = make == null ? null : make.make();
                } catch (Exception e) {
                    Ui.toast(a, Str.t("toast.share.could.not.be.opened"));
                    return;
                }
                if (d == null) {
                    Ui.toast(a, Str.t("toast.share.could.not.be.opened"));
                    return;
                }
                DocRender.printPdf(a, d);
            }
        });
        return b;
    }

    // --- formats: PDF + JPG side-by-side buttons -----------------------------

    /** Share a document as a PDF through ShareProvider's content URI. */
    public static void sharePdf(MainActivity a, Doc d) {
        try {
            File f = toPdf(a, d);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("application/pdf");
            i.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f));
            i.putExtra(Intent.EXTRA_SUBJECT, d.title);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(i, Str.t("ui.send.pdf")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.pdf.could.not.be.made") + Ui.userError(e));
        }
    }

    /** Share the document as a JPEG image (same render as the PDF). */
    public static void shareJpg(MainActivity a, Doc d) {
        try {
            File f = toJpg(a, d);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/jpeg");
            i.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f));
            i.putExtra(Intent.EXTRA_SUBJECT, d.title);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(i, Str.t("ui.send.image")));
        } catch (Exception e) {
            Ui.toast(a, Str.t("toast.image.could.not.be.made") + Ui.userError(e));
        }
    }

    /** Share plain text through the system chooser. */
    public static void shareText(MainActivity a, String subject, String body) {
        body = BrandingRuntime.appendPowered(a, body);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        a.startActivity(Intent.createChooser(i, Str.t("ui.send.text")));
    }

    /** A compact label-only pill button ("PDF" / "JPG" / "⋮"). */
    public static Button badgeButton(final MainActivity a, String label, int color, final Runnable action) {
        // minWidth 0 so a short label stays a small, width-wrapping button.
        Button b = Ui.smallButton(a, label, color);
        // TextView and View each keep their own minimum width, and clearing only one leaves the
        // other in force.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(a, 40));
        blp.setMargins(Ui.dp(a, 3), Ui.dp(a, 2), Ui.dp(a, 3), Ui.dp(a, 2));
        b.setLayoutParams(blp);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        return b;
    }

    /** A red "PDF" pill that builds the document and shares it as a PDF. */
    public static Button pdfButton(final MainActivity a, final Maker make) {
        return badgeButton(a, Str.t("ui.format.pdf.plain"), Color.rgb(198, 40, 40), new Runnable() {
            public void run() {
                Doc d = make.make();
                if (d == null) return;
                sharePdf(a, d);
            }
        });
    }

    /** A green "JPG" pill that builds the document and shares it as an image
     *  — the picture counterpart to pdfButton. */
    public static Button jpgButton(final MainActivity a, final Maker make) {
        return badgeButton(a, Str.t("ui.format.jpg.plain"), Color.rgb(46, 125, 50), new Runnable() {
            public void run() {
                Doc d = make.make();
                if (d == null) return;
                shareJpg(a, d);
            }
        });
    }

    /**
     * A right-aligned action row: [PDF][JPG][⋮]. The ⋮ button is only added when
     * menu labels are given and opens them as a list dialog.
     */
    public static LinearLayout shareBar(final MainActivity a, final Maker make,
                                        final String[] menuLabels, final Runnable[] menuActions) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Force left-to-right on this row so the buttons keep their order and
        // right alignment under an RTL app locale.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Gravity.RIGHT is absolute, which matches the forced LTR direction above.
        row.setGravity(Gravity.RIGHT);
        row.setPadding(0, Ui.dp(a, 2), Ui.dp(a, 2), Ui.dp(a, 2));
        row.addView(pdfButton(a, make));
        row.addView(jpgButton(a, make));
        if (menuLabels != null && menuLabels.length > 0) {
            row.addView(badgeButton(a, "⋮", Color.rgb(120, 130, 140), new Runnable() {
                public void run() {
                    new AlertDialog.Builder(a).setItems(menuLabels, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            // The bounds check tolerates more labels than actions, and unmatched
                            // items do nothing.
                            if (menuActions != null && w < menuActions.length
                                    && menuActions[w] != null) menuActions[w].run();
                        }
                    }).show();
                }
            }));
        }
        return row;
    }

    /** Builds a fresh Doc on demand. */
    public interface Maker {
        Doc make();
    }

    // --- document model ------------------------------------------------------

    public static class Doc {
        public String title = "";
        /**
         * Besides the file name, fileBase keys the Original/Duplicate counter and names the print
         * job.
         */
        public String fileBase = "document"; // used for the output file name
        /** When true, this document is eligible for the Original/Duplicate copy stamp. */
        public boolean origDupEligible = false;

        /** The stamp to show on THIS render; set by prepareCopyMark() on every
         *  render path, empty → nothing is drawn. The counter is advanced later
         *  by commitCopyMark() so a failed render never consumes an Original. */
        public String copyMark = "";

        /**
         * Null or empty meta lines are skipped when drawn.
         */
        public final List<String> meta = new ArrayList<>(); // "Label: value" lines under title
        public final List<Block> blocks = new ArrayList<>();
        public boolean signature = false; // draws an authorized-signature block at the end

        public Doc meta(String s) {
            meta.add(s);
            return this;
        }

        public Doc add(Block b) {
            blocks.add(b);
            return this;
        }
    }

    public static abstract class Block {
    }

    // Paragraph — its whole text is one shaped layout, so it wraps and joins correctly.
    public static class Para extends Block {
        public final String text;
        public float size = 10.5f;
        public boolean bold = false;
        public int color = DARK;
        public int align = AR; // AR=0,AC=1,AL=2
        /**
         * These are in points. An empty Para adds only before + after, with no page-break check.
         */
        public float before = 4, after = 4;

        public Para(String text) {
            this.text = text == null ? "" : text;
        }

        public Para sz(float s) {
            size = s;
            return this;
        }

        public Para b() {
            bold = true;
            return this;
        }

        public Para col(int c) {
            color = c;
            return this;
        }

        public Para al(int a) {
            align = a;
            return this;
        }
    }

    /** Labelled key/value box. */
    public static class KeyBox extends Block {
        public final List<String[]> pairs = new ArrayList<>(); // {label, value}

        public KeyBox add(String label, String value) {
            // The value is normalised to "", but the label is used as given.
            pairs.add(new String[]{label, value == null ? "" : value});
            return this;
        }
    }

    /** Boxed QR code of `value` with a label and an optional note. */
    public static class QrB extends Block {
        public final String label, value, note;

        public QrB(String label, String value, String note) {
            this.label = label == null ? "" : label;
            this.value = value == null ? "" : value;
            this.note = note == null ? "" : note;
        }
    }

    public static class Col {
        public final String label;
        /**
         * This is a relative weight, not a width. colRects divides it by the sum of all weights.
         * For example, weights 1, 2, 1 across 515 give 128.75, 257.5 and 128.75.
         */
        public final float w;
        public final int align;

        public Col(String label, float w, int align) {
            this.label = label;
            this.w = w;
            this.align = align;
        }
    }

    public static class Row {
        public final String[] c;
        public boolean bold = false;
        /**
         * bg and fg both pass through docColor, and 0 cannot be used as a real colour.
         */
        public int bg = 0;   // 0 = no fill
        public int fg = 0;   // 0 = default text colour

        /**
         * Missing cells render blank, and cells beyond the column count are ignored.
         */
        public Row(String... c) {
            this.c = c;
        }

        public Row b() {
            bold = true;
            return this;
        }

        public Row bg(int c) {
            bg = c;
            return this;
        }

        public Row fg(int c) {
            fg = c;
            return this;
        }
    }

    /** Generic table with an optional header row. */
    public static class TableB extends Block {
        public final Col[] cols;
        public final List<Row> rows = new ArrayList<>();
        public float font = 10f;
        public boolean header = true;

        public TableB(Col... cols) {
            this.cols = cols;
        }

        public TableB add(Row r) {
            rows.add(r);
            return this;
        }

        public TableB font(float f) {
            font = f;
            return this;
        }
    }

    /** Invoice transaction block: merged head row, item header, item and foot rows. */
    public static class TxnB extends Block {
        public final Col[] headCols, itemCols;
        public final Row head;
        public final List<Row> items = new ArrayList<>(), foot = new ArrayList<>();

        /**
         * The item grid is inset 14 on both sides of the head grid. Foot rows reuse the item grid
         * and are drawn after the items.
         */
        public TxnB(Col[] headCols, Row head, Col[] itemCols) {
            this.headCols = headCols;
            this.head = head;
            this.itemCols = itemCols;
        }
    }

    /** Right-hand totals/summary panel (label, value) with optional bold rows. */
    public static class Totals extends Block {
        public static class Ln {
            public final String label, value;
            public boolean bold = false;
            public boolean prominent = false;
            public int vColor = 0;

            Ln(String l, String v) {
                label = l;
                value = v;
            }
        }

        public final List<Ln> lines = new ArrayList<>();

        public Totals add(String label, String value) {
            lines.add(new Ln(label, value));
            return this;
        }

        public Totals addB(String label, String value) {
            Ln l = new Ln(label, value);
            l.bold = true;
            lines.add(l);
            return this;
        }

        /**
         * A prominent line is also bold. A vColor of 0 draws the value in DARK.
         */
        public Totals addP(String label, String value, int color) {
            Ln l = new Ln(label, value);
            l.bold = true;
            l.prominent = true;
            l.vColor = color;
            lines.add(l);
            return this;
        }
    }

    // --- layout engine -------------------------------------------------------

    // A recorded page paint-op, replayed onto each output canvas.
    static abstract class Op {
        /**
         * Ops hold paints and layouts built at layout time, so replaying them neither measures nor
         * wraps again. That is why the same pages can go to both the PDF and the bitmap.
         */
        abstract void draw(Canvas c);
    }

    static class LayoutOp extends Op {
        final StaticLayout l;
        final float x, y;

        LayoutOp(StaticLayout l, float x, float y) {
            this.l = l;
            this.x = x;
            this.y = y;
        }

        void draw(Canvas c) {
            c.save();
            // StaticLayout draws from the origin, so the translate places its top-left corner at
            // (x, y).
            c.translate(x, y);
            l.draw(c);
            c.restore();
        }
    }

    static class TextOp extends Op {
        final String s;
        final float x, y;
        final Paint p;

        /**
         * Unlike wrap(), this paints at `size` without applying fontScale, so single-line text
         * ignores the Page Setup text size. `y` is the text baseline, whereas a LayoutOp's `y` is
         * the top of its layout.
         */
        TextOp(String s, float x, float y, float size, boolean bold, int color, Paint.Align align) {
            this(s, x, y, size, bold, color, align, Fonts.primaryCached(renderLoc, bold));
        }

        TextOp(String s, float x, float y, float size, boolean bold, int color, Paint.Align align,
               Typeface tf) {
            this.s = s;
            this.x = x;
            this.y = y;
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(size);
            p.setColor(color);
            p.setTextAlign(align);
            // A null typeface falls back to the locale's primary face.
            p.setTypeface(tf != null ? tf : Fonts.primaryCached(renderLoc, bold));
        }

        void draw(Canvas c) {
            c.drawText(s, x, y, p);
        }
    }

    static class RectOp extends Op {
        final float l, t, r, b;
        final Paint p;

        RectOp(float l, float t, float r, float b, int color) {
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
            p = new Paint();
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
        }

        void draw(Canvas c) {
            c.drawRect(l, t, r, b, p);
        }
    }

    static class LineOp extends Op {
        final float x1, y1, x2, y2;
        final Paint p;

        LineOp(float x1, float y1, float x2, float y2, int color, float w) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStrokeWidth(w);
        }

        void draw(Canvas c) {
            c.drawLine(x1, y1, x2, y2, p);
        }
    }

    static class FrameOp extends Op {
        final float l, t, r, b;
        final Paint p;

        FrameOp(float l, float t, float r, float b, int color, float w) {
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(w);
        }

        void draw(Canvas c) {
            c.drawRect(l, t, r, b, p);
        }
    }

    static class BitmapOp extends Op {
        final Bitmap bmp;
        final float l, t, r, b;
        final Paint p;

        BitmapOp(Bitmap bmp, float l, float t, float r, float b) {
            this.bmp = bmp;
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setFilterBitmap(true);
        }

        void draw(Canvas c) {
            // Images from thumb() or the QR encoder may be null, and those ops draw nothing.
            if (bmp == null) return;
            // The whole bitmap is stretched into the rect, so callers derive the rect width from
            // the aspect ratio to avoid distortion.
            c.drawBitmap(bmp,
                    new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(l, t, r, b), p);
        }
    }

    /** Accumulates pages of ops; advances the y cursor with page breaks. */
    static class Ren {
        final Context ctx;
        final Doc d;
        final List<List<Op>> pages = new ArrayList<>();
        List<Op> cur;
        float y;

        // profile data loaded once per document
        final String company, tagline, address, phone, owner;
        final BrandingConfig.Resolved branding;
        final Bitmap logoBmp;      // scaled company logo, null if none
        final String ntnStrn;      // "NTN: x   •   STRN: y", "" when none
        final String addrText;     // address + city/country, joined

        // invoiceTheme (1..6): shapes the header, accents, frame and tints.
        final int theme;
        final int accent;   // accent (override → setting → default)
        final int headBg;   // soft accent fill for column header
        final int subBg;    // soft accent fill for item header

        /**
         * The constructor overwrites the shared statics (renderLoc, renderRtl and the cfg*
         * options), so it must run before any wrap(), tp() or TextOp for this document. Those
         * statics always hold the values of the most recently constructed Ren.
         */
        Ren(Context ctx, Doc d) {
            this.ctx = ctx;
            this.d = d;
            // every document renders in exactly one locale
            renderLoc = Str.docLocale();
            renderRtl = Str.isRtl(renderLoc);
            // load the bundled faces before any text is laid out
            Fonts.naskh(ctx);      Fonts.naskhBold(ctx);
            Fonts.nastaliq(ctx);
            Fonts.deva(ctx);       Fonts.devaBold(ctx);
            company = Profile.company(ctx);
            tagline = Profile.tagline(ctx);
            address = Profile.address(ctx);
            phone = Profile.phone(ctx);
            owner = Profile.owner(ctx);
            branding = BrandingRuntime.current(ctx);
            // This must come before the logo decision below, which reads cfgLogo.
            captureCfg(ctx);
            // The logo appears only when branding, Page Setup and the profile all allow it.
            logoBmp = branding.showCustomerLogo && cfgLogo && !Profile.logo(ctx).isEmpty()
                    ? ProfileImages.thumb(ctx, Profile.logo(ctx), 360) : null;
            StringBuilder tx = new StringBuilder();
            if (!Profile.ntn(ctx).isEmpty())
                tx.append(Str.td("document.ntn")).append(Profile.ntn(ctx));
            if (!Profile.strn(ctx).isEmpty()) {
                if (tx.length() > 0) tx.append("   •   ");
                tx.append(Str.td("document.strn")).append(Profile.strn(ctx));
            }
            ntnStrn = tx.toString();
            StringBuilder ad = new StringBuilder();
            if (!Profile.city(ctx).isEmpty()) ad.append(Profile.city(ctx));
            if (!Profile.country(ctx).isEmpty()) {
                if (ad.length() > 0) ad.append(", ");
                ad.append(Profile.country(ctx));
            }
            // With every part present, the result is "address • city, country". With no address,
            // it is just "city, country".
            addrText = ad.length() == 0 ? address
                    : (address.isEmpty() ? ad.toString() : address + " • " + ad.toString());
            theme = themeOf(ctx);
            accent = accent(ctx);
            // Themes 1 and 5 keep the grey header cells; the others derive
            // softer fills from the accent.
            headBg = (theme == 1 || theme == 5) ? HEAD_BG : tint(accent, 0.82f);
            // A larger t gives a lighter fill: 0.82 for the column header, 0.88 for the item
            // header and 0.68 for the txn head row.
            subBg = (theme == 1 || theme == 5) ? SUB_BG : tint(accent, 0.88f);
        }

        /** Outer accent frame drawn on every page for theme 3. */
        void frame() {
            // The frame is recorded first on each page, so content paints over it.
            if (theme == 3) cur.add(new FrameOp(14, 14, PW - 14, PH - 14, accent, 1.6f));
        }

        List<List<Op>> layout() {
            // The first page skips newPage(), so it gets no repeated header, and its y comes from
            // firstHeader() and title().
            cur = new ArrayList<>();
            pages.add(cur);
            frame();
            firstHeader();
            for (Block b : d.blocks) block(b);
            if (d.signature) signatureBlock();
            // Footers go on at the end: the total page count is only known
            // once layout is complete.
            int total = pages.size();
            // Footer ops are appended last, so they paint over anything that reached the footer
            // area.
            for (int i = 0; i < total; i++) footer(pages.get(i), i + 1, total);
            return pages;
        }

        void newPage() {
            cur = new ArrayList<>();
            pages.add(cur);
            frame();
            y = PM;
            // The running header needs a company name, and it takes 24 pt from the top of the
            // page.
            if (cfgRepeatHeader && !company.isEmpty()) {
                cur.add(new TextOp(company + "  —  " + d.title, PW - PM, y + 4, 10,
                        true, GREY, Paint.Align.RIGHT));
                cur.add(new LineOp(PM, y + 12, PW - PM, y + 12, LINE, 0.8f));
                y += 24;
            }
        }

        // keep content clear of the footer
        void ensure(float h) {
            // The limit is FOOT_Y − 16 = 792. A block is moved whole onto a new page and is never
            // split.
            if (y + h > FOOT_Y - 16) newPage();
        }

        // Company identity header, then the document title.
        void firstHeader() {
            float top = PM;
            // With no company name, no identity header is drawn and the title starts at PM.
            if (!company.isEmpty()) {
                if (theme == 4) {
                    // accent header strip holding the logo and a small name
                    cur.add(new RectOp(0, 0, PW, 44, accent));
                    // Without a logo, the 17 pt name's baseline is at 30. With a logo, a 13 pt
                    // name sits under it at 42, still inside the 44-high strip.
                    float ny = 30;
                    float ly = 4;
                    if (logoBmp != null) {
                        // The height is fixed and the width follows the aspect ratio, with the cap
                        // applied. For example, 200 × 100 at lh 26 gives 52, and 400 × 50 gives
                        // 208, capped to 90. max(1, …) guards a zero-height bitmap.
                        float lh = 26, lw = Math.min(90, logoBmp.getWidth() * lh / Math.max(1, logoBmp.getHeight()));
                        cur.add(new BitmapOp(logoBmp, PW / 2 - lw / 2, ly, PW / 2 + lw / 2, ly + lh));
                        ny = 42;
                    }
                    if (cfgCompanyName) cur.add(new TextOp(company, PW / 2, ny,
                            logoBmp != null ? 13 : 17, true, Color.WHITE, Paint.Align.CENTER,
                            Fonts.companyCached(renderLoc)));
                    top = 58;
                } else if (theme == 1 || theme == 6) {
                    // full-width accent band carrying the logo, name (white),
                    // address and the contact line; measure its height first
                    StaticLayout addrL = (addrText.isEmpty() || !cfgAddress) ? null :
                            wrap(addrText, 10, false, Color.WHITE, CW, AC);
                    // The band height is summed up front because its RectOp has to be recorded
                    // before the text it sits under. For example, with no logo, tagline or address
                    // but a contact line, the band is 70 + 15 + 12 = 97.
                    float contact = 0;
                    if (addrL != null) contact += addrL.getHeight() + 2;
                    StringBuilder cl = new StringBuilder();
                    if (cfgPhone && !phone.isEmpty()) cl.append(Str.td("document.phone.3")).append(phone);
                    if (cfgEmail && !cfgEmailAddr.isEmpty()) cl.append(cl.length() > 0
                            ? "   •   " : "").append("Email: ").append(cfgEmailAddr);
                    if (!owner.isEmpty()) cl.append(cl.length() > 0 ? "   •   " : "")
                            .append(Str.td("ui.owner")).append(owner);
                    if (cl.length() > 0) contact += 15;
                    if (cfgTin && !ntnStrn.isEmpty()) contact += 15; // NTN/STRN under the address+contact
                    float bandH = (logoBmp != null ? 110 : 70)
                            + (tagline.isEmpty() ? 0 : 15) + contact + 12;
                    cur.add(new RectOp(0, 0, PW, bandH, accent));
                    float t = 16;
                    if (logoBmp != null) {
                        float lh = 34, lw = Math.min(130, logoBmp.getWidth() * lh / Math.max(1, logoBmp.getHeight()));
                        cur.add(new BitmapOp(logoBmp, PW / 2 - lw / 2, t, PW / 2 + lw / 2, t + lh));
                        t += lh + 6;
                    }
                    if (cfgCompanyName) cur.add(new TextOp(company, PW / 2, t + 36, 21, true, Color.WHITE,
                            Paint.Align.CENTER, Fonts.companyCached(renderLoc)));
                    // The name's 54 pt is kept even when cfgCompanyName hides it.
                    t += 54;
                    if (!tagline.isEmpty()) {
                        cur.add(new TextOp(tagline, PW / 2, t + 11, 10.5f, false, Color.WHITE, Paint.Align.CENTER));
                        t += 15;
                    }
                    if (addrL != null) {
                        cur.add(new LayoutOp(addrL, PM, t));
                        t += addrL.getHeight() + 2;
                    }
                    if (cl.length() > 0) {
                        cur.add(new TextOp(cl.toString(), PW / 2, t + 11, 10.5f, false,
                                Color.WHITE, Paint.Align.CENTER));
                        t += 15;
                    }
                    if (cfgTin && !ntnStrn.isEmpty()) {
                        cur.add(new TextOp(ntnStrn, PW / 2, t + 11, 10, false,
                                Color.WHITE, Paint.Align.CENTER));
                    }
                    top = bandH + 16;
                } else {
                    // other themes: thin top band (none for theme 5), accent name
                    // and a rule under the identity block
                    int bandH = theme == 3 ? 10 : (theme == 5 ? 0 : 5);
                    // Band heights are 10 for theme 3, 0 for theme 5 and 5 otherwise.
                    cur.add(new RectOp(0, 0, PW, bandH, accent));
                    // Theme 3 starts lower to clear its frame at 14.
                    float t = theme == 3 ? 34 : 28; // theme 3: keep clear of the frame
                    if (logoBmp != null) {
                        float lh = 34, lw = Math.min(130, logoBmp.getWidth() * lh / Math.max(1, logoBmp.getHeight()));
                        cur.add(new BitmapOp(logoBmp, PW / 2 - lw / 2, t, PW / 2 + lw / 2, t + lh));
                        t += lh + 6;
                    }
                    if (cfgCompanyName) cur.add(new TextOp(company, PW / 2, t + 34,
                            21, true, theme == 5 ? DARK : accent, Paint.Align.CENTER,
                            Fonts.companyCached(renderLoc)));
                    t += 54;
                    if (!tagline.isEmpty()) {
                        cur.add(new TextOp(tagline, PW / 2, t + 11, 10.5f, false, GREY,
                                Paint.Align.CENTER));
                        t += 15;
                    }
                    if (cfgAddress && !addrText.isEmpty()) {
                        StaticLayout al = wrap(addrText, 10, false, GREY, CW, AC);
                        cur.add(new LayoutOp(al, PM, t));
                        t += al.getHeight() + 2;
                    }
                    // contact line: phone • email • owner
                    StringBuilder cl = new StringBuilder();
                    if (cfgPhone && !phone.isEmpty()) cl.append(Str.td("document.phone.3")).append(phone);
                    if (cfgEmail && !cfgEmailAddr.isEmpty()) cl.append(cl.length() > 0
                            ? "   •   " : "").append("Email: ").append(cfgEmailAddr);
                    if (!owner.isEmpty()) cl.append(cl.length() > 0 ? "   •   " : "")
                            .append(Str.td("ui.owner")).append(owner);
                    if (cl.length() > 0) {
                        cur.add(new TextOp(cl.toString(), PW / 2, t + 11, 10.5f, false, GREY,
                                Paint.Align.CENTER));
                        t += 15;
                    }
                    if (cfgTin && !ntnStrn.isEmpty()) {
                        cur.add(new TextOp(ntnStrn, PW / 2, t + 11, 10, false, GREY,
                                Paint.Align.CENTER));
                        t += 15;
                    }
                    // accent rule under the identity block; theme 5 uses a heavy dark rule
                    cur.add(new LineOp(PM, t + 4, PW - PM, t + 4, theme == 5 ? DARK : accent,
                            theme == 5 ? 2.6f : (theme == 2 ? 1.6f : 1.2f)));
                    top = t + 18;
                }
            }
            // the Top Spaces setting adds 12pt per level above the title
            top += cfgTopSpaces * 12;
            // Each Top Spaces level adds 12 pt, so 3 levels add 36.
            title(top, accent);
        }

        // Document title + underline, meta lines, rule and copy stamp.
        void title(float top, int accent) {
            // Themes 2 and 5 use a DARK title, and the others use the accent.
            int tc = (theme == 2 || theme == 5) ? DARK : accent;
            float tw = Math.min(tp(17 / fontScale, true, tc).measureText(d.title), CW);
            cur.add(new TextOp(d.title, PW / 2, top + 15, 17, true, tc, Paint.Align.CENTER));
            cur.add(new LineOp(PW / 2 - tw / 2, top + 21, PW / 2 + tw / 2, top + 21, accent, 1.4f));
            // The title's baseline is at top + 15 and its underline at top + 21, and content
            // resumes at top + 32.
            y = top + 32;
            for (String m : d.meta) {
                if (m == null || m.isEmpty()) continue;
                cur.add(new TextOp(m, PM, y + 10, 10.5f, false, GREY, Paint.Align.LEFT));
                y += 16;
            }
            if (!d.meta.isEmpty()) y += 2;
            cur.add(new LineOp(PM, y, PW - PM, y, LINE, 1f));
            // Original/Duplicate stamp at the right, below the rule; only when set.
            if (d.copyMark != null && !d.copyMark.isEmpty())
                cur.add(new TextOp(d.copyMark, PW - PM, y + 12, 10, true, accent, Paint.Align.RIGHT));
            // The copy stamp's baseline is at y + 12, but y advances only 10 here.
            y += 10;
        }

        /** Authorized signature block: the Profile.signature image (if any)
         *  above a right-aligned rule and caption. Drawn only when the document
         *  opts in via d.signature. */
        void signatureBlock() {
            String sig = Profile.signature(ctx);
            // An image is drawn only when the profile names one and ProfileImages holds it.
            Bitmap sb = sig == null || sig.isEmpty() || !ProfileImages.has(ctx, sig)
                    ? null : ProfileImages.thumb(ctx, sig, 360);
            // The block needs 96 pt with an image and 56 pt without.
            ensure(sb != null ? 96 : 56);
            y += 16;
            if (sb != null) {
                float h = 38, w = Math.min(160, sb.getWidth() * h
                        / Math.max(1, sb.getHeight()));
                // The image spans y − 20 to y + 18, just above the rule at y + 20.
                cur.add(new BitmapOp(sb, PW - PM - w, y - 20, PW - PM, y + h - 20));
            }
            cur.add(new LineOp(PW - PM - 200, y + 20, PW - PM, y + 20, GREY, 0.9f));
            // a custom label replaces the default caption
            String sigText = !cfgSignCustom.isEmpty() ? cfgSignCustom
                    : Str.td("document.authorized.signature") + (owner.isEmpty() ? "" : " — " + owner);
            cur.add(new TextOp(sigText, PW - PM, y + 34,
                    9.5f, false, GREY, Paint.Align.RIGHT));
            y += 42;
        }

        /**
         * Theme 6 adds a 12 pt accent strip at the bottom edge, and theme 5 adds a heavy rule at
         * FOOT_Y − 14. The footer rule sits at 800, the text baselines at 814 and the powered-by
         * line at 827.
         */
        void footer(List<Op> page, int n, int of) {
            // theme 6: accent strip at the bottom edge
            if (theme == 6) page.add(new RectOp(0, PH - 12, PW, PH, accent));
            // theme 5: a dark rule above the footer
            if (theme == 5) page.add(new LineOp(PM, FOOT_Y - 14, PW - PM, FOOT_Y - 14, DARK, 2.2f));
            float rule = FOOT_Y - 8;
            page.add(new LineOp(PM, rule, PW - PM, rule, LINE, 0.8f));
            // generated-on caption at the left margin, page number at the right
            String gen = Str.td("document.generated.on") + Fmt.dateTime(System.currentTimeMillis(), renderLoc) + " • " + verLabel(ctx);
            // The time is read separately for each page when the footers are added.
            page.add(new TextOp(gen, PM, FOOT_Y + 6, 8.5f, false, GREY, Paint.Align.LEFT));
            page.add(new TextOp(Str.td("document.page") + " " + n + " " + Str.td("document.of") + " " + of, PW - PM, FOOT_Y + 6,
                    8.5f, false, GREY, Paint.Align.RIGHT));
            if (branding.showPoweredBy)
                page.add(new TextOp("Powered by AI Munshi", PW / 2, FOOT_Y + 19, 8.5f,
                        true, GREY, Paint.Align.CENTER));
        }

        void block(Block b) {
            // Block subclasses not listed here are ignored.
            if (b instanceof Para) para((Para) b);
            else if (b instanceof KeyBox) keyBox((KeyBox) b);
            else if (b instanceof QrB) qrBox((QrB) b);
            else if (b instanceof Totals) totals((Totals) b);
            else if (b instanceof TableB) {
                TableB t = (TableB) b;
                table(t.cols, t.rows, t.font, 0, t.header);
                y += 8;
            } else if (b instanceof TxnB) txn((TxnB) b);
        }

        void para(Para p) {
            if (p.text.isEmpty()) {
                y += p.before + p.after;
                return;
            }
            StaticLayout l = wrap(p.text, p.size, p.bold, docColor(p.color), CW, p.align);
            ensure(l.getHeight() + p.before + p.after);
            y += p.before;
            cur.add(new LayoutOp(l, PM, y));
            y += l.getHeight() + p.after;
        }

        void keyBox(KeyBox kb) {
            if (kb.pairs.isEmpty()) return;
            // The label column is 122 wide, which leaves 515 − 122 − 20 = 373 for values.
            float nw = 122, margin = 10;
            List<StaticLayout> ls = new ArrayList<>();
            float h = 10;
            for (String[] pr : kb.pairs) {
                StaticLayout l = wrap(pr[1], 10.5f, false, DARK, CW - nw - margin * 2, AR);
                ls.add(l);
                // A minimum row height of 15 keeps single-line values level with the 10.5 pt
                // label.
                h += Math.max(l.getHeight(), 15) + 5;
            }
            ensure(h + 4);
            // Remember the op index before the content is recorded. The background RectOp is later
            // inserted at this index so it paints beneath the labels and values.
            int at = cur.size();
            float top = y;
            y += 5;
            for (int i = 0; i < kb.pairs.size(); i++) {
                String[] pr = kb.pairs.get(i);
                StaticLayout l = ls.get(i);
                float rowH = Math.max(l.getHeight(), 15);
                // the label sits on the reading-leading side
                if (renderRtl) {
                    // In RTL the label's right edge is at 545, and the value spans 50..423.
                    cur.add(new TextOp(pr[0] + ":", PW - PM - margin, y + 12,
                            10.5f, true, accent, Paint.Align.RIGHT));
                    cur.add(new LayoutOp(l, PM + margin, y));
                } else {
                    cur.add(new TextOp(pr[0] + ":", PM + margin, y + 12,
                            10.5f, true, accent, Paint.Align.LEFT));
                    cur.add(new LayoutOp(l, PM + margin + nw, y));
                }
                y += rowH + 5;
            }
            y += 5;
            // the fill goes under the already recorded box content
            cur.add(at, new RectOp(PM, top, PW - PM, y, BOX_BG));
            cur.add(new LineOp(PM, top, PW - PM, top, LINE, 1f));
            cur.add(new LineOp(PM, y, PW - PM, y, LINE, 1f));
            cur.add(new LineOp(PM, top, PM, y, LINE, 1f));
            cur.add(new LineOp(PW - PM, top, PW - PM, y, LINE, 1f));
            y += 6;
        }

        void qrBox(QrB q) {
            // An empty value draws nothing and takes no space.
            if (q.value.isEmpty()) return;
            float h = 94;
            ensure(h);
            float top = y; int at = cur.size();
            // The 288 px code is drawn into a 72 pt square. If encoding returns null, the text is
            // still drawn.
            Bitmap bmp = MmQr.encode(q.value, 288);
            float qx = renderRtl ? PW - PM - 80 : PM + 8;
            float tx = renderRtl ? PM + 10 : qx + 84;
            if (bmp != null) cur.add(new BitmapOp(bmp, qx, top + 8, qx + 72, top + 80));
            StaticLayout label = wrap(q.label.isEmpty() ? q.value : q.label + ": " + q.value,
                    10.5f, true, DARK, CW - 102, AR);
            cur.add(new LayoutOp(label, tx, top + 10));
            if (!q.note.isEmpty()) {
                StaticLayout note = wrap(q.note, 9, false, GREY, CW - 102, AR);
                cur.add(new LayoutOp(note, tx, top + 14 + label.getHeight()));
            }
            y += 88;
            // The fill is inserted at the index taken before the QR and text ops, so it draws
            // underneath them.
            cur.add(at, new RectOp(PM, top, PW - PM, y, BOX_BG));
            cur.add(new LineOp(PM, top, PW - PM, top, LINE, 1f));
            cur.add(new LineOp(PM, y, PW - PM, y, LINE, 1f));
            cur.add(new LineOp(PM, top, PM, y, LINE, 1f));
            cur.add(new LineOp(PW - PM, top, PW - PM, y, LINE, 1f));
            y += 6;
        }

        void totals(Totals t) {
            // Labels end at 387 and values end at 555, in both directions.
            float lx = 387; // right edge of the label column
            float h = 6;
            // This height is an estimate for ensure(). Prominent rows advance 8 + 18 = 26, and
            // normal rows advance 18.
            for (Totals.Ln l : t.lines) h += l.prominent ? 26 : 18;
            ensure(h);
            y += 4;
            for (Totals.Ln l : t.lines) {
                if (l.prominent) {
                    // a ruled, larger row for the grand total
                    cur.add(new LineOp(PM, y + 2, PW - PM, y + 2, LINE, 1.2f));
                    y += 8;
                    cur.add(new TextOp(l.label, lx, y + 13, 13,
                            true, DARK, Paint.Align.RIGHT));
                    cur.add(new TextOp(l.value, PW - PM, y + 13, 13.5f, true,
                            l.vColor != 0 ? docColor(l.vColor) : DARK, Paint.Align.RIGHT));
                    y += 18;
                    continue;
                }
                cur.add(new TextOp(l.label, lx, y + 11, 10.5f, l.bold, GREY, Paint.Align.RIGHT));
                cur.add(new TextOp(l.value, PW - PM, y + 11, 11, l.bold, DARK, Paint.Align.RIGHT));
                y += 18;
            }
            y += 4;
        }

        // --- tables (repeating header, row-atomic page breaks) ---------------

        /** Map column weights onto x ranges between `left` and `right`. RTL lays
            the columns out from the right edge. */
        float[][] colRects(Col[] cols, float right, float left) {
            float sum = 0;
            for (Col c : cols) sum += c.w;
            float avail = right - left;
            float[][] r = new float[cols.length][2];
            // In RTL the first column sits at the right edge and each later column steps
            // leftwards.
            if (renderRtl) {
                float x = right;
                for (int i = 0; i < cols.length; i++) {
                    float w = cols[i].w * avail / sum;
                    r[i][0] = x - w;
                    r[i][1] = x;
                    x -= w;
                }
            } else {
                float x = left;
                for (int i = 0; i < cols.length; i++) {
                    float w = cols[i].w * avail / sum;
                    r[i][0] = x;
                    r[i][1] = x + w;
                    x += w;
                }
            }
            return r;
        }

        float rowHeight(Col[] cols, float[][] r, String[] cells, float size, boolean bold, int fg) {
            // A row is as tall as its tallest wrapped cell plus 7, which is 3.5 of padding above
            // and below. Colour does not affect the height.
            float h = 0;
            for (int i = 0; i < cols.length; i++) {
                String s = i < cells.length ? cells[i] : "";
                h = Math.max(h, wrap(s, size, bold, fg != 0 ? fg : DARK,
                        r[i][1] - r[i][0] - 8, cols[i].align).getHeight());
            }
            return h + 7;
        }

        void drawRow(Col[] cols, float[][] r, Row row, float size, float top, float rowH) {
            // Taking the min and max of the first and last columns gives the row's extent
            // whichever way the columns run.
            float l = Math.min(r[0][0], r[cols.length - 1][0]);
            float rr = Math.max(r[0][1], r[cols.length - 1][1]);
            if (row.bg != 0) cur.add(new RectOp(l, top, rr, top + rowH, docColor(row.bg)));
            for (int i = 0; i < cols.length; i++) {
                String s = i < row.c.length ? row.c[i] : "";
                StaticLayout sl = wrap(s, size, row.bold, row.fg != 0 ? docColor(row.fg) : DARK,
                        r[i][1] - r[i][0] - 8, cols[i].align);
                cur.add(new LayoutOp(sl, r[i][0] + 4, top + 3.5f));
            }
            cur.add(new LineOp(l, top + rowH, rr, top + rowH, LINE, 0.7f));
        }

        void drawHeaderRow(Col[] cols, float[][] r, float size, float top, float h, int bg) {
            float l = Math.min(r[0][0], r[cols.length - 1][0]);
            float rr = Math.max(r[0][1], r[cols.length - 1][1]);
            cur.add(new RectOp(l, top, rr, top + h, bg));
            for (int i = 0; i < cols.length; i++) {
                StaticLayout sl = wrap(cols[i].label, size, true, DARK,
                        r[i][1] - r[i][0] - 8, cols[i].align);
                cur.add(new LayoutOp(sl, r[i][0] + 4, top + 3.5f));
            }
            cur.add(new LineOp(l, top + h, rr, top + h, 0xFF96A5B2, 1f));
        }

        void table(Col[] cols, List<Row> rows, float size, float indent, boolean header) {
            float[][] r = colRects(cols, PW - PM - indent, PM);
            // The header height is measured from the column labels and reused for every repeated
            // header.
            float hh = header ? rowHeight(cols, r, labels(cols), size, true, 0) : 0;
            if (header) {
                // The header is given 20 pt of extra room so that it does not sit alone at the
                // bottom of a page.
                ensure(hh + 20);
                drawHeaderRow(cols, r, size, y, hh, headBg);
                y += hh;
            }
            for (Row row : rows) {
                float rh = rowHeight(cols, r, row.c, size, row.bold, row.fg);
                // This uses the same limit as ensure(), but a row is never split, and the header
                // is redrawn on the new page.
                if (y + rh > FOOT_Y - 16) {          // row-atomic; repeat the header
                    newPage();
                    if (header) {
                        drawHeaderRow(cols, r, size, y, hh, headBg);
                        y += hh;
                    }
                }
                drawRow(cols, r, row, size, y, rh);
                y += rh;
            }
        }

        String[] labels(Col[] cols) {
            String[] s = new String[cols.length];
            for (int i = 0; i < cols.length; i++) s[i] = cols[i].label;
            return s;
        }

        /** Invoice transaction block: merged head row, item header, item rows. */
        void txn(TxnB t) {
            float indent = 14; // item rows sit inset from the head row
            float[][] hr = colRects(t.headCols, PW - PM, PM);
            float hh = rowHeight(t.headCols, hr, t.head.c, 9.5f, true, 0);
            float[][] ir = colRects(t.itemCols, PW - PM - indent, PM + indent);
            float ih = rowHeight(t.itemCols, ir, labels(t.itemCols), 9.5f, true, 0);
            // The head row, the item header and 18 pt more are kept together.
            ensure(hh + ih + 18);
            // merged head row — theme 1 keeps its fixed fill, the others use an accent tint
            Row hrow = new Row(t.head.c);
            // The head row is copied so that the caller's Row keeps its own bold and bg. The cell
            // array is still shared.
            hrow.bold = true;
            hrow.bg = theme == 1 ? TXN_BG : tint(accent, 0.68f);
            drawRow(t.headCols, hr, hrow, 9.5f, y, hh);
            y += hh;
            float[][] r = ir;
            float h = ih;
            // With no items and no foot rows, only the head row is drawn.
            if (t.items.isEmpty() && t.foot.isEmpty()) {
                y += 10;
                return;
            }
            drawHeaderRow(t.itemCols, r, 9.5f, y, h, subBg);
            y += h;
            for (Row row : t.items) {
                float rh = rowHeight(t.itemCols, r, row.c, 9.5f, row.bold, row.fg);
                // Unlike table(), a break here does not redraw the item header.
                if (y + rh > FOOT_Y - 16) newPage();
                drawRow(t.itemCols, r, row, 9.5f, y, rh);
                y += rh;
            }
            for (Row row : t.foot) {
                float rh = rowHeight(t.itemCols, r, row.c, 9.5f, row.bold, row.fg);
                // Foot rows break the same way as item rows.
                if (y + rh > FOOT_Y - 16) newPage();
                drawRow(t.itemCols, r, row, 9.5f, y, rh);
                y += rh;
            }
            y += 10;
        }
    }
}
