// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps cannot run under Robolectric):
// draws nothing; keeps the markers it is given and the camera, and after each camera move calls the
// camera-idle listener and the animation callback (posted on the main looper). getMarkers() and
// getLastCameraUpdate() let tests read them.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private CameraUpdate lastCameraUpdate;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The last camera move given to moveCamera/animateCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        lastCameraUpdate = update;
        float zoom = update.getZoom() != null ? update.getZoom() : cameraPosition.zoom;
        cameraPosition = new CameraPosition(update.getTarget(), zoom);
        handler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }
}
