package de.torrorel.geofencing;

/**
 * The stored home geofence: a circle around latitude/longitude with a radius in meters.
 */
public class Geofence {

    public double latitude;
    public double longitude;
    public float radius;

    public Geofence(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
