/*
 * Shows the details of one past order from a JSON OrderObject and status strings passed in the
 * launching Intent's extras. onCreate binds the views and parses the JSON with Gson. It shows or
 * hides the price, driver and cancel-reason sections, then walks the order's payment entries to
 * choose the payment text, the address or branch text and the click action for the address row.
 * orderType then overrides the delivery label, and the item list and totals are filled last.
 * Tapping the address row opens a popup whose button asks CommonFunctions.OpenGoogleMaps for
 * directions. CancelOrder launches CancelOrderActivity only for status code 1; a positive reply
 * marks the order cancelled, and onBackPressed returns that flag to the caller.
 */
package com.draranor.majdapp.Ordering;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Adapters.OrderItemAdapter;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.Utils.SnappingLinearLayoutManager;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Expects the extras "orderObj" (Gson JSON of an OrderObject), "orderStatus", "orderStatusCode" (a
 * decimal integer string) and "orderID"; without a bundle the screen keeps its bare layout.
 */
public class OrderDetails extends AppCompatActivity{

    OrderItemAdapter orderItemAdapter;
    RecyclerView orderItemsRV;
    SnappingLinearLayoutManager linearLayoutManagerVert;
    TextView orderPayedByPointsTV,orderDiscountTV
            ,orderDeliveryTV, orderTaxTV
            ,taxTV,totalDueTV,orderStatusTV, dateTimeTV,deliveryTypeTV
            ,orderIDTV,brandNameTV
            ,subTotalTV,totalTV,cancelReasonNote,cancelReason_tv,deliveryAddressLabel,deliveryAddressNote
            ,driverCardTV
            ,loyaltyPointsTV
            ,paymentMethodLabel ,deliveryAddressMessage,driverNameTV,driverContactTV;
    LinearLayout orderTaxView, orderPayByPointsView,orderDiscountView,orderDeliveryCView
            ,orderDuePriceView;
    RelativeLayout recentAddressLayout;
    CheckBox pointsPaymentCB,deliveryAddressCB,paymentTypeCB,cancelReasonCB;
    ImageView deliveryAddressIV;
    CardView deliveryAddressCard,orderSummaryCard,paymentMethodCard,loyaltyPaymentMethodCard
            ,cancelReasonCard,driverCard;
    /**
     * Backing list handed to OrderItemAdapter in onCreate; ParseOrderItems appends to it and then
     * notifies the adapter, so the adapter sees the same list instance.
     */
    List<OrderObject.ProductsObject> orderItemObjectList = new ArrayList<>();
    /**
     * Placeholder until Gson replaces it in onCreate; the "0.0" prices set at the start of
     * onCreate only survive if parsing never reaches that assignment.
     */
    public OrderObject orderObj = new OrderObject();
    Button cancleOrder_btn;
    /**
     * The payment, address, brand and branch fields start as empty objects; only deliveryAddress
     * and brandObj are reassigned in onCreate, and the click listeners read them at tap time, not
     * at registration.
     */
    public OrderObject.PaymentMethod paymentObj = new OrderObject.PaymentMethod();
    public OrderObject.CustomerAddress deliveryAddress = new OrderObject.CustomerAddress();
    public OrderObject.BrandObject brandObj = new OrderObject.BrandObject();
    public OrderObject.BranchObject  branchObj = new OrderObject.BranchObject();
    Gson gson = new Gson();
    /**
     * Becomes true only after CancelOrderActivity reports an update; onBackPressed hands it back
     * to the caller as the "updated" extra.
     */
    boolean updated = false;
    public List<OrderObject.ProductsObject>  productsObjList;
    /**
     * Written by the camera-idle listener in ShowMapDialog with the map centre each time the
     * camera stops.
     */
    public LatLng myLatLng;
    double netprice;
    String orderDiscount;
    String orderDeliveryCharges;
    double price = 0.0,taxprice=0.0;
    String orderId;
    /**
     * Kept as strings and parsed with Integer.parseInt wherever compared; onActivityResult
     * rewrites the code to "5" after a successful cancel.
     */
    String orderStatusString,orderStatusCode;
    /**
     * Read only by ShowMapDialog for stored "lat"/"lng" strings.
     */
    SharedPreferences sp ;
    boolean branchIsClosed = false;
    /**
     * Built once at the end of onCreate and reused by every ShowMapDialog call.
     */
    Dialog mapDialog ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details_layout);
        productsObjList = new ArrayList<>();
        // Defaults for the placeholder order; they are discarded when the Gson result is assigned
        // to orderObj.
        orderObj.orderNetPrice = "0.0";
        orderObj.orderPrice = "0.0";
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar was called just above, so the action bar exists here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar arrow goes through onBackPressed so the "updated" result is set on this path
        // too.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.tool_bar_txt_color));
        // Same preferences file ShowMapDialog reads its fallback coordinates from.
        sp =  getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        orderSummaryCard = findViewById(R.id.orderSummaryCard);
        paymentMethodCard = findViewById(R.id.paymentMethodCard);
        deliveryAddressCard = findViewById(R.id.deliveryAddressCard);
        orderDiscountTV = findViewById(R.id.orderDiscountTV);
        orderDeliveryTV = findViewById(R.id.orderDeliveryTV);
        orderTaxTV = findViewById(R.id.orderTaxTV);
        orderPayedByPointsTV = findViewById(R.id.orderPayedByPointsTV);
        orderItemsRV = findViewById(R.id.orderItemsRV);
        driverCardTV = findViewById(R.id.driverCardTV);
        loyaltyPointsTV = findViewById(R.id.loyaltyPointsTV);
        loyaltyPaymentMethodCard = findViewById(R.id.loyaltyPaymentMethodCard);
        driverCard = findViewById(R.id.driverCard);
        driverNameTV = findViewById(R.id.driverNameTV);
        driverContactTV = findViewById(R.id.driverContactTV);
        deliveryAddressLabel = findViewById(R.id.deliveryAddressLabel);
        deliveryAddressNote = findViewById(R.id.deliveryAddressNote);
        deliveryAddressCB = findViewById(R.id.deliveryAddressCB);
        pointsPaymentCB = findViewById(R.id.pointsPaymentCB);
        paymentTypeCB = findViewById(R.id.paymentTypeCB);
        deliveryAddressIV  = findViewById(R.id.deliveryAddressIV);
        recentAddressLayout =findViewById(R.id.recentAddressLayout);
        orderItemsRV =  findViewById(R.id.orderItemsRV);
        totalTV =  findViewById(R.id.totalTV);
        subTotalTV =  findViewById(R.id.subTotalTV);
        // taxTV and orderTaxTV both reference R.id.orderTaxTV, so CalculatePrice later overwrites
        // the "(+)" text written to the tax row further down.
        taxTV =  findViewById(R.id.orderTaxTV);
        totalDueTV =  findViewById(R.id.totalDueTV);
        orderDiscountView = findViewById(R.id.orderDiscountView);
        orderDeliveryCView = findViewById(R.id.orderDeliveryCView);
        orderTaxView = findViewById(R.id.orderTaxView);
        orderPayByPointsView = findViewById(R.id.orderPayByPointsView);
        orderDuePriceView = findViewById(R.id.orderDuePriceView);
        orderStatusTV = findViewById(R.id.orderStatusTV);
        dateTimeTV = findViewById(R.id.orderDateTimeTV);
        deliveryTypeTV = findViewById(R.id.deliveryTypeTV);
        brandNameTV = findViewById(R.id.orderBrandTV);
        orderIDTV = findViewById(R.id.orderIDTV);
        paymentMethodLabel = findViewById(R.id.paymentMethodLabel);
        deliveryAddressMessage = findViewById(R.id.deliveryAddressMessage);
        cancleOrder_btn = findViewById(R.id.cancleOrder_btn);
        cancelReason_tv =findViewById(R.id.cancelReason_tv);
        cancelReasonCard= findViewById(R.id.cancelReasonCard);
        cancelReasonCB= findViewById(R.id.cancelReasonCB);
        cancelReasonNote= findViewById(R.id.cancelReasonNote);


        try {
            Bundle b = getIntent().getExtras();
            // This return leaves onCreate entirely, so the list, adapter, payment sections and map
            // dialog below are never set up.
            if (b == null) {
                Log.e(this.getLocalClassName(), "Bundle was null");
                return;
            }

            String orderObjJson = b.getString("orderObj");
            orderStatusString = b.getString("orderStatus");
            orderStatusCode = b.getString("orderStatusCode");
            orderId = b.getString("orderID");
            // Label and id are joined as "<IDLabel> : <id>"; a missing id shows as "null".
            orderIDTV.setText(getText(R.string.IDLabel)+" : "+orderId);
            orderStatusTV.setText(orderStatusString);

            // From here on orderObj is whatever Gson produced; any exception below skips the rest
            // of this block and jumps to the catch.
            orderObj = gson.fromJson(orderObjJson,OrderObject.class);
            // Status code 5 is treated as cancelled: the reason card is shown and the cancel
            // button hidden. A null or non-numeric code throws NumberFormatException and ends the
            // block.
            if(Integer.parseInt(orderStatusCode) == 5){
                cancelReason_tv.setVisibility(View.VISIBLE);
                cancelReasonCard.setVisibility(View.VISIBLE);
                // A missing comment or reason is shown as "-".
                cancelReasonNote.setText(orderObj.comment != null ?orderObj.comment :"-");
                cancelReasonCB.setText(orderObj.reason != null ?orderObj.reason :"-");
                cancleOrder_btn.setVisibility(View.GONE);
            }

            // Reads through brandObject and branchObject without null checks; a missing one ends
            // the block through the catch.
            if(orderObj.brandObject.branchObject.driver != null){
                driverNameTV.setText(orderObj.brandObject.branchObject.driver.driverName);
                driverContactTV.setText(orderObj.brandObject.branchObject.driver.driverMobile);
            }else{
                driverCard.setVisibility(View.GONE);
                driverCardTV.setVisibility(View.GONE);
            }

            // An amount row is shown only when its string is non-blank and not literally "0.0" or
            // "0". For example "5" shows "(-)5", "0" hides the row, but "0.00" passes the checks
            // and shows "(-)0.00". The next three blocks apply the same test.
            if(orderObj.orderDiscount != null && orderObj.orderDiscount.trim().length() > 0 && !orderObj.orderDiscount.equals("0.0") && !orderObj.orderDiscount.equals("0")) {
                orderDiscountView.setVisibility(View.VISIBLE);
                orderDiscountTV.setText("(-)" + orderObj.orderDiscount);
            }else {
                orderDiscountView.setVisibility(View.GONE);
            }

            if(orderObj.orderPayedByPoints != null && orderObj.orderPayedByPoints.trim().length() > 0 && !orderObj.orderPayedByPoints.equals("0.0") && !orderObj.orderPayedByPoints.equals("0")) {
                orderPayByPointsView.setVisibility(View.VISIBLE);
                orderPayedByPointsTV.setText("(-)"+orderObj.orderPayedByPoints);
            }else {
                orderPayByPointsView.setVisibility(View.GONE);
            }

            if(orderObj.orderDeliveryCharges != null && orderObj.orderDeliveryCharges.trim().length() > 0 && !orderObj.orderDeliveryCharges.equals("0.0") && !orderObj.orderDeliveryCharges.equals("0")) {
                orderDeliveryCView.setVisibility(View.VISIBLE);
                orderDeliveryTV.setText("(+)"+orderObj.orderDeliveryCharges);
            }else {
                orderDeliveryCView.setVisibility(View.GONE);
            }

            if(orderObj.orderTax != null && orderObj.orderTax.trim().length() > 0 && !orderObj.orderTax.equals("0.0") && !orderObj.orderTax.equals("0")) {
                orderTaxView.setVisibility(View.VISIBLE);
                orderTaxTV.setText("(+)"+orderObj.orderTax);
            }else {
                orderTaxView.setVisibility(View.GONE);
            }

            // The due amount is hidden only when null or blank, so "0" is still shown with the SAR
            // suffix.
            if(orderObj.orderDuePrice != null && orderObj.orderDuePrice.trim().length() > 0) {
                orderDuePriceView.setVisibility(View.VISIBLE);
                totalDueTV.setText( orderObj.orderDuePrice+" " +getText(R.string.SAR));
            }else {
                orderDuePriceView.setVisibility(View.GONE);
            }

            dateTimeTV.setText(CommonFunctions.ConvertMilliSecondsToFormattedDate(orderObj.orderDateTime,""));

        }catch (Exception e){
            Log.e("exception",e.getMessage());
            e.printStackTrace();
        }



        // The adapter starts on the still-empty orderItemObjectList; ParseOrderItems fills it near
        // the end of onCreate.
        orderItemsRV.setHasFixedSize(true);
        linearLayoutManagerVert = new SnappingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        orderItemsRV.setLayoutManager(linearLayoutManagerVert);
        // The list does its own nested scrolling no more, leaving scrolling to the enclosing
        // layout.
        orderItemsRV.setNestedScrollingEnabled(false);

        orderItemAdapter = new OrderItemAdapter(orderItemObjectList,this,true);
        orderItemsRV.setAdapter(orderItemAdapter);

        if(orderObj.brandObject != null)
            brandNameTV.setText(orderObj.brandObject.brandName);
        else
            brandNameTV.setVisibility(View.GONE);

        // Defaults before the payment loop: "paid online" text and a hidden payment section. The
        // loop shows the section again only for payment IDs 1, 5 and 6.
        paymentTypeCB.setText(getText(R.string.PayedOnline));
        paymentMethodLabel.setVisibility(View.GONE);
        paymentMethodCard.setVisibility(View.GONE);

        // Every payment entry is tested against each ID independently, so an order with several
        // entries (for example 3 and 6) runs several blocks in list order. Later blocks overwrite
        // the texts, deliveryAddress and the row's click listener.
        ArrayList<OrderObject.PaymentMethod> paymentMethods =new ArrayList<>( orderObj.orderpayment);
        for(OrderObject.PaymentMethod paymentMethod : paymentMethods){

            // ID 1 is cash on delivery: the customer's address note and address fill the row, and
            // the popup is titled with the note.
            if(paymentMethod.PaymentID == 1){
                paymentMethodLabel.setVisibility(View.VISIBLE);
                paymentMethodCard.setVisibility(View.VISIBLE);
                deliveryTypeTV.setText(getText(R.string.homedelivery));
                deliveryAddress =orderObj.customer.customerAddress;
                paymentTypeCB.setText(getText(R.string.cod));
                deliveryAddressCB.setText(orderObj.customer.customerAddress.AddressNote);
                deliveryAddressNote.setText(orderObj.customer.customerAddress.Address);
                recentAddressLayout.setOnClickListener(view -> ShowDeliveryAddressPopUp(deliveryAddress,orderObj.customer.customerAddress.AddressNote));

            }

            // ID 6 is online payment. The listener set a few lines down is always replaced before
            // this block ends, so the popup title becomes deliveryAddress.Address.
            if(paymentMethod.PaymentID == 6){
                paymentMethodLabel.setVisibility(View.VISIBLE);
                paymentMethodCard.setVisibility(View.VISIBLE);

                brandObj = orderObj.brandObject;
                paymentTypeCB.setText(getText(R.string.PayedOnline));
                deliveryAddress =orderObj.customer.customerAddress;
                deliveryAddressCB.setText(orderObj.customer.customerAddress.Address+" ");
                deliveryTypeTV.setText(getText(R.string.homedelivery));
                recentAddressLayout.setOnClickListener(view -> ShowDeliveryAddressPopUp(deliveryAddress,orderObj.customer.customerAddress.Address));

                if(orderObj.customer.customerAddress.branchAddress != null){

                    // A branchAddress of "1" marks pickup: the row shows the branch instead of the
                    // customer's address.
                    if(orderObj.customer.customerAddress.branchAddress.equals("1")){ // branchCode

                        deliveryTypeTV.setText(getText(R.string.pickupfrombranch));
                        deliveryAddressCB.setText(brandObj.branchObject.branchName);
                        deliveryAddressNote.setText(getText(R.string.pickupfrombranch));
                        String deliveryAddressMessageText = "";

                        // Each required message is appended with "\n* ". For "A" and "B" this
                        // gives "A\n* B\n* ". Cutting the last two characters leaves "A\n* B\n".
                        if(brandObj.branchObject.customMessages != null) {
                            for (BrandsObject.CustomMessages customMessages : brandObj.branchObject.customMessages) {
                                if (customMessages.Required) {
                                    deliveryAddressMessageText += customMessages.Message + "\n* ";
                                }
                            }
                        }

                        // More than 3 characters means at least one message was added, since each
                        // adds at least 3. An empty result hides the message view.
                        if(deliveryAddressMessageText.length() > 3) {
                            deliveryAddressMessageText =  deliveryAddressMessageText.substring(0,deliveryAddressMessageText.length() -2);
                            deliveryAddressMessage.setVisibility(View.VISIBLE);

                            deliveryAddressMessage.setText(deliveryAddressMessageText);
                        }
                        else
                            deliveryAddressMessage.setVisibility(View.GONE);

                        // For pickup, the popup points at the branch. A substitute address is
                        // built from the branch id, name and coordinates and replaces deliveryAddress.
                        OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
                        // The branch is packed into a CustomerAddress so the popup and directions
                        // can treat it like a delivery address: the id goes in the note, the name
                        // in Address, and the coordinates in Lat and Log.
                        address.AddressNote = brandObj.branchObject.branchID;
                        address.Address = brandObj.branchObject.branchName;
                        address.Lat = brandObj.branchObject.branchLat;
                        address.Log = brandObj.branchObject.branchLng;


                        deliveryAddress = address;
                    } else {
                        deliveryTypeTV.setText(getText(R.string.homedelivery));
                        deliveryAddressCB.setText(deliveryAddress.AddressNote);
                        deliveryAddressNote.setText(deliveryAddress.Address);
                    }

                }
                // Reads the deliveryAddress field at tap time, so it uses the branch substitute or
                // the customer address, whichever is last assigned in onCreate.
                recentAddressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowDeliveryAddressPopUp(deliveryAddress,deliveryAddress.Address);
                    }
                });
            }

            // ID 3 is loyalty points. The points row now follows this entry's PaymentAmount,
            // replacing what the orderPayedByPoints check decided earlier, and the loyalty card is
            // shown instead of the payment card.
            if(paymentMethod.PaymentID == 3){
                if(paymentMethod.PaymentAmount != null) {
                    orderPayByPointsView.setVisibility(View.VISIBLE);
                    orderPayedByPointsTV.setText("(-)" + paymentMethod.PaymentAmount);
                }else
                    orderPayByPointsView.setVisibility(View.GONE);

                loyaltyPointsTV.setVisibility(View.VISIBLE);
                loyaltyPaymentMethodCard.setVisibility(View.VISIBLE);
                pointsPaymentCB.setChecked(true);

                brandObj = orderObj.brandObject;
                deliveryAddress =orderObj.customer.customerAddress;
                // If branchAddress is null, deliveryAddress stays the customer address and the row
                // texts keep whatever earlier code set.
                if(orderObj.customer.customerAddress.branchAddress != null){

                    if(orderObj.customer.customerAddress.branchAddress.equals("1")){ // branchCode

                        deliveryTypeTV.setText(getText(R.string.pickupfrombranch));
                        deliveryAddressCB.setText(brandObj.branchObject.branchName);
                        deliveryAddressNote.setText(getText(R.string.pickupfrombranch));
                        // Only the message text is set here; its visibility stays as the layout or
                        // an earlier block left it.
                        deliveryAddressMessage.setText(getText(R.string.pickupfrombranch));

                        OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
                        address.AddressNote = brandObj.branchObject.branchID;
                        address.Address = brandObj.branchObject.branchName;
                        address.Lat = brandObj.branchObject.branchLat;
                        address.Log = brandObj.branchObject.branchLng;


                        deliveryAddress = address;
                    } else {
                        deliveryTypeTV.setText(getText(R.string.homedelivery));
                        deliveryAddressCB.setText(deliveryAddress.AddressNote);
                        deliveryAddressNote.setText(deliveryAddress.Address);
                    }

                }
                // The popup is titled with the branch name in both the pickup and the
                // home-delivery case.
                recentAddressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowDeliveryAddressPopUp(deliveryAddress,brandObj.branchObject.branchName);
                    }
                });
            }

            // ID 5 is pay at branch. Address, texts and listener change only for pickup orders;
            // otherwise only the payment text changes.
            if(paymentMethod.PaymentID == 5){  /// pay at branch
                paymentMethodLabel.setVisibility(View.VISIBLE);
                paymentMethodCard.setVisibility(View.VISIBLE);
                brandObj = orderObj.brandObject;
                paymentTypeCB.setText(getText(R.string.payAtBranch));

                if(orderObj.customer.customerAddress.branchAddress != null && orderObj.customer.customerAddress.branchAddress.equals("1")){ // branchCode

                    deliveryTypeTV.setText(getText(R.string.pickupfrombranch));
                    deliveryAddressCB.setText(brandObj.branchObject.branchName);
                    // For this payment type the note line shows the branch id rather than a pickup
                    // label.
                    deliveryAddressNote.setText(brandObj.branchObject.branchID);


                    // Address is left unset on this substitute, so the directions call receives
                    // its unset Address as the label.
                    OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
                    address.AddressNote = brandObj.branchObject.branchID;
                    address.Lat = brandObj.branchObject.branchLat;
                    address.Log = brandObj.branchObject.branchLng;


                    deliveryAddress = address;
                    recentAddressLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowDeliveryAddressPopUp(deliveryAddress,brandObj.branchObject.branchName);
                        }
                    });
                }

            }

        }

        // orderType is applied after the payment loop and overrides the delivery label it chose: 0
        // is home delivery, 1 pickup, 2 dine-in. Any other value keeps the loop's label.
        if(orderObj.orderType == 0){
            deliveryTypeTV.setText(getText(R.string.homedelivery));
        }
        else  if(orderObj.orderType == 1) {
            deliveryTypeTV.setText(getText(R.string.pickupfrombranch));
            deliveryAddressLabel.setText(getText(R.string.SelectedBranch));
            // brandObj is reassigned only by payment IDs 3, 5 and 6. Otherwise it is the empty
            // BrandObject from the field initialiser, while the messages below are read from
            // orderObj.brandObject directly.
            deliveryAddressCB.setText(brandObj.branchObject.branchName);

            // Starting with "* " gives every line a bullet. With no required messages the text
            // stays at length 2 and is hidden. With "A" and "B" it becomes "* A\n* B\n* ", then "*
            // A\n* B\n" after the cut.
            String deliveryAddressMessageText = "* ";

            if (orderObj.brandObject.branchObject.customMessages != null) {
                for (BrandsObject.CustomMessages customMessages : orderObj.brandObject.branchObject.customMessages) {
                    if (customMessages.Required) {
                        deliveryAddressMessageText += customMessages.Message + "\n* ";
                    }
                }
            }

            if (deliveryAddressMessageText.length() > 3) {
                deliveryAddressMessageText = deliveryAddressMessageText.substring(0, deliveryAddressMessageText.length() - 2);
                deliveryAddressMessage.setVisibility(View.VISIBLE);
                deliveryAddressMessage.setText(deliveryAddressMessageText);

            } else
                deliveryAddressMessage.setVisibility(View.GONE);
        }
        else if(orderObj.orderType == 2) {  /// dine In
            deliveryTypeTV.setText(getText(R.string.dineInLabel));
            deliveryAddressLabel.setText(getText(R.string.dineIn));
            // Dine-in shows the table code on the main line and the branch name under it.
            deliveryAddressCB.setText(brandObj.branchObject.tableCode);
            deliveryAddressNote.setText(brandObj.branchObject.branchName);


            // Dine-in substitute address: branch name as the note plus the branch coordinates;
            // Address is not set.
            OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
            address.AddressNote = brandObj.branchObject.branchName;
            address.Lat = brandObj.branchObject.branchLat;
            address.Log = brandObj.branchObject.branchLng;


            deliveryAddress = address;

            recentAddressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowDeliveryAddressPopUp(deliveryAddress,brandObj.branchObject.branchName);
                }
            });
        }


        // Fills the item list and the subtotal, tax and total views.
        if(orderObj != null)
            ParseOrderItems(orderObj);

        setTitle( getText(R.string.OrderDetails));
        // requestWindowFeature must come before setContentView, so the no-title flag is set first.
        // An inflation failure is only printed, leaving the dialog without its map layout.
        mapDialog = new Dialog(this);
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            mapDialog.setContentView(R.layout.map_dialog);

        } catch (InflateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the address is null. The dialog message is name plus a trailing space, so
     * a null name shows as "null ".
     */
    private void ShowDeliveryAddressPopUp(OrderObject.CustomerAddress deliveryAddress, String name) {
        if(deliveryAddress != null){
            final AlertDialog alertDialog = new AlertDialog.Builder(OrderDetails.this).create();
            alertDialog.setTitle(getText(R.string.info_label));
            alertDialog.setCancelable(true);
            alertDialog.setMessage(name+" ");

            // The coordinates are parsed only when the directions button is pressed. A null Lat or
            // Log then throws NullPointerException, and a non-numeric one NumberFormatException.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.showdirections), (dialogInterface, i) -> {
                CommonFunctions commonFunctions = new CommonFunctions();
                commonFunctions.OpenGoogleMaps(getApplicationContext(),Double.parseDouble(deliveryAddress.Lat)
                        ,Double.parseDouble(deliveryAddress.Log),deliveryAddress.Address);
            });

            alertDialog.show();
        }
    }

    private void ParseOrderItems(OrderObject orderObj) {
        try {
            // Appends instead of replacing, so a second call would list every product twice. A
            // null products list throws inside the try and is only printed, so the totals and the
            // adapter refresh are skipped.
            orderItemObjectList.addAll(orderObj.products);
            CalculatePrice(orderItemObjectList);
            orderItemAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only code 1 can be cancelled: it starts CancelOrderActivity for request 100 with the
     * customer as JSON and the order id. Codes 2–5 shake the status text and show their own
     * message; any other code shows a generic message with the current status text. A null or
     * non-numeric code throws here, outside any try.
     */
    public void CancelOrder(View view){
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if(Integer.parseInt(orderStatusCode) == 1){ /// cancelable
            startActivityForResult(new Intent(this,CancelOrderActivity.class)
                    .putExtra("customerInfo",gson.toJson(orderObj.customer))
                    .putExtra("orderID",orderId)
                    ,100);
        }else if(Integer.parseInt(orderStatusCode) == 2){ /// not cancelable
            orderStatusTV.startAnimation(shake);
            Toast.makeText(OrderDetails.this,
                    getText(R.string.orderisalreadyinthekitchen),
                    Toast.LENGTH_SHORT).show();
        }else if(Integer.parseInt(orderStatusCode) == 3){ /// not cancelable
            orderStatusTV.startAnimation(shake);
            Toast.makeText(OrderDetails.this,
                    getText(R.string.orderAlreadyOutForDelivery)+"",
                    Toast.LENGTH_SHORT).show();
        }else if(Integer.parseInt(orderStatusCode) == 4) { /// not cancelable
            orderStatusTV.startAnimation(shake);
            Toast.makeText(OrderDetails.this,
                    getText(R.string.orderAlreadycompleted)+"",
                    Toast.LENGTH_SHORT).show();

        } else if(Integer.parseInt(orderStatusCode) == 5) { /// not cancelable
            orderStatusTV.startAnimation(shake);
            Toast.makeText(OrderDetails.this,
                    getText(R.string.alreadyCancelled)+"",
                    Toast.LENGTH_SHORT).show();
        }else   { /// not cancelable
            orderStatusTV.startAnimation(shake);
            Toast.makeText(OrderDetails.this,
                    getText(R.string.ordercannotbecancelledNow) + ""+"( "+orderStatusTV.getText() +" )",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 with RESULT_OK and a true "updated" extra counts. The status text and
        // code change to cancelled, so a later CancelOrder tap hits the already-cancelled branch,
        // but the cancel-reason card is not shown until the screen is rebuilt.
        if(requestCode == 100 && resultCode == RESULT_OK){
            if(data != null){
                if(data.hasExtra("updated") && data.getBooleanExtra("updated",false)){
                    orderStatusTV.setText( getText(R.string.cancelledLabel));
                    orderStatusCode = "5";
                    updated = true;
                }
            }
        }
    }

    /**
     * Always returns RESULT_OK with the "updated" flag, whether or not a cancel happened, and
     * finishes without calling super.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("updated", updated);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Needs mapDialog from onCreate. An address takes priority over a branch; with neither, the
     * dialog is dismissed and nothing is shown. Either source hides the picker controls (centre
     * marker, detail card, use-address button), so the map only displays a fixed point.
     */
    public void ShowMapDialog(OrderObject.CustomerAddress deliveryAddress,OrderObject.BranchObject branch) {
        Button useAddrBtn =  mapDialog.findViewById(R.id.useAddrBtn);
        ImageView centerMarker =  mapDialog.findViewById(R.id.centerMarker);
        TextView detailTV =  mapDialog.findViewById(R.id.detailTV);
        CardView detailCV =  mapDialog.findViewById(R.id.detailCV);
        double finalLat; double finalLng;
        // The stored coordinates are parsed first, so a non-numeric stored string throws even
        // though every path that reaches the map overwrites lat and lng.
        Double lat = Double.parseDouble(Objects.requireNonNull(sp.getString("lat", "0.0")));
        Double lng = Double.parseDouble(Objects.requireNonNull(sp.getString("lng", "0.0")));
        String finalTitle;


        if(deliveryAddress != null){
            // Address coordinates are strings and must parse as doubles; the marker title is the
            // address note.
            lat = Double.parseDouble(deliveryAddress.Lat);
            lng = Double.parseDouble(deliveryAddress.Log);
            finalTitle = deliveryAddress.AddressNote;
            centerMarker.setVisibility(View.GONE);
            detailTV.setVisibility(View.GONE);
            detailCV.setVisibility(View.GONE);
            useAddrBtn.setVisibility(View.GONE);
        }else if(branch != null){
            lat = Double.parseDouble(branch.branchLat);
            lng = Double.parseDouble(branch.branchLng);
            finalTitle = branch.branchName+" ";
            centerMarker.setVisibility(View.GONE);
            detailTV.setVisibility(View.GONE);
            detailCV.setVisibility(View.GONE);
            useAddrBtn.setVisibility(View.GONE);
        }else{
            mapDialog.dismiss();
            return;
        }

        // finalLat and finalLng are assigned once, so the map callback below can capture them; lat
        // and lng are reassigned above and could not be captured.
        finalLat = lat;
        finalLng = lng;

        // Looks up the map fragment by R.id.map in the activity's fragment manager, and creates a
        // new SupportMapFragment if none is found.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
        }
        // When the map is ready, a fixed marker is placed, the camera jumps to zoom 16, the map
        // toolbar is turned off and zoom buttons on, and each camera stop records the centre in
        // myLatLng.
        mapFragment.getMapAsync(googleMap -> {
            LatLng position = new LatLng(finalLat, finalLng);
            googleMap.addMarker(new MarkerOptions().position(position)
                    .draggable(false).title(finalTitle));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position,16));

            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                @Override
                public void onCameraIdle() {

                    myLatLng = googleMap.getCameraPosition().target;

                }
            });
        });

        mapDialog.show();
    }

    /**
     * Shows the totals stored on the order and never sums orderItems. A missing or empty tax is
     * written back to orderObj as "0.0".
     */
    public void CalculatePrice(List<OrderObject.ProductsObject> orderItems) {
        // Shows orderPrice as stored; a null price shows as "null".
        subTotalTV.setText(String.valueOf(orderObj.orderPrice));
        // Any non-empty tax string is shown bare, without the "(+)" prefix set earlier, because
        // taxTV is the tax row's view.
        if(orderObj.orderTax != null && !orderObj.orderTax.isEmpty())
            taxTV.setText(orderObj.orderTax);
        else {
            orderObj.orderTax = "0.0";
            taxTV.setText(orderObj.orderTax);
        }

        // The total is orderNetPrice with the SAR suffix, for example "42.5 SAR"; nothing here is
        // recomputed from the items.
        totalTV.setText(orderObj.orderNetPrice+" "+ getText(R.string.SAR));
    }

}
