/*
 * Builds two clips joined by each transition kind in EnhanceVideoEditor and checks how the engine
 * links them. Every test initializes the editor, makes media from a copied test MP4 or a generated
 * PNG, and hands the clips plus the transition to assertJoined. That helper adds all three in
 * order, builds, checks that both clips point at the transition, and checks that the transition's
 * engine array holds the handles of its two copies. The slide and overlap kinds are also checked
 * for timeline length and copy ranges. The custom shader is also checked for keeping its value
 * across a parcel round trip.
 */
package com.alvaza.internal.editor.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.transition.TBlinkBlack;
import com.alvaza.internal.editor.transition.TBlinkWhite;
import com.alvaza.internal.editor.transition.TCustomShader;
import com.alvaza.internal.editor.transition.TDown;
import com.alvaza.internal.editor.transition.TGray;
import com.alvaza.internal.editor.transition.TLeft;
import com.alvaza.internal.editor.transition.TOverlap;
import com.alvaza.internal.editor.transition.TRight;
import com.alvaza.internal.editor.transition.TUp;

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
import java.util.List;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachTransitionJoinsTwoClipsInTheEngine() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Every test repeats this initialize call first, before any media is created.
        EnhanceVideoEditor.initialize(context, "key1", "licence", "key2", "key3");
        File video = folder.newFile("clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("media/clip.mp4")) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An 8x8 blank PNG serves as the mask file that TGray takes by path.
        File mask = folder.newFile("mask.png");
        try (FileOutputStream out = new FileOutputStream(mask)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each entry builds one transition kind from the two clips, all at 400 ms, so a single
        // loop runs the same checks over every kind.
        List<BiFunction<VisualM, VisualM, TransitionM>> moves = List.of(
                (a, b) -> new TLeft(a, b, 400), (a, b) -> new TRight(a, b, 400),
                (a, b) -> new TUp(a, b, 400), (a, b) -> new TDown(a, b, 400),
                (a, b) -> new TOverlap(a, b, 400), (a, b) -> new TGray(a, b, mask.getPath(), 400));
        for (BiFunction<VisualM, VisualM, TransitionM> kind : moves) {
            // New clips are made for every kind, so no clip carries the link left by an earlier
            // transition.
            VisualM a = (VisualM) EnhanceVideoEditor.createMedia(video.getPath());
            VisualM b = (VisualM) EnhanceVideoEditor.createMedia(video.getPath());
            TransitionM transition = kind.apply(a, b);
            String name = transition.getClass().getSimpleName();
            // the clips overlap by the transition, whose copies are their last and first 400 ms
            assertEquals(name, 1600, assertJoined(transition, a, b));
            // With the 1000 ms clip, two clips make 2000 ms, and the 400 ms overlap leaves 1600.
            // The outgoing copy covers the last 400 ms (600 to 1000) and the incoming copy the
            // first 400 ms (0 to 400).
            assertEquals(name, 600, transition.getFromItem().getClipStart());
            assertEquals(name, 1000, transition.getFromItem().getClipEnd());
            assertEquals(name, 0, transition.getToItem().getClipStart());
            assertEquals(name, 400, transition.getToItem().getClipEnd());
        }
        // The blink kinds are checked only for the join, not for the timeline length or the copy
        // ranges.
        List<BiFunction<VisualM, VisualM, TransitionM>> blinks = List.of(
                (a, b) -> new TBlinkBlack(a, b, 400), (a, b) -> new TBlinkWhite(a, b, 400));
        for (BiFunction<VisualM, VisualM, TransitionM> kind : blinks) {
            VisualM a = (VisualM) EnhanceVideoEditor.createMedia(video.getPath());
            VisualM b = (VisualM) EnhanceVideoEditor.createMedia(video.getPath());
            assertJoined(kind.apply(a, b), a, b);
        }
        // TCustomShader joins groups, so each clip is wrapped in an MGroup first.
        MGroup from = new MGroup((VisualM) EnhanceVideoEditor.createMedia(video.getPath()));
        MGroup to = new MGroup((VisualM) EnhanceVideoEditor.createMedia(video.getPath()));
        // groups keep their own timelines, so only the join is checked
        assertJoined(new TCustomShader(from, to, 512, new VisualM.EffectParams(), 400), from, to);
    }

    @Test
    public void anOverlapKeepsTheIncomingVerticalOffset() throws IOException {
        EnhanceVideoEditor.initialize(RuntimeEnvironment.getApplication(), "key1", "licence", "key2", "key3");
        VisualM a = (VisualM) EnhanceVideoEditor.createMedia(picture());
        VisualM b = (VisualM) EnhanceVideoEditor.createMedia(picture());
        // b is shifted 30 px down before the transition exists, and the incoming copy must report
        // that same offset.
        b.setOffset(0, 30);
        TOverlap overlap = new TOverlap(a, b, 400);

        assertJoined(overlap, a, b);
        assertEquals(30, overlap.getToItem().getOffsetY());
    }

    @Test
    public void aSlideLeftBringsTheIncomingVisualToRestAtItsRect() throws IOException {
        EnhanceVideoEditor.initialize(RuntimeEnvironment.getApplication(), "key1", "licence", "key2", "key3");
        VisualM a = (VisualM) EnhanceVideoEditor.createMedia(picture());
        VisualM b = (VisualM) EnhanceVideoEditor.createMedia(picture());
        // a full-frame picture reaching 20 px past the left edge, shown at a smaller rect
        a.setRects(new Rect(10, 10, 30, 30), new Rect(-20, 0, 4000, 4000));
        // The assertion expects the incoming copy's output rect to equal the first rect given to
        // a.setRects, not the oversized second one.
        TLeft left = new TLeft(a, b, 400);

        assertJoined(left, a, b);
        assertEquals(new Rect(10, 10, 30, 30), left.getToItem().getOutputRect());
    }

    @Test
    public void aCustomShaderReadFromAParcelKeepsItsEffect() throws IOException {
        EnhanceVideoEditor.initialize(RuntimeEnvironment.getApplication(), "key1", "licence", "key2", "key3");
        MGroup from = new MGroup((VisualM) EnhanceVideoEditor.createMedia(picture()));
        MGroup to = new MGroup((VisualM) EnhanceVideoEditor.createMedia(picture()));
        // The transition is written and read back before any editor sees it, so only the parcel
        // carries its fields into read.
        Parcel parcel = Parcel.obtain();
        new TCustomShader(from, to, 512, new VisualM.EffectParams(), 400).writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading; otherwise the creator would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        TCustomShader read = TCustomShader.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Only read, not the original transition, is added next to the groups, so the
        // native_getLong(4) check covers what the parcel kept.
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        assertTrue(editor.addMedia(from));
        assertTrue(editor.addMedia(to));
        assertTrue(editor.addMedia(read));
        assertTrue(editor.build(false, 0, false, false, false, 0));
        assertEquals(512, (int) read.native_getLong(4));
        editor.release();
    }

    /**
     * Each call writes a new blank 80x60 PNG under a unique temp name, so one test can make
     * several distinct picture files.
     */
    private String picture() throws IOException {
        File file = File.createTempFile("picture", ".png", folder.getRoot());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Once the editor is built, the two clips point at the transition and the engine holds both of
     * its copies. Returns the length of the built timeline.
     */
    private static int assertJoined(TransitionM transition, VisualM from, VisualM to) {
        // A fresh editor is used per call and released only after its duration is read, since the
        // duration comes from the built editor.
        EnhanceVideoEditor editor = new EnhanceVideoEditor();
        assertTrue(editor.addMedia(from));
        assertTrue(editor.addMedia(to));
        assertTrue(editor.addMedia(transition));
        assertTrue(editor.build(false, 0, false, false, false, 0));

        String kind = transition.getClass().getSimpleName();
        // The clips' links are compared with getHashCode: from must hold it as its outgoing
        // transition and to as its incoming one.
        assertEquals(kind, transition.getHashCode(), from.getTransitionOut());
        assertEquals(kind, transition.getHashCode(), to.getTransitionIn());
        // A non-zero handle shows the outgoing copy was created in the engine. The array read by
        // native_getArrayData(2, …) must list the outgoing copy at index 0 and the incoming copy
        // at index 1.
        assertNotEquals(kind, 0, transition.getFromItem().m_lNativeHandle);
        assertEquals(kind, transition.getFromItem().m_lNativeHandle, transition.native_getArrayData(2, 0));
        assertEquals(kind, transition.getToItem().m_lNativeHandle, transition.native_getArrayData(2, 1));
        int duration = editor.getDuration();
        editor.release();
        return duration;
    }
}
