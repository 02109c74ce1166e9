package com.draranor.majdapp.checkout;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.Ordering.PaymentWebView;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.payfort.fort.android.sdk.base.FortSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: pay online. Both gateways decline here; the app says so and gives the points back.
 * One test alone sets the PayFort stand-in (and the server) to paid to run the paid path.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePaymentTest {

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
        FortSdk.testOnlyAnswerPaid = false;
        TestServer.server().setPaymentsApproved(false);
    }

    /** PayFort brand, delivered to the saved address: 19 x 2 + 14 + 10 delivery = 62 SAR. */
    private CheckoutActivity payFortCart() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        saveRecentAddress(app, DELIVERY_BRAND, "Office", "Olaya St 7");
        CheckoutActivity a = openCheckout(checkoutIntent(app, menu, branches,
                deliveryOrder(app, menu, line(menu, "p102", 2, null), line(menu, "p201", 1, null))));
        a.findViewById(R.id.recentAddressCB).performClick();
        return a;
    }

    /** Web payment page brand, picked up: 12 x 2 + 22 less 10% = 41.4 SAR. */
    static CheckoutActivity webPageCart(Application app) throws Exception {
        MenuObject.BrandsMenu menu = menu(app, PICKUP_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, PICKUP_BRAND);
        return openCheckout(checkoutIntent(app, menu, branches,
                pickupOrder(app, menu, branches, 0, line(menu, "p301", 2, null), line(menu, "p401", 1, null))));
    }

    private static void usePoints(CheckoutActivity a, String paid) {
        a.findViewById(R.id.pointsPaymentCB).performClick();
        TestServer.await(() -> !progressShowing() && text(a, R.id.payedByPointsTV).equals(paid));
    }

    /** The payment page opened by checkout, run as a browser would: its answer is handed back to checkout. */
    static void payOnThePage(CheckoutActivity a, String amount) throws Exception {
        TestServer.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PaymentWebView.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(OurMenu.PAYMENT_ACT, started.requestCode);
        assertEquals(amount, started.intent.getStringExtra("amount"));

        PaymentWebView page = Robolectric.buildActivity(PaymentWebView.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.paymentWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Config.getServer(a) + "payment?amount=" + amount));
        String callback = redirectOf(url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        assertTrue(page.isFinishing());

        shadowOf(a).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void declinedPayFortPaymentIsSaidAndThePointsAreRefunded() throws Exception {
        CheckoutActivity a = payFortCart();
        usePoints(a, "(-)20.0");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();

        Dialog said = awaitDialog(before);
        assertEquals("Transaction declined (13000) ", message(said));
        TestServer.await(() -> Integer.valueOf(200).equals(TestServer.server().pointsOf(mobile)));
        assertTrue(ordersOf(mobile).isEmpty());
    }

    @Test
    public void declinedWebPagePaymentIsSaidAndThePointsAreRefunded() throws Exception {
        CheckoutActivity a = webPageCart(app);
        usePoints(a, "(-)20.0");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        List<Dialog> before = dialogsNow();

        payOnThePage(a, "21.4");
        Dialog said = awaitDialog(before);
        assertTrue(message(said), message(said).startsWith("Payment declined: card payments are not available"));
        TestServer.await(() -> Integer.valueOf(200).equals(TestServer.server().pointsOf(mobile)));
        assertTrue(ordersOf(mobile).isEmpty());
    }

    @Test
    public void paidPayFortPaymentPlacesTheOrderForTheWholeDueAmount() throws Exception {
        FortSdk.testOnlyAnswerPaid = true;
        TestServer.server().setPaymentsApproved(true);
        setPoints(mobile, 212);
        CheckoutActivity a = payFortCart();
        usePoints(a, "(-)21.2");
        assertEquals("40.8 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));
        a.findViewById(R.id.onlinePaymentCB).performClick();
        List<Dialog> before = dialogsNow();
        a.findViewById(R.id.placeOrder_btn).performClick();

        Dialog done = awaitDialog(before);
        List<Map<String, Object>> orders = ordersOf(mobile);
        assertEquals(message(done), 1, orders.size());
        Map<?, ?> online = null;
        for (Object p : (List<?>) orders.get(0).get("orderpayment")) {
            if (((Number) ((Map<?, ?>) p).get("PaymentID")).intValue() == 6) online = (Map<?, ?>) p;
        }
        assertNotNull(online);
        // PayFort takes the amount in halalas: 40.8 SAR is 4080, all of it
        assertEquals("40.8", online.get("PaymentAmount"));
        assertEquals(Integer.valueOf(0), TestServer.server().pointsOf(mobile));
        tapPositive(done);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(com.draranor.majdapp.Ordering.OrderingBNavigationActivity.class.getName(), next.getComponent().getClassName());
    }
}
