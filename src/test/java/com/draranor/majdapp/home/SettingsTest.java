package com.draranor.majdapp.home;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.Activities.AboutApp;
import com.draranor.majdapp.Activities.Welcome;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab: about shows the version; sign out forgets the member and returns to Welcome. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aboutShowsTheVersion() throws Exception {
        HomeTestSupport.signIn(RuntimeEnvironment.getApplication());
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        HomeTestSupport.tapTab(activity, R.id.nav_wheelOfRewards);
        HomeTestSupport.click(activity, R.id.home_aboutTV);

        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutApp.class.getName(), about.getComponent().getClassName());
        AboutApp aboutApp = Robolectric.buildActivity(AboutApp.class, about).setup().get();
        assertEquals("( Version 0.0.14 )", ((TextView) aboutApp.findViewById(R.id.versionTV)).getText().toString());
    }

    @Test
    public void signOutForgetsTheMemberAndReturnsToWelcome() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HomeTestSupport.signIn(ctx);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        HomeTestSupport.tapTab(activity, R.id.nav_wheelOfRewards);
        HomeTestSupport.click(activity, R.id.home_signoutTV);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("loggedIn", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("119"));

        // Welcome no longer skips to the home screen.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        assertFalse(welcome.isFinishing());
    }
}
