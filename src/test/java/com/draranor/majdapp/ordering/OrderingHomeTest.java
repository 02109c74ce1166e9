/*
 * Tests the ordering home screen against TestServer. One test checks the brand list, with each
 * card's logo compared pixel by pixel against the placeholder, and that tapping a brand starts
 * OurMenu with that brand. The other posts an order straight to the server and then opens the
 * screen with finishOrdering so that it lists the member's orders. Lists load asynchronously, so
 * every check waits on the adapter count first.
 */
package com.draranor.majdapp.ordering;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.draranor.majdapp.ordering.OrderingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderingHomeTest {

    /**
     * JUnit makes a new instance for each test, so start() runs before every test.
     */
    private final Application app = start();

    private RecyclerView loaded(Intent intent, int list) {
        // Builds and sets up the activity, then waits for the given list to get rows, since brands
        // and orders arrive asynchronously.
        RecyclerView rv = Robolectric.buildActivity(OrderingBNavigationActivity.class, intent).setup().get().findViewById(list);
        TestServer.await(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** The centre pixel of a card's logo, once the served picture has replaced the placeholder. */
    private static int logoColour(RecyclerView list, int position) {
        ImageView logo = row(list, position).findViewById(R.id.brandImgIV);
        // The placeholder's centre pixel is taken the same way, so the wait ends once a different,
        // served picture has been drawn.
        int placeholder = centre(logo.getContext().getDrawable(R.drawable.ic_logo_primary));
        TestServer.await(() -> centre(logo.getDrawable()) != placeholder);
        return centre(logo.getDrawable());
    }

    private static int centre(Drawable d) {
        // Assumes a BitmapDrawable; any other drawable type throws ClassCastException here.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickingABrandOpensItsMenu() throws Exception {
        RecyclerView list = loaded(new Intent(), R.id.orderingBrandsRV);
        JSONArray served = brands(app);
        assertEquals(served.length(), list.getAdapter().getItemCount());
        // Comparing two cards catches one picture being reused on every row.
        assertNotEquals("each brand's card shows its own picture", logoColour(list, 0), logoColour(list, 1));
        int i = 0;
        while (!served.getJSONObject(i).getString("ID").equals(BAYAZ)) i++;
        // The double-tap guard would otherwise swallow a click that came right after the screen
        // opened.
        passTime();
        row(list, i).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OurMenu.class.getName(), next.getComponent().getClassName());
        // OurMenu gets the brand as a JSON string under mObject, plus its display name.
        assertEquals(BAYAZ, new JSONObject(next.getStringExtra("mObject")).getString("ID"));
        assertEquals("Bayaz", next.getStringExtra("selectedBrandName"));
    }

    @Test
    public void afterAnOrderItShowsYourOrders() throws Exception {
        JSONObject order = new JSONObject().put("brandID", BAYAZ).put("orderType", 1).put("orderNetPrice", "19")
                .put("customer", new JSONObject().put("customerMobile", "0500000001").put("customerID", "100001"))
                .put("brandObject", new JSONObject().put("branchObject", new JSONObject().put("branchID", "501")))
                .put("products", new JSONArray().put(new JSONObject().put("ProductID", "p102").put("Name", "Labneh Plate")
                        .put("Quantity", "1").put("NetPrice", "19")))
                .put("orderpayment", new JSONArray().put(new JSONObject().put("PaymentID", 5)));
        // neworder returns the new order's id in Value.
        String id = post(app, "neworder", order).getString("Value");

        // With finishOrdering set, the screen shows the member's orders list instead of waiting on
        // brands only.
        RecyclerView orders = loaded(new Intent().putExtra("finishOrdering", true), R.id.orderingOrdersRV);
        assertEquals(View.VISIBLE, orders.getVisibility());
        View newest = row(orders, 0);
        // For this order the row's orderBrand field shows the product name.
        assertEquals("Labneh Plate", ((TextView) newest.findViewById(R.id.orderBrand)).getText().toString());
        // The order id text ends with the server's id, so a prefix before it is allowed.
        assertTrue(((TextView) newest.findViewById(R.id.orderID)).getText().toString().endsWith(id));
        assertEquals(app.getString(R.string.newLable), ((TextView) newest.findViewById(R.id.orderStatus)).getText().toString());
    }
}
