/*
 * Drives checkout for one order. It reads the cart, branch list and allowed payment options from
 * JSON intent extras, lets the user pick a delivery address, pickup branch or dine-in table plus
 * payment methods, and keeps the totals current through CalculatePrice. PlaceOrderCheck validates
 * the choices and fills orderObj, then either redeems loyalty points first or calls
 * InitialzeOrderAPI, which sends any remaining amount to an online gateway or posts the order.
 * Gateway results come back through onActivityResult or PayFort SDK callbacks, which record the
 * payment and post the order, or cancel a points redemption on failure. Fields such as orderObj,
 * the payment objects and the price doubles carry state between these steps.
 */
package com.draranor.majdapp.Ordering;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.request.RequestOptions;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.Adapters.BranchesBottomSheetAdapter;
import com.draranor.majdapp.Ordering.Adapters.OrderItemAdapter;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.Utils.HelperClass;
import com.draranor.majdapp.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.GlideApp;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.Utils.ShowSimpleNotification;
import com.draranor.majdapp.app.AppController;
import com.payfort.fort.android.sdk.base.FortSdk;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkbox listeners keep the address group (recent, new, pickup, dine-in) and the payment group
 * mostly exclusive by unchecking the other boxes. Each setChecked call re-enters that box's own
 * listener, so one tap can run several listeners and CalculatePrice more than once.
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final int SCANNER_ACT = 3000;
    /**
     * Request code for the PayTabs screen, passed to startActivityForResult in PayTabsGW and
     * matched again in onActivityResult.
     */
    private static final int PAYTABS_ACT = 7000;

    //Views

    CardView paymentMethodCard, orderSummaryCard;
    CardView loyaltyPaymentMethod;
    CheckBox branchpaymentCB;
    Button addnewAddressBtn;
    TextView recentAddressNote, newAddressNote, dineAddressNote;
    TextView deliveryAddressTV, dineAddressTV, noRecentAddressTV;
    ImageView branchAddressIV, recentAddressIV, newAddressIV, dineAddressScanner;

    RelativeLayout recentAddressLayout, newAddressLayout, onlinePaymentsLayouts, orViewRL;
    LinearLayout branchAddressLayout, deliveryChargesLayout, taxLayout, discountLayout, pointsPaymnetLayout;

    /**
     * Created in PayFortGW before each card payment and handed to FortSdk.registerCallback in
     * callSdk; it stays null until the first PayFort payment is started.
     */
    private FortCallBackManager fortCallback = null;
    //order price Details
    TextView totalTV, subTotalTV, taxTV, deliveryChargesTV, discountTV, totalDueTV;
    TextView payedByPointsTV, payByPointsTV;
    CardView deliveryAddressCard, dineAddressCardView;
    SnappingLinearLayoutManager linearLayoutManagerVert;

    /**
     * Business, Secret, Signature and Token are copied from the payment option with PaymentID 6
     * and Code 1 in onCreate; deviceId and lang are set in PayFortGW. Together they build the
     * SDK-token request and both signature strings.
     */
    String deviceId, Signature;
    String lang, Token;
    String Business, Secret;
    Button placeOrder_btn;

    LinearLayout payByPointsLO, cashOnDeliveryLO, madaPaymentLO, STCPayLO;

    CheckBox newAddressCB, recentAddressCB, codpaymentCB, onlinePaymentCB, stcPaymentCB;
    CheckBox pickUpFromBranchCB, dineAddressCB, pointsPaymentCB;
    RecyclerView orderItemsRV;
    TextView selectedBranchTV, selectedBranchMessageTV;
    LinearLayout selectedBranchLayout;
    OrderItemAdapter orderItemAdapter;
    OrderObject.BranchObject selectedbranch;


    List<OrderObject.ProductsObject> orderItemObjectList = new ArrayList<>();
    BranchesSpinnerAdapter branchesSpinnerAdapter;
    public OrderObject orderObj = new OrderObject();

    /**
     * Each payment object is non-null only while its method is selected. PlaceOrderCheck adds
     * every non-null one to orderPaymentObjList, so one order can carry several payments, for
     * example points plus online.
     */
    public OrderObject.PaymentMethod codPaymentObj = null;
    public OrderObject.PaymentMethod onlinePaymentObj = null;
    public OrderObject.PaymentMethod ptsPaymentObj = null;
    public OrderObject.PaymentMethod stcPaymentObj = null;
    public OrderObject.PaymentMethod branchPaymentObj = null;

    /**
     * Cleared and refilled by every PlaceOrderCheck, then assigned to orderObj.orderpayment, so
     * the same list instance is what gets serialized.
     */
    public List<OrderObject.PaymentMethod> orderPaymentObjList = new ArrayList<>();
    public OrderObject.OrderingDevice orderingDevice = new OrderObject.OrderingDevice();
    /**
     * address points at whichever of recentAddress or newAddress was chosen last. The pickup and
     * dine-in paths reuse that same object and only change branchAddress to "1" or "2", while "0"
     * marks a delivery address.
     */
    public OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
    public OrderObject.CustomerAddress recentAddress = new OrderObject.CustomerAddress();
    public OrderObject.CustomerAddress newAddress = new OrderObject.CustomerAddress();
    /**
     * True once a table code is known, either from the orderObj extra or from a scanned QR code;
     * the dineAddressCB listener will not let the box stay checked while this is false.
     */
    public boolean dineAddress = false;
    /**
     * Filled by SetPickupBranch and PlaceOrderCheck and attached to orderObj.brandObject just
     * before the order is submitted.
     */
    public OrderObject.BrandObject brandObj = new OrderObject.BrandObject();
    public OrderObject.BranchObject branchObj = new OrderObject.BranchObject();

    public List<MenuObject.PaymentOptionsOject> paymentObjList = new ArrayList<>();
    public List<BrandsObject.BranchesValue> branchesList = new ArrayList<>();
    Gson gson = new Gson();
    ProgressDialog pd;
    Dialog mapDialog;
    SharedPreferences sp;
    /**
     * Both values arrive as strings in the intent extras. The discount is a percentage.
     * deliveryCharges starts as "0.0" but is overwritten by the extra, which may be null, and
     * CalculatePrice checks for that.
     */
    String orderDiscountPercentage, deliveryCharges = "0.0";
    boolean haveRecentAddress = false;

    BottomSheetDialog bottomSheetDialog = null;
    private BranchesBottomSheetAdapter branchesBottomSheetAdapter;
    /**
     * Replaced by the answer from HelperClass.getDeviceIP when online; this placeholder is what
     * gets sent if the lookup fails or has not finished yet.
     */
    String deviceIP = "0.0.0.0";
    /**
     * Set by AddNewAddress or by the map screen's result, and read by RefreshDeliveryAddressCard
     * to choose between showing the new address and showing the recent one.
     */
    boolean isNewAddress = false;
    /**
     * All six values are rewritten by CalculatePrice. netprice is the order total after discount
     * and delivery, dueprice is netprice minus the points share, price is the pre-discount total
     * minus tax, and taxprice, orderDisc and deliveryC are the parts that were applied.
     */
    double price = 0, netprice = 0, dueprice = 0, taxprice = 0, deliveryC = 0, orderDisc = 0;
    /**
     * Amount covered by loyalty points. CheckBalance sets it to the card balance capped at
     * netprice, and unchecking pointsPaymentCB sets it back to 0.
     */
    double payedByPointsValue = 0;
    /**
     * Invoice number and amount from a successful Redeem call. A non-null paidByPointsRef is the
     * signal, on every failure or cancel path of the gateways, that the redemption must be
     * reversed with RedeemPoints(false).
     */
    String paidByPointsRef, paidByPointsAmountRef;
    /**
     * When true and pickup is checked, PlaceOrderCheck stops with a toast; SetPickupBranch resets
     * it to false for each new branch.
     */
    boolean branchIsClosed = false;
    /**
     * Copy of the cart that CalculatePrice refreshes on every run. It is what PlaceOrderCheck
     * sends as orderObj.products and what onBackPressed hands back to the caller.
     */
    public List<OrderObject.ProductsObject> productsObjList;
    /**
     * Gateway selector read by InitializePayment: "1" and "3" are set from the online payment
     * option in onCreate. It stays null when no option with PaymentID 6 exists.
     */
    String PGCode;

    /**
     * Merchant reference for the PayFort purchase, rebuilt by collectRequestMap for each payment
     * attempt.
     */
    String reference="-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_layout);
        productsObjList = new ArrayList<>();
        // These defaults last only until the extras are parsed below, because the Gson result
        // replaces orderObj entirely.
        orderObj.orderNetPrice = "0.0";
        orderObj.orderPrice = "0.0";
        orderObj.orderDeliveryCharges = "0.0";


        addnewAddressBtn = findViewById(R.id.addnewAddressBtn);

        discountTV = findViewById(R.id.discountTV);
        discountLayout = findViewById(R.id.discountLayout);
        deliveryChargesLayout = findViewById(R.id.deliveryChargesLayout);
        pointsPaymnetLayout = findViewById(R.id.pointsPaymnetLayout);
        onlinePaymentsLayouts = findViewById(R.id.onlinePaymentsLayouts);
        taxLayout = findViewById(R.id.taxLayout);
        orViewRL = findViewById(R.id.orViewRL);
        totalDueTV = findViewById(R.id.totalDueTV);
        payByPointsTV = findViewById(R.id.payByPointsTV);
        loyaltyPaymentMethod = findViewById(R.id.loyaltyPaymentMethod);

        orderSummaryCard = findViewById(R.id.orderSummaryCard);
        paymentMethodCard = findViewById(R.id.paymentMethodCard);
        deliveryAddressTV = findViewById(R.id.deliveryAddressTV);
        deliveryAddressCard = findViewById(R.id.deliveryAddressCard);

        dineAddressTV = findViewById(R.id.dineAddressTV);
        dineAddressCardView = findViewById(R.id.dineAddressCardView);
        orderItemsRV = findViewById(R.id.orderItemsRV);

        recentAddressCB = findViewById(R.id.recentAddressCB);
        newAddressCB = findViewById(R.id.newAddressCB);
        pickUpFromBranchCB = findViewById(R.id.pickUpFromBranchCB);
        dineAddressCB = findViewById(R.id.dineAddressCB);

        pointsPaymentCB = findViewById(R.id.pointsPaymentCB);
        payedByPointsTV = findViewById(R.id.payedByPointsTV);
        branchpaymentCB = findViewById(R.id.branchpaymentCB);
        onlinePaymentCB = findViewById(R.id.onlinePaymentCB);
        codpaymentCB = findViewById(R.id.codpaymentCB);
        stcPaymentCB = findViewById(R.id.stcPaymentCB);
        recentAddressNote = findViewById(R.id.recentAddressNote);
        newAddressNote = findViewById(R.id.newAddressNote);
        dineAddressNote = findViewById(R.id.dineAddressNote);
        dineAddressScanner = findViewById(R.id.dineAddressScanner);

        orderItemsRV = findViewById(R.id.orderItemsRV);
        totalTV = findViewById(R.id.totalTV);
        subTotalTV = findViewById(R.id.subTotalTV);
        taxTV = findViewById(R.id.taxTV);
        deliveryChargesTV = findViewById(R.id.deliveryChargesTV);
        placeOrder_btn = findViewById(R.id.placeOrder_btn);

        recentAddressLayout = findViewById(R.id.recentAddressLayout);
        newAddressLayout = findViewById(R.id.newAddressLayout);

        branchAddressLayout = findViewById(R.id.branchAddressLayout);

        noRecentAddressTV = findViewById(R.id.noRecentAddressTV);


        recentAddressIV = findViewById(R.id.recentAddressIV);
        newAddressIV = findViewById(R.id.newAddressIV);
        branchAddressIV = findViewById(R.id.branchAddressIV);
        // Hidden until SetPickupBranch has a branch to show directions for.
        branchAddressIV.setVisibility(View.GONE);
        selectedBranchLayout = findViewById(R.id.selectedBranchLayout);
        selectedBranchTV = findViewById(R.id.selectedBranchTV);
        selectedBranchMessageTV = findViewById(R.id.selectedBranchMessageTV);

        // Each tap builds a fresh bottom sheet listing branchesList.
        selectedBranchLayout.setOnClickListener(v -> ShowBranchesBottomSheet());
        pd = new ProgressDialog(this);
        // Starts a zxing barcode scan; the result arrives in onActivityResult, where its text is
        // parsed as JSON carrying the table code and branch fields.
        dineAddressScanner.setOnClickListener(view -> {
            IntentIntegrator integrator = new IntentIntegrator(CheckoutActivity.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt(getText(R.string.ScanTableQRCode).toString());
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
        });
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));

        // This preferences file holds the user profile and loyalty card fields, plus the saved
        // addresses keyed per brand as "recentDeliveryAddressFor"/"newDeliveryAddressFor" +
        // brandID.
        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);


        try {

            Bundle bundle = getIntent().getExtras();

            // Returning here skips the rest of onCreate, including the list adapter and every
            // checkbox and button listener, so the screen stays inert without extras.
            if (bundle == null) {
                Log.e("ERROR IN BUNDLE", "Bundle was null");
                return;
            }

            String paymentMethods = bundle.getString("paymentObj");
            String orderObjStr = bundle.getString("orderObj");
            String branchesObjStr = bundle.getString("branchesObj");
            Log.e("branchesObjStr >>>", branchesObjStr);
            orderObj = gson.fromJson(orderObjStr, OrderObject.class);
            // A dine-in order that already carries a table code is prefilled, and dineAddress is
            // set first so the dineAddressCB listener keeps the box checked.
            if (orderObj.orderType == 2 && orderObj.brandObject.branchObject.tableCode != null) {
                dineAddress = true;
                dineAddressCB.setText(orderObj.brandObject.branchObject.tableCode);
                dineAddressNote.setText(orderObj.brandObject.branchObject.branchName);
                dineAddressCB.setChecked(true);
            }
            deliveryCharges = bundle.getString("deliveryCharges");
            orderDiscountPercentage = bundle.getString("discount");
            // A null or blank extra leaves the "0.0" default in orderDeliveryCharges; the
            // deliveryCharges field itself keeps the null, which CalculatePrice tests for.
            if (deliveryCharges != null && deliveryCharges.trim().length() > 0) {

                orderObj.orderDeliveryCharges = deliveryCharges;
            }
            // Arrays.asList returns fixed-size lists, so branchesList and paymentObjList cannot
            // grow or shrink later.
            branchesList = Arrays.asList(gson.fromJson(branchesObjStr, BrandsObject.BranchesValue[].class));


            paymentObjList = Arrays.asList(gson.fromJson(paymentMethods, MenuObject.PaymentOptionsOject[].class));

            // Each allowed option only reveals its own views: PaymentID 1 shows cash on delivery
            // and the delivery address views, 3 shows loyalty points, 4 shows the STC box, 5 shows
            // pickup from branch, and 6 shows online payment and picks the gateway code.
            for (MenuObject.PaymentOptionsOject pM : paymentObjList) {
                if (pM.PaymentID == 1) {

                    orViewRL.setVisibility(View.GONE);
                    addnewAddressBtn.setVisibility(View.VISIBLE);
                    codpaymentCB.setVisibility(View.VISIBLE);
                    pickUpFromBranchCB.setVisibility(View.GONE);
                    branchpaymentCB.setVisibility(View.GONE);
                    branchAddressLayout.setVisibility(View.GONE);
                    //Load the recent Delivery Address if the Brand allows it (Delivery)
                    SetDeliveryAddressView();
                } else if (pM.PaymentID == 3) {

                    payByPointsTV.setVisibility(View.VISIBLE);
                    loyaltyPaymentMethod.setVisibility(View.VISIBLE);

                } else if (pM.PaymentID == 4) {

                    stcPaymentCB.setVisibility(View.VISIBLE);

                } else if (pM.PaymentID == 5) {

                    pickUpFromBranchCB.setVisibility(View.VISIBLE);
                    branchpaymentCB.setVisibility(View.VISIBLE);
                    branchAddressLayout.setVisibility(View.VISIBLE);

                } else if (pM.PaymentID == 6) {

                    onlinePaymentCB.setVisibility(View.VISIBLE);
                    onlinePaymentsLayouts.setVisibility(View.VISIBLE);
                    // Any online option defaults to gateway code "3"; Code 1 switches to "1" and
                    // copies the four gateway settings, and Code 2 keeps "3".
                    PGCode = "3";
                    if (pM.Code == 1) {
                        /* PayFort **/
                        onlinePaymentCB.setVisibility(View.VISIBLE);
                        onlinePaymentsLayouts.setVisibility(View.VISIBLE);
                        PGCode = "1";

                        Business = pM.paymentGatewaySetting.Business;
                        Secret = pM.paymentGatewaySetting.Secret;
                        Signature = pM.paymentGatewaySetting.Signature;
                        Token = pM.paymentGatewaySetting.Token;

                    } else if (pM.Code == 2) {

                        onlinePaymentCB.setVisibility(View.VISIBLE);
                        onlinePaymentsLayouts.setVisibility(View.VISIBLE);
                        PGCode = "3";

                    }

                }
                System.out.println("---");
                System.out.println(orderObj.orderType);
                System.out.println("---");
                // This order-type layout sits inside the loop, so it runs once per payment option
                // and not at all when the option list is empty. Type 2 is dine-in, type 1 is
                // pickup, and anything else shows the delivery card.
                if (orderObj.orderType == 2) {

                    //Set Dine in
                    deliveryAddressTV.setVisibility(View.GONE);
                    deliveryAddressCard.setVisibility(View.GONE);
                    dineAddressTV.setVisibility(View.VISIBLE);
                    dineAddressCardView.setVisibility(View.VISIBLE);
                    codpaymentCB.setVisibility(View.GONE);

                } else if (orderObj.orderType == 1) {
                    //Branches View
                    Log.e("SelectedIndex", orderObj.brandObject.branchObject.selectedIndex + " ");
                    try {


                        // Required branch messages are joined with "\n* " and the last two
                        // characters are cut. For example, one message "A" gives "A\n* " (length
                        // 4), trimmed to "A\n"; an empty result stays at length 0 and hides the
                        // view.
                        String messages_text = "";
                        for (BrandsObject.CustomMessages m : orderObj.brandObject.branchObject.customMessages) {
                            if (m.Required) {
                                messages_text = messages_text + m.Message + "\n* ";
                            }
                        }
                        if (messages_text.length() > 3) {
                            messages_text = messages_text.substring(0, messages_text.length() - 2);
                            selectedBranchMessageTV.setVisibility(View.VISIBLE);
                            selectedBranchMessageTV.setText(messages_text);
                        } else {
                            selectedBranchMessageTV.setVisibility(View.GONE);
                        }

                        selectedBranchTV.setText(orderObj.brandObject.branchObject.branchName);

                        // Uses the index stored in the order extra; a bad index throws into the
                        // catch below, leaving pickup unchecked and no branch selected.
                        SetPickupBranch(orderObj.brandObject.branchObject.selectedIndex);
                        pickUpFromBranchCB.setChecked(true);
                        recentAddressCB.setChecked(false);
                        newAddressCB.setChecked(false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Set HomeDelivery
                    deliveryAddressTV.setVisibility(View.VISIBLE);
                    deliveryAddressCard.setVisibility(View.VISIBLE);
                    dineAddressTV.setVisibility(View.GONE);
                    dineAddressCardView.setVisibility(View.GONE);

                }else {

                    //Set HomeDelivery
                    deliveryAddressTV.setVisibility(View.VISIBLE);
                    deliveryAddressCard.setVisibility(View.VISIBLE);
                    dineAddressTV.setVisibility(View.GONE);
                    dineAddressCardView.setVisibility(View.GONE);
                }

            }
            Log.e("paymentObjList", paymentObjList.size() + " ");


        } catch (Exception e) {
            Log.e("exception", e.getMessage());
            e.printStackTrace();
        }
        orderItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, LinearLayout.VERTICAL, false);
        orderItemsRV.setLayoutManager(linearLayoutManagerVert);
        orderItemsRV.setNestedScrollingEnabled(false);
        orderItemAdapter = new OrderItemAdapter(orderItemObjectList, this);
        orderItemsRV.setAdapter(orderItemAdapter);
        newAddressLayout.setVisibility(View.GONE);

        recentAddressIV.setOnClickListener(view -> {

            startActivity(
                    new Intent(
                            CheckoutActivity.this,
                            OrderingMapActivity.class
                    ).putExtra("showNewAddress", false)
                            .putExtra("viewOnly", true).putExtra("showDeliveryAddress", true)
                            .putExtra("brandID", orderObj.brandID)
                            .putExtra("branchesObj", gson.toJson(branchesList)));
        });
        newAddressIV.setOnClickListener(view -> {

            startActivity(
                    new Intent(
                            CheckoutActivity.this,
                            OrderingMapActivity.class
                    ).putExtra("showNewAddress", true)
                            .putExtra("viewOnly", true).putExtra("showDeliveryAddress", true)
                            .putExtra("brandID", orderObj.brandID)
                            .putExtra("branchesObj", gson.toJson(branchesList)));
        });

        branchAddressIV.setOnClickListener(v -> {
            if (selectedbranch != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getText(R.string.info_label));
                alertDialog.setCancelable(true);
                alertDialog.setMessage(selectedbranch.branchName + " ");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.showdirections),
                        (dialog, which) -> new CommonFunctions().OpenGoogleMaps(getApplicationContext(), Double.parseDouble(selectedbranch.branchLat),
                                Double.parseDouble(selectedbranch.branchLng), selectedbranch.branchName));
                alertDialog.show();
            }
        });

        // Gson returns null for a null JSON string, so a missing orderObj extra skips filling the
        // item list.
        if (orderObj != null) {

            ParseOrderItems(orderObj);

        }

        setTitle(getText(R.string.Checkout));

        // Cash on delivery unchecks the branch, pickup, STC and online boxes. It recalculates only
        // when items exist, because CalculatePrice also refreshes productsObjList.
        codpaymentCB.setOnCheckedChangeListener((compoundButton, b) -> {

            if (codpaymentCB.isChecked()) {
                codPaymentObj = new OrderObject.PaymentMethod();
                branchpaymentCB.setChecked(false);
                pickUpFromBranchCB.setChecked(false);
                stcPaymentCB.setChecked(false);
                onlinePaymentCB.setChecked(false);
                codPaymentObj.PaymentID = 1;
            } else {
                codPaymentObj = null;
            }
            UpdatePlaceOrderBtn();

            if (orderItemObjectList.size() > 0) {
                CalculatePrice(orderItemObjectList);
            }

        });

        // Online payment unchecks cash, branch and STC but leaves points alone, so points plus
        // online is a valid combination. PaymentID 2 here is later overwritten with 6 by whichever
        // gateway succeeds.
        onlinePaymentCB.setOnCheckedChangeListener((compoundButton, b) -> {
            if (onlinePaymentCB.isChecked()) {
                onlinePaymentObj = new OrderObject.PaymentMethod();
                codpaymentCB.setChecked(false);
                branchpaymentCB.setChecked(false);
                stcPaymentCB.setChecked(false);
                onlinePaymentObj.PaymentID = 2;
            } else {
                onlinePaymentObj = null;
            }

            UpdatePlaceOrderBtn();

        });


        // Paying at the branch clears both the cash and online objects directly as well as through
        // their boxes, and clears the delivery address boxes so that only a pickup-style address
        // remains.
        branchpaymentCB.setOnCheckedChangeListener((compoundButton, b) -> {

            if (branchpaymentCB.isChecked()) {
                branchPaymentObj = new OrderObject.PaymentMethod();
                branchPaymentObj.PaymentID = 5;
                codPaymentObj = null;
                onlinePaymentObj = null;
                codpaymentCB.setChecked(false);
                onlinePaymentCB.setChecked(false);
                stcPaymentCB.setChecked(false);
                branchAddressLayout.setVisibility(View.VISIBLE);
                recentAddressCB.setChecked(false);
                newAddressCB.setChecked(false);
            } else {
                branchPaymentObj = null;
            }
            UpdatePlaceOrderBtn();

        });

        // Pickup sets orderType 1 and marks the address with branchAddress "1". If no branch has
        // been chosen yet, the box unchecks itself, which re-enters this listener and hides the
        // branch layout.
        pickUpFromBranchCB.setOnCheckedChangeListener((compoundButton, b) -> {
            if (pickUpFromBranchCB.isChecked()) {
                orderObj.orderType = 1;
                codPaymentObj = null;
                codpaymentCB.setChecked(false);
                branchAddressLayout.setVisibility(View.VISIBLE);
                recentAddressCB.setChecked(false);
                newAddressCB.setChecked(false);
                address.branchAddress = "1";
                if (selectedbranch == null) {
                    pickUpFromBranchCB.setChecked(false);
                }
            } else {
                branchAddressLayout.setVisibility(View.GONE);

            }
            UpdatePlaceOrderBtn();

        });

        // Choosing the saved address switches to delivery (orderType 0). CalculatePrice runs on
        // uncheck too, so delivery charges are added or dropped to match the boxes.
        recentAddressCB.setOnCheckedChangeListener((compoundButton, b) -> {

            if (recentAddressCB.isChecked()) {

                newAddressCB.setChecked(false);
                pickUpFromBranchCB.setChecked(false);
                branchAddressLayout.setVisibility(View.GONE);
                branchpaymentCB.setChecked(false);
                address = recentAddress;
                orderObj.orderType = 0;

            }
            CalculatePrice(orderItemObjectList);

            UpdatePlaceOrderBtn();

        });

        // Same as the recent-address listener but for the address just added through the map
        // screen.
        newAddressCB.setOnCheckedChangeListener((compoundButton, b) -> {

            if (newAddressCB.isChecked()) {
                recentAddressCB.setChecked(false);

                branchpaymentCB.setChecked(false);
                branchAddressLayout.setVisibility(View.GONE);
                pickUpFromBranchCB.setChecked(false);
                address = newAddress;
                orderObj.orderType = 0;


            }
            CalculatePrice(orderItemObjectList);

        });

        // The box is first forced off and only rechecked when dineAddress is true, so tapping it
        // before a table code exists leaves it unchecked while orderType is still set to 2.
        dineAddressCB.setOnCheckedChangeListener((compoundButton, b) -> {

            if (dineAddressCB.isChecked()) {
                orderObj.orderType = 2;
                dineAddressCB.setChecked(false);
                if (dineAddress) {
                    dineAddressCB.setChecked(true);
                }

            }
            CalculatePrice(orderItemObjectList);

        });


        // Checking starts an asynchronous balance lookup that sets the points amount and
        // recalculates. Unchecking clears the points payment and restores the full due amount.
        pointsPaymentCB.setOnCheckedChangeListener((compoundButton, b) -> {
            if (pointsPaymentCB.isChecked()) {
                CheckBalance();
            } else {
                ptsPaymentObj = null;
                payedByPointsValue = 0;
                CalculatePrice(orderItemObjectList);
            }


        });

        mapDialog = new Dialog(this);
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            mapDialog.setContentView(R.layout.map_dialog);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        placeOrder_btn.setOnClickListener(view -> {

            PlaceOrderCheck();

        });
        //Fetch IP
        if (new InternetDetect(CheckoutActivity.this).isConnectingToInternet()) {
            // Fetches the public IP in the background; the result is sent with the order and with
            // PayFort's customer_ip field.
            HelperClass.getDeviceIP(new VolleyCallBack() {
                @Override
                public void onSuccess(String response) {
                    deviceIP = response;
                }

                @Override
                public void onError(String response) {
                    Log.e("IP-Error", response + " ");
                }

            });
        }


    }

    /**
     * Builds a new bottom sheet and adapter on every call and keeps the dialog in
     * bottomSheetDialog so that dismissBottomSheet can close it.
     */
    private void ShowBranchesBottomSheet() {


        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_branches);


        branchesBottomSheetAdapter = new BranchesBottomSheetAdapter(branchesList, this, this.getClass().getSimpleName());

        RecyclerView branchesRV = bottomSheetDialog.findViewById(R.id.branchesRV);

        branchesRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(CheckoutActivity.this, LinearLayout.VERTICAL, false);
        branchesRV.setLayoutManager(linearLayoutManagerVert);
        branchesRV.setNestedScrollingEnabled(true);
        branchesRV.setAdapter(branchesBottomSheetAdapter);
        branchesBottomSheetAdapter.notifyDataSetChanged();

        bottomSheetDialog.show();


    }

    /**
     * Picks a pickup branch from the sheet, based on today's BranchStatus. Status 0 shows the
     * closed-branch message and never selects it. Status 2 warns, and only the "continue anyway"
     * button selects it. Any other status selects at once, unless the branch has required
     * messages, in which case the user must accept them first.
     */
    public void OnPickupBranchSelected(BrandsObject.BranchesValue branch, int selectedIndex) {

        if (branch.openingHours.today.BranchStatus == 0) {

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        // Cancel closes the sheet as well, while "select different" closes only
                        // the dialog and leaves the sheet open for another pick.
                        dismissBottomSheet(deliveryAddressTV);
                        dialog.dismiss();
                        break;
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
            builder.setTitle(getText(R.string.info_label).toString());
            builder.setMessage(getText(R.string.branchisClosedPleaseSelectDifferent));

            String selectDifferent = getText(R.string.selectDifferentBranch).toString();

            builder.setPositiveButton(selectDifferent, dialogClickListener);


            builder.setNegativeButton(getText(R.string.cancel_label), dialogClickListener);

            builder.show();
        } else if (branch.openingHours.today.BranchStatus == 2) {

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pickUpFromBranchCB.setChecked(true);
                        selectedBranchTV.setText(branch.Name);
                        SetPickupBranch(selectedIndex);

                        dismissBottomSheet(deliveryAddressTV);
                        dialog.dismiss();
                        break;
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
            builder.setTitle(getText(R.string.info_label).toString());
            builder.setMessage(getText(R.string.selectedBranchIsClosingSoon));

            String selectDifferent = getText(R.string.selectDifferentBranch).toString();

            builder.setPositiveButton(selectDifferent, dialogClickListener);


            builder.setNegativeButton(getText(R.string.continueAnyway), dialogClickListener);

            builder.show();
        } else {

            String messages_text = "";
            for (BrandsObject.CustomMessages m : branch.customMessages) {
                if (m.Required) {

                    // Messages here are separated by blank lines for the dialog text, unlike the
                    // bulleted form shown in selectedBranchMessageTV.
                    messages_text = messages_text + m.Message + "\n\n";

                }
            }
            if (messages_text.length() > 0) {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        // Accepting the messages selects the branch and closes the sheet; the
                        // dialog itself closes through its own button handling.
                        case DialogInterface.BUTTON_POSITIVE:
                            pickUpFromBranchCB.setChecked(true);
                            selectedBranchTV.setText(branch.Name);
                            SetPickupBranch(selectedIndex);

                            dismissBottomSheet(deliveryAddressTV);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
                builder.setTitle(getText(R.string.info_label).toString());
                builder.setMessage(messages_text);

                String positiveButtonTxt = getText(R.string.accept).toString();

                builder.setPositiveButton(positiveButtonTxt, dialogClickListener);


                builder.setNegativeButton(getText(R.string.selectDifferentBranch), dialogClickListener);

                builder.show();
            } else {
                pickUpFromBranchCB.setChecked(true);
                selectedBranchTV.setText(branch.Name);

                dismissBottomSheet(deliveryAddressTV);
                SetPickupBranch(selectedIndex);
            }

        }


    }


    /**
     * The view argument is not used; the call does nothing when no sheet was ever built or it is
     * already hidden.
     */
    public void dismissBottomSheet(View view) {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Shows the last delivery address saved for this brand (PlaceOrderCheck writes it after each
     * delivery order) or, if none exists, the "no recent address" note. It also records the result
     * in haveRecentAddress for AddNewAddress.
     */
    private void SetDeliveryAddressView() {
        if (sp.contains("recentDeliveryAddressFor" + orderObj.brandID)) {

            recentAddress = gson.fromJson(sp.getString("recentDeliveryAddressFor" + orderObj.brandID, "-"), OrderObject.CustomerAddress.class);
            // Marks the saved address as a delivery address whatever was stored.
            recentAddress.branchAddress = "0";
            recentAddressCB.setText(recentAddress.AddressNote);
            recentAddressNote.setText(recentAddress.Address);
            recentAddressLayout.setVisibility(View.VISIBLE);
            recentAddressCB.setVisibility(View.VISIBLE);
            noRecentAddressTV.setVisibility(View.GONE);
            haveRecentAddress = true;

        } else {

            recentAddressCB.setChecked(false);
            recentAddressCB.setVisibility(View.GONE);
            recentAddressLayout.setVisibility(View.GONE);
            noRecentAddressTV.setVisibility(View.VISIBLE);
            haveRecentAddress = false;
        }
    }

    /**
     * Asks the loyalty service for the card balance using the stored mobile number, PIN and card
     * number. A positive cash equivalent creates the points payment (PaymentID 3), capped at
     * netprice. For example, a balance of 120 against a total of 90 pays 90, while a balance of 40
     * pays 40. Every failure path unchecks the box, whose listener then clears the points state.
     */
    private void CheckBalance() {
        pd.setMessage(getText(R.string.processingLabel));
        pd.setCancelable(false);
        pd.show();

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("MobileNumber", sp.getString("mobilenumber", "-"));
            jsonObject.put("CardPIN", sp.getString("VerifyPin", "-"));
            jsonObject.put("CardNo", sp.getString("CardNumber", "-"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Config.getLoyaltyURL(this) + "Transactions/Balance";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                response -> {
                    try {
                        pd.dismiss();
                        if (!response.isNull("accountStatment")) {
                            JSONObject jObj = response.getJSONObject("accountStatment");
                            double cashEquivalent = Double.parseDouble(jObj.getString("cashEquivalent"));
                            if (cashEquivalent > 0) {


                                ptsPaymentObj = new OrderObject.PaymentMethod();
                                ptsPaymentObj.PaymentID = 3;

                                // Capping at netprice means points never cover more than the
                                // total, which already includes discount and delivery.
                                if (cashEquivalent >= netprice) {

                                    payedByPointsTV.setText("(-)" + netprice);
                                    payedByPointsValue = netprice;

                                    ptsPaymentObj.PaymentAmount = String.valueOf(payedByPointsValue);
                                } else {
                                    payedByPointsValue = cashEquivalent;
                                    payedByPointsTV.setText("(-)" + payedByPointsValue);
                                    ptsPaymentObj.PaymentAmount = String.valueOf(payedByPointsValue);
                                }

                                CalculatePrice(orderItemObjectList);

                            } else {
                                Toast.makeText(getApplicationContext(), getText(R.string.youdonthaveenoughbalance), Toast.LENGTH_SHORT).show();
                                pointsPaymentCB.setChecked(false);
                            }

                        } else {

                            pointsPaymentCB.setChecked(false);
                            if (!response.isNull("responsemessage")) {
                                Toast.makeText(getApplicationContext(), getText(R.string.error).toString() + "-" + response.getString("responsemessage"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        pointsPaymentCB.setChecked(false);
                        Toast.makeText(getApplicationContext(), getText(R.string.error) + "! " + getText(R.string.PaymentbyPtsNotAvailabel).toString(), Toast.LENGTH_SHORT).show();
                    }
                }, volleyError -> {
            try {
                // The error body is read as JSON; when there is no network response the exception
                // is only logged, and the box is still unchecked below.
                JSONObject jObjError = new JSONObject(new String(volleyError.networkResponse.data));
                if (jObjError.getInt("statusCode") != 200) {
                    ShowMaterialDialog(0, jObjError.getInt("statusCode")+" " ,jObjError.getString("responseMessage"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pointsPaymentCB.setChecked(false);
            pd.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("mms_secretkey", Config.secretKeyV4);
                headers.put("Authorization", Config.authKey);
                headers.put("mms_merchant", Config.merchantKey);
                headers.put("Content-Type", "application/json");
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        // With zero retries a failed call is never re-sent, which matters for the Redeem and order
        // requests that move money.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest);


    }


    /**
     * With Redeem true, it spends payedByPointsValue on the loyalty card. On success it stores the
     * invoice number and amount and calls InitialzeOrderAPI. With Redeem false, it reverses the
     * earlier redemption identified by paidByPointsRef and paidByPointsAmountRef. Both branches
     * show the progress dialog first.
     */
    private void RedeemPoints(boolean Redeem) {
        pd.setMessage(getText(R.string.processingpaymentbypoints));
        pd.setCancelable(false);
        pd.show();

        Calendar myCalendar = Calendar.getInstance();
        // Formatted with the default locale, so the digits follow the device's locale settings.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(myCalendar.getTime());

        if (Redeem) {

            String url = Config.getLoyaltyURL(this) + "Transactions/Redeem";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("BranchID", "0");
                jsonObject.put("Price", String.valueOf(payedByPointsValue));
                jsonObject.put("EmployeeID", "0");
                jsonObject.put("Status", "1");
                jsonObject.put("Date", dateStr);
                JSONObject jObjCustomer = new JSONObject();
                jObjCustomer.put("CardNo", sp.getString("CardNumber", "0"));
                jObjCustomer.put("MobileNumber", sp.getString("mobilenumber", "0"));
                jObjCustomer.put("CardPIN", sp.getString("VerifyPin", "0"));
                jsonObject.put("Customer", jObjCustomer);

            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                    response -> {
                        try {
                            pd.dismiss();
                            if (response.has("transactionStatus")) {
                                // Only a transactionStatus of "00" counts as a successful
                                // redemption here.
                                if (response.getString("transactionStatus").equals("00")) {
                                    ptsPaymentObj.PaymentResponse = response.toString();
                                    ptsPaymentObj.PaymentStatus = response.getString("transactionStatus");
                                    ptsPaymentObj.PaymentReferenceID = response.getString("invoiceNo");
                                    ptsPaymentObj.PaymentAmount = String.valueOf(response.getDouble("amount"));
                                    paidByPointsRef = response.getString("invoiceNo");
                                    paidByPointsAmountRef = String.valueOf(response.getDouble("amount"));
                                    // The due amount is recomputed from the submitted net price
                                    // minus the amount the loyalty service actually charged. For
                                    // example, 100.0 minus 30.0 leaves 70.0 for the gateway.
                                    orderObj.orderDuePrice = String.valueOf(Double.parseDouble(orderObj.orderNetPrice) - Double.parseDouble(paidByPointsAmountRef));
                                    InitialzeOrderAPI();
                                } else {
                                    dueprice = payedByPointsValue;
                                    orderObj.orderDuePrice = String.valueOf(dueprice);
                                    // Unchecking the box runs its listener, which clears
                                    // ptsPaymentObj and the points value before the recalculation
                                    // restores the full due amount.
                                    pointsPaymentCB.setChecked(false);
                                    CalculatePrice(orderItemObjectList);
                                    String msg = response.getString("transactionStatus") + " -  (" + payedByPointsValue + " " + getText(R.string.SAR) + ")";
                                    ShowMaterialDialog(0,response.getString("transactionStatus"),msg);
                                }
                            } else {
                                dueprice = payedByPointsValue;
                                orderObj.orderDuePrice = String.valueOf(dueprice);
                                pointsPaymentCB.setChecked(false);
                                CalculatePrice(orderItemObjectList);
                                String msg = response.getString("responseMessage") + " -  (" + payedByPointsValue + " " + getText(R.string.SAR) + ")";
                                ShowMaterialDialog(0,response.getString("statuscode"),msg);
                            }
                        } catch (Exception e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }
                    }, volleyError -> {
                try {
                    JSONObject jObjError = new JSONObject(new String(volleyError.networkResponse.data));
                    if (jObjError.getInt("statusCode") != 200) {
                        ShowMaterialDialog(0, jObjError.getInt("statusCode")+" " ,jObjError.getString("responseMessage"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                volleyError.printStackTrace();
                pd.dismiss();

            }) {
                @Override
                public Map<String, String> getHeaders() {

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("mms_secretkey", Config.secretKeyV4);
                    headers.put("Authorization", Config.authKey);
                    headers.put("mms_merchant", Config.merchantKey);
                    headers.put("Content-Type", "application/json");
                    return headers;

                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsObjRequest);

        } else {

            // The reversal carries the invoice number and amount saved by the successful Redeem
            // call.
            String url = Config.getLoyaltyURL(this) + "Transactions/Cancel";

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("InvoiceNumber", paidByPointsRef);
                jsonObject.put("BranchID", "0");
                jsonObject.put("EmployeeID", "0");
                jsonObject.put("Price", paidByPointsAmountRef);

                System.out.println(jsonObject.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.DELETE, url, jsonObject,
                    response -> {
                        try {
                            pd.dismiss();
                            if (response.has("transactionStatus")) {
                                // Only a "00" status shows a confirmation dialog; other statuses
                                // close the progress dialog silently.
                                if (response.getString("transactionStatus").equals("00")) {

                                    String msg = response.getString("transactionStatus") + " -  (" + payedByPointsValue + " " + getText(R.string.SAR) + ")";
                                    ShowMaterialDialog(0,response.getString("transactionStatus"),msg);


                                }
                            }
                        } catch (Exception e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }
                    }, volleyError -> {
                try {
                    JSONObject jObjError = new JSONObject(new String(volleyError.networkResponse.data));
                    if (jObjError.getInt("statusCode") != 200) {
                        ShowMaterialDialog(0, jObjError.getInt("statusCode") +" ", jObjError.getString("responseMessage"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                volleyError.printStackTrace();
                pd.dismiss();
            }) {
                @Override
                public Map<String, String> getHeaders() {

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("mms_secretkey", Config.secretKeyV4);
                    headers.put("Authorization", Config.authKey);
                    headers.put("mms_merchant", Config.merchantKey);
                    headers.put("Content-Type", "application/json");
                    return headers;

                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

            // The cancel request is sent directly through HttpURLConnection, not the request queue,
            // on a thread of its own so the network call stays off the UI thread
            new Thread(() -> {
                try{
                    deleteWithHttp(url, jsonObject.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }).start();

        }

    }

    /**
     * Sends a DELETE with a JSON body through HttpURLConnection, using the same loyalty headers as
     * the Volley calls. Reading the response code is what makes the request go out. The progress
     * dialog is dismissed on failure and again in finally.
     */
    private void deleteWithHttp(String urlStr, String body) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            if (pd != null) pd.dismiss();
            e.printStackTrace();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("mms_secretkey", Config.secretKeyV4);
            conn.setRequestProperty("Authorization", Config.authKey);
            conn.setRequestProperty("mms_merchant", Config.merchantKey);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("DELETE");

            // The body is written as UTF-8 bytes; the try-with-resources closes the stream before
            // the response code is read.
            final byte[] postData = body.getBytes(StandardCharsets.UTF_8);
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(postData);
            }

            System.out.println(conn.getResponseCode());
        } catch (IOException e) {
            if (pd != null) pd.dismiss();

            e.printStackTrace();
        } finally {
            if (conn != null) {
                if (pd != null) pd.dismiss();
                conn.disconnect();
            }
        }
    }


    /**
     * Posts the whole orderObj, serialized by Gson, as the new-order request. A "Done" response
     * shows a success dialog whose OK button leaves checkout. A response containing "Update" shows
     * a dialog and a toast asking for an app update. Any other response shows the server message,
     * or a generic error when the message is empty. These headers use Config.secretKey and send no
     * Authorization header, unlike the loyalty calls.
     */
    private void PlaceOrderAPI() {
        pd.setMessage(getText(R.string.processingLabel));
        pd.setCancelable(false);
        pd.show();

        String url = Config.getURLV2POST(CheckoutActivity.this) + "opname=neworder";


        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject = new JSONObject(gson.toJson(orderObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                response -> {
                    try {
                        pd.dismiss();
                        if (response.getString("Response").equalsIgnoreCase("Done")) {

                            String msg = "Success MSG";
                            if (!response.isNull("Message")) {
                                msg = response.getString("Message");
                            }
                            if (!response.isNull("StatusCode")) {
                                response.getString("StatusCode");
                            }

                            ShowMaterialDialog(1, response.getString("Response"), msg);
                        } else {
                            if (response.getString("Response").contains("Update")){
                                ShowMaterialDialog(0, response.getString("Response"), response.getString("Message") + " (" + response.getString("StatusCode") + ") ");
                                Toast.makeText(this, "Update app to continue", Toast.LENGTH_SHORT).show();
                            }else {
                                Log.e("error", response.getString("Value") + " ");
                                if (response.has("Message") && response.getString("Message").length() > 0) {
                                    ShowMaterialDialog(0, response.getString("Response"), response.getString("Message"));
                                } else {
                                    ShowMaterialDialog(0, response.getString("Response"), getText(R.string.errorplacingyourorder).toString());
                                }
                            }

                        }


                    } catch (Exception e) {
                        pd.dismiss();
                        e.printStackTrace();
                    }
                }, volleyError -> {
            volleyError.printStackTrace();
            pd.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("mms_secretkey", Config.secretKey);
                headers.put("mms_merchant", Config.merchantKey);
                headers.put("Content-Type", "application/json");
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest);


    }


    /**
     * Copies the order's products into the adapter list and prices them; an exception, for example
     * null products, is logged and leaves the list empty.
     */
    private void ParseOrderItems(OrderObject orderobj) {
        try {
            orderItemObjectList.clear();
            orderItemObjectList.addAll(orderobj.products);

            CalculatePrice(orderItemObjectList);
            orderItemAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The zxing helper returns a result only for its own scan request code; every other
        // request falls through to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {

                Toast.makeText(getApplicationContext(), "Scan Cancelled!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The scanned text must be JSON with TableCode, branchTitle, branchLat,
                    // branchLng and branchID keys. A missing key throws into the catch after the
                    // labels may already have changed, before orderObj is updated.
                    JSONObject obj = new JSONObject(result.getContents());

                    dineAddressCB.setText(obj.getString("TableCode"));
                    dineAddressNote.setText(obj.getString("branchTitle"));
                    dineAddress = true;
                    orderObj.orderType = 2;

                    // A fresh brand and branch object replaces orderObj.brandObject, so a scan
                    // overrides any branch that came from the extras.
                    OrderObject.BrandObject brandObject = new OrderObject.BrandObject();
                    OrderObject.BranchObject branchObject = new OrderObject.BranchObject();
                    brandObject.brandID = orderObj.brandID;
                    branchObject.tableCode = obj.getString("TableCode");
                    branchObject.branchName = obj.getString("branchTitle");
                    branchObject.branchLat = obj.getString("branchLat");
                    branchObject.branchLng = obj.getString("branchLng");
                    branchObject.branchID = obj.getString("branchID");
                    brandObject.branchObject = branchObject;

                    orderObj.brandObject = brandObject;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            // The map screen's result only refreshes the address card; the isNewAddress extra
            // chooses which saved address is shown.
            if (requestCode == OurMenu.MAP_ACT) {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("isNewAddress")) {
                        isNewAddress = data.getBooleanExtra("isNewAddress", false);
                    }
                    if (data.hasExtra("cancelled")) {
                        if (data.getBooleanExtra("cancelled", false)) {
                            Log.e("Cancelled By User", resultCode + " ");
                        } else {
                            Log.e("Competed!", resultCode + " ");
                        }
                    }
                    RefreshDeliveryAddressCard();

                }
            } else if (requestCode == PAYTABS_ACT) {


                if (resultCode == RESULT_OK) {
                    String res = data.getStringExtra("pt_response_code");
                    String odrTkn = "";
                    if (data.hasExtra("pt_token")) {
                        odrTkn = data.getStringExtra("pt_token");
                    }
                    // Only response code "100" is treated as paid. The whole dueprice is recorded
                    // as paid, and the same amount is subtracted from orderDuePrice before the
                    // order is posted.
                    if (res.equals("100")) {
                        onlinePaymentObj.PaymentID = 6;
                        onlinePaymentObj.PaymentAmount = String.valueOf(dueprice);
                        orderObj.orderDuePrice = String.valueOf(Double.parseDouble(orderObj.orderDuePrice)-dueprice);
                        onlinePaymentObj.PaymentStatus = res;
                        onlinePaymentObj.PaymentReferenceID = data.getStringExtra("pt_transaction_id");
                        onlinePaymentObj.PaymentResponse = data.getStringExtra("pt_result");

                        PlaceOrderAPI();
                    } else {
                        CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.payOnline).toString() + " - " + getText(R.string.errorLabel), data.getStringExtra("pt_result") + "(pt_response_code)");

                        // A failed or cancelled card payment reverses any points redemption made
                        // for this order.
                        if (paidByPointsRef != null) {
                            RedeemPoints(false);
                        }
                    }
                } else {

                    if (paidByPointsRef != null) {
                        RedeemPoints(false);
                    }

                }
            } else if (requestCode == OurMenu.PAYMENT_ACT) {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("id")) {
                        onlinePaymentObj.PaymentReferenceID = data.getStringExtra("id");
                    }
                    if (data.hasExtra("amount")) {
                        // The amount comes back in minor units. For example, "7050" becomes 70.5
                        // after dividing by 100 and rounding to two places.
                        double amount = Double.parseDouble(data.getStringExtra("amount"));
                        amount = CommonFunctions.DoubleTo2Places(amount / 100);
                        onlinePaymentObj.PaymentAmount = String.valueOf(amount);
                    }
                    if (data.hasExtra("message")) {
                        onlinePaymentObj.PaymentResponse = data.getStringExtra("message");
                    }
                    // When both extras exist, "response" overwrites "message" as the stored
                    // payment response.
                    if (data.hasExtra("response")) {
                        onlinePaymentObj.PaymentResponse = data.getStringExtra("response");
                    }
                    if (data.hasExtra("status")) {
                        // Only a "paid" status posts the order, with orderDuePrice set to zero;
                        // any other status or a missing status shows the message and reverses the
                        // points.
                        if (data.getStringExtra("status").equalsIgnoreCase("paid")) {
                            onlinePaymentObj.PaymentID = 6;
                            onlinePaymentObj.PaymentStatus = "100";
                            onlinePaymentObj.PaymentCode = 3;
                            orderObj.orderDuePrice = "0.0";
                            PlaceOrderAPI();
                        } else {
                            CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.error).toString(), data.getStringExtra("message").replaceAll("\\+", " ") + "\n(" + data.getStringExtra("id") + ")");
                            if (paidByPointsRef != null) {
                                RedeemPoints(false);
                            }
                        }
                    } else {
                        CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.error).toString(), data.getStringExtra("message") + "\n(" + data.getStringExtra("id") + ")");
                        if (paidByPointsRef != null) {
                            RedeemPoints(false);
                        }
                    }

                } else if (paidByPointsRef != null) {
                    RedeemPoints(false);
                }
            }
        }

    }

    /**
     * Shows the new address only when a new-address flow ran and a recent address also exists;
     * otherwise it reloads and checks the recent address. Checking a box here runs its listener,
     * which switches to delivery and recalculates the charges.
     */
    private void RefreshDeliveryAddressCard() {
        if (isNewAddress && sp.contains("recentDeliveryAddressFor" + orderObj.brandID) ) {
            if (sp.contains("newDeliveryAddressFor" + orderObj.brandID)) {

                newAddress = gson.fromJson(sp.getString("newDeliveryAddressFor" + orderObj.brandID, "-"), OrderObject.CustomerAddress.class);
                newAddress.branchAddress = "0";
                newAddressCB.setText(newAddress.AddressNote);
                newAddressNote.setText(newAddress.Address);
                recentAddressCB.setChecked(false);
                newAddressCB.setChecked(true);
                newAddressCB.setVisibility(View.VISIBLE);
                pickUpFromBranchCB.setChecked(false);
                // The device's local wall-clock time is formatted, then parsed as if it were in
                // the configured zone. For example, 10:00 on a UTC device becomes 10:00 at UTC+3,
                // which is 07:00 UTC. That value becomes the new address ID.
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
                SimpleDateFormat deviceDateFormat = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kuwait"));
                String date = deviceDateFormat.format(new Date());

                try {
                    Date myDate = dateFormat.parse(date);
                    newAddress.ID = String.valueOf((myDate.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newAddressLayout.setVisibility(View.VISIBLE);
                noRecentAddressTV.setVisibility(View.GONE);
            }
        } else {

            if (sp.contains("recentDeliveryAddressFor" + orderObj.brandID)) {

                recentAddress = gson.fromJson(sp.getString("recentDeliveryAddressFor" + orderObj.brandID, "-"), OrderObject.CustomerAddress.class);
                recentAddress.branchAddress = "0";
                recentAddressCB.setText(recentAddress.Address);
                recentAddressCB.setChecked(true);
                recentAddressLayout.setVisibility(View.VISIBLE);
                recentAddressCB.setVisibility(View.VISIBLE);
                noRecentAddressTV.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Hands the current, possibly edited, product list back to the caller with cancelled=true,
        // always under RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("productObject", gson.toJson(productsObjList));
        intent.putExtra("cancelled", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checks run in order: closed pickup branch, empty cart, no address choice, and nothing due
     * without a payment method. Each shakes a card and returns. The remaining steps copy totals,
     * customer, payments, branch and device data into orderObj and save a delivery address for the
     * brand. Then it either redeems points first or calls InitialzeOrderAPI directly.
     */
    public void PlaceOrderCheck() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        System.out.println("--");
        System.out.println(orderObj.orderType);
        System.out.println("--");
        if (branchIsClosed && pickUpFromBranchCB.isChecked()) {
            Toast.makeText(getApplicationContext(), getText(R.string.branchisClosedPleaseSelectDifferent).toString(), Toast.LENGTH_SHORT).show();
            deliveryAddressCard.startAnimation(shake);
            return;
        }

        // Same wall-clock reinterpretation as in RefreshDeliveryAddressCard; orderDateTime gets
        // the resulting milliseconds, and DeviceTime below formats them back in the configured
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
        SimpleDateFormat deviceDateFormat = new SimpleDateFormat("hh:mm:ss a dd.MM.yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kuwait"));
        Date myDate = new Date();
        System.out.println(dateFormat.format(myDate));
        String date = deviceDateFormat.format(myDate);

        try {
            myDate = dateFormat.parse(date);
            System.out.println("in milliseconds: " + myDate.getTime());
            CharSequence elapsed = DateUtils.getRelativeTimeSpanString(myDate.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            System.out.println("in Actual: " + elapsed);
            orderObj.orderDateTime = String.valueOf((myDate.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        SharedPreferences pref = getSharedPreferences("my_firebase_id", MODE_PRIVATE);
        String gcmRegId = pref.getString("regId", null);

        // The price fields are copied from the last CalculatePrice run. Tax and discount are
        // written with at most two decimals and US digits, and delivery charges are sent only when
        // CalculatePrice applied them.
        orderObj.orderPrice = Double.toString(price);
        orderObj.orderTax = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(taxprice);
        orderObj.orderNetPrice = Double.toString(netprice);
        orderObj.orderDuePrice = Double.toString(dueprice);
        orderObj.orderDeliveryCharges = deliveryC > 0 ? deliveryCharges : "0.0";
        orderObj.orderDiscount = String.valueOf(orderDisc);
        /// Customer Object
        orderObj.customer.customerName = sp.getString("FullName", "-");
        orderObj.customer.customerID = sp.getString("MemberID", "-");
        orderObj.customer.customerCard = sp.getString("CardNumber", "-");
        orderObj.customer.customerCardTierID = sp.getString("CardTierID", "-");
        orderObj.customer.customerCardPIN = sp.getString("VerifyPin", "-");
        orderObj.customer.customerCardTypeID = sp.getString("CardTypeINT", "-");
        orderObj.customer.customerTokenID = gcmRegId;
        orderObj.customer.customerDeviceType = "ANDROID";
        orderObj.customer.customerMobile = sp.getString("mobilenumber", "-");
        orderPaymentObjList.clear();
        if (codPaymentObj != null) {
            orderPaymentObjList.add(codPaymentObj);
        }
        if (onlinePaymentObj != null) {
            orderPaymentObjList.add(onlinePaymentObj);

        }

        if (ptsPaymentObj != null) {
            orderPaymentObjList.add(ptsPaymentObj);

        }

        if (stcPaymentObj != null) {
            orderPaymentObjList.add(stcPaymentObj);

        }
        if (branchPaymentObj != null) {
            orderPaymentObjList.add(branchPaymentObj);

        }

        /// Order Payment
        orderObj.orderpayment = orderPaymentObjList;
        orderObj.orderDeliveryCharges = deliveryC > 0 ? deliveryCharges : "0.0";

        orderObj.orderDiscount = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(orderDisc);

        // productsObjList is refreshed by CalculatePrice, so item edits made in OpenItemEditor
        // reach the request.
        orderObj.products.clear();
        orderObj.products.addAll(productsObjList);

        if (orderObj.products.size() == 0) {

            Toast.makeText(getApplicationContext(), getText(R.string.PleaseSelectSomethingFromMenuFirst).toString(), Toast.LENGTH_SHORT).show();
            orderSummaryCard.startAnimation(shake);
            return;
        }
        //Set Customer Address to orderObject
        if (recentAddressCB.isChecked()) {

            address = recentAddress;
            address.branchAddress = "0";
        } else if (newAddressCB.isChecked()) {

            address = newAddress;
            address.branchAddress = "0";
        } else if (pickUpFromBranchCB.isChecked()) {

            orderObj.brandObject = brandObj;
            orderObj.brandObject.branchObject = branchObj;
            address.branchAddress = "1";

        } else if (dineAddressCB.isChecked()) {

            address.branchAddress = "2";

        } else {
            Toast.makeText(getApplicationContext(), getText(R.string.pleaseSelectDeliveryAddress).toString(), Toast.LENGTH_SHORT).show();
            deliveryAddressCard.startAnimation(shake);
            return;
        }
        // Without cash, online or branch payment, the order may continue only when points cover
        // the whole amount (dueprice 0).
        if (codPaymentObj == null && onlinePaymentObj == null && branchPaymentObj == null) {

            if (dueprice > 0) {
                paymentMethodCard.startAnimation(shake);
                return;
            }
        }


        orderObj.customer.customerAddress = address;
        try {

            // Pickup sends the branch chosen in SetPickupBranch. Other non-dine-in orders fall
            // back to the first entry of branchesList; an empty list throws into the catch, which
            // sends branch ID "0".
            if (selectedbranch != null && pickUpFromBranchCB.isChecked()) {
                brandObj.brandID = orderObj.brandID;
                orderObj.brandObject = brandObj;
                orderObj.brandObject.branchObject = selectedbranch;

            } else if (orderObj.orderType != 2) {

                brandObj.brandID = orderObj.brandID;

                branchObj.branchID = branchesList.get(0).ID;
                branchObj.branchLat = branchesList.get(0).Latitude;
                branchObj.branchLng = branchesList.get(0).Longitude;
                branchObj.branchName = branchesList.get(0).Name;
                branchObj.branchDistance = String.valueOf(branchesList.get(0).Distance);

                orderObj.brandObject = brandObj;
                orderObj.brandObject.branchObject = branchObj;
            }


        } catch (Exception e) {
            e.printStackTrace();
            brandObj.brandID = orderObj.brandID;

            branchObj.branchID = "0";
            branchObj.branchLat = "0";
            branchObj.branchLng = "0";

            orderObj.brandObject = brandObj;
            orderObj.brandObject.branchObject = branchObj;

        }

        gson.toJson(orderObj);
        // Only delivery addresses ("0") are saved as the brand's recent address, which
        // SetDeliveryAddressView reads on the next checkout.
        if (address.branchAddress.equalsIgnoreCase("0")) {
            sp.edit().putString("recentDeliveryAddressFor" + orderObj.brandID, gson.toJson(address)).apply();
        }
        try {
            orderingDevice.DeviceAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            orderingDevice.DeviceName = new CommonFunctions().getDeviceName();
            orderingDevice.DeviceOSType = "ANDROID";
            orderingDevice.DeviceOSVersion = android.os.Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE;
            orderingDevice.DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            orderingDevice.DeviceIP = deviceIP;
            orderingDevice.DeviceLocation = sp.getString("lat", "0.0") + "," + sp.getString("lng", "0.0");
            orderingDevice.DeviceTime = dateFormat.format(myDate);

            orderObj.orderingDevice = orderingDevice;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This repeats the payment test with points included, so a points-only order passes here
        // once the earlier due check has allowed it.
        if (onlinePaymentObj == null && codPaymentObj == null && branchPaymentObj == null && ptsPaymentObj == null) {

            paymentMethodCard.startAnimation(shake);
            return;
        }

        // Points must be redeemed before the order is posted, and RedeemPoints continues to
        // InitialzeOrderAPI only when the redemption succeeds.
        if (pointsPaymentCB.isChecked() && ptsPaymentObj != null) {

            RedeemPoints(true);
        } else {
            InitialzeOrderAPI();
        }

    }

    void deleteRequest(String url, String bodyjosn) throws IOException {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(JSON, bodyjosn);
        Headers.Builder builder = new Headers.Builder();
        builder.add("mms_secretkey", Config.secretKeyV4);
        builder.add("Authorization", Config.authKey);
        builder.add("mms_merchant", Config.merchantKey);
        builder.add("Content-Type", "application/json");
        Headers requestHeaders = builder.build();
        Request request = new Request.Builder()
                .headers(requestHeaders)
                .url(url)
                .post(body)
                .build();
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //Fail Message for any error
                Log.e("TAG", e.toString());
                call.cancel();
            }


            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.e("TAG", response.body().string());
            }
        });

    }

    /**
     * Routes a validated order. With online payment and an amount still due, it opens the gateway;
     * otherwise it posts the order. Without online payment, it posts only for cash, branch
     * payment, or a zero due amount. Any other case returns without a request.
     */
    public void InitialzeOrderAPI() {
        if(onlinePaymentObj != null) {

            if (Double.parseDouble(orderObj.orderDuePrice) > 0) {

                InitializePayment();
            }else{

                PlaceOrderAPI();
            }
        }else if(codPaymentObj != null || branchPaymentObj != null || Double.parseDouble(orderObj.orderDuePrice) == 0){

            PlaceOrderAPI();
        }

    }

    /**
     * Marks the flow as "new address" only when a recent address already exists, so the first
     * address saved for a brand is later shown as the recent one.
     */
    public void AddNewAddress(View view) {

        if (haveRecentAddress) {
            isNewAddress = true;
        }
        startActivityForResult(new Intent(CheckoutActivity.this, OrderingMapActivity.class)

                .putExtra("isNewAddress", isNewAddress).putExtra("showDeliveryAddress", false)
                .putExtra("brandID", orderObj.brandID)
                .putExtra("branchesObj", gson.toJson(branchesList)), OurMenu.MAP_ACT);


    }

    /**
     * Derives every total from the items' NetPrice strings, treating tax as included in them.
     * Example: items of 50 and 50 with 15% tax give netprice 100, taxprice 15 and price 85. A 10%
     * discount then gives 90, a delivery charge of 10 with an address box checked gives 100, and
     * 30 in points leaves dueprice 70.
     */
    @SuppressLint("SetTextI18n")
    public void CalculatePrice(List<OrderObject.ProductsObject> orderitems) {


        // Refreshing productsObjList here keeps the list sent with the order and the list returned
        // on back in step with the edited cart.
        productsObjList.clear();
        productsObjList.addAll(orderitems);

        price = 0;
        netprice = 0;
        dueprice = 0;
        taxprice = 0;
        orderDisc = 0;
        deliveryC = 0;
        for (OrderObject.ProductsObject obj : productsObjList) {

            netprice += Double.parseDouble(obj.NetPrice);
        }

        dueprice = netprice;
        if (orderObj.orderTaxPercentage != null && !orderObj.orderTaxPercentage.isEmpty()) {
            taxprice = netprice * (Double.parseDouble(orderObj.orderTaxPercentage) / 100);
        }

        if (orderObj.orderTaxPercentage.equalsIgnoreCase("0")) {
            taxLayout.setVisibility(View.GONE);
        }
        price = netprice - taxprice;


        //Set Discount
        if (orderDiscountPercentage != null && !orderDiscountPercentage.equals("0")) {
            // The discount is taken from the tax-inclusive total before delivery, so delivery
            // charges are never discounted.
            orderDisc = (netprice) * (Double.parseDouble(orderDiscountPercentage) / 100);
            discountTV.setText("(-)" + new DecimalFormat("##.##").format(orderDisc));
            netprice = netprice - orderDisc;
            dueprice = dueprice - orderDisc;
        } else {
            discountLayout.setVisibility(View.GONE);
        }

        //Set deliveryCharges
        if (deliveryCharges != null && !deliveryCharges.equals("0") && (newAddressCB.isChecked() || recentAddressCB.isChecked())) {
            deliveryChargesTV.setText("(+)" + deliveryCharges);
            deliveryC = Double.parseDouble(deliveryCharges);
            netprice = netprice + deliveryC;
            dueprice = dueprice + deliveryC;
            deliveryChargesLayout.setVisibility(View.VISIBLE);

        } else {
            deliveryChargesLayout.setVisibility(View.GONE);
        }

        //SetPointsDue
        if (pointsPaymentCB.isChecked() && payedByPointsValue != 0) {
            dueprice = dueprice - payedByPointsValue;
            pointsPaymnetLayout.setVisibility(View.VISIBLE);
        } else {
            payedByPointsTV.setText("0");
            pointsPaymnetLayout.setVisibility(View.GONE);
        }

        // Rounds to two decimals with US symbols so that parseDouble can read the text back;
        // DecimalFormat's default rounding is half-even.
        netprice = Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(netprice));
        dueprice = Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dueprice));


        subTotalTV.setText(String.valueOf(price));
        taxTV.setText("(+)" + new DecimalFormat("##.##").format(taxprice));
        deliveryChargesTV.setText("(+)" + deliveryCharges);
        totalTV.setText(netprice + " " + getText(R.string.SAR));
        totalDueTV.setText(dueprice + " " + getText(R.string.SAR));

        // Keeps orderDuePrice in step with the display, because RedeemPoints and the gateway
        // callbacks subtract from this string.
        orderObj.orderDuePrice = String.valueOf(dueprice);
        UpdatePlaceOrderBtn();
    }

    public void UpdatePlaceOrderBtn() {}

    /**
     * Copies the branch at selectedIndex of branchesList into a fresh selectedbranch, using
     * BranchTitle as its name; the index must be inside branchesList. It also redraws the
     * required-message text in the same bulleted form as onCreate and shows the directions icon.
     */
    private void SetPickupBranch(int selectedIndex) {

        brandObj.brandID = orderObj.brandID;
        selectedbranch = new OrderObject.BranchObject();

        selectedbranch.branchDistance = String.valueOf(branchesList.get(selectedIndex).Distance);
        selectedbranch.branchName = branchesList.get(selectedIndex).BranchTitle;
        selectedbranch.branchID = branchesList.get(selectedIndex).ID;
        selectedbranch.branchLat = branchesList.get(selectedIndex).Latitude;
        selectedbranch.branchLng = branchesList.get(selectedIndex).Longitude;
        selectedbranch.customMessages = branchesList.get(selectedIndex).customMessages;

        branchIsClosed = false;
        String messages_text = "";
        for (BrandsObject.CustomMessages m : selectedbranch.customMessages) {
            if (m.Required) {
                messages_text = messages_text + m.Message + "\n* ";
            }
        }
        if (messages_text.length() > 3) {
            messages_text = messages_text.substring(0, messages_text.length() - 2);
            selectedBranchMessageTV.setVisibility(View.VISIBLE);
            selectedBranchMessageTV.setText(messages_text);
        } else {
            selectedBranchMessageTV.setVisibility(View.GONE);
        }

        branchAddressIV.setVisibility(View.VISIBLE);


    }


    /**
     * Status 1 marks success: the OK button opens the ordering navigation screen with
     * finishOrdering and closes checkout. Any other status also posts a notification. If showing
     * the dialog throws, a notification is posted instead.
     */
    public void ShowMaterialDialog(int status, String title, String msg) {

        MaterialStyledDialog.Builder msg_dialog = new MaterialStyledDialog.Builder(CheckoutActivity.this);
        msg_dialog.setIcon(R.drawable.ic_gift_icon);
        msg_dialog.setStyle(Style.HEADER_WITH_TITLE);
        msg_dialog.setTitle(title);
        msg_dialog.setDescription(msg);
        msg_dialog.withDialogAnimation(true);
        msg_dialog.withDarkerOverlay(true);
        msg_dialog.setCancelable(false);
        msg_dialog.setPositiveText(R.string.ok);
        msg_dialog.onPositive((dialog, which) -> {
            if (status == 1) {
                Intent intent = new Intent(CheckoutActivity.this, OrderingBNavigationActivity.class).putExtra("finishOrdering", true);
                startActivity(intent);
                finish();
            }
        });


        try {
            if(status != 1){
                ShowSimpleNotification.ShowNotification(CheckoutActivity.this,title,msg);
            }
            msg_dialog.show();
        } catch (Exception e) {
            ShowSimpleNotification.ShowNotification(CheckoutActivity.this,title,msg);
        }
    }

    /**
     * Dispatches on the gateway code chosen in onCreate; a code with no matching branch only shows
     * a toast, and the order stays unplaced.
     */
    void InitializePayment() {

        if (PGCode.equals("1")) {
            //Init PayFort
            PayFortGW();
        } else if (PGCode.equals("2")) {
            //Init PayTabs
            PayTabsGW();
        } else if (PGCode.equals("3")) {
            //Init Moyasar
            MoyasarGW();
        } else {
            Toast.makeText(getApplicationContext(),"Error Getting Online payment settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the in-app payment web view for the due amount, with the mobile number as description;
     * its result is handled under OurMenu.PAYMENT_ACT.
     */
    private void MoyasarGW() {
        startActivityForResult(new Intent(CheckoutActivity.this, PaymentWebView.class)
                .putExtra("amount", orderObj.orderDuePrice)
                .putExtra("desc", sp.getString("mobilenumber", "-")), OurMenu.PAYMENT_ACT);
    }

    /**
     * Prepares the PayFort request state: a new callback manager, the SDK device id, and "ar" as
     * language only when the default preferences hold Locale "ar", otherwise "en". It then
     * requests an SDK token.
     */
    private void PayFortGW() {
        fortCallback = FortCallBackManager.Factory.create();
        deviceId = FortSdk.getDeviceId(CheckoutActivity.this);
        lang = "en";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String languageToLoad;
        languageToLoad = prefs.getString("Locale", "");

        if (languageToLoad.equals("ar")) {
            lang = "ar";
        }

        GetSDKToken();

    }

    /**
     * Starts the PayTabs activity for dueprice in SAR with the stored merchant credentials. The
     * order ID is "a" + MemberID + "-" + current millis, and the product name joins the item names
     * with ", ". The billing and shipping fields use the stored city or "RUH".
     */
    private void PayTabsGW() {
        String customer_email = sp.getString("Email", "a@a.com");

        String orderID = "a" + sp.getString("MemberID", "null") + "-" + System.currentTimeMillis();
        String productName = "";
        for (OrderObject.ProductsObject item : orderItemObjectList) {
            productName = productName + item.enName + ", ";
        }

        Intent in = new Intent(CheckoutActivity.this, PayTabActivity.class);

        in.putExtra("pt_merchant_email", Business);
        in.putExtra("pt_secret_key", Secret);

        in.putExtra("language", "en");
        in.putExtra("pt_transaction_title", orderObj.brandID + " - " + orderObj.brandObject.branchObject.branchID);
        in.putExtra("pt_amount", dueprice);
        in.putExtra("pt_currency_code", "SAR");
        in.putExtra("pt_customer_phone_number", sp.getString("mobilenumber", "-"));
        in.putExtra("pt_customer_email", customer_email);
        in.putExtra("pt_order_id", orderID);
        in.putExtra("pt_product_name", productName);

        /* Billing Address Section*/
        in.putExtra("pt_address_billing", sp.getString("city", "RUH"));
        in.putExtra("pt_city_billing", sp.getString("city", "RUH"));
        in.putExtra("pt_state_billing", sp.getString("city", "RUH"));
        in.putExtra("pt_country_billing", "SAU");
        in.putExtra("pt_postal_code_billing", "00966");


        /* Shipping Address Section */
        in.putExtra("pt_address_shipping", sp.getString("city", "RUH"));
        in.putExtra("pt_city_shipping", sp.getString("city", "RUH"));
        in.putExtra("pt_state_shipping", sp.getString("city", "RUH"));
        in.putExtra("pt_country_shipping", "SAU");
        in.putExtra("pt_postal_code_shipping", "00966");

        /* PayTabs Color */
        in.putExtra("pay_button_color", "#2474bc");

        in.putExtra("pt_is_tokenization", false);

        in.putExtra("pt_is_preauth", false);


        startActivityForResult(in, PAYTABS_ACT);

    }


    /**
     * Edits item i in a dialog. The plus and minus buttons derive the unit price as total ÷ count
     * and multiply it by the new count. For example, a total of 30 for 3 gives 10, and plus makes
     * it 4 for 40. Minus refuses to go below 1. Changes apply only when the update button is
     * pressed, which also recalculates the totals.
     */
    public void OpenItemEditor(int i) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        OrderObject.ProductsObject orderItem = this.orderItemObjectList.get(i);
        final Dialog dialog = new Dialog(this);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        try {
            dialog.setContentView(R.layout.order_item_editor_dialog);
        } catch (InflateException e) {
        }

        TextView itemNameTV = dialog.findViewById(R.id.itemNameTV);
        itemNameTV.setText(orderItem.Name);
        TextView itemUnitPriceTV = dialog.findViewById(R.id.itemUnitPriceTV);
        itemUnitPriceTV.setText(orderItem.Price + " " + getText(R.string.SAR));
        TextView itemDescriptionTV = dialog.findViewById(R.id.itemDescriptionTV);
        itemDescriptionTV.setText(orderItem.desc);
        TextView countTV = dialog.findViewById(R.id.countTV);
        countTV.setText(orderItem.Quantity);
        TextView itemTotalPriceTV = dialog.findViewById(R.id.itemTotalPrice);
        itemTotalPriceTV.setText(orderItem.NetPrice);
        EditText orderNoteET = dialog.findViewById(R.id.orderNoteET);

        // "-" is the stored placeholder for an empty note, so it is not shown in the field and is
        // written back when the field is left blank.
        if (!orderItem.Note
                .equalsIgnoreCase("-")) {
            orderNoteET.setText(orderItem.Note);
        }
        ImageView orderItemImg = dialog.findViewById(R.id.imgView);
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_logo_primary)
                    .error(R.drawable.menu);
            if (orderItem.imgString != null && !orderItem.imgString.isEmpty()) {
                // Spaces are encoded as %20 before loading so the URL string stays valid for
                // Glide.
                String imgString = orderItem.imgString.replaceAll(" ", "%20");
                GlideApp
                        .with(CheckoutActivity.this)
                        .load(imgString)
                        .apply(requestOptions)
                        .centerInside()
                        .into(orderItemImg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Button updateItemBtn = dialog.findViewById(R.id.updateItemBtn);
        updateItemBtn.setOnClickListener(view -> {

            if (!orderNoteET.getText().toString().trim().isEmpty()) {
                orderItem.Note = orderNoteET.getText().toString().trim();
            } else {
                orderItem.Note = "-";
            }
            orderItem.Quantity = countTV.getText().toString().trim();
            orderItem.NetPrice = itemTotalPriceTV.getText().toString().trim();

            // The edited object is reinserted at the same index so that the list order and the
            // adapter positions do not change.
            orderItemObjectList.remove(i);
            orderItemObjectList.add(i, orderItem);
            dialog.dismiss();
            CalculatePrice(orderItemObjectList);
            if (orderItemAdapter != null) {
                orderItemAdapter.notifyDataSetChanged();
            }
        });

        ImageView closeEditorIV = dialog.findViewById(R.id.closeEditorIV);
        closeEditorIV.setOnClickListener(view -> dialog.dismiss());
        ImageView minus_one_iv = dialog.findViewById(R.id.minus_one_iv);
        minus_one_iv.setOnClickListener(view -> {
            double itemUnitPrice;
            int count = Integer.parseInt(countTV.getText().toString());
            double ItemPriceTotal = Double.parseDouble(itemTotalPriceTV.getText().toString());
            itemUnitPrice = ItemPriceTotal / count;
            if (count > 1) {

                count = Integer.parseInt(countTV.getText().toString());
                count -= 1;
                //Set Quantity and Total Price (UNIT * Quantity)
                countTV.setText(String.valueOf(count));
                itemUnitPrice = itemUnitPrice * count;
                itemTotalPriceTV.setText(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(itemUnitPrice));


            } else {
                countTV.startAnimation(shake);
            }

        });

        ImageView plus_one_iv = dialog.findViewById(R.id.plus_one_iv);
        plus_one_iv.setOnClickListener(view -> {
            double itemUnitPrice;
            int count = Integer.parseInt(countTV.getText().toString());
            double ItemPriceTotal = Double.parseDouble(itemTotalPriceTV.getText().toString());
            itemUnitPrice = ItemPriceTotal / count;
            count = Integer.parseInt(countTV.getText().toString());
            count += 1;
            //Set Quantity and Total Price (UNIT * Quantity)
            countTV.setText(String.valueOf(count));
            itemUnitPrice = itemUnitPrice * count;
            itemTotalPriceTV.setText(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(itemUnitPrice));

        });

        dialog.show();
    }

    /**
     * Posts the SDK_TOKEN request to the gateway's Token setting, signed with SHA-256 over
     * getSortedReqString. Only a status of "22" continues: the returned sdk_token goes into the
     * purchase map and callSdk. Other statuses show the response message. The method returns null;
     * the result is delivered asynchronously.
     */
    private String GetSDKToken() {
        pd.setMessage(getText(R.string.initialzingPay));
        pd.setCancelable(false);
        pd.show();

        String url = Token;
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("access_code", Secret);
            jsonObject.put("device_id", deviceId);

            jsonObject.put("language", lang);
            jsonObject.put("merchant_identifier", Business);
            jsonObject.put("service_command", "SDK_TOKEN");
            String shaString = getSortedReqString();
            String hashedStr = HelperClass.getSha256Hash(shaString);

            jsonObject.put("signature", hashedStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                response -> {
                    try {
                        pd.dismiss();

                        if (response.getString("status").equalsIgnoreCase("22")) {
                            String sdkToken = response.getString("sdk_token");

                            FortRequest fortRequest = new FortRequest();
                            Map<String, Object> requestMap = collectRequestMap(sdkToken);
                            fortRequest.setRequestMap(requestMap);
                            fortRequest.setShowResponsePage(true);
                            callSdk(fortRequest);
                        } else {
                            CommonFunctions.ShowDialog(CheckoutActivity.this, response.getString("response_message"), response.getString("response_message"));

                        }


                    } catch (Exception e) {
                        pd.dismiss();
                        e.printStackTrace();
                    }
                }, volleyError -> {
            volleyError.printStackTrace();
            pd.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest);

        return null;
    }

    /**
     * Builds the signing string as the signature phrase, then each request parameter as key=value
     * in alphabetical key order with no separators, then the phrase again.
     */
    private String getSortedReqString() {
        // Request parameters in alphabetical order, wrapped in the signature phrase
        return Signature + "access_code=" + Secret + "device_id=" + deviceId + "language=" + lang + "merchant_identifier=" + Business + "service_command=SDK_TOKEN" + Signature;
    }

    /**
     * Rebuilds the signing string from the gateway response. The TreeMap sorts keys and drops
     * "signature". Its toString, for example "{a=1, b=2}", loses the ", " separators and the
     * braces to give "a=1b=2", which is then wrapped in the signature phrase.
     */
    private String getSortedRespString(Map<String, Object> respMap) {
        String shaString;

        TreeMap<String, Object> sortedResp = new TreeMap<>(respMap);
        sortedResp.remove("signature");
        shaString = sortedResp.toString().replaceAll(", ", "").substring(1);
        shaString = shaString.substring(0, shaString.length() - 1);
        shaString = Signature + shaString + Signature;
        return shaString;
    }

    /**
     * Builds the PURCHASE request. The amount is sent in minor units, for example dueprice 70.5
     * becomes "7050". A new merchant reference is stored in reference for each attempt.
     */
    private Map<String, Object> collectRequestMap(String sdkToken) {

        Map<String, Object> mapData = new HashMap<>();
        reference = "a" + sp.getString("MemberID", "null") + "-" + System.currentTimeMillis();
        mapData.put("command", "PURCHASE");
        mapData.put("merchant_reference", reference);
        String amount = String.valueOf(Math.round(dueprice * 100));
        mapData.put("amount", amount);
        mapData.put("currency", "SAR");
        mapData.put("language", lang);
        mapData.put("customer_email", sp.getString("Email", "nullemail@null.com"));
        mapData.put("sdk_token", sdkToken);
        mapData.put("customer_name", sp.getString("FullName", "nullFN"));
        mapData.put("customer_ip", deviceIP);
        mapData.put("eci", "ECOMMERCE");
        mapData.put("order_description", "description");

        return mapData;

    }



    /**
     * Registers the request and callbacks with the FortSdk, which runs the card flow and reports
     * back through onTnxProcessed. If registration throws, any points redemption is reversed.
     */
    private void callSdk(FortRequest fortRequest) {
        try {
            String url = "https://sbcheckout.payfort.com";
            FortInterfaces.OnTnxProcessed onTnxProcessed = new FortInterfaces.OnTnxProcessed() {
                @Override
                public void onCancel(Map<String, Object> requestParamsMap, Map<String, Object> fortResponseMap) {
                    // A cancelled payment reverses the points redemption and shows the gateway
                    // message with its code.
                    String res = fortResponseMap.get("response_message") + " (" + fortResponseMap.get("response_code") + ") ";
                    Log.d("Cancelled ", fortResponseMap.toString());

                    if (paidByPointsRef != null) {
                        RedeemPoints(false);
                    }

                    CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.Cancled).toString(), res);
                }

                @Override
                public void onSuccess(Map<String, Object> requestParamsMap, Map<String, Object> fortResponseMap) {
                    // The response is trusted only if its recomputed SHA-256 signature matches the
                    // one sent. A mismatch is handled exactly like a gateway failure, including
                    // reversing the points.
                    String fortStr = getSortedRespString(fortResponseMap);
                    String shaFortSigature = HelperClass.getSha256Hash(fortStr);
                    if (shaFortSigature == null || !shaFortSigature.equals(fortResponseMap.get("signature"))) {
                        onFailure(requestParamsMap, fortResponseMap);
                        return;
                    }
                    onlinePaymentObj.PaymentID = 6;

                    // The gateway amount is in minor units; dividing by 100 gives the value
                    // recorded and subtracted from orderDuePrice before the order is posted.
                    String orderAmount = String.valueOf((Double.parseDouble(fortResponseMap.get("amount").toString()) / 100));
                    onlinePaymentObj.PaymentAmount = orderAmount;
                    orderObj.orderDuePrice = String.valueOf(Double.parseDouble(orderObj.orderDuePrice) - (Double.parseDouble(fortResponseMap.get("amount").toString()) / 100));
                    onlinePaymentObj.PaymentStatus = fortResponseMap.get("status").toString();

                    onlinePaymentObj.PaymentResponse = fortResponseMap.toString();
                    onlinePaymentObj.PaymentReferenceID = fortResponseMap.get("merchant_reference").toString();

                    PlaceOrderAPI();

                }

                @Override
                public void onFailure(Map<String, Object> requestParamsMap, Map<String, Object> fortResponseMap) {
                    // A failed payment reverses the points redemption and shows the gateway
                    // message and code.
                    String res = fortResponseMap.get("response_message") + " (" + fortResponseMap.get("response_code") + ") ";

                    if (paidByPointsRef != null) {
                        RedeemPoints(false);
                    }

                    CommonFunctions.ShowDialog(CheckoutActivity.this, getText(R.string.Failed).toString(), res);
                    Log.e("Failure ", fortResponseMap.toString());

                }


            };

            FortSdk.getInstance().registerCallback(this,
                    fortRequest, url, 5,
                    fortCallback, onTnxProcessed);
        } catch (Exception e) {
            if (paidByPointsRef != null) {
                RedeemPoints(false);
            }
            Log.e("execute Payment", "call FortSdk", e);
        }
    }
}
