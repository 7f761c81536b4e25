/*
 * Wraps one MediaObject with the state needed to place it in a scene: a normalized and a pixel
 * scene rectangle, an enabled flag, a group, animations, an auto-fit flag and a cache of
 * EffectItems keyed by EffectInfo. setEffects rebuilds that cache from a given list of effects and
 * reports the ones it keeps in appliedEffects. setOffsets stores the start and end offsets and,
 * when a media object is present, rebuilds the cache from the media object's own effects. Both
 * paths shift and clip ordinary effects by the offsets current at call time, while speed effects
 * keep their own times. isUnmodified tells whether the wrapped video carries no edits at all.
 */
package com.alvaza.models.internal;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.build.ExportChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtMediaObject {
    private final MediaObject mediaObject;
    private Map<EffectInfo, EffectItem> effectItems;//特效缓存

    private float startOffset, endOffset;
    private RectF sceneRectF = new RectF(0, 0, 1, 1);// 可用的画框，0/0-1/1
    private Rect sceneRect = new Rect();//可用的画框。
    private transient MGroup group;
    private boolean enabled;
    private List<AnimationEffects> animations;
    /**
     * The media was last laid out fitted into its scene rect (see MediaObjectBuilder.applyMedia).
     */
    private boolean autoFit;

    /**
     * Stores a copy, so later changes to r do not affect this object; the getter, however, returns
     * the stored instance itself.
     */
    public void setSceneRect(Rect r) {
        this.sceneRect = new Rect(r);
    }

    public Rect getSceneRect() {
        return sceneRect;
    }

    /**
     * With no media object, setOffsets skips rebuilding the cache, and isUnmodified, which reads
     * the media object without a check, must not be called.
     */
    public ExtMediaObject() {
        mediaObject = null;
        enabled = false;
        effectItems = new HashMap<>();
    }

    public ExtMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
        enabled = false;
        effectItems = new HashMap<>();
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    public RectF getSceneRectF() {
        return sceneRectF;
    }

    public void setSceneRectF(RectF sceneRectF) {
        this.sceneRectF = new RectF(sceneRectF);
    }

    @Override
    public String toString() {
        return "ExtMediaObject{" +
                "mSceneRect=" + sceneRect +
                ", nLineFromForVirtual=" + startOffset +
                ", nLineToForVirtaul=" + endOffset +
                '}';
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MGroup getGroup() {
        return group;
    }

    public void setGroup(MGroup group) {
        this.group = group;
    }

    public List<AnimationEffects> getAnimations() {
        return animations;
    }

    public void setAnimations(List<AnimationEffects> animations) {
        this.animations = animations;
    }

    /**
     * 素材没有任何改动<n>
     * 无任何滤镜和特效<n>
     * 视频类型
     *
     * @return true: 未改动
     */
    public boolean isUnmodified() {
        // Every condition must hold for true: a video with the default mix factor and sound on, no
        // effects, no flip, no clip rect, speed exactly 1, duration equal to the intrinsic
        // duration, angle 0, fit mode null or KEEP_ASPECTRATIO, and no animation groups. Any other
        // media type returns false.
        if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {

            if (mediaObject.getMixFactor() == MediaObject.DEFAULT_MIX_FACTOR &&
                    !mediaObject.isAudioMute()) {
                ArrayList<EffectInfo> effectInfos = mediaObject.getEffectInfos();
                if (effectInfos == null || effectInfos.size() == 0) {
                    FlipType flip = mediaObject.getFlipType();
                    if (flip == null || flip == FlipType.FLIP_TYPE_NONE) {
                        // 裁剪
                        RectF clipRect = mediaObject.getClipRectF();
                        if ((clipRect == null || clipRect.isEmpty())
                                && mediaObject.getSpeed() == 1
                                && mediaObject.getDuration() == mediaObject.getIntrinsicDuration()
                                && mediaObject.getAngle() == 0) {

                            //视频画面比例 AspectRatioFitMode != KEEP_ASPECTRATIO 属于剪裁，
                            // AspectRatioFitMode = KEEP_ASPECTRATIO 且ClipRectF 不为空或为空画面可改变
                            if (mediaObject.getAspectRatioFitMode() == null ||
                                    mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                                if (mediaObject.getAnimGroupList() == null || mediaObject.getAnimGroupList().size() == 0) {

                                    // The filter list may be absent, empty, or hold a single
                                    // filter whose isValid is false; two or more filters, or one
                                    // valid filter, count as a change.
                                    List<VisualFilterConfig> filters = mediaObject.getFilterList();

                                    if (filters == null || filters.size() == 0) {
                                        return true;
                                    }

                                    if (filters != null) {
                                        // 滤镜空的，或为0.0
                                        if (filters.size() == 1
                                                && !filters.get(0).isValid()) {
                                            return true;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    public List<EffectItem> getEffectItems() {
        // Returns null rather than an empty list when nothing is cached; the order follows HashMap
        // iteration, not the order in which effects were added.
        List<EffectItem> list = null;
        int size = effectItems != null ? effectItems.size() : 0;
        if (size > 0) {
            list = new ArrayList<>();
            for (Map.Entry<EffectInfo, EffectItem> entry : effectItems.entrySet()) {
                if (entry != null) {
                    EffectItem e = entry.getValue();
                    if (e != null) {
                        list.add(e);
                    }
                }
            }
        }
        return list;
    }


    public void setOffsets(float startOffset, float endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;

        // 非新增元素
        if (mediaObject != null) {
            // Without a media object only the offsets are stored, and items already in the cache
            // keep the times they were built with.
            rebuildEffectItems();
        }
    }

    private void rebuildEffectItems() {
        ArrayList<EffectInfo> effectInfos = mediaObject.getEffectInfos();
        //遍历原来的特效，重新生成
        if (effectInfos != null) {
            for (int i = 0; i < effectInfos.size(); i++) {
                EffectInfo effectInfo = effectInfos.get(i);
                // Removing first means an effect whose item can no longer be built is left with no
                // item in the cache.
                effectItems.remove(effectInfo);
                EffectType type = effectInfo.getEffectType();
                EffectItem item;
                // Types from SLOW through REVERSE in enum order are speed effects: they keep their
                // own start and end times unshifted and always get an item, so only other types
                // can be dropped here.
                if (type.ordinal() >= EffectType.SLOW.ordinal() &&
                        type.ordinal() <= EffectType.REVERSE.ordinal()) {
                    item = new EffectItem(null, -1, type, effectInfo.getStartTime(),
                            effectInfo.getEndTime());
                } else {
                    item = createEffectItem(effectInfo);
                }
                if (item != null) {
                    effectItems.put(effectInfo, item);
                } else {
                    // An effect that falls wholly outside the offsets is removed from the media
                    // object's own effect list, not just from the cache.
                    mediaObject.getEffectInfos().remove(effectInfo);
                }
            }
        }
    }

    private EffectItem createEffectItem(EffectInfo info, Object... args) {
        EffectItem item = null;
        // Example: startOffset 2, an effect from 1 to 5 and endOffset 4 give 3 to 7, clipped to 3
        // to 4. The same setup with an effect from 3 to 5 gives 5 to 7, clipped to 5 to 4, and
        // since 5 is not below 4 no item is made. An endOffset of 0 or less means no clip.
        float startTime = startOffset + info.getStartTime();
        float endTime = startOffset + info.getEndTime();

        if (endOffset > 0) {
            endTime = Math.min(endOffset, endTime);
        }
        if (startTime < endTime) {
            item = new EffectItem(info.getFilterConfig(), info.getFilterId(), info.getEffectType(), startTime, endTime, args);
        }
        return item;
    }

    private void resetEffectItems() {
        if (effectItems == null) {
            effectItems = new HashMap<>();
        } else {
            effectItems.clear();
        }
    }

    public void setEffects(ArrayList<EffectInfo> effectInfos,
                           ArrayList<EffectInfo> appliedEffects, ImageObject imageObject) {
        // The cache is cleared first, so items from an earlier call are gone even if the new list
        // is empty or null.
        resetEffectItems();
        int size;
        size = effectInfos == null ? 0 : effectInfos.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                EffectInfo e = effectInfos.get(i);
                if (e == null) {
                    continue;
                }
                // Effects with a filter id are passed to appliedEffects without a cached item.
                // appliedEffects must not be null when any effect is given.
                if (-1 != e.getFilterId()) {
                    appliedEffects.add(e);
                } else if (e.getEffectType() != null) {
                    EffectType type = e.getEffectType();
                    if (type.ordinal() >= EffectType.SLOW.ordinal() &&
                            type.ordinal() <= EffectType.REVERSE.ordinal()) {
                        appliedEffects.add(e);
                        EffectItem item = new EffectItem(null, -1, type, e.getStartTime(),
                                e.getEndTime());
                        effectItems.put(e, item);
                    } else {
                        EffectItem item;
                        // An ordinary effect is reported as applied only if it still overlaps the
                        // offset window, so appliedEffects can grow by fewer entries than the
                        // input holds.
                        if ((item = createEffectItem(e)) != null) {
                            appliedEffects.add(e);
                            effectItems.put(e, item);
                        }
                    }
                }
            }

            // Filters are applied only when the input list is non-empty. With no effects, the image
            // object's parameters are dropped instead.
            ExportChecks.applyFilters(imageObject, mediaObject,
                    mediaObject.getOutputAspectRatio());
        } else if (imageObject != null) {
            imageObject.dropParams(0);
        }
    }
}
