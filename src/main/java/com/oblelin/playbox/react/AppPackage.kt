/*
 * Registers the app's own native modules and view managers with React Native, and MainApplication
 * adds it to the host's package list. Each call builds a fresh list. The modules are Utils,
 * ImagePicker and WeChatModule, each bound to the given context, and the view managers are
 * VEViewManager and VRViewManager.
 */
package com.oblelin.playbox.react

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.oblelin.playbox.react.module.ImagePicker
import com.oblelin.playbox.react.module.Utils
import com.oblelin.playbox.react.module.WeChatModule
import com.oblelin.playbox.react.view.VEViewManager
import com.oblelin.playbox.react.view.ar.VRViewManager

class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(Utils(reactContext))
        modules.add(ImagePicker(reactContext))
        modules.add(WeChatModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        val mgrs: MutableList<ViewManager<View, ReactShadowNode<*>>> = ArrayList()
        // Both managers are cast unchecked to the generic type the list declares, so they fit the
        // element type of this method's signature.
        mgrs.add(VEViewManager() as ViewManager<View, ReactShadowNode<*>>)
        mgrs.add(VRViewManager() as ViewManager<View, ReactShadowNode<*>>)
        return mgrs
    }
}
