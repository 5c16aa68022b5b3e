package com.ralnoza.app;

/**
 * The app-update decision, kept free of Android so it reads on its own:
 * no config or no newer build → NONE; a newer build → OPTIONAL (Later silences it for the day);
 * below the minimum version → GRACE for graceDays from the day that floor was first seen, then
 * FORCED (read-only: existing data can be viewed, new entries stop).
 */
public final class UpdatePolicy {
    private UpdatePolicy() {}

    /** The fetched update config (see UpdateState.loadCfg). */
    public static final class Cfg {
        public int latestCode;
        public String latestName = "";
        public String apkUrl = "";
        public String notes = "";
        public int minCode;
        public int graceDays = 7;
    }

    /** What the device remembers between starts. Days are epoch days. */
    public static final class State {
        public long floorFirstSeenDay;
        public int skippedCode;
        public long skippedDay;
        public boolean readOnly;
    }

    public enum Kind { NONE, OPTIONAL, GRACE, FORCED }

    public static final class Decision {
        public final Kind kind;
        public final int daysLeft;
        Decision(Kind kind, int daysLeft) { this.kind = kind; this.daysLeft = daysLeft; }
    }

    /** st.floorFirstSeenDay must already hold the first day the minimum version was above ours. */
    public static Decision decide(Cfg cfg, State st, int currentCode, long today) {
        if (cfg == null) return new Decision(Kind.NONE, 0);
        boolean skippedToday = st != null && st.skippedCode == cfg.latestCode && st.skippedDay == today;
        if (currentCode < cfg.minCode) {
            long first = st == null || st.floorFirstSeenDay == 0 ? today : st.floorFirstSeenDay;
            int left = (int) (Math.max(0, cfg.graceDays) - (today - first));
            if (left <= 0) return new Decision(Kind.FORCED, 0);
            return new Decision(skippedToday ? Kind.NONE : Kind.GRACE, left);
        }
        if (cfg.latestCode > currentCode && !skippedToday) return new Decision(Kind.OPTIONAL, 0);
        return new Decision(Kind.NONE, 0);
    }
}
