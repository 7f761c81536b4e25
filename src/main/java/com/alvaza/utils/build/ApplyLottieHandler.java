/*
 * Builds the render content of each template fragment from user media and answers the fragment
 * renderer's layer and image requests. load resolves the current template and loads its fragment
 * description asynchronously. applyTemplate then flattens the scenes' media and pairs each
 * editable layer with a media item, either its own or the one at the same position. It turns each
 * pairing into a group of timed video or image children, with audio where allowed, and records
 * thumbnails sorted by start time. A layer source registered on the renderer looks up those
 * thumbnails and groups at request time. The timelineFixed flag lasts until finishAll clears it.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.anim.layer.LayerRequest;
import com.anim.layer.LayerSource;
import com.anim.layer.data.result.FileLayerResult;
import com.anim.layer.data.result.GroupLayerFactory;
import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.mv.MVTemplate;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.models.internal.LayerInfoImpl;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplyLottieHandler {

    private String TAG = "ApplyLottieHandler";
    /**
     * Flattened media of all scenes in scene order, rebuilt on every applyTemplate call and read
     * later by findMediaByRef, so it reflects the most recently applied fragment.
     */
    private List<MediaObject> sourceMedia;
    private List<Scene> scenes;
    private MVTemplate mvTemplate;
    /**
     * While set, applyTemplate copies the editable layers' times onto the first scene's media, and
     * the registered layer source answers every layer request with null.
     */
    private boolean timelineFixed = false;
    /**
     * When set, media groups span from 0 to the shorter of the media trim end and the fragment's
     * source duration instead of the layer's own start and end. applyTemplate only ever sets it to
     * true, so any reset is left to setTrimToMedia callers.
     */
    private boolean trimToMedia = false;
    /**
     * Distinct, non-empty reference ids of the editable layers in layer order; an id's position
     * here is the index into sourceMedia used by findMediaByRef.
     */
    private List<String> refIds = new ArrayList<>();

    public int getFps() {
        // Falls back to 30 when no template has been resolved by load.
        return mvTemplate != null ? mvTemplate.getFps() : 30;
    }

    public void setTrimToMedia(boolean trimToMedia) {
        this.trimToMedia = trimToMedia;
    }

    public boolean isTrimToMedia() {
        return trimToMedia;
    }

    /**
     * Fixes the first scene's media timelines to the template's media layers for the next
     * application (until finishAll).
     */
    public void setZishuo(boolean zishuo) {
        timelineFixed = zishuo;
    }


    /**
     * Returns false only when the asynchronous load was started. It returns true when nothing was
     * started: the template path is empty or missing on disk, callback is null, or loading threw
     * InvalidArgumentException. A failed asynchronous load still reaches the callback, but with
     * null.
     */
    public boolean load(Context context, int index, List<Scene> scenes, final LoadCallback callback) {
        mvTemplate = AlvaZa.getCurrentMV(index);
        this.scenes = scenes;
        String path = null;
        if (mvTemplate != null) {
            path = mvTemplate.getPath();
        }
        if (!TextUtils.isEmpty(path) && callback != null && FileUtils.isExist(path)) {
            try {
                AEFragmentUtils.load(path, new AEFragmentUtils.AEFragmentListener() {
                    @Override
                    public void onLoadComplete(AEFragmentInfo aeFragmentInfo) {
                        callback.onLoaded((AeFragmentInfoImpl) aeFragmentInfo);
                    }

                    @Override
                    public void onLoadFailed(int i, String s) {
                        callback.onLoaded(null);
                    }
                });
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the template to every fragment in order, then stamps each with the same index after
     * its content is built.
     */
    public void applyToAll(Context context, List<AEFragTimeLineInfo> list, int index, boolean duration) {
        for (AEFragTimeLineInfo frag : list) {
            applyTemplate(context, frag, duration);
            frag.fragmentInfo.index = index;
        }
    }

    /**
     * Camera media bind the layer themselves. Other media become one group tagged with the layer's
     * ref id, holding one child per timeline entry of the layer, so a layer that shows the media
     * several times gets several children of the same source.
     */
    private void addMediaObjects(AEFragTimeLineInfo frag, LayerInfoImpl layerInfo, MediaObject media) {
        if (media instanceof CameraMedia) {
            ((CameraMedia) media).bindLayer(frag, layerInfo);
        } else {
            MGroup mGroup = new MGroup();
            List<AEFragmentInfo.TimeLine> timeLineList = layerInfo.getTimeLine();
            float in = layerInfo.getStartTime();
            mGroup.setTag(layerInfo.getRefId());
            // More than one timeline entry switches the group to multi-timeline mode with
            // automatic duration.
            if (timeLineList.size() > 1) {
                mGroup.setMultiTimeline(true);
                mGroup.setAutoDuration(true);
            }
            if (trimToMedia)
                mGroup.setTimeline(MiscUtils.s2ms(0.0f), MiscUtils.s2ms(Math.min(media.getTrimEnd(), frag.getSourceDuration())));
            else
                mGroup.setTimeline(MiscUtils.s2ms(in), MiscUtils.s2ms(layerInfo.getEndTime()));
            for (AEFragmentInfo.TimeLine timeLine : timeLineList) {
                ImageObject mObject;
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    VideoObject videoObject = new VideoObject(media.getMediaPath(), MiscUtils.s2ms(media.getIntrinsicDuration()),
                            media.getWidthInternal(), media.getHeightInternal(), false);
                    videoObject.setForceSWDecoder(AlvaZa.isForceSWDecoder());
                    mObject = videoObject;
                } else {
                    ImageObject imageObject = new ImageObject(media.getMediaPath(), MiscUtils.s2ms(media.getIntrinsicDuration()),
                            media.getWidthInternal(), media.getHeightInternal());
                    mObject = imageObject;
                }
                // An empty or inverted trim, for example start and end both 0, falls back to the
                // full intrinsic duration.
                if (media.getTrimStart() < media.getTrimEnd()) {
                    mObject.setClipRange(MiscUtils.s2ms(media.getTrimStart()), MiscUtils.s2ms(media.getTrimEnd()));
                } else {
                    mObject.setClipRange(0, MiscUtils.s2ms(media.getIntrinsicDuration()));
                }
                mObject.setRotation(media.getAngleInternal());
                MediaObjectBuilder.applyFlip(mObject, media);
                mObject.setOther(0);

                // The stored clip rectangle is truncated to whole pixels and passed as both
                // rectangles; without one, a rectangle is fitted from the media size to the
                // layer's aspect ratio.
                if (media.getClipRectF() != null && !media.getClipRectF().isEmpty()) {
                    Rect srcRect = new Rect();
                    RectF srcR = media.getClipRectF();
                    srcRect.left = (int) srcR.left;
                    srcRect.top = (int) srcR.top;
                    srcRect.right = (int) srcR.right;
                    srcRect.bottom = (int) srcR.bottom;
                    mObject.storeRects(srcRect, srcRect);
                } else {
                    Rect srcRect = new Rect();
                    MediaObject2.fitRect(media.getWidth(), media.getHeight(), layerInfo.getAspectRatio(), srcRect);
                    mObject.storeRects(srcRect, srcRect);
                }

                // Child times are offsets from the layer start: with the layer starting at 2 and
                // an entry running 3 to 5, the child gets 1 to 3 before the conversion.
                mObject.setTimeline(MiscUtils.s2ms(timeLine.getStartTime() - in),
                        MiscUtils.s2ms(timeLine.getEndTime() - in));

                ExportChecks.applyFilters(mObject, media, layerInfo.getAspectRatio());
                mObject.setStillFrame(true);
                if (mObject instanceof VideoObject) {
                    ((VideoObject) mObject).setAudioEnabled(true);

                    // Audio is only added when neither the fragment nor the media is muted and the
                    // path yields an AudioObject. It reuses the video clip range.
                    if (!frag.isMute() && !media.isAudioMute()) {
                        MediaObject2 audioMedia = EnhanceVideoEditor.createMedia(null, mObject.getPath(), true);
                        if (audioMedia instanceof AudioObject) {
                            //add audio
                            AudioObject audioObject = (AudioObject) audioMedia;
                            audioObject.setClipRange(mObject.getClipStart(), mObject.getClipEnd());
                            float duration = media.getIntrinsicDuration();
                            // Unlike the video child, the audio timeline is not offset by the
                            // layer start. It ends at the earlier of entry start plus intrinsic
                            // duration and entry end: an entry of 4 to 10 with 3 seconds of media
                            // gives 4 to 7.
                            float start = timeLine.getStartTime();
                            float end = timeLine.getStartTime() + duration;
                            audioObject.setTimeline(MiscUtils.s2ms(start), MiscUtils.s2ms(Math.min(end, timeLine.getEndTime())));
                            audioObject.setChannelMode(2);
                            audioObject.setVolume(media.getMixFactor());
                            frag.addAudioObject(audioObject);
                        }
                    }

                }
                mGroup.addChild(mObject);

            }
            frag.addGroup(mGroup);
        }
    }
    /**
     * True for video, for media carrying a real filter, or for a motion image. Only media passing
     * this check become groups in applyTemplate.
     */
    private boolean isPlainMedia(MediaObject media){
        return media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE
                || !hasNoFilter(media)
                || (media.isMotionImage() && media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
    }
    private boolean hasNoFilter(MediaObject media){
        // A list holding exactly one filter with id 0 counts as no filter.
        return media.getFilterList() == null || media.getFilterList().size() <= 0
                || (media.getFilterList().size() == 1 && media.getFilterList().get(0).getId() == 0);
    }

    /**
     * The renderer must be created and the layers split before the editable and non-editable lists
     * are read. The groups, the layer source and then the thumbnails are built in that order on
     * the given fragment.
     */
    public void applyTemplate(Context context, AEFragTimeLineInfo frag, boolean duration) {
        frag.createRenderer(context, duration);
        frag.fragmentInfo.splitLayers();
        List<LayerInfoImpl> cameraLayerInfoList = frag.fragmentInfo.getEditableLayers();
        List<LayerInfoImpl> imageLayerInfoList = frag.fragmentInfo.getNoneEditLayers();
        sourceMedia = new ArrayList<>();
        if (scenes != null) {
            for (int i = 0, count = scenes.size(); i < count; i++) {
                Scene scene = scenes.get(i);
                if (scene == null || scene.getAllMedia() == null) {
                    continue;
                }
                for (int t = 0, tCount = scene.getAllMedia().size(); t < tCount; t++) {
                    sourceMedia.add(scene.getAllMedia().get(t));
                }
            }
        }
        // Cleared and refilled per fragment, so ids from an earlier fragment never shift the index
        // mapping.
        refIds.clear();
        for (int i = 0; i < cameraLayerInfoList.size(); i++) {
            LayerInfoImpl layerInfo = cameraLayerInfoList.get(i);
            if (layerInfo != null) {
                String filePath = layerInfo.getRefId();
                if (!TextUtils.isEmpty(filePath)) {
                    if (!refIds.contains(filePath)) {
                        refIds.add(filePath);
                    }
                }
            }
        }
        // Existing items are cleared so that a repeated application does not stack groups on top
        // of earlier ones.
        frag.clearItems();
        boolean isUseAllScene = frag.fragmentInfo.isUseAllScene();
        if (!isUseAllScene) {
            //check trim to media
            for (LayerInfoImpl layerInfo: cameraLayerInfoList){
                MediaObject media = layerInfo.getMediaObject();
                boolean plain;
                if (media != null && isPlainMedia(media)) {
                    plain = true;
                } else if (!TextUtils.isEmpty(layerInfo.getPath())) {
                    try {
                        // A path that cannot be turned into a MediaObject counts as not plain
                        // rather than aborting the scan.
                        plain = isPlainMedia(new MediaObject(layerInfo.getPath()));
                    } catch (InvalidArgumentException e) {
                        plain = false;
                    }
                } else {
                    plain = false;
                }
                if(plain && layerInfo.isTrimToMedia()){
                    setTrimToMedia(true);
                    break;
                }

            }
            // Each layer uses its own media, or one built from its path; layers with neither, or
            // whose media fails isPlainMedia, get no group.
            for (LayerInfoImpl layerInfo : cameraLayerInfoList) {
                if (layerInfo == null) continue;
                MediaObject media = layerInfo.getMediaObject();
                if (media == null && !TextUtils.isEmpty(layerInfo.getPath())) {
                    try {
                        media = new MediaObject(layerInfo.getPath());
                    } catch (InvalidArgumentException e) {
                        /*ignore*/
                    }
                } else {
                    LogUtil.i(TAG, "prepareAEFragTimeLineInfo:  isUseAllScene:" + isUseAllScene + " , no data , refId:" + layerInfo.getRefId());
                }
                if (media == null || !isPlainMedia(media)) continue;
                addMediaObjects(frag, layerInfo, media);
            }
        } else {
            // In this mode media and editable layers are paired purely by position, up to the
            // shorter of the two lists.
            int sourceMediaSize = sourceMedia.size();
            if (timelineFixed) {
                for (int i = 0; i < scenes.get(0).getAllMedia().size(); i++) {
                    LayerInfoImpl layer = cameraLayerInfoList.get(i);
                    scenes.get(0).getAllMedia().get(i).setTimelineRange(layer.getStartTime(), layer.getEndTime());
                }
            }
            // With fewer media than layers, the first unfilled layer's maximum end progress
            // becomes the trim end. For example, 2 media, 3 layers and a value of 0.6 for the
            // third layer trim playback to 0 through 0.6.
            float endPosition = 1f;
            if (sourceMediaSize < cameraLayerInfoList.size()) {
                endPosition = cameraLayerInfoList.get(sourceMediaSize).maxEndProgress();
            }
            // The computed end is only kept when it lies strictly between 0 and 1, the timeline is
            // not fixed, and the fragment allows a partial range; otherwise the whole fragment
            // plays.
            if (endPosition <= 0F || endPosition >= 1F || timelineFixed || !frag.partialRange) {
                endPosition = 1f;
            }
            //check trim to media
            int size = Math.min(sourceMedia.size(), cameraLayerInfoList.size());
            for(int i=0;i<size;i++){
                if(isPlainMedia(sourceMedia.get(i)) && cameraLayerInfoList.get(i).isTrimToMedia()) {
                    setTrimToMedia(true);
                    break;
                }
            }

            for (int i = 0; i < size; i++) {
                MediaObject media = sourceMedia.get(i);
                if(!isPlainMedia(media)) continue;
                addMediaObjects(frag, cameraLayerInfoList.get(i), media);
            }
            frag.setTrimProgress(0f, endPosition);
        }
        // The layer source reads frames and groups at request time, so the thumbnails added just
        // after registration are still seen.
        registerLayerSource(frag);
        addFragments(isUseAllScene, frag, imageLayerInfoList, cameraLayerInfoList);
    }

    /**
     * Editable layers become primary thumbnails spanning their own start and end; non-editable
     * layers become secondary thumbnails spanning the whole fragment. Primary frames are sorted by
     * start time before the secondary ones are added, and submitFrames runs last.
     */
    private void addFragments(boolean isUseAllScene, AEFragTimeLineInfo frag, List<LayerInfoImpl> imageLayerInfoList, List<LayerInfoImpl> cameraLayerInfoList) {
        AeFragmentInfoImpl info = frag.fragmentInfo;
        float sourceDuration = info.getDuration();
        for (int i = 0, size = cameraLayerInfoList.size(); i < size; i++) {
            MediaObject mediaObject = null;
            LayerInfoImpl layerInfo = cameraLayerInfoList.get(i);
            float startTime = layerInfo.getStartTime();
            float endTime = layerInfo.getEndTime();
            if (layerInfo.getMediaObject() != null) {
                frag.getFrames().add(new LottieThumb(startTime, endTime, layerInfo.getRefId(), layerInfo.getMediaObject(), layerInfo));
            } else {
                if (!TextUtils.isEmpty(layerInfo.getPath())) {
                    frag.getFrames().add(new LottieThumb(startTime, endTime, layerInfo.getRefId(), layerInfo.getPath(), layerInfo));
                }else {
                    // Only in all-scene mode does a layer without media or path still get a
                    // thumbnail, carrying the positionally matched media, which may be null.
                    if (isUseAllScene) {
                        mediaObject = findMediaByRef(layerInfo.getRefId(), cameraLayerInfoList);

                        frag.getFrames().add(new LottieThumb(startTime, endTime, layerInfo.getRefId(), mediaObject, layerInfo));
                    }
                }
            }
        }
        //sort thumbs by start time
        Collections.sort(frag.getFrames(), new Comparator<LottieThumb>() {
            @Override
            public int compare(LottieThumb lhs, LottieThumb rhs) {
                return compareStart(lhs, rhs);
            }

            public int compareStart(LottieThumb lhs, LottieThumb rhs) {
                return Float.compare(lhs.getStart(), rhs.getStart());
            }
        });
        if (imageLayerInfoList != null && imageLayerInfoList.size() > 0) {
            for (int i = 0; i < imageLayerInfoList.size(); i++) {

                LayerInfoImpl layerInfo = imageLayerInfoList.get(i);
                if (layerInfo.getMediaObject() != null) {
                    frag.getSecondaryFrames().add(new LottieThumb(0.0f, sourceDuration, layerInfo.getRefId(), layerInfo.getMediaObject(), layerInfo));
                } else if(!TextUtils.isEmpty(layerInfo.getPath())) {
                    frag.getSecondaryFrames().add(new LottieThumb(0.0f, sourceDuration, layerInfo.getRefId(), layerInfo.getPath(), layerInfo));
                }else {
                    // Non-editable layers without media or path fall back to a template image
                    // file; if none matches, the layer gets no secondary thumbnail.
                    String imagePath = findImagePath(layerInfo.getRefId(), imageLayerInfoList);
                    if (TextUtils.isEmpty(imagePath))
                        continue;
                    frag.getSecondaryFrames().add(new LottieThumb(0.0f, sourceDuration, layerInfo.getRefId(), imagePath, layerInfo));
                }
            }
        }
        frag.submitFrames();
    }

    private void registerLayerSource(final AEFragTimeLineInfo frag) {
        frag.getRenderer().setLayerSource(new LayerSource() {
            // Holds file names, not ref ids, whose bitmap failed to load, so later requests for
            // them return null at once until reset clears the list.
            private ArrayList<String> skippedRefIds = new ArrayList<>();

            // Linear scan returning the path of the first thumbnail with the given ref id, or
            // null.
            private String findPath(List<LottieThumb> aeFragmentThumbArrayList, final String ref) {
                for (int i = 0, size = aeFragmentThumbArrayList.size(); i < size; i++) {
                    LottieThumb thumb = aeFragmentThumbArrayList.get(i);
                    if (thumb.getRefId().equals(ref)) {
                        return thumb.getPath();
                    }
                }
                return null;
            }

            private MediaObject findMediaObject(List<LottieThumb> aeFragmentThumbArrayList, final String ref) {
                for (int i = 0, size = aeFragmentThumbArrayList.size(); i < size; i++) {
                    LottieThumb thumb = aeFragmentThumbArrayList.get(i);
                    if (thumb.getRefId().equals(ref)) {
                        return thumb.getMediaObject();
                    }
                }
                return null;
            }

            private AEFragmentInfo.LayerInfo getLayerInfo(LayerRequest layerRequest) {
                return frag.fragmentInfo.findLayer(layerRequest.getRefId());
            }

            @Override
            public Result loadLayer(LayerRequest layerRequest) {
                LayerSource.Result result = null;
                if (timelineFixed || skippedRefIds.contains(layerRequest.getFileName())) {
                    return null;
                }
                MediaObject mediaObject = findMediaObject(frag.getFrames(), layerRequest.getRefId());
                if (mediaObject != null) {
                    // This branch takes the first tagged group; the path branch below keeps
                    // scanning and so uses the last match.
                    for (MGroup group : frag.getGroups()) {
                        if (group.getTag() != null && group.getTag().equals(layerRequest.getRefId())) {
                            result = GroupLayerFactory.fromGroup(group, getLayerInfo(layerRequest));
                            break;
                        }
                    }
                    if (result == null) {
                        result = FileLayerResult.create(BitmapLoader.loadBitmap(mediaObject, layerRequest), getLayerInfo(layerRequest));
                    }
                } else {

                    String path = findPath(frag.getFrames(), layerRequest.getRefId());
                    if (!TextUtils.isEmpty(path)) {
                        for (MGroup group : frag.getGroups()) {
                            if (group.getTag() != null && group.getTag().equals(layerRequest.getRefId())) {
                                result = GroupLayerFactory.fromGroup(group, frag.fragmentInfo.findLayer(layerRequest.getRefId()));
                            }
                        }
                        if (result == null) {
                            result = FileLayerResult.create(BitmapLoader.loadBitmap(path, layerRequest), getLayerInfo(layerRequest));
                        }
                    } else {
                        result = loadFromDir(layerRequest);
                    }
                }
                // A file result without a bitmap marks the file name as skipped and is reported as
                // null.
                if (result instanceof FileLayerResult && result.getBitmap() == null) {
                    skippedRefIds.add(layerRequest.getFileName());
                    return null;
                }
                return result;
            }

            // Looks for prefix plus file name in the parent of the images folder. It only does so
            // when that parent is an absolute path, and it returns null when the file is absent or
            // loading throws.
            private FileLayerResult loadFromDir(LayerRequest layerRequest) {
                String dir = new File(frag.fragmentInfo.getImagesFolder()).getParent();
                FileLayerResult result = null;
                if (!TextUtils.isEmpty(dir) && dir.startsWith("/")) {
                    //files avaliable in the directory
                    try {
                        File tmp = new File(dir, layerRequest.getFilePrefix() + layerRequest.getFileName());
                        if (FileUtils.isExist(tmp.getAbsolutePath())) {
                            result = FileLayerResult.create(BitmapLoader.loadBitmap(tmp.getAbsolutePath(), layerRequest), getLayerInfo(layerRequest));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            public Result loadImage(LayerRequest layerRequest) {
                String filePath = findPath(frag.getSecondaryFrames(), layerRequest.getRefId());
                if (!TextUtils.isEmpty(filePath)) {
                    return FileLayerResult.create(BitmapExFactory.decodeFile(filePath), getLayerInfo(layerRequest));
                }
                return loadFromDir(layerRequest);
            }

            @Override
            public void reset() {
                skippedRefIds.clear();
            }
        });
    }

    /**
     * Maps a ref id to its position in refIds and returns the source media at that position. The
     * search covers only the shorter of refIds and sourceMedia, so with ids [a, b, c] and two
     * media, c yields null.
     */
    private MediaObject findMediaByRef(final String refId, List<LayerInfoImpl> cameraLayerInfoList) {
        int index = -1;
        int size = sourceMedia.size();

        int refSize = refIds.size();
        if (refSize < size)
            size = refSize;
        for (int i = 0; i < size; i++) {
            if (refId.equals(refIds.get(i))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            if (sourceMedia.size() > index)
                return sourceMedia.get(index);
        }
        return null;
    }


    /**
     * Uses the matching layer's name up to its first dot as a prefix and returns the first
     * template image file whose path contains it.
     */
    private String findImagePath(final String refId, List<LayerInfoImpl> layerInfoList) {
        for (LayerInfoImpl layerInfo : layerInfoList) {
            if (layerInfo.getRefId().equals(refId)) {
                if (mvTemplate != null && mvTemplate.getImageFiles() != null) {
                    String filePrefix = layerInfo.getName().substring(0, layerInfo.getName().indexOf("."));
                    for (String path : mvTemplate.getImageFiles()) {
                        if (!TextUtils.isEmpty(path) && path.contains(filePrefix)) {
                            return path;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void startAll(List<AEFragTimeLineInfo> frags) {
        for (AEFragTimeLineInfo frag : frags) {
            if (frag != null)
                frag.setRendering(true);
        }
    }

    /**
     * Ends rendering on every fragment and clears timelineFixed, so the fixed timeline applies to
     * one application only.
     */
    public void finishAll(List<AEFragTimeLineInfo> frags) {
        for (AEFragTimeLineInfo frag : frags) {
            frag.setRendering(false);
        }
        timelineFixed = false;
    }

    /**
     * Receives the loaded fragment description, or null when loading failed.
     */
    public interface LoadCallback {
        void onLoaded(AeFragmentInfoImpl source);
    }

}
