/*
 * Shows one brand's branches as a list and, when there is at least one branch, as markers on a
 * map. onCreate reads a branch JSON array, a content string, the brand name and the brand image
 * from the intent extras and hands them to JsonParsing. JsonParsing fills ourBrancheList for the
 * adapter and the parallel latitude, longitude and branchName arrays for the map. Only after
 * parsing finds branches does it start the MapView and request the map, and onMapReady then reads
 * those arrays, so parsing must run first. A failed parse is retried three times before a toast
 * asks the user to reload.
 */
package com.draranor.majdapp.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draranor.majdapp.Adapters.OurBranchesAdapterRecycler;
import com.draranor.majdapp.Model.OurBranche;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.InternetDetect;
import com.draranor.majdapp.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OurBranches extends AppCompatActivity implements OnMapReadyCallback {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private List<OurBranche> ourBrancheList = new ArrayList<>();
    RequestQueue requestQueue ;
    Activity activity ;
    String jsonString =  null;
    InternetDetect cd;
    boolean isInternetPresent = false;
    CoordinatorLayout coordinatorLayout;
    public MapView mapView ;
    CameraUpdate cu ;
    /**
     * Parallel arrays filled by JsonParsing, one slot per branch in JSON order, and read by
     * onMapReady; arrayLength holds their size.
     */
    String [] latitude , longitude  , branchName ;
    int arrayLength ;
    double lat , lng ;
    SharedPreferences sp ;
    LinearLayout  noInternetLayout ;
    /**
     * Fallback image for branches whose own Img value is one character or shorter; stays null when
     * the BrandImageURL extra is missing or empty.
     */
    String brandImageLink =null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Counts how many times JsonParsing has re-run itself after an exception; once it reaches 3 a
     * toast is shown instead of another attempt.
     */
    int retry = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branches_layout);
        recyclerView =  findViewById(R.id.mainRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        ourBrancheList= new ArrayList<>();
        mapView = (MapView) findViewById(R.id.mapView);
        noInternetLayout=findViewById(R.id.noInternetLayout);

        activity = this;
        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);
        jsonString = getIntent().getStringExtra("branchesJSON");

        Log.d("YOUR Branches URL IS-" ,jsonString +" ");
        Toolbar toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true)  ;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        coordinatorLayout =  findViewById(R.id.coord_layout);



        requestQueue = AppController.getInstance().getRequestQueue();
        // Attached to the still-empty list so the RecyclerView has an adapter before parsing;
        // JsonParsing later replaces it with a new one.
        adapter = new OurBranchesAdapterRecycler(ourBrancheList, activity, mapView , sp );
        recyclerView.setAdapter(adapter);
        setTitle(getIntent().getStringExtra("BrandName"));
        if(getIntent().hasExtra("BrandImageURL") && getIntent().getStringExtra("BrandImageURL").length() > 0){
            brandImageLink = getIntent().getStringExtra("BrandImageURL") ;
        }




        // Parsing starts only when the intent carries extras; jsonString and the contentJSON value
        // both come from them.
        if(getIntent().getExtras() != null){

            JsonParsing( jsonString, getIntent().getStringExtra("contentJSON"));

        }



    }








    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stays false when arrayLength is 0, so the camera is never moved;
        // LatLngBounds.Builder.build() throws IllegalStateException if no point was included.
        boolean hasPoints = false;



        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i= 0 ; i < arrayLength ; i++  ) {
            // Coordinates are kept as strings from the JSON; a value that is not a number makes
            // parseDouble throw NumberFormatException here.
            lat = Double.parseDouble(latitude[i]);
            lng = Double.parseDouble(longitude[i]);


            LatLng branchPosition = new LatLng(lat, lng);


        googleMap.addMarker(new MarkerOptions().position(branchPosition)
                .title(branchName[i]));
            builder.include(branchPosition);

        hasPoints=true;


        }

        if(hasPoints) {
            // Fits all markers on screen with a 30 dp padding converted to pixels and rounded: at
            // density 2.0 that is 30 * 2.0 + 0.5 = 60.5, cast to 60 px.
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, (int) (30 * getResources().getDisplayMetrics().density + 0.5f));
            googleMap.animateCamera(cu);

        }

    }



    /**
     * Rebuilds the branch list and coordinate arrays from a JSON array string, then starts the map
     * if any branch was found. Each element must have ID, Name, BranchTitle, Address, Img,
     * PointsConversion, Latitude, Longitude, Distance and an OpeningHours object holding
     * Today.Open; a missing key throws JSONException and leads to the retry path below.
     */
    private void JsonParsing(String json ,String content) {

        try {
            System.out.println(json);
            // Cleared first so that a retry after a partial parse does not add the same branches
            // twice.
            ourBrancheList.clear();

            JSONArray jsonArray = new JSONArray(json);

            arrayLength = jsonArray.length();
            latitude = new String[arrayLength];
            longitude = new String[arrayLength];
            branchName = new String[arrayLength];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                latitude[i] = jsonObject.getString("Latitude");
                longitude[i] = jsonObject.getString("Longitude");
                branchName[i] = jsonObject.getString("BranchTitle");




                // Img is replaced by brandImageLink when it has one character or fewer, e.g. "" or
                // "-"; OpeningHours is passed both as its Today.Open flag and as the whole
                // object's JSON text.
                OurBranche ourBranche= new OurBranche(
                        content,
                        jsonObject.getString("ID") ,
                        jsonObject.getString("Name") ,
                        jsonObject.getString("BranchTitle") ,
                        jsonObject.getString("Address"),
                        (jsonObject.getString("Img").length() <= 1 ? brandImageLink : jsonObject.getString("Img")),
                        jsonObject.getString("PointsConversion"),
                        jsonObject.getString("Latitude") ,
                        jsonObject.getString("Longitude") ,
                        jsonObject.getString("Distance"),
                        jsonObject.getJSONObject("OpeningHours").getJSONObject("Today").getBoolean("Open"),
                        jsonObject.getString("OpeningHours")
                );
                ourBrancheList.add(ourBranche);


            }
            // The MapView is driven by hand: onCreate(null), then getMapAsync(this), then
            // onResume(), so onMapReady fires only after the arrays above are filled. With no
            // branches the map is hidden and never created.
            if(arrayLength > 0 ) {

                mapView.onCreate(null);
                mapView.getMapAsync(this);
                mapView.onResume();
            }else{
                mapView.setVisibility(View.GONE);
            }

        } catch (Exception e) {


            // Re-runs the parse on jsonString and the contentJSON extra; each failure raises
            // retry, so after the first failure the parse is tried three more times (retry 0, 1,
            // 2) before the toast.
            if(retry < 3) {
                Log.e("retry", String.valueOf(retry));
                retry++;

                JsonParsing(jsonString, getIntent().getStringExtra("contentJSON"));
            }else{
                Toast.makeText(OurBranches.this, getText(R.string.pleaseReloadthisPage).toString(), Toast.LENGTH_SHORT).show();

            }

            e.printStackTrace();

        }  adapter = new OurBranchesAdapterRecycler(ourBrancheList, activity, mapView, sp );
        // Runs after success and after the retry branch alike, swapping in a new adapter over the
        // refilled list.
        recyclerView.setAdapter(adapter);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards the activity's destroy to the MapView, whose lifecycle this class drives by
        // hand.
        mapView.onDestroy();





    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
