/*
 * Checks that AEFragmentUtils turns a template folder or JSON file into an AEFragmentInfo, and
 * that the loaded fragment drives a VirtualVideoView's timeline and audio. Each test writes a
 * small data.json into a temporary folder and calls the load helper. The helper waits for the
 * asynchronous listener and stores the outcome in the loaded and failedCode fields. Tests that
 * build a video also initialize AlvaZa with an Activity under Robolectric. They then idle the main
 * looper so the build's posted work finishes before assertions read the view.
 */
package com.alvaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AEFragmentUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written only by the listener in load: loaded on success and failedCode on failure. JUnit
     * creates a new test instance per test method, so both start null in every test.
     */
    private AEFragmentInfo loaded;
    private Integer failedCode;

    @Test
    public void templateGivesLayersSizeAndDuration() throws Exception {
        File dir = folder.newFolder("template");
        // The expected duration comes from the frame range and frame rate: (op 125 - ip 0) / fr 25
        // = 5 s. The layers are expected back in the same order as in the JSON array.
        write(new File(dir, "data.json"), "{\"w\":720,\"h\":1280,\"fr\":25,\"ip\":0,\"op\":125,\"layers\":["
                + "{\"nm\":\"Replaceable1\",\"refId\":\"image_0\",\"ip\":0,\"op\":50},"
                + "{\"nm\":\"background\",\"refId\":\"image_1\",\"ip\":0,\"op\":125}]}");

        load(dir.getPath());

        assertNotNull(loaded);
        assertEquals(720, loaded.getWidth());
        assertEquals(1280, loaded.getHeight());
        assertEquals(5f, loaded.getDuration(), 0.001f);
        List<String> names = new ArrayList<>();
        for (AEFragmentInfo.LayerInfo layer : loaded.getLayers()) {
            names.add(layer.getName());
        }
        assertEquals(List.of("Replaceable1", "background"), names);
    }

    @Test
    public void aFragmentAddedLaterEndsTheTimelineAtItsOwnEnd() throws Exception {
        File dir = folder.newFolder("later");
        write(new File(dir, "data.json"), "{\"w\":320,\"h\":240,\"fr\":25,\"ip\":0,\"op\":25,\"layers\":["
                + "{\"nm\":\"background\",\"refId\":\"image_0\",\"ip\":0,\"op\":25}]}");
        // Must run before addAEFragment, which is handed the loaded info; if loading failed,
        // loaded is null here.
        load(dir.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);

        // The fragment lasts 25 frames at 25 fps, so 1 s; starting at 0.5 s, the view's duration
        // becomes 0.5 + 1 = 1.5 s.
        new VirtualVideo().addAEFragment(loaded, 0.5f).build(view);
        // build leaves work on the main looper; without idling, getDuration would be read before
        // it ran.
        shadowOf(Looper.getMainLooper()).idle();

        // From 0.5 s for its 1 s.
        assertEquals(1.5f, view.getDuration(), 0.001f);
    }

    @Test
    public void aTrimmedClipInAReplaceableLayerSoundsFromItsTrimStart() throws Exception {
        File dir = folder.newFolder("clip");
        write(new File(dir, "data.json"), "{\"w\":320,\"h\":240,\"fr\":25,\"ip\":0,\"op\":25,\"layers\":["
                + "{\"nm\":\"Replaceable1\",\"refId\":\"image_0\",\"ip\":0,\"op\":25}]}");
        load(dir.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
        // An MP4 of sound alone, 1 s: its sound is what the layer adds.
        File clip = folder.newFile("sound.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/sound.mp4")) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaObject media = new MediaObject(clip.getPath());
        // A trim of 0.2 to 0.8 s is expected to appear as clip bounds of 200 and 800 ms in the
        // editor's audio source.
        media.setTimeRange(0.2f, 0.8f);
        loaded.getLayers().get(0).setMediaObject(media);
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);

        new VirtualVideo().addAEFragment(loaded).build(view);
        shadowOf(Looper.getMainLooper()).idle();

        // Reads private state by reflection: it calls getPlaybackView on the view, takes that
        // object's editor field, and then reads audioSources from the Robolectric shadow of that
        // editor.
        Object editor = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getPlaybackView"), "editor");
        List<M> sounds = ReflectionHelpers.getField(Shadow.extract(editor), "audioSources");
        // Only the one layer was given a media object, so exactly one audio source is expected.
        assertEquals(1, sounds.size());
        assertEquals(200, sounds.get(0).getClipStart());
        assertEquals(800, sounds.get(0).getClipEnd());
    }

    @Test
    public void brokenTemplateIsReportedAsFailed() throws Exception {
        File json = folder.newFile("broken.json");
        // Truncated JSON that cannot be parsed, so the listener should report onLoadFailed instead
        // of onLoadComplete.
        write(json, "{\"w\":720,");

        load(json.getPath());

        assertNull(loaded);
        assertEquals(Integer.valueOf(VirtualVideo.WHAT_INVALID_PARAM), failedCode);
    }

    private void load(String path) throws Exception {
        // A one-element array gives the anonymous listener a flag it can set while the local stays
        // effectively final.
        final boolean[] done = {false};
        AEFragmentUtils.load(path, new AEFragmentUtils.AEFragmentListener() {
            @Override
            public void onLoadComplete(AEFragmentInfo info) {
                loaded = info;
                done[0] = true;
            }

            @Override
            public void onLoadFailed(int code, String message) {
                failedCode = code;
                done[0] = true;
            }
        });
        // Polls for at most 200 × 10 ms, about 2 s, idling the main looper each time so a callback
        // posted there can run. If neither callback fires, it returns quietly and the test's
        // assertions fail on null fields.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void write(File file, String text) throws Exception {
        // Encodes the text as UTF-8 and replaces any existing content at the path.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
