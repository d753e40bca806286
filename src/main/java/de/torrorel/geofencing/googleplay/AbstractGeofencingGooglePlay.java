/*
 * Wraps a GoogleApiClient for the location API. The constructor builds the client, and subclasses
 * connect it and use it to register circular geofences whose transitions are delivered to
 * GeofenceTransitionsIntentService, or to request location fixes. When the client connects, a
 * local broadcast tagged with the subclass's category announces it. The shorter getCurrentLocation
 * overloads fill in the default expiration and a maxFixes of -1, then end in the abstract forms
 * that subclasses implement. Util holds static checks of the device location setting and of Play
 * Services availability.
 */
package de.torrorel.geofencing.googleplay;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import de.torrorel.geofencing.App;
import de.torrorel.geofencing.Constants;
import de.torrorel.geofencing.transition.GeofenceTransitionsIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AbstractGeofencingGooglePlay {

	/**
	 * Used to build the client, the intents and the local broadcasts.
	 */
	protected final Context context;
	/**
	 * Built once in the constructor and not connected until a subclass calls connect on it.
	 */
	protected GoogleApiClient client;
	/**
	 * Cached after the first registration so that later registrations reuse the same intent.
	 */
	protected PendingIntent geofencePendingIntent;

	protected AbstractGeofencingGooglePlay(Context context) {
		this.context = context;
		buildClient();
	}

	/**
	 * Every geofence never expires and reports both entering and leaving; the radius is in meters.
	 * The request id is what identifies the geofence when it is later removed.
	 */
	protected Geofence coordinatesToGeofence(String geofenceId, double latitude, double longitude, float radius) {
		return new Geofence.Builder()
				.setCircularRegion(latitude, longitude, radius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setNotificationResponsiveness(Constants.NOTIFICATION_RESPONSIVENESS)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setRequestId(geofenceId).build();
	}

	/**
	 * Returns the cached intent when there is one. Otherwise it creates a service intent with
	 * request code 0 and FLAG_UPDATE_CURRENT, so all geofences share one target.
	 */
	protected PendingIntent createPendingIntent() {
		PendingIntent geofencePendingIntent;
		if (this.geofencePendingIntent != null) 
			geofencePendingIntent = this.geofencePendingIntent;
		else {
			Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
			geofencePendingIntent = PendingIntent.getService(
					context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return geofencePendingIntent;
	}

	protected void registerGeofence(String geofenceId, double latitude, double longitude, float radius, ResultCallback<Status> resultCallback) {
		Geofence geofence = coordinatesToGeofence(geofenceId, latitude, longitude, radius);
		List<Geofence> geofences = new ArrayList<Geofence>();
		geofences.add(geofence);

		// Storing the intent makes the next createPendingIntent call return it.
		geofencePendingIntent = createPendingIntent();
		PendingResult<Status> pendingResult = 
				LocationServices.GeofencingApi.addGeofences(client, geofences, geofencePendingIntent);
		// The callback receives the request's status, or a timeout status if no result arrives
		// within 30 seconds.
		pendingResult.setResultCallback(resultCallback, 30, TimeUnit.SECONDS);
	}

	/**
	 * Both listeners are inner classes, so their callbacks can reach this instance's broadcast
	 * category.
	 */
	private void buildClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
		
		builder = builder.addApi(LocationServices.API);
		builder = builder.addConnectionCallbacks(new ConnectionCallbacksImpl());
		this.client = builder.addOnConnectionFailedListener(new OnConnectionFailedListenerImpl())
		                     .build();
	}

	/**
	 * Stops updates for the given listener. GeofencingGooglePlay's listener calls this after its
	 * first fix.
	 */
	public void removeLocationUpdates(LocationListener locationListener) {
		LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
	}

	
	public abstract void getCurrentLocation(LocationListener listener, long expiration, int maxFixes);
	public abstract void getCurrentLocation(LocationListener listener, long expiration, int maxFixes, String callbackId);

	/**
	 * The call chain runs from the default expiration, to a maxFixes of -1, to the abstract
	 * three-argument form.
	 */
	public void getCurrentLocation(LocationListener listener) {
		getCurrentLocation(listener, Constants.LOCATION_UPDATE_EXPIRATION);
	}
	
	public void getCurrentLocation(LocationListener listener, int maxFixes) {
		getCurrentLocation(listener, Constants.LOCATION_UPDATE_EXPIRATION, maxFixes);
	}
	
	public void getCurrentLocation(LocationListener listener, long expiration) {
		getCurrentLocation(listener, expiration, -1);
	}
	
	/**
	 * This category is added to the connection-success broadcast so that receivers can tell
	 * implementations apart.
	 */
	public abstract String getBroadcastCategory();
	
	protected void sendConnectionSuccessfullBroadcast() {
		Intent intent = new Intent();
		intent.addCategory(getBroadcastCategory());
		intent.setAction("de.torrorel.geofencing.ACTION_CONNECTION_SUCCESS");
		// A local broadcast only reaches receivers registered inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Of the connection events, only onConnected sends anything; a suspension is only logged.
	 */
	private class ConnectionCallbacksImpl implements GoogleApiClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle bundle) {
			Log.d("GPGeofencing", "onConnected");
			sendConnectionSuccessfullBroadcast();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			String sCause = getCause(cause);
			Log.d("GPGeofencing", "onConnectionSuspended cause: "+sCause);
		}
		
		/**
		 * Turns the two known suspension causes into names for the log; any other value becomes
		 * "UNKNOWN CAUSE".
		 */
		private String getCause(int cause) {
			if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
				return "CAUSE_NETWORK_LOST";
			else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
				return "CAUSE_SERVICE_DISCONNECTED";
			else
				return "UNKNOWN CAUSE";
		}
		
	}
	
	private class OnConnectionFailedListenerImpl implements GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// Only logs the failure, and no broadcast is sent.
			Log.d("GPGeofencing", "onConnectionFailed");
		}
	}
	
	/**
	 * These helpers read App.applicationContext, so it must be set before they are called.
	 */
	public static class Util {
		
		public static boolean isLocationServicesAvailable() {
			ContentResolver contentResolver = App.applicationContext.getContentResolver();
			boolean available;
			// From KitKat on, the location-mode setting decides availability; on earlier versions,
			// the list of allowed providers does.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				int locationMode = 0;
				try {
					locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
				available = locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} else {
				String locationProviders =
						Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				// A null or empty provider list means no provider is enabled.
				available = !TextUtils.isEmpty(locationProviders);
			}
			return available;
		}
		
		public static int isGooglePlayServicesAvailable() {
			// Returns a ConnectionResult code, which is SUCCESS when Play Services are usable.
			return GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.applicationContext);
		}
		
		/**
		 * Maps five ConnectionResult codes to fixed names; any other code, SUCCESS included,
		 * yields null.
		 */
		public static String getGooglePlayServicesError(int code) {
			String result = null;
			switch (code) {
			case ConnectionResult.DATE_INVALID:
				result = "AndroidGooglePlayServiceDateInvalid";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				result = "AndroidGooglePlayServiceDisabled";
				break;
			case ConnectionResult.SERVICE_INVALID:
				result = "AndroidGooglePlayServiceInvalid";
				break;
			case ConnectionResult.SERVICE_MISSING:
				result = "AndroidGooglePlayServiceMissing";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				result = "AndroidGooglePlayServiceVersionUpdateRequired";
				break;
			}
			return result;
		}
	}
}
