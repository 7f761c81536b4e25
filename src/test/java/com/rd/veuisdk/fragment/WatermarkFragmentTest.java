/*
 * Tests WatermarkFragment on an EditorHostActivity whose container holds the DragView for the
 * watermark and whose calls list records what the fragment asks of the host. The @Before step
 * clears the shared TempVideoParams watermark and shows the fragment. It then answers the picker
 * started for REQUESTCODE_FOR_REPLACE with a red 200x100 PNG and waits for the DragView. Each test
 * edits through buttons, seek bars and taps on the view's corner handles, then checks what sure,
 * back or delete leave in TempVideoParams. Touch points are the view's normalised rects scaled to
 * a 640x360 preview, and reopen shows a fresh fragment over the same container to read back what
 * was stored.
 */
package com.rd.veuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.rd.veuisdk.EditorHostActivity;
import com.rd.veuisdk.R;
import com.rd.veuisdk.SelectMediaActivity;
import com.rd.veuisdk.TempVideoParams;
import com.rd.veuisdk.Wait;
import com.rd.veuisdk.model.CollageInfo;
import com.rd.veuisdk.ui.DragView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WatermarkFragmentTest {
    private EditorHostActivity host;
    private WatermarkFragment fragment;

    @Before
    public void pickAndPlace() throws Exception {
        // TempVideoParams is a shared singleton, so a watermark left by an earlier test is cleared
        // before the fragment is shown.
        TempVideoParams.getInstance().setWatermark(null);
        host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        fragment = new WatermarkFragment();
        fragment.setContainer(host.container);
        host.show(fragment);

        // no watermark yet: the player is reloaded at the same time and the picker is started
        assertEquals("[reload(false), seekTo(1000)]", host.calls.toString());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SelectMediaActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result below is delivered for this same intent, so the fragment receives it with
        // this request code.
        assertEquals(WatermarkFragment.REQUESTCODE_FOR_REPLACE, started.requestCode);

        File image = new File(host.getCacheDir(), "logo.png");
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        BitmapUtils.saveBitmapToFile(bmp, true, 100, image.getAbsolutePath());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getAbsolutePath());
        // The picked path travels in the "album_result" string-list extra, with one entry here.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", picked));
        // The DragView appears in the container only after the picked image is loaded, hence the
        // wait.
        Wait.until(() -> host.container.getChildCount() == 1);
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }

    private DragView dragView() {
        return (DragView) host.container.getChildAt(0);
    }

    /**
     * A down and an up at one point 10 ms apart: a tap, used on buttons, handles and seek bars
     * alike.
     */
    private void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void reopen() {
        fragment = new WatermarkFragment();
        fragment.setContainer(host.container);
        host.show(fragment);
        // Drains posted main-looper work so the reopened DragView is in place before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the watermark by degrees with its bottom-right handle.
     */
    private void turn(double degrees) {
        DragView view = dragView();
        RectF src = view.getSrcRectF();
        // Distance in pixels from the image centre to its bottom-right corner. The normalised src
        // width and height are scaled by half of 640x360, so width * 320 is the half-width.
        double r = Math.hypot(src.width() * 320, src.height() * 180);
        // Direction of that corner from the centre, plus the view's current rotation.
        double a = Math.atan2(src.height() * 180, src.width() * 320) + Math.toRadians(view.getRotateAngle());
        // The down lands on the corner at angle a; after it, a grows by degrees, so the move and
        // the up land on the same radius turned by that much.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (src.centerX() * 640 + r * Math.cos(a)),
                    (float) (src.centerY() * 360 + r * Math.sin(a)), 0));
            a += action == MotionEvent.ACTION_DOWN ? Math.toRadians(degrees) : 0;
        }
    }

    private void drag(int seekBarId, float fraction) {
        SeekBar bar = fragment.getView().findViewById(seekBarId);
        // Touches the point that lies the given fraction of the way across the track between the
        // paddings, so 0.5 is the middle and 0.25 a quarter.
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction, bar.getHeight() / 2f);
    }

    @Test
    public void placeEditAndConfirm() {
        DragView view = dragView();
        // a new watermark starts centred
        RectF rect = view.getShowRectF();
        assertEquals(0.5f, rect.centerX(), 1e-4);
        assertEquals(0.5f, rect.centerY(), 1e-4);

        fragment.getView().findViewById(R.id.btn_left_top).performClick();
        rect = view.getShowRectF();
        assertEquals(0f, rect.left, 1e-4);
        assertEquals(0f, rect.top, 1e-4);
        fragment.getView().findViewById(R.id.btn_move_right).performClick();
        // One step of the move button shifts the rect by 0.01 of the preview width.
        assertEquals(0.01f, view.getShowRectF().left, 1e-4);

        // alpha bar dragged to the middle
        drag(R.id.sb_alpha, 0.5f);
        assertEquals(0.5f, view.getAlpha(), 0.02f);

        // mirror handle: top-right corner of the image
        RectF src = view.getSrcRectF();
        // Tapping the top-right corner of the drawn image hits the mirror handle; the top-left
        // corner is delete, as deleteThenBackAsksAndLeaves uses.
        touch(view, src.right * 640, src.top * 360);
        assertEquals(FlipType.FLIP_TYPE_HORIZONTAL, view.getFlipType());

        // size bar dragged to the middle, angle bar to a quarter
        drag(R.id.sb_size, 0.5f);
        // Half-way on the size bar is expected to give a scale near 1.6.
        assertEquals(1.6f, view.getDisf(), 0.05f);
        drag(R.id.sb_angle, 0.25f);
        // A quarter of the angle bar reads as about 90 degrees, so the bar covers 0 to 360.
        assertEquals(90, view.getRotateAngle(), 4);
        RectF placed = view.getSrcRectF();

        fragment.getView().findViewById(R.id.ivSure).performClick();
        CollageInfo info = TempVideoParams.getInstance().getWatermark();
        assertNotNull(info);
        MediaObject media = info.getMediaObject();
        // The stored rect must equal the view's src rect read just before confirming.
        assertEquals(placed, media.getShowRectF());
        assertEquals(0.5f, media.getAlpha(), 0.02f);
        assertEquals(FlipType.FLIP_TYPE_HORIZONTAL, media.getFlipType());
        assertEquals(270, media.getShowAngle(), 4); // the view angle negated, as 0..360
        assertEquals(1.6f, info.getDisf(), 0.05f);
        assertTrue(host.calls.contains("onSure"));
        // Confirming also removes the DragView from the container.
        assertEquals(0, host.container.getChildCount());
    }

    @Test
    public void editsOfAReopenedWatermarkStayOnTheCopy() {
        // Confirms the fresh watermark so that TempVideoParams holds it; the reopened fragment
        // then edits that stored watermark.
        fragment.getView().findViewById(R.id.ivSure).performClick();
        MediaObject stored = TempVideoParams.getInstance().getWatermark().getMediaObject();
        reopen();
        RectF src = dragView().getSrcRectF();
        touch(dragView(), src.right * 640, src.top * 360);
        assertEquals(FlipType.FLIP_TYPE_HORIZONTAL, dragView().getFlipType());
        fragment.onBackPressed();
        // The flip made on the reopened view must not reach the MediaObject stored before it, so
        // back leaves the stored one unflipped.
        assertEquals(FlipType.FLIP_TYPE_NONE, stored.getFlipType());
    }

    @Test
    public void angleBarShowsTheSameTurnAfterReopening() {
        SeekBar bar = fragment.getView().findViewById(R.id.sb_angle);
        turn(65.5);
        // 18 steps for a 65.5 degree turn fits 100 steps over 360 degrees: 65.5 / 3.6 = 18.2,
        // shown as 18.
        assertEquals(18, bar.getProgress());
        fragment.getView().findViewById(R.id.ivSure).performClick();
        reopen();
        bar = fragment.getView().findViewById(R.id.sb_angle);
        assertEquals(18, bar.getProgress());
        // A zero turn is a down, move and up at the same corner point, and the progress must not
        // drift.
        turn(0);
        assertEquals(18, bar.getProgress());
        turn(-130.5); // to -65
        fragment.getView().findViewById(R.id.ivSure).performClick();
        reopen();
        // After the turn to -65 is confirmed and the fragment reopened, the bar is expected to
        // read the same 18 as for the +65.5 turn.
        assertEquals(18, ((SeekBar) fragment.getView().findViewById(R.id.sb_angle)).getProgress());
    }

    @Test
    public void deleteThenBackAsksAndLeaves() {
        RectF src = dragView().getSrcRectF();
        // The top-left corner of the image is the delete handle, and the tap removes the DragView.
        touch(dragView(), src.left * 640, src.top * 360);
        assertEquals(0, host.container.getChildCount());

        // After a delete, onBackPressed returns -1 and opens a confirm dialog instead of leaving.
        assertEquals(-1, fragment.onBackPressed());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the dialog click, so onBack and the cleared
        // watermark can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.calls.contains("onBack"));
        assertNull(TempVideoParams.getInstance().getWatermark());
    }
}
