/*
 * Static drawing helpers: nine-slice enlargement of a frame bitmap, line counting and width-based
 * wrapping of newline-separated text, two searches for a fitting text size, drawable rasterising,
 * and integer point geometry (line intersection and rotation about a centre). The methods share no
 * state. The text-size searches leave their answer in the passed paint, and the bitmap helpers
 * return new bitmaps owned by the caller.
 */
package com.alvaza.utils.build;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.widget.CaptionDrawView.RenderState;

import java.util.ArrayList;
import java.util.List;

public class CanvasUtils {
    /**
     * Enlarges a w by h frame to (w + inner_w) by (h + inner_h) in nine-patch style. Corners keep
     * their size, while edges and center are repeated as tiles rather than stretched. Each padding
     * side must be positive, with left + right < w and top + bottom < h, or createBitmap throws on
     * a zero or negative size. The caller owns the returned bitmap. All intermediates are recycled
     * here, and source is only read.
     */
    public static Bitmap tileBitmap(int w, int h, RenderState state,
                                    Bitmap source, Rect padding,
                                    int inner_w, int inner_h) {
        Bitmap bb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bb);
        // The filter clears no flags and adds anti-aliasing and bitmap filtering to every draw
        // through this canvas, so scaling source into w by h is smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Only these three states paint the source. Any other state leaves bb transparent, so the
        // result is a transparent frame of the enlarged size.
        if ((state == RenderState.STATE_SAVE) || (state == RenderState.STATE_PREVIEW)
                || (state == RenderState.STATE_SAVE_BG)) {
            canvas.drawBitmap(source, null, new Rect(0, 0, w, h), null);
        }

        // Nine slices of bb: the corners are padding-sized, the top and bottom strips are w - left
        // - right wide, the side strips are h - top - bottom tall, and center takes the rest.
        Bitmap leftTop = Bitmap.createBitmap(bb, 0, 0, padding.left,
                padding.top);
        Bitmap centerTop = Bitmap.createBitmap(
                bb,
                padding.left,
                0,
                bb.getWidth() - padding.left - padding.right,
                padding.top);
        Bitmap rightTop = Bitmap.createBitmap(bb, bb.getWidth()
                - padding.right, 0, padding.right, padding.top);
        Bitmap leftMiddle = Bitmap.createBitmap(bb, 0, padding.top,
                padding.left, bb.getHeight() - padding.top - padding.bottom);
        Bitmap center = Bitmap.createBitmap(bb, padding.left, padding.top, bb
                .getWidth()
                - padding.left - padding.right, bb.getHeight()
                - padding.top - padding.bottom);
        Bitmap rightMiddle = Bitmap.createBitmap(bb, bb.getWidth()
                - padding.right, padding.top, padding.right, bb
                .getHeight()
                - padding.top - padding.bottom);
        Bitmap leftBottom = Bitmap.createBitmap(bb, 0, bb.getHeight()
                - padding.bottom, padding.left, padding.bottom);
        Bitmap centerBottom = Bitmap.createBitmap(
                bb,
                padding.left,
                bb.getHeight() - padding.bottom,
                bb.getWidth() - padding.left - padding.right,
                padding.bottom);
        Bitmap rightBottom = Bitmap.createBitmap(bb, bb.getWidth()
                - padding.right, bb.getHeight() - padding.bottom,
                padding.right, padding.bottom);
        // Every slice is cut before this point, because a recycled bitmap can no longer be read.
        bb.recycle();
        // 伸缩测试
        int topWCount = (centerTop.getWidth() + inner_w)
                / centerTop.getWidth() + 1;
        // topWCount is one more than the number of whole tiles in the target width, so the last
        // partial tile is cut at the bitmap edge. E.g. strip width 10 and inner_w 25 give width
        // 35, and 35 / 10 + 1 = 4 tiles at x 0, 10, 20 and 30, the last showing 5 px.
        Bitmap itop = Bitmap.createBitmap(centerTop.getWidth() + inner_w,
                centerTop.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasTop = new Canvas(itop);
        for (int i = 0; i < topWCount; i++) {
            canvasTop.drawBitmap(centerTop, centerTop.getWidth() * i, 0, null);
        }
        centerTop.recycle();

        // The side strips keep their width, so lWCount is always 1 and only the rows repeat.
        // lHCount follows the same count-plus-one rule as the top strip.
        int lWCount = leftMiddle.getWidth() / leftMiddle.getWidth();
        int lHCount = (leftMiddle.getHeight() + inner_h)
                / leftMiddle.getHeight() + 1;
        Bitmap ileft = Bitmap.createBitmap(leftMiddle.getWidth(),
                leftMiddle.getHeight() + inner_h, Bitmap.Config.ARGB_8888);
        Canvas canvasleft = new Canvas(ileft);
        for (int i = 0; i < lWCount; i++) {
            for (int j = 0; j < lHCount; j++) {
                canvasleft.drawBitmap(leftMiddle, i * leftMiddle.getWidth(), j
                        * leftMiddle.getHeight(), null);
            }
        }
        leftMiddle.recycle();

        int rWCount = rightMiddle.getWidth()
                / rightMiddle.getWidth() + 1;
        int rHCount = (rightMiddle.getHeight() + inner_h)
                / rightMiddle.getHeight() + 1;
        Bitmap iright = Bitmap.createBitmap(rightMiddle.getWidth(),
                rightMiddle.getHeight() + inner_h, Bitmap.Config.ARGB_8888);
        Canvas canvasright = new Canvas(iright);
        for (int i = 0; i < rWCount; i++) {
            for (int j = 0; j < rHCount; j++) {
                canvasright.drawBitmap(rightMiddle, rightMiddle.getWidth() * i, j
                        * rightMiddle.getHeight(), null);
            }
        }
        rightMiddle.recycle();

        int centerWCount = (center.getWidth() + inner_w)
                / center.getWidth() + 1;
        int centerHCount = (center.getHeight() + inner_h)
                / center.getHeight() + 1;
        Bitmap icenter = Bitmap.createBitmap(center.getWidth() + inner_w,
                center.getHeight() + inner_h, Bitmap.Config.ARGB_8888);
        Canvas canvascenter = new Canvas(icenter);
        for (int i = 0; i < centerWCount; i++) {
            for (int j = 0; j < centerHCount; j++) {
                canvascenter.drawBitmap(center, center.getWidth() * i, j
                        * center.getHeight(), null);
            }
        }
        center.recycle();

        int bottomWCount = (centerBottom.getWidth() + inner_w)
                / centerBottom.getWidth() + 1;
        int bottomHCount = centerBottom.getHeight()
                / centerBottom.getHeight();
        Bitmap ibottom = Bitmap.createBitmap(centerBottom.getWidth()
                + inner_w, centerBottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasbottom = new Canvas(ibottom);
        for (int i = 0; i < bottomWCount; i++) {
            canvasbottom.drawBitmap(centerBottom,
                    centerBottom.getWidth() * i, 0, null);
        }
        centerBottom.recycle();


        // dest is left + (w - left - right + inner_w) + right = w + inner_w wide, and likewise h +
        // inner_h tall. Each piece fills one cell of a 3 by 3 grid, so nothing overlaps.
        Bitmap dest = Bitmap.createBitmap(
                leftTop.getWidth() + itop.getWidth() + rightTop.getWidth(),
                leftTop.getHeight() + ileft.getHeight() + leftBottom.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dest);

        // draw body
        c.drawBitmap(icenter, leftTop.getWidth(), leftTop.getHeight(),
                null);
        // draw edges
        c.drawBitmap(itop, leftTop.getWidth(), 0, null);
        c.drawBitmap(ileft, 0, leftTop.getHeight(), null);
        c.drawBitmap(iright, leftTop.getWidth() + itop.getWidth(),
                leftTop.getHeight(), null);
        c.drawBitmap(ibottom, leftTop.getWidth(), leftTop.getHeight()
                + ileft.getHeight(), null);

        // draw corner
        c.drawBitmap(leftTop, 0, 0, null);
        c.drawBitmap(rightTop, leftTop.getWidth() + itop.getWidth(),
                0, null);
        c.drawBitmap(leftBottom, 0, leftTop.getHeight()
                + ileft.getHeight(), null);
        c.drawBitmap(rightBottom, leftTop.getWidth() + itop.getWidth(),
                leftTop.getHeight() + ileft.getHeight(), null);

        // Only dest survives. Each tile and corner is recycled once it has been drawn.
        leftTop.recycle();
        itop.recycle();
        rightTop.recycle();

        ileft.recycle();
        icenter.recycle();
        iright.recycle();

        leftBottom.recycle();
        ibottom.recycle();
        rightBottom.recycle();

        return dest;
    }

    /**
     * 行数
     */
    public static int countLines(final String message) {
        // Null or empty text counts as one line. split drops trailing empty strings, so "a\n\n"
        // gives 1, and "\n" gives an empty array, which Math.max lifts back to 1. "a\n\nb" gives 3
        // because inner blank lines are kept.
        int c = 1;
        if (!TextUtils.isEmpty(message)) {
            final String[] ms = message.split("\n");
            if (ms != null) {
                c = ms.length;
            }
        }
        return Math.max(1, c);
    }

    /**
     * True only when every non-empty line has at most one character, so "a\n\nb" is true and "ab"
     * is false. Blank lines are skipped, and null or empty input is false.
     */
    public static boolean isSingleCharLines(final String str) {
        if (!TextUtils.isEmpty(str)) {
            final String[] s = str.split("\n");
            for (int i = 0, length = s.length; i < length; i++) {
                if (!TextUtils.isEmpty(s[i])) {
                    if (s[i].length() > 1)
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Breaks each newline-separated paragraph into pieces whose measured bounds fit desireWidth,
     * growing the substring one character at a time. When adding character j overflows, the piece
     * before it is stored and measuring restarts at that character. Keys in the SparseArray rise
     * strictly, with an extra step between paragraphs, so valueAt returns the pieces in text
     * order. An empty paragraph stores nothing, so blank lines are dropped.
     */
    public static List<String> wrapText(String str, Paint paint, int desireWidth) {
        final SparseArray<String> m = new SparseArray<>();
        final List<String> l = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {

            final String[] s = str.split("\n");
            if (s != null) {
                int c = 1;
                for (String aS : s) {
                    int mBytes = aS.length();
                    int i = 0;
                    int j = 0;
                    while (j++ < mBytes) {
                        Rect bounds = new Rect();
                        paint.getTextBounds(aS, i, j, bounds);
                        // a line keeps at least one character
                        if (bounds.width() > desireWidth && j - 1 > i) {
                            // Example: in "abcd" where only two characters fit, "abc" overflows at
                            // j = 3, so "ab" is stored and i and j reset to 2. "cd" is then stored
                            // when j reaches the end.
                            m.put(c, aS.substring(i, j - 1));
                            i = j - 1;
                            j = j - 1;
                            c++;
                        }
                        if (j == mBytes) {
                            m.put(c, aS.substring(i, j));
                        }

                    }
                    c++;
                }

                for (int i = 0; i < m.size(); i++) {
                    l.add(m.valueAt(i));
                }
                m.clear();
            }
        }
        return l;
    }

    /**
     * Counts the size up from 0 in steps of 1 until the legend's bounds height exceeds
     * desireWidth, then steps back one. The paint ends one size below the first that is too tall,
     * and r holds the legend's bounds at that size.
     */
    public static void fitTextSize(final TextPaint tp, final int desireWidth, Rect r) {
        float ts = 0;
        while (true) {
            tp.setTextSize(ts);
            String legend = "旁j";
            tp.getTextBounds(legend, 0, legend.length(), r);
            if (r.height() > desireWidth) {
                tp.setTextSize(ts - 1);
                tp.getTextBounds(legend, 0, legend.length(), r);
                break;
            }
            ts++;
        }
    }

    /**
     * Tries sizes 200, 198, ... 4 and stops at the first whose StaticLayout at desireWidth is no
     * taller than desireHeight, then sets a size 2 below it. E.g. if 40 is the first that fits,
     * the paint gets 38. If none fits, the loop leaves i at 2 and the paint gets 0.
     */
    public static void fitLayoutTextSize(int desireWidth, int desireHeight, CharSequence text, TextPaint paint, Layout.Alignment align) {
        int i = 200;
        for (; i > 3; i -= 2) {
            paint.setTextSize(i);
            final StaticLayout layout = new StaticLayout(text, paint,
                    desireWidth, align, 1f, 0, false);
            if (layout.getHeight() <= desireHeight) {
                break;
            }
        }
        i -= 2;
        paint.setTextSize(i);
    }

    /**
     * The bitmap is RGB_565 only when the drawable reports itself opaque, and ARGB_8888 otherwise
     * to keep alpha. The drawable's bounds stay set to 0, 0, w, h afterwards.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(
                w,
                h,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 交点
     *
     * @param a 第一条直线 第一个点
     * @param b 第一条直线 第二个点
     * @param c 第二条直线 第一个点
     * @param d 第二条直线 第二个点
     * @return 直线 {a,b} 和 直线 {c,d} 的交点
     */
    public static Point lineIntersection(Point a, Point b, Point c, Point d) {
        Point p = new Point(0, 0);
        // numerator / denominator is the parameter along c to d where the line crosses line a-b,
        // taken from cross products of the direction vectors. E.g. a (0,0), b (2,2), c (0,2) and d
        // (2,0) give 4 / 8 = 0.5, so the point is (1,1). The int casts truncate toward zero.
        double numerator = (b.y - a.y) * (a.x - c.x) - (b.x - a.x) * (a.y - c.y);
        // For parallel lines the denominator is 0. The double division then yields infinity or
        // NaN, and the cast turns these into an extreme int or 0.
        double denominator = (b.y - a.y) * (d.x - c.x) - (b.x - a.x) * (d.y - c.y);

        double wxt = c.x + (d.x - c.x) * numerator / denominator;

        double wyt = c.y + (d.y - c.y) * numerator / denominator;
        p.x = (int) (wxt);
        p.y = (int) (wyt);

        return p;
    }

    /**
     * Rotates a about c by rotation degrees and returns a new point rounded to the nearest int. a
     * itself is first shifted by -c and left that way, so the caller's point is changed. If a
     * equals c, the centre object itself is returned.
     */
    public static Point rotatePoint(Point c, Point a, float rotation) {
        a.x -= c.x;
        a.y -= c.y;
        Point np = new Point();
        double r = Math.sqrt(a.x * a.x + a.y * a.y);
        double ar = 0;
        // The angle is rebuilt per quadrant from asin of one coordinate, giving 0 to 360 degrees
        // measured from +x toward +y. E.g. with c (0,0) and a (0,5), asin(5/5) gives 90 degrees.
        // Rotating by 90 makes 180, so the result is (-5, 0).
        if (a.x == 0 && a.y == 0) {
            return c;
        } else if (a.x >= 0 && a.y >= 0) {
            ar = Math.asin(a.y / r);
        } else if (a.x <= 0 && a.y >= 0) {
            ar = Math.asin(Math.abs(a.x) / r) + Math.PI / 2;
        } else if (a.x <= 0 && a.y <= 0) {
            ar = Math.asin(Math.abs(a.y) / r) + Math.PI;
        } else if (a.x >= 0 && a.y <= 0) {
            ar = Math.asin(a.x / r) + Math.PI * 3 / 2;
        }
        ar = toDegrees(ar);

        ar += rotation;
        double car = toRadians(ar);
        np.x = (int) Math.round(r * Math.cos(car));
        np.y = (int) Math.round(r * Math.sin(car));
        np.x += c.x;
        np.y += c.y;
        return np;
    }

    private static double toDegrees(double angrad) {
        return 180.0 * angrad / Math.PI;
    }

    private static double toRadians(double angdeg) {
        return Math.PI * angdeg / 180.0;
    }
}
