package com.ralnoza.app.aiagent.core;

import com.ralnoza.app.aiagent.bridge.AgentBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brochure review: a checklist of the products found in a brochure manifest,
 * each drafted through the createItemDraft tool (or skipped) one line at a time.
 * The brochure's packing numbers are carried into the draft's note.
 */
public final class LibraryReview {

    public static final String PENDING = "pending";
    public static final String DRAFTED = "drafted";
    public static final String EXISTS = "exists";
    public static final String SKIPPED = "skipped";

    /** One reviewed product. user* = operator-typed fill-ins for blank brochure numbers. */
    public static final class Entry {
        public final JSONObject item;
        public String state = PENDING;
        public String draftId = "";
        public String error = "";
        public Integer userPieces;
        public Double userCoverageSqFt;

        Entry(JSONObject item) { this.item = item; }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final String sourceUrl;

    public LibraryReview(JSONObject manifest) {
        // A null manifest yields an empty source and no entries, so every index-based accessor
        // will throw.
        this.sourceUrl = manifest != null ? manifest.optString("sourceUrl", "") : "";
        JSONArray items = manifest == null ? null : manifest.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Non-object array elements are dropped, so entry indices can differ from positions in
            // the manifest's items array.
            if (it != null) entries.add(new Entry(it));
        }
    }

    public String sourceUrl() { return sourceUrl; }
    public int size() { return entries.size(); }
    public Entry entry(int i) { return entries.get(i); }

    // ---- brochure facts (null = brochure didn't print it) ----

    private static Integer intOrNull(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null; a non-numeric value such as the
        // string "12" also yields null, so it counts as not printed.
        if (o == null || o.isNull(key)) return null;
        Object v = o.opt(key);
        // intValue truncates, so 12.7 becomes 12.
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    private static Double dblOrNull(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return null;
        Object v = o.opt(key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    private static String strOrEmpty(JSONObject o, String key) {
        // Whitespace-only values trim to "", which displayName then elides.
        return (o == null || o.isNull(key)) ? "" : o.optString(key, "").trim();
    }

    public String brand(int i) { return strOrEmpty(entries.get(i).item, "brand"); }
    public String designName(int i) { return strOrEmpty(entries.get(i).item, "name"); }
    public String size(int i) { return strOrEmpty(entries.get(i).item, "size"); }
    public String articleCode(int i) { return strOrEmpty(entries.get(i).item, "articleCode"); }

    public Integer brochurePieces(int i) { return intOrNull(entries.get(i).item, "piecesPerBox"); }
    public Double brochureCoverageSqFt(int i) { return dblOrNull(entries.get(i).item, "coverageSqFt"); }
    public Double brochureCoverageM2(int i) { return dblOrNull(entries.get(i).item, "coverageM2"); }

    /** Brochure value, else the operator's fill-in, else null (still unknown). */
    public Integer effPieces(int i) {
        Integer br = brochurePieces(i);
        // A printed brochure value always wins; the operator's fill-in is read only when the
        // brochure left it blank.
        return br != null ? br : entries.get(i).userPieces;
    }
    public Double effCoverageSqFt(int i) {
        Double br = brochureCoverageSqFt(i);
        return br != null ? br : entries.get(i).userCoverageSqFt;
    }

    /** True when no packing fact (pieces, sq ft or m² coverage) is known at all. */
    public boolean packingMissing(int i) {
        // m² coverage has no operator fill-in, so only the brochure can supply it.
        return effPieces(i) == null && effCoverageSqFt(i) == null && brochureCoverageM2(i) == null;
    }

    /** "Brand Name Size Code" with blanks elided — what becomes the draft name. */
    public String displayName(int i) {
        StringBuilder sb = new StringBuilder();
        for (String p : new String[]{brand(i), designName(i), size(i), articleCode(i)}) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    private static String fmt(double v) {
        // Whole values drop the ".0": 12.0 gives "12" and 12.5 gives "12.5". Infinity is excluded
        // because the long cast would turn it into Long.MAX_VALUE; NaN fails the equality and
        // prints as "NaN".
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /** The draft note: brochure source plus the size, packing and coverage specs. */
    public String note(int i) {
        StringBuilder n = new StringBuilder();
        n.append("بروش درآمد — ماخذ: ").append(sourceUrl);
        n.append(" | سائز: ").append(size(i).isEmpty() ? "دستیاب نہیں" : size(i));
        Integer pc = brochurePieces(i);
        if (pc != null) {
            n.append(" | فی ڈبہ: ").append(pc).append(" پیس (بروش)");
        } else if (entries.get(i).userPieces != null) {
            n.append(" | فی ڈبہ: ").append(entries.get(i).userPieces).append(" پیس (صارف)");
        } else {
            n.append(" | فی ڈبہ: دستیاب نہیں");
        }
        Double cs = brochureCoverageSqFt(i);
        Double cm = brochureCoverageM2(i);
        // Coverage priority is brochure sq ft, then brochure m², then the operator's sq ft, so a
        // fill-in is ignored whenever either brochure figure exists.
        if (cs != null) {
            n.append(" | کوریج: ").append(fmt(cs)).append(" مربع فٹ (بروش)");
        } else if (cm != null) {
            n.append(" | کوریج: ").append(fmt(cm)).append(" مربع میٹر (بروش)");
        } else if (entries.get(i).userCoverageSqFt != null) {
            n.append(" | کوریج: ").append(fmt(entries.get(i).userCoverageSqFt))
                    .append(" مربع فٹ (صارف)");
        } else {
            n.append(" | کوریج: دستیاب نہیں");
        }
        if (!articleCode(i).isEmpty()) n.append(" | آرٹیکل کوڈ: ").append(articleCode(i));
        return n.toString();
    }

    /** createItemDraft args for item i. */
    public JSONObject draftArgs(int i) throws Exception {
        JSONObject a = new JSONObject();
        a.put("name", displayName(i));
        a.put("kind", "product");
        a.put("unit", "pcs");
        if (!articleCode(i).isEmpty()) a.put("code", articleCode(i));
        a.put("note", note(i));
        return a;
    }

    /** Drive createItemDraft for one pending line. Returns the tool result (null on tool
     *  failure) and moves the entry to DRAFTED / EXISTS / (error, stays pending). */
    public JSONObject confirm(AgentBridge bridge, int i) {
        Entry e = entries.get(i);
        // Only pending lines are sent; a failed attempt sets error but leaves the line pending so
        // it can be retried.
        if (!PENDING.equals(e.state)) return null;
        try {
            JSONObject r = bridge.executeTool("createItemDraft", draftArgs(i));
            if (r == null) { e.error = "tool-failed"; return null; }
            // "exists" is checked first, so it wins even if the result also carries a draftId.
            if (r.optBoolean("exists", false)) { e.state = EXISTS; return r; }
            String id = r.optString("draftId", "");
            if (!id.isEmpty()) { e.state = DRAFTED; e.draftId = id; return r; }
            // With neither flag nor id, the line stays pending and the non-null result is still
            // returned.
            e.error = r.optString("error", "tool-failed");
            return r;
        } catch (Exception ex) { e.error = "tool-failed"; return null; }
    }

    public void skip(int i) {
        Entry e = entries.get(i);
        // Skipping only applies to pending lines; drafted or existing lines are never changed
        // back.
        if (PENDING.equals(e.state)) e.state = SKIPPED;
    }

    public int countState(String state) {
        int n = 0;
        for (Entry e : entries) if (state.equals(e.state)) n++;
        return n;
    }
}
