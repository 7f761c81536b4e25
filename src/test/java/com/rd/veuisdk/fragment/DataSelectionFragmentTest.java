/*
 * Drives DataSelectionFragment inside a Robolectric EditorHostActivity, with its list served
 * either by a local MockWebServer or by a JSON file in the cache dir. The first test queues two
 * responses in order: the style list, then a 64 KiB body that both items' file URLs point to. It
 * checks that the list request, the onData report, item clicks and a download all go through the
 * listener and the row views. The second test checks that the download ring appears on the row of
 * the given adapter position after scrolling. Both tests use Wait.until because loading and
 * downloading finish asynchronously.
 */
package com.rd.veuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rd.veuisdk.EditorHostActivity;
import com.rd.veuisdk.R;
import com.rd.veuisdk.Wait;
import com.rd.veuisdk.model.ISortApi;
import com.rd.veuisdk.model.StyleInfo;
import com.rd.veuisdk.ui.CircleProgressBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DataSelectionFragmentTest {
    /**
     * ISortApi whose id "fonts" is expected back in the POST body as category=fonts and, as the
     * same object, in onItemClick; setDataList ignores its list.
     */
    private final ISortApi sort = new ISortApi() {
        @Override
        public String getId() {
            return "fonts";
        }

        @Override
        public void setDataList(List list) {
        }
    };

    @Test
    public void listLoadsFromUrlClickReportsAndDownloadShows() throws Exception {
        MockWebServer server = new MockWebServer();
        // Binds to loopback on port 0 so the OS picks a free port; the URLs below are read from
        // the server after start, so they carry that port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String file = server.url("/files/bold.ttf").toString();
        // MockWebServer answers in enqueue order. The first request, the list, gets this JSON. The
        // second, the download of either item (both point at the same file URL), gets 64 KiB of
        // zero bytes.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":["
                + "{\"id\":7,\"name\":\"Bold\",\"cover\":\"\",\"file\":\"" + file + "\"},"
                + "{\"id\":8,\"name\":\"Thin\",\"cover\":\"\",\"file\":\"" + file + "\"}]}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])));

        final List<String> reports = new ArrayList<>();
        // Array slots let the anonymous listener write results: [0] is the clicked object and [1]
        // is the ISortApi passed back.
        final Object[] clicked = new Object[2];
        EditorHostActivity host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        DataSelectionFragment fragment = DataSelectionFragment.newInstance();
        // The last argument, 3, is the fragment index expected back in onData, so two items are
        // reported as "3:2".
        fragment.setInit("text", server.url("/data").toString(), sort, 3);
        fragment.setListener(new DataSelectionFragment.OnSelectionListener() {
            @Override
            public void onItemClick(int position, Object object, ISortApi sortApi) {
                clicked[0] = object;
                clicked[1] = sortApi;
            }

            @Override
            public void onData(int fragmentIndex, ArrayList list) {
                reports.add(fragmentIndex + ":" + list.size());
            }
        });
        host.show(fragment);

        // onData arrives asynchronously; once it has, the list request is already recorded and
        // takeRequest returns it.
        Wait.until(() -> !reports.isEmpty());
        assertEquals("[3:2]", reports.toString());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The form-encoded body carries the type given to setInit and the category from
        // sort.getId().
        assertEquals("type=text&category=fonts", request.getBody().readUtf8());
        RecyclerView list = fragment.getView().findViewById(R.id.rv_data);
        Wait.until(() -> list.getChildCount() == 2);
        assertEquals("Thin", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // Clicking the second row should hand its StyleInfo (caption "Thin", the second JSON item)
        // and the very same sort object to onItemClick.
        list.getChildAt(1).performClick();
        assertEquals("Thin", ((StyleInfo) clicked[0]).caption);
        assertSame(sort, clicked[1]);

        // Starting the download of position 0 should swap the row's state view for the progress
        // ring at once, before any bytes arrive; the download uses the second queued response.
        fragment.onDown(0);
        View item = list.getChildAt(0);
        CircleProgressBarView bar = item.findViewById(R.id.ttf_pbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.ttf_state).getVisibility());
        StyleInfo first = (StyleInfo) fragment.getCurrent(0);
        Wait.until(() -> first.isdownloaded);
        assertEquals(100, bar.getProgress());
        // The saved file must hold exactly the 64 * 1024 bytes served, and the ring must have
        // reached 100.
        assertEquals(64 * 1024, new File(first.mlocalpath).length());
        server.shutdown();
    }

    @Test
    public void downloadRingShowsOnTheItemAtThatPosition() throws Exception {
        EditorHostActivity host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        File font = new File(host.getCacheDir(), "f.ttf");
        Files.write(font.toPath(), new byte[16]);
        StringBuilder items = new StringBuilder("{\"code\":0,\"data\":[");
        for (int i = 0; i < 20; i++) {
            items.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"S").append(i)
                    .append("\",\"cover\":\"\",\"file\":\"").append(font.toURI()).append("\"}");
        }
        File data = new File(host.getCacheDir(), "styles.json");
        Files.write(data.toPath(), (items + "]}").getBytes());
        DataSelectionFragment fragment = DataSelectionFragment.newInstance();
        // Fragment index 0, and no listener is set in this test.
        fragment.setInit("text", data.toURI().toString(), sort, 0);
        host.show(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.rv_data);
        Wait.until(() -> list.getChildCount() > 0);
        // items 11..14 shown
        list.scrollToPosition(14);
        // Waits until position 14 is laid out, so that position 11 is among the bound rows that
        // onDown has to find.
        Wait.until(() -> list.findViewHolderForLayoutPosition(14) != null);

        fragment.onDown(11);
        // The row is looked up by layout position rather than getChildAt(11), because only the
        // rows on screen exist as children of the RecyclerView.
        View item = list.findViewHolderForLayoutPosition(11).itemView;
        assertEquals(View.VISIBLE, item.findViewById(R.id.ttf_pbar).getVisibility());
    }
}
