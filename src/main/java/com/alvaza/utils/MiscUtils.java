package com.alvaza.utils;

/**
 * Small helpers of the SDK: time unit conversion between the public API (seconds) and the engine
 * (milliseconds).
 */
public class MiscUtils {

    /**
     * Seconds to milliseconds, rounded to the nearest ms: 1.2345 s gives 1235 ms.
     */
    public static int s2ms(float s) {
        return Math.round(s * 1000);
    }

    /**
     * Milliseconds to seconds: 1500 ms gives 1.5 s.
     */
    public static float ms2s(int ms) {
        return ms / 1000f;
    }
}
