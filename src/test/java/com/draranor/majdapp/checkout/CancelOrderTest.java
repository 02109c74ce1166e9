package com.draranor.majdapp.checkout;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.draranor.majdapp.Ordering.CancelOrderActivity;
import com.draranor.majdapp.Ordering.OrderDetails;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: cancel an order; only a new order (status "1") may be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {

    private Application app;
    private String mobile;
    private String orderID;

    @Before
    public void placeAnOrder() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        mobile = signInNewMember(app);
        orderID = placeAtBranch(app, mobile);
    }

    private static ShadowActivity.IntentForResult tapCancel(OrderDetails d) {
        d.findViewById(R.id.cancleOrder_btn).performClick();
        return shadowOf(d).getNextStartedActivityForResult();
    }

    @Test
    public void aNewOrderIsCancelledWithAReasonAndShowsCancelled() {
        OrderDetails d = openFromHistory(app, orderID);
        ShadowActivity.IntentForResult started = tapCancel(d);
        assertEquals(CancelOrderActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(orderID, started.intent.getStringExtra("orderID"));

        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, started.intent).setup().get();
        c.findViewById(R.id.reasonMistakeRB).performClick();
        ((EditText) c.findViewById(R.id.cancelCommentET)).setText("wrong branch");
        c.findViewById(R.id.confirmCancelBtn).performClick();
        TestServer.await(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals("5", TestServer.server().orderStatus(orderID));
        Map<String, Object> order = TestServer.server().order(orderID);
        assertEquals(c.getText(R.string.checkout_reasonMistake).toString(), order.get("reason"));
        assertEquals("wrong branch", order.get("comment"));

        shadowOf(d).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(d.getText(R.string.cancelledLabel).toString(), text(d, R.id.orderStatusTV));
        // a second tap only says it is cancelled already
        assertNull(tapCancel(d));
        assertEquals(d.getText(R.string.alreadyCancelled).toString(), ShadowToast.getTextOfLatestToast());

        d.onBackPressed();
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("updated", false));

        // the history now shows the order cancelled, with its reason
        OrderDetails again = openFromHistory(app, orderID);
        assertEquals(c.getText(R.string.checkout_reasonMistake).toString(), text(again, R.id.cancelReasonCB));
        assertEquals("wrong branch", text(again, R.id.cancelReasonNote));
    }

    @Test
    public void anOrderInTheKitchenCannotBeCancelled() {
        TestServer.server().setOrderStatus(orderID, "2");
        OrderDetails d = openFromHistory(app, orderID);

        assertNull(tapCancel(d));
        assertEquals(d.getText(R.string.orderisalreadyinthekitchen).toString(), ShadowToast.getTextOfLatestToast());
        assertEquals("2", TestServer.server().orderStatus(orderID));
    }

    @Test
    public void theServerRefusesWhenTheKitchenTookTheOrderMeanwhile() {
        OrderDetails d = openFromHistory(app, orderID);
        ShadowActivity.IntentForResult started = tapCancel(d);
        TestServer.server().setOrderStatus(orderID, "2");

        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, started.intent).setup().get();
        c.findViewById(R.id.reasonTooLongRB).performClick();
        List<Dialog> before = dialogsNow();
        c.findViewById(R.id.confirmCancelBtn).performClick();

        assertEquals("Only new orders can be cancelled", message(awaitDialog(before)));
        assertFalse(c.isFinishing());
        assertEquals("2", TestServer.server().orderStatus(orderID));
    }

    @Test
    public void aReasonMustBeChosen() {
        OrderDetails d = openFromHistory(app, orderID);
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, tapCancel(d).intent).setup().get();

        c.findViewById(R.id.confirmCancelBtn).performClick();

        assertEquals(c.getText(R.string.checkout_chooseCancelReason).toString(), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        assertEquals("1", TestServer.server().orderStatus(orderID));
    }
}
