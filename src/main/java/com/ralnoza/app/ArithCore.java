package com.ralnoza.app;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The pure, Android-free arithmetic engine.
 * All maths goes through {@link java.math.BigDecimal} with a fixed
 * {@link MathContext} (16 significant digits, HALF_UP).
 *
 * Grammar: operands (literal numbers only, grouping commas
 * tolerated on input), binary + \u2212 \u00d7 \u00f7, a postfix % (percent-of-previous for
 * + and \u2212, /100 for \u00d7 and \u00f7), and unary signs on the operand. NO parentheses,
 * exponents, or functions. Normal precedence: % binds to its operand, then
 * \u00d7 \u00f7 before + \u2212, left-to-right. Anything outside this grammar = SYNTAX error.
 * Division by exactly zero = DIV0.
 */
public final class ArithCore {
    private ArithCore() {}

    /** Evaluation result \u2014 value, a computed zero, or a typed failure. */
    public static final class Result {
        public final boolean ok;
        public final BigDecimal value;  // set when ok (may be exactly zero)
        public final String error;      // "SYNTAX" / "DIV0" when !ok
        Result(boolean ok, BigDecimal value, String error) {
            this.ok = ok; this.value = value; this.error = error;
        }
    }

    /**
     * Every step rounds to 16 significant digits, so a quotient that never ends, such as 1÷3,
     * gives 0.3333333333333333 instead of BigDecimal throwing ArithmeticException.
     */
    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_UP);
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** Canonical input form: \u2212 \u2192 ASCII minus, \u00d7 \u2715 * x X \u2192 \u00d7, / \u2192 \u00f7,
     *  grouping commas stripped. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        // '*', 'x', 'X' and '✕' all become ×, and '/' becomes ÷. Commas are dropped, so "1,234"
        // reads as 1234 and "1,5" reads as 15.
        return raw.replace('\u2212', '-')
                  .replace('\u00d7', '\u00d7').replace('\u2715', '\u00d7')
                  .replace('*', '\u00d7').replace('x', '\u00d7').replace('X', '\u00d7')
                  .replace('/', '\u00f7')
                  .replace(",", "");
    }

    /** Evaluate an expression. Never throws \u2014 failures are typed in the Result. */
    public static Result evaluate(String raw) {
        String expr = normalize(raw).trim();
        if (expr.isEmpty()) return new Result(false, null, "SYNTAX");
        // reject anything outside the tape alphabet before parsing
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-'
                    || c == '\u00d7' || c == '\u00f7' || c == '%' || c == ' ';
            if (!ok) return new Result(false, null, "SYNTAX");
        }
        try {
            Parser p = new Parser(expr);
            Val v = p.parseExpr();
            p.skip();
            // Input the parser stopped short of, such as "5 5" or "3.4.5", is a syntax error. It
            // is checked before div0, so it wins over DIV0.
            if (p.pos != expr.length()) return new Result(false, null, "SYNTAX");
            if (p.div0) return new Result(false, null, "DIV0");
            return new Result(true, v.value, null);
        } catch (Exception e) {
            return new Result(false, null, "SYNTAX");
        }
    }

    /** Plain canonical string: stripped trailing zeros, "0" for zero,
     *  never scientific notation, no grouping. */
    public static String plain(BigDecimal v) {
        if (v == null) return "";
        BigDecimal s = v.stripTrailingZeros();
        // compareTo ignores scale, so a zero of any scale prints "0".
        if (s.compareTo(BigDecimal.ZERO) == 0) return "0";
        // toPlainString never uses an exponent: a stripped 1E+3 prints as "1000".
        return s.toPlainString();
    }

    /** Thousands-grouped display of an arithmetic result (display only). */
    public static String grouped(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        boolean neg = plain.startsWith("-");
        String body = neg ? plain.substring(1) : plain;
        String intPart = body, frac = "";
        int dot = body.indexOf('.');
        if (dot >= 0) { intPart = body.substring(0, dot); frac = body.substring(dot); }
        StringBuilder sb = new StringBuilder();
        int n = intPart.length();
        for (int i = 0; i < n; i++) {
            // A comma goes before each digit whose remaining count is a multiple of three:
            // "1234567" becomes "1,234,567". The fraction is left ungrouped.
            if (i > 0 && (n - i) % 3 == 0) sb.append(',');
            sb.append(intPart.charAt(i));
        }
        return (neg ? "-" : "") + sb + frac;
    }

    public static String grouped(BigDecimal v) { return grouped(plain(v)); }

    /* ---------- parser: expr := term { (+|\u2212) term } ---------- */

    private static final class Val {
        /**
         * pct is true only for a term that is a single factor ending in %. It is the only case
         * read as percent-of-previous.
         */
        BigDecimal value; boolean pct;     // pct = value is a lone "a%" factor
        Val(BigDecimal v, boolean p) { value = v; pct = p; }
    }

    private static final class Parser {
        final String s; int pos; boolean div0 = false;
        Parser(String s) { this.s = s; }

        char peek() { return pos < s.length() ? s.charAt(pos) : '\0'; }
        void skip() { while (pos < s.length() && s.charAt(pos) == ' ') pos++; }

        Val parseExpr() {
            Val left = parseTerm();
            while (true) {
                skip();
                char c = peek();
                if (c != '+' && c != '-') break;
                pos++;
                Val right = parseTerm();
                // For "200+10%" the right side is 0.1, times 200 gives 20, so the result is 220.
                // For "200-10%" the result is 180.
                BigDecimal rv = right.pct ? left.value.multiply(right.value, MC) : right.value;
                BigDecimal r = (c == '+') ? left.value.add(rv, MC) : left.value.subtract(rv, MC);
                left = new Val(r, false);
            }
            return left;
        }

        Val parseTerm() {
            Val left = parseFactor();
            // The percent flag survives only when no × or ÷ follows. "50×10%" is just 50×0.1 = 5.
            boolean frac = left.pct;
            while (true) {
                skip();
                char c = peek();
                if (c != '\u00d7' && c != '\u00f7') break;
                pos++;
                Val right = parseFactor();
                if (c == '\u00d7') {
                    left = new Val(left.value.multiply(right.value, MC), false);
                } else {
                    // Zero of any scale counts. div0 is recorded and parsing goes on with 0 so the
                    // whole tape is still checked; evaluate then reports DIV0.
                    if (right.value.compareTo(BigDecimal.ZERO) == 0) {
                        div0 = true; left = new Val(BigDecimal.ZERO, false);
                    } else {
                        left = new Val(left.value.divide(right.value, MC), false);
                    }
                }
                frac = false;
            }
            return new Val(left.value, frac);
        }

        Val parseFactor() {
            skip();
            boolean neg = false;
            // Signs fold: "--5" is 5 and "+-5" is -5. The sign is applied before %, so "-50%" is
            // -0.5.
            while (peek() == '-' || peek() == '+') {
                if (peek() == '-') neg = !neg;
                pos++; skip();
            }
            int start = pos; boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') { pos++; continue; }
                if (c == '.' && !dot) { dot = true; pos++; continue; }
                break;
            }
            if (start == pos) throw new IllegalArgumentException("number expected");
            BigDecimal v;
            try { v = new BigDecimal(s.substring(start, pos)); }
            catch (Exception e) { throw new IllegalArgumentException("bad number"); }
            if (neg) v = v.negate();
            skip();
            boolean pct = false;
            // Each % divides again: "5%%" is 0.0005.
            while (peek() == '%') {
                pos++; v = v.divide(HUNDRED, MC); skip(); pct = true;
            }
            return new Val(v, pct);
        }
    }
}
