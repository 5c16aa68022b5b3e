/*
 * Renders text as a QR bitmap: zxing builds a BitMatrix, each set module becomes a black pixel and
 * each clear module a white one, and the pixels fill a new ARGB bitmap.
 */
package com.ralnoza.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** QR code images through zxing. */
public class MmQr {

    /** A square QR bitmap of sizePx for text; null when it cannot be encoded. */
    public static Bitmap encode(String text, int sizePx) {
        if (text == null || text.isEmpty() || sizePx <= 0) return null;
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
            // The size comes from the matrix, not from sizePx, because zxing can return a matrix
            // larger than requested when the code needs more modules.
            int w = m.getWidth(), h = m.getHeight();
            // Pixels are stored row-major at y*w+x, which matches the stride w given to setPixels.
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bm.setPixels(px, 0, w, 0, 0, w, h);
            return bm;
        } catch (Exception e) {
            // Any encoding failure, such as text too long for a QR code, yields null, the same as
            // bad input.
            return null;
        }
    }
}
