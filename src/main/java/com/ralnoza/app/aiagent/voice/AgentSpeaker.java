package com.ralnoza.app.aiagent.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ralnoza.app.Firms;

import java.util.Locale;

/**
 * Speaks finished agent final answers aloud via {@link TextToSpeech}, opt-in
 * (OFF by default — see {@link SpeechGate}) and only once the engine has bound
 * a language.
 */
public final class AgentSpeaker {

    private static final String TAG = "AgentSpeaker";

    /**
     * All engine work is posted here, so TTS creation, init handling and speaking run in order on
     * the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Process-wide: there is at most one engine, shared by every caller.
     */
    private static TextToSpeech tts;
    private static boolean initStarted;
    private static SpeechGate.EngineState engine = SpeechGate.EngineState.UNKNOWN;
    /** Which locale binding init landed on, for the log line. */
    private static String chosenLocale = "";
    /** At most one answer queued while the async TTS init is still running. */
    private static String pending;

    private AgentSpeaker() {
    }

    /**
     * This builds a fresh wrapper on each call from the application context. apply() persists
     * asynchronously.
     */
    private static SpeechGate.BoolStore store(Context ctx) {
        final SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences(Firms.prefsName(ctx), Context.MODE_PRIVATE);
        return new SpeechGate.BoolStore() {
            @Override public boolean get(String key, boolean def) {
                return sp.getBoolean(key, def);
            }

            @Override public void put(String key, boolean value) {
                sp.edit().putBoolean(key, value).apply();
            }
        };
    }

    public static boolean isEnabled(Context ctx) {
        // A null context reads as disabled.
        return ctx != null && SpeechGate.isEnabled(store(ctx));
    }

    /** Persist the choice; enabling also kicks off engine initialisation on the main thread. */
    public static void setEnabled(final Context context, boolean enabled) {
        if (context == null) return;
        SpeechGate.setEnabled(store(context), enabled);
        if (!enabled) {
            stop();
        } else {
            // Engine creation must run on the main looper, so it is posted rather than called
            // inline.
            MAIN.post(new Runnable() { @Override public void run() { ensureEngine(context); } });
        }
    }

    /**
     * Speak a finished agent turn if (and only if) enabled AND the engine is
     * ready. Silent in every other case. Safe to call from any thread.
     */
    public static void speakFinal(final Context context, final String rawFinalAnswer) {
        if (context == null || rawFinalAnswer == null) return;
        if (!isEnabled(context)) return;
        // The toggle is read only here, at call time. speakOnMain passes enabled=true to the gate.
        MAIN.post(new Runnable() { @Override public void run() { speakOnMain(context, rawFinalAnswer); } });
    }

    private static void speakOnMain(Context ctx, String raw) {
        SpeechGate.Decision d = SpeechGate.decide(true, engine, raw);
        if (d == SpeechGate.Decision.SPEAK) {
            doSpeak(raw);
        } else if (d == SpeechGate.Decision.SILENT_ENGINE && engine == SpeechGate.EngineState.UNKNOWN) {
            // Engine still initialising — remember only the latest answer and speak
            // it the moment init resolves (latest wins).
            pending = raw;
            // Only the newest answer is held; an older pending one is overwritten.
            ensureEngine(ctx);
        }
        // SILENT_ENGINE after a confirmed UNAVAILABLE / SILENT_INTERNAL / SILENT_EMPTY: drop.
    }

    private static void doSpeak(String raw) {
        // Guards against a call before init has bound a language.
        if (tts == null || engine != SpeechGate.EngineState.READY) return;
        String spoken = SpeechText.spokenForm(raw);
        if (spoken.isEmpty()) return;
        if (SpeechText.wasTruncated(raw)) {
            Log.i(TAG, "answer exceeds " + SpeechText.MAX_SPEAK_CHARS
                    + " chars — speaking the summary-length prefix only");
        }
        try {
            // QUEUE_FLUSH: only the newest final answer is ever audible.
            tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "aiagent-answer");
        } catch (Exception e) {
            Log.w(TAG, "speak failed, staying silent: " + e);
        }
    }

    /** Stop anything currently being spoken AND cancel a pending, not-yet-audible answer. */
    public static void stop() {
        // The pending answer is cleared at once, on the caller's thread. Only the engine stop is
        // posted.
        pending = null;
        // The reference is captured now, so the posted runnable stops the engine that exists at
        // call time.
        final TextToSpeech engineRef = tts;
        if (engineRef == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    engineRef.stop();
                } catch (Exception e) {
                    // ignore — best-effort interruption only
                }
            }
        });
    }

    // ---- internals ----

    private static void ensureEngine(final Context ctx) {
        // One-shot: initStarted is never reset. After a failure the engine stays UNAVAILABLE and
        // is not retried in this process.
        if (tts != null || initStarted) return;
        initStarted = true;
        try {
            // onInit fires asynchronously after the constructor returns, so tts is already
            // assigned when onEngineInit reads it.
            tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    onEngineInit(status);
                }
            });
        } catch (Exception e) {
            // Treat a failure to create the engine as a dead engine, never crash.
            engine = SpeechGate.EngineState.UNAVAILABLE;
            Log.w(TAG, "TTS engine could not be created — spoken replies stay silent: " + e);
            pending = null;
        }
    }

    /**
     * Bind a voice: ur-PK → ur → default. Any result other than
     * LANG_MISSING_DATA / LANG_NOT_SUPPORTED is accepted; if all three are
     * refused, the engine ends in {@link SpeechGate.EngineState#UNAVAILABLE}.
     */
    private static void onEngineInit(int status) {
        if (status != TextToSpeech.SUCCESS || tts == null) {
            engine = SpeechGate.EngineState.UNAVAILABLE;
            Log.w(TAG, "TTS init failed (status=" + status + ") — spoken replies stay silent");
            pending = null;
            if (tts != null) {
                try {
                    tts.shutdown();
                } catch (Exception e) {
                    // ignore — best-effort release only
                }
                tts = null;
            }
            return;
        }
        // Tried in order; the first locale not refused wins. tryLabels must stay index-aligned
        // with this array.
        Locale[] tryLocales = new Locale[] {
                new Locale("ur", "PK"), new Locale("ur"), Locale.getDefault()
        };
        String[] tryLabels = new String[] { "ur-PK", "ur", "default" };
        for (int i = 0; i < tryLocales.length; i++) {
            try {
                int r = tts.setLanguage(tryLocales[i]);
                // Any other result, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, is accepted.
                if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) {
                    chosenLocale = tryLabels[i] + " (" + tryLocales[i] + ", result=" + r + ")";
                    break;
                }
            } catch (Exception e) {
                // try the next one
            }
        }
        // chosenLocale is still unset only if every locale was refused or threw.
        if (chosenLocale.isEmpty()) {
            engine = SpeechGate.EngineState.UNAVAILABLE;
            Log.w(TAG, "TTS refused ur-PK, ur and the default language — spoken replies stay silent");
            pending = null;
            return;
        }
        engine = SpeechGate.EngineState.READY;
        Log.i(TAG, "TTS ready — locale=" + chosenLocale);
        // The pending answer is taken and cleared before speaking. It is re-checked through the
        // gate because it could be internal or empty.
        String queued = pending;
        pending = null;
        if (queued != null && SpeechGate.decide(true, engine, queued) == SpeechGate.Decision.SPEAK) {
            doSpeak(queued);
        }
    }
}
