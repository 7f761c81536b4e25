/*
 * A MediaObject for the camera feed, backed by a BeautyEffectController. Its type, length, base
 * size and rotation are read from the controller at construction and again on refreshParams.
 * bindLayer adds the controller's group to the AE timeline info and tags it with the layer's ref
 * id. It then pushes a crop rect to the controller: either the explicit clip rect or one built
 * from the layer aspect ratio, rotated into camera space for 90 and 270 degrees. Crop updates do
 * nothing until a layer is bound.
 */
package com.alvaza.recorder.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.LayerInfoImpl;
import com.alvaza.recorder.RecorderFacade;
import com.alvaza.utils.MiscUtils;

/**
 * mediaObject 实现类
 */

public class CameraMedia extends MediaObject{
    private EffectController.BeautyEffectController controller;
    private LayerInfoImpl layerInfo;

    public CameraMedia(EffectController.BeautyEffectController controller) {
        applyMediaObjectParams(MediaType.MEDIA_VIDEO_TYPE, Float.MAX_VALUE, controller.getBaseWidth()
                , controller.getBaseHeight(), controller.getVisualModel().getRotation());
        this.controller = controller;
    }

    /**
     * Re-reads the controller's size and rotation, then recomputes the crop, which is skipped when
     * no layer is bound.
     */
    public synchronized void refreshParams(){
        applyMediaObjectParams(MediaType.MEDIA_VIDEO_TYPE, Float.MAX_VALUE, controller.getBaseWidth()
                , controller.getBaseHeight(), controller.getVisualModel().getRotation());
        updateClipRect();
    }

    //解除layer的引用
    public synchronized void unbindLayer(){
        // After this, refreshParams stops pushing crop rects until bindLayer succeeds again.
        layerInfo = null;
    }
    public synchronized void bindLayer(AEFragTimeLineInfo aeInfo, LayerInfoImpl layer){
        // The layer is bound only when the visual model and its group exist. Otherwise any
        // previous layerInfo stays.
        if( controller.getVisualModel() !=  null) {
            MGroup group = controller.getVisualModel().getGroup();
            if(group != null) {
                this.layerInfo = layer;
                aeInfo.addGroup(group);

                group.setTag(layerInfo.getRefId());
                updateClipRect();
            }
        }
    }

    private void applyActualRect(Rect clipRect){
        Log.d("RecorderCore(CameraMedia)","applyActualRect angle: "+getOriginalAngle());
        // Only for 90 or 270 degrees. Example: angle 90 becomes a 270 rotation, which maps (x, y)
        // to (y, -x). The rect (0,0,100,50) becomes (0,-100,50,0), and the height translation
        // moves it to (0,H-100,50,H).
        if((getOriginalAngle()%180)!=0) {
            Matrix matrix = new Matrix();

            float androidAngle = 360 - getOriginalAngle();//转为安卓角度
            matrix.preRotate(androidAngle);
            if (androidAngle == 270) {
                matrix.postTranslate(0, getHeightInternal());
            } else {
                matrix.postTranslate(getWidthInternal(), 0);
            }
            RectF src = new RectF(clipRect);
            matrix.mapRect(src);
            src.round(clipRect);

            Log.d("RecorderCore(CameraMedia)", String.format(
                    "applyActualRect  clip:%s,size internal(%d,%d)",
                    clipRect, getWidthInternal(), getHeightInternal()));
        }

    }

    /**
     * 更新mediaObj参数信息
     * 1.裁剪面板信息
     * 2.相机数据信息
     */
    private void updateClipRect(){
        if(null == layerInfo)
            return;

        // The float clip rect is truncated to ints before being rotated.
        if (getClipRectF() != null && !getClipRectF().isEmpty()) {
            Rect rect = new Rect((int) getClipRectF().left, (int)  getClipRectF().top,
                    (int)  getClipRectF().right, (int)  getClipRectF().bottom);

            applyActualRect(rect);
            controller.setCrop(rect);
        } else {
            Rect rect = new Rect();

            // With no clip rect, the crop is derived from the layer aspect ratio and the full
            // media bounds through MiscUtils.buildSize.
            rect.set(MiscUtils.buildSize
                    (layerInfo.getAspectRatio(), new Rect(0, 0, getWidth(), getHeight())));
            Log.d("RecorderCore(CameraMedia)", String.format(
                    "fixClipRect , layer aspect:%f,size(%d,%d),clip:%s",
                    layerInfo.getAspectRatio(), getWidth(), getHeight(),rect.toString()));

            applyActualRect(rect);
            controller.setCrop(rect);
        }
        // The content rect is set only for 0 or 180 degrees, from the recorder's configured video
        // size.
        if (getOriginalAngle() % 180 == 0) {//保存数据
            Rect contentRect = new Rect(0, 0, RecorderFacade.getInstance().getVideoConfig().getVideoWidth(),
                    RecorderFacade.getInstance().getVideoConfig().getVideoHeight());

            controller.setContentRect( contentRect);
        }
    }
}
