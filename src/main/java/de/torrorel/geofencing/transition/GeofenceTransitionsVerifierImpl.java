/*
 * Double-checks a geofence transition before acting on it by waiting, taking a fresh location fix
 * and comparing it with the geofence. verify cancels any pending alarms and schedules a delayed
 * verification alarm. When that alarm fires, TransitionVerificationAlarmReceiver arms a timeout
 * alarm and asks for the current location. VerifierLocationListenerImpl handles a fix that arrives
 * first: it cancels the timeout, then either hands the transition to GeofenceTransitionsHandler or
 * restarts geofencing. If the timeout fires first, LocationTimeoutAlarmReceiver retries with the
 * next attempt number, or accepts the transition unverified once the attempt limit is reached.
 */
package de.torrorel.geofencing.transition;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationListener;

import de.torrorel.geofencing.Geofence;
import de.torrorel.geofencing.GeofenceRestarter;
import de.torrorel.geofencing.GeofenceStore;
import de.torrorel.geofencing.googleplay.AbstractGeofencingGooglePlay;
import de.torrorel.geofencing.googleplay.GeofencingGooglePlayBackground;
import de.torrorel.geofencing.util.GeofenceUtil;
import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.Constants;
import de.torrorel.geofencing.util.NotificationHelper;
import de.vattenfall.SmartHomeManager.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds only the Context used to build intents and reach AlarmManager. Every later step runs in
 * the static receivers and the listener, which rebuild their state from intent extras.
 */
public class GeofenceTransitionsVerifierImpl extends GeofenceTransitionsVerifier
{
  private final Context context;
	
  public GeofenceTransitionsVerifierImpl(Context context) 
  {
    this.context = context;
  }
  
  // starts with the first verification attempt
  @Override
  public void verify(String geofenceId, int determinedTransition, Location location, String debugId) 
  {
	this.verify(geofenceId, determinedTransition, location, 1, debugId);
  }
  
  @Override
  public void verify(String geofenceId, int determinedTransition, Location location, int attempt, String debugId) 
  {
	// Both pending alarms are cancelled first, so a repeated verify replaces earlier work instead
	// of running next to it. PendingIntent matching ignores extras, so the id, transition,
	// location and attempt passed here only fill extras and do not pick which alarm is cancelled.
	AlarmScheduler.removeTimeout(geofenceId, determinedTransition, location, attempt, context, debugId);
	AlarmScheduler.removeVerification(geofenceId, determinedTransition, location, attempt, context, debugId);
	NotificationHelper.sendNotification(this.getClass().getSimpleName(), "delay verification of " + GeofenceUtil.getTransitionString(determinedTransition), R.mipmap.icon, debugId);
	LoggingHelper.log(this.getClass(), "delay verification of " + GeofenceUtil.getTransitionString(determinedTransition), debugId);
    // The attempt number is passed on unchanged so the timeout receiver can later compare it with
    // the limit.
    AlarmScheduler.scheduleVerification(geofenceId, determinedTransition, location, Constants.VERIFY_LOCATION_WAIT_TIME, attempt, context, debugId);
  }

  /**
   * Schedules alarms that check if geofence transition is affirmed.
   */
  private static class AlarmScheduler 
  {
	static void scheduleVerification(String geofenceId, int determinedTransition, Location location, int timeoutMillis, int attempt, Context context, String debugId) 
	{
      scheduleAlarm(geofenceId, determinedTransition, location, timeoutMillis, attempt, TransitionVerificationAlarmReceiver.class, Constants.PENDING_INTENT_VERIFICATION_DELAY_ID, context, debugId);
    }
	
	static void scheduleTimeout(String geofenceId, int determinedTransition, Location location, int timeoutMillis, int attempt, Context context, String debugId) 
	{
	  scheduleAlarm(geofenceId, determinedTransition, location, timeoutMillis, attempt, LocationTimeoutAlarmReceiver.class, Constants.PENDING_INTENT_VERIFICATION_TIMEOUT_ID, context, debugId);
	}
    
	/**
	 * Each call builds a PendingIntent keyed by the receiver class and request code and arms a
	 * one-shot alarm that fires timeoutMillis from now.
	 */
	private static void scheduleAlarm(String geofenceId, int determinedTransition, Location location, int timeoutMillis, int attempt, Class<?> clazz, int pendingIntentId, Context context, String debugId) 
	{
	  PendingIntent pendingIntent = AlarmScheduler.createAlarmIntent(geofenceId, determinedTransition, location, attempt, clazz, pendingIntentId, context, debugId);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // RTC_WAKEUP uses wall-clock time and wakes the device. set replaces any alarm already
      // registered for an equal PendingIntent.
      alarmManager.set(AlarmManager.RTC_WAKEUP, getScheduleTime(timeoutMillis), pendingIntent);
	}
	
	static void removeVerification(String geofenceId, int determinedTransition, Location location, int attempt, Context context, String debugId) 
	{
	  removeAlarm(geofenceId, determinedTransition, location, attempt, TransitionVerificationAlarmReceiver.class, Constants.PENDING_INTENT_VERIFICATION_DELAY_ID, context, debugId);
	}
    
	static void removeTimeout(String geofenceId, int determinedTransition, Location location, int attempt, Context context, String debugId) 
	{
	  removeAlarm(geofenceId, determinedTransition, location, attempt, LocationTimeoutAlarmReceiver.class, Constants.PENDING_INTENT_VERIFICATION_TIMEOUT_ID, context, debugId);
	}
	
	static void removeAlarm(String geofenceId, int determinedTransition, Location location, int attempt, Class<?> clazz, int pendingIntentId, Context context, String debugId) 
	{
	  // The PendingIntent is built only to act as the key for cancel. Its extras play no part in
	  // the match.
	  PendingIntent pendingIntent = AlarmScheduler.createAlarmIntent(geofenceId, determinedTransition, location, attempt, clazz, pendingIntentId, context, debugId);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
	}
    
    /**
     * The identity of the result is the receiver class plus pendingIntentId. The extras below
     * carry the data that the receivers read back with the same keys.
     */
    static PendingIntent createAlarmIntent(String geofenceId, int determinedTransition, Location location, int attempt, Class<?> clazz, int pendingIntentId, Context context, String debugId) 
    {
      Intent intent = new Intent(context, clazz);
      intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS", geofenceId);
      intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION", determinedTransition);
      // Creation time as text, used only inside the receivers' notification and log messages.
      intent.putExtra("de.torrorel.geofencing.PENDING_INTENT_TIME", new Date().toString());
      intent.putExtra("de.torrorel.geofencing.PENDING_INTENT_OWNER_ID", pendingIntentId);
      intent.putExtra("de.torrorel.geofencing.EXTRA_VERIFICATION_ATTEMPT", attempt);
      intent.putExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID", debugId);
      // Latitude and longitude are added only for a non-null location, so a null location produces
      // an intent without coordinates.
      if (location != null)
      {
        intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE", location.getLatitude());
        intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE", location.getLongitude());
      }
      // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same class and request
      // code, so the alarm delivers the extras set here.
      return PendingIntent.getBroadcast(context, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the current epoch milliseconds plus millis. For example, with millis 30000 the
     * result is 30000 greater than the current time.
     */
    static long getScheduleTime(int millis) 
    {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.MILLISECOND, millis);
      return calendar.getTimeInMillis();
    }
    
  }
  
  /**
   * Fires after the verification delay. It arms the timeout before asking for a location, so a
   * request that never answers still ends in the timeout receiver.
   */
  public static class TransitionVerificationAlarmReceiver extends BroadcastReceiver
  {

    @Override
	public void onReceive(Context context, Intent intent) 
	{
      String debugId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID");
      String geofenceId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS");
	  // Missing extras read as -1 for the transition and 0 for the attempt.
	  int determinedTransition = intent.getIntExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION", -1);
      int attempt = intent.getIntExtra("de.torrorel.geofencing.EXTRA_VERIFICATION_ATTEMPT", 0);
      int ownerId = intent.getIntExtra("de.torrorel.geofencing.PENDING_INTENT_OWNER_ID", -1);
      String time = intent.getStringExtra("de.torrorel.geofencing.PENDING_INTENT_TIME");
      Location location = GeofenceUtil.createLocation(intent);

      NotificationHelper.sendNotification(TransitionVerificationAlarmReceiver.class.getSimpleName(), "start verification of " + GeofenceUtil.getTransitionString(determinedTransition) + " id " + ownerId + " " + time, R.mipmap.icon, debugId);
      LoggingHelper.log(TransitionVerificationAlarmReceiver.class, "start verification of " + GeofenceUtil.getTransitionString(determinedTransition) + " id " + ownerId + " " + time, debugId);
      // The timeout lands 12 s after the expiration given to the location request, so the
      // request gets its full window before the timeout acts.
      AlarmScheduler.scheduleTimeout(geofenceId, determinedTransition, location, Constants.VERIFY_LOCATION_TIMEOUT, attempt, context, debugId);
      
	  // The listener keeps the client so it can remove itself once the first fix arrives.
	  GeofencingGooglePlayBackground geofencingGooglePlay = GeofencingGooglePlayBackground.getInstance(context);
      LocationListener locationListener = new VerifierLocationListenerImpl(geofenceId, determinedTransition, geofencingGooglePlay, context, debugId);
      geofencingGooglePlay.getCurrentLocation(locationListener, Constants.VERIFY_LOCATION_UPDATE_EXPIRATION, 1);
	}
	  
  }
  
  /**
   * Runs when no fix arrived in time. It either retries or gives up on checking.
   */
  public static class LocationTimeoutAlarmReceiver extends BroadcastReceiver
  {

    @Override
	public void onReceive(Context context, Intent intent) 
	{
      String debugId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID");
      String geofenceId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS");
	  int determinedTransition = intent.getIntExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION", -1);
      int attempt = intent.getIntExtra("de.torrorel.geofencing.EXTRA_VERIFICATION_ATTEMPT", 0);
      int ownerId = intent.getIntExtra("de.torrorel.geofencing.PENDING_INTENT_OWNER_ID", -1);
      String time = intent.getStringExtra("de.torrorel.geofencing.PENDING_INTENT_TIME");
      Location location = GeofenceUtil.createLocation(intent);

      NotificationHelper.sendNotification(LocationTimeoutAlarmReceiver.class.getSimpleName(), "processing timeout of " + GeofenceUtil.getTransitionString(determinedTransition) + " id " + ownerId + " " + time, R.mipmap.icon, debugId);
      LoggingHelper.log(LocationTimeoutAlarmReceiver.class, "processing timeout of " + GeofenceUtil.getTransitionString(determinedTransition) + " id " + ownerId + " " + time, debugId);
	  
      // For example, with a limit of 3, timeouts on attempts 1 and 2 lead to a retry, and a
      // timeout on attempt 3 passes the transition on without a location check.
      if (attempt >= Constants.VERIFY_MAX_ATTEMPTS)
      {
		GeofenceTransitionsHandler geofenceTransitionsHandler = new GeofenceTransitionsHandler();
		geofenceTransitionsHandler.handleTransition(geofenceId, determinedTransition, debugId);
      }
      else
      {
		// The retry goes through verify, so it waits the full delay again before the next location
		// request.
		GeofenceTransitionsVerifier geofenceTransitionsVerifier = GeofenceTransitionsVerifier.getInstance(context);
        geofenceTransitionsVerifier.verify(geofenceId, determinedTransition, location, attempt+1, debugId);
      } 
  	}

    
  }

  /**
   * Receives the single requested fix and decides whether the transition really happened.
   */
  private static class VerifierLocationListenerImpl implements LocationListener 
  {

    private AbstractGeofencingGooglePlay geofencingGooglePlay;
	private final Context context;
	private int determinedTransition;
	private String geofenceId;
	private String debugId;
	
    public VerifierLocationListenerImpl(String geofenceId, int determinedTransition, AbstractGeofencingGooglePlay geofencingGooglePlay, Context context, String debugId) 
    {
      this.geofencingGooglePlay = geofencingGooglePlay;
      this.context = context;
      this.geofenceId = geofenceId;
      this.determinedTransition = determinedTransition;
      this.debugId = debugId;
    }

    @Override
	public void onLocationChanged(Location location) 
	{
      // Updates are removed first so that only one fix is ever processed for this verification.
      geofencingGooglePlay.removeLocationUpdates(this);
      // The attempt 0 and the new location only fill extras. The cancel matches the one timeout
      // slot regardless.
      AlarmScheduler.removeTimeout(geofenceId, determinedTransition, location, 0, context, debugId);
      if (GeofenceTransitionsVerifier.matchTransition(geofenceId, determinedTransition, location, this.getClass(), debugId))
      {
        NotificationHelper.sendNotification(VerifierLocationListenerImpl.class.getSimpleName(), "verification ok", R.mipmap.icon, debugId);
        LoggingHelper.log(VerifierLocationListenerImpl.class, "verification ok", debugId);
        handleTransition();
      }
      else
      {
        NotificationHelper.sendNotification(VerifierLocationListenerImpl.class.getSimpleName(), "verification n.ok", R.mipmap.icon, debugId);
        LoggingHelper.log(VerifierLocationListenerImpl.class, "verification n.ok", debugId);
        // restart geofencing if the geofence is still stored
        GeofenceStore geofenceStore = new GeofenceStore(context);
        Geofence geofence = geofenceStore.getGeofence(geofenceId);
        // A geofence that has already been removed from the store leads to no restart, so a failed
        // check for it simply ends here.
        if (geofence != null)
        {
          GeofenceRestarter.restart(context);
        }
      }
    }
    
    private void handleTransition()
    {
      GeofenceTransitionsHandler geofenceTransitionsHandler = new GeofenceTransitionsHandler();
      geofenceTransitionsHandler.handleTransition(geofenceId, determinedTransition, debugId);
    }
    
  }
  
}
