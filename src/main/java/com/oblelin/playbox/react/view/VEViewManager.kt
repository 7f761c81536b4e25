/*
 * Exposes the VEView video widget to React Native under the name RCTVEView, creating each instance
 * by inflating a layout resource. JavaScript reaches the view in three ways: bubbling events that
 * the view emits, named commands that receiveCommand turns into method calls on the view, and the
 * videoWidth and videoHeight props. The command table gives each JavaScript command name an
 * integer id from CMD, while receiveCommand itself matches on the name string.
 */
package com.oblelin.playbox.react.view

import android.view.LayoutInflater
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.oblelin.playbox.R

class VEViewManager : SimpleViewManager<VEView>() {
    override fun getName() = REACT_CLASS
    /**
     * Inflates with a null parent, so the layout's root element must be a VEView or the cast
     * throws ClassCastException.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): VEView {
        return LayoutInflater.from(reactContext).inflate(R.layout.virtual_video, null) as VEView
    }

    /**
     * Each event is registered with a bubbled name equal to its own name, so a JavaScript handler
     * prop such as onExportEnd receives the native event of that exact name.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any>? {
        return MapBuilder.builder<String,Any>()
            .put("onError",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onError")))
            .put("onLoadTemplateComplete",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onLoadTemplateComplete")))
            .put("onLoadTemplateFailed",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onLoadTemplateFailed")))
            .put("onVideoUpdate",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onVideoUpdate")))
            .put("onMediaAdded",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onMediaAdded")))
            .put("onMediaRemoved",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onMediaRemoved")))
            .put("onExportEnd",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onExportEnd")))
            .put("onExporting",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onExporting")))
            .put("onSlient",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onSlient")))
            .put("onStatus",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onStatus")))
            .put("onTimeLine",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onTimeLine")))
            .put("onThumb",MapBuilder.of("phasedRegistrationNames",MapBuilder.of("bubbled","onThumb")))
            .build()
    }

    /**
     * JavaScript command names differ from CMD field names in two places: getTimeLine maps to
     * timeLine and getThumb maps to thumb.
     */
    override fun getCommandsMap(): MutableMap<String, Int> {
        return MapBuilder.builder<String,Int>()
            .put("loadTpl", CMD.loadTpl)
            .put("addMedia", CMD.addMedia)
            .put("resetMedia", CMD.resetMedia)
            .put("setText", CMD.setText)
            .put("removeMedia", CMD.removeMedia)
            .put("build", CMD.build)
            .put("cancelExport", CMD.cancelExport)
            .put("preview", CMD.preview)
            .put("play", CMD.play)
            .put("silent", CMD.silent)
            .put("getTimeLine", CMD.timeLine)
            .put("getThumb", CMD.thumb)
            .put("seekTo", CMD.seekTo)
            .put("setMusic", CMD.setMusic)
            .build()
    }

    /**
     * Unknown command names match no branch and are ignored. build, getTimeLine, getThumb and
     * seekTo use !!, so calling them with null args throws. play and silent default to true when
     * args are null or empty. The float commands narrow the JavaScript number, for example
     * seekTo(2.5) becomes 2.5f.
     */
    override fun receiveCommand(root: VEView, commandId: String?, args: ReadableArray?) {
        when(commandId) {
            "setMusic"->root.setMusic(if (args != null && args.size() > 0) args.getString(0) else null)
            "loadTpl"->root.loadTpl(args?.getString(0))
            "addMedia"->root.addMedia(args?.getArray(0))
            "setText"->root.setText(args?.getArray(0))
            "removeMedia"->root.removeMedia(args?.getString(0))
            "resetMedia"->root.setMedia(args?.getArray(0))
            "build"->root.build(args!!.getMap(0)!!)
            "cancelExport"->root.cancelExport()
            "preview"->root.preview()
            "play"->root.play(if (args != null && args.size() > 0) args.getBoolean(0) else true)
            "silent"->root.silent(if (args != null && args.size() > 0) args.getBoolean(0) else true)
            "getTimeLine"->root.getTimeLine(args!!.getDouble(0).toFloat())
            "getThumb"->root.getThumb(args!!.getDouble(0).toFloat())
            "seekTo"->root.seekTo(args!!.getDouble(0).toFloat())
        }
    }

    /**
     * Integer command ids; every value from 1 to 15 is used exactly once.
     */
    private object CMD {
        const val record = 2
        const val setMusic = 1
        const val loadTpl = 3
        const val addMedia = 4
        const val resetMedia = 5
        const val setText = 13
        const val removeMedia = 6
        const val build = 7
        const val cancelExport = 12
        const val preview = 8
        const val play = 9
        const val silent = 10
        const val timeLine = 11
        const val thumb = 14
        const val seekTo = 15
    }

    /**
     * A null value, such as when the prop is removed, falls back to 0 through the elvis operator,
     * which is the same as the declared default.
     */
    @ReactProp(name = "videoWidth",defaultInt = 0)
    fun setVideoWidth(video: VEView,w:Int?){
        video.videoWidth = w?:0
    }

    /**
     * Same null-to-0 handling as videoWidth.
     */
    @ReactProp(name = "videoHeight",defaultInt = 0)
    fun setVideoHeight(video: VEView,h:Int?){
        video.videoHeight = h?:0
    }

    companion object {
        /**
         * This string must match the component name that the JavaScript side requests.
         */
        const val REACT_CLASS = "RCTVEView"
    }
}
