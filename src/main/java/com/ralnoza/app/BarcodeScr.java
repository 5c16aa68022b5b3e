/*
 * Builds the barcode-label screen for one product, where the user can save a missing code, share
 * the label as a JPEG or send it to a thermal printer. create reads the product row once and keeps
 * the current code in a one-element array that the click handlers change. A single render Runnable
 * redraws the preview from that code. labelBitmap draws the name, price, Code128 bars and code
 * text onto a fixed-height white bitmap. The preview and the share action both call it at width
 * 696, while printing hands the same Code128 modules to EscPos.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

public class BarcodeScr {
    public static View create(final MainActivity a, long productId) {
        a.setHelpKey("barcode");
        final com.ralnoza.app.SkyDb db = a.db;
        com.ralnoza.app.SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(productId));
        LinearLayout body = Ui.page(a);
        // If no product row matches the id, the page shows only a not-found label and none of the
        // buttons are built.
        if (p == null) {
            body.addView(Ui.label(a, Str.t("ui.item.not.found")));
            return Ui.scroll(a, body);
        }
        body.addView(Ui.pageTitle(a, Str.t("ui.barcode.label.3") + p.s("nameUr")));
        // The code sits in an array so the anonymous listeners can replace it. Trimming makes a
        // whitespace-only stored code count as empty.
        final String[] code = {p.s("code").trim()};
        final LinearLayout labelBox = Ui.col(a);
        body.addView(labelBox);
        // The holder lets the save and number listeners, which are created later, call the same
        // render logic after they change the code.
        final Runnable[] renderRef = new Runnable[1];
        renderRef[0] = new Runnable() {
            @Override
            public void run() {
                // Clearing first means each call replaces the preview instead of stacking another
                // one. With an empty code the box stays blank.
                labelBox.removeAllViews();
                if (code[0].isEmpty()) return;
                try {
                    ImageView iv = new ImageView(a);
                    Bitmap bmp = labelBitmap(p.s("nameUr"),
                            Ui.CUR + " " + Ui.money(p.d("pricePkr")),
                            code[0], 696);
                    iv.setImageBitmap(bmp);
                    iv.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
                    iv.setLayoutParams(lp);
                    labelBox.addView(iv);
                } catch (IllegalArgumentException ex) {
                    labelBox.addView(Ui.text(a, "\u26a0 "
                            + ex.getMessage(), 15, Ui.RED, true));
                }
            }
        };
        // This card is built only when the product had no code when the screen opened. It stays on
        // screen even after a code is set, and it sits below the preview box.
        if (code[0].isEmpty()) {
            LinearLayout cd = Ui.compactCard(a);
            cd.addView(Ui.text(a, Str.t("ui.this.item.has.no.code"), 16, Ui.RED, true));
            cd.addView(Ui.small(a, Str.t("ui.the.barcode.is.built.from")
                    + (productId) + Str.t("ui.a.numbered.label.also.brings")));
            final EditText codeEt = Ui.input(a, Str.t("ui.write.the.code.e.g"), false);
            cd.addView(codeEt);
            Button save = Ui.smallButton(a, Str.t("ui.save.code.label"), Ui.BLUE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String nc = codeEt.getText().toString().trim();
                    if (nc.isEmpty()) {
                        Ui.toast(a, Str.t("toast.write.the.code.first"));
                        return;
                    }
                    // The database write, the in-memory update and the redraw all run inside the
                    // Runnable given to guardEdit, so they happen only when that gate runs it.
                    a.guardEdit(new Runnable() {
                        @Override
                        public void run() {
                            ContentValues cv = new ContentValues();
                            cv.put("code", nc);
                            db.update("products", cv, productId);
                            // The code is updated in memory after the row is saved, so share and
                            // print use the new code. It is updated before the redraw because
                            // render reads code[0].
                            code[0] = nc;
                            renderRef[0].run();
                            Ui.toast(a, Str.t("toast.code.saved"));
                            a.refresh();
                        }
                    });
                }
            });
            cd.addView(save);
            Button numBtn = Ui.smallButton(a, Str.t("ui.make.label.from.number")
                    + (productId) + Str.t("ui.s54042"), Ui.GREY);
            numBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the product id as the code in memory only. Nothing is written to
                    // the database, so reopening the screen shows the no-code card again.
                    code[0] = String.valueOf(productId);
                    renderRef[0].run();
                }
            });
            cd.addView(numBtn);
            body.addView(cd);
        }
        renderRef[0].run();
        Button share = Ui.bigButton(a, Str.t("ui.share.label"), Ui.GREEN);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code[0].isEmpty()) {
                    Ui.toast(a, Str.t("toast.select.a.code.first"));
                    return;
                }
                try {
                    // The bitmap is drawn again at share time rather than taken from the preview
                    // ImageView.
                    Bitmap bmp = labelBitmap(p.s("nameUr"),
                            Ui.CUR + " " + Ui.money(p.d("pricePkr")),
                            code[0], 696);
                    // The file goes into an "invoices" folder under the app cache, named like
                    // barcode-7_<stamp>.jpg for product 7. An existing file with the same name is
                    // deleted first, so a repeated share with the same stamp overwrites it.
                    File dir = new File(a.getCacheDir(), "invoices");
                    if (!dir.exists()) dir.mkdirs();
                    File f = new File(dir, "barcode-" + productId + "_"
                            + DocRender.todayStamp() + ".jpg");
                    if (f.exists()) f.delete();
                    FileOutputStream fos = new FileOutputStream(f);
                    // The finally block closes the stream even if compress throws. JPEG quality 92
                    // keeps the bar edges sharp.
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                    } finally {
                        fos.close();
                    }
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/jpeg");
                    // The content URI plus the read-grant flag let the chosen receiving app open a
                    // file that lives in private cache.
                    send.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f));
                    send.putExtra(Intent.EXTRA_SUBJECT,
                            p.s("nameUr") + Str.t("ui.barcode.label"));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    a.startActivity(Intent.createChooser(send,
                            Str.t("ui.send.barcode.label")));
                } catch (Exception ex) {
                    Ui.toast(a, Ui.userError(ex));
                }
            }
        });
        body.addView(share);
        // Thermal print built from the same Code128 modules as the drawn label.
        Button printLbl = Ui.bigButton(a, Str.t("ui.print.label"), Ui.BLUE);
        printLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code[0].isEmpty()) {
                    Ui.toast(a, Str.t("toast.select.a.code.first"));
                    return;
                }
                try {
                    // The printer gets both the code text and its Code128 modules, along with the
                    // paper width in mm that BtPrint reads from db.
                    byte[] esc = EscPos.labelBytes(
                            p.s("nameUr"),
                            Ui.CUR + " " + Ui.money(p.d("pricePkr")),
                            code[0], Code128.modules(code[0]),
                            BtPrint.paperMm(db));
                    BtPrint.send(a, esc, EscPosDocs.toastDone(a));
                } catch (IllegalArgumentException ex) {
                    Ui.toast(a, ex.getMessage());
                }
            }
        });
        body.addView(printLbl);
        body.addView(Ui.small(a, Str.t("ui.the.label.width.follows.the")));
        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.back();
            }
        });
        body.addView(back);
        return Ui.scroll(a, body);
    }

    /** Label bitmap: name + price + the EXACT Code128 drawing + its number. */
    public static Bitmap labelBitmap(String name, String price, String code, int width) {
        // Worked example with 101 modules: modWidth is 121 because 20 quiet modules are added (10
        // per side). unit is 696/121 = 5, barcodeW is 605 and quiet is 50. left = (696-605)/2 + 50
        // = 95, so the bars span x 95 to 600. unit never goes below 2.
        boolean[] mods = Code128.modules(code);
        int modWidth = mods.length + 20;
        int unit = Math.max(2, width / modWidth);
        int barcodeW = modWidth * unit;
        int quiet = unit * 10;
        int left = (width - barcodeW) / 2 + quiet;
        // The vertical layout is fixed: name baseline 52, price baseline 98, bars from 118 to 268,
        // code text baseline at 314, inside a total height of 332.
        int barTop = 118;
        int barH = 150;
        int height = 332;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(40);
        p.setTypeface(Fonts.primaryCached(Str.locale(), true));
        String nm = (name == null) ? "" : name;
        // The name loses one trailing character at a time until it fits within width minus 24 px,
        // which leaves 12 px each side of the centred text. A null name draws as empty.
        while (nm.length() > 0 && p.measureText(nm) > width - 24) {
            nm = nm.substring(0, nm.length() - 1);
        }
        c.drawText(nm, width / 2f, 52, p);
        p.setTextSize(32);
        p.setTypeface(Fonts.primaryCached(Str.locale(), false));
        c.drawText(price, width / 2f, 98, p);

        // This Paint is a separate one without the anti-alias flag, so the bar edges fall exactly
        // on whole-unit pixel boundaries.
        Paint bar = new Paint();
        bar.setColor(Color.BLACK);
        // Each true module becomes one black rectangle, unit pixels wide, at left + i*unit. False
        // modules stay white.
        for (int i = 0; i < mods.length; i++) {
            if (mods[i]) {
                c.drawRect(left + i * unit, barTop, left + (i + 1) * unit,
                        barTop + barH, bar);
            }
        }
        p.setTextSize(34);
        c.drawText(code, width / 2f, barTop + barH + 46, p);
        return bmp;
    }
}
