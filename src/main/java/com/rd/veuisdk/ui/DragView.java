/*
 * Shows one overlay image on the preview and lets touch change its centre, size factor, angle and
 * flip. Positions are normalised against a show size, which is passed in, or the view size when a
 * dimension is zero. imageSize turns the size factor into pixels, and drawing, hit testing and the
 * rect getters all use it. A touch-down is mapped into the image's own unrotated frame to pick a
 * handle or the body. Moves then update the centre, or the size and angle, and listeners hear of
 * deletion, mirroring, rect and zoom changes and touch release. Handles and touches only work
 * while control is on.
 */
package com.rd.veuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.models.FlipType;

/**
 * An image placed over the preview: dragged by its body, rotated and sized by its bottom-right
 * handle, deleted by its top-left handle and mirrored by its top-right handle. It fills its
 * container; positions are kept normalised to the show size (0..1).
 * <p>
 * Size: at disf 1 the image is half the show width wide (its height by the image's ratio).
 */
public class DragView extends View {
    /**
     * Width as a fraction of the show width at disf 1. For example, a 1080 px show width and disf
     * 2 give a 1080 px wide image.
     */
    private static final float BASE_WIDTH = 0.5f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The caller's array reference is stored, so later changes to its elements change the show
     * size used here.
     */
    private final int[] mShowSize;
    private final PointF mCenter;
    /**
     * 12 dp. Hits count within 1.5 times this radius, which is 18 px at density 1.
     */
    private final float mHandleRadius;
    private Bitmap mBitmap;
    private int mAngle;
    private float mDisf;
    private FlipType mFlipType;
    private boolean mControl;
    private onDelListener mDelListener;
    private onMirrorListener mMirrorListener;
    private OnTouchListener mTouchListener;

    // touch state
    private static final int TOUCH_NONE = 0, TOUCH_MOVE = 1, TOUCH_ZOOM = 2;
    /**
     * Set on touch-down, read by the moves that follow, and reset on up or cancel.
     */
    private int mTouchMode = TOUCH_NONE;
    private float mLastX, mLastY;
    /**
     * Values captured at the start of a zoom gesture. Size and angle during the gesture are
     * computed from these rather than step by step, so whole-degree truncation does not build up.
     */
    private float mStartDistance, mStartDisf, mStartAngleRad;
    private int mStartAngle;

    /**
     * @param angle     rotation, degrees clockwise
     * @param disf      size factor
     * @param showSize  width and height of the area the position is relative to
     * @param center    centre of the image, 0..1 of the show size
     * @param imagePath the image shown
     */
    public DragView(Context context, int angle, float disf, int[] showSize, PointF center, String imagePath, FlipType flipType) {
        super(context);
        mAngle = angle;
        mDisf = disf;
        mShowSize = showSize;
        // The centre is copied, so dragging does not change the caller's PointF.
        mCenter = new PointF(center.x, center.y);
        mFlipType = flipType == null ? FlipType.FLIP_TYPE_NONE : flipType;
        // decodeFile gives null for a missing or unreadable file; drawing and touches then do
        // nothing.
        mBitmap = BitmapFactory.decodeFile(imagePath);
        mHandleRadius = 12 * context.getResources().getDisplayMetrics().density;
        mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    private int showWidth() {
        // A non-positive given size falls back to the view's own size, which is 0 before layout.
        return mShowSize[0] > 0 ? mShowSize[0] : getWidth();
    }

    private int showHeight() {
        return mShowSize[1] > 0 ? mShowSize[1] : getHeight();
    }

    /** Image size in px: {width, height}. */
    private float[] imageSize() {
        float w = showWidth() * BASE_WIDTH * mDisf;
        // With no bitmap, the image is treated as square.
        float ratio = mBitmap != null ? mBitmap.getHeight() / (float) mBitmap.getWidth() : 1f;
        return new float[]{w, w * ratio};
    }

    /**
     * The unrotated image's rect, 0..1 of the show size (empty when there is no show size).
     */
    public RectF getSrcRectF() {
        int sw = showWidth(), sh = showHeight();
        // Avoids dividing by a zero show size before layout.
        if (sw <= 0 || sh <= 0) {
            return new RectF();
        }
        float[] size = imageSize();
        // Half sizes as fractions of the show size. For example, show 1000x500 and image 500x250
        // give hw 0.25 and hh 0.25, so a centre of (0.5, 0.5) yields 0.25..0.75 on both axes.
        float hw = size[0] / 2 / sw, hh = size[1] / 2 / sh;
        return new RectF(mCenter.x - hw, mCenter.y - hh, mCenter.x + hw, mCenter.y + hh);
    }

    /**
     * The rect the rotated image covers, 0..1 of the show size (empty when there is no show size).
     */
    public RectF getShowRectF() {
        int sw = showWidth(), sh = showHeight();
        if (sw <= 0 || sh <= 0) {
            return new RectF();
        }
        float[] size = imageSize();
        // The image rect, centred on the origin, is rotated, and mapRect returns the axis-aligned
        // bounds of the result. A 100x50 image at 90 degrees gives bounds of 50x100, which are
        // then shifted to the centre in pixels and divided by the show size.
        RectF rect = new RectF(-size[0] / 2, -size[1] / 2, size[0] / 2, size[1] / 2);
        Matrix m = new Matrix();
        m.setRotate(mAngle);
        m.mapRect(rect);
        float cx = mCenter.x * sw, cy = mCenter.y * sh;
        return new RectF((cx + rect.left) / sw, (cy + rect.top) / sh, (cx + rect.right) / sw, (cy + rect.bottom) / sh);
    }

    /**
     * Moves the image's centre (0..1 of the show size).
     */
    public void update(PointF center) {
        // Only this path, drag moves included, notifies onRectChange; setSize and setAngle do not.
        mCenter.set(center.x, center.y);
        invalidate();
        if (mTouchListener != null) {
            mTouchListener.onRectChange();
        }
    }

    public void setSize(float disf) {
        mDisf = disf;
        invalidate();
    }

    public void setAngle(int angle) {
        mAngle = angle;
        invalidate();
    }

    public int getRotateAngle() {
        return mAngle;
    }

    public float getDisf() {
        return mDisf;
    }

    public void setFlipType(FlipType flipType) {
        mFlipType = flipType;
        invalidate();
    }

    public FlipType getFlipType() {
        return mFlipType;
    }

    /**
     * Shows another image.
     *
     * @param recycleOld recycle the image shown so far
     */
    public void setImageStyle(String imagePath, boolean recycleOld) {
        Bitmap old = mBitmap;
        mBitmap = BitmapFactory.decodeFile(imagePath);
        // The old bitmap is recycled only when asked and only when it differs from the new one, so
        // passing false leaves it usable elsewhere.
        if (recycleOld && old != null && old != mBitmap) {
            old.recycle();
        }
        invalidate();
    }

    /**
     * Shows the frame and handles and lets the user move the image.
     */
    public void setControl(boolean control) {
        mControl = control;
        invalidate();
    }

    public void setDelListener(onDelListener listener) {
        mDelListener = listener;
    }

    public void setMirrorListener(onMirrorListener listener) {
        mMirrorListener = listener;
    }

    public void setTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    public void recycle() {
        // Once the bitmap is null, onDraw and onTouchEvent treat the view as empty.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Also skips a bitmap recycled elsewhere, since drawing a recycled bitmap throws.
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        float[] size = imageSize();
        RectF dst = new RectF(-size[0] / 2, -size[1] / 2, size[0] / 2, size[1] / 2);
        canvas.save();
        // The canvas origin moves to the image centre and is rotated there, so dst, which is
        // centred on the origin, turns about its own centre.
        canvas.translate(mCenter.x * showWidth(), mCenter.y * showHeight());
        canvas.rotate(mAngle);
        // This inner save limits the flip to the bitmap. The frame and handles drawn after the
        // restore are not mirrored, so the handles stay at the corners the touch code tests.
        canvas.save();
        boolean h = mFlipType == FlipType.FLIP_TYPE_HORIZONTAL || mFlipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
        boolean v = mFlipType == FlipType.FLIP_TYPE_VERTICAL || mFlipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
        // A scale of -1 mirrors about the image centre because dst is centred on the origin.
        canvas.scale(h ? -1 : 1, v ? -1 : 1);
        canvas.drawBitmap(mBitmap, null, dst, mPaint);
        canvas.restore();
        if (mControl) {
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setColor(Color.WHITE);
            canvas.drawRect(dst, mFramePaint);
            mFramePaint.setStyle(Paint.Style.FILL);
            mFramePaint.setColor(Color.RED);
            // Handle positions match the touch tests: top-left deletes, top-right mirrors,
            // bottom-right zooms and rotates.
            canvas.drawCircle(dst.left, dst.top, mHandleRadius, mFramePaint);
            mFramePaint.setColor(Color.BLUE);
            canvas.drawCircle(dst.right, dst.top, mHandleRadius, mFramePaint);
            mFramePaint.setColor(Color.GREEN);
            canvas.drawCircle(dst.right, dst.bottom, mHandleRadius, mFramePaint);
        }
        canvas.restore();
    }

    /** The point in the image's own (unrotated, centred) frame. */
    private float[] toLocal(float x, float y) {
        // Makes the point relative to the image centre, then rotates it by the negative angle so
        // it can be compared with the unrotated half sizes.
        float[] pt = {x - mCenter.x * showWidth(), y - mCenter.y * showHeight()};
        Matrix m = new Matrix();
        m.setRotate(-mAngle);
        m.mapPoints(pt);
        return pt;
    }

    private boolean near(float[] p, float x, float y) {
        // A hit counts within 1.5 handle radii of the corner.
        return Math.hypot(p[0] - x, p[1] - y) <= mHandleRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without control or a bitmap no touch is taken, so events pass to the views underneath.
        if (!mControl || mBitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] p = toLocal(x, y);
                float[] size = imageSize();
                float hw = size[0] / 2, hh = size[1] / 2;
                // Handles are tested before the body, in this order, so a touch near a corner acts
                // as that handle even where it also lies over the body.
                if (near(p, -hw, -hh)) {
                    if (mDelListener != null) {
                        mDelListener.onDelete(this);
                    }
                    // Returns without setting a gesture mode, so later moves of this touch do
                    // nothing.
                    return true;
                } else if (near(p, hw, -hh)) {
                    mFlipType = mirror(mFlipType);
                    invalidate();
                    if (mMirrorListener != null) {
                        mMirrorListener.onMirror(this, mFlipType);
                    }
                    return true;
                } else if (near(p, hw, hh)) {
                    float cx = mCenter.x * showWidth(), cy = mCenter.y * showHeight();
                    mTouchMode = TOUCH_ZOOM;
                    // Distance and angle are measured in view coordinates from the image centre to
                    // the finger, not in the local frame.
                    mStartDistance = (float) Math.hypot(x - cx, y - cy);
                    mStartAngleRad = (float) Math.atan2(y - cy, x - cx);
                    mStartDisf = mDisf;
                    mStartAngle = mAngle;
                    return true;
                } else if (Math.abs(p[0]) <= hw && Math.abs(p[1]) <= hh) {
                    mTouchMode = TOUCH_MOVE;
                    mLastX = x;
                    mLastY = y;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_MOVE) {
                    // Moves by the finger's change since the last event, normalised. A 50 px move
                    // on a 1000 px show width adds 0.05 to x.
                    update(new PointF(mCenter.x + (x - mLastX) / showWidth(), mCenter.y + (y - mLastY) / showHeight()));
                    mLastX = x;
                    mLastY = y;
                } else if (mTouchMode == TOUCH_ZOOM) {
                    float cx = mCenter.x * showWidth(), cy = mCenter.y * showHeight();
                    if (mStartDistance > 0) {
                        // Size scales with the distance ratio: starting at disf 1 and 100 px, a
                        // finger at 150 px gives disf 1.5. A zero start distance leaves the size
                        // unchanged.
                        mDisf = mStartDisf * (float) Math.hypot(x - cx, y - cy) / mStartDistance;
                    }
                    // The angle is the start angle plus the finger's turn around the centre,
                    // truncated to whole degrees, and it is not wrapped into 0..359.
                    mAngle = mStartAngle + (int) Math.toDegrees(Math.atan2(y - cy, x - cx) - mStartAngleRad);
                    invalidate();
                    if (mTouchListener != null) {
                        mTouchListener.onZoomChange();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onTouchUp fires on every up or cancel that reaches here, including after a
                // delete or mirror tap.
                mTouchMode = TOUCH_NONE;
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                }
                return true;
        }
        return false;
    }

    /** Horizontal mirror: toggles the left-right flip, keeping an up-down flip. */
    private static FlipType mirror(FlipType type) {
        switch (type) {
            case FLIP_TYPE_HORIZONTAL:
                return FlipType.FLIP_TYPE_NONE;
            case FLIP_TYPE_VERTICAL:
                return FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
            case FLIP_TYPE_VERTICAL_HORIZONTAL:
                return FlipType.FLIP_TYPE_VERTICAL;
            // FLIP_TYPE_NONE and any value not listed above become a horizontal flip.
            default:
                return FlipType.FLIP_TYPE_HORIZONTAL;
        }
    }

    /**
     * Called on a tap of the top-left handle; the view does not remove itself.
     */
    public interface onDelListener {
        void onDelete(DragView view);
    }

    public interface onMirrorListener {
        void onMirror(DragView view, FlipType flipType);
    }

    /**
     * onZoomChange fires on each zoom or rotate move, onRectChange on each centre change, and
     * onTouchUp at the end of a gesture.
     */
    public interface OnTouchListener {
        void onZoomChange();

        void onTouchUp();

        void onRectChange();
    }
}
