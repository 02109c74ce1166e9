/*
 * Drives the home screen, BottomNavigationActivity, after a simulated GPS fix. It checks the
 * member header, the app settings and position the screen saves to preferences, the promotions
 * behind the brand strip, and where each of the six entry buttons leads. It relies on
 * HomeTestSupport's ctx, profile, prefs, get, click, idle and next, and on TestServer.await for
 * the asynchronous steps.
 */
package com.draranor.majdapp.home;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The overview: the member's card, the settings and position it stores, the brand strip and the entries. */
public class DashboardTest extends HomeTestSupport {

    @Test
    public void overviewStoresSettingsAndOpensItsEntries() throws Exception {
        // The GPS provider is enabled and the fix is set before home builds the screen, so the
        // stored position can be compared below to within 1e-6.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.7136);
        here.setLongitude(46.6753);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        BottomNavigationActivity activity = home();

        assertTrue(text(activity, R.id.home_memberNameTV).contains(profile.getString("FullName")));
        // The account details start hidden, and the toggle shows them.
        assertEquals(View.GONE, activity.findViewById(R.id.home_accountDetailsLayout).getVisibility());
        click(activity, R.id.home_toggleDetailsTV);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_accountDetailsLayout).getVisibility());
        assertTrue(text(activity, R.id.home_cardNumberTV).contains(profile.getString("CardNo")));

        // Settings are fetched straight from the server to compare against what the screen stored.
        JSONObject settings = get("opname=getappsettings&local=en").getJSONObject("Value");
        // The settings arrive asynchronously, so the test waits for the first key before reading
        // any of them.
        TestServer.await(() -> prefs().contains("externalSurveyLinkString"));
        // The ReservationBrands array is expected as JSON text under externalSurveyLinkString.
        assertEquals(settings.getJSONArray("ReservationBrands").toString(), prefs().getString("externalSurveyLinkString", ""));
        assertEquals(settings.getString("ContactEmail"), prefs().getString("contactus_email", ""));
        assertEquals(settings.getString("Hotline"), prefs().getString("contactus_hotline", ""));
        assertEquals(24.7136, Double.parseDouble(prefs().getString("lat", "0")), 1e-6);
        assertEquals(46.6753, Double.parseDouble(prefs().getString("lng", "0")), 1e-6);

        RecyclerView strip = activity.findViewById(R.id.home_brandsIconsRV);
        // Waits for both adapter items and attached child views, since tapping needs the views.
        TestServer.await(() -> strip.getAdapter().getItemCount() > 0 && strip.getChildCount() > 0);
        ViewGroup promotions = activity.findViewById(R.id.home_promotionsLayout);
        // Taps the strip icons in order until one fills the promotions layout; if none does,
        // getChildAt(0) returns null and the check after the loop throws.
        for (int i = 0; i < strip.getChildCount() && promotions.getChildCount() == 0; i++) {
            strip.getChildAt(i).performClick();
            idle();
        }
        assertFalse(((TextView) promotions.getChildAt(0).findViewById(R.id.home_promoTitle)).getText().toString().isEmpty());

        opens(activity, R.id.home_ourBrandsBtn, OurBrands.class);
        opens(activity, R.id.home_promotionsBtn, BrandsPromotions.class);
        opens(activity, R.id.home_orderingBtn, OrderingBNavigationActivity.class);
        Intent reservations = opens(activity, R.id.home_reservationsBtn, ReservationVC.class);
        // The defaults here are true, so a missing extra fails the check; the catering and
        // contact-us checks below use false defaults for the same reason.
        assertFalse(reservations.getBooleanExtra("is_catering", true) || reservations.getBooleanExtra("is_contactUs", true));
        assertTrue(opens(activity, R.id.home_cateringBtn, ReservationVC.class).getBooleanExtra("is_catering", false));
        assertTrue(opens(activity, R.id.home_contactusBtn, ReservationVC.class).getBooleanExtra("is_contactUs", false));
    }

    /**
     * Clicks the button and returns the intent that next yields for the expected screen.
     */
    private static Intent opens(BottomNavigationActivity activity, int button, Class<?> screen) {
        click(activity, button);
        return next(activity, screen);
    }
}
