/*
 * Builds a scrollable page of the 200 most recent audit-log rows, newest first by id, each shown
 * as a compact card, then passes the column to AccountingScr.back before wrapping it in a scroll
 * view.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

class AuditLogScr {
    public static View create(MainActivity act) {
        SkyDb db = act.db;
        LinearLayout col = Ui.page(act);
        col.addView(Ui.text(act, "\u0622\u0688\u0679 \u0644\u0627\u06af", 20, Ui.BLUE, true));
        col.addView(Ui.small(act, "\u062d\u0627\u0644\u06cc\u06c1 200 \u062a\u0628\u062f\u06cc\u0644\u06cc\u0627\u06ba \u2014 \u06a9\u0648\u0646\u060c \u06a9\u0628\u060c \u06a9\u06cc\u0627\u06d4"));
        List<SkyDb.Row> rows = db.query("SELECT * FROM auditLog ORDER BY id DESC LIMIT 200");
        for (SkyDb.Row r : rows) {
            LinearLayout card = Ui.compactCard(act);
            card.addView(Ui.text(act, r.s("recordType") + " \u2014 " + r.s("action"), 14, Ui.INK, true));
            // When the origin is non-empty it is appended after a bullet separator; an empty
            // origin leaves only the creation time.
            card.addView(Ui.small(act, r.s("createdAt") + (r.s("origin").isEmpty() ? "" : " \u2022 " + r.s("origin"))));
            if (!r.s("summary").isEmpty()) {
                card.addView(Ui.small(act, r.s("summary")));
            }
            col.addView(card);
        }
        AccountingScr.back(act, col);
        return Ui.scroll(act, col);
    }
}
