/*
 * Shows the 300 most recent audit-log entries as cards and adds a share bar whose two callbacks
 * each run the same query again when used, so an export reflects the table at that moment rather
 * than when the page was built. It registers the "audit" help key before building anything.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class AuditScr {
  public static View create(final MainActivity act) {
    act.setHelpKey("audit");
    final SkyDb db = act.db;
    LinearLayout col = Ui.page(act);
    col.addView(Ui.pageTitle(act, Str.t("ui.audit.log")));
    col.addView(Ui.small(act, Str.t("ui.every.record.s.creation.change")));
    List<SkyDb.Row> rows = db.query("SELECT * FROM auditLog ORDER BY id DESC LIMIT 300");
    // With no rows a placeholder label is shown, and the loop below then adds nothing.
    if (rows.isEmpty()) col.addView(Ui.label(act, Str.t("ui.no.audit.entries.yet")));
    for (SkyDb.Row r : rows) {
      LinearLayout card = Ui.compactCard(act);
      card.addView(Ui.text(act, r.s("recordType") + " — " + r.s("action"), 15, Ui.INK, true));
      card.addView(Ui.small(act, Ui.fmtDate(r.s("logDate")) + Str.t("ui.source")
          + r.s("origin") + "\n" + r.s("summary")));
      col.addView(card);
    }
    col.addView(ShareUi.bar(act, new DocRender.Maker() {
      @Override
      public DocRender.Doc make() {
        List<String> lines = new ArrayList<>();
        // For the document export, each entry becomes one line of date, type, action and summary,
        // joined by dashes.
        for (SkyDb.Row r : db.query("SELECT * FROM auditLog ORDER BY id DESC LIMIT 300"))
          lines.add(Ui.fmtDate(r.s("logDate")) + " — " + r.s("recordType") + " — "
              + r.s("action") + " — " + r.s("summary"));
        return Docs.linesDoc(act, Str.t("ui.audit.log"), "audit-log", lines);
      }
    }, new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        // The plain-text share carries only the type and action for each entry, without the date
        // or summary.
        for (SkyDb.Row r : db.query("SELECT * FROM auditLog ORDER BY id DESC LIMIT 300"))
          sb.append(r.s("recordType")).append(" — ").append(r.s("action")).append("\n");
        DocRender.shareText(act, Str.t("ui.audit.log"), sb.toString());
      }
    }));
    AccountingScr.back(act, col);
    return Ui.scroll(act, col);
  }
}
