/*
 * Covers the party form reached from the parties list, the stock overview and its in-stock filter,
 * material sent back from a posted GRN into the damaged register, and sharing and printing the
 * bill preview. Two Robolectric shadows replace the native PDF writer and the print spooler. Only
 * the print test names them in its Config, so only that test uses them. PrintShadow keeps the last
 * job in static fields, which the print test clears first. The helpers described and shareButton
 * search the top view tree and fail with the screen text when the view is missing.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Party form from the parties list, the stock overview, goods sent back from a GRN, bill preview share and print. */
public class SalesCatalogTest extends SalesTestBase {

    private View described(String cd) {
        // contentEquals is used because a content description is a CharSequence and need not be a
        // String.
        for (View v : views(top())) if (v.getContentDescription() != null && cd.contentEquals(v.getContentDescription())) return v;
        throw new AssertionError("no " + cd + "\n" + screen());
    }

    /** The preview's round share button (an arrow icon, no words). */
    private View shareButton() {
        // The button has no text, so it is found by its view class.
        for (View v : views(top())) if (v instanceof BillFormScr.ShareArrowIcon) return v;
        throw new AssertionError("no share button\n" + screen());
    }

    @Test public void partyFormFromPartiesList() {
        start();
        menuTab(); tap(exact(t("ui.parties.2"), true));
        tapButton(t("ui.new.party.3"));
        tapButton(t("ui.save.4"));
        assertEquals(t("toast.a.name.is.required.2"), toast());
        // Saving with no name is refused with a toast and writes no customer row.
        assertEquals(0, a.db.query("SELECT * FROM customers").size());
        later();
        type(t("ui.name"), "Ali Traders");
        type(t("ui.phone.number"), "03001112223");
        tapButton(t("ui.save.4"));
        later();
        assertTrue(screen(), screen().contains("Ali Traders"));
        tapButton(t("ui.supplier"));
        tapButton(t("ui.new.party.3"));
        type(t("ui.name"), "Karim Mills");
        tapButton(t("ui.save.4"));
        later();
        // The supplier tab's form saves into suppliers, so customers still holds only Ali Traders.
        // The phone typed earlier is checked after both saves.
        assertEquals("03001112223", a.db.one("SELECT phone FROM customers WHERE name='Ali Traders'").s("phone"));
        assertEquals(1, a.db.query("SELECT * FROM suppliers WHERE name='Karim Mills'").size());
        assertEquals(1, a.db.query("SELECT * FROM customers").size());
    }

    @Test public void stockOverviewListsItemsWithQuantities() {
        start();
        // stockFilter is a static field, so it is set to 0 before the stock tab builds its list.
        StockScr.stockFilter = 0;
        newProduct("Tile A", null, "1000", "2.5", "BOX", "PCS", "10");
        newProduct("Grout", null, "50", "0", null, null, null);
        stockTab();
        String s = screen();
        // 2.5 boxes at 10 PCS each show as 25 PCS, and the value is 2.5 × 1000 = 2500.
        assertTrue(s, s.contains("Tile A") && s.contains("2.5 BOX (25 PCS)") && s.contains("Grout"));
        assertTrue(s, s.contains(Ui.CUR + " " + Ui.money(2500)));       // stock value at the sale price
        tapButton(t("ui.in.stock"));
        assertTrue(screen().contains("Tile A"));
        // The in-stock filter drops Grout, which has 0 in stock.
        assertFalse(screen().contains("Grout"));                          // nothing in stock
        // All is chosen again at the end, so the static filter is not left on in-stock.
        tapButton(t("v310.all"));
    }

    @Test public void goodsSentBackFromGrnLeaveStockAndReachDamagedRegister() {
        start();
        resinAndSupplier();
        long mat = a.db.one("SELECT id FROM rawMaterials").id;
        menu("ui.purchase.5", "grn.menu");
        tapButton(t("grn.new"));
        resinLineFromKarim("100");
        tapButton(t("grn.save"));
        later();
        tapExact("Karim Mills");
        tapButton(t("grn.post"));
        // Posting the GRN brings the 100 kg into the material's remaining stock.
        assertEquals(100.0, a.db.materialRemainingKg(mat), 1e-9);
        tapButton(t("grn.reject.out"));
        type(0, "120");                                                    // more than was received
        tapButton(t("grn.reject.save"));
        assertEquals(t("grn.reject.over"), toast());
        // The 120 is refused, and the material stays at 100.
        assertEquals(100.0, a.db.materialRemainingKg(mat), 1e-9);
        tapButton(t("grn.reject.out"));
        // The dialog's inputs are filled by position: 0 is the quantity and 1 is the reason.
        type(0, "10");
        type(1, "Wet bags");
        tapButton(t("grn.reject.save"));
        assertEquals(t("grn.reject.saved"), toast());
        // Sending back 10 leaves 90. The stock tab then shows this as the balance, and the damaged
        // register lists the material with its reason and the received kind.
        assertEquals(90.0, a.db.materialRemainingKg(mat), 1e-9);
        stockTab();
        assertTrue(screen(), screen().contains(t("ui.balance.3") + Ui.num(90)));
        tapButton(t("p7.damaged.btn"));
        String s = screen();
        assertTrue(s, s.contains("Resin") && s.contains("Wet bags") && s.contains(t("p7.kind.received")));
    }

    /** The platform's PDF writer is native; here each page draws on a bitmap and the file holds the page count. */
    @Implements(PdfDocument.class)
    public static class PdfShadow {
        /**
         * Counts the finished pages. writeTo writes this count, so a document with no finished
         * page reads pages=0.
         */
        private int pages;
        @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Gives the app a real Canvas the size of the page to draw on. The drawing itself is
            // not kept.
            Canvas c = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Page has no public constructor, so it is built by reflection with that canvas and
            // the page info.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ReflectionHelpers.ClassParameter.from(Canvas.class, c),
                    ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }
        @Implementation protected void finishPage(PdfDocument.Page page) { pages++; }
        /**
         * The written file is only this marker and the page count, which the print test reads
         * back.
         */
        @Implementation protected void writeTo(OutputStream out) throws IOException { out.write(("%PDF pages=" + pages).getBytes()); }
        @Implementation protected void close() { }
    }

    /** The print spooler: keeps the job the app hands over. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * These fields are static so the test can read the job name and the adapter after the app
         * calls print. print returns no PrintJob.
         */
        static String job;
        static PrintDocumentAdapter adapter;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter ad, PrintAttributes attrs) {
            job = name; adapter = ad; return null;
        }
    }

    /**
     * The two shadows apply to this test only.
     */
    @Config(shadows = {PdfShadow.class, PrintShadow.class})
    @Test public void billPreviewSharedAndPrinted() throws Exception {
        // The field is cleared first because it is static and may still hold a job from an earlier
        // test.
        PrintShadow.job = null;
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        homeTab();
        tapButton(t("ui.new.sale"));
        newCustomerInForm("Ali Traders");
        addSaleLine("Paint 1L", "2", null);
        tapButton(t("ui.save.bill"));
        later();
        tap(shareButton());
        tapExact(t("ui.format.jpg.plain"));
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes through ShareProvider. The file under cache/invoices named by the URI's
        // last segment must not be empty.
        assertEquals(ShareProvider.AUTHORITY, u.getAuthority());
        assertTrue(new File(new File(a.getCacheDir(), "invoices"), u.getLastPathSegment()).length() > 0);
        tap(shareButton());
        tapExact(t("ui.format.txt.plain"));
        String text = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Two at 750 appear in the text as 1,500.
        assertTrue(text, text.contains("Ali Traders") && text.contains("Paint 1L") && text.contains("1,500"));
        // print: the job reaches the spooler, which reads the rendered PDF through the adapter
        tap(described(t("ui.print.pdf")));
        assertTrue(String.valueOf(PrintShadow.job), PrintShadow.job != null && !PrintShadow.job.isEmpty());
        File out = new File(a.getCacheDir(), "spool.pdf");
        final boolean[] done = {false};
        // Acts as the spooler: asks the adapter to write all pages into spool.pdf.
        PrintShadow.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { done[0] = true; }
                });
        // The adapter must report onWriteFinished before onWrite returns, since done is checked
        // right after the call.
        assertTrue(done[0]);
        String pdf = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
        // A file ending in =0 would mean no page was finished, so the render must have completed
        // at least one page.
        assertTrue(pdf, pdf.startsWith("%PDF pages=") && !pdf.endsWith("=0"));
    }
}
