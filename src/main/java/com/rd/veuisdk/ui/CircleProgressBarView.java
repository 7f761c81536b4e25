/*
 * Draws a circular progress ring. setProgress clamps the value to 0..100 and asks for a redraw.
 * onDraw paints a full grey circle, then an arc over it that starts at the top and runs clockwise
 * for the done fraction.
 */
package com.rd.veuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey ring with the done part (0..100) drawn over it as an arc.
 */
public class CircleProgressBarView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one eighth of the smaller side and at least 2 px; a 96x96 view gets a 12
        // px stroke.
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 8f);
        mPaint.setStrokeWidth(stroke);
        // Insetting the oval by half the stroke keeps the whole ring inside the view bounds.
        mOval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        mPaint.setColor(Color.GRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        // -90 degrees is the top. Progress 25 sweeps 90 degrees, ending at the right side.
        canvas.drawArc(mOval, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
