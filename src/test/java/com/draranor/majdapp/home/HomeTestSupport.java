/*
 * Shared JUnit base for the home-screen tests, run under Robolectric. Before each test, signIn
 * points the app at TestServer, grants fine location and logs the seeded member in with a real
 * GET. It then copies the returned profile into preferences, so every subclass starts on a
 * signed-in home screen. The helpers open the home activity with optional push extras, click views
 * and drain the main looper, and read back texts, started intents and the one shown fragment.
 */
package com.draranor.majdapp.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestSupport {

    /**
     * The other tests also expect the server to record this number as mobnum.
     */
    static final String MOBILE = "0500000001";
    Application ctx;
    JSONObject profile;

    /** Signs the seeded member in, storing what SignIn stores, with location allowed. */
    @Before
    public void signIn() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Called before any request in this class goes out.
        TestServer.use(ctx);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The Profile field holds JSON as a string, so it is parsed a second time to reach CardNo
        // and the other member fields.
        profile = new JSONObject(get("opname=login&mobnum=" + MOBILE + "&password=secret1&deviceid=null&tokenid=null").getString("Profile"));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("119", true).putBoolean("loggedIn", true).commit();
        prefs().edit().putString("FullName", profile.getString("FullName"))
                .putString("MemberID", profile.getString("LoyaltyCustomerID"))
                .putString("cardType", profile.getString("CardTier"))
                .putString("CardNumber", profile.getString("CardNo"))
                .putString("mobilenumber", profile.getString("MobileNumber")).commit();
    }

    JSONObject get(String query) throws Exception {
        // With the \A delimiter the Scanner returns the whole response body as one token, which is
        // parsed as a single JSON object.
        return new JSONObject(new Scanner(new URL(Config.getURL(ctx) + query).openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    SharedPreferences prefs() {
        // signIn writes the member fields into this named file, and SettingsTest expects sign-out
        // to leave it empty.
        return ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted fragment transactions and view
        // updates have happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen, opened as a push message's notification opens it when data is given. */
    BottomNavigationActivity home(String... pushData) {
        Intent tap = new Intent(ctx, BottomNavigationActivity.class);
        // pushData is read as key/value pairs: home("targetActivity", "Promo") puts one extra, and
        // an odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pushData.length; i += 2) tap.putExtra(pushData[i], pushData[i + 1]);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, tap).setup().get();
        // Idles after setup so any routing that the intent extras post to the looper has already
        // run when the caller looks.
        idle();
        return activity;
    }

    static Intent next(Activity a, Class<?> screen) {
        // Takes the next started intent off the shadow's queue, so successive calls see different
        // intents; if nothing was started, getComponent fails with a NullPointerException.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The one fragment of the container that is shown. */
    static Fragment shown(BottomNavigationActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments placed in main_container count, so dialogs and other fragments are
            // ignored.
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.main_container) {
                // A second visible fragment fails the test here; if none is visible, the method
                // returns null.
                assertNull(visible);
                visible = f;
            }
        }
        return visible;
    }
}
