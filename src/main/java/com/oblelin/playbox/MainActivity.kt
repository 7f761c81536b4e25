/*
 * Hosts the React Native root component "OblelinApp" and starts the AlvaZa SDK after the network
 * and storage permissions have been requested. On API 23 and up, the SDK starts from the
 * permission callback. Below that, it starts directly in onCreate.
 */
package com.oblelin.playbox

import android.Manifest.permission
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.alvaza.AlvaZa
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String? {
        return "OblelinApp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(permission.INTERNET, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
                0x0d46
            )
        } else {
            initRDSDK()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whatever the request code or grant results are, so the SDK starts even when the
        // user denies the permissions.
        initRDSDK()

    }

    private fun initRDSDK() {
        val appInfo = packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        // Each non-null assertion here throws if there is no external cache directory, no
        // application meta-data or no key or secret entry, and that exception stops the activity's
        // creation.
        val cacheDir = externalCacheDir!!.getAbsolutePath()
        val appKey = appInfo.metaData!!.getString("RDVE_APP_KEY")!!
        val appSecret = appInfo.metaData!!.getString("RDVE_APP_SECRET")!!
        AlvaZa.initialize(
            this, cacheDir, appKey, null, appSecret,
            appInfo.metaData?.getBoolean("IS_DEV_MODE") ?: false
        )
    }
}
