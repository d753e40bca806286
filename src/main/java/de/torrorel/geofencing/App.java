/*
 * Application subclass that sends every uncaught exception on any thread through a logging handler
 * and then to the earlier default handler. It also publishes the application Context in a static
 * field once onCreate runs, so that code without its own Context, such as GeofenceRestarter's
 * alarm path, can reach it.
 */
package de.torrorel.geofencing;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import de.torrorel.geofencing.util.GeofenceUtil;
import de.torrorel.geofencing.util.LoggingHelper;

public class App extends Application {


    /**
     * Null until onCreate assigns it, so any reader that runs earlier gets null.
     */
    public static Context applicationContext;

    /**
     * The field initializer runs before the constructor installs handler, so this holds the
     * earlier default handler and the chain never calls back into itself.
     */
    private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Logs the stack trace to logcat and to LoggingHelper, then passes the throwable on to the
     * earlier default handler, which ends the process.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e(Constants.APPTAG, GeofenceUtil.stacktraceToString(ex));
            // getClass() here is the anonymous handler class, not App.
            LoggingHelper.log(getClass(), GeofenceUtil.stacktraceToString(ex), null);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    };

    public App() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        LoggingHelper.log(this.getClass(), "onCreate", null);

        applicationContext = getApplicationContext();
    }

    @Override
    public void onTerminate() {
        LoggingHelper.log(this.getClass(), "onTerminate", null);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


}
