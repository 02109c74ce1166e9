package com.draranor.majdapp.ordering;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draranor.majdapp.Ordering.OrderingMapActivity;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.Ordering.ShowMenuItemDetails;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp")
public class OurMenuTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        OrderingTestSupport.signIn(app);
    }

    /** Taps a dialog button; AlertDialog delivers the tap through the main looper. */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void browsingTheMenuShowsItsCategoriesAndScrollsToOne() throws Exception {
        OurMenu menu = OrderingTestSupport.openMenu(OrderingTestSupport.withHours(
                OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ), "00:00", "24:00"));
        JSONArray categories = OrderingTestSupport.post(app, "getmenubybrand",
                new JSONObject().put("localCode", "en").put("brandid", OrderingTestSupport.BAYAZ))
                .getJSONObject("Value").getJSONArray("Brands").getJSONObject(0).getJSONArray("ProductCategories");
        int rows = 0;
        for (int i = 0; i < categories.length(); i++) rows += 1 + categories.getJSONObject(i).getJSONArray("Products").length();

        RecyclerView categoryRV = menu.findViewById(R.id.categoryRV);
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        SwipeRefreshLayout refresh = menu.findViewById(R.id.refreshBrandMenu);
        assertEquals(categories.length(), categoryRV.getAdapter().getItemCount());
        assertEquals(rows, items.getAdapter().getItemCount());
        assertFalse(refresh.isRefreshing());
        View first = OrderingTestSupport.row(items, 0);
        assertEquals("Breakfast", ((TextView) first.findViewById(R.id.catNameTV)).getText().toString());
        View shakshuka = OrderingTestSupport.row(items, 1);
        assertEquals("Shakshuka", ((TextView) shakshuka.findViewById(R.id.itemNameTV)).getText().toString());

        // the second category's chip scrolls its header (after Breakfast's header and products) to the top
        int drinksHeader = 1 + categories.getJSONObject(0).getJSONArray("Products").length();
        OrderingTestSupport.row(categoryRV, 1).performClick();
        OrderingTestSupport.passTime();
        assertEquals(drinksHeader, ((LinearLayoutManager) items.getLayoutManager()).findFirstVisibleItemPosition());

        // pull to refresh loads the same menu again, not twice, and the chips still scroll right
        menu.onRefresh();
        TestServer.await(() -> !refresh.isRefreshing() && items.getAdapter().getItemCount() > 0);
        assertEquals(rows, items.getAdapter().getItemCount());
        assertEquals(categories.length(), categoryRV.getAdapter().getItemCount());
        items.scrollToPosition(0);
        OrderingTestSupport.row(categoryRV, 1).performClick();
        OrderingTestSupport.passTime();
        assertEquals(drinksHeader, ((LinearLayoutManager) items.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndSaysWhy() throws Exception {
        JSONObject unknown = OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ).put("ID", "99999");
        Intent intent = new Intent().putExtra("mObject", unknown.toString()).putExtra("selectedBrandName", "x");
        OurMenu menu = Robolectric.buildActivity(OurMenu.class, intent).setup().get();
        SwipeRefreshLayout refresh = menu.findViewById(R.id.refreshBrandMenu);
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No menu for this brand", ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void deliveryToANewAddressSavedOnTheMap() throws Exception {
        OurMenu menu = OrderingTestSupport.openMenu(OrderingTestSupport.withHours(
                OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ), "00:00", "24:00"));
        // a dine-in brand first asks how to order
        assertEquals(View.VISIBLE, menu.findViewById(R.id.orderTypeLayout).getVisibility());
        menu.findViewById(R.id.orderingOnlineBtn).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.noRecentAddressView).getVisibility());

        menu.findViewById(R.id.orderingAddAddressBtn).performClick();
        ShadowActivity.IntentForResult forMap = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(OrderingMapActivity.class.getName(), forMap.intent.getComponent().getClassName());
        assertEquals(OurMenu.MAP_ACT, forMap.requestCode);

        OrderingMapActivity map = Robolectric.buildActivity(OrderingMapActivity.class, forMap.intent).setup().get();
        TestServer.await(() -> map.googleMap != null);
        assertEquals(2, map.googleMap.getMarkers().size());
        // the member drags the map to the door, near the Olaya branch
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.7001, 46.6801), 16));
        map.findViewById(R.id.orderingSaveAddressBtn).performClick();
        assertFalse(map.isFinishing());
        assertEquals(app.getString(R.string.orderingEnterAddressNote), ShadowToast.getTextOfLatestToast());
        ((EditText) map.findViewById(R.id.orderingAddressNoteET)).setText("Home");
        ((EditText) map.findViewById(R.id.orderingAddressET)).setText("King Fahd Rd 12");
        map.findViewById(R.id.orderingSaveAddressBtn).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());

        android.content.SharedPreferences sp = app.getSharedPreferences("prefs_235", 0);
        assertEquals("King Fahd Rd 12", sp.getString("recentAddressFor" + OrderingTestSupport.BAYAZ, null));
        assertEquals("Home", sp.getString("recentAddressNoteFor" + OrderingTestSupport.BAYAZ, null));
        assertEquals(24.7001, Double.parseDouble(sp.getString("recentAddressLatFor" + OrderingTestSupport.BAYAZ, "0")), 1e-9);
        JSONObject saved = new JSONObject(sp.getString("recentDeliveryAddressFor" + OrderingTestSupport.BAYAZ, "{}"));
        assertEquals("0", saved.getString("branchAddress"));
        assertEquals("46.6801", saved.getString("Log"));

        shadowOf(menu).receiveResult(forMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.deliveryaddressView).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.noRecentAddressView).getVisibility());
        assertEquals("Home", text(menu, R.id.deliveryAddressTV));
    }

    @Test
    public void pickupFromABranchFollowsItsStatusAndMessages() throws Exception {
        JSONObject brand = OrderingTestSupport.withHours(OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ), "00:00", "24:00");
        brand.put("DineIN", false);
        // the first branch is closed now
        brand.getJSONArray("Branches").getJSONObject(0).getJSONObject("openingHours").getJSONObject("today")
                .put("Hours", new JSONArray().put(OrderingTestSupport.inMinutes(60)).put(OrderingTestSupport.inMinutes(120)));
        String closedName = brand.getJSONArray("Branches").getJSONObject(0).getString("Name");
        JSONObject open = brand.getJSONArray("Branches").getJSONObject(1);
        OurMenu menu = OrderingTestSupport.openMenu(brand);

        menu.findViewById(R.id.editDeliveryTypeImg).performClick();
        BottomSheetDialog types = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        types.findViewById(R.id.orderingPickupOption).performClick();
        assertFalse(types.isShowing());
        assertEquals(app.getString(R.string.pickupfrombranch), text(menu, R.id.deliveryAddressTV));

        menu.findViewById(R.id.showDeliveryAddressView).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView branches = sheet.findViewById(R.id.branchesRV);
        assertEquals(2, branches.getAdapter().getItemCount());
        View closedCard = OrderingTestSupport.row(branches, 0);
        assertEquals(app.getString(R.string.ClosedNow), ((TextView) closedCard.findViewById(R.id.closingLabel)).getText().toString());

        OrderingTestSupport.passTime();
        closedCard.performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog closed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.branchisClosedPleaseSelectDifferent),
                ((TextView) closed.findViewById(android.R.id.message)).getText().toString());
        press(closed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.pickupfrombranch), text(menu, R.id.deliveryAddressTV));

        // the open branch asks to accept its required message first
        OrderingTestSupport.passTime();
        OrderingTestSupport.row(branches, 1).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) message.findViewById(android.R.id.message)).getText().toString()
                .contains(open.getJSONArray("customMessages").getJSONObject(0).getString("Message")));
        press(message, AlertDialog.BUTTON_POSITIVE);
        assertEquals(open.getString("Name"), text(menu, R.id.deliveryAddressTV));
        assertEquals(1, menu.orderObj.orderType);
        assertEquals(open.getString("ID"), menu.orderObj.brandObject.branchObject.branchID);
        assertFalse(closedName.equals(open.getString("Name")));
    }

    @Test
    public void allBranchesClosedGivesViewOnlyItems() throws Exception {
        JSONObject brand = OrderingTestSupport.withHours(OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ),
                OrderingTestSupport.inMinutes(60), OrderingTestSupport.inMinutes(120));
        brand.put("DineIN", false);
        OurMenu menu = OrderingTestSupport.openMenu(brand);

        menu.findViewById(R.id.editDeliveryTypeImg).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.orderingPickupOption).performClick();
        assertTrue(menu.viewMenuOnly);

        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        OrderingTestSupport.row(items, 1).findViewById(R.id.menuItem_card).performClick();
        ShadowActivity.IntentForResult forItem = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ShowMenuItemDetails.class.getName(), forItem.intent.getComponent().getClassName());
        assertTrue(forItem.intent.getBooleanExtra("viewMenuOnly", false));
        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, forItem.intent).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.addtoCartCard).getVisibility());
    }

    @Test
    public void dineInReadsTheTableQrCode() throws Exception {
        OurMenu menu = OrderingTestSupport.openMenu(OrderingTestSupport.withHours(
                OrderingTestSupport.orderBrand(app, OrderingTestSupport.BAYAZ), "00:00", "24:00"));
        menu.findViewById(R.id.orderingDineInBtn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // a cancelled scan changes nothing
        shadowOf(menu).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Scan Cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.orderTypeLayout).getVisibility());

        menu.findViewById(R.id.orderingDineInBtn).performClick();
        scan = shadowOf(menu).getNextStartedActivityForResult();
        String table = new JSONObject().put("TableCode", "T7").put("branchTitle", "Olaya")
                .put("branchLat", "24.6937").put("branchLng", "46.6853").put("branchID", "501").toString();
        shadowOf(menu).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", table).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        assertEquals("T7", text(menu, R.id.deliveryAddressTV));
        assertEquals(app.getString(R.string.dineInLabel), text(menu, R.id.deliveryTypeTV));
        assertEquals(View.GONE, menu.findViewById(R.id.orderTypeLayout).getVisibility());
        assertEquals(2, menu.orderObj.orderType);
        assertEquals("T7", menu.orderObj.brandObject.branchObject.tableCode);
        assertEquals("501", menu.orderObj.brandObject.branchObject.branchID);
    }
}
