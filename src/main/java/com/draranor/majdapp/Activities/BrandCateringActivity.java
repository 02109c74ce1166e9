/*
 * Shows one brand's reservation contacts and lets the user call or e-mail the brand. onCreate
 * decodes the brand from the intent, fills three text views and starts an asynchronous logo load.
 * The two click handlers then read back from those text views rather than from the model, so the
 * number dialled and the address used are exactly the text on screen.
 */
package com.draranor.majdapp.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Model.ReservationsObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.GlideApp;

/**
 * Reserve at a brand: its name and logo, and calling or e-mailing the brand to book. The brand
 * comes as Gson JSON of a ReservationsObject in "selectedBrand".
 */
public class BrandCateringActivity extends AppCompatActivity {

    /**
     * Decoded once in onCreate; when it is null the screen finishes before any of its fields is
     * read.
     */
    ReservationsObject reservationsObject;
    /**
     * Filled in onCreate and read back by CallBrand and EmailBrand, so those handlers rely on
     * onCreate having set the text.
     */
    TextView brandNameTV, contactTV, emailTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brand_reservation_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.offwhite));

        brandNameTV = findViewById(R.id.reserveBrandNameTV);
        contactTV = findViewById(R.id.reserveContactTV);
        emailTV = findViewById(R.id.reserveEmailTV);

        // Gson returns null for a null or empty string, which is what a missing extra gives, and
        // the check below then closes the screen.
        reservationsObject = new Gson().fromJson(getIntent().getStringExtra("selectedBrand"), ReservationsObject.class);
        if (reservationsObject == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(getText(R.string.Reservations));
        brandNameTV.setText(reservationsObject.brandName);
        contactTV.setText(reservationsObject.brandContact);
        emailTV.setText(reservationsObject.brandEmail);

        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.ic_logo_primary);
            // Spaces are escaped as %20, so "my logo.png" loads as "my%20logo.png"; a null image
            // is passed as an empty string instead of calling replaceAll on null.
            GlideApp.with(this)
                    .load(reservationsObject.brandimg == null ? "" : reservationsObject.brandimg.replaceAll(" ", "%20"))
                    .apply(requestOptions)
                    .into((ImageView) findViewById(R.id.reserveBrandLogoIV));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void CallBrand(View view) {
        // Every space is removed before dialling, so a shown "12 34 56" is passed as "123456".
        CommonFunctions.DialNumber(this, contactTV.getText().toString().replaceAll(" ", ""));
    }

    public void EmailBrand(View view) {
        // The displayed e-mail address goes last, after the app name and the fixed send-email
        // string.
        new CommonFunctions().SendEmail(this, getText(R.string.app_name).toString(), getText(R.string.sendemail).toString(), emailTV.getText().toString());
    }
}
