/*
 * Wraps a native video editing engine: a static initialize call loads the native libraries and
 * keeps the application context, and every editor built afterwards gets its own native context
 * through native_setup. Filter sources live in two static registries shared by all editors (file
 * sources keyed from 256, custom shader sources from 512), and each new editor replays them into
 * its native context. Each instance keeps a SortedMediaList of M items indexed by hash code,
 * derives the output size from their aspect ratios before every build or export, and forwards
 * playback, snapshot and export calls to native methods. The native side calls back through
 * postEventFromNative, which answers image decode, video probe and custom draw requests on the
 * calling thread and posts every other event to an EventHandler that feeds dispatchMessage and the
 * registered listeners. The call order is initialize, then the constructor, then addMedia and
 * build before start or export, and release at the end.
 */
package com.alvaza.internal.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.base.ireader.ExImageReader;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.graphics.RenderNode;
import com.alvaza.internal.audiowave.AudioWaveData;
import com.alvaza.internal.audiowave.ShaderParams;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.EditableMedia;
import com.alvaza.internal.editor.modal.EffectHost;
import com.alvaza.internal.editor.modal.EffectParams;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaInfo;
import com.alvaza.internal.editor.modal.ParticleEffect;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.models.AudioWavePointInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Not thread-safe as a whole: only the decode helpers, probeVideoInfo and readVideoInfo are
 * synchronized, and custom drawing is serialized through drawLock; all other state is plain fields
 * read from whichever thread calls in.
 */
public final class EnhanceVideoEditor implements ModelFilter {

    /**
     * Set to false at the start of initialize and to true only after native_init returns, so if
     * native init throws the flag stays false and the constructor keeps refusing to build editors.
     */
    private static boolean initialized;
    /**
     * Holds the application context rather than the one passed to initialize; it is used for
     * assets, system services, the screen-off receiver and the no-context overloads of createMedia
     * and fileExists.
     */
    private static Context appContext;
    /**
     * Static and shared by every editor; handles start at 512 and each new editor sends these
     * sources to its native context after the file sources.
     */
    private static SparseArray<ShaderParams> customSourceRegistry = new SparseArray<>();
    /**
     * Only stored and returned through the static accessors below.
     */
    private static String storagePath;
    /**
     * Static and shared by every editor; handles start at 256 and the registry holds at most 256
     * entries.
     */
    private static SparseArray<ShaderParams> fileSourceRegistry = new SparseArray<>();
    /**
     * Bound to the looper of the constructing thread, falling back to the main looper; release
     * clears its pending messages and sets it to null.
     */
    private EventHandler eventHandler;
    /**
     * EventHandler drops messages and release skips native_release while this field is zero.
     */
    private long m_lNativeContext;
    /**
     * Every M added to this editor, ordered by position and indexed by hash code for getMediaById.
     */
    private SortedMediaList mediaList;
    /**
     * Root node handed to native_setup and used as the canvas source for custom drawing; destroyed
     * and nulled in release.
     */
    private RenderNode renderNode;
    /**
     * Set only by native event 501 and used as the canvas size for native draw requests (event
     * 500).
     */
    private int renderWidth, renderHeight;
    /**
     * The ratio returned by the last calculateSize call in updateSize; every native_setExportParam
     * call sends it.
     */
    private double aspectRatio;
    /**
     * Adds bit 2 to the build flags, but only when build is called for a project.
     */
    private boolean keepAudioTrack;
    private boolean previewMode;
    /**
     * Overwritten by updateSize before each build or export; also the fallback request size when
     * the native side asks for an image with a non-positive width or height.
     */
    private int outputWidth = 640;
    private int outputHeight = 360;
    /**
     * Opaque black, painted into the caller's bitmap before each captureFrame.
     */
    private int clearColor = 0xff000000;
    /**
     * True once the native snapshot has been prepared (modes 0 or 4); releaseSnapshot and reset
     * clear it.
     */
    private boolean snapshotReady = false;
    /**
     * Base size for updateSize; setMaxSize keeps it at 112 or more.
     */
    private int maxSize = 720;
    /**
     * Created lazily and registered only when the export wake lock cannot be acquired.
     */
    private BroadcastReceiver screenOffReceiver = null;
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private MessageListener messageListener;
    private ExportListener2 exportListener;
    private Bitmap bitmap;
    /**
     * -1 until setAudioNsLevel is called; keeps the last requested level even when the native call
     * fails.
     */
    private int audioNsLevel = -1;
    // decode mode, from 0 to 3
    private int mode;
    private boolean soundOn;
    private PositionListener positionListener;
    /**
     * Partial wake lock held while an export runs; released by the export-finished message (102)
     * or by release.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created lazily by ensureDecodeObjects and reused by every decode so each request fills the
     * same options, bounds and padding objects; release nulls all three.
     */
    private BitmapFactory.Options decodeOptions;
    private Rect imageBounds;
    private Rect paddingRect;
    private SaveProgressListener saveProgressListener;
    /**
     * Filled by probeVideoInfo when the native side asks for video details (event 400); release
     * sets it to null.
     */
    private VideoConfig2 exportConfig = new VideoConfig2();
    /**
     * Serializes custom drawing so two native draw requests never open the render node at the same
     * time.
     */
    private final Object drawLock = new Object();

    /**
     * Throws unless initialize has run, then creates the list and root node before initNative,
     * because native_setup receives that node.
     */
    public EnhanceVideoEditor() {
        if (!isInitialized())
            throw new IllegalStateException("AlvaZa not initialized!");
        mediaList = new SortedMediaList();
        renderNode = RenderNode.createRootNode();
        // The native context has to exist before registerCustomFilters, which sends every
        // registered source to it.
        initNative();
        registerCustomFilters();
    }


    /**
     * Sends every registered source with type 0, file sources first; the first exception stops the
     * loop, so sources after it are not sent, and it is only logged.
     */
    private void registerCustomFilters() {
        try {
            for (int i = 0; i < fileSourceRegistry.size(); i++)
                native_customFilter(0, fileSourceRegistry.valueAt(i).serialize());

            for (int i = 0; i < customSourceRegistry.size(); i++)
                native_customFilter(0, customSourceRegistry.valueAt(i).serialize());
        } catch (Exception e) {
            Logger.info("AlvaZa(Editor)", "Register custom filter failed."
                    + e.getMessage());
        }
    }

    /**
     * Resolves a directory for the target path: a missing path or a file uses its parent, and a
     * missing parent falls back to external storage.
     */
    private double availableStorageMb(String path) {
        File dir = new File(path);
        if (!dir.exists() || dir.isFile())
            dir = dir.getParentFile();
        if (!dir.exists()) {
            dir = Environment.getExternalStorageDirectory();
        }
        // The free space is measured on whichever directory survived the checks above.
        StatFs fs = new StatFs(dir.getAbsolutePath());
        long blockSize, availableBlocks;
        // The long-valued StatFs getters are only used on API 18 and later; older devices use the
        // int versions.
        if (EditorUtils.isJellyBeanMr2OrLater()) {
            blockSize = fs.getBlockSizeLong();
            availableBlocks = fs.getAvailableBlocksLong();
        } else {
            blockSize = fs.getBlockSize();
            availableBlocks = fs.getAvailableBlocks();
        }
        // Four blocks are kept back as a reserve; for example 1000 free blocks of 4096 bytes give
        // 996 × 4096 / 1048576 ≈ 3.89 MB.
        return ((double) (availableBlocks - 4) * blockSize) / 1024D / 1024D;
    }

    /**
     * Looks in the custom registry first, then the file registry; the released source gets handle
     * -1, so registerCustomSource would give it a new handle if it is registered again. Returns
     * false when neither registry holds the tag.
     */
    public static boolean releaseFilter(int tag) {
        ShaderParams src = customSourceRegistry.get(tag);
        if (src != null) {
            src.setHandle(-1);
            customSourceRegistry.remove(tag);
            return true;
        }
        src = fileSourceRegistry.get(tag);
        if (src != null) {
            fileSourceRegistry.remove(tag);
            src.setHandle(-1);
            return true;
        }
        return false;
    }

    /**
     * Creates each decode helper once and keeps it for later requests.
     */
    private void ensureDecodeObjects() {
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
        }

        if (imageBounds == null) {
            imageBounds = new Rect();
        }

        if (paddingRect == null) {
            paddingRect = new Rect();
        }
    }

    /**
     * Only videos, groups and images other than OverlayImage and CustomDrawM take part in the size
     * calculation.
     */
    public static float calculateSize(List<M> medias, float aspect,
                                      int baseSize, Size size, boolean align16, boolean squareMayScale) {

        // Keeps the qualifying items, passes them to the EditableMedia overload (whose argument
        // order differs), and clears the temporary list on every exit path.
        List<EditableMedia> editableFiles = new ArrayList<EditableMedia>();
        try {
            for (M item : medias) {
                if (item instanceof VideoObject
                        || item instanceof MGroup
                        || (item instanceof ImageObject && !(item instanceof OverlayImage) && !(item instanceof CustomDrawM))) {
                    editableFiles.add((EditableMedia) item);
                }
            }

            return calculateSize(editableFiles, size, aspect, baseSize, align16, squareMayScale);
        } finally {
            editableFiles.clear();
        }
    }

    /**
     * Uses a base size of 720, width alignment to 16 and square rescaling.
     */
    public static float calculateSize(List<M> medias, float aspect,
                                      Size size) {
        return calculateSize(medias, aspect, 720, size, true, true);
    }

    /**
     * Picks a ratio (the given one, or one derived from the media when it is not positive), then
     * derives a width and height aligned to 2 or 16 from baseSize, writes them into size and
     * returns the ratio it used.
     */
    public static float calculateSize(List<EditableMedia> medias, Size size,
                                      float aspectRatio, int baseSize, boolean alignAuto, boolean mightReset) {
        int widthAligned, heightAligned;
        AspectState aspectState = new AspectState();
        // With no positive ratio given, each item's display ratio is folded in until updateAspect
        // reports a conflict; with no items a non-positive ratio falls to 16:9 in the else branch.
        if (aspectRatio <= 0 && medias != null && medias.size() > 0) {
            for (EditableMedia file : medias) {
                if (!updateAspect(file, aspectState, aspectRatio))
                    break;
            }

            // Not all have the same aspect ratio
            if (!aspectState.aspectMatches && aspectState.count > 1 && aspectState.aspectRatio != 1.0f) {
                if (aspectState.aspectRatio > 1.0f)
                    aspectState.aspectRatio = 16 / 9f;
                else
                    aspectState.aspectRatio = 9 / 16f;
            }
        } else {
            // A positive caller ratio is used as is; a non-positive one becomes 16:9.
            aspectState.aspectRatio = aspectRatio > 0 ? aspectRatio : 16 / 9f;
        }

        if (aspectState.aspectRatio >= 1) {// 宽或者正方形
            if (aspectState.aspectRatio == 1) {// 正方形。
                // With base 720 the square side is the root of a 720 × 406 area: (int)(720 /
                // 1.7778) = 405, aligned to 406, √292320 ≈ 540.7, floored to 540 and aligned to 16
                // gives 544 × 544. Without rescaling it would be 720 × 720.
                if (mightReset)
                    widthAligned = heightAligned = alignUp((int) Math.floor(Math.pow(baseSize * alignUp((int) (baseSize / (16 / 9f)), 2), 0.5)),
                            alignAuto ? 16 : 2);
                else
                    widthAligned = heightAligned = alignUp(baseSize,
                            alignAuto ? 16 : 2);
            } else {
                // Width follows the base and height follows the ratio; for 16:9 and base 720,
                // width 720 and height (int)(720 / 1.7778) = 405, aligned up to 406.
                widthAligned = alignUp(baseSize,
                        alignAuto ? 16 : 2);
                heightAligned = alignUp((int) (widthAligned / aspectState.aspectRatio), 2);
            }
        } else {//高
            // A ratio of 0 can reach this branch when every item reported 0; it then becomes 16:9
            // but still takes the portrait formulas, giving 1280 × 720 for base 720.
            if (aspectState.aspectRatio <= 0) {
                aspectState.aspectRatio = 16 / 9f;
            }
            // Height follows the base and width follows the ratio; for 9:16 and base 720, height
            // 720 and width (int)(720 × 0.5625) = 405, aligned to 16 gives 416.
            heightAligned = alignUp(baseSize, 2);
            widthAligned = alignUp((int) (heightAligned * aspectState.aspectRatio), alignAuto ? 16 : 2);
        }

        // A null size is allowed when only the ratio is wanted.
        if (size != null) {
            size.width = widthAligned;
            size.height = heightAligned;
        }
        // This may differ from the argument: a snapped, square or default ratio is what callers
        // store.
        return aspectState.aspectRatio;
    }

    /**
     * File sources get the lowest free handle from 256 upward, with at most 256 entries. The
     * method returns -1 for an empty path, an unreadable or empty stream, or a full registry.
     */
    public static int registerFileSource(Context context, String path) {
        // The stream is opened only to prove the source is readable and non-empty; it is closed on
        // every path.
        InputStream imageStream = null;
        try {
            if (TextUtils.isEmpty(path))
                return -1;

            if (path.startsWith("asset:/") && context != null) {
                imageStream = context.getAssets().open(
                        path.replaceFirst("asset:///", "").replaceFirst("asset://", ""));
            } else {
                imageStream = new FileInputStream(path);
            }
            // A non-empty stream and fewer than 256 entries are both needed; the loop takes the
            // lowest free key, so with 256 and 257 in use the new source gets 258.
            if (imageStream.available() > 0 && fileSourceRegistry.size() < 256) {
                int handle = 256;
                while (fileSourceRegistry.indexOfKey(handle) >= 0)
                    handle++;
                ShaderParams source = new ShaderParams();
                source.setHandle(handle);
                source.setSource(1, path);
                fileSourceRegistry.put(handle, source);

                return handle;
            }
        } catch (FileNotFoundException fe) {
        } catch (IOException e) {
        } finally {
            try {
                if (imageStream != null)
                    imageStream.close();
            } catch (IOException e) {
            }
        }
        return -1;
    }

    /**
     * Only ShaderParams can be registered. A handle of -1 means unregistered and gets the lowest
     * free handle from 512 upward. An already-registered source returns its handle without being
     * added again.
     */
    public static int registerCustomSource(EffectParams effectParams) {
        if (effectParams instanceof ShaderParams) {
            ShaderParams source = (ShaderParams) effectParams;
            // The lowest free key at 512 or above is used, so with 512 and 513 taken the source
            // gets 514.
            if (source.getHandle() == -1) {
                int handle = 512;
                while (customSourceRegistry.indexOfKey(handle) >= 0)
                    handle++;
                source.setHandle(handle);
                customSourceRegistry.put(source.getHandle(), source);
                return source.getHandle();
            }
            return source.getHandle();
        }
        return -1;
    }

    /**
     * Static and synchronized, so every call in the process shares one lock and retriever probes
     * never overlap; returns the duration in milliseconds, or -1 when any step throws.
     */
    private synchronized static int readVideoInfo(String path,
                                                  VideoConfig2 cfg) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            if (cfg != null) {
                // Rotation is read only on API 17 and later; earlier devices keep whatever
                // rotation cfg already held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    cfg.setRotation(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));

                // A 90° or 270° rotation swaps the stored dimensions, so a 1920 × 1080 stream
                // rotated 90° is reported as 1080 × 1920.
                boolean swap = cfg.getRotation() % 180 != 0;
                int width = Integer.parseInt(retriever.extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                cfg.setHasAudio("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
                cfg.setSize(width, height);
            }
            // A missing duration makes parseInt throw, which the catch turns into -1.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                // release can throw IOException on newer API levels; that failure is ignored.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    public static int probeMedia(String path, VideoConfig2 cfg, MediaInfo info) {
        return probeMedia(path, cfg, info, false);
    }

    /**
     * Delegates with no extra tags for the native probe.
     */
    public static int probeMedia(String path, VideoConfig2 cfg, MediaInfo info, boolean ignoreDecoder) {
        return probeMedia(path, cfg, info, null, ignoreDecoder);
    }

    /**
     * Tries the platform retriever first unless ignoreDecoder is set, then the native probe when
     * the editor is initialized; returns the duration or the native result, and 0 when an
     * exception escapes.
     */
    public static int probeMedia(String path, VideoConfig2 cfg, MediaInfo info, String[] extras, boolean ignoreDecoder) {
        try {
            int duration = -1;
            if (!ignoreDecoder)
                duration = readVideoInfo(path, cfg);
            // When the native probe is not available the retriever is tried (again, unless
            // ignoreDecoder skipped it) and the failure is logged.
            if (duration == -1) {
                if (isInitialized()) {
                    // Null arguments are replaced with fresh objects so the native call always
                    // gets value arrays; a cfg created here is not visible to the caller.
                    if (cfg == null)
                        cfg = new VideoConfig2();
                    if (info == null)
                        info = new MediaInfo();
                    info.clear();
                    duration = native_getMediaInfo(path,
                            cfg.getValues(), info.getParams(), extras);
                    cfg.setHasAudio(info.hasAudio());
                } else {
                    duration = readVideoInfo(path, cfg);
                    Logger.info("AlvaZa(Editor)",
                            "AlvaZa not initialized!");
                }

            }
            // Every probed config gets a fixed 1,200,000 bit/s bitrate, whatever the source had.
            if (cfg != null)
                cfg.setBitrate(1200000);
            return duration;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Answers native decode requests (event 300) in two passes, first bounds only and then a
     * sampled decode; the previous bitmap is recycled first, so the one returned here stays valid
     * only until the next load or release.
     */
    private synchronized Bitmap loadBitmap(int reqWidth, int reqHeight,
                                           String path) {
        recycleBitmap();
        ensureDecodeObjects();
        // Non-positive request sizes fall back to the current output size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            reqWidth = this.outputWidth;
            reqHeight = this.outputHeight;
        }

        if (decodeBitmap(path, true, 0)) {
            if (decodeBitmap(path, false, EditorUtils.computeInSampleSize(decodeOptions,
                    reqWidth, reqHeight))) {
                return bitmap;
            }
        }

        return null;
    }

    /**
     * Answers native bounds requests (event 301) without decoding pixels; the returned Rect is the
     * shared imageBounds object and is overwritten by the next call.
     */
    private synchronized Rect loadImageBounds(String path, int reqWidth,
                                              int reqHeight) {
        InputStream imageStream = null;
        try {
            ensureDecodeObjects();
            imageStream = openStream(getAppContext(), path);
            // inSampleSize is reset because the options are shared with loadBitmap.
            decodeOptions.inSampleSize = 0;
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
                if (reqWidth <= 0 || reqHeight <= 0) {
                    reqWidth = this.outputWidth;
                    reqHeight = this.outputHeight;
                }
                int sampleSize = EditorUtils.computeInSampleSize(decodeOptions,
                        reqWidth, reqHeight);

                // Left and top hold the sampled size and right and bottom the full size; for a
                // 4000 × 3000 image with sample size 4 the result is (1000, 750, 4000, 3000).
                int paddingWidth = decodeOptions.outWidth / sampleSize;
                int paddingHeight = decodeOptions.outHeight / sampleSize;
                imageBounds.set(paddingWidth, paddingHeight,
                        decodeOptions.outWidth, decodeOptions.outHeight);
                return imageBounds;
            }
        } catch (Exception e) {
            Logger.warn("AlvaZa(Editor)",
                    "loadImageBounds unable to decode stream: " + e);
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Null means the stream could not be decoded or reported no positive size.
        return null;
    }

    /**
     * Uses the stored application context, which is null until initialize has run.
     */
    public static M createMedia(String path) {
        return createMedia(appContext, path);
    }

    public static M createMedia(Context ctx, String path) {
        return createMedia(ctx, path, false);
    }

    /**
     * Builds an item from the MIME type derived from the path; returns null for an empty path, a
     * type that is not video, audio or image, or an image whose size cannot be read.
     */
    public static M createMedia(Context ctx, String path,
                                boolean recognizeMediaType) {
        if (TextUtils.isEmpty(path))
            return null;

        String mimeType = EditorUtils.getMimeType(path);
        M item = null;
        if (mimeType.contains("video")) {
            // The probe result, which is a duration or a failure code, is passed to the
            // constructor as is.
            VideoConfig2 config = new VideoConfig2();
            final int resultCode = probeMedia(path, config, null);
            // Audio-only containers with a video MIME type become AudioObject only when
            // recognizeMediaType is set; otherwise they stay VideoObject with the audio-only flag.
            final boolean audioOnly = recognizeMediaType && config.isAudioOnly();
            if (audioOnly) {
                item = new AudioObject(path, resultCode);
            } else {
                item = new VideoObject(path, resultCode, config.getWidth(),
                        config.getHeight(), config.isAudioOnly());
            }
        } else if (mimeType.contains("audio")) {
            final int resultCode = probeMedia(path, null, null);
            item = new AudioObject(path, resultCode);
        } else if (mimeType.contains("image")) {
            // Only the image bounds are decoded; no pixels are loaded here.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            InputStream in = null;
            try {
                in = openStream(ctx, path);
                BitmapFactory.decodeStream(in, null, bitmapOptions);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
            }
            if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
                ImageObject image = new ImageObject(path, 0,
                        bitmapOptions.outWidth, bitmapOptions.outHeight);
                item = image;
                // JPEG rotation comes from EXIF; only the three rotate values map to degrees, and
                // every other orientation, including flips, leaves 0.
                if (mimeType.contains("jpeg")) {
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        int degree = 0;
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                        }
                        image.setRotation(degree);
                    } catch (IOException ignore) {
                    }
                } else if (mimeType.contains("gif") || mimeType.contains("apng")) {
                    image.setFrameCount(probeMedia(path, null, null, true));
                    image.setAnimation(VisualM.AnimationType.STATIC);
                }
            }
        }

        if (item != null)
            item.setMimeType(mimeType);
        return item;
    }

    /**
     * Needs initialize; returns null when it has not run or when the native sampler gives no data.
     */
    public static AudioWavePointInfo getAudioWave(String path, int startTime, int endTime, int outPointNum) {
        if (!isInitialized()) {
            Logger.info("AlvaZa(Editor)", "AlvaZa not initialized!");
            return null;
        }

        final byte[] data = native_getAudioWavePoint(path, startTime, endTime, outPointNum);
        if (data != null) {
            return new AudioWaveData(data);
        }
        return null;
    }

    /**
     * Called before every build and export so the stored size and ratio match the current media;
     * every EffectHost in the list then gets the new output size.
     */
    private void updateSize(float aspectRatio, boolean alignAuto,
                            boolean mightScale) {

        Size size = new Size(0, 0);
        this.aspectRatio = calculateSize(mediaList, aspectRatio, this.getMaxSize(), size, alignAuto, mightScale);
        this.outputWidth = size.width;
        this.outputHeight = size.height;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i) instanceof EffectHost)
                ((EffectHost) mediaList.get(i)).onSizeChanged(outputWidth, outputHeight, this);
        }
    }

    /**
     * Keeps the application context, not the one passed in; the five tokens, in this order, are
     * handed to native_init together with the asset manager.
     */
    public static void initialize(Context ctx, String key1, String licenseId,
                                  String key2, String key3) {
        if (ctx == null)
            throw new IllegalArgumentException("Context invalid.");
        ctx = ctx.getApplicationContext();
        String[] tokens = new String[]{key1, key2,
                ctx.getPackageName() + "-" + licenseId,
                EditorUtils.getPackageHash(ctx), key3};
        initialized = false;
        SurfaceRenderer.loadNativeLibraries();
        native_init(EditorUtils.isEnabled(),
                EditorUtils.getProviderInfo(), tokens,
                ctx.getAssets());
        // The image reader needs its own native init on KitKat and later.
        if (CoreUtils.hasKitKat()) {
            ExImageReader.native_init();
        }
        appContext = ctx;
        initialized = true;
    }

    /**
     * Events are delivered on the constructing thread's looper when it has one, else on the main
     * looper.
     */
    private void initNative() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        // The editor is passed inside a WeakReference, so native callbacks find null once it has
        // been collected.
        native_setup(new WeakReference<EnhanceVideoEditor>(this), renderNode);
    }

    /**
     * Answers native probe requests (event 400) by filling the shared exportConfig; returns its
     * value array, or null when the retriever failed.
     */
    private synchronized int[] probeVideoInfo(final String videoPath) {
        final int duration = readVideoInfo(videoPath, exportConfig);
        int[] info = null;
        if (duration >= 0) {
            exportConfig.setDuration(duration);
            exportConfig.setBitrate(1200000);
            info = exportConfig.getValues();
        }
        return info;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Answers native draw requests (event 500): looks up the item by id and draws only CustomDrawM
     * items at the given time on a canvas of the last render size.
     */
    private void drawCustomContent(int id, int time) {
        M media = getMediaById(id);
        if (media instanceof CustomDrawM) {
            synchronized (drawLock) {
                CustomDrawM drawM = (CustomDrawM) media;
                com.alvaza.graphics.Canvas canvas = renderNode.start(renderWidth, renderHeight);
                // end runs in finally so the render node is always closed, even when the drawing
                // throws.
                try {
                    drawM.draw(canvas, time);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    renderNode.end(canvas);
                }
            }
        }
    }

    /**
     * Reads the device's output sample rate and frames per buffer, falling back to 44100 and 192
     * when a property is missing or not a number; without an AudioManager the MediaInfo keeps its
     * defaults.
     */
    private MediaInfo buildAudioConfig() {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        MediaInfo info = new MediaInfo();
        if (audioManager != null) {
            int sampleRate = 44100;
            try {
                sampleRate = Integer.parseInt(audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE"));
            } catch (Exception e) {
            }
            int framesPerBuffer = 192;
            try {
                framesPerBuffer = Integer.parseInt(audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER"));
            } catch (Exception e) {
            }
            info.setFramesPerBuffer(framesPerBuffer);
            info.setSampleRate(sampleRate);
        }
        return info;
    }

    /**
     * Returns the registered objects themselves in a new list, file sources first.
     */
    public static List<EffectParams> getFilters() {
        List<EffectParams> filters = new ArrayList<>();
        for (int i = 0; i < fileSourceRegistry.size(); i++) {
            filters.add(fileSourceRegistry.valueAt(i));
        }
        for (int i = 0; i < customSourceRegistry.size(); i++) {
            filters.add(customSourceRegistry.valueAt(i));
        }
        return filters;
    }

    /**
     * Answers native event 600; returns null for unknown ids and for items that are not
     * ParticleEffect.
     */
    private M getParticleEffect(int id) {
        M media = getMediaById(id);
        if (media != null && media instanceof ParticleEffect) {
            return media;
        }
        return null;
    }

    /**
     * Instance natives act on the context created by native_setup; their integer results are read
     * as success when zero or more throughout this class.
     */
    private native int native_addAudioSource(M media, boolean clip);

    private native int native_addDataSource(M media);

    private native int native_build(int width, int height, int playbackFlags, int flags);

    private native void native_buildAsync(int width, int height, int startTime, int duration, boolean byPercent);

    private native int native_cancelExport();

    private static native int native_checkVideoIsAllKeyFrame(String path);

    private native int native_customFilter(int type, byte[] data);

    private native int native_export(String savePath, String tempPath, double availableMb);

    private native void native_finalize();

    private static native byte[] native_getAudioWavePoint(String path, int startTime, int endTime, int pointCount);

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private static native int native_getMediaInfo(String path, int[] videoValues, int[] audioValues, String[] extras);

    private native int native_getSavingProgress();

    /**
     * Modes used here: 0 or 4 prepares the snapshot (4 for the tail frame), 1 captures at a time
     * into the bitmap, 2 releases it.
     */
    private native int native_getSnapshot(int mode, int time, Bitmap bitmap);

    private static native int native_getSnapshot(String path, Bitmap bitmap, int time, boolean highQuality);

    private static native void native_init(boolean supported, String providerInfo, String[] tokens, Object assetManager);

    private native boolean native_isPlaying();

    private static native void native_opC(int opCode, int... args);

    private native void native_pause();

    private native int native_refresh();

    private native void native_release();

    private native void native_reset();

    private native void native_seekTo(int msec, int seekMode);

    private native int native_setAudioNsLevel(int level);

    private native int native_setAutoRepeat(boolean autoRepeat);

    /**
     * Either value array may be null, as build and buildAsync send only one of them; mode is an
     * ExportMode ordinal.
     */
    private native int native_setExportParam(int[] videoValues, int[] audioValues, double aspectRatio, int mode);

    private native void native_setRenderer(SurfaceRenderer renderer);

    private native void native_setup(Object editorRef, Object renderNode);

    private native void native_start();

    private native void native_stop();

    private native int native_updateDataSource(M oldMedia, M newMedia, M audioMedia, boolean byTime, boolean byClip);

    /**
     * Same asset rule as registerFileSource; the caller must close the stream.
     */
    private static InputStream openStream(Context ctx, String path) throws IOException, FileNotFoundException {
        InputStream in;
        if (path.startsWith("asset:/") && ctx != null) {
            in = ctx.getAssets().open(
                    path.replaceFirst("asset:///", "").replaceFirst("asset://", ""));
        } else {
            in = new FileInputStream(path);
        }
        return in;
    }

    public static String getStoragePath() {
        return storagePath;
    }

    // Called from native code; decode requests are answered directly, other events go through the handler.
    private static Object postEventFromNative(Object editorRef, int what, int arg1, int arg2, Object obj) {
        // The editor can already have been collected; the event is then dropped.
        EnhanceVideoEditor editor = (EnhanceVideoEditor) ((WeakReference) editorRef).get();
        if (editor == null) {
            return null;
        }
        // Decode requests are answered synchronously on the native thread; a failure returns null
        // instead of an exception.
        if (what >= 300 && what <= 301) {
            try {
                if (what == 300) {
                    return editor.loadBitmap(arg1, arg2, (String) obj);
                }
                return editor.loadImageBounds((String) obj, arg1, arg2);
            } catch (Exception e) {
                return null;
            }
        }
        if (400 == what) {
            return editor.probeVideoInfo((String) obj);
        }
        // Draw and render-size events run directly on the calling thread; other codes from 502 to
        // 598 are ignored.
        if (what >= 500 && what < 599) {
            if (what == 501) {
                editor.setRenderSize(arg1, arg2);
            } else if (what == 500) {
                editor.drawCustomContent(arg1, arg2);
            }
        } else {
            // Event 600 returns the effect directly; every other code, including 599, is posted to
            // the handler unless it is gone.
            if (what == 600) {
                return editor.getParticleEffect(arg1);
            }
            EventHandler handler = editor.eventHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(what, arg1, arg2, obj);
                editor.eventHandler.sendMessage(message);
            }
        }
        return null;
    }

    /**
     * Empties both registries without changing the handles stored on the removed objects, and
     * always returns true.
     */
    public static boolean clearFilters() {
        fileSourceRegistry.clear();
        customSourceRegistry.clear();
        return true;
    }

    /**
     * Only a SortedMediaList with two or more items is sorted, using the list itself as the
     * comparator; other lists are left as they are.
     */
    public static void sortMedia(List<M> medias) {
        if (medias.size() > 1 && medias instanceof SortedMediaList)
            Collections.sort(medias, (SortedMediaList) medias);
    }

    /**
     * Folds the display aspect ratio of one media into the running state.
     *
     * @return false once the aspect ratios can no longer be merged
     */
    private static boolean updateAspect(EditableMedia dataItem, AspectState aspectState, float aspectRatio) {
        // The count includes the item that caused a stop.
        aspectState.count++;
        if (aspectState.aspectRatio == 0)
            aspectState.aspectRatio = dataItem.getDisAspectRatio(aspectRatio);
        else {
            // A square item, a square running ratio or opposite orientations collapse the result
            // to 1 and stop the scan; same-orientation items keep the first ratio and only set
            // aspectMatches, so 16:9, 4:3, 16:9 ends with aspectMatches true and 16:9 is used.
            if (aspectState.aspectRatio == 1 || dataItem.getDisAspectRatio(aspectRatio) == 1 ||
                    (aspectState.aspectRatio > 1 && dataItem.getDisAspectRatio(aspectRatio) < 1) ||
                    (aspectState.aspectRatio < 1 && dataItem.getDisAspectRatio(aspectRatio) > 1)) {
                aspectState.aspectRatio = 1;
                aspectState.aspectMatches = false;
                return false;
            } else
                aspectState.aspectMatches = aspectState.aspectRatio == dataItem.getDisAspectRatio(aspectRatio);
        }
        return true;
    }

    public static boolean fileExists(String path) {
        return FileUtils.isExist(appContext, path);
    }

    /**
     * True only when the native check returns exactly 1; false as well before initialize.
     */
    public static boolean isAllKeyFrame(String videoPath) {
        if (!isInitialized()) {
            Logger.info("AlvaZa(Editor)",
                    "AlvaZa not initialized!");
            return false;
        } else {
            return native_checkVideoIsAllKeyFrame(videoPath) == 1;
        }
    }

    /**
     * Fills the caller's bitmap with the frame at position; false before initialize or when the
     * native call fails.
     */
    public static boolean getSnapshot(String path, Bitmap bitmap, int position, boolean highQuality) {
        if (!isInitialized()) {
            Logger.info("AlvaZa(Editor)",
                    "AlvaZa not initialized!");
            return false;
        }
        return native_getSnapshot(path, bitmap, position, highQuality) >= 0;
    }

    /**
     * Shared by loadBitmap and release; after recycling, the field is null so the next load starts
     * fresh.
     */
    private synchronized void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Decodes into the bitmap field; with justBounds the decode returns null and only the out
     * fields of decodeOptions are filled, yet the method reports true. Returns false on a read
     * error, out of memory or a failed decode.
     */
    private boolean decodeBitmap(String path, boolean justBounds, int sampleSize) {
        InputStream imageStream = null;
        try {
            imageStream = openStream(appContext, path);
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inJustDecodeBounds = justBounds;
            bitmap = BitmapFactory.decodeStream(imageStream, paddingRect, decodeOptions);
            if (justBounds)
                return true;
            if (bitmap != null) {
                // Bitmaps in any other config are copied into ARGB_8888 and the original recycled,
                // so decoded bitmaps always reach the native side as ARGB_8888.
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    canvas.setBitmap(null);
                    bitmap.recycle();
                    bitmap = result;
                }
                return true;
            }
        } catch (IOException e) {
            Logger.warn("AlvaZa(Editor)",
                    "decodeBitmap while unable to decode stream: " + e);
        } catch (OutOfMemoryError e) {
            Logger.warn("AlvaZa(Editor)",
                    "decodeBitmap while unable to decode stream: " + e);
        } finally {
            if (imageStream != null)
                try {
                    imageStream.close();
                } catch (IOException ex) {
                }
        }
        return false;
    }

    public static void sendOpCode(int opCode) {
        // The code goes in the bits above the low byte, which is set to 2; opCode 1 sends 0x102
        // (258).
        native_opC((opCode << 8) | 2);
    }

    public static void setStoragePath(String folder) {
        storagePath = folder;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static EffectParams createFilterParams() {
        return new ShaderParams();
    }

    /**
     * Fast-join export with a default config; the ratio 0 lets updateSize derive it from the
     * media.
     */
    public int exportVideo(String savePath, ExportListener2 exportListener) {
        return startExport(savePath, null, null, exportListener, 0, ExportMode.EXPORT_MODE_FASTJOIN, null);
    }

    /**
     * keepAspect comes from the config and resizing is always allowed.
     */
    private int startExport(String savePath, VideoConfig2 videoConfig,
                            MediaInfo audioParams, ExportListener2 exportListener, float aspectRatio,
                            ExportMode mode, String folder) {
        if (videoConfig == null)
            videoConfig = new VideoConfig2();
        return startExport(savePath, videoConfig, audioParams, exportListener, aspectRatio,
                videoConfig.keepAspect(), true, mode, folder);
    }

    /**
     * Sizes the output, sends the export parameters, takes a wake lock and starts the native
     * export; a result of zero or less from the parameter step is returned before the listener is
     * stored or any wake lock taken.
     */
    private int startExport(String savePath, VideoConfig2 videoConfig,
                            MediaInfo audioParams, ExportListener2 exportListener, float aspectRatio,
                            boolean keepAspect, boolean forceResize, ExportMode mode, String folder) {
        if (videoConfig == null)
            videoConfig = new VideoConfig2();

        sendOpCode(1);
        // The larger config dimension becomes the base size, so a 1280 × 720 config gives base
        // 1280.
        setMaxSize(Math.max(videoConfig.getWidth(), videoConfig.getHeight()));

        // A square config turns off square rescaling; a ratio of -1 means the config's own width
        // over height, so 1280 × 720 with keepAspect gives 1280 × 720.
        boolean mightScale = videoConfig.getWidth() != videoConfig.getHeight();
        updateSize((aspectRatio == -1) ? videoConfig.getWidth()
                / (float) videoConfig.getHeight() : aspectRatio, keepAspect,
                forceResize && mightScale);
        // The config's size is replaced with the computed output size before it is sent.
        videoConfig.setSize(this.outputWidth, this.outputHeight);
        int[] audioInfo = null;
        if (audioParams != null) {
            audioInfo = audioParams.getParams();
        }
        // Reverse exports always use 1,200,000 bit/s.
        if (mode == ExportMode.EXPORT_MODE_REVERSE)
            videoConfig.setBitrate(1200000);
        int result = native_setExportParam(videoConfig.getValues(),
                audioInfo, this.aspectRatio, mode.ordinal());
        if (result <= 0)
            return result;
        this.exportListener = exportListener;
        PowerManager pm = (PowerManager) getAppContext().getSystemService(
                Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "rdve:VideoEditorSave");
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            // Without a wake lock, cancel the export when the screen turns off
            wakeLock = null;
            registerScreenReceiver();
        }
        // The free space at the target is measured just before the export starts.
        result = native_export(savePath, folder, availableStorageMb(savePath));
        return result;
    }

    /**
     * The same receiver is reused; it cancels the running export when the screen goes off.
     */
    private void registerScreenReceiver() {
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelExport();
                }
            };
        }
        getAppContext().registerReceiver(screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Errors from unregistering a receiver that is not registered are ignored and the field is
     * always cleared.
     */
    private void unregisterScreenReceiver() {
        if (screenOffReceiver != null) {
            try {
                getAppContext().unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
            } finally {
                screenOffReceiver = null;
            }
        }

    }

    public int exportVideo(String savePath, VideoConfig2 cfg, MediaInfo params, ExportListener2 exportListener, float aspectRatio) {
        return startExport(savePath, cfg, params, exportListener, aspectRatio, ExportMode.EXPORT_MODE_NORMAL, null);
    }

    /**
     * No temp folder is passed.
     */
    public int exportVideo(String savePath, VideoConfig2 cfg, MediaInfo params, boolean forceResize, ExportListener2 exportListener) {
        return exportVideo(savePath, null, cfg, params, forceResize, exportListener);
    }

    public int exportVideo(String savePath, String tempPath, VideoConfig2 cfg, MediaInfo params, boolean forceResize,
                           ExportListener2 exportListener) {
        if (cfg == null)
            cfg = new VideoConfig2();
        // A ratio of -1 makes startExport take the ratio from cfg.
        return startExport(savePath, cfg, params, exportListener, -1, cfg.keepAspect(), forceResize, ExportMode.EXPORT_MODE_NORMAL, tempPath);
    }

    /**
     * Reverse mode; the config's bitrate is replaced with 1,200,000.
     */
    public int exportReverse(String savePath, String tempPath, VideoConfig2 cfg, MediaInfo params, final ExportListener2 exportListener, float aspectRatio) {
        return startExport(savePath, cfg, params, exportListener, aspectRatio, ExportMode.EXPORT_MODE_REVERSE, tempPath);
    }

    /**
     * Preview mode builds the timeline with its preview motion (animated layers as in the
     * preview); it goes to the build flags as bit 4.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * Returns this so calls can be chained.
     */
    public EnhanceVideoEditor setKeepAudioTrack(boolean keepAudioTrack) {
        this.keepAudioTrack = keepAudioTrack;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * For example 100 becomes 112.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = Math.max(maxSize, 112);
    }

    /**
     * Clamps to the range 0 to the duration, in that order, so a negative duration still gives 0;
     * with 5000 ms a request of 7000 seeks to 5000 and -20 to 0.
     */
    public void seekTo(int msec, int seekMode) {
        msec = Math.min(msec, getDuration());
        msec = Math.max(msec, 0);
        native_seekTo(msec, seekMode);
    }

    public void setSaveProgressListener(SaveProgressListener listener) {
        this.saveProgressListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public void setPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setRenderer(SurfaceRenderer surfaceRenderer) {
        native_setRenderer(surfaceRenderer);
    }

    boolean refresh() {
        return (native_refresh() >= 0);
    }

    /**
     * Sizes the output without 16-alignment; includeAudio first sends only audio parameters taken
     * from the device's output settings.
     */
    void buildAsync(boolean byPercent, float aspectRatio, int startTime,
                    int duration, boolean includeAudio, boolean trim) {
        updateSize(aspectRatio, false, trim);
        if (includeAudio) {
            native_setExportParam(null, buildAudioConfig().getParams(), this.aspectRatio, ExportMode.EXPORT_MODE_NORMAL.ordinal());
        }
        native_buildAsync(outputWidth, outputHeight, startTime, duration, byPercent);
    }

    /**
     * The snapshot is prepared once and reused, so tailFrame only matters on the first call after
     * a release; each capture paints the bitmap with clearColor, then fills it at the given time.
     */
    public boolean captureFrame(int time, Bitmap bitmap, boolean tailFrame) {
        final int mode = tailFrame ? 4 : 0;
        boolean result = false;
        if (!snapshotReady
                && native_getSnapshot(mode, 0, null) >= 0) {
            snapshotReady = true;
        }
        if (snapshotReady) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(clearColor);
            canvas.setBitmap(null);
            result = native_getSnapshot(1, time, bitmap) >= 0;
        }
        return result;
    }

    public boolean addAudioSource(AudioObject asset, boolean clip) {
        return native_addAudioSource(asset, clip) >= 0;
    }

    /**
     * Rejects null items, children of a group and items whose hash code is already listed; an
     * accepted item is prepared before being handed to the native side, and the result reflects
     * that native call.
     */
    @Override
    public boolean addMedia(M item) {
        String message = null;
        if (item == null) {
            message = "Data source invlid";
        } else {
            if (item instanceof VisualM && ((VisualM) item).getGroup() != null)
                message = "Add Group child source id:" + item.getHashCode();
            else {
                M target = mediaList.getById(item.getHashCode());
                if (target == null) {
                    if (mediaList.addMedia(item)) {
                        item.prepare();
                        return native_addDataSource(item) >= 0;
                    }
                    return false;
                }
                message = "Duplicate addDataSource id:" + item.getHashCode();
            }
        }
        Logger.info("AlvaZa(Editor)", message);
        return false;
    }

    /**
     * The old item is removed first so a replacement with the same hash code can be indexed; the
     * new one is added in finally, so the list ends up holding it even when the native update
     * fails or throws.
     */
    boolean updateDataSource(M oldSlot, M newSlot,
                             M audioSrc, boolean appliedByTime, boolean appliedByClip) {
        mediaList.removeMedia(oldSlot);
        // The new item learns the current output size before the native side sees it.
        if (newSlot instanceof EffectHost) {
            ((EffectHost) newSlot).onSizeChanged(this.outputWidth, this.outputHeight, this);
        }
        try {
            int result = native_updateDataSource(oldSlot, newSlot, audioSrc, appliedByTime, appliedByClip);
            if (result < 0) {
                Logger.warn("AlvaZa(Editor)", "Update source failed,result: " + result);
            }
            return result >= 0;
        } finally {
            mediaList.addMedia(newSlot);
        }
    }

    /**
     * Sends audio parameters only and builds with flags 0 at the current output size, which this
     * method does not recompute.
     */
    public boolean build(MediaInfo info) {
        native_setExportParam(null, info.getParams(), aspectRatio, ExportMode.EXPORT_MODE_NORMAL.ordinal());
        return native_build(this.outputWidth, this.outputHeight, EnhancePlaybackView.getPlaybackFlags(), 0) >= 0;
    }

    public boolean build(boolean isProject, float aspectRatio, boolean autoRepeat, boolean alignAuto, boolean trim, int flags) {
        // Bit 1 marks a project, bit 2 keeps the audio track and bit 4 asks for preview mode; 2 and
        // 4 apply to projects only.
        // For example, a project with keepAudioTrack sends 3. Non-projects send no export params.
        int result;
        if (isProject)
            result = 1;
        else
            result = 0;
        // The size is computed first because the export parameters below send this.aspectRatio.
        updateSize(aspectRatio, alignAuto, trim);
        if (result != 0) {
            // Project builds send a video config carrying the loop setting and caller flags.
            VideoConfig2 config = new VideoConfig2();
            config.setLooping(autoRepeat);
            config.setFlags(flags);

            native_setExportParam(config.getValues(), null, this.aspectRatio, ExportMode.EXPORT_MODE_NORMAL.ordinal());
            if (keepAudioTrack)
                result |= 2;
            if (previewMode)
                result |= 4;
        }
        return native_build(this.outputWidth, this.outputHeight, EnhancePlaybackView.getPlaybackFlags(), result) >= 0;
    }

    int getOutputWidth() {
        return outputWidth;
    }

    int getOutputHeight() {
        return outputHeight;
    }

    public int getDuration() {
        return native_getDuration();
    }

    public void start() {
        native_start();
    }

    /**
     * Tears the editor down in order: snapshot and items via reset, render node, export wake lock
     * and receiver, listeners, pending events, native context, then the decode objects. Also
     * called from finalize.
     */
    public void release() {
        reset();
        mediaList.clear();
        if (renderNode != null) {
            renderNode.destroy();
            renderNode = null;
        }

        // An export still running holds the wake lock or the screen-off receiver; its finish
        // message is cleared below, so both are dropped here. Exceptions are ignored when the
        // receiver is not registered, and the field is always cleared.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        unregisterScreenReceiver();
        completionListener = null;
        errorListener = null;
        messageListener = null;
        preparedListener = null;
        exportListener = null;
        saveProgressListener = null;

        // Removing all messages also stops the 100 ms export progress loop.
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }
        exportConfig = null;
        if (m_lNativeContext != 0) {
            native_release();
        }

        recycleBitmap();

        decodeOptions = null;
        paddingRect = null;
        imageBounds = null;
    }

    /**
     * Builds with the device's output sample rate and buffer size.
     */
    public boolean buildAudio() {
        return build(buildAudioConfig());
    }

    public boolean setAudioNsLevel(int level) {
        audioNsLevel = level;
        return native_setAudioNsLevel(level) >= 0;
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Only 0 to 3 are accepted; anything else leaves the mode unchanged and returns false.
     */
    public boolean setMode(int mode) {
        if (mode >= 0 && mode <= 3) {
            this.mode = mode;
            return true;
        }
        return false;
    }

    public int getMode() {
        return mode;
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
    }

    public boolean cancelExport() {
        return native_cancelExport() >= 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public void pause() {
        native_pause();
    }

    /**
     * Clears the flag only when the native release succeeds.
     */
    public boolean releaseSnapshot() {
        if (native_getSnapshot(2, 0, null) >= 0) {
            snapshotReady = false;
            return true;
        }
        return false;
    }

    /**
     * The snapshot is released before the native reset while the native context can still answer.
     */
    public void reset() {
        if (snapshotReady) {
            releaseSnapshot();
        }
        if (mediaList != null)
            mediaList.clear();
        native_reset();
    }

    public void seekTo(int msec) {
        seekTo(msec, 0);
    }

    public void stop() {
        native_stop();
    }

    /**
     * Ids are the hash codes items were indexed under when added.
     */
    public M getMediaById(int id) {
        return this.mediaList.getById(id);
    }

    /**
     * Registers the source (or reuses its handle) and sends it serialized to this editor's native
     * context; returns the handle, the negative native result, or -1 for anything that is not
     * ShaderParams.
     */
    public int addFilter(EffectParams params) {
        if (registerCustomSource(params) != -1) {
            int result = native_customFilter(0, ((ShaderParams) params).serialize());
            if (result >= 0)
                return params.getHandle();
            else {
                return result;
            }
        }
        return -1;
    }

    public int exportFastReverse(String savePath, ExportListener2 exportListener) {
        return startExport(savePath, null, null, exportListener, 0, ExportMode.EXPORT_MODE_FAST_REVERSE, null);
    }

    public int exportReverse(String savePath, VideoConfig2 cfg, MediaInfo params, ExportListener2 exportListener, float aspectRatio) {
        return exportReverse(savePath, null, cfg, params, exportListener, aspectRatio);
    }

    public boolean setAutoRepeat(boolean autoRepeat) {
        return native_setAutoRepeat(autoRepeat) >= 0;
    }

    public boolean isPlaying() {
        return native_isPlaying();
    }

    /**
     * Stored for custom drawing; set only by native event 501.
     */
    private void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    public int getCurrentPosition() {
        return native_getCurrentPosition();
    }

    /**
     * Runs on the handler's looper: 0 is ignored, 1 prepared, 2 completion, 4 position (arg1 in
     * ms), 5 save progress, 100 error, 200 export state or a general message.
     */
    private void dispatchMessage(Message msg) {
        Handler handler = msg.getTarget();
        switch (msg.what) {
            case 0:
                return;
            case 1:
                if (preparedListener != null)
                    preparedListener.onPrepared(this);
                return;
            case 2:
                if (completionListener != null)
                    completionListener.onCompletion(this);
                return;
            case 4:
                if (positionListener != null) {
                    positionListener.onPosition(this, msg.arg1);
                }
                return;
            case 5:
                if (saveProgressListener != null) {
                    saveProgressListener.onSaveProgress(this, msg.arg1, msg.arg2);
                }
                return;
            case 100:
                Logger.warn("AlvaZa(Editor)", "Error ("
                        + msg.arg1 + "," + msg.arg2 + ")");
                // The listener's return value is not used.
                if (errorListener != null) {
                    errorListener.onError(this, msg.arg1, msg.arg2);
                }
                return;
            case 200:
                // 101 = export started, 102 = export finished, 103 = export progress
                if (msg.arg1 >= 101 && msg.arg1 <= 103) {
                    // Export finished: the wake lock is released, or else the screen-off receiver
                    // removed, even when no export listener is set.
                    if (msg.arg1 == 102) {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        } else {
                            unregisterScreenReceiver();
                        }
                    }
                    if (exportListener != null) {
                        switch (msg.arg1) {
                            case 101:
                                break;
                            case 102:
                                exportListener.onFinish(this, msg.arg2);
                                // Removing the pending 200 messages stops the progress polling.
                                handler.removeMessages(200);
                                return;
                            case 103:
                                // Progress is read from the native side and capped at 1000 out of
                                // 1000.
                                exportListener.onProgress(this, Math.min(
                                        native_getSavingProgress(), 1000), 1000);
                                break;
                            default:
                                return;
                        }
                        if (msg.arg1 == 101) {
                            exportListener.onStart(this);
                        }
                        // After the start message and after each progress message another poll is
                        // queued 100 ms later, so progress keeps coming until the finish message;
                        // without an export listener no polling starts.
                        handler.sendMessageDelayed(handler.obtainMessage(200, 103, 0), 100);
                    }
                    return;
                }
                // Other arg1 values go to the message listener with arg2 and obj; its return value
                // is not used.
                if (messageListener != null) {
                    messageListener.onMessage(this, msg.arg1, msg.arg2, msg.obj);
                }
                return;
            default:
                Logger.warn("AlvaZa(Editor)", "Unknown message type " + msg.what);
        }
    }

    /**
     * The editor calls onFinish; implementers override either onFinish or onEnd.
     */
    public interface ExportListener2 {
        void onStart(EnhanceVideoEditor editor);

        default void onFinish(EnhanceVideoEditor editor, int result) {
            onEnd(editor, result);
        }

        default void onEnd(EnhanceVideoEditor editor, int result) {
        }

        /**
         * Progress is reported on a scale of 0 to 1000 with total 1000.
         */
        void onProgress(EnhanceVideoEditor editor, int progress, int total);
    }

    public interface PreparedListener {
        void onPrepared(EnhanceVideoEditor editor);
    }

    public interface MessageListener {
        boolean onMessage(EnhanceVideoEditor editor, int arg1, int arg2, Object arg3);
    }

    public interface CompletionListener {
        void onCompletion(EnhanceVideoEditor editor);
    }

    public interface ErrorListener {
        boolean onError(EnhanceVideoEditor editor, int errorWhat,
                        int errorExtra);
    }

    public interface PositionListener {
        void onPosition(EnhanceVideoEditor editor, int msec);
    }

    public interface SaveProgressListener {
        void onSaveProgress(EnhanceVideoEditor editor, int progress, int total);
    }

    /**
     * Only the ordinal is sent to the native side, so reordering constants changes the mode it
     * receives: NORMAL 0, FASTJOIN 1, REVERSE 2, FAST_REVERSE 3.
     */
    private enum ExportMode {
        EXPORT_MODE_NORMAL,
        EXPORT_MODE_FASTJOIN,
        EXPORT_MODE_REVERSE,
        EXPORT_MODE_FAST_REVERSE,
        EXPORT_MODE_GIF,
        EXPORT_MODE_WEBP,
        EXPORT_MODE_CONVERT
    }

    /**
     * Running result of updateAspect; a ratio of 0 means no item has been seen yet.
     */
    private static class AspectState {
        public int count = 0;
        public float aspectRatio = 0;
        public boolean aspectMatches = false;
    }

    /**
     * Keeps items in insertion order with a hash-code index, rejects duplicates, and gives unset
     * items a sort weight from their position; it is also its own comparator for sortMedia.
     */
    static class SortedMediaList extends ArrayList<M> implements Comparator<M> {
        private SparseArray<M> mediaById = new SparseArray<M>();

        public SortedMediaList() {
        }

        /**
         * Orders by ascending sort weight; a null on either side compares as equal.
         */
        public int compareMedia(M obj1, M obj2) {
            if (obj1 != null && obj2 != null) {
                if (obj1.getSortWeight() < obj2.getSortWeight())
                    return -1;
                else if (obj1.getSortWeight() > obj2.getSortWeight())
                    return 1;
            }
            return 0;
        }

        M getById(int id) {
            return mediaById.get(id);
        }

        public void resetSortWeights() {
            Iterator<M> iter = iterator();
            while (iter.hasNext()) {
                M data = iter.next();
                data.resetSortWeight();
            }
        }

        /**
         * Inserting at an index is not supported, which also blocks add(int, M).
         */
        public void addMedia(int index, M media) {
            throw new UnsupportedOperationException("Not support!");
        }

        public boolean addMedia(M item) {
            return addMedia(item, null, false);
        }

        /**
         * Inserts at the end, at the position of the item whose hash code matches pos, or just
         * after it when after is set; with [A, B, C] and pos B after, the new item goes to index
         * 2, and a pos that is not found means the end.
         */
        public boolean addMedia(M item, M pos, boolean after) {
            if (item == null)
                return false;

            if (item instanceof VisualM && ((VisualM) item).getGroup() != null) {
                Logger.info("AlvaZa(Editor)", "Add invalid child media");
                return false;
            }
            if (mediaById.get(item.getHashCode()) != null)
                return false;
            int insertPos = size();
            if (pos != null) {
                int i = 0;
                for (i = 0; i < size(); i++) {
                    if (get(i).getHashCode() == pos
                            .getHashCode()) {
                        if (after) {
                            i++;
                            i = Math.min(i, size());
                        }
                        break;
                    }
                }
                insertPos = i;
            }
            boolean ret = false;
            try {
                super.add(insertPos, item);
                ret = true;
            } catch (Exception e) {
                ret = false;
            }
            if (ret) {
                mediaById.append(item.getHashCode(), item);

                // Each unset item from the insertion point onward takes its index as weight;
                // appending to three items gives the new one weight 3.
                if (insertPos < size()) {
                    for (int i = insertPos; i < size(); i++) {
                        M media = get(i);
                        if (media.isUnset())
                            media.setSortWeight(i);
                    }
                } else if (item.isUnset()) {
                    item.setSortWeight(size());
                }
                return true;
            } else
                return false;
        }

        @Override
        public void add(int index, M elem) {
            addMedia(index, elem);
        }

        @Override
        public boolean add(M object) {
            return addMedia(object);
        }

        @Override
        public boolean addAll(int index, Collection<? extends M> c) {
            throw new UnsupportedOperationException("Not support!");
        }

        /**
         * Skips items already indexed or repeated within c, since each kept item is indexed as it
         * is found; group children are not filtered here. Unset items get weights continuing after
         * the current size.
         */
        @Override
        public boolean addAll(Collection<? extends M> c) {
            List<M> addItems = new ArrayList<M>();
            Iterator<? extends M> it = c.iterator();
            while (it.hasNext()) {
                M item = it.next();
                if (mediaById.get(item.getHashCode()) == null) {
                    addItems.add(item);
                    mediaById.append(item.getHashCode(), item);
                }
            }
            for (int i = 0; i < addItems.size(); i++) {
                M item = addItems.get(i);
                if (item.isUnset())
                    item.setSortWeight(size() + i);
            }
            return super.addAll(addItems);
        }

        /**
         * Index and list are cleared together so lookups never return removed items.
         */
        @Override
        public void clear() {
            mediaById.clear();
            super.clear();
        }

        /**
         * Releases every item; the items stay in the list.
         */
        void release() {
            for (M item : this) {
                item.release();
            }
        }

        @Override
        public int compare(M obj1, M obj2) {
            return compareMedia(obj1, obj2);
        }

        /**
         * Removes the given object, then the indexed object with the same hash code; returns false
         * when that hash code was not indexed, even if the first removal succeeded.
         */
        public boolean removeMedia(M item) {
            if (item != null) {
                super.remove(item);
                M res = mediaById.get(item.getHashCode());
                if (res == null)
                    return false;
                mediaById.remove(item.getHashCode());
                super.remove(res);
                return true;
            }
            return false;
        }
    }

    /**
     * Holds the editor directly and drops events once the native context is zero, which logs the
     * lost event.
     */
    private static class EventHandler extends Handler {

        private EnhanceVideoEditor editor;

        public EventHandler(EnhanceVideoEditor editor, Looper looper) {
            super(looper);
            this.editor = editor;
        }

        @Override
        public void handleMessage(Message msg) {
            if (editor == null
                    || editor.m_lNativeContext == 0) {
                Logger.info("AlvaZa(Editor)",
                        "EnhanceVideoEditor went away with unhandled events");
                return;
            }
            editor.dispatchMessage(msg);
        }
    }

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Size))
                return false;
            Size other = (Size) o;
            return width == other.width && height == other.height;
        }

        /**
         * For 640 × 360 this gives 640 × 32713 + 360 = 20936680.
         */
        @Override
        public int hashCode() {
            return (width * 32713) + height;
        }
    }

    /**
     * b must be a power of two for the mask; alignUp(405, 2) = 406 and alignUp(405, 16) = 416.
     */
    private static int alignUp(int a, int b) {
        return (a + (b - 1)) & ~(b - 1);
    }

}
