/*
 * Builds and shares one worker's weekly labour card from figures the caller has already worked
 * out; nothing is computed from the database here. share hands ShareUi.choose a maker for a
 * rendered document from Docs.labourWeekDoc and a plain-text fallback. The fallback goes through
 * shareText, which gets its body from text and sends it through a system chooser.
 */
package com.ralnoza.app;

import android.content.Intent;

/** Weekly labour card shared per worker. */
class LabourCard {

    /** Branded share entry points for the weekly labour card. */
    static void share(final MainActivity activity, final SkyDb.Row w, final String fromDate, final String toDate,
                       final int days, final double bags, final double earned, final double paid, final double prevBal, final double due) {
        // The Maker defers building the document until it is requested. Both branches receive the
        // same ten values.
        ShareUi.choose(activity, new DocRender.Maker() { public DocRender.Doc make() {
            return Docs.labourWeekDoc(activity, w, fromDate, toDate, days, bags, earned, paid, prevBal, due); } },
            new Runnable() { public void run() { shareText(activity, w, fromDate, toDate, days, bags, earned, paid, prevBal, due); } });
    }

    /**
     * The company line appears only when Profile.company is non-empty, and the previous balance
     * line only when prevBal is non-zero. due is printed as given rather than derived from earned,
     * paid and prevBal. The finished body passes through BrandingRuntime.appendPowered before it
     * is returned.
     */
    static String text(MainActivity activity, SkyDb.Row w, String fromDate, String toDate,
                        int days, double bags, double earned, double paid, double prevBal, double due) {
        StringBuilder s = new StringBuilder();
        String co = Profile.company(activity); if (!co.isEmpty()) s.append("\uD83C\uDFE2 ").append(co).append("\n");
        s.append(Str.t("document.labour.card")).append(w.s("name")).append("\n");
        s.append(Str.t("document.week.2")).append(Ui.fmtDate(fromDate)).append(Str.t("ui.to")).append(Ui.fmtDate(toDate)).append("\n");
        s.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n");
        s.append(Str.t("ui.working.days")).append(days).append("\n");
        s.append(Str.t("ui.total.qty.made")).append(Ui.num(bags)).append("\n");
        s.append(Str.t("ui.this.week.s.earnings")).append(Ui.CUR).append(" ").append(Ui.money(earned)).append("\n");
        s.append(Str.t("document.taken.during.the.week.2")).append(Ui.CUR).append(" ").append(Ui.money(paid)).append("\n");
        if (prevBal != 0) s.append(Str.t("ui.previous.balance.2")).append(Ui.CUR).append(" ").append(Ui.money(prevBal)).append("\n");
        s.append(Str.t("ui.total.payable.2")).append(Ui.CUR).append(" ").append(Ui.money(due)).append("\n");
        return BrandingRuntime.appendPowered(activity, s.toString());
    }

    static void shareText(MainActivity activity, SkyDb.Row w, String fromDate, String toDate,
                                    int days, double bags, double earned, double paid, double prevBal, double due) {
        // A plain-text ACTION_SEND puts the worker's name in the subject and the full card in the
        // body.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, Str.t("ui.labour.card") + w.s("name"));
        i.putExtra(Intent.EXTRA_TEXT, text(activity, w, fromDate, toDate, days, bags, earned, paid, prevBal, due));
        // Wrapping the intent in createChooser shows the app picker on every share.
        activity.startActivity(Intent.createChooser(i, Str.t("ui.send.card")));
    }
}
