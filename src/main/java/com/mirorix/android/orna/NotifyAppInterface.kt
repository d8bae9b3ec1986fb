/*
 * Takes JSON messages sent by the web page through a JavaScript bridge and turns each one into an
 * action on the hosting MainActivity. Each message carries a version, a type and an optional data
 * array, and most branches act only when version is 1. Several branches first store state on the
 * activity, such as a callback id or a file to save, and then ask for a permission. The activity
 * can then finish the work once the permission is granted, and it runs at once if the permission
 * is already held.
 */
package com.mirorix.android.orna

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class NotifyAppInterface(private val mContext: Context) {

    companion object {
        private const val TAG = "OrnaNotifyAppInterface"
    }

    /**
     * Called from page JavaScript by this name. A malformed JSON string, or a missing version or
     * type, makes the org.json getters throw a JSONException out of this call.
     */
    @JavascriptInterface
    fun notifyApp(notifyMessage:String) {
        val jsonMessageObj = JSONObject(notifyMessage)
        val version = jsonMessageObj.getInt("version")
        val type = jsonMessageObj.getString("type")
        var data:JSONArray? = null
        // data is optional, so it stays null when the key is absent. Branches that read it then
        // fail on the non-null assertion.
        try {
            data = jsonMessageObj.getJSONArray("data")
        } catch (e: Exception) {
        }

        // The Context must be the MainActivity itself, otherwise this cast throws for every
        // message type.
        val mainActivity = mContext as MainActivity

        if (type == "locationCallback") {
            if (version == 1) {
                val locationCallBackId = data!![0] as String
                // The id is stored before any permission prompt so the location result can still
                // be delivered to it after the user grants access.
                mainActivity.addLocationCallBackId(locationCallBackId)
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mainActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            PermissionsRequestCodes.PERMISSIONS_REQUEST_FOR_LOCATION_CALLBACK)
                } else {
                    mainActivity.requestLastLocationIgnoringPermissions()
                }
            }
        } else if (type == "geoTrack") {
            if (version == 1) {
                val command = data!![0] as String
                val endpoint = data[1] as String
                // The endpoint is stored for every command, including the one that stops tracking.
                mainActivity.trackUserEndpoint = endpoint
                // Only the exact string MDT starts tracking, and any other command stops it.
                if (command == "MDT") {
                    mainActivity.isMDT = true
                    // The location request is built on first use and reused afterwards.
                    if (mainActivity.locationRequest == null) {
                        mainActivity.createLocationRequestAndStartUpdatingLocation()
                    } else {
                        mainActivity.startUpdatingLocation()
                    }
                } else {
                    mainActivity.isMDT = false
                    if (mainActivity.locationRequest != null) {
                        mainActivity.stopUpdatingLocation()
                    }
                }
            }
        } else if (type == "login") {
            if (version == 1) {
                val xAuthToken = data!![0] as String
                mainActivity.xAuthToken = xAuthToken
                // Logging in always clears the MDT flag, so tracking must be started again with a
                // geoTrack message.
                mainActivity.isMDT = false
                val deviceTokenEndpoint = data[1] as String
                mainActivity.setDeviceTokenEndpoint(deviceTokenEndpoint)
            }
        } else if (type == "logout") {
            if (version == 1) {
                mainActivity.xAuthToken = null
                mainActivity.isMDT = false
                // Unlike geoTrack, logout stops updates without checking whether a location
                // request exists.
                mainActivity.stopUpdatingLocation()
            }
        } else if (type == "assignedCallCard") {
            // Nothing to do for this message type
        } else if (type == "externalLink") {
            if (version == 1) {
                val link = data!![0] as String
                // ACTION_VIEW lets the system choose an app that handles the link's scheme.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                try {
                    mContext.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "externalLink no app can open $link")
                }
            }
        } else if (type == "activityReportPDFBase64") {
            if (version == 1) {
                Log.i(TAG, "activityReportPDFBase64 save pdf base 64")
                val fileName = data!![0] as String
                val fileContentAsBase64 = data[1] as String
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS)
                val downloadsCanonicalPath = downloadsDirectory.canonicalPath
                // Canonical paths resolve .. segments. A name like ../a.pdf resolves to the parent
                // of Downloads and is rejected here, while reports/a.pdf passes.
                val targetCanonicalPath = File(downloadsDirectory, fileName).canonicalPath
                if (!targetCanonicalPath.startsWith(downloadsCanonicalPath + File.separator)) {
                    Log.w(TAG, "activityReportPDFBase64 file name outside downloads directory: $fileName")
                    return
                }
                val absolutePath = downloadsDirectory.absolutePath + "/" + fileName
                val externalStorageFileToSave = ExternalStorageFileToSave()
                externalStorageFileToSave.absolutePath = absolutePath
                // NO_WRAP matches input sent without line breaks.
                externalStorageFileToSave.data = Base64.decode(fileContentAsBase64, Base64.NO_WRAP)
                // The pending file is kept on the activity so the storage permission callback can
                // save it later.
                mainActivity.lastExternalStorageFileToSave = externalStorageFileToSave

                if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PermissionsRequestCodes.PERMISSIONS_REQUEST_WRITE_STORAGE)
                } else {
                    // Permission has already been granted
                    mainActivity.saveLastExternalStorageFileToSave()
                }
            }
        } else if (type == "turnByTurnNavigation") {
            if (version == 1) {
                // Coordinates arrive as strings, and a non-numeric value throws a
                // NumberFormatException.
                val latitude = java.lang.Double.parseDouble(data!![0] as String)
                val longitude = java.lang.Double.parseDouble(data[1] as String)
                mainActivity.startMapboxNavigation(latitude, longitude)
            }
        } else if (type == "dateTimePicker") {
            // This branch does not check the version, so it runs for any version value.
            val mode = data!![0] as String
            val currentDateTimeString = data[1] as String
            mainActivity.showDateTimePicker(mode, currentDateTimeString)
        } else if (type == "getVersion") {
            if (version == 1) {
                mainActivity.versionCallback()
            }
        }
    }

}
