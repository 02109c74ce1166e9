/*
 * Shows two tabs under one pull-to-refresh: a two-column grid of brands and a list of the member's
 * past orders. Choosing a tab sets showOrders and calls ShowTab, which swaps the visible list and
 * calls onRefresh. onRefresh posts either "getorderbrands" (with language and location) or
 * "getorderhistory" (with mobile number and member ID) and refills the matching list in place;
 * each adapter holds that same list object. Failures and empty results show a message in emptyTV.
 */
package com.draranor.majdapp.Ordering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Adapters.BrandsAdapter;
import com.draranor.majdapp.Ordering.Adapters.OrderHistoryAdapater;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderHistoryObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.app.AppController;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordering home: the brands one can order from, and the member's orders. Started with
 * finishOrdering=true after an order is placed, it opens on the orders.
 */
public class OrderingBNavigationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * prefs_235 supplies mobilenumber, MemberID, lat and lng for the request bodies.
     */
    SharedPreferences sp;
    Gson gson = new Gson();
    RecyclerView brandsRV, ordersRV;
    SwipeRefreshLayout refreshLayout;
    TextView emptyTV;
    BottomNavigationView bottomNavigationView;
    /**
     * Each list is handed to its adapter once, then only cleared and refilled, so the adapters
     * keep seeing the current contents.
     */
    List<BrandsObject.BrandsValue> brandsList = new ArrayList<>();
    List<OrderHistoryObject.OrderDetailsObject> ordersList = new ArrayList<>();
    BrandsAdapter brandsAdapter;
    OrderHistoryAdapater ordersAdapter;
    boolean showOrders = false;
    /**
     * The language code sent as localCode: "ar" when the default preferences' "Locale" is "ar",
     * otherwise "en".
     */
    String local = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordering_bnav_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));

        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Locale", "").equals("ar"))
            local = "ar";

        brandsRV = findViewById(R.id.orderingBrandsRV);
        ordersRV = findViewById(R.id.orderingOrdersRV);
        refreshLayout = findViewById(R.id.orderingRefresh);
        emptyTV = findViewById(R.id.orderingEmptyTV);
        bottomNavigationView = findViewById(R.id.orderingBottomNav);

        brandsRV.setLayoutManager(new GridLayoutManager(this, 2));
        brandsAdapter = new BrandsAdapter(brandsList, this);
        brandsRV.setAdapter(brandsAdapter);
        ordersRV.setLayoutManager(new LinearLayoutManager(this));
        ordersAdapter = new OrderHistoryAdapater(ordersList, this);
        ordersRV.setAdapter(ordersAdapter);
        refreshLayout.setOnRefreshListener(this);
        // Both lists sit under one refresh layout, so the pull gesture checks whichever list is
        // visible. It starts only when that list cannot scroll any further up.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> (showOrders ? ordersRV : brandsRV).canScrollVertically(-1));

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            showOrders = item.getItemId() == R.id.nav_orderingOrders;
            ShowTab();
            return true;
        });

        Bundle bundle = getIntent().getExtras();
        // Selecting the orders item fires the listener above, which sets showOrders and calls
        // ShowTab, so ShowTab runs once on either path.
        if (bundle != null && bundle.getBoolean("finishOrdering", false))
            bottomNavigationView.setSelectedItemId(R.id.nav_orderingOrders);
        else
            ShowTab();
    }

    /**
     * Each tab switch reloads that tab from the server, after hiding any empty message left from
     * the other tab.
     */
    private void ShowTab() {
        setTitle(getText(showOrders ? R.string.orderingMyOrders : R.string.orderingBrands));
        brandsRV.setVisibility(showOrders ? View.GONE : View.VISIBLE);
        ordersRV.setVisibility(showOrders ? View.VISIBLE : View.GONE);
        emptyTV.setVisibility(View.GONE);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Without a connection only a toast is shown, and the lists keep what they had.
        if (!new InternetDetect(this).isConnectingToInternet()) {
            Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            if (showOrders) {
                body.put("customerMobile", sp.getString("mobilenumber", ""));
                body.put("customerID", sp.getString("MemberID", ""));
            } else {
                body.put("localCode", local);
                body.put("lat", sp.getString("lat", "0"));
                body.put("lng", sp.getString("lng", "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tab is captured when the request is sent. A reply is therefore stored in the list it
        // was requested for, even if the user has switched tabs in the meantime.
        final boolean forOrders = showOrders;
        String url = Config.getURLV2POST(this) + "opname=" + (forOrders ? "getorderhistory" : "getorderbrands");
        refreshLayout.setRefreshing(true);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    refreshLayout.setRefreshing(false);
                    try {
                        // When "Response" is not "Done" (letter case ignored), the reply's "Value"
                        // is shown as the message and the lists stay as they were.
                        if (!response.getString("Response").equalsIgnoreCase("Done")) {
                            ShowEmpty(response.getString("Value"));
                            return;
                        }
                        // "Value" must be a JSON array; Gson maps it to an array of the tab's
                        // element type.
                        String value = response.getJSONArray("Value").toString();
                        if (forOrders) {
                            ordersList.clear();
                            ordersList.addAll(Arrays.asList(gson.fromJson(value, OrderHistoryObject.OrderDetailsObject[].class)));
                            ordersAdapter.notifyDataSetChanged();
                            // The empty message appears only if this tab is still the one on
                            // screen.
                            if (ordersList.isEmpty() && showOrders)
                                ShowEmpty(getText(R.string.orderingNoOrders).toString());
                        } else {
                            brandsList.clear();
                            brandsList.addAll(Arrays.asList(gson.fromJson(value, BrandsObject.BrandsValue[].class)));
                            brandsAdapter.notifyDataSetChanged();
                            if (brandsList.isEmpty() && !showOrders)
                                ShowEmpty(getText(R.string.orderingNoBrands).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // A failed request shows a fixed load-failure message.
            refreshLayout.setRefreshing(false);
            ShowEmpty(getText(R.string.orderingLoadFailed).toString());
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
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
        // No retries, so each refresh sends exactly one request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Puts the text over the list area; only ShowTab hides it again.
     */
    private void ShowEmpty(String message) {
        emptyTV.setText(message);
        emptyTV.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OrderDetails (request 2000) reports a cancelled order with updated=true
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("updated", false))
            onRefresh();
    }
}
