/*
 * Holds a list of RecorderAEFragment effects, each created from an AEFragmentInfo with at most one
 * per info object, and draws each visible fragment inside its time window into an offscreen canvas
 * layer. draw stores the incoming millisecond time unless frozen, converts it to seconds, and
 * subtracts each fragment's offset and start time. A fragment's offset is captured on its first
 * draw while recording has not started. onStateChanged freezes time during playback and, during
 * record playback, jumps to the recorder time with all offsets zeroed. Public members synchronize
 * on the layer to guard the shared list and time.
 */
package com.alvaza.recorder.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.models.internal.RenderableTimeLine;
import com.alvaza.recorder.RecorderFacade;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.utils.build.ApplyLottieHandler;
import com.alvaza.utils.build.CanvasDrawHelper;

import java.util.ArrayList;
import java.util.List;

public class AEFragmentLayer extends EffectController implements LayerControl {
    /**
     * Fragments are matched by reference identity of their AEFragmentInfo, not by equals.
     */
    private List<RecorderAEFragment> fragments;
    private Rect clipBounds = new Rect();
    private Paint paint ;
    private final String logTag = "RecorderCore(CDF)";
    /**
     * Milliseconds, as last passed to draw or set from the recorder time.
     */
    private long currentTime;

    //为true时不再更新currentTime
    private boolean frozen;
    /**
     * The visual is set to blend as an overlay so effects composite over the camera image.
     */
    AEFragmentLayer(ImageObject visual, RecorderPreviewUtil previewUtil) {
        super(visual, previewUtil);
        paint = new Paint ();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        fragments = new ArrayList<>();
        visual.setBlendEnabled(true);
        visual.setOverlay(true);

    }

    /**
     *创建一个粒子效果
     * @param info 粒子效果信息
     * @param parameters 参数
     * @return 粒子效果
     */
    public synchronized RecorderAEFragmentCtrl createFragment(Context context,
         AEFragmentInfo info, RecorderAEFragmentCtrl.Parameters parameters ){

        // A null info returns null. An info already present returns its existing control, so
        // duplicates are never added.
        RecorderAEFragmentCtrl ctrl = findFragment(info);
        if(info == null || ctrl != null){
            return ctrl;
        }

        if(parameters==null)
            parameters = new RecorderAEFragmentCtrl.Parameters();

        ApplyLottieHandler fragmentHandler = new ApplyLottieHandler();
        // The info must be an AeFragmentInfoImpl, otherwise the cast throws ClassCastException.
        RecorderAEFragment fragment =
                new RecorderAEFragment( (AeFragmentInfoImpl) info);
        fragment.bindParameters(parameters);
        // Cleared so that the first draw can capture the fragment's offset.
        fragment.initialized = false;
        fragmentHandler.applyTemplate(context, fragment,false);

        fragment.setRenderTime(0.0F);
        fragments.add(fragment);
        return fragment;
    }

    private synchronized RecorderAEFragmentCtrl findFragment(AEFragmentInfo info) {
        if(null == info) return null;

        int count = fragments.size();
        for (int i = 0; i < count; i++) {
            RecorderAEFragment fragment = fragments.get(i);
            if(fragment.fragmentInfo == info){
                return fragment;
            }
        }

        return null;
    }

    /**
     * Removes only the first fragment whose info is the same object and returns false if there is
     * none. Unlike clearFragments, it does not reset the fragment or request a render.
     */
    public synchronized boolean removeFragment(AEFragmentInfo info){
        boolean isChanged = false;
        int count = fragments.size();
        for (int i = 0; i < count; i++) {
            AEFragTimeLineInfo fragment = fragments.get(i);
            if(fragment.fragmentInfo == info){
                isChanged =  fragments.remove(fragment);
                break;
            }
        }
        return isChanged;
    }
    /**
     * Each fragment is reset before the list is cleared. The render request lets the preview
     * redraw without them. Always returns true.
     */
    public synchronized boolean clearFragments(){
        for (RecorderAEFragment fragment:fragments) {
            fragment.reset();
        }
        fragments.clear();

        previewUtil.requestRender();
        return true;
    }
    public synchronized void draw(Canvas canvas,long time) {
        if(!frozen)
            currentTime = time;
        // 当前时间（秒）
        double seconds = currentTime / 1000f;
        drawFragments(canvas,  seconds);
    }

    private  void drawFragments(Canvas canvas, double timeOffset) {
        // Captured once per draw and reused for every fragment's saveLayer.
        clipBounds.set(canvas.getClipBounds());

        for (RecorderAEFragment fragment : fragments) {
            if(!fragment.isVisibility())
                continue;

            if (!fragment.initialized) {
                fragment.initialized = true;
                 // The offset is taken only before recording starts. Otherwise it keeps its prior
                 // value, 0 by default or after onStateChanged. Example: first drawn at 4.0 s with
                 // a start time of 1 s, the fragment shows from 5.0 s.
                 if(!RecorderFacade.getInstance().isRecordStarted()){
                     fragment.offset = timeOffset;
                }
            }

            double time = timeOffset - fragment.offset;
            // Because && binds tighter than ||, this skips a fragment before its start time, or at
            // or after its end unless it is open-ended.
            if (time < fragment.getStartTime()
                    || time >= fragment.getEndTime()&&!fragment.isOpenEnded() ){
                continue;
            }

            // 计数特效的时间时，要扣除startTime
            time -=  fragment.getStartTime();

            drawLayer(canvas,fragment,time);
        }
    }

    private void drawLayer(Canvas canvas,
                           RenderableTimeLine fragment, double timeOffset) {
        // The layer bounds come from clipBounds. restoreToCount pops back to this save, so the
        // next fragment starts from a clean canvas state.
        int count = canvas.saveLayer(clipBounds.left, clipBounds.top
                , clipBounds.right, clipBounds.bottom, paint);

        CanvasDrawHelper.fitCanvas(canvas,fragment);
        fragment.renderFrame(canvas,(float)timeOffset);
        canvas.restoreToCount(count);
    }

    public synchronized boolean hasFragments() {
        return fragments.size()>0;
    }

    /**
     * Also re-arms offset capture on every fragment's next draw.
     */
    public synchronized void reset() {
        currentTime =0;
        frozen = false;

        for (RecorderAEFragment fragment:fragments) {
            fragment.initialized = false;
        }

    }
    //interface 控制层变化

    @Override
    public synchronized void onStateChanged(boolean playing, boolean recordPlaying) {
        // While playing, draw keeps ignoring the times passed in. Record playback zeroes the
        // offsets but leaves initialized untouched, so fragment time follows the recorder's clock.
        frozen = playing;
        if(recordPlaying){
            currentTime = RecorderFacade.getInstance().getRecordTime();

            for (RecorderAEFragment fragment:fragments) {
                fragment.offset = 0d;
            }
        }
    }


    @Override
    public void onProgress(double progress) {

    }
}
