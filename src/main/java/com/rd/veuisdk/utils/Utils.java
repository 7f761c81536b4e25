/*
 * Helpers for the editor UI: a typed view lookup, second and millisecond conversions passed
 * through MiscUtils, a blocking thumbnail writer, and a preview hook. fixThumb scales an image, or
 * grabs the first frame of a video, into a bitmap no larger than THUMB_MAX. It writes that bitmap
 * as a PNG under the cache directory and always recycles it before returning.
 * onFixPreviewDataSource only posts the listener's completion to the main thread.
 */
package com.rd.veuisdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;
import com.rd.veuisdk.listener.IFixPreviewListener;

import java.io.File;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Longest side of a thumbnail made by fixThumb, in px.
     */
    private static final int THUMB_MAX = 480;

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller assigns
     * the result. A missing id yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T $(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static float ms2s(long ms) {
        // The long is narrowed to int first, so only values within int range convert as given.
        return MiscUtils.ms2s((int) ms);
    }

    public static int s2ms(float s) {
        return MiscUtils.s2ms(s);
    }

    /**
     * Makes a PNG thumbnail of the media (an image scaled down, or the first frame of a video) in
     * the cache directory. Blocking: call it off the UI thread.
     *
     * @return the thumbnail's path, or "" when none could be made
     */
    public static String fixThumb(Context context, MediaObject mediaObject) {
        Bitmap bmp = null;
        try {
            int w = mediaObject.getWidth();
            int h = mediaObject.getHeight();
            // Example: 1920x1080 gives scale 480/1920 = 0.25, so the thumbnail is 480x270. A size
            // of 0x0 is guarded by max(1, …): scale stays 1 and the result is 1x1. Media already
            // within 480 px keeps scale 1, so it is never enlarged.
            float scale = Math.min(1f, THUMB_MAX / (float) Math.max(1, Math.max(w, h)));
            int tw = Math.max(1, (int) (w * scale));
            int th = Math.max(1, (int) (h * scale));
            if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // For scale 0.25 the decoder subsamples by 4. This keeps the decoded bitmap near
                // the target size before the exact resize below.
                options.inSampleSize = Math.max(1, (int) (1 / scale));
                Bitmap src = BitmapFactory.decodeFile(mediaObject.getMediaPath(), options);
                if (src == null) {
                    return "";
                }
                bmp = Bitmap.createScaledBitmap(src, tw, th, true);
                // createScaledBitmap can return the source itself when the size already matches.
                // Recycling it in that case would destroy the bitmap about to be saved.
                if (bmp != src) {
                    src.recycle();
                }
            } else {
                // For a video, the frame at time 0 is drawn straight into a bitmap of the
                // thumbnail size.
                bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                if (!VirtualVideo.getSnapShot(mediaObject.getMediaPath(), 0, bmp)) {
                    return "";
                }
            }
            File dir = new File(context.getCacheDir(), "thumb");
            // The name comes from the media path's hashCode. The same path always overwrites the
            // same file, and paths whose hashes collide share one file.
            File file = new File(dir, "thumb_" + mediaObject.getMediaPath().hashCode() + ".png");
            com.alvaza.base.lib.utils.BitmapUtils.saveBitmapToFile(bmp, true, 100, file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "fixThumb: " + e);
            return "";
        } finally {
            // This runs after the save on success and on every failure path, so the bitmap never
            // outlives the call. Only the file on disk remains.
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * Called once the preview's size is known (width x height, output outWidth x outHeight), before
     * the video is built into the view. The data source needs no further preparation here, so the
     * listener is told at once, on the main thread. source: callers pass null.
     */
    public static void onFixPreviewDataSource(float asp, int width, int height, Object source,
                                              final IFixPreviewListener listener,
                                              int outWidth, int outHeight,
                                              VirtualVideo virtualVideo, VirtualVideoView view) {
        // The completion is always posted, even when the caller is already on the main thread. The
        // listener therefore runs on a later loop turn, never inside this call. A null listener
        // fails there, not here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }
}
