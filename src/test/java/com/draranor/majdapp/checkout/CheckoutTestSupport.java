package com.draranor.majdapp.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the checkout tests. The cart is built the way the menu screens build it
 * (the server's menu, ShowMenuItemDetails' product lines, OurMenu's checkout extras), and the
 * member is signed in the way the sign-in screen stores a profile.
 */
final class CheckoutTestSupport {

    /** Has PaymentIDs 1, 5, 3 and 6 (PayFort); delivery 10, no discount, tax 15%. */
    static final String DELIVERY_BRAND = "12163";
    /** Has PaymentIDs 5, 3 and 6 (web payment page); no delivery, discount 10%, tax 15%. */
    static final String PICKUP_BRAND = "12169";

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    private static final Gson gson = new Gson();

    private CheckoutTestSupport() {
    }

    /** Registers a new member on the server and stores its profile as the sign-in screen does. */
    static String signInNewMember(Context ctx) throws Exception {
        String mobile = "057" + String.format(Locale.US, "%07d", NEXT.incrementAndGet() % 10000000);
        JSONObject r = get(Config.getURL(ctx) + "opname=registration&mobnum=" + mobile
                + "&email=" + URLEncoder.encode("m" + mobile + "@test.example", "UTF-8")
                + "&cardno=0&fname=Checkout&lname=Tester&password=secret1&deviceid=null&tokenid=null");
        assertEquals(r.toString(), "Done", r.getString("Response"));
        JSONObject p = r.getJSONObject("Profile");
        ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit()
                .putString("FullName", p.getString("FullName"))
                .putString("MemberID", p.getString("LoyaltyCustomerID"))
                .putString("Email", p.getString("Email"))
                .putString("CardNumber", p.getString("CardNo"))
                .putString("VerifyPin", p.getString("CardPIN"))
                .putString("mobilenumber", p.getString("MobileNumber"))
                .commit();
        return mobile;
    }

    /** Sets the member's points balance on the server stand-in. */
    static void setPoints(String mobile, int points) {
        TestServer.server().addPoints(mobile, points - TestServer.server().pointsOf(mobile));
    }

    /** The delivery address the map screen (or an earlier order) saved for the brand. */
    static void saveRecentAddress(Context ctx, String brandID, String addressNote, String address) {
        OrderObject.CustomerAddress a = new OrderObject.CustomerAddress();
        a.AddressNote = addressNote;
        a.Address = address;
        a.Lat = "24.7136";
        a.Log = "46.6753";
        a.ID = "1";
        ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit()
                .putString("recentDeliveryAddressFor" + brandID, gson.toJson(a)).commit();
    }

    static MenuObject.BrandsMenu menu(Context ctx, String brandID) throws Exception {
        JSONObject body = new JSONObject().put("localCode", "en").put("brandid", brandID);
        JSONObject r = post(Config.getURLV2POST(ctx) + "opname=getmenubybrand", body);
        assertEquals(r.toString(), "Done", r.getString("Response"));
        return gson.fromJson(r.getJSONObject("Value").getJSONArray("Brands").getJSONObject(0).toString(), MenuObject.BrandsMenu.class);
    }

    static List<BrandsObject.BranchesValue> branches(Context ctx, String brandID) throws Exception {
        JSONObject body = new JSONObject().put("localCode", "en").put("lat", "0").put("lng", "0");
        JSONObject r = post(Config.getURLV2POST(ctx) + "opname=getorderbrands", body);
        JSONArray brands = r.getJSONArray("Value");
        for (int i = 0; i < brands.length(); i++) {
            BrandsObject.BrandsValue b = gson.fromJson(brands.getJSONObject(i).toString(), BrandsObject.BrandsValue.class);
            if (brandID.equals(b.ID)) return b.Branches;
        }
        throw new AssertionError("brand " + brandID + " not listed");
    }

    /** A cart line as ShowMenuItemDetails makes it (no add-ons). */
    static OrderObject.ProductsObject line(MenuObject.BrandsMenu menu, String productID, int quantity, String note) {
        for (MenuObject.ProductCategoriesObject c : menu.ProductCategories) {
            for (MenuObject.ProductsObject p : c.Products) {
                if (!p.ProductID.equals(productID)) continue;
                OrderObject.ProductsObject o = new OrderObject.ProductsObject();
                o.ProductID = p.ProductID;
                o.imgString = p.Image;
                o.desc = p.Description;
                o.Name = p.Name;
                o.enName = p.enName;
                o.Quantity = String.valueOf(quantity);
                o.Price = p.Price;
                o.NetPrice = String.valueOf(Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US))
                        .format(Double.parseDouble(p.Price) * quantity)));
                o.category = new OrderObject.CategoryObject();
                o.category.CategoryID = p.CategoryID != null ? p.CategoryID : c.CategoryID;
                o.category.ProgramID = p.ProgramID;
                o.category.MerchantID = p.MerchantID;
                o.Note = note == null ? "-" : note;
                return o;
            }
        }
        throw new AssertionError("no product " + productID);
    }

    /** The order OurMenu hands to checkout for a delivery cart. */
    static OrderObject deliveryOrder(Context ctx, MenuObject.BrandsMenu menu, OrderObject.ProductsObject... lines) {
        OrderObject o = new OrderObject();
        o.customer = new OrderObject.CustomerObject();
        o.customer.customerID = ctx.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).getString("MemberID", "0");
        o.programID = Config.PROG_ID;
        o.localCode = "1";
        o.orderDeliveryCharges = menu.DeliveryCharges;
        o.orderTaxPercentage = menu.TaxPercentage;
        o.orderTax = menu.TaxPercentage;
        o.brandID = menu.BrandID;
        o.products = new ArrayList<>(Arrays.asList(lines));
        o.orderNetPrice = "0";
        o.orderPrice = "0";
        return o;
    }

    /** The order OurMenu hands to checkout after UseSelectedBranch picked branches[index]. */
    static OrderObject pickupOrder(Context ctx, MenuObject.BrandsMenu menu, List<BrandsObject.BranchesValue> branches, int index,
                                   OrderObject.ProductsObject... lines) {
        OrderObject o = deliveryOrder(ctx, menu, lines);
        BrandsObject.BranchesValue value = branches.get(index);
        o.orderType = 1;
        o.brandObject = new OrderObject.BrandObject();
        o.brandObject.brandID = menu.BrandID;
        o.brandObject.branchObject = new OrderObject.BranchObject();
        o.brandObject.branchObject.branchName = value.Name;
        o.brandObject.branchObject.branchLat = value.Latitude;
        o.brandObject.branchObject.branchLng = value.Longitude;
        o.brandObject.branchObject.selectedIndex = index;
        o.brandObject.branchObject.branchID = value.ID;
        o.brandObject.branchObject.customMessages = value.customMessages;
        return o;
    }

    /** OurMenu.ProceedToCheckout's intent. */
    static Intent checkoutIntent(Context ctx, MenuObject.BrandsMenu menu, List<BrandsObject.BranchesValue> branches, OrderObject order) {
        return new Intent(ctx, CheckoutActivity.class)
                .putExtra("deliveryCharges", menu.DeliveryCharges)
                .putExtra("tax", menu.TaxPercentage)
                .putExtra("discount", menu.Discount)
                .putExtra("orderObj", gson.toJson(order))
                .putExtra("branchesObj", gson.toJson(branches))
                .putExtra("paymentObj", gson.toJson(menu.paymentOptions));
    }

    static CheckoutActivity openCheckout(Intent intent) {
        CheckoutActivity a = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // the screen asks the server for the device address when it opens
        TestServer.await(() -> deviceIpKnown(a));
        return a;
    }

    private static boolean deviceIpKnown(CheckoutActivity a) {
        try {
            java.lang.reflect.Field f = CheckoutActivity.class.getDeclaredField("deviceIP");
            f.setAccessible(true);
            return !"0.0.0.0".equals(f.get(a));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the cart line at position (its card). */
    static void tapLine(Activity a, int rvId, int position) {
        RecyclerView rv = a.findViewById(rvId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("line " + position + " not shown", h);
        h.itemView.performClick();
    }

    static int shownLines(Activity a, int rvId) {
        RecyclerView rv = a.findViewById(rvId);
        return rv.getAdapter().getItemCount();
    }

    /** Waits for a shown dialog that is neither a progress dialog nor one of those already seen. */
    static Dialog awaitDialog(List<Dialog> before) {
        Dialog[] found = new Dialog[1];
        TestServer.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !(d instanceof ProgressDialog) && !before.contains(d)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static List<Dialog> dialogsNow() {
        return new ArrayList<>(ShadowDialog.getShownDialogs());
    }

    static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        assertNotNull("dialog has no message", m);
        return m.getText().toString();
    }

    static void tapPositive(Dialog d) {
        View b = d.findViewById(android.R.id.button1);
        assertNotNull("dialog has no positive button", b);
        b.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** Orders stored on the server for this mobile number, oldest first. */
    static List<Map<String, Object>> ordersOf(String mobile) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : TestServer.server().orderIds()) {
            Map<String, Object> o = TestServer.server().order(id);
            Map<?, ?> c = (Map<?, ?>) o.get("customer");
            if (c != null && mobile.equals(c.get("customerMobile"))) {
                o.put("_id", id);
                out.add(o);
            }
        }
        return out;
    }

    /** Places a pickup order paid at the branch through the checkout screen; returns its id. */
    static String placeAtBranch(Context ctx, String mobile) throws Exception {
        MenuObject.BrandsMenu menu = menu(ctx, PICKUP_BRAND);
        List<BrandsObject.BranchesValue> branches = branches(ctx, PICKUP_BRAND);
        CheckoutActivity a = openCheckout(checkoutIntent(ctx, menu, branches,
                pickupOrder(ctx, menu, branches, 0, line(menu, "p302", 1, null), line(menu, "p401", 1, "warm please"))));
        a.findViewById(com.draranor.majdapp.R.id.branchpaymentCB).performClick();
        int before = ordersOf(mobile).size();
        List<Dialog> dialogs = dialogsNow();
        a.findViewById(com.draranor.majdapp.R.id.placeOrder_btn).performClick();
        awaitDialog(dialogs);
        List<Map<String, Object>> orders = ordersOf(mobile);
        assertEquals(before + 1, orders.size());
        return (String) orders.get(orders.size() - 1).get("_id");
    }

    /** Opens "your orders" (as the success dialog does) and taps the card of the order. */
    static com.draranor.majdapp.Ordering.OrderDetails openFromHistory(Context ctx, String orderID) {
        com.draranor.majdapp.Ordering.OrderingBNavigationActivity orders = Robolectric.buildActivity(
                com.draranor.majdapp.Ordering.OrderingBNavigationActivity.class,
                new Intent(ctx, com.draranor.majdapp.Ordering.OrderingBNavigationActivity.class).putExtra("finishOrdering", true))
                .setup().get();
        RecyclerView rv = orders.findViewById(com.draranor.majdapp.R.id.orderingOrdersRV);
        TestServer.await(() -> rv.getAdapter().getItemCount() > 0);
        // the cards ignore taps within a second of the previous one
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String idText = orders.getText(com.draranor.majdapp.R.string.IDLabel) + " : " + orderID;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h == null) continue;
            TextView id = h.itemView.findViewById(com.draranor.majdapp.R.id.orderID);
            if (idText.equals(id.getText().toString())) {
                h.itemView.findViewById(com.draranor.majdapp.R.id.brandCard).performClick();
                Intent next = shadowOf(orders).getNextStartedActivity();
                assertNotNull("the card opened nothing", next);
                assertEquals(com.draranor.majdapp.Ordering.OrderDetails.class.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(com.draranor.majdapp.Ordering.OrderDetails.class, next).setup().get();
            }
        }
        throw new AssertionError("order " + orderID + " not in the list");
    }

    static JSONObject get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return new JSONObject(read(c));
        } finally {
            c.disconnect();
        }
    }

    static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("mms_secretkey", Config.secretKey);
        c.setRequestProperty("mms_merchant", Config.merchantKey);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            return new JSONObject(read(c));
        } finally {
            c.disconnect();
        }
    }

    /** Opens url as a browser would, without following redirects; returns the Location it is sent to. */
    static String redirectOf(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }
}
