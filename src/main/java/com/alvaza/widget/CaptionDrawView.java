/*
 * Draws and edits one caption as a view that positions itself. Every change to scale, centre or
 * rotation goes through updateFrame, which stores the rotated bounding box in mFrame and lays the
 * view out there; onMeasure and layout keep reporting mFrame, so the parent cannot move it. Both
 * onDraw (rotated, with a preview border) and saveToFile (unrotated, into a bitmap) draw through
 * drawCaption, and the render state chooses frame, text or both. Style setters only invalidate,
 * since they change pixels but not bounds.
 */
package com.alvaza.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;
import com.alvaza.utils.build.CanvasUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 字幕编辑视图
 * Draws a caption (frame image, background colour, styled text) centred on a point of its parent,
 * scaled and rotated; the user moves it with one finger and scales/rotates it with two. It places
 * itself: its bounds are the box of the rotated caption, whatever the parent lays out.
 */
public class CaptionDrawView extends View {

    /**
     * What is drawn: the preview (frame, text and border), the saved frame with text, the text
     * alone, the frame alone.
     */
    public enum RenderState {
        STATE_PREVIEW, STATE_SAVE, STATE_SAVE_TEXT, STATE_SAVE_BG
    }

    /**
     * saveToFile follows the current state, so the state is set before saving the text or the
     * frame alone.
     */
    private RenderState mRenderState = RenderState.STATE_PREVIEW;

    private CharSequence mText;
    private int mTextColor;
    private int mTextColorAlpha;
    private String mFontPath;
    private int mFontSize;
    private int mStrokeColor;
    private int mTextStrokeAlpha;
    private float mTextStrokeWidth;
    private boolean mBold;
    private boolean mItalic;
    private boolean mIsShadow;
    private int mShadowColor;
    private float mShadowWidth;
    private int mBgColor;
    private Layout.Alignment mAlignment;
    private CaptionObject.CaptionType mCaptionType;

    private int mType;
    /**
     * Text area as fractions of the caption's width and height.
     */
    private RectF mTextRectF;
    private SparseArray<FrameInfo> mFrameArray;
    private ArrayList<TimeArray> mTimeArrays;
    private boolean mLashen;
    private boolean mOnlyOne;
    private PointF mCenterF;
    /**
     * Stretch area as fractions of the frame image; left/top and 1 - right/bottom give the fixed
     * corner sizes.
     */
    private RectF mNinePitchF;
    /**
     * Caption size at scale 1. An empty rect falls back to a third of the parent.
     */
    private Rect mShowRect;
    private float mStyleDisf;
    private boolean mAutoWrap;

    /**
     * Copied from the caller's points, so later changes to those points do not move the caption.
     */
    private final Point mParentSize;
    private final Point mCenter;
    private float mScale = 1f;
    private float mRotate;
    /**
     * Decoded from mBgPath, and owned and recycled by this view. It is null when the file is
     * missing, and then no frame image is drawn.
     */
    private Bitmap mBgBitmap;
    private String mBgPath;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Bounds of the rotated caption in parent pixels, kept by updateFrame and read by onMeasure
     * and layout.
     */
    private final Rect mFrame = new Rect();

    // touch
    private float mLastX, mLastY;
    /**
     * Finger spacing and angle in degrees from the previous event; the next move scales by their
     * ratio and turns by their difference.
     */
    private float mLastDistance, mLastAngle;

    public CaptionDrawView(Context context, float rotate, String text, int textColor, String fontPath,
                           float styleDisf, Point parentSize, Point center, int fontSize, int strokeColor,
                           String bgPath, int type, RectF textRectF, boolean lashen, boolean onlyOne,
                           SparseArray<FrameInfo> frameArray, ArrayList<TimeArray> timeArrays,
                           CaptionObject.CaptionType captionType, PointF centerF, RectF ninePitchF,
                           Layout.Alignment alignment, Rect showRect, int textColorAlpha,
                           int textStrokeAlpha, float textStrokeWidth, boolean bold, boolean italic,
                           boolean isShadow, int shadowColor, float shadowWidth, int bgColor,
                           boolean autoWrap) {
        super(context);
        mRotate = rotate;
        mText = text;
        mTextColor = textColor;
        mFontPath = fontPath;
        mParentSize = new Point(parentSize);
        mCenter = new Point(center);
        mFontSize = fontSize;
        mStrokeColor = strokeColor;
        mBgPath = bgPath;
        mCaptionType = captionType;
        mAlignment = alignment;
        mTextColorAlpha = textColorAlpha;
        mTextStrokeAlpha = textStrokeAlpha;
        mTextStrokeWidth = textStrokeWidth;
        mBold = bold;
        mItalic = italic;
        mIsShadow = isShadow;
        mShadowColor = shadowColor;
        mShadowWidth = shadowWidth;
        mBgColor = bgColor;
        // Runs last: it may replace mBgPath, decodes the bitmap and calls updateFrame, which needs
        // mParentSize and mCenter already set.
        setFrameParams(type, textRectF, frameArray, timeArrays, lashen, onlyOne, centerF, ninePitchF,
                showRect, styleDisf, autoWrap);
    }

    /**
     * Frame image (first frame of the sequence), text area and stretch area, all relative to the
     * frame, and the frame's size in the parent (showRect, at scale 1).
     */
    public void setFrameParams(int type, RectF textRectF, SparseArray<FrameInfo> frameArray,
                               ArrayList<TimeArray> timeArrays, boolean lashen, boolean onlyOne,
                               PointF centerF, RectF ninePitchF, Rect showRect, float styleDisf,
                               boolean autoWrap) {
        mType = type;
        // textRectF, centerF, ninePitchF and showRect must not be null, since they are copied
        // here.
        mTextRectF = new RectF(textRectF);
        mFrameArray = frameArray;
        mTimeArrays = timeArrays;
        mLashen = lashen;
        mOnlyOne = onlyOne;
        mCenterF = new PointF(centerF.x, centerF.y);
        mNinePitchF = new RectF(ninePitchF);
        mShowRect = new Rect(showRect);
        mStyleDisf = styleDisf;
        mAutoWrap = autoWrap;
        if (null != frameArray && frameArray.size() > 0) {
            // A non-empty frame sequence replaces the constructor's bgPath with the path of its
            // first frame.
            mBgPath = frameArray.valueAt(0).path;
        }
        if (null != mBgBitmap) {
            // The previous bitmap is freed before a new one is decoded.
            mBgBitmap.recycle();
            mBgBitmap = null;
        }
        if (!TextUtils.isEmpty(mBgPath) && FileUtils.isExist(mBgPath)) {
            mBgBitmap = BitmapFactory.decodeFile(mBgPath);
        }
        // The show rect may have changed size, so the bounds are recomputed.
        updateFrame();
    }

    public void setRenderState(RenderState state) {
        mRenderState = state;
        invalidate();
    }

    public void setText(CharSequence text) {
        mText = text;
        invalidate();
    }

    public CharSequence getText() {
        // An unset text reads as empty, never null.
        return null != mText ? mText : "";
    }

    public void setAlignment(Layout.Alignment alignment) {
        mAlignment = alignment;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setTextColorAlpha(int alpha) {
        mTextColorAlpha = alpha;
        invalidate();
    }

    public void setTextStrokeAlpha(int alpha) {
        mTextStrokeAlpha = alpha;
        invalidate();
    }

    public void setTextStrokeWidth(float width) {
        mTextStrokeWidth = width;
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        invalidate();
    }

    public void setShadow(boolean shadow) {
        mIsShadow = shadow;
        invalidate();
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        invalidate();
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowWidth(float width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setBold(boolean bold) {
        mBold = bold;
        invalidate();
    }

    public void setItalic(boolean italic) {
        mItalic = italic;
        invalidate();
    }

    public void setBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    public void setFontPath(String fontPath) {
        mFontPath = fontPath;
        invalidate();
    }

    public String getFontPath() {
        return mFontPath;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        // A pinch far past the range stops at MAX_SCALE or MIN_SCALE. updateFrame follows because
        // the size changes.
        mScale = Math.max(CaptionObject.MIN_SCALE, Math.min(scale, CaptionObject.MAX_SCALE));
        updateFrame();
    }

    public void offsetScale(float offset) {
        setScale(mScale + offset);
    }

    /**
     * Centre in parent pixels.
     */
    public void setCenter(Point center) {
        mCenter.set(center.x, center.y);
        updateFrame();
    }

    public void offsetCenter(int dx, int dy) {
        mCenter.offset(dx, dy);
        updateFrame();
    }

    /**
     * Degrees, clockwise.
     */
    public void setRotate(float rotate) {
        mRotate = rotate;
        updateFrame();
    }

    public float getRotate() {
        return mRotate;
    }

    /**
     * The corners of the rotated caption in parent pixels: left-top, right-top, left-bottom,
     * right-bottom.
     */
    public List<PointF> getListPoint() {
        Rect r = getContentRect();
        // Moves the unrotated content so its centre lies on mCenter; the corners are then turned
        // around that centre.
        r.offset(mCenter.x - r.centerX(), mCenter.y - r.centerY());
        List<PointF> list = new ArrayList<>();
        Point[] corners = {new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.left, r.bottom), new Point(r.right, r.bottom)};
        for (Point p : corners) {
            // A fresh copy of the centre is passed each time, so mCenter itself is never handed to
            // rotatePoint.
            Point q = CanvasUtils.rotatePoint(new Point(mCenter), p, mRotate);
            list.add(new PointF(q.x, q.y));
        }
        return list;
    }

    /**
     * Draws the caption unrotated at its scale into a PNG. textRect gets where that image sits in
     * the view's bounds.
     */
    public void saveToFile(String path, Rect textRect) {
        Rect content = getContentRect();
        // At least 1 by 1, since Bitmap.createBitmap rejects zero sizes.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, content.width()), Math.max(1, content.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawCaption(canvas, content.width(), content.height());
        try {
            BitmapUtils.saveBitmapToFile(bmp, true, 100, path);
        } catch (IOException e) {
            // A failed write is only printed; the bitmap is still recycled and textRect still
            // filled.
            e.printStackTrace();
        }
        bmp.recycle();
        if (null != textRect) {
            // The content is centred in the bounds: bounds of 120x100 with content of 100x60 give
            // 10,20,110,80.
            int left = (mFrame.width() - content.width()) / 2;
            int top = (mFrame.height() - content.height()) / 2;
            textRect.set(left, top, left + content.width(), top + content.height());
        }
    }

    public void recycle() {
        if (null != mBgBitmap) {
            mBgBitmap.recycle();
            mBgBitmap = null;
        }
    }

    /**
     * The caption at its scale, unrotated, with its origin at 0,0. Without a show rect the parent's
     * middle third stands in.
     */
    private Rect getContentRect() {
        int w = mShowRect.width();
        int h = mShowRect.height();
        if (w <= 0 || h <= 0) {
            w = mParentSize.x / 3;
            h = mParentSize.y / 3;
        }
        // A 200x80 show rect at scale 1.5 gives 300x120. With no show rect, a 1080x1920 parent
        // gives 360x640 before scaling.
        return new Rect(0, 0, Math.max(1, Math.round(w * mScale)), Math.max(1, Math.round(h * mScale)));
    }

    /**
     * Bounds = box of the rotated content around the centre.
     */
    private void updateFrame() {
        Rect content = getContentRect();
        double rad = Math.toRadians(mRotate);
        double cos = Math.abs(Math.cos(rad));
        double sin = Math.abs(Math.sin(rad));
        // Box of a rect turned by the angle: 300x120 at 90 degrees gives 120x300, and at 45
        // degrees about 297x297 after rounding up.
        int w = (int) Math.ceil(content.width() * cos + content.height() * sin);
        int h = (int) Math.ceil(content.width() * sin + content.height() * cos);
        // Left is the centre minus half the width and right is left plus the width, so an odd
        // width keeps its full size.
        mFrame.set(mCenter.x - w / 2, mCenter.y - h / 2, mCenter.x - w / 2 + w, mCenter.y - h / 2 + h);
        // Laying out directly applies the new position at once. requestLayout makes the parent
        // measure again through onMeasure, and invalidate redraws.
        super.layout(mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always the rotated box, whatever the parent offers.
        setMeasuredDimension(mFrame.width(), mFrame.height());
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The parent's placement is ignored: the caption keeps its own place.
        super.layout(mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect content = getContentRect();
        canvas.save();
        // The canvas turns about the view's centre, then the unrotated content is centred inside
        // the larger box.
        canvas.rotate(mRotate, getWidth() / 2f, getHeight() / 2f);
        canvas.translate((getWidth() - content.width()) / 2f, (getHeight() - content.height()) / 2f);
        drawCaption(canvas, content.width(), content.height());
        if (mRenderState == RenderState.STATE_PREVIEW) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.WHITE);
            // Inset by 1 so the 2-pixel border lies inside the content.
            canvas.drawRect(1, 1, content.width() - 1, content.height() - 1, mPaint);
            // mPaint is shared with drawCaption and drawFrameImage, so its style goes back to
            // fill.
            mPaint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();
    }

    /**
     * Frame image, then background colour under the text area, then the text (shadow, stroke,
     * fill), fitted into the text area.
     */
    private void drawCaption(Canvas canvas, int w, int h) {
        boolean drawBg = mRenderState != RenderState.STATE_SAVE_TEXT;
        boolean drawText = mRenderState != RenderState.STATE_SAVE_BG;
        if (drawBg && null != mBgBitmap && !mBgBitmap.isRecycled()) {
            drawFrameImage(canvas, w, h);
        }
        // Fractions become pixels: a text rect of 0.1,0.2,0.9,0.8 on 300x120 gives 30,24,270,96.
        RectF textArea = new RectF(mTextRectF.left * w, mTextRectF.top * h, mTextRectF.right * w,
                mTextRectF.bottom * h);
        // A colour of 0 draws no background.
        if (drawBg && mBgColor != 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mBgColor);
            canvas.drawRect(textArea, mPaint);
        }
        if (!drawText || TextUtils.isEmpty(mText) || textArea.width() < 1 || textArea.height() < 1) {
            return;
        }
        int tw = (int) textArea.width();
        int th = (int) textArea.height();
        Typeface face = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(mFontPath) && FileUtils.isExist(mFontPath)) {
            // The font is loaded from its file on every draw when the file exists; otherwise the
            // default face is used.
            face = Typeface.createFromFile(mFontPath);
        }
        int style = (mBold ? Typeface.BOLD : 0) | (mItalic ? Typeface.ITALIC : 0);
        mTextPaint.setTypeface(Typeface.create(face, style));
        // Bold and italic are faked only when the chosen face does not already have them.
        mTextPaint.setFakeBoldText(mBold && !face.isBold());
        mTextPaint.setTextSkewX(mItalic && !face.isItalic() ? -0.25f : 0f);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.clearShadowLayer();
        // fitLayoutTextSize leaves its size on mTextPaint, and the lines below read and adjust
        // that size.
        CanvasUtils.fitLayoutTextSize(tw, th, mText, mTextPaint, mAlignment);
        if (!mAutoWrap) {
            // Lines break only at '\n': the text shrinks until the widest line fits.
            while (mTextPaint.getTextSize() > mFontSize && widestLine() > tw) {
                // For example, fitted at 40 with mFontSize 24, the size drops by 1 until the
                // widest line fits the area width or 24 is reached.
                mTextPaint.setTextSize(mTextPaint.getTextSize() - 1);
            }
        }
        // mFontSize is a floor: text never draws below it, and whatever overflows is cut by the
        // clip below.
        mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize(), mFontSize));
        StaticLayout layout = new StaticLayout(mText, mTextPaint, tw, mAlignment, 1f, 0, false);
        canvas.save();
        canvas.clipRect(textArea);
        canvas.translate(textArea.left,
                textArea.top + Math.max(0, (th - layout.getHeight()) / 2f));
        if (mIsShadow && Color.alpha(mShadowColor) != 0) {
            // The blur radius is at least 1, and the shadow is offset by half the width down and
            // right.
            mTextPaint.setShadowLayer(Math.max(mShadowWidth, 1f), mShadowWidth / 2f, mShadowWidth / 2f,
                    mShadowColor);
        }
        if (mTextStrokeWidth > 0 && Color.alpha(mStrokeColor) != 0) {
            mTextPaint.setStyle(Paint.Style.STROKE);
            // The stroke width follows the caption scale.
            mTextPaint.setStrokeWidth(mTextStrokeWidth * mScale);
            mTextPaint.setColor(withAlpha(mStrokeColor, mTextStrokeAlpha));
            layout.draw(canvas);
            // The shadow is cleared after the stroke pass so it is drawn only once; without a
            // stroke, it goes with the fill.
            mTextPaint.clearShadowLayer();
            mTextPaint.setStyle(Paint.Style.FILL);
        }
        // The fill is drawn last, over the inner half of the stroke.
        mTextPaint.setColor(withAlpha(mTextColor, mTextColorAlpha));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * With stretching on (lashen), the image keeps its corners (ninePitchF marks the stretched
     * middle) and tiles the rest; type 1 stretches only across, 2 only down, 0 both.
     */
    private void drawFrameImage(Canvas canvas, int w, int h) {
        Rect dst = new Rect(0, 0, w, h);
        if (mLashen) {
            int bw = mBgBitmap.getWidth();
            int bh = mBgBitmap.getHeight();
            // Corner sizes in bitmap pixels: a 200-wide image with a stretch area from 0.25 to
            // 0.75 keeps 50 on each side.
            Rect padding = new Rect((int) (mNinePitchF.left * bw), (int) (mNinePitchF.top * bh),
                    (int) ((1 - mNinePitchF.right) * bw), (int) ((1 - mNinePitchF.bottom) * bh));
            // Extra size to fill beyond the image; an axis that is not stretched gets 0.
            int innerW = mType == 2 ? 0 : w - bw;
            int innerH = mType == 1 ? 0 : h - bh;
            // Tiling needs real corners that do not overlap and content at least as large as the
            // image on the stretched axes; otherwise the whole image is scaled to the content.
            if (padding.left > 0 && padding.top > 0 && padding.right > 0 && padding.bottom > 0
                    && padding.left + padding.right < bw && padding.top + padding.bottom < bh
                    && innerW >= 0 && innerH >= 0) {
                Bitmap tiled = CanvasUtils.tileBitmap(bw, bh, RenderState.STATE_SAVE_BG, mBgBitmap,
                        padding, innerW, innerH);
                canvas.drawBitmap(tiled, null, dst, mPaint);
                // The tiled bitmap is made on each draw and freed right after.
                tiled.recycle();
                return;
            }
        }
        canvas.drawBitmap(mBgBitmap, null, dst, mPaint);
    }

    private float widestLine() {
        float max = 0;
        // Measured at the paint's current size, so the result falls as the shrink loop lowers it.
        for (String line : mText.toString().split("\n")) {
            max = Math.max(max, mTextPaint.measureText(line));
        }
        return max;
    }

    private static int withAlpha(int color, int alpha) {
        // The colour's own alpha is scaled by alpha/255: 255 with 128 gives 128, and 128 with 128
        // gives 64.
        return Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * One finger moves the caption; two fingers scale it by their distance and turn it by their
     * angle. Coordinates are taken in the parent, since the view moves under the fingers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        float x = getLeft() + event.getX(0);
        float y = getTop() + event.getY(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                // Consuming the down event is what routes the later moves to this view.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (count >= 2) {
                    // Baselines for the pinch, taken from the first two pointers.
                    mLastDistance = distance(event);
                    mLastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // the remaining finger goes on moving from where it is
                int up = event.getActionIndex() == 0 ? 1 : 0;
                // Lifting pointer 0 leaves pointer 1 as the reference, and lifting any other
                // leaves pointer 0. Without this reset, the next one-finger move would jump by the
                // gap between the fingers.
                mLastX = getLeft() + event.getX(up);
                mLastY = getTop() + event.getY(up);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (count >= 2) {
                    float d = distance(event);
                    float a = angle(event);
                    if (mLastDistance > 0) {
                        // Spacing from 100 to 150 turns scale 1 into 1.5, within the clamp. A zero
                        // baseline is skipped to avoid dividing by it.
                        setScale(mScale * d / mLastDistance);
                    }
                    // A crossing of ±180 degrees adds ±360, which ends at the same orientation.
                    mRotate += a - mLastAngle;
                    mLastDistance = d;
                    mLastAngle = a;
                    // setScale has already updated the frame; this call applies the rotation.
                    updateFrame();
                } else {
                    // Deltas are rounded to whole pixels because the centre is a Point.
                    offsetCenter(Math.round(x - mLastX), Math.round(y - mLastY));
                    mLastX = x;
                    mLastY = y;
                }
                return true;
            default:
                // Up, cancel and other actions fall to the default handling.
                return super.onTouchEvent(event);
        }
    }

    private static float distance(MotionEvent e) {
        // Both values are differences within the view, so the view's position cancels out.
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float angle(MotionEvent e) {
        // Degrees with y pointing down, so a clockwise turn of the fingers grows the angle,
        // matching canvas.rotate.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
