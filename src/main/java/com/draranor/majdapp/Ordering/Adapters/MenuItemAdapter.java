/*
 * Binds one flat list that mixes category headers, text-only rows and full menu items, choosing
 * the kind of each row from which fields of MenuItemObject are null. Full items load their image
 * twice with Glide, once plain and once cropped with rounded corners, and only full items get a
 * click listener. A tap starts ShowMenuItemDetails for a result and sends the item as Gson JSON,
 * the shared imageLink and a view-only flag. That flag is on if either this adapter or the hosting
 * OurMenu says so, and the result comes back under OurMenu.ITEMDETAIL_ACT.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Objects.MenuItemObject;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.Ordering.ShowMenuItemDetails;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {

    /**
     * View-only flag, changed through updateViewMenuOnly.
     */
    private boolean viewMenuOnly;
    private List<MenuItemObject> menuItemsList;
    /**
     * Must be an OurMenu activity, because the click handler casts it to both Activity and
     * OurMenu.
     */
    private Context activity;
    /**
     * Passed unchanged to the details screen as the imageLink extra.
     */
    private String imageLink;


    /**
     * The flag is read in the click handler, not during binding, so a change applies to rows
     * already on screen without a rebind.
     */
    public void updateViewMenuOnly(boolean viewMenuOnly) {
        this.viewMenuOnly = viewMenuOnly;
    }

    public MenuItemAdapter(List<MenuItemObject> menuItemsList, String imageLink, Context activity) {
        this.menuItemsList = menuItemsList;
        this.activity = activity;
        this.imageLink = imageLink;
    }

    @NonNull
    @Override
    public MenuItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.menu_item_layout, parent, false);

        return new MenuItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemAdapter.ViewHolder holder, final int position) {
        // Visibility set below is never reset to defaults, so this call and the per-position view
        // type keep a holder from being reused for a different kind of row.
        holder.setIsRecyclable(false);
        MenuItemObject item = menuItemsList.get(position);


        // No ItemDetails means a category header, and only CatName is shown; this branch also wins
        // when both fields are null.
        if (item.ItemDetails == null) {
            holder.itemDetailsLayout.setVisibility(View.GONE);
            holder.catNameTV.setVisibility(View.VISIBLE);
            holder.catNameTV.setText(item.CatName);
        } else if (item.CatName == null) {
            holder.catNameTV.setVisibility(View.GONE);
            holder.itemDetailsLayout.setVisibility(View.VISIBLE);
            holder.itemNameTV.setText(item.ItemDetails);

            holder.itemDetailsTV.setVisibility(View.GONE);
            holder.itemPriceTV.setVisibility(View.GONE);

        } else {
            holder.catNameTV.setVisibility(View.GONE);
            holder.itemDetailsLayout.setVisibility(View.VISIBLE);
            holder.itemNameTV.setText(item.ItemName);
            holder.itemDetailsTV.setText(item.ItemDetails);
            holder.itemPriceTV.setText(item.ItemPrice);

            // An ItemImage ending in "/" hides the plain image view and leaves the rounded view as
            // laid out; ItemImage must be non-null here.
            if (item.ItemImage.endsWith("/"))
                holder.itemImageIV.setVisibility(View.GONE);
            else {
                try {
                    RequestOptions fullTransformOptions = new RequestOptions()
                            .placeholder(R.drawable.ic_logo_primary)
                            .error(R.drawable.ic_logo_primary);
                    GlideApp.with(activity)
                            .load(item.ItemImage)
                            .apply(fullTransformOptions)
                            .centerInside()
                            .into(holder.itemImageIV);

                    // Centre-crop runs before the 20-pixel corner rounding, so the corners are cut
                    // from the image after it has been cropped.
                    RequestOptions ItemImgTransformOptions = new RequestOptions()
                            .placeholder(R.drawable.ic_logo_primary)
                            .transform(new CenterCrop(), new RoundedCorners(20))
                            .error(R.drawable.ic_logo_primary);


                    // The same image is also loaded into the rounded view, cropped with rounded
                    // corners.
                    GlideApp.with(activity)
                            .load(item.ItemImage)
                            .apply(ItemImgTransformOptions)
                            .into(holder.itemImageIVRound);
                } catch (Exception er) {
                }
            }



        // This listener is set inside the full-item branch, so headers and text-only rows are not
        // clickable.
        holder._cardView.setOnClickListener((View v) -> {
            // The item goes over as Gson JSON, the view-only extra ORs this adapter's flag with
            // OurMenu's public viewMenuOnly, and the result returns under OurMenu.ITEMDETAIL_ACT.
            Gson gson = new Gson();

            Log.e("ViewOnlyu--", viewMenuOnly+" ");

            ((Activity) activity).startActivityForResult(new Intent(activity, ShowMenuItemDetails.class)
                            .putExtra("imageLink", imageLink)
                            .putExtra("mObject", gson.toJson(item))
                            .putExtra("viewMenuOnly", viewMenuOnly || ((OurMenu) activity).viewMenuOnly)
                    , OurMenu.ITEMDETAIL_ACT);
        });
}


    }

    @Override
    public int getItemCount() {
        return menuItemsList.size();
    }

    /**
     * Each position gets its own view type, so a holder stays with the row it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // The ViewHolder class that holds our ui elements
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView catNameTV;
        RelativeLayout itemDetailsLayout;
        ImageView itemImageIV, itemImageIVRound;
        TextView itemNameTV, itemPriceTV, itemDetailsTV;
        CardView _cardView;


        /**
         * Both image views are looked up here, but only full items fill them, through the two
         * Glide loads.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            catNameTV = itemView.findViewById(R.id.catNameTV);
            itemDetailsLayout = itemView.findViewById(R.id.itemDetailsLayout);
            itemImageIV = itemView.findViewById(R.id.itemImageIV);
            itemImageIVRound = itemView.findViewById(R.id.itemImageIVRound);
            itemNameTV = itemView.findViewById(R.id.itemNameTV);
            itemPriceTV = itemView.findViewById(R.id.itemPriceTV);
            itemDetailsTV = itemView.findViewById(R.id.itemDetailsTV);
            _cardView = itemView.findViewById(R.id.menuItem_card);


        }


    }
}
