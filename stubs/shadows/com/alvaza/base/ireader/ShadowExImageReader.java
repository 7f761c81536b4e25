/*
 * Stand-in: the native engine's image-reader part behind ExImageReader; it has nothing to set up.
 */
package com.alvaza.base.ireader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ExImageReader.class)
public class ShadowExImageReader {

    @Implementation
    protected static void native_init() {
    }
}
