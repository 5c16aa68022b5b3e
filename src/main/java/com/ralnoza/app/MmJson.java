/*
 * Converts between JSON text and plain Java collections, using org.json only to tokenize. parse
 * reads one value with JSONTokener, and fromOrg then rebuilds every JSONObject and JSONArray as a
 * LinkedHashMap or ArrayList. stringify walks maps, collections, arrays, booleans and numbers
 * through write, and quote escapes the strings. copy, copyList and deep clone nested Maps and
 * Lists so callers can edit a record without touching the source. The class holds no state; every
 * method is static.
 */
package com.ralnoza.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain-Java JSON for the record stores: objects read as LinkedHashMap (key order kept), arrays as
 * ArrayList, JSON null as Java null, numbers as Number. stringify is compact and deterministic
 * (insertion order, integral numbers without ".0") because its output is hashed for audit chains.
 */
public final class MmJson {
    private MmJson() {}

    /** Any JSON value; bad input throws. */
    public static Object parse(String json) {
        try {
            // A null argument becomes empty text, so null fails the same way empty input does.
            // Only one value is read from the tokenizer, and text after that value is not
            // examined.
            JSONTokener t = new JSONTokener(json == null ? "" : json);
            Object v = t.nextValue();
            return fromOrg(v);
        } catch (Exception e) {
            // Every failure, including one raised while converting in fromOrg, is rethrown as this
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("bad json", e);
        }
    }

    /** A JSON object; anything else throws. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObj(String json) {
        Object v = parse(json);
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a json object");
        return (Map<String, Object>) v;
    }

    private static Object fromOrg(Object v) throws Exception {
        // The org.json NULL sentinel becomes Java null, so a parsed map can hold a key whose value
        // is null.
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            // Keys are added in the order the JSONObject's key iterator gives them, and the
            // LinkedHashMap keeps that order for stringify.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromOrg(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) l.add(fromOrg(a.get(i)));
            return l;
        }
        // Strings, Booleans and numbers pass through as the tokenizer produced them, for example
        // Integer, Long, Double or BigDecimal.
        return v;
    }

    public static String stringify(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v == JSONObject.NULL) { sb.append("null"); return; }
        // The order of the checks matters: Map is tested before Collection, and org.json
        // containers are converted before the generic cases. Arrays are walked by reflection, so
        // primitive arrays such as int[] also print as JSON arrays.
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key prints as its text and a
                // null key prints as "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
            return;
        }
        if (v instanceof JSONObject || v instanceof JSONArray) {
            // A JSONObject or JSONArray is first converted to plain collections, so it prints by
            // the same rules. If conversion fails, it prints as null.
            try { write(sb, fromOrg(v)); } catch (Exception e) { sb.append("null"); }
            return;
        }
        if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
            return;
        }
        if (v.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(v); i++) {
                if (i > 0) sb.append(',');
                write(sb, Array.get(v, i));
            }
            sb.append(']');
            return;
        }
        if (v instanceof Boolean) { sb.append(v); return; }
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                // NaN and infinities have no JSON form, so they print as null. An integral value
                // below 1e15 in magnitude is cast to long so that no ".0" appears: 12345678.0
                // prints as 12345678 instead of 1.2345678E7, and -0.0 prints as 0. The value 1e15
                // itself falls through to Double's text, 1.0E15.
                if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
                else if (d == Math.floor(d) && Math.abs(d) < 1e15) sb.append((long) d);
                else sb.append(d);
            } else {
                // Integer, Long, BigDecimal and other Number types print through their own
                // toString.
                sb.append(v);
            }
            return;
        }
        // Everything else, including String, is written as a quoted string of its String.valueOf
        // text.
        quote(sb, String.valueOf(v));
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Deep copy: fresh nested maps and lists; null gives an empty map. */
    public static Map<String, Object> copy(Map<String, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are reused as they are. Each value goes through deep, so nested maps and lists are
        // fresh objects.
        if (m != null) for (Map.Entry<String, ?> e : m.entrySet()) out.put(e.getKey(), deep(e.getValue()));
        return out;
    }

    /** Deep copy of a list; null gives an empty list. */
    public static List<Object> copyList(List<?> l) {
        List<Object> out = new ArrayList<>();
        if (l != null) for (Object o : l) out.add(deep(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object deep(Object v) {
        // Nested maps become new LinkedHashMaps with the same keys. Sets, arrays and leaf values
        // are returned as the same reference, not copied.
        if (v instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(e.getKey(), deep(e.getValue()));
            return out;
        }
        // A nested list goes back through copyList, so it becomes a new ArrayList at any depth.
        if (v instanceof List) return copyList((List<?>) v);
        return v;
    }
}
