/*
 * Shows a trim screen for one MediaObject passed in through the fragment arguments, where the user
 * picks a start and end with a range seek bar laid over a thumbnail strip. onAttach reads the
 * object, and onCreateView binds the views and then runs init, which seeds the trim times, the
 * duration and the seek bar listener. The seek bar values and the thumbnails are set in posted
 * runnables, so they run after layout. Dragging pauses and seeks playback through OnTrimListener,
 * and the host feeds the playback position back through setProgress; confirming converts the
 * selected range with Utils.ms2s and hands it to onSure.
 */
package com.rd.veuisdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.veuisdk.R;
import com.rd.veuisdk.ui.VideoThumbNailAlterView;
import com.rd.veuisdk.ui.extrangseekbar.RangSeekBarBase;
import com.rd.veuisdk.ui.extrangseekbar.TrimRangeSeekbarPlus;
import com.rd.veuisdk.utils.DateTimeUtils;
import com.rd.veuisdk.utils.Utils;
import com.alvaza.VirtualVideo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;

/**
 * 对单个素材进行裁剪
 */
public class MediaTrimFragment extends BaseFragment {


    /**
     * Bundle key under which newInstance stores the parcelable MediaObject and onAttach reads it
     * back.
     */
    private static final String OBJECT = "object";
    private OnTrimListener mListener;
    private MediaObject mObject;

    /**
     * Length of the seek bar range, computed in init as intrinsic duration divided by speed and
     * then converted with Utils.s2ms; e.g. an intrinsic duration of 10 at speed 2 gives 5 before
     * conversion.
     */
    private int mDuration = 0;

    /**
     * Trim bounds in the MediaObject's own units, seeded from the object and overwritten from the
     * seek bar only when the user confirms.
     */
    private float mTrimStart = 0, mTrimEnd = 0;

    private TextView mTvTrimStart;

    private TextView mTvTrimEnd;
    private TextView mTvTrimDuration;
    private VideoThumbNailAlterView mThumbNailView;
    private TrimRangeSeekbarPlus mRangeSeekBar;

    /**
     * The object goes into the arguments Bundle, so it is read back in onAttach rather than being
     * held in a field set by the caller.
     */
    public static MediaTrimFragment newInstance(MediaObject object) {

        Bundle args = new Bundle();
        MediaTrimFragment fragment = new MediaTrimFragment();
        args.putParcelable(OBJECT, object);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arg = getArguments();
        if (arg != null) {
            // If the arguments lack the object, mObject stays null and init closes the fragment.
            mObject = arg.getParcelable(OBJECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_media_trim, container, false);
        initView();
        init();
        return mRoot;
    }

    private void initView() {
        TextView tvTitle = $(R.id.tvBottomTitle);
        tvTitle.setText(getString(R.string.preview_trim));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {

                    // The range is read from the seek bar at confirm time, because the drag
                    // callbacks only update the labels and never write mTrimStart or mTrimEnd.
                    mTrimStart = Utils.ms2s(mRangeSeekBar.getSelectedMinValue());
                    mTrimEnd = Utils.ms2s(mRangeSeekBar.getSelectedMaxValue());


                    mListener.onSure(mTrimStart, mTrimEnd);
                }

            }
        });
        mTvTrimStart = $(R.id.tv_start);
        mTvTrimEnd = $(R.id.tv_end);
        mTvTrimDuration = $(R.id.tv_duration);
        mThumbNailView = $(R.id.split_videoview);
        mRangeSeekBar = $(R.id.m_extRangeSeekBar);

    }

    private void init() {
        // With no media object there is nothing to trim, so the fragment closes through
        // onBackPressed, which also reports onCancel to the listener.
        if (null == mObject) {
            onBackPressed();
            return;
        }

        mTrimStart = mObject.getTrimStart();
        mTrimEnd = mObject.getTrimEnd();
        // Posted so the thumbnail view has been laid out and has a size before its video is
        // attached.
        mThumbNailView.post(new Runnable() {
            @Override
            public void run() {
                setTNV(mObject);
            }
        });

        // The labels are filled right away from the stored trim times, before the seek bar is
        // configured in its posted runnable.
        onShowTrimTime(Utils.s2ms(mTrimStart), Utils.s2ms(mTrimEnd));
        mDuration = Utils.s2ms(mObject.getIntrinsicDuration() / mObject.getSpeed());

        mRangeSeekBar.setHorizontalFadingEdgeEnabled(false);
        mRangeSeekBar.setMoveMode(true);
        mRangeSeekBar.setOnRangSeekBarChangeListener(new RangSeekBarBase.OnRangeSeekBarChangeListener() {
            // 1: left handle, 2: right handle, 3: progress thumb
            private int mPressedThumb;

            @Override
            public boolean beginTouch(int thumb) {
                // Remembers which thumb is held so the change callbacks know whether to refresh
                // the labels; returning false for THUMB_NONE rejects the touch.
                mPressedThumb = thumb;
                if (null != mListener) {
                    mListener.onPause();
                }
                return mPressedThumb != RangSeekBarBase.THUMB_NONE;
            }

            @Override
            public void rangeSeekBarValuesChanging(long currentTime) {

                // While a handle is dragged, playback seeks and the labels follow; dragging the
                // progress thumb only seeks, since the range does not change.
                switch (mPressedThumb) {
                    case RangSeekBarBase.THUMB_MIN:
                    case RangSeekBarBase.THUMB_MAX:
                        if (mListener != null) {
                            mListener.onSeek((int) currentTime);
                        }
                        long minValue = mRangeSeekBar.getSelectedMinValue();
                        long maxValue = mRangeSeekBar.getSelectedMaxValue();
                        onShowTrimTime(minValue, maxValue);
                        break;
                    case RangSeekBarBase.THUMB_PROGRESS:
                        if (mListener != null) {
                            mListener.onSeek((int) currentTime);
                        }
                        break;
                }
            }

            @Override
            public void rangeSeekBarValuesChanged(long minValue, long maxValue, long currentTime) {
                switch (mPressedThumb) {
                    case RangSeekBarBase.THUMB_MIN:
                        if (mListener != null) {
                            mListener.onSeek((int) minValue);
                        }
                        minValue = mRangeSeekBar.getSelectedMinValue();
                        maxValue = mRangeSeekBar.getSelectedMaxValue();
                        onShowTrimTime(minValue, maxValue);
                        break;
                    case RangSeekBarBase.THUMB_MAX:
                        mRightHandleChanged = true;
                        if (mListener != null) {
                            mListener.onSeek((int) minValue);
                        }
                        minValue = mRangeSeekBar.getSelectedMinValue();
                        maxValue = mRangeSeekBar.getSelectedMaxValue();
                        onShowTrimTime(minValue, maxValue);
                        break;
                    case RangSeekBarBase.THUMB_PROGRESS:
                        mRightHandleChanged = false;
                        if (mListener != null) {
                            mListener.onSeek((int) currentTime);
                        }
                        break;
                }
                // Reset, so a later change event without a new beginTouch matches no case and does
                // nothing.
                mPressedThumb = RangSeekBarBase.THUMB_NONE;
            }
        });


        // Posted for the same layout reason as the thumbnails; the duration is set first, then the
        // selected range, and then the progress thumb is placed at the trim start.
        mRangeSeekBar.post(new Runnable() {
            @Override
            public void run() {

                mRangeSeekBar.setDuration(mDuration);
                mRangeSeekBar.setSeekBarRangeValues(Utils.s2ms(mTrimStart), Utils.s2ms(mTrimEnd));
                mRangeSeekBar.setProgress(Utils.s2ms(mTrimStart));
            }
        });

    }

    private boolean mRightHandleChanged;


    /**
     * Wraps the single media item in a one-scene VirtualVideo so the thumbnail view can render it;
     * recycle releases the thumbnails of any earlier video before the new one is attached.
     */
    private void setTNV(MediaObject item) {
        VirtualVideo vv = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(item);
        vv.addScene(scene);
        mThumbNailView.recycle();
        mThumbNailView.setVirtualVideo(1, vv);
        mThumbNailView.setStartThumb();
    }

    /**
     * 设置裁减时间显示
     */
    public void onShowTrimTime(long startTime, long endTime) {
        mTvTrimStart.setText(formatTime(startTime));
        mTvTrimEnd.setText(formatTime(endTime));
        // The duration label is end minus start; if that difference is negative, formatTime shows
        // zero.
        mTvTrimDuration.setText(formatTime(endTime - startTime));
    }

    private String formatTime(long time) {
        // Clamps negative times to zero, e.g. -200 is formatted as 0.
        time = Math.max(0, time);
        return DateTimeUtils.stringForMillisecondTime(time, true, true);
    }

    /**
     * 设置预览播放当前时间
     */
    public void setProgress(int progress) {
        // Ignores updates before the seek bar exists or while the fragment is not running.
        if (mRangeSeekBar != null && isRunning) {
            mRangeSeekBar.setProgress(progress);
        }
    }

    @Override
    public int onBackPressed() {
        // onCancel fires before the base handling, so the host learns of the cancellation whether
        // it came from the cancel button, the back key or a missing object.
        if (null != mListener) {
            mListener.onCancel();
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the thumbnail resources when the view is torn down and drops the reference to
        // the discarded view.
        if (null != mThumbNailView) {
            mThumbNailView.recycle();
            mThumbNailView = null;
        }
    }

    public void setmListener(OnTrimListener listener) {
        mListener = listener;
    }


    /**
     * Host callbacks: onSure carries the confirmed range in MediaObject units, onPause and onSeek
     * drive the preview player during drags, and onCancel signals leaving without confirming.
     */
    public interface OnTrimListener {
        void onCancel();

        void onSure(float start, float end);

        void onPause();

        void onSeek(int pos);
    }
}
