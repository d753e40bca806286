/*
 * Connects to Google Play Services on demand and, once connected, either starts fused location
 * updates or registers a geofence. Each public request registers a one-shot local receiver for the
 * connection success and error actions, then calls connect(); the receiver removes itself on the
 * first matching broadcast and acts only on success. connect() also restarts a Timer that calls
 * disconnect() when the timeout elapses, so each new request pushes the disconnect back.
 * timerTimeoutSemaphore guards the timer field.
 */
package de.torrorel.geofencing.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.torrorel.geofencing.GeofencingFallbackHandler;
import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.Constants;
import de.torrorel.geofencing.util.NotificationHelper;
import de.vattenfall.SmartHomeManager.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class GeofencingGooglePlayBackground extends AbstractGeofencingGooglePlay {
	private Object timerTimeoutSemaphore = new Object();
	private Timer timerTimeout;

	protected GeofencingGooglePlayBackground(Context applicationContext) {
		super(applicationContext);
	}

	/**
	 * Builds a new instance on every call, so the timer and its lock are not shared between
	 * returned objects.
	 */
	public static GeofencingGooglePlayBackground getInstance(Context context) {
		return new GeofencingGooglePlayBackground(context);
	}

	@Override
	public String getBroadcastCategory() {
		return "de.torrorel.geofencing.CATEGORY_GOOGLE_PLAY_BACKGROUND_SERVICES";
	}

	@Override
	public void getCurrentLocation(final LocationListener locationListener, final long expirationDuration, final int numUpdates) {
		getCurrentLocation(locationListener, expirationDuration, numUpdates, null);
	}

	@Override
	public void getCurrentLocation(final LocationListener locationListener, final long expirationDuration, final int numUpdates, final String debugId) {
		LoggingHelper.log(GeofencingGooglePlayBackground.class, "getCurrentLocation exp="+expirationDuration+" numUpd="+numUpdates, debugId);

		// One-shot receiver: it unregisters on the first success or error broadcast, so an error
		// ends the request with no updates. Every pending receiver uses the same filter, so one
		// success broadcast releases all of them.
		BroadcastReceiver googlePlayConnectionReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

				String action = intent.getAction();
				LoggingHelper.log(GeofencingGooglePlayBackground.class, "googlePlayConnectionReceiver.onReceive action="+action, debugId);
				if (action.equals("de.torrorel.geofencing.ACTION_CONNECTION_SUCCESS")) {
					// Create the LocationRequest object
					LocationRequest locationRequest = new LocationRequest();
					locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

					// When numUpdates is 0 or less, the count is not capped and updates run until
					// expirationDuration runs out.
					locationRequest.setInterval(Constants.LOCATION_UPDATE_INTERVAL);
					locationRequest.setExpirationDuration(expirationDuration);
					if (numUpdates > 0)
						locationRequest.setNumUpdates(numUpdates);

					// Updates reach the caller's listener directly; the PendingResult only reports
					// whether the request was accepted, and the callback below just logs it,
					// waiting at most 30 seconds.
					com.google.android.gms.common.api.PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener);

					ResultCallback<Status> resultCallback = new ResultCallback<Status>()
					{

						@Override
						public void onResult(Status status) {
							String msg = "requestLocationUpdates" + status.getStatus();
							LoggingHelper.log(GeofencingGooglePlayBackground.class, msg, debugId);
						}

					};
					pendingResult.setResultCallback(resultCallback, 30, TimeUnit.SECONDS);
				}
			}
		};
		// Registered before connect() so the receiver is in place for the outcome, including the
		// immediate broadcast connect() sends when already connected.
		LocalBroadcastManager.getInstance(context).registerReceiver(googlePlayConnectionReceiver, googlePlayIntentFilter());
		connect();
	}
	
	/**
	 * Add a new geofence for the specified location. The geofence is registered once Google Play Services is connected.
	 * @param geofenceId
	 * @param latitude
	 * @param longitude
	 * @param radius
	 * @param debugId
	 */
	public void addGeofence(final String geofenceId, final double latitude, final double longitude, final float radius, final String debugId) {
		BroadcastReceiver googlePlayConnectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				
				String action = intent.getAction();
				
				if(action.equals("de.torrorel.geofencing.ACTION_CONNECTION_SUCCESS")) {
					registerGeofence(geofenceId, latitude, longitude, radius, debugId);
				}
			}
		};
		
		LocalBroadcastManager.getInstance(context).registerReceiver(googlePlayConnectionReceiver, googlePlayIntentFilter());
		
		connect();
	}

	private void registerGeofence(String geofenceId, double latitude, double longitude, float radius, String debugId) {
		// Started before registration; GeofenceTransitionsIntentService cancels this timeout per
		// geofence id when a transition for that id arrives.
		GeofencingFallbackHandler.startTimeoutForBackground(geofenceId, context, debugId);
		ResultCallback<Status> resultCallback = new ResultCallbackImpl();
		registerGeofence(geofenceId, latitude, longitude, radius, resultCallback);
	}
	
	private IntentFilter googlePlayIntentFilter() {
		IntentFilter googlePlayIntentFilter = new IntentFilter();
		googlePlayIntentFilter.addCategory("de.torrorel.geofencing.CATEGORY_GOOGLE_PLAY_BACKGROUND_SERVICES");
		googlePlayIntentFilter.addAction("de.torrorel.geofencing.ACTION_CONNECTION_SUCCESS");
		googlePlayIntentFilter.addAction("de.torrorel.geofencing.ACTION_CONNECTION_ERROR");
		return googlePlayIntentFilter;
	}
	
	public String getAddress(Location location) {
		return getAddress(location, context);
	}
	
	/**
	 * Asks for at most one result and formats first address line, locality and country with
	 * commas; the line is empty when the max line index is -1, and a missing locality or country
	 * prints as null. Returns null when nothing is found or IOException is thrown.
	 */
	public static String getAddress(Location location, Context context) {
		String address = null;
		
		Geocoder geocoder = new Geocoder(context);
		try {
			List<Address> addrList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addrList != null && addrList.size() > 0) {
				Address addr = addrList.get(0);
				address = String.format("%s, %s, %s",
						addr.getMaxAddressLineIndex() >= 0 ? addr.getAddressLine(0) : "",
						addr.getLocality(),
						addr.getCountryName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return address;
	}
	
	/**
	 * Connect with Google Play Services. The connection is dropped again after the timeout.
	 */
	private void connect() {
		connect(Constants.GOOGLE_PLAY_CONNECTION_TIMEOUT);
	}

	/**
	 * Any pending timeout is cancelled and a fresh one scheduled first, so the countdown starts
	 * from this call. A connected client gets the success broadcast at once, and client.connect()
	 * is called in every case.
	 */
	private void connect(long timeout) {
		synchronized (timerTimeoutSemaphore) {
			if (timerTimeout != null) {
				cancelTimerTimeout();
			}
			createTimerTimeout(timeout);

			if (client.isConnecting()) {
				NotificationHelper.sendNotification(GeofencingGooglePlayBackground.class.getSimpleName(), "client already connecting", R.mipmap.icon, null);
				LoggingHelper.log(GeofencingGooglePlayBackground.class, "client already connecting", null);
			} else if (client.isConnected()) {
				NotificationHelper.sendNotification(GeofencingGooglePlayBackground.class.getSimpleName(), "client already connected", R.mipmap.icon, null);
				LoggingHelper.log(GeofencingGooglePlayBackground.class, "client already connected", null);
				sendConnectionSuccessfullBroadcast();
			}
			client.connect();
		}
	}
	
	/**
	 * Disconnect from Google Play Services.
	 */
	private void disconnect() {
		// Runs on the timer thread when the timeout fires; Timer.cancel may be called from inside
		// its own task.
		synchronized (timerTimeoutSemaphore) {
			if (timerTimeout != null) {
				cancelTimerTimeout();
			}
			client.disconnect();
		}
	}
	
	private class TimeOutTimerTask extends TimerTask {
		@Override
		public void run() {
		}
	}
	
	private void createTimerTimeout(long timeout) {
		synchronized (timerTimeoutSemaphore) {
			timerTimeout = new Timer();
			timerTimeout.schedule(new TimerTask() {
				@Override
				public void run() {
					disconnect();
				}
			}, timeout);
		}
	}
	
	/**
	 * Requires timerTimeout to be non-null, which both callers check first; nulling the field
	 * marks that no timeout is pending.
	 */
	private void cancelTimerTimeout() {
		synchronized (timerTimeoutSemaphore) {
			timerTimeout.cancel();
			timerTimeout.purge();
			timerTimeout = null;
		}
	}
	
	private class ResultCallbackImpl implements ResultCallback<Status> {
		@Override
		public void onResult(Status status) {
			// Only status code 0, the Play Services success code, broadcasts; other statuses are
			// just logged.
			if(status.getStatusCode() == 0) {
				sendBroadcastIntent(context, "de.torrorel.geofencing.ACTION_GEOFENCES_ADDED", null);
			} else if (status.getStatusCode() == 1) {
			}
			
			Log.d("GPGeofencing", status.toString());
		}
	}
	
	/**
	 * Sent in the location-services category, so the connection receivers here never see it;
	 * geofenceId may be null, as ResultCallbackImpl passes.
	 */
	private static void sendBroadcastIntent(Context context, String action, String geofenceId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent = broadcastIntent.setAction(action)
				.addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES")
				.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS", geofenceId);
				
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}
	
}
