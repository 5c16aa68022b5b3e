package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-select for list screens: a long press on a card starts selection mode and selects it,
 * taps then toggle cards, the toolbar offers select all / clear / delete / done, and Back (via
 * MainActivity.selectionSession) leaves the mode. Deleting goes through the screen's Host.
 */
public final class SelectUi {
    private SelectUi() {}

    /** The list's selection state; one per list screen. */
    public static class Session {
        public boolean active;
        final Set<Long> ids = new LinkedHashSet<>();
        public boolean isSelected(long id) { return ids.contains(id); }
        public void exit() { active = false; ids.clear(); }
    }

    /** What a list screen supplies for its records. */
    public interface Host {
        /** The ids on screen, in screen order ("select all"). */
        List<Long> displayedIds();
        /** Deletes one record: null when deleted, else the reason it was refused. */
        String deleteOne(long id);
        String recordName(long id);
        boolean deleteGoesToTrash();
        void refreshSelectionUi();
    }

    public static boolean ur() { return "ur".equals(Str.locale()); }

    /** Hands the session to MainActivity so Back ends selection mode and repaints the list. */
    public static void register(MainActivity a, Session s, Runnable refresh) {
        a.selectionSession = s;
        a.selectionRefresh = refresh;
    }

    /** Long press selects (and starts the mode); taps toggle while active, else run open. */
    public static void bind(final Session s, final Host host, View card, final long id, final View.OnClickListener open) {
        card.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
            s.active = true;
            s.ids.add(id);
            host.refreshSelectionUi();
            return true;
        }});
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (s.active) {
                if (!s.ids.remove(id)) s.ids.add(id);
                host.refreshSelectionUi();
            } else if (open != null) {
                open.onClick(v);
            }
        }});
    }

    public static View tick(MainActivity a, boolean selected) {
        Ico i = Ico.of(a, selected ? Ico.CHECKBOX_ON : Ico.CHECKBOX_OFF, 22, selected ? Ui.ACCENT : Ui.GREY);
        ((LinearLayout.LayoutParams) i.getLayoutParams()).setMarginEnd(Ui.dp(a, 8));
        return i;
    }

    public static void markSelected(MainActivity a, View card) {
        card.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT, 12, a));
    }

    /**
     * Active: count, select all, clear, delete (when allowed) and done. Inactive: a Select chip
     * when deleting is allowed, else null. extra, when given, is added to the active bar.
     */
    public static View toolbar(final MainActivity a, final Session s, final Host host, boolean canDelete, View extra) {
        if (!s.active) {
            if (!canDelete) return null;
            TextView start = Ui.chip(a, Str.t("unit.select.mode"));
            start.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                s.active = true;
                host.refreshSelectionUi();
            }});
            return start;
        }
        LinearLayout bar = Ui.row(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4));
        TextView count = Ui.text(a, s.ids.size() + " " + Str.t("toast.selected"), 14, Ui.INK, true);
        bar.addView(count, Ui.lpW(1));
        TextView all = Ui.chip(a, Str.t("ui.all"));
        all.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            s.ids.addAll(host.displayedIds());
            host.refreshSelectionUi();
        }});
        bar.addView(all);
        TextView clear = Ui.chip(a, Str.t("ui.clear"));
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            s.ids.clear();
            host.refreshSelectionUi();
        }});
        bar.addView(clear);
        if (canDelete) {
            TextView del = Ui.chip(a, Str.t("ui.delete"));
            del.setTextColor(Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (s.ids.isEmpty()) return;
                a.guardEdit(new Runnable() { public void run() { confirmDelete(a, s, host); } });
            }});
            bar.addView(del);
        }
        TextView done = Ui.chip(a, Str.t("select.done"));
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            s.exit();
            host.refreshSelectionUi();
        }});
        bar.addView(done);
        if (extra != null) bar.addView(extra);
        return bar;
    }

    private static void confirmDelete(final MainActivity a, final Session s, final Host host) {
        String msg = Str.t("select.delete.confirm") + " (" + s.ids.size() + ")"
                + (host.deleteGoesToTrash() ? "\n" + Str.t("trash.note") : "");
        Ui.confirm(a, Str.t("ui.delete"), msg, new Ui.ConfirmCb() { public void onYes() {
            int deleted = 0;
            List<String> refused = new ArrayList<>();
            for (long id : new ArrayList<>(s.ids)) {
                String name = host.recordName(id);
                String why;
                try { why = host.deleteOne(id); } catch (Exception e) { why = Ui.userError(e); }
                if (why == null) deleted++;
                else refused.add((name == null || name.isEmpty() ? "#" + id : name) + " — " + why);
            }
            s.exit();
            if (deleted > 0) a.refresh(); else host.refreshSelectionUi();
            Ui.toast(a, Str.t("toast.deleted") + " " + deleted);
            if (!refused.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String r : refused) sb.append("• ").append(r).append('\n');
                new AlertDialog.Builder(a).setTitle(Str.t("select.not.deleted"))
                        .setMessage(sb.toString().trim()).setPositiveButton(Str.t("ui.ok"), null).show();
            }
        }});
    }
}
