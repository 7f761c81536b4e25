/*
 * Exercises RecorderFacade on Robolectric with a shadow camera. The tests cover init, attaching to
 * a FrameLayout, camera controls, shots, recording, surface loss, assets, music, filters, beauty,
 * zoom, AE fragments, and blend or media effects. setUp initializes the editor and the facade with
 * a temporary output folder and registers a back camera. The attach helper grants permissions,
 * calls facade.attach, then drives the added RecorderPreviewView's surface callbacks and renders
 * until Events reports a camera result. Internal state such as previewUtil, the beauty
 * controller's fields and the effects list is read through ReflectionHelpers. Results from other
 * threads are awaited with Wait.until or by draining the preview queue.
 */
package com.alvaza.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.alvaza.Music;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.recorder.api.ICameraZoomHandler;
import com.alvaza.recorder.modal.EffectController;
import com.alvaza.recorder.api.IRecorderCallBackShot;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.api.ShotPictureCallBack;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.build.NativeLibLoader;
import com.rd.veuisdk.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RecorderFacadeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private FrameLayout container;
    /**
     * Comes from getInstance, so it outlives a single test; tearDown resets its config, exposure
     * and assets.
     */
    private final RecorderFacade facade = RecorderFacade.getInstance();
    /**
     * Collects the latest callback codes and messages for the assertions.
     */
    private final Events events = new Events();

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        EnhanceVideoEditor.initialize(activity, "key1", "licence", "key2", "key3");
        assertTrue(facade.init(activity, "key1", "secret", folder.newFolder("out").getPath(), "licence", false));
        // Camera 0 is a back camera with orientation 90; a test that needs a front one adds camera
        // 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        // Resets the facade so no configuration, asset ids or exposure carry from one test into
        // the next. The asset test relies on ids starting again at 111.
        facade.reset();
        facade.clearAssets();
        facade.applyConfig(new RecorderConfig());
        facade.setExposure(0);
    }

    @Test
    public void initNeedsAKeyAndLoadsTheEngine() throws IOException {
        // init already ran in setUp, so the native library is loaded; a second init with an empty
        // key is refused.
        assertTrue(NativeLibLoader.isLoaded());
        assertFalse(facade.init(activity, "", "secret", folder.newFolder("out2").getPath(), "licence", false));
    }

    @Test
    public void attachWithoutCameraPermissionFails() {
        // No permission was granted, so attach reports -101 through onPermissionFailed and adds no
        // view.
        facade.attach(container, events);
        assertEquals(-101, events.permissionCode);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void attachOpensTheCameraAndReportsTheLicenceRefusal() {
        List<byte[]> frames = new ArrayList<>();
        // Collects every preview frame passed through the facade's preview callback.
        facade.setPreviewCallBack((data, w, h) -> frames.add(data));
        Camera camera = attach();
        assertEquals(1, events.cameraCode);
        // The camera opens with code 1 even though onPrepared reports -401 with Auth failed; the
        // preview runs and recording stays allowed.
        assertEquals(-401, events.preparedCode);
        assertEquals("Auth failed", events.preparedMsg);
        assertTrue(shadowOf(camera).isPreviewing());

        // One fake frame from the shadow camera reaches the callback exactly once.
        shadowOf(camera).invokePreviewCallback(new byte[16]);
        assertEquals(1, frames.size());
        assertTrue(facade.canRecord());
    }

    @Test
    public void releaseClosesTheCameraAndEmptiesTheContainer() {
        Camera camera = attach();
        // Music is set so release can be shown to clear it, together with the camera and the view.
        facade.setMusic(new Music("/sdcard/a.mp3"));
        assertTrue(facade.hasMusic());

        facade.release();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, container.getChildCount());
        assertFalse(facade.hasMusic());
        assertEquals(-1, facade.getCameraId());
    }

    @Test
    public void configIsReadBackAndExposureReachesTheNextCamera() {
        // 60 fps is asked for, yet getVideoConfig reads 30; the width, height and beautify flag
        // read back as set.
        facade.applyConfig(new RecorderConfig().setVideoSize(480, 480).setVideoFrameRate(60).setEnableBeautify(true));
        RecorderConfig config = facade.getRecorderConfig();
        assertEquals(480, config.getVideoWidth());
        assertEquals(480, config.getVideoHeight());
        assertTrue(config.isEnableBeautify());
        assertEquals(30, facade.getVideoConfig().getFrameRate());

        // Exposure set with no camera open returns true and is applied to the camera that attach
        // opens.
        assertTrue(facade.setExposure(3));
        Camera camera = attach();
        assertEquals(3, camera.getParameters().getExposureCompensation());
        assertEquals(3, facade.getExposure());
        // recording and audio are allowed by default
        assertEquals("true", camera.getParameters().get("recording-hint"));
        // The preview view's recorder field and its audioActive flag are read by reflection.
        assertEquals(true, ReflectionHelpers.getField(ReflectionHelpers.getField(container.getChildAt(0), "recorder"), "audioActive"));
    }

    @Test
    public void cameraControlsReachTheCamera() {
        Camera camera = attach();
        assertEquals(0, facade.getCameraId());
        // setTorch returns true while isFlashSupported reports false on this camera.
        assertTrue(facade.setTorch(true));
        assertFalse(facade.isFlashSupported());

        AtomicReference<Boolean> focused = new AtomicReference<>();
        // Focusing at (10, 10) is expected to set one focus area; the result arrives only when the
        // shadow camera fires its callback.
        facade.autoFocus(10, 10, focused::set);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Boolean.TRUE, focused.get());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
    }

    @Test
    public void shootWritesAJpegOfTheAskedSize() throws IOException {
        attach();
        String path = new File(folder.getRoot(), "shot.jpg").getPath();
        // Asks for 120x90 at rotation 0. The result comes through onScreenShot, so the test waits
        // for a non-zero code.
        assertTrue(facade.shoot(false, path, 120, 90, 0));
        Wait.until(() -> events.shotCode != 0);
        assertEquals(1, events.shotCode);
        assertEquals(path, events.shotPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(120, options.outWidth);
        assertEquals(90, options.outHeight);
        byte[] head = java.nio.file.Files.readAllBytes(new File(path).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    @Test
    public void aRecordStartedBeforeTheCameraOpensIsRecorded() {
        String path = new File(folder.getRoot(), "early.mp4").getPath();
        // startRecord runs after attach adds the view but before its surface exists; stopRecord
        // after the camera opens must still leave the file.
        attach(() -> {
            try {
                view().startRecord(path, "early", 0);
            } catch (RecordException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(view().stopRecord());
        assertTrue(new File(path).isFile());
    }

    @Test
    public void highQualityRecordsTheHighSettings() throws Exception {
        // High quality is set on the video config before attach, so it applies to this recording.
        facade.getVideoConfig().setHighQuality(true);
        attach();
        String path = new File(folder.getRoot(), "hq.mp4").getPath();
        view().startRecord(path, "", 0);
        view().stopRecord();
        // The recorded file is read as text, and its description must carry 720x960 at 30 fps and
        // the bitrate shown.
        String info = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()));
        assertTrue(info, info.contains("video: 720x960 @30 fps, 2097152 bps"));
    }

    @Test
    public void aRecordingEndedByASurfaceLossStopsThePreviewClock() throws Exception {
        Camera camera = attach();
        view().startRecord(new File(folder.getRoot(), "a.mp4").getPath(), "", 0);
        // A frame after startRecord moves recordStart away from -1; draining lets the preview
        // thread handle that frame first.
        shadowOf(camera).invokePreviewCallback(new byte[16]);
        drainPreview();
        assertNotEquals(-1L, (long) ReflectionHelpers.getField(previewUtil(), "recordStart"));
        // the preview thread is busy with a frame as the surface goes
        CountDownLatch frame = new CountDownLatch(1);
        AtomicBoolean drawing = new AtomicBoolean();
        // This task holds the preview thread until the latch opens, so the surface is lost while a
        // frame is mid-draw.
        facade.post(() -> {
            drawing.set(true);
            try {
                frame.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Waits until the task is running, so loseSurface really overlaps it.
        Wait.until(drawing::get);
        loseSurface();
        // Opening the latch and draining lets the queued work finish; recordStart must then be
        // back at -1.
        frame.countDown();
        drainPreview();
        assertEquals(-1L, (long) ReflectionHelpers.getField(previewUtil(), "recordStart"));
    }

    @Test
    public void aSurfaceLostBeforeItsSizeCameLeavesThePreviewWorking() {
        attach(() -> {
            // Before showSurface, the surface is created and destroyed with no surfaceChanged, so
            // no size ever arrived. The later surface must still open the camera with code 1.
            for (SurfaceHolder.Callback callback : shadowOf(view()).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(view().getHolder());
                callback.surfaceDestroyed(view().getHolder());
            }
        });
        assertEquals(1, events.cameraCode);
    }

    @Test
    public void aCameraClosedWithTheSurfaceIsNoLongerUsed() {
        Camera camera = attach();
        // The camera is released with the surface, and a later setExposure leaves the released
        // camera at 0.
        loseSurface();
        drainPreview();
        assertTrue(shadowOf(camera).isReleased());
        facade.setExposure(2);
        assertEquals(0, camera.getParameters().getExposureCompensation());
    }

    @Test
    public void aFocusedShotAskedBeforeTheCameraOpensIsTaken() {
        String path = new File(folder.getRoot(), "focused.jpg").getPath();
        // The focused shot is asked for before the surface exists, and shoot must still return
        // true. The autofocus callback then lets the shot complete with code 1.
        Camera camera = attach(() -> assertTrue(facade.shoot(true, path, 120, 90, 0)));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Wait.until(() -> events.shotCode != 0);
        assertEquals(1, events.shotCode);
    }

    @Test
    public void shootToACallbackHandsABitmapAndAFailureGivesMinus7() {
        attach();
        AtomicReference<Bitmap> shot = new AtomicReference<>();
        // Shooting to a callback hands back a Bitmap instead of writing a file.
        facade.shoot(false, new ShotPictureCallBack() {
            @Override
            public void onShotPicture(Bitmap bitmap) {
                shot.set(bitmap);
            }

            @Override
            public void onShotFailed(int code, String msg) {
            }
        });
        Wait.until(() -> shot.get() != null);
        assertTrue(shot.get().getWidth() > 0);

        // The second shoot starts only once the first picture is no longer in progress. Its 0x0
        // size is expected to fail with -7 through onScreenShot, even though shoot itself returns
        // true.
        Wait.until(() -> !isPictureInProgress());
        assertTrue(facade.shoot(false, new File(folder.getRoot(), "none.jpg").getPath(), 0, 0, 0));
        Wait.until(() -> events.shotCode != 0);
        assertEquals(-7, events.shotCode);
    }

    @Test
    public void assetsCountUpAreCachedAndUnloaded() throws IOException {
        // Three-byte files serve as assets; loadAsset hands out ids as strings from 111 upward.
        String a = writeFile("a.bin");
        String b = writeFile("b.bin");
        assertEquals("111", facade.loadAsset(activity, a));
        assertEquals("112", facade.loadAsset(activity, b));
        // Loading a path again returns its existing id.
        assertEquals("111", facade.loadAsset(activity, a));

        // A second unload of the same path returns false.
        assertTrue(facade.unloadAsset(a));
        assertFalse(facade.unloadAsset(a));
        // an id is never handed out twice
        assertEquals("113", facade.loadAsset(activity, writeFile("c.bin")));
        // After clearAssets, a is gone and the count starts over, so b gets 111 again.
        assertTrue(facade.unloadAsset(b));
        assertTrue(facade.clearAssets());
        assertFalse(facade.unloadAsset(a));
        assertEquals("111", facade.loadAsset(activity, b));
    }

    @Test
    public void customSourceOnlyOutsideCameraModes() {
        // A custom source is given before attach but none once attached to the camera. After the
        // main looper runs, onPrepared reports -202.
        assertNotNull(facade.getCustomSource(activity));
        attach();
        assertNull(facade.getCustomSource(activity));
        idle();
        assertEquals(-202, events.preparedCode);
    }

    @Test
    public void encryptionCallsReturnTheEngineResult() {
        // The engine's results come back unchanged: -1 and 0 for this path.
        assertEquals(-1, facade.encryptVideo("/sdcard/v.mp4"));
        assertEquals(0, facade.isVideoEncrypted("/sdcard/v.mp4"));
    }

    @Test
    public void frontAndBeautySettingsApplyOnTheNextOpen() {
        // Camera 1 is added as a front camera, so setEnableFront makes attach open id 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        facade.applyConfig(new RecorderConfig().setEnableFront(true).setEnableBeautify(true));
        attach();
        assertEquals(1, facade.getCameraId());
        assertTrue(events.cameraMsg, events.cameraMsg.endsWith("facing front:true"));
        assertNotNull(ReflectionHelpers.getField(beautyController(), "skinBeauty"));
        // The visual model's flip is 1 with the front camera. setMirrored(false) brings it to 0
        // asynchronously, hence the wait.
        assertEquals(1, (int) ReflectionHelpers.getField(previewUtil().getBeautyController().getVisualModel(), "flip"));
        facade.setMirrored(false);
        Wait.until(() -> (int) ReflectionHelpers.getField(previewUtil().getBeautyController().getVisualModel(), "flip") == 0);
    }

    @Test
    public void zoomHandlerAndZoomReachTheCamera() {
        List<Camera> handed = new ArrayList<>();
        // The handler is set before the surface, so opening the camera must call setMainCamera,
        // then initializeZoom, and then apply getZoomValue.
        Camera camera = attach(() -> facade.setZoomHandler(new ICameraZoomHandler() {
            @Override
            public void setMainCamera(Camera camera) {
                // a device with zoom
                Camera.Parameters params = camera.getParameters();
                params.set("zoom-supported", "true");
                params.set("max-zoom", "5");
                camera.setParameters(params);
                handed.add(camera);
            }

            @Override
            public void initializeZoom() {
                // null marks this call in handed, so the list records the order of the two calls.
                handed.add(null);
            }

            @Override
            public int getZoomValue() {
                return 2;
            }
        }));
        assertEquals(Arrays.asList(camera, null), handed);
        assertEquals(2, camera.getParameters().getZoom());
        // 9 exceeds the max-zoom of 5 set by the handler, and the zoom is expected to end at 5.
        facade.setZoom(9);
        assertEquals(5, camera.getParameters().getZoom());
    }

    @Test
    public void musicReachesTheController() {
        // Music added before any source is reported by hasMusic; setMusic(null) clears it.
        assertTrue(facade.addMusic(new Music("/sdcard/a.mp3")));
        assertTrue(facade.hasMusic());
        facade.setMusic(null);
        assertFalse(facade.hasMusic());
        // A custom source is requested first, so this clip is added in that mode; after attach,
        // the next clip reaches the music controller.
        facade.getCustomSource(activity);
        facade.addMusicClip("/sdcard/c.mp3", null, 1);
        assertTrue(facade.hasMusic());
        facade.setMusic(null);
        attach();
        facade.addMusicClip("/sdcard/b.mp3", null, 1);
        assertTrue(facade.getMusicController().hasMusic());
    }

    @Test
    public void musicClipsKeepTheirSpeed() {
        // The controller's live musics list, read once, so later additions show up in it.
        List<Music> musics = ReflectionHelpers.getField(facade.getMusicController(), "musics");
        facade.getCustomSource(activity);
        // The speed is given as the double 2.5 and must read back as 2.5f, both with a custom
        // source and with the camera.
        facade.addMusicClip("/sdcard/voice.mp3", "my voice", 2.5);
        assertEquals(2.5f, musics.get(musics.size() - 1).getSpeed(), 0f);
        attach();
        facade.addMusicClip("/sdcard/voice.mp3", "my voice", 2.5);
        assertEquals(2.5f, musics.get(musics.size() - 1).getSpeed(), 0f);
    }

    @Test
    public void filterAndBeautyReachTheBeautyController() throws IOException {
        attach();
        // Turning beauty on creates skinBeauty in the beauty controller, and turning it off sets
        // it back to null.
        facade.setBeautifyEnabled(true);
        assertNotNull(ReflectionHelpers.getField(beautyController(), "skinBeauty"));
        assertTrue(facade.isBeautifyOn());
        // A media path sets a filterConfig, and setFilter with none clears it.
        facade.setMediaPath(writeFile("filter.png"));
        assertNotNull(ReflectionHelpers.getField(beautyController(), "filterConfig"));
        facade.setFilter("none");
        assertNull(ReflectionHelpers.getField(beautyController(), "filterConfig"));
        facade.setBeautifyEnabled(false);
        assertNull(ReflectionHelpers.getField(beautyController(), "skinBeauty"));
    }

    @Test
    public void aFilterPathReachesTheBeautyController() throws IOException {
        attach();
        // setFilter with a file path also sets filterConfig.
        facade.setFilter(writeFile("filter.png"));
        assertNotNull(ReflectionHelpers.getField(beautyController(), "filterConfig"));
    }

    @Test
    public void aeFragmentFromATemplateReachesTheLayer() throws Exception {
        File dir = folder.newFolder("template");
        // A minimal data.json template written to a folder, which AEFragmentUtils.load reads and
        // reports through its listener.
        java.nio.file.Files.write(new File(dir, "data.json").toPath(), ("{\"w\":720,\"h\":1280,\"fr\":25,\"ip\":0,"
                + "\"op\":50,\"layers\":[{\"nm\":\"background\",\"refId\":\"image_0\",\"ip\":0,\"op\":50}]}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        AtomicReference<AEFragmentInfo> info = new AtomicReference<>();
        AEFragmentUtils.load(dir.getPath(), new AEFragmentUtils.AEFragmentListener() {
            @Override
            public void onLoadComplete(AEFragmentInfo loaded) {
                info.set(loaded);
            }

            @Override
            public void onLoadFailed(int code, String message) {
            }
        });
        Wait.until(() -> info.get() != null);
        // With no camera preview, createAEFragment returns null.
        assertNull(facade.createAEFragment(info.get(), new RecorderAEFragmentCtrl.Parameters()));
        attach();

        RecorderAEFragmentCtrl ctrl = facade.createAEFragment(info.get(), new RecorderAEFragmentCtrl.Parameters());
        assertNotNull(ctrl);
        assertEquals(info.get(), ctrl.getAEFragmentInfo());
        assertTrue(facade.addAEFragment(info.get()));
        // the layer holds it: the same info gives the same handle until finished
        assertEquals(ctrl, facade.createAEFragment(info.get(), null));
        // After finishAEFragment, the same info yields a different handle.
        assertTrue(facade.finishAEFragment(false));
        assertNotEquals(ctrl, facade.createAEFragment(info.get(), null));
    }

    @Test
    public void effectsNeedAReadyPreviewAndReachIt() {
        BlendEffectObject blend = new BlendEffectObject("/sdcard/blend.mp4", BlendEffectObject.EffectObjectType.CHROMA);
        MediaObject media = new MediaObject();
        EffectInfo filter = new EffectInfo(1);
        // All three creators return null until attach makes the preview ready.
        assertNull(facade.createBlendEffectCtrl(blend));
        assertNull(facade.createMediaObjectCtrl(media, true));
        assertNull(facade.createFilterEffectCtrl(filter));
        attach();
        assertTrue(facade.isReady());
        assertNotNull(facade.getMediaObject());
        // The live effects list; the test expects six entries after three creates and three adds.
        List<?> effects = ReflectionHelpers.getField(previewUtil(), "effects");
        assertNotNull(facade.createBlendEffectCtrl(blend));
        assertTrue(facade.addBlendEffect(blend));
        assertNotNull(facade.createMediaObjectCtrl(media, true));
        assertTrue(facade.addMediaObject(media));
        assertNotNull(facade.createFilterEffectCtrl(filter));
        assertTrue(facade.addFilterEffect(filter));
        assertEquals(6, effects.size());
    }

    @Test
    public void overlayFilesReachTheirVisualModels() throws Exception {
        attach();
        // A relative path, resolved against the working directory.
        MediaObject media = new MediaObject("src/test/resources/media/photo.png");
        Object image = facade.createMediaObjectCtrl(media, true);
        Object blend = facade.createBlendEffectCtrl(new BlendEffectObject("/sdcard/light.mp4",
                BlendEffectObject.EffectObjectType.SCREEN));
        // Each controller's inner EffectController holds a visual model whose path must be the
        // overlay's file.
        assertEquals(media.getMediaPath(), visualPath(image));
        assertEquals("/sdcard/light.mp4", visualPath(blend));
    }

    /**
     * Attaches with the permissions granted, drives the surface and its frames as a device would
     * and waits for the camera notice.
     */
    private Camera attach() {
        return attach(() -> {
        });
    }

    /**
     * As attach(), running beforeOpen once the preview view exists and before its surface comes.
     */
    private Camera attach(Runnable beforeOpen) {
        Application app = activity.getApplication();
        // Camera, audio and storage permissions are granted on the application so attach passes
        // its permission check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        facade.attach(container, events);
        // Runs after attach has added the preview view but before any surface callback.
        beforeOpen.run();
        return showSurface();
    }

    /**
     * Brings the preview's surface up as a device would and waits for the camera notice.
     */
    private Camera showSurface() {
        // Cleared so the wait below sees the notice from this opening, not an earlier one.
        events.cameraCode = 0;
        RecorderPreviewView view = view();
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            // Every registered callback gets a created surface sized 720x1280.
            callback.surfaceChanged(holder, 0, 720, 1280);
        }
        // the display keeps asking for frames until the renderer is configured
        Wait.until(() -> {
            view.requestRender();
            return events.cameraCode != 0;
        });
        // The camera of the preview view, as opened by the facade.
        return view.getCamera();
    }

    /**
     * The preview's surface goes away, as when the screen goes to the background.
     */
    private void loseSurface() {
        RecorderPreviewView view = view();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Only surfaceDestroyed is sent; tests drain the preview queue afterwards to see its
            // effect.
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    private RecorderPreviewView view() {
        return (RecorderPreviewView) container.getChildAt(0);
    }

    /**
     * Waits until the preview thread has handled everything queued so far.
     */
    private void drainPreview() {
        AtomicBoolean done = new AtomicBoolean();
        // post must return true; the marker task sets done when the preview thread reaches it.
        assertTrue(facade.post(() -> done.set(true)));
        Wait.until(done::get);
    }

    private RecorderPreviewUtil previewUtil() {
        // The RecorderPreviewView's private previewUtil, read by reflection.
        return ReflectionHelpers.getField(container.getChildAt(0), "previewUtil");
    }

    private static String visualPath(Object ctrl) {
        return ((EffectController) ReflectionHelpers.getField(ctrl, "controller")).getVisualModel().getPath();
    }

    private Object beautyController() {
        return previewUtil().getBeautyController();
    }

    private boolean isPictureInProgress() {
        return ((RecorderPreviewView) container.getChildAt(0)).isPictureInProgress();
    }

    private String writeFile(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three arbitrary bytes; the tests only need the file to exist.
            out.write(new byte[]{1, 2, 3});
        }
        return file.getPath();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where onPrepared arrives in the custom-source
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the latest code and message of each callback the tests check; the other callbacks are
     * ignored.
     */
    private static class Events implements IRecorderCallBackShot {
        /**
         * Volatile, because callbacks can come from other threads while the test thread polls with
         * Wait.until.
         */
        volatile int permissionCode;
        volatile int preparedCode;
        volatile String preparedMsg;
        volatile int cameraCode;
        volatile String cameraMsg;
        volatile int shotCode;
        volatile String shotPath;

        @Override
        public void onPermissionFailed(int code, String msg) {
            permissionCode = code;
        }

        @Override
        public void onPrepared(int status, String msg) {
            preparedCode = status;
            preparedMsg = msg;
        }

        @Override
        public void onRecordBegin(int result, String path) {
        }

        @Override
        public void onRecordEnd(int result, String path) {
        }

        @Override
        public void onRecordFailed(int code, String msg) {
        }

        @Override
        public void onCamera(int result, String msg) {
            cameraCode = result;
            cameraMsg = msg;
        }

        @Override
        public void onGetRecordStatus(int status, int progress, int extra) {
        }

        @Override
        public void onScreenShot(int code, String path) {
            shotCode = code;
            shotPath = path;
        }
    }
}
