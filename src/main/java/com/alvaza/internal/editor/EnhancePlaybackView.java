package com.alvaza.internal.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.EffectParams;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.internal.view.GL2ViewBase;

import java.util.ArrayList;

/**
 * <p>A subclass of {@link GL2ViewBase} that previews a clip chain through
 * an {@link EnhanceVideoEditor} rendering into a {@link SurfaceRenderer}.</p>
 */

public class EnhancePlaybackView extends GL2ViewBase implements ModelFilter {
    private EnhanceVideoEditor editor;
    private SurfaceRenderer renderer;
    private boolean prepared;
    private boolean playRequested;
    /**
     * -1 means no seek is waiting. handlePrepared applies and clears any value of 0 or more.
     */
    private int pendingSeekTime = -1;
    private int pendingSeekFlags = 0;
    private int extraFlags;
    private boolean started;
    private boolean resetting;
    /**
     * Set when playback is asked for before the editor is prepared. handlePrepared then calls play
     * again.
     */
    private boolean pendingStart;
    private EnhanceVideoEditor.SortedMediaList clips;
    private float speed = 0f;
    private EnhanceVideoEditor.PositionListener positionListener;
    private boolean soundOn;
    private int maxSize = 720;
    private int bitrate = 400 * 1024;
    private boolean keepAwake = true; //keep awake
    private boolean audioFocusEnabled;
    private int frameRate = 0;
    private boolean keepAudio;
    private EnhanceVideoEditor.MessageListener messageListener;
    private ArrayList<AudioObject> audioObjects;
    private boolean releaseOnPause;
    private boolean smoothSeek;
    private boolean autoRepeat;
    private int swDecoderSize;
    /**
     * Aspect ratio of the content, handed to each renderer; 0 until set.
     */
    private float aspectRatio;
    /**
     * -1 means no level was set, so the editor keeps its own.
     */
    private int audioNsLevel = -1;

    // decode mode, from 0 to 3
    private int mode;

    /**
     * Stores the current playback position
     */
    protected int position;
    /**
     * Stores the total length of the current clip chain
     */
    protected int duration;
    /**
     * Set to true when playback ended with an error
     */
    protected boolean finished;
    protected PlaybackListener playbackListener;

    private int progressInterval = 16;
    private static int playbackFlags = 0;
    private AudioManager audioManager;

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getSystemService(Class) exists only from API 23, so older devices use the string lookup.
        audioManager = (AudioManager) (EditorUtils.isMarshmallowOrLater() ? context.getSystemService(AudioManager.class)
                : context.getSystemService(Context.AUDIO_SERVICE));
        audioObjects = new ArrayList<AudioObject>();
    }

    /**
     * Playback flags passed to the editor's build.
     */
    static int getPlaybackFlags() {
        return playbackFlags;
    }

    static int defaultFrameRate() {
        return EditorUtils.isLollipopOrLater() ? 24 : 20;
    }

    private void setVolumeStream(int mode) {
        // Volume keys are only routed when the view sits in an Activity. Other contexts are left
        // as they are.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setVolumeControlStream(mode);
        }
    }

    private void releaseEditor(boolean full) {
        release(full, true);
    }

    /**
     * With syncThread false, pending play and seek requests survive. createEditor relies on this
     * when it clears the previous editor before making a new one.
     */
    private void release(boolean full, boolean syncThread) {
        synchronized (this) {
            // While this is true, createEditor refuses to run.
            resetting = true;
            finished = false;
            if (syncThread) {
                playRequested = false;
                pendingStart = false;
                pendingSeekTime = -1;
            }

            if (editor != null) {

                if (editor.isPlaying()) {
                    editor.stop();
                }

                editor.reset();
                editor.release();
                editor = null;
                removeCallbacks(progressTicker);
                prepared = false;
                started = false;
            }

            // Only destroy asks for a full release. It also drops the listeners and the progress
            // ticker.
            if (full) {
                progressTicker = null;
                playbackListener = null;
                messageListener = null;
            }
            mode = 0;
            setKeepScreenOn(false);
            resetting = false;
            abandonAudioFocus();
        }
        System.gc();
    }

    /**
     * newClip is the new clip, nextClip the next one, visual the one being replaced. Returns false
     * unless an editor is prepared.
     */
    private synchronized boolean updateVisual(VisualM visual, VisualM newClip,
                                              VisualM nextClip, boolean isClear, boolean keepPts) {

        if (prepared && editor != null) {
            boolean ungrouped = true;
            // Grouped clips skip the clip-list update and are passed to the editor as they are.
            if (newClip != null) {
                if (newClip.getGroup() != null) {
                    ungrouped = false;
                }
                if (ungrouped) {
                    if (nextClip != null) {
                        // A following clip that belongs to a group is not passed on. Otherwise it
                        // is prepared first.
                        if (nextClip.getGroup() != null) {
                            nextClip = null;
                        } else {
                            nextClip.prepare();
                        }
                    }
                    clips.addMedia(newClip, nextClip, false);
                    // With no old clip given, the list entry sharing newClip's hash code is taken as
                    // the old clip.
                    if (visual == null) {
                        //find oldVisual
                        visual = (VisualM) clips.getById(newClip.getHashCode());
                    }
                }
            }

            // For a grouped clip, an old clip with the same hash code is not treated as a
            // replacement.
            if (!ungrouped && visual != null && newClip.getHashCode() == visual.getHashCode()) {
                visual = null;
            }

            // Playback is paused around the update and restarted in the finally block, so it
            // resumes even if the editor throws.
            boolean playing = editor.isPlaying();
            try {
                if (playing) {
                    editor.pause();
                }
                return editor.updateDataSource(visual, newClip, nextClip, isClear, keepPts);
            } finally {
                // The old clip leaves the list only when it differs from the new one or no new
                // clip is given. This happens after the editor has seen it.
                if (visual != null && newClip != null && visual.getHashCode() != newClip.getHashCode()
                        || visual != null && newClip == null) {
                    clips.removeMedia(visual);
                }
                if (playing) {
                    editor.start();
                }
            }
        }

        return false;
    }

    private boolean requestAudioFocus() {
        return (audioFocusEnabled &&
                (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
    }

    private synchronized boolean createEditor() {
        // started stays true from creation until handlePrepared, so a second call before then does
        // nothing.
        if (started || resetting || clips == null) {
            return false;
        }

        // An empty chain is reported as error -275, and the listener's answer becomes the return
        // value.
        if (clips.size() <= 0) {
            started = false;
            finished = true;
            removeCallbacks(progressTicker);
            if (playbackListener != null) {
                return playbackListener
                        .onError(this, -275, 0);
            }
            return false;
        }

        if (messageListener != null) {
            messageListener.onMessage(null, 2, 0, null);
        }

        // Clears any earlier editor but keeps pendingStart, which startPlayback sets before
        // calling here.
        release(false, false);

        editor = new EnhanceVideoEditor();
        editor.setPreparedListener(preparedListener);
        editor.setSaveProgressListener(saveProgressListener);
        editor.setCompletionListener(completionListener);
        editor.setErrorListener(errorListener);
        editor.setMessageListener(messageListener);
        editor.setPositionListener(positionListener);
        // Clips are sorted before being added, so the editor receives them in sorted order.
        EnhanceVideoEditor.sortMedia(clips);

        for (int i = 0; i < clips.size(); i++) {
            editor.addMedia(clips.get(i));
        }
        // Audio given through setAudio before this editor existed is added here.
        for (AudioObject object : audioObjects) {
            editor.addAudioSource(object, false);
        }
        // The renderer is null until the surface is set up. surfaceCreated hands it over later.
        editor.setRenderer(renderer);

        // config editor
        editor.setMaxSize(maxSize);
        editor.setMode(mode);
        editor.setAutoRepeat(autoRepeat);
        if (audioNsLevel >= 0) {
            editor.setAudioNsLevel(audioNsLevel);
        }
        int fps = getFrameRate();
        editor.buildAsync(soundOn, speed, fps, bitrate, keepAudio, isKeepAwake());

        // prepared turns true only in handlePrepared.
        started = true;
        prepared = false;

        return true;
    }

    private void abandonAudioFocus() {
        if (audioFocusEnabled) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Starts the clip chain preview. If the editor is not prepared yet, it is
     * created and playback starts once it is prepared.
     */
    public void play() {
        startPlayback(false);
    }

    /**
     * Returns whether the editor exists and is prepared.
     *
     * @return true if the editor is prepared.
     */
    public boolean isEditorPlaying() {
        return prepared && editor != null;
    }


    /**
     * Sets the decode mode. When the editor is prepared it is passed on to the editor,
     * otherwise it is stored for the next editor.
     *
     * @param mode a value from 0 to 3
     * @return true if the mode was accepted
     */
    public boolean setMode(int mode) {
        // With a prepared editor the value goes to the editor unchecked. Only the stored value is
        // limited to 0 to 3.
        if (prepared && editor != null) {
            return editor.setMode(mode);
        }

        if (mode >= 0 && mode <= 3) {
            this.mode = mode;
            return true;
        }
        return false;
    }

    /**
     * Pauses playback; a start asked for before the editor is prepared is dropped. With
     * release on pause, the editor is released and the next play rebuilds it at the same time.
     */
    public void pausePlayback() {
        pendingStart = false;
        if (isPlaying()) {
            togglePlayback();
            if (releaseOnPause) {
                int time = getCurrentTime();
                int flags = extraFlags;
                releaseEditor(false);
                pendingSeekTime = time;
                pendingSeekFlags = flags;
            }
        }
    }

    /**
     * Creates the editor if it is not prepared, otherwise pauses playback.
     */
    public void togglePlayback() {
        // Once prepared, this only pauses and clears playRequested; it never starts the editor.
        // Before that, it creates the editor and marks playback as wanted.
        boolean play = true;
        if (!prepared) {
            createEditor();
        } else {
            if (editor == null) {
                return;
            } else {
                editor.pause();
                removeCallbacks(progressTicker);
                play = false;
                setKeepScreenOn(false);
            }
        }
        playRequested = play;
    }

    /**
     * Detects whether the editor is currently playing.
     *
     * @return true if the editor exists and is playing.
     */
    public boolean isPlaying() {
        boolean result = false;

        if (null != editor) {
            result = editor.isPlaying();
        }

        return result;
    }

    /**
     * Returns the frame rate. If none was set, the default depends on the API
     * version of the device.
     *
     * @return Frame rate (fps) for the editor.
     */
    public int getFrameRate() {
        return frameRate <= 0 ? defaultFrameRate() : frameRate;
    }

    /**
     * Add editor Effect
     */
    public int addEffect(EffectParams effectParams) {
        if (isEditorPlaying()) {
            return this.editor.addFilter(effectParams);
        }
        // -4 is returned when no prepared editor exists.
        return -4;
    }

    /**
     * Sets the frame rate of the clip chain.
     *
     * @param frameRate frame rate, 0 or less for the default
     * @return Returns the current reference to the view.
     */
    public EnhancePlaybackView setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    /**
     * Sets the playback speed passed to the next editor.
     *
     * @param speed
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Jumps to any position in the preview.
     *
     * @param time  position to seek to
     * @param flags seek flags
     */
    public void seekTo(int time, final int flags) {
        // The seek is stored after createEditor and applied by handlePrepared. It stays stored if
        // no editor could be created, until a release with syncThread clears it.
        if (!prepared) {
            createEditor();
            pendingSeekTime = time;
            pendingSeekFlags = flags;
        } else if (editor != null) {
            // Smooth seek goes to the nearest key frame rather than the closest frame.
            editor.seekTo(time, smoothSeek ? flags & ~1 : flags);
            // surfaceChanged reuses these flags when it seeks again.
            extraFlags = flags; //save last seekFlag
        }
    }

    /**
     * Registers a PlaybackListener to get playback information.
     *
     * @param listener PlaybackListener callback
     */
    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setMessageListener(
            EnhanceVideoEditor.MessageListener listener) {
        messageListener = listener;
    }

    public void setPositionListener(
            EnhanceVideoEditor.PositionListener listener) {
        positionListener = listener;
    }

    protected void onCompletion(EnhanceVideoEditor videoEditor) {
        if (playbackListener != null) {
            // finished is set by the error listener, so a run that ended in an error skips the
            // final progress report.
            if (!finished) {
                playbackListener.onProgress(this, getAudioLevel());
            }
            playbackListener.onStop(this);
        }
        removeCallbacks(progressTicker);
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
        if (prepared) {
            if (editor != null) {
                editor.setSoundOn(on);
            }
        }
    }

    @Override
    protected void onSurfaceSetup(boolean surfaceCreated, int width, int height) {

        if (!EnhanceVideoEditor.isInitialized()) {
            throw new IllegalStateException("AlvaZa not initialized!");
        }

        setGLVersion(3);
        setupSurface(surfaceCreated, width, height);

        // A new renderer is made on each surface setup, replacing any earlier one.
        renderer = new SurfaceRenderer(this);
        renderer.setScale(aspectRatio);
        renderer.setMessageListener(new SurfaceRenderer.MessageListener() {
            @Override
            public void onMessage(SurfaceRenderer renderer, int what, int arg0, Object obj) {
                if (messageListener != null) {
                    // Renderer messages 1 and 2 are forwarded as 3 and 4. The editor passed along
                    // may still be null.
                    if (what == 1) {
                        messageListener.onMessage(editor, 3, arg0, obj);
                    } else if (what == 2) {
                        messageListener.onMessage(editor, 4, arg0, obj);
                    }
                }
            }
        });
        setRenderer(renderer);
    }



    public synchronized boolean setAudio(AudioObject audio, boolean replace) {

        if (replace && clips != null) {
            // Audio entries are gathered first and removed afterwards, so the list is not changed
            // while being iterated.
            ArrayList<M> r = new ArrayList<M>();

            for (M m : clips) {

                if (m instanceof AudioObject) {
                    r.add(m);
                }
            }

            for (M m : r) {
                clips.removeMedia(m);
            }
        }

        {
            if (replace) {
                audioObjects.clear();
            }

            if (audio != null) {
                // The audio is also kept here so the next createEditor adds it again.
                audioObjects.add(audio);
            }

            if (editor != null) {
                // Without an editor the audio is still stored, but false is returned.
                return editor.addAudioSource(audio, replace);
            }
        }

        return false;
    }

    @Override
    public synchronized boolean addMedia(M clip) {

        // The clip list is fixed once the editor is prepared, and null clips are rejected.
        if (prepared || (clip == null)) {
            return false;
        }

        if (clips == null) {
            clips = new EnhanceVideoEditor.SortedMediaList();
        }

        return clips.addMedia(clip);
    }

    /**
     * set a clip
     *
     * @param visual        new clip
     * @param next          next clip
     * @param useTransition
     * @param keepPts
     * @return true if successful, false othewise
     */
    public boolean setVisual(final VisualM visual, final VisualM next, boolean useTransition, boolean keepPts) {
        return updateVisual(null, visual, next, useTransition, keepPts);
    }

    /**
     * Removes the given clip.
     *
     * @param visual clip to remove
     * @param keepPts
     */
    public boolean setVisual(final VisualM visual, boolean keepPts) {
        return updateVisual(visual, null, null, false, keepPts);
    }

    /**
     * getMode
     *
     * @return the decode mode
     */
    public int getMode() {
        if (prepared && editor != null) {
            return editor.getMode();
        }
        return mode;
    }

    /**
     * Stops the clip chain preview when it's started
     */
    public void stopPlayback() {
        if (prepared && editor != null) {
            editor.stop();
        }

        // The ticker, screen flag and volume stream are reset even when no editor exists.
        removeCallbacks(progressTicker);
        setKeepScreenOn(false);
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    public void setReleaseOnPause(boolean release) {
        releaseOnPause = release;
    }

    public boolean isReleaseOnPause() {
        return releaseOnPause;
    }

    /**
     * Sets the aspect ratio of the content; the renderer fits it into the view.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (null != renderer)
            renderer.setScale(aspectRatio);
    }

    public void setSmoothSeek(boolean smooth) {
        smoothSeek = smooth;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        if (editor != null)
            editor.setAutoRepeat(autoRepeat);
    }

    /**
     * Width the software decoder decodes to; kept for the engine.
     */
    public void setSWDecoderSize(int size) {
        swDecoderSize = size;
    }

    /**
     * The level is kept for the next editor. Returns false without an editor.
     */
    public boolean setAudioNsLevel(int level) {
        audioNsLevel = level;
        if (editor != null)
            return editor.setAudioNsLevel(level);
        return false;
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Width of the rendered video, 0 before an editor exists.
     */
    public int getVideoWidth() {
        return editor != null ? editor.getOutputWidth() : 0;
    }

    /**
     * Height of the rendered video, 0 before an editor exists.
     */
    public int getVideoHeight() {
        return editor != null ? editor.getOutputHeight() : 0;
    }

    public boolean isEditorReady() {
        if (prepared && editor != null) {
            return editor.refresh();
        }
        return false;
    }


    public int getAudioLevel() {
        if (editor != null)
            return editor.getDuration();
        return 0;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setAudioFocusEnabled(boolean use) {
        this.audioFocusEnabled = use;
    }

    public boolean isKeepAwake() {
        return keepAwake;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the editor and renderer if the view is collected without destroy having
            // been called.
            destroy();
        } finally {
            super.finalize();
        }

    }

    /**
     * Removes all clips and audio objects and releases the editor.
     */
    public void clearClips() {
        if (clips != null) {
            // Clips are released before the list is dropped. The editor release keeps the
            // listeners.
            clips.release();
            clips.clear();
            clips = null;
        }

        audioObjects.clear();

        removeCallbacks(progressTicker);
        releaseEditor(false);

    }

    /**
     * Always returns false.
     */
    @Deprecated
    public boolean isReady() {
        return false;
    }

    /**
     * Returns the total length of the clip chain.
     *
     * @return the duration of the clip chain.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Has no effect.
     *
     * @param hw
     * @return this view
     */
    public EnhancePlaybackView setFlag(boolean hw) {

        return this;
    }

    /**
     * Sets the scaling mode of the renderer.
     *
     * @param mode scale mode
     */
    public void setScaleMode(int mode) {
        if (null != renderer)
            renderer.setScaleMode(mode);
    }

    @Override
    public void setBackground(Drawable background) {
        // Ignored.
    }

    @Override
    public void setBackgroundColor(int color) {
        // The view itself stays transparent and the color goes to the renderer. With no renderer
        // yet, the color is not kept.
        super.setBackgroundColor(0);
        if (null != renderer)
            renderer.setClearColor(color);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        synchronized (this) {
            // With nothing pending, the current position is sought again with flag 0x5 added to
            // the last seek flags. If no editor is prepared, the position reads 0 and seekTo
            // creates one.
            if (!pendingStart && !playRequested && pendingSeekTime == -1) {
                seekTo(getCurrentTime(), 0x5 | extraFlags);
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Gives an editor that outlived the previous surface the renderer back.
        if (null != editor)
            editor.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // The editor is paused and unhooked from the renderer before the surface goes away.
        if (null != editor) {
            if (editor.isPlaying()) {
                editor.pause();
            }
            editor.setRenderer(null);
        }

        if (null != renderer)
            renderer.detach();
        super.surfaceDestroyed(holder);

    }

    /**
     * Returns a value that indicates the current playback time.
     *
     * @return a value that indicates the current playback time.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the max video size, limited to the larger screen dimension.
     *
     * @param maxSize
     */
    public void setMaxSize(int maxSize) {

        // The size is capped by the larger display side. Asking for 4096 on a 1080 x 2340 screen
        // stores 2340. The editor only picks it up on the next createEditor.
        int size = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels
        );

        this.maxSize = Math.min(maxSize, size);
        if (null != renderer)
            renderer.setMaxSize(this.maxSize);

    }

    protected void handlePrepared(EnhanceVideoEditor videoEditor) {
        synchronized (this) {
            prepared = true;
            started = false;
            // The length is known once prepared; progress events (5) keep it current afterwards.
            duration = videoEditor.getDuration();

            // A pending seek wins and cancels playRequested. With nothing pending, the preview is
            // placed at 0.
            if (pendingSeekTime >= 0) {
                seekTo(pendingSeekTime, pendingSeekFlags);
                pendingSeekTime = -1;
                pendingSeekFlags = 0;
                playRequested = false;
            } else if (!playRequested && !pendingStart) {
                seekTo(0, 0);
            }

            // Now that prepared is true, play starts the editor directly.
            if (pendingStart) {
                pendingStart = false;
                play();
            }

            // togglePlayback on a prepared editor pauses it, leaving the preview at 0.
            if (playRequested) {
                seekTo(0, 0);
                togglePlayback();
            }

            if (playbackListener != null) {
                playbackListener.onStart(this);
            }
        }
    }

    //keep awake
    public void setKeepAwake(boolean enable) {
        this.keepAwake = enable;
    }

    /**
     * Returns a value that represents the current playback time.
     *
     * @return An int that represents the current playback time.
     */
    public int getCurrentTime() {
        if (prepared && editor != null) {
            return editor.getCurrentPosition();
        }
        return 0;
    }

    public void destroy() {
        stopPlayback();
        clearClips();
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }
        releaseEditor(true);
    }


    private EnhanceVideoEditor.PreparedListener preparedListener = new EnhanceVideoEditor.PreparedListener() {
        @Override
        public void onPrepared(EnhanceVideoEditor editor) {
            handlePrepared(editor);
        }
    };

    private EnhanceVideoEditor.SaveProgressListener saveProgressListener = new EnhanceVideoEditor.SaveProgressListener() {
        @Override
        public void onSaveProgress(EnhanceVideoEditor mediaEditor, int ptsMs, int duration) {
            position = ptsMs;
            EnhancePlaybackView.this.duration = duration;
            if (renderer != null) {
                // Float division: 1500 ms of 6000 gives 0.25. A duration of 0 gives NaN or
                // Infinity instead of throwing.
                renderer.setProgress((float) position / EnhancePlaybackView.this.duration);
            }
        }
    };

    private EnhanceVideoEditor.CompletionListener completionListener = new EnhanceVideoEditor.CompletionListener() {
        @Override
        public void onCompletion(EnhanceVideoEditor videoEditor) {
            EnhancePlaybackView.this.onCompletion(videoEditor);
        }
    };

    private EnhanceVideoEditor.ErrorListener errorListener = new EnhanceVideoEditor.ErrorListener() {
        @Override
        public boolean onError(EnhanceVideoEditor videoEditor, int what, int extra) {
            // finished makes onCompletion skip its last progress report.
            started = false;
            finished = true;
            removeCallbacks(progressTicker);
            if (playbackListener != null) {
                return playbackListener.onError(EnhancePlaybackView.this, what, extra);
            }
            return false;
        }
    };
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focus) {
            switch (focus) {
                // Permanent loss pauses and gives up the focus, while transient loss only pauses.
                // Nothing resumes playback when focus comes back.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pause and give up the focus.
                    if (isPlaying()) {
                        togglePlayback();
                    }
                    abandonAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_NONE:
                    // If we're playing, pause.
                    if (isPlaying()) {
                        togglePlayback();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Posts regular progress report to PlaybackListener
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (playbackListener != null) {
                playbackListener.onProgress(EnhancePlaybackView.this, getCurrentTime());
                // Reschedules itself every progressInterval ms, 16 by default. This happens only
                // while playing and only while a listener is set.
                if (isPlaying()) {
                    postDelayed(this, progressInterval);
                }
            }

        }
    };


    public interface PlaybackListener {
        void onStart(EnhancePlaybackView playbackView);

        void onProgress(EnhancePlaybackView playbackView, int time);

        boolean onError(EnhancePlaybackView playbackView, int what, int extra);

        void onStop(EnhancePlaybackView playbackView);
    }

    private void startPlayback(boolean resume) {
        try {
            // Before preparation the start is remembered, and handlePrepared calls play again.
            if (!prepared || (editor == null)) {
                pendingStart = true;
                createEditor();
            } else {
                // resume skips audio focus, screen-on, the progress ticker and the volume stream.
                // Within this class it is only ever false.
                if (!resume) {

                    requestAudioFocus();
                    setKeepScreenOn(true);
                    removeCallbacks(progressTicker);
                    postDelayed(progressTicker, progressInterval);
                    setVolumeStream(AudioManager.STREAM_MUSIC);
                }
                if (!isPlaying()) {
                    this.editor.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
