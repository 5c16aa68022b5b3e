/*
 * Imports a bank statement CSV into one bank account in four steps: read and parse the file, guess
 * the column mapping and let the user adjust it, preview the parsed rows with duplicates and
 * errors, then stage them. State shared between the steps lives in one-element arrays created by
 * create, which the listeners and the re-render methods read and replace. Every mapping or mode
 * change clears the parsed rows and redraws the mapping area, so a preview always matches the
 * current mapping. Duplicate rows appear as checkboxes paired by position with their row indexes,
 * and only the checked ones are forced into the staged import.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// ===== Bank statement import screen =====

/**
 * Bank-statement CSV import. Reads the file via {@link CsvImportScr#parseCsv},
 * lets the user map the columns (date/desc/ref/debit/credit/amount/balance) and
 * choose an amount mode, previews the parsed rows with
 * {@link BankRecon#mapRows}, then stages them via {@link BankRecon#stage}.
 */
class BankImportScr {

  // Each column is guessed by matching its header against keywords; a miss
  // leaves the column unmapped and the user picks it in the mapping dialog.
  // ===== file/CSV mapping helpers =====

  /** Keyword auto-guess: the column index whose lowercased header contains any of
   *  the given keywords, -1 when nothing. */
  static int guess(String[] headers, String... keywords) {
    // Header order wins over keyword order: for headers {Txn Date, Value Date, Debit} and the
    // keyword "date", index 0 is returned. A null header is treated as empty and never matches.
    for (int i = 0; i < headers.length; i++) {
      String h = headers[i] == null ? "" : headers[i].trim().toLowerCase(Locale.ENGLISH);
      for (String k : keywords) if (h.contains(k)) return i;
    }
    return -1;
  }

  /** Auto-guess the numeric bank mapping from the header row (the debit/credit
   *  split is preferred over a single amount column). */
  static BankRecon.Mapping guessMapping(String[] headers) {
    BankRecon.Mapping m = new BankRecon.Mapping();
    // Each field takes the first header that contains one of its keywords in either script, so a
    // header such as "Debit Amount" can be matched by both debit and amount.
    m.date = guess(headers, "date", "تاریخ");
    m.desc = guess(headers, "description", "detail", "narration", "particular", "تفصیل");
    m.ref = guess(headers, "ref", "cheque", "chq", "instrument");
    m.debit = guess(headers, "debit", "withdraw");
    m.credit = guess(headers, "credit", "deposit");
    m.amount = guess(headers, "amount", "رقم");
    m.balance = guess(headers, "balance", "بیلنس");
    // When a debit or credit column was found, use the split and leave the amount unmapped.
    if (m.debit >= 0 || m.credit >= 0) m.amount = -1;
    return m;
  }

  // ===== Import flow =====

  public static View create(final MainActivity activity, final long accountId) {
    final SkyDb db = activity.db;
    LinearLayout col = Ui.page(activity);
    activity.setHelpKey("bankimport");
    col.addView(Ui.pageTitle(activity, Str.t("bank.stmt.import") + " — "
        + BankScr.accountName(activity, accountId)));

    // parsed CSV (header..) + file name; mapping; mode; + the pure parse.
    // Each is `final[]` so it can be filled/cleared by the closures below.
    final List<String[]>[] csvH = new List[] { null };
    final String[] fileH = new String[] { "" };
    final BankRecon.Mapping[] mapH = new BankRecon.Mapping[] { null };
    final boolean[] signedMode = new boolean[] { false };
    final List<BankRecon.StmtRow>[] parsedH = new List[] { null };
    // Duplicates shown for a forced override plus the index mapping.
    final List<CheckBox> dupBoxes = new ArrayList<CheckBox>();
    // dupIdx at position k is the parsed-row index for the checkbox at position k in dupBoxes;
    // renderPreview refills both lists.
    final List<Integer> dupIdx = new ArrayList<Integer>();
    final LinearLayout box = Ui.col(activity);
    col.addView(box);

    Button choose = Ui.bigButton(activity, Str.t("bank.choose.csv"), Ui.BLUE);
    choose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      activity.openDocument(new MainActivity.DocCb() { public void onUri(Uri uri) {
        try {
          InputStream is = activity.getContentResolver().openInputStream(uri);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[8192]; int n;
          while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
          is.close();
          String text = new String(bos.toByteArray(), "UTF-8");
          csvH[0] = CsvImportScr.parseCsv(text);
          // The last URI path segment names the import; a URI without one falls back to
          // statement.csv.
          String nm = uri.getLastPathSegment();
          fileH[0] = nm == null ? "statement.csv" : nm;
          if (csvH[0] == null || csvH[0].size() < 2) { // need a header + at least one data row
            Ui.toast(activity, Str.t("bank.empty.file")); return;
          }
          mapH[0] = guessMapping(csvH[0].get(0));
          // Signed mode when neither debit nor credit was mapped, else D/C mode.
          signedMode[0] = (mapH[0].debit < 0 && mapH[0].credit < 0);
          // Drops rows parsed from a previous file; renderMapping also removes the old preview,
          // because the preview lives inside box.
          parsedH[0] = null;
          renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode,
              parsedH, dupBoxes, dupIdx);
        } catch (Exception ex) {
          Ui.toast(activity, Str.t("toast.could.not.read.the.file") + Ui.userError(ex));
        }
      } });
    } });
    col.addView(choose);

    Button bk = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
    bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
    col.addView(bk);
    return Ui.scroll(activity, col);
  }

  // ===== mapping UI =====

  /** Renders the column-mapping buttons, the amount-mode toggle and a "Preview"
   *  button that runs {@link BankRecon#mapRows}. */
  static void renderMapping(final MainActivity activity, final SkyDb db, final long accountId,
      final LinearLayout box, final List<String[]>[] csvH, final String[] fileH,
      final BankRecon.Mapping[] mapH, final boolean[] signedMode,
      final List<BankRecon.StmtRow>[] parsedH, final List<CheckBox> dupBoxes,
      final List<Integer> dupIdx) {
    // Each render starts from an empty box, which also discards any preview and its import button
    // from the previous render.
    box.removeAllViews();
    String[] headers = csvH[0].get(0);
    final BankRecon.Mapping m = mapH[0];
    box.addView(Ui.text(activity, fileH[0], 15, Ui.INK, true));
    box.addView(Ui.text(activity, Str.t("bank.map.title"), 16, Ui.BLUE, true));
    Button mode = Ui.bigButton(activity, Str.t("bank.amount.mode") + ": "
        + Str.t(signedMode[0] ? "bank.mode.signed" : "bank.mode.dc"), Ui.ORANGE);
    mode.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Toggling keeps the other mode's columns in the mapping. The preview reads only the active
      // mode's columns, so the others are ignored, not lost.
      signedMode[0] = !signedMode[0];
      parsedH[0] = null;
      renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
    } });
    box.addView(mode);

    // Each row passes a field code (0 date, 1 desc, 2 ref, 3 amount, 4 debit, 5 credit, 6
    // balance), so addColRow's picker writes into m through setCol. The runnable then copies that
    // value into mapH[0], drops the stale parse and redraws.
    addColRow(activity, box, headers, Str.t("bank.col.date"), new int[] { m.date }, new Runnable() {
      public void run() {
        mapH[0].date = colVal(m, 0);
        parsedH[0] = null;
        renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
      } }, 0, m);
    addColRow(activity, box, headers, Str.t("bank.col.desc"), new int[] { m.desc }, new Runnable() {
      public void run() {
        mapH[0].desc = colVal(m, 1);
        parsedH[0] = null;
        renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
      } }, 1, m);
    addColRow(activity, box, headers, Str.t("bank.col.ref"), new int[] { m.ref }, new Runnable() {
      public void run() {
        mapH[0].ref = colVal(m, 2);
        parsedH[0] = null;
        renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
      } }, 2, m);
    // Signed mode shows a single amount column; D/C mode shows separate debit and credit columns.
    if (signedMode[0]) {
      addColRow(activity, box, headers, Str.t("bank.col.amount"), new int[] { m.amount }, new Runnable() {
        public void run() {
          mapH[0].amount = colVal(m, 3);
          parsedH[0] = null;
          renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
        } }, 3, m);
    } else {
      addColRow(activity, box, headers, Str.t("bank.col.debit"), new int[] { m.debit }, new Runnable() {
        public void run() {
          mapH[0].debit = colVal(m, 4);
          parsedH[0] = null;
          renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
        } }, 4, m);
      addColRow(activity, box, headers, Str.t("bank.col.credit"), new int[] { m.credit }, new Runnable() {
        public void run() {
          mapH[0].credit = colVal(m, 5);
          parsedH[0] = null;
          renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
        } }, 5, m);
    }
    addColRow(activity, box, headers, Str.t("bank.col.balance"), new int[] { m.balance }, new Runnable() {
      public void run() {
        mapH[0].balance = colVal(m, 6);
        parsedH[0] = null;
        renderMapping(activity, db, accountId, box, csvH, fileH, mapH, signedMode, parsedH, dupBoxes, dupIdx);
      } }, 6, m);

    final LinearLayout preview = Ui.col(activity);
    box.addView(preview);
    Button prev = Ui.bigButton(activity, Str.t("bank.preview"), Ui.BLUE);
    prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // A fresh Mapping is built instead of passing m, so columns from the inactive mode never
      // reach mapRows.
      BankRecon.Mapping use = new BankRecon.Mapping();
      use.date = m.date;
      use.desc = m.desc;
      use.ref = m.ref;
      use.balance = m.balance;
      // Only the amount columns of the current mode are passed on.
      if (signedMode[0]) {
        use.amount = m.amount;
      } else {
        use.debit = m.debit;
        use.credit = m.credit;
      }
      // The preview needs a date column and at least one amount column; otherwise nothing is
      // parsed and a toast asks for a complete mapping.
      if (use.date >= 0 && (use.amount >= 0 || use.debit >= 0 || use.credit >= 0)) {
        parsedH[0] = BankRecon.mapRows(csvH[0], use);
        // flagDuplicates gets the database and account along with the rows, and its returned count
        // is shown as the duplicates total in the summary line.
        int dups = BankRecon.flagDuplicates(db, accountId, parsedH[0]);
        renderPreview(activity, db, accountId, preview, fileH, parsedH, dupBoxes, dupIdx, dups);
        return;
      }
      Ui.toast(activity, Str.t("bank.map.incomplete"));
    } });
    box.addView(prev);
  }

  /**
   * Reads a mapping field by the same code setCol uses; any code outside 0-5 returns balance.
   */
  static int colVal(BankRecon.Mapping m, int field) {
    switch (field) {
      case 0:
        return m.date;
      case 1:
        return m.desc;
      case 2:
        return m.ref;
      case 3:
        return m.amount;
      case 4:
        return m.debit;
      case 5:
        return m.credit;
      default:
        return m.balance;
    }
  }

  /**
   * Writes v into the field named by the code; codes outside 0-5 write balance, and -1 leaves the
   * field unmapped, which the caption shows as none.
   */
  static void setCol(BankRecon.Mapping m, int field, int v) {
    switch (field) {
      case 0:
        m.date = v;
        break;
      case 1:
        m.desc = v;
        break;
      case 2:
        m.ref = v;
        break;
      case 3:
        m.amount = v;
        break;
      case 4:
        m.debit = v;
        break;
      case 5:
        m.credit = v;
        break;
      default:
        m.balance = v;
        break;
    }
  }

  static void addColRow(final MainActivity activity, LinearLayout col, final String[] headers,
      final String label, final int[] holder, final Runnable after, final int field,
      final BankRecon.Mapping mapping) {
    // holder[0] is read only for the caption; an index below 0 or past the header count shows the
    // none label.
    int cur = holder[0];
    String cap = label + ": " + (cur >= 0 && cur < headers.length ? headers[cur] : Str.t("bank.none"));
    Button b = Ui.bigButton(activity, cap, Ui.GREY);
    b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // First item means "no column", so picks are shifted by one.
      String[] items = new String[headers.length + 1];
      items[0] = Str.t("bank.none");
      for (int i = 0; i < headers.length; i++) items[i + 1] = headers[i];
      new AlertDialog.Builder(activity).setTitle(label)
          .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
              // Dialog position 0 is "none", so which - 1 gives -1 for none, and position 3, for
              // example, stores header index 2.
              setCol(mapping, field, which - 1);
              after.run();
            } }).show();
    } });
    col.addView(b);
  }

  // ===== Preview + staged import =====

  static void renderPreview(final MainActivity activity, final SkyDb db, final long accountId,
      LinearLayout box, final String[] fileH, final List<BankRecon.StmtRow>[] parsedH,
      final List<CheckBox> dupBoxes, final List<Integer> dupIdx, int dupPreview) {
    box.removeAllViews();
    // Both lists are rebuilt together so each position still pairs a checkbox with its row index.
    dupBoxes.clear(); dupIdx.clear();
    List<BankRecon.StmtRow> rows = parsedH[0];
    int errorCount = 0;
    for (BankRecon.StmtRow r : rows) if (r.error != null) errorCount++;
    box.addView(Ui.text(activity, Str.t("bank.rows") + ": " + Ui.num(rows.size())
        + " • " + Str.t("bank.duplicates") + ": " + Ui.num(dupPreview)
        + " • " + Str.t("bank.errors") + ": " + Ui.num(errorCount), 14, Ui.INK, true));
    // Only problem rows are listed: errors with their reason and duplicates as unchecked
    // checkboxes. Clean rows appear only in the totals.
    for (int i = 0; i < rows.size(); i++) {
      BankRecon.StmtRow r = rows.get(i);
      if (r.error != null) {
        // i + 2 turns the 0-based row index into a 1-based number counted after the header line,
        // so the first parsed row shows as 2.
        box.addView(Ui.small(activity, "⚠ " + Str.t("bank.rows") + " "
            + Ui.num(i + 2) + " — " + r.error));
      } else if (r.duplicate) {
        CheckBox cb = new CheckBox(activity);
        cb.setText(Ui.fmtDate(r.dateIso) + " — " + r.desc + " — " + Ui.CUR + " "
            + BankReconScr.signed(r.amountPaisa) + " (" + Str.t("bank.force.include") + ")");
        dupBoxes.add(cb); dupIdx.add(i);
        box.addView(cb);
      }
    }
    Button imp = Ui.bigButton(activity, Str.t("bank.import.now"), Ui.GREEN);
    imp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      Set<Integer> keep = new HashSet<Integer>();
      // Collects the row indexes of ticked duplicates. stage receives all parsed rows plus this
      // set and reports how many rows were added and how many duplicates it skipped.
      for (int i = 0; i < dupBoxes.size(); i++)
        if (dupBoxes.get(i).isChecked()) keep.add(dupIdx.get(i));
      BankRecon.StageResult res = BankRecon.stage(db, accountId, fileH[0],
          Approvals.roleKey(activity.role), parsedH[0], keep);
      Ui.toast(activity, Str.t("bank.import.done") + ": " + Ui.num(res.added)
          + (res.skippedDup > 0 ? " • " + Str.t("bank.duplicates") + ": "
              + Ui.num(res.skippedDup) : ""));
      activity.back();
    } });
    box.addView(imp);
  }
}
