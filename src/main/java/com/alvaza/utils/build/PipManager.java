/*
 * Keeps an ordered list of picture-in-picture media without duplicates, plus the visual last built
 * for each. buildVisuals rebuilds them all against a full-frame clip rect and remembers that rect;
 * updateMedia and removeMedia then swap single visuals in the live view through the view's
 * getExtVirtualVideoView handle. All public methods synchronize on the instance, so the list, the
 * map and the rect change together.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.graphics.Rect;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picture-in-picture media: each one becomes an image or video visual over the whole frame,
 * placed by its own show rect.
 */
public class PipManager {

    private final PlaybackManager playbackManager;
    private final List<MediaObject> mediaList = new ArrayList<>();
    //最近一次构建的对象
    private final Map<MediaObject, VisualM> visuals = new HashMap<>();
    /**
     * Null until buildVisuals runs and again after release; updateMedia needs it.
     */
    private Rect clipRect;

    public PipManager(PlaybackManager playbackManager) {
        this.playbackManager = playbackManager;
    }

    public synchronized void addMedia(MediaObject mo) {
        // contains uses equals, so an equal media is not added twice.
        if (mo != null && !mediaList.contains(mo)) {
            mediaList.add(mo);
        }
    }

    /**
     * Rebuilds the media's visual and puts it into the preview next to the anchor, replacing the
     * one built before.
     */
    public synchronized void updateMedia(MediaObject mo, VisualM anchor) {
        addMedia(mo);
        VirtualVideoView view = playbackManager.getView();
        // Before the first buildVisuals, or with no view, the media is only recorded and is built
        // by the next buildVisuals.
        if (view == null || clipRect == null) {
            return;
        }
        // The old visual is detached with keepPts before the replacement is built and inserted.
        VisualM old = visuals.remove(mo);
        if (old != null) {
            view.getExtVirtualVideoView().detachGroup(old, true);
        }
        // Always built for preview here, never for export.
        VisualM vm = build(view.getContext(), mo, clipRect, false);
        if (vm != null) {
            visuals.put(mo, vm);
            // Passed with isUpdate and isAdd both true, inserting vm before anchor.
            view.getExtVirtualVideoView().transitionVisual(vm, anchor, true, true);
        }
    }

    public synchronized void removeMedia(MediaObject mo) {
        mediaList.remove(mo);
        // The map entry is removed even when there is no view to detach from.
        VisualM old = visuals.remove(mo);
        VirtualVideoView view = playbackManager.getView();
        if (old != null && view != null) {
            view.getExtVirtualVideoView().detachGroup(old, true);
        }
    }

    /**
     * One visual per media, in the order they were added; empty when there is none.
     */
    public synchronized List<VisualM> buildVisuals(Context ctx, VirtualVideo.Size size, boolean isExport) {
        List<VisualM> list = new ArrayList<>();
        // The map is reset so it holds only this build's visuals; clipRect spans the whole output
        // size, so 720x1280 gives (0, 0, 720, 1280).
        visuals.clear();
        clipRect = new Rect(0, 0, size.getWidth(), size.getHeight());
        for (MediaObject mo : mediaList) {
            VisualM vm = build(ctx, mo, clipRect, isExport);
            // Media that are neither video nor image give null and are left out of both the list
            // and the map.
            if (vm != null) {
                visuals.put(mo, vm);
                list.add(vm);
            }
        }
        return list;
    }

    private static VisualM build(Context ctx, MediaObject mo, Rect clipRect, boolean isExport) {
        // The source length comes from the intrinsic duration and the timeline from getDuration,
        // so an intrinsic 10 s with a duration of 4 s gives a 10000 ms source on a 0 to 4000 ms
        // timeline.
        int duration = MiscUtils.s2ms(mo.getIntrinsicDuration());
        ImageObject io;
        if (mo.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            VideoObject vo = new VideoObject(mo.getMediaPath(), duration, mo.getWidthInternal(),
                    mo.getHeightInternal(), mo.isHasAudio());
            vo.setSpeed(mo.getSpeed());
            vo.setFactor(mo.getMixFactor());
            vo.setAudioEnabled(mo.isAudioMute());
            io = vo;
        } else if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
            io = new ImageObject(mo.getMediaPath(), duration, mo.getWidthInternal(), mo.getHeightInternal());
        } else {
            return null;
        }
        io.setOther(0);
        io.setTimeline(0, MiscUtils.s2ms(mo.getDuration()));
        MediaObjectBuilder.applyMedia(ctx, io, mo, isExport, clipRect, false);
        return io;
    }

    public synchronized void release() {
        mediaList.clear();
        visuals.clear();
        // After release, updateMedia only records media until buildVisuals runs again.
        clipRect = null;
    }
}
