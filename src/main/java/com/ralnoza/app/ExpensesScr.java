/*
 * Builds the monthly expenses screen: the month total, recurring dues that can be posted with one
 * tap, totals grouped by category or by item name, and a selectable list of expenses with share,
 * edit and delete actions. It also holds the add and edit dialogs and month navigation. The whole
 * screen works off `month[0]`, a `yyyy-MM` prefix used in every `LIKE` query. `fill` redraws the
 * dues, the grouped panel, the selection bar and the list. `fillTabs` redraws only the grouped
 * totals. Both dialogs save through `insertExpense` or `db.update`, then call their `after`
 * callback, which is `fill` or `fillRef[0]`.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

  class ExpensesScr {
    /**
     * The order of steps matters. `fill` must be stored in `fillRef[0]` and `fillTabs` in
     * `fillTabsRef[0]` before the first `fill.run()` at the end. The selection host and the first
     * redraw reach them only through those holders.
     */
    public static View create(MainActivity screen) {
      screen.setHelpKey("expenses"); final SkyDb db = screen.db;
      LinearLayout selBar;
      // `month` is a one-element array so the anonymous listeners can change it. It starts as the
      // first seven characters of `SkyDb.today()`, the `yyyy-MM` part, and `LIKE month + "%"`
      // matches every date in that month.
      LinearLayout page = Ui.page(screen); final String[] month = { SkyDb.today().substring(0,7) };
      page.addView(Ui.pageTitle(screen, Str.t("ui.expenses.2")));
      final TextView totalTv = Ui.text(screen, "", 19, Ui.RED, true); totalTv.setGravity(Gravity.END);
      final LinearLayout listBox = Ui.col(screen);
      selBar = Ui.col(screen);
      final LinearLayout dueBox = Ui.col(screen);
      // ٹیبز: (1) کیٹیگریز (2) آئٹمز
      final int[] expTab = { 0 };
      final LinearLayout tabBox = Ui.col(screen);
      final Button[] expPills = Ui.pillPair(screen, Str.t("v3121.tab.categories"), Str.t("v3121.tab.items"));
      // These holders exist because the anonymous classes below need to call runnables that are
      // only assigned later in this method.
      final Runnable[] fillTabsRef = new Runnable[1];
      final Runnable[] fillRef = new Runnable[1];
      final SelectUi.Session sel = new SelectUi.Session();
      final SelectUi.Host selHost = new SelectUi.Host(){
        // Uses the same filter and ordering as the list query in `fill`, so the ids offered for
        // selection match the cards on screen.
        public List<Long> displayedIds(){ List<Long> out = new ArrayList<>();
          for (SkyDb.Row x : db.query("SELECT id FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate DESC, id DESC", month[0] + "%")) out.add(x.id); return out; }
        // The trash copy is taken before the delete, while the row can still be read.
        public String deleteOne(long id){ Trash.captureExpense(db, id); db.delete("expenses", id); return null; }
        // Returns an empty string when the row no longer exists.
        public String recordName(long id){ SkyDb.Row n = db.one("SELECT name FROM expenses WHERE id=?", String.valueOf(id)); return n == null ? "" : n.s("name"); }
        // حذف شدہ خرچ ٹریش میں جاتا ہے
        public boolean deleteGoesToTrash(){ return true; }
        public void refreshSelectionUi(){ fillRef[0].run(); }
      };
      final Runnable fill = new Runnable() { public void run() {
        // `COALESCE` turns the `NULL` sum of a month with no rows into 0, so the total shows zero
        // instead of failing.
        double sum = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate LIKE ?", month[0] + "%");
        totalTv.setText(Str.t("document.total") + " " + Ui.CUR + " " + Ui.money(sum));
        // بار بار کے واجبات — واجب پر ایک ٹیپ = خرچ بن جاتا ہے
        dueBox.removeAllViews();
        List<Map<String, Object>> dues = AdvancedAcct.recurringDue(db);
        if (!dues.isEmpty()) {
          dueBox.addView(Ui.text(screen, "بار بار کے واجب اخراجات", 16, Ui.ORANGE, true));
          for (final Map<String, Object> due : dues) {
            LinearLayout dr = Ui.compactCard(screen);
            dr.addView(Ui.text(screen, AdvancedAcct.sOf(due.get("name")) + " — " + Ui.CUR + " "
              + Ui.money(AdvancedAcct.dOf(due.get("amount"))), 15, Ui.INK, true));
            dr.addView(Ui.small(screen, "واجب تاریخ: " + Ui.fmtDate(AdvancedAcct.sOf(due.get("nextDate")))));
            Button pay = Ui.smallButton(screen, "خرچ بنائیں", Ui.GREEN);
            pay.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) {
              Ui.safe(screen, new Runnable() { public void run() {
                // Posts the due as an expense. A `"locked"` error gets the closed-period message
                // and any other error gets a general failure message. The screen is refreshed in
                // every case.
                AdvancedAcct.DueResult rr = AdvancedAcct.recurringGenerate(db, AdvancedAcct.sOf(due.get("id")));
                Ui.toast(screen, rr.error == null ? Str.t("toast.expense.recorded") :
                  ("locked".equals(rr.error) ? "یہ مدت بند ہے" : "نہیں بن سکا"));
                fillRef[0].run(); } }); } });
            dr.addView(pay);
            dueBox.addView(dr);
          }
        }
        // ٹیبز پینل بھی ساتھ ری فل ہوتا ہے
        if (fillTabsRef[0] != null) fillTabsRef[0].run();
        // اجتماعی انتخاب بار
        selBar.removeAllViews(); View bar = SelectUi.toolbar(screen, sel, selHost, Roles.mayDelete(screen), null); if (bar != null) selBar.addView(bar);
        // Registers the session with `fillRef[0]` as its refresh action, once per refill.
        SelectUi.register(screen, sel, fillRef[0]);
        listBox.removeAllViews();
        for (final SkyDb.Row e : db.query("SELECT * FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate DESC, id DESC", month[0] + "%")) {
          LinearLayout card = Ui.compactCard(screen);
          LinearLayout r1 = Ui.row(screen);
          // The tick and the selected marking appear only while selection mode is active.
          if (sel.active) { r1.addView(SelectUi.tick(screen, sel.isSelected(e.id)));
            if (sel.isSelected(e.id)) SelectUi.markSelected(screen, card); }
          LinearLayout info = Ui.col(screen);
          info.addView(Ui.text(screen, e.s("name"), 16, Ui.INK, true));
          // The subtitle joins the date, the category only when it is non-empty, the account name,
          // and the note only when it is non-empty. A null `accountId` is passed as 0.
          info.addView(Ui.small(screen, Ui.fmtDate(e.s("expenseDate")) + (e.s("category").isEmpty() ? "" : Str.t("ui.category") + e.s("category")) + " • " + BankScr.accountName(screen, e.isNull("accountId") ? 0 : e.l("accountId")) + (e.s("note").isEmpty() ? "" : " • " + e.s("note"))));
          r1.addView(info, Ui.lpW(1));
          r1.addView(Ui.text(screen, Ui.CUR + " " + Ui.money(e.d("amountPkr")), 16, Ui.RED, true));
          // رسید PDF / بھیجیں
          r1.addView(ShareUi.iconButton(screen, new DocRender.Maker(){ public DocRender.Doc make(){ return Docs.expenseDoc(screen, e); } },
            new Runnable(){ public void run(){ DocRender.shareText(screen, Str.td("document.expense"), Docs.expenseText(screen, e)); } }));
          card.addView(r1);
          // ترمیم/حذف
          card.addView(Ui.entryActions(screen,
            new Runnable(){ public void run(){ expenseEditDialog(screen, e, fillRef[0]); } },
            new Runnable(){ public void run(){ screen.guardEdit(new Runnable(){ public void run(){
              Ui.confirm(screen, Str.t("dialog.delete.this.expense"), Str.t("dialog.this.expense.will.be.deleted"), new Ui.ConfirmCb(){ public void onYes(){
                // As with bulk delete, the row is copied to trash before it is removed. The
                // refresh then drops its card.
                Trash.captureExpense(db, e.id);
                db.delete("expenses", e.id); fillRef[0].run(); } }); } }); } }));
          // Wires the card into the selection session under this expense's id.
          SelectUi.bind(sel, selHost, card, e.id, null);
          listBox.addView(card);
        }
      } }; fillRef[0] = fill;
      // منتخب ٹیب کے حساب سے مہینے کا مجموعہ
      final Runnable fillTabs = new Runnable(){ public void run(){
        Ui.paintPills(expPills, expTab[0]);
        tabBox.removeAllViews();
        // Tab 0 groups by category. `NULLIF` turns an empty category into `NULL` and `COALESCE`
        // shows it as '—'. So a 500 expense with category "" and a 200 expense with `NULL`
        // category form one '—' group of 700. Tab 1 groups by the expense name.
        final String grp = expTab[0] == 0 ? "COALESCE(NULLIF(category,''),'—')" : "name";
        // Groups are listed with the largest month total first.
        for (final SkyDb.Row er : db.query("SELECT " + grp + " AS gname, COALESCE(SUM(amountPkr),0) AS t FROM expenses WHERE expenseDate LIKE ? GROUP BY gname ORDER BY t DESC", month[0] + "%")) {
          LinearLayout gr = Ui.row(screen); gr.setPadding(Ui.dp(screen, 10), Ui.dp(screen, 9), Ui.dp(screen, 10), Ui.dp(screen, 9));
          TextView gn = Ui.text(screen, er.s("gname"), 16, Ui.INK, false);
          gn.setLayoutParams(Ui.lpW(1)); gr.addView(gn);
          gr.addView(Ui.text(screen, Ui.CUR + " " + Ui.money(er.d("t")), 16, Ui.INK, true));
          tabBox.addView(gr); tabBox.addView(Ui.divider(screen));
        }
        // Shows the empty-state view when the month has no expenses to group.
        if (tabBox.getChildCount() == 0) tabBox.addView(Ui.emptyStateRef(screen));
      } };
      fillTabsRef[0] = fillTabs;
      // The pills change only the grouping and refill the grouped panel. The list and total are
      // left alone.
      expPills[0].setOnClickListener(new View.OnClickListener(){ public void onClick(View view0){ expTab[0] = 0; fillTabsRef[0].run(); } });
      expPills[1].setOnClickListener(new View.OnClickListener(){ public void onClick(View view0){ expTab[0] = 1; fillTabsRef[0].run(); } });
      page.addView(Ui.pillRow(screen, expPills));
      page.addView(tabBox);
      // month nav
      LinearLayout nav = Ui.row(screen);
      // These layout params are replaced below by weighted ones.
      Button prev = Ui.smallButton(screen, Str.t("ui.previous.month"), Ui.GREY); prev.setLayoutParams(Ui.wrapBtnLp(screen));
      Button next = Ui.smallButton(screen, Str.t("ui.next.month"), Ui.GREY); next.setLayoutParams(Ui.wrapBtnLp(screen));
      // Changing the month runs the whole `fill`, which also refreshes the grouped panel for the
      // new month.
      prev.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) { month[0] = shiftMonth(month[0], -1); fill.run(); } });
      next.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) { month[0] = shiftMonth(month[0], 1); fill.run(); } });
      // A width of 0 with weight 1 on both buttons makes them split the row equally. This
      // overrides the wrap params set earlier.
      LinearLayout.LayoutParams npl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      npl.setMargins(Ui.dp(screen, 6), Ui.dp(screen, 4), Ui.dp(screen, 6), Ui.dp(screen, 4));
      prev.setLayoutParams(npl);
      LinearLayout.LayoutParams npl2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      npl2.setMargins(Ui.dp(screen, 6), Ui.dp(screen, 4), Ui.dp(screen, 6), Ui.dp(screen, 4));
      next.setLayoutParams(npl2);
      nav.addView(prev); nav.addView(next);
      page.addView(nav);
      page.addView(totalTv);
      // PDF / ٹیکسٹ شیئر
      page.addView(ShareUi.bar(screen, new DocRender.Maker(){ public DocRender.Doc make(){ return Docs.expensesDoc(screen, month[0]); } },
        new Runnable(){ public void run(){ DocRender.shareText(screen, Str.td("document.expense"), Docs.expensesText(screen, month[0])); } }));
      page.addView(dueBox);
      page.addView(selBar);
      page.addView(listBox);
      // First draw of the page contents, after both runnable holders are assigned.
      fill.run();
      Button addFab = Ui.fab(screen, Str.t("v3121.add.expenses"), Ui.CTA);
      // `fill` is passed as the callback, so a saved expense appears straight away in the current
      // month's view.
      addFab.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) { expenseAddDialog(screen, fill); } });
      return Ui.withFab(screen, Ui.scroll(screen, page), addFab);
    }

    // سادہ خرچ ریکارڈ؛ recurring=true ہو تو بار بار خرچ بھی رجسٹر ہوجاتا ہے
    static long insertExpense(SkyDb db, String name, String category, double amount,
        String date, long accountId, String centreId, boolean recurring) {
      // Only a positive `accountId` is stored. With 0 the column is left unset. The note starts
      // empty and `createdAt` is stamped now.
      android.content.ContentValues cv = new android.content.ContentValues();
      cv.put("name", name); cv.put("category", category); cv.put("amountPkr", amount);
      cv.put("expenseDate", date);
      if (accountId > 0) cv.put("accountId", accountId);
      cv.put("note", ""); cv.put("createdAt", SkyDb.nowIso());
      long id = db.insert("expenses", cv);
      // A cost centre is linked only when one was chosen. A null or empty `centreId` skips the
      // link.
      if (centreId != null && !centreId.isEmpty()) AdvancedAcct.expenseCentreSet(db, id, centreId);
      // The recurring entry is registered with the same name, category, amount, account and date
      // as this first expense.
      if (recurring) AdvancedAcct.recurringRegister(db, name, category, amount, accountId, date);
      return id;
    }

    // خرچ کے لاگت مرکز کا انتخاب
    static Button centrePicker(final MainActivity screen, final SkyDb db, final String[] sel) {
      // `sel[0]` holds the chosen centre id, with "" meaning none. The list is loaded once, and
      // the button label starts from the centre whose id matches `sel[0]`, or "none".
      final List<Map<String, Object>> centres = AdvancedAcct.centres(db);
      String shownName = "کوئی نہیں";
      for (Map<String, Object> c : centres) if (AdvancedAcct.sOf(c.get("id")).equals(sel[0])) shownName = AdvancedAcct.sOf(c.get("name"));
      final Button b = Ui.bigButton(screen, "لاگت مرکز: " + shownName, Ui.GREY);
      b.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) {
        // Slot 0 is the "none" choice, so list item `which` maps to centre `which - 1`. For
        // example, tapping the third entry (`which` = 2) selects `centres.get(1)`.
        final String[] names = new String[centres.size() + 1]; names[0] = "کوئی نہیں";
        for (int i = 0; i < centres.size(); i++) names[i + 1] = AdvancedAcct.sOf(centres.get(i).get("name"));
        new AlertDialog.Builder(screen).setTitle("لاگت مرکز").setItems(names, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which){
            // Writing into the caller's array is how the chosen id gets back to the dialog that
            // saves it.
            sel[0] = which == 0 ? "" : AdvancedAcct.sOf(centres.get(which - 1).get("id"));
            b.setText("لاگت مرکز: " + names[which]); } }).show(); } });
      return b;
    }

    /** Add expense dialog */
    public static void expenseAddDialog(final MainActivity screen, final Runnable after) {
      // The chosen account, centre and recurring flag live in one-element arrays. The picker and
      // button listeners write them, and the save handler reads them.
      final SkyDb db = screen.db;
      LinearLayout f = Ui.col(screen);
      f.setPadding(Ui.dp(screen,16), Ui.dp(screen,8), Ui.dp(screen,16), 0);
      final EditText nm = Ui.input(screen, Str.t("ui.expense.description.e.g.rent"), false);
      final EditText cat = Ui.input(screen, Str.t("ui.category.e.g.rent.electricity"), false);
      final EditText amt = Ui.input(screen, Str.t("ui.amount.4"), true);
      final Ui.DateField dateF = new Ui.DateField(screen, SkyDb.today());
      // بنیادی فارم مختصر: تاریخ تہہ کے پیچھے
      final long[] acct = { 0 };
      f.addView(Ui.label(screen, Str.t("ui.description"))); f.addView(nm);
      f.addView(Ui.label(screen, Str.t("ui.category.2"))); f.addView(cat);
      f.addView(Ui.label(screen, Str.t("ui.amount.4"))); f.addView(amt);
      FieldFoldUi dateFold = FieldFoldUi.field(screen, Str.t("ui.date.2"), false,
        new FieldFoldUi.Summary(){ public String get(){ return Ui.fmtDate(dateF.getIso()); } });
      dateFold.body.addView(dateF.view);
      f.addView(dateFold.row); f.addView(dateFold.body);
      f.addView(BankScr.accountPicker(screen, acct));
      // اختیاری حصہ: لاگت مرکز + بار بار خرچ
      final String[] centreSel = { "" };
      final FoldUi opt = FoldUi.group(screen, Str.t("v3121.more.options"), false);
      opt.body.addView(centrePicker(screen, db, centreSel));
      final boolean[] recur = { false };
      // Each tap flips `recur[0]` and updates the label to show yes or no.
      final Button recurBtn = Ui.bigButton(screen, "ہر مہینے دہرائیں: نہیں", Ui.GREY);
      recurBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View view0) {
        recur[0] = !recur[0];
        recurBtn.setText("ہر مہینے دہرائیں: " + (recur[0] ? "ہاں" : "نہیں")); } });
      opt.body.addView(recurBtn);
      f.addView(opt.row); f.addView(opt.body);
      new AlertDialog.Builder(screen).setTitle(Str.t("ui.new.expense")).setView(Ui.cappedScroll(screen, f))
        .setPositiveButton(Str.t("ui.record.expense"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Ui.safe(screen, new Runnable() { public void run() {
          // An unparsable amount parses as 0, so it is rejected by the `a <= 0` check together
          // with a blank description.
          double a = Ui.parse(amt.getText().toString(), 0);
          String n = nm.getText().toString().trim();
          if (n.isEmpty() || a <= 0) { Ui.toast(screen, Str.t("toast.enter.a.description.and.an")); return; }
          String c = cat.getText().toString().trim();
          // حد سے بڑا خرچ منظوری سے گزرتا ہے
          if (AdvancedAcct.expenseApprovalNeeded(db, a)) {
            // منظوری کی درخواست آڈٹ میں درج
            SkyDb.audit(db.getWritableDatabase(), "خرچ", "expense-approval-requested", 0, n + " — " + a,
              Approvals.roleDisplay(screen.role));
            // Users whose role may not approve are stopped here and nothing is saved.
            if (!AdvancedAcct.expenseMayApprove(screen.role)) { Ui.toast(screen, "یہ خرچ حد سے اوپر ہے — منظوری درکار ہے"); return; }
            // An approver confirms with the amount and the configured limit in view. The expense
            // is inserted only on yes, then stamped and audited under its new id. The `return`
            // after this block keeps the plain insert from also running.
            Ui.confirm(screen, "خرچ منظوری", n + " — " + Ui.CUR + " " + Ui.money(a) + "\n"
              + "حد: " + Ui.CUR + " " + Ui.money(db.getSettingD("approval.expenseLimit", 0)), new Ui.ConfirmCb() { public void onYes() {
              long xid = insertExpense(db, n, c, a, dateF.getIso(), acct[0], centreSel[0], recur[0]);
              AdvancedAcct.expenseApprovalStamp(db, xid, AdvancedAcct.expenseCaptureRecord(screen.role, Approvals.roleDisplay(screen.role), a, n));
              SkyDb.audit(db.getWritableDatabase(), "خرچ", "expense-approved", xid, n + " — " + a, Approvals.roleDisplay(screen.role));
              Ui.toast(screen, Str.t("toast.expense.recorded")); if (after != null) after.run(); } }); return; }
          // Path for amounts that need no approval: insert, toast, then refresh through `after`.
          insertExpense(db, n, c, a, dateF.getIso(), acct[0], centreSel[0], recur[0]); Ui.toast(screen, Str.t("toast.expense.recorded")); if (after != null) after.run();
        } }); } })
        .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    // خرچ کا ترمیمی فارم (لاگت مرکز اور نوٹ تہہ میں)
    public static void expenseEditDialog(final MainActivity screen, final SkyDb.Row e, final Runnable after) {
      final SkyDb db = screen.db;
      LinearLayout f = Ui.col(screen);
      f.setPadding(Ui.dp(screen,16), Ui.dp(screen,8), Ui.dp(screen,16), 0);
      // Each field is pre-filled from the stored row `e`.
      final EditText nm = Ui.input(screen, Str.t("ui.expense.description.e.g.rent"), false); nm.setText(e.s("name"));
      f.addView(Ui.label(screen, Str.t("ui.description"))); f.addView(nm);
      final EditText cat = Ui.input(screen, Str.t("ui.category.e.g.rent.electricity"), false); cat.setText(e.s("category"));
      f.addView(Ui.label(screen, Str.t("ui.category.2"))); f.addView(cat);
      final EditText amt = Ui.input(screen, Str.t("ui.amount.4"), true); amt.setText(Ui.num(e.d("amountPkr")));
      f.addView(Ui.label(screen, Str.t("ui.amount.4"))); f.addView(amt);
      final Ui.DateField dateF = new Ui.DateField(screen, e.s("expenseDate"));
      FieldFoldUi dateFold = FieldFoldUi.field(screen, Str.t("ui.date.2"), false,
        new FieldFoldUi.Summary(){ public String get(){ return Ui.fmtDate(dateF.getIso()); } });
      dateFold.body.addView(dateF.view);
      f.addView(dateFold.row); f.addView(dateFold.body);
      // A null `accountId` starts as 0, meaning no account.
      final long[] acct = { e.isNull("accountId") ? 0 : e.l("accountId") };
      f.addView(BankScr.accountPicker(screen, acct));
      // لاگت مرکز کا پکر
      final String[] centreSel = { AdvancedAcct.expenseCentreOf(db, e.id) };
      final FoldUi opt = FoldUi.group(screen, Str.t("v3121.more.options"), false);
      opt.body.addView(centrePicker(screen, db, centreSel));
      final EditText note = Ui.input(screen, Str.t("ui.note.optional"), false); note.setText(e.s("note"));
      opt.body.addView(note);
      f.addView(opt.row); f.addView(opt.body);
      // The "more options" fold starts open when the expense already has a centre or a note, so
      // those values are not hidden.
      if (!centreSel[0].isEmpty() || !note.getText().toString().trim().isEmpty()) opt.setOpen(true);
      new AlertDialog.Builder(screen).setTitle(Str.t("ui.edit.expense")).setView(Ui.cappedScroll(screen, f))
        .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(screen, new Runnable() { public void run() {
            double a = Ui.parse(amt.getText().toString(), 0);
            // Same check as in the add dialog: a blank description or an amount at or below zero
            // is rejected.
            if (nm.getText().toString().trim().isEmpty() || a <= 0) { Ui.toast(screen, Str.t("toast.enter.a.description.and.an")); return; }
            // حد سے اوپر بڑھائی گئی رقم بھی منظوری سے گزرتی ہے
            final boolean needsApproval = a > e.d("amountPkr") && AdvancedAcct.expenseApprovalNeeded(db, a);
            if (needsApproval) {
              SkyDb.audit(db.getWritableDatabase(), "خرچ", "expense-approval-requested", e.id, nm.getText().toString().trim() + " — " + a,
                Approvals.roleDisplay(screen.role));
              if (!AdvancedAcct.expenseMayApprove(screen.role)) { Ui.toast(screen, "یہ خرچ حد سے اوپر ہے — منظوری درکار ہے"); return; }
            }
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("name", nm.getText().toString().trim()); cv.put("category", cat.getText().toString().trim());
            cv.put("amountPkr", a); cv.put("expenseDate", dateF.getIso()); cv.put("note", note.getText().toString().trim());
            // اکاؤنٹ چُنا ہو تو محفوظ؛ "کوئی نہیں" (0) = اکاؤنٹ ہٹایا
            if (acct[0] > 0) cv.put("accountId", acct[0]); else cv.putNull("accountId");
            // The row is updated before the approval stamp and audit, so those refer to the saved
            // values.
            db.update("expenses", cv, e.id);
            if (needsApproval) {
              AdvancedAcct.expenseApprovalStamp(db, e.id, AdvancedAcct.expenseCaptureRecord(screen.role, Approvals.roleDisplay(screen.role), a, nm.getText().toString().trim()));
              SkyDb.audit(db.getWritableDatabase(), "خرچ", "expense-approved", e.id, nm.getText().toString().trim() + " — " + a, Approvals.roleDisplay(screen.role));
            }
            // The centre is written on every save, including "" when none is chosen.
            AdvancedAcct.expenseCentreSet(db, e.id, centreSel[0]);
            Ui.toast(screen, Str.t("toast.expense.updated")); if (after != null) after.run();
          } });
        } })
        .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /**
     * Takes a `yyyy-MM` string and moves it by `delta` months, carrying into the year. For
     * example, month 1 with `delta` -1 gives 0, and the first loop turns that into 12 of the
     * previous year.
     */
    static String shiftMonth(String ym, int delta) {
      int y = Integer.parseInt(ym.substring(0, 4)); int mo = Integer.parseInt(ym.substring(5, 7)) + delta;
      while (mo < 1) { mo += 12; y -= 1; }
      while (mo > 12) { mo -= 12; y += 1; }
      // `Locale.US` keeps the zero-padded digits ASCII whatever the device locale is, so the
      // result still works as a `LIKE` prefix against stored dates.
      return String.format(Locale.US, "%04d-%02d", y, mo);
    }
  }
