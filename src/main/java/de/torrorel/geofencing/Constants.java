/*
 * Holds compile-time settings and shared string keys for the geofencing code: feature switches,
 * timing values, alarm request codes and their names, intent actions, extras and categories, error
 * codes and the remote service URL. The only work done at class load is the static block that
 * fills PENDING_INTENT_ID_TO_NAME and the system-property lookup for URL.
 */
package de.torrorel.geofencing;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * These switches are static final primitives, so they are compile-time constants inlined into
     * callers; changing one requires rebuilding those callers.
     */
    public static final boolean VERIFY_GEOFENCE_TRANSITION = true;


    /**
     * GeofenceStore builds its preference file and key names from NAMESPACE, not PREFIX, so
     * changing NAMESPACE leaves values stored under the old names unread.
     */
    public static final String NAMESPACE = "de.torrorel.geofencing";
    public static final String PREFIX = "de.torrorel.vattenfall";


    public static final String GEOFENCE_ID = "GPGEOFENCE#1";


    public static final boolean USE_GEOFENCE_VERIFICATION_SERVICE = false;
    public static final boolean START_GEOFENCE_VERIFICATION_SERVICE = false;

    /**
     * VERIFY_MAX_ATTEMPTS is a count of tries. The three values below it are products of 1000 that
     * read as seconds when taken as milliseconds, as the restart wait is: a 60 s wait, a 72 s
     * timeout and a 60 s update expiry.
     */
    public static final int VERIFY_MAX_ATTEMPTS = 3;
    public static final int VERIFY_LOCATION_WAIT_TIME = 1000 * 60;
    public static final int VERIFY_LOCATION_TIMEOUT = 1000 * 72;
    public static final int VERIFY_LOCATION_UPDATE_EXPIRATION = 1000 * 60;

    /**
     * GeofenceRestarter.restart adds this value as milliseconds, so the default resume alarm fires
     * 10 000 ms, or 10 s, later; the post-verification variant is 60 000 ms.
     */
    public static final int GEOFENCING_RESTART_WAIT_TIME = 1000 * 10;
    public static final int GEOFENCING_RESTART_AFTER_VERIFICATION_WAIT_TIME = 1000 * 60;

    /**
     * 1000 * 5 * 60 is 300 000, five minutes if taken as milliseconds. It is declared long, unlike
     * the int waits above.
     */
    public static final long GOOGLE_PLAY_CONNECTION_TIMEOUT = 1000 * 5 * 60;

    /**
     * 120 000 and 5 000, which are two minutes and five seconds when taken as milliseconds.
     */
    public static final long LOCATION_UPDATE_EXPIRATION = 1000 * 60 * 2;
    public static final long LOCATION_UPDATE_INTERVAL = 1000 * 5;

    /**
     * All three switches are false.
     */
    public static final boolean LOG_ENABLED = false;
    public static final boolean NOTIFICATIONS_ENABLED = false;
    public static final boolean UNCHECKED_NOTIFICATIONS_ENABLED = false;


    public static final int NOTIFICATION_RESPONSIVENESS = 0;


    /**
     * These are request codes for PendingIntents. A fixed code lets a later PendingIntent with the
     * same code and intent replace an earlier one, as GeofenceRestarter does with
     * PENDING_INTENT_RESUME_GEOFENCING_DELAY_ID, so the four values must stay distinct.
     */
    public static final int PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_ID = 1000;
    public static final int PENDING_INTENT_VERIFICATION_DELAY_ID = 1001;
    public static final int PENDING_INTENT_VERIFICATION_TIMEOUT_ID = 1002;
    public static final int PENDING_INTENT_RESUME_GEOFENCING_DELAY_ID = 1003;

    public static final String PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_NAME = "de.torrorel.geofencing.PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_NAME";
    public static final String PENDING_INTENT_VERIFICATION_DELAY_NAME = "de.torrorel.geofencing.PENDING_INTENT_VERIFICATION_DELAY_NAME";
    public static final String PENDING_INTENT_VERIFICATION_TIMEOUT_NAME = "de.torrorel.geofencing.PENDING_INTENT_VERIFICATION_TIMEOUT_NAME";
    public static final String PENDING_INTENT_RESUME_GEOFENCING_DELAY_NAME = "de.torrorel.geofencing.PENDING_INTENT_RESUME_GEOFENCING_DELAY_NAME";

    public static final String PENDING_INTENT_OWNER_ID = "de.torrorel.geofencing.PENDING_INTENT_OWNER_ID";
    public static final String PENDING_INTENT_OWNER_NAME = "de.torrorel.geofencing.PENDING_INTENT_OWNER_NAME";
    public static final String PENDING_INTENT_TIME = "de.torrorel.geofencing.PENDING_INTENT_TIME";

    /**
     * final fixes only the reference; the HashMap itself stays mutable and unsynchronized. It is
     * filled once by the static block below.
     */
    public static final Map<Integer, String> PENDING_INTENT_ID_TO_NAME = new HashMap<Integer, String>();

    public static final String APPTAG = "GPGeofencing";

    public static final String ACTION_CONNECTION_ERROR = "de.torrorel.geofencing.ACTION_CONNECTION_ERROR";
    public static final String ACTION_CONNECTION_SUCCESS = "de.torrorel.geofencing.ACTION_CONNECTION_SUCCESS";
    public static final String ACTION_LOCATION_UPDATED = "de.torrorel.geofencing.ACTION_LOCATION_UPDATED";
    public static final String ACTION_GEOFENCES_ADDED = "de.torrorel.geofencing.ACTION_GEOFENCES_ADDED";
    public static final String ACTION_GEOFENCE_ERROR = "de.torrorel.geofencing.ACTION_GEOFENCES_ERROR";

    public static final String EXTRA_GEOFENCE_STATUS = "de.torrorel.geofencing.EXTRA_GEOFENCE_STATUS";
    public static final String EXTRA_DEBUG_ID = "de.torrorel.geofencing.EXTRA_DEBUG_ID";
    public static final String EXTRA_GEOFENCE_ADDRESS = "de.torrorel.geofencing.EXTRA_GEOFENCE_ADDRESS";
    public static final String EXTRA_VERIFICATION_ATTEMPT = "de.torrorel.geofencing.EXTRA_VERIFICATION_ATTEMPT";
    public static final String EXTRA_GEOFENCE_TRANSITION = "de.torrorel.geofencing.EXTRA_GEOFENCE_TRANSITION";
    /**
     * The key text ends in IDS while the constant name is singular, so sender and reader must both
     * use this constant rather than a typed string.
     */
    public static final String EXTRA_GEOFENCE_ID = "de.torrorel.geofencing.EXTRA_GEOFENCE_IDS";
    public static final String EXTRA_GEOFENCE_LONGITUDE = "de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE";
    public static final String EXTRA_GEOFENCE_LATITUDE = "de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE";
    public static final String EXTRA_GEOFENCE_USER = "de.torrorel.geofencing.EXTRA_GEOFENCE_USER";
    public static final String EXTRA_CALLBACK_CONTEXT_ID = "de.torrorel.geofencing.EXTRA_CALLBACK_CONTEXT";

    public static final String CATEGORY_GOOGLE_PLAY_SERVICES = "de.torrorel.geofencing.CATEGORY_GOOGLE_PLAY_SERVICES";
    public static final String CATEGORY_GOOGLE_PLAY_BACKGROUND_SERVICES = "de.torrorel.geofencing.CATEGORY_GOOGLE_PLAY_BACKGROUND_SERVICES";
    public static final String CATEGORY_LOCATION_SERVICES = "de.torrorel.geofencing.CATEGORY_LOCATION_SERVICES";

    public static final String ERROR_RETURN_JSON_ATTRIBUTE_CODE = "code";

    public static final String ERROR_MSG_GOOGLE_PLAY_SERVICE_DISABLED = "AndroidGooglePlayServiceDisabled";
    public static final String ERROR_MSG_GOOGLE_PLAY_SERVICE_INVALID = "AndroidGooglePlayServiceInvalid";
    public static final String ERROR_MSG_GOOGLE_PLAY_SERVICE_VERSION_UPDATE_REQUIRED = "AndroidGooglePlayServiceVersionUpdateRequired";
    public static final String ERROR_MSG_GOOGLE_PLAY_SERVICE_DATE_INVALID = "AndroidGooglePlayServiceDateInvalid";
    public static final String ERROR_MSG_GOOGLE_PLAY_SERVICE_MISSING = "AndroidGooglePlayServiceMissing";
    public static final String ERROR_MSG_LOCATION_SERVICES_DISABLED = "AndroidLocationServiceDisabled";

    public static final String GEOFENCE_NOT_FOUND = "GEOFENCE_NOT_FOUND";

    /**
     * The system property de.torrorel.geofencing.url overrides it, e.g. to reach a stand-in on this machine.
     */
    public static final String URL = System.getProperty("de.torrorel.geofencing.url", "https://smarthome.service.example/smarthome/service/remote/json-rpc");

    static {
        // Static initializers run in textual order, so the name constants above are already set
        // and non-null when they are stored here; the map ends up with four entries keyed by
        // request code.
        PENDING_INTENT_ID_TO_NAME.put(PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_ID, PENDING_INTENT_FALLBACK_HANDLER_TIMEOUT_NAME);
        PENDING_INTENT_ID_TO_NAME.put(PENDING_INTENT_VERIFICATION_DELAY_ID, PENDING_INTENT_VERIFICATION_DELAY_NAME);
        PENDING_INTENT_ID_TO_NAME.put(PENDING_INTENT_VERIFICATION_TIMEOUT_ID, PENDING_INTENT_VERIFICATION_TIMEOUT_NAME);
        PENDING_INTENT_ID_TO_NAME.put(PENDING_INTENT_RESUME_GEOFENCING_DELAY_ID, PENDING_INTENT_RESUME_GEOFENCING_DELAY_NAME);
    }
}
