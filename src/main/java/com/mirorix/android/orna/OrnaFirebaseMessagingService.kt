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
            val applicationContext = applicationContext
            if (applicationContext is MainActivity) {
                applicationContext.setDeviceTokenOnServer(token, false)
            }
        }
    }

}
