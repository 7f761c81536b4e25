/*
 * Stores a trailer's image path, display length and fade-in length, all final and set once in the
 * constructor exactly as passed. Because nothing changes after construction, one instance can be
 * read from several places without copying.
 */
package com.alvaza.models;

/**
 * 片尾
 * An image shown at the end of the export, faded in. Times in seconds.
 */
public class Trailer {
    private final String mPath;
    private final float mTrailerDuration;
    private final float mFadeDuration;

    /**
     * @param path            图片路径
     * @param trailerDuration 片尾时长（秒）
     * @param fadeDuration    淡入时长（秒）
     */
    public Trailer(String path, float trailerDuration, float fadeDuration) {
        mPath = path;
        mTrailerDuration = trailerDuration;
        mFadeDuration = fadeDuration;
    }

    public String getPath() {
        return mPath;
    }

    public float getTrailerDuration() {
        return mTrailerDuration;
    }

    public float getFadeDuration() {
        return mFadeDuration;
    }
}
