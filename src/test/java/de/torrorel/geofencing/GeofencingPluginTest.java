/*
 * Drives GeofencingPlugin end to end the way the app's JavaScript would: each test calls actions
 * by name through JsBridge and, where needed, changes the simulated device (location fixes, the
 * location-mode setting, the Play services package, the activity's pause and resume), then reads
 * the answers the plugin sent back. Setup resets the static state that Robolectric keeps between
 * tests, clears the geocoder's addresses and starts MainActivity, so each test begins with a newly
 * loaded plugin. Answers and fence events are queued on the main looper, so the helpers idle it
 * before reading them. A fence hit is read from the intent that started
 * GeofenceTransitionsIntentService, whose first fence id is the user given to setHomeLocation.
 */
package de.torrorel.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import de.torrorel.geofencing.googleplay.GeofencingGooglePlay;
import de.torrorel.geofencing.transition.GeofenceTransitionsIntentService;
import de.vattenfall.SmartHomeManager.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * GeofencingPlugin's actions called through Cordova's bridge as the app's JavaScript calls them,
 * with the Play services stand-in and Robolectric's location manager and geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeofencingPluginTest.MapGeocoder.class)
public class GeofencingPluginTest {

    /**
     * The single argument setHomeLocation takes. Tests derive variants with replace: changing
     * "13.25" to "13.75" moves the centre about 34 km east (0.5 degrees of longitude at 52.5
     * degrees north), far outside the radius of 100.
     */
    private static final String ANNA_HOME = "{\"latitude\":52.5,\"longitude\":13.25,\"radius\":100,"
            + "\"authToken\":\"token-1\",\"deviceId\":\"device-1\",\"user\":\"anna\"}";

    private Application app;
    /**
     * Kept so that a test can pause and resume the activity that hosts the plugin.
     */
    private ActivityController<MainActivity> activity;
    private JsBridge js;

    @Before
    public void startAppWithPlayServicesAndLocationOn() throws Exception {
        // MAP is static and outlives a test, so addresses put by one test would otherwise answer
        // lookups in the next.
        MapGeocoder.MAP.clear();
        app = RuntimeEnvironment.getApplication();
        // Runs before buildActivity, so nothing started with the activity finds the previous
        // test's Play services singleton, and Play services and location are already on.
        startAppProcessWithPlayServicesAndLocationOn(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        js = new JsBridge(activity.get());
    }

    @Test
    public void initializePluginConnectsAndGetCurrentLocationAnswersTheFixWithItsAddress() throws Exception {
        // Null means initializePlugin sends no message at all, not even a no-result one, even
        // after the looper has run.
        assertNull(answerOf(js.exec("GeofencingPlugin", "initializePlugin", "[]")));
        String call = js.exec("GeofencingPlugin", "getCurrentLocation", "[]");
        // Putting the addresses after the call still works, because the lookup happens when the
        // fix arrives, not when getCurrentLocation is called.
        MapGeocoder.put(52.5163, 13.3777, "Pariser Platz 1");
        MapGeocoder.put(52.5170, 13.3889, "Unter den Linden 1");
        assertNull(answerOf(call));
        // The fix is about 7 m from Unter den Linden 1 (0.0001 degrees of longitude) and about 760
        // m from Pariser Platz 1, so MapGeocoder ranks Unter den Linden 1 first.
        giveFix(52.517, 13.3888);
        JsBridge.Answer answer = answerOf(call);
        assertTrue(answer.ok);
        assertEquals("[52.517,13.3888,\"Unter den Linden 1, Berlin, Deutschland\"]", answer.payload);
    }

    @Test
    public void getCurrentLocationNamesMissingPlayServicesBeforeDisabledLocationServices() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        JsBridge.Answer answer = answerOf(js.exec("GeofencingPlugin", "getCurrentLocation", "[]"));
        assertFalse(answer.ok);
        assertEquals("{\"code\":\"AndroidGooglePlayServiceMissing\"}", answer.payload);
        // With the package back and location still off, the location-mode check is the one that
        // fails.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
        answer = answerOf(js.exec("GeofencingPlugin", "getCurrentLocation", "[]"));
        assertFalse(answer.ok);
        assertEquals("{\"code\":\"AndroidLocationServiceDisabled\"}", answer.payload);
    }

    @Test
    public void setHomeLocationStoresAndRegistersTheFenceAndAnswersOnceAdded() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        String call = js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME + "]");
        // Read without idling, so this is null: the success is posted to the main looper, and only
        // answerOf's idle delivers it.
        assertNull(js.answer(call));
        assertTrue(answerOf(call).ok);
        GeofenceStore store = new GeofenceStore(app);
        assertEquals("token-1", store.getAuthToken("anna"));
        assertEquals("anna", store.getRecentUser());
        // A leading "s" marks a string payload; a user without a fence gets [] from
        // getHomeLocation.
        assertEquals("sdevice-1", answerOf(js.exec("GeofencingPlugin", "getDeviceId", "[\"anna\"]")).payload);
        assertEquals("[52.5,13.25,100]", answerOf(js.exec("GeofencingPlugin", "getHomeLocation", "[\"anna\"]")).payload);
        assertEquals("[]", answerOf(js.exec("GeofencingPlugin", "getHomeLocation", "[\"bob\"]")).payload);
        giveFix(52.5, 13.25);
        assertEquals("anna", enteredFence());
    }

    @Test
    public void setHomeLocationAgainReplacesTheFenceAndAMissingKeyFailsTheCall() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME + "]");
        String call = js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME.replace("13.25", "13.75") + "]");
        assertTrue(answerOf(call).ok);
        assertEquals("[52.5,13.75,100]", answerOf(js.exec("GeofencingPlugin", "getHomeLocation", "[\"anna\"]")).payload);
        // No service starts for a fix at the old centre, so the first fence was removed rather
        // than kept beside the new one.
        giveFix(52.5, 13.25);
        assertNull(shadowOf(app).getNextStartedService());
        giveFix(52.5, 13.75);
        assertEquals("anna", enteredFence());

        // bob's variant has no radius key. The call fails with Cordova's JSON_EXCEPTION status
        // (compared by ordinal, as JsBridge reports it), and nothing is stored for bob.
        JsBridge.Answer answer = answerOf(js.exec("GeofencingPlugin", "setHomeLocation",
                "[" + ANNA_HOME.replace("anna", "bob").replace("\"radius\":100,", "") + "]"));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), answer.status);
        assertEquals("[]", answerOf(js.exec("GeofencingPlugin", "getHomeLocation", "[\"bob\"]")).payload);
    }

    @Test
    public void unsetHomeLocationRemovesTheFenceFromPlayServicesAndClearsTheUsersValues() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME + "]");
        assertTrue(answerOf(js.exec("GeofencingPlugin", "unsetHomeLocation", "[\"anna\"]")).ok);
        GeofenceStore store = new GeofenceStore(app);
        assertNull(store.getAuthToken("anna"));
        assertNull(store.getRecentUser());
        // "N" is the bridge's encoding of null.
        assertEquals("N", answerOf(js.exec("GeofencingPlugin", "getDeviceId", "[\"anna\"]")).payload);
        assertEquals("[]", answerOf(js.exec("GeofencingPlugin", "getHomeLocation", "[\"anna\"]")).payload);
        // No service starts on a fix at the former centre, so the fence is gone from the
        // geofencing side as well as from the store.
        giveFix(52.5, 13.25);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumeGeofencingRegistersTheStoredFenceAgainWithTheNewToken() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME + "]");
        giveFix(52.5, 13.25);
        assertEquals("anna", enteredFence());
        String call = js.exec("GeofencingPlugin", "resumeGeofencing", "[\"anna\",\"token-2\"]");
        assertTrue(answerOf(call).ok);
        assertEquals("token-2", new GeofenceStore(app).getAuthToken("anna"));
        // Added again, the fence reports the fix inside it as a new enter.
        giveFix(52.5, 13.2501);
        assertEquals("anna", enteredFence());

        call = js.exec("GeofencingPlugin", "resumeGeofencing", "[\"bob\",\"token-3\"]");
        // bob has no stored fence: no answer comes at all, no token is stored, and anna stays the
        // recent user.
        assertNull(answerOf(call));
        assertNull(new GeofenceStore(app).getAuthToken("bob"));
        assertEquals("anna", new GeofenceStore(app).getRecentUser());

        // With location off, Play services refuse the fence, and the call gets the error.
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        JsBridge.Answer refused = answerOf(js.exec("GeofencingPlugin", "resumeGeofencing", "[\"anna\",\"token-4\"]"));
        assertFalse(refused.ok);
        // The payload is "s" plus the message that LocationServiceErrorMessages gives for code
        // 1000.
        assertEquals("s" + LocationServiceErrorMessages.getErrorString(app, 1000), refused.payload);
    }

    @Test
    public void getDeviceNameAnswersTheModel() throws Exception {
        // Sets Build.MODEL; the plugin answers it as a string, hence the "s".
        ShadowBuild.setModel("Pixel 9");
        assertEquals("sPixel 9", answerOf(js.exec("GeofencingPlugin", "getDeviceName", "[]")).payload);
    }

    @Test
    public void pauseAndResumeOfTheActivityDisconnectAndReconnectPlayServices() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        js.exec("GeofencingPlugin", "setHomeLocation", "[" + ANNA_HOME + "]");
        activity.pause();
        JsBridge.Answer answer = answerOf(js.exec("GeofencingPlugin", "getCurrentLocation", "[]"));
        // While the activity is paused, actions that need Play services answer with this string
        // message instead of acting.
        assertEquals("sGoogle Play Services are not connected.", answer.payload);
        answer = answerOf(js.exec("GeofencingPlugin", "unsetHomeLocation", "[\"anna\"]"));
        assertEquals("sGoogle Play Services are not connected.", answer.payload);
        // After resume the plugin is connected again, and a pending getCurrentLocation is answered
        // on the next fix.
        activity.resume();
        String call = js.exec("GeofencingPlugin", "getCurrentLocation", "[]");
        giveFix(52.5, 13.25);
        assertTrue(answerOf(call).ok);
    }

    @Test
    public void aLocationServicesErrorHandedToTheTransitionServiceIsShownByThePlugin() throws Exception {
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        // The intent carries only the geofencing error extra with code 7, and no transition or
        // fence list.
        Intent error = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.error_code", 7);
        handleInService(GeofenceTransitionsIntentService.class, error);
        assertEquals(LocationServiceErrorMessages.getErrorString(app, 7), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric keeps static fields between the tests of one sandbox; a new process of the app
     * starts without the Play services singleton. The device has Play services and location on.
     */
    static void startAppProcessWithPlayServicesAndLocationOn(Application app) throws Exception {
        Field instance = GeofencingGooglePlay.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // instance is static, so set takes null as its target object, and the value null clears
        // the field.
        instance.set(null, null);
        // This package is what the plugin checks for Play services; removing it gives
        // AndroidGooglePlayServiceMissing.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** The intent handled by a new instance of the service, as Android runs an IntentService. */
    static void handleInService(Class<? extends IntentService> type, Intent intent) throws Exception {
        // A new service instance is created but not started, because onStartCommand would hand the
        // intent to IntentService's worker thread.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected on IntentService; invoking it through reflection still runs
        // the subclass's override, on the test thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Work the service posts to the main thread, such as a toast, runs only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setLocationMode(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    private JsBridge.Answer answerOf(String callbackId) throws Exception {
        // The plugin's answers reach the bridge only when the main looper runs. Null afterwards
        // means no answer at all.
        shadowOf(Looper.getMainLooper()).idle();
        return js.answer(callbackId);
    }

    private void giveFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Robolectric hands the fix to the LocationManager's listeners. The idle runs what they
        // post, so transition services are recorded before enteredFence looks.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's geocoder, as a map of the addresses a test puts on it, nearest first (the app
     * makes a new Geocoder per fix, and Robolectric's own shadow answers only on an instance the
     * test holds).
     */
    @Implements(Geocoder.class)
    public static class MapGeocoder {
        /**
         * Shared by every Geocoder instance, so tests fill it without a handle on the app's
         * Geocoder.
         */
        private static final List<Address> MAP = new ArrayList<Address>();

        static void put(double latitude, double longitude, String street) {
            Address address = new Address(Locale.GERMANY);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, street);
            address.setLocality("Berlin");
            address.setCountryName("Deutschland");
            MAP.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Sorts a copy, so MAP keeps its insertion order. Each address is ranked by its
            // distance in metres from the asked point, computed by Location.distanceBetween.
            List<Address> nearest = new ArrayList<Address>(MAP);
            nearest.sort(Comparator.comparingDouble(address -> {
                float[] meters = new float[1];
                Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), meters);
                return meters[0];
            }));
            // Returns at most maxResults addresses; with none put, or maxResults 0, the list is
            // empty.
            return nearest.subList(0, Math.min(maxResults, nearest.size()));
        }
    }

    /** The fence id of the next transition Play services sent to the app's transition service. */
    private String enteredFence() {
        // Takes the oldest recorded start, so each call sees the next one. When none was recorded,
        // started is null and the test fails at getComponent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), started.getComponent().getClassName());
        // The first id in the extra that lists the fences behind the transition.
        return started.getStringArrayListExtra("com.google.android.location.intent.extra.geofence_list").get(0);
    }
}
