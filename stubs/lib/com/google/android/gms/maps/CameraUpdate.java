// Stands in for the Maps SDK's CameraUpdate (play-services-maps): a camera move, worked out on the
// Web Mercator projection with 256-dp tiles, as the renderer does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move on a map of the given size in pixels (0 for bounds sized by the map). */
    CameraPosition apply(int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            // Zoom is held to a fixed range of 2 to 21 here; the real map takes its limits from
            // the map type and the place shown.
            return CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        }
        int boxWidth = width > 0 ? width : mapWidth;
        int boxHeight = width > 0 ? height : mapHeight;
        if (boxWidth == 0 || boxHeight == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = bounds.southwest.longitude;
        double degreesWide = ((bounds.northeast.longitude - west) % 360.0 + 360.0) % 360.0;
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        // The world size in pixels at which the bounds just fill the box inside the padding.
        double world = Math.min((boxWidth - 2 * padding) * 360.0 / degreesWide,
                (boxHeight - 2 * padding) * 2 * Math.PI / (north - south));
        float fitZoom = (float) (Math.log(world / (256 * density)) / Math.log(2));
        LatLng center = new LatLng(latitude((south + north) / 2), west + degreesWide / 2);
        return CameraPosition.fromLatLngZoom(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom)));
    }

    /** Mercator y of a latitude, in radians (the world is 2 pi wide). */
    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
