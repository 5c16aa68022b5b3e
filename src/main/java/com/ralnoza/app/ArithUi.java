package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The arithmetic calculator panel. A {@link Panel} can be embedded by a host,
 * or shown on its own through {@link ArithUi#showDialog}.
 *
 * Everything is evaluated through {@link ArithCore}.
 */
public final class ArithUi {
    private ArithUi() {}

    /** A live calculator: expression + result line + history, driven
     *  by the key pad built by {@link CalcPad}. */
    public static final class Panel {
        public final LinearLayout box;   // display and history of the panel
        public final LinearLayout pad;   // the key pad, attached by the host

        final MainActivity act;
        String expr = "";                // tape being edited
        String ans = "";                 // last result
        boolean justEq = false;          // last key was =
        boolean error = false;           // expression is a held DIV0
        /**
         * Entries are added oldest first; pushHist shows them newest first.
         */
        final List<String[]> hist = new ArrayList<>(); // {expression, plainResult}
        TextView exprView, resView;
        LinearLayout histBox;

        public Panel(MainActivity a, boolean dedicated) {
            act = a;
            box = Ui.col(a);
            // display: expression and result, right-aligned
            LinearLayout card = Ui.card(a);
            exprView = Ui.text(a, "0", 26f, Ui.INK, true);
            exprView.setGravity(8388613);   // END
            card.addView(exprView);
            resView = Ui.text(a, "", 32f, Ui.INK, true);
            resView.setGravity(8388613);
            card.addView(resView);
            box.addView(card);

            // history: scrollable, newest first, tap to reuse
            box.addView(Ui.small(a, Str.t("tl.arithHistory")));
            histBox = Ui.col(a);
            ScrollView hs = Ui.scroll(a, histBox);
            // In the dedicated layout, height 0 with weight 1 lets the history fill the space
            // left. Embedded, it is fixed at 110dp.
            if (dedicated) {
                hs.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            } else {
                hs.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 110)));
            }
            box.addView(hs);

            // the key pad \u2014 built here, attached by the host
            pad = CalcPad.buildArithPad(a, new CalcPad.KeySink() {
                @Override public void onKey(String oc) { Panel.this.onKey(oc); }
            });
        }

        static boolean isOpChar(char c) {
            return c == '+' || c == '-' || c == '\u00d7' || c == '\u00f7';
        }

        /**
         * The live result shows in grey. A tape that does not parse yet, such as "5+", leaves the
         * line blank rather than flagging it.
         */
        void preview() {
            if (resView == null) return;
            if (expr.isEmpty()) { resView.setText(""); return; }
            ArithCore.Result r = ArithCore.evaluate(expr);
            if (r.ok) {
                resView.setTextColor(Ui.GREY);
                resView.setText("= " + ArithCore.grouped(r.value));
            } else if ("DIV0".equals(r.error)) {
                resView.setTextColor(Ui.RED);
                resView.setText(Str.t("tl.arithDiv0"));
            } else {
                resView.setText("");
            }
        }
        void showExpr() { if (exprView != null) exprView.setText(expr.isEmpty() ? "0" : expr); }

        /**
         * The list is rebuilt in full each time. h[1] is output of ArithCore.plain, so it parses
         * back into a BigDecimal.
         */
        void pushHist() {
            if (histBox == null) return;
            histBox.removeAllViews();
            for (int i = hist.size() - 1; i >= 0; i--) {
                final String[] h = hist.get(i);
                Button b = Ui.genericButton(act, h[0] + " = "
                        + ArithCore.grouped(new BigDecimal(h[1])));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // justEq is cleared so later digits extend the reused expression instead
                        // of replacing it.
                        Panel.this.expr = h[0];   // tap reuses the expression
                        justEq = false; error = false;
                        showExpr(); preview();
                    }
                });
                histBox.addView(b);
            }
        }

        /** One key from the pad: digits, ".", + - \u00d7 \u00f7, %, NEG (sign toggle),
         *  CLR, BK (back) and =. */
        public void onKey(String key) {
            // any key on a held (erroring) expression starts fresh, then applies
            if (error && !"CLR".equals(key)) { expr = ""; error = false; }

            if ("CLR".equals(key)) {
                expr = ""; justEq = false; error = false;
            } else if ("BK".equals(key)) {
                // BK right after = clears the whole result rather than chopping its last digit.
                if (justEq || expr.isEmpty()) { expr = ""; justEq = false; }
                else expr = expr.substring(0, expr.length() - 1);
            } else if ("=".equals(key)) {
                if (expr.isEmpty()) return;
                ArithCore.Result r = ArithCore.evaluate(expr);
                if (r.ok) {
                    String plain = ArithCore.plain(r.value);
                    ans = plain;
                    hist.add(new String[]{expr, plain});
                    // A negative result such as "-5" continues as a leading unary minus.
                    expr = plain;            // the tape continues from the result
                    justEq = true;
                    showExpr();
                    if (resView != null) {
                        resView.setTextColor(Ui.INK);
                        resView.setText("= " + ArithCore.grouped(r.value));
                    }
                    pushHist();
                    return;
                }
                if ("DIV0".equals(r.error)) {
                    error = true;            // the next key starts fresh
                    showExpr();
                    if (resView != null) {
                        resView.setTextColor(Ui.RED);
                        resView.setText(Str.t("tl.arithDiv0"));
                    }
                } else {
                    // On a syntax error the tape stays as typed and error stays false, so editing
                    // simply continues.
                    showExpr();
                    if (resView != null) {
                        resView.setTextColor(Ui.RED);
                        resView.setText(Str.t("tl.arithInvalid"));
                    }
                }
                return;
            } else if ("NEG".equals(key)) {
                // Toggle the unary minus on the CURRENT OPERAND: the operand
                // starts after the trailing run of digits and '.'.
                int start = expr.length();
                while (start > 0 && (Character.isDigit(expr.charAt(start - 1))
                        || expr.charAt(start - 1) == '.')) start--;
                // On "12+34" the first press gives "12+-34" and the second gives "12+34" again. On
                // "12-34" the '-' is binary, so the press inserts and gives "12--34", which is 46.
                if (start == expr.length()) {
                    // fresh operand: just start a negative literal
                    if (expr.isEmpty() || isOpChar(expr.charAt(expr.length() - 1))) {
                        // A tape ending in '%' is left unchanged.
                        expr = expr + "-";
                    }
                } else if (start > 0 && expr.charAt(start - 1) == '-'
                        && (start == 1 || isOpChar(expr.charAt(start - 2)))) {
                    // unary minus at the operand's start (after an operator,
                    // or at the start of the tape) \u2192 REMOVE it
                    expr = expr.substring(0, start - 1) + expr.substring(start);
                } else {
                    // otherwise INSERT a unary minus at the operand's start
                    expr = expr.substring(0, start) + "-" + expr.substring(start);
                }
                // justEq is not used to clear the tape here, so NEG right after = flips the sign
                // of the result: "42" becomes "-42".
                justEq = false;
            } else if (key.length() == 1 && "+-\u00d7\u00f7".contains(key)) {
                char op = key.charAt(0);
                if (expr.isEmpty()) {
                    // +, × and ÷ on an empty tape are ignored. After = an operator extends the
                    // result, for example "42+".
                    if (op == '-') expr = "-";   // only a minus may start the tape
                } else if (!"-".equals(expr)) {   // a lone leading minus stays
                    if (isOpChar(expr.charAt(expr.length() - 1))) {
                        // the latest operator replaces the previous one, never stacks
                        expr = expr.substring(0, expr.length() - 1) + op;
                    } else {
                        expr = expr + op;
                    }
                }
                justEq = false;
            } else if ("%".equals(key)) {
                if (!expr.isEmpty()) {
                    char last = expr.charAt(expr.length() - 1);
                    // % is accepted only after a digit or another %, never after an operator or a
                    // bare '.'.
                    if (Character.isDigit(last) || last == '%') expr = expr + '%';
                }
                justEq = false;
            } else {
                // Both a digit and '.' after = start a new tape.
                if (justEq) { expr = ""; justEq = false; }   // a digit after = restarts
                if (".".equals(key)) {
                    // one dot per operand; a dot without digits before it becomes "0."
                    int os = expr.length();
                    while (os > 0 && (Character.isDigit(expr.charAt(os - 1))
                            || expr.charAt(os - 1) == '.')) os--;
                    if (!expr.substring(os).contains(".")) {
                        // "12+" becomes "12+0.", "3" becomes "3.", and "3.5" is left as it is.
                        expr = expr + (os == expr.length() ? "0." : ".");
                    }
                } else {
                    expr = expr + key;
                }
            }
            showExpr();
            preview();
        }
    }

    /** A standalone dialog holding one calculator panel and its pad. */
    public static void showDialog(final MainActivity act) {
        // A panel that is not dedicated gets the fixed-height history. The pad is added below the
        // display.
        final Panel pnl = new Panel(act, false);
        LinearLayout body = Ui.col(act);
        body.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 4));
        body.addView(pnl.box);
        body.addView(pnl.pad);

        new AlertDialog.Builder(act)
                .setTitle(Str.t("tl.calcArith"))
                .setView(body)
                .setNegativeButton(Str.t("ui.close"), null)
                .show();
    }
}
