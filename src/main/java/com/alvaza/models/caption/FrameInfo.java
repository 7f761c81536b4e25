/*
 * Holds one frame of a frame-animated caption, its time in milliseconds and its image path, in
 * public fields that any holder can change directly. writeToParcel writes time then path, and the
 * Parcel constructor reads them in that order, so a change to one side must be matched on the
 * other.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 帧信息
 * One frame of a frame-animated caption: time in ms and image path.
 */
public class FrameInfo implements Parcelable {
    public int time;
    public String path;

    public static final Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            return new FrameInfo(in);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };

    public FrameInfo(int time, String path) {
        this.time = time;
        this.path = path;
    }

    protected FrameInfo(Parcel in) {
        time = in.readInt();
        // A null path is written and read back as null.
        path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeString(path);
    }
}
