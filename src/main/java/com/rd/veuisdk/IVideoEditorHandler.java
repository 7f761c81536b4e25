/*
 * Callbacks an editor panel uses to read and seek its host's playback, reload it, and close
 * itself.
 */
package com.rd.veuisdk;

/**
 * The editor activity that hosts the panels: its player and the panel's way out. Times in ms.
 */
public interface IVideoEditorHandler {
    int getCurrentPosition();

    void reload(boolean onlyMusic);

    void seekTo(int msec);

    int getDuration();

    void onSure();

    void onBack();
}
