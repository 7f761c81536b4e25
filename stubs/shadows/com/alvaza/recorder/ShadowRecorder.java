/*
 * Stand-in for the native recorder engine behind Recorder (encoder and muxer). There is no
 * encoder on the host: a prepared recording counts the audio samples handed in and, when stopped
 * with save, writes a plain-text description of what was recorded to the output file. Video
 * encryption is not supported (-1) and no file counts as encrypted (0).
 */
package com.alvaza.recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Recorder.class)
public class ShadowRecorder {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private Recorder realObject;
    private int sourceType;
    private String file;
    private String note;
    private double duration;
    private int[] videoConfig;
    private int[] audioConfig;
    private long samples;
    // 0 idle, 1 recording
    private int state;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        return -1;
    }

    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        return 0;
    }

    @Implementation
    protected void native_setup(int sourceType) {
        this.sourceType = sourceType;
        ReflectionHelpers.setField(realObject, "m_lNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected int native_prepare(String file, String note, double duration, int[] videoConfig) {
        if (file == null) {
            return -1;
        }
        this.file = file;
        this.note = note;
        this.duration = duration;
        this.videoConfig = videoConfig.clone();
        samples = 0;
        state = 1;
        return 0;
    }

    @Implementation
    protected int native_startAudio(int[] audioConfig) {
        this.audioConfig = audioConfig.clone();
        return 0;
    }

    @Implementation
    protected int native_encodeAudio(short[] data, int length) {
        samples += length;
        return length;
    }

    @Implementation
    protected int native_stop(boolean save) {
        if (state != 1) {
            return -1;
        }
        state = 0;
        if (!save) {
            return 0;
        }
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("recording (engine stand-in)\n");
            writer.write("source type: " + sourceType + "\n");
            writer.write("note: " + note + "\n");
            writer.write("duration: " + duration + "\n");
            // VideoConfig2 slots: 3 bitrate, 4 fps, 5/6 video size, 7/8 preview size
            writer.write("video: " + videoConfig[5] + "x" + videoConfig[6] + " @" + videoConfig[4]
                    + " fps, " + videoConfig[3] + " bps\n");
            writer.write("audio: " + (audioConfig == null ? "none" : Arrays.toString(audioConfig))
                    + ", " + samples + " samples\n");
        } catch (IOException e) {
            return -2;
        }
        return 0;
    }

    @Implementation
    protected int native_getState() {
        return state;
    }

    @Implementation
    protected boolean native_isBusy() {
        return false;
    }

    @Implementation
    protected void native_release() {
        state = 0;
        ReflectionHelpers.setField(realObject, "m_lNativeContext", 0L);
    }
}
