package com.ralnoza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Company logo and signature image files, stored per company under the app's files folder.
 *  The profile stores only the file name. */
public class ProfileImages {
    /** The per-company profile images folder, created if missing. */
    public static java.io.File dir(Context c) {
        // The folder name comes from Firms on every call, so each company gets its own images
        // folder. The mkdirs result is not checked.
        java.io.File d = new java.io.File(c.getFilesDir(), Firms.profileImagesDirName(c));
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static java.io.File fileFor(Context c, String fileName) {
        // A blank name means no image, so callers get null rather than the folder itself.
        if (fileName == null || fileName.trim().isEmpty()) return null;
        return new java.io.File(dir(c), fileName);
    }

    public static boolean has(Context c, String fileName) {
        java.io.File f = fileFor(c, fileName);
        // A zero-length file counts as no image.
        return f != null && f.exists() && f.length() > 0;
    }

    public static String copyPicked(Context c, Uri src) {
        // The copy lands in this company's folder. The field treats a null result as a failed
        // copy.
        return ItemImages.copyPickedTo(c, src, dir(c));
    }

    public static Bitmap thumb(Context c, String fileName, int px) {
        java.io.File f = fileFor(c, fileName);
        // A missing file returns null before any decoding.
        if (f == null || !f.exists()) return null;
        return ItemImages.decodeFile(f, px);
    }

    public static void delete(Context c, String fileName) {
        java.io.File f = fileFor(c, fileName);
        if (f != null && f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    public static Field field(MainActivity a) { return new Field(a); }

    public static Field signatureField(MainActivity a) { return new Field(a, true); }

    /**
     * The add/change/remove field for the logo or the signature image. A pick is copied to a new
     * file at once; the previously saved file is deleted only by {@link #afterSave}, so
     * cancelling the sheet keeps the saved image. {@link #value} holds the current choice.
     */
    public static class Field {
        private final MainActivity a;
        private final boolean sig;              // true = signature image, false = logo
        private final String saved;             // image saved when the sheet opened
        public String value;                    // current choice: saved name, a pick, or ""
        public String picked = "";              // a pick this sheet created
        public String orphan = "";              // saved image the sheet dropped: delete after Save
        public final LinearLayout view;
        private final ImageView preview;
        private final Button pickBtn, removeBtn;

        Field(MainActivity a) { this(a, false); }
        Field(MainActivity a, boolean sig) {
            this.a = a;
            this.sig = sig;
            // The saved name is read once, when the field is built; later changes saved elsewhere
            // are not seen.
            saved = sig ? Profile.signature(a) : Profile.logo(a);
            value = saved;
            view = Ui.col(a);

            preview = new ImageView(a);
            preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            preview.setBackgroundColor(Ui.SURFACE2);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 130));
            pp.setMargins(Ui.dp(a,10), Ui.dp(a,2), Ui.dp(a,10), Ui.dp(a,2));
            preview.setLayoutParams(pp);
            view.addView(preview);

            LinearLayout row = Ui.row(a);
            pickBtn = Ui.smallButton(a, Str.t(sig ? "v311.sig.add" : "ui.add.logo"), Ui.BLUE);
            removeBtn = Ui.smallButton(a, Str.t(sig ? "v311.sig.remove" : "ui.remove.logo"), Ui.RED);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1);
            lp1.setMargins(Ui.dp(a,6), Ui.dp(a,4), Ui.dp(a,6), Ui.dp(a,4));
            pickBtn.setLayoutParams(lp1);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
            lp2.setMargins(Ui.dp(a,6), Ui.dp(a,4), Ui.dp(a,6), Ui.dp(a,4));
            removeBtn.setLayoutParams(lp2);

            pickBtn.setOnClickListener(_v -> a.pickImage(uri -> {
                String name = ProfileImages.copyPicked(a, uri);
                if (name == null) {
                    Ui.toast(a, Str.t("toast.could.not.load.the.logo"));
                    return;
                }
                // Only one pick file per sheet survives, so an earlier pick is deleted because
                // nothing else refers to it.
                if (!picked.isEmpty()) ProfileImages.delete(a, picked); // superseded in this sheet
                // The saved image is only marked, not deleted, so cancelling the sheet keeps it.
                // If remove already cleared the value, remove has marked it.
                if (!saved.isEmpty() && value.equals(saved)) orphan = saved; // replacing the saved image
                picked = name;
                value = name;
                paint();
                // The pick is kept only once the sheet is saved.
                Ui.toast(a, Str.t("toast.logo.attached.still.needs.to"));
            }));
            removeBtn.setOnClickListener(_v -> {
                // A pick made in this sheet is deleted at once, while the saved image is only
                // marked as orphan for afterSave.
                if (!picked.isEmpty() && value.equals(picked)) {
                    ProfileImages.delete(a, picked);
                    picked = "";
                } else if (!saved.isEmpty() && value.equals(saved)) orphan = saved;
                value = "";
                paint();
            });
            row.addView(pickBtn);
            row.addView(removeBtn);
            view.addView(row);
            view.addView(Ui.small(a, Str.t("ui.company.logo.from.the.gallery")));
            paint();
        }

        /** After the host sheet saves: the previously saved file that is no longer used goes now. */
        public void afterSave() {
            // The equality check keeps a file that is still the chosen value.
            if (!orphan.isEmpty() && !orphan.equals(value)) ProfileImages.delete(a, orphan);
            orphan = "";
        }

        private void paint() {
            // A name whose file is missing or empty paints as no image, with the add label and no
            // remove button.
            boolean has = value != null && !value.isEmpty() && ProfileImages.has(a, value);
            Bitmap b = has ? ProfileImages.thumb(a, value, 480) : null;
            if (b == null) {
                preview.setImageBitmap(null);
                preview.setVisibility(View.GONE);
            } else {
                preview.setImageBitmap(b);
                preview.setVisibility(View.VISIBLE);
            }
            // "Add" when empty, "Change" once an image exists; remove shows only then.
            pickBtn.setText(Str.t(has ? (sig ? "v311.sig.change" : "ui.change.logo") : (sig ? "v311.sig.add" : "ui.add.logo")));
            removeBtn.setVisibility(has ? View.VISIBLE : View.GONE);
        }
    }
}
