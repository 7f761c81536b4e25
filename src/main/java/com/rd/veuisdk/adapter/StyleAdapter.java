/*
 * Shows StyleInfo items and downloads each item's file on demand. addAll replaces both the items
 * and the checked position. onDown is given a row's state icon and progress bar, then starts a
 * worker thread that streams info.url into the cache and posts progress back through mHandler.
 * Positions with a running download are kept in mDownloading, so bind shows the bar instead of the
 * icon and repeat calls are ignored. When the download ends, the item is updated and redrawn on
 * the main thread.
 */
package com.rd.veuisdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rd.veuisdk.R;
import com.rd.veuisdk.listener.OnItemClickListener;
import com.rd.veuisdk.model.StyleInfo;
import com.rd.veuisdk.ui.CircleProgressBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Style items of one category: name, a download state icon and, while the item's file downloads,
 * a round progress bar. The checked item is shown selected.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.ViewHolder> {
    private static final String TAG = "StyleAdapter";
    private final Context mContext;
    private final boolean mShowTitle;
    private final boolean mDownloadable;
    private final ArrayList<StyleInfo> mList = new ArrayList<>();
    /**
     * Holds positions, not ids, with a running download. It is read and changed by onDown, by bind
     * and by the runnable posted to the main looper, never by the worker thread itself.
     */
    private final Set<Integer> mDownloading = new HashSet<>();
    /**
     * Bound to the main looper: the worker thread posts progress and completion through it, so
     * views and adapter notifications run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnItemClickListener mListener;
    private RecyclerView mListView;
    /**
     * -1 means nothing is checked; getChecked returns it unchanged.
     */
    private int mChecked = -1;

    /**
     * @param showTitle    show each item's name
     * @param downloadable show the download state of items whose file is not downloaded yet
     */
    public StyleAdapter(Context context, boolean showTitle, boolean downloadable) {
        mContext = context;
        mShowTitle = showTitle;
        mDownloadable = downloadable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The list showing this adapter: a clicked item is scrolled into view.
     */
    public void setListview(RecyclerView listView) {
        mListView = listView;
    }

    public void addAll(ArrayList<StyleInfo> list, int checked) {
        mList.clear();
        mList.addAll(list);
        mChecked = checked;
        notifyDataSetChanged();
    }

    /**
     * Downloads the file of the item at position into the cache, showing its progress on bar;
     * when done the item is marked downloaded and redrawn.
     */
    public void onDown(final int position, final ImageView state, final CircleProgressBarView bar) {
        final StyleInfo info = getItem(position);
        // Ignores unknown positions, items already downloaded, and a second call while the same
        // position is still downloading.
        if (info == null || info.isdownloaded || mDownloading.contains(position)) {
            return;
        }
        // Marked before the thread starts, so a rebind in between already shows the bar.
        mDownloading.add(position);
        state.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files go to <cacheDir>/style. The result of mkdirs is not checked; if the folder
                // is missing, opening the file fails and that is caught below.
                File dir = new File(mContext.getCacheDir(), "style");
                dir.mkdirs();
                // The name is pid, an underscore and the URL's last segment: pid 7 with .../a.zip
                // gives 7_a.zip, so items with the same file name do not overwrite each other.
                final File file = new File(dir, info.pid + "_" + new File(info.url).getName());
                boolean ok = false;
                try {
                    URLConnection conn = new URL(info.url).openConnection();
                    // -1 when the response gives no length; then no progress is posted and the bar
                    // stays at 0 until the download ends.
                    long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[4096];
                        long done = 0;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // For example, 2048 of 8192 bytes gives 25. Multiplying before
                                // dividing keeps integer precision, and the long arithmetic avoids
                                // overflow on large files.
                                final int progress = (int) (done * 100 / total);
                                // One runnable is posted per chunk read; each carries its own
                                // progress value.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bar.setProgress(progress);
                                    }
                                });
                            }
                        }
                        // Set once the whole stream has been copied; any exception on the way
                        // leaves ok false.
                        ok = true;
                    } finally {
                        // Both streams are closed whether or not copying succeeded.
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onDown: " + info.url + " " + e);
                }
                // A final copy of the outcome, so the posted Runnable can capture it.
                final boolean success = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on success and on failure alike, so a failed item can be tapped
                        // again and its state icon comes back.
                        mDownloading.remove(position);
                        if (success) {
                            // Changes the StyleInfo object itself, so every holder of that object
                            // sees it as downloaded, with its local path.
                            info.isdownloaded = true;
                            info.mlocalpath = file.getAbsolutePath();
                        }
                        // Rebinding hides the bar, because the position has left mDownloading, and
                        // after a success it also hides the state icon.
                        notifyItemChanged(position);
                    }
                });
            }
        }, TAG).start();
    }

    public void setCheckItem(int checked) {
        mChecked = checked;
        notifyDataSetChanged();
    }

    public int getChecked() {
        return mChecked;
    }

    /**
     * @return the position of the item with that id (StyleInfo.pid), or -1
     */
    public int getPosition(int id) {
        // A linear scan that returns the first item with a matching pid.
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).pid == id) {
                return i;
            }
        }
        return -1;
    }

    public StyleInfo getItem(int position) {
        // Positions out of range, including -1, give null instead of throwing.
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        StyleInfo info = mList.get(position);
        holder.mTvName.setText(info.caption);
        holder.mTvName.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        // The bar and the state icon are never shown together: the icon needs a downloadable
        // adapter, an item not yet downloaded, and no running download.
        boolean downloading = mDownloading.contains(position);
        holder.mPbar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.mState.setVisibility(mDownloadable && !info.isdownloaded && !downloading ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(position == mChecked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time; NO_POSITION (for example, right after notifyDataSetChanged)
                // drops the tap.
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) {
                    return;
                }
                // Select, scroll, then notify, so the listener already sees getChecked equal to p.
                setCheckItem(p);
                if (mListView != null) {
                    mListView.smoothScrollToPosition(p);
                }
                if (mListener != null) {
                    mListener.onItemClick(p, mList.get(p));
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvName;
        final ImageView mState;
        final CircleProgressBarView mPbar;

        ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_name);
            mState = itemView.findViewById(R.id.ttf_state);
            mPbar = itemView.findViewById(R.id.ttf_pbar);
        }
    }
}
