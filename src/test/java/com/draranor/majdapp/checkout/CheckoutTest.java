/*
 * Tests checkout end to end against TestServer. CheckoutTestSupport signs a customer in and builds
 * a cart from "product:quantity" codes; "p102:2" is two of p102, as the editor's "3 x" after one
 * plus shows. Each test picks delivery mode, address and payment, places the order, then reads the
 * order stored on the server or reopens it from order history. Covered are cart edits, cash, pay
 * at branch, points, PayFort, the web payment page and cancellation. Locale,
 * FortSdk.testOnlyAnswerPaid, server approval and the StrictMode policy are process-wide, so reset
 * restores them after every test.
 */
package com.draranor.majdapp.checkout;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.CancelOrderActivity;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.OrderDetails;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.Ordering.PaymentWebView;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.google.gson.reflect.TypeToken;
import com.payfort.fort.android.sdk.base.FortSdk;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * Captured when the test instance is built, so reset can undo the Arabic locale.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;
    private String mobile;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The signed-in mobile number is the key used to look up this customer's orders and points
        // on the server.
        mobile = CheckoutTestSupport.signIn(app);
    }

    @After
    public void reset() {
        Locale.setDefault(locale);
        FortSdk.testOnlyAnswerPaid = false;
        TestServer.server().setPaymentsApproved(false);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    private String total(Activity a) {
        // Strips the currency suffix, for example "62.0 SAR" becomes "62.0".
        return text(a.findViewById(R.id.totalTV)).replace(" " + a.getText(R.string.SAR), "");
    }

    private static Dialog editor(CheckoutActivity a, int line) {
        // Tapping a cart row opens the item editor dialog, which is returned for the caller to
        // drive.
        row(a.findViewById(R.id.orderItemsRV), line).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void editTheCart() throws Exception {
        CheckoutActivity a = checkout(app, DELIVERY, HOME, "p102:2", "p201:1");
        // p102 costs 19 (57 / 3 below), so two of them cost 38; the juice costs 14; items total
        // 52. Tax 7.8 is 15% of 52. The total 62.0 is 52 plus the 10 delivery charge, so the tax
        // line is not added again.
        assertEquals("(+)7.8", text(a.findViewById(R.id.taxTV)));
        assertEquals("(+)10", text(a.findViewById(R.id.deliveryChargesTV)));
        assertEquals("62.0", total(a));

        Dialog e = editor(a, 0);
        e.findViewById(R.id.plus_one_iv).performClick();
        // 3 × 19 = 57.
        assertEquals("57", text(e.findViewById(R.id.itemTotalPrice)));
        ((EditText) e.findViewById(R.id.orderNoteET)).setText("no zaatar");
        e.findViewById(R.id.updateItemBtn).performClick();
        // Items are now 57 + 14 = 71: tax 10.65 is 15% of 71, and the total 81.0 is 71 plus 10.
        assertEquals("(+)10.65", text(a.findViewById(R.id.taxTV)));
        assertEquals("81.0", total(a));
        assertEquals("3 x", text(row(a.findViewById(R.id.orderItemsRV), 0).findViewById(R.id.orderItemQuantityTV)));

        e = editor(a, 1); // one juice stays one; no note stays none
        e.findViewById(R.id.minus_one_iv).performClick();
        // Minus at quantity 1 keeps the count at 1.
        assertEquals("1", text(e.findViewById(R.id.countTV)));
        e.findViewById(R.id.updateItemBtn).performClick();

        a.onBackPressed();
        // Back closes checkout with a result marked cancelled that carries the edited cart as
        // JSON, which GSON reads back.
        Intent back = shadowOf(a).getResultIntent();
        assertTrue(back.getBooleanExtra("cancelled", false));
        List<OrderObject.ProductsObject> cart = GSON.fromJson(back.getStringExtra("productObject"),
                new TypeToken<List<OrderObject.ProductsObject>>() { }.getType());
        assertEquals("3", cart.get(0).Quantity);
        assertEquals("57", cart.get(0).NetPrice);
        assertEquals("no zaatar", cart.get(0).Note);
        assertEquals("1", cart.get(1).Quantity);
        // "-" is how a line without a note is stored.
        assertEquals("-", cart.get(1).Note);
    }

    @Test
    public void cashOnDeliveryIsPlacedAndShownInYourOrders() throws Exception {
        CheckoutActivity a = checkout(app, DELIVERY, HOME, "p102:2", "p201:1");
        a.findViewById(R.id.codpaymentCB).performClick();
        // place() returns the confirmation dialog shown after the order is placed.
        Dialog done = place(a);
        Map<String, Object> o = onlyOrder(mobile);
        String id = (String) o.get("_id");
        assertEquals("Your order #" + id + " was received", message(done));
        assertEquals("62.0", o.get("orderNetPrice"));
        assertEquals("15", o.get("orderTaxPercentage"));
        // Payment kinds used in these tests: 1 after cash on delivery, 5 at the branch, 3 for
        // points and 6 for PayFort.
        payment(o, 1);
        assertEquals("King Fahd Rd 12", at(o, "customer", "customerAddress", "Address"));
        // The device IP is the loopback address the test request comes from.
        assertEquals("127.0.0.1", at(o, "orderingDevice", "DeviceIP"));

        done.findViewById(android.R.id.button1).performClick();
        // Confirming the dialog returns to the ordering navigation screen with "finishOrdering"
        // set.
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderingBNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("finishOrdering", false));

        OrderDetails d = openFromHistory(app, id);
        assertEquals(d.getString(R.string.newLable), text(d.findViewById(R.id.orderStatusTV)));
        assertEquals(2, ((RecyclerView) d.findViewById(R.id.orderItemsRV)).getAdapter().getItemCount());
        assertEquals("(+)10", text(d.findViewById(R.id.orderDeliveryTV)));
        assertEquals("62.0", total(d));
        assertEquals(d.getString(R.string.cod), text(d.findViewById(R.id.paymentTypeCB)));
        assertEquals("Home", text(d.findViewById(R.id.deliveryAddressCB)));
        assertEquals("King Fahd Rd 12", text(d.findViewById(R.id.deliveryAddressNote)));
    }

    @Test
    public void payAtTheBranchInArabic() throws Exception {
        // Under an Arabic default locale, amounts must still appear as "41.4" with Latin digits
        // and a dot.
        Locale.setDefault(new Locale("ar"));
        CheckoutActivity a = checkout(app, PICKUP, AT_BRANCH, "p301:2", "p401:1");
        assertEquals("41.4", total(a));
        a.findViewById(R.id.branchpaymentCB).performClick();
        place(a);
        Map<String, Object> o = onlyOrder(mobile);
        // Items are 46 before the 4.6 discount: 46 − 4.6 = 41.4 due. Tax 6.9 is 15% of 46.
        assertEquals("6.9", o.get("orderTax"));
        assertEquals("4.6", o.get("orderDiscount"));
        assertEquals("15", o.get("orderTaxPercentage"));
        payment(o, 5);
        // Pickup orders are stored with orderType 1.
        assertEquals(1, ((Number) o.get("orderType")).intValue());
    }

    @Test
    public void aDeliveryWithoutAnAddressIsRefused() throws Exception {
        CheckoutActivity a = checkout(app, DELIVERY, NO_ADDRESS, "p102:1");
        a.findViewById(R.id.codpaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        // The toast is read only after the progress dialog closes, when the refusal has been
        // decided.
        TestServer.await(() -> !progressShowing());
        assertEquals(a.getString(R.string.pleaseSelectDeliveryAddress), ShadowToast.getTextOfLatestToast());
        // The refused order never reaches the server.
        assertTrue(ordersOf(mobile).isEmpty());
    }

    @Test
    public void notEnoughPointsThenPartPaidWithPoints() throws Exception {
        setPoints(mobile, 0);
        CheckoutActivity a = checkout(app, PICKUP, AT_BRANCH, "p301:2", "p401:1");
        CheckBox points = a.findViewById(R.id.pointsPaymentCB);
        points.performClick();
        // With 0 points, the points box must untick itself after the balance check.
        TestServer.await(() -> !progressShowing() && !points.isChecked());
        assertEquals(a.getString(R.string.youdonthaveenoughbalance), ShadowToast.getTextOfLatestToast());

        setPoints(mobile, 200);
        // 200 points give a deduction of 20.0, so 41.4 − 20.0 = 21.4 remains due.
        usePoints(a, "(-)20.0");
        assertEquals("21.4 " + a.getText(R.string.SAR), text(a.findViewById(R.id.totalDueTV)));
        a.findViewById(R.id.branchpaymentCB).performClick();
        place(a);
        Map<String, Object> o = onlyOrder(mobile);
        assertEquals("20.0", payment(o, 3).get("PaymentAmount"));
        payment(o, 5);
        // Paying 20.0 with points uses all 200, so the balance drops to 0.
        assertEquals(Integer.valueOf(0), TestServer.server().pointsOf(mobile));
    }

    @Test
    public void anOrderAllPaidWithPointsIsPlacedOnce() throws Exception {
        setPoints(mobile, 500);
        CheckoutActivity a = checkout(app, PICKUP, AT_BRANCH, "p301:2", "p401:1");
        // The deduction is capped at the due amount: 41.4 uses 414 of the 500 points, leaving 86.
        usePoints(a, "(-)41.4");
        a.findViewById(R.id.branchpaymentCB).performClick();
        place(a);
        // The sleep gives a second placement time to occur before the single-order check below.
        Thread.sleep(300);
        TestServer.await(() -> !progressShowing());
        assertEquals("41.4", payment(onlyOrder(mobile), 3).get("PaymentAmount"));
        assertEquals(Integer.valueOf(86), TestServer.server().pointsOf(mobile));
    }

    /** Runs the payment page that checkout opened as a browser would and hands its answer back. */
    private static Dialog payOnThePage(CheckoutActivity a, String amount) throws Exception {
        // Dialogs shown so far are recorded so awaitDialog can return only the new one.
        List<Dialog> seen = new ArrayList<>(ShadowDialog.getShownDialogs());
        TestServer.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        PaymentWebView page = Robolectric.buildActivity(PaymentWebView.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.paymentWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page must load the server's payment URL with the amount due as its first parameter.
        assertTrue(url, url.startsWith(Config.getServer(a) + "payment?amount=" + amount));
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header holds the URL the page would navigate
        // to next.
        h.setInstanceFollowRedirects(false);
        // Handing that URL to the page's client must make the page finish with its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, h.getHeaderField("Location"));
        assertTrue(page.isFinishing());
        // The page's result is delivered to checkout as onActivityResult would deliver it.
        shadowOf(a).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return awaitDialog(seen);
    }

    @Test
    public void declinedOnlinePaymentsAreSaidAndThePointsRefunded() throws Exception {
        // Network access on the UI thread is only logged. The final assertion checks that the
        // refund work leaves this policy in place.
        StrictMode.ThreadPolicy watched = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(watched);
        setPoints(mobile, 200);
        CheckoutActivity a = checkout(app, DELIVERY, HOME, "p102:2", "p201:1"); // PayFort
        usePoints(a, "(-)20.0");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        // PayFort's decline text is shown exactly, trailing space included.
        assertEquals("Transaction declined (13000) ", message(place(a)));
        // The 200 points spent are refunded after the decline.
        TestServer.await(() -> TestServer.server().pointsOf(mobile) == 200);

        a = checkout(app, PICKUP, AT_BRANCH, "p301:2", "p401:1"); // web payment page
        usePoints(a, "(-)20.0");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        // The page is asked for 21.4, that is 41.4 − 20.0 of points.
        String said = message(payOnThePage(a, "21.4"));
        assertTrue(said, said.startsWith("Payment declined"));
        TestServer.await(() -> TestServer.server().pointsOf(mobile) == 200);
        assertTrue(ordersOf(mobile).isEmpty());
        // Policies are compared by toString because ThreadPolicy does not define equals.
        assertEquals("refunds leave the UI thread's policy alone", watched.toString(), StrictMode.getThreadPolicy().toString());
    }

    /** The gateway's paid answer, signed as the gateway signs it: its sorted fields inside the SHA phrase. */
    @Implements(FortSdk.class)
    public static class SignedPaidFort {
        @Implementation
        protected void registerCallback(Activity activity, FortRequest request, String environment, int code,
                                        FortCallBackManager manager, FortInterfaces.OnTnxProcessed callback) throws Exception {
            // A TreeMap iterates in key order, which the signature below depends on. "sdk_token"
            // is left out of the answer.
            TreeMap<String, Object> answer = new TreeMap<>(request.getRequestMap());
            answer.remove("sdk_token");
            answer.put("status", "14");
            answer.put("response_code", "14000");
            answer.put("response_message", "Success");
            StringBuilder signed = new StringBuilder("bayaz_sha_phrase");
            answer.forEach((k, v) -> signed.append(k).append('=').append(v));
            // The signed text is the phrase, each sorted key=value pair, then the phrase again:
            // {a=1, b=2} gives "bayaz_sha_phrasea=1b=2bayaz_sha_phrase", which is hashed with
            // SHA-256.
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(signed.append("bayaz_sha_phrase").toString().getBytes(StandardCharsets.UTF_8));
            // A signum of 1 keeps the hash positive, and %064x pads it to 64 hex digits so leading
            // zero bytes survive.
            answer.put("signature", String.format("%064x", new BigInteger(1, sha)));
            // The answer is posted to the main looper, so it reaches checkout later, as a real SDK
            // callback would.
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(request.getRequestMap(), answer));
        }
    }

    @Test
    public void aPaidAnswerWithoutTheGatewaysSignaturePlacesNoOrder() throws Exception {
        FortSdk.testOnlyAnswerPaid = true; // the stand-in's paid answer carries no signature
        // With both the SDK flag and the server approving, the only thing missing is a valid
        // signature, and that alone must stop the order.
        TestServer.server().setPaymentsApproved(true);
        CheckoutActivity a = checkout(app, DELIVERY, HOME, "p102:2", "p201:1");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        place(a);
        assertTrue(ordersOf(mobile).isEmpty());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = SignedPaidFort.class, instrumentedPackages = "com.payfort.fort")
    public void paidPayFortPaymentPlacesTheOrderForAllTheDue() throws Exception {
        TestServer.server().setPaymentsApproved(true);
        setPoints(mobile, 212);
        CheckoutActivity a = checkout(app, DELIVERY, HOME, "p102:2", "p201:1");
        // 212 points give 21.2 off, so PayFort is charged 62.0 − 21.2 = 40.8.
        usePoints(a, "(-)21.2");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        place(a);
        assertEquals("40.8", payment(onlyOrder(mobile), 6).get("PaymentAmount")); // 4080 halalas, not 4079
        assertEquals(Integer.valueOf(0), TestServer.server().pointsOf(mobile));
    }

    @Test
    public void aPickupOrderPaidOnTheWebPageShowsItsBranch() throws Exception {
        TestServer.server().setPaymentsApproved(true);
        CheckoutActivity a = checkout(app, PICKUP, AT_BRANCH, "p301:2", "p401:1");
        a.findViewById(R.id.onlinePaymentCB).performClick();
        a.findViewById(R.id.placeOrder_btn).performClick();
        payOnThePage(a, "41.4");
        Map<String, Object> o = onlyOrder(mobile);
        // The branch name is read from the stored order, so the details screen is compared with
        // what the server holds.
        String branch = (String) at(o, "brandObject", "branchObject", "branchName");

        OrderDetails d = openFromHistory(app, (String) o.get("_id"));
        assertEquals(d.getString(R.string.PayedOnline), text(d.findViewById(R.id.paymentTypeCB)));
        assertEquals(d.getString(R.string.pickupfrombranch), text(d.findViewById(R.id.deliveryTypeTV)));
        assertEquals(branch, text(d.findViewById(R.id.deliveryAddressCB)));
        assertEquals("(-)4.6", text(d.findViewById(R.id.orderDiscountTV)));
        d.findViewById(R.id.recentAddressLayout).performClick();
        // Tapping the address area shows the branch name followed by a space.
        assertEquals(branch + " ", message(ShadowDialog.getLatestDialog()));
    }

    private OrderDetails orderAtTheBranch() throws Exception {
        // Delivery mode with the at-branch address counts as picked up, so the total is one p102,
        // 19.0.
        CheckoutActivity a = checkout(app, DELIVERY, AT_BRANCH, "p102:1"); // picked up: no delivery charge
        a.findViewById(R.id.branchpaymentCB).performClick();
        place(a);
        return openFromHistory(app, (String) onlyOrder(mobile).get("_id"));
    }

    @Test
    public void anOrderWithoutBranchMarkerOrTaxStillOpens() throws Exception {
        CheckoutActivity a = checkout(app, DELIVERY, AT_BRANCH, "p102:1");
        a.findViewById(R.id.branchpaymentCB).performClick();
        place(a);
        Map<String, Object> o = onlyOrder(mobile);
        ((Map<?, ?>) at(o, "customer", "customerAddress")).remove("branchAddress");
        o.remove("orderTax");
        OrderDetails d = openFromHistory(app, (String) o.get("_id"));
        assertEquals("19.0", total(d));
    }

    @Test
    public void aNewOrderIsCancelledAndShowsCancelled() throws Exception {
        OrderDetails d = orderAtTheBranch();
        assertEquals(View.GONE, d.findViewById(R.id.orderDeliveryCView).getVisibility());
        assertEquals("19.0", total(d));
        // The server also stores a delivery charge of 0.0.
        assertEquals("0.0", onlyOrder(mobile).get("orderDeliveryCharges"));
        d.findViewById(R.id.cancleOrder_btn).performClick();
        // The cancel screen is started for a result and carries the order id.
        ShadowActivity.IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
        String id = started.intent.getStringExtra("orderID");
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, started.intent).setup().get();
        c.findViewById(R.id.reasonMistakeRB).performClick();
        ((EditText) c.findViewById(R.id.cancelCommentET)).setText("wrong branch");
        c.findViewById(R.id.confirmCancelBtn).performClick();
        TestServer.await(c::isFinishing);
        // A confirmed cancel sets the order status to "5" and stores the comment.
        assertEquals("5", TestServer.server().orderStatus(id));
        assertEquals("wrong branch", TestServer.server().order(id).get("comment"));

        // Delivering the cancel screen's result must relabel the order as cancelled.
        shadowOf(d).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(d.getString(R.string.cancelledLabel), text(d.findViewById(R.id.orderStatusTV)));
        d.findViewById(R.id.cancleOrder_btn).performClick();
        // A second cancel attempt only shows a toast.
        assertEquals(d.getString(R.string.alreadyCancelled), ShadowToast.getTextOfLatestToast());
        d.onBackPressed();
        // Back reports "updated" so the order history can refresh.
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("updated", false));
    }

    @Test
    public void onlyANewOrderMayBeCancelled() throws Exception {
        OrderDetails d = orderAtTheBranch();
        d.findViewById(R.id.cancleOrder_btn).performClick();
        Intent intent = shadowOf(d).getNextStartedActivityForResult().intent;
        String id = intent.getStringExtra("orderID");
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, intent).setup().get();
        c.findViewById(R.id.confirmCancelBtn).performClick();
        // Confirming with no reason chosen is refused with a toast.
        assertEquals(c.getString(R.string.checkout_chooseCancelReason), ShadowToast.getTextOfLatestToast());

        TestServer.server().setOrderStatus(id, "2"); // the kitchen takes it meanwhile
        c.findViewById(R.id.reasonTooLongRB).performClick();
        List<Dialog> seen = new ArrayList<>(ShadowDialog.getShownDialogs());
        c.findViewById(R.id.confirmCancelBtn).performClick();
        // The server refuses a cancel once the order is no longer new; the screen shows its
        // message and stays open.
        assertEquals("Only new orders can be cancelled", message(awaitDialog(seen)));
        assertFalse(c.isFinishing());

        d = openFromHistory(app, id);
        d.findViewById(R.id.cancleOrder_btn).performClick();
        // When reopened with status "2", the details screen does not start the cancel screen and
        // explains with a toast instead.
        assertNull(shadowOf(d).getNextStartedActivityForResult());
        assertEquals(d.getString(R.string.orderisalreadyinthekitchen), ShadowToast.getTextOfLatestToast());
        assertEquals("2", TestServer.server().orderStatus(id));
    }
}
