package com.ralnoza.app;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The bundled fonts — the on-screen reading faces for the non-Latin languages,
 * loaded from assets.
 *
 * <p>Load failure degrades silently to the system font; a missing asset must
 * never take the screen down.
 */
public final class Fonts {
    private Fonts() {}

    /**
     * Faces are loaded lazily and never reset. A failed load caches Typeface.DEFAULT, so a missing
     * asset is not retried.
     */
    private static Typeface naskh, naskhBold, nastaliq, deva, devaBold;
    private static Typeface load(Context ctx, String asset) {
        try {
            // A null context also yields DEFAULT, and that result is cached for good by the
            // getter.
            if (ctx == null) return Typeface.DEFAULT;
            // The application context's assets are preferred; the given context is used only when
            // that is null.
            Context app = ctx.getApplicationContext();
            Typeface t = Typeface.createFromAsset(
                    (app != null ? app : ctx).getAssets(), asset);
            return t == null ? Typeface.DEFAULT : t;
        } catch (Throwable th) {              // never let a font crash the UI
            return Typeface.DEFAULT;
        }
    }

    /** Arabic + Urdu reading face (Noto Naskh). */
    public static synchronized Typeface naskh(Context ctx) {
        // The getters are synchronized, so each face is loaded at most once even across threads.
        if (naskh == null) naskh = load(ctx, "fonts/NotoNaskhArabic-Regular.ttf");
        return naskh;
    }
    public static synchronized Typeface naskhBold(Context ctx) {
        if (naskhBold == null) naskhBold = load(ctx, "fonts/NotoNaskhArabic-Bold.ttf");
        return naskhBold;
    }
    /** Urdu Nastaliq face. */
    public static synchronized Typeface nastaliq(Context ctx) {
        if (nastaliq == null)
            nastaliq = load(ctx, "fonts/NotoNastaliqUrdu-Regular.ttf");
        return nastaliq;
    }
    /** Hindi reading face (Noto Sans Devanagari). */
    public static synchronized Typeface deva(Context ctx) {
        if (deva == null) deva = load(ctx, "fonts/NotoSansDevanagari-Regular.ttf");
        return deva;
    }
    public static synchronized Typeface devaBold(Context ctx) {
        if (devaBold == null) devaBold = load(ctx, "fonts/NotoSansDevanagari-Bold.ttf");
        return devaBold;
    }

    /**
     * The current UI language's primary reading face: Naskh for Urdu and
     * Arabic, Noto Sans Devanagari for Hindi, the system default otherwise.
     */
    public static Typeface primary(Context ctx, boolean bold) {
        // The current UI language is used here; primaryCached takes the language as a parameter
        // instead.
        String L = Str.locale();
        if ("hi".equals(L))        return bold ? devaBold(ctx) : deva(ctx);
        if ("ur".equals(L) || "ar".equals(L)) return bold ? naskhBold(ctx) : naskh(ctx);
        return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** Already-loaded Naskh face, or the system default if not loaded yet. */
    public static synchronized Typeface cachedNaskh(boolean bold) {
        if (bold) return naskhBold == null ? Typeface.DEFAULT_BOLD : naskhBold;
        return naskh == null ? Typeface.DEFAULT : naskh;
    }
    /** Already-loaded Nastaliq face, or the system default. */
    public static synchronized Typeface cachedNastaliq() {
        // Only nastaliq(ctx) loads this face; primary() never does.
        return nastaliq == null ? Typeface.DEFAULT : nastaliq;
    }
    public static synchronized Typeface cachedDeva(boolean bold) {
        if (bold) return devaBold == null ? Typeface.DEFAULT_BOLD : devaBold;
        return deva == null ? Typeface.DEFAULT : deva;
    }

    /** The given language's primary face from cache only. */
    public static synchronized Typeface primaryCached(String L, boolean bold) {
        if ("hi".equals(L)) return cachedDeva(bold);
        if ("ur".equals(L) || "ar".equals(L)) return cachedNaskh(bold);
        return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** The company-name face: the language's bold primary, except {@code ur},
     * which uses Nastaliq. */
    public static synchronized Typeface companyCached(String L) {
        if ("ur".equals(L)) return cachedNastaliq();
        return primaryCached(L, true);
    }
}
