/*
 * Renders the menu's category labels, each with a name and an optional image, and turns a tap into
 * a scroll of the OurMenu item list. The category's position in this list is handed to
 * OurMenu.scrollItemsRVToPosition, which decides where the item list lands. There is no click
 * throttling here, so repeated taps repeat the scroll.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class MenuCategoryAdapter extends RecyclerView.Adapter<MenuCategoryAdapter.ViewHolder> {

    private List<MenuObject.ProductCategoriesObject> categoriesList;
    /**
     * Context used only for the Glide loads.
     */
    private Context activity;
    /**
     * Host screen that receives the scroll request; it is held apart from the Context.
     */
    private OurMenu ourMenu;

    public MenuCategoryAdapter(List<MenuObject.ProductCategoriesObject> categoriesList, Context activity, OurMenu ourMenu) {
        this.categoriesList = categoriesList;
        this.activity = activity;
        this.ourMenu = ourMenu;
    }

    @NonNull
    @Override
    public MenuCategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.category_label_layout, parent, false);

        return new MenuCategoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuCategoryAdapter.ViewHolder holder, final int position) {
        MenuObject.ProductCategoriesObject category = categoriesList.get(position);
        holder.categoryName.setText(category.Name);

        // An Image value ending in "/" means there is no image file, so the view is removed with
        // GONE instead of being loaded. Image must not be null, or endsWith throws.
        if (category.Image.endsWith("/"))
            holder.categoryIV.setVisibility(View.GONE);
        else {
            try {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_logo_primary)
                        .error(R.drawable.ic_logo_primary);
                GlideApp.with(activity)
                        .load(category.Image)
                        .apply(options)
                        .centerInside()
                        .into(holder.categoryIV);
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        holder._cardView.setOnClickListener((View v) -> {
            // Passes this row's position, as captured when it was bound, unchanged to the host.
            ourMenu.scrollItemsRVToPosition(position);
        });


    }

    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    /**
     * Each position gets its own view type, so a holder that hid its image stays with that same
     * category.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // The ViewHolder class that holds our ui elements
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        ImageView categoryIV;
        CardView _cardView;


        public ViewHolder(View itemView) {
            super(itemView);

            categoryName = itemView.findViewById(R.id.categoryTV);
            categoryIV = itemView.findViewById(R.id.categoryIV);
            _cardView = itemView.findViewById(R.id.categoryCard);
        }


    }
}
