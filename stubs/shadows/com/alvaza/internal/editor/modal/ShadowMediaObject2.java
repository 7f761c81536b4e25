/*
 * Stand-in: the native engine's part of MediaObject2, a per-object store of numbered slots
 * (single values, byte arrays and lists) that reads back what was set, behind a non-zero
 * m_lNativeHandle.
 */
package com.alvaza.internal.editor.modal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each object's numbered slots in three maps: setup copies another object's slots, cloning
 * its byte arrays and lists, and takes a fresh handle from a counter shared by all instances;
 * finalize empties the maps and sets the handle to 0. Unset slots read back as 0 or null, and byte
 * arrays are cloned both when set and when read.
 */
@Implements(MediaObject2.class)
public class ShadowMediaObject2 {
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private MediaObject2 realObject;

    private Map<Integer, Long> values = new HashMap<>();
    private Map<Integer, byte[]> bytes = new HashMap<>();
    private Map<Integer, List<Long>> arrays = new HashMap<>();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(MediaObject2 rhs) {
        if (rhs != null) {
            ShadowMediaObject2 other = Shadow.extract(rhs);
            values.putAll(other.values);
            for (Map.Entry<Integer, byte[]> e : other.bytes.entrySet()) {
                bytes.put(e.getKey(), e.getValue().clone());
            }
            for (Map.Entry<Integer, List<Long>> e : other.arrays.entrySet()) {
                arrays.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        ReflectionHelpers.setField(realObject, "m_lNativeHandle", handles.incrementAndGet());
    }

    @Implementation
    protected void native_finalize() {
        values.clear();
        bytes.clear();
        arrays.clear();
        ReflectionHelpers.setField(realObject, "m_lNativeHandle", 0L);
    }

    @Implementation
    protected int native_reset(int flags) {
        return 1;
    }

    @Implementation
    protected void native_setData(int id, int value) {
        values.put(id, (long) value);
    }

    @Implementation
    protected void native_setData(int id, long value) {
        values.put(id, value);
    }

    @Implementation
    protected int native_setData(int id, byte[] value) {
        if (value == null) {
            bytes.remove(id);
        } else {
            bytes.put(id, value.clone());
        }
        return 0;
    }

    @Implementation
    protected int native_getInteger(int id) {
        return (int) native_getLong(id);
    }

    @Implementation
    protected long native_getLong(int id) {
        Long value = values.get(id);
        return value == null ? 0 : value;
    }

    @Implementation
    protected byte[] native_getByteArray(int id) {
        byte[] value = bytes.get(id);
        return value == null ? null : value.clone();
    }

    /**
     * An index below 0 or past the end appends.
     */
    @Implementation
    protected void native_setArrayData(int id, int i, long value) {
        List<Long> list = arrays.computeIfAbsent(id, k -> new ArrayList<>());
        if (i < 0 || i >= list.size()) {
            list.add(value);
        } else {
            list.set(i, value);
        }
    }

    @Implementation
    protected long native_getArrayData(int id, int i) {
        List<Long> list = arrays.get(id);
        return list == null || i < 0 || i >= list.size() ? 0 : list.get(i);
    }

    @Implementation
    protected int native_getArrayDataSize(int id) {
        List<Long> list = arrays.get(id);
        return list == null ? 0 : list.size();
    }

    @Implementation
    protected int native_removeArrayData(int id) {
        List<Long> list = arrays.remove(id);
        return list == null || list.isEmpty() ? -1 : 0;
    }
}
