package de.torrorel.geofencing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.torrorel.geofencing.GeofenceRestarter.GeofencingResumeAlarmReceiver;
import de.torrorel.geofencing.GeofencingFallbackHandler.TimeoutAlarmReceiver;
import de.torrorel.geofencing.GeofencingStatusHandler.GeofencingStatusHandlerIntentService;
import de.torrorel.geofencing.transition.GeofenceTransitionsIntentService;
import de.torrorel.geofencing.transition.GeofenceTransitionsVerifierImpl.LocationTimeoutAlarmReceiver;
import de.torrorel.geofencing.transition.GeofenceTransitionsVerifierImpl.TransitionVerificationAlarmReceiver;
import de.vattenfall.SmartHomeManager.MainActivity;
import de.vattenfall.smarthome.stubs.service.SmartHomeService;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.engine.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The background jobs, each started as Android starts it (a fix, an alarm, a boot, a started service)
 * after the home fence was set through the plug-in, up to the report the smart-home stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingBackgroundTest {

    /**
     * Home, user and device are what setHome sends to the plug-in.
     */
    private static final double HOME_LATITUDE = 52.52;
    private static final double HOME_LONGITUDE = 13.405;
    private static final String USER = "anna";
    private static final String DEVICE = "device-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private SmartHomeService smartHome;

    @Before
    public void setUp() throws Exception {
        GeofencingPluginTest.startAppProcessWithPlayServicesAndLocationOn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Listens on the port of Constants.URL so the app's reports reach it; a device id other
        // than DEVICE is used to get the not-found case.
        smartHome = new SmartHomeService(URI.create(Constants.URL).getPort(), DEVICE);
    }

    @After
    public void tearDown() {
        // Closing the server frees the port for the next test's server.
        smartHome.close();
    }

    @Test
    public void appPublishesItsContextForReceiversAndServices() {
        assertSame(app, App.applicationContext);
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedOnToTheEarlierHandler() {
        // The global handler is saved and restored in finally, so no handler outlives this test.
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            // Constructing App installs a handler that must pass the exception on exactly once to
            // the handler set just before.
            new App();
            RuntimeException crash = new IllegalStateException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }

    @Test
    public void verifiedEnterIsReportedWithDeviceIdAndToken() throws Exception {
        setHome(DEVICE);
        // A fix inside the fence makes the app start the transition service.
        fixMetresNorth(0);
        runStartedService(GeofenceTransitionsIntentService.class);
        fireAlarm(TransitionVerificationAlarmReceiver.class);
        fixMetresNorth(20);
        // The verification fix at 20 m, inside the fence, cancels the location timeout.
        assertNull(alarm(LocationTimeoutAlarmReceiver.class));
        runStartedService(GeofencingStatusHandlerIntentService.class);
        // The report holds the method, the device id in brackets, and the token from setHome as
        // REMEMBER_ME_COOKIE.
        assertEquals("[" + SmartHomeService.ENTER_ZONE + " [device-1] REMEMBER_ME_COOKIE=token-1]", smartHome.reports().toString());
        // The plug-in's fallback timeout was cancelled, so it reported nothing of its own.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void verificationFixOnTheOtherSideReportsNothingAndRestartsGeofencing() throws Exception {
        setHome(DEVICE);
        fixMetresNorth(0);
        runStartedService(GeofenceTransitionsIntentService.class);
        fireAlarm(TransitionVerificationAlarmReceiver.class);
        // At 500 m the fix is outside the 100 m fence, which contradicts the enter transition.
        fixMetresNorth(500);
        Intent started;
        // Drains every started service and fails if any of them is the status service.
        while ((started = shadowOf(app).getNextStartedService()) != null)
            assertNotEquals(GeofencingStatusHandlerIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(smartHome.reports().isEmpty());
        // Instead of reporting, the app schedules the alarm that restarts geofencing.
        assertNotNull(alarm(GeofencingResumeAlarmReceiver.class));
    }

    @Test
    public void withoutVerificationFixTheThirdTimeoutReportsTheTransition() throws Exception {
        setHome(DEVICE);
        fixMetresNorth(0);
        runStartedService(GeofenceTransitionsIntentService.class);
        // Each round expects no started service yet, then fires the verification alarm and its
        // location timeout without a fix; after the third round the status service has been
        // started.
        for (int round = 1; round <= 3; round++) {
            assertNull(shadowOf(app).getNextStartedService());
            fireAlarm(TransitionVerificationAlarmReceiver.class);
            fireAlarm(LocationTimeoutAlarmReceiver.class);
        }
        runStartedService(GeofencingStatusHandlerIntentService.class);
        assertEquals(SmartHomeService.ENTER_ZONE, smartHome.reports().get(0).method);
    }

    @Test
    public void geofenceNotFoundRemovesTheFenceAndForgetsTheUser() throws Exception {
        setHome("device-unknown");
        fixMetresNorth(0);
        // Discards the service started by the enter, so that the exit at 500 m is the transition
        // that is run.
        shadowOf(app).getNextStartedService();
        fixMetresNorth(500);
        runStartedService(GeofenceTransitionsIntentService.class);
        fireAlarm(TransitionVerificationAlarmReceiver.class);
        fixMetresNorth(510);
        runStartedService(GeofencingStatusHandlerIntentService.class);
        // The exit is reported. Because the server does not know this device, the app then drops
        // the fence, token, device id and recent user checked below.
        assertEquals("[" + SmartHomeService.EXIT_ZONE + " [device-unknown] REMEMBER_ME_COOKIE=token-1]", smartHome.reports().toString());
        GeofenceStore store = new GeofenceStore(app);
        assertNull(store.getGeofence(USER));
        assertNull(store.getAuthToken(USER));
        assertNull(store.getDeviceId(USER));
        assertNull(store.getRecentUser());
        fixMetresNorth(0);
        // With no fence left, a fix back at home starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void foregroundFallbackReportsTheSideOfTheCurrentLocation() throws Exception {
        setHome(DEVICE);
        // Ten seconds let the plug-in's foreground fallback begin waiting for a fix; the fix at
        // 500 m then makes it report an exit.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        fixMetresNorth(500);
        runStartedService(GeofencingStatusHandlerIntentService.class);
        assertEquals(SmartHomeService.EXIT_ZONE, smartHome.reports().get(0).method);
    }

    @Test
    public void foregroundFallbackAfterTheHomeWasUnsetReportsNothing() throws Exception {
        // The home is unset through the same bridge before the fallback gets a fix.
        setHome(DEVICE).exec("GeofencingPlugin", "unsetHomeLocation", "[\"" + USER + "\"]");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        fixMetresNorth(500);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterBootTheRecentUsersFenceIsRegisteredInTheBackgroundAndItsFallbackReports() throws Exception {
        setHome(DEVICE);
        // The plug-in's own fallback runs out without a fix before the device restarts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver, which schedules the resume alarm.
        shadowOf(getMainLooper()).idle();
        fireAlarm(GeofencingResumeAlarmReceiver.class);
        // The resume alarm re-registers the recent user's fence, and the fallback's own timeout
        // alarm then waits for the fix that decides the side.
        fireAlarm(TimeoutAlarmReceiver.class);
        fixMetresNorth(500);
        runStartedService(GeofencingStatusHandlerIntentService.class);
        assertEquals(SmartHomeService.EXIT_ZONE, smartHome.reports().get(0).method);
    }

    @Test
    public void afterBootWithoutRecentUserNothingIsRegistered() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        fireAlarm(GeofencingResumeAlarmReceiver.class);
        // Without a recent user, firing the resume alarm leaves no alarm scheduled at all.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void locationServicesErrorIsLoggedAndNothingVerified() throws Exception {
        setHome(DEVICE);
        // Location Services sends the fence's PendingIntent with an error code instead of a transition.
        PendingIntent fence = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The fill-in intent carries only the error extra, which the service must log; the exact
        // log line is asserted below.
        fence.send(app, 0, new Intent().putExtra("com.google.android.location.intent.extra.error_code", 7));
        runStartedService(GeofenceTransitionsIntentService.class);
        assertTrue(ShadowLog.getLogsForTag("GPGeofencing").stream()
                .anyMatch(item -> item.msg.equals("Location Services error: A network error occurred.")));
        // After an error, no verification alarm is scheduled.
        assertNull(alarm(TransitionVerificationAlarmReceiver.class));
    }

    private JsBridge setHome(String deviceId) throws Exception {
        // A fresh activity is built for each call; initializePlugin runs before setHomeLocation.
        JsBridge js = new JsBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        js.exec("GeofencingPlugin", "initializePlugin", "[]");
        String callbackId = js.exec("GeofencingPlugin", "setHomeLocation", "[{\"latitude\":" + HOME_LATITUDE + ",\"longitude\":" + HOME_LONGITUDE
                + ",\"radius\":100,\"authToken\":\"token-1\",\"deviceId\":\"" + deviceId + "\",\"user\":\"" + USER + "\"}]");
        // Idling lets the plug-in's reply get posted before the callback is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(js.answer(callbackId).ok);
        return js;
    }

    /** A GPS fix the given distance north of home (the fence's radius is 100 m). */
    private void fixMetresNorth(double metres) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111,195 turns metres into degrees of latitude, so 500 m adds about 0.0045
        // degrees north of home.
        fix.setLatitude(HOME_LATITUDE + metres / 111_195.0);
        fix.setLongitude(HOME_LONGITUDE);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Idling delivers the fix to listeners that run on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the next started service, which must be of the type, as Android runs an IntentService. */
    private void runStartedService(Class<? extends IntentService> type) throws Exception {
        // Fails if no service was started or if the next one is of another type; the intent is
        // then handled through GeofencingPluginTest.handleInService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        GeofencingPluginTest.handleInService(type, intent);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the receiver class, or null if
     * there is none.
     */
    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        return null;
    }

    /** Lets time pass until the receiver's alarm is due, then delivers it. */
    private void fireAlarm(Class<?> receiver) {
        ScheduledAlarm alarm = alarm(receiver);
        assertNotNull(receiver.getSimpleName() + " alarm in " + shadowOf(alarmManager).getScheduledAlarms(), alarm);
// Idles for the time left until the trigger, clamped at zero, so delayed main-thread work runs
// first; an alarm due in 30 s idles 30 s, and one already due idles 0 s.
shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis())));
        shadowOf(alarmManager).fireAlarm(alarm);
        // Runs whatever the receiver posted to the main looper before the test goes on.
        shadowOf(getMainLooper()).idle();
    }
}
