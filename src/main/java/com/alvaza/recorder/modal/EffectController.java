/*
 * Wraps a visual model, either an image layer or a blend, so callers on any thread can change its
 * crop, content rect, rotation, flip, parameters, flag and filter chain. Those changes run through
 * runOnPreview onto the preview handler's thread. Setters return this so calls can be chained. The
 * constructor sets a centred keyframe and crops to the recorder's video size taken from
 * RecorderFacade. The nested BeautyEffectController keeps an ordered list of filter configs and
 * reapplies the whole list after each change, while release unregisters from previewUtil and frees
 * the model.
 */
package com.alvaza.recorder.modal;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.RecorderFacade;

import java.util.ArrayList;
import java.util.List;

public class EffectController {

    /**
     * Only set through the protected setListener, so it stays null until a subclass or
     * same-package code assigns it.
     */
    private StateListener listener;

    public StateListener getListener() {
        return listener;
    }

    protected final RecorderPreviewUtil previewUtil;
    protected final VisualM visualModel;


    public static AEFragmentLayer createLayer(int width, int height, RecorderPreviewUtil previewUtil) {
        return new AEFragmentLayer(new ImageObject(4096, width, height), previewUtil);
    }

    /**
     * The colour key is set on the blend before wrapping, so it is already in place when the
     * constructor applies the defaults and the crop.
     */
    public static EffectController createBlend(int width, int blendMode, int colorKey, RecorderPreviewUtil previewUtil) {
        // the second argument is the mix mode
        BlendVisualM blend = new BlendVisualM(0, blendMode);
        blend.setColorKey(colorKey);
        return new EffectController(blend, previewUtil);
    }

    public static EffectController createImage(int width, int height, RecorderPreviewUtil previewUtil) {
        return new EffectController(new ImageObject(0, width, height), previewUtil);
    }

    /**
     * RecorderFacade must already hold a recorder config, since the initial crop covers its full
     * video size, e.g. 0,0 to 1280x720 for a 1280x720 config. setDefaults runs at once, but off
     * the preview thread the crop is posted and lands later.
     */
    protected EffectController(VisualM visual, RecorderPreviewUtil previewUtil) {
        this.previewUtil = previewUtil;
        visualModel = visual;
        setDefaults(0);
        setCrop(new Rect(0, 0, getRecorderConfig().getVideoWidth(), getRecorderConfig().getVideoHeight()));
    }

    protected void setListener(StateListener listener) {
        this.listener = listener;
    }

    private RecorderConfig getRecorderConfig() {
        return RecorderFacade.getInstance().getRecorderConfig();
    }

    public VisualM getVisualModel() {
        return visualModel;
    }

    public void setDefaults(int val) {
        // Passes val as both of the first two keyframe arguments with the anchor at the centre
        // (0.5, 0.5). Unlike the other setters, this touches the model on the calling thread.
        visualModel.setKeyframe(val, val, new PointF(0.5f, 0.5f));
    }

    public int getBaseWidth() {
        return visualModel.getBaseWidth();
    }

    public int getBaseHeight() {
        return visualModel.getBaseHeight();
    }

    /**
     * The Rect is captured, not copied, so changing it before the posted runnable runs changes
     * what gets stored.
     */
    public EffectController setCrop(final Rect rect) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.storeRects(rect, null);
            }
        });
        return this;
    }


    public EffectController setContentRect(final Rect rect) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.setShowRectangle(rect, null);
            }
        });
        return this;
    }

    public EffectController setRotation(final int r) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.setRotation(r);
            }
        });
        return this;
    }

    /**
     * 0 none, 1 horizontal, 2 vertical, 3 both.
     */
    public EffectController setFlip(final int flip) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.setFlip(flip);
            }
        });
        return this;
    }

    public int getMode() {
        return visualModel.getMode();
    }

    public EffectController setParams(final int index, final int value) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.setParams(index, value);
            }
        });
        return this;
    }

    public EffectController setFlagEnabled(final boolean enabled) {
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                visualModel.setFlagEnabled(enabled);
            }
        });
        return this;
    }

    public boolean isActive() {
        return visualModel.isActive();
    }

    /**
     * The list is copied when this is called, so edits made to it afterwards, on any thread, do
     * not reach this apply; each edit makes its own.
     */
    protected EffectController applyFilterConfigs(List<VisualFilterConfig> list) {
        final List<VisualFilterConfig> configs = list != null ? new ArrayList<>(list) : null;
        runOnPreview(new Runnable() {
            @Override
            public void run() {
                // A null or empty list clears the effects with dropParams(0) instead of setting
                // any.
                if (configs != null && configs.size() > 0) {

                    // Only the first effect gets the extra true argument. Effects are set in list
                    // order, and finishUpdate runs once after all of them.
                    visualModel.setEffect(configs.get(0).getId(), configs.get(0).build(), true);
                    for (int i = 1; i < configs.size(); i++) {
                        visualModel.setEffect(configs.get(i).getId(), configs.get(i).build());
                    }
                    visualModel.finishUpdate();
                } else {
                    visualModel.dropParams(0);
                }
            }
        });
        return this;
    }

    private float strength;

    /**
     * Stores the value before notifying previewUtil. previewUtil receives this controller, so it
     * can read the value back through getStrength.
     */
    public void setStrength(float strength) {
        this.strength = strength;
        previewUtil.setEffectStrength(this);
    }

    public float getStrength() {
        return strength;
    }

    // Runs directly on the preview thread, otherwise posts to its handler
    protected void runOnPreview(Runnable runnable) {
        // Because the check compares loopers, calls made on the preview thread take effect
        // immediately. Calls from other threads are queued in the order they are posted.
        if (previewUtil.getHandler().getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            previewUtil.getHandler().post(runnable);
        }
    }

    /**
     * Unregisters first, then frees the model on the calling thread rather than through
     * runOnPreview.
     */
    public void release() {
        previewUtil.unregister(this);
        releaseModel();
    }


    /**
     * Only detaches from previewUtil; the model stays alive until releaseModel, release or
     * finalization.
     */
    public void unregister() {
        previewUtil.unregister(this);
    }

    public void releaseModel() {
        if (visualModel != null)
            visualModel.release();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            visualModel.release();

        } finally {
            super.finalize();
        }
    }

    /**
     * Beauty layer whose filter chain is rebuilt from configs after every change. Its synchronized
     * methods serialize edits to configs and to the two config fields, and each edit hands a fresh
     * copy to applyFilterConfigs.
     */
    public static class BeautyEffectController extends EffectController {

        private VisualFilterConfig.SkinBeauty skinBeauty;
        private VisualFilterConfig filterConfig;

        /**
         * Ordered chain: skinBeauty, when present, sits at index 0, and filterConfig, when
         * present, comes after it.
         */
        private List<VisualFilterConfig> configs = new ArrayList<>();

        BeautyEffectController(VisualM visual, RecorderPreviewUtil previewUtil) {
            super(visual, previewUtil);
            // The reversed flag follows whether RecorderFacade has a texture callback at
            // construction time.
            setFilterEnabled(RecorderFacade.getInstance().hasTextureCallBack());
        }


        public static BeautyEffectController createBeautyEffect(int baseWidth, int baseHeight, RecorderPreviewUtil previewUtil) {
            return new BeautyEffectController(new ImageObject(1006, baseWidth, baseHeight), previewUtil);
        }

        /**
         * Enabling twice keeps a single instance, and enabling always reapplies the list.
         * Disabling when skin beauty is already off returns without reapplying.
         */
        public synchronized BeautyEffectController setSkinBeautyEnabled(boolean enabled) {
            if (enabled) {
                if (skinBeauty == null) {
                    skinBeauty = new VisualFilterConfig.SkinBeauty();
                    configs.add(0, skinBeauty);
                }
            } else {
                if (skinBeauty == null)
                    return this;
                configs.remove(skinBeauty);
                skinBeauty = null;
            }
            applyFilterConfigs(configs);
            return this;
        }


        /**
         * Copies the given values into the existing instance rather than replacing it, so the
         * object held in configs stays the same. The call is ignored while skin beauty is
         * disabled.
         */
        public synchronized BeautyEffectController setSkinBeauty(VisualFilterConfig.SkinBeauty skinBeauty) {
            if (this.skinBeauty != null) {
                this.skinBeauty.copyValue(skinBeauty);
                applyFilterConfigs(configs);
            }
            return this;
        }

        /**
         * If the file exists, it updates the path in place or appends a new config; if it is
         * missing, the config is removed. The list is reapplied in every case, even when nothing
         * changed.
         */
        public synchronized void setFilterFile(Context context, String file) {
            if (FileUtils.isExist(context, file)) {
                if (filterConfig != null) {
                    filterConfig.setFilterFilePath(file);
                } else {
                    filterConfig = new VisualFilterConfig(file);
                    configs.add(filterConfig);
                }
            } else {
                if (filterConfig != null) {
                    configs.remove(filterConfig);
                    filterConfig = null;
                }
            }
            applyFilterConfigs(configs);
        }

        /**
         * Has effect only after setFilterFile has added a config; the strength becomes that
         * config's default value.
         */
        public synchronized void setFilterStrength(float strength) {
            if (filterConfig != null) {
                filterConfig.setDefaultValue(strength);
                applyFilterConfigs(configs);
            }
        }


        /**
         * Sets the model's reversed flag on the preview thread and leaves configs untouched.
         */
        public BeautyEffectController setFilterEnabled(final boolean enabled) {
            runOnPreview(new Runnable() {
                @Override
                public void run() {
                    visualModel.setReversed(enabled);
                }
            });
            return this;
        }
    }
}
