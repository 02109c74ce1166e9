package com.draranor.majdapp.brands;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Activities.BranchesDetails;
import com.draranor.majdapp.Activities.BrandDetailVC;
import com.draranor.majdapp.Activities.OurBranches;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.draranor.majdapp.brands.BrandsTestSupport.awaitStarted;
import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4 of issue 8: a brand's branches in a list and on the map (OurBranches). */
@RunWith(RobolectricTestRunner.class)
public class OurBranchesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
    }

    /** The branches screen as BrandDetailVC opens it. */
    static Intent branchesIntent(String brand) throws Exception {
        BrandDetailVC page = BrandDetailTest.openBrand(brand);
        page.findViewById(R.id.viewBranchesBtn).performClick();
        return awaitStarted(page);
    }

    static GoogleMap mapOf(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        TestServer.await(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void listsTheBranchesWithAMarkerEachAndMovesTheMapToATappedOne() throws Exception {
        JSONArray served = BrandsTestSupport.serverBrand(app, "Bayaz").getJSONArray("Branches");
        OurBranches screen = Robolectric.buildActivity(OurBranches.class, branchesIntent("Bayaz")).setup().get();
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        assertEquals(served.length(), count(list));

        GoogleMap map = mapOf(screen.findViewById(R.id.mapView));
        TestServer.await(() -> map.getMarkers().size() == served.length());
        List<Marker> markers = map.getMarkers();
        for (int i = 0; i < served.length(); i++) {
            assertEquals(served.getJSONObject(i).getString("BranchTitle"), markers.get(i).getTitle());
        }
        assertNotNull("camera fitted to the branches", map.getLastCameraUpdate().getBounds());

        for (int i = 0; i < served.length(); i++) {
            boolean open = served.getJSONObject(i).getJSONObject("OpeningHours").getJSONObject("Today").getBoolean("Open");
            int shown = ((ColorDrawable) ((ImageView) row(list, i).findViewById(R.id.statusIV)).getDrawable()).getColor();
            assertEquals(ContextCompat.getColor(app, open ? R.color.Green : R.color.Red), shown);
        }

        View second = row(list, 1);
        JSONObject branch = served.getJSONObject(1);
        assertEquals(branch.getString("BranchTitle"), ((TextView) second.findViewById(R.id.OurBrandnameTV)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.branchDistanceTV)).getText().toString().endsWith(app.getText(R.string.KMAway).toString()));

        second.findViewById(R.id.cardlayout_ourBrands).performClick();
        TestServer.await(() -> map.getLastCameraUpdate().getZoom() != null);
        CameraUpdate moved = map.getLastCameraUpdate();
        assertEquals(new LatLng(branch.getDouble("Latitude"), branch.getDouble("Longitude")), moved.getTarget());
        assertEquals(16f, moved.getZoom(), 0.001);

        second.findViewById(R.id.navigationIV).performClick();
        Intent directions = awaitStarted(screen);
        assertTrue(directions.getDataString().startsWith("geo:" + branch.getDouble("Latitude")));

        second.findViewById(R.id.detailsIV).performClick();
        Intent details = awaitStarted(screen);
        assertEquals(BranchesDetails.class.getName(), details.getComponent().getClassName());
        assertNotNull(details.getSerializableExtra("branchDetail"));
    }

    @Test
    public void aCardTapUsesItsOwnBranchEvenWhenTheLastDrawnHasNoPosition() throws Exception {
        Intent intent = branchesIntent("Bayaz");
        JSONArray branches = new JSONArray(intent.getStringExtra("branchesJSON"));
        branches.getJSONObject(1).put("Latitude", "0").put("Longitude", "0");
        intent.putExtra("branchesJSON", branches.toString());

        OurBranches screen = Robolectric.buildActivity(OurBranches.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        row(list, 1);
        GoogleMap map = mapOf(screen.findViewById(R.id.mapView));
        row(list, 0).findViewById(R.id.cardlayout_ourBrands).performClick();
        TestServer.await(() -> map.getLastCameraUpdate() != null && map.getLastCameraUpdate().getZoom() != null);
        JSONObject first = branches.getJSONObject(0);
        assertEquals(new LatLng(first.getDouble("Latitude"), first.getDouble("Longitude")), map.getLastCameraUpdate().getTarget());
    }

    @Test
    public void aBrokenBranchListIsNotRepeatedAndAsksForAReload() throws Exception {
        Intent intent = branchesIntent("Bayaz");
        JSONArray branches = new JSONArray(intent.getStringExtra("branchesJSON"));
        branches.getJSONObject(1).remove("Address");
        intent.putExtra("branchesJSON", branches.toString());

        OurBranches screen = Robolectric.buildActivity(OurBranches.class, intent).setup().get();
        assertEquals(1, count((RecyclerView) screen.findViewById(R.id.mainRecyclerView)));
        assertEquals(app.getText(R.string.pleaseReloadthisPage).toString(), ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
