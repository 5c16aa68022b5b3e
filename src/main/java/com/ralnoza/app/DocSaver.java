/*
 * Renders the document from a DocRender.Maker to a JPG file through DocRender.toJpg, copies that
 * file into picture storage and returns where it was written. On API 29 and above it first inserts
 * a MediaStore image row under Pictures/AI Munshi and streams the bytes into the returned Uri. If
 * that gives no Uri or no stream, it falls through to the app-specific external Pictures folder.
 * Any exception along either path yields null instead of a location.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves a rendered document as a JPG picture in Pictures/AI Munshi. */
public class DocSaver {

    static final String FOLDER = "AI Munshi";

    /** Renders the document, saves the picture and returns where it went; null on failure. */
    public static String saveJpg(MainActivity a, DocRender.Maker maker) {
        try {
            File jpg = DocRender.toJpg(a, maker.make());
            if (Build.VERSION.SDK_INT >= 29) {
                String rel = Environment.DIRECTORY_PICTURES + "/" + FOLDER;
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, jpg.getName());
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, rel);
                Uri u = null;
                try {
                    u = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                } catch (Exception ignored) { }
                if (u != null) {
                    OutputStream os = a.getContentResolver().openOutputStream(u);
                    if (os != null) {
                        copy(jpg, os);
                        // This branch returns a relative path such as Pictures/AI Munshi/name.jpg,
                        // while the fallback returns an absolute file path.
                        return rel + "/" + jpg.getName();
                    }
                }
            }
            // Before Android 10, or without a media store, the app's own Pictures folder.
            File pics = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (pics == null) return null;
            File dir = new File(pics, FOLDER);
            // Goes on when the folder already exists or was just created; returns null when
            // neither holds.
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File out = new File(dir, jpg.getName());
            copy(jpg, new FileOutputStream(out));
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes both streams even when a read or write throws, so the caller's output stream is used
     * up after this call.
     */
    private static void copy(File src, OutputStream os) throws Exception {
        InputStream is = new FileInputStream(src);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
        } finally {
            is.close();
            os.close();
        }
    }
}
