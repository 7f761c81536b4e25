/*
 * Static holder of one root directory: init picks and checks it, then build and createFilePath
 * return absolute paths under it, creating subdirectories on demand. init must run first because
 * root starts unset, and a later init replaces the root for every caller.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Paths of temporary and output files under the SDK work directory.
 */
public class PathBuilder {

    private static File root;

    /**
     * The directory is created when missing; one that cannot be written is refused.
     */
    public static void init(Context context, File dir) throws IllegalAccessException {
        // With no dir given, app-specific external storage is used, or the internal files dir when
        // external storage returns null.
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        // && binds tighter than ||, so this fails when the folder is missing and cannot be made,
        // or when it exists but is not writable.
        if (!dir.exists() && !dir.mkdirs() || !dir.canWrite()) {
            throw new IllegalAccessException(dir + " is not writable");
        }
        root = dir;
    }

    /**
     * A new file name under the root: prefix, time stamp, "." and the extension.
     */
    public static String createFilePath(String prefix, String ext) {
        // Files land in the root itself; the name is the prefix, the current milliseconds, a dot
        // and the extension.
        return build("", prefix + System.currentTimeMillis() + "." + ext);
    }

    /**
     * name under the sub directory of the root ("" for the root itself); the directory is created.
     */
    public static String build(String subdir, String name) {
        // An empty or null subdir maps to root; build("cache", "a.png") gives root/cache/a.png.
        File dir = TextUtils.isEmpty(subdir) ? root : new File(root, subdir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name).getAbsolutePath();
    }
}
