package com.ralnoza.app;

/**
 * Builds order, challan, GRN, return and account documents. Each is read fresh from the database
 * by id, either as a DocRender.Doc for rendering or as plain text for sharing.
 */
public class Docs {

  public static String orderText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(id));
    // A missing order yields an empty string here, while the Doc builders return null.
    if (o == null) return "";
    SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(o.l("customerId")));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(Str.td("document.order.no.3")).append(Profile.docNo(a, "order", "", id)).append("\n");
    // A missing customer prints a placeholder label instead of failing.
    b.append(Str.td("ui.customer.3")).append(cu != null ? cu.s("name") : Str.td("ui.s54160")).append("\n");
    b.append(Str.td("document.date.2")).append(D(o.s("orderDate"))).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(id))) {
      b.append("• ").append(it.s("productName")).append(" — ").append(Fmt.numD(it.d("bags")))
        .append(" × ").append(Fmt.moneyD(it.d("pricePkr")))
        .append(" = ").append(Fmt.moneyD(it.d("lineTotal"))).append("\n");
    }
    b.append("━━━━━━━━━━━━━━━\n");
    b.append(Str.td("ui.total.amount.2")).append(M(o.d("totalPkr")));
    return b.toString();
  }

  public static DocRender.Doc challanDoc(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(id));
    if (c == null) return null;
    SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(c.l("customerId")));
    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td("document.challan");
    // The file name uses the raw id, not the formatted document number.
    d.fileBase = "challan-" + id;
    d.meta(Str.td("document.challan.no") + Profile.docNo(a, "challan", "DC-", id));
    d.meta(Str.td("document.date.2") + D(c.s("challanDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td("ui.customer"), cu != null ? cu.s("name") : Str.td("ui.s54160"));
    if (cu != null && !cu.s("phone").isEmpty()) kb.add(Str.td("document.phone"), cu.s("phone"));
    kb.add(Str.td("document.status.2"), ChallansScr.statusText(c.s("status")));
    // An orderId of 0 or less means the challan was not raised from an order, so no link row is
    // added.
    if (c.l("orderId") > 0) kb.add(Str.td("challan.from.order"), Profile.docNo(a, "order", "", c.l("orderId")));
    d.add(kb);

    // Each column takes three arguments. The five columns here must match the five cells in every
    // Row added below, including the placeholder row.
    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(id))) {
      n++;
      // a unitFactor of 0 counts as 1
      double f = it.d("unitFactor") > 0 ? it.d("unitFactor") : 1;
      // The unit price is shown scaled by the factor, while the line total is printed as stored
      // and not recomputed. For example, pricePkr 50 with unitFactor 20 shows 1000.
      t.add(new DocRender.Row(new String[]{String.valueOf(n), it.s("productName"),
        Fmt.numD(it.d("qty")),
        N(it.d("pricePkr") * f),
        N(it.d("lineTotal"))}));
    }
    // An empty challan still gets one placeholder row, so the table never renders with no body.
    if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
    d.add(t);

    DocRender.Totals tot = new DocRender.Totals();
    tot.addB(Str.td("ui.amount.6"), M(c.d("totalPkr")));
    d.add(tot);
    if (!c.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2") + c.s("note")));
    return d;
  }

  public static String challanText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(id));
    if (c == null) return "";
    SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(c.l("customerId")));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(Str.td("document.challan.no")).append(Profile.docNo(a, "challan", "DC-", id)).append("\n");
    b.append(Str.td("ui.customer.3")).append(cu != null ? cu.s("name") : Str.td("ui.s54160")).append("\n");
    b.append(Str.td("document.date.2")).append(D(c.s("challanDate"))).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    for (SkyDb.Row it : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(id))) {
      // Any factor at or below zero falls back to 1, so the price is never zeroed or made
      // negative. This must stay in step with challanDoc so the text and the printed challan show
      // the same unit price.
      double f = it.d("unitFactor") > 0 ? it.d("unitFactor") : 1;
      b.append("• ").append(it.s("productName")).append(" — ").append(Fmt.numD(it.d("qty")))
        .append(" × ").append(Fmt.moneyD(it.d("pricePkr") * f))
        .append(" = ").append(Fmt.moneyD(it.d("lineTotal"))).append("\n");
    }
    b.append("━━━━━━━━━━━━━━━\n");
    b.append(Str.td("ui.total.amount.2")).append(M(c.d("totalPkr")));
    return b.toString();
  }

  // ============ GRN document ============
  public static DocRender.Doc grnDoc(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(id));
    if (g == null) return null;
    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(g.l("supplierId")));
    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td("document.grn");
    d.fileBase = "grn-" + id;
    d.meta(Str.td("document.grn.no") + Profile.docNo(a, "grn", "GRN-", id));
    d.meta(Str.td("document.date.2") + D(g.s("grnDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td("ui.supplier"), s != null ? s.s("name") : Str.td("ui.s54160"));
    if (s != null && !s.s("phone").isEmpty()) kb.add(Str.td("document.phone"), s.s("phone"));
    kb.add(Str.td("document.status.2"), GrnsScr.statusText(g.s("status")));
    // The purchase order is shown as its raw id after a label, not through docNo.
    if (g.l("poId") > 0) kb.add(Str.td("grn.from.po"), Str.td("v310.po.no") + g.l("poId"));
    d.add(kb);

    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(id))) {
      n++;
      // The unit is appended only when it is present, so an empty unit leaves no trailing space.
      StringBuilder q = new StringBuilder(Fmt.numD(it.d("receivedQty")))
        .append(it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"));
      // Rejected and damaged amounts go into the same quantity cell, each only when positive.
      if (it.d("rejectedQty") > 0) q.append(" (").append(Str.td("grn.rejected.qty"))
        .append(" ").append(Fmt.numD(it.d("rejectedQty"))).append(")");
      if (it.d("damagedQty") > 0) q.append(" (").append(Str.td("grn.damaged.qty"))
        .append(" ").append(Fmt.numD(it.d("damagedQty"))).append(")");
      t.add(new DocRender.Row(new String[]{String.valueOf(n), it.s("itemName"),
        q.toString(),
        N(it.d("pricePkr")),
        N(it.d("lineTotal"))}));
    }
    if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
    d.add(t);

    DocRender.Totals tot = new DocRender.Totals();
    tot.addB(Str.td("ui.amount.6"), M(g.d("totalPkr")));
    d.add(tot);
    if (!g.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2") + g.s("note")));
    return d;
  }

  public static String grnText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(id));
    if (g == null) return "";
    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(g.l("supplierId")));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(Str.td("document.grn.no")).append(Profile.docNo(a, "grn", "GRN-", id)).append("\n");
    // The label is followed by an explicit ": " here, unlike the other text headers.
    b.append(Str.td("ui.supplier")).append(": ").append(s != null ? s.s("name") : Str.td("ui.s54160")).append("\n");
    b.append(Str.td("document.date.2")).append(D(g.s("grnDate"))).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    for (SkyDb.Row it : db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(id))) {
      b.append("• ").append(it.s("itemName")).append(" — ").append(Fmt.numD(it.d("receivedQty")))
        .append(it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"))
        .append(" × ").append(Fmt.moneyD(it.d("pricePkr")))
        .append(" = ").append(Fmt.moneyD(it.d("lineTotal"))).append("\n");
      if (it.d("rejectedQty") > 0) b.append("   ").append(Str.td("grn.rejected.qty")).append(": ")
        .append(Fmt.numD(it.d("rejectedQty"))).append("\n");
      if (it.d("damagedQty") > 0) b.append("   ").append(Str.td("grn.damaged.qty")).append(": ")
        .append(Fmt.numD(it.d("damagedQty"))).append("\n");
    }
    b.append("━━━━━━━━━━━━━━━\n");
    b.append(Str.td("ui.total.amount.2")).append(M(g.d("totalPkr")));
    return b.toString();
  }

  // ============ Return document (Credit/Debit Note) ============
  public static DocRender.Doc returnDoc(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(id));
    if (r == null) return null;
    // Any kind other than "sale" is treated as a purchase return. It then uses the suppliers
    // table, the debit-note title and the "debit" numbering.
    boolean isSale = "sale".equals(r.s("kind"));
    SkyDb.Row party = db.one(isSale ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?",
      String.valueOf(r.l("partyId")));

    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td(isSale ? "ui.credit.note.sale.return" : "ui.debit.note.purchase.return");
    d.fileBase = "return-" + id;
    d.meta(Str.td("document.note.no") + Profile.docNo(a, isSale ? "credit" : "debit", "", id));
    d.meta(Str.td("document.date.2") + D(r.s("returnDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td(isSale ? "ui.customer" : "ui.supplier"), party != null ? party.s("name") : Str.td("ui.s54160"));
    if (party != null && !party.s("phone").isEmpty()) kb.add(Str.td("document.phone"), party.s("phone"));
    // Both a null and a zero reference mean the return is not tied to a bill, so nothing is shown.
    if (!r.isNull("refBillId") && r.l("refBillId") > 0)
      kb.add(Str.td("document.original.bill.no"), Profile.docNo(a, "bill", "", r.l("refBillId")));
    // The purchase reference is printed as the raw id, not through docNo.
    if (!r.isNull("refOrderId") && r.l("refOrderId") > 0)
      kb.add(Str.td("document.original.purchase.no"), String.valueOf(r.l("refOrderId")));
    d.add(kb);

    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(id))) {
      n++;
      String q = Fmt.numD(it.d("qty")) + (it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"));
      t.add(new DocRender.Row(new String[]{String.valueOf(n), it.s("productName"), q, N(it.d("pricePkr")), N(it.d("lineTotal"))}));
    }
    if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
    d.add(t);

    DocRender.Totals tot = new DocRender.Totals();
    // The tax line appears only when tax is positive. The total below is the stored figure, not a
    // sum of the lines.
    if (r.d("taxPkr") > 0) tot.add(Str.td("document.sales.tax"), M(r.d("taxPkr")));
    tot.addB(Str.td("document.total.return"), M(r.d("totalPkr")));
    d.add(tot);
    if (!r.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2") + r.s("note")));
    return d;
  }

  // ============ Item/Labour accounts (text) ============
  private static StringBuilder txtHead(MainActivity a, String title) {
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(title).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    return b;
  }

  public static String returnText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(id));
    if (r == null) return "";
    boolean isSale = "sale".equals(r.s("kind"));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    // The number comes from the loaded row's id, which matches the id used in the query above.
    b.append(Str.t(isSale ? "document.credit.note" : "document.debit.note"))
     .append(Profile.docNo(a, isSale ? "credit" : "debit", "", r.id)).append("\n");
    b.append(Str.t("document.date.2")).append(Ui.fmtDate(r.s("returnDate"))).append("\n");
    for (SkyDb.Row it : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(id))) {
      b.append("• ").append(it.s("productName")).append(" — ").append(Ui.num(it.d("qty")))
       .append(" × ").append(Ui.money(it.d("pricePkr")))
       .append(" = ").append(Ui.money(it.d("lineTotal"))).append("\n");
    }
    b.append(Str.t("ui.total.4") + Ui.CUR + " ").append(Ui.money(r.d("totalPkr")));
    return b.toString();
  }

  /** Share/Print text of an item account. */
  public static String itemText(MainActivity a, long pid) {
    SkyDb db = a.db;
    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
    if (p == null) return "";
    StringBuilder b = txtHead(a, Str.td("document.item.account") + p.s("nameUr"));
    b.append(Str.td("document.item")).append(p.s("nameUr")).append("\n");
    b.append(Str.td("ui.sale.price")).append(M(p.d("pricePkr"))).append("\n");
    double stk = db.productStock(pid);
    b.append(Str.td("document.current.stock")).append(Fmt.numD(stk)).append("\n");
    // Stock value uses the sale price, not a cost. For example, price 200 with stock 15 gives
    // 3000.
    b.append(Str.td("ui.stock.value")).append(M(p.d("pricePkr") * stk)).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    double in = 0, out = 0;
    for (ItemDetailScr.Tx tx : ItemDetailScr.collect(a, db, p)) {
      // Positive quantities count as in and negative ones as out, with both totals kept as
      // magnitudes. For example, +10 and −4 give in 10 and out 4, and a zero adds to neither.
      if (tx.qty > 0) in += tx.qty; else out += -tx.qty;
      b.append(D(tx.date)).append(" — ").append(tx.type)
       .append(tx.desc.isEmpty() ? "" : " — " + tx.desc).append(" — ")
       .append(tx.qty > 0 ? "+" : tx.qty < 0 ? "−" : "").append(Fmt.numD(Math.abs(tx.qty)))
       .append(tx.hasAmt ? " — " + M(tx.amt) : "").append("\n");
    }
    b.append("━━━━━━━━━━━━━━━\n");
    b.append(Str.td("document.total.in")).append(Fmt.numD(in)).append("\n");
    b.append(Str.td("document.total.out")).append(Fmt.numD(out)).append("\n");
    b.append(Str.td("document.current.stock")).append(Fmt.numD(stk)).append("\n");
    return b.toString();
  }

  /** Share/Print text of a labour account. */
  public static String labourText(MainActivity a, long labourId) {
    SkyDb db = a.db;
    SkyDb.Row l = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(labourId));
    if (l == null) return "";
    StringBuilder b = txtHead(a, Str.td("document.labour.account"));
    b.append(Str.td("document.worker")).append(l.s("name")).append("\n");
    if (!l.s("phone").isEmpty()) b.append(Str.td("document.phone")).append(l.s("phone")).append("\n");
    b.append(Str.td("ui.rate.per.item")).append(M(LabourScr.effWorkerRate(l))).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    double earned = 0, paid = 0;
    // Only days marked present add to earnings, each as bags times that day's own rate. For
    // example, 40 bags at 5 adds 200.
    for (SkyDb.Row d : db.query("SELECT * FROM labourDays WHERE labourId=? AND present=1", String.valueOf(labourId)))
      earned += d.d("bagsProduced") * d.d("ratePerBag");
    for (SkyDb.Row p : db.query("SELECT * FROM labourPayments WHERE labourId=?", String.valueOf(labourId)))
      paid += p.d("amountPkr");
    b.append(Str.td("document.total.earnings")).append(M(earned)).append("\n");
    b.append(Str.td("document.total.payments")).append(M(paid)).append("\n");
    // This prints the size of the difference without its sign. Earned 500 and paid 700 prints 200,
    // just as earned 700 and paid 500 does.
    b.append(Str.td("document.total.payable")).append(M(Math.abs(earned - paid))).append("\n");
    return b.toString();
  }

}
