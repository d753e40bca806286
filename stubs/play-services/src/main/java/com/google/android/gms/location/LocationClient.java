// Part of the Google Play services stand-in (stubs/play-services): reads geofence transition intents.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the extras GeofencingApi puts into the fill-in intent it sends through a fence's
 * PendingIntent.
 */
public class LocationClient {

	static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";
	static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	// The request ids of the triggering fences, as an ArrayList<String>.
	static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
	static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

	private LocationClient() {
	}

	/**
	 * True only when an error code is present and not 0.
	 */
	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE) && intent.getIntExtra(EXTRA_ERROR_CODE, 0) != 0;
	}

	/**
	 * The error code, or -1 when there is none.
	 */
	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	/**
	 * GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT, or -1 when the intent has none.
	 */
	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/**
	 * The triggering fences rebuilt from their request ids (only getRequestId is meaningful), or
	 * null when the intent is not a geofence transition.
	 */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
		if (requestIds == null)
			return null;
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (String requestId : requestIds)
			geofences.add(new CircularGeofence(requestId));
		return geofences;
	}
}
