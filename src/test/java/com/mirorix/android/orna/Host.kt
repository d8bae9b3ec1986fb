/*
 * Helpers shared by the Robolectric tests. launch builds MainActivity, notify and
 * answerPermissionRequest drive it the way the page and the system do, and lastUrl reads what it
 * last loaded into the WebView. Every driver ends with idle, so work the activity posts to the
 * main looper has run before the caller asserts. Backend is a JUnit rule that starts a TLS mock
 * server before each test and stops it after, so requests queued by answer meet the app's next
 * calls in order.
 */
package com.mirorix.android.orna

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/** Launches MainActivity as the launcher does, with the given permissions granted beforehand. */
fun launch(vararg granted: String): MainActivity {
    // Permissions are granted before the build, because setup runs create, start and resume at
    // once, and checks made there must already see them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Sends a message to the app as the page does, through the bridge registered as `Android`. */
fun MainActivity.notify(type: String, vararg data: String) {
    // Every data item is sent as a string. For example, notify("login", "tok", "/device") sends
    // {"version":1,"type":"login","data":["tok","/device"]}.
    val message = JSONObject().put("version", 1).put("type", type).put("data", JSONArray(data.toList()))
    (shadowOf(webView).getJavascriptInterface("Android") as NotifyAppInterface).notifyApp(message.toString())
    idle()
}

/** Answers the activity's pending permission request as the host does, granting or denying it. */
fun MainActivity.answerPermissionRequest(granted: Boolean) {
    // A permission request must be pending; this reads the permissions it asked for.
    val permissions = shadowOf(this).lastRequestedPermission.requestedPermissions
    // The grant is recorded only on success, so later checkSelfPermission calls agree with the
    // answer.
    if (granted) shadowOf(application).grantPermissions(*permissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // The request is delivered as an activity result, so it is answered with the platform's
    // permission-result extras. Every requested permission gets the same result.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
    idle()
}

fun MainActivity.lastUrl(): String? = shadowOf(webView).lastLoadedUrl

/**
 * Runs every task queued on the main looper up to now, including ones those tasks post.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for answers that arrive from other threads. */
fun waitFor(condition: () -> Boolean) {
    // 100 rounds with 100 ms sleeps give about ten seconds before the assertion fails. The looper
    // is idled each round so that posted replies run.
    for (i in 0 until 100) {
        idle()
        if (condition()) return
        Thread.sleep(100)
    }
    throw AssertionError("condition not met in time")
}

/**
 * The back end: a TLS MockWebServer on 127.0.0.1:8443, which the code's back-end host reaches through
 * the hosts file in surefire's argLine; its certificate is trusted through javax.net.ssl.trustStore.
 */
class Backend : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        // Reading certificate here triggers the lazy setup, so the trust-store properties exist
        // before any client connects. false serves TLS directly rather than as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 8443)
    }

    override fun after() = server.shutdown()

    /**
     * Answers are consumed in order, one per request, each with an empty JSON object body.
     */
    fun answer(code: Int) = server.enqueue(MockResponse().setResponseCode(code).setBody("{}"))

    /**
     * Waits up to ten seconds, since the app sends from other threads; null means nothing arrived.
     */
    fun take(): RecordedRequest? = server.takeRequest(10, TimeUnit.SECONDS)

    companion object {
        // lazy makes one certificate and trust store for the whole JVM. The default SSL context
        // reads the javax.net.ssl properties once, so they must be set before the first TLS
        // connection.
        private val certificate: HeldCertificate by lazy {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("backend.example").build()
            val keyStore = KeyStore.getInstance("PKCS12")
            // load(null, null) initialises an empty store, which setCertificateEntry needs.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("backend", certificate.certificate())
            val file = File.createTempFile("trust", ".p12")
            file.deleteOnExit()
            file.outputStream().use { keyStore.store(it, "password".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "password")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            certificate
        }
    }
}
