// Part of the Google Play services stand-in (stubs/play-services): circular fences watched on Android's GPS provider.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the added fences in a process-wide registry, by request id (adding an id again replaces
 * the fence and forgets its last side). While any fence is kept, fixes of LocationManager's GPS
 * provider are watched on the main looper, and each crossing sends the fence's PendingIntent.
 *
 * Crossing: a fix is inside when its distance to the centre (Location.distanceBetween) is at most
 * the radius, so the boundary counts as inside. Each fence remembers whether the last fix was
 * inside. The first fix after adding is reported as ENTER when it lies inside (like an initial
 * enter trigger) and only recorded when outside; after that every change of side is reported, as
 * ENTER or EXIT, if the fence's transition types include it. One intent is sent per fence and
 * crossing.
 *
 * Both calls need a connected client and throw IllegalStateException otherwise. While the device's
 * location setting is off, adding answers GEOFENCE_NOT_AVAILABLE (1000) and keeps nothing.
 */
public class GeofencingApi {

	private static final String TAG = "GmsStandIn";
	private static final int GEOFENCE_NOT_AVAILABLE = 1000;

	private final Map<String, Kept> fences = new LinkedHashMap<String, Kept>();
	private final Monitor monitor = new Monitor();
	private Context context;
	private LocationManager listeningOn;

	GeofencingApi() {
	}

	public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
		requireConnected(client);
		if (Settings.Secure.getInt(client.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF)
			return new PendingResult<Status>(new Status(GEOFENCE_NOT_AVAILABLE));
		Context applicationContext = client.getContext().getApplicationContext();
		if (applicationContext == null)
			applicationContext = client.getContext();
		long now = SystemClock.elapsedRealtime();
		synchronized (fences) {
			if (context != applicationContext) {
				// A new application context means a new process for the app (as between Robolectric
				// tests): fences of the old one are dropped.
				stopListening();
				fences.clear();
				context = applicationContext;
			}
			for (Geofence geofence : geofences) {
				if (!(geofence instanceof CircularGeofence))
					throw new IllegalArgumentException("Geofence not built by Geofence.Builder: " + geofence);
				CircularGeofence circle = (CircularGeofence) geofence;
				long expiresAt = circle.expirationDuration < 0 || circle.expirationDuration > Long.MAX_VALUE - now
						? Long.MAX_VALUE : now + circle.expirationDuration;
				fences.put(circle.requestId, new Kept(circle, pendingIntent, expiresAt));
			}
			if (!fences.isEmpty() && listeningOn == null) {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, monitor, Looper.getMainLooper());
				listeningOn = manager;
			}
		}
		return new PendingResult<Status>(new Status(0));
	}

	/**
	 * Ids that are not kept are ignored.
	 */
	public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
		requireConnected(client);
		synchronized (fences) {
			for (String requestId : requestIds)
				fences.remove(requestId);
			if (fences.isEmpty())
				stopListening();
		}
		return new PendingResult<Status>(new Status(0));
	}

	private static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected.");
	}

	private void stopListening() {
		if (listeningOn != null) {
			listeningOn.removeUpdates(monitor);
			listeningOn = null;
		}
	}

	private void onFix(Location fix) {
		List<Kept> crossed = new ArrayList<Kept>();
		List<Integer> transitions = new ArrayList<Integer>();
		Context sendContext;
		synchronized (fences) {
			long now = SystemClock.elapsedRealtime();
			float[] distance = new float[1];
			for (Iterator<Kept> it = fences.values().iterator(); it.hasNext();) {
				Kept kept = it.next();
				if (now >= kept.expiresAt) {
					it.remove();
					continue;
				}
				CircularGeofence circle = kept.geofence;
				Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), circle.latitude, circle.longitude, distance);
				boolean inside = distance[0] <= circle.radius;
				Boolean wasInside = kept.inside;
				kept.inside = inside;
				int transition;
				if (wasInside == null)
					transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
				else if (wasInside.booleanValue() != inside)
					transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				else
					transition = 0;
				if (transition != 0 && (circle.transitionTypes & transition) != 0) {
					crossed.add(kept);
					transitions.add(transition);
				}
			}
			if (fences.isEmpty())
				stopListening();
			sendContext = context;
		}
		// Sent outside the lock, so whatever the intent starts may add or remove fences.
		for (int i = 0; i < crossed.size(); i++)
			send(sendContext, crossed.get(i), transitions.get(i), fix);
	}

	private void send(Context sendContext, Kept kept, int transition, Location fix) {
		ArrayList<String> requestIds = new ArrayList<String>();
		requestIds.add(kept.geofence.requestId);
		Intent fillIn = new Intent();
		fillIn.putExtra(LocationClient.EXTRA_TRANSITION, transition);
		fillIn.putStringArrayListExtra(LocationClient.EXTRA_GEOFENCE_LIST, requestIds);
		fillIn.putExtra(LocationClient.EXTRA_TRIGGERING_LOCATION, new Location(fix));
		try {
			kept.pendingIntent.send(sendContext, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			// Nobody listens any more: the fence is dropped.
			Log.w(TAG, "PendingIntent cancelled, removing geofence " + kept.geofence.requestId);
			synchronized (fences) {
				if (fences.get(kept.geofence.requestId) == kept)
					fences.remove(kept.geofence.requestId);
				if (fences.isEmpty())
					stopListening();
			}
		}
	}

	private static class Kept {
		final CircularGeofence geofence;
		final PendingIntent pendingIntent;
		final long expiresAt;
		// null until the first fix after adding
		Boolean inside;

		Kept(CircularGeofence geofence, PendingIntent pendingIntent, long expiresAt) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
			this.expiresAt = expiresAt;
		}
	}

	private class Monitor implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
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
