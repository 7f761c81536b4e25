/*
 * Places a fragment on a timeline and drives its FragmentRenderer. The start time, a trim window
 * stored as fractions of the fragment's source length, and a duration derived from both decide
 * which source progress is drawn for a given playback progress. The constructor converts seconds
 * into trim fractions and then calls setTiming, which can switch the timeline to unbounded
 * looping. renderFrame maps progress either through the trim window or, when a FlexibleTimeParam
 * is present, through computeProgress. Groups, audio objects and thumbnail frame lists are
 * collected here, and submitFrames hands the frames to the renderer, which createRenderer must
 * have built first.
 */
package com.alvaza.models.internal;

import android.content.Context;

import com.animation.render.FragmentRenderer;
import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.utils.build.LottieThumb;

import java.util.ArrayList;
import java.util.List;

/**
 * aefragment timeline
 */
public class AEFragTimeLineInfo implements RenderableTimeLine {
    private String typeName = "AEFragTimeLineInfo";
    public final boolean repeating;
    private boolean rendering;
    private float startTime;
    private List<LottieThumb> frames;
    private List<LottieThumb> secondaryFrames;

    /**
     * Transient, like renderer, so it is left out of serialized state; the list is filled only
     * through addGroup.
     */
    private transient List<MGroup> groups;
    private List<AudioObject> audioObjects;
    /**
     * Length on the timeline. It is recomputed by setTrimProgress and again by setTiming, so the
     * later of the two calls decides it, and it is 1.0 while unbounded.
     */
    private float duration;
    private transient FragmentRenderer renderer;
    /**
     * Set by setTiming when the end time is NaN or infinite; renderFrame then loops the source
     * instead of using the trim window.
     */
    private boolean unbounded;
    private AEFragmentInfo.FlexibleTimeParam timingParam;
    /**
     * Trim window as fractions of the source length; actualDurationProgress is only assigned
     * together with these two, always as end minus start.
     */
    private float trimStartProgress = 0.0f;
    private float trimEndProgress = 1.0f;
    private float actualDurationProgress = 1.0f;
    public final AeFragmentInfoImpl fragmentInfo;
    /**
     * True when the media may end the fragment before its end (the range is cut at the first
     * layer left without media). Off unless set.
     */
    public boolean partialRange;
    private boolean mute;

    public AEFragTimeLineInfo(AeFragmentInfoImpl fragmentInfo, float beginTime,
                              float start, float trimEnd, boolean repeating) {
        this(fragmentInfo, beginTime, start, trimEnd, null, repeating);
    }

    public AEFragTimeLineInfo(AeFragmentInfoImpl fragmentInfo, float beginTime,
                              float start, float trimEnd, AEFragmentInfo.FlexibleTimeParam timingParam, boolean repeating) {
        this.repeating = repeating;
        this.fragmentInfo = fragmentInfo;
        this.startTime = beginTime;
        groups = new ArrayList<>();
        frames = new ArrayList<>();
        secondaryFrames = new ArrayList<>();
        audioObjects = new ArrayList<>();

        // Start and trim end are clamped to the source length and turned into trim progress:
        // source 10, start 2 and trim end 6 give trim 0.2 to 0.6 and duration 4.
        if (trimEnd > 0) {
            float currStart = Math.max(0, Math.min(start, getSourceDuration()));
            float currEnd = Math.max(0, Math.min(trimEnd, getSourceDuration()));
            setTrimProgress(currStart / getSourceDuration(), currEnd
                    / getSourceDuration());
        } else {
            // A zero or negative trim end plays the whole source.
            this.duration = getSourceDuration();
            setTrimProgress(0.0f, 1.0f);
        }
        // The end passed is begin plus the trimmed length, so setTiming keeps that length. When
        // begin plus length is not positive (begin 0 and an empty trim window), setTiming replaces
        // duration with the full source length.
        setTiming(beginTime, this.duration + beginTime, timingParam);
    }

    /**
     * The fragment's own audio is off; the media audio of its layers is then not added.
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * End of the trim window in seconds of the source: trim end 0.6 of a source of 10 gives 6.
     */
    public float getTrimEnd() {
        return trimEndProgress * getSourceDuration();
    }

    public AeFragmentInfoImpl getInfo() {
        return fragmentInfo;
    }

    public List<MGroup> getGroups() {
        return groups;
    }

    public List<AudioObject> getAudioObjects() {
        return audioObjects;
    }

    public void addGroup(MGroup mGroup) {
        groups.add(mGroup);
    }

    public void addAudioObject(AudioObject audioObject) {
        audioObjects.add(audioObject);
    }

    public void clearItems() {
        groups.clear();
        audioObjects.clear();
        rendering = false;
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    public boolean isRendering() {
        return rendering;
    }

    public List<LottieThumb> getFrames() {
        return frames;
    }

    public List<LottieThumb> getSecondaryFrames() {
        return secondaryFrames;
    }

    public AEFragmentInfo getAEFragmentInfo() {
        return fragmentInfo;
    }

    /**
     * 内部接口
     *
     * @param startTime         开始时间，为负数或NaN时保持原值
     * @param endTime           结束时间 <=0 表示 播放完为结束，NaN或无穷表示无限循环
     * @param flexibleTimeParam 可伸缩时间参数
     */
    protected void setTiming(float startTime, float endTime, AEFragmentInfo.FlexibleTimeParam flexibleTimeParam) {
        this.timingParam = flexibleTimeParam;

        if (!Float.isNaN(startTime) && startTime >= 0) {
            this.startTime = startTime;
        }
        // Unbounded timelines get a duration of 1.0, so getEndTime reports start plus 1 and
        // renderFrame does not use it.
        if (Float.isNaN(endTime) || Float.isInfinite(endTime)) {
            this.duration = 1.0f;
            this.unbounded = true;
        } else {
            this.unbounded = false;
            if (endTime > 0) {
                // Measured from the start kept above, so a rejected negative start still subtracts
                // the earlier one: start 2 kept and endTime 7 give 5.
                this.duration = endTime - this.startTime;
            } else {
                this.duration = getSourceDuration();
            }
        }

    }


    @Override
    public void renderFrame(Canvas canvas, float progress) {
        // Without a renderer (before createRenderer or after reset) nothing is drawn.
        if (renderer != null) {
            float actualProgress = -1;
            // In the unbounded branches progress is used as elapsed time in the units of the
            // source length; the bounded branches treat it as a fraction of the timeline.
            if (unbounded) {
                if (timingParam != null) {
                    actualProgress = computeProgress(timingParam, getSourceDuration(),
                            Float.POSITIVE_INFINITY, progress);
                } else {
                    float sourceDuration = getSourceDuration();
                    // Wraps elapsed time into the source: source 4 and progress 9 give 1 / 4 =
                    // 0.25.
                    actualProgress = (progress % sourceDuration) / sourceDuration;
                }
            } else {
                if (timingParam != null) {
                    // progress is scaled to time by the duration, which is also passed as the play
                    // time, so the fixed tail lands at the end of the timeline.
                    actualProgress = computeProgress(timingParam, getSourceDuration(),
                            getDuration(), progress * getDuration());
                } else {
                    // Maps 0 to 1 onto the trim window: trim 0.2 to 0.6 and progress 0.5 give 0.4.
                    // The cap stops progress above 1 from drawing past the trim end.
                    actualProgress = trimStartProgress
                            + (progress * actualDurationProgress);
                    actualProgress = Math.min(actualProgress, trimEndProgress);
                }
            }
            renderer.setProgress(actualProgress);
            renderer.draw(canvas);
        }
    }

    @Override
    public float getDuration() {
        return duration;
    }

    /**
     * Read from the fragment info on every call, so trim and duration conversions use its current
     * length.
     */
    public float getSourceDuration() {
        return this.fragmentInfo.getDuration();
    }

    /**
     * Unlike clearItems, this keeps audio objects and the rendering flag but drops the frame
     * lists, the trim window and the renderer; resetting the trim also sets duration back to the
     * full source length.
     */
    public void reset() {
        groups.clear();
        frames.clear();
        secondaryFrames.clear();
        setTrimProgress(0.0f, 1.0f);

        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
    }

    public FragmentRenderer getRenderer() {
        return renderer;
    }


    /**
     * The renderer is used without a null check, so createRenderer must have run, and reset must
     * not have run since.
     */
    public void submitFrames() {
        renderer.setup(frames, secondaryFrames, fragmentInfo);
    }

    /**
     * Builds the renderer only once; later calls, even with a different repeat flag, keep the
     * existing one until reset disposes it.
     */
    public void createRenderer(Context context, boolean repeat) {
        if (renderer == null) {
            renderer = new FragmentRenderer(context);
            renderer.setRepeat(repeat);
            renderer.setFragmentInfo(fragmentInfo);
            renderer.setLayers(fragmentInfo.getLayers());
            renderer.setTimeLines(fragmentInfo.getTimeLines());
        }
    }

    /**
     * Converts seconds to milliseconds: 1.5 becomes 1500. Ignored without a renderer.
     */
    public void setRenderTime(float time) {
        if (renderer != null) {
            renderer.setTimeMs((time * 1000f));
        }

    }

    /**
     * Maps a time to source progress for a source with a fixed head and tail around a looping
     * middle. Times in the last fixedEnd of playTime play the tail straight: source 10, fixedStart
     * 2, fixedEnd 3, playTime 20 and time 18 give (10 - 3 + 1) / 10 = 0.8. Earlier times loop over
     * the middle of length 10 - 2 - 3 = 5. With fixed start visibility, time 12 becomes 10, wraps
     * to 0 and shifts back to 2, giving 0.2. With an infinite playTime this test never holds for a
     * finite time, so the tail is not reached.
     */
    public static float computeProgress(AEFragmentInfo.FlexibleTimeParam param, float sourceDuration, float playTime, float time) {
        if (!Float.isInfinite(time) && time >= playTime - param.getFixedEnd()) {
            float fixedEndStart = sourceDuration - param.getFixedEnd() + (time - (playTime - param.getFixedEnd()));
            return fixedEndStart / sourceDuration;
        }

        float loopingDuration = sourceDuration - param.getFixedStart() - param.getFixedEnd();
        if (param.isFixedStartVisibility()) {
            time -= param.getFixedStart();
        }

        // Negative times are not wrapped, so the head plays once: time 1 becomes -1, stays -1,
        // then returns to 1, giving 0.1.
        if (time >= 0) {
            time = time % loopingDuration;
        }
        if (param.isFixedStartVisibility()) {
            time += param.getFixedStart();
        }
        return time / sourceDuration;
    }

    /**
     * Returns this for chaining. Duration follows the window: trim 0.25 to 0.75 of a source of 8
     * gives 4.
     */
    public AEFragTimeLineInfo setTrimProgress(float start, float end) {
        this.trimStartProgress = start;
        this.trimEndProgress = end;
        this.actualDurationProgress = trimEndProgress - trimStartProgress;
        this.duration = actualDurationProgress * getSourceDuration();
        return this;
    }

    @Override
    public float getStartTime() {
        return startTime;
    }

    @Override
    public float getEndTime() {
        return startTime + getDuration();
    }

    public void pauseRenderer() {
        if (null != renderer) {
            renderer.pause();
        }
    }


    @Override
    public String toString() {
        return "AEFragTimeLineInfo{" +
                "hash=" + hashCode() +
                ", mStartTime=" + startTime +
                ", mTrimStartProgress=" + trimStartProgress +
                ", mTrimEndProgress=" + trimEndProgress +
                ", mActualDurationProgress=" + actualDurationProgress +
                ", mDuration=" + duration +
                '}';
    }
}
