// Part of the Google Play services stand-in (stubs/play-services): a circular fence.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private boolean regionSet;
		private int transitionTypes;
		private long expirationDuration = NEVER_EXPIRE;
		private int notificationResponsiveness;

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.regionSet = true;
			return this;
		}

		/**
		 * Milliseconds the fence is kept after it is added; NEVER_EXPIRE (any negative value) keeps it.
		 */
		public Builder setExpirationDuration(long millis) {
			this.expirationDuration = millis;
			return this;
		}

		/**
		 * Kept but not used: the stand-in reports a crossing with the fix that shows it.
		 */
		public Builder setNotificationResponsiveness(int millis) {
			this.notificationResponsiveness = millis;
			return this;
		}

		/**
		 * GEOFENCE_TRANSITION_ENTER and/or GEOFENCE_TRANSITION_EXIT; other crossings are not reported.
		 */
		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Geofence build() {
			if (requestId == null)
				throw new IllegalArgumentException("Request ID not set.");
			if (!regionSet || radius <= 0)
				throw new IllegalArgumentException("Geofence region not set.");
			return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
		}
	}
}
