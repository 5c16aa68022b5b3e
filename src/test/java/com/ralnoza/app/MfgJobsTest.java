package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;

/** Manufacturing, contractor and labour jobs, each reached from MainActivity as a user does. */
public class MfgJobsTest extends AcctTestBase {

    // ---- stock fixtures: materials with opening stock and a product ----
    long mat(String name, double kg, double packPrice) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("packPricePkr", packPrice); v.put("packWeightValue", 50); v.put("packWeightUnit", "کلو");
        v.put("usageUnit", "کلو"); v.put("isActive", 1); v.put("sortOrder", 0); v.put("createdAt", SkyDb.nowIso());
        long id = a.db.insert("rawMaterials", v);
        ContentValues s = new ContentValues();
        s.put("materialId", id); s.put("qtyChange", kg); s.put("adjDate", SkyDb.today()); s.put("createdAt", SkyDb.nowIso());
        a.db.insert("stockAdjustments", s);
        return id;
    }
    long product(String name) {
        ContentValues p = new ContentValues();
        p.put("name", name); p.put("nameUr", name); p.put("unit", "PCS"); p.put("isActive", 1); p.put("isPrivate", 0);
        p.put("sortOrder", 0); p.put("pricePkr", 50);
        return a.db.insert("products", p);
    }

    /** Dashboard → classic dashboard → Manufacturing (V2 hub). */
    void hub() {
        row(t("ui.section.dashboard"));
        button(t("erp.classic.dashboard"), 0);
        button(t("mfg2.title"), 0);
    }

    /** V2: a BOM of Sand 8 kg + Cement 2 kg per 10 blocks, made through the BOM editor. */
    void bom() {
        hub();
        button(t("mfg2.boms"), 0);
        row("Block");
        button(t("mfg2.bom.new"), 0);
        type(t("mfg2.bom.base.output"), "10");
        for (int i = 0; i < 2; i++) {
            if (i > 0) button(t("mfg2.bom.add.line"), 0);
            button(t("mfg2.role.raw"), i); pick(i == 0 ? "Sand" : "Cement");
            type(t("mfg2.bom.qty"), i, i == 0 ? "8" : "2");
        }
        button(t("ui.save.3"), 0);
        assertTrue(toast() + "\n" + screen(), toast().startsWith(t("mfg2.bom.saved")));
    }

    /** V2: a production of the given planned/accepted blocks through preview. */
    void preview(String planned) {
        hub();
        button(t("mfg2.new.production"), 0);
        button(t("mfg2.prod.product"), 0); pick("Block");
        type(t("mfg2.prod.planned"), planned);
        type(t("mfg2.prod.accepted"), planned);
        button(t("mfg2.prod.preview"), 0);
    }

    void v2Setup() {
        Parts.set(ctx(), "manufacturing_v2", true);
        start();
        mat("Sand", 100, 500);
        mat("Cement", 40, 1500);
        product("Block");
    }

    @Test public void v2HubShowsCountsAndButtons() {
        v2Setup();
        hub();
        assertOn(t("mfg2.productions") + ": 0");
        assertOn(t("mfg2.jobwork"));
        assertOn(t("mfg2.settings"));
    }

    @Test public void v2BomVersionAndCostSheet() {
        v2Setup();
        bom();
        assertOn(t("mfg2.bom.base.output") + ": ");
        assertOn("Sand");
        button(t("mfg2.bom.costsheet"), 0);
        // 8 kg sand at 10/kg + 2 kg cement at 30/kg = 140 per 10 blocks
        assertOn(t("mfg2.prod.total.cost") + ": ");
        assertOn(Mfg2Scr.money(14));
    }

    @Test public void v2ProductionPostsWithPreviewAndAShortfallIsRefused() {
        v2Setup();
        bom();
        preview("50");
        assertOn(t("mfg2.prod.required") + ": 40");
        button(t("mfg2.prod.confirm"), 0);
        assertEquals(t("mfg2.prod.confirmed"), toast());
        assertEquals(60, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        // 150 blocks need 120 kg sand: short under the block policy, nothing posted
        preview("150");
        assertOn(t("mfg2.prod.shortfall"));
        button(t("mfg2.prod.confirm"), 0);
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM mfg2Productions WHERE status='posted'"));
        assertEquals(60, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
    }

    @Test public void v2ProductionsListDetailAndReverse() {
        v2Setup();
        bom();
        preview("20");
        button(t("mfg2.prod.confirm"), 0);
        hub();
        button(t("mfg2.productions"), 0);
        assertOn(t("mfg2.prod.accepted") + ": ");
        tap(find("M2P-"));
        type(t("mfg2.prod.reverse.reason"), "wrong batch");
        button(t("mfg2.prod.reverse"), 0);
        ok();
        assertEquals(t("mfg2.prod.reversal.done"), toast());
        assertEquals(100, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
    }

    long supplier(String name) {
        ContentValues v = new ContentValues(); v.put("name", name); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("suppliers", v);
    }
    long customer(String name) {
        ContentValues v = new ContentValues(); v.put("name", name); v.put("createdAt", SkyDb.nowIso());
        return a.db.insert("customers", v);
    }

    @Test public void v2JobWorkIssuesReceivesAndClosesOnTheSuppliersAccount() {
        v2Setup();
        customer("Umar Customer");
        long sup = supplier("Zahid Works");
        hub();
        button(t("mfg2.jobwork"), 0);
        button(t("mfg2.job.new"), 0);
        button(t("mfg2.job.party"), 0);
        // only suppliers are offered: closed-job charges post to the supplier with this id
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        pick("Zahid Works");
        button(t("mfg2.job.finished"), 0); pick("Block");
        type(t("mfg2.job.expected.qty"), "100");
        type(t("mfg2.job.charges"), "2000");
        button(t("mfg2.role.raw"), 0); pick("Sand");
        type(t("mfg2.bom.qty"), "50");
        button(t("ui.save.3"), 0);
        assertTrue(toast().startsWith("JW2-"));
        assertEquals(50, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        button(t("mfg2.job.receipt"), 0);
        type(t("mfg2.job.received"), "100");
        type(t("mfg2.job.returned"), "0");
        button(t("ui.save.3"), 0);
        button(t("mfg2.job.close"), 0);
        ok();
        assertEquals("closed", a.db.one("SELECT status FROM mfg2JobWorks").s("status"));
        assertEquals(2000, a.db.supplierBalance(sup), 0.001);
    }
}
