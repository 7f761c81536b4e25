/*
 * Checks MediaTrimFragment with a still image whose time range is preset to 0.5 to 2.5 s. The
 * range bar must show that selection in milliseconds, and the start and duration labels must show
 * it in mm:ss.t form. A drag of the right handle must pause and seek the preview through
 * OnTrimListener, and the sure and cancel buttons must report in turn. Every listener call goes
 * into one list, so the assertions read it by index and depend on the exact order of calls.
 */
package com.rd.veuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.models.MediaObject;
import com.rd.veuisdk.EditorHostActivity;
import com.rd.veuisdk.R;
import com.rd.veuisdk.Wait;
import com.rd.veuisdk.ui.extrangseekbar.TrimRangeSeekbarPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTrimFragmentTest {

    @Test
    public void rangeBarSeeksAndConfirmReportsSeconds() throws Exception {
        EditorHostActivity host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        File image = new File(host.getCacheDir(), "still.png");
        // A blank 64x36 PNG in the cache dir gives the MediaObject a real file to open.
        BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), true, 100, image.getAbsolutePath());
        // a still image lasts 3 s; trimmed to 0.5..2.5 s
        MediaObject media = new MediaObject(image.getAbsolutePath());
        media.setTimeRange(0.5f, 2.5f);

        final List<String> calls = new ArrayList<>();
        MediaTrimFragment fragment = MediaTrimFragment.newInstance(media);
        fragment.setmListener(new MediaTrimFragment.OnTrimListener() {
            @Override
            public void onCancel() {
                calls.add("onCancel");
            }

            @Override
            public void onSure(float start, float end) {
                calls.add("onSure(" + start + "," + end + ")");
            }

            @Override
            public void onPause() {
                calls.add("onPause");
            }

            @Override
            public void onSeek(int pos) {
                calls.add("onSeek(" + pos + ")");
            }
        });
        host.show(fragment);
        TrimRangeSeekbarPlus bar = fragment.getView().findViewById(R.id.m_extRangeSeekBar);
        // The bar is filled asynchronously; once its max reads 2500 (2.5 s in ms), the min is
        // checked against 500.
        Wait.until(() -> bar.getSelectedMaxValue() == 2500);
        assertEquals(500, bar.getSelectedMinValue());
        assertEquals("00:00.5", ((TextView) fragment.getView().findViewById(R.id.tv_start)).getText().toString());
        // The duration label is end minus start: 2.5 - 0.5 = 2.0 s.
        assertEquals("00:02.0", ((TextView) fragment.getView().findViewById(R.id.tv_duration)).getText().toString());

        // drag the right handle from 2.5 s to 1.5 s of the 3 s bar
        float handle = 16 * host.getResources().getDisplayMetrics().density;
        // Track width left between two handle widths; a time t in ms maps to x = handle + range *
        // t / 3000. The handle is taken as 16 dp, converted to pixels with the display density.
        float range = bar.getWidth() - 2 * handle;
        // Touch-down on the right handle at 2500 ms: the handle's left edge at handle + range *
        // 2500 / 3000, plus half a handle to hit its middle.
        float from = handle + range * 2500 / 3000f + handle / 2;
        // Target x for 1500 ms, without the half-handle offset; the assertions below allow for a
        // few ms lost to pixel rounding.
        float to = handle + range * 1500 / 3000f;
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down, move and up with rising event times, so the bar sees one complete drag gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
        assertEquals(1500, bar.getSelectedMaxValue(), 20);
        assertEquals("onPause", calls.get(0));
        // The seek during the move may land at 15xx or 149x ms, depending on pixel rounding.
        assertTrue(calls.get(1), calls.get(1).startsWith("onSeek(15") || calls.get(1).startsWith("onSeek(149"));
        // on release the preview goes to the start of the range
        assertEquals("onSeek(500)", calls.get(2));

        fragment.getView().findViewById(R.id.ivSure).performClick();
        String sure = calls.get(3);
        // onSure reports seconds: the unchanged 0.5 start, and the new end at or just under 1.5
        // because of rounding.
        assertTrue(sure, sure.startsWith("onSure(0.5,1.5") || sure.startsWith("onSure(0.5,1.4"));
        fragment.getView().findViewById(R.id.ivCancel).performClick();
        assertEquals("onCancel", calls.get(4));
    }
}
