/*
 * Builds the online-store reports screen: a time-frame label, three report cards and a closing
 * caption. The cards go into a column that is added to the page first and filled inside the
 * Ui.runWithWait runnable. Each card shows its title and a fixed no-data line. The first card adds
 * a button that pushes the orders screen, and the second adds a button that shares the store
 * through an Android send chooser.
 */
package com.ralnoza.app;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Online-store reports view: this-month label and report cards with
 * Show Orders and Share Store buttons.
 */
class StoreReportsScr {

    public static View create(final MainActivity host) {
        LinearLayout box = Ui.page(host);
        box.addView(Ui.text(host, Str.t("vf.store.reports"), 20,
                Ui.BLUE, true));

        // Time-frame label.
        box.addView(Ui.small(host, L.t(
                "\u0627\u0633 \u0645\u06c1\u06cc\u0646\u06c1", "This Month") + " \u25be"));

        // The container is attached before the runnable fills it, so the cards sit between the
        // time-frame label and the closing caption wherever they are built.
        final LinearLayout cards = Ui.col(host);
        box.addView(cards);

        // The report cards are built inside the runWithWait region.
        Ui.runWithWait(host, null, new Runnable() { public void run() {
            String[] names = {Str.t("vf.order.value.received"),
                    Str.t("vf.store.views"),
                    Str.t("vf.total.orders")};
            for (int i = 0; i < names.length; i++) {
                LinearLayout card = Ui.compactCard(host);
                card.addView(Ui.text(host, names[i], 16, Ui.INK, true));
                card.addView(Ui.small(host, L.t(
                        "\u0645\u0646\u062a\u062e\u0628 \u0645\u062f\u062a \u06a9\u06d2 \u0644\u06cc\u06d2 \u06a9\u0648\u0626\u06cc \u0688\u06cc\u0679\u0627 \u062f\u0633\u062a\u06cc\u0627\u0628 \u0646\u06c1\u06cc\u06ba\u06d4",
                        "No data available for selected time frame.")));
                // Only the first two cards get a button. The third card, total orders, shows just
                // its title and the no-data line.
                if (i == 0) {
                    Button go = Ui.smallButton(host, L.t(
                            "\u0622\u0631\u0688\u0631 \u062f\u06a9\u06be\u0627\u0626\u06cc\u06ba", "Show Orders"), Color.rgb(233, 30, 99));
                    go.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            host.push(new MainActivity.SF() {
                                public View create(MainActivity h) {
                                    return OrdersScr.create(h);
                                }
                            });
                        }
                    });
                    card.addView(go);
                }
                if (i == 1) {
                    Button share = Ui.smallButton(host,
                            L.t("\u0627\u0633\u0679\u0648\u0631 \u0634\u06cc\u0626\u0631 \u06a9\u0631\u06cc\u06ba",
                            "Share Store"), Color.rgb(233, 30, 99));
                    share.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A plain-text send intent carrying the company name and the store URL
                            // on separate lines. Wrapping it in createChooser lets the user pick
                            // the app to share with.
                            Intent t = new Intent(Intent.ACTION_SEND);
                            t.setType("text/plain");
                            t.putExtra(Intent.EXTRA_TEXT, Profile.company(host)
                                    + "\n" + OnlineStoreScr.storeUrl(host));
                            host.startActivity(Intent.createChooser(t,
                                    Str.t("vf.share.online.store")));
                        }
                    });
                    card.addView(share);
                }
                cards.addView(card);
            }
        }});

        // Added after the cards container, so this caption always stays last on the page.
        box.addView(Ui.small(host, L.t(
                "\u0627\u0633 \u0645\u06c1\u06cc\u0646\u06d2 \u06a9\u06cc \u0631\u067e\u0648\u0631\u0679\u0633 \u062f\u06a9\u06be\u0627\u0626\u06cc \u062c\u0627 \u0631\u06c1\u06cc \u06c1\u06cc\u06ba",
                "Showing reports of This Month")));
        return Ui.scroll(host, box);
    }
}
