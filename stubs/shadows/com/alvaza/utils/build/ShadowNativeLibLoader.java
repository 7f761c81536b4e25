/*
 * Stand-in: the engine's native libraries (libVEBase, libAlvaZa, libAlvaZaImpl), which do not
 * exist for a JVM. Loading one does nothing; the natives themselves are the other shadows.
 */
package com.alvaza.utils.build;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLibLoader.class)
public class ShadowNativeLibLoader {

    @Implementation
    protected static void loadLib(Context context, String lib) {
    }
}
