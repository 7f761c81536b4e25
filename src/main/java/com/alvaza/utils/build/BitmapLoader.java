/*
 * Decodes an image file into a BitmapEx that fits a TargetSize. Both loadBitmap overloads turn the
 * target into a bounding box with limitSize and pick a sample size with MiscUtils.getInSampleSize.
 * They then decode with BitmapExFactory, and retry through decodeSystem when that yields null. The
 * MediaObject overload goes further: it maps the object's clip into the decoded bitmap's pixels
 * and passes it with rotation and flip to transformBitmap. If the result still exceeds the box,
 * scaleBitmap resizes it. Whenever a step makes a new bitmap, it recycles the one it replaced.
 */
package com.alvaza.utils.build;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.base.model.TargetSize;
import com.alvaza.VirtualVideo;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.graphics.Matrix;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.MiscUtils;

class BitmapLoader {
    static BitmapEx loadBitmap(String path, TargetSize size) {
        //格式化 到 size.maxSize
        VirtualVideo.Size targetRe = new VirtualVideo.Size(0, 0);
        // limitSize always overwrites both fields of targetRe, so the zero values above never
        // reach getInSampleSize.
        limitSize(size, targetRe);
        BitmapExFactory.Options opt = new BitmapExFactory.Options();
        // This first decode only asks for bounds, and its outWidth and outHeight feed the sample
        // size below.
        opt.inJustDecodeBounds = true;
        BitmapExFactory.decodeFile(path, opt);

        int sampleSize = MiscUtils.getInSampleSize(opt.outWidth, opt.outHeight, targetRe.width, targetRe.height);

        opt.inSampleSize = sampleSize;
        // The flag is reset so the second decode of the same path uses the computed sample size
        // and returns pixels.
        opt.inJustDecodeBounds = false;

        BitmapEx preBitmapRef = BitmapExFactory.decodeFile(path, opt);
        // A null from the first decoder is retried with the platform decoder at the same sample
        // size, and null is returned only when both fail.
        if (preBitmapRef == null) {
            //sBitmap 有可能一下读不出来
            preBitmapRef = decodeSystem(path, sampleSize);

            if (preBitmapRef == null)
                return null;
        }
        return preBitmapRef;
    }

    static BitmapEx loadBitmap(MediaObject object, TargetSize size) {

        //格式化 到 size.maxSize
        VirtualVideo.Size targetRe = new VirtualVideo.Size(0, 0);
        limitSize(size, targetRe);

        // Unlike the path overload, the source size comes from the media object rather than a
        // bounds pass, so opt is used for a single decode.
        int h = object.getHeightInternal();
        int w = object.getWidthInternal();

        int sampleSize = MiscUtils.getInSampleSize(w, h, targetRe.width, targetRe.height);
        BitmapExFactory.Options opt = new BitmapExFactory.Options();
        opt.inSampleSize = sampleSize;
        opt.inJustDecodeBounds = false;
        BitmapEx preBitmapRef = BitmapExFactory.decodeFile(object.getMediaPath(), opt);
        if (preBitmapRef == null) {
            //sBitmap 有可能一下读不出来
            preBitmapRef = decodeSystem(object.getMediaPath(), sampleSize);

            if (preBitmapRef == null)
                return null;
        }
        Rect outRect = null;
        RectF cliper = object.getClipRectF();
        if (cliper != null && !cliper.isEmpty()) {
            // scaleFactor works out to the decoded width divided by the object's width, which maps
            // the clip from source pixels to sampled pixels. For example, w of 4000 decoded to
            // 1000 gives 0.25, so a clip left of 800 becomes 200.
            float scaleFactor = 1F / (w / (preBitmapRef.getWidth() + 0F));
            outRect = toScaledRect(cliper, scaleFactor);
        }
        BitmapEx retV = transformBitmap(size, preBitmapRef, object.getAngleInternal(), outRect,
                object.getFlipType());

        // transformBitmap may already have recycled preBitmapRef when it made a copy, so the
        // isRecycled check keeps it from being recycled twice. When nothing was copied,
        // preBitmapRef is itself the result and is kept.
        if (preBitmapRef != retV && !preBitmapRef.isRecycled()) {
            preBitmapRef.recycle();
        }
        // A result that fits the box on both axes is returned as is; otherwise scaleBitmap resizes
        // it.
        if (retV.getWidth() <= targetRe.width && retV.getHeight() <= targetRe.height) {
            return retV;
        } else {
            return scaleBitmap(retV, targetRe.width, targetRe.height);
        }
    }

    /**
     * Scales uniformly by the larger of the two axis ratios, so the result covers width by height
     * and one side may exceed it. For example, 2000x1000 into 1000x800 gives ratios 0.5 and 0.8,
     * picks 0.8, and yields 1600x800. The source is recycled only when createBitmap returned a
     * different object.
     */
    private static BitmapEx scaleBitmap(BitmapEx sampleBitmap, int width, int height) {
        int bw = sampleBitmap.getWidth();
        int bh = sampleBitmap.getHeight();

        if (bw == width && bh == height) {
            return sampleBitmap;
        }
        float scaleX = (float) ((width + 0.0) / bw);
        float scaleY = (float) ((height + 0.0) / bh);
        float scaleFactor = scaleX > scaleY ? scaleX : scaleY;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        BitmapEx retBitmap = BitmapEx.createBitmap(sampleBitmap, 0, 0, bw, bh, matrix, true);
        if (retBitmap != sampleBitmap) {
            sampleBitmap.recycle();
        }

        return retBitmap;
    }

    /**
     * Applies rotation and flip first, then crops either to clipRect or, when there is none, to
     * the aspect ratio of size. The flip scale is post-concatenated after the rotation, so the
     * mirror acts on the rotated image.
     */
    private static BitmapEx transformBitmap(TargetSize size, BitmapEx preBitmapRef, int rotationAngle, Rect clipRect,
                                            final FlipType flipType) {
        Matrix tm = null;
        BitmapEx bitmap = preBitmapRef;
        try

        {
            // With no rotation and neither flip type, the matrix pass is skipped and the input
            // bitmap is carried forward without a copy.
            if (rotationAngle != 0 || flipType == FlipType.FLIP_TYPE_VERTICAL
                    || flipType == FlipType.FLIP_TYPE_HORIZONTAL) {
                tm = new Matrix();
                tm.postRotate(rotationAngle);
                if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
                    tm.postScale(1, -1);
                } else if (flipType == FlipType.FLIP_TYPE_HORIZONTAL) {
                    tm.postScale(-1, 1);
                }
                // fix pic rotate
                bitmap = BitmapEx.createBitmap(preBitmapRef, 0, 0, preBitmapRef.getWidth(),
                        preBitmapRef.getHeight(), tm, true);
                if (bitmap != preBitmapRef) {
                    if (!preBitmapRef.isRecycled()) {
                        preBitmapRef.recycle();
                    }
                }
            }

            if (clipRect != null && !clipRect.isEmpty()) {
                // Negative clip origins clamp to 0, and width and height are limited to what lies
                // past the origin. For example, left 900 with width 300 on a 1000-wide bitmap
                // gives a crop width of 100.
                int sX = Math.max(0, clipRect.left);
                int sY = Math.max(0, clipRect.top);

                BitmapEx retVal = BitmapEx.createBitmap(bitmap, sX, sY,
                        Math.min(bitmap.getWidth() - sX, clipRect.width()),
                        Math.min(clipRect.height(), bitmap.getHeight() - sY));
                if (retVal != bitmap) {
                    bitmap.recycle();
                }
                // An explicit clip replaces the aspect-ratio crop, so the two are never both
                // applied.
                return retVal;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float rate = 1;
            if (size != null) {
                // rate is the target's width over its height, and an exact float match with the
                // bitmap's own ratio returns the bitmap uncropped. With size null, rate stays 1
                // for fitRect.
                rate = (size.getWidth()) / (0F + size.getHeight());
                if (rate == (0F + width) / height) {
                    return bitmap;
                }
            }

            Rect crop = new Rect();
            // crop is filled by MediaObject2.fitRect from the bitmap size and rate, then clamped
            // to the bitmap below.
            MediaObject2.fitRect(width, height, rate, crop);
            BitmapEx uncropped = bitmap;

            // The crop from fitRect is clamped to the bitmap the same way as an explicit clip.
            int sX = Math.max(0, crop.left);
            int sY = Math.max(0, crop.top);
            bitmap = BitmapEx.createBitmap(bitmap, sX, sY,
                    Math.min(width - sX, crop.width()),
                    Math.min(crop.height(), height - sY));
            if (uncropped != bitmap) {
                uncropped.recycle();
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            // The last bitmap made, which a later step has not recycled yet.
            return bitmap;
        }
    }

    /**
     * Scales the float clip about the origin and truncates each edge toward zero into an integer
     * Rect. A non-positive factor skips scaling and only truncates.
     */
    private static Rect toScaledRect(RectF rect, float scaleFactor) {
        if (scaleFactor > 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor, 0F, 0F);
            RectF cropRect = new RectF();
            matrix.mapRect(cropRect, rect);
            return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
        } else {
            return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }
    }

    /**
     * When maxSize is above 0, the longer side of srcSize becomes maxSize and the aspect ratio is
     * kept; otherwise srcSize is used directly. Then, if either side is over 1920, the box shrinks
     * so the side that overshoots more becomes 1920. For example, 1000x500 with maxSize 4000 gives
     * rate 2 and 4000x2000, then 1920x960.
     */
    private static void limitSize(TargetSize srcSize, VirtualVideo.Size target) {
        int width = srcSize.getWidth();
        int height = srcSize.getHeight();

        if (srcSize.maxSize > 0) {
            float rate = (width + 0F) / height;
            if (rate >= 1) {
                width = srcSize.maxSize;
                height = (int) (srcSize.maxSize / rate);
            } else {
                height = srcSize.maxSize;
                width = (int) (srcSize.maxSize * rate);
            }

        }

        if (width > 1920 || height > 1920) {
            //重新调整
            float rate = (width + 0F) / (0F + height);
            // For a square both quotients are equal, so the width branch is taken.
            if (width / 1920F >= height / 1920F) {
                width = 1920;
                height = (int) (width / rate);
            } else {
                height = 1920;
                width = (int) (height * rate);
            }
        }
        target.width = width;
        target.height = height;
    }

    /**
     * Decodes with the platform decoder, wraps the result through BitmapEx.createBitmap and then
     * recycles the platform bitmap. It returns null if decoding fails or the BitmapEx is null or
     * already recycled.
     */
    private static BitmapEx decodeSystem(String path, int sampleSize) {
        Bitmap bb = MiscUtils.sysDecodeImageFile(path, sampleSize);
        if (bb != null) {
            BitmapEx preBitmapRef = BitmapEx.createBitmap(bb);
            bb.recycle();

            if (preBitmapRef != null && !preBitmapRef.isRecycled()) {
                return preBitmapRef;
            }
        }
        return null;
    }
}
