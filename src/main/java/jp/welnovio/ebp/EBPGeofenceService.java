/*
 * Handles geofence events delivered as intents by Google Play services location, one at a time on
 * the IntentService worker thread. onHandleIntent decodes the event. On an error it turns the
 * status code into a message through getErrorString and logs it through writeLog. On an enter
 * transition it gathers the request IDs of the triggering geofences, passes them to
 * EBPSdkIF.enterGeofence, and then calls scanStop on the same EBPSdkIF instance. Any other
 * transition type is logged as an error together with its numeric value.
 */
package jp.welnovio.ebp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class EBPGeofenceService extends IntentService {
    public EBPGeofenceService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor lets Android create the service from its manifest entry; the
     * string names the worker thread.
     */
    public EBPGeofenceService() {
        super("EBPGeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // エラーチェック
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = getErrorString(this, errorCode);
            writeLog(-1, errorMessage, null);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only GEOFENCE_TRANSITION_ENTER is acted on; exit and dwell events take the else branch
        // and are logged at error level, e.g. an exit (value 2) logs "invalid transition type 2".
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // These are the request IDs the geofences were registered with, kept in the order the
            // event lists them.
            List<String> targetUuids = new ArrayList<>();
            for (Geofence geofence : triggeringGeofences) {
                targetUuids.add(geofence.getRequestId());
            }
            EBPSdkIF.getInstance(this).enterGeofence(targetUuids);
            // Scanning is stopped only after enterGeofence has received the IDs.
            EBPSdkIF.getInstance(this).scanStop();
        } else {
            String errorMessage = String.format("Geofence transition error: invalid transition type %d",
                    geofenceTransition);
            writeLog(-1, errorMessage, null);
        }
    }

    /**
     * Builds a summary such as "Entered: a, b" from the transition label and the comma-separated
     * request IDs; an empty list leaves nothing after ": ".
     */
    private String getGeofenceTransitionDetails(
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        String transitionString = getTransitionString(geofenceTransition);

        List<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return transitionString +  ": " + triggeringGeofencesIdsString;
    }

    /**
     * Only enter and exit get labels; dwell and any other value give "Unknown Transition".
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exited";
            default:
                return "Unknown Transition";
        }
    }

    /**
     * Codes other than the three listed fall to the default message.
     */
    private String getErrorString(Context context, int errorCode) {
        context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call";
            default:
                return "Unknown error: the Geofence service is not available now";
        }
    }

    /**
     * Level 0 logs at info, or at verbose when an exception is given. Level -1 logs at error, and
     * uses the exception's localized message in place of message when an exception is given. Any
     * other level writes nothing.
     */
    private void writeLog(int logLevel, String message, Exception exception) {
        if (logLevel == 0) {
            if (exception != null) {
                Log.v("EBPGeofenceService", message, exception);
            } else {
                Log.i("EBPGeofenceService", message);
            }
        } else if (logLevel == -1) {
            if (exception != null) {
                Log.e("EBPGeofenceService", exception.getLocalizedMessage(), exception);
            } else {
                Log.e("EBPGeofenceService", message);
            }
        }
    }
}
