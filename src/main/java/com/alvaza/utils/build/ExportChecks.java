/*
 * Static export helpers: result-code classification, float rounding, writing a MediaObject's
 * filters and timed effects into an ImageObject, rendering a watermark view to a file once, and
 * probing a media file's duration and format through EnhanceVideoEditor.
 */
package com.alvaza.utils.build;

import android.graphics.Bitmap;
import android.view.View;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.MiscUtils;

import java.io.IOException;
import java.util.List;

/**
 * Result-code tests, media probing and the filter binding of one image object.
 */
public class ExportChecks {

    /**
     * Results at or above 0 are success.
     */
    public static boolean isSuccess(int result) {
        // 0 counts as success.
        return result >= 0;
    }

    /**
     * SDK-level codes (0 and above, the public WHAT_* codes down to -101, and the licence refusal)
     * are reported as they are; lower codes are engine-internal.
     */
    public static boolean isRecoverable(int what) {
        return what >= VirtualVideo.WHAT_CODE_CORE_INTERNAL || what == VirtualVideo.WHAT_CODE_AUTH_FAILED;
    }

    /**
     * 1.7777 with 2 digits gives 1.78.
     */
    public static float roundToDecimals(float value, int digits) {
        // Math.round returns an int, so value * 10^digits must stay within int range. Negative
        // digits round to tens: 1234 with -1 gives 1230.
        float p = (float) Math.pow(10, digits);
        return Math.round(value * p) / p;
    }

    /**
     * Applies the media's filter list and then its effects to one image object, as the bound list
     * of a MediaObject gets them; a null image does nothing.
     */
    public static void applyFilters(ImageObject io, MediaObject mo, float ratio) {
        if (io == null || mo == null) {
            return;
        }
        // True for exactly the first setEffect call across both lists, so when no filters are set,
        // the first effect gets it.
        boolean isFirst = true;
        List<VisualFilterConfig> filters = mo.getFilterList();
        if (filters != null) {
            for (VisualFilterConfig filter : filters) {
                io.setEffect(filter.getId(), filter.build(), isFirst);
                isFirst = false;
            }
        }
        List<EffectInfo> effects = mo.getEffectInfos();
        if (effects != null) {
            for (EffectInfo info : effects) {
                // Effects whose filter id is -1 are skipped and do not use up the isFirst flag.
                if (info.getFilterId() == -1)
                    continue;
                VisualM.EffectParams params = new VisualM.EffectParams();
                // Only a real range with a positive end gets frames: 1.5 to 3 s sets 1500 to 3000
                // ms, while 0 to 0 leaves the params without frames.
                if (info.getStartTime() < info.getEndTime() && info.getEndTime() > 0) {
                    params.setFrames(MiscUtils.s2ms(info.getStartTime()), MiscUtils.s2ms(info.getEndTime()));
                }
                io.setEffect(info.getFilterId(), params, isFirst);
                isFirst = false;
            }
        }
        // Called even when both lists are null or empty.
        io.finishUpdate();
    }

    /**
     * Makes sure the watermark image exists at path, rendering the view into it when it does not.
     */
    public static void checkWatermark(View view, String path) {
        // An existing file is kept as is, even if the view has changed since it was written.
        if (view == null || FileUtils.isExist(path)) {
            return;
        }
        int w = view.getWidth();
        int h = view.getHeight();
        // A view that has not been laid out has zero size and is skipped, leaving no file.
        if (w <= 0 || h <= 0) {
            return;
        }
        // ARGB_8888 keeps the view's transparency in the saved image.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bmp));
        try {
            BitmapUtils.saveBitmapToFile(bmp, true, 100, path);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Recycled whether saving succeeded or threw; after a failed save no file exists, so
            // the next call renders again.
            bmp.recycle();
        }
    }

    /**
     * Duration of the media in seconds (negative if it cannot be read); fills the config with its
     * size and frame rate when one is given.
     */
    public static float getMediaInfo(String path, VideoConfig config, boolean support3D) {
        VideoConfig2 vc = new VideoConfig2();
        // probeMedia returns milliseconds, or a negative code that is passed back unchanged; -1
        // stays -1 instead of being converted to seconds.
        int duration = EnhanceVideoEditor.probeMedia(path, vc, null, support3D);
        if (duration < 0) {
            return duration;
        }
        // Size and frame rate are copied only after a successful probe.
        if (config != null) {
            config.setVideoSize(vc.getWidth(), vc.getHeight());
            config.setVideoFrameRate(vc.getFrameRate());
        }
        return MiscUtils.ms2s(duration);
    }
}
