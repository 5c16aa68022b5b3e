/*
 * Builds the print settings page: a link to invoice print settings, an invoice theme and colour
 * picker, thermal paper width, printer selection with a test print, and document number prefixes.
 * Each button group follows one pattern. A button writes a setting through db, then a repaint
 * Runnable re-reads that setting and ticks the matching button. Each Runnable sits in a
 * one-element array, because the click listeners are created before it is assigned. It is assigned
 * and run once before the page returns, so any later click finds it set. Prefixes are written
 * together, and only when their save button is pressed.
 */
package com.ralnoza.app;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Print setup — invoice theme, thermal printer + document prefixes. */
class SettingsPrintScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-print");
        // db is a final alias so the anonymous listeners and Runnables below can use it.
        final SkyDb db = a.db;
        LinearLayout c = Ui.page(a);

        // Invoice print settings screen.
        c.addView(InvoicePrintScr.navRow(a, Str.t("ip.title"), null, new Runnable() {
            public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x){ return InvoicePrintScr.create(x); } }); }
        }));

        // Invoice theme picker; the selected theme is marked with a tick.
        {TextView t = Ui.text(a, Str.t("ui.invoice.theme"), 19, Ui.BLUE, true);
         t.setPadding(Ui.dp(a,10), Ui.dp(a,12), 0, 0); c.addView(t);}
        LinearLayout themeCard = Ui.compactCard(a);
        themeCard.addView(Ui.small(a, Str.t("ui.applies.to.every.pdf.jpg")));
        // There are six theme buttons in two rows of three. Index i is r*3+ci and the stored theme
        // id is i+1, so row 1, column 0 gives i=3 and id 4.
        final Button[] themeBtns = new Button[6];
        final String[] themeNames = new String[]{Str.t("ui.theme.1.classic"), Str.t("ui.theme.2.simple"), Str.t("ui.theme.3.framed"), Str.t("v311.theme.4"), Str.t("v311.theme.5"), Str.t("v311.theme.6")};
        // A local variable that is assigned later cannot be captured by the listeners, so the
        // Runnable is held in a final array slot that is filled afterwards.
        final Runnable[] paintTheme = new Runnable[1];
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(a);
            for (int ci = 0; ci < 3; ci++) { final int i = r*3+ci, id = i+1;
                themeBtns[i] = Ui.smallButton(a, themeNames[i], Ui.GREY);
                themeBtns[i].setLayoutParams(PartiesScr.halfLp(a));
                themeBtns[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    db.setSetting("invoiceTheme", String.valueOf(id)); paintTheme[0].run();
                    Ui.toast(a, Str.t("toast.invoice.theme.changed.the.next"));
                }});
                row.addView(themeBtns[i]);
            }
            themeCard.addView(row);
        }
        paintTheme[0] = new Runnable() { public void run() {
            // When "invoiceTheme" is unset, the default "1" ticks the first theme. A stored id
            // outside 1–6 leaves no button ticked.
            int idx = (int) Ui.parse(db.getSetting("invoiceTheme", "1"), 1);
            for (int i2=0;i2<6;i2++){ boolean on = idx == i2+1;
                // The selected button gets a blue fill with white text. Each other button goes
                // back to the chip background with ink text.
                Ui.paintButton(themeBtns[i2], on ? Ui.BLUE : Ui.CHIP_BG);
                themeBtns[i2].setTextColor(on ? Color.WHITE : Ui.INK);
                themeBtns[i2].setText((on ? "✓ " : "") + themeNames[i2]);
            }
        }};
        paintTheme[0].run();
        // Theme colour presets.
        themeCard.addView(Ui.label(a, Str.t("ui.theme.colour")));
        // Each entry pairs a hex code with a label. The hex code is used both as the button's fill
        // colour and as the stored value.
        final String[][] themeColors = new String[][]{
            {"#1565C0", Str.t("ui.blue")}, {"#2E7D32", Str.t("ui.green")}, {"#E65100", Str.t("ui.orange")}, {"#8E2434", Str.t("ui.maroon")}, {"#6A1B9A", Str.t("ui.purple")}, {"#37474F", Str.t("ui.grey")}};
        final Button[] colorBtns = new Button[6];
        final Runnable[] paintColor = new Runnable[1];
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(a);
            for (int ci = 0; ci < 3; ci++) { final int i = r*3+ci;
                colorBtns[i] = Ui.smallButton(a, themeColors[i][1], Color.parseColor(themeColors[i][0]));
                colorBtns[i].setLayoutParams(PartiesScr.halfLp(a));
                colorBtns[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    db.setSetting("invoiceThemeColor", themeColors[i][0]); paintColor[0].run();
                    Ui.toast(a, Str.t("toast.theme.colour.changed"));
                }});
                row.addView(colorBtns[i]);
            }
            themeCard.addView(row);
        }
        paintColor[0] = new Runnable() { public void run() {
            // The comparison ignores case, so a stored "#1565c0" still ticks blue. Only the text
            // changes here; each colour button keeps its own fill.
            String cur = db.getSetting("invoiceThemeColor", "#1565C0");
            for (int i = 0; i < themeColors.length; i++)
                colorBtns[i].setText((themeColors[i][0].equalsIgnoreCase(cur) ? "✓ " : "") + themeColors[i][1]);
        }};
        paintColor[0].run();
        c.addView(themeCard);

        // Thermal printer: paper width and selected printer.
        TextView th = Ui.text(a, Str.t("ui.printer.thermal.printer"), 19, Ui.BLUE, true); th.setPadding(Ui.dp(a,10), Ui.dp(a,12), 0, 0);
        c.addView(th);
        LinearLayout printerCard = Ui.compactCard(a);
        printerCard.addView(Ui.small(a, Str.t("ui.print.bills.and.statements.on")));

        printerCard.addView(Ui.label(a, Str.t("ui.paper.width")));
        // The widths are stored as plain millimetre numbers, for example "80".
        final int[] paperMms = new int[]{58, 80, 104};
        final Button[] paperBtns = new Button[3];
        final Runnable[] paintPaper = new Runnable[1];
        LinearLayout pw = Ui.row(a);
        for (int i = 0; i < 3; i++){ final int mm = paperMms[i];
            paperBtns[i] = Ui.smallButton(a, mm + "mm", Ui.GREY);
            paperBtns[i].setLayoutParams(PartiesScr.halfLp(a));
            paperBtns[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                db.setSetting("printerPaper", String.valueOf(mm));
                paintPaper[0].run(); Ui.toast(a, Str.t("toast.paper.width") + mm + "mm");
            }});
            pw.addView(paperBtns[i]);
        }
        printerCard.addView(pw);
        paintPaper[0] = new Runnable() { public void run() {
            // The current width is read through BtPrint.paperMm rather than the raw setting. If it
            // returns a width not in paperMms, no button is ticked.
            int cur = BtPrint.paperMm(db);
            for (int i = 0; i < paperMms.length; i++){ boolean on = cur == paperMms[i];
                Ui.paintButton(paperBtns[i], on ? Ui.BLUE : Ui.CHIP_BG);
                paperBtns[i].setTextColor(on ? Color.WHITE : Ui.INK);
                paperBtns[i].setText((on ? "✓ " : "") + paperMms[i] + "mm");
            }
        }};
        paintPaper[0].run();

        // Selected printer — the picker lives on its own screen; show what's chosen.
        final TextView pst = Ui.small(a, "");
        // This text is set once when the page is built, and nothing on this page refreshes it
        // after a printer is chosen on PrinterScr.
        pst.setText(BtPrint.printerAddress(db).isEmpty() ? Str.t("ui.current.printer.none.selected") : Str.t("ui.current.printer") + BtPrint.printerName(db));
        printerCard.addView(pst);
        Button choose = Ui.bigButton(a, Str.t("ui.select.printer"), Ui.BLUE);
        choose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity x) { return PrinterScr.create(x); }});
        }});
        printerCard.addView(choose);

        Button test = Ui.bigButton(a, Str.t("ui.test.print"), Ui.GREEN);
        test.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            EscPosDocs.printTest(a);
        }});
        printerCard.addView(test);
        c.addView(printerCard);

        // Document number prefixes (your word before each generated number).
        c.addView(Ui.pageTitle(a, Str.t("ui.document.number.prefixes")));
        LinearLayout prefixCard = Ui.compactCard(a);
        prefixCard.addView(Ui.small(a, Str.t("ui.your.word.before.each.document")));
        // Each entry is {prefix key, default, label}, and every default is empty.
        final String[][] pfxDefs = new String[][]{
            {"bill", "", Str.t("ui.bill.invoice")}, {"credit", "", Str.t("ui.credit.note.sale.return")}, {"debit", "", Str.t("ui.debit.note.purchase.return")},
            {"order", "", Str.t("document.order")}, {"estimate", "", Str.t("ui.estimate")}, {"delivery", "", Str.t("ui.delivery.note")}, {"payment", "", Str.t("ui.payment.receipt")}};
        final EditText[] pfxEts = new EditText[pfxDefs.length];
        // Prefix fields are laid out two per row. With seven entries the rows hold 2, 2, 2 and 1,
        // and Math.min stops the last row at the final entry.
        for (int i = 0; i < pfxDefs.length; i += 2) {
            LinearLayout row = Ui.row(a);
            for (int ci = i; ci < Math.min(i + 2, pfxDefs.length); ci++) {
                LinearLayout col = Ui.col(a); col.setLayoutParams(Ui.lpW(1));
                col.addView(Ui.label(a, pfxDefs[ci][2]));
                pfxEts[ci] = Ui.input(a, Str.t("ui.e.g.inv"), false);
                // Each field starts with the saved prefix for its key, falling back to that
                // entry's default.
                pfxEts[ci].setText(Profile.prefix(a, pfxDefs[ci][0], pfxDefs[ci][1]));
                col.addView(pfxEts[ci]);
                row.addView(col);
            }
            prefixCard.addView(row);
        }
        Button savePfx = Ui.smallButton(a, Str.t("ui.save.prefixes"), Ui.BLUE);
        savePfx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // All seven prefixes are saved on each tap, trimmed of spaces. An empty field is saved
            // as an empty prefix.
            for (int i = 0; i < pfxDefs.length; i++)
                Profile.setPrefix(a, pfxDefs[i][0], pfxEts[i].getText().toString().trim());
            Ui.toast(a, Str.t("toast.prefixes.saved"));
        }});
        prefixCard.addView(savePfx);
        c.addView(prefixCard);
        return Ui.scroll(a, c);
    }
}
