/*
 * Binds a list of pickup branches into cards that show the name, the distance, the time until
 * closing and an open, closing or closed badge. Tapping a card opens a dialog. Its positive button
 * hands the chosen branch and its position back to the host screen named by className. Its neutral
 * button opens map directions to the branch's coordinates. All cards share one click timestamp, so
 * taps are throttled across the whole list rather than per card.
 */
package com.draranor.majdapp.Ordering.Adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Ordering.CheckoutActivity;
import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OurMenu;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;

import java.util.List;

public class BranchesBottomSheetAdapter extends RecyclerView.Adapter<BranchesBottomSheetAdapter.ViewHolder> {

    /**
     * Branches in display order; the index in this list is the position reported back when a
     * branch is picked.
     */
    private List<BrandsObject.BranchesValue> branchesList;
    /**
     * Used for strings, colours and the dialog, and cast to OurMenu or CheckoutActivity on
     * selection, so it has to be that host activity itself.
     */
    private Context context;
    /**
     * Elapsed-realtime milliseconds of the last accepted card tap, shared by every row.
     */
    private long mLastClickTime = 0;
    /**
     * Names the host screen and is matched case-insensitively against "OurMenu" and
     * "CheckoutActivity"; any other value makes the pickup button do nothing.
     */
    private String className = "";

    public BranchesBottomSheetAdapter(List<BrandsObject.BranchesValue> branchesList, Context context, String className) {
        this.branchesList = branchesList;
        this.context = context;
        this.className = className;
    }

    @NonNull
    @Override
    public BranchesBottomSheetAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.bottom_sheet_branches_card, parent, false);

        return new BranchesBottomSheetAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BranchesBottomSheetAdapter.ViewHolder holder, final int position) {
        BrandsObject.BranchesValue branchValue = branchesList.get(position);
        holder.branchName.setText(branchValue.Name);
        // Distance is shown as stored, followed by the localized KM-away suffix.
        holder.branchDistance.setText(branchValue.Distance + " " + context.getText(R.string.KMAway));

        // TimeLeft is read as minutes until closing, and 0 or less shows the closed text.
        if (branchValue.openingHours.today.TimeLeft <= 0) {
            holder.branchTimeLeft.setText(context.getText(R.string.branchisClosed));
        } else {

            // Under an hour is shown in minutes only, so 45 gives "closing in 45 minutes".
            if (branchValue.openingHours.today.TimeLeft < 61) {
                holder.branchTimeLeft.setText(context.getText(R.string.closingin) + " " + branchValue.openingHours.today.TimeLeft + " " + context.getText(R.string.minutes));
            } else {
                // From 61 up, the value splits into hours and leftover minutes, and a count above
                // 1 takes the plural string: 135 gives 2 hours 15 minutes, and 61 gives 1 hour 1
                // minute.
                int timeLeftHours = (int) (branchValue.openingHours.today.TimeLeft / 60);
                int timeLeftMins = (int) (branchValue.openingHours.today.TimeLeft % 60);

                holder.branchTimeLeft.setText(context.getText(R.string.closingin) + " " + timeLeftHours + " " + (timeLeftHours > 1 ? context.getText(R.string.hours) : context.getText(R.string.hour))
                        + " " + timeLeftMins + " " + (timeLeftMins > 1 ? context.getText(R.string.minutes) : context.getText(R.string.minute)));
            }
        }

        // The badge uses different bands from the text above: more than 30 minutes is green Open
        // Now, above 0 up to 30 is yellow Closing Soon, and 0 or less is red Closed Now.
        if (branchValue.openingHours.today.TimeLeft > 30) {
            holder.closingLabel.getBackground().setTint(context.getResources().getColor(R.color.lineGreen));
            holder.closingLabel.setText(context.getText(R.string.OpenNow).toString());
        } else if (branchValue.openingHours.today.TimeLeft > 0) {
            holder.closingLabel.getBackground().setTint(context.getResources().getColor(R.color.yellow));
            holder.closingLabel.setText(context.getText(R.string.ClosingSoon).toString());
        } else {
            holder.closingLabel.getBackground().setTint(context.getResources().getColor(R.color.red));
            // Only the closed badge changes the text colour, setting it to white.
            holder.closingLabel.setTextColor(context.getResources().getColor(R.color.white));
            holder.closingLabel.setText(context.getText(R.string.ClosedNow).toString());
        }

        // mLastClickTime is adapter-wide, so a tap on any card within 1000 ms of the last accepted
        // tap on any card is ignored.
        holder._cardView.setOnClickListener((View v) -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The dialog is built with create() first, and its title, message and buttons are then
            // set on the AlertDialog itself before show().
            AlertDialog.Builder pickupBranchBuilder = new AlertDialog.Builder(context);
            AlertDialog infoAlert = pickupBranchBuilder.create();
            infoAlert.setTitle(context.getText(R.string.info_label));
            infoAlert.setCancelable(true);

            infoAlert.setMessage(branchValue.Name + " ");

            // Calls the host's OnPickupBranchSelected with the bound branch and the position
            // captured when this row was bound.
            infoAlert.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.pickupfromthisbranch), (dialog, which) -> {
                if (className.equalsIgnoreCase("OurMenu"))
                    ((OurMenu) context).OnPickupBranchSelected(branchValue, position);
                else if (className.equalsIgnoreCase("CheckoutActivity"))
                    ((CheckoutActivity) context).OnPickupBranchSelected(branchValue, position);
            });

            infoAlert.setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.showdirections), (dialog, which) -> {
                // Latitude and Longitude are held as strings and parsed here, so a non-numeric
                // value makes Double.parseDouble throw when the button is pressed.
                new CommonFunctions().OpenGoogleMaps(context.getApplicationContext(), Double.parseDouble(branchValue.Latitude), Double.parseDouble(branchValue.Longitude), branchValue.Name);
            });

            infoAlert.show();
        });


    }

    @Override
    public int getItemCount() {
        return branchesList.size();
    }

    /**
     * Returning the position gives every row its own view type, so a holder made for one position
     * is never reused for another; onCreateViewHolder ignores the type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    // The ViewHolder class that holds our ui elements
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView branchName, branchDistance, branchTimeLeft, closingLabel;
        CardView _cardView;


        /**
         * Looks up the card's views once per holder, so binding only sets their content.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            branchName = itemView.findViewById(R.id.branchName);
            branchDistance = itemView.findViewById(R.id.branchDistance);
            branchTimeLeft = itemView.findViewById(R.id.branchTimeLeft);
            closingLabel = itemView.findViewById(R.id.closingLabel);
            _cardView = itemView.findViewById(R.id.branchBottomsheetCard);
        }


    }
}
