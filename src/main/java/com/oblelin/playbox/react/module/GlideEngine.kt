/*
 * Adapts the picture-selector library's ImageEngine to Glide. Every load variant hands the URL
 * straight to Glide, bound to the caller's context. createGlideEngine always returns the one
 * instance made here.
 */
package com.oblelin.playbox.react.module

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * The picker's image loader: every image it shows is loaded by Glide into its ImageView.
 */
class GlideEngine private constructor() : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * longImageView and callback go unused: the image is loaded into imageView exactly as in the
     * three-argument variant.
     */
    override fun loadImage(context: Context, url: String, imageView: ImageView,
                           longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    companion object {
        /**
         * Built eagerly when the companion is initialised; the private constructor keeps this the
         * only instance.
         */
        private val instance = GlideEngine()

        fun createGlideEngine(): GlideEngine {
            return instance
        }
    }
}
