/*
 * Exercises EnhanceVideoEditor's static and instance API under Robolectric against a 1 s test
 * clip, copied into a temporary folder before each test. The tests cover media creation and
 * clipping, frame capture, export with progress and cancel, and audio wave points from a generated
 * WAV. They also cover the filter registry and its handle ranges, wake lock release on release,
 * and an animation without rects. Filter tests clear the registry first because it is static and
 * shared by all editors.
 */
package com.alvaza.internal.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.EffectParams;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AudioWavePointInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnhanceVideoEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /** A 1 s, 64x48, 10 fps MP4 with a sound track. */
    private String video;

    @Before
    public void setUp() throws IOException {
        EnhanceVideoEditor.initialize(context, "key1", "licence", "key2", "key3");
        File file = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        video = file.getPath();
    }

    /**
     * TemporaryFolder.newFile throws when the name already exists, so this can be called only once
     * per test.
     */
    private String image(int width, int height) throws IOException {
        File file = folder.newFile("picture.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void filesBecomeMediaWithSizeDurationClipAndTimeline() throws IOException {
        ImageObject picture = (ImageObject) EnhanceVideoEditor.createMedia(image(80, 60));
        assertEquals(80, picture.getWidth());
        assertEquals(60, picture.getHeight());

        VideoObject clip = (VideoObject) EnhanceVideoEditor.createMedia(video);
        assertEquals(64, clip.getWidth());
        assertEquals(48, clip.getHeight());
        assertEquals(1000, clip.getDuration());
        // Clipping to 200..700 ms turns the 1000 ms duration into 700 - 200 = 500.
        assertTrue(clip.setClipRange(200, 700));
        assertEquals(200, clip.getClipStart());
        assertEquals(700, clip.getClipEnd());
        assertEquals(500, clip.getDuration());
        // A timeline span of 1000 to 1500 matches that 500 ms clipped length.
        clip.setTimeline(1000, 1500);
        assertEquals(1000, clip.getTimelineStart());
        assertEquals(1500, clip.getTimelineEnd());

        // Different media must not share a hash code, and a path with no file yields null rather
        // than a media object.
        assertNotEquals(picture.getHashCode(), clip.getHashCode());
        assertNull(EnhanceVideoEditor.createMedia(folder.getRoot() + "/missing.png"));
    }

    @Test
    public void snapshotOfATimeFillsTheBitmap() {
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        editor.addMedia(EnhanceVideoEditor.createMedia(video));
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);

        // Frames at 500 and 900 ms are captured into the same bitmap. The centre pixel must be
        // coloured at 500 and differ at 900, so a capture that ignores the time fails.
        assertTrue(editor.captureFrame(500, bitmap, false));
        int atHalf = bitmap.getPixel(8, 6);
        assertTrue(editor.captureFrame(900, bitmap, false));
        assertNotEquals(Color.TRANSPARENT, atHalf);
        assertNotEquals(atHalf, bitmap.getPixel(8, 6));
        assertTrue(EnhanceVideoEditor.getSnapshot(video, bitmap, 100, false));
        // The static snapshot reads by path, so a file that does not exist gives false.
        assertFalse(EnhanceVideoEditor.getSnapshot(video + ".gone", bitmap, 100, false));
    }

    @Test
    public void exportRunsFromStartThroughProgressToTheWrittenFileAndCancelEndsIt() throws IOException {
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        editor.addMedia(EnhanceVideoEditor.createMedia(video));
        Listener listener = new Listener();
        VideoConfig2 config = new VideoConfig2();
        // The size and frame rate set here must come back in the written file's text below.
        config.setSize(320, 240);
        config.setFrameRate(25);
        File out = new File(folder.getRoot(), "out.mp4");

        // A non-negative return means the export was started. Its work and callbacks then run as
        // the looper clock advances 5 s.
        assertTrue(editor.exportVideo(out.getPath(), config, null, listener, 0) >= 0);
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertTrue(listener.started);
        assertTrue(listener.progress.size() > 1);
        for (int i = 1; i < listener.progress.size(); i++) {
            assertTrue(listener.progress.get(i) >= listener.progress.get(i - 1));
        }
        // A result of 0 marks success. The output is then read as text and checked for size, frame
        // rate, source length and media path.
        assertEquals(Integer.valueOf(0), listener.result);
        String written = new String(Files.readAllBytes(out.toPath()));
        assertTrue(written, written.contains("size 320x240"));
        assertTrue(written, written.contains("frame rate 25"));
        assertTrue(written, written.contains("duration 1000"));
        assertTrue(written, written.contains("media " + video));

        EnhanceVideoEditor second = new EnhanceVideoEditor();
        second.addMedia(EnhanceVideoEditor.createMedia(video));
        Listener cancelled = new Listener();
        File other = new File(folder.getRoot(), "other.mp4");
        assertTrue(second.exportVideo(other.getPath(), new VideoConfig2(), null, cancelled, 0) >= 0);
        // After only 100 ms the export is still running, so cancel succeeds. It must then end with
        // a negative result and leave no file behind.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(second.cancelExport());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(cancelled.result < 0);
        assertFalse(other.exists());
    }

    /** 1 s of 8 kHz mono 16-bit PCM: silent, then a square wave of +-8000 from 500 ms on. */
    private String wave() throws IOException {
        // 8000 frames at 8 kHz make exactly 1 s. At two bytes each they give 16000 data bytes, a
        // RIFF size of 36 + 16000 = 16036 and a byte rate of 16000.
        int frames = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // The first 4000 frames are silent. After that the sign flips every 10 frames, a
            // 20-frame period, which is 400 Hz at 8 kHz.
            b.putShort((short) (i < frames / 2 ? 0 : (i % 20 < 10 ? 8000 : -8000)));
        }
        File file = folder.newFile("tone.wav");
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    @Test
    public void audioWavePointsFollowTheSamples() throws IOException {
        // 0 to 1000 ms in 10 points gives 100 ms, or 800 frames, per point. Points 0 to 4 fall
        // wholly in the silent half. Points 5 to 9 fall in the square wave, and each one's 800
        // frames hold both +8000 and -8000.
        AudioWavePointInfo wave = EnhanceVideoEditor.getAudioWave(wave(), 0, 1000, 10);

        assertEquals(10, wave.getCount());
        for (int i = 0; i < 10; i++) {
            AudioWavePointInfo.AudioWavePoint point = wave.getWavePoints().get(i);
            int peak = i < 5 ? 0 : 8000;
            assertEquals(peak, point.getLeftCHMaximum());
            assertEquals(-peak, point.getLeftCHMinimum());
            // The file is mono, so the right channel is expected to mirror the left.
            assertEquals(peak, point.getRightCHMaximum());
            assertEquals(-peak, point.getRightCHMinimum());
        }
    }

    @Test
    public void shaderFiltersAreRegisteredPushedAndReleased() throws IOException {
        // The registry is static, so earlier tests' entries are cleared for the size counts to
        // hold.
        EnhanceVideoEditor.clearFilters();
        EffectParams params = EnhanceVideoEditor.createFilterParams();
        params.setName("tint").setUniform("strength", new float[]{0.5f});
        EnhanceVideoEditor editor = new EnhanceVideoEditor();

        int handle = editor.addFilter(params);
        // Shader filters get handles from 512 up and file sources from 256 to 511, and addFilter
        // also writes the handle back into the params.
        assertTrue(handle >= 512);
        assertEquals(handle, params.getHandle());
        int file = EnhanceVideoEditor.registerFileSource(context, image(4, 4));
        assertTrue(file >= 256 && file < 512);
        // A path with no image gives -1 and adds nothing, which leaves the filter and the file
        // source as the only two entries.
        assertEquals(-1, EnhanceVideoEditor.registerFileSource(context, folder.getRoot() + "/none.png"));
        assertEquals(2, EnhanceVideoEditor.getFilters().size());

        assertTrue(EnhanceVideoEditor.releaseFilter(handle));
        assertEquals(-1, params.getHandle());
        assertFalse(EnhanceVideoEditor.getFilters().contains(params));
    }

    @Test
    public void aFileSourceRegisteredAfterAReleaseKeepsTheOthers() throws IOException {
        EnhanceVideoEditor.clearFilters();
        String path = image(4, 4);
        // The same path registered twice gives two entries. After the first is released, a third
        // registration must not reuse the still-live second handle, and the count returns to two.
        int first = EnhanceVideoEditor.registerFileSource(context, path);
        int second = EnhanceVideoEditor.registerFileSource(context, path);
        assertTrue(EnhanceVideoEditor.releaseFilter(first));

        int third = EnhanceVideoEditor.registerFileSource(context, path);
        assertNotEquals(second, third);
        assertEquals(2, EnhanceVideoEditor.getFilters().size());
    }

    @Test
    public void aFilterAddedAfterAReleaseKeepsTheOthers() {
        EnhanceVideoEditor.clearFilters();
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        EffectParams first = EnhanceVideoEditor.createFilterParams().setName("a");
        EffectParams second = EnhanceVideoEditor.createFilterParams().setName("b");
        EffectParams third = EnhanceVideoEditor.createFilterParams().setName("c");
        int a = editor.addFilter(first);
        int b = editor.addFilter(second);
        assertTrue(EnhanceVideoEditor.releaseFilter(a));

        // As with file sources: after releasing a, the next handle must differ from b's, and b's
        // params stay registered.
        assertNotEquals(b, editor.addFilter(third));
        assertEquals(2, EnhanceVideoEditor.getFilters().size());
        assertTrue(EnhanceVideoEditor.getFilters().contains(second));
    }

    @Test
    public void releasingTheEditorDuringAnExportLetsGoOfTheWakeLock() {
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        editor.addMedia(EnhanceVideoEditor.createMedia(video));
        File out = new File(folder.getRoot(), "out.mp4");
        assertTrue(editor.exportVideo(out.getPath(), new VideoConfig2(), null, new Listener(), 0) >= 0);
        // The wake lock is taken as soon as the export starts, before the looper has run.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // release is called while the export is still running. Two seconds of looper time let it
        // wind down, after which the lock must no longer be held.
        editor.release();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anAnimationWithoutRectsLeavesThemUnset() {
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        editor.addMedia(EnhanceVideoEditor.createMedia(video));
        // A MOVE animation over 0 to 1000 ms, with no rects set, is added as media beside the
        // clip. build must succeed and leave both rects empty.
        AnimationEffects move = new AnimationEffects(VisualM.AnimationType.MOVE, 0, 1000);
        editor.addMedia(move);

        assertTrue(editor.build(false, 0, false, false, false, 0));
        assertTrue(move.getContentRect().isEmpty());
        assertTrue(move.getOutputRect().isEmpty());
    }

    private static class Listener implements EnhanceVideoEditor.ExportListener2 {
        boolean started;
        List<Integer> progress = new ArrayList<>();
        /**
         * Integer so that null means onFinish has not been called yet; 0 means success, and a
         * cancelled export gives a negative value.
         */
        Integer result;

        @Override
        public void onStart(EnhanceVideoEditor editor) {
            started = true;
        }

        @Override
        public void onProgress(EnhanceVideoEditor editor, int progress, int total) {
            this.progress.add(progress);
        }

        @Override
        public void onFinish(EnhanceVideoEditor editor, int result) {
            this.result = result;
        }
    }
}
