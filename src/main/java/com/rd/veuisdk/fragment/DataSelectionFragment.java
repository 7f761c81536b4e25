/*
 * Shows one category's style items in a horizontal list. setInit must run before the view is
 * created, because init hands its type, data URL and category to SortModel and requests the items
 * by the category id. The model's onData callback replaces mDataList and posts MSG_DATA. The
 * handler then casts each entry to StyleInfo, fills the adapter and reports the list to the
 * listener. Item clicks are passed on with the category, and the remaining methods move the
 * adapter's checked item and scroll to it.
 */
package com.rd.veuisdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rd.veuisdk.R;
import com.rd.veuisdk.adapter.StyleAdapter;
import com.rd.veuisdk.listener.OnItemClickListener;
import com.rd.veuisdk.manager.WrapContentLinearLayoutManager;
import com.rd.veuisdk.model.ISortApi;
import com.rd.veuisdk.model.StyleInfo;
import com.rd.veuisdk.mvp.model.SortModel;
import com.rd.veuisdk.utils.SysAlertDialog;
import com.rd.veuisdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据选择
 */
public class DataSelectionFragment extends BaseFragment {
    private RecyclerView mRvData;
    private StyleAdapter mSubtitleDataAdapter;
    private ISortApi mISortApi;
    private SortModel mSortModel;
    private String mDataUrl;
    private String mType;
    private OnSelectionListener mListener;
    /**
     * Index sent back in onData so a listener shared by several fragments can tell whose data
     * arrived.
     */
    private int mCurrentFragment = 0;
    /**
     * Raw list shared by the model callback and the handler; the handler assumes every entry is a
     * StyleInfo.
     */
    private ArrayList mDataList = new ArrayList<>();

    public static DataSelectionFragment newInstance() {
        return new DataSelectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_data_selection, container, false);
        init();
        return mRoot;

    }

    private void init() {
        mRvData = $(R.id.rv_data);
        // The URL and type are read here, once, so a later setInit does not reach this model.
        mSortModel = new SortModel(new SortModel.SortAndDataCallBack() {

            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onSort(ArrayList<ISortApi> list) {
            }

            @Override
            public void onFailed() {
                SysAlertDialog.cancelLoadingDialog();
            }

            @Override
            public void onData(List list, String id) {
                SysAlertDialog.cancelLoadingDialog();
                // Cleared even when the result is null or empty, so the handler then adds nothing
                // and the listener receives an empty list.
                mDataList.clear();
                if (list != null && list.size() > 0) {
                    mISortApi.setDataList(list);
                    mDataList.addAll(list);
                }
                // Removing any pending message first keeps at most one MSG_DATA queued, so results
                // arriving close together are handled once, with the latest list.
                mHandler.removeMessages(MSG_DATA);
                mHandler.sendEmptyMessage(MSG_DATA);

            }
        }, null, mDataUrl, mType);
        mRvData.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mSubtitleDataAdapter = new StyleAdapter(mContext, true, true);
        mSubtitleDataAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int position, Object object) {
                if (mListener != null)
                    mListener.onItemClick(position, object, mISortApi);
            }
        });
        mSubtitleDataAdapter.setListview(mRvData);
        mRvData.setAdapter(mSubtitleDataAdapter);
        // Needs mISortApi from setInit, since its id selects which items are requested.
        mSortModel.getSubtitle(mISortApi.getId());
    }


    private int MSG_DATA = 20;
    /**
     * A Handler built this way uses the looper of the thread that constructs the fragment, so the
     * adapter update runs there rather than in the model callback.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DATA) {
                if (mSubtitleDataAdapter != null) {
                    ArrayList<StyleInfo> tmpStyleInfoList = new ArrayList<>();
                    for (int i = 0; i < mDataList.size(); i++) {
                        tmpStyleInfoList.add((StyleInfo) mDataList.get(i));
                    }
                    mSubtitleDataAdapter.addAll(tmpStyleInfoList, -1);
                }
                if (mListener != null) {
                    mListener.onData(mCurrentFragment, mDataList);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        }
    });

    public void onDown(int position) {
        // The item's view is found through the list's view holder for that layout position, which
        // is found also between a notifyDataSetChanged and the next layout; none when not shown.
        RecyclerView.ViewHolder holder = mRvData.findViewHolderForLayoutPosition(position);
        // The holder is null for positions not currently laid out, in which case the
        // download-state views are not updated.
        View itemView = holder != null ? holder.itemView : null;
        if (itemView != null) {
            mSubtitleDataAdapter.onDown(position,
                    Utils.$(itemView, R.id.ttf_state),
                    Utils.$(itemView, R.id.ttf_pbar));
        }
    }

    /**
     * @param type          special subtitle
     * @param dataUrl       DataUrl
     * @param sortApi       ISortApi
     * @param currentFragment 下标
     */
    public void setInit(String type, String dataUrl, ISortApi sortApi, int currentFragment) {
        this.mType = type;
        this.mDataUrl = dataUrl;
        this.mISortApi = sortApi;
        this.mCurrentFragment = currentFragment;
    }


    public void setCheckItem(String id, int checkedItem) {
        if (null != mSubtitleDataAdapter) {
            // The checked item is kept only when the id matches this fragment's category. For
            // example, an id of another category sets -1 here, and the list then scrolls to
            // whatever the adapter reports as checked.
            mSubtitleDataAdapter.setCheckItem(id != null && id.equals(mISortApi.getId()) ? checkedItem : -1);
            scrollToPosition(mSubtitleDataAdapter.getChecked());
        }
    }

    public void setCheckItem(int position) {
        // The given position is first mapped through the adapter's getPosition. Unlike the
        // overload above, this one has no adapter null check, so it must only be called after
        // onCreateView.
        mSubtitleDataAdapter.setCheckItem(mSubtitleDataAdapter.getPosition(position));
        scrollToPosition(mSubtitleDataAdapter.getChecked());
    }

    public void scrollToPositionLast() {
        // Uses the size of the data list, which holds the same entries that the last MSG_DATA gave
        // the adapter.
        scrollToPosition(mDataList.size() - 1);
    }

    public void scrollToPosition(int position) {
        mRvData.scrollToPosition(position);
    }

    /**
     * Besides returning the item, this also makes it the checked one and scrolls to it.
     */
    public Object getCurrent(int current) {
        mSubtitleDataAdapter.setCheckItem(current);
        scrollToPosition(current);
        return mSubtitleDataAdapter.getItem(current);
    }

    public int getPosition(int checked) {
        return mSubtitleDataAdapter.getPosition(checked);
    }

    public void setListener(OnSelectionListener listener) {
        this.mListener = listener;
    }

    public interface OnSelectionListener {
        void onItemClick(int position, Object object, ISortApi sortApi);

        /**
         * 请求网络数据完成回调方法
         */
        void onData(int fragmentIndex, ArrayList list);
    }
}
