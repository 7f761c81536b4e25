/*
 * Converts the editor's media descriptions into engine objects. MediaObject stores times in
 * seconds and rectangles as fractions of the clip rect; the ImageObject, VideoObject and
 * AudioObject it builds use milliseconds and pixel positions. The package-level add* methods build
 * the objects for one media item: plain segments, one object per keyframe pair, or one object
 * holding every keyframe. Each appends what it builds to the caller's visual list, and the video
 * variants also add unmuted objects to an audio list. Each returns a length that callers
 * accumulate in linear mode. applyMedia, applyShowRect, applyBlend and applyFlip are shared by
 * these builders. In preview (non-export) builds they write the scene rect back into the media
 * object's internal state.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.Music;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.TimelineSlot;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.internal.ExtMediaObject;
import com.alvaza.models.internal.MusicConfig;
import com.alvaza.utils.MiscUtils;

import java.util.List;

/**
 * Stateless static helpers with no fields, so every method can be called from any builder in any
 * order; all state lives in the passed MediaObject and engine objects.
 */
public class MediaObjectBuilder {

    /**
     * Works out two rectangles: where the media is drawn in the clip (ssb, in pixels) and which
     * part of the source is shown (crop). In rect mode the placement is an axis-aligned rect from
     * the media's show rect. In quad mode four corner points become a TimelineSlot. Show values
     * are fractions of clipRect, so with clipRect 0,0,1000,500 a show rect 0.1,0.2,0.5,0.6 becomes
     * 100,100,500,300.
     */
    public static void applyShowRect(boolean isExport, MediaObject mo, ImageObject ivalue,
                                     boolean autoFit, Rect clipRect) {
        final int clwidth = clipRect.width();
        final int clheight = clipRect.height();
        // ssb starts as the whole clip rect, which is the placement kept whenever the show rect
        // stays empty below.
        RectF ssb = new RectF(clipRect);
        RectF moCrop = mo.getClipRectF();
        Rect crop;
        boolean hasClip;
        // Without a user crop the crop covers the full source frame, and hasClip false lets the
        // fit modes below replace it with a computed crop.
        if (moCrop == null || moCrop.isEmpty()) {
            crop = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            hasClip = false;
        } else {
            crop = VideoBuildUtils.toRect(moCrop);
            hasClip = true;
        }
        TimelineSlot quad = null;

        if (mo.isShowByRectF()) {
            RectF show = new RectF(mo.getShowRectF());
            AspectRatioFitMode ratioFitMode = mo.getAspectRatioFitMode();
            if (!hasClip) {
                // Expanding mode with no show rect fills the whole clip, expressed as the full
                // fraction 0,0,1,1.
                if (ratioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    if (show.isEmpty()) {
                        show = new RectF(0, 0, 1, 1);
                    }
                } else if (ratioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO && autoFit) {
                    if (show.isEmpty()) {
                        show = new RectF(0, 0, 1, 1);
                    }
                } else if (ratioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO && show.isEmpty()) {
                    float ratio = (float) mo.getWidth() / mo.getHeight();
                    int angle = mo.getAngle();
                    // A 90 or 270 degree rotation swaps width and height, so 1920x1080 rotated 90
                    // gives ratio 1080/1920 = 0.5625 instead of 1.78.
                    if (angle % 180 != 0) {
                        ratio = 1f / ratio;
                    }
                    RectF realBoxRectF = new RectF(buildSize(ratio, clipRect));
                    show.set(realBoxRectF.left / (float) clipRect.width(),
                            realBoxRectF.top / (float) clipRect.height(),
                            realBoxRectF.right / (float) clipRect.width(),
                            realBoxRectF.bottom / (float) clipRect.height());
                }
                // Show is still empty only in the remaining fit modes when no show rect was given;
                // ssb then stays the full clip rect.
                if (!show.isEmpty()) {
                    toAbsolute(show, clipRect);
                    ssb.set(show);
                }

                // After placement is known, the crop is recomputed by fitRect from the source size
                // and the placement's aspect ratio. Rotated media passes height and width swapped
                // so the crop matches the displayed orientation.
                if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    crop = new Rect();
                    if (mo.getAngle() % 180 == 0) {
                        MediaObject2.fitRect(mo.getWidth(), mo.getHeight(), ssb.width() / ssb.height(), crop);
                    } else {
                        MediaObject2.fitRect(mo.getHeight(), mo.getWidth(), ssb.width() / ssb.height(), crop);
                    }
                } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    crop = new Rect();
                    float ratio = (float) ssb.width() / (ssb.height());
                    int movie_w = mo.getWidth();
                    int movie_h = mo.getHeight();
                    if (mo.getAngle() % 180 == 0) {
                        MediaObject2.fitRect(movie_w, movie_h, ratio, crop);
                    } else {
                        MediaObject2.fitRect(movie_h, movie_w, ratio, crop);
                    }
                }
            } else {
                // With a user crop, placement follows the crop's aspect ratio; for example a
                // 800x600 crop gives ratio 1.333.
                RectF fixSize = new RectF();
                float ratio = (float) crop.width() / (crop.height());
                // an empty or full-size show rect is placed by expanding the crop ratio inside the clip rect
                if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    // Only an exactly full fraction (width and height both 1) counts as full size;
                    // 0.999 is treated as a user rect.
                    if (show.isEmpty() || (show.width() == 1 && show.height() == 1)) {
                        MiscUtils.fixShowRectByExpanding(ratio, clwidth, clheight, fixSize);
                        ssb.set(ssb.left + fixSize.left, ssb.top + fixSize.top, ssb.left + fixSize.right, ssb.top + fixSize.bottom);
                    } else {
                        // Otherwise the show rect is resolved against ssb, which at this point is
                        // still the whole clip rect truncated to int.
                        toAbsolute(show, new Rect((int) ssb.left, (int) ssb.top, (int) ssb.right, (int) ssb.bottom));
                        ssb.set(show);
                    }
                } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    if (show.isEmpty() || (show.width() == 1 && show.height() == 1)) {
                        MiscUtils.fixShowRectByExpanding(ratio, clwidth, clheight, fixSize);
                        ssb.set(ssb.left + fixSize.left, ssb.top + fixSize.top, ssb.left + fixSize.right, ssb.top + fixSize.bottom);
                    } else {
                        toAbsolute(show, new Rect((int) ssb.left, (int) ssb.top, (int) ssb.right, (int) ssb.bottom));
                        ssb.set(show);
                    }
                } else {
                    // Remaining fit modes: fixShowRectF yields fractions that are scaled to pixels
                    // by clip width and height, then offset by the clip origin.
                    MiscUtils.fixShowRectF(ratio, clwidth, clheight, fixSize);
                    fixSize.set(fixSize.left * clwidth, fixSize.top * clheight,
                            fixSize.right * clwidth, fixSize.bottom * clheight);
                    ssb.set(ssb.left + fixSize.left, ssb.top + fixSize.top, ssb.left + fixSize.right, ssb.top + fixSize.bottom);
                }

            }
        } else {
            // Quad mode: each normalized corner is mapped into the clip rect by toPoint, so a
            // corner 0.5,0.5 in a 1000x500 clip at the origin lands at 500,250.
            PointF lt = new PointF();
            PointF rt = new PointF();
            PointF lb = new PointF();
            PointF rb = new PointF();
            mo.getShowPointFs(lt, rt, lb, rb);
            PointF leftTop = toPoint(lt, clipRect);
            PointF rightTop = toPoint(rt, clipRect);
            PointF leftBottom = toPoint(lb, clipRect);
            PointF rightBottom = toPoint(rb, clipRect);
            quad = new TimelineSlot(leftTop, rightTop, leftBottom, rightBottom);

            // ssb becomes the axis-aligned bounding box of the four mapped corners.
            float minX = Math.min(Math.min(leftTop.x, rightTop.x), Math.min(leftBottom.x, rightBottom.x));
            float maxX = Math.max(Math.max(leftTop.x, rightTop.x), Math.max(leftBottom.x, rightBottom.x));
            float minY = Math.min(Math.min(leftTop.y, rightTop.y), Math.min(leftBottom.y, rightBottom.y));
            float maxY = Math.max(Math.max(leftTop.y, rightTop.y), Math.max(leftBottom.y, rightBottom.y));
            ssb = new RectF(minX, minY, maxX, maxY);
        }

        if (mo.isShowByRectF()) {
            // Videos, and images whose default animation was cleared, get a fixed rect. Other
            // images get a MOVE animation from ssb to ssb zoomed by factor 1.05 in both
            // directions.
            if ((ivalue instanceof VideoObject) || mo.isClearImageDefaultAnimation()) {
                ivalue.setRectF(ssb);
            } else {
                ivalue.setAnimation(VisualM.AnimationType.MOVE);
                ivalue.setRectAnimation(ssb, MiscUtils.zoomRectF(ssb, 1.05f, 1.05f));
            }

            // Preview only: the placement is stored as fractions of the clip size, e.g. ssb.left
            // 100 in a 1000-wide clip gives 0.1. Export leaves the media object's internal state
            // untouched.
            if (!isExport) {
                ExtMediaObject emo = mo.getInternalObj();
                emo.setSceneRectF(new RectF(ssb.left / clwidth, ssb.top / clheight, ssb.right / clwidth, ssb.bottom / clheight));
            }

        } else {
            // Quad mode clears the rect so that the slot alone defines placement.
            ivalue.setRect((Rect) null);
            ivalue.setSlot(quad);
        }
        // Crop, angle, rotation and flip are applied in both modes, after the placement has been
        // decided.
        ivalue.setOther(0);
        ivalue.setCrop(crop);

        ivalue.setShowAngle(mo.getShowAngle());
        ivalue.setRotation(mo.getAngleInternal());
        applyFlip(ivalue, mo);
    }

    /**
     * Applies everything common to plain segments, in this order: scene state, placement and crop,
     * trim and timeline in milliseconds, filters, blend, then mask. lock is passed to
     * applyShowRect as autoFit; the segment builders pass true only in combination mode.
     */
    public static void applyMedia(final Context ctx, ImageObject ivalue, MediaObject mo,
                                  final boolean isExport,
                                  final Rect clipRect, final boolean lock) {

        // The scene rect and auto-fit flag are stored on the media's internal object; in preview
        // they are stored before applyShowRect runs.
        if (!isExport) {
            mo.getInternalObj().setSceneRect(clipRect);
        }
        mo.getInternalObj().setAutoFit(lock);
        applyShowRect(isExport, mo, ivalue, lock, clipRect);

        // A non-positive intrinsic duration leaves the duration the engine object was constructed
        // with.
        if (mo.getIntrinsicDuration() > 0.0f) {
            ivalue.setOriginalDuration(MiscUtils.s2ms(mo.getIntrinsicDuration()));
        }
        // Trim is given in seconds and converted with s2ms, so a trim of 1.5 to 4 seconds becomes
        // 1500 to 4000.
        ivalue.setClipRange(MiscUtils.s2ms(mo.getTrimStart()), MiscUtils.s2ms(mo.getTrimEnd()));
        // A timelineTo of 0 means the media has no placement yet; the add* callers set the
        // timeline afterwards in any case.
        if (mo.getTimelineTo() != 0) {
            ivalue.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
        }
        // The clip aspect ratio passed to the filters stays 0 for a null or empty clip rect; for
        // 1280x720 it is 1.78.
        float ratio = 0;
        if (clipRect != null && !clipRect.isEmpty()) {
            ratio = (float) clipRect.width() / (float) clipRect.height();
        }

        // Export applies filters through ExportChecks; preview instead binds the engine object to
        // the media object with the same ratio.
        if (isExport) {
            ExportChecks.applyFilters(ivalue, mo, ratio);
        } else {
            mo.bindImageObjectInternal(ivalue, ratio);
        }

        applyBlend(mo, ivalue);

        ivalue.setBlendEnabled(mo.isBlendEnabled());
        // The object is marked opaque only when the source blend factor is GL_ONE.
        ivalue.setOpaque(mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);

        // A mask is applied only when its file exists; otherwise the object is built with no mask
        // and no error is raised.
        if (mo.getMaskObject() != null) {
            if (FileUtils.isExist(ctx, mo.getMaskObject().getMediaPath())) {
                ivalue.setMask(mo.getMaskObject().getMediaPath(), 1, 0xFF, null);
            }
        }

    }

    /**
     * Builds one still-image object for a media item and appends it to the visual list. start and
     * end bound the allowed window in ms, with end 0 meaning no bound. valid makes the timeline
     * start at 0, timeoff is the linear-mode offset, and bstart is subtracted from the returned
     * length.
     */
    static int addImageSegment(Context ctx, List<VisualM> ivalue, PermutationMode mode, MediaObject mo, final int start, final int end, int bstart, boolean valid, boolean isExport, Rect clipRect, int timeoff) {
        int durationTime = MiscUtils.s2ms(mo.getIntrinsicDuration());
        ImageObject imageObject = new ImageObject(mo.getMediaPath(), durationTime, mo.getWidthInternal(), mo.getHeightInternal());
        imageObject.setBackgroundVisible(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            imageObject.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }
        // Combination mode passes autoFit true, so an empty show rect fills the clip.
        applyMedia(ctx, imageObject, mo, isExport, clipRect, mode == PermutationMode.COMBINATION_MODE);
        int lstart = 0;
        // Combination mode forces a static image and returns 0. Its timeline is 0 to duration when
        // valid, otherwise the media's timeline if it is well formed, otherwise 0 to the media's
        // duration.
        if (mode == PermutationMode.COMBINATION_MODE) {
            imageObject.setOther(0);
            imageObject.setAnimation(VisualM.AnimationType.STATIC);
            if (valid) {
                imageObject.setTimeline(0, durationTime);
            } else {
                if (mo.getTimelineFrom() >= 0 && mo.getTimelineTo() > mo.getTimelineFrom()) {
                    imageObject.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    imageObject.setTimeline(0, MiscUtils.s2ms(mo.getDuration()));
                }
            }
        } else {
            // Linear mode cuts the clip to the window length. For example start 2000, end 5000 and
            // an 8000 ms image give a clip of 0 to 3000.
            int etime = end - start;
            if (end != 0 && durationTime > etime) {
                imageObject.setClipRange(0, etime);
            }

            if (valid) {
                imageObject.setTimeline(0, durationTime);
            } else {
                if (mo.getTimelineFrom() >= 0 && mo.getTimelineTo() > mo.getTimelineFrom()) {
                    imageObject.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    // Without a usable media timeline the image is placed at timeoff, so timeoff
                    // 4000 and duration 3000 give 4000 to 7000.
                    imageObject.setTimeline(timeoff, durationTime + timeoff);
                }
            }
            float lineDuration = mo.getLineDuration();
            // The returned length is the media's line duration, or the image's original duration,
            // minus bstart; lineDuration 3 s and bstart 500 give 2500.
            lstart = (lineDuration > 0 ? MiscUtils.s2ms(lineDuration) - bstart : imageObject.getOriginalDuration() - bstart);
        }
        ivalue.add(imageObject);
        return lstart;
    }

    /**
     * Video counterpart of addImageSegment: builds one VideoObject with speed, mixing and decoder
     * settings and appends it. If the video has unmuted audio it is also added to audios. Only
     * linear mode returns a non-zero length.
     */
    static int addVideoSegment(Context ctx, List<VisualM> ivalue, List<VideoObject> audios, PermutationMode mode, MediaObject mo, final int start,
                               final int end, int bstart, boolean valid, boolean isExport, int timeoff, Rect clipRect, MusicConfig musicEffect) {
        int durationTime = MiscUtils.s2ms(mo.getIntrinsicDuration());
        VideoObject imageObject = new VideoObject(mo.getMediaPath(), durationTime, mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
        int lstart = 0;

        // applyMedia runs before speed and mixing so that placement, trim and filters are already
        // in place when the video settings are applied.
        applyMedia(ctx, imageObject, mo, isExport, clipRect, mode == PermutationMode.COMBINATION_MODE);
        imageObject.setSpeed(mo.getSpeed());
        imageObject.setBackgroundVisible(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            imageObject.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        imageObject.setFactor(mo.getMixFactor());
        imageObject.setSpeed(mo.getSpeed());
        imageObject.setForceSWDecoder(mo.isForceSWDecoder());
        // Mix mode is 2 for an independent mix factor and 0 otherwise; unmuted audio below forces
        // 2.
        imageObject.setMixMode(mo.isIndependentMixFactor() ? 2 : 0);

        if (mode == PermutationMode.COMBINATION_MODE) {
            imageObject.setOther(0);
            imageObject.setAnimation(VisualM.AnimationType.STATIC);
            if (valid) {
                imageObject.setTimeline(0, durationTime);
            } else {
                float lineDuration = mo.getLineDuration();
                // With a line duration the video keeps its media timeline and the source is
                // clipped from trimStart for that length; trimStart 1 s and lineDuration 4 s give
                // a clip of 1000 to 5000.
                if (lineDuration > 0) {
                    imageObject.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                    imageObject.setClipRange(MiscUtils.s2ms(mo.getTrimStart()), MiscUtils.s2ms(mo.getTrimStart() + lineDuration));
                } else {
                    imageObject.setTimeline(0, MiscUtils.s2ms(mo.getDuration()));
                }
            }
        } else {
            // Linear mode clears the extra flag only when a show rect is set.
            if (!mo.getShowRectF().isEmpty()) {
                imageObject.setOther(0);
            }

            if (valid) {
                // When valid, the timeline length is the trimmed span, so trim 2 to 7 s gives 0 to
                // 5000. A zero span falls back to the full intrinsic duration.
                int dtimeline = MiscUtils.s2ms(mo.getTrimEnd() - mo.getTrimStart());
                imageObject.setTimeline(0, dtimeline == 0 ? durationTime : dtimeline);
            } else {
                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0) {
                    imageObject.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                    imageObject.setClipRange(MiscUtils.s2ms(mo.getTrimStart()), MiscUtils.s2ms(mo.getTrimStart() + lineDuration));
                } else {
                    imageObject.setTimeline(timeoff, MiscUtils.s2ms(mo.getDuration()) + timeoff);
                }
            }
        }
        // cut the clip so it does not run past the end limit
        if (end != 0 && start + imageObject.getDuration() > end) {
            // The clip start is kept and only its length is shortened. clipStart 1000, start 3000,
            // end 6000 and a 5000 ms duration give a clip of 1000 to 4000.
            int clipStart = imageObject.getClipStart();
            imageObject.setClipRange(clipStart, clipStart + end - start);
        }
        // Audio is handled only for media with an audio track. setAudioEnabled receives the
        // media's mute flag unchanged, and unmuted video gets the music filter and joins the audio
        // list.
        if (mo.isHasAudio()) {
            imageObject.setAudioEnabled(mo.isAudioMute());
            if (!mo.isAudioMute()) {
                imageObject.setMixMode(2);
                applyMusicFilter(imageObject, mo, musicEffect);
                imageObject.setFactor(mo.getMixFactor());
                audios.add(imageObject);
            }
        }
        // lstart is 0 here, so linear mode returns the final duration after clipping minus bstart.
        if (mode == PermutationMode.LINEAR_MODE) {
            lstart += (imageObject.getDuration() - bstart);
        }
        // applyRepeat must run after the timeline is set because it reads the timeline bounds.
        applyRepeat(imageObject, mo);
        ivalue.add(imageObject);
        return lstart;
    }


    /**
     * Turns on the still-frame flag only when the object has a non-empty timeline and the media
     * has repeat enabled.
     */
    private static void applyRepeat(VideoObject ivalue, MediaObject mo) {
        if (ivalue.getTimelineStart() < ivalue.getTimelineEnd() && mo.isEnableRepeat()) {
            ivalue.setStillFrame(true);
        }
    }

    /**
     * Builds one ImageObject for each pair of consecutive keyframes, then a tail object that runs
     * from the last keyframe to the end of the group. It returns the sum of the segment lengths,
     * subtracting bstart once per segment; combination mode adds nothing. The animation list must
     * hold at least one keyframe.
     */
    static int addImageAnimations(final boolean isExport, List<VisualM> ivalue, final PermutationMode mode, MediaObject mo, AnimationGroup item, final int end,
                                  int bstart, boolean valid, int tmstart, int timeoff, Rect clipRect) {
        boolean change = false;
        int durationTime;
        if (!isExport) {
            mo.getInternalObj().setSceneRect(clipRect);
        }
        final List<AnimationObject> animations = item.getAnimationObjectList();
        final int len = animations.size();
        AnimationObject first;
        // If the first keyframe is not at time 0, a synthetic keyframe at 0 is used as the start.
        // Keyframes 0, 2, 5 give segments 0-2 and 2-5, while keyframes 1, 3 give 0-1 and 1-3.
        AnimationObject last = animations.get(0);
        int i;
        if (last.getAtTime() == 0)
            i = 1;
        else {
            last = new AnimationObject(0);
            i = 0;
        }
        int lstart = 0;
        for (; i < len; i++) {

            AnimationObject next = animations.get(i);
            float lineDuration = mo.getLineDuration();
            // A later keyframe at or before 0, or past a positive line duration, stops the loop.
            // Earlier segments are kept and last stays the final accepted keyframe.
            if (next.getAtTime() <= 0 || lineDuration > 0 && next.getAtTime() > lineDuration) {
                Log.e("ApplyTimeEffectHandler", "createRectFImage: please check Image AnimationObject.setAtTime(float)！" + next + "  " + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + "   moLineDu:" + lineDuration);
                break;
            }
            first = last;
            last = next;

            durationTime = (int) (mo.getIntrinsicDuration() * 1000);
            ImageObject ms = new ImageObject(mo.getMediaPath(), durationTime, mo.getWidthInternal(), mo.getHeightInternal());

            VideoBuildUtils.buildMediaAnimation(isExport, ms, mo, first, last, clipRect);
            ms.setBackgroundVisible(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }

            if (mode == PermutationMode.COMBINATION_MODE) {
                // A rejected segment in combination mode stops the loop, and change then also
                // suppresses the tail segment.
                if (fixImageCombination(ms, mo, item, first, last, valid)) {
                    change = true;
                    break;
                }
            } else {
                // The clip is cut to the window remaining after tmstart when the image is longer
                // than that.
                int etime = end - tmstart;
                if (end != 0 && ms.getOriginalDuration() > etime) {
                    ms.setClipRange(0, etime);
                }

                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0) {
                        // With a line duration the keyframe times are offset by the media's
                        // timeline start; from 10 s, keyframes 2 to 5 give 12000 to 15000.
                        ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + first.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + last.getAtTime()));
                    } else {
                        ms.setTimeline(timeoff + MiscUtils.s2ms(first.getAtTime()), timeoff + MiscUtils.s2ms(last.getAtTime()));
                    }
                }
                // A zero-length pair falls back to the original duration. Segments of 2000 and
                // 3000 ms with bstart 100 return 4800.
                float rtm = last.getAtTime() - first.getAtTime();
                durationTime = rtm > 0 ? MiscUtils.s2ms(rtm) : ms.getOriginalDuration();
                lstart += (durationTime - bstart);
            }
            ivalue.add(ms);
        }

        // lastTime comes from the list's final element even when the loop stopped early.
        float lastTime = animations.get(len - 1).getAtTime();
        // The group length falls back from the group's line duration, to the media's line
        // duration, to the media's intrinsic duration.
        float gettime = item.getLineDuration();
        float moTime = mo.getLineDuration();
        if (!(moTime > 0)) {
            moTime = mo.getIntrinsicDuration();
        }
        if (!(gettime > 0)) {
            gettime = moTime;
        }
        // extend the last keyframe up to the end of the group
        if (!change && lastTime > 0 && lastTime < gettime) {
            // The tail runs from the last accepted keyframe to the group length; for example
            // lastTime 5 and group length 8 give a tail of 5 to 8.
            first = last;
            last = new AnimationObject(gettime);
            ImageObject ms = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());
            VideoBuildUtils.buildMediaAnimation(isExport, ms, mo, first, last, clipRect);
            ms.setBackgroundVisible(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }

            if (mode == PermutationMode.COMBINATION_MODE) {
                change = fixImageCombination(ms, mo, item, first, last, valid);
            } else {
                int etime = end - tmstart;
                if (end != 0 && ms.getOriginalDuration() > etime) {
                    ms.setClipRange(0, etime);
                }

                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0) {
                        ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + first.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + last.getAtTime()));
                    } else {
                        ms.setTimeline(timeoff + MiscUtils.s2ms(first.getAtTime()), timeoff + MiscUtils.s2ms(last.getAtTime()));
                    }
                }
                float rtm = last.getAtTime() - first.getAtTime();
                durationTime = rtm > 0 ? MiscUtils.s2ms(rtm) : ms.getOriginalDuration();
                lstart += (durationTime - bstart);
            }
            // A tail rejected by fixImageCombination is not added to the list.
            if (!change) {
                ivalue.add(ms);
            }
        }
        return lstart;
    }

    // Returns true when the segment would start past the allowed range and must be dropped.
    private static boolean fixImageCombination(ImageObject ms, MediaObject mo, AnimationGroup item, AnimationObject first, AnimationObject last, boolean valid) {
        // originDuration is the media's timeline span; for example 10 to 20 s gives 10.
        float originDuration = mo.getTimelineTo() - mo.getTimelineFrom();
        float lineFrom = item.getLineFrom();
        float lineTo = item.getLineTo();

        // The group range is unusable when it starts below 0, is empty, or is longer than the
        // media span; the segment then uses keyframe times only.
        if (lineFrom < 0 || lineFrom >= lineTo
                || lineTo > originDuration) {
            // Keyframe times are offset by timelineFrom and the end is capped at timelineTo. From
            // 10 to 20 with keyframes 4 to 15 gives 14 to 20.
            if (mo.getTimelineFrom() < mo.getTimelineTo()) {
                float tfrom = mo.getTimelineFrom() + first.getAtTime();
                float tto = Math.min(mo.getTimelineTo(), mo.getTimelineFrom() + last.getAtTime());
                if (tfrom >= mo.getTimelineTo()) {
                    Log.e("ApplyTimeEffectHandler", "fixImageCombination:xx exception:  " + "target childAnimMedia 222:" + tfrom + "<>" + tto +
                            "  group:" + item + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + last + " start:" + first);
                    return true;
                }
                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
                } else {
                    ms.setTimeline(MiscUtils.s2ms(tfrom), MiscUtils.s2ms(tto));
                }
            } else {
                // Media without a timeline use the raw keyframe times.
                ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
            }
        } else {
            // When not valid, the group start is shifted into absolute timeline time.
            if (!valid) {
                lineFrom += mo.getTimelineFrom();
            }
            // last_from caps the group end at the media end, last_to caps the segment end at that
            // bound, and last_oFrom is the segment start. Not valid, timeline 10-20, group 2-8,
            // keyframes 1-3 gives a bound of 18, a start of 13 and an end of 15, so 13000 to
            // 15000.
            float last_from = valid ? Math.min(originDuration, (lineTo)) : Math.min(mo.getTimelineTo(), (mo.getTimelineFrom() + lineTo));
            float last_to = Math.min(last_from, (last.getAtTime() + lineFrom));
            float last_oFrom = (first.getAtTime() + lineFrom);
            // A segment that starts at or after the capped group end is rejected.
            if (last_oFrom >= last_from) {
                Log.e("ApplyTimeEffectHandler", "fixImageCombination: exception: " +
                        "target childAnimMedia:" + last_oFrom + "<>" + last_to +
                        "  group:" + lineFrom + "<>" + last_from + " " + item + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + last);
                return true;
            }
            ms.setTimeline(MiscUtils.s2ms(last_oFrom), MiscUtils.s2ms(last_to));
        }
        return false;
    }

    /**
     * Video counterpart of addImageAnimations. It adds per-segment speed, mixing and audio
     * handling and clips each segment against end relative to tmoff. The length it accumulates is
     * each segment's timeline span minus bstart.
     */
    static int addVideoAnimations(boolean isExport, List<VisualM> ivalue, final List<VideoObject> audios, PermutationMode mode, MediaObject mo, AnimationGroup item,
                                  int tmoff, final int end, int bstart, boolean valid, int tstart, Rect clipRect) {
        boolean change = false;
        final List<AnimationObject> animations = item.getAnimationObjectList();
        final int len = animations.size();
        AnimationObject first;
        AnimationObject last = animations.get(0);
        int i;
        if (last.getAtTime() == 0)
            i = 1;
        else {
            last = new AnimationObject(0);
            i = 0;
        }

        int lstart = 0;
        for (; i < len; i++) {

            AnimationObject next = animations.get(i);
            // Unlike the image variant, only keyframes at or before 0 stop the loop; times past
            // the line duration are accepted.
            if (next.getAtTime() <= 0) {
                Log.e("ApplyTimeEffectHandler", "createRectFVideo: please check video AnimationObject.setAtTime(float)！");
                break;
            }
            first = last;
            last = next;

            // Each segment is constructed with the media's duration rather than its intrinsic
            // duration.
            VideoObject ms = new VideoObject(mo.getMediaPath(), (int) (mo.getDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
            VideoBuildUtils.buildMediaAnimation(isExport, ms, mo, first, last, clipRect);
            ms.setBackgroundVisible(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }
            ms.setFactor(mo.getMixFactor());
            ms.setSpeed(mo.getSpeed());
            ms.setForceSWDecoder(mo.isForceSWDecoder());
            ms.setMixMode(mo.isIndependentMixFactor() ? 2 : 0);

            if (mode == PermutationMode.COMBINATION_MODE) {
                if (fixImageCombination(ms, mo, item, first, last, valid)) {
                    change = true;
                    break;
                }
            } else {
                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0) {
                        ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + first.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + last.getAtTime()));
                    } else {
                        ms.setTimeline(tstart + MiscUtils.s2ms(first.getAtTime()), tstart + MiscUtils.s2ms(last.getAtTime()));
                    }
                }
                lstart += ms.getTimelineEnd() - ms.getTimelineStart() - bstart;
            }
            // Same end clipping as addVideoSegment: the clip start is kept and the length is cut
            // to end minus tmoff.
            if (end != 0 && tmoff + ms.getDuration() > end) {
                int clipStart = ms.getClipStart();
                ms.setClipRange(clipStart, clipStart + end - tmoff);
            }
            ivalue.add(ms);
            // When the group is muted, the segment's audio flag is set to true and the segment is
            // kept out of the audio list; otherwise the media's own mute flag decides.
            if (mo.isHasAudio()) {
                if (!item.isAudioMute()) {
                    ms.setAudioEnabled(mo.isAudioMute());
                    if (!mo.isAudioMute()) {
                        ms.setFactor(mo.getMixFactor());
                        audios.add(ms);
                    }
                } else {
                    ms.setAudioEnabled(true);
                }
            }
        }
        float lastTime = animations.get(len - 1).getAtTime();
        float gettime = item.getLineDuration();
        // The group length falls back to the media's line duration, then its duration (not its
        // intrinsic duration as in the image variant).
        float moTime = mo.getLineDuration() > 0 ? mo.getLineDuration() : mo.getDuration();

        if (!(gettime > 0)) {
            gettime = moTime;
        }
        // extend the last keyframe up to the end of the group
        if (!change && lastTime > 0 && lastTime < gettime) {
            first = last;

            // The tail end is the smaller of the media's line duration and the group's lineTo. A
            // media line duration of 0 therefore gives 0, and the early return below skips the
            // tail.
            last = gettime > 0 ? new AnimationObject(Math.min(mo.getLineDuration(), item.getLineTo())) : new AnimationObject(mo.getDuration());
            if (last.getAtTime() <= 0) {
                return lstart;
            }
            // The tail object is constructed with the fallback length moTime converted to ms.
            VideoObject ms = new VideoObject(mo.getMediaPath(), (int) (moTime * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
            VideoBuildUtils.buildMediaAnimation(isExport, ms, mo, first, last, clipRect);

            ms.setBackgroundVisible(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }
            ms.setFactor(mo.getMixFactor());
            ms.setSpeed(mo.getSpeed());
            ms.setForceSWDecoder(mo.isForceSWDecoder());
            ms.setMixMode(mo.isIndependentMixFactor() ? 2 : 0);

            if (mode == PermutationMode.COMBINATION_MODE) {
                change = fixImageCombination(ms, mo, item, first, last, valid);
            } else {
                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(first.getAtTime()), MiscUtils.s2ms(last.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0) {
                        ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + first.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + last.getAtTime()));
                    } else {
                        ms.setTimeline(tstart + MiscUtils.s2ms(first.getAtTime()), tstart + MiscUtils.s2ms(last.getAtTime()));
                    }
                }
                lstart += ms.getTimelineEnd() - ms.getTimelineStart() - bstart;
            }
            if (end != 0 && tmoff + ms.getDuration() > end) {
                int clipStart = ms.getClipStart();
                ms.setClipRange(clipStart, clipStart + end - tmoff);
            }
            if (!change) {
                ivalue.add(ms);
                if (mo.isHasAudio()) {
                    if (!item.isAudioMute()) {
                        ms.setAudioEnabled(mo.isAudioMute());
                        if (!mo.isAudioMute()) {
                            ms.setFactor(mo.getMixFactor());
                            audios.add(ms);
                        }
                    } else {
                        ms.setAudioEnabled(true);
                    }

                }
            }
        }
        return lstart;
    }

    /**
     * Builds a single ImageObject that carries every keyframe of the group through
     * buildImageFromAnimation. The object is registered on the media with the clip aspect ratio
     * and given a timeline. The clip rect must be non-null and non-empty, since it is dereferenced
     * and divided by its height.
     */
    static int addImageGroup(boolean isExport, List<VisualM> ivalue, final PermutationMode mode, MediaObject mo, AnimationGroup item, int end, int bstart, boolean valid, int tmoff,
                             int tstart, Rect clipRect) {
        int durationTime;

        ImageObject ms = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());
        if (!isExport) {
            mo.getInternalObj().setSceneRect(clipRect);
        }
        buildImageFromAnimation(ms, mo, item, clipRect);
        mo.addBindedImageObjectInternal(ms, (float) clipRect.width() / clipRect.height());
        ms.setBackgroundVisible(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        int lstart = 0;
        if (mode == PermutationMode.COMBINATION_MODE) {
            ms.setOther(0);
            float from = item.getLineFrom();
            float to = item.getLineTo();
            // When the group range is unusable, a valid build gets an empty 0 to 0 timeline;
            // otherwise the media timeline or 0 to the media's duration is used.
            if (from < 0 || from >= to || to > mo.getTimelineTo() - mo.getTimelineFrom()) {
                if (mo.getLineDuration() > 0) {
                    if (valid) {
                        ms.setTimeline(0, 0);
                    } else {
                        ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                    }
                } else {
                    if (valid) {
                        ms.setTimeline(0, 0);
                    } else {
                        ms.setTimeline(0, MiscUtils.s2ms(mo.getDuration()));
                    }
                }
            } else {
                // A usable range is used relative to 0 when valid, or shifted by timelineFrom
                // otherwise.
                if (valid) {
                    ms.setTimeline(MiscUtils.s2ms(from), MiscUtils.s2ms(to));
                } else {
                    ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + from), MiscUtils.s2ms(mo.getTimelineFrom() + to));
                }
            }
        } else {
            // Linear mode cuts the clip to the window after tmoff, then places the image at 0, on
            // the media timeline, or at tstart.
            int etime = end - tmoff;
            if (end != 0 && ms.getOriginalDuration() > etime) {
                ms.setClipRange(0, etime);
            }
            if (valid) {
                ms.setTimeline(0, ms.getOriginalDuration());
            } else {
                if (mo.getLineDuration() > 0) {
                    ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    ms.setTimeline(tstart, ms.getDuration() + tstart);
                }
            }
            // Returns the media's line duration or the original duration, minus bstart.
            durationTime = mo.getLineDuration() > 0 ? MiscUtils.s2ms(mo.getLineDuration()) : (ms.getOriginalDuration());
            lstart += (durationTime - bstart);
        }
        ivalue.add(ms);
        return lstart;
    }

    /**
     * Video counterpart of addImageGroup: one VideoObject with all group keyframes plus mixing,
     * end clipping and audio routing.
     */
    static int addVideoGroup(boolean isExport, List<VisualM> ivalue, final List<VideoObject> original_audios_list, PermutationMode mode, MediaObject mo, AnimationGroup item, int tmoff, int end,
                             int bstart, boolean valid, int tstart, Rect clipRect) {
        VideoObject ms = new VideoObject(mo.getMediaPath(), (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
        if (!isExport) {
            mo.getInternalObj().setSceneRect(clipRect);
        }
        buildImageFromAnimation(ms, mo, item, clipRect);
        mo.addBindedImageObjectInternal(ms, (float) clipRect.width() / clipRect.height());
        ms.setSpeed(mo.getSpeed());
        ms.setBackgroundVisible(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            ms.setBackgroundFilter(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }
        ms.setFactor(mo.getMixFactor());
        ms.setSpeed(mo.getSpeed());
        ms.setForceSWDecoder(mo.isForceSWDecoder());
        ms.setMixMode(mo.isIndependentMixFactor() ? 2 : 0);
        int lstart = 0;
        if (mode == PermutationMode.COMBINATION_MODE) {
            ms.setOther(0);
            float from = item.getLineFrom();
            float to = item.getLineTo();
            // Unlike the image group, a usable range is always shifted by timelineFrom whatever
            // valid is, and an unusable one uses the media timeline when it is well formed.
            if (from < 0 || from >= to || to > mo.getTimelineTo() - mo.getTimelineFrom()) {
                if (mo.getTimelineFrom() >= 0 && mo.getTimelineTo() > mo.getTimelineFrom()) {
                    ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    ms.setTimeline(0, MiscUtils.s2ms(mo.getDuration()));
                }
            } else {
                ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + from), MiscUtils.s2ms(mo.getTimelineFrom() + to));
            }
        } else {
            if (valid) {
                ms.setTimeline(0, ms.getOriginalDuration());
            } else {
                if (mo.getLineDuration() > 0) {
                    ms.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    ms.setTimeline(tstart, ms.getDuration() + tstart);
                }
            }
        }
        if (end != 0 && tmoff + ms.getDuration() > end) {
            int clipStart = ms.getClipStart();
            ms.setClipRange(clipStart, clipStart + end - tmoff);
        }
        ivalue.add(ms);
        if (mo.isHasAudio()) {
            if (!item.isAudioMute()) {
                ms.setAudioEnabled(mo.isAudioMute());
                if (!mo.isAudioMute()) {
                    ms.setFactor(mo.getMixFactor());
                    original_audios_list.add(ms);
                }
            } else {
                ms.setAudioEnabled(true);
            }
        }
        // Linear mode returns the whole duration without subtracting bstart, unlike the other
        // builders.
        if (mode == PermutationMode.LINEAR_MODE) {
            lstart += ms.getDuration();
        }
        return lstart;
    }

    /**
     * Rebuilds ms's keyframes from the group. The first keyframe is always added, and later ones
     * are added only if they fall within the group length. It then sets start and end crops,
     * interpolation, clip range, filters, blend and mask. finishUpdate closes the keyframe and
     * effect updates before the blend settings. The animation list must not be empty.
     */
    public static void buildImageFromAnimation(ImageObject ms, MediaObject mo, AnimationGroup item, Rect clipRect) {
        ms.resetFrameKeys();
        if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE && mo.isClearImageDefaultAnimation()) {
            ms.setAnimation(VisualM.AnimationType.STATIC);
        }
        final List<AnimationObject> animations = item.getAnimationObjectList();
        AnimationObject first = animations.get(0);
        PointF LT = toPoint(first.getLt(), clipRect);
        PointF RT = toPoint(first.getRt(), clipRect);
        PointF LB = toPoint(first.getLb(), clipRect);
        PointF RB = toPoint(first.getRb(), clipRect);
        TimelineSlot pf = new TimelineSlot(LT, RT, LB, RB);
        // Keyframe alpha is stored as a transparency percentage; alpha 0.75 gives 25 and alpha 1
        // gives 0, truncated by the int cast.
        int alpha = (int) (100 - (first.getAlpha()) * 100);
        ms.addKeyframe(pf, MiscUtils.s2ms(first.getAtTime()), alpha);
        Rect crop;
        if (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty()) {
            ms.setOther(1);
            crop = VideoBuildUtils.toRect(mo.getClipRectF());
        } else {
            // Every fit mode yields the same crop: the full source frame, with sides swapped for
            // 90 or 270 degrees, so 1920x1080 at 90 becomes 1080x1920.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                if (mo.getAngle() % 180 == 0) {
                    crop = new Rect(0, 0, mo.getWidth(), mo.getHeight());
                } else {
                    crop = new Rect(0, 0, mo.getHeight(), mo.getWidth());
                }
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                if (mo.getAngle() % 180 == 0) {
                    crop = new Rect(0, 0, mo.getWidth(), mo.getHeight());
                } else {
                    crop = new Rect(0, 0, mo.getHeight(), mo.getWidth());
                }
            } else if (mo.getAngle() % 180 == 0) {
                crop = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            } else {
                crop = new Rect(0, 0, mo.getHeight(), mo.getWidth());
            }
        }

        final int len = animations.size();
        AnimationObject last = null;
        // The group length falls back from the group's line duration, to the media's line
        // duration, to the media's duration.
        float groupLength = mo.getLineDuration();
        float groupLineDuration = item.getLineDuration();
        if (groupLineDuration > 0) {
            groupLength = groupLineDuration;
        } else if (!(groupLength > 0)) {
            groupLength = mo.getDuration();
        }
        // endTime is in source time, scaled by speed, and is replaced by each accepted keyframe;
        // speed 2 and a keyframe at 3 s give 6.
        float endTime = animations.get(len - 1).getAtTime() * mo.getSpeed();
        for (int i = 1; i < len; i++) {
            AnimationObject next = animations.get(i);
            LT = toPoint(next.getLt(), clipRect);
            RT = toPoint(next.getRt(), clipRect);
            LB = toPoint(next.getLb(), clipRect);
            RB = toPoint(next.getRb(), clipRect);
            TimelineSlot quad = new TimelineSlot(LT, RT, LB, RB);
            int alpha1 = (int) (100 - (next.getAlpha()) * 100);

            // Keyframes past the group length are logged and skipped while the loop continues, so
            // later keyframes that fit are still added.
            if (next.getAtTime() <= groupLength) {
                last = next;
                endTime = next.getAtTime() * mo.getSpeed();
                ms.addKeyframe(quad, MiscUtils.s2ms(next.getAtTime()), alpha1);
            } else {
                Log.e("ApplyTimeEffectHandler", "buildMediaByAnimPointF: time error： atTime:" + next.getAtTime()
                        + ">> mo:" + mo.getIntrinsicDuration() + ">>" + groupLength);
            }
        }
        AnimationObject ff = animations.get(0);
        Rect fcrop;
        // The start crop comes from the first keyframe's clip and the end crop from the last
        // accepted keyframe's clip, each falling back to the shared crop. last is null when only
        // one keyframe exists.
        if (ff != null && ff.clipIsValid())
            fcrop = VideoBuildUtils.toRect(new RectF(ff.getClipRect()));
        else
            fcrop = new Rect(crop);

        Rect lcrop;
        if (last != null && last.clipIsValid())
            lcrop = VideoBuildUtils.toRect(new RectF(last.getClipRect()));
        else
            lcrop = new Rect(crop);

        ms.setShowRectangle(fcrop, lcrop);
        ms.setShowAngle(mo.getShowAngle());
        ms.setRotation(mo.getAngleInternal());
        ms.setOther(0);
        // the interpolation of the final keyframe applies to the whole animation
        AnimationObject tail = animations.get(len - 1);
        if (tail.getAnimationInterpolation() != null) {
            // The interpolator is picked by ordinal, so the keyframe interpolation enum and
            // VisualM.Interpolator must keep the same order.
            ms.setAnimation(VisualM.AnimationType.MOVE, VisualM.Interpolator.valueOf(tail.getAnimationInterpolation().ordinal()));
        } else {
            ms.setAnimation(VisualM.AnimationType.MOVE);
        }
        if (mo.getIntrinsicDuration() > 0) {
            int intrinsicDuration = (int) (mo.getIntrinsicDuration() * 1000);
            ms.setOriginalDuration(intrinsicDuration);
        }
        float baseStartTime = animations.get(0).getAtTime() * mo.getSpeed();
        final float baseEndTime = endTime;

        // A group trim is used only when it is non-empty and ends within the media duration. Media
        // trim 1 s, speed 1, keyframes 0 to 4 and group trim 0.5 to 2 give a clip of 1500 to 7000.
        if (item.getTrimStart() < item.getTrimEnd() && item.getTrimEnd() <= mo.getDuration()) {
            ms.setClipRange(MiscUtils.s2ms(mo.getTrimStart() + baseStartTime + item.getTrimStart()), MiscUtils.s2ms(mo.getTrimStart() + baseEndTime + item.getTrimEnd()));
        } else {
            // Otherwise the clip starts at the media trim plus the first keyframe's scaled time
            // and ends at the media trim end.
            ms.setClipRange(MiscUtils.s2ms(mo.getTrimStart() + baseStartTime), MiscUtils.s2ms(mo.getTrimEnd()));
        }
        applyFlip(ms, mo);
        // Filters on the final keyframe replace the media's filter list. The third argument is
        // true only for the first entry.
        List<VisualFilterConfig> filterList = animations.get(len - 1).getVisualFilterConfigList();
        if (filterList != null && filterList.size() > 0) {
            int size = filterList.size();
            for (int i = 0; i < size; i++) {
                VisualFilterConfig filterConfig = filterList.get(i);
                ms.setEffect(filterConfig.getId(), filterConfig.build(), i == 0);
            }
        } else {
            filterList = mo.getFilterList();
            for (int i = 0; filterList != null && i < filterList.size(); i++) {
                ms.setEffect(filterList.get(i).getId(), filterList.get(i).build(), i == 0);
            }
        }

        ms.finishUpdate();

        ms.setBlendEnabled(mo.isBlendEnabled());
        ms.setOpaque(mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);
        applyBlend(mo, ms);
        if (mo.getMaskObject() != null) {
            // This mask check uses the context-free file check, unlike applyMedia.
            if (FileUtils.isExist(mo.getMaskObject().getMediaPath())) {
                ms.setMask(mo.getMaskObject().getMediaPath(), 1, 0xFF, null);
            }
        }
    }

    /**
     * Delegates the aspect-ratio box calculation to MiscUtils.
     */
    public static Rect buildSize(float ratio, Rect clipRect) {
        return MiscUtils.buildSize(ratio, clipRect);
    }

    /**
     * Maps a fractional point into the clip rect. Clip 100,50,1100,550 and point 0.5,0.5 give
     * 600,300. Returns null if either argument is null.
     */
    public static PointF toPoint(PointF p, Rect clipRect) {
        if (p != null && clipRect != null) {
            return new PointF(clipRect.left + p.x * clipRect.width(),
                    clipRect.top + p.y * clipRect.height());
        }
        return null;
    }

    /**
     * Converts a fractional rect to pixels in place. Clip 100,50,1100,550 and rect 0,0,0.5,1
     * become 100,50,600,550. A null argument leaves the rect unchanged.
     */
    public static void toAbsolute(RectF clip, Rect clipRect) {
        if (clip != null && clipRect != null) {
            int width = clipRect.width();
            int height = clipRect.height();
            clip.set(clipRect.left + clip.left * width,
                    clipRect.top + clip.top * height,
                    clipRect.left + clip.right * width,
                    clipRect.top + clip.bottom * height);
        }
    }

    /**
     * Chooses the audio curve for an AudioObject: the media's own filter type first, then the
     * config's, then the normal filter. A custom curve is built from musicConfig only for the
     * custom type; every other type passes null.
     */
    public static void applyMusicFilter(AudioObject ov, MediaObject mo, MusicConfig musicConfig) {
        if (mo.getMusicFilterType() != null) {
            ov.setCurve(mo.getMusicFilterType().ordinal(), mo.getMusicFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? customFilter(musicConfig) : null);
        } else {
            if (musicConfig != null && musicConfig.getMusicFilterType() != null) {
                ov.setCurve(musicConfig.getMusicFilterType().ordinal(), musicConfig.getMusicFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? customFilter(musicConfig) : null);
            } else {
                ov.setCurve(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
            }
        }
    }

    /**
     * Same priority as the AudioObject overload, but applied to a video's audio through
     * setAudioIndex.
     */
    public static void applyMusicFilter(VideoObject ov, MediaObject mo, MusicConfig musicConfig) {
        if (mo.getMusicFilterType() != null) {
            ov.setAudioIndex(mo.getMusicFilterType().ordinal(), mo.getMusicFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? customFilter(musicConfig) : null);
        } else {
            if (musicConfig != null && musicConfig.getMusicFilterType() != null) {
                ov.setAudioIndex(musicConfig.getMusicFilterType().ordinal(), musicConfig.getMusicFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? customFilter(musicConfig) : null);
            } else {
                ov.setAudioIndex(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
            }
        }
    }

    /**
     * Builds the custom curve from the config's pitch, echo and reverb settings.
     */
    public static AudioObject.CurveData customFilter(MusicConfig music) {
        return buildCustomFilter(music.getPitch(), music.getEchoParam(), music.getReverbParam());
    }

    public static AudioObject.CurveData buildCustomFilter(float pitch, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {
        AudioObject.CurveData cdata = new AudioObject.CurveData();
        // The curve offset is a fixed base plus a linear term in pitch, so pitch 0 leaves only the
        // base.
        cdata.setOffset(0.8655366f + pitch * 0.28981614f);

        AudioObject.CurveData.CurvePoint[] echoPoints = null;
        // Each echo option becomes one curve point through toReverOption; a null array yields null
        // points.
        if (echoParam != null) {
            int len = echoParam.length;
            if (len >= 0) {
                echoPoints = new AudioObject.CurveData.CurvePoint[len];
                for (int i = 0; i < len; i++) {
                    echoPoints[i] = echoParam[i].toReverOption();
                }
            }
        }
        cdata.setExtraPoints(echoPoints);

        AudioObject.CurveData.CurvePoint[] reverbPoints = null;
        // Reverb options are converted the same way as echo options.
        if (reverbParam != null) {
            int len = reverbParam.length;
            if (len >= 0) {
                reverbPoints = new AudioObject.CurveData.CurvePoint[len];
                for (int i = 0; i < len; i++) {
                    reverbPoints[i] = reverbParam[i].toReverOption();
                }
            }
        }
        cdata.setExtraPoints(reverbPoints);
        return cdata;
    }


    public static void applyFlip(ImageObject ms, MediaObject mo) {
        // Flip codes: horizontal is 1, vertical is 2, both is 3, and any other type, including
        // null, is 0.
        if (mo.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            ms.setFlip(1);
        } else if (mo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            ms.setFlip(2);
        } else if (mo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            ms.setFlip(3);
        } else {
            ms.setFlip(0);
        }
    }

    /**
     * An alpha below 1 forces blending on even when the media has it disabled. The third color-key
     * argument is the transparency percentage, so alpha 0.4 gives 60.
     */
    public static void applyBlend(MediaObject mo, ImageObject ms) {
        ms.setBlendEnabled(mo.isBlendEnabled());
        if (mo.getAlpha() < 1) {
            ms.setBlendEnabled(true);
        }
        ms.setColorKey(-1, -1, (int) (100 - mo.getAlpha() * 100));
    }

    /**
     * Builds a background-music AudioObject, or throws InvalidArgumentException when the path does
     * not produce audio. Returns null after releasing the object when its timeline is inverted, so
     * callers must handle null.
     */
    public static AudioObject buildMusic(Music music) throws InvalidArgumentException {
        AudioObject audio;
        M ms = EnhanceVideoEditor.createMedia(null, music.getMusicPath(), true);
        if (ms instanceof AudioObject) {
            audio = (AudioObject) ms;
        } else {
            throw new InvalidArgumentException("Add invalid music..");
        }

        audio.setClipRange(MiscUtils.s2ms(music.getTrimStart()), MiscUtils.s2ms(music.getTrimEnd()));
        audio.setTimeline(MiscUtils.s2ms(music.getTimelineStart()), MiscUtils.s2ms(music.getTimelineEnd()));

        // An end at or before the start is rejected (e.g. 5 to 3 s), except 0 to 0, which is kept.
        if (audio.getTimelineStart() >= audio.getTimelineEnd()) {
            if (!(audio.getTimelineEnd() == audio.getTimelineStart() && audio.getTimelineStart() == 0)) {
                audio.release();
                return null;
            }
        }

        audio.setVolume(music.getMixFactor());
        audio.setSpeed(music.getSpeed());
        // Fade-in and fade-out times are converted from seconds to ms.
        audio.setFade(MiscUtils.s2ms(music.getFadeInTime()), MiscUtils.s2ms(music.getFadeOutTime()));
        audio.setChannelMode(music.getChannelSelected());
        audio.setPanMode(music.getChannelPlacement());

        // Without a music filter, no curve is set.
        if (music.getMusicFilter() != null) {
            audio.setCurve(music.getMusicFilter().ordinal(),
                    music.getMusicFilter() == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildCustomFilter(music.getPitch(), music.getEchoParam(), music.getReverbParam()) : null);
        }
        return audio;
    }


}
