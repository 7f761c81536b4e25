/*
 * Control over one AE fragment placed on the preview: visibility toggling, read access to its
 * fragment info and Parameters, and moving its time window with setTimeLine.
 */
package com.alvaza.recorder.api;

import com.alvaza.models.AEFragmentInfo;

/**
 * Handle of an AE fragment drawn over the preview.
 */
public interface RecorderAEFragmentCtrl {
    void setVisibility(boolean visible);

    boolean isVisibility();

    Parameters getParameters();

    AEFragmentInfo getAEFragmentInfo();

    void setTimeLine(float startTime, float endTime);

    float getEndTime();

    /**
     * Time window of a fragment in seconds; an end of 0 leaves it open-ended.
     */
    class Parameters extends AEFragmentInfo.FlexibleTimeParam {
        /**
         * Both bounds default to 0, so a fresh Parameters is open-ended from the start.
         */
        private float startTime;
        private float endTime;

        public Parameters() {
        }

        public float getStartTime() {
            return startTime;
        }

        public float getEndTime() {
            return endTime;
        }
    }
}
