/*
 * Applies one keypad key to a text field's contents and selection, and returns a pair of the new
 * text and the new cursor position as a string. The selection bounds are clamped into the text
 * before any key is handled. CLR, BK, NEG and "." have special handling; any other key replaces
 * the selection.
 */
package com.ralnoza.app;

public final class PadKeys {
    private PadKeys() {}

    public static String[] applyTextKey(String current, int start, int end, String key) {
        String text = current == null ? "" : current;
        // Clamps the bounds so that 0 <= s <= e <= length. A reversed or out-of-range selection
        // collapses; for example, "12" with start 5 and end 1 gives s=2, e=2.
        int s = Math.max(0, Math.min(start, text.length()));
        int e = Math.max(s, Math.min(end, text.length()));
        if ("CLR".equals(key)) {
            return new String[]{"", "0"};
        }
        if ("BK".equals(key)) {
            // Backspace removes the selection if there is one. Otherwise it removes the character
            // before the cursor, and at position 0 it changes nothing.
            if (e > s) {
                return new String[]{text.substring(0, s) + text.substring(e), String.valueOf(s)};
            }
            if (s > 0) {
                return new String[]{text.substring(0, s - 1) + text.substring(s), String.valueOf(s - 1)};
            }
            return new String[]{text, String.valueOf(s)};
        }
        if ("NEG".equals(key)) {
            // NEG toggles a leading minus and moves the cursor by one to stay on the same
            // character. It ignores any selection.
            if (text.startsWith("-")) {
                return new String[]{text.substring(1), String.valueOf(Math.max(0, s - 1))};
            }
            return new String[]{"-" + text, String.valueOf(s + 1)};
        }
        if (".".equals(key)) {
            String replacementDot = ".";
            String withoutSelection = text.substring(0, s) + text.substring(e);
            // A dot is refused if one already exists outside the replaced selection.
            if (withoutSelection.contains(".")) {
                return new String[]{text, String.valueOf(s)};
            }
            // At the start, or right after a leading minus, "0." is inserted. For example, "-5"
            // with the cursor at 1 becomes "-0.5" with the cursor at 3.
            if (s == 0 || (s == 1 && withoutSelection.startsWith("-"))) {
                replacementDot = "0.";
            }
            String next = text.substring(0, s) + replacementDot + text.substring(e);
            return new String[]{next, String.valueOf(s + replacementDot.length())};
        }
        String next = text.substring(0, s) + key + text.substring(e);
        return new String[]{next, String.valueOf(s + key.length())};
    }
}
