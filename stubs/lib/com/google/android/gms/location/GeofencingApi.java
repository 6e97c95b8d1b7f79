// Stand-in for Google Play services' GeofencingApi (play-services-location). Geofences are kept for the process (as
// the system keeps them past the client), every fix of Android's passive provider (which sees all providers' fixes)
// is measured against them, and on ENTER/EXIT each geofence PendingIntent is sent with the transition, the triggering
// request ids and the location, as GeofencingEvent.fromIntent reads them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static final class Fence {
        Geofence geofence;
        PendingIntent intent;
        int initialTrigger;
        int state; // 0 not known yet, else GEOFENCE_TRANSITION_ENTER (inside) or _EXIT (outside)
    }

    private final List<Fence> fences = new ArrayList<>();
    private final android.location.LocationListener watcher = this::check;
    private Context context;

    /**
     * Any number of geofences is accepted and the client's connection is not checked. Play
     * services caps an app at 100 geofences, answering GEOFENCE_TOO_MANY_GEOFENCES, and throws
     * IllegalStateException for a client that is not yet connected.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (client.getContext() != context) {
            stop();
            context = client.getContext();
            manager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, context.getMainExecutor(), watcher);
        }
        for (Geofence g : request.geofences) {
            fences.removeIf(f -> f.geofence.requestId.equals(g.requestId));
            Fence f = new Fence();
            f.geofence = g;
            f.intent = pendingIntent;
            f.initialTrigger = request.initialTrigger;
            fences.add(f);
        }
        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null) check(last);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        fences.removeIf(f -> f.intent.equals(pendingIntent));
        if (fences.isEmpty()) stop();
        return new PendingResult<>(new Status(0));
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void stop() {
        if (context != null) manager().removeUpdates(watcher);
        context = null;
        fences.clear();
    }

    private void check(Location location) {
        Map<PendingIntent, ArrayList<String>> enter = new LinkedHashMap<>(), exit = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence f = it.next();
            Geofence g = f.geofence;
            if (SystemClock.elapsedRealtime() > g.expireAt) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.latitude, g.longitude, distance);
            // Only enter and exit are worked out here. Play services also reports dwell (4) after
            // the loitering delay, which this stub never sends.
            int now = distance[0] <= g.radius ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            boolean fire = f.state == 0 ? (f.initialTrigger & now) != 0 : f.state != now;
            f.state = now;
            if (fire && (g.transitionTypes & now) != 0) {
                (now == Geofence.GEOFENCE_TRANSITION_ENTER ? enter : exit).computeIfAbsent(f.intent, k -> new ArrayList<>()).add(g.requestId);
            }
        }
        send(enter, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exit, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private void send(Map<PendingIntent, ArrayList<String>> triggered, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> e : triggered.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, e.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                e.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException x) {
                fences.removeIf(f -> f.intent.equals(e.getKey()));
            }
        }
    }
}
