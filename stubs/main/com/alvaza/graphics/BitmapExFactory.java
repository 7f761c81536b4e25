/*
 * Stand-in for the native renderer's image decoder (com.alvaza.graphics.BitmapExFactory). Here it
 * decodes with android.graphics.BitmapFactory.
 */
package com.alvaza.graphics;

import android.graphics.BitmapFactory;

public class BitmapExFactory {

    public static BitmapEx decodeFile(String path) {
        return decodeFile(path, null);
    }

    /**
     * With inJustDecodeBounds only the out sizes are filled and null is returned.
     */
    public static BitmapEx decodeFile(String path, Options opts) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        if (opts != null) {
            o.inJustDecodeBounds = opts.inJustDecodeBounds;
            o.inSampleSize = opts.inSampleSize;
        }
        BitmapEx result = BitmapEx.createBitmap(BitmapFactory.decodeFile(path, o));
        if (opts != null) {
            opts.outWidth = o.outWidth;
            opts.outHeight = o.outHeight;
        }
        return result;
    }

    public static class Options {
        public boolean inJustDecodeBounds;
        public int inSampleSize;
        public int outWidth;
        public int outHeight;
    }
}
