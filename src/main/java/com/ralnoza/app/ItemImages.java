package com.ralnoza.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * One reference image per item, stored in the app's private storage.
 *
 * The reference is the stored file's name. Whoever saves the item sets it;
 * ItemImages only copies in, stores, loads and deletes.
 *
 * Files are COPIED into the app, so the picked content:// URI is not needed afterwards.
 */
public class ItemImages {
    /** Long edge used for the stored copy. */
    private static final int MAX_PX = 1024;

    /** Image directory of the active firm under filesDir. Created on demand. */
    public static File dir(Context ctx) {
        // The directory follows the active firm, so the same file name resolves to a different
        // file under another firm.
        File d = new File(ctx.getFilesDir(), Firms.imagesDirName(ctx));
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Absolute file of a stored image. Null when the reference is empty. */
    public static File fileFor(Context ctx, String file) {
        // A name made only of whitespace also counts as no reference.
        if (file == null || file.trim().isEmpty()) return null;
        return new File(dir(ctx), file);
    }

    /** Does the file actually exist? A missing or empty file == "no image". */
    public static boolean has(Context ctx, String file) {
        File f = fileFor(ctx, file);
        return f != null && f.exists() && f.length() > 0;
    }

    /**
     * Copies a picked image from the gallery into the app's private storage and
     * returns the file name to persist, or null if it couldn't be read. Always
     * saved as .jpg, scaled down to MAX_PX.
     */
    public static String copyPicked(Context ctx, Uri src) {
        return copyPickedTo(ctx, src, dir(ctx));
    }

    /**
     * Core of copyPicked but into an explicit directory. Downscale + EXIF
     * rotation + JPEG compress.
     */
    public static String copyPickedTo(Context ctx, Uri src, File dest) {
        if (src == null) return null;
        InputStream in = null;
        try {
            // Orientation is read from the EXIF data before decoding the pixels.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                in = ctx.getContentResolver().openInputStream(src);
                if (in != null) orientation = new ExifInterface(in)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) { /* no EXIF / unreadable: keep as is */ }
            finally { close(in); }

            // Bounds first (no memory) to size the downscale.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = ctx.getContentResolver().openInputStream(src);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
            // Setting in to null after closing keeps the outer finally from closing this stream a
            // second time.
            close(in); in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // Power-of-two downscale before decoding. x2 headroom over MAX_PX.
            int sample = 1;
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / sample > MAX_PX * 2) sample *= 2;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            in = ctx.getContentResolver().openInputStream(src);
            if (in == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
            close(in); in = null;
            if (bmp == null) return null;

            // Exact downscale to MAX_PX.
            int w = bmp.getWidth(), h = bmp.getHeight();
            int best = Math.max(w, h);
            if (best > MAX_PX) {
                // Example: a 2000x1500 bitmap gives k = 0.512, so the result is 1024x768 with the
                // aspect ratio kept.
                float k = (float) MAX_PX / best;
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.round(w * k), Math.round(h * k), true);
                // createScaledBitmap can return the same instance; recycling it in that case would
                // free the bitmap still in use. The same rule applies to the rotation below.
                if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
            }

            // Rotates the pixels upright according to the EXIF orientation.
            Matrix m = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90f);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180f);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270f);
            // Only the three plain rotations change the pixels. Any other orientation value leaves
            // the image as decoded.
            if (!m.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), m, true);
                if (rotated != bmp) { bmp.recycle(); bmp = rotated; }
            }

            // The name is the timestamp plus a random hex part from 0 to ffffff, so two copies in
            // the same millisecond are unlikely to collide.
            String name = "img_" + System.currentTimeMillis() + "_"
                    + Integer.toHexString((int) (Math.random() * 0xFFFFFF)) + ".jpg";
            File out = new File(dest, name);
            FileOutputStream fos = new FileOutputStream(out);
            // The stream is closed in finally even if compress throws. JPEG quality is 85.
            try { bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos); }
            finally { fos.close(); }
            bmp.recycle();
            // An empty output counts as failure, which matches has() treating an empty file as no
            // image.
            return out.length() > 0 ? name : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in == null) return;
        try { in.close(); } catch (Exception ignored) {}
    }

    /** Scaled Bitmap for previews/thumbnails. Null if there's no file. */
    public static Bitmap thumb(Context ctx, String file, int px) {
        File f = fileFor(ctx, file);
        if (f == null || !f.exists()) return null;
        return decodeFile(f, px);
    }

    /** Power-of-two subsampled decode for a view about px across. */
    public static Bitmap decodeFile(File f, int px) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0) return null;
            int sample = 1, longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / sample > px * 2) sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Paints (or empties and hides) a preview box. True if an image was painted.
     */
    public static boolean show(ImageView view, String file, int px) {
        Bitmap bmp = (file == null || file.isEmpty()) ? null : thumb(view.getContext(), file, px);
        if (bmp == null) {
            view.setImageBitmap(null);
            view.setVisibility(View.GONE);
            return false;
        }
        view.setImageBitmap(bmp);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /** Deletes the image file. No-op if the name is empty or the file is missing. */
    public static void delete(Context ctx, String file) {
        File f = fileFor(ctx, file);
        if (f != null && f.exists()) f.delete();
    }

    public static Field field(MainActivity activity, String saved) {
        return new Field(activity, saved);
    }

    /**
     * Item image form field: preview plus pick/remove buttons. The host persists
     * the file name via putInto() and calls afterSave() once the save succeeded.
     */
    public static class Field {
        private final MainActivity activity;
        private final String saved;
        private String value;
        /**
         * picked is a copied file that is not saved yet; orphan is the saved file to delete after
         * save. The empty string means none.
         */
        private String picked = "";
        private String orphan = "";
        public final LinearLayout view;
        private final ImageView preview;
        private final Button pickBtn;
        private final Button removeBtn;

        Field(MainActivity activity, String existing) {
            this.activity = activity;
            // Null is normalised to "" so that equals and isEmpty need no null checks.
            this.saved = existing == null ? "" : existing;
            this.value = this.saved;
            view = Ui.col(activity);
            preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackgroundColor(Ui.SURFACE2);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 150));
            plp.setMargins(Ui.dp(activity, 10), Ui.dp(activity, 2), Ui.dp(activity, 10), Ui.dp(activity, 2));
            preview.setLayoutParams(plp);
            view.addView(preview);
            LinearLayout btns = Ui.row(activity);
            pickBtn = Ui.smallButton(activity, Str.t("ui.add.image"), Ui.BLUE);
            removeBtn = Ui.smallButton(activity, Str.t("ui.remove.image"), Ui.RED);
            LinearLayout.LayoutParams bp1 = new LinearLayout.LayoutParams(0, -2, 1f);
            bp1.setMargins(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4));
            pickBtn.setLayoutParams(bp1);
            LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(0, -2, 1f);
            bp2.setMargins(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4));
            removeBtn.setLayoutParams(bp2);
            pickBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                activity.pickImage(new MainActivity.ImageCb() { @Override public void onImage(Uri uri) {
                    String name = copyPicked(activity, uri);
                    if (name == null) { Ui.toast(activity, Str.t("toast.could.not.load.the.image")); return; }
                    // The previous unsaved pick is deleted now; the saved image is only deleted after save.
                    if (!picked.isEmpty()) delete(activity, picked);
                    // A replaced saved image is only marked here, not deleted, so the stored row
                    // keeps a valid file until the save goes through. The value.equals(saved) test
                    // stops a second pick or a pick after Remove from marking it again.
                    if (!saved.isEmpty() && value.equals(saved)) orphan = saved;
                    picked = name; value = name;
                    paint();
                    Ui.toast(activity, Str.t("toast.image.attached.still.needs.to"));
                }});
            }});
            removeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // An unsaved pick is deleted now; a saved image is deleted only after save.
                if (!picked.isEmpty() && value.equals(picked)) { delete(activity, picked); picked = ""; }
                else if (!saved.isEmpty() && value.equals(saved)) orphan = saved;
                value = "";
                paint();
            }});
            btns.addView(pickBtn); btns.addView(removeBtn);
            view.addView(btns);
            view.addView(Ui.small(activity, Str.t("ui.one.image.from.the.gallery")));
            paint();
        }

        private void paint() {
            // The file's existence is checked as well, so a reference to a missing or empty file
            // shows as no image and hides Remove.
            boolean has = value != null && !value.isEmpty() && ItemImages.has(activity, value);
            show(preview, has ? value : "", 720);
            pickBtn.setText(Str.t(has ? "ui.change.image" : "ui.add.image"));
            removeBtn.setVisibility(has ? View.VISIBLE : View.GONE);
        }

        /** value -> the "imagePath" column (file name). */
        public void putInto(ContentValues cv) { cv.put("imagePath", value == null ? "" : value); }

        /** Call AFTER a successful save: deletes the replaced image if it's no longer the one in use. */
        public void afterSave() {
            // The orphan is skipped if it is still the value being saved, so a file the stored row
            // points to is never deleted.
            if (!orphan.isEmpty() && !orphan.equals(value)) delete(activity, orphan);
            orphan = "";
        }
    }
}
