/*
 * Builds the stock-count screen and posts its result. Each active product and each active raw
 * material gets a card showing its book figure and an input pre-filled with that figure. The
 * review button compares every input with the book figure captured when the screen was built, and
 * shows the differing lines in a confirmation dialog. Confirming checks the period lock, then
 * passes those lines to StockCount.post, which writes one adjustment per line, and refreshes the
 * host. The CountField list is the only state shared between building the screen and the click
 * handlers.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock count. Lists every product and every tracked raw material with
 * the book figure; the owner types the counted figure, the screen reviews the
 * differences, and on confirmation posts one adjustment per difference.
 */
public class StockCountScr {

    /**
     * Links one input to the line it counts. The name, unit suffix and book figure are kept so the
     * review can build its preview text without querying the database again. The product flag and
     * id are later copied into a StockCount.Line.
     */
    private static final class CountField {
        boolean product;
        long id;
        String name = "", unitSuffix = "";
        double book;
        EditText et;
    }

    public static View create(final MainActivity host) {
        host.setHelpKey("stockcount");
        final SkyDb db = host.db;
        LinearLayout list = Ui.page(host);
        list.addView(Ui.pageTitle(host, Str.t("p7.count")));

        final Ui.DateField dateF = new Ui.DateField(host, SkyDb.today());
        list.addView(Ui.label(host, Str.t("document.date.2")));
        list.addView(dateF.view);
        final EditText noteEt = Ui.input(host, Str.t("ui.reason.note"), false);
        noteEt.setText(Str.t("p7.count.reason"));
        list.addView(Ui.label(host, Str.t("ui.reason.note")));
        list.addView(noteEt);

        // Filled by addRow in display order, products first and then raw materials, so the review
        // preview lists differences in that same order.
        final List<CountField> fields = new ArrayList<>();

        // ---- products ----
        list.addView(Ui.sectionHeader(host, Str.t("document.finished.goods")));
        List<SkyDb.Row> products = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        if (products.isEmpty()) list.addView(Ui.small(host, Str.t("document.no.product.exists")));
        for (SkyDb.Row p : products) {
            // The book figure is read once, when the screen is built. The preview diff is measured
            // against this snapshot, not against a fresh read.
            double book = db.productStock(p.id);
            fields.add(addRow(host, list, p.s("nameUr"), book, "", true, p.id));
        }

        // ---- raw materials ----
        list.addView(Ui.sectionHeader(host, Str.t("document.raw.material")));
        List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
        if (mats.isEmpty()) list.addView(Ui.small(host, Str.t("ui.no.raw.material.recorded.yet")));
        for (SkyDb.Row m : mats) {
            // Materials are booked and counted in kg remaining, so their rows carry the kg suffix
            // and products carry none.
            double book = db.materialRemainingKg(m.id);
            fields.add(addRow(host, list, m.s("name"), book, Str.t("ui.kg"), false, m.id));
        }

        Button review = Ui.bigButton(host, Str.t("p7.count.review"), Ui.GREEN);
        review.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gather the differing lines, then show the preview.
                final List<StockCount.Line> lines = new ArrayList<>();
                final StringBuilder msg = new StringBuilder();
                for (CountField f : fields) {
                    String raw = f.et.getText().toString().trim();
                    // A cleared field means the line was not counted, so it produces no adjustment
                    // rather than a count of zero.
                    if (raw.isEmpty()) continue;   // empty row — not counted
                    double counted = Ui.parse(raw, Double.NaN);
                    // A NaN result is skipped silently, the same as an empty field.
                    if (Double.isNaN(counted)) continue;
                    // Negative typed figures are clamped to zero. For example, -3 against a book
                    // of 5 becomes a count of 0 and a diff of -5.
                    counted = Math.max(0, counted);
                    double diff = counted - f.book;
                    // Lines that agree within 1e-9 are dropped. Because every field starts at the
                    // book figure, untouched rows drop out here. For example, book 12 and counted
                    // 10 gives a diff of -2 and the preview line "name: 12 -> 10 (-2)", with the
                    // kg suffix added for materials.
                    if (Math.abs(diff) < 1e-9) continue;
                    lines.add(new StockCount.Line(f.product, f.id, counted));
                    msg.append(f.name).append(": ").append(Ui.num(f.book)).append(" -> ")
                       .append(Ui.num(counted)).append(" (")
                       .append(diff > 0 ? "+" : "-").append(Ui.num(Math.abs(diff)))
                       .append(f.unitSuffix).append(")\n");
                }
                // When nothing differs, no dialog opens and nothing is posted.
                if (lines.isEmpty()) {
                    Ui.toast(host, Str.t("p7.count.none"));
                    return;
                }
                new AlertDialog.Builder(host)
                        .setTitle(Str.t("p7.count.review"))
                        .setMessage(msg.toString())
                        .setNegativeButton(Str.t("ui.cancel"), null)
                        .setPositiveButton(Str.t("p7.count.post"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                Ui.safe(host, new Runnable() { public void run() {
                                    // Runs before anything is written. If the period containing
                                    // the chosen date is locked, the whole count is abandoned.
                                    if (PeriodLock.refuseIfLocked(host, db, dateF.getIso(), "adjustment")) return;
                                    String reason = noteEt.getText().toString().trim();
                                    if (reason.isEmpty()) reason = Str.t("p7.count.reason");
                                    // StockCount.post reads the book figure again at posting time
                                    // and posts counted minus that value. The adjustment therefore
                                    // lands the book on the counted figure even if stock moved
                                    // after this screen was built.
                                    StockCount.Result res = StockCount.post(db, dateF.getIso(), reason, lines);
                                    Ui.toast(host, Str.t("p7.count.posted") + " — "
                                            + Ui.num(res.adjustments) + " " + Str.t("p7.adjustments"));
                                    host.refresh();
                                }});
                            }
                        })
                        .show();
            }
        });
        list.addView(review);
        return Ui.scroll(host, list);
    }

    private static CountField addRow(MainActivity host, LinearLayout list, String name,
                                     double book, String unitSuffix, boolean product, long id) {
        LinearLayout card = Ui.compactCard(host);
        LinearLayout row = Ui.row(host);
        row.addView(Ui.text(host, name, 16, Ui.INK, true), Ui.lpW(1));
        row.addView(Ui.small(host, Str.t("p7.count.book") + ": " + Ui.num(book) + unitSuffix));
        card.addView(row);
        EditText et = Ui.input(host, Str.t("p7.count.counted"), true);
        // Pre-filling with the book figure means only the fields the owner actually changes show
        // up as differences.
        et.setText(Ui.num(book));   // pre-filled with the book figure
        card.addView(et);
        list.addView(card);
        CountField f = new CountField();
        f.product = product;
        f.id = id;
        f.book = book;
        f.name = name;
        f.unitSuffix = unitSuffix;
        f.et = et;
        return f;
    }
}
