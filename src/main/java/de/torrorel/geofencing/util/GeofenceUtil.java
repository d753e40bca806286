/*
 * Static helpers for geofence handling that keep no state and can be called in any order. They map
 * Play services transition codes to text, a yes/no enter-or-exit check and an icon, rebuild a
 * Location from an intent's coordinate extras, and render a throwable as text.
 */
package de.torrorel.geofencing.util;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;

import de.vattenfall.SmartHomeManager.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers shared by the geofencing classes.
 */
public class GeofenceUtil
{

  /**
   * Private so the helper class is never instantiated.
   */
  private GeofenceUtil()
  {
  }

  public static String stacktraceToString(Throwable throwable)
  {
    StringWriter writer = new StringWriter();
    // printStackTrace also writes the cause chain, so the string holds every nested cause.
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * 1 reads "enter", 2 "exit"; any other value "unknown transition".
   */
  public static String getTransitionString(int transitionType)
  {
    switch (transitionType)
    {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
        return "enter";
      case Geofence.GEOFENCE_TRANSITION_EXIT:
        return "exit";
      default:
        return "unknown transition " + transitionType;
    }
  }

  public static boolean isEnterOrExitTransition(int transitionType)
  {
    // Dwell and any other code give false.
    return transitionType == Geofence.GEOFENCE_TRANSITION_ENTER
        || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT;
  }

  public static int getTransitionIcon(int transitionType)
  {
    // Every transition type gets the same app icon.
    return R.mipmap.icon;
  }

  /**
   * The location carried in the intent's latitude and longitude extras; null when it carries none.
   */
  public static Location createLocation(Intent intent)
  {
    // Both extras must be present, so the 0 defaults below are never used.
    if (!intent.hasExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE")
        || !intent.hasExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE"))
    {
      return null;
    }
    // A null provider name, since the extras carry no provider.
    Location location = new Location((String) null);
    location.setLatitude(intent.getDoubleExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LATITUDE", 0));
    location.setLongitude(intent.getDoubleExtra("de.torrorel.geofencing.EXTRA_GEOFENCE_LONGITUDE", 0));
    return location;
  }
}
