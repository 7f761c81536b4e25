/*
 * Shows four editor panels one after another in a single EditorHostActivity on one media file,
 * drives one action on each and prints what each reports, as a worked example of driving them from
 * a test. The SDK is initialised first, and the media is either the media property or a generated
 * blue PNG. Each panel is shown with host.show and then driven by clicks or direct calls, while
 * Wait.until pumps the main looper until background loads and downloads finish. The reports list
 * is shared by the listeners of panels two to four and cleared between them.
 */
package com.rd.veuisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.models.BlendParameters;
import com.alvaza.models.MediaObject;
import com.rd.veuisdk.fragment.DataSelectionFragment;
import com.rd.veuisdk.fragment.MediaTrimFragment;
import com.rd.veuisdk.fragment.MixedModeFragment;
import com.rd.veuisdk.fragment.WatermarkFragment;
import com.rd.veuisdk.model.CollageInfo;
import com.rd.veuisdk.model.ISortApi;
import com.rd.veuisdk.model.StyleInfo;
import com.rd.veuisdk.ui.extrangseekbar.TrimRangeSeekbarPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Example: an editor activity hosts the four panels in turn on one media file, drives one action
 * on each and prints what the panel reported.
 * <p>
 * mvn -B -q test -Dtest=FragmentsExample -Dsurefire.failIfNoSpecifiedTests=false -Dmedia=FILE
 * (without -Dmedia a 320x180 PNG is made).
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsExample {

    @Test
    public void run() throws Exception {
        EditorHostActivity host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        // as the app does at start (the licence stand-in refuses; previews and snapshots still work)
        AlvaZa.initialize(host, host.getCacheDir().getPath(), "appKey", null, "appSecret", false);
        String media = System.getProperty("media", "");
        if (media.isEmpty()) {
            File file = new File(host.getCacheDir(), "example.png");
            Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.BLUE);
            BitmapUtils.saveBitmapToFile(bmp, true, 100, file.getAbsolutePath());
            media = file.getAbsolutePath();
        }
        System.out.println("media: " + media);

        // 1. watermark: the picker returns the media, it is placed, aligned to the centre, confirmed
        TempVideoParams.getInstance().setWatermark(null);
        WatermarkFragment watermark = new WatermarkFragment();
        // The panel places the picked media into this 640x360 container.
        watermark.setContainer(host.container);
        host.show(watermark);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(media);
        // The panel started the picker for a result; answering it with an album_result list
        // holding the media reaches the panel through EditorHostActivity.onActivityResult.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        // Placing the media is asynchronous; one child in the container means it has been placed.
        Wait.until(() -> host.container.getChildCount() == 1);
        watermark.getView().findViewById(R.id.btn_center).performClick();
        watermark.getView().findViewById(R.id.ivSure).performClick();
        // Confirming stores the placement in TempVideoParams, read back here for its rect and
        // alpha.
        CollageInfo info = TempVideoParams.getInstance().getWatermark();
        System.out.println("watermark: handler " + host.calls + ", saved rect "
                + info.getMediaObject().getShowRectF().toShortString() + ", alpha " + info.getMediaObject().getAlpha());

        // 2. style list: loaded from a local file URL naming the media as the item's file, then downloaded
        File data = new File(host.getCacheDir(), "styles.json");
        FileOutputStream out = new FileOutputStream(data);
        out.write(("{\"code\":0,\"data\":[{\"id\":1,\"name\":\"media\",\"cover\":\"\",\"file\":\""
                + new File(media).toURI() + "\"}]}").getBytes("UTF-8"));
        out.close();
        final List<String> reports = new ArrayList<>();
        DataSelectionFragment styles = DataSelectionFragment.newInstance();
        // The ISortApi only supplies the id all; its setDataList ignores the list it is given.
        styles.setInit("example", data.toURI().toString(), new ISortApi() {
            @Override
            public String getId() {
                return "all";
            }

            @Override
            public void setDataList(List list) {
            }
        }, 0);
        styles.setListener(new DataSelectionFragment.OnSelectionListener() {
            @Override
            public void onItemClick(int position, Object object, ISortApi sortApi) {
                reports.add("onItemClick(" + position + ", " + ((StyleInfo) object).caption + ")");
            }

            @Override
            public void onData(int fragmentIndex, ArrayList list) {
                reports.add("onData(" + fragmentIndex + ", " + list.size() + " items)");
            }
        });
        host.show(styles);
        // Waits first for a listener report, then for the RecyclerView to bind at least one row
        // before clicking it.
        Wait.until(() -> !reports.isEmpty());
        RecyclerView list = styles.getView().findViewById(R.id.rv_data);
        Wait.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The row click reports onItemClick; onDown(0) starts the download of item 0, whose
        // isdownloaded flag is then polled.
        styles.onDown(0);
        StyleInfo item = (StyleInfo) styles.getCurrent(0);
        Wait.until(() -> item.isdownloaded);
        System.out.println("style list: " + reports + ", downloaded to " + item.mlocalpath);

        // 3. blend mode: "screen" chosen and confirmed
        reports.clear();
        MixedModeFragment blend = MixedModeFragment.newInstance();
        blend.setListener(new MixedModeFragment.OnMixedModeListener() {
            @Override
            public void onCancel(BlendParameters b) {
                reports.add("onCancel(" + b + ")");
            }

            @Override
            public void onChange(BlendParameters b) {
                reports.add("onChange(" + b.getClass().getSimpleName() + ")");
            }

            @Override
            public void onSure() {
                reports.add("onSure");
            }
        });
        host.show(blend);
        RecyclerView modes = blend.getView().findViewById(R.id.rv_data);
        // Waits until at least two rows are bound, since the row at index 1 is the one clicked.
        Wait.until(() -> modes.getChildCount() > 1);
        modes.getChildAt(1).performClick();
        blend.getView().findViewById(R.id.ivSure).performClick();
        System.out.println("blend mode: " + reports);

        // 4. trim: confirmed as it opens (the whole media)
        reports.clear();
        // The trim panel gets a MediaObject built directly from the media path.
        MediaTrimFragment trim = MediaTrimFragment.newInstance(new MediaObject(media));
        trim.setmListener(new MediaTrimFragment.OnTrimListener() {
            @Override
            public void onCancel() {
                reports.add("onCancel");
            }

            @Override
            public void onSure(float start, float end) {
                reports.add("onSure(" + start + ", " + end + ")");
            }

            @Override
            public void onPause() {
                reports.add("onPause");
            }

            @Override
            public void onSeek(int pos) {
                reports.add("onSeek(" + pos + ")");
            }
        });
        host.show(trim);
        TrimRangeSeekbarPlus bar = trim.getView().findViewById(R.id.m_extRangeSeekBar);
        // A positive upper bound on the range bar shows the media length has loaded, so confirming
        // now reports onSure over the whole range.
        Wait.until(() -> bar.getSelectedMaxValue() > 0);
        trim.getView().findViewById(R.id.ivSure).performClick();
        System.out.println("trim: " + reports);
    }
}
