/*
 * Checks EnhancePlaybackView in a Robolectric activity. One test plays the test clip and advances
 * the main looper's clock through progress, a seek, a pause and completion. Another swaps in a
 * shadow renderer to catch the background colour handed to it from the render thread.
 */
package com.alvaza.internal.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EnhancePlaybackViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void previewPreparesPlaysSeeksPausesAndCompletes() throws IOException {
        File video = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, video.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceVideoEditor.initialize(activity, "key1", "licence", "key2", "key3");
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        activity.setContentView(view);
        Events events = new Events();
        view.setPlaybackListener(events);
        List<Integer> seeks = new ArrayList<>();
        // Records each millisecond position the view reports for a seek, so the single 600 below
        // can be asserted exactly.
        view.setPositionListener((editor, msec) -> seeks.add(msec));

        assertTrue(view.addMedia(EnhanceVideoEditor.createMedia(video.getPath())));
        view.play();
        // Running the queued messages delivers onStart before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.started);
        assertTrue(view.isPlaying());

        // The position is allowed anywhere from 200 ms up to the clip end, leaving slack for where
        // ticks land within the 300 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1000, view.getDuration());
        assertTrue(view.getPosition() >= 200 && view.getPosition() < 1000);
        assertTrue(events.progress.size() > 1);

        // The seek is made while playing, then togglePlayback pauses. After the idle the position
        // must still be the seek target, 600, reported once.
        view.seekTo(600, 0);
        view.togglePlayback();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(List.of(600), seeks);
        assertFalse(view.isPlaying());
        assertEquals(600, view.getCurrentTime());

        view.play();
        // 1000 ms of clock is more than the 400 ms left after 600, so playback reaches the end,
        // onStop fires and the position equals the duration.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(events.stopped);
        assertFalse(view.isPlaying());
        assertEquals(1000, view.getPosition());
    }

    @Test
    @Config(shadows = RecordingRenderer.class)
    public void aMostlyClearBackgroundColourReachesTheRendererAsItIs() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceVideoEditor.initialize(activity, "key1", "licence", "key2", "key3");
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        activity.setContentView(view);
        // Alpha 0x40 out of 0xFF makes the colour mostly transparent; the renderer must receive
        // these 32 bits unchanged.
        int colour = 0x40FF0000;

        view.setBackgroundColor(colour);
        // The setting reaches the renderer on another thread, so this polls up to 100 times every
        // 20 ms, about 2 s. The assert message then prints what was recorded.
        for (int i = 0; i < 100 && !RecordingRenderer.settings.contains(List.of(3, colour)); i++) {
            Thread.sleep(20);
        }
        assertTrue(RecordingRenderer.settings.toString(), RecordingRenderer.settings.contains(List.of(3, colour)));
    }

    /** The renderer stand-in, keeping each setting (state 3) it is handed. */
    @Implements(SurfaceRenderer.class)
    public static class RecordingRenderer extends ShadowSurfaceRenderer {
        /**
         * Static so the test can read it without the shadow instance. It is copy-on-write because
         * the renderer thread adds entries while the test thread iterates in contains.
         */
        static final List<List<Integer>> settings = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void native_initRenderer(int state, int width, int height) {
            super.native_initRenderer(state, width, height);
            // For state 3 the two ints are the setting pair and are recorded as they arrive; the
            // test looks for 3 paired with the colour.
            if (state == 3) {
                settings.add(List.of(width, height));
            }
        }
    }

    private static class Events implements EnhancePlaybackView.PlaybackListener {
        boolean started;
        boolean stopped;
        List<Integer> progress = new ArrayList<>();

        @Override
        public void onStart(EnhancePlaybackView playbackView) {
            started = true;
        }

        @Override
        public void onProgress(EnhancePlaybackView playbackView, int time) {
            progress.add(time);
        }

        @Override
        public boolean onError(EnhancePlaybackView playbackView, int what, int extra) {
            // Errors are not claimed as handled.
            return false;
        }

        @Override
        public void onStop(EnhancePlaybackView playbackView) {
            stopped = true;
        }
    }
}
