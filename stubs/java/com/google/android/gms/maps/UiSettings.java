// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps cannot run under Robolectric):
// takes the flags the app sets; the stand-in map has no controls for them to change.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
