/*
 * Pairs a frame time in milliseconds with an image path so it can travel through an Android
 * Parcel. writeToParcel writes the int and then the string, and the Parcel constructor reads them
 * back in that order. CREATOR is the hook the platform calls to rebuild single instances and
 * arrays.
 */
package com.alvaza.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame of a caption image sequence: time in ms and image path.
 */
public class IFrame implements Parcelable {
    private final int mAtTime;
    private final String mPath;

    public static final Creator<IFrame> CREATOR = new Creator<IFrame>() {
        @Override
        public IFrame createFromParcel(Parcel in) {
            return new IFrame(in);
        }

        @Override
        public IFrame[] newArray(int size) {
            return new IFrame[size];
        }
    };

    public IFrame(int atTime, String path) {
        mAtTime = atTime;
        mPath = path;
    }

    protected IFrame(Parcel in) {
        mAtTime = in.readInt();
        mPath = in.readString();
    }

    /**
     * @return time in ms
     */
    public int getAtTime() {
        return mAtTime;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor: int first, then string.
        // Swapping either side would misread the data.
        dest.writeInt(mAtTime);
        dest.writeString(mPath);
    }
}
