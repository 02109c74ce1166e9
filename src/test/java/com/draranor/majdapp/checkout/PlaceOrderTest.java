package com.draranor.majdapp.checkout;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: place an order paying cash on delivery or at the branch. */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest {

    private Application app;
    private String mobile;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        mobile = signInNewMember(app);
    }

    @Test
    public void cashOnDeliveryIsStoredAndTheSuccessDialogLeadsToYourOrders() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        saveRecentAddress(app, DELIVERY_BRAND, "Home", "King Fahd Rd 12");
        CheckoutActivity a = openCheckout(checkoutIntent(app, menu, branches,
                deliveryOrder(app, menu, line(menu, "p102", 2, "no zaatar"), line(menu, "p201", 1, null))));

        a.findViewById(R.id.recentAddressCB).performClick();
        a.findViewById(R.id.codpaymentCB).performClick();
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();
        Dialog done = awaitDialog(before);

        List<Map<String, Object>> orders = ordersOf(mobile);
        assertEquals(1, orders.size());
        Map<String, Object> order = orders.get(0);
        assertEquals("Your order #" + order.get("_id") + " was received", message(done));
        assertEquals(0, ((Number) order.get("orderType")).intValue());
        assertEquals("62.0", order.get("orderNetPrice"));
        assertEquals("7.8", order.get("orderTax"));
        assertEquals("15", order.get("orderTaxPercentage"));
        assertEquals("10", order.get("orderDeliveryCharges"));
        List<?> pays = (List<?>) order.get("orderpayment");
        assertEquals(1, pays.size());
        assertEquals(1, ((Number) ((Map<?, ?>) pays.get(0)).get("PaymentID")).intValue());
        List<?> products = (List<?>) order.get("products");
        assertEquals(2, products.size());
        assertEquals("no zaatar", ((Map<?, ?>) products.get(0)).get("Note"));
        Map<?, ?> customer = (Map<?, ?>) order.get("customer");
        Map<?, ?> address = (Map<?, ?>) customer.get("customerAddress");
        assertEquals("0", address.get("branchAddress"));
        assertEquals("King Fahd Rd 12", address.get("Address"));
        // the device address came from the server (HelperClass.getDeviceIP)
        assertEquals("127.0.0.1", ((Map<?, ?>) order.get("orderingDevice")).get("DeviceIP"));

        tapPositive(done);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderingBNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("finishOrdering", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void payAtTheBranchIsStoredForThePickupBranch() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        CheckoutActivity a = openCheckout(checkoutIntent(app, menu, branches,
                pickupOrder(app, menu, branches, 0, line(menu, "p102", 1, null))));
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.pickUpFromBranchCB)).isChecked());
        // no delivery charge for pickup: 19
        assertEquals("19.0 " + a.getText(R.string.SAR), text(a, R.id.totalTV));

        a.findViewById(R.id.branchpaymentCB).performClick();
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();
        awaitDialog(before);

        List<Map<String, Object>> orders = ordersOf(mobile);
        assertEquals(1, orders.size());
        Map<String, Object> order = orders.get(0);
        assertEquals(1, ((Number) order.get("orderType")).intValue());
        assertEquals("19.0", order.get("orderNetPrice"));
        Map<?, ?> branch = (Map<?, ?>) ((Map<?, ?>) order.get("brandObject")).get("branchObject");
        assertEquals(branches.get(0).ID, branch.get("branchID"));
        assertEquals("1", ((Map<?, ?>) ((Map<?, ?>) order.get("customer")).get("customerAddress")).get("branchAddress"));
        List<?> pays = (List<?>) order.get("orderpayment");
        assertEquals(1, pays.size());
        assertEquals(5, ((Number) ((Map<?, ?>) pays.get(0)).get("PaymentID")).intValue());
    }

    @Test
    public void aDeliveryOrderWithoutAnAddressIsRefused() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        CheckoutActivity a = openCheckout(checkoutIntent(app, menu, branches,
                deliveryOrder(app, menu, line(menu, "p102", 1, null))));

        a.findViewById(R.id.codpaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        TestServer.await(() -> !progressShowing());

        assertEquals(a.getText(R.string.pleaseSelectDeliveryAddress).toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(ordersOf(mobile).isEmpty());
        assertFalse(a.isFinishing());
    }
}
