/*
 * Turns a caption description into OverlayImage segments for the editor. Its relative rects and
 * corner points are multiplied by the target width and height, and its times in seconds are
 * converted with toMillis. The static createEffects handles captions driven by key frames. The
 * instance method buildEffects handles captions with an in or out CaptionAnimation and sizes
 * everything against canvasSize, so setCanvasSize has to be called first. Filter chains are
 * attached through applyFilters.
 */
package com.alvaza.utils.build;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.Placement;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.TimelineSlot;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionAnimation.CaptionAnimationType;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.IFrame;

import java.util.ArrayList;
import java.util.List;

public class CaptionEffectHandler {

    /**
     * Starts at 0 by 0, so until setCanvasSize is called the rects built by buildEffects are
     * scaled down to zero size.
     */
    private VirtualVideo.Size canvasSize = new VirtualVideo.Size(0, 0);

    /**
     * Returns null when either argument is null, which createEffects uses to spot a missing
     * corner; for example (0.5, 0.25) on a 1280 by 720 size gives (640, 180).
     */
    private static PointF scalePoint(PointF src, VirtualVideo.Size size) {
        if (src != null && size != null) {
            return new PointF(src.x * size.width, src.y * size.height);
        }
        return null;
    }

    /**
     * Builds a single static caption image. Rotation begins at the caption angle and keeps the
     * image's current end angle, the rect is the same at start and end, and the timeline and fades
     * come from the caption in milliseconds.
     */
    public static OverlayImage toImageItem(CaptionLiteObject object, VirtualVideo.Size size) {
        OverlayImage enhancedSeo = new OverlayImage(object.getPath(), object.getWidth(), object.getHeight());
        enhancedSeo.setRotateRange(object.getAngle(), enhancedSeo.getRotationEnd());
        enhancedSeo.setCaptionMode(true);
        RectF realRect = scaleRect(object.getShowRectF(), size);
        enhancedSeo.setTimeline(toMillis(object.getTimelineStart()), toMillis(object.getTimelineEnd()));
        enhancedSeo.setFade(toMillis(object.getFadeInTime()), toMillis(object.getFadeOutTime()));
        enhancedSeo.setShowRectangle(realRect, realRect);
        List<VisualFilterConfig> list = object.getFilterList();
        if (list != null && list.size() > 0) {
            applyFilters(list, enhancedSeo);
        } else {
            applyFilters(object.getFilterList(), enhancedSeo);
        }
        return enhancedSeo;
    }

    /**
     * Works on a copy so the caller's rect is never changed, and passes null straight through; for
     * example (0.1, 0.2, 0.5, 0.6) on a 1000 by 500 size becomes (100, 100, 500, 300).
     */
    private static RectF scaleRect(RectF realRect, VirtualVideo.Size size) {
        if (realRect != null) {
            realRect = new RectF(realRect);
            realRect.left *= size.width;
            realRect.right *= size.width;
            realRect.top *= size.height;
            realRect.bottom *= size.height;
        }
        return realRect;
    }

    /**
     * Builds one MOVE segment that animates from the current key frame to the next and covers the
     * time between them; createEffects chains these so each segment ends where the next one
     * begins.
     */
    private static OverlayImage buildMoveSegment(CaptionLiteObject object, AnimationObject currentAnimationObject,
                                        AnimationObject nextAnimationObject, VirtualVideo.Size size) {
        OverlayImage enhancedSeo = new OverlayImage(object.getPath(), object.getWidth(), object.getHeight());
        enhancedSeo.setCaptionMode(true);
        if (nextAnimationObject == null || nextAnimationObject.getAnimationInterpolation() == null) {
            enhancedSeo.setAnimation(VisualM.AnimationType.MOVE);
        } else {
            // The interpolator is looked up by the ordinal of the next frame's interpolation, so
            // this relies on both enums listing their values in the same order.
            enhancedSeo.setAnimation(VisualM.AnimationType.MOVE,
                    VisualM.Interpolator.valueOf(nextAnimationObject.getAnimationInterpolation().ordinal()));
        }
        RectF fromRect = scaleRect(currentAnimationObject.getRectPosition(), size);
        RectF toRect = scaleRect(nextAnimationObject.getRectPosition(), size);
        // A key frame without its own rect falls back to the caption's show rect, scaled the same
        // way.
        enhancedSeo.setShowRectangle(fromRect == null ? scaleRect(object.getShowRectF(), size) : fromRect,
                toRect == null ? scaleRect(object.getShowRectF(), size) : toRect);
        // Alpha in 0 to 1 becomes a 0 to 100 value counted from the other end: alpha 1 gives 0 and
        // alpha 0.25 gives 75.
        int fromAlpha = (int) (100 - currentAnimationObject.getAlpha() * 100);
        int toAlpha = (int) (100 - nextAnimationObject.getAlpha() * 100);
        enhancedSeo.setAlpha(fromAlpha, toAlpha, toAlpha);
        // Key frame times are relative to the caption start, so a timeline start of 2.0 with
        // atTime 0.5 makes the segment start at 2500 ms.
        int startTime = toMillis(currentAnimationObject.getAtTime() + object.getTimelineStart());
        int endTime = toMillis(nextAnimationObject.getAtTime() + object.getTimelineStart());
        enhancedSeo.setTimeline(startTime, endTime);
        // The fade-in spans the whole segment, with no fade-out.
        enhancedSeo.setFade(endTime - startTime, 0);
        enhancedSeo.setRotateRange(currentAnimationObject.getRotate(), nextAnimationObject.getRotate());
        // The next key frame's filters take precedence; when it has none, the caption's own filter
        // list is used.
        List<VisualFilterConfig> list = nextAnimationObject.getVisualFilterConfigList();
        if (list != null && list.size() > 0) {
            applyFilters(list, enhancedSeo);
        } else {
            applyFilters(object.getFilterList(), enhancedSeo);
        }

        return enhancedSeo;
    }

    /**
     * Passes true as the last argument only for the first filter, then calls finishUpdate once
     * after the whole chain is set; a null or empty list returns early, so the image is left as it
     * was and finishUpdate is not called.
     */
    private static void applyFilters(List<VisualFilterConfig> filters, OverlayImage seo) {
        if (filters == null || filters.size() <= 0) {
            return;
        }
        int s = filters.size();
        for (int i = 0; i < s; i++) {
            VisualFilterConfig f = filters.get(i);
            seo.setEffect(f.getId(), f.build(), i == 0);
        }
        seo.finishUpdate();
    }

    /**
     * There are three paths. With no key frames the result is one static image, placed by rect or by
     * four corners. If the starting frame uses a rect, the result is a chain of MOVE segments, one
     * per consecutive pair. Otherwise it is one key-frame OverlayImage built from corner slots.
     */
    public static List<OverlayImage> createEffects(CaptionLiteObject object, VirtualVideo.Size size) {
        List<OverlayImage> result = new ArrayList<>();
        AnimationObject currentAnimationObject;
        AnimationObject nextAnimationObject;
        List<AnimationObject> objectList = object.getAnimationList();
        if (objectList == null || objectList.size() <= 0) {
            OverlayImage enhancedSeo = new OverlayImage(object.getPath(), object.getWidth(), object.getHeight());
            // Start and end angle are both the caption angle, so this image does not rotate.
            enhancedSeo.setRotateRange(object.getAngle(), object.getAngle());
            enhancedSeo.setCaptionMode(true);
            enhancedSeo.setTimeline(toMillis(object.getTimelineStart()), toMillis(object.getTimelineEnd()));
            enhancedSeo.setFade(toMillis(object.getFadeInTime()), toMillis(object.getFadeOutTime()));
            applyFilters(object.getFilterList(), enhancedSeo);
            List<IFrame> frameList = object.getFrameList();
            // Frame images turn the static image into a frame animation, each frame added at its
            // own time.
            if (frameList != null && frameList.size() > 0) {
                int frameCount = frameList.size();
                IFrame frame = null;
                for (int i = 0; i < frameCount; i++) {
                    frame = frameList.get(i);
                    enhancedSeo.addFrame(frame.getAtTime(), frame.getPath());
                }
                if (frame != null) {
                    // The frame duration is the first frame's time multiplied by one more than the
                    // frame count, so a first frame at 40 with 5 frames gives 240.
                    enhancedSeo.setFrameDuration(frameList.get(0).getAtTime() * (frameCount + 1));
                }
                enhancedSeo.setFrameAnimation(true);
            }

            if (object.isShowByRectF()) {
                RectF r = scaleRect(object.getShowRectF(), size);
                enhancedSeo.setShowRectangle(r, r);
                result.add(enhancedSeo);
            } else {
                PointF lt = scalePoint(object.getLt(), size);
                PointF rt = scalePoint(object.getRt(), size);
                PointF lb = scalePoint(object.getLb(), size);
                PointF rb = scalePoint(object.getRb(), size);

                // If any corner is missing, the error is logged and the result list is returned
                // empty.
                if (lt == null || rt == null || lb == null || rb == null) {
                    Log.e("CaptionEffectHandler", "createSubtitleEffectsByAnimationObject:"
                            + "  lt:" + object.getLt()
                            + " rt:" + object.getRt()
                            + " lb:" + object.getLb()
                            + "  rb:" + object.getRb());
                } else {

                    TimelineSlot slot = new TimelineSlot(lt, rt, lb, rb);
                    enhancedSeo.setSlot(slot);
                    result.add(enhancedSeo);
                }
            }
            return result;
        }

        int effectCount;

        // A first key frame not at time 0 gets an implicit start frame at 0
        AnimationObject one = objectList.get(0);
        // effectCount is the index where the rect loop starts reading: 1 skips the frame already
        // taken as the start, while 0 makes the first listed frame the first target.
        if (one.getAtTime() == 0) {
            currentAnimationObject = one;
            effectCount = 1;
        } else {
            currentAnimationObject = new AnimationObject(0.0f);
            effectCount = 0;
        }
        // Caption length in seconds; the rect path only chains key frames whose times fall inside
        // it.
        float timelineDuration = object.getTimelineEnd() - object.getTimelineStart();
        // When the first frame is not at 0, the synthesized start frame's isShowByRectF decides
        // which path is taken.
        if (currentAnimationObject.isShowByRectF()) {
            int count = objectList.size();
            for (; effectCount < count; effectCount++) {
                nextAnimationObject = objectList.get(effectCount);
                // Only frames within (0, duration] are chained; the first frame outside that range
                // stops the loop, and every later frame is dropped.
                if (nextAnimationObject.getAtTime() > 0 && nextAnimationObject.getAtTime() <= timelineDuration) {
                    result.add(buildMoveSegment(object, currentAnimationObject, nextAnimationObject, size));
                    currentAnimationObject = nextAnimationObject;
                } else {
                    Log.e("CaptionEffectHandler", "createSubtitleEffectsByAnimationObject:"
                            + " please check CaptionLiteObject "
                            + "AnimationObject.setAtTime(float)！");
                    break;
                }
            }
            // If the chain stops before the caption end, a closing segment runs to a synthetic
            // frame at the duration that carries the caption angle and falls back to the show
            // rect. For example, a duration of 5 with the last frame at 3 adds a segment from 3 to
            // 5.
            if (currentAnimationObject.getAtTime() > 0
                    && currentAnimationObject.getAtTime() < timelineDuration) {
                nextAnimationObject = new AnimationObject(timelineDuration);
                nextAnimationObject.setRotate(object.getAngle());
                result.add(buildMoveSegment(object, currentAnimationObject, nextAnimationObject, size));
            }
            return result;
        }

        // The corner path uses the first listed frame as the start key frame even when its time is
        // not 0.
        AnimationObject startAnimationObject = objectList.get(0);
        PointF lt = scalePoint(startAnimationObject.getLt(), size);
        PointF rt = scalePoint(startAnimationObject.getRt(), size);
        PointF lb = scalePoint(startAnimationObject.getLb(), size);
        PointF rb = scalePoint(startAnimationObject.getRb(), size);
        TimelineSlot startSlot = new TimelineSlot(lt, rt, lb, rb);

        // Uses the same alpha conversion as buildMoveSegment.
        int firstAlpha = (int) (100 - startAnimationObject.getAlpha() * 100);
        OverlayImage enhancedSeo = new OverlayImage(object.getPath(), object.getWidth(), object.getHeight());
        enhancedSeo.setKeyframeMode(true);
        // The interpolation for the whole key-frame image comes from the first frame only.
        if (one == null || one.getAnimationInterpolation() == null) {
            enhancedSeo.setAnimation(VisualM.AnimationType.MOVE);
        } else {
            enhancedSeo.setAnimation(VisualM.AnimationType.MOVE,
                    VisualM.Interpolator.valueOf(one.getAnimationInterpolation().ordinal()));
        }
        // Key frame times here are not offset by the timeline start, unlike the segment times in
        // buildMoveSegment.
        enhancedSeo.addKeyframe(startSlot, toMillis(startAnimationObject.getAtTime()), firstAlpha);

        timelineDuration = object.getTimelineEnd() - object.getTimelineStart();
        int count = objectList.size();
        for (int index = 1; index < count; index++) {
            AnimationObject animationObject = objectList.get(index);
            lt = scalePoint(animationObject.getLt(), size);
            rt = scalePoint(animationObject.getRt(), size);
            lb = scalePoint(animationObject.getLb(), size);
            rb = scalePoint(animationObject.getRb(), size);

            TimelineSlot slot = new TimelineSlot(lt, rt, lb, rb);
            int alpha = (int) (100 - animationObject.getAlpha() * 100);
            // Frames past the duration are logged and skipped, but the loop goes on with later
            // frames, unlike the rect path, which stops.
            if (animationObject.getAtTime() <= timelineDuration) {
                enhancedSeo.addKeyframe(slot, toMillis(animationObject.getAtTime()), alpha);
            } else {
                Log.e("CaptionEffectHandler", "createSEO: time error： atTime:" + animationObject.getAtTime() + " subline:" + timelineDuration);
            }
        }
        enhancedSeo.setTimeline(toMillis(object.getTimelineStart()), toMillis(object.getTimelineEnd()));
        enhancedSeo.setRepeat(0);

        applyFilters(object.getFilterList(), enhancedSeo);
        result.add(enhancedSeo);

        return result;
    }

    /**
     * Copies the width and height into the handler's own size object rather than keeping the
     * passed one.
     */
    public void setCanvasSize(VirtualVideo.Size size) {
        canvasSize.set(size.width, size.height);
    }

    /**
     * Centers a rect of the same size at a position given as fractions of the canvas; a 200 by 100
     * rect at (0.5, 0.5) on a 1000 by 800 canvas gives (400, 350, 600, 450). A null position
     * returns a copy of the source.
     */
    private RectF placeRect(RectF source, PointF position) {
        if (position != null) {
            float sw = source.width();
            float sh = source.height();

            float cx = canvasSize.width * position.x;
            float cy = canvasSize.height * position.y;

            float left = cx - sw / 2;
            float top = cy - sh / 2;
            float right = cx + sw / 2;
            float bottom = cy + sh / 2;

            return new RectF(left, top, right, bottom);
        } else {
            return new RectF(source);
        }
    }

    /**
     * Scales the rect about its center; the negated test also sends NaN and negative scales to an
     * unscaled copy. For example, (0, 0, 100, 50) at scale 0.5 becomes (25, 12.5, 75, 37.5).
     */
    private RectF scaleRectAround(RectF rectF, float scale) {
        if (!(scale >= 0)) {
            return new RectF(rectF);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, rectF.centerX(), rectF.centerY());

        RectF dst = new RectF();
        matrix.mapRect(dst, rectF);
        float width = dst.width();
        float height = dst.height();

        // Keep a minimum size of 1.6 on both sides
        if (width < 1.6F || height < 1.6F) {
            // The enlarged rect grows from its left and top, so it is no longer centered; a scale
            // of 0 gives a 1.6 square whose corner sits at the old center.
            dst.set(dst.left, dst.top,
                    dst.left + Math.max(1.6F, width),
                    dst.top + Math.max(1.6F, height));
        }
        return dst;
    }

    /**
     * Returns an empty list when the caption has zero or negative length; otherwise every rect is
     * scaled against canvasSize.
     */
    public ArrayList<OverlayImage> buildEffects(CaptionLiteObject object) {
        ArrayList<OverlayImage> list = new ArrayList<>();
        float duration = object.getTimelineEnd() - object.getTimelineStart();
        if (duration <= 0) {
            return list;
        }

        OverlayImage enhancedSeo = newBaseSeo(object);
        List<VisualFilterConfig> list1 = object.getFilterList();
        if (list1 != null && list1.size() > 0) {
            applyFilters(list1, enhancedSeo);
        } else {
            applyFilters(object.getFilterList(), enhancedSeo);
        }

        RectF realRect = scaleRect(object.getShowRectF(), canvasSize);
        CaptionAnimation anim = object.getCaptionAnimation();
        // With an animation, addAnimationSegments fills the list; without one, the list gets the
        // single static image built above.
        if (anim != null) {
            addAnimationSegments(object, realRect, anim, list);
        } else {
            enhancedSeo.setTimeline(toMillis(object.getTimelineStart()), toMillis(object.getTimelineEnd()));
            enhancedSeo.setFade(toMillis(object.getFadeInTime()), toMillis(object.getFadeOutTime()));
            enhancedSeo.setShowRectangle(realRect, realRect);
            list.add(enhancedSeo);
        }
        return list;
    }

    /**
     * Splits the caption into up to three consecutive segments: an in animation, a static middle,
     * and an out animation that ends at the timeline end. Durations stay in seconds until they
     * pass through toMillis.
     */
    private void addAnimationSegments(CaptionLiteObject object,
                                      RectF realRect, CaptionAnimation anim,
                                      ArrayList<OverlayImage> list) {
        float abstractDuration = object.getTimelineEnd() - object.getTimelineStart();
        float fadeIn;
        float fadeOut;
        // Fade animations take their lengths from the fade values, while the other types use the
        // in and out durations.
        if (anim.getAnimationType()== CaptionAnimationType.MO_ANIMATION_TYPE_FADE){
            fadeIn=anim.getFadeIn();
            fadeOut=anim.getFadeOut();
        }else{
            fadeIn = anim.getInDuration();
            fadeOut = anim.getOutDuration();
        }
        // Because of the added 2, shrinking starts once the in and out parts plus 2 reach the
        // caption length.
        float etl = fadeIn + fadeOut + 2;

        // Shrink in/out durations proportionally when they do not fit the caption
        if (etl >= abstractDuration) {
            // For example, a 3 second caption with 1 second in and out gives etl 4, so each part
            // becomes 0.75, which leaves 1.5 seconds for the middle.
            fadeIn = fadeIn * abstractDuration / etl;
            fadeOut = abstractDuration * fadeOut / etl;
        }

        int segStart = toMillis(object.getTimelineStart());
        // The in segment is added only when it has length and a type; the middle then starts where
        // it ends.
        if (fadeIn > 0 && anim.getAnimationType() != null) {
            int segEnd = segStart + toMillis(fadeIn);
            list.add(buildAnimationSegment(object, anim, anim.getAnimationType(),
                    true, realRect, segStart, segEnd));
            segStart = segEnd;
        }

        OverlayImage base = newBaseSeo(object);

        // The middle stops fadeOut seconds early only when there is an out animation, leaving room
        // for that segment.
        if (anim.getAnimationTypeOut() != null) {
            base.setTimeline(segStart, toMillis(object.getTimelineEnd() - fadeOut));
        } else {
            base.setTimeline(segStart, toMillis(object.getTimelineEnd()));
        }
        // The middle has no fade of its own, so fades appear only in the animated segments.
        base.setFade(0, 0);
        base.setShowRectangle(realRect, realRect);
        list.add(base);

        if (fadeOut > 0 && anim.getAnimationTypeOut() != null) {
            // The out segment is aligned so that it ends exactly at the caption end.
            int segEnd = toMillis(object.getTimelineEnd());
            int segStart2 = segEnd - toMillis(fadeOut);
            list.add(buildAnimationSegment(object, anim, anim.getAnimationTypeOut(),
                    false, realRect, segStart2, segEnd));
        }
    }

    /**
     * Common starting point for each segment: caption mode, the caption angle, and a MOVE
     * animation that buildAnimationSegment replaces for EXPAND.
     */
    private OverlayImage newBaseSeo(CaptionLiteObject object) {
        OverlayImage base = new OverlayImage(object.getPath(), object.getWidth(), object.getHeight());
        base.setCaptionMode(true);
        base.setShowAngle(object.getAngle());
        base.setAnimation(VisualM.AnimationType.MOVE);//default
        return base;
    }

    /**
     * Builds one in or out segment between segStart and segEnd in milliseconds; isIn decides
     * whether the animated rect is where the movement starts or where it ends.
     */
    private OverlayImage buildAnimationSegment(CaptionLiteObject object, CaptionAnimation anim,
                                      CaptionAnimationType caType,
                                      boolean isIn, RectF realRect,
                                      int segStart, int segEnd) {
        OverlayImage part = newBaseSeo(object);
        if (isIn) {
            // The fade is capped at the segment length and takes the animation's fade value
            // whatever the animation type.
            part.setFade(Math.min(segEnd - segStart, toMillis(anim.getFadeIn())), 0);
        } else {
            part.setFade(0, Math.min(segEnd - segStart, toMillis(anim.getFadeOut())));
        }
        part.setTimeline(segStart, segEnd);
        if (caType== CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {
            if (isIn) {
                // Zoom in runs from the scaled rect to the full rect; zoom out runs the other way.
                part.setShowRectangle(scaleRectAround(realRect, anim.getZoomIn()), realRect);
            } else {
                part.setShowRectangle(realRect, scaleRectAround(realRect, anim.getZoomOut()));
            }
        } else if (caType == CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {
            if (isIn) {
                PointF start = anim.getPushStartPointF();
                // With no push point, the rect's own center as a canvas fraction is used, so
                // placeRect returns the same rect and the segment does not move.
                RectF startRect = placeRect(realRect, start == null ? new PointF(realRect.centerX() / canvasSize.width, realRect.centerY() / canvasSize.height) : start);
                part.setShowRectangle(startRect, realRect);
            } else {
                PointF end = anim.getPushEndPointF();
                RectF endRect = placeRect(realRect, end == null ? new PointF(realRect.centerX() / canvasSize.width, realRect.centerY() / canvasSize.height) : end);
                part.setShowRectangle(realRect, endRect);
            }
        } else if (caType == CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {
            // EXPAND anchors on the left edge; the flag is false for the in segment and true for
            // the out segment, and the clip rect is the caption's rect.
            Placement.EdgePlacement placement = new Placement.EdgePlacement(Placement.Edge.LEFT, !isIn);
            part.setAnimation(VisualM.AnimationType.EXPAND, placement);
            part.setClipRect(realRect);
        } else if (caType == CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {
            part.setShowRectangle(realRect, realRect);
        } else {
            part.setShowRectangle(realRect, realRect);//default
        }
        return part;
    }

    /**
     * Truncates toward zero, so 2.0009 seconds becomes 2000 ms.
     */
    private static int toMillis(float fTime) {
        return (int) (fTime * 1000);
    }

}
