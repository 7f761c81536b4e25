package com.alvaza.base.lib.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Queries of what the device's codecs can do. Answers are read once and kept.
 */
public class DeviceSupportUtils {
    private static Boolean allKeyFrame;

    /**
     * Encoding every frame as a key frame (key frame interval 0) needs an H.264 encoder on the
     * device; without one the answer is false.
     */
    public static synchronized boolean checkSupportAllKeyFrame() {
        if (allKeyFrame == null) {
            boolean found = false;
            try {
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (!info.isEncoder()) {
                        continue;
                    }
                    for (String type : info.getSupportedTypes()) {
                        if ("video/avc".equalsIgnoreCase(type)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            } catch (Exception e) {
                found = false;
            }
            allKeyFrame = found;
        }
        return allKeyFrame;
    }
}
