/*
 * Declares what custom-drawn timeline content must offer: its start, end and duration, and a
 * renderFrame call that draws one position of it into a Canvas.
 */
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
     * @param progress position as a fraction of the span (an unbounded span reads it as a time)
     */
    void renderFrame(Canvas canvas, float progress);
}
