/*
 * Exercises ExportUtils' one-shot jobs: reverse and fast reverse, fast joining, extracting
 * background music, MP4 and WebP compression, cancelling, and refusal of unusable sources. Each
 * test starts a job with a recording listener (Exported or Compressed) and then calls runEngine to
 * drain the main looper. It then checks the listener's callbacks and the contents of the output
 * file. Refusals of bad input are asserted before the looper runs, so those errors must reach the
 * listener during the call itself.
 */
package com.alvaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VideoConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The one-shot exports on the engine stand-in, which writes the export as a text file describing
 * what it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application context, passed to every ExportUtils call and MediaObject
     * constructor.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** A 1 s, 64x48, 10 fps MP4 with a sound track. */
    private String video;

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each job starts with the editor already initialized.
        EnhanceVideoEditor.initialize(context, "key1", "licence", "key2", "key3");
        // Copies the bundled clip into the temporary folder, because the jobs take file paths and
        // a classpath resource has none.
        video = copy("media/clip.mp4", "clip.mp4");
    }

    private String copy(String resource, String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    private static void runEngine() {
        // Advances the main looper by 5 s of virtual time, letting queued job steps and listener
        // callbacks run before the assertions.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
    }

    private static String read(String path) throws IOException {
        // Output files are text here, decoded with the platform default charset.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void reverseExportHandsTheTrimmedSourceReversedAndWritesTheFile() throws Exception {
        MediaObject clip = new MediaObject(context, video);
        // A trim of 0.2 to 0.7 s leaves 500 ms, which is why "duration 500" is expected in the
        // output.
        clip.setTimeRange(0.2f, 0.7f);
        String out = new File(folder.getRoot(), "reversed.mp4").getPath();
        Exported listener = new Exported(true);

        ExportUtils.reverseExport(context, clip, out, null, listener);
        runEngine();

        assertTrue(listener.started);
        // Folding result, extra and message into one string lets a single assert check all three
        // values.
        assertEquals("0 0 null", listener.end);
        String written = read(out);
        assertTrue(written, written.contains("mode reverse"));
        assertTrue(written, written.contains("duration 500"));
        assertTrue(written, written.contains("media " + video));

        String fast = new File(folder.getRoot(), "fast.mp4").getPath();
        Exported fastListener = new Exported(true);
        // The path-string overload of fastReverseExport; unlike the reverse above, it is also
        // expected to report progress.
        ExportUtils.fastReverseExport(context, video, fast, fastListener);
        runEngine();
        assertTrue(fastListener.started);
        assertFalse(fastListener.progress.isEmpty());
        assertEquals("0 0 null", fastListener.end);
        assertTrue(read(fast).contains("mode fast reverse"));
    }

    @Test
    public void reverseExportStoppedFromOnExportingEndsWithTheCancelCodeAndNoFile() {
        String out = new File(folder.getRoot(), "reversed.mp4").getPath();
        // Built with goOn false, so its first onExporting returns false and asks the job to stop.
        Exported listener = new Exported(false);

        ExportUtils.reverseExport(context, video, out, null, listener);
        runEngine();

        assertTrue(listener.started);
        // Exactly one progress call is expected, because the job stops at the first false returned
        // from onExporting.
        assertEquals(1, listener.progress.size());
        assertEquals("-8 0 null", listener.end);
        // A stopped export leaves no output file behind.
        assertFalse(new File(out).exists());
    }

    @Test
    public void fastExportJoinsTheSourcesInOrderIntoOneFile() throws Exception {
        String second = copy("media/clip.mp4", "second.mp4");
        String out = new File(folder.getRoot(), "joined.mp4").getPath();
        Exported listener = new Exported(true);

        // The varargs order of the MediaObjects sets their order in the joined file.
        ExportUtils.fastExport(context, out, listener,
                new MediaObject(context, video), new MediaObject(context, second));
        runEngine();

        assertEquals("0 0 null", listener.end);
        String written = read(out);
        assertTrue(written, written.contains("mode fast join"));
        // Two copies of the 1 s clip give 2000 ms.
        assertTrue(written, written.contains("duration 2000"));
        int first = written.indexOf("media " + video);
        // The first source must appear and must come before the second in the written description.
        assertTrue(written, first >= 0 && first < written.indexOf("media " + second));
    }

    @Test
    public void backgroundMusicOfAVideoIsWrittenToAFile() throws IOException {
        String sound = copy("media/sound.mp4", "sound.mp4");
        String out = new File(folder.getRoot(), "music.m4a").getPath();
        Compressed listener = new Compressed();

        // With 0.25f and 0.5f, "duration 500" is expected, so the second float is treated as a
        // length of 0.5 s, not an end time of 0.25 s.
        ExportUtils.getBackgroundMusicWithVideo(context, sound, 0.25f, 0.5f, out, null, listener);
        runEngine();

        assertTrue(listener.started);
        assertEquals(out, listener.completed);
        assertNull(listener.error);
        assertTrue(read(out).contains("media " + sound));
        assertTrue(read(out), read(out).contains("duration 500"));
    }

    @Test
    public void compressWritesTheFileAtTheGivenSizeAndCancelCompressEndsIt() throws IOException {
        String out = new File(folder.getRoot(), "small.mp4").getPath();
        Compressed listener = new Compressed();
        ExportUtils.CompressConfig config = new ExportUtils.CompressConfig(1.0, false, false,
                ExportUtils.CompressConfig.WATERMARK_LEFT_BOTTOM, 320, 240, null);

        ExportUtils.compressVideo(context, video, out, config, listener);
        runEngine();

        assertTrue(listener.started);
        assertFalse(listener.progress.isEmpty());
        assertEquals(out, listener.completed);
        // The 320 and 240 passed to CompressConfig are expected to show up as the output size.
        assertTrue(read(out), read(out).contains("size 320x240"));

        String webp = new File(folder.getRoot(), "small.webp").getPath();
        Compressed webpListener = new Compressed();
        VideoConfig webpConfig = new VideoConfig();
        webpConfig.setVideoSize(320, 240);
        // With 0 and 0.5f, the expected "duration 500" is a half-second slice of the clip.
        ExportUtils.compressVideoWebp(context, video, webp, webpConfig, 0, 0.5f, webpListener);
        runEngine();
        assertEquals(webp, webpListener.completed);
        assertTrue(read(webp), read(webp).contains("duration 500"));

        // A file left at the path from before is deleted when the compression is cancelled.
        File cancelled = folder.newFile("cancelled.mp4");
        Compressed cancelledListener = new Compressed();
        ExportUtils.compressVideo(context, video, cancelled.getPath(), config, cancelledListener);
        // Only 100 ms of virtual time passes, so the job has started but not finished when
        // cancelCompress is called.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ExportUtils.cancelCompress();
        runEngine();
        assertTrue(cancelledListener.started);
        assertNull(cancelledListener.completed);
        // A cancelled compression reports neither completion nor an error; onCompressStart is the
        // only terminal trace.
        assertNull(cancelledListener.error);
        assertFalse(cancelled.exists());
    }

    @Test
    public void aSecondCompressionStartedBeforeTheFirstEndsIsWrittenToo() throws IOException {
        ExportUtils.CompressConfig config = new ExportUtils.CompressConfig(1.0, false, false,
                ExportUtils.CompressConfig.WATERMARK_LEFT_BOTTOM, 320, 240, null);
        String first = new File(folder.getRoot(), "first.mp4").getPath();
        String second = new File(folder.getRoot(), "second.mp4").getPath();
        Compressed firstListener = new Compressed();
        Compressed secondListener = new Compressed();

        ExportUtils.compressVideo(context, video, first, config, firstListener);
        // Started before the looper runs at all, so both jobs are pending at once; the second must
        // not replace or drop the first.
        ExportUtils.compressVideo(context, video, second, config, secondListener);
        runEngine();

        assertEquals(first, firstListener.completed);
        assertEquals(second, secondListener.completed);
    }

    @Test
    public void fastReverseOfAPictureIsRefusedAsInvalidMedia() throws Exception {
        String picture = copy("media/photo.png", "photo.png");
        Exported fast = new Exported(true);

        // No runEngine follows, so the refusal must be delivered synchronously from inside
        // fastReverseExport.
        ExportUtils.fastReverseExport(context, new MediaObject(context, picture),
                new File(folder.getRoot(), "out.mp4").getPath(), fast);

        assertEquals("-4 0 Media invalid,path:" + picture, fast.end);
    }

    @Test
    public void aMissingOrNonMediaSourceIsRefusedWithTheCodeOfEachJob() throws IOException {
        String missing = new File(folder.getRoot(), "missing.png").getPath();
        String text = folder.newFile("notes.txt").getPath();
        String out = new File(folder.getRoot(), "out.mp4").getPath();

        Exported reversed = new Exported(true);
        ExportUtils.reverseExport(context, missing, out, null, reversed);
        // Here the message carries the refused path, while the path overload of fastReverseExport
        // below is expected to give a null message.
        assertEquals("-4 0 Media invalid,path:" + missing, reversed.end);
        Exported fast = new Exported(true);
        ExportUtils.fastReverseExport(context, text, out, fast);
        assertEquals("-4 0 null", fast.end);

        Compressed compressed = new Compressed();
        ExportUtils.compressVideo(context, text, out, new ExportUtils.CompressConfig(1.0, false,
                false, 0, 0, 0, null), compressed);
        assertEquals(Integer.valueOf(ExportUtils.CompressVideoListener.OPEN_VIDEO_FAILED), compressed.error);
        Compressed webp = new Compressed();
        ExportUtils.compressVideoWebp(context, missing, out, new VideoConfig(), 0, 1, webp);
        // The literal code is pinned exactly as the listener is expected to receive it.
        assertEquals(Integer.valueOf(-263), webp.error);
        Compressed music = new Compressed();
        // The overload without a time range; a non-media text file is expected to fail with -1.
        ExportUtils.getBackgroundMusicWithVideo(context, text, out, null, music);
        assertEquals(Integer.valueOf(-1), music.error);

        // Drains the looper after all the refusals, so any work a refused job had queued would
        // have run; the output path must still not exist.
        runEngine();
        assertFalse(new File(out).exists());
    }

    /**
     * Records ExportListener callbacks; the constructor flag decides whether export continues
     * after each progress report.
     */
    private static class Exported implements ExportListener {
        private final boolean goOn;
        boolean started;
        List<Integer> progress = new ArrayList<>();
        String end;

        Exported(boolean goOn) {
            this.goOn = goOn;
        }

        @Override
        public void onExportStart() {
            started = true;
        }

        @Override
        public boolean onExporting(int progress, int max) {
            this.progress.add(progress);
            return goOn;
        }

        @Override
        public void onExportEnd(int result, int extra, String message) {
            end = result + " " + extra + " " + message;
        }
    }

    /**
     * Records CompressVideoListener callbacks; completed and error stay null when their callback
     * never fires, which is what the cancel and refusal tests check.
     */
    private static class Compressed implements ExportUtils.CompressVideoListener {
        boolean started;
        List<Integer> progress = new ArrayList<>();
        String completed;
        Integer error;

        @Override
        public void onCompressStart() {
            started = true;
        }

        @Override
        public void onProgress(int progress, int total) {
            this.progress.add(progress);
        }

        @Override
        public void onCompressComplete(String path) {
            completed = path;
        }

        @Override
        public void onCompressError(int errorCode) {
            error = errorCode;
        }
    }
}
