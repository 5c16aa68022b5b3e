package com.ralnoza.app.aiagent.voice;

/**
 * Decides WHETHER a finished agent turn may be spoken aloud, from plain inputs
 * (toggle state, engine readiness, answer text) — no Android types.
 *
 * Fail-CLOSED everywhere: every uncertainty means "stay silent", never "guess and speak".
 */
public final class SpeechGate {

    /** prefs key of the opt-in (default OFF). */
    public static final String PREF_KEY = "aiagent.speak";

    /** Minimal key/value seam over SharedPreferences. */
    public interface BoolStore {
        boolean get(String key, boolean def);
        void put(String key, boolean value);
    }

    /** Engine readiness as observed by the speaker. */
    public enum EngineState { UNKNOWN, READY, UNAVAILABLE }

    /** Why a candidate turn was or was not spoken. */
    public enum Decision {
        SPEAK,            // enabled + engine ready + plain text → speak it
        SILENT_OFF,       // toggle is off (the default)
        SILENT_ENGINE,    // engine not (yet) READY
        SILENT_EMPTY,     // nothing speakable left after sanitising
        SILENT_INTERNAL   // envelope / JSON — never voice internals
    }

    private SpeechGate() {
    }

    public static boolean isEnabled(BoolStore store) {
        // A null store or a missing key both mean OFF.
        return store != null && store.get(PREF_KEY, false); // default OFF
    }

    public static void setEnabled(BoolStore store, boolean enabled) {
        // A null store makes this a no-op.
        if (store != null) store.put(PREF_KEY, enabled);
    }

    /**
     * The whole silence policy in one pure function. Engine readiness is checked
     * BEFORE any text work so an UNKNOWN/UNAVAILABLE engine never touches input.
     */
    public static Decision decide(boolean enabled, EngineState engine, String rawFinalAnswer) {
        // Order sets which reason is reported. OFF beats engine state, and the engine check comes
        // before any text work.
        if (!enabled) return Decision.SILENT_OFF;
        if (engine != EngineState.READY) return Decision.SILENT_ENGINE;
        // Checked before EMPTY, so JSON reports INTERNAL even though spokenForm also returns empty
        // for it. A null answer reaches SILENT_EMPTY.
        if (SpeechText.looksInternal(rawFinalAnswer)) return Decision.SILENT_INTERNAL;
        if (SpeechText.spokenForm(rawFinalAnswer).isEmpty()) return Decision.SILENT_EMPTY;
        return Decision.SPEAK;
    }
}
