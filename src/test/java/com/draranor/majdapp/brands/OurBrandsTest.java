package com.draranor.majdapp.brands;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Activities.BrandDetailVC;
import com.draranor.majdapp.Activities.OurBranches;
import com.draranor.majdapp.Activities.OurBrands;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.draranor.majdapp.brands.BrandsTestSupport.awaitStarted;
import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static com.draranor.majdapp.brands.BrandsTestSupport.serverBrands;
import static com.draranor.majdapp.brands.BrandsTestSupport.goOffline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 of issue 8: browse the brands (OurBrands). */
@RunWith(RobolectricTestRunner.class)
public class OurBrandsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
    }

    @Test
    public void showsServerBrandsCachesThemAndOpensATappedBrand() throws Exception {
        JSONArray served = serverBrands(app);

        OurBrands screen = Robolectric.buildActivity(OurBrands.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        TestServer.await(() -> count(list) == served.length());

        assertTrue(app.getSharedPreferences("prefs_235", 0).getString("BrandsJSON", "").contains("\"Done\""));
        View first = row(list, 0);
        assertEquals(served.getJSONObject(0).getString("Name"), ((TextView) first.findViewById(R.id.brandNameTV)).getText().toString());

        // pull to refresh reloads without duplicates
        screen.onRefresh();
        TestServer.await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(served.length(), count(list));

        first.findViewById(R.id._cardView).performClick();
        Intent open = awaitStarted(screen);
        assertEquals(BrandDetailVC.class.getName(), open.getComponent().getClassName());
        assertEquals(served.getJSONObject(0).getString("ID"),
                new JSONObject(open.getStringExtra("selectedBrand")).getString("id"));
    }

    @Test
    public void offlineShowsTheCachedBrandsOrTheNoInternetView() throws Exception {
        // first visit online fills the cache
        OurBrands online = Robolectric.buildActivity(OurBrands.class).setup().get();
        RecyclerView onlineList = online.findViewById(R.id.mainRecyclerView);
        TestServer.await(() -> count(onlineList) > 1);
        int brands = count(onlineList);

        goOffline(app);
        OurBrands offline = Robolectric.buildActivity(OurBrands.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(brands, count((RecyclerView) offline.findViewById(R.id.mainRecyclerView)));
        assertEquals(View.GONE, offline.findViewById(R.id.noInternetLayout).getVisibility());

        // no cache: nothing to list, the no-internet view shows
        app.getSharedPreferences("prefs_235", 0).edit().remove("BrandsJSON").commit();
        OurBrands empty = Robolectric.buildActivity(OurBrands.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, count((RecyclerView) empty.findViewById(R.id.mainRecyclerView)));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noInternetLayout).getVisibility());
    }

    @Test
    public void aSingleBrandWithBranchesGoesStraightToItsBranches() throws Exception {
        JSONObject bayaz = BrandsTestSupport.serverBrand(app, "Bayaz");
        JSONObject cached = new JSONObject().put("Response", "Done").put("Value", new JSONArray().put(bayaz));
        app.getSharedPreferences("prefs_235", 0).edit().putString("BrandsJSON", cached.toString()).commit();
        goOffline(app);

        OurBrands screen = Robolectric.buildActivity(OurBrands.class).setup().get();
        Intent open = awaitStarted(screen);
        assertEquals(OurBranches.class.getName(), open.getComponent().getClassName());
        assertEquals("Bayaz", open.getStringExtra("BrandName"));
        assertEquals(bayaz.getJSONObject("Content").getString("hotline"),
                new JSONObject(open.getStringExtra("contentJSON")).getString("hotline"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSingleBrandWithoutBranchesStaysOnTheGrid() throws Exception {
        JSONObject dotSugar = BrandsTestSupport.serverBrand(app, "Dot Sugar");
        assertEquals("0", dotSugar.getString("NumOfBranches"));
        JSONObject cached = new JSONObject().put("Response", "Done").put("Value", new JSONArray().put(dotSugar));
        app.getSharedPreferences("prefs_235", 0).edit().putString("BrandsJSON", cached.toString()).commit();
        goOffline(app);

        OurBrands screen = Robolectric.buildActivity(OurBrands.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(1, count((RecyclerView) screen.findViewById(R.id.mainRecyclerView)));
        assertNotNull(row(screen.findViewById(R.id.mainRecyclerView), 0));
    }
}
