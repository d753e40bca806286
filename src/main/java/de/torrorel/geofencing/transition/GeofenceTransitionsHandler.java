/*
 * Filters a geofence transition down to enter and exit events, logs a formatted message with the
 * transition name and geofence id, and hands accepted transitions to GeofencingStatusHandler. Any
 * other transition code is logged as an error and otherwise ignored.
 */
package de.torrorel.geofencing.transition;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import de.torrorel.geofencing.App;
import de.torrorel.geofencing.GeofencingStatusHandler;
import de.torrorel.geofencing.util.GeofenceUtil;
import de.torrorel.geofencing.util.LoggingHelper;
import de.vattenfall.SmartHomeManager.R;

public class GeofenceTransitionsHandler {
    /**
     * Built from App.applicationContext when the handler is created, so that context must already
     * be set before any instance exists.
     */
    private GeofencingStatusHandler geofencingStatusHandler = new GeofencingStatusHandler(App.applicationContext);

    /**
     * Intent for location service broadcasts
     */
    private Intent broadcastIntent = new Intent();

    public GeofenceTransitionsHandler() {
        broadcastIntent.addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES");
    }

    public void handleTransition(String geofenceId, int transitionType, String transitionDebugId) {
        if(isEnterOrExitTransition(transitionType)) {

            String transitionTypeString = GeofenceUtil.getTransitionString(transitionType);

            // Log the transition details
            String geofenceTransitionDetails = App.applicationContext.getString(R.string.geofence_transition_notification_title,
                     transitionTypeString,
                    geofenceId);
            Log.d("GPGeofencing", geofenceTransitionDetails);
            LoggingHelper.log(GeofenceTransitionsHandler.class, geofenceId, transitionDebugId);

            geofencingStatusHandler.handleGeofenceTransition(transitionType, geofenceId, transitionDebugId);

        }
        else {
            // Log the error
            Log.e("GPGeofencing", App.applicationContext.getString(R.string.geofence_transition_invalid_type, transitionType));
        }
    }

    /**
     * Predicate for transition types that require handling.
     */
    private Boolean isEnterOrExitTransition(int transitionType) {
        // Only the enter and exit constants pass; every other transition code yields false.
        return
                transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
                transitionType == Geofence.GEOFENCE_TRANSITION_EXIT;
    }
}
