/*
 * Helpers that pick and apply android.hardware.Camera settings: the preview orientation from the
 * display rotation and the sensor mounting, a preview fps range, capture and video sizes, exposure
 * compensation and a preview size pair. The size choosers change the passed Size in place. They
 * filter the supported sizes by exact aspect ratio and a size bound, then refine the pick, and
 * otherwise fall back to 640x480. All methods are static and share no state. getCameraOrientation
 * feeds getDisplayRotation's degrees into computeOrientation.
 */
package com.alvaza.recorder.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.alvaza.recorder.RecorderFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera相关的帮助类
 * 
 * @hide
 *
 */
public class CameraParamUtil {

    /**
     * Matching uses List.indexOf, so it follows equals. A null keys list gives false rather than
     * throwing.
     */
    public static boolean containsString(String s, List<String> keys) {
        if (keys != null) {
             int index = keys.indexOf(s);

            if (index >= 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获得相机预览的方向 该方法已考虑镜像与非镜像的情况
     * @param context 上下文环境参数
     * @param cameraId 摄像头ID
     * @return 相机预览方向
     */
    public static int getCameraOrientation(Context context, int cameraId) {
        int rotation = getDisplayRotation(context); // 窗口显示旋转角度
        return computeOrientation(rotation, cameraId);
    }

    /**
     * Front camera example: orientation 270, rotation 90 gives (360 - 360 % 360) % 360 = 0. The
     * outer % 360 turns a raw 360 into 0. Back camera example: orientation 90, rotation 0 gives
     * 90. Both branches stay in 0..359.
     */
    private static int computeOrientation(int rotation, int cameraId) {
        //获得相机的方向
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (360 - (info.orientation + rotation) % 360) % 360 :  // compensate the mirror
                (info.orientation - rotation + 360) % 360;
    }

    /*
    * 获取窗口显示的旋转角度
    */
    public static int getDisplayRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        // Any value other than the four Surface constants falls through to 0 degrees.
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    /**
     * 设置摄像头帧率范围
     * @param params Camera参数
     * @param desiredPreviewFps 想要设置的帧率
     * @return 传入的帧率
     */
    public static int applyPreviewFps(Camera.Parameters params, int desiredPreviewFps) {
        // lower is seeded from the first range's minimum. A range is applied only if its maximum
        // equals desiredPreviewFps and its minimum is no greater than lower, so a later match with
        // an equal or smaller minimum overrides an earlier one. Example: with [15,30] then [7,30]
        // and a desired value of 30, both are applied and [7,30] is left set. With no match the
        // params stay unchanged. The input value is returned either way.
        List<int[]> ranges = params.getSupportedPreviewFpsRange();

        int lower = -1;
        for (int[] range : ranges) {
            if (lower == -1) {
                lower = range[0];
            }

            if (range[0] <= lower && range[1] == desiredPreviewFps) {
                lower = range[0];
                params.setPreviewFpsRange(range[0], range[1]);
            }
        }

        return desiredPreviewFps;
    }

    /**
     * 根据SDK支持的视频输入大小，挑选最适合的值
     * @param captureSize 预期的输入大小（等同于预期的输出大小）
     * @param sizes SDK支持的输入大小集合
     */
    public static void chooseCaptureSize(Size captureSize, List<Size> sizes) {
        float targetRatio = captureSize.width / (float) captureSize.height;
        int targetMaxValue = Math.max(captureSize.width, captureSize.height);

        int len = sizes.size();
        boolean suitable = false;

        //选出画幅比例一致、分辨率不小于输出且不超过1280的采集分辨率
        List<Size> candidates = new ArrayList<>();

        int bw = captureSize.width;
        int bh = captureSize.height;

        // First pass: a size qualifies only if its float ratio equals the target exactly and its
        // longer side is between the target's longer side and 1280. Each match overwrites
        // captureSize, so the last one wins. Example: for 640x480 with 800x600 and 1280x960
        // supported, captureSize ends at 1280x960.
        for (int i = 0; i < len; i++) {
            Size size = sizes.get(i);
            float supportRatio = size.width / (float) size.height;
            int maxValue = Math.max(size.width, size.height);

            if (supportRatio == targetRatio
                    && targetMaxValue <= maxValue && maxValue <= 1280) {

                captureSize.width = size.width;
                captureSize.height = size.height;

                candidates.add(size);

                suitable = true;
            }

        }

        // If the requested bw x bh is itself a candidate, it is written back over the last-match
        // pick.
        if (suitable) {
            len = candidates.size();
            for (int i = 0; i < len; i++) {
                Size size = candidates.get(i);
                if (size.width == bw && bh == size.height) {
                    captureSize.width = size.width;
                    captureSize.height = size.height;
                }

            }
        }

        // Runs only when the first pass found nothing, with len still equal to sizes.size().
        // captureSize is untouched at this point, so the 640 check tests the requested width. The
        // first same-ratio size no wider than bw is then taken.
        if (!suitable) {
            for (int i = 0; i < len; i++) {
                Size size = sizes.get(i);
                float supportRatio = size.width / (float) size.height;


                if (size.width <= bw && supportRatio == targetRatio) {
                    if (captureSize.width == 640) {
                        captureSize.width = size.width;
                        captureSize.height = size.height;

                        suitable = true;
                        break;
                    }

                }

            }
        }


        // Final fallback whenever neither pass set suitable.
        if (!suitable) {
            captureSize.width = 640;
            captureSize.height = 480;
        }

    }

    /**
     * 根据摄像头支持的大小，设置合适的输出（录制）大小
     * @param ratio 期望的画面比例
     * @param orientation 相机预览的方向
     * @param videoSize 期望的输出大小
     * @param list 相机支持的输出大小
     */
    public static void chooseVideoSize(final float ratio, final int orientation, Size videoSize, List<Size> list) {

        int targetMinValue = Math.min(videoSize.width, videoSize.height);
        int targetMaxValue = Math.max(videoSize.width, videoSize.height);

        int len = list.size();
        boolean suitable = false;

        //选出符合条件所有sizes
        List<Size> candidates = new ArrayList<>();
        float target;
        float altTarget = ratio;
        // Landscape means an orientation of 90 or 270. Example: orientation 90 and ratio 16/9 give
        // target 16/9 and altTarget 4/3. Orientation 0 gives target 16/9 and altTarget equal to
        // the requested ratio.
        boolean landscape = (orientation % 180) != 0;
        if (landscape && ratio >= 1.0f) {//相机预览横向时，且视频比例是横向
            target = ratio;
            altTarget = 4.0f / 3.0f;//目标宽高比 4:3
        } else {
            target = 16.0f / 9.0f;//目标宽高比是16:9
        }

        // A size qualifies if its ratio equals either target exactly and its longer side is at
        // least the requested shorter side. Each match overwrites videoSize, so the last one is
        // the default pick.
        for (int i = 0; i < len; i++) {
            Size size = list.get(i);
            float supportRatio = size.width / (float) size.height;
            int supportMaxValue = Math.max(size.width, size.height);

            if ((supportRatio == target || supportRatio == altTarget)) {
                if (targetMinValue <= supportMaxValue) {
                    suitable = true;

                    videoSize.width = size.width;
                    videoSize.height = size.height;

                    candidates.add(size);
                }

            }
        }

        // Fallback pass with the same 640-width condition as in chooseCaptureSize, matching only
        // the primary target ratio.
        if (!suitable) {
            for (int i = 0; i < len; i++) {
                Size size = list.get(i);
                float supportRatio = size.width / (float) size.height;

                if (size.width <= targetMaxValue && supportRatio == target) {
                    if (videoSize.width == 640) {
                        videoSize.width = size.width;
                        videoSize.height = size.height;

                        suitable = true;
                        break;
                    }

                }

            }
        }

        // Preference order: the first altTarget size whose longer side is no larger than the
        // target's, then the first target size whose longer side equals it. Otherwise the last
        // candidate stays.
        if (suitable) {

            //再从中挑选合适尺寸
            len = candidates.size();
            for (int i = 0; i < len; i++) {
                Size size = candidates.get(i);
                float supportRatio = size.width / (float) size.height;
                if (supportRatio == altTarget) {

                    int supportMaxValue = Math.max(size.width, size.height);
                    if (supportMaxValue <= targetMaxValue) {

                        videoSize.width = size.width;
                        videoSize.height = size.height;

                        return;
                    }
                }
            }

            for (int i = 0; i < len; i++) {
                Size size = candidates.get(i);

                float supportRatio = size.width / (float) size.height;
                if (supportRatio == target) {
                    int supportMaxValue = Math.max(size.width, size.height);
                    if (supportMaxValue == targetMaxValue) {

                        videoSize.width = size.width;
                        videoSize.height = size.height;

                        break;
                    }

                }
            }
        }

        // Used only when no candidate and no fallback match was found.
        if (!suitable) {

            videoSize.width = 640;
            videoSize.height = 480;
        }
    }

    /**
     * Returns true only when the value lies within the camera's min..max compensation and was
     * applied. A null camera, null parameters or an out-of-range value change nothing and return
     * false.
     */
    public static boolean setExposure(Camera camera, int exposure) {
        if (null != camera) {
            Camera.Parameters params = camera.getParameters();
            if (null != params) {
                int max = params.getMaxExposureCompensation();
                int min = params.getMinExposureCompensation();

                if (min <= exposure && exposure <= max) {
                    params.setExposureCompensation(exposure);
                    camera.setParameters(params);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Always returns width 640. The height becomes 360 only if the list contains exactly 640x360,
     * and stays 480 otherwise.
     */
    public static RecorderFacade.SizePair createSizePair(Camera camera, List<Size> sizes) {
        RecorderFacade.SizePair previewSize;
        int len = sizes.size();
        previewSize = new RecorderFacade.SizePair(640, 480);//首选 640*480


        for (int i = 0; i < len; i++) {
            Size size = sizes.get(i);

            if (size.width == 640 && size.height == 360) {//再次选择
                previewSize.height = size.height;
                break;
            }
        }

        return previewSize;
    }


}
