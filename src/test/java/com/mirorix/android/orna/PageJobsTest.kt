/*
 * Checks the page-facing jobs of MainActivity: link routing, the file chooser, external links,
 * saving a base64 report to Downloads, the date-time picker's answers, the version query and state
 * restore. Each test gets a fresh activity with location already granted, because JUnit builds a
 * new instance per test. Most steps send a bridge message and read the JavaScript URL loaded back.
 * Where the answer comes through a dialog or an activity result, the test clicks or delivers that
 * first.
 */
package com.mirorix.android.orna

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val activity = launch(Manifest.permission.ACCESS_FINE_LOCATION)
    private val webView = activity.webView

    @Test
    fun linksOutsideTheFrontEndOpenInAnotherApp() {
        // Front-end URLs return false and stay in the WebView. Any other URL returns true and goes
        // out as a VIEW intent.
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://frontend.example/cases"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/x"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://maps.example/x", intent.dataString)

        // checkActivities(true) makes startActivity throw when no app handles the intent. Still
        // getting true shows the link is consumed without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/x"))
    }

    /** The device's WebView provider, which Robolectric lacks: FileChooserParams.parseResult asks its statics. */
    private fun installWebViewProvider() {
        val loader = WebView::class.java.classLoader
        // Every Statics call is answered like parseResult: args[0] is the result code and args[1]
        // the intent. An OK result with data gives a one-element array; anything else gives null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))) { _, _, args ->
            val data = (args[1] as Intent?)?.data
            if (args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"))) { _, _, _ -> statics }
        // Setting the cached provider through reflection lets WebViewFactory return the proxies
        // instead of loading a real WebView.
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        installWebViewProvider()
        val answers = ArrayList<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(webView).webChromeClient
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        // A second open while one is pending answers the first callback with null, which is the
        // leading null in the expected list.
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        val uri = Uri.parse("content://files/report.pdf")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        chrome.onShowFileChooser(webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The expected answers are null from the replaced chooser, the picked file from the OK
        // result, and null from the cancelled one.
        assertEquals(listOf(null, listOf(uri), null), answers.map { it?.toList() })

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With no app to pick files, the chooser reports false and tells the user.
        assertFalse(chrome.onShowFileChooser(webView, callback, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalLinkOpensInAnotherApp() {
        activity.notify("externalLink", "https://docs.example/guide")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://docs.example/guide", intent.dataString)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With no handler, this passes as long as the message does not throw.
        activity.notify("externalLink", "https://docs.example/guide")
    }

    @Test
    fun reportIsSavedInDownloadsOnceStorageIsAllowed() {
        // mkdirs makes sure the folder exists in Robolectric's file system before the write.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // 0 and -1 are included so the bytes must survive base64 as binary, not as text.
        val pdf = byteArrayOf(37, 80, 68, 70, 0, -1)
        activity.notify("activityReportPDFBase64", "report.pdf", Base64.encodeToString(pdf, Base64.NO_WRAP))
        // The file is held until permission is answered, and the write happens on the grant.
        assertEquals(PermissionsRequestCodes.PERMISSIONS_REQUEST_WRITE_STORAGE, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(true)
        assertArrayEquals(pdf, File(downloads, "report.pdf").readBytes())
        assertEquals("File saved to ${downloads.absolutePath}/report.pdf.", ShadowToast.getTextOfLatestToast())

        activity.notify("activityReportPDFBase64", "../x.pdf", Base64.encodeToString(pdf, Base64.NO_WRAP))
        // Permission is already granted here, so a name containing ".." must still not write
        // outside Downloads.
        assertFalse(File(downloads.parentFile, "x.pdf").exists())
    }

    private fun pick(mode: String, value: String, button: Int): String? {
        activity.notify("dateTimePicker", mode, value)
        // The click runs the picker's button callback, and idling lets the JavaScript call it
        // posts reach the WebView.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
        return activity.lastUrl()
    }

    @Test
    fun dateTimePickerSendsTheValueInThePagesFormat() {
        // The unchanged Set value comes back exactly, seconds included, because Set keeps the
        // seconds of the date the dialog opened at. The format has two spaces between date and
        // time.
        assertEquals("javascript:dateTimePickerAppCallbackSet(\"05 Mar 2024  09:07:03\");", pick("datetime", "05 Mar 2024  09:07:03", AlertDialog.BUTTON_POSITIVE))
        assertEquals("javascript:dateTimePickerAppCallbackSet(\"05 Mar 2024\");", pick("date", "05 Mar 2024", AlertDialog.BUTTON_POSITIVE))
        // The time is read in 24-hour form, so 21 comes back as 21.
        assertEquals("javascript:dateTimePickerAppCallbackSet(\"21:07:03\");", pick("time", "21:07:03", AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun dateTimePickerCancelsClearsAndIgnoresOtherModes() {
        assertEquals("javascript:dateTimePickerAppCallbackCancel();", pick("date", "", AlertDialog.BUTTON_NEGATIVE))
        // Clear answers the page through the Set callback with an empty value.
        assertEquals("javascript:dateTimePickerAppCallbackSet(\"\");", pick("time", "", AlertDialog.BUTTON_NEUTRAL))
        // After the reset, a null latest dialog shows that the unknown "week" mode opened none.
        ShadowAlertDialog.reset()
        activity.notify("dateTimePicker", "week", "")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun getVersionAnswersTheVersionName() {
        activity.notify("getVersion")
        assertEquals("javascript:appVersionCallback('1.18');", activity.lastUrl())
    }

    @Test
    fun webViewStateIsRestored() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().webView).pushEntryToHistory("https://frontend.example/cases")
        // recreate passes saved state to a new activity, whose WebView must bring back the history
        // entry, JavaScript and the bridge.
        controller.recreate()
        val restored = controller.get().webView
        assertEquals("https://frontend.example/cases", restored.copyBackForwardList().currentItem!!.url)
        assertTrue(restored.settings.javaScriptEnabled)
        assertNotNull(shadowOf(restored).getJavascriptInterface("Android"))
    }
}
