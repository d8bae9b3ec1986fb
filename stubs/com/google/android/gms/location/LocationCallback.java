// Stand-in for Google Play services' location callback (a device service): receives each update.
package com.google.android.gms.location;

/**
 * Unlike the real class, this has no onLocationAvailability to override.
 */
public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
