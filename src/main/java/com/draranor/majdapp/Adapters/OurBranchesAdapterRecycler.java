/*
 * Adapter that lists branches, each with its title, logo, distance and open status. The navigation
 * icon opens maps at the branch's coordinates. The details icon opens BranchesDetails with the
 * branch object and its distance text. A tap on the card drops a marker on the single MapView
 * handed in by the host and zooms to it. Rows fade in and slide in a direction set by whether the
 * list is moving forward or back. The fields lat, lng, brnch and previous_position are overwritten
 * on every bind, so they hold the last bound row's values, not the tapped row's.
 */
package com.draranor.majdapp.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draranor.majdapp.Activities.BranchesDetails;
import com.draranor.majdapp.Model.OurBranche;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.AnimationUtil;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.GlideApp;

import java.util.List;

public class OurBranchesAdapterRecycler extends RecyclerView.Adapter<OurBranchesAdapterRecycler.ViewHolder> {
    /**
     * One MapView owned by the host screen; every holder is pointed at this same instance.
     */
    MapView mapView;
    SharedPreferences sp;
    String brnch;
    private List<OurBranche> ourBranches;
    private Context activity;
    /**
     * Position of the most recently bound row, compared with the next bind to choose the slide
     * direction.
     */
    int previous_position = 0;
    double lat = 0, lng = 0;


    public OurBranchesAdapterRecycler(List<OurBranche> ourBranches, Context activity, MapView mapView, SharedPreferences sp) {
        this.ourBranches = ourBranches;
        this.activity = activity;
        this.mapView = mapView;
        this.sp = sp;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ourbranches_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OurBranche branche = ourBranches.get(position);
        String distance = branche.getDistance();

        Location branchMarkerPoint = new Location("");
        // The coordinates are parsed from strings. A non-numeric value throws
        // NumberFormatException and the bind fails.
        branchMarkerPoint.setLatitude(Double.parseDouble(branche.getLatitude()));
        branchMarkerPoint.setLongitude(Double.parseDouble(branche.getLongitude()));
        // A distance of exactly "0" is shown as "0 < " followed by the KMAway text, so it reads as
        // less than the unit. Other values are shown as given.
        if (distance.equalsIgnoreCase("0")) {
            distance = "0 < ";
        }
        holder.branchDistanceTV.setText(distance + activity.getText(R.string.KMAway));
        holder.bannerText.setText(branche.getBranchTitle());

        brnch = branche.getBranchTitle();
        lat = Double.parseDouble(branche.getLatitude());
        lng = Double.parseDouble(branche.getLongitude());

        // Title and coordinates of this row's branch
        final String[] titleAndCoordinates = new String[]{branche.getBranchTitle(), String.valueOf(lat), String.valueOf(lng)};
        String bannerURL = branche.getImg().replaceAll(" ", "%20");
        Log.d("bannerimg : ", bannerURL);
        holder.mapView = mapView;
        try {
            RequestOptions requestOptions =
                    new RequestOptions().placeholder(R.drawable.progress_animation).error(R.drawable.ic_logo_primary);
            GlideApp.with(activity).load(bannerURL).apply(requestOptions).into(holder.bannerImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only open branches change the status image. Closed ones keep whatever the layout or an
        // earlier bind left there.
        if (branche.isOpen()) {
            holder.statusIV.setImageResource(R.color.Green);
        }
        // The coordinates come from titleAndCoordinates, fixed at bind time, so later binds
        // changing lat/lng do not affect this row's navigation.
        holder.navigationIV.setOnClickListener(view -> new CommonFunctions().OpenGoogleMaps(activity.getApplicationContext(),
                Double.parseDouble(titleAndCoordinates[1]), Double.parseDouble(titleAndCoordinates[2]), titleAndCoordinates[0]));
        // distance was reassigned above, so a lambda cannot capture it. This effectively final
        // copy carries the shown text into the details screen.
        String dt = distance;
        // Putting the branch object into the intent means OurBranche must be Parcelable or
        // Serializable.
        holder.detailsIV.setOnClickListener(view -> activity.startActivity(new Intent(activity.getApplicationContext(), BranchesDetails.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("branchDetail", branche).putExtra("dist", dt)));

        holder._cardView.setOnClickListener(view -> {
            // Taps do nothing unless both latitude and longitude are non-zero. For example, a
            // branch at (0, 46.7) is ignored.
            if (Double.parseDouble(titleAndCoordinates[1]) != 0 && Double.parseDouble(titleAndCoordinates[2]) != 0) {
                // The shared MapView is created and resumed on each tap. Markers added by earlier
                // taps are not removed, so each tapped branch adds another marker.
                holder.mapView.onCreate(null);
                holder.mapView.getMapAsync(map -> {
                    double destlat = Double.parseDouble(titleAndCoordinates[1]);
                    double destlong = Double.parseDouble(titleAndCoordinates[2]);
                    LatLng latLng = new LatLng(destlat, destlong);
                    MarkerOptions options = new MarkerOptions().position(latLng).title(branche.getBranchTitle());
                    map.addMarker(options);


                    // A zoom of 16 frames the area close to the marker.
                    float zoom = 16.0F;
                    // The camera move lasts 2 ms.
                    int duration = 2;

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), duration, new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                });
                holder.mapView.onResume();
            }
        });
        //ANIMATION CREATED

        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        // The fade-in runs on every bind, including when rows scroll back into view.
        holder._cardView.startAnimation(fadeInAnimation);
        //End Animation

        if (position > previous_position)
            AnimationUtil.animateX(holder, true);
        else
            AnimationUtil.animateX(holder, false);
        previous_position = position;
        //Animation Ends
    }


    @Override
    public int getItemCount() {

        return ourBranches.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView _cardView;
        public TextView bannerText, branchDistanceTV;
        public ImageView bannerImage, detailsIV, statusIV, navigationIV;
        /**
         * Not found in the row layout; onBindViewHolder sets it to the adapter's shared MapView.
         */
        public MapView mapView;


        public ViewHolder(View itemView) {
            super(itemView);
            bannerText = (TextView) itemView.findViewById(R.id.OurBrandnameTV);
            branchDistanceTV = (TextView) itemView.findViewById(R.id.branchDistanceTV);
            _cardView = (CardView) itemView.findViewById(R.id.cardlayout_ourBrands);
            bannerImage = (ImageView) itemView.findViewById(R.id.logoIV);
            detailsIV = (ImageView) itemView.findViewById(R.id.detailsIV);
            statusIV = (ImageView) itemView.findViewById(R.id.statusIV);
            navigationIV = (ImageView) itemView.findViewById(R.id.navigationIV);

        }
    }
}
