/*
 * Describes one visual filter: an id, an optional strength given either as a single default value
 * or as a params array, and an optional lookup or curve file whose extension decides the id.
 * isValid tells whether the filter would have any effect, and build turns the settings into engine
 * EffectParams. The params array is copied on the way in, on clone and in copyValues, so neither
 * callers' arrays nor clones share it. Values travel through a Parcel in one fixed order, shared
 * by writeToParcel and the Parcel constructor.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.VisualM;

import java.util.Locale;

/**
 * 滤镜配置
 * Id 0 is no filter. A filter from a file (lookup image or .acv curve) is set by path.
 */
public class VisualFilterConfig implements Parcelable, Cloneable {
    // Ids of the filters set by file and of skin beauty. Not given by the sources read; chosen
    // here next to the known built-in ids (0x1000b dark, 0x1000c gaussian blur, 0x10012 mosaic).
    private static final int FILTER_ID_LOOKUP = 0x10001;
    private static final int FILTER_ID_ACV = 0x10002;
    private static final int FILTER_ID_SKIN_BEAUTY = 0x10003;

    private int mId;
    // NaN: no default value set.
    private float mDefaultValue = Float.NaN;
    /**
     * Holds one strength, or a start and end strength when two or more values are given. When set
     * through a constructor it is never an empty array.
     */
    private float[] mParams;
    private String mFilterFilePath;

    public static final Creator<VisualFilterConfig> CREATOR = new Creator<VisualFilterConfig>() {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            return new VisualFilterConfig(in);
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    };

    /**
     * @param id 滤镜id，0为无滤镜
     */
    public VisualFilterConfig(int id) {
        mId = id;
    }

    /**
     * @param id     滤镜id
     * @param params 强度；两个值时为开始、结束强度
     */
    public VisualFilterConfig(int id, float... params) {
        mId = id;
        if (params != null && params.length > 0) {
            // Cloned, so a later change to the caller's array cannot alter this config.
            mParams = params.clone();
        }
    }

    /**
     * 文件滤镜（lookup图片或.acv曲线文件）
     */
    public VisualFilterConfig(String filterFilePath) {
        setFilterFilePath(filterFilePath);
    }

    protected VisualFilterConfig(Parcel in) {
        mId = in.readInt();
        mDefaultValue = in.readFloat();
        mParams = in.createFloatArray();
        mFilterFilePath = in.readString();
    }

    public int getId() {
        return mId;
    }

    /**
     * 设置滤镜文件，id随文件类型改变
     */
    public VisualFilterConfig setFilterFilePath(String filterFilePath) {
        mFilterFilePath = filterFilePath;
        // The id follows the extension even for a null path, which falls back to the lookup id;
        // any id set earlier is overwritten.
        mId = isAcv(filterFilePath) ? FILTER_ID_ACV : FILTER_ID_LOOKUP;
        return this;
    }

    /**
     * 设置强度，优先于构造时的参数
     */
    public VisualFilterConfig setDefaultValue(float defaultValue) {
        mDefaultValue = defaultValue;
        return this;
    }

    /**
     * @return false for no filter, or a filter whose strength is 0
     */
    public boolean isValid() {
        // An id of 0 still counts as a filter when a file path is set.
        if (mId == 0 && TextUtils.isEmpty(mFilterFilePath)) {
            return false;
        }
        // A set default value decides on its own, so setDefaultValue(0.5f) makes a config valid
        // even when its params are {0}.
        if (!Float.isNaN(mDefaultValue)) {
            return mDefaultValue != 0f;
        }
        // Only the first value is checked: params {0, 1} count as invalid even though the end
        // strength is 1. No params at all count as valid.
        return mParams == null || mParams[0] != 0f;
    }

    /**
     * @hide
     */
    public VisualM.EffectParams build() {
        VisualM.EffectParams params = new VisualM.EffectParams();
        // Same precedence as isValid: the default value first, then the params.
        if (!Float.isNaN(mDefaultValue)) {
            params.put(mDefaultValue);
        } else if (mParams != null) {
            // With two or more values, the first two become a linear ramp from start to end
            // strength; further values are not used.
            if (mParams.length > 1) {
                params.put(mParams[0], mParams[1], VisualM.Interpolator.LINER);
            } else {
                params.put(mParams[0]);
            }
        }
        if (!TextUtils.isEmpty(mFilterFilePath)) {
            // The key is chosen by the same extension test as setFilterFilePath: the curve key for
            // .acv files, the lookup key otherwise.
            params.put(isAcv(mFilterFilePath) ? "acvfitlerpath" : "lookupfilterpath", mFilterFilePath);
        }
        return params;
    }

    private static boolean isAcv(String path) {
        // Locale.ROOT keeps lowercasing independent of the device language, so a path ending in
        // .ACV matches under every locale.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".acv");
    }

    /**
     * Copies the values of another config (not the id).
     */
    void copyValues(VisualFilterConfig other) {
        // The id and file path stay those of this config; only the strength settings are taken.
        mDefaultValue = other.mDefaultValue;
        mParams = other.mParams != null ? other.mParams.clone() : null;
    }

    @Override
    public VisualFilterConfig clone() {
        try {
            // Object.clone keeps the runtime class, which lets SkinBeauty.clone cast the result.
            // Fields are copied shallowly, then the array is replaced with its own copy.
            VisualFilterConfig clone = (VisualFilterConfig) super.clone();
            clone.mParams = mParams != null ? mParams.clone() : null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(mId);
        dest.writeFloat(mDefaultValue);
        dest.writeFloatArray(mParams);
        dest.writeString(mFilterFilePath);
    }

    /**
     * 美颜
     */
    public static class SkinBeauty extends VisualFilterConfig {

        /**
         * When a SkinBeauty is written with writeParcelable, its class name is recorded and this
         * CREATOR rebuilds it, so it comes back as a SkinBeauty rather than a plain config.
         */
        public static final Creator<SkinBeauty> CREATOR = new Creator<SkinBeauty>() {
            @Override
            public SkinBeauty createFromParcel(Parcel in) {
                return new SkinBeauty(in);
            }

            @Override
            public SkinBeauty[] newArray(int size) {
                return new SkinBeauty[size];
            }
        };

        public SkinBeauty() {
            super(FILTER_ID_SKIN_BEAUTY);
        }

        protected SkinBeauty(Parcel in) {
            // The id is read from the parcel like any other field, not reset to the skin beauty
            // id.
            super(in);
        }

        /**
         * 复制美颜参数
         */
        public void copyValue(SkinBeauty skinBeauty) {
            // A null source is ignored and the current values stay.
            if (skinBeauty != null) {
                copyValues(skinBeauty);
            }
        }

        @Override
        public SkinBeauty clone() {
            return (SkinBeauty) super.clone();
        }
    }
}
