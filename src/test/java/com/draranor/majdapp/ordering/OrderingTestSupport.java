/*
 * Static helpers shared by the ordering tests. start() prepares the application and the member's
 * preferences; post() and brands() query the server directly, so tests can compare screens with
 * served data. bayaz() and in() build a brand whose branches open and close relative to the
 * current clock, and openMenu() opens it in OurMenu. row() and passTime() drive the main looper so
 * that list rows exist and click guards have expired.
 */
package com.draranor.majdapp.ordering;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;

import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.*;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

final class OrderingTestSupport {

    /**
     * The brand id the ordering tests look up in the served brand list.
     */
    static final String BAYAZ = "12163";

    /** Server stand-in on, seeded member signed in. */
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit()
                .putString("mobilenumber", "0500000001").putString("MemberID", "100001").commit();
        return app;
    }

    static JSONObject post(Context ctx, String opname, JSONObject body) throws Exception {
        // The opname goes in the query string, while the JSON body carries the parameters.
        HttpURLConnection c = (HttpURLConnection) new URL(Config.getURLV2POST(ctx) + "opname=" + opname).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The same secret and merchant headers the app's Config holds are sent on every post.
        c.setRequestProperty("mms_secretkey", Config.secretKey);
        c.setRequestProperty("mms_merchant", Config.merchantKey);
        // Writing the body before reading the input stream is what sends the request.
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole reply as one token, parsed as one JSON object.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    static JSONArray brands(Context ctx) throws Exception {
        return post(ctx, "getorderbrands", new JSONObject().put("localCode", "en")).getJSONArray("Value");
    }

    /** Bayaz as served, all branches open today from open to close. */
    static JSONObject bayaz(Context ctx, String open, String close) throws Exception {
        JSONArray all = brands(ctx);
        // No upper bound: if BAYAZ is not served, getJSONObject throws once i passes the end.
        for (int i = 0; ; i++) {
            JSONObject brand = all.getJSONObject(i);
            if (!brand.getString("ID").equals(BAYAZ)) continue;
            JSONArray branches = brand.getJSONArray("Branches");
            for (int b = 0; b < branches.length(); b++)
                branches.getJSONObject(b).getJSONObject("openingHours").getJSONObject("today")
                        .put("Hours", new JSONArray().put(open).put(close));
            return brand;
        }
    }

    static String in(int minutes) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight plus the offset, wrapped into 0 to 1439; at 23:50, in(20) gives
        // 1450 % 1440 = 10, so "00:10", and at 00:30, in(-60) gives -30, then +1440 and %1440 give
        // 1410, so "23:30".
        int t = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", t / 60, t % 60);
    }

    static OurMenu openMenu(JSONObject brand) throws Exception {
        Intent intent = new Intent().putExtra("mObject", brand.toString()).putExtra("selectedBrandName", brand.getString("Name"));
        OurMenu menu = Robolectric.buildActivity(OurMenu.class, intent).setup().get();
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        // The menu loads asynchronously, so the caller gets it only once it has items.
        TestServer.await(() -> items.getAdapter().getItemCount() > 0);
        return menu;
    }

    /** Lets the one-second double-tap guards pass. */
    static void passTime() {
        // Advances the looper clock by two seconds, past the one-second guard, and runs whatever
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static View row(RecyclerView rv, int position) {
        // Idling first lets a pending layout pass run, so holders exist for visible positions.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Positions that are not laid out, such as rows scrolled off screen, have no holder and
        // fail here with their position.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }
}
