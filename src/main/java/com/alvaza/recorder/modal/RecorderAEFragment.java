/*
 * A recorder-side AE fragment timeline entry. It holds visibility, the bound Parameters and its
 * own copy of the end time. It also carries package-visible initialized and offset fields that
 * AEFragmentLayer uses to anchor the fragment's clock on first draw. bindParameters sets timing
 * from the parameters and makes the fragment visible, and setTimeLine relies on those parameters
 * already being bound.
 */
package com.alvaza.recorder.modal;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;

public class RecorderAEFragment extends AEFragTimeLineInfo implements RecorderAEFragmentCtrl {
    //外界是否显示
    private boolean visible;
    private Parameters parameters;
    /**
     * Copy of the last end time passed through setTiming.
     */
    private float endTime;
    //是否被初始化过，首次绘制设置为true
    boolean initialized;
    // 首次绘制时记录的时间偏移
    double offset;

    private final String logTag = "RecorderCore(AE)";

    public RecorderAEFragment( AeFragmentInfoImpl fragmentInfo) {
        super(fragmentInfo,0,0,0,false);

    }

    @Override
    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    //是否 仍可见
    @Override
    public boolean isVisibility() {
        return visible ;
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public AEFragmentInfo getAEFragmentInfo() {
        return fragmentInfo;
    }

    @Override
    public void setTimeLine(float startTime, float endTime) {
       // Reuses the bound Parameters as the flexible-time argument, which is null if
       // bindParameters has not run.
       setTiming(startTime, endTime, parameters);
    }

    @Override
    protected void setTiming(float startTime, float endTime, AEFragmentInfo.FlexibleTimeParam param) {
        super.setTiming(startTime, endTime, param);
        // Stored after the super call, so getEndTime returns exactly the value passed in.
        this.endTime = endTime;
    }

    @Override
    public float getEndTime() {
        return endTime ;
    }

    /**
     * An end of 0 or positive infinity means no end, and AEFragmentLayer then keeps drawing past
     * the end.
     */
    public boolean isOpenEnded(){
        return endTime==0
        ||Float.POSITIVE_INFINITY == endTime;
    }

    /**
     * Timing is taken from the parameters' start and end before the fragment is marked visible.
     */
    void bindParameters(Parameters parameters) {
        this.parameters = parameters;
        setTiming(this.parameters.getStartTime()
                ,this.parameters.getEndTime(),this.parameters);

        //默认创建时设置为可见
        visible = true;
    }
}
