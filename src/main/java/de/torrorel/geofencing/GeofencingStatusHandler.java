/*
 * Hands a geofence enter or exit over to an `IntentService`, which reports it to a remote JSON-RPC
 * endpoint on the service's worker thread. `handleGeofenceTransition` packs the transition, user
 * and debug id into extras. `onHandleIntent` reads them back, loads the user's auth token and
 * device id from `GeofenceStore`, and posts `enterZone` or `exitZone`. When the server answers
 * `GEOFENCE_NOT_FOUND`, the local geofence and all stored data for that user are removed.
 */
package de.torrorel.geofencing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.torrorel.geofencing.googleplay.GeofencingGooglePlay;
import de.torrorel.geofencing.util.GeofenceUtil;
import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.util.NotificationHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingStatusHandler {
	private final Context context;

	public GeofencingStatusHandler(Context context) {
		this.context = context;
	}
	
	/* This method will be called when a Geofence enter/exit is detected */
	public void handleGeofenceTransition(int transitionType, String user, String debugId) {
		// `IntentService` runs each intent in `onHandleIntent` on one worker thread, one after
		// another, so the network call below does not block the caller.
		Intent intent = new Intent(context, GeofencingStatusHandlerIntentService.class);
		intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION", transitionType);
		intent.putExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_USER", user);
		intent.putExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID", debugId);
		context.startService(intent);
		Log.d("GPGeofencing", "handleGeofenceTransition");
	}
	
	/**
	 * Static and with a no-argument constructor, so Android can create the service without an
	 * outer instance.
	 */
	public static class GeofencingStatusHandlerIntentService extends IntentService {

		private GeofenceStore storage;

		public GeofencingStatusHandlerIntentService() {
			super(GeofencingStatusHandlerIntentService.class.getSimpleName());
		}

		/**
		 * Called when Service is instantiated and has started processing.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			storage = new GeofenceStore(this);
			
			// Defaults to -1 when the extra is missing; any value other than 1 is reported as
			// `exitZone`.
			int transition = intent.getIntExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION", -1);
			String user = intent.getStringExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_USER");
			String debugId = intent.getStringExtra("de.torrorel.geofencing.EXTRA_DEBUG_ID");
		
			setGeofencingStatus(transition, user, debugId);
		}

		private void setGeofencingStatus(int transition, String user, String debugId) {
			// report the transition to the remote service via JSON-RPC
			String auth_token = storage.getAuthToken(user);
			String deviceId = storage.getDeviceId(user);
			
			JSONArray params = new JSONArray();
			// The RPC takes a single parameter, the stored device id.
			params.put(deviceId);
			
			String UID = "GeolocationService";
			String status;
			if (transition == 1) {
				status = "enterZone";
			} else {
				status = "exitZone";
			}
			// For example, transition 1 gives the method name ending in
			// `GeolocationService/enterZone`.
			String method = "de.torrorel.vattenfall." + UID + "/" + status;
			JSONObject result = sendJSONRPC(method,params, auth_token, GeofencingStatusHandler.class.getSimpleName(), status, GeofenceUtil.getTransitionIcon(transition), debugId);
			try {
				// A missing `result` key throws `JSONException`. That is caught below, so nothing
				// is removed in that case.
				if (result != null && result.getString("result").equals("GEOFENCE_NOT_FOUND")) {
					GeofencingGooglePlay geofencingGooglePlay = GeofencingGooglePlay.getOrCreateInstance(getApplicationContext());
					// The client is connected before `removeGeofence` is called. The stored keys
					// are then cleared in the same way as `unsetHomeLocation` clears them.
					geofencingGooglePlay.connect();
					geofencingGooglePlay.removeGeofence(user, null);
					storage.unsetGeofence(user);
					storage.unsetAuthToken(user);
					storage.unsetDeviceId(user);
					storage.unsetRecentUser();
					Log.d("GPGeofencing", "GEOFENCE_NOT_FOUND");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Posts `{"jsonrpc":"2.0","method":…,"params":…}` with the auth token in a cookie. It
		 * returns the parsed response body, or null after a non-200 status, an I/O error or a
		 * parse error, all of which are only logged.
		 */
		private JSONObject sendJSONRPC(String method, JSONArray params, String auth_token, String notificationTitle, String text, int icon_id, String debugId) {
			HttpClient httpclient = new DefaultHttpClient();
			JSONObject res_JSON = null;
			try {
				HttpPost httpPost = new HttpPost(Constants.URL);
				
				JSONObject bodyJson = new JSONObject();
				bodyJson.put("jsonrpc", "2.0");
				bodyJson.put("method", method);
				bodyJson.put("params", params);
				
				// The token is sent quoted as the value of `REMEMBER_ME_COOKIE`.
				httpPost.addHeader("Cookie", "REMEMBER_ME_COOKIE=\"" + auth_token + "\"");
				httpPost.addHeader("Content-Type", "application/json");
				
				StringEntity postEntity = new StringEntity(bodyJson.toString(), "UTF-8");
				httpPost.setEntity(postEntity);
				
				// Send user notifications about status
				NotificationHelper.sendUncheckedNotification(NotificationHelper.getNotificationId(), notificationTitle, method, icon_id, null, debugId);
				LoggingHelper.log(getClass(), method, debugId);
				
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httpPost);
			    StatusLine statusLine = response.getStatusLine();
			    NotificationHelper.sendUncheckedNotification(NotificationHelper.getNotificationId(), notificationTitle, "Status code: " + statusLine.getStatusCode(), icon_id, null, debugId);
			    LoggingHelper.log(getClass(), "Status code: " + statusLine.getStatusCode(), debugId);
			    
			    // Only status 200 is read. Any other status closes the content and throws an
			    // `IOException`, which is caught below, so the method returns null.
			    if (statusLine.getStatusCode() == 200) {
			        ByteArrayOutputStream out = new ByteArrayOutputStream();
			        response.getEntity().writeTo(out);
			        out.close();
			        String responseString = out.toString();
			        Log.d("GPGeofencing", "responseString: " + responseString);
			        // Send user notifications about result
			        NotificationHelper.sendUncheckedNotification(NotificationHelper.getNotificationId(), notificationTitle, "responseString: " + responseString, icon_id, null, debugId);
			        LoggingHelper.log(getClass(), "responseString: " + responseString, debugId);
			        // A body that is not a JSON object throws `JSONException`, which is caught
			        // below and leaves the result null.
			        res_JSON = new JSONObject(responseString);
			    } else {
			        //Closes the connection.
			        response.getEntity().getContent().close();
			        throw new IOException(statusLine.getReasonPhrase());
			    }
			} catch (IOException e) {
			    Log.e("GPGeofencing", GeofenceUtil.stacktraceToString(e));
			    LoggingHelper.log(getClass(), e.getMessage(), debugId);
			} catch (JSONException e) {
			    Log.e("GPGeofencing", GeofenceUtil.stacktraceToString(e));
			    LoggingHelper.log(getClass(), e.getMessage(), debugId);
			} finally {
			    // Runs after success and after every failure, releasing the client's connections.
			    httpclient.getConnectionManager().shutdown();
			}
			return res_JSON;
		}
	}
}
