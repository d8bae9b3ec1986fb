/*
 * Checks a plain first launch: the WebView loads the front end with JavaScript, DOM storage and
 * the Android bridge, and location permission is requested. When the page finishes, the activity
 * tells it that it runs in the app and hides the second launch screen.
 */
package com.mirorix.android.orna

import android.Manifest
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsTheWebViewOnTheFrontEnd() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val shadow = shadowOf(webView)
        assertEquals("https://frontend.example/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadow.getJavascriptInterface("Android") is NotifyAppInterface)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Robolectric's WebView loads nothing, so the finish callback is called by hand.
        shadow.webViewClient.onPageFinished(webView, "https://frontend.example/")
        assertEquals("javascript:isAndroidApp=true;", shadow.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.second_launch_screen).visibility)
    }
}
