// Part of the Google Play services stand-in (stubs/play-services): location updates from Android's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each request on to LocationManager's GPS provider, with fixes on the main looper. One
 * request per listener: a new request for the same listener replaces the earlier one.
 */
public class FusedLocationProviderApi {

	private final Map<LocationListener, Updates> requests = new HashMap<LocationListener, Updates>();

	FusedLocationProviderApi() {
	}

	/**
	 * Keeps the request's interval; updates stop after its expiration duration (counted from this
	 * call) or after its number of updates, whichever comes first.
	 */
	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		long now = SystemClock.elapsedRealtime();
		long duration = Math.max(0, request.expirationDuration);
		long expiresAt = duration > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + duration;
		final Updates updates = new Updates(manager, listener, request.numUpdates, expiresAt);

		Updates replaced;
		synchronized (requests) {
			replaced = requests.put(listener, updates);
		}
		if (replaced != null)
			replaced.end();
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, updates, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// e.g. SecurityException without the location permission, passed on as the real API does
			updates.end();
			throw e;
		}
		if (duration < Long.MAX_VALUE / 2) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					updates.end();
				}
			}, duration);
		}
		return new PendingResult<Status>(new Status(0));
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Updates updates;
		synchronized (requests) {
			updates = requests.remove(listener);
		}
		if (updates != null)
			updates.end();
		return new PendingResult<Status>(new Status(0));
	}

	private class Updates implements android.location.LocationListener {
		private final LocationManager manager;
		private final LocationListener listener;
		private final int numUpdates;
		private final long expiresAt;
		private int delivered;
		private boolean ended;

		Updates(LocationManager manager, LocationListener listener, int numUpdates, long expiresAt) {
			this.manager = manager;
			this.listener = listener;
			this.numUpdates = numUpdates;
			this.expiresAt = expiresAt;
		}

		void end() {
			synchronized (this) {
				if (ended)
					return;
				ended = true;
			}
			synchronized (requests) {
				if (requests.get(listener) == this)
					requests.remove(listener);
			}
			manager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(Location location) {
			boolean expired;
			boolean last = false;
			synchronized (this) {
				if (ended)
					return;
				expired = SystemClock.elapsedRealtime() >= expiresAt;
				if (!expired)
					last = ++delivered >= numUpdates;
			}
			if (expired || last)
				end();
			if (!expired)
				listener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
