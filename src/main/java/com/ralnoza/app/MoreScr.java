package com.ralnoza.app;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoza.app.aiagent.ui.AgentChatScr;

/**
 * The "All menu" surface: one rounded card per group, rows separated by 1px
 * dividers. Rows use 20dp icons tinted Fluent neutral with a 16dp chevron trailing;
 * group heads are 16sp bold labels at the top of their card.
 */
public class MoreScr {
    // Row builders inject rows into the CURRENT card (see beginCard) instead of each
    // row owning a card of its own.
    private static LinearLayout curCard;
    /** The page the current card is added to when it is flushed. */
    private static LinearLayout curPage;
    /** True while the current card carries an inline label — guards empty auto-close. */
    private static boolean curTitled;

    /** Begin a new card. Any active card is finalised first so each section keeps its
     *  own rounded edges; a non-null label is added as the card's heading. */
    private static void beginCard(MainActivity a, LinearLayout page, String label) {
        // The previous card must be flushed before curCard is replaced, or it is lost without ever
        // being added to the page. Flushing also lets an empty section drop out before the next
        // one starts.
        flushCard();                       // finalise the previous section
        curCard = Ui.col(a);
        curCard.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, a));
        curCard.setElevation(Ui.dp(a, 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
        curCard.setLayoutParams(cp);
        curPage = page;
        // This flag must match whether a heading is added below, because flushCard and addCardRow
        // subtract one child for the heading when it is set.
        curTitled = label != null;
        if (label != null) {
            TextView tv = Ui.text(a, label, 16, Ui.INK, true);
            tv.setPadding(Ui.dp(a,12), Ui.dp(a,12), Ui.dp(a,12), Ui.dp(a,2));
            curCard.addView(tv);
        }
    }

    /** Close the active card: add it to the page ONLY if it gained content. Empty
     *  sections (a label but no rows) are dropped entirely. */
    private static void flushCard() {
        // The heading counts as a child, so a titled card needs at least 2 children and an
        // untitled one at least 1. A group whose rows were all filtered out by role or module is
        // therefore dropped, heading and all. Only curCard is cleared; curPage and curTitled keep
        // their old values until the next beginCard.
        if (curCard != null && curPage != null
                && curCard.getChildCount() > (curTitled ? 1 : 0)) curPage.addView(curCard);
        curCard = null;
    }

    /** Single neutral row colour family for every group-menu row. */
    private static int fluentRowColor(){ return Ui.DARK? Ui.FLUENT_NEUTRAL_LIGHT : Ui.FLUENT_NEUTRAL_DARK; }

    /** 1px Fluent divider drawn between rows. */
    private static View menuDivider(MainActivity a){
        View d = new View(a); d.setBackgroundColor(Ui.DIVIDER);
        // At low densities dp(1) can round to 0, so the height is clamped to at least 1px to keep
        // the divider visible.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(a,1)));
        lp.setMargins(Ui.dp(a,12), 0, Ui.dp(a,12), 0); d.setLayoutParams(lp); return d;
    }

    /** Inject a row into the current card. A row arriving with no active card opens one
     *  so it never disappears; 1px dividers separate every row. */
    private static void addCardRow(MainActivity a, LinearLayout page, View row){
        // This path is taken after a flushCard with no new group, such as the rows that follow the
        // Special systems button. Such rows land in a fresh untitled card.
        if(curCard == null) beginCard(a, page, null);
        // A divider goes only between rows, never between the heading and the first row. Children
        // added directly, such as the language button, count as rows here.
        if(curCard.getChildCount() > (curTitled ? 1 : 0)) curCard.addView(menuDivider(a)); // space between lines
        curCard.addView(row);
    }

    /** Base list row for every group-menu row: 20dp start icon in the neutral tint,
     *  single-line label (+ optional 12sp subtitle), and a trailing 16dp chevron. */
    private static LinearLayout menuRowBase(MainActivity a, int glyph, String label, String sub, boolean subtitles){
        LinearLayout row = Ui.row(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a,12), Ui.dp(a,6), Ui.dp(a,12), Ui.dp(a,6));
        row.setMinimumHeight(Ui.dp(a,48));
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ico gi = Ico.of(a, glyph, 20, fluentRowColor()); row.addView(gi);
        TextView tv = Ui.text(a,label,15,Ui.INK,false); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
        // The subtitle is shown only when subtitles is true. addItem and addItemG pass false, so
        // their sub text is never displayed; only addItemD and the web row show one.
        if(subtitles && sub != null && !sub.isEmpty()){
            // Label (1 line) stacked over a 12sp grey subtitle truncated to 2 lines.
            LinearLayout txt = Ui.col(a); LinearLayout.LayoutParams lp = Ui.lpW(1f);
            lp.setMargins(Ui.dp(a,12),0,Ui.dp(a,8),0); txt.setLayoutParams(lp); txt.addView(tv);
            TextView st = Ui.text(a,sub,12,Ui.GREY,false); st.setSingleLine(false); st.setMaxLines(2);
            st.setEllipsize(TextUtils.TruncateAt.END); txt.addView(st); row.addView(txt);
        }else{
            LinearLayout.LayoutParams lp = Ui.lpW(1f); lp.setMargins(Ui.dp(a,12),0,Ui.dp(a,8),0); tv.setLayoutParams(lp); row.addView(tv);
        }
        row.addView(Ico.of(a, 37, 16, Ui.FLUENT_BLUE));
        row.setClickable(true); return row;
    }

    /**
     * The card state is static, so building this screen is not re-entrant. Every card opened here
     * is added to the page only by a later beginCard or by the final flushCard.
     */
    public static View create(MainActivity a) {
        a.setHelpKey("menu");                      // contextual Help for this module
        LinearLayout page = Ui.page(a);
        page.addView(Ui.firmHeader(a));  // firm name above the menu

        // Label-less card for the plugin entries at the top; sections open their own.
        beginCard(a, page, null);
        if(Parts.on(a,"homeAgent")) addItem(a, page, 1, Str.t("ha.menu.entry"), Str.t("ha.menu.entry.sub"), HomeAgentScr::create); // Home Agent
        if(Parts.on(a,"brain"))   addItem(a, page, 31, Str.t("brain.title"), Str.t("brain.menu.sub"), BrainScr::create);
        if(Parts.on(a,"llmAgent")) addItem(a, page, 31, Str.t("aiagent.title"), Str.t("aiagent.menu.sub"), AgentChatScr::create);
        // One front door for the admin-controlled Special systems.
        if(Parts.anySpecialOn(a)){ flushCard(); { Button special = Ui.bigButton(a, Str.t("vf.special.systems"), Ui.BLUE);
            special.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ a.push(SpecialScr::create);} });
            page.addView(special); } }

        // ----- group: My Business (daily selling + everyday operations) -----
        groupHead(a, page, Str.t("v3121.my.business"));

        // -------- Sale accordion --------
        if((Roles.can(a,3)||Roles.can(a,11)||Roles.can(a,5)
           ||Roles.can(a,10)||Roles.can(a,9)||Roles.can(a,8))
           && accordionHead(a, page, "sale", Str.t("ui.sale.2"))){
            addItemG(a, page, 3, 8, Str.t("ui.sale.invoice.2"), Str.t("ui.sale.bills"), BillsScr::create);
            addItemG(a, page, 5, 14, Str.t("ui.payment.in.2"), Str.t("ui.pick.a.customer.to.record"), PartiesScr::create);
            if(Profile.moduleOn(a,"returns")) addItemG(a, page, 10, 15, Str.t("ui.sale.return.credit.note"), Str.t("ui.returns.sale.and.purchase"), ReturnsScr::create);
            if(Profile.moduleOn(a,"estimates")) addItemG(a, page, 9, 24, Str.t("ui.estimate.quotation.2"), Str.t("ui.create.share.and.convert.to"), EstimatesScr::create);
            if(Profile.moduleOn(a,"orders")) addItemG(a, page, 8, 20, Str.t("ui.sale.order.order.book"), Str.t("ui.pending.orders.delivery.bills"), OrdersScr::create);
            // Challans sit in the Sale group, gated by the orders module.
            if(Profile.moduleOn(a,"orders")) addItemG(a, page, 8, 19, Str.t("challan.menu"), Str.t("challan.menu.sub"), ChallansScr::create);
            if(Profile.moduleOn(a,"deliveryNote")) addItemG(a, page, 3, 19, Str.t("ui.delivery.note.2"), Str.t("ui.make.and.share.delivery.notes"), BillsScr::create);
        }

        // -------- POS quick bill --------
        if(Parts.on(a,"pos")) addItemG(a, page, 4, 19, Str.t("ui.quick.bill.pos.2"), Str.t("ui.fast.one.screen.counter.billing"), PosScr::create);

        // -------- Recent transactions --------
        addItemG(a, page, 11, 18, Str.t("ui.recent.transactions.2"), Str.t("ui.every.entry.in.one.list.2"), HomeScr::create);

        // -------- Purchase accordion --------
        if((Roles.can(a,12)||Roles.can(a,13)||(Profile.moduleOn(a,"returns")&&Roles.can(a,10)))
           && accordionHead(a, page, "purchase", Str.t("ui.purchase.5"))){
            addItemG(a, page, 12, 19, Str.t("ui.purchase.bills.2"), Str.t("ui.purchase.bills.from.suppliers"), PurchasesScr::create);
            addItemG(a, page, 13, 15, Str.t("ui.payment.out.3"), Str.t("ui.pick.a.supplier.to.record"), PartiesScr::create);
            if(Profile.moduleOn(a,"returns")) addItemG(a, page, 10, 19, Str.t("ui.purchase.return.debit.note"), Str.t("ui.returns.purchase.and.sale"), ReturnsScr::create);
            addItemG(a, page, 12, 20, Str.t("ui.purchase.order.2"), Str.t("ui.supplier.orders.are.recorded.as"), PurchaseOrdersScr::create);
            addItemG(a, page, 12, 19, Str.t("grn.menu"), Str.t("grn.menu.sub"), GrnsScr::create);
        }

        // -------- Other Expense --------
        addItemG(a, page, 18, 12, Str.t("ui.expenses.2"), Str.t("ui.monthly.business.expenses"), ExpensesScr::create);
        // -------- Other Income --------
        if(Profile.moduleOn(a,"otherIncome")) addItemG(a, page, 19, 11, Str.t("ui.other.income.2"), Str.t("ui.income.besides.sales.counts.into"), OtherIncomeScr::create);

        // Online Store panel.
        if(Parts.on(a,"store") && accordionHead(a, page, "store", Str.t("v314.store.title"))){
            addItem(a, page, 2, L.t("ڈیش بورڈ","Dashboard"), Str.t("v314.store.sub"), OnlineStoreScr::create);
            addItem(a, page, 3, Str.t("vf.manage.items"), Str.t("v314.store.products"), OnlineStoreScr::create);
            addItem(a, page, 21, Str.t("vf.manage.orders"), Str.t("ui.pending.orders.delivery.bills"), OrdersScr::create);
            addItem(a, page, 33, Str.t("vf.store.reports"), Str.t("v314.store.sub"), StoreReportsScr::create);
        }

        addItemG(a, page, 21, 11, Str.t("ui.reports.2"), Str.t("ui.sales.aging.statements.stock.profit"), ReportsScr::create);
        // Loyalty points customer ledger.
        addItemG(a, page, 1, 31, Str.t("v3121.loyalty.points"), Str.t("v3121.loyalty.ledger"), LoyaltyScr::create);
        if(Profile.moduleOn(a,"fixedAssets")) addItemG(a, page, 20, 10, Str.t("v3121.fa.title"), Str.t("v3121.fa.book.value"), FixedAssetsScr::create);

        // ----- group: Parties (single unified directory) -----
        if(Roles.can(a,1)){
            groupHead(a, page, Str.t("ui.parties.2"));
            addItem(a, page, 7, Str.t("ui.parties.2"), Str.t("ui.customers.suppliers.balances.ledgers.payments"), PartiesScr::create);
        }

        // ----- group: Stock & Production -----
        groupHead(a, page, Str.t("ui.stock.production"));
        // The whole stock block is skipped when stock is not maintained. The Items rows below
        // still appear in this card.
        if(Profile.stockMaintenance(a)){ // stock views only when stock is maintained
            addItemG(a, page, 14, 3, Str.t("ui.stock.production"), Str.t("ui.materials.finished.stock.manufacturing"), StockScr::create);
            addItemG(a, page, 16, 16, Str.t("ui.stock.by.location"), Str.t("ui.factory.godown.shop.stock.split"), LocationsScr::create);
            addItemG(a, page, 16, 21, Str.t("ui.stock.transfer.2"), Str.t("ui.move.stock.between.locations.register"), TransfersScr::create);
            addItemG(a, page, 16, 35, Str.t("ui.stock.by.batch.lot"), Str.t("ui.batch.numbers.expiry.reference.list"), BatchScr::create);
            addItemG(a, page, 20, 7, Str.t("v314.pt.title"), Str.t("v314.pt.sub"), PartyTransferScr::create);
            addItemG(a, page, 14, 25, Str.t("v314.jw.title"), Str.t("v314.jw.sub"), JobWorkScr::create);
        }
        addItemG(a, page, 6, 18, Str.t("ui.items.materials"), Str.t("ui.product.and.raw.material.lists"), ItemsScr::create);
        if(Parts.on(a,"priceLists")) addItemG(a, page, 6, 18, Str.t("pl.title"), Str.t("pl.menu.sub"), PriceListsScr::create);
        // ----- group: Labour & Expenses -----
        if(Roles.can(a,17)||Roles.can(a,18)||Roles.can(a,19)) groupHead(a, page, Str.t("ui.labour.expenses"));
        addItemG(a, page, 17, 7, Str.t("ui.labour.2"), Str.t("ui.workers.weekly.cards.payments"), LabourScr::create);
        addItemG(a, page, 18, 12, Str.t("ui.expenses.2"), Str.t("ui.monthly.business.expenses"), ExpensesScr::create);
        if(Profile.moduleOn(a,"otherIncome")) addItemG(a, page, 19, 11, Str.t("ui.other.income.2"), Str.t("ui.income.besides.sales.counts.into"), OtherIncomeScr::create);

        // ----- group: Accounting & Finance -----
        if(Roles.can(a,20)||Roles.can(a,23)||Roles.can(a,21)) groupHead(a, page, Str.t("ui.accounting"));
        addItemG(a, page, 20, 10, Str.t("ui.accounting"), Str.t("ui.chart.of.accounts.journal.general"), AccountingScr::create);
        // -------- Cheque Register, subtitled with the open cheques count and total --------
        if(Roles.can(a,23)){
            // COUNT(*) comes back through the same double-returning sum call and is narrowed to a
            // whole count.
            long openCq = (long) a.db.sum("SELECT COUNT(*) FROM cheques WHERE status='open'");
            double openCqTot = a.db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cheques WHERE status='open'");
            // The count and total appear only when open cheques exist. With none, the static
            // subtitle is shown.
            addItemD(a, page, 19, Str.t("ui.cheque.register"), openCq>0 ?
                    L.t(Str.t("ui.open.cheques.2")+openCq+Str.t("ui.total.2")+Ui.CUR+" "+Ui.money(openCqTot), "Open cheques: "+openCq) : Str.t("ui.received.issued.cheques.register.only"),
                    ChequesScr::create);
        }
        addItemG(a, page, 21, 11, Str.t("ui.financial.reports.2"), Str.t("ui.p.l.balance.sheet.cash"), FinReportsScr::create);

        // ----- group: Reports -----
        if(Roles.can(a,21)) groupHead(a, page, Str.t("ui.reports.analysis.2"));
        addItemG(a, page, 21, 11, Str.t("ui.reports.2"), Str.t("ui.sales.aging.statements.stock.profit"), ReportsScr::create);
        addItemG(a, page, 21, 10, Str.t("ui.net.profit.3"), Str.t("ui.monthly.profit.and.csv.export"), ProfitScr::create);
        // -------- Analysis registers --------
        addItemG(a, page, 21, 38, Str.t("ui.analysis.registers.2"), Str.t("ui.rate.impact.party.profit.bi.2"), AnalysisScr::create);

        // ----- group: Cash & Bank -----
        if(Roles.can(a,22)) groupHead(a, page, Str.t("ui.cash.bank"));
        addItemG(a, page, 22, 13, Str.t("ui.bank.accounts"), Str.t("ui.bank.balances.and.accounts"), BankScr::create);
        addItemG(a, page, 22, 12, Str.t("ui.cash.in.hand.2"), Str.t("ui.cash.balance.detail"), BankScr::create);
        if(Roles.can(a,23)) addItem(a, page, 19, Str.t("ui.cheque.register"), Str.t("ui.received.issued.cheques.register.only"), ChequesScr::create);

        // -------- Loans submodule --------
        addItemG(a, page, 22, 20, Str.t("v3111.loans.title"), Str.t("v3111.loans.sub"), LoansScr::create);

        // ----- group: Settings & Data -----
        groupHead(a, page, Str.t("ui.settings.data"));
        // This adds to curCard directly and relies on groupHead having just opened it. It bypasses
        // addCardRow, so there is no divider above it, but it counts as a row for the next
        // divider.
        curCard.addView(SettingsScr.languageButton(a)); // inline language toggle
        addItemG(a, page, 25, 21, Str.t("ui.backup.restore"), Str.t("ui.save.the.ledger.to.a"), BackupScr::create);
        addItemG(a, page, 25, 27, Str.t("ui.data.check"), Str.t("ui.check.journal"), VerifyScr::create);
        // Trash / Recycle Bin for soft-deleted records.
        addItemG(a, page, 25, 26, Str.t("trash.title"), Str.t("trash.menu.sub"), TrashScr::create);
        addItemG(a, page, 24, 6,  Str.t("ui.settings.3"), Str.t("ui.profile.products.settings.terms.passcodes"), SettingsScr::create);
        addItemG(a, page, 24, 7,  Str.t("ui.business.profile.2"),     Str.t("ui.name.address.phone.printed.on"), act -> ProfileScr.create(act, false));
        // License & AI keys screen.
        addItemD(a, page, 30, Str.t("ui.license.ai.munshi"), LicenseManager.statusLineUr(a), LicenseScr::create);
        addItem(a, page, 23, Str.t("ui.branding"), Str.t("ui.keep.or.on.white.label"), BrandingScr::create);
        if(a.roleGateOn) addItemD(a, page, 7, Str.t("ui.switch.profile"), Str.t("ui.current.4")+RoleMatrix.nameUr(a.role)+Str.t("ui.enter.another.profile"), RolePickScr::create);
        addItemD(a, page, 1,  Str.t("ui.switch.firm"), Str.t("ui.current.firm")+Firms.label(a)+Str.t("ui.each.firm.s.ledger.is"), FirmPickScr::create);

        // ----- group: Important utilities -----
        groupHead(a, page, Str.t("v3121.important.utilities"));
        addItem(a, page, 22, Str.t("v3121.sync.share"), Str.t("ui.save.the.ledger.to.a"), BackupScr::create);
        addItemD(a, page, 3, Str.t("v3121.manage.companies"), Str.t("ui.current.firm")+Firms.label(a), FirmPickScr::create);
        addItemG(a, page, 25, 21, Str.t("ui.backup.restore"), Str.t("ui.save.the.ledger.to.a"), BackupScr::create);
        addItem(a, page, 6, Str.t("v3121.utilities"), Str.t("ui.profile.products.settings.terms.passcodes"), SettingsScr::create);

        // ----- group: Others -----
        groupHead(a, page, Str.t("v3121.others"));
        addItemD(a, page, 30, Str.t("ui.license.ai.munshi"), LicenseManager.statusLineUr(a), LicenseScr::create);
        // Website link, opened in the browser.
        LinearLayout web = menuRowBase(a, 22, Str.t("v3121.web.app.row"), "webapp.example", true);
        web.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // startActivity throws when no app can handle the VIEW intent, so the failure becomes
            // a toast instead of a crash.
            try{ a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example"))); }
            catch(Exception e){ Ui.toast(a, Str.t("toast.share.could.not.be.opened")); }
        }});
        addCardRow(a, page, web);
        addItemG(a, page, 24, 6, Str.t("ui.settings.3"), Str.t("ui.profile.products.settings.terms.passcodes"), SettingsScr::create);
        // Help & support centre.
        if(Parts.on(a,"brain")) addItem(a, page, 31, Str.t("v3121.help.support"), Str.t("brain.menu.sub"), BrainScr::create);
        // The last card is added to the page only by this flush. Without it the Others group never
        // appears.
        flushCard();
        return Ui.scroll(a, page);
    }

    // -------- accordion plumbing --------
    static boolean expSale = true;
    static boolean expPurchase = false;
    /**
     * An empty value means every accordion is collapsed, which is the starting state. Because a
     * single id is held, at most one accordion is open at a time.
     */
    static String openAcc = "";

    /** Collapsible group row: label + Fluent chevron. Tap toggles {@link #openAcc};
     *  returns whether this group is currently expanded so the caller adds its items
     *  inside the block. The row goes into the active card. */
    private static boolean accordionHead(MainActivity a, LinearLayout page, String id, String label){
        // The open state is read once at build time. Both the chevron and the returned value
        // reflect openAcc as it was when this screen was built.
        final boolean open = id.equals(openAcc);
        int glyph = "sale".equals(id) ? 8 : "purchase".equals(id) ? 9 : 3;
        LinearLayout row = Ui.row(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a,12), Ui.dp(a,6), Ui.dp(a,12), Ui.dp(a,6));
        row.setMinimumHeight(Ui.dp(a,48));
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(Ico.of(a, glyph, 20, fluentRowColor()));
        TextView tv = Ui.text(a,label,15,Ui.INK,false); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = Ui.lpW(1f); lp.setMargins(Ui.dp(a,12),0,Ui.dp(a,8),0); tv.setLayoutParams(lp); row.addView(tv);
        Ico chevron = Ico.of(a, 17, 16, Ui.FLUENT_BLUE);
        // The 180° rotation flips the chevron to point up while the group is expanded.
        if(open) chevron.setRotation(180f); // points up while expanded
        row.addView(chevron);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Tapping the open group collapses it. Tapping a closed one opens it and implicitly
            // closes any other, because openAcc holds only one id.
            openAcc = open ? "" : id;
            a.refresh();
        }});
        // The head row goes into the current card, so the items the caller then adds follow it in
        // the same card.
        addCardRow(a, page, row);
        return open;
    }

    /** A group section = its own label card. Rows are added later into this SAME card
     *  by the row builders, closed when the next label arrives. */
    private static void groupHead(MainActivity a, LinearLayout page, String label){
        // A label-only card opened here is discarded by flushCard if no rows reach it.
        beginCard(a, page, label);
    }

    private static void expander(MainActivity a, LinearLayout page, String title, boolean open, Runnable toggle){
        // Compact collapsing head: 18sp bold title with an up/down caret.
        LinearLayout cd = Ui.compactCard(a);
        LinearLayout row = Ui.row(a);
        row.addView(Ui.text(a, title, 18, Ui.INK, true),Ui.lpW(1));
        row.addView(Ui.text(a, open ? "⌃" : "⌄", 20, Ui.GREY, true));
        cd.addView(row);
        cd.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggle.run(); } });
        page.addView(cd);
    }

    private static void addItemG(MainActivity a, LinearLayout page, int rid, int glyph, String t, String sub, MainActivity.SF target){
        // Rows for a role the user lacks are skipped entirely, which is what lets empty groups
        // vanish on flush.
        if(!Roles.can(a,rid)) return;
        addItem0(a, page, glyph, t, sub, false, target);
    }
    private static void addItem(MainActivity a, LinearLayout page, int glyph, String t, String sub, MainActivity.SF target){
        addItem0(a, page, glyph, t, sub, false, target);
    }
    private static void addItemD(MainActivity a, LinearLayout page, int glyph, String t, String desc, MainActivity.SF target){
        addItem0(a, page, glyph, t, desc, true, target);
    }

    /** The single group-menu row: a Fluent list row inside the group card that pushes
     *  its target screen when tapped. */
    private static void addItem0(MainActivity a, LinearLayout page, int glyph, String t, String sub, boolean alwaysShowSub, MainActivity.SF target){
        LinearLayout row = menuRowBase(a, glyph, t, sub, alwaysShowSub);
        row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ a.push(target); } });
        addCardRow(a, page, row);
    }
}
