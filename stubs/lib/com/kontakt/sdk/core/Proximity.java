// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.Proximity), written from its callers.
package com.kontakt.sdk.core;

public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN;

    /** Distance in metres to zone; a negative distance (unknown accuracy) gives UNKNOWN. */
    public static Proximity fromDistance(double distance) {
        if (distance < 0) return UNKNOWN;
        if (distance <= 0.5) return IMMEDIATE;
        return distance <= 3.0 ? NEAR : FAR;
    }
}
