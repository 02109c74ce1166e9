package com.draranor.majdapp.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the home-screen tests. */
final class HomeTestSupport {

    /** The member seeded in the server's data. */
    static final String MOBILE = "0500000001";
    static final String PASSWORD = "secret1";

    private HomeTestSupport() {
    }

    /** Points the app at the server and signs the seeded member in, storing the prefs SignIn stores. */
    static JSONObject signIn(Context ctx) throws Exception {
        TestServer.use(ctx);
        JSONObject answer = get(Config.getURL(ctx) + "opname=login&mobnum=" + MOBILE + "&password=" + PASSWORD
                + "&deviceid=null&tokenid=null");
        JSONObject profile = new JSONObject(answer.getString("Profile"));
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(ctx);
        dp.edit().putString("ProgramID", "119").putBoolean("119", true).putBoolean("loggedIn", true).commit();
        ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit()
                .putString("FullName", profile.getString("FullName"))
                .putString("MemberID", profile.getString("LoyaltyCustomerID"))
                .putString("cardType", profile.getString("CardTier"))
                .putString("CardNumber", profile.getString("CardNo"))
                .putString("VerifyPin", profile.getString("CardPIN"))
                .putString("mobilenumber", profile.getString("MobileNumber"))
                .putBoolean("119", true)
                .commit();
        return profile;
    }

    static JSONObject get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /** Taps a bottom-navigation tab as a user would. */
    static void tapTab(Activity activity, int itemId) {
        activity.findViewById(R.id.bottom_navigation).findViewById(itemId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
    }
}
