/*
 * Binds each order line to a card row showing the quantity with an "x", the name, the line's net
 * price with the currency label, every chosen add-on across all modifiers joined by commas, and
 * the note. The add-on and note rows collapse when there is nothing to show. A tap on a card calls
 * back into CheckoutActivity only when the adapter is editable and its Context is that activity.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.R;

import java.util.List;

/**
 * Shows the lines of a cart or of a placed order: quantity, name, note, add-ons and line price.
 * At checkout a tap on a line opens the item editor; the read-only form (order details) has no tap.
 */
public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.ViewHolder> {

    private List<OrderObject.ProductsObject> orderItemsList;
    private Context activity;
    private boolean readOnly;

    /**
     * Checkout's form is always editable and passes the activity as the Context.
     */
    public OrderItemAdapter(List<OrderObject.ProductsObject> orderItemsList, CheckoutActivity activity) {
        this(orderItemsList, activity, false);
    }

    /**
     * With readOnly true every card stays unclickable, whatever the Context is.
     */
    public OrderItemAdapter(List<OrderObject.ProductsObject> orderItemsList, Context activity, boolean readOnly) {
        this.orderItemsList = orderItemsList;
        this.activity = activity;
        this.readOnly = readOnly;
    }

    @NonNull
    @Override
    public OrderItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.order_item_row_layout, parent, false);
        return new OrderItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderItemAdapter.ViewHolder holder, final int position) {
        OrderObject.ProductsObject item = orderItemsList.get(position);

        holder.itemQuantityTV.setText(item.Quantity + " x");
        holder.itemNameTV.setText(item.Name);
        holder.itemPriceTV.setText(item.NetPrice + " " + activity.getText(R.string.SAR));

        // Walks every modifier and its items, skipping modifiers whose item list is null, and puts
        // ", " after each name.
        String addOns = "";
        if (item.modifiers != null) {
            for (OrderObject.ModifiersObject modifier : item.modifiers) {
                if (modifier.modifierItems == null)
                    continue;
                for (OrderObject.ItemsObject addOn : modifier.modifierItems) {
                    addOns += addOn.Name + ", ";
                }
            }
        }
        if (addOns.length() > 0) {
            holder.itemAddOnsTV.setVisibility(View.VISIBLE);
            // Only the last separator is cut: items "Cheese" and "Sauce" build "Cheese, Sauce, ",
            // which shows as "Cheese, Sauce".
            holder.itemAddOnsTV.setText(addOns.replaceAll(", $", ""));
        } else {
            holder.itemAddOnsTV.setVisibility(View.GONE);
        }

        // A note that is null, blank or exactly "-" counts as no note and hides the row.
        if (item.Note != null && item.Note.trim().length() > 0 && !item.Note.equals("-")) {
            holder.itemNoteTV.setVisibility(View.VISIBLE);
            holder.itemNoteTV.setText(item.Note);
        } else {
            holder.itemNoteTV.setVisibility(View.GONE);
        }

        if (!readOnly && activity instanceof CheckoutActivity) {
            // The position is read at tap time, not at bind time, so the editor gets the row's
            // current place even after the list has changed.
            holder.orderItemCard.setOnClickListener(v -> ((CheckoutActivity) activity).OpenItemEditor(holder.getAdapterPosition()));
        } else {
            // Rows are recycled, so the listener and the clickable state have to be cleared here.
            holder.orderItemCard.setOnClickListener(null);
            holder.orderItemCard.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return orderItemsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemQuantityTV, itemNameTV, itemAddOnsTV, itemNoteTV, itemPriceTV;
        CardView orderItemCard;

        public ViewHolder(View itemView) {
            super(itemView);
            orderItemCard = itemView.findViewById(R.id.orderItemCard);
            itemQuantityTV = itemView.findViewById(R.id.orderItemQuantityTV);
            itemNameTV = itemView.findViewById(R.id.orderItemNameTV);
            itemAddOnsTV = itemView.findViewById(R.id.orderItemAddOnsTV);
            itemNoteTV = itemView.findViewById(R.id.orderItemNoteTV);
            itemPriceTV = itemView.findViewById(R.id.orderItemPriceTV);
        }
    }
}
