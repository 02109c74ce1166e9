/*
 * Drives the signed-in home screen through its bottom navigation under Robolectric. After each tap
 * it checks which fragment fills the main container and what the back button does. Each click goes
 * through click(), which idles the main looper, so fragment transactions have run before shown()
 * reads the fragment manager. The second test counts fragments by class to show that reselecting a
 * tab or recreating the activity adds no extra copies.
 */
package com.draranor.majdapp.home;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Fragments.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.NotifciationsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The four tabs, and back: from a tab back to the overview; on the overview two backs leave. */
public class HomeTabsTest extends HomeTestSupport {

    @Test
    public void switchTabsAndBack() throws Exception {
        BottomNavigationActivity activity = home();
        assertTrue(shown(activity) instanceof Dashboard);
        click(activity, R.id.nav_myCard);
        assertTrue(shown(activity) instanceof MyCard);
        // The card tab shows the card number that the login call in signIn returned for the seeded
        // member.
        assertTrue(text(activity, R.id.home_myCardNumberTV).contains(profile.getString("CardNo")));
        click(activity, R.id.nav_Notfications);
        assertTrue(shown(activity) instanceof NotifciationsFragment);
        click(activity, R.id.nav_wheelOfRewards);
        assertTrue(shown(activity) instanceof SettingsFrag);

        // Back from a tab other than the overview goes to Dashboard and reselects the overview
        // item in the bottom bar, not the previously visited tab.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof Dashboard);
        assertEquals(R.id.nav_OverView, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // On the overview the first back only shows the double-tap toast and keeps the activity
        // open; the second back finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.doubletap), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static long count(BottomNavigationActivity activity, Class<?> tab) {
        // Counts every fragment of that class held by the support fragment manager, hidden ones
        // included, so a duplicate tab shows up as 2.
        return activity.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance).count();
    }

    @Test
    public void tabsAreNotStackedAgainWhenReselectedOrRecreated() {
        // Built without home() so the controller is kept and recreate() can be called on it later.
        ActivityController<BottomNavigationActivity> home = Robolectric.buildActivity(BottomNavigationActivity.class).setup();
        click(home.get(), R.id.nav_Notfications);
        click(home.get(), R.id.nav_Notfications);
        click(home.get(), R.id.nav_wheelOfRewards);
        // Tapping the notifications item twice and then leaving it still leaves exactly one
        // instance.
        assertEquals(1, count(home.get(), NotifciationsFragment.class));

        // recreate() destroys and rebuilds the activity, restoring fragments from saved state; the
        // rebuilt screen must hold one Dashboard and keep the settings tab shown.
        BottomNavigationActivity activity = home.recreate().get();
        idle();
        assertEquals(1, count(activity, Dashboard.class));
        assertTrue(shown(activity) instanceof SettingsFrag);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof Dashboard);
    }
}
