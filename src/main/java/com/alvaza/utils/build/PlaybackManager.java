/*
 * Holds the editing state for one video: the bound preview views, the drawer, the scene list, a
 * music config and the video objects. addGroup forwards a group to the playback view only once
 * both bind and setDrawer have supplied their parts. bind, getView and addScene are synchronized
 * on the instance; the other methods are not. release frees each video object and then empties all
 * three collections.
 */
package com.alvaza.utils.build;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.internal.MusicConfig;

import java.util.ArrayList;
import java.util.List;

public class PlaybackManager {
    private VirtualVideoView view;
    private CustomDrawM drawer;
    private EnhancePlaybackView playbackView;

    //全局对象
    private VirtualVideo video;
    /**
     * The getters hand out this live list rather than a copy, so callers and this class change the
     * same scenes.
     */
    private final List<Scene> scenes;

    //所有编辑对象列表

    private final MusicConfig internalStore;
    private final List<VideoObject> videoObjects;

    public PlaybackManager(VirtualVideo ve) {
        this.video = ve;
        internalStore = new MusicConfig();
        videoObjects = new ArrayList<>();
        scenes = new ArrayList<>();
    }

    public synchronized void bind(VirtualVideoView view, EnhancePlaybackView playbackView) {
        this.view = view;
        this.playbackView = playbackView;
    }

    /**
     * 获取当前预览播放控件
     *
     * @return null，未创建控件；否则返回控件对象
     */
    public synchronized VirtualVideoView getView() {
        return view;
    }

    public void setDrawer(CustomDrawM drawer) {
        this.drawer = drawer;
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * 添加新的场景
     *
     * @param s 被添加的场景
     */
    public synchronized void addScene(Scene s) {
        scenes.add(s);
    }

    /**
     * 应用滤镜数据
     *
     * @param list 滤镜列表信息
     */
    public void applyFilters(List<VisualFilterConfig> list) throws InvalidArgumentException {
        // The same filter list goes to each scene in order; if one scene throws, the scenes before
        // it keep the new filters and the rest keep their old ones.
        List<Scene> scenes = this.scenes;
        int s = scenes.size();
        for (int i = 0; i < s; i++) {
            Scene scene = scenes.get(i);
            scene.changeFilterList(list);
        }
    }

    public void addGroup(MGroup group) {
        // Nothing happens until both the playback view and the drawer are set; the group is
        // flagged before it is passed on.
        if (this.playbackView == null || drawer == null) {
            return;
        }
        if (group != null) {
            group.setAcknowledged(true);
            group.setPlaybackBound(true);
            this.playbackView.setVisual(group, drawer, false, true);
        }
    }

    public void removeGroup(MGroup group) {
        // Reading the field once means the null check and the call below use the same view.
        EnhancePlaybackView playbackView = this.playbackView;
        if (playbackView == null) {
            return;
        }
        if (group != null) {
            playbackView.setVisual(group, true);
        }
    }

    public MusicConfig getInternalStore() {
        return internalStore;
    }

    public List<VideoObject> getVideoObjects() {
        return videoObjects;
    }

    /**
     * tag must not be null, since equals is called on it; every object with a matching tag is
     * updated, not only the first.
     */
    public void setFactorFor(String tag, int factor) {
        List<VideoObject> list = this.videoObjects;
        for (int i = 0; i < list.size(); i++) {
            VideoObject vo = list.get(i);
            if (tag.equals(vo.getTag())) {
                vo.setFactor(factor);
            }
        }
    }

    public void setFactorAll(int factor) {
        List<VideoObject> list = this.videoObjects;
        for (int i = 0; i < list.size(); i++) {
            VideoObject vo = list.get(i);
            vo.setFactor(factor);
        }
    }

    /**
     * Each video object is released before the list is cleared; the scenes and the music config
     * are only emptied.
     */
    public void release() {
        for (VideoObject vo : videoObjects) {
            vo.release();
        }
        videoObjects.clear();
        internalStore.clear();
        scenes.clear();
    }
}
