/*
 * Hosts a playback surface for a VirtualVideo plus an overlay frame for captions and stickers, and
 * forwards control calls to an EnhancePlaybackView. A VirtualVideo is bound with attachVideo.
 * build then clears the clips and has the video rebuild itself through this view, which takes
 * media back through applyVisual, transitionVisual, applyAudio, addPendingModel and
 * flushPendingModels. Playback callbacks from the view are turned into PlayerListener calls in
 * seconds. On each progress tick and each seek, overlay children that fall outside the current
 * time are pruned. The GroupManager built in the constructor works on the same playback view.
 */
package com.alvaza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.VisualCustomFilter;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.utils.Log;
import com.alvaza.utils.build.ExportChecks;
import com.alvaza.utils.build.GroupManager;
import com.alvaza.utils.build.PlaybackManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * 用于预览{@link VirtualVideo},可根据需求动态放置在ViewGroup，或通过{@link #setZOrderOnTop(boolean)}
 * 、{@link #setZOrderMediaOverlay(boolean)}进行元素覆盖
 */
public final class VirtualVideoView extends FrameLayout implements
        PlayerControl {

    /**
     * Option values for seekTo(float, int); that method ORs 2 into whatever option it receives
     * before passing it to the playback view.
     */
    public static final int SEEK_OPTION_CLOSEST_SYNC = 0;
    public static final int SEEK_OPTION_CLOSEST = 1;

    /**
     * Null until attachVideo, and set back to null by cleanUp and reset; every use checks for null
     * first.
     */
    private VirtualVideo virtualVideo; // current track
    /**
     * Filled by addPendingModel and replayed into the playback view by flushPendingModels, which
     * does not empty it; only cleanUp and reset clear it.
     */
    private List<M> pendingModels; // indicates the list of medias
    // that are waiting for loading
    private OnSeekCompleteListener seekCompleteListener;
    /**
     * Overlay sibling drawn above playbackView; onStart sets its aspect ratio so the caption layer
     * lines up with the picture.
     */
    private PreviewFrameLayout previewFrame;
    private AspectRatioFitMode aspectRatioFitMode;
    private float previewAspectRatio = 0.0f;
    /**
     * Zero or less means no size was set by setPreviewAspectRatio; getPreviewMaxWH then computes a
     * default, and applyPreviewState may push its own size.
     */
    private int previewMaxWH = 0;
    private int backgroundColor;
    private final EnhancePlaybackView playbackView;
    private PlayerListener playerListener;
    private FrameLayout wordLayout;
    private GroupManager groupManager;
    /**
     * Kept here because getAutoRepeat answers from this field rather than asking the playback
     * view.
     */
    private boolean autoRepeat;

    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        pendingModels = new ArrayList<>();
        aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;

        // Built with the same attrs and added before previewFrame, so it is drawn underneath the
        // overlay.
        playbackView = new EnhancePlaybackView(context, attrs);

        // The seek listener is installed here (and again by setOnSeekCompleteListener after a
        // null) and forwards to whatever seekCompleteListener holds when a seek finishes.
        registerSeekListener();
        // Shares playbackView with this view, so visuals placed through the manager and media
        // added here land in the same surface.
        groupManager = new GroupManager(this, playbackView);

        addView(playbackView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // 字幕,贴纸菜单所在的父View
        previewFrame = new PreviewFrameLayout(context, null);
        wordLayout = new FrameLayout(context);
        // previewFrame gets these params: full width, height wrapping its content, centered;
        // wordLayout inside it fills previewFrame.
        LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        previewFrame.addView(wordLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(previewFrame, flp);
        // Audio focus is requested by default; callers can turn it off with
        // setRequestAudioFocus(false).
        setRequestAudioFocus(true);
    }

    public boolean isBuilt() {
        // Reports the editor's playing state; no separate built flag is kept.
        return playbackView.isEditorPlaying();
    }

    /**
     * 获取贴图、字幕操作层，方便用户自行设置自定义标签、样式或获得焦点
     */
    public FrameLayout getWordLayout() {
        return wordLayout;
    }

    /**
     * Walks the children from last to first, so removing one does not shift the indexes still to
     * be visited. A child tagged with a CaptionObject is kept but leaves edit mode when the time
     * falls outside [start, end]. For example, a caption spanning 2 to 5 leaves edit mode at 6.0.
     * Any child without such a tag is removed whatever the time. The time is in seconds, as passed
     * by onProgress and seekTo.
     */
    private void removeOutOfRangeViews(float currentTime) {
        int count = wordLayout.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View view = wordLayout.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof CaptionObject) {
                    CaptionObject captionObject = (CaptionObject) tag;
                    if (!(captionObject.getTimelineStart() <= currentTime
                            && currentTime <= captionObject.getTimelineEnd()))
                        captionObject.quitEditCaptionMode(false, false);
                } else {
                    wordLayout.removeView(view);
                }
            }
        }
    }

    /**
     * Sets whether window of the view must be on the top, specified on Z axis
     */
    public void setZOrderOnTop(boolean onTop) {
        playbackView.setZOrderOnTop(onTop);
    }

    /**
     * Sets whether window of the view must be on the top of same Z axis
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        playbackView.setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * Sets window priority
     */
    public void setZOrder(boolean onTop, boolean isMediaOverlay) {
        setZOrderOnTop(onTop);
        setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * 是否在视频暂停时释放窗口
     *
     * @see #isReleasePlaybackOnPause()
     */
    public void setReleasePlaybackOnPause(boolean isRelease) {
        playbackView.setReleaseOnPause(isRelease);
    }

    /**
     * 是否在视频暂停时释放窗口
     *
     * @see #setReleasePlaybackOnPause(boolean)
     */
    public boolean isReleasePlaybackOnPause() {
        return playbackView.isReleaseOnPause();
    }

    /**
     * 设置是否请求音频焦点
     *
     * @param isRequest true ,请求焦点,否则放弃焦点
     */
    public void setRequestAudioFocus(boolean isRequest) {
        playbackView.setAudioFocusEnabled(isRequest);
    }

    // Sets some properties for preview
    void applyPreviewState(int previewMaxWH, float previewAspectRatio,
                           boolean isAudioClipPlayback) {
        // Tests the field, not the parameter, so a positive size already set through
        // setPreviewAspectRatio is not overwritten; the aspect ratio and smooth seek are applied
        // every time.
        if (this.previewMaxWH <= 0)
            playbackView.setMaxSize(previewMaxWH);
        playbackView.setAspectRatio(previewAspectRatio);
        playbackView.setSmoothSeek(isAudioClipPlayback);
    }

    public void refresh() {
        // The readiness result is discarded; only the call on the playback view takes place.
        playbackView.isEditorReady();
    }

    /**
     * 获得修正后的精确timeStamp，timelineStart和timelineEnd请使用修正时间戳
     *
     * @param timeStamp {@link CaptionObject#getTimelineStart()}
     *                  {@link CaptionObject#getTimelineEnd()}
     */
    public int getCorrectTimeStamp(int timeStamp) {
        float frames = timeStamp * playbackView.getFrameRate() / 1000.0f;

        // The cast applies to (frames + 0.5f), so the frame count is rounded before it is scaled
        // back. With a time base of 30, 1234 ms gives 37.02 frames, which rounds to 37, and 37 *
        // 1000 / 30 = 1233 ms.
        return (int) (frames + 0.5f) * 1000 / playbackView.getFrameRate();
    }

    /**
     * 获得修正后的精确timeStampS（秒），timelineStart和timelineEnd请使用修正时间戳
     */
    public float getCorrectTimeStampS(float timeStampS) {
        // Seconds are truncated to whole milliseconds before rounding. At a time base of 30,
        // 1.2345 s becomes 1234 ms, then 1233 ms, and is returned as 1.233 s.
        return getCorrectTimeStamp((int) (timeStampS * 1000)) / 1000.0f;
    }

    // Sets video track for preview
    void attachVideo(VirtualVideo virtualVideo) {
        // Only binds the video; nothing is built until build is called.
        this.virtualVideo = virtualVideo;
        groupManager.bindVideo(virtualVideo);
    }

    @Override
    public void build() {
        // Clips are cleared first so the rebuild starts empty; with no video attached, the view is
        // simply left without clips.
        playbackView.clearClips();
        try {
            if (virtualVideo != null)
                virtualVideo.build(this);
        } catch (InvalidStateException e) {
            if (playerListener != null) {
                // A build that throws InvalidStateException is reported as WHAT_CODE_BUILD_FAILED
                // with extra 0, and is not rethrown.
                playerListener.onPlayerError(VirtualVideo.WHAT_CODE_BUILD_FAILED, 0,
                        e.getMessage());
            }
        }
    }

    // Sets manager for preview
    void attach(PlaybackManager playbackManager) {
        playbackManager.bind(this, playbackView);
    }

    // Returns playback view in internal use
    EnhancePlaybackView getPlaybackView() {
        return playbackView;
    }

    // Queues a media to be added to the playback view later
    void addPendingModel(M mediaObject) {
        pendingModels.add(mediaObject);
    }

    // Adds the queued media to the playback view
    void flushPendingModels() {
        // Locks on playbackView so these additions do not interleave with other code holding the
        // same lock. The list is not cleared, so a second flush adds the same models again.
        synchronized (playbackView) {
            for (M model : pendingModels)
                playbackView.addMedia(model);
        }
    }

    // Adds media to the playback view
    protected boolean applyVisual(VisualM visualM, boolean isUpdate) {
        return groupManager.applyVisual(visualM, isUpdate);
    }

    // Adds media to the playback view
    protected boolean transitionVisual(VisualM visual, VisualM anchor, boolean isUpdate, boolean isAdd) {
        return groupManager.transitionVisual(visual, anchor, isUpdate, isAdd);
    }

    protected void applyAudio(AudioObject audioObject, boolean isUpdate) {
        playbackView.setAudio(audioObject, isUpdate);
    }

    /**
     * 获取当前view渲染视图的显示模式
     *
     * @see AspectRatioFitMode
     */
    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 设置view渲染视图的显示模式
     *
     * @see AspectRatioFitMode
     */
    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        Log.i("AlvaZa(VirtualVideoView)", "AspectRatioFitMode :" + (mode != null ? mode : "null"));
        aspectRatioFitMode = mode;
        // Mapping to scale modes: IGNORE_ASPECTRATIO is 0, KEEP_ASPECTRATIO is 1,
        // KEEP_ASPECTRATIO_EXPANDING is 2. A null mode is stored, but the view's scale mode is
        // left as it was.
        if (mode == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
            playbackView.setScaleMode(0);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            playbackView.setScaleMode(1);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            playbackView.setScaleMode(2);
        }
    }

    /**
     * 设置预览宽高比
     */
    public void setPreviewAspectRatio(float aspectRatio) {
        // A size of 0 clears any stored max size without touching the view's current max size.
        setPreviewAspectRatio(0, aspectRatio);
    }

    /**
     * @param wh          the video smallest size
     * @param aspectRatio to show
     */
    public void setPreviewAspectRatio(int wh, float aspectRatio) {
        // A size of zero or less clears the field, so getPreviewMaxWH falls back to its default,
        // but the view keeps whatever max size it had.
        previewMaxWH = wh;
        playbackView.setAspectRatio(aspectRatio);
        if (previewMaxWH > 0)
            playbackView.setMaxSize(wh);
        previewAspectRatio = aspectRatio;
    }

    /**
     * @see #setPreviewAspectRatio(float)
     */
    public int getPreviewMaxWH() {
        if (previewMaxWH > 0)
            return previewMaxWH;

        // The default is 960 when the screen is at least 960 px wide, otherwise the smaller of 640
        // and the width. For example, 1080 gives 960, 800 gives 640 and 480 gives 480.
        int wh = Math.min(CoreUtils.getMetrics().widthPixels, 960);
        if (wh < 960) {
            wh = Math.min(640, CoreUtils.getMetrics().widthPixels);
        }

        return wh;
    }

    /**
     * Gets the preview aspect ratio which is set by
     * {@link #setPreviewAspectRatio(float)}
     */
    public float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    /**
     * 设置预览帧率
     *
     * @param fps 限制在0到30之间
     */
    public void setPreviewFrameRate(int fps) {
        // Clamped to the range 0 to 30, so 60 becomes 30 and -5 becomes 0.
        playbackView.setFrameRate(Math.min(30, Math.max(0, fps)));
    }

    /**
     * Returns false when no listener is set, otherwise the listener's answer. Errors from the
     * playback view reach it with a null message.
     */
    boolean notifyError(int what, int extra, String msg) {
        if (playerListener != null) {
            if (ExportChecks.isRecoverable(what))
                return playerListener.onPlayerError(what, extra, msg);
            // Codes that ExportChecks does not treat as recoverable are reported as
            // WHAT_CODE_CORE_INTERNAL, with the original code moved into extra.
            return playerListener.onPlayerError(VirtualVideo.WHAT_CODE_CORE_INTERNAL, what, msg);
        } else
            return false;
    }

    /**
     * 设置播放监听
     *
     * @see PlayerListener
     */
    @Override
    public void setOnPlaybackListener(PlayerListener listener) {
        // A null listener only detaches the view callback. The old playerListener field is kept,
        // so build failures and notifyError can still reach it.
        if (listener == null) {
            playbackView.setPlaybackListener((EnhancePlaybackView.PlaybackListener) null);
        } else {
            playerListener = listener;
            playbackView.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
                @Override
                public void onStart(EnhancePlaybackView model) {
                    // In expanding mode the overlay takes the view's on-screen shape; otherwise it
                    // takes the video frame's shape. Adding 0f forces float division, so 1280 by
                    // 720 gives about 1.778.
                    if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                        if (previewFrame != null)
                            previewFrame.setAspectRatio(playbackView.getWidth() / (playbackView.getHeight() + 0f));
                    } else {
                        if (previewFrame != null)
                            previewFrame.setAspectRatio(playbackView.getVideoWidth() / (playbackView.getVideoHeight() + 0f));
                    }

                    if (null != playerListener) {
                        playerListener.onPlayerPrepared();
                    }
                }

                @Override
                public boolean onError(EnhancePlaybackView worker,
                                       int what, int extra) {
                    return notifyError(what, extra, null);
                }

                @Override
                public void onStop(EnhancePlaybackView worker) {
                    // The video's state is refreshed before completion is reported, so the
                    // listener sees the updated state.
                    if (virtualVideo != null)
                        virtualVideo.refreshState();
                    if (playerListener != null) {
                        playerListener.onPlayerCompletion();
                    }
                }

                @Override
                public void onProgress(EnhancePlaybackView model, int msec) {
                    // Milliseconds become seconds, and the overlay is pruned before the position
                    // is reported.
                    float position = msec / 1000f;
                    removeOutOfRangeViews(position);
                    if (playerListener != null) {
                        playerListener.onGetCurrentPosition(position);
                    }
                }
            });
        }
    }

    /**
     * 设置定位完成监听
     *
     * @see OnSeekCompleteListener
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        // Passing null removes the seek listener installed by the constructor; a listener set
        // later installs it again.
        if (listener != null) {
            seekCompleteListener = listener;
            // A new wrapper is installed each time; it reads seekCompleteListener when a seek
            // finishes, so the latest listener set is the one called.
            registerSeekListener();
        } else {
            playbackView.setPositionListener((EnhanceVideoEditor.PositionListener) null);
        }
    }

    private void registerSeekListener() {
        playbackView.setPositionListener(new EnhanceVideoEditor.PositionListener() {
            @Override
            public void onPosition(EnhanceVideoEditor worker, int msec) {
                if (seekCompleteListener != null)
                    seekCompleteListener.onSeekComplete(msec / 1000f);
            }
        });
    }

    /**
     * 设置播放信息监听
     *
     * @see OnInfoListener
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // No field is kept; the wrapper captures this listener, and a later call replaces the
        // wrapper.
        if (listener == null) {
            playbackView.setMessageListener((EnhanceVideoEditor.MessageListener) null);
        } else {
            playbackView
                    .setMessageListener(new EnhanceVideoEditor.MessageListener() {
                        @Override
                        public boolean onMessage(EnhanceVideoEditor worker,
                                                 int what, int extra, Object object) {
                            return listener.onInfo(what, extra, object);
                        }
                    });
        }
    }

    /**
     * 设置是否循环播放
     */
    public void setAutoRepeat(boolean isAutoRepeat) {
        Log.i("AlvaZa(VirtualVideoView)", "setAutoRepeat :" + isAutoRepeat);
        autoRepeat = isAutoRepeat;
        playbackView.setAutoRepeat(isAutoRepeat);
    }

    /**
     * 是否循环播放
     */
    public boolean getAutoRepeat() {
        return autoRepeat;
    }


    /**
     * 软解时，解码的宽度
     */
    public void setSWDecoderSize(int size) {
        playbackView.setSWDecoderSize(size);
    }

    /**
     * 声音降噪
     *
     * @param audioNsLevel 噪音级别
     */
    public boolean setAudioNsLevel(int audioNsLevel) {
        // The level is passed to the attached video as well as to the view; the result returned
        // comes only from the view.
        if (virtualVideo != null)
            virtualVideo.setAudioNsLevel(audioNsLevel);
        return playbackView.setAudioNsLevel(audioNsLevel);
    }


    /**
     * 获取声音降噪，噪音级别
     */
    public int getAudioNsLevel() {
        return playbackView.getAudioNsLevel();
    }

    @Override
    public void start() {
        Log.i("AlvaZa(VirtualVideoView)", "start ");
        playbackView.play();
    }

    @Override
    public void start(float seekTime) {
        // Seeks to the closest position before playing.
        seekTo(seekTime, SEEK_OPTION_CLOSEST);
        Log.i("AlvaZa(VirtualVideoView)", "start ");
        playbackView.play();
    }

    @Override
    public void pause() {
        Log.i("AlvaZa(VirtualVideoView)", "pause");
        playbackView.pausePlayback();
    }

    @Override
    public void stop() {
        Log.i("AlvaZa(VirtualVideoView)", "stop");
        playbackView.stopPlayback();
    }

    /**
     * 获取视频的宽
     */
    public int getVideoWidth() {
        return playbackView.getVideoWidth();
    }

    /**
     * 获取视频的高
     */
    public int getVideoHeight() {
        return playbackView.getVideoHeight();
    }

    @Override
    public float getDuration() {
        return playbackView.getDuration() / 1000f;
    }

    @Override
    public float getCurrentPosition() {
        return playbackView.getCurrentTime() / 1000f;
    }

    @Override
    public void seekTo(float seekTime) {
        // Passes option 5 rather than one of the SEEK_OPTION constants; seekTo(float, int) then
        // ORs in 2.
        seekTo(seekTime, 5);
    }

    /**
     * @param seekTime 单位：秒
     */
    public void seekTo(float seekTime, int option) {

        Log.d("AlvaZa(VirtualVideoView)", String.format(Locale.getDefault(), "seekTo:%.4f", seekTime));
        // 剔除不在范围内的控件
        removeOutOfRangeViews(seekTime);
        // Negative times only prune the overlay. Otherwise seconds are truncated to milliseconds,
        // so 2.5 s is sent as 2500 with bit 2 added to the option.
        if (seekTime >= 0) {
            playbackView.seekTo((int) (seekTime * 1000), option | 2);
            if (virtualVideo != null)
                virtualVideo.refreshState();
        }
    }

    @Override
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    /**
     * 释放窗口资源，如本窗口不再使用，请调用此方法
     */
    public void cleanUp() {
        // Destroys the playback view and drops the listener and video. The seek listener and the
        // GroupManager binding are not cleared here.
        Log.i("AlvaZa(VirtualVideoView)", "cleanUp ");
        pendingModels.clear();
        playbackView.destroy();
        aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
        playerListener = null;
        virtualVideo = null;
    }

    @Override
    public void reset() {
        // Unlike cleanUp, this leaves the view alive and the listeners attached, so a new video
        // can be attached and built.
        playbackView.clearClips();
        pendingModels.clear();
        virtualVideo = null;
    }


    /**
     * 设置预览背景色
     *
     * @param color ARGB颜色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Stored for getBackgroundColor and applied to the playback view only;
        // super.setBackgroundColor is not called, so this FrameLayout's own background is
        // unchanged.
        this.backgroundColor = color;
        playbackView.setBackgroundColor(color);
    }

    /**
     * 获取预览背景色
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }


    /**
     * 增加自定义滤镜
     *
     * @param filter 自定义滤镜
     */
    public int registerCustomFilter(VisualCustomFilter filter) {
        // Returns the value produced by addEffect for the filter's internal form.
        return playbackView.addEffect(filter.getFilterInternl());
    }

    /**
     * 扩展的视频预览
     */
    public GroupManager getExtVirtualVideoView() {
        return groupManager;
    }


}
