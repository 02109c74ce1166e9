/*
 * Adapter that lists brands by name and image. Tapping a card opens BrandDetailVC with that brand
 * serialized to JSON under "selectedBrand". The list and context are fixed at construction and
 * each bind reads one OurBrand by position.
 */
package com.draranor.majdapp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Activities.BrandDetailVC;
import com.draranor.majdapp.Model.OurBrand;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class OurBrandsAdapterRecycler extends RecyclerView.Adapter<OurBrandsAdapterRecycler.ViewHolder> {
    double lat, lng;
    private List<OurBrand> ourBrands;
    private Context context;
    Activity act;


    /**
     * lat and lng are stored as given and appear only in the debug log written while binding.
     */
    public OurBrandsAdapterRecycler(List<OurBrand> ourBrands, Context context, double lat, double lng) {
        this.ourBrands = ourBrands;
        this.context = context;
        this.lat = lat;
        this.lng = lng;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ourbrands_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        /* Set Default Information Start */
        final OurBrand ourBrand = ourBrands.get(position);
        holder.bannerText.setText(ourBrand.getBrandName());
        // Spaces in the image URL are encoded as %20 before loading, with a placeholder while
        // loading and the primary logo on error.
        String bannerURL = ourBrand.getBrandImage().replaceAll(" ", "%20");
        Log.d("bannerimg : ", bannerURL);
        try {
            RequestOptions requestOptions =
                    new RequestOptions().placeholder(R.drawable.progress_animation).error(R.drawable.ic_logo_primary);
            GlideApp.with(context).load(bannerURL)
                    .apply(requestOptions).into(holder.bannerImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Set Default Information Ends */

        Log.d("branchesJSON : ", ourBrand.getBranchesJSON() + "&lat=" + lat + "&log=" + lng);
        // The brand travels as a JSON string built by Gson, so OurBrand needs no Parcelable
        // support. The receiving screen has to parse that string back.
        holder._cardView.setOnClickListener(view -> context.startActivity(new Intent(context, BrandDetailVC.class)
                        .putExtra("selectedBrand", new Gson().toJson(ourBrand))
        ));


    }


    @Override
    public int getItemCount() {

        return ourBrands.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView _cardView;
        TextView bannerText;
        ImageView bannerImage;

        public ViewHolder(View itemView) {
            super(itemView);
            _cardView = (CardView) itemView.findViewById(R.id._cardView);
            bannerText = (TextView) itemView.findViewById(R.id.brandNameTV);
            bannerImage = (ImageView) itemView.findViewById(R.id.brandImgIV);
        }
    }
}
