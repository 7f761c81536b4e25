package com.alvaza.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alvaza.AlvaZa;
import com.alvaza.exception.InvalidArgumentException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
    }

    @Test
    public void imageGivesItsSize() throws Exception {
        File image = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MediaObject media = new MediaObject(image.getPath());

        assertEquals(MediaType.MEDIA_IMAGE_TYPE, media.getMediaType());
        assertEquals(320, media.getWidth());
        assertEquals(240, media.getHeight());
    }

    @Test
    public void clipGivesItsSizeAndDuration() throws Exception {
        File clip = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        MediaObject media = new MediaObject(clip.getPath());

        assertEquals(MediaType.MEDIA_VIDEO_TYPE, media.getMediaType());
        assertEquals(1f, media.getDuration(), 0.01f);
        assertEquals(true, media.getWidth() > 0 && media.getHeight() > 0);
    }

    @Test
    public void nonMediaFileIsRefused() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes());

        assertThrows(InvalidArgumentException.class, () -> new MediaObject(text.getPath()));
    }
}
