/*
 * Holds video export settings as ints in one array of 25 slots, indexed by the constants 1 to 24;
 * slot 0 is not named by any constant. The constructor runs init, which loads defaults and then
 * overrides some of them on low-end devices. Most accessors read or write a single slot. FLAG
 * packs a boolean in bit 0 and an integer in the bits above it, and looping is kept in the CROP_W
 * slot. getValues hands out the array itself, so any change made through it is seen by this
 * config.
 */
package com.alvaza.internal.editor.modal;

import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.internal.editor.utils.EditorUtils;

public class VideoConfig2 {
    public static final int VIDEO_WIDTH = 1;
    public static final int VIDEO_HEIGHT = 2;
    public static final int BITRATE = 3;
    public static final int FRAME_RATE = 4;
    public static final int WIDTH = 5;
    public static final int HEIGHT = 6;
    public static final int TARGET_WIDTH = 7;
    public static final int TARGET_HEIGHT = 8;
    public static final int VOLUME = 9;
    public static final int BITRATE_LIMIT = 10;
    public static final int AUTO_BITRATE = 11;
    public static final int FLAG = 12;
    public static final int CROP_W = 13;
    public static final int CROP_H = 14;

    public static final int RESERVED0 = 15;
    public static final int KEY_FRAME = 16;
    public static final int REVERSED = 17;
    public static final int RESERVED1 = 18;
    public static final int EXTRA_FLAG = 19;
    public static final int SMOOTH_SCALE = 20;
    public static final int SRC_WIDTH = 21;
    public static final int SRC_HEIGHT = 22;
    public static final int ROTATION = 23;
    public static final int DURATION = 24;

    private final int defaultSize = 480;
    private final int defaultBitrate = 512 * 1024;
    private final int defaultFrameRate = 30;

    /**
     * <pre>
     * --------------------------------------------------------------------------------------------------------------
     *      VW    VH    BITRATE  FRAME_RATE  WIDTH HEIGHT  W    H   VOLUME LIMIT    AUTO   FLAG    CW   CH
     *       1     2         3            4      5      6   7    8        9    10       11     12    13   14  
     *     00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
     *           RESERVED    KEY  REVERSED    RESERVED  EXTRA_FLAG SMOOTH     SOURCE_WIDTH   SOURCE_HEIGHT
     *               0      16       17          18        19       20          21          22
     * --------------------------------------------------------------------------------------------------------------
     * </pre>
     */
    private int[] values = new int[25];
    /**
     * Kept outside the array, so getValues does not carry it.
     */
    private boolean hasAudio;

    /**
     * A new config already holds the init defaults.
     */
    public VideoConfig2() {
        init();
    }

    /**
     * Private and called only from init, which passes 640x360.
     */
    private void setBaseSize(int w, int h) {
        values[VIDEO_WIDTH] = w;
        values[VIDEO_HEIGHT] = h;
    }

    public int getKeyFrameInterval() {
        return values[KEY_FRAME];
    }

    public void setExtraFlag(int flag) {
        values[EXTRA_FLAG] = flag;
    }

    public int getHeight() {
        return values[HEIGHT];
    }

    public void setCropHeight(int h) {
        values[CROP_H] = h;
    }

    public void setSmoothScale(boolean enabled) {
        values[SMOOTH_SCALE] = enabled ? 1 : 0;
    }

    /**
     * Tests bit 0 alone: FLAG 5 (binary 101) gives true, FLAG 4 gives false.
     */
    public boolean isFlag() {
        return (values[FLAG] & 0x01) == 1;
    }

    /**
     * This is the field itself, not a copy; writes through it change this config.
     */
    public int[] getValues() {
        return values;
    }

    /**
     * 设置默认值: 码率、帧率、分辨率、关键帧间隔等
     */
    public void init() {
        // defaultBitrate is 512 * 1024 = 524288, so the bitrate becomes 1048576 and the frame rate
        // 30 / 2 = 15.
        setBitrate(defaultBitrate * 2);
        setFrameRate(defaultFrameRate / 2);
        setSize(640, 360);
        setTargetSize(640, 360);

        setBaseSize(640, 360);

        setKeyFrameInterval(1);

        // Low-end devices instead get 30 fps, a bitrate of 4000000, looping on and FLAG bit 0 set.
        if (EditorUtils.isLowEndDevice()) {
            setFrameRate(defaultFrameRate);
            setLooping(true);
            setFlag(true);
            setBitrate(4 * 1000 * 1000);
        }

        // 0xFF << 24 fills only the top byte, which as a signed int is -16777216.
        setExtraFlag(0xFF << 24);

        setSmoothScale(true);
    }

    public void setBitrate(int bitrate) {
        values[BITRATE] = bitrate;
    }

    public void setTargetSize(int width, int height) {
        values[TARGET_WIDTH] = width;
        values[TARGET_HEIGHT] = height;
    }

    public void setAutoBitrate(boolean enabled) {
        values[AUTO_BITRATE] = enabled ? 1 : 0;
    }

    public boolean isReversed() {
        return values[REVERSED] == 1;
    }

    /**
     * An arithmetic shift, so FLAG 5 yields 2 and a negative FLAG stays negative.
     */
    public int getFlagBits() {
        return values[FLAG] >> 1;
    }

    public int getVolume() {
        return values[VOLUME];
    }

    /**
     * 视频关键帧间隔
     *
     * @param i 间隔,设置为0表示全关键帧
     * @see DeviceSupportUtils#checkSupportAllKeyFrame()
     */
    public void setKeyFrameInterval(int i) {
        // A negative interval is ignored and the slot keeps its previous value.
        if (i > 0) {
            values[KEY_FRAME] = i;
        } else if (i == 0) {
            values[KEY_FRAME] = DeviceSupportUtils.checkSupportAllKeyFrame() ? i : 1;
        }
    }

    public int getWidth() {
        return values[WIDTH];
    }

    public void setBitrateLimit(int limit) {
        values[BITRATE_LIMIT] = limit;
    }

    public void setReversed(boolean enabled) {
        values[REVERSED] = enabled ? 1 : 0;
    }

    /**
     * Only the exact value 1 in the CROP_W slot counts as looping.
     */
    public boolean isLooping() {
        return values[CROP_W] == 1;
    }

    /**
     * Writes to the CROP_H slot, not the bitrate slot. For 640x360 it stores 230400 * 3 / 4 =
     * 172800. When width or height is 0 the product is 0 and defaultValue is stored instead. Very
     * large sizes can overflow the int product.
     */
    public void applyBitrate(int defaultValue) {
        int m = getWidth() * getHeight();
        if (m > 0) {
            setCropHeight(m * 3 / 4);
        } else {
            setCropHeight(defaultValue);
        }
    }

    public boolean isAutoBitrate() {
        return values[AUTO_BITRATE] == 1;
    }

    public int getFrameRate() {
        return values[FRAME_RATE];
    }

    public void setVolume(int volume) {
        values[VOLUME] = volume;
    }

    public void setSourceSize(int origWidth, int origHeight) {
        values[SRC_WIDTH] = origWidth;
        values[SRC_HEIGHT] = origHeight;
    }

    /**
     * 设置视频是否循环
     */
    public void setLooping(boolean enabled) {
        values[CROP_W] = enabled ? 1 : 0;
    }

    public int getBitrate() {
        return values[BITRATE];
    }

    public void setFrameRate(int frameRate) {
        values[FRAME_RATE] = frameRate;
    }

    public void setSize(int width, int height) {
        values[WIDTH] = width;
        values[HEIGHT] = height;
    }

    /**
     * Keeps the upper bits and replaces bit 0: with FLAG 5, setFlag(false) leaves 4 and
     * setFlag(true) leaves 5.
     */
    public void setFlag(boolean allowBlur) {
        int i = getFlagBits();
        values[FLAG] = i << 1 | (allowBlur ? 1 : 0);
    }

    /**
     * Sets the bits above bit 0 of FLAG, the ones getFlagBits reads, and keeps bit 0.
     */
    public void setFlags(int flags) {
        // With bit 0 set, setFlags(3) stores 7. The top bit of flags is shifted out and lost.
        values[FLAG] = flags << 1 | (values[FLAG] & 0x01);
    }

    public int getRotation() {
        return values[ROTATION];
    }

    public void setRotation(int rotation) {
        values[ROTATION] = rotation;
    }

    public void setDuration(int duration) {
        values[DURATION] = duration;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * Audio was found but no video size.
     */
    public boolean isAudioOnly() {
        return hasAudio && (getWidth() <= 0 || getHeight() <= 0);
    }

    /**
     * Without a target size the output keeps the media's aspect.
     */
    public boolean keepAspect() {
        return values[TARGET_WIDTH] <= 0 || values[TARGET_HEIGHT] <= 0;
    }

    public int getExtraFlag() {
        return values[EXTRA_FLAG];
    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d", getWidth(), getHeight(), getBitrate(),
                getFrameRate());
    }

    /**
     * Hardware encoding, handed to the engine in the reserved slot 15.
     */
    public void setHardwareEnabled(boolean enabled) {
        values[RESERVED0] = enabled ? 1 : 0;
    }
}
