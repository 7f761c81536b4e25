/*
 * Turns an animation JSON on disk into an AeFragmentInfoImpl off the main thread. load checks its
 * arguments at once, then starts a worker thread that runs parse. parse locates the JSON with
 * findJson, builds a Composition, groups its asset layers by reference id into LayerInfoImpl
 * timelines, and points the info at an images folder beside the JSON. The result, or a failure
 * message, is posted back through a Handler on the main looper, so the listener runs on the UI
 * thread.
 */
package com.alvaza.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.models.internal.LayerInfoImpl;
import com.anim.model.Composition;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads an AE template animation (lottie-format JSON) into an {@link AEFragmentInfo}.
 */
public class AEFragmentUtils {

    /**
     * Preferred name when load is given a folder; otherwise findJson falls back to the first .json
     * by sorted name.
     */
    private static final String TEMPLATE_JSON = "data.json";
    /**
     * Folder beside the chosen JSON, set by parse as the images folder.
     */
    private static final String IMAGES_FOLDER = "images";
    /**
     * Templates name their editable layers "Replaceable*", the version-2 rule of
     * AeFragmentInfoImpl.setLayers.
     */
    private static final int LAYER_NAME_VERSION = 2;

    /**
     * One of the two methods is called per load, on the main thread.
     */
    public interface AEFragmentListener {

        void onLoadComplete(AEFragmentInfo info);

        void onLoadFailed(int code, String message);
    }

    /**
     * Reads the animation JSON on a worker thread and reports on the main thread. A missing file
     * or broken JSON is reported as onLoadFailed(WHAT_INVALID_PARAM, message).
     *
     * @param path the animation JSON, or the folder holding it (data.json, else the first .json)
     * @throws InvalidArgumentException empty path or null listener
     */
    public static void load(final String path, final AEFragmentListener listener) throws InvalidArgumentException {
        // Checked synchronously, so a bad argument throws to the caller instead of reaching the
        // listener.
        if (TextUtils.isEmpty(path) || listener == null) {
            throw new InvalidArgumentException("AEFragmentUtils.load, path or listener is null");
        }
        // Created on the calling thread but bound to the main looper, so load may be called from
        // any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AeFragmentInfoImpl info = null;
                String error = null;
                try {
                    info = parse(path);
                } catch (IOException | JSONException e) {
                    error = path + ": " + e.getMessage();
                }
                final AeFragmentInfoImpl result = info;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null result means parse finished; the message is not used then.
                        if (result != null) {
                            listener.onLoadComplete(result);
                        } else {
                            listener.onLoadFailed(VirtualVideo.WHAT_INVALID_PARAM, message);
                        }
                    }
                });
            }
        }, "AEFragmentUtils").start();
    }

    /**
     * Reads the composition, then converts each layer's in and out frames to fractions of the
     * composition's frame span, passing the info's duration to each timeline.
     */
    private static AeFragmentInfoImpl parse(String path) throws IOException, JSONException {
        File file = findJson(new File(path));
        Composition composition = Composition.fromJson(FileUtils.readText(new FileInputStream(file)));
        AeFragmentInfoImpl info = new AeFragmentInfoImpl(composition);
        float duration = info.getDuration();
        // start and frames are the composition's first frame and its frame count, used to
        // normalise every layer's in and out points.
        float start = composition.getStartFrame();
        float frames = composition.getEndFrame() - start;
        // Layers showing the same asset become one layer with one timeline per appearance, in
        // progress of the composition: frames 25 to 75 of 0 to 125 give 0.2 to 0.6.
        Map<String, LayerInfoImpl> byRef = new LinkedHashMap<>();
        for (Composition.Layer l : composition.getLayers()) {
            // Layers without a reference id are dropped and never reach the info.
            if (TextUtils.isEmpty(l.getRefId())) {
                continue;
            }
            // The LinkedHashMap keeps assets in order of first appearance; a later layer with the
            // same id only adds a timeline, and the name kept is the first layer's.
            LayerInfoImpl layer = byRef.get(l.getRefId());
            if (layer == null) {
                layer = new LayerInfoImpl(l.getName(), l.getRefId(), duration);
                byRef.put(l.getRefId(), layer);
            }
            layer.addTimeLine(new LayerInfoImpl.TimeLineImpl((l.getInFrame() - start) / frames,
                    (l.getOutFrame() - start) / frames, duration));
        }
        info.setLayers(new ArrayList<>(byRef.values()), LAYER_NAME_VERSION);
        info.splitLayers();
        // The images folder is resolved against the JSON's own folder, not the path passed to
        // load.
        info.setImagesFolder(new File(file.getParentFile(), IMAGES_FOLDER).getAbsolutePath());
        return info;
    }

    /**
     * A file is returned as is, whatever its extension. A folder yields data.json if present, else
     * the first .json by sorted name, matched case-insensitively. Anything else, a folder with no
     * JSON, or an unreadable listing throws FileNotFoundException.
     */
    private static File findJson(File path) throws FileNotFoundException {
        if (path.isDirectory()) {
            File json = new File(path, TEMPLATE_JSON);
            if (json.isFile()) {
                return json;
            }
            File[] files = path.listFiles();
            if (files != null) {
                // Sorting makes the pick independent of the order in which the file system lists
                // entries.
                Arrays.sort(files);
                for (File f : files) {
                    if (f.isFile() && f.getName().toLowerCase().endsWith(".json")) {
                        return f;
                    }
                }
            }
        } else if (path.isFile()) {
            return path;
        }
        throw new FileNotFoundException("no animation json");
    }
}
