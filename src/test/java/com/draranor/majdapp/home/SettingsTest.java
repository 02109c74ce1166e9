/*
 * Each test opens home, switches to the settings tab (the nav_wheelOfRewards item shows
 * SettingsFrag) and taps one entry through tap(). It then checks the started intent, preferences
 * and activity state. Intents are read with next(), which also fails if a different screen was
 * started.
 */
package com.draranor.majdapp.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import java.util.Locale;

import static org.junit.Assert.*;

/** The settings tab: language, about (the version) and sign out (forgets the member, back to Welcome). */
public class SettingsTest extends HomeTestSupport {

    private BottomNavigationActivity tap(int id) {
        BottomNavigationActivity activity = home();
        click(activity, R.id.nav_wheelOfRewards);
        click(activity, id);
        return activity;
    }

    @Test
    public void aboutShowsTheVersion() {
        // AboutApp is built with the exact intent the settings entry started.
        AboutApp about = Robolectric.buildActivity(AboutApp.class, next(tap(R.id.home_aboutTV), AboutApp.class)).setup().get();
        assertEquals("( Version 0.0.14 )", text(about, R.id.versionTV));
    }

    @Test
    public void languageChoiceIsSavedAndApplied() {
        Locale before = Locale.getDefault();
        try {
            BottomNavigationActivity activity = tap(R.id.home_languageTV);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position 1 picks the second language in the list; the positive button then applies
            // it.
            dialog.getListView().performItemClick(null, 1, 1);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(ctx).getString("Locale", ""));
            assertEquals("ar", Locale.getDefault().getLanguage());
            // Applying the language restarts home: a new BottomNavigationActivity is started and
            // the current one finishes.
            next(activity, BottomNavigationActivity.class);
            assertTrue(activity.isFinishing());
        } finally {
            // Locale.setDefault is JVM-wide, so restoring it keeps later tests in the same process
            // on the original locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void signOutForgetsTheMemberAndReturnsToWelcome() {
        BottomNavigationActivity activity = tap(R.id.home_signoutTV);
        Intent welcome = next(activity, Welcome.class);
        assertTrue(activity.isFinishing());
        // The whole prefs_235 file is emptied, not just the member keys.
        assertTrue(prefs().getAll().isEmpty());
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertFalse(dp.getBoolean("loggedIn", false) || dp.contains("119"));
        // A Welcome screen opened with that intent stays open instead of finishing at once.
        assertFalse(Robolectric.buildActivity(Welcome.class, welcome).setup().get().isFinishing());
    }
}
