package com.draranor.majdapp.checkout;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OrderDetails;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: see an order from the order history: items, totals, payment, address or branch. */
@RunWith(RobolectricTestRunner.class)
public class SeeOrderTest {

    private Application app;
    private String mobile;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        mobile = signInNewMember(app);
    }

    @After
    public void declineAgain() {
        TestServer.server().setPaymentsApproved(false);
    }

    @Test
    public void aDeliveredCashOrderShowsItsItemsTotalsPaymentAndAddress() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        saveRecentAddress(app, DELIVERY_BRAND, "Home", "King Fahd Rd 12");
        CheckoutActivity a = openCheckout(checkoutIntent(app, menu, branches,
                deliveryOrder(app, menu, line(menu, "p102", 2, null), line(menu, "p201", 1, null))));
        a.findViewById(R.id.recentAddressCB).performClick();
        a.findViewById(R.id.codpaymentCB).performClick();
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();
        awaitDialog(before);
        String id = (String) ordersOf(mobile).get(0).get("_id");

        OrderDetails d = openFromHistory(app, id);
        assertEquals(d.getText(R.string.IDLabel) + " : " + id, text(d, R.id.orderIDTV));
        assertEquals(d.getString(R.string.newLable), text(d, R.id.orderStatusTV));
        assertEquals(2, shownLines(d, R.id.orderItemsRV));
        assertEquals("44.2", text(d, R.id.subTotalTV));
        assertEquals("(+)10", text(d, R.id.orderDeliveryTV));
        assertEquals("62.0 " + d.getText(R.string.SAR), text(d, R.id.totalTV));
        assertEquals(d.getText(R.string.cod).toString(), text(d, R.id.paymentTypeCB));
        assertEquals(d.getText(R.string.homedelivery).toString(), text(d, R.id.deliveryTypeTV));
        assertEquals("Home", text(d, R.id.deliveryAddressCB));
        assertEquals("King Fahd Rd 12", text(d, R.id.deliveryAddressNote));
        assertEquals(View.VISIBLE, d.findViewById(R.id.cancleOrder_btn).getVisibility());
    }

    @Test
    public void aPickupOrderPaidOnlineShowsItsBranch() throws Exception {
        // test only: the payment page approves
        TestServer.server().setPaymentsApproved(true);
        CheckoutActivity a = OnlinePaymentTest.webPageCart(app);
        a.findViewById(R.id.onlinePaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        List<Dialog> before = dialogsNow();
        OnlinePaymentTest.payOnThePage(a, "41.4");
        awaitDialog(before);
        Map<String, Object> order = ordersOf(mobile).get(0);
        String branchName = (String) ((Map<?, ?>) ((Map<?, ?>) order.get("brandObject")).get("branchObject")).get("branchName");

        OrderDetails d = openFromHistory(app, (String) order.get("_id"));
        assertEquals(d.getText(R.string.PayedOnline).toString(), text(d, R.id.paymentTypeCB));
        assertEquals(d.getText(R.string.pickupfrombranch).toString(), text(d, R.id.deliveryTypeTV));
        assertEquals(branchName, text(d, R.id.deliveryAddressCB));
        assertEquals("(-)4.6", text(d, R.id.orderDiscountTV));
        assertEquals("41.4 " + d.getText(R.string.SAR), text(d, R.id.totalTV));

        // the branch's place, with its name
        d.findViewById(R.id.recentAddressLayout).performClick();
        Dialog place = ShadowDialog.getLatestDialog();
        assertTrue(place.isShowing());
        assertEquals(branchName + " ", message(place));
    }
}
