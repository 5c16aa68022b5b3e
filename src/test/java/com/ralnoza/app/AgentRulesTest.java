/*
 * Checks the home agent's offline text handling and the cloud agent's device-side tool checks.
 * Parser and router tests call static methods with today pinned, so relative and partial dates
 * resolve to known days. The tool-adapter test calls start() first, because its bridge works on
 * the launched activity's database. Each refusal is checked by its error code.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoza.app.aiagent.bridge.AgentBridgeImpl;
import com.ralnoza.app.aiagent.core.ToolAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Rules the agent jobs rest on: the home agent's offline parser and router, and the cloud agent's tool adapter. */
public class AgentRulesTest extends AppTest {

    /**
     * Pins today for every parse so date results are fixed; the lookup collections start empty and
     * both account arguments take the same id.
     */
    private static HaParser.Result parse(String text) {
        return HaParser.parseLocal(text, "2026-03-10", new HashMap<>(), new HashSet<>(), new ArrayList<>(), "hacc_cash", "hacc_cash");
    }

    /**
     * Router context with the same pinned today and one known person, the name the debt cases
     * below use.
     */
    private static HaRouter.Ctx rctx() {
        HaRouter.Ctx c = new HaRouter.Ctx();
        c.todayISO = "2026-03-10";
        c.knownPersons.add("احمد");
        return c;
    }

    @Test public void parserSplitsEntriesAndReadsAmounts() {
        HaParser.Result r = parse("petrol 1,500 aur bijli bill 2500");
        assertEquals(2, r.items.size());
        // A comma is read as a thousands separator: 1,500 rupees becomes 150000 paisa, amounts
        // being kept as rupees times 100.
        assertEquals(150000, r.items.get(0).amountPaisa);
        assertEquals("hcat_petrol", r.items.get(0).categoryId);
        assertEquals(250000, r.items.get(1).amountPaisa);
        // a segment without an amount joins the entry before it
        assertEquals(1, parse("milk 200, bread").items.size());
        // an empty message is refused with a question
        HaParser.Result none = parse("  ");
        assertTrue(none.items.isEmpty());
        assertTrue(none.needsClarification);
        assertFalse(none.questionEn.isEmpty());
    }

    @Test public void parserWordNumbersDatesAndIncome() {
        // Word-number phrases give whole rupee amounts (2500, 2500, 3500), compared with zero
        // tolerance; text with no number gives null.
        assertEquals(2500, HaParser.extractAmount("ڈھائی ہزار").rupees, 0);
        assertEquals(2500, HaParser.extractAmount("دو ہزار پانچ سو").rupees, 0);
        assertEquals(3500, HaParser.extractAmount("ساڑھے تین ہزار").rupees, 0);
        assertNull(HaParser.extractAmount("kuch nahi"));
        // Against a today of day 10: the first case is the day before, a bare day 15 lies ahead so
        // it falls in the previous month, and 5/3 reads day first, then month.
        assertEquals("2026-03-09", HaParser.parseDate("kal 200", "2026-03-10").iso);
        assertEquals("2026-02-15", HaParser.parseDate("15 تاریخ کو 300", "2026-03-10").iso);
        assertEquals("2026-03-05", HaParser.parseDate("5/3 200", "2026-03-10").iso);
        // An income keyword sets the type to income and picks the salary category.
        HaParser.Item inc = parse("salary received 50000").items.get(0);
        assertEquals("income", inc.type);
        assertEquals("hcat_salary", inc.categoryId);
    }

    @Test public void parserSlashDateBeforeTheAmount() {
        // The leading slash date must be taken as the date, not the amount: 200 still becomes
        // 20000 paisa.
        HaParser.Item it = parse("5/3 petrol 200").items.get(0);
        assertEquals(20000, it.amountPaisa);
        assertEquals("2026-03-05", it.dateISO);
    }

    @Test public void routerDebtsDraftsUndoAndFallback() {
        HaRouter.Reply given = HaRouter.route("احمد کو 500 دیے", rctx());
        assertEquals("debt_given", given.kind);
        assertEquals("احمد", given.person);
        assertEquals(50000, given.amountPaisa);
        assertEquals("debt_taken", HaRouter.route("احمد سے 700 لیے", rctx()).kind);
        // a debt word and a person but no amount asks for the amount
        HaRouter.Reply ask = HaRouter.route("احمد کو دیے", rctx());
        assertEquals("draft_amount", ask.kind);
        assertEquals("amount", ask.newDraft.awaiting);
        // an amount with no category asks for one
        HaRouter.Reply cat = HaRouter.route("450", rctx());
        assertEquals("draft_category", cat.kind);
        assertFalse(cat.chips.isEmpty());
        assertEquals("expense", HaRouter.route("petrol 1500", rctx()).kind);
        // Undo and help are caught by preRoute, before ordinary routing.
        assertEquals("undo", HaRouter.preRoute("undo", rctx()).kind);
        assertEquals("help", HaRouter.preRoute("help", rctx()).kind);
        assertEquals("fallback", HaRouter.route("qwerty", rctx()).kind);
        HaRouter.Draft d = HaRouter.route("احمد کو دیے", rctx()).newDraft;
        // A pending draft must survive its string form so it can be stored between messages.
        assertEquals(d.person, HaRouter.Draft.decode(d.encode()).person);
    }

    @Test public void toolAdapterRefusesWhatTheDeviceCannotDraft() throws Exception {
        start();
        AgentBridgeImpl bridge = new AgentBridgeImpl(a.db, 0);
        JSONObject two = new JSONObject().put("kind", "sale").put("partyId", 1).put("items", new JSONArray()
                .put(new JSONObject().put("productId", 1).put("qty", 2))
                .put(new JSONObject().put("productId", 2).put("qty", 3)));
        // Two item lines are refused rather than drafted, and the reply reports how many arrived.
        JSONObject r = ToolAdapter.execute(bridge, "salesInvoicePost", two);
        assertEquals("multi-line-not-supported", r.optString("error"));
        assertEquals(2, r.optLong("receivedLines"));
        // The stated total of 999 disagrees with the one line's 2 × 100 = 200.
        JSONObject mism = new JSONObject().put("kind", "sale").put("partyId", 1).put("total", 999).put("items", new JSONArray()
                .put(new JSONObject().put("productId", 1).put("qty", 2).put("rate", 100)));
        assertEquals("total-mismatch", ToolAdapter.execute(bridge, "salesInvoicePost", mism).optString("error"));
        JSONObject paid = new JSONObject().put("kind", "purchase").put("paid", 50).put("items", new JSONArray());
        assertEquals("unsupported-fields", ToolAdapter.execute(bridge, "purchasePost", paid).optString("error"));
        assertEquals("kind-not-supported", ToolAdapter.execute(bridge, "salesInvoicePost", new JSONObject().put("kind", "quote")).optString("error"));
        // A product id given as a name, not a number, cannot be resolved.
        assertEquals("item-id-unresolved", ToolAdapter.execute(bridge, "getItemStock", new JSONObject().put("productId", "cement")).optString("error"));
        // Both calls pass null arguments; one tool needs a separate handler and an unknown tool
        // name is refused outright.
        assertEquals("library-handler-required", ToolAdapter.execute(bridge, "libraryExtract", null).optString("error"));
        assertEquals("tool-unavailable-on-device", ToolAdapter.execute(bridge, "deleteEverything", null).optString("error"));
        assertNotNull(r.optString("hint", null));
    }
}
