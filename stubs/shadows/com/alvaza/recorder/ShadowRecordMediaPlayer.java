/*
 * Stand-in for the native recorder engine behind RecordMediaPlayer (music played while
 * recording): nothing to set up on the host.
 */
package com.alvaza.recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecordMediaPlayer.class)
public class ShadowRecordMediaPlayer {

    @Implementation
    protected static void native_init() {
    }
}
