/*
 * Reads barcodes from the camera. The constructor opens the back camera, or else the first camera,
 * turns on continuous focus when supported, sets the display orientation and registers itself for
 * preview frames. The preview starts when the SurfaceView's surface is created, and stop runs when
 * that surface is destroyed. Each frame that arrives while no decode is running starts a thread
 * that tries the luminance plane, then a copy turned a quarter. A result is posted to the main
 * looper and handed to Hit unless stopped was set in the meantime.
 */
package com.ralnoza.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The camera barcode reader: a live preview whose frames are decoded with
 * zxing off the UI thread; each decoded code reaches Hit on the UI thread
 * until stop() releases the camera.
 */
@SuppressWarnings("deprecation")
public class ScanEngine implements Camera.PreviewCallback {

    public interface Hit { void onCode(String value, String formatName); }

    /**
     * Request code passed with the camera permission request in requestCameraPermission.
     */
    static final int REQ_CAMERA = 4711;

    /** The preview surface; it holds its engine. */
    static class Preview extends SurfaceView {
        final ScanEngine engine;
        Preview(Context c, ScanEngine e) { super(c); engine = e; }
    }

    private final MainActivity act;
    private final Hit hit;
    private final Preview preview;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One reader is reused across frames. Frames that arrive while busy is set are dropped, so
     * only one decode thread uses it at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    Camera camera;
    /**
     * stopped is set by stop and never cleared. busy is true from the start of a frame's decode
     * until that decode returns.
     */
    private volatile boolean stopped, busy;

    public ScanEngine(MainActivity a, Hit hit) {
        this.act = a;
        this.hit = hit;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        preview = new Preview(a, this);
        try {
            int id = backCameraId();
            // With no camera, or when opening fails, camera stays null. The constructor then shows
            // a toast and returns early, and surfaceCreated will not start a preview.
            camera = id >= 0 ? Camera.open(id) : null;
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Ui.toast(a, Str.t("scan.no.camera"));
            return;
        }
        // Focus is changed only when continuous-picture mode is listed. Parameter failures are
        // ignored, and the camera keeps its defaults.
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
        } catch (RuntimeException ignored) { }
        // Display orientation turns only what is shown on screen; frame bytes still arrive in
        // sensor orientation. This is why decode also tries a rotated copy.
        camera.setDisplayOrientation(displayOrientation());
        camera.setPreviewCallback(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                if (stopped || camera == null) return;
                try {
                    camera.setPreviewDisplay(h);
                    camera.startPreview();
                } catch (Exception e) {
                    Ui.toast(act, Str.t("scan.no.camera"));
                }
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }
            // Losing the surface releases the camera. Because stopped stays set, this engine
            // cannot start again.
            @Override public void surfaceDestroyed(SurfaceHolder h) { stop(); }
        });
    }

    public View view() { return preview; }

    /** Releases the camera; later frames and decodes are dropped. Safe to call again. */
    public void stop() {
        stopped = true;
        Camera c = camera;
        camera = null;
        if (c == null) return;
        try {
            c.setPreviewCallback(null);
            c.stopPreview();
        } catch (RuntimeException ignored) { }
        c.release();
    }

    @Override public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames are dropped after stop, while a decode is running, or when no data or camera is
        // given.
        if (stopped || busy || data == null || cam == null) return;
        final Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) { return; }
        // Only the first width×height bytes, the luminance plane, are read. A shorter buffer is
        // skipped.
        if (size == null || data.length < size.width * size.height) return;
        busy = true;
        final int w = size.width, h = size.height;
        new Thread(new Runnable() { @Override public void run() {
            final Result r = decode(data, w, h);
            // busy is cleared before the result is posted, so the next frame can start decoding
            // right away.
            busy = false;
            if (r == null) return;
            ui.post(new Runnable() { @Override public void run() {
                // stopped is checked again on the main thread, because stop can run between the
                // decode and this post. The same code can arrive again from later frames.
                if (!stopped) hit.onCode(r.getText(), r.getBarcodeFormat().name());
            } });
        } }).start();
    }

    /** Decodes the luminance plane as it comes, then turned a quarter for a portrait hold. */
    private Result decode(byte[] yuv, int w, int h) {
        Result r = decodeLum(yuv, w, h);
        if (r != null) return r;
        // Builds the 90° clockwise turn: pixel (x, y) moves to row x, column h-1-y in an image h
        // wide and w tall. With w=4 and h=2, the top-left pixel lands at index 1, the top-right of
        // the new first row.
        byte[] rot = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rot[x * h + (h - 1 - y)] = yuv[y * w + x];
        return decodeLum(rot, h, w);
    }

    private Result decodeLum(byte[] lum, int w, int h) {
        try {
            // The whole frame is used as the crop, without mirroring.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
        } catch (Exception e) {
            return null;
        } finally {
            // The reader is reset after every attempt, so state kept by decodeWithState does not
            // carry into the next frame or the rotated try.
            reader.reset();
        }
    }

    private static int backCameraId() {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        // Without a back-facing camera the first camera is used; with no cameras the result is -1.
        return n > 0 ? 0 : -1;
    }

    private int displayOrientation() {
        int deg = 0;
        try {
            int rot = act.getWindowManager().getDefaultDisplay().getRotation();
            deg = rot == Surface.ROTATION_90 ? 90 : rot == Surface.ROTATION_180 ? 180
                    : rot == Surface.ROTATION_270 ? 270 : 0;
        } catch (RuntimeException ignored) { }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try { Camera.getCameraInfo(backCameraId(), info); } catch (RuntimeException e) { return 90; }
        // Example: a sensor mounted at 90 gives 90 at display rotation 0, 0 at rotation 90, and
        // (90-270+360)%360 = 180 at rotation 270. If the camera info cannot be read, the result is
        // 90.
        return (info.orientation - deg + 360) % 360;
    }

    public static boolean hasCameraPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity a) {
        a.requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
    }
}
