package de.torrorel.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.LocationListener;

import de.torrorel.geofencing.googleplay.AbstractGeofencingGooglePlay;
import de.torrorel.geofencing.googleplay.GeofencingGooglePlayBackground;
import de.torrorel.geofencing.transition.GeofenceTransitionsHandler;
import de.torrorel.geofencing.util.LoggingHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Fallback for geofence transitions: after a timeout, requests the current location
 * with a provided LocationListener that compares it with the stored geofence and
 * hands the resulting transition to {@link GeofenceTransitionsHandler}.
 */
public class GeofencingFallbackHandler {
    /**
     * Delay in milliseconds used by both timeout paths: the Handler post and the alarm time, e.g.
     * 10 * 1000 = 10000 ms after the call.
     */
    private static final int SLEEP_TIME = 10 * 1000; // Sleep for 10 sec before location update is triggered
    /**
     * Only the latest foreground timeout is held; a second startTimeout cancels the earlier one
     * before it replaces this reference.
     */
    private static TimeoutRunnable runnable;

    /**
     * Posts a {@link Runnable} (throughout {@link Handler}) that is executed in the callers Thread
     */
    synchronized public static void startTimeout(String geofenceId, AbstractGeofencingGooglePlay googlePlay) {
        LoggingHelper.log(GeofencingFallbackHandler.class, "startTimeout", null);
        cancelTimeout();
        // new Handler() binds to the calling thread's Looper, so the caller needs one; the timeout
        // later runs on that same thread.
        Handler handler = new Handler();
        runnable = new TimeoutRunnable(geofenceId, handler, googlePlay, null);
        handler.postDelayed(runnable, SLEEP_TIME);
    }

    synchronized public static void cancelTimeout() {
        LoggingHelper.log(GeofencingFallbackHandler.class, "cancelTimeout", null);
        // run code has not been executed, so need to prevent it from beeing executed any more
        if (runnable != null) {
            Handler handler = runnable.getHandler();
            if (handler != null) {
                // Invalidate before removing: a run already dequeued then finds the flag set in
                // handleTimeout and skips the location request.
                runnable.invalidate();
                handler.removeCallbacks(runnable); // cancel current timeouts
            }
            runnable = null;
        }
    }

    /**
     * Background variant of {@link #startTimeout}: instead of the {@link Handler} based
     * {@link TimeoutRunnable}, an alarm with a Pending Intent postpones the action for later execution.
     */
    synchronized public static void startTimeoutForBackground(String geofenceId, Context context, String debugId)  {
        LoggingHelper.log(GeofencingFallbackHandler.class, "startTimeout", debugId);
        PendingIntent pendingIntent = createAlarmIntent(geofenceId, context, debugId);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock time and may wake the device, so the fallback also runs
        // while the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, getScheduleTime(), pendingIntent);
    }

    /**
     * Cancels Pending Intent, if timeout has not been reached.
     */
    synchronized public static void cancelTimeoutForBackground(String geofenceId, Context context, String debugId) {
        LoggingHelper.log(GeofencingFallbackHandler.class, "cancelTimeoutForBackground", debugId);
        PendingIntent pendingIntent = createAlarmIntent(geofenceId, context, debugId);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Wall-clock time SLEEP_TIME from now, as RTC_WAKEUP expects.
     */
    private static long getScheduleTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, SLEEP_TIME);
        return calendar.getTimeInMillis();
    }

    private static PendingIntent createAlarmIntent(String user, Context context, String debugId) {
        Intent intent = new Intent(context, TimeoutAlarmReceiver.class);
        intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS", user);
        intent.putExtra("de.torrorel.geofencing.PENDING_INTENT_TIME", new Date().toString());
        int requestCode = Constants.PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_ID;
        intent.putExtra("de.torrorel.geofencing.PENDING_INTENT_OWNER_ID", requestCode);
        intent.putExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID", debugId);
        // PendingIntent matching ignores extras, and the request code is fixed, so the cancel path
        // builds a matching intent. FLAG_CANCEL_CURRENT also drops any earlier one, so only one
        // background timeout exists regardless of geofence id.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static class TimeoutAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String debugId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID");
            LoggingHelper.log(TimeoutAlarmReceiver.class, "onReceive start for ownerId " +
                            intent.getIntExtra("de.torrorel.geofencing.PENDING_INTENT_OWNER_ID", -1), debugId);

            String user = intent.getStringExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS");
            GeofencingGooglePlayBackground googlePlay = GeofencingGooglePlayBackground.getInstance(context);
            LocationListenerImpl locationListener = new LocationListenerImpl(user, googlePlay, debugId);
            googlePlay.getCurrentLocation(locationListener, 1);
        }
    }

    private static class TimeoutRunnable implements Runnable {
        private boolean invalidated;
        private String user;
        private Handler handler;
        private AbstractGeofencingGooglePlay googlePlay;
        private String debugId;

        public TimeoutRunnable(String user, Handler handler, AbstractGeofencingGooglePlay googlePlay, String debugId) {
            this.user = user;
            this.handler = handler;
            this.googlePlay = googlePlay;
            this.debugId = debugId;
        }

        @Override
        public void run() {
            LoggingHelper.log(TimeoutRunnable.class, "run", debugId);
            handleTimeout();
        }

        public Handler getHandler() {
            return handler;
        }

        public synchronized void invalidate() {
            LoggingHelper.log(TimeoutRunnable.class, "invalidate", debugId);
            invalidated = true;
            handler = null;
            googlePlay = null;
        }

        /**
         * Synchronized with invalidate, so googlePlay cannot become null between the check and the
         * call.
         */
        private synchronized void handleTimeout() {
            LoggingHelper.log(TimeoutRunnable.class, "handleTimeout", debugId);
            // If handleTimout was approaching while cancelTimeout was called
            // This will invalidate and set googlePlay = null
            if (!invalidated && googlePlay != null) {
                LocationListenerImpl locationListener = new LocationListenerImpl(user, googlePlay, debugId);
                googlePlay.getCurrentLocation(locationListener);
            }
        }
    }

    private static class LocationListenerImpl implements LocationListener {
        private AbstractGeofencingGooglePlay googlePlay;
        private String debugId;
        private String user;

        public LocationListenerImpl(String user, AbstractGeofencingGooglePlay googlePlay, String debugId) {
            this.googlePlay = googlePlay;
            this.user = user;
            this.debugId = debugId;
        }

        @Override
        public void onLocationChanged(Location locationFromGooglePlay) {
            LoggingHelper.log(LocationListenerImpl.class, "onLocationChanged", debugId);
            // Unregisters first so a single fix yields a single transition.
            googlePlay.removeLocationUpdates(this);
            GeofenceStore storage = new GeofenceStore(App.applicationContext);

            // compare home location and received location and determine transition
            Geofence geofence = storage.getGeofence(user);
            // The geofence was unset meanwhile: there is no transition to handle.
            if (geofence == null) {
                return;
            }
            // A provider-less Location serves only as the stored centre point for distanceTo.
            Location location = new Location((String) null);
            location.setLongitude(geofence.longitude);
            location.setLatitude(geofence.latitude);
            float distance = location.distanceTo(locationFromGooglePlay);
            int transition;
            // The boundary counts as inside: with radius 100 m, a distance of 100.0 gives 1
            // (enter) and 100.1 gives 2 (exit).
            if (distance <= geofence.radius) {
                transition = 1; // enter
            } else {
                transition = 2; // exit
            }

            LoggingHelper.logForTransition(LocationListenerImpl.class, location, locationFromGooglePlay, transition, debugId);
            new GeofenceTransitionsHandler().handleTransition(user, transition, debugId);
            // Clears any pending Handler timeout; on the alarm path with none pending it does
            // nothing.
            cancelTimeout();
        }
    }
}
