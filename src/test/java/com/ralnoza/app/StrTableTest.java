/*
 * Checks the translation table that is split across twenty chunk classes, each holding a key array
 * K with parallel English E and Urdu U arrays. The first test resolves the first and last key of
 * every chunk through Str.t in both locales and always restores English. The second test opens
 * Settings through its gear icon, picks Urdu in the language dialog, and checks that the settings
 * screen's text switches over.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The translation table loads whole, in order, and the language picked in Settings takes effect. */
public class StrTableTest extends AppTest {

    /** Each chunk's first and last key is found by the binary search over the joined table. */
    @Test
    public void everyChunkBoundaryResolves() {
        // k, e and u are parallel: index n is the same chunk in all three, and index i is the same
        // key within it.
        String[][] k = {StrChunk0.K, StrChunk1.K, StrChunk2.K, StrChunk3.K, StrChunk4.K, StrChunk5.K,
            StrChunk6.K, StrChunk7.K, StrChunk8.K, StrChunk9.K, StrChunk10.K, StrChunk11.K, StrChunk12.K,
            StrChunk13.K, StrChunk14.K, StrChunk15.K, StrChunk16.K, StrChunk17.K, StrChunk18.K, StrChunk19.K};
        String[][] e = {StrChunk0.E, StrChunk1.E, StrChunk2.E, StrChunk3.E, StrChunk4.E, StrChunk5.E,
            StrChunk6.E, StrChunk7.E, StrChunk8.E, StrChunk9.E, StrChunk10.E, StrChunk11.E, StrChunk12.E,
            StrChunk13.E, StrChunk14.E, StrChunk15.E, StrChunk16.E, StrChunk17.E, StrChunk18.E, StrChunk19.E};
        String[][] u = {StrChunk0.U, StrChunk1.U, StrChunk2.U, StrChunk3.U, StrChunk4.U, StrChunk5.U,
            StrChunk6.U, StrChunk7.U, StrChunk8.U, StrChunk9.U, StrChunk10.U, StrChunk11.U, StrChunk12.U,
            StrChunk13.U, StrChunk14.U, StrChunk15.U, StrChunk16.U, StrChunk17.U, StrChunk18.U, StrChunk19.U};
        try {
            for (int n = 0; n < k.length; n++) {
                // Only the two end indices are tried. In a one-key chunk both are 0, so the same
                // key is checked twice.
                for (int i : new int[]{0, k[n].length - 1}) {
                    // Str.t follows the current locale, so the locale is set before each lookup.
                    Str.setLocale("en");
                    assertEquals("chunk " + n + " " + k[n][i], e[n][i], Str.t(k[n][i]));
                    Str.setLocale("ur");
                    assertEquals("chunk " + n + " " + k[n][i], u[n][i], Str.t(k[n][i]));
                }
            }
        } finally {
            // Locale is global state, so English is restored even when an assertion fails.
            // Otherwise later tests would start in Urdu.
            Str.setLocale("en");
        }
    }

    /** Gear icon -> App Language -> Urdu: the settings screen then shows its words in Urdu. */
    @Test
    public void languagePickedInSettingsChangesTheScreen() {
        start();
        openSettings();
        // tIn reads a named locale without switching, so both expected strings are taken before
        // the language changes.
        String en = Str.tIn("unit.settings", "en"), ur = Str.tIn("unit.settings", "ur");
        assertTrue(screen().contains(en));
        tap("App Language");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        shadowOf(d).clickOnItem(0); // اردو (Urdu)
        // Idling lets the language change run before the screen is reopened.
        idle();
        openSettings();
        assertTrue(screen().contains(ur));
        // The English text is gone as well, so the screen was rebuilt in Urdu rather than showing
        // both languages.
        assertFalse(screen().contains(en));
    }

    private void openSettings() {
        for (View v : views(a.getWindow().getDecorView())) {
            // The gear is found by its Ico type rather than by text, so it can still be found
            // after the language changes.
            if (v instanceof Ico && ((Ico) v).type == Ico.GEAR) { tap(v); return; }
        }
        throw new AssertionError("no settings icon");
    }
}
