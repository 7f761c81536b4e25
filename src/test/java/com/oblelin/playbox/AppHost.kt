/*
 * Hosts the whole app in a Robolectric JVM and replays scripted bridge calls on it. The
 * constructor builds MainActivity and grants its permission request. It gathers the native modules
 * and view managers from the app's React packages, against a context whose catalyst instance
 * routes every emitted event to event. call parses one line and dispatches it, by reflection, onto
 * a module's @ReactMethod or as a command on the single VEView. It then runs the main looper until
 * quiet and reports any started activities. All output is written under this object's lock,
 * because promise results and events can arrive from background threads.
 */
package com.oblelin.playbox

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.HostCatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.oblelin.playbox.react.view.VEView
import java.io.File
import java.io.FileDescriptor
import org.json.JSONArray
import org.json.JSONObject
import org.mp4parser.IsoFile
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The app started under Robolectric as on a device (MainApplication, MainActivity, the permission
 * request answered with a grant), with this class playing the JS side. Each call line
 * `TARGET METHOD [JSON args] [files...]` is made on the native module named TARGET, or as a
 * command on the one RCTVEView, created through its manager as RN would. Events the view fires
 * and promise results go to [out] as one line of JSON each; onStatus, fired every 200 ms, only
 * when it changes. For ImagePicker.openPicker the files after the args answer the gallery; the
 * activities the app starts during a call are printed after it.
 */
class AppHost(private val out: (String) -> Unit) {
    /**
     * setup() takes the activity through create, start and resume, so the app's start-up work has
     * run before init continues.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val context: ReactApplicationContext
    val modules: Map<String, NativeModule>
    val viewManagers: Map<String, ViewManager<*, *>>
    /**
     * Created on the first view command and reused by every later one.
     */
    private var view: VEView? = null
    /**
     * The previous onStatus line, kept so that an unchanged status is not printed again.
     */
    private var lastStatus: String? = null

    init {
        // The shadow holds the last permission request the activity made, and every permission in
        // it is answered as granted.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val manager = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
        context = ReactApplicationContext(activity.application)
        // The instance given here passes each emitted event's name and data to event below, which
        // is how the view's events reach out.
        context.initializeWithInstance(HostCatalystInstance { _, name, event -> event(name, event) })
        context.onHostResume(activity)
        // RN's own packages make their modules lazily (TurboReactPackage); the others at once
        modules = manager.packages.filter { it !is TurboReactPackage }
            .flatMap { it.createNativeModules(context) }.associateBy { it.name }
        // Keyed by manager name, which is the TARGET a command line must use.
        viewManagers = manager.getOrCreateViewManagers(context).associateBy { it.name }
        // a retriever opened on a file descriptor reads the file it names (Linux: /proc/self/fd)
        DataSource.setFileDescriptorTransform { fd, _ ->
            val field = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
            // For example, descriptor 42 resolves through /proc/self/fd/42 to the file's canonical
            // path, the same key that decodable registers metadata under.
            File("/proc/self/fd/${field.getInt(fd)}").canonicalPath
        }
        // The looper is drained first so start-up work finishes. The activity launched for the
        // permission request is then cleared, so the first call reports only what it started.
        settle()
        shadowOf(activity.application).clearNextStartedActivities() // the start's permission request
    }

    /**
     * Whole lines are compared, so any change in onStatus's data prints a new line, while a repeat
     * is dropped under the lock that also guards lastStatus.
     */
    private fun event(name: String, data: Any?) {
        val line = JSONObject().put("event", name).put("data", json(data)).toString()
        synchronized(this) {
            if (name == "onStatus") {
                if (line == lastStatus) return
                lastStatus = line
            }
            out(line)
        }
    }

    /**
     * Parses a line and runs it. For example, ImagePicker openPicker [{"n":1}] /a/x.mp4 splits
     * into ImagePicker, openPicker and the rest. arrayEnd cuts the rest after the closing bracket,
     * and /a/x.mp4 is left as a file. The limit of 3 keeps spaces inside the JSON together, and a
     * line without args gets [].
     */
    fun call(line: String) {
        val text = line.trim()
        // Blank lines and lines starting with # are skipped, so scripts can hold comments.
        if (text.isEmpty() || text.startsWith("#")) return
        val parts = text.split(Regex("\\s+"), 3)
        val rest = if (parts.size > 2) parts[2] else "[]"
        val end = arrayEnd(rest)
        val args = readable(JSONArray(rest.substring(0, end))) as ReadableArray
        val files = rest.substring(end).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A view manager's name makes the line a command. Any other name must be a module's, and
        // getValue throws for a name that is neither.
        val manager = viewManagers[parts[0]]
        if (manager != null) {
            @Suppress("UNCHECKED_CAST")
            (manager as ViewManager<VEView, *>).receiveCommand(view(manager), parts[1], args)
        } else {
            invoke(modules.getValue(parts[0]), parts[1], args, files)
        }
        // Work the call posted to the main looper runs before the activities it started are
        // reported.
        settle()
        started()
    }

    // prints each activity the app started since the last look, in order (Robolectric hands the
    // latest first)
    private fun started() {
        val app = shadowOf(activity.application)
        // generateSequence stops at the first null, which drains every recorded start. Reversing
        // the list then prints them oldest first.
        generateSequence { app.nextStartedActivity }.toList().asReversed().forEach { intent ->
            val o = JSONObject().putOpt("action", intent.action).putOpt("data", intent.dataString)
                .putOpt("type", intent.type).putOpt("component", intent.component?.className)
            synchronized(this) { out(JSONObject().put("started", o).toString()) }
        }
    }

    private fun view(manager: ViewManager<*, *>): VEView {
        view?.let { return it }
        // The view is given id 1 and laid out at 720×1280 in the activity's content, like a
        // full-screen RN view.
        val v = manager.createView(ThemedReactContext(context, activity), null, null, null) as VEView
        v.id = 1
        activity.findViewById<ViewGroup>(android.R.id.content).addView(v, ViewGroup.LayoutParams(720, 1280))
        view = v
        return v
    }

    private fun invoke(module: NativeModule, method: String, args: ReadableArray, files: List<String>) {
        // single() needs exactly one @ReactMethod with that name, so a missing or overloaded name
        // throws.
        val m = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val call = "${module.name}.$method"
        // Parameters take args by position. A Promise takes no arg but its index still counts,
        // which lines up when it is the last parameter.
        val values = m.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Promise::class.java -> PromiseImpl(
                    { result(call, "resolve", it.getOrNull(0)) },
                    { result(call, "reject", it.getOrNull(0)) })
                ReadableMap::class.java -> args.getMap(i)
                ReadableArray::class.java -> args.getArray(i)
                String::class.java -> args.getString(i)
                // JS numbers reach args as doubles, because readable turns Int and Long into
                // Double, and getInt and getBoolean read them by type.
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                Int::class.javaPrimitiveType -> args.getInt(i)
                Double::class.javaPrimitiveType -> args.getDouble(i)
                else -> throw IllegalArgumentException("$call: no JS value for $type")
            }
        }
        m.invoke(module, *values.toTypedArray())
        // Once the method has opened the picker, its activity is reported. The files are then
        // handed to the picker's static listener as if chosen in the gallery, after any videos are
        // given decodable metadata.
        if (files.isNotEmpty()) {
            settle()
            started()
            val media = files.map { picked(it) }
            media.filter { it.mimeType.startsWith("video") }.forEach { decodable(it.path) }
            PictureSelectionConfig.listener.onResult(media.toMutableList())
        }
    }

    private fun result(call: String, kind: String, value: Any?) {
        // The line is {call, resolve or reject: the promise callback's first argument}, converted
        // by json.
        synchronized(this) { out(JSONObject().put("call", call).put(kind, json(value)).toString()) }
    }

    // what the gallery hands back for a file
    private fun picked(path: String): LocalMedia {
        val media = LocalMedia()
        media.path = path
        val ext = path.substringAfterLast('.').lowercase()
        // For example, clip.MOV gives video/mov, a.jpg gives image/jpeg and a.png gives image/png.
        // Any extension not in the video list is treated as an image.
        media.mimeType = if (ext in listOf("mp4", "3gp", "mov", "webm", "mkv")) "video/$ext"
            else "image/" + (if (ext == "jpg") "jpeg" else ext)
        return media
    }

    // as a device's decoder would: the video's size (from its MP4 header) and a plain frame of that
    // size at the default frame time, which is what Glide asks the platform's retriever for; a file
    // with no MP4 video track gets none, as a device decodes none
    private fun decodable(path: String) {
        // A file that fails to parse as MP4, or has no track whose handler is vide, returns here
        // and registers nothing.
        val tkhd = runCatching {
            IsoFile(File(path)).use { iso ->
                iso.movieBox?.getBoxes(TrackBox::class.java)
                    ?.firstOrNull { it.mediaBox.handlerBox.handlerType == "vide" }?.trackHeaderBox
            }
        }.getOrNull() ?: return
        // The canonical path matches the key the descriptor transform produces, so a retriever
        // opened either by path or by descriptor finds this data.
        val file = File(path).canonicalPath
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, tkhd.width.toInt().toString())
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, tkhd.height.toInt().toString())
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        val frame = Bitmap.createBitmap(tkhd.width.toInt(), tkhd.height.toInt(), Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.DKGRAY)
        // Time -1 registers the frame for the retriever's default frame time.
        ShadowMediaMetadataRetriever.addFrame(file, -1, frame)
    }

    /**
     * Runs the main looper until it has had nothing to do for 500 ms (background work posts
     * back to it), at most 20 s.
     */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        // The 20 s deadline bounds the wait even when work keeps posting. Hitting it just returns.
        val deadline = System.currentTimeMillis() + 20_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            // Each round of work resets the quiet clock. If work is last posted at t = 0, the loop
            // returns at about t = 500 ms.
            if (!looper.isIdle) {
                looper.idle()
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince >= 500) {
                return
            }
            // The short sleep lets background threads post their results back before the looper is
            // checked again.
            Thread.sleep(10)
        }
    }

    fun close() {
        // The activity is taken down in lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy()
    }

    /**
     * The platform's retriever as on a device, where a scaled frame is the frame at that time
     * scaled to fit the size asked, its aspect kept. Registered with `@Config(shadows = ...)`.
     */
    @Implements(MediaMetadataRetriever::class)
    class DeviceRetriever : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
            // A null frame stays null. For example, a 1280×720 frame asked for at 320×320 gives
            // scale = min(0.25, 0.444) = 0.25 and a 320×180 result.
            val frame = getFrameAtTime(timeUs, option) ?: return null
            val scale = minOf(dstWidth / frame.width.toFloat(), dstHeight / frame.height.toFloat())
            return Bitmap.createScaledBitmap(frame, Math.round(frame.width * scale), Math.round(frame.height * scale), true)
        }
    }

    companion object {
        // end of the JSON array at the start of s
        private fun arrayEnd(s: String): Int {
            // depth counts open brackets and braces outside strings, and a backslash inside a
            // string skips the next character. For ["a]"] x, the ] at index 3 is inside the
            // string, so the result is 6. Without a closing bracket the whole string is returned
            // as the array.
            var depth = 0
            var inString = false
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (inString) {
                    if (c == '\\') i++ else if (c == '"') inString = false
                } else when (c) {
                    '"' -> inString = true
                    '[', '{' -> depth++
                    ']', '}' -> if (--depth == 0) return i + 1
                }
                i++
            }
            return s.length
        }

        /**
         * Converts org.json values to RN's JavaOnly types, recursively. Integers become doubles as
         * JS numbers would be, and JSONObject.NULL becomes null.
         */
        private fun readable(v: Any?): Any? = when (v) {
            is JSONArray -> JavaOnlyArray.from((0 until v.length()).map { readable(v.get(it)) })
            is JSONObject -> JavaOnlyMap.of(*v.keys().asSequence().flatMap { sequenceOf(it, readable(v.get(it))) }.toList().toTypedArray())
            JSONObject.NULL -> null
            is Int -> v.toDouble()
            is Long -> v.toDouble()
            else -> v
        }

        /**
         * Converts results the other way, to org.json values, for printing. null becomes
         * JSONObject.NULL, Map keys become strings, and other values pass through unchanged.
         */
        fun json(v: Any?): Any? = when (v) {
            null -> JSONObject.NULL
            is ReadableMap -> JSONObject().also { o -> v.toHashMap().keys.forEach { k -> o.put(k, json(v.toHashMap()[k])) } }
            is ReadableArray -> JSONArray().also { a -> v.toArrayList().forEach { a.put(json(it)) } }
            is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), json(x)) } }
            is List<*> -> JSONArray().also { a -> v.forEach { a.put(json(it)) } }
            else -> v
        }
    }
}
