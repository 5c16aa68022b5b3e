package com.ralnoza.app.aiagent.voice;

/**
 * PURE text policy for the final-answer-only voice layer (no Android types).
 *
 * Contract: only the agent's FINAL answer is ever spoken, and only plain
 * conversational sentences. Anything that looks like internals (envelope JSON,
 * tool results) produces an empty spoken form — silence beats speaking an id.
 * The voice speaks without code/markdown syntax, separators, emoji or image links.
 *
 * Delivery is SUMMARY-LENGTH ONLY: a cap is applied at a clean sentence end
 * (Urdu full stop ۔ included) or, failing that, at a word boundary.
 */
public final class SpeechText {

    /** Longest spoken form, in characters. */
    public static final int MAX_SPEAK_CHARS = 480;

    private SpeechText() {
    }

    /**
     * True when the text is agent PLUMBING, not a conversational answer: it
     * starts like a JSON envelope or carries any of the "toolCalls",
     * "toolResults", "draftId" or "toolId" keys.
     */
    public static boolean looksInternal(String raw) {
        if (raw == null) return false;
        String t = raw.trim();
        if (t.isEmpty()) return false;
        // Only the first character after trim counts, so JSON further into the text is caught only
        // by the keys below.
        if (t.charAt(0) == '{' || t.charAt(0) == '[') return true;
        // The keys must appear in double quotes, as in JSON, so prose mentioning toolId is not
        // matched.
        return t.contains("\"toolCalls\"") || t.contains("\"toolResults\"")
                || t.contains("\"draftId\"") || t.contains("\"toolId\"");
    }

    /**
     * Strip markdown/code syntax and emoji WITHOUT translating words: fenced
     * blocks become a space, images drop entirely, links keep their label,
     * inline markers are removed, line prefixes (#, >, -, •) are removed,
     * punctuation runs collapse, and whitespace normalises last.
     */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        // Order matters. Fences go before backticks are dropped, and images before links, since
        // image syntax contains link syntax; otherwise a stray "!label" would remain.
        String s = raw;
        // fenced code blocks → a spoken nothing
        s = stripFences(s);
        // images → nothing
        s = s.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", " ");
        // inline links → label only
        s = s.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
        // inline code: drop the backticks, keep the words
        s = s.replace("`", "");
        // line prefixes: headers / blockquote / leading list bullets (-, •)
        s = s.replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", "");
        s = s.replaceAll("(?m)^\\s*>\\s?", "");
        s = s.replace('|', ' ');                 // table separators
        // A bullet needs whitespace after it, so "-5" at the start of a line keeps its minus sign.
        s = s.replaceAll("(?m)^\\s*[-•]\\s+", "");
        // bare markdown markers (bold/italic) → removed, words kept
        s = s.replace("**", "").replace("__", "").replace("*", "");
        // emoji / symbol blocks → removed (spoken emoji names help nobody)
        s = stripEmoji(s);
        // punctuation and separator runs
        s = s.replaceAll("([.!?…])\\1+", "$1");  // "..." → "."
        // The run collapse above also reduces "……" to a single "…".
        s = s.replaceAll(",{2,}", ",");          // ",," → ","
        s = s.replaceAll("،{2,}", "،");          // Urdu comma runs → one
        // Single hyphens in words like "x-y" are kept.
        s = s.replaceAll("-{2,}", " ");          // bare dash runs ("---") → space
        // Runs last, since the earlier replacements leave extra spaces behind.
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * The exact string to hand the TTS engine: empty for internals/empty text,
     * otherwise the sanitised summary-length prefix.
     *
     * Text longer than {@link #MAX_SPEAK_CHARS} is cut at the last sentence end
     * (ASCII or Urdu ۔) in the second half of the cap; if there is none, it falls
     * back to the last word boundary — never mid-word in the common case.
     */
    public static String spokenForm(String raw) {
        // Internal text is never partially spoken.
        if (looksInternal(raw)) return "";
        String clean = sanitize(raw);
        // The cap is 480. Cutting uses the first 480 characters: a terminator at index 240 or
        // later is kept with it. For example, a last '.' at 300 gives 301 characters.
        if (clean.length() <= MAX_SPEAK_CHARS) return clean;
        String window = clean.substring(0, MAX_SPEAK_CHARS);
        int cut = lastSentenceEnd(window);
        String base;
        if (cut >= window.length() / 2) {
            base = window.substring(0, cut + 1).trim();
        } else {
            int space = window.lastIndexOf(' ');
            // With no space after index 0 this falls back to a hard 480-character cut, even
            // mid-word.
            base = (space > 0 ? window.substring(0, space) : window).trim();
        }
        return base;
    }

    /** Will {@link #spokenForm} shorten this answer? */
    public static boolean wasTruncated(String raw) {
        // Mirrors spokenForm's length test on the same sanitised text.
        if (raw == null || looksInternal(raw)) return false;
        return sanitize(raw).length() > MAX_SPEAK_CHARS;
    }

    /** Index of the last sentence terminator in {@code s} (ASCII or Urdu ۔), or -1. */
    private static int lastSentenceEnd(String s) {
        int idx = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // '…' is not treated as a sentence end here.
            if (c == '۔' || c == '.' || c == '!' || c == '?') idx = i;
        }
        return idx;
    }

    private static String stripFences(String s) {
        StringBuilder b = new StringBuilder();
        int pos = 0;
        int open;
        while ((open = s.indexOf("```", pos)) >= 0) {
            // Each fenced block becomes one space so that the words on either side do not join.
            b.append(s, pos, open).append(' ');
            int close = s.indexOf("```", open + 3);
            // Text after an unclosed fence is dropped rather than spoken.
            if (close < 0) return b.toString();   // unclosed fence → drop the rest
            pos = close + 3;
        }
        b.append(s.substring(pos));
        return b.toString();
    }

    /**
     * Variation selectors, keycap and zero-width joiner are included so that multi-code-point
     * emoji leave no residue.
     */
    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)   // symbols, pictographs, transport…
                || (cp >= 0x2600 && cp <= 0x27BF) // misc symbols / dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF) // arrows & symbols
                || (cp >= 0xFE00 && cp <= 0xFE0F) // variation selectors
                || cp == 0x20E3                   // combining enclosing keycap
                || cp == 0x200D;                  // zero-width joiner
    }

    private static String stripEmoji(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // Steps by code point, because emoji above 0xFFFF are surrogate pairs and a per-char loop
        // would split them.
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            if (!isEmoji(cp)) b.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return b.toString();
    }
}
