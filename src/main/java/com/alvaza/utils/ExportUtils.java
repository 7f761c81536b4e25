/*
 * Static helpers that each build a fresh EnhanceVideoEditor, add media objects to it, start one
 * export (reversed video, fast reversed video, fast concatenation with music, audio extraction,
 * compression with an optional watermark, or webp output) and release that editor in the export's
 * onEnd callback. Export progress flows from the editor's ExportListener2 to the caller's
 * ExportListener or CompressVideoListener. ExportListener-based methods map every end result
 * through ExportChecks.isRecoverable, while CompressVideoListener-based ones report success for
 * results of zero or more and delete the output file otherwise. compressVideo and cancelCompress
 * share the static currentEditor, so cancelling only works after a compression has started.
 */
package com.alvaza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.Music;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VideoConfig;
import com.alvaza.utils.build.ExportChecks;
import com.alvaza.utils.build.MediaObjectBuilder;
import com.alvaza.utils.build.PathBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ExportUtils {

    /**
     * Callback contract for audio extraction, compression and webp export; onCompressError
     * receives either OPEN_VIDEO_FAILED when the source cannot be opened as the needed media type,
     * or the negative result code of a failed export.
     */
    public interface CompressVideoListener {
        int OPEN_VIDEO_FAILED = -1;

        void onCompressStart();

        void onProgress(int progress, int total);

        void onCompressComplete(String path);

        void onCompressError(int errorCode);
    }

    /**
     * 视频倒转
     */
    public static void reverseExport(Context context, final String srcPath, String outputPath, VideoConfig config,
                                     final ExportListener listener) {

        // Only a VideoObject continues; a null result or any other media type fails the instanceof
        // test and is reported as WHAT_INVALID_PARAM, or silently dropped when listener is null.
        MediaObject2 mediaObject = EnhanceVideoEditor.createMedia(srcPath);

        if (mediaObject instanceof VideoObject) {
            startReverseExport(context, (VideoObject) mediaObject, outputPath, config, listener);
        } else if (listener != null){
            listener.onExportEnd(VirtualVideo.WHAT_INVALID_PARAM,0,"Media invalid,path:"+srcPath);
        }
    }

    public static void reverseExport(Context context, final MediaObject mediaObject, String outputPath,
                                     VideoConfig config, final ExportListener listener) {

        // mediaObject must be non-null because its path is read here; unlike the path overload,
        // its trim range is copied onto the new VideoObject before export.
        MediaObject2 mediaObject2 = EnhanceVideoEditor.createMedia(mediaObject.getMediaPath());

        if (mediaObject2 instanceof VideoObject) {
            VideoObject video = (VideoObject) mediaObject2;
            applyTrim(video, mediaObject);

            startReverseExport(context, video, outputPath, config, listener);

        } else if (listener != null){
            listener.onExportEnd(VirtualVideo.WHAT_INVALID_PARAM,0,"Media invalid,path:"+mediaObject.getMediaPath());
        }
    }

    /**
     * Shared tail of both reverseExport overloads; the editor and the VideoObject live until
     * onEnd, where both are released.
     */
    private static void startReverseExport(Context context, final VideoObject videoObject, String outputPath, VideoConfig config, final ExportListener listener) {
        final EnhanceVideoEditor mEditor = new EnhanceVideoEditor();
        mEditor.addMedia(videoObject);

        // Both branches end with hardware disabled, so reversal always runs with
        // setHardwareEnabled(false), even when the caller's config asked for hardware.
        VideoConfig2 config2;
        if (config != null) {
            config2 = config.getVideoConfiguration();
        } else {
            config2 = new VideoConfig2();
            config2.setLooping(false);
        }

        config2.setHardwareEnabled(false);

        // The last argument is the caller's aspect ratio, or 0 when no config is given.
        mEditor.exportReverse(outputPath, config2, null, new EnhanceVideoEditor.ExportListener2() {
            // Set once the caller's onExporting returns false, so cancelExport is called only once
            // and later progress callbacks are no longer forwarded.
            private boolean cancelled = false;

            @Override
            public void onStart(EnhanceVideoEditor exportEditor) {
                if (listener != null) {
                    listener.onExportStart();
                }
            }

            @Override
            public void onProgress(EnhanceVideoEditor exportEditor, int progress, int total) {
                if (cancelled) {
                    return;
                }
                if (listener != null && !listener.onExporting(progress, total)) {
                    cancelled = true;
                    mEditor.cancelExport();
                }
            }

            @Override
            public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                // The editor is released before the caller hears the result, and the VideoObject
                // only after the listener returns.
                mEditor.release();
                if (listener != null) {
                    // Recoverable codes are passed through as the first argument; any other code
                    // is wrapped as WHAT_CODE_CORE_INTERNAL with the raw core result as the second
                    // argument.
                    if (ExportChecks.isRecoverable(result)) {
                        listener.onExportEnd(result, 0, null);
                    } else {
                        listener.onExportEnd(VirtualVideo.WHAT_CODE_CORE_INTERNAL, result, null);
                    }
                }
                videoObject.release();
            }
        }, config != null ? config.getAspectRatio() : 0);
    }


    public static void fastReverseExport(Context context, final MediaObject mediaObject, String outputPath, final ExportListener listener) {

        // Trimmed variant: only a VideoObject is accepted, and its clip range comes from the
        // MediaObject trim values.
        M media = EnhanceVideoEditor.createMedia(mediaObject.getMediaPath());

        if (media instanceof VideoObject) {
            VideoObject video = (VideoObject) media;
            applyTrim(video, mediaObject);
            startFastExport(context, video, outputPath, listener);

        } else if (listener != null){
            listener.onExportEnd(VirtualVideo.WHAT_INVALID_PARAM,0,"Media invalid,path:"+mediaObject.getMediaPath());
        }

    }

    public static void fastReverseExport(Context context, final String srcPath, String outputPath, final ExportListener listener) {

        M mediaObject2 = EnhanceVideoEditor.createMedia(srcPath);
        // Unlike the other overload, any non-null media is exported here, not only video; on
        // Android Q and later a VideoObject is also flagged with setAndroidQCompat before export.
        if (mediaObject2 != null) {
            if (mediaObject2 instanceof VideoObject && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VideoObject video = (VideoObject) mediaObject2;
                video.setAndroidQCompat(true);
            }
            startFastExport(context, mediaObject2, outputPath, listener);
        } else {
            if (listener != null) {
                // A path that cannot be opened is reported with a null message, unlike the other
                // overloads, which include the path.
                listener.onExportEnd(VirtualVideo.WHAT_INVALID_PARAM, 0, null);
            }
        }
    }

    /**
     * Same start, progress and cancel flow as startReverseExport but without a VideoConfig2; onEnd
     * releases only the editor, not the media object passed in.
     */
    private static void startFastExport(Context context, final M mediaObject2, String outputPath, final ExportListener listener) {
        final EnhanceVideoEditor mEditor = new EnhanceVideoEditor();
        mEditor.addMedia(mediaObject2);
        mEditor.exportFastReverse(outputPath, new EnhanceVideoEditor.ExportListener2() {
            private boolean cancelled = false;

            @Override
            public void onStart(EnhanceVideoEditor exportEditor) {
                if (listener != null) {
                    listener.onExportStart();
                }
            }

            @Override
            public void onProgress(EnhanceVideoEditor exportEditor, int progress, int total) {
                if (cancelled) {
                    return;
                }
                if (listener != null && !listener.onExporting(progress, total)) {
                    cancelled = true;
                    mEditor.cancelExport();
                }
            }

            @Override
            public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                mEditor.release();

                if (listener != null) {
                    if (ExportChecks.isRecoverable(result)) {
                        listener.onExportEnd(result, 0, null);
                    } else {
                        listener.onExportEnd(VirtualVideo.WHAT_CODE_CORE_INTERNAL, result, null);
                    }
                }
            }
        });
    }

    public static void fastExport(Context context, String outputPath, ExportListener listener,
                                  MediaObject... mediaObjects) {
        // The varargs array is wrapped by Arrays.asList and exported with no music.
        fastExport(context, Arrays.asList(mediaObjects), null, outputPath, listener);
    }

    public static void fastExport(Context context, List<MediaObject> mediaObjectList, String outputPath,
                                  ExportListener listener) {
        fastExport(context, mediaObjectList, null, outputPath, listener);
    }

    public static void fastExport(Context context, List<MediaObject> mediaObjectList, List<Music> musicList,
                                  String outputPath, final ExportListener listener) {
        // An empty list is reported through the listener and returns, while an empty output path
        // throws; the list check runs first, so an empty list with an empty path does not throw.
        if (mediaObjectList == null || mediaObjectList.size() == 0) {
            if (listener != null)
                listener.onExportEnd(VirtualVideo.WHAT_EDITOR_NO_MEDIA, 0, "Export no media");
            return;
        }
        if (TextUtils.isEmpty(outputPath)) {
            throw new NullPointerException("The file name invalid while call fastExport..");
        }

        // Keeps every media object created in this call so onEnd can release them after the editor
        // is released.
        final ArrayList<MediaObject2> mMediaList = new ArrayList<MediaObject2>();
        final EnhanceVideoEditor mEditor = new EnhanceVideoEditor();
        for (MediaObject media : mediaObjectList) {
            // Only entries of MEDIA_VIDEO_TYPE are added; other types are skipped without notice,
            // and trim values are ignored.
            if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                // Intrinsic duration in seconds is turned into whole milliseconds, e.g. 2.5
                // becomes 2500 and 2.0004 becomes 2000.
                long duration = (long) (media.getIntrinsicDuration() * 1000);
                VideoObject o = new VideoObject(media.getMediaPath(), (int) duration,
                        media.getWidth(), media.getHeight(), media.isHasAudio());
                mEditor.addMedia(o);
                mMediaList.add(o);
            }
        }
        if (musicList != null) {
            for (Music music : musicList) {
                // A music entry that makes buildMusic throw InvalidArgumentException, or that
                // yields null, is skipped and the export continues with the rest.
                try {
                    AudioObject audioObject = MediaObjectBuilder.buildMusic(music);
                    if (audioObject != null) {
                        audioObject.setTimeline(0, 0);
                        mEditor.addMedia(audioObject);
                        mMediaList.add(audioObject);
                    }
                } catch (InvalidArgumentException ignored) {
                }
            }
        }
        // Uses the two-argument exportVideo, so no VideoConfig2 or aspect ratio is passed.
        mEditor.exportVideo(outputPath, new EnhanceVideoEditor.ExportListener2() {
            private boolean cancelled = false;

            @Override
            public void onStart(EnhanceVideoEditor exportEditor) {
                if (listener != null) {
                    listener.onExportStart();
                }
            }

            @Override
            public void onProgress(EnhanceVideoEditor exportEditor, int progress,
                                   int total) {
                if (cancelled) {
                    return;
                }
                if (listener != null && !listener.onExporting(progress, total)) {
                    cancelled = true;
                    mEditor.cancelExport();
                }
            }

            @Override
            public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                mEditor.release();
                if (listener != null) {
                    if (ExportChecks.isRecoverable(result)) {
                        listener.onExportEnd(result, 0, null);
                    } else {
                        listener.onExportEnd(VirtualVideo.WHAT_CODE_CORE_INTERNAL, result, null);
                    }
                }
                // release object
                for (MediaObject2 media : mMediaList) {
                    media.release();
                }
            }
        });
    }

    private static void applyTrim(VideoObject videoObject, MediaObject mediaObject) {
        // Seconds to milliseconds with truncation, e.g. a trim start of 1.2345 gives 1234.
        videoObject.setClipRange((int) (mediaObject.getTrimStart() * 1000), (int) (mediaObject.getTrimEnd() * 1000));
    }

    public static void getBackgroundMusicWithVideo(Context context, String srcPath,
                                                   String outPutPath, VideoConfig videoConfig, final CompressVideoListener listener) {
        // With inPoint 0 and duration 0 the duration > 0 test fails, so no clip range is set and
        // the whole audio is extracted.
        getBackgroundMusicWithVideo(context, srcPath, 0, 0, outPutPath, videoConfig, listener);
    }

    /**
     * 提取媒体中的音频，可指定起点与时长（秒）
     */
    public static void getBackgroundMusicWithVideo(Context context, String srcPath,
                                                   float inPoint, float duration, String outPutPath, VideoConfig videoConfig,
                                                   final CompressVideoListener listener) {

        final EnhanceVideoEditor editor = new EnhanceVideoEditor();
        // Only an AudioObject result continues; the listener is called without null checks
        // anywhere in this method, so it must be non-null.
        final M mediaObject2 = EnhanceVideoEditor.createMedia(context, srcPath, true);

        if (mediaObject2 instanceof AudioObject) {
            editor.addMedia(mediaObject2);
            // The clip is set only when inPoint is not negative, duration is positive and
            // nDuration does not exceed getOriginalDuration; the end is capped at the original
            // duration, e.g. with inms 2000, nDuration 5000 and an original of 6000 the range is
            // 2000 to 6000.
            int nDuration = MiscUtils.s2ms(duration);
            if (inPoint >= 0 && duration > 0 && nDuration <= mediaObject2.getOriginalDuration()) {
                int inms = MiscUtils.s2ms(inPoint);
                mediaObject2.setClipRange(inms, Math.min(inms + nDuration, mediaObject2.getOriginalDuration()));
            }

            // The audio configuration comes from videoConfig when given, otherwise null is passed.
            editor.exportVideo(outPutPath, null, videoConfig != null ? videoConfig.getAudioConfiguration() : null,
                    false, new EnhanceVideoEditor.ExportListener2() {

                @Override
                public void onStart(EnhanceVideoEditor exportEditor) {
                    listener.onCompressStart();
                }

                @Override
                public void onProgress(EnhanceVideoEditor exportEditor, int progress, int total) {
                    listener.onProgress(progress, total);
                }

                @Override
                public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                    if (editor != null) {
                        editor.release();
                    }
                    // Negative results delete the partial output; a cancel result is otherwise
                    // silent, while any other negative code reaches onCompressError.
                    if (result >= 0) {
                        listener.onCompressComplete(outPutPath);
                    } else {
                        new File(outPutPath).delete();
                        if (result != VirtualVideo.WHAT_EXPORT_CANCEL) {
                            listener.onCompressError(result);
                        }
                    }
                }
            });
        } else {
            // A non-audio source, including one that cannot be opened, reports OPEN_VIDEO_FAILED.
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Only the latest compressVideo editor is held here. Starting another compression replaces it,
     * so cancelCompress reaches only the newest one. Each onEnd releases its own editor and clears
     * this field only while it still holds that editor.
     */
    private static EnhanceVideoEditor currentEditor;

    public static void compressVideo(Context context, String srcFile, String outputFile, final CompressConfig config,
                                     final CompressVideoListener listener) {
        // Assigned before the source is checked, so from here on cancelCompress targets this call,
        // replacing any earlier compression still running.
        currentEditor = new EnhanceVideoEditor();
        // A null media result skips all setup and reports OPEN_VIDEO_FAILED.
        final M mediaObject2 = EnhanceVideoEditor.createMedia(srcFile);
        if (mediaObject2 != null) {
            currentEditor.addMedia(mediaObject2);
            // Aspect ratio from the requested size, e.g. 720x1280 gives 0.5625; it stays 0 unless
            // both dimensions are set, and it is passed both to calculateSize and to exportVideo.
            float scale = 0;
            // config is dereferenced without a check, so it must be non-null.
            if (config.videoHeight != 0 && config.videoWidth != 0) {
                scale = config.videoWidth * 1.0f / config.videoHeight;
            }
            ArrayList<M> medias = new ArrayList<>();
            medias.add(mediaObject2);
            EnhanceVideoEditor.Size videoSize = new EnhanceVideoEditor.Size(0, 0);
            // videoSize is filled by calculateSize from the single source and the scale; it is the
            // fallback output size and the base for the watermark layout.
            EnhanceVideoEditor.calculateSize(medias, scale, videoSize);

            if (config.enableWatermark) {
                String watermarkPath = null;
                // A configured path wins; otherwise the bundled watermark.png is copied to
                // storage, and a failed copy returns null so no watermark is added.
                if (config.watermarkPath != null) {
                    watermarkPath = config.watermarkPath;
                } else {
                    watermarkPath = copyAssetToStorage(context, "watermark.png");
                }
                if (watermarkPath != null) {
                    // The result is cast to ImageObject, so the watermark path must open as an
                    // image.
                    ImageObject watermarkMedia = (ImageObject) EnhanceVideoEditor.createMedia(watermarkPath);
                    if (watermarkMedia != null) {

                        int bitmapW = watermarkMedia.getWidth();
                        int bitmapH = watermarkMedia.getHeight();

                        int videoW = videoSize.width;
                        int videoH = videoSize.height;

                        int left, top, right, bottom;

                        Rect bitmapRect = new Rect();
                        // Fits the watermark against a 1242x2208 reference frame, e.g. a 720x1280
                        // video gives about 0.5797, so a 200x100 bitmap becomes 115x57.
                        float scalePic = Math.min(videoW * 1.f / 1242, videoH * 1.f / 2208);
                        int w = (int) (bitmapW * scalePic);
                        int h = (int) (bitmapH * scalePic);

                        // The rect values act as fractions: right and bottom scale the watermark
                        // size and left and top position it within the free space, e.g. 115x57
                        // with (1, 1, 0.5, 0.5) on 720x1280 gives 57x28 at left 663, top 1252.
                        if (config.compressWatermarkRectF != null) {
                            w *= config.compressWatermarkRectF.right;
                            h *= config.compressWatermarkRectF.bottom;
                            left = (int) ((videoW - w) * config.compressWatermarkRectF.left);
                            top = (int) ((videoH - h) * config.compressWatermarkRectF.top);
                        } else {
                            if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_BOTTOM) {
                                //左下角
                                left = 0;
                                top = videoH - h;
                            } else if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_TOP) {
                                //左上角
                                left = 0;
                                top = 0;
                            } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_BOTTOM) {
                                //右下角
                                left = videoW - w;
                                top = videoH - h;
                            } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_TOP) {
                                //右上角
                                left = videoW - w;
                                top = 0;
                            } else {
                                left = 0;
                                top = 0;
                            }
                        }
                        // The rectangle is rebuilt from the chosen corner plus the scaled size, so
                        // it always spans exactly w by h.
                        right = left + w;
                        bottom = top + h;
                        bitmapRect.set(left, top, right, bottom);
                        OverlayImage mark = new OverlayImage(watermarkPath, w, h);
                        mark.setShowRectangle(bitmapRect, bitmapRect, w, h);
                        mark.setAnimation(VisualM.AnimationType.STATIC);
                        mark.setTimeline(-mediaObject2.getClipStart(), 0);
                        mark.setOther(0);
                        currentEditor.addMedia(mark);

                        // The image object was needed only to read the bitmap size; the overlay
                        // uses the path itself, so it can be released here.
                        watermarkMedia.release();
                    }

                }
            }

            VideoConfig2 videoConfig = new VideoConfig2();

            // bitRate -1.0 leaves the editor's bitrate unset; otherwise it is multiplied by
            // 1000000, so the default 4.0 becomes 4000000.
            if (config.bitRate != -1.0) {
                videoConfig.setBitrate((int) (config.bitRate * 1000000));
            }

            videoConfig.setFrameRate(config.frameRate);

            videoConfig.setHardwareEnabled(config.enableHWCode);
            // Looping follows enableHWCode and is forced off when AlvaZa forces software decoding.
            videoConfig.setLooping(config.enableHWCode);

            // Software decoding forced by AlvaZa overrides the looping set above; hardware
            // encoding itself stays as configured.
            if (config.enableHWCode && AlvaZa.isForceSWDecoder()) {
                videoConfig.setLooping(false);
            }

            // Each dimension falls back on its own, e.g. videoWidth 540 with videoHeight 0 keeps
            // width 540 and takes the height from videoSize.
            videoConfig.setSize(config.videoWidth == 0 ? videoSize.width : config.videoWidth, config.videoHeight == 0 ? videoSize.height : config.videoHeight);

            currentEditor.exportVideo(outputFile, videoConfig, null, new EnhanceVideoEditor.ExportListener2() {
                @Override
                public void onStart(EnhanceVideoEditor exportEditor) {
                    listener.onCompressStart();
                }

                @Override
                public void onProgress(EnhanceVideoEditor exportEditor, int progress, int total) {
                    listener.onProgress(progress, total);
                }

                @Override
                public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                    // Releases the editor that ran this export and clears the static field only if
                    // no newer compression has replaced it, so a later call's editor stays
                    // cancellable.
                    exportEditor.release();
                    if (currentEditor == exportEditor) {
                        currentEditor = null;
                    }
                    // Same end handling as audio extraction: success reports the output path, and
                    // a negative result deletes the file and reports every code except a cancel.
                    if (result >= 0) {
                        listener.onCompressComplete(outputFile);
                    } else {
                        new File(outputFile).delete();
                        if (result != VirtualVideo.WHAT_EXPORT_CANCEL) {
                            if (result == VirtualVideo.RESULT_CORE_ERROR_ENCODE_VIDEO && config.enableHWCode) {
                                listener.onCompressError(result);
                            } else {
                                listener.onCompressError(result);
                            }
                        }
                    }
                }
            }, scale);
        } else {
            // A null media result reports OPEN_VIDEO_FAILED, and the editor just created stays in
            // currentEditor without any media.
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }

    }


    /**
     * 取消压缩视频
     */
    public static void cancelCompress() {
        // Does nothing when no compression has started or the last one has already ended, and
        // reaches only the most recent compressVideo call.
        if (currentEditor != null) {
            currentEditor.cancelExport();
        }
    }

    /**
     * The target path comes from PathBuilder.build with an empty first argument; an existing file
     * is rewritten only when its length differs from the asset's length, and the path is returned
     * only if the file exists afterwards, with null on IOException.
     */
    private static String copyAssetToStorage(Context context, String assetName) {
        Resources r = context.getResources();
        String out_file = PathBuilder.build("", assetName);
        File wf;
        try {
            wf = new File(out_file);
            if (wf.exists()) {
                //判断文件大小,存在大小不相等
                if (CoreUtils.getAssetResourceLen(r.getAssets(), assetName) != wf.length()) {
                    //复制文件
                    CoreUtils.assetRes2File(r.getAssets(), assetName,
                            wf.getAbsolutePath());
                }
            } else {
                CoreUtils.assetRes2File(r.getAssets(), assetName, wf.getAbsolutePath());
            }
            if (wf.exists()) {
                return out_file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * compressVideoWebp 压缩视频到webp
     * @param context 上下文
     * @param srcFile 原视频
     * @param outputFile 输出的webp的存储路径
     * @param videoconfig 配置信息
     * @param start 开始时间
     * @param end 结束时间
     * @param listener 回调监听
     */
    public static void compressVideoWebp(Context context, String srcFile, String outputFile,
                                         final VideoConfig videoconfig, float start, float end, final CompressVideoListener listener) {
        // videoconfig and listener are used without null checks, so both must be non-null.
        final EnhanceVideoEditor editor = new EnhanceVideoEditor();
        final M mediaObject2 = EnhanceVideoEditor.createMedia(
                srcFile);
        if (mediaObject2 != null) {
            // Start and end seconds become milliseconds before the media is added, e.g. 1.5 to 4.0
            // gives 1500 to 4000.
            mediaObject2.setClipRange((int) (start * 1000), (int) (end * 1000));
            editor.addMedia(mediaObject2);
            float scale = 0;
            if (videoconfig.getVideoHeight() != 0 && videoconfig.getVideoWidth() != 0) {
                scale = videoconfig.getVideoWidth() * 1.0f / videoconfig.getVideoHeight();
            }
            ArrayList<M> medias = new ArrayList<M>();
            medias.add(mediaObject2);
            EnhanceVideoEditor.Size videoSize = new EnhanceVideoEditor.Size(0, 0);
            EnhanceVideoEditor.calculateSize(medias, scale, videoSize);
            VideoConfig2 config2 = new VideoConfig2();
            config2.setSize(videoconfig.getVideoWidth(), videoconfig.getVideoHeight());
            // The bitrate is passed through unchanged here, unlike compressVideo, which multiplies
            // by 1000000.
            if (videoconfig.getVideoEncodingBitRate() != -1) {
                config2.setBitrate(videoconfig.getVideoEncodingBitRate());
            }
            // Webp output always runs in software without looping, whatever isEnableHWEncoder
            // returns.
            config2.setHardwareEnabled(false);
            config2.setLooping(false);

            // This second setSize decides the output size: a zero width or height is replaced by
            // the computed videoSize value.
            config2.setSize(videoconfig.getVideoWidth() == 0 ? videoSize.width : videoconfig.getVideoWidth(), videoconfig.getVideoHeight() == 0 ? videoSize.height : videoconfig.getVideoHeight());

            editor.exportVideo(outputFile, config2, null, new EnhanceVideoEditor.ExportListener2() {
                // Stall detection state: lastProgress holds the highest progress seen and
                // lastProgressTime the moment it last rose.
                private final int stallTimeout = 1000 * 8; //保存中 8 秒钟进度没有增长则判定为错误
                private long lastProgressTime = 0;
                int lastProgress = 0;

                @Override
                public void onProgress(EnhanceVideoEditor exportEditor, int progress, int total) {
                    // When progress has not risen for more than 8000 ms the export is cancelled
                    // and that progress value is not forwarded to the listener.
                    if (progress == lastProgress && (System.currentTimeMillis() - lastProgressTime) > stallTimeout) {
                        Log.e("EnhanceVideoEditor", "onSaving: " + progress + "/" + total);
                        editor.cancelExport();
                    } else {
                        // Only a rise resets the timer; a repeated or lower value is still
                        // forwarded but does not count as progress.
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            lastProgressTime = System.currentTimeMillis();
                        }
                        listener.onProgress(progress, total);
                    }
                }

                @Override
                public void onStart(EnhanceVideoEditor exportEditor) {
                    // Resets the stall baseline so the 8 second window starts at export start.
                    lastProgress = 0;
                    lastProgressTime = System.currentTimeMillis();
                    listener.onCompressStart();
                }

                @Override
                public void onEnd(EnhanceVideoEditor exportEditor, int result) {
                    editor.release();
                    if (result >= 0) {
                        listener.onCompressComplete(outputFile);
                    } else {
                        // Every negative result, including a cancel and a stall cancel, deletes
                        // the output and reaches onCompressError, unlike the other compress
                        // callbacks, which stay silent on cancel.
                        FileUtils.deleteAll(outputFile);
                        if (result != VirtualVideo.WHAT_EXPORT_CANCEL) {
                            if (result == VirtualVideo.RESULT_CORE_ERROR_ENCODE_VIDEO && videoconfig.isEnableHWEncoder()) {
                                listener.onCompressError(result);
                            } else {
                                listener.onCompressError(result);
                            }
                        } else {
                            listener.onCompressError(result);
                        }
                    }
                }
            }, scale);
        } else {
            // A null media result reports the literal code -263 rather than OPEN_VIDEO_FAILED.
            listener.onCompressError(-263);
        }

    }

    /**
     * Public mutable settings read only by compressVideo: bitRate -1.0 keeps the editor's default,
     * a zero width or height falls back to the computed size, and a non-null
     * compressWatermarkRectF overrides watermarkPosition.
     */
    public static class CompressConfig {
        public double bitRate = 4.0;// 默认为4.0
        public int frameRate = 25; //默认25帧
        public boolean enableWatermark = false;//是否打上自带的水印.默认不打水印
        public boolean enableHWCode = true;

        public int watermarkPosition = WATERMARK_LEFT_BOTTOM;
        public String watermarkPath;
        public int videoWidth = 0; // 压缩后的视频宽
        public int videoHeight = 0; // 压缩后的视频高
        public RectF compressWatermarkRectF = null;

        /**
         * Leaves frameRate at its default of 25.
         */
        public CompressConfig(double bitRate, boolean enableWatermark,
                              boolean enableHWCode, int watermarkPosition, int videoWidth, int videoHeight, RectF watermarkRect) {
            this.bitRate = bitRate;
            this.enableWatermark = enableWatermark;
            this.enableHWCode = enableHWCode;
            this.watermarkPosition = watermarkPosition;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.compressWatermarkRectF = watermarkRect;
        }

        /**
         * Delegates the shared fields, then overrides only frameRate.
         */
        public CompressConfig(double bitRate, int frameRate, boolean enableWatermark,
                              boolean enableHWCode, int watermarkPosition, int videoWidth, int videoHeight, RectF watermarkRect) {
            this(bitRate, enableWatermark, enableHWCode, watermarkPosition, videoWidth, videoHeight, watermarkRect);
            this.frameRate = frameRate;
        }

        /**
         * Values for watermarkPosition; compressVideo treats any other value as top-left.
         */
        public static final int WATERMARK_LEFT_BOTTOM = 0;
        public static final int WATERMARK_LEFT_TOP = 1;
        public static final int WATERMARK_RIGHT_BOTTOM = 2;
        public static final int WATERMARK_RIGHT_TOP = 3;
    }

}
