/*
 * Receives geofence transition intents from Location Services and fans each out to logging,
 * notifications, timeout cancellation and verification. An error intent has its code turned into a
 * message and broadcast locally as ACTION_GEOFENCES_ERROR. Otherwise the triggering location is
 * read and, for enter or exit transitions only, pending fallback timeouts are cancelled and each
 * triggering geofence id goes to a GeofenceTransitionsVerifier. IntentService runs onHandleIntent
 * on a worker thread, one intent at a time.
 */
package de.torrorel.geofencing.transition;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import de.torrorel.geofencing.GeofencingFallbackHandler;
import de.torrorel.geofencing.LocationServiceErrorMessages;
import de.torrorel.geofencing.util.GeofenceUtil;
import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.util.NotificationHelper;
import de.vattenfall.SmartHomeManager.R;

import java.util.List;

/**
 * Handles geofence transition intents from Location Services and verifies each triggering geofence.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    @SuppressWarnings("unused")
    public GeofenceTransitionsIntentService() {
        // Android creates services through a public no-argument constructor; the name passed up
        // labels the worker thread.
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Android itself if geofence transition has occurred
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification id doubles as the debug id, so the log lines and notification for this
        // one intent can be matched.
        int notificationId = NotificationHelper.getNotificationId();
        String transitionDebugId = Integer.toString(notificationId);

        // Create local Intent
        Intent localIntent = new Intent();
        localIntent.addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES");

        if (LocationClient.hasError(intent)) {
            // Get the error code
            int errorCode = LocationClient.getErrorCode(intent);
            // Get the error message
            String errorMessage = LocationServiceErrorMessages.getErrorString(this, errorCode);

            // Log the error
            Log.e("GPGeofencing", getString(R.string.geofence_transition_error_detail, errorMessage));

            // The error path ends with this local broadcast; no geofence is processed for this
            // intent.
            localIntent.setAction("de.torrorel.geofencing.ACTION_GEOFENCES_ERROR").putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_STATUS", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
        else {
            // Get the location that triggered the transition
            Location transitionLocation = (Location)intent.getExtras().get("com.google.android.location.intent.extra.triggering_location");

            LoggingHelper.log(GeofenceTransitionsIntentService.class, "transitionType: " + LocationClient.getGeofenceTransition(intent), transitionDebugId);
            NotificationHelper.sendNotificationForTransition(GeofenceTransitionsIntentService.class.getSimpleName(), LocationClient.getTriggeringGeofences(intent), transitionLocation, LocationClient.getGeofenceTransition(intent), transitionDebugId);
            LoggingHelper.logForTransition(GeofenceTransitionsIntentService.class, LocationClient.getTriggeringGeofences(intent), transitionLocation, LocationClient.getGeofenceTransition(intent), transitionDebugId);

            // Get the transition type.
            int geofenceTransitionType = LocationClient.getGeofenceTransition(intent);

            // Test that the reported transition was of interest.
            if (GeofenceUtil.isEnterOrExitTransition(geofenceTransitionType)) {
                // Timeouts are cancelled only for enter or exit events: the general one once here,
                // then per geofence id the background one that
                // GeofencingGooglePlayBackground.registerGeofence started when that geofence was
                // registered.
                GeofencingFallbackHandler.cancelTimeout();
                GeofenceTransitionsHandler geofenceTransitionsHandler = new GeofenceTransitionsHandler();
                GeofenceTransitionsVerifier geofenceTransitionsVerifier = GeofenceTransitionsVerifier.getInstance(this);

                List<Geofence> triggeringGeofences = LocationClient.getTriggeringGeofences(intent);
                for(Geofence triggeringGeofence : triggeringGeofences) {
                    String geofenceEventId = triggeringGeofence.getRequestId();

                    GeofencingFallbackHandler.cancelTimeoutForBackground(geofenceEventId, this, transitionDebugId);

                    // Each triggering geofence is verified on its own, all sharing the same
                    // transition type, location and debug id.
                    geofenceTransitionsVerifier.verify(geofenceEventId, geofenceTransitionType, transitionLocation, transitionDebugId);
                }

            } else {
                // Log the error
                Log.e("GPGeofencing", getString(R.string.geofence_transition_invalid_type, geofenceTransitionType));
            }
        }
    }


}
