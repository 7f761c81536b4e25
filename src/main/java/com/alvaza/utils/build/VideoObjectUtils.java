/*
 * Gives time effects a common generator signature, a checked way to take the leading video object
 * of a list, and copies made through VideoObject's copy constructor.
 */
package com.alvaza.utils.build;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

/**
 * Helpers for time effects that split one video object into segments.
 */
class VideoObjectUtils {

    /**
     * Receives the media, a start, the visuals built so far and the span fromSec to toSec, with
     * any further values in args.
     */
    interface SegmentGenerator {
        List<VisualM> generate(MediaObject object, float start, List<VisualM> videoObjects,
                               float fromSec, float toSec, Object... args);
    }

    /**
     * The first object of the list, or null if it is empty or not a video.
     */
    static VideoObject first(List<VisualM> list) {
        if (list == null || list.isEmpty() || !(list.get(0) instanceof VideoObject)) {
            return null;
        }
        return (VideoObject) list.get(0);
    }

    static VideoObject copy(VideoObject vo) {
        return new VideoObject(vo);
    }
}
