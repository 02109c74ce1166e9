/*
 * Shows either a brand's catering menu as a PDF asset or, when the "is_contactUs" extra is true,
 * the app's contact details from shared preferences. In contact-us mode the PDF and menu buttons
 * are hidden. The brand arrives as a Gson JSON string in "selectedBrand", and its ID decides which
 * asset loads and which button rows appear. Menu buttons switch between two PDF files for brands
 * that have two menus. Page buttons jump to pages 0 to 2, and page changes reported by the viewer
 * recolor those buttons.
 */
package com.draranor.majdapp.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.gson.Gson;
import com.draranor.majdapp.Model.ReservationsObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;

public class BrandCatering extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    ReservationsObject reservationsObject;
    String brandID;
    PDFView pdfView;
    Button  menuOneBtn, menuTwoBtn;
    Button goldbtn,silvertbtn, platbtn;
    LinearLayout menuBtns, menuPageBtns;
    /**
     * Default page for every load; this class never reassigns it, so each PDF opens at page 0.
     */
    Integer pageNumber = 0;
    TextView callnumberTV,emailtv;
    SharedPreferences sp;
    boolean is_contactUs =false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catering_layout);
        String brandObject = getIntent().getStringExtra("selectedBrand");
        // Parsed in both modes, but only the catering branch below reads it.
        reservationsObject = new Gson().fromJson(brandObject, ReservationsObject.class);
        is_contactUs=getIntent().getBooleanExtra("is_contactUs",false);

        menuOneBtn = findViewById(R.id.menuOneBtn);
        menuTwoBtn = findViewById(R.id.menuTwoBtn);
        menuBtns = findViewById(R.id.menuBtns);
        menuPageBtns = findViewById(R.id.menuPageBtns);
        silvertbtn = findViewById(R.id.silvertbtn);
        goldbtn = findViewById(R.id.goldbtn);
        platbtn = findViewById(R.id.platbtn);
        pdfView = findViewById(R.id.pdfView);
        callnumberTV = findViewById(R.id.callnumberTV);
        emailtv = findViewById(R.id.emailtv);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Contact-us mode reads "contactus_email" and "contactus_hotline" from this file, falling
        // back to a placeholder address and "0".
        sp =getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        if (is_contactUs){

            menuBtns.setVisibility(View.GONE);
            menuPageBtns.setVisibility(View.GONE);
            pdfView.setVisibility(View.GONE);
            emailtv.setText(sp.getString("contactus_email","hello@domain.example"));
            getSupportActionBar().setTitle(getText(R.string.contactus).toString());
            callnumberTV.setText(sp.getString("contactus_hotline","0"));
        }else{
            getSupportActionBar().setTitle(reservationsObject.brandName);
            callnumberTV.setText(reservationsObject.brandContact);
            emailtv.setText(reservationsObject.brandEmail);
            brandID = reservationsObject.brandID;
            pdfView.setVisibility(View.VISIBLE);
            displayFromAsset();

        }


        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.offwhite));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow runs the same back handling, and returning true marks the event
        // as handled.
        onBackPressed();
        return true;
    }


    private void displayFromAsset() {

        // Menu one starts highlighted because every brand opens on its first PDF.
        menuOneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.BrandColor2));
        menuTwoBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.buritto_silver));


        String pdfFileName = "";

        // brandID is compared case-insensitively with numeric IDs and brand names. 12163 shows
        // only the menu row, 12169 also shows the page row, 12164 gets a single PDF, the listed
        // names get no menu, and any other value falls back to bayaz_catering.pdf.
        if (brandID.equalsIgnoreCase("12163")) {
            menuOneBtn.setText(getText(R.string.Silver).toString());
            menuTwoBtn.setText(getText(R.string.Gold).toString());

            menuBtns.setVisibility(View.VISIBLE);
            menuPageBtns.setVisibility(View.GONE);
            pdfFileName = "bayaz_cat_Silver.pdf";

        } else if (brandID.equalsIgnoreCase("12164")) {
            menuBtns.setVisibility(View.GONE);
            menuPageBtns.setVisibility(View.GONE);
            pdfFileName = "cilicia_cat.pdf";

        } else if (brandID.equalsIgnoreCase("Dot Sugar") ||
                brandID.equalsIgnoreCase("DOUH") ||
                brandID.equalsIgnoreCase("Flower Latte") ||
                brandID.equalsIgnoreCase("Huqqa")) {// no catering menu

            pdfFileName = "";

        } else if (brandID.equalsIgnoreCase("12169")) {

            menuOneBtn.setText(getText(R.string.Oriental).toString());
            menuTwoBtn.setText(getText(R.string.International).toString());
            menuBtns.setVisibility(View.VISIBLE);
            menuPageBtns.setVisibility(View.VISIBLE);
            pdfFileName = "azmi_cat_ori.pdf";
        } else if (brandID.equalsIgnoreCase("Life with Cacao") || brandID.equalsIgnoreCase("NUSERET")) {// no catering menu

            pdfFileName = "";
        }else{
            pdfFileName = "bayaz_catering.pdf";
        }


        // An empty name means no catering menu, so the viewer is hidden instead of loaded.
        if(pdfFileName.length()==0){
            pdfView.setVisibility(View.GONE);

        }else{
            LoadMenu(pdfFileName);

        }

    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        // The PDF viewer calls this on every page change, which keeps the page buttons in step
        // with scrolling.
        updateBtns(page);
    }

    public void updateBtns(int pageIndex) {
        // Pages 0, 1 and 2 highlight silver, gold and platinum in BrandColor2 and grey out the
        // other two; any later page leaves the tints as they were.
        switch (pageIndex) {
            case 0:// selected silver

                silvertbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.BrandColor2));
                goldbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.buritto_silver));
                platbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.buritto_silver));

                break;
            case 1:// selected gold

                goldbtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.BrandColor2));
                silvertbtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.buritto_silver));
                platbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.buritto_silver));

                break;
            case 2:// selected platinum

                platbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.BrandColor2));
                silvertbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.buritto_silver));
                goldbtn.setBackgroundTintList(ContextCompat.getColorStateList(BrandCatering.this, R.color.buritto_silver));
                break;
        }
    }


    public void silverBtnTapped(View view) {

        pdfView.jumpTo(0, true);
    }

    public void GoldBtnTapped(View view) {
        // Jumps only when the PDF has a second page, since indexes are zero-based.
        if (pdfView.getPageCount() > 1) {

            pdfView.jumpTo(1, true);
        }
    }


    public void PlatinumBtnTapped(View view) {
        // Jumps only when the PDF has a third page.
        if (pdfView.getPageCount() > 2) {

            pdfView.jumpTo(2, true);
        }
    }


    /**
     * For 12163 or 12169, loads that brand's first PDF; for any brand it highlights menu one and
     * then jumps to page 0.
     */
    public void MenuOneTapped(View view) {

        if (brandID.equals("12163")) {
            LoadMenu("bayaz_cat_Silver.pdf");
        } else if (brandID.equals("12169")) {
            LoadMenu("azmi_cat_ori.pdf");
        }


        menuOneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.BrandColor2));
        menuTwoBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.buritto_silver));

        silverBtnTapped(view);

    }

    /**
     * For 12163 or 12169, loads that brand's second PDF; for any brand it highlights menu two and
     * then jumps to page 0.
     */
    public void MenuTwoTapped(View view) {

        if (brandID.equals("12163")) {
            LoadMenu("bayaz_cat_Gold.pdf");
        } else if (brandID.equals("12169")) {
            LoadMenu("azmi_cat_int.pdf");

        }

        menuOneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.buritto_silver));
        menuTwoBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.BrandColor2));

        silverBtnTapped(view);
    }

    /**
     * Loads a PDF from the app assets with vertical swiping, this activity as page and load
     * listener, and a scroll handle. If building or starting the load throws, the viewer is
     * hidden.
     */
    private void LoadMenu(String pdfFileName) {

        if(pdfFileName.length()==0){
            pdfView.setVisibility(View.GONE);

        }
        try {

            pdfView.fromAsset(pdfFileName)
                    .defaultPage(pageNumber)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this.getApplicationContext()))
                    .load();

        } catch (Exception e) {
            pdfView.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    public void OpenDialer(View view) {

        // DialNumber is called statically here and gets the number exactly as displayed, spaces
        // included.
        CommonFunctions.DialNumber(this, callnumberTV.getText().toString());
    }

    public void OpenEmail(View view) {

        new CommonFunctions().SendEmail(this, getText(R.string.app_name).toString(), getText(R.string.sendemail).toString(), emailtv.getText().toString());
    }

    @Override
    public void loadComplete(int nbPages) {

    }
}
