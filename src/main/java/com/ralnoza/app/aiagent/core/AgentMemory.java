/*
 * Keeps two kinds of JSON state in a key-value TextStore: a bounded chat history and a bounded
 * list of from→to word corrections. Conversation arrays pass through trimConversation on every
 * save and every load, so stored and restored history stays within the caps and starts with a user
 * turn. Correction phrases are parsed by parseCorrection into a pair and checked by valid. The
 * pair is merged with upsertAlias, persisted with saveAliases, and rendered by contextNote into
 * one Urdu guidance line. All methods are static and hold no state; callers own the store and the
 * arrays.
 */
package com.ralnoza.app.aiagent.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AgentMemory — PURE LOGIC (no android.*; persistence goes through the
 * [TextStore] shim below).
 *
 * FEATURE A — conversation memory: we keep the recent conversation
 *   (clipped) so follow-ups ("yes do it", "now August") can resolve
 *   against context.
 *
 * FEATURE D — adaptive alias / "teach me" memory: when the user corrects a
 *   recognition ("X nahin Y kaho"), we parse the (from, to) pair, store it,
 *   and build a guidance line ([contextNote]) listing the learned words.
 */
public final class AgentMemory {
    private AgentMemory() {}

    // ===== Storage keys =====
    public static final String PREF_CONV = "aiagent.memory.conv";
    public static final String PREF_ALIASES = "aiagent.memory.aliases";

    /** localStorage-like adapter so this stays platform-free. */
    public interface TextStore {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    /**
     * MAX_MESSAGES limits the count first and MAX_CHARS then limits the serialized length of what
     * remains; MAX_ALIASES is enforced only in upsertAlias.
     */
    public static final int MAX_MESSAGES = 40;
    public static final int MAX_CHARS = 60000;
    public static final int MAX_ALIASES = 50;

    // ===== FEATURE A — trimConversation =====
    public static JSONArray trimConversation(JSONArray msgs) {
        JSONArray src = msgs == null ? new JSONArray() : msgs;
        // 1) hard message cap
        JSONArray trimmed = new JSONArray();
        // Keeps the last 40 entries, so 55 messages give start 15. Non-object entries are dropped,
        // and each kept one is deep-copied so later trimming never touches the caller's objects.
        int start = Math.max(0, src.length() - MAX_MESSAGES);
        for (int i = start; i < src.length(); i++) {
            JSONObject m = src.optJSONObject(i);
            if (m != null) trimmed.put(copy(m));
        }
        // 2) size cap from the oldest end
        while (trimmed.length() > 1 && trimmed.toString().length() > MAX_CHARS) {
            JSONArray smaller = new JSONArray();
            for (int i = 1; i < trimmed.length(); i++) smaller.put(trimmed.optJSONObject(i));
            trimmed = smaller;
        }
        // 3) a valid history must START with a user turn — never lead with a
        //    dangling assistant turn
        while (trimmed.length() > 0) {
            JSONObject first = trimmed.optJSONObject(0);
            if (first != null && "user".equals(first.optString("role", ""))) break;
            JSONArray next = new JSONArray();
            for (int i = 1; i < trimmed.length(); i++) next.put(trimmed.optJSONObject(i));
            trimmed = next;
        }
        return trimmed;
    }

    /**
     * Trimming before serializing means the stored string already meets every cap.
     */
    public static String serializeConversation(JSONArray msgs) {
        return trimConversation(msgs).toString();
    }

    /**
     * Blank, malformed or non-array input all yield an empty array instead of an exception. Valid
     * input is trimmed again, so a stored value that exceeds the caps still loads within limits.
     */
    public static JSONArray parseConversation(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new JSONArray();
        try {
            return trimConversation(new JSONArray(raw));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * A null store turns save and clear into no-ops, and makes load return an empty array.
     */
    public static void saveConversation(TextStore store, JSONArray msgs) {
        if (store != null) store.put(PREF_CONV, serializeConversation(msgs));
    }

    public static JSONArray loadConversation(TextStore store) {
        return parseConversation(store == null ? null : store.get(PREF_CONV));
    }

    public static void clearConversation(TextStore store) {
        if (store != null) store.remove(PREF_CONV);
    }

    // ===== FEATURE D — alias parsing (Unicode escapes for the Urdu markers) =====

    // punctuation stripped from both ends of a phrase
    private static final String PUNCT = "،۔,.:؛!؟?\"'«»()";

    /**
     * Non-breaking spaces become spaces and whitespace runs collapse to one. PUNCT characters are
     * then peeled off both ends with a re-trim after each, so "« hi »" becomes "hi". Null gives
     * "".
     */
    public static String norm(String s) {
        if (s == null) return "";
        String x = s.replace('\u00a0', ' ').trim().replaceAll("\\s+", " ");
        while (!x.isEmpty() && PUNCT.indexOf(x.charAt(0)) >= 0) {
            x = x.substring(1).trim();
        }
        while (!x.isEmpty() && PUNCT.indexOf(x.charAt(x.length() - 1)) >= 0) {
            x = x.substring(0, x.length() - 1).trim();
        }
        return x;
    }

    // \u06a9\u0627 \u0645\u0637\u0644\u0628 (ka matlab) — the canonical separator
    private static final String SEP_MATLAB = "\u06a9\u0627 \u0645\u0637\u0644\u0628";

    /** returns new String[]{from, to} or null if not a correction */
    public static String[] parseCorrection(String raw) {
        // The three phrasings are tried in order, and the first whose marker appears decides the
        // result. Input longer than 90 chars after whitespace collapse is rejected outright.
        if (raw == null) return null;
        String u = raw.trim().replaceAll("\\s+", " ");
        if (u.isEmpty() || u.length() > 90) return null;
        // pattern 1: A means B   (A ka matlab B [\u06c1\u06d2])
        int mi = u.indexOf(SEP_MATLAB);
        // mi > 0 requires text before the separator. After it, a trailing two-character copula
        // word is removed together with its leading space, hence length - 3; a to-side that is
        // only that word becomes "" and valid rejects it.
        if (mi > 0) {
            String from = norm(u.substring(0, mi));
            String to = norm(u.substring(mi + SEP_MATLAB.length()));
            if (to.endsWith(" \u06c1\u06d2")) to = norm(to.substring(0, to.length() - 3));
            else if (to.equals("\u06c1\u06d2")) to = "";
            return valid(from, to);
        }
        // pattern 2: "A ko B kehte hain"
        String ending = "\u06a9\u06c1\u062a\u06d2 \u06c1\u06cc\u06ba"; // kehtay hain
        // ki + 4 skips the space, the two-letter ko marker and the following space. If the ending
        // matches but no ko marker with text before it is found, null is returned and pattern 3 is
        // never tried.
        if (u.endsWith(ending)) {
            String mid = norm(u.substring(0, u.length() - ending.length()));
            int ki = mid.indexOf(" \u06a9\u0648 "); // ko
            if (ki > 0) return valid(norm(mid.substring(0, ki)), norm(mid.substring(ki + 4)));
            return null;
        }
        // pattern 3: "X nahin Y [kaho|likho|kahein]" — split on the FIRST
        //            \u0646\u06c1\u06cc\u06ba (nahin). Unicode escapes so the
        //            Urdu source is encoding-proof.
        int ni = u.indexOf("\u0646\u06c1\u06cc\u06ba");
        // ni > 0 again requires at least one word before the nahin marker.
        if (ni > 0) {
            return newNahin(u, ni);
        }
        return null;
    }

    /** pattern 3 split on the nahin index: fromToks = the 1..3 pre-nahin
     *  words, toToks = the 1..4 post-nahin words minus a trailing
     *  kaho/likho/kahein verb, and never more than 7 total words. */
    private static String[] newNahin(String u, int ni) {
        String nahin = "\u0646\u06c1\u06cc\u06ba";
        // The input is already whitespace-collapsed, so splitting on single spaces gives the
        // words. The post side is normalized first so that trailing punctuation does not count as
        // a word.
        String[] pre = u.substring(0, ni).trim().split(" ");
        String postRaw = u.substring(ni + nahin.length());
        String[] post = norm(postRaw).isEmpty() ? new String[0] : norm(postRaw).split(" ");
        // For example, 3 words before and 4 after give 3+4+1 = 8 and are rejected, where the +1 is
        // the nahin word itself. The counts are taken before the verb is dropped.
        if (pre.length < 1 || pre.length > 3) return null;
        if (post.length < 1 || post.length > 4) return null;
        if (pre.length + post.length + 1 > 7) return null;
        // drop a trailing verb from the to-side (kaho/likho/kahein)
        String lastTo = post[post.length - 1];
        String[] verbs = {"\u06a9\u06c1\u0648", "\u0644\u06a9\u06be\u0648", "\u06a9\u06c1\u06cc\u06ba"};
        for (String verb : verbs) {
            if (lastTo.equals(verb)) {
                if (post.length == 1) return null;
                String[] trim = new String[post.length - 1];
                System.arraycopy(post, 0, trim, 0, trim.length);
                post = trim;
                break;
            }
        }
        // The words are rejoined with single spaces and normalized again, which strips punctuation
        // stuck to the edge words.
        StringBuilder from = new StringBuilder(), to = new StringBuilder();
        for (String word : pre) { if (from.length() > 0) from.append(' '); from.append(word); }
        for (String word : post) { if (to.length() > 0) to.append(' '); to.append(word); }
        return valid(norm(from.toString()), norm(to.toString()));
    }

    /**
     * The same gate serves parsed corrections and loaded entries: both sides non-empty, each at
     * most 40 chars, not equal, and neither containing the case-sensitive substring "http".
     */
    private static String[] valid(String from, String to) {
        if (from.isEmpty() || to.isEmpty()) return null;
        if (from.length() > 40 || to.length() > 40) return null;
        if (from.equals(to)) return null;
        // never learn literal urls
        if (from.contains("http") || to.contains("http")) return null;
        return new String[] {from, to};
    }

    /**
     * The list is rebuilt from raw JSON, and each entry is normalized and re-validated;
     * non-objects and invalid pairs are skipped. A parse failure returns whatever was collected,
     * so a malformed outer array gives an empty list. Duplicate from values are kept as they are.
     */
    public static JSONArray parseAliases(String raw) {
        JSONArray out = new JSONArray();
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONArray list = new JSONArray(raw);
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.optJSONObject(i);
                if (e == null) continue;
                String from = norm(e.optString("from", "")), to = norm(e.optString("to", ""));
                String[] chk = valid(from, to);
                if (chk == null) continue;
                JSONObject one = new JSONObject();
                one.put("from", chk[0]); one.put("to", chk[1]);
                out.put(one);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** upsert an alias; newest last, oldest dropped beyond MAX_ALIASES */
    public static JSONArray upsertAlias(JSONArray existing, String from, String to) {
        // Every entry with a different from is copied across, so a repeated from moves to the end
        // with its new to. from must be non-null, because from.equals would throw.
        JSONArray next = new JSONArray();
        if (existing != null) {
            for (int i = 0; i < existing.length(); i++) {
                JSONObject e = existing.optJSONObject(i);
                if (e != null && !from.equals(e.optString("from", ""))) next.put(copy(e));
            }
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("from", from);
            entry.put("to", to);
        } catch (Exception ignored) {}
        next.put(entry);
        // Entries are removed from the front, so the oldest go first: 50 stored entries plus a new
        // from give 51, and the first one drops.
        while (next.length() > MAX_ALIASES) {
            JSONArray smaller = new JSONArray();
            for (int i = 1; i < next.length(); i++) smaller.put(next.optJSONObject(i));
            next = smaller;
        }
        return next;
    }

    /**
     * Returns a new array and leaves the input unchanged. Matching is exact equality on the stored
     * from, and from must be non-null.
     */
    public static JSONArray removeAlias(JSONArray list, String from) {
        JSONArray next = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.optJSONObject(i);
                if (e != null && !from.equals(e.optString("from", ""))) next.put(copy(e));
            }
        }
        return next;
    }

    /**
     * Returns the first exact match's to, which is "" when the entry has no to field; null means
     * no entry matched.
     */
    public static String findAlias(JSONArray list, String from) {
        if (list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e != null && from.equals(e.optString("from", ""))) {
                return e.optString("to", "");
            }
        }
        return null;
    }

    public static JSONArray loadAliases(TextStore store) {
        return parseAliases(store == null ? null : store.get(PREF_ALIASES));
    }

    public static void saveAliases(TextStore store, JSONArray list) {
        // A null list is written as "[]", so the next load yields an empty list.
        if (store != null) store.put(PREF_ALIASES, list == null ? "[]" : list.toString());
    }

    /** Urdu guidance line listing the learned words: «X» means «Y»; ... */
    public static String contextNote(JSONArray list) {
        // Null or empty gives "", so callers can skip the note. Otherwise a fixed Urdu header is
        // followed by one «from» ka matlab «to» clause per entry, joined by an Arabic semicolon
        // and closed by a full stop.
        if (list == null || list.length() == 0) return "";
        // Urdu: Unicode escapes keep this file pure ASCII (encoding-proof).
        StringBuilder sb = new StringBuilder();
        sb.append("\u0627\u0633 \u0641\u0631\u0645 \u06a9\u06d2 \u0633\u06cc\u06a9\u06be\u06d2 \u06c1\u0648\u0626\u06d2 \u0627\u0644\u0641\u0627\u0638 \u2014 ");
        sb.append("\u0635\u0627\u0631\u0641 \u06a9\u06cc \u0633\u06a9\u06be\u0627\u0626\u06cc \u06c1\u0648\u0626\u06cc \u0627\u0635\u0644\u0627\u062d\u0627\u062a\u060c ");
        sb.append("\u06c1\u0645\u06cc\u0634\u06c1 \u0627\u0646\u06c1\u06cc \u067e\u0631 \u0639\u0645\u0644 \u06a9\u0631\u06cc\u06ba: ");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e == null) continue;
            if (i > 0) sb.append("\u061b ");
            sb.append("\u00ab").append(e.optString("from", "")).append("\u00bb ");
            sb.append("\u06a9\u0627 \u0645\u0637\u0644\u0628 \u00ab"); // ka matlab
            sb.append(e.optString("to", "")).append("\u00bb \u06c1\u06d2");
        }
        sb.append("\u06d4");
        return sb.toString();
    }

    /**
     * Deep copy made by a JSON round-trip; if that throws, the original object is returned, so the
     * result is not always independent.
     */
    private static JSONObject copy(JSONObject in) {
        try {
            return new JSONObject(in.toString());
        } catch (Exception ignored) {
            return in;
        }
    }
}
