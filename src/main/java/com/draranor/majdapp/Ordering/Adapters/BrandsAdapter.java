/*
 * Shows brand logos loaded with Glide and opens the menu screen for a brand when its card is
 * tapped. The tapped brand is serialized to JSON with Gson and passed along with its name, so the
 * menu screen receives the whole brand record rather than an id. One click timestamp, shared by
 * all cards, drops rapid repeat taps.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.ViewHolder> {

    private List<BrandsObject.BrandsValue> brandsList;
    /**
     * Used for Glide and to start the menu activity; it need not be an Activity, because the
     * launch sets the new-task flag.
     */
    private Context activity;
    /**
     * Shared by every row, so a tap on any card within 1000 ms of the last accepted tap is
     * ignored.
     */
    private long mLastClickTime = 0;

    public BrandsAdapter(List<BrandsObject.BrandsValue> brandsList, Context activity) {
        this.brandsList = brandsList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public BrandsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.ourbrands_list_row, parent, false);

        return new BrandsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BrandsAdapter.ViewHolder holder, final int position) {
        final BrandsObject.BrandsValue brand = brandsList.get(position);

        try {
            // The app logo shows while the image loads and again if the load fails.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_logo_primary)
                    .error(R.drawable.ic_logo_primary);
            GlideApp.with(activity)
                    .load(brand.Img)
                    .apply(options)
                    .centerInside()
                    .into(holder.brandImage);
        } catch (Exception er) {
            er.printStackTrace();
        }


        holder._cardView.setOnClickListener((View v) -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent go = new Intent(activity.getApplicationContext(), OurMenu.class);
            // The brand goes over as Gson JSON under mObject, and its name is also sent on its own
            // under selectedBrandName.
            go.putExtra("mObject", new Gson().toJson(brand));
            go.putExtra("selectedBrandName", brand.Name);
            // FLAG_ACTIVITY_NEW_TASK is what lets startActivity run from a non-Activity Context;
            // without it that call throws.
            go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(go);
        });

    }

    @Override
    public int getItemCount() {
        return brandsList.size();
    }

    /**
     * Each position gets its own view type, so holders are never shared between rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // The ViewHolder class that holds our ui elements
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView brandImage;
        CardView _cardView;


        public ViewHolder(View itemView) {
            super(itemView);

            brandImage = itemView.findViewById(R.id.brandImgIV);
            _cardView = itemView.findViewById(R.id._cardView);
        }


    }
}
