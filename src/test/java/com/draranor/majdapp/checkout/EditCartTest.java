package com.draranor.majdapp.checkout;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import static com.draranor.majdapp.checkout.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: review and edit the cart at checkout. */
@RunWith(RobolectricTestRunner.class)
public class EditCartTest {

    private Application app;
    private final Locale locale = Locale.getDefault();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        signInNewMember(app);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private CheckoutActivity deliveryCart() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, DELIVERY_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, DELIVERY_BRAND);
        saveRecentAddress(app, DELIVERY_BRAND, "Home", "King Fahd Rd 12");
        return openCheckout(checkoutIntent(app, menu, branches,
                deliveryOrder(app, menu, line(menu, "p102", 2, null), line(menu, "p201", 1, null))));
    }

    private static Dialog openEditor(CheckoutActivity a, int position) {
        tapLine(a, R.id.orderItemsRV, position);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        return editor;
    }

    private static String editorText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static List<OrderObject.ProductsObject> cartReturnedOnBack(Activity a) {
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertTrue(data.getBooleanExtra("cancelled", false));
        return new Gson().fromJson(data.getStringExtra("productObject"),
                new TypeToken<List<OrderObject.ProductsObject>>() { }.getType());
    }

    @Test
    public void editorChangesQuantityAndNoteTotalsFollowAndBackReturnsTheEditedCart() throws Exception {
        CheckoutActivity a = deliveryCart();
        assertEquals(2, shownLines(a, R.id.orderItemsRV));
        assertEquals("52.0 " + a.getText(R.string.SAR), text(a, R.id.totalTV));

        // delivering to the saved address adds the delivery charge; tax 15% is part of the prices
        a.findViewById(R.id.recentAddressCB).performClick();
        assertEquals("44.2", text(a, R.id.subTotalTV));
        assertEquals("(+)7.8", text(a, R.id.taxTV));
        assertEquals(View.VISIBLE, a.findViewById(R.id.deliveryChargesLayout).getVisibility());
        assertEquals("(+)10", text(a, R.id.deliveryChargesTV));
        assertEquals(View.GONE, a.findViewById(R.id.discountLayout).getVisibility());
        assertEquals("62.0 " + a.getText(R.string.SAR), text(a, R.id.totalTV));
        assertEquals("62.0 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));

        Dialog editor = openEditor(a, 0);
        assertEquals("Labneh Plate", editorText(editor, R.id.itemNameTV));
        assertEquals("2", editorText(editor, R.id.countTV));
        assertEquals("38.0", editorText(editor, R.id.itemTotalPrice));
        editor.findViewById(R.id.plus_one_iv).performClick();
        assertEquals("3", editorText(editor, R.id.countTV));
        assertEquals("57.0", editorText(editor, R.id.itemTotalPrice));
        ((EditText) editor.findViewById(R.id.orderNoteET)).setText("no zaatar");
        editor.findViewById(R.id.updateItemBtn).performClick();
        assertFalse(editor.isShowing());

        // 57 + 14 = 71: tax 10.65 inside, plus delivery 10
        assertEquals("(+)10.65", text(a, R.id.taxTV));
        assertEquals("81.0 " + a.getText(R.string.SAR), text(a, R.id.totalTV));
        RecyclerView rv = a.findViewById(R.id.orderItemsRV);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("3 x", ((TextView) row.findViewById(R.id.orderItemQuantityTV)).getText().toString());
        assertEquals("no zaatar", ((TextView) row.findViewById(R.id.orderItemNoteTV)).getText().toString());

        // one juice cannot go below one
        Dialog juice = openEditor(a, 1);
        juice.findViewById(R.id.minus_one_iv).performClick();
        assertEquals("1", editorText(juice, R.id.countTV));
        juice.findViewById(R.id.closeEditorIV).performClick();

        List<OrderObject.ProductsObject> cart = cartReturnedOnBack(a);
        assertEquals(2, cart.size());
        assertEquals("3", cart.get(0).Quantity);
        assertEquals("57.0", cart.get(0).NetPrice);
        assertEquals("no zaatar", cart.get(0).Note);
        assertEquals("1", cart.get(1).Quantity);
        assertEquals("-", cart.get(1).Note);
    }

    @Test
    public void aNoteLeftEmptyStaysNoneAndALaterNoteIsKept() throws Exception {
        CheckoutActivity a = deliveryCart();

        Dialog first = openEditor(a, 0);
        first.findViewById(R.id.minus_one_iv).performClick();
        first.findViewById(R.id.updateItemBtn).performClick();

        Dialog second = openEditor(a, 0);
        assertEquals("", editorText(second, R.id.orderNoteET));
        ((EditText) second.findViewById(R.id.orderNoteET)).setText("extra olive oil");
        second.findViewById(R.id.updateItemBtn).performClick();

        List<OrderObject.ProductsObject> cart = cartReturnedOnBack(a);
        assertEquals("1", cart.get(0).Quantity);
        assertEquals("19.0", cart.get(0).NetPrice);
        assertEquals("extra olive oil", cart.get(0).Note);
    }

    @Test
    public void discountAndTaxOfAPickupCart() throws Exception {
        CheckoutActivity a = pickupCart();
        // 12 x 2 + 22 = 46: tax 6.9 inside, discount 10% = 4.6, no delivery charge for pickup
        assertEquals("39.1", text(a, R.id.subTotalTV));
        assertEquals("(+)6.9", text(a, R.id.taxTV));
        assertEquals("(-)4.6", text(a, R.id.discountTV));
        assertEquals(View.GONE, a.findViewById(R.id.deliveryChargesLayout).getVisibility());
        assertEquals("41.4 " + a.getText(R.string.SAR), text(a, R.id.totalTV));
        assertEquals("41.4 " + a.getText(R.string.SAR), text(a, R.id.totalDueTV));
    }

    @Test
    public void totalsAreWorkedOutWhenTheAppRunsInArabic() throws Exception {
        // the language screen sets this default locale (Welcome)
        Locale.setDefault(new Locale("ar"));
        CheckoutActivity a = pickupCart();
        assertEquals("41.4 " + a.getText(R.string.SAR), text(a, R.id.totalTV));

        Dialog editor = openEditor(a, 0);
        editor.findViewById(R.id.plus_one_iv).performClick();
        editor.findViewById(R.id.updateItemBtn).performClick();
        // 12 x 3 + 22 = 58, less 10%
        assertEquals("52.2 " + a.getText(R.string.SAR), text(a, R.id.totalTV));
    }

    private CheckoutActivity pickupCart() throws Exception {
        MenuObject.BrandsMenu menu = menu(app, PICKUP_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(app, PICKUP_BRAND);
        return openCheckout(checkoutIntent(app, menu, branches,
                pickupOrder(app, menu, branches, 0, line(menu, "p301", 2, null), line(menu, "p401", 1, null))));
    }
}
