/*
 * Every method has an empty body, so calling any of these logging entry points has no effect and
 * returns immediately.
 */
package de.torrorel.geofencing.util;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.List;

public class LoggingHelper 
{
  
  public static void log(Class<?> clazz, String text, String debugId)
  {
  }
  
  public static void logForTransition(Class<?> clazz, List<Geofence> triggeringGeofences, Location location, int transition, String debugId)
  {
  }

  public static void logForTransition(Class<?> clazz, Location triggeringLocation, Location location, int transition, String debugId)
  {
  }
  
}
