/*
 * Keeps the ordered music list for a recording and a reference to the audio capture thread.
 * setMusic replaces the whole list, addMusic appends and rejects null, and hasMusic reports
 * whether any clip remains.
 */
package com.alvaza.recorder;

import com.alvaza.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * The music for a recording, and the audio source it is mixed with.
 */
public class MusicController {
    private final List<Music> musics = new ArrayList<>();
    private AudioRecordThread audioSource;

    /**
     * Replaces all music; null clears it.
     */
    public boolean setMusic(Music music) {
        musics.clear();
        // Returns true for null, because clearing the list is then the whole job. Otherwise it
        // returns the result of add.
        return music == null || musics.add(music);
    }

    public boolean addMusic(Music music) {
        return music != null && musics.add(music);
    }

    public boolean hasMusic() {
        return !musics.isEmpty();
    }

    public void clear() {
        musics.clear();
    }

    void setAudioSource(AudioRecordThread audioSource) {
        this.audioSource = audioSource;
    }
}
