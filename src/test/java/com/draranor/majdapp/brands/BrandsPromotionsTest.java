/*
 * Tests the offers screen online and offline. Online, the stored "Locale" preference decides which
 * offers query the screen uses, so the expected list is fetched with the matching localcode. A
 * pull-to-refresh must leave the row count unchanged. Offline, whatever sits in Volley's cache
 * under the exact request URL is what the screen lists; an empty cached list brings up the
 * empty-offers layout.
 */
package com.draranor.majdapp.brands;

import android.preference.PreferenceManager;
import android.view.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.volley.Cache;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;
import org.json.*;
import org.junit.Test;

import static org.junit.Assert.*;

public class BrandsPromotionsTest extends BrandsTestSupport {

    /**
     * Partner name of the first row, the row used to check order and language.
     */
    static String partner(RecyclerView list) {
        return text(row(list, 0), R.id.partnerNameTV);
    }

    @Test
    public void showsTheOffersInTheChosenLanguageAndRefreshesWithoutDuplicates() throws Exception {
        // commit() writes synchronously, so the locale is stored before the activity reads it.
        // With "ar" stored, the screen is expected to request localcode=2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Locale", "ar").commit();
        JSONArray served = get("opname=getalloffers&localcode=2").getJSONArray("Value");
        BrandsPromotions screen = start(BrandsPromotions.class, null);
        RecyclerView list = screen.findViewById(R.id.recylcerView);
        // Waits for the network response to fill the adapter.
        TestServer.await(() -> count(list) == served.length());
        assertEquals(served.getJSONObject(0).getString("PartnerName"), partner(list));
        assertEquals(served.getJSONObject(0).getString("PartnerOffer"), text(row(list, 0), R.id.partnerOfferTV));
        assertEquals(View.GONE, vis(screen, R.id.noPromotionsLayout));

        // Calls the refresh handler directly. Once the spinner stops, the count must still equal
        // the served length, which catches rows being appended instead of replaced.
        screen.onRefresh();
        TestServer.await(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(served.length(), count(list));
    }

    /**
     * Seeds Volley's cache, cuts the network and opens the screen. The cache key must match the
     * URL the screen requests for localcode=1, the code used when no Arabic locale is stored.
     */
    private BrandsPromotions openOffline(JSONObject cached) throws Exception {
        Cache.Entry entry = new Cache.Entry();
        entry.data = cached.toString().getBytes("UTF-8");
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // The cache is initialized before put so the entry lands in a loaded cache.
        cache.initialize();
        cache.put(Config.getURL(app) + "opname=getalloffers&localcode=1", entry);
        // Going offline after seeding and before start sends the screen down its offline path from
        // the first request.
        offline();
        BrandsPromotions screen = start(BrandsPromotions.class, null);
        // Runs the queued main-thread work, so cache results are delivered before the assertions.
        idle();
        // The no-internet layout is expected even when cached offers are listed.
        assertEquals(View.VISIBLE, vis(screen, R.id.noInternetLayout));
        return screen;
    }

    @Test
    public void offlineShowsTheCachedOffersOrTheEmptyView() throws Exception {
        JSONObject served = get("opname=getalloffers&localcode=1");
        RecyclerView list = openOffline(served).findViewById(R.id.recylcerView);
        assertEquals(served.getJSONArray("Value").length(), count(list));
        assertEquals(served.getJSONArray("Value").getJSONObject(0).getString("PartnerName"), partner(list));

        // put replaces "Value" inside the same object and returns it, so the second call reseeds
        // the same cache key with an empty list.
        BrandsPromotions empty = openOffline(served.put("Value", new JSONArray()));
        assertEquals(0, count(empty.findViewById(R.id.recylcerView)));
        assertEquals(View.VISIBLE, vis(empty, R.id.noPromotionsLayout));
    }
}
