/*
 * Drives the public SDK once and prints each step's outcome with an "[example]" prefix instead of
 * asserting. run composes two scenes plus a generated WAV and builds them into a VirtualVideoView.
 * It advances the main looper's clock so playback callbacks fire, then takes a snapshot on a
 * worker thread, exports a freshly composed copy and hands over to recorder for the camera part.
 * Queued callbacks run only inside idle, idleMainLooper and waitFor, so nothing is delivered
 * between those calls.
 */
package com.alvaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.alvaza.AlvaZa;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VideoConfig;
import com.alvaza.recorder.RecorderFacade;
import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.recorder.api.IRecorderCallBackShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The SDK from end to end: a two-scene video previewed, snapshot and exported, then a camera
 * preview and a still shot. Run only when selected (see README, "SDK example"):
 * -Dfiles=a,b the two scenes' media (default: a PNG it makes and the test clip),
 * -Dout=folder for what it writes (default: target/sdk-example).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // A relative default resolves against the working directory; mkdirs leaves an existing
        // folder as it is.
        File out = new File(System.getProperty("out", "target/sdk-example")).getAbsoluteFile();
        out.mkdirs();
        // An empty or unset files property falls back to the generated PNG and the bundled clip.
        // Otherwise the value is split on commas, and compose reads only the first two entries,
        // failing with an index error when fewer are given.
        String[] files = System.getProperty("files", "").isEmpty()
                ? new String[]{picture(new File(out, "scene1.png")), resource("media/clip.mp4", new File(out, "clip.mp4"))}
                : System.getProperty("files").split(",");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The SDK keeps its working files under out/sdk; the printed pair shows the returned flag
        // next to what isInitialized reports afterwards.
        boolean initialized = AlvaZa.initialize(activity, new File(out, "sdk").getPath(), "appKey", null, "appSecret", false);
        print("AlvaZa.initialize", initialized + ", isInitialized " + AlvaZa.isInitialized());

        File music = new File(out, "music.wav");
        // 8000 Hz for 3 s gives 24000 samples, so the file is 44 header bytes plus 48000 data
        // bytes.
        Files.write(music.toPath(), wav(8000, 3));
        VirtualVideo video = compose(files, music.getPath(), true);
        print("addMusic", music.getPath());

        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        view.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            // Counts position callbacks so that only every 25th is printed: ticks 0, 25, 50 and so
            // on.
            private int ticks;

            @Override
            public void onPlayerPrepared() {
                print("onPlayerPrepared", "duration " + view.getDuration() + " s");
            }

            @Override
            public boolean onPlayerError(int what, int extra, String message) {
                print("onPlayerError", what + " " + extra + " " + message);
                return true;
            }

            @Override
            public void onGetCurrentPosition(float position) {
                if (ticks++ % 25 == 0) {
                    print("onGetCurrentPosition", position + " s");
                }
            }

            @Override
            public void onPlayerCompletion() {
                print("onPlayerCompletion", "at " + view.getCurrentPosition() + " s");
            }
        });
        // build ties the timeline to the view before start. The looper then runs 1 s of callbacks
        // before the state is printed, and 4 more seconds so playback can move on.
        video.build(view);
        view.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        print("build + start", "isBuilt " + view.isBuilt() + ", isPlaying " + view.isPlaying());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        File snapshot = new File(out, "snapshot.png");
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        boolean[] taken = new boolean[1];
        // getSnapshot runs off the test thread, and join waits for it. The flag and bitmap are
        // therefore read only after the call has returned, and the one-element array lets the
        // lambda hand its result back.
        Thread worker = new Thread(() -> taken[0] = video.getSnapshot(activity, 0.5f, bitmap));
        worker.start();
        worker.join();
        // The file is written whatever the returned flag says.
        BitmapUtils.saveBitmapToFile(bitmap, true, 100, snapshot.getPath());
        print("getSnapshot(0.5 s)", taken[0] + ", saved " + snapshot + " (" + snapshot.length() + " bytes)");

        File exported = new File(out, "export.mp4");
        // A video that was played is not exported: the same timeline in a new one.
        compose(files, music.getPath(), false).export(activity, exported.getPath(), new VideoConfig(), new ExportListener() {
            @Override
            public void onExportStart() {
                print("onExportStart", "");
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return true;
            }

            @Override
            public void onExportEnd(int result, int extra, String message) {
                print("onExportEnd", result + " " + extra + " " + message + "; file written: " + exported.exists());
            }
        });
        idle();

        recorder(activity, new File(out, "shot.jpg"));
    }

    /**
     * Two scenes joined by a transition, with music.
     */
    private static VirtualVideo compose(String[] files, String music, boolean print) throws Exception {
        VirtualVideo video = new VirtualVideo();
        // Exactly two scenes are built, from files[0] and files[1]; any further entries are
        // ignored.
        for (int i = 0; i < 2; i++) {
            MediaObject media = new MediaObject(files[i]);
            if (print) {
                print("scene " + (i + 1), media.getMediaType() + " " + media.getWidth() + "x" + media.getHeight()
                        + ", " + media.getDuration() + " s: " + files[i]);
            }
            Scene scene = VirtualVideo.createScene().addMedia(media);
            // Only the first scene carries the 0.5 s overlap transition; the second has none.
            if (i == 0) {
                scene.setTransition(new Transition(TransitionType.TRANSITION_OVERLAP).setDuration(0.5f));
            }
            video.addScene(scene);
        }
        video.addMusic(VirtualVideo.createMusic(music));
        return video;
    }

    /**
     * A container in the Activity, the camera a device would report, attach and a still shot.
     */
    private void recorder(Activity activity, File shot) throws Exception {
        RecorderFacade facade = RecorderFacade.getInstance();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        print("RecorderFacade.init", facade.init(activity, "appKey", "appSecret", new File(shot.getParent(), "recorder").getPath(), null, false));
        // Robolectric reports no cameras unless one is added, so a front camera at id 0 with
        // 270-degree orientation is registered before attach looks for it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // Camera, audio and storage permissions are granted on the application before attach, so a
        // check made there sees them held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One-element arrays carry results out of the anonymous callbacks, whose captured locals
        // must be effectively final. Zero and false mean the callback has not come yet.
        int[] shotCode = new int[1];
        boolean[] camera = new boolean[1];
        facade.attach(container, new IRecorderCallBackShot() {
            @Override
            public void onPermissionFailed(int code, String msg) {
                print("onPermissionFailed", code + " " + msg);
            }

            @Override
            public void onPrepared(int status, String msg) {
                print("onPrepared", status + " " + msg);
            }

            @Override
            public void onCamera(int result, String msg) {
                print("onCamera", result + " " + msg);
                camera[0] = true;
            }

            @Override
            public void onRecordBegin(int result, String path) {
                print("onRecordBegin", result + " " + path);
            }

            @Override
            public void onRecordEnd(int result, String path) {
                print("onRecordEnd", result + " " + path);
            }

            @Override
            public void onRecordFailed(int code, String msg) {
                print("onRecordFailed", code + " " + msg);
            }

            @Override
            public void onGetRecordStatus(int status, int progress, int extra) {
            }

            @Override
            public void onScreenShot(int code, String path) {
                print("onScreenShot", code + " " + path + " (" + new File(path).length() + " bytes)");
                shotCode[0] = code;
            }
        });
        // The surface comes up as on a device, and the display asks for frames.
        GL2ViewBase preview = (GL2ViewBase) container.getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Each callback registered on the fake holder is called by hand, first creation and then a
        // 720x1280 size, the order a real surface follows.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 720, 1280);
        }
        // Each poll asks the view for a frame and runs the looper, until onCamera has fired or
        // waitFor gives up.
        waitFor(() -> {
            preview.requestRender();
            return camera[0];
        });
        // The result of the 320x240 shot arrives later in onScreenShot; only the immediate return
        // value is printed here.
        print("shoot", facade.shoot(false, shot.getPath(), 320, 240, 0));
        // A shot reported with code 0 cannot end this wait early, so the wait then runs the full
        // timeout.
        waitFor(() -> shotCode[0] != 0);
        facade.release();
        print("release", "container children " + container.getChildCount());
    }

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls about every 10 ms, idling the main looper between checks. It returns after 5 s whether
     * or not the condition held, so callers learn the outcome only through what they print next.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Makes a 64x48 image filled with one colour, saves it through BitmapUtils and returns its
     * path for use as scene media.
     */
    private static String picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        BitmapUtils.saveBitmapToFile(bitmap, true, 100, file.getPath());
        return file.getPath();
    }

    private String resource(String name, File file) throws Exception {
        // A missing resource gives a null stream, and Files.copy then throws NullPointerException;
        // an existing target is overwritten.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    /**
     * A mono 16-bit PCM WAV tone of the given length.
     */
    private static byte[] wav(int rate, int seconds) {
        // For 8000 Hz and 3 s: 24000 samples at two bytes each make 48000 data bytes. The RIFF
        // size field is 36 + 48000 = 48036, and the buffer is 48044 bytes.
        int samples = rate * seconds;
        // WAV fields are little-endian, so the byte order is set before any put.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes long, with format 1 (PCM) and one channel. It then holds the
        // sample rate, a byte rate of two bytes per sample, block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range, so the short cast
            // never wraps.
            b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        }
        return b.array();
    }
}
