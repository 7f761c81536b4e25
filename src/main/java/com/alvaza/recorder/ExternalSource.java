/*
 * Tracks whether an app-fed frame source has been released, and forwards music clips to the shared
 * RecorderFacade's MusicController. After release, addMusic throws and isReady turns false.
 */
package com.alvaza.recorder;

import android.content.Context;

import com.alvaza.Music;
import com.alvaza.recorder.api.IRecorderSourceCustom;

/**
 * Source of mode 2: the app feeds the frames; this keeps its state and hands the music clips
 * added to the facade's music.
 */
class ExternalSource implements IRecorderSourceCustom {
    private boolean released;

    ExternalSource(Context context) {
    }

    void addMusic(String path, String desc, double speed) throws RecordException {
        // Code -1 once release has been called. Otherwise the clip's speed is narrowed from double
        // to float and the clip is appended to the facade's music.
        if (released) {
            throw new RecordException(-1, "External source released");
        }
        RecorderFacade.getInstance().getMusicController().addMusic(new Music(path).setSpeed((float) speed));
    }

    /**
     * Nothing starts a recording of this source.
     */
    boolean isRecording() {
        return false;
    }

    boolean isReady() {
        return !released;
    }

    void release() {
        released = true;
    }
}
