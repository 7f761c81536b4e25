/*
 * Robolectric tests of app start-up through AppHost, the same host the start command drives. The
 * first test checks what building a host does by itself: a dialog is showing, three permissions
 * are requested in a fixed order, the SDK is initialised while its editor auth does not return
 * AUTH_OK, and the React instance holds AppPackage with its modules and view managers registered
 * under their JS names. The second test feeds call lines to the host and checks the JSON lines the
 * host passes to its print callback, in the order they were emitted.
 */
package com.oblelin.playbox

import android.Manifest.permission
import android.graphics.BitmapFactory
import android.net.Uri
import com.alvaza.AlvaZa
import com.alvaza.base.auth.AlvaZaAuth
import com.oblelin.playbox.react.AppPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheSplashAsksPermissionsAndInitialisesTheSdk() {
        // The empty lambda drops every printed line, so only the side effects of building the host
        // are checked.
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

    // the start command's host decodes picked videos as a device would and prints started activities
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [AppHost.DeviceRetriever::class])
    fun aPickedVideoGetsItsThumbnailAndStartedActivitiesArePrinted() {
        val lines = ArrayList<String>()
        val host = AppHost { lines.add(it) }
        // After the JSON argument array come two paths, which become the two items resolved below;
        // the first is the clip, so its thumbnail is decoded by the registered device shadow.
        host.call("ImagePicker openPicker [{\"maxFiles\":2,\"mediaType\":\"all\"}] src/test/resources/media/clip.mp4 src/test/resources/media/photo.png")
        host.call("RCTUtils openVideo [\"file:///x.mp4\"]")
        host.close()
        assertEquals("{\"started\":{\"component\":\"com.luck.picture.lib.PictureSelectorWeChatStyleActivity\"}}", lines[0])
        val picked = JSONObject(lines[1]).getJSONArray("resolve")
        assertEquals(2, picked.length())
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(Uri.parse(picked.getJSONObject(0).getString("thumb")).path, options)
        // Worked number: the 64x48 clip scaled to a height of 100 gives 64*100/48, about 133,
        // wide.
        assertEquals("133x100", "${options.outWidth}x${options.outHeight}") // the 64x48 clip's aspect, as Glide asks
        // JSONObject escapes '/' as '\/', hence the escaped slashes in the expected line.
        assertEquals("{\"started\":{\"action\":\"android.intent.action.VIEW\",\"data\":\"file:\\/\\/\\/x.mp4\",\"type\":\"video\\/*\"}}", lines[2])
        assertEquals(3, lines.size)
    }
}
