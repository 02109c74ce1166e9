package com.draranor.majdapp.brands;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.draranor.majdapp.Activities.BrandsPromotions;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.get;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static com.draranor.majdapp.brands.BrandsTestSupport.goOffline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 of issue 9: partner offers (BrandsPromotions). */
@RunWith(RobolectricTestRunner.class)
public class BrandsPromotionsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
    }

    static String partner(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.partnerNameTV)).getText().toString();
    }

    @Test
    public void showsTheOffersInTheChosenLanguageAndRefreshesWithoutDuplicates() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Locale", "ar").commit();
        JSONArray served = new JSONObject(get(Config.getURL(app) + "opname=getalloffers&localcode=2")).getJSONArray("Value");
        assertTrue(served.length() > 0);

        BrandsPromotions screen = Robolectric.buildActivity(BrandsPromotions.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recylcerView);
        TestServer.await(() -> count(list) == served.length());
        assertEquals(served.getJSONObject(0).getString("PartnerName"), partner(list, 0));
        assertEquals(served.getJSONObject(0).getString("PartnerOffer"),
                ((TextView) row(list, 0).findViewById(R.id.partnerOfferTV)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.noPromotionsLayout).getVisibility());

        screen.onRefresh();
        TestServer.await(() -> count(list) == served.length()
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(served.length(), count(list));
    }

    @Test
    public void offlineShowsTheCachedOffers() throws Exception {
        BrandsPromotions online = Robolectric.buildActivity(BrandsPromotions.class).setup().get();
        RecyclerView onlineList = online.findViewById(R.id.recylcerView);
        TestServer.await(() -> count(onlineList) > 0);
        int offers = count(onlineList);
        String first = partner(onlineList, 0);

        goOffline(app);
        BrandsPromotions offline = Robolectric.buildActivity(BrandsPromotions.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = offline.findViewById(R.id.recylcerView);
        assertEquals(offers, count(list));
        assertEquals(first, partner(list, 0));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternetLayout).getVisibility());
    }

    @Test
    public void noOffersShowsTheEmptyView() throws Exception {
        // a cached answer with no offers, read offline
        String url = Config.getURL(app) + "opname=getalloffers&localcode=1";
        Cache.Entry entry = new Cache.Entry();
        entry.data = "{\"Response\":\"Done\",\"Value\":[]}".getBytes(StandardCharsets.UTF_8);
        AppController.getInstance().getRequestQueue().getCache().put(url, entry);
        goOffline(app);

        BrandsPromotions screen = Robolectric.buildActivity(BrandsPromotions.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, count((RecyclerView) screen.findViewById(R.id.recylcerView)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noPromotionsLayout).getVisibility());
    }
}
