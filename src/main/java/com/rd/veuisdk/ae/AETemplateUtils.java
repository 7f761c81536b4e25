/*
 * Builds an AETemplateInfo from a template's config.json. parseAE locates the config, resolves
 * every file name against the config's folder through file(), and fills music, background media,
 * blend effects and text layers from optional keys with defaults. Keys required inside array
 * entries throw JSONException when missing. Enum values are matched by upper-casing the config
 * string.
 */
package com.rd.veuisdk.ae;

import android.graphics.Color;
import android.graphics.Paint;

import com.alvaza.Music;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.models.BlendEffectObject;
import com.rd.veuisdk.ae.model.AETemplateInfo;
import com.rd.veuisdk.ae.model.AETextLayerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads an AE template: a folder holding config.json, the animation JSON it names (with its
 * images folder) and the files it names. Paths in the config are relative to the folder.
 * <pre>
 * {
 *   "animation": "data.json",                 animation JSON (default data.json)
 *   "frameRate": 25,                          export frame rate (default 30)
 *   "music": "music.mp3",                     optional
 *   "background": ["bg.jpg"],                 optional, images or videos under the animation
 *   "blend": [{"path": "light.mp4", "type": "screen"}],   optional, type screen|mask|chroma
 *   "text": [{"name": "ReplaceableText1", "text": "Hello", "font": "font.ttf",
 *             "width": 400, "height": 80, "size": 48, "color": "#ffffff", "align": "center"}]
 * }
 * </pre>
 * Each "ReplaceableText*" layer of the animation has an entry in "text": its default text, font
 * (optional), box in px, largest text size (default: the box height), colour (default white) and
 * alignment left|center|right (default center).
 */
public class AETemplateUtils {
    public static final String CONFIG = "config.json";
    private static final String DATA = "data.json";
    private static final int FRAME_RATE = 30;

    /**
     * @param path the template folder, or its config file
     * @throws FileNotFoundException no folder or no config in it
     * @throws JSONException         a broken config
     */
    public static AETemplateInfo parseAE(String path) throws IOException, JSONException {
        File config = new File(path);
        // A directory is replaced by its config.json; any other path is taken to be the config
        // itself.
        if (config.isDirectory()) {
            config = new File(config, CONFIG);
        }
        // Also covers a directory without config.json and a path that does not exist.
        if (!config.isFile()) {
            throw new FileNotFoundException(path + ": no " + CONFIG);
        }
        // Relative names in the config are resolved against this folder, not the process's working
        // directory.
        File dir = config.getParentFile();
        JSONObject root = new JSONObject(FileUtils.readText(new FileInputStream(config)));

        // An empty or absent "music" gives no Music at all, rather than a Music built on the
        // folder path that file(dir, "") would return.
        String music = root.optString("music", "");
        AETemplateInfo info = new AETemplateInfo(file(dir, root.optString("animation", DATA)),
                root.optInt("frameRate", FRAME_RATE),
                music.isEmpty() ? null : new Music(file(dir, music)));

        // optJSONArray returns null for an absent key or a non-array value, so that section is
        // skipped.
        JSONArray background = root.optJSONArray("background");
        if (background != null) {
            for (int i = 0; i < background.length(); i++) {
                info.getBackground().add(new AETemplateInfo.BackgroundMedia(file(dir, background.getString(i))));
            }
        }
        JSONArray blend = root.optJSONArray("blend");
        if (blend != null) {
            for (int i = 0; i < blend.length(); i++) {
                JSONObject b = blend.getJSONObject(i);
                // For example, "mask" becomes MASK. An unknown type makes valueOf throw
                // IllegalArgumentException, which leaves parseAE unchecked.
                info.getBlendEffectObject().add(new BlendEffectObject(file(dir, b.getString("path")),
                        BlendEffectObject.EffectObjectType.valueOf(
                                b.optString("type", "screen").toUpperCase(Locale.ROOT))));
            }
        }
        JSONArray text = root.optJSONArray("text");
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                JSONObject t = text.getJSONObject(i);
                String font = t.optString("font", "");
                // height is read first because it is also the default text size: height 80 with no
                // "size" gives 80f.
                int height = t.getInt("height");
                // "name", "width" and "height" are required. A malformed colour makes
                // Color.parseColor throw IllegalArgumentException, and "left" maps to
                // Paint.Align.LEFT.
                info.addTextLayer(new AETextLayerInfo(t.getString("name"), t.optString("text", ""),
                        font.isEmpty() ? null : file(dir, font), t.getInt("width"), height,
                        (float) t.optDouble("size", height),
                        Color.parseColor(t.optString("color", "#ffffff")),
                        Paint.Align.valueOf(t.optString("align", "center").toUpperCase(Locale.ROOT))));
            }
        }
        return info;
    }

    /**
     * Absolute names are kept as given; otherwise dir /t and name a/b.png give /t/a/b.png.
     */
    private static String file(File dir, String name) {
        File f = new File(name);
        return f.isAbsolute() ? name : new File(dir, name).getAbsolutePath();
    }
}
