package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen sheet for editing a pending draft line of a bill: quantity, rate, count,
 * description, discount, free quantity and FBR sale type / rate.
 */
public class ItemEntryScr {
  /** Guards against stacking a second watcher if the same draft re-opens this sheet. */
  private static final Map<EditText, TextWatcher> HOSTED_TW = new HashMap<>();
  /** The watcher last attached to each count box, so a re-opened sheet replaces it. */
  private static final Map<EditText, TextWatcher> HOSTED_COUNT_TW = new HashMap<>();

  private static void host(LinearLayout row, View v) {
    // The draft's boxes are reused every time the sheet opens. A View can have only one parent, so
    // it is detached from the old layout before addView, which would otherwise throw.
    if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
    row.addView(v);
  }

  /** Open the sheet. {@code updateTotal} recomputes the draft's totals (used on Save); */
  /** {@code openNew} starts the next item (used by Save & New). */
  public static void editDraft(final MainActivity ctx, final BillFormScr.Draft draft,
      final Runnable updateTotal, boolean isBuy, boolean txTaxEnabled, final Runnable openNew) {
    // The close runnable is built before the dialog exists. The one-slot array lets it see the
    // dialog once it is created, and close does nothing until then.
    final AlertDialog[] holder = new AlertDialog[1];
    final Runnable close = new Runnable() {
      public void run() {
        if (holder[0] != null) holder[0].dismiss();
      }
    };

    LinearLayout p = Ui.page(ctx);
    p.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 10));

    // header: back, title, settings, help
    LinearLayout head = Ui.row(ctx);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView bk = Ui.text(ctx, "←", 20, Ui.INK, false);
    bk.setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
    bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close.run(); } });
    head.addView(bk);
    head.addView(Ui.text(ctx, Str.t("vf.add.items.sale"), 20, Ui.INK, false), Ui.lpW(1f));
    // Shortcut to Settings: closes this sheet and opens the settings screen.
    head.addView(TxnItemDialog.wIconBox(ctx, 6, Str.t("ui.settings.2"), new View.OnClickListener() {
      public void onClick(View v) {
        close.run();
        ctx.push(new com.ralnoza.app.MainActivity.SF() {
          public View create(MainActivity c) { return SettingsScr.create(c); }
        });
      }
    }));
    head.addView(Ui.helpBtn(ctx, "itementry"));
    p.addView(head);

    p.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.item.name")));
    p.addView(Ui.text(ctx, draft.displayName, 16, Ui.INK, false));

    LinearLayout qtyRow = Ui.row(ctx);
    LinearLayout e1 = Ui.col(ctx);
    e1.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.quantity.2")));
    host(e1, draft.bagsEt);
    LinearLayout e2 = Ui.col(ctx);
    e2.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.unit")));
    e2.addView(Ui.text(ctx, draft.unit, 16, Ui.INK, false));
    qtyRow.addView(e1, TxnItemDialog.wColLp(ctx, true));
    qtyRow.addView(e2, TxnItemDialog.wColLp(ctx, false));
    p.addView(qtyRow);

    p.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.rate.price.unit")));
    host(p, draft.rateEt);

    // Breakdown of the derived count, shown under the count box.
    final TextView countCalcTv = Ui.small(ctx, "");
    countCalcTv.setVisibility(View.GONE);
    if (draft.countEt != null) {
      p.addView(TxnItemDialog.wLabel(ctx, Str.t("vf.count")));
      host(p, draft.countEt);
      p.addView(countCalcTv);
    }

    if (draft.descEt != null) {
      p.addView(TxnItemDialog.wLabel(ctx, Str.t("vf.item.desc")));
      host(p, draft.descEt);
    }

    // A count already present when the sheet opens counts as typed by hand.
    boolean[] countManual = {
        draft.countEt != null && !draft.countEt.getText().toString().trim().isEmpty()};
    final boolean[] countSetting = {false};
    // Derives the count from the product's data and the quantity, unless it was typed by hand.
    final Runnable deriveCount = new Runnable() {
      public void run() {
        // Once the count is manual, derivation never overwrites it again.
        if (draft.countEt == null || countManual[0]) {
          countCalcTv.setText(""); countCalcTv.setVisibility(View.GONE); return;
        }
        SkyDb.Row prod = ctx.db.one("SELECT * FROM products WHERE id=?",
            String.valueOf(draft.productId));
        // If the product row is gone, no count is derived.
        if (prod == null) { countCalcTv.setText(""); countCalcTv.setVisibility(View.GONE); return; }
        CountDerive.In in = CountDerive.inputsFor(
            TlUi.core(ctx), TlUi.library(ctx), prod);
        in.qty = Ui.parse(draft.bagsEt.getText().toString(), 0);
        // The draft's chosen unit wins when it has a factor; else the product's own unit.
        in.unit = (draft.unitFactor > 0 && !draft.unitId.isEmpty())
            ? draft.unitId : prod.s("unit");
        CountDerive.Out out = CountDerive.derive(in);
        if (out.derived) {
          // Fence the programmatic set so the count watcher does not mark the count as typed by
          // hand.
          countSetting[0] = true;
          draft.countEt.setText(Ui.num(out.count));
          countSetting[0] = false;
          String calc = CountDerive.line(out, in);
          countCalcTv.setText(calc.isEmpty() ? "" : (Str.t("vf.count.calc") + ": " + calc));
          countCalcTv.setVisibility(calc.isEmpty() ? View.GONE : View.VISIBLE);
        } else { countCalcTv.setText(""); countCalcTv.setVisibility(View.GONE); }
      }
    };
    // Subtotal (rate x qty) and the total after discount, recomputed on every edit.
    p.addView(Ui.text(ctx, Str.t("vf.totals.taxes"), 14, Ui.BLUE, false));
    final TextView subTv = Ui.text(ctx, "", 15, Ui.INK, false);
    p.addView(subTv);
    // Discount runs two-way: type the percent or the amount, the other follows.
    final EditText discRsEt = Ui.input(ctx, Str.t("ui.discount.amount"), true);
    TxnItemDialog.wInput(ctx, discRsEt);
    // Discount (%) + Discount (amount) side by side — one row, not stacked.
    if (isBuy && draft.discEt != null) {
      LinearLayout dRow = Ui.row(ctx);
      LinearLayout dPct = Ui.col(ctx); dPct.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.discount.4"))); host(dPct, draft.discEt);
      LinearLayout dRs = Ui.col(ctx); dRs.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.discount.amount"))); dRs.addView(discRsEt);
      dRow.addView(dPct, TxnItemDialog.wColLp(ctx, true));
      dRow.addView(dRs, TxnItemDialog.wColLp(ctx, false));
      p.addView(dRow);
    }
    if (txTaxEnabled && draft.freeEt != null) {
      p.addView(TxnItemDialog.wLabel(ctx, Str.t("ui.free.qty")));
      host(p, draft.freeEt);
    }
    // FBR: per-item sale type + rate.
    if (draft.fbrRateEt != null) {
      p.addView(TxnItemDialog.wLabel(ctx, Str.t("fbr.saltype")));
      final TextView fbrTypeTv = Ui.text(ctx, draft.fbrSaleType == null || draft.fbrSaleType.isEmpty()
          ? "Goods at standard rate (default)" : draft.fbrSaleType, 15, Ui.INK, false);
      fbrTypeTv.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 10));
      fbrTypeTv.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          new AlertDialog.Builder(ctx).setTitle(Str.t("fbr.saltype"))
              .setItems(FbrCore.SALE_TYPES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                  // The choice is written to the draft at once, before Save is pressed.
                  draft.fbrSaleType = FbrCore.SALE_TYPES[i];
                  fbrTypeTv.setText(draft.fbrSaleType);
                }
              }).show();
        }
      });
      p.addView(fbrTypeTv);
      p.addView(TxnItemDialog.wLabel(ctx, Str.t("fbr.rate")));
      host(p, draft.fbrRateEt);
    }
    final TextView totTv = Ui.text(ctx, "", 18, Ui.INK, false);
    TxnItemDialog.wAmt(totTv, 18);
    p.addView(totTv);

    final boolean[] syncing = {false};
    // Set by the watcher when the latest edit was made in the amount box.
    final boolean[] amtEdited = {false};
    final Runnable recalc = new Runnable() {
      public void run() {
        double base = Ui.parse(draft.bagsEt.getText().toString(), 0) * Ui.parse(draft.rateEt.getText().toString(), 0);
        double pct = draft.discEt != null ? Ui.parse(draft.discEt.getText().toString(), 0) : 0;
        // setText below fires the watchers at once. The flag keeps them from re-entering recalc
        // while the two boxes are brought into agreement.
        if (!syncing[0]) { // pull the two discount boxes into agreement, quietly
          syncing[0] = true;
          double rs = Ui.parse(discRsEt.getText().toString(), 0), rsFromPct = base * pct / 100.0;
          // When the amount box was edited and differs by more than 0.009, the percent is
          // recomputed from it, and only when base > 0. Otherwise the amount is rewritten from the
          // percent.
          // Example: base 2000 at 5% gives 100; typing 150 sets 7.5%.
          if (amtEdited[0] && Math.abs(rs - rsFromPct) > 0.009 && draft.discEt != null) {
            if (base > 0) { pct = rs / base * 100.0; draft.discEt.setText(Ui.num(pct)); }
          } else discRsEt.setText(Ui.num(rsFromPct));
          syncing[0] = false;
        }
        // The total always uses the percent. With base 0, a typed amount changes nothing and the
        // discount is 0.
        double disc = base * pct / 100.0;
        subTv.setText(Str.t("vf.subtotal.rate.qty") + "  " + Ui.CUR + " " + Ui.money(base));
        totTv.setText(Str.t("ui.total.amount") + "  " + Ui.CUR + " " + Ui.money(base - disc));
        deriveCount.run();
      }
    };
    // Recalculates on edits to bags / rate / discount % / discount amount / free,
    // except while the discount boxes are being synced.
    TextWatcher tw = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int st, int bf, int ct) {}
      public void onTextChanged(CharSequence s, int st, int bf, int ct) {}
      public void afterTextChanged(Editable e) {
        if (!syncing[0]) { amtEdited[0] = e == discRsEt.getText(); recalc.run(); }
      }
    };
    // The watcher is keyed by the bags box. The previous sheet's watcher is removed from every
    // shared box before the new one is added, so edits don't run recalc once per past opening.
    // discRsEt is new on each opening, so it needs no removal.
    TextWatcher old = HOSTED_TW.get(draft.bagsEt);
    if (old != null) { draft.bagsEt.removeTextChangedListener(old); draft.rateEt.removeTextChangedListener(old);
        if (draft.discEt != null) draft.discEt.removeTextChangedListener(old); if (draft.freeEt != null) draft.freeEt.removeTextChangedListener(old); }
    draft.bagsEt.addTextChangedListener(tw); draft.rateEt.addTextChangedListener(tw);
    if (draft.discEt != null) draft.discEt.addTextChangedListener(tw);
    discRsEt.addTextChangedListener(tw);
    if (draft.freeEt != null) draft.freeEt.addTextChangedListener(tw);
    HOSTED_TW.put(draft.bagsEt, tw);
    // Manual count wins: editing the count box yourself flips it manual and the
    // breakdown line clears. Programmatic sets are fenced by countSetting.
    if (draft.countEt != null) {
      // Same rule for the count box. Exactly one count watcher stays attached per box.
      TextWatcher oldCt = HOSTED_COUNT_TW.get(draft.countEt);
      if (oldCt != null) draft.countEt.removeTextChangedListener(oldCt);
      TextWatcher twCount = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int st, int bf, int ct) {}
        public void onTextChanged(CharSequence s, int st, int bf, int ct) {}
        public void afterTextChanged(Editable e) {
          // Only edits made outside deriveCount reach here. They lock the count as manual for the
          // rest of this opening and hide the breakdown.
          if (!countSetting[0]) { countManual[0] = true; countCalcTv.setText(""); countCalcTv.setVisibility(View.GONE); }
        }
      };
      draft.countEt.addTextChangedListener(twCount);
      HOSTED_COUNT_TW.put(draft.countEt, twCount);
    }
    // The first pass runs after the watchers are attached. It fills subtotal, total and the
    // derived count, and syncs the discount boxes.
    recalc.run();

    LinearLayout bbar = Ui.bottomBar(ctx);
    Button saveNew = Ui.barButton(ctx, Str.t("ui.txn.save.new"), Ui.GREY);
    saveNew.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 10, ctx));
    saveNew.setTextColor(Ui.INK);
    TxnItemDialog.wButton(saveNew, 16);
    saveNew.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Both buttons refuse a quantity of zero or less and keep the sheet open.
        if (Ui.parse(draft.bagsEt.getText().toString(), 0) <= 0) { Ui.toast(ctx, Str.t("toast.write.the.quantity")); return; }
        close.run();
        if (openNew != null) openNew.run();
      }
    });
    bbar.addView(saveNew, Ui.barBtnLp(ctx));
    Button saveB = Ui.barButton(ctx, Str.t("ui.txn.save"), Ui.RED);
    TxnItemDialog.wButton(saveB, 16);
    saveB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (Ui.parse(draft.bagsEt.getText().toString(), 0) <= 0) { Ui.toast(ctx, Str.t("toast.write.the.quantity")); return; }
        // Totals are recomputed before the sheet closes.
        updateTotal.run();
        close.run();
      }
    });
    bbar.addView(saveB, Ui.barBtnLp(ctx));

    final TextWatcher ownTw = tw;
    AlertDialog d = new AlertDialog.Builder(ctx).setView(Ui.withBar(ctx, p, bbar))
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface di) {
            // Detach this sheet's watchers and drop the map entries so the boxes are not kept.
            if (HOSTED_TW.get(draft.bagsEt) != ownTw) return;
            HOSTED_TW.remove(draft.bagsEt);
            draft.bagsEt.removeTextChangedListener(ownTw); draft.rateEt.removeTextChangedListener(ownTw);
            if (draft.discEt != null) draft.discEt.removeTextChangedListener(ownTw);
            if (draft.freeEt != null) draft.freeEt.removeTextChangedListener(ownTw);
            if (draft.countEt != null) {
              TextWatcher ct = HOSTED_COUNT_TW.remove(draft.countEt);
              if (ct != null) draft.countEt.removeTextChangedListener(ct);
            }
          }
        }).create();
    holder[0] = d; d.show();
    // Full-screen sheet.
    if (d.getWindow() != null) {
      // -1 is MATCH_PARENT for width and height. It is set after show() so the dialog's default
      // sizing does not replace it.
      d.getWindow().setLayout(-1, -1);
    }
    Ui.kbdWindow(d);
  }
}
