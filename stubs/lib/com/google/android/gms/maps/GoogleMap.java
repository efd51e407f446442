// Stands in for the Maps SDK's GoogleMap and its renderer (play-services-maps), which need Google
// Play services: the map keeps its circles, markers and camera on a plain view; a drag on the view
// pans the camera, the my-location button centres it on the device's last fix, and the loaded,
// move-started and idle listeners are called on the main thread as the renderer calls them.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records circles and markers and keeps a camera position without drawing any map tiles; every
 * move sets the camera at once and posts the idle listener to the main thread.
 */
public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private final ImageView myLocationButton;
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    /** Each loaded callback is called once, when the map has rendered after it was set. */
    private final Runnable rendered = () -> {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    };

    private final Runnable cameraStopped = () -> {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        // Only one-finger drags move the camera here; the SDK's pinch, double-tap and rotate
        // gestures do nothing.
        view.addView(new View(context) {
            private float lastX;
            private float lastY;
            private boolean dragging;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging) {
                            dragging = true;
                            moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                        }
                        pan(event.getX() - lastX, event.getY() - lastY);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            moveEnded();
                        }
                        break;
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        }, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        myLocationButton = new ImageView(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(button -> {
            if (myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) {
                Location fix = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
                if (fix != null) {
                    move(CameraUpdateFactory.newLatLngZoom(new LatLng(fix.getLatitude(), fix.getLongitude()), camera.zoom),
                            OnCameraMoveStartedListener.REASON_API_ANIMATION);
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    View view() {
        return view;
    }

    /**
     * Only records the circle; unlike the SDK, nothing is drawn on the view.
     */
    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes the circles and markers. */
    public final void clear() {
        circles.clear();
        markers.clear();
    }

    /** The circles on the map now (what the screen shows; the SDK itself has no such call). */
    public final List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The markers on the map now (what the screen shows; the SDK itself has no such call). */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update) {
        // Sets the camera at once, exactly like moveCamera, while the SDK animates the move over
        // time.
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void move(CameraUpdate update, int reason) {
        CameraPosition to = update.apply(view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        moveStarted(reason);
        camera = to;
        moveEnded();
    }

    private void moveStarted(int reason) {
        handler.removeCallbacks(cameraStopped);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void moveEnded() {
        handler.removeCallbacks(cameraStopped);
        handler.post(cameraStopped);
    }

    /** Moves the camera the way a drag of (dx, dy) pixels moves the map under the finger. */
    private void pan(float dx, float dy) {
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double latitude = CameraUpdate.latitude(CameraUpdate.mercatorY(camera.target.latitude) + dy * 2 * Math.PI / world);
        camera = CameraPosition.fromLatLngZoom(new LatLng(latitude, camera.target.longitude - dx * 360.0 / world), camera.zoom);
    }

    /** Shows the my-location button (the SDK also draws the device's position). */
    public final void setMyLocationEnabled(boolean enabled) {
        // Unlike the SDK, which throws SecurityException when no location permission is granted,
        // this checks no permission.
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        handler.removeCallbacks(rendered);
        handler.post(rendered);
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }
}
