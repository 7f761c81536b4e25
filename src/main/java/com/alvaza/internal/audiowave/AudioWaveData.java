/*
 * Decodes a byte buffer of wave-form samples into a list of points, each holding a minimum and a
 * maximum for the left and right channels. The buffer starts with an int count, followed by count
 * records of four ints, and the constructor reads it in one pass through a ParcelWrapper obtained
 * for the call.
 */
package com.alvaza.internal.audiowave;

import com.alvaza.internal.editor.utils.ParcelWrapper;
import com.alvaza.models.AudioWavePointInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioWaveData implements AudioWavePointInfo {

    private List<AudioWavePoint> points;

    public AudioWaveData(byte[] data) {
        ParcelWrapper p = ParcelWrapper.obtain();
        try {
            // The wrapper is released in finally, so it is released even when a read fails on a
            // short buffer.
            p.restore(data, 0, data.length);
            int count = p.readInt();
            points = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                points.add(new AudioWavePointImpl().read(p));
            }
        } finally {
            p.release();
        }
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public List<AudioWavePoint> getWavePoints() {
        // Returns the internal list itself, so a caller's changes to it also change getCount.
        return points;
    }

    public static class AudioWavePointImpl implements AudioWavePoint {
        private int leftMinimum;
        private int rightMinimum;
        private int leftMaximum;
        private int rightMaximum;

        /**
         * The field order read here is left minimum, right minimum, left maximum, right maximum,
         * not grouped by channel; returning this lets the constructor add the point in one
         * expression.
         */
        public AudioWavePointImpl read(ParcelWrapper p) {
            leftMinimum = p.readInt();
            rightMinimum = p.readInt();
            leftMaximum = p.readInt();
            rightMaximum = p.readInt();
            return this;
        }

        @Override
        public int getLeftCHMaximum() {
            return leftMaximum;
        }

        @Override
        public int getLeftCHMinimum() {
            return leftMinimum;
        }

        @Override
        public int getRightCHMaximum() {
            return rightMaximum;
        }

        @Override
        public int getRightCHMinimum() {
            return rightMinimum;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "AudioWavePoint: Minimum(%d,%d),Maximum(%d,%d)", leftMinimum, rightMinimum, leftMaximum, rightMaximum);
        }
    }
}
