package com.ralnoza.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Production planning: given what's booked, what needs to be produced, and which
 * components are needed to make it.
 *
 *   demand  = sum of bags on PENDING orders per product (from order items)
 *   produce = demand − productStock(product)   (never negative; only products with a BOM)
 *   for each produced product, its BOM lines give the components needed,
 *   netted against each component's stock to give the shortage.
 */
public final class ProdPlan {
    private ProdPlan() {}

    public static final class Need {
        public long productId;
        public String name = "";
        public double demand;     // bags asked for, across pending orders
        public double inStock;
        public double toProduce;  // max(0, demand - inStock)
    }

    /** One component requirement.
     *  A component is either a raw material (kg) or a semi-finished product. */
    public static final class Comp {
        public String name = "";
        public String unit = "";
        public boolean product;   // true = a product (semi-finished), false = raw material
        public long id;
        public double required;
        public double inStock;
        public double shortage;   // max(0, required - inStock)
    }

    /** What to produce, per product, for everything on pending orders. */
    public static List<Need> needs(SkyDb db) {
        // Ids of every order whose status is 'pending'.
        List<Long> pending = new ArrayList<Long>();
        for (SkyDb.Row o : db.query("SELECT * FROM orders WHERE status='pending'")) pending.add(o.id);

        // LinkedHashMap keeps products in the order their items were first seen, and needs()
        // returns them in that order.
        LinkedHashMap<Long, Double> demand = new LinkedHashMap<Long, Double>();
        if (!pending.isEmpty()) {
            for (SkyDb.Row it : db.query("SELECT * FROM orderItems")) {
                // Items of orders that are not pending are skipped. When there are no pending
                // orders, the whole scan is skipped.
                if (!pending.contains(it.l("orderId"))) continue;
                long pid = it.l("productId");
                // productId 0 means the item has no product, so it adds no demand.
                if (pid == 0) continue;
                Double cur = demand.get(pid);
                demand.put(pid, (cur == null ? 0d : cur) + it.d("bags"));
            }
        }

        List<Need> out = new ArrayList<Need>();
        for (Map.Entry<Long, Double> e : demand.entrySet()) {
            if (!db.hasBom(e.getKey())) continue;   // no recipe → not a production line
            SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(e.getKey()));
            Need n = new Need();
            n.productId = e.getKey();
            // A product with no row is still listed, with an empty name.
            n.name = p != null ? p.s("nameUr") : "";
            n.demand = e.getValue();
            n.inStock = db.productStock(n.productId);
            // Demand 120 with 45 in stock gives 75 to produce. Demand 120 with 150 in stock gives
            // 0, and the product is dropped.
            n.toProduce = Math.max(0, n.demand - n.inStock);
            if (n.toProduce > 0) out.add(n);
        }
        return out;
    }

    /** Total required components across all products to be produced, minus stock. */
    public static List<Comp> components(SkyDb db) {
        LinkedHashMap<String, Comp> need = new LinkedHashMap<String, Comp>();
        // Only products from needs() count, so each has a BOM and toProduce > 0. A semi-finished
        // component is not expanded into its own BOM here.
        for (Need n : needs(db)) {
            // Each BOM line adds toProduce × qty per unit. Example: 75 bags × a product line of
            // 0.5 adds 37.5. Raw-material qty is first converted to kg.
            for (SkyDb.Row bl : db.bomMaterials(n.productId)) {
                boolean prod = "prod".equals(bl.s("refKind"));
                long mid = bl.l("refId");
                // Lines with refId 0 are skipped.
                if (mid == 0) continue;
                // The kind prefix keeps raw material 5 ("m5") and product 5 ("p5") as separate
                // entries.
                String key = (prod ? "p" : "m") + mid;
                Comp c = need.get(key);
                // Name, unit and stock are looked up once per component, so stock is counted once
                // even when several products use it.
                if (c == null) {
                    c = new Comp();
                    c.product = prod;
                    c.id = mid;
                    if (prod) {
                        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(mid));
                        c.name = p != null ? p.s("nameUr") : bl.s("materialName");
                        c.unit = p != null ? p.s("unit") : "";
                        c.inStock = db.productStock(mid);
                    } else {
                        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(mid));
                        c.name = m != null ? m.s("name") : bl.s("materialName");
                        c.unit = "kg";
                        c.inStock = db.materialRemainingKg(mid);
                    }
                    need.put(key, c);
                }
                // qty: a raw-material line is entered in its own unit → convert to kg;
                // a product line is used as is.
                c.required += n.toProduce * (prod ? bl.d("qty")
                        : Units.toKg(bl.d("qty"), bl.s("qtyUnit")));
            }
        }
        List<Comp> list = new ArrayList<Comp>(need.values());
        // Shortage is taken after all products are summed, so stock nets against the total
        // requirement, not against each product.
        for (Comp c : list) c.shortage = Math.max(0, c.required - c.inStock);
        // Shortages first, then what's already covered.
        List<Comp> out = new ArrayList<Comp>();
        // Both passes keep first-seen order within their group.
        for (Comp c : list) if (c.shortage > 0) out.add(c);
        for (Comp c : list) if (c.shortage <= 0) out.add(c);
        return out;
    }
}
