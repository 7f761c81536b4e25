/*
 * Carries only the path of a mask image or video, as a Parcelable so it can be passed through
 * Android parcels. The single field is written by writeToParcel and read back by the Parcel
 * constructor, so both must change together.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 遮罩
 * A mask image or video applied to a media object.
 */
public class MaskObject implements Parcelable {
    private String mMediaPath;

    public static final Creator<MaskObject> CREATOR = new Creator<MaskObject>() {
        @Override
        public MaskObject createFromParcel(Parcel in) {
            return new MaskObject(in);
        }

        @Override
        public MaskObject[] newArray(int size) {
            return new MaskObject[size];
        }
    };

    public MaskObject(String mediaPath) {
        mMediaPath = mediaPath;
    }

    protected MaskObject(Parcel in) {
        // readString gives null back when a null path was written, so a mask without a path
        // survives the round trip.
        mMediaPath = in.readString();
    }

    public String getMediaPath() {
        return mMediaPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMediaPath);
    }
}
