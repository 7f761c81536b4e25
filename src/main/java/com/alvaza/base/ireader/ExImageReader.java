package com.alvaza.base.ireader;

/**
 * Image reader of the engine. Its native part is set up once, from EnhanceVideoEditor.initialize.
 */
public class ExImageReader {

    public static native void native_init();
}
