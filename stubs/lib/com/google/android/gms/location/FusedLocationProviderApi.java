// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): fixes come from Android's
// LocationManager, from the providers the request's priority names (100 gps and network, 102/104 network, 105 passive).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, List<android.location.LocationListener>> updates = new HashMap<>();
    private final Map<LocationListener, GoogleApiClient> clients = new HashMap<>();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider holds. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    /**
     * This method returns nothing and does not check the connection. Play services returns a
     * PendingResult of Status and throws IllegalStateException for a client that is not yet
     * connected.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        int p = request.priority;
        String[] providers = p == 100 ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : p == 105 ? new String[] {LocationManager.PASSIVE_PROVIDER} : new String[] {LocationManager.NETWORK_PROVIDER};
        android.location.LocationRequest.Builder b = new android.location.LocationRequest.Builder(request.interval)
                .setMinUpdateIntervalMillis(request.fastestInterval)
                .setMaxUpdateDelayMillis(request.maxWaitTime)
                .setDurationMillis(request.expirationDuration)
                .setQuality(p == 100 || p == 104 ? p : 102);
        List<android.location.LocationListener> registered = new ArrayList<>();
        for (String provider : providers) {
            if (!lm.getAllProviders().contains(provider)) continue;
            android.location.LocationListener l = listener::onLocationChanged;
            lm.requestLocationUpdates(provider, b.build(), client.getContext().getMainExecutor(), l);
            registered.add(l);
        }
        updates.put(listener, registered);
        clients.put(listener, client);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> registered = updates.remove(listener);
        clients.remove(listener);
        if (registered == null) return;
        for (android.location.LocationListener l : registered) manager(client).removeUpdates(l);
    }

    /** The client's connection ended: the updates requested through it end with it (GoogleApiClient.disconnect). */
    public void disconnected(GoogleApiClient client) {
        for (LocationListener l : new ArrayList<>(clients.keySet())) if (clients.get(l) == client) removeLocationUpdates(client, l);
    }
}
