package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Home Agent screen: dashboard, agent chat and management sub-screens.
 */
public final class HomeAgentScr {
  private HomeAgentScr() {}

  // ─── session state ─────────────────────────────────────────────────────────
  static int tab = 0; // 0=today/dashboard, 1=agent, 2=manage
  static final List<String[]> CHAT = new ArrayList<>(); // [kind, dataContent, dataChips]
  static String inputPrefill = "";

  // ─── local UI helpers ──────────────────────────────────────────────────────
  static TextView head(MainActivity a, String title) {
    TextView t = Ui.text(a, title, 21, Ui.INK, true);
    t.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 4));
    return t;
  }

  static View bubble(MainActivity a, String text, boolean isUser) {
    LinearLayout row = Ui.row(a);
    row.setGravity(isUser ? Gravity.END : Gravity.START);
    TextView bub = Ui.text(a, text, 15, Ui.INK, false);
    bub.setBackground(MainActivity.roundedBg(isUser ? Ui.CARD : Ui.ACCENT_SOFT,
        isUser ? Ui.BORDER : Ui.ACCENT_SOFT, 12, a));
    bub.setPadding(Ui.dp(a, 14), Ui.dp(a, 9), Ui.dp(a, 14), Ui.dp(a, 9));
    int maxW = (int)(a.getResources().getDisplayMetrics().widthPixels * 0.88);
    bub.setMaxWidth(maxW);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(Ui.dp(a, 2), Ui.dp(a, 2), Ui.dp(a, 2), Ui.dp(a, 2));
    bub.setLayoutParams(lp);
    row.addView(bub);
    return row;
  }

  static Button chipBtn(MainActivity a, String label) {
    Button b = Ui.smallButton(a, label, Ui.BTN_BG);
    b.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.ACCENT, 999, a));
    b.setTextColor(Ui.ACCENT_DARK);
    b.setMinHeight(Ui.dp(a, 40));
    return b;
  }

  static View progBar(MainActivity a, double pct) {
    pct = Math.max(0, Math.min(100, pct));
    LinearLayout track = Ui.row(a);
    track.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 6, a));
    LinearLayout.LayoutParams tp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 11));
    tp.setMargins(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
    track.setLayoutParams(tp);
    if (pct > 0) {
      View filled = new View(a);
      filled.setBackground(MainActivity.roundedBg(Ui.GREEN, Ui.GREEN, 6, a));
      track.addView(filled, Ui.lpW((float) pct));
    }
    if (pct < 100) {
      View rest = new View(a);
      track.addView(rest, Ui.lpW((float)(100 - pct)));
    }
    return track;
  }

  static void toast(MainActivity a, String msg) { Ui.toast(a, msg); }

  static String S(String k) { return Str.t(k); }

  // ─── form field helper ─────────────────────────────────────────────────────
  static EditText field(MainActivity a, LinearLayout host, String hint, String value, boolean numeric) {
    EditText e = Ui.input(a, hint, numeric);
    if (value != null) e.setText(value);
    host.addView(e);
    return e;
  }

  public interface StrCb { void onPick(String id, String name); }

  // ─── picker ────────────────────────────────────────────────────────────────
  static void pickHa(final MainActivity a, String title, List<SkyDb.Row> rows, final String labelCol,
                     final boolean allowClear, final StrCb cb, final InlineAdd.AddCb addCb) {
    int extra = allowClear ? 1 : 0;
    final int totalItems = rows.size() + extra + (addCb != null ? 1 : 0);
    String[] names = new String[totalItems];
    if (allowClear) names[0] = S("cp.none");
    for (int i = 0; i < rows.size(); i++) names[i + extra] = rows.get(i).s(labelCol);
    int addIdx = totalItems - 1;
    if (addCb != null) names[addIdx] = "+ " + S("ha.add.new");
    new AlertDialog.Builder(a).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface d, int which) {
        if (addCb != null && which == addIdx) {
          addCb.onAdd(new ContractorScr.PickCb() { // reuse PickCb interface
            public void onPick(long id, String name) { cb.onPick(id == 0 ? "" : String.valueOf(id), name); }
          });
          return;
        }
        if (allowClear && which == 0) { cb.onPick("", ""); return; }
        SkyDb.Row r = rows.get(which - (allowClear ? 1 : 0));
        cb.onPick(r.s("id"), r.s(labelCol));
      }
    }).show();
  }

  /**
   * Keep a ha-picker button's label in sync after a new item is created via InlineAdd.
   * Polls until selName changes.
   */
  static void watchHaLabel(final MainActivity a, final Button pick, final String label,
                            final String[] selName, final Runnable rebuild) {
    final String before = selName[0];
    final int[] tries = {0};
    final Runnable[] watch = new Runnable[1];
    watch[0] = new Runnable() {
      public void run() {
        if (selName[0] != null && !selName[0].equals(before) && !selName[0].isEmpty()) {
          pick.setText(label + ": " + selName[0]);
          if (rebuild != null) rebuild.run();
          return;
        }
        if (++tries[0] < 120) pick.postDelayed(watch[0], 500);
      }
    };
    pick.postDelayed(watch[0], 500);
  }

  // ─── haPickerRow ───────────────────────────────────────────────────────────
  static LinearLayout haPickerRow(final MainActivity a, final String label, final String[] selId,
                                   final String[] selName, final Callable<List<SkyDb.Row>> rowsFn,
                                   final String nameCol, final Runnable createFn, final Runnable rebuild) {
    final Button pick = Ui.smallButton(a, label, Ui.GREY);
    pick.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Ui.safe(a, new Runnable() { public void run() {
          List<SkyDb.Row> rows;
          try { rows = rowsFn.call(); } catch (Exception e) { rows = new ArrayList<SkyDb.Row>(); }
          pickHa(a, label, rows, nameCol, true, new StrCb() {
            public void onPick(String id, String name) {
              selId[0] = id; selName[0] = name;
              pick.setText(label + ": " + (name.isEmpty() ? S("cp.none") : name));
              if (rebuild != null) rebuild.run();
            }
          }, new InlineAdd.AddCb() {
            public void onAdd(ContractorScr.PickCb pickCb) {
              // createFn shows the item-creation dialog (no pickCb involvement)
              createFn.run();
              // Poll for selName change and update the label button
              watchHaLabel(a, pick, label, selName, rebuild);
            }
          });
        }});
      }
    });
    // Wrap with + : creates the entity, then keeps the label in sync
    return InlineAdd.rowWithPlus(a, pick, new View.OnClickListener() {
      public void onClick(View v) {
        createFn.run();
        watchHaLabel(a, pick, label, selName, rebuild);
      }
    });
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // MAIN create()
  // ═══════════════════════════════════════════════════════════════════════════
  public static View create(final MainActivity a) {
    a.setHelpKey("homeagent");
    final SkyDb db = a.db;
    HomeAgent.ensure(db);
    // proactive check on open
    Calendar cal = Calendar.getInstance();
    HomeAgent.proactiveRun(db, HomeAgent.todayISO(), cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.DAY_OF_WEEK));

    LinearLayout root = Ui.page(a);
    root.addView(head(a, S("ha.title")));

    // ── INTERVIEW BANNER ─────────────────────────────────────────────────────
    SkyDb.Row profile = HomeAgent.row(db, "ha_profile", "main");
    boolean interviewDone = profile != null && "done".equals(profile.s("onboardingStage"));
    if (!interviewDone) {
      LinearLayout banner = Ui.card(a);
      banner.addView(Ui.text(a, S("ha.interview.banner"), 15, Ui.INK, false));
      Button startBtn = Ui.bigButton(a, S("ha.interview.start"), Ui.CTA);
      startBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        a.push(new MainActivity.SF() { public View create(MainActivity a2) { return InterviewScr.create(a2); } });
      }});
      banner.addView(startBtn);
      root.addView(banner);
    }

    // ── 3 tabs ───────────────────────────────────────────────────────────────
    LinearLayout tabRow = Ui.row(a);
    String[] tabNames = {S("ha.tab.today"), S("ha.tab.agent"), S("ha.tab.manage")};
    for (int i = 0; i < 3; i++) {
      final int ti = i;
      Button tb = Ui.smallButton(a, tabNames[i], Ui.BTN_BG);
      tb.setMinHeight(Ui.dp(a, 46));
      if (tab == i) {
        tb.setBackground(MainActivity.roundedBg(Ui.ACCENT, Ui.ACCENT, 999, a));
        tb.setTextColor(Color.WHITE);
      } else {
        tb.setBackground(MainActivity.roundedBg(Ui.BTN_BG, Ui.BORDER, 999, a));
        tb.setTextColor(Ui.INK);
      }
      tb.setLayoutParams(Ui.chipLp(a, i == 0));
      tb.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { tab = ti; a.refresh(); }
      });
      tabRow.addView(tb);
    }
    root.addView(tabRow);

    if (tab == 0) {
      root.addView(dashboard(a));
      return Ui.scroll(a, root);
    }
    if (tab == 2) {
      root.addView(manage(a));
      return Ui.scroll(a, root);
    }

    // ── tab == 1: AGENT CHAT ─────────────────────────────────────────────────
    // Root column: [header+tabs(fixed), ScrollView(flex), composer(fixed)]
    LinearLayout screen = Ui.col(a);
    screen.setBackgroundColor(Ui.BG);
    screen.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Chat message list — wrapped in ScrollView that takes remaining space
    LinearLayout chatPage = Ui.page(a);
    chatPage.addView(chat(a));
    ScrollView chatSv = Ui.scroll(a, chatPage);
    screen.addView(chatSv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // Composer pinned at bottom
    LinearLayout composer = chatComposer(a);
    screen.addView(composer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    Ui.stickToBottom(chatSv);
    return screen;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // DASHBOARD TAB
  // ═══════════════════════════════════════════════════════════════════════════
  static LinearLayout dashboard(final MainActivity a) {
    final SkyDb db = a.db;
    LinearLayout lo = Ui.col(a);
    JSONObject dash = HomeAgent.dashboard(db, HomeAgent.todayISO());
    JSONObject daily = dash.optJSONObject("dailyBudget");
    JSONObject month = dash.optJSONObject("month");

    // Daily budget card
    LinearLayout dbCard = Ui.card(a);
    dbCard.addView(Ui.text(a, S("ha.dash.today.budget"), 16, Ui.INK, true));
    LinearLayout budgetRow = Ui.row(a);
    long limitPaisa = daily.optLong("limitPaisa"), spentPaisa = daily.optLong("spentPaisa");
    double budgetPct = limitPaisa > 0 ? (double)spentPaisa / limitPaisa : (spentPaisa > 0 ? 1 : 0);
    budgetRow.addView(new RingView(a, budgetPct, spentPaisa > limitPaisa && limitPaisa > 0 ? Ui.RED : Ui.GREEN));
    LinearLayout dbTxt = Ui.col(a);
    dbTxt.addView(Ui.text(a, S("ha.dash.spent") + ": " + HomeAgent.fmtPaisa(spentPaisa), 15, Ui.INK, false));
    dbTxt.addView(Ui.text(a, S("ha.dash.remaining") + ": " + HomeAgent.fmtPaisa(daily.optLong("remainingPaisa")), 15, Ui.GREEN, true));
    dbTxt.addView(Ui.small(a, S("ha.dash.limit") + ": " + HomeAgent.fmtPaisa(limitPaisa) + " • " + S("ha.dash.rollover") + ": " + HomeAgent.fmtPaisa(daily.optLong("rolloverPaisa"))));
    budgetRow.addView(dbTxt);
    dbCard.addView(budgetRow);
    lo.addView(dbCard);

    // Month card
    LinearLayout monCard = Ui.card(a);
    monCard.addView(Ui.text(a, S("ha.dash.month"), 16, Ui.INK, true));
    monCard.addView(Ui.small(a, S("ha.dash.income") + ": " + HomeAgent.fmtPaisa(month.optLong("incomePaisa")) + " • " +
        S("ha.dash.spent") + ": " + HomeAgent.fmtPaisa(month.optLong("spentPaisa")) + " • " +
        S("ha.dash.remaining") + ": " + HomeAgent.fmtPaisa(month.optLong("remainingPaisa"))));
    monCard.addView(Ui.small(a, S("ha.dash.forecast") + ": " + HomeAgent.fmtPaisa(month.optLong("forecastPaisa")) +
        " (" + month.optInt("daysElapsed") + "/" + month.optInt("daysInMonth") + ")"));
    lo.addView(monCard);

    // Advice card
    JSONObject advice = dash.optJSONObject("advice");
    if (advice != null) {
      LinearLayout adviceCard = Ui.card(a);
      adviceCard.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 8, a));
      String msg = Str.isEn() ? advice.optString("en") : advice.optString("ur");
      adviceCard.addView(Ui.text(a, "" + msg, 15, Ui.INK, false));
      lo.addView(adviceCard);
    }

    // Category breakdown
    JSONArray cats = dash.optJSONArray("categoryBreakdown");
    if (cats != null && cats.length() > 0) {
      LinearLayout catCard = Ui.card(a);
      catCard.addView(Ui.text(a, S("ha.dash.categories"), 16, Ui.INK, true));
      double[] values = new double[cats.length()];
      int[] colors = new int[cats.length()];
      for (int i = 0; i < cats.length(); i++) {
        JSONObject c = cats.optJSONObject(i);
        values[i] = c.optLong("totalPaisa");
        SkyDb.Row cat = HomeAgent.row(db, "ha_categories", c.optString("categoryId"));
        String color = cat != null ? cat.s("color") : "#9e9e9e";
        try { colors[i] = Color.parseColor(color); } catch (Exception e) { colors[i] = Ui.BLUE; }
      }
      catCard.addView(new Ui.PieChartView(a, values, colors));
      for (int i = 0; i < cats.length(); i++) {
        JSONObject c = cats.optJSONObject(i);
        if (i > 0) catCard.addView(new DashLine(a));
        catCard.addView(Ui.small(a, HomeAgent.catName(db, c.optString("categoryId"), Str.isEn()) + " — " + HomeAgent.fmtPaisa(c.optLong("totalPaisa"))));
      }
      lo.addView(catCard);
    }

    // Last 7 days
    JSONArray last7 = dash.optJSONArray("last7Days");
    if (last7 != null) {
      LinearLayout l7Card = Ui.card(a);
      l7Card.addView(Ui.text(a, S("ha.dash.last7"), 16, Ui.INK, true));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < last7.length(); i++) {
        JSONObject day = last7.optJSONObject(i);
        if (i > 0) sb.append(" • ");
        sb.append(day.optString("dateISO").substring(5)).append(": ").append(HomeAgent.fmtPaisa(day.optLong("totalPaisa")));
      }
      l7Card.addView(Ui.small(a, sb.toString()));
      lo.addView(l7Card);
    }

    // Upcoming bills
    JSONArray upcoming = dash.optJSONArray("upcomingBills");
    if (upcoming != null && upcoming.length() > 0) {
      LinearLayout ubCard = Ui.card(a);
      ubCard.addView(Ui.text(a, S("ha.dash.upcoming"), 16, Ui.INK, true));
      for (int i = 0; i < upcoming.length(); i++) {
        final JSONObject bill = upcoming.optJSONObject(i);
        LinearLayout billRow = Ui.row(a);
        TextView billTxt = Ui.small(a, bill.optString("title") + " — " + HomeAgent.fmtPaisa(bill.optLong("amountPaisa"))
            + " — " + Ui.fmtDate(bill.optString("dueDateISO")));
        billTxt.setLayoutParams(Ui.lpW(1));
        billRow.addView(billTxt);
        Button payBtn = Ui.smallButton(a, S("ha.recurring.paid"), Ui.GREEN);
        payBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            JSONObject args = new JSONObject();
            try {
              args.put("recurringId", bill.optString("recurringId"));
            } catch (Exception ex) {}
            JSONObject r = HomeAgent.requestWrite(db, "mark_bill_paid", args, null);
            handleWriteResult(a, r, null);
            a.refresh();
          }});
        }});
        billRow.addView(payBtn);
        ubCard.addView(billRow);
      }
      lo.addView(ubCard);
    }

    // Budget status
    JSONArray budgets = dash.optJSONArray("budgetLights");
    if (budgets != null && budgets.length() > 0) {
      LinearLayout budgetCard = Ui.card(a);
      budgetCard.addView(Ui.text(a, S("ha.dash.budgets"), 16, Ui.INK, true));
      for (int i = 0; i < budgets.length(); i++) {
        JSONObject b = budgets.optJSONObject(i);
        int light = "red".equals(b.optString("light")) ? Ui.RED : "yellow".equals(b.optString("light")) ? Ui.ORANGE : Ui.GREEN;
        budgetCard.addView(Ui.text(a, "● " + HomeAgent.catName(db, b.optString("categoryId"), Str.isEn()) +
            " — " + b.optDouble("pct") + "% (" + HomeAgent.fmtPaisa(b.optLong("spentPaisa")) +
            " / " + HomeAgent.fmtPaisa(b.optLong("limitPaisa")) + ")", 14, light, false));
      }
      lo.addView(budgetCard);
    }

    // Goals progress
    JSONArray goals = dash.optJSONArray("goals");
    if (goals != null && goals.length() > 0) {
      LinearLayout goalsCard = Ui.card(a);
      goalsCard.addView(Ui.text(a, S("ha.dash.goals"), 16, Ui.INK, true));
      for (int i = 0; i < goals.length(); i++) {
        JSONObject g = goals.optJSONObject(i);
        goalsCard.addView(Ui.small(a, g.optString("title") + " — " + HomeAgent.fmtPaisa(g.optLong("savedPaisa")) +
            " / " + HomeAgent.fmtPaisa(g.optLong("targetPaisa")) + " (" + g.optDouble("pct") + "%)"));
        goalsCard.addView(progBar(a, g.optDouble("pct")));
      }
      lo.addView(goalsCard);
    }

    // Debt summary
    JSONObject debts = dash.optJSONObject("debts");
    if (debts != null && (debts.optLong("receivablePaisa") > 0 || debts.optLong("payablePaisa") > 0)) {
      LinearLayout debtCard = Ui.card(a);
      debtCard.addView(Ui.text(a, S("ha.dash.debts"), 16, Ui.INK, true));
      debtCard.addView(Ui.small(a, S("ha.debt.taken") + ": " + HomeAgent.fmtPaisa(debts.optLong("payablePaisa")) +
          " • " + S("ha.debt.given") + ": " + HomeAgent.fmtPaisa(debts.optLong("receivablePaisa"))));
      lo.addView(debtCard);
    }

    // Recent agent messages
    List<SkyDb.Row> msgs = db.query("SELECT * FROM ha_agent_messages WHERE deletedAt IS NULL ORDER BY createdAt DESC LIMIT 5");
    if (!msgs.isEmpty()) {
      LinearLayout msgCard = Ui.card(a);
      msgCard.addView(Ui.text(a, S("ha.dash.agent.messages"), 16, Ui.INK, true));
      for (SkyDb.Row msg : msgs) {
        msgCard.addView(Ui.small(a, "• " + msg.s(Str.isEn() ? "textEn" : "textUr")));
      }
      lo.addView(msgCard);
    }

    // Latest transactions
    JSONArray recent = dash.optJSONArray("recentTransactions");
    if (recent != null && recent.length() > 0) {
      LinearLayout txCard = Ui.card(a);
      txCard.addView(Ui.text(a, S("ha.dash.recent"), 16, Ui.INK, true));
      for (int i = 0; i < recent.length(); i++) {
        JSONObject tx = recent.optJSONObject(i);
        if (i > 0) txCard.addView(new DashLine(a));
        txCard.addView(Ui.small(a, Ui.fmtDate(tx.optString("dateISO")) + " — " +
            HomeAgent.catName(db, tx.optString("categoryId"), Str.isEn()) + " — " +
            HomeAgent.fmtPaisa(tx.optLong("amountPaisa")) +
            (tx.optString("merchant").isEmpty() ? "" : " — " + tx.optString("merchant"))));
      }
      lo.addView(txCard);
    }

    // Open Agent shortcut
    Button agentBtn = Ui.bigButton(a, S("ha.tab.agent"), Ui.BLUE);
    agentBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tab = 1; a.refresh(); }});
    lo.addView(agentBtn);

    return lo;
  }

  // ─── writeResult helpers ───────────────────────────────────────────────────
  static void handleWriteResult(final MainActivity a, JSONObject r, JSONObject readArgs) {
    if (r == null) { toast(a, S("ha.error.generic")); return; }
    String status = r.optString("status");
    if ("done".equals(status)) {
      String undoId = r.optString("undoId");
      CHAT.add(new String[]{"agent", S("ha.chat.saved")});
      if (!undoId.isEmpty()) CHAT.add(new String[]{"undo", undoId});
      toast(a, S("ha.chat.saved"));
    } else if ("pending".equals(status)) {
      String pendingId = r.optString("actionId");
      String preview = r.optString(Str.isEn() ? "previewEn" : "previewUr");
      CHAT.add(new String[]{"pending", pendingId + "\n" + preview});
    } else {
      String err = r.optString("error");
      CHAT.add(new String[]{"agent", S("ha.error.generic") + ": " + err});
    }
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // AGENT CHAT
  // ═══════════════════════════════════════════════════════════════════════════
  static LinearLayout chat(final MainActivity a) {
    final SkyDb db = a.db;
    LinearLayout lo = Ui.col(a);

    // Also add pending actions from the ha_pending table that are not yet in CHAT
    List<SkyDb.Row> livePending = db.query("SELECT * FROM ha_pending WHERE deletedAt IS NULL AND status='pending' ORDER BY createdAt DESC LIMIT 5");
    for (SkyDb.Row pr : livePending) {
      boolean found = false;
      for (String[] m : CHAT) if ("pending".equals(m[0]) && m[1].startsWith(pr.s("id"))) { found = true; break; }
      if (!found) {
        CHAT.add(new String[]{"pending", pr.s("id") + "\n" + pr.s(Str.isEn() ? "previewEn" : "previewUr")});
      }
    }

    // Render messages
    for (final String[] m : CHAT) {
      if ("user".equals(m[0])) {
        lo.addView(bubble(a, "" + m[1], true));
        continue;
      }
      if ("agent".equals(m[0])) {
        lo.addView(bubble(a, "" + m[1], false));
        continue;
      }
      if ("agentc".equals(m[0])) {
        lo.addView(bubble(a, "" + m[1], false));
        // chips row
        LinearLayout chipCol = Ui.col(a);
        List<String[]> chips = decodeChips(m.length > 2 ? m[2] : "");
        LinearLayout chipRow = null;
        for (int i = 0; i < chips.size(); i++) {
          int col = i % 2;
          if (col == 0) { chipRow = Ui.row(a); chipCol.addView(chipRow); }
          final String[] chip = chips.get(i);
          Button cb = chipBtn(a, Str.isEn() ? chip[1] : chip[0]);
          cb.setLayoutParams(Ui.chipLp(a, col == 0));
          cb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            onChip(a, m, chip[2], chip[3]);
          }});
          chipRow.addView(cb);
        }
        lo.addView(chipCol);
        continue;
      }
      if ("undo".equals(m[0])) {
        final String undoId = m[1];
        Button ub = Ui.smallButton(a, "↩ " + S("ha.undo"), Ui.ORANGE);
        ub.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            JSONObject r = HomeAgent.undo(db, undoId);
            toast(a, "done".equals(r.optString("status")) ? S("ha.undone") : S("ha.error.generic"));
            a.refresh();
          }});
        }});
        lo.addView(ub);
        continue;
      }
      if ("pending".equals(m[0])) {
        final String[] parts = m[1].split("\n", 2);
        final String aid = parts[0];
        LinearLayout pc = Ui.card(a);
        pc.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.ACCENT, 12, a));
        pc.addView(Ui.text(a, S("ha.chat.confirm.q"), 15, Ui.INK, true));
        pc.addView(Ui.text(a, parts.length > 1 ? parts[1] : "", 15, Ui.INK, false));
        LinearLayout pcb = Ui.row(a);
        Button yes = Ui.smallButton(a, S("ha.yes"), Ui.GREEN);
        yes.setLayoutParams(Ui.chipLp(a, true));
        yes.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            JSONObject r = HomeAgent.confirmWrite(db, aid);
            CHAT.remove(new String[]{"pending", m[1]});
            CHAT.remove(m);
            handleWriteResult(a, r, null);
            a.refresh();
          }});
        }});
        Button edit = Ui.smallButton(a, S("ha.edit"), Ui.BLUE);
        edit.setLayoutParams(Ui.chipLp(a, false));
        edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            // Open the matching form with prefilled data
            SkyDb.Row pend = HomeAgent.row(db, "ha_pending", aid);
            HomeAgent.cancelWrite(db, aid);
            CHAT.remove(m);
            if (pend != null && "add_transaction".equals(pend.s("toolName"))) {
              try {
                JSONObject o = new JSONObject(pend.s("argsJson"));
                quickEntry(a, o);
              } catch (Exception ex) {}
            } else if (pend != null && "add_debt".equals(pend.s("toolName"))) {
              try {
                JSONObject o = new JSONObject(pend.s("argsJson"));
                debtEditDialog(a, o);
              } catch (Exception ex) {}
            }
            a.refresh();
          }});
        }});
        Button no = Ui.smallButton(a, S("ha.no"), Ui.GREY);
        no.setLayoutParams(Ui.chipLp(a, false));
        no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            HomeAgent.cancelWrite(db, aid);
            CHAT.remove(m);
            CHAT.add(new String[]{"agent", S("ha.chat.cancelled")});
            a.refresh();
          }});
        }});
        pcb.addView(yes);
        pcb.addView(edit);
        pcb.addView(no);
        pc.addView(pcb);
        lo.addView(pc);
      }
    }
    // Empty state
    if (CHAT.isEmpty()) {
      LinearLayout starters = Ui.row(a);
      final String[][] starterDefs = {
          {S("ha.agent.start.expense"), "fill", S("ha.agent.ex.expense")},
          {S("ha.agent.start.debt"), "fill", S("ha.agent.ex.debt")},
          {S("ha.agent.start.question"), "ask", S("ha.agent.ex.question")}
      };
      for (int i = 0; i < 3; i++) {
        final String[] sd = starterDefs[i];
        Button sb = chipBtn(a, sd[0]);
        sb.setLayoutParams(Ui.chipLp(a, i == 0));
        sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          onChip(a, null, sd[1], sd[2]);
        }});
        starters.addView(sb);
      }
      lo.addView(starters);
    }

    return lo;
  }

  // The fixed chat composer (input + send + quick + voice + receipt)
  static LinearLayout chatComposer(final MainActivity a) {
    LinearLayout comp = Ui.col(a);
    comp.setBackgroundColor(Ui.BG);
    comp.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 10));

    final EditText input = Ui.input(a, S("ha.chat.hint"), false);
    input.setMinHeight(Ui.dp(a, 52));
    input.setTextSize(16);
    // Restore prefill if set
    if (!inputPrefill.isEmpty()) { input.setText(inputPrefill); inputPrefill = ""; }

    LinearLayout inputRow = Ui.row(a);
    input.setLayoutParams(Ui.lpW(1));
    inputRow.addView(input);

    inputRow.addView(Ui.bareIconButtonSized(a, 59, Ui.GREY, S("ha.voice"), 52, 24, new View.OnClickListener() {
      public void onClick(View v) {
        a.startSpeech(new MainActivity.SpeechCb() {
          public void onSpeech(String text) { input.setText(text); }
        });
      }
    }));

    inputRow.addView(Ui.bareIconButtonSized(a, 8, Ui.GREY, S("ha.receipt"), 52, 24, new View.OnClickListener() {
      public void onClick(View v) {
        pickReceipt(a);
      }
    }));

    comp.addView(inputRow);

    // Send
    Button send = Ui.primaryButton(a, S("ha.chat.send"));
    send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      Ui.safe(a, new Runnable() { public void run() {
        sendChat(a, input.getText().toString().trim());
      }});
    }});
    comp.addView(send);

    // Quick Entry button
    Button quick = Ui.bigButton(a, "+ " + S("ha.quick.title"), Ui.BLUE);
    quick.setBackground(MainActivity.roundedBg(Ui.BTN_BG, Ui.BORDER, 999, a));
    quick.setTextColor(Ui.ACCENT_DARK);
    quick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      quickEntry(a, null);
    }});
    comp.addView(quick);

    return comp;
  }

  static void pickReceipt(final MainActivity a) {
    a.pickImage(new MainActivity.ImageCb() {
      public void onImage(final Uri uri) {
        Ui.safe(a, new Runnable() { public void run() {
          try {
            InputStream is = a.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int len;
            try {
              while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
            } finally {
              is.close();
            }
            String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            JSONObject parsed = HomeAgentTransport.parseReceiptRemote(a.db, b64, "image/jpeg");
            if (parsed == null) { toast(a, S("ha.receipt.failed")); return; }
            JSONObject r = HomeAgent.parseReceiptImage(a.db, parsed);
            tab = 1; // switch to the Agent tab to show the result
            handleWriteResult(a, r, null);
            a.refresh();
          } catch (Exception ex) {
            toast(a, S("ha.receipt.failed"));
          }
        }});
      }
    });
  }

  // ─── chip encoding ─────────────────────────────────────────────────────────
  static String encodeChips(List<String[]> chips) {
    StringBuilder sb = new StringBuilder();
    for (String[] c : chips) {
      if (sb.length() > 0) sb.append('\u0002');
      for (int i = 0; i < 4; i++) {
        if (i > 0) sb.append('\u0001');
        sb.append(c[i] == null ? "" : c[i]);
      }
    }
    return sb.toString();
  }

  static List<String[]> decodeChips(String s) {
    List<String[]> out = new ArrayList<String[]>();
    if (s == null || s.isEmpty()) return out;
    for (String rec : s.split("\u0002")) {
      String[] parts = rec.split("\u0001", -1);
      if (parts.length == 4) out.add(parts);
    }
    return out;
  }

  static void renderOutcome(MainActivity a, HomeAgent.ChatOutcome oc) {
    if (oc == null) return;
    String reply = Str.isEn() ? oc.replyEn : oc.replyUr;
    if (!reply.isEmpty()) {
      if (!oc.chips.isEmpty()) {
        CHAT.add(new String[]{"agentc", reply, encodeChips(oc.chips)});
      } else {
        CHAT.add(new String[]{"agent", reply});
      }
    }
    // Render write results if any
    for (JSONObject w : oc.writes) handleWriteResult(a, w, null);
  }

  static void onChip(final MainActivity a, final String[] m, final String action, final String payload) {
    Ui.safe(a, new Runnable() { public void run() {
      final SkyDb db = a.db;
      if (m != null) CHAT.remove(m);
      if ("fill".equals(action)) {
        inputPrefill = payload;
        a.refresh();
        return;
      }
      if ("ask".equals(action)) {
        sendChat(a, payload);
        return;
      }
      if ("quick".equals(action)) {
        quickEntry(a, null);
        return;
      }
      if ("draft_all_categories".equals(action)) {
        // Open picker to let user choose the category
        List<SkyDb.Row> cats = HomeAgent.live(db, "ha_categories", "sortOrder");
        pickHa(a, S("ha.agent.chip.other"), cats, Str.isEn() ? "nameEn" : "nameUr", false, new StrCb() {
          public void onPick(String cid, String cname) {
            HomeAgent.ChatOutcome oc2 = HomeAgent.applyChip(db, "draft_category", cid);
            renderOutcome(a, oc2);
            a.refresh();
          }
        }, null);
        a.refresh();
        return;
      }
      HomeAgent.ChatOutcome oc = HomeAgent.applyChip(db, action, payload);
      renderOutcome(a, oc);
      a.refresh();
    }});
  }

  static void sendChat(final MainActivity a, String text) {
    if (text.isEmpty()) return;
    final SkyDb db = a.db;
    CHAT.add(new String[]{"user", text});
    HomeAgent.ChatOutcome oc = HomeAgent.handleChat(db, text);
    // Fallback: parse the text into transactions
    if ("fallback".equals(oc.kind) && oc.writes.isEmpty()) {
      HaParser.Result parsed = HomeAgentTransport.parseRemote(db, text, HomeAgent.parseLocal(db, text));
      if (parsed != null && !parsed.items.isEmpty()) {
        for (HaParser.Item it : parsed.items) {
          try {
            JSONObject args = new JSONObject();
            args.put("type", it.type);
            args.put("amountPaisa", it.amountPaisa);
            args.put("categoryId", it.categoryId);
            if (it.accountId != null) args.put("accountId", it.accountId);
            args.put("dateISO", it.dateISO);
            args.put("merchant", it.merchant);
            args.put("note", it.note);
            args.put("source", "text");
            args.put("aiConfidence", it.confidence);
            JSONObject r = HomeAgent.requestWrite(db, "add_transaction", args, null);
            handleWriteResult(a, r, args);
          } catch (Exception ex) {}
        }
        a.refresh();
        return;
      }
    }
    renderOutcome(a, oc);
    a.refresh();
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // QUICK ENTRY — transaction form
  // ═══════════════════════════════════════════════════════════════════════════
  static void quickEntry(final MainActivity a, final JSONObject prefill) {
    final SkyDb db = a.db;
    LinearLayout form = Ui.col(a);
    form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);

    // Amount (largest field)
    EditText amount = field(a, form, S("ha.quick.amount"),
        prefill != null ? BigDecimal.valueOf(prefill.optLong("amountPaisa", 0), 2).stripTrailingZeros().toPlainString() : "", true);
    amount.setTextSize(24);

    // Category picker
    final String[] catId = {prefill != null ? prefill.optString("categoryId", "hcat_grocery") : "hcat_grocery"};
    final String[] catName = {HomeAgent.catName(db, catId[0], Str.isEn())};
    form.addView(haPickerRow(a, S("ha.quick.category"), catId, catName,
        new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_categories", "sortOrder"); }},
        "nameUr",
        new Runnable() {
          public void run() {
            categoryDialog(a, new StrCb() { public void onPick(String id, String name) { catId[0] = id; catName[0] = name; }});
          }
        }, null));

    // Account picker
    final String[] accId = {prefill != null ? prefill.optString("accountId", HomeAgent.lastUsedAccountId(db)) : HomeAgent.lastUsedAccountId(db)};
    final String[] accName = {""};
    form.addView(haPickerRow(a, S("ha.quick.account"), accId, accName,
        new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_accounts", "createdAt"); }},
        "name",
        new Runnable() {
          public void run() {
            accountDialog(a, new StrCb() { public void onPick(String id, String name) { accId[0] = id; accName[0] = name; }});
          }
        }, null));

    // Date
    final Ui.DateField dateField = new Ui.DateField(a,
        prefill != null ? prefill.optString("dateISO", HomeAgent.todayISO()) : HomeAgent.todayISO());
    form.addView(dateField.view);

    // Merchant
    final EditText merchant = field(a, form, S("ha.quick.merchant"), prefill != null ? prefill.optString("merchant", "") : "", false);
    // Note
    final EditText note = field(a, form, S("ha.quick.note"), prefill != null ? prefill.optString("note", "") : "", false);

    // Type toggle
    final boolean[] isIncome = {prefill != null && "income".equals(prefill.optString("type", "expense"))};
    final Button typeBtn = Ui.smallButton(a, S("ha.quick.type") + ": " +
        S(isIncome[0] ? "ha.income" : "ha.expense"), Ui.GREY);
    typeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      isIncome[0] = !isIncome[0];
      typeBtn.setText(S("ha.quick.type") + ": " + S(isIncome[0] ? "ha.income" : "ha.expense"));
    }});
    form.addView(typeBtn);

    new AlertDialog.Builder(a)
        .setTitle(S("ha.quick.title")).setView(form)
        .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(a, new Runnable() { public void run() {
            saveQuick(a, amount, catId[0], accId[0], dateField.getIso(), merchant, note, isIncome[0], prefill);
          }});
        }})
        .setNeutralButton(S("ha.save.another"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(a, new Runnable() { public void run() {
            saveQuick(a, amount, catId[0], accId[0], dateField.getIso(), merchant, note, isIncome[0], prefill);
            quickEntry(a, null); // open again blank
          }});
        }})
        .setNegativeButton(S("ui.cancel"), null)
        .show();
  }

  static void debtEditDialog(final MainActivity a, final JSONObject prefill) {
    final SkyDb db = a.db;
    LinearLayout form = Ui.col(a);
    form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
    EditText person = field(a, form, S("ha.debt.person"), prefill.optString("personName", ""), false);
    EditText amt = field(a, form, S("ha.quick.amount"), BigDecimal.valueOf(prefill.optLong("amountPaisa", 0), 2).stripTrailingZeros().toPlainString(), true);
    final boolean[] given = {java.util.Arrays.asList("given", "lent", "receivable").contains(prefill.optString("direction", "taken").toLowerCase(java.util.Locale.US))};
    final Button dirBtn = Ui.smallButton(a, S("ha.debt.direction") + ": " + S(given[0] ? "ha.debt.given" : "ha.debt.taken"), Ui.GREY);
    dirBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      given[0] = !given[0];
      dirBtn.setText(S("ha.debt.direction") + ": " + S(given[0] ? "ha.debt.given" : "ha.debt.taken"));
    }});
    form.addView(dirBtn);
    new AlertDialog.Builder(a).setTitle(S("ha.debt.add")).setView(form)
        .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(a, new Runnable() { public void run() {
            try {
              JSONObject args = new JSONObject();
              args.put("personName", person.getText().toString().trim());
              args.put("amountPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
              args.put("direction", given[0] ? "given" : "taken");
              JSONObject r = HomeAgent.requestWrite(db, "add_debt", args, null);
              tab = 1;
              handleWriteResult(a, r, null);
              a.refresh();
            } catch (Exception e) {}
          }});
        }})
        .setNegativeButton(S("ui.cancel"), null).show();
  }

  static void saveQuick(MainActivity a, EditText amountF, String catId, String accId, String dateISO,
                         EditText merchantF, EditText noteF, boolean isIncome, JSONObject prefill) {
    double amtRs = Ui.parse(amountF.getText().toString(), 0);
    if (amtRs <= 0) { toast(a, S("ha.quick.amount.required")); return; }
    try {
      JSONObject args = new JSONObject();
      if (prefill != null && !prefill.optString("id", "").isEmpty()) {
        // Edit mode
        args.put("id", prefill.optString("id"));
        JSONObject fields = new JSONObject();
        fields.put("type", isIncome ? "income" : "expense");
        fields.put("amountPaisa", Math.round(amtRs * 100));
        fields.put("categoryId", catId);
        fields.put("accountId", accId);
        fields.put("dateISO", dateISO);
        fields.put("merchant", merchantF.getText().toString().trim());
        fields.put("note", noteF.getText().toString().trim());
        args.put("fields", fields);
        JSONObject r = HomeAgent.requestWrite(a.db, "edit_transaction", args, null);
        handleWriteResult(a, r, null);
      } else {
        // Add mode
        args.put("type", isIncome ? "income" : "expense");
        args.put("amountPaisa", Math.round(amtRs * 100));
        args.put("categoryId", catId);
        args.put("accountId", accId);
        args.put("dateISO", dateISO);
        args.put("merchant", merchantF.getText().toString().trim());
        args.put("note", noteF.getText().toString().trim());
        args.put("source", "manual");
        JSONObject r = HomeAgent.executeWrite(a.db, "add_transaction", args, "form");
        handleWriteResult(a, r, null);
        // Learn category correction if merchant known
        String mn = noteF.getText().toString().trim();
        String mc = merchantF.getText().toString().trim();
        if (!mc.isEmpty()) {
          Object[] suggestion = HomeAgent.suggestCategory(a.db, mn, mc);
          if (!catId.equals(String.valueOf(suggestion[0]))) {
            HomeAgent.learnCorrection(a.db, mn, mc, String.valueOf(suggestion[0]), catId);
          }
        }
      }
      a.refresh();
    } catch (Exception e) {
      toast(a, S("ha.error.generic"));
    }
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // CATEGORIES MANAGEMENT
  // ═══════════════════════════════════════════════════════════════════════════
  static void categoryDialog(final MainActivity a, final StrCb cb) {
    final SkyDb db = a.db;
    LinearLayout form = Ui.col(a);
    form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
    final EditText nameUr = field(a, form, S("ha.cat.name.ur"), "", false);
    final EditText nameEn = field(a, form, S("ha.cat.name.en"), "", false);
    final boolean[] isInc = {false};
    final Button typeBtn = Ui.smallButton(a, S("ha.quick.type") + ": " + S("ha.expense"), Ui.GREY);
    typeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      isInc[0] = !isInc[0];
      typeBtn.setText(S("ha.quick.type") + ": " + S(isInc[0] ? "ha.income" : "ha.expense"));
    }});
    form.addView(typeBtn);
    new AlertDialog.Builder(a).setTitle(S("ha.cat.add")).setView(form)
        .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(a, new Runnable() { public void run() {
            String slug = "custom" + (System.currentTimeMillis() % 100000);
            String id = "hcat_" + slug;
            ContentValues cv = new ContentValues();
            cv.put("id", id); cv.put("createdAt", HomeAgent.nowIso()); cv.put("updatedAt", HomeAgent.nowIso());
            cv.put("slug", slug);
            cv.put("nameUr", nameUr.getText().toString().trim());
            cv.put("nameEn", nameEn.getText().toString().trim());
            cv.put("icon", "📦"); cv.put("color", "#9e9e9e");
            cv.put("type", isInc[0] ? "income" : "expense");
            cv.put("isDefault", 0); cv.put("sortOrder", 99);
            HomeAgent.rawInsert(db, "ha_categories", cv);
            if (cb != null) cb.onPick(id, nameUr.getText().toString().trim());
            toast(a, S("ha.chat.saved"));
            a.refresh();
          }});
        }})
        .setNegativeButton(S("ui.cancel"), null).show();
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // ACCOUNTS MANAGEMENT
  // ═══════════════════════════════════════════════════════════════════════════
  static void accountDialog(final MainActivity a, final StrCb cb) {
    final SkyDb db = a.db;
    LinearLayout form = Ui.col(a);
    form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
    final EditText name = field(a, form, S("ha.acc.name"), "", false);
    final EditText opening = field(a, form, S("ha.acc.opening"), "0", true);
    final String[] type = {"cash"};
    final Button typeBtn = Ui.smallButton(a, S("ha.acc.type") + ": cash", Ui.GREY);
    typeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      final String[] types = {"cash", "bank", "wallet", "credit"};
      new AlertDialog.Builder(a).setTitle(S("ha.acc.type"))
          .setItems(types, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            type[0] = types[w];
            typeBtn.setText(S("ha.acc.type") + ": " + types[w]);
          }}).show();
    }});
    form.addView(typeBtn);
    new AlertDialog.Builder(a).setTitle(S("ha.acc.add")).setView(form)
        .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
          Ui.safe(a, new Runnable() { public void run() {
            String id = HomeAgent.uid("hacc");
            ContentValues cv = new ContentValues();
            cv.put("id", id); cv.put("createdAt", HomeAgent.nowIso()); cv.put("updatedAt", HomeAgent.nowIso());
            long ob = Math.round(Ui.parse(opening.getText().toString(), 0) * 100);
            cv.put("name", name.getText().toString().trim());
            cv.put("nameEn", name.getText().toString().trim());
            cv.put("type", type[0]);
            cv.put("openingBalancePaisa", ob);
            cv.put("currentBalancePaisa", ob);
            cv.put("isArchived", 0);
            HomeAgent.rawInsert(db, "ha_accounts", cv);
            if (cb != null) cb.onPick(id, name.getText().toString().trim());
            toast(a, S("ha.chat.saved"));
            a.refresh();
          }});
        }})
        .setNegativeButton(S("ui.cancel"), null).show();
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // MANAGE TAB
  // ═══════════════════════════════════════════════════════════════════════════
  static LinearLayout manage(final MainActivity a) {
    LinearLayout lo = Ui.col(a);
    String[][] items = {
        {"ha.m.transactions", "TxScr"},
        {"ha.m.accounts", "AccountsScr"},
        {"ha.m.categories", "CategoriesScr"},
        {"ha.m.budgets", "BudgetsScr"},
        {"ha.m.recurring", "RecurringScr"},
        {"ha.m.goals", "GoalsScr"},
        {"ha.m.debts", "DebtsScr"},
        {"ha.m.vehicles", "VehiclesScr"},
        {"ha.m.settings", "SettingsScr"},
        {"ha.m.members", "MembersScr"},
        {"ha.m.interview", "InterviewScr"}
    };
    for (final String[] item : items) {
      final String target = item[1];
      Button btn = Ui.bigButton(a, S(item[0]), Ui.BLUE);
      btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        a.push(new MainActivity.SF() { public View create(MainActivity a2) {
          if ("TxScr".equals(target)) return TxScr.create(a2);
          if ("AccountsScr".equals(target)) return AccountsScr.create(a2);
          if ("CategoriesScr".equals(target)) return CategoriesScr.create(a2);
          if ("BudgetsScr".equals(target)) return BudgetsScr.create(a2);
          if ("RecurringScr".equals(target)) return RecurringScr.create(a2);
          if ("GoalsScr".equals(target)) return GoalsScr.create(a2);
          if ("DebtsScr".equals(target)) return DebtsScr.create(a2);
          if ("VehiclesScr".equals(target)) return VehiclesScr.create(a2);
          if ("SettingsScr".equals(target)) return SettingsScr.create(a2);
          if ("MembersScr".equals(target)) return MembersScr.create(a2);
          return InterviewScr.create(a2);
        }});
      }});
      lo.addView(btn);
    }
    return lo;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // SUB-PAGE HELPER
  // ═══════════════════════════════════════════════════════════════════════════
  static LinearLayout subPage(MainActivity a, String titleKey) {
    LinearLayout lo = Ui.page(a);
    lo.addView(head(a, S(titleKey)));
    return lo;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // INNER SCREENS (subPage-style: return View directly)
  // ═══════════════════════════════════════════════════════════════════════════

  // ─── Ring View ─────────────────────────────────────────────────────────────
  static class RingView extends View {
    final float frac;
    final int color;
    RingView(Context ctx, double frac, int color) {
      super(ctx);
      this.frac = (float) Math.max(0, Math.min(1, frac));
      this.color = color;
      setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 150), Ui.dp(ctx, 150)));
    }
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Ui.dp(getContext(), 14));
      RectF r = new RectF(10, 10, getWidth() - 10, getHeight() - 10);
      p.setColor(Ui.BORDER);
      c.drawArc(r, 0, 360, false, p);
      p.setColor(color);
      c.drawArc(r, -90, 360 * frac, false, p);
    }
  }

  static class DashLine extends View {
    DashLine(Context ctx) {
      super(ctx);
      setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(ctx, 1))));
    }
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      Paint p = new Paint();
      p.setColor(Ui.BORDER);
      p.setStrokeWidth(Math.max(1, getHeight()));
      p.setPathEffect(new DashPathEffect(new float[]{Ui.dp(getContext(), 6), Ui.dp(getContext(), 4)}, 0));
      c.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, p);
    }
  }

  // ─── InterviewScr ──────────────────────────────────────────────────────────
  static class InterviewScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = Ui.page(a);
      lo.addView(head(a, S("ha.interview.title")));
      
      SkyDb.Row profile = HomeAgent.row(db, "ha_profile", "main");
      if (profile != null && "done".equals(profile.s("onboardingStage"))) {
        lo.addView(Ui.text(a, S("ha.interview.done.note"), 15, Ui.GREEN, false));
        JSONObject summary = HomeAgent.interviewSummary(db);
        JSONArray lines = Str.isEn() ? summary.optJSONArray("linesEn") : summary.optJSONArray("linesUr");
        LinearLayout sumCard = Ui.card(a);
        if (lines != null) {
          for (int i = 0; i < lines.length(); i++) sumCard.addView(Ui.small(a, lines.optString(i)));
        }
        lo.addView(sumCard);
        return Ui.scroll(a, lo);
      }

      // Progress bar
      int[] progress = HomeAgent.interviewProgress(db);
      lo.addView(progBar(a, progress[1] > 0 ? (double)progress[0] * 100 / progress[1] : 0));
      lo.addView(Ui.small(a, S("ha.interview.progress") + ": " + progress[0] + "/" + progress[1]));

      HomeAgent.Q q = HomeAgent.interviewNext(db);
      if (q == null) {
        // All answered — show summary
        lo.addView(Ui.text(a, S("ha.interview.summary"), 16, Ui.INK, true));
        JSONObject summary = HomeAgent.interviewSummary(db);
        JSONArray lines = Str.isEn() ? summary.optJSONArray("linesEn") : summary.optJSONArray("linesUr");
        LinearLayout sumC = Ui.card(a);
        if (lines != null) {
          for (int i = 0; i < lines.length(); i++) sumC.addView(Ui.small(a, lines.optString(i)));
        }
        lo.addView(sumC);
        Button build = Ui.bigButton(a, S("ha.interview.build"), Ui.CTA);
        build.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            HomeAgent.interviewMaterialize(db);
            toast(a, S("ha.interview.built"));
            tab = 0;
            a.refresh();
          }});
        }});
        lo.addView(build);
        return Ui.scroll(a, lo);
      }

      // Question card
      LinearLayout qCard = Ui.card(a);
      qCard.addView(Ui.text(a, Str.isEn() ? q.en : q.ur, 17, Ui.INK, true));

      // Answer input based on type
      if ("yesno".equals(q.type)) {
        LinearLayout yesno = Ui.row(a);
        Button yes = Ui.smallButton(a, S("ha.yes"), Ui.GREEN);
        yes.setLayoutParams(Ui.chipLp(a, true));
        yes.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            HomeAgent.interviewAnswer(db, q.id, "true");
            a.refresh();
          }});
        }});
        Button no = Ui.smallButton(a, S("ha.no"), Ui.GREY);
        no.setLayoutParams(Ui.chipLp(a, false));
        no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            HomeAgent.interviewAnswer(db, q.id, "false");
            a.refresh();
          }});
        }});
        yesno.addView(yes);
        yesno.addView(no);
        qCard.addView(yesno);
      } else if ("choice".equals(q.type) && q.choices != null) {
        if ("accountsUsed".equals(q.id)) {
          final EditText inp = Ui.input(a, S("ha.interview.type.answer"), false);
          qCard.addView(inp);
          Button ok = Ui.bigButton(a, S("ha.interview.next"), Ui.BLUE);
          ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
              HomeAgent.interviewAnswer(db, q.id, inp.getText().toString().trim());
              a.refresh();
            }});
          }});
          qCard.addView(ok);
        } else {
          for (final String[] choice : q.choices) {
            Button cb = Ui.bigButton(a, Str.isEn() ? choice[2] : choice[1], Ui.BLUE);
            cb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
              Ui.safe(a, new Runnable() { public void run() {
                HomeAgent.interviewAnswer(db, q.id, choice[0]);
                a.refresh();
              }});
            }});
            qCard.addView(cb);
          }
        }
      } else {
        // text or number
        final EditText input = Ui.input(a, S("ha.interview.type.answer"),
            "number".equals(q.type));
        qCard.addView(input);
        Button submitBtn = Ui.bigButton(a, S("ha.interview.next"), Ui.BLUE);
        submitBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            HomeAgent.interviewAnswer(db, q.id, input.getText().toString().trim());
            a.refresh();
          }});
        }});
        qCard.addView(submitBtn);
      }

      // Skip button
      Button skip = Ui.smallButton(a, S("ha.interview.skip"), Ui.GREY);
      skip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        Ui.safe(a, new Runnable() { public void run() {
          HomeAgent.interviewSkip(db, q.id);
          a.refresh();
        }});
      }});
      qCard.addView(skip);
      lo.addView(qCard);

      return Ui.scroll(a, lo);
    }
  }

  // ─── SettingsScr ───────────────────────────────────────────────────────────
  static class SettingsScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.settings");

      // Confirmation mode
      String mode = HomeAgent.confirmationMode(db);
      LinearLayout modeCard = Ui.card(a);
      modeCard.addView(Ui.text(a, S("ha.settings.confirm.mode") + ": " + mode, 15, Ui.INK, true));
      modeCard.addView(Ui.small(a, S("ha.settings.confirm.desc")));
      Button changeBtn = Ui.bigButton(a, S("ha.settings.confirm.change"), Ui.BLUE);
      changeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        final String[] modes = {"always", "above_amount", "auto"};
        new AlertDialog.Builder(a).setTitle(S("ha.settings.confirm.mode"))
            .setItems(modes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              HomeAgent.setSetting(db, "confirmationMode", modes[w]);
              a.refresh();
            }}).show();
      }});
      modeCard.addView(changeBtn);

      // Threshold
      EditText thresh = Ui.input(a, S("ha.settings.threshold"), true);
      thresh.setText(String.valueOf(HomeAgent.confirmThresholdPaisa(db) / 100));
      modeCard.addView(thresh);
      Button saveThresh = Ui.smallButton(a, S("ha.save"), Ui.GREEN);
      saveThresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        HomeAgent.setSetting(db, "confirmThresholdPaisa",
            String.valueOf(Math.round(Ui.parse(thresh.getText().toString(), 5000) * 100)));
        toast(a, S("ha.chat.saved"));
      }});
      modeCard.addView(saveThresh);
      lo.addView(modeCard);

      // Month start day
      LinearLayout msCard = Ui.card(a);
      msCard.addView(Ui.text(a, S("ha.settings.month.start") + ": " + HomeAgent.monthStartDay(db), 15, Ui.INK, true));
      final EditText msInp = Ui.input(a, S("ha.settings.month.start"), true);
      msInp.setText(String.valueOf(HomeAgent.monthStartDay(db)));
      msCard.addView(msInp);
      Button saveMs = Ui.smallButton(a, S("ha.save"), Ui.GREEN);
      saveMs.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        int val = (int) Ui.parse(msInp.getText().toString(), 1);
        HomeAgent.setSetting(db, "monthStartDay", String.valueOf(Math.min(28, Math.max(1, val))));
        toast(a, S("ha.chat.saved"));
        a.refresh();
      }});
      msCard.addView(saveMs);
      lo.addView(msCard);

      // AI usage / caps
      LinearLayout aiCard = Ui.card(a);
      String today = HomeAgent.todayISO();
      aiCard.addView(Ui.text(a, S("ha.settings.ai.usage") + ": " +
          HomeAgent.setting(db, "aiUsage_" + today, "0") + " / " +
          HomeAgent.setting(db, "dailyAiCap", "100"), 15, Ui.INK, false));
      aiCard.addView(Ui.small(a, S("ha.settings.ai.note")));
      lo.addView(aiCard);

      return Ui.scroll(a, lo);
    }
  }

  // ─── MembersScr ────────────────────────────────────────────────────────────
  static class MembersScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.members");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.member.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        LinearLayout form = Ui.col(a);
        form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = field(a, form, S("ha.member.name"), "", false);
        final EditText role = field(a, form, S("ha.member.role"), "adult", false);
        new AlertDialog.Builder(a).setTitle(S("ha.member.add")).setView(form)
            .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              Ui.safe(a, new Runnable() { public void run() {
                ContentValues cv = new ContentValues();
                cv.put("id", HomeAgent.uid("hmem")); cv.put("createdAt", HomeAgent.nowIso()); cv.put("updatedAt", HomeAgent.nowIso());
                cv.put("name", name.getText().toString().trim()); cv.put("role", role.getText().toString().trim());
                HomeAgent.rawInsert(db, "ha_members", cv);
                a.refresh();
              }});
            }})
            .setNegativeButton(S("ui.cancel"), null).show();
      }});
      lo.addView(addBtn);

      for (SkyDb.Row m : HomeAgent.live(db, "ha_members", "createdAt")) {
        LinearLayout card = Ui.compactCard(a);
        card.addView(Ui.text(a, m.s("name") + " — " + m.s("role"), 15, Ui.INK, false));
        lo.addView(card);
      }
      return Ui.scroll(a, lo);
    }
  }

  // ─── VehiclesScr ───────────────────────────────────────────────────────────
  static class VehiclesScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.vehicles");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.vehicle.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        LinearLayout form = Ui.col(a);
        form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = field(a, form, S("ha.vehicle.name"), "", false);
        final EditText reg = field(a, form, S("ha.vehicle.reg"), "", false);
        new AlertDialog.Builder(a).setTitle(S("ha.vehicle.add")).setView(form)
            .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              Ui.safe(a, new Runnable() { public void run() {
                ContentValues cv = new ContentValues();
                cv.put("id", HomeAgent.uid("hveh")); cv.put("createdAt", HomeAgent.nowIso()); cv.put("updatedAt", HomeAgent.nowIso());
                cv.put("name", name.getText().toString().trim()); cv.put("type", "vehicle");
                cv.put("registrationNo", reg.getText().toString().trim());
                HomeAgent.rawInsert(db, "ha_vehicles", cv);
                a.refresh();
              }});
            }})
            .setNegativeButton(S("ui.cancel"), null).show();
      }});
      lo.addView(addBtn);

      for (SkyDb.Row veh : HomeAgent.live(db, "ha_vehicles", "createdAt")) {
        final SkyDb.Row vehicle = veh;
        JSONObject stats = HomeAgent.getVehicleStats(db, vehicle.s("id"));
        LinearLayout vCard = Ui.compactCard(a);
        vCard.addView(Ui.text(a, vehicle.s("name") + (vehicle.s("registrationNo").isEmpty() ? "" : " — " + vehicle.s("registrationNo")), 15, Ui.INK, true));
        vCard.addView(Ui.small(a, S("ha.vehicle.fuel.total") + ": " + HomeAgent.fmtPaisa(stats.optLong("totalFuelPaisa")) +
            " • " + S("ha.vehicle.cost.total") + ": " + HomeAgent.fmtPaisa(stats.optLong("totalCostPaisa")) +
            (stats.has("avgMileageKmPerLiter") ? " • " + S("ha.vehicle.mileage") + ": " + stats.optDouble("avgMileageKmPerLiter") + " km/L" : "") +
            (stats.has("costPerKmPaisa") ? " • " + S("ha.vehicle.perkm") + ": " + HomeAgent.fmtPaisa(stats.optLong("costPerKmPaisa")) : "")));
        Button logBtn = Ui.smallButton(a, "+ " + S("ha.vehicle.log.add"), Ui.BLUE);
        logBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          logDialog(a, vehicle.s("id"));
        }});
        vCard.addView(logBtn);
        // Show recent logs
        List<SkyDb.Row> logs = db.query("SELECT * FROM ha_vehicle_logs WHERE deletedAt IS NULL AND vehicleId=? ORDER BY dateISO DESC LIMIT 10", vehicle.s("id"));
        for (SkyDb.Row log : logs) {
          vCard.addView(Ui.small(a, Ui.fmtDate(log.s("dateISO")) + " — " +
              log.s("kind") + " — " + HomeAgent.fmtPaisa(log.l("amountPaisa")) +
              (log.d("liters") > 0 ? " — " + log.d("liters") + " L" : "")));
        }
        lo.addView(vCard);
      }
      return Ui.scroll(a, lo);
    }

    static void logDialog(final MainActivity a, final String vehicleId) {
      final SkyDb db = a.db;
      LinearLayout form = Ui.col(a);
      form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
      final String[] kind = {"fuel"};
      final Button kindBtn = Ui.smallButton(a, S("ha.vehicle.log.kind") + ": fuel", Ui.GREY);
      kindBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        final String[] kinds = {"fuel", "service", "repair", "tax"};
        new AlertDialog.Builder(a).setTitle(S("ha.vehicle.log.kind"))
            .setItems(kinds, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              kind[0] = kinds[w];
              kindBtn.setText(S("ha.vehicle.log.kind") + ": " + kinds[w]);
            }}).show();
      }});
      form.addView(kindBtn);
      final EditText amt = field(a, form, S("ha.quick.amount"), "", true);
      final EditText liters = field(a, form, S("ha.vehicle.liters"), "", true);
      final EditText odo = field(a, form, S("ha.vehicle.odometer"), "", true);
      new AlertDialog.Builder(a).setTitle(S("ha.vehicle.log.add")).setView(form)
          .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              try {
                JSONObject args = new JSONObject();
                args.put("vehicleId", vehicleId);
                args.put("kind", kind[0]);
                args.put("amountPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
                if (!liters.getText().toString().trim().isEmpty()) args.put("liters", Ui.parse(liters.getText().toString(), 0));
                if (!odo.getText().toString().trim().isEmpty()) args.put("odometer", Ui.parse(odo.getText().toString(), 0));
                JSONObject r = HomeAgent.requestWrite(db, "add_vehicle_log", args, null);
                handleWriteResult(a, r, null);
                a.refresh();
              } catch (Exception e) {}
            }});
          }})
          .setNegativeButton(S("ui.cancel"), null).show();
    }
  }

  // ─── DebtsScr ──────────────────────────────────────────────────────────────
  static class DebtsScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.debts");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.debt.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        LinearLayout form = Ui.col(a);
        form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText person = field(a, form, S("ha.debt.person"), "", false);
        final EditText amt = field(a, form, S("ha.quick.amount"), "", true);
        final boolean[] given = {false};
        final Button dirBtn = Ui.smallButton(a, S("ha.debt.direction") + ": " + S("ha.debt.taken"), Ui.GREY);
        dirBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
          given[0] = !given[0];
          dirBtn.setText(S("ha.debt.direction") + ": " + S(given[0] ? "ha.debt.given" : "ha.debt.taken"));
        }});
        form.addView(dirBtn);
        new AlertDialog.Builder(a).setTitle(S("ha.debt.add")).setView(form)
            .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              Ui.safe(a, new Runnable() { public void run() {
                try {
                  JSONObject args = new JSONObject();
                  args.put("personName", person.getText().toString().trim());
                  args.put("amountPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
                  args.put("direction", given[0] ? "given" : "taken");
                  JSONObject r = HomeAgent.requestWrite(db, "add_debt", args, null);
                  handleWriteResult(a, r, null);
                  a.refresh();
                } catch (Exception e) {}
              }});
            }})
            .setNegativeButton(S("ui.cancel"), null).show();
      }});
      lo.addView(addBtn);

      for (SkyDb.Row d : HomeAgent.live(db, "ha_debts", "createdAt")) {
        final SkyDb.Row debt = d;
        long remaining = d.l("amountPaisa") - d.l("paidAmountPaisa");
        LinearLayout dCard = Ui.compactCard(a);
        dCard.addView(Ui.text(a, d.s("personName") + " — " +
            ("given".equals(d.s("direction")) ? S("ha.debt.given") : S("ha.debt.taken")) +
            " — " + S("ha.dash.remaining") + ": " + HomeAgent.fmtPaisa(remaining), 15, Ui.INK, false));
        final List<String> dl = new ArrayList<String>();
        dl.add(d.s("personName") + " — " +
            ("given".equals(d.s("direction")) ? S("ha.debt.given") : S("ha.debt.taken")));
        dl.add(S("ha.dash.remaining") + ": " + HomeAgent.fmtPaisa(remaining) + " / "
            + HomeAgent.fmtPaisa(d.l("amountPaisa")));
        dCard.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
          return Docs.linesDoc(a, S("ha.m.debts"), "ha-debt", dl);
        }}, new Runnable() { public void run() {
          DocRender.shareText(a, S("ha.m.debts"), Docs.linesText(S("ha.m.debts"), dl));
        }}));
        if (remaining > 0) {
          Button payBtn = Ui.smallButton(a, S("ha.debt.pay"), Ui.GREEN);
          payBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
              LinearLayout pForm = Ui.col(a);
              pForm.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
              final EditText payAmt = field(a, pForm, S("ha.quick.amount"), "", true);
              new AlertDialog.Builder(a).setTitle(S("ha.debt.pay")).setView(pForm)
                  .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, int w2) {
                    Ui.safe(a, new Runnable() { public void run() {
                      try {
                        JSONObject args = new JSONObject();
                        args.put("debtId", debt.s("id"));
                        args.put("amountPaisa", Math.round(Ui.parse(payAmt.getText().toString(), 0) * 100));
                        args.put("accountId", HomeAgent.lastUsedAccountId(db));
                        JSONObject r = HomeAgent.requestWrite(db, "record_debt_payment", args, null);
                        handleWriteResult(a, r, null);
                        a.refresh();
                      } catch (Exception e) {}
                    }});
                  }})
                  .setNegativeButton(S("ui.cancel"), null).show();
            }});
          }});
          dCard.addView(payBtn);
        }
        lo.addView(dCard);
      }
      return Ui.scroll(a, lo);
    }
  }

  // ─── GoalsScr ──────────────────────────────────────────────────────────────
  static class GoalsScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.goals");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.goal.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        LinearLayout form = Ui.col(a);
        form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText title = field(a, form, S("ha.goal.title"), "", false);
        final EditText target = field(a, form, S("ha.goal.target"), "", true);
        new AlertDialog.Builder(a).setTitle(S("ha.goal.add")).setView(form)
            .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              Ui.safe(a, new Runnable() { public void run() {
                try {
                  JSONObject args = new JSONObject();
                  args.put("title", title.getText().toString().trim());
                  args.put("targetPaisa", Math.round(Ui.parse(target.getText().toString(), 0) * 100));
                  JSONObject r = HomeAgent.requestWrite(db, "add_goal", args, null);
                  handleWriteResult(a, r, null);
                  a.refresh();
                } catch (Exception e) {}
              }});
            }})
            .setNegativeButton(S("ui.cancel"), null).show();
      }});
      lo.addView(addBtn);

      for (SkyDb.Row g : HomeAgent.live(db, "ha_goals", "createdAt")) {
        final SkyDb.Row goal = g;
        LinearLayout gCard = Ui.compactCard(a);
        gCard.addView(Ui.text(a, g.s("title") + " — " + HomeAgent.fmtPaisa(g.l("savedPaisa")) +
            " / " + HomeAgent.fmtPaisa(g.l("targetPaisa")), 15, Ui.INK, false));
        final List<String> gl = new ArrayList<String>();
        gl.add(g.s("title"));
        gl.add(HomeAgent.fmtPaisa(g.l("savedPaisa")) + " / " + HomeAgent.fmtPaisa(g.l("targetPaisa")));
        gCard.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
          return Docs.linesDoc(a, S("ha.m.goals"), "ha-goal", gl);
        }}, new Runnable() { public void run() {
          DocRender.shareText(a, S("ha.m.goals"), Docs.linesText(S("ha.m.goals"), gl));
        }}));
        gCard.addView(progBar(a, g.l("targetPaisa") > 0 ? g.l("savedPaisa") * 100.0 / g.l("targetPaisa") : 0));
        Button contBtn = Ui.smallButton(a, S("ha.goal.contribute"), Ui.GREEN);
        contBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            LinearLayout cForm = Ui.col(a);
            cForm.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText cAmt = field(a, cForm, S("ha.quick.amount"), "", true);
            new AlertDialog.Builder(a).setTitle(S("ha.goal.contribute")).setView(cForm)
                .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                  Ui.safe(a, new Runnable() { public void run() {
                    try {
                      JSONObject args = new JSONObject();
                      args.put("goalId", goal.s("id"));
                      args.put("amountPaisa", Math.round(Ui.parse(cAmt.getText().toString(), 0) * 100));
                      args.put("accountId", HomeAgent.lastUsedAccountId(db));
                      JSONObject r = HomeAgent.requestWrite(db, "contribute_to_goal", args, null);
                      handleWriteResult(a, r, null);
                      a.refresh();
                    } catch (Exception e) {}
                  }});
                }})
                .setNegativeButton(S("ui.cancel"), null).show();
          }});
        }});
        gCard.addView(contBtn);
        lo.addView(gCard);
      }
      return Ui.scroll(a, lo);
    }
  }

  // ─── RecurringScr ──────────────────────────────────────────────────────────
  static class RecurringScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.recurring");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.recurring.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        recDialog(a);
      }});
      lo.addView(addBtn);

      for (SkyDb.Row r : HomeAgent.live(db, "ha_recurring", "nextDueDate")) {
        final SkyDb.Row rec = r;
        LinearLayout rCard = Ui.compactCard(a);
        rCard.addView(Ui.text(a, r.s("title") + " — " + HomeAgent.fmtPaisa(r.l("amountPaisa")), 15, Ui.INK, false));
        rCard.addView(Ui.small(a, r.s("frequency") + " • " + S("ha.recurring.next") + ": " + Ui.fmtDate(r.s("nextDueDate"))));
        Button payBtn = Ui.smallButton(a, S("ha.recurring.paid"), Ui.GREEN);
        payBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            try {
              JSONObject args = new JSONObject();
              args.put("recurringId", rec.s("id"));
              JSONObject result = HomeAgent.requestWrite(db, "mark_bill_paid", args, null);
              handleWriteResult(a, result, null);
              a.refresh();
            } catch (Exception e) {}
          }});
        }});
        rCard.addView(payBtn);
        lo.addView(rCard);
      }

      // Proposals
      List<JSONObject> proposals = HomeAgent.proposeFromHistory(db);
      if (!proposals.isEmpty()) {
        lo.addView(Ui.groupHead(a, S("ha.recurring.proposals")));
        for (final JSONObject p : proposals) {
          LinearLayout pCard = Ui.compactCard(a);
          pCard.addView(Ui.text(a, p.optString("title") + " — " +
              HomeAgent.fmtPaisa(p.optLong("amountPaisa")) + " ×" + p.optInt("occurrences"), 15, Ui.INK, false));
          LinearLayout dRow = Ui.row(a);
          Button accept = Ui.smallButton(a, S("ha.accept"), Ui.GREEN);
          accept.setLayoutParams(Ui.chipLp(a, true));
          accept.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
              try {
                JSONObject args = new JSONObject();
                args.put("title", p.optString("title"));
                args.put("amountPaisa", p.optLong("amountPaisa"));
                args.put("categoryId", p.optString("categoryId"));
                args.put("frequency", "monthly");
                args.put("dayOfMonth", p.optInt("dayOfMonth"));
                args.put("nextDueDate", HomeAgent.nextDateWithDay(p.optInt("dayOfMonth"), HomeAgent.todayISO()));
                JSONObject r = HomeAgent.requestWrite(db, "add_recurring", args, null);
                handleWriteResult(a, r, null);
                a.refresh();
              } catch (Exception e) {}
            }});
          }});
          Button dismiss = Ui.smallButton(a, S("ha.reject"), Ui.GREY);
          dismiss.setLayoutParams(Ui.chipLp(a, false));
          dismiss.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
              HomeAgent.setSetting(db, "recprop_dismissed_" + p.optString("categoryId") + "_" + p.optLong("amountPaisa"), "1");
              a.refresh();
            }});
          }});
          dRow.addView(accept);
          dRow.addView(dismiss);
          pCard.addView(dRow);
          lo.addView(pCard);
        }
      }
      return Ui.scroll(a, lo);
    }

    static void recDialog(final MainActivity a) {
      final SkyDb db = a.db;
      LinearLayout form = Ui.col(a);
      form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
      final EditText title = field(a, form, S("ha.recurring.title"), "", false);
      final EditText amt = field(a, form, S("ha.quick.amount"), "", true);
      final String[] catId = {"hcat_other"};
      final String[] catN = {""};
      form.addView(haPickerRow(a, S("ha.quick.category"), catId, catN,
          new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_categories", "sortOrder"); }},
          "nameUr",
          new Runnable() { public void run() { categoryDialog(a, new StrCb() { public void onPick(String id, String name) { catId[0] = id; catN[0] = name; }}); }}, null));

      final Ui.DateField nextDate = new Ui.DateField(a, HomeAgent.todayISO());
      form.addView(nextDate.view);

      final String[] freq = {"monthly"};
      final Button freqBtn = Ui.smallButton(a, S("ha.recurring.freq") + ": monthly", Ui.GREY);
      freqBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        final String[] frequencies = {"monthly", "weekly", "yearly"};
        new AlertDialog.Builder(a).setTitle(S("ha.recurring.freq"))
            .setItems(frequencies, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
              freq[0] = frequencies[w];
              freqBtn.setText(S("ha.recurring.freq") + ": " + frequencies[w]);
            }}).show();
      }});
      form.addView(freqBtn);

      new AlertDialog.Builder(a).setTitle(S("ha.recurring.add")).setView(form)
          .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              try {
                JSONObject args = new JSONObject();
                args.put("title", title.getText().toString().trim());
                args.put("amountPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
                args.put("categoryId", catId[0]);
                args.put("frequency", freq[0]);
                args.put("nextDueDate", nextDate.getIso());
                args.put("dayOfMonth", Integer.parseInt(nextDate.getIso().substring(8, 10)));
                JSONObject r = HomeAgent.requestWrite(db, "add_recurring", args, null);
                handleWriteResult(a, r, null);
                a.refresh();
              } catch (Exception e) {}
            }});
          }})
          .setNegativeButton(S("ui.cancel"), null).show();
    }
  }

  // ─── BudgetsScr ────────────────────────────────────────────────────────────
  static class BudgetsScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.budgets");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.budget.set"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        budgetDialog(a);
      }});
      lo.addView(addBtn);

      lo.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
        List<String> bl = new ArrayList<String>();
        try {
          for (JSONObject b : HomeAgent.budgetStatus(db, HomeAgent.todayISO()))
            bl.add(HomeAgent.catName(db, b.optString("categoryId"), Str.isEn()) + " — "
                + HomeAgent.fmtPaisa(b.optLong("spentPaisa")) + " / "
                + HomeAgent.fmtPaisa(b.optLong("limitPaisa")));
        } catch (Exception ignore) {}
        return Docs.linesDoc(a, S("ha.m.budgets"), "ha-budgets", bl);
      }}, new Runnable() { public void run() {
        StringBuilder sb = new StringBuilder();
        try {
          for (JSONObject b : HomeAgent.budgetStatus(db, HomeAgent.todayISO()))
            sb.append(HomeAgent.catName(db, b.optString("categoryId"), Str.isEn())).append(" — ")
                .append(HomeAgent.fmtPaisa(b.optLong("spentPaisa"))).append(" / ")
                .append(HomeAgent.fmtPaisa(b.optLong("limitPaisa"))).append("\n");
        } catch (Exception ignore) {}
        DocRender.shareText(a, S("ha.m.budgets"), sb.toString());
      }}));

      for (final JSONObject b : HomeAgent.budgetStatus(db, HomeAgent.todayISO())) {
        int lightColor = "red".equals(b.optString("light")) ? Ui.RED
            : "yellow".equals(b.optString("light")) ? Ui.ORANGE : Ui.GREEN;
        LinearLayout bCard = Ui.compactCard(a);
        bCard.addView(Ui.text(a, "● " + HomeAgent.catName(db, b.optString("categoryId"), Str.isEn()) +
            " — " + b.optDouble("pct") + "%", 15, lightColor, false));
        bCard.addView(Ui.small(a, HomeAgent.fmtPaisa(b.optLong("spentPaisa")) + " / " +
            HomeAgent.fmtPaisa(b.optLong("limitPaisa")) + " • " + S("ha.dash.remaining") + ": " +
            HomeAgent.fmtPaisa(b.optLong("remainingPaisa"))));
        lo.addView(bCard);
      }
      return Ui.scroll(a, lo);
    }

    static void budgetDialog(final MainActivity a) {
      final SkyDb db = a.db;
      LinearLayout form = Ui.col(a);
      form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
      final String[] catId = {"hcat_grocery"};
      final String[] catN = {""};
      form.addView(haPickerRow(a, S("ha.quick.category"), catId, catN,
          new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_categories", "sortOrder"); }},
          "nameUr",
          new Runnable() { public void run() { categoryDialog(a, new StrCb() { public void onPick(String id, String name) { catId[0] = id; catN[0] = name; }}); }}, null));
      final EditText amt = field(a, form, S("ha.budget.limit"), "", true);
      new AlertDialog.Builder(a).setTitle(S("ha.budget.set")).setView(form)
          .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              try {
                JSONObject args = new JSONObject();
                args.put("categoryId", catId[0]);
                args.put("limitPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
                JSONObject r = HomeAgent.requestWrite(db, "set_budget", args, null);
                handleWriteResult(a, r, null);
                a.refresh();
              } catch (Exception e) {}
            }});
          }})
          .setNegativeButton(S("ui.cancel"), null).show();
    }
  }

  // ─── CategoriesScr ─────────────────────────────────────────────────────────
  static class CategoriesScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.categories");
      Button addBtn = Ui.bigButton(a, "+ " + S("ha.cat.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        categoryDialog(a, null);
      }});
      lo.addView(addBtn);

      for (SkyDb.Row c : HomeAgent.live(db, "ha_categories", "sortOrder")) {
        final SkyDb.Row cat = c;
        LinearLayout cCard = Ui.compactCard(a);
        cCard.addView(Ui.text(a, c.s("icon") + " " + c.s(Str.isEn() ? "nameEn" : "nameUr") +
            " — " + c.s("type"), 15, Ui.INK, false));
        if (c.l("isDefault") == 0) {
          Button del = Ui.smallButton(a, S("ha.delete"), Ui.RED);
          del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(a, new Runnable() { public void run() {
              HomeAgent.softDelete(db, "ha_categories", cat.s("id"));
              a.refresh();
            }});
          }});
          cCard.addView(del);
        }
        lo.addView(cCard);
      }
      return Ui.scroll(a, lo);
    }
  }

  // ─── AccountsScr ───────────────────────────────────────────────────────────
  static class AccountsScr {
    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.accounts");
      JSONObject ab = HomeAgent.getAccountBalances(db);
      lo.addView(Ui.text(a, S("ha.acc.total") + ": " + HomeAgent.fmtPaisa(ab.optLong("totalPaisa")),
          16, Ui.INK, true));

      lo.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
        List<String> al = new ArrayList<String>();
        al.add(S("ha.acc.total") + ": " + HomeAgent.fmtPaisa(
            HomeAgent.getAccountBalances(db).optLong("totalPaisa")));
        for (SkyDb.Row acc : HomeAgent.live(db, "ha_accounts", "createdAt"))
          al.add(acc.s("name") + " — " + acc.s("type"));
        return Docs.linesDoc(a, S("ha.m.accounts"), "ha-accounts", al);
      }}, new Runnable() { public void run() {
        DocRender.shareText(a, S("ha.m.accounts"),
            S("ha.acc.total") + ": " + HomeAgent.fmtPaisa(
                HomeAgent.getAccountBalances(db).optLong("totalPaisa")));
      }}));

      Button addBtn = Ui.bigButton(a, "+ " + S("ha.acc.add"), Ui.CTA);
      addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        accountDialog(a, null);
      }});
      lo.addView(addBtn);

      // Transfer button
      Button transBtn = Ui.bigButton(a, S("ha.acc.transfer"), Ui.BLUE);
      transBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        transferDialog(a);
      }});
      lo.addView(transBtn);

      for (SkyDb.Row acc : HomeAgent.live(db, "ha_accounts", "createdAt")) {
        final SkyDb.Row account = acc;
        LinearLayout aCard = Ui.compactCard(a);
        aCard.addView(Ui.text(a, acc.s("name") + " (" + acc.s("type") + ") — " +
            HomeAgent.fmtPaisa(acc.l("currentBalancePaisa")), 15, Ui.INK, false));
        // Balance correction via set_account_balance
        Button fixBtn = Ui.smallButton(a, S("ha.acc.fix.balance"), Ui.GREY);
        fixBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          Ui.safe(a, new Runnable() { public void run() {
            LinearLayout f = Ui.col(a);
            f.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
            final EditText newBal = field(a, f, S("ha.acc.new.balance"),
                String.valueOf(account.l("currentBalancePaisa") / 100.0), true);
            new AlertDialog.Builder(a).setTitle(S("ha.acc.fix.balance")).setView(f)
                .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int ww) {
                  Ui.safe(a, new Runnable() { public void run() {
                    try {
                      JSONObject args = new JSONObject();
                      args.put("accountId", account.s("id"));
                      args.put("amountPaisa", Math.round(Ui.parse(newBal.getText().toString(), 0) * 100));
                      args.put("balanceCorrection", true);
                      JSONObject r = HomeAgent.requestWrite(db, "set_account_balance", args, null);
                      handleWriteResult(a, r, null);
                      a.refresh();
                    } catch (Exception e) {}
                  }});
                }})
                .setNegativeButton(S("ui.cancel"), null).show();
          }});
        }});
        aCard.addView(fixBtn);
        lo.addView(aCard);
      }
      return Ui.scroll(a, lo);
    }

    static void transferDialog(final MainActivity a) {
      final SkyDb db = a.db;
      LinearLayout form = Ui.col(a);
      form.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
      final String[] from = {""};
      final String[] to = {""};
      final String[] fromN = {""};
      final String[] toN = {""};
      form.addView(haPickerRow(a, S("ha.acc.from"), from, fromN,
          new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_accounts", "createdAt"); }},
          "name",
          new Runnable() { public void run() { accountDialog(a, new StrCb() { public void onPick(String id, String name) { from[0] = id; fromN[0] = name; }}); }}, null));
      form.addView(haPickerRow(a, S("ha.acc.to"), to, toN,
          new Callable<List<SkyDb.Row>>() { public List<SkyDb.Row> call() { return HomeAgent.live(db, "ha_accounts", "createdAt"); }},
          "name",
          new Runnable() { public void run() { accountDialog(a, new StrCb() { public void onPick(String id, String name) { to[0] = id; toN[0] = name; }}); }}, null));
      final EditText amt = field(a, form, S("ha.quick.amount"), "", true);
      new AlertDialog.Builder(a).setTitle(S("ha.acc.transfer")).setView(form)
          .setPositiveButton(S("ha.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            Ui.safe(a, new Runnable() { public void run() {
              try {
                JSONObject args = new JSONObject();
                args.put("fromAccountId", from[0]);
                args.put("toAccountId", to[0]);
                args.put("amountPaisa", Math.round(Ui.parse(amt.getText().toString(), 0) * 100));
                JSONObject r = HomeAgent.requestWrite(db, "transfer_between_accounts", args, null);
                handleWriteResult(a, r, null);
                a.refresh();
              } catch (Exception e) {}
            }});
          }})
          .setNegativeButton(S("ui.cancel"), null).show();
    }
  }

  // ─── TxScr (transaction list) ──────────────────────────────────────────────
  static class TxScr {
    static String query = "";
    static String filterCat = "";

    public static View create(final MainActivity a) {
      a.setHelpKey("homeagent");
      final SkyDb db = a.db;
      HomeAgent.ensure(db);
      LinearLayout lo = subPage(a, "ha.m.transactions");

      // Search bar
      final EditText searchInp = Ui.input(a, S("ha.tx.search"), false);
      searchInp.setText(query);
      Button searchBtn = Ui.smallButton(a, S("ha.tx.search.btn"), Ui.BLUE);
      searchBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        query = searchInp.getText().toString().trim();
        a.refresh();
      }});
      lo.addView(searchInp);
      lo.addView(searchBtn);

      // Quick Entry
      Button quickBtn = Ui.bigButton(a, "+ " + S("ha.quick.title"), Ui.CTA);
      quickBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        quickEntry(a, null);
      }});
      lo.addView(quickBtn);

      // Fetch transactions
      JSONObject filter = new JSONObject();
      try {
        if (!query.isEmpty()) filter.put("query", query);
        if (!filterCat.isEmpty()) filter.put("categoryId", filterCat);
      } catch (Exception ex) {}
      List<SkyDb.Row> txs = HomeAgent.searchTransactions(db, filter);

      String lastDate = "";
      for (final SkyDb.Row tx : txs) {
        if (!tx.s("dateISO").equals(lastDate)) {
          lastDate = tx.s("dateISO");
          lo.addView(Ui.groupHead(a, Ui.fmtDate(lastDate)));
        }
        LinearLayout txCard = Ui.compactCard(a);
        txCard.addView(Ui.text(a, HomeAgent.catName(db, tx.s("categoryId"), Str.isEn()) +
            " — " + HomeAgent.fmtPaisa(tx.l("amountPaisa")) +
            ("income".equals(tx.s("type")) ? " (＋)" :
             "expense".equals(tx.s("type")) ? " (－)" : ""), 15, Ui.INK, false));
        txCard.addView(Ui.small(a, (tx.s("merchant").isEmpty() ? "" : tx.s("merchant") + " • ") +
            tx.s("note")));

        // Share — one-off text
        final List<String> tl = new ArrayList<String>();
        tl.add(tx.s("dateISO") + " — " + HomeAgent.catName(db, tx.s("categoryId"), Str.isEn()));
        tl.add(HomeAgent.fmtPaisa(tx.l("amountPaisa")) + " • " + tx.s("type"));
        if (!tx.s("merchant").isEmpty()) tl.add(tx.s("merchant"));
        if (!tx.s("note").isEmpty()) tl.add(tx.s("note"));
        txCard.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
          return Docs.linesDoc(a, S("ha.m.transactions"), "ha-tx", tl);
        }}, new Runnable() { public void run() {
          DocRender.shareText(a, S("ha.m.transactions"), Docs.linesText(S("ha.m.transactions"), tl));
        }}));

        // Edit / Delete
        txCard.addView(Ui.entryActions(a, new Runnable() { public void run() {
          Ui.safe(a, new Runnable() { public void run() {
            try {
              JSONObject fields = new JSONObject();
              fields.put("id", tx.s("id"));
              fields.put("type", tx.s("type"));
              fields.put("amountPaisa", tx.l("amountPaisa"));
              fields.put("categoryId", tx.s("categoryId"));
              fields.put("accountId", tx.s("accountId"));
              fields.put("dateISO", tx.s("dateISO"));
              fields.put("merchant", tx.s("merchant"));
              fields.put("note", tx.s("note"));
              quickEntry(a, fields);
            } catch (Exception ex) {}
          }});
        }}, new Runnable() { public void run() {
          Ui.safe(a, new Runnable() { public void run() {
            try {
              JSONObject args = new JSONObject();
              args.put("id", tx.s("id"));
              JSONObject r = HomeAgent.requestWrite(db, "delete_transaction", args, null);
              tab = 1;
              handleWriteResult(a, r, null);
              tab = 2;
              a.refresh();
            } catch (Exception ex) {}
          }});
        }}));
        lo.addView(txCard);
      }
      if (txs.isEmpty()) {
        lo.addView(Ui.small(a, S("ha.tx.empty")));
      }
      return Ui.scroll(a, lo);
    }
  }
}
