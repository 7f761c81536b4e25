/*
 * Saves a bitmap to a path by handing it to the base library's writer at quality 100, PNG or JPEG
 * as asked. An IOException is printed and swallowed, so callers never learn that a write failed.
 */
package com.rd.veuisdk.utils;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Writes bitmaps to files, through the SDK's writer.
 */
public class BitmapUtils {

    /**
     * PNG when png, else JPEG at quality 100; the parent folder is created. A write that fails
     * leaves no usable file.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path, boolean png) {
        try {
            com.alvaza.base.lib.utils.BitmapUtils.saveBitmapToFile(bitmap, png, 100, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
