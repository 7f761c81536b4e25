/*
 * Holds an integer begin and end, gives their difference as a duration, and writes and reads both
 * through a Parcel in the same order.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 时间数组
 * 包含时间的开始时间以及结束时间
 */
public class TimeArray implements Parcelable {
    private int begin;
    private int end;

    public static final Creator<TimeArray> CREATOR = new Creator<TimeArray>() {
        @Override
        public TimeArray createFromParcel(Parcel in) {
            return new TimeArray(in);
        }

        @Override
        public TimeArray[] newArray(int size) {
            return new TimeArray[size];
        }
    };

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public TimeArray(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * No order check, so end before begin gives a negative result; begin 1000 and end 3500 give
     * 2500.
     */
    public int getDuration() {
        return end - begin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(begin);
        dest.writeInt(end);
    }

    protected TimeArray(Parcel in) {
        begin = in.readInt();
        end = in.readInt();
    }
}
