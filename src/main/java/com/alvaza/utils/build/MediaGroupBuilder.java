/*
 * Wraps one MediaObject in a locked, aspect-fixed MGroup that holds a single child: an ImageObject
 * for non-video media or a VideoObject for video. build works out the group's absolute timeline
 * from timelineFrom plus the media's own offset and length, and sizes the child's crop from the
 * media's clip or show rect. It then applies blend, rotation and binding through the media, and
 * appends a matching AudioObject to aobjlist when audio is not muted and a list is passed. It also
 * sets the scene rect on the media's internal object and points that object at the new group.
 */
package com.alvaza.utils.build;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;

import java.util.List;

public class MediaGroupBuilder {

    public static MGroup build(float timelineFrom,
                               float duration,
                               MediaObject mo,
                               VirtualVideo.Size size,
                               List<AudioObject> aobjlist) {
        // A null media returns null. size must be non-null, since its fields are read below.
        if (mo == null)
            return null;
        ImageObject child;
        mo.getInternalObj().setSceneRect(new Rect(0, 0, size.width, size.height));
        MGroup g = new MGroup();
        g.setLocked(true);
        g.setAspectFixed(true);
        // Adding 0.0f forces float division, so 1280 by 720 gives about 1.78 rather than the
        // integer 1.
        g.setFallbackAspectRatio(size.width / (size.height + 0.0f));

        // Start is timelineFrom plus the media's offset, and the end is capped at timelineFrom +
        // duration. A positive line duration replaces getDuration. E.g. timelineFrom 2, media
        // from 1, line 5, duration 4 gives 3 to 6.
        float ft = timelineFrom + mo.getTimelineFrom();
        float ed = mo.getLineDuration();
        if (ed > 0)
            ed = Math.min((timelineFrom + duration), (ed + ft));
        else
            ed = Math.min((timelineFrom + duration), (mo.getDuration() + ft));

        g.setTimeline(MiscUtils.s2ms(ft), MiscUtils.s2ms(ed));

        if (mo.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            child = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo
                    .getIntrinsicDuration()), mo.getWidthInternal(),
                    mo.getHeightInternal());
            child.setAnimation(VisualM.AnimationType.STATIC);
        } else {
            // The video is built with audio off here and switched on by setAudioEnabled further
            // down.
            boolean hasAudio = false;

            child = new VideoObject(mo.getMediaPath(), MiscUtils.s2ms(mo
                    .getIntrinsicDuration()), mo.getWidthInternal(), mo
                    .getHeightInternal(), hasAudio);
            ((VideoObject) child)
                    .setForceSWDecoder(mo.isForceSWDecoder());
        }

        boolean isVideo = child instanceof VideoObject;
        // Trim is applied only for video or motion images, and only when start is below end. Equal
        // trims such as 0 and 0 leave the child uncut.
        if ((isVideo || mo.isMotionImage())
                && (mo.getTrimStart() < mo.getTrimEnd())) {
            child.setClipRange(MiscUtils.s2ms(mo.getTrimStart()),
                    MiscUtils.s2ms(mo.getTrimEnd()));
        }
        RectF rectF = null;
        // A null or empty show rect falls back to the unit rect 0,0,1,1, which toAbsolute scales
        // to the whole output. rectF is used only for its aspect ratio when fitting the clip.
        if (mo.isShowByRectF()) {
            RectF showRectF = mo.getShowRectF();
            if (showRectF == null || showRectF.isEmpty()) {
                showRectF = new RectF(0, 0, 1, 1);
            }
            MediaObjectBuilder.toAbsolute(showRectF, new Rect(0,0,size.width,size.height));
            rectF = new RectF(showRectF);
        }

        Rect clip = new Rect();
        if (null != mo.getClipRectF() && !mo.getClipRectF().isEmpty()) {

            // The int casts truncate the float edges toward zero, e.g. 10.7 becomes 10.
            clip.set((int) mo.getClipRectF().left, (int) mo.getClipRectF().top, (int) mo.getClipRectF().right, (int) mo.getClipRectF().bottom);


        } else {
            // Without a show rect the clip is the whole source.
            MediaObject2.fitRect(mo.getWidth(), mo.getHeight(), rectF != null ? rectF.width() / rectF.height() : mo.getWidth() / (float) mo.getHeight(), clip);
        }

        child.setShowRectangle(clip, clip);


        // The child's timeline is local to the group: it starts at 0 and lasts ed - ft.
        child.setTimeline(0, MiscUtils.s2ms(ed - ft));

        MediaObjectBuilder.applyBlend(mo, child);
        child.setRotation(mo.getOriginalAngle());
        mo.bindImageObjectInternal(child, clip.width() / (float) clip.height());
        child.setStillFrame(true);

        if (isVideo) {
            ((VideoObject) child).setAudioEnabled(true);
        }

        // Audio is extracted only when the media isn't muted and a list was given. createMedia is
        // asked for the child's path, and any result other than an AudioObject is dropped.
        child.setOther(0);
        if (!mo.isAudioMute()) {
            if (null != aobjlist) {
                M o = EnhanceVideoEditor.createMedia(null, child.getPath(), true);
                if (o instanceof AudioObject) {
                    AudioObject aobj = (AudioObject) o;
                    // E.g. s2ms(ft) 3000, s2ms(ed) 6000, trim start 1000: clip range 1000 to 4000,
                    // timeline 3000 to 6000, never past ed.
                    int clipStart = MiscUtils.s2ms(mo.getTrimStart()) + child.getTimelineStart();
                    aobj.setClipRange(clipStart, MiscUtils.s2ms(mo.getTrimStart()) + child.getTimelineEnd());
                    int start = MiscUtils.s2ms(ft);
                    int end = start + ((child.getTimelineEnd()) - child.getTimelineStart());
                    aobj.setTimeline(MiscUtils.s2ms(ft), Math.min(end, MiscUtils.s2ms(ed)));
                    aobj.setChannelMode(2);
                    aobj.setVolume(mo.getMixFactor());
                    aobjlist.add(aobj);
                }
            }
        }
        // The group is linked from the media's internal object before the child is added, so the
        // returned group always holds exactly one child.
        mo.getInternalObj().setGroup(g);
        g.addChild(child);
        return g;

    }
}
