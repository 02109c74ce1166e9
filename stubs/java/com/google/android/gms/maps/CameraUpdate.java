// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps cannot run under Robolectric):
// a camera move made by CameraUpdateFactory; the getters let tests read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The new camera centre (the bounds' centre for a bounds update). */
    public LatLng getTarget() {
        return target;
    }

    /** The new zoom, or null when the update keeps the current zoom. */
    public Float getZoom() {
        return zoom;
    }

    /** The bounds to fit, or null when this is not a bounds update. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
