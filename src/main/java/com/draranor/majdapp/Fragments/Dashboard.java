/*
 * Builds the home tab from the stored profile and the server's app settings. onCreateView fills
 * the member header from prefs_235 and wires each entry button. It attaches the still-empty brand
 * list to the logo strip, then asks for the location and starts the settings request. On success
 * the reservation brands, contact email and hotline are saved to prefs_235, the brand list is
 * refilled in place, and the first brand's promotions are drawn. OpenReservationVC will not open
 * until that save has happened. The bell's dot is refreshed from the local notification table on
 * resume and whenever the fragment is shown again.
 */
package com.draranor.majdapp.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.majdapp.Activities.BrandsPromotions;
import com.draranor.majdapp.Activities.OurBrands;
import com.draranor.majdapp.Activities.ReservationVC;
import com.draranor.majdapp.Adapters.BrandsIconsAdapter;
import com.draranor.majdapp.Model.OurBrand;
import com.draranor.majdapp.Model.PromotionSlider_Object;
import com.draranor.majdapp.Ordering.OrderingBNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.GlideApp;
import com.draranor.majdapp.app.AppController;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.ankit.gpslibrary.MyTracker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

/**
 * The overview tab: the member's name and card (details shown or hidden), the notifications bell,
 * the brand-logo strip with each brand's promotions, and the entries to the brand, promotion,
 * reservation, catering, contact-us and ordering screens. On open it loads the app settings that
 * the reservation and contact-us screens read from prefs_235.
 */
public class Dashboard extends Fragment {

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult reacts only to
     * this value.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;

    /**
     * Starts false; each tap on the toggle passes its negation to ShowAccountDetails, so taps
     * alternate between expanding and collapsing.
     */
    public boolean accountDetailsVisible = false;
    /**
     * UpdateBell returns early while this is still null, that is, before onCreateView has looked
     * it up.
     */
    public View alertDot;
    public ImageView notification_icon;

    TextView memberNameTV, cardNumberTV, cardTierTV, toggleDetailsTV;
    LinearLayout accountDetailsLayout, promotionsLayout;
    RecyclerView brandsIconsRV;
    SharedPreferences sp;
    /**
     * ShowBrands refills this same list object and then notifies the strip's adapter, which was
     * constructed with it.
     */
    List<OurBrand> ourBrandList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_dashboard_layout, container, false);
        // prefs_235 holds the member profile and the settings saved by LoadAppSettings; a missing
        // key shows as blank (name) or "-" (card number, tier).
        sp = getActivity().getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        alertDot = view.findViewById(R.id.home_alertDot);
        notification_icon = view.findViewById(R.id.home_notification_icon);
        memberNameTV = view.findViewById(R.id.home_memberNameTV);
        cardNumberTV = view.findViewById(R.id.home_cardNumberTV);
        cardTierTV = view.findViewById(R.id.home_cardTierTV);
        toggleDetailsTV = view.findViewById(R.id.home_toggleDetailsTV);
        accountDetailsLayout = view.findViewById(R.id.home_accountDetailsLayout);
        promotionsLayout = view.findViewById(R.id.home_promotionsLayout);
        brandsIconsRV = view.findViewById(R.id.home_brandsIconsRV);

        // With no FullName stored, the header reads the welcome text followed by a single space.
        memberNameTV.setText(getText(R.string.home_welcome) + " " + sp.getString("FullName", ""));
        cardNumberTV.setText(getText(R.string.home_card_number) + ": " + sp.getString("CardNumber", "-"));
        cardTierTV.setText(getText(R.string.home_card_tier) + ": " + sp.getString("cardType", "-"));
        // The first tap passes true and expands the details; the next passes false and collapses
        // them.
        toggleDetailsTV.setOnClickListener(v -> ShowAccountDetails(!accountDetailsVisible));

        // The bell selects the notifications tab, so the activity's tab switch runs as for a tap.
        view.findViewById(R.id.home_bellLayout).setOnClickListener(v ->
                ((BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_Notfications));

        view.findViewById(R.id.home_ourBrandsBtn).setOnClickListener(v -> startActivity(new Intent(getActivity(), OurBrands.class)));
        view.findViewById(R.id.home_promotionsBtn).setOnClickListener(v -> startActivity(new Intent(getActivity(), BrandsPromotions.class)));
        // Reservations, catering and contact-us open the same screen, told apart by the flag pairs
        // (false,false), (true,false) and (false,true).
        view.findViewById(R.id.home_reservationsBtn).setOnClickListener(v -> OpenReservationVC(getActivity(), false, false));
        view.findViewById(R.id.home_cateringBtn).setOnClickListener(v -> OpenReservationVC(getActivity(), true, false));
        view.findViewById(R.id.home_contactusBtn).setOnClickListener(v -> OpenReservationVC(getActivity(), false, true));
        view.findViewById(R.id.home_orderingBtn).setOnClickListener(v -> startActivity(new Intent(getActivity(), OrderingBNavigationActivity.class)));

        brandsIconsRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        BrandsIconsAdapter brandsIconsAdapter = new BrandsIconsAdapter(ourBrandList, getActivity());
        // Tapping a brand logo hands that brand's promotion list to ShowPromotions, which redraws
        // the area below the strip.
        brandsIconsAdapter.setOnItemClickListener(this::ShowPromotions);
        brandsIconsRV.setAdapter(brandsIconsAdapter);

        // The settings request does not wait for the location, so both start each time the view is
        // created.
        GetLocation();
        LoadAppSettings();
        return view;
    }

    /**
     * ReservationVC reads the brand list from prefs_235 "externalSurveyLinkString" and needs extras,
     * so it opens only once the app settings have been stored.
     */
    static void OpenReservationVC(Activity activity, boolean isCatering, boolean isContactUs) {
        // Only the success path of LoadAppSettings writes this key, and SignOut clears it. Its
        // presence therefore means settings have arrived since the last sign-out.
        if (!activity.getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE).contains("externalSurveyLinkString")) {
            Toast.makeText(activity, activity.getText(R.string.errorTryAgain), Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(new Intent(activity, ReservationVC.class)
                .putExtra("is_catering", isCatering).putExtra("is_contactUs", isContactUs));
    }

    /**
     * Keeps the flag, the details' visibility and the toggle label in step; GONE rather than
     * INVISIBLE, so the collapsed details take no space.
     */
    void ShowAccountDetails(boolean visible) {
        accountDetailsVisible = visible;
        accountDetailsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleDetailsTV.setText(visible ? R.string.home_hide_details : R.string.home_show_details);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, so the dot reflects notification rows stored while
        // it was away.
        UpdateBell();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back from the notifications tab: the rows it showed are viewed now.
        if (!hidden)
            UpdateBell();
    }

    void UpdateBell() {
        // Covers calls before the view exists or after the fragment has left its activity.
        if (alertDot == null || getActivity() == null)
            return;
        // Asks DBHelper for the number of rows matching viewed = 0. One or more turns on the dot
        // and the highlighted bell; zero hides the dot and shows the platform reminder icon.
        boolean unread = new DBHelper(getActivity().getApplicationContext()).numberOfRows("viewed = 0") > 0;
        alertDot.setVisibility(unread ? View.VISIBLE : View.GONE);
        if (unread)
            notification_icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bell_notification));
        else
            notification_icon.setImageResource(android.R.drawable.ic_popup_reminder);
    }

    /**
     * Shows the promotions of the tapped brand below the logo strip.
     */
    void ShowPromotions(List<PromotionSlider_Object> promotionList) {
        // A brand tap can arrive after the fragment has detached; nothing is drawn then.
        if (getActivity() == null)
            return;
        // Rows from the previously shown brand are removed first, so each call replaces them
        // rather than appending; an empty list leaves the area blank.
        promotionsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The animation shows while an image loads, and ic_loading replaces one that fails.
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.progress_animation).error(R.drawable.ic_loading);
        for (PromotionSlider_Object promotion : promotionList) {
            View row = inflater.inflate(R.layout.home_promotion_row, promotionsLayout, false);
            ((TextView) row.findViewById(R.id.home_promoTitle)).setText(promotion.getTitle());
            try {
                // Spaces are percent-encoded, so "a b.jpg" becomes "a%20b.jpg". Any exception,
                // such as a null image, is logged, and the row keeps its title without a picture.
                GlideApp.with(getActivity()).load(promotion.getImage().replaceAll(" ", "%20"))
                        .apply(requestOptions).into((ImageView) row.findViewById(R.id.home_promoImage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The row is added whether or not its image load could start.
            promotionsLayout.addView(row);
        }
    }

    void GetLocation() {
        // Without the permission, the system prompt is shown and the method stops;
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION);
            return;
        }
        MyTracker tracker = new MyTracker(getActivity());
        // 0,0 means the tracker has no position; the stored one (if any) is kept.
        if (tracker.getLatitude() != 0 || tracker.getLongitude() != 0) {
            // Both coordinates are stored as decimal text under "lat" and "lng" in prefs_235.
            sp.edit().putString("lat", String.valueOf(tracker.getLatitude()))
                    .putString("lng", String.valueOf(tracker.getLongitude())).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this fragment's request code retries. A denial or an empty result, as
        // when the prompt is dismissed, leaves the stored position unchanged.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && getActivity() != null) {
            GetLocation();
        }
    }

    void LoadAppSettings() {
        final Context appContext = getActivity().getApplicationContext();
        // The language chosen in settings lives in the default preferences, not prefs_235; it
        // defaults to "en" and is sent so the settings come back in that language.
        String local = PreferenceManager.getDefaultSharedPreferences(appContext).getString("Locale", "en");
        String url = Config.getURL(appContext) + "opname=getappsettings&local=" + local;
        Log.e("AppSettings_URL ", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // Any Response other than "Done" only logs Value; settings saved earlier stay
                    // in place.
                    if (!"Done".equals(jo.getString("Response"))) {
                        Log.e("AppSettings ", jo.optString("Value"));
                        return;
                    }
                    JSONObject value = jo.getJSONObject("Value");
                    // The three values are read before apply runs. A missing ReservationBrands,
                    // ContactEmail or Hotline throws first, so nothing is saved and
                    // OpenReservationVC keeps refusing.
                    sp.edit().putString("externalSurveyLinkString", value.getJSONArray("ReservationBrands").toString())
                            .putString("contactus_email", value.getString("ContactEmail"))
                            .putString("contactus_hotline", value.getString("Hotline"))
                            .apply();
                    // Brands is optional; without it the logo strip keeps its current list.
                    if (value.has("Brands"))
                        ShowBrands(value.getJSONArray("Brands"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // getText needs the fragment to be attached, hence the check before the toast.
                if (getActivity() != null)
                    Toast.makeText(appContext, getText(R.string.home_settings_error), Toast.LENGTH_SHORT).show();
            }
        });
        // The maximum retry count is zero, so each settings request is sent once and any failure
        // goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Fills the logo strip; the first brand is the highlighted one, so its promotions show first.
     */
    void ShowBrands(JSONArray brands) throws JSONException {
        // Cleared first, so a second load replaces the brands instead of duplicating them.
        ourBrandList.clear();
        for (int i = 0; i < brands.length(); i++) {
            JSONObject brand = brands.getJSONObject(i);
            // Only ID, Img and Name come from the response. Branches are set to the empty array
            // "[]", the branch count to "0" and the content to the empty object "{}", so readers
            // of those fields find nothing.
            OurBrand ourBrand = new OurBrand(brand.getString("ID"), brand.getString("Img"), "[]", brand.getString("Name"),
                    "0", "", "", "", "", "", "", "", "", "{}");
            List<PromotionSlider_Object> promotionList = new ArrayList<>();
            // Promotions must be present on every brand, or the JSONException ends the loop and is
            // logged in LoadAppSettings; Url is optional and defaults to "".
            JSONArray promotions = brand.getJSONArray("Promotions");
            for (int j = 0; j < promotions.length(); j++) {
                JSONObject promotion = promotions.getJSONObject(j);
                promotionList.add(new PromotionSlider_Object(promotion.getString("Title"),
                        promotion.getString("Image"), promotion.optString("Url", "")));
            }
            ourBrand.setPromotionList(promotionList);
            ourBrandList.add(ourBrand);
        }
        // The adapter is notified only after the whole list is rebuilt.
        if (brandsIconsRV.getAdapter() != null)
            brandsIconsRV.getAdapter().notifyDataSetChanged();
        // With brands A and B returned, A's promotions are drawn at once, without waiting for a
        // tap.
        if (!ourBrandList.isEmpty())
            ShowPromotions(ourBrandList.get(0).getPromotionList());
    }
}
