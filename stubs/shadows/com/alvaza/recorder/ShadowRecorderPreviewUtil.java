/*
 * Stand-in for the native recorder engine behind RecorderPreviewUtil (the preview's GL draw).
 * There is no GL on the host: the camera texture gets a fixed texture name.
 */
package com.alvaza.recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecorderPreviewUtil.class)
public class ShadowRecorderPreviewUtil {

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected static int native_createTexture() {
        return 1;
    }
}
