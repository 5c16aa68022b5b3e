/*
 * Builds a report screen and redraws it as its filters change. `create` assembles the title, a
 * save-view button, the period bar, filter buttons, the export row and per-report extras such as
 * the Stock Summary as-on toggle and the Statement theme chip. All filter state lives in
 * one-element arrays made in `create`. The listeners, the period sheet, both filter sheets and
 * `buildSheetDialog` write into those arrays and then run the render callback. `renderRef`
 * resolves the period and fills an `Out` through `ReportBuild.build`, and `showRef` draws that
 * `Out` by its kind and records it in `vals` for the exports. The CSV helpers turn an `Out`'s
 * header and rows into quoted UTF-8 text that is shared, opened or copied into Downloads.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Screen layer of the report engine (generation lives in ReportBuild): the date-range
 * bar, the filter sheets, the on-screen rendering for every report result kind,
 * notice text and the export actions row.
 */
class ReportScr {

    /**
     * Opens the report with no custom range, so the screen starts on the default preset, index 2
     * of the period list.
     */
    public static View create(final MainActivity activity, final String reportId) {
        return create(activity, reportId, null, null);
    }

    /**
     * Opens a report. When customFrom is given the custom period is preselected with
     * customFrom/customTo; otherwise the default period applies.
     */
    public static View create(final MainActivity activity, final String reportId,
                       String customFrom, String customTo) {
        activity.setHelpKey("report");
        final SkyDb db = activity.db;
        final ReportsScr.Def def = ReportsScr.def(reportId);
        final LinearLayout root = Ui.page(activity);
        // `preset` indexes the period list of `showDateRangeSheet`: 0 today, 1 week, 2 month, 3
        // quarter, 4 fiscal year, 5 custom. A given `customFrom` selects 5 even when `customTo` is
        // null; the render then falls back to today for the missing end.
        final int[] preset = {customFrom == null ? 2 : 5};
        final String[] custom = {customFrom, customTo};
        // Each filter value sits in a one-element array so that the anonymous listeners and the
        // sheets can overwrite it in place. Every closure on this screen shares these same
        // holders. `filterId` 0 with an empty `filterName` means no party or item is selected.
        final long[] filterId = {0}; final String[] filterName = {""};
        // `typeFilter` stores the localised label itself, not an index. The chip and the filter
        // sheet find the "all" case by comparing against `Str.t("ui.all.2")`.
        final String[] typeFilter = {Str.t("ui.all.2")}; final boolean[] hideInactive = {true};
        // Stock Summary filter data
        final int[] stockFilter = {0}; final String[] stockAsOn = {SkyDb.today()};
        final boolean[] stockAsOnUsed = {false}; // false = stock as on today
        // single category (empty = all); stockUncat selects uncategorized items
        final String[] stockCat = {""}; final boolean[] stockUncat = {false}; final int[] stockStatus = {1};
        // Statement of Account theme, applied only while its document is generated
        final int[] stmtTheme = {DocRender.themeOf(activity)};
        final int[] bsTab = {0}; // Balance Sheet tabs (0=Assets, 1=Liabilities)
        // Heads are tracked by their row index in `Out.rows`. The set outlives each render, so
        // opened heads stay open across tab switches and re-renders.
        final java.util.HashSet<Integer> bsOpen = new java.util.HashSet<Integer>(); // opened head indices
        // `body` is emptied and refilled on every show. `pinHolder` is passed to `Ui.withBar`
        // together with the page rather than being added to `root`.
        final LinearLayout body = Ui.col(activity);
        final LinearLayout pinHolder = Ui.col(activity); // pinned footer

        root.addView(Ui.pageTitle(activity, L.t(def.ur, def.en)));
        // saves the current period range and report as a named view
        Button saveViewBtn = Ui.smallButton(activity, "\u06cc\u06c1 \u0645\u0646\u0638\u0631 \u0645\u062d\u0641\u0648\u0638 \u06a9\u0631\u06cc\u06ba", Ui.GREY);
        // Asks for a view name in a dialog, then stores the report id with a concrete date pair.
        saveViewBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            final EditText nameE = Ui.input(activity, "\u0645\u0646\u0638\u0631 \u06a9\u0627 \u0646\u0627\u0645", false);
            new AlertDialog.Builder(activity).setTitle("\u0645\u0646\u0638\u0631 \u0645\u062d\u0641\u0648\u0638 \u06a9\u0631\u06cc\u06ba").setView(nameE)
                .setNegativeButton("\u0645\u0646\u0633\u0648\u062e", null)
                .setPositiveButton("\u0645\u062d\u0641\u0648\u0638 \u06a9\u0631\u06cc\u06ba", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { String nm = nameE.getText().toString().trim();
                    // Blank or whitespace-only names only raise a toast. The dialog still closes,
                    // because it is the positive button.
                    if (nm.isEmpty()) { Ui.toast(activity, "\u0646\u0627\u0645 \u0644\u06a9\u06be\u06cc\u06ba"); return; }
                    // custom range, or the preset's range
                    String f, t;
                    // The custom dates are used only when `preset` is 5 and a start exists.
                    // Otherwise the preset's range is computed at this moment, so the saved view
                    // holds fixed dates rather than the preset code.
                    if (preset[0] == 5 && custom[0] != null) { f = custom[0]; t = custom[1]; }
                    else { String[] r = ReportsScr.presetRange(preset[0]); f = r[0]; t = r[1]; }
                    AdvancedAcct.reportViewSave(db, nm, reportId, f, t); Ui.toast(activity, "\u0645\u0646\u0638\u0631 \u0645\u062d\u0641\u0648\u0638 \u06c1\u0648 \u06af\u06cc\u0627"); } }).show();
        } });
        root.addView(saveViewBtn);

        // A holder, because the listeners built below must call the render Runnable before it
        // exists; it is assigned just before the first render.
        final Runnable[] renderRef = new Runnable[1];
        // Empty at first; each render writes the period title and both dates into it.
        final TextView dateBar = Ui.text(activity, "", 15, Ui.INK, true);
        dateBar.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, activity));
        dateBar.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.setMargins(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 2));
        dateBar.setLayoutParams(dlp); dateBar.setClickable(true);
        // the date bar opens the period sheet; its custom option goes on to the filter sheet
        final View.OnClickListener dateClick = new View.OnClickListener() { public void onClick(View v) {
            showDateRangeSheet(activity, preset, renderRef[0],
                new Runnable() { public void run() { showFilterSheet(activity, def, reportId, preset, custom, filterId, filterName,
                        typeFilter, hideInactive, stockFilter, stockAsOn, stockCat, stockUncat, stockStatus, renderRef[0]); } }); } };
        dateBar.setOnClickListener(dateClick); root.addView(dateBar);
        // Filters button
        final View.OnClickListener filterClick = new View.OnClickListener() { public void onClick(View v) {
            showFilterSheet(activity, def, reportId, preset, custom, filterId, filterName, typeFilter, hideInactive,
                    stockFilter, stockAsOn, stockCat, stockUncat, stockStatus, renderRef[0]); } };
        Button filterBtn = Ui.smallButton(activity, Str.t("ui.filters"), Ui.BLUE);
        filterBtn.setOnClickListener(filterClick);
        root.addView(filterBtn);
        // Stock Summary: notice about the period filter
        if (reportId.equals("stocksummary")) root.addView(Ui.small(activity, Str.t("ui.the.period.filter.does.not")));
        // Transactions report: type and party buttons, both open the filter sheet
        if (reportId.equals("alltxn")) {
            // The type label is read from `typeFilter` once, when the screen is built. Both
            // buttons only open the same filter sheet.
            Button tb = Ui.smallButton(activity, Str.t("ui.type.3") + typeFilter[0], Ui.GREY);
            tb.setOnClickListener(filterClick); root.addView(tb);
            Button pb = Ui.smallButton(activity, Str.t("ui.party"), Ui.GREY);
            pb.setOnClickListener(filterClick); root.addView(pb);
        }
        // Written at the start of each `showRef` run, so every export sees the last displayed
        // result. Until the first show, `vals[3]` is null and the text and CSV actions only toast.
        final Object[] vals = new Object[4]; // {title, from, to, Out}
        // single document source for every export action; only the Statement of
        // Account applies its own theme while generating
        final DocRender.Maker repMaker = new DocRender.Maker() { public DocRender.Doc make() {
            if (reportId.equals("statement")) {
                // `themeOverride` is static. The finally block puts it back to -1 even if
                // generation throws, so the statement theme does not leak into other documents.
                DocRender.themeOverride = stmtTheme[0];
                try { return Docs.reportDoc(activity, def, (String) vals[0], (String) vals[1], (String) vals[2], (Out) vals[3]); }
                finally { DocRender.themeOverride = -1; }
            }
            return Docs.reportDoc(activity, def, (String) vals[0], (String) vals[1], (String) vals[2], (Out) vals[3]); } };
        // export row; text share and CSV share use the current result
        root.addView(ShareUi.exportRow(activity, repMaker,
            new Runnable() { public void run() { Out q = (Out) vals[3];
                if (q != null) DocRender.shareText(activity, def.ur, csvOf(q));
                else Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); } },
            new Runnable() { public void run() { Out q = (Out) vals[3];
                if (q != null) shareReportCsv(activity, def, q);
                else Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); } }));

        // Stock Summary: PDF/Excel icon actions and the "stock as on" date toggle
        if (reportId.equals("stocksummary")) {
            LinearLayout sRow = Ui.row(activity); sRow.setGravity(8388629); // end-align
            sRow.addView(Ui.iconButton(activity, 33, Ui.RED, Str.t("vf.pdf.options"),
                new View.OnClickListener() { public void onClick(View v) { showStockPdfSheet(activity, repMaker); } }));
            sRow.addView(Ui.iconButton(activity, 32, Ui.GREEN, Str.t("vf.excel.options"),
                new View.OnClickListener() { public void onClick(View v) { Out q = (Out) vals[3];
                    if (q != null) showStockExcelSheet(activity, def, q);
                    else Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); } }));
            root.addView(sRow);
            // "Stock as on [date]" with a check box to apply it
            LinearLayout asRow = Ui.row(activity); asRow.setGravity(Gravity.CENTER_VERTICAL);
            final CheckBox asCb = new CheckBox(activity); asCb.setText(Str.t("vf.show.stock.date"));
            asCb.setTextSize(15);
            final TextView asDate = Ui.text(activity, Ui.fmtDate(stockAsOn[0]), 15, Ui.BLUE, true);
            asDate.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
            asDate.setClickable(true);
            // `asSel` is the same array as `stockAsOn`, so a picked date is visible at once to the
            // render and to the rail filter sheet.
            final String[] asSel = stockAsOn; // edits stockAsOn directly
            asDate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The picker opens on the date currently stored in the holder.
                Calendar c = SkyDb.parseDate(asSel[0]);
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    // The DatePicker month is 0-based, hence `m + 1`. Locale.US with zero padding
                    // keeps the digits ASCII in the yyyy-MM-dd form, e.g. month 0 becomes "01".
                    public void onDateSet(DatePicker p, int y, int m, int d) { asSel[0] = String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m + 1, d);
                        // If the box is already ticked, the screen re-renders directly. Otherwise
                        // ticking it fires the change listener, which sets the flag and renders,
                        // so each pick renders exactly once.
                        asDate.setText(Ui.fmtDate(asSel[0])); if (asCb.isChecked()) renderRef[0].run(); else asCb.setChecked(true); } },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            } });
            asCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean on) {
                    // checked: the chosen as-on date applies; unchecked: today
                    stockAsOnUsed[0] = on;
                    renderRef[0].run(); } });
            asRow.addView(asCb); asRow.addView(asDate); root.addView(asRow);
            root.addView(Ui.small(activity, Str.t("vf.filters.applied")));
        }
        // Statement of Account only: theme chip; the choice goes into stmtTheme[0]
        // and repMaker applies it.
        if (reportId.equals("statement")) {
            // `stmtTheme` holds 1-based theme numbers, so theme n is labelled `thNames[n - 1]`;
            // the six names cover themes 1 to 6.
            final String[] thNames = {Str.t("ui.theme.1.classic"), Str.t("ui.theme.2.simple"), Str.t("ui.theme.3.framed"), Str.t("v311.theme.4"), Str.t("v311.theme.5"), Str.t("v311.theme.6")};
            final TextView thChip = Ui.chip(activity, "");
            final Runnable[] paintTh = new Runnable[1];
            paintTh[0] = new Runnable() { public void run() {
                thChip.setText(Str.t("vf.theme") + " - " + thNames[stmtTheme[0] - 1]); } };
            paintTh[0].run(); thChip.setClickable(true); thChip.setContentDescription(Str.t("vf.theme"));
            thChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                LinearLayout s = Ui.col(activity); // bottom-sheet theme picker
                final Runnable[] pick = new Runnable[1];
                // `ti` turns the row position into the theme number, so the first row is theme 1.
                for (int i = 0; i < thNames.length; i++) { final int ti = i + 1;
                    s.addView(Ui.sheetRadioRow(activity, thNames[i], stmtTheme[0] == ti,
                        new Runnable() { public void run() { stmtTheme[0] = ti; paintTh[0].run();
                            if (pick[0] != null) pick[0].run(); } })); }
                final Dialog d = Ui.bottomSheet(activity, Str.t("vf.theme"), s, null, null, null, null);
                // The rows are created before the sheet exists, so the dismiss action is stored
                // afterwards. The null check in each row covers a tap that arrives before that.
                pick[0] = new Runnable() { public void run() { d.dismiss(); } };
            } });
            LinearLayout tRow = Ui.row(activity); tRow.addView(thChip); root.addView(tRow);
        }
        root.addView(body);

        // Filled by `renderRef`: index 0 takes `custom[0]` or the preset's first date, index 1 the
        // second date, index 2 the title.
        final String[] rangeArr = new String[3]; // from,to,label
        // Holds the latest build result; `showRef` does nothing while it is still null.
        final Out[] outH = {null};
        final Runnable[] showRef = new Runnable[1];
        showRef[0] = new Runnable() { public void run() {
            final Out q = outH[0]; if (q == null) return;
            final String from = rangeArr[0], to = rangeArr[1]; final String title = rangeArr[2];
            // Clearing both containers keeps a re-render from a tab switch, head toggle or filter
            // apply from stacking views.
            body.removeAllViews(); pinHolder.removeAllViews();
            // current result for the export actions
            vals[0] = title; vals[1] = from; vals[2] = to; vals[3] = q;
            // chips: period always; selection and type only when set
            LinearLayout chips = Ui.row(activity);
            chips.addView(Ui.chip(activity, Str.t("document.period.2") + title + " \u2022 " + Ui.fmtDate(from) + Str.t("ui.to") + Ui.fmtDate(to)));
            if (filterName[0] != null && !filterName[0].isEmpty())
                chips.addView(Ui.chip(activity, Str.t("ui.selected.2") + filterName[0]));
            // The type chip is hidden while the filter equals the localised "all" label.
            if (reportId.equals("alltxn") && !Str.t("ui.all.2").equals(typeFilter[0]))
                chips.addView(Ui.chip(activity, Str.t("ui.type.2") + typeFilter[0]));
            if (reportId.equals("itemdetail")) chips.addView(Ui.chip(activity, hideInactive[0] ? Str.t("ui.inactive.days.hidden") : Str.t("ui.all.days.shown")));
            body.addView(chips);
            // Stock Summary filter chips
            if (reportId.equals("stocksummary")) {
                LinearLayout stk = Ui.row(activity);
                stk.addView(Ui.chip(activity, Str.t("vf.by.category") + " - "
                    + (stockUncat[0] ? Str.t("vf.uncategorized") : stockCat[0].isEmpty() ? Str.t("vf.all") : stockCat[0])));
                // `stockFilter` 1 means in stock only, 2 low stock only, any other value all. For
                // `stockStatus`, 0 means all, 2 inactive and anything else active, which covers
                // the default of 1.
                stk.addView(Ui.chip(activity, Str.t("ui.reports.by.stock") + Str.t(stockFilter[0] == 1 ? "document.in.stock.only" : stockFilter[0] == 2 ? "document.low.stock.only" : "ui.all")));
                stk.addView(Ui.chip(activity, Str.t("vf.by.status") + " - " + (stockStatus[0] == 0 ? Str.t("vf.all") : stockStatus[0] == 2 ? Str.t("vf.inactive") : Str.t("vf.active"))));
                // Shows today while the toggle is off, the same date `renderRef` hands to the
                // build.
                stk.addView(Ui.chip(activity, Str.t("ui.stock.as.on") + Ui.fmtDate(stockAsOnUsed[0] ? stockAsOn[0] : SkyDb.today())));
                body.addView(stk);
            }
            if (!"bsheet".equals(q.kind)) { // the Balance Sheet shows its own totals
                // summary cards, three per row
                java.util.List<String[]> sum = new java.util.ArrayList<String[]>();
                // Keeps entries that have at least two cells and a non-empty label or value. Seven
                // kept entries, for example, become rows of 3, 3 and 1.
                for (String[] s : q.summary) if (s.length >= 2 && (!s[0].isEmpty() || !s[1].isEmpty())) sum.add(s);
                for (int si = 0; si < sum.size(); si += 3) {
                    // `cnt` is the size of the last, partial row; with 7 entries and `si` 6 it is
                    // 1.
                    int cnt = Math.min(3, sum.size() - si);
                    String[] labs = new String[cnt]; String[] vs = new String[cnt]; int[] cols = new int[cnt];
                    for (int j = 0; j < cnt; j++) { labs[j] = sum.get(si + j)[0]; vs[j] = sum.get(si + j)[1]; cols[j] = Ui.INK; }
                    body.addView(Ui.statCardRow(activity, labs, vs, cols)); }
            }
            // Empty rows show the empty state for every kind, including bsheet, whose renderer is
            // then skipped.
            if (q.rows.isEmpty()) { body.addView(Ui.emptyStateRef(activity)); }
            else if ("bsheet".equals(q.kind)) renderBalanceSheet(activity, body, q, bsTab, bsOpen, showRef[0]);
            else if ("aging".equals(q.kind)) renderAging(activity, body, q);
            else if ("saleCards".equals(q.kind)) renderSaleCards(activity, body, q);
            else if ("table".equals(q.kind) || "pinned".equals(q.kind)) {
                LinearLayout tbl = Ui.tableCard(activity, q.header);
                for (String[] r : q.rows) Ui.tableCardRow(activity, tbl, r, null, false, null);
                body.addView(tbl);
            } else if (q.barLabels != null && q.barValues != null) {
                // bar chart of barValues, then the rows as cards
                double mx = 0; for (double v : q.barValues) mx = Math.max(mx, v);
                LinearLayout bar = Ui.compactCard(activity);
                for (int i = 0; i < q.barLabels.length; i++) {
                    bar.addView(Ui.small(activity, q.barLabels[i] + ": " + Ui.CUR + " " + Ui.money(q.barValues[i])));
                    LinearLayout trk = new LinearLayout(activity); trk.setBackgroundColor(Ui.SURFACE2);
                    // The fifth bar, index 4, is drawn red; all others are blue.
                    View fill = new View(activity); fill.setBackgroundColor(i == 4 ? Ui.RED : Ui.BLUE);
                    // The width is scaled against 260dp. With `mx` 200 and a value of 50, w is a
                    // quarter of `dp(260)`, which matches 65dp. A positive value gets at least 6dp
                    // so small amounts stay visible; zero or negative values get width 0.
                    int w = mx > 0 ? (int) (Ui.dp(activity, 260) * (q.barValues[i] / mx)) : 0;
                    trk.addView(fill, new LinearLayout.LayoutParams(Math.max(w, q.barValues[i] > 0 ? Ui.dp(activity, 6) : 0), Ui.dp(activity, 12)));
                    bar.addView(trk);
                } body.addView(bar);
                // After the chart, the same rows are still listed as generic cards.
                renderGenericCards(activity, body, q);
            } else renderGenericCards(activity, body, q);
            // pinned footer for "pinned" reports
            if ("pinned".equals(q.kind) && q.pinnedLabel != null)
                pinHolder.addView(Ui.pinnedFooter(activity, q.pinnedLabel, q.pinnedValue));
            // Notes always come last, below whichever renderer ran.
            for (String n : q.notes) body.addView(Ui.small(activity, n));
        } };

        // Resolves the period, builds a fresh `Out` and shows it. The local named to takes
        // `custom[0]` or `r[0]` and is stored at `rangeArr[0]`, which `showRef` reads as from. The
        // date bar and both build calls keep this same order.
        renderRef[0] = new Runnable() { public void run() {
            String from, to, title;
            if (preset[0] == 5) {
                // Each custom end falls back to today on its own, so a null `custom[1]` still
                // yields a range.
                to = custom[0] != null ? custom[0] : SkyDb.today(); from = custom[1] != null ? custom[1] : SkyDb.today(); title = Str.t("ui.custom.period");
            } else { String[] r = ReportsScr.presetRange(preset[0]); to = r[0]; from = r[1]; title = r[2]; }
            rangeArr[0] = to; rangeArr[1] = from; rangeArr[2] = title;
            // date bar shows the period
            dateBar.setText(title + " \u2022 " + Ui.fmtDate(to) + Str.t("ui.to") + Ui.fmtDate(from) + "  \u25be");
            // Stock Summary: as-on date is today unless the as-on toggle is on
            final String stockAsOnEff = (reportId.equals("stocksummary") && !stockAsOnUsed[0]) ? SkyDb.today() : stockAsOn[0];
            // Balance Sheet and Stock Summary build behind a wait indicator
            if (reportId.equals("balancesheet") || reportId.equals("stocksummary")) {
                // These two reports build inside `Ui.runWithWait`, with `showRef[0]` passed as the
                // follow-up. The build Runnable reads `rangeArr`, filled just above, instead of
                // the locals. All other reports build and show inline.
                Ui.runWithWait(activity, new Runnable() { public void run() {
                    outH[0] = ReportBuild.build(activity, reportId, rangeArr[0], rangeArr[1], filterId[0], filterName[0], typeFilter[0], hideInactive[0], stockFilter[0], stockAsOnEff, stockCat[0], stockUncat[0], stockStatus[0]); } }, showRef[0]);
            }
            else { outH[0] = ReportBuild.build(activity, reportId, to, from, filterId[0], filterName[0], typeFilter[0], hideInactive[0], stockFilter[0], stockAsOnEff, stockCat[0], stockUncat[0], stockStatus[0]); showRef[0].run(); }
        } };
        // The first render runs inside `create`. For reports that build inline, the body is
        // already filled when the page is returned.
        renderRef[0].run();

        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
        root.addView(back);
        // `pinHolder` goes in as the bar next to the page, so a pinned footer added on show
        // appears there.
        return Ui.withBar(activity, root, pinHolder);
    }


    /** Generic rows as cards: first column as title, the rest as header: value pairs. */
    static void renderGenericCards(MainActivity activity, LinearLayout body, Out q) {
        // Only `min(row length, header length)` cells are shown. Column 0 becomes the title and
        // the rest become "header: value" pairs joined by bullets. For header {Name, Qty, Amt} and
        // row {A, 5, 10}, the title is A and the detail is "Qty: 5 • Amt: 10". Cells beyond the
        // header are dropped.
        for (String[] r : q.rows) {
            LinearLayout card = Ui.compactCard(activity);
            StringBuilder title = new StringBuilder();
            StringBuilder detail = new StringBuilder();
            for (int i = 0; i < r.length && i < q.header.length; i++) {
                if (i == 0) { title.append(r[i]); continue; }
                if (detail.length() > 0) detail.append(" \u2022 ");
                detail.append(q.header[i]).append(": ").append(r[i]);
            }
            card.addView(Ui.text(activity, title.toString(), 16, Ui.INK, true));
            // A one-column row gives an empty detail and so only a title.
            if (detail.length() > 0) card.addView(Ui.small(activity, detail.toString()));
            body.addView(card);
        }
    }

    /** Rows as cards: name, two stats and a detail line. */
    static void renderSaleCards(MainActivity activity, LinearLayout body, Out q) {
        // Each row and the header need at least six cells. Cells 1 and 2 sit at the top right, 3
        // and 5 become the two stats under their headers, and 4 becomes the detail line.
        for (String[] r : q.rows) {
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout top = Ui.row(activity);
            TextView name = Ui.text(activity, r[0], 16, Ui.INK, true);
            name.setLayoutParams(Ui.lpW(1));
            top.addView(name);
            top.addView(Ui.small(activity, r[1] + " \u2022 " + r[2]));
            card.addView(top);
            LinearLayout amounts = Ui.row(activity);
            amounts.addView(Ui.miniStat(activity, q.header[3], r[3], Ui.INK), Ui.statLp(activity, true));
            amounts.addView(Ui.miniStat(activity, q.header[5], r[5], Ui.INK), Ui.statLp(activity, false));
            card.addView(amounts);
            card.addView(Ui.small(activity, q.header[4] + ": " + r[4]));
            body.addView(card);
        }
    }

    /** Aging: pie chart of the buckets with a legend, then one card per row with its bucket stats. */
    static void renderAging(MainActivity activity, LinearLayout body, Out q) {
        // The chart and legend appear only when both bar arrays are set. Colours are picked by
        // index from the five entries, one per bucket.
        if (q.barLabels != null && q.barValues != null) {
            int[] pieColors = {Ui.GREEN, Ui.BLUE, Ui.ORANGE, Ui.CTA_DARK, Ui.RED};
            LinearLayout pieCard = Ui.card(activity);
            LinearLayout wrap = Ui.col(activity); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
            wrap.addView(new Ui.PieChartView(activity, q.barValues, pieColors));
            pieCard.addView(wrap);
            for (int i = 0; i < q.barLabels.length; i++) {
                LinearLayout line = Ui.row(activity);
                line.addView(Ui.legendDot(activity, pieColors[i]));
                TextView label = Ui.text(activity, "  " + q.barLabels[i], 14, Ui.INK, false); label.setLayoutParams(Ui.lpW(1));
                line.addView(label);
                line.addView(Ui.text(activity, Ui.CUR + " " + Ui.money(q.barValues[i]), 14, Ui.INK, true));
                pieCard.addView(line);
            }
            // The first summary entry is shown under the legend as a label: value line.
            if (!q.summary.isEmpty()) pieCard.addView(Ui.text(activity, q.summary.get(0)[0] + ": " + q.summary.get(0)[1], 16, Ui.BLUE, true));
            body.addView(pieCard);
        }
        // Each row needs seven cells: 0 is the name, 1 to 5 are the buckets shown under
        // `header[1..5]`, and 6 is shown in red beside the name.
        for (String[] r : q.rows) {
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout top = Ui.row(activity);
            TextView name = Ui.text(activity, r[0], 16, Ui.INK, true);
            name.setLayoutParams(Ui.lpW(1));
            top.addView(name);
            top.addView(Ui.text(activity, r[6], 16, Ui.RED, true));
            card.addView(top);
            LinearLayout buckets = Ui.row(activity);
            // Only the first bucket stat gets `statLp(activity, true)`; the other four get the
            // false variant.
            for (int i = 1; i <= 5; i++) buckets.addView(Ui.miniStat(activity, q.header[i], r[i], Ui.INK), Ui.statLp(activity, i == 1));
            card.addView(buckets);
            body.addView(card);
        }
    }

    /** Balance Sheet with Assets/Liabilities tabs and expandable heads. */
    static void renderBalanceSheet(final MainActivity activity, final LinearLayout body, final Out q, final int[] bsTab, final java.util.HashSet<Integer> bsOpen, final Runnable rerender) {
        // `bsSplit` separates the assets rows from the liabilities rows. If it is below 2 or is
        // not a valid row index, the rows fall back to plain cards and no tabs are drawn.
        final int split = q.bsSplit;
        if (split < 2 || split >= q.rows.size()) { renderGenericCards(activity, body, q); return; }
        LinearLayout tabs = Ui.row(activity);
        for (int t = 0; t < 2; t++) {
            LinearLayout tab = Ui.col(activity); tab.setLayoutParams(Ui.lpW(1));
            TextView lab = Ui.text(activity, Str.t(t == 0 ? "vf.bs.assets" : "vf.bs.liabilities"),
                    16, bsTab[0] == t ? Ui.CTA : Ui.GREY, true);
            lab.setGravity(Gravity.CENTER); lab.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 8));
            tab.addView(lab);
            View bar = new View(activity); bar.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 3)));
            bar.setBackgroundColor(bsTab[0] == t ? Ui.CTA : Ui.BORDER); tab.addView(bar);
            final int ti = t;
            tab.setClickable(true); tab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping the tab already shown does nothing; switching updates `bsTab` and calls
                // `rerender`.
                if (bsTab[0] != ti) { bsTab[0] = ti; rerender.run(); } } });
            tabs.addView(tab);
        }
        body.addView(tabs);
        // Assets cover heads 1 to split-2 with their total at split-1; liabilities cover split+1
        // to size-2 with their total at the last row. With 9 rows and split 4, assets are rows 1-2
        // with total 3, and liabilities are rows 5-7 with total 8. Rows 0 and split are not drawn
        // here.
        int from = bsTab[0] == 0 ? 1 : split + 1, total = bsTab[0] == 0 ? split - 1 : q.rows.size() - 1;
        // total row of the tab with its component heads listed
        LinearLayout tot = Ui.compactCard(activity);
        LinearLayout tot1 = Ui.row(activity);
        TextView tl = Ui.text(activity, q.rows.get(total)[0], 16, Ui.INK, true); tl.setLayoutParams(Ui.lpW(1));
        tot1.addView(tl); tot1.addView(Ui.text(activity, q.rows.get(total)[1], 16, Ui.INK, true));
        tot.addView(tot1);
        StringBuilder pieces = new StringBuilder(); // component heads note
        // Joins the head names of the tab; heads "Cash" and "Bank" give "Cash + Bank". A tab with
        // no heads adds no note.
        for (int p = from; p < total; p++) {
            if (pieces.length() > 0) pieces.append(" + "); pieces.append(q.rows.get(p)[0]);
        }
        if (pieces.length() > 0) tot.addView(Ui.small(activity, pieces.toString()));
        body.addView(tot);
        // each component head, expandable into its detail rows
        LinearLayout list = Ui.compactCard(activity);
        for (int idx = from; idx < total; idx++) {
            final int r = idx;
            String[] head = q.rows.get(idx);
            // `expand` is keyed by the same row index as `bsOpen`. A head with no entry, or an
            // empty list, gets no arrow and no tap.
            java.util.List<String[]> kids = q.expand != null ? q.expand.get(r) : null;
            boolean has = kids != null && !kids.isEmpty();
            LinearLayout hr = Ui.row(activity); hr.setGravity(Gravity.CENTER_VERTICAL);
            if (has) hr.addView(Ui.text(activity, bsOpen.contains(r) ? "\u2227 " : "\u2228 ", 14, Ui.BLUE, true));
            TextView hl = Ui.text(activity, head[0], 15, Ui.INK, false); hl.setLayoutParams(Ui.lpW(1));
            hr.addView(hl); hr.addView(Ui.text(activity, head[1], 15, Ui.INK, true));
            if (has) { hr.setClickable(true); hr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Toggles this head and calls `rerender`, which is `showRef`. The same `Out` is
                // redrawn without rebuilding the report.
                if (bsOpen.contains(r)) bsOpen.remove(r); else bsOpen.add(r); rerender.run(); } }); }
            list.addView(hr);
            // Detail rows take their name and value from cells 0 and 1, indented under the open
            // head.
            if (has && bsOpen.contains(r)) for (String[] k : kids) {
                LinearLayout kr = Ui.row(activity);
                TextView kl = Ui.text(activity, "      " + k[0], 13, Ui.GREY, false); kl.setLayoutParams(Ui.lpW(1));
                kr.addView(kl); kr.addView(Ui.text(activity, k[1], 13, Ui.GREY, false));
                list.addView(kr);
            }
        }
        // The tab total appears again as the last line of the head list.
        LinearLayout bottom = Ui.row(activity);
        TextView bl = Ui.text(activity, q.rows.get(total)[0], 15, Ui.INK, true); bl.setLayoutParams(Ui.lpW(1));
        bottom.addView(bl); bottom.addView(Ui.text(activity, q.rows.get(total)[1], 15, Ui.INK, true));
        list.addView(bottom);
        body.addView(list);
        // A third summary entry, when present, is shown as a small line below the list.
        if (q.summary.size() > 2) body.addView(Ui.small(activity, q.summary.get(2)[0] + ": " + q.summary.get(2)[1]));
    }

    /** Period picker as a bottom-sheet radio list. Picking a preset applies it and
     *  re-renders; "Custom period" hands off to openCustom. */
    static void showDateRangeSheet(final MainActivity activity, final int[] preset,
                                   final Runnable render, final Runnable openCustom) {
        // The array position is the preset code stored in `preset[0]`, so index 5 is the custom
        // period.
        final String[] names = {Str.t("ui.today.2"), Str.t("ui.this.week.mon.sun"), Str.t("ui.this.month"), Str.t("ui.this.quarter"), Str.t("ui.this.fiscal.year"), Str.t("ui.custom.period")};
        LinearLayout s = Ui.col(activity);
        final Runnable[] pick = new Runnable[1];
        for (int i = 0; i < names.length; i++) { final int pi = i;
            s.addView(Ui.sheetRadioRow(activity, names[i], preset[0] == i, new Runnable() {
                // The sheet is dismissed first. Custom stores 5 without rendering and opens the
                // filter sheet, whose apply renders; any other choice renders at once.
                public void run() { if (pick[0] != null) pick[0].run(); if (pi == 5) { preset[0] = 5; openCustom.run(); } else { preset[0] = pi; render.run(); } } })); }
        final Dialog d = Ui.bottomSheet(activity, Str.t("v3121.rep.date.range"), s, null, null, null, null);
        // Assigned after the sheet exists, as with the theme picker, because the rows were built
        // first.
        pick[0] = new Runnable() { public void run() { d.dismiss(); } };
    }

    /**
     * Each button's id equals its index, so the checked id doubles as the chosen item. An
     * out-of-range `sel` leaves nothing checked.
     */
    static RadioGroup radioGroup(MainActivity activity, String[] items, int sel) {
        RadioGroup g = new RadioGroup(activity);
        for (int i = 0; i < items.length; i++) { RadioButton b = new RadioButton(activity); b.setId(i); b.setText(items[i]); b.setTextSize(16); g.addView(b); }
        if (sel >= 0 && sel < items.length) g.check(sel); return g;
    }

    /**
     * A null group, or one with nothing checked (id -1), yields 0, so apply with nothing ticked
     * takes the first item.
     */
    static int radioSel(RadioGroup g) { int id = g == null ? 0 : g.getCheckedRadioButtonId(); return id >= 0 ? id : 0; }

    /** Maps an Urdu report group label to its localised title; other labels pass through. */
    static String groupName(String urGroup) {
        if ("\u0644\u06cc\u0646 \u062f\u06cc\u0646".equals(urGroup)) return Str.t("ui.reportgroup.transactions");
        if ("\u067e\u0627\u0631\u0679\u06cc".equals(urGroup)) return Str.t("ui.reportgroup.party");
        if ("\u0622\u0626\u0679\u0645 \u0648 \u0627\u0633\u0679\u0627\u06a9".equals(urGroup)) return Str.t("ui.reportgroup.items");
        if ("\u0627\u062e\u0631\u0627\u062c\u0627\u062a".equals(urGroup)) return Str.t("ui.reportgroup.expenses");
        if ("\u062f\u06cc\u06af\u0631 \u0622\u0645\u062f\u0646".equals(urGroup)) return Str.t("ui.reportgroup.otherincome");
        if ("\u06a9\u0627\u0631\u0648\u0628\u0627\u0631\u06cc \u062d\u06cc\u062b\u06cc\u062a".equals(urGroup)) return Str.t("ui.reportgroup.status");
        if ("\u0679\u06cc\u06a9\u0633".equals(urGroup)) return Str.t("v3121.rep.group.taxes");
        if ("\u0622\u0631\u0688\u0631\u0632".equals(urGroup)) return Str.t("v3121.rep.group.orders");
        if ("\u0642\u0631\u0636".equals(urGroup)) return Str.t("v3121.rep.group.loans");
        return urGroup;
    }

    /** Section heading for the filter sheets. */
    static void groupTitle(MainActivity activity, LinearLayout root, String text) {
        // Full width, with a larger top margin so each section is set apart from the previous one.
        TextView t = Ui.sectionTitle(activity, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 2));
        t.setLayoutParams(lp); root.addView(t);
    }

    /** Stock Summary filter sheet: group rail on the left, the selected group's options on
     *  the right, then the as-on date and reset/apply buttons. */
    static void showStockRailSheet(final MainActivity activity, final int[] preset, final String[] custom,
                                   final int[] stockFilter, final String[] stockAsOn, final String[] stockCat,
                                   final boolean[] stockUncat, final int[] stockStatus, final Runnable render) {
        // categories of active products and raw materials
        final List<String> cats = TagField.distinct(activity.db,
            "SELECT DISTINCT category AS v FROM products WHERE isActive=1 AND category IS NOT NULL AND category<>'' " +
            "UNION SELECT DISTINCT category AS v FROM rawMaterials WHERE isActive=1 AND category IS NOT NULL AND category<>''");
        final int[] group = {0}; // 0=Category 1=Stock 2=Status
        // working selections, copied back on apply
        final int[] catSel = {stockUncat[0] ? 1 : (stockCat[0].isEmpty() || cats.indexOf(stockCat[0]) < 0 ? 0 : cats.indexOf(stockCat[0]) + 2)}; // 0=All,1=Uncategorized,2+=cats
        if (catSel[0] < 0) catSel[0] = 0;
        // Working copies; closing the sheet without apply leaves the screen filters unchanged.
        final int[] stockSel = {stockFilter[0]};
        final int[] statusSel = {stockStatus[0]};
        final Ui.DateField asOnF = new Ui.DateField(activity, stockAsOn[0]);

        LinearLayout s = Ui.col(activity);
        LinearLayout body = Ui.row(activity);
        // left group rail
        final LinearLayout rail = Ui.col(activity);
        rail.setBackgroundColor(Ui.SURFACE2);
        // The rail has a fixed 118dp width, and its 264dp height matches the options scroll beside
        // it.
        rail.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(activity, 118), Ui.dp(activity, 264)));
        body.addView(rail);
        // right option list
        final LinearLayout optsBox = Ui.col(activity);
        ScrollView optsScroll = new ScrollView(activity); optsScroll.addView(optsBox);
        optsScroll.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(activity, 264), 1));
        body.addView(optsScroll);
        s.addView(body);

        final Runnable[] paint = new Runnable[1];
        // Rebuilds both columns on every tap, so the highlight and radio marks always match
        // `group` and the working copies.
        paint[0] = new Runnable() { public void run() {
            rail.removeAllViews(); optsBox.removeAllViews();
            String[] groups = {Str.t("vf.by.category"), Str.t("vf.by.stock"), Str.t("vf.by.status")};
            for (int g = 0; g < groups.length; g++) {
                TextView r = Ui.text(activity, groups[g], 14, group[0] == g ? Ui.INK : Ui.GREY, group[0] == g);
                r.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 6), Ui.dp(activity, 14));
                if (group[0] == g) r.setBackgroundColor(Ui.CARD);
                // Switching group only repaints; no working selection changes.
                final int gi = g; r.setClickable(true); r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { group[0] = gi; paint[0].run(); } });
                rail.addView(r);
            }
            String[] opts; final int[] sel; // options of the selected group
            // The option order matches the `catSel` encoding: All, Uncategorized, then the
            // categories in query order.
            if (group[0] == 0) { opts = new String[2 + cats.size()]; opts[0] = Str.t("vf.all"); opts[1] = Str.t("vf.uncategorized"); for (int i2 = 0; i2 < cats.size(); i2++) opts[2 + i2] = cats.get(i2); sel = catSel; }
            else if (group[0] == 1) { opts = new String[]{Str.t("vf.all"), Str.t("vf.in.stock.items"), Str.t("vf.low.stock.items")}; sel = stockSel; }
            else { opts = new String[]{Str.t("vf.all"), Str.t("vf.active"), Str.t("vf.inactive")}; sel = statusSel; }
            for (int i = 0; i < opts.length; i++) { final int oi = i;
                // `sel` points at the working holder of the shown group, so a tap writes only that
                // group's choice.
                optsBox.addView(railRadioRow(activity, opts[i], sel[0] == i, new Runnable() { public void run() { sel[0] = oi; paint[0].run(); } })); }
        } };
        paint[0].run();

        groupTitle(activity, s, Str.t("ui.stock.as.on.date")); s.addView(asOnF.view); s.addView(Ui.small(activity, Str.t("ui.stock.will.be.counted.from")));
        // reset + apply buttons
        LinearLayout btns = Ui.row(activity);
        final Button resetB = new Button(activity); resetB.setText(Str.t("vf.reset")); resetB.setTextColor(Ui.INK);
        resetB.setBackground(MainActivity.roundedBg(Ui.SURFACE2, Ui.SURFACE2, 999, activity));
        // Reset and apply share the row in a 2:3 weight ratio.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 2); lp1.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 10), Ui.dp(activity, 4), Ui.dp(activity, 2)); resetB.setLayoutParams(lp1);
        Button applyB = new Button(activity); applyB.setText(Str.t("ui.apply")); applyB.setTextColor(Color.WHITE);
        applyB.setBackground(MainActivity.roundedBg(Ui.CTA, Ui.CTA, 999, activity));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 3); lp2.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 10), Ui.dp(activity, 4), Ui.dp(activity, 2)); applyB.setLayoutParams(lp2);
        btns.addView(resetB); btns.addView(applyB); s.addView(btns);

        // Holder for the sheet, which is created after these listeners; each handler checks it for
        // null before dismissing.
        final Dialog[] dlgH = new Dialog[1];
        resetB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.safe(activity, new Runnable() { public void run() {
            // Writes the defaults straight into the screen state and ignores the working copies.
            // This includes the period (preset 2, no custom dates) and today as the as-on date;
            // then it closes the sheet and renders.
            preset[0] = 2; custom[0] = null; custom[1] = null; stockFilter[0] = 0; stockCat[0] = ""; stockUncat[0] = false; stockStatus[0] = 1; stockAsOn[0] = SkyDb.today(); if (dlgH[0] != null) dlgH[0].dismiss(); render.run(); } }); } });
        applyB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.safe(activity, new Runnable() { public void run() {
            stockFilter[0] = stockSel[0]; stockStatus[0] = statusSel[0];
            // Decodes `catSel`: 1 sets the uncategorized flag with no name, 2 and above pick
            // `cats.get(catSel[0] - 2)`, and 0 clears both.
            if (catSel[0] == 1) { stockUncat[0] = true; stockCat[0] = ""; }
            else if (catSel[0] >= 2) { stockUncat[0] = false; stockCat[0] = cats.get(catSel[0] - 2); }
            else { stockUncat[0] = false; stockCat[0] = ""; }
            // The chosen as-on date is stored here, but the build uses it only while the screen's
            // as-on check box is on.
            stockAsOn[0] = asOnF.getIso(); if (dlgH[0] != null) dlgH[0].dismiss(); render.run(); } }); } });

        // keeps a handle to dismiss (bottomSheet returns the Dialog)
        dlgH[0] = Ui.bottomSheet(activity, Str.t("ui.filters"), s, null, null, null, null);
    }

    /** Rail option row: label followed by a radio mark. */
    static LinearLayout railRadioRow(MainActivity activity, String core, boolean on, final Runnable onTap) {
        // A null `onTap` leaves the row without a click listener.
        LinearLayout r = Ui.row(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 11), Ui.dp(activity, 12), Ui.dp(activity, 11));
        TextView tx = Ui.text(activity, core, 15, Ui.INK, on);
        tx.setLayoutParams(Ui.lpW(1)); r.addView(tx);
        // A filled mark in blue when selected, an empty grey one otherwise; the label is bold only
        // when selected.
        r.addView(Ui.text(activity, on ? "\u25cf" : "\u25cb", 16, on ? Ui.BLUE : Ui.GREY, true));
        r.setClickable(true); if (onTap != null) r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onTap.run(); } });
        return r;
    }

    /**
     * General filter sheet. It lays out the period, a party or item list, and report-specific
     * sections, keeps the created controls, and passes them to `buildSheetDialog`.
     */
    static void showFilterSheet(final MainActivity activity, ReportsScr.Def def, final String reportId,
                        final int[] preset, final String[] custom, final long[] filterId, final String[] filterName,
                        final String[] typeFilter, final boolean[] hideInactive,
                        final int[] stockFilter, final String[] stockAsOn, final String[] stockCat,
                        final boolean[] stockUncat, final int[] stockStatus, final Runnable render) {
        // Stock Summary always uses the rail sheet and returns, so `stockRep` below is false for
        // every report that reaches it.
        if (reportId.equals("stocksummary")) {
            showStockRailSheet(activity, preset, custom, stockFilter, stockAsOn, stockCat, stockUncat, stockStatus, render);
            return;
        }
        final SkyDb db = activity.db;
        LinearLayout s = Ui.col(activity); s.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 8), Ui.dp(activity, 18), Ui.dp(activity, 8));
        ScrollView sv = new ScrollView(activity); sv.addView(s);
        RadioGroup rgPeriod = null; Ui.DateField sFrom = null, sTo = null;
        final boolean stockRep = reportId.equals("stocksummary");
        if (!stockRep) {
            // period radios plus the custom From/To dates
            groupTitle(activity, s, Str.t("ui.period"));
            // The radio order follows the preset codes, so the checked index is stored directly as
            // `preset[0]`.
            rgPeriod = radioGroup(activity, new String[]{Str.t("ui.today.2"), Str.t("ui.this.week.mon.sun"), Str.t("ui.this.month"), Str.t("ui.this.quarter"), Str.t("ui.this.fiscal.year"), Str.t("ui.custom.period.from.calendar")}, preset[0]);
            s.addView(rgPeriod);
            // Both custom date fields start at the stored custom dates, or at today when none are
            // stored.
            String defFrom = custom[0] != null ? custom[0] : SkyDb.today();
            sFrom = new Ui.DateField(activity, defFrom);
            sTo = new Ui.DateField(activity, custom[1] != null ? custom[1] : SkyDb.today());
            s.addView(Ui.label(activity, Str.t("ui.custom.from.date"))); s.addView(sFrom.view);
            s.addView(Ui.label(activity, Str.t("ui.custom.to.date"))); s.addView(sTo.view);
        }
        // party or item selection
        RadioGroup rgSel = null; final List<Long> selIds = new ArrayList<Long>(); final List<String> selNames = new ArrayList<String>();
        // `def.filter`: 0 shows no list, 3 lists products, 4 lists product and raw-material names,
        // and any other value lists customers, adding suppliers when it is 2.
        if (def.filter != 0) {
            groupTitle(activity, s, Str.t(def.filter == 3 || def.filter == 4 ? "ui.item" : "ui.party"));
            List<String> labels = new ArrayList<String>();
            // Index 0 is the "all" entry with id 0 and an empty name. `selIds`, `selNames` and
            // `labels` grow together, so one index addresses all three.
            selIds.add(0L); selNames.add("");
            labels.add(Str.t("ui.all.no.selection"));
            if (def.filter == 3) {
                for (SkyDb.Row r : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) { selIds.add(r.id); selNames.add(r.s("nameUr")); labels.add(r.s("nameUr")); }
            } else if (def.filter == 4) {
                // product and raw material names in one list, matched by name (id -1)
                List<String> seen = new ArrayList<String>();
                for (SkyDb.Row r : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) { seen.add(r.s("nameUr")); }
                // A raw-material name already in the list is skipped. Every filter-4 entry then
                // gets id -1, so the build matches it by name.
                for (SkyDb.Row r : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) { if (!seen.contains(r.s("name"))) seen.add(r.s("name")); }
                for (String nm : seen) { selIds.add(-1L); selNames.add(nm); labels.add(nm); }
            } else {
                for (SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
                    selIds.add(r.id); selNames.add(r.s("name")); labels.add(Str.t("ui.customer.3") + r.s("name")); }
                if (def.filter == 2) {
                    for (SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
                        // Supplier ids are negated, so the sign tells a supplier from a customer
                        // that shares the same row id.
                        selIds.add(-r.id); selNames.add(r.s("name")); labels.add(Str.t("document.supplier") + r.s("name")); }
                }
            }
            int selIdx = 0;
            for (int i = 0; i < selIds.size(); i++) {
                // Filter 4 matches by name with `filterId` -1; the others need both id and name.
                // The last match wins, and no match leaves "all" selected.
                boolean match = def.filter == 4 ? (selNames.get(i).equals(filterName[0]) && filterId[0] == -1)
                        : (selIds.get(i).longValue() == filterId[0] && selNames.get(i).equals(filterName[0]));
                if (match) selIdx = i;
            }
            rgSel = radioGroup(activity, labels.toArray(new String[0]), selIdx); s.addView(rgSel);
        }
        // per-report sections: type (alltxn), display (itemdetail), stock (stocksummary)
        int typeSel = 0; final String[] typeItems = {Str.t("ui.all.2"), Str.t("document.sale"), Str.t("document.purchase"), Str.t("document.receipt"), Str.t("document.payment"), Str.t("document.expense"), Str.t("document.return"), Str.t("ui.reportgroup.otherincome"), Str.t("document.production"), Str.t("document.order")};
        RadioGroup rgType = null;
        if (reportId.equals("alltxn")) {
            groupTitle(activity, s, Str.t("ui.type.3"));
            // The stored label is matched against the localised items; an unknown label leaves
            // "All" checked.
            for (int i = 0; i < typeItems.length; i++) if (typeItems[i].equals(typeFilter[0])) typeSel = i;
            rgType = radioGroup(activity, typeItems, typeSel); s.addView(rgType);
        }
        CheckBox cbInactive = null;
        if (reportId.equals("itemdetail")) {
            groupTitle(activity, s, Str.t("ui.display"));
            // Starts from the screen's current flag; apply copies the box state back.
            cbInactive = new CheckBox(activity); cbInactive.setText(Str.t("ui.hide.inactive.dates")); cbInactive.setTextSize(16); cbInactive.setChecked(hideInactive[0]);
            s.addView(cbInactive);
        }
        RadioGroup rgStock = null; Ui.DateField asOnF = null;
        if (stockRep) { // stocksummary is routed to showStockRailSheet above, so this is not reached
            groupTitle(activity, s, Str.t("ui.stock.by.stock"));
            rgStock = radioGroup(activity, new String[]{Str.t("document.all.items"), Str.t("ui.in.stock.only"), Str.t("ui.low.stock.only")}, stockFilter[0]);
            s.addView(rgStock);
            groupTitle(activity, s, Str.t("ui.stock.as.on.date"));
            asOnF = new Ui.DateField(activity, stockAsOn[0]);
            s.addView(asOnF.view);
            s.addView(Ui.small(activity, Str.t("ui.stock.will.be.counted.from")));
        }
        // Final copies so the dialog's listeners can capture controls that may be null.
        final RadioGroup frPeriod = rgPeriod, frSel = rgSel, frType = rgType, frStock = rgStock;
        final CheckBox frInactive = cbInactive; final Ui.DateField frAsOnF = asOnF;
        final String[] typeItemsF = typeItems;
        AlertDialog shA = buildSheetDialog(activity, sv, preset, custom, filterId, filterName, typeFilter, hideInactive,
            stockFilter, stockAsOn, frPeriod, sFrom, sTo, frSel, selIds, selNames, frType, typeItemsF, frInactive, frStock, frAsOnF, render);
        shA.show();
        // full-width, anchored at the bottom
        Window shW = shA.getWindow();
        // Applied after `show`, when the dialog window is available. A null window keeps the
        // default placement.
        if (shW != null) { shW.setGravity(Gravity.BOTTOM); shW.setLayout(-1, -2); }
    }

    /** Filter dialog: apply copies the sheet's choices into the filter state and re-renders;
     *  reset restores the defaults. */
    static AlertDialog buildSheetDialog(final MainActivity activity, ScrollView sv, final int[] preset, final String[] custom,
            final long[] filterId, final String[] filterName, final String[] typeFilter, final boolean[] hideInactive,
            final int[] stockFilter, final String[] stockAsOn,
            final RadioGroup frPeriod, final Ui.DateField sFrom, final Ui.DateField sTo,
            final RadioGroup frSel, final List<Long> selIds, final List<String> selNames,
            final RadioGroup frType, final String[] typeItemsF, final CheckBox frInactive,
            final RadioGroup frStock, final Ui.DateField frAsOnF, final Runnable render) {
        // Apply reads only the controls that were built; state for sections missing on this report
        // keeps its value.
        return new AlertDialog.Builder(activity).setTitle(Str.t("ui.filters")).setView(sv)
            .setPositiveButton(Str.t("ui.apply"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Ui.safe(activity, new Runnable() { public void run() {
                if (frPeriod != null) { preset[0] = radioSel(frPeriod);
                    // Custom dates are copied only when custom is chosen, so the last custom range
                    // survives a switch to a preset.
                    if (preset[0] == 5) { custom[0] = sFrom.getIso(); custom[1] = sTo.getIso(); } }
                // `idx` comes from the button id, which lines up with the parallel
                // `selIds`/`selNames` lists.
                if (frSel != null) { int idx = radioSel(frSel); filterId[0] = selIds.get(idx); filterName[0] = selNames.get(idx); }
                if (frType != null) typeFilter[0] = typeItemsF[radioSel(frType)];
                if (frInactive != null) hideInactive[0] = frInactive.isChecked();
                if (frStock != null) stockFilter[0] = radioSel(frStock);
                if (frAsOnF != null) stockAsOn[0] = frAsOnF.getIso();
                render.run(); } }); } })
            .setNeutralButton(Str.t("ui.reset"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Ui.safe(activity, new Runnable() { public void run() {
                // Resets the period, the selection, the type, the inactive flag, the stock filter
                // and the as-on date, then re-renders. It leaves `stockCat`, `stockUncat` and
                // `stockStatus` as they are.
                preset[0] = 2; custom[0] = null; custom[1] = null; filterId[0] = 0; filterName[0] = ""; typeFilter[0] = Str.t("ui.all.2"); hideInactive[0] = true;
                stockFilter[0] = 0; stockAsOn[0] = SkyDb.today();
                render.run(); } }); } })
            .setNegativeButton(Str.t("ui.cancel"), null).create();
    }

    /** Stock Summary PDF options: open, print, share, save to Downloads. */
    static void showStockPdfSheet(final MainActivity activity, final DocRender.Maker docOf) {
        LinearLayout s = Ui.col(activity);
        String[] ops = {Str.t("vf.open.pdf"), Str.t("ui.print.pdf"), Str.t("vf.share.pdf"), Str.t("vf.save.pdf.phone")};
        // Each action sits at the same index as its label in `ops`.
        Runnable[] fns = {
            new Runnable() { public void run() { Ui.safe(activity, new Runnable() { public void run() {
                // Writes the PDF, then opens it in a viewer through a content URI with a read
                // grant. A failure while making or opening it ends in a toast.
                try { File f = DocRender.toPdf(activity, docOf.make());
                    Intent it = new Intent(Intent.ACTION_VIEW); it.setDataAndType(ShareProvider.uriFor(f), "application/pdf");
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(it);
                } catch (Exception e) { Ui.toast(activity, Str.t("toast.pdf.could.not.be.made")); } } }); } },
            new Runnable() { public void run() { DocRender.Doc d = docOf.make(); if (d != null) DocRender.printPdf(activity, d); } },
            new Runnable() { public void run() { DocRender.Doc d = docOf.make(); if (d != null) DocRender.sharePdf(activity, d); } },
            new Runnable() { public void run() { Ui.safe(activity, new Runnable() { public void run() {
                // Writes the PDF, then copies the file into Downloads.
                try { File f = DocRender.toPdf(activity, docOf.make()); saveToDownloads(activity, f, "application/pdf"); }
                catch (Exception e) { Ui.toast(activity, Str.t("toast.pdf.could.not.be.made")); } } }); } }
        };
        // The action is read into a final local so each row's listener runs its own entry.
        for (int i = 0; i < ops.length; i++) { final Runnable act = fns[i];
            TextView tv = Ui.text(activity, ops[i], 16, Ui.INK, false);
            tv.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12));
            tv.setClickable(true); tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } });
            s.addView(tv); }
        Ui.bottomSheet(activity, Str.t("vf.pdf.options"), s, null, null, null, null);
    }

    /** Stock Summary CSV options: open, share, save to Downloads. */
    static void showStockExcelSheet(final MainActivity activity, final ReportsScr.Def def, final Out q) {
        LinearLayout s = Ui.col(activity);
        String[] ops = {Str.t("vf.open.excel"), Str.t("vf.share.excel"), Str.t("vf.export.excel")};
        // Each action sits at the same index as its label; all three use the `Out` captured when
        // the sheet opened.
        Runnable[] fns = {
            new Runnable() { public void run() { Ui.safe(activity, new Runnable() { public void run() {
                // Writes the CSV to the cache, then opens it as text/csv with a read grant; errors
                // end in a toast.
                try { File f = writeCsvFile(activity, def, q);
                    Intent it = new Intent(Intent.ACTION_VIEW); it.setDataAndType(ShareProvider.uriFor(f), "text/csv");
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(it);
                } catch (Exception e) { Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); } } }); } },
            new Runnable() { public void run() { shareReportCsv(activity, def, q); } },
            new Runnable() { public void run() { Ui.safe(activity, new Runnable() { public void run() {
                try { saveToDownloads(activity, writeCsvFile(activity, def, q), "text/csv"); }
                catch (Exception e) { Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); } } }); } }
        };
        for (int i = 0; i < ops.length; i++) { final Runnable act = fns[i];
            TextView tv = Ui.text(activity, ops[i], 16, Ui.INK, false);
            tv.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12));
            tv.setClickable(true); tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } });
            s.addView(tv); }
        Ui.bottomSheet(activity, Str.t("vf.excel.options"), s, null, null, null, null);
    }

    /** Writes the report CSV to a cache file and returns it. */
    static File writeCsvFile(MainActivity activity, ReportsScr.Def def, Out q) throws Exception {
        // A fixed name in the cache dir, so each call overwrites the previous file.
        File f = new File(activity.getCacheDir(), "stock-summary.csv");
        FileOutputStream os = new FileOutputStream(f); os.write(csvOf(q).getBytes("UTF-8")); os.close();
        return f;
    }

    /** Copies a file into Downloads through MediaStore. */
    static void saveToDownloads(MainActivity activity, File src, String mime) {
        // Inserts a Downloads entry with the source name, MIME type and Downloads relative path,
        // then streams the bytes into it. Any failure, including a null URI from the insert, ends
        // in the error toast.
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, src.getName());
            cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
            android.net.Uri u = activity.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (u == null) throw new Exception("mediastore");
            java.io.OutputStream os = activity.getContentResolver().openOutputStream(u);
            InputStream is = new FileInputStream(src); byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n); is.close();
            if (os != null) os.close();
            // On success the toast shows the file name.
            Ui.toast(activity, src.getName());
        } catch (Exception e) { Ui.toast(activity, Str.t("toast.share.could.not.be.opened")); }
    }

    static String csvOf(Out q) {
        StringBuilder b = new StringBuilder();
        // The byte-order mark lets spreadsheet apps read the text as UTF-8.
        b.append('\uFEFF'); // UTF-8 BOM
        // The header row is written first, then one line per row, each ending in a bare newline.
        for (int i = 0; i < q.header.length; i++) { if (i > 0) b.append(','); b.append(csvCell(q.header[i])); }
        b.append('\n');
        // Each row uses its own length, so rows shorter or longer than the header are written as
        // they are.
        for (String[] r : q.rows) { for (int i = 0; i < r.length; i++) { if (i > 0) b.append(','); b.append(csvCell(r[i])); } b.append('\n'); }
        return b.toString();
    }
    static String csvCell(String v) {
        if (v == null) return "";
        // Cells with a comma, quote or newline are quoted, and inner quotes are doubled: a"b,c
        // becomes "a""b,c". A null cell becomes empty.
        if (v.contains(",") || v.contains("\"") || v.contains("\n")) return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }
    /** Writes the report CSV to the cache and opens the share chooser. */
    static void shareReportCsv(MainActivity activity, ReportsScr.Def def, Out q) {
        try {
            // The files are kept in an "invoices" folder in the cache, created on first use.
            java.io.File d = new java.io.File(activity.getCacheDir(), "invoices");
            if (!d.exists()) d.mkdirs();
            // The name joins the report id and `DocRender.todayStamp()`; a file that already
            // exists is deleted and rewritten.
            java.io.File f = new java.io.File(d, "report-" + def.id + "_" + DocRender.todayStamp() + ".csv");
            if (f.exists()) f.delete();
            java.io.FileOutputStream os = new java.io.FileOutputStream(f);
            // The stream is closed in finally even if the write fails, and the failure still
            // reaches the catch below.
            try { os.write(csvOf(q).getBytes("UTF-8")); } finally { os.close(); }
            Intent sh = new Intent(Intent.ACTION_SEND); sh.setType("text/csv");
            // The file goes out as a content URI from `ShareProvider` with a read grant; the
            // subject carries the report title.
            sh.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f));
            sh.putExtra(Intent.EXTRA_SUBJECT, L.t(def.ur, def.en));
            sh.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(sh, Str.t("ui.send.report.excel.csv")));
        } catch (Exception e) { Ui.toast(activity, Str.t("toast.csv.could.not.be.created") + Ui.userError(e)); }
    }

    /**
     * The result of one report build, read by `showRef`, the renderers, the CSV helpers and the
     * document export.
     */
    public static class Out {
        public final List<String[]> summary = new ArrayList<String[]>(); // label/value
        /**
         * An empty default, so the header loops work before a builder sets it.
         */
        public String[] header = new String[0];
        public final List<String[]> rows = new ArrayList<String[]>();
        public final List<String> notes = new ArrayList<String>();
        /**
         * Charts are drawn only when both arrays are non-null; each index pairs a label with its
         * value.
         */
        public String[] barLabels; public double[] barValues;
        // kind: render shape ("table", "pinned", "bsheet", "aging", "saleCards", otherwise cards)
        public String kind = "";
        public int bsSplit = -1; // bsheet: index separating the assets and liabilities rows
        public Map<Integer, List<String[]>> expand; // bsheet: detail rows per component head index
        // pinned footer label and value
        public String pinnedLabel; public String pinnedValue;
    }
}
