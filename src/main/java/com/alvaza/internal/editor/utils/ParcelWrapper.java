/*
 * Wraps one Parcel, obtained when obtain() builds the wrapper, for writing values with chained
 * calls and turning them into bytes, or for loading bytes back and reading from them. writeObject
 * puts an int type tag before each value. The list, map, sparse-array and array writers write -1
 * for null or a count first, then pass each element through writeObject, so nested containers
 * recurse. The lifecycle runs obtain, then writes or restore and reads, then release.
 */
package com.alvaza.internal.editor.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class ParcelWrapper {
    /**
     * Every write appends to this Parcel and every read consumes from its current position.
     */
    private Parcel parcel;

    private ParcelWrapper() {
        parcel = Parcel.obtain();
    }

    /**
     * Loads the bytes and rewinds to position 0 so the next read starts at the first value.
     */
    public void restore(byte[] data, final int offset, final int length) {
        parcel.unmarshall(data, offset, length);
        parcel.setDataPosition(0);
    }

    /**
     * Loads the bytes like restore but does not reset the read position.
     */
    public void unmarshall(byte[] data, final int offset, final int length) {
        parcel.unmarshall(data, offset, length);
    }

    /**
     * Returns the Parcel to the platform pool, so the wrapper must not be used afterwards.
     */
    public void release() {
        parcel.recycle();
    }

    public int readInt() {
        return parcel.readInt();
    }

    /**
     * Returns everything written so far as one byte array, the form restore loads back.
     */
    public byte[] toBytes() {
        return parcel.marshall();
    }

    /**
     * The only way to create a wrapper, since the constructor is private.
     */
    public static ParcelWrapper obtain() {
        return new ParcelWrapper();
    }

    /**
     * Reads the int that writeBoolean writes; only 1 is true and any other value is false.
     */
    public boolean readBoolean() {
        return parcel.readInt() == 1;
    }

    public ParcelWrapper writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
        return this;
    }

    public ParcelWrapper writeString(String val) {
        parcel.writeString(val);
        return this;
    }

    public ParcelWrapper writeInt(int val) {
        parcel.writeInt(val);
        return this;
    }

    public ParcelWrapper writeFloat(float val) {
        parcel.writeFloat(val);
        return this;
    }

    public ParcelWrapper writeLong(long val) {
        parcel.writeLong(val);
        return this;
    }

    public ParcelWrapper writeDouble(double val) {
        parcel.writeDouble(val);
        return this;
    }

    public ParcelWrapper writeFloatArray(float[] val) {
        parcel.writeFloatArray(val);
        return this;
    }

    public ParcelWrapper writeDoubleArray(double[] val) {
        parcel.writeDoubleArray(val);
        return this;
    }

    /**
     * Writes the marker 1 first, even for null, then the text as a String. Spans are dropped by
     * toString, and a null arrives as a null string.
     */
    public final void writeCharSequence(CharSequence val) {
        parcel.writeInt(1);
        if (val != null) {
            parcel.writeString(val.toString());
        } else
            parcel.writeString(null);
    }

    /**
     * 保存泛型数组
     */
    public final void writeArray(Object[] val) {
        // Null writes -1 alone. Otherwise the length comes first, then each element goes through
        // writeObject with its own tag, so nested arrays and lists recurse.
        if (val == null) {
            writeInt(-1);
            return;
        }
        int size = val.length;
        writeInt(size);
        for (int i = 0; i < size; i++) {
            writeObject(val[i]);
        }
    }

    /**
     * Writes the length and then each item through writeCharSequence, or -1 for null; tag 29 uses
     * this.
     */
    private void writeCharSequenceArray(CharSequence[] val) {
        if (val != null) {
            int N = val.length;
            writeInt(N);
            for (int i = 0; i < N; i++) {
                writeCharSequence(val[i]);
            }
        } else {
            writeInt(-1);
        }
    }

    // Writes a type tag, followed by the value where it has one
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParcelWrapper writeObject(Object val) {
        // Holds the int payload for Integer, Short, Boolean, Byte and null, which share the single
        // writeInt at the end. Every other branch writes its own payload and returns early.
        int value;
        if (val == null) {
            // Null writes -1 with no tag before it, so a reader finds -1 where a tag would be.
            value = -1;
        } else if (val instanceof String) {
            writeInt(0);
            writeString((String) val);
            return this;
        } else if (val instanceof Integer) {
            writeInt(1);
            value = (Integer) val;
        } else if (val instanceof Map) {
            writeInt(2);
            writeMap((Map) val);
            return this;
        } else if (val instanceof Short) {
            writeInt(4);
            value = ((Short) val).intValue();
        } else if (val instanceof Long) {
            writeInt(5);
            writeLong(((Long) val));
            return this;
        } else if (val instanceof Float) {
            writeInt(6);
            writeFloat(((Float) val));
            return this;
        } else if (val instanceof Double) {
            writeInt(7);
            writeDouble(((Double) val));
            return this;
        } else if (val instanceof Boolean) {
            writeInt(8);
            value = ((Boolean) val) ? 1 : 0;
        } else if (val instanceof Byte) {
            writeInt(3);
            value = ((Byte) val).byteValue();
        } else if (val instanceof CharSequence) {
            writeInt(9);
            writeCharSequence((CharSequence) val);
            return this;
        } else if (val instanceof List) {
            writeInt(20);
            writeList((List) val);
            return this;
        } else if (val instanceof SparseArray) {
            writeInt(21);
            writeSparseArray((SparseArray) val);
            return this;
        } else if (val instanceof boolean[]) {
            writeInt(28);
            parcel.writeBooleanArray((boolean[]) val);
            return this;
        } else if (val instanceof byte[]) {
            writeInt(22);
            parcel.writeByteArray((byte[]) val);
            return this;
        } else if (val instanceof String[]) {
            writeInt(23);
            parcel.writeStringArray((String[]) val);
            return this;
        } else if (val instanceof CharSequence[]) {
            writeInt(29);
            writeCharSequenceArray((CharSequence[]) val);
            return this;
        } else if (val instanceof int[] || val instanceof Integer[]) {
            writeInt(24);
            if (val instanceof Integer[]) {
                int[] vals = new int[((Integer[]) val).length];
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = ((Integer[]) val)[i];
                }
                parcel.writeIntArray(vals);
                return this;
            }
            parcel.writeIntArray((int[]) val);
            return this;
        } else if (val instanceof long[] || val instanceof Long[]) {
            writeInt(25);
            if (val instanceof Long[]) {
                long[] vals = new long[((Long[]) val).length];
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = ((Long[]) val)[i];
                }
                parcel.writeLongArray(vals);
                return this;
            }
            parcel.writeLongArray((long[]) val);
            return this;
        } else if (val instanceof double[] || val instanceof Double[]) {
            writeInt(27);
            if (val instanceof Double[]) {
                double[] vals = new double[((Double[]) val).length];
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = ((Double[]) val)[i];
                }
                writeDoubleArray(vals);
                return this;
            }
            writeDoubleArray((double[]) val);
            return this;
        } else if (val instanceof float[] || val instanceof Float[]) {
            writeInt(26);
            if (val instanceof Float[]) {
                float[] vals = new float[((Float[]) val).length];
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = ((Float[]) val)[i];
                }
                writeFloatArray(vals);
                return this;
            }
            writeFloatArray((float[]) val);
            return this;
        } else if (val instanceof Point) {
            writeInt(40);
            ((Point) val).writeToParcel(parcel, 0);
            return this;
        } else if (val instanceof PointF) {
            writeInt(41);
            ((PointF) val).writeToParcel(parcel, 0);
            return this;
        } else if (val instanceof Rect) {
            writeInt(42);
            ((Rect) val).writeToParcel(parcel, 0);
            return this;
        } else if (val instanceof RectF) {
            writeInt(43);
            ((RectF) val).writeToParcel(parcel, 0);
            return this;
        } else {
            // Only arrays whose element type is exactly Object reach tag 30. Other arrays, such as
            // Rect[], and any type not listed above throw RuntimeException.
            Class<?> cls = val.getClass();
            if (cls.isArray() && cls.getComponentType() == Object.class) {
                writeInt(30);
                writeArray((Object[]) val);
                return this;
            } else {
                throw new RuntimeException(
                        "Parcel: unable to marshal value " + val);
            }
        }
        writeInt(value);
        return this;
    }

    /**
     * Writes -1 for null, or else the size followed by each key as an int and its value through
     * writeObject, in index order.
     */
    public final ParcelWrapper writeSparseArray(SparseArray<?> val) {
        if (val == null) {
            writeInt(-1);
            return this;
        }
        int N = val.size();
        writeInt(N);
        int i = 0;
        while (i < N) {
            writeInt(val.keyAt(i));
            writeObject(val.valueAt(i));
            i++;
        }
        return this;
    }

    /**
     * Writes the size and each value with no null marker, so a null list or a null element throws
     * NullPointerException.
     */
    public ParcelWrapper writeLongList(List<Long> val) {
        writeInt(val.size());
        for (Long v : val) {
            writeLong(v);
        }
        return this;
    }

    /**
     * Writes -1 for null, or else the size followed by each element through writeObject in list
     * order.
     */
    @SuppressWarnings("unchecked")
    public final ParcelWrapper writeList(@SuppressWarnings("rawtypes") List val) {
        if (val == null) {
            writeInt(-1);
            return this;
        }
        int N = val.size();
        int i = 0;
        writeInt(N);
        while (i < N) {
            writeObject(val.get(i));
            i++;
        }
        return this;
    }

    /**
     * Writes -1 for null, or else the entry count followed by each key and then its value through
     * writeObject. Entries follow the map's entrySet iteration order, so the bytes depend on that
     * order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParcelWrapper writeMap(Map val) {
        if (val == null) {
            writeInt(-1);
            return this;
        }
        Set<Map.Entry> entries = val.entrySet();
        int size = entries.size();
        writeInt(size);
        for (Map.Entry e : entries) {
            writeObject(e.getKey());
            writeObject(e.getValue());
        }
        return this;
    }

}
