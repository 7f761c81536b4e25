/*
 * Lets the user place one watermark image over the video being edited, then commits it to
 * TempVideoParams. On view creation it edits a new CollageInfo built from the stored watermark. If
 * there is none, it hides itself and opens the image picker. A picked image goes through
 * onMixItemAdd on a pool thread, then the handler, then initDrag, which builds the on-screen
 * DragView. The buttons and seek bars reshape that view. onRightClick writes its state back
 * through updateMixRect, while back or a confirmed cancel drops it. setContainer must be called
 * before the view is created, because init may reach initDrag, which reads mContainer's size and
 * adds views to it.
 */
package com.rd.veuisdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.rd.veuisdk.IVideoEditorHandler;
import com.rd.veuisdk.R;
import com.rd.veuisdk.SelectMediaActivity;
import com.rd.veuisdk.TempVideoParams;
import com.rd.veuisdk.model.CollageInfo;
import com.rd.veuisdk.ui.DragView;
import com.rd.veuisdk.ui.ExtSeekBar2;
import com.rd.veuisdk.ui.SubInfo;
import com.rd.veuisdk.utils.SysAlertDialog;
import com.rd.veuisdk.utils.Utils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;

import java.util.ArrayList;

/**
 * 主要功能：设置水印
 */
public class WatermarkFragment extends RBaseFragment {
    /**
     * Aligned buttons compute a new centre for DragView.update so that the image touches the
     * chosen edges. Units are those of getShowRectF, where 1 is the full extent and 0.5 the
     * middle.
     */
    private View.OnClickListener mAlignedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDragView != null && !mDragView.getShowRectF().isEmpty()) {
                mIsChange = true;
                RectF rectF = mDragView.getShowRectF();
                PointF pf = new PointF();
                if (v.getId() == R.id.btn_left_top) {
                    // Half the width and half the height puts the left and top edges at 0. For a
                    // rect spanning 0.1..0.3 across, the centre x becomes 0.1.
                    pf.set(rectF.centerX() - rectF.left, rectF.centerY() - rectF.top);
                } else if (v.getId() == R.id.btn_right_top) {
                    // 1 minus half the width puts the right edge at 1. The same 0.1..0.3 rect gets
                    // centre x 0.9.
                    pf.set(rectF.centerX() + 1 - rectF.right, rectF.centerY() - rectF.top);
                } else if (v.getId() == R.id.btn_left_center) {
                    // Keeps the left alignment and centres the image vertically.
                    pf.set(rectF.centerX() - rectF.left, 0.5f);
                } else if (v.getId() == R.id.btn_right_center) {
                    pf.set(rectF.centerX() + 1 - rectF.right, 0.5f);
                } else if (v.getId() == R.id.btn_left_bottom) {
                    pf.set(rectF.centerX() - rectF.left, rectF.centerY() + 1 - rectF.bottom);
                } else if (v.getId() == R.id.btn_right_bottom) {
                    pf.set(rectF.centerX() + 1 - rectF.right, rectF.centerY() + 1 - rectF.bottom);
                } else if (v.getId() == R.id.btn_center_top) {
                    pf.set(0.5f, rectF.centerY() - rectF.top);
                } else if (v.getId() == R.id.btn_center_bottom) {
                    pf.set(0.5f, rectF.centerY() + 1 - rectF.bottom);
                } else if (v.getId() == R.id.btn_center) {
                    pf.set(0.5f, 0.5f);
                }
                mDragView.update(pf);
            }
        }
    };
    /**
     * Nudge buttons shift the current centre by a fixed step in one direction and leave the size
     * unchanged.
     */
    private View.OnClickListener mMoveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One step is a hundredth of the full extent, in the units of getShowRectF.
            final float offset = 0.01f;
            if (mDragView != null && !mDragView.getShowRectF().isEmpty()) {
                mIsChange = true;
                RectF rectF = mDragView.getShowRectF();

                PointF pf = new PointF();
                if (v.getId() == R.id.btn_move_top) {
                    pf.set(rectF.centerX(), rectF.centerY() - offset);

                } else if (v.getId() == R.id.btn_move_bottom) {
                    pf.set(rectF.centerX(), rectF.centerY() + offset);
                } else if (v.getId() == R.id.btn_move_left) {
                    pf.set(rectF.centerX() - offset, rectF.centerY());
                } else if (v.getId() == R.id.btn_move_right) {
                    pf.set(rectF.centerX() + offset, rectF.centerY());
                }
                mDragView.update(pf);
            }
        }
    };
    private DragView mDragView;
    /**
     * Scale factor shared by the size bar and the DragView. It is overwritten from
     * CollageInfo.getDisf in initDrag and by pinch gestures in onZoomChange.
     */
    private float mSize = 0.2f;
    /**
     * Size bar range is 0.2..3.0, so progress p of 100 maps to 0.2 + p*0.028. For example, 25
     * gives 0.9.
     */
    private float SIZE_MIN = 0.2f;
    private float SIZE_MAX = 3.0f;
    private float SIZE_RANGE = SIZE_MAX - SIZE_MIN;
    /**
     * Angle in degrees for the angle bar. A full bar of 100 is 360.
     */
    private int mAngle = 0;
    private float mAlpha = 1f;
    private LinearLayout mLlPosition;
    private LinearLayout mLlAlpha;
    private RadioButton mRbAlpha;
    private RadioButton mRbPosition;
    private ExtSeekBar2 mSbSize;
    private ExtSeekBar2 mSbAngle;
    private ExtSeekBar2 mSbAlpha;
    private FrameLayout mContainer;
    private IVideoEditorHandler mEditorHandler;
    public static final int REQUESTCODE_FOR_REPLACE = 676;
    /**
     * Set by any edit. When it is set, onBackPressed asks before discarding instead of leaving at
     * once.
     */
    private boolean mIsChange = false;
    protected CollageInfo mCurrentCollageInfo;
    /**
     * Cleared in init when a stored watermark exists. The default size and centring in initDrag
     * therefore apply only to the first newly picked image.
     */
    private boolean mIsFirst = true;
    private final int MSG_THUMB = 122;
    /**
     * Messages from the pool thread in onMixItemAdd land here, so initDrag, which touches views,
     * runs on the thread that created this fragment.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_THUMB && mCurrentCollageInfo != null) {
                initDrag(mCurrentCollageInfo);
            }
            return false;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host activity must implement IVideoEditorHandler, or this cast throws.
        mEditorHandler = (IVideoEditorHandler) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_watermark, container, false);
        initView();
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        tvTitle.setText(getString(R.string.watermark));
        // The player is reloaded, then sent back to where it was, so playback does not jump while
        // editing.
        int time = mEditorHandler.getCurrentPosition();
        mEditorHandler.reload(false);
        mEditorHandler.seekTo(time);
        // Edits go to a new CollageInfo. TempVideoParams is only updated by onRightClick, so
        // cancelling leaves the stored watermark as it was.
        CollageInfo collageInfo = TempVideoParams.getInstance().getWatermark();
        if (collageInfo != null) {
            mCurrentCollageInfo = new CollageInfo(collageInfo);
        }
        if (mCurrentCollageInfo != null) {
            mIsFirst = false;
            initDrag(mCurrentCollageInfo);
        } else {
            // The panel stays hidden until onActivityResult returns from the picker.
            mRoot.setVisibility(View.INVISIBLE);
            SelectMediaActivity.replaceMedia(getContext(), SelectMediaActivity.TYPE_IMAGE, false, REQUESTCODE_FOR_REPLACE);
        }
    }

    private void initView() {
        mRbAlpha = $(R.id.rb_alpha);
        mRbPosition = $(R.id.rb_position);
        $(R.id.tvTitle).setVisibility(View.VISIBLE);
        $(R.id.recycleParent).setVisibility(View.GONE);
        mLlAlpha = $(R.id.ll_base);
        mSbSize = $(R.id.sb_size);
        mSbAngle = $(R.id.sb_angle);
        mSbAlpha = $(R.id.sb_alpha);
        mLlPosition = $(R.id.ll_position);
        $(R.id.btn_left_top).setOnClickListener(mAlignedListener);
        $(R.id.btn_right_top).setOnClickListener(mAlignedListener);
        $(R.id.btn_left_bottom).setOnClickListener(mAlignedListener);
        $(R.id.btn_left_center).setOnClickListener(mAlignedListener);
        $(R.id.btn_right_center).setOnClickListener(mAlignedListener);
        $(R.id.btn_right_bottom).setOnClickListener(mAlignedListener);
        $(R.id.btn_center_top).setOnClickListener(mAlignedListener);
        $(R.id.btn_center_bottom).setOnClickListener(mAlignedListener);
        $(R.id.btn_center).setOnClickListener(mAlignedListener);
        $(R.id.btn_move_top).setOnClickListener(mMoveListener);
        $(R.id.btn_move_bottom).setOnClickListener(mMoveListener);
        $(R.id.btn_move_left).setOnClickListener(mMoveListener);
        $(R.id.btn_move_right).setOnClickListener(mMoveListener);

        $(R.id.tv_aligned).setVisibility(View.GONE);
        $(R.id.tv_nudge).setVisibility(View.GONE);
        mSbSize.setIsShowPrompt(false);
        // Progress from mSize: the initial 0.2 gives 0.
        mSbSize.setProgress((int) ((mSize - SIZE_MIN) / SIZE_RANGE * 100));
        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above, scaled by the bar's real max. Only user drags
                // reach the DragView, so the programmatic setProgress calls in initDrag and
                // onZoomChange do not feed back.
                mSize = progress / (seekBar.getMax() + 0.0f) * SIZE_RANGE + SIZE_MIN;
                if (fromUser && mDragView != null) {
                    mDragView.setSize(mSize);
                    mIsChange = true;
                }
            }
        });

        mSbAngle.setIsShowPrompt(false);
        mSbAngle.setProgress((int) (mAngle / 360f * 100));
        mSbAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 of 100 gives 90 degrees. The value is truncated to a
                // whole degree.
                mAngle = (int) (progress / (seekBar.getMax() + 0.0f) * 360);
                if (fromUser && mDragView != null) {
                    mDragView.setAngle(mAngle);
                    mIsChange = true;
                }

            }
        });

        mSbAlpha.setIsShowPrompt(false);
        mSbAlpha.setProgress((int) (mAlpha * 100));
        mSbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity 0..1 is the bar fraction. The same value is written to the media object
                // in updateMixRect.
                mAlpha = progress / (seekBar.getMax() + 0.0f);
                if (fromUser && mDragView != null) {
                    mDragView.setAlpha(mAlpha);
                    mIsChange = true;
                }
            }
        });
        RadioGroup radioGroup = $(R.id.rg_menu);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switchMenu(checkedId);
            }
        });
    }

    private void switchMenu(int id) {
        // Replace also switches the panel to the alpha tab. The picker result goes through
        // onActivityResult, where an existing DragView keeps its size and angle.
        if (id == R.id.rb_replace) {
            mRbAlpha.setChecked(true);
            mLlPosition.setVisibility(View.GONE);
            mLlAlpha.setVisibility(View.VISIBLE);
            SelectMediaActivity.replaceMedia(getContext(), SelectMediaActivity.TYPE_IMAGE, true, REQUESTCODE_FOR_REPLACE);
        } else if (id == R.id.rb_alpha) {
            mRbAlpha.setChecked(true);
            mLlPosition.setVisibility(View.GONE);
            mLlAlpha.setVisibility(View.VISIBLE);
        } else if (id == R.id.rb_position) {
            mRbPosition.setChecked(true);
            mLlPosition.setVisibility(View.VISIBLE);
            mLlAlpha.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the three bars from the media object, then either swaps the image in the existing
     * DragView or creates one centred on the stored rect.
     */
    private void initDrag(CollageInfo collageInfo) {
        MediaObject mediaObject = collageInfo.getMediaObject();
        int[] showsize = new int[2];
        // Uses the container's current pixel size, so the container must already be laid out.
        showsize[0] = mContainer.getWidth();
        showsize[1] = mContainer.getHeight();
        RectF rectF = mediaObject.getShowRectF();
        mAlpha = mediaObject.getAlpha();
        mSize = collageInfo.getDisf();
        // The stored angle is the negated view angle as 0..359 (see updateMixRect); this is the
        // view angle back as -179..180, e.g. 295 gives 65 and 65 gives -65.
        mAngle = 180 - (mediaObject.getShowAngle() + 180) % 360;

        // The bar updates are posted so they run after the current layout pass.
        mSbSize.post(new Runnable() {

            @Override
            public void run() {
                mSbSize.setProgress((int) ((mSize - SIZE_MIN) / SIZE_RANGE * 100));
            }
        });
        mSbAngle.post(new Runnable() {

            @Override
            public void run() {
                // abs: the bar shows the size of the turn either way, as onZoomChange does.
                mSbAngle.setProgress(Math.abs((int) (mAngle / 360.0f * 100)));
            }
        });
        mSbAlpha.post(new Runnable() {

            @Override
            public void run() {
                mSbAlpha.setProgress((int) (mAlpha * 100));
            }
        });


        // With no stored rect, the image is centred at (0.25, 0.25), the centre of the top-left
        // quarter.
        if (rectF == null || rectF.isEmpty()) {

            rectF = new RectF(0, 0, 0.5f, 0.5f);
        }
        // On replace, only the image and flip change, so the user's position, size and angle carry
        // over.
        if (mDragView != null) {
            mDragView.setFlipType(mediaObject.getFlipType());
            mDragView.setImageStyle(collageInfo.getThumbPath(), true);
        } else {
            mDragView = new DragView(mContainer.getContext(), mAngle, collageInfo.getDisf(), showsize,
                    new PointF(rectF.centerX(), rectF.centerY()), collageInfo.getThumbPath(), mediaObject.getFlipType());
            mDragView.setControl(true);
            mDragView.setAlpha(mAlpha);
            mDragView.setDelListener(new DragView.onDelListener() {

                @Override
                public void onDelete(DragView view) {
                    // Dropping mDragView makes onRightClick store a null watermark.
                    mIsChange = true;
                    mContainer.removeView(mDragView);
                    mDragView.recycle();
                    mDragView = null;
                }
            });
            mDragView.setMirrorListener(new DragView.onMirrorListener() {
                @Override
                public void onMirror(DragView view, FlipType flipType) {
                    if (mCurrentCollageInfo != null) {
                        mCurrentCollageInfo.getMediaObject().setFlipType(flipType);
                    }
                }
            });
            mDragView.setTouchListener(new DragView.OnTouchListener() {

                @Override
                public void onZoomChange() {
                    // Pinch or rotate gestures feed the bars. A rotation of -30 becomes 30 and
                    // shows as progress 8.
                    mAngle = Math.abs(mDragView.getRotateAngle() % 360);
                    mSize = mDragView.getDisf();
                    mSbAngle.setProgress(Math.abs((int) (mAngle / 360.0f * 100)));
                    mSbSize.setProgress((int) ((mSize - SIZE_MIN) / SIZE_RANGE * 100));
                    mIsChange = true;
                }

                @Override
                public void onTouchUp() {
                }

                @Override
                public void onRectChange() {
                }
            });
            // The DragView id is the SubInfo id, which onMixItemAdd derives from the media
            // object's hash code.
            mDragView.setId(collageInfo.getSubInfo()
                    .getId());
            mContainer.addView(mDragView);
            // The first picked image starts at size 0.9, which is bar progress 25, centred at
            // (0.5, 0.5).
            if (mIsFirst) {
                mIsFirst = false;
                mSize = 0.9f;
                mSbSize.setProgress((int) ((mSize - SIZE_MIN) / SIZE_RANGE * 100));
                mDragView.setSize(mSize);
                PointF pf = new PointF();
                pf.set(0.5f, 0.5f);
                mDragView.update(pf);
            }

        }
    }

    /**
     * 替换和添加都进这里
     *
     * @param mediaObject
     */
    private void onMixItemAdd(final MediaObject mediaObject) {
        // File work runs off the UI thread. The result reaches the UI only through mHandler.
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                final String path = Utils.fixThumb(getContext(), mediaObject);
                // Skips the work if the fragment stopped running or no thumbnail path came back.
                if (isRunning && !TextUtils.isEmpty(path)) {
                    // The width is fixed at 0.5 and the height follows the image's shape. A
                    // 400x200 image gives a ratio of 2 and a bottom of 0.25. A zero height makes
                    // the rect empty, and initDrag then falls back to its default rect.
                    RectF rect = new RectF(0, 0, 0.5f, 0.5f);
                    // 按真实的水印图比例。
                    rect.bottom = rect.width() / (mediaObject.getWidth() / (mediaObject.getHeight() + 0.0f));
                    mediaObject.setShowRectF(rect);

                    // Clip length is capped by both the media's own duration and the video's
                    // duration, in seconds.
                    float duration = Utils.ms2s(mEditorHandler.getDuration());
                    mediaObject.setTimeRange(0, Math.min(mediaObject.getIntrinsicDuration(), duration));
                    mediaObject.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                    if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                        mediaObject.setClearImageDefaultAnimation(true);
                    }
                    // The watermark shows from the current play position to the end of the video.
                    mediaObject.setTimelineRange(Utils.ms2s(mEditorHandler.getCurrentPosition()), duration);

                    // A first image gets a new SubInfo spanning that timeline. On replace, the
                    // existing CollageInfo takes the new media and path.
                    if (mCurrentCollageInfo == null) {

                        SubInfo subInfo = new SubInfo(Utils.s2ms(mediaObject.getTimelineFrom()), Utils.s2ms(mediaObject.getTimelineTo()), mediaObject.hashCode());
                        mCurrentCollageInfo = new CollageInfo(mediaObject, path, subInfo);
                    } else {
                        mCurrentCollageInfo.setMedia(mediaObject, path);
                    }
                    // The fragment may have stopped while the thumbnail was being made. In that
                    // case the result is dropped instead of drawn.
                    if (isRunning) {
                        mHandler.sendEmptyMessage(MSG_THUMB);
                    } else {
                        mCurrentCollageInfo = null;
                    }
                } else {
                    Log.e(TAG, "onMixItemAdd->run: " + path + " isRunning:" + isRunning);
                    // On failure, the CollageInfo is kept only if a DragView is still editing it.
                    if (mDragView == null) {
                        mCurrentCollageInfo = null;
                    }
                }
            }
        });
    }


    /**
     * Copies the DragView's rect, angle, flip and scale, plus mAlpha, into collageInfo. It then
     * removes and recycles the view and returns whether there was one.
     */
    private boolean updateMixRect(CollageInfo collageInfo) {
        if (mDragView != null) {
            int angle = mDragView.getRotateAngle();
            if (collageInfo != null) {
                MediaObject addMediaObject = collageInfo.getMediaObject();
                addMediaObject.setShowRectF(mDragView.getSrcRectF());
                addMediaObject.setAlpha(mAlpha);
                // The angle is stored negated. initDrag turns it back into a view angle.
                addMediaObject.setShowAngle(-angle);
                addMediaObject.setFlipType(mDragView.getFlipType());
                collageInfo.setDisf(mDragView.getDisf());
            }
            mContainer.removeView(mDragView);
            mDragView.recycle();
            mDragView = null;
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The root was hidden before the picker opened, so it is shown again whatever the outcome.
        if (requestCode == REQUESTCODE_FOR_REPLACE) {
            mRoot.setVisibility(View.VISIBLE);
            // Only the first selected path is used.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> tempSelected = data.getStringArrayListExtra(SelectMediaActivity.ALBUM_RESULT);
                try {
                    onMixItemAdd(new MediaObject(tempSelected.get(0)));
                    mIsChange = true;
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                    // As a cancelled pick: with no watermark to edit, the fragment leaves.
                    if (mCurrentCollageInfo == null) {
                        onBackPressed();
                    }
                }
            } else {
                // A cancelled pick with no watermark to edit leaves the fragment.
                if (mCurrentCollageInfo == null) {
                    onBackPressed();
                }
            }
        }
    }

    @Override
    void onLeftClick() {
        onBackPressed();
    }

    @Override
    void onRightClick() {
        // A live DragView means a watermark to save. Without one, for example after it was
        // deleted, the watermark is cleared.
        if (mDragView != null) {
            updateMixRect(mCurrentCollageInfo);
            TempVideoParams.getInstance().setWatermark(mCurrentCollageInfo);
        } else {
            TempVideoParams.getInstance().setWatermark(null);
        }
        // Views are torn down only after updateMixRect has read the DragView.
        onBackActivity();
        mEditorHandler.onSure();
    }

    private void onBackActivity() {
        // Clears every view in the shared container, not only the DragView.
        mContainer.removeAllViews();
        if (mDragView != null) {
            mDragView.recycle();
            mDragView = null;
        }
    }

    @Override
    public int onBackPressed() {
        // With unsaved edits it shows a dialog and returns -1 without leaving. Leaving then
        // depends on the dialog's confirm button.
        if (mIsChange) {
            onShowAlert();
            return -1;
        }
        onBackActivity();
        mEditorHandler.onBack();
        return super.onBackPressed();
    }

    private void onShowAlert() {
        // Cancel does nothing itself. Confirm discards the edits without touching TempVideoParams.
        SysAlertDialog.createAlertDialog(mContext, mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackActivity();
                        mEditorHandler.onBack();
                        dialog.dismiss();
                    }
                }, false, null).show();
    }

    /**
     * Must be set before onViewCreated, because init and initDrag size and add views to this
     * container.
     */
    public void setContainer(FrameLayout container) {
        mContainer = container;
    }
}
