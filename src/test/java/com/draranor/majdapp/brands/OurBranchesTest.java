/*
 * Tests the branch list and its map. Each served branch must get a row and a marker, in the same
 * order, and a status dot coloured from today's Open flag. Tapping a card moves the camera to that
 * branch at zoom 16, and the row icons start navigation and the details screen. Two tests edit the
 * branches JSON in the intent first: one gives a branch a zero position, the other drops a field
 * so that the list fails to parse.
 */
package com.draranor.majdapp.brands;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;
import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class OurBranchesTest extends BrandsTestSupport {

    static GoogleMap mapOf(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // The map arrives through an asynchronous callback, so this waits for it before returning.
        TestServer.await(() -> map[0] != null);
        return map[0];
    }

    static LatLng at(JSONObject branch) throws Exception {
        // The coordinates may be numbers or numeric strings such as "0"; getDouble accepts both.
        return new LatLng(branch.getDouble("Latitude"), branch.getDouble("Longitude"));
    }

    static void tapAndAwaitZoom(View row, GoogleMap map) {
        row.findViewById(R.id.cardlayout_ourBrands).performClick();
        // Waits for a camera update that carries a zoom, which the card tap produces after the
        // camera was first fitted to bounds at load.
        TestServer.await(() -> map.getLastCameraUpdate() != null && map.getLastCameraUpdate().getZoom() != null);
    }

    @Test
    public void listsTheBranchesWithOneMarkerEachAndOpensATappedOne() throws Exception {
        JSONArray served = brand("Bayaz").getJSONArray("Branches");
        OurBranches screen = start(OurBranches.class, branchesIntent("Bayaz"));
        RecyclerView list = list(screen);
        assertEquals(served.length(), count(list));
        GoogleMap map = mapOf(screen.findViewById(R.id.mapView));
        // Waits until at least one marker per branch exists. The exact equality on the next line
        // then catches extra markers.
        TestServer.await(() -> map.getMarkers().size() >= served.length());
        assertEquals(served.length(), map.getMarkers().size());
        for (int i = 0; i < served.length(); i++) {
            JSONObject b = served.getJSONObject(i);
            assertEquals(b.getString("BranchTitle"), map.getMarkers().get(i).getTitle());
            assertEquals(b.getString("BranchTitle"), text(row(list, i), R.id.OurBrandnameTV));
            boolean open = b.getJSONObject("OpeningHours").getJSONObject("Today").getBoolean("Open");
            // The status dot is a plain colour drawable: Green when open today, Red otherwise.
            assertEquals(ContextCompat.getColor(app, open ? R.color.Green : R.color.Red),
                    ((ColorDrawable) ((ImageView) row(list, i).findViewById(R.id.statusIV)).getDrawable()).getColor());
        }
        assertNotNull(map.getLastCameraUpdate().getBounds());
        // Only the suffix is checked, because the distance depends on the device location.
        assertTrue(text(row(list, 1), R.id.branchDistanceTV).endsWith(app.getString(R.string.KMAway)));

        JSONObject second = served.getJSONObject(1);
        tapAndAwaitZoom(row(list, 1), map);
        assertEquals(at(second), map.getLastCameraUpdate().getTarget());
        // The 0.001 tolerance absorbs float rounding of the expected zoom of 16.
        assertEquals(16f, map.getLastCameraUpdate().getZoom(), 0.001);

        row(list, 1).findViewById(R.id.navigationIV).performClick();
        // The navigation URI starts with "geo:" followed by the second branch's latitude as Java
        // prints the double.
        assertTrue(started(screen, null).getDataString().startsWith("geo:" + second.getDouble("Latitude")));
        row(list, 1).findViewById(R.id.detailsIV).performClick();
        // The details screen receives the branch as a serializable extra.
        assertNotNull(started(screen, BranchesDetails.class).getSerializableExtra("branchDetail"));
    }

    @Test
    public void aCardTapUsesItsOwnBranchEvenWhenTheLastDrawnHasNoPosition() throws Exception {
        Intent intent = branchesIntent("Bayaz");
        JSONArray branches = new JSONArray(intent.getStringExtra("branchesJSON"));
        // Gives the second branch a position of "0","0" before the list is built.
        branches.getJSONObject(1).put("Latitude", "0").put("Longitude", "0");
        OurBranches screen = start(OurBranches.class, intent.putExtra("branchesJSON", branches.toString()));
        RecyclerView list = list(screen);
        // Laying out row 1 binds the second, zero-position branch last, before the first card is
        // tapped. The camera must still move to the first branch's own position.
        row(list, 1);
        GoogleMap map = mapOf(screen.findViewById(R.id.mapView));
        tapAndAwaitZoom(row(list, 0), map);
        assertEquals(at(branches.getJSONObject(0)), map.getLastCameraUpdate().getTarget());
    }

    @Test
    public void aBrokenBranchListIsNotRepeatedAndAsksForAReload() throws Exception {
        Intent intent = branchesIntent("Bayaz");
        JSONArray branches = new JSONArray(intent.getStringExtra("branchesJSON"));
        // Without "Address" the second branch fails to parse. The list must keep just the first
        // branch, not a repeated entry, and show the reload toast.
        branches.getJSONObject(1).remove("Address");
        OurBranches screen = start(OurBranches.class, intent.putExtra("branchesJSON", branches.toString()));
        assertEquals(1, count(list(screen)));
        assertEquals(app.getString(R.string.pleaseReloadthisPage), ShadowToast.getTextOfLatestToast());
        // Drains main-thread work queued after the failure, so anything posted then runs inside
        // this test.
        idle();
    }
}
