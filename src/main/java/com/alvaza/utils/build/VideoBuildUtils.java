/*
 * Converts the SDK's public models into the internal editor objects that EnhanceVideoEditor and
 * ModelFilter play or export. These models are animated media, scenes with transitions, captions,
 * music filter settings, a watermark and a trailer; the editor objects are ImageObject,
 * TransitionM, OverlayImage, BlendVisualM and AnimationEffects. Rectangles held as fractions of
 * the output are mapped to pixels by toPixelRect against the output bounds, and times held in
 * seconds are converted to milliseconds. buildTransitions pulls each later visual earlier by the
 * transition time already used, so neighbouring scenes overlap. totalDuration computes the same
 * overlap-reduced length, and addWatermark uses it as the earliest end of the watermark.
 */
package com.alvaza.utils.build;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.ModelFilter;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.TransitionM;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.transition.TCustomShader;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectType;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.EffectItem;
import com.alvaza.utils.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @hide
 */
public class VideoBuildUtils {
    /**
     * Fills io with one animated segment of mo running from startAnim to endAnim: pixel display
     * and source rectangles, crop rectangles, rotation, move animation, clip and timeline ranges,
     * filters, alpha, blending and mask; io is then bound to mo. startAnim and endAnim are
     * dereferenced directly, so both must be non-null.
     */
    public static void buildMediaAnimation(boolean isExport, ImageObject io, MediaObject mo, AnimationObject startAnim, AnimationObject endAnim, Rect newBounds) {
        // Only for preview: the expanded bounds are recorded on the internal object as its scene
        // rect.
        if (!isExport) { // media's bounds 扩展拉伸范围
            mo.getInternalObj().setSceneRect(newBounds);
        }

        if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE && mo.isClearImageDefaultAnimation())
            io.setAnimation(VisualM.AnimationType.STATIC);

        RectF tmp;
        // The target rectangle comes from endAnim when it has a non-empty position, otherwise from
        // the media's own show rect; both are fractions of newBounds.
        if (endAnim != null && endAnim.getRectPosition() != null && !endAnim.getRectPosition().isEmpty()) {
            tmp = endAnim.getRectPosition();
        } else {
            tmp = mo.getShowRectF();
        }

        RectF showRectF = null;
        boolean bShowRectVisible = false;
        // showRectF stays null when neither rect is set. Example: tmp (0.5, 0, 1, 0.5) on bounds
        // (0, 0, 1280, 720) gives (640, 0, 1280, 360).
        if (tmp != null && !tmp.isEmpty()) {
            showRectF = toPixelRect(tmp, newBounds);
            bShowRectVisible = true;
        }
        Rect clipRect = null;

        Log.e("VirtualVideoBuildUtils", "buildMediaByAnim:xxxx tmp: " + tmp + "showRectF:" + showRectF + " tmp:" + tmp + " mo.getClipRectF():" + mo.getClipRectF() + "bShowRectVisible:" + bShowRectVisible);
        // The fit mode picks the setOther code: 0 for keep or ignore aspect ratio, 2 for any other
        // mode.
        if (bShowRectVisible) {
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                io.setOther(0);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                io.setOther(0);
            } else {
                io.setOther(2);
            }
        }
        // With no crop on endAnim, the crop is taken from the media's clip rect or derived from
        // the fit mode.
        if (endAnim.getClipRect() == null || endAnim.getClipRect().isEmpty()) { // 如果没裁剪
            if (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty()) {
                if (!bShowRectVisible) {
                    io.setOther(1);
                }
                // The media's clip rect is converted by toRect, which truncates the position to
                // whole pixels.
                clipRect = toRect(mo.getClipRectF());
            } else if (bShowRectVisible) {
                int clipW = mo.getWidthInternal();
                int clipH = mo.getHeightInternal();
                Log.e("VirtualVideoBuildUtils", "buildMediaByAnim: " + mo.getAspectRatioFitMode());
                // Expanding mode passes the source size and the display aspect (show width divided
                // by show height) to MediaObject2.fitRect, which fills clipRect.
                if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    clipRect = new Rect();
                    MediaObject2.fitRect(clipW, clipH, showRectF.width()/showRectF.height(), clipRect);
                } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    // Keep-aspect mode keeps the whole source and shrinks the display rect to a
                    // centred box. Example: show 1280x360 at left 0, source 1920x1080 (aspect
                    // 1.7778): fitInside gives width round(360*1.7778)=640 and left 320, so
                    // showRectF becomes 320..960 horizontally.
                    RectF showRectFrm = new RectF();
                    fitInside(showRectF.width(), showRectF.height(), clipW / (clipH + .0f), showRectFrm);
                    showRectF = new RectF(showRectF.left + showRectFrm.left, showRectF.top + showRectFrm.top, showRectF.left + showRectFrm.right, showRectF.top + showRectFrm.bottom);
                    clipRect = new Rect(0, 0, clipW, clipH);
                } else {
                    clipRect = new Rect(0, 0, mo.getWidth(), mo.getHeight());
                }
            }
        }

        // The start rectangle is startAnim's position, falling back to the media's show rect; it
        // is null when both are missing or empty.
        RectF srcRectRect = null;
        if (startAnim.getRectPosition() != null)
            srcRectRect = toPixelRect(startAnim.getRectPosition(), newBounds);
        if (srcRectRect == null)// 强制启用
            srcRectRect = toPixelRect(mo.getShowRectF(), newBounds);

        Log.e("VirtualVideoBuildUtils", "buildMediaByAnim: srcRect:" + srcRectRect + " showRectF:" + showRectF + ">" + clipRect);

        // Source and target rects drive the move animation; when no start rect exists, the
        // fallback passes showRectF as both, so nothing moves.
        if (srcRectRect != null)
            io.setRects(srcRectRect, showRectF);
        else {
            if (mo.getShowRectF() != null && !mo.getShowRectF().isEmpty()) {
                srcRectRect = toPixelRect(mo.getShowRectF(), newBounds);
            }

            if (srcRectRect != null && !srcRectRect.isEmpty()) {
                io.setRects(srcRectRect, showRectF);
            } else
                io.setRects(showRectF, showRectF);
        }

        // The crop at the start and at the end each use the animation's own clip when clipIsValid,
        // otherwise a copy of clipRect.
        Rect subrect = null;
        if (startAnim.clipIsValid())
            subrect = toRect(new RectF(startAnim.getClipRect()));
        else
            subrect = new Rect(clipRect);

        Rect newsubrect = null;
        if (endAnim.clipIsValid())
            newsubrect = toRect(new RectF(endAnim.getClipRect()));
        else
            newsubrect = new Rect(clipRect);

        Log.e("VirtualVideoBuildUtils", "buildMediaByAnim: " + subrect + "  >" + newsubrect + "   " + clipRect);

        io.storeRects(subrect, newsubrect);
        io.setRotation(mo.getAngleInternal()); // 旋转~~
        io.setShowAngle(mo.getShowAngle());
        io.setOther(0);

        // The interpolator is mapped by ordinal, so the order of AnimationObject's interpolation
        // enum must match VisualM.Interpolator.
        if (endAnim.getAnimationInterpolation() != null) {
            io.setAnimation(VisualM.AnimationType.MOVE, VisualM.Interpolator.valueOf(endAnim.getAnimationInterpolation().ordinal()));
        } else {
            io.setAnimation(VisualM.AnimationType.MOVE);
        }
        // The intrinsic duration is in seconds; it is truncated to milliseconds and only set when
        // positive.
        if (mo.getIntrinsicDuration() > 0) { // 设置动画时长
            io.setDuration((int) (mo.getIntrinsicDuration() * 1000));
        }
        // Animation times are scaled by the playback speed before being added to the trim start.
        // Example: trimStart 1 s, start at 2 s, end at 4 s, speed 1.5 gives a source clip from 4 s
        // to 7 s.
        float startAtTime = startAnim.getAtTime() * mo.getSpeed();
        float endAtTime=0;
        if(endAnim!=null)
            endAtTime=endAnim.getAtTime() * mo.getSpeed();

        io.setClipRange(MiscUtils.s2ms(mo.getTrimStart() + startAtTime), MiscUtils.s2ms(mo.getTrimStart() + endAtTime));

        // A zero-length clip with a positive start is widened by moving the start back by 1; a
        // start of 0 is left alone so it never goes negative.
        if (io.getClipEnd() == io.getClipStart() && io.getClipStart() > 0) {
            io.setClipRange(io.getClipStart() - 1, io.getClipEnd());
        }
        // Flip codes are 1 for horizontal, 2 for vertical and 0 for none.
        if (mo.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            io.setFlip(1);
        } else if (mo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            io.setFlip(2);
        } else {
            io.setFlip(0);
        }

        // The timeline is timelineFrom plus the same speed-scaled animation times used for the
        // clip range.
        if (mo.getTimelineTo() != 0) {
            io.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + startAtTime),
                    MiscUtils.s2ms(mo.getTimelineFrom() + endAtTime));
        } else {
            io.setTimeline(MiscUtils.s2ms(mo.getTimelineFrom() + startAtTime),
                    MiscUtils.s2ms(mo.getTimelineFrom() + endAtTime));
        }

        // Filters on endAnim take the place of the media's own filter list; the third argument is
        // true only for the first filter of whichever list is used.
        List<VisualFilterConfig> filters = endAnim.getVisualFilterConfigList();
        if (filters != null && filters.size() > 0) {
            int s = filters.size();
            for (int h = 0; h < s; h++) {
                VisualFilterConfig vfc = filters.get(h);
                io.setEffect(vfc.getId(), vfc.build(), h == 0);
            }
        } else { // 在MediaObject上面
            List<VisualFilterConfig> configs = mo.getFilterList();
            for (int h = 0; configs != null && h < configs.size(); h++) {
                io.setEffect(configs.get(h).getId(), configs.get(h).build(), h == 0);
            }
        }

        io.finishUpdate();
        // With an anchor point on endAnim, the rotation from start to end turns about that point
        // instead of going through setRotateRange.
        if (endAnim.getAnchorPoint() == null) {
            io.setRotateRange(startAnim.getRotate(), endAnim.getRotate());
        } else { // 锚点支持
            io.setAnchoredRotation(startAnim.getRotate(), endAnim.getRotate(), endAnim.getAnchorPoint());
        }
        // The output aspect ratio is passed when binding; the +.0f forces float division, so
        // 1280x720 gives 1.7778 rather than 1.
        mo.addBindedImageObjectInternal(io, newBounds.width() / (newBounds.height() + .0f)); // 开始绑定
        // Alpha is turned into a 0..100 value where 0 is fully opaque: alpha 1 gives 0 and alpha
        // 0.25 gives 75, truncated by the int cast. The end value is passed twice.
        int startAlpha = (int) (100 - 100 * startAnim.getAlpha());
        int endAlpha = (int) (100 - 100 * endAnim.getAlpha());
        io.setAlpha(startAlpha, endAlpha, endAlpha);

        io.setBlendEnabled(mo.isBlendEnabled());
        // io is marked opaque only when the source blend factor is GL_ONE.
        io.setOpaque(mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);
        // A mask is applied only when its file exists on disk.
        if (mo.getMaskObject() != null && FileUtils.isExist(mo.getMaskObject().getMediaPath())) {
            io.setMask(mo.getMaskObject().getMediaPath(), 1, 255, null);
        }
    }

    /**
     * Truncates left and top to ints, then builds right and bottom from the truncated width and
     * height passed through MiscUtils.alignValue with 2, not from rectf.right or rectf.bottom.
     */
    static Rect toRect(RectF rectf) {
        Rect rect = new Rect();
        rect.left = (int) rectf.left;
        rect.top = (int) rectf.top;
        rect.right = rect.left + MiscUtils.alignValue((int) rectf.width(), 2);
        rect.bottom = rect.top + MiscUtils.alignValue((int) rectf.height(), 2);

        return rect;
    }

    /**
     * Writes to out the largest box of the given aspect that fits centred inside clipW x clipH.
     * Example: 1000x1000 with aspect 2 gives w=2000, which is too wide, so the box is full width
     * with h=500, top 250 and bottom 750.
     */
    public synchronized static void fitInside(float clipW, float clipH, float aspect, RectF out) {
        float w = Math.round(clipH * aspect);
        if (clipW >= w) {
            out.left = (clipW - w) / 2;
            out.right = out.left + w;
            out.top = 0;
            out.bottom = clipH;
        } else {
            out.left = 0;
            out.right = clipW;
            float h = (int) (clipW / aspect);
            out.top = (clipH - h) / 2;
            out.bottom = out.top + h;
        }
    }

    /**
     * Scales a rect given in fractions to pixels inside videoSize, offset by its left and top; a
     * null videoSize leaves the values unscaled. Example: (0.25, 0.25, 0.75, 0.75) on (0, 0, 1280,
     * 720) gives (320, 180, 960, 540). Null or empty input returns null.
     */
    public static RectF toPixelRect(RectF anScaleRectF, Rect videoSize) {
        RectF newRect = null;
        if (anScaleRectF != null && !anScaleRectF.isEmpty()) {
            newRect = new RectF(anScaleRectF);
            if (videoSize != null) {
                int outWidth = videoSize.width();
                int outHeight = videoSize.height();
                newRect.set(videoSize.left + newRect.left * outWidth,
                        videoSize.top + newRect.top * outHeight,
                        videoSize.left + outWidth * newRect.right,
                        videoSize.top + outHeight * newRect.bottom);
            }

            float w = newRect.width(), h = newRect.height();
            // A width or height under 1.6 is grown to 1.6, keeping left and top in place.
            if (w < 1.6f || h < 1.6f) {
                // 保证最小宽高
                newRect.set(newRect.left, newRect.top, newRect.left + Math.max(1.6f, w), newRect.top + Math.max(1.6f, h));
            }
        }
        return newRect;
    }

    /**
     * build video effect
     * 
     * @hide
     */
    public static List<AnimationEffects> buildAnimationEffects(List<EffectItem> effects) {
        // Filters the items, then expands each through AnimationEffectFactory; the result is
        // empty, not null, when effects is null or empty.
        List<AnimationEffects> aes = new ArrayList<AnimationEffects>();
        if (effects != null && effects.size() > 0) {
            // 需要过滤下~~
            List<EffectItem> efList = new ArrayList<EffectItem>();

            for (EffectItem effectItem : effects) {

                EffectType type = effectItem.getEffectType();
                // Items without an id (-1) are kept only if their type lies between TREMBLE and
                // SPOTLIGHT in enum order; items with an id are kept whatever their type. An item
                // with a null type and id -1 is dropped.
                if (type != null && -1 == effectItem.getEffectId()) {
                    if (type.ordinal() >= EffectType.TREMBLE.ordinal() &&
                            type.ordinal() <= EffectType.SPOTLIGHT.ordinal())
                        efList.add(effectItem);
                } else {
                    if (effectItem.getEffectId() != -1)
                        efList.add(effectItem);
                }
            }
            for (EffectItem effectItem : efList) {
                // The factory may return null for an item, which adds nothing.
                List<AnimationEffects> list = AnimationEffectFactory
                        .create(effectItem);
                if (list != null) {
                    aes.addAll(list);
                }
            }
        }
        return aes;
    }

    /**
     * build video transitions
     * 
     * @hide
     */
    public static List<TransitionM> buildTransitions(List<Scene> scenes,
            List<VisualM> visuals) {

        // Walks scenes and visuals by index, pairing visual i with visual i+1. offset is the total
        // transition time used so far and is subtracted from each visual's timeline. Example:
        // scenes of 0-5 s and 5-10 s with a 1 s fade between them move the second visual to 4-9 s
        // on the next pass, overlapping by 1 s.
        List<TransitionM> transitions = new ArrayList<TransitionM>();
        int offset = 0;
        for (int i = 0; i < scenes.size(); i++) {
            try {
                // Stops early, returning what was built, when there are fewer visuals than scenes.
                if (i >= visuals.size())
                    return transitions;
                VisualM visual = visuals.get(i);
                visual.setTimeline(visual.getTimelineStart() - offset,
                        visual.getTimelineEnd() - offset);

                // Every visual that is reached is made adjustable, even one with no transition.
                visual.setAdjustable(true);
                Transition transition = scenes.get(i).getTransition();
                if (transition == null)
                    continue;
                // A transition on the last scene has no following visual and is ignored.
                if (i + 1 >= scenes.size())
                    continue;
                if (i + 1 >= visuals.size())
                    continue;
                VisualM next = visuals.get(i + 1);
                // A scene's group has no clip range: its length is its timeline.
                if (visual.getTimelineEnd() - visual.getTimelineStart() < SceneBuilder.MIN_DURATION
                        || next.getTimelineEnd() - next.getTimelineStart() < SceneBuilder.MIN_DURATION)
                    continue;
                TransitionM transition2 = buildTransition(visual, next,
                        transition);
                if (transition2 != null) {
                    // Blink-to-black and blink-to-white transitions are still added but do not
                    // move later scenes, so those scenes do not overlap.
                    if (transition.getType() != TransitionType.TRANSITION_BLINK_BLACK
                            && transition.getType() != TransitionType.TRANSITION_BLINK_WHITE) {
                        // 黑屏和白屏转场不计算偏移时长
                        offset += MiscUtils.s2ms(transition.getDuration());
                    }
                    transitions.add(transition2);
                }
            } catch (Exception e) {
                // A failure on one scene is printed and the loop goes on with the offset unchanged
                // for that scene.
                e.printStackTrace();
            }
        }

        return transitions;
    }

    private static TransitionM buildTransition(VisualM visual, VisualM next,
            Transition transition) {
        // The duration in seconds is truncated to whole milliseconds.
        int duration = (int) (transition.getDuration() * 1000);
        // A filter id selects a custom shader transition, which needs both visuals to be MGroup
        // instances; otherwise EffectUtils builds a standard one. Either result is stored on the
        // model's internal object, and a null result is not stored.
        if (transition.getFilterId() != -1) {
            VisualM.EffectParams params = EffectUtils
                    .toEffectParams(transition.getParameter());
            TCustomShader t = new TCustomShader((MGroup) visual, (MGroup) next,
                    transition.getFilterId(), params, duration);
            transition.getInternalObj().setTransitionObject(t);
            return t;
        } else {
            TransitionM t2 = EffectUtils.createTransition(transition, visual,
                    next, duration);
            if (t2 != null) {
                transition.getInternalObj().setTransitionObject(t2);
                return t2;
            } else {
                return null;
            }
        }
    }

    /**
     * build caption
     * 
     * @hide
     */
    public static List<OverlayImage> buildCaptionSeos(List<CaptionLiteObject> list,
            VirtualVideo.Size videoSize, CaptionEffectHandler captionEffectHandler, List<CaptionObject> allCaptionObj) {
        // Makes overlays in two passes: first each loose lite caption with a non-empty path, then
        // every lite caption inside each CaptionObject. The returned list joins both passes in
        // that order.
        List<OverlayImage> seo = new ArrayList<OverlayImage>();
        for (CaptionLiteObject captionObject : list) {
            if (!TextUtils.isEmpty(captionObject.getPath())) {
                List<OverlayImage> seos = CaptionEffectHandler.createEffects(
                        captionObject, videoSize);
                captionObject.bindInternalObject(seos);
                seo.addAll(seos);
            }
        }

        // The canvas size is set before the second pass because its buildEffects calls go through
        // this handler instance.
        captionEffectHandler.setCanvasSize(videoSize);
        for (int j = 0; j < allCaptionObj.size(); j++) {
            CaptionObject co = allCaptionObj.get(j);
            HashMap<String, List<OverlayImage>> map = new HashMap<String, List<OverlayImage>>();
            for (CaptionLiteObject captionObject : co.getList()) {
                List<OverlayImage> seos = null;
                if (captionObject.isAnimTypeByAnimationList()) {
                    seos = CaptionEffectHandler.createEffects(
                            captionObject, videoSize);
                } else {
                    seos = captionEffectHandler
                            .buildEffects(captionObject);
                }
                seo.addAll(seos);
                // Overlays are keyed by path, so two lite captions with the same path keep only
                // the later list in the map, though both remain in the returned list.
                map.put(captionObject.getPath(), seos);
            }
            co.bindInternalObject(map);
            allCaptionObj.set(j, co);
        }
        return seo;
    }

    public static List<BlendVisualM> buildCaptionBlends(List<CaptionLiteObject> list,
            VirtualVideo.Size videoSize) {
        // Puts the overlays of every caption that has filters into one group and wraps it in a
        // single BlendVisualM. The picture frame is the first filter of the last such caption,
        // since vfc is overwritten on each pass. An empty list returns an empty result.
        List<BlendVisualM> blendObject = new ArrayList<BlendVisualM>();
        if (list.size() > 0) {
            MGroup all = new MGroup().setLocked(false);
            VisualFilterConfig vfc = null;
            for (CaptionLiteObject captionObject : list) {
                if (captionObject.getFilterList() != null && captionObject.getFilterList().size() > 0) {
                    vfc = captionObject.getFilterList().get(0);
                    all.addVisuals(CaptionEffectHandler.createEffects(
                            captionObject, videoSize));
                }
            }
            if (vfc != null && all.childCount() > 0) {
                BlendVisualM blend = new BlendVisualM(
                        4, all);
                blend.setPictureFrame(vfc.getId(),
                        vfc.build());
                blendObject.add(blend);
            }
        }
        return blendObject;
    }

    public static void applyMusicFilter(List<VideoObject> vos,
            List<AudioObject> aos, String theme, MusicFilterType filterType,
            float intensity, MusicFilterType.MusicReverbOption[] roptions,
            MusicFilterType.MusicReverbOption[] echooptions) {
        // Does nothing for an empty theme; a null filter type falls back to normal.
        if (TextUtils.isEmpty(theme)) {
            return;
        }
        if (filterType == null) {    // 背景音效默认Normal
            filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        // A custom filter object is built only for the custom type with a real (non-NaN)
        // intensity; otherwise null is passed.
        boolean bUse = filterType == MusicFilterType.MUSIC_FILTER_CUSTOM && !Float.isNaN(intensity);
        for (int i = 0; i < vos.size(); i++) {
            VideoObject vo = vos.get(i);
            // Only video and audio objects whose tag equals the theme are changed, each receiving
            // the filter type's ordinal; buildCustomFilter is called once for each match.
            if (theme.equals(vo.getTag())) {
                vo.setAudioIndex(filterType.ordinal(),
                        bUse ? MediaObjectBuilder.buildCustomFilter(intensity, echooptions, roptions) : null);
            }
        }

        for (int i = 0; i < aos.size(); i++) {
            AudioObject ao = aos.get(i);
            if (theme.equals(ao.getTag())) {
                ao.setCurve(filterType.ordinal(),
                        bUse ? MediaObjectBuilder
                                .buildCustomFilter(intensity, echooptions,
                                        roptions)
                                : null);
            }
        }
    }

    /**
     * Sums the scene durations minus the overlap of each transition into the next scene. Example:
     * three 5 s scenes with a 1 s fade after the first and none after the second give 4 + 5 + 5 =
     * 14 s.
     */
    public static float totalDuration(List<Scene> scenes) {
        float duration = 0;
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            float t = 0;
            if (i < scenes.size() - 1) {
                Transition transition = scene.getTransition();
                Scene next = scenes.get(i + 1);
                // No overlap when either neighbouring scene is under 0.05 s; blink and null
                // transitions also add none, and the last scene's transition is never counted.
                if (scene.getDuration() < 0.05f
                        || next.getDuration() < 0.05f)
                    t = 0;
                else if (transition != null) {
                    if (transition.getType() == TransitionType.TRANSITION_BLINK_WHITE
                            || transition.getType() == TransitionType.TRANSITION_BLINK_BLACK
                            || transition.getType() == TransitionType.TRANSITION_NULL) {
                        t = 0;
                    } else {
                        t = transition.getDuration();
                    }
                }
            }
            // 减去转场的时长
            duration += scene.getDuration() - t;
        }
        return duration;
    }

    /**
     * save frame
     */
    public static boolean saveFrame(String inputFile, String outputFile,
            float timeSecond, int w, int h) {
        // Returns false at once for a null or empty input or output path.
        if (inputFile == null || inputFile.isEmpty() || outputFile == null
                || outputFile.isEmpty()) {
            return false;
        }
        // A non-positive width or height is replaced by the dimensions probed from the input file.
        if (w <= 0 || h <= 0) {
            VideoConfig2 config = new VideoConfig2();
            EnhanceVideoEditor.probeMedia(inputFile, config, null);
            w = config.getWidth();
            h = config.getHeight();
        }
        // A negative time falls back to 0.1 s.
        if (timeSecond < 0) {
            timeSecond = 0.1f;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The snapshot time is truncated to milliseconds; saving is tried only when the snapshot
        // succeeds.
        boolean ret = EnhanceVideoEditor.getSnapshot(inputFile, bitmap,
                (int) (timeSecond * 1000), false);
        if (ret) {
            try {
                // The flag passed is true only for a lowercase "png" extension, and 80 is passed
                // as the quality. Any save error makes the method return false.
                BitmapUtils.saveBitmapToFile(bitmap,
                        "png".equals(getExtension(outputFile)), 80, outputFile);
            } catch (IOException e) {
                ret = false;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    private static String getExtension(String path) {
        // Returns the text after the last dot, or an empty string when the path has none.
        int pos = path.lastIndexOf(".");
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return "";
    }

    public static void addWatermark(Watermark watermark,
            EnhanceVideoEditor editor, VirtualVideo.Size size, List<Scene> scenes) {
        // Adds a watermark overlay only when its path is non-empty and the file exists; otherwise
        // the editor is left unchanged.
        if (watermark.getPath() != null && !TextUtils.isEmpty(watermark.getPath())
                && FileUtils.isExist(EnhanceVideoEditor.getAppContext(),
                watermark.getPath())) {
            VideoConfig2 config = new VideoConfig2();
            String path = watermark.getPath();
            int width = 0;
            int height = 0;
            if (path.startsWith("asset")) {
                path = path.replaceFirst("assets://", "").replaceFirst("asset://", "");
                try (InputStream in = EnhanceVideoEditor.getAppContext().getAssets().open(path)) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp != null) {
                        width = bmp.getWidth();
                        height = bmp.getHeight();
                        bmp.recycle();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                EnhanceVideoEditor.probeMedia(watermark.getPath(), config, null, true);
                width = config.getWidth();
                height = config.getHeight();
            }
            RectF rect = watermark.getShowRect();
            OverlayImage seo = new OverlayImage(
                    watermark.getPath(), width, height);
            seo.setBlendEnabled(true);
            // The overlay is treated as opaque unless its path ends in .gif, ignoring case.
            seo.setOpaque(!watermark.getPath().toLowerCase().endsWith(".gif"));
            seo.setStillFrame(true);
            Rect clipRect = new Rect();

            // Gravity mode places a box of the image's size in the output using the gravity and
            // the x and y adjustments.
            if (watermark.isGravityMode()) {
                Rect max = new Rect(0, 0, size.width, size.height);
                Gravity.apply(watermark.getGravity(), width, height, max,
                        watermark.getXAdj(), watermark.getYAdj(), clipRect);
                seo.setOther(0);
            } else if (watermark.isUseLayoutRect()) {
                int x = 0;
                int y = 0;
                float bitmapRatio = (float) width / height;
                if (rect != null) {
                    x = (int) (size.width * rect.left);
                    y = (int) (size.height * rect.top);
                    if (rect.width() == 0) {
                        height = (int) (size.height * rect.height());
                        width = (int) (height * bitmapRatio);
                        x = (int) ((size.width - width) * rect.left);
                    } else if (rect.height() == 0) {
                        width = (int) (size.width * rect.width());
                        height = (int) (width / bitmapRatio);
                        y = (int) ((size.height - height) * rect.top);
                    } else {
                        width = (int) (size.width * rect.width());
                        height = (int) (size.height * rect.height());
                    }
                }
                clipRect.set(x, y, x + width, y + height);
                seo.setOther(0);
            } else if (watermark.getShowMode() == Watermark.MODE_DEFAULT) {
                int x = 0;
                int y = 0;
                if (rect != null) {
                    if (rect.right > 0)
                        width = (int) (width * rect.right);
                    if (rect.bottom > 0)
                        height = (int) (height * rect.bottom);
                    x = (int) ((size.width - width) * rect.left);
                    y = (int) ((size.height - height) * rect.top);
                }
                clipRect.set(x, y, x + width, y + height);
                seo.setOther(0);
            } else {
                int x = 0;
                int y = 0;
                if (rect != null) {
                    x = (int) (size.width * rect.left);
                    y = (int) (size.height * rect.top);
                }
                // Without a show rect the area is the whole output.
                clipRect.set(x, y, rect != null ? (int) (size.width * rect.right) : size.width,
                        rect != null ? (int) (size.height * rect.bottom) : size.height);
                if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_NONE) {
                    seo.setOther(0);
                } else if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_EXPANDING) {
                    seo.setOther(2);
                } else {
                    seo.setOther(1);
                }
            }
            // The same rect is used at the start and the end, so the watermark does not move.
            seo.setShowRectangle(clipRect, clipRect);
            seo.setAnimation(VisualM.AnimationType.STATIC);
            // The end is stretched to at least the scenes' overlap-reduced total length, in
            // milliseconds.
            seo.setTimeline(
                    (int) (watermark.getStartTime() * 1000),
                    (int) (Math.max(watermark.getEndTime(), VideoBuildUtils.totalDuration(scenes)) * 1000));
            editor.addMedia(seo);
        }
    }

    /**
     * add trailer
     * 
     * @param trailer
     */
    public static void addTrailer(ModelFilter editor, Trailer trailer) {
        // An empty trailer path adds nothing.
        if (TextUtils.isEmpty(trailer.getPath()))
            return;
        String path = trailer.getPath();
        // The created media is used only for its width and height and is then released.
        ImageObject trailerObject = (ImageObject) EnhanceVideoEditor
                .createMedia(path);
        int duration = (int) (trailer.getFadeDuration() * 1000);
        int trailerIn = (int) (trailer.getTrailerDuration() * 1000);
        try {
            if (trailerObject != null) {
                // The effect spans from -(fade + trailer) to 0 ms. Its first segment ramps the
                // parameters over the fade time; its second holds them at 0.2 and 0.45 for the
                // trailer time.
                AnimationEffects ac = new AnimationEffects(-(duration + trailerIn), 0);
                ac.setEffect(65548,
                        new VisualM.EffectParams()
                                .put("default", 0f, 0.2f)
                                .put("brightness", 1, 0.45f)
                                .setFrames(0, duration));
                ac.setEffect(65548,
                        new VisualM.EffectParams()
                                .put("default", 0.2f)
                                .put("brightness", 0.45f)
                                .setFrames(duration, duration + trailerIn));
                ac.finishUpdate();
                editor.addMedia(ac);

                OverlayImage ii = new OverlayImage(path,
                        trailerObject.getWidth(),
                        trailerObject.getHeight());
                // The trailer image covers the last trailerIn ms of that same negative range and
                // fades in over the fade time.
                ii.setTimeline(-trailerIn, 0);
                ii.setOpaque(true);
                ii.setOther(1);
                ii.setFade(duration, 0);
                editor.addMedia(ii);
                trailerObject.release();
            }
        } catch (Exception e) {
        }
    }

}
