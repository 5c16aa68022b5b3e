package com.ralnoza.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Automatic backups to a user-chosen folder (Android SAF tree): writes the
 * whole-database JSON snapshot to
 * <chosen folder>/aimunshi-autobackup-<firm>-<yyyyMMdd-HHmmss>.json,
 * directly via a ContentResolver stream.
 */
public class AutoBackup {

    /** Called from the folder-chooser result: remember the tree and keep the
     *  persistable permission so it survives app restarts. */
    public static void setTree(MainActivity act, Uri treeUri) {
        try {
            // If the grant cannot be persisted this throws. The folder is still saved, and a later
            // write failure is recorded by attempt.
            act.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
        Profile.setAutoBackupTree(act, treeUri.toString());
    }

    /** Status text: no folder set, the last failure, or the last
     *  successful backup. */
    public static String statusText(MainActivity act) {
        if (Profile.autoBackupTree(act).isEmpty()) return Str.t("v3111.autobak.none");
        String fail = Profile.autoBackupLastFail(act);
        // A recorded failure takes precedence over an older success. It is cleared only by a
        // successful attempt.
        if (!fail.isEmpty()) return Str.t("v3111.autobak.failed") + fail;
        if (Profile.autoBackupLastOkMs(act) > 0) {
            return Str.t("v3111.autobak.last") + Profile.autoBackupLastOkText(act);
        }
        return Str.t("v3111.autobak.never");
    }

    /** Backs up when a folder is set and the last successful backup is more
     *  than a day old; toasts the outcome. */
    public static void maybeAuto(MainActivity act) {
        try {
            if (Profile.autoBackupTree(act).isEmpty()) return;
            long last = Profile.autoBackupLastOkMs(act);
            // last == 0 means no backup has ever succeeded. A failure does not update last, so
            // every later call retries.
            if (last > 0 && System.currentTimeMillis() - last <= 24L * 3600 * 1000) return;
            String err = attempt(act, false);
            if (err != null) Ui.toast(act, Str.t("v3111.autobak.fail.toast") + err);
            else Ui.toast(act, Str.t("v3111.autobak.done"));
        } catch (Exception ignored) {}
    }

    /** Write one snapshot now. Returns null on success, else the error text
     *  (also recorded as the last failure). `manual` is not used here. */
    public static String attempt(MainActivity act, boolean manual) {
        String treeStr = Profile.autoBackupTree(act);
        if (treeStr.isEmpty()) return Str.t("v3111.autobak.none");
        try {
            Uri tree = Uri.parse(treeStr);
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            // Locale.US keeps the digits ASCII. Index 8 is always '-', so substring(9) below is
            // the six-digit time.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            String name = "aimunshi-autobackup-" + Firms.id(act) + "-" + stamp + ".json";
            Uri file = DocumentsContract.createDocument(act.getContentResolver(), dir,
                    "application/json", name);
            if (file == null) throw new Exception("createDocument returned null");
            String json = Backup.exportJson(act.db, Firms.id(act));
            OutputStream os = act.getContentResolver().openOutputStream(file);
            if (os == null) throw new Exception("openOutputStream returned null");
            try {
                os.write(json.getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
            // The success time and text are recorded only after the stream is written and closed.
            Profile.setAutoBackupLastOkMs(act, System.currentTimeMillis());
            Profile.setAutoBackupLastOkText(act, Ui.fmtDate(SkyDb.today())
                    + " " + stamp.substring(9)); // time part HHmmss
            Profile.setAutoBackupLastFail(act, "");
            return null;
        } catch (Exception e) {
            // The message is saved as the last failure, which statusText shows until the next
            // success.
            String msg = Ui.userError(e);
            Profile.setAutoBackupLastFail(act, msg);
            return msg;
        }
    }
}
