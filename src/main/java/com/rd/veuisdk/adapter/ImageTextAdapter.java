/*
 * A RecyclerView adapter for CoverInfo items, each shown as a decoded bitmap plus a name.
 * addCoverData replaces both the items and the checked position. A tap moves the check through
 * setChecked, then reports the fresh position and item to the listener. Bitmaps are decoded
 * synchronously during bind, with no cache: from a resource id, from an asset, or else from a file
 * path.
 */
package com.rd.veuisdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rd.veuisdk.R;
import com.rd.veuisdk.listener.OnItemClickListener;
import com.rd.veuisdk.model.CoverInfo;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Items with a picture and a name; the checked one is shown selected. Pictures are
 * "res://<any>/<resource id>" or "asset:///<path in assets>".
 */
public class ImageTextAdapter extends RecyclerView.Adapter<ImageTextAdapter.ViewHolder> {
    private static final String TAG = "ImageTextAdapter";
    /**
     * The adapter's own list: addCoverData copies the caller's items in, so later changes to the
     * caller's list do not show here.
     */
    private final ArrayList<CoverInfo> mList = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * -1 means nothing is checked, because no adapter position equals it.
     */
    private int mChecked = -1;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setChecked(int checked) {
        mChecked = checked;
        // Redraws every row, because both the old and the new checked row change how they look.
        notifyDataSetChanged();
    }

    public void addCoverData(ArrayList<CoverInfo> list, int checked) {
        mList.clear();
        mList.addAll(list);
        mChecked = checked;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CoverInfo info = mList.get(position);
        holder.mTvName.setText(info.getName());
        // Decoding runs on the main thread on every bind. A failed load yields null, which clears
        // the ImageView.
        holder.mIvCover.setImageBitmap(load(holder.itemView.getContext(), info.getPath()));
        holder.itemView.setSelected(position == mChecked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind time. Right after
                // notifyDataSetChanged, before the next layout, it is NO_POSITION, and the tap is
                // dropped.
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) {
                    return;
                }
                // The check is moved before the listener runs, so the listener already sees the
                // new selection.
                setChecked(p);
                if (mListener != null) {
                    mListener.onItemClick(p, mList.get(p));
                }
            }
        });
    }

    private static Bitmap load(Context context, String path) {
        try {
            if (path.startsWith("res://")) {
                int id = Integer.parseInt(Uri.parse(path).getLastPathSegment());
                return BitmapFactory.decodeResource(context.getResources(), id);
            } else if (path.startsWith("asset:///")) {
                InputStream in = context.getAssets().open(path.substring("asset:///".length()));
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            // Anything else is treated as a file path; decodeFile returns null for a missing or
            // undecodable file instead of throwing.
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            // Every failure is logged and yields no bitmap, including a null path, which throws on
            // startsWith.
            Log.e(TAG, "load: " + path + " " + e);
            return null;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIvCover;
        final TextView mTvName;

        ViewHolder(View itemView) {
            super(itemView);
            mIvCover = itemView.findViewById(R.id.iv_cover);
            mTvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
