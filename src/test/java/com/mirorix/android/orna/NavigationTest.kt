/*
 * Checks turn-by-turn navigation started by a bridge message with the destination's latitude and
 * longitude. The route starts from the last fix set before each test, and the navigation step asks
 * for its own permission. Whether launch succeeds, is denied or fails on the directions response,
 * the page is told loading ended.
 */
package com.mirorix.android.orna

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * This URL is expected after success and after each failure alike.
     */
    private val loaded = "javascript:turnByTurnNavigationLoaded();"

    @Before
    fun lastLocation() {
        // This is the only fix, so it is the last location whatever its small time value.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 16.3; time = 1 })
    }

    @Test
    fun routeFromTheLastLocationIsLaunched() {
        val activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.notify("turnByTurnNavigation", "48.2", "16.4")
        assertEquals(PermissionsRequestCodes.PERMISSIONS_MAPBOX_NAVIGATION, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(true)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NavigationLauncher.RouteActivity::class.java.name, started.component!!.className)
        val route = DirectionsRoute.fromJson(started.getStringExtra("route"))
        // Precision 6 matches the route geometry's six-decimal polyline. The last decoded point is
        // the destination, for example 48.2 encoded as 48200000.
        val destination = PolylineUtils.decode(route.geometry()!!, 6).last()
        assertEquals(48.2, destination.latitude(), 1e-6)
        assertEquals(16.4, destination.longitude(), 1e-6)
        assertEquals(loaded, activity.lastUrl())
    }

    @Test
    fun denialAndFailedResponseEndTheLoading() {
        val activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.notify("turnByTurnNavigation", "48.2", "16.4")
        activity.answerPermissionRequest(false)
        assertEquals("Phone access permission is required to use this Navigation feature on your version of Android.",
            ShadowToast.getTextOfLatestToast())
        assertEquals(loaded, activity.lastUrl())

        // Loading a blank page first means the later assertion cannot be met by the earlier
        // "loaded" URL.
        activity.webView.loadUrl("about:blank")
        // A latitude of 95 lies outside -90 to 90, so the directions request fails.
        activity.notify("turnByTurnNavigation", "95", "16.4")
        activity.answerPermissionRequest(true)
        assertEquals("Error launching navigation: response for directions failed.", ShadowToast.getTextOfLatestToast())
        assertEquals(loaded, activity.lastUrl())
    }
}
