/*
 * Tests the brand grid. An online load must fill the grid from the server and store the response
 * under "BrandsJSON", and a refresh must not duplicate rows. Offline, the grid comes from that
 * stored value, or the no-internet layout shows when nothing is stored. A stored list of a single
 * brand that has branches goes straight to its branch list.
 */
package com.draranor.majdapp.brands;

import android.content.Intent;
import android.view.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import org.json.*;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OurBrandsTest extends BrandsTestSupport {

    @Test
    public void listsTheServersBrandsAndCachesThem() throws Exception {
        JSONArray served = brands();
        OurBrands screen = start(OurBrands.class, null);
        TestServer.await(() -> count(list(screen)) == served.length());
        // The stored string must contain the quoted "Done" value, the server's response marker
        // that openOffline also writes.
        assertTrue(prefs().getString("BrandsJSON", "").contains("\"Done\""));

        screen.onRefresh();
        TestServer.await(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(served.length(), count(list(screen)));
    }

    private OurBrands openOffline(JSONArray cached) throws Exception {
        // A null value removes the key from SharedPreferences. Otherwise the list is wrapped in
        // the same {"Response":"Done","Value":[...]} shape the server sends.
        prefs().edit().putString("BrandsJSON", cached == null ? null
                : new JSONObject().put("Response", "Done").put("Value", cached).toString()).commit();
        offline();
        // Clears starts left by earlier screens, so started() only sees what this screen starts.
        shadowOf(app).clearNextStartedActivities();
        OurBrands screen = start(OurBrands.class, null);
        // Runs the queued work that loads the cache before the caller asserts.
        idle();
        return screen;
    }

    @Test
    public void offlineShowsTheCacheOrNoInternet() throws Exception {
        JSONArray all = brands();
        OurBrands screen = openOffline(all);
        assertEquals(all.length(), count(list(screen)));
        assertEquals(View.GONE, vis(screen, R.id.noInternetLayout));

        screen = openOffline(null);
        assertEquals(0, count(list(screen)));
        assertEquals(View.VISIBLE, vis(screen, R.id.noInternetLayout));

        // Still offline from openOffline(null): a cache with a response marker but no "Value" must
        // yield an empty grid.
        prefs().edit().putString("BrandsJSON", "{\"Response\":\"Done\"}").commit();
        assertEquals("a cache without brands lists none", 0, count(list(start(OurBrands.class, null))));
    }

    @Test
    public void aSingleBrandGoesStraightToItsBranchesIfItHasAny() throws Exception {
        JSONObject bayaz = brand("Bayaz");
        OurBrands screen = openOffline(new JSONArray().put(bayaz));
        // With Bayaz as the only cached brand, the grid starts OurBranches directly, carrying the
        // brand name and its content JSON, and finishes itself.
        Intent open = started(screen, OurBranches.class);
        assertEquals("Bayaz", open.getStringExtra("BrandName"));
        assertEquals(bayaz.getJSONObject("Content").getString("hotline"),
                new JSONObject(open.getStringExtra("contentJSON")).getString("hotline"));
        assertTrue(screen.isFinishing());

        // Dot Sugar has no branches, so the grid stays open and lists its single brand.
        screen = openOffline(new JSONArray().put(brand("Dot Sugar")));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(1, count(list(screen)));
    }
}
