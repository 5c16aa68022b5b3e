package com.ralnoza.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds the DocRender.Doc for the bill and estimate documents. */
public class Docs {
    // Invoice number-format settings (read from PrintCfg at render time)
    static boolean invDec = true, invGrp = true;

    static String M(double rupees){ return Ui.CUR + " " + Fmt.moneyD(rupees); }
    static String N(double rupees){ return Fmt.moneyD(rupees); }

    /** Applies the invoice number-format choices (decimal / grouping). */
    static String invM(double rupees){ return Ui.CUR + " " + invN(rupees); }
    /**
     * Locale.US fixes '.' as the decimal point and ',' as the grouping sign whatever the device
     * locale; 1234567.5 gives "1234567.50" with decimals only, "1,234,568" with grouping only, and
     * "1234568" with neither.
     */
    static String invN(double rupees){
        if(invDec && invGrp) return Fmt.moneyD(rupees);
        if(invDec) return String.format(Locale.US, "%.2f", rupees);
        if(invGrp) return String.format(Locale.US, "%,.0f", rupees);
        return String.format(Locale.US, "%.0f", rupees);
    }

    /**
     * Null or empty dates print as a dash instead of reaching the formatter.
     */
    static String D(String iso){ return iso == null || iso.isEmpty()? "—" : Fmt.fmtDateD(iso); }

    static String dash(String s){ return s == null || s.isEmpty()? "—" : s; }

    /** Column specs as triples: title, weight, alignment. */
    static DocRender.Col[] cols(Object... a){
        // Integer division drops a trailing partial triple; the weight may be any Number, but the
        // alignment must be an Integer or the cast throws.
        DocRender.Col[] out = new DocRender.Col[a.length/3];
        for(int i=0;i<out.length;i++) out[i]=new DocRender.Col((String)a[i*3], ((Number)a[i*3+1]).floatValue(), (Integer)a[i*3+2]);
        return out;
    }

    // ---------------- Invoice (sale bill) ----------------
    /** Bill PDF/image. delivery=true renders the sale-issuance note / delivery challan
     *  (package/quantity receipt) instead of the priced tax invoice. */
    public static DocRender.Doc billDoc(MainActivity m, long billId, boolean delivery){
        SkyDb db = m.db;
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        // A missing bill yields null, so callers must handle that instead of a document.
        if(b==null) return null;
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
        // These flags are static and shared, so they must be set here before the first invN/invM
        // call below; estimateDoc uses M/N and never reads them.
        invDec = PrintCfg.decimal(m); invGrp = PrintCfg.grouping(m);
        DocRender.Doc d = new DocRender.Doc();
        d.title= delivery ? Str.td("ui.delivery.note") : PrintCfg.txnName(m, "sale", Str.td("document.invoice")); d.fileBase=(delivery?"delivery-":"bill-")+billId;
        // signature only on the TAX INVOICE; the delivery note has no signing block
        if(!delivery){ d.signature = PrintCfg.signText(m); d.origDupEligible = true; }
        d.meta(Str.td("document.bill.no.4")+Profile.docNo(m,"bill","",billId));
        d.meta(Str.td("document.date.2")+D(b.s("billDate"))
                +(b.s("dueDate").isEmpty()?"":Str.td("document.due.date")+D(b.s("dueDate"))));

        DocRender.KeyBox bt = new DocRender.KeyBox();
        bt.add(Str.td("ui.customer"), cust!=null? cust.s("name"): Str.td("ui.s54160"));
        // The billing name is shown only when it differs from the customer name, or when there is
        // no customer to compare against.
        if(!b.s("billingName").isEmpty() && (cust==null || !b.s("billingName").equals(cust.s("name"))))
            bt.add(Str.td("document.billing.name"), b.s("billingName"));
        // The bill's phone takes precedence, and the customer's phone is the fallback.
        String ph = !b.s("billingPhone").isEmpty()? b.s("billingPhone") : (cust!=null? cust.s("phone"):"");
        if(!ph.isEmpty()) bt.add(Str.td("document.phone"), ph);
        if(cust!=null){
            if(!cust.s("customerType").isEmpty()) bt.add(Str.td("document.type"), cust.s("customerType"));
            if(!cust.s("city").isEmpty()) bt.add(Str.td("document.address"), cust.s("city"));
            // The bill's ship address overrides the customer's, but both are skipped when the
            // customer row is missing.
            String sa = !b.s("shipAddress").isEmpty()? b.s("shipAddress") : cust.s("shipAddress");
            if(Profile.printShipAddress(m) && !sa.isEmpty()) bt.add(Str.td("document.delivery.address"), sa);
        }
        d.add(bt);

        List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(billId));
        if(delivery){
            // ----- DELIVERY / ISSUANCE NOTE: what left the warehouse, in packages & pieces only -----
            // No rates, discounts, totals or money anywhere on this document.
            DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"),2.4f,0, Str.td("document.quantity"),0.9f,1, Str.td("document.unit"),0.9f,1)).font(10f);
            double totQty=0;    // package + free, because it physically left with this delivery
            for(SkyDb.Row it: items){
                double qty = it.d("bags") + it.d("freeBags");
                totQty += qty;
                String name = it.s("productName") + (it.d("freeBags")>0? Str.td("document.including")+Fmt.numD(it.d("freeBags"))+Str.td("document.free"):"");
                t.add(new DocRender.Row(name, Fmt.numD(qty), unitOf(db,it)));
            }
            d.add(t);
            DocRender.Totals tt = new DocRender.Totals();
            tt.addB(Str.td("document.total.quantity.2"), Fmt.numD(totQty));
            d.add(tt);
            d.add(new DocRender.Para(Str.td("document.receiver.s.signature.2")).sz(10.5f));
        } else {
        boolean cHash=PrintCfg.colHash(m), cUnit=PrintCfg.colUnit(m), cRate=PrintCfg.colRate(m), cDisc=PrintCfg.colDisc(m);
        List<Object> a=new ArrayList<>();
        if(cHash) {a.add("#");a.add(0.35f);a.add(1);}
        a.add(Str.td("document.item"));a.add(2.1f);a.add(0);
        a.add(Str.td("document.quantity"));a.add(0.8f);a.add(1);
        if(cUnit) {a.add(Str.td("document.unit"));a.add(0.75f);a.add(1);}
        if(cRate) {a.add(Str.td("document.rate")+Ui.CUR+")");a.add(0.95f);a.add(0);}
        if(cDisc) {a.add(Str.td("document.discount.4"));a.add(0.8f);a.add(0);}
        a.add(Str.td("document.amount")+Ui.CUR+")");a.add(1.05f);a.add(0);
        DocRender.TableB t = new DocRender.TableB(cols(a.toArray())).font(9.5f);
        int si=0; double sub=0,idisc=0,totQty=0;
        for(SkyDb.Row it: items){
            si++;
            sub+=it.d("lineTotal"); idisc+=it.d("discountPkr");
            // Free packages are left out here but counted on the delivery note; bags 10 with
            // freeBags 2 totals 10 here and 12 there.
            totQty+=it.d("bags");          // total quantity = package qty (free packages not summed in qty; shown as a note)
            String pname = it.s("productName")+(it.d("freeBags")>0? "\n+ "+Fmt.numD(it.d("freeBags"))+Str.td("ui.free.2"):"");
            String idesc = DocFields.get(db,"billItem", it.l("id"), "desc");
            if(!idesc.isEmpty()) pname += "\n"+idesc;
            List<String> c=new ArrayList<>();
            if(cHash) c.add(Fmt.numD(si));
            c.add(pname);
            c.add(Fmt.numD(it.d("bags")));
            if(cUnit) c.add(unitOf(db,it));
            if(cRate) c.add(invN(it.d("pricePkr")));
            if(cDisc) c.add(it.d("discountPkr")>0? invN(it.d("discountPkr")):"—");
            // The row amount is net of the item discount, while the subtotal sums gross lineTotal
            // and lists the discount separately; lineTotal 1000 with discount 50 shows 950 here,
            // subtotal 1000 and item discount −50.
            c.add(invN(it.d("lineTotal") - it.d("discountPkr")));
            t.add(new DocRender.Row(c.toArray(new String[0])));
        }
        // pad with blank rows up to the configured minimum
        int ncols=a.size()/3;
        // si already counts the real rows, so blank rows are added only up to minRows; each gets
        // ncols cells so it matches the columns chosen by the flags.
        while(si<PrintCfg.minRows(m)){ si++; String[] e=new String[ncols]; for(int z=0;z<ncols;z++) e[z]=""; t.add(new DocRender.Row(e)); }
        d.add(t);

        DocRender.Totals tt = new DocRender.Totals();
        tt.add(Str.td("document.subtotal"), invM(sub));
        if(idisc>0) tt.add(Str.td("document.item.discount"), "− "+invM(idisc));
        if(b.d("discountPkr")>0) tt.add(Str.td("document.bill.discount"), "− "+invM(b.d("discountPkr")));
        List<SkyDb.Row> charges = db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(billId));
        for(SkyDb.Row ch: charges){
            tt.add(ch.s("name"), invM(ch.d("amountPkr")));
            ch.d("amountPkr");
        }
        if(b.d("taxPkr")>0 && PrintCfg.taxDetails(m)) tt.add(Str.td("document.sales.tax")+" ("+Fmt.numD(b.d("taxPct"))+"%)", invM(b.d("taxPkr")));
        // The grand total is the stored bill total, not recomputed from the rows, discounts and
        // charges above.
        tt.addB(Str.td("ui.amount.6"), invM(b.d("totalPkr")));
        // Freight lines use M, so they keep the default number format whatever the invoice
        // decimal/grouping choices.
        if(b.l("deliveryByUs")==1 && b.d("deliveryCostPkr")>0) tt.add(Profile.freightLabel(m)+Str.td("document.on.us.not.included.in"), M(b.d("deliveryCostPkr")));
        if(FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa"))) tt.add(Str.t("tl.freight"), M(FreightCore.rupeesOf(b.l("freightPaisa"))));
        if(FreightCore.showMark(b.s("freightMode"))) tt.add(Str.t("tl.freight.mark"), "");
        // "Paid" = everything settled against this bill; balance = total − paid.
        double paid = db.billSettled(billId), bal = b.d("totalPkr") - paid;
        if(PrintCfg.received(m)) tt.add(Str.td("document.received.3"), invM(paid));
        if(PrintCfg.received(m)){
            List<SkyDb.Row> pays = db.query("SELECT * FROM payments WHERE billId=? ORDER BY id", String.valueOf(billId));
            // The per-account breakdown appears only with two or more payments; a null accountId
            // is passed as 0.
            if(pays.size()>1) for(SkyDb.Row py : pays)
                tt.add(BankScr.accountName(m, py.isNull("accountId")?0L:py.l("accountId")), invM(py.d("amountPkr")));
        }
        // A negative balance means overpayment, so it prints as 0 in green; only a positive
        // balance is red.
        if(PrintCfg.balance(m)) tt.addP(Str.td("document.balance.outstanding.2"), invM(Math.max(0,bal)), bal>0? Ui.RED : Ui.GREEN);
        if(PrintCfg.totalQty(m)) tt.add(Str.td("document.total.quantity.2"), Fmt.numD(totQty));
        // You-Saved — sum of the item discount and the bill-level discount, shown only when there is one
        double savedTot = idisc + b.d("discountPkr");
        if(PrintCfg.youSaved(m) && savedTot>0) tt.add(Str.t("ip.you.saved.line"), invM(savedTot));
        // Party-balance strip. Balance BEFORE this bill = current balance LESS this bill's outstanding.
        // Points come from the Loyalty ledger.
        if(PrintCfg.partyBal(m) && cust!=null){
            double curBal = db.customerBalance(b.l("customerId"));
            double billOut = b.d("totalPkr") - paid;
            // A positive outstanding on this bill is already inside the current balance; curBal
            // 5000, total 3000, paid 1000 gives billOut 2000 and a previous balance of 3000.
            double prevBal = curBal - billOut;
            tt.add(Str.t("ip.prev.balance"), invM(prevBal));
            tt.add(Str.t("ip.curr.balance"), invM(curBal));
            // Any loyalty failure only drops the points rows, and the balance rows above stay;
            // points show only when earned or available is non-zero.
            try{ double earned = Loyalty.earnedForBill(db, billId); double avail = Loyalty.balance(db, b.l("customerId"));
                if(earned != 0 || avail != 0){ tt.add(Str.t("ip.earned.points"), Fmt.numD(earned)); tt.add(Str.t("ip.avail.points"), Fmt.numD(avail)); } }catch(Throwable ignored){}
        }
        // Payment-mode line — distinct receipt payment modes when any payment carries one
        if(PrintCfg.payMode(m)){
            List<String> modes=new ArrayList<>();
            // GROUP BY lists each incoming mode once, and empty modes are skipped.
            for(SkyDb.Row pm: db.query("SELECT payMode FROM payments WHERE billId=? AND kind='in' AND payMode<>'' GROUP BY payMode", String.valueOf(billId))) modes.add(pm.s("payMode"));
            if(!modes.isEmpty()){ StringBuilder mm=new StringBuilder(); for(int i=0;i<modes.size();i++){ if(i>0) mm.append(", "); mm.append(modes.get(i)); } tt.add(Str.t("ip.pay.mode"), mm.toString()); }
        }
        d.add(tt);
        }   // end tax-invoice pricing block (delivery branched above)
        if(!delivery){
        // FBR IRN QR on the printed invoice + a text line — any problem just omits it, never breaks a print.
        try{ String irn=b.s("fbrInvoiceNumber"); if(!irn.isEmpty()){ d.add(new DocRender.QrB(Str.td("fbr.irn"), irn, Str.td("fbr.title"))); DocRender.KeyBox kb0=new DocRender.KeyBox(); kb0.add(Str.td("fbr.irn"), irn); d.add(kb0); } }catch(Exception ignored){}
        // Amount in words (total net payable)
        long amtPaisa = Math.round((b.d("totalPkr"))*100);
        String words = (PrintCfg.wordsFmt(m)==1)? MmCore.amountInWords(amtPaisa) : MmCore.amountInWordsEn(amtPaisa);
        d.add(new DocRender.Para(Str.t("ip.words.label")+" "+words).sz(10).b());
        // T&C header + body
        { String tc = PrintCfg.terms(m); if(!tc.isEmpty()){
            d.add(new DocRender.Para(Str.t("ip.terms")).sz(10.5f).b().col(DocRender.accent(m)));
            d.add(new DocRender.Para(tc).sz(9.5f).col(DocRender.GREY)); } }
        // Received-by / Delivered-by bottom lines
        if(PrintCfg.recvBy(m)){ String rb = DocFields.get(db,"bill",billId,"recvBy"); if(!rb.isEmpty()) d.add(new DocRender.Para(Str.t("ip.received.by")+": "+rb).sz(9.5f).col(DocRender.GREY)); }
        if(PrintCfg.delivBy(m) && b.l("deliveryByUs")==1){ d.add(new DocRender.Para(Str.t("ip.delivered.by")+": "+Profile.company(m)).sz(9.5f).col(DocRender.GREY)); }
        }   // end if(!delivery) — FBR QR, words, T&C and received/delivered-by lines stay off the delivery note
        fieldsInto(m, d, "bill", billId);
        // The delivery note always prints the note, while the invoice prints it only when
        // printDesc is on.
        if(!b.s("note").isEmpty() && (delivery || PrintCfg.printDesc(m))) d.add(new DocRender.Para(Str.td("ui.note.2")+b.s("note")).sz(10).col(DocRender.GREY));
        // The delivery note always gets the thank-you line, and the invoice only when no terms
        // were printed.
        if(delivery || PrintCfg.terms(m).isEmpty()) d.add(new DocRender.Para(Str.td("document.thank.you.for.your.business")).sz(10.5f).al(1).col(DocRender.GREY)); // shown when no T&C
        return d;
    }

    /** Display unit for an item's quantity column: the product's pack size, else pieces. */
    static String unitOf(SkyDb db, SkyDb.Row it){
        long pid = it.l("productId");
        // Product ids of 0 or less skip the lookup, and an empty pack size falls back to pieces.
        if(pid>0){ SkyDb.Row p = db.one("SELECT packSize FROM products WHERE id=?", String.valueOf(pid));
            if(p!=null && !p.s("packSize").isEmpty()) return p.s("packSize"); }   // package size name (catalogue)
        return Str.td("document.pcs");
    }

    static void fieldsInto(MainActivity m, DocRender.Doc d, String kind, long parentId){
        List<SkyDb.Row> fs = DocFields.read(m.db, kind, parentId);
        // With no extra fields, neither the heading nor the box is added.
        if(fs.isEmpty()) return;
        DocRender.KeyBox fb = new DocRender.KeyBox();
        for(SkyDb.Row f: fs) fb.add(f.s("label"), f.s("fvalue"));
        d.add(new DocRender.Para(Str.td("document.additional.information")).sz(11).b().col(DocRender.accent(m)));
        d.add(fb);
    }

    // ---------------- Estimate / Quotation ----------------
    public static DocRender.Doc estimateDoc(MainActivity m, long estId){
        SkyDb db = m.db;
        SkyDb.Row e = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(estId));
        // A missing estimate yields null, as billDoc does for bills.
        if(e==null) return null;
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(e.l("customerId")));
        DocRender.Doc d = new DocRender.Doc();
        d.title=Str.td("ui.estimate.quotation"); d.fileBase="estimate-"+estId; d.signature=true;
        d.meta(Str.td("document.estimate.no")+Profile.docNo(m,"estimate","",estId));
        // Any status other than "converted" is shown as open.
        d.meta(Str.td("document.date.2")+D(e.s("estDate"))+Str.td("document.status")+ (Str.td(("converted").equals(e.s("status")) ? "document.converted.to.bill" : "document.open")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("ui.customer"), cust!=null? cust.s("name"): Str.td("ui.s54160"));
        if(cust!=null && !cust.s("phone").isEmpty()) kb.add(Str.td("document.phone"), cust.s("phone"));
        d.add(kb);
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"),2.1f,0, Str.td("document.quantity"),0.8f,1,
                Str.td("document.rate")+Ui.CUR+")",0.95f,0, Str.td("document.discount.4"),0.8f,0, Str.td("document.amount")+Ui.CUR+")",1.05f,0)).font(9.5f);
        double sub=0, idisc=0;
        for(SkyDb.Row it: db.query("SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(estId))){
            sub+=it.d("lineTotal"); idisc+=it.d("discountPkr");
            t.add(new DocRender.Row(
                    it.s("productName")+(it.d("freeBags")>0? "\n+ "+Fmt.numD(it.d("freeBags"))+Str.td("ui.free.2"):""),
                    Fmt.numD(it.d("bags")),
                    N(it.d("pricePkr")),
                    it.d("discountPkr")>0? N(it.d("discountPkr")):"—",
                    N(it.d("lineTotal") - it.d("discountPkr"))));
        }
        d.add(t);
        DocRender.Totals tt = new DocRender.Totals();
        tt.add(Str.td("document.subtotal"), M(sub));
        if(idisc>0) tt.add(Str.td("document.discount.4"), "− "+M(idisc));
        // The estimate total is the stored totalPkr, not sub − idisc.
        tt.addP(Str.td("document.total.estimate"), M(e.d("totalPkr")), DocRender.accent(m));
        d.add(tt);
        fieldsInto(m, d, "estimate", estId);
        if(!e.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2")+e.s("note")).sz(10).col(DocRender.GREY));
        d.add(new DocRender.Para(Str.td("document.this.is.an.estimate.only")).sz(10).al(1).col(DocRender.GREY));
        return d;
    }

}
