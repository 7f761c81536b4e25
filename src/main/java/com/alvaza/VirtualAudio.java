package com.alvaza;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.models.AudioWavePointInfo;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.build.MediaObjectBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Music of a {@link VirtualVideo}: turns a {@link Music} into engine audio and finds its beats.
 */
public final class VirtualAudio {
    /**
     * One wave point per this many ms when looking for beats.
     */
    private static final int CADENCE_STEP_MS = 50;

    private VirtualAudio() {
    }

    /**
     * Receives the beat times found by {@link VirtualVideo#getCadenceTime(float, CadenceTimeCallback)}.
     */
    public interface CadenceTimeCallback {
        /**
         * @param times beat times on the timeline, in seconds, ascending
         */
        void onCadenceTime(List<Float> times);
    }

    /**
     * Builds the audio of a music and adds it to musicAudios, the music to musicList. With
     * looping (or {@link Music#isEnableRepeat()}) the clip is repeated until its timeline end.
     * A music whose timeline is reversed or empty is left out.
     */
    static void attachMusic(Music md, boolean looping, List<AudioObject> audioObjects,
                            List<AudioObject> musicAudios, List<Music> musicList, String tag)
            throws InvalidArgumentException {
        if (md == null) {
            throw new InvalidArgumentException("Music is null.");
        }
        AudioObject ao = MediaObjectBuilder.buildMusic(md);
        if (ao == null) {
            Log.w(tag, "Add music failed, invalid timeline: " + md.getMusicPath());
            return;
        }
        md.setAudioObject(ao);
        musicAudios.add(ao);
        if (looping || md.isEnableRepeat()) {
            // The clip plays once in its length; copies follow it until the timeline end, the
            // last one cut there.
            int length = ao.getDuration();
            int start = ao.getTimelineStart();
            int end = ao.getTimelineEnd();
            if (length > 0 && end - start > length) {
                ao.setTimeline(start, start + length);
                for (int t = start + length; t < end; t += length) {
                    AudioObject copy = new AudioObject(ao);
                    copy.setTimeline(t, Math.min(t + length, end));
                    musicAudios.add(copy);
                }
            }
        }
        musicList.add(md);
    }

    /**
     * Looks for beats in every music: a wave point is a beat when it is a local peak and reaches
     * cadence (0..1) of the loudest point of that music. Reports the beat times on the timeline.
     */
    static void detectCadence(List<Music> musicList, float cadence, CadenceTimeCallback callback) {
        List<Float> times = new ArrayList<>();
        for (Music music : musicList) {
            AudioObject ao = music.getAudioObject();
            if (ao == null) {
                continue;
            }
            int start = ao.getClipStart();
            int end = ao.getClipEnd() > start ? ao.getClipEnd() : ao.getOriginalDuration();
            int count = (end - start) / CADENCE_STEP_MS;
            if (count <= 0) {
                continue;
            }
            AudioWavePointInfo wave = EnhanceVideoEditor.getAudioWave(music.getMusicPath(), start, end, count);
            if (wave == null || wave.getWavePoints() == null) {
                continue;
            }
            List<AudioWavePointInfo.AudioWavePoint> points = wave.getWavePoints();
            int[] levels = new int[points.size()];
            int max = 0;
            for (int i = 0; i < levels.length; i++) {
                AudioWavePointInfo.AudioWavePoint p = points.get(i);
                levels[i] = Math.max(p.getLeftCHMaximum() - p.getLeftCHMinimum(),
                        p.getRightCHMaximum() - p.getRightCHMinimum());
                max = Math.max(max, levels[i]);
            }
            float step = (end - start) / (float) levels.length;
            float speed = music.getSpeed() > 0 ? music.getSpeed() : 1f;
            for (int i = 0; i < levels.length; i++) {
                boolean peak = (i == 0 || levels[i] > levels[i - 1])
                        && (i == levels.length - 1 || levels[i] >= levels[i + 1]);
                if (max > 0 && peak && levels[i] >= cadence * max) {
                    times.add(MiscUtils.ms2s(ao.getTimelineStart() + (int) (i * step / speed)));
                }
            }
        }
        java.util.Collections.sort(times);
        if (callback != null) {
            callback.onCadenceTime(times);
        }
    }
}
