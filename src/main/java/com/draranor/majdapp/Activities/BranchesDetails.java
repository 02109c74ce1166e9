/*
 * Shows one branch that arrives in the Intent as a serialized OurBranche, together with a distance
 * string: name, address, open-now state with today's hours, a week of opening hours in a list, a
 * map pin, and contact and social links. onCreate runs initView before LoadValues, because
 * LoadValues writes straight into the views and adapter that initView binds. LoadValues parses the
 * branch's opening-hours and content JSON strings. It stores the coordinates and social IDs in
 * fields that onMapReady and onClick read later. Taps on the map area need a second tap within one
 * second before navigation opens.
 */
package com.draranor.majdapp.Activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draranor.majdapp.Adapters.WeekdaysAdapter;
import com.draranor.majdapp.Model.OurBranche;
import com.draranor.majdapp.Model.WeekdaysObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BranchesDetails extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {


    TextView branchNameTV, brandNameTV, distancelabel, openNowTV, openNowHoursTV, addressStringTV;
    TextView contactNumberTV, emailTV;
    RecyclerView weekdaysRV;
    RelativeLayout locationView;
    ImageView heartImage, backArrow, showHoursImage, facebookIV, snapchatIV, instaIV, twitterIV;
    View hoursDivider;
    LinearLayout hoursView;
    SupportMapFragment mapFragment;
    Fragment g_map;
    private RecyclerView.Adapter adapter;
    String branchName = "Sample Branch";
    /**
     * These default coordinates stay until LoadValues parses the branch's own, and onMapReady uses
     * whatever they hold when the map is ready.
     */
    double lat = 24.7887042, lng = 46.7225398;
    String contactNumber = "9200 000 00";
    /**
     * Each social ID stays "-" unless the content JSON supplies it, and onClick passes it to
     * openSocialNetwork as it is.
     */
    String fbID = "-", twID = "-", ScID = "-", InID = "-", FsID = "-";
    String email = "-";
    String addressString = "12 Example Street, Sample City";
    boolean showingHours = false;
    boolean liked = false;
    List<WeekdaysObject> weekdaysObjectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branches_details_layout);
        initView();

        if (getIntent() != null) {
            OurBranche ourBranche = (OurBranche) getIntent().getSerializableExtra("branchDetail");
            // The distance arrives already formatted in the "dist" extra; it is only placed before
            // the KM label, not computed here.
            LoadValues(ourBranche,getIntent().getStringExtra("dist"));
        }

    }

    private void initView() {
        branchNameTV = findViewById(R.id.branchNameTV);
        brandNameTV = findViewById(R.id.brandNameTV);
        distancelabel = findViewById(R.id.distancelabel);
        openNowTV = findViewById(R.id.openNowTV);
        openNowHoursTV = findViewById(R.id.openNowHoursTV);
        addressStringTV = findViewById(R.id.addressStringTV);
        weekdaysRV = findViewById(R.id.weekdaysRV);
        locationView = findViewById(R.id.locationView);
        heartImage = findViewById(R.id.heartImage);
        backArrow = findViewById(R.id.backArrow);
        hoursDivider = findViewById(R.id.hoursDivider);
        hoursView = findViewById(R.id.hoursView);
        showHoursImage = findViewById(R.id.showHoursImage);
        facebookIV = findViewById(R.id.facebookIV);
        snapchatIV = findViewById(R.id.snapchatIV);
        instaIV = findViewById(R.id.instaIV);
        twitterIV = findViewById(R.id.twitterIV);

        contactNumberTV = findViewById(R.id.contactNumberTV);
        emailTV = findViewById(R.id.emailTV);

        // The map fragment is declared in the layout, and its map is requested only after
        // LoadValues has set the coordinates.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.g_map);

        weekdaysRV.setLayoutManager(new LinearLayoutManager(this));
        weekdaysRV.setHasFixedSize(true);
        weekdaysObjectList = new ArrayList<>();

        // The adapter starts on an empty list so the RecyclerView has one before any hours are
        // parsed.
        adapter = new WeekdaysAdapter(weekdaysObjectList, this);
        weekdaysRV.setAdapter(adapter);

        backArrow.setOnClickListener(this);
        heartImage.setOnClickListener(this);
        showHoursImage.setOnClickListener(this);
        contactNumberTV.setOnClickListener(this);
        locationView.setOnClickListener(this);
        emailTV.setOnClickListener(this);

        facebookIV.setOnClickListener(this);
        snapchatIV.setOnClickListener(this);
        instaIV.setOnClickListener(this);
        twitterIV.setOnClickListener(this);
    }


    /**
     * Fills the views in three separate try blocks (hours, logo, contact JSON), so a failure in
     * one block keeps whatever the others have set.
     */
    private void LoadValues(OurBranche ourBranche,String dist) {

        branchName = ourBranche.getBranchTitle();
        branchNameTV.setText(ourBranche.getBranchTitle());
        brandNameTV.setText(ourBranche.getName());
        contactNumberTV.setText(ourBranche.getDistance());
        addressStringTV.setText(ourBranche.getAddress());
        distancelabel.setText(dist + " " + getText(R.string.KMLabel));
        // Shows the default contactNumber; the hotline from the content JSON replaces it further
        // down when that key is read.
        contactNumberTV.setText(contactNumber);
        // These parses sit outside the try blocks, so a non-numeric coordinate string throws out
        // of LoadValues and onCreate.
        lat = Double.parseDouble(ourBranche.getLatitude());
        lng = Double.parseDouble(ourBranche.getLongitude());
        // Requested at this point so that the callback sees the parsed lat and lng rather than the
        // defaults.
        mapFragment.getMapAsync(this);

        try {

            // Expects "Today" with an "Hours" array, and "WeekDays" as an array of days, each with
            // "DayStr" and "Hours". Any missing key throws into the catch below and skips the rest
            // of this block.
            JSONObject hours = new JSONObject(ourBranche.getOpeningHours());

            if (ourBranche.isOpen()) {
                openNowTV.setText(getText(R.string.OpenNow));
                openNowTV.getBackground().setColorFilter(getResources().getColor(R.color.Green), PorterDuff.Mode.SRC_ATOP);

                List<String> currentDayHours = new ArrayList<>();

                // Read only for an open branch, so a missing "Today" here also stops the weekday
                // list from being built.
                JSONObject currentObject = hours.getJSONObject("Today");

                JSONArray hoursArray = currentObject.getJSONArray("Hours");

                if (hoursArray != null) {
                    int len = hoursArray.length();
                    for (int i = 0; i < len; i++) {
                        currentDayHours.add(hoursArray.get(i).toString());
                    }
                }

                // Entries come in open/close pairs: "open - close", one pair per line
                StringBuilder hoursStringBuilder = new StringBuilder();
                // Even indexes are opening times followed by " - ", and odd indexes are closing
                // times followed by a newline unless they are last. After Convert24to12, times
                // a,b,c,d become "a - b\nc - d", while an odd count a,b,c ends in "c - ".
                for (int p = 0; p < currentDayHours.size(); p++) {
                    if (p % 2 != 0) {

                        if ((p + 1) != currentDayHours.size()) {
                            hoursStringBuilder.append(new CommonFunctions().Convert24to12(currentDayHours.get(p)));
                            hoursStringBuilder.append("\n");
                        } else {
                            hoursStringBuilder.append(new CommonFunctions().Convert24to12(currentDayHours.get(p)));
                        }
                    } else {
                        hoursStringBuilder.append(new CommonFunctions().Convert24to12(currentDayHours.get(p)));
                        hoursStringBuilder.append(" - ");
                    }
                }

                openNowHoursTV.setText(hoursStringBuilder);


            } else {

                openNowTV.setText(getText(R.string.ClosedNow));
                openNowTV.getBackground().setColorFilter(getResources().getColor(R.color.Red), PorterDuff.Mode.SRC_ATOP);
                openNowHoursTV.setVisibility(View.GONE);
            }

            JSONArray weekdaysarray = hours.getJSONArray("WeekDays");
            // This is a new list object, so the adapter from initView no longer sees these days.
            // The adapter is swapped below only when at least one day was parsed; otherwise the
            // empty initial list stays on screen.
            weekdaysObjectList = new ArrayList<>();
            for (int k = 0; k < weekdaysarray.length(); k++) {
                JSONObject currentDay = weekdaysarray.getJSONObject(k);
                List<String> currentDayHours = new ArrayList<>();
                JSONArray hoursArray = currentDay.getJSONArray("Hours");

                if (hoursArray != null) {
                    int len = hoursArray.length();
                    for (int i = 0; i < len; i++) {
                        currentDayHours.add(hoursArray.get(i).toString());
                    }
                }
                WeekdaysObject weekdaysObject = new WeekdaysObject(currentDay.getString("DayStr"), currentDayHours);
                weekdaysObjectList.add(weekdaysObject);
            }

            if (weekdaysarray.length() > 0) {
                adapter = new WeekdaysAdapter(weekdaysObjectList, this);
                weekdaysRV.setAdapter(adapter);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Shows the progress animation while the logo loads and the primary logo if loading
            // fails.
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.progress_animation)
                    .error(R.drawable.ic_logo_primary);

            GlideApp.with(this).load(ourBranche.getImg()).apply(requestOptions).into((ImageView) findViewById(R.id.brandLogoIV));

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Keys are read in this order, and getString throws on a missing key, so the first
            // missing key stops the rest. Without "twitter", the hotline and fbID are set, but
            // twID, ScID and InID stay "-" and the email text is not set. Errors in this block are
            // dropped silently.
            JSONObject contentObject = new JSONObject(ourBranche.getContent());

            contactNumberTV.setText(contentObject.getString("hotline"));
            fbID = contentObject.getString("facebook");
            twID = contentObject.getString("twitter");
            ScID = contentObject.getString("snapchat");
            InID = contentObject.getString("instagram");
            emailTV.setText(contentObject.getString("email"));
            FsID = contentObject.getString("foursquare");

        } catch (Exception e) {
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Pins branchName and moves the camera to zoom 15. Zoom buttons and zoom gestures are then
        // turned off, so the view stays at that level.
        LatLng pinLocation = new LatLng(lat, lng);
        googleMap.addMarker(new MarkerOptions().position(pinLocation).title(branchName));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emailTV:
                new CommonFunctions().SendEmail(this, getText(R.string.app_name).toString(), getText(R.string.sendemail).toString(), emailTV.getText().toString());
                break;
            case R.id.g_map:
            case R.id.locationView:
                CheckforDoubleTap();
                break;
            case R.id.contactNumberTV:
                // Spaces are removed before dialing, so the default "9200 000 00" is dialed as
                // "920000000".
                new CommonFunctions().DialNumber(this, contactNumberTV.getText().toString().replaceAll(" ", ""));
                break;
            case R.id.heartImage:
                ToggleFunction(2);
                break;
            case R.id.showHoursImage:
                ToggleFunction(1);
                break;
            case R.id.backArrow:
                onBackPressed();
                break;
            case R.id.facebookIV:
                new CommonFunctions().openSocialNetwork(this, "fb", fbID);
                break;
            case R.id.snapchatIV:
                new CommonFunctions().openSocialNetwork(this, "sc", ScID);
                break;
            case R.id.instaIV:
                new CommonFunctions().openSocialNetwork(this, "ig", InID);
                break;
            case R.id.twitterIV:
                new CommonFunctions().openSocialNetwork(this, "tw", twID);
                break;

        }
    }


    /**
     * A tap outside the window shows a hint toast and records its time; a tap within TIME_INTERVAL
     * ms of that opens the location in Google Maps. mapTapped starts at 0, so the first tap always
     * lands outside the window. Taps at 5000 and 5600 ms open maps because 5000 + 1000 > 5600,
     * while a tap at 6200 only re-arms the window.
     */
    private void CheckforDoubleTap() {
        if (mapTapped + TIME_INTERVAL > System.currentTimeMillis()) {
            new CommonFunctions().OpenGoogleMaps(this, lat, lng, branchNameTV.getText().toString());
            // Returning before the timestamp update keeps the window anchored, so further taps
            // within the same second also open maps.
            return;
        } else {
            Toast.makeText(getBaseContext(), getText(R.string.doubletaptoStartNavigation), Toast.LENGTH_SHORT).show();
        }

        mapTapped = System.currentTimeMillis();
    }

    /**
     * Target 1 flips the hours panel, its divider and the arrow icon; target 2 flips the heart
     * icon; other values do nothing. The liked state is kept only in this field.
     */
    private void ToggleFunction(int target) {
        if (target == 1) {
            if (!showingHours) {
                showHoursImage.setImageResource(R.drawable.ic_arrow_up);
                hoursView.setVisibility(View.VISIBLE);
                hoursDivider.setVisibility(View.VISIBLE);
            } else {
                showHoursImage.setImageResource(R.drawable.ic_arrow_down);
                hoursView.setVisibility(View.GONE);
                hoursDivider.setVisibility(View.GONE);
            }
            showingHours = !showingHours;
        } else if (target == 2) {
            if (!liked) {
                liked = true;
                heartImage.setImageResource(R.drawable.ic_heart_filled);
            } else {
                liked = false;
                heartImage.setImageResource(R.drawable.ic_heart);
            }
        }
    }


    /**
     * Time in epoch milliseconds of the last tap that did not open maps; it is 0 until the first
     * tap.
     */
    private long mapTapped;
    /**
     * Length of the double-tap window in milliseconds.
     */
    private static final int TIME_INTERVAL = 1000;

    /**
     * Takes a View so a layout onClick attribute can call it, and it applies the same double-tap
     * rule.
     */
    public void startNavigation(View view) {
        CheckforDoubleTap();
    }
}
