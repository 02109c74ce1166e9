/*
 * Shows a two-column grid of entries decoded with Gson from a JSON array stored under
 * externalSurveyLinkString in prefs_235, defaulting to an empty array. The is_catering and
 * is_contactUs extras pick the mode and title: catering keeps entries with catering set, contact
 * us keeps every entry in stored order, and the default keeps entries with reservations set. Both
 * filtered modes sort by viewIndex ascending, and the chosen list and both flags go to
 * OurReservationsAdapterRecycler.
 */
package com.draranor.majdapp.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.draranor.majdapp.Adapters.OurReservationsAdapterRecycler;
import com.draranor.majdapp.Model.ReservationsObject;
import com.draranor.majdapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ReservationVC extends AppCompatActivity {
    private RecyclerView.Adapter adapter;


    List<ReservationsObject> ourBrandList  = new ArrayList<>();
    RecyclerView mainRecyclerView ;
    AppBarLayout appBarLayout  ;
    SharedPreferences sp ;

    Toolbar toolbar   ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservation_layout);

        appBarLayout  = findViewById(R.id.appbar)  ;
        appBarLayout.setVisibility(View.VISIBLE);

        toolbar= findViewById(R.id.toolbar);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        sp = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        // Arrays.asList gives a fixed-size list over the decoded array; the filtered modes replace
        // it with a newly collected list.
        ourBrandList = Arrays.asList(new Gson().fromJson(sp.getString("externalSurveyLinkString","[]"),ReservationsObject[].class));
        // getExtras() must be non-null, so the activity has to be started with extras; is_catering
        // is checked first and wins when both flags are true.
        boolean isCatering = getIntent().getExtras().getBoolean("is_catering",false);
        boolean isContactUs = getIntent().getExtras().getBoolean("is_contactUs",false);
        if(isCatering) {
            // Sorted by comparing viewIndex as Integer values, so indexes 3, 1, 2 come out as 1,
            // 2, 3.
            this.ourBrandList = StreamSupport.stream(ourBrandList).filter(object -> object.catering)
                    .sorted((o1, o2)-> Integer.valueOf(o1.viewIndex).compareTo(Integer.valueOf(o2.viewIndex)))
                    .collect(Collectors.toList());
            getSupportActionBar().setTitle(getText(R.string.Catering));
        }else if(isContactUs)
            getSupportActionBar().setTitle(getText(R.string.contactus));
        else{
            getSupportActionBar().setTitle(getText(R.string.Reservations));
            this.ourBrandList  = StreamSupport.stream(ourBrandList).filter(object -> object.reservations)
                    .sorted((o1, o2)-> Integer.valueOf(o1.viewIndex).compareTo(Integer.valueOf(o2.viewIndex)))
                    .collect(Collectors.toList());
        }

        mainRecyclerView.setLayoutManager( new GridLayoutManager( this,2));
        mainRecyclerView.setHasFixedSize(true);

        adapter = new OurReservationsAdapterRecycler(this.ourBrandList, isCatering, isContactUs, this);
        mainRecyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }




}
