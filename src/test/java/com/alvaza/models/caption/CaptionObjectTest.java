/*
 * Drives CaptionObject through a Robolectric activity with native graphics. The tests cover edit
 * mode, which hosts a CaptionDrawView on the player's word layout, and touch gestures that move,
 * scale and turn it. They also cover the style setters, rendering to a PNG with apply, binding to
 * the VirtualVideo, and copying by Parcel and by the copy constructor. setUp wires a VirtualVideo
 * and a VirtualVideoView, lays the word layout out at 640x360, and gives the caption text, a 1 to
 * 3 s timeline and a green frame image whose show rect is the middle half of the layout. Helpers
 * send multi-pointer touches in layout coordinates, draw the view to a bitmap, and render the
 * caption's PNG.
 */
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
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.BitmapUtils;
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
        // PathBuilder is pointed at outDir, where the apply test expects the rendered PNG to land.
        PathBuilder.init(activity, outDir);
        video = new VirtualVideo();
        player = new VirtualVideoView(activity, null);
        // the preview's caption layer, 640x360
        player.getWordLayout().layout(0, 0, 640, 360);
        caption = new CaptionObject();
        // Links the caption to the video and the player; the tests then find its view on the
        // player's word layout.
        caption.setVirtualVideo(video, player);
        caption.setText("Caption\nA");
        caption.setTimelineRange(1f, 3f, false);
        // Frame 0 gets the show rect 0.25..0.75, a second rect 0.1..0.9, and a 64x32 solid green
        // image from frame().
        caption.setFrameArray(0, new RectF(0.25f, 0.25f, 0.75f, 0.75f), new RectF(0.1f, 0.1f, 0.9f, 0.9f),
                frame("green.png", Color.GREEN), false, null, false, 1f);
    }

    @Test
    public void editModePutsTheViewOnTheWordLayoutAndQuitTakesItOff() throws Exception {
        FrameLayout words = player.getWordLayout();
        // Edit mode must add exactly one child, tagged with the caption itself.
        caption.editCaptionMode();

        assertEquals(1, words.getChildCount());
        View view = words.getChildAt(0);
        assertTrue(view instanceof CaptionDrawView);
        assertSame(caption, view.getTag());
        assertTrue(caption.isEditing());
        // the show rect (0.25..0.75 of the layout), centred where the caption is
        assertEquals(new Rect(160, 90, 480, 270),
                new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));

        // Leaving edit mode removes the view and, since nothing moved, keeps the show rect as it
        // was set.
        caption.quitEditCaptionMode(false);
        assertEquals(0, words.getChildCount());
        assertFalse(caption.isEditing());
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), caption.getCaptionDisplayRectF());
    }

    @Test
    public void touchMovesScalesAndTurnsTheCaption() throws Exception {
        caption.editCaptionMode();
        // The view sits at (160, 90) in the layout; touch() subtracts that offset, so the events
        // arrive in view coordinates.
        View view = player.getWordLayout().getChildAt(0);
        // one finger drags it 64 px right, 36 px down
        touch(view, MotionEvent.ACTION_DOWN, 0, new float[]{320, 180});
        // The centre moves from (320, 180) to (384, 216), that is 384/640 = 0.6 and 216/360 = 0.6
        // of the layout, as checked after quitting.
        touch(view, MotionEvent.ACTION_MOVE, 0, new float[]{384, 216});
        touch(view, MotionEvent.ACTION_UP, 0, new float[]{384, 216});
        // two fingers spread to twice their distance and turn by 90 degrees
        touch(view, MotionEvent.ACTION_DOWN, 0, new float[]{384, 216});
        // The second finger starts 40 px right of the first, and the move puts it 80 px below. The
        // distance doubles and the direction turns from +x to +y, which on screen is clockwise.
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, new float[]{384, 216, 424, 216});
        touch(view, MotionEvent.ACTION_MOVE, 0, new float[]{384, 216, 384, 296});

        assertEquals(2f, caption.getScale(), 0.01f);
        // At scale 2 the 320x180 box becomes 640x360, with half-sizes 320 and 180. Turning the
        // left-top offset (-320, -180) a quarter clockwise gives (180, -320) from the centre,
        // matching the expected corner within 2 px.
        List<PointF> corners = caption.getListPoint();
        // turned a quarter clockwise: the left-top corner is now right of the centre (384, 216)
        assertEquals(384 + 180, corners.get(0).x, 2f);
        assertEquals(216 - 320, corners.get(0).y, 2f);
        caption.quitEditCaptionMode(false);
        RectF shown = caption.getCaptionDisplayRectF();
        assertEquals(0.6f, shown.centerX(), 0.01f);
        assertEquals(0.6f, shown.centerY(), 0.01f);
    }

    @Test
    public void aTurnByTouchIsKeptByTheCaption() throws Exception {
        // 15 degrees is set before edit mode, so the touch turn has to add to it.
        caption.rotateCaption(15);
        caption.editCaptionMode();
        View view = player.getWordLayout().getChildAt(0);
        // two fingers turn it by 30 degrees clockwise
        touch(view, MotionEvent.ACTION_DOWN, 0, new float[]{320, 180});
        // The fingers start 40 px apart horizontally. The move puts the second finger at (34.641,
        // 20) from the first, still 40 px away so the scale stays the same, at atan(20 / 34.641) =
        // 30 degrees; 15 + 30 gives 45.
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, new float[]{320, 180, 360, 180});
        touch(view, MotionEvent.ACTION_MOVE, 0, new float[]{320, 180, 354.641f, 200});
        caption.quitEditCaptionMode(true);

        assertEquals(45f, caption.getRotateCaption(), 0.1f);
        // The lite copy is expected to hold the opposite sign, -45, while the caption and a
        // reopened view read 45.
        assertEquals(-45, caption.getList().get(0).getAngle());
        caption.editCaptionMode();
        assertEquals(45f, ((CaptionDrawView) player.getWordLayout().getChildAt(0)).getRotate(), 0.1f);
    }

    @Test
    public void styleSettersChangeTheViewAndTheRenderedPng() throws Exception {
        String font = copyResource("fonts/CutiveMono.ttf", "mono.ttf");
        String magenta = frame("magenta.png", Color.MAGENTA);
        // Each entry changes one style. The loop needs every entry to alter both the on-screen
        // view and the rendered PNG, compared with the state left by the entry before it.
        Style[] styles = {
                () -> caption.setText("Other"),
                () -> caption.setTextColor(Color.RED),
                () -> caption.setFontByFilePath(font),
                () -> caption.setStrokeColor(Color.BLUE),
                () -> {
                    // Colour and switch are set in one step, so this entry's change is judged on
                    // both together.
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
        // One lite object is expected after apply, from the single frame set in setUp.
        caption.apply();

        List<CaptionLiteObject> lites = caption.getList();
        assertEquals(1, lites.size());
        CaptionLiteObject lite = lites.get(0);
        File png = new File(lite.getPath());
        assertEquals(outDir, png.getParentFile());
        Bitmap bmp = BitmapFactory.decodeFile(png.getPath());
        // The PNG has the show rect's size on the 640x360 layout: 0.5 x 640 = 320 by 0.5 x 360 =
        // 180.
        assertEquals(320, bmp.getWidth());
        assertEquals(180, bmp.getHeight());
        // the frame image fills the corners
        assertEquals(Color.GREEN, bmp.getPixel(1, 1));
        assertEquals(1f, lite.getTimelineStart(), 0f);
        assertEquals(3f, lite.getTimelineEnd(), 0f);
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), lite.getShowRectF());

        // The bound object is a map keyed by PNG path, and its list for this path must be
        // non-empty. removeCaption must then drop the binding to null.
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
        // The original's PNG is rendered with all these styles before copying, for comparison with
        // the copy's render.
        Bitmap original = render();

        Parcel parcel = Parcel.obtain();
        caption.writeToParcel(parcel, 0);
        // Rewinds before reading.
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

    @Test
    public void aCaptionOfNoTypeIsCopied() {
        // A null caption type must come through the copy constructor as null, along with the text.
        caption.setCaptionType(null);

        CaptionObject copy = new CaptionObject(caption);

        assertNull(copy.getCaptionType());
        assertEquals("Caption\nA", copy.getText());
    }

    /**
     * Lets each style change throw checked exceptions, which Runnable would not allow.
     */
    private interface Style {
        void apply() throws Exception;
    }

    /**
     * points are in the word layout; the view gets them in its own coordinates
     */
    private static void touch(View view, int action, int index, float[] points) {
        // points holds one x, y pair per pointer, so two pairs make a two-pointer event with ids 0
        // and 1.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] - view.getLeft();
            coords[i].y = points[2 * i + 1] - view.getTop();
        }
        // The pointer index goes into the action's index bits, so ACTION_POINTER_DOWN with index 1
        // marks the second finger as the one going down.
        int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent event = MotionEvent.obtain(0, 0, masked, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private Bitmap render() throws Exception {
        caption.apply(false);
        return BitmapFactory.decodeFile(caption.getList().get(0).getPath());
    }

    private static Bitmap draw(View view) {
        // The view is drawn at its laid-out size, 320x180 here.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Writes an image of a single colour under name in the temporary folder; its path goes into
     * setFrameArray.
     */
    private String frame(String name, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        String path = new File(folder.getRoot(), name).getPath();
        BitmapUtils.saveBitmapToFile(bmp, true, 100, path);
        return path;
    }

    /**
     * Copies a classpath resource to a real file, since setFontByFilePath takes a path.
     */
    private String copyResource(String resource, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }
}
