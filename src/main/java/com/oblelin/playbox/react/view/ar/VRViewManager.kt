/*
 * A React Native view manager. JS components using the name from getName are each backed by a new,
 * empty Android View.
 */
package com.oblelin.playbox.react.view.ar

import android.view.View
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

/**
 * The VR view, registered under its JS name; it shows a plain view.
 */
class VRViewManager : SimpleViewManager<View>() {
    override fun getName(): String {
        return "RCTVRView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): View {
        return View(reactContext)
    }
}
