package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The calculator key pad. Each key hands its key name to the sink: "0".."9", ".", "+", "-",
 * "×", "÷", "%", "NEG" (sign), "CLR", "BK" (back) and "=" — the names ArithUi.Panel.onKey reads.
 */
public final class CalcPad {
    private CalcPad() {}

    public interface KeySink { void onKey(String key); }

    /** {label, key} per key, row by row. */
    private static final String[][][] ROWS = {
        {{"C", "CLR"}, {"\u232b", "BK"}, {"%", "%"}, {"\u00f7", "\u00f7"}},
        {{"7", "7"}, {"8", "8"}, {"9", "9"}, {"\u00d7", "\u00d7"}},
        {{"4", "4"}, {"5", "5"}, {"6", "6"}, {"-", "-"}},
        {{"1", "1"}, {"2", "2"}, {"3", "3"}, {"+", "+"}},
        {{"\u00b1", "NEG"}, {"0", "0"}, {".", "."}, {"=", "="}},
    };

    public static LinearLayout buildArithPad(MainActivity a, final KeySink sink) {
        LinearLayout pad = Ui.col(a);
        for (String[][] row : ROWS) {
            LinearLayout r = Ui.row(a);
            for (final String[] k : row) {
                boolean eq = "=".equals(k[1]);
                Button b = eq ? Ui.primaryButton(a, k[0]) : Ui.genericButton(a, k[0]);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { sink.onKey(k[1]); }
                });
                r.addView(b, Ui.rowBtnLp(a));
            }
            pad.addView(r);
        }
        return pad;
    }
}
