/*
 * Bitmap helpers: save writes through BitmapUtils and reports any failure as false instead of
 * throwing. cropZoom draws into a new ARGB bitmap and leaves the input unchanged.
 */
package com.oblelin.common.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.alvaza.base.lib.utils.BitmapUtils

object BitmapHelper {
    /**
     * Writes the bitmap as a JPEG, making the missing folders; false when it can't be written.
     */
    @JvmStatic
    fun save(bitmap: Bitmap, path: String): Boolean {
        return try {
            BitmapUtils.saveBitmapToFile(bitmap, false, 90, path)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Crops the centre of the bitmap to the width:height aspect and scales it to width x height.
     */
    @JvmStatic
    fun cropZoom(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        var cropWidth = bitmap.width
        // Takes the full width first, then the full height if that is too tall: a 1000x800 bitmap
        // cut for 400x400 gives an 800x800 square at left 100, top 0. width and height must be
        // positive.
        var cropHeight = cropWidth * height / width
        if (cropHeight > bitmap.height) {
            cropHeight = bitmap.height
            cropWidth = cropHeight * width / height
        }
        val left = (bitmap.width - cropWidth) / 2
        val top = (bitmap.height - cropHeight) / 2
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(bitmap,
            Rect(left, top, left + cropWidth, top + cropHeight), Rect(0, 0, width, height), null)
        return result
    }
}
