package com.alvaza.recorder;

import android.content.Context;

import com.alvaza.recorder.api.IRecorderSourceCustom;

import java.util.ArrayList;
import java.util.List;

/**
 * Source of mode 2: the app feeds the frames; this keeps its state and the music clips added.
 */
class ExternalSource implements IRecorderSourceCustom {
    private final List<String> musicClips = new ArrayList<>();
    private boolean recording;
    private boolean released;

    ExternalSource(Context context) {
    }

    void addMusic(String path, String desc, double speed) throws RecordException {
        if (released) {
            throw new RecordException(-1, "External source released");
        }
        musicClips.add(path);
    }

    boolean isRecording() {
        return recording;
    }

    boolean isReady() {
        return !released;
    }

    void release() {
        recording = false;
        released = true;
        musicClips.clear();
    }
}
