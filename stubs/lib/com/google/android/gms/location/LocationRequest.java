// Stand-in for Google Play services' LocationRequest (play-services-location); FusedLocationProviderApi hands its
// values on to Android's own LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
    int priority = 102;
    long interval = 3600000L;
    long fastestInterval = 600000L;
    long maxWaitTime = 0L;
    long expirationDuration = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // Play services also makes an unset fastest interval a sixth of this; this stub leaves it
        // unchanged.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }
}
