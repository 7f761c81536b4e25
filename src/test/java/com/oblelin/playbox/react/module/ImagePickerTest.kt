/*
 * Unit tests for ImagePicker on a real ReactApplicationContext with a resumed Activity. Each test
 * opens the picker with a JS-style options map, checks that the WeChat-style gallery activity was
 * started, then drives PictureSelectionConfig's static listener as the gallery would, with
 * LocalMedia backed by files on disk. Resolved values and rejections both land in one synchronized
 * list, and Wait.until pumps the main looper until the promise outcome posted from the thumbnail
 * thread arrives. Thumbnails are expected under cacheDir/_m, named from the media path's hashCode.
 */
package com.oblelin.playbox.react.module

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import com.facebook.react.bridge.HostCatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.rd.veuisdk.Wait
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ReactApplicationContext(app)
    private val picker = ImagePicker(context)
    // promise results, resolved from the thread that made the thumbnails
    private val results = Collections.synchronizedList(ArrayList<Any?>())
    /**
     * Set by the resolve callback; a false value shows that resolve ran off the main thread.
     */
    private var resolvedOnMain = false

    @Before
    fun setUp() {
        // The catalyst instance ignores every call, and onHostResume makes activity the current
        // activity, which is where the picker starts the gallery from.
        context.initializeWithInstance(HostCatalystInstance { _, _, _ -> })
        context.onHostResume(activity)
    }

    private fun open(vararg options: Any) {
        // PictureSelector ignores a second open within 800 ms
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", 0L)
        // Resolve stores only its first argument, the value or null, while reject stores the whole
        // argument array, so a test tells a rejection apart by its Array type.
        picker.openPicker(JavaOnlyMap.of(*options), PromiseImpl({ resolvedOnMain = Looper.getMainLooper().isCurrentThread; results.add(it[0]) }, { results.add(it) }))
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theGalleryOpensWithTheOptionsTypeAndCount() {
        open("maxFiles", 3, "mediaType", "all")
        val config = PictureSelectionConfig.getInstance()
        // mediaType all maps to ofAll, maxFiles to maxSelectNum, more than one file to MULTIPLE
        // mode, and crop stays off when not asked for.
        assertEquals(PictureMimeType.ofAll(), config.chooseMode)
        assertEquals(3, config.maxSelectNum)
        assertEquals(PictureConfig.MULTIPLE, config.selectionMode)
        assertFalse(config.enableCrop)
    }

    @Test
    fun cropLimitsToOnePhoto() {
        open("maxFiles", 3, "mediaType", "photo", "crop", true)
        val config = PictureSelectionConfig.getInstance()
        assertEquals(PictureMimeType.ofImage(), config.chooseMode)
        // With crop on, maxFiles 3 still yields a limit of 1 and SINGLE mode.
        assertEquals(1, config.maxSelectNum)
        assertEquals(PictureConfig.SINGLE, config.selectionMode)
    }

    // a 300x200 JPEG picked as the given type
    private fun media(name: String, mimeType: String): LocalMedia {
        val file = File(app.cacheDir, name)
        // A real 300x200 JPEG, so the picker has an actual picture to decode and scale.
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.RED)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val media = LocalMedia()
        media.path = file.path
        media.mimeType = mimeType
        return media
    }

    /**
     * Mirrors where the picker writes a thumbnail: cacheDir/_m/<hashCode of the media path>_m.jpg,
     * so the same path always maps to the same file.
     */
    private fun thumbOf(media: LocalMedia) = File(app.cacheDir, "_m/${media.path.hashCode()}_m.jpg")

    private fun bounds(file: File): String {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // inJustDecodeBounds reads only the header, which fills outMimeType and the size without
        // allocating a bitmap.
        BitmapFactory.decodeFile(file.path, options)
        return "${options.outMimeType} ${options.outWidth}x${options.outHeight}"
    }

    @Test
    fun pickedPhotosResolveWithAThumbnailMadeOnce() {
        val photo = media("photo.jpg", "image/jpeg")
        open("maxFiles", 2)
        PictureSelectionConfig.listener.onResult(mutableListOf(photo))
        Wait.until { results.size == 1 }
        // the thumbnails are made with the main thread free
        assertFalse(resolvedOnMain)
        val item = (results.single() as ReadableArray).getMap(0)!!
        val thumb = thumbOf(photo)
        assertEquals(photo.path, item.getString("file"))
        assertEquals("image/jpeg", item.getString("mimeType"))
        assertEquals(thumb.toURI().toString(), item.getString("thumb"))
        // The 300x200 photo is cropped to a square 100x100 JPEG.
        assertEquals("image/jpeg 100x100", bounds(thumb))

        // a second pick of the same photo keeps the thumbnail made first
        thumb.writeText("first")
        open("maxFiles", 2)
        PictureSelectionConfig.listener.onResult(mutableListOf(photo))
        Wait.until { results.size == 2 }
        // The text written over the file survives the second pick, which shows an existing
        // thumbnail file is not rewritten.
        assertEquals("first", thumb.readText())
    }

    // Robolectric decodes no video frames: the "video" holds a still, which Glide decodes as it
    // would a frame, fitted to 100x100 with its aspect kept (photos are cropped to 100x100)
    @Test
    fun pickedVideosGetAThumbnailThroughGlide() {
        val video = media("clip.mp4", "video/mp4")
        open("mediaType", "video")
        PictureSelectionConfig.listener.onResult(mutableListOf(video))
        Wait.until { results.size == 1 }
        val item = (results.single() as ReadableArray).getMap(0)!!
        assertEquals("video/mp4", item.getString("mimeType"))
        // Worked number: the short side, 200, is scaled to 100, which halves 300 to 150, just as
        // the 64x48 clip became 133x100 at start-up.
        assertEquals("image/jpeg 150x100", bounds(thumbOf(video)))
    }

    // a picked file that holds no picture
    private fun broken(name: String, mimeType: String) = LocalMedia().also {
        // Plain text under a media file name, so the MIME type claims a picture but every decode
        // fails.
        it.path = File(app.cacheDir, name).apply { writeText("not a picture") }.path
        it.mimeType = mimeType
    }

    @Test
    fun aVideoGlideCannotDecodeRejectsThePick() {
        open("mediaType", "video")
        PictureSelectionConfig.listener.onResult(mutableListOf(broken("bad.mp4", "video/mp4")))
        Wait.until { results.size == 1 }
        // A rejection stores its argument array, so the Array type is what marks the failed pick.
        assertTrue(results.single() is Array<*>)
    }

    @Test
    fun aPhotoThatCannotBeDecodedRejectsThePick() {
        open("maxFiles", 2)
        PictureSelectionConfig.listener.onResult(mutableListOf(broken("bad.jpg", "image/jpeg")))
        Wait.until { results.size == 1 }
        val error = (results.single() as Array<*>)[0] as ReadableMap
        // The rejection message names the file that failed to decode.
        assertTrue(error.getString("message")!!.contains("bad.jpg"))
    }

    @Test
    fun cancelResolvesNull() {
        open()
        PictureSelectionConfig.listener.onCancel()
        // No Wait.until is needed here: by the time onCancel returns, results already holds the
        // single null.
        assertEquals(listOf(null), results)
    }
}
