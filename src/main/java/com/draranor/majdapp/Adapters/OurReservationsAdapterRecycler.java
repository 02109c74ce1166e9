/*
 * Adapter that lists reservation brands using the same row layout as the brands list. A tap opens
 * one of two screens, chosen by the two flags fixed at construction, and passes the entry
 * serialized to JSON under "selectedBrand" with its name under "title". Catering and contact-us
 * both open BrandCatering, contact-us adding an is_contactUs extra. Otherwise
 * BrandCateringActivity opens.
 */
package com.draranor.majdapp.Adapters;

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
import com.draranor.majdapp.Activities.BrandCatering;
import com.draranor.majdapp.Activities.BrandCateringActivity;
import com.draranor.majdapp.Model.ReservationsObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class OurReservationsAdapterRecycler extends RecyclerView.Adapter<OurReservationsAdapterRecycler.ViewHolder> {

    /**
     * Set once per adapter, so every row in a list takes the same route when tapped.
     */
    boolean is_catering, is_contactUs;
    private List<ReservationsObject> ourBrands;
    private Context context;


    public OurReservationsAdapterRecycler(List<ReservationsObject> ourBrands, boolean is_catering, boolean is_contactUs, Context context) {
        this.ourBrands = ourBrands;
        this.context = context;
        this.is_catering = is_catering;
        this.is_contactUs = is_contactUs;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the brands row layout, so the view ids in ViewHolder match that layout.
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
        final ReservationsObject ourBrand = ourBrands.get(position);
        holder.bannerText.setText(ourBrand.brandName);
        // Spaces in the image URL are encoded as %20 before loading.
        String bannerURL = ourBrand.brandimg.replaceAll(" ", "%20");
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
        holder._cardView.setOnClickListener(view -> {
            // is_catering is tested first, so if both flags are true the catering route wins and
            // no is_contactUs extra is sent.
            if (is_catering) {
                context.startActivity(new Intent(context, BrandCatering.class)
                                .putExtra("selectedBrand", new Gson().toJson(ourBrand))
                                .putExtra("title", ourBrand.brandName)
                );
            } else if (is_contactUs) {
                context.startActivity(new Intent(context, BrandCatering.class)
                        .putExtra("selectedBrand", new Gson().toJson(ourBrand))
                        .putExtra("title", ourBrand.brandName)
                        .putExtra("is_contactUs", is_contactUs)
                );
            } else {
                // With both flags false, the entry opens BrandCateringActivity instead of
                // BrandCatering, with the same two extras.
                context.startActivity(new Intent(context, BrandCateringActivity.class)
                        .putExtra("selectedBrand", new Gson().toJson(ourBrand))
                        .putExtra("title", ourBrand.brandName)
                );
            }
        });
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
