// Part of the Google Play services stand-in (stubs/play-services): how often and how long to locate.
package com.google.android.gms.location;

/**
 * Every request is served from the GPS provider, whatever the priority.
 */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = 102;
	long interval = 60 * 60 * 1000L;
	long expirationDuration = Long.MAX_VALUE;
	int numUpdates = Integer.MAX_VALUE;

	public LocationRequest() {
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Milliseconds wanted between fixes.
	 */
	public LocationRequest setInterval(long millis) {
		if (millis < 0)
			throw new IllegalArgumentException("invalid interval: " + millis);
		this.interval = millis;
		return this;
	}

	/**
	 * Updates stop this many milliseconds after the request is made.
	 */
	public LocationRequest setExpirationDuration(long millis) {
		this.expirationDuration = millis;
		return this;
	}

	/**
	 * Updates stop after this many fixes; unlimited unless set.
	 */
	public LocationRequest setNumUpdates(int numUpdates) {
		if (numUpdates <= 0)
			throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
		this.numUpdates = numUpdates;
		return this;
	}
}
