/*
 * Builds the backup screen as a scrolling column of cards and buttons. Its actions export the
 * ledger to a JSON file, restore one, open the import screen and manage automatic backups. Export
 * serialises the database when the button is tapped, then asks the activity for a destination
 * document and writes the text as UTF-8 once a URI arrives. Restore reads the chosen document
 * fully and parses it. It refuses a backup tagged with another firm and replaces data only after
 * the user confirms. The auto-backup card has one status label that each of its actions refreshes
 * from AutoBackup.
 */
package com.ralnoza.app;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// ===== Backup/Restore =====
class BackupScr {
  public static View create(final MainActivity activity) {
    activity.setHelpKey("backup");
    final SkyDb db = activity.db;
    LinearLayout col = Ui.page(activity);
    col.addView(Ui.pageTitle(activity, Str.t("ui.backup")));
    LinearLayout info = Ui.compactCard(activity);
    info.addView(Ui.label(activity, Str.t("ui.save.the.complete.ledger.in")));
    col.addView(info);

    Button export = Ui.bigButton(activity, Str.t("ui.create.backup"), Ui.BLUE);
    export.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      final String json;
      // The JSON is produced before the file picker opens. A failure is therefore reported without
      // asking for a location, and the file holds the ledger as it was at the tap.
      try { json = Backup.exportJson(db, Firms.id(activity)); }
      catch (Exception ex) { Ui.toast(activity, Str.t("toast.could.not.create.the.backup") + Ui.userError(ex)); return; }
      // The suggested name joins the firm id and today's date, so firm 3 gives
      // sky-trader-backup-3-<today>.json.
      activity.createDocument("sky-trader-backup-" + Firms.id(activity) + "-" + SkyDb.today() + ".json",
          new MainActivity.DocCb() { public void onUri(Uri uri) {
            try {
              OutputStream os = activity.getContentResolver().openOutputStream(uri);
              // close runs in finally, so the stream is released even when the write throws; that
              // exception then reaches the catch below and is shown as a toast.
              try { os.write(json.getBytes("UTF-8")); os.flush(); } finally { os.close(); }
              Ui.toast(activity, Str.t("toast.backup.saved.now.keep.it"));
            } catch (Exception ex) { Ui.toast(activity, Str.t("toast.error.writing.the.file") + Ui.userError(ex)); }
          } });
    } });
    col.addView(export);

    Button restore = Ui.bigButton(activity, Str.t("ui.restore.backup"), Ui.ORANGE);
    restore.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      activity.openDocument(new MainActivity.DocCb() { public void onUri(Uri uri) {
        try {
          InputStream is = activity.getContentResolver().openInputStream(uri);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[8192]; int n;
          // Copies the document into memory in 8 KB chunks until read reports no more bytes, so
          // the whole file is held in memory before it is parsed.
          try { while ((n = is.read(buf)) > 0) { bos.write(buf, 0, n); } } finally { is.close(); }
          final String json = new String(bos.toByteArray(), "UTF-8");
          final Backup.Parsed parsed = Backup.parse(json);
          // A backup whose firm is null or empty passes this check for any firm; only a non-empty
          // firm different from the current one is refused.
          if (parsed.firm != null && !parsed.firm.isEmpty() && !parsed.firm.equals(Firms.id(activity))) {
            Ui.toast(activity, Str.t("toast.backup.other.firm")); return; }
          Ui.confirm(activity, Str.t("dialog.restore.this.backup"),
              Backup.summary(parsed) + Str.t("ui.firm") + Firms.label(activity) + "\n" + Str.t("dialog.all.current.data.will.be"),
              new Ui.ConfirmCb() { public void onYes() {
                // The restore runs inside Ui.safe only after the user confirms; on success the app
                // returns to the first tab.
                Ui.safe(activity, new Runnable() { public void run() {
                  Backup.restore(db, parsed);
                  Ui.toast(activity, Str.t("toast.backup.restored"));
                  activity.showTab(0);
                } });
              } });
        } catch (Exception ex) { Ui.toast(activity, Str.t("toast.the.file.is.not.valid") + Ui.userError(ex)); }
      } });
    } });
    col.addView(restore);

    Button imp = Ui.bigButton(activity, Str.t("v311.import.title"), Ui.GREEN);
    imp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      activity.push(new MainActivity.SF() { public View create(MainActivity act) {
        return ImportScr.create(act); } });
    } });
    col.addView(imp);

    col.addView(Ui.sectionTitle(activity, Str.t("v3111.autobak.title")));
    LinearLayout ab = Ui.compactCard(activity);
    final TextView abStatus = Ui.label(activity, AutoBackup.statusText(activity));
    ab.addView(abStatus);
    Button pick = Ui.bigButton(activity, Str.t("v3111.autobak.pick"), Ui.ORANGE);
    pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      activity.openTree(new MainActivity.DocCb() { public void onUri(Uri uri) {
        // Storing the chosen folder changes what the status text reports, so the label is read
        // again at once.
        AutoBackup.setTree(activity, uri);
        abStatus.setText(AutoBackup.statusText(activity));
        Ui.toast(activity, Str.t("toast.saved.3"));
      } });
    } });
    ab.addView(pick);
    Button runNow = Ui.bigButton(activity, Str.t("v3111.autobak.title"), Ui.GREEN);
    runNow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // attempt returns null on success, or an error text that is appended to the failure toast;
      // the status label is refreshed in both cases.
      String err = AutoBackup.attempt(activity, true);
      abStatus.setText(AutoBackup.statusText(activity));
      Ui.toast(activity, err == null ? Str.t("v3111.autobak.done") : Str.t("v3111.autobak.fail.toast") + err);
    } });
    ab.addView(runNow);
    col.addView(ab);

    col.addView(Ui.small(activity, Str.t("ui.if.a.corrupt.or.wrong")));
    Button bk = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
    bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
    col.addView(bk);
    return Ui.scroll(activity, col);
  }
}
