package com.ralnoza.app;

/**
 * Central inventory of legacy manufacturing identifiers: part ids, tables and
 * classes of the old manufacturing module.
 */
public final class MfgLegacyBoundary {
    /** Part id of the legacy manufacturing module. */
    public static final String LEGACY_PART_ID = "manufacturing";

    /** Tag for legacy manufacturing restoration data. */
    public static final String RESTORATION_TAG = "mfg-legacy-v3800";

    /** Part id of the v2 manufacturing module. */
    public static final String V2_PART_ID = "manufacturing_v2";

    /** Legacy production and jobwork tables. */
    public static final String[] LEGACY_TABLES = {
        "rawMaterials", "rawMaterialUsages", "rawMaterialReceipts",
        "productionCostHeads", "productionBatches", "productionBatchMaterials",
        "productionBatchCosts", "bomMaterials", "bomCosts",
        "formulationVersions", "formulationVersionLines",
        "grns", "grnItems", "grnRejections", "grnRejectionItems",
        "jobWorks", "jobWorkItems", "jobWorkReceives", "jobWorkReceiveItems"
    };

    /** Fully qualified names of the legacy manufacturing classes. */
    public static final String[] LEGACY_CLASSES = {
        "com.ralnoza.app.ProductionScr",
        "com.ralnoza.app.BomScr",
        "com.ralnoza.app.FormulationScr",
        "com.ralnoza.app.FormulationFormScr",
        "com.ralnoza.app.Grns",
        "com.ralnoza.app.GrnsScr",
        "com.ralnoza.app.ProdPlan",
        "com.ralnoza.app.ProdVariance",
        "com.ralnoza.app.JobWorkScr",
        "com.ralnoza.app.JobWorkReceiveScr"
    };

    /**
     * The class holds constants only; the private constructor prevents instances.
     */
    private MfgLegacyBoundary() {}
}
