/*
 * Each integer is passed to requestPermissions so the result callback can tell which pending
 * action to resume.
 */
package com.mirorix.android.orna

// Unique request codes for permission requests
class PermissionsRequestCodes {

    companion object {
        val PERMISSIONS_REQUEST_FOR_LOCATION_CALLBACK = 1
        val PERMISSIONS_REQUEST_WRITE_STORAGE = 2
        val PERMISSIONS_MAPBOX_NAVIGATION = 3
    }

}
