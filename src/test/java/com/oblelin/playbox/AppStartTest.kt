package com.oblelin.playbox

import android.Manifest.permission
import com.alvaza.AlvaZa
import com.alvaza.base.auth.AlvaZaAuth
import com.oblelin.playbox.react.AppPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheSplashAsksPermissionsAndInitialisesTheSdk() {
        val host = AppHost { }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(permission.INTERNET, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(AlvaZa.isInitialized())
        assertFalse(AlvaZaAuth.enableEditorBase() == AlvaZaAuth.AUTH_OK)
        val manager = (host.activity.application as MainApplication).reactNativeHost.reactInstanceManager
        assertTrue(manager.packages.any { it is AppPackage })
        assertTrue(host.modules.keys.containsAll(listOf("RCTUtils", "ImagePicker", "RCTWeChat")))
        assertTrue(host.viewManagers.keys.containsAll(listOf("RCTVEView", "RCTVRView")))
        host.close()
    }
}
