/*
 * Binds a list of Promotion items to promotion_list_row rows. The list and context are kept from
 * the constructor. onBindViewHolder reads the item at the bound position, sets two texts and
 * starts a Glide load into the row's image view. getItemCount reports the list's current size, so
 * changes to that list appear only after the adapter is notified.
 */
package com.draranor.majdapp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.draranor.majdapp.Model.Promotion;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

/**
 * Partner offers: the partner's name, its offer and the offer's image.
 */
public class PromotionsAdapterRecycler extends RecyclerView.Adapter<PromotionsAdapterRecycler.ViewHolder> {

    private List<Promotion> promotions;
    /**
     * Passed to GlideApp.with, which ties each image load to this context's lifecycle.
     */
    private Context context;

    public PromotionsAdapterRecycler(List<Promotion> promotions, Context context) {
        this.promotions = promotions;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Promotion promotion = promotions.get(position);
        holder.partnerNameTV.setText(promotion.getPartnerName());
        holder.partnerOfferTV.setText(promotion.getPartnerOffer());
        // If getPromotionImg returns null, replaceAll throws and the catch only logs it, so no new
        // load starts for that row.
        try {
            RequestOptions requestOptions =
                    new RequestOptions().placeholder(R.drawable.progress_animation).error(R.drawable.ic_logo_primary);
            // Spaces are escaped as %20, so "summer offer.png" loads as "summer%20offer.png".
            GlideApp.with(context).load(promotion.getPromotionImg().replaceAll(" ", "%20"))
                    .apply(requestOptions).into(holder.promotionImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    /**
     * Looks up the three row views once per inflated row, so binding a recycled row does no
     * further searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView partnerNameTV, partnerOfferTV;
        ImageView promotionImg;

        public ViewHolder(View itemView) {
            super(itemView);
            partnerNameTV = itemView.findViewById(R.id.partnerNameTV);
            partnerOfferTV = itemView.findViewById(R.id.partnerOfferTV);
            promotionImg = itemView.findViewById(R.id.promotionImgIV);
        }
    }
}
