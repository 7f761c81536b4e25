/*
 * Wraps an EnhancePlaybackView so that visuals and scene groups can be added, inserted, replaced
 * and removed while the preview is live. Scene groups are built through the helper of the
 * VirtualVideo given to bindVideo, so createGroup and update return null until a video with a
 * helper is bound.
 */
package com.alvaza.utils.build;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.Scene;

/**
 * Puts visuals and scene groups into the live playback view and takes them out again.
 */
public class GroupManager {

    private final VirtualVideoView view;
    private final EnhancePlaybackView playbackView;
    /**
     * Set only by bindVideo; null until then.
     */
    private VirtualVideo video;

    public GroupManager(VirtualVideoView view, EnhancePlaybackView playbackView) {
        this.view = view;
        this.playbackView = playbackView;
    }

    public void bindVideo(VirtualVideo video) {
        this.video = video;
    }

    /**
     * Adds the visual, or replaces the one with the same id. Before the editor is prepared the
     * visual joins the clip list that the first build hands to it.
     */
    public boolean applyVisual(VisualM visual, boolean isUpdate) {
        // The || short-circuits: setVisual, with no anchor and add off, is tried only when
        // addMedia returns false.
        return playbackView.addMedia(visual) || playbackView.setVisual(visual, null, false, isUpdate);
    }

    /**
     * Inserts the visual before the anchor.
     */
    public boolean transitionVisual(VisualM visual, VisualM anchor, boolean isUpdate, boolean isAdd) {
        // The argument order differs from setVisual's: isAdd and isUpdate are swapped when passed
        // on.
        return playbackView.setVisual(visual, anchor, isAdd, isUpdate);
    }

    /**
     * The group of a scene, built with the timeline builder of the last build; null before the
     * first build.
     */
    public MGroup createGroup(Scene scene, int position) {
        if (video == null || video.helper == null) {
            return null;
        }
        return video.helper.buildScene(scene, 0);
    }

    /**
     * Rebuilds the scene's group at the start of the old one and returns it; null when there is
     * none to rebuild.
     */
    public MGroup update(Scene scene) {
        MGroup old = scene.getExtScene().getMGroup();
        if (old == null) {
            return null;
        }
        // The old group's start is kept and the new group's own length is reapplied: an old start
        // of 5000 and a new group spanning 0 to 3000 give 5000 to 8000.
        int start = old.getTimelineStart();
        MGroup group = createGroup(scene, 0);
        if (group == null) {
            return null;
        }
        group.setTimeline(start, start + group.getTimelineEnd() - group.getTimelineStart());
        // The old group is detached with keepPts true, then the new one is bound as last, which
        // appends it with no anchor.
        detachGroup(old, true);
        bindGroup(group, null, false, true);
        return group;
    }

    /**
     * Appends the group when it is the last one, else inserts it before pre.
     */
    public boolean bindGroup(VisualM group, VisualM pre, boolean isFirst, boolean isLast) {
        // With isLast true a null anchor is passed, so pre is ignored.
        return playbackView.setVisual(group, isLast ? null : pre, false, true);
    }

    public boolean detachGroup(VisualM group, boolean keepPts) {
        return playbackView.setVisual(group, keepPts);
    }
}
