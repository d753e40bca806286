/*
 * Bridges JavaScript calls from Cordova to the stored home geofence and to the Google Play
 * location client. `execute` routes each action by name. `initializePlugin` must come first,
 * because it creates `storage` and `geofencingGooglePlay`, and most other actions use them.
 * Results that arrive later come back as local broadcasts. `LocationServiceReceiver` handles them
 * and rebuilds a `CallbackContext` from the callback id stored in each broadcast's extras, so the
 * reply reaches the JavaScript call that started the work. The activity lifecycle hooks connect
 * the client on resume, disconnect it on pause and unregister the receiver on destroy.
 */
package de.torrorel.geofencing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import de.torrorel.geofencing.googleplay.AbstractGeofencingGooglePlay;
import de.torrorel.geofencing.googleplay.GeofencingGooglePlay;
import de.vattenfall.SmartHomeManager.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingPlugin extends CordovaPlugin {
	
	/**
	 * Null until `init` runs; every action except `getDeviceName` and the unknown-action path
	 * needs it or `geofencingGooglePlay` to be set.
	 */
	private GeofenceStore storage;
	private GeofencingGooglePlay geofencingGooglePlay;
    /**
     * Kept so that a second `init` and `onDestroy` can unregister the same instance that was
     * registered.
     */
    private LocationServiceReceiver broadcastReceiver;
	private IntentFilter intentFilter;
	
	private final static String INITIALIZE_PLUGIN = "initializePlugin";
	private static final String ACTION_GET_CURRENT_LOCATION = "getCurrentLocation";
	private final static String ACTION_SET_HOME_LOCATION = "setHomeLocation";
	private final static String ACTION_UNSET_HOME_LOCATION = "unsetHomeLocation";
	private final static String ACTION_GET_HOME_LOCATION = "getHomeLocation";
	private final static String ACTION_GET_DEVICE_NAME = "getDeviceName";
	private final static String ACTION_GET_DEVICE_ID = "getDeviceId";
	private static final String ACTION_RESUME_GEOFENCING = "resumeGeofencing";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		Log.d("GPGeofencing", action + " - callbackContext in: " + callbackContext.getCallbackId());
		return executeAction(action, args, callbackContext);
	}
	
	/**
	 * Returns true for every known action, even when the reply is an error, and false only for an
	 * unknown name, which tells Cordova the action does not exist.
	 */
	private boolean executeAction(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals(INITIALIZE_PLUGIN)) {
			// Sends no result to the callback, so the JavaScript side gets no success or error for
			// this call.
			init();
			return true;
		} else if (action.equals(ACTION_GET_CURRENT_LOCATION)) {
			// A non-empty message means Play services or device location is unusable, and the
			// request is rejected before any location work starts.
			String msg = errorMessage();
			if (StringUtils.isEmpty(msg)) {
				getCurrentLocation(callbackContext);
			} else {
				callbackContext.error(errorAsJSON(msg));
			}
			return true;
		} else if (action.equals(ACTION_RESUME_GEOFENCING)) {
			// Positional arguments: index 0 is the user and index 1 the auth token; a missing
			// index throws `JSONException` out of `execute`.
			String user = args.getString(0);
			String authToken = args.getString(1);
			resumeGeofencing(user, authToken, callbackContext);
			return true;
        } else if (action.equals(ACTION_SET_HOME_LOCATION)) {
            String msg = errorMessage();
			if (StringUtils.isEmpty(msg)) {
				// Takes one object argument; a missing key makes `getDouble` or `getString` throw,
				// and nothing is stored in that case.
				JSONObject arg_object = args.getJSONObject(0);
				double latitude = arg_object.getDouble("latitude");
				double longitude = arg_object.getDouble("longitude");
				// The radius arrives as a double and is narrowed to float to match the geofence
				// type.
				float RADIUS = (float)arg_object.getDouble("radius");
				String auth_token = arg_object.getString("authToken");
				String deviceId = arg_object.getString("deviceId");
				String user = arg_object.getString("user");
				setHomeLocation(latitude, longitude, RADIUS, auth_token, deviceId, user, callbackContext);
			} else {
				callbackContext.error(errorAsJSON(msg));
			}
			return true;
        } else if (action.equals(ACTION_UNSET_HOME_LOCATION)) {
			String user = args.getString(0);
        	unsetHomeLocation(user, callbackContext);
        	return true;
        } else if (action.equals(ACTION_GET_HOME_LOCATION)) {
			String user = args.getString(0);
        	getHomeLocation(user, callbackContext);
        	return true;
		} else if (action.equals(ACTION_GET_DEVICE_NAME)) {
			callbackContext.success(Build.MODEL);
			return true;
		} else if (action.equals(ACTION_GET_DEVICE_ID)) {
			String user = args.getString(0);
			callbackContext.success(storage.getDeviceId(user));
			return true;
		} else {
			return false;
        }
	}
	
	/**
	 * Wraps the error text under a single `code` key, for example
	 * `{"code":"AndroidLocationServiceDisabled"}`.
	 */
	private JSONObject errorAsJSON(String msg) throws JSONException {
		JSONObject errorMsgJSON = new JSONObject();
		errorMsgJSON.put("code", msg);
		return errorMsgJSON;
	}
	
	/**
	 * The Play services check wins: if availability is not `SUCCESS`, its error text is returned
	 * and location is not checked. If Play services is available but location is off, the fixed
	 * `AndroidLocationServiceDisabled` is returned. Null means both checks passed.
	 */
	private String errorMessage() {
		int availability = AbstractGeofencingGooglePlay.Util.isGooglePlayServicesAvailable();
		String msg = null;
		if (availability != ConnectionResult.SUCCESS) {
			msg = AbstractGeofencingGooglePlay.Util.getGooglePlayServicesError(availability);
		} else if (!AbstractGeofencingGooglePlay.Util.isLocationServicesAvailable()) {
			msg = "AndroidLocationServiceDisabled";
		}
		return msg;
	}
	
	/**
	 * Registers the stored geofence again with its saved coordinates and refreshes only the token
	 * and the recent user. When nothing is stored for the user, nothing is registered or stored.
	 */
	private void resumeGeofencing(String user, String authToken, CallbackContext callbackContext) {
		Geofence geofence = storage.getGeofence(user);
		if (geofence != null) {
			storage.setAuthToken(authToken, user);
			storage.setRecentUser(user);
			geofencingGooglePlay.addGeofence(user, geofence.latitude, geofence.longitude, geofence.radius, callbackContext);
		}
	}
	
	private void setHomeLocation(double latitude, double longitude, float radius, String authToken, String deviceId, String user, CallbackContext callbackContext) {
		Geofence stored_geofence = storage.getGeofence(user);
		if (stored_geofence != null) {
			// remove already saved geofence
			unsetHomeLocation(user, null);
		}
		
		Geofence geofence = new Geofence(latitude, longitude, radius);
		storage.setGeofence(geofence, user);
		storage.setAuthToken(authToken, user);
		storage.setDeviceId(deviceId, user);
		storage.setRecentUser(user);
		geofencingGooglePlay.addGeofence(user, latitude, longitude, radius, callbackContext);
	}
	
	/**
	 * Removes the geofence from the Play client before clearing the stored keys. The callback may
	 * be null when this is called from `setHomeLocation`.
	 */
	private void unsetHomeLocation(String user, CallbackContext callbackContext) {
		geofencingGooglePlay.removeGeofence(user, callbackContext);
		storage.unsetGeofence(user);
		storage.unsetAuthToken(user);
		storage.unsetDeviceId(user);
		storage.unsetRecentUser();
	}
	
	/**
	 * Always replies with success: `[latitude, longitude, radius]` when a geofence is stored,
	 * otherwise an empty array.
	 */
	private void getHomeLocation(String user, CallbackContext callbackContext) {
        Geofence stored_geofence = storage.getGeofence(user);
        JSONArray result = new JSONArray();
        if (stored_geofence != null) {
            try {
                result.put(stored_geofence.latitude);
                result.put(stored_geofence.longitude);
                result.put(stored_geofence.radius);
            } catch (JSONException e) {
            	Log.d("GPGeofencing", "no stored geofence found");
            }
        } else {
            Log.d("GPGeofencing", "no stored geofence found");
        }
        callbackContext.success(result);
    }
	
	private void getCurrentLocation(CallbackContext callbackContext) {
		geofencingGooglePlay.getCurrentLocation(callbackContext);
	}
	
	/**
	 * The order matters: storage and client first, then exactly one receiver registered, and
	 * `connect` last, so broadcasts caused by connecting find a receiver. A repeated `init`
	 * unregisters the previous receiver before registering a new one.
	 */
	private void init() {
		Activity activity = cordova.getActivity();
		storage = new GeofenceStore(activity);
		geofencingGooglePlay = GeofencingGooglePlay.getOrCreateInstance(activity);
        if (broadcastReceiver != null) {
        	LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new LocationServiceReceiver(activity);
        intentFilter = createIntentFilter();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        geofencingGooglePlay.connect();
	}
	
	/**
	 * Accepts only the three actions below. An incoming intent's categories must all be present in
	 * this filter for it to be delivered.
	 */
	private IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("de.torrorel.geofencing.ACTION_GEOFENCES_ADDED");
        intentFilter.addAction("de.torrorel.geofencing.ACTION_LOCATION_UPDATED");
        intentFilter.addAction("de.torrorel.geofencing.ACTION_GEOFENCES_ERROR");
        intentFilter.addCategory("de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES");
        return intentFilter;
	}
	
	/**
	 * Reconnects only once `init` has created the client; before that, nothing is done.
	 */
	public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (geofencingGooglePlay != null) {
        	geofencingGooglePlay.connect();
        }
    }
    
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		if (geofencingGooglePlay != null) {
			geofencingGooglePlay.disconnect();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Reads the callback id saved in the extras and wraps it with this plugin's web view, so a
	 * result can reach the earlier JavaScript call. If the intent has no extras, `getExtras()`
	 * returns null and this throws.
	 */
	private CallbackContext callbackContextFromIntent(Intent intent) {
		//re-init a callback context from saved id
		String callbackId = intent.getExtras().getString("de.torrorel.geofencing.EXTRA_CALLBACK_CONTEXT");
        return new CallbackContext(callbackId, this.webView);
	}
	
	/**
	 * Declared as an inner class so it can reach `callbackContextFromIntent` and the plugin's web
	 * view.
	 */
	public class LocationServiceReceiver extends BroadcastReceiver {
		 
        private final Activity activity;
 
        public LocationServiceReceiver(Activity activity) {
        	this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Error broadcasts are checked first. Any action not matched here is logged and shown
        	// as a toast.
        	String action = intent.getAction();
            if (TextUtils.equals(action, "de.torrorel.geofencing.ACTION_GEOFENCES_ERROR")) {
                handleGeofenceError(context, intent);
            } else if (isGeofenceAdded(action)){
            	handleGeofenceStatus(intent);
            } else if (isLocationUpdate(action)) {
            	handleLocationUpdate(intent);
            } else {
            	Log.e("GPGeofencing", activity.getString(R.string.invalid_action_detail, action));
                Toast.makeText(context, R.string.invalid_action, Toast.LENGTH_LONG).show();
            }
        }

		/**
		 * Replies with `[latitude, longitude, address]` taken from the broadcast's extras.
		 */
		private void handleLocationUpdate(Intent intent) {
			CallbackContext callbackContext = callbackContextFromIntent(intent);
			double latitude = intent.getExtras().getDouble("de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE");
			double longitude = intent.getExtras().getDouble("de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE");
			String address = intent.getExtras().getString("de.torrorel.geofencing.EXTRA_GEOFENCE_ADDRESS");
			JSONArray userLocation = new JSONArray();
			try {
				userLocation.put(latitude);
				userLocation.put(longitude);
				userLocation.put(address);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getLocalizedMessage());
			}
			Log.d("GPGeofencing", "handleLocationUpdate" + " - callbackContext" + callbackContext.getCallbackId());
			callbackContext.success(userLocation);
		}

		private boolean isLocationUpdate(String action) {
			return TextUtils.equals(action, "de.torrorel.geofencing.ACTION_LOCATION_UPDATED");
		}

		private boolean isGeofenceAdded(String action) {
			return TextUtils.equals(action, "de.torrorel.geofencing.ACTION_GEOFENCES_ADDED");
		}

		/**
		 * A successful add replies with success and no payload.
		 */
		private void handleGeofenceStatus(Intent intent) {
			CallbackContext callbackContext = callbackContextFromIntent(intent);
			Log.d("GPGeofencing", "geofenceAdded" + " - callbackContext" + callbackContext.getCallbackId());
			callbackContext.success();
		}

		/**
		 * The status text from the extras is logged, shown as a toast and sent as the error result
		 * of the original call.
		 */
		private void handleGeofenceError(Context context, Intent intent) {
			String errorMessage = intent.getStringExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_STATUS");
            Log.e("GPGeofencing", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            callbackContextFromIntent(intent).error(errorMessage);
		}
    }
}
