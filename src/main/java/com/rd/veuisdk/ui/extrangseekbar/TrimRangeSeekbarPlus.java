/*
 * Draws the range bar from RangSeekBarBase's values. It dims the track outside min..max, paints
 * the two handles just outside the range, frames the range and marks the progress with a line,
 * taking every position from valueToX.
 */
package com.rd.veuisdk.ui.extrangseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The trim bar: the parts outside the range dimmed, the range framed between two handles, and
 * the progress as a white line.
 */
public class TrimRangeSeekbarPlus extends RangSeekBarBase {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrimRangeSeekbarPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float left = valueToX(mMin);
        float right = valueToX(mMax);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        // Dimming starts at the track's inner edge, one handle width in, so the handle areas at
        // the ends stay undimmed.
        canvas.drawRect(mHandleWidth, 0, left, h, mPaint);
        canvas.drawRect(right, 0, getWidth() - mHandleWidth, h, mPaint);
        mPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        // Handles sit outside the range: the left one ends at left and the right one starts at
        // right, matching thumbAt's hit zones.
        canvas.drawRect(left - mHandleWidth, 0, left, h, mPaint);
        canvas.drawRect(right, 0, right + mHandleWidth, h, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        // The frame's stroke is a quarter of the handle width and keeps the handle colour; the
        // colour changes to white only for the progress line.
        mPaint.setStrokeWidth(mHandleWidth / 4);
        canvas.drawRect(left, 0, right, h, mPaint);
        mPaint.setColor(Color.WHITE);
        float x = valueToX(mProgress);
        canvas.drawLine(x, 0, x, h, mPaint);
    }
}
