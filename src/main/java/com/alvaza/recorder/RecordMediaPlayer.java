/*
 * Holds only the static native initializer for the engine-side player.
 */
package com.alvaza.recorder;

/**
 * Plays the music mixed into a recording; the player lives in the native engine.
 */
public class RecordMediaPlayer {
    static native void native_init();
}
