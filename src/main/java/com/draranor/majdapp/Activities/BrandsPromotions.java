/*
 * Loads the list of offers from the server and shows them in a RecyclerView through
 * PromotionsAdapterRecycler, with pull-to-refresh. Initialize builds the request URL from
 * Config.getURL, the "getalloffers" operation and a language code, then queues FetchPromotions to
 * run after onCreate. When a connection is found, FetchPromotions sends a Volley GET request and
 * parses the body only when its "Response" field is "Done". When there is no connection, it parses
 * the cached body stored under the same URL, if one exists. JsonParsing appends to the shared
 * promotionList, so onRefresh clears that list before every new fetch.
 */
package com.draranor.majdapp.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.draranor.majdapp.Adapters.PromotionsAdapterRecycler;
import com.draranor.majdapp.Model.Promotion;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.app.AppController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandsPromotions extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    Toolbar toolbar;
	Context _activity;
	LinearLayout noInternetLayout, noPromotionsLayout;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Filled only by JsonParsing, which appends. onRefresh is the only place that empties it, and
     * Initialize replaces it with a fresh list.
     */
    private List<Promotion> promotionList = new ArrayList<Promotion>();
    private SwipeRefreshLayout swipeRefreshLayout;
    RequestQueue requestQueue;
    CoordinatorLayout coordinatorLayout;
    InternetDetect cd;
    /**
     * Static, so it holds the URL from the most recently initialized instance. It is both the
     * request URL and the key used to look up the cached response.
     */
    private static String url ;
    ImageView reciepticon;
	TextView reciepttext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listmainforall_layout);

		Initialize();

	}

	private void Initialize() {

		_activity = this;

		recyclerView = (RecyclerView) findViewById(R.id.recylcerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(_activity));
		recyclerView.setHasFixedSize(true);
        promotionList = new ArrayList<>();

		reciepticon = (ImageView) findViewById(R.id.reciepticon);
		reciepttext = (TextView) findViewById(R.id.reciepttext);

		noInternetLayout = (LinearLayout) findViewById(R.id.noInternetLayout);
		noPromotionsLayout = (LinearLayout) findViewById(R.id.noPromotionsLayout);

        sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        edit = sp.edit();//For Editing

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
        // Language code defaults to "1" and becomes "2" only when the stored "Locale" preference
        // is exactly "ar". For example, "ar" gives "localcode=2", while "en" or no stored value
        // gives "localcode=1".
        String langType = "1";

        if (pref.contains("Locale")) {
            String prefValue = pref.getString("Locale", "");

            if (prefValue.equals("ar")) {
                langType = "2";
            }
        }

        url = Config.getURL(this) + "opname=getalloffers&localcode=" + langType;

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordlayout);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

        requestQueue = AppController.getInstance().getRequestQueue();

		// The runnable runs on a later pass of the UI thread's queue, after Initialize returns. By
		// then cd, assigned further down, is set and the refresh spinner can show.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				FetchPromotions();
			}
		});

        cd = new InternetDetect(_activity);

		//Top Toolbar
		setTitle(getText(R.string.Promotions));
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getText(R.string.Promotions));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.offwhite));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Log.e("BrandsPromotions", "initailzed");
		Log.e("FetchPromotions", "FetchPromotions");
	}

	/*
     * Fetches promotions from the server,
     * or from the request cache when offline
     */
    void FetchPromotions() {
        // Offline, the spinner stops and the no-internet view stays visible whether or not cached
        // data exists.
        Log.d("YOUR PROMOTIONS URL IS ", url);
        if (!cd.isConnectingToInternet()) {
            swipeRefreshLayout.setRefreshing(false);
            noInternetLayout.setVisibility(View.VISIBLE);
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            // Volley caches a GET response under its URL, so an entry exists only if an earlier
            // request for this exact URL succeeded and was cached.
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    // The cached bytes are decoded as UTF-8 and parsed without the "Done" check
                    // used online. The adapter is then rebuilt over the list.
                    String data = new String(entry.data, "UTF-8");
                    JsonParsing(data);
                    adapter = new PromotionsAdapterRecycler(promotionList, _activity);
                    recyclerView.setAdapter(adapter);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The indefinite snackbar stays until dismissed, and its action opens the system
                // Wi-Fi settings.
                final Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Connect now", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else {

                noInternetLayout.setVisibility(View.VISIBLE);
                final Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Connect now", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            }


        }

        else {
            noInternetLayout.setVisibility(View.GONE);
            // Online, the no-internet view is hidden and the spinner stays on until a response or
            // error arrives.
            swipeRefreshLayout.setRefreshing(true);

            StringRequest promotionsRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // responseStatus stays null when the body is not JSON or lacks "Response". Only
                            // the exact value "Done" leads to parsing the items.
                            String responseStatus = null;
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                /*
                                 * Store Response from Request to
                                 * the JSON object of Name JSONObject response
                                 */
                                JSONObject jsonResponse = new JSONObject(response);
                                // getString throws JSONException when "Response" is missing, which
                                // leaves responseStatus null.
                                responseStatus = jsonResponse.getString("Response");

                            } catch (JSONException e) {
                                swipeRefreshLayout.setRefreshing(false);
                                e.printStackTrace();
                            } finally {
                                // The finally block runs after both the normal path and the catch.
                                // For example, a body of {"Response":"Done","Value":[…]} is
                                // parsed, while {"Response":"Fail"} only shows the toast.
                                if (responseStatus == null) {
                                    Toast.makeText(_activity, "Error getting data from server.. Try Again", Toast.LENGTH_LONG).show();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else if (!responseStatus.equals("Done")) {
                                    Toast.makeText(_activity, "Error getting data from server.. Try Again", Toast.LENGTH_LONG).show();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else
                                    JsonParsing(response);


                            }

                            // The adapter is rebuilt after every response, including failed ones,
                            // so the list shows whatever promotionList already holds.
                            adapter = new PromotionsAdapterRecycler(promotionList, _activity);
                            recyclerView.setAdapter(adapter);
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors stop the spinner and say so.
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(_activity, "Error getting data from server.. Try Again", Toast.LENGTH_LONG).show();
                }

            }


            );

            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(promotionsRequest);
        }


    }

    /**
     * Adds one Promotion per element of the "Value" array to promotionList and stops the spinner.
     */
    private void JsonParsing(String response) {
        JSONObject object = null;
        JSONArray valueArray = null;
        try {
            // Parse the "Value" array of the response
            object = new JSONObject(String.valueOf(response));
            valueArray = object.getJSONArray("Value");

        } catch (JSONException e) {
            swipeRefreshLayout.setRefreshing(false);
            e.printStackTrace();
            return;
        }
        Log.d("Promo Array Length", valueArray.length() + "");
        // The empty-state view is hidden first and shown again only when the array has no
        // elements.
        noPromotionsLayout.setVisibility(View.GONE);

        if (valueArray.length()==0)
            noPromotionsLayout.setVisibility(View.VISIBLE);

        else { // json object creation for parsing data from valueArray
            for (int i = 0; i < valueArray.length(); i++) {
                JSONObject promotionJsonObject = null;
                // A missing key in one element skips only that element; the loop goes on with the
                // rest.
                try {
                    promotionJsonObject = valueArray.getJSONObject(i);
                    Promotion item = new Promotion(promotionJsonObject.getString("PartnerName"),
                            promotionJsonObject.getString("PartnerOffer"),
                            promotionJsonObject.getString("PromotionImg"),
                            promotionJsonObject.getString("PromotionImg"));
                    promotionList.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        swipeRefreshLayout.setRefreshing(false);

    }

	/**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        // Clearing before fetching stops a reload from doubling the rows, since JsonParsing
        // appends. The adapter is notified so the old rows disappear while the new request runs.
        if (promotionList != null) {
            promotionList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        FetchPromotions();
    }

}
