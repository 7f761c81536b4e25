/*
 * Captures microphone audio on a dedicated thread. startRecording sizes and opens an AudioRecord
 * from the AudioConfig, then starts the thread. run reads 20 ms chunks in a loop and passes each
 * to the listener, which also hears when capture starts, stops or fails. stopRecording only clears
 * the volatile flag, so the loop ends after the current chunk, and the finally block stops and
 * releases the recorder on this thread.
 */
package com.alvaza.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.alvaza.recorder.modal.AudioConfig;

/**
 * Reads 16-bit PCM from the microphone on its own thread and hands each chunk to the listener.
 */
class AudioRecordThread extends Thread {

    /**
     * All three callbacks are made from the recording thread, not the thread that called
     * startRecording.
     */
    interface AudioDataListener {
        void onAudioStateChanged(boolean running);

        void onAudioError();

        void onAudioData(short[] data, int length);
    }

    private final AudioConfig config;
    private final AudioDataListener listener;
    private AudioRecord audioRecord;
    /**
     * Volatile because stopRecording writes it from another thread while run polls it.
     */
    private volatile boolean running;

    AudioRecordThread(AudioConfig config, AudioDataListener listener) {
        super("RecorderAudioThread");
        this.config = config;
        this.listener = listener;
    }

    /**
     * Opens the microphone and starts reading; throws when it cannot be opened.
     */
    void startRecording() {
        int channel = config.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuffer = AudioRecord.getMinBufferSize(config.getSampleRate(), channel, AudioFormat.ENCODING_PCM_16BIT);
        // bufferSize is in milliseconds of audio
        int wanted = config.getSampleRate() * config.getChannels() * 2 * config.getBufferSize() / 1000;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.getSampleRate(), channel,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, wanted));
        // An uninitialized AudioRecord is released and dropped before the throw, so the thread is
        // never started in that case.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new IllegalStateException("AudioRecord not initialized");
        }
        // Set before start so that the loop in run sees true on its first check.
        running = true;
        start();
    }

    void stopRecording() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // One chunk is 1/50 s of audio. read blocks until the chunk is full on a device; the sleep
        // keeps that pace where it returns at once.
        int chunk = config.getSampleRate() * config.getChannels() / 50;
        // Example: 44100 Hz stereo gives 44100*2/50 = 1764 shorts, which is 20 ms of audio per
        // read.
        short[] buffer = new short[chunk];
        long chunkMillis = 20;
        try {
            audioRecord.startRecording();
            listener.onAudioStateChanged(true);
            while (running) {
                long begin = System.currentTimeMillis();
                int read = audioRecord.read(buffer, 0, chunk);
                // A negative read is an error code. The loop stops and the listener gets
                // onAudioError before the finally block reports the stop.
                if (read < 0) {
                    running = false;
                    listener.onAudioError();
                    break;
                }
                if (read > 0) {
                    // The same buffer is reused on every read, so the listener has to use or copy
                    // the data before it returns.
                    listener.onAudioData(buffer, read);
                }
                // Sleeps only for what is left of the 20 ms slot. A read that took 20 ms or more
                // is followed by no sleep at all.
                long left = chunkMillis - (System.currentTimeMillis() - begin);
                if (left > 0) {
                    Thread.sleep(left);
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Runs on every exit from the loop, including an interrupt or an error read, so the
            // recorder is stopped and released and the listener's last state call is false.
            running = false;
            audioRecord.stop();
            audioRecord.release();
            listener.onAudioStateChanged(false);
        }
    }
}
