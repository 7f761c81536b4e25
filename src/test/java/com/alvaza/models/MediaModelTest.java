/*
 * Checks the models package's MediaObject, CaptionLiteObject and BlendEffectObject. The tests
 * cover setter rules on trim, speed, angle, flip, show rect and mix factor, Parcelable round
 * trips, and the size, type and duration read from real image and video files. setUp starts AlvaZa
 * on a Robolectric activity with a temporary output folder and copies the 1 s test MP4 out of the
 * resources. roundTrip writes a model to a Parcel, rewinds it and reads the model back through the
 * given creator.
 */
package com.alvaza.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.caption.CaptionLiteObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** A 1 s, 64x48 MP4. */
    private String clip;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before each test, so every MediaObject here is built after AlvaZa is initialized.
        AlvaZa.initialize(activity, folder.newFolder("out").getPath(), "appKey", null, "appSecret", false);
        File file = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        clip = file.getPath();
    }

    @Test
    public void settersKeepTheirRules() throws Exception {
        // The 5 s end lies past the 1 s clip and the test expects it cut to 1. With speed 2 the
        // duration is then (1 - 0.2) / 2 = 0.4.
        MediaObject media = new MediaObject(clip)
                .setTimeRange(0.2f, 5f)
                .setSpeed(2f)
                .setAngle(-90)
                .setFlipType(FlipType.FLIP_TYPE_HORIZONTAL)
                .setShowRectF(new RectF(0.1f, 0.1f, 0.6f, 0.6f))
                .setMixFactor(40);

        assertEquals(0.2f, media.getTrimStart(), 0.001f);
        assertEquals(1f, media.getTrimEnd(), 0.001f);
        assertEquals(0.4f, media.getDuration(), 0.001f);
        // -90 is expected to read back as 270, the same turn counted positively.
        assertEquals(270, media.getAngle());
        assertEquals(FlipType.FLIP_TYPE_HORIZONTAL, media.getFlipType());
        assertEquals(new RectF(0.1f, 0.1f, 0.6f, 0.6f), media.getShowRectF());
        assertEquals(40, media.getMixFactor());

        // Setting a timeline range moves the trim end: the 0.2 trim start plus the 0.5 s range
        // gives 0.7.
        media.setTimelineRange(0f, 0.5f);
        assertEquals(0.7f, media.getTrimEnd(), 0.001f);
    }

    @Test
    public void modelsComeBackFromAParcel() throws Exception {
        // A trim from 0.2 to 0.8 gives the 0.6 s duration checked after the round trip.
        MediaObject media = new MediaObject(clip).setTimeRange(0.2f, 0.8f).setAngle(90);
        File sticker = new File(folder.getRoot(), "sticker.png");
        // A 40x20 image whose size matches the width and height passed to CaptionLiteObject.
        BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), true, 100, sticker.getPath());
        CaptionLiteObject subtitle = new CaptionLiteObject(sticker.getPath(), 40, 20)
                .setTimelineRange(0.5f, 1.5f).setShowRectF(new RectF(0f, 0f, 0.5f, 0.25f));
        BlendEffectObject blend = new BlendEffectObject(clip, BlendEffectObject.EffectObjectType.SCREEN);

        MediaObject media2 = roundTrip(media, MediaObject.CREATOR);
        CaptionLiteObject subtitle2 = roundTrip(subtitle, CaptionLiteObject.CREATOR);
        BlendEffectObject blend2 = roundTrip(blend, BlendEffectObject.CREATOR);

        assertEquals(clip, media2.getMediaPath());
        assertEquals(0.6f, media2.getDuration(), 0.001f);
        assertEquals(90, media2.getAngle());
        assertEquals(sticker.getPath(), subtitle2.getPath());
        assertEquals(1.5f, subtitle2.getTimelineEnd(), 0.001f);
        assertEquals(new RectF(0f, 0f, 0.5f, 0.25f), subtitle2.getShowRectF());
        assertEquals(clip, blend2.getMediaPath());
        assertEquals(BlendEffectObject.EffectObjectType.SCREEN, blend2.getEffectObjectType());
    }

    @Test
    public void imageGivesItsSize() throws Exception {
        File image = new File(folder.getRoot(), "photo.png");
        BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), true, 100, image.getPath());

        MediaObject media = new MediaObject(image.getPath());

        assertEquals(MediaType.MEDIA_IMAGE_TYPE, media.getMediaType());
        assertEquals(320, media.getWidth());
        assertEquals(240, media.getHeight());
    }

    @Test
    public void clipGivesItsSizeAndDuration() throws Exception {
        MediaObject media = new MediaObject(clip);

        assertEquals(MediaType.MEDIA_VIDEO_TYPE, media.getMediaType());
        assertEquals(1f, media.getDuration(), 0.01f);
        // Only positive dimensions are asserted for the video, not exact values.
        assertEquals(true, media.getWidth() > 0 && media.getHeight() > 0);
    }

    @Test
    public void nonMediaFileIsRefused() throws Exception {
        File text = folder.newFile("notes.txt");
        // A plain text file; the constructor is expected to throw InvalidArgumentException instead
        // of building a model.
        Files.write(text.toPath(), "not a picture".getBytes());

        assertThrows(InvalidArgumentException.class, () -> new MediaObject(text.getPath()));
    }
    /**
     * Recycling in finally returns the parcel to the pool even when writing or reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            object.writeToParcel(parcel, 0);
            // Rewinds so the creator reads from the start of the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
