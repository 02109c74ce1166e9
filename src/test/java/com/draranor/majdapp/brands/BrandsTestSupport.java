/*
 * Shared Robolectric base for the brand tests. Before each test it takes the application and
 * points TestServer at it. Expected data is read straight from the server with plain URL reads, so
 * assertions compare screens with what was served. Screens are driven by building activities,
 * clicking their views and collecting the intents they start. The navigation helpers chain:
 * openBrand goes through the brand grid, branchesIntent continues to the branch list, and details
 * opens the first branch. Each step starts the next activity from the intent the previous screen
 * fired, so later tests see exactly the extras the app passes along.
 */
package com.draranor.majdapp.brands;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import org.json.*;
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
public abstract class BrandsTestSupport {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any get(), which builds its URL from Config.getURL(app).
        TestServer.use(app);
    }

    JSONObject get(String query) throws Exception {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // response body as one token.
        return new JSONObject(new Scanner(new URL(Config.getURL(app) + query).openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    JSONArray brands() throws Exception {
        // The brand list is requested in English with latitude and longitude 0; brand() and
        // openBrand() search this list.
        return get("opname=getallbrands&local=en&lat=0&log=0").getJSONArray("Value");
    }

    JSONObject brand(String name) throws Exception {
        JSONArray all = brands();
        // The first brand with an equal name wins; no match fails the test with the missing name.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("Name").equals(name)) return all.getJSONObject(i);
        throw new AssertionError(name);
    }

    SharedPreferences prefs() {
        // Named preferences file that the brand tests seed and read, for example the brand cache
        // under "BrandsJSON".
        return app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
    }

    void offline() {
        // With a null active network, connectivity checks in the app report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted callbacks finish before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    static View row(RecyclerView rv, int position) {
        // Robolectric performs no layout pass on its own. Measuring and laying out at 1080 by 4000
        // px binds the rows that fit, so the view holder can be found. A row placed beyond 4000 px
        // would have no holder, and the assertion below would fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.mainRecyclerView);
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static int count(RecyclerView rv) {
        // Returns 0 while no adapter has been set yet, so waiting loops can poll before data
        // arrives.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The next activity started by a; checks its class unless screen is null. */
    static Intent started(Activity a, Class<?> screen) {
        // Starts can follow asynchronous work, so this waits first. peek leaves the intent queued;
        // get then removes it, so the next call sees the following start.
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        if (screen != null) assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    BrandDetailVC openBrand(String name) throws Exception {
        JSONArray all = brands();
        OurBrands grid = start(OurBrands.class, null);
        RecyclerView list = list(grid);
        TestServer.await(() -> count(list) == all.length());
        for (int i = 0; i < all.length(); i++) {
            // Clicks every row whose name matches. If no name matches, nothing is clicked and
            // started() below gets no intent.
            if (all.getJSONObject(i).getString("Name").equals(name)) row(list, i).findViewById(R.id._cardView).performClick();
        }
        // The grid only fires the intent; the detail activity is built here from that intent.
        return start(BrandDetailVC.class, started(grid, BrandDetailVC.class));
    }

    Intent branchesIntent(String brand) throws Exception {
        BrandDetailVC page = openBrand(brand);
        page.findViewById(R.id.viewBranchesBtn).performClick();
        return started(page, OurBranches.class);
    }

    /** The first branch's details. */
    static BranchesDetails details(Intent branches) {
        OurBranches screen = start(OurBranches.class, branches);
        // Always opens the first branch's details icon.
        row(list(screen), 0).findViewById(R.id.detailsIV).performClick();
        return start(BranchesDetails.class, started(screen, BranchesDetails.class));
    }
}
