/*
 * Provides the app-wide React Native host that the React activity uses. That host takes its JS
 * bundle path from UpdateContext, loads the autolinked packages plus the app's own AppPackage, and
 * runs with developer support off. onCreate sets a StrictMode VM policy, starts SoLoader and then
 * calls an empty Flipper hook. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.oblelin.playbox

import android.app.Application
import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import cn.reactnative.modules.update.UpdateContext
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader
import com.oblelin.playbox.react.AppPackage

class MainApplication : Application(), ReactApplication {
    private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getJSBundleFile(): String? {
            // The bundle location comes from the update module at runtime rather than being fixed
            // to "index" or a packaged asset name.
            return UpdateContext.getBundleUrl(this@MainApplication)
        }

        override fun getPackages(): List<ReactPackage> {
            @SuppressWarnings("UnnecessaryLocalVariable")
            val packages = PackageList(this).packages
            // Packages that cannot be autolinked yet can be added manually here
            packages.add(AppPackage())
            return packages
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }

        override fun getUseDeveloperSupport(): Boolean {
            // With developer support off, React Native does not use a packager server or the dev
            // menu and runs the bundle given by getJSBundleFile.
            return false
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        SoLoader.init(this,  /* native exopackage */false)
        // initializeFlipper has an empty body, so this call has no effect.
        initializeFlipper(this, reactNativeHost.reactInstanceManager);
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded once the application starts running.
        MultiDex.install(this)
    }

    companion object {
        // Flipper is not set up in this build, so this does nothing
        private fun initializeFlipper(context: Context, reactInstanceManager: ReactInstanceManager) {
        }
    }
}
