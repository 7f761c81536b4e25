/*
 * Exercises the VirtualVideo facade under Robolectric: preview playback from preparation to
 * completion, seek listeners, export ending in the licence refusal, the snapshot's thread rule,
 * the classes of result codes, and scenes changed in a live preview. setUp gives each test a fresh
 * activity, a copy of the test clip and an initialised SDK. The tests move time only by idling the
 * main looper, so every callback and state change is checked right after a set amount of looper
 * time.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.exception.SnapshotOnMainThreadException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.utils.build.ExportChecks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VirtualVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private File clip;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        clip = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
    }

    @Test
    public void initializeSucceedsWhileTheLicenceRefuses() {
        assertTrue(AlvaZa.isInitialized());
        // Initialisation reports success even though the editor-base check returns a non-zero
        // refusal.
        assertNotEquals(0, AlvaZaAuth.enableEditorBase());
    }

    @Test
    public void previewOfASceneIsPreparedPlaysAndCompletes() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene());
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        Events events = new Events();
        view.setOnPlaybackListener(events);

        video.build(view);
        view.start();
        // Advancing the clock 300 ms runs the posted preparation and playback, so the position has
        // moved past 0.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(events.prepared);
        assertTrue(view.isPlaying());
        assertEquals(1f, view.getDuration(), 0.01f);
        assertTrue(view.getCurrentPosition() > 0);

        // Another 1000 ms passes the clip's 1 s end, so completion has fired and playback has
        // stopped.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(events.completed);
        assertFalse(view.isPlaying());
    }

    @Test
    public void aSeekListenerSetAfterClearingHearsTheSeek() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene());
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        List<Float> seeks = new ArrayList<>();
        // Clearing with null first must not keep the later listener from being registered. The
        // seek to 0.5 s must reach it exactly once.
        view.setOnSeekCompleteListener(null);
        view.setOnSeekCompleteListener(seeks::add);

        video.build(view);
        view.seekTo(0.5f);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(0.5f), seeks);
    }

    @Test
    public void exportEndsInTheLicenceRefusalAndReleasesTheEditor() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene());
        File out = new File(folder.getRoot(), "out.mp4");
        VirtualVideoJobsTest.Ends ends = new VirtualVideoJobsTest.Ends();

        // Two exports in a row both end with the auth-failure code, delivered once the looper
        // idles. Afterwards no export editor is held and no output file exists.
        video.export(activity, out.getPath(), new VideoConfig(), ends);
        video.export(activity, out.getPath(), new VideoConfig(), ends);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(VirtualVideo.WHAT_CODE_AUTH_FAILED, VirtualVideo.WHAT_CODE_AUTH_FAILED), ends.results);
        assertNull(ReflectionHelpers.getField(video, "exportEditor"));
        assertFalse(out.exists());
    }

    @Test
    public void snapshotIsTakenOffTheMainThreadAndRefusedOnIt() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene());
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);

        // The Robolectric test thread is the main thread, so this call has to throw.
        try {
            video.getSnapshot(activity, 0.5f, bitmap);
            throw new AssertionError("snapshot on the main thread");
        } catch (SnapshotOnMainThreadException expected) {
        }

        AtomicReference<Boolean> result = new AtomicReference<>();
        Thread worker = new Thread(() -> result.set(video.getSnapshot(activity, 0.5f, bitmap)));
        worker.start();
        // The join is bounded at 10 s. If the worker has not finished by then, result is still
        // null and the assertion fails.
        worker.join(10000);
        assertEquals(Boolean.TRUE, result.get());
    }

    @Test
    public void resultCodesSplitIntoSuccessSdkAndEngineCodes() {
        assertTrue(ExportChecks.isSuccess(VirtualVideo.RESULT_SUCCESS));
        assertFalse(ExportChecks.isSuccess(VirtualVideo.WHAT_EXPORT_CANCEL));
        // Not being initialised and failing authentication both count as recoverable; a file-write
        // error does not.
        assertTrue(ExportChecks.isRecoverable(VirtualVideo.WHAT_EDITOR_NO_INITIALIZED));
        assertTrue(ExportChecks.isRecoverable(VirtualVideo.WHAT_CODE_AUTH_FAILED));
        assertFalse(ExportChecks.isRecoverable(VirtualVideo.RESULT_CORE_ERROR_WRITE_FILE));
    }

    @Test
    public void scenesAreInsertedAndRemovedInALivePreview() throws Exception {
        VirtualVideo video = new VirtualVideo();
        video.addScene(scene());
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        video.build(view);
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, view.getDuration(), 0.01f);

        Scene second = scene();
        // Inserting at index 1 of a live preview doubles the duration to 2 s. Removing the scene
        // brings it back to 1 s.
        video.addScene(second, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, video.getExtVirtualVideo().getScenes().size());
        assertEquals(2f, view.getDuration(), 0.01f);

        video.removeScene(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, video.getExtVirtualVideo().getScenes().size());
        assertEquals(1f, view.getDuration(), 0.01f);
    }

    private Scene scene() throws Exception {
        // Each call makes a new scene holding the same clip, so scenes can be added and removed
        // independently.
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(new MediaObject(clip.getPath()));
        return scene;
    }

    /**
     * Records whether preparation and completion were heard, for assertions after idling.
     */
    private static class Events extends PlayerControl.PlayerListener {
        boolean prepared;
        boolean completed;
        List<Float> positions = new ArrayList<>();

        @Override
        public void onPlayerPrepared() {
            prepared = true;
        }

        @Override
        public void onPlayerCompletion() {
            completed = true;
        }

        @Override
        public void onGetCurrentPosition(float position) {
            positions.add(position);
        }
    }
}
