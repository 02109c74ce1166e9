package com.draranor.majdapp.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.Activities.BrandsPromotions;
import com.draranor.majdapp.Activities.OurBrands;
import com.draranor.majdapp.Activities.ReservationVC;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Fragments.Dashboard;
import com.draranor.majdapp.Model.ReservationsObject;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overview: the member's card, the settings it stores, the brand strip and the entries. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void overviewStoresSettingsAndOpensItsEntries() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject profile = HomeTestSupport.signIn(ctx);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        Dashboard dashboard = (Dashboard) HomeTabsTest.shown(activity);
        SharedPreferences sp = ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);

        // Name shown, card details hidden until asked for.
        assertTrue(((TextView) activity.findViewById(R.id.home_memberNameTV)).getText().toString().contains(profile.getString("FullName")));
        assertEquals(View.GONE, activity.findViewById(R.id.home_accountDetailsLayout).getVisibility());
        HomeTestSupport.click(activity, R.id.home_toggleDetailsTV);
        assertTrue(dashboard.accountDetailsVisible);
        assertTrue(((TextView) activity.findViewById(R.id.home_cardNumberTV)).getText().toString().contains(profile.getString("CardNo")));

        // The app settings from the server are stored for the reservation and contact-us screens.
        TestServer.await(() -> sp.contains("externalSurveyLinkString"));
        ReservationsObject[] brands = new Gson().fromJson(sp.getString("externalSurveyLinkString", ""), ReservationsObject[].class);
        assertTrue(brands.length > 0);
        assertFalse(sp.getString("contactus_email", "").isEmpty());
        assertFalse(sp.getString("contactus_hotline", "").isEmpty());

        // The brand strip; tapping a brand with promotions shows them.
        RecyclerView strip = activity.findViewById(R.id.home_brandsIconsRV);
        TestServer.await(() -> strip.getAdapter().getItemCount() > 0 && strip.getChildCount() > 0);
        ViewGroup promotions = activity.findViewById(R.id.home_promotionsLayout);
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).performClick();
            HomeTestSupport.idle();
            if (promotions.getChildCount() > 0) break;
        }
        assertTrue(promotions.getChildCount() > 0);
        assertFalse(((TextView) promotions.getChildAt(0).findViewById(R.id.home_promoTitle)).getText().toString().isEmpty());

        assertOpens(activity, R.id.home_ourBrandsBtn, OurBrands.class);
        assertOpens(activity, R.id.home_promotionsBtn, BrandsPromotions.class);
        Intent reservations = assertOpens(activity, R.id.home_reservationsBtn, ReservationVC.class);
        assertFalse(reservations.getBooleanExtra("is_catering", true));
        assertFalse(reservations.getBooleanExtra("is_contactUs", true));
        assertTrue(assertOpens(activity, R.id.home_cateringBtn, ReservationVC.class).getBooleanExtra("is_catering", false));
        assertTrue(assertOpens(activity, R.id.home_contactusBtn, ReservationVC.class).getBooleanExtra("is_contactUs", false));
        assertOpens(activity, R.id.home_orderingBtn, OrderingBNavigationActivity.class);

        // The reservation screen opens on the stored list.
        Robolectric.buildActivity(ReservationVC.class, reservations).setup();
    }

    private static Intent assertOpens(BottomNavigationActivity activity, int button, Class<?> screen) {
        HomeTestSupport.click(activity, button);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
