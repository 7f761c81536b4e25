/*
 * Collects everything that makes up one edited video (scenes, background and picture-in-picture
 * media, music, subtitles, captions, dewatermark regions, effects, AE fragments, custom draws,
 * watermark, trailer and filters) and turns it into render models for a preview view, a snapshot
 * editor or an export editor. Most add and set methods only record state in lists and fields.
 * build, getSnapshot and export each run a build pass, applyToView or applyToEditor, that sizes
 * the output and then builds background, scene, group, effect, overlay and MV models and adds them
 * in a fixed layer order. Scene data lives in a PlaybackManager shared with a PipManager, and
 * previewSize is written early in each pass and read by every later step. After build, the update
 * and delete methods patch the live preview in place, and reset releases the built objects and
 * editors.
 */
package com.alvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.exception.SnapshotOnMainThreadException;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.ModelFilter;
import com.alvaza.internal.editor.modal.EditableMedia;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.TransitionM;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;
import com.alvaza.models.Watermark;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.models.internal.EffectItem;
import com.alvaza.models.internal.ExtMosaic;
import com.alvaza.models.internal.MusicConfig;
import com.alvaza.models.internal.RenderableTimeLine;
import com.alvaza.models.mv.MVTemplate;
import com.alvaza.models.mv.MVTemplateManager;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.build.ApplyLottieHandler;
import com.alvaza.utils.build.CanvasDrawHelper;
import com.alvaza.utils.build.CaptionEffectHandler;
import com.alvaza.utils.build.ExportChecks;
import com.alvaza.utils.build.MediaObjectBuilder;
import com.alvaza.utils.build.PipManager;
import com.alvaza.utils.build.PlaybackManager;
import com.alvaza.utils.build.SceneTimeline;
import com.alvaza.utils.build.SingleMediaResolver;
import com.alvaza.utils.build.SceneBuilder;
import com.alvaza.utils.build.VideoBuildUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide the VE engine the basic functions.
 * i.e.
 * set the background music
 * add the media object
 * set the watermark
 */
@SuppressWarnings("unused")
public final class VirtualVideo implements VisualFilterInterface {
    private static final String TAG = "VirtualVideo";
    /**
     * @hide
     */
    public static final int WHAT_CODE_CORE_INTERNAL = -101;
    /**
     * @hide
     */
    public static final int WHAT_CODE_AUTH_FAILED = -401;
    public static final float CAPTION_STATIC_SHOW_MIN_DURATION = 2.0f;// s

    public static final int WHAT_INVALID_PARAM = -4;
    /**
     * Insufficient disk space
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_LOW_DISK = WHAT_CODE_CORE_INTERNAL - 180;//-281;
    /**
     * {@link #export(Context, String, VideoConfig, ExportListener)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_WRITE_FILE = WHAT_CODE_CORE_INTERNAL - 171;// -272;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_LOAD_IMAGE = WHAT_CODE_CORE_INTERNAL - 173;//-274;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_LOAD_VIDEO = WHAT_CODE_CORE_INTERNAL - 174;//-275;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = WHAT_CODE_CORE_INTERNAL - 159;//-260;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = WHAT_CODE_CORE_INTERNAL - 160;//-261;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = WHAT_CODE_CORE_INTERNAL - 161;//-262;
    /**
     * @hide
     */
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = WHAT_CODE_CORE_INTERNAL - 162;//-263;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = WHAT_CODE_CORE_INTERNAL - 164;// -265;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = WHAT_CODE_CORE_INTERNAL - 163;// -264;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_DECODE_VIDEO = WHAT_CODE_CORE_INTERNAL - 165;// -266;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_DECODE_AUDIO = WHAT_CODE_CORE_INTERNAL - 166;// -267;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}
     *
     * @hide
     */
    public static final int RESULT_CORE_ERROR_UNKNOWN = WHAT_CODE_CORE_INTERNAL - 156;// -257;
    /**
     * Has the same value, -9, as RESULT_EDITOR_NO_MEDIA, so a receiver cannot tell the two apart
     * by value.
     */
    public static final int WHAT_EDITOR_NO_MEDIA = -9;
    public static final int WHAT_CORE_API_CALL_FAILED = -7;
    /**
     * Reported by export through the listener and by build through the view's notifyError when the
     * engine is not initialized.
     */
    public static final int WHAT_EDITOR_NO_INITIALIZED = -10;

    /**
     * Declared here but not produced by any method in this class.
     */
    public static final int WHAT_CODE_BUILD_FAILED = -11;
    /**
     * Sent by export when this instance already holds an export editor, that is, while an earlier
     * export is still running.
     */
    public static final int WHAT_INVALID_OPERATION = -2;
    /**
     * @hide
     */
    public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    /**
     * Not final, unlike most codes here. In the file-copy path of doExport it is sent both when
     * the listener stops the copy and when the copy reports an error.
     */
    public static int WHAT_EXPORT_CANCEL = -8;
    /**
     * @hide
     */
    public static int RESULT_SUCCESS = 0;
    /**
     * {@link ExportListener#onExportEnd(int, int, String)}  仅用于export回调
     *
     * @hide
     */
    public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;
    /**
     * @hide
     */
    public static final int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;
    /**
     * @hide
     */
    public static final int INFO_WHAT_PLAYBACK_FPS = 3;
    /**
     * @hide
     */
    public static final int INFO_WHAT_PLAYBACK_FIRST_FRAME = 4;
    /**
     * @hide
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;
    /**
     * Same value as WHAT_EDITOR_NO_MEDIA.
     */
    public static final int RESULT_EDITOR_NO_MEDIA = -9;
    /**
     * 请检查包名、cpu架构、证书等是否正确；错误码在回调的errorCode中。
     *
     * @hide
     */
    public static final int RESULT_APPVERIFY_ERROR = -401;
    /**
     * @hide
     */
    public SceneBuilder helper;
    /**
     * Takes priority over watermark in doExport: when a builder is set, a new Watermark is made
     * from it and the watermark field is not used.
     */
    private WatermarkBuilder watermarkBuilder;
    private Trailer trailer;
    /**
     * Used by doExport only when no WatermarkBuilder is set.
     */
    private Watermark watermark;
    /**
     * Set at the end of applyToView and cleared only by reset. While it is true, export throws
     * IllegalArgumentException, so one instance serves either preview or export.
     */
    private boolean playing;// Is the current object using for playback?
    /**
     * Chooses the layer order in both build passes: when true, MV models, blends and watermark
     * effects are added before the subtitle overlays, otherwise after them. It also changes which
     * anchor getPreviewVisual returns. Starts true, and reset sets it back to true.
     */
    private boolean titlingFirst;
    /**
     * Set by build. The timeline scene edits and the PIP update and delete calls do nothing while
     * it is null, and reset does not clear it.
     */
    private VirtualVideoView previewView;
    /**
     * Scene visuals of the current preview, built by applyToView and handed to the SceneTimeline
     * it creates. reset clears it.
     */
    private List<VisualM> visuals;
    /**
     * Cleared at the start of every buildVisuals and released and cleared by reset.
     */
    private List<M> pendingObjects = new ArrayList<>();
    /**
     * Holds the scene visuals of the latest pass: buildVisuals clears it and the caller adds the
     * new list. getTransitions reads it together with the scenes.
     */
    private List<VisualM> visualList = new ArrayList<>();
    /**
     * Only image and video entries are turned into models by buildBackgroundVisuals; other media
     * types are skipped.
     */
    private List<MediaObject> backgroundMedia;
    /**
     * A non-null exportEditor marks an export in progress and is released on finish, cancel or
     * failure. snapshotEditor is built on the first getSnapshot and reused until reset.
     */
    private EnhanceVideoEditor exportEditor, snapshotEditor;
    /**
     * Kept in 0..3 by setAudioNsLevel and passed to both the export editor and the preview view.
     */
    private int audioNsLevel;
    /**
     * Export length in milliseconds from setExportDuration; 0 until set. It is passed to
     * SceneBuilder and SingleMediaResolver.
     */
    private int exportDuration = 0;
    /**
     * Filled by VirtualAudio.attachMusic. Both lists are added as audio sources in each build
     * pass.
     */
    private List<AudioObject> musicAudios;
    /**
     * Besides music audio, buildGroupVisuals appends the original audio of every custom draw and
     * AE fragment here.
     */
    private List<AudioObject> audioObjects;
    /**
     * When true, applyMvFilters copies the current filterConfigs onto every visual model loaded
     * from the MV.
     */
    private boolean mvFilterEnabled;
    /**
     * 0 means no MV template: applyMvTo then builds a template from mvEffects. Any other value
     * loads that MV. Adding an AE fragment that covers all scenes outside the lottie callbacks
     * sets it back to 0.
     */
    private int mvId = 0;
    /**
     * Passed to the MV template's load call on each applyMvTo.
     */
    private boolean mvMusicRemoved = false;
    /**
     * Music objects as added. They are read by cadence detection, the music filter and
     * SingleMediaResolver.
     */
    private List<Music> musicList;
    /**
     * Only cleared, by reset; nothing in this class adds to it.
     */
    private List<Watermark> watermarkList;
    /**
     * Index from effect type to its items, so clearEffect(EffectType) can remove one type's items
     * from effects.
     */
    private Map<EffectType, List<EffectItem>> effectsByType;
    /**
     * Index from EffectInfo key to its items, used by clearEffect(EffectInfo).
     */
    private Map<Integer, List<EffectItem>> effectsByKey;
    /**
     * Flat list of every added effect item; the build passes create animation effects from this
     * list.
     */
    private List<EffectItem> effects;
    /**
     * Animation effects built from effects during a build pass or updateEffects. clearEffects,
     * updateEffects and reset release them.
     */
    private List<AnimationEffects> animationEffects;//Maintain special effects objects
    /**
     * Animation effects created from dewatermark objects of watermark type, rebuilt on each pass
     * and patched by updateDewatermark.
     */
    private List<AnimationEffects> watermarkEffects;
    //Maintain subtitle objects.
    private List<CaptionLiteObject> subtitles, blendSubtitles;
    /**
     * Each caption, once built for the preview, is bound to a map from lite-object path to its
     * overlay images.
     */
    private List<CaptionObject> captions;
    /**
     * Dewatermark objects. Mosaic and blur types become blend visuals; the watermark type becomes
     * an animation effect.
     */
    private List<DewatermarkObject> dewatermarks;
    //Mv special effects
    private List<BlendEffectObject> mvEffects;
    //Media objects loaded from the current MV
    private List<M> mvObjects;
    /**
     * Objects drawn by the shared custom-draw layer; addCustomDraw appends and reset clears.
     */
    private List<CustomDrawObject> customDraws;
    /**
     * The one canvas layer created by buildGroupVisuals when custom draws or AE fragments exist.
     * It stays null otherwise and is replaced by each later pass that creates one.
     */
    private CustomDrawM customDraw;
    /**
     * Working size shared by a build pass. The max side is written first, getMediaObjectOutSize
     * fills width and height from the media and ratio, and watermark, overlays, picture-in-picture
     * and the custom layer read the result.
     */
    private Size previewSize = new Size(0, 0);
    /**
     * previewAspectRatio is overwritten by applyToView from the view and by
     * configureSnapshotEditor from the first AE fragment. aspectRatio comes from the export config
     * and is passed to SceneBuilder.
     */
    private float previewAspectRatio = 0,
            aspectRatio = -1; //<0 invalid.
    /**
     * Copied from the export config in doExport and passed to SceneBuilder.
     */
    private boolean hwEncoderEnabled = true;
    /**
     * AE fragment timelines from addAEFragment, the lottie load callbacks and collectAEFragments.
     * releaseProcessor finishes them and empties the list.
     */
    private List<AEFragTimeLineInfo> aeFragments = new ArrayList<>();
    /**
     * Set by each buildVisuals call: true from applyToEditor, false from applyToView. reset skips
     * cleaning the scenes' bound image objects while it is true.
     */
    private boolean wordMode = false;
    private ApplyLottieHandler lottieHandler;
    /**
     * Decided by applyFilters and passed to SingleMediaResolver at export.
     */
    private boolean multiFilter = true;
    private List<VisualFilterConfig> filterConfigs;
    /**
     * Overlay images for subtitles and captions. Rebuilt on each pass, and changed in place by the
     * caption and subtitle update and delete methods.
     */
    private List<OverlayImage> imageFileItems;
    private CaptionEffectHandler captionEffectHandler;
    /**
     * Blend visuals of mosaic and blur dewatermark objects, added after the MV models in
     * applyMvTo.
     */
    private List<BlendVisualM> blendVisuals;
    /**
     * Created at the end of applyToView and cleared by reset. The timeline forms of addScene,
     * updateScene and removeScene act only through it.
     */
    private SceneTimeline previewSession;

    /**
     * Holds the scene list, filters and drawer shared with the build passes and PipManager.
     */
    private final PlaybackManager playbackManager;
    private final PipManager pipManager;
    /**
     * Guards the wait in prepareSnapshotEditor and the lottie callback that ends it.
     */
    private final Object syncLock = new Object();


    /**
     * Creates every list up front, so later methods and reset can iterate them without null
     * checks.
     */
    public VirtualVideo() {
        // Construction still succeeds when AlvaZa is not initialized. build, export and snapshot
        // check again and fail there.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e(TAG, "AlvaZa  not be initialized....");
        }
        customDraws = new ArrayList<>();
        titlingFirst = true;
        musicAudios = new ArrayList<>();
        audioObjects = new ArrayList<>();
        musicList = new ArrayList<>();
        watermarkList = new ArrayList<>();
        effectsByType = new HashMap<>();
        effectsByKey = new HashMap<>();
        effects = new ArrayList<>();
        animationEffects = new ArrayList<>();
        watermarkEffects = new ArrayList<>();
        subtitles = new ArrayList<>();
        blendSubtitles = new ArrayList<>();
        captions = new ArrayList<>();
        dewatermarks = new ArrayList<>();
        backgroundMedia = new ArrayList<>();
        mvEffects = new ArrayList<>();
        mvId = 0;
        mvMusicRemoved = false;
        filterConfigs = new ArrayList<>();
        imageFileItems = new ArrayList<>();
        captionEffectHandler = new CaptionEffectHandler();
        lottieHandler = new ApplyLottieHandler();
        blendVisuals = new ArrayList<>();
        // PipManager below is built on this PlaybackManager, so this line must come first.
        playbackManager = new PlaybackManager(this);
        pipManager = new PipManager(playbackManager);
    }

    /**
     * Returns the same PlaybackManager this object builds from, so scene changes made through it
     * are seen by the next pass.
     */
    public PlaybackManager getExtVirtualVideo() {
        return playbackManager;
    }

    /**
     * Set whether titles and special effects are applied outside the MV layer.
     *
     * @param outer True is advanced.
     */
    public void setEnableTitlingAndSpEffectOuter(boolean outer) {
        this.titlingFirst = outer;
    }

    public boolean isEnableTitlingAndSpEffectOuter() {
        return this.titlingFirst;
    }

    public boolean isMVFilterEnabled() {
        return mvFilterEnabled;
    }

    /**
     * Set whether the current filters are applied to the MV.
     */
    public VirtualVideo setMVFilterEnabled(boolean mvFilterEnabled) {
        this.mvFilterEnabled = mvFilterEnabled;
        return this;
    }

    /**
     * Sums the scene durations in seconds. applyMvTo uses the result to stretch MV audio to the
     * full video.
     */
    public float getDuration() {
        return VideoBuildUtils.totalDuration(playbackManager.getScenes());
    }

    public Music addMusic(String filePath, float timelineFrom, float timelineTo, int mixFactor) throws InvalidArgumentException {
        // Uses the normal music filter with no reverb.
        return addMusic(filePath, timelineFrom, timelineTo, mixFactor, MusicFilterType.MUSIC_FILTER_NORMAL);
    }

    public Music addMusic(String filePath, float timelineFrom, float timelineTo, int mixFactor, MusicFilterType type) throws InvalidArgumentException {
        // The two times are used as the clip range here, with the timeline range left at 0..0.
        return addMusicInternal(filePath, timelineFrom, timelineTo, 0, 0, mixFactor, 1.0f, type, 0, false);
    }

    /**
     * Like the previous overload but passes a reverb value to the Music's filter.
     */
    public Music addMusic(String filePath, float timelineFrom, float timelineTo, int mixFactor, MusicFilterType type, float reverb)
            throws InvalidArgumentException {
        return addMusicInternal(filePath, timelineFrom, timelineTo, 0, 0, mixFactor, 1.0f, type, reverb, false);
    }

    /**
     * add music.
     *
     * @param filePath     The path of the music.
     * @param timelineFrom The background music on the timeline start time.
     * @param timelineTo   The background music on the timeline end time.
     * @param mixFactor    Background music volume value.
     * @param speed        Background music playback rate.
     * @return Music
     * @throws InvalidArgumentException The parameter error.
     */
    public Music addMusic(String filePath, float timelineFrom, float timelineTo, int mixFactor, float speed, boolean looping) throws InvalidArgumentException {
        // Uses the normal music filter.
        return addMusic(filePath, timelineFrom, timelineTo, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, looping);
    }


    public Music addMusic(String filePath, float timelineFrom, float timelineTo, int mixFactor, float speed, MusicFilterType type, boolean looping)
            throws InvalidArgumentException {

        // Here the two times become the timeline range and the clip range stays 0..0, the reverse
        // of the overloads that take a filter type without a speed.
        return addMusicInternal(filePath, 0, 0, timelineFrom, timelineTo,
                mixFactor, speed,
                type, 0, looping);
    }

    public Music addMusic(String filePath,
                          float clipStart,
                          float clipEnd,
                          float timelineFrom,
                          float timelineTo,
                          int mixFactor,
                          float speed,
                          boolean looping) throws InvalidArgumentException {
        // The only public overload that sets clip and timeline ranges together.
        return addMusicInternal(filePath, clipStart, clipEnd, timelineFrom, timelineTo, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, 0, looping);
    }


    /**
     * Creates a Music from the path, sets its clip range, timeline range, mix factor, speed and
     * filter, and attaches it last so the attached object is fully configured. The same Music is
     * returned for later changes.
     */
    private Music addMusicInternal(String filePath,
                                   float clipStart,
                                   float clipEnd,
                                   float timelineFrom,
                                   float timelineTo,
                                   int mixFactor,
                                   float speed,
                                   MusicFilterType type,
                                   float reverb,
                                   boolean looping)
            throws InvalidArgumentException {
        final Music md = createMusic(filePath);
        md.setTimeRange(clipStart, clipEnd);
        md.setTimelineRange(timelineFrom, timelineTo);
        md.setMixFactor(mixFactor);
        md.setSpeed(speed);
        md.setMusicFilter(type, reverb);
        addMusic(md, looping);
        return md;
    }

    /**
     * Attaches without looping.
     */
    public VirtualVideo addMusic(Music md) throws InvalidArgumentException {
        return addMusic(md, false);
    }

    /**
     * Music
     *
     * @param md
     * @param looping
     * @return VirtualVideo
     * @throws InvalidArgumentException
     */
    public VirtualVideo addMusic(Music md, boolean looping) throws InvalidArgumentException {
        // The three lists passed here are the ones that clearMusic and reset empty and that the
        // build passes read.
        VirtualAudio.attachMusic(md, looping, audioObjects, musicAudios, musicList, TAG);
        return this;
    }


    /**
     * Beat roughly search.
     *
     * @param callback The callback when statistics.
     */
    public void getCadenceTime(VirtualAudio.CadenceTimeCallback callback) {
        // Uses a cadence of 0.5.
        getCadenceTime(0.5f, callback);
    }

    public void getCadenceTime(float cadence, VirtualAudio.CadenceTimeCallback callback) {
        // Works on the Music objects in musicList.
        VirtualAudio.detectCadence(musicList, cadence, callback);
    }

    /**
     * add scene
     *
     * @param scene scene
     */
    public synchronized VirtualVideo addScene(Scene scene) {
        // Appends to the scene list of the playback manager; the scene is only rendered by the
        // next build pass.
        playbackManager.addScene(scene);
        return this;
    }

    /**
     * add scene at timeline.
     *
     * @param scene
     * @param timeline
     */
    public void addScene(Scene scene, int timeline) {
        // Only acts on a built preview: before build, or after reset clears previewSession, the
        // call is ignored and the scene is not stored.
        if (previewView == null || previewSession == null) return;
        previewSession.insert(scene, timeline);
    }

    /**
     * update scene
     */
    public void updateScene(Scene scene) {
        // Ignored before build and after reset, like the timeline form of addScene.
        if (previewView == null || previewSession == null) return;
        previewSession.update(scene);
    }

    /**
     * remove scene
     */
    public void removeScene(Scene scene) {
        // Ignored before build and after reset.
        if (previewView == null || previewSession == null) return;
        previewSession.remove(scene);
    }

    /**
     * Add picture-in-picture media.
     *
     * @param mediaObject
     */
    public synchronized VirtualVideo addPIPMediaObject(MediaObject mediaObject) {
        // Works before build; the media is turned into a visual by pipManager.buildVisuals in the
        // next pass.
        pipManager.addMedia(mediaObject);
        return this;
    }

    /**
     * Update pip media item.
     *
     * @param mediaObject
     */
    public synchronized VirtualVideo updatePIPMediaObject(MediaObject mediaObject) {
        if (mediaObject == null || previewView == null) return this;
        // Anchor 2 is the custom-draw layer if present, else the first visual MV model, else the
        // first blend visual, else the first overlay image.
        pipManager.updateMedia(mediaObject, getPreviewVisual(2));
        return this;
    }

    /**
     * Delete pip item.
     *
     * @param object
     */
    public synchronized VirtualVideo deletePIPMediaObject(MediaObject object) {
        // Null media, or no preview built, leaves everything unchanged.
        if (object == null || previewView == null) return this;
        pipManager.removeMedia(object);
        return this;
    }

    /**
     * Add background media of the video.
     *
     * @param mo MediaObject
     * @return VirtualVideo
     */
    public synchronized VirtualVideo addBackgroundMedia(MediaObject mo) {
        // Background media are placed under the scene visuals by buildBackgroundVisuals.
        backgroundMedia.add(mo);
        return this;
    }

    /**
     * Add subtitle.
     *
     * @param mo CaptionLiteObject
     * @return VirtualVideo
     */
    public VirtualVideo addSubtitle(CaptionLiteObject mo) {
        // The assert is checked only when assertions are enabled; otherwise a null argument
        // reaches getPath.
        assert mo != null;
        // An empty path drops the subtitle with a warning. Mask-applied subtitles become blend
        // visuals in applyMvTo; the others become overlay images.
        if (!TextUtils.isEmpty(mo.getPath())) {
            if (mo.isAppliedByMask()) {
                blendSubtitles.add(mo);
            } else {
                subtitles.add(mo);
            }

        } else {
            Log.w(TAG, "Add subtitle failed,path not exists.");
        }
        return this;
    }

    /**
     * Add caption.
     *
     * @param caption CaptionObject
     */
    public VirtualVideo addCaption(CaptionObject caption) {
        // Turned into overlay images on the next build pass; on a built preview updateCaption adds
        // it and draws it at once.
        captions.add(caption);
        return this;
    }

    /**
     * 去水印.
     *
     * @param dewatermark DewatermarkObject
     */
    public VirtualVideo addDewatermark(DewatermarkObject dewatermark) {
        // The object's type decides at build time whether it becomes a blend visual or a watermark
        // animation effect.
        dewatermarks.add(dewatermark);
        return this;
    }

    public void addCustomDraw(CustomDrawObject cdo) {
        // Null is ignored. The binding is set to nulls before the object joins customDraws, which
        // the custom-draw layer walks on every frame.
        if (cdo == null) return;
        cdo.bindCanvasObjectInternal(null, null);
        customDraws.add(cdo);
    }

    /**
     * special effect
     *
     * @param type      滤镜类型。
     * @param timeStart 开始时间。
     * @param timeEnd   结束时间。
     * @param args      参数列表，参照type指定的参数列表。
     */
    public VirtualVideo addEffect(EffectType type, float timeStart, float timeEnd, Object... args)
            throws InvalidArgumentException {
        // A null type adds nothing. Otherwise one item goes into the flat list and into the type
        // index, so items of one type pile up in order and clearEffect(EffectType) removes them
        // together.
        if (type != null) {
            final EffectItem item = new EffectItem(null, -1, type, timeStart, timeEnd, args);
            effects.add(item);
            List<EffectItem> appliedEffectItems;
            if (effectsByType.containsKey(type)) {
                appliedEffectItems = effectsByType.get(type);
            } else {
                appliedEffectItems = new ArrayList<>();
            }
            appliedEffectItems.add(item);
            effectsByType.put(type, appliedEffectItems);
        }
        return this;
    }


    public VirtualVideo addEffect(EffectInfo effectInfo) throws InvalidArgumentException {
        // Ignores null, and ignores an info that has neither a filter id (it is -1) nor an effect
        // type.
        if (effectInfo == null) return this;
        if (effectInfo.getFilterId() == -1 && effectInfo.getEffectType() == null) return this;
        // Infos that share a key land in one list, so clearEffect with any of them removes all of
        // them.
        int key = effectInfo.getKey();
        final EffectItem item = new EffectItem(effectInfo);
        effects.add(item);
        List<EffectItem> appliedEffectItems;
        if (effectsByKey.containsKey(key)) {
            appliedEffectItems = effectsByKey.get(key);
        } else {
            appliedEffectItems = new ArrayList<>();
        }
        if (appliedEffectItems != null) {
            appliedEffectItems.add(item);
            effectsByKey.put(key, appliedEffectItems);
        }
        return this;
    }

    /**
     * set watermark
     */
    public VirtualVideo setWatermark(Watermark wm) {
        // Ignored by doExport while a WatermarkBuilder is set.
        watermark = wm;
        return this;
    }

    /**
     * Set watermark.
     */
    public VirtualVideo setWatermark(WatermarkBuilder builder) {
        watermarkBuilder = builder;
        return this;
    }


    /**
     * set video trailer
     */
    public VirtualVideo setTrailer(Trailer tl) {
        // Added to the export editor in doExport and to the playback view in applyToView.
        trailer = tl;
        return this;
    }

    /**
     * Clear the effects of the specified type.
     *
     * @param type EffectType
     * @return VirtualVideo
     */
    public VirtualVideo clearEffect(EffectType type) {
        // Removes the type's items from the flat list and empties the type's list; the map keeps
        // the key. Animation effects already built are not touched until updateEffects or the next
        // pass.
        if (effectsByType.containsKey(type)) {
            final List<EffectItem> appliedEffectItems = effectsByType.get(type);
            if (appliedEffectItems != null) {
                for (EffectItem item : appliedEffectItems) {
                    effects.remove(item);
                }
                appliedEffectItems.clear();
            }
        }
        return this;
    }

    public VirtualVideo clearEffect(EffectInfo info) {
        // info must not be null, because its key is read first. Works like the type form, through
        // effectsByKey.
        int key = info.getKey();
        if (effectsByKey.containsKey(key)) {
            final List<EffectItem> appliedEffectItems = effectsByKey.get(key);
            if (appliedEffectItems != null) {
                for (EffectItem item : appliedEffectItems) {
                    effects.remove(item);
                }
                appliedEffectItems.clear();
            }
        }
        return this;
    }

    /**
     * Empties the effect lists without releasing any animation effect; both callers release them
     * first.
     */
    private VirtualVideo clearEffectLists() {
        animationEffects.clear();
        effectsByType.clear();
        effectsByKey.clear();
        effects.clear();
        return this;
    }

    /**
     * Remove all animation effects from view.
     *
     * @param vv VirtualVideoView
     * @return VirtualVideo
     */
    public VirtualVideo clearEffects(VirtualVideoView vv) {
        // With a null view or no animation effects, only the lists are cleared and nothing is
        // detached.
        if (vv != null && animationEffects.size() > 0) {
            for (AnimationEffects ae : animationEffects) {
                vv.getExtVirtualVideoView().detachGroup(ae, false);
                ae.release();
            }
            vv.refresh();
        }
        clearEffectLists();
        return this;
    }

    /**
     * Remove all background music.
     *
     * @return VirtualVideo
     */
    public VirtualVideo clearMusic() {
        // Empties the three music lists without releasing the audio objects, unlike reset.
        audioObjects.clear();
        musicAudios.clear();
        musicList.clear();
        return this;
    }

    /**
     * change filter
     */
    public boolean changeFilter(int filterId) {
        // Wraps a single config. Id 0 passes false and any other id passes true; with one config
        // applyFilters keeps that flag. Returns false only when applyFilters throws.
        List<VisualFilterConfig> configs = new ArrayList<>();
        boolean multiFilter = false;
        if (filterId != 0) {
            multiFilter = true;
        }

        configs.add(new VisualFilterConfig(filterId));
        try {
            applyFilters(configs, multiFilter);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> filterConfigList) throws InvalidArgumentException {
        applyFilters(filterConfigList, true);
    }

    /**
     * Copies the given configs into filterConfigs and sets multiFilter: null or empty gives false,
     * more than one gives true, exactly one keeps the argument. For example two configs with false
     * still give true. The list then goes to the playback manager, the MV models when enabled, and
     * the custom-draw layer.
     */
    private void applyFilters(List<VisualFilterConfig> filterConfigList, boolean multiFilter) throws InvalidArgumentException {
        if (filterConfigs == null) {
            filterConfigs = new ArrayList<>();
        } else {
            filterConfigs.clear();
        }
        this.multiFilter = multiFilter;
        if (filterConfigList == null || filterConfigList.size() == 0) {
            this.multiFilter = false;
        } else if (filterConfigList.size() > 1) {
            this.multiFilter = true;
        }
        if (filterConfigList != null) {
            for (int i = 0; i < filterConfigList.size(); i++) {
                filterConfigs.add(filterConfigList.get(i));
            }
        }
        playbackManager.applyFilters(filterConfigs);
        applyMvFilters();
        applyFiltersToCustomDraw();
    }

    @Override
    public void changeFilter(int filterId, float... params) throws InvalidArgumentException {
        VisualFilterConfig config = new VisualFilterConfig(filterId, params);
        List<VisualFilterConfig> configs = new ArrayList<>();
        configs.add(config);
        try {
            applyFilters(configs, config.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        List<VisualFilterConfig> configs = new ArrayList<>();
        configs.add(config);
        try {
            applyFilters(configs, config.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live list; applyFilters empties and refills this same list.
        return filterConfigs;
    }

    /**
     * Whether to remove the music of the MV.
     *
     * @param removeMVMusic
     */
    public void removeMVMusic(boolean removeMVMusic) {
        // Read by applyMvTo as the load flag the next time a template is loaded.
        this.mvMusicRemoved = removeMVMusic;
    }

    /**
     * Set MV.
     *
     * @param mv
     */
    public void setMV(int mv) {
        // Clears mvEffects, which applyMvTo only uses while the MV id is 0, so effects added
        // earlier are lost even when 0 is set again.
        this.mvId = mv;
        mvEffects.clear();
    }

    public int getCurrentMVId() {
        return mvId;
    }

    /**
     * Set the preview aspect ratio.
     *
     * @param previewAspectRatio
     */
    public void setPreviewAspectRatio(float previewAspectRatio) {
        // Read by configureSnapshotEditor only when there is no AE fragment; applyToView
        // overwrites it with the view's ratio.
        this.previewAspectRatio = previewAspectRatio;
    }

    /**
     * Get the current preview frame.
     *
     * @param context  Context used to build the snapshot editor.
     * @param time     seconds.
     * @param snapshot Output bitmap.
     * @return Successful
     */
    public boolean getSnapshot(Context context, float time, Bitmap snapshot) {
        // No preview motion and no mask motion, with a black background.
        return getSnapshot(context, time, snapshot, false);
    }

    /**
     * Get the current preview frame.
     *
     * @param context
     * @param time                second.
     * @param snapshot
     * @param enablePreviewMotion
     * @return
     */
    public synchronized boolean getSnapshot(Context context, float time, Bitmap snapshot, boolean enablePreviewMotion) {
        // Mask motion off and a black background.
        return getSnapshot(context, time, snapshot, enablePreviewMotion, Color.BLACK);
    }

    /**
     * Get the current preview frame.
     *
     * @param context
     * @param time                second.
     * @param snapshot
     * @param enablePreviewMotion
     * @param backgroundColor
     * @return
     */
    public synchronized boolean getSnapshot(Context context, float time, Bitmap snapshot, boolean enablePreviewMotion, int backgroundColor) {
        // Passes false for mask motion.
        return getSnapshot(context, time, snapshot, false, enablePreviewMotion, backgroundColor);
    }

    /**
     * Get the current preview frame.
     *
     * @param context
     * @param time                second.
     * @param snapshot
     * @param enablePreviewMotion
     * @param enableMaskMotion
     * @return
     */
    public synchronized boolean getSnapshot(Context context, float time, Bitmap snapshot, boolean enablePreviewMotion, boolean enableMaskMotion) {
        // Takes preview motion first and mask motion second, the reverse of the six-argument form,
        // and swaps them in the call.
        return getSnapshot(context, time, snapshot, enableMaskMotion, enablePreviewMotion, Color.BLACK);
    }

    /**
     * Get the current preview frame.
     *
     * @param context
     * @param timeInSec           Seconds.
     * @param snapshot
     * @param enableMaskMotion
     * @param enablePreviewMotion
     * @param backgroundColor
     * @return
     */
    public synchronized boolean getSnapshot(Context context, float timeInSec, Bitmap snapshot, boolean enableMaskMotion, boolean enablePreviewMotion, int backgroundColor) {

        // Must run off the main thread, since the first call can block waiting for lottie loading
        // and building; on the main thread it throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "Snapshot on main thread.");
            throw new SnapshotOnMainThreadException("Snapshot on main thread.");
        }
        int maxTextureSize = 0;
        // The editor is built once. Preview motion, background colour and bitmap size of the first
        // call stay in effect until reset, and later calls only capture. For example a first
        // 1280x720 bitmap sets a target side of 1280.
        if (snapshotEditor == null) {
            // A context is needed only for the first call, which builds the editor.
            if (context == null) {
                Log.w(TAG, "Context is null while snapshot`s not built.");
                return false;
            }
            // snapshot must be non-null here, because its size sets the target side.
            maxTextureSize = Math.max(snapshot.getWidth(), snapshot.getHeight());
            try {
                prepareSnapshotEditor(context, enablePreviewMotion, backgroundColor, maxTextureSize);
            } catch (InvalidStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Converts seconds with s2ms before capturing. Mask motion is honoured per call.
        return snapshotEditor.captureFrame(MiscUtils.s2ms(timeInSec), snapshot, enableMaskMotion);
    }

    /**
     * @param context
     * @param previewMotion
     * @param frameColor
     * @param targetSize
     * @throws InvalidStateException
     */
    private void prepareSnapshotEditor(Context context, boolean previewMotion, int frameColor, int targetSize) throws InvalidStateException {
        // getSnapshot turns this exception into a false result.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa  not be initialized.................");
            throw new InvalidStateException("AlvaZa  not be initialized.");
        }
        // An existing editor is reset and reused rather than replaced.
        if (snapshotEditor == null) {
            snapshotEditor = new EnhanceVideoEditor();
        } else {
            snapshotEditor.reset();
        }
        int maxPreviewSize = targetSize;
        // Preview motion raises the target side to at least 320, so a 200x150 bitmap gives 320;
        // without motion it stays 200.
        if (previewMotion) {
            maxPreviewSize = Math.max(320, targetSize);
        }
        // Height 0 leaves the other side to getMediaObjectOutSize in applyToEditor, which uses
        // this width as the max side.
        previewSize.set(maxPreviewSize, 0);
        // Set by the callback, which may run before the wait below is entered.
        final boolean[] loaded = {false};
        //wait until the lottie resources are loaded
        if (previewMotion && !lottieHandler.load(context, mvId, playbackManager.getScenes(), new ApplyLottieHandler.LoadCallback() {
            @Override
            public void onLoaded(AeFragmentInfoImpl ae) {
                if (ae != null) {
                    ae.setUseAllScene(true);
                    addAEFragmentInternal(ae, 0, 0, true);
                }
                synchronized (syncLock) {
                    loaded[0] = true;
                    syncLock.notifyAll();
                }
            }
        })) {
            synchronized (syncLock) {
                try {
                    // The loop guards against wakeups before loaded is set. An interrupt is
                    // printed and ends the wait, and configuration goes on.
                    while (!loaded[0])
                        syncLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after any AE fragment from the callback has been added, so the build sees it.
        configureSnapshotEditor(previewMotion, frameColor);
    }

    private void configureSnapshotEditor(boolean enablePreviewMotion, int frameColor) {
        // When AE fragments exist, the first one's width over height replaces previewAspectRatio,
        // e.g. 720x1280 gives 0.5625; with none, the stored ratio is kept.
        for (AEFragTimeLineInfo aeFragTimeLineInfo : aeFragments) {
            //here use the first element of aeFragments to adjust
            previewAspectRatio = aeFragTimeLineInfo.getInfo().getWidth() / (aeFragTimeLineInfo.getInfo().getHeight() + 0f);
            break;
        }
        // Builds with no centre crop, no hardware-encoder preference and offlineOnly false.
        applyToEditor(snapshotEditor, previewAspectRatio, false, false, false);
        // Any scene in COMBINATION_MODE turns preview mode on even when the caller asked for none.
        if (!enablePreviewMotion) {
            for (int i = 0; i < playbackManager.getScenes().size(); i++) {
                Scene sce = playbackManager.getScenes().get(i);
                if (sce.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
                    enablePreviewMotion = true;
                    break;
                }
            }
        }
        snapshotEditor.setPreviewMode(enablePreviewMotion);
        // previewSize was filled by applyToEditor above, so its max side and ratio match the built
        // models.
        snapshotEditor.setMaxSize(previewSize.max());
        // The ratio is width over height as a float, e.g. 1280x720 gives about 1.78.
        snapshotEditor.build(true, previewSize.width / (previewSize.height + 0f), false, false, false, frameColor);
    }


    /**
     * 获取指定的帧保存到指定的snapshot
     *
     * @param strSourceFilePath 视频文件地址
     * @param timeInSec         帧发生的时间点（秒）
     * @param snapshot          输出图像
     * @return 是否成功
     */
    public static boolean getSnapShot(String strSourceFilePath, float timeInSec, Bitmap snapshot) {
        // The time is taken in seconds and truncated to ms, so 2.5 becomes 2500.
        return EnhanceVideoEditor.getSnapshot(strSourceFilePath, snapshot, (int) (timeInSec * 1000), false);
    }

    /**
     * 获取指定的帧保存到指定的snapshot
     *
     * @param strSourceFilePath 视频文件地址
     * @param timeInSec         帧发生的时间点（秒）
     * @return 是否成功
     */
    public static boolean getSnapShot(String strSourceFilePath, float timeInSec, Bitmap snapshot, boolean previewAsMV) {
        // The seconds are truncated to milliseconds as in the other overload; previewAsMV is
        // passed through.
        return EnhanceVideoEditor.getSnapshot(strSourceFilePath, snapshot, (int) (timeInSec * 1000), previewAsMV);
    }

    /**
     * 视频帧提取保存成图片 static
     *
     * @param videoPathIn        输入视频路径
     * @param bitmapPathOut      输出图像存储路径
     * @param timeInSec          帧发生的时间点（秒）
     * @param nFrameWidthOut     导出图片期望宽
     * @param nFrameHeightOut    导出图片期望高
     * @return true:成功；false：失败。
     */
    public static boolean getSnapShot(String videoPathIn,
                                      String bitmapPathOut,
                                      float timeInSec,
                                      int nFrameWidthOut,
                                      int nFrameHeightOut) {
        // Static; uses no state of this object.
        return VideoBuildUtils.saveFrame(videoPathIn,
                bitmapPathOut,
                timeInSec,
                nFrameWidthOut,
                nFrameHeightOut);
    }

    /**
     * Export video timeline.
     *
     * @param context
     * @param outputFile Output file path(.mp4)
     * @param config     Export parameters.
     * @param eventHandler
     * @return VirtualVideo
     */
    public VirtualVideo export(final Context context, final String outputFile,
                               final VideoConfig config,
                               final ExportListener eventHandler) {
        // An uninitialized AlvaZa is reported through the listener rather than thrown. Use for
        // playback does throw.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa not be initialized.................");
            if (eventHandler != null)
                eventHandler.onExportEnd(WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa not be initialized");
            return this;
        }
        // Throws instead of reporting, because a built preview holds models this export would
        // build again.
        if (playing)
            throw new IllegalArgumentException("Current object using for playback,Please create new one!");
        // One export per instance at a time.
        if (exportEditor != null) {
            Log.e(TAG, "Exporting.");
            if (eventHandler != null)
                eventHandler.onExportEnd(WHAT_INVALID_OPERATION, 0, "Exporting");
            return this;
        }

        // Created before the auth check, so a second export started meanwhile is answered
        // "Exporting".
        exportEditor = new EnhanceVideoEditor();
        exportEditor.reset();
        // 0 means export is allowed; another value is passed to the listener as the extra code.
        final int result = AlvaZaAuth.enableEditorBase();
        if (result == 0) {
            AlvaZaAuth.checkExport();
            // load returns true when nothing is pending, and doExport runs here. Otherwise the
            // callback adds the loaded AE fragment to cover all scenes and then runs doExport.
            boolean loadAeDone = lottieHandler.load(context, mvId, playbackManager.getScenes(), new ApplyLottieHandler.LoadCallback() {
                @Override
                public void onLoaded(final AeFragmentInfoImpl ae) {
                    if (ae != null) {
                        ae.setUseAllScene(true);
                        addAEFragmentInternal(ae, 0, 0, true);
                    }
                    doExport(outputFile, config, eventHandler);
                }
            });
            if (loadAeDone) {
                doExport(outputFile, config, eventHandler);
            }
        } else {
            Log.e(TAG, "Export auth failed,result:" + result);
            // The refused editor is released, so a later export is not answered "Exporting".
            releaseExportEditor();
            if (eventHandler != null) {
                eventHandler.onExportEnd(WHAT_CODE_AUTH_FAILED, result, "AlvaZa auth faild");
            }
        }
        return this;
    }

    /**
     * Throws when the view or callback is null or there is no scene. The callback can run on this
     * thread or later from the lottie callback.
     */
    public void asyncGetPreviewSize(final VirtualVideoView view, final PreviewSizeCallBack callback) throws InvalidArgumentException {
        if (view == null || callback == null || playbackManager.getScenes().size() == 0) {
            throw new InvalidArgumentException("asyncGetPreviewSize, param is null");
        }
        if (mvId != 0) {
            // When loading finishes through the callback, the AE fragment's aspect ratio is used;
            // when load returns true at once, ratio 0 is used.
            boolean loadAeDone = lottieHandler.load(view.getContext(), mvId, playbackManager.getScenes(), new ApplyLottieHandler.LoadCallback() {
                @Override
                public void onLoaded(AeFragmentInfoImpl ae) {
                    float ratio = 0.f;
                    if (ae != null) {
                        ratio = ae.getAspectRatio();
                    }

                    // Height 0 lets getMediaObjectOutSize derive the size from the view's max
                    // side.
                    Size size = new Size(0, 0);
                    size.set(view.getPreviewMaxWH(), 0);
                    getMediaObjectOutSize(playbackManager.getScenes(), ratio, size);
                    callback.onPreivewSize(size);
                }
            });
            if (loadAeDone) {
                Size size = new Size(0, 0);
                size.set(view.getPreviewMaxWH(), 0);
                getMediaObjectOutSize(playbackManager.getScenes(), 0, size);
                callback.onPreivewSize(size);
            }
        } else {
            Size size = new Size(0, 0);
            size.set(view.getPreviewMaxWH(), 0);
            getMediaObjectOutSize(playbackManager.getScenes(), 0, size);
            callback.onPreivewSize(size);
        }
    }

    private void doExport(final String outputFile, final VideoConfig config, final ExportListener eventHandler) {
        // Centre crop is used only with aspect ratio 0 and square size calculation on.
        boolean enableCropCenter = config.getAspectRatio() == 0 && config.isCalcSquareSize();

        // previewSize starts as the requested size. applyToEditor then recomputes it, and
        // config.setVideoSize below writes the result back into the config.
        previewSize.set(config.getVideoWidth(), config.getVideoHeight());
        // These values are stored before applyToEditor because buildVisuals hands them to
        // SceneBuilder.
        exportEditor.setAudioNsLevel(audioNsLevel);
        hwEncoderEnabled = config.isEnableHWEncoder();
        aspectRatio = config.getAspectRatio();

        // Builds every model into the export editor and recomputes previewSize, so it must precede
        // setVideoSize and the watermark.
        applyToEditor(exportEditor, config.getAspectRatio(), enableCropCenter, config.isEnableHWEncoder(), true);

        config.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
        // The builder is checked and converted to a Watermark placed either by gravity with x and
        // y adjustments or by a show rect.
        if (watermarkBuilder != null) {
            ExportChecks.checkWatermark(watermarkBuilder.getView(), watermarkBuilder.getPath());
            Watermark wk = new Watermark(watermarkBuilder.getPath());
            if (watermarkBuilder.isGravityMode()) {
                wk.setGravity(watermarkBuilder.getGravity());
                wk.setXAdj(watermarkBuilder.getXAdj());
                wk.setYAdj(watermarkBuilder.getYAdj());
            } else {
                wk.setShowRect(watermarkBuilder.getShowRect());
            }
            // Watermark placement reads previewSize, which is final only after applyToEditor.
            applyWatermark(wk, exportEditor);
        } else if (watermark != null) {
            applyWatermark(watermark, exportEditor);
        }
        if (trailer != null) {
            applyTrailer(exportEditor);
        }

        final VideoConfig2 exportConfig = config.getVideoConfiguration();
        // The path is checked after the models are built, so the editor is released before
        // throwing.
        if (TextUtils.isEmpty(outputFile)) {
            // Released first, so a later export is not answered "Exporting".
            releaseExportEditor();
            throw new IllegalArgumentException("Export filepath is null.");
        }
        // Missing parent folders are created; the result of mkdirs is not checked.
        final File dst = new File(outputFile).getParentFile();
        if (dst != null && !dst.exists())
            dst.mkdirs();

        // Given all state of this object. A non-null result whose path starts with "/" is treated
        // as one local file that can be copied instead of encoded.
        MediaObject source = SingleMediaResolver.resolve(config.getAspectRatio(), config.getVideoWidth(),
                mvId, multiFilter, musicList, watermarkBuilder, trailer, playbackManager.getScenes(),
                exportDuration, subtitles, blendSubtitles, captions, dewatermarks, mvEffects,
                animationEffects, effects, aeFragments, customDraws);

        LogUtil.i(TAG, "doExport :" + outputFile + ">> " + source);


        if (source != null && source.getMediaPath().startsWith("/")) {
            //a single local media: copy it instead of encoding
            if (eventHandler != null) {
                eventHandler.onExportStart();
            }
            // Returning true from onProgress stops the copy. While processed is below total, a
            // false answer from the listener ends with WHAT_EXPORT_CANCEL and lost auth ends with
            // WHAT_CODE_AUTH_FAILED. When processed reaches total, RESULT_SUCCESS is sent.
            FileUtils.AsyncCopyFile(new File(source.getMediaPath()), new File(outputFile), new FileUtils.IExport2() {
                @Override
                public boolean onProgress(int processed, int total) {
                    if (processed < total) {
                        if (eventHandler != null) {
                            if (!eventHandler.onExporting(processed, total)) {
                                releaseExportEditor();
                                eventHandler.onExportEnd(WHAT_EXPORT_CANCEL, 0, "Export cancel");
                                return true;
                            }
                        }
                        if (!AlvaZaAuth.exportEnable()) {
                            releaseExportEditor();
                            if (eventHandler != null) {
                                eventHandler.onExportEnd(WHAT_CODE_AUTH_FAILED, 0, AlvaZaAuth.exportFailedMsg());
                            }
                            return true;
                        }
                    } else {
                        // The editor built earlier is released on success too, though the copy did
                        // not use it.
                        releaseExportEditor();
                        if (eventHandler != null)
                            eventHandler.onExportEnd(RESULT_SUCCESS, 0, null);
                    }
                    return false;
                }

                @Override
                public void onError() {
                    // A copy error is reported as a cancel, with the same code as a user stop.
                    releaseExportEditor();
                    if (eventHandler != null)
                        eventHandler.onExportEnd(WHAT_EXPORT_CANCEL, 0, "Export cancel");
                }
            });
        } else {
            // Every other case is encoded by the export editor.
            exportWithEditor(outputFile, config, exportConfig, eventHandler);
        }


    }

    private void exportWithEditor(final String outputFile, final VideoConfig config, final VideoConfig2 exportConfig, final ExportListener eventHandler) {
        int code = exportEditor.exportVideo(outputFile,
                config.getVideoDescription(),
                exportConfig,
                config.getAudioConfiguration(),
                false,
                new EnhanceVideoEditor.ExportListener2() {
                    // Set on the first stop, so cancelExport is requested once and later progress
                    // calls are ignored.
                    private boolean cancelled = false;

                    @Override
                    public void onStart(EnhanceVideoEditor editor) {
                        if (eventHandler != null)
                            eventHandler.onExportStart();
                    }

                    @Override
                    public void onProgress(EnhanceVideoEditor editor, int progress, int total) {
                        if (cancelled) return;
                        if (eventHandler != null) {
                            if (!eventHandler.onExporting(progress, total)) {
                                cancelled = true;
                                exportEditor.cancelExport();
                            }
                        }

                        // Auth is checked on every progress call, and losing it cancels the
                        // export.
                        if (!AlvaZaAuth.exportEnable()) {
                            cancelled = true;
                            exportEditor.cancelExport();
                        }
                    }

                    @Override
                    public void onFinish(EnhanceVideoEditor editor, int result) {
                        // Released before the listener is called, so onExportEnd can start a new
                        // export on this instance.
                        releaseExportEditor();
                        // Success codes are passed on unchanged. Others arrive as
                        // WHAT_CODE_CORE_INTERNAL with the core code second, e.g. -264 gives
                        // onExportEnd(-101, -264, null). Lost auth overrides the result.
                        if (AlvaZaAuth.exportEnable()) {
                            if (eventHandler != null) {
                                if (ExportChecks.isSuccess(result)) {
                                    eventHandler.onExportEnd(result, 0, null);
                                } else {
                                    eventHandler.onExportEnd(WHAT_CODE_CORE_INTERNAL, result, null);
                                }
                            }
                        } else {
                            android.util.Log.e(TAG, "onSavePost: " + AlvaZaAuth.exportFailedMsg());
                            if (eventHandler != null) {
                                eventHandler.onExportEnd(WHAT_CODE_AUTH_FAILED, 0, AlvaZaAuth.exportFailedMsg());
                            }
                        }
                    }
                });
        // A negative return means the export did not start; the same mapping as in onFinish is
        // applied.
        if (code < RESULT_SUCCESS) {
            releaseExportEditor();
            if (eventHandler != null) {
                if (ExportChecks.isSuccess(code)) {
                    eventHandler.onExportEnd(code, 0, null);
                } else {
                    eventHandler.onExportEnd(WHAT_CODE_CORE_INTERNAL, code, null);
                }
            }
        }
    }

    /**
     * Does nothing when no export runs. The end result arrives through the listener, not from this
     * call.
     */
    public VirtualVideo cancelExport() {
        if (exportEditor != null) {
            exportEditor.cancelExport();
        }
        return this;
    }

    private void releaseExportEditor() {
        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
    }


    /**
     * Placement uses previewSize and the scene list, so it must run after the size is computed.
     */
    private void applyWatermark(Watermark watermark, EnhanceVideoEditor editor) {
        VideoBuildUtils.addWatermark(watermark, editor, previewSize, playbackManager.getScenes());
    }

    /**
     * Takes a ModelFilter, so the same call serves the export editor and the playback view.
     */
    private void applyTrailer(ModelFilter editor) {
        VideoBuildUtils.addTrailer(editor, trailer);
    }

    /**
     * reset the VE
     */
    public synchronized void reset() {
        // Releases the built models, audio, effects, overlays, editors, AE fragments and managers
        // and restores defaults. Watermark, watermark builder, trailer, previewView, noise level,
        // export duration and the mvFilterEnabled flag are kept.
        aspectRatio = -1;
        previewAspectRatio = 0;
        playing = false;
        mvMusicRemoved = false;
        mvId = 0;
        mvEffects.clear();
        if (visuals != null)
            visuals.clear();
        for (AudioObject ado : audioObjects) {
            ado.release();
        }
        audioObjects.clear();
        for (AudioObject ado : musicAudios) {
            ado.release();
        }
        musicAudios.clear();
        for (AnimationEffects ae : animationEffects) {
            ae.release();
        }
        animationEffects.clear();
        effects.clear();
        for (AnimationEffects ae : watermarkEffects) {
            ae.release();
        }
        watermarkEffects.clear();
        // The Music objects stay with the caller but are detached from their audio objects.
        for (Music md : musicList) {
            md.setAudioObject(null);
        }
        musicList.clear();
        clearEffectLists();
        for (M mo : pendingObjects) {
            mo.release();
        }
        pendingObjects.clear();
        // After a pass built for an editor, wordMode is true and the scenes' bound image objects
        // are left as they are.
        if (!wordMode) {

            int count = playbackManager.getScenes().size();
            for (int i = 0; i < count; i++) {
                Scene scene = playbackManager.getScenes().get(i);
                List<MediaObject> mos = scene.getAllMedia();
                if (mos != null) {
                    for (int c = 0, len = mos.size(); c < len; c++) {
                        mos.get(c).cleanBindedImageObjectInternal();
                    }
                }
            }
        }
        // Caption and subtitle bindings are only unset here; their overlay images are released in
        // the imageFileItems loop below.
        for (CaptionObject co : captions) {
            co.bindInternalObject(null);
        }
        captions.clear();
        for (CaptionLiteObject clo : subtitles) {
            clo.bindInternalObject(null);
        }
        subtitles.clear();

        for (DewatermarkObject rwe : dewatermarks) {
            rwe.recycle();
        }
        dewatermarks.clear();

        for (OverlayImage seo : imageFileItems) {
            seo.release();
        }

        imageFileItems.clear();
        for (VisualM vm : blendVisuals) {
            vm.release();
        }
        blendVisuals.clear();

        for (CaptionLiteObject clo : blendSubtitles) {
            clo.bindInternalObject(null);
        }
        blendSubtitles.clear();
        if (mvObjects != null) {
            mvObjects.clear();
            mvObjects = null;
        }

        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
        if (snapshotEditor != null) {
            snapshotEditor.release();
            snapshotEditor = null;
        }
        filterConfigs.clear();
        backgroundMedia.clear();
        titlingFirst = true;
        // Finishes all AE fragments through the lottie handler and empties aeFragments.
        releaseProcessor();
        if (customDraw != null) {
            customDraw.release();
            customDraw = null;
        }
        pipManager.release();
        playbackManager.release();
        if (customDraws != null) {
            customDraws.clear();
        }

        if (watermarkList != null) {
            watermarkList.clear();
        }
        // Scene edits by timeline become no-ops until the next build.
        previewSession = null;
        System.gc();
    }

    /**
     * Clone the scenes, captions, subtitles, dewatermarks, effects, background media, MV and custom draws.
     *
     * @return VirtualVideo
     */
    @Override
    public VirtualVideo clone() {
        // Copies scenes, captions, subtitles, blend subtitles, dewatermarks, effect items,
        // background media, the MV id and custom draws. Music, watermark, trailer, filters, AE
        // fragments and picture-in-picture media are not carried over.
        VirtualVideo vvf = new VirtualVideo();
        int count = playbackManager.getScenes().size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // The clone's scene list is written directly through its playback manager.
                vvf.playbackManager.getScenes().add(playbackManager.getScenes().get(i).clone());
            }
        }
        count = captions.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.captions.add(captions.get(i).clone());
            }
        }
        count = subtitles.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.subtitles.add(subtitles.get(i).clone());
            }
        }

        count = blendSubtitles.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.blendSubtitles.add(blendSubtitles.get(i).clone());
            }
        }

        count = dewatermarks.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.dewatermarks.add(dewatermarks.get(i).clone());
            }
        }
        count = effects.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.effects.add(effects.get(i).copy());
            }
        }
        count = backgroundMedia.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                vvf.backgroundMedia.add(backgroundMedia.get(i).clone());
            }
        }
        vvf.setMV(mvId);
        count = customDraws.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Custom draws whose clone returns null are skipped.
                CustomDrawObject cd = customDraws.get(i).clone();
                if (cd != null)
                    vvf.customDraws.add(cd);
            }
        }
        return vvf;
    }

    public void setIsZishuo(boolean isZishuo) {
        // Forwarded to the lottie handler unchanged.
        lottieHandler.setZishuo(isZishuo);
    }

    /**
     * Initialize data and build the preview on the view.
     *
     * @param view The playback component used for preview.
     * @throws InvalidStateException
     */
    public synchronized void build(final VirtualVideoView view) throws InvalidStateException {
        // A null view is ignored. Without engine initialization the error goes to the view and
        // nothing is built.
        if (view == null) return;
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa  not be initialized.................");
            view.notifyError(WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa  not be initialized");
            return;
        }
        previewView = view;
        // The view is attached to the playback manager before loading, so it exists when the
        // callback builds on it.
        this.previewView.attach(playbackManager);
        // When loading completes in the callback, the preview takes the lottie frame rate and the
        // fragment's aspect ratio before applyToView; when load returns true, applyToView runs at
        // once.
        boolean loadAeDone = lottieHandler.load(view.getContext(), mvId, playbackManager.getScenes(), new ApplyLottieHandler.LoadCallback() {
            @Override
            public void onLoaded(AeFragmentInfoImpl ae) {
                previewView.setPreviewFrameRate(lottieHandler.getFps());
                if (ae != null) {
                    view.setPreviewAspectRatio(ae.getAspectRatio());
                    ae.setUseAllScene(true);
                    addAEFragmentInternal(ae, 0, 0, true);
                }
                applyToView(view);
            }
        });
        if (loadAeDone) {
            applyToView(view);
        }
    }

    /**
     * Brings the AE fragment renderers to the preview time, after a seek or at the end of
     * playback; a paused preview also pauses them.
     */
    void refreshState() {
        // Example: at preview time 12.0 a fragment starting at 10.0 renders at 2.0; at 5.0 the max
        // keeps it at 0.
        if (previewView == null)
            return;
        float time = previewView.getCurrentPosition();
        boolean playing = previewView.isPlaying();
        for (AEFragTimeLineInfo f : aeFragments) {
            f.setRenderTime(Math.max(0, time - f.getStartTime()));
            if (!playing)
                f.pauseRenderer();
        }
    }


    /**
     * Builds the whole preview on the view. Sizing comes first because every later builder reads
     * previewSize.
     */
    private void applyToView(VirtualVideoView view) {
        view.reset();
        previewSize.set(view.getPreviewMaxWH(), 0);
        previewAspectRatio = view.getPreviewAspectRatio();
        // The view's max side and aspect ratio set the base, and the media decide the final width
        // and height.
        getMediaObjectOutSize(playbackManager.getScenes(), previewAspectRatio, previewSize);
        visuals = new ArrayList<>();

        List<TransitionM> transitions = new ArrayList<>();
        // An AE fragment covering all scenes replaces the scene visuals, so scene visuals and
        // transitions are only built when none does.
        if (!anyUseAllScene()) {
            visuals = buildVisuals(view.getContext(), false);
            visualList.addAll(visuals);
            transitions = getTransitions();
        }

        // Background models go to the front of the list, so they are applied first.
        buildBackgroundVisuals(view.getContext(), visuals, false);
        //lottie effects
        collectAEFragments();
        // Runs after collectAEFragments, so the scene fragments are part of the custom-draw layer
        // and its duration.
        buildGroupVisuals(view.getContext(), visuals, false);
        // Effects built from the flat list are added to animationEffects, which is what later
        // update and release calls walk.
        List<AnimationEffects> built = buildAnimationEffects(effects);
        if (built.size() > 0) {
            animationEffects.addAll(built);
        }

        // Applied in list order: background, scene visuals, then custom-draw and AE groups.
        for (VisualM vm : visuals) {
            view.applyVisual(vm, false);
        }

        // Overlays, blends and watermark effects are rebuilt from the current lists on each pass.
        imageFileItems.clear();
        imageFileItems.addAll(collectSubtitleSeos());

        blendVisuals.clear();
        blendVisuals.addAll(collectDewatermarkVisuals());

        watermarkEffects.clear();
        watermarkEffects.addAll(collectWatermarkEffects());

        for (AnimationEffects ae : animationEffects) {
            view.applyVisual(ae, false);
        }

        // Picture-in-picture visuals come after the effects and before the custom-draw layer.
        for (VisualM vm : pipManager.buildVisuals(view.getContext(), previewSize, false)) {
            view.applyVisual(vm, false);
        }

        if (customDraw != null) {
            view.applyVisual(customDraw, false);
        }
        // With titles first, MV models, blends and watermark effects come before the overlays;
        // otherwise after. Overlays whose timeline start is not before their end are skipped in
        // both orders.
        if (titlingFirst) {
            applyToViewMedia(view);
            for (OverlayImage seo : imageFileItems) {
                if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                    view.applyVisual(seo, false);
                }
            }
        } else {
            for (OverlayImage seo : imageFileItems) {
                if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                    view.applyVisual(seo, false);
                }
            }
            applyToViewMedia(view);
        }
        // Original and custom-draw audio first, then music.
        for (int i = 0; i < audioObjects.size(); i++) {
            view.applyAudio(audioObjects.get(i), false);
        }
        for (int i = 0; i < musicAudios.size(); i++) {
            view.applyAudio(musicAudios.get(i), false);
        }

        // Transitions go straight to the playback view, not through applyVisual.
        for (TransitionM tran : transitions) {
            view.getPlaybackView().addMedia(tran);
        }
        // Uses the max side of the size computed above.
        view.applyPreviewState(previewSize.max(), view.getPreviewAspectRatio(), false);
        if (trailer != null) {
            applyTrailer(view.getPlaybackView());
        }

        view.setAudioNsLevel(audioNsLevel);
        view.flushPendingModels();
        // The preview starts at 0 after the models are flushed.
        view.seekTo(0);

        // previewSession and playing are set last, so the timeline edits and the export guard take
        // effect only once the preview is complete.
        view.attachVideo(this);
        previewSession = new SceneTimeline(this, view, visuals, view.getExtVirtualVideoView());
        playing = true;
    }

    /**
     * True when any AE fragment is set to cover all scenes.
     */
    private boolean anyUseAllScene() {
        boolean any = false;
        for (AEFragTimeLineInfo info : aeFragments) {
            if (info.fragmentInfo.isUseAllScene()) {
                any = true;
                break;
            }
        }
        return any;
    }


    /**
     * Records wordMode, clears the previous scene visuals, and builds with a new SceneBuilder from
     * the current state. previewSize must already be computed.
     */
    private List<VisualM> buildVisuals(Context context, boolean wordMode) {
        this.wordMode = wordMode;
        visualList.clear();
        pendingObjects.clear();
        helper = new SceneBuilder(context, previewSize, aspectRatio, hwEncoderEnabled, exportDuration, audioObjects, lottieHandler, effects, playbackManager);
        return helper.build(wordMode);
    }

    /**
     * Build the visuals of the background media and put them in front of the list.
     *
     * @param context
     * @param visuals    type List
     * @param offlineOnly
     */
    private void buildBackgroundVisuals(Context context, List<VisualM> visuals, boolean offlineOnly) {
        // Builds an image or video model per background media, sized to the full preview rect.
        // Durations are truncated to milliseconds, e.g. 3.25 s gives 3250.
        List<VisualM> bgVisuals = new ArrayList<>();
        for (MediaObject ba : backgroundMedia) {
            ImageObject io;
            if (ba.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                io = new ImageObject(ba.getMediaPath(), (int) (ba.getIntrinsicDuration() * 1000), ba.getWidthInternal(), ba.getHeightInternal());
            } else if (ba.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                io = new VideoObject(ba.getMediaPath(), (int) (ba.getIntrinsicDuration() * 1000), ba.getWidthInternal(), ba.getHeightInternal(), ba.isHasAudio());
            } else {
                continue;
            }
            MediaObjectBuilder.applyMedia(context, io, ba,
                    offlineOnly,
                    new Rect(0, 0, previewSize.width, previewSize.height),
                    false);
            if (ba.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                VideoObject vo = (VideoObject) io;
                final int timelineLength = vo.getTimelineEnd() - vo.getTimelineStart();
                // Audio is turned on when the timeline is longer than the clip, e.g. timeline
                // 10000 ms against a 4000 ms clip.
                if (timelineLength > 0) {
                    if (timelineLength > (vo.getClipEnd() - vo.getClipStart())) {
                        vo.setAudioEnabled(true);
                    }
                }
                // Trim and timeline ranges are applied only when their end is after their start;
                // otherwise the values from applyMedia remain.
                if (ba.getTrimEnd() > ba.getTrimStart()) {
                    vo.setClipRange(MiscUtils.s2ms(ba.getTrimStart()), MiscUtils.s2ms(ba.getTrimEnd()));
                }
                if (ba.getTimelineTo() > ba.getTimelineFrom()) {
                    vo.setTimeline(MiscUtils.s2ms(ba.getTimelineFrom()), MiscUtils.s2ms(ba.getTimelineTo()));
                }

                vo.setSilent(ba.isAudioMute());
                vo.setFactor(ba.getMixFactor());

                vo.setSpeed(ba.getSpeed());
                vo.setForceSWDecoder(ba.isForceSWDecoder());
                // An independent mix factor uses mode 2, otherwise mode 0.
                int mode = ba.isIndependentMixFactor() ? 2 : 0;
                vo.setMixMode(mode);
            }
            bgVisuals.add(io);
        }
        // Inserted at index 0, so backgrounds come before everything already in the list.
        visuals.addAll(0, bgVisuals);

    }

    /**
     * Applies lottie to the AE fragments, collects custom-draw and AE groups and audio, and
     * creates one custom-draw layer over all of them.
     */
    private void buildGroupVisuals(Context context, List<VisualM> visuals, boolean offlineOnly) {
        final List<RenderableTimeLine> timeLines = new ArrayList<>();
        lottieHandler.applyToAll(context, aeFragments, previewSize.max(), offlineOnly);
        // Float.MIN_VALUE is the smallest positive float, so end grows to the latest end found;
        // with no items no layer is made.
        float end = Float.MIN_VALUE;
        for (CustomDrawObject cdo : customDraws) {
            end = Math.max(cdo.getTimelineTo(), end);
            cdo.fixMediaList(previewSize);
            visuals.addAll(cdo.getMGroupList());
            audioObjects.addAll(cdo.getOriginalAudios());
        }
        for (AEFragTimeLineInfo f : aeFragments) {
            // Fragments trimmed to media count their source duration, the others their end time.
            if (lottieHandler.isTrimToMedia()) {
                end = Math.max(end, f.getSourceDuration());
            } else {
                end = Math.max(end, f.getEndTime());
            }
            timeLines.add(f);
            visuals.addAll(f.getGroups());
            audioObjects.addAll(f.getAudioObjects());
        }
        //One canvas layer draws all custom draw objects and AE fragments.
        if (timeLines.size() > 0 || customDraws.size() > 0) {
            // The layer runs from 0 to the latest end of custom draws and AE fragments. For
            // example, 1.0 s to 13.5 s gives 13.5 s, or 13500 ms. A new layer replaces customDraw
            // on every build.
            final float duration = end;
            final int durationMs = (int) (duration * 1000);
            customDraw = new CustomDrawM(durationMs) {
                Paint paint = new Paint();

                @Override
                public void draw(Canvas canvas, float time) {
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);

                    // The draw time arrives as a fraction of the layer and is scaled by the
                    // layer's duration. For example, 0.4 with a duration of 12.5 s gives 5.0 s,
                    // and that value is matched against each object's timeline range.
                    time = time * duration;
                    final Rect clipBounds = canvas.getClipBounds();
                    for (CustomDrawObject cd : customDraws) {
                        // Objects with no duration are not drawn.
                        if (cd.getDuration() <= 0) continue;
                        // Ranges are half-open: an object from 2.0 to 5.0 is drawn at 2.0 but not
                        // at 5.0.
                        if (cd.getTimelineFrom() <= time && time < cd.getTimelineTo()) {
                            CanvasDrawHelper.drawObject(canvas, playbackManager, cd, time, clipBounds, paint);
                        }
                    }
                    for (RenderableTimeLine aeBase : timeLines) {
                        if (time >= aeBase.getStartTime() && time < aeBase.getEndTime()) {
                            CanvasDrawHelper.drawTimeLine(canvas, aeBase, time, clipBounds, paint);
                        }
                    }
                }
            };
            // The layer spans 0 to the computed duration in milliseconds.
            customDraw.setTimeline(0, durationMs);
            // The current filters are applied to the layer in order; only the first call passes
            // true.
            int len = filterConfigs.size();
            for (int i = 0; i < len; i++) {
                VisualFilterConfig vfc = filterConfigs.get(i);
                customDraw.setEffect(vfc.getId(), vfc.build(), i == 0);
            }
            customDraw.finishUpdate();
            // The playback manager is given this layer as its drawer.
            playbackManager.setDrawer(customDraw);
        }
    }

    /**
     * Adds the first AE fragment of each scene, shifted by the total duration of the scenes before
     * it. For example, with scenes of 3 s and 4 s, a fragment at 0.5 s in the second scene starts
     * at 3.5 s.
     */
    private void collectAEFragments() {
        float timelineFrom = 0;
        int count = playbackManager.getScenes().size();
        for (int i = 0; i < count; i++) {
            Scene sce = playbackManager.getScenes().get(i);
            List<AEFragTimeLineInfo> aeList = sce.getAllAEFragmentList();
            int maxPerScene = 1;
            //only the first AE fragment of each scene is used
            if (aeList != null) {
                final int c = Math.min(maxPerScene, aeList.size());
                for (int k = 0; k < c; k++) {
                    AEFragTimeLineInfo aeFragmentInfo = aeList.get(k);
                    AEFragTimeLineInfo f = new AEFragTimeLineInfo(aeFragmentInfo.getInfo(),
                            aeFragmentInfo.getStartTime() + timelineFrom,
                            0,
                            aeFragmentInfo.getTrimEnd(),
                            false);
                    aeFragments.add(f);
                }
            }
            timelineFrom += sce.getDuration();
        }
    }


    /**
     * Editor form of applyToView with the same layer order. Background media are always built
     * offline, and offlineOnly decides only for the AE and custom-draw groups.
     */
    private synchronized void applyToEditor(EnhanceVideoEditor ee, float previewAspectRatio, boolean enableCropCenter, boolean enableHWEncoder, boolean offlineOnly) {
        // The hardware-encoder and centre-crop flags take part in sizing here, unlike the preview.
        getMediaObjectOutSize(playbackManager.getScenes(), previewAspectRatio, previewSize, enableHWEncoder, enableCropCenter);
        List<VisualM> visualsLocal = new ArrayList<>();

        List<TransitionM> transitions = new ArrayList<>();
        if (!anyUseAllScene()) {
            visualsLocal = buildVisuals(EnhanceVideoEditor.getAppContext(), true);
            visualList.addAll(visualsLocal);
            transitions = getTransitions();
        }
        buildBackgroundVisuals(EnhanceVideoEditor.getAppContext(), visualsLocal, true);
        //lottie effects
        collectAEFragments();
        buildGroupVisuals(EnhanceVideoEditor.getAppContext(), visualsLocal, offlineOnly);

        List<AnimationEffects> built = buildAnimationEffects(effects);
        if (built.size() > 0) {
            animationEffects.addAll(built);
        }

        for (VisualM vm : visualsLocal) {
            ee.addMedia(vm);
        }

        // Audio is added right after the scene and group visuals, before the overlays.
        for (int i = 0; i < audioObjects.size(); i++) {
            ee.addAudioSource(audioObjects.get(i), false);
        }

        for (int i = 0; i < musicAudios.size(); i++) {
            ee.addAudioSource(musicAudios.get(i), false);
        }

        imageFileItems.clear();
        imageFileItems.addAll(collectSubtitleSeos());

        blendVisuals.clear();
        blendVisuals.addAll(collectDewatermarkVisuals());
        watermarkEffects.clear();
        watermarkEffects.addAll(collectWatermarkEffects());

        for (AnimationEffects ae : animationEffects) {
            ee.addMedia(ae);
        }
        // Picture-in-picture is built with offlineOnly false whatever the caller passed.
        List<VisualM> pipVisuals = pipManager.buildVisuals(EnhanceVideoEditor.getAppContext(), previewSize, false);
        for (VisualM vm : pipVisuals) {
            ee.addMedia(vm);
        }

        if (customDraw != null) {
            ee.addMedia(customDraw);
        }

        if (titlingFirst) {
            applyToModel(ee);
            for (OverlayImage seo : imageFileItems) {
                ee.addMedia(seo);
            }
        } else {
            for (OverlayImage seo : imageFileItems) {
                ee.addMedia(seo);
            }

            applyToModel(ee);
        }


        /*step. add trasitions*/
        for (TransitionM tran : transitions) {
            ee.addMedia(tran);
        }
    }


    private void applyToModel(ModelFilter editor) {

        applyMvTo(editor, null);

    }

    /**
     * Loads the MV models and adds them, then blends, blend subtitles and watermark effects, to
     * the editor or, when the editor is null, to the view. The blends and effects are added even
     * when no template loads.
     */
    private void applyMvTo(ModelFilter editor, VirtualVideoView view) {
        MVTemplate mvTpl;
        // With MV id 0, a template is built from mvEffects.
        if (mvId == 0) {
            //no MV selected: build a template from the added MV effects
            mvTpl = new MVTemplate();
            MVTemplateManager.get().fill(mvTpl, mvEffects);
        } else {
            mvTpl = AlvaZa.getCurrentMV(mvId);
        }

        if (mvTpl != null) {
            mvObjects = mvTpl.load(true, mvMusicRemoved);
            if (mvObjects != null) {
                float duration = getDuration();
                for (M mo : mvObjects) {
                    if (mo instanceof AudioObject) {
                        // MV audio with an empty 0..0 timeline is stretched over the whole video,
                        // e.g. a 12.5 s video gives 0..12500 ms.
                        if (duration > 0
                                && mo.getTimelineStart() == mo.getTimelineEnd()
                                && mo.getTimelineEnd() == 0) {
                            mo.setTimeline(0, (int) (duration * 1000));
                        }
                    }
                    if (editor != null) {
                        editor.addMedia(mo);
                    } else if (view != null) {
                        // On the view, MV models are queued as pending models, which applyToView
                        // flushes later.
                        view.addPendingModel(mo);
                    }
                }
                // Runs after loading, so new MV models get the current filters when that is
                // enabled.
                applyMvFilters();

            }

        }

        for (BlendVisualM vm : blendVisuals) {
            if (editor != null) {
                editor.addMedia(vm);
            } else if (view != null) {
                view.applyVisual(vm, false);
            }
        }

        for (BlendVisualM vm : collectBlendSubtitles()) {
            if (editor != null) {
                editor.addMedia(vm);
            } else if (view != null) {
                view.applyVisual(vm, false);
            }
        }

        for (AnimationEffects ae : watermarkEffects) {
            if (editor != null) {
                editor.addMedia(ae);
            } else if (view != null) {
                view.applyVisual(ae, false);
            }
        }
    }

    private void applyToViewMedia(VirtualVideoView vv) {
        applyMvTo(null, vv);
    }


    /**
     * Does nothing unless MV filtering is on and MV models exist.
     */
    private void applyMvFilters() {
        if (mvFilterEnabled) {
            if (mvObjects != null && mvObjects.size() > 0) {
                for (M mo : mvObjects) {
                    if (mo instanceof VisualM) {
                        VisualM vm = (VisualM) mo;
                        int len = filterConfigs.size();
                        for (int i = 0; i < len; i++) {
                            vm.setEffect(filterConfigs.get(i).getId(), filterConfigs.get(i).build(), i == 0);
                        }
                        vm.finishUpdate();
                    }
                }
            }
        }
    }

    /**
     * Keeps the custom-draw layer in step with filterConfigs after a filter change.
     */
    private void applyFiltersToCustomDraw() {
        if (customDraw != null) {
            int len = filterConfigs.size();
            for (int i = 0; i < len; i++) {
                VisualFilterConfig vfc = filterConfigs.get(i);
                customDraw.setEffect(vfc.getId(), vfc.build(), i == 0);
            }
            customDraw.finishUpdate();
        }
    }

    public synchronized void updateMusic(VirtualVideoView view) {
        // Called with null and true before every audio object is applied again with false.
        view.applyAudio((AudioObject) null, true);
        for (int i = 0; i < audioObjects.size(); i++) {
            view.applyAudio(audioObjects.get(i), false);
        }
        for (int i = 0; i < musicAudios.size(); i++) {
            view.applyAudio(musicAudios.get(i), false);
        }
    }


    /**
     * Update animation effects.
     *
     * @param vv
     */
    public void updateEffects(VirtualVideoView vv) {
        // Releases the current animation effects, rebuilds them from the flat effect list, and
        // places each one against anchor 2.
        for (AnimationEffects ae : animationEffects) {
            vv.getExtVirtualVideoView().detachGroup(ae, false);
            ae.release();
        }
        animationEffects.clear();
        List<AnimationEffects> rebuilt = buildAnimationEffects(effects);
        if (rebuilt.size() > 0) {
            animationEffects.addAll(rebuilt);
            for (AnimationEffects af : rebuilt) {
                vv.transitionVisual(af, getPreviewVisual(2), false, false);
            }
        }
        vv.refresh();
    }

    /**
     * Same for the effects of one media object, read from and stored back on its internal object.
     */
    public void updateEffects(VirtualVideoView vv, MediaObject mo) {
        List<AnimationEffects> aes = mo.getInternalObj().getAnimations();
        if (aes != null) {
            for (AnimationEffects ae : aes) {
                vv.getExtVirtualVideoView().detachGroup(ae, false);
                ae.release();
            }
            mo.getInternalObj().setAnimations(null);
        }
        List<AnimationEffects> rebuilt = buildAnimationEffects(mo.getInternalObj().getEffectItems());
        if (rebuilt.size() > 0) {
            mo.getInternalObj().setAnimations(rebuilt);
        }
        for (AnimationEffects af : rebuilt) {
            vv.transitionVisual(af, getPreviewVisual(2), false, false);
        }
        vv.refresh();
    }

    /**
     * Adds the caption if new, removes its old overlays, builds new ones per lite object, binds
     * the path-to-list map and shows overlays that have a non-empty timeline above anchor 1.
     */
    public void updateCaption(VirtualVideoView vv, CaptionObject co) {
        if (co == null) return;
        if (vv == null) return;
        if (!captions.contains(co)) {
            captions.add(co);
        }
        removeCaptionBindings(vv, co);

        Map<String, List<OverlayImage>> map = new LinkedHashMap<>();
        List<CaptionLiteObject> liteObjects = co.getList();
        captionEffectHandler.setCanvasSize(previewSize);
        for (CaptionLiteObject clo : liteObjects) {
            List<OverlayImage> seos;
            // Lite objects with an animation list use the static builder; the others use the
            // shared handler sized to the preview.
            if (clo.isAnimTypeByAnimationList()) {
                seos = CaptionEffectHandler.createEffects(clo, previewSize);
            } else {
                seos = captionEffectHandler.buildEffects(clo);
            }
            map.put(clo.getPath(), seos);
            imageFileItems.addAll(seos);
        }
        co.bindInternalObject(map);
        for (Map.Entry<String, List<OverlayImage>> en : map.entrySet()) {
            if (en != null) {
                for (OverlayImage seo : en.getValue()) {
                    if (seo != null) {
                        if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                            // Anchor 1 is the first MV model or blend when titles are not first;
                            // otherwise it is null.
                            vv.transitionVisual(seo, getPreviewVisual(1), false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both arguments must be non-null.
     */
    public void deleteCaption(VirtualVideoView vv, CaptionObject co) {
        if (vv == null) return;
        if (co == null) return;
        if (captions.contains(co)) {
            captions.remove(co);
        }
        removeCaptionBindings(vv, co);
    }

    /**
     * With a null view, the bound models are released but nothing is detached.
     */
    public void deleteDewatermark(VirtualVideoView vv, DewatermarkObject dwo) {
        if (dwo == null) return;
        if (dewatermarks.contains(dwo)) {
            dewatermarks.remove(dwo);
        }
        removeDewatermarkBindings(vv, dwo);
    }

    /**
     * Searches only the plain subtitle list.
     */
    public void deleteSubtitleObject(VirtualVideoView vv, CaptionLiteObject clo) {
        if (clo == null) return;
        if (subtitles.contains(clo)) {
            subtitles.remove(clo);
        }
        removeBindings(vv, clo);
    }

    /**
     * Uses the view from build, which may be null.
     */
    public void deleteSubtitleObject(CaptionLiteObject clo) {
        deleteSubtitleObject(previewView, clo);
    }

    /**
     * Update subtitle objects.
     *
     * @param vv
     * @param clo
     */
    public void updateSubtitleObject(VirtualVideoView vv, CaptionLiteObject clo) {
        // Adds the subtitle if new, replaces its overlays with freshly built ones and shows those
        // with a non-empty timeline.
        if (clo == null) return;
        if (vv == null) return;
        if (!subtitles.contains(clo)) {
            subtitles.add(clo);

        }
        removeBindings(vv, clo);
        List<OverlayImage> seos = CaptionEffectHandler.createEffects(clo, previewSize);
        if (seos != null) {
            imageFileItems.addAll(seos);
            clo.bindInternalObject(seos);
            int len = seos.size();
            for (int i = 0; i < len; i++) {
                OverlayImage seo = seos.get(i);
                if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                    vv.transitionVisual(seo, getPreviewVisual(1), false, false);
                }
            }
        }
    }

    /**
     * Uses the view from build; a null view makes the call do nothing.
     */
    public void updateSubtitleObject(CaptionLiteObject clo) {
        updateSubtitleObject(previewView, clo);
    }

    /**
     * A binding is one OverlayImage or a list of them. Either way it is taken off the view, removed
     * from imageFileItems and released.
     */
    private void removeBindings(VirtualVideoView vv, CaptionLiteObject clo) {
        // The binding is cleared first, so a second call finds nothing. With a null view, the
        // images are neither detached nor removed from imageFileItems.
        Object obj = clo.getBindInternalObject();
        if (obj != null) {
            clo.bindInternalObject(null);
            if (obj instanceof OverlayImage) {
                if (vv != null)
                    removeSeo(vv, (OverlayImage) obj);
            } else if (obj instanceof List) {
                int len;
                List<OverlayImage> list = (List<OverlayImage>) obj;
                if (list != null && (len = list.size()) > 0) {
                    if (vv != null) {
                        for (int i = 0; i < len; i++) {
                            removeSeo(vv, list.get(i));
                        }
                    }
                    list.clear();
                }
            }

        }
    }

    /**
     * Detaches only images with a non-empty timeline, the same rule used when they are added.
     */
    private void removeSeo(VirtualVideoView vv, OverlayImage seo) {
        if (seo != null) {
            imageFileItems.remove(seo);
            if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                vv.getExtVirtualVideoView().detachGroup(seo, false);
            }
            seo.release();
        }
    }

    /**
     * The bound map is cleared and unbound, and each image is released.
     */
    private void removeCaptionBindings(VirtualVideoView vv, CaptionObject co) {
        Object obj = co.getBindInternalObject();
        if (obj != null) {
            co.bindInternalObject(null);
            HashMap<String, ArrayList<OverlayImage>> map = (HashMap<String, ArrayList<OverlayImage>>) obj;
            for (Map.Entry<String, ArrayList<OverlayImage>> en : map.entrySet()) {
                if (en != null) {
                    for (OverlayImage seo : en.getValue()) {
                        if (seo != null) {
                            // The view entry is removed only if the image was still tracked in
                            // imageFileItems. The OverlayImage is released either way.
                            if (imageFileItems.remove(seo))
                                vv.getExtVirtualVideoView().detachGroup(seo, false);
                            seo.release();
                        }
                    }
                    en.getValue().clear();
                }
            }
            map.clear();
        }
    }

    /**
     * The binding is cleared before the old models are released, so the object can be bound again.
     */
    private void removeDewatermarkBindings(VirtualVideoView vv, DewatermarkObject dwo) {
        Object obj = dwo.getBindInternalObject();
        dwo.bindInternalObject(null);
        if (obj instanceof AnimationEffects) {
            AnimationEffects af = (AnimationEffects) obj;
            watermarkEffects.remove(af);
            if (vv != null) {
                vv.getExtVirtualVideoView().detachGroup(af, false);
            }
            af.release();
        } else if (obj instanceof ExtMosaic) {
            ExtMosaic eo = (ExtMosaic) obj;
            if (vv != null) {
                vv.getExtVirtualVideoView().detachGroup(eo.getBlendVisual(), false);
            }
            blendVisuals.remove(eo.getBlendVisual());
            eo.release();
        }
    }


    /**
     * Both arguments must be non-null. Old models are removed, the object is added if new, and one
     * new model is built by type.
     */
    public void updateDewatermark(VirtualVideoView vv, DewatermarkObject dwo) {
        if (dwo == null) return;
        if (vv == null) return;
        removeDewatermarkBindings(vv, dwo);
        if (!dewatermarks.contains(dwo)) {
            dewatermarks.add(dwo);
        }
        // Mosaic and blur build an ExtMosaic; its blend is shown above anchor 3 only when its
        // image has a non-empty timeline.
        if (dwo.getType() == DewatermarkObject.Type.mosaic
                || dwo.getType() == DewatermarkObject.Type.blur) {
            collectMosaicVisual(dwo, blendVisuals);
            Object bind = dwo.getBindInternalObject();
            if (bind instanceof ExtMosaic) {
                ExtMosaic mosaic = (ExtMosaic) bind;
                OverlayImage seo = mosaic.getImageItem();
                if (seo.getTimelineStart() < seo.getTimelineEnd()) {
                    vv.transitionVisual(mosaic.getBlendVisual(), getPreviewVisual(3), false, false);
                }
            }
        } else if (dwo.getType() == DewatermarkObject.Type.watermark) {
            // The watermark type becomes an animation effect placed above anchor 4. If
            // createEffect returns null, nothing is bound.
            AnimationEffects ae = dwo.createEffect();
            if (ae != null) {
                dwo.bindInternalObject(ae);
                watermarkEffects.add(ae);
                vv.transitionVisual(ae, getPreviewVisual(4), false, false);
            }
            vv.refresh();
        }
    }

    /**
     * Set the noise reduction level.
     *
     * @param audioNsLevel Value: 0 to 3.
     * @return
     */
    public boolean setAudioNsLevel(int audioNsLevel) {
        // Accepts 0 through 3. Any other value, e.g. 4, returns false and keeps the old level.
        if (audioNsLevel >= 0 && audioNsLevel <= 3) {
            this.audioNsLevel = audioNsLevel;
            return true;

        } else {
            return false;
        }
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Sets the music filter of the specified audio.
     */
    public VirtualVideo setMusicFilter(String path, MusicFilterType type) {
        // Uses reverb 0 for the given path.
        setMusicFilter(path, type, 0.0f);
        return this;
    }

    public VirtualVideo setMusicFilter(String path, MusicFilterType type, float reverb) {
        return setMusicFilter(path, type, reverb, null, null);
    }

    public VirtualVideo setMusicFilter(String path,
                                       MusicFilterType type,
                                       float reverb,
                                       MusicFilterType.MusicReverbOption[] srcCurve,
                                       MusicFilterType.MusicReverbOption[] endCurve) {
        // Only media and audio whose path matches are changed.
        VideoBuildUtils.applyMusicFilter(playbackManager.getVideoObjects(), audioObjects, path, type, reverb, srcCurve, endCurve);
        return this;
    }

    public VirtualVideo setMusicFilter(MusicFilterType type) {
        // Uses a default reverb of 0.5, unlike the path form above.
        setMusicFilter(type, 0.5f);
        return this;
    }

    public VirtualVideo setMusicFilter(MusicFilterType type, float reverb) {
        return setMusicFilter(type, reverb, null, null);
    }

    public VirtualVideo setMusicFilter(MusicFilterType type, float reverb,
                                       MusicFilterType.MusicReverbOption[] srcCurve,
                                       MusicFilterType.MusicReverbOption[] endCurve
    ) {
        // Null means the normal filter.
        if (type == null) type = MusicFilterType.MUSIC_FILTER_NORMAL;
        final MusicConfig filterState = playbackManager.getInternalStore();
        filterState.setType(type);
        boolean useCurve = type == MusicFilterType.MUSIC_FILTER_CUSTOM;
        // Only the custom type stores reverb and curves, with reverb clamped to 0..1, e.g. 1.4
        // gives 1.0 and -0.2 gives 0.
        if (useCurve) {
            filterState.setReverb(Math.min(1.0f, Math.max(0f, reverb)), srcCurve, endCurve);
        }
        List<VideoObject> list = playbackManager.getVideoObjects();
        for (int i = 0; i < list.size(); i++) {
            VideoObject videoObject = list.get(i);
            // The filter's ordinal is the index. Curves are built from the stored state only for
            // the custom type.
            videoObject.setAudioIndex(type.ordinal(), useCurve ?
                    MediaObjectBuilder.customFilter(filterState)
                    : null);
        }
        for (int i = 0; i < audioObjects.size(); i++) {
            AudioObject ado = audioObjects.get(i);
            ado.setCurve(type.ordinal(), useCurve ?
                    MediaObjectBuilder.customFilter(filterState)
                    : null);
        }
        for (int i = 0; i < musicList.size(); i++) {
            Music music = musicList.get(i);
            // Music objects get the stored pitch, not the reverb argument.
            music.setMusicFilter(type, filterState.getPitch());
        }
        return this;
    }

    /**
     * Sets the volume of original audio everywhere: scene media, extra audio objects and MV audio.
     */
    public void setOriginalMixFactor(int mixFactor) {
        playbackManager.setFactorAll(mixFactor);
        for (int i = 0; i < audioObjects.size(); i++) {
            audioObjects.get(i).setVolume(mixFactor);
        }
        if (mvObjects != null) {
            int i = 0;
            int size = mvObjects.size();
            while (i < size) {
                M mediaObject = mvObjects.get(i);
                if (mediaObject instanceof AudioObject) {
                    ((AudioObject) mediaObject).setVolume(mixFactor);
                }
                i++;
            }
        }
    }

    public void setOriginalMixFactor(String path, int mixFactor) {
        // An empty path changes nothing.
        if (TextUtils.isEmpty(path)) return;
        playbackManager.setFactorFor(path, mixFactor);
        for (int i = 0; i < audioObjects.size(); i++) {
            AudioObject ado = audioObjects.get(i);
            if (path.equals(ado.getPath())) {
                ado.setVolume(mixFactor);
            }
        }
    }

    /**
     * Changes only the music audio objects, not the Music objects.
     */
    public void setMusicMixFactor(int mixFactor) {
        for (int i = 0; i < musicAudios.size(); i++) {
            musicAudios.get(i).setVolume(mixFactor);
        }
    }

    private List<AnimationEffects> buildAnimationEffects(List<EffectItem> effectItems) {
        return VideoBuildUtils.buildAnimationEffects(effectItems);
    }


    private List<OverlayImage> collectSubtitleSeos() {
        return VideoBuildUtils.buildCaptionSeos(subtitles, previewSize, captionEffectHandler, captions);
    }

    private List<BlendVisualM> collectBlendSubtitles() {
        return VideoBuildUtils.buildCaptionBlends(blendSubtitles, previewSize);
    }

    /**
     * Only mosaic and blur types with a lite object are used. Timeline seconds become
     * milliseconds, the ExtMosaic is bound to the object and its blend visual is added to the
     * list.
     */
    private void collectMosaicVisual(DewatermarkObject dwo, List<BlendVisualM> list) {
        if (dwo.getType() == DewatermarkObject.Type.mosaic || dwo.getType() == DewatermarkObject.Type.blur) {
            CaptionLiteObject clo = dwo.getLiteObject();
            if (clo != null) {
                OverlayImage seo = CaptionEffectHandler.toImageItem(clo, previewSize);
                ExtMosaic em = new ExtMosaic(seo, MiscUtils.s2ms(dwo.getTimelineStart()), MiscUtils.s2ms(dwo.getTimelineEnd()), dwo.getType(), dwo.getValue());
                dwo.bindInternalObject(em);
                list.add(em.createBlendVisual());
            }

        }
    }

    private List<BlendVisualM> collectDewatermarkVisuals() {
        ArrayList<BlendVisualM> list = new ArrayList<>();
        int len = dewatermarks.size();
        for (int i = 0; i < len; i++) {
            DewatermarkObject dwo = dewatermarks.get(i);
            collectMosaicVisual(dwo, list);
        }
        return list;
    }

    /**
     * Creates and binds a new effect for every watermark-type object on each call.
     */
    private List<AnimationEffects> collectWatermarkEffects() {
        List<AnimationEffects> ae = new ArrayList<>();
        int len = dewatermarks.size();
        for (int i = 0; i < len; i++) {
            DewatermarkObject dwo = dewatermarks.get(i);
            if (dwo.getType() == DewatermarkObject.Type.watermark) {
                AnimationEffects eff = dwo.createEffect();
                dwo.bindInternalObject(eff);
                ae.add(eff);
            }
        }
        return ae;
    }


    /*Collect transitions.*/
    private List<TransitionM> getTransitions() {
        return VideoBuildUtils.buildTransitions(playbackManager.getScenes(), visualList);
    }

    /**
     * Add MV effect object.
     *
     * @param blend
     */
    public void addMVEffect(BlendEffectObject blend) {
        // Used only while the MV id is 0; setMV clears the list.
        mvEffects.add(blend);
    }


    /**
     * Add AE effect object.
     *
     * @param ae AEFragmentInfo
     * @return vv
     */

    public VirtualVideo addAEFragment(AEFragmentInfo ae) {
        // Added with scene false, so a fragment covering all scenes sets the MV id to 0.
        return addAEFragmentInternal(ae, 0, false);
    }

    public VirtualVideo addAEFragment(AEFragmentInfo ae, float timelineFrom) {
        return addAEFragmentInternal(ae, timelineFrom, false);
    }


    public VirtualVideo addAEFragment(AEFragmentInfo ae, float timelineFrom, float timelineTo) {
        // The end is written into the caller's info as its trim end.
        ae.setTrimEnd(timelineTo);
        addAEFragmentInternal(ae, timelineFrom, false);
        return this;
    }

    /**
     * The lottie callbacks call this with scene true, so their fragments keep the MV id.
     */
    private VirtualVideo addAEFragmentInternal(AEFragmentInfo ae, float timelineFrom, float timelineTo, boolean scene) {
        ae.setTrimEnd(timelineTo);
        addAEFragmentInternal(ae, timelineFrom, scene);
        return this;
    }


    private VirtualVideo addAEFragmentInternal(AEFragmentInfo ae, float timelineStart, boolean scene) {
        // The info must be an AeFragmentInfoImpl, because it is cast here.
        aeFragments.add(new AEFragTimeLineInfo((AeFragmentInfoImpl) ae, timelineStart, ae.getTrimStart(), ae.getTrimEnd(), scene));
        if (ae.isUseAllScene() && !scene) {
            mvId = 0;
        }
        return this;
    }

    //Release the AE fragments.
    private void releaseProcessor() {
        lottieHandler.finishAll(aeFragments);
        aeFragments.clear();
    }

    /**
     * Static; unrelated to this object's scenes until it is added.
     */
    public static Scene createScene() {
        return new Scene();
    }

    /**
     * Create background music.
     *
     * @param path
     * @return Music
     */
    public static Music createMusic(String path) {
        return new Music(path);
    }


    /**
     * Set the export duration.
     *
     * @param duration seconds
     */
    public void setExportDuration(float duration) {
        // Seconds are truncated to milliseconds, e.g. 15.75 gives 15750.
        this.exportDuration = (int) (duration * 1000);
    }

    public static float getMediaInfo(String path, VideoConfig retriever) {
        return getMediaInfo(path, retriever, false);
    }


    public static float getMediaInfo(String path, VideoConfig retriever, boolean support3D) {
        return ExportChecks.getMediaInfo(path, retriever, support3D);
    }

    public static boolean isVideoAllKeyFrame(String file) {
        return EnhanceVideoEditor.isAllKeyFrame(file);
    }

    /**
     * Uses the default flags: no high mode and no 2K.
     */
    public static float getMediaObjectOutSize(List<Scene> scenes, float aspectRatio, Size size) {
        return getMediaObjectOutSize(scenes, aspectRatio, size, false, false);
    }

    /**
     * Returns 0 and leaves size unchanged when there is no scene.
     */
    public float getMediaObjectOutSize(float aspectRatio, Size size) {
        if (playbackManager.getScenes().size() > 0)
            return getMediaObjectOutSize(playbackManager.getScenes(), aspectRatio, size, false, false);
        return 0;
    }

    /**
     * The media of all scenes are sized together. When size has no side set, 640 is used as the
     * max side, and a max side of 3840 or more forces the last flag to true.
     */
    public static float getMediaObjectOutSize(List<Scene> scenes, float aspectRatio, Size size, boolean keepHigh, boolean enable2K) {
        List<EditableMedia> medias = new ArrayList<>();
        for (Scene scene : scenes) {
            medias.addAll(scene.getAllMedia());
        }
        int maxSide;
        // For example a size of (1280, 0) gives 1280, (0, 0) gives 640, and 4096 sets the last
        // flag to true.
        if (size.max() > 0) {
            maxSide = size.max();
        } else {
            maxSide = 640;
        }
        return EnhanceVideoEditor.calculateSize(medias, size, aspectRatio, maxSide, keepHigh, maxSide >= 3840 || enable2K);
    }

    /**
     * Release.
     */
    public void release() {
        // Same as reset.
        reset();
    }

    /**
     * Picks the model that new preview items are placed against: 1 for subtitle and caption
     * overlays, 2 for effects and picture-in-picture, 3 for mosaics, 4 for watermark effects. Null
     * when no candidate exists.
     */
    private VisualM getPreviewVisual(int kind) {
        if (kind == 1) {
            if (!titlingFirst) {
                if (mvObjects != null && mvObjects.size() > 0) {
                    return (VisualM) mvObjects.get(0);
                } else if (blendVisuals.size() > 0) {
                    return blendVisuals.get(0);
                }
            }
        } else if (kind == 2) {
            if (customDraw != null) {
                return customDraw;
            } else if (mvObjects != null && mvObjects.size() > 0) {
                for (M mo : mvObjects) {
                    if (mo instanceof VisualM) {
                        return (VisualM) mo;
                    }
                }
            } else if (blendVisuals.size() > 0) {
                return blendVisuals.get(0);
            } else {
                if (imageFileItems.size() > 0) {
                    return imageFileItems.get(0);
                }
            }
        } else if (kind == 3 || kind == 4) {
            // Mosaic and watermark items are anchored on the first overlay only when titles come
            // first.
            if (titlingFirst) {
                if (imageFileItems.size() > 0) {
                    return imageFileItems.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Receives the size computed by asyncGetPreviewSize.
     */
    public interface PreviewSizeCallBack {
        void onPreivewSize(Size size);
    }

    /**
     * Width and height of the output.
     */
    public static class Size extends EnhanceVideoEditor.Size {


        public Size(int w, int h) {
            super(w, h);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Writes both sides; a build pass writes height 0 so only the max side counts until the
         * size is computed.
         */
        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * The larger side, used as the max side when sizing.
         */
        public int max() {
            return Math.max(width, height);
        }

        @Override
        public String toString() {
            return super.toString() + " w:" + width + ",h:" + height;
        }
    }

}
