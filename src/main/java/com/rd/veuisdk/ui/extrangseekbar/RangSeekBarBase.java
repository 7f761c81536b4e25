/*
 * Keeps a selected range (min, max) and a progress inside a duration, maps values to x positions,
 * and turns drags into value changes. A touch-down picks a thumb with thumbAt, and the listener
 * can veto it through beginTouch. Moves call moveTo, which updates the value and reports it
 * through rangeSeekBarValuesChanging. Release reports all three values through
 * rangeSeekBarValuesChanged. Subclasses only draw, using valueToX and the protected fields.
 * setDuration should come before the range and progress setters, since they clamp against it.
 */
package com.rd.veuisdk.ui.extrangseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over a duration (ms) with a left and a right handle (the selected range) and a progress
 * thumb. Subclasses draw it; this class keeps the values and turns touches into them.
 */
public abstract class RangSeekBarBase extends View {
    public static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2, THUMB_PROGRESS = 3;
    /**
     * Total length in ms. A value of 0 disables touches and puts every value at the left edge.
     */
    protected long mDuration;
    protected long mMin;
    protected long mMax;
    protected long mProgress;
    /**
     * Whether the progress thumb can be dragged.
     */
    protected boolean mMoveMode;
    /**
     * 16 dp. The track is inset by one handle width at each end, where the handles are drawn.
     */
    protected final float mHandleWidth;
    /**
     * Set on touch-down and kept until up or cancel.
     */
    private int mPressedThumb = THUMB_NONE;
    private OnRangeSeekBarChangeListener mListener;

    public RangSeekBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleWidth = 16 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Does not re-clamp the current min, max or progress to the new duration.
     */
    public void setDuration(long duration) {
        mDuration = duration;
        invalidate();
    }

    public void setSeekBarRangeValues(long min, long max) {
        // Order matters: max is clamped after min, so it is never below min. With duration 1000,
        // the pair (800, 300) gives min 800 and max 800.
        mMin = clamp(min, 0, mDuration);
        mMax = clamp(max, mMin, mDuration);
        invalidate();
    }

    public void setProgress(long progress) {
        // Clamped to the whole duration, not to the range; only dragging holds it within min..max.
        mProgress = clamp(progress, 0, mDuration);
        invalidate();
    }

    public long getSelectedMinValue() {
        return mMin;
    }

    public long getSelectedMaxValue() {
        return mMax;
    }

    public void setMoveMode(boolean moveMode) {
        mMoveMode = moveMode;
    }

    public void setOnRangSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    private static long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }

    /** x of a value, between the two handle widths at the ends. */
    protected float valueToX(long value) {
        float range = getWidth() - 2 * mHandleWidth;
        // Linear map. With width 232, handle width 16 and duration 1000, the range is 200 and
        // value 500 gives x 116.
        return mHandleWidth + (mDuration > 0 ? range * value / mDuration : 0);
    }

    protected long xToValue(float x) {
        float range = getWidth() - 2 * mHandleWidth;
        // Before layout, or when the view is narrower than two handles, every x maps to 0.
        if (range <= 0) {
            return 0;
        }
        // Inverse of valueToX, clamped. In the example above, x 116 gives 500 and x 0 gives 0.
        return clamp((long) ((x - mHandleWidth) / range * mDuration), 0, mDuration);
    }

    private int thumbAt(float x) {
        // Each hit zone is one handle width on either side of the handle's centre, which sits half
        // a handle outside the range edge. The left handle is tested first, so it wins where the
        // zones overlap.
        if (Math.abs(x - (valueToX(mMin) - mHandleWidth / 2)) <= mHandleWidth) {
            return THUMB_MIN;
        }
        if (Math.abs(x - (valueToX(mMax) + mHandleWidth / 2)) <= mHandleWidth) {
            return THUMB_MAX;
        }
        // Inside the range, the progress thumb is picked only in move mode.
        if (mMoveMode && x >= valueToX(mMin) && x <= valueToX(mMax)) {
            return THUMB_PROGRESS;
        }
        return THUMB_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No touch is taken while the view is disabled or has no duration.
        if (!isEnabled() || mDuration <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = thumbAt(x);
                // The listener sees the picked thumb, THUMB_NONE included; returning false cancels
                // the gesture.
                if (mListener != null && !mListener.beginTouch(mPressedThumb)) {
                    mPressedThumb = THUMB_NONE;
                }
                if (mPressedThumb == THUMB_NONE) {
                    return false;
                }
                // Handles only move once dragged, while a progress touch jumps to the finger at
                // once.
                if (mPressedThumb == THUMB_PROGRESS) {
                    moveTo(x);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != THUMB_NONE) {
                    moveTo(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final report fires only for a gesture that had a thumb, once per gesture, on
                // up or cancel.
                if (mPressedThumb != THUMB_NONE && mListener != null) {
                    mListener.rangeSeekBarValuesChanged(mMin, mMax, mProgress);
                }
                mPressedThumb = THUMB_NONE;
                return true;
        }
        return false;
    }

    /** Moves the pressed thumb to x and reports its new value. */
    private void moveTo(float x) {
        long value = xToValue(x);
        long current;
        if (mPressedThumb == THUMB_MIN) {
            // Handles cannot cross: min stops at max and max stops at min. Progress is held inside
            // the range.
            mMin = Math.min(value, mMax);
            current = mMin;
        } else if (mPressedThumb == THUMB_MAX) {
            mMax = Math.max(value, mMin);
            current = mMax;
        } else {
            mProgress = clamp(value, mMin, mMax);
            current = mProgress;
        }
        invalidate();
        if (mListener != null) {
            // current is the new value of whichever thumb is being dragged.
            mListener.rangeSeekBarValuesChanging(current);
        }
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * @param thumb 1 left handle, 2 right handle, 3 progress thumb, 0 none
         * @return false to ignore the touch
         */
        boolean beginTouch(int thumb);

        void rangeSeekBarValuesChanging(long currentTime);

        void rangeSeekBarValuesChanged(long minValue, long maxValue, long currentTime);
    }
}
