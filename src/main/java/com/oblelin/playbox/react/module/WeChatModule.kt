/*
 * A React Native bridge module whose whole behaviour is the name it registers under; reactContext
 * is passed through to the base class.
 */
package com.oblelin.playbox.react.module

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The WeChat native module, registered under its JS name; it has no methods yet.
 */
class WeChatModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module in NativeModules under exactly this string, so renaming it
     * breaks every JS caller.
     */
    override fun getName(): String {
        return "RCTWeChat"
    }
}
