/*
 * Lists the audio filter choices and nests MusicReverbOption, a parcelable holding one x/y point
 * of an echo or reverb curve. toReverOption turns a point into the engine's curve point and builds
 * a new object on every call, so the returned point is not tied to the option.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.AudioObject;

/**
 * 音效类型
 * The ordinal is sent to the engine as the filter id, so the order must not change.
 */
public enum MusicFilterType {
    /**
     * 原声
     */
    MUSIC_FILTER_NORMAL,
    /**
     * 自定义（音调、回声、混响）
     */
    MUSIC_FILTER_CUSTOM;

    /**
     * 回声 / 混响参数，一个曲线点
     */
    public static class MusicReverbOption implements Parcelable {
        private float x;
        private float y;

        public MusicReverbOption(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Reads x, then y, the order writeToParcel uses; changing either side alone swaps the
         * coordinates.
         */
        protected MusicReverbOption(Parcel in) {
            x = in.readFloat();
            y = in.readFloat();
        }

        public static final Creator<MusicReverbOption> CREATOR = new Creator<MusicReverbOption>() {
            @Override
            public MusicReverbOption createFromParcel(Parcel in) {
                return new MusicReverbOption(in);
            }

            @Override
            public MusicReverbOption[] newArray(int size) {
                return new MusicReverbOption[size];
            }
        };

        /**
         * 转换为内核曲线点
         */
        public AudioObject.CurveData.CurvePoint toReverOption() {
            return new AudioObject.CurveData.CurvePoint(x, y);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(x);
            dest.writeFloat(y);
        }
    }
}
