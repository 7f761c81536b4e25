/*
 * Static helpers for the editor: SDK level checks, bitmap sample sizing, APK size, MIME type
 * lookup, a signing-certificate hash and a call-stack check. They also hold a small piece of
 * shared static state, the enabled flag and an InfoProvider. init sets that state, and isEnabled,
 * isActive and getProviderInfo read it. Until init runs, the flag is false and getProviderInfo
 * returns null.
 */
package com.alvaza.internal.editor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alvaza.base.net.SHA1;
import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.io.File;
import java.util.Locale;

public class EditorUtils {
    /**
     * Only init sets this, and both isEnabled and isActive read it.
     */
    private static boolean enabled = false;
    /**
     * Supplied through init; getProviderInfo returns null while it is unset.
     */
    private static InfoProvider provider;


    public interface InfoProvider {
        String getInfo();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Reads the source size from options.outWidth and outHeight, so options must already hold the
     * decoded bounds. It starts from the smaller rounded ratio, then raises the factor until the
     * pixel count divided by its square is at most twice the target area. Example: 4000x3000 to
     * 1000x1000 gives ratios 3 and 4, so 3. Since 12,000,000/9 is about 1,333,333, which is under
     * the 2,000,000 cap, 3 is returned. A source no larger than the target in both sides returns
     * 1.
     */
    public static int computeInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            inSampleSize = Math.round((float) height / (float) targetHeight);
            final int widthSampleSize = Math.round((float) width / (float) targetWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.min(inSampleSize, widthSampleSize);
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = targetWidth * targetHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * Returns the installed APK's length in bytes as a decimal string, or "0" when any exception
     * is thrown during the lookup.
     */
    public static String getApkSize(Context ctx) {
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            File file = new File(appInfo.publicSourceDir);
            return file.length() + "";
        } catch (Exception e) {
            return "0";
        }
    }


    /**
     * Returns the lower-case text after the last dot in the name of an existing file that is not a
     * directory, or null otherwise. "Clip.MP4" gives "mp4", and a name that ends in a dot or has
     * no dot gives null.
     */
    private static String getFileExtension(File f) {
        String ext = null;
        if (f != null && f.exists() && !f.isDirectory()) {
            String s = f.getName();
            if (!s.equals("") && !s.endsWith(".")) {
                int i = s.lastIndexOf(".");
                if (i != -1) {
                    ext = s.substring(i + 1).toLowerCase(Locale.US);
                }
            }
        }
        return ext;
    }


    /**
     * Each call replaces both static values; the context is not stored.
     */
    public static void init(Context context, boolean enabled, InfoProvider provider) {
        EditorUtils.enabled = enabled;
        EditorUtils.provider = provider;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * A device the system reports as low on RAM. False before the editor is initialized.
     */
    public static boolean isLowEndDevice() {
        Context context = EnhanceVideoEditor.getAppContext();
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /**
     * No optional feature can be switched on, so every name answers false.
     */
    public static boolean isFeatureEnabled(String name) {
        return false;
    }

    /**
     * SHA-1 of the app's first signing certificate, as lower-case hex. Empty when it cannot be
     * read.
     */
    public static String getPackageHash(Context ctx) {
        try {
            Signature[] signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            // Only signatures[0] is hashed, so any further signers do not affect the result.
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return SHA1.toSHA1(signatures[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Package-private counterpart of isEnabled that reads the same flag.
     */
    static boolean isActive() {
        return enabled;
    }

    /**
     * Asks the provider on every call; the value is not cached here.
     */
    public static String getProviderInfo() {
        if (provider != null) {
            return provider.getInfo();
        }
        return null;
    }


    /**
     * Matches by substring against the method name of every frame on the current thread's stack,
     * ignoring class names. That stack includes this method's own frame, so a name such as
     * "OnStack" always matches.
     */
    public static boolean isMethodOnStack(String methodName) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (StackTraceElement stackTraceElement : stackTrace) {
            if (stackTraceElement.getMethodName().contains(methodName)) {
                return true;
            }
        }
        return false;
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            if (url.startsWith("asset://")) {
                extension = getExtensionFromPath(url);
            } else {
                extension = getFileExtension(new File(url));
            }
            if (extension == null) {
                return "file/*";
            }
        }
        final String result = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(result)) {
            return "file/*";
        } else {
            return result;
        }
    }

    private static String getExtensionFromPath(String path) {
        final String result;
        final int filenamePos = path.lastIndexOf(".");
        if (filenamePos != -1) {
            result = path.substring(filenamePos + 1).toLowerCase(Locale.US);
        } else {
            result = null;
        }
        return result;
    }
}
