package com.draranor.majdapp.ordering;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.Ordering.ShowMenuItemDetails;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuItemDetailsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        OrderingTestSupport.signIn(app);
    }

    /** The add-on checkbox named name in the group at index group. */
    private static CheckBox addOn(ShowMenuItemDetails details, int group, String name) {
        ExpandingItem item = (ExpandingItem) ((ExpandingList) details.findViewById(R.id.expanding_list_main)).getChildAt(group);
        for (int i = 0; i < item.getSubItemsCount(); i++) {
            CheckBox box = item.getSubItemView(i).findViewById(R.id.addOnsCheckBox);
            if (box.getText().toString().equals(name)) return box;
        }
        throw new AssertionError("no add-on " + name);
    }

    private static String total(ShowMenuItemDetails details) {
        return ((TextView) details.findViewById(R.id.totalProductPriceTV)).getText().toString();
    }

    @Test
    public void anItemWithAddOnsGoesToTheCart() throws Exception {
        OurMenu menu = OrderingTestSupport.openMenu(OrderingTestSupport.withHours(
                OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ), "00:00", "24:00"));
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        OrderingTestSupport.row(items, 1).findViewById(R.id.menuItem_card).performClick();
        ShadowActivity.IntentForResult forItem = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(OurMenu.ITEMDETAIL_ACT, forItem.requestCode);
        assertFalse(forItem.intent.getBooleanExtra("viewMenuOnly", true));

        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, forItem.intent).setup().get();
        assertEquals("Shakshuka", ((TextView) details.findViewById(R.id.itemNameTV)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.addtoCartCard).getVisibility());
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.expanding_list_main)).getChildCount());
        assertEquals("28.0", total(details));

        // Bread (pick one) is required: adding without it is refused
        details.findViewById(R.id.addToCardLayout).performClick();
        assertEquals(app.getString(R.string.IncompleteOrder), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());

        addOn(details, 0, "Sourdough").performClick();
        // only one bread: the second choice is refused
        CheckBox glutenFree = addOn(details, 0, "Gluten free");
        glutenFree.performClick();
        assertFalse(glutenFree.isChecked());
        assertEquals("28.0", total(details));

        // up to two extras: the third is refused
        addOn(details, 1, "Feta").performClick();
        addOn(details, 1, "Avocado").performClick();
        CheckBox sujuk = addOn(details, 1, "Sujuk");
        sujuk.performClick();
        assertFalse(sujuk.isChecked());
        assertEquals("40.0", total(details));
        assertEquals(String.valueOf(420 + 120 + 80 + 160), ((TextView) details.findViewById(R.id.itemCalsTV)).getText().toString());

        // unticking gives the price back
        addOn(details, 1, "Avocado").performClick();
        assertEquals("33.0", total(details));
        addOn(details, 1, "Avocado").performClick();

        details.findViewById(R.id.plus_one_iv).performClick();
        assertEquals("2", ((TextView) details.findViewById(R.id.countTV)).getText().toString());
        assertEquals("80.0", total(details));
        ((EditText) details.findViewById(R.id.orderNoteET)).setText("well done");
        details.findViewById(R.id.addToCardLayout).performClick();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        JSONObject product = new JSONObject(result.getStringExtra("productObject"));
        assertEquals("p101", product.getString("ProductID"));
        assertEquals("2", product.getString("Quantity"));
        assertEquals("80.0", product.getString("NetPrice"));
        assertEquals("well done", product.getString("Note"));
        JSONArray groups = product.getJSONArray("modifiers");
        assertEquals(1, groups.getJSONObject(0).getJSONArray("modifierItems").length());
        assertEquals(2, groups.getJSONObject(1).getJSONArray("modifierItems").length());

        // back on the menu: the cart badge, bottom bar and total follow
        shadowOf(menu).receiveResult(forItem.intent, Activity.RESULT_OK, result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        View bag = toolbar.getMenu().findItem(R.id.action_bag).getActionView();
        assertTrue(toolbar.getMenu().findItem(R.id.action_bag).isVisible());
        assertEquals("1", ((TextView) bag.findViewById(R.id.cart_badge)).getText().toString());
        assertEquals(View.VISIBLE, bag.findViewById(R.id.cart_badge).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bottomViewCard).getVisibility());
        assertEquals("80.0", ((TextView) menu.findViewById(R.id.totalTV)).getText().toString());

        OrderingTestSupport.passTime();
        menu.findViewById(R.id.bottomViewCard).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CheckoutActivity.class.getName(), checkout.intent.getComponent().getClassName());
        assertEquals(OurMenu.CHECKOUT_ACT, checkout.requestCode);
        JSONObject order = new JSONObject(checkout.intent.getStringExtra("orderObj"));
        assertEquals(1, order.getJSONArray("products").length());
        assertEquals("80.0", order.getString("orderNetPrice"));
        assertEquals(OrderingTestSupport.BAYAZ, order.getString("brandID"));
    }
}
