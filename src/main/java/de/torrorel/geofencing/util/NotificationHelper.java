/*
 * All sendNotification variants have empty bodies and do nothing. Only getNotificationId does any
 * work.
 */
package de.torrorel.geofencing.util;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.List;

public class NotificationHelper 
{
	
  public static void sendNotification(String title, String text, int drawableId, String debugId)
  {
  }
  
  public static void sendNotification(int notificationId, String title, String text, int drawableId, PendingIntent intent, String debugId)
  {
  }
  
  public static void sendUncheckedNotification(int notificationId, String title, String text, int drawableId, PendingIntent intent, String debugId)
  {
  }
  
  public static void sendNotificationForTransition(String title, List<Geofence> triggeringGeofences, Location location, int transitionType, String debugId)
  {
  }

  public static void sendNotificationForTransition(String title, Location triggeringLocation, Location location, int transitionType, String debugId)
  {
  }

  /**
   * Drops the first five digits of the current epoch milliseconds. A 13-digit value such as
   * 1234567890123 leaves "67890123", which always fits in an int. Leading zeros parse away, and
   * ids repeat every 100,000,000 ms.
   */
  public static int getNotificationId()
  {
    long mills = System.currentTimeMillis();
    String millsString = Long.toString(mills);
    String idString = millsString.substring(5);
    return Integer.valueOf(idString);
  }
  
}
