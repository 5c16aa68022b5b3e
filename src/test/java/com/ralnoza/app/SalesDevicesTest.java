/*
 * Drives the device paths through Robolectric shadows. These are a paired Bluetooth thermal
 * printer used for a test print, a POS bill and a barcode label, and the camera scanner fed a
 * generated barcode frame. Each printer test calls pairPrinter before start(), and received then
 * drains the bytes the app sent until the app's result toast appears. The scanner test calls
 * allowCamera before start(). showBarcode needs the scanner screen already open, because it finds
 * the engine through the preview view.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

/** The hardware jobs: the Bluetooth thermal printer and the camera scanner, through their shadows. */
public class SalesDevicesTest extends SalesTestBase {

    /**
     * Set by pairPrinter. Two tests write the printer's address into the printerAddress setting,
     * and sink yields the bytes written to the printer socket.
     */
    private BluetoothDevice printer;
    private InputStream sink;

    /** A paired printer the app may connect to; its socket's received bytes readable. */
    private void pairPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
        // A fixed address, which the first test expects to find saved as printerAddress after
        // picking the printer.
        printer = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("XP-58");
        shadowOf(ad).setBondedDevices(Collections.singleton(printer));
        // The socket for the SPP service id; its shadow exposes what is written to it as the
        // readable sink.
        BluetoothSocket s = printer.createRfcommSocketToServiceRecord(BtPrint.SPP);
        sink = shadowOf(s).getOutputStreamSink();
    }

    /** Reads what the printer received until the app reports the result. */
    private String received() throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The toast seen before printing; a different toast marks the app's result.
        String before = toast();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int n = sink.available();
            if (n > 0) { byte[] b = new byte[n]; sink.read(b); got.write(b); }
            idle();
            // Stops once a new toast shows and no bytes are waiting. Otherwise it polls every 20
            // ms up to the 5 s limit and returns whatever arrived.
            if (!toast().equals(before) && sink.available() == 0) break;
            Thread.sleep(20);
        }
        return new String(got.toByteArray(), "UTF-8");
    }

    @Test public void thermalPrinterPickedAndTestPrintSent() throws Exception {
        pairPrinter();
        start();
        menuTab();
        tapExact(t("ui.settings.3"));
        tapExact(t("v311.set.print"));
        tapButton(t("ui.test.print"));
        // With no printer chosen yet, the test print only shows a warning.
        assertEquals("⚠ " + t("bt.no.printer"), toast());
        tapButton(t("ui.select.printer"));
        tapButton("XP-58");
        assertEquals("00:11:22:33:44:55", a.db.getSetting("printerAddress", ""));
        tapButton(t("ui.test.print"));
        String out = received();
        assertTrue(out, out.contains("Test Traders"));
        assertTrue(out.startsWith("\u001b@"));      // ESC @ initialises the printer
        assertEquals("🖨 " + t("bt.printed"), toast());
    }

    /** A camera the app may open; returns nothing until the scanner opens it. */
    private void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera at id 0.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Hands the open scanner's preview callback one NV21 frame holding the Code 128 barcode. */
    private void showBarcode(String code) {
        ScanEngine eng = null;
        for (View v : views(top())) if (v instanceof ScanEngine.Preview) eng = ((ScanEngine.Preview) v).engine;
        assertNotNull("no camera view\n" + screen(), eng);
        Camera.Size size = eng.camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix m = new Code128Writer().encode(code, BarcodeFormat.CODE_128, w - 40, h / 2);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of that
        // size: w × h × 3/2 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // A luma of 0xFF makes every pixel white before the dark bars are set to 0.
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        // For a 640 × 480 preview, the code is drawn 600 wide and 240 tall, in rows 120 to 359 and
        // columns 20 to 619, with white margins around it.
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(y + h / 4) * w + x + 20] = 0;
        // Chroma of 128 means no colour, so the frame is plain grey-scale.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        shadowOf(eng.camera).invokePreviewCallback(nv21);
        // Gives the decoder time to read the frame and the app time to pick the product.
        settle(1500);
    }

    @Test public void barcodeScannedIntoSaleLine() {
        allowCamera();
        start();
        SkyDb.Row p = newProduct("Paint 1L", "PN-100", "750", "10", null, null, null);
        homeTab();
        tapButton(t("ui.new.sale"));
        tapButton(t("ui.add.item"));
        tapButton(t("ui.scan.barcode"));
        showBarcode("PN-100");
        // The scanned PN-100 picks Paint 1L, and 2 × 750 shows as Rs 1,500.00.
        assertEquals(t("toast.selected") + "Paint 1L", toast());
        type(t("document.quantity"), "2");
        tapButton(t("ui.txn.save"));
        assertTrue(screen().contains("Rs 1,500.00"));
    }

    @Test public void posQuickBillSavedAndPrintedOnThermalPrinter() throws Exception {
        pairPrinter();
        start();
        newProduct("Paint 1L", "PN-100", "750", "10", null, null, null);
        newProduct("Brush", null, "120", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        a.db.setSetting("printerAddress", printer.getAddress());
        menu(null, "ui.quick.bill.pos.2");
        tapExact("Paint 1L");
        // Tapping a product twice gives a quantity of 2. With the brush, the bill is 2 × 750 + 120
        // = 1620, and stock is 10 - 2 = 8.
        tapExact("Paint 1L");
        tapExact("Brush");
        tapButton(t("ui.save.bill"));
        // Saving before a customer is chosen is refused.
        assertEquals(t("toast.select.a.customer.first"), toast());
        tapExact("Bilal Store");
        later();
        tapButton(t("ui.save.bill"));
        SkyDb.Row bill = a.db.one("SELECT * FROM bills");
        assertEquals(1620.0, bill.d("totalPkr"), 1e-6);
        // The product is found by its nameUr column.
        assertEquals(8.0, a.db.productStock(a.db.one("SELECT id FROM products WHERE nameUr='Paint 1L'").id), 1e-9);
        // Choosing thermal print from the saved-bill options sends the bill to the paired printer.
        pickItem(t("ui.thermal.print"));
        String out = received();
        assertTrue(out, out.contains("Paint 1L") && out.contains("Brush") && out.contains("1,620"));
    }

    @Test public void barcodeLabelPrintedOnThermalPrinter() throws Exception {
        pairPrinter();
        start();
        newProduct("Paint 1L", "PN-100", "750", "10", null, null, null);
        // Setting printerAddress directly skips the picker that the first test goes through.
        a.db.setSetting("printerAddress", printer.getAddress());
        tapExact("Paint 1L");
        tapButton(t("ui.barcode.label.2"));
        tapButton(t("ui.print.label"));
        String out = received();
        assertTrue(out, out.contains("Paint 1L") && out.contains("\u001dv0"));   // GS v 0: the bars as a raster
        assertEquals("🖨 " + t("bt.printed"), toast());
    }
}
