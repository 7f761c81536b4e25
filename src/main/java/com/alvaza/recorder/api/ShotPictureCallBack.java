/*
 * Two outcomes of a Bitmap capture: the picture itself, or an error code with a message.
 */
package com.alvaza.recorder.api;

import android.graphics.Bitmap;

/**
 * Result of a shot to a Bitmap; the bitmap belongs to the receiver.
 */
public interface ShotPictureCallBack {
    void onShotPicture(Bitmap bitmap);

    void onShotFailed(int code, String msg);
}
