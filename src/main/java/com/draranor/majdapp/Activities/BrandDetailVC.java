/*
 * Shows one brand passed in as JSON under the "selectedBrand" extra, which Gson turns into an
 * OurBrand that every later step reads. onCreate fills the toolbar title, about text and branch
 * count, loads the brand image through Glide, and links the three social icons to
 * CommonFunctions.openSocialNetwork. ViewBranches opens OurBranches with a branches URL that
 * carries the stored coordinates. ViewMenu picks a bundled PDF name from the brand name and opens
 * it in TermsAboutPP. Both methods use the selectedBrand field, so they depend on onCreate having
 * parsed it.
 */
package com.draranor.majdapp.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.draranor.majdapp.Model.OurBrand;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.GlideApp;

public class BrandDetailVC extends AppCompatActivity {

    Toolbar toolbar;
    AppBarLayout appBarLayout;

    /**
     * Set only when the launch intent has extras and its JSON parses. The icon listeners,
     * ViewBranches and ViewMenu all dereference it later.
     */
    OurBrand selectedBrand;
    ImageView facebookImg, instaImg, twitterImg;

    TextView noOfbranches, aboutbrand;

    /**
     * Same preferences file that the other activities open. ViewBranches reads the "lat" and "lng"
     * strings from it.
     */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brand_detail_layout);
        appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
        facebookImg = (ImageView) findViewById(R.id.facebookImg);
        instaImg = (ImageView) findViewById(R.id.instaImg);
        twitterImg = (ImageView) findViewById(R.id.twitterImg);

        noOfbranches= findViewById(R.id.noofbranchTV);
        aboutbrand = findViewById(R.id.aboutBrandTV);

        sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Gson returns null for a null string, so a missing "selectedBrand" extra also ends
            // here.
            selectedBrand = new Gson().fromJson(bundle.getString("selectedBrand"), OurBrand.class);
            // Returning here also skips the listener setup below, so in that case the social icons
            // get no click handlers.
            if (selectedBrand == null) {
                return;
            }
            getSupportActionBar().setTitle(selectedBrand.getBrandName());

            aboutbrand.setText(selectedBrand.getAbout());
            // The count is a string joined to the localized "branches" text; for example "3"
            // becomes "3 " followed by that text.
            noOfbranches.setText(selectedBrand.getNoOfBranches()+" "+getText(R.string.branches));
            try {
                // The placeholder shows while the image loads, and the logo drawable replaces it
                // if the load fails.
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.ic_logo_primary);

                GlideApp.with(this)
                        .load(selectedBrand.getBrandImage())
                        .apply(requestOptions)
                        .into((ImageView) findViewById(R.id.brandImgIV));
            } catch (Exception e) {
                // A failure here is only logged; the rest of the screen still fills.
                e.printStackTrace();
            }
        }

        // Each icon passes its own network code ("fb", "ig", "tw") with the matching ID from the
        // brand.
        facebookImg.setOnClickListener((v) -> new CommonFunctions().openSocialNetwork(this, "fb", selectedBrand.getFbID()));

        instaImg.setOnClickListener((v) -> new CommonFunctions().openSocialNetwork(this, "ig", selectedBrand.getInstID()));

        twitterImg.setOnClickListener((v) -> new CommonFunctions().openSocialNetwork(this, "tw", selectedBrand.getTwID()));

    }

    public void ViewBranches(View v) {
        // Any exception in here, for example from a null selectedBrand or a null branch count,
        // ends in the toast below instead of a crash.
        try {
            // Get branch list per brand
            String branchesUrl = selectedBrand.getBranchesJSON()
                    + "&lat=" + sp.getString("lat", "0.0")
                    + "&log=" + sp.getString("lng", "0.0");

            // A count of exactly "0" shows an information dialog instead of opening an empty
            // branch list.
            if (selectedBrand.getNoOfBranches().equalsIgnoreCase("0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.No_branches));
                builder.setMessage(getText(R.string.no_branches_toShow));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // OurBranches receives the prepared URL plus the brand's content, image URL and
                // name under these extra keys.
                Intent intent = new Intent(getApplicationContext(), OurBranches.class);
                intent.putExtra("branchesJSON", branchesUrl);
                intent.putExtra("contentJSON", selectedBrand.getContent());
                intent.putExtra("BrandImageURL", selectedBrand.getBrandImage());
                intent.putExtra("BrandName", selectedBrand.getBrandName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getText(R.string.no_branches_toShow), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void ViewMenu(View v) {
        String brandName = selectedBrand.getBrandName();
        // Names that match none of the branches below keep this default. For example, "Huqqa" maps
        // to huqqa.pdf, while an unlisted name maps to bayaz.pdf.
        String file = "bayaz.pdf";

        if (! brandName.equalsIgnoreCase("Bayaz")) {
            // Every comparison ignores case except the "DOUH" test, which is a case-sensitive
            // substring match anywhere in the name.
            if (brandName.equalsIgnoreCase("cilicia"))
                file = "cilicia.pdf";
            else if (brandName.equalsIgnoreCase("Dot Sugar"))
                file = "dotsug.pdf";
            else if (brandName.contains("DOUH"))
                file = "dough.pdf";
            else if (brandName.equalsIgnoreCase("Flower Latte"))
                file = "fl.pdf";
            else if (brandName.equalsIgnoreCase("Huqqa"))
                file = "huqqa.pdf";
            else if (brandName.equalsIgnoreCase("Kahwet Azmi"))
                file = "azmi.pdf";
            else if (brandName.equalsIgnoreCase("Life with Cacao"))
                file = "lwc.pdf";
            else if (brandName.equalsIgnoreCase("NUSERET"))
                file = "nusret.pdf";
        }

        // TARGET_PDF with a file name as "url" is what TermsAboutPP receives for menus.
        startActivity(new Intent(this, TermsAboutPP.class)
                .putExtra("target", TermsAboutPP.TARGET_PDF).putExtra("title", brandName).putExtra("url",file));
    }
}
