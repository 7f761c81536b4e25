package com.alvaza.internal.editor.modal;

/**
 * Audio settings kept in one int array addressed by the index constants below. getParams hands
 * out that live array, which the engine fills when probing and reads when exporting.
 */
public class MediaInfo {
    public static final int HAS_AUDIO = 0;
    public static final int SAMPLE_RATE = 1;
    public static final int CHANNELS = 2;
    public static final int BITRATE = 3;
    public static final int FRAMES_PER_BUFFER = 4;

    private int[] params = new int[8];

    public void clear() {
        java.util.Arrays.fill(params, 0);
    }

    public int[] getParams() {
        return params;
    }

    public boolean hasAudio() {
        return params[HAS_AUDIO] != 0;
    }

    public void setFramesPerBuffer(int framesPerBuffer) {
        params[FRAMES_PER_BUFFER] = framesPerBuffer;
    }

    public void setSampleRate(int sampleRate) {
        params[SAMPLE_RATE] = sampleRate;
    }
}
