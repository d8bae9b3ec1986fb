/*
 * Runs a web front end inside a WebView and connects it to native features: location, file upload,
 * date and time pickers, push-token registration, file saving and turn-by-turn navigation. The
 * page calls in through a JavaScript interface named "Android", and the activity answers by
 * loading javascript: URLs that call functions the page defines. Location is served two ways: a
 * one-shot last known fix sent to every waiting callback id, and continuous updates that are each
 * sent by PUT to the backend with the page's auth token. Flows that need a permission or a
 * settings change resume later, in onRequestPermissionsResult or onActivityResult, chosen by
 * request code. onCreate must run first, because it sets the lateinit location client, the
 * callback id list and the location callback that these methods use.
 */
package com.mirorix.android.orna

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.mirorix.android.orna.CustomDateTimePicker.DateTimePickerMode
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute

import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity

import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Single activity that holds the values the page hands over through the bridge, such as endpoints
 * and the auth token, and reads them again each time it builds a request.
 */
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView

    /**
     * The navigation destination is kept here between startMapboxNavigation and the permission
     * result, because requestPermissions returns at once. startMapboxNavigationHelper unwraps both
     * values with !!, so they must be set before it runs.
     */
    private var tempMapboxDestLatitude: Double? = null
    private var tempMapboxDestLongitude: Double? = null

    lateinit var _navigation: MapboxNavigation
    /**
     * Relative path that setDeviceTokenOnServer joins to backendUrlBase(); it is assigned in
     * setDeviceTokenEndpoint.
     */
    var _deviceTokenEndpoint: String? = null

    /**
     * Both values are read again for every location report, so a changed endpoint or token applies
     * to the next update without registering the callback again.
     */
    var trackUserEndpoint: String? = null
    var xAuthToken: String? = null
    /**
     * Ids of page requests that are waiting for a one-shot location. The next
     * locationCallbackSuccess or locationCallbackFail answers each id once and then empties the
     * list.
     */
    lateinit var locationCallbackIds: ArrayList<String>
    var isMDT = false

    /**
     * Pending file-chooser callbacks. mUploadMessage serves the single-Uri openFileChooser path
     * and uploadMessage serves the Uri-array onShowFileChooser path. Each is answered once and
     * then set to null, so the WebView can open another chooser later.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * These request codes tell the results apart in onActivityResult, so the three values (100, 1
     * and 2) must stay distinct from one another.
     */
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1
    private val REQUEST_CHECK_LOCATION_SETTINGS = 2

    /**
     * Chooses between the dev and production base URLs and decides whether web content debugging
     * is turned on in onCreate.
     */
    val isDev = false

    /**
     * Besides the first page load, this base is the prefix that shouldOverrideUrlLoading uses to
     * decide which links stay inside the WebView.
     */
    private fun frontendUrlBase() = if (isDev) "https://dev.frontend.example/" else "https://frontend.example/"
    /**
     * Endpoint paths are joined to this base by plain string concatenation, with no separator
     * added in between.
     */
    internal fun backendUrlBase() = if (isDev) "https://dev.backend.example:8443" else "https://backend.example:8443"

    /**
     * The settings-resolution result is handled first. After that, file-chooser results are split
     * by API level: on Lollipop and later, codes other than REQUEST_SELECT_FILE return with no
     * action. Before Lollipop, any code other than FILECHOOSER_RESULTCODE shows the upload-failure
     * toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Accepting the location settings resolution starts the updates that it was asked for.
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            if (resultCode == RESULT_OK) startUpdatingLocation()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                // parseResult turns the result code and intent into the chosen Uris, or null when
                // the user cancels. The callback is still called in that case so the page's file
                // input can finish.
                uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
                // Cleared so that a later result cannot reach a callback that has already been
                // answered.
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            // A cancelled pick or a missing intent sends null, which tells the page that no file
            // was chosen.
            val result = if (intent == null || resultCode != RESULT_OK) null else intent.data
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(
            applicationContext,
            "Failed to Upload Image", Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Pads to at least two digits: 7 gives "07", 12 gives "12" and 123 stays "123".
     */
    private fun padDateTimeNumber(number: Int): String {
        return String.format("%02d", number)
    }

    /**
     * The mode string from the page selects both the picker mode and a text layout. The page's
     * current value is parsed with that layout so the picker opens on it, and the chosen value is
     * rebuilt in the same layout in onSet and sent to dateTimePickerAppCallbackSet. An unknown
     * mode is logged and no dialog is shown.
     */
    fun showDateTimePicker(mode: String, currentDateTimeString: String)
    {
        val dateTimePickerMode: DateTimePickerMode
        var format: String

        if(mode == "datetime") {
            dateTimePickerMode = DateTimePickerMode.DATETIME
            // There are two spaces between the date and the time. The string built in onSet uses
            // the same spacing, so a value the app returns parses again the next time the picker
            // opens.
            format = "dd MMM yyyy  HH:mm:ss"
        } else if (mode == "date") {
            dateTimePickerMode = DateTimePickerMode.DATE
            format = "dd MMM yyyy"
        } else if (mode == "time") {
            dateTimePickerMode = DateTimePickerMode.TIME
            format = "HH:mm:ss"
        } else {
            Log.e(TAG, "showDateTimePicker() mode not found: ${mode}.")
            return
        }

        val currentDateTime = Calendar.getInstance()
        try {
            // If the page's string does not match the layout, the catch below leaves the calendar
            // at the current time from Calendar.getInstance().
            currentDateTime.time = SimpleDateFormat(format).parse(currentDateTimeString)
        } catch (pe: Exception){
            Log.d(TAG, pe.message!!)
        }

        CustomDateTimePicker(this,dateTimePickerMode,object : CustomDateTimePicker.ICustomDateTimeListener{

            override fun onCancel() {
                // The call is queued on the WebView rather than run inline inside the dialog
                // callback.
                webView.post {
                    webView.loadUrl("javascript:dateTimePickerAppCallbackCancel();")
                }
            }

            override fun onClear() {
                // A clear reuses the set callback with an empty string instead of calling a
                // separate page function.
                webView.post{
                    webView.loadUrl("javascript:dateTimePickerAppCallbackSet(\"\");")
                }
            }

            override fun onSet(
                dialog: Dialog,
                calendarSelected: Calendar,
                dateSelected: Date,
                year: Int,
                monthFullName: String,
                monthShortName: String,
                monthNumber: Int,
                date: Int,
                weekDayFullName: String,
                weekDayShortName: String,
                hour24: Int,
                hour12: Int,
                min: Int,
                sec: Int,
                AM_PM: String
            ) {
                var formattedDateTime: String
                // The mode is captured from the enclosing call, so the output layout always
                // matches the format used for parsing. For example, hour24=9, min=5 and sec=0 give
                // 09:05:00 in TIME mode.
                if(dateTimePickerMode == DateTimePickerMode.DATETIME)
                {
                    formattedDateTime = "${padDateTimeNumber(date)} ${monthShortName} ${year}  ${padDateTimeNumber(hour24)}:${padDateTimeNumber(min)}:${padDateTimeNumber(sec)}"
                } else if(dateTimePickerMode == DateTimePickerMode.DATE) {
                    formattedDateTime = "${padDateTimeNumber(date)} ${monthShortName} ${year}"
                } else if(dateTimePickerMode == DateTimePickerMode.TIME) {
                    formattedDateTime = "${padDateTimeNumber(hour24)}:${padDateTimeNumber(min)}:${padDateTimeNumber(sec)}"
                } else {
                    Log.e(TAG, "showDateTimePicker() mode not found in onSet() callback.")
                    return
                }

                webView.post {
                    // The formatted value is placed inside a double-quoted JavaScript string
                    // literal.
                    webView.loadUrl("javascript:dateTimePickerAppCallbackSet(\"${formattedDateTime}\");")
                }
            }

        }).set24HourFormat(true).setDate(currentDateTime).showDialog()
    }

    // Location stuff

    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays null until createLocationRequestAndStartUpdatingLocation builds it;
     * startUpdatingLocation passes it on unchanged.
     */
    var locationRequest: LocationRequest? = null

    /**
     * Built once in onCreate. The same instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, and removal matches on that instance.
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * Each location in a delivered batch becomes its own PUT of {"latitude","longitude"} to the
     * tracking endpoint, sent with the current auth token. A 401 or 403 response ends the updates
     * and signs the page out.
     */
    private fun setupLocationCallback() {
        locationCallback = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if(locationResult != null) {
                    for (location in locationResult.locations) {
                        // A new client for each report carries only the headers added here.
                        val client = AsyncHttpClient()
                        val params = JSONObject()
                        params.put("latitude", location.latitude)
                        params.put("longitude", location.longitude)
                        val entity = StringEntity(params.toString())
                        client.addHeader("X-Auth-Token", xAuthToken)
                        client.addHeader("X-Auth-Token-Refresh", "false")
                        client.addHeader("Accept", "application/json;charset=utf-8")

                        // The base URL and the page-supplied path are joined directly, with no
                        // separator.
                        val endpoint = "${backendUrlBase()}${trackUserEndpoint}"
                        client.put(applicationContext,
                            endpoint, entity, "application/json;charset=utf-8",
                            object: JsonHttpResponseHandler() {
                                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                                    Log.i(TAG, "setupLocationCallback success")
                                }

                                override fun onFailure(statusCode: Int, headers: Array<Header>?, error: Throwable?, errorResponse: JSONObject?) {
                                    Log.i(TAG, "setupLocationCallback fail: ${statusCode}")
                                    // A 401 or 403 is treated as a lost session: updates stop so
                                    // no more reports go out, then the page signs out. Any other
                                    // failure is only logged, and updates continue.
                                    if(statusCode == 401 || statusCode == 403){
                                        stopUpdatingLocation()
                                        webView.loadUrl("javascript:App.signOut();")
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * The permission is checked on every call because it can be revoked at any time. With a null
     * looper, results come on the calling thread's looper; both callers here run on the main
     * thread.
     */
    fun startUpdatingLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
        } else {
            notifyUserLocationAccessRequired()
        }
    }

    /**
     * Called on an auth failure from the tracking endpoint and again in onDestroy.
     */
    fun stopUpdatingLocation() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Asks for high-accuracy fixes every 4000 ms, with no faster delivery allowed. The device
     * location settings are checked before updates start. A failure that can be resolved opens the
     * system dialog, and its answer comes back through onActivityResult under
     * REQUEST_CHECK_LOCATION_SETTINGS.
     */
    fun createLocationRequestAndStartUpdatingLocation() {
        locationRequest = LocationRequest.create().apply {
            interval = 4000
            fastestInterval = 4000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // locationRequest is a nullable var, so the cast supplies the non-null type the builder
        // needs right after the assignment above.
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest as LocationRequest)

        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())

        // Updates start when the device settings satisfy the request, or once the user accepts the
        // resolution (onActivityResult).
        task.addOnSuccessListener {
            startUpdatingLocation()
        }

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException){
                try {
                    exception.startResolutionForResult(this@MainActivity, REQUEST_CHECK_LOCATION_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                }
            }
            // This runs for every settings failure, including after the resolution dialog has been
            // launched.
            notifyUserLocationAccessRequired()
        }
    }

    /**
     * Asks only when the permission is missing. The answer arrives in onRequestPermissionsResult,
     * which then reads the last known location. If the permission is already granted, nothing
     * happens here.
     */
    private fun requestLocationPermissions() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PermissionsRequestCodes.PERMISSIONS_REQUEST_FOR_LOCATION_CALLBACK)
        }
    }

    /**
     * Reads the cached last location without checking the permission first. A missing permission
     * raises SecurityException, which is caught below. A null location, meaning no cached fix, is
     * handled the same way as a failure.
     */
    @SuppressLint("MissingPermission")
    fun requestLastLocationIgnoringPermissions() {
        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->
                    if(location != null) {
                        // The single fix answers every page request waiting in
                        // locationCallbackIds.
                        locationCallbackSuccess(location.latitude, location.longitude)
                    } else {
                        locationCallbackFail()
                    }
                }.addOnCanceledListener {
                    locationCallbackFail()
                }.addOnFailureListener {
                    locationCallbackFail()
                }
        } catch (e: SecurityException) {
            notifyUserLocationAccessRequiredAndReload()
        }
    }

    private fun notifyUserLocationAccessRequired() {
        Toast.makeText(this, "Location access is required to use Orna.", Toast.LENGTH_SHORT).show()
    }

    /**
     * The page is reloaded after the toast.
     */
    private fun notifyUserLocationAccessRequiredAndReload() {
        notifyUserLocationAccessRequired()
        webView.reload()
    }

    /**
     * Kept while the write-storage permission request is pending, so the file can be written once
     * the grant arrives. It is not cleared after saving.
     */
    var lastExternalStorageFileToSave: ExternalStorageFileToSave? = null

    /**
     * Writes the bytes to absolutePath, replacing any file already there; use closes the stream
     * whether or not the write succeeds. If an IOException occurs, the method returns before the
     * success toast.
     */
    fun saveLastExternalStorageFileToSave() {
        if(lastExternalStorageFileToSave != null) {
            try {
                FileOutputStream(lastExternalStorageFileToSave?.absolutePath).use { it.write(lastExternalStorageFileToSave?.data) }
            } catch (e: IOException) {
                Toast.makeText(this, "File could not be saved.", Toast.LENGTH_SHORT).show()
                return
            }

            Toast.makeText(this, "File saved to ${lastExternalStorageFileToSave?.absolutePath}.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Results are matched by request code. Each request here asks for one permission, so only
     * grantResults[0] is read. A cancelled request gives an empty array and is handled as a
     * denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == PermissionsRequestCodes.PERMISSIONS_REQUEST_FOR_LOCATION_CALLBACK){
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // After a grant, the one-shot last location is read to answer the waiting page
                // callbacks; continuous updates are not started here.
                requestLastLocationIgnoringPermissions()
            } else {
                notifyUserLocationAccessRequiredAndReload()
            }
        } else if (requestCode == PermissionsRequestCodes.PERMISSIONS_REQUEST_WRITE_STORAGE) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                saveLastExternalStorageFileToSave()
            } else {
                Toast.makeText(this, "External storage access required for this function.", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PermissionsRequestCodes.PERMISSIONS_MAPBOX_NAVIGATION) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startMapboxNavigationHelper()
            } else {
                Toast.makeText(this, "Phone access permission is required to use this Navigation feature on your version of Android.", Toast.LENGTH_SHORT).show()
                // The page is still told that navigation loading has finished, so its loading
                // state ends even though the permission was denied.
                removeNavigationLoadingScreen()
            }
        } else {
            Log.i(TAG, "Error: Unknown permissions request to process.")
        }
    }

    /**
     * Sends the package's versionName to appVersionCallback inside a single-quoted JavaScript
     * string. If the package lookup fails, the stack trace is printed and nothing is sent.
     */
    fun versionCallback() {
        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            val version = pInfo.versionName
            webView.post(object: Runnable {
                override fun run() {
                    webView.loadUrl("javascript:appVersionCallback('${version}');")
                }
            })
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // Other stuff

    private fun enableWebViewDebugging() {
        // setWebContentsDebuggingEnabled only exists from KitKat onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    /**
     * The order of steps matters. The location client, the callback id list and the callback are
     * set up before the page loads, because the page can call the bridge as soon as it runs.
     * requestWindowFeature must come before setContentView, and Mapbox.getInstance runs before
     * MapboxNavigation is created. setUpWebView finds the view, so it must follow setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallbackIds = ArrayList()
        setupLocationCallback()

        if(isDev) {
            enableWebViewDebugging()
        }

        removeActionAndNotificationBars()

        Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        _navigation = MapboxNavigation(
            this,
            getString(R.string.mapbox_access_token)
        )

        setContentView(R.layout.activity_main)

        setUpWebView(savedInstanceState)

        requestLocationPermissions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history and current page. setUpWebView skips the first load when a
        // saved state exists, so that the state restored below is what gets shown.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setUpWebView(savedInstanceState: Bundle?) {
        webView = findViewById(R.id.webview)

        webView.settings.javaScriptEnabled = true
        // Turns on DOM storage, so the page's localStorage and sessionStorage work.
        webView.settings.domStorageEnabled = true
        // Allow the user to open files from the device's file system
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                Log.i(TAG, "setUpWebView onPageFinished called")

                // Signal to the web page that it is running inside the app
                webView.loadUrl("javascript:isAndroidApp=true;")

                val loadImage = findViewById<ImageView>(R.id.second_launch_screen)
                // Hides the launch image once the first page has finished loading; later calls set
                // the same GONE state again.
                loadImage.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Force links and redirects to open in the device's web browser if they're
                // not for the app
                if (!url.startsWith(frontendUrlBase())) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w(TAG, "No app can open $url")
                    }
                    return true
                }
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // openFileChooser overloads are not part of WebChromeClient's public API; older
            // WebView versions look them up by their signature. Each one limits the pick to
            // images, and its result arrives under FILECHOOSER_RESULTCODE.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            // Returning true promises that filePathCallback will be answered later. Any callback
            // still waiting is answered with null first, so at most one chooser is pending at a
            // time. If no activity can show the chooser, the callback is dropped and false is
            // returned.
            override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                    }
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams.createIntent()
                    try {
                        this@MainActivity.startActivityForResult(intent, REQUEST_SELECT_FILE)
                    } catch (e: ActivityNotFoundException) {
                        uploadMessage = null
                        Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                        return false
                    }

                }
                return true
            }

            @Suppress("VIRTUAL_MEMBER_HIDDEN")
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            // The one-argument overload uses the same flow with a different chooser title.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }
        }

        // Exposes NotifyAppInterface to page scripts as window.Android and gives it this activity
        // to call back into.
        webView.addJavascriptInterface(NotifyAppInterface(this@MainActivity), "Android")

        if(savedInstanceState != null) {
            return  // The saved page is loaded by restoreState in onRestoreInstanceState
        }

        // Only a fresh start loads the frontend base; a restored activity shows its saved page
        // instead.
        webView.loadUrl(frontendUrlBase())
    }

    /**
     * Only the title bar is removed. This must happen before setContentView, so onCreate calls it
     * first.
     */
    private fun removeActionAndNotificationBars() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Queued ids wait here until the next success or failure answers all of them together.
     */
    fun addLocationCallBackId(callBackId: String) {
        locationCallbackIds.add(callBackId)
    }

    fun locationCallbackSuccess(latitude: Double, longitude: Double) {
        for (uuid in ArrayList(locationCallbackIds)) { // Make a copy of the ids, so they can be deleted
            Log.i(TAG, "locationCallbackSuccess for callback id ${uuid}.")
            // Each waiting id receives the same fix, passed as an object with only coords.latitude
            // and coords.longitude, shaped like a browser geolocation position.
            webView.loadUrl("javascript:locationCallbackSuccess('$uuid',{coords:{latitude:${latitude},longitude:${longitude}}});")
        }
        // Emptied after answering, so each id gets exactly one reply and ids added later wait for
        // the next result.
        locationCallbackIds.clear()
    }

    fun locationCallbackFail() {
        for (uuid in ArrayList(locationCallbackIds)) { // Make a copy of the ids, so they can be deleted
            Log.i(TAG, "locationCallbackFail for callback id ${uuid}.")
            webView.loadUrl("javascript:locationCallbackFail('${uuid}');")
        }
        locationCallbackIds.clear()
    }

    /**
     * Sends a PUT with {"deviceToken": token} to the device-token endpoint, using the page's auth
     * token. errorMessageOnFailure decides whether a failure is shown to the user or only logged.
     */
    fun setDeviceTokenOnServer(deviceToken: String, errorMessageOnFailure: Boolean) {
        val client = AsyncHttpClient()
        val params = JSONObject()
        params.put("deviceToken", deviceToken)
        val entity = StringEntity(params.toString())
        client.addHeader("X-Auth-Token", xAuthToken)
        client.addHeader("X-Auth-Token-Refresh", "false")
        client.addHeader("Content-Type", "application/json;charset=utf-8")
        client.addHeader("Accept","application/json;charset=utf-8")
        client.put(applicationContext, "${backendUrlBase()}${_deviceTokenEndpoint}", entity,
            "application/json;charset=utf-8",object: JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                    Log.i(TAG, "setupLocationCallback success")
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, error: Throwable?, errorResponse: JSONObject?) {
                    Log.i(TAG, "setupLocationCallback failure")
                    if (errorMessageOnFailure) {
                        Toast.makeText(baseContext,
                            "Error setting device token. Please restart the app to ensure receiving notifications.",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    fun setDeviceTokenEndpoint(deviceTokenEndpoint: String) {
        _deviceTokenEndpoint = deviceTokenEndpoint
        // Registers this activity as the one that receives new push tokens. current stays null
        // until the page supplies an endpoint.
        current = this

        val instanceId = FirebaseInstanceId.getInstance()
        // The instance id is fetched asynchronously. A failed task and a null token both show the
        // same message and send nothing to the server.
        instanceId.instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "setDeviceTokenEndpoint getInstanceId failed", task.exception)
                    Toast.makeText(baseContext,
                        "Error setting device token. Please restart the app to ensure receiving notifications.",
                        Toast.LENGTH_SHORT).show()
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token

                if(token != null) {
                    Log.d(TAG, "token received")
                    // Passing true means a server failure on this path is shown to the user.
                    setDeviceTokenOnServer(token, true)
                } else {
                    Toast.makeText(baseContext,
                        "Error setting device token. Please restart the app to ensure receiving notifications.",
                        Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Uses the stored destination and the last known device location to request a route, then
     * launches navigation with the first route returned. Every outcome, success included, ends by
     * calling removeNavigationLoadingScreen, so the page's loading state always clears.
     */
    @SuppressLint("MissingPermission")
    fun startMapboxNavigationHelper() {
        val destinationLatitude = tempMapboxDestLatitude!!
        val destinationLongitude = tempMapboxDestLongitude!!

        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->
                    if(location != null) {
                        val originLongitude = location.longitude
                        val originLatitude = location.latitude

                        // origin is current device location
                        val origin = Point.fromLngLat(originLongitude, originLatitude)
                        val destination = Point.fromLngLat(destinationLongitude,
                            destinationLatitude)

                        // Get route
                        NavigationRoute.builder(this)
                            .accessToken(getString(R.string.mapbox_access_token))
                            .origin(origin)
                            .destination(destination)
                            .build()
                            .getRoute(object: Callback<DirectionsResponse> {
                                override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                                    if (response.isSuccessful) {
                                        // Only the first route in the response is used; a missing
                                        // body or an empty route list counts as not found.
                                        val directionsRoute = response.body()?.routes()?.firstOrNull()

                                        if(directionsRoute != null) {

                                            // Create a NavigationLauncherOptions object to package everything together
                                            val options = NavigationLauncherOptions.builder()
                                                .directionsRoute(directionsRoute)
                                                .shouldSimulateRoute(false)
                                                .build()

                                            // Call this method with Context from within an Activity
                                            NavigationLauncher.startNavigation(this@MainActivity, options)
                                        } else {
                                            Toast.makeText(
                                                this@MainActivity,
                                                "Error launching navigation: route not found.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }

                                    } else {
                                        Toast.makeText(
                                            this@MainActivity,
                                            "Error launching navigation: response for directions failed.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    removeNavigationLoadingScreen()
                                }
                                override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "Error launching navigation: unable to get route.",
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    removeNavigationLoadingScreen()
                                }
                            })
                    } else {
                        removeNavigationLoadingScreen()
                    }
                }.addOnCanceledListener {
                    removeNavigationLoadingScreen()
                }.addOnFailureListener {
                    removeNavigationLoadingScreen()
                }
        } catch (e: SecurityException) {
            removeNavigationLoadingScreen()
            notifyUserLocationAccessRequiredAndReload()
        }

    }

    /**
     * The destination is stored before the permission branch, because when permission is requested
     * the helper runs later from onRequestPermissionsResult and reads these fields. Below R, the
     * helper runs at once.
     */
    fun startMapboxNavigation(destinationLatitude: Double, destinationLongitude: Double) {
        // Note: Android 11+ requires the permission READ_PHONE_STATE for the navigation features

        tempMapboxDestLatitude = destinationLatitude
        tempMapboxDestLongitude = destinationLongitude

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                startMapboxNavigationHelper()
            } else {
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), PermissionsRequestCodes.PERMISSIONS_MAPBOX_NAVIGATION)
            }
        } else {
            startMapboxNavigationHelper()
        }

    }

    internal fun removeNavigationLoadingScreen() {
        // Calls the page's turnByTurnNavigationLoaded function, which is called here on every
        // navigation outcome, failures included.
        webView.loadUrl("javascript:turnByTurnNavigationLoaded();")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears current only when it still points to this activity, so destroying an older
        // instance does not unset a newer one that registered.
        if (current == this) current = null

        // Stops location updates and releases the navigation instance created in onCreate.
        stopUpdatingLocation()
        // _navigation was created in onCreate, so it is initialized by the time this runs.
        _navigation.onDestroy()
    }

    companion object {
        private const val TAG = "OrnaMainActivity"

        /** The activity that the page last logged in, which the push service hands new tokens to. */
        var current: MainActivity? = null
    }
}
