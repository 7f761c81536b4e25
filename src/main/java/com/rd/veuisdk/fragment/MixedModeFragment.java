/*
 * Lets the user choose a blend mode from a horizontal list whose first entry is "none" and whose
 * other entries map one to one onto a parallel list of BlendParameters. Each tap reports the
 * choice at once through OnMixedModeListener.onChange, so the host can preview it, and the confirm
 * button calls onSure. The blend in effect on entry is kept in mOldBlend, so the list can
 * highlight it and the back key can hand it back. Leaving with a different pick first asks for
 * confirmation. getData fills the blend list in init before anything looks up a blend by position.
 */
package com.rd.veuisdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rd.veuisdk.R;
import com.rd.veuisdk.adapter.ImageTextAdapter;
import com.rd.veuisdk.listener.OnItemClickListener;
import com.rd.veuisdk.manager.WrapContentLinearLayoutManager;
import com.rd.veuisdk.model.CoverInfo;
import com.rd.veuisdk.utils.SysAlertDialog;
import com.alvaza.models.BlendParameters;

import java.util.ArrayList;

/**
 * 叠加模式
 */
public class MixedModeFragment extends BaseFragment {
    /**
     * Display entries for the adapter; index 0 is the "none" item, so entry i+1 corresponds to
     * index i of mBlendParameters.
     */
    private ArrayList<CoverInfo> mInfos = new ArrayList<>();
    private ImageTextAdapter mAdapter;
    private RecyclerView mRvData;
    private OnMixedModeListener mListener;
    /**
     * Blend in effect when the fragment opened; it is passed back in onCancel so the host can
     * revert to it.
     */
    private BlendParameters mOldBlend;
    /**
     * Blend currently picked in the list, where null means none.
     */
    private BlendParameters mNewBlend;
    private ArrayList<BlendParameters> mBlendParameters = new ArrayList<>();


    public static MixedModeFragment newInstance() {

        Bundle args = new Bundle();
        MixedModeFragment fragment = new MixedModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_mixed_mode, container, false);
        initView();
        init();
        return mRoot;
    }

    private void init() {
        mRvData.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mAdapter = new ImageTextAdapter();
        mRvData.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object item) {
                // Position 0 is "none", and any other position is shifted down by one to index the
                // blend list, e.g. position 3 selects Overlay at index 2. A position past the end
                // keeps the previous pick but still reports it.
                if (position <= 0) {
                    mNewBlend = null;
                } else {
                    if (position <= mBlendParameters.size()) {
                        mNewBlend = mBlendParameters.get(position - 1);
                    }
                }
                if (mListener != null) {
                    mListener.onChange(mNewBlend);
                }

            }
        });
        getData();

        // Highlights a blend given through setOldBlend before the view existed; matching uses
        // equals, so it depends on how BlendParameters defines equality.
        if (null != mOldBlend) {
            for (int i = 0; i < mBlendParameters.size(); i++) {
                BlendParameters item = mBlendParameters.get(i);
                if (item.equals(mOldBlend)) {
                    mAdapter.setChecked(i + 1);
                    mRvData.scrollToPosition(i + 1);
                    break;
                }
            }
        }
    }

    private void initView() {
        mRvData = $(R.id.rv_data);
        TextView tvTitle = $(R.id.tvBottomTitle);
        tvTitle.setText(getString(R.string.mixed_mode));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSure();
                }
            }
        });
    }

    /**
     * Works before or after the view exists: before, only the fields are stored and init does the
     * highlighting; after, the list is updated here. mNewBlend is reset too, so an untouched
     * selection does not count as a change.
     */
    public void setOldBlend(BlendParameters blend) {
        mOldBlend = blend;
        mNewBlend = blend;

        if (null != mRvData) {
            if (null != mOldBlend) {
                for (int i = 0; i < mBlendParameters.size(); i++) {
                    BlendParameters item = mBlendParameters.get(i);
                    if (item.equals(mOldBlend)) {
                        mAdapter.setChecked(i + 1);
                        mRvData.scrollToPosition(i + 1);
                        break;
                    }
                }

            } else {
                // A null entry blend highlights the "none" item.
                mAdapter.setChecked(0);
                mRvData.scrollToPosition(0);
            }


        }
    }

    /**
     * Builds the two parallel lists, whose order must match: the 11 display entries are the "none"
     * item followed by the 10 blends in the same order as mBlendParameters.
     */
    private void getData() {
        mInfos.clear();

        mInfos.add(new CoverInfo("res://drawable-xxhdpi/" + R.drawable.none, mContext.getString(R.string.none)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/叠化.jpg", mContext.getString(R.string.blend_screen)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/闪黑.jpg", mContext.getString(R.string.blend_darken)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/向上擦除.jpg", mContext.getString(R.string.blend_overlay)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/向下擦除.jpg", mContext.getString(R.string.blend_multiplay)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/向左擦除.jpg", mContext.getString(R.string.blend_lighten)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/向右擦除.jpg", mContext.getString(R.string.blend_hardlight)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/径向擦除.jpg", mContext.getString(R.string.blend_softlight)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/径向擦除.jpg", mContext.getString(R.string.blend_linearburn)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/径向擦除.jpg", mContext.getString(R.string.blend_colorburn)));
        mInfos.add(new CoverInfo("asset:///transition/基础/Icon/径向擦除.jpg", mContext.getString(R.string.blend_colordodge)));
        mAdapter.addCoverData(mInfos, 0);


        mBlendParameters.clear();
        mBlendParameters.add(new BlendParameters.Screen());
        mBlendParameters.add(new BlendParameters.Darken());
        mBlendParameters.add(new BlendParameters.Overlay());
        mBlendParameters.add(new BlendParameters.Multiply());
        mBlendParameters.add(new BlendParameters.Lighten());
        mBlendParameters.add(new BlendParameters.HardLight());
        mBlendParameters.add(new BlendParameters.SoftLight());
        mBlendParameters.add(new BlendParameters.LinearBurn());
        mBlendParameters.add(new BlendParameters.ColorBurn());
        mBlendParameters.add(new BlendParameters.ColorDodge());


    }

    @Override
    public int onBackPressed() {
        // A pick that differs from the entry blend shows the dialog and returns -1 without calling
        // super, so the fragment stays open until the dialog's confirm path reports onCancel. A
        // pick of none (null) goes straight to onCancel.
        if (mNewBlend != null && !mNewBlend.equals(mOldBlend)) {
            onShowAlert();
            return -1;
        } else {
            if (mListener != null) {
                mListener.onCancel(mOldBlend);
            }
        }

        return super.onBackPressed();
    }

    private void onShowAlert() {

        // The cancel button's handler is empty, which leaves the current pick in place; the
        // confirm button dismisses the dialog and reports onCancel with the entry blend so the
        // host can restore it.
        SysAlertDialog.createAlertDialog(mContext,
                mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {


                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (mListener != null) {
                            mListener.onCancel(mOldBlend);
                        }
                    }
                }, false, null).show();
    }

    public void setListener(OnMixedModeListener listener) {
        mListener = listener;
    }

    /**
     * onChange carries each pick (null for none) for preview, onSure confirms the current pick,
     * and onCancel carries the entry blend to revert to.
     */
    public interface OnMixedModeListener {
        void onCancel(BlendParameters blend);

        void onChange(BlendParameters blend);

        void onSure();
    }
}
