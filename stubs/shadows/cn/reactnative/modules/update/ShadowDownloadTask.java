/*
 * Stand-in: react-native-update's native library librnupdate (the bsdiff patcher of hot updates),
 * which DownloadTask loads when its class is set up. Here nothing is loaded; a patch cannot be
 * applied. UpdateContext's clean-up on a new app version runs DownloadTask without patching.
 */
package cn.reactnative.modules.update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "cn.reactnative.modules.update.DownloadTask")
public class ShadowDownloadTask extends ShadowPausedAsyncTask<Object, Object, Object> {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] bsdiffPatch(byte[] origin, byte[] patch) {
        // Fails as an unlinked native would; the real one returns the patched bytes.
        throw new UnsatisfiedLinkError("librnupdate is not on a JVM");
    }
}
