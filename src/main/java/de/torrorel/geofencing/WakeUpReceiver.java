/*
 * Reacts to any broadcast it receives by posting a notification and writing a log entry, each with
 * the current time and the short action name. It then restarts the geofences through
 * GeofenceRestarter.
 */
package de.torrorel.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.torrorel.geofencing.util.LoggingHelper;
import de.torrorel.geofencing.util.NotificationHelper;
import de.vattenfall.SmartHomeManager.R;

import java.util.Date;

public class WakeUpReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationHelper.sendNotification(getClass().getSimpleName(), new Date().toString() + "\n" + getSimpleActionName(intent.getAction()), R.mipmap.icon, null);
        LoggingHelper.log(getClass(), new Date().toString() + "\n" + getSimpleActionName(intent.getAction()), null);
        GeofenceRestarter.restart(context);
    }

    /**
     * Returns the part after the last dot, so "android.intent.action.BOOT_COMPLETED" gives
     * "BOOT_COMPLETED". A null or empty action gives "", and a name with no dot comes back
     * unchanged.
     */
    private static String getSimpleActionName(String intentAction) {
        if (TextUtils.isEmpty(intentAction))
            intentAction = "";
        else {
            int index = intentAction.lastIndexOf(".");
            if (index >= 0)
                intentAction = intentAction.substring(index + 1);
        }
        return intentAction;
    }
}
