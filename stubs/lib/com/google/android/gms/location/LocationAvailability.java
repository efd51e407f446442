// Stands in for Play services' LocationAvailability (play-services-location): whether location
// fixes are available, as a location callback receives it.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
