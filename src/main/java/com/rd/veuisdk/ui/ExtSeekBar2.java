/*
 * Extends SeekBar to draw the current progress value as text centred over the thumb position, on
 * top of the normal drawing, when the prompt is on.
 */
package com.rd.veuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that can show its progress as a number above the thumb (the prompt).
 */
public class ExtSeekBar2 extends SeekBar {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsShowPrompt = true;

    public ExtSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIsShowPrompt(boolean show) {
        mIsShowPrompt = show;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A max of 0 is skipped, which also avoids dividing by zero.
        if (mIsShowPrompt && getMax() > 0) {
            int range = getWidth() - getPaddingLeft() - getPaddingRight();
            // x follows the track between the paddings. For example, width 300, paddings of 20 and
            // progress 50 of 100 give x = 20 + 260 * 0.5 = 150.
            float x = getPaddingLeft() + range * getProgress() / (float) getMax();
            // The baseline sits one text size below the top, so the digits are drawn near the top
            // edge.
            canvas.drawText(String.valueOf(getProgress()), x, mTextPaint.getTextSize(), mTextPaint);
        }
    }
}
