/*
 * Base for checking a reported geofence transition against the stored geofence. getInstance
 * returns a new GeofenceTransitionsVerifierImpl on each call, and matchTransition holds the shared
 * distance test next to the two abstract verify overloads.
 */
package de.torrorel.geofencing.transition;

import android.content.Context;
import android.location.Location;

import de.torrorel.geofencing.App;
import de.torrorel.geofencing.Geofence;
import de.torrorel.geofencing.GeofenceStore;
import de.torrorel.geofencing.util.LoggingHelper;

public abstract class GeofenceTransitionsVerifier {

    public static GeofenceTransitionsVerifier getInstance(Context context) {
        return new GeofenceTransitionsVerifierImpl(context);
    }

    protected static boolean matchTransition(String geofenceId, int transitionType, Location transitionLocation, Class<?> calledByClass, String transitionDebugId) {
        // Stays true only when the geofence is still stored and the recomputed type equals
        // transitionType.
        boolean retVal = true;
        GeofenceStore geofenceStore = new GeofenceStore(App.applicationContext);
        Geofence geofence = geofenceStore.getGeofence(geofenceId);
        if(geofence != null) {
            Location geofenceLocation = new Location((String)null);
            geofenceLocation.setLongitude(geofence.longitude);
            geofenceLocation.setLatitude(geofence.latitude);
            float distance = geofenceLocation.distanceTo(transitionLocation);
            // 1 = enter, 2 = exit
            int determinedTransitionType = distance <= geofence.radius ? 1 : 2;
            LoggingHelper.logForTransition(calledByClass, geofenceLocation, transitionLocation, determinedTransitionType, transitionDebugId);
            if(determinedTransitionType == transitionType) {
                LoggingHelper.log(GeofenceTransitionsVerifier.class, "match transition", transitionDebugId);
            } else {
                LoggingHelper.log(GeofenceTransitionsVerifier.class, "not match transition", transitionDebugId);
                retVal = false;
            }
        } else {
            // A geofence missing from the store counts as a mismatch.
            LoggingHelper.log(GeofenceTransitionsVerifier.class, "geofence already deleted", transitionDebugId);
            retVal = false;
        }

        return retVal;
    }

    abstract void verify(String geofenceId, int transitionType, Location transitionLocation, String transitionDebugId);
    abstract void verify(String geofenceId, int transitionType, Location transitionLocation, int attempt, String transitionDebugId);
}
