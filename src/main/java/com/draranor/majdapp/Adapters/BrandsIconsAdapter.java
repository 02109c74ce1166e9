/*
 * Adapter for a row of brand icons in which one row is highlighted light grey. The first row is
 * highlighted until the user picks another. A tap on a brand that has promotions passes its
 * promotion list to the listener, records the position and redraws every row so only the new one
 * stays highlighted. The listener is held in a static field, so the last one set applies to all
 * instances.
 */
package com.draranor.majdapp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.majdapp.Model.OurBrand;
import com.draranor.majdapp.Model.PromotionSlider_Object;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class BrandsIconsAdapter extends RecyclerView.Adapter<BrandsIconsAdapter.ViewHolder> {
    /**
     * -1 means nothing has been picked yet. In that state position 0 is drawn as selected.
     */
    int selectedPosition = -1;
    private List<OurBrand> ourBrands;
    private Context context;

    /**
     * Static, so it is shared by every instance of this adapter rather than owned by one list.
     */
    private static OnItemClickListener mOnItemClickLister;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickLister) {
        BrandsIconsAdapter.mOnItemClickLister = mOnItemClickLister;
    }

    public BrandsIconsAdapter(List<OurBrand> ourBrands, Context context) {
        this.ourBrands = ourBrands;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ourbrands_icons_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (selectedPosition == -1 && position == 0) {
            holder.brandIconBg.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        } else if (selectedPosition == position) {
            holder.brandIconBg.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        } else {
            holder.brandIconBg.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        }
        /* Set Images and Action for Banners Starts*/
        final OurBrand ourBrand = ourBrands.get(position);
        // Spaces in the image URL are encoded as %20 before loading.
        String bannerURL = ourBrand.getBrandImage().replaceAll(" ", "%20");
        try {
            // A progress drawable shows while loading and ic_loading on failure.
            // DiskCacheStrategy.ALL caches both the original and the resized image.
            RequestOptions requestOptions =
                    new RequestOptions().placeholder(R.drawable.progress_animation).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ic_loading);
            GlideApp.with(context).load(bannerURL)
                    .apply(requestOptions).into(holder.bannerImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Set Images and Action for Banners Ends*/

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brands with an empty promotion list ignore taps, with no callback and no
                // highlight change.
                if (ourBrand.getPromotionList().size() > 0) {
                    mOnItemClickLister.onItemClicked(ourBrand.getPromotionList());
                    selectedPosition = position;
                    // A full redraw is needed because the previously highlighted row must turn
                    // transparent. For example, with nothing picked, tapping row 3 sets
                    // selectedPosition to 3, and row 0 then falls into the transparent branch.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ourBrands.size();
    }

    public interface OnItemClickListener {
        void onItemClicked(List<PromotionSlider_Object> promotionListResponse);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerImage;
        RelativeLayout brandIconBg;

        public ViewHolder(View itemView) {
            super(itemView);
            brandIconBg = (RelativeLayout) itemView.findViewById(R.id.brandIconBg);
            bannerImage = (ImageView) itemView.findViewById(R.id.brandLogo);
        }
    }
}
