package com.ralnoza.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EscPos {

    private EscPos() {}

    /**
     * Thresholds are in mm of paper width: 104 and up gives 64 columns, 80 up to 103 gives 48, and
     * anything narrower gives 32.
     */
    public static int colsFor(int paperMm) { return paperMm >= 104 ? 64 : (paperMm >= 80 ? 48 : 32); }
    /**
     * Raster width in dots, using the same thresholds as colsFor; labelBytes sizes its image rows
     * to this.
     */
    public static int dotsFor(int paperMm) { return paperMm >= 104 ? 832 : (paperMm >= 80 ? 576 : 384); }

    /* ----------------------------------------------------------- */
    /*  Word-wrap                                                    */
    /* ----------------------------------------------------------- */

    /**
     * Wrap text to {@code cols} characters per line.
     * Preserves explicit line breaks; breaks long words if needed.
     */
    public static List<String> wrap(String text, int cols) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, "a" and "". Null is
        // treated as empty and yields one empty line.
        String[] paras = (text == null ? "" : text).split("\n", -1);
        for (String para : paras) {
            if (para.isEmpty()) { out.add(""); continue; }
            // Runs of spaces produce empty tokens, which are skipped below, so they collapse to
            // one space. Tabs are not split on.
            String[] words = para.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                if (w.isEmpty()) continue;
                // very long word — break it
                while (w.length() > cols) {
                    if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                    out.add(w.substring(0, cols));
                    w = w.substring(cols);
                }
                int needed = line.length() + (line.length() > 0 ? 1 : 0) + w.length();
                if (needed <= cols) {
                    if (line.length() > 0) line.append(' ');
                    line.append(w);
                } else {
                    // Reached only with a non-empty line, since after the chunking a word alone
                    // always fits.
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                }
            }
            // Every paragraph yields at least one line, which is empty if the paragraph held only
            // spaces.
            out.add(line.toString());
        }
        return out;
    }

    /**
     * A zero or negative count gives an empty string.
     */
    static String repeat(char c, int count) { StringBuilder s = new StringBuilder(); for (int i = 0; i < Math.max(0, count); i++) s.append(c); return s.toString(); }

    /* ----------------------------------------------------------- */
    /*  Receipt builder                                             */
    /* ----------------------------------------------------------- */

    public static final class Row { public final String text; public final int align; public final boolean bold; Row(String text, int align, boolean bold) { this.text = text; this.align = align; this.bold = bold; } }

    /** Builder for a receipt. align: 0=left,1=center,2=right. Encoded UTF-8. */
    public static final class Receipt {
        public final int cols;
        public final List<Row> rows = new ArrayList<>();
        public Receipt(int cols) { this.cols = cols; }

        public Receipt center(String t) { return center(t, false); }
        public Receipt center(String t, boolean bold) { for (String l : wrap(t, cols)) rows.add(new Row(l, 1, bold)); return this; }
        public Receipt left(String t) { for (String l : wrap(t, cols)) rows.add(new Row(l, 0, false)); return this; }

        public Receipt blank() { rows.add(new Row("", 0, false)); return this; }
        public Receipt rule() { rows.add(new Row(repeat('-', cols), 0, false)); return this; }

        /** Label ... value, fits on one line if it can. */
        public Receipt pair(String label, String value, boolean bold) {
            // Needs at least one space between label and value, and the value ends at column cols.
            // A label of 5 and a value of 7 at 32 columns get 20 spaces.
            if (label.length() + 1 + value.length() <= cols) {
                rows.add(new Row(label + repeat(' ', cols - label.length() - value.length()) + value, 0, bold));
            } else {
                // Otherwise the label is wrapped and the value goes on its own right-aligned row.
                // The value itself is not wrapped.
                for (String l : wrap(label, cols)) rows.add(new Row(l, 0, bold));
                rows.add(new Row(value, 2, bold));
            }
            return this;
        }

        /** Item row: name (wrapped) on its own line(s), then indented qty text with the amount flush right. */
        public Receipt item(String name, String qty, String amount) {
            for (String l : wrap(name, cols)) rows.add(new Row(l, 0, false));
            // The two-space indent counts toward the pair width check.
            String leftPart = "  " + qty;
            pair(leftPart, amount, false);
            return this;
        }

        public List<String> textLines() {
            List<String> out = new ArrayList<>();
            for (Row r : rows) {
                // Plain-text rendering pads with spaces instead of using printer alignment.
                // Centering floors, so 5 chars at 32 columns get 13 spaces. Text wider than cols
                // gets no padding.
                if (r.align == 1) out.add(repeat(' ', Math.max(0, (cols - r.text.length()) / 2)) + r.text);
                else if (r.align == 2) out.add(repeat(' ', Math.max(0, cols - r.text.length())) + r.text);
                else out.add(r.text);
            }
            return out;
        }

        public byte[] toBytes() {
            // Checked exceptions from OutputStream.write and getBytes are rethrown unchecked.
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(new byte[]{0x1B, 0x40});          // init
                // -1 forces an alignment command before the first row. Bold starts false because
                // ESC @ resets emphasis.
                int curAlign = -1; boolean curBold = false;
                for (Row r : rows) {
                    // Alignment and bold are sent only when they change between rows.
                    if (r.align != curAlign) { o.write(new byte[]{0x1B, 0x61, (byte) r.align}); curAlign = r.align; }
                    if (r.bold != curBold) { o.write(new byte[]{0x1B, 0x45, (byte) (r.bold ? 1 : 0)}); curBold = r.bold; }
                    // Widths are counted in Java chars while the bytes are UTF-8, so non-ASCII
                    // text takes more bytes than columns.
                    o.write(r.text.getBytes("UTF-8"));
                    o.write('\n');
                }
                // Leaves the printer with bold off for whatever prints next.
                if (curBold) o.write(new byte[]{0x1B, 0x45, 0});
                o.write(new byte[]{0x1B, 0x64, 0x04});      // feed 4 lines
                o.write(new byte[]{0x1D, 0x56, 0x42, 0x00}); // cut
                return o.toByteArray();
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    /* ----------------------------------------------------------- */
    /*  Raster image (bit-image, GS v 0)                           */
    /* ----------------------------------------------------------- */

    /** Convert a boolean black-dot array (rows x cols) into ESC/POS raster bytes. */
    public static byte[] raster(boolean[][] bw) {
        // bw must have at least one row, and every row is read up to the width of the first.
        int h = bw.length, w = bw[0].length;
        // Rows are padded to whole bytes, so 385 dots need 49 bytes with 7 unused bits.
        int bytesPerRow = (w + 7) / 8;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{0x1D, 0x76, 0x30, 0x00});           // raster mode 0 (normal density)
            // Width in bytes and height in dots, each sent as two little-endian bytes.
            o.write(new byte[]{(byte) (bytesPerRow & 0xFF), (byte) ((bytesPerRow >> 8) & 0xFF),
                               (byte) (h & 0xFF), (byte) ((h >> 8) & 0xFF)});
            for (int y = 0; y < h; y++) {
                for (int xb = 0; xb < bytesPerRow; xb++) {
                    int byteVal = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        // The most significant bit is the leftmost dot. Positions past w stay 0.
                        if (x < w && bw[y][x]) byteVal |= (0x80 >> bit);
                    }
                    o.write(byteVal);
                }
            }
            return o.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Build a label: a bold first line, an optional second line, a bar pattern printed
     * as a raster image and a caption under the bars.
     *
     * @param line1 bold first line
     * @param line2 optional second line
     * @param codeValue caption printed under the bars
     * @param bars bar pattern, one entry per module (true = black bar)
     * @param paperMm paper width in mm
     */
    public static byte[] labelBytes(String line1, String line2, String codeValue, boolean[] bars, int paperMm) {
        int dots = dotsFor(paperMm);                  // printable width in dots
        int totalBars = bars.length + 20;             // 10 blank modules of margin on each side
        // Each module is a whole number of dots, at least 1. For example, 80 mm gives 576 dots,
        // and 95 bars make 115 modules of 5 dots each.
        int barSliceW = Math.max(1, dots / totalBars);
        // Centers the padded pattern, then skips the 10 leading margin modules. For the example,
        // (576 - 575) / 2 + 50 = 50.
        int offset = (dots - totalBars * barSliceW) / 2 + barSliceW * 10;
        // Bar height in dots is 110 on 80 mm paper and wider, 90 otherwise.
        int rasterH = paperMm >= 80 ? 110 : 90;
        boolean[][] bw2 = new boolean[rasterH][dots];
        for (int i = 0; i < bars.length; i++) {
            if (bars[i]) {
                for (int k = 0; k < barSliceW; k++) {
                    int x = i * barSliceW + offset + k;
                    if (x < 0 || x >= dots) continue;
                    for (int y = 0; y < rasterH; y++) bw2[y][x] = true;
                }
            }
        }

        // header text lines
        EscPos.Receipt txt = new EscPos.Receipt(colsFor(paperMm));
        txt.center(line1, true);
        if (line2 != null && !line2.isEmpty()) txt.center(line2);

        // assemble byte stream
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{0x1B, 0x40}); // init

            // text header (centered via alignment)
            for (Row r : txt.rows) {
                // Every header row sets center itself and turns bold off afterwards, so no row
                // depends on earlier state.
                o.write(new byte[]{0x1B, 0x61, 0x01}); // center
                if (r.bold) o.write(new byte[]{0x1B, 0x45, 0x01});
                o.write(r.text.getBytes("UTF-8"));
                o.write('\n');
                if (r.bold) o.write(new byte[]{0x1B, 0x45, 0x00});
            }
            // Sets alignment for the raster block that follows.
            o.write(new byte[]{0x1B, 0x61, 0x01}); // center

            // bar raster
            byte[] rasterBytes = raster(bw2);
            o.write(rasterBytes);
            // Line feed after the image, before the caption text.
            o.write('\n');

            // caption under the bars
            Receipt foot = new Receipt(colsFor(paperMm));
            foot.center(codeValue);
            for (Row fr : foot.rows) {
                o.write(new byte[]{0x1B, 0x61, 0x01});
                o.write(fr.text.getBytes("UTF-8"));
                o.write('\n');
            }

            // feed + cut
            o.write(new byte[]{0x1B, 0x64, 0x03}); // feed 3 lines
            o.write(new byte[]{0x1D, 0x56, 0x42, 0x00}); // cut
            return o.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
