package com.alvaza.models.internal;

import com.alvaza.graphics.Canvas;

/**
 * Something drawn on the custom-draw layer over a span of the timeline (an AE fragment).
 * Times are in seconds.
 */
public interface RenderableTimeLine {

    float getStartTime();

    float getEndTime();

    float getDuration();

    /**
     * @param progress position inside the span, 0..1
     */
    void renderFrame(Canvas canvas, float progress);
}
