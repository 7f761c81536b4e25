package com.alvaza;

import android.content.Context;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.models.mv.MVTemplate;
import com.alvaza.utils.Log;
import com.alvaza.utils.build.NativeLibLoader;
import com.alvaza.utils.build.PathBuilder;

import java.io.File;

/**
 * Entry point of the SDK: initialize once before any {@link VirtualVideo} or
 * {@link VirtualVideoView} is used.
 */
public final class AlvaZa {
    private static final String TAG = "AlvaZa";
    private static boolean initialized = false;

    private AlvaZa() {
    }

    /**
     * Sets up the output folder, loads the native libraries, initializes the engine and the
     * licence. Preview and snapshot need only this; export is checked against the licence later.
     *
     * @param outDir     folder for the SDK's files
     * @param licenseKey may be null
     * @return true once the engine is initialized
     */
    public static boolean initialize(Context context, String outDir, String appKey,
                                     String licenseKey, String appSecret, boolean debug) {
        Context appContext = context.getApplicationContext();
        LogUtil.enableDebug(debug);
        try {
            PathBuilder.init(appContext, new File(outDir));
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Invalid output folder: " + outDir);
            return false;
        }
        CoreUtils.init(appContext);
        NativeLibLoader.load(appContext, null);
        EnhanceVideoEditor.setStoragePath(outDir);
        EnhanceVideoEditor.initialize(appContext, appKey, licenseKey, appSecret, null);
        AlvaZaAuth.init(appContext, appKey, appSecret, licenseKey);
        initialized = EnhanceVideoEditor.isInitialized();
        return initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * No MV is registered with the SDK, so every id (0 = none) gives null.
     */
    public static MVTemplate getCurrentMV(int id) {
        return null;
    }

    /**
     * Whether video is decoded in software; false, the hardware decoder is used.
     */
    public static boolean isForceSWDecoder() {
        return false;
    }
}
