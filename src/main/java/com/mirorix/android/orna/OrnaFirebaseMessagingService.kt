/*
 * Receives refreshed push tokens and hands them to the running MainActivity to register with the
 * server. When no activity is current, the token is only logged.
 */
package com.mirorix.android.orna

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService

class OrnaFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "OrnaFirebaseMessaging"
    }

    override fun onNewToken(token: String?) {
        Log.d(TAG, "onNewToken with token: $token")
        if (token != null) {
            val mainActivity = MainActivity.current
            if (mainActivity != null) {
                mainActivity.setDeviceTokenOnServer(token, false)
            }
        }
    }

}
