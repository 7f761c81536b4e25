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

    /**
     * Wraps mo in a locked, aspect-fixed group holding one image or video child, and null mo gives
     * null. Unmuted media also appends a matching audio object to aobjlist.
     */
    public static MGroup build(float vp,
                               float pt,
                               MediaObject mo,
                               VirtualVideo.Size size,
                               List<AudioObject> aobjlist) {
        if (mo == null)
            return null;
        ImageObject vmlist;
        mo.getInternalObj().setSceneRect(new Rect(0, 0, size.width, size.height));
        MGroup g = new MGroup();
        g.setLocked(true);
        g.setAspectFixed(true);
        g.setFallbackAspectRatio(size.width / (size.height + 0.0f));

        // Start is vp plus the media's offset, and the end is capped at vp + pt. A positive line
        // duration replaces getDuration. E.g. vp 2, from 1, line 5, pt 4 gives 3 to 6.
        float ft = vp + mo.getTimelineFrom();
        float ed = mo.getLineDuration();
        if (ed > 0)
            ed = Math.min((vp + pt), (ed + ft));
        else
            ed = Math.min((vp + pt), (mo.getDuration() + ft));

        g.setTimeline(MiscUtils.s2ms(ft), MiscUtils.s2ms(ed));

        if (mo.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            vmlist = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo
                    .getIntrinsicDuration()), mo.getWidthInternal(),
                    mo.getHeightInternal());
            vmlist.setAnimation(VisualM.AnimationType.STATIC);
        } else {
            boolean thumbnail = false;

            vmlist = new VideoObject(mo.getMediaPath(), MiscUtils.s2ms(mo
                    .getIntrinsicDuration()), mo.getWidthInternal(), mo
                    .getHeightInternal(), thumbnail);
            ((VideoObject) vmlist)
                    .setForceSWDecoder(mo.isForceSWDecoder());
        }

        boolean isVideo = vmlist instanceof VideoObject;
        if ((isVideo || mo.isMotionImage())
                && (mo.getTrimStart() < mo.getTrimEnd())) {
            vmlist.setClipRange(MiscUtils.s2ms(mo.getTrimStart()),
                    MiscUtils.s2ms(mo.getTrimEnd()));
        }
        RectF rectF = null;
        if (mo.isShowByRectF()) {
            RectF showRectF = mo.getShowRectF();
            if (showRectF == null || showRectF.isEmpty()) {
                showRectF = new RectF(0, 0, 1, 1);
            }
            MediaObjectBuilder.toAbsolute(showRectF, new Rect(0,0,size.width,size.height));
            rectF = new RectF(showRectF);
        }

        Rect clip = new Rect();
        // An explicit clip rect is truncated to ints. Otherwise the clip comes from the show rect,
        // which stays null unless isShowByRectF.
        if (null != mo.getClipRectF() && !mo.getClipRectF().isEmpty()) {

            clip.set((int) mo.getClipRectF().left, (int) mo.getClipRectF().top, (int) mo.getClipRectF().right, (int) mo.getClipRectF().bottom);


        } else {
            // Without a show rect the clip is the whole source.
            MediaObject2.fitRect(mo.getWidth(), mo.getHeight(), rectF != null ? rectF.width() / rectF.height() : mo.getWidth() / (float) mo.getHeight(), clip);
        }

        vmlist.setShowRectangle(clip, clip);


        // The child's timeline is relative to the group, from 0 to ed - ft.
        vmlist.setTimeline(0, MiscUtils.s2ms(ed - ft));

        MediaObjectBuilder.applyBlend(mo, vmlist);
        vmlist.setRotation(mo.getOriginalAngle());
        mo.bindImageObjectInternal(vmlist, clip.width() / (float) clip.height());
        vmlist.setStillFrame(true);

        if (isVideo) {
            ((VideoObject) vmlist).setAudioEnabled(true);
        }

        vmlist.setOther(0);
        if (!mo.isAudioMute()) {
            if (null != aobjlist) {
                M o = EnhanceVideoEditor.createMedia(null, vmlist.getPath(), true);
                // Only an AudioObject result is added, and anything else leaves aobjlist
                // unchanged.
                if (o instanceof AudioObject) {
                    AudioObject aobj = (AudioObject) o;
                    // E.g. s2ms(ft) 3000, s2ms(ed) 6000, trim start 1000: clip range 1000 to 4000,
                    // timeline 3000 to 6000, never past ed.
                    int ns2ms = MiscUtils.s2ms(mo.getTrimStart()) + vmlist.getTimelineStart();
                    aobj.setClipRange(ns2ms, MiscUtils.s2ms(mo.getTrimStart()) + vmlist.getTimelineEnd());
                    int vmm = MiscUtils.s2ms(ft);
                    int vmc = vmm + ((vmlist.getTimelineEnd()) - vmlist.getTimelineStart());
                    aobj.setTimeline(MiscUtils.s2ms(ft), Math.min(vmc, MiscUtils.s2ms(ed)));
                    aobj.setChannelMode(2);
                    aobj.setVolume(mo.getMixFactor());
                    aobjlist.add(aobj);
                }
            }
        }
        mo.getInternalObj().setGroup(g);
        g.addChild(vmlist);
        return g;

    }
}
