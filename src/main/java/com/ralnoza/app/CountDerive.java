package com.ralnoza.app;

import java.util.Locale;
import java.util.Map;

/**
 * Derives the quantity in a line's other unit from the quantity entered:
 * through the item's unit pair, through the tile area per piece for area
 * units, through the weight per piece for weight units, or as the quantity
 * itself for PCS. Writes nothing: callers apply the result themselves.
 */
public final class CountDerive {
    private CountDerive() { }

    public static final String AREA = "area", WEIGHT = "weight",
            PAIR = "pair", PCS = "pcs";

    /** Square metres per unit for area units; null when not an area unit. */
    public static Double areaFactorSqm(String unit) {
        if (unit == null) return null;
        String u = unit.trim().toUpperCase(Locale.US);
        if (u.equals("SQM") || u.equals("MTR")) return 1.0;
        if (u.equals("SQFT") || u.equals("FT2")) return 0.09290304;
        if (u.equals("SQYD")) return 0.83612736;
        if (u.equals("SQIN")) return 0.00064516;
        return null;
    }

    /** Kilograms per unit for weight units; null when not a weight unit. */
    public static Double weightFactorKg(String unit) {
        if (unit == null) return null;
        String u = unit.trim().toUpperCase(Locale.US);
        if (u.equals("KGS") || u.equals("KG")) return 1.0;
        if (u.equals("GRM")) return 0.001;
        if (u.equals("TON")) return 1000.0;
        if (u.equals("MG")) return 0.000001;
        if (u.equals("QTL")) return 100.0;
        if (u.equals("LBS") || u.equals("LB")) return 0.45359237;
        if (u.equals("OZ")) return 0.028349523125;
        return null;
    }

    /** A PCS quantity is itself a count. */
    public static boolean isPcsUnit(String unit) {
        return unit != null && unit.trim().equalsIgnoreCase("PCS");
    }

    /** Inputs for one line. */
    public static final class In {
        public double qty;
        public String unit = "";
        public UnitModel.Pair pair;
        public Double tileAreaSqm;   // area per piece in m²
        public Double kgPerPiece;    // weight per piece in kg
    }

    /** derived=false ⇒ nothing to show. */
    public static final class Out {
        public boolean derived;
        public String kind = "";   // AREA | WEIGHT | PAIR | PCS
        public double count;
        public double perPiece;    // AREA/WEIGHT: one piece in the entered unit
        public double exact;       // AREA/WEIGHT: qty / perPiece, before rounding
        public String otherUnit = "";  // PAIR: the converted-to unit
        public double perEntry;    // PAIR: other-unit qty per entered unit
    }

    public static Out derive(In in) {
        Out o = new Out();
        // A null input or a non-positive qty returns derived=false.
        if (in == null || in.qty <= 0) return o;
        String unit = in.unit == null ? "" : in.unit.trim();
        UnitModel.Pair pair = in.pair;
        // An empty unit is read as the pair's primary, matching the fallback in line().
        if (unit.isEmpty() && pair != null) unit = pair.primary;
        // Unit pair first; a PCS entry is never converted across the pair.
        if (pair != null && pair.hasSecondary() && !isPcsUnit(unit)
                && UnitModel.factorToPrimary(pair, unit) != null) {
            String other = unit.equalsIgnoreCase(pair.primary)
                    ? pair.secondary : pair.primary;
            Double ofPrimary = UnitModel.toPrimary(pair, in.qty, unit);
            Double qOther = ofPrimary == null ? null
                    : UnitModel.fromPrimary(pair, ofPrimary, other);
            if (qOther != null) {
                o.derived = true;
                o.kind = PAIR;
                o.count = qOther;
                o.otherUnit = other;
                // This is the other-unit quantity for each entered unit. For example, 6 BOX → 48
                // PCS gives 8.
                o.perEntry = o.count / in.qty;
                return o;
            }
        }
        Double af = areaFactorSqm(unit);
        if (af != null && in.tileAreaSqm != null && in.tileAreaSqm > 0) {
            // The piece's area is expressed in the entered unit. For example, 0.36 m² / 0.09290304
            // ≈ 3.875 SQFT per piece.
            o.perPiece = in.tileAreaSqm / af;
            o.exact = in.qty / o.perPiece;
            // Area rounds up to whole pieces. The 1e-9 keeps float residue from pushing an exact
            // count up by one, so 100 SQFT / 3.875 = 25.806 gives 26, while 25.0000000001 stays
            // 25.
            o.count = Math.ceil(o.exact - 1e-9);
            o.derived = true;
            o.kind = AREA;
            return o;
        }
        Double wf = weightFactorKg(unit);
        if (wf != null && in.kgPerPiece != null && in.kgPerPiece > 0) {
            o.perPiece = in.kgPerPiece / wf;
            o.exact = in.qty / o.perPiece;
            // Weight rounds to the nearest piece. For example, 26 KG at 2.5 kg per piece gives
            // 10.4, which becomes 10.
            o.count = Math.round(o.exact);
            o.derived = true;
            o.kind = WEIGHT;
            return o;
        }
        // A PCS quantity is its own count.
        if (isPcsUnit(unit)) {
            o.derived = true;
            o.kind = PCS;
            o.count = in.qty;
            return o;
        }
        return o;
    }

    /** One-line description of the derivation, e.g. "qty UNIT ÷ perPiece = exact ≈ count";
     *  empty when nothing was derived or for PCS. */
    public static String line(Out o, In in) {
        if (o == null || !o.derived || in == null) return "";
        String cur = in.unit != null && !in.unit.trim().isEmpty() ? in.unit.trim()
                : in.pair != null ? in.pair.primary : "";
        if (AREA.equals(o.kind) || WEIGHT.equals(o.kind)) {
            String head = UnitModel.trim(in.qty, 4) + " " + cur + " ÷ "
                    + UnitModel.trim(o.perPiece, 4) + " = " + UnitModel.trim(o.exact, 4);
            // Show the rounded count only when rounding changed it.
            if (Math.abs(o.count - o.exact) > 1e-9)
                head += " ≈ " + UnitModel.trim(o.count, 4);
            return head;
        }
        if (PAIR.equals(o.kind)) {
            // Factors of 1 or more are shown as multiplication. Smaller ones are shown as division
            // by the reciprocal, so 2 at 0.5 reads "2 … ÷ 2".
            if (o.perEntry >= 1) {
                return UnitModel.trim(in.qty, 4) + " " + cur + " × "
                        + UnitModel.trim(o.perEntry, 4) + " = "
                        + UnitModel.trim(o.count, 4) + " " + o.otherUnit;
            }
            // The guard keeps a zero perEntry from dividing by zero.
            double back = o.perEntry > 0 ? 1 / o.perEntry : 0;
            return UnitModel.trim(in.qty, 4) + " " + cur + " ÷ "
                    + UnitModel.trim(back, 4) + " = "
                    + UnitModel.trim(o.count, 4) + " " + o.otherUnit;
        }
        // PCS is derived but shows no line.
        return "";
    }

    /** Gathers the derivation inputs for one product row: its unit pair,
     *  tile area per piece and weight per piece. Absent facts stay null. */
    public static In inputsFor(TileCore tile, ItemLibrary lib, SkyDb.Row p) {
        In in = new In();
        if (p == null) return in;
        in.pair = UnitModel.pairOf(p);
        if (tile != null) {
            Map<String, Object> bank = tile.specFor(String.valueOf(p.id));
            Map<String, Object> area = TileCore.areaPerPiece(bank == null ? null : TileCore.mapOf(bank.get("tileSpec")));
            if (area != null) in.tileAreaSqm = TileCore.num(area.get("sqm"));
        }
        if (lib != null) {
            String libId = p.s("libraryId");
            Map<String, Object> sku = libId == null || libId.isEmpty() ? null : lib.skuById(libId);
            if (sku != null) {
                double wpb = MmCore.dbl(sku.get("weightKgPerBox"));
                double piecesPerBox = MmCore.dbl(sku.get("packQtyPcs"));
                // For example, a 24 kg box of 8 pieces gives 3 kg per piece. Without both values
                // positive, weight derivation stays off.
                if (wpb > 0 && piecesPerBox > 0) in.kgPerPiece = wpb / piecesPerBox;
            }
        }
        return in;
    }
}
