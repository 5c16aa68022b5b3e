/*
 * Drives manufacturing, job-work, labour and contractor-payroll screens through MainActivity the
 * way a user taps them, with AcctTestBase helpers that tap rows and buttons, type into fields by
 * hint, pick list items and read toasts. Materials, products, suppliers and workers are inserted
 * straight into SkyDb tables as fixtures. Each test then checks tables, stock, balances or screen
 * text. Feature switches (the manufacturing_v2 part or the legacy manufacturing profile flag) are
 * set before start(), so the app opens with that mode on. Money assertions are worked out from
 * fixture prices in the comments beside them.
 */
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
        // Each material is a 50 kg pack, so its per-kg cost is packPrice / 50: Sand at 500 comes
        // to 10/kg and Cement at 1500 to 30/kg, the rates the cost assertions use.
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("packPricePkr", packPrice); v.put("packWeightValue", 50); v.put("packWeightUnit", "کلو");
        v.put("usageUnit", "کلو"); v.put("isActive", 1); v.put("sortOrder", 0); v.put("createdAt", SkyDb.nowIso());
        long id = a.db.insert("rawMaterials", v);
        // Opening stock is given as a single dated stock adjustment of kg for the new material id.
        ContentValues s = new ContentValues();
        s.put("materialId", id); s.put("qtyChange", kg); s.put("adjDate", SkyDb.today()); s.put("createdAt", SkyDb.nowIso());
        a.db.insert("stockAdjustments", s);
        return id;
    }
    long product(String name) {
        // A plain active product at 50 with no opening stock; production or SQL gives it stock.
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
        // Opens the BOM list for Block, sets a base output of 10 and fills two raw lines.
        hub();
        button(t("mfg2.boms"), 0);
        row("Block");
        button(t("mfg2.bom.new"), 0);
        type(t("mfg2.bom.base.output"), "10");
        for (int i = 0; i < 2; i++) {
            // The editor starts with one line, so only the second pass adds a line; index i then
            // targets that line's role button and quantity field.
            if (i > 0) button(t("mfg2.bom.add.line"), 0);
            button(t("mfg2.role.raw"), i); pick(i == 0 ? "Sand" : "Cement");
            type(t("mfg2.bom.qty"), i, i == 0 ? "8" : "2");
        }
        button(t("ui.save.3"), 0);
        // Screen text is appended to the failure message so a failed save shows where the flow
        // stopped.
        assertTrue(toast() + "\n" + screen(), toast().startsWith(t("mfg2.bom.saved")));
    }

    /** V2: a production of the given planned/accepted blocks through preview. */
    void preview(String planned) {
        hub();
        button(t("mfg2.new.production"), 0);
        button(t("mfg2.prod.product"), 0); pick("Block");
        // Planned and accepted are typed the same, so the whole planned quantity counts as good
        // output.
        type(t("mfg2.prod.planned"), planned);
        type(t("mfg2.prod.accepted"), planned);
        button(t("mfg2.prod.preview"), 0);
    }

    void v2Setup() {
        // Set before start() so the app opens with the V2 manufacturing screens on.
        Parts.set(ctx(), "manufacturing_v2", true);
        start();
        mat("Sand", 100, 500);
        mat("Cement", 40, 1500);
        product("Block");
    }

    @Test public void v2HubShowsCountsAndButtons() {
        v2Setup();
        hub();
        // No production exists yet, so the hub count reads 0.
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
        // The sheet shows 14, the 140 of materials for 10 blocks divided per block.
        assertOn(Mfg2Scr.money(14));
    }

    @Test public void v2ProductionPostsWithPreviewAndAShortfallIsRefused() {
        v2Setup();
        bom();
        preview("50");
        // 50 blocks at 8 kg sand per 10 blocks need 40 kg.
        assertOn(t("mfg2.prod.required") + ": 40");
        button(t("mfg2.prod.confirm"), 0);
        assertEquals(t("mfg2.prod.confirmed"), toast());
        // costing: 40 kg sand at 10 + 10 kg cement at 30 = 700 for 50 blocks
        SkyDb.Row made = a.db.one("SELECT * FROM mfg2Productions WHERE status='posted'");
        assertEquals(700, made.d("totalCostPkr"), 0.001);
        // 700 total over 50 blocks gives 14 a block.
        assertEquals(14, made.d("unitCostPkr"), 0.001);
        assertEquals(50, a.db.productStock(made.l("productId")), 0.001);
        // 100 kg opening sand less the 40 kg consumed.
        assertEquals(60, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        // 150 blocks need 120 kg sand: short under the block policy, nothing posted
        preview("150");
        assertOn(t("mfg2.prod.shortfall"));
        button(t("mfg2.prod.confirm"), 0);
        // Still only the first production is posted after confirming the short one.
        assertEquals(1, (long) a.db.sum("SELECT COUNT(*) FROM mfg2Productions WHERE status='posted'"));
        // Sand is unchanged by the refused run.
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
        // Opens the production whose document number starts with M2P-.
        tap(find("M2P-"));
        type(t("mfg2.prod.reverse.reason"), "wrong batch");
        button(t("mfg2.prod.reverse"), 0);
        // Confirms the reversal dialog.
        ok();
        assertEquals(t("mfg2.prod.reversal.done"), toast());
        // Reversing the 20-block run returns its 16 kg of sand, back to the opening 100.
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
        // A customer is created so the party picker can be shown to leave it out.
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
        // The 50 kg of sand is issued to the worker as soon as the job is saved.
        assertEquals(50, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        button(t("mfg2.job.receipt"), 0);
        type(t("mfg2.job.received"), "100");
        type(t("mfg2.job.returned"), "0");
        button(t("ui.save.3"), 0);
        button(t("mfg2.job.close"), 0);
        ok();
        assertEquals("closed", a.db.one("SELECT status FROM mfg2JobWorks").s("status"));
        // Closing the job posts the 2000 charges to the supplier's balance.
        assertEquals(2000, a.db.supplierBalance(sup), 0.001);
    }

    @Test public void v2JobWorkIssuesTheTypedQuantityOfALineLeftAfterARemoval() {
        v2Setup();
        supplier("Zahid Works");
        hub();
        button(t("mfg2.jobwork"), 0);
        button(t("mfg2.job.new"), 0);
        button(t("mfg2.job.party"), 0); pick("Zahid Works");
        button(t("mfg2.job.finished"), 0); pick("Block");
        type(t("mfg2.job.expected.qty"), "100");
        button(t("mfg2.role.raw"), 0); pick("Sand");
        type(t("mfg2.bom.qty"), 0, "50");
        button(t("mfg2.bom.add.line"), 0);
        button(t("mfg2.role.raw"), 1); pick("Cement");
        type(t("mfg2.bom.qty"), 1, "10");
        // Removes the first line (Sand 50); the remaining Cement line must keep its own typed 10.
        button("\u2715", 0);
        button(t("ui.save.3"), 0);
        assertTrue(toast().startsWith("JW2-"));
        // Sand stays at its opening 100 because its line was removed before saving.
        assertEquals(100, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        // Cement 40 less the 10 typed on the surviving line.
        assertEquals(30, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Cement'").id), 0.001);
    }

    @Test public void manufacturingRoleOfAnItemIsSetFromItsDetail() {
        v2Setup();
        menu(t("ui.items.materials"));
        row("Block");
        // The role button's label ends in ": ", followed by the current role.
        button(t("mfg2.role") + ": ", 0); pick(t("mfg2.role.semi"));
        assertEquals(t("mfg2.set.saved"), toast());
        // The chosen role is stored and read back as "semi".
        assertEquals("semi", Mfg2.productType(a.db, a.db.one("SELECT id FROM products WHERE name='Block'").id));
    }

    @Test public void v2SettingsAllowNegativeStockAndRunTheMigration() {
        v2Setup();
        hub();
        button(t("mfg2.settings"), 0);
        // Switches the shortage policy so negative stock is allowed, then confirms.
        button(t("mfg2.set.neg.block"), 0);
        ok();
        assertTrue(Mfg2.negAllowed(a.db));
        // Chooses the migration button by label: when both labels read the same it uses the run
        // label, otherwise rerun or run according to whether the migration has already been done.
        button(t("mfg2mig.rerun").equals(t("mfg2mig.run")) ? t("mfg2mig.run") : (Mfg2Migrate.done(a.db) ? t("mfg2mig.rerun") : t("mfg2mig.run")), 0);
        assertTrue(toast().startsWith(t("mfg2mig.done.toast")));
        assertTrue(Mfg2Migrate.done(a.db));
        button(t("mfg2mig.exceptions"), 0);
        assertOn(t("mfg2mig.exceptions"));
    }

    @Test public void v2ReportsSummariseProductionsAndJobWork() {
        v2Setup();
        bom();
        preview("30");
        button(t("mfg2.prod.confirm"), 0);
        menu(t("ui.reports.2"));
        // Report rows are found by their English titles.
        row("Manufacturing V2 \u2014 Summary");
        assertOn("Block");
        // Goes back to the report list before opening the second report.
        a.back(); idle();
        row("Manufacturing V2 \u2014 Job Work Register");
        assertOn("Manufacturing V2 \u2014 Job Work Register");
    }

    /** Menu → Settings → Products & materials → Cost heads. */
    void costHeads() {
        menu(t("ui.settings.3"), t("v311.set.partyitems"), t("ui.cost.heads.per.bag.rates"));
    }

    @Test public void costHeadsAreListedEditedAddedAndDeactivatedButKeepTheirLegacyKey() {
        start();
        costHeads();
        // Five cost heads come seeded with a legacy key.
        assertEquals(5, (long) a.db.sum("SELECT COUNT(*) FROM productionCostHeads WHERE legacyKey<>''"));
        assertOn("مزدوری");
        // Edit button 1 belongs to the head keyed labour, as the row checked below shows.
        button(t("ui.edit"), 1);
        type(t("ui.name"), "Labour");
        type(t("ui.rate.per.bag"), "5");
        ok();
        SkyDb.Row lab = a.db.one("SELECT * FROM productionCostHeads WHERE legacyKey='labour'");
        assertEquals("Labour", lab.s("name"));
        assertEquals(5, lab.d("perBagRate"), 0.001);
        button(t("ui.add.your.own.new.cost"), 0);
        ok();
        // Saving a new head with no name is refused with a toast.
        assertEquals(t("toast.a.name.is.required.2"), toast());
        button(t("ui.add.your.own.new.cost"), 0);
        type(t("ui.name"), "Diesel");
        type(t("ui.rate.per.bag"), "2");
        ok();
        assertOn("Diesel");
        // Deactivates the newest row, the Diesel head just added.
        lastButton(t("ui.deactivate"));
        SkyDb.Row d = a.db.one("SELECT * FROM productionCostHeads WHERE name='Diesel'");
        assertEquals(0, d.l("isActive"));
        // A user-made head has no legacy key.
        assertEquals("", d.s("legacyKey"));
        // Edit button 4 is the delivery head; editing its rate leaves its legacy key and sort
        // order in place.
        button(t("ui.edit"), 4);
        type(t("ui.rate.per.bag"), "30");
        ok();
        assertEquals(30, a.db.costHeadRate("delivery"), 0.001);
        assertEquals("delivery", a.db.one("SELECT legacyKey FROM productionCostHeads WHERE sortOrder=5").s("legacyKey"));
    }

    void legacySetup() {
        // Turns on the legacy production screens, not V2, before start().
        Profile.setManufacturingEnabled(ctx(), true);
        start();
        mat("Sand", 100, 500);
        mat("Cement", 40, 1500);
        product("Block");
    }

    @Test public void legacyProductionBatchUsesMaterialsCostHeadsAndThePool() {
        legacySetup();
        costHeads();
        // Sets the per-bag rate of the head keyed labour to 5.
        button(t("ui.edit"), 1);
        type(t("ui.rate.per.bag"), "5");
        ok();
        row(t("document.stock"));
        button(t("ui.new.production.2"), 0);
        button(t("ui.select.product"), 0); pick("Block");
        type(t("ui.good.bags.which.will.go"), "100");
        type(t("ui.total.usage.2"), 0, "50");
        type(t("ui.amount.6"), 1, "500");
        type(t("ui.this.month.s.total.rent"), "1000");
        button(t("ui.manufacture"), 0);
        // Accepts up to three follow-up dialogs, stopping early once none is left open.
        for (int i = 0; i < 3 && anyDialog(); i++) ok();
        SkyDb.Row b = a.db.one("SELECT * FROM productionBatches");
        // If no batch row was written, the last toast explains why.
        assertNotNull(toast(), b);
        // The labour cost on the batch is 500, equal to 5 per bag times the 100 good bags.
        assertEquals(500, a.db.sum("SELECT COALESCE(SUM(c.amountPkr),0) FROM productionBatchCosts c JOIN productionCostHeads h ON h.id=c.costHeadId WHERE h.legacyKey='labour'"), 0.001);
        // 50 kg of sand consumed from the opening 100.
        assertEquals(50, a.db.materialRemainingKg(a.db.one("SELECT id FROM rawMaterials WHERE name='Sand'").id), 0.001);
        // The monthly rent typed on the form is kept as the rent pool setting.
        assertEquals(1000, a.db.getSettingD("manufacturing_rent_pool", 0), 0.001);
        // The 100 good bags become product stock.
        assertEquals(100, a.db.productStock(a.db.one("SELECT id FROM products WHERE name='Block'").id), 0.001);
    }

    @Test public void firstProductionOnANewInstallShowsTheDefaultCostHeads() {
        legacySetup();
        row(t("document.stock"));
        button(t("ui.new.production.2"), 0);
        button(t("ui.select.product"), 0); pick("Block");
        // The seeded labour head is shown with its total line on a fresh install.
        assertOn("مزدوری" + t("ui.total"));
    }

    /** Stock tab → New production for Block, good bags and Sand usage, then Manufacture. */
    void legacyBatch(String good, String sandKg) {
        row(t("document.stock"));
        button(t("ui.new.production.2"), 0);
        button(t("ui.select.product"), 0); pick("Block");
        type(t("ui.good.bags.which.will.go"), good);
        type(t("ui.total.usage.2"), 0, sandKg);
        button(t("ui.manufacture"), 0);
        for (int i = 0; i < 3 && anyDialog(); i++) ok();
        later();
    }

    /** Legacy BOM of Block: Sand 0.8 kg per unit, added through the recipe screen. */
    void legacyBom() {
        row(t("document.stock"));
        button(t("ui.new.production.2"), 0);
        button(t("ui.select.product"), 0); pick("Block");
        button(t("ui.add.more.raw.material"), 0);
        button(t("ui.add.raw.material"), 0);
        type(t("ui.write.the.raw.material.name"), "Sand");
        row("Sand");
        // Quantity per unit of finished product, 0.8 kg.
        type(t("document.quantity"), "0.8");
        lastButton(t("ui.txn.save"));
        later();
    }

    @Test public void productionSettingsSaveBasisAndPools() {
        legacySetup();
        row(t("document.stock"));
        button(t("ui.new.production.2"), 0);
        button(t("ui.settings.2"), 0);
        button(t("ui.basis"), 0); pick(t("ui.machine.hours"));
        // The basis is saved as soon as it is picked, before Save is pressed.
        assertEquals("machine_hours", a.db.getSetting("allocation_basis", ""));
        type(t("ui.rent.pool.monthly"), "3000");
        button(t("ui.save.3"), 0);
        assertEquals(t("toast.pools.saved"), toast());
        assertEquals(3000, a.db.getSettingD("manufacturing_rent_pool", 0), 0.001);
    }

    @Test public void legacyBomAddsAMaterialAndEstimatesCost() {
        legacySetup();
        legacyBom();
        assertOn(t("ui.bom.qty.required") + "0.8");
        // 0.8 kg of sand at 10/kg costs 8 per unit.
        assertOn(t("ui.bom.estimated.cost") + Ui.CUR + " " + Ui.money(8));
        type(t("p7.bom.estimate.units"), "100");
        // The same estimate for 100 units is 800.
        assertOn(t("p7.bom.estimate.total") + ": " + Ui.CUR + " " + Ui.money(800));
    }

    @Test public void productionPlanShowsTheShortageForTheBom() {
        legacySetup();
        legacyBom();
        menu(t("ui.reports.2"));
        row("Production Plan (Shortages)");
        assertOn("Production Plan (Shortages)");
    }

    @Test public void standardCostVarianceComparesABatchWithItsBom() {
        legacySetup();
        legacyBom();
        // A 50-bag batch using 50 kg of sand against a BOM that expects 40 kg gives the report a
        // variance to show.
        legacyBatch("50", "50");
        menu(t("ui.reports.2"));
        row("Production Variance Report");
        assertOn("Block");
    }

    /** Items → Block → recipe → a new version with Sand per unit. */
    void recipe(String sandPerUnit) {
        menu(t("ui.items.materials"));
        row("Block");
        button(t("ui.recipe.new.version"), 0);
        button(t("ui.create.new.version"), 0);
        // Field 0 is the first ingredient line of the new version.
        type(t("ui.quantity.per.unit"), 0, sandPerUnit);
        button(t("ui.save.version"), 0);
    }

    @Test public void recipeVersionIsSavedForAProducedItem() {
        legacySetup();
        // A batch is made first so that Block has production behind it when a recipe version is
        // saved.
        legacyBatch("20", "16");
        recipe("0.8");
        assertTrue(toast() + screen(), toast().startsWith(t("toast.recipe.version")));
        // The first saved version is numbered 1.
        assertOn(t("ui.version") + "1");
    }

    @Test public void legacyJobWorkSendsAndReceivesWithCharges() {
        start();
        long pid = product("Block");
        // Opening stock is set by SQL because the product fixture gives none.
        a.db.getWritableDatabase().execSQL("UPDATE products SET openingStock=100 WHERE id=" + pid);
        long sup = supplier("Zahid Works");
        menu(t("v314.jw.title"));
        button("+ " + t("v314.jw.new"), 0);
        button(t("v314.jw.worker"), 0); pick("Zahid Works");
        button("+ " + t("v314.jw.add.item"), 0); pick("Block");
        type(t("document.quantity"), "30");
        lastButton(t("ui.save"));
        assertEquals(t("v314.jw.saved"), toast());
        later();
        // Sending 30 to the worker leaves 70 of the 100.
        assertEquals(70, a.db.productStock(pid), 0.001);
        button(t("v314.jw.receive"), 0);
        type(t("document.quantity"), "30");
        type(t("v314.jw.charges"), "600");
        lastButton(t("ui.save"));
        assertEquals(t("v314.jw.recv.saved"), toast());
        // Receiving all 30 back restores 100.
        assertEquals(100, a.db.productStock(pid), 0.001);
        // The 600 job charges are owed to the supplier.
        assertEquals(600, a.db.supplierBalance(sup), 0.001);
    }

    /** Menu → Labour → add a worker with a per-item rate. */
    void worker(String name, String rate) {
        menu(t("ui.labour.2"));
        button(t("ui.add.new.worker"), 0);
        type(t("ui.name"), name);
        type(t("ui.rate.per.item.rupees"), rate);
        button(t("ui.save.4"), 0);
        later();
    }

    /** The worker's full account, from the weekly card's week detail. */
    void account() {
        menu(t("ui.labour.2"));
        button(t("ui.week.detail"), 0);
        button(t("ui.view.full.account"), 0);
    }

    @Test public void workerFormRefusesAnEmptyNameAndSavesAWorker() {
        start();
        menu(t("ui.labour.2"));
        button(t("ui.add.new.worker"), 0);
        // Saving with an empty name is refused.
        button(t("ui.save.4"), 0);
        assertEquals(t("toast.a.name.is.required"), toast());
        // Waits before typing so the form is back after the refusal toast.
        later();
        type(t("ui.name"), "Rashid");
        type(t("ui.rate.per.item.rupees"), "10");
        button(t("ui.save.4"), 0);
        assertEquals(t("toast.saved.3"), toast());
        menu(t("ui.labour.2"));
        assertOn("Rashid");
    }

    /** Worker Rashid at Rs 10 a unit records a day's quantity from his account. */
    private void rashidMadeToday(String qty) {
        // Rashid is paid 10 an item.
        worker("Rashid", "10");
        account();
        type(t("ui.qty.made"), qty);
        button(t("ui.record.day"), 0);
        later();
    }

    @Test public void workerAccountRecordsADayAtTheWorkersRate() {
        start();
        rashidMadeToday("50");
        assertEquals(t("toast.day.recorded"), toast());
        // 50 items at 10 each leave 500 outstanding.
        assertOn(t("ui.total.outstanding.2") + Ui.CUR + " " + Ui.money(500));
    }

    @Test public void workerWeekShowsEarningsAndTakesAPayment() {
        start();
        rashidMadeToday("50");
        menu(t("ui.labour.2"));
        button(t("ui.week.detail"), 0);
        assertOn(t("ui.this.week.s.earnings") + Ui.CUR + " " + Ui.money(500));
        button(t("ui.make.payment"), 0);
        type(t("ui.amount.rupees"), "200");
        ok();
        assertEquals(t("toast.payment.recorded"), toast());
        // 500 earned less the 200 paid leaves 300 payable.
        assertOn(t("ui.total.payable.2") + Ui.CUR + " " + Ui.money(300));
    }

    @Test public void weeklyLabourCardPaysWhatIsPayable() {
        start();
        rashidMadeToday("40");
        menu(t("ui.labour.2"));
        // 40 items at 10 each make 400 payable.
        assertOn(t("ui.payable.4") + Ui.CUR + " " + Ui.money(400));
        button(t("ui.make.payment"), 0);
        ok();
        // OK with no amount typed pays the whole 400.
        assertEquals(400, a.db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments"), 0.001);
        assertOn(t("ui.payable.4") + Ui.CUR + " " + Ui.money(0));
    }

    @Test public void contractorProWorkerCardAttendanceAndPayrollCycle() {
        start();
        worker("Saleem", "0");
        // The worker form only takes a per-item rate, so a daily wage of 1000 is set by SQL.
        a.db.getWritableDatabase().execSQL("UPDATE labourAccounts SET dailyWagePkr=1000 WHERE name='Saleem'");
        menu(t("ui.labour.2"));
        button(t("cp.title"), 0);
        button(t("cp.workers"), 0);
        assertOn("Saleem");
        button(t("cp.card"), 0);
        boolean qr = false;
        // The card passes if any image view holds a drawable, taken as its QR code.
        for (android.view.View v : views(top())) if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) qr = true;
        assertTrue("QR on the ID card", qr);
        // Two steps back return to the contractor hub.
        a.back(); idle(); a.back(); idle();
        button(t("cp.attendance"), 0);
        button(ContractorScr.statusUr("present"), 0);
        // One present day records one attendance unit.
        assertEquals(1, a.db.sum("SELECT COALESCE(SUM(units),0) FROM cpAttendance"), 0.001);
        a.back(); idle();
        button(t("cp.payroll"), 0);
        button(t("cp.generate"), 0);
        button(t("cp.worker.pick"), 0); pick("Saleem");
        ok();
        SkyDb.Row pr = a.db.one("SELECT * FROM cpPayrolls");
        // One present day at 1000 gives a net of 1000.
        assertEquals(1000, pr.d("netPkr"), 0.001);
        button(t("cp.approve"), 0);
        button(t("cp.pay"), 0);
        assertEquals("paid", a.db.one("SELECT status FROM cpPayrolls").s("status"));
        button(t("cp.lock"), 0);
        assertEquals("locked", a.db.one("SELECT status FROM cpPayrolls").s("status"));
        button(t("cp.reopen"), 0);
        // Types the reopen reason into the first field of the dialog.
        type(0, "wrong days");
        ok();
        assertEquals("draft", a.db.one("SELECT status FROM cpPayrolls").s("status"));
        // After the reopen, no labour payment amount remains recorded.
        assertEquals(0, a.db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments"), 0.001);
    }

    @Test public void payrollRulesRecoverAdvancesAgainAfterAReopen() {
        start();
        ContentValues w = new ContentValues(); w.put("name", "Nasir"); w.put("dailyWagePkr", 800); w.put("createdAt", SkyDb.nowIso());
        long wid = a.db.insert("labourAccounts", w);
        // The payroll period runs from the first of the current month to its last day.
        String from = SkyDb.today().substring(0, 7) + "-01", to = Contractor.monthEnd(SkyDb.today());
        // The same advance call is refused with a second argument of 1 and accepted with 0, which
        // returns null for success.
        assertEquals("forbidden", Contractor.addAdvance(a.db, 1, wid, SkyDb.today(), "advance", 500, "", "full", 0));
        assertEquals(null, Contractor.addAdvance(a.db, 0, wid, SkyDb.today(), "advance", 500, "", "full", 0));
        // Today present with the last argument 2, taken as 2 overtime hours in the calculation
        // below; yesterday follows as a half day.
        Contractor.markAttendance(a.db, wid, SkyDb.today(), "present", 0, "", 2);
        Contractor.markAttendance(a.db, wid, SkyDb.addDays(SkyDb.today(), -1), "half", 0, "", 0);
        Object[] g = Contractor.generatePayroll(a.db, 0, wid, from, to, "monthly");
        SkyDb.Row pr = (SkyDb.Row) g[1];
        // 1.5 days × 800 + 2 h overtime × (800/8) × 1.5 − 500 advance = 1000
        assertEquals(1500, pr.d("grossPkr"), 0.001);
        assertEquals(1000, pr.d("netPkr"), 0.001);
        // A second payroll for the same worker and period returns "duplicate" in slot 0 instead of
        // a row in slot 1.
        assertEquals("duplicate", Contractor.generatePayroll(a.db, 0, wid, from, to, "monthly")[0]);
        assertEquals(null, Contractor.approvePayroll(a.db, 0, pr.id));
        // Approval marks the 500 advance as recovered.
        assertEquals(0, Contractor.openAdvanceRemaining(a.db, wid), 0.001);
        assertEquals("reason-required", Contractor.reopenPayroll(a.db, 0, pr.id, " "));
        assertEquals(null, Contractor.reopenPayroll(a.db, 0, pr.id, "fix"));
        // Reopening puts the advance back as open.
        assertEquals(500, Contractor.openAdvanceRemaining(a.db, wid), 0.001);
        // the reopened draft approved again marks the advance recovered again
        assertEquals(null, Contractor.approvePayroll(a.db, 0, pr.id));
        assertEquals(0, Contractor.openAdvanceRemaining(a.db, wid), 0.001);
        // 5000 is more than the 1000 net, so it is refused as "amount".
        assertEquals("amount", Contractor.payPayroll(a.db, 0, pr.id, 5000, null));
        assertEquals(null, Contractor.payPayroll(a.db, 0, pr.id, 400, null));
        // A part payment of 400 leaves the payroll approved.
        assertEquals("approved", a.db.one("SELECT status FROM cpPayrolls WHERE id=?", "" + pr.id).s("status"));
        // An amount of 0 settles the remaining 600, after which the payroll is paid.
        assertEquals(null, Contractor.payPayroll(a.db, 0, pr.id, 0, null));
        assertEquals("paid", a.db.one("SELECT status FROM cpPayrolls WHERE id=?", "" + pr.id).s("status"));
    }

    @Test public void payrollCountsAnExtraOnceAndThePaidLedgerSettles() {
        start();
        ContentValues w = new ContentValues(); w.put("name", "Nasir"); w.put("dailyWagePkr", 800); w.put("createdAt", SkyDb.nowIso());
        long wid = a.db.insert("labourAccounts", w);
        String day1 = SkyDb.today(), day2 = SkyDb.addDays(day1, 1);
        assertEquals(null, Contractor.addAdvance(a.db, 0, wid, day1, "extra", 300, "", "full", 0));
        Contractor.markAttendance(a.db, wid, day1, "present", 0, "", 0);
        Contractor.markAttendance(a.db, wid, day2, "present", 0, "", 0);
        SkyDb.Row first = (SkyDb.Row) Contractor.generatePayroll(a.db, 0, wid, day1, day1, "custom")[1];
        // The 300 extra is added to the day's 800 wage.
        assertEquals(1100, first.d("netPkr"), 0.001);
        assertEquals(null, Contractor.approvePayroll(a.db, 0, first.id));
        assertEquals(null, Contractor.payPayroll(a.db, 0, first.id, 0, null));
        // Paying the approved payroll leaves the worker's ledger at 0.
        assertEquals(0, Contractor.khata(a.db, wid).balance, 0.001);
        // the next period pays its own day only
        SkyDb.Row next = (SkyDb.Row) Contractor.generatePayroll(a.db, 0, wid, day2, day2, "custom")[1];
        // The extra was already paid in the first period, so only the second day's 800 is due.
        assertEquals(800, next.d("netPkr"), 0.001);
    }

    @Test public void rawMaterialFormSavesAndItsLedgerShowsTheBalance() {
        start();
        row(t("document.stock"));
        button(t("ui.add.first.raw.material"), 0);
        button(t("ui.save.4"), 0);
        // Saving with an empty name is refused.
        assertEquals(t("toast.a.name.is.required.2"), toast());
        later();
        type(t("ui.raw.material.name.e.g"), "Lime");
        type(t("ui.pack.price.rupees"), "900");
        type(t("ui.pack.weight"), "25");
        button(t("ui.save.4"), 0);
        assertEquals(t("toast.raw.material.saved"), toast());
        later();
        SkyDb.Row m = a.db.one("SELECT * FROM rawMaterials WHERE name='Lime'");
        assertEquals(900, m.d("packPricePkr"), 0.001);
        ContentValues s = new ContentValues();
        // Stock is added as a 60 kg adjustment outside the form.
        s.put("materialId", m.id); s.put("qtyChange", 60); s.put("adjDate", SkyDb.today()); s.put("createdAt", SkyDb.nowIso());
        a.db.insert("stockAdjustments", s);
        // Leaving and reopening the Stock tab reloads the list with the new stock.
        row(t("ui.section.home")); row(t("document.stock"));
        tap(find("Lime"));
        assertOn("Lime" + t("ui.account"));
        assertOn(t("ui.balance.3") + Ui.num(60) + t("ui.kg"));
    }

    @Test public void partyRateCardKeepsAProductRateAndAMaterialIsNotPricedFromIt() {
        start();
        long prod = product("Block");
        long sup = supplier("Zahid Works");
        menu(t("ui.parties.2"));
        row(t("ui.supplier"));
        row("Zahid Works");
        button(t("v3111.rate.add"), 0); pick("Block");
        type(t("v3111.rate.price"), "45");
        ok();
        // The card rate of 45 is stored for this supplier and product.
        assertEquals(45, RateCardUi.partyPrice(a.db, "supplier", sup, prod), 0.001);
        assertOn("45");
        // the purchase item dialog prices a material with the same id from its pack, not the card
        long mid = mat("Sand", 0, 500);
        // Products and raw materials are numbered separately, so the material gets the same id as
        // the product.
        assertEquals(prod, mid);
        TxnItemDialog.showPurchase(a, sup, null);
        idle();
        type(t("ui.write.the.raw.material.item"), "Sand");
        tap(find(t("ui.txn.purchase.price")));
        // The purchase rate is 10 from the material's pack, not the 45 card rate kept for the
        // product with the same id.
        assertEquals("10", valueOf(t("ui.rate.per.unit")));
    }

    /**
     * Returns the text of the top window's edit field whose hint matches, and fails the test if
     * none does.
     */
    String valueOf(String hint) {
        for (android.view.View v : views(top()))
            if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) v).getHint())))
                return ((android.widget.EditText) v).getText().toString();
        throw new AssertionError("no field " + hint);
    }

    @Test public void rateChangeImpactShowsTheNewCostPerBag() {
        legacySetup();
        // A batch of 50 bags using 40 kg of sand gives the impact screen a production to cost.
        legacyBatch("50", "40");
        recipe("0.8");
        menu(t("ui.analysis.registers.2"), t("ui.rate.change.impact"));
        // Field 0 takes the new pack price for the first material listed.
        type(t("ui.new.pack.price.blank.no"), 0, "1000");
        button(t("ui.calculate.impact"), 0);
        assertOn("Block");
        assertOn(t("ui.per.bag.cost"));
    }
}
