// Part of the Google Play services stand-in (stubs/play-services): what Geofence.Builder builds.
package com.google.android.gms.location;

import java.util.Locale;

final class CircularGeofence implements Geofence {

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final int transitionTypes;
	final long expirationDuration;

	CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationDuration) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionTypes = transitionTypes;
		this.expirationDuration = expirationDuration;
	}

	/**
	 * A fence read back from a transition intent, which carries only the request id.
	 */
	CircularGeofence(String requestId) {
		this(requestId, 0, 0, 0, 0, NEVER_EXPIRE);
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm]",
				requestId, transitionTypes, latitude, longitude, radius);
	}
}
