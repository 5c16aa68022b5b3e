package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

/**
 * "Data check" — local data-integrity checks. Shows a pass (green ✓) or
 * failure (red ⚠) for each rule. All checks run live from SQLite.
 */
public class VerifyScr {

    /** Data-integrity screen UI. */
    public static View create(MainActivity a) {
        a.setHelpKey("verify");
        SkyDb db = a.db;
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("ui.data.check")));

        LinearLayout card = Ui.card(a);
        // The summary passes only if every check passes, because each result is ANDed in.
        boolean allOk = true;

        /** 1) Total debits must equal total credits (0.01 tolerance). */
        double debit = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines");
        double credit = db.sum("SELECT COALESCE(SUM(creditPkr),0) FROM journalLines");
        // Amounts differing by less than 0.01 count as equal. For example, 100.00 and 100.005
        // pass.
        boolean sumOk = Math.abs(debit - credit) < 0.01;
        allOk &= sumOk;
        card.addView(Ui.text(a, (sumOk ? "✓ " : "⚠ ") + Str.t("ui.check.journal") + ": " + Ui.CUR + " " + Ui.money(debit) + " / " + Ui.CUR + " " + Ui.money(credit), 15, sumOk ? Ui.GREEN : Ui.RED, true));

        /** 2) Every entry must have at least 2 lines and its own lines must balance. */
        long bad = (long) db.sum("SELECT COUNT(*) FROM (SELECT e.id FROM journalEntries e LEFT JOIN journalLines l ON l.entryId=e.id GROUP BY e.id HAVING COUNT(l.id) < 2 OR ABS(SUM(l.debitPkr) - SUM(l.creditPkr)) > 0.01)");
        // The left join also sees entries that have no lines. An entry with no lines at all is
        // counted here.
        boolean entriesOk = bad == 0;
        allOk &= entriesOk;
        card.addView(Ui.text(a, (entriesOk ? "✓ " : "⚠ ") + Str.t("ui.check.badentries") + ": " + bad, 15, entriesOk ? Ui.GREEN : Ui.RED, false));

        /** 3) All journal lines must belong to an existing account. */
        long missing = (long) db.sum("SELECT COUNT(*) FROM journalLines l LEFT JOIN accounts ac ON ac.id=l.accountId WHERE ac.id IS NULL");
        // Counts lines whose accountId matches no account row.
        boolean missOk = missing == 0;
        allOk &= missOk;
        card.addView(Ui.text(a, (missOk ? "✓ " : "⚠ ") + Str.t("ui.check.missingacct") + ": " + missing, 15, missOk ? Ui.GREEN : Ui.RED, false));

        /** 4) No orphan bill items, payments, labour days, or material rows. */
        long orphanSales = (long) db.sum("SELECT (SELECT COUNT(*) FROM billItems bi LEFT JOIN bills b ON b.id=bi.billId WHERE b.id IS NULL) + (SELECT COUNT(*) FROM payments p LEFT JOIN customers c ON c.id=p.customerId WHERE c.id IS NULL) + (SELECT COUNT(*) FROM labourDays ld LEFT JOIN labourAccounts la ON la.id=ld.labourId WHERE la.id IS NULL) + (SELECT COUNT(*) FROM productionBatchMaterials pm LEFT JOIN productionBatches pb ON pb.id=pm.batchId WHERE pb.id IS NULL)");
        // This is the sum of four orphan counts, so a nonzero value does not say which table holds
        // the orphan.
        boolean orphOk = orphanSales == 0;
        allOk &= orphOk;
        card.addView(Ui.text(a, (orphOk ? "✓ " : "⚠ ") + Str.t("ui.check.orphans") + ": " + orphanSales, 15, orphOk ? Ui.GREEN : Ui.RED, false));

        /** 5) A labourer cannot have two attendance rows on the same date. */
        long dupDays = (long) db.sum("SELECT COUNT(*) FROM (SELECT labourId, workDate FROM labourDays GROUP BY labourId, workDate HAVING COUNT(*) > 1)");
        // Counts duplicated (labourId, workDate) pairs, not extra rows. Three rows on one date
        // count as 1.
        boolean dupOk = dupDays == 0;
        allOk &= dupOk;
        card.addView(Ui.text(a, (dupOk ? "✓ " : "⚠ ") + Str.t("ui.check.duplabour") + ": " + dupDays, 15, dupOk ? Ui.GREEN : Ui.RED, false));

        /** 6) Active products must not have negative calculated stock. */
        long negStock = 0;
        // A null isActive counts as active. Stock is computed with one productStock call per
        // product.
        for (SkyDb.Row r : db.query("SELECT id FROM products WHERE COALESCE(isActive,1)=1"))
            if (db.productStock(r.id) < -0.0001) negStock++;
        // Only values below -0.0001 count as negative, so tiny floating-point residue is ignored.
        boolean stockOk = negStock == 0;
        allOk &= stockOk;
        card.addView(Ui.text(a, (stockOk ? "✓ " : "⚠ ") + Str.t("ui.check.negstock") + ": " + negStock, 15, stockOk ? Ui.GREEN : Ui.RED, false));

        c.addView(card);
        c.addView(Ui.text(a, Str.t(allOk ? "ui.all.checks.passed" : "ui.some.checks.failed"),
                16, allOk ? Ui.GREEN : Ui.RED, true));
        return Ui.scroll(a, c);
    }
}
