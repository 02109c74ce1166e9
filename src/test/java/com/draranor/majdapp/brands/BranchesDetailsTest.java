package com.draranor.majdapp.brands;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Activities.BranchesDetails;
import com.draranor.majdapp.Activities.OurBranches;
import com.draranor.majdapp.Model.OurBranche;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.draranor.majdapp.brands.BrandsTestSupport.awaitStarted;
import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5 of issue 8: a branch's details (BranchesDetails). */
@RunWith(RobolectricTestRunner.class)
public class BranchesDetailsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
    }

    static String text(BranchesDetails screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBranchWithItsHoursContactsAndMap() throws Exception {
        JSONObject bayaz = BrandsTestSupport.serverBrand(app, "Bayaz");
        JSONObject branch = bayaz.getJSONArray("Branches").getJSONObject(0);
        OurBranches branches = Robolectric.buildActivity(OurBranches.class, OurBranchesTest.branchesIntent("Bayaz")).setup().get();
        row(branches.findViewById(R.id.mainRecyclerView), 0).findViewById(R.id.detailsIV).performClick();
        Intent open = awaitStarted(branches);

        BranchesDetails screen = Robolectric.buildActivity(BranchesDetails.class, open).setup().get();
        assertEquals(branch.getString("BranchTitle"), text(screen, R.id.branchNameTV));
        assertEquals(branch.getString("Name"), text(screen, R.id.brandNameTV));
        assertEquals(branch.getString("Address"), text(screen, R.id.addressStringTV));
        assertTrue(text(screen, R.id.distancelabel).endsWith(app.getText(R.string.KMLabel).toString()));
        assertEquals(bayaz.getJSONObject("Content").getString("hotline"), text(screen, R.id.contactNumberTV));
        assertEquals(bayaz.getJSONObject("Content").getString("email"), text(screen, R.id.emailTV));
        boolean open_ = branch.getJSONObject("OpeningHours").getJSONObject("Today").getBoolean("Open");
        assertEquals(app.getText(open_ ? R.string.OpenNow : R.string.ClosedNow).toString(), text(screen, R.id.openNowTV));

        // the week's hours, in 12 h form, shown by the hours toggle
        RecyclerView week = screen.findViewById(R.id.weekdaysRV);
        assertEquals(7, count(week));
        assertEquals(View.GONE, screen.findViewById(R.id.hoursView).getVisibility());
        screen.findViewById(R.id.showHoursImage).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hoursView).getVisibility());
        String hours = ((TextView) row(week, 0).findViewById(R.id.weekdayHoursTV)).getText().toString();
        assertTrue(hours, hours.matches("(?s).*\\d{1,2}:\\d\\d [AP]M - \\d{1,2}:\\d\\d [AP]M.*"));

        // the map marker carries the branch's name
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.g_map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        TestServer.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(branch.getString("BranchTitle"), map[0].getMarkers().get(0).getTitle());

        // heart toggles locally
        screen.findViewById(R.id.heartImage).performClick();
        assertEquals(R.drawable.ic_heart_filled, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.heartImage)).getDrawable()).getCreatedFromResId());

        // phone dials, e-mail writes
        screen.findViewById(R.id.contactNumberTV).performClick();
        Intent dial = awaitStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(bayaz.getJSONObject("Content").getString("hotline").replaceAll(" ", ""), dial.getData().getSchemeSpecificPart());
        screen.findViewById(R.id.emailTV).performClick();
        Intent mail = awaitStarted(screen);
        Intent mailto = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(bayaz.getJSONObject("Content").getString("email"), mailto.getData().getSchemeSpecificPart());

        // one tap on the map only hints, a second one opens directions
        screen.findViewById(R.id.locationView).performClick();
        assertEquals(app.getText(R.string.doubletaptoStartNavigation).toString(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.startNavigationBtn).performClick();
        Intent directions = awaitStarted(screen);
        assertTrue(directions.getDataString().startsWith("geo:"));
    }

    @Test
    public void theEmailShowsEvenWhenTheBrandHasNoFoursquare() throws Exception {
        JSONObject bayaz = BrandsTestSupport.serverBrand(app, "Bayaz");
        JSONObject content = new JSONObject(bayaz.getJSONObject("Content").toString());
        content.remove("foursquare");
        JSONObject b = bayaz.getJSONArray("Branches").getJSONObject(0);
        OurBranche branche = new OurBranche(content.toString(), b.getString("ID"), b.getString("Name"), b.getString("BranchTitle"),
                b.getString("Address"), b.getString("Img"), b.getString("PointsConversion"), b.getString("Latitude"),
                b.getString("Longitude"), b.getString("Distance"), false, b.getString("OpeningHours"));

        BranchesDetails screen = Robolectric.buildActivity(BranchesDetails.class,
                new Intent(app, BranchesDetails.class).putExtra("branchDetail", branche).putExtra("dist", "3.2")).setup().get();
        assertEquals(content.getString("email"), text(screen, R.id.emailTV));
        assertEquals(app.getText(R.string.ClosedNow).toString(), text(screen, R.id.openNowTV));
        assertEquals(View.GONE, screen.findViewById(R.id.openNowHoursTV).getVisibility());
    }
}
