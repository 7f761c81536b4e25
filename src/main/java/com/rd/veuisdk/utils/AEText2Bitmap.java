/*
 * Renders text for an AE text layer. It makes a transparent bitmap of the layer's width and height
 * and picks a text size that lets every line fit in both height and width. The lines are then
 * drawn one under another as a block centred vertically in the box.
 */
package com.rd.veuisdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.rd.veuisdk.ae.model.AETextLayerInfo;

import java.io.File;

/**
 * Draws the text of an AE text layer into a transparent bitmap of the layer's box.
 */
public class AEText2Bitmap {

    /**
     * Lines ("\n") are stacked and centred in the box vertically and placed by the layer's
     * alignment; the layer's text size is reduced until every line fits.
     *
     * @param ttfPath font file; null, empty or missing gives the default font
     */
    public Bitmap fixAEText(AETextLayerInfo layerInfo, String text, String ttfPath) {
        int width = layerInfo.getWidth();
        int height = layerInfo.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(layerInfo.getTextColor());
        paint.setTextAlign(layerInfo.getAlign());
        // Only an existing regular file is loaded as the font; otherwise the paint keeps its
        // default typeface.
        if (!TextUtils.isEmpty(ttfPath) && new File(ttfPath).isFile()) {
            paint.setTypeface(Typeface.createFromFile(ttfPath));
        }
        // split drops trailing empty strings, so "a\n\n" counts as one line.
        String[] lines = text.split("\n");
        // Height cap: each line gets at most an equal share of the box height. A 100 px high box,
        // 4 lines and layer size 40 give size 25.
        float size = Math.min(layerInfo.getTextSize(), height / (float) lines.length);
        paint.setTextSize(size);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        // Width cap: the size is scaled so the widest line fits. A widest line of 300 in a 200 px
        // box turns size 25 into about 16.7.
        if (widest > width) {
            size = size * width / widest;
            paint.setTextSize(size);
        }
        // The x anchor follows the paint's alignment: the left edge, the right edge, or the
        // centre.
        float x = layerInfo.getAlign() == Paint.Align.LEFT ? 0
                : layerInfo.getAlign() == Paint.Align.RIGHT ? width : width / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // The block of lines is centred in the box, and subtracting the ascent, which is negative,
        // moves from the top of the first line to its baseline.
        float y = (height - lineHeight * lines.length) / 2f - fm.ascent;
        Canvas canvas = new Canvas(bitmap);
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }
}
