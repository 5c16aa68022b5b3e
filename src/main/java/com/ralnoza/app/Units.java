package com.ralnoza.app;

/**
 * Weight units and the unit picker: kilograms per unit for weight codes
 * (KGS, GRM, TON, ...) and the legacy Urdu names, a short label per code.
 */
public class Units {

    public interface PickCb extends UnitUi.PickCb { }

    /** The shown label of a unit code; empty or unknown input comes back as given. */
    public static String shortOf(String code) {
        return code == null ? "" : code.trim();
    }

    /** Kilograms in one unit; -1 when the unit is not a weight. */
    public static double kgFactor(String unit) {
        Double f = CountDerive.weightFactorKg(unit);
        if (f != null) return f;
        if (SkyDb.isKgUnit(unit)) return 1.0;
        if (SkyDb.isGramUnit(unit)) return 0.001;
        if (SkyDb.isTonUnit(unit)) return 1000.0;
        return -1;
    }

    /** qty in kilograms; 0 for a unit that is not a weight. */
    public static double toKg(double qty, String unit) {
        double f = kgFactor(unit);
        return f > 0 ? qty * f : 0;
    }

    public static void pick(MainActivity act, String title, boolean allowNone, PickCb cb) {
        UnitUi.pickUnit(act, title, allowNone, null, cb);
    }
}
