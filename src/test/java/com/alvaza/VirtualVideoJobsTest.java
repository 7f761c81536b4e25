/*
 * Drives the VirtualVideo facade under Robolectric against an engine shadow that records the media
 * objects it receives, in its sources and audioSources lists. Each test builds a video from
 * fixtures made in setUp: a copied MP4 clip, a blank PNG and a generated WAV. It then either
 * exports through the private doExport or builds a preview with preview(), which idles the main
 * looper so posted edits land. ShadowEngine reads the recorded lists reflectively, and describe
 * renders them as strings of kind, timeline range in ms and file name, so the assertions can
 * compare whole layouts.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.listener.ExportListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The facade's jobs on the engine stand-in, which keeps what it is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualVideoJobsTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards. All fixtures and outputs are
     * written inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /** A 1 s, 64x48, 10 fps MP4 with a sound track. */
    private String clip;
    private String picture;
    private String music;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so views set as its content
        // are attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The path of the copied clip, which is read from the test classpath.
        clip = file.getPath();
        picture = png("picture.png", 40, 20);
        music = folder.newFile("music.wav").getPath();
        // wav(8000, 16000, 4000) makes 2 s of sound at 8 kHz, with a loud burst at the start of
        // every 4000 samples, that is every 0.5 s.
        Files.write(new File(music).toPath(), wav(8000, 16000, 4000));
        // Runs before every test, so each one starts from an initialised SDK with its own output
        // folder.
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
    }

    @Test
    public void staticMediaUtilitiesReadTheFile() throws Exception {
        VideoConfig info = new VideoConfig();
        // getMediaInfo returns the duration in seconds and fills the config with the video size.
        assertEquals(1f, VirtualVideo.getMediaInfo(clip, info), 0.01f);
        assertEquals(64, info.getVideoWidth());
        assertEquals(48, info.getVideoHeight());

        Bitmap frame = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        assertTrue(VirtualVideo.getSnapShot(clip, 0.5f, frame));
        // The expected colour is opaque black plus 500, the requested 0.5 s in ms, in the low
        // bits. This ties the grabbed frame to the time asked for.
        assertEquals(0xFF000000 | 500, frame.getPixel(0, 0));
        File png = new File(folder.getRoot(), "frame.png");
        // This overload writes a PNG at the size passed in, here 32x24, not at the clip's 64x48.
        assertTrue(VirtualVideo.getSnapShot(clip, png.getPath(), 0.5f, 32, 24));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(32, saved.getWidth());
        assertEquals(24, saved.getHeight());

        Scene scene = VirtualVideo.createScene().addMedia(new MediaObject(clip));
        // A height of 0 is filled from the media's aspect: 640 / (64 / 48) = 480. The delta of 2
        // allows for rounding.
        VirtualVideo.Size size = new VirtualVideo.Size(640, 0);
        assertEquals(64 / 48f, VirtualVideo.getMediaObjectOutSize(List.of(scene), 0, size), 0.01f);
        assertEquals(640, size.getWidth());
        assertEquals(480, size.getHeight(), 2);

        // The WAV has no video frames, so it is not reported as all key frames.
        assertFalse(VirtualVideo.isVideoAllKeyFrame(music));
    }

    @Test
    public void scenesTransitionMusicBackgroundEffectWatermarkAndTrailerReachTheExportEngine() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(clip))
                .setTransition(new Transition(TransitionType.TRANSITION_OVERLAP).setDuration(0.5f)));
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(picture)));
        video.addMusic(VirtualVideo.createMusic(music));
        video.addBackgroundMedia(new MediaObject(clip));
        video.addEffect(EffectType.TREMBLE, 0f, 0.5f);
        video.addMVEffect(new BlendEffectObject(clip, BlendEffectObject.EffectObjectType.SCREEN));
        video.setWatermark(new Watermark(picture).setShowRect(new RectF(0, 0, 0.2f, 0.2f)));
        String tail = png("tail.png", 64, 48);
        video.setTrailer(new Trailer(tail, 1f, 0.2f));
        File out = new File(folder.getRoot(), "out.mp4");
        ExportListener ends = new Ends();

        // Behind the licence check, which always refuses here: the editor export() would make.
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        // Setting the private field makes doExport use this editor, whose shadow the assertions
        // then read. Calling doExport reflectively skips the checks in export().
        ReflectionHelpers.setField(video, "exportEditor", editor);
        ReflectionHelpers.callInstanceMethod(video, "doExport",
                ClassParameter.from(String.class, out.getPath()),
                ClassParameter.from(VideoConfig.class, new VideoConfig()),
                ClassParameter.from(ExportListener.class, ends));
        List<String> kinds = new ArrayList<>();
        // The list is the shadow's own, in the order the editor received the objects.
        for (M m : ShadowEngine.sources(editor)) {
            kinds.add(describe(m));
        }

        // The background clip; the scenes overlapping by the transition; the effect; the MV
        // effect; the watermark over the whole; the trailer's fade and picture over the last second.
        assertEquals(List.of("VideoObject[0,0]:clip.mp4",
                "MGroup[0,1000][VideoObject[0,1000]:clip.mp4]",
                "MGroup[500,3500][ImageObject[0,3000]:picture.png]",
                "AnimationEffects[0,500]", "BlendVisualM[0,0]", "TOverlap[0,0]",
                "OverlayImage[0,3500]", "AnimationEffects[-1200,0]", "OverlayImage[-1000,0]"), kinds);
        // The export's audio list holds exactly the one music path.
        assertEquals(List.of(music), ShadowEngine.paths(ShadowEngine.audio(editor)));
        // The editor was created here and not through export(), so the test releases it itself.
        editor.release();
    }

    @Test
    public void musicSubtitleAndPipAreEditedInABuiltPreview() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(clip)));
        video.addMusic(VirtualVideo.createMusic(music));
        MediaObject pip = new MediaObject(picture);
        video.addPIPMediaObject(pip);
        // The PIP picture is added before building, so it is part of the first preview.
        VirtualVideoView view = preview(video);
        assertTrue(ShadowEngine.audioPaths(view).contains(music));

        String other = folder.newFile("other.wav").getPath();
        Files.write(new File(other).toPath(), wav(8000, 8000, 2000));
        // updateMusic pushes the video's current music list into the built preview. idle() then
        // lets the posted update run before the assertions.
        video.clearMusic();
        video.addMusic(VirtualVideo.createMusic(other));
        video.updateMusic(view);
        idle();
        assertTrue(ShadowEngine.audioPaths(view).contains(other));
        assertFalse(ShadowEngine.audioPaths(view).contains(music));
        // Clearing and then updating with no music removes every music track from the preview.
        video.clearMusic();
        video.updateMusic(view);
        idle();
        assertFalse(ShadowEngine.audioPaths(view).contains(other));

        String sticker = png("sticker.png", 30, 30);
        CaptionLiteObject subtitle = new CaptionLiteObject(sticker, 30, 30).setTimelineRange(0f, 0.5f);
        // The 0 to 0.5 s subtitle appears among the sources as an OverlayImage spanning 0 to 500
        // ms.
        video.updateSubtitleObject(view, subtitle);
        idle();
        assertTrue(ShadowEngine.kinds(view).contains("OverlayImage[0,500]"));
        video.deleteSubtitleObject(view, subtitle);
        idle();
        assertFalse(ShadowEngine.kinds(view).contains("OverlayImage[0,500]"));

        assertTrue(ShadowEngine.paths(view).contains(picture));
        pip.setShowRectF(new RectF(0.5f, 0.5f, 1f, 1f));
        video.updatePIPMediaObject(pip);
        idle();
        // Updating the PIP replaces its entry rather than adding a second one, so the picture path
        // appears exactly once.
        assertEquals(1, ShadowEngine.paths(view).stream().filter(picture::equals).count());
        video.deletePIPMediaObject(pip);
        idle();
        assertFalse(ShadowEngine.paths(view).contains(picture));
    }

    @Test
    public void filtersAndMixReachTheEngineObjects() throws Exception {
        VirtualVideo video = new VirtualVideo();
        MediaObject media = new MediaObject(clip);
        video.addScene(VirtualVideo.createScene().addMedia(media));
        Music track = VirtualVideo.createMusic(music);
        video.addMusic(track);
        VirtualVideoView view = preview(video);

        // changeFilter sets both the video's filter list and the list of the media in the scene.
        video.changeFilter(3);
        assertEquals(3, video.getFilterList().get(0).getId());
        assertEquals(3, media.getFilterList().get(0).getId());
        // A new list replaces the old one whole, giving two filters instead of one.
        video.changeFilterList(List.of(new VisualFilterConfig(2), new VisualFilterConfig(5)));
        assertEquals(2, media.getFilterList().size());

        video.setOriginalMixFactor(30);
        video.setMusicMixFactor(70);
        video.setMusicFilter(MusicFilterType.MUSIC_FILTER_CUSTOM, 1.7f);
        VideoObject vo = null;
        AudioObject mo = null;
        for (M m : ShadowEngine.sources(view)) {
            // The single scene makes one MGroup; its first child is the clip's VideoObject, which
            // carries the original-sound mix factor.
            if (m instanceof com.alvaza.internal.editor.modal.MGroup) {
                vo = (VideoObject) ((com.alvaza.internal.editor.modal.MGroup) m).getChild(0);
            }
        }
        for (M m : ShadowEngine.audio(view)) {
            if (music.equals(m.getPath())) {
                mo = (AudioObject) m;
            }
        }
        // The factors are kept as given on the engine objects: 30 on the clip and 70 as the music
        // volume.
        assertEquals(30, vo.getFactor());
        assertEquals(70, mo.getVolume());
        assertEquals(MusicFilterType.MUSIC_FILTER_CUSTOM, track.getMusicFilter());
    }

    @Test
    public void customDrawIsDrawnWhilePlayingThroughItsRange() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(clip)));
        AtomicReference<Object> canvas = new AtomicReference<>();
        List<Float> progress = new ArrayList<>();
        // From 0.5 s for 1 s, past the end of the 1 s clip.
        video.addCustomDraw(new CustomDrawObject(0.5f, 1f) {
            @Override
            public void draw(CanvasObject target, float time) {
                canvas.set(ReflectionHelpers.callInstanceMethod(target, "getCanvas"));
                progress.add(time);
            }

            @Override
            public CustomDrawObject clone() {
                return this;
            }
        });
        VirtualVideoView view = preview(video);
        // The draw starts at 0.5 s and lasts 1 s, so it stretches the preview to 1.5 s although
        // the clip is 1 s.
        assertEquals(1.5f, view.getDuration(), 0.001f);

        view.start();
        // Two seconds of looper time cover the whole 1.5 s run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertTrue(canvas.get() instanceof com.alvaza.graphics.Canvas);
        // The time given to draw is relative to the object's own start: it begins near 0 and stays
        // below 1 at the end.
        assertTrue(progress.toString(), progress.get(0) >= 0 && progress.get(0) < 0.1f);
        assertTrue(progress.toString(), progress.get(progress.size() - 1) > 0.9f && progress.get(progress.size() - 1) < 1);
    }

    @Test
    public void aTrimmedClipDrawnByACustomDrawSoundsForItsWholeTrim() throws Exception {
        VirtualVideo video = new VirtualVideo();
        // The scene is a picture, so any sound in the preview has to come from the custom draw's
        // media.
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(picture)));
        CustomDrawObject draw = new CustomDrawObject(0f, 1f) {
            @Override
            public void draw(CanvasObject target, float time) {
            }

            @Override
            public CustomDrawObject clone() {
                return this;
            }
        };
        // An MP4 of sound alone, 1 s: its sound is what the group adds.
        File sound = folder.newFile("sound.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/sound.mp4")) {
            Files.copy(in, sound.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaObject trimmed = new MediaObject(sound.getPath());
        // A 0.2 to 0.8 s trim: the engine should see clip start 200, clip end 800, and a timeline
        // end of 800 - 200 = 600 from 0.
        trimmed.setTimeRange(0.2f, 0.8f);
        draw.setMediaList(List.of(trimmed));
        video.addCustomDraw(draw);
        VirtualVideoView view = preview(video);

        List<M> sounds = ShadowEngine.audio(view);
        assertEquals(List.of(sound.getPath()), ShadowEngine.paths(sounds));
        assertEquals(200, sounds.get(0).getClipStart());
        assertEquals(800, sounds.get(0).getClipEnd());
        assertEquals(600, sounds.get(0).getTimelineEnd());
    }

    @Test
    public void anMp3IsReadAsSoundAndAFileOfNoKnownKindIsRefused() throws Exception {
        // 1.071 s by ffprobe: 41 frames of 576 samples at 22.05 kHz, loud for 0.1 s every 0.5 s.
        String mp3 = new File(getClass().getClassLoader().getResource("media/beat.mp3").toURI()).getPath();
        // A file that is only sound still reports its duration through getMediaInfo.
        assertEquals(1.071f, VirtualVideo.getMediaInfo(mp3, new VideoConfig()), 0.05f);
        assertEquals(1071, EnhanceVideoEditor.createMedia(activity, mp3, true).getDuration(), 50);
        // Asking for 10 wave points over the file yields exactly 10.
        assertEquals(10, EnhanceVideoEditor.getAudioWave(mp3, 0, 0, 10).getCount());
        VirtualVideo video = new VirtualVideo();
        video.addMusic(VirtualVideo.createMusic(mp3));
        List<Float> beats = new ArrayList<>();
        // getCadenceTime hands the found beat times, in seconds, to the callback as one list.
        video.getCadenceTime(0.5f, beats::addAll);
        // The decoder keeps the encoder's 0.05 s of delay.
        assertEquals(0.05f, beats.get(0), 0.01f);
        assertEquals(0.55f, beats.get(beats.size() - 1), 0.02f);

        // A file of no known kind is reported with a duration of -1.
        assertEquals(-1f, VirtualVideo.getMediaInfo(folder.newFile("notes.txt").getPath(), new VideoConfig()), 0);
    }

    @Test
    public void updatingASceneMovesTheScenesAfterIt() throws Exception {
        VirtualVideo video = new VirtualVideo();
        MediaObject first = new MediaObject(clip);
        Scene scene = VirtualVideo.createScene().addMedia(first);
        video.addScene(scene);
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(picture)));
        VirtualVideoView view = preview(video);

        // The trim takes effect in the built preview only through updateScene.
        first.setTimeRange(0.2f, 0.8f);
        video.updateScene(scene);

        // The picture's 3 s now follow the clip's 0.6 s.
        Object editor = ReflectionHelpers.getField(view.getPlaybackView(), "editor");
        // The clip's 0.6 s plus the picture's default 3 s gives 3600 ms on the preview's editor.
        assertEquals(3600, ((EnhanceVideoEditor) editor).getDuration());
    }

    @Test
    public void aSceneFragmentStartsWhereTheScenesBeforeItEnd() throws Exception {
        File dir = folder.newFolder("fragment");
        // A minimal fragment of 64x48 at 25 fps, with frames 0 to 25 giving 1 s, and one image
        // layer.
        Files.write(new File(dir, "data.json").toPath(), ("{\"w\":64,\"h\":48,\"fr\":25,\"ip\":0,\"op\":25,"
                + "\"layers\":[{\"nm\":\"background\",\"refId\":\"image_0\",\"ip\":0,\"op\":25}]}").getBytes());
        AtomicReference<AEFragmentInfo> fragment = new AtomicReference<>();
        AEFragmentUtils.load(dir.getPath(), new AEFragmentUtils.AEFragmentListener() {
            @Override
            public void onLoadComplete(AEFragmentInfo info) {
                fragment.set(info);
            }

            @Override
            public void onLoadFailed(int code, String message) {
            }
        });
        // The load is asynchronous. The loop polls for up to 200 × 10 ms = 2 s, idling the main
        // looper so the callback can be delivered. A failed load leaves null, and the cast below
        // then fails.
        for (int i = 0; i < 200 && fragment.get() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        VirtualVideo video = new VirtualVideo();
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(picture).setIntrinsicDuration(2.5f)));
        Scene second = VirtualVideo.createScene().addMedia(new MediaObject(picture).setIntrinsicDuration(0.5f));
        // The fragment is attached to the second scene, which starts at 2.5 s.
        second.getAllAEFragmentList().add(new AEFragTimeLineInfo((AeFragmentInfoImpl) fragment.get(), 0, 0, 0, false));
        video.addScene(second);

        // The 1 s fragment from 2.5 s, past the scenes' 3 s.
        assertEquals(3.5f, preview(video).getDuration(), 0.001f);
    }

    @Test
    public void beatsAreFoundInTheMusic() throws Exception {
        VirtualVideo video = new VirtualVideo();
        // The music is placed from 1 s to 3 s on the timeline.
        video.addMusic(VirtualVideo.createMusic(music).setTimelineRange(1f, 3f));
        List<Float> beats = new ArrayList<>();

        video.getCadenceTime(0.5f, beats::addAll);

        // The WAV is loud for 0.1 s in every 0.5 s.
        assertEquals(List.of(1f, 1.5f), beats.subList(0, 2));
    }

    @Test
    public void viewSetupReachesThePlaybackViewAndItsRenderer() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(VirtualVideo.createScene().addMedia(new MediaObject(clip)));
        VirtualVideoView view = preview(video);

        view.setPreviewAspectRatio(16 / 9f);
        view.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
        view.setAutoRepeat(true);
        view.setBackgroundColor(0xFF112233);
        view.setPreviewFrameRate(45);

        Object playback = view.getPlaybackView();
        Object renderer = ReflectionHelpers.getField(playback, "renderer");
        // The preview aspect ratio is stored on the renderer as its scale.
        assertEquals(16 / 9f, (float) ReflectionHelpers.getField(renderer, "scale"), 0.001f);
        // KEEP_ASPECTRATIO_EXPANDING reaches the renderer as mode 2.
        assertEquals(2, (int) ReflectionHelpers.getField(renderer, "scaleMode"));
        assertEquals(0xFF112233, (int) ReflectionHelpers.getField(renderer, "backgroundColor"));
        // Asking for 45 fps leaves 30 in the playback view.
        assertEquals(30, (int) ReflectionHelpers.getField(playback, "frameRate"));
        // Auto repeat is kept by the editor's shadow, not by the view.
        assertTrue(ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(playback, "editor")), "autoRepeat"));
        view.start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // After 1.5 s of a 1 s clip it is still playing, because auto repeat restarts it.
        assertTrue(view.isPlaying());
    }

    private VirtualVideoView preview(VirtualVideo video) throws Exception {
        // The view is made a content view so that it is attached before build().
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        video.build(view);
        // Building posts work to the main thread. Idling runs it, so the engine's lists are filled
        // before the caller reads them.
        idle();
        return view;
    }

    private static void idle() {
        // Runs the messages due now without moving the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String png(String name, int w, int h) throws Exception {
        String path = new File(folder.getRoot(), name).getPath();
        // A blank, transparent ARGB bitmap of the given size is saved as PNG. The path is returned
        // for use as media.
        BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), true, 100, path);
        return path;
    }

    /**
     * A mono 16-bit PCM WAV, loud for the first tenth of every beat.
     */
    static byte[] wav(int sampleRate, int samples, int beatEvery) {
        // 44 header bytes plus 2 bytes per 16-bit sample. RIFF stores numbers little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk: size 16, format 1 (PCM), 1 channel, the sample rate, byte rate rate × 2,
        // block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Loud samples fill the first beatEvery / 5 of each span; with 4000 that is 800
            // samples, or 0.1 s at 8000 Hz. They alternate between +20000 and -20000, and the rest
            // of each span is silence.
            b.putShort((short) (i % beatEvery < beatEvery / 5 ? (i % 2 == 0 ? 20000 : -20000) : 0));
        }
        return b.array();
    }

    /** Keeps the result of each export end. */
    static class Ends implements ExportListener {
        /**
         * The results of onExportEnd, in the order the calls come.
         */
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onExportStart() {
        }

        @Override
        public boolean onExporting(int progress, int max) {
            // Answers true to every progress report.
            return true;
        }

        @Override
        public void onExportEnd(int result, int extra, String message) {
            results.add(result);
        }
    }

    /**
     * Renders an object as Kind[start,end]:file, with times in ms. A group gets its children's
     * descriptions appended in list form, recursively. Example:
     * MGroup[0,1000][VideoObject[0,1000]:clip.mp4].
     */
    static String describe(M m) {
        if (m == null) {
            return "null";
        }
        String d = m.getClass().getSimpleName() + "[" + m.getTimelineStart() + "," + m.getTimelineEnd() + "]"
                + (m.getPath() == null ? "" : ":" + new File(m.getPath()).getName());
        if (m instanceof com.alvaza.internal.editor.modal.MGroup) {
            com.alvaza.internal.editor.modal.MGroup g = (com.alvaza.internal.editor.modal.MGroup) m;
            List<String> c = new ArrayList<>();
            for (int i = 0; i < g.childCount(); i++) {
                c.add(describe(g.getChild(i)));
            }
            d += c;
        }
        return d;
    }

    /** What the engine stand-in holds. */
    private static class ShadowEngine {
        static List<M> sources(Object editor) {
            // Reads the list that Robolectric's shadow of the editor keeps. It is the live list,
            // so reads made after idle() see later edits.
            return ReflectionHelpers.getField(Shadow.extract(editor), "sources");
        }

        static List<M> sources(VirtualVideoView view) {
            // A built view's engine is the editor inside its playback view.
            Object editor = ReflectionHelpers.getField(view.getPlaybackView(), "editor");
            return sources(editor);
        }

        static List<M> audio(Object editor) {
            return ReflectionHelpers.getField(Shadow.extract(editor), "audioSources");
        }

        static List<M> audio(VirtualVideoView view) {
            Object editor = ReflectionHelpers.getField(view.getPlaybackView(), "editor");
            return audio(editor);
        }

        static List<String> paths(List<M> list) {
            List<String> paths = new ArrayList<>();
            for (M m : list) {
                paths.add(m.getPath());
            }
            return paths;
        }

        static List<String> kinds(VirtualVideoView view) {
            List<String> kinds = new ArrayList<>();
            for (M m : sources(view)) {
                kinds.add(describe(m));
            }
            return kinds;
        }

        static List<String> paths(VirtualVideoView view) {
            return paths(sources(view));
        }

        static List<String> audioPaths(VirtualVideoView view) {
            return paths(audio(view));
        }

        static void post(Object editor, int what, int arg1, int arg2) {
            // Sends an event to the editor through its static postEventFromNative, with the
            // shadow's editorRef as the target. This is the same entry an engine event takes.
            Object ref = ReflectionHelpers.getField(Shadow.extract(editor), "editorRef");
            ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                    ClassParameter.from(Object.class, ref),
                    ClassParameter.from(int.class, what),
                    ClassParameter.from(int.class, arg1),
                    ClassParameter.from(int.class, arg2),
                    ClassParameter.from(Object.class, null));
        }
    }
}
