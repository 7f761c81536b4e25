package com.alvaza;

/**
 * 播放器控制接口
 */
public interface PlayerControl {

    /**
     * 构建播放内容
     */
    void build();

    /**
     * 设置播放监听
     */
    void setOnPlaybackListener(PlayerListener listener);

    /**
     * 设置定位完成监听
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * 设置播放信息监听
     */
    void setOnInfoListener(OnInfoListener listener);

    /**
     * 开始播放
     */
    void start();

    /**
     * 从指定时间开始播放
     *
     * @param seekTime 单位：秒
     */
    void start(float seekTime);

    /**
     * 暂停
     */
    void pause();

    /**
     * 停止
     */
    void stop();

    /**
     * @return 总时长，单位：秒
     */
    float getDuration();

    /**
     * @return 当前位置，单位：秒
     */
    float getCurrentPosition();

    /**
     * 定位
     *
     * @param seekTime 单位：秒
     */
    void seekTo(float seekTime);

    boolean isPlaying();

    void reset();

    void setBackgroundColor(int color);

    /**
     * 播放监听
     */
    abstract class PlayerListener {

        public PlayerListener() {
        }

        /**
         * 准备完成
         */
        public void onPlayerPrepared() {
        }

        /**
         * 播放出错
         *
         * @return true when the error has been handled
         */
        public boolean onPlayerError(int what, int extra) {
            return false;
        }

        /**
         * 播放出错（带信息）, by default handled as {@link #onPlayerError(int, int)}
         */
        public boolean onPlayerError(int what, int extra, String message) {
            return onPlayerError(what, extra);
        }

        /**
         * 播放完成
         */
        public void onPlayerCompletion() {
        }

        /**
         * 播放进度
         *
         * @param position 单位：秒
         */
        public void onGetCurrentPosition(float position) {
        }
    }

    /**
     * 定位完成监听
     */
    interface OnSeekCompleteListener {
        /**
         * @param position 单位：秒
         */
        void onSeekComplete(float position);
    }

    /**
     * 播放信息监听
     */
    interface OnInfoListener {
        boolean onInfo(int what, int extra, Object obj);
    }
}
