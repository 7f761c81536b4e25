/*
 * Recording configuration held in a 20-slot int array, read and written through typed getters and
 * setters at the indices given in the field comment. A SizePair mirrors the video width and
 * height. Preview width and height fall back to the video size while their slots are 0. sameAs
 * compares seven settings, and setHighQuality writes one of two presets.
 */
package com.alvaza.recorder.modal;

import com.alvaza.recorder.RecorderFacade;

import java.io.Serializable;

/**
 * 特效拍摄所需要的配置信息
 */
/**@hide*/

public class VideoConfig2 implements Serializable {

    private int[] values = new int[20]; //0~2 未使用

    //                              3:视频码率,         4:录制fps , 5,6: (宽，高), 7,8:(预览宽，高)
    //                              9:是否是入参的设置, 10: profile, 11:I帧间隔, 12: front camera
    private RecorderFacade.SizePair sizePair = new RecorderFacade.SizePair(0, 0);

    public VideoConfig2(int[] values) {
        // Copies values.length entries, so a longer array throws ArrayIndexOutOfBoundsException
        // and a shorter one leaves the remaining slots at 0.
        System.arraycopy(values, 0, this.values, 0, values.length);

        sizePair.width = getVideoWidth();
        sizePair.height = getVideoHeight();
    }

    public VideoConfig2() {
    }

    /**
     * Ignores key frame interval, enabled and front. Preview sizes go through the getters, so a
     * stored 0 compares as the video size. config must be non-null.
     */
    public boolean sameAs(VideoConfig2 config){

        return getVideoWidth() ==  config.getVideoWidth()
                && getVideoHeight() ==  config.getVideoHeight()
                && getPreviewWidth() ==  config.getPreviewWidth()
                && getPreviewHeight() ==  config.getPreviewHeight()
                && getFrameRate() ==  config.getFrameRate()
                && getProfile() ==  config.getProfile()
                && getBitrate() ==  config.getBitrate();

    }

    @Override
    public String toString() {
        // hashCode is not overridden here, so the id identifies the instance rather than its
        // contents.
        return String.format("vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d ,id:%d",
                getVideoWidth(), getVideoHeight(), getPreviewWidth(), getPreviewHeight(),
                getBitrate(), getFrameRate(), hashCode());
    }

    public void setBitrate(int bitrate) {
        values[3] = bitrate;
    }

    public int getBitrate() {
        return values[3];
    }

    public void setFrameRate(int fps) {
        values[4] = fps;
    }

    public int getFrameRate() {
        return values[4];
    }

    /**
     * Negative values are ignored and the previous interval is kept.
     */
    public void setKeyFrameInterval(int keyFrameInterval) {
        if (keyFrameInterval > 0) {
            values[11] = keyFrameInterval;
        } else if (keyFrameInterval == 0) {
            values[11] = keyFrameInterval;
        }
    }

    public int getKeyFrameInterval() {
        return values[11];
    }

    public void setPreviewSize(int width, int height) {
        setPreviewSize(width, height, false);
    }

    /**
     * When equaled is set and the video's longer side exceeds the preview's, the video size
     * becomes the preview size. Example: video 720x960 with preview 480x640 becomes 480x640.
     */
    public void setPreviewSize(int previewW, int previewH, boolean equaled) {
        values[7] = previewW;
        values[8] = previewH;

        if (equaled) {
            int maxVideoValue = Math.max(getVideoWidth(), getVideoHeight());
            int maxPreviewValue = Math.max(getPreviewWidth(), getPreviewHeight());
            if (maxVideoValue > maxPreviewValue) {
                setVideoSize(previewW, previewH);
            }
        }
    }

    public void setVideoSize(int width, int height) {
        values[5] = width;
        values[6] = height;

        sizePair.width = width;
        sizePair.height = height;

    }

    public int getVideoWidth() {
        return values[5];
    }

    public int getVideoHeight() {
        return values[6];
    }

    /**
     * Float division, so a height of 0 yields Infinity or NaN instead of throwing.
     */
    public float getAspectRatio() {
        return (float) getVideoWidth() / (float) getVideoHeight();
    }

    public int getProfile() {
        return values[10];
    }

    /**
     * Returns the live array, so changes made through it affect this config.
     */
    public int[] getValues() {
        return values;
    }

    /**
     * A stored 0 means the preview follows the video width.
     */
    public int getPreviewWidth() {
        return values[7] == 0 ? getVideoWidth() : values[7];
    }

    public int getPreviewHeight() {
        return values[8] == 0 ? getVideoHeight() : values[8];
    }

    public void setEnabled(boolean enabled) {
        values[9] = enabled ? 1 : 0;
    }

    public boolean isEnabled() {
        // Only a stored 1 counts as enabled.
        return values[9] == 1;
    }

    public void setFront(boolean front) {
        values[12] = front ? 1 : 0;
    }

    public boolean isFront() {
        return values[12] == 1;
    }

    /**
     * High: bitrate 2,097,152, 30 fps, 720x960 and an I-frame interval of 1. Low: bitrate 524,288,
     * 15 fps, 480x640 and an interval of 5. The preview size is not changed.
     */
    public void setHighQuality(boolean need) {
        if (need) {
            setBitrate(1024 * 2048);
            setFrameRate(30);
            setVideoSize(720, 960);
            setKeyFrameInterval(1);
        } else {
            setBitrate(524288);
            setFrameRate(15);
            setVideoSize(480, 640);
            setKeyFrameInterval(5);
        }

    }
}
