/*
 * Holds one fragment of an animated composition: its size, frame rate and duration come from the
 * Composition, while its layers, trim range, images folder and full-scene flag are set by callers.
 * setLayers gives each layer still of unknown type an edit type, sorts the list and stores it.
 * splitLayers must then be called to rebuild the editable and non-editable groups that
 * getEditableLayers, getNoneEditLayers and findLayer read. The list getters return new lists that
 * share the layer objects. clone copies the composition reference and rebuilds each layer list by
 * cloning every layer in it.
 */
package com.alvaza.models.internal;

import com.anim.model.Composition;
import com.alvaza.models.AEFragmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AeFragmentInfoImpl implements AEFragmentInfo {
    private static final String REPLACEABLE_PREFIX = "Replaceable".toLowerCase();
    private static final String FROM_PIC_KEY = ("fromPic").toLowerCase();
    private Composition composition;
    private List<LayerInfo> layers = new ArrayList<>();
    private int width, height;
    private String imagesFolder;
    private float trimStart, trimEnd;// 片段在整个视频片段的区间
    private List<LayerInfoImpl> editableLayers = new ArrayList<>();//可编辑图层
    private List<LayerInfoImpl> noneEditLayers = new ArrayList<>();//背景图层
    private boolean useAllScene;
    public int index;

    /**
     * Width and height are read once here from the composition bounds, so getWidth, getHeight and
     * getAspectRatio keep these values even if the bounds change later.
     */
    public AeFragmentInfoImpl(Composition composition) {
        trimStart = 0;
        trimEnd = 0;

        this.composition = composition;
        width = composition.getBounds().width();
        height = composition.getBounds().height();
    }

    private AeFragmentInfoImpl(AeFragmentInfoImpl other) {
        this.composition = other.composition;
        width = composition.getBounds().width();
        height = composition.getBounds().height();
    }

    @Override
    public float getTrimStart() {
        return trimStart;
    }

    @Override
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * Shallow copy: the list is new but holds the same layer objects, so changing a layer through
     * it changes the fragment's layer too.
     */
    public List<LayerInfoImpl> getEditableLayers() {
        return new ArrayList<>(editableLayers);
    }

    public List<LayerInfoImpl> getNoneEditLayers() {
        return new ArrayList<>(noneEditLayers);
    }

    /**
     * 设置fragment结构。<n>
     * <p>注意：如果json中没有声明，每个fragment都需要设置。
     *
     * @param verCode json 版本
     */
    public void setLayers(List<LayerInfoImpl> list, int verCode) {
        // Cleared first, so a null or empty list leaves the fragment with no layers rather than
        // the previous ones.
        layers.clear();

        if (list == null || list.size() <= 0) {
            return;
        }

        String name;
        for (LayerInfo l : list) {
            // 只针对需要设置的解析。
            if (l.getLayerType() == LayerType.UNKNOWN) {
                // Matching ignores case because both the name and the keys are lower-cased; layers
                // that already have a type keep it.
                name = l.getName().toLowerCase();
                // From version 2 on, a layer is editable only if marked: "ReplaceableImg1" becomes
                // "replaceableimg1", starts with the prefix and is EDIT, while "Sky" is NONE_EDIT.
                // Older versions default the other way: only names containing "background" or "背景"
                // are NONE_EDIT, so "Sky" is EDIT.
                if (verCode >= 2) {
                    if (name.startsWith(REPLACEABLE_PREFIX)
                            || name.contains(FROM_PIC_KEY)
                    ) {
                        l.setLayerType(LayerType.EDIT);
                    } else {
                        l.setLayerType(LayerType.NONE_EDIT);
                    }
                } else {
                    if (name.contains("background")
                            || name.contains("背景")
                    ) {
                        l.setLayerType(LayerType.NONE_EDIT);
                    } else {
                        l.setLayerType(LayerType.EDIT);
                    }
                }
            }
        } // end  for
        // Sorts and retypes the caller's own list and layer objects, not copies; the order comes
        // from LayerInfoImpl's natural ordering.
        Collections.sort(list);
        layers.addAll(list);
    }

    /**
     * 把图层分成可编辑和不可编辑两组
     */
    public void splitLayers() {
        // Both groups are rebuilt from the current layers, so this must follow setLayers; a layer
        // whose type is neither EDIT nor NONE_EDIT goes into neither group.
        editableLayers.clear();
        noneEditLayers.clear();

        for (LayerInfo l : layers) {
            if (l.getLayerType() == LayerType.NONE_EDIT) {
                noneEditLayers.add((LayerInfoImpl) l);
            } else if (l.getLayerType() == LayerType.EDIT) {
                editableLayers.add((LayerInfoImpl) l);
            }
        }
    }

    /**
     * 图片目录
     */
    public String getImagesFolder() {
        return imagesFolder;
    }

    @Override
    public void setImagesFolder(String folder) {
        imagesFolder = folder;
    }

    @Override
    public float getFPS() {
        return composition.getFrameRate();
    }

    @Override
    public float getDuration() {
        // Divides the composition's duration by 1000, e.g. 2500 gives 2.5.
        return composition.getDuration() / 1000f;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean isUseAllScene() {
        return useAllScene;
    }

    @Override
    public AEFragmentInfo setUseAllScene(boolean useAllScene) {
        this.useAllScene = useAllScene;
        return this;
    }

    @Override
    public List<LayerInfo> getLayers() {
        List<LayerInfo> ll = new ArrayList<>();
        ll.addAll(layers);
        return ll;
    }

    /**
     * The timelines of all layers, in layer order.
     */
    public List<TimeLine> getTimeLines() {
        List<TimeLine> tl = new ArrayList<>();
        for (LayerInfo l : layers) {
            tl.addAll(l.getTimeLine());
        }
        return tl;
    }

    @Override
    public void setTrimStart(float trimStart) {
        this.trimStart = trimStart;
    }

    @Override
    public void setTrimEnd(float trimEnd) {
        this.trimEnd = trimEnd;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public AEFragmentInfo clone() {
        // Each of the three lists is cloned separately, so the clone's editable and non-editable
        // groups hold objects distinct from those in its layers list.
        AeFragmentInfoImpl f = new AeFragmentInfoImpl(this);
        f.trimStart = trimStart;
        f.trimEnd = trimEnd;
        f.useAllScene = useAllScene;
        f.imagesFolder = imagesFolder;

        int size;
        size = layers == null ? 0 : layers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                f.layers.add(layers.get(i).clone());
            }
        }

        size = editableLayers == null ? 0 : editableLayers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                f.editableLayers.add(editableLayers.get(i).clone());
            }
        }

        size = noneEditLayers == null ? 0 : noneEditLayers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                f.noneEditLayers.add(noneEditLayers.get(i).clone());
            }
        }
        return f;
    }

    @Override
    public String toString() {
        return "AEFragmentInfoImpl{" +
                "mLottieComposition=" + composition +
                ", mListLayerInfo=" + layers +
                ", width=" + width +
                ", height=" + height +
                ", nTrimStart=" + trimStart +
                ", nTrimEnd=" + trimEnd +
                ", editableLayers=" + editableLayers +
                ", noneEditLayers=" + noneEditLayers +
                ", mUseAllScene=" + useAllScene +
                '}';
    }

    public float getAspectRatio() {
        // Float division: 1920 by 1080 gives about 1.778, and a height of 0 yields infinity or NaN
        // instead of throwing.
        return (float) width / (float) height;
    }

    public Composition getComposition() {
        return composition;
    }

    /**
     * 按refId查找图层，不可编辑图层中的匹配优先
     */
    public LayerInfo findLayer(String refId) {
        // Only the first editable match is kept. A match among the non-editable layers is returned
        // at once and so wins, and with no match in either group null is returned. Both groups
        // come from splitLayers, not from layers directly.
        int size = editableLayers.size();
        LayerInfo li = null;
        for (int i = 0; i < size; i++) {
            LayerInfo l = editableLayers.get(i);
            if (l.getRefId().equals(refId)) {
                li = l;
                break;
            }
        }
        size = noneEditLayers.size();
        for (int i = 0; i < size; i++) {
            LayerInfo l = noneEditLayers.get(i);
            if (l.getRefId().equals(refId)) {
                return l;
            }
        }
        return li;
    }
}
