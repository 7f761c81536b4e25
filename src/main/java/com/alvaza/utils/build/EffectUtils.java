/*
 * Helpers used while building effects. They pick the frame of a caption animation to show at a
 * given time, turn a loosely typed parameter map into effect params, and create a transition
 * object from a transition type. selectFrame reads frames in SparseArray key order and takes the
 * gap between the first two as the frame interval. It then splits time into an intro, a looped
 * middle and an optional outro, according to how many time arrays there are.
 */
package com.alvaza.utils.build;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.alvaza.internal.editor.modal.TransitionM;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.transition.TBlinkBlack;
import com.alvaza.internal.editor.transition.TBlinkWhite;
import com.alvaza.internal.editor.transition.TDown;
import com.alvaza.internal.editor.transition.TGray;
import com.alvaza.internal.editor.transition.TLeft;
import com.alvaza.internal.editor.transition.TOverlap;
import com.alvaza.internal.editor.transition.TRight;
import com.alvaza.internal.editor.transition.TUp;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EffectUtils {
    private static String TAG = EffectUtils.class.getName();

    /**
     * Returns the frame to draw at a time in milliseconds, or null when there are no frames or the
     * chosen rule yields none; duration is the total play time used for the outro and end checks.
     */
    public static FrameInfo selectFrame(int time, SparseArray<FrameInfo> frames,
                                        ArrayList<TimeArray> timeArrays, boolean reUse, int duration) {
        FrameInfo result = null;
        if (frames != null) {
            int frameCount = frames.size();
            if (frameCount > 0) {
                int index = 0;
                int interval = 100;//default 100 ms

                // With only one frame, reading the second one fails and the 100 ms default stays.
                try {
                    interval = frames.valueAt(1).time - frames.valueAt(0).time;
                } catch (Exception ignored) {
                }

                // timeArrays must not be null, even when there are frames but no parts.
                int partCount = timeArrays.size();

                if (partCount == 3) {
                    // Three parts: intro, looped middle, outro ending at duration
                    int introFrames = timeArrays.get(0).getDuration() / interval;
                    int introDuration = timeArrays.get(0).getDuration();
                    if (time <= introDuration) {
                        int minDiff = Math.abs(frames.valueAt(0).time - time);
                        // Only the first introDuration / interval frames are searched, so an intro
                        // of 500 with interval 100 searches 5 frames; on equal distance the later
                        // frame wins because the test is <=.
                        for (; index < introFrames; index++) {
                            FrameInfo f = frames.valueAt(index);
                            int calcDiff = Math.abs(f.time - time);
                            if (calcDiff <= minDiff) {
                                result = f;
                                minDiff = calcDiff;
                            }
                        }
                    } else if (reUse) {
                        TimeArray loop = timeArrays.get(1);
                        // Loops the middle part. With introDuration 1000, loop begin 1000, loop
                        // duration 500, interval 100 and time 1730: (730 % 500) / 100 = 2, which
                        // gives index 12.
                        int select = (time - introDuration) % loop.getDuration() / interval;
                        result = frames.valueAt(loop.getBegin() / interval + select);
                    } else {
                        TimeArray outro = timeArrays.get(2);
                        // Loops until the outro window, then counts back from the outro end. With
                        // duration 3000, outro end 2500, interval 100 and time 2850: back is 1,
                        // which gives index 23, clamped to [0, frameCount-1].
                        if (time < duration - outro.getDuration()) {
                            TimeArray loop = timeArrays.get(1);
                            int select = (time - introDuration) % loop.getDuration() / interval;
                            result = frames.valueAt(loop.getBegin() / interval + select);
                        } else if (time <= duration) {
                            int back = (duration - time) / interval;
                            result = frames.valueAt(Math.min(frameCount - 1, Math.max(0, outro.getEnd() / interval - 1 - back)));
                        } else {
                            // Past duration, the last frame is held.
                            result = frames.valueAt(frameCount - 1);
                        }
                    }
                } else if (partCount == 2) {
                    // Two parts: intro, then looped rest
                    int introDuration = timeArrays.get(0).getDuration();
                    int introFrames = introDuration / interval;
                    if (time <= introDuration) {
                        int minDiff = Math.abs(frames.valueAt(0).time - time);
                        for (; index < introFrames; index++) {
                            FrameInfo f = frames.valueAt(index);
                            int calcDiff = Math.abs(f.time - time);
                            if (calcDiff <= minDiff) {
                                result = f;
                                minDiff = calcDiff;
                            }
                        }
                    } else if (reUse) {
                        TimeArray loop = timeArrays.get(1);
                        int select = (time - introDuration) % loop.getDuration() / interval;
                        // The index is clamped into the valid range; for example, intro 500, loop
                        // begin 500 and duration 1000, interval 100 and time 1800 give (1300 %
                        // 1000) / 100 = 3, which is index 8.
                        result = frames.valueAt(Math.max(0, Math.min(loop.getBegin() / interval + select, frames.size() - 1)));
                    } else {
                        TimeArray loop = timeArrays.get(1);
                        // At or past duration, no frame is chosen and the result stays null.
                        if (time < duration) {
                            int select = (time - introDuration) % loop.getDuration() / interval;
                            result = frames.valueAt(Math.max(0, Math.min(loop.getBegin() / interval + select, frames.size() - 1)));
                        }
                    }
                } else {
                    // No parts: take the frame closest to the given time
                    int minDiff = Math.abs(frames.valueAt(0).time - time);
                    // On equal distance the later frame wins because the test is <=.
                    for (; index < frameCount; index++) {
                        FrameInfo f = frames.valueAt(index);
                        int calcDiff = Math.abs(f.time - time);
                        if (calcDiff <= minDiff) {
                            result = f;
                            minDiff = calcDiff;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns null for a null or empty map. Each value is stored through the put that matches its
     * runtime class; any other type, such as Long or Double, is logged and left out.
     */
    public static VisualM.EffectParams toEffectParams(HashMap<String, Object> hashMap) {
        if (hashMap != null && hashMap.size() > 0) {
            VisualM.EffectParams params = new VisualM.EffectParams();
            for (Map.Entry<String, Object> effectEntry : hashMap.entrySet()) {
                Object value = effectEntry.getValue();
                if (value instanceof Integer) {
                    params.put(effectEntry.getKey(), (Integer) value);
                } else if (value instanceof String) {
                    params.put(effectEntry.getKey(), (String) value);
                } else if (value instanceof Float) {
                    params.put(effectEntry.getKey(), (Float) value);
                } else if (value instanceof Rect) {
                    params.put(effectEntry.getKey(), (Rect) value);
                } else if (value instanceof Point) {
                    params.put(effectEntry.getKey(), (Point) value);
                } else if (value instanceof RectF) {
                    params.put(effectEntry.getKey(), (RectF) value);
                } else if (value instanceof PointF) {
                    params.put(effectEntry.getKey(), (PointF) value);
                } else {
                    Log.e(TAG, "fixTransitionParam: unknown type:" + value);
                }
            }
            return params;
        }
        return null;
    }

    /**
     * Maps the transition type to its transition class over the two clips; an unlisted type
     * returns null, and so does gray without an alpha path. realTransition must not be null.
     */
    public static TransitionM createTransition(Transition realTransition, VisualM visualClipA, VisualM visualClipB, int duration) {
        TransitionM transition = null;
        TransitionType type = realTransition.getType();
        if (type == TransitionType.TRANSITION_OVERLAP) {
            transition = new TOverlap(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_BLINK_BLACK) {
            transition = new TBlinkBlack(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_BLINK_WHITE) {
            transition = new TBlinkWhite(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_TO_DOWN) {
            transition = new TDown(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_TO_UP) {
            transition = new TUp(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_TO_LEFT) {
            transition = new TLeft(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_TO_RIGHT) {
            transition = new TRight(visualClipA, visualClipB, duration);
        } else if (type == TransitionType.TRANSITION_GRAY && realTransition.getGrayAlphaPath() != null) {
            transition = new TGray(visualClipA, visualClipB, realTransition.getGrayAlphaPath(), duration);
        }
        return transition;
    }

}
