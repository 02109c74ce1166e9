/*
 * Helpers for Robolectric checkout tests that work through TestServer. A test calls signIn first
 * to register a fresh member and store its profile in the "prefs_235" shared preferences. It then
 * calls checkout, which fetches the brand's menu and branches, builds an order and launches
 * CheckoutActivity with them as extras. usePoints and place drive the screen, and ordersOf,
 * onlyOrder, at and payment read the orders the server recorded. The order matters because
 * checkout reads MemberID from those same preferences, and NEXT is shared by every test in the JVM
 * so each sign-in gets a new mobile number.
 */
package com.draranor.majdapp.checkout;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.OrderDetails;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

final class CheckoutTestSupport {
    // DELIVERY: cash, branch, points, PayFort; delivery 10, tax 15%. PICKUP: branch, points, web page; discount 10%, tax 15%.
    static final String DELIVERY = "12163", PICKUP = "12169";
    /**
     * Values for checkout's where argument: NO_ADDRESS sets neither a branch nor a saved address,
     * HOME saves and selects a delivery address, and AT_BRANCH attaches the brand's first branch
     * with order type 1.
     */
    static final int NO_ADDRESS = 0, HOME = 1, AT_BRANCH = 2;
    static final Gson GSON = new Gson();
    /**
     * Seeded from the last five digits of the clock (0 to 99999), so runs started at different
     * times are unlikely to reuse numbers; it is atomic so concurrent sign-ins each get a distinct
     * value.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    static String signIn(Context c) throws Exception {
        TestServer.use(c);
        // The counter is taken modulo 10,000,000 and zero-padded to seven digits, so counter 12345
        // gives "0570012345".
        String mobile = String.format(Locale.US, "057%07d", NEXT.incrementAndGet() % 10000000);
        // The mobile doubles as the e-mail's local part, and %40 is the URL-encoded @; the null
        // body makes call send a plain GET.
        JSONObject p = call(Config.getURL(c) + "opname=registration&mobnum=" + mobile + "&email=m" + mobile
                + "%40test.example&cardno=0&fname=A&lname=B&password=secret1&deviceid=null&tokenid=null", null).getJSONObject("Profile");
        // commit writes synchronously, unlike apply, so the activities built right after already
        // see the member's details.
        c.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit().putString("FullName", p.getString("FullName"))
                .putString("MemberID", p.getString("LoyaltyCustomerID")).putString("Email", p.getString("Email"))
                .putString("CardNumber", p.getString("CardNo")).putString("VerifyPin", p.getString("CardPIN"))
                .putString("mobilenumber", mobile).commit();
        return mobile;
    }

    /**
     * Adds the difference between the target and the current balance, so a balance of 30 set to
     * 100 adds 70, and set to 10 adds -20.
     */
    static void setPoints(String mobile, int points) {
        TestServer.server().addPoints(mobile, points - TestServer.server().pointsOf(mobile));
    }

    /** The checkout screen as the menu opens it; items are "productID:quantity". */
    static CheckoutActivity checkout(Context c, String brand, int where, String... items) throws Exception {
        // Both requests go to the V2 POST endpoint, and only the first entry of Brands in the menu
        // reply is used.
        String api = Config.getURLV2POST(c);
        MenuObject.BrandsMenu menu = GSON.fromJson(call(api + "opname=getmenubybrand", new JSONObject().put("localCode", "en")
                .put("brandid", brand)).getJSONObject("Value").getJSONArray("Brands").get(0).toString(), MenuObject.BrandsMenu.class);
        JSONArray brands = call(api + "opname=getorderbrands", new JSONObject().put("localCode", "en").put("lat", "0").put("lng", "0"))
                .getJSONArray("Value");
        List<BrandsObject.BranchesValue> branches = null;
        // Every brand is scanned and the last one whose ID matches wins; if none matches, branches
        // stays null and AT_BRANCH throws a NullPointerException.
        for (int i = 0; i < brands.length(); i++) {
            BrandsObject.BrandsValue b = GSON.fromJson(brands.get(i).toString(), BrandsObject.BrandsValue.class);
            if (brand.equals(b.ID)) branches = b.Branches;
        }
        OrderObject o = new OrderObject();
        o.customer = new OrderObject.CustomerObject();
        o.customer.customerID = c.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).getString("MemberID", "0");
        o.programID = Config.PROG_ID;
        o.localCode = "1";
        o.orderDeliveryCharges = menu.DeliveryCharges;
        o.orderTaxPercentage = o.orderTax = menu.TaxPercentage;
        o.brandID = menu.BrandID;
        // Order totals start at "0"; each line item carries its own net price.
        o.orderNetPrice = o.orderPrice = "0";
        o.products = new ArrayList<>();
        // Each item matches every product with that ID across all categories, so a product listed
        // in two categories is added twice and an unknown ID adds nothing; q[1] is read only after
        // a match.
        for (String item : items) {
            String[] q = item.split(":");
            for (MenuObject.ProductCategoriesObject cat : menu.ProductCategories) {
                for (MenuObject.ProductsObject p : cat.Products) {
                    if (!p.ProductID.equals(q[0])) continue;
                    OrderObject.ProductsObject l = new OrderObject.ProductsObject();
                    l.ProductID = p.ProductID;
                    l.Name = p.Name;
                    l.enName = p.enName;
                    l.imgString = p.Image;
                    l.desc = p.Description;
                    l.Quantity = q[1];
                    l.Price = p.Price;
                    // Net price is unit price times quantity: price "12.5" with quantity "3" gives
                    // "37.5".
                    l.NetPrice = String.valueOf(Double.parseDouble(p.Price) * Integer.parseInt(q[1]));
                    l.Note = "-";
                    l.category = new OrderObject.CategoryObject();
                    // Falls back to the enclosing category's ID when the product has none.
                    l.category.CategoryID = p.CategoryID != null ? p.CategoryID : cat.CategoryID;
                    l.category.ProgramID = p.ProgramID;
                    l.category.MerchantID = p.MerchantID;
                    o.products.add(l);
                }
            }
        }
        if (where == AT_BRANCH) {
            BrandsObject.BranchesValue v = branches.get(0);
            o.orderType = 1;
            o.brandObject = new OrderObject.BrandObject();
            o.brandObject.brandID = menu.BrandID;
            OrderObject.BranchObject b = o.brandObject.branchObject = new OrderObject.BranchObject();
            b.branchName = v.Name;
            b.branchLat = v.Latitude;
            b.branchLng = v.Longitude;
            b.branchID = v.ID;
            b.customMessages = v.customMessages;
        }
        if (where == HOME) {
            OrderObject.CustomerAddress a = new OrderObject.CustomerAddress();
            a.AddressNote = "Home";
            a.Address = "King Fahd Rd 12";
            a.Lat = "24.7";
            a.Log = "46.6";
            a.ID = "1";
            // The address is saved under a key ending in the brand ID before the activity is
            // built, so it is already in place when the screen starts.
            c.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit().putString("recentDeliveryAddressFor" + brand, GSON.toJson(a)).commit();
        }
        // setup drives the activity through create, start and resume, and the order, branches and
        // payment options travel as JSON extras.
        CheckoutActivity a = Robolectric.buildActivity(CheckoutActivity.class, new Intent(c, CheckoutActivity.class)
                .putExtra("deliveryCharges", menu.DeliveryCharges).putExtra("tax", menu.TaxPercentage)
                .putExtra("discount", menu.Discount).putExtra("orderObj", GSON.toJson(o))
                .putExtra("branchesObj", GSON.toJson(branches)).putExtra("paymentObj", GSON.toJson(menu.paymentOptions))).setup().get();
        Field ip = CheckoutActivity.class.getDeclaredField("deviceIP");
        ip.setAccessible(true);
        TestServer.await(() -> {
            try {
                return !"0.0.0.0".equals(ip.get(a));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The recent-address checkbox is ticked only after that wait, so the saved Home address is
        // selected on a fully started screen.
        if (where == HOME) a.findViewById(R.id.recentAddressCB).performClick();
        return a;
    }

    static String text(View v) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) v).getText().toString();
    }

    static View row(RecyclerView rv, int position) {
        // Idling the main looper first lets pending layout run; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, and that would throw here.
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void usePoints(CheckoutActivity a, String paid) {
        a.findViewById(R.id.pointsPaymentCB).performClick();
        // Waits until no progress dialog is showing and the paid-by-points label reads exactly
        // paid.
        TestServer.await(() -> !progressShowing() && text(a.findViewById(R.id.payedByPointsTV)).equals(paid));
    }

    /** Taps "place order" and waits for the dialog that answers. */
    static Dialog place(CheckoutActivity a) {
        // The dialogs shown so far are copied, so the answer is recognised as one that was not
        // there before the tap.
        List<Dialog> seen = new ArrayList<>(ShadowDialog.getShownDialogs());
        a.findViewById(R.id.placeOrder_btn).performClick();
        return awaitDialog(seen);
    }

    static Dialog awaitDialog(List<Dialog> seen) {
        // The one-slot array lets the lambda hand back the dialog; progress dialogs are skipped,
        // and if several new ones show, the last in the list wins.
        Dialog[] found = new Dialog[1];
        TestServer.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !(d instanceof ProgressDialog) && !seen.contains(d)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String message(Dialog d) {
        // Reads the standard android.R.id.message view, which AlertDialog uses for its text.
        return text(d.findViewById(android.R.id.message));
    }

    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    static List<Map<String, Object>> ordersOf(String mobile) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Keeps each server order whose customer.customerMobile equals mobile; an order without
        // that field yields null and is skipped.
        for (String id : TestServer.server().orderIds()) {
            Map<String, Object> o = TestServer.server().order(id);
            if (mobile.equals(at(o, "customer", "customerMobile"))) {
                // The server's order ID is added under "_id" to each returned map.
                o.put("_id", id);
                out.add(o);
            }
        }
        return out;
    }

    static Map<String, Object> onlyOrder(String mobile) {
        List<Map<String, Object>> orders = ordersOf(mobile);
        // Fails the test unless exactly one order belongs to this mobile.
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    static Object at(Object map, String... path) {
        // Follows each key in turn; a missing last key returns null, while a missing earlier key
        // makes the next get run on null and throw.
        for (String k : path) map = ((Map<?, ?>) map).get(k);
        return map;
    }

    static Map<?, ?> payment(Map<String, Object> order, int id) {
        for (Object p : (List<?>) order.get("orderpayment")) {
            // Comparing through intValue lets any Number type match, so 2.0 matches id 2; when
            // nothing matches, the test fails and the message shows the whole payment list.
            if (((Number) at(p, "PaymentID")).intValue() == id) return (Map<?, ?>) p;
        }
        throw new AssertionError("no payment " + id + " in " + order.get("orderpayment"));
    }

    /** Opens your orders and taps the order's card. */
    static OrderDetails openFromHistory(Context c, String orderID) {
        OrderingBNavigationActivity orders = Robolectric.buildActivity(OrderingBNavigationActivity.class,
                new Intent(c, OrderingBNavigationActivity.class).putExtra("finishOrdering", true)).setup().get();
        RecyclerView rv = orders.findViewById(R.id.orderingOrdersRV);
        // Waits until the list holds at least one order card.
        TestServer.await(() -> rv.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // cards ignore taps within a second
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Scrolling first makes sure the card at position i is laid out before row looks up
            // its view holder.
            rv.scrollToPosition(i);
            View card = row(rv, i);
            // Matching on " : " plus the ID avoids a card whose ID only ends with the same digits,
            // so a label ending " : 1234" does not match id 234.
            if (text(card.findViewById(R.id.orderID)).endsWith(" : " + orderID)) {
                card.findViewById(R.id.brandCard).performClick();
                // The card starts its screen for result, and that intent is replayed into a fresh
                // OrderDetails activity.
                Intent next = shadowOf(orders).getNextStartedActivityForResult().intent;
                return Robolectric.buildActivity(OrderDetails.class, next).setup().get();
            }
        }
        throw new AssertionError("order " + orderID + " not in the list");
    }

    static JSONObject call(String url, JSONObject body) throws Exception {
        // With a null body the request is a GET without headers; with a body, setDoOutput turns it
        // into a POST that sends the JSON along with Config's two key headers.
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            h.setRequestProperty("mms_secretkey", Config.secretKey);
            h.setRequestProperty("mms_merchant", Config.merchantKey);
            h.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(h.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole response as one token; an error status
            // makes getInputStream throw, and an empty reply makes next throw
            // NoSuchElementException.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
