/*
 * A React Native view that previews and exports a video built from an AE template, reporting every
 * result to JavaScript as view events through fire. loadTpl parses the template and loads its
 * fragment; onTemplateLoaded counts the replaceable media layers, collects the default texts and
 * fires onLoadTemplateComplete. After that, addMedia, setMedia, setText, setMusic and removeMedia
 * change the shared state and set repreview, and preview rebuilds the player from it. buildVideo
 * turns that state into a VirtualVideo for the preview, for timeline snapshots and for export.
 * Anything that reads aeFragmentInfo with !! needs the fragment load to have completed first.
 */
package com.oblelin.playbox.react.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.widget.RelativeLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.rd.veuisdk.ae.AETemplateUtils
import com.rd.veuisdk.ae.model.AETemplateInfo
import com.rd.veuisdk.ae.model.AETextLayerInfo
import com.rd.veuisdk.listener.IFixPreviewListener
import com.rd.veuisdk.model.AETextMediaInfo
import com.rd.veuisdk.utils.AEText2Bitmap
import com.rd.veuisdk.utils.BitmapUtils
import com.rd.veuisdk.utils.Utils
import com.alvaza.PlayerControl
import com.alvaza.VirtualVideo
import com.alvaza.VirtualVideoView
import com.alvaza.exception.InvalidArgumentException
import com.alvaza.listener.ExportListener
import com.alvaza.models.AEFragmentInfo
import com.alvaza.models.MediaObject
import com.alvaza.models.MediaType
import com.alvaza.models.VideoConfig
import com.alvaza.models.caption.CaptionLiteObject
import com.alvaza.utils.AEFragmentUtils
import com.oblelin.common.utils.BitmapHelper
import com.oblelin.common.utils.launchOnUI
import com.oblelin.playbox.R
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VEView : RelativeLayout {

    /**
     * Preview output size, set by preview; buildVideo reads its width to scale sticker sizes.
     */
    var oSize: VirtualVideo.Size? = null
    var oRate = 0.0f
    private var cachedVideo: VirtualVideo? = null
    /**
     * Its value is what the export progress callback returns; build sets it true and cancelExport
     * sets it false.
     */
    @Volatile
    private var exporting = false
    /**
     * fix aeText
     */
    private val txtTmp: String = "${context.cacheDir}/_t"

    /**
     * 时间轴缩略图缓存目录
     */
    internal val timeThumbTmp: String = "${context.cacheDir}/_tm"

    /**
     * status，加载失败时为 err
     */
    var status: String = ""

    /**
     * A null value means the template's own music, an empty string means no music, and any other
     * value is a path played on repeat.
     */
    private var musicPath: String? = null

    /**
     * One timer thread runs the status task; onDetachedFromWindow cancels it.
     */
    private val timer: Timer = Timer()
    private var statusTask: TimerTask? = null

    /**
     * 编辑器最大输出宽
     */
    var videoWidth: Int = 0
        set(value) {
            // Values above the limit are clamped, so 2560 becomes 1920; smaller values, including
            // negative ones, are stored unchanged.
            field = if (value > 1920) 1920 else value
        }

    /**
     * 编辑器最大输出高
     */
    var videoHeight: Int = 0
        set(value) {
            // Same clamp as videoWidth, so 1200 becomes 1080.
            field = if (value > 1080) 1080 else value
        }

    /**
     * 模板信息
     */
    var tplInfo: AETemplateInfo? = null

    /**
     * 模板最大可用媒体数
     */
    var tplMaxMedias: Int = 0
    /**
     * Set to 1 when a template loads and back to 0 by clearMedia.
     */
    var tplMinMedias: Int = 0

    /**
     * 下次添加媒体对应模板位置
     */
    var tplMediaIndex: Int = 0

    /**
     * 编辑器对象
     */
    private lateinit var editorView: VirtualVideoView

    /**
     * The preview's video. preview creates it on first use and clear releases it.
     */
    private var virtualVideo: VirtualVideo? = null
    /**
     * getThumb takes its snapshots from this preview video.
     */
    val cacheVV: VirtualVideo?
        get() = virtualVideo
    /**
     * Full thumbnail list from the last buildTimeLine pass, handed out again while nothing has
     * been rebuilt.
     */
    private var timeImgCache: ArrayList<String>? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)


    var tplMediaList: HashMap<String, MediaObject> = HashMap()

    /**
     * Template text contents of the ReplaceableText layers, in layer order.
     */
    private val defaultTextList = ArrayList<String>()
    /**
     * Texts from JavaScript. Index i applies to the i-th ReplaceableText layer that buildVideo
     * meets.
     */
    private var userTextList = ArrayList<String>()

    /**
     * 是否可替换媒体
     */
    private fun canReplaceMedia(name: String): Boolean {
        // ReplaceableText is tested first because it also starts with Replaceable. Both checks
        // ignore case, so "replaceableText1" gives false and "Replaceable2" gives true.
        return if (name.startsWith("ReplaceableText", true)) {
            false
        } else {
            name.startsWith("Replaceable", true)
        }
    }

    /**
     * 是否可替换文字
     */
    private fun canReplaceText(name: String): Boolean {
        return name.startsWith("ReplaceableText", true)
    }


    /**
     * Template duration, in the same units as the seek and snapshot times; seekTo, getThumb and
     * buildTimeLine clamp or stop against it.
     */
    internal var totalTime: Float = 0.0f

    /**
     * Creates the two cache directories (one level only) and binds editorView. This must run
     * before any method that touches the lateinit editorView.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val f = File(txtTmp)
        if (!f.isDirectory) {
            f.mkdir()
        }
        val f2 = File(timeThumbTmp)
        if (!f2.isDirectory) {
            f2.mkdir()
        }
        editorView = findViewById(R.id.epvPreview)
        editorView.autoRepeat = true
        // The listener only logs and passes calls on to the default handlers.
        editorView.setOnPlaybackListener(object : PlayerControl.PlayerListener() {
            override fun onPlayerError(what: Int, extra: Int): Boolean {
                Log.d("player", "onPlayerError")
                return super.onPlayerError(what, extra)
            }

            override fun onPlayerError(what: Int, extra: Int, message: String?): Boolean {
                Log.d("player", "onPlayerError")
                return super.onPlayerError(what, extra, message)
            }

            override fun onPlayerPrepared() {
                Log.d("player", "onPlayerPrepared")
            }

            override fun onPlayerCompletion() {
                Log.d("player", "onPlayerCompletion")
            }

            override fun onGetCurrentPosition(position: Float) {
                Log.d("player", "onGetCurrentPosition")
            }

        })
    }

    /**
     * clear video
     */
    private fun clear() {
        // Called from onDetachedFromWindow. The preview view is removed and cleaned up before the
        // video is released.
        removeView(editorView)
        editorView.cleanUp()
        virtualVideo?.release()
        virtualVideo = null
    }

    /**
     * fix aetext to image
     */
    private fun fixAEText(layerInfo: AETextLayerInfo, text: String, ttf: String?): String {
        // The name is built from the hash codes of the layer, text and font, so the same
        // combination reuses the PNG already on disk. A null font puts "null" in the name.
        val fileName = "txt-${layerInfo.hashCode()}-${text.hashCode()}-${ttf?.hashCode()}.png"
        val filePath = "$txtTmp/${fileName}"
        val fBitmap = File(filePath)
        if (fBitmap.exists()) {
            return filePath;
        }
        val a2b = AEText2Bitmap()
        val bitmap = a2b.fixAEText(layerInfo, text, ttf)
        // The bitmap is written to disk and then recycled, so only the path leaves this method.
        BitmapUtils.saveBitmapToFile(bitmap, filePath, true)
        bitmap.recycle()
        return filePath
    }

    private fun onTemplateLoaded(info: AEFragmentInfo, aePath: String) {
        // Stores the loaded fragment on tplInfo; addMedia, buildVideo, preview and build read it
        // back with !!.
        tplInfo!!.setAEFragmentInfo(false, info)
        // Counts, texts and media of an earlier template are dropped.
        clearMedia()
        tplMaxMedias = 0
        defaultTextList.clear()
        status = ""
        // Set after clearMedia, which would otherwise leave it at 0.
        tplMinMedias = 1
        val layers: List<AEFragmentInfo.LayerInfo> = info.layers
        // Example: with layers Replaceable1, ReplaceableText1 and Replaceable2, medias becomes 2
        // and textList holds one entry.
        for (aeLayerInfo in layers) {
            val aeLayerName: String = aeLayerInfo.name
            if (canReplaceMedia(aeLayerName)) {
                tplMaxMedias++
            } else if (canReplaceText(aeLayerName)) {
                // 是文本图层，查找可替换标志
                val layerInfo: AETextLayerInfo = tplInfo!!.getTargetAETextLayer(aeLayerName)
                defaultTextList.add(layerInfo.textContent)
            }
        }
        var map = Arguments.createMap()
        map.putString("aePath", aePath)
        map.putInt("medias", tplMaxMedias)
        map.putInt("width", info.width)
        map.putInt("height", info.height)
        val array = Arguments.createArray()
        for (each in defaultTextList) {
            array.pushString(each)
        }
        // totalTime is set before the event fires, so JavaScript can query the timeline as soon as
        // it arrives.
        totalTime = info.duration
        map.putArray("textList", array)
        fire("onLoadTemplateComplete", map)
    }

    /**
     * load template
     */
    fun loadTpl(aePath: String?) {
        // A null path still fires onLoadTemplateComplete, not onLoadTemplateFailed, but with an
        // empty aePath and status set to err.
        if (aePath == null) {
            val map = Arguments.createMap()
            map.putString("aePath", "")
            status = "err"
            fire("onLoadTemplateComplete", map)
            return
        }
        try {
            // A null parse result goes to the throw below and so to the catch block, which reports
            // onLoadTemplateFailed.
            tplInfo = AETemplateUtils.parseAE(aePath)
            // load template config
            if (tplInfo != null) {
                // load aefragment info

                AEFragmentUtils.load(tplInfo!!.dataPath, object : AEFragmentUtils.AEFragmentListener {
                    // fail
                    override fun onLoadFailed(code: Int, message: String?) {
                        // Only this failure path sets status to err; a null fragment in
                        // onLoadComplete reports the failure but leaves status unchanged.
                        val map = Arguments.createMap()
                        map.putString("message", message)
                        map.putInt("code", code)
                        fire("onLoadTemplateFailed", map)
                        status = "err"
                    }

                    override fun onLoadComplete(info: AEFragmentInfo?) {
                        if (info == null) {
                            val map = Arguments.createMap()
                            map.putString("message", "error")
                            map.putInt("code", 0)
                            fire("onLoadTemplateFailed", map)
                        } else {
                            // Only this branch sets aeFragmentInfo and the media counts.
                            onTemplateLoaded(info, aePath)
                        }
                    }

                })
            } else {
                throw Exception("error")
            }
            // Reports status and playing state every 200 ms on the Timer thread. A later loadTpl
            // replaces the task.
            statusTask?.cancel()
            statusTask = object : TimerTask() {
                override fun run() {
                    val map = Arguments.createMap()
                    map.putString("status", status)
                    map.putBoolean("playing", editorView.isPlaying)
                    fire("onStatus", map)
                }
            }
            // The task is scheduled as soon as AEFragmentUtils.load returns, whether or not its
            // callback has run yet.
            timer.schedule(statusTask, 200, 200)
        } catch (e: Exception) {
            // A parse error also skips scheduling the status task.
            status = "err"
            var map = Arguments.createMap()
            map.putString("message", e.message)
            map.putInt("code", 0)
            fire("onLoadTemplateFailed", map)
        }
    }

    /**
     * reset
     */
    fun reset() {
        // Stops playback and resets the preview video; clearMedia calls this on every clear.
        editorView.stop()
        virtualVideo?.reset()
    }

    /**
     * addMedia
     */
    fun addMedia(list: ReadableArray?) {
        // Returns without any event when no template is set or the list is null.
        if (tplInfo == null || list == null) {
            return
        }

        // The template's slots are already full, so nothing is added and JavaScript gets onError
        // with the limit in the message.
        if (tplMediaList.size >= tplMaxMedias) {
            var map = Arguments.createMap()
            map.putInt("code", 0)
            map.putString("message", "只允许添加 $tplMaxMedias 个多媒体！")
            fire("onError", map)
            return
        }

        // aeFragmentInfo is set only in onTemplateLoaded, so this requires onLoadTemplateComplete to
        // have happened.
        val aeFragmentInfo: AEFragmentInfo = tplInfo!!.aeFragmentInfo!!
        val len = list.size();
        val layerCount = aeFragmentInfo.layers.size
        var i = 0
        // j resumes at the layer after the last one filled. Example: with layers [Replaceable1,
        // Text, ReplaceableText1, Replaceable2] and the list [a, b], a fills layer 0, b skips to
        // layer 3, and tplMediaIndex ends at 4.
        var j: Int = tplMediaIndex
        // Stops at the end of the list, of the layers or of the free slots; paths beyond that are
        // ignored without an event.
        while (i < len && j < layerCount && tplMediaList.size < tplMaxMedias) {
            try {
                // A null entry throws here and lands in the catch block.
                val path: String = list.getString(i)!!.replace("file://", "")
                while (j < layerCount) {
                    val layerInfo: AEFragmentInfo.LayerInfo = aeFragmentInfo.layers[j]
                    val name: String = layerInfo.name
                    if (canReplaceMedia(name)) {
                        val mediaObject = MediaObject(path)
                        // Video sources are muted, so only the template or user music is heard.
                        if (mediaObject.mediaType == MediaType.MEDIA_VIDEO_TYPE) {
                            mediaObject.setAudioMute(true)
                        }
                        layerInfo.setMediaObject(mediaObject)
                        tplMediaList[path] = mediaObject
                        j++
                        break
                    }
                    j++
                }
                i++
                tplMediaIndex = j
            } catch (e: Exception) {
                e.printStackTrace()
                // One bad item clears every media, including those added by earlier calls.
                clearMedia()
                val map = Arguments.createMap()
                map.putInt("code", 0)
                map.putString("message", e.message)
                fire("onError", map)
                return
            }
        }
        // With an empty list repreview stays as it was, so preview returns early unless something
        // else set it.
        if (len != 0) {
            repreview = true
        }
        preview()
    }

    /**
     * 设置媒体，会清空已添加的所有媒体
     */
    fun setMedia(list: ReadableArray?) {
        // Clears first, so placement restarts at the first replaceable layer.
        clearMedia()
        addMedia(list)
    }

    /**
     * 设置文本，如果不存在原始文本，会设置为默认文本
     */
    fun setText(list: ReadableArray?) {
        if (list == null) {
            return
        }
        val newList = ArrayList<String>()
        var reReviewFlag = 0
        val oLen = userTextList.size
        val len = list.size()
        for (i in 0 until len) {
            val text = list.getString(i)!!
            // A change is an item that differs or an index past the old list. A shorter list with
            // the same prefix (old [a, b], new [a]) is not seen as a change and is not stored.
            if (reReviewFlag == 0 && (i >= oLen || text != userTextList[i])) {
                reReviewFlag = 1
            }
            newList.add(text)
        }
        if (reReviewFlag == 1) {
            userTextList = newList
            repreview = true
            preview()
        }
    }

    /**
     * 清空媒体
     */
    fun clearMedia() {
        // Detaches the media from every layer, text layers included; buildVideo assigns the text
        // images again.
        tplInfo?.aeFragmentInfo?.layers?.forEach { layer ->
            layer.setMediaObject(null)
        }
        reset()
        tplMinMedias = 0
        tplMediaIndex = 0
        tplMediaList.clear()
    }

    /**
     * 移除媒体
     */
    fun removeMedia(path: String?) {
        if (path == null) {
            return
        }
        // Keyed as addMedia keys it, without the file:// scheme.
        val key = path.replace("file://", "")
        val mediaObject = tplMediaList[key]
        if (mediaObject != null) {
            // The return inside forEach leaves removeMedia, so only the first layer holding this
            // object is cleared. When no layer holds it, the map entry stays.
            tplInfo?.aeFragmentInfo?.layers?.forEach { layer ->
                if (layer.mediaObject == mediaObject) {
                    layer.setMediaObject(null)
                    tplMediaList.remove(key)
                    repreview = true
                    preview()
                    return
                }
            }
        }
    }

    /**
     * 更新音乐
     */
    fun setMusic(path: String?) {
        // Equal values, both null included, skip the rebuild.
        if (musicPath == path) {
            return
        }
        repreview = true
        musicPath = path
        preview()
    }

    private var rebuilt = false

    /**
     * Resets vv and then adds, in order: the text images, the music, the backgrounds, the blend
     * effects, the fragment and the stickers. Setting rebuilt at the end tells buildTimeLine to
     * make new thumbnails.
     */
    private fun buildVideo(vv: VirtualVideo) {
        vv.reset()
        val aeFragmentInfo: AEFragmentInfo = tplInfo!!.aeFragmentInfo!!
        var i = 0
        // add text layer
        for (layer in aeFragmentInfo.layers) {
            val name = layer.name

            if (canReplaceText(name)) {
                // text layer
                val layerInfo: AETextLayerInfo = tplInfo!!.getTargetAETextLayer(name)

                // create txt object
                val aeObject = AETextMediaInfo()
                aeObject.setAETextLayerInfo(layerInfo, layer)

                // get text content
                val content: String = if (userTextList.size > i && userTextList[i] != "") {
                    userTextList[i];
                } else {
                    layerInfo.textContent
                }
                aeObject.text = content
                aeObject.setTtf(layerInfo.ttfPath, 0)
                // Only InvalidArgumentException is caught; the layer then keeps whatever media it
                // had.
                try {
                    val textImage: String = fixAEText(layerInfo, aeObject.text!!, aeObject.ttf)
                    aeObject.setTextMediaObj(MediaObject(textImage))
                    layer.setMediaObject(aeObject.textMediaObj)
                } catch (e: InvalidArgumentException) {
                    e.printStackTrace()
                }
                i += 1
            }
        }

        if (musicPath == null) {
            tplInfo!!.music?.let {
                try {
                    vv.addMusic(it)
                } catch (ignored: InvalidArgumentException) {
                }
            }
        } else {
            // An empty musicPath adds no music at all, not even the template's.
            if (musicPath != "") {
                val music = VirtualVideo.createMusic(musicPath)
                music.isEnableRepeat = true
                vv.addMusic(music)
            }
        }

        tplInfo!!.background.forEach {
            val oVideo: MediaObject? = it.toMediaObject()
            if (oVideo != null)
                vv.addBackgroundMedia(oVideo)
        }

        tplInfo!!.getBlendEffectObject().forEach {
            vv.addMVEffect(it)
        }

        vv.addAEFragment(aeFragmentInfo)

        // 添加贴纸
        val viewW = editorView.width.toFloat()
        var viewH = editorView.width.toFloat()
        var viewRate = editorView.previewAspectRatio;
        if (viewRate == 0.0f) {
            // Falls back to 9:16 when the preview ratio is still 0.
            viewRate = 9 / 16.0f;
        }
        // scale is output width over view width. It is 1 when there is no preview size yet.
        val scale = oSize?.let { oSize ->
            oSize.width / editorView.width.toFloat()
        } ?: 1.0f;

        // Example: width 540 and ratio 0.5625 give contentH 960. With a view height of 1000,
        // hDistance is (1000-960)/-2 = -20, which moves each sticker's y up by 20.
        val contentH = viewH / viewRate;
        var hDistance = 0.0f;
        if (contentH < editorView.height) {
            hDistance = (editorView.height - contentH) / -2.0f
        }
        viewH = contentH;

        // Each sticker map needs path, x, y, w and h; a map that fails to read is logged and
        // skipped.
        tiezhi.forEach {
            try {
                val w = it.getDouble("w")
                val h = it.getDouble("h")
                val x = it.getDouble("x").toFloat()
                val y = it.getDouble("y").toFloat() + hDistance
                // Example: oSize width 1080 on a 540-wide view gives scale 2, so a sticker with w
                // 100 becomes 200 pixels wide.
                val caption = CaptionLiteObject(it.getString("path"), (scale * w).toInt(), (scale * h).toInt())
                // The range 0 to 999 keeps the sticker visible for the whole video.
                caption.setTimelineRange(0F, 999F)
                // The rectangle is in fractions of the view. Example: x 54 and w 108 on a 540-wide
                // view give x1 0.1 and x2 0.3.
                val x1 = x / viewW
                val y1 = y / viewH
                val x2 = (x1 + w / viewW).toFloat()
                val y2 = (y1 + h / viewH).toFloat()
                val rect = RectF(x1, y1, x2, y2)
                caption.setShowRectF(rect)
                vv.addSubtitle(caption)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        rebuilt = true
    }

    /**
     * play pause
     */
    fun play(enable: Boolean) {
        // Does nothing until the view is built. A true argument starts playback only when paused;
        // a false argument always pauses.
        if (!editorView.isBuilt) {
            return
        }
        val playing = editorView.isPlaying
        if (enable) {
            if (!playing) {
                editorView.start()
            }
        } else {
            editorView.pause()
        }
    }

    /**
     * Same as play, except that it pauses only while playing.
     */
    fun silent(enable: Boolean) {
        if (!editorView.isBuilt) {
            return
        }
        val playing = editorView.isPlaying
        if (enable) {
            if (!playing) {
                editorView.start()
            }
        } else {
            if (playing) {
                editorView.pause()
            }
        }
    }

    /**
     * getTimeline
     */
    fun getTimeLine(step: Float = 1f) {
        // Runs on GlobalScope. The callback runs once per snapshot, and each call posts an
        // onTimeLine event on the UI thread with one path, or with no thumb key when the result is
        // null.
        GlobalScope.launch {
            buildTimeLine(step, fun(list: ArrayList<String>?) {
                val map = Arguments.createMap()

                if (list != null) {
                    map.putArray("thumb", Arguments.fromArray(list.toTypedArray()))
                }

                map.putDouble("duration", totalTime.toDouble())

                launchOnUI{
                    fire("onTimeLine", map)
                }
            })
        }
    }

    /**
     * buildTimeLine
     */
    fun buildTimeLine(timeStep: Float, callback: ((ArrayList<String>?) -> Unit)) {
        // When nothing has been rebuilt since the last pass, the cached list is delivered once and
        // no snapshot is taken; with an empty cache nothing is sent.
        if (!rebuilt) {
            if (timeImgCache != null && timeImgCache!!.size > 0) {
                callback(timeImgCache)
            }
            return;
        }
        // A separate VirtualVideo is used so the preview player is left alone. Its buildVideo sets
        // rebuilt to true again, and the end of this method clears it.
        val vv = VirtualVideo()

        // fill time line list
        try {
            buildVideo(vv)
        } catch (e: Exception) {
            e.printStackTrace()
            return;
        }

        var time = 0.0f
        val imgH = 100;
        val imgW = 60;
        var targetImg: String;
        val list = ArrayList<String>()
        // The loop runs at least once, even with totalTime 0. Example: totalTime 3 and step 1 give
        // snapshots at 0, 1 and 2.
        do {
            val bit = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            try {
                targetImg = ""
                val snapshot = vv.getSnapshot(context, time, bit, true)
                // A failed snapshot sends null and keeps an empty placeholder in the list, so
                // indices still match the times.
                if (!snapshot) {
                    callback(null)
                    list.add("");
                } else {
                    var saved = false;
                    // Named from hundredths of the time, so 1.5 gives 150.jpg. The millisecond
                    // suffix makes the returned string differ between passes even though the file
                    // is overwritten.
                    val path = "${timeThumbTmp}/${ceil(time * 100).toInt()}.jpg";
                    if (BitmapHelper.save(bit, path)) {
                        targetImg = "${path}?${System.currentTimeMillis()}";
                        list.add(targetImg);
                        saved = true;
                    }

                    if (saved) {
                        val dArray = ArrayList<String>(1);
                        dArray.add(targetImg);
                        callback(dArray);
                    } else {
                        callback(null)
                    }
                    bit.recycle();
                }
            } catch (e: Exception) {
                callback(null)
                e.printStackTrace()
            }
            time += timeStep
        } while (time < totalTime)

        // Becomes the list that later calls deliver while nothing has been rebuilt.
        timeImgCache = list;
        vv.release()
        rebuilt = false;
    }

    var repreview: Boolean = true
    /**
     * preview
     */
    fun preview() {
        // Callers set repreview to true first; without that, the call does nothing.
        if (!repreview) {
            return
        }
        repreview=false;
        // create virtual video
        if (virtualVideo == null) {
            virtualVideo = VirtualVideo()
        }
        val aeFragmentInfo: AEFragmentInfo = tplInfo!!.aeFragmentInfo!!

        // Example: a 720x1280 fragment gives a ratio of 0.5625.
        val previewRatio = aeFragmentInfo.width.toFloat() / aeFragmentInfo.height
        editorView.previewAspectRatio = previewRatio
        buildVideo(virtualVideo!!)
        // get preview size
        val max: Int = editorView.previewMaxWH
        // The width starts at the view's maximum and may be changed by getMediaObjectOutSize. The
        // height is then derived from that width: 720 / 0.5625 = 1280.
        oSize = VirtualVideo.Size(max, 0)
        virtualVideo!!.getMediaObjectOutSize(previewRatio, oSize)
        oSize!!.height = (oSize!!.width / previewRatio).toInt()


        // The video is built into editorView and started only in onComplete.
        Utils.onFixPreviewDataSource(0f, oSize!!.width, oSize!!.height, null,
                object : IFixPreviewListener {
                    override fun onComplete() {
                        virtualVideo!!.build(editorView)
                        editorView.start()
                    }
                }, oSize!!.width, oSize!!.height, virtualVideo, editorView)
        // Fired right away, without waiting for onComplete.
        fire("onVideoUpdate", Arguments.createMap())
    }

    /**
     * 取消导出
     */
    fun cancelExport() {
        synchronized(exporting) { exporting = false }
    }

    /**
     * 跳转时间轴
     */
    fun seekTo(time: Float) {
        // Clamps to totalTime rounded down to hundredths. Example: with totalTime 10.456, both 11
        // and 10.455 seek to 10.45.
        var target = time
        if (totalTime > 0) {
            if (time * 100 > floor(totalTime * 100)) {
                target = floor(totalTime * 100) / 100
            }
        }
        editorView.seekTo(target)

    }

    /**
     * getThumb
     */
    fun getThumb(time: Float) {
        // Runs on GlobalScope against the preview video. The bitmap has the full template size.
        GlobalScope.launch {
            val width = tplInfo!!.aeFragmentInfo!!.width
            val height = tplInfo!!.aeFragmentInfo!!.height
            val bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            var thumb: String = ""
            try {
                // keep the snapshot time just before the end
                val onePiece = 0.01
                // Example: with totalTime 5, a request at 5 is taken at 4.99.
                val snapshotTime: Float = if (time > (totalTime - onePiece)) {
                    (totalTime - onePiece).toFloat()
                } else {
                    time
                }

                val vv = cacheVV
                // A fixed file name, so each call overwrites the previous thumbnail.
                val thumbPath = "${timeThumbTmp}/thumb.jpg"
                // use cache
                if (vv != null) {
                    if (vv.getSnapshot(context, snapshotTime, bit, true)) {
                        if (BitmapHelper.save(bit, thumbPath)) {
                            thumb = thumbPath;
                        }
                    }
                }
                // thumb stays empty when there is no preview video or the snapshot or save fails.
                launchOnUI{
                    val dt: WritableMap = Arguments.createMap()
                    dt.putString("thumb", thumb)
                    fire("onThumb", dt)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                bit.recycle()
            }
        }

    }

    /**
     * Sticker maps read by buildVideo. build fills the list and clears it right after its own
     * buildVideo, so other builds see it empty unless build fills it again.
     */
    val tiezhi: ArrayList<ReadableMap> = ArrayList<ReadableMap>();

    fun build(arg: ReadableMap) {
        // path and picPath must both be non-empty, otherwise it returns without any event.
        val path = arg.getString("path")
        if (path == null || path == "") {
            return
        }
        val picPath = arg.getString("picPath")
        if (picPath == null || picPath == "") {
            return
        }


        var tiezhiInfo: ReadableArray? = null;
        if (arg.hasKey("tiezhi")) {
            tiezhiInfo = arg.getArray("tiezhi");
        }
        tiezhi.clear();
        if (tiezhiInfo != null) {
            val len = tiezhiInfo.size();
            for (i in 0 until len) {
                tiezhi.add(tiezhiInfo.getMap(i)!!)
            }
        }

        cachedVideo?.release()
        cachedVideo = null

        val vv = VirtualVideo()

        // Built while tiezhi still holds the stickers from arg.
        buildVideo(vv)


        tiezhi.clear()

        val width = tplInfo!!.aeFragmentInfo!!.width
        val height = tplInfo!!.aeFragmentInfo!!.height

        // Output uses the template's size and frame rate at 2,000,000 bits per second.
        val config = VideoConfig()
        config.setVideoSize(width, height)
        config.setVideoFrameRate(tplInfo!!.frameRate)
        config.videoEncodingBitRate = 2_000_000

        try {
            synchronized(exporting) { exporting = true }
            vv.export(context, path, config, object : ExportListener {
                override fun onExportStart() {}
                override fun onExportEnd(result: Int, total: Int, message: String?) {

                    Log.d("VEView", total.toString() + "," + total + "," + message)

                    // The export video is released here on success; the catch block releases it
                    // when export throws.
                    vv.release()

                    val map = Arguments.createMap()
                    map.putInt("code", result)
                    map.putString("path", path)
                    map.putString("message", "")
                    synchronized(exporting) { exporting = false }
                    fire("onExportEnd", map)
                }

                override fun onExporting(progress: Int, max: Int): Boolean {
                    val map = Arguments.createMap()
                    map.putInt("current", progress)
                    map.putInt("total", max)
                    fire("onExporting", map)
                    // Returns the current flag, so once cancelExport runs the next progress
                    // callback returns false.
                    return exporting
                }
            })
        } catch (e: Exception) {
            // A synchronous failure is reported as onExportEnd with code 0 and the exception
            // message.
            exporting = false
            vv.release()
            val map = Arguments.createMap()
            map.putInt("code", 0)
            map.putString("message", e.message)
            fire("onExportEnd", map)
        }

    }

    override fun onDetachedFromWindow() {
        // Cancelling the timer stops the status task before the video is released.
        timer.cancel()
        clear()
        super.onDetachedFromWindow()
    }


    /**
     * Sends the event to JavaScript under this view's id; the context must be a ReactContext or
     * the cast throws.
     */
    fun fire(name: String, args: WritableMap? = null) {
        (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(this.id, name, args)
    }

}
