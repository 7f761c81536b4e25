/*
 * Checks that BitmapLoader mirrors a horizontally flipped picture, using Robolectric's native
 * graphics so real pixels are read back. The test writes a 40×20 two-colour PNG to a temporary
 * folder and wraps its path in a MediaObject flagged for a horizontal flip. It loads that with a
 * LayerRequest of the same 40×20 size, then compares the colours at the two edges of the middle
 * row.
 */
package com.alvaza.utils.build;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.anim.layer.LayerRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The bitmap a replaceable layer's media gives the renderer, as its layer source loads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFlippedPictureIsMirroredWithoutATurn() throws Exception {
        // Red on the left half, blue on the right.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        // The temporary folder rule deletes the PNG after the test, and each run gets its own
        // folder.
        String path = new File(folder.getRoot(), "picture.png").getPath();
        BitmapUtils.saveBitmapToFile(picture, true, 100, path);
        MediaObject media = new MediaObject(path).setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);

        BitmapEx loaded = BitmapLoader.loadBitmap(media, new LayerRequest("image_0", "img_0.png", "images/", 40, 20));

        // The Android bitmap inside the BitmapEx is read from its field named bitmap by
        // reflection, so renaming that field breaks this test at run time.
        Bitmap pixels = ReflectionHelpers.getField(loaded, "bitmap");
        // A mirror maps column x to 39 - x, so column 0 takes the blue from column 39 and column
        // 39 takes the red from column 0.
        assertEquals(Color.BLUE, pixels.getPixel(0, 10));
        assertEquals(Color.RED, pixels.getPixel(39, 10));
    }
}
