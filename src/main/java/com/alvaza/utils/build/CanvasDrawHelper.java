/*
 * Draws custom objects and timeline fragments onto the Canvas handed to a render callback. Each
 * draw wraps its work in saveLayer and restoreToCount over the callback bounds. It turns the
 * absolute position into progress relative to the item's start and duration before drawing.
 * drawTimeLine also centres AE fragment timelines with fitCanvas inside that layer.
 */
package com.alvaza.utils.build;

import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.RenderableTimeLine;

/**
 * 提供渲染回调绘制模版的工具类
 */
public class CanvasDrawHelper {

    /**
     * 绘制自定义图层
     * @param canvas    只能传入回调的Canvas，不能运用其它
     * @param mgr       播放管理器
     * @param object    自定义绘制对象
     * @param position  时间
     * @param bounds    绘制区域 参考回调中
     * @param paint     参考回调中
     */
    public static void drawObject(Canvas canvas, PlaybackManager mgr, CustomDrawObject object, float position, Rect bounds, Paint paint){
        // The canvas object is created on the first call and stored through
        // bindCanvasObjectInternal. Later calls cast it and rebind it to the current canvas, so
        // any CanvasObject already on the object must be a DrawCanvasObject.
        CanvasObject canvasObject = object.getCanvasObject();
        if(canvasObject == null){
            canvasObject = new DrawCanvasObject(canvas);
        }else{
            ((DrawCanvasObject)canvasObject).bindCanvas(canvas);
        }
        object.bindCanvasObjectInternal(canvasObject, mgr);
        int saveCount = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom,paint);

        // Progress is 0 at getTimelineFrom and 1 at from plus duration. For example, from 2,
        // duration 4 and position 3 give 0.25.
        float progress = (position - object.getTimelineFrom())/object.getDuration();
        object.draw(canvasObject, progress);
        canvas.restoreToCount(saveCount);
    }

    /**
     * 视频比例不同的时候，将画布平移使内容居中
     */
    public static void fitCanvas(Canvas canvas, RenderableTimeLine tl) {
        if (tl instanceof AEFragTimeLineInfo) {
            AEFragTimeLineInfo frag = (AEFragTimeLineInfo) tl;
            int width = frag.fragmentInfo.getWidth();
            int height = frag.fragmentInfo.getHeight();
            float viewW = canvas.getWidth()+0F;
            float viewH = canvas.getHeight()+0F;

            // The smaller ratio fits the fragment inside the canvas, and only half of the leftover
            // margin is applied as a translation, with no scaling. A 720x1280 fragment on a
            // 1080x1080 canvas gives 0.84375, 607x1080 and a shift of 236 along x.
            float scale = Math.min(viewW / width, viewH / height);
            int ww = (int) (width * scale);
            int hh = (int) (height * scale);

            int tx = (int) ((viewW - ww) / 2F);
            int ty = (int) ((viewH - hh) / 2F);
            canvas.translate(tx,ty);
        }
    }

    /**
     * 绘制时间线片段
     * @param canvas    只能传入回调的Canvas，不能运用其它
     * @param tl        需要绘制的时间线片段
     * @param position  时间
     * @param bounds    绘制区域 参考回调中
     * @param paint     参考回调中
     */
    public static void drawTimeLine(Canvas canvas, RenderableTimeLine tl, float position, Rect bounds,Paint paint) {
        int saveCount = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom,paint);
        // fitCanvas runs after saveLayer so its translation is undone by restoreToCount.
        fitCanvas(canvas,tl);
        float progress = (position - tl.getStartTime())/tl.getDuration();

        tl.renderFrame(canvas, progress);
        canvas.restoreToCount(saveCount);
    }
}
