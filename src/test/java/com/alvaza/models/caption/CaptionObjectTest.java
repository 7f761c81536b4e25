package com.alvaza.models.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.utils.build.PathBuilder;
import com.alvaza.widget.CaptionDrawView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptionObjectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File outDir;
    private VirtualVideo video;
    private VirtualVideoView player;
    private CaptionObject caption;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceVideoEditor.initialize(activity, "key1", "licence", "key2", "key3");
        outDir = folder.newFolder("out");
        PathBuilder.init(activity, outDir);
        video = new VirtualVideo();
        player = new VirtualVideoView(activity, null);
        // the preview's caption layer, 640x360
        player.getWordLayout().layout(0, 0, 640, 360);
        caption = new CaptionObject();
        caption.setVirtualVideo(video, player);
        caption.setText("Caption\nA");
        caption.setTimelineRange(1f, 3f, false);
        caption.setFrameArray(0, new RectF(0.25f, 0.25f, 0.75f, 0.75f), new RectF(0.1f, 0.1f, 0.9f, 0.9f),
                frame("green.png", Color.GREEN), false, null, false, 1f);
    }

    @Test
    public void editModePutsTheViewOnTheWordLayoutAndQuitTakesItOff() throws Exception {
        FrameLayout words = player.getWordLayout();
        caption.editCaptionMode();

        assertEquals(1, words.getChildCount());
        View view = words.getChildAt(0);
        assertTrue(view instanceof CaptionDrawView);
        assertSame(caption, view.getTag());
        assertTrue(caption.isEditing());
        // the show rect (0.25..0.75 of the layout), centred where the caption is
        assertEquals(new Rect(160, 90, 480, 270),
                new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));

        caption.quitEditCaptionMode(false);
        assertEquals(0, words.getChildCount());
        assertFalse(caption.isEditing());
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), caption.getCaptionDisplayRectF());
    }

    @Test
    public void styleSettersChangeTheViewAndTheRenderedPng() throws Exception {
        String font = copyResource("fonts/CutiveMono.ttf", "mono.ttf");
        String magenta = frame("magenta.png", Color.MAGENTA);
        Style[] styles = {
                () -> caption.setText("Other"),
                () -> caption.setTextColor(Color.RED),
                () -> caption.setFontByFilePath(font),
                () -> caption.setStrokeColor(Color.BLUE),
                () -> {
                    caption.setShadowColor(Color.BLACK);
                    caption.setShadow(true);
                },
                () -> caption.setTextAlignment(CaptionObject.TEXT_ALIGNMENT_LEFT),
                () -> caption.setFrameArray(0, new RectF(0.25f, 0.25f, 0.75f, 0.75f),
                        new RectF(0.1f, 0.1f, 0.9f, 0.9f), magenta, false, null, false, 1f),
        };
        caption.editCaptionMode();
        View view = player.getWordLayout().getChildAt(0);
        for (int i = 0; i < styles.length; i++) {
            Bitmap viewBefore = draw(view);
            Bitmap pngBefore = render();
            styles[i].apply();
            assertFalse("view, style " + i, viewBefore.sameAs(draw(view)));
            assertFalse("png, style " + i, pngBefore.sameAs(render()));
        }
    }

    @Test
    public void applyRendersAPngAndUpdatesTheVideoAndRemoveTakesItOut() throws Exception {
        caption.apply();

        List<CaptionLiteObject> lites = caption.getList();
        assertEquals(1, lites.size());
        CaptionLiteObject lite = lites.get(0);
        File png = new File(lite.getPath());
        assertEquals(outDir, png.getParentFile());
        Bitmap bmp = BitmapFactory.decodeFile(png.getPath());
        assertEquals(320, bmp.getWidth());
        assertEquals(180, bmp.getHeight());
        // the frame image fills the corners
        assertEquals(Color.GREEN, bmp.getPixel(1, 1));
        assertEquals(1f, lite.getTimelineStart(), 0f);
        assertEquals(3f, lite.getTimelineEnd(), 0f);
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), lite.getShowRectF());

        Map<?, ?> bound = (Map<?, ?>) caption.getBindInternalObject();
        assertNotNull(bound);
        assertFalse(((List<?>) bound.get(png.getPath())).isEmpty());

        caption.removeCaption();
        assertNull(caption.getBindInternalObject());
    }

    @Test
    public void parcelKeepsStyleAndTimeline() throws Exception {
        caption.setTextColor(Color.YELLOW);
        caption.setStrokeColor(Color.BLUE);
        caption.setTextStrokeWidth(3f);
        caption.setShadowColor(Color.BLACK);
        caption.setShadow(true);
        caption.setTextAlignment(CaptionObject.TEXT_ALIGNMENT_RIGHT);
        caption.setBackground(Color.DKGRAY);
        caption.setTimelineRange(1.5f, 4f, false);
        Bitmap original = render();

        Parcel parcel = Parcel.obtain();
        caption.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CaptionObject copy = CaptionObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Caption\nA", copy.getText());
        assertEquals(Color.YELLOW, copy.getTextColor());
        assertEquals(Color.BLUE, copy.getStrokeColor());
        assertEquals(3f, copy.getTextStrokeWidth(), 0f);
        assertTrue(copy.getShadow());
        assertEquals(Color.BLACK, copy.getShadowColor());
        assertEquals(CaptionObject.TEXT_ALIGNMENT_RIGHT, copy.getTextAlignment());
        assertEquals(Color.DKGRAY, copy.getBackground());
        assertEquals(1.5f, copy.getTimelineStart(), 0f);
        assertEquals(4f, copy.getTimelineEnd(), 0f);
        assertEquals(caption.getList().get(0).getPath(), copy.getList().get(0).getPath());
        // frame array, text area and scale came along too: the copy renders the same image
        copy.setVirtualVideo(video, player);
        copy.apply(false);
        assertTrue(original.sameAs(BitmapFactory.decodeFile(copy.getList().get(0).getPath())));
    }

    private interface Style {
        void apply() throws Exception;
    }

    private Bitmap render() throws Exception {
        caption.apply(false);
        return BitmapFactory.decodeFile(caption.getList().get(0).getPath());
    }

    private static Bitmap draw(View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    private String frame(String name, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private String copyResource(String resource, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }
}
