/*
 * Exercises OurMenu and its item, map and scan screens against TestServer. Most tests open Bayaz
 * through openMenu with branch hours built by bayaz() and in(), then drive clicks. Results come
 * back through getNextStartedActivityForResult and receiveResult, and are checked on the menu's
 * views and its orderObj. passTime() comes before clicks that follow closely on others, so the
 * double-tap guards let them through. One test calls OrderingMapActivity.BranchTimeLeft directly
 * on hand-built hours.
 */
package com.draranor.majdapp.ordering;

import android.app.*;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.diegodobelo.expandingview.*;
import com.draranor.majdapp.Ordering.*;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.Arrays;

import static com.draranor.majdapp.ordering.OrderingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a 320 by 360 dp screen with native graphics, so views get real sizes for the
 * chip height checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OurMenuTest {

    /**
     * A new instance per test, so start() runs before each test.
     */
    private final Application app = start();

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps OK on the latest dialog; returns the next one's message. */
    private static String ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the dialog the OK click leads to is showing before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    private OurMenu openAllDay() throws Exception {
        // Open from 00:00 to 24:00, so every branch is open whatever the clock says.
        return openMenu(bayaz(app, "00:00", "24:00"));
    }

    private static void hours(int status, long left, String... hours) {
        BrandsObject.BranchesValue b = new BrandsObject.BranchesValue();
        BrandsObject.Today t = b.openingHours.today;
        t.Hours = Arrays.asList(hours);
        // Filled with values BranchTimeLeft should overwrite, so hours(7, 77) with no hours checks
        // that both fields stay untouched.
        t.BranchStatus = 7;
        t.TimeLeft = 77;
        // A bare activity instance with no lifecycle run; only this method is used.
        new OrderingMapActivity().BranchTimeLeft(b);
        assertEquals(status, t.BranchStatus);
        // One minute of slack, since the clock can tick between in() and the computation.
        assertTrue(t.TimeLeft + " min left", t.TimeLeft == left || t.TimeLeft == left - 1);
    }

    @Test
    public void branchStatusAndTimeLeftFollowTodaysHours() {
        // Worked cases: all day is status 1 with 1440 left; closing in 10 minutes is status 2 with
        // 10; closing in 90 is status 1 with 90; opening in an hour is status 0 with 0; and with
        // two pairs the later, current window gives 45, so Hours is read as open/close pairs.
        hours(1, 1440, "00:00", "24:00");
        hours(2, 10, in(-120), in(10));
        hours(1, 90, in(-60), in(90));
        hours(0, 0, in(60), in(120));
        hours(1, 45, in(-300), in(-200), in(-20), in(45));
        hours(7, 77);
    }

    private static int chipScrollsTo(OurMenu menu, int chip) {
        // Clicks the chip, waits out the guard and the scroll, then reports which item row is
        // first on screen.
        row(menu.findViewById(R.id.categoryRV), chip).performClick();
        passTime();
        return ((LinearLayoutManager) ((RecyclerView) menu.findViewById(R.id.menuItemsRV)).getLayoutManager())
                .findFirstVisibleItemPosition();
    }

    @Test
    public void browsingTheMenuShowsItsCategoriesAndScrollsToOne() throws Exception {
        OurMenu menu = openAllDay();
        JSONArray categories = post(app, "getmenubybrand", new JSONObject().put("localCode", "en").put("brandid", BAYAZ))
                .getJSONObject("Value").getJSONArray("Brands").getJSONObject(0).getJSONArray("ProductCategories");
        int rows = 0;
        // Each category adds one header row plus a row per product, which is the item list's
        // expected size.
        for (int i = 0; i < categories.length(); i++) rows += 1 + categories.getJSONObject(i).getJSONArray("Products").length();
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        assertEquals(categories.length(), ((RecyclerView) menu.findViewById(R.id.categoryRV)).getAdapter().getItemCount());
        assertEquals(rows, items.getAdapter().getItemCount());
        assertEquals("Breakfast", text(row(items, 0).findViewById(R.id.catNameTV)));
        assertEquals("Shakshuka", text(row(items, 1).findViewById(R.id.itemNameTV)));
        // The second category's header sits after the first header and all of its products, e.g.
        // at 4 if the first category has 3 products.
        int drinksHeader = 1 + categories.getJSONObject(0).getJSONArray("Products").length();
        assertEquals(drinksHeader, chipScrollsTo(menu, 1));

        // pull to refresh loads the menu once more, not twice
        SwipeRefreshLayout refresh = menu.findViewById(R.id.refreshBrandMenu);
        // Calls the refresh handler directly; an unchanged row count shows the menu was replaced,
        // not appended.
        menu.onRefresh();
        TestServer.await(() -> !refresh.isRefreshing() && items.getAdapter().getItemCount() > 0);
        assertEquals(rows, items.getAdapter().getItemCount());
        items.scrollToPosition(0);
        // After a refresh, the chip still leads to the same header position, so the chip-to-row
        // mapping was rebuilt along with the list.
        assertEquals(drinksHeader, chipScrollsTo(menu, 1));
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndSaysWhy() throws Exception {
        // An id the server has no menu for, so the load fails.
        Intent intent = new Intent().putExtra("mObject", bayaz(app, "00:00", "24:00").put("ID", "99999").toString());
        OurMenu menu = Robolectric.buildActivity(OurMenu.class, intent.putExtra("selectedBrandName", "x")).setup().get();
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No menu for this brand", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) menu.findViewById(R.id.refreshBrandMenu)).isRefreshing());
    }

    /** Taps the add-on; returns whether it is ticked. */
    private static boolean tick(ShowMenuItemDetails details, int group, String name) {
        ExpandingItem item = (ExpandingItem) ((ExpandingList) details.findViewById(R.id.expanding_list_main)).getChildAt(group);
        // No upper bound: if no checkbox in the group has that label, getSubItemView runs out and
        // the lookup fails with an exception.
        for (int i = 0; ; i++) {
            CheckBox box = item.getSubItemView(i).findViewById(R.id.addOnsCheckBox);
            if (box.getText().toString().equals(name)) {
                box.performClick();
                // Read after the click, so false means the box unticked or a group limit refused
                // the tick.
                return box.isChecked();
            }
        }
    }

    @Test
    public void anItemWithAddOnsGoesToTheCartAndOnToCheckout() throws Exception {
        OurMenu menu = openAllDay();
        // Row 1 is the first product, just under the first category's header.
        row(menu.findViewById(R.id.menuItemsRV), 1).findViewById(R.id.menuItem_card).performClick();
        // Kept so the result can later be fed back with the matching request.
        IntentForResult forItem = shadowOf(menu).getNextStartedActivityForResult();
        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, forItem.intent).setup().get();
        details.findViewById(R.id.addToCardLayout).performClick();
        // Adding with no bread chosen only toasts, and the details screen stays open.
        assertEquals("a bread is required", app.getString(R.string.IncompleteOrder), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        assertTrue(tick(details, 0, "Sourdough"));
        assertFalse("one bread only", tick(details, 0, "Gluten free"));
        assertTrue(tick(details, 1, "Feta") && tick(details, 1, "Avocado"));
        assertFalse("two extras only", tick(details, 1, "Sujuk"));
        // Sourdough, Feta and Avocado give 40.0; unticking Avocado gives 33.0, so it cost 7, and
        // plus one doubles that to 66.0.
        assertEquals("40.0", text(details.findViewById(R.id.totalProductPriceTV)));
        // Calories are the base value plus the three ticked add-ons.
        assertEquals(String.valueOf(420 + 120 + 80 + 160), text(details.findViewById(R.id.itemCalsTV)));
        assertFalse(tick(details, 1, "Avocado"));
        assertEquals("33.0", text(details.findViewById(R.id.totalProductPriceTV)));
        details.findViewById(R.id.plus_one_iv).performClick();
        assertEquals("66.0", text(details.findViewById(R.id.totalProductPriceTV)));
        ((EditText) details.findViewById(R.id.orderNoteET)).setText("well done");
        details.findViewById(R.id.addToCardLayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        JSONObject product = new JSONObject(result.getStringExtra("productObject"));
        // The price is the line total for the quantity, not a unit price.
        assertEquals("p101 2 66.0 well done", product.getString("ProductID") + " " + product.getString("Quantity")
                + " " + product.getString("NetPrice") + " " + product.getString("Note"));
        JSONArray groups = product.getJSONArray("modifiers");
        // With Avocado unticked, each modifier group holds one item.
        assertEquals(1, groups.getJSONObject(0).getJSONArray("modifierItems").length());
        assertEquals(1, groups.getJSONObject(1).getJSONArray("modifierItems").length());

        // The details result is fed back to the menu as its activity result.
        shadowOf(menu).receiveResult(forItem.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        View bag = ((Toolbar) menu.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bag).getActionView();
        // The badge counts lines, so one line of quantity 2 shows "1".
        assertEquals("1", text(bag.findViewById(R.id.cart_badge)));
        assertEquals("66.0", text(menu.findViewById(R.id.totalTV)));
        // Clears the double-tap guard before tapping the bottom card.
        passTime();
        menu.findViewById(R.id.bottomViewCard).performClick();
        IntentForResult checkout = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CheckoutActivity.class.getName(), checkout.intent.getComponent().getClassName());
        // Checkout receives the whole order as a JSON string under orderObj.
        JSONObject order = new JSONObject(checkout.intent.getStringExtra("orderObj"));
        assertEquals("66.0", order.getString("orderNetPrice"));
    }

    @Test
    public void aSizeTakesTheBasePricesPlaceAndTheExtrasStay() throws Exception {
        OurMenu menu = openAllDay();
        RecyclerView items = menu.findViewById(R.id.menuItemsRV);
        // Scrolled first so row 4 is laid out; otherwise row() finds no holder.
        items.scrollToPosition(4);
        row(items, 4).findViewById(R.id.menuItem_card).performClick(); // orange juice, 14
        Intent item = shadowOf(menu).getNextStartedActivityForResult().intent;
        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, item).setup().get();
        assertTrue(tick(details, 1, "Ginger shot"));
        assertTrue(tick(details, 0, "Large"));
        // Base 14, Ginger shot ticked, then Large gives 21; unticking Large gives 17, so Ginger
        // shot costs 3 and Large's 18 replaces the base 14 instead of adding to it.
        assertEquals("21.0", text(details.findViewById(R.id.totalProductPriceTV)));
        assertFalse(tick(details, 0, "Large"));
        assertEquals("17.0", text(details.findViewById(R.id.totalProductPriceTV)));
    }

    /** The category chips stand at their full height, whatever the header above them shows. */
    private static void assertChipsAtFullHeight(OurMenu menu) {
        // Lets 100 ms of posted layout and animation work run before measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View chip = row(menu.findViewById(R.id.categoryRV), 0);
        int shown = chip.getHeight();
        // Measuring with UNSPECIFIED gives the chip's natural height; a shown height below it
        // means the header squeezed the chips.
        chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("category chip height", chip.getMeasuredHeight(), shown);
    }

    @Test
    public void deliveryToANewAddressSavedOnTheMap() throws Exception {
        OurMenu menu = openAllDay();
        // A dine-in brand shows the order type chooser before anything else.
        assertEquals("a dine-in brand first asks how to order",
                View.VISIBLE, menu.findViewById(R.id.orderTypeLayout).getVisibility());
        menu.findViewById(R.id.orderingOnlineBtn).performClick();
        // With nothing saved for this brand, the add-address prompt shows.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.noRecentAddressView).getVisibility());
        assertChipsAtFullHeight(menu);
        menu.findViewById(R.id.orderingAddAddressBtn).performClick();
        IntentForResult forMap = shadowOf(menu).getNextStartedActivityForResult();

        OrderingMapActivity map = Robolectric.buildActivity(OrderingMapActivity.class, forMap.intent).setup().get();
        // The map is ready asynchronously, so the test waits for googleMap to be set.
        TestServer.await(() -> map.googleMap != null);
        // The saved Lat and Log are taken from where the camera points.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.7001, 46.6801), 16));
        map.findViewById(R.id.orderingSaveAddressBtn).performClick();
        // Saving without a note is refused with a toast.
        assertEquals(app.getString(R.string.orderingEnterAddressNote), ShadowToast.getTextOfLatestToast());
        ((EditText) map.findViewById(R.id.orderingAddressNoteET)).setText("Home");
        ((EditText) map.findViewById(R.id.orderingAddressET)).setText("King Fahd Rd 12");
        map.findViewById(R.id.orderingSaveAddressBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        // Addresses are saved per brand, under keys that end with the brand id.
        assertEquals("King Fahd Rd 12", sp.getString("recentAddressFor" + BAYAZ, null));
        JSONObject saved = new JSONObject(sp.getString("recentDeliveryAddressFor" + BAYAZ, "{}"));
        assertEquals("0 24.7001 46.6801", saved.getString("branchAddress") + " " + saved.getString("Lat") + " " + saved.getString("Log"));

        shadowOf(menu).receiveResult(forMap.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.deliveryaddressView).getVisibility());
        // The menu shows the address note, not the street.
        assertEquals("Home", text(menu.findViewById(R.id.deliveryAddressTV)));
        assertChipsAtFullHeight(menu);
    }

    private static RecyclerView pickupBranches(OurMenu menu) {
        // The edit icon opens the order type dialog, where pickup is chosen; the address view then
        // opens the branch chooser dialog.
        menu.findViewById(R.id.editDeliveryTypeImg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.orderingPickupOption).performClick();
        menu.findViewById(R.id.showDeliveryAddressView).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.branchesRV);
    }

    @Test
    public void pickupFromABranchFollowsItsStatusAndMessages() throws Exception {
        // DineIN is off, so no dine-in chooser appears; branch 0 opens an hour from now while
        // branch 1 stays open all day.
        JSONObject brand = bayaz(app, "00:00", "24:00").put("DineIN", false);
        JSONArray branches = brand.getJSONArray("Branches");
        branches.getJSONObject(0).getJSONObject("openingHours").getJSONObject("today")
                .put("Hours", new JSONArray().put(in(60)).put(in(120)));
        JSONObject open = branches.getJSONObject(1);
        OurMenu menu = openMenu(brand);
        RecyclerView list = pickupBranches(menu);
        assertEquals(app.getString(R.string.pickupfrombranch), text(menu.findViewById(R.id.deliveryAddressTV)));
        assertEquals(app.getString(R.string.ClosedNow), text(row(list, 0).findViewById(R.id.closingLabel)));

        passTime();
        row(list, 0).performClick();
        // A closed branch answers with a message, and after the OKs nothing is chosen, so the
        // label still asks for a branch.
        assertEquals(app.getString(R.string.branchisClosedPleaseSelectDifferent), ok());
        ok();
        assertEquals(app.getString(R.string.pickupfrombranch), text(menu.findViewById(R.id.deliveryAddressTV)));

        passTime();
        row(list, 1).performClick();
        // The open branch first shows its custom message; after the OKs its name, pickup type 1
        // and its id are set on orderObj.
        assertTrue("its required message", ok().contains(open.getJSONArray("customMessages").getJSONObject(0).getString("Message")));
        ok();
        assertEquals(open.getString("Name"), text(menu.findViewById(R.id.deliveryAddressTV)));
        assertEquals(1, menu.orderObj.orderType);
        assertEquals(open.getString("ID"), menu.orderObj.brandObject.branchObject.branchID);
        assertChipsAtFullHeight(menu);
    }

    @Test
    public void allBranchesClosedGivesViewOnlyItems() throws Exception {
        // Every branch opens an hour from now, so all are closed.
        OurMenu menu = openMenu(bayaz(app, in(60), in(120)).put("DineIN", false));
        pickupBranches(menu);
        row(menu.findViewById(R.id.menuItemsRV), 1).findViewById(R.id.menuItem_card).performClick();
        Intent item = shadowOf(menu).getNextStartedActivityForResult().intent;
        // With no open branch, items open view-only and the add-to-cart card is hidden.
        assertTrue(item.getBooleanExtra("viewMenuOnly", false));
        ShowMenuItemDetails details = Robolectric.buildActivity(ShowMenuItemDetails.class, item).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.addtoCartCard).getVisibility());
    }

    @Test
    public void dineInReadsTheTableQrCode() throws Exception {
        OurMenu menu = openAllDay();
        menu.findViewById(R.id.orderingDineInBtn).performClick();
        Intent scan = shadowOf(menu).getNextStartedActivityForResult().intent;
        // A cancelled scan toasts and leaves the order type chooser showing.
        shadowOf(menu).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Scan Cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.orderTypeLayout).getVisibility());

        // The QR payload is JSON carrying the table code and branch; it arrives as SCAN_RESULT.
        String table = new JSONObject().put("TableCode", "T7").put("branchTitle", "Olaya")
                .put("branchLat", "24.6937").put("branchLng", "46.6853").put("branchID", "501").toString();
        shadowOf(menu).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", table).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("T7", text(menu.findViewById(R.id.deliveryAddressTV)));
        // A scanned table sets order type 2 and puts the table code and branch id on orderObj.
        assertEquals(2, menu.orderObj.orderType);
        assertEquals("T7", menu.orderObj.brandObject.branchObject.tableCode);
        assertEquals("501", menu.orderObj.brandObject.branchObject.branchID);
        assertChipsAtFullHeight(menu);
    }
}
