/*
 * Stand-in for the native engine's libraries (VEBase, AlvaZa, AlvaZaImpl) that NativeLibLoader
 * loads: the host has no .so files, so each load is skipped; the engine is the other shadows.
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
