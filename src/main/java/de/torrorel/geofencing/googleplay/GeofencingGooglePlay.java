/*
 * A singleton over the Play Services client for Cordova calls: it connects and disconnects the
 * client, adds and removes single geofences, and asks for the current location. Results are not
 * passed to the CallbackContext directly but sent as local broadcasts in
 * CATEGORY_LOCATION_SERVICES that carry the callback id, for a receiver to match. The
 * CallbackContext is only called directly to report that the client is not connected. Every
 * operation checks the connection first, so connect must have succeeded before any of them does
 * work.
 */
package de.torrorel.geofencing.googleplay;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.torrorel.geofencing.GeofencingFallbackHandler;
import de.torrorel.geofencing.Constants;
import de.torrorel.geofencing.LocationServiceErrorMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;

public class GeofencingGooglePlay extends AbstractGeofencingGooglePlay {
	
	/**
	 * The shared instance, created on the first call to getOrCreateInstance.
	 */
	private static GeofencingGooglePlay instance;

	protected GeofencingGooglePlay(Context context) {
		super(context);
	}

	/**
	 * The context from the first call is the one kept; contexts passed on later calls are ignored.
	 */
	public static GeofencingGooglePlay getOrCreateInstance(Context context) {
		if (instance == null) {
			instance = new GeofencingGooglePlay(context);
		}
		return instance;
	}
	
	/**
	 * The listener carries the callback id so the location broadcast can be matched to this call.
	 * The default expiration and a maxFixes of -1 apply.
	 */
	public void getCurrentLocation(final CallbackContext callbackContext) {
		LocationListener listener;
		if (!client.isConnected()) {
			callbackContext.error("Google Play Services are not connected.");
		} else {
			listener = new LocationListenerImpl(callbackContext.getCallbackId());
			getCurrentLocation(listener);
		}
	}
	
	@Override
	public String getBroadcastCategory() {
		return "de.torrorel.geofencing.CATEGORY_GOOGLE_PLAY_SERVICES";
	}

	@Override
	public void getCurrentLocation(LocationListener listener, long expiration, int maxFixes) {
		// No callback id is passed on.
		getCurrentLocation(listener, expiration, maxFixes, null);
	}
	
	@Override
	public void getCurrentLocation(LocationListener listener, long expiration, int maxFixes, String callbackId) {
		// When the client is disconnected, this returns silently without requesting anything. Only
		// priority, interval and expiration are set on the request; maxFixes and callbackId are
		// not used here.
		if (client.isConnected()) {
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Fixes come at the update interval, at high accuracy, until the expiration in
			// milliseconds passes.
			locationRequest.setInterval(Constants.LOCATION_UPDATE_INTERVAL);
			locationRequest.setExpirationDuration(expiration);
			LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener);
		}
	}
	
	/**
	 * A null callbackContext is accepted: when not connected nothing is reported, and otherwise
	 * the result broadcasts carry a null callback id.
	 */
	public void addGeofence(final String geofenceId, final double latitude, final double longitude, final float radius, CallbackContext callbackContext) {
		if (!client.isConnected()) {
			if (callbackContext != null)
				callbackContext.error("Google Play Services are not connected.");
		} else {
			registerGeofence(geofenceId, latitude, longitude, radius, callbackContext);
		}
	}

	private void registerGeofence(String geofenceId, double latitude, double longitude, float radius, CallbackContext callbackContext) {
		// Starts the GeofencingFallbackHandler timeout for this id before the request is sent.
		GeofencingFallbackHandler.startTimeout(geofenceId, this);
		// ResultCallbackImpl turns the returned status into a broadcast.
		ResultCallback<Status> resultCallback = new ResultCallbackImpl(callbackContext);
		registerGeofence(geofenceId, latitude, longitude, radius, resultCallback);
	}
	
	public void removeGeofence(String geofenceId, CallbackContext callbackContext) {
		// As in addGeofence, the not-connected case fails silently with a null callbackContext.
		if (!client.isConnected()) {
			if (callbackContext != null)
				callbackContext.error("Google Play Services are not connected.");
			return;
		}
		List<String> geofenceIds = new ArrayList<String>();
		geofenceIds.add(geofenceId);
		// It shares ResultCallbackImpl with adding, so a successful removal also broadcasts
		// ACTION_GEOFENCES_ADDED.
		PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(client, geofenceIds);
		ResultCallback<Status> resultCallback = new ResultCallbackImpl(callbackContext);
		// Uses the same 30-second result timeout as adding.
		pendingResult.setResultCallback(resultCallback, 30, TimeUnit.SECONDS);
	}
	
	/**
	 * Connecting is asynchronous, and the parent's onConnected sends the success broadcast once
	 * the client is ready.
	 */
	public void connect() {
		if (!client.isConnected())
			client.connect();
	}
	
	public void disconnect() {
		if (client.isConnected())
			client.disconnect();
	}

	
	/**
	 * Works as a one-shot listener: the first fix is looked up, reported and then unsubscribed.
	 */
	private class LocationListenerImpl implements LocationListener {
		private String callbackContextId;

		public LocationListenerImpl(String callbackContextId) {
			this.callbackContextId = callbackContextId;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Formatted to four decimal places in the default locale, and used only for the log.
			String currentLocation = String.format(Locale.getDefault(), "%.4f, %.4f", location.getLatitude(), location.getLongitude());
			Log.d("GPGeofencing", "onLocationChanged: "+currentLocation);
			// The address is looked up before updates are removed and before the broadcast is
			// sent.
			String address = GeofencingGooglePlayBackground.getAddress(location, context);
			// Removing itself after the first fix means each request yields a single location.
			removeLocationUpdates(this);
			sendLocationBroadcast(location, address, callbackContextId);
		}
	}
	
	private class ResultCallbackImpl implements ResultCallback<Status> {
		private String callbackContextId;

		/**
		 * With a null context the id stays null, and the broadcasts carry a null callback extra.
		 */
		public ResultCallbackImpl(CallbackContext callbackContext) {
			if (callbackContext != null)
				this.callbackContextId = callbackContext.getCallbackId();
		}

		@Override
		public void onResult(Status status) {
			// 0: success, any other code: error, broadcast with its message
			if (status.getStatusCode() == 0) {
				// No geofence id is sent, so the broadcast only ties the result to the caller
				// through its callback id.
				sendBroadcastIntent(context, "de.torrorel.geofencing.ACTION_GEOFENCES_ADDED", null, callbackContextId);
			} else {
				// The error broadcast carries the localized message. For example, status 7 gives
				// the network-error string, and any code above 11 gives the unknown-error string.
				Intent intent = new Intent("de.torrorel.geofencing.ACTION_GEOFENCES_ERROR")
						.addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES")
						.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_STATUS", LocationServiceErrorMessages.getErrorString(context, status.getStatusCode()))
						.putExtra("de.torrorel.geofencing.EXTRA_CALLBACK_CONTEXT", callbackContextId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			Log.d("GPGeofencing", status.toString());
		}
	}

	/**
	 * Sends the fix as latitude and longitude doubles, together with the looked-up address and the
	 * callback id.
	 */
	private void sendLocationBroadcast(Location location, String address, String callbackContextId){
		Intent intent = new Intent();
		intent.setAction("de.torrorel.geofencing.ACTION_LOCATION_UPDATED")
		      .addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES")
				.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE", location.getLatitude())
				.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE", location.getLongitude())
				.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_ADDRESS", address)
				
				.putExtra("de.torrorel.geofencing.EXTRA_CALLBACK_CONTEXT", callbackContextId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The geofenceId goes into EXTRA_GEOFENCE_IDS as a single string; the only caller here passes
	 * null.
	 */
	private static void sendBroadcastIntent(Context context, String action, String geofenceId, String callbackContextId) {
		Intent intent = new Intent();
		intent = intent.setAction(action)
		      .addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES")
				.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_IDS", geofenceId)
				.putExtra("de.torrorel.geofencing.EXTRA_CALLBACK_CONTEXT", callbackContextId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
