/*
 * Checks that login stores the auth token, ends tracking and PUTs the device's push token with
 * JSON headers. It also checks that a renewed token handed to the messaging service is PUT again,
 * and that the manifest routes the messaging event to that service.
 */
package com.mirorix.android.orna

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun loginSendsThePushTokenToTheBackEnd() {
        val activity = launch()
        // Set beforehand so the assertion after login shows that login clears it.
        activity.isMDT = true
        backend.answer(200)
        activity.notify("login", "auth", "/users/device-token")
        assertEquals("auth", activity.xAuthToken)
        assertFalse(activity.isMDT)

        val put = backend.take()!!
        assertEquals("PUT", put.method)
        assertEquals("/users/device-token", put.path)
        assertEquals("auth", put.getHeader("X-Auth-Token"))
        assertEquals("application/json;charset=utf-8", put.getHeader("Accept"))
        assertEquals("application/json;charset=utf-8", put.getHeader("Content-Type"))
        val token = JSONObject(put.body.readUtf8()).getString("deviceToken")
        // The body must carry the same token FirebaseInstanceId reports.
        assertEquals(token, com.google.firebase.iid.FirebaseInstanceId.getInstance().instanceId.result!!.token)

        backend.answer(200)
        // The "token" extra and startCommand run the service as a token renewal; its PUT comes
        // after the login one.
        Robolectric.buildService(OrnaFirebaseMessagingService::class.java, Intent().putExtra("token", "renewed")).create().startCommand(0, 1)
        assertEquals("renewed", JSONObject(backend.take()!!.body.readUtf8()).getString("deviceToken"))
    }

    @Test
    fun pushTokenServiceIsRegistered() {
        // single() fails if no service, or more than one, answers the messaging action in this
        // package.
        val services = RuntimeEnvironment.getApplication().packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(BuildConfig.APPLICATION_ID), 0)
        assertEquals(OrnaFirebaseMessagingService::class.java.name, services.single().serviceInfo.name)
    }
}
