/*
 * Lists all brands in a two-column grid, fetched from the server and cached in SharedPreferences
 * for offline use. onCreate builds the request URL from Config.getURL, the saved locale and the
 * stored lat and lng, shows any cached list right away when offline, and then posts FetchBrands.
 * FetchBrands either re-parses the cache under the BrandsJSON key when there is no connection or
 * sends a Volley GET, saving the body only when its Response field is "Done". JsonParsing turns
 * the Value array into OurBrand items for the adapter and, when exactly one brand with branches
 * comes back, jumps straight to OurBranches and closes this screen.
 */
package com.draranor.majdapp.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.draranor.majdapp.Adapters.OurBrandsAdapterRecycler;
import com.draranor.majdapp.Model.OurBrand;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.ankit.gpslibrary.MyTracker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OurBrands extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private List<OurBrand> ourBrandList = new ArrayList<>();
    LinearLayout noInternetLayout  ;
    Toolbar toolbar  ;
    AppBarLayout appBarLayout  ;
    CoordinatorLayout coordinatorLayout;
    RequestQueue requestQueue ;
    SharedPreferences sp ;
    /**
     * Built once in onCreate; FetchBrands encodes its spaces in place, so later calls reuse the
     * already encoded string.
     */
    private String url    ;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Device position from MyTracker, left at 0.0 when reading it throws; passed to the adapter
     * and appended in the single-brand redirect, while the URL uses the lat and lng stored in
     * prefs instead.
     */
    double myLat  = 0.0 , myLng = 0.0  ;
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;

    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.brands_layout);


     sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

     // Locale comes from the default preferences, not prefs_235, and falls back to "en" when no
     // Locale key is stored.
     SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
     String local = "en";
     if(pre.contains("Locale")){
         local = pre.getString("Locale", "en");
     }

        // The stored lat and lng default to "0" when absent, giving e.g. ...&local=en&lat=0&log=0.
        url = Config.getURL(this) + "opname=getallbrands&local=" +local+ "&lat=" + sp.getString("lat" , "0") + "&log=" + sp.getString("lng", "0") ;

        appBarLayout  = findViewById(R.id.appbar)  ;

        appBarLayout.setVisibility(View.VISIBLE);
        toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.Brands));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.offwhite));


        // Two separate MyTracker instances read latitude and longitude; an exception leaves any
        // value not yet read at 0.0.
        try {
        myLat = new MyTracker(this).getLatitude() ;
        myLng = new MyTracker(this).getLongitude() ;}catch (Exception e){e.printStackTrace();}

        // Initialize widgets
        noInternetLayout  = findViewById(R.id.noInternetLayout) ;
        recyclerView = findViewById(R.id.mainRecyclerView);

        recyclerView.setLayoutManager(new GridLayoutManager(this,2));
        recyclerView.setHasFixedSize(true);
        ourBrandList= new ArrayList<>()  ;
        // The adapter receives the coordinates as primitive doubles, so it keeps the values read
        // above even if the fields change later.
        adapter = new OurBrandsAdapterRecycler(ourBrandList, OurBrands.this, myLat , myLng);
        recyclerView.setAdapter(adapter);
        coordinatorLayout =  findViewById(R.id.coord_layout);
        swipeRefreshLayout  = findViewById(R.id.swipe_refresh_layout)  ;
        swipeRefreshLayout.setOnRefreshListener(this);
        requestQueue = AppController.getInstance().getRequestQueue();

// Offline with a non-empty cache, the saved list is shown at once; the posted FetchBrands below
// then takes its offline path as well.
if(sp.contains("BrandsJSON") && !new InternetDetect(this).isConnectingToInternet() && sp.getString("BrandsJSON", "").length() > 0) {
    JsonParsing(sp.getString("BrandsJSON", ""));
}





        // Posted to the refresh layout's queue so the first fetch runs after onCreate has returned
        // and the view is attached.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FetchBrands()  ;

                                    }
                                }
        );


     setTitle(getText(R.string.OurBrands));

    }

    /**
     * An empty grantResults, as when the request is cancelled, is handled the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    System.out.println("permission denied!");
                }
                break;
        }
    }

    /**
     * Only prints what a fresh MyTracker reports; nothing is stored or shown.
     */
    void getLocation(){
        MyTracker tracker = new MyTracker(this);
        System.out.println(tracker.getLatitude());
        System.out.println(tracker.getLongitude());
        System.out.println(tracker.getLocation());
        System.out.println(tracker.address);
        System.out.println(tracker.cityName);
        System.out.println(tracker.state);
        System.out.println(tracker.countryName);
        System.out.println(tracker.countryCode);
        System.out.println(tracker.ipAddress);
        System.out.println(tracker.macAddress);
    }

    /**
     * Loads the brand list: offline it falls back to the BrandsJSON cache, online it sends a
     * single GET. Every path ends in EnableList, inside the listeners for the online case, so the
     * spinner started by DisableList is always turned off.
     */
    void FetchBrands(){
        Log.d("YOUR Brands URL IS " , url);

        //Show loading animation before fetching
        DisableList();
        // Spaces become %20, e.g. "a b" becomes "a%20b"; no other characters are encoded.
        url= url.replaceAll(" ", "%20");
        if(!new InternetDetect(this).isConnectingToInternet()){

            // With a cache the list stays visible and only a snackbar warns; without one the
            // noInternetLayout is shown instead. Both snackbars stay until dismissed and offer a
            // button that opens the Wi-Fi settings.
            if(sp.contains("BrandsJSON")){
                try {
                    String jsonString = sp.getString("BrandsJSON", "");
                    if (jsonString.length() > 0) {
                    JsonParsing(jsonString);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

                Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Connect now", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Responds to click on the action
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);


                            }
                        });
                snackbar.show();
                EnableList();

            }else {
                noInternetLayout.setVisibility(View.VISIBLE);
                EnableList();
                Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection !", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Connect now", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Responds to click on the action
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);


                            }
                        });
                snackbar.show();
            }
        }else{
            noInternetLayout.setVisibility(View.GONE);

            DisableList();
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Stays null if the body is not a JSON object or lacks Response, so the
                    // finally block then takes the toast branch.
                    String checkDone = null;
                    try {
                        JSONObject jo= new JSONObject(response);

                        checkDone=jo.getString("Response");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {


                        // Only a body whose Response is "Done" is cached and parsed; any other
                        // body leaves the current list and cache as they were.
                        if("Done".equals(checkDone)){
                            sp.edit().putString("BrandsJSON", response).apply() ;
                            JsonParsing(response);
                            EnableList();
                        }else{
                            Toast.makeText(OurBrands.this, "URL is broken .. Try Again", Toast.LENGTH_LONG).show();
                            EnableList();

                        }

                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP errors only stop the spinner; the list keeps whatever it
                    // showed before.
                    error.printStackTrace();

                    EnableList();
                }
            });
            // Zero initial timeout value and zero retries, so Volley does not resend a failed
            // request.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
           // Queued on the AppController queue, the one the requestQueue field holds.
           AppController.getInstance().addToRequestQueue(stringRequest);
        }

    }

    /**
     * Rebuilds ourBrandList from the response's Value array. If the outer object or array cannot
     * be read, myArray stays empty and the list ends up cleared; a bad element is skipped by its
     * own try block while the others are kept. Each element needs ID, Img, Branches, Name,
     * NumOfBranches, AboutBrand and a Content object with about, email, facebook, twitter,
     * instagram, snapchat and hotline.
     */
    private void JsonParsing(String response ) {
        if(  ourBrandList !=null) {
            ourBrandList.clear();
        }
        JSONArray myArray = new JSONArray();
        try {
            myArray = new JSONObject(String.valueOf(response)).getJSONArray("Value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Array Length" ,""+myArray.length() );
        for (int i = 0; i < myArray.length(); i++) {
            try {
                JSONObject jsonObject = myArray.getJSONObject(i);
                String pId = jsonObject.getString("ID");
                String pBrandImage = jsonObject.getString("Img") ;
                String pBranchesJSON = jsonObject.getString("Branches") ;
                String pBrandName = jsonObject.getString("Name");
                String pNoOfBranches = jsonObject.getString("NumOfBranches");
                String pAboutBrand =  jsonObject.getString("AboutBrand");

                String pContent = jsonObject.getJSONObject("Content").getString("about");
                String pEmail = jsonObject.getJSONObject("Content").getString("email");
                String pFaceboook = jsonObject.getJSONObject("Content").getString("facebook");
                String pTwitter = jsonObject.getJSONObject("Content").getString("twitter");
                String pInstagram = jsonObject.getJSONObject("Content").getString("instagram");
                String pSnapchat  = jsonObject.getJSONObject("Content").getString("snapchat");

                String pHotLine = jsonObject.getJSONObject("Content").getString("hotline");

                 // The whole Content object is also kept as JSON text alongside its separate
                 // fields.
                 String json = jsonObject.getJSONObject("Content").toString();


                OurBrand ourBrand = new OurBrand(pId, pBrandImage,pBranchesJSON, pBrandName, pNoOfBranches, pAboutBrand,
                        pContent, pEmail, pFaceboook, pTwitter, pInstagram, pSnapchat, pHotLine, json);
                ourBrandList.add(ourBrand);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        // With exactly one brand, a NumOfBranches above zero sends the user straight to its
        // branches, e.g. "3" redirects and "0" stays here; parseInt is outside any try, so a
        // non-numeric value throws NumberFormatException from here.
        if(ourBrandList.size() == 1 ){
         if(Integer.parseInt(ourBrandList.get(0).getNoOfBranches()) > 0){
             Intent intent = new Intent(OurBrands.this, OurBranches.class);
             // Appends &lat= and &log= with this screen's coordinates to the brand's Branches
             // string, e.g. ...&lat=0.0&log=0.0 when MyTracker failed.
             intent.putExtra("branchesJSON", ourBrandList.get(0).getBranchesJSON() + "&lat=" + myLat + "&log=" + myLng);
             intent.putExtra("contentJSON", ourBrandList.get(0).getContent());
             intent.putExtra("BrandImageURL",ourBrandList.get(0).getBrandImage());
             intent.putExtra("BrandName",ourBrandList.get(0).getBrandName());
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

             startActivity(intent);
             finish();
         }}
        // Reached on every path, including right after finish(), so the grid reflects the cleared
        // or refilled list.
        adapter.notifyDataSetChanged();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Pull-to-refresh reruns the same fetch, including its offline fallback.
     */
    @Override
    public void onRefresh() {
        FetchBrands();
    }

    /**
     * Turns on the refresh spinner and makes the RecyclerView non-clickable and non-focusable
     * while a load runs; EnableList undoes both.
     */
    public void DisableList(){

            recyclerView.setClickable(false);
            recyclerView.setFocusable(false);

        swipeRefreshLayout.setRefreshing(true);

    }
    public void EnableList(){
        swipeRefreshLayout.setRefreshing(false);

            recyclerView.setFocusable(true);
            recyclerView.setClickable(true);

    }

}
