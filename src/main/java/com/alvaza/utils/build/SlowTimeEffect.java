/*
 * Splits a single video object into a normal front part, a slowed middle part and a normal back
 * part, between fromSec and toSec. Any list with more than one object is returned as it is.
 * Otherwise the list is cleared and refilled in place, each new part is also registered with the
 * media object when one is given, and any part that is not used is released.
 */
package com.alvaza.utils.build;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

/**
 * 根据视频文件原有的时长，两头正常的部分，中间慢镜头部分按照指定的方法等比例播放k分之一（默认二分之一慢镜头）
 */
class SlowTimeEffect implements VideoObjectUtils.SegmentGenerator {
    String tag = "SlowTimeEffectGenerator";

    /**
     * Floor for the slowed span in milliseconds.
     */
    private final int minimum;

    private final float ratio;

    /**
     * 默认慢镜头时间不少于1秒
     *
     * @param min     慢镜头至少m毫秒以上的时间
     * @param percent 慢镜头播放比例
     */
    public SlowTimeEffect(int min, float percent) {
        this.minimum = min;
        this.ratio = percent;
    }

    public SlowTimeEffect() {
        this(1000, 0.5f);
    }

    @Override
    public List<VisualM> generate(final MediaObject object, final float start, List<VisualM> videoObjects,
                                  float fromSec, float toSec, Object... args) {
        if (videoObjects.size() > 1) {
            return videoObjects;
        }
        VideoObject vo = VideoObjectUtils.first(videoObjects);
        int clipTime = vo.getDuration();
        //选取播放时长
        int from = (int) (fromSec * 1000);
        int to = (int) (toSec * 1000);
        // A short selection is widened; e.g. 2000..2500 gives 500, so 1000 is used instead.
        int interval = Math.max(minimum, to - from);

        //原始图片拆分成为 [前+中+后] 3段
        videoObjects.clear();

        //前段
        int timelineStart = vo.getTimelineStart();
        // A timeline end of 0 is treated as unset, and the clip's duration is used instead.
        int timelineEnd = vo.getTimelineEnd() == 0 ? clipTime : vo.getTimelineEnd();
        int current = timelineStart;
        int clipEnd;
        VideoObject front = VideoObjectUtils.copy(vo);
        // A front part exists only when from lies inside the timeline; otherwise clipEnd is 0, so
        // the slowed part starts at source time 0.
        if (from > 0 && from < timelineEnd) {
            int clipStart = vo.getClipStart();

            // The source length follows the speed; e.g. from 2000 at speed 1 with clipStart 0
            // gives the clip range 0..2000.
            clipEnd = (int) (clipStart + from * front.getSpeed());
            front.setClipRange(clipStart, clipEnd);
            int frontEnd = Math.min(current + from, timelineEnd);
            front.setTimeline(current, frontEnd);
            videoObjects.add(front);
            if (object != null) {
                object.addBindedImageObjectInternal(front, start);
            }
            current = frontEnd;
        } else {
            clipEnd = 0;
            front.release();
        }


        //慢镜头
        VideoObject slow = VideoObjectUtils.copy(vo);
        // Only half the interval is taken from the source but spread over the timeline, e.g. from
        // 2000 to 4000 gives clip 2000..3000 on timeline 2000..4000, so the speed below becomes
        // 0.5.
        int slowSource = interval / 2;//慢镜头占用的剪辑时常（这里考虑速度影响之前的时长）
        int slowClipEnd = clipEnd + (int) (slowSource * vo.getSpeed());

        slow.setClipRange(clipEnd, slowClipEnd);
        int end = Math.min(timelineEnd, timelineStart + to);
        slow.setTimeline(current, end);
        float speed = (slow.getClipEnd() - slow.getClipStart() + 0f) / (end - current);
        slow.setSpeed(speed);
        slow.setAudioEnabled(false);
        if (object != null) {
            object.addBindedImageObjectInternal(slow, start);
        }
        videoObjects.add(slow);

        //后段
        current = slowClipEnd + (int) (slowSource * vo.getSpeed());
        VideoObject back = VideoObjectUtils.copy(vo);
        // A back part is kept only when the selection ends before the clip does, and its speed is
        // worked out again from its own ranges.
        if (to < clipTime) {
            back.setClipRange(current, vo.getClipEnd());
            back.setTimeline(end, timelineEnd);
            speed = (back.getClipEnd() - back.getClipStart() + 0f) / (back.getTimelineEnd() - back.getTimelineStart());
            back.setSpeed(speed);
            if (object != null) {
                object.addBindedImageObjectInternal(back, start);
            }
            videoObjects.add(back);
        } else {
            back.release();
        }

        return videoObjects;
    }
}
