/*
 * Persists per-user geofence coordinates, auth token and device ID in one private
 * SharedPreferences file, plus a single global record of the most recent user. Per-user entries
 * use keys of the form user + "_" + namespaced key, as built by KeyBuilder, so each user's values
 * sit side by side; the recent-user key has no prefix. Every write or removal uses its own editor
 * and commit, which writes to disk before returning.
 */
package de.torrorel.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

public class GeofenceStore {

    private final static String KEY_LATITUDE = Constants.NAMESPACE + ".KEY_LATITUDE";
    private final static String KEY_LONGITUDE = Constants.NAMESPACE + ".KEY_LONGITUDE";
    private final static String KEY_RADIUS = Constants.NAMESPACE + ".KEY_RADIUS";
    private final static String KEY_AUTH_TOKEN = Constants.NAMESPACE + ".KEY_AUTH_TOKEN";
    private final static String KEY_DEVICE_ID = Constants.NAMESPACE + ".KEY_DEVICE_ID";
    private final static String KEY_RECENT_USER = Constants.NAMESPACE + ".KEY_RECENT_USER";
    private final static String SHARED_PREFERENCES_NAME = Constants.NAMESPACE + ".GP_GEOFENCE";

    private final SharedPreferences preferences;

    public GeofenceStore(Context context) {

        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a Geofence when at least one of the three coordinate keys exists for user, and null
     * otherwise. Any missing key reads back as 0.0, so a user with only a stored radius of 50 gets
     * latitude 0.0, longitude 0.0 and radius 50.
     */
    public Geofence getGeofence(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        Geofence geofence = null;

        if (!allEmpty(keyBuilder.build(KEY_LATITUDE), keyBuilder.build(KEY_LONGITUDE), keyBuilder.build(KEY_RADIUS))) {


            // Builds by hand the same keys as keyBuilder.build. The values come back widened from
            // float, so coordinates carry only float precision.
            double latitude = preferences.getFloat(user + "_" + KEY_LATITUDE, 0.0f);
            double longitude = preferences.getFloat(user + "_" + KEY_LONGITUDE, 0.0f);
            float radius = preferences.getFloat(user + "_" + KEY_RADIUS, 0.0f);

            geofence = new Geofence(latitude, longitude, radius);

        }

        return geofence;
    }

    public void setGeofence(Geofence geofence, String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        // Coordinates are narrowed to float, which keeps about seven significant decimal digits.
        editor.putFloat(keyBuilder.build(KEY_LATITUDE), (float) geofence.latitude);
        editor.putFloat(keyBuilder.build(KEY_LONGITUDE), (float) geofence.longitude);
        editor.putFloat(keyBuilder.build(KEY_RADIUS), geofence.radius);
        editor.commit();
    }

    /**
     * Removes only the three geofence keys; the token, device ID and recent user stay.
     */
    public void unsetGeofence(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(keyBuilder.build(KEY_LATITUDE));
        editor.remove(keyBuilder.build(KEY_LONGITUDE));
        editor.remove(keyBuilder.build(KEY_RADIUS));
        editor.commit();
    }

    public String getAuthToken(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);
        return preferences.getString(keyBuilder.build(KEY_AUTH_TOKEN), null);
    }

    public void setAuthToken(String authToken, String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyBuilder.build(KEY_AUTH_TOKEN), authToken);
        editor.commit();

    }

    public void unsetAuthToken(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(keyBuilder.build(KEY_AUTH_TOKEN));
        editor.commit();
    }

    /**
     * A null user still yields keys, prefixed "null_", because Java string concatenation turns
     * null into that text.
     */
    private class KeyBuilder {

        private String user;

        KeyBuilder(String user) {
            this.user = user;
        }

        String build(String key) {

            return user + "_" + key;
        }
    }


    /**
     * Returns true only if none of the keys is present, so one present key out of three makes it
     * false; with no keys passed it returns true.
     */
    private boolean allEmpty(String... keys) {

        boolean allEmpty = true;

        for (String key : keys) {
            allEmpty = allEmpty && !preferences.contains(key);
        }

        return allEmpty;
    }

    public void setDeviceId(String deviceId, String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyBuilder.build(KEY_DEVICE_ID), deviceId);
        editor.commit();
    }

    public String getDeviceId(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);
        return preferences.getString(keyBuilder.build(KEY_DEVICE_ID), null);
    }

    public void unsetDeviceId(String user) {

        KeyBuilder keyBuilder = new KeyBuilder(user);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(keyBuilder.build(KEY_DEVICE_ID));
        editor.commit();
    }


    /**
     * A single global entry shared by all users; GeofenceRestarter reads it to pick whose geofence
     * to resume.
     */
    public void setRecentUser(String user) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_RECENT_USER, user);
        editor.commit();

    }

    /**
     * Returns null when no user has been recorded, or after unsetRecentUser.
     */
    public String getRecentUser() {
        return preferences.getString(KEY_RECENT_USER, null);
    }

    public void unsetRecentUser() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_RECENT_USER);
        editor.commit();
    }

}
