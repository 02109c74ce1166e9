package com.draranor.majdapp.brands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the brand screens' tests. */
final class BrandsTestSupport {

    private BrandsTestSupport() {
    }

    /** The body of a GET to the server stand-in. */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** The brands the server serves, as OurBrands asks for them (English, no position). */
    static JSONArray serverBrands(Context ctx) throws Exception {
        return new JSONObject(get(Config.getURL(ctx) + "opname=getallbrands&local=en&lat=0&log=0")).getJSONArray("Value");
    }

    static JSONObject serverBrand(Context ctx, String name) throws Exception {
        JSONArray brands = serverBrands(ctx);
        for (int i = 0; i < brands.length(); i++) {
            if (brands.getJSONObject(i).getString("Name").equals(name)) return brands.getJSONObject(i);
        }
        throw new AssertionError("server has no brand " + name);
    }

    /** What the home screen stores from the app settings: the reservation list and the contact details. */
    static JSONObject storeAppSettings(Context ctx) throws Exception {
        JSONObject value = new JSONObject(get(Config.getURL(ctx) + "opname=getappsettings&local=en")).getJSONObject("Value");
        ctx.getSharedPreferences("prefs_235", 0).edit()
                .putString("externalSurveyLinkString", value.getJSONArray("ReservationBrands").toString())
                .putString("contactus_email", value.getString("ContactEmail"))
                .putString("contactus_hotline", value.getString("Hotline"))
                .commit();
        return value;
    }

    /** No network from now on (each test starts online). */
    static void goOffline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Lays the list out so its rows exist, and gives the row view at position. */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder.itemView;
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The next activity the given one started (waits for it). */
    static Intent awaitStarted(Activity activity) {
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An app-level start (application context, NEW_TASK). */
    static Intent awaitStartedByApp() {
        TestServer.await(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
