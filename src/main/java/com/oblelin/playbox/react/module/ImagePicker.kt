/*
 * Exposes "ImagePicker" to JS. Its openPicker opens a gallery-and-camera selector set up from an
 * options map and resolves the promise with an array of file, mimeType and thumb maps, or with
 * null on cancel. Options are maxFiles (default 1), mediaType ("video", "all", otherwise images),
 * crop (images only, forces single selection) and cropWidth and cropHeight (default 100). After
 * selection, a coroutine picks a usable path for each item, writes a 100x100 thumbnail into the
 * cache's "_m" folder unless one exists, then resolves.
 */
package com.oblelin.playbox.react.module

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.oblelin.common.utils.BitmapHelper
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ImagePicker(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "ImagePicker"
    }

    @ReactMethod
    fun openPicker(options: ReadableMap, promise: Promise) {
        // Thumbnails are kept in an "_m" subfolder of the app cache. mkdir creates only that last
        // level.
        val cacheDir = reactApplicationContext.cacheDir.toString() + "/_m"
        val dir = File(cacheDir)
        if (!dir.isDirectory) {
            dir.mkdir()
        }
        // Declared var because enabling crop later overrides it to 1.
        var maxFiles = if (options.hasKey("maxFiles")) options.getInt("maxFiles") else 1
        // "photo", unknown strings and a null string all fall back to images.
        val mediaType = if (options.hasKey("mediaType")) when(options.getString("mediaType")){
            "video" -> PictureMimeType.ofVideo()
            "all" -> PictureMimeType.ofAll()
            "photo"-> PictureMimeType.ofImage()
            else -> PictureMimeType.ofImage()
        } else {
            PictureMimeType.ofImage()
        }
        // 是否裁剪
        val crop = if(mediaType == PictureMimeType.ofImage() && options.hasKey("crop")) {
            // Crop is honoured only in image mode. For example, mediaType "all" with crop true
            // still gives false here.
            options.getBoolean("crop")
        } else {
            false
        }
        if(crop) {
            // The cropper handles one image, so cropping forces a single selection even when
            // maxFiles was larger.
            maxFiles = 1
        }
        // The crop size defaults to 100 by 100 and is passed to the selector even when cropping is
        // off.
        val cropWidth = if(options.hasKey("cropWidth")) options.getInt("cropWidth") else 100
        val cropHeight = if(options.hasKey("cropHeight")) options.getInt("cropHeight") else 100

        // maxFiles above 1 selects multiple mode, and 1 selects single mode with direct return.
        // For example, 0 or a negative count also gets single mode, but then direct return stays
        // off.
        PictureSelector.create(currentActivity)
            .openGallery(mediaType)
            .imageEngine(GlideEngine.createGlideEngine())
            .isWithVideoImage(true)
            .selectionMode(if(maxFiles > 1 ) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
            .maxVideoSelectNum(maxFiles)
            .isSingleDirectReturn(maxFiles == 1)
            .isWeChatStyle(true) // 是否使用微信图片选择风格
            .isCamera(true)
            .isZoomAnim(true)
            .isAndroidQTransform(true)
            .maxSelectNum(maxFiles) // 图片或视频选择数量
            .isGif(true) // 是否显示gif图片
            .isPreviewVideo(true)
            .isCompress(true)
            .isEnableCrop(crop) // 是否裁剪
            .cropImageWideHigh(cropWidth, cropHeight)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .minimumCompressSize(16)
            .compressQuality(95) // 图片压缩后输出质量
            .isMaxSelectEnabledMask(true)
            .forResult(object : OnResultCallbackListener<LocalMedia?> {
                override fun onResult(result: MutableList<LocalMedia?>) {
                    val array = Arguments.createArray()
                    // The loop runs in a background coroutine, which resolves the promise once
                    // every item is processed, or rejects it when a thumbnail cannot be made.
                    GlobalScope.launch {
                        try {
                            result.forEach { media ->
                                var file = media!!.compressPath
                                // The path is tried in order: compressed, cropped, Android Q copy,
                                // original path, real path. Both null and empty count as missing.
                                if(file == "" || file == null) {
                                    file = media.cutPath
                                }
                                if(file == "" || file == null) {
                                    file = media.androidQToPath
                                }
                                if(file == "" || file == null) {
                                    file = media.path
                                }
                                if(file == "" || file == null) {
                                    file = media.realPath
                                }
                                // An item with no usable path is left out, so the array can be
                                // shorter than the selection.
                                if (file != null && file != "") {
                                    val item = Arguments.createMap()
                                    val isVideo = media.mimeType.startsWith("video", true)
                                    val path = media.path
                                    // The thumbnail name uses the hash of media.path, not of the
                                    // chosen file, so picking the same source again reuses its
                                    // thumbnail.
                                    val hash = path.hashCode()
                                    val fileThumb = File("$cacheDir/${hash}_m.jpg")
                                    // An existing thumbnail file is reused as-is and never
                                    // regenerated.
                                    if(!fileThumb.exists()) {
                                        if(isVideo) {
                                            // Glide's submit().get() blocks until the frame is
                                            // decoded and must not run on the main thread, which
                                            // is one reason this work runs in the coroutine.
                                            // Caching is off so each frame is freshly decoded.
                                            val bmp = Glide.with(reactApplicationContext)
                                                .asBitmap()
                                                .skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .load(file)
                                                .submit(100, 100)
                                                .get()
                                            BitmapHelper.save(bmp, fileThumb.absolutePath)
                                            bmp.recycle()
                                        } else {
                                            // A failed decode throws, which rejects the whole
                                            // promise, so no partial array is returned.
                                            val newBmp = BitmapFactory.decodeFile(file) ?: throw Exception("cannot decode $file")
                                            val thumbBmp = BitmapHelper.cropZoom(newBmp, 100, 100)
                                            BitmapHelper.save(thumbBmp, fileThumb.absolutePath)
                                            thumbBmp.recycle()
                                            newBmp.recycle()
                                        }
                                    }
                                    item.putString("file", file)
                                    item.putString("mimeType", media.mimeType)
                                    // The thumbnail is returned as a file URI string, while "file"
                                    // stays a plain path.
                                    item.putString("thumb", fileThumb.toURI().toString())
                                    array.pushMap(item)
                                }
                            }
                            // Resolves only once every item has been processed.
                            promise.resolve(array)
                        } catch (e: Exception) {
                            promise.reject(e)
                        }
                    }
                }

                override fun onCancel() {
                    // Cancelling resolves with null instead of rejecting, so JS callers must check
                    // for null.
                    promise.resolve(null)
                }
            })
    }
}
