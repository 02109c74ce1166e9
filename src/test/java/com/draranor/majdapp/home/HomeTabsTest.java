package com.draranor.majdapp.home;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Fragments.Dashboard;
import com.draranor.majdapp.Fragments.MyCard;
import com.draranor.majdapp.Fragments.SettingsFrag;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.NotifciationsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The four tabs, and back: from a tab back to the overview; on the overview two backs leave. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Test
    public void switchTabsAndBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject profile = HomeTestSupport.signIn(ctx);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        HomeTestSupport.idle();
        assertTrue(shown(activity) instanceof Dashboard);

        HomeTestSupport.tapTab(activity, R.id.nav_myCard);
        assertTrue(shown(activity) instanceof MyCard);
        String card = ((TextView) activity.findViewById(R.id.home_myCardNumberTV)).getText().toString();
        assertTrue(card, card.contains(profile.getString("CardNo")));

        HomeTestSupport.tapTab(activity, R.id.nav_Notfications);
        assertTrue(shown(activity) instanceof NotifciationsFragment);

        HomeTestSupport.tapTab(activity, R.id.nav_wheelOfRewards);
        assertTrue(shown(activity) instanceof SettingsFrag);

        activity.onBackPressed();
        HomeTestSupport.idle();
        assertTrue(shown(activity) instanceof Dashboard);
        assertEquals(R.id.nav_OverView, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getText(R.string.doubletap).toString(), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The one fragment of the container that is shown. */
    static Fragment shown(BottomNavigationActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.main_container) {
                assertTrue("two tabs shown", visible == null);
                visible = f;
            }
        }
        return visible;
    }
}
