/*
 * Declares the contract for an animated fragment: its trim window, duration, frame rate, pixel
 * size, version string, image folder and list of layers. Each LayerInfo carries a start and end
 * time through TimeLine, a list of TimeLine entries, a LayerType, a path, a media object to show,
 * and an optional LayerCallBack for drawing the layer on a canvas. FlexibleTimeParam is a small
 * holder for a start and end time, each paired with a visibility flag.
 */
package com.alvaza.models;

import android.graphics.Paint;

import java.util.List;

public interface AEFragmentInfo {

    float getTrimStart();

    void setTrimStart(float time);

    float getTrimEnd();

    void setTrimEnd(float time);

    AEFragmentInfo clone();

    boolean isUseAllScene();

    /**
     * Returns the fragment so that calls can be chained.
     */
    AEFragmentInfo setUseAllScene(boolean useAllScene);

    float getDuration();

    List<LayerInfo> getLayers();

    String getVersion();

    float getFPS();

    /**
     * 获取素材的宽高
     */
    int getWidth();

    int getHeight();

    void setImagesFolder(String folderPath);

    enum LayerType {
        UNKNOWN,
        NONE_EDIT,
        EDIT
    }

    /**
     * 控制层的绘制
     */
    interface LayerCallBack {
        /**
         * @param canvasObject 需要使用canvas绘制的容器
         */
        boolean onDraw(CanvasObject canvasObject, LayerInfo layerInfo, int width, int height, Paint painter);
    }

    /**
     * Through TimeLine, every layer also exposes getEndTime; getStartTime is declared in both
     * interfaces with the same signature, so one implementation serves both.
     */
    interface LayerInfo extends TimeLine {

        float getStartTime();

        LayerType getLayerType();

        String getPath();

        void setPath(String path);

        String getName();

        float getAspectRatio();

        String getRefId();

        List<TimeLine> getTimeLine();

        /**
         * Returns the layer so that calls can be chained.
         */
        LayerInfo setLayerType(LayerType layerType);

        void setCallBack(LayerCallBack callBack);

        /**
         * 设置需要展示的素材内容
         */
        void setMediaObject(MediaObject mediaObject);

        /**
         * 获取需要展示的素材内容
         */
        MediaObject getMediaObject();

        LayerInfo clone();
    }

    public class FlexibleTimeParam {
        private float fixedStart;
        private boolean fixedStartVisibility;
        private float fixedEnd;
        private boolean fixedEndVisibility;

        /**
         * Stores both times with both visibility flags set to false, so after this call
         * isFixedStartVisibility and isFixedEndVisibility report false.
         */
        public FlexibleTimeParam setTrimTime(float fixedStart, float fixedEnd) {

            setStart(fixedStart, false);
            setEnd(fixedEnd, false);

            return this;
        }

        /**
         * Same as setTrimTime, but both visibility flags become true; the flags therefore record
         * which of the two setters ran last.
         */
        public FlexibleTimeParam setFixedClipTime(float fixedStart, float fixedEnd) {
            setStart(fixedStart, true);
            setEnd(fixedEnd, true);
            return this;
        }

        private void setStart(float fixedStart, boolean visibility) {
            this.fixedStart = fixedStart;
            this.fixedStartVisibility = visibility;
        }

        private void setEnd(float fixedEnd, boolean visibility) {
            this.fixedEnd = fixedEnd;
            this.fixedEndVisibility = visibility;
        }

        public float getFixedStart() {
            return fixedStart;
        }

        public boolean isFixedStartVisibility() {
            return fixedStartVisibility;
        }

        public float getFixedEnd() {
            return fixedEnd;
        }

        public boolean isFixedEndVisibility() {
            return fixedEndVisibility;
        }
    }

    /**
     * A plain start/end pair, in the same time unit as the layer times.
     */
    interface TimeLine {

        float getStartTime();

        float getEndTime();
    }
}
