package com.ralnoza.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The grouped transaction picker: Sale / Purchase / Other sections of icon tiles in a
 * fixed 4-per-row grid, shown as a dialog docked to the bottom of the screen.
 *
 * <p>{@link #showForParty} opens it in a customer or supplier context: tiles prefill
 * that party, and the Payment In / Payment Out tiles run the given callbacks.
 * {@link #showGeneral} opens it without a party; Payment In / Payment Out then open the
 * bills / purchases screens.
 *
 * <p>{@link #anyVisible} tells whether any tile is allowed for the current role and profile;
 * sections without allowed tiles are dropped.
 */
public final class TxnSheet {

  /** Where the picker was opened from — decides Payment In/Out dispatch. */
  public static final int CTX_NONE = 0;      // general, no party
  public static final int CTX_CUSTOMER = 1;  // customer context
  public static final int CTX_SUPPLIER = 2;  // supplier context

  /** Card inner padding. */
  static final int CARD_PAD_DP = 14;
  /** Side inset of the dialog content. */
  static final int SIDE_DP = 10;
  /** Fixed height of a section title. */
  static final int GROUP_HEAD_H_DP = 34;
  /** Gap between two sections. */
  static final int GROUP_GAP_DP = 10;

  /** Tile cell height for the 4-column grid. */
  static final int TILE_ROW_H_DP = 96;
  /** Glyph square inside a tile... */
  static final int TILE_CELL_DP = 48;
  /** ...and the icon size inside that square. */
  static final int TILE_GLYPH_DP = 24;
  /** The close glyph inside the close button. */
  static final int X_GLYPH_DP = 20;
  /** Footer reserved beneath the grid. */
  static final int X_ZONE_DP = 71;
  /** The close button's outer width/height. */
  static final int X_DP = 45;

  /**
   * Static helpers only; never instantiated.
   */
  private TxnSheet() {}

  /** Translate and strip any leading non-letter/non-digit prefix (e.g. an emoji). */
  private static String lab(String s) {
    // Removes the leading run of characters that are neither letters nor digits, then trims the
    // spaces left behind. For example, "→ Sale" becomes "Sale". A label made only of symbols
    // becomes empty.
    return Str.t(s).replaceAll("^[^\\p{L}\\p{N}]+", "").trim();
  }

  /** A tile: icon index, label and action. */
  private static final class Tile {
    final int ico;
    final String label;
    final Runnable act;
    Tile(int ico, String label, Runnable act) {
      this.ico = ico;
      this.label = label;
      this.act = act;
    }
  }

  /** A titled section of tiles. */
  private static final class Group {
    final String title;
    final List<Tile> tiles = new ArrayList<>();
    Group(String title) {
      this.title = title;
    }
  }

  /** Whether the picker has anything to show. */
  public static boolean anyVisible(MainActivity a) {
    // No tile condition depends on the context, so checking the general context gives the same
    // answer as the party contexts.
    return !buildGroups(a, CTX_NONE, 0, null, null).isEmpty();
  }

  /**
   * Open the picker for a customer ({@code toCustomer}) or a supplier; the Payment In /
   * Payment Out tiles run {@code payIn} / {@code payOut}.
   */
  public static void showForParty(final MainActivity a, boolean toCustomer, long partyId,
      Runnable payIn, Runnable payOut) {
    show(a, toCustomer ? CTX_CUSTOMER : CTX_SUPPLIER, partyId, payIn, payOut);
  }

  /** Open the general picker — no party. */
  public static void showGeneral(final MainActivity a) {
    show(a, CTX_NONE, 0, null, null);
  }

  private static void push(MainActivity a, MainActivity.SF f) {
    a.push(f);
  }

  /** Build the section list for the requested context. */
  private static List<Group> buildGroups(final MainActivity a, final int ctx, final long pid,
      final Runnable payIn, final Runnable payOut) {
    // The party id only prefills forms on its own side. 0 means no party, so a supplier never
    // prefills sale forms.
    final long customer = ctx == CTX_CUSTOMER ? pid : 0;
    final long supplier = ctx == CTX_SUPPLIER ? pid : 0;

    List<Group> sections = new ArrayList<>();

    // ── SALE ──
    Group sale = new Group(Str.t("txn.group.sale"));
    // Each tile is added only when its role and module checks pass. The order of the adds is the
    // order on screen.
    if (Roles.can(a, 3)) {
      sale.tiles.add(new Tile(39, lab("ui.sale.invoice.3"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return BillFormScr.create(act, 0, customer); }
        }); } }));
    }
    if (Parts.on(a, "pos") && Roles.can(a, 4)) {
      sale.tiles.add(new Tile(40, Str.t("txn.pos.sale"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return PosScr.create(act); }
        }); } }));
    }
    if (Roles.can(a, 5)) {
      sale.tiles.add(new Tile(14, lab("ui.payment.in.2"), new Runnable() {
        @Override public void run() {
          // With no party, this opens the bills screen. With a party, it runs payIn, and a null
          // payIn does nothing after the dialog has already closed.
          if (ctx == CTX_NONE) {
            // no party: open the bills screen
            push(a, new MainActivity.SF() {
              @Override public View create(MainActivity act) { return BillsScr.create(act); }
            });
          } else if (payIn != null) {
            payIn.run();
          }
        } }));
    }
    // Sale Return
    if (Profile.moduleOn(a, "returns") && Roles.can(a, 10)) {
      sale.tiles.add(new Tile(41, Str.t("txn.sale.return"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ReturnFormScr.create(act, "sale", customer, 0, 0); }
        }); } }));
    }
    if (Profile.moduleOn(a, "orders") && Roles.can(a, 8)) {
      sale.tiles.add(new Tile(42, lab("ui.sale.order"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return OrderFormScr.create(act, 0, customer); }
        }); } }));
    }
    if (Profile.moduleOn(a, "estimates") && Roles.can(a, 9)) {
      sale.tiles.add(new Tile(19, lab("ui.estimate.quotation"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return EstimateFormScr.create(act, 0, customer); }
        }); } }));
    }
    // Delivery Challan
    if (Profile.moduleOn(a, "orders") && Roles.can(a, 8)) {
      sale.tiles.add(new Tile(43, lab("challan.title"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ChallanFormScr.create(act, 0, 0, customer); }
        }); } }));
    }
    // A section with no allowed tiles is dropped, so the picker never shows a bare title.
    if (!sale.tiles.isEmpty()) sections.add(sale);

    // ── PURCHASE ──
    Group purch = new Group(Str.t("txn.group.purchase"));
    if (Roles.can(a, 13)) {
      purch.tiles.add(new Tile(9, lab("ui.purchase.5"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return PurchaseFormScr.create(act, 0, supplier); }
        }); } }));
    }
    // Payment Out uses the same role check as Purchase, so the two always appear together.
    if (Roles.can(a, 13)) {
      purch.tiles.add(new Tile(15, lab("ui.payment.out"), new Runnable() {
        @Override public void run() {
          if (ctx == CTX_NONE) {
            push(a, new MainActivity.SF() {
              @Override public View create(MainActivity act) { return PurchasesScr.create(act); }
            });
          } else if (payOut != null) {
            payOut.run();
          }
        } }));
    }
    // Purchase Return
    if (Profile.moduleOn(a, "returns") && Roles.can(a, 10)) {
      purch.tiles.add(new Tile(44, Str.t("txn.purchase.return"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ReturnFormScr.create(act, "purchase", supplier, 0, 0); }
        }); } }));
    }
    if (Roles.can(a, 12)) {
      purch.tiles.add(new Tile(45, Str.t("txn.purchase.order"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return PurchaseOrdersScr.FormScr.create(act, 0, 0, 0, supplier); }
        }); } }));
    }
    // Goods Received Note
    if (Roles.can(a, 12)) {
      purch.tiles.add(new Tile(46, Str.t("txn.grn"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return GrnFormScr.create(act, 0, 0, supplier); }
        }); } }));
    }
    if (!purch.tiles.isEmpty()) sections.add(purch);

    // ── OTHER ──
    Group other = new Group(Str.t("txn.group.other"));
    if (Roles.can(a, 18)) {
      other.tiles.add(new Tile(47, lab("ui.expense"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ExpensesScr.create(act); }
        }); } }));
    }
    // Party Transfer
    if (Roles.can(a, 20)) {
      other.tiles.add(new Tile(48, lab("v314.pt.title"), new Runnable() {
        @Override public void run() {
          // With a party context, this opens the transfer form for that party's side and id
          // instead of the general transfer list.
          if (ctx == CTX_NONE) {
            push(a, new MainActivity.SF() {
              @Override public View create(MainActivity act) { return PartyTransferScr.create(act); }
            });
          } else {
            push(a, new MainActivity.SF() {
              @Override public View create(MainActivity act) { return PartyTransferFormScr.create(act, ctx == CTX_CUSTOMER ? "customer" : "supplier", pid); }
            });
          }
        } }));
    }
    if (Profile.moduleOn(a, "otherIncome") && Roles.can(a, 19)) {
      other.tiles.add(new Tile(11, lab("ui.reportgroup.otherincome"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return OtherIncomeScr.create(act); }
        }); } }));
    }
    if (Profile.manufacturingEnabled(a) && Roles.can(a, 15)) {
      other.tiles.add(new Tile(49, lab("ui.production.2"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ProductionScr.create(act); }
        }); } }));
    }
    if (Parts.on(a, "stock") && Roles.can(a, 14)) {
      other.tiles.add(new Tile(50, lab("ui.stock.adjustment"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return StockAdjustScr.create(act); }
        }); } }));
    }
    // Cheque book
    if (Roles.can(a, 23)) {
      other.tiles.add(new Tile(51, lab("ui.cheque.entry"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ChequesScr.create(act); }
        }); } }));
    }
    // Manual journal
    if (Roles.can(a, 20)) {
      other.tiles.add(new Tile(52, Str.t("txn.journal.entry"), new Runnable() {
        @Override public void run() { push(a, new MainActivity.SF() {
          @Override public View create(MainActivity act) { return ManualEntryScr.create(act); }
        }); } }));
    }
    if (!other.tiles.isEmpty()) sections.add(other);

    return sections;
  }

  // ─────────────────────── rendering ───────────────────────

  private static void show(final MainActivity a, final int ctx, final long pid,
      final Runnable payIn, final Runnable payOut) {
    final List<Group> sections = buildGroups(a, ctx, pid, payIn, payOut);
    // If nothing is allowed, no dialog is created.
    if (sections.isEmpty()) return; // nothing allowed: no picker

    final int W = a.getResources().getDisplayMetrics().widthPixels;
    final int H = a.getResources().getDisplayMetrics().heightPixels;
    // cardW is the width inside the side insets and card padding, and each tile column gets a
    // quarter of it. For example, W = 1080 px at density 3 gives 1080 − 60 − 84 = 936 px, so each
    // column is 234 px.
    final int cardW = W - Ui.dp(a, 2 * SIDE_DP) - Ui.dp(a, 2 * CARD_PAD_DP);

    final Dialog d = new Dialog(a);

    // ---- dialog content: the card, with the close button below it ----
    LinearLayout panel = new LinearLayout(a);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setLayoutParams(new ViewGroup.LayoutParams(W, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.setPadding(Ui.dp(a, SIDE_DP), 0, Ui.dp(a, SIDE_DP), Ui.dp(a, SIDE_DP));

    // The card holds the sections; the close button sits BELOW it (separate widget).
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, a));
    card.setPadding(Ui.dp(a, CARD_PAD_DP), Ui.dp(a, CARD_PAD_DP),
        Ui.dp(a, CARD_PAD_DP), Ui.dp(a, CARD_PAD_DP));
    card.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    panel.addView(card);

    // ---- sections ----
    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    // yy adds up the pixel heights used below to size the scroll view: gaps, section titles and
    // tile rows.
    int yy = 0;
    for (int si = 0; si < sections.size(); si++) {
      Group g = sections.get(si);
      if (si > 0) { yy += Ui.dp(a, GROUP_GAP_DP); }

      // section title
      TextView head = Ui.text(a, g.title, 18, Ui.INK, true);
      head.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, GROUP_HEAD_H_DP)));
      head.setGravity(Gravity.CENTER_VERTICAL);
      body.addView(head);
      yy += Ui.dp(a, GROUP_HEAD_H_DP);

      // the 4-across grid: rows of four, weight-1 cells, blanks to round the row out
      int total = g.tiles.size();
      // Ceiling division. For example, 5 tiles make 2 rows, the second holding one tile and three
      // blanks.
      int rows = (total + 3) / 4;
      for (int r = 0; r < rows; r++) {
        LinearLayout rowV = new LinearLayout(a);
        rowV.setOrientation(LinearLayout.HORIZONTAL);
        rowV.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, TILE_ROW_H_DP)));
        for (int c = 0; c < 4; c++) {
          int idx = r * 4 + c;
          if (idx < total) {
            rowV.addView(tileCell(a, g.tiles.get(idx), d, cardW / 4));
          } else {
            // Blank cells have weight 1 like real tiles, so a short last row keeps each tile at a
            // quarter width instead of stretching it.
            View sp = new View(a);
            sp.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(a, TILE_ROW_H_DP), 1));
            rowV.addView(sp);
          }
        }
        body.addView(rowV);
        yy += Ui.dp(a, TILE_ROW_H_DP);
      }
    }

    // Height follows content, capped at 82% of the screen minus card padding and close zone.
    int maxBody = (int) (H * 0.82f) - Ui.dp(a, 2 * CARD_PAD_DP) - Ui.dp(a, X_ZONE_DP);
    ScrollView scroll = new ScrollView(a);
    // The scroll view takes the content height up to the cap, and the cap is never below one tile
    // row. For example, H = 2000 px at density 3 gives 1640 − 84 − 213 = 1343 px.
    scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(yy, Math.max(maxBody, Ui.dp(a, TILE_ROW_H_DP)))));
    scroll.addView(body);
    card.addView(scroll);

    // ---- close zone — BELOW the card ----
    LinearLayout closeZone = new LinearLayout(a);
    closeZone.setOrientation(LinearLayout.VERTICAL);
    closeZone.setGravity(Gravity.CENTER_HORIZONTAL);
    closeZone.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, X_ZONE_DP)));
    // The 16dp top padding plus the 45dp button fit inside the 71dp zone reserved in maxBody.
    closeZone.setPadding(0, Ui.dp(a, 16), 0, 0);

    // the dark round close button
    LinearLayout xb = new LinearLayout(a);
    xb.setOrientation(LinearLayout.VERTICAL);
    xb.setGravity(Gravity.CENTER);
    xb.setBackground(MainActivity.roundedBg(Ui.INK, Ui.INK, 999, a));
    xb.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, X_DP), Ui.dp(a, X_DP)));
    Ico x = new Ico(a, 54);
    x.color = Color.WHITE;
    x.setContentDescription(Str.t("ui.close"));
    xb.addView(x, new LinearLayout.LayoutParams(Ui.dp(a, X_GLYPH_DP), Ui.dp(a, X_GLYPH_DP)));
    xb.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { d.dismiss(); }
    });
    closeZone.addView(xb);
    panel.addView(closeZone);

    d.setContentView(panel);
    // Back and a touch outside the dialog also dismiss it, as well as the close button.
    d.setCancelable(true);
    d.setCanceledOnTouchOutside(true);
    // If window styling fails, the dialog is still shown, just with default styling.
    try {
      Window w = d.getWindow();
      if (w != null) {
        // A transparent window leaves only the rounded card and the round button visible.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        w.setLayout(W, ViewGroup.LayoutParams.WRAP_CONTENT); // content-sized, docked to the bottom
      }
    } catch (Throwable t) { /* window styling is best-effort */ }
    d.show();
  }

  /** One tile: icon glyph over a small label, in a fixed 48dp glyph well. */
  private static View tileCell(final MainActivity a, final Tile t, final Dialog d, int colW) {
    LinearLayout cell = new LinearLayout(a);
    cell.setOrientation(LinearLayout.VERTICAL);
    cell.setGravity(Gravity.CENTER_HORIZONTAL);
    cell.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(a, TILE_ROW_H_DP), 1));

    // fixed-size glyph well so every tile lines up across the four columns
    LinearLayout glyph = new LinearLayout(a);
    glyph.setOrientation(LinearLayout.VERTICAL);
    glyph.setGravity(Gravity.CENTER);
    glyph.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, TILE_CELL_DP), Ui.dp(a, TILE_CELL_DP)));
    Ico ic = new Ico(a, t.ico);
    ic.color = Ui.BLUE;
    ic.setContentDescription(t.label);
    glyph.addView(ic, new LinearLayout.LayoutParams(Ui.dp(a, TILE_GLYPH_DP), Ui.dp(a, TILE_GLYPH_DP)));
    cell.addView(glyph);

    // Label: up to two lines. Shrink the font until the longest word fits the cell on a
    // single line, so words break between lines instead of being clipped.
    TextView lab = new TextView(a);
    lab.setText(t.label);
    lab.setTextColor(Ui.GREY);
    lab.setGravity(Gravity.CENTER);
    lab.setMaxLines(2);
    // The label width allowed is the column width less 6dp, but never below 40dp.
    int fit = Math.max(colW - Ui.dp(a, 6), Ui.dp(a, 40));
    // The font shrinks in 0.5sp steps from 12sp and stops at 9sp even if a word still does not
    // fit. That is at most 6 steps.
    float sz = 12f;
    while (sz > 9f && widestWordPx(a, t.label, sz) > fit) sz -= 0.5f;
    lab.setTextSize(sz);
    lab.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    cell.addView(lab);

    cell.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The dialog is dismissed before the action runs, so the pushed screen or payment callback
        // does not open under the picker.
        d.dismiss();
        Ui.safe(a, new Runnable() {
          @Override public void run() { t.act.run(); }
        });
      }
    });
    return cell;
  }

  private static float widestWordPx(MainActivity a, String s, float sizeSp) {
    float w = 0;
    // Splitting on single spaces yields empty pieces for repeated spaces, and these are skipped.
    // An empty label gives width 0.
    for (String word : s.split(" ")) {
      if (!word.isEmpty()) w = Math.max(w, Ui.textW(a, word, sizeSp));
    }
    return w;
  }
}
