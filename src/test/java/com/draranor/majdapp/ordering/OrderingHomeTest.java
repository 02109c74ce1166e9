package com.draranor.majdapp.ordering;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderingHomeTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        OrderingTestSupport.signIn(app);
    }

    @Test
    public void pickingABrandOpensItsMenu() throws Exception {
        OrderingBNavigationActivity home = Robolectric.buildActivity(OrderingBNavigationActivity.class).setup().get();
        RecyclerView brands = home.findViewById(R.id.orderingBrandsRV);
        TestServer.await(() -> brands.getAdapter().getItemCount() > 0);

        JSONArray served = OrderingTestSupport.post(app, "getorderbrands", new JSONObject().put("localCode", "en")).getJSONArray("Value");
        assertEquals(served.length(), brands.getAdapter().getItemCount());
        int bayaz = -1;
        for (int i = 0; i < served.length(); i++)
            if (served.getJSONObject(i).getString("ID").equals(OrderingTestSupport.BAYAZ)) bayaz = i;

        OrderingTestSupport.passTime();
        OrderingTestSupport.row(brands, bayaz).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OurMenu.class.getName(), next.getComponent().getClassName());
        assertEquals(OrderingTestSupport.BAYAZ, new JSONObject(next.getStringExtra("mObject")).getString("ID"));
        assertEquals("Bayaz", next.getStringExtra("selectedBrandName"));
    }

    @Test
    public void afterAnOrderItShowsYourOrders() throws Exception {
        JSONObject order = new JSONObject()
                .put("brandID", OrderingTestSupport.BAYAZ).put("orderType", 1).put("orderNetPrice", "19")
                .put("customer", new JSONObject().put("customerMobile", "0500000001").put("customerID", "100001"))
                .put("brandObject", new JSONObject().put("branchObject", new JSONObject().put("branchID", "501")))
                .put("products", new JSONArray().put(new JSONObject().put("ProductID", "p102").put("Name", "Labneh Plate")
                        .put("Quantity", "1").put("NetPrice", "19")))
                .put("orderpayment", new JSONArray().put(new JSONObject().put("PaymentID", 5)));
        String orderID = OrderingTestSupport.post(app, "neworder", order).getString("orderID");

        OrderingBNavigationActivity home = Robolectric.buildActivity(OrderingBNavigationActivity.class,
                new Intent().putExtra("finishOrdering", true)).setup().get();
        RecyclerView orders = home.findViewById(R.id.orderingOrdersRV);
        assertEquals(View.VISIBLE, orders.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.orderingBrandsRV).getVisibility());
        TestServer.await(() -> orders.getAdapter().getItemCount() > 0);

        View newest = OrderingTestSupport.row(orders, 0);
        assertEquals("Labneh Plate", ((TextView) newest.findViewById(R.id.orderBrand)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.orderID)).getText().toString().endsWith(orderID));
        assertEquals(app.getString(R.string.newLable), ((TextView) newest.findViewById(R.id.orderStatus)).getText().toString());
    }
}
