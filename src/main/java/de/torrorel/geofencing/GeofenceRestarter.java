/*
 * Schedules a delayed re-registration of the stored geofence. restart sends a notification, logs,
 * and sets a wakeup alarm that after the wait delivers a broadcast to
 * GeofencingResumeAlarmReceiver. The receiver builds a GeofencingResume, which loads the most
 * recent user and that user's geofence from GeofenceStore and passes them to
 * GeofencingGooglePlayBackground.addGeofence, together with the debug ID carried through the alarm
 * intent. The resume step reads App.applicationContext, so it depends on App.onCreate having run.
 */
package de.torrorel.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.torrorel.geofencing.googleplay.GeofencingGooglePlayBackground;
import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.util.NotificationHelper;
import de.vattenfall.SmartHomeManager.R;

import java.util.Calendar;
import java.util.Date;

public class GeofenceRestarter {


    public static void restart(Context context) {
        // The default wait is GEOFENCING_RESTART_WAIT_TIME, 10 000 ms, with no debug ID.
        restart(context, Constants.GEOFENCING_RESTART_WAIT_TIME, null);
    }

    public static void restart(Context context, int restartWaitTime, String debugId) {

        NotificationHelper.sendNotification(GeofenceRestarter.class.getSimpleName(), new Date().toString(), R.mipmap.icon, debugId);

        LoggingHelper.log(GeofenceRestarter.class, new Date().toString(), debugId);

        scheduleGeofenceResume(context, restartWaitTime, debugId);
    }


    private static void scheduleGeofenceResume(Context context, int time, String debugId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes a wall-clock time and wakes the device, so the alarm fires even while
        // the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, getScheduleTime(time), createAlarmIntent(context, debugId));
    }

    private static PendingIntent createAlarmIntent(Context context, String debugId) {
        Intent pIntent = new Intent(context, GeofencingResumeAlarmReceiver.class);
        pIntent.putExtra(Constants.EXTRA_DEBUG_ID, debugId);
        // The fixed request code and FLAG_CANCEL_CURRENT make each call cancel any pending resume
        // PendingIntent. Several restarts within the wait therefore collapse into one resume that
        // carries the latest debugId.
        return PendingIntent.getBroadcast(context, Constants.PENDING_INTENT_RESUME_GEOFENCING_DELAY_ID, pIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the current wall-clock time plus time milliseconds as epoch millis; for example,
     * 10000 at 12:00:00.000 gives 12:00:10.000.
     */
    private static long getScheduleTime(int time) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, time);
        return cal.getTimeInMillis();
    }

    public static class GeofencingResumeAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String debugId = intent.getStringExtra(Constants.EXTRA_DEBUG_ID);

            GeofencingResume geofencingResume = new GeofencingResume(debugId);
            geofencingResume.resumeGeofencing();

        }
    }

    private static class GeofencingResume {

        private GeofenceStore store;
        private GeofencingGooglePlayBackground geofencingGooglePlay;
        private Geofence geofence;
        private String recentUser;
        private String debugId;

        public GeofencingResume(String debugId) {
            // Uses the static App.applicationContext, not the Context the receiver was given.
            this.store = new GeofenceStore(App.applicationContext);
            this.recentUser = store.getRecentUser();
            this.geofence = store.getGeofence(recentUser);
            this.debugId = debugId;
        }

        public void resumeGeofencing() {
            // Does nothing when no recent user is recorded or when that user has no stored
            // geofence.
            if (geofenceStored()) {
                geofencingGooglePlay = GeofencingGooglePlayBackground.getInstance(App.applicationContext);
                geofencingGooglePlay.addGeofence(recentUser, geofence.latitude, geofence.longitude, geofence.radius, debugId);
            }
        }

        private boolean geofenceStored() {
            return !TextUtils.isEmpty(recentUser) && geofence != null;
        }

    }

}
