/*
 * Tests the branch detail screen, reached by walking from the brand grid through the brand page
 * and branch list, and compares what it shows with the JSON the test server returns for the same
 * brand. The first test checks the labels, the hours panel, the map marker, the favourite heart,
 * and the dial, mail and navigation intents. The second test rewrites the branch-list intent's
 * extras before any screen is built, so it can check a closed branch of a brand with no foursquare
 * entry.
 */
package com.draranor.majdapp.brands;

import android.content.Intent;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.*;
import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BranchesDetailsTest extends BrandsTestSupport {

    @Test
    public void showsTheBranchWithItsHoursContactsAndMap() throws Exception {
        // Expected values come from a separate server request, not from the screen's intent, so
        // any loss of data between the list and the details screens shows up as a mismatch.
        JSONObject bayaz = brand("Bayaz"), content = bayaz.getJSONObject("Content");
        JSONObject branch = bayaz.getJSONArray("Branches").getJSONObject(0);
        BranchesDetails screen = details(branchesIntent("Bayaz"));
        assertEquals(branch.getString("BranchTitle"), text(screen, R.id.branchNameTV));
        assertEquals(branch.getString("Name"), text(screen, R.id.brandNameTV));
        assertEquals(branch.getString("Address"), text(screen, R.id.addressStringTV));
        // Only the unit suffix is checked, because the distance figure depends on the device
        // location.
        assertTrue(text(screen, R.id.distancelabel).endsWith(app.getString(R.string.KMLabel)));
        assertEquals(content.getString("hotline"), text(screen, R.id.contactNumberTV));
        boolean open = branch.getJSONObject("OpeningHours").getJSONObject("Today").getBoolean("Open");
        // Today's Open flag picks the expected label, so the assertion holds whether the served
        // branch is open or closed.
        assertEquals(app.getText(open ? R.string.OpenNow : R.string.ClosedNow).toString(), text(screen, R.id.openNowTV));

        RecyclerView week = screen.findViewById(R.id.weekdaysRV);
        // One row per weekday.
        assertEquals(7, count(week));
        // The hours panel starts hidden, and tapping the image must reveal it.
        assertEquals(View.GONE, vis(screen, R.id.hoursView));
        screen.findViewById(R.id.showHoursImage).performClick();
        assertEquals(View.VISIBLE, vis(screen, R.id.hoursView));
        // The (?s) flag lets the dots span line breaks. The row passes if any "h:mm AM - h:mm PM"
        // range appears in it, for example "9:00 AM - 11:30 PM".
        assertTrue(text(row(week, 0), R.id.weekdayHoursTV).matches("(?s).*\\d{1,2}:\\d\\d [AP]M - \\d{1,2}:\\d\\d [AP]M.*"));

        // A one-element array lets the callback store the map, because a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.g_map)).getMapAsync(m -> map[0] = m);
        // Both the map callback and the marker creation happen asynchronously, so the test waits
        // for the map and at least one marker before counting markers.
        TestServer.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(branch.getString("BranchTitle"), map[0].getMarkers().get(0).getTitle());

        screen.findViewById(R.id.heartImage).performClick();
        assertEquals(R.drawable.ic_heart_filled, shadowOf(((ImageView) screen.findViewById(R.id.heartImage)).getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.contactNumberTV).performClick();
        Intent dial = started(screen, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the hotline with spaces removed, so "12 34" is expected as "1234".
        assertEquals(content.getString("hotline").replaceAll(" ", ""), dial.getData().getSchemeSpecificPart());
        screen.findViewById(R.id.emailTV).performClick();
        // The mail action is wrapped in a chooser, so the address is read from the intent nested
        // under EXTRA_INTENT.
        Intent mail = started(screen, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content.getString("email"), mail.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.locationView).performClick();
        // A single tap on the location area only shows a hint toast and starts nothing. The
        // separate navigation button is what launches the geo: intent.
        assertEquals(app.getString(R.string.doubletaptoStartNavigation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.startNavigationBtn).performClick();
        assertTrue(started(screen, null).getDataString().startsWith("geo:"));
    }

    @Test
    public void aClosedBranchOfABrandWithoutFoursquareStillShowsTheEmail() throws Exception {
        // The extras are parsed, edited and written back before details() builds the branch list,
        // so every later screen sees a brand without foursquare whose first branch is closed
        // today.
        Intent intent = branchesIntent("Bayaz");
        JSONObject content = new JSONObject(intent.getStringExtra("contentJSON"));
        content.remove("foursquare");
        JSONArray branches = new JSONArray(intent.getStringExtra("branchesJSON"));
        branches.getJSONObject(0).getJSONObject("OpeningHours").getJSONObject("Today").put("Open", false);
        BranchesDetails screen = details(intent.putExtra("contentJSON", content.toString()).putExtra("branchesJSON", branches.toString()));
        assertEquals(content.getString("email"), text(screen, R.id.emailTV));
        assertEquals(app.getString(R.string.ClosedNow), text(screen, R.id.openNowTV));
        // For a closed branch, the line with today's hours is hidden.
        assertEquals(View.GONE, vis(screen, R.id.openNowHoursTV));
    }
}
