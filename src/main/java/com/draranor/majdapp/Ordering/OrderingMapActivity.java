/*
 * Lets the member set a delivery point at the map centre, add a note and save it as the brand's
 * delivery address in prefs_235, or leave with a result that chooses pickup from a branch.
 * onCreate reads the flags from the Intent, picks the start point and loads the map with one
 * marker per branch. The buttons and Back end the screen with a "cancelled" extra that tells the
 * caller whether an address was saved. BranchTimeLeft is a separate helper that uses no field of
 * the activity.
 */
package com.draranor.majdapp.Ordering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a delivery address on the map (the map centre) with a note, and saves it for the brand
 * under the prefs_235 keys OurMenu and CheckoutActivity read. Also works out a branch's status
 * for today (BranchTimeLeft), which OurMenu calls on a plain instance.
 */
public class OrderingMapActivity extends AppCompatActivity {

    SharedPreferences sp;
    Gson gson = new Gson();
    MapView mapView;
    public GoogleMap googleMap;
    EditText addressNoteET, addressET;
    String brandID = "";
    /**
     * viewOnly disables the fields and hides both buttons. showDeliveryAddress loads a saved
     * address into the form: from the new-address key when showNewAddress is set, otherwise from
     * the recent one.
     */
    boolean isNewAddress = false, viewOnly = false, showDeliveryAddress = false, showNewAddress = false;
    List<BrandsObject.BranchesValue> branchesList = new ArrayList<>();
    LatLng startLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordering_map_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));
        setTitle(getText(R.string.orderingDeliveryAddress));

        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);
        addressNoteET = findViewById(R.id.orderingAddressNoteET);
        addressET = findViewById(R.id.orderingAddressET);
        mapView = findViewById(R.id.orderingMapView);
        Button saveBtn = findViewById(R.id.orderingSaveAddressBtn);
        Button pickupBtn = findViewById(R.id.orderingPickupBtn);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            brandID = bundle.getString("brandID", "");
            isNewAddress = bundle.getBoolean("isNewAddress", false);
            viewOnly = bundle.getBoolean("viewOnly", false);
            showDeliveryAddress = bundle.getBoolean("showDeliveryAddress", false);
            showNewAddress = bundle.getBoolean("showNewAddress", false);
            try {
                // "branchesObj" is a JSON array of branches. If it is missing or malformed, the
                // exception is caught and the list stays empty, so no markers are drawn.
                branchesList = new ArrayList<>(Arrays.asList(gson.fromJson(bundle.getString("branchesObj"), BrandsObject.BranchesValue[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // start from the saved address when showing it, else from where the member is
        startLatLng = new LatLng(parse(sp.getString("lat", "0")), parse(sp.getString("lng", "0")));
        // A missing or unreadable saved location parses to 0, 0; in that case the first branch is
        // used, if there is one.
        if (startLatLng.latitude == 0 && startLatLng.longitude == 0 && branchesList.size() > 0)
            startLatLng = new LatLng(parse(branchesList.get(0).Latitude), parse(branchesList.get(0).Longitude));

        if (showDeliveryAddress) {
            String key = (showNewAddress ? "newDeliveryAddressFor" : "recentDeliveryAddressFor") + brandID;
            if (sp.contains(key)) {
                OrderObject.CustomerAddress address = gson.fromJson(sp.getString(key, "-"), OrderObject.CustomerAddress.class);
                addressNoteET.setText(address.AddressNote);
                addressET.setText(address.Address);
                startLatLng = new LatLng(parse(address.Lat), parse(address.Log));
            }
        }

        if (viewOnly) {
            addressNoteET.setEnabled(false);
            addressET.setEnabled(false);
            saveBtn.setVisibility(View.GONE);
            pickupBtn.setVisibility(View.GONE);
        }

        // MapView needs its lifecycle calls forwarded, and onCreate must come before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(map -> {
            googleMap = map;
            for (BrandsObject.BranchesValue branch : branchesList) {
                googleMap.addMarker(new MarkerOptions().position(new LatLng(parse(branch.Latitude), parse(branch.Longitude))).title(branch.Name));
            }
            // Once the map is ready, the camera moves to the start point chosen above, at zoom 16.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 16));
        });
        mapView.onResume();
    }

    /**
     * Null or non-numeric text gives 0 instead of an exception.
     */
    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Saves the map centre with the note. From checkout with isNewAddress it is kept as the new
     * address next to the recent one; otherwise it becomes the brand's recent address.
     */
    public void SaveAddress(View view) {
        String note = addressNoteET.getText().toString().trim();
        // A note is required; without one nothing is saved and the screen stays open.
        if (note.length() == 0) {
            Toast.makeText(this, getText(R.string.orderingEnterAddressNote), Toast.LENGTH_SHORT).show();
            return;
        }
        // If the map is not ready yet, the start point is saved unchanged.
        LatLng target = googleMap != null ? googleMap.getCameraPosition().target : startLatLng;

        OrderObject.CustomerAddress address = new OrderObject.CustomerAddress();
        address.branchAddress = "0";
        address.AddressNote = note;
        // When no address text was typed, the coordinates themselves are stored as text, for
        // example "24.7, 46.6".
        address.Address = addressET.getText().toString().trim().length() > 0 ? addressET.getText().toString().trim()
                : target.latitude + ", " + target.longitude;
        address.Lat = String.valueOf(target.latitude);
        address.Log = String.valueOf(target.longitude);
        // The current time in milliseconds gives each saved address a new ID.
        address.ID = String.valueOf(System.currentTimeMillis());

        SharedPreferences.Editor editor = sp.edit();
        // A new address goes only into newDeliveryAddressFor plus the brand ID. Otherwise the
        // recent address is written twice, as separate fields and as one JSON under
        // recentDeliveryAddressFor, and replaces the earlier one.
        if (isNewAddress) {
            editor.putString("newDeliveryAddressFor" + brandID, gson.toJson(address));
        } else {
            editor.putString("recentAddressFor" + brandID, address.Address);
            editor.putString("recentAddressNoteFor" + brandID, address.AddressNote);
            editor.putString("recentAddressLatFor" + brandID, address.Lat);
            editor.putString("recentAddressLngFor" + brandID, address.Log);
            editor.putString("recentDeliveryAddressFor" + brandID, gson.toJson(address));
        }
        editor.apply();

        // "cancelled"=false tells the caller that an address was saved; "isNewAddress" says which
        // key holds it.
        setResult(RESULT_OK, new Intent().putExtra("cancelled", false).putExtra("isNewAddress", isNewAddress));
        finish();
    }

    public void PickupFromBranch(View view) {
        // Counts as cancelled for the address, with "pickupfrombranch" marking the pickup choice.
        setResult(RESULT_OK, new Intent().putExtra("cancelled", true).putExtra("pickupfrombranch", true));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK, with cancelled=true, so the result code alone does not show
        // whether an address was saved.
        setResult(RESULT_OK, new Intent().putExtra("cancelled", true));
        super.onBackPressed();
    }

    /**
     * Sets today's TimeLeft (minutes until closing, 0 when closed) and BranchStatus (0 closed,
     * 2 closing within 30 minutes, 1 open) from today's opening hours ("HH:mm" open/close pairs;
     * a closing time not after the opening time closes after midnight; "00:00"-"24:00" is open all
     * day, 1440 minutes) and the time now.
     * Without hours the server's values stay. Needs no Context.
     */
    public void BranchTimeLeft(BrandsObject.BranchesValue branch) {
        if (branch.openingHours == null || branch.openingHours.today == null)
            return;
        BrandsObject.Today today = branch.openingHours.today;
        // A list with fewer than two entries counts as having no hours.
        if (today.Hours == null || today.Hours.size() < 2)
            return;

        Calendar now = Calendar.getInstance();
        int nowMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        long timeLeft = 0;
        // Entries are read two at a time and an odd last entry is ignored. TimeLeft keeps the
        // largest time left over all the pairs the current time falls in.
        for (int i = 0; i + 1 < today.Hours.size(); i += 2) {
            int open = toMinutes(today.Hours.get(i));
            int close = toMinutes(today.Hours.get(i + 1));
            if (open < 0 || close < 0)
                continue;
            if (open == 0 && close >= 24 * 60) {
                timeLeft = 24 * 60;
            } else if (open < close) {
                if (nowMins >= open && nowMins < close)
                    timeLeft = Math.max(timeLeft, close - nowMins);
            } else {
                if (nowMins >= open)
                    timeLeft = Math.max(timeLeft, close + 24 * 60 - nowMins);
                else if (nowMins < close)
                    timeLeft = Math.max(timeLeft, close - nowMins);
            }
        }
        today.TimeLeft = timeLeft;
        // Exactly 30 minutes left still counts as closing soon.
        today.BranchStatus = timeLeft == 0 ? 0 : (timeLeft <= 30 ? 2 : 1);
    }

    /**
     * Converts "H:mm" or "HH:mm" to minutes since midnight, so "9:30" gives 570. Text without a
     * colon or with non-digits gives -1. There is no range check, so "24:00" gives 1440.
     */
    private static int toMinutes(String hhmm) {
        try {
            String[] parts = hhmm.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
    }
}
