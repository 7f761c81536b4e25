package com.oblelin.playbox.react.module

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class Utils(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "RCTUtils"
    }

    @ReactMethod
    fun openVideo(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the view activity start in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setDataAndType(Uri.parse(uri), "video/*")
        val activity = currentActivity
        // Nothing happens when there is no current activity.
        activity?.startActivity(intent)
    }
}
