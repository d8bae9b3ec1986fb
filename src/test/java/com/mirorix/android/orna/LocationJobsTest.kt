/*
 * Checks MainActivity's location jobs through bridge messages: one-shot location callbacks,
 * tracking that sends each fix to the back end, and everything that stops updates. Fixes are fed
 * through Robolectric's shadow LocationManager, which FusedLocationProviderClient reads for both
 * the last fix and updates. Requests land on the Backend rule. Tracking follows a login so that
 * each PUT carries the token.
 */
package com.mirorix.android.orna

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    @get:Rule
    val backend = Backend()

    /**
     * This is the same system service the activity's location client uses, so simulated fixes
     * reach it.
     */
    private val locations: ShadowLocationManager = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // A current time makes this fix the newest, since getLastLocation keeps the fix with the
        // largest time.
        time = System.currentTimeMillis()
    }

    private fun feed(latitude: Double, longitude: Double) {
        locations.simulateLocation(fix(latitude, longitude))
        // Delivery goes through the listener's looper, so idling is what hands the fix to the
        // activity.
        idle()
    }

    /** Starts tracking after login, as the page does. */
    private fun track(): MainActivity {
        val activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
        backend.answer(200)
        activity.notify("login", "tok", "/device")
        // The login PUT is taken here so that later take calls return tracking requests, not this
        // one.
        assertEquals("/device", backend.take()!!.path)
        activity.notify("geoTrack", "MDT", "/track")
        return activity
    }

    @Test
    fun locationCallbackAnswersEveryQueuedIdWithTheLastLocation() {
        locations.simulateLocation(fix(52.5, 13.4))
        val activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
        // "first" is queued before the message, so the empty queue afterwards shows that both ids
        // were answered. lastUrl can only show the last one.
        activity.addLocationCallBackId("first")
        activity.notify("locationCallback", "second")
        assertEquals("javascript:locationCallbackSuccess('second',{coords:{latitude:52.5,longitude:13.4}});", activity.lastUrl())
        assertTrue(activity.locationCallbackIds.isEmpty())
    }

    @Test
    fun locationCallbackFailsWithoutLocationAndReloadsOnDenial() {
        var activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
        // No fix was simulated in this activity's run, so the callback can only fail.
        activity.notify("locationCallback", "id")
        assertEquals("javascript:locationCallbackFail('id');", activity.lastUrl())

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = launch()
        // This first denial answers the location request the launch makes; the second one below
        // answers the callback's own request code.
        activity.answerPermissionRequest(false)
        activity.notify("locationCallback", "id")
        assertEquals(PermissionsRequestCodes.PERMISSIONS_REQUEST_FOR_LOCATION_CALLBACK, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(false)
        assertEquals("Location access is required to use Orna.", ShadowToast.getTextOfLatestToast())
        // Both denials count, giving two reloads on this activity's WebView.
        assertEquals(2, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun geoTrackSendsEveryFixToTheBackEnd() {
        val activity = track()
        assertTrue(activity.isMDT)
        // single() also shows that only one GPS request is registered. GPS is the provider
        // LocationRequest picks for high accuracy.
        assertEquals(4000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

        backend.answer(200)
        feed(1.5, 2.5)
        val put = backend.take()!!
        assertEquals("PUT", put.method)
        assertEquals("/track", put.path)
        assertEquals("tok", put.getHeader("X-Auth-Token"))
        val body = JSONObject(put.body.readUtf8())
        // A delta of 0.0 demands exact values, which these decimals keep through JSON.
        assertEquals(1.5, body.getDouble("latitude"), 0.0)
        assertEquals(2.5, body.getDouble("longitude"), 0.0)

        val request = activity.locationRequest
        activity.notify("geoTrack", "MDT", "/track")
        // LocationRequest does not override equals, so this checks that a repeat MDT keeps the
        // same request object.
        assertEquals(request, activity.locationRequest)
        activity.notify("geoTrack", "OFF", "/track")
        assertFalse(activity.isMDT)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun geoTrackSignsOutOnUnauthorizedAndAsksToTurnLocationOn() {
        var activity = track()
        backend.answer(401)
        feed(1.5, 2.5)
        assertNotNull(backend.take())
        // The 401 answer is handled off the main thread, so waitFor is needed to see the sign-out
        // URL.
        waitFor { activity.lastUrl() == "javascript:App.signOut();" }
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        feed(3.5, 4.5)
        // Nothing within 500 ms shows that the later fix was not sent.
        assertNull(backend.server.takeRequest(500, TimeUnit.MILLISECONDS))

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        activity = launch()
        // With GPS off, tracking sends the user to location settings and registers no listener
        // until that activity returns.
        activity.notify("geoTrack", "MDT", "/track")
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        assertEquals("Location access is required to use Orna.", ShadowToast.getTextOfLatestToast())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        // Once the settings result comes back with GPS enabled, exactly one listener is
        // registered.
        assertEquals(1, locations.getLocationUpdateListeners().size)
    }

    @Test
    fun logoutOrDestroyStopsUpdates() {
        val activity = track()
        activity.notify("logout")
        assertNull(activity.xAuthToken)
        assertFalse(activity.isMDT)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        // A separate controller lets the test destroy the activity, which must drop the listener
        // that geoTrack added.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().notify("geoTrack", "MDT", "/track")
        controller.destroy()
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }
}
