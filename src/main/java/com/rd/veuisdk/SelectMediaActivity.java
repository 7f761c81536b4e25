/*
 * Lets the user pick one media file path for a calling Activity. replaceMedia packs the media type
 * and the replace flag into the Intent. onCreate reads them back, sets the title, queries
 * MediaStore into mPaths, and shows those raw paths in a ListView. Tapping a row returns RESULT_OK
 * with that path and finishes; leaving with Back keeps the Activity's default RESULT_CANCELED.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The media picker: lists the device's media files (MediaStore) and returns the one chosen, as
 * the one-entry ArrayList&lt;String&gt; extra {@link #ALBUM_RESULT}.
 */
public class SelectMediaActivity extends Activity {
    public static final String ALBUM_RESULT = "album_result";
    /**
     * Media type to list: videos, images, or both (any other value).
     */
    public static final int TYPE_VIDEO = 1, TYPE_IMAGE = 2;
    /**
     * Intent keys shared by replaceMedia and onCreate; both sides must use the same strings.
     */
    private static final String EXTRA_TYPE = "media_type";
    private static final String EXTRA_REPLACE = "replace";
    /**
     * Every path shown: all videos first (newest first), then all images. The adapter shows this
     * list as is, and the click handler reads it by position.
     */
    private final ArrayList<String> mPaths = new ArrayList<>();

    /**
     * Starts the picker for a result; context must be an Activity, which gets the result.
     *
     * @param type    {@link #TYPE_VIDEO}, {@link #TYPE_IMAGE}, or any other value for both
     * @param replace the media chosen replaces one (title "replace") rather than adds one
     */
    public static void replaceMedia(Context context, int type, boolean replace, int requestCode) {
        Intent intent = new Intent(context, SelectMediaActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_REPLACE, replace);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_media);
        // A missing extra reads as 0, which matches neither constant, so both videos and images
        // are listed.
        int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        setTitle(getIntent().getBooleanExtra(EXTRA_REPLACE, false) ? R.string.replace_media : R.string.select_media);
        // Each check passes for every type except the other constant. With TYPE_VIDEO only videos
        // are queried; with 0 both are. The order of the two queries sets the list order.
        if (type != TYPE_IMAGE) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        if (type != TYPE_VIDEO) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        ListView listView = findViewById(R.id.lv_media);
        listView.setEmptyView(findViewById(R.id.tv_empty));
        // The adapter wraps mPaths itself, which is already filled at this point, so no notify
        // call is needed.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPaths));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The path is wrapped in a one-entry list because callers read ALBUM_RESULT as a
                // string ArrayList.
                ArrayList<String> result = new ArrayList<>();
                result.add(mPaths.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(ALBUM_RESULT, result));
                finish();
            }
        });
    }

    private void query(Uri uri) {
        // Only the DATA column is projected, with no selection, so every row of that table is
        // returned, newest DATE_ADDED first.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // query may return null; then this table adds nothing and the list can end up empty, which
        // shows tv_empty.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column 0 is DATA, the only projected column.
                mPaths.add(cursor.getString(0));
            }
        } finally {
            // Runs even if reading a row throws, so the cursor is always closed.
            cursor.close();
        }
    }
}
