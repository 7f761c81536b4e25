/*
 * Lays the playback manager's scenes end to end on one timeline. build walks the scenes in order
 * and passes a running start time to buildScene, so each group begins where the last built group
 * ends. buildScene collects a background plus the visuals MediaObjectBuilder makes for each video
 * or image, sizes the group and stores it on its scene. The export flag lives in a field that
 * build sets and buildScene reads, and the manager's video object list is cleared by build and
 * filled during buildScene.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.graphics.Rect;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.EffectItem;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the scenes of the playback manager into visuals: one group per scene, laid end to end on
 * the timeline, holding the scene background and the visuals of its media.
 */
public class SceneBuilder {

    /**
     * Visuals shorter than this (ms) get no transition.
     */
    public static final int MIN_DURATION = 100;

    private final Context context;
    private final VirtualVideo.Size previewSize;
    private final int exportDuration;
    private final PlaybackManager playbackManager;
    /**
     * Set only by build, so a direct buildScene call uses the value of the last build, or false
     * before any.
     */
    private boolean isExport;

    public SceneBuilder(Context context, VirtualVideo.Size previewSize, float aspectRatio, boolean hwEncoder,
                         int exportDuration, List<AudioObject> audioObjects, ApplyLottieHandler lottieHandler,
                         List<EffectItem> effects, PlaybackManager playbackManager) {
        this.context = context;
        this.previewSize = previewSize;
        this.exportDuration = exportDuration;
        this.playbackManager = playbackManager;
    }

    /**
     * One group per scene, in order; empty when there is no scene. The video objects that carry
     * audio are collected in the playback manager. An export duration above 0 cuts the timeline
     * there, and scenes starting after it are left out.
     *
     * @param isExport true for an export or snapshot build: the media keep no binding to the
     *                 built objects
     */
    public List<VisualM> build(boolean isExport) {
        this.isExport = isExport;
        // The builders append to this shared list, so clearing it first keeps a rebuild from
        // repeating the previous build's objects.
        playbackManager.getVideoObjects().clear();
        List<VisualM> groups = new ArrayList<>();
        int start = 0;
        for (Scene scene : playbackManager.getScenes()) {
            // With exportDuration 5000 and scenes of 3000 each, the second scene starts at 3000
            // and is cut to 2000. start then reaches 5000 and the loop stops.
            if (exportDuration > 0 && start >= exportDuration) {
                break;
            }
            MGroup group = buildScene(scene, start);
            // A skipped scene does not move start, so the next scene takes its place on the
            // timeline.
            if (group == null) {
                continue;
            }
            groups.add(group);
            start = group.getTimelineEnd();
        }
        return groups;
    }

    /**
     * The group of one scene starting at start (ms); it is also kept on the scene. Null for a
     * scene with no media and no background.
     */
    public MGroup buildScene(Scene scene, int start) {
        Rect clipRect = new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight());
        PermutationMode mode = scene.getPermutationMode();
        int duration = MiscUtils.s2ms(scene.getDuration());
        List<VideoObject> videoObjects = playbackManager.getVideoObjects();
        List<VisualM> items = new ArrayList<>();
        ImageObject bg = scene.getExtScene().createBGColorImageObject(isExport, 0, duration, clipRect, mode,
                videoObjects, playbackManager.getInternalStore());
        if (bg != null) {
            items.add(bg);
        }
        // Time left before the export cut, measured from this scene's start; 0 means no cut.
        // Through build it is above 0 whenever a cut is set, because scenes starting at or after
        // the cut are never built.
        int end = exportDuration > 0 ? exportDuration - start : 0;
        // linear mode: each media starts where the one before ends
        int offset = 0;
        for (MediaObject mo : scene.getAllMedia()) {
            boolean isVideo = mo.getMediaType() == MediaType.MEDIA_VIDEO_TYPE;
            // Only video and image media make visuals; any other type is skipped and does not move
            // the offset.
            if (!isVideo && mo.getMediaType() != MediaType.MEDIA_IMAGE_TYPE) {
                continue;
            }
            List<AnimationGroup> animGroups = mo.getAnimGroupList();
            int length = 0;
            if (animGroups != null && !animGroups.isEmpty()) {
                for (AnimationGroup ag : animGroups) {
                    // Invalid groups add nothing. If every group is invalid, the media adds no
                    // visual and a length of 0, with no fallback to a plain segment.
                    if (!ag.isValid()) {
                        continue;
                    }
                    if (isVideo) {
                        length += MediaObjectBuilder.addVideoGroup(isExport, items, videoObjects, mode, mo, ag,
                                offset, end, 0, false, offset, clipRect);
                    } else {
                        length += MediaObjectBuilder.addImageGroup(isExport, items, mode, mo, ag, end, 0, false,
                                offset, offset, clipRect);
                    }
                }
            } else if (isVideo) {
                length = MediaObjectBuilder.addVideoSegment(context, items, videoObjects, mode, mo, offset, end, 0,
                        false, isExport, offset, clipRect, playbackManager.getInternalStore());
            } else {
                length = MediaObjectBuilder.addImageSegment(context, items, mode, mo, offset, end, 0, false,
                        isExport, clipRect, offset);
            }
            // In other modes offset stays 0, so every media starts at the scene start.
            if (mode == PermutationMode.LINEAR_MODE) {
                offset += length;
            }
        }
        // setMGroup is reached only for a non-null group, so a scene that builds nothing keeps
        // whatever group it held.
        if (items.isEmpty()) {
            return null;
        }
        // Longer of scene duration and media chain: duration 3000 with linear lengths 2000 and
        // 2500 gives 4500. With 2000 left before the cut, the group gets 2000.
        int groupDuration = Math.max(duration, offset);
        if (end > 0) {
            groupDuration = Math.min(groupDuration, end);
        }
        MGroup group = new MGroup(items);
        group.setTimeline(start, start + groupDuration);
        scene.getExtScene().setMGroup(group);
        return group;
    }
}
