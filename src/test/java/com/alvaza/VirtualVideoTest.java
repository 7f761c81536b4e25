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
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;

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
        assertNotEquals(0, AlvaZaAuth.enableEditorBase());
    }

    @Test
    public void previewOfASceneIsPreparedPlaysAndCompletes() throws Exception {
        VirtualVideo video = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(new MediaObject(clip.getPath()));
        video.addScene(scene);
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        Events events = new Events();
        view.setOnPlaybackListener(events);

        video.build(view);
        view.start();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(events.prepared);
        assertTrue(view.isPlaying());
        assertEquals(1f, view.getDuration(), 0.01f);
        assertTrue(view.getCurrentPosition() > 0);

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(events.completed);
        assertFalse(view.isPlaying());
    }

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
