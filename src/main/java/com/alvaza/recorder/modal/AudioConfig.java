/*
 * Holds audio recording settings in a fixed seven-int array, with getters and setters that map
 * each setting to one slot, so the whole config can be serialized or passed on as that array.
 * setDefaults fills a mono 16-bit setup at 44100 Hz, and isSameAs compares the settings slot by
 * slot.
 */
package com.alvaza.recorder.modal;

import java.io.Serializable;

public class AudioConfig implements Serializable {
    /**
     * Slot layout: 1 sample rate, 2 channels, 3 buffer size, 4 offset, 5 bitrate, 6 depth. The
     * length stays 7 whatever the constructor receives.
     */
    private int[] values = new int[7];

    public AudioConfig() {

    }

    /**
     * Copies into the existing seven-slot array, so shorter input leaves the trailing slots at
     * zero. Input longer than seven throws IndexOutOfBoundsException, and null input throws
     * NullPointerException.
     */
    public AudioConfig(int[] values) {
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    /**
     * Compares the six settings that have accessors; audioConfig must not be null.
     */
    public boolean isSameAs(AudioConfig audioConfig) {
        return getSampleRate() == audioConfig.getSampleRate()
                && getChannels() == audioConfig.getChannels()
                && getDepth() == audioConfig.getDepth()
                && getBitrate() == audioConfig.getBitrate()
                && getOffset() == audioConfig.getOffset()
                && getBufferSize() == audioConfig.getBufferSize();
    }

    @Override
    public String toString() {
        return String.format("bitrate:%d,sample rate:%d,channels:%d", getBitrate(), getSampleRate(), getChannels());
    }

    public void setDefaults() {
        setSampleRate(44100);
        setBitrate(65536);
        setBufferSize(100);
        setChannels(1);
        setDepth(16);
        setOffset(0);
    }

    /**
     * Returns the backing array itself, so writes to it change this config.
     */
    public int[] getValues() {
        return values;
    }

    public int getSampleRate() {
        return values[1];
    }

    public void setSampleRate(int rate) {
        values[1] = rate;
    }

    public int getBitrate() {
        return values[5];
    }

    public void setBitrate(int bitrate) {
        // Values below 8192 are raised to it, e.g. 4000 stores 8192.
        values[5] = Math.max(8192, bitrate);
    }

    public int getOffset() {
        return values[4];
    }

    public void setOffset(int offset) {
        values[4] = offset;
    }

    public int getChannels() {
        return values[2];
    }

    public void setChannels(int channels) {
        values[2] = channels;
    }

    public int getBufferSize() {
        return values[3];
    }

    public void setBufferSize(int size) {
        values[3] = size;
    }

    public int getDepth() {
        return values[6];
    }

    public void setDepth(int depth) {
        values[6] = depth;
    }
}
