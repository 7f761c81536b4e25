/*
 * Two constants callers use to choose whether audio is recorded.
 */
package com.alvaza.recorder;

/**
 * What a recording takes: video with audio, or video only.
 */
public enum RecordMode {
    AUDIO_VIDEO,
    VIDEO_ONLY
}
