/*
 * Checks VisualM models built through EnhanceVideoEditor.createMedia. An MGroup must survive a
 * parcel round trip with both children, a video clip must keep its scale mode across a negative
 * rotation, and ChildOrderComparator must order children by sort weight. setUp initializes the
 * editor, writes an 8x6 PNG and copies the test MP4 into a temporary folder, giving each test
 * fresh image and video paths.
 */
package com.alvaza.internal.editor.modal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisualMTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String image;
    private String video;

    @Before
    public void setUp() throws IOException {
        EnhanceVideoEditor.initialize(RuntimeEnvironment.getApplication(), "key1", "licence", "key2", "key3");
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image = png.getPath();
        File mp4 = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, mp4.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        video = mp4.getPath();
    }

    @Test
    public void aGroupReadBackFromAParcelKeepsItsChildren() {
        MGroup group = new MGroup((VisualM) EnhanceVideoEditor.createMedia(image),
                (VisualM) EnhanceVideoEditor.createMedia(image));
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the first written byte.
        parcel.setDataPosition(0);

        MGroup read = MGroup.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(2, read.childCount());
    }

    @Test
    public void aNegativeTurnKeepsTheScaleMode() {
        VideoObject clip = (VideoObject) EnhanceVideoEditor.createMedia(video);
        // Scale mode 2 is set before the turn, so the check shows the rotation leaves it alone.
        // The -90 must also read back unchanged rather than as a positive angle.
        clip.setScaleMode(2);

        clip.setRotation(-90);
        assertEquals(-90, clip.getRotation());
        assertEquals(2, clip.getScaleMode());
    }

    @Test
    public void childrenSortByTheirWeight() {
        List<VisualM> children = new ArrayList<>();
        // Weights go in as 3, 1, 2 so the sorted order differs from insertion order; ascending
        // weight is expected.
        for (int weight : new int[]{3, 1, 2}) {
            VisualM child = (VisualM) EnhanceVideoEditor.createMedia(image);
            child.setSortWeight(weight);
            children.add(child);
        }

        Collections.sort(children, new ChildOrderComparator());
        assertEquals(1, children.get(0).getSortWeight());
        assertEquals(2, children.get(1).getSortWeight());
        assertEquals(3, children.get(2).getSortWeight());
    }
}
