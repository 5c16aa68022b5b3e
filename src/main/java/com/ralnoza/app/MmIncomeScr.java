/*
 * Builds the income hub screen and the add-income form. create lists the live "income" records for
 * the selected entity tab, newest first, narrowed by a search box, and each card opens the receipt
 * screen for that record. editor keeps picker indexes and widgets in one-element arrays so its
 * anonymous callbacks can share and change them. On save it builds a draft map, passes it to
 * addIncome, then refreshes and pushes the receipt for the returned record. rebuildFunds refills
 * the fund picker for an entity and writes the filtered list and a reset selection back into the
 * editor's shared arrays.
 */
package com.ralnoza.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Income: hub + Add Income (mode picker; inkind → inline items[]) + receipt navigation. */
public class MmIncomeScr {
  /**
   * Static so the chosen tab survives a.refresh(), which rebuilds the screen; 0 means mosque and 1
   * madrasa, and editor also uses it as the default entity for a new record.
   */
  static int entityTab = 0;

  public static View create(final MainActivity a) {
    a.setHelpKey("mm-income");
    final MmCore c = MmUi.core(a);
    LinearLayout root = Ui.page(a);
    root.addView(MmUi.head(a, MmUi.S("mm.income")));
    MmUi.readonlyBanner(a, root, c);

    Button[] tabs = Ui.pillPair(a, MmUi.S("mm.mosque"), MmUi.S("mm.madrasa"));
    Ui.paintPills(tabs, entityTab);
    // The entity filter is captured once per build, so a tab click stores the index and rebuilds
    // the whole screen instead of refilling the list.
    tabs[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { entityTab = 0; a.refresh(); } });
    tabs[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { entityTab = 1; a.refresh(); } });
    root.addView(Ui.pillRow(a, tabs));

    // The add button exists only when the core allows writes.
    if (c.canWrite()) {
      Button add = Ui.primaryButton(a, MmUi.S("mm.income.add"));
      add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { editor(a, null); } });
      root.addView(add);
    }

    final EditText search = Ui.input(a, MmUi.S("mm.search"), false);
    root.addView(search);
    final LinearLayout list = Ui.col(a);
    root.addView(list);
    // Fixed for this build; a tab click changes it only through refresh.
    final String entity = entityTab == 0 ? "MOSQUE" : "MADRASA";

    // Each run clears the list and rebuilds every matching card from the current live rows.
    final Runnable fill = new Runnable() { public void run() {
      list.removeAllViews();
      String q = search.getText().toString().trim();
      List<Map<String, Object>> rows = c.live("income");
      int count = 0;
      // Walks the rows backwards so the last stored record is shown at the top.
      for (int i = rows.size() - 1; i >= 0; i--) {
        final Map<String, Object> r = rows.get(i);
        if (!entity.equals(MmUi.str(r.get("entity")))) continue;
        String donor = MmUi.tru(r.get("anonymous"))
            ? MmUi.S("mm.income.anonymous") : MmUi.str(r.get("donorName"));
        // The search text is a case-sensitive substring match over receipt number, donor label and
        // source name, so "ali" does not match "Ali".
        String hay = MmUi.str(r.get("receiptNo")) + " " + donor + " " + MmCore.sourceName(MmUi.str(r.get("source")));
        // An empty query skips filtering and shows every row of the entity.
        if (!q.isEmpty() && !hay.contains(q)) continue;
        count++;
        LinearLayout card = Ui.compactCard(a);
        LinearLayout row = Ui.row(a);
        LinearLayout col = Ui.col(a);
        col.setLayoutParams(Ui.lpW(1));
        col.addView(Ui.text(a, MmUi.str(r.get("receiptNo")) + " — " + MmCore.sourceName(MmUi.str(r.get("source")))
            + (MmUi.tru(r.get("legacy")) ? "  " + MmUi.S("mm.legacy") : ""),
            16, Ui.INK, true));
        col.addView(Ui.small(a, donor + " • " + MmUi.str(r.get("dateISO")) + " • "
            + MmCore.hijriLabel(MmUi.str(r.get("dateISO"))) + " • " + MmUi.modeName(MmUi.str(r.get("mode")))));
        row.addView(col);
        LinearLayout right = Ui.col(a);
        TextView amt = Ui.text(a, MmUi.money(MmUi.lng(r.get("amountPaisa"))), 16, Ui.GREEN, true);
        amt.setGravity(Gravity.END);
        right.addView(amt);
        TextView st = Ui.text(a, MmUi.statusName(MmUi.str(r.get("status"))), 12,
            MmUi.statusColor(MmUi.str(r.get("status"))), true);
        st.setGravity(Gravity.END);
        right.addView(st);
        row.addView(right);
        card.addView(row);
        // The click handler captures this row's map and reads its id only when the card is tapped.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          a.push(new MainActivity.SF() {
            public View create(MainActivity x) { return MmReceiptScr.create(x, MmUi.str(r.get("id"))); }
          });
        }});
        list.addView(card);
      }
      // count covers only rows that passed both filters, so the placeholder also appears when a
      // search matches nothing.
      if (count == 0) list.addView(Ui.label(a, MmUi.S("mm.no.records")));
    }};
    // Every edit of the search text reruns fill.
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int st, int co, int af) {}
      public void onTextChanged(CharSequence s, int st, int b, int co) {}
      public void afterTextChanged(Editable e) { fill.run(); }
    });
    fill.run();
    return Ui.scroll(a, root);
  }

  /**
   * edit is a record map used only to prefill fields, or null for a blank form.
   */
  public static void editor(final MainActivity a, final Map<String, Object> edit) {
    final MmCore c = MmUi.core(a);
    final String[] entities = {"MOSQUE", "MADRASA"};
    String[] entNames = {MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
    // Starts on madrasa when the prefilled record is MADRASA, otherwise on the current hub tab.
    final int[] entSel = {edit != null && "MADRASA".equals(MmUi.str(edit.get("entity"))) ? 1 : entityTab};
    final String[] srcIds = new String[MmCore.SOURCES.length];
    String[] srcNames = new String[MmCore.SOURCES.length];
    // Each SOURCES row is read as an id at index 0 and a display name at index 1.
    for (int i = 0; i < MmCore.SOURCES.length; i++) { srcIds[i] = MmCore.SOURCES[i][0]; srcNames[i] = MmCore.SOURCES[i][1]; }
    final int[] srcSel = {0};
    // Falls back to index 0 when the record's source matches no id.
    if (edit != null) for (int i = 0; i < srcIds.length; i++)
      if (srcIds[i].equals(MmUi.str(edit.get("source")))) srcSel[0] = i;
    // Index 3 ("inkind") drives both the item box visibility and the save branch below.
    final String[] modes = {"cash", "bank", "wallet", "inkind"};
    String[] modeNames = {MmUi.S("mm.cash"), MmUi.S("mm.bank"),
        MmUi.S("mm.wallet"), MmUi.S("mm.inkind")};
    final int[] modeSel = {0};
    if (edit != null) for (int i = 0; i < modes.length; i++)
      if (modes[i].equals(MmUi.str(edit.get("mode")))) modeSel[0] = i;
    // One-element arrays let the form-body and save callbacks assign and read widgets that are
    // created later, inside build.
    final EditText[] fAmt = new EditText[1], fDonor = new EditText[1], fDate = new EditText[1],
        fPurpose = new EditText[1];
    final CheckBox[] fAnon = new CheckBox[1], fLegacy = new CheckBox[1];
    final int[] fundSel = {0};
    @SuppressWarnings({"unchecked", "rawtypes"})
    final List<Map<String, Object>>[] fundRows = new List[1];
    final int[] campSel = {0};
    final List<Map<String, Object>> campRows = new ArrayList<>();
    // Only active campaigns are offered; picker index 0 is the "none" entry, so campaign i sits at
    // campSel i + 1.
    for (Map<String, Object> cp : c.live("campaigns"))
      if (MmUi.tru(cp.get("active"))) campRows.add(cp);
    // in-kind items
    final EditText[] iName = new EditText[1], iQty = new EditText[1], iUnit = new EditText[1],
        iVal = new EditText[1], iCond = new EditText[1], iUse = new EditText[1];
    final LinearLayout[] inkindBox = new LinearLayout[1];
    final LinearLayout[] fundCol = new LinearLayout[1];

    MmUi.form(a, MmUi.S("mm.income.add"), new MmUi.FormBody() {
      public void build(final LinearLayout b) {
        MmUi.picker(a, b, MmUi.S("mm.entity"), entNames, entSel, new MmUi.PickCb() {
          // A new entity rebuilds the fund picker; rebuildFunds returns early if fundCol is not
          // yet built.
          public void onPick(int idx) { rebuildFunds(a, c, fundCol[0], entities[entSel[0]], fundRows, fundSel); }
        });
        MmUi.picker(a, b, MmUi.S("mm.income.source"), srcNames, srcSel, null);
        MmUi.picker(a, b, MmUi.S("mm.mode"), modeNames, modeSel, new MmUi.PickCb() {
          public void onPick(int idx) { inkindBox[0].setVisibility(modeSel[0] == 3 ? View.VISIBLE : View.GONE); }
        });
        fAmt[0] = MmUi.field(a, b, MmUi.S("mm.amount") + " (Rs)",
            edit != null ? String.valueOf(MmUi.lng(edit.get("amountPaisa")) / 100.0) : "", true);

        fundCol[0] = Ui.col(a);
        b.addView(fundCol[0]);
        // First fill of the fund picker for the starting entity.
        rebuildFunds(a, c, fundCol[0], entities[entSel[0]], fundRows, fundSel);

        MmUi.pickerAdd(a, b, MmUi.S("mm.campaigns"), new Supplier<String[]>() {
          public String[] get() {
            // One slot more than the campaigns, for the leading "none" label.
            String[] labels = new String[campRows.size() + 1];
            labels[0] = MmUi.S("mm.none");
            for (int i = 0; i < campRows.size(); i++)
              labels[i + 1] = MmUi.entityName(MmUi.str(campRows.get(i).get("entity"))) + " — "
                  + MmUi.str(campRows.get(i).get("title"));
            return labels;
          }
        }, campSel, null, new MmUi.AddCreate() {     // + Add → create here
          public void create(final Consumer<String> selectLabel) {
            final EditText[] nf = new EditText[1];
            MmUi.form(a, MmUi.S("mm.campaigns"), new MmUi.FormBody() {
              public void build(LinearLayout fb) { nf[0] = MmUi.field(a, fb, MmUi.S("mm.campaigns"), "", false); }
            }, new Runnable() { public void run() {
              String nm2 = nf[0].getText().toString().trim(); if (nm2.isEmpty()) return;
              // The new campaign belongs to the entity selected at that moment and is created
              // active.
              MmCore.Result r2 = c.addCampaign(MmCore.draft("entity", entities[entSel[0]], "title", nm2, "active", true),
                  MmUi.user(c));
              if (!MmUi.okOrToast(a, r2)) return;
              MmUi.dismissForm();
              // campRows is reloaded before selecting, so the label passed on is built in the same
              // format as the supplier's labels and can be found among them.
              campRows.clear(); for (Map<String, Object> cp : c.live("campaigns"))
                if (MmUi.tru(cp.get("active"))) campRows.add(cp);
              selectLabel.accept(MmUi.entityName(entities[entSel[0]]) + " — " + nm2);
            }});
          }
        });

        fDonor[0] = MmUi.field(a, b, MmUi.S("mm.income.donor"),
            edit != null ? MmUi.str(edit.get("donorName")) : "", false);
        fAnon[0] = new CheckBox(a);
        fAnon[0].setText(MmUi.S("mm.income.anonymous"));
        fAnon[0].setTextColor(Ui.INK);
        if (edit != null && MmUi.tru(edit.get("donorAnonymous"))) fAnon[0].setChecked(true);
        b.addView(fAnon[0]);
        fLegacy[0] = new CheckBox(a);
        fLegacy[0].setText(MmUi.S("mm.legacy"));
        fLegacy[0].setTextColor(Ui.INK);
        if (edit != null && MmUi.tru(edit.get("legacy"))) fLegacy[0].setChecked(true);
        b.addView(fLegacy[0]);
        fDate[0] = MmUi.field(a, b, MmUi.S("mm.date") + " (YYYY-MM-DD)",
            edit != null && !MmUi.str(edit.get("dateISO")).isEmpty() ? MmUi.str(edit.get("dateISO")) : MmUi.today(), false);
        // The Hijri line is computed once from the initial date text and is not updated when the
        // date is edited.
        b.addView(Ui.small(a, MmUi.S("mm.hijri") + ": " + MmCore.hijriLabel(fDate[0].getText().toString().trim())));
        fPurpose[0] = MmUi.field(a, b, MmUi.S("mm.purpose"),
            edit != null ? MmUi.str(edit.get("purposeText")) : "", false);

        inkindBox[0] = Ui.col(a);
        iName[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.inkind.item"), "", false);
        iQty[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.quantity"), "", true);
        iUnit[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.unit"), "", false);
        iVal[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.inkind.estvalue"), "", true);
        iCond[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.inkind.condition"), "", false);
        // The use-for field starts with the text "use".
        iUse[0] = MmUi.field(a, inkindBox[0], MmUi.S("mm.inkind.usefor"), "use", false);
        // Visibility follows the starting mode, so a prefilled in-kind record opens with the item
        // box shown.
        inkindBox[0].setVisibility(modeSel[0] == 3 ? View.VISIBLE : View.GONE);
        b.addView(inkindBox[0]);
      }
    }, new Runnable() { public void run() {
      Map<String, Object> draft = MmCore.draft(
          "entity", entities[entSel[0]], "source", srcIds[srcSel[0]], "mode", modes[modeSel[0]],
          "dateISO", fDate[0].getText().toString().trim(),
          "donorName", fDonor[0].getText().toString().trim(), "donorAnonymous", fAnon[0].isChecked(),
          "legacy", fLegacy[0].isChecked(), "purposeText", fPurpose[0].getText().toString().trim());
      // The fund index is clamped to the last row, e.g. fundSel 3 with 2 rows picks row 1; with no
      // funds for the entity, no fundId is stored.
      if (fundRows[0] != null && !fundRows[0].isEmpty())
        draft.put("fundId", MmUi.str(fundRows[0].get(Math.min(fundSel[0], fundRows[0].size() - 1)).get("id")));
      // campSel 0 means no campaign; the bounds check also keeps the index inside campRows.
      if (campSel[0] > 0 && campSel[0] <= campRows.size())
        draft.put("campaignId", MmUi.str(campRows.get(campSel[0] - 1).get("id")));
      // In-kind income stores a one-item list and no amountPaisa; any other mode stores the amount
      // field converted to paisa.
      if (modeSel[0] == 3) {
        List<Map<String, Object>> items = new ArrayList<>();
        // Quantity and estimated value fall back to 0.0 when parsing fails, and the value is
        // converted to paisa.
        items.add(MmCore.draft("name", iName[0].getText().toString().trim(),
            "qty", MmUi.parseNum(iQty[0], 0.0), "unit", iUnit[0].getText().toString().trim(),
            "estValuePaisa", MmCore.toPaisa(MmUi.parseNum(iVal[0], 0.0)),
            "condition", iCond[0].getText().toString().trim(), "useFor", iUse[0].getText().toString().trim()));
        draft.put("items", items);
      } else draft.put("amountPaisa", MmUi.rupeesToPaisa(fAmt[0]));

      MmCore.Result res = c.addIncome(draft, MmUi.user(c));
      // On failure the form stays open after the toast so the user can correct it.
      if (!MmUi.okOrToast(a, res)) return;
      MmUi.dismissForm();
      Ui.toast(a, MmUi.S("mm.saved"));
      // The hub is refreshed before pushing, so it already shows the new record when the receipt
      // is closed.
      a.refresh();
      // instant receipt preview
      final String id = MmUi.str(res.record.get("id"));
      a.push(new MainActivity.SF() {
        public View create(MainActivity x) { return MmReceiptScr.create(x, id); }
      });
    }});
  }

  /**
   * Replaces col's contents with a fund picker for one entity and shares its rows and selection
   * through the caller's one-element arrays.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static void rebuildFunds(final MainActivity a, final MmCore c, LinearLayout col, final String entity,
      final List<Map<String, Object>>[] fundRows, final int[] fundSel) {
    // col is null when an entity pick fires before the fund column has been added.
    if (col == null) return;
    col.removeAllViews();
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Map<String, Object> f : c.funds())
      if (entity.equals(MmUi.str(f.get("entity")))) rows.add(f);
    fundRows[0] = rows;
    // Selection resets to 0 because the old index may point past the end of the new entity's list.
    fundSel[0] = 0;
    fundRows[0] = rows;
    MmUi.pickerAdd(a, col, MmUi.S("mm.fund"), new Supplier<String[]>() {
      public String[] get() {
        // The supplier reads fundRows[0] each time it is asked, so it sees the list that is
        // replaced after a fund is added.
        String[] labels = new String[fundRows[0].size()];
        for (int i = 0; i < labels.length; i++)
          labels[i] = MmUi.str(fundRows[0].get(i).get("name"));
        return labels;
      }
    }, fundSel, null, new MmUi.AddCreate() {        // + Add → create here, inside the form
      public void create(final Consumer<String> selectLabel) {
        final EditText[] nf = new EditText[1];
        MmUi.form(a, MmUi.S("mm.fund"), new MmUi.FormBody() {
          public void build(LinearLayout fb) { nf[0] = MmUi.field(a, fb, MmUi.S("mm.fund"), "", false); }
        }, new Runnable() { public void run() {
          String nm = nf[0].getText().toString().trim();
          if (nm.isEmpty()) return;
          // Funds created here are of type "general" and belong to the entity this picker was
          // built for.
          MmCore.Result r = c.addFund(MmCore.draft("entity", entity, "name", nm, "fundType", "general"),
              MmUi.user(c));
          if (!MmUi.okOrToast(a, r)) return;
          MmUi.dismissForm();
          // The entity's funds are reloaded and swapped in before selectLabel, so the new name is
          // among the labels when it is selected.
          List<Map<String, Object>> rows2 = new ArrayList<>();
          for (Map<String, Object> f : c.funds())
            if (entity.equals(MmUi.str(f.get("entity")))) rows2.add(f);
          fundRows[0] = rows2;
          selectLabel.accept(nm);
        }});
      }
    });
  }
}
