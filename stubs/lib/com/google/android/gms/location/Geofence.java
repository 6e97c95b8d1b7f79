// Stand-in for Google Play services' Geofence (play-services-location): a circle watched by GeofencingApi.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    double latitude, longitude;
    float radius;
    long expireAt = Long.MAX_VALUE;
    int transitionTypes;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private long duration = -1L;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** A negative duration never expires. */
        public Builder setExpirationDuration(long millis) {
            duration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Nothing is checked here, unlike Play services, whose build throws
         * IllegalArgumentException when the request id, region, transition types or expiration is
         * not set.
         */
        public Geofence build() {
            Geofence g = new Geofence(requestId);
            g.latitude = latitude;
            g.longitude = longitude;
            g.radius = radius;
            if (duration >= 0) g.expireAt = SystemClock.elapsedRealtime() + duration;
            g.transitionTypes = transitionTypes;
            return g;
        }
    }
}
