/*
 * Builds the trash screen, which lists deleted entries from Trash.list and shows each one's type,
 * label and deletion date with restore and purge buttons, plus one button that empties the whole
 * bin. Every action runs inside activity.guardEdit. Purge and empty also go through Ui.confirm
 * before they touch the data. After a change, activity.refresh rebuilds the screen so the list
 * shows the new contents.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class TrashScr {
  public static View create(final MainActivity activity) {
    activity.setHelpKey("trash");
    final SkyDb db = activity.db;
    LinearLayout col = Ui.page(activity);
    col.addView(Ui.pageTitle(activity, Str.t("trash.title")));

    LinearLayout note = Ui.compactCard(activity);
    note.addView(Ui.small(activity, Str.t("trash.note")));
    col.addView(note);

    List<SkyDb.Row> items = Trash.list(db);
    // Returning early here means the empty-bin button is only added when there is at least one
    // entry to remove.
    if (items.isEmpty()) {
      col.addView(Ui.label(activity, Str.t("trash.empty")));
      return col;
    }

    Button empty = Ui.bigButton(activity, Str.t("trash.empty_bin"), Ui.RED);
    empty.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.guardEdit(new Runnable() { @Override public void run() {
        Ui.confirm(activity, Str.t("trash.empty_bin"), Str.t("trash.confirm_empty"), new Ui.ConfirmCb() {
          @Override public void onYes() {
            Trash.empty(db);
            Ui.toast(activity, Str.t("trash.done"));
            activity.refresh();
          }
        });
        } });
      }
    });
    col.addView(empty);

    // The row is final so each button's callbacks capture that card's own id.
    for (final SkyDb.Row r : items) {
      LinearLayout card = Ui.compactCard(activity);
      card.addView(Ui.text(activity, Trash.typeLabel(r.s("entityType")), 16, Ui.INK, true));
      card.addView(Ui.label(activity, r.s("label")));
      String dt = r.s("deletedAt");
      // Only the first ten characters of deletedAt are formatted, which drops anything after a
      // date-length prefix such as a time. Shorter values pass through whole, so substring cannot
      // throw.
      String when = Str.t("trash.deleted_on") + " " + Ui.fmtDate(dt.length() >= 10 ? dt.substring(0, 10) : dt);
      card.addView(Ui.small(activity, when));

      LinearLayout row = Ui.row(activity);
      Button restore = Ui.smallButton(activity, Str.t("trash.restore"), Ui.BLUE);
      restore.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          activity.guardEdit(new Runnable() { @Override public void run() {
          // The restore result picks the message: 1 shows success and refreshes, 0 shows the
          // already-exists message, and any other value shows failure. Only the success path
          // refreshes the screen.
          int code = Trash.restore(db, r.id);
          if (code == 1) { Ui.toast(activity, Str.t("trash.restored")); activity.refresh(); }
          else if (code == 0) Ui.toast(activity, Str.t("trash.exists"));
          else Ui.toast(activity, Str.t("trash.failed"));
          } });
        }
      });
      row.addView(restore, Ui.chipLp(activity, true));

      Button purge = Ui.smallButton(activity, Str.t("trash.purge"), Ui.RED);
      purge.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          activity.guardEdit(new Runnable() { @Override public void run() {
          Ui.confirm(activity, Str.t("trash.purge"), Str.t("trash.confirm_purge"), new Ui.ConfirmCb() {
            @Override public void onYes() {
              Trash.purge(db, r.id);
              Ui.toast(activity, Str.t("trash.done"));
              activity.refresh();
            }
          });
          } });
        }
      });
      row.addView(purge, Ui.chipLp(activity, false));
      card.addView(row);
      col.addView(card);
    }
    return col;
  }
}
