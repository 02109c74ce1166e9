/*
 * Shows one brand's menu as a category strip above a flat list of category header rows and product
 * rows, keeps a cart of products with a running total, and prepares the order's type and branch
 * before handing off to checkout. onCreate reads the brand JSON from the Intent and starts
 * LoadMenuAPI; its reply goes through ParseMenu, which fills the lists and then picks the
 * order-type chooser or the delivery-address view. The cart, the loaded brand menu, branch status
 * and the order object live in fields shared by all methods. Child screens for item details, the
 * map, checkout and the QR scanner return through onActivityResult, which updates those fields.
 * Branch status values are maxima over the brand's branches, and CheckbranchesStatus recomputes
 * them before each view or dialog that depends on them.
 */
package com.draranor.majdapp.Ordering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.Adapters.BranchesBottomSheetAdapter;
import com.draranor.majdapp.Ordering.Adapters.MenuCategoryAdapter;
import com.draranor.majdapp.Ordering.Adapters.MenuItemAdapter;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.ItemsCount;
import com.draranor.majdapp.Ordering.Objects.MenuItemObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.Utils.HidingScrollListener;
import com.draranor.majdapp.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.AnimationUtil;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.app.AppController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the swipe-to-refresh listener: a pull clears the lists and reloads the menu.
 */
public class OurMenu extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Non-empty categories shown in categoryRV; ParseMenu appends to it and onRefresh clears it.
     */
    List<MenuObject.ProductCategoriesObject> itemsCategoryList = new ArrayList<>();
    /**
     * Flat rows for menuItemsRV: each non-empty category adds one header row followed by one row
     * per product, in server order.
     */
    List<MenuItemObject> menuItemObjectList = new ArrayList<>();
    RecyclerView menuItemsRV,categoryRV;
    SwipeRefreshLayout refreshMenu;
    MenuCategoryAdapter menuCategoryAdapter;
    MenuItemAdapter menuItemAdapter;
    SharedPreferences sp;
    /**
     * Replaced by the first parsed brand of each menu reply. Delivery charges, tax, discount,
     * payment options and BrandID are read from it by later steps, so those steps assume a menu
     * has loaded.
     */
    public MenuObject.BrandsMenu brandMenuObject = new MenuObject.BrandsMenu();
    /**
     * Order being built: customer and language are set in onCreate, prices by CalculatePrice,
     * products by AddToCart, and type and branch by UseSelectedBranch or a table scan. It is
     * serialized to JSON for checkout.
     */
    public OrderObject orderObj = new OrderObject();
    public OrderObject.CustomerObject customerObj = new OrderObject.CustomerObject();
    public List<MenuObject.PaymentOptionsOject> paymentObjList = new ArrayList<>();
    Gson gson = new Gson();
    TextView totalTV,deliveryTypeTV,deliveryAddressTV;
    /**
     * Delivery charges and discount from the menu reply, kept as strings; ParseMenu overwrites the
     * "0" defaults.
     */
    String dc = "0";
    String discount = "0";
    String local = "en",selectedBrandName = "";
    /**
     * Language code carried by the order: "2" when the stored locale is "ar", otherwise "1".
     * LoadMenuAPI maps it back to "ar" or "en" for the menu request.
     */
    String localCode = "1";
    /**
     * viewMenuOnly becomes true when branch status shows everything closed or the user picks
     * view-only; pickupfromBranchSelected decides what ShowDeliveryAddress opens.
     */
    public boolean viewMenuOnly = false,pickupfromBranchSelected = false;
    LinearLayout showDeliveryAddressView,noRecentAddressView,orderTypeLayout,noMenuLayout,locationDisabledView;
    RelativeLayout deliveryaddressView,bottomViewCard;
    /**
     * Brand as passed in the Intent; its "ID" is the brandid of every menu request.
     */
    JSONObject brandJsonObject ;
    /**
     * Same brand data parsed with Gson; it supplies the branches, the image handed to
     * MenuItemAdapter, the DineIN flag and the brand ID put into order brand objects.
     */
    BrandsObject.BrandsValue bObject;
    /**
     * Cart contents. After AddToCart, orderObj.products refers to this same list, so a change to
     * one shows in the other.
     */
    public List<OrderObject.ProductsObject> productsObjList ;
    SnappingLinearLayoutManager linearLayoutManagerVert;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the QR scan uses the
     * scanner library's own code and is handled before these are checked.
     */
    public static int ITEMDETAIL_ACT = 1000,CHECKOUT_ACT = 2000, MAP_ACT = 3000,PAYMENT_ACT = 6000;
    View statusColorBar;
    ImageView deliveryImg,editDeliveryTypeImg;
    /**
     * Set from the menu's payment options (PaymentID 1 for home delivery, 5 for pickup) in
     * refreshDeliveryAddressView. They are only ever set to true, so once an option is found it
     * stays available until the activity is recreated.
     */
    boolean pickupFromBranchAvailable = false,homeDeliveryAvailabel = false;
    BranchesBottomSheetAdapter branchesBottomSheetAdapter;
    /**
     * Branch list of the brand from the Intent. It is used for status checks and the pickup sheet,
     * and is passed as JSON to the map and checkout screens.
     */
    List<BrandsObject.BranchesValue> branchesObj = new ArrayList<>();
    /**
     * Number of products in the cart, equal to the size of productsObjList after each cart update.
     * It drives the toolbar bag icon, its badge and the bottom total card.
     */
    int mCartItemCount = 0;
    /**
     * One entry per non-empty category, holding its index and product count, so that a category
     * index can be turned into a row index in menuItemObjectList.
     */
    List<ItemsCount> itemsCountList = new ArrayList<>();
    /**
     * Highest branch status among branches within 20 km of the saved address, and among all
     * branches; both are computed in CheckbranchesStatus.
     */
    int bInRangestatus = 0,bAllstatus = 0;
    /**
     * Time of the last accepted checkout tap, in elapsedRealtime milliseconds, used by the
     * one-second debounce in ProceedToCheckout.
     */
    private long mLastClickTime = 0;
    /**
     * Most recently shown bottom sheet. Each Show method replaces it, and dismissBottomSheet and
     * the result handlers close it.
     */
    BottomSheetDialog bottomSheetDialog = null;
    /**
     * dineInOrderSelected becomes true after a table code is scanned; from then on
     * refreshDeliveryAddressView shows the dine-in layout ahead of every other case.
     */
    boolean onlineOrderSelected = false,dineInOrderSelected = false;
    TextView textCartItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ourmenu_recyclerview_layout);
        productsObjList = new ArrayList<>();
        // Prices start as "0" so that totalTV and checkout have a value before any product is
        // added.
        orderObj.orderNetPrice = "0";
        orderObj.orderPrice = "0";

        setTitle(getText(R.string.OurMenu));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));

        refreshMenu = findViewById(R.id.refreshBrandMenu);
        deliveryImg = findViewById(R.id.deliveryImg);
        showDeliveryAddressView = findViewById(R.id.showDeliveryAddressView);
        deliveryAddressTV = findViewById(R.id.deliveryAddressTV);
        editDeliveryTypeImg = findViewById(R.id.editDeliveryTypeImg);
        statusColorBar = findViewById(R.id.statusColorBar);
        deliveryaddressView = findViewById(R.id.deliveryaddressView);
        noRecentAddressView = findViewById(R.id.noRecentAddressView);
        locationDisabledView = findViewById(R.id.locationDisabledView);
        categoryRV = findViewById(R.id.categoryRV);
        menuItemsRV = findViewById(R.id.menuItemsRV);
        noMenuLayout = findViewById(R.id.noMenuLayout);
        bottomViewCard = findViewById(R.id.bottomViewCard);
        bottomViewCard.bringToFront();

        // App-private store holding the member ID and, per brand, the saved recent address
        // together with its note and coordinates.
        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        try
        {
            // Any failure while reading the locale leaves localCode at "1".
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // get language
            String text = sharedPrefs.getString("Locale","");

            if (text.equals("ar"))
            {
                localCode = "2";
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // prepare orderObject
        customerObj.customerID = sp.getString("MemberID", "0");
        // customerObj takes its ID from the stored "MemberID", or "0" when none is stored. The
        // order then carries it along with the program ID and the language code.
        orderObj.customer = customerObj;
        orderObj.programID = Config.PROG_ID;
        orderObj.localCode = localCode;

        categoryRV =  findViewById(R.id.categoryRV);
        menuItemsRV = findViewById(R.id.menuItemsRV);
        totalTV = findViewById(R.id.totalTV);
        deliveryTypeTV = findViewById(R.id.deliveryTypeTV);
        orderTypeLayout = findViewById(R.id.orderTypeLayout);


        // Categories scroll horizontally above a vertical item list; both lists have nested
        // scrolling turned off.
        categoryRV.setHasFixedSize(true);
        categoryRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));

        menuItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        menuItemsRV.setLayoutManager(linearLayoutManagerVert);

        categoryRV.setNestedScrollingEnabled(false);
        menuItemsRV.setNestedScrollingEnabled(false);

        // The Intent must carry "mObject", the brand JSON. The adapters built below read bObject,
        // so the brand has to parse here.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            try
            {
                String value = bundle.getString("mObject");
                brandJsonObject = new JSONObject(value);

                // selected brandname
                selectedBrandName = bundle.getString("selectedBrandName");
                bObject = gson.fromJson(brandJsonObject.toString(), BrandsObject.BrandsValue.class);
                branchesObj.addAll(bObject.Branches);
                getSupportActionBar().setTitle(bObject.Name);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // The adapters hold the field lists themselves, so later appends and clears only need
        // notifyDataSetChanged.
        menuCategoryAdapter = new MenuCategoryAdapter(itemsCategoryList,OurMenu.this,OurMenu.this);
        menuItemAdapter = new MenuItemAdapter(menuItemObjectList,bObject.Img,OurMenu.this);
        categoryRV.setAdapter(menuCategoryAdapter);
        menuItemsRV.setAdapter(menuItemAdapter);
        menuItemsRV.setItemAnimator(new DefaultItemAnimator());
        // Scrolling the item list moves the bottom cart card through hideViews and showViews; both
        // do nothing while the cart is empty.
        listener = new HidingScrollListener(50) {
            @Override
            public void onHide() {
                hideViews();

            }

            @Override
            public void onShow() {
                showViews();

            }
        };
        menuItemsRV.addOnScrollListener(listener);

        refreshMenu.setOnRefreshListener(this);
        // Posting the first load defers it until the layout is attached, so the refresh spinner
        // that LoadMenuAPI starts can be drawn.
        refreshMenu.post(
                () -> {
                    LoadMenuAPI();
                }
        );
    }

    /**
     * Posts the menu request for the brand. On a "Done" reply it updates branch timing and parses
     * the menu. Without a connection it only shows a toast and stops the spinner. Each call
     * appends to the lists; it is called from onCreate and from onRefresh, and onRefresh clears
     * the lists first.
     */
    private void LoadMenuAPI()
    {
        boolean checkInternet = new InternetDetect(OurMenu.this).isConnectingToInternet();

        // check for Internet status
        if (!checkInternet) {
            // Internet connection is not present
            Toast.makeText(OurMenu.this,"NO INTERNET!", Toast.LENGTH_SHORT).show();
            refreshMenu.setRefreshing(false);
            return;
        }

        String url = Config.getURLV2POST(OurMenu.this) + "opname=getmenubybrand";

        JSONObject mObject = new JSONObject();
        try
        {
            // local is reset on every call and derived from localCode: "2" gives "ar" and anything
            // else gives "en".
            local = "en";
            if (localCode.equals("2"))
                local = "ar";

            mObject.put("localCode",local);
            // If brandJsonObject is null or has no "ID", the exception is logged and the request
            // is sent without brandid.
            mObject.put("brandid",brandJsonObject.getString("ID"));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        menuItemsRV.setEnabled(false);
        categoryRV.setEnabled(false);

        refreshMenu.setRefreshing(true);

        // The success handler stops the spinner first, so it also stops when parsing fails.
        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, mObject,
                response -> {

                    try {
                        refreshMenu.setRefreshing(false);

                        // The status is compared with "Done" ignoring case. A reply containing
                        // "Update" asks for an app update, and any other reply shows its "Value"
                        // text.
                        if (response.getString("Response").equalsIgnoreCase("Done")) {
                            CheckBranchTiming();
                            ParseMenu(response);

                        } else if(response.getString("Response").contains("Update")){
                            Toast.makeText(OurMenu.this, "Update app to continue", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(OurMenu.this, response.getString("Value"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        refreshMenu.setRefreshing(false);
                        e.printStackTrace();
                    }


                }, error -> {

            // Network or HTTP errors are only logged and end the spinner. The lists stay as they
            // were, which is empty after a refresh.
            error.printStackTrace();
            refreshMenu.setRefreshing(false);

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request carries the merchant credentials from Config and a JSON content
                // type.
                Map<String, String> KeyValueMap = new HashMap<>();
                KeyValueMap.put("mms_secretkey", Config.secretKey);
                KeyValueMap.put("mms_merchant", Config.merchantKey);
                KeyValueMap.put("Content-Type", "application/json");
                return KeyValueMap;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Zero initial timeout, zero retries and a backoff of 1.0, so Volley does not resend a
        // failed request.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjRequest);

    }

    /**
     * Passes every branch of bObject to BranchTimeLeft on a fresh OrderingMapActivity instance.
     * This runs before ParseMenu handles the same reply.
     */
    private void CheckBranchTiming() {
        OrderingMapActivity orderingMapActivity = new OrderingMapActivity();
        for (BrandsObject.BranchesValue branchesValue:bObject.Branches)
        {
            orderingMapActivity.BranchTimeLeft(branchesValue);
        }

    }

    // show or hide the bottom cart view
    public void showViews() {
        // With an empty cart the card keeps the visibility that setupBadge and AddToCart gave it,
        // so scrolling never brings it back.
        if(mCartItemCount>0)
        {
            listener.resetScrollDistance();
            AnimationUtil.slideDown(bottomViewCard);
        }

    }

    /**
     * Counterpart of showViews for the listener's onHide callback; an empty cart is skipped in the
     * same way.
     */
    public void hideViews() {
        // hide views
        if(mCartItemCount>0)
            AnimationUtil.slideUp(bottomViewCard);
    }

    /**
     * Created in onCreate. showViews calls resetScrollDistance on it, so it must exist before the
     * first scroll callback.
     */
    public HidingScrollListener listener;

    /**
     * The bag item is visible only when the cart has items; invalidateOptionsMenu after each cart
     * change runs this method again. A custom action view does not route its clicks to
     * onOptionsItemSelected on its own, so its click listener forwards them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart_menu, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_bag);

        View actionView = menuItem.getActionView();
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);

        if(mCartItemCount>0)
            menu.findItem(R.id.action_bag).setVisible(true);
        else
            menu.findItem(R.id.action_bag).setVisible(false);
        
        setupBadge();

        actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));

        return true;
    }

    /**
     * Shows the cart count on the bag badge, capped at 99 (120 items show "99"), and toggles the
     * bottom card along with it. Visibility changes only when it differs from the current state,
     * and nothing happens before onCreateOptionsMenu has set textCartItemCount.
     */
    private void setupBadge() {

        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                    bottomViewCard.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(mCartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                    bottomViewCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The bag opens checkout through the same debounced path as the bottom card.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_bag:
                ProceedToCheckout(bottomViewCard);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns a category index from the strip into the row of that category's header in menuItemsRV;
     * each earlier category takes its product count plus one header row. With categories of 3 and
     * 2 products, index 2 gives (3+1)+(2+1) = 7. An index past itemsCountList throws
     * IndexOutOfBoundsException, which is caught and logged, so no scroll happens.
     */
    public void scrollItemsRVToPosition(int menuItemPosition) {

        try
        {
            int offset = 0;
            if (menuItemPosition != 0)
            {
                for (int x = 0; x < menuItemPosition; x++) {
                    offset += itemsCountList.get(x).getNumOfItems() + 1;
                }
            }

            // An offset beyond the list size is pulled back to the last row.
            if(offset > menuItemObjectList.size())
                offset = menuItemObjectList.size()-1;
            menuItemsRV.smoothScrollToPosition(offset);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first entry of the "Brands" array. Rows are appended to menuItemObjectList
     * and itemsCountList rather than replacing them, so the lists must be cleared beforehand;
     * onRefresh clears all three. Any parsing exception is only logged, which
     * can leave the lists partly filled.
     */
    private void ParseMenu(JSONObject response) {
        try
        {
            // Expected reply shape: Value.Brands[0] is a brand menu, which Gson maps onto
            // MenuObject.BrandsMenu.
            JSONObject obj = response.getJSONObject("Value");
            JSONArray brandsMenuObject = obj.getJSONArray("Brands");
            JSONObject brandMenuObj = brandsMenuObject.getJSONObject(0);

            brandMenuObject = gson.fromJson(brandMenuObj.toString(), MenuObject.BrandsMenu.class);
            dc = brandMenuObject.DeliveryCharges;
            discount = brandMenuObject.Discount;
            // paymentObjList refers to the brand's own list; refreshDeliveryAddressView and
            // ProceedToCheckout read the options from brandMenuObject directly.
            paymentObjList = brandMenuObject.paymentOptions;

            // prepare order object
            orderObj.orderDeliveryCharges = brandMenuObject.DeliveryCharges;
            orderObj.orderTaxPercentage = brandMenuObject.TaxPercentage;

            getSupportActionBar().setTitle(brandMenuObject.BrandName);

            // loop for categories and filter for nonempty items
            // check if category object have product objects
            List<MenuObject.ProductCategoriesObject> temp = new ArrayList<>();

            // temp keeps the categories that have at least one product, in server order, so the
            // strip matches the header rows built below.
            for(MenuObject.ProductCategoriesObject c: brandMenuObject.ProductCategories)
            {
                if(c.Products.size()>0)
                    temp.add(c);
            }

            int offset = 0;
                // Example: categories A (2 products), B (none) and C (1) give the rows A-header,
                // A1, A2, C-header, C1, and itemsCountList entries (0, 2) and (1, 1). B is skipped
                // in both lists, so the indexes stay aligned with itemsCategoryList.
                for(MenuObject.ProductCategoriesObject category: brandMenuObject.ProductCategories)
                {
                    if(category.Products.size()>0) {
                        menuItemObjectList.add(new MenuItemObject(brandMenuObject.BrandID,category, null, false));
                        itemsCountList.add(new ItemsCount(offset, category.Products.size() == 0 ? 1 : category.Products.size()));

                        for (MenuObject.ProductsObject o : category.Products) {
                            menuItemObjectList.add(new MenuItemObject(brandMenuObject.BrandID,category, o, true));
                        }
                        // offset counts only non-empty categories, which makes it the category's
                        // index in the strip.
                        offset++;
                    }
                }

            // set tax object
            if(brandMenuObject.TaxPercentage!=null)
                orderObj.orderTax = brandMenuObject.TaxPercentage;

            // set brandID
            if(brandMenuObject.BrandID!=null)
                orderObj.brandID = brandMenuObject.BrandID;

            //load delivery address view
            orderTypeLayout.setVisibility(View.GONE);

            // Brands offering dine-in first show the order-type chooser; other brands go straight
            // to the delivery-address logic.
            if(bObject.DineIN)
            {
                orderTypeLayout.setVisibility(View.VISIBLE);
            }else
            {
                refreshDeliveryAddressView();
            }

            refreshMenu.setRefreshing(false);
            // Categories are added last, and both adapters redraw only after all rows exist.
            itemsCategoryList.addAll(temp);
            menuCategoryAdapter.notifyDataSetChanged();
            menuItemAdapter.notifyDataSetChanged();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the results of child screens. parseActivityResult returns null unless the request
     * code belongs to the scanner, so a non-null result is a table QR scan and ends the method.
     * The other request codes are handled after that.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {

                Toast.makeText(getApplicationContext(),"Scan Cancelled!",Toast.LENGTH_SHORT).show();
            } else {
                try
                {
                    // get branch details and table code
                    JSONObject jsonObj = new JSONObject(result.getContents());
                    // The scan content must be JSON with TableCode, branchTitle, branchLat,
                    // branchLng and branchID. A missing key throws partway through, and the
                    // exception is caught and logged, so the fields set before that point keep
                    // their new values.
                    deliveryAddressTV.setText(jsonObj.getString("TableCode"));
                    // set dine-in delivery layout
                    dineInOrderSelected = true;
                    orderTypeLayout.setVisibility(View.GONE);

                    // Order type 2 marks dine-in, while pickup uses 1. The scanned branch replaces
                    // any earlier brand object.
                    orderObj.orderType = 2;
                    OrderObject.BrandObject bObj = new OrderObject.BrandObject();
                    OrderObject.BranchObject bBranchObject = new OrderObject.BranchObject();
                    bObj.brandID = bObject.ID;
                    bBranchObject.tableCode = jsonObj.getString("TableCode");
                    bBranchObject.branchName = jsonObj.getString("branchTitle");
                    bBranchObject.branchLat = jsonObj.getString("branchLat");
                    bBranchObject.branchLng = jsonObj.getString("branchLng");
                    bBranchObject.branchID = jsonObj.getString("branchID");
                    bObj.branchObject = bBranchObject;
                    orderObj.brandObject = bObj;

                    refreshDeliveryAddressView();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            return;
        }else{
            super.onActivityResult(requestCode, resultCode, intent);

            if(requestCode == ITEMDETAIL_ACT)
            {
                // Item details return one product as JSON. It is appended, so choosing the same
                // product twice gives two cart entries.
                if (resultCode == RESULT_OK) {
                    String productObjString = intent.getStringExtra("productObject");
                    OrderObject.ProductsObject returnedProduct = gson.fromJson(productObjString, OrderObject.ProductsObject.class);
                    productsObjList.add(returnedProduct);
                    AddToCart(productsObjList);
                }
            }

            else if(requestCode == MAP_ACT){
                if (resultCode == RESULT_OK)
                {
                    // If the map was left with the pickup choice, switch to the pickup view and
                    // stop. Otherwise reload the address view, which rereads the stored recent
                    // address, and close the address sheet.
                    if(intent.hasExtra("cancelled") && intent.getBooleanExtra("cancelled",false)
                            && intent.getBooleanExtra("pickupfrombranch",false))
                    {
                        SetupBranchPickUpView(deliveryImg);
                        return;
                    }
                    refreshDeliveryAddressView();
                    if(bottomSheetDialog!=null)
                        bottomSheetDialog.dismiss();
                }
            }

            else if(requestCode == CHECKOUT_ACT){
                if (resultCode == RESULT_OK)
                {
                    // When the user comes back from checkout with "cancelled" set, checkout hands
                    // back the cart, possibly edited. The cart is replaced, and the total and
                    // badge are redone in the same steps as AddToCart.
                    if(intent.hasExtra("cancelled"))
                    {
                        if (intent.getBooleanExtra("cancelled",false)) {

                            String productObjString = intent.getStringExtra("productObject");

                            Type type_ = new TypeToken<List<OrderObject.ProductsObject>>() {  }.getType();
                            List<OrderObject.ProductsObject> temp = new Gson().fromJson(productObjString, type_);

                            // update product
                            productsObjList.clear();
                            productsObjList.addAll(temp);

                            orderObj.products = productsObjList;
                            CalculatePrice(productsObjList);

                            mCartItemCount = productsObjList.size();
                            if (mCartItemCount>0)
                            {
                                totalTV.setText(orderObj.orderNetPrice);
                                bottomViewCard.setVisibility(View.VISIBLE);
                                showViews();
                            }
                            else {
                                bottomViewCard.setVisibility(View.GONE);
                                totalTV.setText(orderObj.orderNetPrice);
                                hideViews();
                            }
                            invalidateOptionsMenu();
                        }
                    }
                }else if (resultCode == RESULT_CANCELED) {
                    // A plain back from checkout is only logged, and the cart is left unchanged.
                    Log.e("Cancelled", resultCode + " ");
                }
            }
        }

    }

    // refresh if address is selected
    private void refreshDeliveryAddressView() {

        // Starts from the no-address state with the chooser hidden; each case below sets the views
        // it needs.
        noRecentAddressView.setVisibility(View.VISIBLE);
        orderTypeLayout.setVisibility(View.GONE);

        // update status of in-range branches and of all branches
        CheckbranchesStatus();

        // for dine in orders
        if(dineInOrderSelected)
        {
            // Dine-in wins over every other mode: the edit icon becomes a QR button that scans the
            // table code again.
            noRecentAddressView.setVisibility(View.GONE);
            deliveryaddressView.setVisibility(View.VISIBLE);
            deliveryImg.setImageResource(R.drawable.ic_brand_menu);
            deliveryTypeTV.setText(getText(R.string.dineInLabel).toString());
            editDeliveryTypeImg.setImageResource(R.drawable.ic_qr);
            editDeliveryTypeImg.setBackgroundTintList(getResources().getColorStateList(R.color.white));
            editDeliveryTypeImg.setOnClickListener(view -> {
                ScanQR();
            });

            return;
        }

        // for other orders, check for availabel order type
        for(MenuObject.PaymentOptionsOject paymentOption: brandMenuObject.paymentOptions)
        {
            // PaymentID 1 enables home delivery and 5 enables branch pickup; other IDs are
            // ignored.
            if(paymentOption.PaymentID == 1)
                homeDeliveryAvailabel = true;

            if(paymentOption.PaymentID == 5)
                pickupFromBranchAvailable = true;
        }

        // With both options, branch status decides the warning. All branches closed turns the bar
        // red and sets view-only. A nearby branch closing soon turns it yellow. No open branch
        // nearby while some are open elsewhere offers a new address, pickup or view-only.
        if(homeDeliveryAvailabel && pickupFromBranchAvailable)
        {
            // show view and select any recent address skip if no recent found
            if(sp.contains("recentAddressFor"+ brandMenuObject.BrandID))
            {
                if(bAllstatus == 0)
                {
                    statusColorBar.setVisibility(View.VISIBLE);
                    statusColorBar.setBackgroundColor(Color.RED);
                    viewMenuOnly = true;
                    CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.branchesAreclosedinthisarea).toString());

                }else
                {
                    if(bInRangestatus == 2)
                    {
                        statusColorBar.setVisibility(View.VISIBLE);
                        statusColorBar.setBackgroundColor(Color.YELLOW);
                        CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.nearestbranchclosingsoon).toString());
                    }
                    else if (bInRangestatus == 0 && bAllstatus != 0)
                    {
                        new AlertDialog.Builder(OurMenu.this)
                                .setTitle(getText(R.string.info_label))
                                .setMessage(getText(R.string.branchesAreclosedinthisarea).toString())
                                .setPositiveButton(getText(R.string.selectDifferentAddress).toString(), (dialog, which) -> {
                                    AddNewDeliveryAddressWindow();
                                })
                                .setNeutralButton(getText(R.string.usepickupfrombranch).toString(), (dialog, which) -> {
                                    SetupBranchPickUpView(deliveryImg);
                                })
                                .setNegativeButton(getText(R.string.viewmenuonly).toString(), (dialog, which) -> {
                                    viewMenuOnly = true;
                                    dialog.dismiss();
                                }).show();
                    }
                }


                // The saved note for this brand is shown whichever dialog was raised; without a
                // saved note the no-recent-address text appears.
                noRecentAddressView.setVisibility(View.GONE);
                deliveryaddressView.setVisibility(View.VISIBLE);
                deliveryAddressTV.setText(sp.getString("recentAddressNoteFor"+
                        brandMenuObject.BrandID,getText(R.string.noRecentAddressFound).toString()));
            }
            else
            {
                // no recent address saved for this brand
                deliveryaddressView.setVisibility(View.GONE);
                noRecentAddressView.setVisibility(View.VISIBLE);
            }
            return;
        }
        else if(pickupFromBranchAvailable)
        {
            // With only one option, the edit icon is hidden because there is nothing to switch to,
            // and that option's view is set up.
            editDeliveryTypeImg.setVisibility(View.GONE);
            SetupBranchPickUpView(deliveryImg);
            return;
        }
        else if(homeDeliveryAvailabel)
        {
            editDeliveryTypeImg.setVisibility(View.GONE);
            SetupHomeDeliveryView(deliveryImg);
            return;
        }
        else if(!pickupFromBranchAvailable && !homeDeliveryAvailabel)
        {
            // No payment option matches either mode, so a fixed message is shown and taps on the
            // address row are turned off.
            noRecentAddressView.setVisibility(View.GONE);
            deliveryaddressView.setVisibility(View.VISIBLE);
            deliveryAddressTV.setText(getText(R.string.nodeliveryoptions));
            showDeliveryAddressView.setOnClickListener(null);
            editDeliveryTypeImg.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Recomputes both maxima from zero over branchesObj. Example: in-range branches at 1 and 2
     * plus a distant branch at 1 give bInRangestatus 2 and bAllstatus 2. A negative status never
     * raises either value above 0.
     */
    private void CheckbranchesStatus() {
        bInRangestatus = 0;
        bAllstatus = 0;
        for (BrandsObject.BranchesValue branchesValue:branchesObj) {
            if (CheckInRangeBranchesStatus(branchesValue) > bInRangestatus)
                bInRangestatus = CheckInRangeBranchesStatus(branchesValue);

            if (branchesValue.openingHours.today.BranchStatus > bAllstatus)
                bAllstatus = branchesValue.openingHours.today.BranchStatus;
        }

        // 0 = closed, 2 = closing soon

    }

    /**
     * Switches to home delivery. It clears the pickup flag, raises the branch status dialogs based
     * on distance to the saved address, shows the delivery icon and closes any open sheet. The
     * View argument is not read.
     */
    public void SetupHomeDeliveryView(View v) {

        CheckbranchesStatus();
        pickupfromBranchSelected = false;
        ShowBranchStatusDialogs();
        deliveryImg.setImageResource(R.drawable.ic_delivery);
        dismissBottomSheet(deliveryImg);
    }

    /**
     * At most one dialog appears, checked in this order: all branches closed, nearest branch
     * closing soon, then no open branch in range while home delivery is offered. The address row
     * is then filled from the stored recent address for this brand.
     */
    private void ShowBranchStatusDialogs() {
        // show branch status dialog
        if(bAllstatus == 0)
        {
            viewMenuOnly = true;
            CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.branchesAreclosedinthisarea).toString());
        }
        else if(bInRangestatus == 2)
        {
            CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.nearestbranchclosingsoon).toString());
        }
        else if (bInRangestatus == 0 && homeDeliveryAvailabel && bAllstatus != 0)
        {
            new AlertDialog.Builder(OurMenu.this)
                    .setTitle(getText(R.string.info_label))
                    .setMessage(getText(R.string.branchesAreclosedinthisarea).toString())
                    .setPositiveButton(getText(R.string.selectDifferentAddress).toString(), (dialog, which) -> {
                        AddNewDeliveryAddressWindow();
                    })
                    .setNegativeButton(getText(R.string.viewmenuonly).toString(), (dialog, which) -> {
                        viewMenuOnly = true;
                        dialog.dismiss();
                    }).show();
        }

        if(sp.contains("recentAddressFor"+brandMenuObject.BrandID))
        {
            noRecentAddressView.setVisibility(View.GONE);
            deliveryaddressView.setVisibility(View.VISIBLE);
            deliveryAddressTV.setText(sp.getString("recentAddressNoteFor"+
                    brandMenuObject.BrandID,getText(R.string.noRecentAddressFound).toString()));
        }
        else
        {
            deliveryaddressView.setVisibility(View.GONE);
            noRecentAddressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to branch pickup, judging status by bAllstatus alone: 0 gives a red bar and
     * view-only mode, and 2 gives a yellow bar. The bar is hidden first, so any other value leaves
     * it hidden. The View argument is not read.
     */
    public void SetupBranchPickUpView(View v) {
        CheckbranchesStatus();
        statusColorBar.setVisibility(View.GONE);
        // show branch status

        if(bAllstatus == 0)
        {
            viewMenuOnly = true;
            CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.branchesAreclosedbutviewmenu).toString());
            statusColorBar.setVisibility(View.VISIBLE);
            statusColorBar.setBackgroundColor(Color.RED);
        }
        else if(bAllstatus == 2)
        {
            statusColorBar.setVisibility(View.VISIBLE);
            statusColorBar.setBackgroundColor(Color.YELLOW);
            CommonFunctions.ShowDialog(OurMenu.this,getText(R.string.info_label).toString(),getText(R.string.branchesclosingsoon).toString());
        }

        pickupfromBranchSelected = true;
        noRecentAddressView.setVisibility(View.GONE);
        deliveryaddressView.setVisibility(View.VISIBLE);
        deliveryTypeTV.setText(getText(R.string.orderType).toString());
        deliveryAddressTV.setText(getText(R.string.pickupfrombranch).toString());
        deliveryImg.setImageResource(R.drawable.ic_branches);
        dismissBottomSheet(deliveryImg);

    }

    /**
     * Returns the branch's status for today when the branch lies under 20,000 metres from this
     * brand's saved address, otherwise 0; a negative status becomes 0. With no saved coordinates
     * the address is taken as 0,0. Latitude and Longitude are parsed from strings, so a
     * non-numeric value throws NumberFormatException.
     */
    private int CheckInRangeBranchesStatus(BrandsObject.BranchesValue branchesValue) {

        double recentLocLat = Double.parseDouble(sp.getString("recentAddressLatFor" + brandMenuObject.BrandID, "0"));
        double recentLocLng = Double.parseDouble(sp.getString("recentAddressLngFor" + brandMenuObject.BrandID, "0"));

        // distanceBetween writes the distance in metres to results[0], and only that slot is read.
        float[] results = new float[2];

        Location.distanceBetween(recentLocLat, recentLocLng,
                Double.parseDouble(branchesValue.Latitude), Double.parseDouble(branchesValue.Longitude),
                results);

        return results[0] < 20000 ? (branchesValue.openingHours.today.BranchStatus > 0 ? branchesValue.openingHours.today.BranchStatus : 0) : 0;
    }

    private int CheckAllBranchesStatus(BrandsObject.BranchesValue branchesValue) {

        return branchesValue.openingHours.today.BranchStatus > 0 ? branchesValue.openingHours.today.BranchStatus : 0;
    }

    /**
     * Takes the whole cart, not a single product. It sets the cart as the order's product list,
     * recomputes the total, updates the count, card and text, and rebuilds the toolbar menu so the
     * badge follows. totalTV ends up showing the bare net price, replacing the currency text that
     * CalculatePrice wrote.
     */
    public void AddToCart(List<OrderObject.ProductsObject> productsObjList)
    {
        orderObj.products = productsObjList;
        CalculatePrice(productsObjList);

        mCartItemCount = productsObjList.size();
        if (mCartItemCount>0)
        {
            totalTV.setText(orderObj.orderNetPrice);
            bottomViewCard.setVisibility(View.VISIBLE);
            showViews();
        }
        else {
            bottomViewCard.setVisibility(View.GONE);
            totalTV.setText(orderObj.orderNetPrice);
            hideViews();
        }
        invalidateOptionsMenu();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Taps within 1000 ms of the last accepted one are ignored, so two taps 400 ms apart open
     * checkout once. Checkout receives the loaded menu's charges, tax, discount and payment
     * options, plus the order and the branches as JSON, and its result comes back under
     * CHECKOUT_ACT.
     */
    public void ProceedToCheckout(View view) {

        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        startActivityForResult(new Intent(this, CheckoutActivity.class)
                .putExtra("deliveryCharges", brandMenuObject.DeliveryCharges)
                .putExtra("tax", brandMenuObject.TaxPercentage)
                .putExtra("discount", brandMenuObject.Discount)
                .putExtra("orderObj", gson.toJson(orderObj))
                .putExtra("branchesObj", gson.toJson(branchesObj))
                .putExtra("paymentObj", gson.toJson(brandMenuObject.paymentOptions)), CHECKOUT_ACT);
    }

    /**
     * Sums each product's NetPrice string as a double. An empty list gives 0.0, and a non-numeric
     * price throws NumberFormatException. Prices "12.5" and "7" give 19.5, stored as "19.5" in
     * both orderPrice and orderNetPrice, so no tax, charge or discount is applied here.
     */
    public void CalculatePrice(List<OrderObject.ProductsObject> p)
    {

        double total = 0;
        for (OrderObject.ProductsObject ppo : p)
        {
            total += Double.parseDouble(ppo.NetPrice);
        }

        totalTV.setText(total + " " +getText(R.string.SAR));
        orderObj.orderPrice = String.valueOf(total);
        orderObj.orderNetPrice = String.valueOf(total);
    }

    /**
     * Redraws the emptied lists before sending the request, so the old menu disappears while
     * loading.
     */
    @Override
    public void onRefresh() {
        if(menuItemObjectList!=null) {
            menuItemObjectList.clear();
        }
        if(itemsCategoryList!=null) {
            itemsCategoryList.clear();
        }
        itemsCountList.clear();
        menuItemAdapter.notifyDataSetChanged();
        menuCategoryAdapter.notifyDataSetChanged();
        LoadMenuAPI();
    }

    /**
     * Offers a choice only when both delivery and pickup are available. The sheet is kept in
     * bottomSheetDialog so that SetupHomeDeliveryView and SetupBranchPickUpView can close it.
     */
    public void ChangeDeliveryType(View view) {

        if(pickupFromBranchAvailable && homeDeliveryAvailabel)
        {
            bottomSheetDialog = new BottomSheetDialog(this);
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_deliverytype);
            bottomSheetDialog.show();
        }else {
            // no other option available
            CommonFunctions.ShowDialog(OurMenu.this, getText(R.string.info_label).toString(),getText(R.string.noOtherOptionsAvailabel).toString());
        }
    }

    public void AddNewAddress(View view){
        AddNewDeliveryAddressWindow();
    }

    /**
     * Leaves the no-address state without choosing an address; the row then shows the
     * no-recent-address text.
     */
    public void continueAnywayTapped(View view) {
        deliveryAddressTV.setText(getText(R.string.noRecentAddressFound).toString());
        deliveryaddressView.setVisibility(View.VISIBLE);
        noRecentAddressView.setVisibility(View.GONE);
    }

    /**
     * Tapping the address row reopens the chooser for the current mode: the branch list for
     * pickup, the scanner for dine-in, and the address sheet otherwise.
     */
    public void ShowDeliveryAddress(View view) {
        if(pickupfromBranchSelected)
        {
            ShowBranchesBottomSheet();
        }else if(dineInOrderSelected)
        {
            ScanQR();
        }
        else
            ShowBottomSheet();
    }

    /**
     * Builds a new sheet listing branchesObj each time. linearLayoutManagerVert is reassigned
     * here, so after this the field no longer refers to the item list's manager.
     */
    private void ShowBranchesBottomSheet() {

        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_branches);

        branchesBottomSheetAdapter = new BranchesBottomSheetAdapter(branchesObj, OurMenu.this, getClass().getSimpleName());
        RecyclerView rv = bottomSheetDialog.findViewById(R.id.branchesRV);

        rv.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        rv.setLayoutManager(linearLayoutManagerVert);
        rv.setNestedScrollingEnabled(true);
        rv.setAdapter(branchesBottomSheetAdapter);
        branchesBottomSheetAdapter.notifyDataSetChanged();
        bottomSheetDialog.show();
    }

    /**
     * Applies a chosen pickup branch after checking today's status. For a closed branch (0),
     * choosing another branch only closes the dialog and leaves the sheet open, while cancel
     * closes the sheet and keeps the previous branch. For a branch closing soon (2), continue
     * applies it. Otherwise any required custom messages must be accepted first.
     */
    public void OnPickupBranchSelected(BrandsObject.BranchesValue value,int selectedIndex)
    {
        // checks: branch closed, branch closing soon, and required custom messages

        if(value.openingHours.today.BranchStatus==0)
        {
            // warn user with message and re-select
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dismissBottomSheet(deliveryAddressTV);
                        dialog.dismiss();
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(OurMenu.this);
            builder.setTitle(getText(R.string.info_label).toString())
                    .setMessage(getText(R.string.branchisClosedPleaseSelectDifferent))
                    .setPositiveButton(getText(R.string.selectDifferentBranch).toString(),dialogClickListener)
                    .setNegativeButton(getText(R.string.cancel_label),dialogClickListener)
                    .show();
        }else if(value.openingHours.today.BranchStatus==2)
        {
            // warn the user that the branch is closing soon
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        UseSelectedBranch(value,selectedIndex);
                        dismissBottomSheet(deliveryAddressTV);
                        dialog.dismiss();
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(OurMenu.this);
            builder.setTitle(getText(R.string.info_label).toString())
                    .setMessage(getText(R.string.selectedBranchIsClosingSoon))
                    .setPositiveButton(getText(R.string.selectDifferentBranch).toString(),dialogClickListener)
                    .setNegativeButton(getText(R.string.continueAnyway),dialogClickListener)
                    .show();
        }
        else {
            // show the branch's required custom messages if there are any
            String message = "";
            // Required messages are joined, each followed by two line breaks; when there are none,
            // the branch is applied at once.
            for (BrandsObject.CustomMessages messages : value.customMessages) {
                if (messages.Required)
                    message = message + messages.Message + "\n\n";
            }

            if (message.length() > 0) {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            UseSelectedBranch(value, selectedIndex);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(OurMenu.this);
                builder.setTitle(getText(R.string.info_label).toString())
                        .setMessage(message)
                        .setPositiveButton(getText(R.string.accept).toString(),dialogClickListener)
                        .setNegativeButton(getText(R.string.selectDifferentBranch),dialogClickListener)
                        .show();
            }else
                UseSelectedBranch(value,selectedIndex);

        }
    }

    /**
     * Closes the sheet and records the branch as a pickup: order type 1 and a new brand object
     * holding the branch, its list index and its custom messages. This replaces any earlier branch
     * or table. It does not set pickupfromBranchSelected; SetupBranchPickUpView does that.
     */
    public void UseSelectedBranch(BrandsObject.BranchesValue value, int selectedIndex) {
        if(bottomSheetDialog!=null && bottomSheetDialog.isShowing())
            bottomSheetDialog.dismiss();

            deliveryTypeTV.setText(getText(R.string.pickupfrombranch).toString());
            deliveryAddressTV.setText(value.Name);

            // prepare order object
            orderObj.orderType = 1;
            OrderObject.BrandObject bObj = new OrderObject.BrandObject();
            OrderObject.BranchObject bBranchObject = new OrderObject.BranchObject();
            bObj.brandID = bObject.ID;
            bBranchObject.branchName = value.Name;
            bBranchObject.branchLat = value.Latitude;
            bBranchObject.branchLng = value.Longitude;
            bBranchObject.selectedIndex = selectedIndex;
            bBranchObject.branchID = value.ID;
            bBranchObject.customMessages = value.customMessages;
            bObj.branchObject = bBranchObject;
            orderObj.brandObject = bObj;
    }

    /**
     * Address sheet. With a saved address for this brand it shows the note, the address and a tap
     * hint, and the recent card opens the map on that address. Without one, placeholder texts are
     * shown and the recent card gets no listener. Adding a new address is offered in both cases.
     */
    private void ShowBottomSheet()
    {
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_address);

        CardView recentAddressCard = bottomSheetDialog.findViewById(R.id.recentAddress_card);
        CardView addNewAddressCard = bottomSheetDialog.findViewById(R.id.addNewAddress_card);
        TextView addressLine1Txt = bottomSheetDialog.findViewById(R.id.addressLine1);
        TextView addressLine2Txt = bottomSheetDialog.findViewById(R.id.addressLine2);
        TextView addressLine3Txt = bottomSheetDialog.findViewById(R.id.addressLine3);

        // The key "recentAddressFor" plus BrandID marks a saved address; the note, latitude and
        // longitude are stored under parallel keys.
        boolean recentAddressFound = sp.contains("recentAddressFor"+ brandMenuObject.BrandID);

        if(recentAddressFound)
        {
            // show recent location details
            addressLine1Txt.setText(sp.getString("recentAddressNoteFor"+ brandMenuObject.BrandID,"-"));
            addressLine2Txt.setText(sp.getString("recentAddressFor"+ brandMenuObject.BrandID,"-"));
            addressLine3Txt.setText(getText(R.string.taptoview));
        }else
        {
            addressLine1Txt.setText(R.string.noRecentAddressFound);
            addressLine2Txt.setText(R.string.recentAddress);
            addressLine3Txt.setVisibility(View.GONE);
        }

        if(recentAddressFound)
        {
            recentAddressCard.setOnClickListener(view -> {
                // load recent address
                startActivityForResult(new Intent(OurMenu.this, OrderingMapActivity.class)
                        .putExtra("showDeliveryAddress", true)
                        .putExtra("brandID",brandMenuObject.BrandID)
                        .putExtra("branchesObj", gson.toJson(branchesObj)), MAP_ACT);
            });
        }

        addNewAddressCard.setOnClickListener(view -> {
            AddNewDeliveryAddressWindow();
        });

        bottomSheetDialog.show();
    }

    /**
     * Opens the map for a new address with showDeliveryAddress false; its result is handled under
     * MAP_ACT.
     */
    public void AddNewDeliveryAddressWindow()
    {
        startActivityForResult(new Intent(OurMenu.this, OrderingMapActivity.class)
                .putExtra("showDeliveryAddress", false)
                .putExtra("brandID",brandMenuObject.BrandID)
                .putExtra("branchesObj", gson.toJson(branchesObj)), MAP_ACT);

    }

    /**
     * Chooses online ordering from the order-type chooser. Status dialogs come first, then the
     * normal address logic, which may raise its own dialogs from the same statuses.
     */
    public void onlineOrderSelected(View view) {
        CheckbranchesStatus();
        ShowBranchStatusDialogs();
        onlineOrderSelected = true;
        orderTypeLayout.setVisibility(View.GONE);
        refreshDeliveryAddressView();
    }

    /**
     * Dine-in starts with a table scan; the mode switches only when a scan returns content.
     */
    public void dineInOrderSelected(View view) {
        ScanQR();
    }

    /**
     * Starts the scanner for every barcode format, with the beep off and the barcode image
     * requested; the result comes back through onActivityResult.
     */
    private void ScanQR() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(OurMenu.this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setPrompt(getText(R.string.ScanTableQRCode).toString());
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
    }

    /**
     * Does nothing when no sheet exists or the sheet is already hidden; the View argument is not
     * read.
     */
    public void dismissBottomSheet(View view) {
        if(bottomSheetDialog!=null && bottomSheetDialog.isShowing())
            bottomSheetDialog.dismiss();
    }
}
