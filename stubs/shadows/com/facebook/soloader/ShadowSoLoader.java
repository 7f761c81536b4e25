/*
 * Stand-in: SoLoader's set-up on a device, which looks for native libraries in the app's
 * native-library folder and APK (neither exists on a JVM). Here init finds no library source, so
 * SoLoader counts as initialised and every later loadLibrary fails as for a missing library.
 */
package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
        // The context, flags and soFileLoader arguments are all ignored here.
        ReflectionHelpers.setStaticField(SoLoader.class, "sSoSources", new SoSource[0]);
    }
}
