package com.alvaza.models;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.utils.build.MediaGroupBuilder;
import com.alvaza.utils.build.PlaybackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义绘制对象 继承此类实现想要的功能
 */
public abstract class CustomDrawObject {

    private String logTag = "CustomDrawObject";
    // 时长
    private final float duration;
    // 从哪个时间开始
    private final float timelineFrom;
    // 自适应视频输入后的大小
    private VirtualVideo.Size targetSize;
    // 素材内容
    private List<MediaObject> mediaList;
    private List<AudioObject> originalAudios;
    private List<MGroup> mGroupList;
    private CanvasObject canvasObject;

    private PlaybackManager playbackManager;

    private List<MediaObject> addedMedia;

    /**
     * 回收资源
     */
    public void recycle() {
        if (null != mGroupList) {
            mGroupList.clear();
            mGroupList = null;
        }
        if (null != originalAudios) {
            originalAudios.clear();
            originalAudios = null;
        }
        if (null != mediaList) {
            mediaList.clear();
            mediaList = null;
        }
        if (null != addedMedia) {
            addedMedia.clear();
            addedMedia = null;
        }
        playbackManager = null;
    }

    public CustomDrawObject(float duration) {
        this(0, duration);
    }

    public CustomDrawObject(final float timelineFrom, final float duration) {
        this.duration = duration;
        this.timelineFrom = timelineFrom;
        mediaList = new ArrayList<>();
        originalAudios = new ArrayList<>();
        mGroupList = new ArrayList<>();
        addedMedia = new ArrayList<>();
    }

    public abstract void draw(final CanvasObject canvasObject, float timeS);

    public void setMediaList(List<MediaObject> sourceList) {
        // Copies the entries rather than keeping the caller's list; a null or empty source just
        // leaves the list empty.
        mediaList.clear();
        if (sourceList != null && sourceList.size() > 0) {
            mediaList.addAll(sourceList);
        }
    }

    public void addMediaObject(MediaObject mediaObject) {
        if (mediaObject != null) {
            final MGroup mGroup = createGroup(mediaObject);
            playbackManager.addGroup(mGroup);
            addedMedia.add(mediaObject);
        }
    }

    public void remove(MediaObject mediaObject) {
        if (mediaObject != null) {
            // Removal is by the media's internal group. The addedMedia entry is matched with
            // equals.
            playbackManager.removeGroup(mediaObject.getInternalObj().getGroup());
            addedMedia.remove(mediaObject);
        }
    }

    /**
     * 先移除再重新添加，以更新媒体对象
     */
    public void update(MediaObject mediaObject) {
        if (mediaObject != null) {
            remove(mediaObject);
            addMediaObject(mediaObject);
        }
    }

    /**
     * 将素材列表转换为{@link #getMGroupList()}
     */
    public void fixMediaList(VirtualVideo.Size size) {
        // Both output lists are cleared first, so calling this again rebuilds the groups and audio
        // rather than adding duplicates.
        this.targetSize = size;
        mGroupList.clear();
        originalAudios.clear();
        for (int i = 0, count = mediaList.size(); i < count; i++) {
            addGroup(mediaList.get(i));
        }
    }

    private void addGroup(final MediaObject mediaObject) {
        final MGroup mGroup = createGroup(mediaObject);
        // MediaGroupBuilder may return null for a media object, and such items are left out of the
        // list.
        if (mGroup != null)
            mGroupList.add(mGroup);
    }

    private MGroup createGroup(MediaObject mediaObject) {
        // originalAudios is passed into the build and collects audio produced while building the
        // group.
        return MediaGroupBuilder.build(timelineFrom, duration, mediaObject, targetSize, originalAudios);
    }

    @Override
    public abstract CustomDrawObject clone();

    public List<MGroup> getMGroupList() {
        return mGroupList;
    }

    public List<AudioObject> getOriginalAudios() {
        return originalAudios;
    }

    public float getDuration() {
        return duration;
    }

    public float getTimelineFrom() {
        return timelineFrom;
    }

    public float getTimelineTo() {
        // Example: timelineFrom 2.0 with duration 3.0 gives 5.0.
        return timelineFrom + duration;
    }

    /**
     * 主体
     */
    public CanvasObject getCanvasObject() {
        return canvasObject;
    }

    public void bindCanvasObjectInternal(CanvasObject canvasObject, Object playbackManager) {
        this.canvasObject = canvasObject;
        // The manager arrives as Object and is cast, so passing anything other than a
        // PlaybackManager throws ClassCastException.
        this.playbackManager = (PlaybackManager) playbackManager;
    }

}
