package com.draranor.majdapp.checkout;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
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

/** Job 3: pay part or all of an order with loyalty points (10 points = 1 SAR on the server). */
@RunWith(RobolectricTestRunner.class)
public class PointsPaymentTest {

    private Application app;
    private String mobile;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        mobile = signInNewMember(app);
    }

    /** 12 x 2 + 22 = 46, less 10%: 41.4 SAR to pay, picked up and paid at the branch. */
    private CheckoutActivity pickupCart() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, PICKUP_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, PICKUP_BRAND);
        return openCheckout(checkoutIntent(app, menu, branches,
                pickupOrder(app, menu, branches, 0, line(menu, "p301", 2, null), line(menu, "p401", 1, null))));
    }

    private static void usePoints(CheckoutActivity a, String paid) {
        a.findViewById(R.id.pointsPaymentCB).performClick();
        TestServer.await(() -> !progressShowing() && text(a, R.id.payedByPointsTV).equals(paid));
    }

    private Map<String, Object> placeAndGetTheOnlyOrder(CheckoutActivity a) {
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();
        awaitDialog(before);
        TestServer.await(() -> !progressShowing());
        List<Map<String, Object>> orders = ordersOf(mobile);
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    private static Map<?, ?> payment(Map<String, Object> order, int id) {
        for (Object p : (List<?>) order.get("orderpayment")) {
            if (((Number) ((Map<?, ?>) p).get("PaymentID")).intValue() == id) return (Map<?, ?>) p;
        }
        throw new AssertionError("no payment " + id + " in " + order.get("orderpayment"));
    }

    @Test
    public void partOfTheOrderPaidWithPointsTheRestAtTheBranch() throws Exception {
        setPoints(mobile, 200);
        CheckoutActivity a = pickupCart();
        usePoints(a, "(-)20.0");
        assertEquals(View.VISIBLE, a.findViewById(R.id.pointsPaymnetLayout).getVisibility());
        assertEquals("21.4 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));

        a.findViewById(R.id.branchpaymentCB).performClick();
        Map<String, Object> order = placeAndGetTheOnlyOrder(a);

        assertEquals("20.0", payment(order, 3).get("PaymentAmount"));
        assertEquals("00", payment(order, 3).get("PaymentStatus"));
        assertTrue(((String) payment(order, 3).get("PaymentReferenceID")).length() > 0);
        payment(order, 5);
        assertEquals(Integer.valueOf(0), TestServer.server().pointsOf(mobile));
    }

    @Test
    public void wholeOrderPaidWithPointsIsPlacedOnce() throws Exception {
        setPoints(mobile, 500);
        CheckoutActivity a = pickupCart();
        usePoints(a, "(-)41.4");
        assertEquals("0.0 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));

        // paying at the branch is still ticked, though nothing is left to pay
        a.findViewById(R.id.branchpaymentCB).performClick();
        Map<String, Object> order = placeAndGetTheOnlyOrder(a);
        Thread.sleep(300);
        TestServer.await(() -> !progressShowing());
        assertEquals(1, ordersOf(mobile).size());

        assertEquals("41.4", payment(order, 3).get("PaymentAmount"));
        assertEquals("0.0", order.get("orderDuePrice"));
        assertEquals(Integer.valueOf(500 - 414), TestServer.server().pointsOf(mobile));
    }

    @Test
    public void notEnoughPointsIsSaid() throws Exception {
        setPoints(mobile, 0);
        CheckoutActivity a = pickupCart();

        a.findViewById(R.id.pointsPaymentCB).performClick();
        TestServer.await(() -> !progressShowing() && !((CheckBox) a.findViewById(R.id.pointsPaymentCB)).isChecked());

        assertEquals(a.getText(R.string.youdonthaveenoughbalance).toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.pointsPaymnetLayout).getVisibility());
        assertEquals("41.4 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));
        assertFalse(ordersOf(mobile).size() > 0);
    }
}
