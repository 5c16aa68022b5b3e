/*
 * Turns stored records into printable documents and matching plain-text versions: sale bills and
 * delivery notes, estimates, purchases, party, labour and worker ledgers, stock, bank, POS,
 * expense, payment, production and accounting reports. Each Doc builder fills a DocRender.Doc with
 * meta lines, key boxes, tables, totals cards and paragraphs from SkyDb queries, labelling through
 * Str.td/Str.t keys and formatting money with M/N. Most text builders start from txtHead and
 * repeat the Doc's figures, and most builders return null or "" when their main row is missing.
 * The static invDec/invGrp flags are shared state: billDoc loads them from PrintCfg before any
 * invN/invM call, so invoice amounts depend on that order. partyEvents feeds both party-statement
 * builders the same sorted Ev list, so their running balances agree.
 */
package com.ralnoza.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.ralnoza.app.DocRender.Block;
import com.ralnoza.app.DocRender.Col;
import com.ralnoza.app.DocRender.Doc;
import com.ralnoza.app.DocRender.KeyBox;
import com.ralnoza.app.DocRender.Para;
import com.ralnoza.app.DocRender.Row;
import com.ralnoza.app.DocRender.TableB;
import com.ralnoza.app.DocRender.Totals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.ralnoza.app.DocRender.GREY;
import static com.ralnoza.app.DocRender.accent;

/** Builds the DocRender.Doc for the bill and estimate documents. */
public class Docs {
    // Invoice number-format settings (read from PrintCfg at render time)
    static boolean invDec = true, invGrp = true;

    /**
     * M prefixes the currency code Ui.CUR and a space to Fmt.moneyD, for totals cards and text
     * lines. N, on the next line, gives the bare figure for table cells whose column header
     * already names the currency. Neither reads the invoice flags, so every non-invoice document
     * keeps the default money format.
     */
    static String M(double rupees){ return Ui.CUR + " " + Fmt.moneyD(rupees); }
    static String N(double rupees){ return Fmt.moneyD(rupees); }

    /** Applies the invoice number-format choices (decimal / grouping). */
    static String invM(double rupees){ return Ui.CUR + " " + invN(rupees); }
    /**
     * Picks one of four formats from the two static flags, which billDoc sets first. Both on
     * delegates to Fmt.moneyD. Decimals only gives two places with no separators: 1234.5 becomes
     * "1234.50". Grouping only rounds to whole rupees with commas: 1234.5 becomes "1,235", since
     * Formatter rounds half up. Neither gives "1235". Locale.US fixes '.' and ',' whatever the
     * device locale is.
     */
    static String invN(double rupees){
        if(invDec && invGrp) return Fmt.moneyD(rupees);
        if(invDec) return String.format(Locale.US, "%.2f", rupees);
        if(invGrp) return String.format(Locale.US, "%,.0f", rupees);
        return String.format(Locale.US, "%.0f", rupees);
    }

    /**
     * A null or empty date prints as an em dash rather than reaching Fmt.fmtDateD, so optional
     * dates such as a missing due date still fill their cell.
     */
    static String D(String iso){ return iso == null || iso.isEmpty()? "—" : Fmt.fmtDateD(iso); }

    /**
     * Same em-dash fallback for any optional text cell, such as a unit, a phone number or a note.
     */
    static String dash(String s){ return s == null || s.isEmpty()? "—" : s; }

    /** Column specs as triples: title, weight, alignment. */
    static DocRender.Col[] cols(Object... a){
        // Integer division turns the flat argument list into whole column specs. A trailing
        // partial triple is dropped: 7 arguments give 2 columns, and the seventh is ignored.
        DocRender.Col[] out = new DocRender.Col[a.length/3];
        // Each triple is cast by position. The title must be a String. The weight may be any
        // Number, which is why callers pass float or double literals. The alignment must be a
        // boxed Integer, so a wrong type here throws ClassCastException at render time.
        for(int i=0;i<out.length;i++) out[i]=new DocRender.Col((String)a[i*3], ((Number)a[i*3+1]).floatValue(), (Integer)a[i*3+2]);
        return out;
    }

    // ---------------- Invoice (sale bill) ----------------
    /** Bill PDF/image. delivery=true renders the sale-issuance note / delivery challan
     *  (package/quantity receipt) instead of the priced tax invoice. */
    public static DocRender.Doc billDoc(MainActivity m, long billId, boolean delivery){
        // Builds either the priced tax invoice or the delivery note for one bill. Both share the
        // header, customer box, per-document fields and note; the item table, totals and footer
        // differ by branch.
        SkyDb db = m.db;
        // A missing bill returns null before the static format flags are touched, so callers must
        // handle null.
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        if(b==null) return null;
        // The customer row may be absent; every later use checks cust for null, and the name falls
        // back to the ui.s54160 label.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
        // These static flags drive every invN/invM call below, so they must be loaded before the
        // first amount is formatted. They stay set after this method returns, so any later
        // invN/invM call reuses the last bill's settings.
        invDec = PrintCfg.decimal(m); invGrp = PrintCfg.grouping(m);
        DocRender.Doc d = new DocRender.Doc();
        // The invoice title comes from the configurable transaction name, with the
        // document.invoice text as fallback. The delivery note always uses its own fixed title.
        // The file base tells the two apart, for example "bill-12" or "delivery-12".
        d.title= delivery ? Str.td("ui.delivery.note") : PrintCfg.txnName(m, "sale", Str.td("document.invoice")); d.fileBase=(delivery?"delivery-":"bill-")+billId;
        // signature only on the TAX INVOICE; the delivery note has no signing block
        if(!delivery){ d.signature = PrintCfg.signText(m); d.origDupEligible = true; }
        // The visible bill number comes from Profile.docNo with kind "bill" and an empty prefix;
        // the raw id stays in the file base.
        d.meta(Str.td("document.bill.no.4")+Profile.docNo(m,"bill","",billId));
        // The due date is appended to the date meta line only when the bill stores one; otherwise
        // the line ends after the bill date.
        d.meta(Str.td("document.date.2")+D(b.s("billDate"))
                +(b.s("dueDate").isEmpty()?"":Str.td("document.due.date")+D(b.s("dueDate"))));

        // Customer box. Each optional line is added only when it has content, so the box grows or
        // shrinks with the data.
        DocRender.KeyBox bt = new DocRender.KeyBox();
        // Falls back to the ui.s54160 label when the bill's customer row no longer exists.
        bt.add(Str.td("ui.customer"), cust!=null? cust.s("name"): Str.td("ui.s54160"));
        // A billing name is shown only when it differs from the customer's own name, or when there
        // is no customer row, so the same name is never printed twice.
        if(!b.s("billingName").isEmpty() && (cust==null || !b.s("billingName").equals(cust.s("name"))))
            bt.add(Str.td("document.billing.name"), b.s("billingName"));
        // The phone number typed on the bill takes precedence over the customer's stored phone;
        // with neither, the line is left out.
        String ph = !b.s("billingPhone").isEmpty()? b.s("billingPhone") : (cust!=null? cust.s("phone"):"");
        if(!ph.isEmpty()) bt.add(Str.td("document.phone"), ph);
        // Type, city and delivery address come only from the customer record, so with no customer
        // row none of them is printed, not even a ship address stored on the bill.
        if(cust!=null){
            if(!cust.s("customerType").isEmpty()) bt.add(Str.td("document.type"), cust.s("customerType"));
            if(!cust.s("city").isEmpty()) bt.add(Str.td("document.address"), cust.s("city"));
            // The bill's own ship address overrides the customer's default; the print setting then
            // decides whether it appears at all.
            String sa = !b.s("shipAddress").isEmpty()? b.s("shipAddress") : cust.s("shipAddress");
            if(Profile.printShipAddress(m) && !sa.isEmpty()) bt.add(Str.td("document.delivery.address"), sa);
        }
        d.add(bt);

        // Item rows are read once and used by whichever branch follows.
        List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(billId));
        if(delivery){
            // ----- DELIVERY / ISSUANCE NOTE: what left the warehouse, in packages & pieces only -----
            // No rates, discounts, totals or money anywhere on this document.
            DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"),2.4f,0, Str.td("document.quantity"),0.9f,1, Str.td("document.unit"),0.9f,1)).font(10f);
            double totQty=0;    // package + free, because it physically left with this delivery
            for(SkyDb.Row it: items){
                // Physical quantity includes free packages: 10 bags plus 2 free gives a row
                // quantity of 12, and the name carries an "including 2 free" note.
                double qty = it.d("bags") + it.d("freeBags");
                totQty += qty;
                String name = it.s("productName") + (it.d("freeBags")>0? Str.td("document.including")+Fmt.numD(it.d("freeBags"))+Str.td("document.free"):"");
                // unitOf shows the product's pack size, or the pcs label for free-typed lines or
                // products without one.
                t.add(new DocRender.Row(name, Fmt.numD(qty), unitOf(db,it)));
            }
            d.add(t);
            // The totals card holds only the bold total quantity, the sum of the row quantities
            // above.
            DocRender.Totals tt = new DocRender.Totals();
            tt.addB(Str.td("document.total.quantity.2"), Fmt.numD(totQty));
            d.add(tt);
            // Leaves a line for the receiver to sign, in place of the seller signature the invoice
            // carries.
            d.add(new DocRender.Para(Str.td("document.receiver.s.signature.2")).sz(10.5f));
        } else {
        // Column toggles are read once. The header list and each row's cells below are built with
        // the same conditions in the same order, so any column added here must get a matching cell
        // in the row loop.
        boolean cHash=PrintCfg.colHash(m), cUnit=PrintCfg.colUnit(m), cRate=PrintCfg.colRate(m), cDisc=PrintCfg.colDisc(m);
        // Flat title/weight/alignment triples handed to cols(). The item, quantity and amount
        // columns are always present; the rest depend on the toggles.
        List<Object> a=new ArrayList<>();
        // The serial-number column is narrow (weight 0.35) with alignment 1.
        if(cHash) {a.add("#");a.add(0.35f);a.add(1);}
        a.add(Str.td("document.item"));a.add(2.1f);a.add(0);
        a.add(Str.td("document.quantity"));a.add(0.8f);a.add(1);
        if(cUnit) {a.add(Str.td("document.unit"));a.add(0.75f);a.add(1);}
        if(cRate) {a.add(Str.td("document.rate")+Ui.CUR+")");a.add(0.95f);a.add(0);}
        if(cDisc) {a.add(Str.td("document.discount.4"));a.add(0.8f);a.add(0);}
        a.add(Str.td("document.amount")+Ui.CUR+")");a.add(1.05f);a.add(0);
        // toArray keeps the boxed Float weights and Integer alignments, which is what cols() casts
        // each triple back into.
        DocRender.TableB t = new DocRender.TableB(cols(a.toArray())).font(9.5f);
        // si numbers the item rows and then keeps counting through the blank padding rows; sub,
        // idisc and totQty accumulate for the totals card.
        int si=0; double sub=0,idisc=0,totQty=0;
        for(SkyDb.Row it: items){
            si++;
            // sub adds gross line totals before item discounts, and idisc collects those discounts
            // separately, so the subtotal line is pre-discount and the discount appears as its own
            // minus line.
            sub+=it.d("lineTotal"); idisc+=it.d("discountPkr");
            totQty+=it.d("bags");          // total quantity = package qty (free packages not summed in qty; shown as a note)
            // Free packages go on a second line of the item cell, not into the quantity cell.
            String pname = it.s("productName")+(it.d("freeBags")>0? "\n+ "+Fmt.numD(it.d("freeBags"))+Str.td("ui.free.2"):"");
            // An optional per-item description from DocFields (kind billItem, key desc) is
            // appended as a further line inside the same cell.
            String idesc = DocFields.get(db,"billItem", it.l("id"), "desc");
            if(!idesc.isEmpty()) pname += "\n"+idesc;
            List<String> c=new ArrayList<>();
            // The serial cell is added only when the # column exists, keeping cell count equal to
            // column count.
            if(cHash) c.add(Fmt.numD(si));
            c.add(pname);
            c.add(Fmt.numD(it.d("bags")));
            if(cUnit) c.add(unitOf(db,it));
            if(cRate) c.add(invN(it.d("pricePkr")));
            // A zero item discount prints as an em dash instead of 0.
            if(cDisc) c.add(it.d("discountPkr")>0? invN(it.d("discountPkr")):"—");
            // The amount cell is net of the item discount: a lineTotal of 1000 with a discount of
            // 50 prints 950, while sub still adds the full 1000.
            c.add(invN(it.d("lineTotal") - it.d("discountPkr")));
            t.add(new DocRender.Row(c.toArray(new String[0])));
        }
        // pad with blank rows up to the configured minimum
        int ncols=a.size()/3;
        // Pads the table to PrintCfg.minRows: 3 items with a minimum of 10 add 7 empty rows, each
        // sized to ncols so it matches the header. With the minimum at or below the item count
        // nothing is added. The setting is re-read on each loop check.
        while(si<PrintCfg.minRows(m)){ si++; String[] e=new String[ncols]; for(int z=0;z<ncols;z++) e[z]=""; t.add(new DocRender.Row(e)); }
        d.add(t);

        // Totals card order: subtotal, discounts, charges, tax, grand total, freight, received,
        // payments, balance, quantity, savings, party balance, points and payment modes.
        DocRender.Totals tt = new DocRender.Totals();
        tt.add(Str.td("document.subtotal"), invM(sub));
        if(idisc>0) tt.add(Str.td("document.item.discount"), "− "+invM(idisc));
        // The bill-level discount is a separate minus line, shown only when positive.
        if(b.d("discountPkr")>0) tt.add(Str.td("document.bill.discount"), "− "+invM(b.d("discountPkr")));
        // Each extra charge on the bill gets its own positive line, labelled with the charge's
        // stored name.
        List<SkyDb.Row> charges = db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(billId));
        for(SkyDb.Row ch: charges){
            tt.add(ch.s("name"), invM(ch.d("amountPkr")));
            ch.d("amountPkr");
        }
        // The tax line needs both a positive tax and the tax-details setting. The grand total
        // below is the stored totalPkr, not a sum of these lines, so hiding tax does not change
        // it.
        if(b.d("taxPkr")>0 && PrintCfg.taxDetails(m)) tt.add(Str.td("document.sales.tax")+" ("+Fmt.numD(b.d("taxPct"))+"%)", invM(b.d("taxPkr")));
        // addB makes the grand total line bold.
        tt.addB(Str.td("ui.amount.6"), invM(b.d("totalPkr")));
        // Delivery cost borne by the seller is printed for information only, with M rather than
        // invM, so it ignores the invoice number-format flags.
        if(b.l("deliveryByUs")==1 && b.d("deliveryCostPkr")>0) tt.add(Profile.freightLabel(m)+Str.td("document.on.us.not.included.in"), M(b.d("deliveryCostPkr")));
        // FreightCore decides from the freight mode and paisa amount whether a freight line
        // appears; rupeesOf turns the paisa into rupees for M.
        if(FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa"))) tt.add(Str.t("tl.freight"), M(FreightCore.rupeesOf(b.l("freightPaisa"))));
        // Some freight modes print only a mark line, with an empty value.
        if(FreightCore.showMark(b.s("freightMode"))) tt.add(Str.t("tl.freight.mark"), "");
        // "Paid" = everything settled against this bill; balance = total − paid.
        double paid = db.billSettled(billId), bal = b.d("totalPkr") - paid;
        // paid is db.billSettled for this bill, and bal is totalPkr minus paid (computed just
        // above). The received line shows paid with the invoice format.
        if(PrintCfg.received(m)) tt.add(Str.td("document.received.3"), invM(paid));
        if(PrintCfg.received(m)){
            // Payments are listed by id, and the per-payment lines appear only when there are two
            // or more; one payment would just repeat the received line. A null accountId is passed
            // as 0, the id bankDoc uses for its cash-in-hand row.
            List<SkyDb.Row> pays = db.query("SELECT * FROM payments WHERE billId=? ORDER BY id", String.valueOf(billId));
            if(pays.size()>1) for(SkyDb.Row py : pays)
                tt.add(BankScr.accountName(m, py.isNull("accountId")?0L:py.l("accountId")), invM(py.d("amountPkr")));
        }
        // Shows the balance clamped at zero: total 5000 with 5200 paid prints 0 in green, while
        // any amount still owed prints in red.
        if(PrintCfg.balance(m)) tt.addP(Str.td("document.balance.outstanding.2"), invM(Math.max(0,bal)), bal>0? Ui.RED : Ui.GREEN);
        if(PrintCfg.totalQty(m)) tt.add(Str.td("document.total.quantity.2"), Fmt.numD(totQty));
        // You-Saved — sum of the item discount and the bill-level discount, shown only when there is one
        double savedTot = idisc + b.d("discountPkr");
        // Savings are the item discounts plus the bill discount, printed only when the setting is
        // on and the sum is positive.
        if(PrintCfg.youSaved(m) && savedTot>0) tt.add(Str.t("ip.you.saved.line"), invM(savedTot));
        // Party-balance strip. Balance BEFORE this bill = current balance LESS this bill's outstanding.
        // Points come from the Loyalty ledger.
        if(PrintCfg.partyBal(m) && cust!=null){
            // curBal is the customer's whole current balance from SkyDb, which includes this
            // bill's unpaid part.
            double curBal = db.customerBalance(b.l("customerId"));
            double billOut = b.d("totalPkr") - paid;
            // Removes this bill's outstanding to get the balance before it: current 12000, bill
            // 5000 with 2000 paid gives 3000 outstanding, so the previous balance is 9000.
            double prevBal = curBal - billOut;
            tt.add(Str.t("ip.prev.balance"), invM(prevBal));
            tt.add(Str.t("ip.curr.balance"), invM(curBal));
            // Loyalty lookups are wrapped so any Throwable only drops the points lines and never
            // stops the print. The earned and available lines are added together, and only when
            // either is non-zero.
            try{ double earned = Loyalty.earnedForBill(db, billId); double avail = Loyalty.balance(db, b.l("customerId"));
                if(earned != 0 || avail != 0){ tt.add(Str.t("ip.earned.points"), Fmt.numD(earned)); tt.add(Str.t("ip.avail.points"), Fmt.numD(avail)); } }catch(Throwable ignored){}
        }
        // Payment-mode line — distinct receipt payment modes when any payment carries one
        if(PrintCfg.payMode(m)){
            List<String> modes=new ArrayList<>();
            // GROUP BY returns each distinct non-empty mode once, taken only from incoming ('in')
            // payments on this bill.
            for(SkyDb.Row pm: db.query("SELECT payMode FROM payments WHERE billId=? AND kind='in' AND payMode<>'' GROUP BY payMode", String.valueOf(billId))) modes.add(pm.s("payMode"));
            // Modes are joined with ", " on one line, and the line is skipped when no payment
            // carries a mode.
            if(!modes.isEmpty()){ StringBuilder mm=new StringBuilder(); for(int i=0;i<modes.size();i++){ if(i>0) mm.append(", "); mm.append(modes.get(i)); } tt.add(Str.t("ip.pay.mode"), mm.toString()); }
        }
        d.add(tt);
        }   // end tax-invoice pricing block (delivery branched above)
        if(!delivery){
        // FBR IRN QR on the printed invoice + a text line — any problem just omits it, never breaks a print.
        try{ String irn=b.s("fbrInvoiceNumber"); if(!irn.isEmpty()){ d.add(new DocRender.QrB(Str.td("fbr.irn"), irn, Str.td("fbr.title"))); DocRender.KeyBox kb0=new DocRender.KeyBox(); kb0.add(Str.td("fbr.irn"), irn); d.add(kb0); } }catch(Exception ignored){}
        // Amount in words (total net payable)
        long amtPaisa = Math.round((b.d("totalPkr"))*100);
        // The total is turned into whole paisa with Math.round, so 1250.5 becomes 125050. Words
        // format 1 selects MmCore.amountInWords, and any other value the English variant.
        String words = (PrintCfg.wordsFmt(m)==1)? MmCore.amountInWords(amtPaisa) : MmCore.amountInWordsEn(amtPaisa);
        // The amount-in-words line is a bold 10-point paragraph under the totals card.
        d.add(new DocRender.Para(Str.t("ip.words.label")+" "+words).sz(10).b());
        // T&C header + body
        { String tc = PrintCfg.terms(m); if(!tc.isEmpty()){
            // The terms heading in the accent colour and the grey body are added together, and
            // only when the terms text is non-empty.
            d.add(new DocRender.Para(Str.t("ip.terms")).sz(10.5f).b().col(DocRender.accent(m)));
            // The terms body is the raw PrintCfg text at 9.5 points.
            d.add(new DocRender.Para(tc).sz(9.5f).col(DocRender.GREY)); } }
        // Received-by / Delivered-by bottom lines
        if(PrintCfg.recvBy(m)){ String rb = DocFields.get(db,"bill",billId,"recvBy"); if(!rb.isEmpty()) d.add(new DocRender.Para(Str.t("ip.received.by")+": "+rb).sz(9.5f).col(DocRender.GREY)); }
        // The delivered-by line needs both the setting and a bill marked deliveryByUs, and names
        // the company from Profile.
        if(PrintCfg.delivBy(m) && b.l("deliveryByUs")==1){ d.add(new DocRender.Para(Str.t("ip.delivered.by")+": "+Profile.company(m)).sz(9.5f).col(DocRender.GREY)); }
        }   // end if(!delivery) — FBR QR, words, T&C and received/delivered-by lines stay off the delivery note
        // Custom per-document fields are added on both variants, after the pricing and footer
        // blocks.
        fieldsInto(m, d, "bill", billId);
        // The bill note always appears on the delivery note, but on the invoice only when the
        // print-description setting is on.
        if(!b.s("note").isEmpty() && (delivery || PrintCfg.printDesc(m))) d.add(new DocRender.Para(Str.td("ui.note.2")+b.s("note")).sz(10).col(DocRender.GREY));
        // The delivery note always gets the thank-you line; on the invoice it appears only when no
        // terms text was printed.
        if(delivery || PrintCfg.terms(m).isEmpty()) d.add(new DocRender.Para(Str.td("document.thank.you.for.your.business")).sz(10.5f).al(1).col(DocRender.GREY)); // shown when no T&C
        return d;
    }

    /** Display unit for an item's quantity column: the product's pack size, else pieces. */
    static String unitOf(SkyDb db, SkyDb.Row it){
        // A productId of zero or less, as on a free-typed line, skips the product lookup and falls
        // through to the pcs label.
        long pid = it.l("productId");
        if(pid>0){ SkyDb.Row p = db.one("SELECT packSize FROM products WHERE id=?", String.valueOf(pid));
            if(p!=null && !p.s("packSize").isEmpty()) return p.s("packSize"); }   // package size name (catalogue)
        return Str.td("document.pcs");
    }

    /**
     * Adds an accent heading plus a key box of label/value pairs for the record's custom fields.
     * When DocFields.read returns no rows nothing is added, so no empty heading is printed.
     */
    static void fieldsInto(MainActivity m, DocRender.Doc d, String kind, long parentId){
        List<SkyDb.Row> fs = DocFields.read(m.db, kind, parentId);
        if(fs.isEmpty()) return;
        DocRender.KeyBox fb = new DocRender.KeyBox();
        // Pairs are added in the order DocFields.read returns them, using the label and fvalue
        // columns.
        for(SkyDb.Row f: fs) fb.add(f.s("label"), f.s("fvalue"));
        d.add(new DocRender.Para(Str.td("document.additional.information")).sz(11).b().col(DocRender.accent(m)));
        d.add(fb);
    }

    // ---------------- Estimate / Quotation ----------------
    public static DocRender.Doc estimateDoc(MainActivity m, long estId){
        // Estimate layout: customer box, a fixed five-column priced table, a subtotal, discount
        // and total card, then fields, note and a disclaimer. It uses M/N, so the invoice
        // number-format flags do not apply here.
        SkyDb db = m.db;
        // A missing estimate returns null.
        SkyDb.Row e = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(estId));
        if(e==null) return null;
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(e.l("customerId")));
        DocRender.Doc d = new DocRender.Doc();
        // Estimates always get a signature block, unlike bills, where it depends on the print
        // settings.
        d.title=Str.td("ui.estimate.quotation"); d.fileBase="estimate-"+estId; d.signature=true;
        d.meta(Str.td("document.estimate.no")+Profile.docNo(m,"estimate","",estId));
        // Status reads "converted to bill" only when the stored status is exactly "converted";
        // every other value prints as open.
        d.meta(Str.td("document.date.2")+D(e.s("estDate"))+Str.td("document.status")+ (Str.td(("converted").equals(e.s("status")) ? "document.converted.to.bill" : "document.open")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("ui.customer"), cust!=null? cust.s("name"): Str.td("ui.s54160"));
        if(cust!=null && !cust.s("phone").isEmpty()) kb.add(Str.td("document.phone"), cust.s("phone"));
        d.add(kb);
        // Fixed columns with no toggles: item, quantity, rate, discount and amount, each rate and
        // amount header carrying the currency code.
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"),2.1f,0, Str.td("document.quantity"),0.8f,1,
                Str.td("document.rate")+Ui.CUR+")",0.95f,0, Str.td("document.discount.4"),0.8f,0, Str.td("document.amount")+Ui.CUR+")",1.05f,0)).font(9.5f);
        double sub=0, idisc=0;
        for(SkyDb.Row it: db.query("SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(estId))){
            // Same arithmetic as the bill: sub is the gross line totals, idisc the item discounts,
            // and each row's amount cell is lineTotal minus its discount.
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
        // The highlighted total is the stored totalPkr, not sub minus idisc.
        tt.addP(Str.td("document.total.estimate"), M(e.d("totalPkr")), DocRender.accent(m));
        d.add(tt);
        fieldsInto(m, d, "estimate", estId);
        if(!e.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2")+e.s("note")).sz(10).col(DocRender.GREY));
        // A centred (al(1)) grey disclaimer closes every estimate.
        d.add(new DocRender.Para(Str.td("document.this.is.an.estimate.only")).sz(10).al(1).col(DocRender.GREY));
        return d;
    }


    /** Builds printable and shareable documents with the structured [DocRender] builder,
     *  plus plain-text versions for sharing. */

    // ============================================================
    // PARTY STATEMENTS (customer & supplier account)
    // ============================================================

    /** Purchase bill: supplier box, item table, totals card with highlighted balance
     *  payable, signature and per-document fields. */
    public static DocRender.Doc purchaseDoc(MainActivity a, long orderId) {
        // Purchase bill: supplier box, a five-column item table, then a totals card that subtracts
        // purchase returns and settled payments from the order total.
        SkyDb db = a.db;
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(orderId));
        // A missing supplier order returns null.
        if (o == null) return null;
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
        DocRender.Doc r = new DocRender.Doc();
        r.title = Str.td("document.purchase.bill");
        r.fileBase = "purchase-" + orderId; r.signature = true;
        // The purchase number is the raw order id, not a Profile.docNo number like the other
        // documents.
        r.meta(Str.td("document.purchase.no.3") + orderId);
        r.meta(Str.td("document.date.2") + D(o.s("orderDate")) + (o.s("dueDate").isEmpty() ? "" : Str.td("document.due.date") + D(o.s("dueDate"))));
        DocRender.KeyBox kb = new DocRender.KeyBox();      // labelled key-value box
        kb.add(Str.td("ui.supplier"), s != null ? s.s("name") : Str.td("ui.s54160"));
        // The billing name is printed only when it differs from the supplier's own name, or when
        // the supplier row is missing.
        if (!o.s("billingName").isEmpty()
                && (s == null || !o.s("billingName").equals(s.s("name"))))
            kb.add(Str.td("document.billing.name"), o.s("billingName"));
        // The phone typed on the order wins over the supplier's stored phone.
        String phone = !o.s("billingPhone").isEmpty() ? o.s("billingPhone")
                : (s != null ? s.s("phone") : "");
        if (!phone.isEmpty()) kb.add(Str.td("document.phone"), phone);
        if (s != null) {
            // The delivery address is only printed when the "print shipping address" setting is on.
            if (!s.s("city").isEmpty()) kb.add(Str.td("document.address"), s.s("city"));
            // The order's own ship address overrides the supplier's default.
            String billShipAddr = !o.s("shipAddress").isEmpty() ? o.s("shipAddress") : s.s("shipAddress");
            if (Profile.printShipAddress(a) && !billShipAddr.isEmpty()) kb.add(Str.td("document.delivery.address"), billShipAddr);
        }
        r.add(kb);
        // Weights are double literals here, which cols() accepts because it reads them through
        // Number.
        DocRender.TableB items = new DocRender.TableB(cols(Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), 0.85, 1, Str.td("document.unit"), 0.85, 1, Str.td("document.unit.price.2") + Ui.CUR + ")", 1.05, 0, Str.td("document.amount") + Ui.CUR + ")", 1.1, 0)).font(9.5f);
        // One row per order item, with a missing unit shown as an em dash.
        for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(orderId)))
            items.add(new DocRender.Row(it.s("itemName"), Fmt.numD(it.d("qtyValue")), dash(it.s("qtyUnit")), N(it.d("pricePerUnit")), N(it.d("lineTotal"))));
        r.add(items);
        // Purchase returns booked against this order through refOrderId are summed; COALESCE gives
        // 0 when there are none.
        double retAmt = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
        double paid = db.orderSettled(orderId);
        // Balance is total minus returns minus payments: 10000 minus 1500 minus 6000 leaves 2500
        // payable.
        double balance = o.d("totalPkr") - retAmt - paid;
        DocRender.Totals t = new DocRender.Totals();      // totals card (bill wording)
        // The amount line shows the order total before returns; the return line below shows the
        // deduction.
        t.addB(Str.td("ui.amount.6"), M(o.d("totalPkr")));
        if (retAmt > 0) t.add(Str.td("document.return"), "− " + M(retAmt));
        t.add(Str.td("document.paid"), M(paid));
        // The balance is clamped at zero for display, red while something is owed and green once
        // settled or overpaid.
        t.addP(Str.td("document.balance.payable"), M(Math.max(0, balance)), balance > 0 ? Ui.RED : Ui.GREEN);
        r.add(t);
        // Custom fields of kind "purchase" are added after the totals card.
        fieldsInto(a, r, "purchase", orderId); // per-document fields
        if (!o.s("note").isEmpty()) r.add(new DocRender.Para(Str.td("ui.note.2") + o.s("note")).sz(10).col(DocRender.GREY));
        return r;
    }

    /** Plain-text version of a purchase bill, for text sharing. */
    public static String purchaseText(MainActivity a, long orderId) {
        // Text version of purchaseDoc with the same figures: company line, header, one line per
        // item, then total, return, paid and balance. Returns "" when the order is missing.
        SkyDb db = a.db;
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(orderId));
        if (o == null) return "";
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
        StringBuilder b = new StringBuilder();
        String co = Profile.company(a);
        // The company line is written only when a company name is set.
        if (!co.isEmpty()) b.append("\ud83c\udfe2 ").append(co).append("\n");
        b.append(Str.td("document.purchase.bill.no")).append(orderId).append("\n");
        b.append(Str.td("document.supplier")).append(s != null ? s.s("name") : Str.td("ui.s54160")).append("\n");
        if (!o.s("billingName").isEmpty()
                && (s == null || !o.s("billingName").equals(s.s("name"))))
            b.append(Str.td("document.billing.name.2")).append(o.s("billingName")).append("\n");
        String phone = !o.s("billingPhone").isEmpty() ? o.s("billingPhone")
                : (s != null ? s.s("phone") : "");
        if (!phone.isEmpty()) b.append(Str.td("document.phone.3")).append(phone).append("\n");
        // The date goes straight to Fmt.fmtDateD, without the em-dash fallback that D gives.
        b.append(Str.td("document.date.2")).append(Fmt.fmtDateD(o.s("orderDate"))).append("\n");
        b.append("━━━━━━━━━━━━━━━\n");
        // Each item reads name, quantity and unit, times the unit price, equals the line total,
        // with the currency code on both amounts.
        for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(orderId)))
            b.append("▪ ").append(it.s("itemName"))
                    .append(" — ").append(Fmt.numD(it.d("qtyValue"))).append(" ").append(it.s("qtyUnit"))
                    .append(" × ").append(Ui.CUR).append(" ").append(Fmt.moneyD(it.d("pricePerUnit")))
                    .append(" = ").append(Ui.CUR).append(" ").append(Fmt.moneyD(it.d("lineTotal"))).append("\n");
        double retAmt = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
        double paid = db.orderSettled(orderId);
        b.append("━━━━━━━━━━━━━━━\n");
        b.append(Str.td("ui.total.amount.2")).append(M(o.d("totalPkr"))).append("\n");
        if (retAmt > 0) b.append(Str.td("document.return.2")).append(M(retAmt)).append("\n");
        b.append(Str.td("document.paid.2")).append(M(paid)).append("\n");
        // Uses the same arithmetic as purchaseDoc: balance is total minus returns minus payments,
        // clamped at zero.
        b.append(Str.td("document.balance.payable.2")).append(M(Math.max(0, o.d("totalPkr") - retAmt - paid))).append("\n");
        // Custom fields are appended as ready-made text lines from DocFields.textLines.
        for (String fl : DocFields.textLines(db, "purchase", orderId)) b.append(fl).append("\n");
        return b.toString();
    }

    /** Build the full chronological ledger for one party — opening balance first, then
     *  every bill/purchase, payment/receipt (with embedded discount), return, transfer and,
     *  for suppliers, job-work charges, sorted by date. */
    static List<Ev> partyEvents(SkyDb db, boolean isCustomer, long id) {
        // Collects ledger events as Ev rows: debits raise what the party owes or is owed, and
        // credits reduce it. The events are then sorted so callers can keep a running
        // debit-minus-credit total.
        List<Ev> ev = new ArrayList<>();
        // Opening balance first.
        SkyDb.Row bal = db.partyOpening(isCustomer ? "customer" : "supplier", id);
        if (bal != null) {
            double contrib = db.openingContribution(isCustomer ? "customer" : "supplier", id);
            if (Math.abs(contrib) > 0.004) {
                // A positive contribution becomes a debit and a negative one a credit of its
                // absolute value: -2500 becomes a 2500 credit. The instance initializer sets
                // opening so the sort keeps this row first on its date.
                ev.add(new Ev(bal.s("balanceDate"), Str.td("document.prev.balance") + (bal.s("note").isEmpty() ? "" : " — " + bal.s("note")),
                        contrib > 0 ? contrib : 0, contrib < 0 ? -contrib : 0) {{ opening = true; }});
            }
        }
        // Customers get debits from bills and credits from receipts and sale returns. Suppliers
        // get debits from purchase orders and credits from payments and purchase returns. Each
        // receipt or payment credits amount plus discount, so a 9500 payment with 500 discount
        // clears a 10000 debit.
        if (isCustomer) {
            // Debit: bills raised (what the customer owes).
            for (SkyDb.Row b : db.query("SELECT * FROM bills WHERE customerId=?", String.valueOf(id)))
                ev.add(new Ev(b.s("billDate"), Str.td("document.bill.no.2") + b.id, b.d("totalPkr"), 0));
            // Credit: receipts received — the amount paid plus any discount allowed,
            // so paid + discount fully settles the outstanding balance.
            for (SkyDb.Row p : db.query("SELECT * FROM payments WHERE customerId=?", String.valueOf(id)))
                ev.add(new Ev(p.s("paymentDate"), Str.td("document.receipt") + (p.d("discountPkr") > 0 ? Str.td("document.discount.2") + M(p.d("discountPkr")) + Str.td("document.included") : "") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), 0, p.d("amountPkr") + p.d("discountPkr")));
            // Credit: sale returns reduce the customer's receivable, like a payment.
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(id)))
                ev.add(new Ev(r.s("returnDate"), Str.td("document.return.sale.return"), 0, r.d("totalPkr")));
        } else {
            // Debit: purchases received (what we owe the supplier).
            for (SkyDb.Row o : db.query("SELECT * FROM supplierOrders WHERE supplierId=?", String.valueOf(id)))
                ev.add(new Ev(o.s("orderDate"), Str.td("document.purchase.no.2") + o.id, o.d("totalPkr"), 0));
            // Credit: payments made — amount paid plus any discount received, so paid +
            // discount fully settles the outstanding payable.
            for (SkyDb.Row p : db.query("SELECT * FROM supplierPayments WHERE supplierId=?", String.valueOf(id)))
                ev.add(new Ev(p.s("paymentDate"), Str.td("document.payment") + (p.d("discountPkr") > 0 ? Str.td("document.discount.2") + M(p.d("discountPkr")) + Str.td("document.included") : "") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), 0, p.d("amountPkr") + p.d("discountPkr")));
            // Credit: purchase returns (goods sent back) reduce the payable.
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='purchase' AND partyId=?", String.valueOf(id)))
                ev.add(new Ev(r.s("returnDate"), Str.td("document.return.purchase.return"), 0, r.d("totalPkr")));
        }
        // Party-to-party transfers hit this party's running balance too.
        // For a customer: incoming → debit, outgoing → credit; for a supplier the other way round.
        String meKind = isCustomer ? "customer" : "supplier";
        // Transfers into this party: a customer is debited and a supplier is credited by the
        // amount, with the other party's name in the description.
        for (SkyDb.Row tr : db.query("SELECT * FROM partyTransfers WHERE toKind=? AND toId=?", meKind, String.valueOf(id)))
            ev.add(new Ev(tr.s("transferDate"), Str.td("v314.pt.title") + " — " + PartyPick.name(db, tr.s("fromKind"), tr.l("fromId")),
                isCustomer ? tr.d("amountPkr") : 0, isCustomer ? 0 : tr.d("amountPkr")));
        // Transfers out of this party take the opposite sides of the incoming case, crediting a
        // customer and debiting a supplier.
        for (SkyDb.Row tr : db.query("SELECT * FROM partyTransfers WHERE fromKind=? AND fromId=?", meKind, String.valueOf(id)))
            ev.add(new Ev(tr.s("transferDate"), Str.td("v314.pt.title") + " — " + PartyPick.name(db, tr.s("toKind"), tr.l("toId")),
                isCustomer ? 0 : tr.d("amountPkr"), isCustomer ? tr.d("amountPkr") : 0));
        // Job-work charges appear as a debit on the worker's (supplier) ledger.
        if (!isCustomer) {
            // Job-work receives whose job names this supplier as worker, with positive charges
            // only, are added as debits.
            for (SkyDb.Row jr : db.query("SELECT r.* FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId WHERE j.workerId=? AND r.chargesPkr>0", String.valueOf(id)))
                ev.add(new Ev(jr.s("recvDate"), Str.td("v314.jw.charges") + " #" + jr.l("jobWorkId"), jr.d("chargesPkr"), 0));
        }
        // Chronological by date; on a tie, show the opening balance, then larger debits first,
        // so the running balance reads naturally.
        Collections.sort(ev, new Comparator<Ev>() {
            // Collections.sort is a stable sort, so events with the same date, opening flag and
            // debit keep their insertion order: opening, then bills or purchases, payments,
            // returns, transfers and job work.
            @Override
            public int compare(Ev x, Ev y) {
                // Dates are compared as plain strings, which is chronological only when every date
                // uses the same zero-padded year-month-day form.
                int c = x.date.compareTo(y.date);
                if (c != 0) return c;
                if (x.opening != y.opening) return x.opening ? -1 : 1; // opening line leads
                // Larger debits come first, and credits have zero debit, so a same-day bill of
                // 5000 is listed before that day's receipt.
                return Double.compare(y.debit, x.debit); // debits (bills/purchases) before credits
            }
        });
        return ev;
    }

    /** Words describing the closing balance from the party's perspective. */
    static String balanceWording(boolean isCustomer, double bal) {
        // Balances under half a paisa in size count as settled.
        if (Math.abs(bal) < 0.005) return Str.td("document.account.settled.no.outstanding.balance");
        // For a customer a positive balance is money receivable; a negative one is an over-receipt
        // to be returned.
        if (isCustomer) return Str.td(bal > 0 ? "document.receivable.from.you" : "document.over.received.to.be.returned");
        // For a supplier a positive balance is payable and a negative one an overpayment to be
        // recovered.
        return Str.td(bal > 0 ? "document.payable.to.you" : "document.overpaid.to.be.taken.back");
    }

    /** Full account statement for one party — header with name & contact, a chronological
     *  DEBIT/CREDIT/RUNNING-BALANCE table, the total debit/credit and closing balance in
     *  words, and a computer-generated disclaimer. */
    public static DocRender.Doc partyStatementDoc(MainActivity a, boolean isCustomer, long id) {
        // Party statement: header box, a current-balance card, the full event table with a running
        // balance, and a totals card. A missing customer or supplier returns null.
        SkyDb db = a.db;
        SkyDb.Row p = db.one(isCustomer ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        if (p == null) return null;
        // The header and footer balance comes from SkyDb's balance functions, while the table's
        // Balance column is rebuilt from partyEvents below.
        double bal = isCustomer ? db.customerBalance(id) : db.supplierBalance(id);
        DocRender.Doc r = new DocRender.Doc();
        r.title = Str.td("document.account.statement"); r.fileBase = (isCustomer ? "statement-customer-" : "statement-supplier-") + id;
        r.meta(Str.td("document.party") + p.s("name"));
        // The date line is today's date, followed by the complete-ledger label.
        r.meta(Str.td("document.date.2") + D(SkyDb.today()) + Str.td("document.complete.ledger.from.the.start"));
        DocRender.KeyBox kb = new DocRender.KeyBox();      // labelled key-value box
        kb.add(Str.td(isCustomer ? "ui.customer" : "ui.supplier"), p.s("name"));
        if (!p.s("phone").isEmpty()) kb.add(Str.td("document.phone"), p.s("phone"));
        if (isCustomer && !p.s("customerType").isEmpty()) kb.add(Str.td("document.type"), p.s("customerType"));
        if (!p.s("city").isEmpty()) kb.add(Str.td("document.address"), p.s("city"));
        // Extra party fields are appended as label/value pairs taken from each array's first two
        // cells.
        for (String[] f : ExtraFields.pairs(db, "party", isCustomer ? "customer" : "supplier", id)) kb.add(f[0], f[1]);
        r.add(kb);
        DocRender.Totals cb = new DocRender.Totals();      // current-position card
        // The amount is the absolute value, and its direction is carried by balanceWording. Green
        // means settled; any non-zero balance in either direction is red.
        cb.addP(Str.td("document.current.balance.3") + balanceWording(isCustomer, bal), M(Math.abs(bal)), Math.abs(bal) < 0.005 ? Ui.GREEN : Ui.RED);
        r.add(cb);
        DocRender.TableB tb = new DocRender.TableB(cols(
                Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.2, 0, Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0)).font(9.5f);
        List<Ev> ev = partyEvents(db, isCustomer, id);
        // An empty ledger still gets one row of dashes with the no-entries text.
        if (ev.isEmpty()) tb.add(new DocRender.Row("—", Str.td("document.no.entries.yet"), "—", "—", "—"));
        double sumDr = 0, sumCr = 0, run = 0;
        for (Ev e : ev) {
            // Running balance is cumulative debit minus credit: an opening 2000 debit, a 5000
            // bill, then a 3000 receipt print 2000, 7000 and 4000.
            run += e.debit - e.credit; sumDr += e.debit; sumCr += e.credit;
            tb.add(new DocRender.Row(D(e.date), e.desc,
                    e.debit > 0 ? N(e.debit) : "—", e.credit > 0 ? N(e.credit) : "—", N(run)));
        }
        r.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.debit"), M(sumDr));
        tot.add(Str.td("document.total.credit"), M(sumCr));
        // The closing card repeats the header figure and wording under the totals.
        tot.addP(Str.td("document.current.balance.3") + balanceWording(isCustomer, bal), M(Math.abs(bal)), Math.abs(bal) < 0.005 ? Ui.GREEN : Ui.RED);
        r.add(tot);
        // A centred grey computer-generated note ends the statement.
        r.add(new DocRender.Para(Str.td("document.this.is.a.computer.generated")).sz(9.5f).al(1).col(DocRender.GREY));
        return r;
    }

    /** Plain-text version of a party statement for text sharing. Mirrors [partyStatementDoc]. */
    public static String partyStatementText(MainActivity a, boolean isCustomer, long id) {
        // Text version of partyStatementDoc with the same events and running total. Returns ""
        // when the party is missing, which the share method below relies on.
        SkyDb db = a.db;
        SkyDb.Row p = db.one(isCustomer ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        if (p == null) return "";
        double bal = isCustomer ? db.customerBalance(id) : db.supplierBalance(id);
        StringBuilder b = new StringBuilder();
        String co = Profile.company(a);
        // The company line is skipped when no company name is set.
        if (!co.isEmpty()) b.append("\ud83c\udfe2 ").append(co).append("\n");
        b.append(Str.td("document.account.statement.2")).append(p.s("name")).append("\n");
        b.append(Str.td("document.date.2")).append(Fmt.fmtDateD(SkyDb.today())).append(Str.td("document.complete.ledger"));
        // The balance is shown as an absolute amount, followed by the wording that gives its
        // direction.
        b.append(Str.td("document.current.balance.4")).append(M(Math.abs(bal))).append(" — ").append(balanceWording(isCustomer, bal)).append("\n");
        b.append("━━━━━━━━━━━━━━━\n");
        double sumDr = 0, sumCr = 0, run = 0;
        // Same running debit-minus-credit sum as the Doc, so each line's balance matches that
        // table.
        for (Ev e : partyEvents(db, isCustomer, id)) {
            run += e.debit - e.credit; sumDr += e.debit; sumCr += e.credit;
            b.append(Fmt.fmtDateD(e.date)).append(" — ").append(e.desc);
            // Debit and credit parts are appended only when positive, so a line carries one or
            // both amounts.
            if (e.debit > 0) b.append(Str.td("document.debit")).append(M(e.debit));
            if (e.credit > 0) b.append(Str.td("document.credit")).append(M(e.credit));
            b.append(Str.td("document.balance")).append(M(run)).append("\n");
        }
        b.append("━━━━━━━━━━━━━━━\n");
        b.append(Str.td("document.total.debit.2")).append(M(sumDr)).append("\n");
        b.append(Str.td("document.total.credit.2")).append(M(sumCr)).append("\n");
        b.append(Str.td("document.current.balance.4")).append(M(Math.abs(bal))).append(" — ").append(balanceWording(isCustomer, bal)).append("\n");
        return b.toString();
    }

    /** Share a party statement as plain text straight to WhatsApp (com.whatsapp), falling
     *  back to the generic share sheet if WhatsApp isn't installed. */
    public static void shareStatementTextWhatsApp(MainActivity a, boolean isCustomer, long id) {
        // Builds the statement text; an empty result means no party, and nothing is shared.
        String text = partyStatementText(a, isCustomer, id);
        if (text.isEmpty()) return;
        Intent wa = new Intent(Intent.ACTION_SEND);
        wa.setType("text/plain");
        wa.putExtra(Intent.EXTRA_TEXT, text);
        // setPackage limits the ACTION_SEND intent to that single app instead of opening a
        // chooser.
        wa.setPackage("com.whatsapp");
        // If that app is not installed, startActivity throws ActivityNotFoundException, and the
        // catch hands the same text to DocRender.shareText under the statement title.
        try { a.startActivity(wa); }
        catch (ActivityNotFoundException e) { DocRender.shareText(a, Str.td("document.account.statement"), text); }
    }

    /** Share an arbitrary block of text straight to WhatsApp, falling back to the
     *  generic share sheet when WhatsApp isn't installed. */
    public static void shareTextWhatsApp(MainActivity a, String text) {
        // Null or empty text returns without starting any activity.
        if (text == null || text.isEmpty()) return;
        Intent wa = new Intent(Intent.ACTION_SEND);
        wa.setType("text/plain");
        wa.putExtra(Intent.EXTRA_TEXT, text);
        wa.setPackage("com.whatsapp");
        try { a.startActivity(wa); }
        catch (ActivityNotFoundException e) { DocRender.shareText(a, "", text); }
    }


    /** Document builders for the app's reports. */

    /** Party-to-party amount transfer. */
    public static DocRender.Doc transferDoc(MainActivity a, long id) {
        // Transfer slip: date, a from/to box with an optional note, and the amount in blue. A
        // missing transfer returns null.
        SkyDb db = a.db;
        SkyDb.Row t = db.one("SELECT * FROM partyTransfers WHERE id=?", String.valueOf(id));
        if (t == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("v314.pt.title");
        d.fileBase = "party-transfer-" + id;
        d.meta(Str.td("document.date.2") + D(t.s("transferDate")));
        DocRender.KeyBox box = new DocRender.KeyBox();
        // Each side's name is resolved by PartyPick from its stored kind and id, so customers and
        // suppliers both work.
        box.add(Str.td("v314.pt.from"), PartyPick.name(db, t.s("fromKind"), t.l("fromId")));
        box.add(Str.td("v314.pt.to"), PartyPick.name(db, t.s("toKind"), t.l("toId")));
        if (!t.s("note").isEmpty()) box.add(Str.td("ui.note"), t.s("note"));
        d.add(box);
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.amount"), M(t.d("amountPkr")), Ui.BLUE);
        d.add(tot);
        return d;
    }

    /**
     * Text version of transferDoc; "" when the transfer row is missing. The header carries the raw
     * id after "#".
     */
    public static String transferText(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row t = db.one("SELECT * FROM partyTransfers WHERE id=?", String.valueOf(id));
        if (t == null) return "";
        return Str.td("v314.pt.title") + " #" + id + "\n"
                + Str.td("v314.pt.from") + ": " + PartyPick.name(db, t.s("fromKind"), t.l("fromId")) + "\n"
                + Str.td("v314.pt.to") + ": " + PartyPick.name(db, t.s("toKind"), t.l("toId")) + "\n"
                + Str.td("document.amount") + ": " + M(t.d("amountPkr")) + "\n"
                + Str.td("document.date.2") + ": " + D(t.s("transferDate"));
    }

    /** Job work — sent vs received with worker charges. */
    public static DocRender.Doc jobWorkDoc(MainActivity a, long id) {
        // Job-work sheet: worker box, one row per sent item comparing sent and received quantity,
        // and the total charges. A missing job returns null.
        SkyDb db = a.db;
        SkyDb.Row jw = db.one("SELECT * FROM jobWorks WHERE id=?", String.valueOf(id));
        if (jw == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("v314.jw.title");
        d.fileBase = "job-work-" + id;
        d.meta(Str.td("document.date.2") + D(jw.s("sendDate")));
        DocRender.KeyBox box = new DocRender.KeyBox();
        // The worker is looked up as a supplier, matching partyEvents, which posts job-work
        // charges to the supplier ledger.
        box.add(Str.td("v314.jw.worker"), PartyPick.name(db, "supplier", jw.l("workerId")));
        if (!jw.s("note").isEmpty()) box.add(Str.td("ui.note"), jw.s("note"));
        d.add(box);
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"), 2.2, 0,
                Str.td("v314.jw.sent"), 1.0, 0, Str.td("v314.jw.received"), 1.0, 0)).font(9.5f);
        for (SkyDb.Row it : db.query(
                "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(id))) {
            // Received quantity is summed across all receive entries of this job for the row's
            // product; COALESCE gives 0 when nothing has come back.
            double rcv = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems "
                    + "WHERE jobWorkId=? AND productId=?",
                    String.valueOf(id), String.valueOf(it.l("productId")));
            t.add(new DocRender.Row(it.s("productName"), N(it.d("qty")), N(rcv)));
        }
        d.add(t);
        // Charges are totalled over every receive entry of the job.
        double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives "
                + "WHERE jobWorkId=?", String.valueOf(id));
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("v314.jw.charges"), M(charges), Ui.BLUE);
        d.add(tot);
        return d;
    }

    /**
     * Text version of jobWorkDoc, with the same per-product sums and charges total; "" when the
     * job is missing.
     */
    public static String jobWorkText(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row jw = db.one("SELECT * FROM jobWorks WHERE id=?", String.valueOf(id));
        if (jw == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(Str.td("v314.jw.title")).append(" #").append(id).append("\n");
        sb.append(Str.td("v314.jw.worker")).append(": ")
                .append(PartyPick.name(db, "supplier", jw.l("workerId"))).append("\n");
        for (SkyDb.Row it : db.query(
                "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(id))) {
            // Same received-quantity query as jobWorkDoc, matched on job id and product id.
            double rcv = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems "
                    + "WHERE jobWorkId=? AND productId=?",
                    String.valueOf(id), String.valueOf(it.l("productId")));
            sb.append(it.s("productName")).append(": ")
                    .append(Str.td("v314.jw.sent")).append(" ").append(N(it.d("qty")))
                    .append(" · ").append(Str.td("v314.jw.received")).append(" ")
                    .append(N(rcv)).append("\n");
        }
        double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives "
                + "WHERE jobWorkId=?", String.valueOf(id));
        sb.append(Str.td("v314.jw.charges")).append(": ").append(M(charges));
        return sb.toString();
    }

    // ════════ labour ════════

    public static DocRender.Doc labourDoc(MainActivity a, long id) {
        // Labour ledger: a worker box, then work days and payments merged into one dated list with
        // a running balance due. A missing account returns null.
        SkyDb db = a.db;
        SkyDb.Row w = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(id));
        if (w == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.labour.account");
        d.fileBase = "labour-" + id;
        d.meta(Str.td("document.worker.2") + w.s("name"));
        d.meta(Str.td("document.date.2") + D(SkyDb.today()) + Str.td("document.complete.ledger.from.the.start"));

        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.worker"), w.s("name"));
        if (!w.s("phone").isEmpty()) box.add(Str.td("document.phone"), w.s("phone"));
        // The rate shown is LabourScr.effWorkerRate for the worker.
        box.add(Str.td("ui.rate.per.item"), M(LabourScr.effWorkerRate(w)));
        d.add(box);

        List<Ev> evs = new ArrayList<>();
        for (SkyDb.Row ld : db.query("SELECT * FROM labourDays WHERE labourId=?",
                String.valueOf(id))) {
            // Only days with present equal to 1 earn; the amount is bagsProduced times ratePerBag,
            // so 120 bags at 15 gives 1800.
            if (ld.l("present") == 1) {
                double e = ld.d("bagsProduced") * ld.d("ratePerBag");
                // Days without an item name get the generic work text with bags and rate. Named
                // items show LabourScr's effective quantity and rate instead.
                String what = ld.s("itemName").isEmpty()
                        ? Str.td("document.work") + Fmt.numD(ld.d("bagsProduced")) + Str.td("document.bags")
                          + M(ld.d("ratePerBag"))
                        : ld.s("itemName") + " × " + Fmt.numD(LabourScr.effQty(ld)) + " @ "
                          + M(LabourScr.effRate(ld));
                evs.add(new Ev(ld.s("workDate"), what, e, 0));
            } else {
                // An absent day is labelled holiday when it falls on a Friday, otherwise absent;
                // both carry zero amounts, so the balance does not change.
                boolean fri = SkyDb.parseDate(ld.s("workDate"))
                        .get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY;
                evs.add(new Ev(ld.s("workDate"),
                        Str.td(fri ? "document.holiday.friday" : "document.absent"), 0, 0));
            }
        }
        for (SkyDb.Row lp : db.query("SELECT * FROM labourPayments WHERE labourId=?",
                String.valueOf(id))) {
            // Payments are credits, with the note added after a dash when present.
            evs.add(new Ev(lp.s("paymentDate"),
                    Str.td("document.payment") + (lp.s("note").isEmpty() ? "" : " — " + lp.s("note")),
                    0, lp.d("amountPkr")));
        }
        // Sorted by date string, then by larger debit first, so a day's earnings come before that
        // day's payment. There is no opening row here.
        Collections.sort(evs, new Comparator<Ev>() {
            @Override public int compare(Ev x, Ev y) {
                int c = x.date.compareTo(y.date);
                return c != 0 ? c : Double.compare(y.debit, x.debit);
            }
        });
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), 0.95, 0,
                Str.td("ui.description"), 2.3, 0, Str.td("document.earnings"), 1.0, 0,
                Str.td("document.payment"), 1.0, 0, Str.td("document.balance.due.2"), 1.05, 0)).font(9.5f);
        if (evs.isEmpty()) {
            // An empty ledger gets one dash row with the no-entries text.
            t.add(new DocRender.Row("—", Str.td("document.no.entries.yet"), "—", "—", "—"));
        }
        double bal = 0, te = 0, tp = 0;
        for (Ev e : evs) {
            // bal runs earnings minus payments, te sums earnings and tp sums payments.
            bal += e.debit - e.credit;
            te += e.debit;
            tp += e.credit;
            t.add(new DocRender.Row(D(e.date), e.desc,
                    e.debit > 0 ? N(e.debit) : "—",
                    e.credit > 0 ? N(e.credit) : "—", N(bal)));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.earnings"), M(te));
        tot.add(Str.td("document.total.payments"), M(tp));
        // The payable amount is absolute: red while the worker is still owed, green when settled
        // or overpaid.
        tot.addP(Str.td("document.total.payable"), M(Math.abs(bal)),
                bal > 0 ? Ui.RED : Ui.GREEN);
        d.add(tot);
        return d;
    }

    // ════════ raw materials ════════

    public static DocRender.Doc materialDoc(MainActivity a, long id) {
        // Raw-material account: a stock summary box, then receipt, usage and damaged-return
        // tables, and a remaining-stock total. A missing material returns null.
        SkyDb db = a.db;
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
        if (m == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.raw.material.account") + m.s("name");
        d.fileBase = "material-" + id;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.raw.material"), m.s("name"));
        // The pack line reads price per pack weight, for example price " / " 50 kg, from the
        // stored pack columns.
        box.add(Str.td("document.pack"), M(m.d("packPricePkr")) + " / "
                + Fmt.numD(m.d("packWeightValue")) + " " + m.s("packWeightUnit"));
        // Received, used, returned, adjusted and remaining figures all come from SkyDb's material
        // helpers, in kg.
        box.add(Str.td("document.total.received"), Fmt.numD(db.materialReceivedKg(id)) + Str.td("ui.kg"));
        box.add(Str.td("document.total.used"), Fmt.numD(db.materialUsedKg(id)) + Str.td("ui.kg"));
        double ret = db.materialReturnedKg(id);
        // The returned line appears only when something was returned.
        if (ret > 0) box.add(Str.td("document.returned"), Fmt.numD(ret) + Str.td("ui.kg"));
        double adj = db.materialAdj(id);
        // An adjustment is printed with an explicit sign and its absolute value: -12.5 prints as
        // "−" followed by numD of 12.5 and the kg label.
        if (adj != 0) box.add(Str.td("document.adjustment"),
                (adj > 0 ? "+" : "−") + Fmt.numD(Math.abs(adj)) + Str.td("ui.kg"));
        box.add(Str.td("document.current.remaining"), Fmt.numD(db.materialRemainingKg(id)) + Str.td("ui.kg"));
        d.add(box);

        d.add(new DocRender.Para(Str.td("document.receipts.from.purchases")).sz(12).b().col(DocRender.accent(a)));
        DocRender.TableB rec = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0, Str.td("document.quantity"), 0.85, 1,
                Str.td("document.unit"), 0.8, 1, Str.td("document.weight.kg"), 1.0, 0,
                Str.td("document.note.supplier"), 2.0, 0)).font(9.5f);
        List<SkyDb.Row> receipts = db.query(
                "SELECT * FROM rawMaterialReceipts WHERE materialId=? ORDER BY id", String.valueOf(id));
        // An empty receipts table gets a dash row with the no-receipts text in the last column.
        if (receipts.isEmpty()) rec.add(new DocRender.Row("—", "—", "—", "—", Str.td("document.no.receipts.yet")));
        for (SkyDb.Row rr : receipts) {
            String note = rr.s("note");
            // When the receipt came from a supplier order, the supplier's name is joined onto the
            // note with " • ", or stands alone if the note is empty.
            if (rr.l("supplierOrderId") > 0) {
                SkyDb.Row so = db.one(
                        "SELECT s.name FROM supplierOrders o JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?",
                        String.valueOf(rr.l("supplierOrderId")));
                if (so != null) note = (note.isEmpty() ? "" : note + " • ") + so.s("name");
            }
            rec.add(new DocRender.Row(D(rr.s("receiptDate")), Fmt.numD(rr.d("qtyValue")),
                    dash(rr.s("qtyUnit")), Fmt.numD(rr.d("weightKg")), dash(note)));
        }
        d.add(rec);

        d.add(new DocRender.Para(Str.td("document.usage.in.production")).sz(12).b().col(DocRender.accent(a)));
        DocRender.TableB use = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0, Str.td("ui.product"), 2.2, 0,
                Str.td("document.consumption.kg"), 1.1, 0)).font(9.5f);
        // Usage rows join each batch-material line to its batch, giving the batch date and
        // product, in line-id order.
        List<SkyDb.Row> usage = db.query("SELECT bm.qtyUsedKg, b.batchDate, b.productName "
                + "FROM productionBatchMaterials bm JOIN productionBatches b ON b.id=bm.batchId "
                + "WHERE bm.materialId=? ORDER BY bm.id", String.valueOf(id));
        if (usage.isEmpty()) use.add(new DocRender.Row("—", Str.td("document.no.usage.yet"), "—"));
        for (SkyDb.Row u : usage) {
            use.add(new DocRender.Row(D(u.s("batchDate")), u.s("productName"),
                    Fmt.numD(u.d("qtyUsedKg"))));
        }
        d.add(use);

        // Damaged goods are purchase-return items that reference this material. Their section and
        // table are added only when at least one exists.
        List<SkyDb.Row> damaged = db.query(
                "SELECT r.returnDate AS returnDate, ri.qty AS qtyValue, ri.qtyUnit AS qtyUnit, "
                + "ri.weightKg AS weightKg, r.note AS reason "
                + "FROM returnItems ri JOIN returns r ON r.id=ri.returnId "
                + "WHERE r.kind='purchase' AND ri.materialId=? ORDER BY ri.id",
                String.valueOf(id));
        if (!damaged.isEmpty()) {
            d.add(new DocRender.Para(Str.td("document.damaged.goods.return")).sz(12).b().col(DocRender.accent(a)));
            DocRender.TableB dmg = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0,
                    Str.td("document.quantity"), 0.85, 1, Str.td("document.weight.kg"), 1.0, 0,
                    Str.td("document.reason"), 2.0, 0)).font(9.5f);
            for (SkyDb.Row rr : damaged) {
                dmg.add(new DocRender.Row(D(rr.s("returnDate")),
                        Fmt.numD(rr.d("qtyValue")) + " " + rr.s("qtyUnit"),
                        Fmt.numD(rr.d("weightKg")), dash(rr.s("reason"))));
            }
            d.add(dmg);
        }

        DocRender.Totals tot = new DocRender.Totals();
        // The closing card repeats the remaining stock in the accent colour.
        tot.addP(Str.td("document.current.remaining.stock"),
                Fmt.numD(db.materialRemainingKg(id)) + Str.td("ui.kg"), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    // ════════ cash & bank ════════

    public static DocRender.Doc bankDoc(MainActivity a) {
        // Cash and bank position: a cash row, one row per active bank account, then the grand
        // total. It has no record to miss, so it never returns null.
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.cash.bank.position");
        d.fileBase = "cash-bank";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.account"), 2.2, 0,
                Str.td("document.type"), 0.9, 1, Str.td("document.opening"), 1.05, 0,
                Str.td("document.current.balance.2") + Ui.CUR + ")", 1.3, 0)).font(10);
        double total = 0;

        // Account id 0 stands for cash in hand; its opening figure comes from Profile.cashOpening,
        // not from a bank-account row.
        double cBal = db.accountBalance(0);
        total += cBal;
        t.add(new DocRender.Row(Str.td("ui.cash.in.hand"), Str.td("ui.cash"),
                N(Profile.cashOpening(a)), N(cBal)));
        // Only accounts with isActive = 1 are listed, in id order, and each current balance is
        // added into the total.
        for (SkyDb.Row acc : db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id")) {
            double b = db.accountBalance(acc.id);
            total += b;
            t.add(new DocRender.Row("🏦 " + acc.s("name"), Str.td("document.bank"),
                    N(acc.d("openingBalancePkr")), N(b)));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        // The total is the sum of current balances only; opening figures are shown per row but not
        // totalled.
        tot.addP(Str.td("document.total.available.amount"), M(total), DocRender.accent(a));
        d.add(tot);
        d.add(new DocRender.Para(Str.td("document.balances.are.computed.automatically.from")).sz(9.5f)
                .col(DocRender.GREY));
        return d;
    }

    // ════════ item (with movement history) ════════

    public static DocRender.Doc itemDoc(MainActivity a, long productId) {
        // Item account: a price and stock box, a movement table from ItemDetailScr.collect, and
        // in/out/stock totals. A missing product returns null.
        SkyDb db = a.db;
        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        if (p == null) return null;
        // The unit label gets the pack size in parentheses when the product has one.
        String unit = Str.td("ui.unit.4") + (p.s("packSize").isEmpty() ? "" : " (" + p.s("packSize") + ")");
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.item.account") + p.s("nameUr");
        d.fileBase = "item-" + productId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        double stock = db.productStock(productId);
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.item"), p.s("nameUr"));
        box.add(Str.td("ui.sale.price"), M(p.d("pricePkr")));
        // The purchase price is shown only when the setting allows it and the price is positive.
        if (Profile.showPurchasePrice(a) && p.d("purchasePricePkr") > 0)
            box.add(Str.td("ui.purchase.price.2"), M(p.d("purchasePricePkr")));
        // The average manufacturing cost line appears only when SkyDb reports a positive average.
        double avg = db.avgCostPerBag(productId);
        if (avg > 0) box.add(Str.td("ui.mfg.cost.avg.unit"), M(avg));
        box.add(Str.td("document.current.stock"), Fmt.numD(stock) + " " + unit);
        // Stock value is sale price times current stock, not cost.
        box.add(Str.td("ui.stock.value"), M(p.d("pricePkr") * stock));
        d.add(box);

        DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), 0.95, 0, Str.td("document.type.description"), 2.5, 0,
                Str.td("document.quantity"), 0.95, 0, Str.td("document.amount") + Ui.CUR + ")", 1.05, 0)).font(9.5f);
        List<ItemDetailScr.Tx> txs = ItemDetailScr.collect(a, db, p);
        if (txs.isEmpty()) t.add(new DocRender.Row("—", Str.td("document.no.movement.for.this.item"), "—", "—"));
        double totIn = 0, totOut = 0;
        for (ItemDetailScr.Tx tx : txs) {
            // Positive quantities add to total in, negative ones add their absolute value to total
            // out; zero adds to neither.
            if (tx.qty > 0) totIn += tx.qty; else totOut += -tx.qty;
            String desc = tx.type + (tx.desc.isEmpty() ? "" : " — " + tx.desc);
            // The quantity cell carries an explicit sign: +5, −3, or no sign for zero.
            String q = (tx.qty > 0 ? "+" : tx.qty < 0 ? "−" : "") + Fmt.numD(Math.abs(tx.qty));
            // The amount column shows N(tx.amt) only for movements flagged hasAmt, and an em dash
            // otherwise.
            t.add(new DocRender.Row(D(tx.date), desc, q, tx.hasAmt ? N(tx.amt) : "—"));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.in"), Fmt.numD(totIn) + " " + unit);
        tot.add(Str.td("document.total.out"), Fmt.numD(totOut) + " " + unit);
        tot.addP(Str.td("document.current.stock"), Fmt.numD(stock) + " " + unit, DocRender.accent(a));
        d.add(tot);
        return d;
    }


    /** Builds the shareable Doc objects from the database. */

    /** Any report → a generic Doc from the computed Out table. Sale/Purchase get richer per-txn blocks. */
    public static DocRender.Doc reportDoc(MainActivity act, ReportsScr.Def d, String range, String from, String to, ReportScr.Out out) {
        // Turns a computed report into a Doc. Sale and purchase reports with both dates become
        // per-transaction blocks; a statement report gets a ledger layout; any other report gets a
        // generic table built from its header and rows.
        SkyDb db = act.db;
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = d.ur;
        doc.fileBase = "report-" + d.id;
        doc.meta(Str.td("document.period.2") + range);
        // The from/to line is added only when both dates are present and differ, so a single-day
        // range shows just the period line.
        if (from != null && !from.isEmpty() && to != null && !to.isEmpty() && !from.equals(to))
            doc.meta(Str.td("document.from") + D(from) + Str.td("document.to") + D(to));
        // Each non-empty note from the report output becomes its own meta line.
        if (out != null) for (String n : out.notes) if (n != null && !n.isEmpty()) doc.meta(n);
        // The summary pairs go into one key box before any table.
        if (out != null && !out.summary.isEmpty()) {
            DocRender.KeyBox box = new DocRender.KeyBox();
            for (String[] r : out.summary) box.add(r[0], r[1]);
            doc.add(box);
        }
        // Sale and purchase reports return early with their detailed blocks, even when the Out
        // table is null. The meta lines and summary box above are still included.
        if ("sale".equals(d.id) && from != null && to != null) { saleTxns(act, doc, from, to); return doc; }
        if ("purchase".equals(d.id) && from != null && to != null) { purchaseTxns(act, doc, from, to); return doc; }
        // Without a header there are no columns, so a grey no-data paragraph is added instead.
        if (out == null || out.header == null || out.header.length == 0) {
            doc.add(new DocRender.Para(Str.td("document.no.data")).sz(11).col(DocRender.GREY)); return doc;
        }
        // The statement layout needs at least five cells in the first row. Source cells 1 and 0
        // are swapped so the date column comes first, while debit, credit and balance keep their
        // places.
        if ("statement".equals(d.id) && !out.rows.isEmpty() && out.rows.get(0).length >= 5) {
            DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), .95, 0, Str.td("ui.description"), 2.2, 0,
                                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0)).font(9.5f);
            for (String[] s : out.rows) {
                DocRender.Row r = new DocRender.Row(new String[]{s[1], s[0], s[2], s[3], s[4]});
                // Tint the opening-balance row.
                if (s[0].startsWith(Str.td("document.opening"))) r.bg(DocRender.SUB_BG);
                t.add(r);
            }
            doc.add(t); return doc;
        }
        // Builds generic column triples. With more than two headers the first column gets weight
        // 1.6 and the rest 1, so 4 headers give 1.6, 1, 1, 1; every column uses alignment 0.
        Object[] co = new Object[out.header.length * 3];
        for (int i = 0; i < out.header.length; i++) { co[i * 3] = out.header[i]; co[i * 3 + 1] = i == 0 && out.header.length > 2 ? 1.6f : 1f; co[i * 3 + 2] = 0; }
        // Tables wider than five columns drop to 9-point text.
        DocRender.TableB t = new DocRender.TableB(cols(co)).font(out.header.length > 5 ? 9f : 9.5f);
        for (String[] s : out.rows) {
            DocRender.Row r = new DocRender.Row(s);
            // A row whose first cell contains the translated net-profit label is set bold;
            // matching is by label text, not by position.
            if (out.header.length >= 1 && s[0] != null && s[0].contains(Str.td("ui.net.profit"))) r.b();
            t.add(r);
        }
        doc.add(t);
        return doc;
    }

    /**
     * Eight header columns for a sale block; the head row built in saleTxns must supply eight
     * cells in this order.
     */
    static DocRender.Col[] saleHeadCols() {
        return cols(Str.td("ui.date.2"), .85, 0, Str.td("document.bill.no"), .8, 1, Str.td("ui.reportgroup.party"), 1.5, 0, Str.td("document.phone"), 1.05, 1,
                Str.td("document.due.date.2"), .85, 0, Str.td("ui.amount.6"), 1.05, 0, Str.td("document.received.3"), 1.05, 0, Str.td("document.balance.2"), 1.05, 0);
    }

    /**
     * Same eight-column layout as the sale header, with purchase-number, supplier and paid labels.
     */
    static DocRender.Col[] purchaseHeadCols() {
        return cols(Str.td("ui.date.2"), .85, 0, Str.td("document.purchase.no"), .85, 1, Str.td("ui.supplier"), 1.5, 0, Str.td("document.phone"), 1.05, 1,
                Str.td("document.due.date.2"), .85, 0, Str.td("ui.amount.6"), 1.05, 0, Str.td("document.paid"), 1.05, 0, Str.td("document.balance.2"), 1.05, 0);
    }

    /** Per-bill blocks: header line, item table, totals lines. */
    static void saleTxns(MainActivity act, DocRender.Doc doc, String from, String to) {
        // Per-bill blocks for a date range, each a TxnB of one head row, item rows and footer
        // rows.
        SkyDb db = act.db;
        // Seven item columns, so every item and footer row below carries exactly seven cells, with
        // amounts in the last.
        DocRender.Col[] hc = cols("#", .35, 1, Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), .75, 1, Str.td("document.unit"), .7, 1,
                Str.td("document.unit.price"), 1.0, 0, Str.td("document.discount.4"), .8, 0, Str.td("ui.amount.4"), 1.05, 0);
        // Bills in the inclusive range, compared as date strings and ordered by date and then id.
        List<SkyDb.Row> bills = db.query("SELECT * FROM bills WHERE billDate>=? AND billDate<=? ORDER BY billDate, id", from, to);
        if (bills.isEmpty()) { doc.add(new DocRender.Para(Str.td("ui.no.sales.in.this.period")).sz(11).col(DocRender.GREY)); return; }
        for (SkyDb.Row b : bills) {
            // Customer details are looked up once per bill.
            SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
            double settled = db.billSettled(b.id);
            // The head-row balance here is not clamped, so an overpaid bill shows a negative
            // figure.
            double bal = b.d("totalPkr") - settled;
            DocRender.Row head = new DocRender.Row(new String[]{D(b.s("billDate")),
                    Profile.docNo(act, "bill", "", b.id),
                    c != null ? c.s("name") : Str.td("ui.s54160"),
                    c != null ? dash(c.s("phone")) : "—", D(b.s("dueDate")),
                    N(b.d("totalPkr")), N(settled), N(bal)});
            DocRender.TxnB txn = new DocRender.TxnB(saleHeadCols(), head, hc);
            double units = 0, sub = 0, itemDisc = 0; int n = 0;
            for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(b.id))) {
                // units counts sold bags only, not free ones; sub adds gross line totals before
                // item discounts.
                units += it.d("bags"); sub += it.d("lineTotal"); itemDisc += it.d("discountPkr");
                // Unlike billDoc, the item amount cell here is the gross lineTotal, with the
                // discount shown in its own column.
                txn.items.add(new DocRender.Row(new String[]{String.valueOf(++n),
                    it.s("productName") + (it.d("freeBags") > 0 ? " (+" + Fmt.numD(it.d("freeBags")) + Str.td("document.free") : ""),
                    Fmt.numD(it.d("bags")), unitOf(db, it),
                    N(it.d("pricePkr")),
                    it.d("discountPkr") > 0 ? N(it.d("discountPkr")) : "—",
                    N(it.d("lineTotal"))}));
            }
            // The bold total row puts units under the quantity column and the gross subtotal in
            // the amount column.
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.total.row"), Fmt.numD(units), "", "", "", N(sub)}).b());
            if (itemDisc > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.item.discount"), "", "", "", "", "− " + N(itemDisc)}));
            if (b.d("discountPkr") > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.bill.discount"), "", "", "", "", "− " + N(b.d("discountPkr"))}));
            for (SkyDb.Row ch : db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(b.id)))
                txn.foot.add(new DocRender.Row(new String[]{"", ch.s("name"), "", "", "", "", N(ch.d("amountPkr"))}));
            if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0)
                txn.foot.add(new DocRender.Row(new String[]{"", Profile.freightLabel(act) + Str.td("document.on.us.not.included.in"), "", "", "", "", N(b.d("deliveryCostPkr"))}));
            if (FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa")))
                txn.foot.add(new DocRender.Row(new String[]{"", Str.t("tl.freight"), "", "", "", "", N(FreightCore.rupeesOf(b.l("freightPaisa")))}));
            if (FreightCore.showMark(b.s("freightMode")))
                txn.foot.add(new DocRender.Row(new String[]{"", Str.t("tl.freight.mark"), "", "", "", "", ""}));
            // The closing footer row shows the stored bill total, in bold on the SUB_BG tint.
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.subtotal"), "", "", "", "", N(b.d("totalPkr"))}).b().bg(DocRender.SUB_BG));
            doc.add(txn);
        }
    }

    /** Purchase ledger: one block per order. */
    static void purchaseTxns(MainActivity act, DocRender.Doc doc, String from, String to) {
        // Per-order purchase blocks for a date range, built the same way as saleTxns with a
        // six-column item table.
        SkyDb db = act.db;
        DocRender.Col[] hc = cols("#", .35, 1, Str.td("document.item"), 2.1, 0, Str.td("document.quantity"), .8, 1, Str.td("document.unit"), .8, 1,
                Str.td("document.unit.price"), 1.05, 0, Str.td("ui.amount.4"), 1.1, 0);
        List<SkyDb.Row> orders = db.query("SELECT * FROM supplierOrders WHERE orderDate>=? AND orderDate<=? ORDER BY orderDate, id", from, to);
        if (orders.isEmpty()) { doc.add(new DocRender.Para(Str.td("document.no.purchases.in.this.period")).sz(11).col(DocRender.GREY)); return; }
        for (SkyDb.Row o : orders) {
            SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
            // Purchase returns booked against each order reduce both its balance and the block's
            // final subtotal.
            double ret = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(o.id));
            double paid = db.orderSettled(o.id);
            // The head-row balance is total minus returns minus payments, not clamped at zero.
            double bal = o.d("totalPkr") - ret - paid;
            DocRender.Row head = new DocRender.Row(new String[]{D(o.s("orderDate")), String.valueOf(o.id),
                    s != null ? s.s("name") : Str.td("ui.s54160"),
                    s != null ? dash(s.s("phone")) : "—", D(o.s("dueDate")),
                    N(o.d("totalPkr")), N(paid), N(bal)});
            DocRender.TxnB txn = new DocRender.TxnB(purchaseHeadCols(), head, hc);
            double units = 0, sub = 0; int n = 0;
            for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(o.id))) {
                units += it.d("qtyValue"); sub += it.d("lineTotal");
                txn.items.add(new DocRender.Row(new String[]{String.valueOf(++n), it.s("itemName"),
                        Fmt.numD(it.d("qtyValue")), dash(it.s("qtyUnit")),
                        N(it.d("pricePerUnit")), N(it.d("lineTotal"))}));
            }
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.total.row"), Fmt.numD(units), "", "", N(sub)}).b());
            if (ret > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.return"), "", "", "", "− " + N(ret)}));
            // The final row shows total minus returns: 8000 with a 500 return prints 7500.
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.subtotal"), "", "", "", N(o.d("totalPkr") - ret)}).b().bg(DocRender.SUB_BG));
            doc.add(txn);
        }
    }

    /** Labour week card. */
    public static DocRender.Doc labourWeekDoc(MainActivity act, SkyDb.Row w, String weekFrom, String weekTo,
            int workedDays, double qty, double earn, double taken, double carryPrev, double payable) {
        // Labour week card made entirely from figures passed in by the caller; no database reads
        // happen here.
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = Str.td("document.labour.week.card"); doc.fileBase = "labour-card-" + w.id;
        doc.meta(Str.td("document.worker.2") + w.s("name"));
        doc.meta(Str.td("document.week") + D(weekFrom) + Str.td("ui.to") + D(weekTo) + Str.td("ui.rate.per.item.2") + M(LabourScr.effWorkerRate(w)));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.working.days"), String.valueOf(workedDays));
        box.add(Str.td("document.total.units.bags"), Fmt.numD(qty));
        box.add(Str.td("document.this.week.s.earnings"), M(earn));
        box.add(Str.td("document.taken.during.the.week"), M(taken));
        // The previous-balance line appears only when the carried amount is non-zero.
        if (carryPrev != 0) box.add(Str.td("document.previous.balance"), M(carryPrev));
        doc.add(box);
        DocRender.Totals tb = new DocRender.Totals();
        // The payable amount is red when positive and green otherwise.
        tb.addP(Str.td("document.total.payable"), M(payable), payable > 0 ? Ui.RED : Ui.GREEN);
        doc.add(tb);
        return doc;
    }

    /** Order document. */
    public static DocRender.Doc orderDoc(MainActivity act, long orderId) {
        // Customer order: number, date and delivery date, a customer and status box, an item table
        // and the stored total. A missing order returns null.
        SkyDb db = act.db;
        SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId));
        if (o == null) return null;
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(o.l("customerId")));
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = Str.td("document.order"); doc.fileBase = "order-" + orderId;
        doc.meta(Str.td("document.order.no.2") + Profile.docNo(act, "order", "", orderId));
        // The order's dueDate is printed under the delivery-date label, and only when set.
        doc.meta(Str.td("document.date.2") + D(o.s("orderDate"))
                + (o.s("dueDate").isEmpty() ? "" : Str.td("document.delivery.date") + D(o.s("dueDate"))));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("ui.customer"), c != null ? c.s("name") : Str.td("ui.s54160"));
        if (c != null && !c.s("phone").isEmpty()) box.add(Str.td("document.phone"), c.s("phone"));
        String st = o.s("status");
        // Status maps "pending" and "delivered" to their labels; any other value prints as
        // cancelled.
        box.add(Str.td("document.status.2"), Str.td("pending".equals(st) ? "document.pending" : "delivered".equals(st) ? "document.delivered" : "document.cancelled"));
        doc.add(box);
        DocRender.Col[] co = cols("#", .4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), .9, 0, Str.td("document.unit.price"), 1.1, 0,
                Str.td("ui.amount.4"), 1.1, 0);
        DocRender.TableB t = new DocRender.TableB(co).font(10);
        int n = 0;
        for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(orderId))) {
            // Each row shows a serial number, product, bag quantity, unit price and line total.
            t.add(new DocRender.Row(new String[]{String.valueOf(++n), it.s("productName"), Fmt.numD(it.d("bags")),
                    N(it.d("pricePkr")), N(it.d("lineTotal"))}));
        }
        // Placeholder row for an order without items.
        if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
        doc.add(t);
        // The bold total is the stored order total, not a sum of the rows.
        DocRender.Totals tb = new DocRender.Totals(); tb.addB(Str.td("ui.amount.6"), M(o.d("totalPkr")));
        doc.add(tb);
        if (!o.s("note").isEmpty()) doc.add(new DocRender.Para(Str.td("ui.note.2") + o.s("note")));
        return doc;
    }


  /**
   * Text version of orderDoc; "" when the order is missing. Item amounts use Fmt.moneyD with no
   * currency code, and only the total line carries it.
   */
  public static String orderText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(id));
    if (o == null) return "";
    SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(o.l("customerId")));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(Str.td("document.order.no.3")).append(Profile.docNo(a, "order", "", id)).append("\n");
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

  /**
   * Delivery challan: customer, status and source-order box, a priced item table and the stored
   * total. A missing challan returns null.
   */
  public static DocRender.Doc challanDoc(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(id));
    if (c == null) return null;
    SkyDb.Row cu = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(c.l("customerId")));
    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td("document.challan");
    d.fileBase = "challan-" + id;
    // Challan numbers are built by Profile.docNo with the "DC-" prefix.
    d.meta(Str.td("document.challan.no") + Profile.docNo(a, "challan", "DC-", id));
    d.meta(Str.td("document.date.2") + D(c.s("challanDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td("ui.customer"), cu != null ? cu.s("name") : Str.td("ui.s54160"));
    if (cu != null && !cu.s("phone").isEmpty()) kb.add(Str.td("document.phone"), cu.s("phone"));
    kb.add(Str.td("document.status.2"), ChallansScr.statusText(c.s("status")));
    // The source order line is added only when the challan references an order id above zero.
    if (c.l("orderId") > 0) kb.add(Str.td("challan.from.order"), Profile.docNo(a, "order", "", c.l("orderId")));
    d.add(kb);

    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(id))) {
      n++;
      // a unitFactor of 0 counts as 1
      double f = it.d("unitFactor") > 0 ? it.d("unitFactor") : 1;
      // The unit-price cell is pricePkr times the unit factor: 50 with a factor of 12 shows 600.
      // The line total is printed as stored.
      t.add(new DocRender.Row(new String[]{String.valueOf(n), it.s("productName"),
        Fmt.numD(it.d("qty")),
        N(it.d("pricePkr") * f),
        N(it.d("lineTotal"))}));
    }
    // A challan with no items still shows one no-items row.
    if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
    d.add(t);

    DocRender.Totals tot = new DocRender.Totals();
    tot.addB(Str.td("ui.amount.6"), M(c.d("totalPkr")));
    d.add(tot);
    if (!c.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2") + c.s("note")));
    return d;
  }

  /**
   * Text version of challanDoc using the same unit-factor price per line; "" when the challan is
   * missing.
   */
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
      // A unit factor of 0 or below counts as 1 here too, so text and Doc prices match.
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
    // Goods received note: supplier, status and source-PO box, a table of received lines, and the
    // stored total. A missing GRN returns null.
    SkyDb db = a.db;
    SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(id));
    if (g == null) return null;
    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(g.l("supplierId")));
    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td("document.grn");
    d.fileBase = "grn-" + id;
    // GRN numbers are built by Profile.docNo with the "GRN-" prefix.
    d.meta(Str.td("document.grn.no") + Profile.docNo(a, "grn", "GRN-", id));
    d.meta(Str.td("document.date.2") + D(g.s("grnDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td("ui.supplier"), s != null ? s.s("name") : Str.td("ui.s54160"));
    if (s != null && !s.s("phone").isEmpty()) kb.add(Str.td("document.phone"), s.s("phone"));
    kb.add(Str.td("document.status.2"), GrnsScr.statusText(g.s("status")));
    // The purchase-order reference is the raw PO id after the v310.po.no label, added only when it
    // is above zero.
    if (g.l("poId") > 0) kb.add(Str.td("grn.from.po"), Str.td("v310.po.no") + g.l("poId"));
    d.add(kb);

    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(id))) {
      n++;
      // The quantity cell joins the received quantity, unit, and any rejected or damaged counts in
      // brackets: 100 kg with 5 rejected shows "100 kg (rejected 5)", with the translated label.
      StringBuilder q = new StringBuilder(Fmt.numD(it.d("receivedQty")))
        .append(it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"));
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

  /**
   * Text version of grnDoc; rejected and damaged counts become indented lines under their item.
   */
  public static String grnText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(id));
    if (g == null) return "";
    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(g.l("supplierId")));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(Str.td("document.grn.no")).append(Profile.docNo(a, "grn", "GRN-", id)).append("\n");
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
    // Credit or debit note for a sale or purchase return, with the party, source references,
    // items, an optional tax line and the stored total. A missing return returns null.
    SkyDb db = a.db;
    SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(id));
    if (r == null) return null;
    // Only kind "sale" is a customer credit note; any other kind is treated as a supplier debit
    // note.
    boolean isSale = "sale".equals(r.s("kind"));
    SkyDb.Row party = db.one(isSale ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?",
      String.valueOf(r.l("partyId")));

    DocRender.Doc d = new DocRender.Doc();
    d.title = Str.td(isSale ? "ui.credit.note.sale.return" : "ui.debit.note.purchase.return");
    d.fileBase = "return-" + id;
    // The note number comes from Profile.docNo under kind "credit" or "debit", so each series
    // numbers on its own.
    d.meta(Str.td("document.note.no") + Profile.docNo(a, isSale ? "credit" : "debit", "", id));
    d.meta(Str.td("document.date.2") + D(r.s("returnDate")));

    DocRender.KeyBox kb = new DocRender.KeyBox();
    kb.add(Str.td(isSale ? "ui.customer" : "ui.supplier"), party != null ? party.s("name") : Str.td("ui.s54160"));
    if (party != null && !party.s("phone").isEmpty()) kb.add(Str.td("document.phone"), party.s("phone"));
    // isNull is checked before l() so an empty reference column is skipped; the bill reference
    // goes through docNo, the purchase reference is the raw id.
    if (!r.isNull("refBillId") && r.l("refBillId") > 0)
      kb.add(Str.td("document.original.bill.no"), Profile.docNo(a, "bill", "", r.l("refBillId")));
    if (!r.isNull("refOrderId") && r.l("refOrderId") > 0)
      kb.add(Str.td("document.original.purchase.no"), String.valueOf(r.l("refOrderId")));
    d.add(kb);

    DocRender.Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), 0.9, 0,
      Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
    DocRender.TableB t = new DocRender.TableB(cols).font(10);
    int n = 0;
    for (SkyDb.Row it : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(id))) {
      n++;
      // Quantity carries the unit after a space when one is stored.
      String q = Fmt.numD(it.d("qty")) + (it.s("qtyUnit").isEmpty() ? "" : " " + it.s("qtyUnit"));
      t.add(new DocRender.Row(new String[]{String.valueOf(n), it.s("productName"), q, N(it.d("pricePkr")), N(it.d("lineTotal"))}));
    }
    if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
    d.add(t);

    DocRender.Totals tot = new DocRender.Totals();
    // Tax appears only when positive; the bold total is the stored return total.
    if (r.d("taxPkr") > 0) tot.add(Str.td("document.sales.tax"), M(r.d("taxPkr")));
    tot.addB(Str.td("document.total.return"), M(r.d("totalPkr")));
    d.add(tot);
    if (!r.s("note").isEmpty()) d.add(new DocRender.Para(Str.td("ui.note.2") + r.s("note")));
    return d;
  }

  // ============ Item/Labour accounts (text) ============
  private static StringBuilder txtHead(MainActivity a, String title) {
    // Common text header: an optional company line, the title and a separator. The builder is
    // returned so callers can keep appending.
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    b.append(title).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    return b;
  }

  /**
   * Text version of returnDoc, built with Ui formatters and Str.t instead of Fmt and Str.td; ""
   * when the return is missing.
   */
  public static String returnText(MainActivity a, long id) {
    SkyDb db = a.db;
    SkyDb.Row r = db.one("SELECT * FROM returns WHERE id=?", String.valueOf(id));
    if (r == null) return "";
    boolean isSale = "sale".equals(r.s("kind"));
    StringBuilder b = new StringBuilder();
    String co = Profile.company(a);
    if (!co.isEmpty()) b.append("🏢 ").append(co).append("\n");
    // The note number uses the same credit/debit docNo series as the Doc.
    b.append(Str.t(isSale ? "document.credit.note" : "document.debit.note"))
     .append(Profile.docNo(a, isSale ? "credit" : "debit", "", r.id)).append("\n");
    b.append(Str.t("document.date.2")).append(Ui.fmtDate(r.s("returnDate"))).append("\n");
    for (SkyDb.Row it : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(id))) {
      b.append("• ").append(it.s("productName")).append(" — ").append(Ui.num(it.d("qty")))
       .append(" × ").append(Ui.money(it.d("pricePkr")))
       .append(" = ").append(Ui.money(it.d("lineTotal"))).append("\n");
    }
    // The total line puts the currency code straight after the label, then the amount.
    b.append(Str.t("ui.total.4") + Ui.CUR + " ").append(Ui.money(r.d("totalPkr")));
    return b.toString();
  }

  /** Share/Print text of an item account. */
  public static String itemText(MainActivity a, long pid) {
    // Text version of itemDoc: price, stock and stock value, one line per movement, then
    // in/out/stock totals. "" when the product is missing.
    SkyDb db = a.db;
    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
    if (p == null) return "";
    StringBuilder b = txtHead(a, Str.td("document.item.account") + p.s("nameUr"));
    b.append(Str.td("document.item")).append(p.s("nameUr")).append("\n");
    b.append(Str.td("ui.sale.price")).append(M(p.d("pricePkr"))).append("\n");
    double stk = db.productStock(pid);
    b.append(Str.td("document.current.stock")).append(Fmt.numD(stk)).append("\n");
    b.append(Str.td("ui.stock.value")).append(M(p.d("pricePkr") * stk)).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    double in = 0, out = 0;
    for (ItemDetailScr.Tx tx : ItemDetailScr.collect(a, db, p)) {
      // Uses the same in/out split as itemDoc: positive quantities add to in, the rest add their
      // absolute value to out.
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
    // Labour totals as text: earnings from present days, total payments and the balance, with no
    // per-day lines. "" when the account is missing.
    SkyDb db = a.db;
    SkyDb.Row l = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(labourId));
    if (l == null) return "";
    StringBuilder b = txtHead(a, Str.td("document.labour.account"));
    b.append(Str.td("document.worker")).append(l.s("name")).append("\n");
    if (!l.s("phone").isEmpty()) b.append(Str.td("document.phone")).append(l.s("phone")).append("\n");
    b.append(Str.td("ui.rate.per.item")).append(M(LabourScr.effWorkerRate(l))).append("\n");
    b.append("━━━━━━━━━━━━━━━\n");
    double earned = 0, paid = 0;
    // present = 1 is filtered in SQL, and earnings are bagsProduced times ratePerBag per day.
    for (SkyDb.Row d : db.query("SELECT * FROM labourDays WHERE labourId=? AND present=1", String.valueOf(labourId)))
      earned += d.d("bagsProduced") * d.d("ratePerBag");
    for (SkyDb.Row p : db.query("SELECT * FROM labourPayments WHERE labourId=?", String.valueOf(labourId)))
      paid += p.d("amountPkr");
    b.append(Str.td("document.total.earnings")).append(M(earned)).append("\n");
    b.append(Str.td("document.total.payments")).append(M(paid)).append("\n");
    // The payable line drops the sign: earned 4000 and paid 4500 prints 500.
    b.append(Str.td("document.total.payable")).append(M(Math.abs(earned - paid))).append("\n");
    return b.toString();
  }


    /**
     * Builds the print-document models and plain-text documents for printable
     * records. Each record has a Doc builder (print / PDF) and a text builder
     * (share / copy) that carry the same content.
     */

    public static String materialText(MainActivity a, long id) {
        // Short material text: received, used and remaining kg only; "" when the material is
        // missing.
        SkyDb db = a.db;
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
        if (m == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.raw.material.account") + m.s("name"));
        sb.append(Str.td("document.total.received")).append(Fmt.numD(db.materialReceivedKg(id))).append(Str.td("ui.kg")).append("\n");
        sb.append(Str.td("document.total.used")).append(Fmt.numD(db.materialUsedKg(id))).append(Str.td("ui.kg")).append("\n");
        sb.append(Str.td("document.current.remaining")).append(Fmt.numD(db.materialRemainingKg(id))).append(Str.td("ui.kg")).append("\n");
        return sb.toString();
    }

    /**
     * Cash and bank accounts snapshot — cash in hand, one line per active
     * bank account, then the grand total.
     */
    public static String bankText(MainActivity a) {
        // Text version of bankDoc: current balances without the opening column, then the grand
        // total.
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("document.cash.bank.position"));
        double total = 0;
        // Account id 0 is the cash row, as in bankDoc.
        double cash = db.accountBalance(0L);
        total += cash;
        sb.append(Str.td("ui.cash.in.hand")).append(" — ").append(M(cash)).append("\n");
        for (SkyDb.Row b : db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id")) {
            double bal = db.accountBalance(b.id);
            total += bal;
            sb.append("🏦 ").append(b.s("name")).append(" — ").append(M(bal)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.available.amount")).append(M(total)).append("\n");
        return sb.toString();
    }

    /**
     * Bank reconciliation: book balance, the statement balance and difference when imported lines
     * exist, then one row per line with its match status.
     */
    public static DocRender.Doc bankReconDoc(MainActivity a, long accountId) {
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("bank.recon.title") + " — " + BankScr.accountName(a, accountId);
        d.fileBase = "bank-recon-" + accountId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("bank.book.balance"), M(db.accountBalance(accountId)));
        if (BankRecon.hasLines(db, accountId)) {
            // The statement balance is held in paisa and divided by 100.0 for display.
            long stmt = BankRecon.statementBalancePaisa(db, accountId);
            kb.add(Str.td("bank.stmt.balance"), M(stmt / 100.0));
            // The difference is worked out in paisa to avoid fractional drift: statement 150000
            // minus the rounded book 1495.25 (149525) gives 475, shown as 4.75.
            long diff = stmt - Math.round(db.accountBalance(accountId) * 100.0);
            kb.add(Str.td("bank.difference"), M(diff / 100.0));
        }
        d.add(kb);
        // Alignments here are 1, 2, 0, 1; the description column uses 2.
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.date.2"), 0.95, 1, Str.td("ui.description"), 2.4, 2, Str.td("document.amount"), 1.1, 0, Str.td("bank.matched"), 1.0, 1)).font(10.0F);
        for (SkyDb.Row ln : BankRecon.linesForAccount(db, accountId)) {
            // Status strings map to their labels; any status other than matched, partial or
            // ignored prints as unmatched.
            String st = BankRecon.lineStatus(db, ln);
            tb.add(new DocRender.Row(D(ln.s("lineDate")),
                    ln.s("description"),
                    M(ln.l("amountPaisa") / 100.0),
                    Str.td("matched".equals(st) ? "bank.matched"
                            : "partial".equals(st) ? "bank.partial"
                            : "ignored".equals(st) ? "bank.ignored" : "bank.unmatched")));
        }
        d.add(tb);
        return d;
    }

    /**
     * Text version of bankReconDoc with the same paisa arithmetic and status mapping.
     */
    public static String bankReconText(MainActivity a, long accountId) {
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("bank.recon.title") + " — " + BankScr.accountName(a, accountId));
        sb.append(Str.td("bank.book.balance")).append(" — ").append(M(db.accountBalance(accountId))).append("\n");
        if (BankRecon.hasLines(db, accountId)) {
            long stmt = BankRecon.statementBalancePaisa(db, accountId);
            sb.append(Str.td("bank.stmt.balance")).append(" — ").append(M(stmt / 100.0)).append("\n");
            long diff = stmt - Math.round(db.accountBalance(accountId) * 100.0);
            sb.append(Str.td("bank.difference")).append(" — ").append(M(diff / 100.0)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row ln : BankRecon.linesForAccount(db, accountId)) {
            String st = BankRecon.lineStatus(db, ln);
            sb.append(D(ln.s("lineDate"))).append(" — ")
                    .append(ln.s("description")).append(" — ")
                    .append(M(ln.l("amountPaisa") / 100.0)).append(" — ")
                    .append(Str.td("matched".equals(st) ? "bank.matched"
                            : "partial".equals(st) ? "bank.partial"
                            : "ignored".equals(st) ? "bank.ignored" : "bank.unmatched")).append("\n");
        }
        return sb.toString();
    }

    /**
     * POS session report — opening, cash in, expected and, once closed,
     * counted and variance, plus every bill captured in the session.
     */
    public static DocRender.Doc posSessionDoc(MainActivity a, long sessionId) {
        // POS session report: status, opening cash, cash in, expected and, once closed, counted
        // and variance, then the session's bills.
        SkyDb db = a.db;
        SkyDb.Row s = db.one("SELECT * FROM posSessions WHERE id=?", String.valueOf(sessionId));
        DocRender.Doc d = new DocRender.Doc();
        // The title and file base are set before the null check, so a missing session still yields
        // a titled, empty Doc rather than null.
        d.title = Str.td("poss.report") + " — " + PriceLists.sessionLabel(sessionId);
        d.fileBase = "pos-session-" + sessionId;
        if (s == null) return d;
        // Only the first ten characters of openedAt go to D when the value is that long, dropping
        // any time part.
        d.meta(Str.td("document.date.2") + D(s.s("openedAt").length() >= 10 ? s.s("openedAt").substring(0, 10) : s.s("openedAt")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.status.2"), Str.td("open".equals(s.s("status")) ? "poss.open.state" : "poss.closed"));
        // Session figures are stored in paisa and divided by 100.0 before M formats them.
        kb.add(Str.td("poss.opening"), M(s.l("openingPaisa") / 100.0));
        kb.add(Str.td("poss.cash.in"), M(PriceLists.sessionCashPaisa(db, sessionId) / 100.0));
        kb.add(Str.td("poss.expected"), M(PriceLists.expectedPaisa(db, s) / 100.0));
        // Counted cash and variance exist only after closing, so they are shown only for status
        // "closed".
        if ("closed".equals(s.s("status"))) {
            kb.add(Str.td("poss.counted"), M(s.l("countedPaisa") / 100.0));
            kb.add(Str.td("poss.variance"), M(PriceLists.variancePaisa(db, s) / 100.0));
        }
        d.add(kb);
        List<SkyDb.Row> bills = PriceLists.sessionBills(db, sessionId);
        // The bills table is added only when the session has bills.
        if (!bills.isEmpty()) {
            DocRender.Col[] c2 = cols(Str.td("document.bill.no.2"), 1.0, 1, Str.td("ui.customer"), 2.2, 2, Str.td("document.amount"), 1.1, 0);
            DocRender.TableB t = new DocRender.TableB(c2).font(10.0F);
            for (SkyDb.Row b : bills) {
                // The customer name is looked up per bill, and an empty cell is used when none is
                // found.
                SkyDb.Row cu = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
                t.add(new DocRender.Row(Profile.docNo(a, "bill", "", b.id), cu == null ? "" : cu.s("name"), M(b.d("totalPkr"))));
            }
            d.add(t);
        }
        return d;
    }

    /**
     * Text version of posSessionDoc; a missing session returns just the txtHead header.
     */
    public static String posSessionText(MainActivity a, long sessionId) {
        SkyDb db = a.db;
        SkyDb.Row s = db.one("SELECT * FROM posSessions WHERE id=?", String.valueOf(sessionId));
        StringBuilder sb = txtHead(a, Str.td("poss.report") + " — " + PriceLists.sessionLabel(sessionId));
        if (s == null) return sb.toString();
        sb.append(Str.td("document.status.2")).append(Str.td("open".equals(s.s("status")) ? "poss.open.state" : "poss.closed")).append("\n");
        sb.append(Str.td("poss.opening")).append(" — ").append(M(s.l("openingPaisa") / 100.0)).append("\n");
        sb.append(Str.td("poss.cash.in")).append(" — ").append(M(PriceLists.sessionCashPaisa(db, sessionId) / 100.0)).append("\n");
        sb.append(Str.td("poss.expected")).append(" — ").append(M(PriceLists.expectedPaisa(db, s) / 100.0)).append("\n");
        if ("closed".equals(s.s("status"))) {
            sb.append(Str.td("poss.counted")).append(" — ").append(M(s.l("countedPaisa") / 100.0)).append("\n");
            sb.append(Str.td("poss.variance")).append(" — ").append(M(PriceLists.variancePaisa(db, s) / 100.0)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row b : PriceLists.sessionBills(db, sessionId)) {
            SkyDb.Row cu = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
            sb.append(Profile.docNo(a, "bill", "", b.id)).append(" — ").append(cu == null ? "" : cu.s("name")).append(" — ").append(M(b.d("totalPkr"))).append("\n");
        }
        return sb.toString();
    }

    // ---- Expenses ------------------------------------------------------
    // A single saved voucher, and the list of expenses whose date starts
    // with a given prefix.

    public static DocRender.Doc expenseDoc(MainActivity a, SkyDb.Row e) {
        // Expense voucher from an already loaded row; a null row returns null.
        if (e == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.expense");
        d.fileBase = "expense-" + e.id;
        d.meta(Str.td("document.date.2") + D(e.s("expenseDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.expense"), e.s("name"));
        if (!e.s("category").isEmpty()) kb.add(Str.td("ui.category"), e.s("category"));
        // trim() strips the spacing the date label carries when used as a meta prefix, so it fits
        // as a key-box label.
        kb.add(Str.td("document.date.2").trim(), D(e.s("expenseDate")));
        // A null accountId is read as 0, the cash account id used elsewhere.
        long acc = e.isNull("accountId") ? 0L : e.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        if (!e.s("note").isEmpty()) kb.add(Str.td("document.note"), e.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        t.addP(Str.td("document.amount"), M(e.d("amountPkr")), DocRender.accent(a));
        d.add(t);
        return d;
    }

    /**
     * Text version of expenseDoc; "" for a null row.
     */
    public static String expenseText(MainActivity a, SkyDb.Row e) {
        if (e == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.expense"));
        sb.append(e.s("name")).append("\n");
        sb.append(Str.td("document.date.2")).append(D(e.s("expenseDate"))).append("\n");
        if (!e.s("category").isEmpty())
            sb.append(Str.td("ui.category")).append(e.s("category")).append("\n");
        long acc = e.isNull("accountId") ? 0L : e.l("accountId");
        sb.append(Str.td("document.account")).append(BankScr.accountName(a, acc)).append("\n");
        if (!e.s("note").isEmpty()) sb.append(Str.td("document.note")).append(e.s("note")).append("\n");
        sb.append(Str.td("document.amount")).append(M(e.d("amountPkr"))).append("\n");
        return sb.toString();
    }

    /**
     * Expense list for every row whose expenseDate starts with ym, with a running total.
     */
    public static DocRender.Doc expensesDoc(MainActivity a, String ym) {
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.expense");
        d.fileBase = "expenses-" + ym;
        d.meta(Str.td("document.date.2") + ym);
        DocRender.Col[] c2 = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("document.expense"), 2.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB t = new DocRender.TableB(c2).font(9.5f);
        // LIKE with ym followed by % matches by prefix, so an empty ym matches every expense;
        // ordered by date, then id.
        List<SkyDb.Row> rows = db.query("SELECT * FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate, id", ym + "%");
        // An empty period still shows one no-data row.
        if (rows.isEmpty()) t.add(new DocRender.Row("—", Str.td("document.no.data"), "—"));
        double total = 0;
        for (SkyDb.Row e : rows) {
            total += e.d("amountPkr");
            // The category follows the name after " • " when present.
            t.add(new DocRender.Row(D(e.s("expenseDate")),
                    e.s("name") + (e.s("category").isEmpty() ? "" : " • " + e.s("category")),
                    N(e.d("amountPkr"))));
        }
        d.add(t);
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.total"), M(total), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * Text version of expensesDoc with the same prefix match and total.
     */
    public static String expensesText(MainActivity a, String ym) {
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("document.expense") + " — " + ym);
        double total = 0;
        for (SkyDb.Row e : db.query("SELECT * FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate, id", ym + "%")) {
            total += e.d("amountPkr");
            sb.append(D(e.s("expenseDate"))).append(" — ")
                    .append(e.s("name")).append(" — ")
                    .append(M(e.d("amountPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total")).append(M(total)).append("\n");
        return sb.toString();
    }

    /**
     * Receipt (isIn) or supplier payment voucher from a loaded payment row; a null row returns
     * null.
     */
    public static DocRender.Doc paymentDoc(MainActivity a, boolean isIn, SkyDb.Row p, String partyName) {
        if (p == null) return null;
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td(isIn ? "document.receipt" : "document.payment");
        d.fileBase = (isIn ? "receipt-" : "payment-") + p.id;
        d.meta(Str.td("document.date.2") + D(p.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td(isIn ? "ui.customer" : "document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(a, "payment", "", p.id));
        kb.add(Str.td("document.date.2").trim(), D(p.s("paymentDate")));
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        // The bill reference is shown only when billId is non-null and positive.
        if (!p.isNull("billId") && p.l("billId") > 0L)
            kb.add(Str.td("document.bill.no.4").trim(), Profile.docNo(a, "bill", "", p.l("billId")));
        if (!p.s("note").isEmpty()) kb.add(Str.td("document.note"), p.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        // A positive discount gets its own line above the highlighted amount.
        if (p.d("discountPkr") > 0.0) t.add(Str.td("document.discount"), M(p.d("discountPkr")));
        t.addP(Str.td("document.amount"), M(p.d("amountPkr")), DocRender.accent(a));
        // Customer balance for receipts, supplier balance for payments, printed as an absolute
        // figure without direction.
        double bal = isIn ? db.customerBalance(p.l("customerId")) : db.supplierBalance(p.l("supplierId"));
        t.add(Str.td("document.current.balance.2"), M(Math.abs(bal)));
        d.add(t);
        return d;
    }

    /**
     * Text version of paymentDoc; "" for a null row.
     */
    public static String paymentText(MainActivity a, boolean isIn, SkyDb.Row p, String partyName) {
        if (p == null) return "";
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td(isIn ? "document.receipt" : "document.payment"));
        sb.append(dash(partyName)).append("\n");
        sb.append(Str.td("document.date.2")).append(D(p.s("paymentDate"))).append("\n");
        sb.append(Str.td("document.amount")).append(M(p.d("amountPkr"))).append("\n");
        if (p.d("discountPkr") > 0.0)
            sb.append(Str.td("document.discount")).append(M(p.d("discountPkr"))).append("\n");
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        sb.append(Str.td("document.account")).append(BankScr.accountName(a, acc)).append("\n");
        double bal = isIn ? db.customerBalance(p.l("customerId")) : db.supplierBalance(p.l("supplierId"));
        sb.append(Str.td("document.current.balance.2")).append(M(Math.abs(bal))).append("\n");
        return sb.toString();
    }

    /**
     * Supplier payment advice: header box, a table of bills the payment was allocated to,
     * allocation totals, the amount in words and the supplier's balance.
     */
    public static DocRender.Doc paymentAdviceDoc(MainActivity a, SkyDb.Row p, String partyName) {
        if (p == null) return null;
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("p11.advice");
        d.fileBase = "payment-advice-" + p.id;
        d.meta(Str.td("document.date.2") + D(p.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(a, "payment", "", p.id));
        kb.add(Str.td("document.date.2").trim(), D(p.s("paymentDate")));
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        if (!p.s("note").isEmpty()) kb.add(Str.td("document.note"), p.s("note"));
        d.add(kb);
        // Allocation rows for this payment in the "out" direction; rows with docId of 0 or less
        // carry no document.
        List<SkyDb.Row> al = Allocations.rowsFor(db, "out", p.id);
        boolean hasBills = false;
        // hasBills turns true at the first allocation with a real document and gates both the
        // heading and the table.
        for (SkyDb.Row r : al) if (r.l("docId") > 0L) {
            hasBills = true;
            break;
        }
        if (hasBills) {
            d.add(new DocRender.Para(Str.td("p11.against.bills")).sz(12.0F).b().col(DocRender.accent(a)));
            DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.bill.no.2"), 1.15, 1, Str.td("document.date.2"), 0.95, 1,
                    Str.td("document.total"), 1.05, 0, Str.td("p11.allocated"), 1.05, 0)).font(10.0F);
            for (SkyDb.Row r : al) {
                if (r.l("docId") <= 0L) continue;
                // adviceDocMeta gives the document's date and total; an unknown document gives an
                // em-dash date and a zero total.
                String[] meta = adviceDocMeta(db, r.s("docArr"), r.l("docId"));
                // The document total goes through Double.parseDouble because adviceDocMeta returns
                // it as text.
                tb.add(new DocRender.Row(adviceDocLabel(a, r.s("docArr")) + " " + r.l("docId"), D(meta[0]),
                        M(Double.parseDouble(meta[1])), M(r.d("amountPkr"))));
            }
            d.add(tb);
        }
        DocRender.Totals tot = new DocRender.Totals();
        double allocated = 0;
        for (SkyDb.Row r : al) if (r.l("docId") > 0L) allocated += r.d("amountPkr");
        // The unallocated part is settleTotal of amount and discount, minus the amounts allocated
        // to real documents.
        double total = Allocations.settleTotal(p.d("amountPkr"), p.d("discountPkr"));
        double unalloc = total - allocated;
        if (hasBills) tot.add(Str.td("p11.allocated"), M(allocated));
        // The unallocated line is shown only above 0.004, so rounding noise prints nothing.
        if (unalloc > 0.004) tot.add(Str.td("alloc.unalloc"), M(unalloc));
        if (p.d("discountPkr") > 0.0) tot.add(Str.td("document.discount"), M(p.d("discountPkr")));
        tot.addP(Str.td("document.amount"), M(p.d("amountPkr")), DocRender.accent(a));
        d.add(tot);
        // Words are built from whole paisa, the same way billDoc does it.
        long paisa = Math.round(p.d("amountPkr") * 100.0);
        String words = (PrintCfg.wordsFmt(a) == 1) ? MmCore.amountInWords(paisa) : MmCore.amountInWordsEn(paisa);
        d.add(new DocRender.Para(Str.td("p11.words") + " " + words).sz(10.0F).b());
        DocRender.Totals bal = new DocRender.Totals();
        // The supplier's current balance is shown as an absolute value.
        bal.add(Str.td("document.current.balance.2"), M(Math.abs(db.supplierBalance(p.l("supplierId")))));
        d.add(bal);
        return d;
    }

    // Date and total of the document an allocation points at; {"", "0"} when unknown.
    private static String[] adviceDocMeta(SkyDb db, String docArr, long docId) {
        // Each known document array maps to its own table, with the date and total aliased to dt
        // and tt so one reader handles all three.
        SkyDb.Row r;
        if ("bills".equals(docArr))
            r = db.one("SELECT billDate AS dt, totalPkr AS tt FROM bills WHERE id=?", String.valueOf(docId));
        else if ("supplierOrders".equals(docArr))
            r = db.one("SELECT orderDate AS dt, totalPkr AS tt FROM supplierOrders WHERE id=?", String.valueOf(docId));
        else if ("returns".equals(docArr))
            r = db.one("SELECT returnDate AS dt, totalPkr AS tt FROM returns WHERE id=?", String.valueOf(docId));
        else r = null;
        // Arrays other than bills, supplierOrders and returns, or a missing row, give {"", "0"}.
        if (r == null) return new String[]{"", "0"};
        return new String[]{r.s("dt"), String.valueOf(r.d("tt"))};
    }



    // ───── Payment advice ─────
    // Plain text for a supplier payment: one line per allocation to a document,
    // then any unallocated rest, discount, amount, amount in words and the
    // supplier's current balance. Empty when there is no payment row.
    public static String paymentAdviceText(MainActivity activity, SkyDb.Row p, String partyName) {
        // Builds the text twin of paymentAdviceDoc from the same allocation rows.
        if (p == null) return "";
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("p11.advice"));
        s.append(Str.td("document.supplier")).append(dash(partyName)).append("\n");
        s.append(Str.td("ui.receipt.no")).append(Profile.docNo(activity, "payment", "", p.id)).append("\n");
        s.append(Str.td("document.date.2")).append(D(p.s("paymentDate"))).append("\n");
        s.append(Str.td("document.account"))
                .append(BankScr.accountName(activity, p.isNull("accountId") ? 0L : p.l("accountId"))).append("\n");
        List<SkyDb.Row> allocs = Allocations.rowsFor(db, "out", p.id);
        boolean realAlloc = false;
        // Checks for any allocation with a real document before writing the separator and
        // allocation lines.
        for (SkyDb.Row x : allocs) if (x.l("docId") > 0) { realAlloc = true; break; }
        if (realAlloc) {
            s.append("━━━━━━━━━━━━━━━\n");
            for (SkyDb.Row r : allocs) {
                if (r.l("docId") <= 0) continue;  // rows without a document are left out
                String[] meta = adviceDocMeta(db, r.s("docArr"), r.l("docId"));
                s.append(adviceDocLabel(activity, r.s("docArr"))).append(" ").append(r.l("docId"))
                        .append(" — ").append(D(meta[0]))
                        .append(" — ").append(M(r.d("amountPkr"))).append("\n");
            }
        }
        double applied = 0;
        for (SkyDb.Row r : allocs) if (r.l("docId") > 0) applied += r.d("amountPkr");
        // Same unallocated arithmetic as the Doc, shown only above 0.004.
        double unalloc = Allocations.settleTotal(p.d("amountPkr"), p.d("discountPkr")) - applied;
        if (unalloc > 0.004) s.append(Str.td("alloc.unalloc")).append(" — ")
                .append(M(unalloc)).append("\n");
        if (p.d("discountPkr") > 0)
            s.append(Str.td("document.discount")).append(M(p.d("discountPkr"))).append("\n");
        s.append(Str.td("document.amount")).append(M(p.d("amountPkr"))).append("\n");
        // Amount in words: format 1 uses the Urdu words, otherwise English.
        long wPaisa = Math.round(p.d("amountPkr") * 100);
        boolean wordsUr = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsUr ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        s.append(Str.td("p11.words")).append(" ").append(words).append("\n");
        double bal = db.supplierBalance(p.l("supplierId"));
        s.append(Str.td("document.current.balance.2")).append(M(Math.abs(bal))).append("\n");
        return s.toString();
    }
    /** Doc-type label for one allocation row's document. */
    private static String adviceDocLabel(MainActivity activity, String docArr) {
        // bills and supplierOrders get their number labels; any other array, returns included,
        // gets the debit-note label.
        return "bills".equals(docArr) ? Str.td("document.bill.no.2").trim()
                : "supplierOrders".equals(docArr) ? Str.td("document.purchase.no.2").trim()
                : Str.td("toast.debit.note").trim();
    }

    // ───── Deposit slip ─────
    public static DocRender.Doc depositSlipDoc(MainActivity activity, boolean customer, SkyDb.Row pay, String partyName) {
        // Deposit slip for a customer or supplier payment: account first, then party, receipt
        // number, date, note, amount and the amount in words. A null row returns null.
        if (pay == null) return null;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("p11.deposit.slip"); d.fileBase = "deposit-slip-" + pay.id;
        d.meta(Str.td("document.date.2") + D(pay.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.account"), BankScr.accountName(activity, pay.isNull("accountId") ? 0L : pay.l("accountId")));
        kb.add(Str.td(customer ? "ui.customer" : "document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(activity, "payment", "", pay.id));
        kb.add(Str.td("document.date.2").trim(), D(pay.s("paymentDate")));
        if (!pay.s("note").isEmpty()) kb.add(Str.td("document.note"), pay.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        t.addP(Str.td("document.amount"), M(pay.d("amountPkr")), DocRender.accent(activity));
        d.add(t);
        // The amount is converted to whole paisa for the words line, with wordsFmt 1 choosing
        // amountInWords.
        long wPaisa = Math.round(pay.d("amountPkr") * 100);
        boolean wordsUr = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsUr ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        d.add(new DocRender.Para(Str.td("p11.words") + " " + words).sz(10).b());
        return d;
    }
    /** Plain-text form of the deposit slip. */
    public static String depositSlipText(MainActivity activity, boolean customer, SkyDb.Row pay, String partyName) {
        // Text version of the deposit slip; "" for a null row.
        if (pay == null) return "";
        StringBuilder s = txtHead(activity, Str.td("p11.deposit.slip"));
        s.append(Str.td("document.account"))
                .append(BankScr.accountName(activity, pay.isNull("accountId") ? 0L : pay.l("accountId"))).append("\n");
        s.append(dash(partyName)).append("\n");
        s.append(Str.td("ui.receipt.no")).append(Profile.docNo(activity, "payment", "", pay.id)).append("\n");
        s.append(Str.td("document.date.2")).append(D(pay.s("paymentDate"))).append("\n");
        s.append(Str.td("document.amount")).append(M(pay.d("amountPkr"))).append("\n");
        long wPaisa = Math.round(pay.d("amountPkr") * 100);
        // Despite the variable name, a value of 1 picks amountInWords, the same choice the Doc
        // makes.
        boolean wordsEn2 = PrintCfg.wordsFmt(activity) == 1;
        String words = wordsEn2 ? MmCore.amountInWords(wPaisa) : MmCore.amountInWordsEn(wPaisa);
        s.append(Str.td("p11.words")).append(" ").append(words).append("\n");
        return s.toString();
    }

    // ───── Price list ─────
    public static DocRender.Doc priceListDoc(MainActivity activity, long listId) {
        // Price list document: name and kind box, then item and price rows.
        SkyDb db = activity.db;
        SkyDb.Row pl = db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(listId));
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("pl.title") + (pl == null ? "" : " — " + pl.s("name"));
        d.fileBase = "price-list-" + listId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        // A missing list still returns a Doc with the bare title and date, not null.
        if (pl == null) return d;
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("pl.name"), pl.s("name"));
        // Kind "sale" shows the sale label; any other kind shows purchase.
        kb.add(Str.td("document.type"), Str.td("sale".equals(pl.s("kind")) ? "pl.kind.sale" : "pl.kind.purchase"));
        d.add(kb);
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.6, 0, Str.td("document.unit.price"), 1.1, 0)).font(10);
        List<SkyDb.Row> items = PriceLists.items(db, listId);
        if (items.isEmpty()) tb.add(new DocRender.Row("—", "—"));
        for (SkyDb.Row it : items)
            tb.add(new DocRender.Row(PriceListEditScr.itemName(db, pl.s("kind"), it.l("productId")), M(it.d("pricePkr"))));
        d.add(tb);
        return d;
    }
    /**
     * Text version of priceListDoc; a missing list returns just the header.
     */
    public static String priceListText(MainActivity activity, long listId) {
        SkyDb db = activity.db;
        SkyDb.Row pl = db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(listId));
        StringBuilder s = txtHead(activity, Str.td("pl.title") + (pl == null ? "" : " — " + pl.s("name")));
        if (pl == null) return s.toString();
        for (SkyDb.Row it : PriceLists.items(db, listId))
            s.append("• ").append(PriceListEditScr.itemName(db, pl.s("kind"), it.l("productId")))
                    .append(" — ").append(M(it.d("pricePkr"))).append("\n");
        return s.toString();
    }

    // ───── Stock adjustments ─────
    public static DocRender.Doc stockAdjustDoc(MainActivity activity) {
        // The latest 100 stock adjustments, newest first by id.
        SkyDb db = activity.db;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("ui.stock.adjustment.2"); d.fileBase = "stock-adjustments";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), 0.95, 0,
                Str.td("document.amount"), 1.05, 0, Str.td("ui.date.2"), 0.9, 1, Str.td("document.note"), 1.3, 0)).font(9.5f);
        List<SkyDb.Row> adjs = db.query("SELECT * FROM stockAdjustments ORDER BY id DESC LIMIT 100");
        if (adjs.isEmpty()) tb.add(new DocRender.Row("—", "—", "—", "—", "—"));
        for (SkyDb.Row r : adjs) {
            String it = adjItemName(db, r);
            double q = r.d("qtyChange");
            tb.add(new DocRender.Row(it,
                    (q >= 0 ? "+" : "−") + Fmt.numD(Math.abs(q)) + (r.isNull("materialId") ? "" : Str.td("ui.kg")),
                    r.d("unitPricePkr") > 0 ? M(Math.abs(q) * r.d("unitPricePkr")) : "—",
                    D(r.s("adjDate")), r.s("note").isEmpty() ? "—" : r.s("note")));
        }
        d.add(tb);
        return d;
    }
    private static String adjItemName(SkyDb db, SkyDb.Row r) {
        // A non-null productId selects the product name, otherwise the material name; a missing
        // row shows "#" and the id.
        if (!r.isNull("productId")) { SkyDb.Row p = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(r.l("productId"))); return p == null ? "#" + r.l("productId") : p.s("nameUr"); }
        SkyDb.Row m = db.one("SELECT name FROM rawMaterials WHERE id=?", String.valueOf(r.l("materialId"))); return m == null ? "#" + r.l("materialId") : m.s("name");
    }
    /**
     * Text version of stockAdjustDoc over the same 100 newest rows.
     */
    public static String stockAdjustText(MainActivity activity) {
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("ui.stock.adjustment.2"));
        for (SkyDb.Row r : db.query("SELECT * FROM stockAdjustments ORDER BY id DESC LIMIT 100")) {
            String it = adjItemName(db, r);
            double q = r.d("qtyChange");
            s.append("• ").append(it).append(" — ").append(q >= 0 ? "+" : "−").append(Fmt.numD(Math.abs(q))).append(r.isNull("materialId") ? "" : Str.td("ui.kg"))
                    .append(" • ").append(D(r.s("adjDate"))).append(r.s("note").isEmpty() ? "" : " • " + r.s("note")).append("\n");
        }
        return s.toString();
    }

    // ───── Monthly profit ─────
    public static DocRender.Doc profitDoc(MainActivity activity, String month) {
        // Monthly profit card from ProfitScr.calc. Indexes 0, 9, 1, 2, 3, 8 and 4 fill the card,
        // and 5, 6 and 7 the box below.
        SkyDb db = activity.db;
        double[] v = ProfitScr.calc(db, month);
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("ui.monthly.net.profit"); d.fileBase = "profit-" + month;
        d.meta(Str.td("ui.month.13") + month);
        DocRender.Totals t = new DocRender.Totals();
        t.add(Str.td("ui.sales.total.of.bills"), M(v[0]));
        // Sale returns and other income are shown only when positive.
        if (v[9] > 0) t.add(Str.td("ui.sale.returns"), M(v[9]));
        t.add(Str.td("ui.production.cost.of.goods.sold"), M(v[1]));
        t.add(Str.td("ui.delivery.cost.on.goods.sold"), M(v[2]));
        t.add(Str.td("ui.business.expenses"), M(v[3]));
        if (v[8] > 0) t.add(Str.td("ui.other.income"), M(v[8]));
        t.addP(Str.td("ui.net.profit.2"), M(v[4]), DocRender.accent(activity));
        // The overhead comes from the monthly_overhead_pkr setting, with 10000 as the fallback
        // argument, and is subtracted from net profit: 45000 minus 10000 gives 35000.
        double oh = db.getSettingD("monthly_overhead_pkr", 10000);
        t.add(Str.td("ui.factory.electricity.rent.monthly"), M(oh));
        t.addP(Str.td("ui.final.net.profit.after.electricity"), M(v[4] - oh), DocRender.accent(activity));
        d.add(t);
        // The box shows collections (index 5) and production quantity and value (indexes 6 and 7).
        DocRender.KeyBox kb = new DocRender.KeyBox(); kb.add(Str.td("ui.collections.money.received.from.customers"), M(v[5]));
        kb.add(Str.td("ui.production"), Fmt.numD(v[6]) + " — " + M(v[7]));
        d.add(kb);
        return d;
    }
    /**
     * Text version of profitDoc with the same indexes and overhead deduction, without the
     * collections and production lines.
     */
    public static String profitText(MainActivity activity, String month) {
        SkyDb db = activity.db;
        double[] v = ProfitScr.calc(db, month);
        StringBuilder s = txtHead(activity, Str.td("ui.monthly.net.profit")); s.append(Str.td("ui.month.13")).append(month).append("\n");
        s.append(Str.td("ui.sales.total.of.bills")).append(M(v[0])).append("\n");
        if (v[9] > 0) s.append(Str.td("ui.sale.returns")).append(M(v[9])).append("\n");
        s.append(Str.td("ui.production.cost.of.goods.sold")).append(M(v[1])).append("\n");
        s.append(Str.td("ui.delivery.cost.on.goods.sold")).append(M(v[2])).append("\n");
        s.append(Str.td("ui.business.expenses")).append(M(v[3])).append("\n");
        if (v[8] > 0) s.append(Str.td("ui.other.income")).append(M(v[8])).append("\n");
        s.append(Str.td("ui.net.profit.2")).append(M(v[4])).append("\n");
        double oh = db.getSettingD("monthly_overhead_pkr", 10000);
        s.append(Str.td("ui.factory.electricity.rent.monthly")).append(M(oh)).append("\n");
        s.append(Str.td("ui.final.net.profit.after.electricity")).append(M(v[4] - oh)).append("\n");
        return s.toString();
    }
    // ───── Stock summary ─────
    public static DocRender.Doc stockSummaryDoc(MainActivity activity) {
        // Stock summary: raw materials with remaining kg, then products with current stock, each
        // ordered by name.
        SkyDb db = activity.db;
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("document.stock"); d.fileBase = "stock-summary";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        // Raw materials.
        d.add(new DocRender.Para(Str.td("document.raw.material")).sz(12).b().col(DocRender.accent(activity)));
        DocRender.TableB rm = new DocRender.TableB(cols(Str.td("document.raw.material"), 3.0, 0, Str.td("document.current.remaining"), 1.5, 0)).font(10);
        List<SkyDb.Row> materials = db.query("SELECT * FROM rawMaterials ORDER BY name");
        // Each empty section gets a single dash row.
        if (materials.isEmpty()) rm.add(new DocRender.Row("—","—"));
        for (SkyDb.Row m : materials) rm.add(new DocRender.Row(m.s("name"), Fmt.numD(db.materialRemainingKg(m.id)) + Str.td("ui.kg")));
        d.add(rm);
        // Finished goods.
        d.add(new DocRender.Para(Str.td("document.finished.goods")).sz(12).b().col(DocRender.accent(activity)));
        DocRender.TableB pv = new DocRender.TableB(cols(Str.td("document.item"), 3.0, 0, Str.td("document.current.stock"), 1.5, 0)).font(10);
        List<SkyDb.Row> products = db.query("SELECT * FROM products ORDER BY nameUr");
        if (products.isEmpty()) pv.add(new DocRender.Row("—","—"));
        for (SkyDb.Row p : products) pv.add(new DocRender.Row(p.s("nameUr"), Fmt.numD(db.productStock(p.id))));
        d.add(pv);
        return d;
    }
    /**
     * Text version of stockSummaryDoc with both sections.
     */
    public static String stockSummaryText(MainActivity activity) {
        SkyDb db = activity.db;
        StringBuilder s = txtHead(activity, Str.td("document.stock"));
        s.append(Str.td("document.raw.material")).append("\n");
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) s.append("• ").append(m.s("name")).append(" — ").append(Fmt.numD(db.materialRemainingKg(m.id))).append(Str.td("ui.kg")).append("\n");
        s.append(Str.td("document.finished.goods")).append("\n");
        for (SkyDb.Row p : db.query("SELECT * FROM products ORDER BY nameUr")) s.append("• ").append(p.s("nameUr")).append(" — ").append(Fmt.numD(db.productStock(p.id))).append("\n");
        return s.toString();
    }

    // ───── Reorder report ─────
    // Rows from Reorder.rows: current stock, reorder level and suggested
    // quantity per item; raw materials are shown in kg.
    public static DocRender.Doc reorderDoc(MainActivity activity) {
        // Reorder report from Reorder.rows, one row per item with stock, level and suggested
        // quantity.
        DocRender.Doc d = new DocRender.Doc(); d.title = Str.td("p7.reorder"); d.fileBase = "reorder-report";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.item"), 2.2, 0, Str.td("document.current.stock"), 1.0, 0, Str.td("p7.level"), 1.0, 0, Str.td("p7.suggested"), 1.1, 0)).font(9.5f);
        List<Reorder.Row> rows = Reorder.rows(activity.db);
        if (rows.isEmpty()) tb.add(new DocRender.Row("—","—","—","—"));
        for (Reorder.Row r : rows) {
            // Product rows carry no unit suffix; material rows get the kg label on all three
            // figures.
            String u = r.product ? "" : Str.td("ui.kg");
            tb.add(new DocRender.Row(r.name, Fmt.numD(r.stock) + u, Fmt.numD(r.level) + u, Fmt.numD(r.suggested) + u));
        }
        d.add(tb);
        return d;
    }
    public static String reorderText(MainActivity activity) {
        StringBuilder s = txtHead(activity, Str.td("p7.reorder"));
        List<Reorder.Row> rows = Reorder.rows(activity.db);
        // An empty reorder list writes the empty-list message instead of nothing.
        if (rows.isEmpty()) s.append(Str.td("p7.reorder.empty")).append("\n");
        for (Reorder.Row r : rows) {
            String u = r.product ? "" : Str.td("ui.kg");
            s.append("• ").append(r.name).append(" — ").append(Fmt.numD(r.stock)).append(u)
                    .append(" / ").append(Str.td("p7.level")).append(": ").append(Fmt.numD(r.level)).append(u)
                    .append(" / ").append(Str.td("p7.suggested")).append(": ").append(Fmt.numD(r.suggested)).append(u).append("\n");
        }
        return s.toString();
    }

    /**
     * Print-ready document builders. Each document comes in two flavors: the
     * structured Doc for DocRender and a plain text copy. Pure composition; no DB writes.
     */

    // ════════════════════════════════════════════════════════════════════
    //  خراب شدہ مال — سٹاک رپورٹ
    // ════════════════════════════════════════════════════════════════════
    public static DocRender.Doc damagedDoc(MainActivity a) {
        // Damaged-stock report from Grns.damagedRows: item, quantity with unit, damage kind, GRN
        // number, date and reason.
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("p7.damaged");
        d.fileBase = "damaged-stock";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.TableB t = new DocRender.TableB(cols(
                Str.td("document.item"), 1.9, 0,
                Str.td("document.quantity"), 0.9, 0,
                Str.td("document.type"), 1.2, 0,
                "GRN", 0.8, 0,       // رسید نمبر
                Str.td("ui.date.2"), 0.9, 0,
                Str.td("document.reason"), 1.4, 0)).font(9f);
        List<Grns.DamageRow> rows = Grns.damagedRows(a, a.db);
        if (rows.isEmpty()) {
            // An empty report gets one six-dash row.
            t.add(new DocRender.Row("—", "—", "—", "—", "—", "—"));
        }
        for (Grns.DamageRow r : rows) {
            t.add(new DocRender.Row(r.itemName,
                    Fmt.numD(r.qty) + (r.unit.isEmpty() ? "" : " " + r.unit),
                    Grns.damageKindLabelDoc(r.kind), r.grnNo, D(r.date),
                    r.reason.isEmpty() ? "—" : r.reason));
        }
        d.add(t);
        return d;
    }

    public static String damagedText(MainActivity a) {
        StringBuilder sb = txtHead(a, Str.td("p7.damaged"));
        List<Grns.DamageRow> rows = Grns.damagedRows(a, a.db);
        if (rows.isEmpty()) {
            sb.append(Str.td("p7.damaged.empty")).append("\n");
        }
        for (Grns.DamageRow r : rows) {
            // Text lines use the row's raw date string, where the Doc formats it with D.
            sb.append("• ").append(r.itemName).append(" — ").append(Fmt.numD(r.qty))
              .append(r.unit.isEmpty() ? "" : " " + r.unit)
              .append(" • ").append(Grns.damageKindLabelDoc(r.kind))
              .append(" • ").append(r.grnNo).append(" • ").append(r.date)
              .append(r.reason.isEmpty() ? "" : " • " + r.reason).append("\n");
        }
        return sb.toString();
    }


    // ════════════════════════════════════════════════════════════════════
    //  Production documents
    // ════════════════════════════════════════════════════════════════════

    /** Batch production document: raw materials consumed, extra costs and totals. */
    public static DocRender.Doc batchDoc(MainActivity a, long batchId) {
        // Production batch sheet: product box, materials used, extra costs, and the cost totals. A
        // missing batch returns null.
        SkyDb db = a.db;
        SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?",
                String.valueOf(batchId));
        if (b == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "batch-" + batchId;
        d.meta(Str.td("document.date.2") + D(b.s("batchDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), b.s("productName"));
        kb.add(Str.td("document.date.2").trim(), D(b.s("batchDate")));
        if (!b.s("formulationLabel").isEmpty())
            kb.add(Str.td("document.production"), b.s("formulationLabel"));
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.6, 0,
                Str.td("document.quantity"), 0.95, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        // consume adds each material line's stored cost.
        double consume = 0;
        for (SkyDb.Row m : db.query(
                "SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            consume += m.d("costPkr");
            tb.add(new DocRender.Row(m.s("materialName"),
                    Fmt.numD(m.d("qtyUsedKg")),
                    N(m.d("costPkr"))));
        }
        d.add(tb);

        DocRender.Col[] cc = cols(
                Str.td("document.expense"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB at = new DocRender.TableB(cc).font(9.5f);
        double extra = 0;
        for (SkyDb.Row cst : db.query(
                "SELECT * FROM productionBatchCosts WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            extra += cst.d("amountPkr");
            at.add(new DocRender.Row(cst.s("headName"),
                    N(cst.d("amountPkr"))));
        }
        // The extra-cost table is always built but added only when the costs sum above zero.
        if (extra > 0) d.add(at);

        DocRender.Totals tot = new DocRender.Totals();
        // Consumption cost is materials plus extras plus allocated rent and machinery: 6000 + 500
        // + 300 + 200 gives 7000. Total cost and cost per bag come from the batch's stored
        // columns.
        tot.add(Str.td("document.total.consumption.cost"),
                M(consume + extra
                        + b.d("allocatedRentPkr")
                        + b.d("allocatedMachineryPkr")));
        tot.add(Str.td("document.total.cost"),
                M(b.d("totalCostPkr")));
        tot.addP(Str.td("ui.cost.per.good.bag"),
                M(b.d("costPerBagPkr")), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * Text version of batchDoc: materials, total cost and cost per bag, with no extra-cost lines.
     */
    public static String batchText(MainActivity a, long batchId) {
        SkyDb db = a.db;
        SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?",
                String.valueOf(batchId));
        if (b == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.production"));
        sb.append(b.s("productName")).append(" — ")
          .append(D(b.s("batchDate"))).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row m : db.query(
                "SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            sb.append("• ").append(m.s("materialName")).append(": ")
              .append(Fmt.numD(m.d("qtyUsedKg"))).append(" — ")
              .append(M(m.d("costPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost"))
          .append(M(b.d("totalCostPkr"))).append("\n");
        sb.append(Str.td("ui.cost.per.good.bag"))
          .append(M(b.d("costPerBagPkr"))).append("\n");
        return sb.toString();
    }

    /** Product BOM document: raw materials, extra costs and costing. */
    public static DocRender.Doc bomDoc(MainActivity a, long productId) {
        // Bill-of-materials sheet for a product: material lines, extra costs, materials cost and
        // total cost. A missing product returns null.
        SkyDb db = a.db;
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(productId));
        if (prod == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "bom-" + productId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), prod.s("nameUr"));
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.3, 0,
                Str.td("document.quantity"), 0.95, 0,
                Str.td("document.rate") + Ui.CUR + ")", 0.95, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.05, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        java.util.List<SkyDb.Row> ms = db.bomMaterials(productId);
        if (ms.isEmpty()) {
            tb.add(new DocRender.Row("—", "—", "—", "—"));
        }
        for (SkyDb.Row m : ms) {
            tb.add(new DocRender.Row(
                    m.s("materialName"),
                    Fmt.numD(m.d("qty")) + " " + m.s("qtyUnit"),
                    N(m.d("ratePkr")),
                    N(m.d("qty") * m.d("ratePkr"))));
        }
        d.add(tb);

        DocRender.Col[] cc = cols(
                Str.td("document.expense"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB at = new DocRender.TableB(cc).font(9.5f);
        // hadCosts gates the extra-cost table so an empty table is not printed.
        boolean hadCosts = false;
        for (SkyDb.Row cst : db.bomCosts(productId)) {
            at.add(new DocRender.Row(cst.s("name"),
                    N(cst.d("amountPkr"))));
            hadCosts = true;
        }
        if (hadCosts) d.add(at);

        DocRender.Totals tot = new DocRender.Totals();
        // The materials figure comes from db.bomMaterialsCost, not from the line amounts above.
        tot.add(Str.td("document.raw.material"),
                M(db.bomMaterialsCost(productId)));
        // Total cost is materials cost plus db.bomExtraCost.
        tot.addP(Str.td("document.total.cost"),
                M(db.bomMaterialsCost(productId) + db.bomExtraCost(productId)),
                DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * Text version of bomDoc, with the same line arithmetic and total.
     */
    public static String bomText(MainActivity a, long productId) {
        SkyDb db = a.db;
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(productId));
        if (prod == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.production") + " — "
                + prod.s("nameUr"));
        for (SkyDb.Row m : db.bomMaterials(productId)) {
            sb.append("• ").append(m.s("materialName")).append(": ")
              .append(Fmt.numD(m.d("qty"))).append(" ")
              .append(m.s("qtyUnit")).append(" × ")
              .append(M(m.d("ratePkr"))).append(" = ")
              .append(M(m.d("qty") * m.d("ratePkr"))).append("\n");
        }
        for (SkyDb.Row cst : db.bomCosts(productId)) {
            sb.append("• ").append(cst.s("name")).append(": ")
              .append(M(cst.d("amountPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost"))
          .append(M(db.bomMaterialsCost(productId) + db.bomExtraCost(productId)))
          .append("\n");
        return sb.toString();
    }


    /** Formulation card: one version's lines (Kg or Gram), costed at current material rates. */
    public static DocRender.Doc formulationDoc(MainActivity a, long versionId) {
        // Formulation card for one version, costed at today's per-kg material rates. A missing
        // version returns null; a missing product shows an em dash.
        SkyDb db = a.db;
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?",
                String.valueOf(versionId));
        if (v == null) return null;
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(v.l("productId")));
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.production");
        d.fileBase = "formulation-" + versionId;
        d.meta(Str.td("document.date.2") + D(v.s("effectiveFrom")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.item"), prod != null ? prod.s("nameUr") : "—");
        d.add(kb);

        DocRender.Col[] c = cols(
                Str.td("document.raw.material"), 2.5, 0,
                Str.td("document.quantity"), 1.0, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.1, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(9.5f);
        java.util.List<SkyDb.Row> ls = db.query(
                "SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                String.valueOf(versionId));
        if (ls.isEmpty()) tb.add(new DocRender.Row("—", "—", "—"));
        double cost = 0;                 // lines without a known rate count as 0
        for (SkyDb.Row l : ls) {
            // A negative rate from Journal.materialRatePerKg marks no known rate; such lines add 0
            // and print an em dash.
            double rate = Journal.materialRatePerKg(db, l.l("materialId"), null);
            boolean gram = "گرام".equals(l.s("unit"));
            // A line whose unit equals the literal on the line above is divided by 1000 before
            // costing at the per-kg rate; any other unit is costed as it stands. Thus 250 in that
            // unit at 400 per kg costs 100.
            double qtyKg = l.d("qtyPerUnit") / (gram ? 1000 : 1);
            double line = rate >= 0 ? qtyKg * rate : 0;
            cost += line;
            tb.add(new DocRender.Row(l.s("materialName"),
                    Fmt.numD(l.d("qtyPerUnit")) + " " + l.s("unit"),
                    rate >= 0 ? N(line) : "—"));
        }
        d.add(tb);

        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.total.cost"), M(cost), DocRender.accent(a));
        d.add(tot);
        if (!v.s("note").isEmpty()) {
            d.add(new DocRender.Para(Str.td("ui.note.2") + v.s("note"))
                    .sz(9.5f).col(DocRender.GREY));
        }
        return d;
    }

    /**
     * Text version of formulationDoc with the same rate and unit rules; lines without a rate omit
     * the amount.
     */
    public static String formulationText(MainActivity a, long versionId) {
        SkyDb db = a.db;
        SkyDb.Row v = db.one("SELECT * FROM formulationVersions WHERE id=?",
                String.valueOf(versionId));
        if (v == null) return "";
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(v.l("productId")));
        StringBuilder sb = txtHead(a, Str.td("document.production") + " — "
                + (prod != null ? prod.s("nameUr") : ""));
        double cost = 0;
        for (SkyDb.Row l : db.query(
                "SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id",
                String.valueOf(versionId))) {
            double rate = Journal.materialRatePerKg(db, l.l("materialId"), null);
            boolean gram = "گرام".equals(l.s("unit"));
            double qtyKg = l.d("qtyPerUnit") / (gram ? 1000 : 1);
            double line = rate >= 0 ? qtyKg * rate : 0;
            cost += line;
            sb.append("• ").append(l.s("materialName")).append(": ")
              .append(Fmt.numD(l.d("qtyPerUnit"))).append(" ")
              .append(l.s("unit"))
              .append(rate >= 0 ? " — " + M(line) : "")
              .append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.cost")).append(M(cost)).append("\n");
        return sb.toString();
    }

    // ════════════════════════════════════════════════════════════════════
    //  P&L / Balance Sheet / Trial Balance
    // ════════════════════════════════════════════════════════════════════

    public static DocRender.Doc plDoc(MainActivity a, Journal.PL pl, String label) {
        // Profit and loss from a precomputed Journal.PL; totals are read from it, not summed here.
        if (pl == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.profit");
        d.fileBase = "profit-loss";
        d.meta(Str.td("document.period.2") + label);
        DocRender.Col[] c = cols(
                Str.td("ui.description"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(10f);
        tb.add(new DocRender.Row(Str.td("document.net.sales"), N(pl.sales)));
        tb.add(new DocRender.Row(Str.td("document.cost.of.goods.sold.cogs"), N(pl.cogs)));
        tb.add(new DocRender.Row(Str.td("document.other.income"), N(pl.otherIncome)));
        // Each expense line prints its stored name and amount.
        for (SkyDb.Row e : pl.expenseLines) {
            tb.add(new DocRender.Row(e.s("name"), N(e.d("amount"))));
        }
        d.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.expense"), M(pl.expensesTotal));
        tot.addP(Str.td("document.profit"), M(pl.netProfit), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * Text version of plDoc; it prints net profit but no expenses-total line.
     */
    public static String plText(MainActivity a, Journal.PL pl, String label) {
        if (pl == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.profit") + " — " + label);
        sb.append(Str.td("document.net.sales")).append(M(pl.sales)).append("\n");
        sb.append(Str.td("document.cost.of.goods.sold.cogs")).append(M(pl.cogs)).append("\n");
        sb.append(Str.td("document.other.income")).append(M(pl.otherIncome)).append("\n");
        for (SkyDb.Row e : pl.expenseLines) {
            sb.append(e.s("name")).append(" — ")
              .append(M(e.d("amount"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.profit")).append(M(pl.netProfit)).append("\n");
        return sb.toString();
    }

    /**
     * Balance sheet from Journal.BS: an asset heading and indented rows, a liabilities heading and
     * indented rows, then unindented equity rows.
     */
    public static DocRender.Doc bsDoc(MainActivity a, Journal.BS bs, String label) {
        if (bs == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("ui.balance.sheet");
        d.fileBase = "balance-sheet";
        d.meta(Str.td("document.date.2") + label);
        DocRender.Col[] c = cols(
                Str.td("ui.description"), 3.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB tb = new DocRender.TableB(c).font(10f);
        tb.add(new DocRender.Row(Str.td("document.assets"), ""));
        for (SkyDb.Row r : bs.assets)
            tb.add(new DocRender.Row("  " + r.s("name"), N(r.d("amount"))));
        tb.add(new DocRender.Row(Str.td("document.liabilities"), ""));
        for (SkyDb.Row r : bs.liabs)
            tb.add(new DocRender.Row("  " + r.s("name"), N(r.d("amount"))));
        for (SkyDb.Row r : bs.equity)
            tb.add(new DocRender.Row(r.s("name"), N(r.d("amount"))));
        d.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.assets"), M(bs.totalAssets));
        // The second total combines liabilities and equity, to set against total assets.
        tot.addP(Str.td("document.liabilities"),
                M(bs.totalLiab + bs.totalEquity), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    /**
     * Text version of bsDoc; only total assets is printed at the end.
     */
    public static String bsText(MainActivity a, Journal.BS bs, String label) {
        if (bs == null) return "";
        StringBuilder sb = txtHead(a, Str.td("ui.balance.sheet") + " — " + label);
        sb.append(Str.td("document.assets")).append("\n");
        for (SkyDb.Row r : bs.assets)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        sb.append(Str.td("document.liabilities")).append("\n");
        for (SkyDb.Row r : bs.liabs)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        for (SkyDb.Row r : bs.equity)
            sb.append("• ").append(r.s("name")).append(" — ")
              .append(M(r.d("amount"))).append("\n");
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.assets"))
          .append(M(bs.totalAssets)).append("\n");
        return sb.toString();
    }

    /**
     * Trial balance from Journal.TB; zero or negative sides print an em dash.
     */
    public static DocRender.Doc tbDoc(MainActivity a, Journal.TB tb, String label) {
        if (tb == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.account");
        d.fileBase = "trial-balance";
        d.meta(Str.td("document.date.2") + label);
        DocRender.Col[] c = cols(
                Str.td("document.account"), 2.5, 0,
                Str.td("document.debit.2"), 1.0, 0,
                Str.td("document.credit.2"), 1.0, 0);
        DocRender.TableB tbl = new DocRender.TableB(c).font(9.5f);
        for (SkyDb.Row r : tb.rows) {
            tbl.add(new DocRender.Row(r.s("name"),
                    r.d("dr") > 0 ? N(r.d("dr")) : "—",
                    r.d("cr") > 0 ? N(r.d("cr")) : "—"));
        }
        d.add(tbl);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.debit"), M(tb.totalDr));
        tot.addP(Str.td("document.total.credit"), M(tb.totalCr), DocRender.accent(a));
        d.add(tot);
        return d;
    }


    /**
     * Document builders. Most documents come in two forms: a structured {@link DocRender.Doc}
     * and a plain-text version. Builders return null or "" where there is nothing to show.
     */

    /** Account balances as plain text, followed by the debit and credit totals. */
    public static String tbText(MainActivity ma, Journal.TB tb, String title) {
        // Prints each account's debit when positive, otherwise its credit, without saying which
        // side it is.
        if (tb == null) return "";
        StringBuilder s = txtHead(ma, Str.td("document.account") + " — " + title);
        for (SkyDb.Row r : tb.rows)
            s.append("• ").append(r.s("name")).append(" — ")
                    .append(M(r.d(r.d("dr") > 0 ? "dr" : "cr"))).append("\n");
        s.append("━━━━━━━━━━━━━━━\n");
        s.append(Str.td("document.total.debit")).append(M(tb.totalDr)).append("\n");
        s.append(Str.td("document.total.credit")).append(M(tb.totalCr)).append("\n");
        return s.toString();
    }

    /** Account statement. */
    public static String ledgerText(MainActivity ma, String accountName,
                                    List<String[]> rows, String balance) {
        // Rows are expected as date, description, debit, credit and balance; debit and credit
        // cells equal to "—" are skipped.
        StringBuilder s = txtHead(ma, Str.td("document.account.statement") + " — " + accountName);
        if (rows != null) for (String[] r : rows) {
            s.append(r[0]).append(" — ").append(r[1]);
            if (!"—".equals(r[2])) s.append(" — ").append(r[2]);
            if (!"—".equals(r[3])) s.append(" — ").append(r[3]);
            s.append(" — ").append(r[4]).append("\n");
        }
        // The balance string is printed as given, only when non-empty.
        if (balance != null && !balance.isEmpty())
            s.append(Str.td("document.balance.2")).append(balance).append("\n");
        return s.toString();
    }

    /** Account statement. */
    public static Doc ledgerDoc(MainActivity ma, String accountName,
                                List<String[]> rows, String balance) {
        // Doc version of ledgerText: the first five cells of each row are copied into a fixed
        // five-column table.
        Doc doc = new Doc();
        doc.title = Str.td("document.account.statement");
        doc.fileBase = "ledger";
        doc.meta(Str.td("document.account") + accountName);
        Col[] cols = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.2, 0,
                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0);
        TableB t = new TableB(cols).font(9.5f);
        if (rows == null || rows.isEmpty())
            t.add(new Row(new String[]{"—", Str.td("document.no.data"), "—", "—", "—"}));
        else for (String[] r : rows)
            t.add(new Row(new String[]{r[0], r[1], r[2], r[3], r[4]}));
        doc.add(t);
        // The balance card appears only for a non-empty balance string, which is shown unchanged.
        if (balance != null && !balance.isEmpty()) {
            Totals tot = new Totals();
            tot.addP(Str.td("document.balance.2"), balance, accent(ma));
            doc.add(tot);
        }
        return doc;
    }

    /** Worker card as plain text. */
    public static String cpCardText(MainActivity ma, long workerId) {
        // Worker card text from Contractor.worker, followed by Contractor.cardPayload; "" when the
        // worker is missing.
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return "";
        StringBuilder s = txtHead(ma, Str.t("cp.card"));
        s.append(w.s("name")).append("\n");
        if (!w.s("phone").isEmpty()) s.append(Str.t("cp.phone")).append(": ").append(w.s("phone")).append("\n");
        if (!w.s("skill").isEmpty()) s.append(Str.t("cp.skill")).append(": ").append(w.s("skill")).append("\n");
        s.append(Str.t("cp.daily.wage")).append(": ").append(M(w.d("dailyWagePkr"))).append("\n");
        s.append(Contractor.cardPayload(db, workerId)).append("\n");
        return s.toString();
    }

    /** Worker card: name, contact details and daily wage, with the card payload below. */
    public static Doc cpCardDoc(MainActivity ma, long workerId) {
        // Worker card Doc; phone, ID number and skill lines appear only when filled in.
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return null;
        Doc doc = new Doc();
        doc.title = Str.t("cp.card");
        doc.fileBase = "worker-card-" + workerId;
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        KeyBox kv = new KeyBox();
        kv.add(Str.t("cp.name"), w.s("name"));
        if (!w.s("phone").isEmpty()) kv.add(Str.t("cp.phone"), w.s("phone"));
        if (!w.s("cnic").isEmpty()) kv.add(Str.t("cp.cnic"), w.s("cnic"));
        if (!w.s("skill").isEmpty()) kv.add(Str.t("cp.skill"), w.s("skill"));
        kv.add(Str.t("cp.daily.wage"), M(w.d("dailyWagePkr")));
        doc.add(kv);
        // The card payload goes in a small grey paragraph under the box.
        doc.add(new Para(Contractor.cardPayload(db, workerId)).sz(8).col(GREY));
        return doc;
    }

    /** A worker's khata as plain text, with a running balance per line. */
    public static String cpKhataText(MainActivity ma, long workerId) {
        // Khata text, one line per Contractor.khata line with its balance; the closing balance is
        // shown unsigned.
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return "";
        Contractor.Khata k = Contractor.khata(db, workerId);
        StringBuilder s = txtHead(ma, Str.t("cp.khata") + " — " + w.s("name"));
        for (Contractor.KhataLine ln : k.lines) {
            s.append(D(ln.date)).append(" — ").append(dash(ln.desc));
            // Debit and credit amounts are appended only when positive.
            if (ln.debit > 0) s.append(" — ").append(M(ln.debit));
            if (ln.credit > 0) s.append(" — ").append(M(ln.credit));
            s.append(" — ").append(M(ln.balance)).append("\n");
        }
        s.append("━━━━━━━━━━━━━━━\n");
        s.append(Str.t("cp.balance")).append(": ").append(M(Math.abs(k.balance))).append("\n");
        return s.toString();
    }

    /**
     * Khata Doc using the same lines as the text version.
     */
    public static Doc cpKhataDoc(MainActivity ma, long workerId) {
        SkyDb db = ma.db;
        SkyDb.Row w = Contractor.worker(db, workerId);
        if (w == null) return null;
        Contractor.Khata k = Contractor.khata(db, workerId);
        Doc doc = new Doc();
        doc.title = Str.t("cp.khata");
        doc.fileBase = "cp-khata-" + workerId;
        doc.meta(Str.td("document.worker.2") + w.s("name"));
        Col[] cols = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.3, 0,
                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0);
        TableB t = new TableB(cols).font(9.5f);
        if (k.lines.isEmpty()) t.add(new Row(new String[]{"—", Str.td("document.no.entries.yet"), "—", "—", "—"}));
        for (Contractor.KhataLine ln : k.lines) {
            t.add(new Row(new String[]{D(ln.date), dash(ln.desc),
                    ln.debit > 0 ? N(ln.debit) : "—",
                    ln.credit > 0 ? N(ln.credit) : "—",
                    N(ln.balance)}));
        }
        doc.add(t);
        Totals tot = new Totals();
        // The total is earnings plus extras from the khata, and the balance is shown as an
        // absolute value.
        tot.add(Str.t("cp.total"), M(k.earned + k.extras));
        tot.addP(Str.t("cp.balance"), M(Math.abs(k.balance)), accent(ma));
        doc.add(tot);
        return doc;
    }

    /** Purchase order as plain text. */
    public static String poText(MainActivity ma, long poId) {
        // Purchase order text; the supplier name comes from a LEFT JOIN alias so the order row is
        // found even without a supplier row.
        SkyDb db = ma.db;
        SkyDb.Row r = db.one("SELECT o.*, s.name AS sname FROM purchaseOrders o "
                + "LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?", String.valueOf(poId));
        if (r == null) return "";
        StringBuilder s = new StringBuilder();
        s.append(Str.td("v310.po.no")).append(poId).append("\n");
        s.append(Str.td("ui.supplier")).append(": ").append(r.s("sname")).append("\n");
        for (SkyDb.Row li : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(poId)))
            s.append("• ").append(li.s("itemName")).append(" — ")
                .append(Fmt.numD(li.d("qtyValue"))).append(" ").append(li.s("qtyUnit"))
                .append(" = ").append(Fmt.moneyD(li.d("lineTotal"))).append("\n");
        s.append(Str.td("ui.total.amount.2")).append(M(r.d("totalPkr")));
        return s.toString();
    }

    /** Purchase order: supplier and status, an item table, the total and any note. */
    public static Doc poDoc(MainActivity ma, long poId) {
        // Purchase order Doc, built from the same joined query as poText; a missing PO returns
        // null.
        SkyDb db = ma.db;
        SkyDb.Row r = db.one("SELECT o.*, s.name AS sname FROM purchaseOrders o "
                + "LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?", String.valueOf(poId));
        if (r == null) return null;
        Doc doc = new Doc();
        doc.title = Str.td("v310.po.title");
        doc.fileBase = "po-" + poId;
        doc.meta(Str.td("v310.po.no") + poId);
        doc.meta(Str.td("document.date.2") + D(r.s("orderDate")));
        KeyBox kv = new KeyBox();
        kv.add(Str.td("ui.supplier"), r.s("sname"));
        kv.add(Str.td("document.status.2"),
                Str.td("open".equals(r.s("status")) ? "v310.po.status.open" : "v310.po.status.closed"));
        doc.add(kv);
        Col[] cols = cols("#", 0.4, 0, Str.td("document.item"), 2.2, 0,
                Str.td("document.quantity"), 0.9, 0, Str.td("document.unit.price"), 1.1, 0, Str.td("ui.amount.4"), 1.1, 0);
        TableB t = new TableB(cols).font(10f);
        int n = 0;
        for (SkyDb.Row li : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(poId))) {
            n++;
            t.add(new Row(new String[]{String.valueOf(n), li.s("itemName"),
                    Fmt.numD(li.d("qtyValue")) + " " + li.s("qtyUnit"),
                    N(li.d("pricePerUnit")), N(li.d("lineTotal"))}));
        }
        // A PO without items shows one no-items row.
        if (n == 0) t.add(new Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
        doc.add(t);
        Totals tot = new Totals();
        tot.addB(Str.td("ui.amount.6"), M(r.d("totalPkr")));
        doc.add(tot);
        if (!r.s("note").isEmpty()) doc.add(new Para(Str.td("ui.note.2") + r.s("note")));
        return doc;
    }

    /** A Doc of one paragraph per line, or a "no data" note when there are none. */
    public static Doc cpReportDoc(MainActivity ma, String title, List<String> lines) {
        // One paragraph per line; null or empty input gives a single no-data paragraph instead.
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = "cp-report";
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        if (lines == null || lines.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        for (String l : lines) doc.add(new Para(l).sz(10.5f));
        return doc;
    }

    /** Plain text: title, a separator line, then one line each. */
    public static String cpReportText(String title, List<String> lines) {
        // Null lines leave just the title and separator.
        StringBuilder s = new StringBuilder();
        s.append(title).append("\n");
        s.append("━━━━━━━━━━━━━━━\n");
        if (lines != null) for (String l : lines) s.append(l).append("\n");
        return s.toString();
    }

    /** A Doc of one paragraph per line, saved under the given file base. */
    public static Doc linesDoc(MainActivity ma, String title, String fileBase, List<String> lines) {
        // Same as cpReportDoc but with the caller's file base.
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = fileBase;
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        if (lines == null || lines.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        for (String l : lines) doc.add(new Para(l).sz(10.5f));
        return doc;
    }

    /**
     * Same output as cpReportText.
     */
    public static String linesText(String title, List<String> lines) { return cpReportText(title, lines); }

    /** Generic table → Doc from a header row plus string rows. */
    public static Doc tableDoc(MainActivity ma, String title, String fileBase,
                               String[] header, List<String[]> rows) {
        // Generic table with equal columns, except the first when there are more than two.
        Doc doc = new Doc();
        doc.title = title;
        doc.fileBase = fileBase;
        doc.meta(Str.td("document.date.2") + D(SkyDb.today()));
        // A missing header or empty row list gives the no-data paragraph instead of an empty
        // table.
        if (header == null || header.length == 0 || rows == null || rows.isEmpty()) {
            doc.add(new Para(Str.td("document.no.data")).sz(11).col(GREY));
            return doc;
        }
        Object[] a = new Object[header.length * 3];
        for (int i = 0; i < header.length; i++) {
            a[i * 3] = header[i];
            // With more than two columns the first one is made wider.
            a[i * 3 + 1] = i == 0 && header.length > 2 ? 1.6f : 1f;
            a[i * 3 + 2] = 0;
        }
        TableB t = new TableB(cols(a)).font(header.length > 5 ? 9f : 9.5f);
        // Rows are added exactly as given; the caller keeps their width equal to the header's.
        for (String[] r : rows) t.add(new Row(r));
        doc.add(t);
        return doc;
    }

    /** Payslip text. */
    public static String cpPayslipText(MainActivity ma, SkyDb.Row s) {
        // Payslip text with raw date and status strings; "" for a null row.
        if (s == null) return "";
        SkyDb db = ma.db;
        StringBuilder t = new StringBuilder();
        t.append(Str.t("cp.payslip")).append(" — ").append(Contractor.workerName(db, s.l("workerId"))).append("\n");
        t.append(s.s("fromDate")).append(" – ").append(s.s("toDate"))
                .append(" • ").append(s.s("status")).append("\n");
        t.append(Str.t("cp.gross")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("grossPkr"))).append("\n");
        t.append(Str.t("cp.deduction")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("dedPkr"))).append("\n");
        t.append(Str.t("cp.net")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("netPkr"))).append("\n");
        t.append(Str.t("cp.paid")).append(": ").append(Ui.CUR).append(" ").append(Ui.money(s.d("paidPkr"))).append("\n");
        return t.toString();
    }

    /**
     * Payslip Doc: gross, an optional deduction, paid, and the highlighted net.
     */
    public static Doc cpPayslipDoc(MainActivity ma, SkyDb.Row s) {
        if (s == null) return null;
        SkyDb db = ma.db;
        Doc doc = new Doc();
        doc.title = Str.t("cp.payslip");
        doc.fileBase = "payslip-" + s.id;
        doc.meta(Str.td("document.date.2") + D(s.s("fromDate")) + " — " + D(s.s("toDate")));
        KeyBox kv = new KeyBox();
        kv.add(Str.t("cp.name"), Contractor.workerName(db, s.l("workerId")));
        kv.add(Str.t("cp.date"), D(s.s("fromDate")) + " — " + D(s.s("toDate")));
        if (!s.s("status").isEmpty()) kv.add(Str.t("cp.status"), s.s("status"));
        doc.add(kv);
        Totals tot = new Totals();
        tot.add(Str.t("cp.gross"), M(s.d("grossPkr")));
        if (s.d("dedPkr") > 0) tot.add(Str.t("cp.deduction"), M(s.d("dedPkr")));
        tot.add(Str.t("cp.paid"), M(s.d("paidPkr")));
        tot.addP(Str.t("cp.net"), M(s.d("netPkr")), accent(ma));
        doc.add(tot);
        return doc;
    }

    /** Measurement list: one measure (id > 0) or all of them, newest first, with a total for the full list. */
    public static Doc cpMeasureDoc(MainActivity ma, long measureId) {
        // With measureId above 0 one measure is listed, otherwise every measure, newest date
        // first. Each measure takes two lines, and the full list ends with a total.
        SkyDb db = ma.db;
        List<String> lines = new ArrayList<>();
        List<SkyDb.Row> ms = measureId > 0
                ? db.query("SELECT * FROM cpMeasures WHERE id=?", String.valueOf(measureId))
                : db.query("SELECT * FROM cpMeasures ORDER BY measureDate DESC, id DESC");
        double total = 0;
        for (SkyDb.Row mm : ms) {
            SkyDb.Row pr = mm.l("projectId") > 0
                    ? db.one("SELECT * FROM cpProjects WHERE id=?", String.valueOf(mm.l("projectId"))) : null;
            lines.add(D(mm.s("measureDate")) + " — " + mm.s("description"));
            lines.add((pr == null ? "" : pr.s("name") + " • ")
                    + Fmt.numD(mm.d("qty")) + " " + mm.s("unitId")
                    + " @ " + M(mm.d("rate")) + " = " + M(mm.d("amountPkr")));
            total += mm.d("amountPkr");
        }
        // The total line is added only for the full list and only when it has entries.
        if (measureId <= 0 && !lines.isEmpty()) lines.add(Str.td("ui.total.3") + M(total));
        return linesDoc(ma, Str.td("cp.measures"), "cp-measures", lines);
    }

    /**
     * Rebuilds the text from the Doc's paragraphs, so an empty list yields the no-data text as its
     * only line.
     */
    public static String cpMeasureText(MainActivity ma, long measureId) {
        Doc d = cpMeasureDoc(ma, measureId);
        List<String> lines = new ArrayList<>();
        for (Block b : d.blocks) if (b instanceof Para) lines.add(((Para) b).text);
        return linesText(Str.t("cp.measures"), lines);
    }

    /** Statement entry: date, description and debit/credit amounts. */
    static class Ev {
        /**
         * opening marks the opening-balance row, which partyEvents' sort places first on its date.
         */
        boolean opening;
        /**
         * date is the raw stored string that sorting compares and D formats.
         */
        String date;
        String desc;
        /**
         * debit and credit are both non-negative; a row normally fills one side, and running
         * balances add debit minus credit.
         */
        double debit;
        double credit;

        Ev(String date, String desc, double debit, double credit) {
            this.date = date;
            this.desc = desc;
            this.debit = debit;
            this.credit = credit;
        }
    }
}
