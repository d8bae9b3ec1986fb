// Stand-in for Google Play services' location settings answer (a device service): the settings satisfy the request.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
