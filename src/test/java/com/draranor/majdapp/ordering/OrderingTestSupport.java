package com.draranor.majdapp.ordering;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the ordering tests. */
final class OrderingTestSupport {

    static final String BAYAZ = "12163";

    private OrderingTestSupport() {
    }

    /** The seeded member, as the sign-in screen stores it. */
    static void signIn(Context ctx) {
        ctx.getSharedPreferences("prefs_235", 0).edit()
                .putString("mobilenumber", "0500000001").putString("MemberID", "100001").commit();
    }

    /** An ordering call to the server stand-in, as the app makes it. */
    static JSONObject post(Context ctx, String opname, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.getURLV2POST(ctx) + "opname=" + opname).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("mms_secretkey", Config.secretKey);
        c.setRequestProperty("mms_merchant", Config.merchantKey);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /** A brand as the ordering home lists it. */
    static JSONObject orderBrand(Context ctx, String id) throws Exception {
        JSONArray brands = post(ctx, "getorderbrands", new JSONObject().put("localCode", "en")).getJSONArray("Value");
        for (int i = 0; i < brands.length(); i++) {
            if (brands.getJSONObject(i).getString("ID").equals(id)) return brands.getJSONObject(i);
        }
        throw new AssertionError("no order brand " + id);
    }

    /** Gives every branch of the brand the same hours for today. */
    static JSONObject withHours(JSONObject brand, String open, String close) throws Exception {
        JSONArray branches = brand.getJSONArray("Branches");
        for (int i = 0; i < branches.length(); i++) {
            branches.getJSONObject(i).getJSONObject("openingHours").getJSONObject("today")
                    .put("Hours", new JSONArray().put(open).put(close));
        }
        return brand;
    }

    /** "HH:mm" of now plus the given minutes (wrapping at midnight). */
    static String inMinutes(int minutes) {
        Calendar now = Calendar.getInstance();
        int t = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
        return String.format(java.util.Locale.US, "%02d:%02d", t / 60, t % 60);
    }

    /** Opens the brand's menu the way the brands list does and waits for it to load. */
    static OurMenu openMenu(JSONObject brand) throws Exception {
        Intent intent = new Intent().putExtra("mObject", brand.toString()).putExtra("selectedBrandName", brand.getString("Name"));
        OurMenu menu = Robolectric.buildActivity(OurMenu.class, intent).setup().get();
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        TestServer.await(() -> items.getAdapter().getItemCount() > 0);
        return menu;
    }

    /** Lets the one-second double-tap guards pass. */
    static void passTime() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not laid out", holder);
        return holder.itemView;
    }
}
