/*
 * Binds past orders into cards that show the products, a relative date, the net price, the id, a
 * status label with its colour and the brand logo. The order's status code string picks both the
 * label text and the colour of the status bar. When a card is tapped, that same label is sent to
 * OrderDetails together with the order JSON, the id and the code. The details screen is started
 * for a result with request code 2000, and one shared timestamp throttles taps across all cards.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Objects.OrderHistoryObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.Ordering.OrderDetails;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class OrderHistoryAdapater extends RecyclerView.Adapter<OrderHistoryAdapater.ViewHolder> {

    private List<OrderHistoryObject.OrderDetailsObject> ordersList;
    private Context activity;
    /**
     * Shared by every card, so a tap on any card within 1000 ms of the last accepted tap is
     * ignored.
     */
    private long mLastClickTime = 0;

    public OrderHistoryAdapater(List<OrderHistoryObject.OrderDetailsObject> ordersList, Context activity) {
        this.ordersList = ordersList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public OrderHistoryAdapater.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.order_history_card_layout, parent, false);


        return new OrderHistoryAdapater.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHistoryAdapater.ViewHolder holder, final int position) {
        // Holders are not recycled and each position has its own view type, so the colours and
        // text set here stay on this order's card.
        holder.setIsRecyclable(false);
        OrderHistoryObject.OrderDetailsObject orderObject = ordersList.get(position);
        // An entry without a nested orderObject is left unbound and keeps whatever the inflated
        // layout shows.
        if (orderObject.orderObject == null)
            return;

        String productNames = "";
        // orderDate holds epoch milliseconds as a string and becomes a relative phrase such as "5
        // minutes ago", to the nearest second; a non-numeric value makes Long.parseLong throw.
        CharSequence orderDate = DateUtils.getRelativeTimeSpanString(Long.parseLong(orderObject.orderDate), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

        // Builds a string such as "A, B, " from the product names; products must not be null.
        for (OrderObject.ProductsObject obj : orderObject.orderObject.products) {
            productNames += obj.Name + ", ";
        }

        // The brand id is the fallback title and stays only when the order has no products.
        holder.orderBrandTV.setText(orderObject.orderObject.brandID);

        // The regex strips the final ", ", so "Burger, Fries, " becomes "Burger, Fries".
        if (productNames.length() > 0)
            holder.orderBrandTV.setText(productNames.replaceAll(", $", ""));

        holder.orderDateTV.setText(orderDate);
        holder.orderCostTV.setText(orderObject.orderObject.orderNetPrice + " " + activity.getText(R.string.SAR));
        // The raw status text is set first and then replaced by the mapped label below.
        holder.orderStatusTV.setText(orderObject.orderStatus);
        holder.orderIDTV.setText(activity.getText(R.string.IDLabel) + " : " + orderObject.orderID);


        // Default label for any code outside 1 to 5, paired with the brand colour in the last
        // branch.
        String orderStatusLabel = activity.getString(R.string.processingLabel);

        // Codes are compared as strings, so "1" matches but " 1" or "01" falls to the default;
        // statusColorView is a TextView used only for its background colour.
        if (orderObject.orderStatusCode.equalsIgnoreCase("1")) {
            orderStatusLabel = activity.getString(R.string.newLable);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.newOrder));
        } else if (orderObject.orderStatusCode.equalsIgnoreCase("2")) {
            orderStatusLabel = activity.getString(R.string.inTheKitchen);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.inKitchen));
        } else if (orderObject.orderStatusCode.equalsIgnoreCase("3")) {
            orderStatusLabel = activity.getString(R.string.outForDelivery);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.outForDelivery));
        } else if (orderObject.orderStatusCode.equalsIgnoreCase("4")) {
            orderStatusLabel = activity.getString(R.string.completedLabel);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.completed));
        } else if (orderObject.orderStatusCode.equalsIgnoreCase("5")) {
            orderStatusLabel = activity.getString(R.string.cancelledLabel);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.orderCancelled));
        } else {
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.BrandColor));
        }

        holder.orderStatusTV.setText(orderStatusLabel);


        try {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_animated_loading)
                    .error(R.drawable.ic_logo_primary);
            // Spaces in the logo URL are encoded as %20 before loading; a null brandObject or
            // brandImage throws inside the try, and the catch prints the stack trace.
            GlideApp.with(activity)
                    .load(orderObject.orderObject.brandObject.brandImage.replaceAll(" ", "%20"))
                    .apply(options)
                    .centerInside()
                    .into(holder.brandImage);
        } catch (Exception er) {
            er.printStackTrace();
        }

        // This copy exists because orderStatusLabel is reassigned, and the click lambda can only
        // capture an effectively final variable.
        String finalOrderStatusLabel = orderStatusLabel;

        holder._cardView.setOnClickListener((View v) -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent go = new Intent(activity.getApplicationContext(), OrderDetails.class);
            // Only the nested orderObject is serialized, not the wrapper; the id, the label and
            // the raw code go as separate extras.
            go.putExtra("orderObj", new Gson().toJson(orderObject.orderObject));
            go.putExtra("orderID", orderObject.orderID);
            go.putExtra("orderStatus", finalOrderStatusLabel);
            go.putExtra("orderStatusCode", orderObject.orderStatusCode);
            // The cast to Activity is inside the try, so a non-Activity Context is logged instead
            // of crashing the tap.
            try {
                ((Activity) activity).startActivityForResult(go, 2000);
            } catch (Exception e) {
                Log.e("e", e.getMessage());
            }

        });


    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    /**
     * Each position gets its own view type, so holders are never shared between orders.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // The ViewHolder class that holds our ui elements
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView brandImage;
        TextView orderBrandTV, orderIDTV, orderStatusTV, orderDateTV, orderCostTV, statusColorView;
        CardView _cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            brandImage = itemView.findViewById(R.id.brandImage);
            orderBrandTV = itemView.findViewById(R.id.orderBrand);
            orderIDTV = itemView.findViewById(R.id.orderID);
            orderStatusTV = itemView.findViewById(R.id.orderStatus);
            orderDateTV = itemView.findViewById(R.id.orderDate);
            orderCostTV = itemView.findViewById(R.id.orderCost);
            statusColorView = itemView.findViewById(R.id.statusColorView);
            _cardView = itemView.findViewById(R.id.brandCard);
        }
    }
}
